/*
 * Shows a viewpoint's name in a text field and its annotation in a word-wrapping area, with
 * buttons below. Edits stay in the two fields until OK copies them into the viewpoint and closes;
 * the other button only disposes, so the viewpoint is left as it was.
 */
package no.zenriro.hvrc.utils.viewpoints;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import no.zenriro.hvrc.utils.UtilsI18N;

/**
 * Dialog showing the name and annotation of a viewpoint. Unless it is read only, OK stores the
 * edited name and annotation in the viewpoint.
 */
public class AnnotationDialog extends JDialog {

    private final AnnotatedViewpointData viewpoint;
    private final JTextField nameField;
    private final JTextArea textArea;

    public AnnotationDialog(Frame owner, boolean modal, AnnotatedViewpointData viewpoint, boolean readOnly) {
        // The title is the name at construction and does not follow later edits of the name field.
        super(owner, viewpoint.name, modal);
        this.viewpoint = viewpoint;

        nameField = new JTextField(viewpoint.name);
        nameField.setEditable(!readOnly);
        textArea = new JTextArea(viewpoint.getText(), 10, 40);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(!readOnly);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (!readOnly) {
            JButton ok = new JButton(UtilsI18N.get("OK"));
            ok.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    store();
                    dispose();
                }
            });
            buttons.add(ok);
        }
        // One button serves both modes: Cancel when editable, Close when read only, and neither
        // stores anything.
        JButton close = new JButton(UtilsI18N.get(readOnly ? "Close" : "Cancel"));
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        buttons.add(close);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(nameField, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // pack sizes the dialog around the 10 by 40 text area before it is centred on the owner.
        pack();
        setLocationRelativeTo(owner);
    }

    private void store() {
        viewpoint.name = nameField.getText();
        // setText builds a new buffer from the text rather than editing the viewpoint's old one.
        viewpoint.setText(textArea.getText());
    }
}
