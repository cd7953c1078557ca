/*
 * Keeps selection highlights in step with the editor's selection, a listener it registers when it
 * is constructed. On each change it compares the newly selected objects with the highlighted set,
 * hides the selection visualisation and annotations on objects that left, and shows them on
 * objects that joined. Three flags choose bounding-box, cone and info-banner display, and changing
 * one reapplies the settings to every highlighted object.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor;

import java.util.HashSet;
import java.util.Set;

import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfoComponent;
import no.zenriro.hvrc.create.util.viewer.visualisations.VisualAnnotation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.selection.SelectionListener;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.SelectionVisualisation;

public class NeoSelectionVisualisationUpdator implements SelectionListener
{
    /**
     * Objects currently highlighted; the set is replaced as a whole on each selection change.
     */
    private Set<SimulationObject> highlightedObject = new HashSet<SimulationObject> ();
    private boolean useBBoxVis = false;
    private boolean useConeVis = false;
    private boolean useInfoBanner = false;

    private NeoEditor neoEditor;

    public NeoSelectionVisualisationUpdator (NeoEditor neoEditor)
    {
        this.neoEditor = neoEditor;
        neoEditor.getSelection ().addListener (this);
    }

    @Override
    public void selectionChanged (Selection selection)
    {
        // Example: highlighted {A,B} and new selection {B,C} leave A to hide and C to show, while
        // B is not touched.
        Set<SimulationObject> before = new HashSet<SimulationObject> (SelectionUtils.getAllSimulationObjects (selection));
        Set<SimulationObject> objectToRemove = new HashSet<SimulationObject> (highlightedObject);
        objectToRemove.removeAll (before);
        Set<SimulationObject> objectsToAdd = new HashSet<SimulationObject> (before);
        objectsToAdd.removeAll (highlightedObject);
        highlightedObject = before;

        for (SimulationObject obj : objectToRemove)
        {
            SelectionVisualisation vis = obj.getComponent (SelectionVisualisation.class);

            if (vis != null)
                vis.visible.set (false);

            setVisualAnnotationVisible (obj, false);
        }

        update (objectsToAdd);
    }

    private void update (Set<SimulationObject> objects)
    {
        for (SimulationObject obj : objects)
        {
            SelectionVisualisation vis = obj.getComponent (SelectionVisualisation.class);

            // The component is created the first time an object is highlighted.
            if (vis == null)
                vis = obj.addComponent (SelectionVisualisation.class);

            boolean isManikin = obj.getComponent (ManikinInfoComponent.class) != null;

            vis.useWireframeVis.set (false);
            // The bounding box applies only to non-manikins and the cone only to manikins, where a
            // manikin is an object with a ManikinInfoComponent.
            vis.useBBoxVis.set (useBBoxVis && !isManikin);
            vis.useConeVis.set (useConeVis && isManikin);
            vis.visible.set (true);

            setVisualAnnotationVisible (obj, true);
        }
    }

    private void setVisualAnnotationVisible (SimulationObject object, boolean visible)
    {
        NeoObject neoObject = neoEditor.getNeoWorld ().wrap (object);

        if (neoObject instanceof VisualAnnotation)
            ((VisualAnnotation)neoObject).setAnnotationsVisible (visible && useInfoBanner);
    }

    public void setBBoxVisible (boolean b)
    {
        if (useBBoxVis != b)
        {
            useBBoxVis = b;
            // Reapplies the settings to all highlighted objects, which also sets each one visible
            // again.
            update (highlightedObject);
        }
    }

    public void setConeVisible (boolean b)
    {
        if (useConeVis != b)
        {
            useConeVis = b;
            update (highlightedObject);
        }
    }

    public void setInfoBannerVisible (boolean b)
    {
        if (useInfoBanner != b)
        {
            useInfoBanner = b;
            update (highlightedObject);
        }
    }
}
