/*
 * Builds a smoke-like particle effect from editable properties and keeps it under its own branch
 * group, rootBG, which follows the simulation object's transform while attached to the world. A
 * property change only marks the effect dirty. The next update call then rebuilds the whole effect
 * from the current property values, so several edits between updates cost one rebuild. Each
 * rebuild makes a disk-shaped emitter with fade, slow and scale influences, a cloud-puff shape
 * factory and a particle system, and parents them together with the shared particle-system manager
 * under rootBG.
 */
package no.zenriro.hvrc.vreng.particlesystem;

import java.awt.Color;
import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.particlesystem.particles.ParticleSystemManager;
import no.zenriro.hvrc.vreng.particlesystem.particles.Shape3DParticleSystem;
import no.zenriro.hvrc.vreng.particlesystem.particles.emitters.ParticleEmitter;
import no.zenriro.hvrc.vreng.particlesystem.particles.generationshapes.DiskGenerationShape;
import no.zenriro.hvrc.vreng.particlesystem.particles.influences.FadeShape;
import no.zenriro.hvrc.vreng.particlesystem.particles.influences.ParticleAgeAlpha;
import no.zenriro.hvrc.vreng.particlesystem.particles.influences.Scale;
import no.zenriro.hvrc.vreng.particlesystem.particles.influences.Slow;
import no.zenriro.hvrc.vreng.particlesystem.particles.shapes.CloudPuffFactory;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Color3f;

@I18N
public class SmokeComponent extends SimulationComponent {

	// TODO: Default values
	public final Property<Float> discSpreadAngle = addObjectProperty("DiscSpreadAngle", (float) (Math.PI / 8.0));
	public final Property<Float> discRadius = addObjectProperty("DiscRadius", 2.5f);
	public final Property<Float> discRadiusVariance = addObjectProperty("DiscRadiusVariance", 2.5f);
	
	public final Property<Float> emissionRate = addObjectProperty("EmissionRate", 5.2f);
	public final Property<Float> emissionRateVariance = addObjectProperty("EmissionRateVariance", 2.0f);
	
	public final Property<Float> velocity = addObjectProperty("Velocity", 1.9f);
	public final Property<Float> velocityVariance = addObjectProperty("VelocityVariance", 0.3f);
	
	public final Property<Float> lifetime = addObjectProperty("Lifetime", 4.0f);
	public final Property<Float> lifetimeVariance = addObjectProperty("LifetimeVariance", 2.0f);
	public final Property<Float> emitterLifetimeSec = addObjectProperty("EmitterLifetimeSec", 1500f);
	
	public final Property<Float> fadeDelay = addObjectProperty("FadeDelay", 0.0f);
	public final Property<Float> fadeIncreasing = addObjectProperty("FadeIncreasing", 0.0f);
	public final Property<Float> fadeAtOne = addObjectProperty("FadeAtOne", 0.0f);
	public final Property<Float> fadeDecreasing = addObjectProperty("FadeDecreasing", 1.0f);
	
	public final Property<Float> slowRate = addObjectProperty("SlowRate", 0.0f);	
	public final Property<Float> scaleBase = addObjectProperty("ScaleBase", 0.0f);
	public final Property<Float> scale = addObjectProperty("Scale", 3.0f);
	
	// 0 : Clouds, 1 : Flames, 2 : Smoke
	/**
	 * Possible modes of a CloudPuff
	 * 
	 */
	public enum CloudPuffMode {

		/**
		 * Generates a cloud puff with default parameters.
		 */
		CLOUDS(0),

		/**
		 * Generates a cloud puff with flame-like parameters.
		 */
		FLAMES(1),

		/**
		 * Generates a cloud with more 'smokey' parameters.
		 */
		SMOKE(2);
		
		private final int mode;

		private CloudPuffMode(int mode) {
			this.mode = mode;
		}

		public int mode() {
			return mode;
		}
	}
	
	/**
	 * Only the enum's integer code reaches the factory, through mode(), so the default SMOKE
	 * passes 2.
	 */
	public final Property<CloudPuffMode> cloudPuffMode = addObjectProperty("CloudPuffMode", CloudPuffMode.SMOKE);
	public final Property<Float> cloudPuffRadius = addObjectProperty("CloudPuffRadius", 10.0f);
	
	public final Property<Float> cloudPuffRadiusVariance = addObjectProperty("CloudPuffRadiusVariance", 2.0f);
	
	public final Property<Color> cloudPuffAmbientColor = addObjectProperty("CloudPuffAmbientColor", new Color(0.5f, 0.5f, 0.5f));
	public final Property<Color> cloudPuffAmbientColorVariance = addObjectProperty("CloudPuffAmbientColorVariance", new Color(0.1f, 0.1f, 0.1f));	
	public final Property<Color> cloudPuffEmissiveColor = addObjectProperty("CloudPuffEmissiveColor", new Color(0.1f, 0.1f, 0.1f));
	public final Property<Color> cloudPuffEmissiveColorVariance = addObjectProperty("CloudPuffEmissiveColorVariance", new Color(0.05f, 0.05f, 0.05f));
	
	public final Property<Integer> cloudPuffOctaves = addObjectProperty("CloudPuffOctaves", 6);
	public final Property<Integer> cloudPuffOctaveVariance = addObjectProperty("CloudPuffOctaveVariance", 1);

	/**
	 * Created once; rebuilds replace its children and never the group itself, so the transform
	 * keeps one stable node.
	 */
	public final BranchGroup rootBG = SGUtils.createBranchGroup();
	/**
	 * Starts true so the first update builds the effect even if no property has changed.
	 */
	private boolean isDirty = true;
	
	public SmokeComponent() {
		// Turns off picking for the whole effect subtree, so pick queries pass through the smoke.
		rootBG.setPickable(false);
	}
	
	@Override
	protected void propertyChange(PropertyChangeEvent evt) {
		// Only flags the change; the rebuild waits for update, so a burst of edits leads to a
		// single rebuild.
		isDirty = true;
		
	}
	
	private void recreate() {		
		ParticleEmitter emitter = new ParticleEmitter(
				new DiskGenerationShape(
						discSpreadAngle.get(), discRadius.get(), discRadiusVariance.get()),
				emissionRate.get(), emissionRateVariance.get(),
				velocity.get(), velocityVariance.get(),
				lifetime.get(), lifetimeVariance.get(), emitterLifetimeSec.get()
			);
		// If the fade values are rejected, the error is printed and the emitter goes on without a
		// fade influence; slow and scale are still added.
		try {
			emitter.addInfluence(
					new FadeShape(
							new ParticleAgeAlpha(
									fadeDelay.get(),
									fadeIncreasing.get(),
									fadeAtOne.get(),
									fadeDecreasing.get())));
		} catch (IllegalArgumentException e) {
			// TODO: Log this and let the operator set interpolation values
			// in a better way than just with simple float fields.
			System.err.println("Failed to create FadeShape: " + e.getMessage());
		}
		
		emitter.addInfluence(new Slow(slowRate.get()));
		emitter.addInfluence(
				new Scale(scaleBase.get(), scale.get()));

		// getColorComponents(null) returns a new array of the red, green and blue parts as 0..1
		// floats, so the default ambient gray becomes a Color3f of (0.5, 0.5, 0.5).
		CloudPuffFactory factory = new CloudPuffFactory(
				cloudPuffRadius.get(), cloudPuffRadiusVariance.get(),
				new Color3f(cloudPuffAmbientColor.get().getColorComponents(null)),
				new Color3f(cloudPuffAmbientColorVariance.get().getColorComponents(null)),
				new Color3f(cloudPuffEmissiveColor.get().getColorComponents(null)),
				new Color3f(cloudPuffEmissiveColorVariance.get().getColorComponents(null)),
				cloudPuffOctaves.get(), cloudPuffOctaveVariance.get(), cloudPuffMode.get().mode()
		);
		
		Shape3DParticleSystem ps = new Shape3DParticleSystem(emitter, factory);
		// The manager comes from a shared getter rather than being made here, so it may still hang
		// under a group from an earlier rebuild.
		ParticleSystemManager psm = ParticleSystemManager.getCurrent();
		psm.setSchedulingBounds(SGUtils.infiniteSphere);

		// Drops the previous particle system and its wrapper before the new ones are added, so
		// each rebuild leaves one wrapper under rootBG.
		rootBG.removeAllChildren();
		
		// The shared manager can only have one parent, so detach it first.
		if(psm.getParent() != null) {
			((Group) psm.getParent()).removeChild(psm);
		}
		
		// System and manager go into one new branch group, because Java 3D accepts only a
		// BranchGroup as a new child of a live group.
		rootBG.addChild(SGUtils.wrapInBrancGroup(new Node[] { ps, psm }));
	}	

	
	@Override
	protected void attachedToWorld() {
		// Hooks rootBG under the object's transform; willBeDetachedFromWorld removes the same
		// group.
		getSimulationObject().getTransform().addContent(rootBG);
	}

	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(rootBG);
	}
	
	@EventMethod(runInEditor=true)
	public void update(float elapsedTime) {
		if(isDirty) {
			recreate();
			// Cleared only after recreate returns, so a rebuild that throws is tried again on the
			// next update.
			isDirty = false;
		}
	}
}
