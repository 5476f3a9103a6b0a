/*
 * Yields successive segments of a message, returning null when exhausted.
 */
package ixmerix.comms;

public interface SegmentIterator
{
	Segment next();
}
