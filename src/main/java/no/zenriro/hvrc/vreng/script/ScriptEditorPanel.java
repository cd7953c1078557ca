/*
 * Swing panel for editing a string property holding script text and showing the owning Script's
 * last error. The Apply button or the menu shortcut plus Enter sends the text to the editor
 * listener as a change request, so the panel does not set the property itself. A listener on the
 * property refreshes the status line after each change. The text area is filled once from the
 * property and is not refreshed afterwards.
 */
package no.zenriro.hvrc.vreng.script;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.vreng.VREngineI18N;

public class ScriptEditorPanel extends JPanel{
	
	private final Property<String> property;
	private final JTextField status = new JTextField();
	/**
	 * Kept in a field so the panel holds it while it is registered through addWeakListener.
	 */
	private final PropertyChangeListener weakListener = 
		new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				updateStatus();
			}
		};
	
	public ScriptEditorPanel(final PropertyEditorListener editorListener, final Property<String> prop){
		property = prop;
		final JTextArea txt = new JTextArea(property.get());
		AbstractAction updateAction = new AbstractAction(VREngineI18N.get("Apply")){
			public void actionPerformed(ActionEvent e) {
				editorListener.requestPropertyChange(property, property.get(), txt.getText());
			}			
		};
		JButton updateButton = new JButton(updateAction);
		
		// The menu shortcut key is Ctrl on most platforms and Command on macOS.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		txt.getInputMap().put(stroke, "apply");
		txt.getActionMap().put("apply", updateAction);
		

		
		// Two columns and two rows: the text area grows, Apply sits at its top right, and the
		// status field spans the row below.
		setLayout(new MigLayout("", "[grow][shrink]", "[grow][shrink]"));
		add(new JScrollPane(txt), "growx, growy");
		add(updateButton, "aligny top, wrap");
		
		add(status, "growx");
		
		property.addWeakListener(weakListener);
		
		updateStatus();
	}

	private void updateStatus() {
		// Only a Script owner has an error to report.
		if(property.owner instanceof Script){
			Exception ex = ((Script) property.owner).getLastError();
			if(ex == null){
				status.setText(VREngineI18N.get("No_error"));
			}
			else{
				status.setText(ex.toString());				
			}
		}
		else{
			status.setText(VREngineI18N.get("Property_not_part_of_a_script"));
		}
	}
	
	public Property getProperty(){
		return property;
	}
}
