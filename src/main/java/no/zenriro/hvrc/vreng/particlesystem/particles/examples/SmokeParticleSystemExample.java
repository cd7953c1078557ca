/*
 * Shows a single smoke column in a Java 3D applet that runs standalone through MainFrame. The
 * constructor builds the canvas, universe and viewpoint, then asks createSceneGraph for the
 * content branch. That branch holds a wireframe floor grid, one Shape3DParticleSystem fed by a
 * disk-shaped emitter with fade and scale influences and smoke-mode cloud puffs, two lights, the
 * particle system manager and keyboard navigation. Every bounded node reuses one 300-unit sphere,
 * and the view's clip, frame-time and sorting settings are applied after the branch is added.
 */
package no.zenriro.hvrc.vreng.particlesystem.particles.examples;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;

import no.zenriro.hvrc.vreng.particlesystem.particles.ParticleSystemManager;
import no.zenriro.hvrc.vreng.particlesystem.particles.Shape3DParticleSystem;
import no.zenriro.hvrc.vreng.particlesystem.particles.emitters.ParticleEmitter;
import no.zenriro.hvrc.vreng.particlesystem.particles.generationshapes.DiskGenerationShape;
import no.zenriro.hvrc.vreng.particlesystem.particles.influences.FadeShape;
import no.zenriro.hvrc.vreng.particlesystem.particles.influences.Scale;
import no.zenriro.hvrc.vreng.particlesystem.particles.shapes.CloudPuff;
import no.zenriro.hvrc.vreng.particlesystem.particles.shapes.CloudPuffFactory;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.applet.MainFrame;
import org.jogamp.java3d.utils.behaviors.keyboard.KeyNavigatorBehavior;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

public class SmokeParticleSystemExample extends Applet {
  public static void main(String args[]) {
    // MainFrame wraps the applet in an 800 by 800 window so it runs as a desktop program; the
    // scene is already built by the constructor at that point.
    new MainFrame(new SmokeParticleSystemExample(), 800, 800);
  }

  public SmokeParticleSystemExample() {
    // All setup happens here instead of in init(), so the scene exists as soon as the object is
    // created.
    initialize();
  }

  /**
   * Creates a scene graph.
   */
  public BranchGroup createSceneGraph(SimpleUniverse simpleUniverse) {
    // Create root of the branch graph
    BranchGroup objRoot = new BranchGroup();

    // create plane
    XZPlane plane = new XZPlane(5f, 10);
    // With cells of 5 and 10 cells per side, the wireframe grid spans -25 to 25 in both X and Z at
    // height 0.
    objRoot.addChild(plane);

    // create a particle system generator
    ParticleEmitter es =
        new ParticleEmitter(
            new DiskGenerationShape(0.125f * (float) Math.PI, 2.5f, 2.5f), // shape
                                                                           // to
                                                                           // emitt
                                                                           // particles
                                                                           // from
            5.2f, 2f, 1.9f, .3f, 4f, 2f, // angle and speed ranges
            1500f);

    // create a fade shape
    FadeShape psfs = new FadeShape();
    es.addInfluence(psfs);
    es.addInfluence(new Scale(3f));

    // create a factory for shapes to emitt
    CloudPuffFactory psff = new CloudPuffFactory();
    // The noise mode is set on the factory before the factory is handed to the particle system
    // below.
    psff.setNoiseMode(CloudPuff.MODE_SMOKE);

    // create the particle system
    Shape3DParticleSystem ps = new Shape3DParticleSystem(es, psff);
    TransformGroup tg = new TransformGroup();
    Transform3D t3d = new Transform3D();
    // Lifts the whole particle system 5 units above the floor grid.
    t3d.setTranslation(new Vector3f(0f, 5f, 0f));
    tg.setTransform(t3d);
    tg.addChild(ps);
    objRoot.addChild(tg);

    BoundingSphere transformBounds = new BoundingSphere();
    // A default BoundingSphere is centred on the origin with radius 1; widening it to 300 and
    // sharing it among the lights, the manager and the key navigator keeps them all active around
    // the whole scene.
    transformBounds.setRadius(300.0);

    AmbientLight ambientLight = new AmbientLight();
    ambientLight.setColor(new Color3f(1f, 1f, 1f));
    ambientLight.setInfluencingBounds(transformBounds);
    objRoot.addChild(ambientLight);

    DirectionalLight directionalLight = new DirectionalLight();
    directionalLight.setDirection(1.0f, -0.4f, 1.0f);
    directionalLight.setColor(new Color3f(0.7f, 0.7f, 0.7f));
    directionalLight.setInfluencingBounds(transformBounds);
    objRoot.addChild(directionalLight);

    ParticleSystemManager particleSystemManager = ParticleSystemManager.getCurrent();
    // Java 3D runs a scheduled node only while these bounds meet the viewer's activation region,
    // so moving far beyond 300 units from the origin can leave it unscheduled.
    particleSystemManager.setSchedulingBounds(transformBounds);
    objRoot.addChild(particleSystemManager);

    // Navigation drives the same view-platform transform that initialize positioned, so keys move
    // the camera from its start at (0, 15, 60).
    TransformGroup vpTransform = simpleUniverse.getViewingPlatform().getViewPlatformTransform();
    KeyNavigatorBehavior keyNavigatorBehavior = new KeyNavigatorBehavior(vpTransform);
    keyNavigatorBehavior.setSchedulingBounds(transformBounds);
    objRoot.addChild(keyNavigatorBehavior);

    // Compiling after every child is added lets Java 3D optimize the branch before it is made
    // live.
    objRoot.compile();
    return objRoot;
  }

  private void initialize() {
    setLayout(new BorderLayout());
    GraphicsConfiguration graphicsConfiguration =
        SimpleUniverse.getPreferredConfiguration();
    Canvas3D canvas3D = new Canvas3D(graphicsConfiguration);
    add("Center", canvas3D);

    SimpleUniverse simpleUniverse = new SimpleUniverse(canvas3D);
    TransformGroup vpTransform =
        simpleUniverse.getViewingPlatform().getViewPlatformTransform();
    Transform3D transform = new Transform3D();
    // The camera starts 15 up and 60 back along +Z, looking down -Z toward the origin, so the
    // column at height 5 is in front of it.
    transform.setTranslation(new Vector3f(0f, 15f, 60f));
    vpTransform.setTransform(transform);
    BranchGroup branchGroup = createSceneGraph(simpleUniverse);
    simpleUniverse.addBranchGraph(branchGroup);

    // Back clip 300 matches the bounds radius; with front clip 0.1 the near puffs are still drawn.
    canvas3D.getView().setBackClipDistance(300.0);
    canvas3D.getView().setFrontClipDistance(0.1);
    // A 20 ms minimum frame cycle caps rendering at 50 frames per second.
    canvas3D.getView().setMinimumFrameCycleTime(20);
    // Geometry sorting draws the transparent puffs back to front by distance from the viewer, so
    // overlapping puffs blend in the right order.
    canvas3D.getView().setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);
  }

}
