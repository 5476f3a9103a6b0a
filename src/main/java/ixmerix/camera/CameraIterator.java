package ixmerix.camera;

/**
 * Forward iterator for cameras.
 */
public interface CameraIterator
{
    /**
     * Returns the next camera.
     * @return The next camera, <code>null</code> if no more cameras.
     */
    public abstract Camera next();
}
