/*
 * Maintains the shared set of color schemas. load fills it first from a bundled resource and then
 * from a stored record, and save writes the stored record back. A later source replaces an earlier
 * schema with the same id through mergeSchemas. Only records whose version equals the resource's
 * version are kept. defaultId and currentId refer to schemas by id, with 0 meaning none, and the
 * getters resolve them through findColorSchema on each call, so load should run before they are
 * used.
 */
package ixmerix.theme;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import ixmerix.rms.Utility;

/**
 * Keeps track of the color schemas. The color schemas are merged from:
 * - colorschemas.bin from jar file
 * - colorschemas record from rms.
 *
 * Each of color schema contains:
 * - unique id
 * - version
 * - color schema name
 * - list of colors.
 * 
 */
public class ThemeManager
{  
    /*
     * Indicate the source of color schema.
     */
    public static final int THEME_SOURCE_JAR = 1;
    /**
     * serialize writes only schemas tagged RMS or OTA. JAR-tagged schemas are reread from the
     * resource on every load instead.
     */
    public static final int THEME_SOURCE_RMS = 2;
    public static final int THEME_SOURCE_OTA = 3;
    
    private static ThemeManager instance = new ThemeManager();
    
    /*
     * Collection of all known color schemas.
     */
    private Vector schemas = null;
    /**
     * Version from the resource header. Stored data is accepted only when its version equals this
     * value, so if the resource fails to load, the value stays as it was (0 on a fresh manager).
     */
    private int jarVersion = 0;
    /**
     * Both ids use 0 for none. findColorSchema returns null for 0, and isDefault and isCurrent
     * never report 0 as a match.
     */
    private int defaultId = 0;
    private int currentId = 0;
     
    public static ThemeManager getManager()
    {
        synchronized(instance)
        {
            return instance;
        }
    }
     
    public ThemeManager()
    {
        this.schemas = new Vector();
    }
    
    public void setDefaultColorSchema(final int colorSchemaId)
    {
        this.defaultId = colorSchemaId;
    }
    
    public ColorSchema getDefaultColorSchema()
    {
        return this.findColorSchema(this.defaultId);
    }
    
    public void setCurrentColorSchema(final int colorSchemaId)
    {
        this.currentId = colorSchemaId;
    }
    
    
    public ColorSchema getCurrentColorSchema()
    {
        return this.findColorSchema(this.currentId);
    }
    
    public boolean isDefault(final int colorSchemaId)
    {
        boolean result = false;
        
        if (0 != this.defaultId && this.defaultId == colorSchemaId)
        {
            result = true;
        }
        
        return result;
    }
    
    public boolean isCurrent(final int colorSchemaId)
    {
        boolean result = false;
        
        if (0 != this.currentId && this.currentId == colorSchemaId)
        {
            result = true;
        }
        
        return result;
    }
    
    /**
     * Returns the live vector, so callers that add or remove elements change the manager's list
     * directly.
     */
    public Vector getColorSchemas()
    {
        return this.schemas;
    }
    
    public void addColorSchema(final ColorSchema colorSchema)
    {
        if (null != colorSchema)
        {
            this.schemas.addElement(colorSchema);
        }
    }
    
    public ColorSchema findColorSchema(final int colorSchemaId)
    {
        ColorSchema result = null;
        
        // 0 means no color schema.
        if (0 != colorSchemaId)
        {
            // Linear scan that stops at the first match, so with duplicate ids the earliest entry
            // wins.
            for (int i = 0; i < this.schemas.size() && result == null; i++)
            {
                if (((ColorSchema) this.schemas.elementAt(i)).getId() == colorSchemaId)
                {
                    result = (ColorSchema) this.schemas.elementAt(i);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Any exception from serializing or writing is swallowed and reported only as false.
     */
    public boolean save()
    {
        boolean result = false;
        
        try
        {
            byte[] data = this.serialize();
            result = Utility.writeRMS(data, "colorschemas");
        }
        catch (Exception e)
        {
        }

        return result;
    }
    
    /*
     * Store all color schemas from RMS and OTA and the currently selected color schema id.
     */
    private byte[] serialize() throws Exception
    {
        // Layout: jarVersion int, currentId int, then each qualifying schema in ColorSchema.encode
        // format with no count. loadRmsSchemas reads the schemas back by decoding until no bytes
        // remain.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        /*
         * Store color schema version.
         * Store current selected color schema id.
         */
        dos.writeInt(this.jarVersion);
        dos.writeInt(this.currentId);
        /*
         * Store each color schemas from RMS and OTA.
         */
        for (int i = 0; i < this.schemas.size(); i++)
        {
            ColorSchema schema = (ColorSchema) this.schemas.elementAt(i);

            if (schema.getSource() == THEME_SOURCE_RMS || schema.getSource() == THEME_SOURCE_OTA)
            {
                schema.encode(dos);
            }
        }
        
        byte[] result = baos.toByteArray();
        
        return result;
    }
    
    /*
     * Load color schema from jar file and then load color schema from RMS.
     * RMS color schemas of the current version replace those with the same id.
     */
    public boolean load()
    {
        // Each source loads in its own try, so a failing resource or stored record does not stop
        // the other. Only an empty result returns false.
        boolean result = true;
        
        try   
        {
            this.loadJarSchemas();
        }
        catch (Exception e)
        {
        }
        
        try 
        {
            this.loadRmsSchemas();
        }
        catch (Exception e)
        {
        }

        if (!this.schemas.isEmpty())
        {
            // Fallback when the resource header gave 0 or was never read: the first schema in the
            // vector becomes the default.
            if (0 == this.defaultId)
            {
                this.defaultId = ((ColorSchema) this.schemas.elementAt(0)).getId();
            }
            
            if (0 == this.currentId)
            {
                // currentId was set to the resource default and possibly overridden by the stored
                // id. This line fills it only when both left it at 0.
                this.currentId = this.defaultId;
            }
        }
        else
        {
            this.currentId = this.defaultId = 0;
            result = false;
        }
        
        return result;
    }
    
    /*
     * Load a list of color schema from colorschemas.bin file in JAR file.
     */
    private void loadJarSchemas() throws Exception 
    {
        // The resource must hold a version int, a default id int, then ColorSchema records until
        // available() reports no bytes left.
        InputStream is = getClass().getResourceAsStream("/res/colorschemas.bin");
        DataInputStream dis = new DataInputStream(is);
        
        int defaultId = 0;
        int version = 0;
        
        if (0 < dis.available())
        {
        	Vector schemas = new Vector();
            
            version = dis.readInt();
            defaultId = dis.readInt();
            
            while (dis.available() > 0)
            {
                ColorSchema c = new ColorSchema();
                c.decode(dis);
                c.setSource(THEME_SOURCE_JAR);
                
                // Records of another version are still decoded, to move past them, but are then
                // dropped.
                if (c.getVersion() == version)
                {
                	schemas.addElement(c);
                }
            }
            
            mergeSchemas(this.schemas, schemas);
            
            // These updates follow the merge, so a decoding exception leaves the list, the version
            // and the ids untouched.
            this.jarVersion = version;
            this.defaultId = defaultId;
            this.currentId = this.defaultId;
            dis.close();
        }
        else
        {
            dis.close();
            throw new Exception("No Color Schema in JAR.");
        }
    }
    
    /*
     * Load list of color schemas stored in colorschemas record in RMS.
     */
    private void loadRmsSchemas()
    {
        byte[] data = null;
        
        try 
        {
            // Null means nothing is stored. An exception while decoding discards the whole stored
            // set, because the merge comes after the loop.
            data = Utility.readRMS("colorschemas");
    
            if (data != null)
            {
                Vector schemas = new Vector();
                
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                
                int version = dis.readInt();
                
                // Stored data of a different version is ignored entirely, including its current
                // id.
                if (version == this.jarVersion)
                {
                    int currentId = dis.readInt();
                    
                    while (dis.available() > 0)
                    {
                        ColorSchema c = new ColorSchema();
                        c.decode(dis);
                        c.setSource(ThemeManager.THEME_SOURCE_RMS);
                        
                        if (c.getVersion() == version)
                        {
                        	schemas.addElement(c);
                        }
                    }
                    
                    mergeSchemas(this.schemas, schemas);
                    
                    // The stored current id is applied only if a schema with that id exists after
                    // the merge.
                    if (null != findColorSchema(currentId))
                    {
                        this.currentId = currentId;
                    }
                }
                
                dis.close();
                dis = null;
            }
        }
        catch (Exception e)
        {
        }
    }
  
    /**
     * Removes any schema with the same id and appends the new one at the end, so a replaced schema
     * loses its position. The lookup searches this.schemas, which both callers pass as
     * destSchemas. If srcSchemas contains the same id twice, the later one is kept.
     */
    private void mergeSchemas(final Vector destSchemas, final Vector srcSchemas)
    {
    	for (int i = 0; i < srcSchemas.size(); i++)
    	{
    		ColorSchema srcColorSchema = (ColorSchema) srcSchemas.elementAt(i);
    		ColorSchema dstColorSchema = this.findColorSchema(srcColorSchema.getId());
    		if (null != dstColorSchema)
    		{
    			destSchemas.removeElement(dstColorSchema);  
    		}
			destSchemas.addElement(srcColorSchema);
    	}
    }

}
