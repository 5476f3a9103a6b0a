/*
 * Drives the map part of the application. The constructor sets up the map screen, an optional
 * immediate refresh, timed polling, the home bookmark and the motd message. messageReply then
 * applies each server reply: it passes the message to TrafficManager, to applyMessage for segments
 * 9, 8 and 12, and to CameraManager, then refreshes the map screen. Polling is one TimerTask on a
 * single Timer. pause, resume and settingsChanged cancel or reschedule it from the current
 * Settings. After stop the controller is unusable.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import ixmerix.MIDletTraffic;
import ixmerix.MapScreen;
import ixmerix.MenuScreen;
import ixmerix.MessageScreen;
import ixmerix.ScannedCameraScreen;
import ixmerix.bookmark.Bookmark;
import ixmerix.bookmark.BookmarkManager;
import ixmerix.bookmark.CameraBookmark;
import ixmerix.bookmark.MapBookmark;
import ixmerix.camera.CameraManager;
import ixmerix.comms.Message;
import ixmerix.comms.MessageBuilder;
import ixmerix.comms.MessageManager;
import ixmerix.comms.Segment;
import ixmerix.map.Map;
import ixmerix.rms.Utility;
import ixmerix.settings.Settings;
import ixmerix.settings.SettingsListener;
import ixmerix.settings.SettingsManager;
import ixmerix.traffic.TrafficManager;

public final class MapController implements ScreenCallbacks, SettingsListener
{
	private Timer timer;
	private TimerTask pollTask;
	private MIDletTraffic midlet;
	private MapScreen mapScreen;
	
	public MapController(final MIDletTraffic midlet, final Map map, final Message motd)
    {
		this.midlet = midlet;
		this.midlet.controller = this;

        this.timer = new Timer();

        SettingsManager.getManager().setSettingsListener(this);

        this.mapScreen = new MapScreen(this.midlet, map);

        this.mapScreen.setFullScreenMode(true);
        // After a build change the map screen's menu is shown first; otherwise the map screen
        // itself becomes current.
        if (SettingsManager.isNewVersion(MIDletTraffic.m_buildNumber))
        {
        	this.mapScreen.showMenu();
        }
        else
        	Display.getDisplay(this.midlet).setCurrent(this.mapScreen);
        
		// Posts an immediate refresh unless polling is off. The regular timer below first fires
		// only after one full interval.
		if (Settings.POLL_OFF != SettingsManager.getManager().getSettings().getPolling())
			this.refresh();
		
        this.schedulePoll();
        
        // The home bookmark either centres the map or opens a camera screen over it. Any failure
        // here is ignored so start-up still completes.
        final Bookmark home = BookmarkManager.getManager().getHome();
        if (null != home)
        {
            try
            {
            	if (home instanceof MapBookmark)
            	{
            		this.mapScreen.centre((MapBookmark) home);
            	}
            	else if (home instanceof CameraBookmark)
            	{
            		Display.getDisplay(this.midlet).setCurrent(
            			            new ScannedCameraScreen(this.midlet,
            			                                    this.mapScreen, 
                     		                                ((CameraBookmark) home).getCamera()));
            	}
            }
            catch(Exception e)
            {
            }
        }
        
        // The motd message goes through the same path as a server reply.
        if (null != motd)
        {
            this.messageReply(motd);
        }
    }

	public final void cancel()
    {
        MessageScreen.postCancelMessage(this.midlet);
    }
	
	public final void refresh()
    {
        final MessageBuilder mb = new MessageBuilder();

        // Nothing is posted if writeContext fails. This controller is passed as the listener for
        // the reply.
        if (MIDletTraffic.writeContext(mb))
            MessageManager.getManager().postRefresh(mb.getMessage(), this);
    }
	
	public final void pause()
    {
		// pause and resume must alternate, because schedulePoll overwrites pollTask without
		// cancelling the previous task.
		this.cancelPoll();
    }
	
	public final void resume()
    {
		this.schedulePoll();
    }
	
	/**
	 * After this the fields are null and the timer is cancelled, so no other method can be called
	 * on this controller without a NullPointerException.
	 */
	public final void stop()
    {
		this.mapScreen.stop();
		
		this.mapScreen = null;
        SettingsManager.getManager().setSettingsListener(null);
        
        this.cancelPoll();
        this.timer.cancel();
        this.timer = null;
		this.midlet = null;
    }
	
	public final void messageReply(final Message message)
    {
        if (null != message)
        {
            // TrafficManager reads segment 1 itself, so it receives the whole message.
            TrafficManager.getManager().processMessage(message);
            
            this.applyMessage(message);

            CameraManager.getManager().processMessage(message);

            // The refresh time is stamped when segment 1 or 2 is present, but only segment 1 marks
            // the refresh as successful.
            if (   message.getSegment(1) != null
                || message.getSegment(2) != null)
                this.mapScreen.setRefreshTime(System.currentTimeMillis());
            
            if (message.getSegment(1) != null)
                this.mapScreen.setSuccessfulRefresh(true);
            
            this.mapScreen.refresh();
        }
        else if (this.mapScreen == Display.getDisplay(this.midlet).getCurrent())
         {
            // A null message is treated as a failed request. The alert appears only while the map
            // screen is on display, stays until dismissed, then returns to the map screen.
            final Alert a = new Alert("RoadView",
                                      "Connection failed.  If this persists you may have a settings problem. Visit the RoadView website for further information. Or, contact RoadView's customer services at 555 0100",
                                      null, 
                                      AlertType.INFO);
            a.setTimeout(Alert.FOREVER);
            Display.getDisplay(this.midlet).setCurrent(a, this.mapScreen);
        }
    }

	public final void settingsChanged()
    {
        // Locks the midlet while checking isPaused so a paused midlet gets no new task. The old
        // task is cancelled first so it does not keep running.
        synchronized(this.midlet)
        {
            if (false == this.midlet.isPaused())
            {
                this.cancelPoll();
                this.schedulePoll();
            }
        }
    }
	
	private void applyMessage(final Message message)
	{
        Segment s;
    	// Segment 9 holds two UTF strings that replace the first two context values while keeping
    	// the product, map and map version ids. The context is saved only if both reads succeed.
    	s = message.getSegment(9);
        if (null != s)
        {
            final DataInputStream dis = s.openDataInputStream();
            try
            {
                final String securityKey = dis.readUTF();
                final String serialNumber = dis.readUTF();
                MIDletTraffic.setContext(securityKey,
                             serialNumber, 
                             MIDletTraffic.getProductId(), 
                             MIDletTraffic.getMapId(), 
                             MIDletTraffic.getMapVersionId());
                dis.close();
                MIDletTraffic.saveContext();
            }
            catch (final Exception e)
            {
            }
        }
        
        s = message.getSegment(8);
        if (null != s)
        {
            try 
            {
                // Opens a MessageScreen for segment 8 over the map screen or over a MenuScreen,
                // whichever is on display; otherwise the segment is ignored.
                if (this.mapScreen == Display.getDisplay(this.midlet).getCurrent())
                    Display.getDisplay(this.midlet).setCurrent(new MessageScreen(this.midlet, this.mapScreen, s));
                if (Display.getDisplay(this.midlet).getCurrent() instanceof MenuScreen)
                    Display.getDisplay(this.midlet).setCurrent(
                            new MessageScreen(this.midlet, (MenuScreen) Display.getDisplay(this.midlet).getCurrent(), s));
            }
            catch (final Exception e)
            {
            }
        }
        
        s = message.getSegment(12);
        if (null != s)
        {
            Map map;
            
            // An empty segment 12 deletes the stored map and uses a new Map. A non-empty one is
            // stored, then parsed in place from the message bytes.
            if (0 == s.getLength())
            {
                Utility.deleteRMS(MIDletTraffic.RECORDSTORE_MAP_NAME);
                map = new Map();
            }
            else
            {
                Utility.writeRMS(message.toBytes(), s.getOffset(), s.getLength(), MIDletTraffic.RECORDSTORE_MAP_NAME);
                map = Map.create(message.toBytes(), s.getOffset(), s.getLength());
            }
            
            // A null map leaves the current map, context and bookmarks as they are.
            if (null != map)
            {
                // When the new map's id differs from the shown one, the bookmark manager is
                // assigned a freshly constructed BookmarkManager and saved before the map is
                // applied.
                if (this.mapScreen.getMap().getId() != map.getId())
                {
                    final BookmarkManager manager = BookmarkManager.getManager();
                    manager.assign(new BookmarkManager());
                    manager.save();
                }
                
                MIDletTraffic.setMapContext(map);
                this.mapScreen.setMap(map);
            }
        }
	}

	private void cancelPoll()
    {
        if (null != this.pollTask)
        {
            this.pollTask.cancel();
            this.pollTask = null;
        }
    }

	private void schedulePoll()
    {
        final Settings settings = SettingsManager.getManager().getSettings();
        
        if (Settings.POLL_REGULAR == settings.getPolling())
        {
            // The interval is in minutes: a setting of 5 gives 5 * 60000 = 300000 ms. Polling
            // modes other than regular schedule nothing.
            final long interval = settings.getPollInterval() * 60000;
            
            this.pollTask = new TimerTask()
            {
                public final void run()
                {
                    // Runs on the Timer's thread and calls the midlet's refresh, not this
                    // controller's.
                    MapController.this.midlet.refresh();
                }
            };
            
            this.timer.scheduleAtFixedRate(this.pollTask, interval, interval);
        }
    }
}
