package no.zenriro.hvrc.vred.ui.transformtree;

import java.awt.event.MouseEvent;
import java.util.Collections;

import javax.swing.JPopupMenu;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.SplitEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.ui.actions.AddSnapshotAction;
import no.zenriro.hvrc.vred.ui.actions.DeleteAction;
import no.zenriro.hvrc.vred.ui.actions.DeleteTreeAction;
import no.zenriro.hvrc.vred.ui.actions.DuplicateAction;
import no.zenriro.hvrc.vred.ui.actions.LinkAction;
import no.zenriro.hvrc.vred.ui.actions.SplitAction;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.Model;

/**
 * Popup menu for an object in the transform tree: duplicate, delete (with or without its
 * children), unlink from its parent, split its model and take a snapshot.
 */
public class TransformTreePopup {

   /** Copies the components a split model object keeps. */
   private final SplitEdit.Cloner cloner;

   public TransformTreePopup(SplitEdit.Cloner cloner) {
      this.cloner = cloner;
   }

   /**
    * Builds the menu for the object and shows it at the mouse.
    */
   public void show(MouseEvent e, Editor editor, SimulationObject object) {
      JPopupMenu menu = new JPopupMenu();
      menu.add(new DuplicateAction(editor, object));
      menu.add(new DeleteAction(editor, object));
      menu.add(new DeleteTreeAction(editor, object));
      if (object.getParent() != null) {
         menu.addSeparator();
         menu.add(new LinkAction(editor, VREditorI18N.get("Unlink"), Collections.singletonList(object), null));
      }
      Model model = object.getComponent(Model.class);
      if (model != null) {
         menu.addSeparator();
         menu.add(new SplitAction(editor, model, cloner));
      }
      menu.addSeparator();
      menu.add(new AddSnapshotAction(editor, object));
      menu.show(e.getComponent(), e.getX(), e.getY());
   }
}
