/*
 * Checks the camera list for the current view, fetching scanned camera images, streaming cameras
 * and bookmarking a camera. Setup starts a test server, waits for the first message after reaching
 * the map, then puts the map back on screen. Tests open the camera list from the map's menu and
 * check server request logs and platform requests.
 */
package ixmerix;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import ixmerix.bookmark.BookmarkManager;
import ixmerix.bookmark.CameraBookmark;
import ixmerix.camera.Camera;

/** Job 11: the cameras in view, scanned images fetched and fetched again, streams, camera bookmarks */
public class CameraTest
{
    private static MapScreen map;

    @BeforeClass
    public static void startAndRefresh() throws Exception
    {
        Emulator.startServer();
        // The message screen shown after the start is waited for and replaced by the map.
        map = Emulator.startToMap();
        Emulator.await(map.midlet, MessageScreen.class, 10000);
        Display.getDisplay(map.midlet).setCurrent(map);
    }

    private static CameraScreen open() throws Exception
    {
        Display.getDisplay(map.midlet).setCurrent(map);
        Emulator.await(map.midlet, MapScreen.class, 2000);
        // Menu item 2 lists the cameras inside the rectangle that the map currently shows.
        map.menuSelected(2);
        return Emulator.await(map.midlet, CameraScreen.class, 2000);
    }

    @Test
    public void listsTheCamerasInViewAndShowsAScannedCamerasImage() throws Exception
    {
        // Resets to the map's default location and zoom, so the camera count does not depend on
        // earlier tests.
        map.setMap(map.getMap());
        CameraScreen cameras = open();
        assertEquals(4, cameras.size());
        assertEquals("Newport Coppins Bridge (1)", cameras.getString(0));
        cameras.commandAction((Command) Emulator.field(CameraScreen.class, "backCommand"), cameras);

        // Each pound press zooms in one level, narrowing the view until only one camera is in it.
        map.keyPressed(MapScreen.KEY_POUND);
        map.keyPressed(MapScreen.KEY_POUND);
        cameras = open();
        assertEquals(1, cameras.size());
        cameras.setSelectedIndex(0, true);
        cameras.commandAction(List.SELECT_COMMAND, cameras);
        ScannedCameraScreen view = Emulator.await(map.midlet, ScannedCameraScreen.class, 2000);
        Emulator.awaitServerLog("GET http://www.camera-feeds.example/client/p2/cam/newport.png?&w=", 5000);
        // Polls for up to five seconds, since the image arrives after the request is logged.
        for (long end = System.currentTimeMillis() + 5000; null == view.cameraImage && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertNotNull(view.cameraImage);
        // The fetched image is expected to fill the screen's width.
        assertEquals(view.getWidth(), view.cameraImage.getWidth());
        view.commandAction((Command) Emulator.field(ScannedCameraScreen.class, "backCommand"), view);
        Emulator.await(map.midlet, CameraScreen.class, 2000);
    }

    @Test
    public void scannedCameraIsFetchedAgainAfterItsScanRate() throws Exception
    {
        ScannedCameraScreen view = new ScannedCameraScreen(map.midlet, map,
            new Camera(Camera.SCANNED, true, 2, "Ryde Esplanade", (short) 3110, (short) 560, "cam/ryde.png", 1, 2));
        // The screen's width and height go in each request; counters 0 and then 1 show the image
        // was fetched a second time.
        Emulator.awaitServerLog("cam/ryde.png?&w=" + view.getWidth() + "&h=" + view.getHeight() + "&c=0", 5000);
        Emulator.awaitServerLog("cam/ryde.png?&w=" + view.getWidth() + "&h=" + view.getHeight() + "&c=1", 5000);
        view.stop();
    }

    @Test
    public void streamingCameraGoesToThePlatformAndACameraIsBookmarked() throws Exception
    {
        map.setMap(map.getMap());
        CameraScreen cameras = open();
        // The third camera in the list is expected to be a streaming one, which goes to the
        // platform instead of opening a screen.
        cameras.setSelectedIndex(2, true);
        cameras.commandAction(List.SELECT_COMMAND, cameras);
        assertTrue(Emulator.platformRequests.contains("http://www.camera-feeds.example/client/p2/stream/cowes.3gp"));

        cameras.setSelectedIndex(1, true);
        cameras.commandAction((Command) Emulator.field(CameraScreen.class, "newBookmarkCommand"), cameras);
        AddBookmarkScreen add = Emulator.await(map.midlet, AddBookmarkScreen.class, 2000);
        // The add screen is filled in with the camera's name.
        assertEquals("Ryde Esplanade", ((TextField) add.get(0)).getString());
        add.commandAction((Command) Emulator.field(AddBookmarkScreen.class, "okCommand"), add);
        Emulator.await(map.midlet, CameraScreen.class, 2000);
        // The saved bookmark keeps the selected camera, whose id is 2.
        assertEquals(2, ((CameraBookmark) BookmarkManager.getManager().find("Ryde Esplanade")).getCamera().getId());
    }
}
