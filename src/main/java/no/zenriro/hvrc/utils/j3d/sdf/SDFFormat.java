/*
 * Plain data tree for one SDF document, filled by SDFXMLParser.parseXML and walked by SDFLoader to
 * build a Java3D scene. The root holds worlds and/or a single top-level model. A world holds
 * models, lights and includes. A model holds links, nested models and one include. A link holds
 * visuals, collisions and sensors, and a visual holds a material and a geometry whose lists carry
 * the actual shapes.
 */
package no.zenriro.hvrc.utils.j3d.sdf;

import java.util.ArrayList;
import java.util.List;

/**
 * Java representation of a Gazebo SDF Format specification file.
 *
 * "robot" aka model. However, a model does not necessarily include a robot.
 */
public class SDFFormat {

    /**
     * The no-argument constructor keeps this default, and the other constructor replaces it.
     */
    public String version = "1.10";
    /**
     * SDFLoader builds nodes only from worlds.get(0).
     */
    public List<SDFWorld> worlds = new ArrayList<>();
    /**
     * Set when the document is a model rather than a world, such as an included model.sdf; the
     * loader adds it after any world models.
     */
    public SDFModel model;

    public SDFFormat() {
    }

    public SDFFormat(String version) {
        this.version = version;
    }

    public static class SDFWorld {

        public String name;
        public final List<SDFModel> models = new ArrayList<>();
        public final List<SDFLight> lights = new ArrayList<>();
        /**
         * Each uri goes through SDFLoader.handleInclude. A local one names a folder holding
         * model.sdf, and an http one names a remote model description.
         */
        public final List<Include> include = new ArrayList<>();

        public SDFWorld(String name) {
            this.name = name;
        }

    }

    public static class SDFLight {

        public String name;
        public String type;
        public double[] pose;
        public double[] diffuse;
        public double[] specular;
        public double[] direction;

        public SDFLight(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * (robot) model
     */
    public static class SDFModel {

        public String name;
        public boolean isStatic = false;
        /**
         * Read by the loader as six values: x, y, z, roll, pitch, yaw. Null or any other length
         * gives an identity transform, and seven values also print a warning.
         */
        public double[] pose;
        public final List<SDFLink> links = new ArrayList<>();
        /**
         * Each nested model becomes a child group of this model's group, so its pose is relative
         * to this model.
         */
        public final List<SDFModel> models = new ArrayList<>();
        /**
         * Attached under this model's group after the links and nested models.
         */
        public Include include;

        public SDFModel(String name) {
            this.name = name;
        }
    }

    public static class SDFLink {

        public String name;
        /**
         * Relative to the owning model's pose.
         */
        public double[] pose;
        public final List<SDFVisual> visuals = new ArrayList<>();
        public final List<SDFCollision> collisions = new ArrayList<>();
        public final List<SDFSensor> sensors = new ArrayList<>();

        public SDFLink(String name) {
            this.name = name;
        }
    }

    public static class SDFVisual {

        public String name;
        /**
         * Relative to the owning link's pose.
         */
        public double[] pose;
        public SDFMaterial material;
        public SDFGeometry geometry;

        public SDFVisual(String name) {
            this.name = name;
        }
    }

    public static class SDFCollision {

        public String name;
        public double[] pose;
        public SDFGeometry geometry;

        public SDFCollision(String name) {
            this.name = name;
        }
    }

    public static class SDFMaterial {

        /**
         * Package-private and read directly by SDFLoader. diffuse needs four entries (red, green,
         * blue, alpha); ambient needs at least three.
         */
        float[] diffuse;
        float[] ambient;
    }

    public static class SDFSensor {

        public String name;
        public String type;
        public String topic;

        public SDFSensor(String name, String type, String topic) {
            this.name = name;
            this.type = type;
            this.topic = topic;
        }

    }

    /**
     * Geometry essentially comes in two forms:
     *
     * <mesh>, where a custom 3D mesh model is used, or one of the simple shapes
     * (box, cylinder, sphere, plane, cone, capsule).
     */
    public static class SDFGeometry {

        /**
         * One geometry may hold any number of each shape. The loader adds every entry of every
         * list as a sibling under the visual's group.
         */
        public final List<SDFMesh> meshes = new ArrayList<>();

        public final List<SDFBox> boxes = new ArrayList<>();

        public final List<SDFCylinder> cylinders = new ArrayList<>();
        public final List<SDFSphere> spheres = new ArrayList<>();
        public final List<SDFPlane> planes = new ArrayList<>();

        public final List<SDFCone> cones = new ArrayList<>();
        public final List<SDFCapsule> capsules = new ArrayList<>();

    }

    public static class SDFMesh {

        public String uri;
        /**
         * Three factors x, y, z, or null for no scaling.
         */
        public float[] scale;

        public SDFMesh(String uri) {
            this.uri = uri;
        }

    }

    public static class SDFBox {

        /**
         * Three full edge lengths in SDF axes; the loader halves them and swaps y and z.
         */
        public float[] size;

        public SDFBox(float[] size) {
            this.size = size;
        }
    }

    public static class SDFCylinder {

        public float radius;
        public float length;

        public SDFCylinder(float radius, float length) {
            this.radius = radius;
            this.length = length;
        }
    }

    public static class SDFCone {

        public float radius;
        public float length;

        public SDFCone(float radius, float length) {
            this.radius = radius;
            this.length = length;
        }
    }

    public static class SDFCapsule {

        public float radius;
        public float length;

        public SDFCapsule(float radius, float length) {
            this.radius = radius;
            this.length = length;
        }
    }

    public static class SDFSphere {

        public float radius;

        public SDFSphere(float radius) {
            this.radius = radius;
        }
    }

    public static class SDFPlane {

        /**
         * size holds two full extents; the loader builds a quad from them at y = 0.
         */
        public float[] normal;
        public float[] size;

        public SDFPlane(float[] normal, float[] size) {
            this.normal = normal;
            this.size = size;
        }
    }

    /**
     * A reference to an existing entity, typically a URI to a local or remote
     * model.
     */
    public static class Include {

        public String uri;

        public Include(String uri) {
            this.uri = uri;
        }
    }
}
