/*
 * Builds a developer context menu for the scene tree that logs selected objects' XML state and
 * transforms, splits a model's scene graph, opens dialogs that set translation, rotation or scale
 * from typed numbers, and switches the interactive transform tool's mode. The constructor stores
 * the scene model, the controller and an optional mouse selection editor, then calls init once.
 * init creates every menu item and wires its listener. appendToMenu later adds those same items to
 * a popup, and setEnabled toggles most of them. Each edit action reads the current selection when
 * clicked, writes new matrices into each object's transform properties and reports the selection
 * to the scene controller with the localized "Edit" string; a number that fails to parse is logged
 * and no object is changed.
 */
package no.zenriro.hvrc.create.layouttool.ui.scenetree;

import java.awt.Component;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.create.layouttool.application.model.ModelNodeComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.MouseSelectionEditor;
import no.zenriro.hvrc.create.layouttool.layout.scene.ModelSplitter;
import no.zenriro.hvrc.create.layouttool.undo.xml.UndoHandler;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Transform3D;

public class LTSceneTreeDevelopPopup {

    private static final Logger log = Logger.getLogger(LTSceneTreeDevelopPopup.class.getName());

    /**
     * Prefixed to the title of every input dialog opened by the edit methods below.
     */
    private static final String WARNING_EXPERIMENTAL = "[WARNING EXPERIMENTAL] ";

    /**
     * Menu items created once in init and reused by appendToMenu and setEnabled; the constructor
     * always runs init, so they are set before either of those can be called.
     */
    private JMenuItem printLastChange;
    private JMenuItem printCurrentChange;
    private JMenuItem splitSG;
    private JMenuItem showRelativeTransform;
    private JMenuItem showWorldTransform;
    private JMenu transformations;
    private JMenu setTranslation;
    private JMenu setRotation;
    private JMenu setScale;
    private JMenu transformTool;
    /**
     * Checkbox items that mirror the transform tool's flags: Local and World share one button
     * group, the four mode items share another, and useTransformTool stands alone.
     */
    private JCheckBoxMenuItem transformToolMove;
    private JCheckBoxMenuItem transformToolRotate;
    private JCheckBoxMenuItem transformToolScale;
    private JCheckBoxMenuItem transformToolPivot;
    private JCheckBoxMenuItem transformToolLocal;
    private JCheckBoxMenuItem transformToolWorld;
    private JCheckBoxMenuItem useTransformTool;

    /**
     * Parent component for every input dialog opened by the transform actions.
     */
    private final Component invoker;
    private final SceneModel sceneModel;
    private final SceneController sceneController;
    /**
     * May be null; every transform tool checkbox handler and the initial checkbox sync in init
     * check for that and then do nothing.
     */
    private final MouseSelectionEditor mouseSelectionEditor;

    /**
     * Stores the collaborators before calling init, because init reads mouseSelectionEditor to
     * preselect checkboxes and the listeners it registers use these fields when they fire.
     */
    public LTSceneTreeDevelopPopup(Component invoker, SceneModel sceneModel, SceneController sceneController, MouseSelectionEditor mouseSelectionEditor) {
        this.invoker = invoker;
        this.sceneModel = sceneModel;
        this.sceneController = sceneController;
        this.mouseSelectionEditor = mouseSelectionEditor;
        init();
    }

    /**
     * Creates every menu item, nests the transform submenus and registers listeners; no listener
     * does work at build time, and each one reads the selection only when its item is clicked.
     */
    private void init() {

        // Log last change
        printLastChange = new JMenuItem("Log Last Change");
        // Acts only on the primary selected object; with nothing selected the click does nothing.
        // The array fills the {0}, {1} and {2} placeholders of the log message.
        printLastChange.addActionListener(e -> {
            TransformObject obj = sceneModel.getSelection().getSelectedObject();
            if(obj!=null) {
                log.log(Level.INFO, "Last XML change for {0} ({1})\n{2}", new Object[] {obj.getName(), obj.getUUID(), obj.getLastXMLChange()});
            }
        });

        // Log current
        printCurrentChange = new JMenuItem("Log Current State");
        // Same as the item above, but the XML comes from UndoHandler.getXMLChange for the object
        // instead of the object's stored last change.
        printCurrentChange.addActionListener(e -> {
            TransformObject obj = sceneModel.getSelection().getSelectedObject();
            if(obj!=null) {
                log.log(Level.INFO, "Current XML state for {0} ({1})\n{2}", new Object[] {obj.getName(), obj.getUUID(), UndoHandler.getXMLChange(obj)});
            }
        });

        // show delta transform
        showRelativeTransform = new JMenuItem("Log Relative Transform");
        // Logs every selected object, not only the primary one. The "Baked" lines decompose the
        // combined transform matrix, while the Rotation and Scale lines read the separate
        // rotationTransform and scaleTransform properties.
        showRelativeTransform.addActionListener(e -> {
            Iterator<TransformObject> iterator = sceneModel.getSelection().iterator();
            while (iterator.hasNext()){
                TransformObject selectedObject = iterator.next();
                Mat4 mat = new Mat4(selectedObject.getTransform().transform.get());
                Mat4 mat_s = new Mat4(selectedObject.getTransform().scaleTransform.get());
                Mat4 mat_r = new Mat4(selectedObject.getTransform().rotationTransform.get());
                log.log(Level.INFO, "\n{0} (Relative Transform):\n\tTranslation: {1}\n\t\tBaked Rotation: {2}\n\t\tBaked Scale: {3}\n\tRotation: {4}\n\tScale: {5}", new Object[] {
                                selectedObject.getName(),
                                mat.getTranslation(),
                                mat.getEulerDeg(),
                                mat.getScale3(),
                                mat_r.getEulerDeg(),
                                mat_s.getScale3()
                });
            }
        });

        // show world transform
        showWorldTransform = new JMenuItem("Log World Transform");
        // Translation and the baked values come from the world transform getters; the Scale line
        // is read from the object's own scaleTransform property, as in the relative log.
        showWorldTransform.addActionListener(e -> {
            Iterator<TransformObject> iterator = sceneModel.getSelection().iterator();
            while (iterator.hasNext()){
                TransformObject selectedObject = iterator.next();
                Mat4 mat = selectedObject.getTransform().getWorldTransform();
                Mat4 mat_r =selectedObject.getTransform().getWorldRotationTransform();
                log.log(Level.INFO, "\n{0} (World Transform):\n\tTranslation: {1}\n\t\tBaked Rotation: {2}\n\t\tBaked Scale: {3}\n\tRotation: {4}\n\tScale: {5}",
                        new Object[]{
                                selectedObject.getName(),
                                mat.getTranslation(),
                                mat.getEulerDeg(),
                                mat.getScale3(),
                                selectedObject.getTransform().getWorldRotationTransform().getEulerDeg(),
                                new Mat4(selectedObject.getTransform().scaleTransform.get()).getScale3()
                        });
            }
        });

        // Split model sg
        splitSG = new JMenuItem("Split Model Graph");
        // Splits only the primary selected object and only when it has a ModelComponent; in any
        // other case the click is ignored without a message. ModelSplitter.splitSG gets the
        // component and the scene controller.
        splitSG.addActionListener(e -> {
            TransformObject selectedObject = sceneModel.getSelection().getSelectedObject();
            if(selectedObject!=null){
                log.log(Level.FINE, "Split Model Graph for {0}", selectedObject);
                ModelComponent modelComponent = selectedObject.getComponent(ModelComponent.class);
                if(modelComponent != null){
                    ModelSplitter.splitSG(modelComponent, sceneController);
                    return;
                }
            }
        });

        // Each Translate item reads the selection again when clicked and skips the dialog when it
        // is empty. All four pass snap false, so the typed values replace the translation rather
        // than offset it.
        setTranslation = new JMenu("Translate");
        JMenuItem translation = new JMenuItem("Set Translation...");
        JMenuItem translation_x = new JMenuItem("Set Translation X...");
        JMenuItem translation_y = new JMenuItem("Set Translation Y...");
        JMenuItem translation_z = new JMenuItem("Set Translation Z...");
        setTranslation.add(translation);
        setTranslation.add(translation_x);
        setTranslation.add(translation_y);
        setTranslation.add(translation_z);
        // The combined item calls the overload without an axis, which expects three
        // comma-separated numbers.
        translation.addActionListener(e -> {
            List<TransformObject> selection = sceneModel.getSelection().getSelection();
            if(!selection.isEmpty()){
                setObjTrans(selection, false, invoker, sceneController);
            }
        });
        translation_x.addActionListener(e -> {
            List<TransformObject> selection = sceneModel.getSelection().getSelection();
            if(!selection.isEmpty()){
                setObjTrans(selection, Axis.X, false, invoker, sceneController);
            }
        });
        translation_y.addActionListener(e -> {
            List<TransformObject> selection = sceneModel.getSelection().getSelection();
            if(!selection.isEmpty()){
                setObjTrans(selection, Axis.Y, false, invoker, sceneController);
            }
        });
        translation_z.addActionListener(e -> {
            List<TransformObject> selection = sceneModel.getSelection().getSelection();
            if(!selection.isEmpty()){
                setObjTrans(selection, Axis.Z, false, invoker, sceneController);
            }
        });


        // -------------------------------------
        // Rotation
        setRotation = new JMenu("Rotate");
        // Rotation items follow the translation pattern: Axis.XYZ asks for three angles, a single
        // axis asks for one, and snap false calls the set path rather than the additive one.
        JMenuItem rotation = new JMenuItem("Set Rotation...");
        JMenuItem rotation_x = new JMenuItem("Set Rotation X...");
        JMenuItem rotation_y = new JMenuItem("Set Rotation Y...");
        JMenuItem rotation_z = new JMenuItem("Set Rotation Z...");
        setRotation.add(rotation);
        setRotation.add(rotation_x);
        setRotation.add(rotation_y);
        setRotation.add(rotation_z);
        rotation.addActionListener(e -> {
            List<TransformObject> selection = sceneModel.getSelection().getSelection();
            if(!selection.isEmpty()){
                setObjRot(selection, Axis.XYZ, false, invoker, sceneController);
            }
        });
        rotation_y.addActionListener(e -> {
            List<TransformObject> selection = sceneModel.getSelection().getSelection();
            if(!selection.isEmpty()){
                setObjRot(selection, Axis.Y, false, invoker, sceneController);
            }
        });
        rotation_x.addActionListener(e -> {
            List<TransformObject> selection = sceneModel.getSelection().getSelection();
            if(!selection.isEmpty()){
                setObjRot(selection, Axis.X, false, invoker, sceneController);
            }
        });
        rotation_z.addActionListener(e -> {
            List<TransformObject> selection = sceneModel.getSelection().getSelection();
            if(!selection.isEmpty()){
                setObjRot(selection, Axis.Z, false, invoker, sceneController);
            }
        });

        // -------------------------------------
        // Scale
        setScale = new JMenu("Scale");
        // Scale items follow the same pattern and are routed to setObjScale.
        JMenuItem scale = new JMenuItem("Set Scale...");
        JMenuItem scale_x = new JMenuItem("Set Scale X...");
        JMenuItem scale_y = new JMenuItem("Set Scale Y...");
        JMenuItem scale_z = new JMenuItem("Set Scale Z...");
        setScale.add(scale);
        setScale.add(scale_x);
        setScale.add(scale_y);
        setScale.add(scale_z);
        scale.addActionListener(e -> {
            List<TransformObject> selection = sceneModel.getSelection().getSelection();
            if(!selection.isEmpty()){
                setObjScale(selection, Axis.XYZ, false, invoker, sceneController);
            }
        });
        scale_x.addActionListener(e -> {
            List<TransformObject> selection = sceneModel.getSelection().getSelection();
            if(!selection.isEmpty()){
                setObjScale(selection, Axis.X, false, invoker, sceneController);
            }
        });
        scale_y.addActionListener(e -> {
            List<TransformObject> selection = sceneModel.getSelection().getSelection();
            if(!selection.isEmpty()){
                setObjScale(selection, Axis.Y, false, invoker, sceneController);
            }
        });
        scale_z.addActionListener(e -> {
            List<TransformObject> selection = sceneModel.getSelection().getSelection();
            if(!selection.isEmpty()){
                setObjScale(selection, Axis.Z, false, invoker, sceneController);
            }
        });


        // -------------------------------------


        transformations = new JMenu("Transform");

        // The Transform submenu groups the three editing submenus, so appendToMenu adds all of
        // them as one entry.
        transformations.add(setTranslation);
        transformations.add(setRotation);
        transformations.add(setScale);

        // -------------------------------------

        transformTool = new JMenu("TransformTool");


        transformToolLocal = new JCheckBoxMenuItem("Local");
        transformToolWorld = new JCheckBoxMenuItem("World");
        transformToolMove = new JCheckBoxMenuItem("Translate");
        transformToolRotate = new JCheckBoxMenuItem("Rotate");
        transformToolScale = new JCheckBoxMenuItem("Scale");
        transformToolPivot = new JCheckBoxMenuItem("Pivot");
        useTransformTool = new JCheckBoxMenuItem("Use Transform Tool");

        transformTool.add(useTransformTool);
        transformTool.add(new JSeparator());
        transformTool.add(transformToolLocal);
        transformTool.add(transformToolWorld);
        transformTool.add(new JSeparator());
        transformTool.add(transformToolMove);
        transformTool.add(transformToolRotate);
        transformTool.add(transformToolScale);
        transformTool.add(transformToolPivot);

        // This button group keeps Local and World mutually exclusive; their listeners only flip
        // the tool's local flag between true and false.
        ButtonGroup local_world = new ButtonGroup();
        local_world.add(transformToolLocal);
        local_world.add(transformToolWorld);
        transformToolLocal.addActionListener(e -> {
            if(mouseSelectionEditor!=null){
                mouseSelectionEditor.transformEditor.transformTool.local.set(true);
            }
        });
        transformToolWorld.addActionListener(e -> {
            if(mouseSelectionEditor!=null){
                mouseSelectionEditor.transformEditor.transformTool.local.set(false);
            }
        });
        // The four mode items are exclusive as well. Each mode listener clears the other three
        // flags before setting its own, so after a click exactly one of move, rotate, scale and
        // changePivot is true.
        ButtonGroup mode = new ButtonGroup();
        mode.add(transformToolMove);
        mode.add(transformToolRotate);
        mode.add(transformToolScale);
        mode.add(transformToolPivot);
        transformToolMove.addActionListener(e -> {
            if(mouseSelectionEditor!=null){
                mouseSelectionEditor.transformEditor.transformTool.changePivot.set(false);
                mouseSelectionEditor.transformEditor.transformTool.rotate.set(false);
                mouseSelectionEditor.transformEditor.transformTool.scale.set(false);
                mouseSelectionEditor.transformEditor.transformTool.move.set(true);
            }
        });
        transformToolRotate.addActionListener(e -> {
            if(mouseSelectionEditor!=null){
                mouseSelectionEditor.transformEditor.transformTool.changePivot.set(false);
                mouseSelectionEditor.transformEditor.transformTool.move.set(false);
                mouseSelectionEditor.transformEditor.transformTool.scale.set(false);
                mouseSelectionEditor.transformEditor.transformTool.rotate.set(true);
            }
        });

        transformToolScale.addActionListener(e -> {
            if(mouseSelectionEditor!=null){
                mouseSelectionEditor.transformEditor.transformTool.changePivot.set(false);
                mouseSelectionEditor.transformEditor.transformTool.move.set(false);
                mouseSelectionEditor.transformEditor.transformTool.rotate.set(false);
                mouseSelectionEditor.transformEditor.transformTool.scale.set(true);
            }
        });
        transformToolPivot.addActionListener(e -> {
            if(mouseSelectionEditor!=null){
                mouseSelectionEditor.transformEditor.transformTool.move.set(false);
                mouseSelectionEditor.transformEditor.transformTool.rotate.set(false);
                mouseSelectionEditor.transformEditor.transformTool.scale.set(false);
                mouseSelectionEditor.transformEditor.transformTool.changePivot.set(true);
            }
        });
        // Passes the checkbox's new state; Swing has already toggled the item by the time the
        // action fires.
        useTransformTool.addActionListener(e -> {
            if(mouseSelectionEditor!=null){
                mouseSelectionEditor.useTransformTool(useTransformTool.isSelected());
            }
        });
        // Syncs the checkboxes to the editor at build time. setSelected does not fire
        // ActionListeners, so this only sets checkmarks: Translate is checked and the tool's own
        // flags stay as they are. useTransformTool starts unchecked.
        if(mouseSelectionEditor != null){
            if (mouseSelectionEditor.transformEditor.transformTool.local.get()) {
                transformToolLocal.setSelected(true);
            } else {
                transformToolWorld.setSelected(true);
            }
            transformToolMove.setSelected(true);
        }
    }

    // -------------------------------------------------------------------------------

    private static void setObjTrans(List<TransformObject> selection, boolean snap, Component referance, SceneController sceneController){
        // Text dialog seeded with 0. It returns null on cancel, which leaves everything unchanged,
        // and a String otherwise. snap true adds the typed vector to each current translation, and
        // false replaces the translation.
        Object obj = JOptionPane.showInputDialog(referance,
                "Enter Object Translation: <X>,<Y>,<Z>, format: \"0.0,0.0,0.0\"",
                WARNING_EXPERIMENTAL+"Set Translation",
                JOptionPane.PLAIN_MESSAGE,
                null,
                null,
                0);

        if(obj != null && obj instanceof String){
            String v = (String)obj;
            // Needs at least three comma-separated parts. Extra parts are ignored, and with fewer
            // nothing happens and no message is shown. For example "1.5, 0, -2" gives (1.5, 0,
            // -2), because Float.parseFloat ignores the spaces around each part.
            if(v.split(",").length>=3){
                try{
                   // All three parses run before any object is touched, so one bad number aborts
                   // the whole edit with a SEVERE log entry and no changes.
                   Vec3 input = new Vec3(
                           Float.parseFloat(v.split(",")[0]),
                           Float.parseFloat(v.split(",")[1]),
                           Float.parseFloat(v.split(",")[2])
                   );
                    System.out.println("v = "+input);
                    for (TransformObject object : selection) {
                        // Each object's matrix is copied into a new Mat4, changed and written back
                        // through forceSet.
                        Mat4 t = new Mat4(object.getTransform().transform.get());
                        if(snap){
                            t.translate(input);
                        }else{
                            t.setTranslation_(input);
                        }
                        object.getTransform().transform.forceSet(t);

                    }
                    // update
                    sceneController.setChangedObjects(selection, true, LayoutToolI18N.getString("Edit"));

                } catch (NumberFormatException e) {
                    log.log(Level.SEVERE, e.toString(), e);
                }
            }
        }
    }

    /**
     * Single-axis translation reads one number and changes only that axis. With snap true the
     * vector trans, which holds f on the chosen axis and 0 elsewhere, is added. Unlike the
     * three-value overload, setChangedObjects is called here without the boolean argument.
     */
    private static void setObjTrans(List<TransformObject> selection,Axis axis, boolean snap, Component referance, SceneController sceneController){

        Object obj = JOptionPane.showInputDialog(referance,
                "Enter Object Translation ("+axis.toString()+" axis), format: \"0.0\"",
                WARNING_EXPERIMENTAL+"Set Translation",
                JOptionPane.PLAIN_MESSAGE,
                null,
                null,
                0);

        if(obj != null && obj instanceof String){
            String v = (String)obj;
            try{
                // Empty input or a comma list fails here and goes to the catch below before any
                // object is changed.
                float f = Float.parseFloat(v);
                Vec3 trans = new Vec3();
                trans.set(
                        axis==Axis.X?f:0,
                        axis==Axis.Y?f:0,
                        axis==Axis.Z?f:0
                );

                for (TransformObject object : selection) {
                    Mat4 t = new Mat4(object.getTransform().transform.get());
                    if(snap){
                        t.translate(trans);
                    }else{
                        // The replace path keeps the current translation and swaps in f for the
                        // chosen component only, so (1, 2, 3) with axis Y and input 5 becomes (1,
                        // 5, 3). An axis other than X or Y falls through to the Z case.
                        t.setTranslation_(axis==Axis.X
                                ?t.getTranslation().setX_(f)
                                :axis==Axis.Y
                                ?t.getTranslation().setY_(f)
                                :t.getTranslation().setZ_(f));
                    }
                    object.getTransform().transform.forceSet(t);

                }


                // update
                sceneController.setChangedObjects(selection, LayoutToolI18N.getString("Edit"));

            } catch (NumberFormatException e) {
                log.log(Level.SEVERE, e.toString(), e);
            }


        }
    }

    // -------------------------------------------------------------------------------

    private static void setObjRot(List<TransformObject> selection,Axis axis, boolean snap, Component referance, SceneController sceneController){

        // Axis.XYZ asks for three angles in degrees, and a single axis asks for one; cancel
        // returns null and the method then does nothing.
        Object o = null;
        if(axis == Axis.XYZ){
            o =  JOptionPane.showInputDialog(referance,
                    "Enter Object Rotation: <X>,<Y>,<Z>, format: \"0.0,0.0,0.0\" (degrees)",
                    WARNING_EXPERIMENTAL+"Set Rotation",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    null,
                    0);
        }else {
            o =  JOptionPane.showInputDialog(referance,
                    "Enter Object Rotation ("+axis.toString()+" axis), format: \"0.0\" (degrees)",
                    WARNING_EXPERIMENTAL+"Set Rotation",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    null,
                    0);
        }
        if(o != null && o instanceof String){
            if(axis == Axis.XYZ){
                String v = (String)o;
                String[] split = v.split(",");
                // String.split drops trailing empty strings, so input made only of commas gives an
                // empty array and stops here. Fewer than three parts does nothing, and extra parts
                // are ignored.
                if(split.length>0){
                    try{
                        if(split.length>=3){
                            Vec3 t = new Vec3(
                                    Float.parseFloat(split[0]),
                                    Float.parseFloat(split[1]),
                                    Float.parseFloat(split[2])
                            );

                            // Objects with a ModelNodeComponent get the rotation written into
                            // their combined transform, and all others into their separate
                            // rotationTransform property. snap true applies rotateEulerDeg on top
                            // of the current matrix, and false calls setEulerDeg with the typed
                            // angles.
                            for (TransformObject object : selection) {
                                if(snap){
                                    if(object.hasComponent(ModelNodeComponent.class)){
                                        object.getTransform().transform.set(new Mat4(object.getTransform().transform.get()).rotateEulerDeg(t));
                                    }else{
                                        object.getTransform().rotationTransform.set(new Mat4(object.getTransform().rotationTransform.get()).rotateEulerDeg(t));
                                    }
                                }else{
                                    if(object.hasComponent(ModelNodeComponent.class)){
                                        object.getTransform().transform.set(new Mat4(object.getTransform().transform.get()).setEulerDeg(t));
                                    }else{
                                        object.getTransform().rotationTransform.set(new Mat4(object.getTransform().rotationTransform.get()).setEulerDeg(t));
                                    }
                                }
                            }
                            // update
                            sceneController.setChangedObjects(selection, LayoutToolI18N.getString("Edit"));
                        }
                    } catch (NumberFormatException e) {
                        log.log(Level.SEVERE, e.toString(), e);
                    }
                }
            }else{
                String v = (String)o;
                try{
                    // One angle in degrees. The switch puts the angle into rot on the chosen axis
                    // and sets filter to 0 on that axis and 1 on the other two: for axis Y and
                    // input 90, rot is (0, 90, 0) and filter is (1, 0, 1).
                    float f = Float.parseFloat(v);
                    Vec3 rot = new Vec3();
                    Vec3 filter = new Vec3();
                    switch (axis){
                        case X:
                            rot.set(f,0,0);
                            filter.set(0,1,1);
                            break;
                        case Y:
                            rot.set(0,f,0);
                            filter.set(1,0,1);
                            break;
                        case Z:
                            rot.set(0,0,f);
                            filter.set(1,1,0);
                            break;
                    }
                    // The same ModelNodeComponent test as in the XYZ path decides which matrix is
                    // read and written.
                    for (TransformObject object : selection) {
                        if(snap){
                            if(object.hasComponent(ModelNodeComponent.class)){
                                object.getTransform().transform.set(new Mat4(object.getTransform().transform.get()).rotateEulerDeg(rot));
                            }else{
                                object.getTransform().rotationTransform.set(new Mat4(object.getTransform().rotationTransform.get()).rotateEulerDeg(rot));
                            }
                        }else{
                            if(object.hasComponent(ModelNodeComponent.class)){
                                // The replace path reads the present Euler angles, combines them
                                // with filter and rot, and writes them back through setEulerDeg on
                                // a copy of the same matrix.
                                Vec3 eulerDeg = new Mat4(object.getTransform().transform.get()).getEulerDeg();
                                eulerDeg.scale(filter).add_(rot);
                                object.getTransform().transform.set(new Mat4(object.getTransform().transform.get()).setEulerDeg(eulerDeg));
                            }else{
                                Vec3 eulerDeg = new Mat4(object.getTransform().rotationTransform.get()).getEulerDeg();
                                eulerDeg.scale(filter).add_(rot);
                                object.getTransform().rotationTransform.set(new Mat4(object.getTransform().rotationTransform.get()).setEulerDeg(eulerDeg));
                            }
                        }
                    }
                    // update
                    sceneController.setChangedObjects(selection, LayoutToolI18N.getString("Edit"));

                } catch (NumberFormatException e) {
                    log.log(Level.SEVERE, e.toString(), e);
                }
            }
        }

    }

    // -------------------------------------------------------------------------------

    private static void setObjScale(List<TransformObject> selection,Axis axis, boolean snap, Component referance, SceneController sceneController){
        // The dialog is chosen by axis, as in setObjRot, and cancel returns null so nothing
        // changes.
        Object o = null;
        if(axis == Axis.XYZ){
            o =  JOptionPane.showInputDialog(referance,
                "Enter Object Scale: <X>,<Y>,<Z>, format: \"0.0,0.0,0.0\"",
                WARNING_EXPERIMENTAL+"Set Scale",
                JOptionPane.PLAIN_MESSAGE,
                null,
                null,
                0);
        }else{
            o =  JOptionPane.showInputDialog(referance,
                    "Enter Object Scale ("+axis.toString()+" axis), format: \"0.0\"",
                    WARNING_EXPERIMENTAL+"Set Scale",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    null,
                    0);
        }


        if(o != null && o instanceof String){
            // t doubles as a flag. It is assigned only after parsing succeeds, so the
            // setChangedObjects call at the end runs only when the selection was actually written.
            Vec3 t = null;
            if(axis == Axis.XYZ){
                String v = (String)o;
                String[] split = v.split(",");
                if(split.length>0){
                    try{
                        if(split.length>=3){
                            t = new Vec3(
                                    Float.parseFloat(split[0]),
                                    Float.parseFloat(split[1]),
                                    Float.parseFloat(split[2])
                            );

                            // snap true multiplies each object's current scale matrix by t. false
                            // builds one scale matrix from t and passes it to set for every
                            // selected object, replacing their scale.
                            if(snap){
                                for (TransformObject object : selection) {
                                    object.getTransform().scaleTransform.set(new Mat4(object.getTransform().scaleTransform.get()).scale(t));
                                }
                            }else{
                                Mat4 mat4 = new Mat4().setScale(t);
                                for (TransformObject object : selection) {
                                    object.getTransform().scaleTransform.set(mat4);
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                        log.log(Level.SEVERE, e.toString(), e);
                    }
                }
            }else{
                String v = (String)o;
                try{
                    float f = Float.parseFloat(v);
                    t = new Vec3();
                    Vec3 filter = new Vec3();
                    // The roles of the names are swapped compared with setObjRot: filter holds f
                    // on the chosen axis, and t holds 0 there and 1 on the other axes. For axis X
                    // and input 2, filter is (2, 0, 0) and t is (0, 1, 1).
                    switch (axis){
                        case X:
                            filter.set(f,0,0);
                            t.set(0,1,1);
                            break;
                        case Y:
                            filter.set(0,f,0);
                            t.set(1,0,1);
                            break;
                        case Z:
                            filter.set(0,0,f);
                            t.set(1,1,0);
                            break;
                    }

                    for (TransformObject object : selection) {
                        Mat4 mat4 = new Mat4(object.getTransform().scaleTransform.get());
                        if(snap){
                            mat4.scale(t.add_(filter));
                        }else{
                            // Replaces the current scale on the chosen axis with f and leaves the
                            // other axes as they are. For example, X scale 2 with input 0.5 becomes 0.5.
                            Vec3 scale3 = mat4.getScale3();
                            scale3.scale(t);
                            scale3.add(filter);
                            mat4.setScale(scale3);
                        }
                        // Single-axis results are written with forceSet, while the three-value
                        // path above uses set.
                        object.getTransform().scaleTransform.forceSet(mat4);
                    }
                } catch (NumberFormatException e) {
                    log.log(Level.SEVERE, e.toString(), e);
                }
            }
            if(t!=null) {
                // update
                sceneController.setChangedObjects(selection, LayoutToolI18N.getString("Edit"));
            }
        }
    }


    // -------------------------------------------------------------------------------


    public void appendToMenu(JPopupMenu popupMenu){
        // Adds items only when a primary object is selected, and adds the split item only if that
        // object has a ModelComponent. The same item instances are reused on each call, and Swing
        // removes a component from its old parent when it is added to a new one, so each new popup
        // takes them over. The separators are created anew on every call.
        if(sceneModel.getSelection().getSelectedObject()!=null) {
            popupMenu.add(printCurrentChange);
            popupMenu.add(printLastChange);
            if(sceneModel.getSelection().getSelectedObject().hasComponent(ModelComponent.class)) {
                popupMenu.add(new JSeparator());
                popupMenu.add(splitSG);
            }
            popupMenu.add(new JSeparator());
            popupMenu.add(showRelativeTransform);
            popupMenu.add(showWorldTransform);
            popupMenu.add(new JSeparator());
            popupMenu.add(transformations);
            popupMenu.add(transformTool);
        }
    }


    /**
     * Toggles the eight action items and submenus; the Transform parent menu and the TransformTool
     * submenu with its checkboxes keep their current state.
     */
    public void setEnabled(boolean enabled){

        printCurrentChange.setEnabled(enabled);
        printLastChange.setEnabled(enabled);
        showRelativeTransform.setEnabled(enabled);
        showWorldTransform.setEnabled(enabled);
        splitSG.setEnabled(enabled);
        setTranslation.setEnabled(enabled);
        setRotation.setEnabled(enabled);
        setScale.setEnabled(enabled);

    }

    /**
     * XYZ selects the dialogs that take three comma-separated values; X, Y and Z select a single
     * value for that axis.
     */
    public enum Axis{
        X,Y,Z,XYZ
    }


}
