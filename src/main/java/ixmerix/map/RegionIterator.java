package ixmerix.map;

/**
 * Hands out regions one at a time; Map's implementation returns null when none overlapping its
 * bounds remain.
 */
public interface RegionIterator
{
    
    public abstract Region next ();
    
}
