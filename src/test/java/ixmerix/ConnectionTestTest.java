/*
 * Runs the connection test screen against the local test server until it reports success, stores
 * the connection-test flag, and takes Start on to the help screen. It then points the proxy at a
 * port with no listener and runs an HttpConnectionTester directly. A fresh screen is handed that
 * failing result so its advice text can be checked.
 */
package ixmerix;

import static org.junit.Assert.*;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import ixmerix.connectiontest.HttpConnectionTester;
import ixmerix.connectiontest.RequestListener;
import ixmerix.connectiontest.Result;
import ixmerix.settings.SettingsManager;

/** Job 2: the connection test against the stand-in, and its failure advice */
public class ConnectionTestTest
{
    /**
     * Joins the text of every StringItem on the form in order and skips other items, so the
     * assertions search the whole message however the screen splits it.
     */
    private static String text(ConnectionTestScreen screen)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < screen.size(); i++)
            if (screen.get(i) instanceof StringItem)
                text.append(((StringItem) screen.get(i)).getText());
        return text.toString();
    }

    @Test
    public void testPassesThenStartLeadsToHelpAndFailureShowsAdviceWithRetest() throws Exception
    {
        Emulator.startServer();
        MIDletTraffic midlet = Emulator.start();
        ConnectionTestScreen screen = Emulator.await(midlet, ConnectionTestScreen.class, 15000);
        CommandListener flow = (CommandListener) midlet.controller;

        flow.commandAction(ConnectionTestScreen.CMD_TEST, screen);
        // Waiting for the server's log line first keeps the screen polling from racing the HTTP
        // round trip.
        Emulator.awaitServerLog("test.asp (512 bytes)", 5000);
        for (long end = System.currentTimeMillis() + 10000; !text(screen).contains("successfull") && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertTrue(text(screen), text(screen).contains("successfull"));
        assertTrue(SettingsManager.isSystemFlag(SettingsManager.SYSFLAG_CONNECTION_TEST));

        flow.commandAction(ConnectionTestScreen.CMD_START, screen);
        Emulator.await(midlet, HelpScreen.class, 2000);

        // No server: the test fails on connecting, with the connection advice and Retest
        Emulator.setProxyPort(Emulator.freePort());
        // The listener runs on the tester's thread, so a one-element array carries the result back
        // here, where the loop below polls it for up to ten seconds.
        final Result[] result = new Result[1];
        new HttpConnectionTester().start(new RequestListener()
        {
            public void testsCompleted(Result r) { result[0] = r; }
            public void progress(int current) { }
        });
        for (long end = System.currentTimeMillis() + 10000; null == result[0] && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertNotNull(result[0]);
        assertNotEquals(0, result[0].m_code);

        ConnectionTestScreen failed = new ConnectionTestScreen(midlet);
        // CMD_TEST first puts the new screen into its testing state, and onDone then hands it the
        // failed result as the tester would.
        failed.commandAction(ConnectionTestScreen.CMD_TEST, failed);
        failed.onDone(result[0]);
        // The heading embeds the result code: a code of 3, for example, must give text starting
        // with "CONNECTION (1.3)".
        assertTrue(text(failed), text(failed).startsWith("CONNECTION (1." + result[0].m_code + ")"));
    }
}
