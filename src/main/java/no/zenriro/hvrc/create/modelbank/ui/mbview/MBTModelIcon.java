/*
 * Extends the shared model icon with a context menu offering cut, delete and model details, and
 * reports those choices and single left clicks to registered listeners as integer action codes.
 * Every path ends in setModelIconEventAtListeners, which wraps the code in one event object and
 * hands it to each listener in the inherited list, in order. Delete asks for confirmation first,
 * while cut and details fire at once.
 */
package no.zenriro.hvrc.create.modelbank.ui.mbview;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ui.ModelIcon;
import no.zenriro.hvrc.database.modeldb.ui.ModelIconEvent;
import no.zenriro.hvrc.database.modeldb.ui.ModelIconListener;

/**
 * ModelBank-Specific Class extends no.zenriro.hvrc.database.modeldb.ui.ModelIcon
 * Supports ModelIcon with a popup (cut/delete/model details)
 * and ability to send a ModelIconEvent.
 */
public class MBTModelIcon extends ModelIcon {        // Extends ModelIcon

    private static final String RESOURCE_BASE_NAME = "no/zenriro/hvrc/create/modelbank/modelbank";
    private JPopupMenu popup;
    private JMenuItem deleteMenuItem, 
                    moveMenuItem,
                    modelInfoMenuItem;
    /**
     * Lets the anonymous menu listeners pass this icon as the parent component of the confirmation
     * dialog; it is set in the constructor right after super returns.
     */
    private MBTModelIcon selfRef = null;
    
    //
    // Constructors
    //
    public MBTModelIcon(Model m) {
        // The default icon is unselected and selectable.
        this(m, false, true);
    }
    /**
     * Constructor
     * @param m Model
     */
    public MBTModelIcon(Model m, boolean _selected, boolean _selectable) {
        super(m, _selected, _selectable);
        selfRef = this;
        popup = new JPopupMenu();
        
        moveMenuItem = new JMenuItem(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Cut")); 
        popup.add(moveMenuItem);
        deleteMenuItem = new JMenuItem(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Delete")); 
        popup.add(deleteMenuItem);
        popup.add(new JSeparator());
       modelInfoMenuItem = new JMenuItem(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Model_Details")); 
        popup.add(modelInfoMenuItem);
        
        
        deleteMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Only a YES answer fires DELETE_OBJECT; NO or closing the confirmation fires
                // nothing.
                if(JOptionPane.showConfirmDialog(selfRef, 
                                                  ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Are_you_sure_you_want_to_delete_this_model?"), 
                                                  ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Delete_model?"),
                                                  JOptionPane.YES_NO_OPTION
                                               ) == JOptionPane.YES_OPTION) {
                    setModelIconEventAtListeners(MBTModelIconEvent.DELETE_OBJECT);
                }    
            }
        });
        
        moveMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setModelIconEventAtListeners(MBTModelIconEvent.CUT_OBJECT);
            }
        });

        modelInfoMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setModelIconEventAtListeners(MBTModelIconEvent.OBJECT_INFO);
            }
        });
    }
    
    /**
     * Adds a ModelIconListener to the listener list
     */
    public void addModelIconListener(ModelIconListener listener) {
        // Appends to the listener list inherited from ModelIcon, which
        // setModelIconEventAtListeners walks by index.
        listeners.add(listener);
    }
    
    public void setModelIconEventAtListeners(int actionCommand) {
        // All listeners receive this same event instance, and size is re-read on each pass, so a
        // listener added during the loop is reached too.
        ModelIconEvent mxe = new ModelIconEvent(this, actionCommand); 
        for(int i = 0; i < listeners.size(); i++) {
            ((ModelIconListener) listeners.elementAt(i)).setModelIconEvent(mxe);
        }
    }
    
    /**
     * Fires code 10 only for a single primary-button click; a double click reports a click count
     * of 2 and fires nothing here.
     */
    public void mouseClicked(MouseEvent evt) {
        //Only if LeftClick
        if(evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 1) {
            
            // 10: click on the model icon
            setModelIconEventAtListeners(10);
        }    
    }

    /**
     * The popup is checked on both press and release because platforms differ in which of the two
     * is the popup trigger.
     */
    public void mousePressed(MouseEvent evt) {
        if (evt.isPopupTrigger()) {
            popup.show(evt.getComponent(), evt.getX(), evt.getY());
        }
    }   
    public void mouseReleased(MouseEvent evt) {

        if (evt.isPopupTrigger()) {
            popup.show(evt.getComponent(), evt.getX(), evt.getY());
        }
    }
}
