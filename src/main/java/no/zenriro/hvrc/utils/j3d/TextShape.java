/*
 * Shows a centred, camera-facing 3D text string whose text and colour can be changed after
 * creation. The Text3D geometry is built from a bold 1-point font, and its colour comes from
 * ColoringAttributes rather than from a material.
 */
package no.zenriro.hvrc.utils.j3d;

import java.awt.Font;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Font3D;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.Text3D;
import org.jogamp.vecmath.Color3f;

public class TextShape extends OrientedShape3D {
    private Text3D text;
    private Appearance textApp;

    public TextShape(String font, String string, Color3f color) {
        setCapability(ALLOW_APPEARANCE_READ);
        // create the text - 1 point font at the origin
        Font txtFont = new Font(font, Font.BOLD, 1);
        Font3D font3D = new Font3D(txtFont, 0.001, null);

        text = new Text3D(font3D, string);
        text.setAlignment(Text3D.ALIGN_CENTER);
        // ALLOW_STRING_WRITE lets setString replace the text after the shape is live.
        text.setCapability(Text3D.ALLOW_STRING_WRITE);
        this.setGeometry(text);

        textApp = new Appearance();
        textApp.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
        ColoringAttributes colorAtt = new ColoringAttributes(color, ColoringAttributes.NICEST);
        // Together with ALLOW_COLORING_ATTRIBUTES_READ on the appearance, this lets setColor fetch
        // the attributes and recolour them while the shape is live.
        colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        textApp.setColoringAttributes(colorAtt);
        this.setAppearance(textApp);
    }

    public void setString(String string) {
        text.setString(string);
    }

    public void setColor(Color3f color3f) {
        textApp.getColoringAttributes().setColor(color3f);
    }
}
