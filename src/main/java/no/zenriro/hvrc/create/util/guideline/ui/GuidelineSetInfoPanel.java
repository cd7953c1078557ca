/*
 * Edits the name, type and status labels of a guideline set kept in a plain text info file inside
 * the set's folder. setInfo reads that file. Its first line is the name, and any further lines are
 * status labels that make the set a Review set. With no further lines the set is Design and gets
 * four default labels. The labels live in one StatusLabelTableModel shared with the table, and the
 * add and remove buttons change it in place. A caller must call confirm before saveInfo, which
 * writes the same format back.
 */
package no.zenriro.hvrc.create.util.guideline.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.utils.util.TextUtils;

/**
 * Guideline Set Info Panel.
 * <p>
 * This panel shows information about a guideline set, such as the name, type,
 * labels, etc.
 * 
 *
 */
public class GuidelineSetInfoPanel extends javax.swing.JPanel implements ListSelectionListener
{
    public final static String                INFO_FILE       = "info.txt"; // file in the guideline set
                                                                             // folder holding its name
                                                                             // and status labels
    private final static String               DESIGN          = ResourceBundle.getBundle(
                                                                      "no/zenriro/hvrc/create/util/util").getString("Design"); // $NON-NLS-1$ //$NON-NLS-2$
    private final static String               REVIEW          = ResourceBundle.getBundle(
                                                                      "no/zenriro/hvrc/create/util/util").getString("Review"); // $NON-NLS-1$ //$NON-NLS-2$

    /**
     * Created by the first initLabels call and reused afterwards, so the table keeps one model
     * object. It can be null until setInfo has run.
     */
    private StatusLabelTableModel             labelsTableModel = null;
    /**
     * Set only by confirm and cleared by each setInfo. saveInfo writes nothing while it is false.
     */
    private boolean                           isConfirmed     = false;
    /**
     * Read by valueChanged so that selection changes do not re-enable the remove button in
     * read-only mode.
     */
    private boolean                           isReadOnly      = false;

    // UI Widgets
    private javax.swing.JButton               addItem;
    private javax.swing.JPanel                buttons;
    private javax.swing.JLabel                labelsLabel;
    private javax.swing.JScrollPane           labelsScrollPane;
    private javax.swing.JTable                labelsTable;
    private javax.swing.JLabel                nameLabel;
    private javax.swing.JTextField            nameTextField;
    private javax.swing.JButton               removeItem;
    private javax.swing.JComboBox             typeComboBox;
    private javax.swing.JLabel                typeLabel;

    /**
     * Both items must be in the combo box before setInfo, which selects index 1 for Review sets.
     * The first addItem selects Design and fires an item event while no table model exists yet,
     * which comboBoxItemChanged tolerates.
     */
    public GuidelineSetInfoPanel(URL location, String name)
    {
        initComponents();

        typeComboBox.addItem(DESIGN);
        typeComboBox.addItem(REVIEW);

        setInfo(location, name);
    }

    /**
     * Works like the URL constructor but takes the folder as a file. If the folder cannot be
     * turned into a URL, a message is printed and setInfo is not called.
     */
    public GuidelineSetInfoPanel(File dir, String name)
    {
        initComponents();

        typeComboBox.addItem(DESIGN);
        typeComboBox.addItem(REVIEW);

        try
        {
            setInfo(dir.toURI().toURL(), name);
        }
        catch (MalformedURLException e)
        {
            System.err.println("Malformed URL " + dir); //$NON-NLS-1$
        }
    }

    /**
     * Relies on the table model that setInfo creates. For Review sets setInfo sets the label
     * widgets and model editability again, so call this after any setInfo call to keep its effect.
     */
    public void setReadOnly(boolean isReadOnly)
    {
        nameTextField.setEditable(!isReadOnly);
        typeComboBox.setEnabled(!isReadOnly);

        labelsTableModel.setEditable(!isReadOnly);
        buttons.setVisible(!isReadOnly);

        this.isReadOnly = isReadOnly;
    }

    /**
     * Reads the info file from the given folder and initializes this panel.
     * <p>
     * If no info file can be read, the panel is initialized with the given
     * name and the default labels.
     * 
     * @param location
     *            The folder that contains the guidelines.
     * @param name
     *            name of guideline set to use if the info file gives none.
     */
    public final void setInfo(URL location, String name)
    {
        // A fresh load discards any earlier confirmation, so saveInfo needs a new confirm call.
        isConfirmed = false;

        BufferedReader in = null;
        try
        {
            String text = null;
            int i;
            // Collects every line of the file in order: index 0 is the name and the rest are
            // status labels.
            Vector<String> labels = new Vector<String>();

            // The file URL is the folder's external form plus "/info.txt". On a null result the
            // early return still runs the finally block below, which sets up a model and the
            // selection listener but leaves the name and type untouched.
            URL url = URLUtils.createURL(location.toExternalForm() + "/" + INFO_FILE);

            if (url == null) return;

            InputStream inStream = null;
            try
            {
                inStream = url.openStream();
                in = new BufferedReader(new InputStreamReader(inStream, TextUtils.getDefaultCharset()));
                i = 0;
                // Each line is trimmed but kept even when blank. A file holding a name followed by
                // an empty line therefore yields one empty label and is treated as Review.
                while ((text = in.readLine()) != null)
                {
                    labels.add(i, text.trim());
                    i++;
                }
            }
            catch (IOException e)
            { // info file could not be read
                // A null stream means openStream itself failed, the usual case for a missing file,
                // and that is reported only when CREATEVersion.DEBUG is set. A failure after the
                // stream opened is always printed. Lines read before the failure are kept.
                if (inStream != null)   // means the stream was opened
                {
                    System.err.println("GuidelineSetInfoPanel: setInfo() info.txt not found."); //$NON-NLS-1$
                    e.printStackTrace();
                }
                else if (CREATEVersion.DEBUG)
                {
                    System.out.println("GuidelineSetInfoPanel: setInfo() info.txt not found."); //$NON-NLS-1$
                }
            }
            finally
            {
                try
                {
                    if (in != null) in.close();
                }
                catch (IOException e)
                {
                    System.err.println("GuidelineSetInfoPanel : setInfo() File close failed: " + e); //$NON-NLS-1$
                    e.printStackTrace();
                }
            }
            // If no lines were read, because the file is missing or empty, the caller's name
            // becomes the only entry, which then takes the Design branch.
            if (labels.size() < 1)
            {
                labels.clear();
                labels.add(0, name);
            }
            nameTextField.setText(labels.get(0));
            // Example: a file with lines "Checklist", "Unchecked", "OK" gives name Checklist, type
            // Review and two labels. A file with only "Checklist" gives Design with the four
            // default labels.
            if (labels.size() > 1)
            {
                // The combo box fires no item event when this index is already selected, so the
                // label widgets are set directly below rather than left to comboBoxItemChanged.
                typeComboBox.setSelectedIndex(1);

                if (labels.size() > 1)
                {
                    // Starts from an empty list so the file's labels replace the defaults instead
                    // of adding to them. They are appended to the model's own Vector and announced
                    // with a single table event.
                    initLabels(false);
                    
                    Vector labelsValues = labelsTableModel.getLabels();

                    for (i = 1; i < labels.size(); i++)
                        labelsValues.add(new StatusLabel(labels.get(i)));
                    labelsTableModel.fireTableDataChanged();
                }
                else
                {
                    initLabels(true);
                }

                labelsLabel.setEnabled(true);
                labelsTable.setEnabled(true);
                labelsTableModel.setEditable(true);
                labelsTable.setVisible(true);
                addItem.setEnabled(true);
                removeItem.setEnabled(true);
            }
            else
            {
                typeComboBox.setSelectedIndex(0);
                initLabels(true);

                labelsLabel.setEnabled(false);
                labelsTable.setEnabled(false);
                labelsTableModel.setEditable(false);
                labelsTable.setVisible(false);
                addItem.setEnabled(false);
                removeItem.setEnabled(false);
            }
        }
        catch (MalformedURLException e)
        {
            System.err.println("GuidelineSetInfoPanel: setInfo() info.txt malformed."); //$NON-NLS-1$
            e.printStackTrace();
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            System.err.println("GuidelineSetInfoPanel: setInfo() Failed to init from " + location); //$NON-NLS-1$
        }
        finally
        {
            // Guarantees a model even when reading failed before initLabels ran, so the column
            // setup and later calls have one to work with.
            if (labelsTableModel == null) initLabels(true);
            // Must come after the model is set, because the table's initial model has no columns
            // and getColumn(0) needs the two-column model. The symbol column is capped at 90
            // pixels and cannot be resized.
            TableColumn col = labelsTable.getColumnModel().getColumn(0);
            col.setMaxWidth(90);
            col.setResizable(false);
            
            // Removing first keeps repeated setInfo calls from registering this panel more than
            // once, which would deliver each selection change several times.
            labelsTable.getSelectionModel().removeListSelectionListener(this);
            labelsTable.getSelectionModel().addListSelectionListener(this);
        }
    }

    /**
     * With false, the list is left empty for the caller to fill. The model is created once and
     * reused. setLabels fires no table event, so a reused model announces the change itself.
     */
    private void initLabels(boolean setDefaultLabels)
    {
        Vector labels = new Vector();
        
        // Order matters here: column 0 picks its icon from the row index, so each label's position
        // decides its symbol.
        if (setDefaultLabels)
        {
            labels.add(0, new StatusLabel(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Unchecked"))); // $NON-NLS-1$ //$NON-NLS-2$
            labels.add(1, new StatusLabel(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("OK"))); // $NON-NLS-1$ //$NON-NLS-2$
            labels.add(2, new StatusLabel(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Not_OK"))); // $NON-NLS-1$ //$NON-NLS-2$
            labels.add(3, new StatusLabel(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Return...")));// $NON-NLS-1$ //$NON-NLS-2$
        }
        if (labelsTableModel == null)
        {
            labelsTableModel = new StatusLabelTableModel(labels);
        }
        else
        {
            labelsTableModel.setLabels(labels);
            labelsTableModel.fireTableDataChanged();
        }
        // Setting the same model again changes nothing. Only the first call replaces the table's
        // initial empty model.
        labelsTable.setModel(labelsTableModel);
    }

    /**
     * Saves the info file into the folder specified by <code>dir</code>.
     * <p>
     * An existing info file is overwritten.
     * 
     * @param dir
     *            the directory to save to
     * @throws IOException
     *             Exception thrown if an error occurs while writing to the file.
     */
    public void saveInfo(File dir) throws IOException
    {
        // Without a prior confirm call nothing is written and no error is raised.
        if (!isConfirmed) return;
        
        // A path that is not a directory, including one that does not exist, is logged and skipped
        // rather than thrown.
        if (!dir.isDirectory())
        {
            System.err
                    .println("GuidelineSetInfoPanel: saveInfo() dir is not a directory. Aborting save..."); //$NON-NLS-1$
            return;
        }
        // The type is read from the combo box at save time, so a Design set writes only its name
        // line even if labels remain in the model.
        String type = (String) typeComboBox.getSelectedItem();
        File f = new File(dir, INFO_FILE);
        FileOutputStream fos = new FileOutputStream(f);
        OutputStreamWriter out = new OutputStreamWriter(fos, TextUtils.getDefaultCharset());
        try
        {
            // Writes the format setInfo reads: the name, then for Review one label per line, each
            // line ended with a newline.
            out.write(nameTextField.getText().trim() + "\n"); //$NON-NLS-1$

            if (type.compareToIgnoreCase(REVIEW) == 0)
            {
                Vector labels = labelsTableModel.getLabels();
                for (int i = 0; i < labels.size(); i++)
                {
                    // Column 1 of a StatusLabel returns its text whatever the row, so the index
                    // passed here matters only for column 0. A label left empty by the add button
                    // is written as a blank line.
                    out.write(((StatusLabel) labels.elementAt(i)).getValueAt(i, 1) + "\n"); //$NON-NLS-1$
                }
            }

            out.flush();
        }
        finally
        {
            // Closing the writer also closes the file stream, and it runs even when a write fails.
            out.close();
        }
    }

    private void initComponents()
    {
        nameLabel = new javax.swing.JLabel();
        nameTextField = new javax.swing.JTextField();
        typeLabel = new javax.swing.JLabel();
        typeComboBox = new javax.swing.JComboBox();
        labelsLabel = new javax.swing.JLabel();
        labelsScrollPane = new javax.swing.JScrollPane();
        labelsTable = new javax.swing.JTable();
        // With single selection the first selected row is the only one, which the add and remove
        // handlers rely on.
        labelsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        buttons = new javax.swing.JPanel();
        addItem = new javax.swing.JButton();
        // Client properties that ask look-and-feels supporting them to draw the two buttons as one
        // segmented control. Other look-and-feels ignore them.
        addItem.putClientProperty("JButton.buttonType", "segmentedTextured");
        addItem.putClientProperty("JButton.segmentPosition", "first");
        removeItem = new javax.swing.JButton();
        removeItem.putClientProperty("JButton.buttonType", "segmentedTextured");
        removeItem.putClientProperty("JButton.segmentPosition", "last");

        setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));
        setMinimumSize(new java.awt.Dimension(314, 240));
        nameLabel.setLabelFor(nameTextField);
        ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util");
        nameLabel.setText(bundle.getString("Name:")); // $NON-NLS-1$

        nameTextField.setMinimumSize(new java.awt.Dimension(250, 28));
        typeLabel.setLabelFor(typeComboBox);
        typeLabel.setText(bundle.getString("Type:")); // $NON-NLS-1$

        typeComboBox.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                comboBoxItemChanged(evt);
            }
        });

        labelsLabel.setLabelFor(labelsScrollPane);
        labelsLabel.setText(bundle.getString("Labels:")); // $NON-NLS-1$

        labelsScrollPane.setPreferredSize(new java.awt.Dimension(250, 150));
        labelsTable.setMinimumSize(new java.awt.Dimension(250, 100));
        labelsTable.setPreferredSize(new java.awt.Dimension(250, 125));
        // Typing into a selected cell moves focus into its editor, so a label can be edited by
        // typing straight away.
        labelsTable.setSurrendersFocusOnKeystroke(true);
        labelsScrollPane.setViewportView(labelsTable);

        buttons.setPreferredSize(new java.awt.Dimension(160, 39));
        buttons.setLayout(new javax.swing.BoxLayout(buttons, javax.swing.BoxLayout.X_AXIS));

        addItem.setText("+"); // $NON-NLS-1$
        addItem.setToolTipText(bundle.getString("AddLabel")); // $NON-NLS-1$ //$NON-NLS-2$
        addItem.setFocusable(false);

        addItem.setMinimumSize(new java.awt.Dimension(50, 29));

        addItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                addItemActionPerformed(evt);
            }
        });

        buttons.add(addItem);

        removeItem.setText("-"); // $NON-NLS-1$
        removeItem.setToolTipText(bundle.getString("RemoveLabel")); // $NON-NLS-1$ //$NON-NLS-2$
        // Starts disabled. valueChanged enables it once a removable row is selected.
        removeItem.setEnabled(false);
        removeItem.setFocusable(false);

        removeItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                removeItemActionPerformed(evt);
            }
        });

        buttons.add(removeItem);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        // Two columns: captions on the left, fields on the right. The buttons and label list are
        // indented by 4 pixels, and the combo box, list and name field stretch with the panel.
        layout
                .setHorizontalGroup(layout
                        .createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(
                                layout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .add(
                                                layout.createParallelGroup(
                                                        org.jdesktop.layout.GroupLayout.LEADING).add(
                                                        nameLabel).add(typeLabel).add(labelsLabel))
                                        .addPreferredGap(
                                                org.jdesktop.layout.LayoutStyle.RELATED)
                                        .add(
                                                layout
                                                        .createParallelGroup(
                                                                org.jdesktop.layout.GroupLayout.LEADING)
                                                        .add(
                                                                typeComboBox,
                                                                0,
                                                                266, Short.MAX_VALUE)
                                                        .add(
                                                                layout
                                                                        .createSequentialGroup()
                                                                        .add(4, 4, 4)
                                                                        .add(
                                                                                layout
                                                                                        .createParallelGroup(
                                                                                                org.jdesktop.layout.GroupLayout.LEADING)
                                                                                        .add(
                                                                                                buttons,
                                                                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                                                                                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                                                                        .add(
                                                                                                labelsScrollPane,
                                                                                                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                                                                262,
                                                                                                Short.MAX_VALUE)))
                                                        .add(
                                                                nameTextField,
                                                                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                                266, Short.MAX_VALUE))
                                        .addContainerGap()));
        // Rows run top to bottom as name, type, labels and buttons. The top container gap may grow
        // without limit, so extra height goes above the rows, and there is no bottom gap.
        layout
                .setVerticalGroup(layout
                        .createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(
                                layout.createSequentialGroup().addContainerGap(
                                        org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(
                                                layout.createParallelGroup(
                                                        org.jdesktop.layout.GroupLayout.BASELINE).add(
                                                        nameLabel).add(
                                                        nameTextField,
                                                        org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                                        28,
                                                        org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(
                                                org.jdesktop.layout.LayoutStyle.RELATED)
                                        .add(
                                                layout
                                                        .createParallelGroup(
                                                                org.jdesktop.layout.GroupLayout.LEADING)
                                                        .add(typeLabel)
                                                        .add(
                                                                typeComboBox,
                                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                                                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(
                                                org.jdesktop.layout.LayoutStyle.RELATED)
                                        .add(
                                                layout
                                                        .createParallelGroup(
                                                                org.jdesktop.layout.GroupLayout.LEADING)
                                                        .add(labelsLabel)
                                                        .add(
                                                                labelsScrollPane,
                                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                                                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(
                                                org.jdesktop.layout.LayoutStyle.RELATED)
                                        .add(
                                                buttons,
                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)));
    }

    private void removeItemActionPerformed(java.awt.event.ActionEvent evt)
    {
        // With single selection this array holds at most one index, and it is empty when nothing
        // is selected.
        int[] rows = labelsTable.getSelectedRows();
        if (rows.length > 0 && rows[0] > 2) // keep the first three labels
        {
            labelsTableModel.getLabels().removeElementAt(rows[0]);
            // The Vector was changed directly, so the table only sees the removal through this
            // event.
            labelsTableModel.fireTableDataChanged();
            
            // Dropping the fixed preferred size set in initComponents lets the table size itself
            // to its current row count. revalidate makes the scroll pane pick up that size.
            labelsTable.setPreferredSize(null);
            labelsTable.revalidate();
        }
    }

    private void addItemActionPerformed(java.awt.event.ActionEvent evt)
    {
        int[] rows = labelsTable.getSelectedRows();
        // A new empty label goes just after the selected row when that row is 2 or later, and
        // otherwise at the end. Example: with row 2 selected it is inserted at index 3, while no
        // selection or row 0 or 1 appends it. Once three labels exist it always lands at index 3
        // or beyond, outside the rows remove refuses to delete.
        if (rows.length > 0 && rows[0] >= 2)
        {
            labelsTableModel.getLabels().add(rows[0]+1, new StatusLabel(""));
        }
        else
            labelsTableModel.getLabels().addElement(new StatusLabel(""));
        
        labelsTableModel.fireTableDataChanged();
        
        labelsTable.setPreferredSize(null);
        labelsTable.revalidate();
    }

    /**
     * A blank or whitespace-only name fails and leaves isConfirmed unchanged. Otherwise any open
     * cell edit is committed so the typed text reaches its StatusLabel before saveInfo reads it,
     * and the panel is marked confirmed.
     */
    public boolean confirm()
    {
        if (nameTextField.getText().trim().compareToIgnoreCase("") == 0)
        { // flag that we must have a
            nameTextField.requestFocus(); // name for the guideline set
            return false;
        }
        if (labelsTable.getSelectedRow() != -1) // cell is selected
        {
            TableCellEditor celledit = labelsTable.getCellEditor();
            if (celledit != null) // cell is being edited
                celledit.stopCellEditing();

        }

        this.isConfirmed = true;
        return true;
    }

    public boolean isConfirmed()
    {
        return this.isConfirmed;
    }

    /**
     * Toggles the label widgets to match the type. JComboBox sends a deselect event for the old
     * item before the select event for the new one, and both come here, so the event for the new
     * item decides the final state. The null checks cover the event fired by the constructors'
     * first addItem, before any model exists.
     */
    private void comboBoxItemChanged(java.awt.event.ItemEvent evt)
    {
        String type = (String) evt.getItem();
        if (type.compareToIgnoreCase(REVIEW) == 0)
        {
            labelsLabel.setEnabled(true);
            labelsTable.setEnabled(true);
            if (labelsTableModel != null) labelsTableModel.setEditable(true);
            labelsTable.setVisible(true);
            addItem.setEnabled(true);
            removeItem.setEnabled(true);
        }
        else
        {
            labelsLabel.setEnabled(false);
            labelsTable.setEnabled(false);
            if (labelsTableModel != null) labelsTableModel.setEditable(false);
            labelsTable.setVisible(false);
            addItem.setEnabled(false);
            removeItem.setEnabled(false);
        }
    }

    /**
     * Returns the name as typed, trimmed, without reading or writing the info file.
     */
    public String getGuidelineSetFullName()
    {
        if (nameTextField.getText() != null)
            return nameTextField.getText().trim();
        else
            return "";
    }

    public int getGuidelineSetType()
    {
        // 0 = unknown, 1 = design, 2 = review
        int type = 0;
        // Compares the selection with the same localized strings that filled the combo box,
        // ignoring case.
        String typeLabel = (String) typeComboBox.getSelectedItem();
        if (typeLabel.compareToIgnoreCase(REVIEW) == 0)
        {
            type = 2;
        }
        else if (typeLabel.compareToIgnoreCase(DESIGN) == 0)
        {
            type = 1;
        }
        return type;
    }

    public void valueChanged(ListSelectionEvent e)
    {
        // Skips events sent while a selection is still changing, such as during a mouse drag, and
        // acts once it settles.
        if (e.getValueIsAdjusting()) return;
        
        // In read-only mode the buttons are hidden and the remove button is left as it is.
        if (!isReadOnly)
        {
            // Rows 0 to 2 cannot be removed, matching the guard in removeItemActionPerformed. No
            // selection gives -1, which disables the button.
            if (labelsTable.getSelectedRow() >= 3 )
                removeItem.setEnabled(true);
            else
                removeItem.setEnabled(false);
        }
    }
}
