/*
 * Collects upload metadata: a free-text description, a .zip metadata file and a .dat character
 * metadata file. Each file button opens its own chooser that shows folders plus one extension. An
 * approved file goes into the wizard data under its own key, "metaDataFile" or "metaCharDataFile",
 * and appears in the matching value label. The two picks are independent and can happen in any
 * order. A cancelled dialog keeps the earlier choice.
 */
package no.zenriro.hvrc.create.modelbank.ui.uploadwizard;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.netbeans.spi.wizard.WizardPage;

public class MetaPage extends WizardPage {

  /** Creates new form MetaPage */
  public MetaPage() {
    initComponents();
  }

  /**
   * Fixed title text for this page, readable without an instance.
   */
  public static final String getDescription() {
    return "Select Meta Data";
  }

  /** Builds the page's components and layout. */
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

    // The description field gets the component name "metaDescription"; this class never copies its
    // text into the wizard data itself.
    textField.setName("metaDescription");
    textField.addActionListener(
        new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
            textFieldActionPerformed(evt);
          }
        });

    dataLabel.setText("Please select meta data file:");

    dataBtn.setText("Select Meta Data File");
    dataBtn.addActionListener(
        new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
            dataBtnActionPerformed(evt);
          }
        });

    charDataLabel.setText("Please select meta data character file:");

    charDataBtn.setText("Select Character Meta Data FIle");
    charDataBtn.addActionListener(
        new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
            charDataBtnActionPerformed(evt);
          }
        });

    mDataLbl.setText("Selected meta data file:");

    cmDataLbl.setText("Selected character meta data file:");

    mDataValueLbl.setText("No file selected");

    cmDataValueLbl.setText("No file selected");

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    // The text field starts 380 pixels wide and can grow without bound, so it sets the page width,
    // while every other control keeps its preferred size against the left edge.
    layout.setHorizontalGroup(
        layout
            .createParallelGroup(GroupLayout.LEADING)
            .add(
                layout
                    .createSequentialGroup()
                    .addContainerGap()
                    .add(
                        layout
                            .createParallelGroup(GroupLayout.LEADING)
                            .add(textField, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                            .add(descrLabel)
                            .add(dataLabel)
                            .add(dataBtn)
                            .add(
                                layout
                                    .createSequentialGroup()
                                    .add(mDataLbl)
                                    .addPreferredGap(LayoutStyle.RELATED)
                                    .add(mDataValueLbl))
                            .add(
                                layout
                                    .createSequentialGroup()
                                    .add(cmDataLbl)
                                    .addPreferredGap(LayoutStyle.RELATED)
                                    .add(cmDataValueLbl))
                            .add(charDataLabel)
                            .add(charDataBtn))
                    .addContainerGap()));
    // Vertically the page falls into three blocks (description, data file, character file), split
    // by fixed 18-pixel gaps. The character button sits only 4 pixels above its result row.
    layout.setVerticalGroup(
        layout
            .createParallelGroup(GroupLayout.LEADING)
            .add(
                layout
                    .createSequentialGroup()
                    .addContainerGap()
                    .add(descrLabel)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(textField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .add(18, 18, 18)
                    .add(dataLabel)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(dataBtn)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(
                        layout
                            .createParallelGroup(GroupLayout.LEADING)
                            .add(mDataValueLbl)
                            .add(mDataLbl))
                    .add(18, 18, 18)
                    .add(charDataLabel)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(charDataBtn)
                    .add(4, 4, 4)
                    .add(
                        layout
                            .createParallelGroup(GroupLayout.BASELINE)
                            .add(cmDataLbl)
                            .add(cmDataValueLbl))
                    .addContainerGap(89, Short.MAX_VALUE)));
  }

  private void textFieldActionPerformed(java.awt.event.ActionEvent evt) {
  }

  /**
   * Handles the metadata button; the chooser admits only .zip files, and an approved file is
   * stored as "metaDataFile".
   */
  private void dataBtnActionPerformed(java.awt.event.ActionEvent evt) {
    JFileChooser fc = new JFileChooser();
    // Index 0 is the default accept-all filter, the only one a fresh JFileChooser lists; removing
    // it leaves the zip filter as the sole option.
    fc.removeChoosableFileFilter(fc.getChoosableFileFilters()[0]);
    fc.setFileFilter(
        new FileFilter() {

          public boolean accept(File f) {
            // Directories pass so the user can still navigate.
            if (f.isDirectory()) return true;

            // The extension is the text after the last dot, compared ignoring case: "Data.ZIP"
            // passes, but "data.zip.bak" and "zip" (no dot) do not.
            if ((f.getName().lastIndexOf(".") > -1)
                && f.getName()
                    .substring(f.getName().lastIndexOf(".") + 1, f.getName().length())
                    .equalsIgnoreCase("zip")) return true;

            return false;
          }

          public String getDescription() {
            return "Zip files";
          }
        });

    if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
      File f = fc.getSelectedFile();
      // A later approval overwrites this key, so only the newest file is kept.
      super.putWizardData("metaDataFile", f);

      mDataValueLbl.setText(f.toString());
    }
  }

  /**
   * Same flow as dataBtnActionPerformed but for .dat files, stored under "metaCharDataFile", so
   * the two keys never overwrite each other.
   */
  private void charDataBtnActionPerformed(java.awt.event.ActionEvent evt) {
    JFileChooser fc = new JFileChooser();
    fc.removeChoosableFileFilter(fc.getChoosableFileFilters()[0]);
    fc.setFileFilter(
        new FileFilter() {

          public boolean accept(File f) {
            if (f.isDirectory()) return true;

            // Same last-dot rule: "chars.DAT" passes, "chars.dat.old" does not.
            if ((f.getName().lastIndexOf(".") > -1)
                && f.getName()
                    .substring(f.getName().lastIndexOf(".") + 1, f.getName().length())
                    .equalsIgnoreCase("dat")) return true;

            return false;
          }

          public String getDescription() {
            return "Character data files";
          }
        });

    if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
      File f = fc.getSelectedFile();
      super.putWizardData("metaCharDataFile", f);
      cmDataValueLbl.setText(f.toString());
    }
  }

  private JButton charDataBtn;
  private JLabel charDataLabel;
  private JLabel cmDataLbl;
  private JLabel cmDataValueLbl;
  private JButton dataBtn;
  private JLabel dataLabel;
  private JLabel descrLabel;
  private JLabel mDataLbl;
  private JLabel mDataValueLbl;
  private JTextField textField;
}
