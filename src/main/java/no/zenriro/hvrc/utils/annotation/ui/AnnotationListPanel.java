/*
 * Places a table panel and an editor panel side by side in equal-width halves with a 5-pixel gap,
 * filling a border layout whose preferred size is 458x200.
 */
package no.zenriro.hvrc.utils.annotation.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JPanel;

public class AnnotationListPanel extends JPanel {

   public AnnotationListPanel(JPanel annotationTablePanel, JPanel annotationPanel) {
      JPanel mainPanel = new JPanel(new GridLayout(1, 0, 5, 5));
      JPanel leftPanel = new JPanel(new GridLayout(1, 1));
      JPanel rightPanel = new JPanel(new GridLayout(1, 1));

      mainPanel.add(leftPanel);
      mainPanel.add(rightPanel);

      setPreferredSize(new Dimension(458, 200));
      setLayout(new BorderLayout());
      add(mainPanel, BorderLayout.CENTER);

      leftPanel.add(annotationTablePanel);
      rightPanel.add(annotationPanel);
   }

   void setReadOnly(boolean isReadOnly) {
      // Only the direct child, the inner grid panel, is toggled; setEnabled on a container does
      // not carry over to its children.
      for (int i = 0; i < getComponentCount(); i++)
         getComponents()[i].setEnabled(!isReadOnly);
   }
}
