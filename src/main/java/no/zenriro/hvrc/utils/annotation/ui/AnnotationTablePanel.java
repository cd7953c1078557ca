/*
 * Swing panel that lays out a single-selection table of annotations above a joined pair of + and -
 * buttons, taking its rows from an AnnotationList table model. It only builds and arranges
 * widgets: the buttons and the table are public and get no listeners here, so callers attach their
 * behaviour. setReadOnly toggles just the two buttons.
 */
package no.zenriro.hvrc.utils.annotation.ui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.annotation.AnnotationI18N;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.swing.UIUtils;

public class AnnotationTablePanel extends JPanel {
    public final JButton add = new JButton("+"); //NOI18N
    public final JButton remove = new JButton("-"); //NOI18N
    public JTable table = new JTable();

    public static void main(String[] args) {
        AnnotationList annotationList = new AnnotationList();

        UIUtils.showComponentInJFrame(new AnnotationTablePanel(annotationList.getTableModel()));
    }

    public AnnotationTablePanel(AnnotationList.AnnotationTableModel tableModel) {
        setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));

        JLabel annotationsLabel = new JLabel(AnnotationI18N.getString("Annotations")); //NOI18N
        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setPreferredSize(new Dimension(222, 258));
        jScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Besides the NEVER policy, the horizontal scroll bar is removed altogether.
        jScrollPane.setHorizontalScrollBar(null);

        table.setModel(tableModel);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // setModel has already built the columns from the model; turning auto-creation off
        // afterwards keeps these column objects and the widths below if the model later reports a
        // structure change. The model must have at least three columns or getColumn(2) fails.
        table.setAutoCreateColumnsFromModel(false);
        // With auto-resize off, each column keeps its own width: 50, 50 and 256 pixels, 356 in
        // total.
        table.getColumnModel().getColumn(0).setPreferredWidth(50);
        table.getColumnModel().getColumn(0).setWidth(50);
        table.getColumnModel().getColumn(1).setPreferredWidth(50);
        table.getColumnModel().getColumn(1).setWidth(50);
        table.getColumnModel().getColumn(2).setPreferredWidth(256);
        table.getColumnModel().getColumn(2).setWidth(256);
        table.setShowGrid(false);
        jScrollPane.setViewportView(table);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Both button labels are drawn one point smaller than the default font.
        add.setFont(add.getFont().deriveFont(add.getFont().getSize()-1.0f));
        add.setToolTipText(AnnotationI18N.getString("Add_Annotation")); // NOI18N
        add.setMinimumSize(new Dimension(28, 28));

        remove.setFont(remove.getFont().deriveFont(remove.getFont().getSize()-1.0f));
        remove.setToolTipText(AnnotationI18N.getString("Remove_selected_annotation")); // NOI18N

        // These client properties are read by the macOS look and feel: "first" and "last" draw the
        // two buttons as one segmented control.
        if (HostPlatform.isMacOSX()) {
            add.putClientProperty("JButton.buttonType", "segmentedTextured");
            add.putClientProperty("JButton.segmentPosition", "first");
            remove.putClientProperty("JButton.buttonType", "segmentedTextured");
            remove.putClientProperty("JButton.segmentPosition", "last");
        } else {
            add.putClientProperty("JButton.buttonType", "gradient");
            remove.putClientProperty("JButton.buttonType", "gradient");
        }

        setLayout(new MigLayout("insets 0", "", ""));
        add(annotationsLabel,"wrap");
        add(jScrollPane, "push, grow, wrap");
        // "split 2" puts both buttons in one cell, "sizegroup buttons" gives them equal size, so
        // the add button's 28x28 minimum also applies to remove, and "gap 0" joins them.
        add(add,"split 2, sizegroup buttons");
        add(remove,"gap 0, sizegroup buttons");
    }

    /**
     * Only the add and remove buttons change; the table stays selectable in read-only mode.
     */
    void setReadOnly(boolean readOnly) {
        add.setEnabled(!readOnly);
        remove.setEnabled(!readOnly);
    }
}
