package unnamed;

import ixmerix.MIDletTraffic;
import ixmerix.comms.Message;

public final class AppBootstrap implements ScreenCallbacks
{
	// ---------------------------------------------------------------------
	// Empty ScreenCallbacks methods.
	// ---------------------------------------------------------------------
	public void refresh() { }
	public void messageReply(Message message) { }
	public void cancel() { }
	public void pause() { }
	public void resume() { }
	public void stop() { }

	// ---------------------------------------------------------------------
	// Registers itself as the application controller and starts the boot
	// sequence.
	// ---------------------------------------------------------------------
	public AppBootstrap(MIDletTraffic traffic)
	{
		traffic.controller = this;

		// Load the stored context...
		MIDletTraffic.loadContext();

		// When no serial number is stored yet and the JAD contains the
		// serialnumber property, take it and the security key from the JAD...
		String serialNumber = MIDletTraffic.getSerialNumber();
		String securityKey = MIDletTraffic.getSecurityKey();
		// The JAD values are used only when no serial number is stored yet, so a stored serial
		// number always wins. The assignment inside the condition replaces the empty value with
		// the JAD one.
		if (0 == serialNumber.length() && null != (serialNumber = traffic.getAppProperty(MIDletTraffic.SNPROPERTY_NAME)))
		{
			// A missing key property is stored as an empty string, never as null.
			if (null == (securityKey = traffic.getAppProperty(MIDletTraffic.SKPROPERTY_NAME)))
				securityKey = "";
			// Only the key and serial number change; product, map and map version ids are saved
			// back unchanged.
			MIDletTraffic.setContext(securityKey, serialNumber, MIDletTraffic.getProductId(),
				MIDletTraffic.getMapId(), MIDletTraffic.getMapVersionId());
			MIDletTraffic.saveContext();
		}

		// Begin the boot cycle that advances through controller chains...
		new StartupTask(traffic, null, null);
	}
}
