/*
 * Shows the selected object's name in a label next to a "Name:" caption. modelPropertyChange
 * queues each event on the Swing thread. Clearing the scene shows an empty, disabled name, and a
 * selection shows the new object's name. A "ChangedObject" event for the current selection rereads
 * its name. The name label is enabled only for a non-null, non-temporary object.
 */
package no.zenriro.hvrc.create.layouttool.ui.objectinfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.beans.PropertyChangeEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;

/**
 * Panel for displaying names of selected object.
 */
public class ObjectNamePanel extends JPanel implements AbstractView {
	private JLabel selectedObjectName;
	/**
	 * Kept so "ChangedObject" events can be matched with equals against the current selection.
	 */
	private TransformObject selectedTransformObject;
	
	public ObjectNamePanel() {
		initComponents();
	}
	
	private void initComponents() {
		JPanel objectNamePanel = new JPanel();
		objectNamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 5));
			JLabel nameLabel = new JLabel(LayoutToolI18N.getString("Name:"));
			// Caption and name share this size but use different font families.
			int fontSize = 11;
			nameLabel.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
			objectNamePanel.add(nameLabel);
			
			selectedObjectName = new JLabel("");
			selectedObjectName.setFont(new Font("Dialog", Font.PLAIN, fontSize));
			objectNamePanel.add(selectedObjectName);
		this.setLayout(new BorderLayout());
		this.add(objectNamePanel, BorderLayout.NORTH);
	}
	
	/**
	 * A null selection shows an empty name and disables the label.
	 */
	public void update(TransformObject selectedObject) {
		this.selectedTransformObject = selectedObject;
		setEnableUI(selectedObject != null && !selectedObject.getType().isTypeAnyOf(TransformObject.ObjectType.TEMPORARY));
		if (selectedObject != null) {
			setObjectName(selectedObject.getName());
		} else {
			setObjectName("");
		}
	}
	
	private void setEnableUI(boolean enable) {
		selectedObjectName.setEnabled(enable);
	}

	private void setObjectName(String name) {
		selectedObjectName.setText(name != null ? name : null);
	}
	
	@Override
	public void modelPropertyChange(PropertyChangeEvent evt) {
		// Every branch is queued, so label changes happen on the Swing thread whichever thread
		// sent the event.
		SwingUtilities.invokeLater(() -> {
		if (evt.getPropertyName().equals("ClearScene")) {
			update((TransformObject) null);
		} else if (evt.getPropertyName().equals("ObjectSelected")) {
			update((TransformObject) evt.getNewValue());
		} else if (evt.getPropertyName().equals("ChangedObject")) {
			if (evt.getNewValue() != null 
				&& evt.getNewValue().equals(selectedTransformObject)) {
				update(selectedTransformObject);
			}
		}
		});
	}
}
