/*
 * Lets the user pick one JPG file as an icon and records it in the wizard's shared data. Pressing
 * the button opens a chooser that shows only folders and .jpg files. An approved choice is stored
 * under "iconFile" and shown in the value label. Cancelling changes nothing, and a new pick
 * replaces the old one.
 */
package no.zenriro.hvrc.create.modelbank.ui.uploadwizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.netbeans.spi.wizard.WizardPage;

public class IconPage extends WizardPage {

  /** Creates new form IconPage */
  public IconPage() {
    initComponents();
  }

  /**
   * Fixed title text for this page; being static, it can be read without an instance.
   */
  public static final String getDescription() {
    return "Select Icon";
  }

  /** Builds the page's components and layout. */
  private void initComponents() {
    selectIconBtn = new JButton();
    label = new JLabel();
    selectedLabel = new JLabel();
    selectedValueLabel = new JLabel();

    selectIconBtn.setText("Select Icon File");
    selectIconBtn.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            selectIconBtnActionPerformed(evt);
          }
        });

    label.setText("Please select an image file:");

    selectedLabel.setText("Selected icon file:");

    selectedValueLabel.setText("No file selected");

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    // Controls stack along the left edge, and the trailing gap prefers 227 pixels and can grow
    // without limit, so extra width goes to the right of the controls instead of stretching them.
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
                            .add(label)
                            .add(
                                layout
                                    .createSequentialGroup()
                                    .add(selectedLabel)
                                    .addPreferredGap(LayoutStyle.RELATED)
                                    .add(selectedValueLabel))
                            .add(selectIconBtn))
                    .addContainerGap(227, Short.MAX_VALUE)));
    // The bottom gap prefers 226 pixels and absorbs spare height, keeping the rows at the top.
    layout.setVerticalGroup(
        layout
            .createParallelGroup(GroupLayout.LEADING)
            .add(
                layout
                    .createSequentialGroup()
                    .addContainerGap()
                    .add(label)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(selectIconBtn)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(
                        layout
                            .createParallelGroup(GroupLayout.LEADING)
                            .add(selectedValueLabel)
                            .add(selectedLabel))
                    .addContainerGap(226, Short.MAX_VALUE)));
  }

  private void selectIconBtnActionPerformed(ActionEvent evt) {

    JFileChooser fc = new JFileChooser();
    // A fresh JFileChooser lists only its accept-all filter, at index 0; removing it leaves the
    // JPG filter below as the sole choice.
    fc.removeChoosableFileFilter(fc.getChoosableFileFilters()[0]);
    fc.setFileFilter(
        new FileFilter() {

          public boolean accept(File f) {
            // Folders must pass so the user can still browse into them.
            if (f.isDirectory()) return true;

            // Only the text after the last dot counts, ignoring case: "Photo.JPG" and ".jpg" pass,
            // while "a.jpg.png", "file." (empty extension) and "jpg" (no dot) fail.
            if ((f.getName().lastIndexOf(".") > -1)
                && f.getName()
                    .substring(f.getName().lastIndexOf(".") + 1, f.getName().length())
                    .equalsIgnoreCase("jpg")) return true;

            return false;
          }

          public String getDescription() {
            return "JPG Images";
          }
        });

    // With a null parent the dialog is not tied to the wizard window.
    if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
      File f = fc.getSelectedFile();
      // Each approval overwrites the same key, so the wizard data holds only the latest file.
      super.putWizardData("iconFile", f);

      selectedValueLabel.setText(f.toString());
    }
  }

  private JLabel label;
  private JButton selectIconBtn;
  private JLabel selectedLabel;
  private JLabel selectedValueLabel;
}
