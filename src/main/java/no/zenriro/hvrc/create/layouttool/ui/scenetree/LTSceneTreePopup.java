/*
 * Builds and shows the right-click menu for the scene tree. The constructor creates each menu item
 * once and wires it to a SceneController action. show calls rebuild, which empties the popup,
 * re-adds the shared items in a fixed order and enables each one from the selection size and the
 * model's editing policy, then displays the menu at the given tree coordinates.
 * modelPropertyChange keeps the tag submenu's list current. When CREATEVersion.DEBUG is set, a
 * developer section from LTSceneTreeDevelopPopup is appended after the regular items.
 */
package no.zenriro.hvrc.create.layouttool.ui.scenetree;

import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.EventHandler;
import java.beans.PropertyChangeEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.core.tags.Tag;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.annotations.JEditAnnotationMenu;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.EditorPopup;
import no.zenriro.hvrc.create.layouttool.layout.input.MouseSelectionEditor;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.ui.tags.JAddTagMenu;

import org.jogamp.java3d.PickInfo;
import org.jogamp.vecmath.Vector3d;

/**
 * Popup for SceneTree
 *
 */
public class LTSceneTreePopup implements AbstractView {

    private final JTree jTree;
    private final SceneController sceneController;
    private final SceneModel sceneModel;
    private final MouseSelectionEditor mouseSelectionEditor;
    /**
     * One popup instance is reused for every show; rebuild empties and refills it, so the item
     * fields below are re-added each time rather than recreated.
     */
    private JPopupMenu popupMenu = new JPopupMenu();
    private JMenuItem deleteMenuItem;
    private JMenuItem removeMenuItem;
    private JMenuItem linkMenuItem;
    private JMenuItem unlinkMenuItem;
    private JMenuItem groupMenuItem;
    private JMenuItem ungroupMenuItem;
    private JMenuItem duplicateMenuItem;
    private JCheckBoxMenuItem visibilityCheckBox;
    private JMenuItem renameMenuItem;
    private JMenuItem modelInfoMenuItem;
    private JMenuItem annotationMenuItem;
    private JEditAnnotationMenu editAnnotations;
    private JAddTagMenu addTagsMenu;
    private JMenuItem modelUpdater;
    private JMenuItem transformEditor;
    /**
     * Appended to the popup only in debug builds; its enabled state follows developAllowed in
     * rebuild.
     */
    private LTSceneTreeDevelopPopup developerTooltip;

    public LTSceneTreePopup(final JTree jTree, SceneController sceneController, SceneModel sceneModel, MouseSelectionEditor mouseSelectionEditor) {
        this.jTree = jTree;
        this.sceneController = sceneController;
        this.sceneModel = sceneModel;
        this.mouseSelectionEditor = mouseSelectionEditor;

        developerTooltip = new LTSceneTreeDevelopPopup(jTree, sceneModel, sceneController, null);

        deleteMenuItem = new JMenuItem(LayoutToolI18N.getString("Delete"));
        deleteMenuItem.addActionListener(e -> sceneController.setDelete());

        removeMenuItem = new JMenuItem(LayoutToolI18N.getString("Remove"));
        removeMenuItem.addActionListener(e -> sceneController.setRemove());

        linkMenuItem = new JMenuItem(LayoutToolI18N.getString("Link"));
        linkMenuItem.addActionListener(e -> sceneController.setLinkMode());

        unlinkMenuItem = new JMenuItem(LayoutToolI18N.getString("Unlink"));
        unlinkMenuItem.addActionListener(e -> sceneController.setUnlink());

        groupMenuItem = new JMenuItem(LayoutToolI18N.getString("Group"));
        groupMenuItem.addActionListener(e -> sceneController.setGroup());

        ungroupMenuItem = new JMenuItem(LayoutToolI18N.getString("Ungroup"));
        ungroupMenuItem.addActionListener(e -> sceneController.setUnGroup());

        renameMenuItem = new JMenuItem(LayoutToolI18N.getString("Rename..."));
        renameMenuItem.addActionListener(e -> sceneController.setRename());

        duplicateMenuItem = new JMenuItem(LayoutToolI18N.getString("Duplicate"));
        duplicateMenuItem.addActionListener(e -> sceneController.setDuplicate());

        annotationMenuItem = new JMenuItem(LayoutToolI18N.getString("Add_Annotation..."));
        annotationMenuItem.addActionListener(e -> sceneController.setAnnotateObject());

        editAnnotations = new JEditAnnotationMenu(sceneController);

        addTagsMenu = new JAddTagMenu(sceneController, sceneModel);

        modelInfoMenuItem = new JMenuItem(LayoutToolI18N.getString("Model_Info"));
        modelInfoMenuItem.addActionListener(e -> sceneController.setModelInfo());

        visibilityCheckBox = new JCheckBoxMenuItem(LayoutToolI18N.getString("visible"));
        // EventHandler builds a reflective listener that reads the event's source.state (the
        // checkbox state) and passes it to the controller member named "Hide". The names are
        // resolved at runtime, so renaming that controller member breaks this without a compile
        // error.
        visibilityCheckBox.addActionListener(EventHandler.create(ActionListener.class, sceneController, "Hide", "source.state"));

        modelUpdater = new JMenuItem(LayoutToolI18N.getString("Update_Model_To_Latest_Version"));
        modelUpdater.addActionListener(e -> {
            // Uses the selection at the moment of the click, not at the moment the menu was built;
            // the window holding the tree is passed so any dialog opened there has an owner.
            AddToSceneFactory.updateModelVersion(sceneModel.getSelection().getSelection(),
                    sceneModel.getModelDatabase(), sceneController, SwingUtilities.windowForComponent(jTree));
        });
        
        transformEditor = new JMenuItem("Edit with TransformTool");
        transformEditor.addActionListener(e -> {
            sceneController.setEdit();
        });
    }

    @Override
    public void modelPropertyChange(PropertyChangeEvent evt) {
        // Only TagListChanged is handled here; its new value must be a Tag array, which the
        // submenu copies before rebuilding its items. All other events are ignored.
        if (evt.getPropertyName().equals("TagListChanged")) {
            addTagsMenu.setTagList((Tag[]) evt.getNewValue());
        }
    }

    /**
     * rebuild must run before the menu appears, because enabled states and the editor entries
     * depend on the current selection; x and y are in the tree's coordinate space.
     */
    public void show(TransformObject object, int x, int y) {
        rebuild(object);
        popupMenu.show(jTree, x, y);
    }

    private void rebuild(TransformObject object) {
        // Separators and editor entries are created fresh on each rebuild, so without this they
        // would pile up from one show to the next.
        popupMenu.removeAll();

        // Defaults: with an empty selection, every flag starts false. With a non-empty selection,
        // the selection-wide flags start true so the multi-select loop can AND them down. For
        // example, if no node is under the cursor and exactly one object is selected, the branch
        // below is skipped and delete, remove, link, group, duplicate, hide and add-tags stay
        // enabled.
        boolean deleteAllowed = sceneModel.getSelection().size() == 0 ? false : true;
        boolean removeAllowed = sceneModel.getSelection().size() == 0 ? false : true;
        boolean linkAllowed = sceneModel.getSelection().size() == 0 ? false : true;
        boolean unlinkAllowed = false;
        boolean groupAllowed = sceneModel.getSelection().size() == 0 ? false : true;
        boolean ungroupAllowed = false;
        boolean renameAllowed = false;
        boolean duplicateAllowed = sceneModel.getSelection().size() == 0 ? false : true;
        boolean hideAllowed = sceneModel.getSelection().size() == 0 ? false : true;
        boolean annotateAllowed = false;
        boolean addTagsAllowed = sceneModel.getSelection().size() == 0 ? false : true;
        boolean modelInfoAllowed = false;
        boolean editAllowed = false;
        boolean developAllowed = false;
        boolean updateModelAllowed = false;

        // The branch is entered when a tree node was clicked or more than one object is selected;
        // otherwise the defaults above stand.
        if (object != null || sceneModel.getSelection().size() > 1) {
            // In multi-select, delete, remove, hide, group, link and duplicate need every selected
            // object's permission (AND). Ungroup, unlink and model update need only one (OR). For
            // example, with three objects where one forbids delete and one allows unlink, Delete
            // is disabled and Unlink is enabled.
            if (sceneModel.isMultiSelect() || sceneModel.getSelection().size() > 1) {
                for (TransformObject tobject : sceneModel.getSelection()) {
                    deleteAllowed &= sceneModel.getEditingPolicy().isDeleteAllowed(tobject);
                    removeAllowed &= sceneModel.getEditingPolicy().isRemoveAllowed(tobject);
                    hideAllowed &= sceneModel.getEditingPolicy().isHideAllowed(tobject);
                    groupAllowed &= sceneModel.getEditingPolicy().isGroupAllowed(tobject);
                    ungroupAllowed |= sceneModel.getEditingPolicy().isUnGroupAllowed(tobject);
                    linkAllowed &= sceneModel.getEditingPolicy().isLinkAllowed(tobject);
                    unlinkAllowed |= sceneModel.getEditingPolicy().isUnlinkAllowed(tobject);
                    duplicateAllowed &= sceneModel.getEditingPolicy().isDuplicateAllowed(tobject);
                    updateModelAllowed |= sceneModel.getEditingPolicy().isUpdateModelVersionAllowed(tobject);
                }
                renameAllowed = false;
                annotateAllowed = false;
                // Falls back to the selection's current object when no node was clicked; the
                // annotation menu is still disabled below, because annotateAllowed stays false on
                // this path.
                editAnnotations.setSelectedObject(object != null ? object : sceneModel.getSelection().getSelectedObject());
                modelInfoAllowed = false;
                editAllowed = false;
                developAllowed = true;
            } else if (object != null) {
                deleteAllowed = sceneModel.getEditingPolicy().isDeleteAllowed(object);
                removeAllowed = sceneModel.getEditingPolicy().isRemoveAllowed(object);
                linkAllowed = sceneModel.getEditingPolicy().isLinkAllowed(object);
                unlinkAllowed = sceneModel.getEditingPolicy().isUnlinkAllowed(object);
                groupAllowed = sceneModel.getEditingPolicy().isGroupAllowed(object);
                ungroupAllowed = sceneModel.getEditingPolicy().isUnGroupAllowed(object);
                renameAllowed = sceneModel.getEditingPolicy().isRenameAllowed(object);
                duplicateAllowed = sceneModel.getEditingPolicy().isDuplicateAllowed(object);
                hideAllowed = sceneModel.getEditingPolicy().isHideAllowed(object);
                // The checkbox is checked when the object is not visible.
                visibilityCheckBox.setSelected(!object.isVisible());
                annotateAllowed = true;
                editAnnotations.setSelectedObject(object);
                modelInfoAllowed = sceneModel.getEditingPolicy().isShowModelInfoAllowed(object);
                updateModelAllowed = sceneModel.getEditingPolicy().isUpdateModelVersionAllowed(object);
                editAllowed = true;
                developAllowed = true;
            }
        }

        // The items always come in this order; editor entries and debug entries are appended after
        // modelUpdater, so they always come last.
        popupMenu.add(deleteMenuItem);
        popupMenu.add(removeMenuItem);
        popupMenu.add(new JSeparator());
        popupMenu.add(linkMenuItem);
        popupMenu.add(unlinkMenuItem);
        popupMenu.add(new JSeparator());
        popupMenu.add(groupMenuItem);
        popupMenu.add(ungroupMenuItem);
        popupMenu.add(new JSeparator());
        popupMenu.add(renameMenuItem);
        popupMenu.add(new JSeparator());
        popupMenu.add(duplicateMenuItem);
        popupMenu.add(new JSeparator());
        popupMenu.add(visibilityCheckBox);
        popupMenu.add(new JSeparator());
        popupMenu.add(annotationMenuItem);
        popupMenu.add(editAnnotations);
        popupMenu.add(new JSeparator());
        popupMenu.add(addTagsMenu);
        popupMenu.add(new JSeparator());
        popupMenu.add(modelInfoMenuItem);
        popupMenu.add(modelUpdater);

        // Also tells the debug block whether it still needs its own leading separator.
        boolean editObjectMenuBuilt = false;
        // editAllowed is set only on the single-object path, so object is non-null inside this
        // block.
        if (editAllowed) {
            JSeparator separator = new JSeparator();
            popupMenu.add(separator);
            // buildEditObjectMenu takes a Selection shaped like a pick from the 3D view. A
            // synthetic left-button press with one click at (0, 0) on MouseSelectionEditor.dummy
            // is built for it, and it is wrapped with the clicked object, zero vectors and an
            // empty PickInfo array.
            MouseEvent event = new MouseEvent(MouseSelectionEditor.dummy, MouseEvent.MOUSE_PRESSED, 0L, 0, 0, 0, 1, false, MouseEvent.BUTTON1);
            editObjectMenuBuilt = EditorPopup.buildEditObjectMenu(new Selection(object, new Vector3d(), new Vector3d(), new Vector3d(), null, event, 0, 0, new PickInfo[]{}), sceneModel, sceneController, mouseSelectionEditor, popupMenu);
            // The separator is added before the build so the editor entries land after it; it is
            // removed again when nothing was built, so it is not left trailing.
            if (!editObjectMenuBuilt) {
                popupMenu.remove(separator);
            }
        }

        transformEditor.setEnabled(editAllowed);

        if (CREATEVersion.DEBUG) {
            if (!editObjectMenuBuilt) {
                // add separator only if the Edit menu item wasn't added
                popupMenu.add(new JSeparator());
            }
            // A disabled item that serves as a heading for the developer entries that follow.
            JMenuItem developer = new JMenuItem("Develop:");
            developer.setEnabled(false);
            popupMenu.add(developer);
            popupMenu.add(new JSeparator());

            developerTooltip.appendToMenu(popupMenu);
        }

        // The items are shared across shows, so each enabled state must be set here; otherwise it
        // would keep the value from the previous show.
        deleteMenuItem.setEnabled(deleteAllowed);
        removeMenuItem.setEnabled(removeAllowed);
        linkMenuItem.setEnabled(linkAllowed);
        unlinkMenuItem.setEnabled(unlinkAllowed);
        groupMenuItem.setEnabled(groupAllowed);
        ungroupMenuItem.setEnabled(ungroupAllowed);
        renameMenuItem.setEnabled(renameAllowed);
        duplicateMenuItem.setEnabled(duplicateAllowed);

        visibilityCheckBox.setEnabled(hideAllowed);
        annotationMenuItem.setEnabled(annotateAllowed);
        editAnnotations.setEnabled(annotateAllowed);
        addTagsMenu.setEnabled(addTagsAllowed);
        modelInfoMenuItem.setEnabled(modelInfoAllowed);
        modelUpdater.setEnabled(updateModelAllowed);
        // Enabled only when the branch at the top was entered.
        developerTooltip.setEnabled(developAllowed);

    }

}
