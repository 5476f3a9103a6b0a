package ixmerix.map;

/**
 * Holds the colour byte that Map.getRegionType reads for one region type.
 */
public class RegionType
{
    
    public final byte getMapColour ()
    {
        
        return m_mapColour;
        
    }
    
    public RegionType (byte mapColour)
    {
        
        m_mapColour = mapColour;
        
    }
    
    public byte         m_mapColour;
    
    
}
