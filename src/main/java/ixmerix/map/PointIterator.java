package ixmerix.map;

public interface PointIterator
{
    
    public boolean next (int orientation);
    public short   getX ();
    public short   getY ();

}
