package no.zenriro.hvrc.utils.dnd;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import no.zenriro.hvrc.utils.file.FileUtils;

/**
 * Makes a component a drop target and forwards each dropped file whose extension matches to the
 * registered listeners.
 */
public class DndHandler implements DropTargetListener {
    
	private Collection<DndListener> dropListeners = new ArrayList<>();
	private boolean findFirstOnly;
	private String fileExtension;
	private Component component;
	private Cursor cursor = null; 
	private Component rootPane;
	
	/**
	 *
	 * @param c  		Component to add DnD functionality to  
	 */
	public DndHandler(Component c) {
		init(c, true);
	}
	
	/**
	 *
	 * @param c 		Component to add DnD functionality to
	 * @param findFirst If several potential matches exist only identify the first one
	 */
	public DndHandler(Component c, boolean findFirst) {
		init(c, findFirst);
	}
	
	/**
	 *
	 * @param c 		Component to add DnD functionality to
	 * @param findFirst If several potential matches exist only identify the first one
	 * @param extension File extension to accept
	 */
	public DndHandler(Component c, boolean findFirst, String extension) {
		init(c, findFirst);
		setExtension(extension);
	}

	private void init(Component c, boolean findFirst) {
		this.findFirstOnly = findFirst;
		DropTarget dropTarget = new DropTarget();
		try {
			dropTarget.addDropTargetListener(this);
		} catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
		}
		c.setDropTarget(dropTarget);
		component = c;
		// Cursor changes go to the component itself until setRootPane names another one.
		rootPane = c;
	}
	
	/**
	 *
	 * @param extension String - extension to accept 
	 */
	public void setExtension(String extension){
		this.fileExtension = extension;
	}
	
	/**
	 *
	 * @return fileExtension  Accepted file extension
	 */
	public String getExtension(){
		return fileExtension;
	}
	
	/**
	 *
	 * @param first If several potential matches exist only identify the first one
	 */
	public void setFirstOnly(boolean first){
		this.findFirstOnly = first;
	}
	
	/**
	 *
	 * @return findFirstOnly  Whether only the first matching file is identified
	 */
	public boolean getFirstOnly(){
		return findFirstOnly;
	}

	public void setRootPane(Component rootPane) {
		this.rootPane = rootPane;
	}

	@Override
	public void dragEnter(DropTargetDragEvent e) {
	        
		// The current cursor is saved so dragExit and drop can restore it.
		cursor = rootPane.getCursor();
		rootPane.setCursor(DragSource.DefaultCopyDrop);

		component.requestFocusInWindow();
	}
   
	@Override
	public void dragExit(DropTargetEvent e) {
		// Without a prior dragEnter no cursor was saved, so the default cursor is used.
		if (cursor == null) 
			cursor = new Cursor(Cursor.DEFAULT_CURSOR);
		rootPane.setCursor(cursor);
	}

	@Override
	public void dragOver(DropTargetDragEvent e) {
	}

	@Override
	public void drop(DropTargetDropEvent e) {
		// The drop is accepted before reading the data. A transfer that is not a file list ends in
		// the catch, and no file is reported.
		e.acceptDrop(DnDConstants.ACTION_COPY);
	    try {
			List<File> fileList = (List<File>)e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);  
			parseDocumentList(fileList);
			e.dropComplete(true);
		} 
	    catch (Exception ex) {
			e.dropComplete(false);
			System.err.println(ex);
			ex.printStackTrace();
		}
		// The cursor is restored whether or not reading the files failed.
		if (cursor == null) 
			cursor = new Cursor(Cursor.DEFAULT_CURSOR);
		rootPane.setCursor(cursor);
	}

	/**
	 * Passes the dropped files having the accepted extension on to the listeners
	 *
	 * @param files java.util.List A list of files which are dropped on component.
	 */
	private synchronized void parseDocumentList(List<File> files) {
		for (int i = 0; i < files.size(); i++){
			File file = files.get(i);
			String fileExt = FileUtils.getExtension(file);
			// The match ignores case. While no extension is set, equalsIgnoreCase(null) is false,
			// so no file passes.
			if (fileExt != null && fileExt.equalsIgnoreCase(fileExtension)){

				fileDropped(file);
				// Stops after the first file that matches, not after the first file dropped.
				if(findFirstOnly) break;
			}
		}
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent e) {
	}

	/**
	 * Add DndListener
	 *
	 * @param listener  Class that implements the DndListener interface 
	 */
	public void addDndListener(DndListener listener){
		// Null listeners are ignored.
		if (listener != null) dropListeners.add(listener);
	}
	
	public void fileDropped(File file) {
		// Listeners are called in the order they were added.
		for (DndListener l : dropListeners) {
			l.fileDropped(file); 
		}
	}
	
}
