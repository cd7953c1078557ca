package no.zenriro.hvrc.create.modelbank.ui.modelinfo;

import java.util.EventObject;

/**
 * Event fired by MBExpertInfoDialog; the command code tells listeners what happened.
 */
public class MBExpertInfoDialogEvent extends EventObject {
	/**
	 * The only command defined, sent on Escape or when the window is closed.
	 */
	public final static int WINDOW_CLOSED = 12001;

	private int command;

	/**
	 * Constructs an MBExpertInfoDialogEvent object.
	 * @param source Object
	 * @param command int
	 */
	public MBExpertInfoDialogEvent(Object source, int command) {
		super(source);
		this.command = command;
	}

	/**
	 * Returns the action command.
	 * @return int
	 */
	public int getCommand() {
		return command;
	}
}
