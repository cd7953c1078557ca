/*
 * Renders a constructive-solid-geometry scene in a window, using segment intersection along each
 * camera ray to find visible surfaces and a distance field to shade them. The demo builds a CSG
 * tree and converts it to a node, then derives two producers from that node: one for ray segments
 * and one for signed distances. In a loop it orbits the camera, fills a ray per pixel, and takes
 * the first hit from the segment producer. It then shades that hit with distance-field normals,
 * ambient occlusion and point lights and writes packed ARGB pixels into a buffered image.
 */
package no.zenriro.hvrc.vreng.csg.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import no.zenriro.hvrc.rad.calc.intersect.Segment;
import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;
import no.zenriro.hvrc.rad.calc.intersect.csg.SegmentsMemory;
import no.zenriro.hvrc.rad.calc.intersect.csg.SegmentsProducer;
import no.zenriro.hvrc.rad.calc.intersect.csg.distance.DistanceProducer;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.CsgNodeToNode;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.DistanceCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Node;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.SegmentsCreator;
import no.zenriro.hvrc.utils.csg.CsgBox;
import no.zenriro.hvrc.utils.csg.CsgCone;
import no.zenriro.hvrc.utils.csg.CsgCylinder;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.utils.csg.CsgSphere;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;

public class CsgSphereTracer {
  public static void main(String[] args) {
    // The scene is a sphere, cone and cylinder combined, minus a thin box across them at height 1,
    // plus a floor box.
    CsgOperation boxUnion = new CsgOperation();
    boxUnion.add(CsgSphere.create("sphere", 1, new Mat4().translate(0, 1, 0)));
    boxUnion.add(CsgCone.create("cone", 1, 2, new Mat4().translate(2.5f, 1.2f, 0)));
    boxUnion.add(CsgCylinder.create("cylinder", 1, 2, new Mat4().translate(-2.5, 1.5, 0)));
    CsgOperation boxDiff = new CsgOperation();
    boxDiff.operator.set(CsgOperation.Operator.DIFFERENCE);
    boxDiff.add(boxUnion);
    boxDiff.add(CsgBox.create("", new Vec3(10, .5f, 0.5f), new Mat4().translate(0, 1, 0)));
    CsgOperation root = new CsgOperation();
    root.add(CsgBox.create("floor", new Vec3(10, 2, 10), new Mat4().translate(0, -1, 0)));
    root.add(boxDiff);
    Node node = CsgNodeToNode.toNode(root, new Mat4());

    DistanceProducer distance = DistanceCreator.createDistanceProducer(node);
    SegmentsProducer segments = SegmentsCreator.createSegmentsProducer(node);

    BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_ARGB);

    // Rays are allocated once and refilled every frame, so their vectors are reused rather than
    // reallocated per pixel.
    Ray[] rays = new Ray[image.getWidth() * image.getHeight()];
    for (int i = 0; i < rays.length; i++) {
      rays[i] = new Ray(new Vec3(), new Vec3());
    }

    JFrame f = new JFrame();
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // Creating the native peer first makes the insets real, so the frame can be sized for a full
    // 640x480 client area.
    f.addNotify();
    f.setSize(image.getWidth() + f.getInsets().left + f.getInsets().right,
        image.getHeight() + f.getInsets().top + f.getInsets().bottom);
    f.setVisible(true);
    f.createBufferStrategy(2);
    BufferStrategy bs = f.getBufferStrategy();
    while (true) {
      // The camera yaw completes one turn every 10 seconds, e.g. at 2500 ms into the cycle camY is
      // 90 degrees, with a fixed 35 degree pitch at distance 5.
      long timeMillis = System.currentTimeMillis() % 10000;
      float camY = 360 * timeMillis / 10000.0f;
      Mat4 cam = new Mat4().rotateEulerDeg(35, camY, 0).translate(0, 0, -5);
      render(cam, image, distance, segments, rays);
      Graphics2D g = (Graphics2D) bs.getDrawGraphics();
      g.drawImage(image, f.getInsets().left, f.getInsets().top, null);
      g.setColor(new Color((int) (Math.random() * 0xFFFFFF)));
      g.dispose();
      bs.show();
    }
  }

  /**
   * Allocates a fresh ray array for a one-off render and logs around it.
   */
  public static void render(Mat4 cam, BufferedImage image, DistanceProducer distance, SegmentsProducer segments) {
    Ray[] rays = new Ray[image.getWidth() * image.getHeight()];
    for (int i = 0; i < rays.length; i++) {
      rays[i] = new Ray(new Vec3(), new Vec3());
    }
    System.out.println("rendering " + image.getWidth() + " " + image.getHeight());
    render(cam, image, distance, segments, rays);
    System.out.println("rendering done");
  }

  public static void render(Mat4 cam, BufferedImage image, DistanceProducer distance, SegmentsProducer segments, Ray[] rays) {
    float fov = (float) Math.PI / 2;
    List<PointLight> lights = new ArrayList<>();
    lights.add(new PointLight(new Vec3(7, 10, 3), 1f, 25));
    lights.add(new PointLight(new Vec3(5, 4, -10), 0.5f, 20));

    populateRays(cam, image, fov, rays);

    final int[] pixels = new int[rays.length];
    int pnum = 0;
    Vec3 rgb = new Vec3();
    Vec3 rayPos = new Vec3();
    Vec3 rayDir = new Vec3();
    SegmentsMemory memory = new SegmentsMemory();
    Segment segment = new Segment(new Vec3(), new Vec3());
    Segments result = new Segments();
    for (int i = 0; i < rays.length; i++) {
      Ray ray = rays[i];
      rayPos.set(ray.rayPos);
      rayDir.set(ray.rayDir);
      memory.clear();
      // Each ray is tested as a finite segment 100 units long, so surfaces farther than that stay
      // black.
      segment.set(rayPos, new Vec3().scaleAdd_(100, rayDir, rayPos));
      int intColor = 0xFF000000;
      result.clear();
      segments.getSegments(segment, result, memory);
      if (result.segmentCount > 0) {
        // segment distances are relative to the segment length of 100
        float orderedDistance = result.data[0];
        float orderedDistanceScale = 100;
        Vec3 intersectPos = new Vec3().scaleAdd_(orderedDistance * orderedDistanceScale, rayDir, rayPos);

        {
          Vec3 normal = calcNormal(intersectPos, distance);
          // Ambient occlusion is remapped to the range 0.5 to 1 so occluded areas darken by at
          // most half.
          float t = 0.5f + 0.5f * calcAO(intersectPos, normal, distance);
          rgb.set(0, 0, 0);
          for (PointLight pl : lights) {
            float p = pl.calculate(intersectPos, normal, distance);
            rgb.add(p, p, p);
          }
          rgb.scale(t);
          rgb.clamp_(0, 1);
          // Channels are packed over the opaque alpha, e.g. rgb (0.5, 0.25, 1) gives 0xFF8040FF.
          intColor |= (Math.round(rgb.x * 255) << 16) | (Math.round(rgb.y * 255) << 8) | (Math.round(rgb.z * 255));
        }
      }

      pixels[pnum++] = intColor;
    }

    // Pixels were written in the same row-major order as the rays, so one bulk write fills the
    // image.
    image.setRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
  }

  /**
   * Soft shadow.
   */
  static float softShadow(Vec3 ray, Vec3 lightPos, float mint, float maxt, DistanceProducer mapf) {
    float res = 1.0f;
    float t = mint;
    // Marches up to 16 steps from mint, treating lightPos as the step direction; 8*d/t narrows the
    // penumbra, steps are clamped between 0.02 and 0.1, and near contact or passing maxt stops
    // early.
    for (int i = 0; i < 16; i++) {
      float d = mapf.getDistance(new Vec3().scaleAdd_(t, lightPos, ray));
      res = Math.min(res, 8 * d / t);
      t += MathUtils.clamp(d, 0.02, 0.1);
      if (d < 0.001 || t > maxt) break;
    }
    return MathUtils.clamp(res, 0.0f, 1.0f);
  }

  /**
   * Recursively advances pos by the distance at each point until it is within eps; when max steps
   * run out, pos is set to the origin. pos is mutated in place and returned.
   */
  private static Vec3 sphereTrace(Vec3 pos, Vec3 dir, DistanceProducer distance, int max, float eps) {
    float dist = distance.getDistance(pos);
    if (dist < eps) {
      return pos;
    } else if (max <= 0) {
      pos.set(0, 0, 0);
      return pos;
    } else {
      pos.scaleAdd_(dist, dir, pos);
      return sphereTrace(pos, dir, distance, --max, eps);
    }
  }

  /**
   * Builds a view plane at unit distance in camera space facing -Z, e.g. for a 90 degree fov w is
   * 1.414, d is -0.707 and h is 1.061 at 640x480. It interpolates between its world-space corners
   * per pixel. Dividing by width-1 and height-1 puts the first and last pixels on the plane's
   * edges and needs at least two pixels in each direction.
   */
  private static void populateRays(Mat4 cam, BufferedImage image, float fov, Ray[] rays) {
    Vec3 camPos = cam.getTranslation();
    float w = (float) Math.sin(fov * 0.5f) * 2;
    float d = (float) -Math.cos(fov * 0.5f);
    float h = w * image.getHeight() / image.getWidth();
    Vec3 nw = cam.transformAsPoint(new Vec3(-w / 2, h / 2, d));
    Vec3 ne = cam.transformAsPoint(new Vec3(w / 2, h / 2, d));
    Vec3 sw = cam.transformAsPoint(new Vec3(-w / 2, -h / 2, d));
    Vec3 diffWE = new Vec3().sub_(ne, nw);
    Vec3 diffNS = new Vec3().sub_(sw, nw);
    for (int y = 0; y < image.getHeight(); y++) {
      float fy = (float) y / (image.getHeight() - 1);
      Vec3 nwsy2 = new Vec3().scaleAdd_(fy, diffNS, nw);
      for (int x = 0; x < image.getWidth(); x++) {
        Ray ray = rays[y * image.getWidth() + x];
        ray.rayPos.set(camPos);
        float fx = (float) x / (image.getWidth() - 1);
        Vec3 v = new Vec3().scaleAdd_(fx, diffWE, nwsy2);
        ray.rayDir.sub_(v, camPos).normalize_();
      }
    }
  }

  /**
   * Estimates the surface normal as the central-difference gradient of the distance field with a
   * step of 0.001 on each axis, using six distance lookups.
   */
  static Vec3 calcNormal(Vec3 pos, DistanceProducer fn) {
    float eps = 0.001f;
    return new Vec3(
        fn.getDistance(new Vec3(pos.x + eps, pos.y, pos.z)) - fn.getDistance(new Vec3(pos.x - eps, pos.y, pos.z)),
        fn.getDistance(new Vec3(pos.x, pos.y + eps, pos.z)) - fn.getDistance(new Vec3(pos.x, pos.y - eps, pos.z)),
        fn.getDistance(new Vec3(pos.x, pos.y, pos.z + eps)) - fn.getDistance(new Vec3(pos.x, pos.y, pos.z - eps))
    ).normalize_();
  }

  /**
   * Samples the distance at five heights along the normal (0.01, 0.04, 0.07, 0.10, 0.13) and
   * accumulates how far each falls short of its height, weighting later samples by 0.95 per step.
   * Open surfaces give 0 occlusion and a result of 1.
   */
  static float calcAO(Vec3 pos, Vec3 nor, DistanceProducer mapf) {
    float occ = 0.0f;
    float sca = 1.0f;
    for (int i = 0; i < 5; i++) {
      float hr = 0.01f + 0.12f * i / 4.0f;
      float dd = mapf.getDistance(new Vec3().scaleAdd_(hr, nor, pos));
      occ += -(dd - hr) * sca;
      sca *= 0.95f;
    }
    return MathUtils.clamp(1.0f - 3.0f * occ, 0.0f, 1.0f);
  }

  /**
   * Holds mutable position and direction vectors whose references stay fixed, so populateRays can
   * overwrite them each frame.
   */
  static class Ray {
    private final Vec3 rayPos;
    private final Vec3 rayDir;

    public Ray(Vec3 rayPos, Vec3 rayDir) {
      this.rayPos = rayPos;
      this.rayDir = rayDir;
    }

    public void set(Vec3 p, Vec3 d) {
      rayPos.set(p);
      rayDir.set(d);
    }
  }

  static class PointLight {
    final Vec3 pos;
    final float intensity;
    final float radius;

    public PointLight(Vec3 pos, float intensity, float radius) {
      this.pos = pos;
      this.intensity = intensity;
      this.radius = radius;
    }

    /**
     * Despite its name, ray is the surface point. Brightness falls off linearly to zero at radius,
     * e.g. 10 units from a light of radius 25 and intensity 1 gives 0.6 before the Lambert term.
     * The dot is negated because direction points from the light toward the surface.
     */
    public float calculate(Vec3 ray, Vec3 normal, DistanceProducer f) {
      Vec3 direction = new Vec3().sub_(ray, pos);
      Vec3 l = new Vec3(direction).normalize_();
      return intensity * Math.max(0, 1 - direction.length() / radius) * Math.max(0, -l.dot(normal));
    }
  }

}
