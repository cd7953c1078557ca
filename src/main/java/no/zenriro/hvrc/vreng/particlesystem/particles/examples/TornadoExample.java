/*
 * Renders a tornado scene from three particle systems placed at rising heights above a large
 * filled ground grid, all inside an 800-unit sky sphere. The constructor flag decides whether an
 * ImageCaptureBehavior bound to the canvas is added. createSceneGraph reads both the canvas and
 * the flag fields, so initialize must set them before calling it. Each system pairs one
 * ParticleEmitter carrying its influences with one CloudPuffFactory and sits under its own
 * TransformGroup. A single 800-unit bounding sphere schedules the manager, lights, navigation and
 * capture behavior.
 */
package no.zenriro.hvrc.vreng.particlesystem.particles.examples;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;

import no.zenriro.hvrc.vreng.particlesystem.particles.ParticleSystemManager;
import no.zenriro.hvrc.vreng.particlesystem.particles.Shape3DParticleSystem;
import no.zenriro.hvrc.vreng.particlesystem.particles.emitters.ParticleEmitter;
import no.zenriro.hvrc.vreng.particlesystem.particles.generationshapes.DiskGenerationShape;
import no.zenriro.hvrc.vreng.particlesystem.particles.generationshapes.RadialGenerationShape;
import no.zenriro.hvrc.vreng.particlesystem.particles.influences.BounceShape;
import no.zenriro.hvrc.vreng.particlesystem.particles.influences.FadeShape;
import no.zenriro.hvrc.vreng.particlesystem.particles.influences.Gravity;
import no.zenriro.hvrc.vreng.particlesystem.particles.influences.ParticleAgeAlpha;
import no.zenriro.hvrc.vreng.particlesystem.particles.influences.Scale;
import no.zenriro.hvrc.vreng.particlesystem.particles.influences.Vortex;
import no.zenriro.hvrc.vreng.particlesystem.particles.shapes.CloudPuff;
import no.zenriro.hvrc.vreng.particlesystem.particles.shapes.CloudPuffFactory;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.applet.MainFrame;
import org.jogamp.java3d.utils.behaviors.keyboard.KeyNavigatorBehavior;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

public class TornadoExample extends Applet {
  /**
   * Kept as a field because the capture behavior built in createSceneGraph needs the canvas;
   * initialize assigns it before the scene is built.
   */
  private Canvas3D canvas3D;

  /**
   * Read by createSceneGraph; when true, a behavior that captures rendered frames is added to the
   * scene.
   */
  private boolean recording;

  public static void main(String args[]) {
    // Runs without capture in a 600 by 600 window.
    new MainFrame(new TornadoExample(false), 600, 600);
  }

  public TornadoExample(boolean recording) {
    initialize(recording);
  }

  /**
   * Creates a scene graph.
   */
  public BranchGroup createSceneGraph(SimpleUniverse simpleUniverse) {
    // Create root of the branch graph
    BranchGroup objRoot = new BranchGroup();

    // create plane
    XZPlane plane = new XZPlane(10f, 100, true, new Color3f(0.12f, 0.12f, 0f));
    // 100 cells of 10 units give a filled ground of 1000 by 1000 spanning -500 to 500 in X and Z.
    // Its corners, about 707 units from the centre, stay inside the 800-unit sky sphere.
    objRoot.addChild(plane);

    BoundingSphere schedulingBounds = new BoundingSphere();
    // 800 matches the sky sphere radius, so every node scheduled or lit with these bounds stays
    // active anywhere inside the sky.
    schedulingBounds.setRadius(800);

    ParticleSystemManager particleSystemManager = ParticleSystemManager.getCurrent(0.05f);
    particleSystemManager.setSchedulingBounds(schedulingBounds);
    objRoot.addChild(particleSystemManager);

    // Base value shared by the three emitters, which get 120, 118 and 122.
    float particleRate = 120f;

    // This is a static flag, so it affects every CloudPuff made afterwards, not just this scene;
    // it is set before any factory below is used.
    CloudPuff.shareGeometry = false;

    // create some particle systems
    TransformGroup psTransform;
    // Both variables are reused for each system, but each system gets a new TransformGroup because
    // a scene-graph node can have only one parent.
    Transform3D t3d;

    // tornado 1
    psTransform = new TransformGroup();
    t3d = new Transform3D();
    // The first tornado's base sits 5 units above the ground.
    t3d.setTranslation(new Vector3f(0f, 5f, 0f));
    psTransform.setTransform(t3d);
    ParticleEmitter es =
        new ParticleEmitter(new RadialGenerationShape(5f, 2f), 10f, 0f, 0f, 0f, 7.5f,
            0.5f, particleRate, false);
    Vortex vortex = new Vortex(Math.PI / 16, 0f, 50f, 2 * Math.PI,
        25f);
    es.addInfluence(vortex);
    es.addInfluence(new Scale(1f, 4f));
    ParticleAgeAlpha pAlpha = new ParticleAgeAlpha(0f, 0.05f, 0.9f, 0.05f);
    es.addInfluence(new FadeShape(pAlpha));
    CloudPuffFactory psff1 =
        new CloudPuffFactory(10f, 0f, new Color3f(0.5f, 0.5f, 0.5f), new Color3f(0.1f,
            0.1f, 0.1f), new Color3f(0.32f, 0.32f, 0f), new Color3f(0.07f, 0.07f, 0f), 6,
            0, CloudPuff.MODE_SMOKE);
    psTransform.addChild(new Shape3DParticleSystem(es, psff1)); // the particle
                                                                // system
    objRoot.addChild(psTransform);

    // tornado 2
    psTransform = new TransformGroup();
    t3d = new Transform3D();
    // The second system sits 10 units up and adds gravity and a bounce influence on top of its
    // fade and scale.
    t3d.setTranslation(new Vector3f(0f, 10f, 0f));
    psTransform.setTransform(t3d);
    es =
        new ParticleEmitter(new DiskGenerationShape(Math.PI / 3, 7f, 3f),
            6.5f, 0f, 17f, 7.5f, 3f, 1.5f, particleRate - 2, false);
    es.addInfluence(new FadeShape());
    es.addInfluence(new Scale(3f));
    es.addInfluence(new Gravity());
    es.addInfluence(new BounceShape());
    CloudPuffFactory psff2 =
        new CloudPuffFactory(20f, 10f, new Color3f(0.25f, 0.25f, 0.25f), new Color3f(
            0.1f, 0.1f, 0.1f), new Color3f(0.18f, 0.18f, 0f), new Color3f(0.03f, 0.03f,
            0f), 4, 0);
    psTransform.addChild(new Shape3DParticleSystem(es, psff2)); // the
                                                                // particle
                                                                // system
    objRoot.addChild(psTransform);

    // mushroom cloud
    psTransform = new TransformGroup();
    t3d = new Transform3D();
    // The mushroom cloud is placed 220 units up, above the two lower systems.
    t3d.setTranslation(new Vector3f(0f, 220f, 0f));
    psTransform.setTransform(t3d);
    es =
        new ParticleEmitter(new RadialGenerationShape(170f, 110f), 10f, 0f, 0f, 0f, 10f,
            0f, particleRate + 2, false);
    vortex = new Vortex(0.0, 0f, 400f, Math.PI / 6, 0f);
    es.addInfluence(vortex);
    pAlpha = new ParticleAgeAlpha(0f, 0.2f, 0.75f, 0.05f);
    es.addInfluence(new FadeShape(pAlpha));
    CloudPuffFactory pcfc =
        new CloudPuffFactory(90f, 5f, new Color3f(0.35f, 0.35f, 0.35f), new Color3f(
            0.1f, 0.1f, 0.1f), new Color3f(0.32f, 0.32f, 0f), new Color3f(0.05f, 0.05f,
            0f), 7, 0);
    psTransform.addChild(new Shape3DParticleSystem(es, pcfc)); // the particle
                                                               // system
    objRoot.addChild(psTransform);

    // create some light
    AmbientLight ambientLight = new AmbientLight();
    ambientLight.setColor(new Color3f(1f, 1f, 1f));
    // The lights reuse the 800-unit bounds so they reach every object inside the sky.
    ambientLight.setInfluencingBounds(schedulingBounds);
    objRoot.addChild(ambientLight);

    DirectionalLight directionalLight = new DirectionalLight();
    directionalLight.setDirection(1.0f, -0.4f, 1.0f);
    directionalLight.setColor(new Color3f(0.7f, 0.7f, 0.7f));
    directionalLight.setInfluencingBounds(schedulingBounds);
    objRoot.addChild(directionalLight);

    // create sky
    Appearance appearance = new Appearance();
    ColoringAttributes coloringAttributes = new ColoringAttributes();
    coloringAttributes.setShadeModel(ColoringAttributes.NICEST);
    appearance.setColoringAttributes(coloringAttributes);
    Material material = new Material();
    material.setAmbientColor(0.25f, 0.25f, 0f);
    material.setSpecularColor(0.5f, 0.5f, 0.5f);
    appearance.setMaterial(material);
    PolygonAttributes polygonAttributes = new PolygonAttributes();
    // Culling is turned off because the camera is inside the sphere and sees only its inner faces,
    // which back-face culling would drop.
    polygonAttributes.setCullFace(PolygonAttributes.CULL_NONE);
    polygonAttributes.setPolygonMode(PolygonAttributes.POLYGON_FILL);
    appearance.setPolygonAttributes(polygonAttributes);
    // The sky is centred on the origin with 50 divisions; generated normals let the material and
    // the lights shade it.
    objRoot.addChild(new Sphere(800f, Sphere.GENERATE_NORMALS, 50, appearance));

    TransformGroup vpTransform = simpleUniverse.getViewingPlatform().getViewPlatformTransform();
    // Keys move the camera that initialize placed.
    KeyNavigatorBehavior keyNavigatorBehavior = new KeyNavigatorBehavior(vpTransform);
    keyNavigatorBehavior.setSchedulingBounds(schedulingBounds);
    objRoot.addChild(keyNavigatorBehavior);

    // canvas3D is already set here, because initialize assigns it before calling this method.
    if (recording) {
      // capture the rendered frames
      ImageCaptureBehavior behavior = new ImageCaptureBehavior(canvas3D, 0, 2000);
      behavior.setSchedulingBounds(schedulingBounds);
      objRoot.addChild(behavior);
    }

    // Compiling after every child is added lets Java 3D optimize the branch before it goes live.
    objRoot.compile();
    return objRoot;
  }

  private void initialize(boolean recording) {
    // Stored first because createSceneGraph, called below, reads it.
    this.recording = recording;
    setLayout(new BorderLayout());
    GraphicsConfiguration graphicsConfiguration =
        SimpleUniverse.getPreferredConfiguration();
    // Assigned to the field before createSceneGraph runs, so the capture behavior receives this
    // canvas.
    canvas3D = new Canvas3D(graphicsConfiguration);
    add("Center", canvas3D);

    SimpleUniverse simpleUniverse = new SimpleUniverse(canvas3D);
    TransformGroup vpTransform =
        simpleUniverse.getViewingPlatform().getViewPlatformTransform();
    Transform3D transform = new Transform3D();
    // rotX sets the rotation and the following setTranslation keeps it, so the camera at (0, 10,
    // 300) looks 18 degrees (PI/10) upward toward the raised systems.
    transform.rotX(Math.PI / 10);
    transform.setTranslation(new Vector3f(0f, 10f, 300f));
    vpTransform.setTransform(transform);
    BranchGroup branchGroup = createSceneGraph(simpleUniverse);
    simpleUniverse.addBranchGraph(branchGroup);

    // Back clip 1600 is measured from the camera and equals the sky sphere's diameter, so the sky
    // stays within it from anywhere inside the sphere.
    canvas3D.getView().setBackClipDistance(1600.0);
    canvas3D.getView().setFrontClipDistance(0.1);
    // A zero minimum frame cycle time leaves the frame rate unlimited.
    canvas3D.getView().setMinimumFrameCycleTime(0);
    // Geometry sorting draws the transparent puffs of all three systems back to front by distance
    // from the viewer.
    canvas3D.getView().setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);
  }

}
