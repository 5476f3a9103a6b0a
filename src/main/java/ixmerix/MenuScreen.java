/*
 * Draws a pop-up list of text items centred over a background image supplied by the listener. It
 * shows a window of five rows at a time, with blinking up and down arrows above and below the
 * menu. The constructor fixes the items, the first selection and the widest item width, and the
 * first paint works out the menu and arrow rectangles, which later paints reuse. Keys and stylus
 * events move selectedIndex and scroll firstVisibleIndex so the selection stays inside the
 * five-row window. FIRE, or a tap released on the same row it was pressed on, calls stop() and
 * reports the index to menuListener.menuSelected, while updateStatus drives the arrow blink.
 */
package ixmerix;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixmerix.map.Point;
import ixmerix.map.Rectangle;
import ixmerix.theme.ThemeManager;

/**
 * Custom pop-up menu
 */
public class MenuScreen extends GenericCanvas implements ScreenListener {
    
    private MenuListener menuListener   = null;
    private Image        menuBackground = null;
    private Vector       menuItems      = null;
    /**
     * Index into menuItems of the highlighted row; it stays -1 until the constructor sets it.
     */
    private int          selectedIndex  = -1;
    /**
     * Index of the item drawn in the top row; row i is drawn at offset i - firstVisibleIndex, and
     * the window holds at most five items.
     */
    private int          firstVisibleIndex = -1;
    /**
     * Pixel width of the longest item in menuFont, used to cap the menu width at twice this value.
     */
    private int          maxItemWidth   = 0;
    private Font         menuFont       = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private long         lastBlinkTime  = 0;
    private boolean      blinkOn        = true;
    private Rectangle    upArrowRect    = null;
    private Rectangle    downArrowRect  = null;
    private Rectangle    menuRect       = null;
    /**
     * Stylus press position, kept until release so that a tap counts only when the press and the
     * release land in the same area.
     */
    private Point        pointerDownPoint = null;
    /**
     * False until paint has computed menuRect and the arrow rectangles; they are not recomputed
     * afterwards, so a later size change keeps the first layout.
     */
    private boolean      layoutDone     = false;
    private ThemeManager themeManager   = null;
    
    /**
     * Constructor
     * 
     * @param midlet Parent midlet
     * @param menuListener Recipient of selected menu item messages
     * @param menuItems Texts to display
     * @param selectedItem Index of item to preselect
     */
    public MenuScreen(MIDletTraffic midlet, MenuListener menuListener, Vector menuItems, int selectedItem, ThemeManager themeManager) {
        
        super(midlet);
            
        // Save constructor params
        this.menuListener = menuListener;
        this.themeManager = themeManager;
        this.menuItems    = menuItems;
        
        // Initializations
        firstVisibleIndex = selectedItem - 2;        
        if (firstVisibleIndex < 0)
            firstVisibleIndex = 0;
        this.selectedIndex   = selectedItem;
        this.maxItemWidth    = 0;
        // Measures every item once so paint need not do it; with items 50, 80 and 30 pixels wide,
        // maxItemWidth ends at 80.
        for (int i = 0; i < menuItems.size(); ++ i) {
            if (menuFont.stringWidth((String) this.menuItems.elementAt(i)) > maxItemWidth)
                maxItemWidth = menuFont.stringWidth((String) this.menuItems.elementAt(i));
        }
        this.menuRect      = new Rectangle();
        this.upArrowRect   = new Rectangle();
        this.downArrowRect = new Rectangle();
        this.pointerDownPoint = new Point();
        
        // Blink timing starts at construction, so the first toggle comes no sooner than 700 ms
        // later.
        this.lastBlinkTime = System.currentTimeMillis();
        this.blinkOn       = true;
    }

    /**
     * Display
     * 
     * @param g
     */    
    public void paint(Graphics g) {

        final int FONT_HEIGHT = menuFont.getHeight();
        
        // Set up menu colours
        int[] themeColors  =  themeManager.getCurrentColorSchema().getColors();
        // Colours come from fixed positions in the current theme palette; each lit arrow uses the
        // selection colour and each dim arrow uses the menu background colour.
        int menuBgColor      = themeColors[18]; 
        int itemSelectBgColor= themeColors[19];
        int edgeColor        = themeColors[16];
        int upArrowOn        = themeColors[19];
        int upArrowOff       = themeColors[18];
        int downArrowOn      = themeColors[19];
        int downArrowOff     = themeColors[18];
        
        if (!layoutDone) {
            
            // The width is the screen width less an 8-pixel margin, capped at twice the widest
            // item; on a 240-pixel screen with a widest item of 80, 232 is capped to 160 and menuX
            // becomes 40.
            int menuW = getWidth() - 8;
            if (menuW > 2*maxItemWidth)
                menuW = 2*maxItemWidth;
            
            // Five rows of text plus 4 pixels of padding at top and bottom; with a 16-pixel font
            // that is 88 pixels.
            int menuH = 4 + 5*FONT_HEIGHT + 4;
            
            int menuX = (getWidth() - menuW)/2;
            int menuY = (getHeight() - menuH)/2;
            
            // Rectangle.set takes top, left, bottom, right, as the later reads of m_top and m_left
            // show.
            menuRect.set(menuY, menuX, menuY + menuH, menuX + menuW); 
            
            // Each arrow box is about one font height tall and 1.5 font heights wide, centred on
            // the menu; the up box sits 2 pixels above the menu and the down box 3 pixels below
            // it.
            upArrowRect.set(menuY  - 2 - FONT_HEIGHT, menuX + menuW/2 - 3*FONT_HEIGHT/4, menuY  - 2,              menuX +  menuW/2 +   3*FONT_HEIGHT/4);
            downArrowRect.set(menuY + menuH + 3,      menuX + menuW/2 - 3*FONT_HEIGHT/4, menuY + menuH + 2 + FONT_HEIGHT, menuX +  menuW/2 +   3*FONT_HEIGHT/4);
            
            pointerDownPoint = new Point();
            
            layoutDone = true;
        }

        // Fill background with a standard colour
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        // Display the background image
        if (menuBackground == null)
            menuBackground = menuListener.getMenuBackground(getWidth(), getHeight());
        if (menuBackground != null)
            g.drawImage(menuBackground, getWidth()/2 - menuBackground.getWidth()/2, getHeight()/2 - menuBackground.getHeight()/2, 0);

        int w = menuRect.getWidth(); 
        int h = menuRect.getHeight();
        int x = menuRect.m_left;
        int y = menuRect.m_top;
        
        // Fill background in menu background color
        g.setColor(menuBgColor);
        g.fillRect (x,   y,   w,     h);
        g.setColor(edgeColor);
        g.drawRect (x-1, y,   w + 1, h);
        
        g.setFont(menuFont);
        // Draws only rows firstVisibleIndex to firstVisibleIndex + 4 and stops early at the end of
        // the list; row i sits at y + 4 + (i - firstVisibleIndex) * FONT_HEIGHT, the same row
        // arithmetic pointerPressed uses.
        for (int i = firstVisibleIndex; i < firstVisibleIndex + 5 && i < menuItems.size(); ++ i) {
            
            if (selectedIndex == i) {
                g.setColor(itemSelectBgColor);
                g.fillRect(x + 2, y + (i - firstVisibleIndex)*FONT_HEIGHT + 4, w - 4, FONT_HEIGHT);
            }
            
            // Draw menu item text
            g.setColor(0xFFFFFF);
            // Each item is centred horizontally within the menu width.
            g.drawString((String) menuItems.elementAt(i), x + (w - menuFont.stringWidth((String) menuItems.elementAt(i)))/2, y + (i - firstVisibleIndex)*FONT_HEIGHT + 4, 0);
        }
        
        // x and y are reused from here on as the width and height of the arrow box.
        x = upArrowRect.getWidth();
        y = upArrowRect.getHeight();
        int ax = upArrowRect.m_left;
        int ay = upArrowRect.m_top + y;
        // The up arrow is lit only during the on half of the blink and only when an item exists
        // above the selection; its apex is at the top centre of its box.
        g.setColor(blinkOn && selectedIndex > 0 ? upArrowOn : upArrowOff);
        g.fillTriangle(ax, ay, ax + x/2, ay - y, ax + x, ay);

        x = downArrowRect.getWidth();
        y = downArrowRect.getHeight();
        ax = downArrowRect.m_left;
        ay = downArrowRect.m_top;
        // The down arrow follows the same rule for an item below the selection, with its apex at
        // the bottom centre.
        g.setColor(blinkOn && selectedIndex < menuItems.size() - 1 ? downArrowOn : downArrowOff);
        g.fillTriangle(ax, ay, ax + x, ay, ax + x/2, ay + y);
    }
    
    /**
     * Handle key presses
     * 
     * @param keyCode
     */
    public void keyReleased(int keyCode) {

        // FIRE ends the menu through stop() before the listener hears the choice.
        if (getGameAction(keyCode) == Canvas.FIRE) {
            stop();
            menuListener.menuSelected(selectedIndex);
        }
        
        // UP and DOWN move one item and scroll the window by one when the selection leaves it;
        // from selection 5 with window 1..5, DOWN gives selection 6 and window 2..6. At either end
        // of the list the key is ignored.
        if (getGameAction(keyCode) == Canvas.UP && selectedIndex > 0) {
            selectedIndex --;
            if (selectedIndex < firstVisibleIndex)
                firstVisibleIndex --;
            repaint();
        }
            
        if (getGameAction(keyCode) == Canvas.DOWN && selectedIndex < menuItems.size() - 1) {
            selectedIndex ++;
            if (selectedIndex >= firstVisibleIndex + 5)
                firstVisibleIndex ++;
            repaint();
        }
    }

    /**
     * Handle stylus
     * 
     * @param x
     * @param y
     */
    public void pointerPressed(int x, int y) {
        
        final int FONT_HEIGHT = menuFont.getHeight();
        
        pointerDownPoint.setXY((short) x, (short) y);
        
        if (menuRect.isIn(pointerDownPoint)) {
            // Converts the press height to a row: with the menu top at 100 and a 16-pixel font, y
            // 140 gives (140 - 100 - 4) / 16 = 2, so the third visible row is selected.
            int index = (y - menuRect.m_top - 4)/FONT_HEIGHT;
            if (index < 5)
                selectedIndex = firstVisibleIndex + index;
            repaint();
        }
    }
            
    /**
     * Handle stylus
     * 
     * @param x
     * @param y
     */
    public void pointerReleased(int x, int y) {

        final int FONT_HEIGHT = menuFont.getHeight();
        
        // A release selects only when both the press and the release fall inside the menu and map
        // to the same row; the index reported is the one chosen on press.
        if (menuRect.isIn(new Point((short) x, (short) y)) && menuRect.isIn(pointerDownPoint)) {
            
            int index1 = (pointerDownPoint.m_y - menuRect.m_top - 4)/FONT_HEIGHT;
            int index2 = (y - menuRect.m_top - 4)/FONT_HEIGHT;

            if (index1 == index2) {
                if (index2 < 5) {
                    stop();
                    menuListener.menuSelected(selectedIndex);
                }
            }
            // The stored press point is reset to 0,0 after each release, whichever branch is
            // taken.
            pointerDownPoint.setXY((short) 0, (short) 0);
        } else if (upArrowRect.isIn(new Point((short) x, (short) y)) && upArrowRect.isIn(pointerDownPoint)) {
            pointerDownPoint.setXY((short) 0, (short) 0);
            moveUp();
        } else if (downArrowRect.isIn(new Point((short) x, (short) y)) && downArrowRect.isIn(pointerDownPoint)) {
            pointerDownPoint.setXY((short) 0, (short) 0);
            moveDown();
        } else {
            pointerDownPoint.setXY((short) 0, (short) 0);
            repaint();
        }
    }
    
    /**
     * Animate blinking arrows
     * 
     * @param time
     * @return true to redraw screen
     */
    public final boolean updateStatus(long time) {
        boolean bReturn = false;
        // Toggles the arrows once at least 700 ms of the supplied time has passed and returns true
        // only on a toggle, so the caller redraws just then.
        if (time - lastBlinkTime >= 700) {
            blinkOn = !blinkOn;
            lastBlinkTime = time;
            bReturn = true;
        }
        return bReturn;
    }
    
    /**
     * ScreenListener callback recipient. Event occurs when user completes message screen
     * @param ok true if user exited screen with confirmation, otherwise cancellation
     */
    public void screenComplete(boolean ok) {
        
        // Return to this menu
        Display.getDisplay(midlet).setCurrent(this);
    }
    
    /**
     * Same step as the UP key, used by the up arrow.
     */
    private void moveUp() {
        
        if (selectedIndex > 0) {
            selectedIndex --;
            if (selectedIndex < firstVisibleIndex)
                firstVisibleIndex --;
            repaint();
        }
    }
    
    /**
     * Same step as the DOWN key, used by the down arrow.
     */
    private void moveDown() {
        
        if (selectedIndex < menuItems.size() - 1) {
            selectedIndex ++;
            if (selectedIndex >= firstVisibleIndex + 5)
                firstVisibleIndex ++;
            repaint();
        }
    }
}
