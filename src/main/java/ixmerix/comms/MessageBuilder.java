/*
 * Collects segment payloads keyed by integer identity, optionally seeded from an existing
 * message's segments. It serialises them into a GenericMessage using the same header-plus-data
 * layout that GenericMessage parses.
 */
package ixmerix.comms;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class MessageBuilder
{
	/**
	 * Hashtable enumeration order is not insertion order, so segments in the built message can
	 * appear in any order. Lookup by identity is unaffected.
	 */
	private Hashtable segments = new Hashtable();
	
	
	public MessageBuilder()
	{
	}
	
	public MessageBuilder(Message m)
	{
		//For convenience...
		if(m != null)
		{
			SegmentIterator segs = m.getSegmentIterator();
			Segment seg = null;
			
			while(null != ((seg = segs.next())))
			{
				this.writeSegment(seg.getSegmentIdentity(), seg.getBytes());
			}
		}
	}
	
	/**
	 * A repeated identity throws RuntimeException, including an identity already copied from the
	 * seed message.
	 */
	public final void writeSegment(int identity, byte[] bytes)
	{
			Integer id = new Integer(identity);
			
			if(segments.containsKey(id))
			{
					throw new RuntimeException();
			}
			
			segments.put(id, bytes);
	}
	
	public final Message getMessage()
	{
		Message msg = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try
			{
				Enumeration e = segments.keys();
				
				while(e.hasMoreElements())
				{
					Integer id = (Integer)e.nextElement();
					byte [] bytes = (byte [])segments.get(id);
					
					dos.writeInt(id.intValue());
					dos.writeInt(bytes.length);
					dos.write(bytes);
				}
				msg = new GenericMessage(baos.toByteArray());
			}
			catch(IOException ioe)
			{}
			dos.close();
		}
		catch(IOException ioe)
		{}
				
		return msg;
	}
}
