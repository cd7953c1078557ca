/*
 * Builds a flat 2D label from the annotation's title in a plain 16-point font, with its height set
 * from the text's own pixel height.
 */
package no.zenriro.hvrc.utils.annotation.j3d;

import java.awt.Font;

import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.j3d.Text2DModel;

import org.jogamp.java3d.BranchGroup;

/** 2D label */
public class Text2DAnnotationModel extends BranchGroup {

  public Text2DAnnotationModel(Annotation a) {
    setCapability(BranchGroup.ALLOW_DETACH);
    Text2DModel text2D =
        new Text2DModel(a.getTitle(), 1, new Font("",
            Font.PLAIN, 16));
    text2D.setHeight(text2D.getPixelHeight());
    addChild(text2D);
  }
}
