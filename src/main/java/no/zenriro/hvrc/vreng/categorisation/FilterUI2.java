/*
 * Two-column form editing a FilterParameters supplied by the caller, so the same criteria object
 * can be shared with whoever runs the filter. Type and property are combo boxes, the comparator is
 * a row of radio buttons, and value is an editable combo box so the user can pick a suggested
 * value or type one. Filter and Clear pass their events to the given consumers through
 * LambdaAction.
 */
package no.zenriro.hvrc.vreng.categorisation;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.ui.JComboBoxChoiceBinding;
import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.utils.swing.UIUtils;

public class FilterUI2 extends JPanel {

	public final FilterParameters filterParameters;

	public static void main(String[] args) {
		UIUtils.showComponentInJFrame(new FilterUI2(PropertyOwnerFactory.create(FilterParameters.class),
				(event) -> System.out.println("filter"), (event) -> System.out.println("clear")));
	}

	public FilterUI2(FilterParameters filterParameters, Consumer<ActionEvent> filter, Consumer<ActionEvent> clear) {
		super(new MigLayout("fillx", "[grow 0][]", ""));

		this.filterParameters = filterParameters;

		JComboBox<PropertyChoice> typeBox = new JComboBox<>();
		new JComboBoxChoiceBinding(typeBox, filterParameters.type);
		JComboBox<PropertyChoice> propertyBox = new JComboBox<>();
		new JComboBoxChoiceBinding(propertyBox, filterParameters.property);
		JComboBox<PropertyChoice> comparatorBox = new JComboBox<>();
		new JComboBoxChoiceBinding(comparatorBox, filterParameters.comparator);
		JPanel comparatorRadioButtons = createChoicesRadioButtonsPanel(filterParameters.comparator);
		JComboBox<PropertyChoice> valueBox = new JComboBox<>();
		valueBox.setEditable(true);
		// Editable, so a value outside the suggested choices can be typed in.
		new JComboBoxChoiceBinding(valueBox, filterParameters.value);
		
		

		filterParameters.value.addListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				System.out.println("property change " + filterParameters.value);
			}
		});

		JButton filterButton = new JButton(new LambdaAction("Filter", filter));
		JButton clearButton = new JButton(new LambdaAction("Clear", clear));

		add(new JLabel("Type:"));
		// Minimum and preferred width of 10 keep a long choice from widening the column; growx
		// then stretches the box to the available width.
		add(typeBox, "w 10:10:, growx, wrap");
		add(new JLabel("Property:"));
		add(propertyBox, "w 10:10:, growx, wrap");
		add(new JLabel("Comparator:"));
		add(comparatorRadioButtons, "wrap");
		add(new JLabel("Value:"));
		add(valueBox, "w 10:10:, growx, wrap");
		// skip 1 leaves the label column empty so both buttons sit under the controls, sharing one
		// split cell and one size group.
		add(filterButton, "skip 1, split 2, sizegroup button");
		add(clearButton, "sizegroup button, wrap");

	}

	/**
	 * Wraps the radio buttons in a panel with no insets, so it adds no border spacing inside the
	 * form.
	 */
	static JPanel createChoicesRadioButtonsPanel(Property property) {
		JPanel panel = new JPanel(new MigLayout("fill, insets 0"));
		createChoicesRadioButtons(property).forEach(panel::add);
		return panel;
	}

	/**
	 * Builds one radio button per choice present at call time, all in one ButtonGroup so only one
	 * is selected at once. Clicking a button sets the property to that choice's value, and the
	 * button whose value is the current one starts selected. Later changes to the choice list are
	 * not picked up.
	 */
	static List<JRadioButton> createChoicesRadioButtons(Property property) {
		List<JRadioButton> buttons = new ArrayList<>();
		ButtonGroup buttonGroup = new ButtonGroup();
		for (PropertyChoice propertyChoice : property.getChoices()) {
			JRadioButton rb = new JRadioButton(new AbstractAction(propertyChoice.name) {
				@Override
				public void actionPerformed(ActionEvent e) {
					property.set(propertyChoice.value);
				}
			});
			buttonGroup.add(rb);
			buttons.add(rb);
			if (property.get() == propertyChoice.value) {
				rb.setSelected(true);
			}
		}
		return buttons;
	}

}
