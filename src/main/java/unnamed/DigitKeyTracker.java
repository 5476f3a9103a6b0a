/*
 * Tracks which digit keys '0' to '9' are down and when each was pressed. getHeldKey picks a key
 * held long enough and latches it in currentKey until that key is released. Presses made before
 * the latest release no longer qualify. Callers read currentKey, currentSince and released
 * directly.
 */
package unnamed;

final public class DigitKeyTracker
{
    /**
     * Indexed by key minus '0', so a char outside '0'..'9' makes press and release throw
     * ArrayIndexOutOfBoundsException. An entry of 0 means the key is up.
     */
    private char[] keys;
    private long[] keyTimes;
    public char currentKey;
    public long currentSince;
    /**
     * Presses at or before this time are ignored by getHeldKey.
     */
    private long releaseTime;
    public boolean released;
    private int pressedCount;

    public DigitKeyTracker()
    {
        this.keys = new char[10];
        this.keyTimes = new long[10];
        
        this.reset();
    }
    
    final public synchronized void press(final char key)
    {
        this.keys[key - '0'] = key;
        this.keyTimes[key - '0'] = System.currentTimeMillis();
        this.pressedCount++;
    }
    
    final public synchronized void release(final char key)
    {
        // Only a key recorded as down decrements the count, so releasing a key that was never
        // pressed leaves the count unchanged.
        if (0 != this.keys[key - '0'])
            this.pressedCount--;
        
        this.keys[key - '0'] = 0;
        this.keyTimes[key - '0'] = 0;
        if (key == this.currentKey)
        {
            this.currentKey = 0;
            this.currentSince = 0;
            // releaseTime is taken only on the first such release since the last scan, because
            // released stays true until getHeldKey runs again.
            if (false == this.released)
            {
                this.releaseTime = System.currentTimeMillis();
                this.released = true;
            }
        }
    }
    
    final public synchronized boolean isAnyPressed()
    {
        boolean result = false;
        
        if (0 != this.pressedCount)
            result = true;
        
        return result;
    }
    
    final public synchronized char getHeldKey(final int timeout)
    {
        if (0 == this.currentKey)
        {
            char curKey = 0;
            long curTime = 0;
            final long time = System.currentTimeMillis();
            // Picks the newest press that is after releaseTime and held for at least timeout ms.
            // For example, with releaseTime 1000, time 1700 and timeout 500, a key pressed at 1200
            // qualifies (1700-1200=500) but one pressed at 1300 (400) does not.
            for (int i = 0; i != this.keys.length; i++)
                if (   0 != this.keys[i]
                    && this.keyTimes[i] > this.releaseTime
                    && time - this.keyTimes[i] >= timeout
                    && this.keyTimes[i] > curTime)
                {
                    curKey = this.keys[i];
                    curTime = this.keyTimes[i];
                }
            this.currentKey = curKey;
            this.currentSince = curTime;
            // Cleared on every scan, even when no key qualified and currentKey stays 0.
            this.released = false;
        }
        return this.currentKey;
    }
    
    /**
     * Marks released, so a following release of the latched key keeps this time instead of
     * recording its own.
     */
    final public void setReleaseTime(final long time)
    {
        this.released = true;
        this.releaseTime = time;
    }
    
    final public void reset()
    {
        for (int i = 0; i != this.keys.length; i++)
        {
            this.keys[i] = 0;
            this.keyTimes[i] = 0;
        }
        this.currentKey = 0;
        this.currentSince = 0;
        this.released = false;
        this.releaseTime = 0;
        this.pressedCount = 0;
    }
}
