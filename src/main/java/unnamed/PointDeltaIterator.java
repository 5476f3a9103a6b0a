/*
 * Walks a polyline stored as a start point plus count pairs of signed byte deltas (x then y)
 * starting at offset, giving count+1 points. next(skip) emits the current point, then applies
 * skip+1 deltas. The last point is always emitted regardless of skip.
 */
package unnamed;

import ixmerix.map.PointIterator;

public final class PointDeltaIterator implements PointIterator
{
	private short emittedX;
	private short emittedY;
	private short curX;
	private short curY;
	private int pos;
	private int end;
	private byte[] data;
	
	public PointDeltaIterator(final byte[] data, 
                              final short   x,
                              final short   y,
                              final int     offset, 
                              final int     count)
    {
        // end is the index just past the last pair, at two bytes per pair.
        this.end = offset + (count << 1);
        this.pos = offset;
        this.data = data;
        this.curX = x;
        this.curY = y;
	}
	
	public final boolean next(final int skip)
	{
		boolean result;
		
		// Example with count 3 and skip 1: call 1 emits the start and applies deltas 0 and 1. Call
		// 2 emits that point and applies only delta 2, because the range is capped at end. Call 3
		// sees pos == end and emits the final point. Call 4 returns false.
		if (result = (this.pos < this.end))
		{
			this.emittedX = this.curX;
			this.emittedY = this.curY;

			final int step = (skip << 1) + 2;
			final int end = this.pos + step > this.end ? this.end : this.pos + step;

			while (this.pos != end)
			{
				// Bytes are signed, so each delta is -128..127, and the compound assignment wraps
				// the short sums on overflow.
				this.curX += this.data[this.pos];
				this.curY += this.data[this.pos + 1];

				this.pos += 2;
			}
        }
		else if (result = (this.pos == this.end))
		{
			this.emittedX = this.curX;
			this.emittedY = this.curY;

			// Moving pos past end makes every later call return false.
			this.pos = this.end + 2;
		}
		return result;
	}
	
	public final short getX()
	{
		return this.emittedX;
	}
	
	public final short getY()
	{
		return this.emittedY;
	}
}
