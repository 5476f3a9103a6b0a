/*
 * Holds the colour byte that Map.getLineType reads for a line type.
 */
package ixmerix.map;

public class LineType
{
    
    public final byte getMapColour ()
    {
        
        return m_mapColour;
        
    }
    
    public LineType (byte mapColour, byte labelType)
    {
        
        m_mapColour = mapColour;
        
    }
    
    public byte         m_mapColour;
    
    
}
