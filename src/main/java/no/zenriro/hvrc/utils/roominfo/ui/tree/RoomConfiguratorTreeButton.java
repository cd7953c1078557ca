/*
 * A toggle button with no margin, showing the room-open icon, with its tooltip text loaded from
 * the utils resource bundle.
 */
package no.zenriro.hvrc.utils.roominfo.ui.tree;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/*
 * Toggle button with the room configuration icon and tooltip.
 */
public class RoomConfiguratorTreeButton extends JToggleButton
{

	public RoomConfiguratorTreeButton()
	{
		ImageIcon image = new ImageIcon(getClass().getClassLoader().getResource("no/zenriro/hvrc/utils/roominfo/ui/tree/images/ButtonOpenRoom.gif"));
		
		this.setMargin(new Insets(0, 0, 0, 0));
		this.setIcon(image);
		// ResourceBundle.getString throws MissingResourceException if the key is absent.
		this.setToolTipText(ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Room_Configuration"));
	}

}
