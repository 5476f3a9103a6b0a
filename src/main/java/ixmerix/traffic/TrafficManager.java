/*
 * Keeps the latest traffic payload, taken from segment 1 of each processed message, and hands out
 * iterators that decode it into Delay objects. Replacing the payload and taking a snapshot both
 * lock the manager. Each iterator reads its own copy, so a later message does not disturb an
 * iteration in progress. The payload is a record count followed by that many fixed-size records.
 */
package ixmerix.traffic;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import ixmerix.comms.Message;
import ixmerix.comms.Segment;

public class TrafficManager
{  
    private byte[] data;
    
    private static TrafficManager instance = new TrafficManager();
    
    public static TrafficManager getManager()
    {
        synchronized(instance)
        {
            return instance;
        }
    }
    
    public void processMessage(final Message message)
    {
        Segment trafficSegment   = message.getSegment(1); 

        if (null != trafficSegment)
        {
            synchronized (this)
            {
                // Replaces the payload as a whole. A message without segment 1 leaves the previous
                // payload in place.
                this.data = trafficSegment.getBytes();
            }
        }
    }

    public synchronized DelayIterator getDelayIterator()
    {
            // Current data buffer; the iterator works on its own copy.
        final byte[] buffer = this.data;

        return new DelayIterator()
        {
            private DataInputStream dis;
            
            // index counts records returned, and max is the count from the payload's first int.
            // closeStream sets index to max, so later next calls return null.
            private int index = 0;
            private int max = 0;
            
            {
                // With no payload yet, dis stays null and max stays 0, so next returns null
                // straight away.
                if (null != buffer)
                {
                    int length = buffer.length;
                    byte[] copyBuffer = new byte[length];
                    for (int i = 0; i < length; i++) 
                    {
                        copyBuffer[i] = buffer[i];
                    }

                    dis = new DataInputStream(new ByteArrayInputStream(copyBuffer));
        
                    try
                    {
                        this.max = this.dis.readInt();    
                    }
                    catch (IOException e)
                    {
                        // If the count itself cannot be read, closeStream leaves index and max at
                        // 0, which gives an empty iteration.
                        closeStream();
                    }
                }
            }
            
            public final Delay next()
            {
               Delay delay = null;
                          
               try
               {
                   if (this.index < this.max)
                   {
                       // Each record is 14 bytes: an int id, then five shorts read left to right
                       // in argument order. A payload of 3 records therefore holds 4 + 3*14 = 46
                       // bytes.
                       delay = new Delay(this.dis.readInt(),
                                         this.dis.readShort(),
                                         this.dis.readShort(),
                                         this.dis.readShort(),
                                         this.dis.readShort(),
                                         this.dis.readShort());
                    
                       this.index++;
                   }
               }
               catch (IOException e)
               {
               }
               finally
               {
                   // The stream closes as soon as the last record has been returned, not on the
                   // following call.
                   if (this.index >= this.max)
                       closeStream();
               }

               return delay;
           }
            
            private void closeStream()
            {
                if (null != this.dis)
                {
                    try
                    {
                        this.dis.close();
                    }
                    catch (IOException e)
                    {
                    }
                    this.dis = null;
                }
                    
                this.index = this.max;
            }
        };
    }
}
