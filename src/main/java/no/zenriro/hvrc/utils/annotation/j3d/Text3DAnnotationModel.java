/*
 * Builds a single extruded 3D label from the annotation's title in a plain 20-point font, 0.1
 * units deep and centered on the origin.
 */
package no.zenriro.hvrc.utils.annotation.j3d;

import java.awt.Font;
import java.awt.geom.Line2D;

import no.zenriro.hvrc.utils.annotation.Annotation;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Font3D;
import org.jogamp.java3d.FontExtrusion;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Text3D;

/** 3D, single color label */
public class Text3DAnnotationModel extends BranchGroup {

  public Text3DAnnotationModel(Annotation a) {
    setCapability(BranchGroup.ALLOW_DETACH);
    Line2D.Float shape = new Line2D.Float(0, 0, 0.1f, 0);
    Font3D font3d = new Font3D(new Font("", Font.PLAIN, 20),
        new FontExtrusion(shape));
    Text3D text3D = new Text3D(font3d, a.getTitle());
    text3D.setAlignment(Text3D.ALIGN_CENTER);
    // No Appearance is given, so Java 3D's default appearance is used.
    addChild(new Shape3D(text3D));
  }
}
