/*
 * Builds the right-click context menu for the 3D scene editor and turns each choice into a
 * SceneController call. initComponents creates the fixed menu items once, and must run before
 * show. Each show then schedules rebuild on the Swing event thread, which empties the menu and
 * re-adds items. Which items appear depends on the clicked selection, the model's whole selection
 * and the editing policy. The wall-related and edit-mode items are built per call by the static
 * helpers, which act on walls, wall groups and MouseSelectionEditor.
 */
package no.zenriro.hvrc.create.layouttool.layout.input;

import static java.awt.Toolkit.getDefaultToolkit;
import static java.awt.event.KeyEvent.VK_C;
import static java.awt.event.KeyEvent.VK_D;
import static java.awt.event.KeyEvent.VK_G;
import static java.awt.event.KeyEvent.VK_L;
import static java.awt.event.KeyEvent.VK_U;
import static java.awt.event.KeyEvent.VK_V;
import static javax.swing.KeyStroke.getKeyStroke;
import static no.zenriro.hvrc.create.layouttool.LayoutToolI18N.getString;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.util.logging.Logger;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.annotations.JEditAnnotationMenu;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.WallEditor;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.component.EditorComponent;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.component.WallGroupEditor;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.create.layouttool.ui.scenetree.LTSceneTreeDevelopPopup;
import no.zenriro.hvrc.create.layouttool.ui.tags.JAddTagMenu;
import no.zenriro.hvrc.create.layouttool.undo.xml.Change;
import no.zenriro.hvrc.create.layouttool.viewer.viewmanagement.ViewpointComponent;
import no.zenriro.hvrc.create.util.viewer.input.KeyMappings;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.swing.UIUtils;

/**
 * Construct the popup menu that is shown in the input editor
 */
public class EditorPopup implements AbstractView {

	private static final Logger log = Logger.getLogger(EditorPopup.class.getName());

	/**
	 * The component the menu opens over; its window is also passed as the owner when the model
	 * version update runs.
	 */
	private final Component invoker;
	private final SceneModel sceneModel;
	private final SceneController sceneController;
	private final MouseSelectionEditor mouseSelectionEditor;

	/**
	 * Created in initItems, then emptied and refilled on every rebuild.
	 */
	private JPopupMenu popupMenu;

	/**
	 * Disabled placeholder, shown only when nothing is selected and the clipboard is empty.
	 */
	private JMenuItem noSelection;

	private JMenuItem delete;
	private JMenuItem remove;

	private JMenuItem link;
	private JMenuItem unlink;

	private JMenuItem group;
	private JMenuItem ungroup;
	private JMenuItem duplicate;
	private JMenuItem visibility;
	private JMenuItem rename;
	private JMenuItem annotation;
	private JEditAnnotationMenu editAnnotations;
	private JAddTagMenu addTags; // Menu to add new tags to selection
	private JMenuItem copy;
	private JMenuItem paste;
	private JMenuItem modelUpdater;
	private JMenuItem modelInfoMenuItem;
	private LTSceneTreeDevelopPopup developMenu;

	/** Shared listeners, reused each time the popup is rebuilt */
	private final ActionListener deleteAction;
	/**
	 * These act on the whole current selection. rebuild swaps in listeners for a single object
	 * where only that object should be affected.
	 */
	private final ActionListener hideAction;

	/**
	 * Registers this popup as a view of the controller and builds the develop submenu once, for
	 * reuse in debug builds.
	 */
	public EditorPopup(Component invoker, SceneModel sceneModel, SceneController sceneController,
			MouseSelectionEditor mouseSelectionEditor) {
		this.invoker = invoker;
		this.sceneModel = sceneModel;
		this.sceneController = sceneController;
		this.mouseSelectionEditor = mouseSelectionEditor;
		deleteAction = e -> sceneController.setDelete();
		hideAction = e -> sceneController.setHide(true);
		sceneController.addView(this);
		developMenu = new LTSceneTreeDevelopPopup(invoker, sceneModel, sceneController, mouseSelectionEditor);
	}

	/**
	 * Model changes are ignored because every rebuild reads the model afresh.
	 */
	@Override
	public void modelPropertyChange(PropertyChangeEvent e) {
	}

	/**
	 * Must be called before show, since rebuild uses popupMenu and the items created here.
	 */
	public void initComponents() {
		initItems();
	}

	/**
	 * Items whose content depends on the selection, such as the tag menu, the model info item and
	 * the wall items, are made in rebuild instead.
	 */
	private void initItems() {
		popupMenu = new JPopupMenu();
		noSelection = new JMenuItem("<" + getString("No_Selection") + ">");
		noSelection.setEnabled(false);

		rename = new JMenuItem(getString("Rename..."));
		rename.addActionListener((e) -> sceneController.setRename());

		delete = new JMenuItem(getString("Delete"));
		delete.addActionListener(deleteAction);
		delete.setAccelerator(getKeyStroke("DELETE")); // $NON-NLS-1$

		remove = new JMenuItem(getString("Remove"));
		remove.addActionListener((e) -> sceneController.setRemove());

		link = new JMenuItem(getString("Link"));
		link.addActionListener((e) -> sceneController.setLinkMode());
		link.setAccelerator(getKeyStroke(VK_L, getDefaultToolkit().getMenuShortcutKeyMaskEx()));

		unlink = new JMenuItem(getString("Unlink"));
		unlink.addActionListener((e) -> sceneController.setUnlink());
		unlink.setAccelerator(getKeyStroke(VK_L, getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));

		group = new JMenuItem(getString("Group"));
		group.addActionListener((e) -> sceneController.setGroup());
		group.setAccelerator(getKeyStroke(VK_G, getDefaultToolkit().getMenuShortcutKeyMaskEx()));

		ungroup = new JMenuItem(getString("Ungroup"));
		ungroup.addActionListener((e) -> sceneController.setUnGroup());
		// Ungroup answers to two keystrokes: shortcut+Shift+G and shortcut+U.
		UIUtils.registerMapping(ungroup, new KeyStroke[] {
				getKeyStroke(VK_G, getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK),
				getKeyStroke(VK_U, getDefaultToolkit().getMenuShortcutKeyMaskEx()) });

		duplicate = new JMenuItem(getString("Duplicate"));
		duplicate.addActionListener((e) -> sceneController.setDuplicate());
		duplicate.setAccelerator(getKeyStroke(VK_D, getDefaultToolkit().getMenuShortcutKeyMaskEx()));

		visibility = new JMenuItem(getString("Hide"));
		// No action listener is attached here; rebuild installs one through setActionListener
		// before the item is added.
		UIUtils.addShortcutOnly(visibility, getKeyStroke(KeyMappings.getChar(72)));

		annotation = new JMenuItem(getString("Add_Annotation..."));
		annotation.addActionListener((e) -> sceneController.setAnnotateObject());

		editAnnotations = new JEditAnnotationMenu(sceneController);

		copy = new JMenuItem(getString("Copy"));
		copy.addActionListener((e) -> sceneController.setCopy());
		copy.setAccelerator(getKeyStroke(VK_C, getDefaultToolkit().getMenuShortcutKeyMaskEx()));

		paste = new JMenuItem(getString("Paste"));
		paste.addActionListener((e) -> sceneController.setPaste());
		paste.setAccelerator(getKeyStroke(VK_V, getDefaultToolkit().getMenuShortcutKeyMaskEx()));

		modelUpdater = new JMenuItem(getString("Update_Model_To_Latest_Version"));
		// The selection is read when the item fires, not when the menu is built.
		modelUpdater.addActionListener((e) -> AddToSceneFactory.updateModelVersion(sceneModel.getSelection().getSelection(),
				sceneModel.getModelDatabase(), sceneController, SwingUtilities.windowForComponent(invoker)));

	}

	/**
	 * Display the popup menu.
	 * 
	 * @param x              position in invoker coordinate system
	 * @param y              position in invoker coordinate system
	 * @param selection      what was selected in the 3D viewer
	 * @param topSelectionT2 the top selected object from hierarchy or group. Can be
	 *                       a wall within wall group in editable mode. Same as non
	 *                       editable selection.
	 */
	public void show(final int x, final int y, final Selection selection, final Selection topSelectionT2) {

		// Both rebuild and show run later on the event thread, so the menu reflects the model
		// state at that moment. The two Selection arguments are captured as passed.
		SwingUtilities.invokeLater(() -> {

			rebuild(selection, topSelectionT2);
			popupMenu.show(invoker, x, y);
		});
	}

	private void rebuild(Selection selection, Selection topSelectionT2) {

		// The same item objects are re-added on every show, so the old contents must be removed
		// first.
		popupMenu.removeAll();
		paste.setEnabled(sceneModel.hasClipboardItem());
		// This local shadows the noSelection field. A Selection whose selectedObject is null
		// counts as no selection too.
		boolean noSelection = selection == null || selection.selectedObject == null;

		if (noSelection) {
			// Room viewer background and some other that can be pasted
			if (sceneModel.hasClipboardItem()) {
				popupMenu.add(paste);
			} else {
				popupMenu.add(this.noSelection);
			}
		}

		// topSelectionT2 must be non-null here, as its selectedObject is read without a check.
		if (!noSelection) {

			TransformObject topSelection2 = topSelectionT2.selectedObject;
			TransformObject topSelection = selection.selectedObject;

			// Either the model is in multi-select mode or more than one object is currently
			// selected.
			boolean multiSelect = sceneModel.isMultiSelect() || sceneModel.getSelection().size() > 1;

			// True only for a clicked wall selected together with its own parent, and nothing
			// else. Example: wall W in group G with selection {W, G} gives size 2 and contains(G),
			// so true. Single-object items are then still shown.
			boolean wallsSelected = topSelection.hasComponent(WallComponent.class) && sceneModel.getSelection().size() == 2
					&& sceneModel.getSelection().contains(topSelection.getParentTransformObject());
			if (!multiSelect || wallsSelected) {

				JMenuItem splitWallMenu = null;
				// Either the group was hit while its top-level pick is a wall inside it, or the
				// clicked object is itself a wall.
				if ((topSelection.hasComponent(WallGroupComponent.class) && topSelection2.hasComponent(WallComponent.class))
						|| topSelection.hasComponent(WallComponent.class)) {

					JMenuItem vis = getWallSelectionToggle(topSelection2, topSelection, sceneModel, sceneController, mouseSelectionEditor);
					popupMenu.add(vis);

					boolean wall = topSelection.hasComponent(WallComponent.class);

					// The pick points used for splitting come from whichever selection actually
					// hit the wall.
					final Selection origSelection = wall ? selection : topSelectionT2;

					final WallComponent wallToSplit = wall ? topSelection.getComponent(WallComponent.class)
							: topSelection2.getComponent(WallComponent.class);

					splitWallMenu = new JMenuItem(getString("Split") + " " + wallToSplit.getTransformObject().getName());

					splitWallMenu.addActionListener(a -> {
						// A null or empty Change means no split happened, so nothing is recorded
						// or refreshed.
						Change c = WallEditor.splitWall(wallToSplit, new Vec3(origSelection.localPickedPoint),
								new Vec3(origSelection.pickedPoint));

						if (c != null && !c.isEmpty()) {
							sceneController.setChangedObjects(c, getString("Split_Wall"));
							TransformObject wallGroupObj = wallToSplit.getTransformObject().getParentTransformObject();
							WallGroupComponent wallGroup = wallGroupObj.getComponent(WallGroupComponent.class);
							wallGroup.updateWallGroup(wallToSplit);
							// A group that is not in edit mode is deselected and reselected so its
							// display picks up the new walls.
							if (!wallGroupObj.isEditable()) {
								// Refresh visual representation
								sceneController.setDeselectObject(wallGroupObj);
								sceneController.setObjectSelected(wallGroupObj);
							}
						}
					});

					// When the clicked object is itself a wall, the split item is held back and
					// added after the edit items below.
					if (!wall) {
						// Just 3D menu item
						popupMenu.add(splitWallMenu);
					}
					popupMenu.add(new JSeparator());
				}

				// Returns true when any edit item was added, which decides whether a separator
				// follows.
				boolean editable = buildEditObjectMenu(selection, sceneModel, sceneController, mouseSelectionEditor, popupMenu);

				// Just for walls in editable walls
				if (splitWallMenu != null && splitWallMenu.getParent() != popupMenu) {
					popupMenu.add(splitWallMenu);
					editable = true;
				}

				if (editable) {
					popupMenu.add(new JSeparator());
				}

				// Rename is always listed in this branch, and disabled when the policy forbids it
				// for the clicked object.
				rename.setEnabled(sceneModel.getEditingPolicy().isRenameAllowed(topSelection));

				popupMenu.add(rename);
				popupMenu.add(new JSeparator());
			}

			// Delete one or all selected objects
			setActionListener(delete, (!multiSelect || wallsSelected) ? (e) -> sceneController.setDeleteObject(topSelection) : deleteAction);

			// A fresh tag menu and model info item are created on every rebuild, so earlier
			// instances are discarded.
			addTags = new JAddTagMenu(sceneController, sceneModel);
			addTags.setTagList(sceneModel.getTagList());

			modelInfoMenuItem = new JMenuItem(getString("Model_Info"));
			modelInfoMenuItem.addActionListener(e -> sceneController.setModelInfo());

			// Show appropriate menu items enabled and disabled
			boolean copyEnabled = true;
			boolean deleteEnabled = true;
			boolean removeEnabled = true;
			boolean groupEnabled = true;
			boolean ungroupEnabled = false;
			boolean linkEnabled = true;
			boolean unlinkEnabled = false;
			boolean duplicateEnabled = true;
			boolean hideEnabled = true;
			boolean updateEnabled = false;
			boolean modelInfoEnabled = false;

			for (TransformObject ep : sceneModel.getSelection()) {
				copyEnabled &= sceneModel.getEditingPolicy().isCopyAllowed(ep);
				deleteEnabled &= sceneModel.getEditingPolicy().isDeleteAllowed(ep);
				removeEnabled &= sceneModel.getEditingPolicy().isRemoveAllowed(ep);
				groupEnabled &= sceneModel.getEditingPolicy().isGroupAllowed(ep);
				ungroupEnabled |= sceneModel.getEditingPolicy().isUnGroupAllowed(ep);
				linkEnabled &= sceneModel.getEditingPolicy().isLinkAllowed(ep);
				unlinkEnabled |= sceneModel.getEditingPolicy().isUnlinkAllowed(ep);
				duplicateEnabled &= sceneModel.getEditingPolicy().isDuplicateAllowed(ep);
				hideEnabled &= sceneModel.getEditingPolicy().isHideAllowed(ep);
				updateEnabled |= sceneModel.getEditingPolicy().isUpdateModelVersionAllowed(ep);
				modelInfoEnabled |= sceneModel.getEditingPolicy().isShowModelInfoAllowed(ep);
			}
			// Delete, remove
			delete.setEnabled(deleteEnabled);
			// Delete is always listed, possibly disabled; Remove, Link, Unlink, Group, Ungroup and
			// Duplicate are listed only when enabled.
			popupMenu.add(delete);
			remove.setEnabled(removeEnabled);
			if (removeEnabled) {
				popupMenu.add(remove);
			}
			popupMenu.add(new JSeparator());

			if (linkEnabled) {
				popupMenu.add(link);
			}
			if (unlinkEnabled) {
				popupMenu.add(unlink);
			}

			if (linkEnabled || unlinkEnabled) {
				popupMenu.add(new JSeparator());
			}

			// Group
			group.setEnabled(groupEnabled);
			if (groupEnabled) {
				popupMenu.add(group);
			}

			ungroup.setEnabled(ungroupEnabled);
			if (ungroupEnabled) {
				popupMenu.add(ungroup);
			}

			if (groupEnabled || ungroupEnabled) {
				popupMenu.add(new JSeparator());
			}

			// Copy/paste/duplicate
			copy.setEnabled(copyEnabled);
			popupMenu.add(copy);

			paste.setEnabled(sceneModel.hasClipboardItem());
			popupMenu.add(paste);

			if (duplicateEnabled) {
				popupMenu.add(duplicate);
			}
			popupMenu.add(new JSeparator());

			// Visibility
			if (hideEnabled) {
				// The wall-with-group case hides only the clicked wall. Every other case,
				// including a single object, uses hideAction on the whole selection.
				setActionListener(visibility, wallsSelected ? (e) -> sceneController.setHideObject(topSelection, true) : hideAction);
				popupMenu.add(visibility);
				popupMenu.add(new JSeparator());
			}
			// Annotation
			popupMenu.add(annotation);
			// The annotation submenu always targets the clicked object, even when several are
			// selected.
			editAnnotations.setSelectedObject(topSelection);
			popupMenu.add(editAnnotations);

			// Tagging
			popupMenu.add(addTags);

			// Model version and info
			if (updateEnabled || modelInfoEnabled) {
				popupMenu.add(new JSeparator());
			}
			if (modelInfoEnabled) {
				popupMenu.add(modelInfoMenuItem);
			}
			if (updateEnabled) {
				popupMenu.add(modelUpdater);
			}
		}

		// Debug builds get the develop submenu, even when nothing is selected.
		if (CREATEVersion.DEBUG) {
			// Develop
			popupMenu.add(new JSeparator());
			developMenu.appendToMenu(popupMenu);
		}
	}

	/**
	 * Builds the item that switches selection between a wall and its group; rebuild passes the top
	 * pick as topSelection and the clicked object as toToggle. When the clicked object is a wall
	 * inside a group, the item selects the group. When the clicked object is a group whose top
	 * pick is a wall, the item selects that wall. In any other case the item is returned with no
	 * text and no listener.
	 */
	private static JMenuItem getWallSelectionToggle(TransformObject topSelection, TransformObject toToggle, SceneModel sceneModel,
			SceneController sceneController, MouseSelectionEditor mouseSelectionEditor) {
		JMenuItem vis = new JMenuItem();
		if (toToggle.hasComponent(WallComponent.class)) {

			if (toToggle.getParentTransformObject() != null && toToggle.getParentTransformObject().hasComponent(WallGroupComponent.class)) {
				vis.setText(getString("Select") + " " + toToggle.getParentTransformObject().getName()); // $NON-NLS-1$

				vis.addActionListener((e) -> {

					// The wall is deselected first if selected, then its group is selected.
					if (sceneModel.getSelection().contains(toToggle)) {
						sceneController.setDeselectObject(toToggle);
					}
					sceneController.setObjectSelected(toToggle.getParentTransformObject());
				});

			}
		} else if (toToggle.hasComponent(WallGroupComponent.class) && topSelection.hasComponent(WallComponent.class)) {
			vis.setText(getString("Select") + " " + topSelection.getName()); // $NON-NLS-1$

			vis.addActionListener((e) -> {

				// In edit mode the wall is made editable through the editor. Otherwise the
				// selection is replaced by the wall alone.
				if (toToggle.isEditable()) {
					mouseSelectionEditor.makeWallEditable(topSelection, toToggle, false, null);
				} else {
					sceneController.setClearSelection();
					sceneController.setObjectSelected(topSelection);
				}
			});

		}
		return vis;
	}

	/**
	 * Builds the edit menu items for the selected object. Only acts on a single
	 * selection for which editing is allowed.
	 * 
	 * @param selection            what was selected in the 3D viewer
	 * @param sceneModel           the model
	 * @param sceneController      the controller
	 * @param mouseSelectionEditor what handles mouse selection editing
	 * @param popupMenu            what is shown
	 * @return <code>true</code> if any menu item was added
	 */
	public static boolean buildEditObjectMenu(Selection selection, SceneModel sceneModel, SceneController sceneController,
			MouseSelectionEditor mouseSelectionEditor, JPopupMenu popupMenu) {

		// Allow editing
		if (!sceneModel.getEditingPolicy().isEditAllowed(selection.selectedObject)) {
			return false;
		}

		boolean menuAdded = false;
		boolean modelSelected = sceneModel.isMultiSelect() || sceneModel.getSelection().size() > 1;
		boolean root = selection.selectedObject.getType() == TransformObject.ObjectType.ROOM;

		TransformObject topSelection2 = selection.selectedObject;
		boolean viewPoint = topSelection2.hasComponent(ViewpointComponent.class);

		// Any multi-selection yields no edit items.
		if (modelSelected) {
			// Not implemented for multiselection
			return menuAdded;
		}

		// Parametric objects and wall groups qualify, except rooms, viewpoints and walls. The
		// checkbox shows the current edit mode. Clicking it either hands the selection to the
		// editor, or finishes editing and leaves only this object selected.
		if ((topSelection2.hasComponent(ParametricObjectComponent.class) || topSelection2.hasComponent(WallGroupComponent.class)) && !root
				&& !viewPoint && !topSelection2.hasComponent(WallComponent.class)) {

			JCheckBoxMenuItem edit = new JCheckBoxMenuItem(getString("Edit") + " " + topSelection2.getName());
			edit.setSelected(topSelection2.isEditable());
			edit.addActionListener((e) -> {

				if (!topSelection2.isEditable()) {
					mouseSelectionEditor.setToBeEdited(selection);
				} else {
					mouseSelectionEditor.editFinished(selection);
					sceneController.setClearSelection();
					sceneController.setObjectSelected(topSelection2);
				}
			});
			menuAdded = true;
			popupMenu.add(edit);
		}

		// Walls qualify only when their parent is a wall group.
		if (topSelection2.hasComponent(WallComponent.class) && topSelection2.getParentTransformObject() != null
				&& topSelection2.getParentTransformObject().hasComponent(WallGroupComponent.class)) {

			JCheckBoxMenuItem editWall = new JCheckBoxMenuItem(getString("Edit") + " " + topSelection2.getName());

			WallComponent wc = topSelection2.getComponent(WallComponent.class);
			EditorComponent ec = topSelection2.getParentTransformObject().getComponent(EditorComponent.class);
			// Checked only when the group is in edit mode, has an EditorComponent whose editor is
			// a WallGroupEditor, and that editor reports this wall as editable.
			final boolean editable = topSelection2.getParentTransformObject().isEditable() && ec != null
					&& (ec.getEditor() instanceof WallGroupEditor) && ((WallGroupEditor) ec.getEditor()).isEditableWall(wc);
			editWall.setSelected(editable);
			editWall.addActionListener((e) -> {

				// The copy targets the parent group, since editing is started and finished on the
				// group; the original selection's selectedObject is not changed.
				Selection s = new Selection(selection);
				s.selectedObject = topSelection2.getParentTransformObject();

				// The flag is captured when the menu is built, so the click acts on the state
				// shown by the checkbox.
				if (editable) {
					mouseSelectionEditor.editFinished(s);
					sceneController.setClearSelection();
					sceneController.setObjectSelected(topSelection2);
				} else {
					mouseSelectionEditor.makeWallEditable(topSelection2, topSelection2.getParentTransformObject(), true, s);
				}
			});
			menuAdded = true;
			popupMenu.add(editWall);
		}

		return menuAdded;
	}

	/**
	 * Replaces all action listeners of the item with the given one
	 */
	private void setActionListener(JMenuItem item, ActionListener listener) {
		// Removing every listener first means the reused item fires only the given one, not
		// listeners left from earlier rebuilds.
		ActionListener[] listeners = item.getActionListeners();
		for (ActionListener li : listeners) {
			item.removeActionListener(li);
		}
		item.addActionListener(listener);
	}

}
