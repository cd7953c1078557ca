package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JOptionPane;

public class EditAngleTool implements Tool {

	public interface User {

		boolean setSelection(Selection selection);

		boolean setMouseOverSelection(Selection selection);

		Room getRoom();

	}

	private final User user;

	public EditAngleTool(User user) {
		this.user = user;
	}

	@Override
	public boolean process(MouseEvent e) {
		// check if angle is clicked for edit
		Point p = e.getPoint();
		// check if any texts are selected
		Collection<WallGroup> allGroups = user.getRoom().wallGroups;
		// the found text for clicked angle
		CornerWithAngle cornerFound = null;
		// the selection for the found text after traversal
		Selection selection = new Selection();
		// check if exist any corners where this point is inside any visible text
		for (WallGroup wg : allGroups) {
			// check for all angles
			Collection<CornerWithAngle> angles = wg.getAllCornersWithAngle();
			// Every angle label is rebuilt on each mouse event. When labels overlap, the last
			// match wins.
			for (CornerWithAngle cornerWithAngle : angles) {
				Corner c = cornerWithAngle.getCorner();
				TextRectangle angle = cornerWithAngle.createTextRectangle();
				if (angle.contains(p)) {
					// selection of this corner, if so
					selection.corner = c;
					cornerFound = cornerWithAngle;
				}
			}
		}
		if (cornerFound != null) {
			// if the angle text has been correctly found
			if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2) {
				user.setSelection(selection);
				String input = JOptionPane.showInputDialog(null, "Angle:",
						Float.toString(cornerFound.getAngleDeg()));
				// Cancel returns null and leaves the angle unchanged. Non-numeric text makes
				// parseFloat throw.
				if (input != null) {
					cornerFound.setAngleDeg((Float.parseFloat(input)));
				}
			} else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				user.setSelection(selection);
			} else {
				user.setMouseOverSelection(selection);
			}
			// tool has been started, consume the event
			return true;
		}
		// else return not processed
		return false;
	}
}
