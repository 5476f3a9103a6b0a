/*
 * Turns raw map bytes into queries: a MapData source supplies byte slices, and the constructor
 * reads the header (id, version, zoom table, default zoom and location) from one of them. The
 * iterator factories walk the element slices and return only records whose point or bounding
 * rectangle falls in a given rectangle. Each iterator reuses one element object, so a returned
 * element is overwritten by the next call. The element classes call back into the type lookups
 * here, which index fixed-width tables of four-byte values read with readInt32. _id stays -1 until
 * a header loads, and the lookups refuse to work in that state.
 */
package ixmerix.map;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import unnamed.ByteSlice;
import unnamed.MapDataParser;

public class Map
{
    
    public static final byte FONTTYPE1                  = 0;
    public static final byte FONTTYPE2                  = 1;
    public static final byte FONTTYPE3                  = 2;
    public static final byte FONTTYPE4                  = 3;
    
    public static final byte MAPCOLOUR_WHITE            = 0;
    public static final byte MAPCOLOUR_RED              = 1;
    public static final byte MAPCOLOUR_RED_DELAY        = 2;
    public static final byte MAPCOLOUR_ORANGE_DELAY     = 3;
    public static final byte MAPCOLOUR_YELLOW_DELAY     = 4;
    public static final byte MAPCOLOUR_BLUE             = 5;
    public static final byte MAPCOLOUR_WATER            = 6;
    public static final byte MAPCOLOUR_CYAN             = 7;
    public static final byte MAPCOLOUR_DARK_GREEN       = 8;
    public static final byte MAPCOLOUR_NN_READ_BASE     = 9;
    public static final byte MAPCOLOUR_YELLOW           = 10;
    public static final byte MAPCOLOUR_YELLOW_GREEN     = 11;
    public static final byte MAPCOLOUR_LAND_MASS        = 12;
    public static final byte MAPCOLOUR_MOUNTAIN_MASS    = 13;
    public static final byte MAPCOLOUR_GREY             = 14;
    public static final byte MAPCOLOUR_BLACK            = 15;

    public static final byte ROUTETYPE_A                = 0;
    public static final byte ROUTETYPE_B                = 1;
    public static final byte ROUTETYPE_C                = 2;
    
    /**
     * Parses the given range with MapDataParser and builds a Map from it. An IOException from the
     * parser or from header loading is swallowed and yields null, so callers must check for null.
     */
    public static Map create (byte [] data, int offset, int length)
    {
        
        Map result = null;
        
        try
        {
            MapDataParser parser = new MapDataParser (data, offset, length);
            result = new Map (parser);
        }
        catch (IOException e)
        {
        }
        
        return result;
        
    }
    
    /**
     * Works like the range form, but gives MapDataParser two arrays; it also returns null on
     * IOException.
     */
    public static Map create (byte [] data, byte [] extra)
    {
        
        Map result = null;
        
        try
        {
            MapDataParser parser = new MapDataParser (data, extra);
            result = new Map (parser);
        }
        catch (IOException e)
        {
        }
        
        return result;
        
    }
    
    /**
     * Leaves _id and _versionId at -1 with no MapData attached; getMapBoundary then returns an
     * empty rectangle.
     */
    public Map ()
    {
    }
    
    /**
     * Reads the header at once. A header that is too short throws here, because DataInputStream
     * raises EOFException, a kind of IOException.
     */
    public Map (MapData mapData) throws java.io.IOException
    {
        
        _mapData = mapData;
        
        loadHeader (_mapData.getHeader ());
        
    }
    
    public int getId ()
    {
        
        return _id;
        
    }
    
    public int getVersionId ()
    {
        
        return _versionId;
        
    }
    
    /**
     * Walks the junction slice: a big-endian signed short count, then variable-length records. It
     * returns the next junction whose point lies in bounds, edges included.
     */
    public JunctionIterator getJunctionIterator (final Rectangle bounds) throws java.lang.Exception
    {
        
        final ByteSlice slice = _mapData.getJunctions ();
        
        return new JunctionIterator ()
        {
            public final Junction next ()
            {
                
                Junction result = null;
                
                while (_index < _count && null == result)
                {
                    _junction.loadMapPoint (_offset);
                    
                    // Each record is 8 bytes plus its caption length: the length byte, the
                    // caption, the type id, four point bytes and two offset bytes. A 5-byte
                    // caption moves 13 bytes ahead.
                    _offset += (8 + _data [_offset]);
                    
                    _index++;
                    
                    // Records outside bounds are skipped but still advance _index. The same
                    // Junction comes back every time, so its point changes on the next call.
                    if (true == _bounds.isIn (_junction.m_mapPoint))
                    {
                        result = _junction;
                    }
                    
                }
                
                return result;
                
            }
            private byte []     _data       = slice.data;
            private int         _offset     = slice.offset
                                              + 2;
            private int         _count      = (short)((_data [slice.offset] << 8)
                                              | (_data [slice.offset + 1] & 0xff));
            private int         _index      = 0;
            private Junction    _junction   = new Junction (Map.this, _data);
            // Copying bounds means later changes to the caller's rectangle do not affect this
            // iterator.
            private Rectangle   _bounds     = new Rectangle (bounds);
        };
        
    }
    
    /**
     * Walks the route slice, a short count followed by records. It returns the next route whose
     * bounding rectangle overlaps bounds; Rectangle.isIn(Rectangle) tests overlap, so partly
     * visible routes are included.
     */
    public RouteIterator getRouteIterator (final Rectangle bounds) throws java.lang.Exception
    {
        
        final ByteSlice slice = _mapData.getRoutes ();
        
        return new RouteIterator ()
        {
            public final Route next ()
            {
                
                Route result = null;
                int i;
                
                while (0 != _count && null == result)
                {
                    _route.loadBoundingRect (_o);
                    
                    // The point count at record bytes 13–14 fixes the record length: 15 header
                    // bytes plus two bytes per point. A count of 3 moves 21 bytes ahead.
                    i = (_data [_o + 13] << 8) | (_data [_o + 14] & 0xff);
                    
                    _o += 15 + (i << 1);
                    
                    if (true == _bounds.isIn (_route.m_boundingRectangle))
                    {
                        result = _route;
                    }
                    
                    // _count is the number of records not yet read. It drops whether or not the
                    // record matched, and the loop ends at zero.
                    _count--;
                    
                }
                
                return result;
                
            }
            
            private byte []     _data       = slice.data;
            private int         _o          = slice.offset + 2;
            private int         _count      = (short)((_data [slice.offset] << 8)
                                              | (_data [slice.offset + 1] & 0xff));
            private Rectangle   _bounds     = new Rectangle (bounds);
            private Route       _route      = new Route (Map.this, _data);
        };
        
    }
    
    /**
     * Same walk as the route iterator, over region records whose layout Region reads.
     */
    public RegionIterator getRegionIterator (final Rectangle bounds) throws java.io.IOException, java.lang.Exception
    {
        
        final ByteSlice slice = _mapData.getRegions ();
        
        return new RegionIterator ()
        {
            public final Region next ()
            {
                
                Region result = null;
                int i;
                
                while (0 != _count && null == result)
                {
                    _region.loadBoundingRect (_o);
                    
                    i = (_data [_o + 13] << 8) | (_data [_o + 14] & 0xff);
                    
                    _o += 15 + (i << 1);
                    
                    if (true == _bounds.isIn (_region.m_boundingRectangle))
                    {
                        result = _region;
                    }
                    
                    _count--;
                    
                }
                
                return result;
                
            }
            
            private byte []     _data     = slice.data;
            
            // Region records start 8 bytes further in than routes and lines. Those 8 bytes after
            // the count are the four shorts that getMapBoundary reads as the map boundary.
            private int         _o        = slice.offset + 2 + 8;
            private int         _count    = (short)((_data [slice.offset] << 8)
                                            | (_data [slice.offset + 1] & 0xff));
            
            private Region      _region   = new Region (Map.this, _data);

            private Rectangle   _bounds   = new Rectangle (bounds);
            
        };
        
    }
    
    /**
     * Same walk as the route iterator, over line records, with records starting right after the
     * two-byte count.
     */
    public LineIterator getLineIterator (final Rectangle bounds) throws java.io.IOException, java.lang.Exception
    {
        
        final ByteSlice slice = _mapData.getLines ();
        
        return new LineIterator ()
        {
            public final Line next ()
            {
                
                Line result = null;
                int i;
                
                while (0 != _count && null == result)
                {
                    _line.loadBoundingRect (_o);
                    
                    i = (_data [_o + 13] << 8) | (_data [_o + 14] & 0xff);
                    
                    _o += 15 + (i << 1);
                    
                    if (true == _bounds.isIn (_line.m_boundingRectangle))
                    {
                        result = _line;
                    }
                    
                    _count--;
                    
                }
                
                return result;
                
            }
            
            private byte []     _data   = slice.data;
            private int         _o      = slice.offset + 2;
            private int         _count  = (short)((_data [slice.offset] << 8)
                                          | (_data [slice.offset + 1] & 0xff));
            private Line        _line   = new Line (Map.this, _data);
            private Rectangle   _bounds = new Rectangle (bounds);
            
        };
        
    }
    
    /**
     * The symbol slice is laid out differently from the others. Its count is a four-byte value
     * read with readInt32, records start 4 bytes in, and the shared Symbol object is filled by
     * parse before its point is tested against bounds.
     */
    public SymbolIterator getSymbolIterator (final Rectangle bounds) throws java.lang.Exception
    {
        
        final ByteSlice slice = _mapData.getSymbols ();
        
        return new SymbolIterator ()
        {
            public final Symbol next ()
            {
                
                Symbol result = null;
                
                while (_index < _count && null == result)
                {
                    _symbol.parse (_o);
                    
                    // A record is 12 bytes plus the value of its first byte; a first byte of 6
                    // moves 18 bytes ahead.
                    _o += (12 + _data [_o]);
                    
                    _index++;
                    
                    if (true == _bounds.isIn (_symbol.m_mapPoint))
                    {
                        result = _symbol;
                    }
                    
                }
                
                return result;
                
            }
            
            private byte []     _data       = slice.data;
            private int         _o          = slice.offset + 4;
            private int         _count      = readInt32 (_data, slice.offset);
            private int         _index      = 0;
            private Symbol      _symbol     = new Symbol (Map.this, _data);
            private Rectangle   _bounds     = new Rectangle (bounds);
            
        };
        
    }
    
    /**
     * Computed on first call and cached, including the empty rectangle given when no header was
     * loaded. It reads four big-endian shorts at bytes 2–9 of the region slice as top, left,
     * bottom, right.
     */
    public Rectangle getMapBoundary ()
    {
        
        if (null == _mapBoundary)
        {
            if (-1 != _id)
            {
                byte [] data = _mapData.getRegions ().data;
                int offset = _mapData.getRegions ().offset;
                
                _mapBoundary = new Rectangle (
                    (short)(data [offset + 2] << 8
                    | (data [offset + 3] & 0xff)),
                    (short)(data [offset + 4] << 8
                    | (data [offset + 5] & 0xff)),
                    (short)(data [offset + 6] << 8
                    | (data [offset + 7] & 0xff)),
                    (short)(data [offset + 8] << 8
                    | (data [offset + 9] & 0xff)));
            }
            else
            {
                _mapBoundary = new Rectangle ();
            }
        }
        
        return _mapBoundary;
        
    }
    
    /**
     * Levels are numbered from 1, so level 1 reads _zoomLevels[0] and the valid range is 1 to
     * getMaxZoomLevel(). Other values throw ArrayIndexOutOfBoundsException.
     */
    public int getUnitZoomLevel (int level)
    {
        
        return _zoomLevels [level - 1];
        
    }
    
    public int getMaxZoomLevel ()
    {
        
        return _zoomLevels.length;
        
    }
    
    public int getDefaultZoomLevel ()
    {
        
        return _defaultZoomLevel;
        
    }
    
    public Point getDefaultMapLocation ()
    {
        
        // Returns a copy, so callers may move it without changing the stored default.
        return new Point (_defaultMapLocation);
        
    }
    
    // Reads four bytes, least significant first; a negative top byte negates the lower three bytes' value
    public static int readInt32 (byte [] data, int offset)
    {
        
        int b0 = data [offset];
        
        if (0 > b0)
        {
            b0 = 256 + b0;
        }
        
        int b1 = data [offset + 1];
        
        if (0 > b1)
        {
            b1 = 256 + b1;
        }
        
        int b2 = data [offset + 2];
        
        if (0 > b2)
        {
            b2 = 256 + b2;
        }
        
        // Bytes 0x10 0x27 0x00 0x00 give 16 + 39·256 = 10000 here; the top byte is 0, so nothing
        // changes after this.
        int value = b0 + (b1 << 8) + (b2 << 16);
        
        int b3 = data [offset + 3];
        
        if (0 > b3)
        {
            value = -value;
        }
        
        // The top byte stays signed, and its value shifted by 24 is added as is. Bytes 05 00 00 FF
        // give -5 + (-1 << 24) = -16777221.
        return (value + (b3 << 24));
        
    }
    
    /**
     * Region types are consecutive four-byte values after a 4-byte prefix; id 3 reads at
     * slice.offset + 16. The call throws when no header was loaded, the id is negative or the id
     * exceeds slice.length.
     */
    public final RegionType getRegionType (byte regionTypeId) throws java.lang.Exception
    {
        
        ByteSlice   slice  = _mapData.getRegionTypes ();
        int         offset = slice.offset + 4;
        
        if (-1 == _id || 0 > regionTypeId || slice.length < regionTypeId)
        {
            throw new java.lang.Exception ("Bad region type index or invalid map data");
        }
        
        return new RegionType ((byte)readInt32 (slice.data, offset + regionTypeId * 4));
        
    }
    
    public final RouteType getRouteType (byte routeTypeId) throws java.lang.Exception
    {
        
        ByteSlice slice  = _mapData.getRouteTypes ();
        // Entries are found from the slice end. Id 0 uses the final 16 bytes, and each higher id
        // starts 80 bytes earlier, so id 1 begins 96 bytes before the end. Its first two four-byte
        // values become the outer and inner colours.
        int     offset   = slice.offset + slice.length - 16 - 5 * 16 * routeTypeId;
        
        // Throws when no header was loaded, the id is negative or the id is above half the slice
        // length in bytes.
        if (-1 == _id || 0 > routeTypeId || slice.length / 2 < routeTypeId)
        {
            throw new java.lang.Exception ("Bad route type index or invalid map data");
        }
        
        return new RouteType (
            (byte)readInt32 (slice.data, offset),
            (byte)readInt32 (slice.data, offset + 4));
        
    }
    
    public final LineType getLineType (byte lineTypeId) throws java.lang.Exception
    {
        
        ByteSlice   slice  = _mapData.getLineTypes ();
        int         offset = slice.offset + 4;
        
        if (-1 == _id || 0 > lineTypeId || slice.length / 2 < lineTypeId)
        {
            throw new java.lang.Exception ("Bad line type index or invalid map data");
        }
        
        // Each line type takes two four-byte values, so the id is doubled to index them. Id 3
        // reads at slice.offset + 28 and + 32.
        lineTypeId *= 2;

        return new LineType (
            (byte)readInt32 (slice.data, offset + lineTypeId * 4),
            (byte)readInt32 (slice.data, offset + (lineTypeId + 1) * 4));

    }
    
    public final JunctionType getJunctionType (byte junctionTypeId) throws java.lang.Exception
    {
        
        ByteSlice   slice  = _mapData.getJunctionTypes ();
        int         offset = slice.offset + 4;
        
        if (-1 == _id || 0 > junctionTypeId || slice.length / 3 < junctionTypeId)
        {
            throw new java.lang.Exception ("Bad line type index or invalid map data");
        }
        
        // Moves 96 bytes per id and counts id 0 as one step, so id 0 starts at slice.offset + 100.
        // The three values come from +0, +4 and +12; +8 is not read.
        offset += 24 * 4 * (junctionTypeId + 1);
        
        return new JunctionType (
            (byte)readInt32 (slice.data, offset),
            (byte)readInt32 (slice.data, offset + 4),
            (byte)readInt32 (slice.data, offset + 12));

    }
    
    public final SymbolType getSymbolType (byte symbolTypeId) throws java.lang.Exception
    {
        
        ByteSlice   slice  = _mapData.getSymbolTypes ();
        int         offset = slice.offset + 4;
        
        if (-1 == _id || 0 > symbolTypeId || slice.length / 4 < symbolTypeId)
        {
            throw new java.lang.Exception ("Bad symbol type index or invalid map data");
        }
        
        // Id 0 gives 28·4 = 112, so reads start at slice.offset + 116, and each further id adds
        // 140. The values at +0, +4, +8 and +16 go to SymbolType in that order.
        offset += 28 * (5 * (symbolTypeId + 1) - 1);

        return new SymbolType (
            (byte)readInt32 (slice.data, offset),
            (byte)readInt32 (slice.data, offset + 4),
            (byte)readInt32 (slice.data, offset + 8),
            (byte)readInt32 (slice.data, offset + 16));
        
    }
    
    /**
     * Reads big-endian through DataInputStream, in this order: id, version, a zoom count byte,
     * that many shorts, a default zoom byte, then x and y as ints truncated to short. Missing
     * bytes throw EOFException, which passes out to the constructor.
     */
    private void loadHeader (final ByteSlice slice) throws java.io.IOException
    {
    
        ByteArrayInputStream    byteStream;
        DataInputStream         dataStream;
        
        byteStream  = new ByteArrayInputStream (slice.data, slice.offset, slice.length);
        dataStream  = new DataInputStream (byteStream);
        
        _id         = dataStream.readInt ();
        _versionId  = dataStream.readInt ();
        
        _zoomLevels = new short [dataStream.readByte ()];
        
        for (byte i = 0; i < _zoomLevels.length; i++)
        {
            _zoomLevels [i] = dataStream.readShort ();
        }
        
        _defaultZoomLevel = dataStream.readByte ();
        
        _defaultMapLocation.setXY ((short)dataStream.readInt (), (short)dataStream.readInt ());
        
        // Closing a byte-array stream releases nothing, so an IOException here is ignored.
        try
        {
            dataStream.close ();
        }
        catch (IOException e)
        {
        }
        
    }
    
    /**
     * -1 marks a Map without a loaded header. While it holds, the type lookups throw and
     * getMapBoundary returns an empty rectangle.
     */
    private int         _id                 = -1;
    private int         _versionId          = -1;
    
    /**
     * Null until getMapBoundary first fills it.
     */
    private Rectangle   _mapBoundary;
    
    /**
     * Null until loadHeader runs; getUnitZoomLevel and getMaxZoomLevel need it set.
     */
    private short []  _zoomLevels        = null;
    private Point     _defaultMapLocation = new Point ();
    private int       _defaultZoomLevel   = 1;
    
    private MapData _mapData;
    
    
}
