package no.zenriro.hvrc.viewer.util.print;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

/** A class to let you easily print components, including Swing
 *  components.
 */

public final class PrintUtilities implements Printable {
	private JComponent componentToBePrinted = null;
	private boolean first = true;
	private boolean isCancelled = false;
	/**
	 * Shared by all instances and by J3DPrint3DUtils, so a printer chosen in one dialog applies to
	 * later prints.
	 */
	public static PrinterJob printJob = PrinterJob.getPrinterJob();
	public static PageFormat pageSetup = printJob.defaultPage();

	private List components = null;
	/**
	 * Shared by all instances: components are laid out at this many times the page size, then
	 * drawn scaled down to fit.
	 */
	private static double scale = 1.5; // Resolution factor for the printed output

	public static double getScale() {
		return scale;
	}

	public static void setScale(double scale) {
		PrintUtilities.scale = scale;
	}

	public PrintUtilities() {
		components = Collections.synchronizedList(new ArrayList());
	}

	public PrintUtilities(JComponent c) {
		this();
		this.setPrintableComponent(c);
	}

	public void add(JComponent c) {
		if (c != null) {
			components.add(c);
		}
	}

	public void remove(JComponent c) {
		if (c != null) {
			components.remove(c);
		}
	}

	/**
	 * Shows one print dialog, for the first component, and cancelling it skips the whole queue.
	 * The queue is emptied either way.
	 */
	public void printQueue() {
		if (components != null && components.size() > 0) {
			// add "this" as Printable 
			printJob.setPrintable(this, pageSetup);
			synchronized (components) { // the list is synchronized, but iteration needs our own lock
				JComponent oldComponent = componentToBePrinted;
				boolean first = true;
				boolean cancelled = false;
				for (Iterator it = components.iterator(); it.hasNext();) {
					JComponent c = (JComponent) it.next();
					if (first) { // try once
						this.setPrintableComponent(c);
						// if cancel pressed for any component we cancel printing all
						cancelled = !printJob.printDialog();
						first = false;
					}
					if (!cancelled) {
						this.setPrintableComponent(c);
						this.printComponent();
					}
				}
				componentToBePrinted = oldComponent;
				components.clear();
			}
		}
	}

	/**
	 * Resets first so the next print call resizes this component to the scaled page.
	 */
	public void setPrintableComponent(JComponent componentToBePrinted) {
		this.componentToBePrinted = componentToBePrinted;
		first = true;
	}

	/** Pop up a printer dialog and print the component specified
	 *  in the constructor.
	 */

	public void print() {
		isCancelled = !printJob.printDialog();
		if(!isCancelled)
			printComponent();
	}

	public boolean isCancelled() {
		if (printJob.isCancelled())
			isCancelled = true;
		return isCancelled;
	}

	public void cancel() {
		printJob.cancel();
		isCancelled = true;
	}

	/** Immediately print it on default printer, without
	 *  showing printer dialog, and without anti-aliasing
	 *  the page.
	 */

	public void printComponent() {
		// Printer errors are only logged, so callers cannot tell a failed print from a successful
		// one.
		try {
			// add "this" as Printable 
			printJob.setPrintable(this, pageSetup);
			// and now start the printing ...
			printJob.print();
		} catch (PrinterException e) {
			System.err.println("Print Utilities: Error printing: " + e);
		}
	}

	/** Show page setup dialog. */

	public static void pageSetup() {
		try {
			pageSetup = printJob.pageDialog(pageSetup);
		} catch (Exception e) {
			System.err.println("Print Utilities: Error_setting_page_format:  " + e);
		}
	}

	public int print(Graphics g, PageFormat pageFormat, int pageIndex) { // called by printJob
		Graphics2D g2d = (Graphics2D) g;
		Dimension oldSize = componentToBePrinted.getSize();
		Dimension maxSize;
		int pageWidth = (int) pageFormat.getImageableWidth();
		int pageHeight = (int) pageFormat.getImageableHeight();
		if (first) {
			maxSize = new Dimension((int) (pageWidth * scale), (int) (pageHeight * scale));
			this.componentToBePrinted.setSize(maxSize);
			first = false;
		}
		// Last page index. A 648-point page at scale 1.5 covers 972 pixels, so a 2000-pixel
		// component gives 2 and prints pages 0 to 2.
		int count = (this.componentToBePrinted.getHeight() - 1) / (int) (pageHeight * scale);
		g2d.scale(1.0/scale, 1.0/scale);
		g2d.setBackground(Color.white);
		if (pageIndex > count) { //Done
			this.componentToBePrinted.setSize(oldSize);
			first = true;
			return Printable.NO_SUCH_PAGE;
		} else {
			// We're providing our own print UI (page setup and print dialog).
			g2d.translate((int) (pageFormat.getImageableX() * scale), (int) (pageFormat.getImageableY() * scale));
			// Shifts slice pageIndex to the top of the page; the clip keeps painting inside that
			// slice.
			g2d.translate(0, -(int) (pageHeight * scale) * pageIndex);
			g2d.setClip(0, (int) (pageHeight * scale) * pageIndex, (int) (pageWidth * scale), (int) (pageHeight * scale));
			// Paints straight into the printer graphics. The switch is global to the
			// RepaintManager, so it is turned back on after painting.
			disableDoubleBuffering(this.componentToBePrinted);
			// Now print it ...
			this.componentToBePrinted.paint(g2d);
			this.componentToBePrinted.setSize(oldSize);
			enableDoubleBuffering(this.componentToBePrinted);

			// The output looks perfect but there are loses of memory...
			this.componentToBePrinted.revalidate();
			this.componentToBePrinted.repaint();		
			System.gc();

			return (Printable.PAGE_EXISTS);
		}
	}

	// Disable double buffering
	public static void disableDoubleBuffering(Component c) {
		RepaintManager currentManager = RepaintManager.currentManager(c);
		currentManager.setDoubleBufferingEnabled(false);
	}

	// Re-enable double buffering globally
	public static void enableDoubleBuffering(Component c) {
		RepaintManager currentManager = RepaintManager.currentManager(c);
		currentManager.setDoubleBufferingEnabled(true);
	}

}
