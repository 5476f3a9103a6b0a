/*
 * Supplies the byte ranges Map reads from: the header, five type tables and five element lists.
 * Each is a ByteSlice whose data, offset and length fields Map indexes directly.
 */
package ixmerix.map;

import unnamed.ByteSlice;

public interface MapData
{
    
    public ByteSlice getHeader ();
    
    public ByteSlice getRegionTypes ();
    public ByteSlice getJunctionTypes ();
    public ByteSlice getLineTypes ();
    public ByteSlice getRouteTypes ();
    public ByteSlice getSymbolTypes ();
    
    public ByteSlice getRegions ();
    public ByteSlice getJunctions ();
    public ByteSlice getLines ();
    public ByteSlice getRoutes ();
    public ByteSlice getSymbols ();
    
}
