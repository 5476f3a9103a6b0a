package ixmerix;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import ixmerix.settings.Settings;
import ixmerix.settings.SettingsManager;

import unnamed.OptionGroup;
import unnamed.RangeTextField;

/**
 * Provides a form for the user to alter settings on the client
 */
public class SettingScreen extends Form implements CommandListener,
    ItemStateListener
{
    /** Form title */
	public static final String TITLE = "Settings";

    /** Save changes */
    private static final Command okCommand = new Command("Ok", Command.OK, 1);

    /** Discard changes */
    private static final Command cancelCommand = new Command("Cancel", Command.BACK, 2);

    /** Reference to the display manager */
    private Display display = null;

    /** Reference to the main screen controller */
    private ScreenListener listener = null;

    /** Reference to the settings manager */
    private SettingsManager settingsManager;

    /** Option to determine the type of delays to show */
    private OptionGroup delayUnitChoice;

    /** Option to determine when to poll */
    private OptionGroup pollingChoice;

    /** Polling interval in minutes (entry box) */
    private RangeTextField intervalField;

    /** Option to determine how delays should be displayed */
    private OptionGroup delayDisplayChoice;

    /** Option to determine how cameras should be displayed */
    private OptionGroup cameraDisplayChoice;

    /** Option to choose whether to display refresh time or not */
    private OptionGroup refreshTimeChoice;

    /** Whether the interval field is on the form or not */
    private boolean intervalShown;

    //****************************************************************

    /** Constructor. */
    public SettingScreen(Display display, ScreenListener listener,
                        String serialNumber)
    {
        super(TITLE);

        this.display = display;
        this.listener = listener;

        //try to load the settings
        settingsManager = SettingsManager.getManager();
        // The form is built from the cached settings. Ok is not added here; it appears only after
        // the first item change, so an untouched form offers only Cancel.
        initForm(settingsManager.getSettings(), serialNumber);
        addCommand(cancelCommand);
        setCommandListener(this);
        setItemStateListener(this);
    } //constructor

    /**
     * Show the interval field again if they select "regular interval".
     */
    public void itemStateChanged(Item item)
    {
        //probably changing state, show ok command
        addCommand(okCommand);
        
        // Index 3 is the slot right after pollingChoice (serial 0, delay unit 1, polling 2). The
        // delete and insert below, and the insert in initForm, depend on that order.
        if(item == pollingChoice)
        {
            //option 2 is "Regular Interval"
            if((true == intervalShown) && (Settings.POLL_REGULAR !=
                                           pollingChoice.getSelection()))
            {
                delete(3);
                intervalShown = false;
            } //if performed and not required
            else if((false == intervalShown) &&
                    (Settings.POLL_REGULAR ==
                     pollingChoice.getSelection()))
            {
                insert(3, intervalField);
                // An empty field gets "5" as its starting value. A value already typed is kept
                // across hiding and showing, because the same field object is reused.
                if(0 == intervalField.getString().length())
                {
                    intervalField.setString("5");
                }
                intervalShown = true;
            } //if required and not performed
        } //if polling choice
    } //itemStateChanged

    /**
     * Setup the form initially for the given settings.
     * @param settings Current settings to use as defaults.
     */
    private void initForm(Settings settings, String serialNumber)
    {
        // Initial selections come from the stored values and are read back by position in
        // saveSettings. The option order must therefore match the Settings constants it compares
        // against, and 0 must mean "Extra Journey Time".
        delayUnitChoice = new OptionGroup("Unit of Delay",
                settings.getShowDelay(), "Extra Journey Time", "Speed");
        pollingChoice = new OptionGroup("Automatic Refresh",
            settings.getPolling(), "Never", "Startup", "Regular Interval");
        intervalField = new RangeTextField("Interval", Settings.POLLINTERVAL_MIN, Settings.POLLINTERVAL_MAX);
        delayDisplayChoice = new OptionGroup("Delay Appearance",
            settings.getDelayDisplay(), "Constant", "Flashing ");
        cameraDisplayChoice = new OptionGroup("Camera Appearance",
            settings.getCameraDisplay(), "Full Icon", "Small Icon",
            "None");
        refreshTimeChoice = new OptionGroup("Refresh Time",
            settings.getShowRefreshTime(), "Show", "Hide");

        // Clears the form so the item indices count from the serial number line.
        deleteAll();
        // serialNumber must not be null. An empty one shows as "Not Registered".
        TextField serialDisplay = new TextField("Serial Number",
            0 == serialNumber.length() ? "Not Registered" : serialNumber,
            32, TextField.UNEDITABLE);
        append(serialDisplay);
        append(delayUnitChoice);
        append(pollingChoice);
        append(delayDisplayChoice);
        append(cameraDisplayChoice);
        append(refreshTimeChoice);
        
        // The interval field is on the form only while Regular Interval is selected. intervalShown
        // must track this for itemStateChanged.
        intervalShown = Settings.POLL_REGULAR ==
            settings.getPolling();
        if(true == intervalShown)
        {
            intervalField.setValue(settings.getPollInterval());
            insert(3, intervalField);
        } //if must show interval field
    } //initForm

    /**
     * Save the settings in the form.
     */
    private void saveSettings()
    {
        String error = null;
        Settings settings = null;
        int selection = pollingChoice.getSelection();

        // Never and Startup use the constructor with a poll-at-startup flag. Only Regular Interval
        // carries an interval, and only a valid one.
        if(Settings.POLL_REGULAR != selection)
        {
            settings = new Settings(
                0 == delayUnitChoice.getSelection(),
                Settings.POLL_STARTUP == selection,
                delayDisplayChoice.getSelection(),
                cameraDisplayChoice.getSelection(),
                Settings.REFRESH_TIME_ON == refreshTimeChoice.getSelection());
        } //if no interval
        else if(false == intervalField.isValid())
        {
            // Nothing is saved. The alert below returns to this form with the entries intact.
            error = "Interval must be between " +
                String.valueOf(Settings.POLLINTERVAL_MIN) + " and " +
                String.valueOf(Settings.POLLINTERVAL_MAX) + " minutes";
        } //if invalid interval
        else
        {
            settings = new Settings(
                0 == delayUnitChoice.getSelection(),
                intervalField.getValue(),
                delayDisplayChoice.getSelection(),
                cameraDisplayChoice.getSelection(),
                Settings.REFRESH_TIME_ON == refreshTimeChoice.getSelection());
        } //if interval correct

        // The cache is updated only after the store succeeds, so both hold the same settings. On
        // success the listener completes with true, and a MapScreen listener is refreshed after
        // that.
        if(null == error)
        {
            //save to record store
            if(false == settingsManager.save(settings))
            {
                error = "Settings could not be stored, please check you have " +
                    "sufficient room on your device";
            } //if couldn't save
            else
            {
                //cache this version of the settings
                settingsManager.setSettings(settings);
            } //if saved successfully
        } //if ok to save

        //show an error, or give control back
        if(null != error)
        {
            Alert alert = new Alert("Settings", error, null, AlertType.ERROR);
            // FOREVER makes the user dismiss the alert before the form returns.
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert, this);
        } //if error
        else
        {
            //indicate the form is finished with
            listener.screenComplete(true);
            
            //check for map and refresh if so
            if(listener instanceof MapScreen)
            {
                ((MapScreen)listener).refresh();
            } //if map
        }
    } //saveSettings

    /**
     * Ignore any changes made and return control to the originating screen
     */
    private void cancel()
    {
        //Go back to results, ignore any changes made here
        listener.screenComplete(false);
    } //cancel

	/**
	 * Respond to button events.
	 * @param command Indicates the button pressed
	 * @param screen  Screen that originally showed the command
	 */
	public void commandAction(Command command, Displayable screen)
	{
        // Cancel leaves both the stored and the cached settings unchanged, and completes with
        // false.
        if(cancelCommand == command)
        {
            //Go back to results, ignore any changes made here
            cancel();
        } //if back
        else if(okCommand == command)
        {
            saveSettings();
        } //if ok pressed
        else
        {
            // Only okCommand and cancelCommand are ever added, so any other command is unexpected.
            throw new RuntimeException("bad command");
        } //if invalid command
	} //commandAction
} //class SettingScreen
