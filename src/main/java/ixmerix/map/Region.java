/*
 * Views one region record in the map byte array. It holds a region type id byte, a bounding
 * rectangle as four big-endian shorts (top, left, bottom, right), two start shorts, a point count
 * and the point data. Map's region iterator reuses one Region and calls loadBoundingRect on each
 * record, so the getters always read the last record loaded.
 */
package ixmerix.map;

import unnamed.PointDeltaIterator;

public class Region
{
    
    public final RegionType getRegionType () throws java.lang.Exception
    {
        
        return _map.getRegionType (_data [_offset]);
        
    }
    
    public final Rectangle getBoundingRect ()
    {
        
        return m_boundingRectangle;
        
    }
    
    public final PointIterator getPointIterator () throws java.lang.Exception
    {
        
        // Passes the shorts at record bytes 9–12, the position just past the 15-byte header, and
        // the count at bytes 13–14. Map also uses that count to step two bytes per entry.
        return new PointDeltaIterator (
            _data,
            (short)((_data [_offset + 9] << 8) | (_data [_offset + 10] & 0xff)),
            (short)((_data [_offset + 11] << 8) | (_data [_offset + 12] & 0xff)),
            _offset + 15,
            (short)((_data [_offset + 13] << 8) | (_data [_offset + 14] & 0xff)));
        
    }
    
    public Region (Map map, byte [] data)
    {
        
        _map = map;
        _data = data;
        _offset = 0;
        m_boundingRectangle = new Rectangle ();
        
    }
    
    public final void loadBoundingRect (int offset)
    {
        
        _offset = offset;

        m_boundingRectangle.set (
            ((short)( _data [_offset + 1] << 8 | (_data [_offset + 2] & 0xff))),
            ((short)( _data [_offset + 3] << 8 | (_data [_offset + 4] & 0xff))),
            ((short)( _data [_offset + 5] << 8 | (_data [_offset + 6] & 0xff))),
            ((short)( _data [_offset + 7] << 8 | (_data [_offset + 8] & 0xff))));
        
    }
    
    private Map         _map;
    private byte []     _data;
    private int         _offset;
    public  Rectangle   m_boundingRectangle;
    
}
