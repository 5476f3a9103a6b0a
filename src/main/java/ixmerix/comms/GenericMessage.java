package ixmerix.comms;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class GenericMessage implements Message
{
	private byte[] bytes;
	
	public GenericMessage(byte [] bytes)
	{
		this.bytes = bytes;
	}

	public byte [] toBytes()
	{
		return bytes;
	}
	
	public SegmentIterator getSegmentIterator()
	{
		return new SegmentCursor();
	}

	public Segment getSegment(int identity)
	{
		Segment seg = null;
		
		SegmentIterator it = this.getSegmentIterator();
		
		SegmentLoop:
			while(null != (seg = it.next()))
			{
				if(seg.getSegmentIdentity() == identity)
				{
					break SegmentLoop;
				}
			}
		
		return seg;
	}
	
	public static byte [] bytesOf(GenericMessage m)
	{
		return m.bytes;
	}
	
	final class SegmentCursor implements SegmentIterator, Segment
	{
		private int offset = 0;
		private int dataOffset;
		private int length;
		private final GenericMessage gm = GenericMessage.this;
		
		public SegmentCursor()
		{
		}

		public final Segment next()
		{			
			Segment seg = null;
			
			if(null != GenericMessage.bytesOf(gm) 
					&& offset + 8 <= GenericMessage.bytesOf(gm).length)
			{
				try
				{
					// Skip the identity of the segment...
					this.dataOffset = offset + 8;
					this.length = ((GenericMessage.bytesOf(gm)[offset + 4] & 0xFF) << 24) |
								    ((GenericMessage.bytesOf(gm)[offset + 5] & 0xFF) << 16) |
								    ((GenericMessage.bytesOf(gm)[offset + 6] & 0xFF) << 8) |
								    (((int)(GenericMessage.bytesOf(gm)[offset + 7]) & 0xFF));
					if(length < 0 || length > GenericMessage.bytesOf(gm).length - offset - 8)
					{
						throw new IOException();
					}
					seg = this;
					//Move to next segment...
					offset += length + 8;
				}
				catch(IOException e)
				{
					//In the event of an exception, skip past all segments and return null...
					offset = GenericMessage.bytesOf(gm).length;
				}
			}
			
			return seg;
		}

		public final int getSegmentIdentity()
		{
			int identity;
			identity = ((GenericMessage.bytesOf(gm)[this.dataOffset - 8] & 0xFF) << 24) |
			    ((GenericMessage.bytesOf(gm)[this.dataOffset - 7] & 0xFF) << 16) |
			    ((GenericMessage.bytesOf(gm)[this.dataOffset - 6] & 0xFF) << 8) |
			    ((int)GenericMessage.bytesOf(gm)[this.dataOffset - 5] & 0xFF);

			return identity;
		}

		public final byte[] getBytes()
		{
			byte [] bytes = new byte[this.length];
			System.arraycopy(GenericMessage.bytesOf(gm), this.dataOffset, bytes, 0, this.length);
			return bytes;
		}

		public final DataInputStream openDataInputStream()
		{
			return new DataInputStream(new ByteArrayInputStream(GenericMessage.bytesOf(gm), this.dataOffset, this.length));
		}

		public final int getOffset()
		{
			return this.dataOffset;
		}

		public final int getLength()
		{
			return this.length;
		}
	}
}
