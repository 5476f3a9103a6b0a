/*
 * Starts the MIDlet with the test and build-number properties removed, so it opens on the
 * first-run help. Fire must open the help link only after the selection has moved down to it, and
 * Ok must hand over to the map controller and store the welcome flag.
 */
package ixmerix;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

import org.junit.Test;

import ixmerix.gfx.GraphicsEx;
import ixmerix.settings.SettingsManager;

/** Job 3: first-run help, its link and its Ok */
public class HelpTest
{
    @Test
    public void fireOnTheLinkOpensHelpUrlAndOkGoesToTheMapOnce() throws Exception
    {
        // The proxy port has no listener, so none of the MIDlet's requests reach a server.
        Emulator.setProxyPort(Emulator.freePort());
        MIDletTraffic midlet = Emulator.start("test:", "buildnumber:");
        HelpScreen help = Emulator.await(midlet, HelpScreen.class, 15000);

        help.keyPressed(help.getKeyCode(Canvas.FIRE));
        assertTrue(Emulator.platformRequests.isEmpty());
        // Twenty Down presses move the selection onto the link, and the next Fire makes exactly
        // one platform request.
        for (int i = 0; i < 20; i++)
            help.keyPressed(help.getKeyCode(Canvas.DOWN));
        help.keyPressed(help.getKeyCode(Canvas.FIRE));
        assertEquals("[http://www.roadinfo.example/help]", Emulator.platformRequests.toString());

        ((CommandListener) midlet.controller).commandAction(HelpScreen.m_command, help);
        assertTrue(midlet.controller instanceof unnamed.MapController);
        for (long end = System.currentTimeMillis() + 2000; Emulator.current(midlet) instanceof HelpScreen && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertFalse(Emulator.current(midlet) instanceof HelpScreen);
        assertTrue(SettingsManager.isSystemFlag(SettingsManager.SYSFLAG_WELCOME));

        // Wrapping keeps a last line of one character
        assertEquals("[a]", GraphicsEx.wrapText(HelpScreen.BODYFONT, "a", 100).toString());
        // A width of exactly "Pan" forces a break at the space, which leaves the single character
        // "s" as its own last line.
        assertEquals("[Pan, s]", GraphicsEx.wrapText(HelpScreen.BODYFONT, "Pan s", HelpScreen.BODYFONT.stringWidth("Pan")).toString());
    }
}
