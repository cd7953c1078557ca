/*
 * Manages an editor's world from start to finish: it registers model loaders and property types,
 * creates, loads, merges and saves worlds, and records edits in an undo history. Every load that
 * succeeds ends in changeWorld, which resets the selection and undo history, destroys the previous
 * world, attaches the viewer and notifies the Listener. Edits, undo, redo and some title refreshes
 * are queued on a single worker thread, so they run one at a time in the order they were
 * submitted. Registered EditTransformers can replace an edit before it runs and add follow-up
 * edits after it. To detect unsaved work, the newest change time of components that target SAVE is
 * compared with the value recorded at the last world change or save.
 */
package no.zenriro.hvrc.vred.editor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import no.zenriro.hvrc.keyframe.KeyframeModel;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.property.type.PropertyOwnerType;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vred.ui.PathBreakChecker;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.audio.AudioSystem;
import no.zenriro.hvrc.vreng.bullet.PhysicsSystem;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.csg.CsgNodeType;
import no.zenriro.hvrc.vreng.doseplan.DosePlanModel;
import no.zenriro.hvrc.vreng.doseplan.DosePlanModelType;
import no.zenriro.hvrc.vreng.hud.HUDSystem;
import no.zenriro.hvrc.vreng.io.In;
import no.zenriro.hvrc.vreng.io.Out;
import no.zenriro.hvrc.vreng.io.OutTarget;
import no.zenriro.hvrc.vreng.keyframe.KeyframeModelType;
import no.zenriro.hvrc.vreng.logic.ui.LogicUIList;
import no.zenriro.hvrc.vreng.logic.ui.LogicUIListType;
import no.zenriro.hvrc.vreng.net.NetworkSystem;
import no.zenriro.hvrc.vreng.primitives.Vec3List;
import no.zenriro.hvrc.vreng.primitives.Vec3ListType;
import no.zenriro.hvrc.vreng.project.Archive;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.project.SchemeToUrlArchive;
import no.zenriro.hvrc.vreng.property.RelativePathType;
import no.zenriro.hvrc.vreng.property.SimulationBaseType;
import no.zenriro.hvrc.vreng.radiation.EnergySpectrum;
import no.zenriro.hvrc.vreng.radiation.EnergySpectrumType;
import no.zenriro.hvrc.vreng.radiation.Isotopes;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;
import no.zenriro.hvrc.vreng.radiation.ShieldingMaterials;
import no.zenriro.hvrc.vreng.radiation.Transformation;
import no.zenriro.hvrc.vreng.radiation.UnitType;
import no.zenriro.hvrc.vreng.sg.FogSystem;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;
import no.zenriro.hvrc.vreng.sg.Transform;
import no.zenriro.hvrc.vreng.sg.TransformDataType;

import org.jogamp.java3d.Appearance;

public class EditorHelper {
	private final Editor editor;
	private final Listener listener;
	/**
	 * This is the very list passed to the constructor, when that list is not null. setArchives
	 * clears and refills it in place, so the caller's list changes too. Each Project created here
	 * receives it.
	 */
	private final List<Archive> archives;
	
	/**
	 * This is shared by every Project built here and is the only value get() hands out.
	 */
	public final Progress progress = new Progress();
	private World world;
	private final UndoManager undoManager = new UndoManager();
	private final UndoableEditSupport undoableEditSupport = new UndoableEditSupport();
	/**
	 * Having one thread means queued edits, undo and redo never overlap and run in submission
	 * order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * This list type lets transformers be added or removed while the worker thread is iterating
	 * over them.
	 */
	private final List<EditTransformer> editTransformers = new CopyOnWriteArrayList<>();
	/**
	 * Holds the getLastChange(SAVE) value taken at the last world change or save. hasWorldChanged
	 * compares against it.
	 */
	private long lastChangeToCurrentFile = -1;
	/** True while a world is being loaded or merged */
	public boolean  loadingWorld = false;
	/**
	 * When false, updateTitle returns without touching the frame title.
	 */
	private boolean updateEditorTitle = true;
	
	/**
	 * Registers one loader class, named by its fully qualified class name, for each model file
	 * extension. The second argument is null in every registration.
	 */
	public static void registerLoaders() {
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.collada.SAXLoader",
								  null, new String[] { "dae"  });
		PluggableLoader.addLoader("org.jogamp.java3d.loaders.lw3d.Lw3dLoader",
								  null, new String[] { "lwo"  });
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.obj.ObjLoader",
								  null, new String[] { "obj"  });
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.kmz.KmzLoader",
								  null, new String[] { "kmz"  });
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.ply.PlyLoader",
								  null, new String[] { "ply"  });
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.ogreimport.OgreLoader",
								  null, new String[] { "scene"});
		PluggableLoader.addLoader("com.interactivemesh.j3d.interchange.ext3d.XModelLoader",
								  null, new String[] { "x3d"  });
	}
	
	/**
	 * Makes static registrations that do not depend on any EditorHelper instance: five engine
	 * systems, plus a PropertyType for each listed value class.
	 */
	public static void registerClasses() {
		World.registerSystem(FogSystem.class);
		World.registerSystem(RadiationSystem.class);
		World.registerSystem(PhysicsSystem.class);
		World.registerSystem(AudioSystem.class);
		World.registerSystem(NetworkSystem.class);
		
		PropertyType.register(LogicUIList.class, 		new LogicUIListType());
		PropertyType.register(KeyframeModel.class, 		new KeyframeModelType());
		PropertyType.register(DosePlanModel.class, 		new DosePlanModelType());
		PropertyType.register(RelativePath.class,		new RelativePathType());
		// SimulationBase and Transform share the same PropertyType class, each built with its own
		// class.
		PropertyType.register(SimulationBase.class,     new SimulationBaseType(SimulationBase.class));
		PropertyType.register(Transform.class, 	        new SimulationBaseType(Transform.class));
		PropertyType.register(TransformData.class,      new TransformDataType());
		PropertyType.register(EnergySpectrum.class,     new EnergySpectrumType());
		PropertyType.register(Isotopes.class,           new Isotopes.Type());
		PropertyType.register(ShieldingMaterials.class, new ShieldingMaterials.Type());
		PropertyType.register(Transformation.class,     new PropertyOwnerType(Transformation.class));
		PropertyType.register(Appearance.class,         new AppearanceType());
		PropertyType.register(Vec3List.class,           new Vec3ListType());
		PropertyType.register(CsgNode.class,            new CsgNodeType());
		PropertyType.register(Unit.class,               new UnitType());
	}
	
	/**
	 * Appends one SchemeToUrlArchive each for the http: and https: prefixes after the file-based
	 * archives. The list from createArchivesFromFiles must therefore accept add.
	 */
	public static List<Archive> createArchivesIncludingHttp(File... files) {
		List<Archive> archives = Project.createArchivesFromFiles(files);
		archives.add(new SchemeToUrlArchive("http:", "http:"));
		archives.add(new SchemeToUrlArchive("https:", "https:"));
		return archives;
	}
	
	public EditorHelper(Editor editor, List<Archive> archives, Listener listener) {
		this.editor = editor;
		// A null list is replaced with an empty one, so setArchives and Project construction
		// always get a list.
		this.archives = archives == null ? new ArrayList<Archive>() : archives;
		this.listener = listener;
		
		// Connects the edit support to the undo manager, so each Edits posted by doEdit becomes
		// one undoable step.
		undoableEditSupport.addUndoableEditListener(undoManager);
	}
	
	public void addEditTransformer(EditTransformer trans) { 
		editTransformers.add(trans);
	}
	
	public void removeEditTransformer(EditTransformer trans) { 
		editTransformers.remove(trans);
	}
	
	public void setArchives(List<Archive> archives) { 
		this.archives.clear();
		this.archives.addAll(archives);
	}
	
	public UndoManager getUndoManager() { 
		return undoManager;
	}
	
	public World getWorld() { 
		return world;
	}
	
	/**
	 * Only Progress.class returns a value, namely the shared progress. Any other key, including
	 * null, returns null.
	 */
	public <T> T get(Class<T> key) {
		if (Progress.class.equals(key)) {
			return (T) progress;
		}
		return null;
	}
	
	/**
	 * Blocks until the preferred save file has finished loading. If that file is absent, or
	 * loading fails while no world exists yet, a new empty world is created. An interrupt while
	 * waiting is ignored and falls through to the null check.
	 */
	public void openLastWorld() {
		updateTitle();
		File worldFile = editor.getPreferences().getSaveWorldFile();  
        if (worldFile.exists() && worldFile.isFile()) {
        	Thread t = loadWorldInThread(worldFile);
        	try {
				t.join();
			} catch (InterruptedException e) { }
        }
        if (getWorld() == null) { 
        	newWorld();
        }
	}

	/**
	 * Creates a new empty default world
	 */
	public void newWorld() {
		Project project = new Project(progress, null, archives);
		changeWorld(new World(project));
	}
	
	/**
	 * Change to the given new world
	 * @param worldNew The new world
	 */
	private void changeWorld(World worldNew) {
		// Selection and undo history are cleared first because they refer to objects of the world
		// being replaced.
		editor.getSelection().clear();
		undoManager.discardAllEdits();
		listener.undoChanged();
		if (world != null) { 
			world.destroy();
		}
		// The old world is destroyed but its reference is kept, so worldChanged can still receive
		// it.
		World worldOld = world;
		world = worldNew;
		// The same viewer is attached to both the scene graph system and the HUD system of the new
		// world.
		world.getSystem(SceneGraphSystem.class).setViewer(editor.getTrainingViewer());
		world.getSystem(HUDSystem.class).setViewer(editor.getTrainingViewer());
		listener.worldChanged(worldOld);
		listener.projectFileChanged();
		updateTitle();
		// Sets a new baseline, so hasWorldChanged reports false straight after a world change.
		lastChangeToCurrentFile = getLastChange(OutTarget.SAVE);
	}
	
    public void open() {
    	open(chooseOpenFile(editor));
    }
    
    public void open(File worldFile)  {
        if (worldFile != null) {
        	// Uses a SwingWorker, so the world swap in done() happens on the event dispatch
        	// thread.
        	loadWorldInSwingWorker(worldFile);
        }
    }
    
    public void merge() {
    	File mergeFile = chooseOpenFile(editor);
        if (mergeFile != null) {
        	mergeWorldInThread(mergeFile);
        }
    }
    
    /**
     * The dialog starts at the last opened world location and filters on ".world". It returns null
     * if the user cancels; otherwise the chosen name goes through appendExtension.
     */
    public static File chooseOpenFile(Application app) {
        File worldFileToOpen = app.getPreferences().getOpenWorldFile();
        JFileChooser fileChooser = new JFileChooser(worldFileToOpen);
        FileFilter filter = new FileNameExtensionFilter(VREditorI18N.get("World_file"), "world");
        fileChooser.setFileFilter(filter);
    	int answer = fileChooser.showOpenDialog(app.getFrame());
    	if (answer == JFileChooser.APPROVE_OPTION) {
    		worldFileToOpen = fileChooser.getSelectedFile();
    		worldFileToOpen = appendExtension(worldFileToOpen, "world");
    		return worldFileToOpen;
    	}
    	return null;
    }

	public Thread loadWorldInThread(File worldFileToOpen) {
		return loadOrMergeWorldInThread(worldFileToOpen, false);
	}
	
	private Thread mergeWorldInThread(final File mergeFile) {
		return loadOrMergeWorldInThread(mergeFile, true);
	}
	
	/**
	 * Runs on a daemon thread, so an unfinished load does not keep the JVM alive. A load replaces
	 * the world and stores the file in preferences. A merge only reads the file's objects and adds
	 * them to the current world, leaving the project, undo history and preferences unchanged.
	 */
	private Thread loadOrMergeWorldInThread(final File worldFile, final boolean merge) {
        Thread loadOrMergeWorldThread = new Thread() {
			@Override
			public void run() {
				loadingWorld = true;
				Object key = EditorHelper.this.progress.start(VREditorI18N.get("Loading") + " " + worldFile.getName());
				
				try {
					if (!merge) {
						Project project = new Project(EditorHelper.this.progress, worldFile, EditorHelper.this.archives);
						changeWorld(In.readWorld(project));
						editor.getPreferences().setOpenWorldFile(worldFile);
					} else {
						List<SimulationObject> objects = In.read(worldFile).objects;
						EditorHelper.this.getWorld().addSimulationObjects(objects.toArray(new SimulationObject[0]));
					}	
				} catch (RuntimeException e) {
					e.printStackTrace();
					progress.stop(key);
					JOptionPane.showMessageDialog(editor.getFrame(), VREditorI18N.get("Failed_to_load_world"));
			        listener.worldChangeFailed(e.getMessage());
					return;
				} finally {
					progress.stop(key);
					loadingWorld = false;
				}
			}
		};
		loadOrMergeWorldThread.setDaemon(true);
		loadOrMergeWorldThread.start();
		return loadOrMergeWorldThread;
	}
	
	/**
	 * Load world into scenegraph from inputStream.
	 * Uses a thread to allow other parts of the UI to run meanwhile and update.
	 * @param inputStream 
	 */
	public Thread loadWorldInThread(InputStream inputStream) {
		// The cast is needed because a bare InputStream argument selects the stream overload below
		// rather than the File one.
		return loadOrMergeWorldInThread((InputStream) inputStream, false);
	}
	
	/**
	 * Works like the File variant, except that the Project has no file. getCurrentFile then
	 * returns null, so the next save() falls through to saveAs. Preferences are never updated on
	 * this path.
	 */
	private Thread loadOrMergeWorldInThread(final InputStream inputStream, final boolean merge) {
        Thread loadOrMergeWorldThread = new Thread() {
			@Override
			public void run() {
				loadingWorld = true;
				Object key = EditorHelper.this.progress.start(VREditorI18N.get("Loading"));
				
				try {
					if (!merge) {
						Project project = new Project(EditorHelper.this.progress, null, EditorHelper.this.archives);
						changeWorld(In.createWorld(project, In.read(inputStream)));
					} else {
						List<SimulationObject> objects = In.read(inputStream).objects;
						EditorHelper.this.getWorld().addSimulationObjects(objects.toArray(new SimulationObject[0]));
					}	
				} catch (RuntimeException e) {
					e.printStackTrace();
					progress.stop(key);
					JOptionPane.showMessageDialog(editor.getFrame(), VREditorI18N.get("Failed_to_load_world"));
			        listener.worldChangeFailed(e.getMessage());
					return;
				} finally {
					progress.stop(key);
					loadingWorld = false;
				}
			}
		};
		loadOrMergeWorldThread.setDaemon(true);
		loadOrMergeWorldThread.start();
		return loadOrMergeWorldThread;
	}
	
	/**
	 * The Project is built on the calling thread and the file is read in the background. In
	 * done(), get() rethrows any failure from doInBackground, and the catch below handles it.
	 */
	private SwingWorker<World, Void> loadWorldInSwingWorker(final File worldFile) {
		final Project project = new Project(progress, worldFile, archives);
		SwingWorker<World, Void> worker = new SwingWorker<World, Void>() {
			@Override
			public World doInBackground() { 
				// loadingWorld becomes true only once the background work starts, not when
				// execute() is called.
				loadingWorld = true;
				return In.readWorld(project);
			}
	
			@Override
			public void done() {
				try {
					World world = get();
					changeWorld(world);
					editor.getPreferences().setOpenWorldFile(worldFile);
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(editor.getFrame(), VREditorI18N.get("Failed_to_load_world"));
			        listener.worldChangeFailed(e.getMessage());
				} finally {
					loadingWorld = false;
				}
			}
		};
		worker.execute();
		return worker;
	}
	
	public boolean isLoadingWorld() { 
		return loadingWorld;
	}
	
	/**
	 * Save the world/project to file.
	 * If no current save file, ask for a file.
	 */
	public void save() {
		try {
			File file = getCurrentFile();
			if (file == null) { 
				saveAs();
			} else {
				listener.worldWillBeSaved(file);
				Out.writeWorldToFile(getWorld(), file, OutTarget.SAVE);
				// Moves the baseline only after a successful write, so a failed save still counts
				// as unsaved.
				lastChangeToCurrentFile = getLastChange(OutTarget.SAVE);
			}
		} catch (RuntimeException e) {
			JOptionPane.showMessageDialog(editor.getFrame(), e.getMessage());
		}
	}
	
	public File getCurrentFile() { 
		// Returns null when no world exists or when its project was created without a file.
		return world == null ? null : world.getProject().getProjectFile();
	}

	/**
	 * The dialog starts in the current file's folder if there is one, otherwise at the preferred
	 * save file. It returns true only after writing. Failures from Out.writeWorldToFile propagate
	 * here, unless this was called from save(), which catches RuntimeException.
	 */
	public boolean saveAs() {
		File saveFile = getCurrentFile();
		File worldFileToSave = editor.getPreferences().getSaveWorldFile();
		if (saveFile != null) {
			worldFileToSave = saveFile.getParentFile();
		}
		JFileChooser fileChooser = new JFileChooser(worldFileToSave);
		fileChooser.setSelectedFile(saveFile);
		FileFilter filter = new FileNameExtensionFilter(VREditorI18N.get("World_file"), "world");
		fileChooser.setFileFilter(filter);
		int answer = fileChooser.showSaveDialog(editor.getFrame());
		if (answer == JFileChooser.APPROVE_OPTION) {
			worldFileToSave = fileChooser.getSelectedFile();
			worldFileToSave = appendExtension(worldFileToSave, "world");
			// The user can decline here, and then nothing is written and preferences stay
			// unchanged.
			if (!PathBreakChecker.askIfUserWantsToSave(editor, worldFileToSave)) {
				return false;
			}
			editor.getPreferences().setSaveWorldFile(worldFileToSave);
			listener.worldWillBeSaved(worldFileToSave);
			Out.writeWorldToFile(getWorld(), worldFileToSave, OutTarget.SAVE);
			// The project file is switched only after the write, and then the listener and title
			// are refreshed.
			world.getProject().setProjectFile(worldFileToSave);
			listener.projectFileChanged();
			updateTitle();
			lastChangeToCurrentFile = getLastChange(OutTarget.SAVE);
			return true;
		}
		return false;
	}
	
	/**
	 * Example: if the baseline is 1000 and a SAVE-targeted component later reports 1200, this
	 * returns true. Changes to components without the SAVE target never count.
	 */
	public boolean hasWorldChanged() {
		return getLastChange(OutTarget.SAVE) > lastChangeToCurrentFile;
	}
	
	/**
	 * Returns the largest getLastChange among components whose outTargets contain outTarget, or -1
	 * if there are none. It needs a non-null world.
	 */
	public long getLastChange(OutTarget outTarget) {
		long lastChange = -1;
		for (SimulationComponent c : getWorld().getComponents(SimulationComponent.class)) {
			if (c.outTargets.contains(outTarget)) {
				lastChange = Math.max(lastChange, c.getLastChange());
			}
		}
		return lastChange;
	}
	
	/**
	 * Writes only the selected objects to a separate file. The current project file and the change
	 * baseline stay as they are.
	 */
	public void saveSelection() {
		File projectFolder = getWorld().getProject().getProjectFolder();
		JFileChooser fileChooser = new JFileChooser(projectFolder);
		FileFilter filter = new FileNameExtensionFilter(VREditorI18N.get("World_file"), "world");
		fileChooser.setFileFilter(filter);
		int answer = fileChooser.showSaveDialog(editor.getFrame());
		if (answer == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			file = appendExtension(file, "world");
			try {
				Out.writeObjectsToFile(SelectionUtils.getAllSimulationObjects(editor.getSelection()), file, OutTarget.SAVE);
			} catch (RuntimeException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(editor.getFrame(), VREditorI18N.get("Failed_to_save_selection"));
			}
		}
	}
	
	/**
	 * Adds file extension, unless the file already exists or exists with extension
	 * @param file File to be saved 
	 * @param extension Add this extension to the file
	 * @return File to be saved 
	 */
	public static File appendExtension(File file, String extension) {
		if (!file.exists()) {
			File add = FileUtils.toNewExtension(file, extension);
			if (!add.exists()) {
				file = add;
			}
		}
		return file;
	}

	public void doEdit(Edit edit) {
		// Because && binds tighter than ||, this skips a null edit or an Edits holding no edits.
		if (edit == null || edit instanceof Edits && ((Edits) edit).size() == 0) {
			return;
		}
		// beforeEdit runs on the calling thread, in registration order, and each transformer
		// receives the previous one's result.
		for (EditTransformer trans : editTransformers) {
			edit = trans.beforeEdit(edit);
		}
		final Edit finalEdit = edit;
		invokeInWorker(() -> {
			try {
				// The edit is applied before it is recorded. If it throws, the exception is
				// printed and nothing enters the undo history.
				finalEdit.redo();
				// The applied edit and any follow-ups from afterEdit are wrapped in one named
				// Edits, so a single undo reverses them all.
				Edits edits = new Edits();
				edits.setPresentationName(finalEdit.getPresentationName());
				edits.addEdit(finalEdit);
				for (EditTransformer trans : editTransformers) {
					edits.addEdits(trans.afterEdit(finalEdit));
				}
				// Marks the group as already done, since redo has run, so that the undo manager's
				// next undo reverses it.
				edits.setHasBeenDone(true);
				undoableEditSupport.postEdit(edits);
				listener.undoChanged();
				updateTitle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Runs on the worker, so it waits for any edit still being applied. The listener and title are
	 * refreshed even when there was nothing to redo.
	 */
	public void redo() {
		invokeInWorker(() -> {
			try {
				if (undoManager.canRedo()) {
					undoManager.redo();
				}
				listener.undoChanged();
				updateTitle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Runs on the worker, in order with edits and redo. If nothing can be undone, only the
	 * listener and title are refreshed.
	 */
	public void undo() {
		invokeInWorker(() -> {
			try {
				if (undoManager.canUndo()) {
					undoManager.undo();
				}
				listener.undoChanged();
				updateTitle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Passes through doEdit, so the property change is applied on the worker and recorded for
	 * undo.
	 */
	public void requestPropertyChange(Property p, Object oldValue, Object newValue) {
		doEdit(new SetPropertyEdit(p, oldValue, newValue));
	}
	
    /**
     * Because the executor has one thread, waiting on the returned Future also waits for
     * everything queued before it.
     */
    public Future<?> invokeInWorker(Runnable runnable) { 
    	return executor.submit(runnable);
    }
    
    /**
     * The title is built only when the project has a folder. Example: name "Test" and file
     * /w/a.world give "Test - /w/a.world"; an empty name gives just the path. This may run on the
     * worker thread as well as the calling thread.
     */
    public void updateTitle() {
		JFrame frame = editor.getFrame();
		if (frame == null || !updateEditorTitle) {
			return;
		}
		String title = editor.getApplicationName();
		if (getWorld() != null) {
			Project project = getWorld().getProject();
			if (project != null) {
				if (project.getProjectFolder() != null) {
					title += (title.isEmpty() ? "" : " - ") + project.getProjectFile();
				}
			}
		}
		frame.setTitle(title);
    }
    
    /**
     * The title refresh is queued on the worker, so it runs after any pending edits.
     */
    public void setUpdateEditorTitle(boolean updateEditorTitle) { 
    	this.updateEditorTitle = updateEditorTitle;
    	invokeInWorker(() -> {
    		updateTitle();
    	});
    }
	
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
	
	/**
	 * Every method has an empty default, so an implementer overrides only what it needs. Calls can
	 * arrive on the event thread, a loader thread or the worker, depending on the path.
	 */
	public interface Listener {
	   default public void undoChanged() { }
	   
	   default public void worldChanged(World oldWorld) { }
	   
	   default public void projectFileChanged() { }
	   
	   // TODO should possibly restore (open last successful) world or create new empty
	   default public void worldChangeFailed(String message) { }
	   
	   default public void worldWillBeSaved(File filename) { }
	}

}
