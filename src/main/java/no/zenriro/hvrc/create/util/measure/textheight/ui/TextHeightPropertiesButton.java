/*
 * Borderless icon button for the text height properties: it loads a GIF from the system class
 * path, removes its margins and border so only the icon shows, and takes its tooltip from the
 * measure bundle.
 */
package no.zenriro.hvrc.create.util.measure.textheight.ui;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class TextHeightPropertiesButton extends JButton {
    private static final ResourceBundle BUNDLE =
        ResourceBundle.getBundle("no/zenriro/hvrc/create/util/measure/measure");

    public TextHeightPropertiesButton() {
        setIcon(new ImageIcon(ClassLoader.getSystemResource(
            "no/zenriro/hvrc/create/util/measure/textheight/ui/images/ButtonFontSizeProperties.gif")));
        setMargin(new Insets(0, 0, 0, 0));
        setBorderPainted(false);
        setToolTipText(BUNDLE.getString("TEXT HEIGHT PROPERTIES"));
    }
}
