/*
 * Lets the user pick one colour schema from those the theme manager holds, with the current schema
 * preselected. Ok stores the chosen schema's id as current, saves it and reports completion with
 * true; Cancel changes nothing and reports false. Choice indices mirror positions in the manager's
 * schema vector, so the form relies on that vector keeping its order while open.
 */
package ixmerix;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import ixmerix.theme.ColorSchema;
import ixmerix.theme.ThemeManager;

public class ThemeScreen extends Form implements CommandListener
{
  /** Form title */
  public static final String TITLE = "Themes";
  
  private static final Command okCommand = new Command("Ok", Command.OK, 1);
  private static final Command cancelCommand = new Command("Cancel", Command.BACK, 2);
  
  private ChoiceGroup schemaChoice = null;
  private ThemeManager themeManager = null;
  private ScreenListener listener = null;
  
  /**
   * Constructor
   * @param listener     Listener for Screen completion events.
   * @param themeManager Manager holding the available color schemas.
   */
  public ThemeScreen(ScreenListener listener,ThemeManager themeManager) 
  {
    super(TITLE);
		
    this.themeManager = themeManager;
    this.listener = listener;

    schemaChoice = new ChoiceGroup("Pick a theme:",ChoiceGroup.EXCLUSIVE);
    
    Vector colorSchemas = this.themeManager.getColorSchemas();
    ColorSchema schema = null;
    for(int i=0;i<colorSchemas.size();i++)
    {
      schema = (ColorSchema)colorSchemas.elementAt(i);
      schemaChoice.append(schema.getName(),null);
      // Schemas are matched by id rather than by reference, so an equal-id schema held as a
      // separate object still gets selected.
      if(schema.getId()==this.themeManager.getCurrentColorSchema().getId())
      {
        schemaChoice.setSelectedIndex(i,true);
      }
    }
    
    append(schemaChoice);
      
    addCommand(okCommand);
    addCommand(cancelCommand);
    setCommandListener(this);
  } //contstructor
  
  /**
   * Respond to button events.
   * @param command Indicates the button pressed
   * @param screen  Screen that originally showed the command
   */
  public void commandAction(Command command, Displayable screen)
  {
    if(command == okCommand)
    {
      // Items were appended in vector order, so the selected index maps straight back to the same
      // schema, whose id becomes current.
      themeManager.setCurrentColorSchema(((ColorSchema)themeManager.getColorSchemas().elementAt(schemaChoice.getSelectedIndex())).getId());
      themeManager.save();
      listener.screenComplete(true);
    }
    else if(command == cancelCommand)
    {
      // False tells the listener nothing changed, unlike the true sent after saving.
      listener.screenComplete(false);
    }
  }
} //class ThemeScreen
