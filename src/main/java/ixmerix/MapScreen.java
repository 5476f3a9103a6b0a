package ixmerix;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixmerix.bookmark.Bookmark;
import ixmerix.bookmark.BookmarkManager;
import ixmerix.bookmark.CameraBookmark;
import ixmerix.bookmark.MapBookmark;
import ixmerix.camera.Camera;
import ixmerix.camera.CameraIterator;
import ixmerix.camera.CameraManager;
import ixmerix.gfx.GraphicsEx;
import ixmerix.map.Junction;
import ixmerix.map.JunctionIterator;
import ixmerix.map.JunctionType;
import ixmerix.map.Line;
import ixmerix.map.LineIterator;
import ixmerix.map.Map;
import ixmerix.map.Point;
import ixmerix.map.PointIterator;
import ixmerix.map.Rectangle;
import ixmerix.map.Region;
import ixmerix.map.RegionIterator;
import ixmerix.map.Route;
import ixmerix.map.RouteIterator;
import ixmerix.map.Symbol;
import ixmerix.map.SymbolIterator;
import ixmerix.map.SymbolType;
import ixmerix.settings.Settings;
import ixmerix.settings.SettingsManager;
import ixmerix.theme.ThemeManager;
import ixmerix.traffic.Delay;
import ixmerix.traffic.DelayIterator;
import ixmerix.traffic.TrafficManager;

import unnamed.DigitKeyTracker;

/**
 * The main screen: the map with the traffic delays and cameras on it
 */
public class MapScreen
    extends GenericCanvas
    implements ScreenListener, MenuListener
{
    // Items of the pop-up menu, in the order menuSelected handles them
    private static final String[] menuTitles =
    {
        "Map", "Refresh", CameraScreen.TITLE, GotoScreen.TITLE, AddBookmarkScreen.TITLE,
        OrganiseBookmarkScreen.TITLE, SettingScreen.TITLE, ThemeScreen.TITLE, HelpScreen.TITLE,
        "Subscriptions", "Exit"
    };

    // Soft key codes of the handsets
    private static final int SOFTKEY_LEFT  = -6;
    private static final int SOFTKEY_RIGHT = -7;

    // How long a digit must be held to open its bookmark (ms)
    private static final int SHORTCUT_HOLD_TIME = 1000;

    // How long a flashing delay stays on or off (ms)
    private static final int BLINK_TIME = 500;

    // Unit steps of the eight delay arrow directions, clockwise from up
    private static final int[] ARROW_X = { 0, 1, 1, 1, 0, -1, -1, -1 };
    private static final int[] ARROW_Y = { -1, -1, 0, 1, 1, 1, 0, -1 };

    // The map shown, its zoom level and the map point in the middle of the screen
    private Map   map;
    /**
     * Kept between 1 and map.getMaxZoomLevel() by zoom(); it picks the map units per screen pixel
     * through map.getUnitZoomLevel.
     */
    private int   zoomLevel;
    private Point centre = new Point();

    // Time of the last refresh (0: none yet) and whether it brought traffic
    private long    refreshTime;
    /**
     * setRefreshTime clears this, so setSuccessfulRefresh(true) must come after it for the refresh
     * time to be drawn in black.
     */
    private boolean successfulRefresh;

    // Blink state of flashing delays
    private boolean blinkOn = true;
    /**
     * Starts at 0, so the first updateStatus call at least BLINK_TIME in toggles the blink at
     * once.
     */
    private long    lastBlinkTime;

    // The menu key pressed on the map (0: none), opening the menu when released
    private int menuKey;

    // Digit keys held down, for the bookmark shortcuts
    private DigitKeyTracker digitKeys = new DigitKeyTracker();

    // Point buffers used while drawing
    private int[] pointsX = new int[64];
    /**
     * Shared by every shape: the points are valid only until the next loadPoints call. They grow
     * by doubling and never shrink.
     */
    private int[] pointsY = new int[64];

    // Camera icons, full and small
    private static Image[] cameraIcons;

    /** Constructor
     */
    public MapScreen( MIDletTraffic midlet, Map map )
    {
        super( midlet );

        if ( null == cameraIcons )
        {
            cameraIcons = new Image[] {
                CameraScreen.loadImage( "/res/cameraon23x11.png" ), CameraScreen.loadImage( "/res/cameraoff23x11.png" ),
                CameraScreen.loadImage( "/res/cameraon15x8.png" ), CameraScreen.loadImage( "/res/cameraoff15x8.png" ) };
        }
        setMap( map );
    }

    /** The map shown
     */
    public Map getMap()
    {
        return map;
    }

    /** Shows a new map from its default location and zoom level
     */
    public void setMap( Map map )
    {
        this.map = map;
        // A map with id -1 keeps the zoom and centre already set, and is never zoomed, panned or
        // drawn past its background.
        if ( -1 != map.getId() )
        {
            zoomLevel = map.getDefaultZoomLevel();
            centre = map.getDefaultMapLocation();
        }
        repaint();
    }

    /** Centres the map on a bookmark, at its zoom level
     */
    public void centre( MapBookmark bookmark )
    {
        zoomLevel = bookmark.getZoomLevel();
        centre.setXY( bookmark.getX(), bookmark.getY() );
        repaint();
    }

    /** Centres the map on a place
     */
    public void centre( Symbol symbol )
    {
        // A copy, as pan and centre(MapBookmark) change the centre in place.
        centre = new Point( symbol.getMapPoint() );
        repaint();
    }

    /** Notes the time of a refresh; setSuccessfulRefresh says if it brought traffic
     */
    public void setRefreshTime( long time )
    {
        refreshTime = time;
        successfulRefresh = false;
    }

    public void setSuccessfulRefresh( boolean successful )
    {
        successfulRefresh = successful;
    }

    /** Redraws the map with the current data and settings
     */
    public void refresh()
    {
        repaint();
    }

    /** Shows the pop-up menu over the map
     */
    public void showMenu()
    {
        Vector items = new Vector();
        // The position of each title is the item number that menuSelected receives.
        for ( int i = 0; i < menuTitles.length; i++ )
            items.addElement( menuTitles[i] );

        display.setCurrent( new MenuScreen( midlet, this, items, 0, ThemeManager.getManager() ) );
    }

    /** A screen opened from here is done: back to the map
     */
    public void screenComplete( boolean resume )
    {
        display.setCurrent( this );
        repaint();
    }

    /** Carries out the chosen menu item
     */
    public void menuSelected( int item )
    {
        // Item numbers are positions in menuTitles, so inserting a title there shifts every case
        // below.
        switch ( item )
        {
            case 2:
                display.setCurrent( new CameraScreen( midlet, this, getVisibleRectangle( getWidth(), getHeight() ) ) );
                return;
            case 3:
                display.setCurrent( new GotoScreen( this, this, display ) );
                return;
            case 4:
                // The new bookmark holds the current centre and zoom, with no shortcut digit
                // ('\0').
                display.setCurrent( new AddBookmarkScreen( display, this, BookmarkManager.getManager(),
                                    new MapBookmark( "", zoomLevel, centre.getX(), centre.getY(), '\0' ) ) );
                return;
            case 5:
                display.setCurrent( new OrganiseBookmarkScreen( midlet, display, this, BookmarkManager.getManager(), this ) );
                return;
            case 6:
                display.setCurrent( new SettingScreen( display, this, MIDletTraffic.getSerialNumber() ) );
                return;
            case 7:
                display.setCurrent( new ThemeScreen( this, ThemeManager.getManager() ) );
                return;
            case 8:
                display.setCurrent( new HelpScreen( midlet, true, this, "Back" ) );
                return;
            case 10:
                midlet.screenComplete( true );
                return;
        }

        // Map, Refresh and Subscriptions show the map, the last two then sending their request
        screenComplete( true );
        // The map is made current first, and only then is the request sent.
        if ( 1 == item )
            midlet.refresh();
        else if ( 9 == item )
            midlet.cancel();
    }

    /** The map drawn into an image, behind the menu
     */
    public Image getMenuBackground( int width, int height )
    {
        Image image = Image.createImage( width, height );
        drawMap( image.getGraphics(), width, height );
        return image;
    }

    /** Called by the graphics system to paint the canvas
     */
    public void paint( Graphics g )
    {
        int w = getWidth();
        int h = getHeight();

        drawMap( g, w, h );

        if ( -1 != map.getId() )
        {
            Settings settings = SettingsManager.getManager().getSettings();
            Rectangle view = getVisibleRectangle( w, h );

            drawCameras( g, view, settings.getCameraDisplay() );
            // Flashing delays are drawn only in the on half of each blink.
            if ( Settings.DELAY_FLASHING != settings.getDelayDisplay() || blinkOn )
                drawDelays( g, view, settings.getShowDelay() );
        }
        // A refreshTime of 0 means no refresh yet, so no time is drawn.
        if ( 0 != refreshTime && SettingsManager.getManager().getSettings().getShowRefreshTime() )
            drawRefreshTime( g );

        // Drawn last, so the base canvas draws over the map.
        super.paint( g );
    }

    /** Blinks flashing delays and opens the bookmark of a held digit key
     */
    public boolean updateStatus( long now )
    {
        boolean dirty = super.updateStatus( now );

        // The blink toggles whatever the setting is, but it asks for a repaint only when delays
        // flash.
        if ( now - lastBlinkTime >= BLINK_TIME )
        {
            lastBlinkTime = now;
            blinkOn = !blinkOn;
            dirty |= Settings.DELAY_FLASHING == SettingsManager.getManager().getSettings().getDelayDisplay();
        }

        // 0 means no digit has been held for SHORTCUT_HOLD_TIME. The reset stops one long hold
        // from reopening the bookmark on every update.
        char key = digitKeys.getHeldKey( SHORTCUT_HOLD_TIME );
        if ( 0 != key )
        {
            digitKeys.reset();
            // A null result or an unknown bookmark kind is ignored by openBookmark, because
            // instanceof is false for null.
            openBookmark( BookmarkManager.getManager().find( key ) );
        }
        return dirty;
    }

    protected void keyPressed( int keyCode )
    {
        // KEY_NUM0..KEY_NUM9 are the codes of the characters '0'..'9', so the cast yields the
        // digit that bookmark shortcuts are stored under.
        if ( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 )
        {
            digitKeys.press( (char) keyCode );
        }
        else if ( KEY_STAR == keyCode )
        {
            zoom( 1 );
        }
        else if ( KEY_POUND == keyCode )
        {
            zoom( -1 );
        }
        else if ( SOFTKEY_LEFT == keyCode || SOFTKEY_RIGHT == keyCode || Canvas.FIRE == getGameAction( keyCode ) )
        {
            // Remembered, so that only the release of this same key opens the menu.
            menuKey = keyCode;
        }
        else
        {
            switch ( getGameAction( keyCode ) )
            {
                case Canvas.UP:    pan( 0, -1 ); break;
                case Canvas.DOWN:  pan( 0, 1 );  break;
                case Canvas.LEFT:  pan( -1, 0 ); break;
                case Canvas.RIGHT: pan( 1, 0 );  break;
            }
        }
    }

    /** FIRE or a soft key pressed on the map opens the menu on release, as the menu acts on key releases
     */
    protected void keyReleased( int keyCode )
    {
        if ( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 )
        {
            digitKeys.release( (char) keyCode );
        }
        else if ( keyCode == menuKey )
        {
            menuKey = 0;
            showMenu();
        }
    }

    /** Opens a bookmark: a map bookmark centres the map, a camera bookmark shows its camera
     */
    private void openBookmark( Bookmark bookmark )
    {
        if ( bookmark instanceof MapBookmark )
        {
            centre( (MapBookmark) bookmark );
        }
        else if ( bookmark instanceof CameraBookmark )
        {
            Camera camera = ((CameraBookmark) bookmark).getCamera();
            // Cameras of any other type do nothing.
            if ( Camera.SCANNED == camera.getType() )
                display.setCurrent( new ScannedCameraScreen( midlet, this, camera ) );
            else if ( Camera.STREAMING == camera.getType() )
                midlet.doPlatformRequest( camera.getLocator() );
        }
    }

    /** Moves one zoom level out (1) or in (-1)
     */
    private void zoom( int step )
    {
        // Steps that would leave the range 1..getMaxZoomLevel() are ignored.
        if ( -1 != map.getId() && zoomLevel + step >= 1 && zoomLevel + step <= map.getMaxZoomLevel() )
        {
            zoomLevel += step;
            repaint();
        }
    }

    /** Moves the centre a quarter of the screen, staying on the map
     */
    private void pan( int dx, int dy )
    {
        if ( -1 != map.getId() )
        {
            int units = map.getUnitZoomLevel( zoomLevel );
            Rectangle bounds = map.getMapBoundary();
            // A quarter screen in map units. For example, units 8 and width 176 gives 8 * 176 / 4
            // = 352. The multiplication comes before the division so nothing is lost to rounding.
            int x = centre.getX() + dx * units * getWidth() / 4;
            int y = centre.getY() + dy * units * getHeight() / 4;

            // The centre is clamped to the map boundary before it is narrowed to short.
            centre.setXY( (short) Math.max( bounds.getLeft(), Math.min( bounds.getRight(), x ) ),
                          (short) Math.max( bounds.getTop(), Math.min( bounds.getBottom(), y ) ) );
            repaint();
        }
    }

    /** The map area that a screen of the given size shows
     */
    private Rectangle getVisibleRectangle( int w, int h )
    {
        if ( -1 == map.getId() )
            return new Rectangle();

        int units = map.getUnitZoomLevel( zoomLevel );
        // For an odd size the extra pixel goes below or right of the centre. For example, h 175
        // and units 4 gives 87 * 4 = 348 above and 88 * 4 = 352 below.
        return new Rectangle( centre.getY() - units * h / 2, centre.getX() - units * w / 2,
                              centre.getY() + units * (h - h / 2), centre.getX() + units * (w - w / 2) );
    }

    /** Draws the background, regions, lines, routes, junctions and places
     */
    private void drawMap( Graphics g, int w, int h )
    {
        int[] colours = ThemeManager.getManager().getCurrentColorSchema().getColors();

        // Where no region covers the view, the water background shows. A map with id -1 shows only
        // this.
        g.setColor( colours[Map.MAPCOLOUR_WATER] );
        g.fillRect( 0, 0, w, h );

        if ( -1 == map.getId() )
            return;

        Rectangle view = getVisibleRectangle( w, h );
        int units = map.getUnitZoomLevel( zoomLevel );
        int n;

        // Any exception ends the map drawing silently, and what was drawn so far stays.
        try
        {
            RegionIterator regions = map.getRegionIterator( view );
            Region region;
            while ( null != (region = regions.next()) )
            {
                n = loadPoints( region.getPointIterator(), view, units );
                g.setColor( colours[region.getRegionType().getMapColour()] );
                // This is a fan of triangles from point 0, so a region fills correctly only when
                // each edge can be seen from its first point. Fewer than 3 points draw nothing.
                for ( int i = 1; i < n - 1; i++ )
                    g.fillTriangle( pointsX[0], pointsY[0], pointsX[i], pointsY[i], pointsX[i + 1], pointsY[i + 1] );
            }

            LineIterator lines = map.getLineIterator( view );
            Line line;
            while ( null != (line = lines.next()) )
            {
                n = loadPoints( line.getPointIterator(), view, units );
                g.setColor( colours[line.getLineType().getMapColour()] );
                drawPolyline( g, n, 0 );
            }

            RouteIterator routes = map.getRouteIterator( view );
            Route route;
            while ( null != (route = routes.next()) )
            {
                n = loadPoints( route.getPointIterator(), view, units );
                g.setColor( colours[route.getOuterColour()] );
                // The two outer-colour lines, shifted one pixel each way, frame the inner line
                // drawn over them. The inner line must come last.
                drawPolyline( g, n, -1 );
                drawPolyline( g, n, 1 );
                g.setColor( colours[route.getInnerColour()] );
                drawPolyline( g, n, 0 );
            }

            // Both are reused for every junction and symbol caption instead of being allocated per
            // item.
            StringBuffer caption = new StringBuffer();
            Point offset = new Point();

            JunctionIterator junctions = map.getJunctionIterator( view );
            Junction junction;
            while ( null != (junction = junctions.next()) )
            {
                JunctionType type = junction.getJunctionType();
                int x = (junction.getMapPoint().getX() - view.getLeft()) / units;
                int y = (junction.getMapPoint().getY() - view.getTop()) / units;

                g.setColor( colours[type.getOuterColour()] );
                // A 7x7 square with a 5x5 square on top leaves a 1-pixel border centred on the
                // junction.
                g.fillRect( x - 3, y - 3, 7, 7 );
                g.setColor( colours[type.getInnerColour()] );
                g.fillRect( x - 2, y - 2, 5, 5 );

                junction.getCaption( caption );
                junction.getMapOffset( offset );
                g.setColor( colours[type.getOuterColour()] );
                setFont( type.getFontType() );
                GraphicsEx.drawString( g, x + offset.getX(), y + offset.getY(), caption.toString() );
            }

            SymbolIterator symbols = map.getSymbolIterator( view );
            Symbol symbol;
            while ( null != (symbol = symbols.next()) )
            {
                SymbolType type = symbol.getSymbolType();
                int x = (symbol.getMapPoint().getX() - view.getLeft()) / units;
                int y = (symbol.getMapPoint().getY() - view.getTop()) / units;

                // Only place symbols get a dot. Other symbols show just their caption.
                if ( symbol.isPlaceSymbol() )
                {
                    g.setColor( colours[type.getColour()] );
                    g.fillRect( x - 2, y - 2, 5, 5 );
                }

                symbol.getCaption( caption );
                symbol.getMapOffset( offset );
                x += offset.getX();
                y += offset.getY();
                setFont( type.getFontType() );
                g.setColor( colours[type.getBackgroundColour()] );
                // The caption background reaches 1 pixel past the text on each side.
                g.fillRect( x - 1, y - 1, GraphicsEx.stringWidth( g, caption.toString() ) + 2, GraphicsEx.getFontHeight() + 2 );
                g.setColor( colours[type.getFontColour()] );
                GraphicsEx.drawString( g, x, y, caption.toString() );
            }
        }
        catch ( Exception e )
        {
        }
    }

    /** Draws the delays, as delay minutes or as speed and direction
     */
    private void drawDelays( Graphics g, Rectangle view, boolean showDelay )
    {
        int[] colours = ThemeManager.getManager().getCurrentColorSchema().getColors();
        int units = map.getUnitZoomLevel( zoomLevel );
        DelayIterator delays = TrafficManager.getManager().getDelayIterator();
        Delay delay;

        GraphicsEx.reset();
        while ( null != (delay = delays.next()) )
        {
            // The delay iterator is not limited to the view, so delays outside it are skipped
            // here.
            if ( !view.isIn( new Point( delay.getX(), delay.getY() ) ) )
                continue;

            int x = (delay.getX() - view.getLeft()) / units;
            int y = (delay.getY() - view.getTop()) / units;
            int value = showDelay ? delay.getDelay() : delay.getSpeed();
            int width = GraphicsEx.numberWidth( g, value ) + 4;
            int height = GraphicsEx.getFontHeight() + 4;

            // The colour always follows the delay minutes, even when the speed is shown.
            if ( delay.getDelay() >= 20 )
                g.setColor( colours[Map.MAPCOLOUR_RED_DELAY] );
            else if ( delay.getDelay() >= 10 )
                g.setColor( colours[Map.MAPCOLOUR_ORANGE_DELAY] );
            else
                g.setColor( colours[Map.MAPCOLOUR_YELLOW_DELAY] );
            g.fillRect( x - width / 2, y - height / 2, width, height );

            g.setColor( colours[Map.MAPCOLOUR_BLACK] );
            g.drawRect( x - width / 2, y - height / 2, width, height );
            GraphicsEx.drawNumber( g, (short) (x - width / 2 + 2), (short) (y - height / 2 + 2), value );

            if ( !showDelay )
            {
                // Arrow pointing the way the traffic goes, 0 degrees being up the map
                int d = ((delay.getDirection() % 360 + 360 + 22) / 45) % 8;
                // d rounds the direction to the nearest 45-degree sector. Adding 360 keeps Java's
                // % non-negative. For example, 100 gives 482 / 45 = 10, then 10 % 8 = 2, which is
                // right. -30 gives 352 / 45 = 7, which is up-left.
                int ax = x + ARROW_X[d] * (width / 2 + 6);
                int ay = y + ARROW_Y[d] * (height / 2 + 6);
                // The arrow runs from the box edge (a corner for diagonals) 6 pixels outward,
                // ending in a 3x3 head.
                g.drawLine( x + ARROW_X[d] * width / 2, y + ARROW_Y[d] * height / 2, ax, ay );
                g.fillRect( ax - 1, ay - 1, 3, 3 );
            }
        }
    }

    /** Draws the cameras in view as their on or off icons
     */
    private void drawCameras( Graphics g, Rectangle view, int cameraDisplay )
    {
        if ( Settings.CAMERA_OFF == cameraDisplay )
            return;

        int units = map.getUnitZoomLevel( zoomLevel );
        int icon = Settings.CAMERA_ICON_FULL == cameraDisplay ? 0 : 2;
        CameraIterator cameras = CameraManager.getManager().getCameraIterator( view );
        Camera camera;

        while ( null != (camera = cameras.next()) )
        {
            Image image = cameraIcons[icon + (camera.isOn() ? 0 : 1)];
            // An icon that failed to load is left out.
            if ( null != image )
                g.drawImage( image, (camera.getX() - view.getLeft()) / units, (camera.getY() - view.getTop()) / units,
                             Graphics.HCENTER | Graphics.VCENTER );
        }
    }

    /** Draws the time of the last refresh, red when it brought no traffic
     */
    private void drawRefreshTime( Graphics g )
    {
        int[] colours = ThemeManager.getManager().getCurrentColorSchema().getColors();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( new Date( refreshTime ) );
        int hour = calendar.get( Calendar.HOUR_OF_DAY );
        int minute = calendar.get( Calendar.MINUTE );
        // Hours and minutes are zero-padded. For example, 9:05 in the default time zone gives
        // "09:05".
        String time = (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;

        GraphicsEx.reset();
        int width = GraphicsEx.stringWidth( g, time ) + 4;
        g.setColor( colours[Map.MAPCOLOUR_WHITE] );
        g.fillRect( 2, 2, width, GraphicsEx.getFontHeight() + 4 );
        g.setColor( colours[successfulRefresh ? Map.MAPCOLOUR_BLACK : Map.MAPCOLOUR_RED] );
        g.drawRect( 2, 2, width, GraphicsEx.getFontHeight() + 4 );
        GraphicsEx.drawString( g, 4, 4, time );
    }

    /** Loads the points of a shape, in pixels, into the point buffers
     */
    private int loadPoints( PointIterator points, Rectangle view, int units )
    {
        int n = 0;
        while ( points.next( 0 ) )
        {
            // Doubles when full: 64, 128, 256.
            if ( n == pointsX.length )
            {
                int[] x = new int[n * 2];
                int[] y = new int[n * 2];
                System.arraycopy( pointsX, 0, x, 0, n );
                System.arraycopy( pointsY, 0, y, 0, n );
                pointsX = x;
                pointsY = y;
            }
            // Map units become pixels from the view's top-left corner. For example, left 3000,
            // units 4 and x 3099 gives 99 / 4 = 24. Points outside the view give pixels off
            // screen.
            pointsX[n] = (points.getX() - view.getLeft()) / units;
            pointsY[n] = (points.getY() - view.getTop()) / units;
            n++;
        }
        return n;
    }

    /** Joins the loaded points, shifted by the given offset in both directions
     */
    private void drawPolyline( Graphics g, int n, int shift )
    {
        // Fewer than two points draw nothing.
        for ( int i = 1; i < n; i++ )
            g.drawLine( pointsX[i - 1] + shift, pointsY[i - 1] + shift, pointsX[i] + shift, pointsY[i] + shift );
    }

    /** Scales the stroke font to a map font type
     */
    private static void setFont( byte fontType )
    {
        // Font type 0 gives scale 16, and each type above adds 4.
        GraphicsEx.setFontScale( 16 + 4 * fontType );
    }
}
