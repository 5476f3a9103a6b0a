/*
 * Lists the saved bookmarks, lets the user delete entries and mark one as the default, and opens
 * the chosen bookmark on selection. All edits go to workingBookmarks, a copy of the manager, and
 * reach the real manager only when the copy saves and is assigned in applyAndClose; cancel
 * discards them. The list rows, the bookmarks vector and homeIndex are kept in step by index, and
 * the label of the default row ends in " (Default)". The OK command appears only after the first
 * edit, while Delete and Toggle Default are added only when the list starts with entries and are
 * removed once it empties.
 */
package ixmerix;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import ixmerix.bookmark.Bookmark;
import ixmerix.bookmark.BookmarkManager;
import ixmerix.bookmark.CameraBookmark;
import ixmerix.bookmark.MapBookmark;
import ixmerix.camera.Camera;
import ixmerix.gfx.GraphicsEx;

/**
 * Bookmark selection screen
 */
public class OrganiseBookmarkScreen extends List implements CommandListener
{
    public static final String TITLE = "Bookmarks";
    
    private Display         display;
    private ScreenListener  screenListener;
    /**
     * Editable copy; deletions and changes of default land here first.
     */
    private BookmarkManager workingBookmarks;
    /**
     * The caller's manager, overwritten from workingBookmarks only after a successful save.
     */
    private BookmarkManager bookmarkManager;
    private static final Command okCommand     = new Command("Ok",     Command.OK,     1);
    private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private static final Command deleteCommand = new Command("Delete", Command.SCREEN, 3);
    private static final Command toggleDefaultCommand = new Command("Toggle Default", Command.SCREEN, 3);
    
    /**
     * Bookmark objects in the same order as the list rows, so a list index also indexes this
     * vector.
     */
    private Vector bookmarks;    
    /**
     * Set by any edit; applyAndClose saves only when it is true.
     */
    private boolean modified;    
    private MapScreen mapScreen;
    /**
     * Row of the default bookmark, or -1 when there is none.
     */
    private int       homeIndex;
    private MIDletTraffic midlet;

    /** 
     * Constructor
     * 
     * @param bookmarkManager bookmarks
     * @param midlet parent
     * @param mapScreen display screen
     */
    public OrganiseBookmarkScreen(MIDletTraffic midlet,
                                  Display display,
                                  ScreenListener screenListener,
                                  BookmarkManager bookmarkManager, 
                                  MapScreen mapScreen) 
    {
        super(TITLE, List.IMPLICIT);
        this.midlet = midlet;
        this.display = display;
        this.screenListener = screenListener;
        // The copy is taken before loading, so the list shows the working state from the start.
        workingBookmarks = bookmarkManager.copy();
        this.bookmarkManager = bookmarkManager;
        this.mapScreen = mapScreen;
        bookmarks = new Vector();
        modified = false;

        loadBookmarks();
        
        addCommand(cancelCommand);
        // Delete and Toggle Default are added only when at least one bookmark has loaded; OK is
        // added later, by the first edit.
        if (0 < bookmarks.size())
        {
            addCommand(deleteCommand);
            addCommand(toggleDefaultCommand);
        }
        
        setCommandListener(this);
    }

    /**
     * Close bookmark selection and centre on selected bookmark, if requested
     * @param centreOnBookmark true to move map screen to selected bookmark
     */
    private void applyAndClose(boolean centreOnBookmark)
    {
        String error = null;
        // A failed save shows an error alert and returns to this list with the real manager
        // untouched and modified still true, so OK can retry.
        if (modified) 
        {
            if (!workingBookmarks.save())
            {
                error = "Bookmarks could not be stored, please check you have sufficient room on your device";
            }
            else
            {
                // Apply working settings
                bookmarkManager.assign(workingBookmarks);
            }
        }
                
        if (null != error)
        {
            Alert alert = new Alert(TITLE, error, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert, this);
        }
        else
        {
            int selectedIndex = getSelectedIndex();
            // With no centring asked for, or no row selected, the screen simply closes.
            if (!centreOnBookmark || -1 == selectedIndex)
            {
                // Close this screen
                screenListener.screenComplete(true);
            }
            else
            {
                // Centre selected bookmark
                Bookmark selectedBookmark = (Bookmark) bookmarks.elementAt(selectedIndex);
                // A map bookmark moves the map and closes the screen; a scanned camera opens a
                // ScannedCameraScreen that reports to the same listener; a streaming camera is
                // passed to the platform by its locator. For camera bookmarks and other types,
                // this method does not call screenComplete itself.
                if (selectedBookmark instanceof MapBookmark)
                {
                    mapScreen.centre((MapBookmark) selectedBookmark);
                    screenListener.screenComplete(true);
                }
                else if (selectedBookmark instanceof CameraBookmark)
                {
                    CameraBookmark cameraBookmark = (CameraBookmark)selectedBookmark;
                    Camera camera = cameraBookmark.getCamera();
                    if (Camera.SCANNED == camera.getType())
                    {
                        display.setCurrent(new ScannedCameraScreen(midlet, screenListener, camera));
                    }
                    else if (Camera.STREAMING == camera.getType())
                    {
                        midlet.doPlatformRequest(camera.getLocator());
                    }
                    else
                    {
                        // Unsupported type
                    }
                }
                else
                {
                    // Invalid type of bookmark, just ignore it
                }
            }    
        }
    }
    
    /**
     * Close this screen, cancelling any changes
     */
    public void cancel()
    {
        // Close this screen
        screenListener.screenComplete(false);
    }

    /**
     * Delete current selection
     *
     */
    private void deleteSelected()
    {
        int selectedIndex = getSelectedIndex();
        if (-1 != selectedIndex)
        {
            // The bookmark is removed from the working manager by name, then from the list and the
            // vector at the same index, so all three stay aligned.
            workingBookmarks.delete(((Bookmark) bookmarks.elementAt(selectedIndex)).getName());            
            delete(selectedIndex);
            bookmarks.removeElementAt(selectedIndex);
            
            // Deleting the default clears it, and deleting a row above it shifts homeIndex down:
            // with the default at row 3, deleting row 1 leaves it at 2.
            if (selectedIndex == homeIndex)
            {
                workingBookmarks.setHome(null);
                homeIndex = -1;
            }
            else if (selectedIndex < homeIndex)
            {
                homeIndex--;
            }
            
            // The first edit makes OK available; adding a command that is already present leaves
            // it as it is.
            addCommand(okCommand);
            
            // Once the list is empty, Delete and Toggle Default are withdrawn.
            if (0 == bookmarks.size())
            {
                removeCommand(deleteCommand);
                removeCommand(toggleDefaultCommand);
            }
            modified = true;
        }
    }

    /**
     * Make current selection default
     *
     */
    private void toggleDefault()
    {
        int selectedIndex = getSelectedIndex();
        if (-1 != selectedIndex)
        {
            // The old default is remembered so that choosing it again only unsets it: with the
            // default at row 2, toggling row 2 leaves no default, while toggling row 4 moves the
            // default and its label to row 4.
            int previousHome = homeIndex;
            
            // Unset previous home if any and selection wasn't
            if (homeIndex != -1)
            {
                // Restores the plain name on the old default's row and keeps its shortcut image.
                Bookmark b = (Bookmark) bookmarks.elementAt(homeIndex);
                set(homeIndex, b.getName(), getImage(homeIndex));
                workingBookmarks.setHome(null);
                homeIndex = -1;
            }
            
            // Set user selection as new home, unless it was previous home, in which case remove it
            if (previousHome != selectedIndex)
            {
                Bookmark b = (Bookmark) bookmarks.elementAt(selectedIndex);
                set(selectedIndex, b.getName() + " (Default)", getImage(selectedIndex));
                workingBookmarks.setHome(b.getName());
                homeIndex = selectedIndex;
            }

            addCommand(okCommand);
            modified = true;
        }
    }
    
    public void commandAction(Command command, Displayable displayable)
    {
        if (okCommand == command) 
        {
            applyAndClose(false);
        }
        else if (cancelCommand == command)
        {
            cancel();
        }
        else if(deleteCommand == command)
        {
            deleteSelected();
        }
        else if(toggleDefaultCommand == command)
        {
            toggleDefault();
        }
        else if (List.SELECT_COMMAND == command)
        {
            // Selecting a row also applies any pending edits before opening the bookmark.
            applyAndClose(true);
        }
    }        

    /**
     * Load available bookmarks
     */
    private void loadBookmarks()
    {
        // Rebuilds homeIndex from scratch, taking the row index that append returns for the
        // bookmark the manager reports as home.
        homeIndex = -1;
        int bookmarkCount = workingBookmarks.getBookmarkCount();
        for (int i = 0; i < bookmarkCount; ++ i) 
        {
            Bookmark bookmark = workingBookmarks.getBookmark(i);
            Image shortcutImage = null;
            // A shortcut of '\0' means there is none, and the row gets no image.
            if ('\0' != bookmark.getShortcut())
            {
                shortcutImage = createShortcutImage(bookmark.getShortcut());
            }
            
            if (workingBookmarks.isHome(bookmark.getName()))
            {
                homeIndex = append(bookmark.getName() + " (Default)", shortcutImage);
            }
            else
            {
                append(bookmark.getName(), shortcutImage);
            }
            
            bookmarks.addElement(bookmark);
        }
    }

    
    /**
     * Create bitmap for a shortcut key
     * 
     * @param shortcut Character to render
     */
    private static Image createShortcutImage(char shortcut)
    {
        Font font = Font.getDefaultFont();
        String ch = String.valueOf(shortcut);
        GraphicsEx.reset();
        GraphicsEx.setFontScale(16);
        // The image is a square whose side is the GraphicsEx font height at scale 16 plus 4
        // pixels.
        Image image = Image.createImage(GraphicsEx.getFontHeight() + 4, GraphicsEx.getFontHeight() + 4);

        int width  = image.getWidth();
        int height = image.getHeight();
        
        Graphics gfxImg = image.getGraphics();
        gfxImg.setFont(font);

        // Background
        gfxImg.setColor(0xEAEAEA);
        gfxImg.fillRect(0, 0, width, height);

        // Border
        gfxImg.setColor(0x000000);
        gfxImg.drawRect(0, 0, width - 1, height - 1);

        // Letter drop shadow
        gfxImg.setColor(0xDDDDDD);
        // A light line runs along the bottom, just inside the border.
        gfxImg.drawLine(1, height - 2, width - 3, height - 2);

        // Letter
        gfxImg.setColor(0x000000);
        // The letter is drawn through GraphicsEx, centred horizontally and 2 pixels from the top.
        GraphicsEx.drawString(gfxImg, (width - GraphicsEx.stringWidth(gfxImg, ch))/2, 2, ch);

        // Image.createImage on a mutable image returns an immutable copy, which the list then uses
        // as the row icon.
        return Image.createImage(image);
    }
}
