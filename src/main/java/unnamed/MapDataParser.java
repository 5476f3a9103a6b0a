/*
 * Splits a map data buffer into ByteSlice views over the same array: a header and ten sections
 * located through a table of offsets. Parsing happens in the constructor, so a constructed object
 * has every slice set. One constructor reads a region of a larger array. The other takes a whole
 * array plus an optional second array that supplies the routes section.
 */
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
        // The whole array is the region, so with extra null this matches the first constructor
        // with offset 0.
        this.parse(data, extra, 0, data.length);
    }
    
	public final ByteSlice getHeader()
	{
		return this.header;
	}
	public final ByteSlice getRegionTypes()
	{
		return this.regionTypes;
	}
	public final ByteSlice getJunctionTypes()
	{
		return this.junctionTypes;
	}
	public final ByteSlice getLineTypes()
	{
		return this.lineTypes;
	}
	public final ByteSlice getRouteTypes()
	{
		return this.routeTypes;
	}
	public final ByteSlice getSymbolTypes()
	{
		return this.symbolTypes;
	}
	public final ByteSlice getRegions()
	{
		return this.regions;
	}
	public final ByteSlice getJunctions()
	{
		return this.junctions;
	}
	public final ByteSlice getLines()
	{
		return this.lines;
	}
	public final ByteSlice getRoutes()
	{
		return this.routes;
	}
	public final ByteSlice getSymbols()
	{
		return this.symbols;
	}
	

	private ByteSlice header;
	private ByteSlice regionTypes;
	private ByteSlice junctionTypes;
	private ByteSlice lineTypes;
	private ByteSlice routeTypes;
	private ByteSlice symbolTypes;
	private ByteSlice regions;
	private ByteSlice junctions;
	private ByteSlice lines;
	private ByteSlice routes;
	private ByteSlice symbols;
	
	private void parse(final byte[] data,
                       final byte[] extra, 
                       final int offset,
                       final int length) throws IOException
	{
		int current = offset;
		final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		
		try
		{
			// The stream starts at data[0], so skipping offset+4 bytes passes the region's first
			// int. The loop repeats because skipBytes may skip fewer bytes than asked.
			int skip = current + 4;
			while (skip != 0)
                skip -= dis.skipBytes(skip);
            
            current += 4;
            int sublength = dis.readInt();
            
			current += 4;
			// The header starts after the skipped int and its length int, at offset+8.
			this.header = new ByteSlice(data, current, sublength);
			
			current += sublength;
			while (sublength != 0)
                sublength -= dis.skipBytes(sublength);
            
			final int base;
			current += 4 + 4;
			// base is measured from 8 bytes past the start of the base int. Example: with offset 0
			// and header length 10, the header covers 8..17, the base int is read at 18, current
			// becomes 26 and base is 26 plus that value.
			base = current + dis.readInt();
            
			// Ten section offsets follow, each relative to base. Their reading order fixes the
			// layout and differs from the getter order.
			final int regionTypesOffset = base + dis.readInt();
			final int lineTypesOffset = base + dis.readInt();
			final int symbolTypesOffset = base + dis.readInt();
			final int routeTypesOffset = base + dis.readInt();
			final int junctionTypesOffset = base + dis.readInt();
			final int symbolsOffset = base + dis.readInt();
			final int junctionsOffset = base + dis.readInt();
			final int regionsOffset = base + dis.readInt();
			final int linesOffset = base + dis.readInt();
			final int routesOffset = base + dis.readInt();
	
			// Each section ends where the next offset in reading order begins, so the table must
			// be ascending for the lengths to be non-negative.
			this.regionTypes = new ByteSlice(data, regionTypesOffset, lineTypesOffset - regionTypesOffset);
			this.lineTypes = new ByteSlice(data, lineTypesOffset, symbolTypesOffset - lineTypesOffset);
			this.symbolTypes = new ByteSlice(data, symbolTypesOffset, routeTypesOffset - symbolTypesOffset);
			this.routeTypes = new ByteSlice(data, routeTypesOffset, junctionTypesOffset - routeTypesOffset);
			this.junctionTypes = new ByteSlice(data, junctionTypesOffset, symbolsOffset - junctionTypesOffset);
			this.symbols = new ByteSlice(data, symbolsOffset, junctionsOffset - symbolsOffset);
			this.junctions = new ByteSlice(data, junctionsOffset, regionsOffset - junctionsOffset);
			this.regions = new ByteSlice(data, regionsOffset, linesOffset - regionsOffset);
			this.lines = new ByteSlice(data, linesOffset, routesOffset - linesOffset);
			
			if (null == extra)
			{
				// The last section runs to the end of the region, offset + length.
				this.routes = new ByteSlice(data, routesOffset, offset + length - routesOffset);
			}
			else
			{
				// With extra given, routes covers the whole extra array, and the routes offset
				// read from data is not used for it.
				this.routes = new ByteSlice(extra, 0, extra.length);
			}
		}
		finally
		{
			dis.close();
		}
	}
}
