/*
 * Prints Swing components through one PrinterJob and PageFormat that all instances share,
 * splitting each component into vertical pages. A component is chosen with the constructor or
 * setPrintableComponent, or several are queued with add and printed by printQueue. The job calls
 * print(Graphics, PageFormat, int) once per page index; it sizes the component to the imageable
 * area times a shared scale and draws one page-high slice at 1/scale.
 */
package no.zenriro.hvrc.utils.util;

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
import java.util.List;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

public final class PrintUtilities implements Printable {

    private JComponent  componentToBePrinted = null;
    /**
     * Arms the one-time resize in the page callback; it is reset when a component is chosen and
     * after the last page.
     */
    private boolean     first                = true;
    private boolean     isCancelled          = false;

    /**
     * Static, so every instance, pageSetup and cancel act on the same job.
     */
    public static PrinterJob printJob     = PrinterJob.getPrinterJob();
    public static PageFormat pageSetup    = printJob.defaultPage();

    private List components = null;

    /**
     * With 1.5 and a 500 by 700 imageable area, the component is laid out at 750 by 1050 and drawn
     * at two thirds size.
     */
    private static double scale = 1.5;

    public  static double getScale() {
        return scale;
    }

    public static void setScale(double scale) {
        PrintUtilities.scale = scale;
    }


    public PrintUtilities() {
        // add and remove lock this list, so they wait while printQueue iterates under the same
        // lock.
        this.components = Collections.synchronizedList(new ArrayList<JComponent>());
    }

    public PrintUtilities(JComponent componentToBePrinted) {
        this();
        setPrintableComponent(componentToBePrinted);
    }

    public void add(JComponent component) {
        if (component != null) this.components.add(component);
    }

    public void remove(JComponent component) {
        if (component != null) this.components.remove(component);
    }

    /**
     * Shows the print dialog once, then prints each queued component
     */
    public void printQueue() {
        // One dialog for the whole queue: if it is cancelled nothing prints, and the earlier
        // component is restored and the queue cleared either way; each component goes out as its
        // own job.
        if (this.components != null && this.components.size() > 0) {
            printJob.setPrintable(this, pageSetup);
            synchronized (this.components) {
                JComponent orgComponent = this.componentToBePrinted;
                boolean firstRun = true;
                boolean cancel   = false;

                for (Object item : this.components) {
                    JComponent component = (JComponent) item;
                    if (firstRun) {
                        setPrintableComponent(component);
                        cancel = !printJob.printDialog();
                        firstRun = false;
                    }
                    if (!cancel) {
                        setPrintableComponent(component);
                        printComponent();
                    }
                }
                this.componentToBePrinted = orgComponent;
                this.components.clear();
            }
        }
    }

    public void setPrintableComponent(JComponent componentToBePrinted) {
        this.componentToBePrinted = componentToBePrinted;
        first = true;
    }

    public void print() {
        this.isCancelled = !printJob.printDialog();
        if (!this.isCancelled) printComponent();
    }

    /**
     * Once set, the flag stays true until print() shows the dialog again.
     */
    public boolean isCancelled() {
        if (printJob.isCancelled()) {
            this.isCancelled = true;
        }
        return(this.isCancelled);
    }

    public void cancel() {
        printJob.cancel();
        this.isCancelled = true;
    }

    public void printComponent() {
        try {
            printJob.setPrintable(this, pageSetup);
            printJob.print();
        } catch (PrinterException pe) {
            System.err.println("Print Utilities: Error printing: " + pe);
        }
    }

    public static void pageSetup() {
        try{
            // pageDialog returns the original format on cancel, so the shared format changes only
            // on confirmation.
            pageSetup = printJob.pageDialog(pageSetup);
        } catch (Exception e) {
            System.err.println("Print Utilities: Error_setting_page_format:  " + e);
        }
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        int response = NO_SUCH_PAGE;
        Graphics2D g2  = (Graphics2D)graphics;
        Dimension dim = componentToBePrinted.getSize(); // get size of document
        int pageWidth = (int) pageFormat.getImageableWidth();
        int pageHeight = (int) pageFormat.getImageableHeight();

        int  pageNumber;
        if (first) {
            componentToBePrinted.setSize(new Dimension((int)(pageWidth * PrintUtilities.scale), (int)(pageHeight * PrintUtilities.scale)) );
            first =  false;
        }
        // This is the last valid zero-based index, not a count. Example: a page height of 700 at
        // scale 1.5 gives 1050, so a component height of 2100 allows indices 0 to 1.
        pageNumber = ((componentToBePrinted.getHeight() - 1) / (int)(pageHeight * PrintUtilities.scale));

        // Drawing at 1/scale fits the enlarged component onto the paper, and later translations
        // are in enlarged units, hence the imageable origin is multiplied by scale.
        g2.scale(1 / PrintUtilities.scale, 1 / PrintUtilities.scale); // scale down the page
        g2.setBackground(Color.white);
        // The job stops asking after this, so the original size is restored and the resize
        // re-armed.
        if (pageIndex > pageNumber) { // check if page index exceeds number of pages
            response = NO_SUCH_PAGE;
            componentToBePrinted.setSize(dim);
            first = true;
        } else {

            g2.translate((int) (pageFormat.getImageableX() * PrintUtilities.scale), (int) (pageFormat.getImageableY() * PrintUtilities.scale) ); //move page to right pos
            // Brings slice pageIndex to the top and clips to it: with a 1050 slice, page 2 shifts
            // by -2100 and clips y 2100 to 3150.
            g2.translate(0, - (int)(pageHeight * PrintUtilities.scale) * pageIndex);
            g2.setClip(0, (int)(pageHeight * PrintUtilities.scale) * pageIndex,
                    (int)(pageWidth * PrintUtilities.scale), (int)(pageHeight * PrintUtilities.scale));

            // Double buffering is off while painting into the printer graphics and is switched
            // back on through the same RepaintManager afterwards.
            PrintUtilities.disableDoubleBuffering(componentToBePrinted);
            componentToBePrinted.paint(g2);
            componentToBePrinted.setSize(dim);
            PrintUtilities.enableDoubleBuffering(componentToBePrinted);
            componentToBePrinted.revalidate();
            componentToBePrinted.repaint();
            System.gc();
            response = Printable.PAGE_EXISTS;
        }
        return response;
    }

    public static void disableDoubleBuffering(Component c) {
        RepaintManager currentManager = RepaintManager.currentManager(c);
        currentManager.setDoubleBufferingEnabled(false);
    }

    public static void enableDoubleBuffering(Component c) {
        RepaintManager currentManager = RepaintManager.currentManager(c);
        currentManager.setDoubleBufferingEnabled(true);
    }
}
