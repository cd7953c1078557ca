/*
 * Forwards mouse picks in the scene to the rule currently selected in the editor UI, along with a
 * world wrapper around the editor's world. Presses and drags deliver a pick only when the ray hits
 * something. A release delivers a null pick to mark the end of the gesture. A left press that hits
 * nothing deselects the rule instead.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.NeoEditor;
import no.zenriro.hvrc.create.util.viewer.neoviewer.neoviewerapi.NeoWorldImpl;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.j3d.Pick;

public class RuleTool extends DefaultPropertyOwner {
	public final Property<Boolean> enabled = addObjectProperty("Enabled", false);
	public final Property<Vec3> normal = addObjectProperty("Normal", Vec3.class);

	private NeoEditor editor;

	private RuleToolUser user;

	public RuleTool(NeoEditor editor, RuleToolUser user2) {
		this.editor = editor;
		this.user = user2;
	}

	/**
	 * Only left presses can be consumed. Releases and drags are forwarded for any button but
	 * always report false.
	 */
	public synchronized boolean handleMouseEvent(MouseEvent me) {
		boolean consumed = false;
		int x = me.getX();
		int y = me.getY();
		switch (me.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			if (me.getButton() == MouseEvent.BUTTON1) {
				consumed = startTransform(x, y, me);
			}
			break;
		case MouseEvent.MOUSE_RELEASED:
			endTransform(me);
			break;
		case MouseEvent.MOUSE_DRAGGED:
			updateTransform(x, y, me);
			break;
		default:
			break;
		}
		return consumed;
	}

	public synchronized boolean startTransform(int x, int y, MouseEvent me) {
		boolean consumed = false;
		Rule selectedRule = user.getSelectedRule();
		if (selectedRule != null) {
			Pick pick = user.pick(x, y);
			if (pick.foundIntersection()) {
				// The rule alone decides whether the press is consumed; a new world wrapper is
				// created on every call.
				consumed = selectedRule.handlePick(pick, me, new NeoWorldImpl(editor.getWorld()));
			} else {
				// A miss clears the selected rule and still consumes the press.
				user.deselect();
				consumed = true;
			}
		}
		return consumed;
	}

	public synchronized void endTransform(MouseEvent me) {
		Rule selectedRule = user.getSelectedRule();
		if (selectedRule != null) {
			// A null pick tells the rule that the gesture has ended.
			selectedRule.handlePick(null, me, new NeoWorldImpl(editor.getWorld()));
		}
	}

	public synchronized void updateTransform(int x, int y, MouseEvent me) {
		Rule selectedRule = user.getSelectedRule();
		if (selectedRule != null) {
			Pick pick = user.pick(x, y);
			// Drags that hit nothing are dropped, and unlike a press they do not deselect the
			// rule.
			if (pick.foundIntersection()) {
				selectedRule.handlePick(pick, me, new NeoWorldImpl(editor.getWorld()));
			}
		}
	}
}
