package no.zenriro.hvrc.utils.grid.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.utils.grid.Grid;

/**
 * Dialog around a GridUI. OK, Cancel and Escape hide it, and each showing reloads values from the
 * grid.
 */
public class GridUIDialog extends JDialog {
    
    private GridUI gridUI;
    
    /**
     * model is passed to JDialog as the modal flag.
     */
    public GridUIDialog(Frame frame, boolean model, Grid grid) {
        
        this(frame, model, grid, false);
    }
    
    public GridUIDialog(Frame frame, boolean model, Grid grid, boolean showY) {
        
        super(frame, model);
        
        // Set default close operation to hide
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        
        // Set the title
        setTitle(ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Grid_Options"));
        
        // Initialise the grid options UI
        gridUI = new GridUI(grid, showY);
        
        getContentPane().add(gridUI);
        
        setResizable(false);
        pack();
        
        // Add some action listeners to the buttons
        HideDialogActionListener hideListener = new HideDialogActionListener();
        // These run alongside the panel's own handlers, so one click both applies or restores and
        // hides the dialog.
        gridUI.getOKButton().addActionListener(hideListener);
        gridUI.getCancelButton().addActionListener(hideListener);
        
        // Set up the enter and escape keystrokes
        getRootPane().setDefaultButton(gridUI.getOKButton());
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        getRootPane().registerKeyboardAction(hideListener, key, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    
    /**
     * Sets the dialog to be dispose on hide.
     *
     * @param disposeOnHide Boolean flag for dispose on hide
     */
    public void disposeOnHide(boolean disposeOnHide) {
        
        if (disposeOnHide) {
            // Only affects the window's close control. OK, Cancel and Escape call
            // setVisible(false), which hides without disposing.
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        } else {
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        }
    }
    
    /**
     * The setVisible method shows or hide the dialog.
     *
     * @param b The visible state of the dialog.
     */
    public void setVisible(boolean b) {
        
        // Call update when dialog is set to show
        if (b) {
            // Must run before super.setVisible: for a modal dialog that call blocks until the
            // dialog is hidden, so values and the cancel snapshot would otherwise be stale.
            gridUI.update();
        }
        
        super.setVisible(b);
    }
    
    public GridUI getGridUI() {
        
        return gridUI;
    }
    
    /**
     * Inner class for hiding the dialog.
     */
    private class HideDialogActionListener implements ActionListener {
        
        /**
         * Set the focus before hiding
         */
        public void actionPerformed(ActionEvent e) {
            
            if (e.getSource() == gridUI.getOKButton()) {
                gridUI.getOKButton().requestFocus();
            }
            
            setVisible(false);
        }
    }
}
