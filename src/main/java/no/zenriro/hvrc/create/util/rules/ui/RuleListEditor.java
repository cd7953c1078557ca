/*
 * Shows a rule set's rules in a table with Add, Remove and Evaluate buttons, either in a panel or
 * in a non-modal dialog built on first request. Clicking a row opens that rule in a RuleEditor
 * dialog, which is positioned relative to this panel the first time only. The editor listens to
 * the rule set for property changes. A name change refreshes both dialog titles, and a readOnly or
 * isLocked change refreshes the button states and the titles. Evaluation runs only after
 * setNeoWorld has supplied a world. getPanelInDialog records the owner frame, and the rule editor
 * dialog is created with whatever owner is recorded at that moment.
 */
package no.zenriro.hvrc.create.util.rules.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleList;
import no.zenriro.hvrc.create.util.rules.RuleSet;
import no.zenriro.hvrc.create.util.rules.RulesI18N;
import no.zenriro.hvrc.create.util.rules.ui.api.RuleSetHandler;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.swing.PopupTriggerHandler;
import no.zenriro.hvrc.utils.swing.UIUtils;

public class RuleListEditor implements PropertyChangeListener
{
    private JFrame owner;
    private RuleSet ruleSet;
    private PropertyEditorListener propertyEditorListener;
    /**
     * destroy sets this public field to null after destroying the editor.
     */
    public RuleEditor ruleEditor;
    private NeoWorld neoWorld;
    private JDialog dialog;
    private JPanel panel;
    private JTable table;
    private JButton add;
    private JButton remove;
    private JButton evaluate;

    /**
     * Stays true until the rule editor dialog has been placed once; later openings leave the
     * dialog wherever it was moved.
     */
    private boolean ruleEditorCalcInitialPos = true;

    public RuleListEditor(RuleSet ruleSet, PropertyEditorListener propertyEditorListener)
    {
        this.ruleSet = ruleSet;
        this.propertyEditorListener = propertyEditorListener;
        initComponents();

        // Registered only after the components exist, because propertyChange touches the buttons
        // and the dialog; destroy removes it again.
        ruleSet.addPropertyChangeListener(this);
    }

    private void initComponents()
    {
        ruleEditor = new RuleEditor(propertyEditorListener);

        // The first column grows and holds the table, and the second column holds the button
        // stack.
        panel = new JPanel(new MigLayout("fill, wrap 1", "[grow][]", "[top]"));

        createRuleTableList();
        JScrollPane ruleTableScrollPane = new JScrollPane(table);

        createButtons();

        // spany 100 lets the table run down beside all the buttons, which are stacked with flowy
        // in cell 1 0.
        panel.add(ruleTableScrollPane, "grow, spany 100");
        panel.add(add, "cell 1 0, flowy, growx");
        panel.add(remove, "cell 1 0, flowy, growx");
        panel.add(evaluate, "cell 1 0, flowy, growx");
    }

    private void createRuleTableList()
    {
        table = new JTable();
        // Single selection is set on the column selection model, while row selection keeps the
        // table's default, so several rows can be selected and removed together.
        table.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The model comes from the rule list held at construction time.
        RuleList.RuleTableModel tableModel = ruleSet.rules.get().getTableModel();
        table.setModel(tableModel);
        table.addMouseListener(new PopupTriggerHandler()
        {
            public void mouseClicked(MouseEvent e)
            {
                super.mouseClicked(e);

                // The row under the pointer is looked up in the rule list by index, so row order
                // is taken to match list order; a null rule opens nothing.
                Rule rule = ruleSet.rules.get().get(table.rowAtPoint(e.getPoint()));
                if (rule != null)
                {
                    showInRuleEditor(rule);
                }
            }

            // Left empty, so a popup trigger on the table does nothing.
            protected void handlePopupTrigger(MouseEvent mouseEvent)
            {
            }
        });

        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        // Turned off after the model is set, so the widths below survive model structure changes
        // instead of the columns being rebuilt; the model must supply at least four columns.
        table.setAutoCreateColumnsFromModel(false);
        table.getColumnModel().getColumn(0).setPreferredWidth(400);
        table.getColumnModel().getColumn(1).setPreferredWidth(150);
        table.getColumnModel().getColumn(2).setPreferredWidth(75);
        table.getColumnModel().getColumn(3).setPreferredWidth(75);

        // Status cells show only a colour, with a green, light gray or red background; this
        // renderer sets no text.
        table.setDefaultRenderer(Rule.Status.class, new DefaultTableCellRenderer()
        {
            public void setValue(Object value)
            {
                Rule.Status status = (Rule.Status)value;
                switch (status)
                {
                    case GREEN:
                        super.setBackground(Color.GREEN);
                        break;
                    case UNKNOWN:
                        super.setBackground(Color.LIGHT_GRAY);
                        break;
                    case RED:
                        super.setBackground(Color.RED);
                        break;
                }
            }
        });
    }

    private void createButtons()
    {
        add = new JButton(RulesI18N.get("Add"));
        add.addActionListener(e -> {

            TreeSet<Class> treeSet = RuleSetHandler.getRuleClassSetSorted();
            JPopupMenu popupMenu = new JPopupMenu();
            for (final Class ruleClass : treeSet)
            {
                Action action = new AbstractAction(ruleClass.getSimpleName())
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        Rule rule = (Rule) PropertyOwnerFactory.create(ruleClass);
                        // New rules go to the top of the list, and row 0 is then selected so that
                        // the selection matches the rule opened in the editor.
                        ruleSet.rules.get().insert(0, rule);
                        table.changeSelection(0, 0, false, false);
                        showInRuleEditor(rule);
                    }
                };
                popupMenu.add(action);
            }
            popupMenu.show(add, 0, add.getHeight());
        });

        remove = new JButton(RulesI18N.get("Remove"));
        remove.addActionListener(e -> {
            List<Rule> list = new ArrayList<>();

            // Rules are collected as objects first and removed in one call, because removing by
            // index one at a time would shift the later rows. For example, with rows 1 and 3
            // selected, removing row 1 first would move row 3's rule to row 2.
            for (int i : table.getSelectedRows())
            {
                list.add(ruleSet.rules.get().get(i));
            }
            ruleSet.rules.get().remove(list.toArray(new Rule[list.size()]));
            // The editor is hidden after any removal, whether or not it was showing a removed
            // rule.
            hideRuleEditor();
        });

        evaluate = new JButton(RulesI18N.get("Evaluate"));
        evaluate.addActionListener(e -> evaluate());

        // Add and Remove need the set to be neither locked nor read-only, while Evaluate only
        // needs it unlocked; propertyChange applies the same rules again.
        add.setEnabled(!ruleSet.isLocked.get() && !ruleSet.readOnly.get());
        remove.setEnabled(!ruleSet.isLocked.get() && !ruleSet.readOnly.get());
        evaluate.setEnabled(!ruleSet.isLocked.get());
    }

    private void showInRuleEditor(Rule rule)
    {
        // May create the editor dialog, using the owner recorded by getPanelInDialog.
        JDialog dialog = ruleEditor.getPanelInDialog(owner);
        ruleEditor.showRuleInEditor(rule);
        // Set after showRuleInEditor, because that call resets the title to the plain editor text.
        dialog.setTitle(getTitleForRuleEditorDialog());

        if (ruleEditorCalcInitialPos)
        {
            // The panel must be showing on screen, as it is when its table is clicked. For
            // example, a panel at (100, 200) sized 600x400 places the dialog at (130, 220), 5% in
            // from the panel's top left corner.
            Point loc = panel.getLocationOnScreen();
            Dimension dim = panel.getSize();
            dialog.setLocation((int) (loc.x + dim.width * 0.05f), (int) (loc.y + dim.height * 0.05f));
            ruleEditorCalcInitialPos = false;
        }
        dialog.setVisible(true);
    }

    private void hideRuleEditor()
    {
        // Creates the dialog if none exists yet, so hiding always has a dialog to act on.
        JDialog dialog = ruleEditor.getPanelInDialog(owner);

        dialog.setVisible(false);
    }

    /**
     * With no world set through setNeoWorld nothing is evaluated, and the message is printed only
     * when CREATEVersion.DEBUG is set.
     */
    public void evaluate()
    {
        if (neoWorld != null)
        {
            ruleSet.rules.get().evaluateInSwingWorker(neoWorld, true);
            // Redraws the table, including the status colours.
            table.repaint();
        }
        else
        {
            if (CREATEVersion.DEBUG)
                System.err.println("NeoWorld NOT SET: Could not evaluate rules.");
        }
    }

    public JPanel getPanel()
    {
        return panel;
    }

    /**
     * The owner is recorded on every call, but the dialog is built only once, with the first
     * owner. On 1920x1080 the preferred size is 576x324, which is 30% of each dimension.
     */
    public JDialog getPanelInDialog(JFrame owner)
    {
        this.owner = owner;
        if (dialog == null)
        {
            dialog = new JDialog(owner, false);
            dialog.setTitle(getTitleForDialog());
            dialog.getContentPane().add(getPanel());

            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            int x = (int) (screenSize.getWidth() * 0.30f);
            int y = (int) (screenSize.getHeight() * 0.30f);

            dialog.setPreferredSize(new Dimension(x, y));
            dialog.pack();

            UIUtils.hideDialogOnEsc(dialog);
        }

        return dialog;
    }

    public void setNeoWorld(NeoWorld neoWorld)
    {
        this.neoWorld = neoWorld;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // A name change is handled only once the list dialog exists, and it also refreshes the
        // rule editor dialog's title, creating that dialog if needed.
        if (evt.getSource() == ruleSet.name && dialog != null)
        {
            dialog.setTitle(getTitleForDialog());
            ruleEditor.getPanelInDialog(owner).setTitle(getTitleForRuleEditorDialog());
        }
        else if (evt.getSource() == ruleSet.readOnly || evt.getSource() == ruleSet.isLocked)
        {
            add.setEnabled(!ruleSet.isLocked.get() && !ruleSet.readOnly.get());
            remove.setEnabled(!ruleSet.isLocked.get() && !ruleSet.readOnly.get());

            evaluate.setEnabled(!ruleSet.isLocked.get());

            // Titles show the read-only and locked markers, so they must follow these flags as
            // well.
            updateTitles();
        }
    }

    /**
     * The list dialog title is updated only if that dialog exists, whereas the rule editor dialog
     * is created if absent so that its title always follows the rule set state.
     */
    private void updateTitles()
    {
        if (dialog != null)
        {
            dialog.setTitle(getTitleForDialog());
        }
        ruleEditor.getPanelInDialog(owner).setTitle(getTitleForRuleEditorDialog());

    }

    private String getTitleForDialog()
    {
        // Example: a set named Walls that is read-only and not locked gives the editor text, then
        // " - Walls", then the read-only text in brackets.
        return RulesI18N.get("Rule_List_Editor")
                + " - "
                + ruleSet.name.get()
                + ((ruleSet.readOnly.get()) ? " [" + RulesI18N.get("Read_Only") + "]" : "")
                + ((ruleSet.isLocked.get()) ? " [" + RulesI18N.get("Locked") + "]" : "");
    }

    private String getTitleForRuleEditorDialog()
    {
        // Built the same way as the list title, but with the rule editor text in front.
        return RulesI18N.get("Rule_Editor")
                + " - "
                + ruleSet.name.get()
                + ((ruleSet.readOnly.get()) ? " [" + RulesI18N.get("Read_Only") + "]" : "")
                + ((ruleSet.isLocked.get()) ? " [" + RulesI18N.get("Locked") + "]" : "");
    }

    /**
     * Unregisters from the rule set first, so no property change reaches the editor while it is
     * being torn down. After this call the fields are null and the instance cannot be used again.
     */
    public void destroy()
    {
        ruleSet.removePropertyChangeListener(this);
        // An empty model replaces the rule list's model so that the table no longer refers to it.
        table.setModel(new DefaultTableModel());

        for (MouseListener listener: table.getMouseListeners())
        {
            table.removeMouseListener(listener);
        }
        table = null;

        for (ActionListener listener: add.getActionListeners())
        {
            add.removeActionListener(listener);
        }
        for (ActionListener listener: remove.getActionListeners())
        {
            remove.removeActionListener(listener);
        }
        for (ActionListener listener: evaluate.getActionListeners())
        {
            evaluate.removeActionListener(listener);
        }

        ruleSet = null;
        neoWorld = null;

        ruleEditor.destroy();
        ruleEditor = null;

        panel.removeAll();
        panel.revalidate();

        if (dialog != null)
        {
            if (dialog.isVisible()) dialog.setVisible(false);
            dialog.dispose();
        }
    }
}
