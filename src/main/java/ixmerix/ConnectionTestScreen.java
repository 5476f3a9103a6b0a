/*
 * Drives a form that walks the user through an HTTP connection test and reports its outcome. Test
 * or Retest clears the form and shows a gauge, progress() then advances it, and onDone() replaces
 * the gauge with either a success message plus Start or a code-specific failure text from
 * showResult(). Exit stays on the form throughout, while Test, Retest and Details are added and
 * removed as the state changes. details keeps the text of the last failed result for the Details
 * alert.
 */
package ixmerix;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import ixmerix.connectiontest.HttpConnectionTester;
import ixmerix.connectiontest.Result;

/**
 * Visual display of the status of the connection test
 *
 */
public class ConnectionTestScreen extends Form implements CommandListener {
	/**
	 * Exists only between a Test or Retest command and the next onDone call, which sets it back to
	 * null.
	 */
	private Gauge progressGauge = null;
	private MIDletTraffic midlet = null;
	/**
	 * Last failure text, filled by showResult and shown by the Details command; null until a
	 * failure has been reported.
	 */
	private String details = null;
	
	public static final Command CMD_EXIT = new Command("Exit", Command.EXIT, 1);
	public static final Command CMD_TEST = new Command("Test", Command.OK, 2);
	public static final Command CMD_RETEST = new Command("Retest", Command.OK, 2);
    public static final Command CMD_DETAILS = new Command("Details", Command.OK, 3);
	public static final Command CMD_START = new Command("Start", Command.OK, 1);

	public ConnectionTestScreen( MIDletTraffic midlet ) {
		super("Connection Test");
		this.midlet = midlet;

        // Commands
		addCommand(CMD_EXIT);
		// Only Exit and Test exist at first; Start, Retest and Details are added later depending
		// on the result.
		addCommand(CMD_TEST);

		// Listener
        setCommandListener(this);
		
		// Display
		append("RoadView requires an internet connection to work.\n");
		append(" \n");
		append("Click TEST to test your internet connection.\n");
	}
	
	/**
	 * Clears the progress display and reports the result: on success the message and Start command
	 * replace it, and any other code is passed to showResult.
	 */
	public void onDone( Result result ) {
		deleteAll();
		progressGauge = null;
		
		if( result.m_code==HttpConnectionTester.SUCCESS ) {
			append("The test was successfull. You will not be asked to perform this again.\n");
			append(" \n");
			append("Click START to continue.\n");
			addCommand(CMD_START);
		} else {
			showResult( result );
		}
	}
		
	/**
	 * Must be called only while a test is shown, since progressGauge is null before the first Test
	 * and after onDone.
	 */
	public void progress( int value ) {
		progressGauge.setValue(value);
	}
	
	public void commandAction(Command command, Displayable d) {
		if( command==CMD_EXIT ) {
			midlet.exit();
		} else if( (command==CMD_TEST) || (command==CMD_RETEST) ) {
			// Removing every follow-up command stops a second test from being started while one is
			// running and clears the options left by the previous result.
			removeCommand(CMD_TEST);
			removeCommand(CMD_RETEST);
            removeCommand(CMD_DETAILS);

			deleteAll();
			append("Testing ... Please be patient, this can take several minutes.\n");
			// Non-interactive gauge running from 0 to the number of test steps, so progress values
			// are expected in that range.
			progressGauge = new Gauge("", false, HttpConnectionTester.NUMBER_OF_STEPS, 0);
			append(progressGauge);
		} else if( command==CMD_DETAILS ) {
            Alert alert = new Alert("Details", "Description:\n" + details, null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay( midlet ).setCurrent(alert);
		} else if( command==Alert.DISMISS_COMMAND ) {
			Display.getDisplay( midlet ).setCurrent(this);
		}
	}

	/**
	 * Show the failure message and follow-up command for the result code
	 * 
	 * @param result
	 */
	private void showResult( Result result ) {
		if( result==null ) {
			append("Result not available\n");
			return;
		}
        
		// Combines test number and result code, e.g. test 3 failing with code 9 gives "3.9", which
		// the messages show to the user.
		String errorCode = ""+result.m_testNumber+"."+result.m_code; 
        details = result.m_txt;
		
		// Codes not listed in any case add no text and no command, leaving Exit as the only
		// action.
		switch( result.m_code ) {
            // Permissions failure
			case 1:
				append( "PERMISSIONS (" + errorCode + ")\n" );
				append( "RoadView was denied permission.\n" );
				append( "If asked to connect please grant permission.  If you were not asked then check your phone settings are set to allow access by default.\n" );
				append( " \n" );
				append( "Click EXIT or RETEST to try again.\n" );
				addCommand(CMD_RETEST);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
			case 10:
			case 12:
			case 14:
			case 17:
			case 19:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 29:
			case 30:
			case 31:
			case 98:
				append( "REPORT PROBLEM (" + errorCode + ")\n" );
				append( "RoadView has encountered a problem that requires assistance from our support team.\n" );
				append( " \n" );
				append( "web: www.roadview.example\n" );
				append( "email: support@roadview.example\n" );
				append( "telephone*: 09000000000\n" );
                append( "9.30am to 5.00pm\n");
				append( "*Calls cost 60p per minute (prices may vary across mobile networks).\n" );
				append( " \n" );
				append( "Please let us know your serial number, device's make and model, network, and the following problem code " + errorCode + ".\n" );
				append( " \n" );
				append( "Please click EXIT to finish.\n" );
				// These codes offer Details rather than Retest, so the user sees the stored
				// failure text instead of trying again.
				addCommand(CMD_DETAILS);
				break;
			case 7:
			case 11:
			case 13:
			case 9:
                // Same code group, but the wording depends on whether the failure was flagged as
                // instant.
                if (result.m_isInstant)
                {
                    append( "CONNECTION (" + errorCode + ")\n" );
                    append( "RoadView immediately failed to connect.\n" );
                    append( "It is likely you have no data service available at this time. A pay-as-you-go customer should also check their credit balance.\n" );
                    append( "If this problem persists during the day then you have a device settings problem and will need to contact your network operator to check your account and that your device is configured correctly.\n" );
                    append( " \n" );
                    append( "Click EXIT or RETEST to try again.\n" );
                }
                else
                {
                    append( "CONNECTION (" + errorCode + ")\n" );
                    append( "RoadView failed to connect.\n" );
                    append( "It is likely you have poor data service availability or insufficient credit for pay-as-you-go customers.  If this problem persists during the day then you have a device settings problem and will need to contact your network operator to check your account and that your device is configured correctly.\n" );
                    append( " \n" );
                    append( "Please click EXIT to finish or RETEST to try again.\n" );
                }

                addCommand(CMD_RETEST);
            	break;
			case 15:
				append( "NO SERVICE (" + errorCode + ")\n" );
				append( "RoadView is not currently available, try again later.\n" );
				append( " \n" );
				append( "Click EXIT to finish.\n" );
				// No follow-up command is added for this code, so only Exit remains.
				break;
			case 16:
			case 18:
			case 28:
			case 99:
				append( "CONNECTION (" + errorCode + ")\n" );
				append( "RoadView failed to connect.\n" );
				append( "It is likely you have poor data service availability or insufficient credit for pay-as-you-go customers.  If this problem persists during the day then you have a device settings problem and will need to contact your network operator to check your account and that your device is configured correctly.\n" );
				append( " \n" );
				append( "Please click EXIT to finish or RETEST to try again.\n" );
				addCommand(CMD_RETEST);
				break;
		}
    }
}
