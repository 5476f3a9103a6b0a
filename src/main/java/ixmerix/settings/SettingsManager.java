package ixmerix.settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import ixmerix.rms.Utility;

// A singleton class responsible for storing, retrieving and serializing the systems current settings.
public class SettingsManager 
{
    public static final long SYSFLAG_CONNECTION_TEST    = 0x0000000000000001L;
    public static final long SYSFLAG_WELCOME            = 0x0000000000000002L;

    public static final String DEFAULT_BUILDNUMBER      = "";

    private static SettingsManager instance;

    private Settings    settings;
    private SettingsListener listener;
    /**
     * The manager's copies of the flags and build number are the authoritative ones; save writes
     * them onto whichever Settings it serialises, and load reads them back.
     */
    private long        systemFlags;
    private String      buildNumber = "";

	
	// Static block to initialise the singleton.
	static
	{
		instance = new SettingsManager();
	}


	// Returns an instance to the singleton SettingsManager.
	public static SettingsManager getManager()
	{
		// The instance exists from class initialisation, so it is never null here.
		synchronized(instance)
		{
			return instance;
		}
	}

    
    // Tests if the system flag is set.
    public static boolean isSystemFlag(long mask)
    {
        // True only when every bit in mask is set.
        if (mask == (instance.systemFlags & mask))
        {
            return true;
        }

        return false;
    }
    

    // Sets the system flag.
    public static void setSystemFlag(long mask)
    {
        // Each change is written at once; a failed save is not reported.
        instance.systemFlags |= mask;
        instance.save();
    }
    

    // Clears the system flag.
    public static void clearSystemFlag(long mask)
    {
        instance.systemFlags &= (~mask);
        instance.save();
    }


    // Returns true if the given build number differs from the stored one.
    public static boolean isNewVersion(String buildNumber)
    {
        if (instance.buildNumber.equals(buildNumber))
        {
            return false;
        }

        return true;
    }


    // Stores the build number and saves the settings.
    public static void setBuildNumber(String buildNumber)
    {
        instance.buildNumber = buildNumber;
        instance.save();
    }

    
    public static String getBuildNumber()
    {
        return instance.buildNumber;
    }


	// Constructor for singleton.
	public SettingsManager()
	{
		// Set the listener to null.
		this.listener = null;

		// Set default settings.
		this.settings = new Settings(false, true, Settings.DELAY_FLASHING, Settings.CAMERA_ICON_FULL, true);
	}
	
	
	// Sets the SettingsListener.
	public synchronized void setSettingsListener(SettingsListener listener)
	{
		this.listener = listener;
	}
	
	
	// Returns the current settings.
	public synchronized Settings getSettings()
	{
		return this.settings;
	}
	
	
	// Sets new settings.
	public void setSettings(Settings settings)
	{
		if (null == settings)
		{
			throw new RuntimeException();
		}
		synchronized (this)
		{
			this.settings = settings;
		}
		
		// Listeners are called after the lock is released.
		this.notifyListeners();
	}
	
	
	// Saves the settings to RMS.
	public boolean save()
	{
		return this.save(this.getSettings());
	}
	
	
	// Saves the provided settings to RMS.
	public boolean save(Settings settings)
	{
		boolean success;
		
		// Start with unsuccessful writing.
		success = false;
		
		try
		{
            // Take a copy of the permanent flags.
            settings.systemFlags = this.systemFlags;
            settings.buildNumber = this.buildNumber;

			// Serialise to RMS.
			success = Utility.writeRMS(SettingsManager.serialize(settings), "TTV3settings");
		}
		catch (Exception ex)
		{}

		return success;
    }
	
	
	// Loads the settings from RMS.
	public boolean load()
	{
		boolean status;
		
		// Start with unsuccessful loading.
		status = false;
		
		try
		{
			synchronized (this)
			{
				// Serialise from RMS.
				this.settings = SettingsManager.deserialize(Utility.readRMS("TTV3settings"));

                this.systemFlags = this.settings.systemFlags;
                this.buildNumber = this.settings.buildNumber;
            }
			
			status = true;
			this.notifyListeners();
		}
		catch (Exception ex)
		{}
		
		return status;
	}	
	
	
	// Serialises a settings object into a byte array.
	private static byte[] serialize(Settings settings) throws Exception
	{
		ByteArrayOutputStream byteArrayOutputStream;
		DataOutputStream dataOutputStream;
		
		byteArrayOutputStream = new ByteArrayOutputStream();
		dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // Field order here must match deserialize; new fields go at the end so older data still
        // reads with defaults.
        dataOutputStream.writeLong(settings.systemFlags);
        
        dataOutputStream.writeBoolean(settings.getShowDelay());
        dataOutputStream.writeInt(settings.getPolling());
        if (Settings.POLL_REGULAR == settings.getPolling())
        {
                dataOutputStream.writeInt(settings.getPollInterval());
        }
        
        dataOutputStream.writeInt(settings.getDelayDisplay());
        dataOutputStream.writeInt(settings.getCameraDisplay());
        dataOutputStream.writeBoolean(settings.getShowRefreshTime());
        dataOutputStream.writeUTF(settings.buildNumber);
		
		return byteArrayOutputStream.toByteArray();
	}
	
	
	// De-serialises a settings object from a byte array.
	private static Settings deserialize(byte[] bytes) throws Exception
	{
		Settings settings;
	    DataInputStream dataInputStream;
	    long systemFlags;
	    boolean showDelay;
	    int polling;
	    // Only used when polling is POLL_REGULAR, where it is overwritten.
	    int pollInterval = 2;
	    int delayDisplay;
	    int cameraDisplay;
	    boolean showRefreshTime;
        String  buildNumber;

		dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
		settings = null;
		systemFlags = dataInputStream.readLong();
        
		showDelay = dataInputStream.readBoolean();
		polling = dataInputStream.readInt();
		if (Settings.POLL_REGULAR == polling)
		{
		    pollInterval = dataInputStream.readInt();
		}
		
		delayDisplay = dataInputStream.readInt();
		cameraDisplay = dataInputStream.readInt();
		
		// Older data may lack the trailing fields; fall back to defaults.
		try
		{
			showRefreshTime = dataInputStream.readBoolean();
		}
		catch (IOException ioEx)
		{
			showRefreshTime = true;
		}

        // If showRefreshTime is missing the build number is too, so both defaults apply.
        try
        {
            buildNumber = dataInputStream.readUTF();
        }
        catch (IOException ioEx)
        {
            buildNumber = SettingsManager.DEFAULT_BUILDNUMBER;
        }
		
		if (Settings.POLL_REGULAR == polling)
		{
		    settings = new Settings(showDelay, pollInterval, delayDisplay, cameraDisplay, showRefreshTime);
		}
		else
		{
            // Any polling value other than POLL_REGULAR or POLL_STARTUP becomes POLL_OFF, and the
            // interval resets to 60.
            settings = new Settings(showDelay, (Settings.POLL_STARTUP == polling), delayDisplay, cameraDisplay, showRefreshTime);
		}
        settings.systemFlags = systemFlags;
        settings.buildNumber = buildNumber;
		
		return settings;
	}  
	
	
	// Notifies the listeners that the settings have changed.
	private void notifyListeners()
	{
		if (null != this.listener)
		{
			this.listener.settingsChanged();
		}
	}
}
