/*
 * Shows the world's simulation objects as a Swing tree over a TransformTreeModel and keeps the
 * tree selection and the editor's selection in step in both directions. Editor changes arrive
 * through selectionChanged and are copied into the tree while settingTreeSelection is set; tree
 * changes go back through selectInEditor only while it is clear. Before a model rebuild the
 * expanded transforms are recorded, and after it their new nodes are expanded and the selection is
 * reapplied.
 */
package no.zenriro.hvrc.vred.ui.transformtree;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DropMode;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.selection.SelectionListener;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.Transform;
import no.zenriro.hvrc.vreng.sg.TransformTreeModel;
import no.zenriro.hvrc.vreng.sg.TransformTreeNode;

/**
 * The objects of the world as a tree following the transform hierarchy. The tree selection and
 * the editor's selection follow each other, objects are linked by dragging them onto another
 * object, and a right click opens the popup for the object under the mouse. Expanded nodes and
 * the selection survive rebuilds of the model.
 */
public class TransformTreePanel extends JPanel implements SelectionListener, TransformTreeModel.Listener {

   private final Editor editor;
   private final TransformTreePopup popup;
   private final JTree tree = new JTree(new DefaultTreeModel(null));
   private TransformTreeModel model;
   /** True while the tree selection is set from the editor's, so it is not sent back. */
   private boolean settingTreeSelection;
   /**
    * Filled just before a rebuild and read just after it, when the nodes are looked up again from
    * each transform's object.
    */
   private final Set<Transform> expanded = new HashSet<Transform>();

   public TransformTreePanel(Editor editor, TransformTreePopup popup) {
      super(new BorderLayout());
      this.editor = editor;
      this.popup = popup;

      tree.setCellRenderer(new TransformTreeRenderer());
      tree.setShowsRootHandles(true);
      tree.setDragEnabled(true);
      tree.setDropMode(DropMode.ON);
      tree.setTransferHandler(new TransformTreeTransferHandler(editor));
      tree.addTreeSelectionListener(e -> {
         if (!settingTreeSelection) {
            selectInEditor();
         }
      });
      // Both press and release are checked because the popup trigger comes on press on some
      // platforms and on release on others.
      tree.addMouseListener(new MouseAdapter() {
         @Override
         public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
         }

         @Override
         public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
         }
      });
      add(new JScrollPane(tree), BorderLayout.CENTER);

      editor.getSelection().addWeakListener(this);
   }

   public JTree getTree() {
      return tree;
   }

   /**
    * Shows the model, or nothing for null. The tree is expanded and shows the editor's
    * selection.
    */
   public void setModel(TransformTreeModel model) {
      // Detaches from the old model so its rebuild events stop reaching this panel.
      if (this.model != null) {
         this.model.listeners.remove(this);
      }
      this.model = model;
      expanded.clear();
      if (model != null) {
         model.listeners.add(this);
         tree.setModel(model);
         // Runs after tree.setModel, since it reads the rows of the new model, as does the
         // selection step that follows.
         expandAll();
         selectionChanged(editor.getSelection());
      } else {
         tree.setModel(new DefaultTreeModel(null));
      }
   }

   @Override
   public void transformTreeModelWillRebuild(TransformTreeModel o) {
      expanded.clear();
      // getExpandedDescendants gives null when the root is not expanded, hence the null check in
      // the loop.
      Enumeration<TreePath> paths = tree.getExpandedDescendants(new TreePath(o.getRoot()));
      while (paths != null && paths.hasMoreElements()) {
         Object node = paths.nextElement().getLastPathComponent();
         if (node instanceof TransformTreeNode) {
            expanded.add(((TransformTreeNode) node).getTransform());
         }
      }
   }

   @Override
   public void transformTreeModelHasBeenRebuilt(TransformTreeModel o) {
      tree.expandPath(new TreePath(o.getRoot()));
      for (Transform transform : expanded) {
         SimulationObject object = transform.getSimulationObject();
         // Objects gone after the rebuild have no node and are skipped.
         TransformTreeNode node = object != null ? o.getNode(object) : null;
         if (node != null) {
            tree.expandPath(new TreePath(node.getPath()));
         }
      }
      // The rebuild may replace the selected nodes, so the editor's selection is mapped onto the
      // new ones.
      selectionChanged(editor.getSelection());
   }

   /** Shows the editor's selection in the tree. */
   @Override
   public void selectionChanged(final Selection selection) {
      // Selection events may come from any thread; the tree is only touched on the event dispatch
      // thread, so other threads requeue the call there.
      if (!SwingUtilities.isEventDispatchThread()) {
         SwingUtilities.invokeLater(() -> selectionChanged(selection));
         return;
      }
      if (model == null) {
         return;
      }
      List<TreePath> paths = new ArrayList<TreePath>();
      for (Object o : selection) {
         // Any SimulationBase is mapped to its owning object's row; items without an object, or
         // whose object has no node, are left out.
         if (o instanceof SimulationBase && ((SimulationBase) o).getSimulationObject() != null) {
            TransformTreeNode node = model.getNode(((SimulationBase) o).getSimulationObject());
            if (node != null) {
               paths.add(new TreePath(node.getPath()));
            }
         }
      }
      settingTreeSelection = true;
      try {
         tree.setSelectionPaths(paths.toArray(new TreePath[0]));
         if (!paths.isEmpty()) {
            // Scrolls to the last path added, e.g. with three selected objects the third one is
            // brought into view.
            tree.scrollPathToVisible(paths.get(paths.size() - 1));
         }
      } finally {
         settingTreeSelection = false;
      }
   }

   /** Makes the objects selected in the tree the editor's selection. */
   private void selectInEditor() {
      Selection current = editor.getSelection();
      Selection selection = new Selection(current.getType());
      TreePath[] paths = tree.getSelectionPaths();
      if (paths != null) {
         for (TreePath path : paths) {
            SimulationObject object = objectOf(path.getLastPathComponent());
            if (object != null) {
               selection.add(object);
            }
         }
      }
      // Setting only on a real change avoids firing a selection change when the tree already shows
      // the same objects.
      if (!selection.equals(current)) {
         current.setSelection(selection);
      }
   }

   private void maybeShowPopup(MouseEvent e) {
      if (!e.isPopupTrigger()) {
         return;
      }
      TreePath path = tree.getPathForLocation(e.getX(), e.getY());
      SimulationObject object = path != null ? objectOf(path.getLastPathComponent()) : null;
      if (object != null) {
         // A right click on an unselected row selects it alone; on a row that is already selected,
         // the current multiple selection is kept.
         if (!tree.isPathSelected(path)) {
            tree.setSelectionPath(path);
         }
         popup.show(e, editor, object);
      }
   }

   private void expandAll() {
      // getRowCount is read on each pass, so rows revealed by expanding a row are reached later in
      // the same loop and the whole tree ends up expanded.
      for (int row = 0; row < tree.getRowCount(); row++) {
         tree.expandRow(row);
      }
   }

   private static SimulationObject objectOf(Object node) {
      if (node instanceof TransformTreeNode) {
         // Any value that is not a TransformTreeNode gives null, as does a transform without an
         // object.
         return ((TransformTreeNode) node).getTransform().getSimulationObject();
      }
      return null;
   }
}
