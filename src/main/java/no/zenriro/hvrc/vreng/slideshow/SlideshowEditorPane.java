/*
 * Lays out the slideshow controls in three titled MigLayout groups stacked top to bottom. Edit
 * holds insert, update and delete. Slide holds previous and next around a position label, then
 * description and duration fields. Objects holds a summary label and a "..." button. The
 * components are public so a controller can attach listeners and bindings, and the pane has no
 * behaviour of its own; main shows it alone in a frame.
 */
package no.zenriro.hvrc.vreng.slideshow;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.swing.UIUtils;

public class SlideshowEditorPane extends JPanel {
    public JButton insertBtn = new JButton("insert");
    public JButton updateBtn = new JButton("update");
    public JButton removeBtn = new JButton("delete");
    public JButton previousBtn = new JButton("<");
    public JLabel playbackLbl = new JLabel("000/000");
    public JButton nextBtn = new JButton(">");
    public JTextField stepNameFld = new JTextField();
    public JTextField stepLengthFld = new JTextField();

    public JLabel configureLbl = new JLabel("");
    public JButton configureBtn = new JButton("...");

    public static void main(String[] args) {
        UIUtils.showComponentInJFrame(new SlideshowEditorPane());
    }

    public SlideshowEditorPane() {
        // The minimum width stops the position label from collapsing when its text is short.
        playbackLbl.setMinimumSize(new Dimension(50, 1));
        playbackLbl.setHorizontalAlignment(SwingConstants.CENTER);
        JPanel editPanel = new JPanel(new MigLayout("fill"));
        // "split 6" lets the following buttons share the first cell on one row; only three are
        // added.
        editPanel.add(insertBtn, "split 6");
        editPanel.add(updateBtn);
        editPanel.add(removeBtn);
        editPanel.setBorder(BorderFactory.createTitledBorder("Edit"));
        JPanel configurePanel = new JPanel(new MigLayout("fill"));
        configurePanel.add(configureLbl, "growx, pushx");
        configurePanel.add(configureBtn, "wrap");
        configurePanel.setBorder(BorderFactory.createTitledBorder("Objects"));
        JPanel playbackPanel = new JPanel(new MigLayout("fill"));
        // Previous, label and next share one cell spanning both columns used by the label and
        // field rows below.
        playbackPanel.add(previousBtn, "split 3, span 2");
        playbackPanel.add(playbackLbl);
        playbackPanel.add(nextBtn, "wrap");
        playbackPanel.add(new JLabel("Description"), "");
        playbackPanel.add(stepNameFld, "pushx, growx, wrap");
        playbackPanel.add(new JLabel("Duration"), "");
        // Splitting the cell keeps "second(s)" on the same row as the duration field.
        playbackPanel.add(stepLengthFld, "pushx, growx, split 2");
        playbackPanel.add(new JLabel("second(s)"), "wrap");
        playbackPanel.setBorder(BorderFactory.createTitledBorder("Slide"));
        setLayout(new MigLayout("", "", ""));
        add(editPanel, "growx, wrap");
        add(playbackPanel, "growx, wrap");
        add(configurePanel, "pushx, growx, wrap");
    }
}
