package no.zenriro.hvrc.vred.ui.pathtree;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;

/**
 * This class monitors changes to the currently visible files and folders and
 * causes a refresh of the file tree if any changes occur.
 * 
 */
public class RefreshThread extends Thread implements TreeExpansionListener {

	/** Time in milliseconds between update checks. */
    private static final int TIMERDELAY = 2000; 
    
    private boolean running = true;
    
	private boolean paused = false;
	
	/**
	 * Held weakly so this thread does not keep the tree alive. Once the tree is collected, the
	 * thread stops itself.
	 */
	private final WeakReference<PathTree> pathTreeRef;
	
	private List<DirectoryMonitor> dirMonitors = new ArrayList<DirectoryMonitor>();
	
	private Project project;


    /**
	 * Create a new RefreshThread and tie it to an associated PathTree.
	 * 
	 * @param fileTree
	 *            the tree to be refreshed.
	 */
    public RefreshThread(PathTree fileTree) {
		pathTreeRef = new WeakReference<PathTree>(fileTree);
		fileTree.addTreeExpansionListener(this);
		// Daemon, so a running refresh thread never keeps the JVM from exiting.
		setDaemon(true);
	}


    /** Stops the thread. */
	public void stopRefreshThread() {
		running = false;
		// Wakes the thread from its sleep so the stop takes effect without waiting up to 2000 ms.
		// The interrupt is swallowed in run, and the loop then sees running is false.
		interrupt();
	}

	
	private PathTree getPathTreeAndStopThreadIfItIsNull() {
		PathTree pathTree = pathTreeRef.get();
		if (pathTree == null) {
		    // FileTree has been garbage collected
		    // so stop the auto-update thread
			stopRefreshThread();
		}
		return pathTree;
	}

	
	/**
	 * Set the project whose files the tree shall display.
	 * 
	 * @param project
	 *            the project
	 */
	public synchronized void setProject(Project project) {
		this.project = project;
		this.updateDirs();
	}

	
	/**
	 * Pauses or resumes the auto-update thread.
	 * 
	 * @param paused
	 *            if true, the auto-update will be paused, which reduces 
	 *            filesystem access. Otherwise auto-update will be
	 *            resumed.
	 */
	public void setPaused(boolean paused) {

		this.paused = paused;

		// If we are unpausing then refresh the node info
		if (!this.paused) {
			// Checks at once on resume instead of waiting for the next tick.
			checkForChanges();
		}

	}
	

	private synchronized void updateDirs() {
		// Monitors are rebuilt from scratch on every expand or collapse. Anything the old monitors
		// had noted is dropped.
		dirMonitors.clear();
		for (File dir : getExpandedDirs()) {
			dirMonitors.add(new DirectoryMonitor(dir));
		}
	}
	

	private List<File> getExpandedDirs() {
		List<File> files = new ArrayList<File>();
		PathTree pathTree = getPathTreeAndStopThreadIfItIsNull();
		if ((project == null) || (pathTree == null)) {
			// RefreshThread has no data or pathTree is null
			return files;
		}

		TreePath rootPath = new TreePath(pathTree.getModel().getRoot());
		Enumeration<?> paths = pathTree.getExpandedDescendants(rootPath);
		// getExpandedDescendants returns null when the root is not expanded, so there are then no
		// directories to watch.
		while ((paths != null) && paths.hasMoreElements()) {
			TreePath path = (TreePath) paths.nextElement();
			PathTreeNode node = (PathTreeNode) path.getLastPathComponent();
			RelativePath p = node.getPath();
			File file = project.toFile(p);
			// Only existing directories are watched; files and missing paths are skipped.
			if ((file != null) && file.isDirectory()) {
				files.add(file);
			}
		}
		return files;
    }
    

	private void checkForChanges() {
		boolean changed = false;
		synchronized (this) {
			for (DirectoryMonitor dirMonitor : dirMonitors) {
				// Stops at the first changed directory; the rest are not polled this round.
				changed = dirMonitor.changed();
				if (changed) {
					break;
				}
			}
		}

		// Refreshes outside the synchronized block, so the lock is not held while the tree
		// reloads.
		PathTree pathTree = getPathTreeAndStopThreadIfItIsNull();
		if (changed && (pathTree != null)) {
		    // FileTree is up, running, and has some data
		    pathTree.refresh();
		}

	}


	
	//-Thread interface-------------------------------------------------------------

	/**
	 * As long as auto-update is not paused the path tree will be scanned for
	 * changes in the actual filesystem files and refreshed if any changes are
	 * noted.
	 */
	public void run() {
		while (running) {

			try {

                /* Stop if the referenced PathTree is null */
				getPathTreeAndStopThreadIfItIsNull();

				// Sleep
				sleep(TIMERDELAY);

				// If we haven't been paused, refresh everything
				if (!paused) {
					checkForChanges();
				} 

			} catch (Exception e) {
				// do nothing but make sure the autoupdate keeps running
			}

		} // while (running)

	}
	

	// TreeExpansionListener------------------------------------------------------

	/**
	 * Invoked whenever a node in the tree expands.
	 * @see javax.swing.event.TreeExpansionListener#treeExpanded(javax.swing.event.TreeExpansionEvent)
	 */
	public void treeExpanded(TreeExpansionEvent e) {
		// Expanded directories change here, so the set of watched directories is rebuilt.
		updateDirs();
	}


	/**
	 * Invoked whenever a node in the tree collapses.
	 * @see javax.swing.event.TreeExpansionListener#treeCollapsed(javax.swing.event.TreeExpansionEvent)
	 */
	public void treeCollapsed(TreeExpansionEvent e) {
		// Collapsed directories stop being watched.
		updateDirs();
	}

}
