package ixmerix;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Simple splash screen class that gives the option to exit.
 */
public class SplashScreen extends GenericCanvas implements CommandListener
{
    /**
     * How many millis to spend on this screen when not exiting.
     */
    public static final long DISPLAY_TIME = 6 * 1000;

    /**
     * Time the screen opened. The logo animation runs for the first 3000 ms after it.
     */
    private long startTime;

    private static final Command exitCommand = new Command("Exit",
        Command.STOP, 1);

    public SplashScreen(MIDletTraffic midlet, boolean allowExit)
    {
        super(midlet);

        this.startTime = System.currentTimeMillis();

        // Without allowExit, no command or listener is set.
        if(true == allowExit)
        {
            addCommand(exitCommand);
            setCommandListener(this);
        } //if needs exit

    } //constructor

    /**
     * Overrides the parent method to draw the image and status text.
     *
     * @param g  Canvas graphics context.
     */
    public void paint(Graphics g)
    {
        long currentTime = System.currentTimeMillis();
        // After 3 s the logo is drawn still in a fixed color, followed by the safety text.
        if(currentTime - startTime < 3000)
        {
            paintLogo(g);
        } //if logo still showing
        else
        {
            drawLogo(g, 0x99CCFF);

            drawMessage(g, 0x66);
        }

        super.paint(g);
    } //paint

    /**
     * Overridden.  Update the status of the animation while the logo is
     * showing.  */
    public final boolean updateStatus(long currentTime)
    {
      // After 3 s this always returns true, and super.updateStatus is no longer called.
      if((currentTime - startTime < 3000) &&
         (false == super.updateStatus(currentTime)))
      {
          return false;
      } //if nothing changed

      return true;
    } //updateStatus

    public void commandAction(Command command, Displayable screen)
    {
        // Any command exits, since Exit is the only one added.
        midlet.exit();
        stop();
    } //commandAction

    /**
     * Draws some information text on the splash screen
     *
     * @param g       Graphics context to draw to.
     * @param color   Color to draw the text.
     */
    private void drawMessage(Graphics g, int color)
    {
        g.setColor(color);
        // The caller's font is restored at the end, before super.paint draws.
        Font tempFont = g.getFont();

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_MEDIUM);

        g.setFont(font);

        // Lines are spaced one font height apart around the vertical centre, with one blank line
        // before the closing warning.
        g.drawString("Road Safety", getWidth()/2, getHeight()/2 - (font.getHeight()*4), Graphics.TOP | Graphics.HCENTER);

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
              Font.SIZE_MEDIUM);

        g.setFont(font);
        g.drawString("Do not be distracted", getWidth()/2, getHeight()/2 - (font.getHeight()*3), Graphics.TOP | Graphics.HCENTER);
        g.drawString("from driving.", getWidth()/2, getHeight()/2 - (font.getHeight()*2), Graphics.TOP | Graphics.HCENTER);
        g.drawString("See the Help for", getWidth()/2, getHeight()/2 - (font.getHeight()), Graphics.TOP | Graphics.HCENTER);
        g.drawString("operating instructions", getWidth()/2, getHeight()/2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("ALWAYS OBSERVE", getWidth()/2, getHeight()/2 + (font.getHeight()*2), Graphics.TOP | Graphics.HCENTER);
        g.drawString("THE HIGHWAY CODE", getWidth()/2, getHeight()/2 + (font.getHeight()*3), Graphics.TOP | Graphics.HCENTER);

        g.setFont(tempFont);
    } //drawMessage
}
