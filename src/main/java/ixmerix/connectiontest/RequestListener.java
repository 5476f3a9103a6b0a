/*
 * Receives step progress counts and the final connection test result.
 */
package ixmerix.connectiontest;

public interface RequestListener
{
    public void testsCompleted(Result r);


    public void progress(int current);
}
