/*
 * Editor row for a property-reference value: a name label, a label showing the current reference
 * as objectName.propertyName, and a button that opens a PropertyRefChooser. A choice made in the
 * dialog is written to the property and reported to the editor listener; changes made elsewhere
 * reach this row through its property listener and refresh the label on the Swing event thread.
 * removeListeners detaches that listener when the row is discarded.
 */
package no.zenriro.hvrc.vreng.event;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.PropertyEditorUI;
import no.zenriro.hvrc.property.editor.PropertyLayout;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.ui.IconFactory;

public class PropertyRefEditor extends JPanel implements PropertyChangeListener, PropertyEditor {

	private final Property property;
    private JLabel name;
	private JLabel value;
	private JButton btn;

	public PropertyRefEditor(final PropertyEditorListener l, final Editor editor, final Property<PropertyRef> property) {
		this.property = property;
		property.addWeakListener(this);

		name = PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());

		this.value = new JLabel();
		value.setEnabled(!property.isReadOnly());
		updateTheUI();

		btn = new JButton(IconFactory.getIcon("open"));
		btn.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		MouseAdapter mouseAdapter = new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (editor == null) {
					return;
				}
				PropertyRef currentRef = property.get();
				// The Editor is used here as the Application the chooser needs.
				PropertyRefChooser chooser = new PropertyRefChooser(editor);
				if (chooser.selectPropertyRef(currentRef)) {
					PropertyRef newRef = chooser.getSelected();
					// Once the dialog ends with a choice the property is always set, but the label
					// refresh and listener notification happen only for a non-null result; the old
					// value is captured before the set so the listener receives both values.
					property.set(newRef);
					if (newRef != null) {
						updateTheUI();
						l.requestPropertyChange(property, currentRef, property.get());
					}
				}
			}

		};
		btn.addMouseListener(mouseAdapter);
		// The chooser is built from the editor, so the button is disabled without one. The value
		// label still takes clicks, which then do nothing.
		btn.setEnabled(editor != null);
		value.addMouseListener(mouseAdapter);

		setLayout(new PropertyLayout());
		add(name, "name");
		add(value, "value");
		add(btn, "button");
	}

	@Override
	public void removeListeners() {
		property.removeListener(this);
	}

	@Override
	public JComponent getEditorUI() {
		return this;
	}

	protected void updateTheUI() {
		PropertyRef ref = (PropertyRef) property.get();
		// With no reference the label keeps whatever text it showed before.
		if (ref != null) {
			String extra = ref.getDisplayName();
			if (ref.getComponent() != null && ref.getComponent().getSimulationObject() != null) {
				// Prefixes the owning object's name when the component belongs to one, e.g. an
				// object named Door with property Open shows Door.Open.
				extra = ref.getComponent().getSimulationObject().getName() + "." + ref.getDisplayName();
			}
			value.setText(extra);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		UIUtils.invokeInEDT(new Runnable() {

			@Override
			public void run() {
				updateTheUI();
			}
		});
	}
}
