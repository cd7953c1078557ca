/*
 * Receives AWT drops on the 3D canvas and turns them into scene objects placed at the picked
 * surface point. While a drag is over the canvas, each drag location is picked against the scene,
 * and a ghost box is moved to the hit point and oriented by its normal, or hidden when nothing is
 * hit. On drop, a local transfer carrying a ModelIconEvent adds a database model. An external file
 * list is split into images, applied to a parametric object under the cursor, and models, which
 * are imported, zipped and registered with the local asset handler before being added. Non-room
 * objects are snapped to the grid, parented to a snap parent or the picked object, and reported to
 * the scene controller as changed, selected and added.
 */
package no.zenriro.hvrc.create.layouttool.layout.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.tags.TagUtils;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TagComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.GhostBoxHandler;
import no.zenriro.hvrc.create.layouttool.layout.input.InputUtil;
import no.zenriro.hvrc.create.layouttool.layout.input.ObjectPicker;
import no.zenriro.hvrc.create.layouttool.layout.input.ParentingFilter;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;
import no.zenriro.hvrc.create.layouttool.layout.io.LocalAssetHandler;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.layout.snapobjects.SnapObjectsHandler;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGrid;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.SetImageUrl;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.database.modeldb.ui.ModelIconEvent;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.utils.file.CustomFilter;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.file.ImageFileFilter;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.adjust.AdjustableModel;
import no.zenriro.hvrc.utils.j3d.adjust.AdjustmentSettings;
import no.zenriro.hvrc.utils.j3d.adjust.ImportSettings;
import no.zenriro.hvrc.utils.j3d.adjust.ModelImporter;
import no.zenriro.hvrc.utils.j3d.adjust.NamedNodes;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.loaders.Scene;

/**
 * Handle drag n' drop events from Model Browser and file explorer/browser.
 */
public class DragAndDrop implements DropTargetListener {

    private static final Logger log =
        Logger.getLogger(DragAndDrop.class.getName());

    /**
     * Drives the drag preview inside the branch group passed to the constructor; the box is
     * created on each dragEnter and destroyed on dragExit or drop.
     */
    private final GhostBoxHandler ghostBoxHandler;
	
    private final Canvas3D canvas3D;
    private final ObjectPicker picker;
	private final SceneController sceneController;
    private final SceneModel sceneModel;

	/**
	 * Only stores collaborators and wraps the ghost-box group; no preview geometry exists until
	 * the first dragEnter.
	 */
	public DragAndDrop(Canvas3D canvas3D, BranchGroup ghostBoxes,
        ObjectPicker picker, SceneController sceneController,
        SceneModel sceneModel) {

		this.canvas3D = canvas3D;
		this.picker = picker;
        this.sceneController = sceneController;
        this.sceneModel = sceneModel;
		
		ghostBoxHandler = new GhostBoxHandler(ghostBoxes);
	}

	@Override
	public void dragEnter(DropTargetDragEvent e) {
		
		// Resets the editor before previewing: any pending action is aborted, rotation mode is
		// turned off if it was on, and navigation switches to selection.
		sceneController.setAbortAction();

		if (sceneModel.isRotationMode()) {
			sceneController.setRotationMode(false);
		}
        
		sceneController.setNavigationModeChanged(CameraHandler.NavigationMode.SELECTION);
		
		ghostBoxHandler.createGhostBox(e);
		canvas3D.requestFocus();
	}

	@Override
	public void dragOver(DropTargetDragEvent e) {
		
		// The picker works on mouse events, so the drag location is wrapped in a synthetic
		// left-button event on the canvas with a click count of 1 and no popup trigger.
		MouseEvent mouseEvent = new MouseEvent(canvas3D, 0,
            System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
            e.getLocation().x, e.getLocation().y, 1, false);

		Selection selection = picker.selectTransformObject(mouseEvent);

		// A null selection means the cursor is over no pickable surface, so the preview is hidden
		// rather than left at its last position.
		if (selection != null) {
			
			if (!ghostBoxHandler.isGhostBoxVisible()) {
				ghostBoxHandler.setVisible(true);
			}
            
			ghostBoxHandler.translate(getTransform(selection));
			
		} else {
			ghostBoxHandler.setVisible(false);
		}
	}
    
    /**
     * Builds the placement matrix used by the ghost box, addObject and addModelObject from the
     * picked point, the surface normal and the world up vector.
     */
    private Mat4 getTransform(Selection selection){

        return InputUtil.getTransform(new Vec3(selection.pickedPoint),
            new Vec3(selection.normal), InputUtil.WORLD_UP);
    }

	@Override
	public void dropActionChanged(DropTargetDragEvent e) {}

	@Override
	public void dragExit(DropTargetEvent e) {
        // The box is destroyed rather than hidden; the next dragEnter creates a new one.
        ghostBoxHandler.destroy();
	}

	@Override
	public void drop(DropTargetDropEvent e) {

		// The drop is accepted as a copy before its data is inspected, so the paths below report
		// their outcome through dropComplete.
		e.acceptDrop(DnDConstants.ACTION_COPY);
		ghostBoxHandler.destroy();
		
		MouseEvent mouseEvent = new MouseEvent(canvas3D, 0,
            System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
            e.getLocation().x, e.getLocation().y, 1, false);

		// Picking happens before the data is read, and the resulting selection may be null.
		Selection selection = picker.selectTransformObject(mouseEvent);
		
		try {
			// grab dataflavors of the transferable object
			DataFlavor[] flavors = e.getTransferable().getTransferDataFlavors();
			
			// if external drag
            if (!e.isLocalTransfer()) {
            
                // External drags are read only as a Java file list; a transferable without that
                // flavor throws UnsupportedFlavorException, which the outer catch turns into a
                // failed drop.
                Object transferData = e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                
                // handle external file list
                if (transferData != null) {
                	
                    try {
                    	// Any exception from parsing, including the RuntimeException that wraps a
                    	// failed model import, is logged at FINE and SEVERE and fails the drop.
                    	parseDocumentList((List) e.getTransferable()
                            .getTransferData(DataFlavor.javaFileListFlavor),
                            selection, sceneModel.getLocalAssetHandler());
                    	
                        e.dropComplete(true);
                        
					} catch (Exception exc) {
						log.log(Level.FINE,
                            "User dropped unsupported external data type: {0}",
                            exc.getMessage());
                        log.log(Level.SEVERE, exc.toString(), exc);
						e.dropComplete(false);
					}
					return;
				}
                
			} else {
				DataFlavor df = null;
				// Looks for a flavor carrying a JVM-local object reference; if several flavors
				// match, the last one wins.
				for (DataFlavor flavor : flavors) {
					if (flavor.getMimeType().contains(
                        "application/x-java-jvm-local-objectref")){
						df = flavor;
					}
				}

				Object transferData = null;
				if (df != null) {
					transferData = e.getTransferable().getTransferData(df);
				}

                // Only ModelIconEvent payloads are accepted for local drags; a missing matching
                // flavor or any other payload fails the drop.
                if ((transferData == null)
                    || !(transferData instanceof ModelIconEvent)) {
					log.log(Level.FINE, "User dropped unsupported data type");
					e.dropComplete(false);
					return;
				}

				// get drop location
				if (selection != null) {
					
					ModelIconEvent modelEvent =
                        (ModelIconEvent) transferData;
					
					// The dragged model's URL and type string decide what is created; a drop on
					// empty space fails instead.
					addObject(modelEvent.object.getModel().getModelURL(),
						modelEvent.object.getModel().getTypeString(),
                        selection);
					e.dropComplete(true);
					
				} else {
					log.log(Level.FINE, "Drop failed");
					e.dropComplete(false);
				}

				return;
			}			
		} catch (Throwable t) {
            // Throwable is caught, so errors as well as exceptions end in dropComplete(false)
            // instead of leaving the listener.
            log.log(Level.SEVERE, t.toString(), t);
			e.dropComplete(false);
		}
	}

	/**
	 * Creates a database model from its absolute path at the selection's placement, copies its
	 * tags from the model database and inserts it; rooms are registered as they are, other objects
	 * are snapped and parented first.
	 */
	private void addObject(String model, String type, Selection selection) {
		
        log.log(Level.FINE, "location = {0}, type = {1}", 
			new Object[]{model, type});
		TransformObject.ObjectType objType = TransformObject.getType(type);
		Mat4 mat = getTransform(selection);
		  
        TransformObject object =
            AddToSceneFactory.createObjectFromAbsolutePath(model, mat, objType);
		
        if (object != null) {
            
			// Tags are read from the database attribute keyed by the model location; an empty
			// string adds no TagComponent.
			String tags = sceneModel.getModelDatabase().getModelAttribute(
				model, null, "tags");
            
            if (!tags.isEmpty()) {
                TagComponent tagC = object.addComponent(TagComponent.class);
                
                String[] tagArr = TagUtils.split(tags);
                for (String tag : tagArr) {
                    tagC.addTag(tag);
                }
            }
            
			// Rooms skip grid snapping and parenting and are registered as a single changed
			// object.
			if (objType.equals(TransformObject.ObjectType.ROOM)) {
                
				sceneController.setChangedObject(object,
                    LayoutToolI18N.getString("Add_Object"));
                
			} else {
                
				// Grid snapping runs with the placement matrix and the object under the cursor
				// before that matrix is applied to the new object.
				SnapToGrid.snap(object, mat, selection.selectedObject,
                    sceneModel);
				object.setTransform(mat);

                // The selection is passed through ParentingFilter before its selected object
                // serves as the fallback parent below.
                ParentingFilter.filter(selection);
				TransformObject parent =
                    SnapObjectsHandler.snapChildObject(object, object);
                
                List<TransformObject> changedList = new ArrayList<>();
                changedList.add(object);
                
				// A snap parent is recorded as changed too, giving a two-element change list;
				// otherwise only the new object is listed.
				if (parent != null) {
					changedList.add(parent);
					parent.addChildObj(object);
					
				} else {
					selection.selectedObject.addChildObj(object);
				}
				sceneController.setChangedObjects(changedList,
                    LayoutToolI18N.getString("Add_Object"));
			}

			// Selection and the added-object notification come last, after the object is placed
			// and registered as changed.
			sceneController.setObjectSelected(object);
			sceneController.setObjectsWasAdded(Collections.singletonList(object));
		}
	}

    /**
     * Adds the dropped files to the scene, either as images applied to the
     * selected object or as imported models.
     * 
     * @param list Dropped files
     * @param selection Drop location
     * @param lah Local asset handler
     */
    private synchronized void parseDocumentList(List list,
        Selection selection, LocalAssetHandler lah) {

        // Zips, supported model formats and images are each recognised by their own filter;
        // anything else is skipped after logging.
        CustomFilter zip = new CustomFilter("zip");
        CustomFilter modelFilter = sceneModel.getSupportedModelFormats();
		ImageFileFilter imgFileFilter = new ImageFileFilter();

        // Holds the last import failure; a failing file does not stop the remaining files from
        // being processed.
        Exception failure = null;
        for (Object obj : list) {
        	
            // Non-File entries and unreadable files are logged and skipped.
            if ((obj == null) || !(obj instanceof File)
                || !((File) obj).canRead()) {
                
                log.log(Level.SEVERE, "Cannot read file {0}", obj);
                continue;
            }
            
        	File f = (File) obj;
            // origin keeps the dropped file even after f is replaced by an extracted folder or
            // managed copy, so asset references can point back to what was dropped.
            File origin = f;
            File archive = null;
        	boolean fromStandardArchive = false;
        	
        	// A zip with no managed copy is extracted, and a failed extraction skips it; one seen
        	// before resolves to its managed copy and archive mapping. Either way
        	// fromStandardArchive makes the reuse branch look up the zip itself.
        	if (f.isFile() && zip.accept(f)) {

        		if (!lah.hasManagedCopy(f)){
        			File returnedFile = lah.extractZipArchive(f);
        			
        			if (returnedFile == null){
        				continue;
        			}
        			
        			f = returnedFile;
        			
        		} else {
        			f = lah.getManagedCopy(f);
        			
        			archive = lah.getArchiveMapping(f);
        		}
				
        		fromStandardArchive = true;
			}

            // if a file and image
            if (f.isFile() && imgFileFilter.accept(f)) {
                imageFileDropped(f, selection, sceneController, lah);
                continue;
            }

            // Looks up a supported model from f with the scene's format filter; null means none
            // was found there.
            File preferred = FileUtils.findFile(f, modelFilter);

            // skip unless a model can be found in the file or its archive mapping
            if ((preferred == null) && ((archive == null)
                || (FileUtils.findFile(archive, modelFilter) == null))) {
            	log.log(Level.FINE, "Not a supported format: {0}",
                    FileUtils.getExtension(f));
            	continue;
            }

            // When the found model file already has a managed copy, f switches to it so the check
            // below takes the reuse branch.
            if (lah.hasManagedCopy(preferred)) {
                f = preferred;
                if (f == null) {
                    continue;
                }
            }
            
            // Import runs only when neither f nor, for archives, the dropped zip has a managed
            // copy. Dropping the same zip twice imports it the first time; the second drop adds
            // the managed archive found through origin.
            if (!lah.hasManagedCopy(f)
                && (!fromStandardArchive || !lah.hasManagedCopy(origin))){
                	
                // Derives the asset name: an empty name or one starting with model is replaced by
                // the parent folder's name, then the last extension is cut. For example
                // /x/chair/model.obj gives chair, and table.v2.obj gives table.v2.
                String fileName = f.getName();
                if (fileName.isEmpty() || fileName.startsWith("model")){
                	fileName = f.getParentFile().getName();
                }
                int dot = fileName.lastIndexOf(".");

                if (dot != -1){
                	fileName = fileName.substring(0, dot);
                 }

                // No asset directory means the file is skipped.
                File assetsDir = lah.createAssetDirectory(fileName);
                if (assetsDir == null){
                	continue;
                }

            	File fileInAssetsDir = null;
            	try {
					// The import is written as a VRML file named after the asset; if the canonical
					// path fails, the file stays null and is skipped below.
					fileInAssetsDir = new File(assetsDir.getCanonicalPath()
						+ File.separator + fileName + ".wrl");
					fileInAssetsDir.deleteOnExit();
				} catch (IOException e) {
					e.printStackTrace();
				}
            	
            	if (fileInAssetsDir == null){
            		continue;
            	}

        		// Every imported model gets name preservation turned off and default adjustment
        		// settings.
        		ImportSettings importSettings =
                    PropertyOwnerFactory.create(ImportSettings.class);

        		importSettings.preserveNames.forceSet(false);

        		// Create default adjustment settings
        		AdjustmentSettings as = new AdjustmentSettings();                        		

        		File processed = FileUtils.findFile(f, modelFilter);

            	try {
            		// Pipeline order: load the scene, process its named nodes, adjust the scene
            		// group, then save the adjusted group with the processed names into the asset
            		// directory.
            		Scene inputScene = ModelImporter.loadScene(processed);

            		NamedNodes importedNodes =
                        importSettings.process(new NamedNodes(inputScene));

            		AdjustableModel adjustableModel =
                        new AdjustableModel(inputScene.getSceneGroup(), as);

            		ModelImporter.save(adjustableModel.tg,
                            importedNodes.namedObjects, fileInAssetsDir);
                	
                	FileUtils.getAllFiles(assetsDir).forEach(File::deleteOnExit);

                    // The zip is built from the folder holding the saved model when
                    // fileInAssetsDir is not itself a directory.
                    File toBeZipped = fileInAssetsDir;
                    if (!toBeZipped.isDirectory()){
                        toBeZipped = toBeZipped.getParentFile();
                    }

        			// The new archive is registered as model metadata, marked for upload, mapped
        			// to the saved file and linked to the origin, then recorded as the managed
        			// copy of the origin so a later drop of the same file takes the reuse branch.
        			File archiveOnServer = lah.createZip(toBeZipped);
        			
        			lah.addMetaReference(archiveOnServer,
                        LocalAssetHandler.AssetType.MODEL);
        			
        			lah.markFileForUploadToServer(archiveOnServer);
        			lah.addArchiveMapping(archiveOnServer, fileInAssetsDir);
        			lah.addReferenceToOrigin(archiveOnServer, origin);

        			// Register the new archive as managed copy of the dropped files
        			lah.addReferenceToManagedCopy(origin, archiveOnServer);
        			
        			// Reference comparison: the found model file is also mapped to the archive
        			// unless it is the same object as the folder that was zipped.
        			if (processed != toBeZipped){
        				lah.addReferenceToManagedCopy(processed,
                            archiveOnServer);
        			}

	        		addModelObject(archiveOnServer, selection, lah);
	        		
            	} catch (Exception exc) {
            		// The failure is remembered and the loop continues with the next file; it is
            		// rethrown after the loop.
            		exc.printStackTrace();
            		failure = exc;
            	}		        

            } else {
            	
                // Reuse path: archives are resolved through the dropped zip, other files through
                // f, which may be the found model file.
                if (fromStandardArchive){
                	addModelObject(lah.getManagedCopy(origin), selection,
                        lah);
                } else {
                	addModelObject(lah.getManagedCopy(f), selection,
                        lah);
                }
            }
        }
        // A failed import fails the drop once the remaining files have been handled.
        if (failure != null) {
            throw new RuntimeException(failure);
        }
	}
    
	/**
	 * Applies a dropped image only when the selection holds an object whose parametric object
	 * implements SetImageUrl; in every other case nothing happens and nothing is logged.
	 */
	private static void imageFileDropped(File file, Selection selection,
        SceneController sc, LocalAssetHandler lah) {

		if ((selection != null) && (selection.selectedObject != null)) {

			TransformObject transformObject = selection.selectedObject;

			if (transformObject.hasComponent(ParametricObjectComponent.class)) {
				
				ParametricObjectComponent modelComp =
					transformObject.getComponent(ParametricObjectComponent.class);
				ParametricObject modelObj =
					modelComp.getParametricObject();

				if (modelObj instanceof SetImageUrl) {
					
		        	// A null asset file means the image could not be stored, and only an error is
		        	// logged.
		        	File assetFile = lah.addAsset(file, true);
                    
		        	if (assetFile != null) {
						// The upload mark is added only once per asset file.
						if (!lah.isFileMarkedForUploadToServer(assetFile)) {
							lah.markFileForUploadToServer(assetFile);
						}

						// The asset's file URI is converted to the archive loader's scheme before
						// being stored as the image URL.
						String itemUrl = AddToSceneFactory.archiveLoader.
                            toScheme(assetFile.toURI().toASCIIString());
			        	
						((SetImageUrl) modelObj).setImageUrl(itemUrl);
						sc.setChangedObject(transformObject,
                            LayoutToolI18N.getString("Set_Image"));
						// The asset is tied to the component's image property and given image
						// metadata after the change is reported.
						lah.addReference(assetFile, modelComp,
							((SetImageUrl) modelObj).getProperty());
                        lah.addMetaReference(assetFile,
                            LocalAssetHandler.AssetType.IMAGE);

		        	} else {
		    			log.log(Level.SEVERE, "Error texturing object with image");
		        	}
				}
			}
		}
	}
    
	/**
	 * Works like addObject for imported archives: always CR_OBJECT, created from a relative path,
	 * renamed to a fresh unique ProjectModel name, with the archive referenced from the
	 * ModelComponent url.
	 */
	private TransformObject addModelObject(File fileOnServer, Selection selection,
            LocalAssetHandler lah) {
        
		String model = AddToSceneFactory.archiveLoader
            .toScheme(fileOnServer.toURI().toASCIIString());
		
        log.log(Level.FINE, "location = {0}, file = {1}",
			new Object[]{model, fileOnServer});
		TransformObject.ObjectType objType =
            TransformObject.ObjectType.CR_OBJECT;
		Mat4 mat = getTransform(selection);
		  
        TransformObject object =
            AddToSceneFactory.createObjectFromRelativePath(model, mat, objType);
		
        if (object != null) {
            // Set unique name for model
            UniqueIdFactory.removeName(object.getName());
            object.setName(UniqueIdFactory.generateUniqueName("ProjectModel"));
	        
            ModelComponent modelC = object.getComponent(ModelComponent.class);
            // Ties the server archive to the model component's url property, so the component is
            // expected to be present on every created object.
            lah.addReference(fileOnServer, modelC, modelC.url);
            
			String tags = sceneModel.getModelDatabase().getModelAttribute(
				model, null, "tags");
            
            if (!tags.isEmpty()) {
                TagComponent tagC = object.addComponent(TagComponent.class);
                
                String[] tagArr = TagUtils.split(tags);
                for (String tag : tagArr) {
                    tagC.addTag(tag);
                }
            }
            
			if (objType.equals(TransformObject.ObjectType.ROOM)) {
                
				sceneController.setChangedObject(object,
                    LayoutToolI18N.getString("Add_Object"));
                
			} else {
                
				SnapToGrid.snap(object, mat, selection.selectedObject,
                    sceneModel);
				object.setTransform(mat);
                
                ParentingFilter.filter(selection);
				TransformObject parent =
                    SnapObjectsHandler.snapChildObject(object, object);
                
                List<TransformObject> changedList = new ArrayList<>();
                changedList.add(object);
                
				if (parent != null) {
					changedList.add(parent);
					parent.addChildObj(object);
					
				} else {
					selection.selectedObject.addChildObj(object);
				}
				sceneController.setChangedObjects(changedList,
                    LayoutToolI18N.getString("Add_Object"));
			}

			sceneController.setObjectSelected(object);
			sceneController.setObjectsWasAdded(Collections.singletonList(object));
		}
        
        // Returns null when creation failed; in that case nothing was added or selected.
        return object;
	}
}
