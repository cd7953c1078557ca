/*
 * Dialog that hosts an AnnotationPanel for one annotation, with OK and Cancel buttons below it;
 * the owner supplies the parent frame and is told on dispose whether OK was pressed. OK sets
 * returnOK before disposing, while Cancel, the window close button and Escape dispose with it
 * still false. The owner is handed to the panel, and dispose reads it back from the panel's
 * dialogOwner field to send the callback.
 */
package no.zenriro.hvrc.utils.annotation.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.annotation.AnnotationI18N;

public class AnnotationDialog extends JDialog implements ActionListener {
   AnnotationPanel annotationPnl = new AnnotationPanel();
   /**
    * Stays false unless the OK button fires, so the owner hears false from every other way of
    * closing.
    */
   boolean returnOK = false;
   private final JButton ok = new JButton("OK");

   public AnnotationDialog(AnnotationDialogOwner dialogOwner, Annotation annotation, boolean modal) {
      super(dialogOwner.getFrame(), AnnotationI18N.getString("AnnotationDialogTitle"), modal);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      JButton cancel = new JButton("Cancel");
      JPanel mainPanel = new JPanel();
      mainPanel.setLayout(new BorderLayout());
      // pack below sizes the dialog from this preferred size plus the button row, before the
      // editor panel is inserted.
      mainPanel.setPreferredSize(new Dimension(349, 325));
      mainPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
      annotationPnl.setBorder(BorderFactory.createEmptyBorder());

      //build button panel
      JPanel buttonPanel = new JPanel(new MigLayout("insets 0 0 0 n", "", ""));
      // The shared size group gives OK and Cancel the same width.
      buttonPanel.add(ok, "sizegroup 1");
      buttonPanel.add(cancel, "sizegroup 1");

      // Two rows: the editor area grows to take spare space, and the buttons stay right-aligned
      // underneath.
      setLayout(new MigLayout("insets 0", "", ""));
      add(mainPanel, "grow, push, wrap");
      add(buttonPanel, "right, wrap");

      pack();
      setLocationRelativeTo(dialogOwner.getFrame());


      // dispose later reads the owner back from the panel, so without this call the hide callback
      // has no owner to reach.
      annotationPnl.setAnnotationEditorDialogOwner(dialogOwner);
      annotationPnl.setAnnotation(annotation);

      mainPanel.add(annotationPnl, BorderLayout.CENTER);


      ok.addActionListener(this);
      cancel.addActionListener(this);
   }

   public void setReadOnly(boolean readOnly) {
      // Toggles only the panel's direct children; components nested deeper keep their own enabled
      // state.
      for (int i = 0; i < annotationPnl.getComponentCount(); i++)
         annotationPnl.getComponents()[i].setEnabled(!readOnly);
   }

   public Annotation getAnnotation() {
      return this.annotationPnl.getAnnotation();
   }

   public void setTarget(String targetId) {
      this.annotationPnl.setTarget(targetId);
   }



   @Override
   public void dispose() {
      // The window is disposed first and the owner notified after; OK, Cancel, Escape and
      // DISPOSE_ON_CLOSE all end up here.
      super.dispose();
      annotationPnl.dialogOwner.onDialogHide(returnOK);
   }

   @Override
   public void actionPerformed(ActionEvent ae) {
      if (ae.getSource() == ok) {
         returnOK = true;
      }
      dispose();
   }

   @Override
   protected JRootPane createRootPane() {
      // Escape anywhere in the focused dialog closes it as a cancel, because returnOK is left
      // false.
      KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
      JRootPane rootPane = new JRootPane();
      // Client property passed to the look and feel as a hint for a compact window; look and feels
      // that don't read it ignore it.
      rootPane.putClientProperty("Window.style", "small");
      ActionListener actionListener = new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent actionEvent) {
            AnnotationDialog.this.setVisible(false);
            AnnotationDialog.this.dispose();
         }
      };
      rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
      return rootPane;
   }

   /**
    * Standalone demo run on the event dispatch thread: a frame, an owner stub that prints its
    * callbacks, and an annotation titled Hello World.
    */
   public static void main(String[] args) {
      EventQueue.invokeLater(new Runnable() {
         @Override
         public void run() {
            final JFrame frame = new JFrame();
            frame.add(
                    new JButton("Button"),
                    BorderLayout.CENTER);
            AnnotationDialogOwner dialogOwner = new AnnotationDialogOwner() {
               @Override public void gotoTarget(String id) { System.out.println("gotoTarget " + id); }
               @Override public String getTargetName(String id) { System.out.println("getTargetName " + id); return id; }
               @Override public void onDialogHide(boolean returnOK) { System.out.println("dialog returned " + returnOK); }
               @Override public JFrame getFrame() { return frame; }
               @Override public String getTargetId() { return ""; }
               @Override public String getCurrentUsername() { return ""; }
               @Override public String getCurrentProjectId() { return ""; }
            };
            Annotation annotation = new Annotation();
            annotation.setTitle("Hello World");
            AnnotationDialog ad = new AnnotationDialog(dialogOwner, annotation, true);


            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(640, 480);
            frame.setVisible(true);
            // The frame is shown first, since setVisible on a modal dialog blocks until the dialog
            // closes.
            ad.setVisible(true);
         }
      });
   }
}
