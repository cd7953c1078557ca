package no.zenriro.hvrc.vred.selection;

import java.util.HashSet;
import java.util.Set;

import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.PickSettings;
import no.zenriro.hvrc.vreng.sg.SelectionVisualisation;

/** 
 * This class will update all SelectionVisualisation components of the scenegraph
 * when a new selection is done
 * The useBBoxVis and useConeVis fields of this updator are passed on to the
 * SelectionVisualisations that are shown.
 *
 * <p>
 * When a group is selected the selectionvisualisation is copied to all children of the group
 */
public class SelectionVisualisationUpdator implements SelectionListener {

    /**
     * Objects whose visualisation is currently shown, including the children of selected groups.
     */
    private Set<SimulationObject> selected = new HashSet<SimulationObject>();
    /**
     * Should the selection visualisation use the bbox visualisation.
     */
    public boolean useBBoxVis = false;
    public boolean useConeVis = false;
    private final Set<SimulationObject> groups = new HashSet<SimulationObject>();
    private Editor editor;
    /**
     * Only ever increases. It records the newest path change seen in any selected group.
     */
    private long lastChangeToGroup = -1;

    public SelectionVisualisationUpdator(Editor editor) {
        this.editor=editor;
        // Registered as a strong listener, so this updator stays reachable as long as the editor's
        // selection does.
        editor.getSelection().addListener(this);
    }
    
    /* (non-Javadoc)
     * @see no.zenriro.hvrc.vred.selection.SelectionListener#selectionChanged(no.zenriro.hvrc.vred.selection.Selection)
     */
    public void selectionChanged(Selection selection) {
        final Set<SimulationObject> newSelected = new HashSet<SimulationObject>();
        // Groups are rebuilt on every change, so update() only watches groups that are currently
        // selected.
        groups.clear();
        for (SimulationObject o : SelectionUtils.getAllSimulationObjects(selection)) {
            newSelected.add(o);
            if (PickSettings.isGroup(o)) {
                newSelected.addAll(o.getTransform().getChildObjectsInTree());
                groups.add(o);
                lastChangeToGroup = Math.max(lastChangeToGroup,o.getTransform().getLastChangeToPath());
            }
        }

        // Only the difference is applied. Objects selected both before and after are not touched,
        // so changes to useBBoxVis or useConeVis reach them only after they are deselected and
        // reselected.
        final Set<SimulationObject> removed = new HashSet<SimulationObject>(selected);
        removed.removeAll(newSelected);

        final Set<SimulationObject> added = new HashSet<SimulationObject>(newSelected);
        added.removeAll(selected);


        selected = newSelected;
        /**
         * Hide the removed, persistet from last update
         */
        for (SimulationObject o : removed) {
            SelectionVisualisation sv = o.getComponent(SelectionVisualisation.class);
            if (sv != null) {
                sv.visible.set(false);
            }
        }
        /**
         * Show the added, and set the bool of use default visualisation
         */
        for (SimulationObject o : added) {
            SelectionVisualisation sv = o.getComponent(SelectionVisualisation.class);
            // The component is created the first time an object is shown as selected.
            if (sv == null) {
                sv = (SelectionVisualisation) o.addComponent(SelectionVisualisation.class);
            }
            sv.useBBoxVis.set( useBBoxVis );
            sv.useConeVis.set( useConeVis );
            sv.visible.set(true);
        }
    }

    /**
     * This method will search for change to the children of any group and
     * update the selectionVisualisation if needed.
     */
    public void update( float dt ) {
        // Polled every frame. With no selected groups, nothing is recomputed.
        long maxLatestChange = -1;
        for (SimulationObject group : groups ) {
            maxLatestChange = Math.max( maxLatestChange, group.getTransform().getLastChangeToPath() );
        }
        if( maxLatestChange > lastChangeToGroup ) {
            selectionChanged( editor.getSelection() );
        }
    }
}
