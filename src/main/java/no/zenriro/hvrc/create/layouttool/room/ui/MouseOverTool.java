/*
 * Fallback tool at the end of the editor's chain. On each event it recomputes the selection under
 * the pointer as the hover selection and repaints only when the setter reports a change. It always
 * claims the event.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.Point;
import java.awt.event.MouseEvent;

public class MouseOverTool implements Tool {
	private User user;

	public MouseOverTool(User user) {
		this.user = user;
	}

	@Override
	public boolean process(MouseEvent e) {
		boolean update = user.setMouseOverSelection(user.createSelection(e.getPoint()));
		if (update) {
			user.repaint();
		}
		return true;
	}

	public interface User {
		void repaint();

		Selection createSelection(Point screen);

		boolean setMouseOverSelection(Selection selection);
	}

}
