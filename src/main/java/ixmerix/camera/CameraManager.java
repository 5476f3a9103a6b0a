/*
 * Keeps the latest camera data received in messages and hands out iterators over it, optionally
 * restricted to a map area; lookup by id and the visibility check both walk such an iterator. A
 * static table holds seven feed icons loaded from resources when the class initializes.
 */
package ixmerix.camera;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import ixmerix.comms.Message;
import ixmerix.comms.Segment;
import ixmerix.map.Rectangle;

import unnamed.CameraReader;

public class CameraManager
{
    private static Image[] feedImages;
    private byte[] feedData;
    private static CameraManager instance = new CameraManager();
    
    public static CameraManager getManager()
    {
	synchronized (instance)
        {
            return instance;
	}
    }
        
    public Camera findCamera(int id)
    {
	Camera tempCamera = null;
	// Scans every camera (null area) until the id matches; returns null when the iterator runs
	// out.
	for (CameraIterator camIterator = getCameraIterator((Rectangle)null); (null != (tempCamera = camIterator.next())) && (tempCamera.getId() != id););
	return tempCamera;
    }
    
    public Image getFeedImage(int feedId)
    {
	Image feedImage = null;
	// Feed ids are 1-based: id 3 maps to slot 2, and ids outside 1..7 give null, as does an icon
	// that failed to load.
	if ((null != feedImages) && (feedId > 0) && (feedId <= feedImages.length))
	{
            feedImage = feedImages[feedId - 1];
	}
	return feedImage;
    }
    
    public boolean hasVisibleCamera(Rectangle area)
    {
	boolean hasVisibleCamera = (null != getCameraIterator(area).next());
	return hasVisibleCamera;
    }

    public synchronized CameraIterator getCameraIterator(Rectangle area)
    {
        return new CameraReader(feedData, area);
    }
    
    public synchronized CameraIterator getCameraIterator(CameraIterator iterator)
    {
        // The argument must be a CameraReader, or the cast throws.
        return new CameraReader((CameraReader)iterator);
    }
    
    public synchronized void processMessage(Message update)
    {
        Segment cameraSegment = update.getSegment(2);
        if (null != cameraSegment)
        {
            // Segment 2 replaces the whole camera data; a message without it leaves the previous
            // data in place.
            feedData = cameraSegment.getBytes();
        }
        
        Segment scheduledCameraSegment = update.getSegment(11);
        if (null != scheduledCameraSegment)
	{
            scheduledCameraSegment.getBytes();
        }
    }
    
    private static Image loadImage(String imageLocator)
    {
	Image image = null;
	try
	{
            image = Image.createImage(imageLocator);
            
	}
        catch (IOException ioException)
	{
            image = null;
        }
        
	return image;
    }
    
    static
    {
	feedImages = new Image[7];
	feedImages[0] = loadImage("/res/feed1.png");
	feedImages[1] = loadImage("/res/feed2.png");
	feedImages[2] = loadImage("/res/feed3.png");
	feedImages[3] = loadImage("/res/feed4.png");
	feedImages[4] = loadImage("/res/feed5.png");
	feedImages[5] = loadImage("/res/feed6.png");
	feedImages[6] = loadImage("/res/feed7.png");
    }
}
