/*
 * Edits a Tuple3i property as three integer fields, X, Y and Z, inside a collapsible pane. Each
 * field is a NumberEditor backed by an inner IntegerUser that holds its axis index, reads its
 * component from the property, parses text as an int and turns edits into adjust or change
 * requests. A property change refreshes all three fields and the enabled state.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.utils.swing.collapse.HasCollapsableChildren;

import org.jogamp.vecmath.Tuple3i;

public class TupleiEditor extends EditorPanel implements PropertyChangeListener, PropertyEditor, HasCollapsableChildren  {
	private PropertyEditorListener listener;
	private Property<Tuple3i> property;
	private IntegerUser x, y, z;
	private final CollapsablePane collapsablePane;

	public TupleiEditor(final PropertyEditorListener listener, Property<Tuple3i> property) {
		this.listener = listener;
		this.property = property;
		x = new IntegerUser(0);
		y = new IntegerUser(1);
		z = new IntegerUser(2);
		property.addWeakListener(this);
		CollapsableHeader collapsableHeader = new CollapsableHeader(property.getDisplayName());
		collapsableHeader.setOpaque(false);
		JPanel contentPanel = new CollapsablePanes();
		contentPanel.add(x.integerEditor);
		contentPanel.add(y.integerEditor);
		contentPanel.add(z.integerEditor);
		collapsablePane = new CollapsablePane(collapsableHeader, contentPanel, true);
		setLayout(new BorderLayout());
		add(collapsablePane, BorderLayout.CENTER);
	}
	
	/** The EditorPanel will remove this editor from the property */
	public void removeListeners() {
		property.removeListener(this);
	}
	
	/** Returns itself because this actually is the UI component */
	public JComponent getEditorUI() {
		return this;
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		Tuple3i tuple3i = property.get();
		x.integerEditor.setValue(tuple3i.x);
		y.integerEditor.setValue(tuple3i.y);
		z.integerEditor.setValue(tuple3i.z);
		setEnabled(!property.isReadOnly());
	}
	
	/**
	 * Returns "true" while expanded and "false" while collapsed; restoring collapses only on
	 * "false".
	 */
	public Object saveCollapsedState() {
		return "" + !collapsablePane.isCollapsed();
	}

	public void restoreCollapsedState(Object restoreObject) {
		collapsablePane.setCollapsed("false".equals(restoreObject));
	}
	
	class IntegerUser implements NumberEditor.User {
		NumberEditor integerEditor;
		int i;
		IntegerUser(int i) {
			this.i = i;
			integerEditor = new NumberEditor(this);
		}
		
		/**
		 * The fetched tuple takes the new axis value in place, and a copy from the property type
		 * takes the old one. For example, changing z from 4 to 7 on (0,1,4) passes (0,1,7) and
		 * (0,1,4). Adjust requests are dropped when both are equal, but change requests are sent
		 * even then.
		 */
		public void set(Number d, Number oldValueOnThisAxis, boolean adjusting) {
			Tuple3i tuple3i = property.get();
			Tuple3i newValues = (Tuple3i)property.getPropertyType().newInstance();
			newValues.set(tuple3i);
			if (i == 0) {
				tuple3i.x = d.intValue();
				newValues.x = oldValueOnThisAxis.intValue();
			} else if (i == 1) {
				tuple3i.y = d.intValue();
				newValues.y = oldValueOnThisAxis.intValue();
			} else {
				tuple3i.z = d.intValue();
				newValues.z = oldValueOnThisAxis.intValue();
			}
			if (adjusting) { 
				if (!tuple3i.equals(newValues)) {
					listener.requestPropertyAdjust(property, tuple3i, newValues);
				}
			} else {
				listener.requestPropertyChange(property, tuple3i, newValues);
			}
		}
	
		public Number get() {
			Tuple3i tuple3i = property.get();
			if (i == 0) return tuple3i.x;
			if (i == 1) return tuple3i.y;
			return tuple3i.z;
		}
	
		public boolean isReadOnly() {
			return property.isReadOnly();
		}
	
		/**
		 * Steps the value by delta as an integer, so 5 with delta -1 gives 4; a fractional input
		 * is truncated by intValue first.
		 */
		public Number mutate(Number i, int delta) {
			return i.intValue() + delta;
		}
		
		public JLabel createLabel() {
			String name = "Z";
			if (i == 0) name = "X"; else if (i == 1) name = "Y";
			return PropertyEditorUI.createLabel(name, Integer.class);
		}
		
		public JTextField createInput() {
			return PropertyEditorUI.createInput();
		}
		
		/**
		 * Text that is not a whole decimal number within int range throws NumberFormatException.
		 */
		public Number parse(String text) throws NumberFormatException {
			return Integer.parseInt(text);
		}
	}	
}
