/*
 * A modal dialog that lets the user pick one guideline set from a GuidelinesDatabase. The
 * constructor first asks the database to read its sets, and only builds the label, combo box and
 * buttons when that read succeeds and yields at least one set; otherwise it shows an error or
 * information message and leaves the dialog without components. The combo box lists the sets in
 * the database's list order, so OK maps the selected index straight back into that list. OK stores
 * the chosen set before disposing, while Cancel, Esc and closing the window dispose without
 * storing it, leaving getSelectedSet returning null.
 */
package no.zenriro.hvrc.create.guidelinetool.ui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import no.zenriro.hvrc.create.util.guideline.GuidelineSet;
import no.zenriro.hvrc.create.util.guideline.GuidelinesDatabase;

public final class GuidelineSetChooser extends JDialog {

    private GuidelinesDatabase guidelinesDatabase;
    /**
     * Stays null until OK is pressed; callers read it after the modal setVisible(true) call
     * returns.
     */
    private GuidelineSet selectedSet = null;
    private JPanel selectGuidelineSetPane = new JPanel();
    private JLabel guidelineSetLabel = new JLabel();
    /**
     * Item i of this combo box matches element i of the database's guideline set list, so the two
     * must be filled in the same order.
     */
    private JComboBox guidelineSetTypeComboBox = new JComboBox();
    private JPanel okCancelPane = new JPanel();
    private JButton cancelButton = new JButton();
    private JButton okButton = new JButton();
    private static ResourceBundle bundle = ResourceBundle.getBundle(
            "no/zenriro/hvrc/create/guidelinetool/guidelinetool");

   /**
    * Constructor
    *
    * Parent frame passed so that dialogs do not appear behind the parent
    * frame.
    *
    * @param parent frame to be passed to super() constructor for ModalDialog
    * @param guidelinesDatabase the guidelinesDatabase
    */
    public GuidelineSetChooser(final Frame parent, final GuidelinesDatabase guidelinesDatabase) {

        // Modal, so a caller's setVisible(true) blocks until one of the close paths hides the
        // dialog.
        super(parent, true);

        // When the read fails or finds no sets, initComponents is skipped, leaving an unsized
        // dialog with an empty combo box whose getSelectedSet returns null.
        if (initDatabase(guidelinesDatabase)) {

            initComponents();
        }
    }


    /**
     * Populate the guideline set list from the web
     *
     * @param guidelinesDatabase reference to a guidelinesDatabase instance
     * @return true if the set list was populated successfully
     */
    private boolean initDatabase(final GuidelinesDatabase guidelinesDatabase) {

        // The guideline set objects read from the database
        //
        this.guidelinesDatabase = guidelinesDatabase;

        // Will become true only if object successfully constructed
        //
        boolean retval = false;

        // A false result and a thrown exception lead to different messages: false means the data
        // came back but could not be decoded, while an exception gets the longer message about the
        // server being unreachable or the host needing to be changed in Preferences.
        try {

            // Populate guideline set info from XML doc
            //
            retval = this.guidelinesDatabase.readGuidelineSets();

            if (!retval) {

                JOptionPane.showMessageDialog(
                        this,
                        bundle.getString(
                        "Failed_to_decode_guideline_set_data_from_server"),
                        bundle.getString("Error"),
                        JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {

            System.err.println(e.toString());
            e.printStackTrace();
            JOptionPane.showMessageDialog(
                    this,
                    bundle.getString("Failed_to_retrieve_list_from_server")
                    + "\n"
                    + bundle.getString(
                    "If_the_host_URL_is_correct_then_the_host_is_either_offline_or_not_ready_for_use.")
                    + "\n"
                    + bundle.getString(
                    "Otherwise,_please_enter_a_valid_host_in_the_Preferences_Window."),
                    bundle.getString("Error"),
                    JOptionPane.ERROR_MESSAGE);
        }

        // A successful read can still yield no sets; turning that into false keeps initComponents
        // from calling setSelectedIndex(0) on an empty combo box, which would throw
        // IllegalArgumentException.
        if (retval) {

            // Note that the following returns a zero-length list if
            // no valid GuidelineSets were found
            //
            ArrayList guidelineSets = this.guidelinesDatabase.getGuidelineSets();

            if (guidelineSets.isEmpty()) {

                retval = false;

                JOptionPane.showMessageDialog(
                        this,
                        bundle.getString(
                        "No_guideline_sets_are_available_on_the_supplied_server"),
                        bundle.getString("Information"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
        return retval;
    }


    /**
     * Class component initialisation.
     *
     * Initialise dialog GUI elements. Builds a screen with a combobox
     * from which a user can select among a list of available guideline set
     * types.
     *
     */
    private void initComponents() {

        this.guidelineSetLabel.setText(bundle.getString("Guideline_Set_Label"));

        // Items are added in list order, so with three sets the combo box holds indices 0, 1 and
        // 2, mapping to list elements 0, 1 and 2.
        ArrayList guidelineSets = this.guidelinesDatabase.getGuidelineSets();

        for (int guidelineSet = 0; guidelineSet < guidelineSets.size();
                guidelineSet++) {

            GuidelineSet currentSet =
                    (GuidelineSet) guidelineSets.get(guidelineSet);

            // Only the display text comes from getFullNameWithType; two sets with the same text
            // still stay distinct, because selection is resolved by index, not by text.
            this.guidelineSetTypeComboBox.addItem(currentSet.getFullNameWithType());
        }

        this.guidelineSetTypeComboBox.setPreferredSize(new Dimension(290, 30));
        this.guidelineSetTypeComboBox.setMaximumSize(new Dimension(290, 30));
        // Forces an initial selection so getSelectedIndex in doOK returns a valid index rather
        // than -1; initDatabase has already ensured the list is not empty.
        this.guidelineSetTypeComboBox.setSelectedIndex(0);
        this.guidelineSetTypeComboBox.setEnabled(true);
        this.selectGuidelineSetPane.setPreferredSize(new Dimension(440, 80));
        this.selectGuidelineSetPane.setMinimumSize(new Dimension(440, 80));
        this.selectGuidelineSetPane.setBorder(new EmptyBorder(8, 8, 0, 8));
        this.selectGuidelineSetPane.setLayout(
                new FlowLayout(FlowLayout.CENTER, 5, 10));
        this.selectGuidelineSetPane.add(guidelineSetLabel, null);
        this.selectGuidelineSetPane.add(guidelineSetTypeComboBox, null);
        this.cancelButton.setText(bundle.getString("Cancel"));
        this.cancelButton.setMaximumSize(new Dimension(90, 30));
        this.cancelButton.setMinimumSize(new Dimension(90, 27));
        this.cancelButton.setPreferredSize(new Dimension(90, 27));
        this.okButton.setText(bundle.getString("OK"));
        this.okButton.setMaximumSize(new Dimension(90, 30));
        this.okButton.setMinimumSize(new Dimension(90, 27));
        this.okButton.setPreferredSize(new Dimension(90, 27));
        this.okCancelPane.setPreferredSize(new Dimension(440, 40));
        this.okCancelPane.setMinimumSize(new Dimension(440, 40));
        this.okCancelPane.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        this.okCancelPane.add(okButton, null);
        this.okCancelPane.add(cancelButton, null);
        this.setTitle(bundle.getString("Select_Guideline_Set"));
        this.setResizable(false);
        this.getContentPane().setLayout(new BoxLayout(
                this.getContentPane(),
                BoxLayout.Y_AXIS));
        this.getContentPane().add(selectGuidelineSetPane, null);
        this.getContentPane().add(okCancelPane, null);
        // Enter anywhere in the dialog presses OK.
        this.getRootPane().setDefaultButton(okButton);

        this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelButtonActionPerformed(e);
            }
        });
        this.okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                okButtonActionPerformed(e);
            }
        });
        // Closing the window through its frame behaves like Cancel: no set is stored.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                thisWindowClosing(e);
            }
        });

        this.pack();
    }


    /**
     * Pressing the OK button so initialise selectedSet with current selection.
     *
     */
    protected void doOK() {

        // The index is looked up in the database's list again, so this depends on that list being
        // unchanged since initComponents filled the combo box.
        this.selectedSet =
                this.guidelinesDatabase.getGuidelineSets().
                get(this.guidelineSetTypeComboBox.getSelectedIndex());
    }

    /**
     * @return the guidelineSet attribute
     */
    public GuidelineSet getSelectedSet() {
        return this.selectedSet;
    }


    @Override
    public void addNotify() {

        super.addNotify();
    }


    /**
     * Closes the dialog
     *
     * @param event window event
     */
    private void thisWindowClosing(final WindowEvent event) {

        // Disposes without calling doOK, so any earlier selectedSet value is left untouched, which
        // is null for a fresh dialog.
        setVisible(false);
        dispose();
    }

    /**
     * Closes the dialog
     *
     * @param event the action event
     */
    private void okButtonActionPerformed(final ActionEvent event) {

        // Hiding first is harmless here: the caller blocked in setVisible(true) cannot resume
        // until this event handler returns, so doOK has stored the set by the time the caller
        // reads it.
        setVisible(false);

        // Store OK results
        //
        doOK();

        dispose();
    }

    /**
     * Closes the dialog
     *
     * @param event the action event
     */
    private void cancelButtonActionPerformed(final ActionEvent event) {

        // Same close path as Esc, because the Esc binding in createRootPane calls this method.
        setVisible(false);
        dispose();
    }


    /**
     * Trap the Esc key so that it cancels the dialog.
     *
     * @return a JRootPane instance
     */
    @Override
    protected JRootPane createRootPane() {

        ActionListener actionListener;
        actionListener = new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent event) {

                cancelButtonActionPerformed(event);
            }
        };
        // Escape with no modifier keys; the key is bound to the cancel path rather than to the
        // Cancel button, so it works even when initComponents was skipped.
        KeyStroke keyStroke = KeyStroke.getKeyStroke(
                KeyEvent.VK_ESCAPE,
                0);
        // JDialog's own constructor calls createRootPane during super(parent, true), so this root
        // pane and its Esc binding exist before initDatabase runs.
        JRootPane rootPane = new JRootPane();

        // WHEN_IN_FOCUSED_WINDOW makes Esc fire whichever child component holds focus, including
        // the combo box.
        rootPane.registerKeyboardAction(
                actionListener,
                keyStroke,
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        return rootPane;
    }
}
