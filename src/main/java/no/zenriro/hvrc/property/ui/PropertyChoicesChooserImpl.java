/*
 * Shows a modal OK/Cancel dialog with one checkbox per choice, so the user can pick a subset.
 * Helper builds two wrapping grids: the currently selected choices on top and the remaining ones
 * below. Each grid is sorted by name and sized to a cell size the two share. Select All and Select
 * None act on every checkbox in both grids. On OK the checked choices become the result, and
 * cancelling returns null.
 */
package no.zenriro.hvrc.property.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.PropertyI18N;

public class PropertyChoicesChooserImpl implements PropertyChoicesChooser {

    /**
     * Demo entry point that opens the dialog with sample data, prints the result and exits.
     */
    public static void main(String[] args) {
        PropertyChoices all = new PropertyChoices()
                .add(new PropertyChoice("Bly", "Lead"))
                .add(new PropertyChoice("Vann", "Water"))
                .add(new PropertyChoice("Betong", "Concrete"))
                .add(new PropertyChoice("Stal", "Steel"));
        PropertyChoices chosen = new PropertyChoices()
                .add(new PropertyChoice("Bly", "Lead"))
                .add(new PropertyChoice("Stal", "Steel"));

        PropertyChoices result = new PropertyChoicesChooserImpl().choose(null, chosen, all, "Choose isotopes");
        System.out.println("new selection: " + result);
        System.exit(0);
    }

    @Override
    public PropertyChoices choose(Component parent, PropertyChoices selected, PropertyChoices in, String title) {
        return new Helper(parent, selected, in).choose(title);
    }


    /**
     * Holds the state of one dialog session; a new Helper is created for each choose call, so
     * checkbox state never carries over.
     */
    class Helper {

        private final Component parent;

        private final AutomaticWrapGridPanel selectedPanel = new AutomaticWrapGridPanel();
        private final AutomaticWrapGridPanel unselectedPanel = new AutomaticWrapGridPanel();
        private final Set<PropertyChoice> selectedSet = new HashSet<>();
        /**
         * Maps each shown choice to its checkbox; it is the only source read when building the
         * result.
         */
        private final Map<PropertyChoice, JCheckBox> checkBoxes = new HashMap<>();
        private final JPanel pnl;

        Helper(Component parent, PropertyChoices selected, PropertyChoices in) {
            this.parent = parent;
            // Filled before the lists are trimmed and sorted, so addCheckBox can tick exactly the
            // choices that were selected on entry.
            selectedSet.addAll(selected.toList());
            in = in.removeAll(selected);
            // Together with the removeAll above, this leaves each choice in only one grid, and
            // both grids sorted by name.
            selected = selected.sortOnName();
            in = in.sortOnName();

            addCheckBoxes(selectedPanel, selected);
            addCheckBoxes(unselectedPanel, in);

            selectedPanel.calculateAndSetMaxDim();
            unselectedPanel.calculateAndSetMaxDim();
            // Both grids get the larger width and the larger height, so their cells line up; for
            // example, maxima of 80x20 and 120x18 give 120x20 to both.
            Dimension maxDim = new Dimension(
                    Math.max(selectedPanel.maxDim.width, unselectedPanel.maxDim.width),
                    Math.max(selectedPanel.maxDim.height, unselectedPanel.maxDim.height));
            selectedPanel.maxDim = maxDim;
            unselectedPanel.maxDim = maxDim;

            // One column per 20 entries of the longer list, clamped to 1..10: 10 entries give 0,
            // raised to 1; 45 give 2; 300 give 15, cut to 10.
            int columns = Math.max(1, Math.min(10, Math.max(selected.size(), in.size()) / 20));
            selectedPanel.setSizeFromColumns(columns);
            unselectedPanel.setSizeFromColumns(columns);

            pnl = new JPanel(new MigLayout("ins 0, gap unrel"));
            pnl.add(new JButton(new AbstractAction(PropertyI18N.get("Select_All")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    for (JCheckBox chk : checkBoxes.values()) chk.setSelected(true);
                }
            }), "");
            pnl.add(new JButton(new AbstractAction(PropertyI18N.get("Select_None")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    for (JCheckBox chk : checkBoxes.values()) chk.setSelected(false);
                }
            }), "wrap");
            // A grid is added only if it has entries, so an empty section takes no space.
            if (!selected.isEmpty()) {
                pnl.add(selectedPanel, "span 2, wrap");
            }
            if (!in.isEmpty()) {
                pnl.add(unselectedPanel, "span 2, wrap");
            }
        }

        private PropertyChoices choose(String title) {
            // showConfirmDialog blocks until the dialog closes; closing the window returns a value
            // other than OK_OPTION and so yields null.
            int res = JOptionPane.showConfirmDialog(parent, pnl, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);
            if (res == JOptionPane.OK_OPTION) {
                List<PropertyChoice> new_selected = new ArrayList<>();
                // The result follows HashMap iteration order, not the sorted display order.
                for (Map.Entry<PropertyChoice, JCheckBox> entry : checkBoxes.entrySet()) {
                    if (entry.getValue().isSelected()) {
                        new_selected.add(entry.getKey());
                    }
                }
                return new PropertyChoices(new_selected);
            } else {
                return null;
            }
        }

        private void addCheckBoxes(JPanel pnl, PropertyChoices choices) {
            for (PropertyChoice c : choices) {
                addCheckBox(pnl, c);
            }
        }

        private void addCheckBox(JPanel pnl, PropertyChoice choice) {
            // A checkbox starts ticked only when its choice was in the initial selection.
            JCheckBox chk = new JCheckBox(choice.name, selectedSet.contains(choice));
            checkBoxes.put(choice, chk);
            pnl.add(chk);
        }
    }
}
