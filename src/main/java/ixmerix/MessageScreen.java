/*
 * Builds a form from a server message segment and sends the user's answers back when a command is
 * chosen. The constructor reads, in order, the title, a message name, the OK label, an optional
 * cancel label and a list of items. Each item carries an int type tag and a kind byte that picks
 * an image, choice group, string or text field. The tags are kept in itemTypes, and commandAction
 * writes them back with each item's value in a reply segment posted through MessageManager, then
 * tells screenListener the screen is done. postCancelMessage sends a reply in the same layout with
 * no items.
 */
package ixmerix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ixmerix.comms.MessageBuilder;
import ixmerix.comms.MessageManager;
import ixmerix.comms.Segment;

/**
 * Screen for UI from server
 */
public class MessageScreen extends Form implements CommandListener {

    /**
     * Topic name echoed in replies; when it is empty, commandAction sends nothing.
     */
    private String           messageName;
    private ScreenListener   screenListener;
    /**
     * Type tag of each form item as read from the segment, held position for position with the
     * form items.
     */
    private int[]            itemTypes;    
    private MIDletTraffic    midlet;
    private Command          okCommand;
    
    public MessageScreen(MIDletTraffic midlet, ScreenListener screenListener, Segment segment) throws Exception {
        super(null);
    
        this.screenListener = screenListener;
        this.midlet         = midlet;
        
        // The field order here defines the wire layout; reading any field out of order shifts
        // every later read.
        DataInputStream dis = segment.openDataInputStream();
        try {
            
            setTitle(dis.readUTF());
            messageName = dis.readUTF();
            
            okCommand = new Command(dis.readUTF(), Command.OK, 1);
            addCommand(okCommand);
            
            // A true flag is followed by the cancel label; false leaves the form with only the OK
            // command.
            if (dis.readBoolean()) {
                Command cancelCommand = new Command(dis.readUTF(), Command.CANCEL, 2);
                addCommand(cancelCommand);            
            }
            setCommandListener(this);
    
            int numItems = dis.readInt();
            itemTypes    = new int[numItems];
            
            for (int i = 0; i < numItems; ++ i) {
                
                itemTypes[i] = dis.readInt();
                
                Item item;
                switch (dis.readByte()) {
                    
                    case 1: // Image
                        item = createImageItem(dis);
                        break;
                        
                    case 2: // Choice group
                        item = createChoiceGroup(dis);
                        break;
                        
                    case 3: // String
                        // A string item is read as its label, then its text.
                        item= new StringItem(dis.readUTF(), dis.readUTF(), Item.PLAIN);
                        break;
                        
                    case 4: // Text field
                        item= createTextField(dis);
                        break;
                        
                    default:
                        // An unknown kind byte aborts construction with an IOException, after the
                        // finally block closes the stream.
                        throw new IOException();
                }
                append(item);
            }
            
        } finally {
            dis.close();
        }
    }

    /**
     * Send a cancellation message back to server
     * 
     * @param midlet
     */
    public static void postCancelMessage(MIDletTraffic midlet) {
        
        // Reply layout: topic, confirm flag, item count, then for each item its tag, a has-value
        // flag and the value; here the count is zero, so nothing follows.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream      dos  = new DataOutputStream(baos);
        
        try {
            MessageBuilder msgBuilder = new MessageBuilder();

            // Unique identifier for message topic
            dos.writeUTF("Unsubscribe");
            
            // Confirm
            dos.writeBoolean(true);
            
            // Item count
            dos.writeInt(0);            

            dos.flush();
            
            // The body goes in segment 7, the segment number commandAction also uses, and
            // writeContext adds the context before posting.
            msgBuilder.writeSegment(7, baos.toByteArray());
            dos.close();

            MIDletTraffic.writeContext(msgBuilder);
            MessageManager.getManager().postMessageResponse(msgBuilder.getMessage(), midlet);

        } catch (IOException ioe){
        }
    }
    
    /**
     * Process user completion
     * 
     * @param command
     * @param displayable
     */
    public void commandAction(Command command, Displayable displayable) {

        boolean ok = false;
        
        // The ok value passed to the listener depends on the command being the okCommand object,
        // while the confirm flag in the reply depends on the command type being OK.
        if (okCommand == command) 
            ok = true;
            
        if (0 < messageName.length()) {
            
            try {
                // Collect data from form
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream      dos  = new DataOutputStream(baos);
                
                try {
                    
                    MessageBuilder msgBuilder = new MessageBuilder();

                    // Unique identifier for message topic
                    dos.writeUTF(messageName);
                    
                    // Click on OK or Cancel button
                    dos.writeBoolean(command.getCommandType() == Command.OK);
                    
                    // Item count
                    int numItems = size();
                    dos.writeInt(numItems);
                    
                    for (int i = 0; i <  numItems; ++ i) {
                        
                        Item item = get(i);
                        dos.writeInt(itemTypes[i]);
                        
                        // A choice group sends the selected option's text, or an empty string when
                        // nothing is selected; a text field sends its content; images and strings
                        // send only a false flag.
                        if (item instanceof ChoiceGroup) {
                            int selected = ((ChoiceGroup) item).getSelectedIndex();
                            dos.writeBoolean(true);
                            dos.writeUTF(-1 == selected ? "" : ((ChoiceGroup) item).getString(selected));
                        } else if (item instanceof TextField) {
                            dos.writeBoolean(true);
                            dos.writeUTF(((TextField) item).getString());
                            
                        } else {
                            dos.writeBoolean(false);
                        }
                    }
                    dos.flush();
                    
                    // Written only after the loop, so the segment holds the whole body; the reply
                    // then goes out through the same path as postCancelMessage.
                    msgBuilder.writeSegment(7, baos.toByteArray());
                    dos.close();

                    // Send back to server
                    MIDletTraffic.writeContext(msgBuilder);
                    MessageManager.getManager().postMessageResponse(msgBuilder.getMessage(), midlet);
                    
                } catch (Exception e) {
                } finally {
                    if (null != dos)
                        dos.close();
                }
                
            } catch (Exception e) {
            }
        }
        
        // Notify parent we're done
        midlet = null;
        screenListener.screenComplete(ok);
        screenListener = null;        
    }

    /**
     * Instantiate a text field item
     * @param dis Descriptor
     * @throws IOException
     * @return The text field
     */
    private static Item createTextField(DataInputStream dis) throws IOException {
        
        // Reads the label, the initial text and the maximum size, in that order, and allows any
        // input.
        return new TextField(dis.readUTF(), dis.readUTF(), dis.readInt(), TextField.ANY);
    }

    /**
     * Instantiate a choice group item
     * @param dis Descriptor
     * @throws IOException
     * @throws Exception
     * @return The choice
     */
    private static Item createChoiceGroup(DataInputStream dis) throws IOException, Exception {

        ChoiceGroup choice = new ChoiceGroup(dis.readUTF(), ChoiceGroup.EXCLUSIVE);
            
        int options = dis.readInt();
        for (int i = 0; i < options; ++ i)
            choice.append(dis.readUTF(), null);

        // Preselects the first option; an empty group keeps no selection and so replies with an
        // empty string.
        if (0 < choice.size()) {
            choice.setSelectedIndex(0, true); // Select the first option
        }
        
        return choice;
    }
    
    /**
     * Instantiate an image item
     * @param dis Descriptor
     * @throws IOException
     * @throws Exception
     * @return The image
     */
    private static Item createImageItem(DataInputStream dis) throws IOException, Exception {
        
        String text = dis.readUTF();
        byte[] data = new byte[dis.readInt()];

        // The image is a length-prefixed block of bytes, and a single read that returns fewer
        // bytes than the length is treated as a bad message.
        if (data.length != dis.read(data))
            throw new IOException();
        
        // The bytes are decoded with Image.createImage and shown centred on a line of their own.
        return new ImageItem(text, Image.createImage(data, 0, data.length), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, "");
    }
}
