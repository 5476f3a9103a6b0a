/*
 * Callback contract: report a chosen menu item and supply its background.
 */
package ixmerix;

import javax.microedition.lcdui.Image;

public interface MenuListener 
{
	void menuSelected(int item);
	
	Image getMenuBackground(int width, int height);
}
