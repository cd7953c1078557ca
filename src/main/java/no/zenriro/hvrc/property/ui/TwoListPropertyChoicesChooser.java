/*
 * Offers a subset of choices through a two-list dialog. The left list holds the choices from in
 * that are not already selected, and the right list holds the current selection. After OK, the
 * items in the right list as the panel returns them become the new PropertyChoices; cancelling or
 * closing the dialog gives null. main opens the dialog with sample data.
 */
package no.zenriro.hvrc.property.ui;

import java.awt.Component;
import java.util.List;

import javax.swing.JOptionPane;

import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.PropertyI18N;
import no.zenriro.hvrc.utils.swing.TwoListSelectionPanel;

public class TwoListPropertyChoicesChooser implements PropertyChoicesChooser {

    public static void main(String[] args) {
        PropertyChoices all = new PropertyChoices()
                .add(new PropertyChoice("Bly", "Lead"))
                .add(new PropertyChoice("Vann", "Water"))
                .add(new PropertyChoice("Betong", "Concrete"))
                .add(new PropertyChoice("Stal", "Steel"));
        PropertyChoices chosen = new PropertyChoices()
                .add(new PropertyChoice("Bly", "Lead"))
                .add(new PropertyChoice("Stal", "Steel"));

        PropertyChoices result = new TwoListPropertyChoicesChooser().choose(null, chosen, all, "Choose isotopes");
        System.out.println("new selection: " + result);
        System.exit(0);
    }

    @Override
    public PropertyChoices choose(Component parent, PropertyChoices selected, PropertyChoices in, String title) {
        // The selected list is passed whole, so a selected choice that is missing from in still
        // appears on the right.
        List<PropertyChoice> unselected = in.removeAll(selected).toList();
        TwoListSelectionPanel pnl = new TwoListSelectionPanel(
                unselected,
                selected.toList(),
                PropertyI18N.get("Available:"),
                PropertyI18N.get("Selected:")
        );
        int res = JOptionPane.showConfirmDialog(parent, pnl, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);
        if (res == JOptionPane.OK_OPTION) {
            return new PropertyChoices(pnl.getRightItems());
        } else {
            return null;
        }
    }
}
