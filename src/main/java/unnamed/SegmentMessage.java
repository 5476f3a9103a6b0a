package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import ixmerix.comms.Message;
import ixmerix.comms.Segment;
import ixmerix.comms.SegmentIterator;

/**
 * A message that holds exactly one segment, itself.
 */
public final class SegmentMessage implements Message, Segment
{
	// Chunk of bytes
	private int segmentId;
	private byte [] bytes;

	// ---------------------------------------------------------------------
	// Constructor embraces array of bytes supplied and makes it available
	// as the payload of the single segment.
	// ---------------------------------------------------------------------
	public SegmentMessage(int segmentId, byte[] bytes)
	{
		this.segmentId = segmentId;
		// The array is kept by reference. toBytes() and getBytes() return this same array, offset
		// is always 0 and length is the whole array.
		this.bytes = bytes;
	}

	// ---------------------------------------------------------------------
	// Public methods.
	// ---------------------------------------------------------------------
	// The serialized form is the raw payload.
	public byte [] toBytes() { return(this.bytes); }
	// Return iterator over the single segment, which is this object.
	public SegmentIterator getSegmentIterator()
	{
		return(new SingleSegmentIterator(this));
	}
	// Return self when the identifier matches, otherwise null.
	public Segment getSegment(int segmentId)
	{
		// The version check in MessageSender matches only when this id is 99.
		return(this.segmentId == segmentId ? this : null);
	}
	// Return implicit segment identifier, segment references itself.
	public int getSegmentIdentity()
	{
		return(this.segmentId);
	}
	public byte [] getBytes() { return(this.bytes); }
	public DataInputStream openDataInputStream()
	{
		// Each call returns a fresh stream that starts at byte 0.
		return(new DataInputStream(new ByteArrayInputStream(this.bytes, 0, this.bytes.length)));
	}
	public int getOffset() { return(0); }
	public int getLength() { return(this.bytes.length); }
}
