/*
 * Shows a label and a one-line text field for a string value reached through a User callback,
 * which also creates both widgets. Edits are committed when Enter is pressed or the field loses
 * focus, and a value the User rejects is reported before the field goes back to the previous text.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class StringEditor extends EditorPanel  {
	private final User user;
	private final JLabel name;
	final JTextField value;
	
	public StringEditor(final User user) {
		this.user = user;
		Listener listener = new Listener();
		name = user.createLabel();
		value = user.createInput();
		value.setText(user.get()+"");
		
		value.addActionListener(listener);
		value.setDragEnabled(true);
		value.addFocusListener(listener);
		setLayout(new PropertyLayout());
		add(name);
		add(value);
	}
	
	public void setValue(String text) {
		if(!value.getText().equals(text)) {
			value.setText(text);
		}
	}
	
	/**
	 * If set throws, the stack trace is printed and the field is reset to what get returned before
	 * the attempt.
	 */
	private void setUserValue() { 
		String oldText = user.get();
		try { 
			user.set(value.getText());
		} catch (Exception e) {
			e.printStackTrace();
			setValue(oldText);
		} 
	}
	
	class Listener implements ActionListener, FocusListener {
		public void actionPerformed(ActionEvent e) { setUserValue(); }
		public void focusGained(FocusEvent e) { }
		public void focusLost(FocusEvent e) { setUserValue(); }
	}
	
	public interface User { 
		JLabel createLabel();
		JTextField createInput();
		void set(String value) throws Exception;
		String get();
	}
	
}
