/*
 * Hands out lines one at a time; Map's implementation returns null when none overlapping its
 * bounds remain.
 */
package ixmerix.map;

public interface LineIterator
{
    
    public abstract Line next ();
    
}
