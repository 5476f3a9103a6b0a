/*
 * A mutable pair of short coordinates that is passed by reference. Junction and Map reuse one
 * instance per record, Rectangle.isIn(Point) tests it, and Map.getDefaultMapLocation hands out a
 * copy.
 */
package ixmerix.map;

public class Point
{

    public Point ()
    {
        
        m_y = 0;
        m_x = 0;
        
    }
    
    public Point (short x, short y)
    {
        
        m_x = x;
        m_y = y;
        
    }
    
    public Point (Point p)
    {
        
        m_x = p.m_x;
        m_y = p.m_y;
        
    }
    
    public final boolean isZero ()
    {
        
        return (0 == m_x && 0 == m_y);
        
    }
    
    public final void moveRelative (short x, short y)
    {
        
        // Compound assignment narrows back to short, so sums wrap: 32767 moved by 1 becomes
        // -32768.
        m_x += x;
        m_y += y;
        
    }
    
    public final void setXY (short x, short y)
    {
        
        m_x = x;
        m_y = y;
        
    }
    
    public final short getX ()
    {
        
        return m_x;
        
    }
    
    public final short getY ()
    {
        
        return m_y;
    }
    
    public short            m_x;
    public short            m_y;
    
}
