package no.zenriro.hvrc.viewer.util.print.j3d;

import no.zenriro.hvrc.viewer.util.print.Print;

import org.jogamp.java3d.View;

/**
 * Utility class that prints a Java3d canvas.
 *
 */
public class J3DPrint extends Print {
	
	/** The view that is to be printed. */
	private View view;

	/**
	 * Creates a <code>J3DPrint</code>-object.
	 * @param view  the view that is going to be printed
	 */
	public J3DPrint(View view) {
		this.view = view;
	}
	
	/**
	 * Print 3D view.
	 * @param showPrintDialog  if true, a print dialog is shown before printing
	 */
    public void print(boolean showPrintDialog) {
    	// Passes no PrintUtilities, so each call prints through a fresh one using the shared job
    	// and page format.
    	J3DPrint3DUtils.print(view, null, showPrintDialog);
    }
}
