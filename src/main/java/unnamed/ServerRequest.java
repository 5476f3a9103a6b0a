/*
 * Plain holder for one server request: body bytes, URL, caption, reply listener and a segmented
 * flag. The constructor stores each reference as given, without checks, and the fields stay public
 * and writable.
 */
package unnamed;

import ixmerix.comms.MessageListener;

public final class ServerRequest
{
    public ServerRequest(final byte[]          body, 
                         final String          url, 
                         final String          caption, 
                         final MessageListener listener, 
                         final boolean         segmented)
    {
        this.listener = listener;
        this.url = url;
        this.caption = caption;
        this.body = body;
        this.segmented = segmented;
    }

    public MessageListener listener;
    public String          url;
    public String          caption;
    public byte[]          body;
    public boolean 	   	   segmented;
}
