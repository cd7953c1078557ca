/*
 * Edits a Tuple3f property as three float fields in one row beside a single name label. Each field
 * is a NumberEditor backed by an inner FloatUser that holds its axis index, reads its component
 * from the property and sends adjust or change requests to the listener. A null property value is
 * shown as zeros, and when it is edited a fresh tuple from the property type is used instead.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.swing.UIUtils;

import org.jogamp.vecmath.Tuple3f;

public class TupleEditor extends EditorPanel implements PropertyChangeListener, PropertyEditor {
	private PropertyEditorListener listener;
	private Property<Tuple3f> property;
	private FloatUser x, y, z;

	public TupleEditor(final PropertyEditorListener listener, Property<Tuple3f> property) {
		this.listener = listener;
		this.property = property;
		x = new FloatUser(0);
		y = new FloatUser(1);
		z = new FloatUser(2);
		property.addWeakListener(this);
		JLabel name = PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new GridLayout(1, 3));
		contentPanel.add(x.floatEditor);
		contentPanel.add(y.floatEditor);
		contentPanel.add(z.floatEditor);
		setLayout(new PropertyLayout());
		add(name);
		add(contentPanel);
	}
	
	/**
	 * Does nothing, since this editor has no collapsible pane.
	 */
	public void setCollapsed(boolean collapsed) {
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
		// Field updates and the enabled state are applied on the Swing event thread; a null tuple
		// shows 0 on each axis.
		UIUtils.invokeInEDT(() -> {
			Tuple3f tuple3f = property.get();
			x.floatEditor.setValue(tuple3f == null ? 0f : tuple3f.x);
			y.floatEditor.setValue(tuple3f == null ? 0f : tuple3f.y);
			z.floatEditor.setValue(tuple3f == null ? 0f : tuple3f.z);
			setEnabled(!property.isReadOnly());
		});
	}
	
	class FloatUser implements NumberEditor.User {
		NumberEditor floatEditor;
		int i;
		FloatUser(int i) {
			this.i = i;
			floatEditor = new NumberEditor(this);
			// Replaces the NumberEditor's own layout with a BorderLayout so the padded axis label
			// sits at the left and the input fills the rest.
			BorderLayout layout = new BorderLayout();
			floatEditor.setLayout(layout);
			floatEditor.name.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
			layout.addLayoutComponent(floatEditor.name, BorderLayout.WEST);
			layout.addLayoutComponent(floatEditor.value, BorderLayout.CENTER);
		}
	
		/**
		 * Axis 0 is x, 1 is y and anything else is z. The fetched tuple, or a new one if the
		 * property holds null, takes the new axis value in place, while a copy takes the old one.
		 * For example, editing y from 2 to 5 on (1,2,3) passes (1,5,3) and (1,2,3). Both adjust
		 * and change requests are sent only when the two tuples differ.
		 */
		public void set(Number i, Number oldValueOnThisAxis, boolean adjusting) {
			Tuple3f tuple3f = property.get();
			Tuple3f newValue = (Tuple3f)property.getPropertyType().newInstance();
			if (tuple3f != null)
				newValue.set(tuple3f);
			else
				tuple3f = (Tuple3f)property.getPropertyType().newInstance();
			if (this.i == 0) {
				tuple3f.x = i.floatValue();
				newValue.x = oldValueOnThisAxis.floatValue();
			} else if (this.i == 1) {
				tuple3f.y = i.floatValue();
				newValue.y = oldValueOnThisAxis.floatValue();
			} else {
				tuple3f.z = i.floatValue();
				newValue.z = oldValueOnThisAxis.floatValue();
			}
			if (adjusting) {
				if (!tuple3f.equals(newValue)) {
					listener.requestPropertyAdjust(property, tuple3f, newValue);
				}
			} else if (!tuple3f.equals(newValue)) {
				listener.requestPropertyChange(property, tuple3f, newValue);
			}
		}
	
		public Number get() {
			Tuple3f tuple3f = property.get();
			if (tuple3f == null) {
				return 0;
			} 
			if (this.i == 0) 
				return tuple3f.x;
			if (this.i == 1) 
				return tuple3f.y;
			return tuple3f.z;
		}
	
		public boolean isReadOnly() {
			return property.isReadOnly();
		}
	
		public Number mutate(Number i, int delta) {
			return (float) NumberPropertyEditor.pow(i.doubleValue(), delta);
		}
		
		public JLabel createLabel() {
			String name = "Z";
			if (i == 0) name = "X"; else if (i == 1) name = "Y";
			return PropertyEditorUI.createLabel(name, Float.class);
		}
		
		public JTextField createInput() {
			return PropertyEditorUI.createInput();
		}
		
		public Number parse(String text) throws NumberFormatException {
			return Float.parseFloat(text);
		}
	
	}	
}
