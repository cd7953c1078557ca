package no.zenriro.hvrc.create.modelbank.ui.packageinstallation;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import no.zenriro.hvrc.create.modelbank.ModelBankI18N;

/**
 * Shows what a model bank package holds (from its packageinfo.xml) and where it goes, and lets the
 * user confirm or cancel the installation.
 */
public class InstallPackageInfoDialog extends JDialog {

   /** Returned by showDialog() when the user confirms. */
   public static final int INSTALL = 1;
   /**
    * Also the answer when the window is closed, because hiding on close leaves result untouched.
    */
   public static final int CANCEL = 0;

   private final String category;
   private final JLabel nameValue = new JLabel();
   private final JLabel copyrightValue = new JLabel();
   private final JLabel overwriteValue = new JLabel();
   private final JTextArea descriptionArea = new JTextArea(5, 32);
   /**
    * Written by the button listeners and read by showDialog(); it holds CANCEL until Install is
    * pressed.
    */
   private int result = CANCEL;

   /**
    * @param category the target category, or null for the root
    */
   public InstallPackageInfoDialog(JFrame owner, boolean modal, String category) {
      super(owner, ModelBankI18N.get("Install_Package"), modal);
      this.category = category;
      // Must follow the category assignment, because initComponents() builds the category row from
      // that field.
      initComponents();
      // Centering comes after initComponents() has packed the dialog, so its size is already
      // known.
      setLocationRelativeTo(owner);
   }

   /**
    * Fills in the package information; null values show as empty.
    */
   public void setInfo(String name, String copyright, String description, String overwrite) {
      nameValue.setText(name != null ? name.trim() : "");
      copyrightValue.setText(copyright != null ? copyright.trim() : "");
      descriptionArea.setText(description != null ? description.trim() : "");
      // parseBoolean accepts only "true", ignoring case. For example, " TRUE " trims to "TRUE" and
      // shows Yes, while "yes", an empty value or null shows No.
      overwriteValue.setText(Boolean.parseBoolean(overwrite != null ? overwrite.trim() : "")
            ? ModelBankI18N.get("Yes") : ModelBankI18N.get("No"));
      // Repacks so that longer values get room.
      pack();
   }

   /**
    * Shows the dialog and waits (when modal) for the answer.
    * @return INSTALL if the user confirmed, CANCEL otherwise
    */
   public int showDialog() {
      // Resets the result so that an earlier Install does not carry over when the dialog is shown
      // again.
      result = CANCEL;
      setVisible(true);
      // For a non-modal dialog, setVisible() returns at once, so this is still CANCEL.
      return result;
   }

   private void initComponents() {
      JPanel infoPanel = new JPanel(new GridBagLayout());
      infoPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
      descriptionArea.setEditable(false);
      descriptionArea.setLineWrap(true);
      descriptionArea.setWrapStyleWord(true);
      addRow(infoPanel, 0, "Name", nameValue);
      addRow(infoPanel, 1, "Description", new JScrollPane(descriptionArea));
      addRow(infoPanel, 2, "Copyright", copyrightValue);
      addRow(infoPanel, 3, "Overwrite_existing_models", overwriteValue);
      // A null category shows as "/".
      addRow(infoPanel, 4, "Category", new JLabel(category != null ? category : "/"));

      JButton installButton = new JButton(ModelBankI18N.get("Install"));
      installButton.addActionListener(e -> {
         result = INSTALL;
         setVisible(false);
      });
      JButton cancelButton = new JButton(ModelBankI18N.get("Cancel"));
      cancelButton.addActionListener(e -> {
         result = CANCEL;
         setVisible(false);
      });
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttonPanel.add(cancelButton);
      buttonPanel.add(installButton);
      // Pressing Enter triggers Install.
      getRootPane().setDefaultButton(installButton);

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(infoPanel, BorderLayout.CENTER);
      getContentPane().add(buttonPanel, BorderLayout.SOUTH);
      setDefaultCloseOperation(HIDE_ON_CLOSE);
      pack();
   }

   /**
    * The label goes first in the row. The value sits in column 1, takes all the extra width and
    * stretches horizontally. The same constraints object is changed between the two add calls,
    * which works because GridBagLayout copies the constraints on each add.
    */
   private static void addRow(JPanel panel, int row, String key, java.awt.Component value) {
      GridBagConstraints c = new GridBagConstraints();
      c.gridy = row;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.insets = new Insets(2, 2, 2, 8);
      panel.add(new JLabel(ModelBankI18N.get(key) + ":"), c);
      c.gridx = 1;
      c.weightx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      panel.add(value, c);
   }
}
