package ixmerix.map;

/**
 * Hands out routes one at a time; Map's implementation returns null when none overlapping its
 * bounds remain.
 */
public interface RouteIterator
{
    
    public abstract Route next ();
    
}
