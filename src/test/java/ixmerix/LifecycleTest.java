/*
 * Covers leaving the app and its pause, resume and destroy paths through the emulator. The first
 * test exits from the splash and from the connection test, and checks that no controller is left
 * afterwards. The second pauses and resumes through MIDletBridge while watching the controller's
 * pollTask field. It then exits from the menu and checks that the timer is released and the build
 * number is stored.
 */
package ixmerix;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

import org.junit.Test;
import org.microemu.MIDletBridge;

import ixmerix.settings.Settings;
import ixmerix.settings.SettingsManager;

/** Job 17 (and the stored build number of job 16, the empty map of job 1): exit from the splash, the connection test and the menu; pause, resume, destroy */
public class LifecycleTest
{
    @Test
    public void exitFromTheSplashStopsTheStartup() throws Exception
    {
        Emulator.setProxyPort(Emulator.freePort());
        // With the mapfile property removed, the map id checked below is expected to stay -1.
        MIDletTraffic midlet = Emulator.start("mapfile:");
        SplashScreen splash = Emulator.await(midlet, SplashScreen.class, 2000);
        splash.commandAction(null, splash);
        assertNull(midlet.controller);
        assertTrue(midlet.isPaused());
        // The seven-second wait outlasts the splash, so a startup that went on after exit would
        // have set a controller by the second check.
        Thread.sleep(7000);
        assertNull(midlet.controller);
        assertEquals(-1, MIDletTraffic.getMapId());
        // Once the app has exited, the message manager must answer false to any new request.
        assertFalse(ixmerix.comms.MessageManager.getManager().get("http://x/", "", null, false));

        // Exit from the connection test
        midlet = Emulator.start();
        ConnectionTestScreen test = Emulator.await(midlet, ConnectionTestScreen.class, 15000);
        ((CommandListener) midlet.controller).commandAction(ConnectionTestScreen.CMD_EXIT, test);
        assertNull(midlet.controller);
    }

    @Test
    public void pauseResumeAndDestroyReleaseAndRestorePollingAndExitFromTheMenuStoresTheBuild() throws Exception
    {
        Emulator.setProxyPort(Emulator.freePort());
        MIDletTraffic midlet = Emulator.start("test:");
        // The JAD's build number is kept while the stored one is still empty, so the app treats
        // this as a new build and Ok opens the menu rather than the map.
        HelpScreen help = Emulator.await(midlet, HelpScreen.class, 15000);
        SettingsManager.getManager().setSettings(new Settings(false, 5, Settings.DELAY_FLASHING, Settings.CAMERA_ICON_FULL, true));
        ((CommandListener) midlet.controller).commandAction(HelpScreen.m_command, help);
        MenuScreen menu = Emulator.await(midlet, MenuScreen.class, 5000);
        Object controller = midlet.controller;
        assertNotNull(Emulator.field(controller, "pollTask"));

        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(midlet.isPaused());
        assertNull(Emulator.field(controller, "pollTask"));
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertFalse(midlet.isPaused());
        assertNotNull(Emulator.field(controller, "pollTask"));

        assertEquals("", SettingsManager.getBuildNumber());
        // Ten Down releases reach the last item, Exit. Exiting stores the build number "100", so
        // that build no longer counts as new.
        for (int i = 0; i < 10; i++)
            menu.keyReleased(menu.getKeyCode(Canvas.DOWN));
        menu.keyReleased(menu.getKeyCode(Canvas.FIRE));
        assertNull(midlet.controller);
        assertNull(Emulator.field(controller, "timer"));
        assertEquals("100", SettingsManager.getBuildNumber());
        assertFalse(SettingsManager.isNewVersion("100"));
    }
}
