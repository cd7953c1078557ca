/*
 * Shows a text label in the 3D scene: the Label is wrapped in an Object3D that is added to the
 * owner's transform on world attach and removed before detach. Properties for text, height, font
 * and colours are created with addMethod on the label.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.j3d.Object3D;
import no.zenriro.hvrc.vreng.parametric.Label;

import org.jogamp.vecmath.Color3f;

public class LabelComponent extends SimulationComponent {
  public final Label label = new Label();
	private Object3D object3d = new Object3D(label);
	public final Property<String> text = addMethod("Text", label);
  public final Property<Float> textHeight = addMethod("TextHeight", label); 
 public final Property<String> fontName = addMethod("FontName", label);
  public final Property<Color3f> colour = addMethod("Colour", label);
  public final Property<Color3f> textColour = addMethod("TextColour", label);

  @Override
	public void propertyChange(PropertyChangeEvent evt) {
		Object source = evt.getSource();
		// Only text, height and font changes emit a ScenegraphContentChanged event; colour changes
		// emit none.
		if (source == text || source == textHeight || source == fontName) { 
      notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }
  }
  
  @Override
	protected void attachedToWorld() {
    getSimulationObject().getTransform().addContent(object3d);
  }
  
  @Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(object3d);
  }
	
}
