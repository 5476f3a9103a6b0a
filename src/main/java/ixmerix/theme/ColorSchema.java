/*
 * Holds one color schema (id, version, name, color values and a source tag) and reads or writes it
 * as a binary record. encode and decode use the same field sequence, so the output of one can be
 * fed to the other.
 */
package ixmerix.theme;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ColorSchema
{

    private int id;
    private int version;
    private String name;
    private int[] colors;
    
    /**
     * Set by ThemeManager to one of its THEME_SOURCE constants. It is not part of the encoded
     * record, so decode leaves it unchanged.
     */
    private int source;
    
    public ColorSchema()
    {
        this.id = 0;
        this.version = 0;
        this.name = null;
        this.colors = null;
        
        this.source = 0;
    }

    public ColorSchema(final int id, final int version, final String name, final int[] colors, final int source)
    {
        this.id = id;
        this.name = name;
        this.colors = colors;
        this.version = version;
        
        this.source = source;
    }
    
    public int getId()
    {
        return this.id;
    }
    
    public void setId(final int id)
    {
        this.id = id;
    }

    public int getVersion()
    {
        return this.version;
    }

    public void setVersion(final int version)
    {
        this.version = version;
    }

    public String getName()
    {
        return this.name;
    }
    
    public void setName(final String name)
    {
        this.name = name;
    }
    
    public int[] getColors()
    {
        return this.colors;
    }

    public void setColors(final int[] colors)
    {
        this.colors = colors;
    }
    
    public int getSource()
    {
        return this.source;
    }
    
    public void setSource(final int source)
    {
        this.source = source;
    }
    
    /*
     * Decode Color schema from a data stream.
     */
    public void decode(final DataInputStream dis) throws Exception
    {
        // Fields are read in encode's order: a version int, an id int, the name as modified UTF-8
        // with a two-byte length prefix, a color count int, then that many ints.
        this.version = dis.readInt();
        
        this.id = dis.readInt();
        this.name = dis.readUTF();

        int count = dis.readInt();
        // A negative count makes this allocation throw, and too few remaining bytes end in an
        // EOFException. In either case version, id and name have already been overwritten.
        this.colors = new int[count];

        for (int i = 0; i < count; i++)
        {
            this.colors[i] = dis.readInt();
        }
    }
    
    /*
     * Encode Color schema to a data stream.
     */
    public void encode(final DataOutputStream dos) throws Exception
    {
        dos.writeInt(this.version);
        
        dos.writeInt(this.id);
        // name and colors must be non-null here, because writeUTF and colors.length both throw on
        // null.
        dos.writeUTF(this.name);

        dos.writeInt(this.colors.length);
        for (int i = 0; i < this.colors.length; i++)
        {
            dos.writeInt(this.colors[i]);
        }
    }
}
