/*
 * Shows one measured value as a sphere, coloured by the radiation system's colour ramp. The
 * sphere's content group is added to the owning object's transform when the component joins a
 * world and removed before it leaves, each time with a ScenegraphContentChanged notice. Changing
 * Value recolours the sphere.
 */
package no.zenriro.hvrc.vreng.radiation.interpolation;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableSphere;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;

import org.jogamp.java3d.Material;
import org.jogamp.vecmath.Color3f;

public class Measurement extends SimulationComponent {
	public final Property<Float> value = addObjectProperty("Value", 0.0f);
	
	private ResizableSphere sphere = new ResizableSphere();  
	private final ContentGroup content = new ContentGroup(this, sphere.getRootBG());
	
	public Measurement() {
		// Centred at the local origin, so the owning object's transform decides where the sphere
		// appears.
		this.sphere.set(new Vec3(), 0.1f, 3);
		
		this.sphere.setAppearance(AppearanceType.createAppearanceInstance());		
		// Lets the material's colour change while the scene is live, which updateColor relies on.
		this.sphere.getAppearance().getMaterial().setCapability(Material.ALLOW_COMPONENT_WRITE);		
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent pce) {
		if (pce.getSource() == value) {
			updateColor();
		}
	}
	
	@Override
	protected void attachedToWorld() {
		this.getSimulationObject().getTransform().addContent(content);
		// Colouring on attachment as well as on Value changes means a value set before attachment
		// is shown.
		updateColor();
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}
	
	@Override
	protected void willBeDetachedFromWorld() {
		this.getSimulationObject().getTransform().removeContent(content);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}
	
	void updateColor() {
		// Without a RadiationSystem the colour is left unchanged.
		RadiationSystem rs = getSystem(RadiationSystem.class);
		
		if (rs != null) {								
			ColorRamp cr = rs != null ? rs.createColorRamp() : new ColorRamp();
			Color3f color = cr.getColor(value.get());
			
			this.sphere.getAppearance().getMaterial().setDiffuseColor(color);
		}		
	}
}
