package unnamed;

import ixmerix.comms.MessageListener;

public interface ScreenCallbacks extends MessageListener
{
    void refresh2();
	void cancel();
	void pause();
	void resume();
	void stop2();
}
