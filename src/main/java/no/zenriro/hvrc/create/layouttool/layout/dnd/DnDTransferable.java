/*
 * Carries a single string through AWT data transfer, handing it out directly as a String or, for
 * the plain-text flavor, as a byte stream whose encoding is chosen by the flavor's charset
 * parameter.
 */
package no.zenriro.hvrc.create.layouttool.layout.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Wrapper for DnD data.
 */
public class DnDTransferable implements Transferable {

    /**
     * Advertised flavors, in the order getTransferDataFlavors returns them; being static, every
     * instance hands out this same array.
     */
    static public final DataFlavor[] flavors = { DataFlavor.plainTextFlavor,
        DataFlavor.stringFlavor };
    private String stringUrl = null;

    /**
     * Constructor.
     * 
     * @param stringUrl The transferred string
     */
    public DnDTransferable(String stringUrl) {
        this.stringUrl = stringUrl;
    }

    @Override
    public synchronized DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    @Override
    public synchronized Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException {

        if (flavor.equals(DataFlavor.plainTextFlavor)) {
            String encoding = flavor.getParameter("charset");
            ByteArrayInputStream input;
            // Only a charset named unicode, ignoring case and surrounding spaces, selects Java's
            // Unicode encoding; any other charset value gets ISO-8859-1 bytes.
            if (encoding.trim().equalsIgnoreCase("unicode")) {
                byte[] bytes = stringUrl.getBytes("Unicode");

                input = new ByteArrayInputStream(bytes);
            } else {
                byte[] bytes = stringUrl.getBytes("iso8859-1");
                input = new ByteArrayInputStream(bytes);
            }

            return input;

        } else if (DataFlavor.stringFlavor.equals(flavor)) {
            return stringUrl;

        } else {

            throw new UnsupportedFlavorException(flavor);
        }
    }
    
    /**
     * Flavor-free accessor returning the raw string with no encoding or flavor check.
     */
    public synchronized Object getTransferData() {

        return stringUrl;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {

        // Compares by equality, so any flavor equal to the shared DataFlavor constants matches.
        return DataFlavor.stringFlavor.equals(flavor)
            || DataFlavor.plainTextFlavor.equals(flavor);
    }
}
