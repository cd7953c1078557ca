/*
 * Turns drops on the training viewer's 3D canvas into undoable editor edits. drop stores the
 * DragInfo and routes a relative path, a file list or a model icon event to pathDropped; dropped
 * files are first mapped into the project or imported. pathDropped picks at the drop point, and if
 * an object is hit, addComponent tries to attach the item to it. Otherwise getObjectsFrom builds
 * new objects placed from the hit point and surface normal, their names are made unique, and one
 * compound edit adds them and parents them to the hit object.
 */
package no.zenriro.hvrc.vred.ui.dnd;

import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.Set;

import no.zenriro.hvrc.database.modeldb.ui.ModelIconEvent;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.TextUtils;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.AddComponentEdit;
import no.zenriro.hvrc.vred.edit.AddObjectsEdit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.audio.AudioSource;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.info.FileOpener;
import no.zenriro.hvrc.vreng.io.In;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.metadata.PropertyFile;
import no.zenriro.hvrc.vreng.primitives.Box;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.radiation.BoxShield;
import no.zenriro.hvrc.vreng.radiation.CylinderShield;
import no.zenriro.hvrc.vreng.radiation.Dosimeter;
import no.zenriro.hvrc.vreng.radiation.LineSource;
import no.zenriro.hvrc.vreng.radiation.PointSource;
import no.zenriro.hvrc.vreng.radiation.QuadSource;
import no.zenriro.hvrc.vreng.script.FileScript;
import no.zenriro.hvrc.vreng.sg.ClasspathModel;
import no.zenriro.hvrc.vreng.sg.FileModel;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Tuple3f;

/*
 *  The default drag and drop user is used during editing.
 *  You can create a new user for a viewer that provides different
 *  drag and drop behaviour.
 */

public class DefaultDnDUser implements FileDnDUser {

    /**
     * Supplies the viewer, world, project and selection, and takes every change through doEdit so
     * it can be undone.
     */
    protected final Editor editor;
    /**
     * Null until the first drop; pathDropped passes it to getObjectsFrom, so a direct pathDropped
     * call sees the previous drop's info.
     */
    private DragInfo dragInfo = null;

    public DefaultDnDUser(Editor editor) {
        this.editor = editor;
    }

    public Component getComponent() {
        // FileDnDHandler installs its drop target on this canvas.
        return this.editor.getTrainingViewer().getCanvas3D();
    }

    public void drop(DragInfo di) {
        // Stored before routing because pathDropped reads this field instead of taking the
        // DragInfo as an argument.
        dragInfo = di;

        // A relative path wins over files and files win over a model icon; an empty DragInfo adds
        // nothing but still refocuses the canvas.
        if (di.relativePath != null)
            pathDropped(di.relativePath, di.location);
        else if (di.files != null)
            filesDropped(di, di.location);
        else if (di.modelIconEvent != null)
            pathDropped(DragInfo.getModelPath(di.modelIconEvent), di.location);

        // Gives keyboard focus back to the canvas once the drop is handled.
        editor.getTrainingViewer().getCanvas3D().requestFocusInWindow();
    }

    public void pathDropped(RelativePath p, Point loc) {
        // A null path ends the drop without any edit.
        if (p == null) {
            return;
        }

        SimulationObject target = null;
        // The pick uses the drop point's pixel coordinates on the canvas.
        Pick pick = editor.getTrainingViewer().pick(loc.x, loc.y);

        if (pick.foundIntersection()) {
            target = pick.getSimulationObject();

            // When addComponent returns false, new objects are built instead, and target stays set
            // so they become children of the hit object.
            if (addComponent(target, p.getFileType(), p)) //  Add component to existing object and return.
                return;
        }

        // The transform comes from the hit point and normal, or is a plain new Mat4 when nothing
        // was hit.
        Mat4 m = getWorldTransform(pick);
        List<SimulationObject> objs = getObjectsFrom(editor.getWorld().getProject(), p, m, dragInfo);

        // An empty list, such as a world file with no objects, produces no edit.
        if (objs.size() > 0) {
            makeNamesUnique(objs);

            // One edit carries both the add and the reparenting, so a single undo removes both.
            editor.doEdit(createAddObjectsEdit(objs, target));
        }
    }

    /**
     * Gathers the names of all Transform components in the world, then gives each new object a
     * name from TextUtils.getUniqueName and adds it to the set, so new objects clash neither with
     * the world nor with each other.
     */
    private void makeNamesUnique(List<SimulationObject> objs) {
        Set<String> names = new HashSet<String>();

        for (SimulationComponent c : editor.getWorld().getComponents(Transform.class)) {
            names.add(c.name.get());
        }

        for (SimulationObject obj : objs) {
            Transform t = obj.getTransform();
            String name = TextUtils.getUniqueName(names, t.name.get());
            names.add(name);
            t.name.set(name);
        }
    }

    /**
     * The add edit comes first, then only objects with no parent are reparented to the target, so
     * hierarchies read from a world file keep their inner parents.
     */
    private Edits createAddObjectsEdit(List<SimulationObject> objs, SimulationObject target) {
        Edits edit = new Edits();

        edit.addEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), objs));

        for (SimulationObject obj : objs) {
            if (target != null) {
                Property parent = obj.getTransform().parent;

                if (parent.get() == null)
                    edit.addEdit(new SetPropertyEdit(parent, null, target.getTransform()));
            }
        }

        return edit;
    }

    /**
     * Uses only the pick's world-space hit point and normal.
     */
    protected Mat4 getWorldTransform(Pick pick) {
        Mat4 trans = new Mat4();

        if (pick.foundIntersection())
            trans = Mat4.fromBottomHeavy(pick.getIntersectionWorld(), pick.getNormalWorld());

        return trans;
    }

    /**
     * Reads the component file as a world and detaches the first component of the first root
     * object that has one, so it can be added elsewhere; returns null if no object has a
     * component.
     */
    protected SimulationComponent getComponent(RelativePath p) {
        Project project = editor.getWorld().getProject();

        for (SimulationObject root : In.read(project.toStream(p)).objects) {
            for (SimulationComponent c : root) {
                root.removeComponent(c);
                return c;
            }
        }
        return null;
    }

   /*
    *  Add a new component to an existing object based on a relative path/file type
    *  
    *  Return true if component could be added
    */

    protected boolean addComponent(SimulationObject target, FileType fileType, RelativePath p) {
        // If the component that will be added is a script, just add it and
        // link the file.

        if (fileType == FileType.SCRIPT) {
            // Scripts are always added as a new FileScript linked to the file, even if the target
            // already has one.
            FileScript script = PropertyOwnerFactory.create(FileScript.class);
            script.file.set(p);
            script.name.set(p.getName());

            editor.doEdit(new AddComponentEdit(target, script, editor.getSelection()));

            return true;
        }

        //  Read the component from the file and add it
        if (fileType == FileType.COMPONENT) {
            SimulationComponent c = getComponent(p);

            // Nothing is added when the file held no component.
            if (c != null) {
                editor.doEdit(new AddComponentEdit(target, c, editor.getSelection()));
            }

            // Returns true even when no component was read, so a failed component file never
            // creates a new object.
            return true;
        }

        // If there already exists a RelativePath for the file type,  set it


        if (fileType != FileType.MODEL) {
            // Models are skipped so dropping one always makes a new object; for other types the
            // first RelativePath property whose file type matches is replaced. For example, an
            // image dropped on an object with an image path property swaps it, while with no such
            // property the method returns false and a textured box is created as a child.
            for (Property property : target.getProperties(RelativePath.class)) {
                RelativePath path = (RelativePath) property.get();

                if (path.getFileType() == fileType) {
                    editor.doEdit(new SetPropertyEdit(property, property.get(), p));
                    return true;
                }
            }
        }

         // Property files are added as a PropertyFile component

        if (fileType == FileType.PROPERTY) {
            // Reached only when no existing property file path was replaced above.
            PropertyFile propertyFile = PropertyOwnerFactory.create(PropertyFile.class);
            propertyFile.path.set(p);
            propertyFile.name.set(p.getName());

            editor.doEdit(new AddComponentEdit(target, propertyFile, editor.getSelection()));
            return true;
        }

        // Fail

        return false;
    }

    /**
     * Builds a root object named after the path and placed at the transform, then fills it with
     * one component chosen by file type; a world file replaces the list with its own objects.
     */
    protected List<SimulationObject> getObjectsFrom(Project project, RelativePath p, Mat4 transform, DragInfo di) {
        FileType fileType = p.getFileType();

        //  Create a SimulationObject with a Transform and position the object at transform

        List<SimulationObject> object = new ArrayList<SimulationObject>();

        SimulationObject root = SimulationObject.create();
        root.getTransform().name.set(p.getName());
        root.getTransform().localTransform.set(transform);

        object.add(root);

        //  Add special Model Bank objects

        if (addSpecialModelBankObjects(root, di)) {
            return object;
        }

        //  Switch on file type and create the component

        switch (fileType) {
        case SCRIPT:
            FileScript script = PropertyOwnerFactory.create(FileScript.class);
            script.file.set(p);
            script.name.set(p.getName());

            root.addComponent(script);
            break;

        case IMAGE:
            Box box = PropertyOwnerFactory.create(Box.class);
            // The image becomes the texture of a box only 0.01 high.
            box.height.set(0.01f);
            box.texture.set(p);
            box.name.set(p.getName());
            root.addComponent(box);
            break;

        case WORLD:
            // The root built above is discarded here; only the file's objects are returned.
            object = In.read(project.toStream(p)).objects;
            for (SimulationObject obj : object) {
                if (obj.getTransform().parent.get() == null) {
                    // Each top-level object's pivot is mapped through its current local transform,
                    // and the result is negated into a translation on the drop transform; if the
                    // mapped pivot is (3,0,0), the new local transform is the drop transform
                    // translated by (-3,0,0).
                    Vec3 v = new Vec3(obj.getTransform().pivot.get());
                    obj.getTransform().localTransform.get().transform(v);
                    Mat4 translate = new Mat4(transform).translate(v.scale_(-1));
                    obj.getTransform().localTransform.set(translate);
                }
            }
            break;

        case AUDIO:
            AudioSource audioSource = PropertyOwnerFactory.create(AudioSource.class);
            audioSource.audioClip.set(p);
            audioSource.name.set(p.getName());
            root.addComponent(audioSource);

            //  Also add camera icon model
        {
            // The camera model from the classpath gives the audio source something visible in the
            // scene.
            ClasspathModel model = PropertyOwnerFactory.create(ClasspathModel.class);
            model.classPath.set("/no/zenriro/hvrc/utils/viewpoints/vrml/camera.wrl");
            model.name.set(VREditorI18N.get("AudioModel"));
            root.addComponent(model);
        }
        break;

        case MODEL:
            Model model = PropertyOwnerFactory.create(Model.class);
            model.setRelativePath(p);
            model.name.set(p.getName());
            root.addComponent(model);
            break;

        default:
            // Any other type becomes a FileModel, which, unlike the cases above, gets no name set
            // here.
            FileModel fileModel = PropertyOwnerFactory.create(FileModel.class);
            fileModel.file.set(p);
            root.addComponent(fileModel);
        }

        return object;
    }

    /**
     * Only the first dropped file is used; the rest are ignored and an empty list adds nothing.
     */
    public void filesDropped(DragInfo di, Point loc) {
        List<File> files = di.files;
        if (files.size() < 1) {
            return;
        }

        Project project = editor.getWorld().getProject();
        File f = files.get(0);
        FileType type = FileType.fromFile(f);
        RelativePath path = project.toRelativePath(f, type);

        // A file the project cannot map to a relative path is imported first.
        if (path == null)
            path = project.importFile(editor, f, type);

        pathDropped(path, loc);
    }

    /**
     * Drag feedback is not used by this user.
     */
    public void dragEnter(DragInfo di) {
    }

    public void dragOver(DragInfo di) {
    }

    public void dragExit() {
    }

    //  Special cases for Model Bank objects, matched on the type and name
    //  from their metadata.
    //  type, name, object class


    protected boolean addSpecialModelBankObjects(SimulationObject root, DragInfo di) {
        // With no model icon event the map is empty, type and name are null and no case matches.
        Map<String, String> properties = getProperties(di.modelIconEvent);
        String type = properties.get("type");
        String name = properties.get("name");

        // Both type and name must match exactly, including case, and the component is added by
        // class.
        if ("Shield".equals(type) && "BoxShield".equals(name)) {
            root.addComponent(BoxShield.class);
            return true;
        } else if ("Shield".equals(type) && "CylinderShield".equals(name)) {
            root.addComponent(CylinderShield.class);
            return true;
        } else if ("Source".equals(type) && "PointSource".equals(name)) {
            root.addComponent(PointSource.class);
            return true;
        } else if ("Source".equals(type) && "LineSource".equals(name)) {
            root.addComponent(LineSource.class);
            return true;
        } else if ("Source".equals(type) && "QuadSource".equals(name)) {
            root.addComponent(QuadSource.class);
            return true;
        } else if ("Audio".equals(type) && "Audio".equals(name)) {
            root.addComponent(AudioSource.class);
            return true;
        } else if ("dosimeter".equals(type) && "dosimeter".equals(name)) {
            root.addComponent(Dosimeter.class);
            return true;
        } else if ("model".equals(type) && "vrml model".equals(name)) {
            root.addComponent(Model.class);
            return true;
        } else if ("file".equals(type) && "file".equals(name)) {
            root.addComponent(FileOpener.class);
            return true;
        } else if ("Shape".equals(type) && "Box".equals(name)) {
            root.addComponent(Box.class);
            return true;
        }
        return false;
    }

    /**
     * Reads the model's metadata URL in properties format into a map. A null event or missing URL
     * gives an empty map; any exception is printed and the map is returned as filled so far.
     */
    public static Map<String, String> getProperties(ModelIconEvent mie) {
        Map<String, String> m = new HashMap<String, String>();

        try {
            if (mie != null) {
                no.zenriro.hvrc.database.modeldb.Model item = mie.object.getModel();

                if (item.getMetaCharDataURL() != null) {
                    // Try-with-resources closes the stream even when parsing fails.
                    try (InputStream in = new URL(item.getMetaCharDataURL()).openStream()) {
                    PropertyResourceBundle p = new PropertyResourceBundle(in);

                    Enumeration<String> keys = p.getKeys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        m.put(key, p.getString(key));
                    }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return m;
    }

}
