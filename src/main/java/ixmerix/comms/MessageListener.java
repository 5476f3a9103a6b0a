/*
 * Callback that receives the reply message for a queued request.
 */
package ixmerix.comms;

public interface MessageListener
{
	void messageReply(Message reply);
}
