/*
 * Runs the application lifecycle and holds process-wide registration state. On a first start,
 * startApp reads application properties, loads settings, bookmarks and themes, and starts
 * messaging. It then reloads the registration context and either resumes the controller or creates
 * an AppBootstrap. pauseApp, destroyApp and exit go through the controller and releaseResources,
 * while refresh, cancel and message replies are forwarded to whichever controller is current. The
 * static serial number, key, map and product ids live in the Registration record and are
 * serialized into outgoing messages. Maps come from JAR resources or a record store.
 */
package ixmerix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import ixmerix.bookmark.BookmarkManager;
import ixmerix.comms.Message;
import ixmerix.comms.MessageBuilder;
import ixmerix.comms.MessageListener;
import ixmerix.comms.MessageManager;
import ixmerix.map.Map;
import ixmerix.rms.Utility;
import ixmerix.settings.SettingsManager;
import ixmerix.theme.ThemeManager;

import unnamed.AppBootstrap;
import unnamed.ScreenCallbacks;

public class MIDletTraffic extends MIDlet implements ScreenListener, MessageListener
{
	public static final String CONNECTIONTEST_NAME   = "connectiontest";
    	

	private boolean paused;
	/**
	 * pauseApp and releaseResources call this directly, so it must be non-null there; the
	 * forwarding methods tolerate null.
	 */
	public ScreenCallbacks controller;
    
    /**
     * Set by startApp from SettingsManager's build check; makes releaseResources store the new
     * build number once.
     */
    private boolean newVersionDetected = false;
    
    /**
     * Strings start empty and the ids at -1 until loadContext or setContext fills them.
     */
    private static String securityKey = "";
    private static String serialNumber = "";
    
    private static int mapId = -1;
    private static int mapVersionId = -1;
    private static int productId = -1;

    /**
     * startApp overwrites the channel fields with property values, which may be null.
     */
    public static String m_channelName = "";
    public static String m_channelVersion = "";
    public static String m_buildNumber = "";
    
    public static final String RECORDSTORE_MAP_NAME      = "map";
	public static final String PRODUCT_ID_PROPERTY_NAME  = "productid";
    /**
     * Names of properties giving one or two map resources inside the JAR; see mapFromJAR.
     */
    public static final String MAPDATAFILE_PROPERTY_NAME = "mapfile";
    public static final String MAPDATAFILE_PROPERTY_NAME2 = "mapfile2";
    
    public static final String SNPROPERTY_NAME = "serialnumber";
    public static final String SKPROPERTY_NAME = "securitykey";
    public static final String MNPROPERTY_NAME = "marketnumber";
    public static final String RECORDLIMITPROPERTY_NAME = "recordlimit";
    public static final String TESTPROPERTY_NAME = "test";
	
    public static final String NETWORK_ERROR = "Connection failed.  If this persists you may have a settings problem. Visit the TrafficTV website for further information. Or, contact TrafficTV's customer services at 01632 960000";
    
	public static final String APP_TITLE = "Traffic TV";
    
    public static final String CHANNEL_NAME         = "channelname";
    public static final String CHANNEL_VERSION         = "channelversion";
	public static final String BUILDNUMBER_NAME         = "buildnumber";
    
    public synchronized boolean isPaused() {
		return paused;
	}
    
    public void refresh()
    {
    	ScreenCallbacks temp = null;
		
        // controller is read under the lock but called outside it, so the callback never runs
        // while holding this MIDlet's monitor, which startApp, pauseApp, destroyApp and exit also
        // take.
        synchronized(this)
        {
            temp = controller;
        }
            
        if ( null != temp )
        	temp.refresh();
    }
    
    public void messageReply(Message message)
    {
    	MessageListener temp = null;
		
        // Same copy-then-call pattern as refresh; the controller also serves as the message
        // listener.
        synchronized(this)
        {
            temp = controller;
        }
            
        if ( null != temp )
        	temp.messageReply( message );
    }
    
    public void cancel(){
    	ScreenCallbacks temp = null;
		
        synchronized(this)
        {
            temp = controller;
        }
            
        if ( null != temp )
        	temp.cancel();
    }
    
    public boolean doPlatformRequest(String addr)
	{
        boolean ret = false;
        try
        {
            // Callers get false instead of a ConnectionNotFoundException.
            ret = platformRequest(addr);
        } 
        catch (ConnectionNotFoundException ex)
        {
            ret = false;
        }
		return ret;
    }
    
    public void screenComplete(boolean exitApplication) {
		// Only a true argument exits; false leaves the MIDlet running.
		if (true == exitApplication) {
			exit();
		}
	}
    
    public synchronized void exit()
    {
    	// notifyDestroyed does not invoke destroyApp, so cleanup has to run here first.
    	releaseResources();
        notifyDestroyed();
    }
    
    public static boolean isLocationApiSupported()
    {
    	boolean locationSupported = false;
    	
        // microedition.location.version is null if JSR-179 is not supported.
        String locationApiVersion = System.getProperty("microedition.location.version");
        
        // A missing or empty property both mean no location support.
        if (locationApiVersion != null && !locationApiVersion.equals(""))
        {
        	locationSupported = true;
        }
        
        return locationSupported;
    }
    
    public static String getSerialNumber() {
        return serialNumber;
    }

    public static final String getSecurityKey() {
        return securityKey;
    }

    public static final int getMapId() {
        return mapId;
    }

    public static final int getMapVersionId() {
        return mapVersionId;
    }
    
    public static final void setMapContext(Map m)
    {
        // Both ids are copied from the map, but saveContext persists only mapId.
        mapId = m.getId();
        mapVersionId = m.getVersionId();
    }
    
    public static final int getProductId() {
        return productId;
    }

	//Method to set productId
	public static void setProductId(int pid){
		productId = pid;
	}
    
    
    
    
    
    public final static void loadContext()
    {
    	
        // Expects two UTF strings and then two ints, in the order saveContext writes them; no
        // record means nothing changes.
        byte[] data = Utility.readRMS("Registration");

        
        if ( null != data )
        {
            DataInputStream dis = new DataInputStream( new ByteArrayInputStream(data) );
            
            try
            {
                String sn;
                String sk;

                int mid;
                int pid;

                try
                {
                    sn = dis.readUTF();
                    sk = dis.readUTF();

                    mid = dis.readInt();
                    pid = dis.readInt();
                }
                catch ( IOException ioe )
                {
                    dis.close();
                    // The stream is closed and the exception rethrown to the outer catch, which
                    // discards it.
                    throw ioe;
                }

                dis.close();

                // Assigned only after all four reads succeed, so a short or damaged record leaves
                // earlier values; mapVersionId is not stored and keeps its current value.
                serialNumber = sn;
                securityKey  = sk;
                mapId        = mid;
                productId    = pid;
            }
            catch ( IOException ioe )
            {
            }
        }
    	
    }
    
    public final static boolean saveContext()
    {
        // Returns true only when serialization and the writeRMS call finish without an
        // IOException.
        boolean result = false;
        try 
    	{
            ByteArrayOutputStream out = null;
            DataOutputStream dos = new DataOutputStream( out=new ByteArrayOutputStream() ) ;
    	    try
       	    {
                dos.writeUTF( serialNumber );
                dos.writeUTF( securityKey );

                dos.writeInt( mapId );
                dos.writeInt( productId );
                dos.flush();
            }
            catch ( IOException ioe )
            {
                dos.close();
                throw ioe;
            }
            Utility.writeRMS( out.toByteArray(), "Registration" );
            dos.close();
            
            result = true;
    	}
    	catch (IOException ioe) 
    	{
        }
        return result;
    }

    public final static void setContext(String securityKey, String serialNumber, int product_id, int map_id, int mapVersion_id) {
    	
    	// Sets the values in memory only; saveContext must follow to persist them, and
    	// mapVersionId is not among the stored fields.
    	MIDletTraffic.securityKey = securityKey;
    	MIDletTraffic.serialNumber= serialNumber;
    	MIDletTraffic.productId = product_id;
    	MIDletTraffic.mapId     = map_id;
    	MIDletTraffic.mapVersionId = mapVersion_id;
    
    }
    
    public final static boolean writeContext(MessageBuilder message)
    {
        // Segment 14 carries security key, serial number, product id and map version id, in a
        // different order from the Registration record. Segment 98 carries channel name and
        // version. The result turns false if either segment fails to serialize or write, while
        // failures on close are ignored.
        boolean result = true;
        
        try
        {
            ByteArrayOutputStream out;
            DataOutputStream daos = new DataOutputStream(out = new ByteArrayOutputStream());
            
            try
            {
                daos.writeUTF( securityKey );
                daos.writeUTF( serialNumber );
                
                daos.writeInt( productId );
                daos.writeInt( mapVersionId );
                
                daos.flush();
                
            	message.writeSegment( 14, out.toByteArray());
            }
            catch ( Exception e )
            {
                result = false;
            }
            daos.close();
        }
        catch (Exception ioe)
        {
        }

        // channel name and version segment
        
        if (null != m_channelName && null != m_channelVersion) {
            try
            {
                ByteArrayOutputStream out;
                DataOutputStream daos2 = new DataOutputStream(out = new ByteArrayOutputStream());
                
                try
                {
                    daos2.writeUTF( m_channelName );
                    daos2.writeUTF( m_channelVersion );
                    
                    daos2.flush();

                    message.writeSegment( 98, out.toByteArray());
                }
                catch ( Exception e )
                {
                    result = false;
                }
                daos2.close();
                
            }
            catch (Exception ioe)
            {
            }
        }
		
        return result;
    }

    public synchronized void startApp() throws MIDletStateChangeException 
	{
	    // Setup done only when not resuming from a pause; a resume goes straight to loadContext.
	    if (false == paused) 
        {
			m_channelName = getAppProperty( CHANNEL_NAME );
            m_channelVersion = getAppProperty( CHANNEL_VERSION );
            
            String recordLimit = getAppProperty (RECORDLIMITPROPERTY_NAME);
            
            if(null != recordLimit)
            {
                // The property must parse as an int, and shortValue keeps its low 16 bits, so
                // 70000 becomes 4464.
                short limit = (Integer.valueOf (recordLimit)).shortValue();
                Utility.setRecordLimit(limit);
            }
            SettingsManager manager = SettingsManager.getManager();
			manager.load();
			
            BookmarkManager.getManager().load();
			ThemeManager.getManager().load();
				
            String platform = System.getProperty("microedition.platform");
            // A missing platform property becomes unknown. A fixed suffix is appended before the
            // identifier and the msisdn property go to MessageManager.startup.
            platform = (null != platform) ? platform : "unknown";
            
            platform += "+orange+se+pl+" + 14;
			
            MessageManager.getManager().startup( platform, getAppProperty("msisdn") );
				
			m_buildNumber = getAppProperty(MIDletTraffic.BUILDNUMBER_NAME);
            // A missing build number counts as empty for the new-version check.
            m_buildNumber = (m_buildNumber == null)? "" : m_buildNumber;
            
            if(SettingsManager.isNewVersion(m_buildNumber))
            {
                newVersionDetected = true;
            }
            else
            {
                newVersionDetected = false;
            }
        }

        // Runs on every start, resumes included, so the record is reread each time.
        loadContext();
        
        // Resumes the existing controller, otherwise hands this MIDlet to a new AppBootstrap.
        if (true == paused) 
        {
            controller.resume();
            paused = false;
		}
        else 
        {
        	new AppBootstrap(this);
		}
    }
    
    public synchronized void pauseApp() 
	{
    	controller.pause();
    	// Flag set after the controller pauses, so the next startApp takes the resume path.
    	paused = true;
    }
    
    public synchronized void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
    	releaseResources();    	
    }
    
    private void releaseResources()
    {
    	// save the build number of this version
        if(newVersionDetected)
        {
            // The build number is stored only when a new version was detected, then the flag
            // clears so it is not written again.
            SettingsManager.setBuildNumber(m_buildNumber);
            newVersionDetected = false;
        }
        
        MessageManager.getManager().shutdown();
        
        controller.stop();
        // The controller is stopped and dropped, and paused is set.
        controller = null;
        
        paused = true;
    }
    
    /* Create a map from the resource within the JAR */
    public final Map mapFromJAR() 
    {
    	// Returns null when the mapfile property is missing, a resource is absent or any read
    	// fails. Each resource begins with a big-endian int length followed by its bytes. With two
    	// resources, the first resource's bytes land after a 4-byte header and the second's become
    	// routeData.
    	Map           map = null;
        DataInputStream dis = null;
        byte[]           routeData = null;
        int                            l;
    	
        //Get the map data and version
        String mapDataFileName  = getAppProperty(MAPDATAFILE_PROPERTY_NAME);
        String mapDataFileName2 = getAppProperty(MAPDATAFILE_PROPERTY_NAME2);
        
        if(null != mapDataFileName)
        {
            if(null != mapDataFileName2)
            {
                InputStream mapIs  = getClass().getResourceAsStream(mapDataFileName);
                InputStream mapIs2 = null;
                
                byte[]                 mapData = null;
                
                //first get the map.
                if ( mapIs != null )
                {
                    try
                    {
                        dis = new DataInputStream(mapIs);
                        int dataSize;
                        try
                        {
                            dataSize = dis.readInt();
                            mapData      = new byte[4 + dataSize];                            
                            dis.readFully(mapData, 4, dataSize);                            
                        }
                        catch (IOException ioe)
                        {
                            mapData = null;
                        }
                        dis.close();
                    }
                    catch (IOException e)
                    {
                    }                
                }
                          
                //now get the tracks data and incorporate into map byte array.
                if(mapData != null)
                {
                    mapIs2 = getClass().getResourceAsStream(mapDataFileName2);
                    
                    if ( mapIs2 != null )
                    {                        
                        try
                        {
                            dis = new DataInputStream(mapIs2);
                            int dataSize;
                            
                            try
                            {
                                dataSize = dis.readInt();
                                routeData      = new byte[dataSize];                            
                                dis.readFully(routeData, 0, dataSize);
                                
                                // The header holds the route length plus the whole map array, its
                                // 4 header bytes included: 1000 map bytes and 500 route bytes give
                                // 500 + 1004 = 1504.
                                int l2 = dataSize + mapData.length;
                                // Written big-endian, most significant byte first: 1504 =
                                // 0x000005E0 gives 00 00 05 E0.
                                mapData[0] = (byte)(0xFF & (l2 >> 24));
                                mapData[1] = (byte)(0xFF & (l2 >> 16));
                                mapData[2] = (byte)(0xFF & (l2 >> 8 ));
                                mapData[3] = (byte)(0xFF & (l2     ));
                                
                                map = Map.create(mapData, routeData);
                            }
                            catch (IOException ioe)
                            {
                                map = null;
                            }
                            dis.close();
                        }
                        catch (IOException e)
                        {
                        }            
                    }
                }                                    
            }
            else
            {                
                // With no second property, the single resource's own length prefix is written back
                // as the array's 4-byte big-endian header.
                InputStream mapIs = getClass().getResourceAsStream(mapDataFileName);
                		
                if ( mapIs != null )
                {
                    try
                    {
                        dis = new DataInputStream(mapIs); 
                        try
                        {
                            l = dis.readInt();
                            byte[] mapData = new byte[4 + l];                            

                            mapData[0] = (byte)(0xFF & (l >> 24));
                            mapData[1] = (byte)(0xFF & (l >> 16));
                            mapData[2] = (byte)(0xFF & (l >> 8 ));
                            mapData[3] = (byte)(0xFF & (l     ));
                            
                            dis.readFully(mapData, 4, l - 4);

                            map = Map.create(mapData, 0, mapData.length);
                        }
                        catch (IOException ioe)
                        {
                        }
                        dis.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
			}
        }
        return map;
    }
    
    
    /* Returns a map obtained from the given record store if one exists */
    public final Map mapFromRMS(String name) 
    {
        Map map = null;
    	// Null when the named record yields no data; otherwise the whole array is parsed as one
    	// map.
    	byte data[] = Utility.readRMS( name );
        
    	if (null != data) 
    	{
    		map = Map.create(data, 0, data.length);
    	}
    	return map;
    }
    
}
