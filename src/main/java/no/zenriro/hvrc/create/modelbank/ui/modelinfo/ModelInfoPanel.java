/*
 * Shows a model's metadata as two columns, bold localized captions on the left and plain values on
 * the right. Each row is a caption and a value label added in the same order to two vertical
 * boxes, so rows line up only by position. Every setter writes its value to both the label text
 * and its tooltip, and shows "-" for null or empty input. setModelInfo fills all seven rows from
 * one array, and clear() puts "-" back in every value label.
 */
package no.zenriro.hvrc.create.modelbank.ui.modelinfo;

import java.awt.BorderLayout;
import java.awt.Font;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.zenriro.hvrc.utils.text.UnitConverter;

public class ModelInfoPanel extends JPanel {

	/** Label displayed when a model is selected but info is unavailable */
	private String unknown = "-"; //$NON-NLS-1$

	JLabel versionLabel;
	JLabel versionValueLabel;
	JLabel fileSizeLabel;
	JLabel fileSizeValueLabel;
	JLabel dateLabel;
	JLabel dateValueLabel;
	JLabel dateModifiedLabel;
	JLabel dateModifiedValueLabel;
	JLabel ownerLabel;
	JLabel ownerValueLabel;
	JLabel dimensionLabel;
	JLabel polygonsLabel;
	JLabel polygonsValueLabel;
	JLabel dimensionValueLabel;

	JPanel infoPanel;

	public ModelInfoPanel() {
		initComponents();
	}

	private void initComponents() {
		this.setLayout(new BorderLayout());

		JPanel labelsPanel = new JPanel();
		labelsPanel.setLayout(new BoxLayout(labelsPanel, BoxLayout.Y_AXIS));

		JPanel valuesPanel = new JPanel();
		valuesPanel.setLayout(new BoxLayout(valuesPanel, BoxLayout.Y_AXIS));

		// The base font is read from a fresh JLabel; the caption and value fonts keep its size and
		// differ only in style.
		JLabel tmp = new JLabel();
		tmp.putClientProperty("JComponent.sizeVariant", "small");

		Font baseFont = tmp.getFont();
		Font labelFontP = baseFont.deriveFont(Font.PLAIN, baseFont.getSize()); // Values
		Font labelFontB = baseFont.deriveFont(Font.BOLD, baseFont.getSize()); // Labels

		// Each caption is looked up in the modelbank resource bundle and indented by two spaces; a
		// missing key makes getString throw MissingResourceException, so construction fails.
		versionLabel = new JLabel("  "
				+ ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Version") + ": ");
		versionLabel.setFont(labelFontB);
		labelsPanel.add(versionLabel);
		versionValueLabel = new JLabel(unknown);
		versionValueLabel.setFont(labelFontP);
		valuesPanel.add(versionValueLabel);

		fileSizeLabel = new JLabel("  "
				+ ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("File_size") + ": ");
		fileSizeLabel.setFont(labelFontB);
		labelsPanel.add(fileSizeLabel);
		fileSizeValueLabel = new JLabel(unknown);
		fileSizeValueLabel.setFont(labelFontP);
		valuesPanel.add(fileSizeValueLabel);

		dateLabel = new JLabel("  "
				+ ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Date_added") + ": ");
		dateLabel.setFont(labelFontB);
		labelsPanel.add(dateLabel);
		dateValueLabel = new JLabel(unknown);
		dateValueLabel.setFont(labelFontP);
		valuesPanel.add(dateValueLabel);

		dateModifiedLabel = new JLabel("  "
				+ ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Date_modified")
				+ ": ");
		dateModifiedLabel.setFont(labelFontB);
		labelsPanel.add(dateModifiedLabel);
		dateModifiedValueLabel = new JLabel(unknown);
		dateModifiedValueLabel.setFont(labelFontP);
		valuesPanel.add(dateModifiedValueLabel);

		ownerLabel = new JLabel("  "
				+ ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Owner") + ": ");
		ownerLabel.setFont(labelFontB);
		labelsPanel.add(ownerLabel);
		ownerValueLabel = new JLabel(unknown);
		ownerValueLabel.setFont(labelFontP);
		valuesPanel.add(ownerValueLabel);

		polygonsLabel = new JLabel("  "
				+ ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Polygons") + ": ");
		polygonsLabel.setFont(labelFontB);
		labelsPanel.add(polygonsLabel);
		polygonsValueLabel = new JLabel(unknown);
		polygonsValueLabel.setFont(labelFontP);
		valuesPanel.add(polygonsValueLabel);

		dimensionLabel = new JLabel("  "
				+ ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank").getString("Dimension") + ": ");
		dimensionLabel.setFont(labelFontB);
		labelsPanel.add(dimensionLabel);
		dimensionValueLabel = new JLabel(unknown);
		dimensionValueLabel.setFont(labelFontP);
		valuesPanel.add(dimensionValueLabel);

		// With no constraint, BorderLayout puts the values in CENTER, so they take all the width
		// the captions leave.
		this.add(labelsPanel, BorderLayout.WEST);
		this.add(valuesPanel);
	}

	public void setVersion(String version) {
		if (version == null || version.equalsIgnoreCase("")) //$NON-NLS-1$
			version = unknown;
		versionValueLabel.setText(version);
		versionValueLabel.setToolTipText(version);
	}

	/**
	 * Expects a decimal byte count, optionally followed by a space and more text, which is cut
	 * off: "12345 bytes" becomes 12345. Under 1024 it shows "512 bytes"; otherwise integer
	 * division gives whole KB, so 12345 shows as "12 KB (12,345 bytes)", with digit grouping from
	 * the default locale. Text that is not a number throws NumberFormatException and leaves the
	 * label unchanged.
	 */
	public void setFileSize(String size) {
		if (size != null && !size.equalsIgnoreCase("")) { //$NON-NLS-1$
			if (size.indexOf(' ') != -1)
				size = size.substring(0, size.indexOf(' '));
			long sizeL = Long.parseLong(size);
			if (sizeL < 1024)
				size = NumberFormat.getInstance().format(sizeL) + " bytes"; //$NON-NLS-1$
			else {
				NumberFormat nf = NumberFormat.getInstance();
				size = nf.format(sizeL / 1024) + " KB (" + nf.format(sizeL) + " bytes)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		} else
			size = unknown;
		fileSizeValueLabel.setText(size);
		fileSizeValueLabel.setToolTipText(size);
	}

	/**
	 * Positions are fixed: 0 version, 1 file size, 2 date added, 3 date modified, 4 polygons, 5
	 * dimension, 6 owner. Fewer than seven entries throws ArrayIndexOutOfBoundsException, and a
	 * failing setFileSize stops before the later rows are set.
	 */
	public void setModelInfo(String[] metadata) {
		setVersion(metadata[0]);
		setFileSize(metadata[1]);
		setDate(metadata[2]);
		setDateModified(metadata[3]);
		setPolygons(metadata[4]);
		// The raw value goes through UnitConverter before setDimension applies its null or empty
		// check.
		setDimension(UnitConverter.formatDimensionString(metadata[5]));
		setOwner(metadata[6]);
	}

	public void setDate(String date) {
		if (date == null || date.equalsIgnoreCase("")) //$NON-NLS-1$
			date = unknown;
		dateValueLabel.setText(date);
		dateValueLabel.setToolTipText(date);
	}

	public void setDateModified(String date) {
		if (date == null || date.equalsIgnoreCase("")) //$NON-NLS-1$
			date = unknown;
		dateModifiedValueLabel.setText(date);
		dateModifiedValueLabel.setToolTipText(date);
	}

	public void setOwner(String owner) {
		if (owner == null || owner.equalsIgnoreCase("")) //$NON-NLS-1$
			owner = unknown;
		ownerValueLabel.setText(owner);
		ownerValueLabel.setToolTipText(owner);
	}

	public void setDimension(String dimension) {
		if (dimension == null || dimension.equalsIgnoreCase("")) //$NON-NLS-1$
			dimension = unknown;
		dimensionValueLabel.setText(dimension);
		dimensionValueLabel.setToolTipText(dimension);
	}

	public void setPolygons(String polygons) {
		if (polygons == null || polygons.equalsIgnoreCase("")) //$NON-NLS-1$
			polygons = unknown;
		polygonsValueLabel.setText(polygons);
		polygonsValueLabel.setToolTipText(polygons);
	}

	/**
	 * Same result as calling each setter with null; the captions are left as they are.
	 */
	public void clear() {
		versionValueLabel.setText(unknown);
		versionValueLabel.setToolTipText(unknown);
		fileSizeValueLabel.setText(unknown);
		fileSizeValueLabel.setToolTipText(unknown);
		dateValueLabel.setText(unknown);
		dateValueLabel.setToolTipText(unknown);
		dateModifiedValueLabel.setText(unknown);
		dateModifiedValueLabel.setToolTipText(unknown);
		ownerValueLabel.setText(unknown);
		ownerValueLabel.setToolTipText(unknown);
		polygonsValueLabel.setText(unknown);
		polygonsValueLabel.setToolTipText(unknown);
		dimensionValueLabel.setText(unknown);
		dimensionValueLabel.setToolTipText(unknown);
	}
}
