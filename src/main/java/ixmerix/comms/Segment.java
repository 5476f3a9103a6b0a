/*
 * One message segment: identity, payload copy, stream, position, length.
 */
package ixmerix.comms;

import java.io.DataInputStream;

public interface Segment
{
	int getSegmentIdentity();
	byte [] getBytes();
	DataInputStream openDataInputStream();
	int getLength();
	int getOffset();
}
