/*
 * Holds the three bytes that Map.getJunctionType reads from the junction type table: an outer
 * colour, an inner colour and a font type. Each is a four-byte table value truncated to a byte.
 */
package ixmerix.map;

public class JunctionType
{

    public final byte getOuterColour ()
    {
        
        return m_outerColour;
        
    }
    
    public final byte getInnerColour ()
    {
        
        return m_innerColour;
        
    }
    
    public final byte getFontType ()
    {
        
        return _fontType;
        
    }
    
    public JunctionType (
        byte outerColour, byte innerColour, byte fontType)
    {
        
        m_outerColour = outerColour;
        m_innerColour = innerColour;
        
        _fontType = fontType;
        
    }
    
    public  byte        m_outerColour;
    public  byte        m_innerColour;

    private byte        _fontType;
    
    
}
