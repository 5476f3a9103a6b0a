/*
 * Keeps the ordered bookmark list and an optional home bookmark, shared through one static
 * instance, and persists them as one byte record. add refuses duplicate names and takes over a
 * clashing shortcut. save writes each entry as a home flag, its class name and its own fields, and
 * load reads that record back, moving a record kept under the older name into the newer layout.
 */
package ixmerix.bookmark;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import ixmerix.rms.Utility;

public class BookmarkManager
{
    private Vector bookmarks;
    private Bookmark home;

    private static BookmarkManager instance = new BookmarkManager();
    
    public static BookmarkManager getManager()
    {
	synchronized (instance)
        {
            return instance;
	}
    }
    
    public BookmarkManager()
    {
	bookmarks = new Vector();
	home = null;
    }
    
    public BookmarkManager(BookmarkManager manager)
    {
	home = null;
	bookmarks = new Vector();
	assign(manager);
    }
    
    /**
     * Shallow copy: the same Bookmark objects are shared with the source, and home is kept only if
     * the source's home is one of its listed entries, compared by identity.
     */
    public void assign(BookmarkManager manager)
    {
	home = null;
	bookmarks.removeAllElements();
	Bookmark tempHomeBookmark = manager.getHome();
	int count = manager.bookmarks.size();
	for (int i = 0; i < count; i++)
        {
	    Bookmark tempBookmark = (Bookmark)manager.bookmarks.elementAt(i);
	    bookmarks.addElement(tempBookmark);
	    if (tempHomeBookmark == tempBookmark)
	    {
		home = tempBookmark;
	    }
	}
    }

    public BookmarkManager copy()
    {
	return (new BookmarkManager(this));
    }
    
    public Bookmark getBookmark(int index)
    {
	return (Bookmark)bookmarks.elementAt(index);
    }
    
    public int getBookmarkCount()
    {
	return bookmarks.size();
    }
    
    public Bookmark find(String name)
    {
	Bookmark bookmark = null;
	// Stops at the first exact, case-sensitive match; returns null if none.
	for (int i = 0; (i < bookmarks.size()) && (null == bookmark); i++)
        {
	    Bookmark curBookmark = (Bookmark)bookmarks.elementAt(i);
	    if (0 == curBookmark.getName().compareTo(name))
	    {
		bookmark = curBookmark;
	    }
	}
	return bookmark;
    }

    public Bookmark find(char shortcut)
    {
	if (shortcut == '\0')
        {
	    return null;
	}
	Bookmark bookmark = null;
	for (int i = 0; (i < bookmarks.size()) && (null == bookmark); i++)
        {
	    Bookmark curBookmark = (Bookmark)bookmarks.elementAt(i);
	    if (curBookmark.getShortcut() == shortcut)
	    {
		bookmark = curBookmark;
	    }
	}
	return bookmark;
    }
    
    public void delete(String name)
    {
        // A missing name gives find a null, which removeElement cannot remove, so unknown names
        // throw.
        if (false == bookmarks.removeElement(find(name)))
        {
            throw new RuntimeException("bad bookmark");
        }
        // Checked after removal: home still points at the removed object, so its name still
        // matches.
        if (true == isHome(name))
        {
            home = null;
	}
    }
    
    public boolean isHome(String name)
    {
        if ((null != home) && (0 == home.getName().compareTo(name)))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * A null name clears the home; an unknown name throws and leaves home unchanged.
     */
    public void setHome(String name)
    {
	Bookmark bookmark = null;
	if (null != name)
        {
	    bookmark = find(name);
	    if (null == bookmark)
	    {
		throw new RuntimeException("bad bookmark");
	    }
	}
	home = bookmark;
    }
    
    public boolean hasHome()
    {
	if (null != home)
	{
            return true;
	}
        else
        {
	    return false;
	}
    }
    
    public Bookmark getHome()
    {
	return home;
    }
    
    public boolean add(Bookmark newBookmark, boolean bHome)
    {
	boolean success = (null == find(newBookmark.getName()));
	if (true == success)
        {
	    Bookmark curBookmark = null;
	    // Only the first bookmark holding the same shortcut is cleared, e.g. an existing "Work"
	    // with 'w' loses it when "Walk" is added with 'w'.
	    for (int i = 0; i < getBookmarkCount(); i++)
	    {
		curBookmark = getBookmark(i);
		if (curBookmark.getShortcut() == newBookmark.getShortcut())
		{
		    curBookmark.setShortcut('\0');
		    break;
		}
	    }
	    bookmarks.addElement(newBookmark);
	    if (true == bHome)
	    {
		home = newBookmark;
	    }
	}
	return success;
    }
    
    public boolean save()
    {
        boolean bSuccess = false;
        
        try
        {
            byte[] bookmarkData = encodeBookmarks();
            // Any encoding or storage exception is swallowed and reported as false.
            bSuccess = Utility.writeRMS(bookmarkData, "bookmarks2");
             
        } catch (Exception e)
        {
        }
        return bSuccess;
    }
    
    public boolean load()
    {
	boolean success = false;
	try
        {
            byte [] data;
            // A record under the older name is decoded with the version 1 layout, deleted and
            // re-saved in the version 2 layout; if that save fails the original bytes are written
            // back so the data is kept.
            if ((data = Utility.readRMS("bookmarks")) != null)
            {
                decodeBookmarks(data, "bookmarks");
                Utility.deleteRMS("bookmarks");
                if (false == save())
                {
                    Utility.writeRMS(data, "bookmarks");
                }
            }
            else
            {
                data = Utility.readRMS("bookmarks2");
                decodeBookmarks(data, "bookmarks2");
            }
            
            // Reached only if nothing above threw; a failed re-save during migration still counts
            // as success.
            success = true;
            
        } catch (Exception e)
        {
        }
        
	return success;
    }
    
    private void decodeBookmarks(byte[] data, String rmsName)
        throws Exception
    {
        Vector tempBookmarks = new Vector();
        Bookmark tempHome = null;
	// Entries are collected in temporaries and installed only at the end, so a failure partway
	// leaves the current list and home as they were.
	DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));
	while (0 < inputStream.available())
	{
	    boolean isHome = inputStream.readBoolean();
	    String classname = inputStream.readUTF();
            // The stored class name is instantiated by reflection, which needs a public
            // no-argument constructor on each Bookmark subclass.
            Bookmark bookmark = (Bookmark)(Class.forName(classname).newInstance());
            if (rmsName == "bookmarks")
            {
                bookmark.decodeV1(inputStream);
            }
            else if (rmsName == "bookmarks2")
            {
                bookmark.decodeV2(inputStream);
            }
            
            tempBookmarks.addElement(bookmark);
            if (true == isHome)
	    {
		tempHome = bookmark;
	    }
	}
        home = tempHome;
        bookmarks = tempBookmarks;
    }
    
    private byte[] encodeBookmarks()
	throws Exception
    {
	ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	DataOutputStream outputStream = new DataOutputStream(byteStream);
	Bookmark currentBookmark;
	int bookmarkCount = bookmarks.size();
	for (int i = 0; i < bookmarkCount; i++)
	{
	    currentBookmark = (Bookmark)bookmarks.elementAt(i);
	    // The home flag is set by identity, so only the home object itself, if listed, is marked.
	    outputStream.writeBoolean(home == currentBookmark);
            outputStream.writeUTF(currentBookmark.getClass().getName());
	    currentBookmark.encode(outputStream);
	}
	return byteStream.toByteArray();
    }
}
