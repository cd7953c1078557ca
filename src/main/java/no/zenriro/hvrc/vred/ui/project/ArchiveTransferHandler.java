/*
 * Reorders ArchiveListPane entries by drag and drop inside the list. The dragged ArchiveWrapper is
 * itself the Transferable. On drop, the source row is found by identity in the list model, the
 * target row comes from the JList drop location, and the move is delegated to the pane's moveItem.
 */
package no.zenriro.hvrc.vred.ui.project;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.TransferHandler;

public class ArchiveTransferHandler extends TransferHandler 
{
    private ArchiveListPane pane;

    public ArchiveTransferHandler(ArchiveListPane pane) {
        this.pane = pane;
    }

    @Override
    public int getSourceActions(JComponent component) 
    {
        // Only moves are offered; entries are never copied between lists.
        return TransferHandler.MOVE;
    }

    @Override
    protected Transferable createTransferable(JComponent component) 
    {
        // If no wrapper is selected, no transferable is offered, so there is nothing to drag.
        if (component instanceof JList list) {
            if (list.getSelectedValue() instanceof ArchiveWrapper archive) {
                return archive;
            }
        }
        return null;
    }
    
    @Override
    public boolean canImport(TransferHandler.TransferSupport transferSupport) 
    {
        int toIdx = getToIdx(transferSupport);
        // Accepts only drop gaps in front of an existing row; a target of -1 from a non-list drop
        // location is refused.
        return toIdx >= 0 && toIdx < pane.listModel.getSize(); 
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport support) 
    {
        int fromIdx = getFromIdx(support);
        int toIdx = getToIdx(support);
        if (fromIdx >= 0 && toIdx >= 0) {
            // The pane receives a relative movement. For example, a wrapper at row 3 dropped at
            // gap 1 gives 1 - 3 = -2, so moveItem removes it at 3 and reinserts it at 1.
            pane.moveItem(fromIdx, toIdx - fromIdx);
        }
        return false;
    }
    
    /**
     * Returns the drop row index, or -1 when the drop location is not a JList one.
     */
    private int getToIdx(TransferHandler.TransferSupport transferSupport) 
    {
        if (transferSupport.getDropLocation() instanceof JList.DropLocation dropLocation) {
            return dropLocation.getIndex();
        }
        return -1;
    }

    /**
     * Finds the dragged wrapper by reference in the target list's model. It returns -1 when it is
     * not found, or when getStep gave null and no entry is null.
     */
    private int getFromIdx(TransferHandler.TransferSupport transferSupport) 
    {
        ArchiveWrapper item = getStep(transferSupport);
        ListModel<ArchiveWrapper> model = ((JList) transferSupport.getComponent()).getModel();
        for (int idx = 0; idx < model.getSize(); idx++) {
            if (model.getElementAt(idx) == item) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Unwraps the dropped wrapper. It returns null when the flavor is missing, when the payload
     * has another type, or when reading it throws.
     */
    private ArchiveWrapper getStep(TransferHandler.TransferSupport support)
    {
        try {
            if (!support.isDataFlavorSupported(ArchiveWrapper.FLAVOR)) {
                return null;
            }
            Transferable transferable = support.getTransferable();
            Object object = transferable.getTransferData(ArchiveWrapper.FLAVOR);
            if (!(object instanceof ArchiveWrapper)) {
                return null;
            }
            return (ArchiveWrapper)object;
        } catch (IOException | UnsupportedFlavorException _exception) {
            return null;
        }
    }

}
