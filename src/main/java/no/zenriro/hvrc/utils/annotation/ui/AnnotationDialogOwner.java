/*
 * Host callbacks for annotation dialogs: parent frame, target naming and navigation, close notice,
 * current user, project and target.
 */
package no.zenriro.hvrc.utils.annotation.ui;

import javax.swing.JFrame;

public interface AnnotationDialogOwner {
   void gotoTarget(String id);
   String getTargetName(String id);
   void onDialogHide(boolean aOK);
   JFrame getFrame();
   String getTargetId(); // Target Id of main annotation object
   String getCurrentUsername();
   String getCurrentProjectId();
}
