package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import ixmerix.map.MapData;

public final class MapDataParser implements MapData
{
    public MapDataParser(final byte[] data, final int offset, final int length) throws IOException
    {
        this.parse(data, null, offset, length);
    }
    
    public MapDataParser(final byte[] data, final byte[] extra) throws IOException
    {
        this.parse(data, extra, 0, data.length);
    }
    
	public final ByteSlice getHeader()
	{
		return this.section0;
	}
	public final ByteSlice getRegionTypes()
	{
		return this.section1;
	}
	public final ByteSlice getJunctionTypes()
	{
		return this.section2;
	}
	public final ByteSlice getLineTypes()
	{
		return this.section3;
	}
	public final ByteSlice getRouteTypes()
	{
		return this.section4;
	}
	public final ByteSlice getSymbolTypes()
	{
		return this.section5;
	}
	public final ByteSlice getRegions()
	{
		return this.section6;
	}
	public final ByteSlice getJunctions()
	{
		return this.section7;
	}
	public final ByteSlice getLines()
	{
		return this.section8;
	}
	public final ByteSlice getRoutes()
	{
		return this.section9;
	}
	public final ByteSlice getSymbols()
	{
		return this.section10;
	}
	

	private ByteSlice section0;
	private ByteSlice section1;
	private ByteSlice section2;
	private ByteSlice section3;
	private ByteSlice section4;
	private ByteSlice section5;
	private ByteSlice section6;
	private ByteSlice section7;
	private ByteSlice section8;
	private ByteSlice section9;
	private ByteSlice section10;
	
	private void parse(final byte[] data,
                       final byte[] extra, 
                       final int offset,
                       final int length) throws IOException
	{
		int current = offset;
		final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		
		try
		{
			int skip = current + 4;
			while (skip != 0)
                skip -= dis.skipBytes(skip);
            
            current += 4;
            int sublength = dis.readInt();
            
			current += 4;
			this.section0 = new ByteSlice(data, current, sublength);
			
			current += sublength;
			while (sublength != 0)
                sublength -= dis.skipBytes(sublength);
            
			final int base;
			current += 4 + 4;
			base = current + dis.readInt();
            
			final int section1off = base + dis.readInt();
			final int section2off = base + dis.readInt();
			final int section3off = base + dis.readInt();
			final int section4off = base + dis.readInt();
			final int section5off = base + dis.readInt();
			final int section6off = base + dis.readInt();
			final int section7off = base + dis.readInt();
			final int section8off = base + dis.readInt();
			final int section9off = base + dis.readInt();
			final int section10off = base + dis.readInt();
	
			this.section1 = new ByteSlice(data, section1off, section2off - section1off);
			this.section3 = new ByteSlice(data, section2off, section3off - section2off);
			this.section5 = new ByteSlice(data, section3off, section4off - section3off);
			this.section4 = new ByteSlice(data, section4off, section5off - section4off);
			this.section2 = new ByteSlice(data, section5off, section6off - section5off);
			this.section10 = new ByteSlice(data, section6off, section7off - section6off);
			this.section7 = new ByteSlice(data, section7off, section8off - section7off);
			this.section6 = new ByteSlice(data, section8off, section9off - section8off);
			this.section8 = new ByteSlice(data, section9off, section10off - section9off);
			
			if (null == extra)
			{
				this.section9 = new ByteSlice(data, section10off, offset + length - section10off);
			}
			else
			{
				this.section9 = new ByteSlice(extra, 0, extra.length);
			}
		}
		finally
		{
			dis.close();
		}
	}
}
