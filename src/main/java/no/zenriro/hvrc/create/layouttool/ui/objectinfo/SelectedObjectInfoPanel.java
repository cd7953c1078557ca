/*
 * Swing panel that shows and edits the position (x, y, z) and one rotation angle of a selected
 * object. Callers push state in with updatePosition and updateRotation, which store the transform
 * and write formatted text into the fields. When the user presses Enter or focus leaves a field
 * for good, the text is parsed back, converted to metres if the unit is imperial, and passed to
 * the TransformListener. A position edit writes into the transform last given to updatePosition
 * before notifying, so that call must come first. A listener must be set before any edit is
 * committed. Text that cannot be parsed is replaced by the last stored values.
 */
package no.zenriro.hvrc.create.layouttool.ui.objectinfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.text.UnitConverter;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Vector3d;

public class SelectedObjectInfoPanel extends JPanel {
	/**
	 * Scratch vector reused by updatePosition to read the translation out of a transform without
	 * allocating each time.
	 */
	private Vector3d vector3d = new Vector3d();
	/**
	 * Default-locale format, so the decimal and grouping separators follow the platform locale for
	 * both display and parsing.
	 */
	private NumberFormat numberFormat = NumberFormat.getNumberInstance();
	/**
	 * Cloned before the constructor limits the fraction digits, so the two formats can be given
	 * different precisions.
	 */
	private NumberFormat shortNumberFormat = (NumberFormat) numberFormat.clone();
	private TransformListener transformListener;
	/**
	 * Same object the caller passed to updatePosition, not a copy: readValues changes its
	 * translation in place. Null until updatePosition is first called.
	 */
	private Transform3D currentTransform = null;
	/**
	 * Used only to restore the rotation text after bad input; while null, bad input shows 0
	 * instead.
	 */
	private Transform3D currentRotTransform = null;
	private JPanel padding;
	private JLabel positionLabel;
	private JPanel posrotPanel;
	private JTextField rotation;
	private JLabel rotationLabel;
	private JTextField xPosition;
	private JLabel xPositionLabel;
	private JLabel xRotationLabel;
	private JTextField yPosition;
	private JLabel yPositionLabel;
	private JTextField zPosition;
	private JLabel zPositionLabel;

	public SelectedObjectInfoPanel() {
		// Example: 1.23456 is shown as "1.235" in a position field, and the rotation field would
		// show "1.2".
		numberFormat.setMaximumFractionDigits(3);
		shortNumberFormat.setMaximumFractionDigits(1);
		// Components must exist before listeners can be attached, so this order is required.
		initComponents();
		addActionListeners();

	}

	/**
	 * One shared listener, so Enter in any position field rereads all three fields, and all three
	 * must hold parseable text.
	 */
	private void addActionListeners() {
		TransformActionListener transformActionListener = new TransformActionListener();

		xPosition.addActionListener(transformActionListener);
		yPosition.addActionListener(transformActionListener);
		zPosition.addActionListener(transformActionListener);

		rotation.addActionListener(new RotationActionListener());
	}

	public void setTransformListener(TransformListener transformListener) {
		this.transformListener = transformListener;
	}

	/**
	 * Requires setTransformListener to have been called; with no listener set, the call throws
	 * NullPointerException.
	 */
	private void notifyTransformListener(Transform3D transform) {
		transformListener.transformChanged(this, transform);
	}

	private void notifyNewRotation(double rotation) {
		transformListener.rotationChanged(this, rotation);
	}

	/**
	 * Builds a new translation from all three fields and stores it in currentTransform, then
	 * reports that same transform to the listener. NumberFormat.parse reads only the leading
	 * number, so "2.5m" gives 2.5. Empty or non-numeric text throws ParseException.
	 */
	private void readValues() {
		try {
			double x = numberFormat.parse(xPosition.getText()).doubleValue();
			double y = numberFormat.parse(yPosition.getText()).doubleValue();
			double z = numberFormat.parse(zPosition.getText()).doubleValue();

			// unit 1: fields are shown in feet, the transform is in metres
			if (UnitConverter.getUnit() == UnitConverter.IMPERIAL) {
				x = UnitConverter.toMetres(x);
				y = UnitConverter.toMetres(y);
				z = UnitConverter.toMetres(z);
			}

			Vector3d position = new Vector3d(x, y, z);
			// Replaces only the translation part of the transform; its rotation and scale stay as
			// they were.
			currentTransform.setTranslation(position);
			notifyTransformListener(currentTransform);
		} catch (ParseException e) {
			// Rewrites all three fields from the stored transform, discarding the user's edits,
			// including any valid ones.
			updatePosition(currentTransform);
		}
	}

	/**
	 * Reads degrees from the field, converts them to radians and reports them. The value is not
	 * wrapped into a range, so "90" gives about 1.5708 and "450" gives about 7.854.
	 */
	private void rotationChanged() {
		try {
			double rotationAngle = shortNumberFormat.parse(rotation.getText()).doubleValue();
			notifyNewRotation(Math.toRadians(rotationAngle));
		} catch (ParseException e) {
			// Restores the last angle received through updateRotation, or shows 0 if none has been
			// received yet.
			if(currentRotTransform != null) {
				updateRotation(currentRotTransform);
			} else {
				rotation.setText(shortNumberFormat.format(0));
			}
		}
	}

	/**
	 * Builds a GridBag grid. Row 0 holds the "Position:" label, row 1 holds the x, y and z
	 * label-and-field pairs in columns 0 to 5, row 2 holds the "Rotation:" label, and row 3 holds
	 * the r label and field. An empty padding panel fills columns 4 and 5 of rows 2 and 3.
	 */
	private void initComponents() {
		posrotPanel = new JPanel();
		zPositionLabel = new JLabel();
		yPositionLabel = new JLabel();
		xPositionLabel = new JLabel();
		zPosition = new JTextField();
		yPosition = new JTextField();
		xPosition = new JTextField();
		rotation = new JTextField();
		xRotationLabel = new JLabel();
		rotationLabel = new JLabel();
		positionLabel = new JLabel();
		padding = new JPanel();

		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		setMinimumSize(new Dimension(260, 105));
		setOpaque(false);
		setPreferredSize(new Dimension(260, 105));
		setLayout(new BorderLayout());

		posrotPanel.setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));
		posrotPanel.setMinimumSize(new Dimension(220, 90));
		posrotPanel.setOpaque(false);
		posrotPanel.setPreferredSize(new Dimension(250, 90));
		posrotPanel.setLayout(new GridBagLayout());

		// Style 0 is Font.PLAIN.
		zPositionLabel.setFont(new Font("SansSerif", 0, 11));
		zPositionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		zPositionLabel.setLabelFor(zPosition);
		zPositionLabel.setText("z:");
		zPositionLabel.setMaximumSize(null);
		zPositionLabel.setMinimumSize(new Dimension(12, 14));
		zPositionLabel.setPreferredSize(new Dimension(16, 16));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(1, 3, 1, 1);
		posrotPanel.add(zPositionLabel, gridBagConstraints);

		yPositionLabel.setFont(new Font("SansSerif", 0, 11));
		yPositionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		yPositionLabel.setLabelFor(yPosition);
		yPositionLabel.setText("y:");
		yPositionLabel.setMaximumSize(null);
		yPositionLabel.setMinimumSize(new Dimension(12, 14));
		yPositionLabel.setPreferredSize(new Dimension(16, 16));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(1, 3, 1, 1);
		posrotPanel.add(yPositionLabel, gridBagConstraints);

		xPositionLabel.setFont(new Font("SansSerif", 0, 11));
		xPositionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		xPositionLabel.setLabelFor(xPosition);
		xPositionLabel.setText("x:");
		xPositionLabel.setMaximumSize(null);
		xPositionLabel.setMinimumSize(new Dimension(12, 14));
		xPositionLabel.setPreferredSize(new Dimension(16, 16));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(1, 1, 1, 1);
		posrotPanel.add(xPositionLabel, gridBagConstraints);

		zPosition.setColumns(4);
		zPosition.setFont(new Font("SansSerif", 0, 11));
		// Every field starts disabled, so no edit is possible until enablePositionFields,
		// enableRotationFields or enableUI turns it on.
		zPosition.setEnabled(false);
		zPosition.setMinimumSize(new Dimension(50, 22));
		zPosition.setPreferredSize(new Dimension(64, 22));
		// Losing focus commits an edit in the same way that pressing Enter does.
		zPosition.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent evt) {
				SelectedObjectInfoPanel.this.focusLostCallback(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(1, 1, 1, 1);
		posrotPanel.add(zPosition, gridBagConstraints);

		yPosition.setColumns(4);
		yPosition.setFont(new Font("SansSerif", 0, 11));
		yPosition.setEnabled(false);
		yPosition.setMinimumSize(new Dimension(50, 22));
		yPosition.setPreferredSize(new Dimension(64, 22));
		yPosition.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent evt) {
				SelectedObjectInfoPanel.this.focusLostCallback(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		// The y field's column takes the extra horizontal space when the panel is wider than its
		// preferred size.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(1, 1, 1, 1);
		posrotPanel.add(yPosition, gridBagConstraints);

		xPosition.setColumns(4);
		xPosition.setFont(new Font("SansSerif", 0, 11));
		xPosition.setEnabled(false);
		xPosition.setMinimumSize(new Dimension(50, 22));
		xPosition.setPreferredSize(new Dimension(64, 22));
		xPosition.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent evt) {
				SelectedObjectInfoPanel.this.focusLostCallback(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(1, 1, 1, 1);
		posrotPanel.add(xPosition, gridBagConstraints);

		rotation.setColumns(4);
		rotation.setFont(new Font("SansSerif", 0, 11));
		rotation.setEnabled(false);
		rotation.setMinimumSize(new Dimension(50, 22));
		rotation.setPreferredSize(new Dimension(64, 22));
		rotation.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent evt) {
				SelectedObjectInfoPanel.this.rotationFocusLost(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(1, 1, 1, 1);
		posrotPanel.add(rotation, gridBagConstraints);

		xRotationLabel.setFont(new Font("SansSerif", 0, 11));
		xRotationLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		xRotationLabel.setText("r:");
		xRotationLabel.setMaximumSize(null);
		xRotationLabel.setMinimumSize(new Dimension(12, 14));
		xRotationLabel.setPreferredSize(new Dimension(16, 16));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		posrotPanel.add(xRotationLabel, gridBagConstraints);

		rotationLabel.setFont(new Font("SansSerif", 0, 11));
		// The bundle is loaded once and reused below for the "Position" label.
		ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool"); //$NON-NLS-1$
		rotationLabel.setText(bundle.getString("Rotation") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.ipady = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 1, 1, 1);
		posrotPanel.add(rotationLabel, gridBagConstraints);

		positionLabel.setFont(new Font("SansSerif", 0, 11));
		positionLabel.setText(bundle.getString("Position") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.ipady = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(1, 1, 1, 1);
		posrotPanel.add(positionLabel, gridBagConstraints);

		// Keeps the empty bottom-right area of the grid filled, so the rotation row stays aligned
		// to the left.
		padding.setMinimumSize(new Dimension(45, 45));
		padding.setOpaque(false);
		padding.setPreferredSize(new Dimension(45, 45));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		posrotPanel.add(padding, gridBagConstraints);

		add(posrotPanel, BorderLayout.CENTER);
	}

	private void rotationFocusLost(FocusEvent evt) {
		// Temporary focus loss, such as switching to another window, is ignored, so an edit is
		// committed only when focus moves to another component.
		if (!evt.isTemporary()) {
			rotationChanged();
		}
	}

	private void focusLostCallback(FocusEvent evt) {
		if (!evt.isTemporary()) {
			readValues();
		}
	}

	private class RotationActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent evt) {
			rotationChanged();
		}
	}

	private class TransformActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent evt) {
			readValues();
		}
	}

	/**
	 * Changes only the displayed text; it does not notify the listener or change
	 * currentRotTransform.
	 */
	public void setRotationValue(double angleDeg) {
		rotation.setText(shortNumberFormat.format(angleDeg));
	}

	/**
	 * Takes the y component of the Euler angles from the rotation matrix and shows it in degrees.
	 * Example: -PI/2 becomes 3*PI/2, which is shown as 270.
	 */
	public void updateRotation(Transform3D rotTransform) {
		currentRotTransform = rotTransform;
		Mat4 rotMatrix = new Mat4(rotTransform);
		double angle = rotMatrix.getEuler().y;
		// keep the angle in [0, 2*PI)
		if (angle < 0) {
			angle = 2 * Math.PI + angle;
		}
		setRotationValue(Math.toDegrees(angle));
	}
	
	/**
	 * Stores the transform by reference for later edits, then shows its translation, in feet when
	 * the unit is imperial.
	 */
	public void updatePosition(Transform3D transform) {
		currentTransform = transform;
		transform.get(vector3d);

		double x = vector3d.x;
		double y = vector3d.y;
		double z = vector3d.z;

		if (UnitConverter.getUnit() == UnitConverter.IMPERIAL) {
			x = UnitConverter.toFeet(x);
			y = UnitConverter.toFeet(y);
			z = UnitConverter.toFeet(z);
		}

		xPosition.setText(numberFormat.format(x));
		yPosition.setText(numberFormat.format(y));
		zPosition.setText(numberFormat.format(z));
		
		// Moves the caret to the start so that a long number shows its leading digits in the
		// narrow field.
		xPosition.setCaretPosition(0);
		yPosition.setCaretPosition(0);
		zPosition.setCaretPosition(0);
	}

	/**
	 * Hides only the rotation label, the r label and the rotation field; the padding panel stays
	 * in place.
	 */
	public void setRotationFieldsVisible(boolean visible) {
		xRotationLabel.setVisible(visible);
		rotation.setVisible(visible);
		rotationLabel.setVisible(visible);
	}

	public void enableRotationFields(boolean value) {
		rotation.setEnabled(value);
	}

	public void enablePositionFields(boolean value) {
		xPosition.setEnabled(value);
		yPosition.setEnabled(value);
		zPosition.setEnabled(value);
	}

	public void enableUI(boolean value) {
		enablePositionFields(value);
		enableRotationFields(value);
	}

	/**
	 * Clears the text but keeps currentTransform and currentRotTransform.
	 */
	public void resetFields() {
		xPosition.setText(""); //$NON-NLS-1$
		yPosition.setText(""); //$NON-NLS-1$
		zPosition.setText(""); //$NON-NLS-1$
		rotation.setText(""); //$NON-NLS-1$
	}
}
