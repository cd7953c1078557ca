package no.zenriro.hvrc.database.modeldb.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Sent by a ModelIcon to its listeners (command 10 for a click, other codes for menu actions), and
 * the transferable of a ModelIcon drag: receivers in the same JVM get this event itself through the
 * local object flavor.
 */
public class ModelIconEvent implements Transferable {

    public static final DataFlavor MODEL_ICON_FLAVOR = new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType + ";class=" + ModelIconEvent.class.getName(),
            "Model bank model");

    /** The icon the event comes from. */
    public ModelIcon object;
    /** The action code. */
    public int command;

    public ModelIconEvent(ModelIcon object, int command) {
        this.object = object;
        this.command = command;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {MODEL_ICON_FLAVOR};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return MODEL_ICON_FLAVOR.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return this;
    }
}
