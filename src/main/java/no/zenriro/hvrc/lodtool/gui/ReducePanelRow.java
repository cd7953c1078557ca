package no.zenriro.hvrc.lodtool.gui;

import com.trapezium.chisel.ChiselDescriptor;
import com.trapezium.chisel.ChiselSet;
import com.trapezium.chisel.IntegerConstraints;
import com.trapezium.chisel.OptionHolder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One row per chisel: a title checkbox plus, when the descriptor has options, an indented checkbox
 * or spinner for each boolean or int option.
 */
public class ReducePanelRow extends JPanel {
    /**
     * Stays 0 when the descriptor has no option holder, so optionArray and labels stay null.
     */
    private int numOptions = 0;

    // Important Objects
    private ChiselDescriptor cd;
    private OptionHolder oh;

    // GUI Components
    private JCheckBox title;
    private JComponent[] optionArray;
    private JLabel[] labels = null;

    public ReducePanelRow(ChiselSet cs, int index, boolean initialState) {
	this(cs.getEntry(index), initialState);
    }

    public ReducePanelRow(ChiselSet cs, int index) {
	this(cs.getEntry(index), false);
    }

    public ReducePanelRow(ChiselDescriptor cd) {
	this(cd, false);
    }

    public ReducePanelRow(ChiselDescriptor cd, boolean initialState) {
	this.cd = cd;

	oh = cd.getOptionHolder();
	if (oh != null) {
	    numOptions = oh.getNumberOptions();
	}

	makeGUI(initialState);
    }

    void makeGUI(boolean initialState) {
	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

	title = new JCheckBox(cd.getShortDescription(), initialState);
	title.addItemListener(new ItemListener() {
	    public void itemStateChanged(ItemEvent e) {
		// isEnabled() here is this row's override and reads the title checkbox, so checking the
		// title activates its options and unchecking greys them out.
		setActiveOptions(isEnabled());
	    }
	});

	title.setAlignmentX(LEFT_ALIGNMENT);
	add(title, BorderLayout.NORTH);

	if (numOptions > 0) {
	    JPanel holder = new JPanel(new GridLayout(numOptions, 1));
	    Vector nodeLabels = new Vector();
	    optionArray = new JComponent[numOptions];

	    for (int i = 0; i < numOptions; i++) {
		JPanel row = new JPanel(new BorderLayout());
		row.setPreferredSize(new Dimension(100, 30));
		Dimension spacing = new Dimension(20, 0);

		// Only "boolean" and "int" option classes get a component; for any other class the slot in
		// optionArray stays null.
		if (oh.getOptionClass(i).getName().equals("boolean")) {
		    row.add(new Box.Filler(spacing, spacing, spacing),
			    BorderLayout.WEST);

		    // Option values arrive as strings; anything other than exactly "true" starts
		    // unchecked.
		    String oValue = (String) oh.getOptionValue(i);
		    boolean curVal = oValue.equals("true");

		    JCheckBox cb = new JCheckBox(oh.getOptionLabel(i), curVal);
		    optionArray[i] = cb;
		    cb.setAlignmentX(LEFT_ALIGNMENT);
		    row.add(cb, BorderLayout.CENTER);
		} else if (oh.getOptionClass(i).getName().equals("int")) {
		    row.add(new Box.Filler(spacing, spacing, spacing),
			    BorderLayout.WEST);

		    // Must parse as an int, or building the row throws NumberFormatException.
		    String oValue = (String) oh.getOptionValue(i);

		    JLabel newLabel = new JLabel(oh.getOptionLabel(i));
		    // Only int options add labels; boolean options show their text on their own checkbox.
		    nodeLabels.add(newLabel);
		    newLabel.setAlignmentX(LEFT_ALIGNMENT);
		    row.add(newLabel, BorderLayout.CENTER);

		    LODToolSpinner spinner = new LODToolSpinner((IntegerConstraints) oh
			    .getOptionConstraints(i), Integer.parseInt(oValue));

		    optionArray[i] = spinner;
		    spinner.setAlignmentX(RIGHT_ALIGNMENT);
		    row.add(spinner, BorderLayout.EAST);
		}

		holder.add(row);
	    }

	    Dimension prefSize = new Dimension(holder.getPreferredSize());
	    Dimension minSize = new Dimension(prefSize);

	    // Width is capped at 750 and may shrink to 0, while height stays at the preferred height
	    // so rows don't stretch vertically.
	    prefSize.setSize(750.0, prefSize.getHeight());
	    minSize.setSize(0, minSize.getHeight());

	    holder.setMaximumSize(prefSize);
	    holder.setMinimumSize(minSize);
	    add(holder, BorderLayout.CENTER);

	    labels = new JLabel[nodeLabels.size()];
	    for (int i = 0; i < nodeLabels.size(); i++) {
		labels[i] = (JLabel) nodeLabels.elementAt(i);
	    }
	}
    }

    /*
     * Should return the number of options included in this node
     * 
     */
    public int getNumberOptions() {
	return numOptions;
    }

    /*
     * If index is valid int, return the value of the option's component: an
     * Integer for a spinner, a Boolean for a checkbox. Otherwise returns null.
     */
    public Object getValue(int index) {
	if ((numOptions == 0) || (index >= numOptions) || (index < 0)) {
	    return null;
	}

	JComponent o = optionArray[index];
	if (o instanceof LODToolSpinner) {
	    return new Integer(((LODToolSpinner) o).getValue());
	} else if (o instanceof JCheckBox) {
	    return new Boolean(((JCheckBox) o).isSelected());
	}

	return null;
    }

    /**
     * Allow a configuration to be set
     * 
     * @param index
     * @param val
     */
    public void setValue(int index, Object val) {
	if ((numOptions == 0) || (index >= numOptions) || (index < 0)) {
	    return;
	}

	JComponent o = optionArray[index];
	// A value whose type doesn't match the component at that index is silently ignored.
	if (val instanceof Boolean && o instanceof JCheckBox) {
	    ((JCheckBox) o).setSelected(((Boolean) val).booleanValue());
	} else if (val instanceof Integer && o instanceof LODToolSpinner) {
	    try {
		// Out-of-range values and any failure setting the spinner are dropped, leaving the spinner
		// unchanged.
		int value = adaptIntValue(index, ((Integer) val).intValue());
		((LODToolSpinner) o).setValue(value);
	    } catch (Exception e) {
		// ignore out of range values
	    }
	}
    }

    /**
     * @return A String representation of a node's Title
     */
    public String getTitle() {
	return cd.getShortDescription();
    }

    /**
     * Returns the label for the node's option if index < numOptions. Otherwise
     * returns an empty String
     * 
     * @param index
     * @return the title of the option
     */
    public String getOptionTitle(int index) {
	if ((numOptions == 0) || (index >= numOptions) || (index < 0)) {
	    return "";
	}

	return oh.getOptionLabel(index);
    }

    /**
     * @return true if a given node's checkbox is checked
     */
    public boolean isEnabled() {
	return title.isSelected();
    }

    /**
     * Checks or unchecks the node's checkbox
     */
    public void setEnabled(boolean b) {
	title.setSelected(b);
    }

    /**
     * This is called from the top of the hierarchy to enable/disable objects
     * 
     * @param enable
     *            parameter to enable/disable objects
     */
    public void setActive(boolean enable) {
	title.setEnabled(enable);
	// Options are active only when the whole panel is active and this row's title is checked.
	setActiveOptions(enable && isEnabled());
    }

    /**
     * This is called to enable/disable options
     * 
     * @param enable
     *            parameter to enable/disable options
     */
    protected void setActiveOptions(boolean enable) {
	if (optionArray == null) {
	    return;
	}
	for (int i = 0; i < optionArray.length; i++) {
	    if (optionArray[i] != null) {
		optionArray[i].setEnabled(enable);
	    }
	}
	if (labels == null) {
	    return;
	}
	for (int i = 0; i < labels.length; i++) {
	    labels[i].setEnabled(enable);
	}
    }

    /**
     * Rounds to the nearest allowed step from the minimum, with a tie going down. With minimum 0
     * and increment 10: 17 gives 20, 13 gives 10, 15 gives 10. Throws when the value lies outside
     * [minimum, maximum].
     */
    private int adaptIntValue(int index, int value) throws Exception {
	IntegerConstraints opt = (IntegerConstraints) oh
		.getOptionConstraints(index);
	if (value < opt.getMinimum() || value > opt.getMaximum()) {
	    throw new Exception("Integer value out of range...");
	}

	int diff = (value - opt.getMinimum()) % opt.getIncrement();

	if (diff == 0) {
	    return value;
	} else if (diff > opt.getIncrement() / 2) {
	    return value - diff + opt.getIncrement();
	} else {
	    return value - diff;
	}
    }
}
