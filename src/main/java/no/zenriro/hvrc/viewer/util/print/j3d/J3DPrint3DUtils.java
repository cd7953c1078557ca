package no.zenriro.hvrc.viewer.util.print.j3d;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import no.zenriro.hvrc.viewer.util.offscreenimage.j3d.J3DOffScreenImageCapture;
import no.zenriro.hvrc.viewer.util.print.PrintUtilities;

import org.jogamp.java3d.View;

/**
 *
 * Utility class that prints a Java3d canvas.
 *
 */
public class J3DPrint3DUtils {

    /**
     * Print the Java 3D view. A print dialog will always be shown
     * @param view  The view that is to be printed.
     */
    public static void print(View view) {
        print(view, null, true);
    }

	/**
	 * Print the Java 3D view.
	 * @param view  The view that is to be printed.
	 * @param printUtilities  A <code>PrintUtilities</code>-object that anables printing of several views/components at the same page.
	 * @param showPrintDialog if true the dialog will always be shown
	 */
    public static void print(View view, PrintUtilities printUtilities, boolean showPrintDialog) {
    	// A null view is logged and nothing is printed.
    	if (view == null) {
    		System.err.println("Error: Null view passed to Print3DUtils::print");
    		return;
    	}

        if (printUtilities == null)
        	printUtilities = new PrintUtilities();

        // Cancelling the dialog returns before any image is captured.
        if (showPrintDialog) {
        	if (!PrintUtilities.printJob.printDialog())
        		return;
        }

    	// Capture size in pixels is the imageable area times the scale. For example, 468 × 648
    	// points at 1.5 gives 702 × 972, captured as 701 × 971.
    	Double imageWidth = PrintUtilities.pageSetup.getImageableWidth()
    			* PrintUtilities.getScale();
		Double imageHeight = PrintUtilities.pageSetup.getImageableHeight()
				* PrintUtilities.getScale();

		J3DOffScreenImageCapture oic = J3DOffScreenImageCapture.getInstance();
		oic.configure(view, false);

		JLabel imageLabel = new JLabel(new ImageIcon(
						oic.captureImage(imageWidth.intValue()-1, imageHeight.intValue()-1)));
		imageLabel.setBorder(new EmptyBorder(0,0,0,0));
		imageLabel.validate();
		JFrame printFrame = new JFrame();
	    printFrame.getContentPane().add(imageLabel);
		// pack gives the label its size and layout without showing the frame, so the label has a
		// size when it is printed.
		printFrame.pack();
		printUtilities.setPrintableComponent(imageLabel);
		printUtilities.printComponent();
		printFrame.dispose();
		imageLabel = null;
		printFrame = null;
    }

}
