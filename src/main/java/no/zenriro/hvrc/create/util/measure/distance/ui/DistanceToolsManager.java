package no.zenriro.hvrc.create.util.measure.distance.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import no.zenriro.hvrc.utils.tool3dchooser.Tool3DChooser;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.TransformGroup;

/**
 * Creates and manages a set of distance tools for use in a 3D scene.
 *
 */
public class DistanceToolsManager implements ItemListener, DistanceToolListener, DistanceStateListener {

    // chooser listing the distance tools
    Tool3DChooser chooser;

    /**
     * Handlers are kept in the same order as the chooser items; showAllHandlers relies on index i
     * here matching the chooser's selected index.
     */
    Vector handlers;

    /**
     * The handler currently selected in the chooser; null after all tools were removed.
     */
    DistanceHandler handler;

    // distance tool stuff
    Canvas3D canvas;

    Locale locale;

    BranchGroup sceneBG;

    TransformGroup viewTG;

    boolean distanceState;

    // a distance can be selected (active and drawn) but not necessarily 
    // actively measured at a certain point of time
    boolean selectedDistanceToolActive = true;

    // the distance number of the next handler to be added 
    int newToolIndex = 0;

    // if set, the tools are only hidden instead of removed when the distance state is turned off,
    // so they must be removed manually
    boolean onlyHideTools = false;

    // if set, the tools stay visible regardless of the distance state
    boolean toolsAlwaysVisible = false;

    /**
     * Creates an instance of the distance tools manager.
     *
     * @param   canvas                     the Canvas3D the manager is associated with
     * @param   locale                     the Locale the manager is associated with
     * @param   sceneBG                    the BranchGroup the manager is associated with
     * @param   viewTG                     the TransformGroup of the Java 3D view platform
     */
    public DistanceToolsManager(Canvas3D canvas, Locale locale, BranchGroup sceneBG, TransformGroup viewTG) {

        this.canvas = canvas;

        this.locale = locale;

        this.sceneBG = sceneBG;

        this.viewTG = viewTG;

        // Instantiate the handlers list
        handlers = new Vector();

        chooser = new Tool3DChooser();

        // listen for selection changes in the chooser
        chooser.getObjectsComboBox().addItemListener(this);

    }

    /**
     * ItemStateChanged event handler for the drop down field.
     *
     * @param e                            a item event
     */
    public void itemStateChanged(ItemEvent e) {

        // only a newly selected item changes the current handler; a deselected one is only
        // deactivated
        if (e.getStateChange() != ItemEvent.SELECTED) {
            ((DistanceHandler) e.getItem()).setActive(false);
            return;
        }

        // The previously selected handler is deactivated before the new one is taken.
        if (handler != null)
            handler.setActive(false);

        // get the handler of the event 
        handler = (DistanceHandler) e.getItem();

        // A selected handler is only activated while the manager allows interaction with the
        // selected tool.
        if (selectedDistanceToolActive) {

            // activate the handler of the event
            handler.setActive(true);

        }

    }

    /**
     * Adds a new distance tool to the chooser (which itself adds to the scene graph)
     */
    public void addNewDistanceTool() {

        // enable the chooser when the first tool is added
        if (chooser.getObjectsComboBox().getItemCount() == 0)
            chooser.setEnabled(true);

        // create the new distance handler
        handler = new DistanceHandler(this.canvas, this.locale, this.sceneBG, this.viewTG);

        // set on the measurement state
        handler.setDistanceState(true);

        // Adding the item and selecting it makes the chooser fire itemStateChanged, which
        // activates the new handler.
        addDistanceHandler(handler);

        // bring up the chooser
        setChooserVisible(true);

    }

    /**
     * Removes the currently selected distance tool; a new distance tool is added 
     * if there are no more distance tools left.  
     */
    public void removeDistanceTool() {

        if (chooser.getObjectsComboBox().getSelectedItem() != null) {

            removeDistanceHandler((DistanceHandler) chooser.getObjectsComboBox().getSelectedItem());

        }

        // perpetual distance tool presence
        if (chooser.getObjectsComboBox().getItemCount() == 0) {

            // Removing the last tool always creates a new one, so the chooser is never left empty
            // by this method.
            addNewDistanceTool();

        }

    }

    /**
     * Sets the measurement state of the distancetool manager.
     *
     * @param b                            the measurement state
     */
    public void setDistanceState(boolean b) {

        this.distanceState = b;

        if (!b) {

            // either only hide the tools or remove them all
            if (onlyHideTools) {

                // Hiding keeps all handlers and their measurements for when measuring is switched
                // on again.
                showAllHandlers(false);

            } else {

                removeAllDistanceHandlers();

                // no handler is present after all tools have been removed
                handler = null;

                // reset the number counter for the measures
                newToolIndex = 0;

            }

            // The chooser is only hidden here; switching on does not show it, addNewDistanceTool
            // does.
            setChooserVisible(b);
        }

        else {

            // show the hidden tools again
            if (onlyHideTools) {

                showAllHandlers(true);
            }
        }

    }

    /**
     * Sets the mode for the manual removal of these measures only. 
     *
     * @param   set                        a boolean value indicating whether measures are only hidden instead of removed
     */
    public void setOnlyManualRemovalOfTools(boolean set) {

        // When set, turning the distance state off hides the tools instead of removing them.
        this.onlyHideTools = set;

    }

    /**
     * Sets the mode for the visibility of the distance tools.
     *
     * @param   set                        a boolean value indicating the visibility of the distance tool
     */
    public void setToolsAlwaysVisible(boolean set) {

        // Setting this to false leaves the manual removal mode as it is.
        this.toolsAlwaysVisible = set;

        // tools that are always visible must only be hidden, never removed automatically
        if (this.toolsAlwaysVisible)
            setOnlyManualRemovalOfTools(true);

    }

    /**
     * Returns the measurement state of the distancetool manager.
     *
     * @return                             the measurement state
     */
    public boolean getDistanceState() {
        return this.distanceState;
    }

    /**
     * Sets this distance tool manager as active for user interaction so that measurements with this type of
     *interactive tool are effectively enabled.
     *
     * @param b indicates whether this distance tool manager is activated
     */
    public void setSelectedDistanceToolActive(boolean b) {

        // Applies to the current handler now and to later selections through itemStateChanged.
        this.selectedDistanceToolActive = b;

        if (handler != null)
            handler.setActive(b);

    }

    /**
     * Sets the measurement chooser visible.
     *
     * @param visible                      indicates whether the chooser is visible
     */
    public void setChooserVisible(boolean visible) {

        chooser.setVisible(visible);

    }

    /**
     * Returns the chooser associated with this distance tool manager.
     *
     * @return                             the tool chooser of this distance tool manager
     */
    public Tool3DChooser getChooser() {
        return chooser;
    }

    /**
     * Adds a distance handler to the distance tool manager.
     *
     * @param    newHandler                a new distance handler
     */
    public void addDistanceHandler(DistanceHandler newHandler) {

        // number the new handler one above the highest number in the chooser
        newToolIndex = computeToolIndex();

        // The description is the bare number, so the chooser text ends in " " plus that number,
        // which computeToolIndex reads back.
        newHandler.setDescription("" + newToolIndex);

        newToolIndex++;

        // Appending here and adding to the chooser below keeps both lists in the same order.
        handlers.addElement(newHandler);

        // add the new handler to the tool chooser
        chooser.getObjectsComboBox().addItem(newHandler);

        // make this new object the current one
        chooser.getObjectsComboBox().setSelectedItem(newHandler);

    }

    /**
     * Removes a distance handler from the distance tool manager.
     *
     * @param    removeHandler             a distance handler to be removed
     */
    public void removeDistanceHandler(DistanceHandler removeHandler) {

        // Handlers are matched by reference.
        for (int i = 0; i < handlers.size(); i++) {
            if (handlers.elementAt(i) == removeHandler) {
                handlers.removeElementAt(i);
            }
        }

        // remove the handler from the tool chooser
        chooser.getObjectsComboBox().removeItem(removeHandler);

        // remove the measurement from the 3D scene
        removeHandler.removeDistanceToolFromSceneGraph();

        removeHandler = null;

    }

    /**
     * Shows or hides all measures by calling "setVisible" on each handler; measures stay visible 
     * if the tools are always visible. Only the handler selected in the chooser is activated 
     * or deactivated for interaction.   
    */
    public void showAllHandlers(boolean b) {

        // The index is -1 when nothing is selected; then no handler is activated or deactivated.
        int selectedIndex = chooser.getObjectsComboBox().getSelectedIndex();

        for (int i = 0; i < handlers.size(); i++) {

            DistanceHandler svd = ((DistanceHandler) handlers.elementAt(i));

            if (i == selectedIndex) {

                svd.setActive(b);

            }

            // the handler's tool checks itself whether the visibility changes
            svd.setVisible(b || toolsAlwaysVisible);

        }

    }

    /**
     * Returns whether the tool manager contains distance handlers or not.
     * @return                             a boolean indication true if the tool contains distance handlers
     */
    public boolean containsHandlers() {

        return handlers.size() > 0;

    }

    /**
     * Removes all distance handlers from the distance tool manager.
     */
    public void removeAllDistanceHandlers() {

        handler = null;

        // remove the handlers from the chooser 
        chooser.getObjectsComboBox().removeAllItems();

        for (int i = 0; i < handlers.size(); i++) {

            // make all handling stops first
            DistanceHandler removeHandler = (DistanceHandler) (handlers.elementAt(i));

            // Switching the state off detaches the measurement and the picking sphere before the
            // tool is removed.
            removeHandler.setDistanceState(false);

            removeHandler.setActive(false);

            // remove the measurement from the 3D scene
            removeHandler.removeDistanceToolFromSceneGraph();

            removeHandler = null;

        }

        // clear the list
        handlers.removeAllElements();

    }

    /**
     * Sets the visibility of all distance tools by calling "setVisible(boolean)" for each handler.
     */
    public void setDistanceToolsVisible(boolean b) {

        // Unlike showAllHandlers, this ignores toolsAlwaysVisible.
        for (int i = 0; i < handlers.size(); i++) {

            ((DistanceHandler) handlers.elementAt(i)).setVisible(b);

        }

    }

    /**
     * Computes an index for the tool to be added by iterating over the existing tools in the tool combo box
     * and reading their associated names.
     */
    private int computeToolIndex() {

        // Starting at -1 keeps the result non-negative.
        int maxIndex = -1;

        int itemCount = 0;

        // catch first case
        if ((itemCount = chooser.getObjectsComboBox().getItemCount()) == 0) {

            // The first tool is numbered 1.
            return 1;
        }

        // read the number at the end of each item's name and find the max index of all of these
        for (int i = 0; i < itemCount; i++) {

            String itemName = chooser.getObjectsComboBox().getItemAt(i).toString();

            // Every item text must end in a space and an integer; e.g. items numbered 1 and 4 give
            // 5, and gaps left by removals are not refilled.
            int itemIndex = Integer.parseInt(itemName.substring(itemName.lastIndexOf(" ")).trim());

            if (itemIndex > maxIndex)
                maxIndex = itemIndex;

        }

        return maxIndex + 1;
    }

}
