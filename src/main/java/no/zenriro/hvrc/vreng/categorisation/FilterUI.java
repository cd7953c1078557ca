/*
 * Swing panel laid out as a four-column grid: a row of labels, a row of controls bound to its own
 * FilterParameters, and a row with Filter and Clear buttons that forward their events to the two
 * listeners passed in. Because filterParameters is created here, callers read the chosen criteria
 * from that field.
 */
package no.zenriro.hvrc.vreng.categorisation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.ui.JComboBoxChoiceBinding;
import no.zenriro.hvrc.property.ui.JTextFieldStringBinding;
import no.zenriro.hvrc.utils.swing.UIUtils;

public class FilterUI extends JPanel {
	
	public final FilterParameters filterParameters = PropertyOwnerFactory.create(FilterParameters.class);
	
	public static void main(String[] args) {
		// Runs the panel alone in a frame, with listeners that only print, for trying the layout.
		UIUtils.showComponentInJFrame(new FilterUI((event) -> System.out.println("filter"), (event) -> System.out.println("clear")));
	}
	
	public FilterUI(ActionListener filter, ActionListener clear) {
		// The first two columns share any extra width equally; the comparator and value columns do
		// not grow.
		super(new MigLayout("fillx", "[grow 100][grow 100][grow 0][grow 0]", ""));
		
		
		JComboBox<PropertyChoice> typeBox = new JComboBox<>();
		new JComboBoxChoiceBinding(typeBox, filterParameters.type);
		JComboBox<PropertyChoice> propertyBox = new JComboBox<>();
		new JComboBoxChoiceBinding(propertyBox, filterParameters.property);
		JComboBox<PropertyChoice> comparatorBox = new JComboBox<>();
		new JComboBoxChoiceBinding(comparatorBox, filterParameters.comparator);
		JTextField valueBox = new JTextField();
		new JTextFieldStringBinding(valueBox, filterParameters.value);
		JButton filterButton = new JButton(new AbstractAction("Filter") {
			@Override
			public void actionPerformed(ActionEvent e) {
				filter.actionPerformed(e);
			}
		});
		JButton clearButton = new JButton(new AbstractAction("Clear") {
			@Override
			public void actionPerformed(ActionEvent e) {
				clear.actionPerformed(e);
			}
		});
		
		add(new JLabel("Type:"));
		add(new JLabel("Property:"));
		add(new JLabel("Comparator:"));
		add(new JLabel("Value:"), "Wrap");
		add(typeBox, "growx, w 50:50:");
		add(propertyBox, "growx, w 50:50:");
		add(comparatorBox, "growx, w 50:50:");
		add(valueBox, "growx, w 50:50:, wrap");
		// The Filter button spans the first three columns split into two cells, so Clear sits
		// beside it; sizegroup gives both buttons the same size.
		add(filterButton, "span 3, split 2, sizegroup button");
		add(clearButton, "sizegroup button, wrap");
		
	}

}
