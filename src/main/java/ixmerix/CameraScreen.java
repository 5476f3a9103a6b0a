package ixmerix;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import ixmerix.bookmark.BookmarkManager;
import ixmerix.bookmark.CameraBookmark;
import ixmerix.camera.Camera;
import ixmerix.camera.CameraIterator;
import ixmerix.camera.CameraManager;
import ixmerix.map.Rectangle;

/**
 * Listbox screen used for camera selection
 *
 */
public class CameraScreen extends List implements CommandListener, ScreenListener
{
    /** Name of the form */
    public static final String TITLE = "CCTV";

    // Filter used to view subset of cameras
    private Rectangle rectangle = null;

    // Iteration through camera using filter
    private CameraIterator cameraIterator = null;

    // Used to maintain focus even when the cameras reload, set by index
    // this can be -1 to not attempt to select
    private int selectedIndex = -1;

    /** Commands */
    private static final Command backCommand = new Command("Back", Command.BACK, 1);
    private static final Command newBookmarkCommand = new Command("New Bookmark", Command.SCREEN, 3);

    /** Reference used into the midlet */
    private Display display;
    private ScreenListener listener;
    private MIDletTraffic midlet;

    /** Icons */
    private static Image cameraOnImage;
    private static Image cameraOffImage;

    /**
     * Perform setup
     */
    public CameraScreen(MIDletTraffic midlet, ScreenListener listener, Rectangle filter)
    {
        super(TITLE, List.IMPLICIT);

        // Save reference to display object
        this.display = Display.getDisplay(midlet);
        this.listener = listener;
        this.midlet = midlet;

        // Take copy of the filter rectangle so we don't rely on owner copy
        rectangle = new Rectangle(filter);

        // Add filter
        cameraIterator = CameraManager.getManager().getCameraIterator(rectangle);

        // New Bookmark is only offered when at least one camera is listed.
        if (loadCameras())
        {
            addCommand(newBookmarkCommand);
        }

        // Add some commands
        addCommand(backCommand);
        // In an IMPLICIT list, selecting an item sends SELECT_COMMAND, which opens the camera.
        setSelectCommand(List.SELECT_COMMAND);

        // Set listener for screen
        setCommandListener(this);

        setFitPolicy(Choice.TEXT_WRAP_ON);
    }

    /**
     * Called by 3rd party to tell us that we should become active
     *
     * @param success
     */
    public void screenComplete(boolean success)
    {
        // Reload the list or view can get stuck
        if (0 == size())
        {
            // addBookmark() and openCamera() empty the list before leaving, so coming back finds
            // it empty.
            loadCameras();
        }

        // Restore selection (may cause focus lost if camera now not in list)
        if (selectedIndex != -1)
        {
            // The index is the one recorded by getSelectedCamera() before the list was cleared.
            setSelectedIndex(selectedIndex, true);
        }

        display.setCurrent(this);
    }

    /**
     * Handle commands on start screen
     */
    public void commandAction(Command command, Displayable displayable)
    {

        if (backCommand == command)
        {
            listener.screenComplete(true);
        }
        else if (List.SELECT_COMMAND == command)
        {
            openCamera();
        }
        else if (newBookmarkCommand == command)
        {
            addBookmark();
        }
    }

    /**
     * Show the screen for bookmarking the selected camera
     */
    private void addBookmark()
    {
        Camera camera = getSelectedCamera();

        if (camera == null)
        {
            return;
        }

        // The list is cleared to save memory; screenComplete() reloads it on return.
        deleteAll();

        // The new bookmark starts with '\0', which means no shortcut.
        display.setCurrent(new AddBookmarkScreen(display, this, BookmarkManager.getManager(), new CameraBookmark(camera, '\0')));
    }

    /**
     * Open the selected camera depending on its type
     */
    private void openCamera()
    {
        Camera camera = getSelectedCamera();

        if (camera == null)
        {
            return;
        }

        // Cameras of any other type are ignored.
        if (Camera.STREAMING == camera.getType())
        {
            // Call platform request, if worked will exit our MIDlet
            midlet.doPlatformRequest(camera.getLocator());
        }
        else if (Camera.SCANNED == camera.getType())
        {
            // Delete all to save memory before moving to next screen
            this.deleteAll();

            // Show the camera
            display.setCurrent(new ScannedCameraScreen(midlet, this, camera));
        }
    }

    /**
     * Add a list item for each filtered camera, loading icons sized to the list font first.
     *
     * @return true if any camera was added
     */
    private boolean loadCameras()
    {
        boolean returnValue = false;

        Camera camera = null;

        // Scan the list of filtered cameras
        for (CameraIterator cameraIterator = CameraManager.getManager().getCameraIterator(this.cameraIterator); null != (camera = cameraIterator.next());)
        {
            // Measure the list font with a temporary item to choose the icon size
            if (0 == size())
            {
                // A temporary item is needed because getFont(0) needs an element at index 0.
                append(camera.getCaption()+ " (" + camera.getId() + ")", null);

                // List fonts taller than 23 pixels get the 23x11 icons, the rest get 15x8. The
                // icons are static and shared by all instances.
                if (getFont(0).getHeight() > 23)
                {
                    cameraOnImage = loadImage("/res/cameraon23x11.png");
                    cameraOffImage = loadImage("/res/cameraoff23x11.png");
                }
                else
                {
                    cameraOnImage = loadImage("/res/cameraon15x8.png");
                    cameraOffImage = loadImage("/res/cameraoff15x8.png");
                }

                // The temporary item is removed, so the first camera is appended again below, this
                // time with its icon.
                deleteAll();
            }

            // The icon can be null if loading failed; the item is then shown as text only.
            append(camera.getCaption()+ " (" + camera.getId() + ")", camera.isOn()?cameraOnImage:cameraOffImage);

            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Used to properly identify the camera that is current highlighted
     * @return the selected camera, or null if none
     */
    private Camera getSelectedCamera()
    {
        Camera camera = null;

        // Get index selected
        int selectedId;
        int index = 0;

        // Make sure updated on dispose
        selectedId = selectedIndex = getSelectedIndex();

        // Check if anything is selected
        if (selectedId != -1)
        {
            // Find the camera the selected element corresponds to
            for (CameraIterator cameraIterator = CameraManager.getManager().getCameraIterator(this.cameraIterator); null != (camera = cameraIterator.next());)
            {
                // This assumes list positions follow iterator order, as in loadCameras(). If the
                // index is past the last camera, the loop ends with camera null.
                if (index == selectedId)
                {
                    break;
                }

                ++index;
            }
        }

        return camera;
    }

    /**
     * Load an image from file system
     * @param filename
     * @return the image, or null if it could not be loaded
     */
    static Image loadImage(String filename)
    {
        Image image = null;

        try
        {
            // A missing or unreadable resource throws an exception here; the method then returns
            // null.
            image = Image.createImage(filename);
        }
        catch (Exception e)
        {
            // Ignore....
        }

        return image;
    }
}
