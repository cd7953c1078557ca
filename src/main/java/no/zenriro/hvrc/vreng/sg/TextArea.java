/*
 * Exposes a parametric TextArea scene node as simulation component properties, each registered
 * with that node as its target. The one node is created with the component, added under the owning
 * object's transform on attach and removed before detach, so it is reused across reattachments.
 */
package no.zenriro.hvrc.vreng.sg;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.vecmath.Color3f;

@I18N
public class TextArea extends SimulationComponent {

	/**
	 * Must stay declared above the properties, because their initializers pass textArea and would
	 * receive null otherwise.
	 */
	private no.zenriro.hvrc.utils.j3d.parametric.TextArea textArea = new no.zenriro.hvrc.utils.j3d.parametric.TextArea();

	public Property<String> text = addMethod("Text", textArea);
	public Property<Float> textHeight = addMethod("TextHeight", textArea);
	public Property<String> fontName = addMethod("FontName", textArea);
	public Property<Color3f> colour = addMethod("Colour", textArea);
	public Property<Color3f> textColour = addMethod("TextColour", textArea);
	public Property<Boolean> opaque = addMethod("Opaque", textArea);
	public Property<Float>  width = addMethod("Width",  textArea);
	public Property<Float>  height= addMethod("Height", textArea);
	public Property<Float>  depth = addMethod("Depth",  textArea);
	
	@Override
	protected void attachedToWorld() {
		getSimulationObject().getTransform().addContent(textArea);
	}

	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(textArea);
	}

}
