/*
 * Keeps one scene-graph branch for each live particle. Each update ages the live particles and
 * moves dead ones to the spare stack. It then applies the emitter's influences, integrates
 * position, and finally asks the emitter how many particles to start. New particles reuse spare
 * nodes before new puffs are made. The transform and translation fields are scratch space shared
 * by every Node's show call.
 */
package no.zenriro.hvrc.vreng.particlesystem.particles;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.vreng.particlesystem.particles.emitters.ParticleEmitter;
import no.zenriro.hvrc.vreng.particlesystem.particles.influences.ParticleInfluence;
import no.zenriro.hvrc.vreng.particlesystem.particles.shapes.CloudPuff;
import no.zenriro.hvrc.vreng.particlesystem.particles.shapes.CloudPuffFactory;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Vector3f;

/**
 * A particle system drawn with cloud puffs, one for each live particle. It registers with the
 * current ParticleSystemManager, which steps it while it is live: the emitter adds particles,
 * the influences change them, and dead particles' puffs are kept for reuse.
 */
public class Shape3DParticleSystem extends BranchGroup {
  private final ParticleEmitter emitter;
  private final CloudPuffFactory factory;
  private final List<Node> live = new ArrayList<>();
  private final Deque<Node> spare = new ArrayDeque<>();
  private final Transform3D transform = new Transform3D();
  private final Vector3f translation = new Vector3f();

  public Shape3DParticleSystem(ParticleEmitter emitter, CloudPuffFactory factory) {
    this.emitter = emitter;
    this.factory = factory;
    // Both capabilities let update add and detach particle branches after this group is live.
    setCapability(Group.ALLOW_CHILDREN_EXTEND);
    setCapability(Group.ALLOW_CHILDREN_WRITE);
    setPickable(false);
    ParticleSystemManager.getCurrent().register(this);
  }

  /** Steps the system by dt seconds. */
  public void update(float dt) {
    List<ParticleInfluence> influences = emitter.getInfluences();
    // The iterator's remove drops dead nodes from the live list while it is being walked.
    for (Iterator<Node> it = live.iterator(); it.hasNext();) {
      Node node = it.next();
      Particle particle = node.particle;
      // Ageing comes first, so a particle past its lifetime is recycled in this step without being
      // moved again.
      particle.age += dt;
      if (!particle.isAlive()) {
        it.remove();
        node.branch.detach();
        spare.push(node);
        continue;
      }
      for (ParticleInfluence influence : influences) {
        influence.apply(particle, dt);
      }
      // An Euler step using the velocity the influences just set: velocity y = 2 and dt = 0.1
      // raise position y by 0.2.
      particle.position.scaleAdd(dt, particle.velocity, particle.position);
      node.show();
    }
    // Particles started here are not aged or moved until the next update.
    int count = emitter.emit(dt);
    for (int i = 0; i < count; i++) {
      // A reused node keeps the puff made for it, with that puff's radius and colours.
      Node node = spare.isEmpty() ? new Node() : spare.pop();
      emitter.initParticle(node.particle);
      node.show();
      live.add(node);
      addChild(node.branch);
    }
  }

  /** A particle with the puff that shows it. */
  private class Node {
    final Particle particle = new Particle();
    final CloudPuff puff = factory.createCloudPuff();
    final TransformGroup transformGroup = new TransformGroup();
    final BranchGroup branch = new BranchGroup();

    Node() {
      transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      transformGroup.addChild(puff);
      branch.setCapability(BranchGroup.ALLOW_DETACH);
      branch.addChild(transformGroup);
    }

    void show() {
      translation.set(particle.position);
      // Sets a uniform scale and a translation; particle scale 1.5 on a shared square of radius 2
      // draws at 3, and the floor keeps the scale above zero.
      transform.set(Math.max(1e-4f, particle.scale * puff.getGeometryScale()), translation);
      transformGroup.setTransform(transform);
      puff.setAlpha(particle.alpha);
    }
  }
}
