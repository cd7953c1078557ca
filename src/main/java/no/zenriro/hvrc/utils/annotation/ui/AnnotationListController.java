/*
 * Wires an AnnotationTablePanel's add and remove buttons and its row selection to an
 * AnnotationList and an AnnotationPanel editor. Selecting a row loads that annotation into the
 * editor and moves this object's property listener onto it, so edits to Title, Type or Flagged
 * refresh that table row. Add inserts a new annotation after the selection, stamped with the
 * owner's user, target and project, and selects it; remove deletes the selected row and selects a
 * neighbour. The panel's owner must be set before add is pressed.
 */
package no.zenriro.hvrc.utils.annotation.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.annotation.AnnotationList;

public class AnnotationListController implements ActionListener, ListSelectionListener, PropertyChangeListener {
   private AnnotationList annotationList;
   private AnnotationTablePanel annotationTable;
   private AnnotationPanel annotationPnl;


   public AnnotationListController(AnnotationList annotationList, AnnotationTablePanel table, AnnotationPanel pnl) {
      this.annotationList = annotationList;
      this.annotationTable = table;
      this.annotationPnl = pnl;
      table.add.addActionListener(this);
      table.remove.addActionListener(this);
      table.table.getSelectionModel().addListSelectionListener(this);
      // On an empty list there is no row 0, and the bounds check in updateAnnotationPanel leaves
      // nothing loaded.
      table.table.getSelectionModel().setSelectionInterval(0, 0);
      // Called directly because no selection event fires if row 0 was already selected.
      updateAnnotationPanel();
   }

   /**
    * Invoked when add/remove button pressed.
    */
   @Override
   public void actionPerformed(ActionEvent ae) {
      ListSelectionModel model = annotationTable.table.getSelectionModel();
      if (ae.getSource() == annotationTable.add) {
         // Add
         AnnotationDialogOwner dialogOwner = annotationPnl.dialogOwner;
         Date currentDate = new Date();
         Annotation annotation = new Annotation();
         annotation.setCreated(currentDate);
         annotation.setLastModified(currentDate);
         annotation.setCreator(dialogOwner.getCurrentUsername());
         annotation.setLastModifier(dialogOwner.getCurrentUsername());
         annotation.setTargetId(dialogOwner.getTargetId());
         annotation.setProject(dialogOwner.getCurrentProjectId());

         // Inserts just after the last selected row, capped at the list size; with no selection it
         // appends. Example: size 3 with rows 0 and 1 selected gives max index 1, so the insert is
         // at 2.
         int index = annotationList.size();
         if (model.getMaxSelectionIndex() != -1) {
            index = Math.min(annotationList.size(), model.getMaxSelectionIndex() + 1);
         }
         annotationList.add(index, annotation);
         // Selecting the new row fires valueChanged, which loads it into the editor.
         model.setSelectionInterval(index, index);
      } else if (ae.getSource() == annotationTable.remove) {
         // Remove
         int selectedIndex = annotationTable.table.getSelectedRow();
         if (selectedIndex >= 0) {
            // The same index is then reselected, or the new last row if the last was removed.
            // Example: size 3, remove row 2, size becomes 2, newIndex = min(1, 2) = 1. Removing
            // the only row gives -1.
            annotationList.remove(selectedIndex);

            //adjust selection
            int newIndex = Math.min(annotationList.size() - 1, selectedIndex);
            model.setSelectionInterval(newIndex, newIndex);
         }
      }
   }

   @Override
   public void valueChanged(ListSelectionEvent lse) {
      // Skips the intermediate events of a drag, so the editor reloads once per settled selection.
      if (!lse.getValueIsAdjusting()) {
         updateAnnotationPanel();
      }
   }

   private void updateAnnotationPanel() {
      int selectedIndex = annotationTable.table.getSelectedRow();
      Annotation selectedAnnotation = null;
      Annotation displayedAnnotation = annotationPnl.getAnnotation();
      // A missing or out-of-range selection leaves selectedAnnotation null, which clears the
      // editor below.
      if (selectedIndex >= 0 && selectedIndex < annotationList.size()) {
         selectedAnnotation = annotationList.get(selectedIndex);
      }
      // Compared by reference: reselecting the shown annotation does nothing, so its listener is
      // never added twice.
      if (selectedAnnotation != displayedAnnotation) {
         if (displayedAnnotation != null) {
            displayedAnnotation.removePropertyChangeListener(this);
         }
         if (selectedAnnotation != null) {
            selectedAnnotation.addPropertyChangeListener(this);
         }
         annotationPnl.setAnnotation(selectedAnnotation);
      }
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      String propName = evt.getPropertyName();
      if (propName.equals("Title") || propName.equals("Type") || propName.equals("Flagged")) {
         Annotation annotation = (Annotation)evt.getSource();
         // The event carries only the annotation, so its row is found by search; -1 means it is no
         // longer in the list and nothing is fired.
         int row = annotationList.indexOf(annotation);
         if (row != -1) {
            annotationList.getTableModel().fireTableRowsUpdated(row, row);
         }
      }
   }
}
