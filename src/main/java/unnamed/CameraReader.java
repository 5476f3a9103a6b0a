package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import ixmerix.camera.Camera;
import ixmerix.camera.CameraIterator;
import ixmerix.map.Point;
import ixmerix.map.Rectangle;

/**********************************************************************
 * Exception safe abstraction that uses a byte array containing
 * serialized camera object and returns camera one at a time or
 * <B>null</B>.
 **********************************************************************/
public final class CameraReader implements CameraIterator
{
	/**
	 * Stays null when no window is given, and then every camera is returned.
	 */
	private Rectangle filter;
	/**
	 * One instance is reused for every record, so each call to next() overwrites the camera handed
	 * out before. Callers must copy it before calling next() again.
	 */
	private Camera camera;
	private DataInputStream input;
	private byte[] source;
	private int index;
	private int count;

	// ---------------------------------------------------------------------
	// Supply data stream payload, predecoded, and optional window rectangle
	// to limit objects returned.
	// ---------------------------------------------------------------------
	public CameraReader(byte[] data, Rectangle window)
	{
		// Make sure that we do nto hold reference to the live rectangle.
		if (null != window)
			this.filter = new Rectangle(window);
		this.camera = new Camera();
		this.index = 0;
		this.count = 0;
		if (null != data)
		{
			this.input = new DataInputStream(new ByteArrayInputStream(data));
			this.source = data;
			try
			{
				// The first int of the payload is the camera count. If it cannot be read, count
				// stays 0 and next() returns null at once.
				this.count = input.readInt();
			}
			catch (IOException ioe) { }
		}
	}

	// ---------------------------------------------------------------------
	// Copy constructor.
	// ---------------------------------------------------------------------
	public CameraReader(CameraReader reader)
	{
		if (null != reader.filter)
			this.filter = new Rectangle(reader.filter);
		this.camera = new Camera();
		this.index = 0;
		this.count = 0;
		if (null != reader.source)
		{
			this.input = new DataInputStream(new ByteArrayInputStream(reader.source));
			this.source = reader.source;
			try
			{
				this.count = input.readInt();
			}
			catch (IOException ioe) { }
		}
	}

	// ---------------------------------------------------------------------
	// Methods that implement the CameraIterator interface.
	// ---------------------------------------------------------------------
	public Camera next()
	{
		// Read cameras until one lies within the filter rectangle or all
		// cameras of the stream have been consumed.
		Camera result = null;
		Point pixels = new Point();
		try
		{
			// Stops at the first match. The index moves past it, so the next call resumes after
			// the camera just returned.
			while (index < count && null == result)
			{
				// Load next camera into cached instance and hand-out...
				this.camera.update(input.readByte(), input.readBoolean(),
					input.readInt(), input.readUTF(), input.readShort(), input.readShort(),
					input.readUTF(), input.readInt(), input.readInt());
				// Give it back to caller if no filter was applied or it lies
				// within the filter.
				this.camera.getMapPosition(pixels);
				if (null == this.filter || true == this.filter.isIn(pixels))
					result = this.camera;
				this.index++;
			}
		}
		catch (IOException ioe) { }
		finally
		{
			// Closes as soon as the counted records are used up, even when the last one is being
			// returned.
			if (index >= count)
			{
				// Close the stream when iteration is complete.
				closeInput();
			}
		}
		return(result);
	}

	// ---------------------------------------------------------------------
	// Close the data stream and drop the reference to it.
	// ---------------------------------------------------------------------
	private void closeInput()
	{
		if (null != this.input)
		{
			try { this.input.close(); } catch (IOException ioe) { }
			this.input = null;
		}
	}
}
