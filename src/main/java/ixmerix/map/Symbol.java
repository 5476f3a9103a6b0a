package ixmerix.map;

// A class to represent symbols.
public class Symbol 
{
	public static final byte SYMBOLTYPE_CONURBATION		= 0x0;
	public static final byte SYMBOLTYPE_CITY			= 0x1;
	public static final byte SYMBOLTYPE_LARGETOWN1		= 0x2;
	public static final byte SYMBOLTYPE_LARGETOWN2		= 0x3;
	public static final byte SYMBOLTYPE_SMALLTOWN1		= 0x4;
	public static final byte SYMBOLTYPE_SMALLTOWN2		= 0x5;
	public static final byte SYMBOLTYPE_VILLAGE			= 0x6;
	public static final byte SYMBOLTYPE_AIRPORT			= 0x7;
	public static final byte SYMBOLTYPE_MOTORWAYSERVICE	= 0x8;
	public static final byte SYMBOLTYPE_PRIMARYSERVICE 	= 0x9;
	public static final byte SYMBOLTYPE_MOTORWAY0		= 0xa;
	public static final byte SYMBOLTYPE_MOTORWAY1		= 0xb;
	public static final byte SYMBOLTYPE_MOTORWAY2		= 0xc;
	public static final byte SYMBOLTYPE_PRIMARY0		= 0xd;
	public static final byte SYMBOLTYPE_PRIMARY1		= 0xe;
	public static final byte SYMBOLTYPE_PRIMARY2		= 0xf; 
	public static final byte SYMBOLTYPE_NONNETWORK0		= 0x10;
	public static final byte SYMBOLTYPE_NONNETWORK1		= 0x11;
	public static final byte SYMBOLTYPE_NONNETWORK2		= 0x12;
	

	// Symbol data.
	private Map map;
	/**
	 * Record layout from the record start: caption length byte, caption bytes, symbol type byte, x
	 * and y as 32-bit values, then two signed caption offset bytes.
	 */
	private byte[] data;
	private int recordOffset;
	public byte m_symbolTypeIndex;
	public Point m_mapPoint;
	
	
	// Creates a symbol that reads its record from the given map data.
	public Symbol(Map map, byte[] data)
	{
		this.map = map;
		this.data = data;
		// Stays 0 until parse is called, so the getters read the record at the array start before
		// then.
		this.recordOffset = 0;
		
		// Create a Point object to hold the symbol's location.
		this.m_mapPoint = new Point();
	}
	
	
	// Parses the map file for a given symbol.
	public final void parse(int offset)
	{
		int current = offset;

		// Skip the caption and the symbol type index.
		current += this.data[current] + 2;

		// Remember the start of the symbol record.
		this.recordOffset = offset;
		
		// Parse for the symbol type index.
		this.m_symbolTypeIndex = this.data[this.recordOffset + this.data[this.recordOffset] + 1];
		
		// Read the x and y coordinates.
		this.m_mapPoint.setXY((short)((Map.readInt32(this.data, current) + 2) >> 2), (short)((Map.readInt32(this.data, current + 4) + 2) >> 2));
	}
	
	
	// Gets the symbol type index.
	public final byte getSymbolTypeIndex()
	{
		return this.m_symbolTypeIndex;
	}
	

	// Returns true if the object is a certain type of symbol; false otherwise.
	public final boolean isSymbol(byte type)
	{	
		if (this.m_symbolTypeIndex == type)
		{
			return true;
		}
		
		return false;
	}
	
	
	// Returns true if the object is a road symbol; false otherwise.
	public final boolean isRoadSymbol()
	{
		if (this.m_symbolTypeIndex >= SYMBOLTYPE_MOTORWAY0)
		{
			if (this.m_symbolTypeIndex <= SYMBOLTYPE_NONNETWORK2)
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	// Returns true if the object is a place symbol; false otherwise.
	public final boolean isPlaceSymbol()
	{
		if (this.m_symbolTypeIndex >= SYMBOLTYPE_CONURBATION)
		{
			// Includes the two service types, 0x8 and 0x9.
			if (this.m_symbolTypeIndex <= SYMBOLTYPE_PRIMARYSERVICE)
			{
				return true;
			}
		}

		return false;
	}
	
	
	// Returns true if the object is a service symbol; false otherwise.
	public final boolean isServiceSymbol()
	{
		if ((SYMBOLTYPE_MOTORWAYSERVICE == this.m_symbolTypeIndex) || (SYMBOLTYPE_PRIMARYSERVICE == this.m_symbolTypeIndex))
		{
			return true;
		}
		
		return false;
	}
	
	
	// Gets the symbol type.
	public final SymbolType getSymbolType() throws Exception
	{
		return this.map.getSymbolType(this.m_symbolTypeIndex);
	}
	
	
	// Gets the symbol's caption.
	public final void getCaption(StringBuffer caption)
	{
		int current;
		byte size;

		caption.setLength(0);
		current = this.recordOffset;
		
		// Extract the caption text from the map data.
		for (size = this.data[current++]; 0 < size; --size)
		{
			// Each byte is widened with its sign, so only values up to 0x7f map to the same
			// character.
			caption.append((char)this.data[current++]);
		}
	}
	
	
	// Returns the map point for the symbol.
	public final Point getMapPoint()
	{
		return this.m_mapPoint;
	}
	
	
	// Extracts the map offset for the caption.
	public final void getMapOffset(Point offset)
	{
		int current;

		// Calculate the start offset.
		current = this.recordOffset + this.data[this.recordOffset] + 10;
		
		// Extract the offset data.
		offset.setXY(this.data[current], this.data[current + 1]);
	}
}
