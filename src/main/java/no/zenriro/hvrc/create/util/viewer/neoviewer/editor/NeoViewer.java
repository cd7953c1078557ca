/*
 * Implements the viewer interface as a Swing panel that hands almost every call to a NeoEditor it
 * creates. The panel itself keeps only a few values: the host, the model path, the manikin
 * configuration string, the cursor and the model-loaded listeners. Callers construct it with an
 * optional owner frame and must then call initComponents, because neoEditor stays null until that
 * call. initComponents registers property types and world systems, then builds the editor with
 * this panel passed in. run loads the model given to setModel, and notifyModelLoaderListener
 * reports the outcome of a load to the listeners.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor;

import java.awt.Canvas;
import java.awt.Cursor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDDisplay;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDDisplayType;
import no.zenriro.hvrc.create.util.parametric.room.Hole;
import no.zenriro.hvrc.create.util.parametric.room.HoleType;
import no.zenriro.hvrc.create.util.rules.RuleHandler;
import no.zenriro.hvrc.create.util.rules.RuleList;
import no.zenriro.hvrc.create.util.rules.io.RuleListType;
import no.zenriro.hvrc.create.util.rules.rule.CompoundRuleList;
import no.zenriro.hvrc.create.util.rules.rule.CompoundRuleListType;
import no.zenriro.hvrc.create.util.rules.ui.api.RuleSetHandler;
import no.zenriro.hvrc.create.util.viewer.CreateViewerInterface;
import no.zenriro.hvrc.create.util.viewer.annotations.AnnotationSystem;
import no.zenriro.hvrc.create.util.viewer.annotations.NeoAnnotationVisUser;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.create.util.viewer.input.CreateInputManager;
import no.zenriro.hvrc.create.util.viewer.loader.ModelLoaderListener;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfoType;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.OrbitCameraUpdater;
import no.zenriro.hvrc.create.util.viewer.snapshot.ui.SnapshotHandler;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.grid.Grid;
import no.zenriro.hvrc.utils.grid.ui.GridAction;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vred.tools.compass.Compass;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.Archive;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.property.RelativePathType;
import no.zenriro.hvrc.vreng.property.SimulationBaseType;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;
import no.zenriro.hvrc.vreng.sg.Transform;
import no.zenriro.hvrc.vreng.sg.TransformDataType;

import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Color3f;

public class NeoViewer extends JPanel implements CreateViewerInterface, Runnable, RuleHandler {

    /**
     * Registers the core property types through registerVrengClasses first. It then adds the
     * manikin and annotation world systems and the property types for rule lists, compound rule
     * lists, manikin info, holes and LSD displays. initComponents calls this on every run, so any
     * repeat registration has whatever effect register and registerSystem give to duplicates.
     */
    public static void registerClasses() {
        registerVrengClasses();

        World.registerSystem(ManikinSystem.class);
        World.registerSystem(AnnotationSystem.class);
		
        PropertyType.register(RuleList.class, new RuleListType());
        PropertyType.register(CompoundRuleList.class, new CompoundRuleListType());
        PropertyType.register(ManikinInfo.class, new ManikinInfoType(ManikinInfo.class));
        PropertyType.register(Hole.class, new HoleType());
        PropertyType.register(LSDDisplay.class, new LSDDisplayType());
    }
	
    /**
     * Registers the property types for relative paths, simulation bases, transforms and transform
     * data. Transform reuses SimulationBaseType, parameterised with Transform.class instead of its
     * own type class.
     */
    public static void registerVrengClasses() {
        PropertyType.register(RelativePath.class, new RelativePathType());
        PropertyType.register(SimulationBase.class, new SimulationBaseType(SimulationBase.class));
        PropertyType.register(Transform.class, new SimulationBaseType(Transform.class));
        PropertyType.register(TransformData.class, new TransformDataType());
    }

    /**
     * Set only by initComponents. Nearly every interface method dereferences it, so calling one of
     * them before initComponents throws a NullPointerException.
     */
    private NeoEditor neoEditor;
    
    /** The owner frame (may be null) */
    private JFrame owner;

    private String host = "";

    /** The model to load. May be null. */
    private String model = null;

    /** The list of all listeners that have to be informed when the model has been loaded */
    private final List<ModelLoaderListener> modelLoaderListeners = new ArrayList<>();

    /** The default cursor for the neoEditor interface */
    public static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();

    /** The current cursor for this neoEditor instance. Will be <code>DEFAULT_CURSOR</code> if nothing is specific */
    private Cursor currentCursor = DEFAULT_CURSOR;

    /**
     * Built lazily by getSnapShotHandler on the first request, then reused for every later
     * request.
     */
    private SnapshotHandler snapshotHandler;

    /**
     * Kept exactly as setManikinConfigString gives it and returned unchanged by
     * getManikinConfigString. It is null until it is set.
     */
    private String manikinConfig;

    

    /**
     * Stores only the owner frame, which may be null. Registration and creation of the editor wait
     * until initComponents.
     */
    public NeoViewer( JFrame owner ) {
        this.owner = owner;
        }

    /**
     * Registration happens before the editor is constructed, so the types and systems are already
     * in place while NeoEditor builds itself from this panel.
     */
    public void initComponents() {
    	registerClasses();
    	neoEditor = new NeoEditor(this);
    }

    public JFrame getOwner() {
        return owner;
        }

    @Override
	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public void setModel(String model) {
		this.model = model;
	}

	@Override
	public void setArchives(Archive... archives) {
		neoEditor.setArchives(archives);
	}
	
    @Override
    public void addModelLoaderListener(final ModelLoaderListener modelLoaderListener) {
        modelLoaderListeners.add(modelLoaderListener);
        }

    @Override
    public void destroy() {
        neoEditor.destroy();
    }

    @Override
    public void clearScene() {
        neoEditor.clearScene();
    }

    @Override
    public void setBackgroundColor(Color3f color) {
    	neoEditor.setBackgroundColor( color );
    }

	@Override
	public SnapshotHandler getSnapShotHandler() {
		// On the first call the handler is created on the editor's 3D canvas. Later calls return
		// that same instance, even if the canvas has changed since.
		if (snapshotHandler == null) {
			createSnapshotHandler();
		}
		return snapshotHandler;
	}
	
	private void createSnapshotHandler() {
		// Ties the handler to the canvas of the editor's training viewer, as that canvas stands at
		// the time of the first request.
		snapshotHandler = new SnapshotHandler(neoEditor.getTrainingViewer().getCanvas3D(), true, null);
	}

    @Override
    public void setManikinConfigString(String manikinConfig) {
        this.manikinConfig = manikinConfig;
        }

    public String getManikinConfigString() {
        return manikinConfig;
    }


    @Override
	public Grid getGrid() {
		return neoEditor.getUI().getGrid();
	}

    @Override
	public GridAction getGridAction() {
		return neoEditor.getUI().getGridAction();
	}

	@Override
	public void resetCursor() {
		   setCanvasCursor(DEFAULT_CURSOR);
	}

	/**
	 * The cursor is set both on this panel and on the 3D canvas, because the canvas is a separate
	 * component that shows its own cursor. currentCursor records the cursor that was applied last.
	 */
	private void setCanvasCursor(Cursor currentCursor) {
		this.setCursor(currentCursor);
		this.currentCursor = currentCursor;
		neoEditor.getTrainingViewer().getCanvas3D().setCursor(this.currentCursor);
	}

	@Override
	public Canvas getCanvas() {
		return neoEditor.getTrainingViewer().getCanvas3D();
	}

	@Override
	public JPanel getViewerPanel() {
		return null;
	}

	@Override
	public void run() {
		// Does nothing when no model has been set. The load runs on whichever thread calls run,
		// not on the event thread.
		if (model != null) {
			neoEditor.load(model);
		}
	}

	/**
	 * Package-private, so the editor side reports the result of a load through it. invokeLater
	 * means the listeners run after this method returns, on the event thread, in the order they
	 * were added.
	 */
	void notifyModelLoaderListener(final boolean loadingOK) {
		// Listeners are notified on the Swing event thread
		SwingUtilities.invokeLater(() -> {
			for (ModelLoaderListener modelLoaderListener : modelLoaderListeners) {
				modelLoaderListener.modelLoaded(loadingOK);
			}
		});
	}

	@Override
	public NeoWorld getNeoWorld() {
		return neoEditor.getNeoWorld();
	}

	public void requestPropertyAdjust(Property property, Object oldVector, Object newVector){
		neoEditor.requestPropertyAdjust(property, oldVector, newVector);
	}
	
	@Override
	public void requestPropertyChange(Property property, Object oldValue, Object newValue) {
		neoEditor.requestPropertyChange(property, oldValue, newValue);
	}

	@Override
	public TransformGroup getViewTransformGroup() {
		return neoEditor.getTrainingViewer().getNavigationTG();
	}
	
	@Override
	public RuleSetHandler getRuleSetHandler() {
		return neoEditor.ruleSetHandler;
	}

	@Override
	public File getSaveFolder() {
		return getNeoEditor().getPreferences().getSaveWorldFile();
	}
      
	@Override
	public CameraHandler getCameraHandler() {
		return neoEditor.getUI().neoCameraHandler;
	}

    @Override
    public void setCompassVisible(final boolean visible) {
        neoEditor.getUI().inputManager.getCompass().setVisible(visible);
        }

    @Override
    public void setAnnotationVisualisationVisible(final boolean visible) {
        // Each link in the chain is checked before use: the world wrapper, its world and the
        // annotation system can each be null. getNeoWorld is called again for each check, and
        // every call goes through to the editor.
        if (getNeoWorld() != null && getNeoWorld().getWorld() != null && getNeoWorld().getSystem(AnnotationSystem.class) != null) {
            NeoAnnotationVisUser annotationVisUser = getNeoWorld().getSystem(AnnotationSystem.class).getAnnotationVisUser();
            if (annotationVisUser!=null) {
                annotationVisUser.setVisible(visible);
            }
        }
        }

    @Override
    public void setSceneExplorerVisible(final boolean visible) {
        neoEditor.getUI().sceneExplorer.setVisible(visible);
        }

    @Override
    public void setInfoBannersVisible(final boolean visible) {
        neoEditor.neoSelectionVisualisationUpdator.setInfoBannerVisible(visible);

    }

    @Override
    public void clearUserManikins() {
        neoEditor.getUI().manikinsManager.deleteAllManikins();
    }

    @Override
    public void clearUserMeasurements() {
        neoEditor.getUI().measurementUI.reset();
    }

    public <T> T getSystem( Class<T> type ) {
		return neoEditor.getSystem( type );
	}

	public SceneExplorer getSceneExplorer() {
		return neoEditor.getUI().sceneExplorer;
	}

	public final NeoEditor getNeoEditor() {
		return neoEditor;
	}
        
    @Override
    public void straighten() {
        getNeoEditor().getUI().straightenCamera();
    }
    
    @Override
    public void seek() {
        getNeoEditor().getUI().seek();
    }
    
    @Override
    public View getView() {
        return neoEditor.getTrainingViewer().getView();
    }

    @Override
    public ViewTracker getViewTracker(){
        return neoEditor.getTrainingViewer().viewTracker;
    }
    
    @Override
    public OrbitCameraUpdater getOrbitCameraUpdater(){
        return neoEditor.getUI().inputManager; 
    }
        
	@Override
	public void panToSelection() {
		// The selected object, or the root object when nothing is selected, is wrapped by the
		// world before it is handed to the UI. The same pattern applies to zoomToSelection and
		// alignWithSelection.
		getNeoEditor().getUI().panToSelection(getNeoWorld().wrap(getSelection()));
	}

	@Override
	public void zoomToSelection() {
		getNeoEditor().getUI().zoomToSelection(getNeoWorld().wrap(getSelection()));
	}

	@Override
	public void alignWithSelection() {
		 getNeoEditor().getUI().alignWithSelection(getNeoWorld().wrap(getSelection()));
	}
    
    // First selected simulation object, or the root object if nothing is selected
    private SimulationObject getSelection() {
        // Reduces the editor's selection to simulation objects only. Only the first object is
        // used, so when several are selected the camera actions aim at the first one in list
        // order.
        List<?> simObjs = SelectionUtils.getAllSimulationObjects(getNeoEditor().getSelection());
        // The cast is needed because the helper returns a wildcard list.
        return simObjs.isEmpty() ? getNeoWorld().getRoot().getSimulationObject() : (SimulationObject) simObjs.get(0);
    }
        
    @Override
    public CreateInputManager getCreateInputManager(){
        return null;
    }
   
    @Override
    public void setPerspectiveOn(final boolean perspective) {
        // The compass may be null. In that case the perspective switch is skipped without any
        // error.
        Compass compass = neoEditor.getUI().inputManager.getCompass();
        if (compass != null) {
            if (perspective) {
            	compass.setPerspective();
            } else {
            	compass.setOrthographic();
            }
        }
    	}

    @Override
    public void setTravelSpeed(float val){
        // The UI value is divided by 200 before it is stored as movement per pixel per second. For
        // example, 100 is stored as 0.5, and getTravelSpeed multiplies by 200 to return 100 again.
        getNeoEditor().getUI().inputManager.navigationTool.flyMovementPerPixelPerSecond.set(val/200f);
    }
    
    @Override
    public float getTravelSpeed(){
        return getNeoEditor().getUI().inputManager.navigationTool.flyMovementPerPixelPerSecond.get()*200f;
    }
    
    @Override 
    public void resetViewpoint(){
        getNeoEditor().getUI().simpleViewPointHandler.resetCurrentViewpoint();
    }
    
    @Override
    public void setFieldOfView(double fovInRadians){
        // When the scene graph system is present, the field of view is stored in degrees. For
        // example, π/2 radians is stored as 90. Without that system, the radian value goes
        // directly to the Java 3D View.
        SceneGraphSystem s = getNeoEditor().getSystem( SceneGraphSystem.class );
        if( s != null ) { s.fieldOfView.set( Math.toDegrees( fovInRadians ) ); }
        else { getNeoEditor().getTrainingViewer().getView().setFieldOfView( fovInRadians ); }
    }

    // getFieldOfView() return the fov in radian
    @Override
    public double getFieldOfView(){
        // Mirrors setFieldOfView by reading whichever store that method would have written. A
        // stored 90 degrees converts back to about 1.5708 radians, while the View value is already
        // in radians.
        SceneGraphSystem s = getNeoEditor().getSystem( SceneGraphSystem.class );
        double fov;
        if( s != null ) { fov = Math.toRadians(s.fieldOfView.get()); }
        else { fov = getNeoEditor().getTrainingViewer().getView().getFieldOfView(); }
        return fov;
    }


}
