/*
 * Dialog that hosts one TextHeightPropertiesPanel and forwards the minutes-of-arc value and the
 * change listener to it; the panel itself is not exposed. The Escape key hides the dialog, and the
 * panel keeps its values for the next time the dialog is shown.
 */
package no.zenriro.hvrc.create.util.measure.textheight.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * The TextHeightPropertiesDialog class is responsible for displaying the Text
 * Height Properties dialog. In the dialog it is possible to alter the minimum
 * text height in minutes of arc.
 */
public class TextHeightPropertiesDialog extends JDialog {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/measure/measure");
    private TextHeightPropertiesPanel textHeightPropertiesPanel;

    public TextHeightPropertiesDialog(Frame owner, boolean modal) {
        super(owner, modal);

        setTitle(BUNDLE.getString("TEXT HEIGHT PROPERTIES"));
        setLayout(new BorderLayout());

        textHeightPropertiesPanel = new TextHeightPropertiesPanel();
        add(textHeightPropertiesPanel, BorderLayout.CENTER);
        setResizable(false);

        // Sizing happens after the panel is added and resizing is turned off, so the window takes
        // the panel's preferred layout size.
        pack();
    }

    public void setTextHeightPropertiesListener(
        TextHeightPropertiesListener listener) {
        textHeightPropertiesPanel.setTextHeightPropertiesListener(listener);
    }

    public int getTextHeightMinutesOfArc() {
        return textHeightPropertiesPanel.getTextHeightMinutesOfArc();
    }

    public void setTextHeightMinutesOfArc(int minutesOfArc) {
        textHeightPropertiesPanel.setTextHeightMinutesOfArc(minutesOfArc);
    }

    /**
     * JDialog calls this while it is being constructed, so Escape is bound before any content
     * exists. WHEN_IN_FOCUSED_WINDOW makes the key work whichever field has focus, and the action
     * hides rather than disposes the dialog.
     */
    protected JRootPane createRootPane() {
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        JRootPane rootPane = new JRootPane();

        rootPane.registerKeyboardAction(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    setVisible(false);
                }
            }, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        return rootPane;
    }
}
