/*
 * Actions a screen can ask of its controller; MapController implements them, along with message
 * replies.
 */
package unnamed;

import ixmerix.comms.MessageListener;

public interface ScreenCallbacks extends MessageListener
{
    void refresh();
	void cancel();
	void pause();
	void resume();
	void stop();
}
