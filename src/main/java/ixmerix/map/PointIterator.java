/*
 * Steps through a vertex sequence. Line, Region and Route return it as a PointDeltaIterator built
 * over their record bytes.
 */
package ixmerix.map;

public interface PointIterator
{
    
    public boolean next (int skip);
    public short   getX ();
    public short   getY ();

}
