/*
 * Checks map and camera bookmarks against one running MIDlet whose map screen is shared by all
 * tests. The setup stores a default bookmark before the help screen is dismissed, and the first
 * test checks that the map opened there. Other tests drive the map's menu items, digit keys and
 * bookmark list, and read the map's centre and zoom through reflection. The old-format test swaps
 * the whole bookmark set and restores it afterwards so later tests see the same bookmarks.
 */
package ixmerix;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import ixmerix.bookmark.Bookmark;
import ixmerix.bookmark.BookmarkManager;
import ixmerix.bookmark.CameraBookmark;
import ixmerix.bookmark.MapBookmark;
import ixmerix.camera.Camera;
import ixmerix.map.Point;
import ixmerix.rms.Utility;

/** Job 12: bookmarks of the map and of cameras, their list, shortcuts and the default one */
public class BookmarkTest
{
    /**
     * Shared by every test, so centre and zoom carry over from one test to the next.
     */
    private static MapScreen map;
    private static Display display;
    /**
     * A copy, because the map screen moves its centre point in place with setXY when centring on a
     * bookmark or panning.
     */
    private static Point startCentre;
    private static Object startZoom;
    private static final BookmarkManager bookmarks = BookmarkManager.getManager();

    @BeforeClass
    public static void startWithADefaultBookmark() throws Exception
    {
        // Each run gets its own free proxy port.
        Emulator.setProxyPort(Emulator.freePort());
        MIDletTraffic midlet = Emulator.start("test:", "buildnumber:");
        HelpScreen help = Emulator.await(midlet, HelpScreen.class, 15000);
        // Added as the default while the help screen is still up, so dismissing help opens the map
        // at this bookmark.
        bookmarks.add(new MapBookmark("Home", 2, (short) 3099, (short) 566, '\0'), true);
        ((CommandListener) midlet.controller).commandAction(HelpScreen.m_command, help);
        map = (MapScreen) Emulator.field(midlet.controller, "mapScreen");
        startCentre = new Point((Point) Emulator.field(map, "centre"));
        startZoom = Emulator.field(map, "zoomLevel");
        display = Display.getDisplay(midlet);
        // Waits for the alert that follows the start, before any test runs.
        Emulator.await(midlet, Alert.class, 10000);
    }

    private static void assertCentre(int x, int y, int zoom) throws Exception
    {
        Point centre = (Point) Emulator.field(map, "centre");
        // Compared as one "x,y" string so a failure shows both coordinates.
        assertEquals(x + "," + y, centre.getX() + "," + centre.getY());
        assertEquals(zoom, Emulator.field(map, "zoomLevel"));
    }

    private static void showMap() throws Exception
    {
        display.setCurrent(map);
        Emulator.await(map.midlet, MapScreen.class, 2000);
    }

    @Test
    public void defaultBookmarkIsOpenedAtStart() throws Exception
    {
        assertEquals("3099,566", startCentre.getX() + "," + startCentre.getY());
        assertEquals(2, startZoom);
    }

    @Test
    public void newBookmarkStoresTheMapCentreZoomAndShortcut() throws Exception
    {
        showMap();
        map.menuSelected(4);
        AddBookmarkScreen add = Emulator.await(map.midlet, AddBookmarkScreen.class, 2000);
        Command ok = (Command) Emulator.field(AddBookmarkScreen.class, "okCommand");
        add.commandAction(ok, add);
        assertTrue(Emulator.await(map.midlet, Alert.class, 2000).getString().contains("empty"));

        ((TextField) add.get(0)).setString("Home");
        add.commandAction(ok, add);
        assertTrue(Emulator.await(map.midlet, Alert.class, 2000).getString().contains("already used"));

        ((TextField) add.get(0)).setString(" Work ");
        ((ChoiceGroup) add.get(1)).setSelectedIndex(4, true);
        add.commandAction(ok, add);
        Emulator.await(map.midlet, MapScreen.class, 2000);
        Point centre = (Point) Emulator.field(map, "centre");
        MapBookmark work = (MapBookmark) bookmarks.find("Work");
        assertEquals(centre.getX(), work.getX());
        assertEquals(centre.getY(), work.getY());
        assertEquals(Emulator.field(map, "zoomLevel"), work.getZoomLevel());
        assertSame(work, bookmarks.find('3'));
        // A successful add must have written the bookmarks2 record store.
        assertNotNull(Utility.readRMS("bookmarks2"));
    }

    @Test
    public void holdingADigitOpensTheBookmarkWithThatShortcut() throws Exception
    {
        showMap();
        bookmarks.add(new MapBookmark("Five", 1, (short) 1000, (short) 1100, '5'), false);
        // A 300 ms press is shorter than the 1000 ms hold the map needs, so the centre must not
        // move.
        map.keyPressed(MapScreen.KEY_NUM5);
        Thread.sleep(300);
        map.keyReleased(MapScreen.KEY_NUM5);
        Thread.sleep(1200);
        assertNotEquals(1000, ((Point) Emulator.field(map, "centre")).getX());
        // Held 1500 ms, past the hold time, so the map's status update opens bookmark '5' at its
        // centre and zoom.
        map.keyPressed(MapScreen.KEY_NUM5);
        Thread.sleep(1500);
        map.keyReleased(MapScreen.KEY_NUM5);
        assertCentre(1000, 1100, 1);

        bookmarks.add(new CameraBookmark("Cam", new Camera(Camera.SCANNED, true, 9, "Cam", (short) 0, (short) 0, "cam/newport.png", 30, 1), '6'), false);
        // A scanned camera bookmark opens its camera screen, which is stopped before moving on.
        map.keyPressed(MapScreen.KEY_NUM6);
        Emulator.await(map.midlet, ScannedCameraScreen.class, 3000).stop();
        map.keyReleased(MapScreen.KEY_NUM6);

        showMap();
        bookmarks.add(new CameraBookmark("Stream", new Camera(Camera.STREAMING, true, 8, "Stream", (short) 0, (short) 0, "stream/x.3gp", 0, 1), '7'), false);
        // A streaming camera bookmark hands the camera's locator to the platform instead of
        // opening a screen.
        map.keyPressed(MapScreen.KEY_NUM7);
        Thread.sleep(1500);
        map.keyReleased(MapScreen.KEY_NUM7);
        assertTrue(Emulator.platformRequests.contains("http://www.camera-feeds.example/client/p2/stream/x.3gp"));
    }

    @Test
    public void oldFormatBookmarksStayStoredUntilTheNewRecordIsWritten() throws Exception
    {
        // Kept so the finally block can put the original bookmarks back and save them.
        BookmarkManager before = bookmarks.copy();
        java.io.ByteArrayOutputStream old = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(old);
        // Builds a record in the old layout: a flag, the class name, the name, x, y and zoom.
        out.writeBoolean(true);
        out.writeUTF(MapBookmark.class.getName());
        out.writeUTF("Old");
        out.writeShort(1200);
        out.writeShort(800);
        out.writeInt(2);
        try
        {
            Utility.writeRMS(old.toByteArray(), "bookmarks");
            // With bookmarks2 marked full, loading cannot write the new record, so the old record
            // must survive unchanged.
            Emulator.fullStores.add("bookmarks2");
            bookmarks.load();
            Emulator.fullStores.clear();
            assertArrayEquals(old.toByteArray(), Utility.readRMS("bookmarks"));

            // Once the new store can be written, load succeeds and the old record store is
            // removed.
            assertTrue(bookmarks.load());
            assertNull(Utility.readRMS("bookmarks"));
            // A fresh manager loads only from the new store, proving the old bookmark was carried
            // over as the home bookmark.
            bookmarks.assign(new BookmarkManager());
            bookmarks.load();
            assertEquals(1200, ((MapBookmark) bookmarks.getHome()).getX());
        }
        finally
        {
            Emulator.fullStores.clear();
            bookmarks.assign(before);
            bookmarks.save();
        }
    }

    @Test
    public void bookmarkListCentresOnTheSelectedOneDeletesAndTogglesTheDefault() throws Exception
    {
        showMap();
        bookmarks.add(new MapBookmark("Listed", 3, (short) 2500, (short) 1500, '8'), false);
        bookmarks.add(new MapBookmark("Gone", 3, (short) 2600, (short) 1600, '\0'), false);
        map.menuSelected(5);
        OrganiseBookmarkScreen list = Emulator.await(map.midlet, OrganiseBookmarkScreen.class, 2000);
        int listed = -1, gone = -1;
        for (int i = 0; i < list.size(); i++)
        {
            listed = list.getString(i).equals("Listed") ? i : listed;
            gone = list.getString(i).equals("Gone") ? i : gone;
        }
        list.setSelectedIndex(gone, true);
        list.commandAction((Command) Emulator.field(OrganiseBookmarkScreen.class, "deleteCommand"), list);
        // Deleting an earlier row shifts the later rows up by one.
        listed = listed > gone ? listed - 1 : listed;
        list.setSelectedIndex(listed, true);
        list.commandAction((Command) Emulator.field(OrganiseBookmarkScreen.class, "toggleDefaultCommand"), list);
        assertEquals("Listed (Default)", list.getString(listed));
        // Deletion is not applied to the manager while the list is still open.
        assertNotNull(bookmarks.find("Gone"));
        // Selecting leaves the list, which applies the deletion and centres the map on the
        // selected bookmark.
        list.commandAction(List.SELECT_COMMAND, list);

        Emulator.await(map.midlet, MapScreen.class, 2000);
        assertCentre(2500, 1500, 3);
        assertNull(bookmarks.find("Gone"));
        assertEquals("Listed", bookmarks.getHome().getName());
        // Reloading shows that the new default was saved.
        bookmarks.load();
        assertEquals("Listed", bookmarks.getHome().getName());
    }
}
