package no.zenriro.hvrc.create.util.viewer.print;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import no.zenriro.hvrc.create.util.viewer.snapshot.OffscreenImageCapture;
import no.zenriro.hvrc.viewer.util.print.PrintUtilities;

import org.jogamp.java3d.View;

/**
 * Contains methods for printing 3D content in CREATE.
 * This is done by capturing an offscreen rendered image and using Java2D to do the printing.
 * See {@link OffscreenImageCapture} for details.
 */
public class Print3DUtils
{
    /**
     * Prints the 3D world.
     */
    public static void print(View view)
    {
        // Uses a fresh PrintUtilities and shows the print dialog first.
        print(view, null, true);
    }

    public static void print(View view, PrintUtilities printUtilities, boolean showPrintDialog)
    {
		// A null view is reported and nothing is printed.
		if (view == null)
		{
			System.err.println("Error: Null view passed to Print3DUtils::print");
			return;
		}

        PrintUtilities pu = printUtilities;
		if (pu == null)
        {
            pu = new PrintUtilities();
        }

		// The dialog and page setup are static in PrintUtilities, not taken from pu.
		if (showPrintDialog && !PrintUtilities.printJob.printDialog())
		{
			// abort printing if the user cancel the printing
			return;
		}

		// set scale from ImageableWidth/Height (which has 72 dpi) to match screen output's DPI
		Double newImageableWidth = PrintUtilities.pageSetup.getImageableWidth() * PrintUtilities.getScale();
		Double newImageableHeight = PrintUtilities.pageSetup.getImageableHeight() * PrintUtilities.getScale();

		OffscreenImageCapture oic = OffscreenImageCapture.getInstance();
		// Saved so the watermark setting can be restored after printing.
		boolean watermarkOn = oic.isWatermarked();

		// disable watermark for print
		oic.setWatermarked(false);

		oic.configure(view, false);

        JLabel label = null;
        {
            BufferedImage bufferedImage = null;

            // The image is two pixels smaller than the imageable area in each direction.
            bufferedImage = oic.captureImage(newImageableWidth.intValue()-2, newImageableHeight.intValue()-2);
            ImageIcon imageIcon;
			if (bufferedImage != null)
			{
                imageIcon = new ImageIcon(bufferedImage);
            }
			else
			{
                // When capture returns null, a label is still built and the print goes ahead.
                imageIcon = new ImageIcon("?");
            }
            label = new JLabel(imageIcon);
            label.setBorder(new EmptyBorder(0, 0, 0, 0));
            label.validate();
        }

        // Packing the label in a frame gives it a laid-out size; the frame is never shown.
        JFrame previewFrame = new JFrame();
        previewFrame.getContentPane().add(label);
        previewFrame.pack();

        pu.setPrintableComponent(label);
        pu.printComponent();

		oic.setWatermarked(watermarkOn);

        previewFrame.dispose();
        previewFrame = null;
        label = null;
    }
}
