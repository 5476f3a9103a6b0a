package unnamed;

import javax.microedition.lcdui.Display;

import ixmerix.MIDletTraffic;
import ixmerix.SplashScreen;
import ixmerix.comms.Message;
import ixmerix.map.Map;

public final class StartupTask implements ScreenCallbacks, Runnable
{
	private MIDletTraffic traffic;
	private Message message;
	private SplashScreen splash;
	private boolean stopped;

	public StartupTask(MIDletTraffic traffic, Message message, SplashScreen splash)
	{
		this.traffic = traffic;
		// Registering as controller lets stop() reach this task while the splash screen is up.
		this.traffic.controller = this;
		this.message = message;
		this.splash = splash;
		if (null == this.splash)
		{
			// Create and show the splash screen when none was supplied.
			Display.getDisplay(this.traffic).setCurrent(this.splash = new SplashScreen(this.traffic, true));
		}
		// Start startup activity...
		new Thread(this).start();
	}

	// ---------------------------------------------------------------------
	// ScreenCallbacks methods.
	// ---------------------------------------------------------------------
	public void messageReply(Message message) { }
	public void refresh() { }
	public void cancel() { }
	public void pause() { }
	public void resume() { }
	public void stop() { this.splash.stop(); this.stopped = true; }

	// ---------------------------------------------------------------------
	// Threaded work loads the map context while the Splash Screen is shown,
	// and launches the flow for the startup process.
	// ---------------------------------------------------------------------
	public void run()
	{
		long startTime = System.currentTimeMillis();
		// Tries RMS first, then the JAR, then an empty Map, so the context is never null.
		Map context = traffic.mapFromRMS(MIDletTraffic.RECORDSTORE_MAP_NAME);
		if (null == context)
		{
			context = traffic.mapFromJAR();
			if (null == context)
				context = new Map();
		}
		MIDletTraffic.setMapContext(context);
		// The product id JAD property must hold a decimal integer. Otherwise parseInt throws and
		// this thread ends before any flow starts.
		MIDletTraffic.setProductId(Integer.parseInt(traffic.getAppProperty(MIDletTraffic.PRODUCT_ID_PROPERTY_NAME)));

		// Sleeps only for what is left of DISPLAY_TIME. For example, a load that took 1500 ms
		// shortens the wait by 1500 ms.
		if (System.currentTimeMillis() - startTime < SplashScreen.DISPLAY_TIME)
		{
			// Let Splash Screen run for atleast 6 seconds...
			try
			{
				Thread.sleep(SplashScreen.DISPLAY_TIME - (System.currentTimeMillis() - startTime));
			}
			catch (InterruptedException ie) { }
		}

		// Ensure that stop() has not been called meanwhile.
		synchronized (traffic)
		{
			// After stop(), the connection test flow is not started.
			if (false == this.stopped)
			{
				this.splash.stop();
				new ConnectionTestFlow(this.traffic, context, this.message);
			}
		}
	}
}
