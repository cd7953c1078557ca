package no.zenriro.hvrc.create.modelbank.ui.modelinfo;

/**
 * Receives every event from MBExpertInfoDialog.notifyListeners, once per event.
 */
public interface MBExpertInfoDialogListener {

	/**Set a new MBExpertInfoDialogEvent.*/
	public void setMBExpertInfoDialogEvent(MBExpertInfoDialogEvent event);
}
