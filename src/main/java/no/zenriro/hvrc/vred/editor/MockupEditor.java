package no.zenriro.hvrc.vred.editor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vreng.application.ApplicationPreferences;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.project.Archive;

/**
 * Editor used during unit testing.
 */
public class MockupEditor implements Editor {
	/**
	 * Field initializers run before the constructor body, so the viewer exists when newWorld
	 * passes it to the scene graph and HUD systems.
	 */
	private TrainingViewer     viewer = new TrainingViewer(this);
	private JFrame             frame = new JFrame();
	private final Selection    selection = new Selection(Selection.Type.SINGLE);
	public  final EditorHelper helper;
	private ApplicationPreferences preferences = new ApplicationPreferences(this);
	
	/**
	 * Create a new empty world with default transform, project, archive paths is empty.
	 */
	public MockupEditor() {
		// Listener with only the no-op defaults.
		this(new ArrayList<Archive>(), new EditorHelper.Listener() {});
	}
	
	public MockupEditor(List<Archive> archives, EditorHelper.Listener listener) {
		helper = new EditorHelper(this, archives, listener);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setSize(640, 480);
		// After construction getWorld is never null, which addSimulationObject relies on.
		helper.newWorld();
	}
	
	@Override
	public String getApplicationName() {
		return "Test";
	}
	
	@Override
	public JFrame getFrame() {
		return frame;
	}
	
	@Override
	public ApplicationPreferences getPreferences() {
		return preferences;
	}
	
    public String getHomeDirectory() {
    	return null;
    }
    
    @Override
    public void showInCustomEditor(Property p) {
    }
    
    /**
     * Add simulation object to world at position (0,0,0).
     * @param name Name of simulation object
     * @param components Classes of components for SimulationObject 
     * @return New SimulationObject
     */
	public SimulationObject addSimulationObject(String name, Class ...components) {
		return addSimulationObject(name, new Vec3(), components);
	}
    
	/**
	 * Add simulation object to world at position
	 * @param name Name of simulation object
	 * @param translation Position of simulation object
	 * @param components Classes of components for SimulationObject 
	 * @return New SimulationObject
	 */
	public SimulationObject addSimulationObject(String name, Vec3 translation, Class ...components) {
		// The object is added directly to the world, not through doEdit, so it is not on the undo
		// stack.
		SimulationObject simObj = SimulationObject.create(components);
		simObj.getTransform().name.set(name);
		simObj.getTransform().localTranslation.set(translation);
		helper.getWorld().addSimulationObject(simObj);
		return simObj;
	}
	
	/**
	 * The worker has one thread and runs tasks in order, so once this empty task's get() returns,
	 * all earlier edits, undos and redos have finished. A test should call this before checking
	 * their results.
	 */
	public void flushWorkerThread() {
		try {
			helper.invokeInWorker(new Runnable() { public void run() { } } ).get();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Selection of type single
	 * @return The current selection
	 */
	@Override
	public Selection getSelection() {
		return selection;
	}
	
	@Override
	public void doEdit(Edit edit) {
		helper.doEdit(edit);
	}

	@Override
	public void undo() {
		helper.undo();
	}

	@Override
	public void redo() {
		helper.redo();
	}

	/**
	 * Sets the value right away on the caller's thread and records no undo entry, unlike
	 * requestPropertyChange.
	 */
	public void requestPropertyAdjust(Property p, Object oldValue, Object newValue) {
		p.set(newValue);  // TODO if we call this methods as liveChange in a SimulationObjectEdit it will bypass the worker dispatch thread
	}
	
	public void requestPropertyChange(Property p, Object oldValue, Object newValue) {
		helper.requestPropertyChange(p, oldValue, newValue);
	}

	/**
	 * Get the current world.
	 * @return Current {@link World}
	 */
	@Override
	public World getWorld() {
		return helper.getWorld();
	}

	/**
	 * Get {@link TrainingViewer}, i.e. the 3D view
	 * @return {@link TrainingViewer}
	 */
	@Override
	public TrainingViewer getTrainingViewer() {
		return viewer;
	}

	@Override
    public <T> T get(Class<T> key) {
		return helper.get(key);
    }
	
	/**
	 * Creates a new empty default world
	 */
	public void newWorld() {
		helper.newWorld();
	}
}
