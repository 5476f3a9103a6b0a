package ixmerix.map;

// A class to represent symbol types.
public class SymbolType 
{
	public byte m_colour;
	public byte m_backgroundColour;
	public byte m_fontColour;
	/**
	 * Unlike the colour fields, the font type is private and set only by the constructor; all four
	 * are raw bytes passed through unchanged.
	 */
	private byte fontType;
	
	
	// Creates a symbol type.
	public SymbolType(byte colour, byte backgroundColour, byte fontColour, byte fontType)
	{
		this.m_colour = colour;
		this.m_backgroundColour = backgroundColour;
		this.m_fontColour = fontColour;
		this.fontType = fontType;
	}
	
	
	// Returns the foreground colour.
	public final byte getColour()
	{
		return this.m_colour;
	}
	
	
	// Returns the background colour.
	public final byte getBackgroundColour()
	{
		return this.m_backgroundColour;
	}
	
	
	// Returns the font type.
	public final byte getFontType()
	{
		return this.fontType;
	}
	
	
	// Returns the font colour.
	public final byte getFontColour()
	{
		return this.m_fontColour;
	}
}
