/*
 * Shows and edits the selected scene object's transform in a tabbed panel with three tabs: a
 * relative tab with position and rotation, an absolute tab with world position only, and the
 * snap-to-grid options. Two lock checkboxes sit above the tabs. Model events arrive through
 * modelPropertyChange; an "ObjectSelected" event goes to update(TransformObject), which on the
 * Swing thread takes the object, fills both tabs and adds weak listeners to its translation and
 * rotation transforms, so later changes refresh the fields through propertyChange. Edits made in
 * the tabs come back through transformChanged and rotationChanged, which write into the object's
 * transform and report the change to the SceneController.
 */
package no.zenriro.hvrc.create.layouttool.ui.objectinfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.ui.SnapToGridOptions;
import no.zenriro.hvrc.create.layouttool.viewer.viewmanagement.ViewpointComponent;
import no.zenriro.hvrc.create.util.viewer.input.KeyMappings;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Transform3D;

public class ObjectInfoUI 
	extends JPanel 
	implements AbstractView, 
			   PropertyChangeListener, 
			   TransformListener {
	private final SceneController sceneController;
	private final SceneModel sceneModel;
	/**
	 * Both tabs use the same panel class, but the absolute one hides its rotation fields, so only
	 * the relative tab can edit rotation.
	 */
	private SelectedObjectInfoPanel relativeObjectInfo;
	private SelectedObjectInfoPanel absoluteObjectInfo;
	private SnapToGridOptions snapToGridOptions;
	/**
	 * Object being shown, or null when nothing is selected or the selection is a room, a temporary
	 * object or has a ViewpointComponent; listeners added to it must be removed before it is
	 * replaced.
	 */
	private TransformObject selectedTransformObject;

	private JCheckBox lockPosition;
	private JCheckBox lockRotation;
	private JTabbedPane objectInfoTab;

	public ObjectInfoUI(SnapToGridOptions snapToGridOptions, SceneController sceneController, SceneModel sceneModel) {
		this.snapToGridOptions = snapToGridOptions;
		this.sceneController = sceneController;
		this.sceneModel = sceneModel;
		
		relativeObjectInfo = new SelectedObjectInfoPanel();
		// Both panels report edits to this object; transformChanged and rotationChanged tell them
		// apart by comparing the source with each panel.
		relativeObjectInfo.setTransformListener(this);
		absoluteObjectInfo = new SelectedObjectInfoPanel();
		absoluteObjectInfo.setTransformListener(this);
		absoluteObjectInfo.setRotationFieldsVisible(false);
		// initComponents must run first because it creates objectInfoTab and the checkboxes used
		// by the next calls and the listeners below; the tabs are added in the order Relative,
		// Absolute, Snap Options.
		initComponents();
		addObjectInfoPanels();
		addSnapOptionsPanel();
				
		// The lock listeners read selectedTransformObject at click time and pass the box's new
		// state straight to the controller.
		lockPosition.addActionListener(e -> sceneController.setPositionLocked( selectedTransformObject, (lockPosition.isSelected()) ));	
		lockRotation.addActionListener(e -> sceneController.setRotationLocked( selectedTransformObject, (lockRotation.isSelected()) ));

		// Key codes 65 ('A') and 83 ('S') toggle the position and rotation locks.
		lockPosition.setToolTipText(	LayoutToolI18N.getString("Press") +" '" 
										+ KeyMappings.getChar(65) 
										+"' "+ LayoutToolI18N.getString("to_toggle") +" "
										+ LayoutToolI18N.getString("Lock_Position"));
		lockRotation.setToolTipText(	LayoutToolI18N.getString("Press") +" '"
									+ KeyMappings.getChar(83) 
									+"' "+ LayoutToolI18N.getString("to_toggle") +" "
									+ LayoutToolI18N.getString("Lock_Rotation"));
			
		// Starts disabled because nothing is selected yet.
		enableUI(false);
	}

	private void initComponents() {
		objectInfoTab = new JTabbedPane();
		lockPosition = new JCheckBox();
		lockRotation = new JCheckBox();

		setBorder(BorderFactory.createCompoundBorder(null, BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		setMinimumSize(new Dimension(260, 200));
		setOpaque(false);
		setPreferredSize(new Dimension(275, 200));
		setLayout(new GridBagLayout());

		objectInfoTab.setFont(new Font("SansSerif", 0, 11));
		objectInfoTab.setMinimumSize(new Dimension(265, 150));
		objectInfoTab.setPreferredSize(new Dimension(265, 150));
		// The tabs sit in row 3 and span both columns; the two lock boxes share row 2, position
		// anchored left in column 0 and rotation anchored right in column 1.
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 3;
		gridBagConstraints1.gridwidth = 2;
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		add(objectInfoTab, gridBagConstraints1);

		lockPosition.setFont(new Font("SansSerif", 0, 11));
		// Checkbox labels are read straight from the layouttool resource bundle, while tooltips
		// and tab titles go through LayoutToolI18N.
		ResourceBundle rb = ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool");
		lockPosition.setText(rb.getString("Lock_Position"));
		lockPosition.setContentAreaFilled(false);
		lockPosition.setEnabled(false);
		lockPosition.setPreferredSize(new Dimension(110, 22));
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 2;
		gridBagConstraints2.anchor = GridBagConstraints.WEST;
		gridBagConstraints2.insets = new Insets(1, 4, 1, 0);
		add(lockPosition, gridBagConstraints2);

		lockRotation.setFont(new Font("SansSerif", 0, 11));
		lockRotation.setText(rb.getString("Lock_Rotation"));
		lockRotation.setContentAreaFilled(false);
		lockRotation.setEnabled(false);
		lockRotation.setHorizontalAlignment(SwingConstants.RIGHT);
		lockRotation.setMaximumSize(null);
		lockRotation.setMinimumSize(null);
		lockRotation.setPreferredSize(new Dimension(110, 22));
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 1;
		gridBagConstraints3.gridy = 2;
		gridBagConstraints3.anchor = GridBagConstraints.EAST;
		gridBagConstraints3.insets = new Insets(0, 0, 0, 4);
		add(lockRotation, gridBagConstraints3);
	}

	private void addObjectInfoPanels() {
		objectInfoTab.add(LayoutToolI18N.getString("Relative"), relativeObjectInfo);
		objectInfoTab.add(LayoutToolI18N.getString("Absolute"), absoluteObjectInfo);
	}

	private void addSnapOptionsPanel() {
		objectInfoTab.add(LayoutToolI18N.getString("Snap_Options"), snapToGridOptions);
	}
	
	
	/**
	 * Only clears the checkboxes and fields; selectedTransformObject and its listeners are left
	 * for the callers, reset and update, to handle.
	 */
	void resetObjectInfo() {
		lockPosition.setSelected(false);
		lockRotation.setSelected(false);

		// Clear values in SelectedObjectInfoPanel
		relativeObjectInfo.resetFields();
		absoluteObjectInfo.resetFields();
	}
	
	/**
	 * Fills the relative tab from the local translation and rotation transforms, then reapplies
	 * the lock state, which dereferences selectedTransformObject, so both callers check it for
	 * null first.
	 */
	private void setRelativeObjectInfo(TransformComponent node) {
		relativeObjectInfo.updatePosition(node.transform.get());
		relativeObjectInfo.updateRotation(node.rotationTransform.get());
		controlPositionLock();
		controlRotationLock();
	}

	/**
	 * The world transform goes to a panel whose rotation fields are hidden, so only its position
	 * is visible.
	 */
	private void setAbsoluteObjectInfo(TransformComponent node) {
		absoluteObjectInfo.updatePosition(node.getWorldTransform());
	}
	
	/**
	 * A locked position disables the position fields in both tabs and keeps the checkbox in step
	 * with the model.
	 */
	private void controlPositionLock() {
		boolean isPositionLocked = selectedTransformObject.isPositionLocked();
		relativeObjectInfo.enablePositionFields(!isPositionLocked);
		absoluteObjectInfo.enablePositionFields(!isPositionLocked);
		lockPosition.setSelected(isPositionLocked);
	}

	/**
	 * Rotation fields first follow the lock; then the editing policy can override it, and if it
	 * forbids rotation for this object the relative rotation fields and the lock box are disabled
	 * even when unlocked.
	 */
	private void controlRotationLock() {
		boolean isRotationLocked = selectedTransformObject.isRotationLocked();
		lockRotation.setSelected(isRotationLocked);
		relativeObjectInfo.enableRotationFields(!isRotationLocked);
		absoluteObjectInfo.enableRotationFields(!isRotationLocked);
		if (!sceneModel.getEditingPolicy().isSetRotationAllowed(selectedTransformObject)) {
			relativeObjectInfo.enableRotationFields(false);
			lockRotation.setEnabled(false);
		}
	}

	/**
	 * Enable JCheckBoxes and JTextFields for GUI components in the Layout Tool.
	 * 
	 * @param state
	 *            to enable or disable GUI components in the Layout Tool.
	 */
	private void enableUI(boolean state) {
		lockPosition.setEnabled(state);
		lockRotation.setEnabled(state);
		absoluteObjectInfo.enableUI(state);
		relativeObjectInfo.enableUI(state);
	}
	
	/**
	 * Detaches from the current object's translation and rotation transforms so their later
	 * changes stop refreshing this panel; does nothing when there is no selection.
	 */
	private void removeListeners() {
		if (selectedTransformObject != null) {
			selectedTransformObject.getTransform().transform.removeListener(this);
			selectedTransformObject.getTransform().rotationTransform.removeListener(this);
		}
	}
	
	
	/**
	 * All work is queued on the Swing thread. Null, rooms, temporary objects and objects with a
	 * ViewpointComponent clear the selection; for example, selecting a room resets and disables
	 * the fields but leaves the snap options enabled, since only null or a temporary object
	 * disables them.
	 */
	public void update(TransformObject object) {
		SwingUtilities.invokeLater(() -> {
		if (object != null 
			&& !object.getType().isTypeAnyOf(TransformObject.ObjectType.ROOM, TransformObject.ObjectType.TEMPORARY)
			&& !object.hasComponent(ViewpointComponent.class)) {
			removeListeners();
			selectedTransformObject = object;
		} else {
			removeListeners();
			selectedTransformObject = null;
		}
		
		// After the block above this test holds exactly when selectedTransformObject is non-null,
		// because it repeats the same checks on the same object.
		if ( selectedTransformObject != null 
			&& !object.getType().isTypeAnyOf(TransformObject.ObjectType.ROOM, TransformObject.ObjectType.TEMPORARY)
			&& !object.hasComponent(ViewpointComponent.class)) {
			// Enable UI.
			enableUI(true);
			snapToGridOptions.setEnable(true);

			setRelativeObjectInfo(selectedTransformObject.getTransform());
			setAbsoluteObjectInfo(selectedTransformObject.getTransform());

			// A change to either transform calls propertyChange, which refreshes both tabs.
			selectedTransformObject.getTransform().transform.addWeakListener(this);
			selectedTransformObject.getTransform().rotationTransform.addWeakListener(this);
		} else { // Disable UI.
			resetObjectInfo();
			enableUI(false);
			snapToGridOptions.setEnable(object!=null && !object.getType().isTypeAnyOf(TransformObject.ObjectType.TEMPORARY));
		}
		});
	}

	/**
	 * Refresh path for transform listener events; the null check is repeated inside the queued
	 * task because the selection may be cleared before it runs.
	 */
	private void update() {
		if (selectedTransformObject != null) {
			SwingUtilities.invokeLater(() -> {
			if (selectedTransformObject != null) {
				setRelativeObjectInfo(selectedTransformObject.getTransform());
				setAbsoluteObjectInfo(selectedTransformObject.getTransform());
			}
			});
		}
	}// update()

	@Override
	public void modelPropertyChange(PropertyChangeEvent evt) {
		 // Unlike a selection, "ClearScene" resets at once instead of being queued.
		 if (evt.getPropertyName().equals("ClearScene")) {
			reset();
		} else if (evt.getPropertyName().equals("ObjectSelected")) {
			update((TransformObject) evt.getNewValue());
		} else if (evt.getPropertyName().equals("POST_PositionLocked")) {
			// Lock events carry either one object or a list of objects, and only an event that
			// includes the current selection updates the checkbox and fields.
			if (selectedTransformObject != null
				&& ((evt.getNewValue() instanceof TransformObject
						&& selectedTransformObject == evt.getNewValue())
					|| (evt.getNewValue() instanceof List 
						&& ((List)evt.getNewValue()).contains(selectedTransformObject)))) {
						
				lockPosition.setSelected(selectedTransformObject.isPositionLocked());
				controlPositionLock();
			}
		} else if (evt.getPropertyName().equals("POST_RotationLocked")) {
			if (selectedTransformObject != null
				&& ((evt.getNewValue() instanceof TransformObject 
						&& selectedTransformObject == evt.getNewValue())
					|| (evt.getNewValue() instanceof List 
						&& ((List)evt.getNewValue()).contains(selectedTransformObject)))) {
						
				lockRotation.setSelected(selectedTransformObject.isPositionLocked());
				controlRotationLock();
			}
		} else if (evt.getPropertyName().equals("POST_Undo") || evt.getPropertyName().equals("POST_Redo")) {
			// Rerunning update on the same object rereads its fields and lock state and re-adds
			// its listeners after removing them.
			if (selectedTransformObject != null && ((List)evt.getNewValue()).contains(selectedTransformObject)) {
				update(selectedTransformObject);
			}
		} 
	}

	/**
	 * Matches the disabled branch of update, but runs immediately and always disables the snap
	 * options.
	 */
	private void reset() {
		removeListeners();
		selectedTransformObject = null;
		resetObjectInfo();
		enableUI(false);
		snapToGridOptions.setEnable(false);
	}
	
	/**
	 * Called by the weak listeners added in update when the selected object's translation or
	 * rotation changes.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		update();
	}
	
	
	/* View editing methods */
	
	@Override
	public void transformChanged(Component source, Transform3D transform) {
		if (selectedTransformObject != null) {
			// The absolute tab gives a world position. It is mapped through the inverse of the
			// local-to-world transform and becomes the translation of the current relative
			// transform, so that transform's other parts stay as they were. For example, if
			// local-to-world only shifts by (10, 0, 0), a world x of 12 becomes 2.
			if (source == absoluteObjectInfo) {
				// Calculate the relative position of the modified, absolute position of the selected object.
				Vec3 p = new Vec3();
				transform.get(p);
				selectedTransformObject.getTransform().getLocalToWorldTransform().invert_().transformAsPoint(p);
				transform = selectedTransformObject.getTransform().transform.get();
				transform.setTranslation(p);
			}
			// The edited transform is written with forceSet, and the controller is then told the
			// object changed, labelled "Position".
			selectedTransformObject.getTransform().transform.forceSet(transform);
			sceneController.setChangedObject(selectedTransformObject, LayoutToolI18N.getString("Position"));
		}
	}
	
	@Override
	public void rotationChanged(Component source, double rotAngleY) {
		if (selectedTransformObject != null) {
			// Only the relative tab shows rotation fields; its Y angle replaces the Y Euler angle
			// of the current rotation and keeps X and Z. For other sources the change is only
			// reported.
			if (source == relativeObjectInfo) {
				Mat4 rotation = new Mat4(selectedTransformObject.getTransform().rotationTransform.get());
				rotation.setEuler(rotation.getEuler().setY_((float) rotAngleY));
				selectedTransformObject.getTransform().rotationTransform.forceSet(rotation);
			}
			sceneController.setChangedObject(selectedTransformObject, LayoutToolI18N.getString("Rotation"));
		}
	}
	
	
}
