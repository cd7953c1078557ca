/*
 * Provides drag-and-drop for a JTree of transform nodes, turning drops into undoable editor edits.
 * Dragging packs the selected TransformTreeNode objects into a TransferableNodes carrier under a
 * JVM-local flavor. Dropping them resolves each node's Transform to its SimulationObject and
 * records one LinkEdit under the node at the drop point. Dropping a TransferableComponent instead
 * builds a component in the editor's world and adds it to the target object. canImport gates both
 * paths, and importData calls it again before acting.
 */
package no.zenriro.hvrc.vred.ui.transformtree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.AddComponentEdit;
import no.zenriro.hvrc.vred.edit.LinkEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.TransferableComponent;
import no.zenriro.hvrc.vreng.core.WorldTreeNode;
import no.zenriro.hvrc.vreng.sg.Transform;
import no.zenriro.hvrc.vreng.sg.TransformTreeNode;

public class TransformTreeTransferHandler extends TransferHandler
{
   private final Editor editor;
   /**
    * Built in the constructor; stays null if the flavor cannot be created.
    */
   private DataFlavor nodesFlavor;

   public TransformTreeTransferHandler(Editor editor)
   {
      this.editor = editor;
      try
      {
         // The JVM-local object reference MIME type hands over the node array itself inside this
         // JVM instead of a serialized copy.
         String localPackage = "application/x-java-jvm-local-objectref;class=\"" +
            TransformTreeNode[].class.getName() + "\"";
         nodesFlavor = new DataFlavor(localPackage);
      }
      catch(Exception e)
      {
         // A failure is only printed, so the handler still exists but with a null nodes flavor.
         e.printStackTrace();
      }
   }


   @Override
   public boolean canImport(TransferSupport support)
   {
      // Only drag-and-drop is handled; clipboard paste is refused here.
      if (!support.isDrop())
      {
         return false;
      }

      support.setShowDropLocation(true);
      JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
      if (!(support.getComponent() instanceof JTree))
         return false;

      // Component drops are accepted on any visible row; getRowForPath gives -1 for a null path or
      // one hidden under a collapsed parent.
      if (support.isDataFlavorSupported(TransferableComponent.FLAVOR))
      {
         return ((JTree) support.getComponent()).
            getRowForPath(dropLocation.getPath()) != -1;
      }
      if (!support.isDataFlavorSupported(nodesFlavor))
      {
         return false;
      }

      // Do not allow a drop on the drag source selections.
      JTree tree = (JTree) support.getComponent();
      int dropRow = tree.getRowForPath(dropLocation.getPath());
      int[] selRows = tree.getSelectionRows();
      for(int i = 0; i < selRows.length; i++)
      {
         if(selRows[i] == dropRow)
         {
            return false;
         }
      }

      // Do not allow a drop onto a descendant of a selected node.
      TreePath dest = tree.getPathForRow(dropRow);
      TreePath[] paths = tree.getSelectionPaths();
      for(TreePath path : paths)
      {
         // isDescendant is also true for the path itself, so with /World/A selected a drop on
         // /World/A/B is refused, keeping A from being moved beneath its own child.
         if(path.isDescendant(dest))
         {
            return false;
         }
      }
      return true;
   }


   @Override
   protected Transferable createTransferable(JComponent c)
   {
      JTree tree = (JTree) c;
      TreePath[] paths = tree.getSelectionPaths();
      // With nothing selected no transferable is made, so no drag begins.
      if(paths != null && paths.length > 0)
      {
         // Collect the selected transform nodes for transfer.
         List<TransformTreeNode> copies = new ArrayList<>();
         for(TreePath path : paths)
         {
            // Selected paths ending in other node types are skipped, so the carried array can be
            // shorter than the selection.
            if (path.getLastPathComponent() instanceof TransformTreeNode)
            {
               copies.add((TransformTreeNode) path.getLastPathComponent());
            }
         }
         Transferable transferable = new TransferableNodes(copies);
         return transferable;
      }
      return null;
   }


   /**
    * Nothing is removed from the source here; the move is recorded as a link edit when the drop is
    * imported.
    */
   @Override
   protected void exportDone(JComponent c, Transferable data, int action)
   {
   }


   @Override
   public int getSourceActions(JComponent c)
   {
      // Only moves are offered, matching the relinking done on drop.
      return MOVE;
   }


   @Override
   public boolean importData(TransferSupport support)
   {
      try
      {
         // Re-validates the drop so the selection and descendant checks apply again at the moment
         // of import.
         if (!canImport(support))
         {
            return false;
         }

         // The component flavor is checked first, so a transfer offering both flavors is treated
         // as a component drop.
         if (support.isDataFlavorSupported(TransferableComponent.FLAVOR))
         {
            return importComponent(support);
         }

         List<SimulationObject> dragSources = getDragSources(support);
         SimulationObject newParent = getDropTarget(support);
         // A null parent means the drop landed on a node that is not a transform; the description
         // is then replaced and the edit unlinks the dragged objects.
         String desc = VREditorI18N.get("Link_to") + " " + newParent;
         if(newParent == null)
            desc = VREditorI18N.get("Unlink");
         new LinkEdit(desc, dragSources, newParent).addTo(editor);
         return true;
      }
      catch (Exception e)
      {
         // Any failure, such as a cast in the helpers, is printed and reported as a refused drop.
         e.printStackTrace();
         return false;
      }
   }

   private boolean importComponent(TransferHandler.TransferSupport support)
      throws UnsupportedFlavorException, IOException
   {
      try
      {
         SimulationObject newParent = getDropTarget(support);
         // A component needs a transform node as its target; other targets refuse the drop.
         if (newParent == null)
            return false;

         Transferable transferable = support.getTransferable();
         Object transferData = transferable.getTransferData(TransferableComponent.FLAVOR);
         TransferableComponent transferableComponent = (TransferableComponent) transferData;
         SimulationComponent component = transferableComponent.createComponent(editor.getWorld());
         editor.doEdit(new AddComponentEdit(newParent, component, editor.getSelection()));
         return true;
      }
      catch (ParseException e)
      {
         // A ParseException from this block is rethrown as an IOException to fit the declared
         // exceptions.
         throw new IOException(e);
      }
   }

   private List<SimulationObject> getDragSources(TransferSupport support)
      throws UnsupportedFlavorException, IOException
   {
      List<SimulationObject> dragSources = new ArrayList<>();
      Transferable transferable = support.getTransferable();
      TransformTreeNode[] nodes = (TransformTreeNode[]) transferable.getTransferData(nodesFlavor);
      for(TransformTreeNode node : nodes)
      {
         // Each node's user object is cast to Transform; a different type throws and importData
         // reports the drop as failed.
         dragSources.add(((Transform) node.getUserObject()).getSimulationObject());
      }
      return dragSources;
   }

   private SimulationObject getDropTarget(TransferSupport support)
   {
      JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
      TreePath path = dropLocation.getPath();
      WorldTreeNode destNode = (WorldTreeNode) path.getLastPathComponent();
      SimulationObject newParent = null;
      // Only transform nodes yield a parent object; any other node gives null.
      if (destNode instanceof TransformTreeNode)
      {
         newParent = ((Transform) destNode.getUserObject()).getSimulationObject();
      }
      return newParent;
   }


   /**
    * Carries the dragged nodes and offers only the local nodes flavor.
    */
   class TransferableNodes implements Transferable
   {
      TransformTreeNode[] nodes;

      TransferableNodes(List<TransformTreeNode> nodes)
      {
         // The list is copied into an array when the drag starts, so later changes to the list are
         // not seen.
         this.nodes = nodes.toArray(new TransformTreeNode[nodes.size()]);
      }

      public DataFlavor[] getTransferDataFlavors()
      {
         return new DataFlavor[]{nodesFlavor};
      }


      public boolean isDataFlavorSupported(DataFlavor flavor)
      {
         return nodesFlavor.equals(flavor);
      }


      public Object getTransferData(DataFlavor flavor)
         throws UnsupportedFlavorException, IOException
      {
         // Any other flavor is refused with UnsupportedFlavorException.
         if(!isDataFlavorSupported(flavor))
         {
            throw new UnsupportedFlavorException(flavor);
         }
         return nodes;
      }
   }
}
