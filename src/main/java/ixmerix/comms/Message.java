/*
 * Contract for a segmented message: raw bytes, segment cursor, identity lookup.
 */
package ixmerix.comms;

public interface Message
{
	byte [] toBytes();
	SegmentIterator getSegmentIterator();
	Segment getSegment(int identity);
}
