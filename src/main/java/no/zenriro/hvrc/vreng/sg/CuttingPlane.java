/*
 * Clips a target object's geometry with a ModelClip node placed under this object's transform, so
 * the plane follows this object. Only plane 0 is used, set to z = 0 in the clip's local
 * coordinates. All planes start disabled. A change to target or enabled rebuilds the scope to just
 * the target's root and switches plane 0 on or off.
 */
package no.zenriro.hvrc.vreng.sg;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ModelClip;
import org.jogamp.vecmath.Vector4d;

public class CuttingPlane extends SimulationComponent {
	private final ModelClip clip = new ModelClip();
	private final BranchGroup rootBG = SGUtils.wrapInBrancGroup(clip);
	
	private final Property<SimulationObject> target = addObjectProperty("Target", SimulationObject.class);
	private final Property<Boolean> enabled = addObjectProperty("Enabled", true);
	
	public CuttingPlane() {
		clip.setCapability(ModelClip.ALLOW_SCOPE_WRITE);
		clip.setCapability(ModelClip.ALLOW_ENABLE_WRITE);
		clip.setPlane(0, new Vector4d(0, 0, 1, 0));
		clip.setEnables(new boolean[]{false, false, false, false, false, false});
		clip.setInfluencingBounds(SGUtils.infiniteSphere);
		// Until a target is set, the scope covers only the clip's own group, so no other geometry
		// is clipped.
		clip.addScope(rootBG);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == target || evt.getSource() == enabled) {
			// Scopes are cleared first so that a previous target is no longer clipped when the
			// target changes or is set to null.
			clip.removeAllScopes();
			
			SimulationObject object = target.get();
			if (object != null) {
				clip.addScope(object.getTransform().getRoot());
			}
			
			clip.setEnable(0, enabled.get());
		}
	}
	
	@Override
	protected void attachedToWorld() {
		getSimulationObject().getTransform().addContent(rootBG);
	}
	
	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(rootBG);
	}
}
