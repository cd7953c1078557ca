/*
 * Shows a parametric text label as part of its owner object's scene content. Text, height, font
 * and both colours are properties created against the label instance. A change to text, height or
 * font is re-sent as "ScenegraphContentChanged", the event name Highlight rebuilds its copy on.
 * The Object3D wrapping the label is added to the owner's transform on attach and removed before
 * detach.
 */
package no.zenriro.hvrc.vreng.sg;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.j3d.Object3D;

import org.jogamp.vecmath.Color3f;

@I18N
public class Label extends SimulationComponent {
    public final no.zenriro.hvrc.vreng.parametric.Label label = new no.zenriro.hvrc.vreng.parametric.Label();
    /**
     * Built once around the same label the properties use; this one instance is added and removed
     * on attach and detach.
     */
    private Object3D object3d =  new Object3D(label);
    public final Property<String> text;
    public final Property<Float> textHeight;
    public final Property<String> fontName;
    public final Property<Color3f> colour;
    public final Property<Color3f> textColour;

    public Label()
    {
        this.text = addMethod("Text", label);
        this.textHeight = addMethod("TextHeight", label);
        this.fontName = addMethod("FontName", label);
        this.colour = addMethod("Colour", label);
        this.textColour = addMethod("TextColour", label);
    }

	@Override
	public void propertyChange(PropertyChangeEvent pce) {
		Object source = pce.getSource();
		if ((source == text) || (source == textHeight) || (source == fontName)) {
			// Colour changes are not re-sent; only the three sources above produce the event.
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
