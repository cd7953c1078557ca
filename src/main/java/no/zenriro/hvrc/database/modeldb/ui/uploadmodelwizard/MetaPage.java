/*
 * Collects the meta data for a model upload: a free-text description plus two files, a zip meta
 * data file and a .dat character meta data file. Each button opens its own file chooser limited to
 * its extension. An approved choice is stored in the wizard data under "metaDataFile" or
 * "metaCharDataFile", and its path replaces the "No file selected" text in the matching label. The
 * two selections are independent, so either can be made, repeated or skipped in any order. A later
 * choice overwrites the earlier value under the same key.
 */
package no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.netbeans.spi.wizard.WizardPage;

/**
 * The WizardPage responsible for meta file selection of the UploadModelWizard
 * 
 */
public class MetaPage extends WizardPage {

	/** Creates new form MetaPage */
	public MetaPage() {
		initComponents();
	}

	/**
	 * Static, so the step title is available without creating the page.
	 */
	public static final String getDescription() {
		return "Select Meta Data";
	}

	/**
	 * mDataValueLbl and cmDataValueLbl show the chosen file paths; the rest are fixed captions.
	 */
	private JLabel descrLabel, dataLabel, charDataLabel, mDataLbl, cmDataLbl,
			mDataValueLbl, cmDataValueLbl;

	private JTextField textField;

	private JButton dataBtn, charDataBtn;

	private void initComponents() {
		descrLabel = new JLabel();
		textField = new JTextField();
		dataLabel = new JLabel();
		dataBtn = new JButton();
		charDataLabel = new JLabel();
		charDataBtn = new JButton();
		mDataLbl = new JLabel();
		cmDataLbl = new JLabel();
		mDataValueLbl = new JLabel();
		cmDataValueLbl = new JLabel();

		descrLabel.setText("Please enter meta data description:");

		textField.setName("metaDescription");
		textField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				textFieldActionPerformed(evt);
			}
		});

		dataLabel.setText("Please select meta data file:");

		dataBtn.setText("Select Meta Data File");
		dataBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				dataBtnActionPerformed(evt);
			}
		});

		charDataLabel.setText("Please select meta data character file:");

		charDataBtn.setText("Select Character Meta Data FIle");
		charDataBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				charDataBtnActionPerformed(evt);
			}
		});

		mDataLbl.setText("Selected meta data file:");

		cmDataLbl.setText("Selected character meta data file:");

		mDataValueLbl.setText("No file selected");

		cmDataValueLbl.setText("No file selected");

		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(
				this);
		this.setLayout(layout);
		// The text field may shrink to its default size, prefers a width of 380 and can grow to
		// Short.MAX_VALUE, so it widens with the page.
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(
								org.jdesktop.layout.GroupLayout.LEADING)
						.add(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.add(
												layout
														.createParallelGroup(
																org.jdesktop.layout.GroupLayout.LEADING)
														.add(textField,
																org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																380,
																Short.MAX_VALUE)
														.add(descrLabel).add(
																dataLabel).add(
																dataBtn).add(
																layout
																		.createSequentialGroup()
																		.add(
																				mDataLbl)
																		.addPreferredGap(
																				org.jdesktop.layout.LayoutStyle.RELATED)
																		.add(
																				mDataValueLbl))
														.add(
																layout
																		.createSequentialGroup()
																		.add(
																				cmDataLbl)
																		.addPreferredGap(
																				org.jdesktop.layout.LayoutStyle.RELATED)
																		.add(
																				cmDataValueLbl))
														.add(charDataLabel).add(
																charDataBtn))
										.addContainerGap()));
		// Fixed 18-unit gaps split the page into description, meta data file and character file
		// sections. The last row is aligned on its baseline, and the trailing gap of up to
		// Short.MAX_VALUE keeps everything at the top.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(
								org.jdesktop.layout.GroupLayout.LEADING)
						.add(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.add(descrLabel)
										.addPreferredGap(
												org.jdesktop.layout.LayoutStyle.RELATED)
										.add(
												textField,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
										.add(
												18,
												18,
												18)
										.add(dataLabel)
										.addPreferredGap(
												org.jdesktop.layout.LayoutStyle.RELATED)
										.add(dataBtn)
										.addPreferredGap(
												org.jdesktop.layout.LayoutStyle.RELATED)
										.add(
												layout
														.createParallelGroup(
																org.jdesktop.layout.GroupLayout.LEADING)
														.add(mDataValueLbl)
														.add(mDataLbl)).add(
												18, 18, 18).add(charDataLabel)
										.addPreferredGap(
												org.jdesktop.layout.LayoutStyle.RELATED)
										.add(charDataBtn).add(4, 4, 4).add(
												layout
														.createParallelGroup(
																org.jdesktop.layout.GroupLayout.BASELINE)
														.add(cmDataLbl).add(
																cmDataValueLbl))
										.addContainerGap(89, Short.MAX_VALUE)));
	}

	private void textFieldActionPerformed(java.awt.event.ActionEvent evt) {
	}

	private void dataBtnActionPerformed(java.awt.event.ActionEvent evt) {

		// A fresh chooser is built on each press, so it opens in the default directory rather than
		// where the previous selection was made.
		JFileChooser fc = new JFileChooser();
		// This drops the accept-all filter that a new JFileChooser starts with, leaving only the
		// zip filter.
		fc.removeChoosableFileFilter(fc.getChoosableFileFilters()[0]);
		fc.setFileFilter(new javax.swing.filechooser.FileFilter() {

			public boolean accept(File f) {
				if (f.isDirectory())
					return true;

				// Only the text after the last dot counts, ignoring case: "data.ZIP" and
				// "x.tar.zip" are accepted, while "data.zip.bak" and names without a dot are not.
				if (f.getName().lastIndexOf(".") > -1)
					if (f
							.getName()
							.substring(f.getName().lastIndexOf(".") + 1,
									f.getName().length())
							.equalsIgnoreCase("zip"))
						return true;

				return false;
			}

			public String getDescription() {
				return "Zip files";
			}
		});

		// With a null parent the dialog has no owner window. On cancel or error nothing is stored
		// and the label keeps its old text.
		if (fc.showOpenDialog(null) == javax.swing.JFileChooser.APPROVE_OPTION) {

			File file = fc.getSelectedFile();
			this.putWizardData("metaDataFile", file);

			mDataValueLbl.setText(file.toString());

		}
	}

	private void charDataBtnActionPerformed(java.awt.event.ActionEvent evt) {
		JFileChooser fc = new JFileChooser();
		fc.removeChoosableFileFilter(fc.getChoosableFileFilters()[0]);
		// Same filter pattern as the meta data chooser, but matching the "dat" extension, so
		// "chars.DAT" passes and "chars.data" does not.
		fc.setFileFilter(new javax.swing.filechooser.FileFilter() {

			public boolean accept(File f) {
				if (f.isDirectory())
					return true;

				if (f.getName().lastIndexOf(".") > -1)
					if (f
							.getName()
							.substring(f.getName().lastIndexOf(".") + 1,
									f.getName().length())
							.equalsIgnoreCase("dat"))
						return true;

				return false;
			}

			public String getDescription() {
				return "Character data files";
			}
		});

		// The character file goes under its own key, so it never overwrites the meta data file
		// selection.
		if (fc.showOpenDialog(null) == javax.swing.JFileChooser.APPROVE_OPTION) {

			File file = fc.getSelectedFile();
			this.putWizardData("metaCharDataFile", file);

			cmDataValueLbl.setText(file.toString());

		}
	}

}
