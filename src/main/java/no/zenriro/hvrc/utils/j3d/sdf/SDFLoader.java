package no.zenriro.hvrc.utils.j3d.sdf;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.utils.dimensions.AxisIndicator;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableCapsule;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.LoaderBase;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.w3c.dom.Element;

/**
 * Java3D loader for .sdf files.
 */
public class SDFLoader extends LoaderBase {

    private String resourcePathURI = null;
    private URI basePathURI;

    /**
     * Meshes in handleGeometry are loaded through PluggableLoader, which these registrations feed
     * by file extension.
     */
    public SDFLoader() {
        // Register supported 3D model file loaders with the pluggable loader
        PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.collada.SAXLoader", null, "dae");
        PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.stl.STLLoader", null, "stl");
        PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.obj.ObjLoader", null, "obj");
    }

    /**
     * Read on each modelURI call, so it affects loads started after it is set.
     */
    public void setResourcePathURI(String resourcePathURI) {
        System.out.println(getClass() + ".setResourcePathURI: " + resourcePathURI);
        this.resourcePathURI = resourcePathURI;
    }

    @Override
    public Scene load(String filepath) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        // A missing file raises FileNotFoundException, and an existing one goes through load(URL).
        // A malformed URL is only logged, after which null is returned, so callers must check for
        // null.
        File f = new File(filepath);

        if (f.exists()) {
            try {
                return load(f.toURI().toURL());
            } catch (MalformedURLException ex) {
                Logger.getLogger(SDFLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            throw new FileNotFoundException("File not found: " + filepath);
        }

        return null;
    }

    @Override
    public Scene load(URL url) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        Scene scene = null;
        try {
            // true marks the top-level read, so basePathURI is taken from this URL's folder.
            scene = readSDF(url.toURI(), true);
        } catch (IOException | URISyntaxException ex) {
            // An error whose message contains the missing-file text is rethrown as
            // FileNotFoundException. Any other I/O or URI error becomes ParsingErrorException,
            // carrying only the message.
            if (ex.getMessage().contains("The system cannot find the file specified")) {
                throw new FileNotFoundException(ex.getMessage());
            } else {
                throw new ParsingErrorException(ex.getMessage());
            }
        }
        return scene;
    }

    @Override
    public Scene load(Reader reader) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns an SDFScene whose root holds the first world's includes and models plus the
     * document's top-level model. topLevel is true only for the file the caller loads; nested
     * reads pass false, so basePathURI stays fixed and an http model URI never reaches Paths.get.
     * Each call has its own namedObjects table, so names inside included files stay in the nested
     * scene's table, which the caller drops after taking its group.
     */
    private SDFScene readSDF(URI uri, boolean topLevel) throws IOException {
        BranchGroup bg = SGUtils.createBranchGroup();
        Hashtable<String, Node> namedObjects = new Hashtable<>();

        if (topLevel) {
            // Example: file:/data/w/world.sdf gives file:/data/w/, against which models/ is later
            // resolved.
            basePathURI = Paths.get(uri).getParent().toUri();
        }

        SDFXMLParser sdfReader = new SDFXMLParser();
        // Both blocks below check for null; with a null result an empty group is returned.
        SDFFormat sdf = sdfReader.parseXML(uri);

        // Start handling world
        if (sdf != null && !sdf.worlds.isEmpty()) {
            SDFFormat.SDFWorld world = sdf.worlds.get(0);

            // Add includes
            if (!world.include.isEmpty()) {
                for (int i = 0; i < world.include.size(); i++) {
                    // World includes are added before the world's models, so they come first among
                    // bg's children.
                    handleInclude(world.include.get(i).uri, basePathURI, bg);
                }
            }

            // Add models
            System.out.println("Num models (in world): " + world.models.size());
            for (int i = 0; i < world.models.size(); i++) {
                Node node = handleModel(world.models.get(i), namedObjects, basePathURI);
                bg.addChild(node);
            }
        }

        // A file holding both a world and a top-level model gets both added.
        if (sdf != null && sdf.model != null) {
            Node node = handleModel(sdf.model, namedObjects, basePathURI);
            bg.addChild(node);
        }

        // Update appearance
        boolean wireframe = false;
        boolean cullFaces = true;
        // Covers every appearance now under bg, including those of included scenes that their own
        // readSDF already set. The settings are identical, so the second pass changes nothing.
        updateAppearances(bg, wireframe, cullFaces);
        return new SDFScene(bg, namedObjects);
    }

    /**
     * Returns the model's group posed relative to its parent. Links become child groups posed
     * relative to the model, visuals go under their link, nested models recurse under this group,
     * and the include is read last. Example: a model at x = 1 holding a link at x = 2 puts that
     * link's visuals at x = 3 in the parent's frame.
     */
    private TransformGroup handleModel(SDFFormat.SDFModel model, Hashtable<String, Node> namedObjects, URI basePathURI) {
        TransformGroup tg = SGUtils.createTransformGroup();
        tg.setName(model.name);

        Transform3D t = createPoseTransform(model.pose);

        tg.setTransform(t);

        for (int i = 0; i < model.links.size(); i++) {
            SDFFormat.SDFLink link = model.links.get(i);
            // Link pose
            TransformGroup linktg = SGUtils.createTransformGroup();
            Transform3D tlink = createPoseTransform(link.pose);

            linktg.setTransform(tlink);
            tg.addChild(linktg);

            for (int ii = 0; ii < link.visuals.size(); ii++) {
                handleVisual(link.visuals.get(ii), linktg, basePathURI);
            }
        }

        if (model.name != null) {
            // Hashtable rejects null keys, hence the check. The entry is stored before nested
            // models are handled, so a nested model with the same name replaces it.
            namedObjects.put(model.name, tg);
        }

        for (int i = 0; i < model.models.size(); i++) {
            TransformGroup node = handleModel(model.models.get(i), namedObjects, basePathURI);
            tg.addChild(node);
        }

        if (model.include != null) {
            handleInclude(model.include.uri, this.basePathURI, tg);
        }

        return tg;
    }

    /**
     * Reads an included entity and adds its scene group under bg; failures are logged and add
     * nothing. Spaces become %20 first so the name parses as a URI. A file URI must name an
     * existing directory, from which model.sdf is read, so a path that is a regular file adds
     * nothing. An http(s) URI is treated as a remote model description.
     */
    private void handleInclude(String include, URI aBaseURI, Group bg) {
        URI includeURI = modelURI(include.replace(" ", "%20"), aBaseURI);

        if ("file".equalsIgnoreCase(includeURI.getScheme())) {
            // A local include points to a model folder containing model.sdf
            Path path = Paths.get(includeURI);
            if (!Files.isRegularFile(path)) {
                File folder = path.toFile();
                if (folder.exists()) {
                    File sdfFile = new File(folder, "model.sdf");
                    try {
                        // false keeps basePathURI pointing at the top-level file's folder.
                        SDFScene s = readSDF(sdfFile.toURI(), false);
                        bg.addChild(s.getSceneGroup());
                    } catch (Exception ex) {
                        Logger.getLogger(SDFLoader.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        } else if (includeURI.getScheme() != null) {
            if (includeURI.getScheme().startsWith("http")) {
                try {
                    // The remote model description gives the version used to locate model.sdf
                    Gson gson = new Gson();
                    Map map;
                    try (InputStreamReader reader = new InputStreamReader(includeURI.toURL().openStream())) {
                        // With a raw Map target, Gson reads JSON numbers as Double, hence the cast
                        // below.
                        map = gson.fromJson(reader, Map.class);
                    }
                    Double version = (Double) map.get("version");
                    // Example: a description whose version is 3 (read as 3.0) gives
                    // <include>/3/files/model.sdf.
                    URI modelURI = new URI(includeURI.toString() + "/" + version.intValue() + "/files/model.sdf");
                    try {
                        SDFScene s = readSDF(modelURI, false);
                        bg.addChild(s.getSceneGroup());
                    } catch (Exception ex) {
                        Logger.getLogger(SDFLoader.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } catch (MalformedURLException ex) {
                    System.getLogger(SDFLoader.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
                } catch (IOException | URISyntaxException ex) {
                    System.getLogger(SDFLoader.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
                }
            }
        }
    }

    /**
     * Wraps the visual in its own group posed relative to the link, turns the SDF material into a
     * Java3D Material, and passes both to handleGeometry. Without an SDF material, primitives get
     * an Appearance with no Material.
     */
    private void handleVisual(SDFFormat.SDFVisual visual, TransformGroup linktg, URI basePathURI) {
        Material material = null;
        TransformGroup tgvis = new TransformGroup();
        Transform3D t = createPoseTransform(visual.pose);

        // Visual pose (relative to parent link)
        tgvis.setTransform(t);

        SDFFormat.SDFMaterial sdfmaterial = visual.material;
        if (sdfmaterial != null) {
            material = new Material();
            if (sdfmaterial.diffuse != null) {
                // Takes red, green, blue and alpha, so diffuse must hold at least four values.
                material.setDiffuseColor(
                        sdfmaterial.diffuse[0],
                        sdfmaterial.diffuse[1],
                        sdfmaterial.diffuse[2],
                        sdfmaterial.diffuse[3]);
            }

            if (sdfmaterial.ambient != null) {
                // Java3D's ambient colour has no alpha, so only the first three values are used.
                material.setAmbientColor(sdfmaterial.ambient[0],
                        sdfmaterial.ambient[1],
                        sdfmaterial.ambient[2]);
            }
        }

        // Handle geometry
        handleGeometry(visual.geometry, tgvis, material, basePathURI);

        linktg.addChild(tgvis);

    }

    /**
     * Adds every mesh and primitive of geom under tgvis. Each mesh is wrapped in its scale group
     * and then a fixed rotation about Y, and keeps its own appearance. All primitives share one
     * Appearance carrying the given material.
     */
    private void handleGeometry(SDFFormat.SDFGeometry geom, TransformGroup tgvis, Material material, URI basePathURI) {
        geom.meshes.forEach((mesh) -> {
            Scene scene = load3DModel(mesh.uri, basePathURI);
            // The text after the last dot picks the rotation. With no dot, lastIndexOf gives -1
            // and the whole uri is compared, which takes the non-dae branch.
            String extension = mesh.uri.substring(mesh.uri.lastIndexOf(".") + 1);

            // A mesh whose scene is null adds nothing.
            if (scene != null) {
                Transform3D scaleTrans = new Transform3D();

                if (mesh.scale != null) {
                    scaleTrans.setScale(new Vector3d(mesh.scale[0], mesh.scale[1], mesh.scale[2]));
                }
                // Scale sits inside the rotation, so it acts along the mesh's own axes.
                TransformGroup tg = SGUtils.createTransformGroup(scaleTrans, scene.getSceneGroup());

                if (extension.equalsIgnoreCase("dae")) {
                    Transform3D tz = new Transform3D();
                    tz.rotY(-Math.PI);
                    tgvis.addChild(SGUtils.createTransformGroup(tz, tg));
                } else {
                    Transform3D tz = new Transform3D();
                    tz.rotY(Math.PI / 2);
                    tgvis.addChild(SGUtils.createTransformGroup(tz, tg));
                }

            }
        });

        // One Appearance serves every primitive of this geometry, so a later change to it shows on
        // all of them.
        Appearance appr = new Appearance();
        if (material != null) {
            appr.setMaterial(material);
        }

        geom.boxes.forEach((box) -> {
            // Java3D Box takes half-extents in x, y, z, while SDF gives full lengths with z up, so
            // y and z swap. Example: size (2, 4, 6) gives Box(1, 3, 2): 2 wide, 6 tall, 4 deep.
            Box java3Dbox = new Box(box.size[0] / 2, box.size[2] / 2, box.size[1] / 2, appr);
            tgvis.addChild(SGUtils.wrapInBrancGroup(java3Dbox));
        });

        geom.cylinders.forEach((cyl) -> {
            // Java3D's Cylinder is centred on the origin along its Y axis, which is SDF's z axis
            // after the swap in createPoseTransform; Cone below follows the same layout.
            Cylinder cylb = new Cylinder(cyl.radius, cyl.length, appr);
            tgvis.addChild(SGUtils.wrapInBrancGroup(cylb));
        });

        geom.cones.forEach((cone) -> {
            Cone coneb = new Cone(cone.radius, cone.length, appr);
            tgvis.addChild(SGUtils.wrapInBrancGroup(coneb));
        });

        geom.capsules.forEach((caps) -> {
            ResizableCapsule capsb = new ResizableCapsule();
            // ResizableCapsule puts both sphere centres radius back from start and end, so both are
            // moved radius up: the centres land on ±length/2.
            capsb.set(caps.radius, new Vec3(0, -caps.length / 2 + caps.radius, 0), new Vec3(0, caps.length / 2 + caps.radius, 0));
            capsb.setAppearance(appr);
            tgvis.addChild(SGUtils.wrapInBrancGroup(capsb.getRootBG()));
        });

        geom.spheres.forEach((sphere) -> {
            Sphere sphereb = new Sphere(sphere.radius, appr);
            tgvis.addChild(SGUtils.wrapInBrancGroup(sphereb));
        });

        geom.planes.forEach((plane) -> {
            float w = 0.0f;
            // A quad at y = 0 spanning size[0] along x and size[1] along z. Example: size (10, 4)
            // gives corners at x = ±5, z = ±2.
            float[] vertices = {-plane.size[0] / 2, w, -plane.size[1] / 2,
            -plane.size[0] / 2, w, plane.size[1] / 2,
            plane.size[0] / 2, w, plane.size[1] / 2,
            plane.size[0] / 2, w, -plane.size[1] / 2};
            QuadArray geometry = new QuadArray(4, QuadArray.COORDINATES | QuadArray.NORMALS);
            geometry.setCoordinates(0, vertices);
            Shape3D shp = new Shape3D(geometry);

            tgvis.addChild(SGUtils.wrapInBrancGroup(shp));
        });
    }

    /**
     * Converts an SDF pose with z up into a Java3D transform with y up by mapping (x, y, z) to (x,
     * z, -y) for position and angles alike. Example: position (1, 2, 3) becomes translation (1, 3,
     * -2). Null, seven-value and any other length give the identity.
     */
    private Transform3D createPoseTransform(double[] pose) {
        Transform3D t = new Transform3D();

        if (pose != null) {
            if (pose.length == 6) {
                // setEuler resets the non-rotational elements, so the translation has to be set
                // after it.
                t.setEuler(new Vector3d(pose[3], pose[5], -pose[4]));
                t.setTranslation(new Vector3d(pose[0], pose[2], -pose[1]));
            } else if (pose.length == 7) {
                System.err.println("WARNING: Quaternion rotation not supported yet ... " + Arrays.toString(pose));
            }
        }

        return t;
    }

    /**
     * Returns null when modelURI yields null or the URL is malformed, and otherwise whatever
     * PluggableLoader.load returns.
     */
    private Scene load3DModel(String filename, URI baseURI) {
        Scene scene = null;

        URI uri;
        uri = modelURI(filename, baseURI);

        if (uri != null) {
            try {
                scene = PluggableLoader.load(uri.toURL());
            } catch (MalformedURLException ex) {
                Logger.getLogger(SDFLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return scene;
    }

    /**
     * Resolves a "model://" prefixed filename against the resource path, or
     * against the "models/" folder of the base path.
     */
    private URI modelURI(String filename, URI basePathURI) {
        URI u = null;

        String prefix = "model://";

        try {
            u = new URI(filename);

            if (filename.startsWith(prefix)) {
                if (resourcePathURI != null) {
                    String substring = filename.replace(prefix, resourcePathURI);
                    u = new URI(substring);
                } else {
                    try {
                        if (basePathURI != null) {
                            URI rel = basePathURI.resolve(new URI("models/"));
                            String substring = filename.replace(prefix, rel.toString());
                            u = new URI(substring);
                        }
                    } catch (URISyntaxException ex) {
                        Logger.getLogger(SDFLoader.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        } catch (IncorrectFormatException | ParsingErrorException | URISyntaxException ex) {
            Logger.getLogger(SDFLoader.class.getName()).log(Level.SEVERE, null, ex);
        }

        return u;
    }

    /**
     * Collects only direct element children whose tag equals name, in document order. Text nodes
     * and deeper descendants are skipped, and no match gives an empty list.
     */
    private List<Element> getChildrenWithTagName(Element element, String name) {
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < element.getChildNodes().getLength(); i++) {
            org.w3c.dom.Node node = element.getChildNodes().item(i);
            if (node instanceof Element) {
                if (((Element) node).getTagName().equals(name)) {
                    elements.add((Element) node);
                }
            }
        }
        return elements;
    }

    /**
     * Set the rendering properties for all appearances used.
     *
     * @param parent
     * @param wireframe whether to display solid surfaces (false) or just lines
     * (true).
     */
    private void updateAppearances(Group parent, boolean wireframe, boolean cullFaces) {
        // Set surface rendering properties
        List<Appearance> appearances = Arrays.asList(SGUtils.getAppearances(parent));
        for (Appearance appearance : appearances) {
            // An existing PolygonAttributes is changed in place and set back, which keeps its
            // other settings; a new one is created only where none exists.
            PolygonAttributes polyAtt = appearance.getPolygonAttributes() != null
                    ? appearance.getPolygonAttributes() : new PolygonAttributes();
            if (wireframe) {
                polyAtt.setPolygonMode(PolygonAttributes.POLYGON_LINE);
            } else {
                polyAtt.setPolygonMode(PolygonAttributes.POLYGON_FILL);
            }
            if (cullFaces) {
                polyAtt.setCullFace(PolygonAttributes.CULL_BACK);
            } else {
                polyAtt.setCullFace(PolygonAttributes.CULL_NONE);
            }
            appearance.setPolygonAttributes(polyAtt);
        }
    }

    /**
     * Manual check: loads a fixed world file, adds an axis indicator sized to a 15-unit sphere
     * around the origin, and shows the result in ObjectViewer. Load errors are only logged.
     */
    public static void main(String[] args) {
        System.out.println("Testing " + SDFLoader.class);
        SDFLoader loader = new SDFLoader();
        try {
            BranchGroup bg = SGUtils.createBranchGroup();

            Scene scene = loader.load("C:/temp/turtlebot3_world/turtlebot3_world.world");

            if (scene != null) {
                bg.addChild(scene.getSceneGroup());
                AxisIndicator ai = new AxisIndicator();
                ai.update(new BoundingSphere(new Point3d(), 15));
                bg.addChild(SGUtils.createTransformGroup(new Transform3D(), ai));
            }
            ObjectViewer.view(bg);
        } catch (FileNotFoundException | IncorrectFormatException | ParsingErrorException ex) {
            Logger.getLogger(SDFLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
