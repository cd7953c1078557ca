package no.zenriro.hvrc.viewer.util.print;

/**
 * Classes which implements this interface will get printed, when the
 * print methods is activated.
 */
public interface PrintListener {
	
	/**
	 * This method is invoked when a print command is to be executed.
	 * @param showPrintDialog  if true, a print dialog is shown before printing
	 */
    public void print(boolean showPrintDialog);

}
