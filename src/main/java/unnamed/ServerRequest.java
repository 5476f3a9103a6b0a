package unnamed;

import ixmerix.comms.MessageListener;

public final class ServerRequest
{
    public ServerRequest(final byte[]          body, 
                         final String          method, 
                         final String          url, 
                         final MessageListener listener, 
                         final boolean         cacheable)
    {
        this.listener = listener;
        this.url = url;
        this.method = method;
        this.body = body;
        this.cacheable = cacheable;
    }

    public MessageListener listener;
    public String          url;
    public String          method;
    public byte[]          body;
    public boolean 	   	   cacheable;
}
