/*
 * Shows an empty frame, then opens a modal annotation list dialog over an empty AnnotationList.
 * The dialog's owner is a stub that prints each callback and returns fixed user and project names.
 * Because the dialog is modal, setVisible blocks until it closes; only then is the frame hidden
 * and the JVM stopped.
 */
package no.zenriro.hvrc.utils.annotation.test;

import javax.swing.JFrame;

import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.annotation.ui.AnnotationDialogOwner;
import no.zenriro.hvrc.utils.annotation.ui.AnnotationListDialog;

public class TestAnnotationUI {

   /**
    * @param args the command line arguments
    */
   public static void main(String[] args) {
      JFrame frame = new JFrame();
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setVisible(true);

      final AnnotationList annotationList = new AnnotationList();
      AnnotationDialogOwner dialogOwner = new AnnotationDialogOwner() {
         @Override public void gotoTarget(String id) { System.out.println("AnnotationDialogUser.getoTarget " + id); }
         @Override public String getTargetName(String targetId) { System.out.println("AnnotationDialogUser.getTargetName "+targetId); return targetId; }
         @Override public void onDialogHide(boolean returnOK) { System.out.println("AnnotationDialogUser.onDialogHide()"); }
         @Override public JFrame getFrame() { return frame; }
         @Override
         public String getTargetId() {
            // Each call yields a new id from targetId0 to targetId99, so annotations added in one
            // session may get different target ids.
            return "targetId" + (int) (Math.random()*100);
         }

         @Override
         public String getCurrentUsername() {
            return "CurrentUser";
         }

         @Override
         public String getCurrentProjectId() {
            return "CurrentProject";
         }
      };
      AnnotationListDialog d = new AnnotationListDialog(annotationList, dialogOwner, true);
      d.setVisible(true);
      frame.setVisible(false);
      System.exit(0);
   }
}
