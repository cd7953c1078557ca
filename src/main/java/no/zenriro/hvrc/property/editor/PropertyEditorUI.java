/*
 * Builds the standard label and text field used by property editors, and turns property names into
 * readable captions.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.FontMetrics;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PropertyEditorUI {

    public static JLabel createLabel(String displayName, Class type) {
        JLabel label = new JLabel(beatifyName(displayName)) {
            @Override
            public String getToolTipText(MouseEvent me) {
                JLabel lab = (JLabel) me.getSource();
                FontMetrics fm = lab.getFontMetrics(lab.getFont());
                int gwidth = fm.stringWidth(lab.getText());
                int width = lab.getWidth();
                // The tooltip shows the full caption only when the text is wider than the label,
                // meaning it is cut off.
                if (width < gwidth) {
                    return lab.getText();
                }
                return null;
            }
        };
        // Setting any tooltip text registers the label with Swing's tooltip manager, which is what
        // makes the override above get called.
        label.setToolTipText(label.getText());
        label.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        return label;
    }

    public static String beatifyName(String str) {
        str = str.replaceAll("_", " ");
        if (str.matches("^[a-z].*")) {
            str = str.substring(0, 1).toUpperCase() + str.substring(1);
        }
        StringBuffer nb = new StringBuffer();
        boolean lower = false;
        // A space goes before each capital that follows a lowercase letter: "my_URLValue" becomes
        // "My URLValue".
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (lower && (c >= 'A' && c <= 'Z')) {
                nb.append(' ');
            }
            nb.append(c);
            lower = (c >= 'a' && c <= 'z');
        }
        return nb.toString();
    }

    public static JTextField createInput() {
        JTextField jtf = new JTextField();
        jtf.setDragEnabled(true);
        jtf.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
        return jtf;
    }
}
