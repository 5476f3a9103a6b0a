package ixmerix;

/**
 * Provides a mechanism to indicate when a screen should be closed, and if the
 * calling thread should be stopped.
 */

public interface ScreenListener
{
    /**
     * Interface method - called when the screen is complete, and started the
     * timer again if true.
     */
	public void screenComplete(boolean resume);
} //ScreenListener
