package ixmerix;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import ixmerix.bookmark.Bookmark;
import ixmerix.bookmark.BookmarkManager;

/**
 * Screen used to create bookmarks
 */
public class AddBookmarkScreen extends Form implements CommandListener
{
    public static final String TITLE = "New Bookmark";

    /** Required reference */
    private Display display;
    private ScreenListener screenListener;
    private BookmarkManager bookmarkManager;
    private Bookmark bookmark;

    /** Components */
    private TextField nameField;
    private ChoiceGroup defaultChoice;
    private ChoiceGroup shortcutChoice;

    /** Commands */
    private static final Command okCommand = new Command("Ok", Command.OK, 1);
    private static final Command cancelCommand = new Command("Cancel", Command.BACK, 2);

    /**
     *
     * @param display
     * @param screenListener
     * @param bookmarkManager
     * @param bookmark
     */
    public AddBookmarkScreen(Display display, ScreenListener screenListener, BookmarkManager bookmarkManager, Bookmark bookmark)
    {
        super(TITLE);

        this.display = display;
        this.screenListener = screenListener;
        this.bookmarkManager = bookmarkManager;
        this.bookmark = bookmark;

        // Initialise form items
        nameField = new TextField("Name", bookmark.getName(), 80, TextField.ANY);
        defaultChoice = new ChoiceGroup("Default", ChoiceGroup.EXCLUSIVE);
        defaultChoice.append("Yes", null);
        // Selects "No" by default, using the index that append returns for it.
        defaultChoice.setSelectedIndex(defaultChoice.append("No", null), true);

        // Initialise shortcut choice
        shortcutChoice = new ChoiceGroup("Button", ChoiceGroup.POPUP);

        // Add extra item that unsets the shortcut
        shortcutChoice.append("-------", null);

        // A shortcut of '\0' means none, and index 0 is the "-------" unset item.
        if (bookmark.getShortcut() == '\0')
        {
            // Select the remove value
            shortcutChoice.setSelectedIndex(0, true);
        }

        // Add an items for each digit with key named clearly depending on whether used or not
        for (char ch = '0'; ch <= '9'; ++ch)
        {
            // Used digits keep the digit as the first character, so ok() can still read it with
            // charAt(0).
            String item = (null != bookmarkManager.find(ch))?(ch + " (used)"):(""+ch);

            shortcutChoice.append(item, null);

            // Select if assigned on current one (digit items follow the unset item)
            if (ch == bookmark.getShortcut())
            {
                // Digit items sit one after the unset item, e.g. '3' is at index 3 - 0 + 1 = 4.
                shortcutChoice.setSelectedIndex(ch - '0' + 1, true);
            }
        }

        // Build up form from components
        append(nameField);
        append(shortcutChoice);
        append(defaultChoice);

        // We only have Ok and Cancel commands
        addCommand(okCommand);
        addCommand(cancelCommand);

        // Set form listener
        setCommandListener(this);
    }

    /**
     * Complete on cancellation
     * CommandListener entry point
     */
    public void cancel()
    {
        screenListener.screenComplete(false);
    }

    /**
     * Save the settings and alert user if problem
	 * CommandListener entry point
     */
    public void ok()
    {
        String message = null;
        String name = nameField.getString();
        // The first character is the digit, or '-' when the unset item is chosen.
        char shortcut = shortcutChoice.getString(shortcutChoice.getSelectedIndex()).charAt(0);
        // The default flag is read by comparing the item label, so it depends on the exact text
        // "Yes".
        boolean isDefault = (0 == defaultChoice.getString(defaultChoice.getSelectedIndex()).compareTo("Yes"));

        // Trim white space from name
        name = name.trim();

        // Validate
        if (0 == name.length())
        {
            message = "Bookmark name cannot be empty";
        }
        else if (null != bookmarkManager.find(name))
        {
            message = "Bookmark name already used";
        }
        else
        {
            // Make clone of the manager so we can rollback if problem with updates
            BookmarkManager updatedBookmarkManager = new BookmarkManager(bookmarkManager);

            // Make sure we have latest
            bookmark.setName(name);
            // The unset item maps back to '\0'.
            bookmark.setShortcut((shortcut == '-')?'\0':shortcut);

            // Add bookmark to the cloned manager
            if (false == updatedBookmarkManager.add(bookmark, isDefault))
            {
                // Should not fail as already validated
                throw new RuntimeException();
            }
            // Try to save
            else if (false == updatedBookmarkManager.save())
            {
                message = "Bookmark not saved, insufficient storage";
            }
            else
            {
                // Assign updated bookmarks to the managed instance
                bookmarkManager.assign(updatedBookmarkManager);
            }
        }

        // Report problem to user if have one, otherwise move to next
        if (null != message)
        {
            Alert alert = new Alert(TITLE, message, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            // The alert stays until dismissed, then this form returns so the user can correct the
            // input.
            display.setCurrent(alert, this);
        }
        else
        {
            screenListener.screenComplete(true);
        }
    }

    /**
     *  CommandListener entry point
     *
     * @param command
     * @param displayable
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if (cancelCommand == command)
        {
            cancel();
        }
        else if (okCommand == command)
        {
            ok();
        }
    }
}
