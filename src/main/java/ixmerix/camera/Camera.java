/*
 * Describes one camera: its map position, image path, caption, type, scan rate, feed number and on
 * flag. It has a copy constructor, a bulk update and a fixed-order stream encoding used by camera
 * bookmarks.
 */
package ixmerix.camera;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import ixmerix.map.Point;

public class Camera
{
    /**
     * Values for the type field.
     */
    public static final byte STREAMING = 2;
    public static final byte SCANNED = 1;
    public short x;
    public short y;
    private String path;
    private String caption;
    private byte type;
    private int id;
    private int scanRate;
    private int feedId;
    private boolean on;
    
    public Camera(Camera inCamera)
    {
        on = inCamera.on;
        id = inCamera.id;
        caption = inCamera.caption;
        x = inCamera.x;
        y = inCamera.y;
        path = inCamera.path;
        type = inCamera.type;
        scanRate = inCamera.scanRate;
        feedId = inCamera.feedId;        
    }
    
    public Camera(byte inType, boolean inVisible, int inId, String inCaption, short inX, short inY, String inPath, int inScanRate, int inFeedId)
    {
        on = inVisible;
	id = inId;
	caption = inCaption;
	x = inX;
	y = inY;
	path = inPath;
	type = inType;
	scanRate = inScanRate;
	feedId = inFeedId;
    }
    
    public Camera()
    {
    }
    
    /**
     * feedId comes before scanRate here, the reverse of the full constructor's parameter order.
     */
    public final void update(byte inType, boolean inVisible, int inId, String inCaption, short inX, short inY, String inPath, int inFeedId, int inScanRate)
    {
        on = inVisible;
	id = inId;
	caption = inCaption;
	x = inX;
	y = inY;
	path = inPath;
	type = inType;
	scanRate = inScanRate;
	feedId = inFeedId;
    }

    public int getFeedId()
    {
        return feedId;
    }

    public int getScanRate()
    {
        return scanRate;
    }

    public boolean isOn()
    {
        return on;
    }

    public byte getType()
    {
        return type;
    }

    public int getId()
    {
        return id;
    }

    /**
     * Paths not starting with "http" are treated as relative and prefixed with a fixed base
     * address, e.g. "p/1.jpg" becomes that base followed by "p/1.jpg"; other paths are returned as
     * is.
     */
    public String getLocator()
    {
        String locator = path;
        if (false == path.startsWith("http"))
        {
            locator = "http://www.camera-feeds.example/client/p2/" + path;
        }
        return locator;
    }

    public String getCaption()
    {
        return caption;
    }

    public short getX()
    {
        return x;
    }

    public short getY()
    {
        return y;
    }

    /**
     * Fills the caller's Point rather than returning a new one.
     */
    public void getMapPosition(Point point)
    {
        point.setXY(x, y);
    }
    
    /**
     * Field order here must match decode exactly: type, x, y, path, caption, id, scan rate, feed
     * id, on flag; writeUTF throws on a null path or caption, and each string is limited to 65535
     * encoded bytes.
     */
    public void encode(DataOutput outputStream)
	throws IOException
    {
	outputStream.writeByte(type);
	outputStream.writeShort(x);
	outputStream.writeShort(y);
	outputStream.writeUTF(path);
	outputStream.writeUTF(caption);
	outputStream.writeInt(id);
	outputStream.writeInt(scanRate);
        outputStream.writeInt(feedId);
	outputStream.writeBoolean(on);
    }
    
    public void decode(DataInput inputStream)
	throws IOException
    {
	type = inputStream.readByte();
	x = inputStream.readShort();
	y = inputStream.readShort();
	path = inputStream.readUTF();
	caption = inputStream.readUTF();
	id = inputStream.readInt();
	scanRate = inputStream.readInt();
        feedId = inputStream.readInt();
	on = inputStream.readBoolean();
    }
}
