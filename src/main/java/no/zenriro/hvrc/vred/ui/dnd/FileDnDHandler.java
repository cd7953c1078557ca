/*
 * Connects AWT drop target events to a FileDnDUser. The constructor installs a new DropTarget with
 * this listener on the user's component. Each enter, over and drop event rebuilds a DragInfo from
 * the Transferable's flavors and passes it on, while exit and action changes carry no data.
 */
package no.zenriro.hvrc.vred.ui.dnd;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;

import no.zenriro.hvrc.database.modeldb.ui.ModelIconEvent;
import no.zenriro.hvrc.vreng.project.RelativePath;

/*
 *  Simple utility to handle drag and drop
 */

public class FileDnDHandler implements DropTargetListener {

    private FileDnDUser user;

    public FileDnDHandler(FileDnDUser fddw) {
        this.user = fddw;

        DropTarget dt = new DropTarget();

        try {
            dt.addDropTargetListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Replaces any drop target the component had before.
        user.getComponent().setDropTarget(dt);
    }

    public void dragEnter(DropTargetDragEvent dtde) {
        DragInfo di = createDragInfo(dtde.getLocation(), dtde.getTransferable());

        // A drag with no known payload is rejected, yet the user is still told about it.
        if (di.isEmpty())
            dtde.rejectDrag();

        user.dragEnter(di);
    }

    public void dragExit(DropTargetEvent dte) {
        user.dragExit();
    }

    public void dragOver(DropTargetDragEvent dtde) {
        user.dragOver(createDragInfo(dtde.getLocation(), dtde.getTransferable()));
    }

    public void drop(DropTargetDropEvent dtde) {
        // The drop is accepted as a copy before its data is read, and completion is reported as
        // successful whatever the user did with it.
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        user.drop(createDragInfo(dtde.getLocation(), dtde.getTransferable()));
        dtde.dropComplete(true);
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    /**
     * Every flavor is tried, and a later matching flavor overwrites an earlier one. A flavor whose
     * data fails to load is printed and skipped, and data from unknown flavors is kept only if it
     * is a ModelIconEvent.
     */
    private DragInfo createDragInfo(Point location, Transferable t) {
        RelativePath relativePath = null;
        List<File> files = null;
        ModelIconEvent modelIconEvent = null;

        for (DataFlavor dataFlavor : t.getTransferDataFlavors()) {
            try {
                if (dataFlavor.equals(RelativePath.getFlavor())) {
                    relativePath = (RelativePath) t.getTransferData(dataFlavor);
                } else if (dataFlavor.equals(DataFlavor.javaFileListFlavor)) {
                    files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                } else {
                    Object o = t.getTransferData(dataFlavor);

                    if (o instanceof ModelIconEvent) {
                        modelIconEvent = (ModelIconEvent) o;
                    }
                }
            }
            catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }

        return new DragInfo(location, relativePath, files, modelIconEvent);
    }

}
