/*
 * Bookmarks a map view by position and zoom level, appending x, y and zoom after the base bookmark
 * fields.
 */
package ixmerix.bookmark;

import java.io.DataInput;
import java.io.DataOutput;

public class MapBookmark extends Bookmark
{    
    private int zoomLevel;
    /**
     * Coordinates are 16-bit, so each is written as two bytes.
     */
    private short x;
    private short y;
    
    public MapBookmark(String inName, int inZoomLevel, short inX, short inY, char inShortcut)
    {
	super(inName, inShortcut);
	x = inX;
	y = inY;
	zoomLevel = inZoomLevel;
    }
    
    public MapBookmark()
    {
    }
    
    public int getZoomLevel()
    {
	return zoomLevel;
    }
    
    public short getX()
    {
	return x;
    }
    
    public short getY()
    {
	return y;
    }
    
    public void encode(DataOutput outputStream)
	throws Exception
    {
	super.encode(outputStream);
	outputStream.writeShort(x);
	outputStream.writeShort(y);
	outputStream.writeInt(zoomLevel);
    }
    
    /**
     * Both decoders read x, y and zoom in the order encode writes them; only the base part
     * differs, version 1 having no shortcut.
     */
    public void decodeV1(DataInput inputStream)
	throws Exception
    {
	super.decodeV1(inputStream);
	x = inputStream.readShort();
	y = inputStream.readShort();
	zoomLevel = inputStream.readInt();
    }
    
    public void decodeV2(DataInput inputStream)
        throws Exception
    {
        super.decodeV2(inputStream);
	x = inputStream.readShort();
	y = inputStream.readShort();
	zoomLevel = inputStream.readInt();
    }
}
