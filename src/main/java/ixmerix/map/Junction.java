/*
 * Reads one junction record out of a shared map byte array at a movable offset. The record holds a
 * caption length byte, that many caption bytes, a junction type id byte, a big-endian x and y, and
 * two signed offset bytes. loadMapPoint must run first: it sets the offset and fills the reused
 * point, and the other getters then read that same record. The type id is resolved through
 * Map.getJunctionType.
 */
package ixmerix.map;

public class Junction
{
    
    public final Point getMapPoint ()
    {
        
        return m_mapPoint;
        
    }
    
    public final void getMapOffset (Point offset)
    {
        
        // The two offset bytes follow the four point bytes and are each widened from a signed byte
        // to a short. With a 3-byte caption they sit at record bytes 9 and 10.
        int index = _offset + _data [_offset] + 6;
        offset.setXY ((short)_data [index], (short)_data [index + 1]);
        
    }
    
    public final JunctionType getJunctionType () throws java.lang.Exception
    {
        
        int i = _offset + _data [_offset] + 1;
        return _map.getJunctionType (_data [i]);
        
    }
    
    public final void getCaption (StringBuffer caption)
    {
        
        // The buffer is emptied first, so it holds only this caption, one char per data byte.
        caption.setLength (0);
        
        for (int i = 0, length = _data [_offset]; i < length; i++)
        {
            caption.append ((char)_data [_offset + 1 + i]);
        }
        
    }
    
    public Junction (Map map, byte [] data)
    {
        
        _map = map;
        _data = data;
        _offset = 0;
        m_mapPoint = new Point ();
        
    }
    
    public final void loadMapPoint (int offset)
    {
        
        _offset = offset;
        
        // The point comes after the length byte, the caption and the one type byte, as two
        // big-endian signed shorts, x then y. It overwrites the shared m_mapPoint that earlier
        // callers may still hold.
        int i = _offset + _data [_offset] + 2;

        m_mapPoint.setXY (
            (short)((_data [i] << 8) | (_data [i + 1] & 0xff)),
            (short)((_data [i + 2] << 8) | (_data [i + 3] & 0xff)));
        
    }
    
    private Map         _map;
    private byte []     _data;
    private int         _offset;
    public  Point       m_mapPoint;
    
    
}
