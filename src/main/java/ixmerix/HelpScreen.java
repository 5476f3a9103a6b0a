/*
 * Builds and shows a scrollable help page on a canvas. initialisePage fills a vector of Element
 * rows: headers, icon rows and centred text. Each row wraps its text to the current width and
 * records its own pixel height when it is built. The running total of those heights drives
 * scrollStep, and keyPressed moves selectedIndex and corrects scrollY through adjustScroll when
 * content runs off screen. paint stacks the rows downward and drawText picks font and colour per
 * line. Firing on a HELP row opens the help URL, while the command returns to the given canvas.
 */
package ixmerix;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixmerix.gfx.GraphicsEx;

/*
* Provides the screen through which help is delivered to the user  
*/
public class HelpScreen extends Canvas implements CommandListener
{
    public static final String TITLE = "Help";
    public static final String ICONFOLDER = "/res/help/";
    
    /**
     * Width in pixels reserved for the icon at the left of an ICON row; text starts after it plus
     * two HSPACING gaps.
     */
    public static final int ICONAREA = 32;
    /**
     * Padding added above and below every row's content when its height is computed.
     */
    public static final int VSPACING = 6;
    /**
     * Horizontal inset in pixels; the paint methods also use it as the top offset of row text.
     */
    public static final int HSPACING = 4;
    
    public static final int BODYBGCOLOR = 0xffffff;
    public static final int HEADBGCOLOR = 0x000066;

    public static final int BODYTXTCOLOR = 0x454545;
    public static final int LINKTXTCOLOR1 = 0x0000ff;
    public static final int LINKTXTCOLOR2 = 0xffffff;
    public static final int ICONTXTCOLOR = 0x000066;
    public static final int HEADTXTCOLOR = 0x99ccff;
    
    /**
     * Small proportional font used for wrapping, line height and most drawing; LINKFONT is its
     * underlined twin for unselected links.
     */
    public static Font BODYFONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font LINKFONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
 
    private MIDletTraffic midlet;
    /**
     * Element rows in display order; selectedIndex indexes into it.
     */
    private Vector elements;
    
    private Canvas returnScreen;
    
    /**
     * Offsets added to every row when drawing; initialisePage resets both to zero and no other
     * method here assigns them.
     */
    private int originX; 
	private int baseY;
    /**
     * Sum of all row heights, grown by each append.
     */
    private int contentHeight;
    private int selectedIndex;
    /**
     * Pixels scrolled per selection step, recomputed on every append; zero or negative when the
     * page fits the screen.
     */
    private int scrollStep;
    /**
     * Zero or negative vertical shift applied to the whole page in paint.
     */
    private int scrollY;
    
    /**
     * Static, so each new HelpScreen replaces it, and commandAction compares against whichever
     * instance is current.
     */
    public static Command m_command;
    
    /**
     * Action codes stored on each Element; only HELP does anything on FIRE.
     */
    public static final int NONE = 0;
    public static final int HELP = 1;
    
    public HelpScreen(MIDletTraffic midlet, boolean showbackandhelp, Canvas returnScreen, String returnLabel) 
    {
    	elements = new Vector();
    	this.midlet = midlet;
        this.returnScreen = returnScreen;        
        
        HelpScreen.m_command = new Command( returnLabel, Command.OK, 1 );
        
        this.addCommand( m_command );    
        this.setCommandListener( this );
 
        // Rows are built at once, so the canvas size at construction sets the first wrap width and
        // scroll step.
        initialisePage();
    }
    
    /**
     * Wrapping and row heights depend on the canvas width, so a size change rebuilds every row and
     * returns selection and scroll to the top.
     */
    public void sizeChanged(int w, int h)
    {
        initialisePage();
        repaint();
    }
    
    public int getElementWidth() 
    {
		return getWidth();
	}
    
    public void initialisePage() 
    {
        // start off clean 
        contentHeight = 0;
        // Reset before appending, because append accumulates contentHeight and recomputes
        // scrollStep from it.
        scrollY = 0;
        scrollStep = 0;
        selectedIndex = 0;
        baseY = 0;
        originX = 0;
        
        elements.removeAllElements();
        
        append(NONE, Element.HEADER, null, "Help");
        append(NONE, Element.TEXT, null, "TrafficTV is free for the first month and then charged at \u00A34 per month on a rolling subscription plus connection charges. To cancel subscription click on the subscriptions menu option.");
        append(NONE, Element.ICON, "/res/help/1.png", "No reported traffic problems");
        append(NONE, Element.ICON, "/res/help/2.png", "Traffic Speed and direction in mph");
        append(NONE, Element.ICON, "/res/help/3.png", "Traffic delay in minutes");
        append(NONE, Element.ICON, "/res/help/4.png", "CCTV Image available -  click menu to view");
        append(NONE, Element.ICON, "/res/help/5.png", "CCTV Image NOT currently available");
        
        append(NONE, Element.HEADER, null, "CONTROLS");
        
        append(NONE, Element.ICON, "/res/help/6.png", "Zoom out");
        append(NONE, Element.ICON, "/res/help/7.png", "Zoom in");
        append(NONE, Element.ICON, "/res/help/8.png", "Pan Up");
        append(NONE, Element.ICON, "/res/help/9.png", "Pan Left");
        append(NONE, Element.ICON, "/res/help/10.png", "Pan Right");
        append(NONE, Element.ICON, "/res/help/11.png", "Pan Down");
        append(NONE, Element.ICON, "/res/help/12.png", "Menu");
        
        // The only HELP row; its text ends with the helpurl application property, the same address
        // launchHelp opens.
        append(HELP, Element.TEXT, null, "Further instructions or help can be found at: \n" + midlet.getAppProperty("helpurl"));
	}

    public void append(int action, int kind, String icon, String text) 
    {
		Element element = new Element(action, kind, icon, text);
		append(element);
	}
    
    public void append(Element element) 
    {
    	this.elements.addElement(element);
        this.contentHeight += element.height;
        // Spreads the overflow over the selection steps: contentHeight 600, a 300 pixel screen and
        // 19 rows give (600 - 300) / 18 + 1 = 17 pixels per step. When content fits, the result is
        // zero or negative, e.g. (200 - 300) / 18 + 1 = -4, and adjustScroll clamps that to zero.
        scrollStep = (contentHeight - getHeight()) / (Math.max(elements.size() - 1, 1)) + 1;
        // if only one pixel of scroll is needed then don't bother with it
        scrollStep = scrollStep == 1 ? 0 : scrollStep;
	}
    
    public void adjustScroll() 
    {
		// Scroll grows with the selected index and is then clamped to the range getHeight() -
		// contentHeight to 0. With step 17 and index 18, -306 becomes -300 for 600 pixels of
		// content on a 300 pixel screen, so the last row meets the bottom edge.
		int scroll = (-scrollStep * selectedIndex);
        // if we're up at the top then keep at the top
        if (scroll > 0)
            scroll = 0;
        // if the total scroll is greater than the round off prevent bottom space
        if (contentHeight > getHeight() && scroll < getHeight() - contentHeight)
            scroll = getHeight() - contentHeight;
        scrollY = scroll;    
	}
    
    public void keyPressed(int keyCode) 
    {
        // Game actions let the direction and fire keys work whatever the device's raw key codes
        // are.
        int gameAction = getGameAction(keyCode);
        Element element;
        
        // Moves down only while not on the last row; scroll is recomputed only when the content's
        // bottom lies below the screen.
        if (gameAction == Canvas.DOWN && selectedIndex < this.elements.size() - 1) 
        {
            selectedIndex ++;
            // if bottom was cut off then adjust the scroll
            if (baseY + scrollY + contentHeight > getHeight())
                adjustScroll();
            repaint();
        } 
        else if (gameAction == Canvas.UP && selectedIndex > 0) 
        {
            selectedIndex--;
            // if top was cut off then adjust the scroll
            if (baseY + scrollY < 0)
                adjustScroll();
            repaint();
        }
        else if (gameAction == Canvas.FIRE)
        {
        	// FIRE acts on the selected row only; rows whose action is not HELP ignore it.
        	element = (Element) this.elements.elementAt(selectedIndex);
            if ( element.action == HELP )
            {
                launchHelp();
            }
        }
    }
    
    public void commandAction(Command c, Displayable d) 
    {
        // Other commands are ignored, and nothing happens when no return screen was given.
        if ( c == m_command && null != returnScreen )
        {
            Display.getDisplay(midlet).setCurrent( returnScreen );
        }
	}
    
    public void launchHelp()
    {
        try 
        {
            // Under MIDP a true result means the MIDlet must exit before the request is served, so
            // an info alert is shown and screenComplete(true) ends the application. A false
            // result, including a missing URL, does nothing.
            boolean attempted = doPlatformRequest(midlet.getAppProperty("helpurl"));
            if(attempted) 
            {
                Display.getDisplay(midlet).setCurrent(new Alert("Help", "Launching help, TrafficTV will now close.", null, AlertType.INFO));
                midlet.screenComplete(true);
            }
        } 
        catch(ConnectionNotFoundException cnfe) 
        {
            Display.getDisplay(midlet).setCurrent(new Alert("Error", "Could not launch help!", null, AlertType.ERROR));
        }
    }

    public boolean doPlatformRequest(String addr) throws ConnectionNotFoundException
    {
        // With a null address the platform is never asked and false is returned; otherwise
        // platformRequest's result and exception pass straight through.
        boolean ret = false;
        if(addr!=null)
        {
            ret = midlet.platformRequest(addr);
        }
        return ret;
    }
    
    private static boolean isHttpUrl(String text) 
    {
		return text.startsWith("http://");
	}

    public void paint(Graphics g) 
    {
    	g.setColor(BODYBGCOLOR);
        g.fillRect(0, 0, getWidth(), getHeight());
        int x = originX;
        // Rows start at baseY shifted by scrollY and stack downward by each row's stored height.
        int y = baseY + scrollY;
         
        Element element;
        boolean selected;
        
        g.setFont(HelpScreen.BODYFONT);

        for (int i = 0; i < this.elements.size(); i++) 
        {
            element = (Element) this.elements.elementAt(i);
            selected = i == selectedIndex;
            // A row of any other kind draws nothing but still advances y.
            switch (element.kind) 
            {
                case Element.HEADER:
                    paintHeader(element, selected, x, y, g);
                    break;
                case Element.ICON:
                	paintIcon(element, selected, x, y, g);
                    break;
                case Element.TEXT:
                	paintCenteredText(element, selected, x, y, g);
                    break;
            }
            y += element.height;
        }
    }
    
    private void paintHeader(Element element, boolean selected, int x, int y, Graphics g) 
    {
        g.setColor(HEADBGCOLOR);
    	// The header band covers the full width and the row's height, with the text centred over
    	// it.
    	g.fillRect(x, y, getElementWidth(), element.height);
    	drawText(x + getElementWidth() / 2, y + HSPACING, selected, element, g, Graphics.TOP | Graphics.HCENTER);
    }
    
    private void paintIcon(Element element, boolean selected, int x, int y, Graphics g) 
    {
    	// The icon is inset HSPACING from the left and centred vertically, so it stays in the
    	// middle of a taller text block.
    	g.drawImage(element.icon, x + HSPACING,
				y + element.height / 2, Graphics.VCENTER | Graphics.LEFT);

		// Text starts at x + 32 + 8 = x + 40 pixels, clear of the icon column.
		drawText(x + ICONAREA + (HSPACING * 2), y + HSPACING,
				selected, element, g, Graphics.TOP | Graphics.LEFT);
	}

    private void paintCenteredText(Element element, boolean selected, int x, int y, Graphics g) 
    {
    	drawText(x + getElementWidth() / 2, y + HSPACING, selected, element, g, Graphics.TOP | Graphics.HCENTER);
	}
    
    private void drawText(int x, int y, boolean selected, Element element, Graphics g, int anchor) 
    {
    	Enumeration e = element.lineEnumeration();
        int vOffset = 0;
        int kind = element.kind;
        String text;
        
        g.setColor( BODYTXTCOLOR );
    	while (e.hasMoreElements())
        {
            text = e.nextElement().toString();
            
            if ( kind == Element.HEADER )
            {
                g.setFont( HelpScreen.BODYFONT );
                g.setColor( HEADTXTCOLOR );
            }
            else if ( kind == Element.ICON )
            {
                g.setFont( HelpScreen.BODYFONT );
                g.setColor( ICONTXTCOLOR );
            }
            else if ( isHttpUrl(text) ) 
            {
                if ( selected )
                {
                    // A selected link first gets a filled bar as wide as the line; with an HCENTER
                    // anchor its left edge is moved back by half the text width so the bar sits
                    // under the centred text.
                    int x1 = x;
                    
                    if ( ( anchor & Graphics.HCENTER ) == Graphics.HCENTER )
                    {
                        x1 -= HelpScreen.BODYFONT.stringWidth( text ) / 2;
                    }
                    
                    g.setColor( LINKTXTCOLOR1 );
                    g.fillRect( x1, y + vOffset, HelpScreen.BODYFONT.stringWidth( text ), HelpScreen.BODYFONT.getHeight() );
                }
                // Selected links draw in the plain font with LINKTXTCOLOR2 over the bar;
                // unselected ones use the underlined font in LINKTXTCOLOR1.
                g.setFont( selected ? HelpScreen.BODYFONT : HelpScreen.LINKFONT );
                g.setColor( selected ? LINKTXTCOLOR2 : LINKTXTCOLOR1);
            } 
            else 
            {
                g.setFont( HelpScreen.BODYFONT );
                g.setColor( BODYTXTCOLOR );
            }
            g.drawString(text, x, y + vOffset, anchor);
            // Lines advance by BODYFONT height, the same height Element used to size the row.
            vOffset += HelpScreen.BODYFONT.getHeight();
        }
    }
    
    /**
     * One row of the page. As an inner class it wraps against the enclosing screen's width, so
     * rows must be rebuilt when that width changes.
     */
    public class Element 
    {
    	public static final int ICON = 0;
    	public static final int TEXT = 1;
    	public static final int HEADER = 2;
    	
    	public int action;
    	public int kind;
    	public int height;
    	public Image icon;
    	private Vector lines;
    	
		public Element(int action, int kind, String iconUrl, String text) 
		{
            this.action = action;        
            lines = new Vector();
	        this.kind = kind;
	        this.icon = null;
            // wrapText reads kind, which is why kind is set above; ICON rows wrap to a narrower
            // width.
            wrapText(text);
			int iconHeight;
			int lineHeight;
			if (kind == ICON) 
			{
				loadIcon(iconUrl);
				iconHeight = this.icon.getHeight();
				lineHeight = lines.size() * HelpScreen.BODYFONT.getHeight();
				// An ICON row is as tall as the larger of icon and text block, plus VSPACING above
				// and below: a 24 pixel icon beside three 13 pixel lines gives max(24, 39) + 12 =
				// 51.
				this.height = Math.max(iconHeight, lineHeight) + VSPACING * 2;
			} 
			else 
			{
				lineHeight = lines.size() * HelpScreen.BODYFONT.getHeight();
				this.height = lineHeight + VSPACING * 2;
			}
		}
		
		public final void loadIcon(String icon) 
		{
			try 
			{
				this.icon = Image.createImage(icon);
			} 
			catch (IOException e) 
			{
				// On IOException the stack trace is printed and icon stays null.
				e.printStackTrace();
			}
		}

		public final void wrapText(String text) 
		{
			int maxSpace = 0;
			int margin = 0;
			if (kind == ICON) 
			{
				// ICON rows lose the icon column and three HSPACING gaps, two before the text and
				// one after: 176 - 32 - 12 = 132 pixels on a 176 pixel screen. Other rows keep one
				// HSPACING each side, 176 - 8 = 168.
				maxSpace = getElementWidth() - ICONAREA;
				margin = HSPACING * 3;
			}
			else 
			{
				maxSpace = getElementWidth();
				margin = HSPACING * 2;
			}
            lines = GraphicsEx.wrapText( HelpScreen.BODYFONT, text, maxSpace - margin );
		}

		public final Enumeration lineEnumeration() 
		{
			return lines.elements();
		}
    }
    
}//end class
