/*
 * Builds a wizard page that shows a diagram of the room shape chosen on RoomShapeSelectionPage and
 * lets the user edit its width, depth, ground scale, wall, floor, ceiling and storey values and
 * the shape's lengths A, B and C. The page's validation hook, validateContents, drives everything.
 * When the selected shape differs from the one last seen, it enables the fields that shape uses
 * and fills them from the shape. Otherwise it parses every field and writes the values straight
 * back into that shared shape object. Distances are shown in the unit UnitConverter reports and
 * pass through UnitConverter.convertToMetric before they are stored, while field corrections are
 * queued with SwingUtilities.invokeLater instead of being written during the call.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape;
import no.zenriro.hvrc.utils.text.UnitConverter;

import org.netbeans.spi.wizard.WizardPage;

/**
 * RoomShapeConfigurationPage
 * 
 * Wizard page for editing the parameters of the selected room shape
 * 
 */
public class RoomShapeConfigurationPage extends WizardPage {

	/**
	 * Shape the fields were last loaded from. It is null until the first validateContents call,
	 * and it is compared by reference with the selection page's shape to decide between reloading
	 * the fields and validating them.
	 */
	private RoomShape currentShape = null;
	private JLabel ceilingLabel;
	private JTextField ceilingThickness;
	private JLabel depthLabel;
	private JLabel floorLabel;
	private JTextField floorThickness;
	private JTextField groundBoundsScale;
	private JLabel groundLabel;
	private JCheckBox hasCeiling;
	private JCheckBox hasFloor;
	private JCheckBox hasGround;
	private JSeparator jSeparator1;
	private JTextField lengthA;
	private JLabel lengthALabel;
	private JTextField lengthB;
	private JLabel lengthBLabel;
	private JTextField lengthC;
	private JLabel lengthCLabel;
	private JTextField numberOfStoreys;
	private JLabel percent;
	private JTextField roomDepth;
	private JLabel roomShapeLabel;
	private JTextField roomWidth;
	private JLabel storeyLabel;
	private JTextField wallHeight;
	private JLabel wallHeightLabel;
	private JTextField wallThickness;
	private JLabel wallThicknessLabel;
	private JLabel widthLabel;

	/** Creates new form RoomShapeConfigurationPage */
	public RoomShapeConfigurationPage() {
		initComponents();
		// With currentShape still null, this call takes the reload branch, so the selection page
		// must already hold a non-null shape here or updateEnabled fails on it; the returned error
		// string is ignored.
		validateContents(null, null);
		updateEnabled();
	}

	/**
	 * Overrides the WizardPage validation hook: the returned string is the problem to report, or
	 * null when the page is acceptable. A call that finds a newly selected shape only reloads the
	 * fields and returns null, so the first check after a shape change never reports an error.
	 */
	protected final String validateContents(Component c, Object o) {
		String err = null;
		// A different object, even of the same kind, causes a reload. Because initValues keeps any
		// non-empty numeric field text, values typed for the previous shape carry over into the
		// new one.
		if (currentShape == null || currentShape != RoomShapeSelectionPage.getSelectedShape()) {
			currentShape = RoomShapeSelectionPage.getSelectedShape();

			updateEnabled();
			initValues();
		} else {
			try {
				err = validateValues();
			} catch (Exception e) {
				// Catches every exception from the strict parsers, for example an empty field or
				// "abc", and reports it as one localized message. Fields parsed before the failure
				// have already been stored in the shape.
				err = ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString(
						"Form_contains_non_numeric_values.");
			}
		}

		return err;
	}

	/**
	 * Enables the wall, floor, ceiling and storey controls only for shapes with walls, and each
	 * length field with its label only when the shape uses that length. The ground controls are
	 * not touched here, and validateValues later re-enables the floor, ceiling and ground fields
	 * from their check boxes.
	 */
	private void updateEnabled() {
		wallHeight.setEnabled(currentShape.hasWalls());
		wallHeightLabel.setEnabled(currentShape.hasWalls());
		wallThickness.setEnabled(currentShape.hasWalls());
		wallThicknessLabel.setEnabled(currentShape.hasWalls());

		numberOfStoreys.setEnabled(currentShape.hasWalls());
		storeyLabel.setEnabled(currentShape.hasWalls());
		hasFloor.setEnabled(currentShape.hasWalls());
		floorLabel.setEnabled(currentShape.hasWalls());
		floorThickness.setEnabled(currentShape.hasWalls());
		hasCeiling.setEnabled(currentShape.hasWalls());
		ceilingLabel.setEnabled(currentShape.hasWalls());
		ceilingThickness.setEnabled(currentShape.hasWalls());

		lengthA.setEnabled(currentShape.hasLengthA());
		lengthALabel.setEnabled(currentShape.hasLengthA());
		lengthB.setEnabled(currentShape.hasLengthB());
		lengthBLabel.setEnabled(currentShape.hasLengthB());
		lengthC.setEnabled(currentShape.hasLengthC());
		lengthCLabel.setEnabled(currentShape.hasLengthC());
	}

	/**
	 * Fills the form from currentShape while also writing back into it. Each lenient getFloat or
	 * getFloatDistance call returns the field's own number when it holds one and the shape's
	 * current value otherwise, so a non-empty numeric field wins over the shape's value.
	 */
	private void initValues() {
		if (CREATEVersion.DEBUG) {
			System.out.println("RoomShapeConfigurationPanel: initValues()");
		}

		roomShapeLabel.setIcon(new ImageIcon(currentShape.getDiagram()));
		roomShapeLabel.setToolTipText(currentShape.getName());

		// Room dimensions
		currentShape.setWidth(getFloatDistance(roomWidth, currentShape.getWidth()));
		// Depth, like the width just above, is settled first because the length defaults below are
		// fractions of these two values.
		currentShape.setDepth(getFloatDistance(roomDepth, currentShape.getDepth()));
		hasGround.setSelected(currentShape.hasGround());
		// The ground multiplier is a plain number rather than a distance, so it skips unit
		// conversion.
		currentShape.setGroundDimensionsMultiplier(getFloat(groundBoundsScale, currentShape.getGroundDimensionsMultiplier()));
		// Wall dimensions
		if (currentShape.hasWalls()) {
			// Only shapes with walls load wall values. For the other shapes the fields are
			// emptied, which the strict parsers would reject, but validateValues skips these
			// fields for such shapes.
			hasFloor.setSelected(currentShape.hasFloor());
			hasCeiling.setSelected(currentShape.hasCeiling());
			currentShape.setHeight(getFloatDistance(wallHeight, currentShape.getHeight()));
			currentShape.setWallThickness(getFloatDistance(wallThickness, currentShape.getWallThickness()));
			currentShape.setCeilingThickness(getFloatDistance(ceilingThickness, currentShape.getCeilingThickness()));
			currentShape.setFloorThickness(getFloatDistance(floorThickness, currentShape.getFloorThickness()));

			// The storey count goes into its hidden field on a later event-queue turn, like the
			// default fills in the lenient parsers, rather than during this call.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					numberOfStoreys.setText(Integer.toString(currentShape.getNumberOfStoreys()));
				}
			});
		} else {
			wallHeight.setText("");
			wallThickness.setText("");
			ceilingThickness.setText("");
			floorThickness.setText("");
			numberOfStoreys.setText("");
		}

		// Shape-specific lengths
		if (currentShape.hasLengthA()) {
			// Shapes with both A and C default each to 0.3 of the width, and shapes with only A
			// default it to half the width. For example, a width of 4.0 gives defaults of 1.2 for
			// A and C, or 2.0 for A alone; the factor is applied before getFloatDistance converts
			// the default for display.
			if (currentShape.hasLengthC()) {
				currentShape.setA(getFloatDistance(lengthA, 0.3f * currentShape.getWidth()));
				currentShape.setC(getFloatDistance(lengthC, 0.3f * currentShape.getWidth()));
			} else {
				currentShape.setA(getFloatDistance(lengthA, 0.5f * currentShape.getWidth()));
				lengthC.setText("");
			}
		} else {
			lengthA.setText("");
			lengthB.setText("");
		}
		if (currentShape.hasLengthB()) {
			// Length B defaults to 0.3 of the depth, for example 1.5 for a depth of 5.0.
			currentShape.setB(getFloatDistance(lengthB, 0.3f * currentShape.getDepth()));
		} else {
			lengthC.setText("");
		}
	}

	/**
	 * Strict counterpart of initValues: every field the shape uses must parse, and each parsed
	 * value is stored in currentShape at once. A NumberFormatException part way through therefore
	 * leaves the earlier fields applied. A localized message is returned only for a storey count
	 * below one; otherwise the result is null.
	 */
	private String validateValues() throws NumberFormatException,
			NullPointerException {
		String err = null;
		if (CREATEVersion.DEBUG) {
			System.out.println("RoomShapeConfigurationPanel: validateValues()");
		}

		// The thickness and scale fields follow their check boxes on every validation pass,
		// overriding what updateEnabled set.
		floorThickness.setEnabled(hasFloor.isSelected());
		ceilingThickness.setEnabled(hasCeiling.isSelected());
		groundBoundsScale.setEnabled(hasGround.isSelected());
		// Width, depth and the ground multiplier are parsed for every shape, the multiplier even
		// when hasGround is unchecked and its field is disabled, so these fields must always hold
		// numbers.
		currentShape.setWidth(getFloatDistance(roomWidth));
		currentShape.setDepth(getFloatDistance(roomDepth));
		currentShape.setHasGround(hasGround.isSelected());
		currentShape.setGroundDimensionsMultiplier(getFloat(groundBoundsScale));

		if (currentShape.hasWalls()) {
			currentShape.setHeight(getFloatDistance(wallHeight));
			currentShape.setWallThickness(getFloatDistance(wallThickness));
			currentShape.setHasCeiling(hasCeiling.isSelected());
			// Ceiling and floor thickness are parsed even when their boxes are unchecked, so a
			// disabled but non-numeric thickness still fails the page.
			currentShape.setCeilingThickness(getFloatDistance(ceilingThickness));
			currentShape.setHasFloor(hasFloor.isSelected());
			currentShape.setFloorThickness(getFloatDistance(floorThickness));
			// getInteger rejects decimals, so "2.5" raises NumberFormatException and yields the
			// non-numeric message rather than the storey message. Values such as "0" or "-1" parse
			// and reach the check below, which leaves the shape's previous storey count unchanged.
			int s = getInteger(numberOfStoreys);
			if (getInteger(numberOfStoreys) < 1) {
				err = ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString(
						"Number_of_storeys_must_one_or_more");
			} else {
				currentShape.setNumberOfStoreys(s);
			}

		}

		// Each length is parsed only when the shape uses it, so fields emptied for unused lengths
		// never cause a failure.
		if (currentShape.hasLengthA()) {
			currentShape.setA(getFloatDistance(lengthA));
		}
		if (currentShape.hasLengthB()) {
			currentShape.setB(getFloatDistance(lengthB));
		}
		if (currentShape.hasLengthC()) {
			currentShape.setC(getFloatDistance(lengthC));
		}

		return err;
	}

	/**
	 * Returns the localized page title read from the layouttool bundle under the key
	 * roomShapeConfigurationPage. The method is static, so it needs no instance.
	 */
	public static final String getDescription() {
		return ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("roomShapeConfigurationPage");
	}

	/**
	 * Lenient parse used while loading. Text that is empty after trimming, or that Float.valueOf
	 * rejects, yields defaultValue and schedules the field to show it: "  " with a default of 1.0
	 * returns 1.0 and later shows "1.0", while " 2.5 " returns 2.5.
	 */
	private float getFloat(final JTextField jtf, final float defaultValue) {
		float f = 0f;
		try {
			String fs = jtf.getText().trim();
			if (fs.length() == 0) {
				f = defaultValue;
				// setText is deferred with invokeLater because, if this code runs from a listener
				// of the field's own document, Swing refuses a direct change to that document.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						jtf.setText(Float.toString(defaultValue));
					}
				});
			} else {
				f = Float.valueOf(fs).floatValue();
			}
		} catch (NumberFormatException e) {
			if (CREATEVersion.DEBUG) {
				e.printStackTrace();
			}
			f = defaultValue;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					jtf.setText(Float.toString(defaultValue));
				}
			});
		}
		return f;
	}

	/**
	 * Distance variant of the lenient parse. The default passes through
	 * UnitConverter.convertDistance before it is shown, and the resulting number, typed or
	 * default, passes through UnitConverter.convertToMetric before it is returned. The shape
	 * therefore receives the converted value while the field keeps the displayed one.
	 */
	private float getFloatDistance(final JTextField jtf,
			float defaultValue) {
		final float defaultValueAdj = (float) UnitConverter.convertDistance(
				defaultValue, 0);
		float f = 0f;
		try {
			String fs = jtf.getText().trim();
			if (fs.length() == 0) {
				f = defaultValueAdj;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						jtf.setText(Float.toString(defaultValueAdj));
						// The ft or m tooltip, chosen by UnitConverter.getUnit(), is set only when
						// the default is applied, here or in the parse-failure branch, so a field
						// whose text parsed gets no tooltip from this method.
						if (UnitConverter.getUnit() == UnitConverter.IMPERIAL) {
							jtf.setToolTipText("ft");
						} else {
							jtf.setToolTipText("m");
						}
					}
				});
			} else {
				f = Float.valueOf(fs).floatValue();
			}
		} catch (NumberFormatException e) {
			if (CREATEVersion.DEBUG) {
				e.printStackTrace();
			}
			f = defaultValueAdj;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					jtf.setText(Float.toString(defaultValueAdj));
					if (UnitConverter.getUnit() == UnitConverter.IMPERIAL) {
						jtf.setToolTipText("ft");
					} else {
						jtf.setToolTipText("m");
					}
				}
			});
		}
		// Double.valueOf(f) boxes the float, and the cast widens it back to a double for
		// convertToMetric.
		return (float) UnitConverter.convertToMetric((double) Double.valueOf(f));
	}

	/**
	 * Strict parsers used by validateValues, with no defaults and no field rewrites. Empty or
	 * non-numeric text throws NumberFormatException, which validateContents turns into its
	 * localized message.
	 */
	private float getFloat(final JTextField jtf) throws NumberFormatException,
			NullPointerException {
		return Float.valueOf(jtf.getText().trim());
	}

	private float getFloatDistance(final JTextField jtf) throws NumberFormatException,
			NullPointerException {
		// Applies the same conversion as the lenient version to the typed value, so a number
		// entered in the displayed unit is stored converted.
		return (float) UnitConverter.convertToMetric((double) Double.valueOf(jtf.getText().trim()));
	}

	private int getInteger(final JTextField jtf) throws NumberFormatException,
			NullPointerException {
		// Integer.parseInt accepts only an optional sign and digits after trimming, so "3" passes
		// but "3.0" throws.
		return Integer.parseInt(jtf.getText().trim());
	}

	/**
	 * Lays out the page on a GridBagLayout: labels sit in column 0 with their fields in column 1,
	 * and the diagram label spans two columns and seven rows. A separator crosses four columns at
	 * row 7, and rows 8 to 11 hold the ground, floor, ceiling and storey controls, with the
	 * thickness and scale fields in column 2 and the percent label in column 3.
	 */
	private void initComponents() {
		widthLabel = new JLabel();
		depthLabel = new JLabel();
		lengthALabel = new JLabel();
		lengthBLabel = new JLabel();
		lengthCLabel = new JLabel();
		wallThicknessLabel = new JLabel();
		wallHeightLabel = new JLabel();
		roomWidth = new JTextField();
		roomDepth = new JTextField();
		lengthA = new JTextField();
		lengthB = new JTextField();
		lengthC = new JTextField();
		wallThickness = new JTextField();
		wallHeight = new JTextField();
		roomShapeLabel = new JLabel();
		jSeparator1 = new JSeparator();
		ceilingLabel = new JLabel();
		floorLabel = new JLabel();
		storeyLabel = new JLabel();
		// The storey controls are hidden, yet initValues still writes the shape's count into
		// numberOfStoreys and validateValues still parses it for shapes with walls.
		storeyLabel.setVisible(false);
		hasCeiling = new JCheckBox();
		ceilingThickness = new JTextField();
		hasFloor = new JCheckBox();
		floorThickness = new JTextField();
		numberOfStoreys = new JTextField();
		numberOfStoreys.setVisible(false);
		groundLabel = new JLabel();
		hasGround = new JCheckBox();
		percent = new JLabel();
		groundBoundsScale = new JTextField();

		setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		setEnabled(false);
		setFocusable(false);
		setMinimumSize(new Dimension(440, 340));
		setPreferredSize(new Dimension(538, 346));
		setLayout(new GridBagLayout());

		widthLabel
				.setLabelFor(roomWidth);
		// Texts and component names come from the wizard package's Bundle, while validation
		// messages use the layouttool bundle.
		java.util.ResourceBundle bundle = java.util.ResourceBundle
				.getBundle("no/zenriro/hvrc/create/layouttool/room/wizard/Bundle"); // NOI18N
		widthLabel.setText(bundle.getString("RoomShapeConfigurationPage.widthLabel.text")); // NOI18N
		widthLabel.setFocusable(false);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 8, 4, 4);
		add(widthLabel, gridBagConstraints);

		depthLabel
				.setLabelFor(roomDepth);
		depthLabel.setText(bundle.getString("RoomShapeConfigurationPage.depthLabel.text")); // NOI18N
		depthLabel.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 8, 4, 3);
		add(depthLabel, gridBagConstraints);

		lengthALabel
				.setLabelFor(lengthA);
		lengthALabel.setText(bundle.getString("RoomShapeConfigurationPage.lengthALabel.text")); // NOI18N
		lengthALabel.setEnabled(false);
		lengthALabel.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 8, 4, 4);
		add(lengthALabel, gridBagConstraints);

		lengthBLabel
				.setLabelFor(lengthB);
		lengthBLabel.setText(bundle.getString("RoomShapeConfigurationPage.lengthBLabel.text")); // NOI18N
		lengthBLabel.setEnabled(false);
		lengthBLabel.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 8, 4, 4);
		add(lengthBLabel, gridBagConstraints);

		lengthCLabel
				.setLabelFor(lengthC);
		lengthCLabel.setText(bundle.getString("RoomShapeConfigurationPage.lengthCLabel.text")); // NOI18N
		lengthCLabel.setEnabled(false);
		lengthCLabel.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 8, 4, 4);
		add(lengthCLabel, gridBagConstraints);

		wallThicknessLabel
				.setLabelFor(wallThickness);
		wallThicknessLabel.setText(bundle.getString("RoomShapeConfigurationPage.wallThicknessLabel.text")); // NOI18N
		wallThicknessLabel.setEnabled(false);
		wallThicknessLabel.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 8, 4, 4);
		add(wallThicknessLabel, gridBagConstraints);

		wallHeightLabel
				.setLabelFor(wallHeight);
		wallHeightLabel.setText(bundle.getString("RoomShapeConfigurationPage.wallHeightLabel.text")); // NOI18N
		wallHeightLabel.setEnabled(false);
		wallHeightLabel.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		// Rows are set by gridy, not by the order of add calls, so the height row (5) sits above
		// the thickness row (6) that was added just before it.
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 8, 4, 4);
		add(wallHeightLabel, gridBagConstraints);

		// Initial field texts come from the bundle. Because initValues keeps any non-empty numeric
		// text, a numeric bundle value takes precedence over the shape's own value, while an empty
		// one lets the shape's value show.
		roomWidth
				.setText(bundle.getString("RoomShapeConfigurationPage.roomWidth.text")); // NOI18N
		roomWidth.setMinimumSize(new Dimension(100, 22));
		roomWidth
				.setName(bundle.getString("RoomShapeConfigurationPage.roomWidth.name")); // NOI18N
		roomWidth.setPreferredSize(new Dimension(100, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 4, 0);
		add(roomWidth, gridBagConstraints);

		roomDepth
				.setText(bundle.getString("RoomShapeConfigurationPage.roomDepth.text")); // NOI18N
		roomDepth
				.setName(bundle.getString("RoomShapeConfigurationPage.roomDepth.name")); // NOI18N
		roomDepth.setPreferredSize(new Dimension(100, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 4, 0);
		add(roomDepth, gridBagConstraints);

		lengthA
				.setText(bundle.getString("RoomShapeConfigurationPage.lengthA.text")); // NOI18N
		lengthA.setEnabled(false);
		lengthA
				.setName(bundle.getString("RoomShapeConfigurationPage.lengthA.name")); // NOI18N
		lengthA.setPreferredSize(new Dimension(100, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 4, 0);
		add(lengthA, gridBagConstraints);

		lengthB
				.setText(bundle.getString("RoomShapeConfigurationPage.lengthB.text")); // NOI18N
		lengthB.setEnabled(false);
		lengthB
				.setName(bundle.getString("RoomShapeConfigurationPage.lengthB.name")); // NOI18N
		lengthB.setPreferredSize(new Dimension(100, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 4, 0);
		add(lengthB, gridBagConstraints);

		lengthC
				.setText(bundle.getString("RoomShapeConfigurationPage.lengthC.text")); // NOI18N
		lengthC.setEnabled(false);
		lengthC.setMinimumSize(new Dimension(100, 22));
		lengthC
				.setName(bundle.getString("RoomShapeConfigurationPage.lengthC.name")); // NOI18N
		lengthC.setPreferredSize(new Dimension(100, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 4, 0);
		add(lengthC, gridBagConstraints);

		wallThickness
				.setText(bundle.getString("RoomShapeConfigurationPage.wallThickness.text")); // NOI18N
		wallThickness.setEnabled(false);
		wallThickness
				.setName(bundle.getString("RoomShapeConfigurationPage.wallThickness.name")); // NOI18N
		wallThickness.setPreferredSize(new Dimension(100, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 4, 0);
		add(wallThickness, gridBagConstraints);

		wallHeight
				.setText(bundle.getString("RoomShapeConfigurationPage.wallHeight.text")); // NOI18N
		wallHeight.setEnabled(false);
		wallHeight
				.setName(bundle.getString("RoomShapeConfigurationPage.wallHeight.name")); // NOI18N
		wallHeight.setPreferredSize(new Dimension(100, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 4, 0);
		add(wallHeight, gridBagConstraints);

		roomShapeLabel.setBackground(new Color(255, 255, 255));
		roomShapeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		roomShapeLabel
				.setText(bundle.getString("RoomShapeConfigurationPage.roomShapeLabel.text")); // NOI18N
		roomShapeLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		roomShapeLabel.setFocusable(false);
		roomShapeLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		roomShapeLabel.setMaximumSize(new Dimension(180, 180));
		roomShapeLabel.setMinimumSize(new Dimension(180, 180));
		roomShapeLabel.setPreferredSize(new Dimension(180, 180));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.gridheight = 7;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.insets = new Insets(0, 12, 0, 0);
		add(roomShapeLabel, gridBagConstraints);

		// The separator splits the dimension rows above from the ground, floor, ceiling and storey
		// rows below.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(12, 0, 12, 0);
		add(jSeparator1, gridBagConstraints);

		ceilingLabel.setText(bundle
				.getString("RoomShapeConfigurationPage.ceilingLabel.text")); // NOI18N
		ceilingLabel.setEnabled(false);
		ceilingLabel.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 8, 4, 4);
		add(ceilingLabel, gridBagConstraints);

		floorLabel
				.setText(bundle.getString("RoomShapeConfigurationPage.floorLabel.text")); // NOI18N
		floorLabel.setEnabled(false);
		floorLabel.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 8, 4, 4);
		add(floorLabel, gridBagConstraints);

		storeyLabel.setText(bundle
				.getString("RoomShapeConfigurationPage.storeyLabel.text")); // NOI18N
		storeyLabel.setEnabled(false);
		storeyLabel.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 11;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 12, 4, 4);
		add(storeyLabel, gridBagConstraints);

		hasCeiling
				.setText(bundle.getString("RoomShapeConfigurationPage.hasCeiling.text")); // NOI18N
		hasCeiling.setEnabled(false);
		hasCeiling.setMargin(new Insets(0, 0, 0, 0));
		hasCeiling
				.setName(bundle.getString("RoomShapeConfigurationPage.hasCeiling.name")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 4, 4, 0);
		add(hasCeiling, gridBagConstraints);

		ceilingThickness.setText(bundle
				.getString("RoomShapeConfigurationPage.ceilingThickness.text")); // NOI18N
		ceilingThickness.setEnabled(false);
		ceilingThickness.setMinimumSize(new Dimension(50, 22));
		ceilingThickness
				.setName(bundle.getString("RoomShapeConfigurationPage.ceilingThickness.name")); // NOI18N
		ceilingThickness.setPreferredSize(new Dimension(100, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 4, 4, 0);
		add(ceilingThickness, gridBagConstraints);

		hasFloor
				.setText(bundle.getString("RoomShapeConfigurationPage.hasFloor.text")); // NOI18N
		hasFloor.setEnabled(false);
		hasFloor.setMargin(new Insets(0, 0, 0, 0));
		hasFloor
				.setName(bundle.getString("RoomShapeConfigurationPage.hasFloor.name")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 4, 4, 0);
		add(hasFloor, gridBagConstraints);

		floorThickness.setText(bundle
				.getString("RoomShapeConfigurationPage.floorThickness.text")); // NOI18N
		floorThickness.setEnabled(false);
		floorThickness.setMinimumSize(new Dimension(50, 22));
		floorThickness
				.setName(bundle.getString("RoomShapeConfigurationPage.floorThickness.name")); // NOI18N
		floorThickness.setPreferredSize(new Dimension(100, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 4, 4, 0);
		add(floorThickness, gridBagConstraints);

		numberOfStoreys.setText(bundle
				.getString("RoomShapeConfigurationPage.numberOfStoreys.text")); // NOI18N
		numberOfStoreys.setEnabled(false);
		numberOfStoreys.setMinimumSize(new Dimension(50, 22));
		numberOfStoreys
				.setName(bundle.getString("RoomShapeConfigurationPage.numberOfStoreys.name")); // NOI18N
		numberOfStoreys.setPreferredSize(new Dimension(50, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 11;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 4, 4, 0);
		add(numberOfStoreys, gridBagConstraints);

		groundLabel.setText(bundle
				.getString("RoomShapeConfigurationPage.groundLabel.text")); // NOI18N
		groundLabel.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 4, 4, 0);
		add(groundLabel, gridBagConstraints);

		// Starts checked, but initValues resets it from the shape during the constructor's first
		// validateContents call, before any validation reads it.
		hasGround.setSelected(true);
		hasGround
				.setText(bundle.getString("RoomShapeConfigurationPage.hasGround.text")); // NOI18N
		hasGround.setMargin(new Insets(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.insets = new Insets(0, 4, 4, 0);
		add(hasGround, gridBagConstraints);

		percent.setText(bundle
				.getString("RoomShapeConfigurationPage.percent.text")); // NOI18N
		percent.setFocusable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 4, 4, 0);
		add(percent, gridBagConstraints);

		// updateEnabled does not cover this field, so only the hasGround check box, through
		// validateValues, enables or disables it.
		groundBoundsScale.setText(bundle
				.getString("RoomShapeConfigurationPage.groundBoundsScale.text")); // NOI18N
		groundBoundsScale.setMinimumSize(new Dimension(50, 22));
		groundBoundsScale.setPreferredSize(new Dimension(100, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 4, 4, 0);
		add(groundBoundsScale, gridBagConstraints);
	}
}
