package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import ixmerix.ConnectionTestScreen;
import ixmerix.HelpScreen;
import ixmerix.MIDletTraffic;
import ixmerix.comms.Message;
import ixmerix.connectiontest.HttpConnectionTester;
import ixmerix.connectiontest.RequestListener;
import ixmerix.connectiontest.Result;
import ixmerix.map.Map;
import ixmerix.settings.SettingsManager;

/**
 * Drives startup in order: the optional connection test, then the help screen, then the map
 * controller.
 */
public final class ConnectionTestFlow implements ScreenCallbacks, RequestListener, CommandListener
{
	private ConnectionTestScreen testScreen;
	private HelpScreen helpScreen;
	private HttpConnectionTester tester;
	private MIDletTraffic traffic;
	private Map map;
	private Message message;

	public ConnectionTestFlow(MIDletTraffic traffic, Map map, Message message)
	{
		this.traffic = traffic;
		this.map = map;
		this.message = message;
		// Registering as controller lets stop() reach this flow and shut down a running tester.
		this.traffic.controller = this;
		showConnectionTest();
	}

	// ---------------------------------------------------------------------
	// Test for the existence of a known system flag. If the flag does not
	// exist, then read the JAD for the test property. If this property is found
	// then enable the ability to allow for the test to be performed. Otherwise
	// move on to showing the help screen.
	// ---------------------------------------------------------------------
	private void showConnectionTest()
	{
		// The test is offered only while its system flag is unset and the JAD has the test
		// property. A successful test sets the flag, so it is never offered again.
		if (!SettingsManager.getManager().isSystemFlag(SettingsManager.SYSFLAG_CONNECTION_TEST) &&
		    null != traffic.getAppProperty(MIDletTraffic.TESTPROPERTY_NAME))
		{
			// Enable ability for user to conduct connectivity test.
			this.testScreen = new ConnectionTestScreen(this.traffic);
			this.testScreen.setCommandListener(this);
			Display.getDisplay(this.traffic).setCurrent(this.testScreen);
		}
		else
		{
			// Do not show connection test screen, user can proceed to help.
			showHelp();
		}
	}

	// ---------------------------------------------------------------------
	// Display the help screen if it has not already been viewed.
	// ---------------------------------------------------------------------
	private void showHelp()
	{
		if (!SettingsManager.getManager().isSystemFlag(SettingsManager.SYSFLAG_WELCOME))
		{
			// Enable the ability to display the help screens...
			this.helpScreen = new HelpScreen(this.traffic, true, null, "Ok");
			this.helpScreen.setCommandListener(this);
			Display.getDisplay(this.traffic).setCurrent(this.helpScreen);
		}
		else
		{
			// Help was already viewed, start the main flow...
			startMainFlow();
		}
	}

	// ---------------------------------------------------------------------
	// Launch the main operational flow for the application.
	// ---------------------------------------------------------------------
	private void startMainFlow()
	{
		// Uses the same monitor that StartupTask holds while it checks its stopped flag and
		// creates this flow.
		synchronized (this.traffic)
		{
			new MapController(this.traffic, this.map, this.message);
		}
	}

	// ---------------------------------------------------------------------
	// The means by which the user initiates the connectivity test.
	// ---------------------------------------------------------------------
	public void commandAction(Command c, Displayable d)
	{
		if (d == this.testScreen)
		{
			// The screen handles the command first, so its own state is updated before the flow
			// reacts.
			this.testScreen.commandAction(c, d);
			if (c == ConnectionTestScreen.CMD_START)
			{
				// Present the help screens...
				showHelp();
			}
			else if (c == ConnectionTestScreen.CMD_TEST || c == ConnectionTestScreen.CMD_RETEST)
			{
				// Each test or retest makes a new tester; stop() shuts down only the one held
				// here.
				this.tester = new HttpConnectionTester();
				this.tester.start(this);
			}
		}
		if (d == this.helpScreen)
		{
			this.helpScreen.commandAction(c, d);
			if (HelpScreen.m_command == c)
			{
				// Set the flag so that next time the help screen is not shown...
				SettingsManager.getManager().setSystemFlag(SettingsManager.SYSFLAG_WELCOME);
				startMainFlow();
			}
		}
	}

	// ---------------------------------------------------------------------
	// ScreenCallbacks methods.
	// ---------------------------------------------------------------------
	public void refresh() { }
	public void messageReply(Message message) { }
	public void cancel() { }
	public void pause() { }
	public void resume() { }
	/**
	 * Only stop() acts; it shuts down any tester still running.
	 */
	public void stop() { stopTester(); }

	// ---------------------------------------------------------------------
	// Ensure that any tests underway are stopped atonce.
	// ---------------------------------------------------------------------
	private void stopTester()
	{
		if (null != this.tester)
		{
			this.tester.shutdown();
			this.tester = null;
		}
	}

	// ---------------------------------------------------------------------
	// RequestListener implementation...
	// ---------------------------------------------------------------------
	public void testsCompleted(Result result)
	{
		// The flag is set only on success. A failed result is still shown, and the user can
		// retest.
		if (HttpConnectionTester.SUCCESS == result.m_code)
		{
			// Everything succeeded. We will set flag in RMS so that we do not
			// offer the test again.
			SettingsManager.getManager().setSystemFlag(SettingsManager.SYSFLAG_CONNECTION_TEST);
		}
		this.testScreen.onDone(result);
	}

	public void progress(int percentage)
	{
		this.testScreen.progress(percentage);
	}
}
