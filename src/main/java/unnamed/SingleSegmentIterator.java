/*
 * Yields one segment: the first next() returns the supplied segment and clears the field, so every
 * later call returns null.
 */
package unnamed;

import ixmerix.comms.Segment;
import ixmerix.comms.SegmentIterator;

public final class SingleSegmentIterator implements SegmentIterator
{
	private Segment segment;

	public SingleSegmentIterator(Segment segment)
	{
		this.segment = segment;
	}

	public Segment next()
	{
		Segment segment = this.segment;
		this.segment = null;
		return(segment);
	}
}
