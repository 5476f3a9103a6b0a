/*
 * Hands out junctions one at a time; Map's implementation returns null once no record inside its
 * bounds is left.
 */
package ixmerix.map;

public interface JunctionIterator
{
    
    public abstract Junction next () throws java.lang.Exception;
    
}
