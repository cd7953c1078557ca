/*
 * Connects manikin operations to the Neo editor by keeping two maps from each Manikin to the
 * NeoObject that renders it: one for editable manikins created or registered here, and one for
 * read-only manikins added from outside. Going to, selecting and building a ManikinSelection look
 * in the editable map first and then in the read-only one. Removal, locking and placement use only
 * the editable map. Camera moves go through a GoToVisualisation whose frame listener switches
 * navigation off and on around a transition and sets the tool distance to the last fit-to-view
 * distance computed in goToManikin. Placement hands an ObjectCreator to the input manager's tool
 * user, and that creator later shows the manikin that createManikin hid.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor;

import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.util.manikin.Manikin;
import no.zenriro.hvrc.create.util.manikin.ui.ManikinToolbar;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.create.util.viewer.manikin.CreateManikinManager;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinHandler;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.DraggableComponent;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.ManikinComponent;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.GenericObject;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.GoToVisualisation;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.ObjectCreator;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ViewUtil;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.navigation.tools.fittoview.j3d.J3DFitToView;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Tuple3f;

public class NeoManikinHandler implements ManikinHandler
{
    private final static Logger log = Logger.getLogger (NeoManikinHandler.class.getName ());

    /**
     * Editable manikins, filled by createManikin and registerManikin; getManikins returns this
     * map's live key set.
     */
    private final HashMap<Manikin,NeoObject> manikinMap = new HashMap<Manikin,NeoObject> ();
    /**
     * Read-only manikins; removeManikin and notifyManikinLocked never look here.
     */
    private final HashMap<Manikin,NeoObject> readOnlyManikinMap = new HashMap<Manikin,NeoObject> ();

    private GoToVisualisation goToVisualisation;
    private NeoEditor neoEditor;
    /**
     * Distance from the manikin that serves as the z offset of the go-to transition and as the
     * tool distance set after it; it starts at 2 and is replaced on each goToManikin that finds
     * its object.
     */
    private float manikinDistanceOffset = 2.0f;
    /**
     * Read once from J3DFitToView and passed to every fit-to-view distance calculation.
     */
    private final float physicalToVpcScale;

    /**
     * Wraps two callbacks: one disables navigation in the input manager, and the other enables it
     * and sets the tool distance to manikinDistanceOffset. The field is read when the callback
     * runs, so it reflects the latest goToManikin.
     */
    private final FrameUpdateListener frameUpdateListener = ViewUtil.createFrameUpdateListener (() ->
        {
            neoEditor.getUI ().inputManager.setNavigationEnabled (false);
        }, () ->
        {
            neoEditor.getUI ().inputManager.setNavigationEnabled (true);
            neoEditor.getUI ().inputManager.setDistanceFromTool (manikinDistanceOffset);
        });

    public NeoManikinHandler (NeoEditor neoEditor)
    {
        this.neoEditor = neoEditor;

        physicalToVpcScale = (float)J3DFitToView.getPhysicalToVpcScale ();

        // Built on the training viewer's navigation transform group and view; attaching the shared
        // listener makes each transition toggle navigation, and the transform time is set to 2000.
        goToVisualisation = new GoToVisualisation (
            neoEditor.getTrainingViewer ().getNavigationTG (),
            neoEditor.getTrainingViewer ().getView (),
            neoEditor.getUI ().inputManager,
            neoEditor.getUI ().inputManager
            );
        goToVisualisation.addFrameUpdateListener (frameUpdateListener);
        goToVisualisation.setTransformTime (2000);
    }

    /**
     * The shared listener is added to the new instance; none is removed from the instance it
     * replaces.
     */
    public void setGoToVisualisation (GoToVisualisation goToVisualisation)
    {
        this.goToVisualisation = goToVisualisation;
        goToVisualisation.addFrameUpdateListener (frameUpdateListener);
    }

    @Override
    public GoToVisualisation getGoTo ()
    {
        return goToVisualisation;
    }

    @Override
    public void goToManikin (Manikin manikin)
    {
        // The editable map wins when a manikin is in both; a manikin in neither leaves this null
        // and nothing moves.
        SimulationObject simObject = null;

        if (manikinMap.containsKey (manikin))
            simObject = manikinMap.get (manikin).getSimulationObject ();
        else if (readOnlyManikinMap.containsKey (manikin))
            simObject = readOnlyManikinMap.get (manikin).getSimulationObject ();

        if (simObject != null)
        {
            // A sphere around the object's local bounding box; its radius sets how far back the
            // view must be for the whole manikin to fit.
            BoundingSphere sphere = new BoundingSphere (neoEditor.getNeoWorld ().wrap (simObject).getBoundingBoxLocal ());

            manikinDistanceOffset = (float)J3DFitToView.calculateFitToViewDistance (
                sphere.getRadius (),
                neoEditor.getTrainingViewer ().getView (),
                physicalToVpcScale);

            // The x offset is zero, y is the manikin's eye height and z is the fit distance, so
            // the view lands at eye level, manikinDistanceOffset away along z.
            goToVisualisation.setOffset (0, (float)manikin.getEyeHeight (), manikinDistanceOffset);
            goToVisualisation.goTo (simObject);
        }
        else if (CREATEVersion.DEBUG)
            System.err.println ("Could not GoTo " + manikin.getManikinID () + " because it could not be found in system.");
    }

    @Override
    public ManikinSystem getManikinSystem ()
    {
        return neoEditor.getSystem (ManikinSystem.class);
    }

    @Override
    public TransformGroup getViewTG ()
    {
        // Returns null when the scene graph system or its viewer is absent; getCanvas3D below
        // follows the same rule.
        SceneGraphSystem system = neoEditor.getSystem (SceneGraphSystem.class);
        return system != null && system.getViewer () != null ? system.getViewer ().getNavigationTG () : null;
    }

    @Override
    public Canvas3D getCanvas3D ()
    {
        SceneGraphSystem system = neoEditor.getSystem (SceneGraphSystem.class);
        return system != null && system.getViewer () != null ? system.getViewer ().getCanvas3D () : null;
    }

    @Override
    public ManikinToolbar getManikinToolbar ()
    {
        return neoEditor.getUI ().manikinToolbar;
    }

    @Override
    public Manikin createManikin (ManikinInfo info)
    {
        // The world builds the object from info and the Manikin is then looked up from its
        // simulation object. The object is hidden until the creator from pushAsyncManikinCreator
        // makes it visible.
        NeoObject neoObject = neoEditor.getNeoWorld ().createManikinNeoObject (info);
        Manikin manikin = CreateManikinManager.getManikin (neoObject.getSimulationObject ());
        neoObject.getSimulationObject ().getTransform ().visible.set (false);
        manikinMap.put (manikin, neoObject);
        return manikin;
    }

    /**
     * The first object registered for a manikin is kept, and later calls for the same manikin are
     * ignored.
     */
    public void registerManikin (Manikin manikin, NeoObject object)
    {
        if (!manikinMap.containsKey (manikin))
            manikinMap.put (manikin, object);
    }

    @Override
    public void removeManikin (Manikin manikin)
    {
        // Only manikins in the editable map are destroyed, and this happens before their object
        // leaves the world; read-only manikins and unknown keys fall through to a remove that
        // changes nothing.
        if (manikinMap.containsKey (manikin))
        {
            log.log (Level.FINE, "Destroy Manikin = {0}", manikin);
            manikin.destroy ();
        }

        if (manikinMap.containsKey (manikin))
        {
            // Removes the manikin's simulation object from the world once the manikin has been
            // destroyed.
            NeoObject neoObject = manikinMap.get (manikin);
            SimulationObject obj = neoObject.getSimulationObject ();
            neoEditor.getNeoWorld ().removeSimulationObject (obj);
        }

        manikinMap.remove (manikin);
    }

    @Override
    public void pushAsyncManikinCreator (AsynchronousManikinCreator manikinCreator)
    {
        // The lambda runs later, when the tool user calls the creator. It relies on the manikin
        // from manikinCreator being in the editable map, as createManikin ensures, and makes that
        // manikin's hidden object visible before wrapping it.
        addObjectCreator (() ->
        {
            Manikin selectedManikin = manikinCreator.get ();

            NeoObject neoObject = manikinMap.get (selectedManikin);
            final SimulationObject simulationObject = neoObject.getSimulationObject ();
            simulationObject.getTransform ().visible.set (true);

            // Reads and writes of transforms go straight to the simulation object's transform, so
            // moves made by the tool act on the manikin itself.
            return new GenericObject ()
            {
                @Override
                public void setWorldTransform (Mat4 worldMat)
                {
                    simulationObject.getTransform ().setWorldTransform (worldMat);
                }

                @Override
                public Mat4 getWorldTransform ()
                {
                    return simulationObject.getTransform ().getWorldTransform ();
                }

                @Override
                public void setWorldTranslation (Tuple3f worldTrans)
                {
                    simulationObject.getTransform ().setWorldTranslation (worldTrans);
                }

                @Override
                public boolean supportsLookAt ()
                {
                    return true;
                }

                @Override
                public Object getObject ()
                {
                    return simulationObject;
                }
            };
        }
        );
    }

    /**
     * A non-null creator first switches the camera to selection navigation; null is passed on
     * without changing the mode.
     */
    private void addObjectCreator (ObjectCreator objectCreator)
    {
        if (objectCreator != null)
            neoEditor.getUI ().neoCameraHandler.setNavigationMode (CameraHandler.NavigationMode.SELECTION);

        neoEditor.getUI ().inputManager.toolUser.addObjectCreator (objectCreator);
    }

    @Override
    public void abortManikinCreation ()
    {
        // Uses the same tool-user call as addObjectCreator, but with null and without touching the
        // navigation mode.
        neoEditor.getUI ().inputManager.toolUser.addObjectCreator (null);
    }

    @Override
    public void select (SimulationObject object)
    {
        // Copies the current selection and adds the object, so objects already selected stay
        // selected.
        Selection sel = new Selection (neoEditor.getSelection ());
        sel.add (object);
        neoEditor.getSelection ().setSelection (sel);
    }

    @Override
    public void select (Manikin manikin)
    {
        // The editable map is checked first and then the read-only one. Selection happens only
        // when an object is found and visible, so a manikin still hidden after createManikin
        // cannot be selected.
        NeoObject neoObject = manikinMap.get (manikin);

        if (neoObject == null)
            neoObject = readOnlyManikinMap.get (manikin);

        if (neoObject != null)
        {
            SimulationObject obj = neoObject.getSimulationObject ();

            if (obj != null && obj.getTransform ().visible.get ())
                neoEditor.getUI ().inputManager.select (obj);
        }
    }

    @Override
    public void clearSelection ()
    {
        neoEditor.getSelection ().clear ();
    }

    @Override
    public void abortManikinActivities ()
    {
        neoEditor.getUI ().abortManikinActivities ();
    }

    @Override
    public Collection<Manikin> getManikins ()
    {
        return manikinMap.keySet ();
    }

    @Override
    public void notifyManikinLocked (Manikin manikin, boolean locked)
    {
        // Looks only in the editable map; locking sets draggable to false, and objects without a
        // DraggableComponent are left as they are.
        NeoObject neoObject = manikinMap.get (manikin);
        DraggableComponent dc = neoObject.getSimulationObject ().getComponent (DraggableComponent.class);

        if (dc != null)
            dc.draggable.set (!locked);
    }

    @Override
    public ManikinSelection getManikinSelection (final Manikin manikin)
    {
        // The object is chosen at call time, and the returned selection keeps it even if the maps
        // change afterwards.
        final NeoObject neoObject = manikinMap.containsKey (manikin) ? manikinMap.get (manikin) : readOnlyManikinMap.get (manikin);

        return new ManikinSelection ()
        {
            @Override
            public Manikin getManikin ()
            {
                return manikin;
            }

            @Override
            public Mat4 getWorldTransform ()
            {
                // Reads through NeoObject.getWorldTransform but writes through the simulation
                // object's transform component.
                return neoObject.getWorldTransform ();
            }

            @Override
            public void setWorldTransform (Mat4 mat)
            {
                neoObject.getSimulationObject ().getTransform ().setWorldTransform (mat);
            }
        };
    }

    @Override
    public void addReadOnlyManikin (Manikin manikin, NeoObject neoObject)
    {
        // An existing entry for the same manikin is replaced.
        readOnlyManikinMap.put (manikin, neoObject);
    }

    @Override
    public void removeReadOnlyManikin (Manikin manikin)
    {
        readOnlyManikinMap.remove (manikin);
    }

    @Override
    public void clearReadOnlyManikins ()
    {
        readOnlyManikinMap.clear ();
    }

    @Override
    public Collection<Manikin> getReadOnlyManikins ()
    {
        return readOnlyManikinMap.keySet ();
    }

    /**
     * Example: component name "Manikin" with object name "obj_3" gives "Manikin 3", while a name
     * without a numeric suffix gives "Manikin 1".
     */
    public static String getManikinId (NeoObject neoObject)
    {
        int idx = getManikinIndex (neoObject);
        SimulationObject simObject = neoObject.getSimulationObject ();

        return simObject.getComponent (ManikinComponent.class).name.get ()
            + (idx >= 0 ? (" " + idx) : " 1");
    }

    /**
     * Parses the text after the last underscore: "man_12" gives 12, while "man", "man_a" and
     * "man_" (empty suffix) give -1. "man_-5" gives -5, which getManikinId treats like no index.
     */
    public static int getManikinIndex (NeoObject neoObject)
    {
        int id = -1;
        String name = neoObject.getSimulationObject ().getName ();
        int idx = name.lastIndexOf ("_");

        if (idx != -1)
        {
            try
            {
                id = Integer.parseInt (name.substring (idx + 1, name.length ()));
            }
            catch (NumberFormatException e)
            {
                // suffix is not a number, no index
            }
        }

        return id;
    }
}
