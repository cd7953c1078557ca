/*
 * Edits a Tuple2f property as two float fields, X and Y, inside a collapsible pane. Each field is
 * a NumberEditor driven by an inner FloatUser that knows its axis index, reads that component from
 * the property and turns edits into adjust or change requests on the listener. A property change
 * refreshes both fields and the enabled state.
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

import org.jogamp.vecmath.Tuple2f;

public class Tuple2Editor extends EditorPanel implements PropertyChangeListener, PropertyEditor, HasCollapsableChildren  {
	private PropertyEditorListener listener;
	private Property<Tuple2f> property;
	private FloatUser x, y;
	private final CollapsablePane collapsablePane;

	public Tuple2Editor(PropertyEditorListener listener, Property<Tuple2f> property) {
		this.listener = listener;
		this.property = property;
		x = new FloatUser(0);
		y = new FloatUser(1);
		property.addWeakListener(this);
		CollapsableHeader collapsableHeader = new CollapsableHeader(property.getDisplayName());
		collapsableHeader.setOpaque(false);
		JPanel contentPanel = new CollapsablePanes();
		contentPanel.add(x.floatEditor);
		contentPanel.add(y.floatEditor);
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
		Tuple2f tuple2f = property.get();
		x.floatEditor.setValue(tuple2f.x);
		y.floatEditor.setValue(tuple2f.y);
		setEnabled(!property.isReadOnly());
	}
	
	/**
	 * Returns "true" while expanded and "false" while collapsed; restoring collapses only on
	 * "false", so null or any other object expands the pane.
	 */
	public Object saveCollapsedState() {
		return "" + !collapsablePane.isCollapsed();
	}

	public void restoreCollapsedState(Object restoreObject) {
		collapsablePane.setCollapsed("false".equals(restoreObject));
	}
	
	class FloatUser implements NumberEditor.User {
		NumberEditor floatEditor;
		/**
		 * Axis index: 0 selects x and any other value selects y.
		 */
		int i;
		FloatUser(int i) {
			this.i = i;
			floatEditor = new NumberEditor(this);
		}
		
		/**
		 * The tuple from property.get() has the new axis value written into it in place. A copy
		 * made through the property type keeps the other axis and takes the old axis value. These
		 * two go to the listener as the second and third arguments. Adjust requests are skipped
		 * when the two tuples are equal, while change requests are always sent.
		 */
		public void set(Number d, Number oldNumberValue, boolean adjusting) {
			Tuple2f tuple2f = property.get();
			Tuple2f newValue = (Tuple2f)property.getPropertyType().newInstance();
			newValue.set(tuple2f);
			if (i == 0) {
				tuple2f.x = d.floatValue();
				newValue.x = oldNumberValue.floatValue();
			} else {
				tuple2f.y = d.floatValue();
				newValue.y = oldNumberValue.floatValue();
			}
			if (adjusting) {
				if (!tuple2f.equals(newValue)) {
					listener.requestPropertyAdjust(property, tuple2f, newValue);
				}
			} else {
				listener.requestPropertyChange(property, tuple2f, newValue);
			}
		}
	
		public Number get() {
			Tuple2f tuple2f = property.get();
			if (i == 0) return tuple2f.x;
			return tuple2f.y;
		}
	
		public boolean isReadOnly() {
			return property.isReadOnly();
		}
	
		public Number mutate(Number i, int delta) {
			return (float) NumberPropertyEditor.pow(i.doubleValue(), delta);
		}
		
		public JLabel createLabel() {
			return PropertyEditorUI.createLabel(i == 0 ? "X": "Y", Float.class);
		}
		
		public JTextField createInput() {
			return PropertyEditorUI.createInput();
		}
		
		public Number parse(String text) throws NumberFormatException {
			return Float.parseFloat(text);
		}
	
		
	}	
}
