/*
 * An axis-aligned box with int edges: top and bottom are y, left and right are x. Map's iterators
 * use it to filter records, by a point test that includes the edges and by a rectangle test that
 * checks for overlap, not containment. Element classes fill it in place through set, and iterators
 * copy the caller's bounds with the copy constructor.
 */
package ixmerix.map;

public class Rectangle
{
    
    public Rectangle ()
    {
        
        m_top       = 0;
        m_left      = 0;
        m_bottom    = 0;
        m_right     = 0;
        
    }
    
    /**
     * The argument order is top, left, bottom, right, matching the byte order that Line, Region
     * and Route pass to set.
     */
    public Rectangle (int top, int left, int bottom, int right)
    {
        
        m_top       = top;
        m_left      = left;
        m_bottom    = bottom;
        m_right     = right;
        
    }
    
    public Rectangle (Rectangle rectangle)
    {
        
        m_top       = rectangle.m_top;
        m_left      = rectangle.m_left;
        m_bottom    = rectangle.m_bottom;
        m_right     = rectangle.m_right;
        
    }
    
    public final void set (int top, int left, int bottom, int right)
    {
        
        m_top       = top;
        m_left      = left;
        m_bottom    = bottom;
        m_right     = right;
        
    }
    
    public final void moveRelative (short x, short y)
    {
        
        m_top       += y;
        m_bottom    += y;
        m_left      += x;
        m_right     += x;
        
    }
    
    public final int getWidth ()
    {
        
        return (m_right - m_left);
        
    }
    
    public final int getHeight ()
    {
        
        return (m_bottom - m_top);
        
    }
    
    public final int getTop ()
    {
        
        return m_top;
        
    }
    
    public final int getLeft ()
    {
        
        return m_left;
        
    }
    
    public final int getBottom ()
    {
        
        return m_bottom;
        
    }
    
    public final int getRight ()
    {
        
        return m_right;
        
    }
    
    public final boolean isIn (Point p)
    {
        
        short x = p.m_x;
        short y = p.m_y;
        
        // Inclusive on all four edges, so a point on the border counts as inside.
        return (true
            && x >= m_left
            && x <= m_right
            && y >= m_top
            && y <= m_bottom);
        
    }
    
    public final boolean isIn (Rectangle r)
    {
        
        // True only when the shared area has positive width and height, so boxes that only touch
        // fail. For example, x ranges 0–10 and 10–20 test 10 < 10, which is false. The all-zero
        // default box overlaps nothing, and an inverted box also gives false.
        return (true
            && Sum.max (m_left, r.m_left) < Sum.min (m_right, r.m_right)
            && Sum.max (m_top, r.m_top) < Sum.min (m_bottom, r.m_bottom));
        
    }
    
    public int  m_top;
    public int  m_left;
    public int  m_bottom;
    public int  m_right;
    
}
