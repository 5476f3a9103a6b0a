/*
 * Runs the refresh paths against the test server: delays, cameras and registration from the
 * startup refresh, then drawing as the settings say. It also covers a form reply, the Unsubscribe
 * request, map updates and the stored version-control segment. Setup goes through help to the map
 * and stops the map's timer. It keeps the Welcome message from the startup refresh and waits up to
 * five seconds for the versioncontrol record. All tests share one MapScreen and one record store,
 * so tests that change settings, the map or the context put them back.
 */
package ixmerix;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import ixmerix.bookmark.BookmarkManager;
import ixmerix.bookmark.MapBookmark;
import ixmerix.camera.CameraIterator;
import ixmerix.camera.CameraManager;
import ixmerix.rms.Utility;
import ixmerix.settings.Settings;
import ixmerix.settings.SettingsManager;
import ixmerix.traffic.DelayIterator;
import ixmerix.traffic.TrafficManager;

import unnamed.MapDataParser;
import unnamed.SegmentMessage;

/** Jobs 5 to 9 and 18 against the stand-in: refresh, registration, map update, forms, subscriptions, version control */
public class RefreshTest
{
    /**
     * RED_DELAY is the colour counted for delays, and CAMERA_ON the colour counted for camera
     * icons.
     */
    private static final int RED_DELAY = 0xe00000, CAMERA_ON = 0x333333;

    private static MapScreen map;
    private static Display display;
    private static MessageScreen welcome;

    @BeforeClass
    public static void startWithTheStandIn() throws Exception
    {
        Emulator.startServer();
        map = Emulator.startToMap();
        // Headless MicroEmulator paints on the thread that asks for a repaint: stop the map's own
        // 250 ms timer so that its paints don't run alongside the ones these tests make
        map.stop();
        display = Display.getDisplay(map.midlet);
        welcome = Emulator.await(map.midlet, MessageScreen.class, 10000);
        for (long end = System.currentTimeMillis() + 5000; null == Utility.readRMS("versioncontrol") && System.currentTimeMillis() < end; )
            Thread.sleep(50);
    }

    private static void showMap() throws Exception
    {
        display.setCurrent(map);
        Emulator.await(map.midlet, MapScreen.class, 2000);
    }

    @Test
    public void startupRefreshBringsDelaysCamerasAndARegistrationShownInSettings() throws Exception
    {
        int delays = 0;
        // Each iterator ends by returning null from next, so the loop counts its items; four
        // delays are expected.
        for (DelayIterator i = TrafficManager.getManager().getDelayIterator(); null != i.next(); )
            delays++;
        assertEquals(4, delays);
        int cameras = 0;
        for (CameraIterator i = CameraManager.getManager().getCameraIterator(map.getMap().getMapBoundary()); null != i.next(); )
            cameras++;
        assertEquals(4, cameras);

        String serial = MIDletTraffic.getSerialNumber();
        assertTrue(serial, serial.startsWith("TTV"));
        // Clearing the context and reloading it shows the serial number is read back from the
        // record store, not kept in memory.
        MIDletTraffic.setContext("", "", 0, 0, 0);
        MIDletTraffic.loadContext();
        assertEquals(serial, MIDletTraffic.getSerialNumber());
        assertEquals(serial, ((TextField) new SettingScreen(display, map, MIDletTraffic.getSerialNumber()).get(0)).getString());
    }

    @Test
    public void delaysCamerasAndRefreshTimeAreDrawnAsTheSettingsSay() throws Exception
    {
        SettingsManager settings = SettingsManager.getManager();
        try
        {
            settings.setSettings(new Settings(true, false, Settings.DELAY_CONSTANT, Settings.CAMERA_ICON_FULL, true));
            int[] full = Emulator.pixels(map);
            assertTrue(Emulator.count(full, RED_DELAY) > 0);
            // The pixel at x 3, y 4 must be white with these settings and not with the next ones.
            assertEquals(0xffffff, full[4 * map.getWidth() + 3]);

            settings.setSettings(new Settings(false, false, Settings.DELAY_CONSTANT, Settings.CAMERA_ICON_ONLY, false));
            int[] small = Emulator.pixels(map);
            assertTrue(Emulator.count(small, CAMERA_ON) > 0);
            assertTrue(Emulator.count(small, CAMERA_ON) < Emulator.count(full, CAMERA_ON));
            assertFalse(java.util.Arrays.equals(full, small));
            assertNotEquals(0xffffff, small[4 * map.getWidth() + 3]);

            settings.setSettings(new Settings(false, false, Settings.DELAY_FLASHING, Settings.CAMERA_OFF, false));
            assertEquals(0, Emulator.count(Emulator.pixels(map), CAMERA_ON));
            // The two updateStatus times start a second ahead and lie 600 ms apart. They must fall
            // in opposite phases of the flashing, so exactly one of the two red counts is zero.
            long now = System.currentTimeMillis() + 1000;
            int[] reds = new int[2];
            for (int i = 0; i < 2; i++)
            {
                map.updateStatus(now + 600 * i);
                reds[i] = Emulator.count(Emulator.pixels(map), RED_DELAY);
            }
            assertTrue(reds[0] + " " + reds[1], (0 == reds[0]) != (0 == reds[1]));
        }
        finally
        {
            // Puts back the settings the remaining tests expect.
            settings.setSettings(new Settings(false, true, Settings.DELAY_FLASHING, Settings.CAMERA_ICON_FULL, true));
        }
    }

    @Test
    public void formAnswerIsPostedAndTheServersReplyShown() throws Exception
    {
        assertEquals("Welcome", welcome.getTitle());
        showMap();
        welcome.commandAction((Command) Emulator.field(welcome, "okCommand"), welcome);
        // The server log line shows the form answer posted together with its field values.
        Emulator.awaitServerLog("answer to 'Welcome': ok [2: Newport, 3: ]", 5000);
        MessageScreen reply = Emulator.await(map.midlet, MessageScreen.class, 5000);
        assertEquals("Thank you", reply.getTitle());
        reply.commandAction((Command) Emulator.field(reply, "okCommand"), reply);
        Emulator.await(map.midlet, MapScreen.class, 2000);
    }

    @Test
    public void subscriptionsSendsUnsubscribeAndShowsTheAnswer() throws Exception
    {
        showMap();
        // Item 9 is the subscriptions entry, which posts "Unsubscribe".
        map.menuSelected(9);
        Emulator.awaitServerLog("answer to 'Unsubscribe': ok []", 5000);
        MessageScreen confirm = Emulator.await(map.midlet, MessageScreen.class, 5000);
        assertEquals("Subscriptions", confirm.getTitle());
        showMap();
    }

    @Test
    public void mapUpdateIsStoredAndShownClearingBookmarksOfAnotherMap() throws Exception
    {
        showMap();
        BookmarkManager bookmarks = BookmarkManager.getManager();
        bookmarks.add(new MapBookmark("Here", 3, (short) 2000, (short) 1000, '\0'), false);
        ixmerix.map.Map bundled = map.getMap();

        // With 1, 7, 1 in the context, the refresh brings map 7, stored as a 3964-byte record. The
        // bookmark on map 3 survives this first update.
        MIDletTraffic.setContext(MIDletTraffic.getSecurityKey(), MIDletTraffic.getSerialNumber(), 1, 7, 1);
        map.midlet.refresh();
        for (long end = System.currentTimeMillis() + 5000; bundled == map.getMap() && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertNotSame(bundled, map.getMap());
        assertEquals(7, map.getMap().getId());
        assertEquals(3964, Utility.readRMS("map").length);
        assertEquals(1, bookmarks.getBookmarkCount());

        // With an empty map and -1 in the context, the refresh must restore map 7 from storage,
        // and this time the bookmark on map 3 is cleared.
        map.setMap(new ixmerix.map.Map());
        MIDletTraffic.setContext(MIDletTraffic.getSecurityKey(), MIDletTraffic.getSerialNumber(), 1, -1, -1);
        map.midlet.refresh();
        for (long end = System.currentTimeMillis() + 5000; -1 == map.getMap().getId() && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertEquals(7, map.getMap().getId());
        assertEquals(0, bookmarks.getBookmarkCount());

        // A map read from within a whole message has all its routes and leaves the other maps' headers alone
        byte[] bin = java.nio.file.Files.readAllBytes(new java.io.File("src/main/resources/res/map.bin").toPath());
        // Overwrites the int at offset 18 plus twice the byte at offset 16 with 1234, which reads
        // back below as the default location's x. The message is the int 12, the length, then the
        // map bytes.
        java.nio.ByteBuffer.wrap(bin).putInt(18 + 2 * bin[16], 1234);
        byte[] message = java.nio.ByteBuffer.allocate(8 + bin.length).putInt(12).putInt(bin.length).put(bin).array();
        map.midlet.messageReply(new ixmerix.comms.GenericMessage(message));
        assertEquals(1234, map.getMap().getDefaultMapLocation().getX());
        assertNotEquals(1234, bundled.getDefaultMapLocation().getX());
        assertEquals(new MapDataParser(bin, 0, bin.length).getRoutes().length,
                     ((MapDataParser) Emulator.field(map.getMap(), "_mapData")).getRoutes().length);

        // An empty segment 12 deletes the stored map and leaves an empty map with id -1. The
        // bundled map and its context are then put back for later tests.
        map.midlet.messageReply(new SegmentMessage(12, new byte[0]));
        assertNull(Utility.readRMS("map"));
        assertEquals(-1, map.getMap().getId());
        map.setMap(bundled);
        MIDletTraffic.setMapContext(bundled);
    }

    @Test
    public void versionControlSegmentIsStoredAndSentWithTheNextPost() throws Exception
    {
        // The record holds the segment as UTF-8 text, and the next refresh must send it back, as
        // the server log shows.
        assertEquals("map7v3", new String(Utility.readRMS("versioncontrol"), "UTF-8"));
        showMap();
        map.midlet.refresh();
        Emulator.awaitServerLog("version control 'map7v3'", 5000);
    }
}
