/*
 * Wraps a byte array laid out as consecutive segments, each an 8-byte header (4-byte big-endian
 * identity, then 4-byte big-endian length) followed by that many data bytes. A SegmentCursor walks
 * the array from the start on each call to getSegmentIterator.
 */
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

	/**
	 * Scans from the first segment and returns the first one whose identity matches. When none
	 * matches, the loop ends with seg null, so null is returned.
	 */
	public Segment getSegment(int identity)
	{
		Segment seg = null;
		
		SegmentIterator it = this.getSegmentIterator();
		
			while(null != (seg = it.next()))
			{
				if(seg.getSegmentIdentity() == identity)
				{
					break;
				}
			}
		
		return seg;
	}
	
	/**
	 * The cursor returns itself from next, so a Segment it returned earlier now points at the
	 * newest segment. Copy data with getBytes before advancing if it must be kept.
	 */
	final class SegmentCursor implements SegmentIterator, Segment
	{
		private int offset = 0;
		private int dataOffset;
		private int length;
		
		public SegmentCursor()
		{
		}

		public final Segment next()
		{			
			Segment seg = null;
			
			// A header needs 8 bytes, so fewer trailing bytes end the iteration with null.
			if(null != bytes 
					&& offset + 8 <= bytes.length)
			{
				try
				{
					// Skip the identity of the segment...
					this.dataOffset = offset + 8;
					this.length = ((bytes[offset + 4] & 0xFF) << 24) |
								    ((bytes[offset + 5] & 0xFF) << 16) |
								    ((bytes[offset + 6] & 0xFF) << 8) |
								    (bytes[offset + 7] & 0xFF);
					// A negative length, or one running past the array, moves offset to the end,
					// so this call and every later one returns null. Example: in a 20-byte array,
					// a header at 0 with length 16 needs 24 bytes and is rejected.
					if(length < 0 || length > bytes.length - offset - 8)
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
					offset = bytes.length;
				}
			}
			
			return seg;
		}

		public final int getSegmentIdentity()
		{
			int identity;
			// Reads the identity from the 4 header bytes before dataOffset, so it is meaningful
			// only after next has returned non-null.
			identity = ((bytes[this.dataOffset - 8] & 0xFF) << 24) |
			    ((bytes[this.dataOffset - 7] & 0xFF) << 16) |
			    ((bytes[this.dataOffset - 6] & 0xFF) << 8) |
			    (bytes[this.dataOffset - 5] & 0xFF);

			return identity;
		}

		public final byte[] getBytes()
		{
			byte [] bytes = new byte[this.length];
			System.arraycopy(GenericMessage.this.bytes, this.dataOffset, bytes, 0, this.length);
			return bytes;
		}

		public final DataInputStream openDataInputStream()
		{
			return new DataInputStream(new ByteArrayInputStream(bytes, this.dataOffset, this.length));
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
