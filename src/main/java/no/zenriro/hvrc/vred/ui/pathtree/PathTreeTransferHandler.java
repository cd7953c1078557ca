package no.zenriro.hvrc.vred.ui.pathtree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.ui.dnd.TransferableFile;
import no.zenriro.hvrc.vreng.io.FileUtil;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

/**
 * Transfer handler implementation to support drag 
 * and drop to/from the filetree.
 * 
 *
 */
public class PathTreeTransferHandler extends TransferHandler {

    /** the attached filetree. */
    private PathTree pathTree;


    /**
     * Constructs a transferhandler for the specified filetree.
     */
    public PathTreeTransferHandler(PathTree pathTree) {
        super();
        this.pathTree = pathTree;
    }


    /**
     * Returns the types of operations that the components supports
     * ({@link DnDConstants#ACTION_COPY_OR_MOVE}).
     * @see TransferHandler#getSourceActions(JComponent)
     */
    public int getSourceActions(JComponent c) {
        // Move is offered, but exportDone does nothing, so the source is never removed after a
        // drop.
        return DnDConstants.ACTION_COPY_OR_MOVE;
    }


    /**
     * {@inheritDoc} By default this is a Transferable containing either the
     * selected File or the selected RelativePath.
     * @see javax.swing.TransferHandler#createTransferable(JComponent)
     */
    public Transferable createTransferable(JComponent c) {
        RelativePath path = pathTree.getSelectedFile();
        File file = pathTree.project.toFile(path);
        // If the selection has no existing file behind it, the RelativePath itself is the
        // transferable. Otherwise the real file is wrapped.
        if ((file == null) || !file.exists()) {
            return path;
        } else {
            return new TransferableFile(file);
        }
    }


    /**
     * Not implemented.
     * @see TransferHandler#exportDone(JComponent, Transferable, int)
     */
    public void exportDone(JComponent c, Transferable t, int action) {
    }


    /**
     * Determines whether a file can be copied into the drop location; true if
     * some file flavour is present and the drop location is a directory.
     * @see TransferHandler#canImport(TransferSupport)
     */
    public boolean canImport(TransferSupport support) {
		// Only file lists are accepted. Every other flavour is rejected before the drop target is
		// resolved.
		if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			return false;
        }

        DropLocation dropLocation  = support.getDropLocation();
        RelativePath path = pathTree.getFileAt(dropLocation.getDropPoint());
        File file = pathTree.project.toFile(path);
        // Dropping onto a plain file or an unresolved node is refused; only directories accept
        // drops.
        return (file != null && file.isDirectory());
    }


    /**
     * On dragging a file into the pathTree, a copy will be made in the 
     * selected folder.
     * @see TransferHandler#importData(TransferSupport)
     */
    public boolean importData(TransferSupport support) {
        try {
            Transferable transferable = support.getTransferable(); 
            List<?> files = (List<?>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
            DropLocation dropLocation  = support.getDropLocation();
            RelativePath targetDirectoryPath = pathTree.getFileAt(dropLocation.getDropPoint());
            File dstDir = pathTree.project.toFile(targetDirectoryPath);
            
            // Checked again here, because an empty list or a non-directory target leaves nothing
            // to copy.
            if ((files.size() < 1) || (dstDir == null) || !dstDir.isDirectory()) {
                return false;
            }
            
            for (Iterator<?> it = files.iterator(); it.hasNext();) {
                File srcFile = (File) it.next();
                // The user is asked once per model file. Yes imports it through the editor world's
                // project together with its inlined files and textures. No, or closing the dialog,
                // falls through to a plain copy.
                if (FileType.fromFile(srcFile) == FileType.MODEL) {
                    int answer = JOptionPane.showConfirmDialog(
                            SwingUtilities.getRoot(pathTree),
                            VREditorI18N.get("Do_you_want_to_import_inlined_files_and_textures"),
                            VREditorI18N.get("Import_Model_Dialog_Title"),
                            JOptionPane.YES_NO_OPTION);
                    if (answer == JOptionPane.YES_OPTION) {
                        if (pathTree.editor.getWorld().getProject().importVrmlTo(srcFile, dstDir) == null) {
                            pathTree.refresh();
                            JOptionPane.showMessageDialog(SwingUtilities.getRoot(pathTree),
                                    VREditorI18N.get("Import_failed"),
                                    VREditorI18N.get("Error"), JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                        continue; 
                    }
                }
                FileUtil.copyFile(srcFile, dstDir);
            }
            // One refresh after the whole list, not one per file.
            pathTree.refresh();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
