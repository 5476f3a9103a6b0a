package ixmerix.map;

// An interface used to iterate across symbols in the map.
public interface SymbolIterator 
{
	// Returns the next symbol in the map.
	public Symbol next();
}
