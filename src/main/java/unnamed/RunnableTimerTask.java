package unnamed;

import java.util.TimerTask;

/**********************************************************************
 * TimerTask that runs a given Runnable object.
 **********************************************************************/


public final class RunnableTimerTask extends TimerTask
{
	// ----------------------------------------------------------------------
	// Private data members go here
	// ----------------------------------------------------------------------
	private Runnable task;

	// ----------------------------------------------------------------------
	// Public methods go here
	// ----------------------------------------------------------------------
	public RunnableTimerTask(Runnable task)
	{
		// The task must be non-null; it is called directly on the timer's thread.
		this.task = task;
	}

	// ----------------------------------------------------------------------
	// Run the task we are stashing away...
	// ----------------------------------------------------------------------
	public void run()
	{
		// An exception thrown here reaches the Timer and ends its thread, cancelling its other
		// tasks.
		this.task.run();
	}
}
