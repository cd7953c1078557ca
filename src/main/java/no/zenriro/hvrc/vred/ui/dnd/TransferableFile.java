/*
 * Wraps a single file for Swing drag and drop or clipboard transfer, offering it either as a
 * one-element file list or as its path string. The flavor array, the support check and
 * getTransferData each cover the same two flavors, so adding a flavor means changing all three.
 */
package no.zenriro.hvrc.vred.ui.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.Collections;

/**
 * Transfers one file, as a file list (javaFileListFlavor) or as its path (stringFlavor).
 */
public class TransferableFile implements Transferable {

    private static final DataFlavor[] FLAVORS = { DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor };

    private final File file;

    public TransferableFile(File file) {
        this.file = file;
    }

    public DataFlavor[] getTransferDataFlavors() {
        // Returns a copy so callers cannot change the shared static array.
        return FLAVORS.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(DataFlavor.javaFileListFlavor) || flavor.equals(DataFlavor.stringFlavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (flavor.equals(DataFlavor.javaFileListFlavor)) {
            return Collections.singletonList(file);
        } else if (flavor.equals(DataFlavor.stringFlavor)) {
            return file.getPath();
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
