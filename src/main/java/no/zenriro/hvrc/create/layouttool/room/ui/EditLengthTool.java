package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JOptionPane;

public class EditLengthTool implements Tool {

	public interface User {
		boolean setSelection(Selection selection);

		boolean setMouseOverSelection(Selection selection);

		Room getRoom();
	}

	private final User user;

	public EditLengthTool(User user) {
		this.user = user;
	}

	@Override
	public boolean process(MouseEvent e) {
		// check if wall is clicked for edit
		Point p = e.getPoint();
		// check if any texts are selected
		Iterable<WallGroup.Wall> walls = user.getRoom().getAllWalls();
		// check if exist any walls where this point is inside any visible text
		// the selection for this
		Selection sel = new Selection();
		WallGroup.Wall wall = null;
		// When wall labels overlap, the last match wins.
		for (WallGroup.Wall w : walls) {
			TextRectangle rectangle = w.createTextRectangle();
			if (rectangle.contains(p)) {
				sel.wall = w;
			}
		}
		// if the wall text has been correctly found
		if (sel.wall != null) {
			if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2) {
				wall = sel.wall;
				user.setSelection(sel);
				String input = JOptionPane.showInputDialog(null, "Length:", Float.toString(wall.length()));
				// Cancel returns null and leaves the length unchanged. Non-numeric text makes
				// parseFloat throw.
				if (input != null) {
					wall.setLength((Float.parseFloat(input)));
				}
			} else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				user.setSelection(sel);
			} else {
				user.setMouseOverSelection(sel);
			}
			// tool has been started, consume the event
			return true;
		}
		// else return not processed
		return false;
	}
}
