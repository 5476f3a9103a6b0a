/*
 * Runs the settings form against the local server: opens it from the map menu, switches polling to
 * the regular mode so the interval field appears, and checks that every out-of-range or
 * non-numeric interval gets the same alert and nothing is stored. It then saves a one-minute
 * interval and expects exactly one more refresh within the next minute. Last, it builds a form
 * with an empty third argument and checks its extra item and that choosing option 0 takes one item
 * away.
 */
package ixmerix;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import ixmerix.settings.Settings;
import ixmerix.settings.SettingsManager;

import unnamed.OptionGroup;

/** Job 14 and the regular refresh of job 5: the settings form, its interval rule, and polling rescheduled */
public class SettingsTest
{
    @Test
    public void regularIntervalFieldIsCheckedStoredAndPollsTheServer() throws Exception
    {
        Emulator.startServer();
        MapScreen map = Emulator.startToMap();
        // The menu is opened only after the message screen is showing.
        Emulator.await(map.midlet, MessageScreen.class, 10000);
        map.menuSelected(6);
        SettingScreen form = Emulator.await(map.midlet, SettingScreen.class, 2000);
        assertEquals(MIDletTraffic.getSerialNumber(), ((TextField) form.get(0)).getString());
        assertEquals(6, form.size());

        OptionGroup polling = (OptionGroup) form.get(2);
        // Option 2 together with the itemStateChanged call adds the interval field at position 3,
        // which starts at "5".
        polling.setSelectedIndex(2, true);
        form.itemStateChanged(polling);
        TextField interval = (TextField) form.get(3);
        assertEquals("5", interval.getString());

        Command ok = (Command) Emulator.field(SettingScreen.class, "okCommand");
        // Zero, above the range, empty and a lone minus sign: each must give the same alert.
        for (String wrong : new String[] { "0", "61", "", "-" })
        {
            interval.setString(wrong);
            form.commandAction(ok, form);
            assertEquals("Interval must be between 1 and 60 minutes", Emulator.await(map.midlet, Alert.class, 2000).getString());
        }
        // Polling is still the start-up mode, so none of the rejected values were saved.
        assertEquals(Settings.POLL_STARTUP, SettingsManager.getManager().getSettings().getPolling());

        interval.setString("1");
        // Splitting the log on the page name gives one more piece than there are requests so far;
        // only the difference is checked.
        int refreshes = Emulator.serverLog.toString().split("refresh.asp").length;
        form.commandAction(ok, form);
        Emulator.await(map.midlet, MapScreen.class, 2000);
        // Reloading from storage shows the values were saved, not only held in memory.
        SettingsManager.getManager().load();
        assertEquals(Settings.POLL_REGULAR, SettingsManager.getManager().getSettings().getPolling());
        assertEquals(1, SettingsManager.getManager().getSettings().getPollInterval());

        // One one-minute interval plus two seconds of margin.
        Thread.sleep(62000);
        assertEquals(refreshes + 1, Emulator.serverLog.toString().split("refresh.asp").length);

        // With an empty third argument the form shows "Not Registered" and has seven items instead
        // of six.
        SettingScreen again = new SettingScreen(javax.microedition.lcdui.Display.getDisplay(map.midlet), map, "");
        assertEquals(7, again.size());
        assertEquals("Not Registered", ((TextField) again.get(0)).getString());
        ((OptionGroup) again.get(2)).setSelectedIndex(0, true);
        again.itemStateChanged(again.get(2));
        assertEquals(6, again.size());
    }
}
