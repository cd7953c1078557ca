package no.zenriro.hvrc.create.layouttool.layout.snaptogrid.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapRotationComponent;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGrid;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGridComponent;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGridComponent.SnapObjType;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGridSnapper;
import no.zenriro.hvrc.create.layouttool.viewer.viewmanagement.ViewpointComponent;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.util.MathUtils;

/**
 * SnapToGridOptions. Holds the UI for the snap to grid options. Updates the
 * snap interval, rotation interval and local grid settings.
 * 
 */
@SuppressWarnings("serial")
public class SnapToGridOptions extends JPanel implements AbstractView {
	
	private TransformObject selection;
	private final SceneController sceneController;
	private final SceneModel sceneModel;
	
	private JFrame owner;

	// UI controls.
	private JSpinner objectSnapIntervalSpinner;
	private JSpinner objectSnapRotationSpinner;
	private JCheckBox hasLocalGrid;
	private JLabel localGrid;
	private JButton localGridBtn;
	private LocalGridUI localGridUI;
	private JLabel positionLabel;
	private JLabel rotationLabel;

	/**
	 * Constructor.
	 * 
	 * @param sceneController The scene controller.
	 * @param sceneModel The scene model.
	 * @param owner The owner of the UI.
	 */
	public SnapToGridOptions(final SceneController sceneController, final SceneModel sceneModel, final JFrame owner) {
		this.sceneController = sceneController;
		this.sceneModel = sceneModel;
		this.owner = owner;
		initComponents();
	}

	/**
	 * Initialise the UI components.
	 */
	private void initComponents() {
		localGridUI = new LocalGridUI(sceneController, sceneModel, owner, SnapObjType.LOCAL);
		// Starts at 0 with no upper bound and steps of 0.01, in the unit currently shown.
		objectSnapIntervalSpinner = new JSpinner(new SpinnerNumberModel(
				0.0, 0.0, null,
				0.01));
		objectSnapIntervalSpinner.setFont(objectSnapIntervalSpinner.getFont().deriveFont(
				Font.PLAIN, 11));
		objectSnapIntervalSpinner.setPreferredSize(new Dimension(60, 24));
		objectSnapIntervalSpinner.setMinimumSize(new Dimension(60, 24));
		objectSnapIntervalSpinner.setEnabled(false);
		// The listener also fires when the code itself calls setValue, for example in the update
		// and reset methods. Showing a value therefore writes it back to the current selection,
		// and the handlers must tolerate a null selection.
		objectSnapIntervalSpinner.addChangeListener(e -> setGridDistance((Double) ((JSpinner) e.getSource()).getValue()));
		// Rotation interval starts at 0 with no upper bound and steps of 1.0.
		objectSnapRotationSpinner = new JSpinner(new SpinnerNumberModel(0.0, 0.0, null, 1.0));
		objectSnapRotationSpinner.setFont(objectSnapIntervalSpinner.getFont().deriveFont(
				Font.PLAIN, 11));
		objectSnapRotationSpinner.setPreferredSize(new Dimension(60, 24));
		objectSnapRotationSpinner.setMinimumSize(new Dimension(60, 24));
		objectSnapRotationSpinner.setEnabled(false);
		objectSnapRotationSpinner.addChangeListener(e -> setRotationInterval((Double) ((JSpinner) e.getSource()).getValue()));

		positionLabel = new JLabel();
		rotationLabel = new JLabel();
		
		setLayout(new GridBagLayout());
		setOpaque(false);

		// Position interval.
		positionLabel.setHorizontalAlignment(SwingConstants.LEFT);
		positionLabel.setFont(positionLabel.getFont().deriveFont(Font.PLAIN, 11));
		positionLabel.setText(LayoutToolI18N.getString("Position_Interval") //$NON-NLS-1$
				+ ":"); //$NON-NLS-1$
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.WEST;
		add(positionLabel, gbc);
		
		// Rotation interval.
		rotationLabel.setHorizontalAlignment(SwingConstants.LEFT);
		rotationLabel.setFont(rotationLabel.getFont().deriveFont(Font.PLAIN, 11));
		rotationLabel.setText(LayoutToolI18N.getString("Rotation_Interval") //$NON-NLS-1$
				+ ":"); //$NON-NLS-1$
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.WEST;
		add(rotationLabel, gbc);

		// Has local grid.
		hasLocalGrid = new JCheckBox();
		hasLocalGrid.addActionListener(e -> setHasLocalGrid(hasLocalGrid.isSelected()));
		gbc = new GridBagConstraints();
		gbc.gridy = 2;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.WEST;
		add(hasLocalGrid, gbc);
		// Stays disabled until a selection that supports snapping enables it.
		hasLocalGrid.setEnabled(false);

		// Local grid.
		localGrid = new JLabel();
		localGrid.setFont(rotationLabel.getFont().deriveFont(Font.PLAIN, 11));
		localGrid.setText(LayoutToolI18N.getString("Local_Grid:")); //$NON-NLS-1$
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.WEST;
		add(localGrid, gbc);
		localGrid.setEnabled(false);

		// Local grid button.
		localGridBtn = new JButton();
		localGridBtn.setFont(rotationLabel.getFont().deriveFont(Font.PLAIN, 11));
		localGridBtn.setText("..."); //$NON-NLS-1$
		localGridBtn.setMargin(new Insets(2, 4, 2, 4));
		localGridBtn.putClientProperty("JButton.buttonType", "square"); //$NON-NLS-1$ //$NON-NLS-2$
		localGridBtn.addActionListener(e -> showLocalGridUI());
		localGridBtn.setEnabled(false);
		
		// Add components to panel.
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 2;
		add(objectSnapIntervalSpinner, gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		add(objectSnapRotationSpinner, gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 2;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.EAST;
		add(localGridBtn, gbc);
	}

	/**
	 * Enable/disable the UI.
	 */
	public void setEnable(final boolean enable) {
		// The read-only check runs on the calling thread. Only the widget changes are deferred to
		// the event thread.
		final boolean localGridReadOnly = enable && selection != null && sceneModel.getEditingPolicy().isLocalGridReadOnly(selection);
		// The local grid label and button follow the selection's local grid, as in updateObjectLocalGridUI.
		final boolean localGridEnabled = enable && selection != null && !localGridReadOnly
				&& SnapToGridComponent.hasType(selection, SnapObjType.LOCAL);
		SwingUtilities.invokeLater(() -> {
			objectSnapIntervalSpinner.setEnabled(enable);
			objectSnapRotationSpinner.setEnabled(enable);
			// The checkbox stays disabled when the editing policy marks the local grid read-only,
			// even if the panel itself is enabled.
			hasLocalGrid.setEnabled(enable && !localGridReadOnly);
			localGrid.setEnabled(localGridEnabled);
			localGridBtn.setEnabled(localGridEnabled);
			positionLabel.setEnabled(enable);
			rotationLabel.setEnabled(enable);
		});
	}

	/**
	 * Handle a new selection and update the UI accordingly.
	 * 
	 * @param newSelection
	 *            The new selection.
	 */
	public void updateSelection(final TransformObject newSelection) {
		// Hide the grid on the previous selection.
		if (selection != null) {
			// Hides the temporary grid display of the object that is losing the selection.
			SnapToGrid.setTmpObjectComponentVisibility(selection, false);
		}
		// Set the new selection.
		selection = newSelection;
		// Temporary objects and viewpoints get no snap settings. The spinners are zeroed and the
		// panel is disabled for them.
		if (selection == null
				|| selection.getType().isTypeAnyOf(TransformObject.ObjectType.TEMPORARY)
				|| selection.hasComponent(ViewpointComponent.class)) {
			resetUI();
			setEnable(false);
		} else {
			updateObjectSnapIntervalUI();
			updateObjectRotationIntervalUI();
			updateObjectLocalGridUI();
			setEnable(true);
		}
	}

	/**
	 * Update the object snap interval UI.
	 */
	private void updateObjectSnapIntervalUI() {
		SnapToGridComponent snap = SnapToGridComponent.getType(selection, SnapObjType.OBJECT);
		if (sceneModel.isAutoSetSnap()
				&& sceneModel.isSnapToGrid()
				&& snap == null) {
			// The largest side is in metres; the spinner shows the current unit.
			final double snapToGridInterval = UnitConverter.convertDistance(
					SnapToGridSnapper.getLargestSide(selection), UnitConverter.METRIC);
			// A JSpinner only notifies listeners when its value actually changes. If the spinner
			// already shows the computed interval, setting it again would not reach
			// setGridDistance, so it is called directly.
			if (objectSnapIntervalSpinner.getValue().equals(
					snapToGridInterval)) {
				setGridDistance(snapToGridInterval);
			} else {
				objectSnapIntervalSpinner.setValue(snapToGridInterval);
			}
		} else if (snap != null) {
			double snapInterval = snap
					.getSnapToGridInfoWrapper()
					.getRowDistance();
			// Unit 1 is feet; the stored distance is in metres.
			if (UnitConverter.getUnit() == UnitConverter.IMPERIAL) {
				snapInterval = UnitConverter.toFeet(snapInterval);
			}
			objectSnapIntervalSpinner
							.setValue(snapInterval);
		} else {
			resetGridUI();
		}
	}

	/**
	 * Update the object rotation interval UI.
	 */
	private void updateObjectRotationIntervalUI() {
		SnapRotationComponent comp = selection.getComponent(SnapRotationComponent.class);
		if (comp != null) {
			double snapRotationInterval = comp.rotationInterval.get();
			objectSnapRotationSpinner.setValue(snapRotationInterval);
		} else {
			resetSnapRotationUI();
		}
	}

	/**
	 * Update the object local grid UI.
	 */
	private void updateObjectLocalGridUI() {
		boolean hasLocalGrid = SnapToGridComponent
				.hasType(selection, SnapObjType.LOCAL);
		final boolean localGridReadOnly = sceneModel.getEditingPolicy().isLocalGridReadOnly(selection);
		this.hasLocalGrid.setEnabled(!localGridReadOnly);
		this.hasLocalGrid.setSelected(hasLocalGrid);
		localGrid.setEnabled(hasLocalGrid && !localGridReadOnly);
		localGridBtn.setEnabled(hasLocalGrid && !localGridReadOnly);
		if (hasLocalGrid) {
			localGridUI.updateSelection(selection);
		}
		// The local grid dialog stays open only if it was already visible and the new selection
		// has a local grid. It is never opened from here.
		localGridUI.setVisible(hasLocalGrid && localGridUI.isVisible());
	}

	/**
	 * Reset the UI.
	 */
	private void resetUI() {
		resetGridUI();
		resetSnapRotationUI();
	}
	
	/**
	 * Reset the grid UI.
	 */
	private void resetGridUI() {
		objectSnapIntervalSpinner.setValue(0.0);
	}

	/**
	 * Reset the snap rotation UI.
	 */
	private void resetSnapRotationUI() {
		objectSnapRotationSpinner.setValue(0.0);
	}

	/**
	 * Action handler for the snap interval UI. Adds a snap to grid component to
	 * the selected object.
	 * 
	 * @param distance
	 *            The grid distance.
	 */
	private void setGridDistance(double distance) {
		// Rooms are excluded from grid distance but not from rotation interval.
		if (selection == null
				|| selection.getType().isTypeAnyOf(
						TransformObject.ObjectType.TEMPORARY,
						TransformObject.ObjectType.ROOM)) {
			return;
		}
		// Unit 1 is feet; the stored distance is in metres.
		if (UnitConverter.getUnit() == UnitConverter.IMPERIAL) {
			distance = UnitConverter.toMetres(distance);
		}
		// Anything below 0.00001 metres, including the spinner minimum of 0, counts as "no snap",
		// and the object's OBJECT snap component is removed.
		if (distance < 0.00001) {
			SnapToGridComponent snap = SnapToGridComponent.getType(selection, SnapObjType.OBJECT);
			if (snap != null) {
				selection.removeComponent(snap);
				sceneController.setChangedObject(selection, LayoutToolI18N.getString("Grid_Snap_Interval")); //$NON-NLS-1$
			}
		} else {
			boolean reset = false;
			// A snap component is only created while global snap-to-grid is on. With snapping off
			// and no existing component, snap is null and nothing is stored.
			if (!SnapToGridComponent.hasType(selection, SnapObjType.OBJECT) && sceneModel.isSnapToGrid()) {
				SnapToGridComponent.addType(selection, SnapObjType.OBJECT);
				// A freshly added component must receive the distance even if its default already
				// equals it, so that the change is always recorded.
				reset = true;
			}
			SnapToGridComponent snap = SnapToGridComponent.getType(selection, SnapObjType.OBJECT);
			if (snap != null
					&& (!MathUtils.isEqual(snap.gridCellDistance.get(), (float) distance) || reset)) {
				snap.gridCellDistance.set((float) distance);
				sceneController.setChangedObject(selection, LayoutToolI18N.getString("Grid_Snap_Interval")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Action handler for the snap rotation UI. Adds a snap rotation component
	 * to the selected object.
	 * 
	 * @param rotationInterval
	 *            The rotation interval.
	 */
	private void setRotationInterval(final double rotationInterval) {
		if (selection == null
				|| selection.getType().isTypeAnyOf(
						TransformObject.ObjectType.TEMPORARY)) {
			return;
		}
		SnapRotationComponent snap = selection.getComponent(SnapRotationComponent.class);
		if (snap == null) {
			if (rotationInterval == 0.0) {
				return;
			}
			snap = selection.addComponent(SnapRotationComponent.class);
		}
		snap.rotationInterval.set(rotationInterval);
		sceneController.setChangedObject(selection, LayoutToolI18N.getString("Rotation_Interval")); //$NON-NLS-1$
	}
	
	/**
	 * Action handler for the has local grid UI. Sets the local grid for the selected object.
	 * 
	 * @param hasLocalGrid Whether the selected object should have a local grid.
	 */
	private void setHasLocalGrid(final boolean hasLocalGrid) {
		if (selection == null
				|| selection.getType().isTypeAnyOf(
						TransformObject.ObjectType.TEMPORARY)) {
			return;
		}
		if (hasLocalGrid) {
			SnapToGridComponent.addType(selection, SnapObjType.LOCAL);
		} else {
			SnapToGridComponent.removeType(selection, SnapObjType.LOCAL);
		}
		// The label and button follow the component state read back after the add or remove, not
		// the checkbox value.
		boolean has = SnapToGridComponent
				.hasType(selection, SnapObjType.LOCAL);
		localGrid.setEnabled(has);
		localGridBtn.setEnabled(has);
		sceneController.setChangedObject(selection, LayoutToolI18N.getString("Has_Local_Grid")); //$NON-NLS-1$
	}

	/**
	 * Show the local grid UI.
	 */
	private void showLocalGridUI() {
		// Refreshes the dialog for the current selection before it is positioned over this panel
		// and shown.
		localGridUI.updateSelection(selection);
		localGridUI.getDialog().setLocationRelativeTo(this);
		localGridUI.setVisible(true);
	}
	
	/**
	 * Model property change handler. Called when the scene is cleared or an
	 * object is selected.
	 */
	@Override
	public void modelPropertyChange(final PropertyChangeEvent evt) {
		// Events may arrive off the event thread, so selection handling runs there. Property names
		// other than these two are ignored.
		SwingUtilities.invokeLater(() -> {
			if (evt.getPropertyName().equals("ClearScene")) { //$NON-NLS-1$
				updateSelection(null);
			} else if (evt.getPropertyName().equals("ObjectSelected")) { //$NON-NLS-1$
				updateSelection((TransformObject) evt.getNewValue());
			}
		});
	}
}
