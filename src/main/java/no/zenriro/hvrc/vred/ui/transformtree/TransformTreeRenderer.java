package no.zenriro.hvrc.vred.ui.transformtree;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import no.zenriro.hvrc.vred.ui.IconFactory;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.TransformTreeNode;

/**
 * Draws the rows of the transform tree: each object with its name and an icon chosen by
 * getIcon, the world root with the world icon.
 */
public class TransformTreeRenderer extends DefaultTreeCellRenderer {

   @Override
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
         boolean leaf, int row, boolean hasFocus) {
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
      if (value instanceof TransformTreeNode) {
         SimulationObject obj = ((TransformTreeNode) value).getTransform().getSimulationObject();
         if (obj != null) {
            setIcon(getIcon(obj));
         }
      } else {
         setIcon(IconFactory.getIcon(World.class));
      }
      return this;
   }

   /**
    * The icon of an object: the model icon for objects showing a model, else the object icon.
    */
   public ImageIcon getIcon(SimulationObject obj) {
      if (obj.getComponent(Model.class) != null) {
         return IconFactory.getIcon(Model.class);
      }
      return IconFactory.getIcon(SimulationObject.class);
   }
}
