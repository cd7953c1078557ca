/*
 * Swing panel for choosing which guideline set a project uses and which of that set's guidelines
 * apply to it. Each guideline's active flag decides its table: rebuildTables splits the working
 * guidelineSet into prjGuidelines (active) and sysGuidelines (inactive), and the two table models
 * read those same list objects. The move buttons flip active flags and then rebuild. newProject
 * and loadProject fill the set list from a file-based or HTTP database, chosen from the user
 * preferences, and load one set; save stores the set index through ProjectDatabase. The doUpdate
 * flag lets the combo box reload a set only after the panel has finished filling and selecting it
 * in code.
 */
package no.zenriro.hvrc.create.pmtool.guidelines;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.pmtool.PMPanel;
import no.zenriro.hvrc.create.util.guideline.FileGuidelinesDatabase;
import no.zenriro.hvrc.create.util.guideline.Guideline;
import no.zenriro.hvrc.create.util.guideline.GuidelineSet;
import no.zenriro.hvrc.create.util.guideline.GuidelinesDatabase;
import no.zenriro.hvrc.create.util.guideline.HttpGuidelinesDatabase;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;

public class GuidelineConfigPanel extends PMPanel {
    /**
     * The working set behind both tables. Its name and full name are overwritten in place when
     * another set is chosen; its type is fixed by the constructor and filters which sets the
     * database offers.
     */
    private GuidelineSet guidelineSet;
    /**
     * Sets offered in the combo box, in the same order as its items, so a combo index is also an
     * index into this list; initGuidelineSetsList replaces it with the database's list.
     */
    private ArrayList<GuidelineSet> guidelineSets;
    /**
     * Wraps prjGuidelines itself, so the list must be refilled in place, never reassigned, for the
     * table to see changes.
     */
    private GuidelinesTableModel prjGuidelinesTableModel;
    private GuidelinesTableModel sysGuidelinesTableModel;
    private JTable prjGuidelinesTable;
    private JTable sysGuidelinesTable;
    /**
     * Active guidelines in set order, shown in the right-hand table.
     */
    private ArrayList<Guideline> prjGuidelines;
    /**
     * Inactive guidelines in set order, shown in the left-hand table under the excluded label.
     */
    private ArrayList<Guideline> sysGuidelines;
    /**
     * Stays null until setOwner runs; the view button handler uses it directly, so setOwner has to
     * be called before that button can be pressed.
     */
    private GuidelineViewerFrame guidelineViewer = null;
    /**
     * While false, combo box action events are ignored, so filling, selecting or reverting the
     * combo in code does not reload a set or prompt the user.
     */
    private boolean doUpdate = false;
    private GuidelinesDatabase guidelinesDatabase;
    private UserPreferences prefs;
    private JButton addAllGuidelines;
    private JButton addGuideline;
    private JPanel controlsPane;
    private JComboBox guidelineSetNameComboBox;
    private JPanel guidelineSetPanel;
    private JPanel guidelinesPanel;
    private JPanel padding;
    private JScrollPane prjGuidelineTableScrollPane;
    private JLabel prjGuidelinesLabel;
    private JLabel readOnlyLabel;
    private JButton removeAllGuidelines;
    private JButton removeGuideline;
    private JScrollPane sysGuidelineTableScrollPane;
    private JLabel sysGuidelinesLabel;
    private JCheckBox useGuidelineSetCheckBox;
    private JButton viewGuideline;

    /**
     * Builds the widgets first and then the tables: initTables places the tables into scroll panes
     * that initComponents creates. The type argument is kept in guidelineSet for the panel's whole
     * life.
     */
    @SuppressFBWarnings(value = "SE_BAD_FIELD_STORE", justification = "No plans to serialise.")
    public GuidelineConfigPanel(int type) {
        sysGuidelines = new ArrayList<>();
        prjGuidelines = new ArrayList<>();
        guidelineSets = new ArrayList<>();
        prefs = UserPreferences.getPrefs();
        // The local store is rooted at the create.data.dir preference; otherwise guidelines come
        // over HTTP.
        if (prefs.useLocalFilesystem()) {
            guidelinesDatabase = new FileGuidelinesDatabase(prefs.getProperty("create.data.dir"));
        } else {
            guidelinesDatabase = new HttpGuidelinesDatabase();
        }
        // Name and full name start null and are only filled once newProject, loadProject or the
        // combo box picks a set.
        guidelineSet = new GuidelineSet(null, null, type);
        initComponents();
        readOnlyLabel.setVisible(false);
        initTables();
    }

    /**
     * Returns the panel to its empty state. doUpdate is turned off first so that emptying the
     * combo box cannot start a reload, then every control is disabled, both lists are emptied and
     * the viewer is hidden. The guidelines held in guidelineSet are left as they are.
     */
    @Override
    public void clear() {
        setDoUpdate(false);
        hasUnsavedChanges = false;
        addGuideline.setEnabled(false);
        removeGuideline.setEnabled(false);
        addAllGuidelines.setEnabled(false);
        removeAllGuidelines.setEnabled(false);
        viewGuideline.setEnabled(false);
        readOnlyLabel.setVisible(false);
        guidelineSets.clear();
        guidelineSetNameComboBox.removeAllItems();
        guidelineSetNameComboBox.setEnabled(false);
        useGuidelineSetCheckBox.setSelected(false);
        prjGuidelines.clear();
        sysGuidelines.clear();
        // The models read straight from the emptied lists, so without these events the tables
        // would keep painting old rows.
        prjGuidelinesTableModel.fireTableDataChanged();
        sysGuidelinesTableModel.fireTableDataChanged();
        closeWindows();
    }

    /**
     * Lays out two rows in a GridBagLayout. Row 0 is a horizontal box holding the checkbox, the
     * set combo and the read-only label. Row 1 is a nested grid: the excluded table in column 0,
     * the button column in column 1 and the project table in column 2, each under its label in
     * that grid's row 0. The buttons, checkbox and combo all start disabled until a project is
     * loaded.
     */
    private void initComponents() {
        this.guidelineSetNameComboBox = new javax.swing.JComboBox<>();
        this.guidelineSetPanel = new javax.swing.JPanel();
        this.useGuidelineSetCheckBox = new javax.swing.JCheckBox();
        this.readOnlyLabel = new javax.swing.JLabel();
        this.guidelinesPanel = new javax.swing.JPanel();
        this.prjGuidelineTableScrollPane = new javax.swing.JScrollPane();
        this.prjGuidelinesLabel = new javax.swing.JLabel();
        this.sysGuidelineTableScrollPane = new javax.swing.JScrollPane();
        this.sysGuidelinesLabel = new javax.swing.JLabel();
        this.controlsPane = new javax.swing.JPanel();
        this.addGuideline = new javax.swing.JButton();
        this.removeGuideline = new javax.swing.JButton();
        this.addAllGuidelines = new javax.swing.JButton();
        this.removeAllGuidelines = new javax.swing.JButton();
        this.viewGuideline = new javax.swing.JButton();
        this.padding = new javax.swing.JPanel();
        this.setMinimumSize(new java.awt.Dimension(600, 480));
        // All visible text comes from this bundle; a missing key throws MissingResourceException
        // while the panel is being built.
        ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool");
        this.setName(bundle.getString("Guideline_Set"));
        this.setOpaque(false);
        this.setPreferredSize(new java.awt.Dimension(700, 480));
        this.setLayout(new java.awt.GridBagLayout());
        this.guidelineSetPanel.setBorder(BorderFactory.createEmptyBorder(1, 24, 1, 24));
        this.guidelineSetPanel.setMinimumSize(new java.awt.Dimension(580, 50));
        this.guidelineSetPanel.setOpaque(false);
        this.guidelineSetPanel.setPreferredSize(new java.awt.Dimension(680, 50));
        this.guidelineSetPanel.setLayout(new javax.swing.BoxLayout(this.guidelineSetPanel, javax.swing.BoxLayout.LINE_AXIS));
        this.useGuidelineSetCheckBox.setText(bundle.getString("Use_Guideline_Set"));
        this.useGuidelineSetCheckBox.setContentAreaFilled(false);
        this.useGuidelineSetCheckBox.setEnabled(false);
        this.useGuidelineSetCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        this.useGuidelineSetCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        this.useGuidelineSetCheckBox.setMaximumSize(new java.awt.Dimension(200, 22));
        this.useGuidelineSetCheckBox.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        this.guidelineSetPanel.add(this.useGuidelineSetCheckBox);
        this.guidelineSetNameComboBox.setToolTipText(bundle.getString("Current_Guideline_Set"));
        this.guidelineSetNameComboBox.setEnabled(false);
        this.guidelineSetNameComboBox.setMaximumSize(new java.awt.Dimension(400, 30));
        this.guidelineSetNameComboBox.setMinimumSize(new java.awt.Dimension(200, 30));
        this.guidelineSetNameComboBox.setPreferredSize(new java.awt.Dimension(320, 30));
        // Selecting an item always fires this listener, but the handler acts only while doUpdate
        // is true.
        this.guidelineSetNameComboBox.addActionListener(this::guidelineSetNameComboBoxActionPerformed);
        this.guidelineSetPanel.add(this.guidelineSetNameComboBox);
        this.readOnlyLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        this.readOnlyLabel.setText(bundle.getString("Read_Only_Mode"));
        this.readOnlyLabel.setToolTipText(bundle.getString("Modifying_an_active_project's_guideline_configuration_is_not_permitted"));
        this.readOnlyLabel.setMaximumSize(new java.awt.Dimension(120, 22));
        this.readOnlyLabel.setMinimumSize(new java.awt.Dimension(101, 22));
        this.readOnlyLabel.setPreferredSize(new java.awt.Dimension(120, 22));
        this.readOnlyLabel.setVerifyInputWhenFocusTarget(false);
        this.guidelineSetPanel.add(this.readOnlyLabel);
        this.padding.setFocusable(false);
        this.padding.setOpaque(false);
        this.guidelineSetPanel.add(this.padding);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        this.add(this.guidelineSetPanel, gridBagConstraints);
        this.guidelinesPanel.setMinimumSize(new java.awt.Dimension(670, 380));
        this.guidelinesPanel.setOpaque(false);
        this.guidelinesPanel.setPreferredSize(new java.awt.Dimension(670, 380));
        this.guidelinesPanel.setLayout(new GridBagLayout());
        this.prjGuidelineTableScrollPane.setAutoscrolls(true);
        this.prjGuidelineTableScrollPane.setMinimumSize(new java.awt.Dimension(275, 350));
        this.prjGuidelineTableScrollPane.setPreferredSize(new java.awt.Dimension(275, 350));
        gridBagConstraints = new GridBagConstraints();
        // Column 2 is the right-hand side, so included guidelines sit to the right of the arrow
        // buttons.
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        this.guidelinesPanel.add(this.prjGuidelineTableScrollPane, gridBagConstraints);
        this.prjGuidelinesLabel.setText(bundle.getString("Project_Guidelines:"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        this.guidelinesPanel.add(this.prjGuidelinesLabel, gridBagConstraints);
        this.sysGuidelineTableScrollPane.setMinimumSize(new java.awt.Dimension(275, 350));
        this.sysGuidelineTableScrollPane.setPreferredSize(new java.awt.Dimension(275, 350));
        gridBagConstraints = new GridBagConstraints();
        // Column 0, left of the buttons, holds guidelines not in the project.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        this.guidelinesPanel.add(this.sysGuidelineTableScrollPane, gridBagConstraints);
        this.sysGuidelinesLabel.setText(bundle.getString("Excluded_Guidelines:"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        this.guidelinesPanel.add(this.sysGuidelinesLabel, gridBagConstraints);
        this.controlsPane.setMinimumSize(new java.awt.Dimension(80, 300));
        this.controlsPane.setOpaque(false);
        this.controlsPane.setPreferredSize(new java.awt.Dimension(80, 300));
        // Arrow direction matches the layout: ">" moves selected rows from the left table into the
        // project table on the right, "<" moves them back.
        this.addGuideline.setText(">");
        this.addGuideline.setToolTipText(bundle.getString("Include_selected_guidelines"));
        this.addGuideline.setEnabled(false);
        this.addGuideline.setOpaque(false);
        this.addGuideline.setPreferredSize(new java.awt.Dimension(76, 30));
        this.addGuideline.addActionListener(this::addGuidelineActionPerformed);
        this.controlsPane.add(this.addGuideline);
        this.removeGuideline.setText("<");
        this.removeGuideline.setToolTipText(bundle.getString("Exclude_selected_guidelines"));
        this.removeGuideline.setEnabled(false);
        this.removeGuideline.setOpaque(false);
        this.removeGuideline.setPreferredSize(new java.awt.Dimension(76, 30));
        this.removeGuideline.addActionListener(this::removeGuidelineActionPerformed);
        this.controlsPane.add(this.removeGuideline);
        this.addAllGuidelines.setText(">>");
        this.addAllGuidelines.setToolTipText(bundle.getString("Include_all_guidelines"));
        this.addAllGuidelines.setEnabled(false);
        this.addAllGuidelines.setOpaque(false);
        this.addAllGuidelines.setPreferredSize(new java.awt.Dimension(76, 30));
        this.addAllGuidelines.addActionListener(this::addAllGuidelinesActionPerformed);
        this.controlsPane.add(this.addAllGuidelines);
        this.removeAllGuidelines.setText("<<");
        this.removeAllGuidelines.setToolTipText(bundle.getString("Exclude_all_guidelines"));
        this.removeAllGuidelines.setEnabled(false);
        this.removeAllGuidelines.setOpaque(false);
        this.removeAllGuidelines.setPreferredSize(new java.awt.Dimension(76, 30));
        this.removeAllGuidelines.addActionListener(this::removeAllGuidelinesActionPerformed);
        this.controlsPane.add(this.removeAllGuidelines);
        this.viewGuideline.setText(bundle.getString("View"));
        this.viewGuideline.setToolTipText(bundle.getString("View_guideline"));
        this.viewGuideline.setEnabled(false);
        this.viewGuideline.setOpaque(false);
        this.viewGuideline.setPreferredSize(new java.awt.Dimension(76, 30));
        this.viewGuideline.addActionListener(this::viewGuidelineActionPerformed);
        this.controlsPane.add(this.viewGuideline);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        this.guidelinesPanel.add(this.controlsPane, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        this.add(this.guidelinesPanel, gridBagConstraints);
    }

    /**
     * Marks every excluded guideline active and rebuilds both lists from the set, then selects the
     * moved guidelines in the project table. Example: set order A, B, C with only C active gives
     * project [C]; after this, the project list is [A, B, C] and rows 0 and 1 are selected.
     */
    private void addAllGuidelinesActionPerformed(java.awt.event.ActionEvent evt) {
        ArrayList<Guideline> addedGuidelines = new ArrayList<>();
        Guideline guideline = null;
        for (int i = 0; i < sysGuidelines.size(); i++) {
            guideline = sysGuidelines.get(i);
            // Null entries are skipped, so they are neither flagged nor reselected.
            if (guideline != null) {
                guideline.setActive(true);
                addedGuidelines.add(guideline);
            }
        }
        hasUnsavedChanges = true;
        // Rows can only be located after the rebuild, because the lists are refilled in set order,
        // not appended.
        rebuildTables();
        int idx = 0;
        for (int i = 0; i < addedGuidelines.size(); i++) {
            idx = prjGuidelines.indexOf(addedGuidelines.get(i));
            // addRowSelectionInterval adds to the current selection, so each moved guideline
            // becomes its own one-row interval.
            prjGuidelinesTable.addRowSelectionInterval(idx, idx);
        }
    }

    /**
     * Mirror of the add-all action: clears every project guideline's active flag, rebuilds, and
     * selects the moved guidelines in the excluded table at their new set-order positions.
     */
    private void removeAllGuidelinesActionPerformed(java.awt.event.ActionEvent evt) {
        ArrayList<Guideline> removedGuidelines = new ArrayList<>();
        Guideline guideline = null;
        for (int i = 0; i < prjGuidelines.size(); i++) {
            guideline = prjGuidelines.get(i);
            if (guideline != null) {
                guideline.setActive(false);
                removedGuidelines.add(guideline);
            }
        }
        hasUnsavedChanges = true;
        rebuildTables();
        int idx = 0;
        for (int i = 0; i < removedGuidelines.size(); i++) {
            idx = sysGuidelines.indexOf(removedGuidelines.get(i));
            sysGuidelinesTable.addRowSelectionInterval(idx, idx);
        }
    }

    /**
     * Chooses what the viewer shows. A selection in the project table wins; otherwise the first
     * selected excluded row is used. Example: no project rows selected and excluded rows 3 and 5
     * selected shows sysGuidelines.get(3). A header guideline or no selection at all shows the
     * index instead.
     */
    private void viewGuidelineActionPerformed(java.awt.event.ActionEvent evt) {
        Guideline g = null;
        int idx[] = prjGuidelinesTable.getSelectedRows();
        if (idx.length <= 0) {
            idx = sysGuidelinesTable.getSelectedRows();
            if (idx.length > 0) {
                g = sysGuidelines.get(idx[0]);
            }
        } else {
            g = prjGuidelines.get(idx[0]);
        }
        if ((g != null) && !g.isHeader()) {
            // The content is retrieved before the frame is shown, so it opens on the requested
            // guideline.
            guidelineViewer.retrieveGuideline(g.getIndex());
        } else {
            guidelineViewer.retrieveIndex();
        }
        // An already open viewer is only refreshed, not reopened.
        if (!guidelineViewer.isVisible()) {
            guidelineViewer.setVisible(true);
        }
    }

    /**
     * Moves the selected excluded rows into the project table. Table row numbers are passed to the
     * model unchanged, since no sorter is installed and view and model rows are the same. After
     * the rebuild the moved guidelines are found again by indexOf and selected.
     */
    private void addGuidelineActionPerformed(java.awt.event.ActionEvent evt) {
        ArrayList<Guideline> addedGuidelines = new ArrayList<>();
        int[] idx = sysGuidelinesTable.getSelectedRows();
        Guideline guideline = null;
        for (int i = 0; i < idx.length; i++) {
            guideline = (Guideline) sysGuidelinesTableModel.getValueAt(idx[i]);
            if (guideline != null) {
                guideline.setActive(true);
                addedGuidelines.add(guideline);
            }
        }
        // Marked unsaved even when no rows were selected.
        hasUnsavedChanges = true;
        rebuildTables();
        int newIdx = 0;
        for (int i = 0; i < addedGuidelines.size(); i++) {
            newIdx = prjGuidelines.indexOf(addedGuidelines.get(i));
            prjGuidelinesTable.addRowSelectionInterval(newIdx, newIdx);
        }
    }

    /**
     * Mirror of the add action: clears the active flag of the selected project rows and reselects
     * them in the excluded table after the rebuild.
     */
    private void removeGuidelineActionPerformed(java.awt.event.ActionEvent evt) {
        ArrayList<Guideline> removedGuidelines = new ArrayList<>();
        int[] idx = prjGuidelinesTable.getSelectedRows();
        Guideline guideline = null;
        for (int i = 0; i < idx.length; i++) {
            guideline = (Guideline) prjGuidelinesTableModel.getValueAt(idx[i]);
            if (guideline != null) {
                guideline.setActive(false);
                removedGuidelines.add(guideline);
            }
        }
        hasUnsavedChanges = true;
        rebuildTables();
        int newIdx = 0;
        for (int i = 0; i < removedGuidelines.size(); i++) {
            newIdx = sysGuidelines.indexOf(removedGuidelines.get(i));
            sysGuidelinesTable.addRowSelectionInterval(newIdx, newIdx);
        }
    }

    /**
     * Reacts to a set choice only while doUpdate is on. The work is queued with invokeLater so the
     * dialog opens after the combo event has finished. When guidelines are excluded and the user
     * does not answer yes, the combo is put back on the current set; otherwise the chosen set's
     * names are copied into guidelineSet, it is loaded and the panel is marked unsaved.
     */
    private void guidelineSetNameComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // Parent for the dialog; inside the anonymous Runnable, this would refer to the Runnable,
        // not the panel.
        PMPanel selfReference = this;
        if (doUpdate) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if ((sysGuidelines.size() > 0)
                            && (JOptionPane.showOptionDialog(selfReference, bundle.getString("Do_you_really_want_to_change_the_guideline_set?")
                            + "\n" + bundle.getString("Changes_you_have_made_to_the_current_set_will_be_lost."), bundle.getString("Confirmation_Request"),
                                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null) != JOptionPane.YES_OPTION)) {
                        // Revert the combo box to the current set without triggering another update.
                        setDoUpdate(false);
                        int i = 0;
                        // Names are compared ignoring case. Because the combo items were added in
                        // guidelineSets order, the loop counter is also the combo index. Example:
                        // sets "alpha", "beta" and current name "BETA" stop at i = 1.
                        while ((i < guidelineSets.size()) && !guidelineSets.get(i).getName().equalsIgnoreCase(guidelineSet.getName())) {
                            i++;
                        }
                        guidelineSetNameComboBox.setSelectedIndex(i);
                        setDoUpdate(true);
                        return;
                    }

                    // The combo index maps straight into guidelineSets because both share the same
                    // order.
                    guidelineSet.setName(guidelineSets.get(guidelineSetNameComboBox.getSelectedIndex()).getName());
                    guidelineSet.setFullName(guidelineSets.get(guidelineSetNameComboBox.getSelectedIndex()).getFullName());
                    // A null index is passed here, while loadProject passes the index stored for
                    // the project.
                    loadGuidelineSet(guidelineSet, (String) null);
                    hasUnsavedChanges = true;
                }
            });
        }
    }

    // --------------------------------------------------------------------------
    //
    // Private methods.
    //
    // --------------------------------------------------------------------------
    private void initTables() {
        // Both models wrap the long-lived list objects, so the lists only need in-place refills
        // plus fireTableDataChanged to update the tables.
        prjGuidelinesTableModel = new GuidelinesTableModel(prjGuidelines);
        prjGuidelinesTable = new javax.swing.JTable();
        prjGuidelinesTable.setModel(prjGuidelinesTableModel);
        prjGuidelinesTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        prjGuidelinesTable.setRowHeight(18);
        prjGuidelinesTable.getTableHeader().setResizingAllowed(false);
        // The cast expects the header's default renderer to be a DefaultTableCellRenderer. This
        // one left-aligned instance is then used for column 0 of both tables.
        DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) (prjGuidelinesTable.getTableHeader().getDefaultRenderer());
        renderer.setHorizontalAlignment(JLabel.LEFT);
        prjGuidelinesTable.getColumnModel().getColumn(0).setHeaderRenderer(renderer);
        // Adding the table to the viewport makes it the scroll pane's view; the scroll pane also
        // shows its header.
        prjGuidelineTableScrollPane.getViewport().add(prjGuidelinesTable);
        prjGuidelinesTable.setDoubleBuffered(true);
        sysGuidelinesTableModel = new GuidelinesTableModel(sysGuidelines);
        sysGuidelinesTable = new javax.swing.JTable();
        sysGuidelinesTable.setModel(sysGuidelinesTableModel);
        sysGuidelinesTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        sysGuidelinesTable.setRowHeight(18);
        sysGuidelinesTable.getTableHeader().setResizingAllowed(false);
        sysGuidelinesTable.getColumnModel().getColumn(0).setHeaderRenderer(renderer);
        sysGuidelineTableScrollPane.getViewport().add(sysGuidelinesTable);
        sysGuidelinesTable.setDoubleBuffered(true);
    }

    /**
     * Loads the available sets for this panel's type and fills the combo box. It uses
     * invokeAndWait, so it has to be called off the event dispatch thread: invokeAndWait throws an
     * Error when called on that thread. A read failure is reported and handled the same way as an
     * empty result. Callers turn doUpdate off first, so the selection made here does not load
     * anything.
     */
    private void initGuidelineSetsList() {
        boolean databaseParsed = false;
        try {
            // Any exception leaves databaseParsed false, so the empty branch below runs.
            databaseParsed = guidelinesDatabase.readGuidelineSets();
        } catch (Exception e) {
            e.printStackTrace();
            showError(bundle.getString("Failed_to_decode_guideline_set_data_from_server"),
                    bundle.getString("Guideline_Database_Data_Error"));
        }
        if (databaseParsed) {
            // Replaces the list object with the sets of the panel's type; the combo box is filled
            // from this new list.
            guidelineSets = guidelinesDatabase.getGuidelineSets(guidelineSet.getType());
        }
        if (!databaseParsed || guidelineSets.isEmpty()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        // Rebuilding here shows whatever guidelineSet still holds, since its
                        // guidelines are not cleared in this branch.
                        rebuildTables();
                        resizeTables();
                        guidelineSets.clear();
                        guidelineSetNameComboBox.removeAllItems();
                        guidelineSetNameComboBox.setEnabled(false);
                    }
                });
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        guidelineSetNameComboBox.removeAllItems();
                        for (int i = 0; i < guidelineSets.size(); i++) {
                            guidelineSetNameComboBox.addItem(guidelineSets.get(i).getFullName());
                        }
                        // Selecting the first item fires the combo listener, which does nothing
                        // because doUpdate is off.
                        guidelineSetNameComboBox.setSelectedIndex(0);
                        // Caps the width at the preferred width for the new items so the box
                        // layout does not stretch the combo across the row.
                        guidelineSetNameComboBox.setMaximumSize(guidelineSetNameComboBox.getPreferredSize());
                    }
                });
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the set index stored for the project and this set's type, then loads the set with
     * that index.
     */
    private void loadGuidelineSet(Project project, GuidelineSet template) {
        loadGuidelineSet(template, ProjectDatabase.getInstance().getGuidelineSetIndex(project, template.getType()));
    }

    /**
     * Fills template through the database and rebuilds the tables from template's own guideline
     * list; the value returned by getGuidelines is not used. Column sizing waits for the event
     * thread. When a viewer exists, a non-empty set is handed to it and the view button is
     * enabled; an empty set hides the viewer and disables the button. Before setOwner there is no
     * viewer, and the view button is left unchanged.
     */
    private void loadGuidelineSet(GuidelineSet template, String index) {
        guidelinesDatabase.getGuidelines(template, index);
        rebuildTables();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                resizeTables();
            }
        });
        if (guidelineViewer != null) {
            if (template.getGuidelines().size() > 0) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        guidelineViewer.initialiseGuidelineSet(template);
                        viewGuideline.setEnabled(true);
                    }
                });
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        closeWindows();
                        viewGuideline.setEnabled(false);
                    }
                });
            }
        }
    }

    // Save the guideline set of the active project.
    @Override
    public void save() {
        // Writes only when the set has guidelines and the checkbox is ticked; in every other case
        // the unsaved flag is simply cleared.
        if ((guidelineSet.getGuidelines().size() > 0) && useGuidelineSetCheckBox.isSelected()) {
            int response = ProjectDatabase.getInstance().setGuidelineSetIndex(ProjectDatabase.getInstance().getCurrentProject(), guidelineSet);
            // Reply 1 means stored, 2 means the server update failed, and any other value means
            // the project database could not be reached. Both error branches return before
            // hasUnsavedChanges is reset, so the panel stays unsaved.
            switch (response) {
                case 1:
                    break;

                case 2:
                    showError(bundle.getString("Failed_to_save_guideline_data") + " " + bundle.getString("(database_update_failed_on_server)"),
                            bundle.getString("Project_Database_Update_Error"));
                    return;

                default:
                    showError(bundle.getString("Failed_to_save_guideline_data") + " " + bundle.getString("(failed_to_locate_project_server_database)"),
                            bundle.getString("Project_Server_Communications_Error"));
                    return;
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // After a save, switching sets is locked by disabling the combo and checkbox,
                    // while guidelines can still be moved.
                    guidelineSetNameComboBox.setEnabled(false);
                    useGuidelineSetCheckBox.setEnabled(false);
                    addGuideline.setEnabled(true);
                    removeGuideline.setEnabled(true);
                    addAllGuidelines.setEnabled(true);
                    removeAllGuidelines.setEnabled(true);
                    viewGuideline.setEnabled(true);
                    readOnlyLabel.setVisible(false);
                }
            });
            hasUnsavedChanges = false;
        } else {
            hasUnsavedChanges = false;
        }
    }

    @Override
    public void newProject() {
        // Turned off before the combo is refilled, so the selections made in code below cannot
        // trigger a reload.
        setDoUpdate(false);
        initGuidelineSetsList();
        // A selected index of -1 means initGuidelineSetsList left the combo empty, so there is no
        // set to offer.
        if (guidelineSetNameComboBox.getSelectedIndex() == -1) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    useGuidelineSetCheckBox.setSelected(false);
                    useGuidelineSetCheckBox.setEnabled(false);
                    addGuideline.setEnabled(false);
                    removeGuideline.setEnabled(false);
                    addAllGuidelines.setEnabled(false);
                    removeAllGuidelines.setEnabled(false);
                    viewGuideline.setEnabled(false);
                    readOnlyLabel.setVisible(false);
                }
            });
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    useGuidelineSetCheckBox.setEnabled(true);
                    useGuidelineSetCheckBox.setSelected(false);
                    guidelineSetNameComboBox.setEnabled(true);
                    addGuideline.setEnabled(true);
                    removeGuideline.setEnabled(true);
                    addAllGuidelines.setEnabled(true);
                    removeAllGuidelines.setEnabled(true);
                    viewGuideline.setEnabled(true);
                    readOnlyLabel.setVisible(false);
                    // The selection is made before setDoUpdate(true) in the same queued task, so
                    // its action event is still ignored.
                    guidelineSetNameComboBox.setSelectedIndex(0);
                    setDoUpdate(true);
                }
            });
            // Loaded on the calling thread with the first set. The checkbox stays unticked, so
            // save writes nothing until the user ticks it.
            guidelineSet.setName(guidelineSets.get(0).getName());
            guidelineSet.setFullName(guidelineSets.get(0).getFullName());
            loadGuidelineSet(guidelineSet, (String) null);
        }
        hasUnsavedChanges = false;
    }

    /**
     * Loads the current project's stored set. If that gives no guidelines, the first set is loaded
     * instead and switching is allowed whatever enable said. Otherwise the combo is moved to the
     * set whose name matches exactly and the checkbox is ticked. Example: with sets "A" and "B"
     * and a project stored on "B", the combo goes to index 1, the checkbox is ticked, and enable
     * decides whether both stay editable.
     */
    @Override
    public void loadProject(boolean enable) {
        setDoUpdate(false);
        initGuidelineSetsList();
        if (guidelineSets.isEmpty()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    guidelineSetNameComboBox.setEnabled(false);
                    useGuidelineSetCheckBox.setEnabled(false);
                    useGuidelineSetCheckBox.setSelected(false);
                    addGuideline.setEnabled(false);
                    removeGuideline.setEnabled(false);
                    addAllGuidelines.setEnabled(false);
                    removeAllGuidelines.setEnabled(false);
                    viewGuideline.setEnabled(false);
                    // This branch clears the flag on the event thread, and the assignment at the
                    // end of the method clears it again on the calling thread.
                    hasUnsavedChanges = false;
                }
            });
        } else {
            Project currentProject = ProjectDatabase.getInstance().getCurrentProject();
            loadGuidelineSet(currentProject, guidelineSet);
            if ((guidelineSet.getGuidelines().size() <= 0) && (guidelineSets.size() > 0)) {
                guidelineSet.setName(guidelineSets.get(0).getName());
                guidelineSet.setFullName(guidelineSets.get(0).getFullName());
                loadGuidelineSet(guidelineSet, (String) null);
                // A project without a stored set always gets an editable choice.
                enable = true;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        guidelineSetNameComboBox.setSelectedIndex(0);
                        useGuidelineSetCheckBox.setSelected(false);
                    }
                });
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        for (int i = 0; i < guidelineSets.size(); i++) {
                            if (guidelineSets.get(i).getName().equals(guidelineSet.getName())) {
                                guidelineSetNameComboBox.setSelectedIndex(i);
                                useGuidelineSetCheckBox.setSelected(true);
                            }
                        }
                    }
                });
            }
            // A copy is needed because enable is reassigned above and an anonymous class can only
            // capture effectively final locals.
            final boolean enabled = enable;
            // Queued after the selection tasks, so doUpdate only turns on once their combo events
            // have been ignored.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    useGuidelineSetCheckBox.setEnabled(enabled);
                    guidelineSetNameComboBox.setEnabled(enabled);
                    addGuideline.setEnabled(true);
                    removeGuideline.setEnabled(true);
                    addAllGuidelines.setEnabled(true);
                    removeAllGuidelines.setEnabled(true);
                    viewGuideline.setEnabled(true);
                    readOnlyLabel.setVisible(false);
                    setDoUpdate(enabled);
                }
            });
        }
        hasUnsavedChanges = false;
    }

    /**
     * Callers switch this off around combo changes made in code and on again once those events
     * have passed.
     */
    protected void setDoUpdate(boolean doUpdate) {
        this.doUpdate = doUpdate;
    }

    /**
     * Refills both lists from guidelineSet in set order, split on the active flag. Example: set
     * [H, G1 active, G2] gives project [G1] and excluded [H, G2].
     */
    private void rebuildTables() {
        prjGuidelines.clear();
        sysGuidelines.clear();
        Guideline g_i = null;
        for (int i = 0; i < guidelineSet.getGuidelines().size(); i++) {
            g_i = guidelineSet.getGuidelines().get(i);
            if (g_i.isActive()) {
                prjGuidelines.add(g_i);
            } else {
                sysGuidelines.add(g_i);
            }
        }
        // The lists change right away. On the event thread the tables are notified at once,
        // otherwise later on the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            prjGuidelinesTableModel.fireTableDataChanged();
            sysGuidelinesTableModel.fireTableDataChanged();
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                prjGuidelinesTableModel.fireTableDataChanged();
                sysGuidelinesTableModel.fireTableDataChanged();
            }
        });
    }

    /**
     * Gives both tables one shared column width: it starts at 295 and grows to the widest rendered
     * cell in either table plus the project table's column margin. Example: a widest cell of 310
     * with a margin of 1 gives 311 for both. validate runs first so sizes reflect the current
     * layout, and only column 0 is measured.
     */
    private void resizeTables() {
        validate();
        Component protoTable = null;
        int minWidth = 295;
        int colMargin = prjGuidelinesTable.getColumnModel().getColumnMargin();
        int rowIndex = 0;
        int colIndex = 0;
        for (rowIndex = 0; rowIndex < prjGuidelines.size(); rowIndex++) {
            // The default renderer for the column class is filled with each row's value, and its
            // preferred width is read as that cell's width.
            protoTable = prjGuidelinesTable.getDefaultRenderer(prjGuidelinesTableModel.getColumnClass(colIndex)).getTableCellRendererComponent(prjGuidelinesTable,
                    prjGuidelinesTableModel.getValueAt(rowIndex, colIndex), false, false, rowIndex, colIndex);
            minWidth = Math.max(minWidth, protoTable.getPreferredSize().width + colMargin);
        }
        for (rowIndex = 0; rowIndex < sysGuidelines.size(); rowIndex++) {
            protoTable = sysGuidelinesTable.getDefaultRenderer(sysGuidelinesTableModel.getColumnClass(colIndex)).getTableCellRendererComponent(sysGuidelinesTable,
                    sysGuidelinesTableModel.getValueAt(rowIndex, colIndex), false, false, rowIndex, colIndex);
            minWidth = Math.max(minWidth, protoTable.getPreferredSize().width + colMargin);
        }
        prjGuidelinesTable.getColumnModel().getColumn(0).setPreferredWidth(minWidth);
        sysGuidelinesTable.getColumnModel().getColumn(0).setPreferredWidth(minWidth);
        // Keeps the project table's current viewport height and replaces only the width, so both
        // scroll panes ask for the same width.
        Dimension tablePrefSize = prjGuidelinesTable.getPreferredScrollableViewportSize();
        tablePrefSize.width = minWidth;
        prjGuidelinesTable.setPreferredScrollableViewportSize(tablePrefSize);
        sysGuidelinesTable.setPreferredScrollableViewportSize(tablePrefSize);
    }

    /**
     * Hides the viewer without disposing it, so the view button can show it again; nothing happens
     * before setOwner has created it.
     */
    @Override
    public void closeWindows() {
        if (guidelineViewer != null) {
            guidelineViewer.setVisible(false);
        }
    }

    /**
     * Creates the viewer on the first call only, owned by that frame and sharing this panel's
     * guideline database. Later calls update the owner through super but keep the first viewer.
     */
    @Override
    public void setOwner(JFrame frame) {
        super.setOwner(frame);
        if (guidelineViewer == null) {
            guidelineViewer = new GuidelineViewerFrame(frame, guidelinesDatabase);
            guidelineViewer.setLocationRelativeTo(this);
        }
    }
}
