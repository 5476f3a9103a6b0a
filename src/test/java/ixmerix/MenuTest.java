/*
 * Walks every menu item of a new build against the test server, then checks soft-key releases,
 * pointer taps and a short item list. Keeping the JAD's build number with none stored makes Ok on
 * the help open the menu first. The map is taken from that menu's listener and kept in a static
 * field for the helpers. openMenu presses and releases a key on the map, choose picks item n with
 * n Down releases, and back sends a screen's command and waits for the map.
 */
package ixmerix;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Jobs 10 and 16: a new build opens on the menu; every menu item and the way back to the map */
public class MenuTest
{
    private static MapScreen map;

    /**
     * Both press and release are sent because a release with no matching press on the map does not
     * open the menu.
     */
    private static MenuScreen openMenu(int keyCode) throws Exception
    {
        map.keyPressed(keyCode);
        map.keyReleased(keyCode);
        return Emulator.await(map.midlet, MenuScreen.class, 2000);
    }

    private static <T> T choose(int item, Class<T> shown) throws Exception
    {
        MenuScreen menu = openMenu(map.getKeyCode(Canvas.FIRE));
        for (int i = 0; i < item; i++)
            menu.keyReleased(menu.getKeyCode(Canvas.DOWN));
        menu.keyReleased(menu.getKeyCode(Canvas.FIRE));
        return Emulator.await(map.midlet, shown, 2000);
    }

    private static void back(Displayable screen, String command) throws Exception
    {
        ((CommandListener) screen).commandAction((Command) Emulator.field(screen.getClass(), command), screen);
        Emulator.await(map.midlet, MapScreen.class, 2000);
    }

    @Test
    public void newBuildOpensOnTheMenuWhoseItemsOpenTheirScreensAndReturnToTheMap() throws Exception
    {
        Emulator.startServer();
        MIDletTraffic midlet = Emulator.start("test:", "serialnumber: SN1");
        HelpScreen help = Emulator.await(midlet, HelpScreen.class, 15000);
        ((CommandListener) midlet.controller).commandAction(HelpScreen.m_command, help);
        MenuScreen first = Emulator.await(midlet, MenuScreen.class, 5000);
        map = (MapScreen) Emulator.field(first, "menuListener");
        first.keyReleased(first.getKeyCode(Canvas.FIRE));
        Display display = Display.getDisplay(midlet);
        // The sleep lets the first menu choice finish before the map is made current by hand.
        Thread.sleep(1500);
        display.setCurrent(map);
        Emulator.await(midlet, MapScreen.class, 2000);

        Emulator.awaitServerLog("map version 3", 5000);
        // The log is cleared after the startup map download, so the refresh.asp wait below matches
        // only item 1's request.
        Emulator.serverLog.clear();
        choose(1, MapScreen.class);
        Emulator.awaitServerLog("refresh.asp", 5000);
        back(choose(2, CameraScreen.class), "backCommand");
        back(choose(3, GotoScreen.class), "cancelCommand");
        back(choose(4, AddBookmarkScreen.class), "cancelCommand");
        back(choose(5, OrganiseBookmarkScreen.class), "cancelCommand");
        back(choose(6, SettingScreen.class), "cancelCommand");
        back(choose(7, ThemeScreen.class), "cancelCommand");
        HelpScreen menuHelp = choose(8, HelpScreen.class);
        menuHelp.commandAction(HelpScreen.m_command, menuHelp);
        Emulator.await(midlet, MapScreen.class, 2000);
        // The screen that item 9 leads to is not fixed, so any Displayable is accepted and the
        // Unsubscribe request is checked in the server log instead.
        choose(9, Displayable.class);
        Emulator.awaitServerLog("answer to 'Unsubscribe'", 5000);
        for (long end = System.currentTimeMillis() + 2000; !(Emulator.current(midlet) instanceof MessageScreen) && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        display.setCurrent(map);
        Emulator.await(midlet, MapScreen.class, 2000);
        choose(0, MapScreen.class);

        // A release whose press went to another screen does not open it; the soft key does
        map.keyReleased(-6);
        Thread.sleep(300);
        assertSame(map, Emulator.current(midlet));
        MenuScreen menu = openMenu(-6);
        menu.keyReleased(menu.getKeyCode(Canvas.DOWN));
        menu.keyReleased(menu.getKeyCode(Canvas.DOWN));
        menu.keyReleased(menu.getKeyCode(Canvas.UP));
        // Down, Down, Up leaves the selection at index 1.
        assertEquals(1, Emulator.field(menu, "selectedIndex"));
        // The menu is painted first, and menuRect is then read for the tap below.
        Emulator.pixels(menu);
        ixmerix.map.Rectangle items = (ixmerix.map.Rectangle) Emulator.field(menu, "menuRect");
        int row = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
            javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_MEDIUM).getHeight();
        // The tap lands halfway down the third row: with 16-pixel rows, y is m_top + 4 + 32 + 8.
        // That row opens the camera screen, as choose(2) does.
        int y = items.m_top + 4 + 2 * row + row / 2;
        menu.pointerPressed(items.m_left + 10, y);
        menu.pointerReleased(items.m_left + 10, y);
        assertTrue(Emulator.await(midlet, CameraScreen.class, 2000) instanceof CameraScreen);

        // A menu of fewer items than its five rows, its last one preselected, paints
        java.util.Vector few = new java.util.Vector();
        few.addElement("Map");
        few.addElement("Exit");
        // Builds a menu with two items and index 1 preselected; any 0x3366cc pixel shows it
        // painted.
        MenuScreen shortMenu = new MenuScreen(midlet, map, few, 1, ixmerix.theme.ThemeManager.getManager());
        shortMenu.stop();
        assertTrue(Emulator.count(Emulator.pixels(shortMenu), 0x3366cc) > 0);
    }
}
