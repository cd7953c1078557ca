/*
 * Menu action that opens a modal dialog with a property panel for the single wall fixed at
 * construction. It blocks until the dialog is closed.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class ShowWallPropertiesAction extends AbstractAction
{
    private final JFrame parent;
    private final WallGroup.Wall wall;

    public ShowWallPropertiesAction(JFrame parent, WallGroup.Wall wall)
    {
        super("Properties");
        this.parent = parent;
        this.wall = wall;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        showPropertiesPopup();
    }

    public void showPropertiesPopup()
    {
        final JDialog propertiesDialog = new JDialog(parent);
        propertiesDialog.add(new WallPropertyPanel(wall));
        propertiesDialog.pack();
        // Keeps the packed height but forces the width to 200 pixels.
        propertiesDialog.setSize(200, propertiesDialog.getHeight());
        propertiesDialog.setLocationRelativeTo(parent);
        // Modality must be set before setVisible, since only a modal dialog makes setVisible block
        // until the dialog is hidden.
        propertiesDialog.setModal(true);
        // Closing hides the dialog; it is disposed once the modal setVisible returns.
        propertiesDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        propertiesDialog.setVisible(true);
        propertiesDialog.dispose();
    }
}
