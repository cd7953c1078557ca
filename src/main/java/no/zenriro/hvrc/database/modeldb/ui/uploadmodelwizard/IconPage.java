/*
 * Lets the user pick a JPG file as the icon for the upload wizard. Pressing the button opens a
 * file chooser limited to folders and .jpg files. An approved choice is stored in the wizard data
 * under "iconFile" and its path is shown in a label. Cancelling leaves both the stored value and
 * the label unchanged.
 */
package no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

import org.netbeans.spi.wizard.WizardPage;

/**
 * The WizardPage responsible for icon selection of the UploadModelWizard
 * 
 */
public class IconPage extends WizardPage {

	public IconPage() {
		initComponents();
	}

	private JLabel label, selectedLabel, selectedValueLabel;

	private JButton selectIconBtn;

	/**
	 * Static, so the step title can be read without creating the page.
	 */
	public static final String getDescription() {
		return "Select Icon";
	}

	private void initComponents() {

		selectIconBtn = new JButton();
		label = new JLabel();
		selectedLabel = new JLabel();
		selectedValueLabel = new JLabel();

		selectIconBtn.setText("Select Icon File");
		selectIconBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				selectIconBtnActionPerformed(evt);
			}
		});

		label.setText("Please select an image file:");

		selectedLabel.setText("Selected icon file:");

		selectedValueLabel.setText("No file selected");

		// The trailing container gaps of 227 and 226 can stretch up to Short.MAX_VALUE, so extra
		// space collects to the right of and below the controls and they stay in the top-left
		// corner.
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(
				this);
		this.setLayout(layout);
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
														.add(label)
														.add(
																layout
																		.createSequentialGroup()
																		.add(
																				selectedLabel)
																		.addPreferredGap(
																				org.jdesktop.layout.LayoutStyle.RELATED)
																		.add(
																				selectedValueLabel))
														.add(selectIconBtn)).addContainerGap(
												227, Short.MAX_VALUE)));
		layout
				.setVerticalGroup(layout
						.createParallelGroup(
								org.jdesktop.layout.GroupLayout.LEADING)
						.add(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.add(label)
										.addPreferredGap(
												org.jdesktop.layout.LayoutStyle.RELATED)
										.add(selectIconBtn)
										.addPreferredGap(
												org.jdesktop.layout.LayoutStyle.RELATED)
										.add(
												layout
														.createParallelGroup(
																org.jdesktop.layout.GroupLayout.LEADING)
														.add(selectedValueLabel)
														.add(selectedLabel))
										.addContainerGap(226, Short.MAX_VALUE)));
	}

	private void selectIconBtnActionPerformed(java.awt.event.ActionEvent evt) {

		JFileChooser fc = new JFileChooser();
		// A new JFileChooser starts with only the accept-all filter as a choosable filter, so
		// removing index 0 leaves the JPG filter set next as the only choice.
		fc.removeChoosableFileFilter(fc.getChoosableFileFilters()[0]);
		fc.setFileFilter(new javax.swing.filechooser.FileFilter() {

			public boolean accept(File f) {
				// Directories are accepted so the user can still browse into them.
				if (f.isDirectory())
					return true;

				// The extension is the text after the last dot, compared ignoring case:
				// "photo.JPG" and "a.b.jpg" pass, while "photo.jpeg" or a name with no dot is
				// rejected.
				if (f.getName().lastIndexOf(".") > -1)
					if (f
							.getName()
							.substring(f.getName().lastIndexOf(".") + 1,
									f.getName().length())
							.equalsIgnoreCase("jpg"))
						return true;

				return false;
			}

			public String getDescription() {
				return "JPG Images";
			}
		});

		if (fc.showOpenDialog(null) == javax.swing.JFileChooser.APPROVE_OPTION) {

			File selected = fc.getSelectedFile();
			this.putWizardData("iconFile", selected);

			selectedValueLabel.setText(selected.toString());

		}

	}

}
