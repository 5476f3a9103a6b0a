package ixmerix;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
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

    private static MenuScreen openMenu(int keyCode) throws Exception
    {
        map.keyPressed(keyCode);
        map.keyReleased(keyCode);
        return Emulator.await(map.midlet, MenuScreen.class, 2000);
    }

    private static Displayable choose(int item) throws Exception
    {
        MenuScreen menu = openMenu(map.getKeyCode(Canvas.FIRE));
        for (int i = 0; i < item; i++)
            menu.keyReleased(menu.getKeyCode(Canvas.DOWN));
        menu.keyReleased(menu.getKeyCode(Canvas.FIRE));
        Thread.sleep(200);
        return Emulator.current(map.midlet);
    }

    private static void back(Displayable screen, String command) throws Exception
    {
        ((CommandListener) screen).commandAction((Command) Emulator.field(screen.getClass(), command), screen);
        Emulator.await(map.midlet, MapScreen.class, 2000);
    }

    @Test
    public void newBuildOpensOnTheMenuWhoseItemsOpenTheirScreensAndReturnToTheMap() throws Exception
    {
        Emulator.setProxyPort(Emulator.freePort());
        MIDletTraffic midlet = Emulator.start("test:");
        HelpScreen help = Emulator.await(midlet, HelpScreen.class, 15000);
        ((CommandListener) midlet.controller).commandAction(HelpScreen.m_command, help);
        MenuScreen first = Emulator.await(midlet, MenuScreen.class, 5000);
        map = (MapScreen) Emulator.field(first, "menuListener");
        first.keyReleased(first.getKeyCode(Canvas.FIRE));
        Display display = Display.getDisplay(midlet);
        Thread.sleep(1500);
        display.setCurrent(map);
        Emulator.await(midlet, MapScreen.class, 2000);

        choose(1);
        Emulator.await(midlet, Alert.class, 5000);
        display.setCurrent(map);
        back(choose(2), "backCommand");
        assertTrue(choose(3) instanceof GotoScreen);
        back(Emulator.current(midlet), "cancelCommand");
        assertTrue(choose(4) instanceof AddBookmarkScreen);
        back(Emulator.current(midlet), "cancelCommand");
        assertTrue(choose(5) instanceof OrganiseBookmarkScreen);
        back(Emulator.current(midlet), "cancelCommand");
        assertTrue(choose(6) instanceof SettingScreen);
        back(Emulator.current(midlet), "cancelCommand");
        assertTrue(choose(7) instanceof ThemeScreen);
        back(Emulator.current(midlet), "cancelCommand");
        HelpScreen menuHelp = (HelpScreen) choose(8);
        menuHelp.commandAction(HelpScreen.m_command, menuHelp);
        Emulator.await(midlet, MapScreen.class, 2000);
        choose(9);
        Emulator.await(midlet, Alert.class, 5000);
        display.setCurrent(map);
        assertTrue(choose(0) instanceof MapScreen);

        // A release whose press went to another screen does not open it; the soft key does
        map.keyReleased(-6);
        assertSame(map, Emulator.current(midlet));
        MenuScreen menu = openMenu(-6);
        menu.keyReleased(menu.getKeyCode(Canvas.DOWN));
        menu.keyReleased(menu.getKeyCode(Canvas.DOWN));
        menu.keyReleased(menu.getKeyCode(Canvas.UP));
        assertEquals(1, Emulator.field(menu, "selectedIndex"));
        ixmerix.map.Rectangle items = (ixmerix.map.Rectangle) Emulator.field(menu, "menuRect");
        int row = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
            javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_MEDIUM).getHeight();
        int y = items.m_top + 4 + 2 * row + row / 2;
        menu.pointerPressed(items.m_left + 10, y);
        menu.pointerReleased(items.m_left + 10, y);
        assertTrue(Emulator.await(midlet, CameraScreen.class, 2000) instanceof CameraScreen);
    }
}
