/*
 * Dialog that collects what the Add Component action needs: a fully qualified class name, and
 * whether the new component goes onto an existing simulation object picked from a combo box or
 * onto a new one. Pressing OK passes the dialog itself, as the event source, to the listener given
 * at construction, which reads the choices back through the three getters. Cancel or Escape
 * disposes the dialog without notifying anyone.
 */
package no.zenriro.hvrc.vred.debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public class AddComponentDialog extends JDialog {
    private ActionListener listener;
    private JRadioButton addToExisting = new JRadioButton(VREditorI18N.get("Add_to_existing_object"));
    private JRadioButton addToNew = new JRadioButton(VREditorI18N.get("Add_to_new_simulation_object"));
    private JTextField className = new JTextField("no.zenriro.hvrc.kblayout.manikin.JointAdjuster"); //TODO:make option
    private JComboBox selection = new JComboBox();

    public AddComponentDialog(Editor editor, boolean modal, ActionListener listener) {
        super(editor.getFrame(), modal);
        this.listener = listener;
        // Components are laid out and packed first, so centring on the frame uses the dialog's
        // final size.
        initComponents();
        setLocationRelativeTo(editor.getFrame());
        List objects = editor.getWorld().getAllSimulationObjects();
        // The combo lists every simulation object in the world, copied into a Vector as the model
        // constructor requires.
        selection.setModel(new DefaultComboBoxModel(new Vector(objects)));
        // Preselect the object that owns the last selected item when that item is a simulation
        // part; otherwise the combo keeps its model's default selection.
        Object last = editor.getSelection().getLast();
        if (last instanceof SimulationBase) {
            selection.setSelectedItem(((SimulationBase) last).getSimulationObject());
        }
    }

    /**
     * Null when the world has no simulation objects.
     */
    public SimulationObject getSimulationObject() {
        return (SimulationObject) selection.getSelectedItem();
    }

    public String getClassName() {
        return className.getText();
    }

    public boolean addToExisting() {
        return addToExisting.isSelected();
    }

    private void initComponents() {
        ButtonGroup b = new ButtonGroup();
        b.add(addToExisting);
        b.add(addToNew);
        // The two radio buttons exclude each other, and adding to an existing object is the
        // default.
        addToExisting.setSelected(true);

        final JButton cancel = new JButton(new AbstractAction(VREditorI18N.get("Cancel")) {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        final JButton ok = new JButton(new AbstractAction(VREditorI18N.get("OK")) {
            public void actionPerformed(ActionEvent e) {
                // The listener is notified before dispose, so it reads the choices while the
                // dialog is still open.
                listener.actionPerformed(new ActionEvent(AddComponentDialog.this, 0, "AddComponent"));
                dispose();
            }
        });
        ok.setName("ok");
        // Two columns, the second growing; the last row is bottom-aligned, and "wrap push" on the
        // radio row pushes the button row down to it.
        getContentPane().setLayout(new MigLayout("fill", "[][grow]", "[][][][][align bottom]"));
        add(new JLabel(VREditorI18N.get("Class_Name")), "spanx3, wrap");
        add(className, "spanx 3, growx, wrap");
        add(addToExisting, "");
        add(selection, "growx, spanx 2, wrap");
        add(addToNew, "spanx 3, wrap push");
        // The tags let MigLayout order OK and Cancel by platform convention.
        add(ok, "skip 1, split2, tag ok");
        add(cancel, "tag cancel");
        UIUtils.bindEscAndEnterToOkAndCancel(getRootPane(), ok, cancel);
        pack();
        // Keeps the window from being shrunk below its packed size.
        setMinimumSize(getPreferredSize());
    }

}
