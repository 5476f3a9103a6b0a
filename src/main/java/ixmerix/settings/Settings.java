/*
 * Holds one set of user display and polling choices, plus public system flags and a build number
 * that every constructor leaves at zero and empty. The first constructor maps a boolean to startup
 * or off polling and fixes the interval at 60, while the second always selects regular polling
 * with the given interval. The copy constructor carries over only the user choices. The interval
 * can be read back only in regular mode.
 */
package ixmerix.settings;

// A class to represent Settings.
public class Settings 
{
    public static final int POLLINTERVAL_MIN    = 1;
    public static final int POLLINTERVAL_MAX    = 60;

	public static final int POLL_OFF			= 0;
	public static final int POLL_STARTUP		= 1;
	public static final int POLL_REGULAR		= 2;

	public static final int DELAY_CONSTANT		= 0;
	public static final int DELAY_FLASHING		= 1;
	
	/**
	 * Camera values run downward: full icon is 0, icon only 1 and off 2, so a larger value shows
	 * less.
	 */
	public static final int CAMERA_OFF			= 2;
	public static final int CAMERA_ICON_ONLY	= 1;
	public static final int CAMERA_ICON_FULL	= 0;
	
	public static final int REFRESH_TIME_ON		= 0;
	public static final int REFRESH_TIME_OFF	= 1;
	
    private boolean showDelay;
    private int     polling;
    private int     pollInterval;
    private int     delayDisplay;
    private int     cameraDisplay;
    private boolean showRefreshTime;
    public  long    systemFlags;
    public  String  buildNumber;
    
    
    // Constructs a settings object.
    public Settings(boolean showDelay, boolean pollOnStartup, int delayDisplay, int cameraDisplay, boolean showRefreshTime)
    {
        this.buildNumber    = "";

        this.showDelay      = showDelay;
        // False gives POLL_OFF; in both of these modes the stored interval of 60 cannot be read
        // back through getPollInterval.
        this.polling        = true == pollOnStartup ? POLL_STARTUP : POLL_OFF;
        this.pollInterval   = 60;
        this.delayDisplay   = delayDisplay;
        this.cameraDisplay  = cameraDisplay;
        this.showRefreshTime= showRefreshTime;
    }
    
    
    // Construct a Settings object.
	public Settings(boolean showDelay, int pollInterval, int delayDisplay, int cameraDisplay, boolean showRefreshTime)
	{
        this.buildNumber   = "";

		this.showDelay     = showDelay;
		this.polling       = POLL_REGULAR;
        this.pollInterval  = pollInterval;
		this.delayDisplay  = delayDisplay;
		this.cameraDisplay = cameraDisplay;
        this.showRefreshTime = showRefreshTime;
	}
	
	
	// Constructor for cloning; system flags and build number are not copied.
	public Settings(Settings settings)
	{
        this.buildNumber    = "";

		this.showDelay      = settings.showDelay;
		this.polling        = settings.polling;
        this.pollInterval   = settings.pollInterval;
		this.delayDisplay   = settings.delayDisplay; 
		this.cameraDisplay  = settings.cameraDisplay; 
        this.showRefreshTime= settings.showRefreshTime;
	}
	
	
    // Returns the showDelay setting.
	public boolean getShowDelay()
	{
		return this.showDelay;
	}
	
	
	// Returns the polling setting.
	public int getPolling()
	{
		return this.polling;
	}
	
	
	// Returns the polling interval.
	public int getPollInterval()
	{
		// Throws for POLL_OFF and POLL_STARTUP, so callers such as a serialiser must check
		// getPolling first before asking for the interval.
		if (POLL_REGULAR != this.getPolling())
		{
		    throw new RuntimeException();
		}

	    return this.pollInterval;
	}
	
	
	// Returns the delayDisplay setting.
	public int getDelayDisplay()
	{
		return this.delayDisplay;
	}
	
	
	// Returns the cameraDisplay setting.
	public int getCameraDisplay()
	{
		return this.cameraDisplay;
	}
	
	
	// Returns the showRefreshTime setting.
	public boolean getShowRefreshTime()
	{
		return this.showRefreshTime;
	}
}
