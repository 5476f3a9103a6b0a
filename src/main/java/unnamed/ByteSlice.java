/*
 * Pairs a byte array with an offset and length marking one region of it, unchecked.
 */
package unnamed;

public final class ByteSlice
{
	public final byte [] data;
	public final int offset;
	public final int length;

	public ByteSlice(byte [] data, int offset, int length)
	{
		this.data = data;
		this.offset = offset;
		this.length = length;
	}
}
