package ixmerix.map;

/**
 * Holds the outer and inner colour bytes that Map.getRouteType reads as the first two four-byte
 * values of a route type entry.
 */
public class RouteType
{
    
    public final byte getOuterColour ()
    {
        
        return m_outerColour;
        
    }
    
    public final byte getInnerColour ()
    {
        
        return m_innerColour;
        
    }
    
    public RouteType (byte outerColour, byte innerColour)
    {
        
        m_outerColour = outerColour;
        m_innerColour = innerColour;
        
    }
    
    public  byte        m_outerColour;
    public  byte        m_innerColour;
    
    
}
