package ixmerix;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import ixmerix.map.Map;
import ixmerix.map.Symbol;
import ixmerix.map.SymbolIterator;

/**
 * Form where the user types the start of a place name and picks from matching place symbols. A
 * worker thread polls the text field and searches once typing pauses, keeping the choices sorted
 * and symbolIndices parallel to them.
 */
public class GotoScreen
    extends Form
    implements CommandListener, Runnable
{
    // This is the title for the form
    public static final String TITLE = "Go To";

    // The text that labels the choices group of radio buttons
    private static final String choiceLabel = null;

    // Commands
    private static final Command okCommand     = new Command( "Ok", Command.OK, 1 );
    private static final Command cancelCommand = new Command( "Cancel", Command.BACK, 2 );

    // The group of radio buttons that displays the matching place names
    private ChoiceGroup choices = null;

    // The text field into which user names the things to find
    private TextField input = null;

    // Screen's map
    private Map map = null;

    // screen sporting the map we came from
    private MapScreen mapScreen = null;

    // Our listener
    private ScreenListener listener = null;

    // Tracks changes in name we're looking for
    private String lastQuery = "";

    // true if thread is finished
    private boolean finished = false;

    // Array of indices of symbols in vector that we've matched
    private Vector symbolIndices = new Vector();

    // Time of last change in text field
    private long lastChangeTime = 0;

    // true if we have run search since last change in text box
    private boolean searchDone = false;

    // index within form of ChoiceGroup
    private int listIndex = -1;

    // Display we're running on
    private Display display = null;

    // Constructor
    public GotoScreen( ScreenListener listener, MapScreen mapScreen,
                       Display display )
    {
        super( GotoScreen.TITLE );

        this.map = mapScreen.getMap();
        this.mapScreen = mapScreen;
        this.listener  = listener;
        this.display = display;

        // Add an edit field to the Form
        this.input = new TextField( GotoScreen.TITLE, null, 32, TextField.ANY );
        // Queries are limited to 32 characters.
        this.append( this.input );

        // Create the choice group; it is appended once there are matches
        this.choices = new ChoiceGroup( GotoScreen.choiceLabel, Choice.EXCLUSIVE );
        // -1 means the choice group is not currently in the form.
        this.listIndex = -1;

        // Add the command buttons
        addCommand( okCommand );
        addCommand( cancelCommand );

        // Listen for commands
        setCommandListener( this );

        // Start the thread that populates the list and searches
        startWorker();
    }

    // Command handling
    public void commandAction( Command aCommand, Displayable d )
    {
        // Determine which command was pressed
        if ( aCommand == GotoScreen.okCommand )
        {
            // Double-check that an item was selected
            if ( this.choices.getSelectedIndex() != -1 )
            {
                // Sets finished and wakes the worker so it leaves its loop.
                stopWorker();

                // Change the map location to the desired symbol location
                int symbolIndex = ((Integer)this.symbolIndices.elementAt( this.choices.getSelectedIndex() )).intValue();

                try
                {
                    // The symbol is found again by stepping the iterator the stored number of
                    // times. This relies on the iterator yielding symbols in the same order as
                    // during the search.
                    SymbolIterator iter = map.getSymbolIterator( map.getMapBoundary() );
                    Symbol symbol;

                    for ( int a = 0; a < symbolIndex; a++ )
                        iter.next();

                    symbol = iter.next();
                    this.mapScreen.centre( symbol );
                    this.listener.screenComplete( false );
                }
                catch ( Exception e )
                {
                    // The alert returns to this form when dismissed. The worker is restarted
                    // because it was stopped above.
                    this.display.setCurrent( new Alert( TITLE, "TrafficTV was not able to locate " +
                                                        this.choices.getString(this.choices.getSelectedIndex()), null, AlertType.ERROR ), this );
                    startWorker( );
                }
            }
        }
        else if ( aCommand == GotoScreen.cancelCommand )
        {
            stopWorker();
            this.listener.screenComplete( false );
        }
    }

    // Thread run method
    public void run()
    {
        // Debounce: a search runs only after the query has stayed unchanged for over a second.
        // Typing "ab" at t=0 gives a search at about t=1100 with 100 ms polling.
        while ( !finished )
        {
            try
            {
                // Get the current query
                String thisQuery = this.input.getString().toLowerCase();

                // Repopulate the list if the query has changed
                if ( !this.lastQuery.equals( thisQuery ) )
                {
                    // The query has changed so remember the new query and
                    // note the time
                    this.lastQuery = thisQuery;
                    this.lastChangeTime = System.currentTimeMillis();
                    this.searchDone = false;
                }
                else if ( ( System.currentTimeMillis() - this.lastChangeTime ) > 1000 )
                {
                    // searchDone limits this to one search per pause in typing.
                    if ( !this.searchDone )
                    {
                        // Refresh the list of matches, as no change to the current one was received
                        // for more than a second
                        this.searchDone = true;
                        refreshMatches( this.lastQuery );
                    }
                }

                // Pause the thread
                synchronized(this)
                {
                    // Waiting while holding the monitor lets stopWorker's notify end the pause
                    // early.
                    this.wait( 100 );
                }
            }
            catch ( Exception e )
            {
            }
        }
    }

    // Start the worker thread
    private void startWorker()
    {
        // Each call starts a new thread. Only the one stop in commandAction precedes the restart.
        this.finished = false;
        (new Thread(this)).start();
    }

    // Stop the worker thread
    private void stopWorker()
    {
        this.finished = true;
        synchronized(this)
        {
            this.notify();
         }
     }

    // Populate the choice group
    private void refreshMatches( String query ) throws Exception
    {
        Vector matches = new Vector();

        // Remove the current matches
        if ( this.listIndex != -1 )
        {
            this.delete(this.listIndex);
            this.listIndex = -1;
        }
        // symbolIndices and the choice items must always be cleared and refilled together, since
        // they are matched by position.
        this.symbolIndices.removeAllElements();
        this.choices.deleteAll();

        // Create some variables that will be used during the search
        int insertIndex;

        // Set up an envelope that encloses the entire data range
        try
        {
            // Find all symbols that start with the query
            Symbol symbol;
            // Counts every symbol, not only place symbols, so that it matches the iterator
            // position used in commandAction.
            int index = 0;
            SymbolIterator iter = this.map.getSymbolIterator( map.getMapBoundary() );
            StringBuffer caption = new StringBuffer();
            String captionText;

            // Don't bother searching if no query is entered
            if ( query.length() != 0 )
            {
                // Search the map for appropriate string
                while ( null != (symbol = iter.next() ))
                {
                    if ( symbol.isPlaceSymbol() )
                    {
                        symbol.getCaption( caption );
                        captionText = caption.toString();
                        if ( ( captionText != null ) &&
                             ( captionText.length() != 0 ) &&
                             ( captionText.toLowerCase().startsWith( query )) )
                        {
                            // Check the current list
                            insertIndex = findInsertIndex( matches, captionText.toLowerCase() );
                            // Both vectors take the same index so they stay parallel and sorted by
                            // lower-cased caption. A duplicate caption goes in front of its equal.
                            this.symbolIndices.insertElementAt( new Integer( index ), insertIndex );
                            matches.insertElementAt( captionText, insertIndex );
                        }
                    }
                    index++;
                }
            }
        }
        catch ( Exception e )
        {
            // Any failure while searching yields no matches rather than a partial list.
            matches.removeAllElements();
            this.symbolIndices.removeAllElements();
        }

        // Add the new matches
        if ( matches.size() > 0 )
        {
            for ( int a = 0; a < matches.size(); a++ )
                this.choices.append( (String)matches.elementAt(a), null );

            // Select the first item
            this.choices.setSelectedIndex( 0, true );
            // append returns the item's position in the form, which is kept so the group can be
            // deleted later.
            this.listIndex = this.append( this.choices );
        }
    }

    // Binary search to find a matching element or the index at which it should be placed
    // if it is missing
    private static int findInsertIndex( Vector matches, String searchFor )
    {
        // Binary search over lower-cased captions returning where searchFor belongs. For
        // ["Bath","Leeds","York"] and "m": mid=1 gives low=2, then mid=2 gives high=1, so the
        // result is 2.
        int searchLow = 0;
        int searchMid;
        int searchHigh = matches.size() - 1;
        int result = -1;
        int compareResult;

        if ( matches.size() > 0 )
        {
            while ( ( result == -1 ) && ( searchLow <= searchHigh ) )
            {
                searchMid = (searchLow + searchHigh) / 2;
                compareResult = searchFor.compareTo( ((String)matches.elementAt( searchMid )).toLowerCase() );
                if ( compareResult > 0 )
                {
                    searchLow = searchMid + 1;
                    if ( searchLow > searchHigh ) result = searchMid + 1;
                }
                else if ( compareResult < 0 )
                {
                    searchHigh = searchMid - 1;
                    if ( searchLow > searchHigh ) result = searchMid;
                }
                else
                {
                    result = searchMid; // its equal
                }
            }
        }

        // The result is still -1 only when matches is empty.
        if ( result == -1 )
            result = 0; // Insert item at start

        return result;
    }
}
