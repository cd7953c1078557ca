package no.zenriro.hvrc.database.modeldb.ui;

/**
 * An interface for notifying various objects of "model bank selected" events.
 * The listener must implement the setModelBankListenerEvent()
 */
public interface ModelBankListener {
	
	/**
	 * The only method implemented by listeners of model bank events. Whenever a
	 * model bank event occurs, this method should be called with the current
	 * event as parameter. If there are listeners that needs special
	 * information, the Object userObject can be used for that. For example an
	 * external model bank may send a MBTreeNodeUserObject containing all the
	 * category information.
	 */
	public void setModelBankListenerEvent(ModelBankListenerEvent evt);

	/**
	 * A class that represents that various events of the model bank. The
	 * command field is used to give information on what command that was
	 * triggered in the model bank. The userObject field is used to send
	 * parameters in various ways. The only thing that is necessary to know at
	 * compile time is the constants defining the various commands.
	 */
	class ModelBankListenerEvent {

		// The available events of the model bank, labels numbered above 0.
		public final static int CATEGORY_SELECTED = 1;
		/**
		 * Command codes start at 1.
		 */
		public final static int CATEGORY_CUTTED = 2;

		public int command;

		public Object userObject;

		/**
		 * What userObject holds depends on the command. Nothing here checks its type.
		 */
		public ModelBankListenerEvent(int command, Object userObject) {
			this.command = command;
			this.userObject = userObject;
		}
	}
}
