/*
 * Exercises the map screen on the bundled map, with the proxy aimed at a port that has no
 * listener. It checks painting in the theme colours, panning and zoom keys, the go-to search and
 * theme choice. Setup runs once: it captures the alert from the startup refresh that cannot
 * connect, then makes the map current again. Every test shares that one MapScreen, so each returns
 * the view to its starting state before the next one compares pixels.
 */
package ixmerix;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import ixmerix.map.Map;
import ixmerix.map.Point;
import ixmerix.rms.Utility;
import ixmerix.theme.ThemeManager;

/** Jobs 4, 13, 15 and the failed refresh of job 5, on the bundled map with no server */
public class MapViewTest
{
    /**
     * Colours are 0xRRGGBB, matching Emulator.pixels, which masks off the alpha byte.
     */
    private static final int WATER = 0xa8d0f0, LAND = 0xf2efe6, ROUTE_OUTER = 0x006600, ROUTE_INNER = 0x99cc33, LINE = 0x888888;

    private static MapScreen map;
    private static Display display;
    private static String failedRefreshAlert;

    @BeforeClass
    public static void startWithNoServer() throws Exception
    {
        Emulator.setProxyPort(Emulator.freePort());
        map = Emulator.startToMap();
        // Headless MicroEmulator paints on the thread that asks for a repaint: stop the map's own
        // 250 ms timer so that its paints don't run alongside the ones these tests make
        map.stop();
        display = Display.getDisplay(map.midlet);
        // The startup refresh cannot reach a server and shows an alert; its text is kept for the
        // first test.
        failedRefreshAlert = Emulator.await(map.midlet, Alert.class, 10000).getString();
        display.setCurrent(map);
    }

    @Test
    public void refreshWithNoAnswerShowsConnectionFailed()
    {
        assertTrue(failedRefreshAlert, failedRefreshAlert.startsWith("Connection failed."));
    }

    @Test
    public void drawsRegionsLinesAndRoutesInTheThemeColours() throws Exception
    {
        // Requiring more than 50 pixels of each colour shows that each kind of feature was drawn,
        // not just a stray pixel.
        int[] pixels = Emulator.pixels(map);
        for (int colour : new int[] { WATER, LAND, ROUTE_OUTER, ROUTE_INNER, LINE })
            assertTrue(Integer.toHexString(colour), Emulator.count(pixels, colour) > 50);

        Map bundled = map.getMap();
        map.setMap(new Map());
        // An empty Map paints nothing but water, so every pixel on the screen must be the water
        // colour.
        assertEquals(pixels.length, Emulator.count(Emulator.pixels(map), WATER));
        map.setMap(bundled);

        // Skipping one point of a line passes over one two-byte delta
        unnamed.PointDeltaIterator points = new unnamed.PointDeltaIterator(new byte[] { 1, 1, 2, 2, 3, 3 }, (short) 10, (short) 20, 0, 3);
        points.next(1);
        points.next(0);
        assertEquals("13,23", points.getX() + "," + points.getY());
    }

    @Test
    public void arrowsPanAQuarterScreenWithinTheMapAndStarHashZoom() throws Exception
    {
        int w = map.getWidth();
        int[] before = Emulator.pixels(map);
        map.keyPressed(map.getKeyCode(MapScreen.RIGHT));
        int[] after = Emulator.pixels(map);
        // Right pans by a quarter screen: with w 240, x 0 of row 100 now shows what was at x 60.
        for (int x = 0; x < w - w / 4; x++)
            assertEquals("x " + x, before[100 * w + x + w / 4], after[100 * w + x]);
        map.keyPressed(map.getKeyCode(MapScreen.LEFT));
        assertArrayEquals(before, Emulator.pixels(map));

        // Twenty Left presses reach the western limit, after which one more Left leaves the
        // picture unchanged.
        for (int i = 0; i < 20; i++)
            map.keyPressed(map.getKeyCode(MapScreen.LEFT));
        int[] westEnd = Emulator.pixels(map);
        map.keyPressed(map.getKeyCode(MapScreen.LEFT));
        assertArrayEquals(westEnd, Emulator.pixels(map));
        for (int i = 0; i < 20; i++)
            map.keyPressed(map.getKeyCode(MapScreen.RIGHT));
        // Setting the same map again resets the view, which the zoom check against "before" relies
        // on.
        map.setMap(map.getMap());

        // Star must show less land than the starting view, and Pound must bring back the exact
        // starting picture.
        map.keyPressed(MapScreen.KEY_STAR);
        assertTrue(Emulator.count(Emulator.pixels(map), LAND) < Emulator.count(before, LAND));
        map.keyPressed(MapScreen.KEY_POUND);
        assertArrayEquals(before, Emulator.pixels(map));
    }

    @Test
    public void goToListsPlacesStartingWithTheTextAndCentresOnTheChosenOne() throws Exception
    {
        GotoScreen go = new GotoScreen(map, map, display);
        display.setCurrent(go);
        ((TextField) go.get(0)).setString("S");
        // The 1.8 s sleep gives the screen time to fill the list after the text changes.
        Thread.sleep(1800);
        ChoiceGroup places = (ChoiceGroup) go.get(1);
        assertEquals(2, places.size());
        assertEquals("Sandown", places.getString(0));
        assertEquals("Shanklin", places.getString(1));

        places.setSelectedIndex(1, true);
        // okCommand is a static field, so the class itself is passed to Emulator.field as the
        // owner.
        go.commandAction((Command) Emulator.field(GotoScreen.class, "okCommand"), go);
        Emulator.await(map.midlet, MapScreen.class, 2000);
        Point centre = (Point) Emulator.field(map, "centre");
        assertEquals(2972, centre.getX());
        assertEquals(1632, centre.getY());
        map.setMap(map.getMap());
    }

    @Test
    public void chosenThemeIsStoredAndColoursTheMapAndMenu() throws Exception
    {
        ThemeScreen themes = new ThemeScreen(map, ThemeManager.getManager());
        display.setCurrent(themes);
        ChoiceGroup choice = (ChoiceGroup) themes.get(0);
        assertEquals("Night", choice.getString(1));
        choice.setSelectedIndex(1, true);
        themes.commandAction((Command) Emulator.field(ThemeScreen.class, "okCommand"), themes);
        try
        {
            Emulator.await(map.midlet, MapScreen.class, 2000);
            assertEquals(2, ThemeManager.getManager().getCurrentColorSchema().getId());
            // Reads the four bytes at offset 4 of the colorschemas record as a big-endian int,
            // where the chosen schema id 2 must appear.
            assertEquals(2, new java.io.DataInputStream(new java.io.ByteArrayInputStream(Utility.readRMS("colorschemas"), 4, 4)).readInt());
            assertTrue(Emulator.count(Emulator.pixels(map), 0x0a1a33) > 50);
            map.showMenu();
            MenuScreen menu = Emulator.await(map.midlet, MenuScreen.class, 2000);
            // The menu's own timer is stopped for the same reason as the map's timer in setup.
            menu.stop();
            assertTrue(Emulator.count(Emulator.pixels(menu), 0x222222) > 50);
        }
        finally
        {
            // Schema 1 and the map are restored even when an assertion fails, so the night theme
            // never leaks into the other tests.
            ThemeManager.getManager().setCurrentColorSchema(1);
            display.setCurrent(map);
        }
    }
}
