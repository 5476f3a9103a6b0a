package ixmerix.map;

/**
 * Minimum and maximum helpers for short and int values; Rectangle's overlap test uses the int
 * forms. On equal inputs each returns b, which has the same value.
 */
public class Sum
{
    
    public static short min (short a, short b)
    {
        
        return (a < b) ? a : b;
        
    }
    
    public static short max (short a, short b)
    {
        
        return (a < b) ? b : a;
        
    }
    
    public static int min (int a, int b)
    {
        
        return (a < b) ? a : b;
        
    }
    
    public static int max (int a, int b)
    {
        
        return (a < b) ? b : a;
        
    }
    
}
