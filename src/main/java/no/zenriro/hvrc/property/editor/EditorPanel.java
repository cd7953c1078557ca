package no.zenriro.hvrc.property.editor;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Base panel for an editor; enabling it enables its child components.
 */
public class EditorPanel extends JPanel {

	/**
	 * super.setEnabled is not called, so only the child components change and the panel's own
	 * enabled flag stays as it was.
	 */
	public void setEnabled(boolean enabled) {
		Component[] cs = getComponents();
		for (int i = 0; i < cs.length; i++) {
			cs[i].setEnabled(enabled);
		}
	}

}
