package ixmerix.comms;

import java.util.Vector;

import ixmerix.rms.Utility;

import unnamed.MessageSender;
import unnamed.ServerRequest;

/**
 * Process-wide request queue, drained by one MessageSender worker. Producers and takeRequest share
 * this object's monitor.
 */
public class MessageManager
{
    private Vector   queue;
    private MessageSender worker;

	public static final String HTTP_PRE = "http://www.roadinfo.example/client/p2/";

	public static final String VERSIONCONTROL_NAME = "versioncontrol";

	/**
	 * INSTANCE
	 */
	private static MessageManager instance = new MessageManager();


    /**
     * Return the instance of the MessageManager
     * @return instance of the MessageManager
     */
    public static MessageManager getManager()
    {
        synchronized (MessageManager.instance)
        {
            return MessageManager.instance;
        }
    }

    /**
     * Valid only between startup and shutdown; worker is null outside that window.
     */
    public final synchronized String getActivityCaption()
    {
    	return worker.currentCaption;
    }
    
    public final synchronized boolean isReadStatus()
    {
        // Compares the worker's state against 2 as it stands.
        if (2 <= worker.state)
       {
            return true;
       }
        return false;
    }

    public final boolean postMessageResponse(Message outMsg, MessageListener task)
    {
		return post(HTTP_PRE + "response.asp", "processing", outMsg, task, true);
    }

    public final boolean postRefresh(Message outMsg, MessageListener task)
    {
		return post(HTTP_PRE + "refresh.asp", "refreshing", outMsg, task, true);
    }

    public final boolean postRegister(Message outMsg, MessageListener task)
    {
		return post(HTTP_PRE + "register.asp", "registration", outMsg, task, true);
    }

    /**
     * Add a new request without body data to the server queue.
     *
     * @return false if the manager is not started
     */
    public final synchronized boolean get(String urlAddress, String caption, MessageListener replyTo, boolean segmented)
    {
		/* Check that a queue exists */
        boolean anyWorks = false;
		if(null != (queue))
		{
		    /* Add the task to the queue */
        	queue.addElement (new ServerRequest(null, urlAddress, caption, replyTo, segmented));
		    anyWorks = true;
        	notify ();
		}
    	return anyWorks;
    }
    
    /**
     * Add a new POST request to the server queue.
     * 
     * @return false if the manager is not started
     */ 
    public final synchronized boolean post(String urlAddress, String caption, Message message,
			MessageListener replyTo, boolean segmented)
    {
		/* Check that a queue exists */
        boolean anyWorks = false;
    	if(null != (queue))
    	{
        	byte [] vCon;
			if(null != (vCon = Utility.readRMS(VERSIONCONTROL_NAME)))
				//If we have a version control store add segment to outgoing message.
        	{
        		MessageBuilder builder = new MessageBuilder(message);
        		builder.writeSegment(99, vCon);//99 means version control segment.
        		message = builder.getMessage();
        	}
		    /* Add the task to the queue */
        	queue.addElement (new ServerRequest(message.toBytes(), urlAddress, caption, replyTo, segmented));
		    anyWorks = true;
        	notify ();
    	}
    	return anyWorks;
    }

    /**
     * Startup
     */
    public final synchronized void startup(String userAgent, String msisdn)
    {
    	if(null != queue)
    	{
    		throw new Error();
    	}
    	queue = new Vector();
    	worker = new MessageSender(this, userAgent, msisdn);
    	worker.start ();
    }

    /**
     * Shutdown
     */
    public final synchronized void shutdown()
    {
    	if(null == queue)
    	{
    		throw new Error();
    	}
        queue.removeAllElements ();
        queue = null;
        worker.cancel ();
        notify ();
        worker = null;
    }

    /**
     * Waits for and returns the next queued request, or null if there is none.
     */
    public final synchronized ServerRequest takeRequest()
    {
    	ServerRequest job = null;
		if(null != queue && 0 == queue.size())
		{
			try
			{
				wait ();
			}
			catch (InterruptedException ex)
			{
			}
		}
		if((null != queue) && (0 != queue.size()))
		{
			job = (ServerRequest) queue.elementAt (0);
			queue.removeElementAt (0);
		}
        return job;
    }
}
