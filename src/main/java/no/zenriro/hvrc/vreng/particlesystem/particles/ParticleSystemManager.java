package no.zenriro.hvrc.vreng.particlesystem.particles;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;

/**
 * Behaviour that steps every particle system each frame. Systems register with the current
 * manager when made; those not shown are skipped, and those no longer referenced are dropped.
 * The step is the time since the last frame, or a fixed step (e.g. for recording).
 */
public class ParticleSystemManager extends Behavior {
  /** Longest real-time step, so a stall does not throw the particles far. */
  private static final float MAX_STEP = 0.1f;
  private static ParticleSystemManager current;

  private final List<WeakReference<Shape3DParticleSystem>> systems = new ArrayList<>();
  private final WakeupOnElapsedFrames everyFrame = new WakeupOnElapsedFrames(0);
  private float fixedStep;
  private long lastTime;

  /** The manager, made the first time it is asked for. */
  public static synchronized ParticleSystemManager getCurrent() {
    if (current == null) {
      current = new ParticleSystemManager();
    }
    return current;
  }

  /** The manager, set to step by fixedStep seconds each frame (0 for real time). */
  public static synchronized ParticleSystemManager getCurrent(float fixedStep) {
    getCurrent().fixedStep = fixedStep;
    return current;
  }

  synchronized void register(Shape3DParticleSystem system) {
    systems.add(new WeakReference<>(system));
  }

  @Override
  public void initialize() {
    lastTime = System.nanoTime();
    wakeupOn(everyFrame);
  }

  @Override
  public void processStimulus(Iterator<WakeupCriterion> criteria) {
    long now = System.nanoTime();
    float dt = fixedStep > 0 ? fixedStep : Math.min(MAX_STEP, (now - lastTime) / 1e9f);
    lastTime = now;
    List<Shape3DParticleSystem> toUpdate = new ArrayList<>();
    synchronized (this) {
      for (Iterator<WeakReference<Shape3DParticleSystem>> it = systems.iterator(); it.hasNext();) {
        Shape3DParticleSystem system = it.next().get();
        if (system == null) {
          it.remove();
        } else if (system.isLive()) {
          toUpdate.add(system);
        }
      }
    }
    for (Shape3DParticleSystem system : toUpdate) {
      system.update(dt);
    }
    wakeupOn(everyFrame);
  }
}
