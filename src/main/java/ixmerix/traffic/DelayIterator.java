/*
 * Yields delays one at a time; TrafficManager's implementation returns null once exhausted.
 */
package ixmerix.traffic;

public interface DelayIterator
{
    Delay next();
}
