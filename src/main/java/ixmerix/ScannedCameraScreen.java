package ixmerix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixmerix.camera.Camera;
import ixmerix.camera.CameraManager;
import ixmerix.comms.Message;
import ixmerix.comms.MessageListener;
import ixmerix.comms.MessageManager;

/**
 * Shows a relatively full screen view of a camera feed.
 */
public class ScannedCameraScreen extends GenericCanvas implements CommandListener, MessageListener
{
    /** Latest image received from the camera feed */
    public Image cameraImage;

    /** Listener to be notified of screen closing*/
    private ScreenListener listener;

    /** Details of the feed */
    private Camera camera;

    /** How many times have we refreshed the image? */
    private int refreshCount;

    /** Time (in millis) when last request went out */
    private long lastRequestTime;

    /** Time (in millis) when the last reply arrived, 0 while waiting */
    private long replyTime;

    /** Time (in millis) when this screen opened */
    private long startTime;

    /** Message to show */
    private String refreshText;

    //animation

    /** positions of the left edge of the caption, in pixels */
    private int textX, targetX, currentX;

    /** Back command */
    private static final Command backCommand = new Command("Back", Command.BACK, 1);

    /**
     * Used both to measure the caption in layoutCaption and to draw it, so the scroll limits match
     * the drawn width.
     */
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL,
        Font.STYLE_PLAIN, Font.SIZE_SMALL);

    //**************************************************

    /**
     * Create the camera view screen and request the first image.
     * @param midlet   MIDlet being managed.
     * @param listener Listener for Screen completion events.
     * @param camera   Details of the camera to show.
     */
    public ScannedCameraScreen(MIDletTraffic midlet, ScreenListener listener,
                               Camera camera)
    {
        super(midlet);
        // The caption scroll in updateStatus is timed from this moment, not from when the screen
        // is first shown.
        this.startTime = System.currentTimeMillis();

        this.listener = listener;
        this.camera = camera;

        addCommand(backCommand);
        setCommandListener(this);
        // Must follow the camera assignment above, since it measures the caption.
        layoutCaption();

        int scanRate = this.camera.getScanRate();
        // Rates under 10 seconds are shown as 10. Only the displayed text is clamped; updateStatus
        // still uses the raw rate.
        if(scanRate < 10)
        {
            scanRate = 10;
        }
        // Formats the rate as hh:mm:ss with two-digit fields. For example, 3725 gives "Approx
        // Refresh 01:02:05". Hours past 99 take more digits.
        StringBuffer refreshBuffer = new StringBuffer("Approx Refresh ");
        if(10 > scanRate / 3600)
        {
          refreshBuffer.append('0');
        }
        refreshBuffer.append(scanRate / 3600).append(":");
        if(10 > (scanRate % 3600) / 60)
        {
          refreshBuffer.append('0');
        }
        refreshBuffer.append((scanRate % 3600) / 60).append(":");
        if(10 > scanRate % 60)
        {
          refreshBuffer.append('0');
        }
        refreshBuffer.append(scanRate % 60);
        
        this.refreshText = refreshBuffer.toString();

        refreshCount = 0;
        // Issued last, so the first request carries c=0 and the screen starts out waiting for a
        // reply.
        requestImage();
    } //contstructor

    /**
     * Initialises the caption position, scrolling it if it does not fit.
     */
    private void layoutCaption()
    {
        int textWidth = font.stringWidth(this.camera.getCaption());
        // A caption that fits is centred and stays still, because currentX already equals targetX.
        // A wider one starts at the left edge and scrolls left until its right end meets the
        // screen edge. With a width of 176 and text of 220, textX is -22, so the caption starts at
        // 0 and ends at -44.
        textX = (getWidth() - textWidth) / 2;

        if(textX >= 0)
        {
            currentX = targetX = textX;
        } //if text fits
        else
        {
            targetX = getWidth() - textWidth;
            currentX = textX = 0;
        } //text won't fit!
    } //layoutCaption

    //------------------------------------------------


    /**
     * Overridden.  Draws the Canvas.
     *
     * @param g  Canvas graphics context.
     */
    public void paint(Graphics g)
    {
        Image image = null;
        int centerX = getWidth() >> 1;

        synchronized(this)
        {
            // Read under the same lock messageReply uses to swap the image, then drawn from the
            // local copy.
            image = this.cameraImage;
        } //synch

        g.setColor(0x00000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x00FFFFFF);
        g.setFont(font);

        // Once an image has arrived, only it is drawn. The provider logo, caption and refresh text
        // show only while waiting for the first one.
        if(null != image)
        {
          g.drawImage(image, centerX, getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);
        }
        else
        {
          int spaceAroundImage = font.getHeight();
          int lineY = 0;
          if(null != (image = CameraManager.getManager().getFeedImage(camera.getFeedId())))
          {
              lineY += spaceAroundImage;
              g.drawString("Image Provided By", getWidth() >> 1, lineY, Graphics.HCENTER|Graphics.TOP);
              // Skips the text line plus one line of space before the logo.
              lineY += (font.getHeight() * 2);
              g.drawImage(image, centerX, lineY, Graphics.HCENTER|Graphics.TOP);
              lineY += (image.getHeight());
          } //if feed has a provider image
          // Drawn at currentX with a LEFT anchor, because layoutCaption and updateStatus track the
          // caption's left edge.
          g.drawString(camera.getCaption(), currentX, lineY + spaceAroundImage, Graphics.TOP|Graphics.LEFT);
          g.drawString(refreshText, centerX, lineY + spaceAroundImage * 2, Graphics.TOP|Graphics.HCENTER);
        }
        super.paint(g);
    } //paint

    /**
     * Overridden.  Called when the message manager has a reply to the status
     * query.
     * @param message  The a message containing the new image to show.
     */
    public void messageReply(Message message)
    {
      // Replies that arrive after stop() are dropped.
      if(!stopped)
      {
        // A non-zero replyTime lets updateStatus schedule the next refresh. It is also set when
        // the image cannot be decoded, so refreshing carries on.
        replyTime = System.currentTimeMillis();

        if(null != message)
        {
          try
          {
            byte[] data = message.toBytes();
            synchronized(this)
            {
              // An undecodable image throws here, and the previous image stays on screen.
              cameraImage = Image.createImage(data, 0, data.length);
            }
            repaint();
          } //no error
          catch(Exception e)
          {
            //unreadable image, keep the current one
          }
        } //if got the image
        else
        {
          //error contacting server, ask again
          requestImage();
        }
        
      } //if not stopped
    } //messageReply

    /**
     * Capture a command from a menu or a button.
     * @param command Command captured.
     * @param screen  Screen where the command originated.
     */
    public void commandAction(Command command, Displayable screen)
    {
        if (backCommand == command)
        {
            finish();
        } //if back
    } //commandAction

    /**
     * Requests an image from the server via MessageManager.
     */
    private void requestImage()
    {
        String locator = camera.getLocator();
        // Adds a '?' only when the locator has none, so the parameters always follow one. On a
        // 176x208 screen, "cam" becomes "cam?&w=176&h=208&c=0".
        if(false == locator.endsWith("?") && -1 == locator.indexOf("?"))
        {
            locator = locator + "?";
        } //if locator not setup properly
          
        locator += "&w=" + String.valueOf(getWidth()) +
            "&h=" + String.valueOf(getHeight())+
            "&c=" + String.valueOf(refreshCount);

        // Counting up makes every request URL differ.
        refreshCount++;
        MessageManager.getManager().get(locator, "refreshing", this, false);
        lastRequestTime = System.currentTimeMillis();
        // Zero stops updateStatus from sending another request until messageReply records an
        // answer.
        replyTime = 0;
    } //requestImage

    /**
     * Kills the refresh thread and closes down the screen.
     */
    private void finish()
    {
        stop();
        listener.screenComplete(true);
    } //finish

    /**
     * Overridden.  Update the status of the animation.
     */
    public final boolean updateStatus(long currentTime)
    {
        boolean updated = false;

        //refresh image once the scan rate has passed since the last reply
        if((0 != replyTime) && (
          (System.currentTimeMillis() - lastRequestTime -
           (replyTime - lastRequestTime)) / 1000 > camera.getScanRate()))
        {
          // The test above reduces to whole seconds since the last reply exceeding the raw scan
          // rate. With a rate of 30, it fires once 31 s have passed.
          requestImage();
        }

        //set updated to true if animating
        if(targetX < currentX)
        {
            updated = true;
            // Linear scroll over 5 s from screen open: with textX 0 and targetX -44, currentX is
            // -22 at 2500 ms. Clamping to 5000 lands exactly on targetX, which ends the animation.
            int elapsedTime = (int)(System.currentTimeMillis() - startTime);
            if(elapsedTime > 5000)
            {
                elapsedTime = 5000;
            }

            currentX = textX - (textX - targetX) * elapsedTime / 5000;
        } //if still left..

        // Reports a change if either the parent or the caption scroll changed.
        if(false ==  super.updateStatus(currentTime) && (false == updated))
        {
            return false;
        } //if nothing changed

        return true;
    } //updateStatus
}
