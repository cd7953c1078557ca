/*
 * Lets the user reorder the dose plan's snapshot list by dragging an entry to a new position
 * within the same JList. Export wraps the selected SnapshotElement as the Transferable. On drop,
 * the dragged element is located in the list model by identity, and the change is applied as a
 * relative move through DosePlanModelEdit rather than by editing the list model directly.
 */
package no.zenriro.hvrc.vreng.doseplan;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.TransferHandler;

import no.zenriro.hvrc.vreng.doseplan.DosePlanCloseTabPane.SnapshotElement;

/*
 * DosePlanTransferHandler handles drag and drop actions within the jlist for the elements in the dose plan
 * editor.
 */
public class DosePlanTransferHandler extends TransferHandler {

    private DosePlanCloseTabPane pane;

    public DosePlanTransferHandler(DosePlanCloseTabPane pane) {
        super();
        this.pane = pane;
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Only MOVE is offered, so a drag can never copy or link a snapshot.
        return TransferHandler.MOVE;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        // Only a selected SnapshotElement can be dragged; with no selection or another element
        // type, null is returned and no drag starts.
        if (c instanceof JList list && list.getSelectedValue() instanceof SnapshotElement) {
            return (SnapshotElement) list.getSelectedValue();
        }
        return null;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        int toIdx = getToIdx(support);
        // Drops at index size, after the last element, are rejected, as are non-drop transfers,
        // which give -1.
        return !(toIdx < 0 || toIdx >= pane.list.getModel().getSize());
    }

    @Override
    public boolean importData(TransferSupport support) {
        int fromIdx = getFromIdx(support);
        int toIdx = getToIdx(support);

        if (fromIdx >= 0 && toIdx >= 0) {
            // The move is given as an offset, so dragging from index 1 onto index 4 passes 3, and
            // dragging from 4 onto 1 passes -3.
            DosePlanModelEdit.move(pane.editor, pane.getProperty().get(), fromIdx, toIdx - fromIdx);
        }

        return false;
    }

    private int getToIdx(TransferSupport support) {
        int toIdx = -1;
        if (support.isDrop() && support.getDropLocation() instanceof JList.DropLocation == true) {
            toIdx = ((JList.DropLocation) support.getDropLocation()).getIndex();
        }
        return toIdx;
    }

    private int getFromIdx(TransferSupport support) {
        int fromIdx = -1;
        SnapshotElement e = getSnapshotElement(support);
        // Elements are matched with ==, not equals, so only the dragged instance itself is found;
        // a null or missing element leaves -1 and no move happens.
        ListModel model = ((JList) support.getComponent()).getModel();
        for (int i = 0; i < model.getSize(); ++i) {
            if (model.getElementAt(i) == e) {
                fromIdx = i;
                break;
            }
        }
        return fromIdx;
    }

    private SnapshotElement getSnapshotElement(TransferSupport support) {
        try {
            if (!support.isDataFlavorSupported(SnapshotElement.FLAVOR)) {
                return null;
            }
            Object val;
            // Read and flavour errors are caught below and end in null, which getFromIdx turns
            // into -1.
            val = support.getTransferable().getTransferData(SnapshotElement.FLAVOR);

            if (val instanceof SnapshotElement == false) {
                return null;
            }
            return (SnapshotElement) val;

        } catch (IOException ex) {
        } catch (UnsupportedFlavorException ex) {
        }
        return null;
    }

}
