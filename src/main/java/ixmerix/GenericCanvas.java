/*
 * Shows a small caption box in the bottom-right corner of a canvas, using the activity caption and
 * read flag from the MessageManager, and can fill the screen with a logo built from a table of
 * triangles. A Timer runs run() 250 ms after construction, and run() schedules itself again after
 * each pass. Each pass calls updateStatus(), which changes activityCaption and statusShown and
 * asks for a repaint only when the box should appear or disappear. The timer thread and paint()
 * share these fields, and stop() uses the object lock so the timer is never scheduled again once
 * it has been cancelled.
 */
package ixmerix;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixmerix.comms.MessageManager;
import ixmerix.gfx.GraphicsEx;

import unnamed.RunnableTimerTask;

public class GenericCanvas 
    extends Canvas
    implements Runnable
{
    // The display we're associated with
    public MIDletTraffic midlet;
    public Display  display;

    // Set to true when the canvas has been stopped
    public volatile boolean stopped;

    // true if we're showing the status bar along the bottom
    public boolean statusShown;

    // Caption to show in the status bar
    private String activityCaption;

    // Used to update this canvas when status line changes
    private Timer timer;

    // Buffer of the screen
    private Image image;

    // Font for the status caption
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    //----------------- L O G O ---------------------------------------------

    // size of the Traffic TV logo (x and y max)
    private static final short[] logoSize =
    {
        250, 145
    };

    // resized vertices list
    private static final short[][] logoVertices = {
        {30148, 0}, {32767, 0}, {24910, 32767}, {27529, 32767}, {22291, 0},
        {19671, 0}, {18362, 4520}, {5266, 4520}, {5266, 0}, {10505, 32767},
        {10505, 4520}, {13124, 4520}, {13124, 32767}, {18362, 0}, {28, 28247},
        {683, 28247}, {683, 32767}, {4612, 31072}, {683, 30996}, {683, 29962},
        {4612, 29942}, {28, 32767}, {2647, 23163}, {2645, 25988}, {1985, 25988},
        {2647, 23709}, {4612, 22598}, {4612, 23728}, {2646, 24881}, {1992, 23163},
        {355, 22598}, {683, 22598}, {352, 23163}, {2320, 22598}, {2321, 23163},
        {683, 23728}, {1992, 23728}, {1992, 22598}, {28, 23163}, {683, 23161},
        {682, 25988}, {1009, 23728}, {682, 24289}, {28, 27118}, {4612, 27118},
        {4612, 25988}, {28, 25988}, {1990, 24290}, {1676, 23732}, {3631, 19006},
        {3630, 20540}, {2974, 20297}, {28, 20338}, {28, 19208}, {4612, 17513},
        {4612, 18643}, {4612, 22033}, {4612, 20903}, {2975, 19248}, {1665, 12994},
        {1663, 15819}, {2320, 12994}, {4583, 16948}, {0, 16948}, {0, 15819},
        {4583, 15819}, {0, 12994}, {655, 12994}, {679, 15819}, {2324, 15819},
        {2292, 7909}, {2286, 10714}, {1635, 10714}, {0, 11844}, {0, 10714},
        {4583, 11844}, {659, 10714}, {655, 7909}, {1637, 7909}, {0, 7909},
        {4583, 10714}, {28, 6779}, {4612, 6779}, {28, 5649}, {4612, 5649},
        {3957, 0}, {3629, 0}, {3629, 565}, {4612, 3955}, {4284, 3940},
        {4284, 4520}, {4612, 3390}, {4284, 3390}, {3957, 565}, {4268, 565},
        {28, 565}, {355, 0}, {359, 565}, {28, 3390}, {683, 3390},
        {683, 565}, {355, 4520}, {355, 3390}, {683, 1133}, {1010, 565},
        {683, 0}, {28, 3955}, {355, 3961}, {3955, 1123}, {1010, 0},
        {4612, 565}, {3948, 3390}, {4284, 0}, {683, 2813}, {1020, 3390},
        {3950, 2821}, {3624, 3390}
    };

    private static final short[][] logoTriangles = {
        {0, 1, 2}, {2, 1, 3}, {3, 4, 5}, {5, 2, 3}, {6, 7, 8},
        {9, 10, 11}, {11, 12, 9}, {8, 13, 6}, {14, 15, 16}, {17, 18, 19},
        {19, 20, 17}, {14, 21, 16}, {22, 23, 24}, {25, 26, 27}, {27, 28, 25},
        {29, 24, 22}, {30, 31, 32}, {33, 22, 34}, {31, 35, 36}, {37, 33, 29},
        {38, 39, 40}, {39, 31, 32}, {41, 35, 42}, {43, 44, 45}, {43, 46, 45},
        {38, 46, 40}, {31, 37, 36}, {38, 30, 32}, {47, 48, 36}, {33, 34, 29},
        {49, 50, 51}, {52, 53, 54}, {52, 55, 54}, {53, 52, 56}, {53, 57, 56},
        {58, 51, 49}, {59, 60, 61}, {62, 63, 64}, {64, 65, 62}, {64, 66, 67},
        {67, 68, 64}, {61, 69, 60}, {70, 71, 72}, {73, 74, 75}, {74, 76, 77},
        {78, 70, 72}, {74, 79, 77}, {74, 80, 75}, {81, 82, 83}, {83, 84, 82},
        {85, 86, 87}, {88, 89, 90}, {91, 89, 92}, {85, 93, 94}, {95, 96, 97},
        {98, 99, 100}, {101, 102, 92}, {100, 103, 104}, {105, 100, 97}, {106, 101, 107},
        {96, 105, 97}, {87, 108, 93}, {101, 90, 92}, {100, 104, 109}, {85, 93, 87},
        {110, 91, 111}, {105, 109, 100}, {107, 106, 98}, {93, 111, 110}, {107, 102, 98},
        {98, 95, 100}, {85, 112, 94}, {112, 110, 94}, {91, 88, 89}, {113, 114, 99},
        {115, 116, 111}
    };

    //----------------- C O D E ---------------------------------------------

    /** Constructor
     */
    public GenericCanvas( MIDletTraffic midlet )
    {
        super();
        this.midlet = midlet;
        display = Display.getDisplay( this.midlet );
        activityCaption  = null;
        statusShown      = false;

        timer = new Timer();
        // The task is one-shot and run() schedules the next one, so passes never overlap and each
        // starts 250 ms after the last one ends.
        timer.schedule( new RunnableTimerTask(this), 250 );
    }

    /** Close me
     */
    public synchronized void stop()
    {
        // The flag is set under the same lock that run() holds while it reschedules, so the task
        // cannot schedule itself on the cancelled Timer, which would throw IllegalStateException.
        stopped = true;
        timer.cancel();

        if ( null != image )
            image = null;
    }

    /** Called when the timer runs out
     */
    public void run()
    {
        boolean stop;

        synchronized( this )
        {
            stop = this.stopped;
        }

        if ( !stop )
        {
            // Any exception from the status check or repaint is swallowed, so one failed pass does
            // not stop the polling.
            try
            {
                long now = System.currentTimeMillis();
                boolean redraw = updateStatus( now );
                if ( redraw )
                    this.repaint();
            }
            catch ( Exception e )
            {
            }

            // Set timer to call us again, unless stopped meanwhile
            synchronized( this )
            {
                // The check and the schedule share the lock with stop(); a stop() that happens
                // during the pass above is seen here.
                if ( !stopped )
                    timer.schedule( new RunnableTimerTask(this), 250 );
            }
        }
    }

    /*** Gets latest status from message manager and marks screen dirty if changed
     **/
    public boolean updateStatus( long now )
    {
       boolean  dirty = false;
       MessageManager manager = MessageManager.getManager();

       // While the box is shown, it is hidden once the caption becomes null or the status is
       // marked read. A new caption does not cause a redraw here, because the caption is captured
       // only when the box first appears.
       if ( statusShown )
        {
            if ( null == manager.getActivityCaption() || manager.isReadStatus() )
             {
                activityCaption = null;
                 statusShown = false;
                dirty       = true;
              }
         }
        else
        {
             // Example: an unread caption arrives, so it is stored, statusShown becomes true and
             // the method returns true; later passes return false until the status is read.
             activityCaption = manager.getActivityCaption();
             if (( null != activityCaption ) && ( !manager.isReadStatus() ))
             {
            statusShown  = true;
            dirty        = true;
               }
         }

       return dirty;
     }

    /** Called by the graphics system to paint the canvas
     */
    public void paint( Graphics g )
    {
        // Only the status box is drawn here; the logo is drawn only through paintLogo or drawLogo.
        if ( statusShown )
            drawStatus( g);
    }

    /** Paints the logo of this canvas
    */
    final public void paintLogo( Graphics graphics )
    {
        // 0x000066 is the RGB colour passed to drawLogo, a dark blue.
        drawLogo( graphics, 0x000066 );
    }

    /** Draw the logo
    */
    final public void drawLogo( Graphics graphics, int colour )
    {
        int w = getWidth();
        int h = getHeight();

        // Paint it white
        graphics.setColor( 0xffffff );
        graphics.fillRect( 0, 0, w, h );

        // Shrink a little
        w -= 10;
        h -= 10;

        // Display the loading logo
        graphics.setColor( colour );
        // The ratios are fixed point with 10 fractional bits (1024 means 1.0); the logo is 250 by
        // 145 units, and the screen is shrunk by 10 pixels to leave a margin.
        int ratioX = (w << 10) / logoSize[0];
        int ratioY = (h << 10) / logoSize[1];
        int ratio;
        int triangleCorner1;
        int triangleCorner2;
        int triangleCorner3;

        // The smaller ratio keeps the logo's aspect. Example: on a 240x320 screen, ratioX =
        // 230*1024/250 = 942 and ratioY = 310*1024/145 = 2189, so 942 is used.
        ratio = ( ratioX < ratioY ? ratioX : ratioY );

        // The logo size is scaled back to pixels: 250*942>>10 = 229 and 145*942>>10 = 133.
        w = logoSize[0] * ratio >> 10;
        h = logoSize[1] * ratio >> 10;

        // This centres the logo on the full, unshrunk screen, with the +1 rounding the half up:
        // (240-229+1)>>1 = 6 and (320-133+1)>>1 = 94.
        int x = ( getWidth() - w + 1 ) >> 1;
        int y = ( getHeight() - h + 1 ) >> 1;

        triangleCorner2 = 0;
        triangleCorner3 = 0;
        triangleCorner1 = 0;

        for ( int a = 0; a < logoTriangles.length; a++ )
        {
            triangleCorner1 = logoTriangles[a][0];
            triangleCorner2 = logoTriangles[a][1];
            triangleCorner3 = logoTriangles[a][2];

            // Vertex coordinates run from 0 to 32767, so each is mapped onto 0..w or 0..h of the
            // scaled logo. The product stays well inside int range for screen-sized w and h.
            graphics.fillTriangle(
                x + logoVertices[triangleCorner1][0] * w / 32767,
                y + logoVertices[triangleCorner1][1] * h / 32767,
                x + logoVertices[triangleCorner2][0] * w / 32767,
                y + logoVertices[triangleCorner2][1] * h / 32767,
                x + logoVertices[triangleCorner3][0] * w / 32767,
                y + logoVertices[triangleCorner3][1] * h / 32767);
        }
    }


    /** Draws status line on bottom of screen
     */
    private void drawStatus( Graphics g )
    {
        // The timer may clear the caption while we paint
        String activityCaption = this.activityCaption;
        // The local copy is taken once; if the timer clears the field during painting, this paint
        // still draws a consistent caption or returns early.
        if ( null == activityCaption )
            return;

        // Draw status caption
        GraphicsEx.reset();

        int sizeAdjust;

        // Screens whose width plus height is at most 300, such as 128x160 (288), get scale 16;
        // larger ones, such as 240x320, get 24.
        if ( getWidth() + getHeight() <= 300 )
            sizeAdjust = 16;
        else
            sizeAdjust = 24;

        GraphicsEx.setFontScale( sizeAdjust );

        int width = GraphicsEx.stringWidth( g, activityCaption );

        // x is the right edge of the text, 8 pixels in from the screen edge. y puts the box's
        // bottom edge, which is fontHeight+4 below y, 4 pixels above the bottom of the screen.
        int x = (getWidth() - 8);
        int y = (getHeight() - GraphicsEx.getFontHeight() - 8 );

        // Draw white bg, black border, and then text
        g.setColor( 0xffffff );
        // The box spans from x-2-width to x+1, giving 2 pixels of padding left of the text and 1
        // pixel right of it, and is fontHeight+4 tall.
        g.fillRect( x - 2 - width, y, width + 3, GraphicsEx.getFontHeight() + 4 );
        g.setColor( 0x000000 );
        g.drawRect( x - 2 - width, y, width + 3, GraphicsEx.getFontHeight() + 4 );

        g.setFont( font );

        // The text is right-aligned so it ends at x, and starts 2 pixels below the top of the box.
        GraphicsEx.drawString( g, x - width, y + 2, activityCaption );
    }

}
