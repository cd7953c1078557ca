/*
 * Builds a dialog of checkboxes that choose what goes into an inventory report. Picture starts
 * checked and Position unchecked, and one more box is added for each detail in the database's
 * details template. OK turns the checked boxes into a ReportElements list, falling back to the
 * object name if none is checked. It then hands that list, the root object and the template arrays
 * to InventoryReport, together with a new ProgressMonitor. Cancel, the window close button and
 * Escape all just dispose the dialog.
 */
package no.zenriro.hvrc.create.layouttool.layout.io.inventory.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.io.inventory.InventoryReport;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.utils.progress.ProgressMonitor;

/**
 * Dialogue for specifying the content of the generated inventory report.
 *
 */
public class InventoryReportUI extends JDialog
{
    private TransformObject rootObject;

    private JPanel boxPanel;
    private JButton cancelButton;
    private JPanel centerPanel;
    private JButton okButton;
    private JCheckBox pictureCheckBox;
    private JCheckBox positionCheckBox;
    /**
     * Kept index-parallel to detailsIDs, so entry j is the box for detailsIDs[j] with the label
     * detailsLabels[j].
     */
    private JCheckBox[] detailsCheckBoxes;
    private JPanel southPanel;
    private String[] detailsIDs;
    private String[] detailsLabels;
    private Frame parent;

    /**
     * Modeldatabase contains information on Report Template
     */
    private ModelDatabase modelDatabase = null;

    /**
     * Creates new form InventoryReportUI
     */
    public InventoryReportUI(Frame parent, boolean modal, ModelDatabase db, TransformObject ro)
    {
        super(parent, modal);
        this.parent = parent;
        rootObject = ro;
        this.modelDatabase = db;

        // initComponents reads the details template through modelDatabase, so the fields must be
        // assigned first; a null db makes that read throw NullPointerException.
        initComponents();

        // Center dialogue
        this.setLocationRelativeTo(parent);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents()
    {
        southPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        centerPanel = new JPanel();
        boxPanel = new JPanel();
        positionCheckBox = new JCheckBox();
        pictureCheckBox = new JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Inventory_Report_Specification"));
        setResizable(false);

        okButton.setText(ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("OK"));
        okButton.addActionListener(this::okButtonActionPerformed);
        // Pressing Enter anywhere in the dialog runs the OK handler.
        getRootPane().setDefaultButton(okButton);

        cancelButton.setText(ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Cancel"));
        cancelButton.addActionListener(this::cancelButtonActionPerformed);
        southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        southPanel.add(okButton);
        southPanel.add(cancelButton);
        getContentPane().add(southPanel, BorderLayout.SOUTH);

        centerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 12));

        centerPanel.add(new JLabel(ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Include_in_Report") + ":"));

        centerPanel.setBorder(new EmptyBorder(0, 24, 0, 24));
        centerPanel.setPreferredSize(new Dimension(300, 220));

        boxPanel.setMinimumSize(new Dimension(200, 20));
        boxPanel.setBorder(new EmptyBorder(0, 24, 0, 24));

        boxPanel.setLayout(new GridBagLayout());

        // This is the next free grid row: Picture takes row 0, Position row 1, and template
        // details start at row 2.
        int i = 0;

        pictureCheckBox.setSelected(true);
        pictureCheckBox.setText(ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Picture"));
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();

        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = i;
        i++;

        gridBagConstraints8.anchor = GridBagConstraints.WEST;
        boxPanel.add(pictureCheckBox, gridBagConstraints8);

        positionCheckBox.setSelected(false);
        positionCheckBox.setText(ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Position"));
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();

        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = i;
        i++;

        gridBagConstraints7.anchor = GridBagConstraints.WEST;
        boxPanel.add(positionCheckBox, gridBagConstraints7);

        // The template must be loaded before the loop below, which builds the detail boxes from
        // detailsIDs and detailsLabels.
        readCommentsTemplate();

        // Generate checkboxes from comments template
        if (detailsIDs != null && detailsLabels != null)
        {
            detailsCheckBoxes = new JCheckBox[detailsIDs.length];

            for (int j = 0; j < detailsCheckBoxes.length; j++)
            {

                detailsCheckBoxes[j] = new JCheckBox();
                detailsCheckBoxes[j].setText(detailsLabels[j]);

                GridBagConstraints gridBagConstraints = new GridBagConstraints();

                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = i;
                i++;

                gridBagConstraints.anchor = GridBagConstraints.WEST;

                // A "tags" detail (matched in any case) still gets an array slot, so indices stay
                // aligned, but it is left unchecked and never added to the panel. Its row number
                // is used up anyway: with ids color, tags, owner, the rows are 2, unused, 4, and
                // GridBagLayout gives the empty row no height.
                if (detailsIDs[j].equalsIgnoreCase("tags"))
                {
                    detailsCheckBoxes[j].setSelected(false);
                } else
                {
                    detailsCheckBoxes[j].setSelected(true);
                    boxPanel.add(detailsCheckBoxes[j], gridBagConstraints);
                }
            }
        }

        centerPanel.add(boxPanel);
        getContentPane().add(centerPanel, BorderLayout.CENTER);

        pack();
    }

    /**
     * Action handler for 'Cancel' button.
     */
    private void cancelButtonActionPerformed(ActionEvent evt)
    {
        setVisible(false);
        dispose();
    }

    /**
     * Action handler for 'OK' button.
     */
    private void okButtonActionPerformed(ActionEvent evt)
    {
        ReportElements re = new ReportElements();

        if (positionCheckBox.isSelected())
        {
            re.addElement(ReportElements.POSITION);
        }

        if (pictureCheckBox.isSelected())
        {
            re.addElement(ReportElements.PICTURE);
        }

        // With no template loaded, only Position and Picture decide the content.
        if (detailsIDs != null)
        {
            for (int i = 0; i < detailsIDs.length; i++)
            {
                if (detailsCheckBoxes[i].isSelected())
                {
                    re.addElement(detailsIDs[i]);
                }
            }
        }

        // Unchecking everything still produces a report, listing only object names.
        if (re.getElements().isEmpty())
        {
            re.addElement(ReportElements.NAME);
        }

        // The dialog is hidden before InventoryReport is constructed and disposed only after that
        // constructor returns.
        setVisible(false);

        String generatingText = ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Generating_Report_For");
        ProgressMonitor progress = new ProgressMonitor(parent, generatingText);

        new InventoryReport(parent, rootObject, re, progress, detailsIDs, detailsLabels, modelDatabase);

        this.dispose();
    }

    /**
     * Reads the comments template from the database. The comments template
     * specifies which additional properties of an entity are subject to editing
     * or inclusion.
     */
    private void readCommentsTemplate()
    {
        // Only a template of exactly two entries is accepted: index 0 holds the detail IDs and
        // index 1 their display labels, paired by position. Any other shape leaves both fields
        // null, so no detail boxes are built.
        Vector template = modelDatabase.getDetailsTemplate();
        if (template != null && template.size() == 2)
        {
            String[] n = (String[]) template.get(0);
            String[] l = (String[]) template.get(1);
            this.detailsIDs = n;
            this.detailsLabels = l;
        }
    }

    @Override
    protected JRootPane createRootPane()
    {
        // The JDialog constructor calls this method to build the root pane, so Escape is bound
        // before any field of this class is set. The binding works while the dialog has focus
        // anywhere and routes to the same close path as Cancel.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = new JRootPane();
        rootPane.registerKeyboardAction((ActionEvent e) -> {
            cancelButtonActionPerformed(null);
        }, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
