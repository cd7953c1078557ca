/*
 * Keeps a set of text-height tools in step with a chooser combo box, a properties button and a
 * modal properties dialog. Toolbar calls add or remove a handler, and each new one is numbered one
 * above the highest number in the combo box. Selecting a combo item deactivates the previous
 * handler and activates the chosen one. The field handler holds the current tool and receives
 * minutes-of-arc changes from the dialog. Switching the tool off either hides the handlers or
 * removes them all, depending on onlyHideTools.
 */
package no.zenriro.hvrc.create.util.measure.textheight.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JFrame;

import no.zenriro.hvrc.utils.tool3dchooser.Tool3DChooser;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.TransformGroup;

/**
 * Handles TextHeightTool operations triggered by user. Maintains a vector of
 * handlers.
 */
public class TextHeightToolsManager implements ItemListener,
        TextHeightToolListener, TextHeightStateListener, TextHeightPropertiesListener {
    private Tool3DChooser chooser;

    /**
     * Holds the TextHeightHandler objects in the same order they were added to the combo box;
     * showAllHandlers relies on that order matching combo indexes.
     */
    private Vector handlers;

    /**
     * Currently selected tool; null before the first tool is added and after all tools are
     * removed.
     */
    private TextHeightHandler handler;

    private Canvas3D canvas;

    private Locale locale;

    private BranchGroup sceneBG;

    private TransformGroup viewTG;

    private boolean textHeightState;

    /**
     * Whether a newly selected tool should be activated; starts true, so the first selection is
     * activated.
     */
    private boolean selectedTextHeightToolActive = true;

    /**
     * Recomputed from the combo box before each use, so its stored value only matters as the reset
     * to 0.
     */
    private int newToolIndex = 0;

    private TextHeightPropertiesButton textHeightPropertiesButton;
    private TextHeightPropertiesDialog textHeightPropertiesDialog;
    
    /**
     * When true, switching the tool off hides the handlers instead of removing them.
     */
    boolean onlyHideTools = false;
    /**
     * When true, showAllHandlers leaves handlers visible even when asked to hide them.
     */
    boolean toolsAlwaysVisible = false;

    public TextHeightToolsManager(Canvas3D canvas, Locale locale, BranchGroup sceneBG, TransformGroup viewTG, JFrame owner) {
        this.canvas = canvas;
        this.locale = locale;
        this.sceneBG = sceneBG;
        this.viewTG = viewTG;
        handlers = new Vector();
        chooser = new Tool3DChooser();
        chooser.getObjectsComboBox().addItemListener(this);
        
        textHeightPropertiesButton = new TextHeightPropertiesButton();
        // The listener reads textHeightPropertiesDialog only when clicked, so creating the dialog
        // a few lines later is fine.
        textHeightPropertiesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                textHeightPropertiesDialog.setLocationRelativeTo(owner);
                textHeightPropertiesDialog.setVisible(true);
            }
        });
        // Stays hidden until the first tool is added.
        textHeightPropertiesButton.setVisible(false);
        textHeightPropertiesDialog = new TextHeightPropertiesDialog(owner, true);
        textHeightPropertiesDialog.setTextHeightPropertiesListener(this);
    }

    // Handler for state changes in the combobox
    public void itemStateChanged(ItemEvent evt) {
        // A deselection event deactivates the item being left; the following SELECTED event
        // handles the new item.
        if (evt.getStateChange() != ItemEvent.SELECTED) {
            ((TextHeightHandler) evt.getItem()).setActive(false);
            return;
        }
        if (handler != null)
            handler.setActive(false);
        handler = (TextHeightHandler) evt.getItem();
        // Only activate new handler if any of the other
        // tools have also been activated before
        if (selectedTextHeightToolActive)
            handler.setActive(true);
        
        // The cast truncates, e.g. 15.9 minutes of arc shows as 15 in the dialog.
        textHeightPropertiesDialog.setTextHeightMinutesOfArc((int)handler.getTextHeightMinutesOfArc());
    }

    public void addNewTextHeightTool() {
        // The chooser is enabled when the first tool goes into an empty list.
        if (chooser.getObjectsComboBox().getItemCount() == 0) {
            chooser.setEnabled(true);
        }
        TextHeightHandler newHandler = new TextHeightHandler(canvas, locale,
                sceneBG, viewTG);
        newHandler.setTextHeightState(true);
        // Set before adding, so the current handler points at the new tool even before any
        // selection event arrives.
        handler = newHandler;
        addTextHeightHandler(newHandler);
        setChooserVisible(true);
        textHeightPropertiesButton.setVisible(true);
        // The dialog shows 16 for the new tool; the handler's own value is not set here.
        textHeightPropertiesDialog.setTextHeightMinutesOfArc(16);
    }

    public void removeTextHeightTool() {
        if (chooser.getObjectsComboBox().getSelectedItem() != null)
            removeTextHeightHandler((TextHeightHandler) chooser
                    .getObjectsComboBox().getSelectedItem());
        // Removing the last tool immediately adds a fresh one, so this call never leaves the list
        // empty.
        if (chooser.getObjectsComboBox().getItemCount() == 0) {
            addNewTextHeightTool();
        }
    }

    // Turns TextHeightTool on and off.
    public void setTextHeightState(boolean state) {
        textHeightState = state;
        if (!state) {
            if (onlyHideTools) {
                // Only hide tools
                showAllHandlers(false);
            }
            else {// Remove tools and deselect combobox
                // Removing also resets the numbering, so the next tool added gets 1.
                removeAllTextHeightHandlers();
                handler = null;
                newToolIndex = 0;
            }
            
            // Only reached when state is false, so the chooser and button are hidden; switching on
            // does not show them again.
            setChooserVisible(state);
            textHeightPropertiesButton.setVisible(state);
        }
        else {
            if (onlyHideTools) {
                // Show tools again
                showAllHandlers(true);
            }
        }        
    }
    
    public void setOnlyManualRemovalOfTools(boolean onlyHideTools) {
        this.onlyHideTools = onlyHideTools;
    }
    
    public void setToolsAlwaysVisible(boolean toolsAlwaysVisible) {
        this.toolsAlwaysVisible = toolsAlwaysVisible;
        // Enabling always-visible also enables hide-only behaviour; disabling it leaves
        // onlyHideTools unchanged.
        if (this.toolsAlwaysVisible) {
            // By default, set these to configure same way
            setOnlyManualRemovalOfTools(true);
        }
    }

    public boolean getTextHeightState() {
        return textHeightState;
    }

    public void setSelectedTextHeightToolActive(boolean active) {
        // Also kept for later selections, which itemStateChanged activates only while this is
        // true.
        selectedTextHeightToolActive = active;
        if (handler != null) {
            handler.setActive(active);
        }
    }

    public void setChooserVisible(boolean visible) {
        chooser.setVisible(visible);
    }

    public Tool3DChooser getChooser() {
        return chooser;
    }
    
    public TextHeightPropertiesButton getTextHeightPropertiesButton() {
        return textHeightPropertiesButton;
    }

    public void addTextHeightHandler(TextHeightHandler handler) {
        // The number is one above the highest in the combo box, e.g. items numbered 1 and 3 give
        // 4; gaps left by removal are not reused.
        newToolIndex = computeToolIndex();
        handler.setDescription("" + newToolIndex);
        newToolIndex++;
        handlers.addElement(handler);
        chooser.getObjectsComboBox().addItem(handler);
        // Selecting the new item makes it the chooser's current one.
        chooser.getObjectsComboBox().setSelectedItem(handler);
    }

    public void removeTextHeightHandler(TextHeightHandler handler) {
        for (int i = 0; i < handlers.size(); i++) {
            TextHeightHandler iHandler = (TextHeightHandler) handlers
                    .elementAt(i);
            // Matched by reference, not by equals.
            if (iHandler == handler) {
                handlers.removeElementAt(i);
            }
        }
        chooser.getObjectsComboBox().removeItem(handler);
        // Also detaches the tool's content from the scene graph.
        handler.removeTextHeightToolFromSceneGraph();
        handler=null;
    }

    public void showAllHandlers(boolean show) {
        int selectedIndex = chooser.getObjectsComboBox().getSelectedIndex();
        for (int i = 0; i < handlers.size(); i++) {
            TextHeightHandler iHandler = (TextHeightHandler) handlers
                    .elementAt(i);
            // Only the tool at the combo box's selected index is activated or deactivated; the
            // others only change visibility.
            if (i == selectedIndex) {
                iHandler.setActive(show);
            }
            // With toolsAlwaysVisible set, hiding leaves every tool visible.
            iHandler.setVisible(show || toolsAlwaysVisible);
        }
    }

    public boolean containsHandlers() {
        return (handlers.size() > 0);
    }

    public void removeAllTextHeightHandlers() {
        handler=null;
        // The combo box is emptied first, then each handler is switched off, deactivated and
        // removed from the scene graph before the vector is cleared.
        chooser.getObjectsComboBox().removeAllItems();
        for (int i = 0; i < handlers.size(); i++) {
            TextHeightHandler iHandler = (TextHeightHandler) handlers
                    .elementAt(i);
            iHandler.setTextHeightState(false);
            iHandler.setActive(false);
            iHandler.removeTextHeightToolFromSceneGraph();
            iHandler=null;
        }
        handlers.removeAllElements();
    }

    public void setTextHeightToolsVisible(boolean vis) {
        for (int i = 0; i < handlers.size(); i++) {
            TextHeightHandler iHandler = (TextHeightHandler) handlers
                    .elementAt(i);
            // Unlike showAllHandlers, this ignores toolsAlwaysVisible.
            iHandler.setVisible(vis);
        }
    }
    
    public void setTextHeightMinutesOfArc(double minutesOfArc) {
        // Needs a current handler; with none selected this throws NullPointerException.
        handler.setTextHeightMinutesOfArc(minutesOfArc);
    }

    private int computeToolIndex() {
        int tmp = -1;
        int numItems;
        // An empty combo box starts the numbering at 1.
        if ((numItems = chooser.getObjectsComboBox().getItemCount()) == 0)
            return 1;
        for (int i = 0; i < numItems; i++) {
            String str = chooser.getObjectsComboBox().getItemAt(i).toString();
            // Takes the text after the last space in each item's string form, so each item's
            // toString must end in a space and an integer; otherwise this throws.
            int index = Integer.parseInt(str.substring(str.lastIndexOf(" "))
                    .trim());
            if (index > tmp)
                tmp = index;
        }
        return tmp+1;
    }
}
