/*
 * Bookmarks a camera: the bookmark fields are followed by the camera's class name and its own
 * encoding, and decoding rebuilds the camera by reflection from that name.
 */
package ixmerix.bookmark;

import java.io.DataInput;
import java.io.DataOutput;

import ixmerix.camera.Camera;

public class CameraBookmark extends Bookmark
{
    private Camera camera;
    
    public CameraBookmark(Camera inCamera, char inShortcut)
    {
        // Uses the camera's caption as the bookmark name.
        super(inCamera.getCaption(), inShortcut);
        camera = inCamera;
    }
    
    public CameraBookmark(String inName, Camera inCamera, char inShortcut)
    {
	super(inName, inShortcut);
	camera = inCamera;
    }
    
    public CameraBookmark()
    {
    }
    
    public Camera getCamera()
    {
	return camera;
    }
    
    public void encode(DataOutput outputStream)
	throws Exception
    {
	super.encode(outputStream);
	outputStream.writeUTF(camera.getClass().getName());
	camera.encode(outputStream);
    }
    
    public void decodeV2(DataInput inputStream)
	throws Exception
    {
	super.decodeV2(inputStream);
	String classname = inputStream.readUTF();
        Camera tempCamera = (Camera)(Class.forName(classname).newInstance());
	tempCamera.decode(inputStream);
	camera = tempCamera;
    }
    
    /**
     * Differs from decodeV2 only in the base layout read first; the camera part is the same in
     * both versions.
     */
    public void decodeV1(DataInput inputStream)
        throws Exception
    {
        super.decodeV1(inputStream);
	String classname = inputStream.readUTF();
        Camera tempCamera = (Camera)(Class.forName(classname).newInstance());
	tempCamera.decode(inputStream);
	camera = tempCamera;
    }
}
