/*
 * Immutable record of one traffic delay as decoded by TrafficManager's iterator: an int id and
 * five short values. The constructor takes them in stream order (speed, delay, direction, x, y).
 */
package ixmerix.traffic;

public class Delay
{
    private int id;
    private short delay;
    private short speed;
    private short x;
    private short y;
    private short direction;
    
    public Delay(final int id,
            final short speed, 
            final short delay, 
            final short direction, 
            final short x, 
            final short y)
    {
        this.id = id;
        this.speed = speed;
        this.delay = delay;
        this.direction = direction;
        this.x = x;
        this.y = y;
    }
    
    public int getId()
    {
        return this.id;
    }
    
    public short getDelay()
    {
        return this.delay;
    }
    
    public short getSpeed()
    {
        return this.speed;
    }
    
    public short getX()
    {
        return this.x;
    }
    
    public short getY()
    {
        return this.y;
    }
    
    public short getDirection()
    {
        return this.direction;
    }
}
