/*
 * Annotation manager dialog: a table of the list's annotations beside an editor for the selected
 * one, wired together by an AnnotationListController. The remove button is enabled only while the
 * list is non-empty and the dialog is not read-only, and this is recomputed on every add, remove
 * or clear event from the list. setReadOnly pushes the flag into the editor, the table panel, the
 * side-by-side panel and the list's table model. The platform's menu shortcut key plus W hides and
 * disposes the dialog.
 */
package no.zenriro.hvrc.utils.annotation.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.annotation.AnnotationI18N;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.annotation.AnnotationListListener;

public class AnnotationListDialog extends JDialog {
   private AnnotationTablePanel annotationTablePnl;
   private AnnotationPanel annotationPnl;
   private AnnotationListPanel editorPnl;
   private boolean readOnly = false;
   private AnnotationList annotationList;

   public AnnotationListDialog(AnnotationList annotationList, AnnotationDialogOwner dialogOwner, boolean modal) {
      super(dialogOwner.getFrame(), modal);
      setTitle(AnnotationI18N.getString("Annotation_Manager"));
      this.annotationList = annotationList;

      // The table panel uses the list's own table model, so list changes reach the table through
      // that model.
      annotationTablePnl = new AnnotationTablePanel(annotationList.getTableModel());
      annotationPnl = new AnnotationPanel();
      // Must precede the controller, whose add action reads the owner back from this panel to
      // stamp new annotations.
      annotationPnl.setAnnotationEditorDialogOwner(dialogOwner);

      //initially enable remove button only if list not empty
      annotationTablePnl.remove.setEnabled(! annotationList.isEmpty());
      // All three handlers compute the same state; readOnly is read when each event arrives, so a
      // later setReadOnly counts from the next list change.
      annotationList.addAnnotationListListener(new AnnotationListListener() {
         @Override public void annotationAdded(Annotation annotation) {
            //enable remove button unless read-only
            annotationTablePnl.remove.setEnabled(!annotationList.isEmpty() && !readOnly);
         }
         @Override public void annotationRemoved(Annotation annotation) {
            //disable remove button if list empty
            annotationTablePnl.remove.setEnabled(!annotationList.isEmpty() && !readOnly);
         }
         @Override public void listCleared() {
            //disable remove button if list empty
            annotationTablePnl.remove.setEnabled(!annotationList.isEmpty() && !readOnly);
         }
      });

      // ---build ui
      editorPnl = new AnnotationListPanel(annotationTablePnl, annotationPnl);
      // ---determine behavior
      new AnnotationListController(annotationList, annotationTablePnl, annotationPnl);

      // A 1x1 grid makes the side-by-side panel fill the whole content pane.
      getContentPane().setLayout(new GridLayout(1, 1));
      getContentPane().add(editorPnl);

      // This fixed size takes the place of the side-by-side panel's 458x200 preferred size as the
      // window size.
      setSize(800, 600);
      setLocationRelativeTo(dialogOwner.getFrame());
   }

   public void setTarget(String targetName) {
      this.annotationPnl.setTarget(targetName);
   }

   /**
    * Goes around the controller: the editor shows this annotation without the table selection
    * changing or the property listener moving onto it.
    */
   public void setAnnotation(Annotation annotation) {
      annotationPnl.setAnnotation(annotation);
   }

   public Annotation getAnnotation() {
      return annotationPnl.getAnnotation();
   }

   /**
    * The table model changed here is the one from the dialog's annotation list.
    */
   public void setReadOnly(boolean readOnly) {
      // Kept for the list listener, which reads it on the next add, remove or clear.
      this.readOnly = readOnly;
      annotationPnl.setReadOnly(readOnly);
      annotationTablePnl.setReadOnly(readOnly);
      editorPnl.setReadOnly(readOnly);
      annotationList.getTableModel().setReadOnly(readOnly);
   }

   public void clear() {
      // Empties only the editor; the list and the table selection are left as they are.
      annotationPnl.setAnnotation(null);
   }

   @Override
   protected JRootPane createRootPane() {
      // The mask is the platform's menu shortcut modifier, so the close keystroke follows the
      // local convention.
      int CTRL_DOWN_MASK = (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
      KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_W, CTRL_DOWN_MASK);
      JRootPane rootPane = new JRootPane();
      rootPane.putClientProperty("Window.style", "small");
      ActionListener actionListener = actionEvent -> {
         AnnotationListDialog.this.setVisible(false);
         AnnotationListDialog.this.dispose();
      };
      rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
      return rootPane;
   }

   /*
      Testing
    */
   public static void main(String[] args) throws Exception {
      final JFrame frame = new JFrame("Parent Frame");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setSize(400, 400);
      final Annotation annotation = new Annotation();
      annotation.setTitle("annotation 1");
      Annotation annotation1 = new Annotation();
      annotation1.setTitle("annotation 2");
      final AnnotationList annotationList = new AnnotationList();
      // Both items are added before any dialog exists, so the remove button's first state comes
      // from the isEmpty check, not the listener.
      annotationList.add(annotation);
      annotationList.add(annotation1);

      AnnotationDialogOwner dialogOwner = new AnnotationDialogOwner() {
         @Override public void gotoTarget(String id) { System.out.println("gotoTarget " + id); }
         @Override public String getTargetName(String id) { System.out.println("getTargetName " + id); return id; }
         @Override public void onDialogHide(boolean returnOK) { }
         @Override public JFrame getFrame() { return frame; }
         @Override public String getTargetId() { return ""; }
         @Override public String getCurrentUsername() { return ""; }
         @Override public String getCurrentProjectId() { return ""; }
      };
      JButton jb = new JButton("Show Annotation Dialog");
      final AnnotationDialogOwner parentDialog = dialogOwner;
      // Each click builds a new non-modal, read-only dialog over the same two-item list, so
      // several can be open at once.
      jb.addActionListener(actionEvent -> {
         AnnotationListDialog ad = new AnnotationListDialog(annotationList, parentDialog, false);
         ad.setReadOnly(true);
         ad.setVisible(true);
      });
      frame.add(jb, BorderLayout.CENTER);
      frame.setVisible(true);
   }
}
