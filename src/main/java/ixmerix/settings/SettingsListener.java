package ixmerix.settings;

// An interface that an object must implement if it must be notified of settings changes.
public interface SettingsListener 
{
	// Notifies the listener that the settings have changed.
	public void settingsChanged();
}
