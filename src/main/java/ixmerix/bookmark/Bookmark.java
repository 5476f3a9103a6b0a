/*
 * Holds a bookmark's name and one-character shortcut, and writes them to or reads them from a data
 * stream in two layouts: version 2 stores the name then the shortcut, version 1 stores only the
 * name.
 */
package ixmerix.bookmark;

import java.io.DataInput;
import java.io.DataOutput;

public class Bookmark
{
    public static final int MAX_NAME_LENGTH = 80;
    private String name;
    private char shortcut;
    
    public Bookmark(String inName, char inShortcut)
    {
	name = new String(inName);
	shortcut = inShortcut;
    }
    
    public Bookmark()
    {
	// The null character means no shortcut; find(char) in the manager never matches it.
	shortcut = '\0';
    }
    
    public void setName(String inName)
    {
	name = inName;
    }
    
    public String getName()
    {
	return name;
    }
    
    public void setShortcut(char inShortcut)
    {
        shortcut = inShortcut;
    }
    
    public char getShortcut()
    {
        return shortcut;
    }
    
    public void encode(DataOutput outputStream)
	throws Exception
    {
	outputStream.writeUTF(name);
	outputStream.writeChar(shortcut);
    }
    
    public void decodeV2(DataInput inputStream)
	throws Exception
    {
	name = inputStream.readUTF();
	shortcut = inputStream.readChar();
    }

    public void decodeV1(DataInput inputStream)
	throws Exception
    {
	name = inputStream.readUTF();
        shortcut = '\0';
    }    
}
