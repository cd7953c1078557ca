/*
 * Converts a Java 3D scene graph into an in-memory COLLADA 1.4.1 XML tree and can write that tree
 * to a UTF-8 file. The constructor does all the work. toCollada adds the asset and camera entries
 * and creates the empty library elements. Then generate walks the graph recursively. It emits
 * nodes with matrices and lights, and for each Shape3D it adds material, effect, image and
 * geometry entries to the shared library elements. All ids come from one counter per exporter.
 * Three maps return a recorded id when the same key comes up again. The static write methods
 * serialize colladaElem, and two main methods load, show and export sample files.
 */
package no.zenriro.hvrc.utils.j3d.collada;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.ExamineBehavior;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.appearance.AppearanceKey;
import no.zenriro.hvrc.utils.j3d.appearance.AppearanceUtils;
import no.zenriro.hvrc.utils.j3d.extract.DataArrays;
import no.zenriro.hvrc.utils.j3d.extract.DataConverter;
import no.zenriro.hvrc.utils.j3d.extract.Extractor;
import no.zenriro.hvrc.utils.j3d.extract.Mesh;
import no.zenriro.hvrc.utils.j3d.extract.PrimitiveType;
import no.zenriro.hvrc.utils.j3d.vrmlexport.MeshPerColor;
import no.zenriro.hvrc.utils.j3d.vrmlexport.TextureWriterUser;
import no.zenriro.hvrc.utils.j3d.vrmlexport.ToLines;
import no.zenriro.hvrc.utils.j3d.vrmlexport.VrmlTools;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLElementWriter;
import no.zenriro.hvrc.utils.xml.XMLUtils;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PointLight;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.SpotLight;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * An instance exports exactly one node tree, during construction. Afterwards colladaElem holds the
 * finished document, ready for write.
 */
public class ColladaExporter {

    /**
     * Root and library elements stay null until toCollada creates them. generate and its helpers
     * append to the library fields, so toCollada must create them before the traversal starts.
     */
    public XMLElement colladaElem = null;
    public XMLElement libraryLightsElem = null;
    public XMLElement libraryImagesElem = null;
    public XMLElement libraryGeometriesElem = null;
    public XMLElement libraryVisualScenesElem = null;
    public XMLElement libraryMaterialElem = null;
    public XMLElement libraryEffectsElem = null;
    public XMLElement libraryCamerasElem = null;

    /**
     * Post-incremented by nextId(), so the first id handed out is "id10", then "id11", and so on.
     * Ids are unique only within one exporter.
     */
    private int nextId = 10;

    /**
     * Holds an entry only for textures whose URL the user supplied. A texture with no URL gets no
     * entry and is looked up again each time it appears.
     */
    private final Map<Texture, String> textureIdMap = new HashMap<>();
    /**
     * Maps an appearance key to the material id written for it. A later shape whose key matches
     * reuses that material and effect instead of writing new ones.
     */
    private final Map<AppearanceKey, String> appearanceCache = new HashMap<>();
    /**
     * Keyed on the indexed array together with the material id, so the same array bound to two
     * materials produces two geometry elements.
     */
    private final Map<Pair<GeometryArray, String>, String> geometryCache = new HashMap<>();

    /**
     * One shared instance stands in for every missing appearance, so all shapes without an
     * appearance build their key from the same object.
     */
    private final Appearance defaultAppearance = new Appearance();
    private final Builder builder;

    /**
     * Builder defaults apply: no user (so no names and no images), no normal generation, lambert
     * for unlit materials, and Y up.
     */
    public ColladaExporter(Node node) {
        this(node, new Builder());
    }

    /**
     * The builder must be assigned before toCollada runs, because toCollada and every method it
     * calls read their options from it.
     */
    public ColladaExporter(Node node, Builder builder) {
        this.builder = builder;
        toCollada(node);
    }

    public ColladaExporter(Node node, VrmlTools.User user, boolean generateNormals) {
        this(node, user, generateNormals, new HashMap<>(), new HashMap<>());
    }

    /**
     * Fixes declareInputSemanticsInVertices to false and useLambertForConstant to true.
     */
    public ColladaExporter(Node node, VrmlTools.User user, boolean generateNormals, Map<Node, String> viewpointMappings, Map<String, Map<String, Double>> viewpointProjConf) {
        this(node, user, generateNormals, false, viewpointMappings, viewpointProjConf, true);
    }

    /**
     * The two maps are handed to the builder as they are, and the export reads them during
     * construction.
     */
    public ColladaExporter(Node node, VrmlTools.User user, boolean generateNormals, boolean declareInputSemanticsInVertices, Map<Node, String> viewpointMappings, Map<String, Map<String, Double>> viewpointProjConf, boolean useLambertForConstant) {
        this(
                node,
                new Builder()
                        .setUser(user)
                        .setGenerateNormals(generateNormals)
                        .setDeclareInputSemanticsInVertices(declareInputSemanticsInVertices)
                        .setviewpointMappings(viewpointMappings)
                        .setviewpointProjConf(viewpointProjConf)
                        .setUseLambertForConstant(useLambertForConstant)
        );
    }

    private void toCollada(Node node) {
        // Link is a leaf in Java 3D, so getChildren returns nothing for it and the shared content
        // behind it is not exported. Only a warning marks this.
        if (SGUtils.getNodesByType(node, Link.class).length > 0) {
            System.err.println("WARNING: node contains shared groups");
        }

        colladaElem = XMLElement.create("COLLADA", "", "xmlns=http://www.collada.org/2005/11/COLLADASchema version=1.4.1");
        createAsset(colladaElem);
        libraryCamerasElem = colladaElem.createChild("library_cameras");
        // Writes one camera per mapping entry, with the map value as its id. generate later refers
        // to the same value in instance_camera, so both must match, and two nodes mapped to one
        // value produce two cameras with the same id.
        builder.viewpointMappings.entrySet().forEach(cameraEntry -> {
            // camera node
            final XMLElement cameraElem = libraryCamerasElem.createChild("camera", "", "id=" + cameraEntry.getValue());
            // Only the presence of the "orthographic" key matters; its value is never read.
            // Without a config entry the camera is perspective.
            final boolean orthographic = builder.viewpointProjConf.containsKey(cameraEntry.getValue())
                    && builder.viewpointProjConf.get(cameraEntry.getValue()).containsKey("orthographic");
            final XMLElement projectionElem = cameraElem.createChild("optics")
                    .createChild("technique_common")
                    .createChild(orthographic ? "orthographic" : "perspective");
            // default values, overriden using config if present
            double znear = 0.1;
            double zfar = 1000.0;
            // if there is a config for the current camera
            if (builder.viewpointProjConf.containsKey(cameraEntry.getValue())) {
                final Map<String, Double> projConf = builder.viewpointProjConf.get(cameraEntry.getValue());
                // (re)set config for projection
                projConf.entrySet().forEach(confEntry -> {
                    if (!confEntry.getKey().equals("znear")
                            && !confEntry.getKey().equals("zfar")
                            && !confEntry.getKey().equals("orthographic")
                            && !confEntry.getKey().equals("perspective")) {
                        projectionElem.createChild(confEntry.getKey(), Double.toString(confEntry.getValue()), "");
                    }
                });
                if (projConf.containsKey("znear")) {
                    znear = projConf.get("znear");
                }
                if (projConf.containsKey("zfar")) {
                    zfar = projConf.get("zfar");
                }
            }
            // add znear and zfar
            projectionElem.createChild("znear", Double.toString(znear), "");
            projectionElem.createChild("zfar", Double.toString(zfar), "");
        });
        // The libraries appear in the document in this order. They start empty and are filled
        // during generate.
        libraryLightsElem = colladaElem.createChild("library_lights");
        libraryImagesElem = colladaElem.createChild("library_images");
        libraryGeometriesElem = colladaElem.createChild("library_geometries");
        libraryMaterialElem = colladaElem.createChild("library_materials");
        libraryEffectsElem = colladaElem.createChild("library_effects");
        libraryVisualScenesElem = colladaElem.createChild("library_visual_scenes");

        // create visual scene
        String vsId = nextId();
        // The whole exported tree hangs under a single unnamed root node inside the visual scene,
        // and the scene element refers to that scene by id.
        final XMLElement visualSceneNode = libraryVisualScenesElem.createChild("visual_scene", "", "id=" + vsId)
                .createChild("node");
        colladaElem.createChild("scene").createChild("instance_visual_scene", "", "url=#" + vsId);
        generate(visualSceneNode, node);
    }

    private void createAsset(XMLElement parent) {
        XMLElement assetElem = parent.createChild("asset");
        assetElem.createChild("contributor").createChild("authoring_tool", "HVRC Collada Exporter");
        assetElem.createChild("unit", "", "meter=1.0 name=meter");
        // Only the declared axis changes. No coordinates or matrices are converted for Z up.
        assetElem.createChild("up_axis", builder.zUp ? "Z_UP" : "Y_UP");

    }

    /**
     * Records every node already visited. A node reached a second time prints "loop" and is
     * skipped, so content reachable along two paths is exported only where it is met first, and a
     * cycle cannot recurse forever.
     */
    Set<Node> generated = new HashSet<>();

    /**
     * myNodeElem starts as the parent, so a node that gets no element of its own (an unnamed
     * identity transform, an unnamed group, a light) places its children and camera directly under
     * the parent.
     */
    private void generate(XMLElement parent, Node node) {
        if (!generated.add(node)) {
            System.err.println("loop");
            return;
        }
        String name = getLegalName(node);
        boolean skipChildren = false;
        XMLElement myNodeElem = parent;
        if (node instanceof TransformGroup transformGroup) {
            final Mat4 transform = SGUtils.getTransform(transformGroup);
            // An unnamed TransformGroup with an identity matrix adds no node; its children
            // collapse into the parent.
            if (name != null || !transform.equals(new Mat4())) {
                myNodeElem = parent.createChild("node", "", name != null ? "name=" + name : "");
                // When the triple product test reports left-handed axes, the Y axis is scaled by
                // -1 before the matrix is written. The original transform is not changed, since
                // getTransform returned a separate Mat4.
                if (isLeftHanded(transform)) {
                    transform.scale(1, -1, 1);
                }
                myNodeElem.createChild("matrix", XMLUtils.fromFloats(transform.toFloats()));
            }
        } else if (node instanceof Shape3D shape3d) {
            // Cull mode, polygon mode and texture transform are read once per shape and used for
            // every geometry the shape holds.
            int cullFace = AppearanceUtils.getCullFace(shape3d.getAppearance());
            final Mat4 textureTransform = new Mat4();
            if (shape3d.getAppearance() != null && shape3d.getAppearance().getTextureAttributes() != null) {
                shape3d.getAppearance().getTextureAttributes().getTextureTransform(textureTransform);
            }
            // create node element
            myNodeElem = parent.createChild("node");
            int polyMode = AppearanceUtils.getPolygonMode(shape3d.getAppearance());
            for (int i = 0; i < shape3d.numGeometries(); i++) {
                Geometry geometry = shape3d.getGeometry(i);
                // A shape drawn as outlines is converted to line geometry, so the file shows the
                // same edges rather than filled triangles.
                if (polyMode == PolygonAttributes.POLYGON_LINE && geometry instanceof GeometryArray geometryArray) {
                    geometry = ToLines.toLines(geometryArray);
                }
                if (MeshPerColor.hasColor(geometry)) {
                    DataArrays extract = Extractor.extract((GeometryArray) geometry);
                    DataConverter conv = new DataConverter(extract);
                    Mesh mesh = conv.mesh;
                    // When the mesh qualifies as uniform-colored, it is split into one mesh per
                    // distinct color. Each piece gets a flat color appearance and no material,
                    // which sends generateMaterial down its unlit branch.
                    if (MeshPerColor.hasUniformColors(mesh)) {
                        // An empty index list writes nothing for this geometry, not even a
                        // fallback.
                        if (mesh.indexes.size() > 0) {
                            for (Map.Entry<MeshPerColor.FloatArrayKey, Mesh> entry : MeshPerColor.buildMeshPerColor(mesh).entrySet()) {
                                GeometryArray ga = entry.getValue().createGeometryArray();
                                // A copy is changed rather than the shape's own appearance, so the
                                // scene graph is left as it was and each color gets its own
                                // appearance key.
                                Appearance appearance = shape3d.getAppearance() != null
                                        ? (Appearance) shape3d.getAppearance().cloneNodeComponent(false)
                                        : new Appearance();
                                float[] compArray = entry.getKey().array;
                                Color3f color = new Color3f(compArray);
                                appearance.setMaterial(null);
                                appearance.setColoringAttributes(new ColoringAttributes(color, ColoringAttributes.SHADE_FLAT));
                                // Alpha only counts when a fourth component exists and is below 1.
                                // For example, the key {1, 0, 0, 0.25} gives red with BLENDED
                                // transparency 0.75, while {1, 0, 0, 1} adds no transparency.
                                if (compArray.length > 3 && compArray[3] < 1) {
                                    appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 1 - compArray[3]));
                                }
                                generateGeometry(myNodeElem, generateMaterial(appearance), ga, cullFace, textureTransform);
                            }
                        }
                    } else {
                        // Colors that are not uniform stay in the geometry as per-vertex colors,
                        // with the shape's own material.
                        generateGeometry(myNodeElem, generateMaterial(shape3d.getAppearance()), geometry, cullFace, textureTransform);
                    }
                } else {
                    generateGeometry(myNodeElem, generateMaterial(shape3d.getAppearance()), geometry, cullFace, textureTransform);
                }
            }
        } else if (node instanceof Light) {
            // Lights are attached under the parent element; generateLight creates their own node
            // element there.
            generateLight(parent, node);
        } else if (node instanceof Group && name != null) {
            // Plain groups get a node only when they have a legal name, which the condition above
            // already guarantees.
            myNodeElem = parent.createChild("node", "", name != null ? "name=" + name : "");
        }
        // Attached to the node's own element if it has one, otherwise to the parent's, so a light
        // or unnamed group carries its camera on the enclosing node.
        if (builder.viewpointMappings.containsKey(node)) {
            myNodeElem.createChild("instance_camera", "", "url=#" + builder.viewpointMappings.get(node));
        }
        if (!skipChildren) {
            for (Node child : getChildren(node)) {
                generate(myNodeElem, child);
            }
        }
    }

    /**
     * Binds the material with symbol and target both set to the material id. This symbol matches
     * the material attribute written on the triangles or lines element.
     */
    private void generateGeometry(XMLElement myNodeElem, String materialName, Geometry geometry, int cullFace, Mat4 textureTransform) {
        String geometryId = generateGeometry(geometry, materialName, cullFace, textureTransform);
        if (geometryId != null) {
            myNodeElem.createChild("instance_geometry", "", "url=#" + geometryId)
                    .createChild("bind_material")
                    .createChild("technique_common")
                    .createChild("instance_material", "", "symbol=" + materialName + " target=#" + materialName);
        } else {
            // Reached for any geometry that is not a GeometryArray, since generateGeometry returns
            // null for those.
            System.err.println("Failed to generate geometry for " + geometry);
        }
    }

    /**
     * Returns null when there is no user, when the user gives no name, or when the name fails
     * isLegalName. Callers treat null as unnamed.
     */
    private String getLegalName(Node node) {
        if (builder.user != null) {
            String name = builder.user.getName(node);
            if (name != null && isLegalName(name)) {
                return name;
            }
        }
        return null;
    }

    /**
     * Returns false as soon as one character is a control character or space (code 32 or below) or
     * matches an entry in the fixed table. Otherwise it returns true.
     */
    private boolean isLegalName(String name) {
        int[] illegalChars = {34, 35, 39, 44, 46, 91, 92, 93, 123, 125};

        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);

            if (c >= 0 && c <= 32) {
                return false;
            }

            for (int j = 0; j < illegalChars.length; j++) {
                if (illegalChars[j] == c) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Each light writes a new library entry with a fresh id; lights are never shared. An all-black
     * light is dropped completely: no library entry and no node.
     */
    private void generateLight(XMLElement parent, Node node) {
        Light light = (Light) node;
        final Color3f color = new Color3f();
        light.getColor(color);

        if (color.equals(new Color3f())) {
            return;
        }

        String lightId = nextId();
        final XMLElement techniqueElement = libraryLightsElem.createChild("light", "", "id=" + lightId)
                .createChild("technique_common");
        final String colorString = XMLUtils.fromFloats(new Vec3(color).toFloats());
        final Mat4 transform = new Mat4();
        // SpotLight extends PointLight, so spot lights also take this branch, and the nested
        // checks choose between "spot" and "point".
        if (node instanceof PointLight pointLight) {
            Point3f position = new Point3f();
            pointLight.getPosition(position);
            transform.setTranslation(position);

            Point3f attenuation = new Point3f();
            pointLight.getAttenuation(attenuation);

            XMLElement lightTypeElem = techniqueElement.createChild((node instanceof SpotLight) ? "spot" : "point");
            lightTypeElem.createChild("color", colorString, "");
            // Java 3D packs the three attenuation terms into one point: x is constant, y is linear
            // and z is quadratic.
            lightTypeElem.createChild("constant_attenuation", attenuation.x + "", "");
            lightTypeElem.createChild("linear_attenuation", attenuation.y + "", "");
            lightTypeElem.createChild("quadratic_attenuation", attenuation.z + "", "");

            if (node instanceof SpotLight lit) {
                Vector3f dir = new Vector3f();
                lit.getDirection(dir);
                // The spread angle is doubled and converted to degrees. For example, a spread of
                // 0.3927 rad becomes 0.7854 rad, which is 45.0 degrees.
                lightTypeElem.createChild("falloff_angle", (float) Math.toDegrees(lit.getSpreadAngle() * 2) + "", "");
                lightTypeElem.createChild("falloff_exponent", lit.getConcentration() + "", "");

                Vec3 dir2 = new Vec3();
                ((SpotLight) node).getDirection(dir2);
                // The direction feeds lookAtDir and the result is inverted before it becomes the
                // node matrix. The translation set above for spot lights is part of the same Mat4.
                transform.lookAtDir(dir2);
                transform.invert_();
            }

        } else if (node instanceof DirectionalLight) {
            techniqueElement.createChild("directional")
                    .createChild("color", colorString, "");
            Vec3 vec = new Vec3();
            ((DirectionalLight) node).getDirection(vec);
            transform.lookAtDir(vec);
            transform.invert_();
        } else if (node instanceof AmbientLight) {
            techniqueElement.createChild("ambient")
                    .createChild("color", colorString, "");
        }
        // Each light gets its own node element. A matrix is written only when the transform
        // differs from identity.
        XMLElement nodeElement = parent.createChild("node");
        if (!transform.equals(new Mat4())) {
            nodeElement.createChild("matrix", XMLUtils.fromFloats(transform.toFloats()));
        }
        nodeElement.createChild("instance_light", "", "url=#" + lightId);
    }

    /**
     * The sign of (right × up) · forward tells the handedness. Positive means the transform's axes
     * form what this code treats as left-handed.
     */
    private boolean isLeftHanded(Mat4 transform) {
        return new Vec3().cross_(transform.getRight(), transform.getUp()).dot(transform.getForward()) > 0;
    }

    /**
     * Leaves return an empty list. A Switch returns only its selected children, in index order.
     * Any other Group returns all its children.
     */
    private List<Node> getChildren(Node node) {
        ArrayList<Node> children = new ArrayList<>();
        if (node instanceof Switch) {
            Switch sw = (Switch) node;
            BitSet visible = sw.getChildMask();
            // Unless the switch uses its child mask, the selection is rebuilt from whichChild:
            // CHILD_ALL sets every bit, CHILD_NONE sets none, and an index sets only that bit. For
            // example, with 3 children and whichChild 1, only child 1 is exported. BitSet.size()
            // is the allocated capacity, at least numChildren, so the range covers every child.
            if (sw.getWhichChild() != Switch.CHILD_MASK) {
                visible = new BitSet(sw.numChildren());
                visible.set(0, visible.size(), sw.getWhichChild() == Switch.CHILD_ALL);
                if (sw.getWhichChild() >= 0) {
                    visible.set(sw.getWhichChild());
                }
            }
            for (int i = 0; i < sw.numChildren(); i++) {
                if (visible.get(i)) {
                    children.add(sw.getChild(i));
                }
            }
        } else if (node instanceof Group) {
            Group group = (Group) node;
            for (int i = 0; i < group.numChildren(); i++) {
                children.add(group.getChild(i));
            }
        }
        return children;
    }

    /**
     * Normals are generated only when the option is on, the array has none and its primitives are
     * triangles. Every geometry is then run through the extractor and converter into an indexed
     * array, so the writer below only has to handle indexed input.
     */
    private String generateGeometry(Geometry geometry, String shader, int cullFace, Mat4 mat) {
        if (!(geometry instanceof GeometryArray geometryArray)) {
            return null;
        }
        if (builder.generateNormals && (geometryArray.getVertexFormat() & GeometryArray.NORMALS) == 0 && PrimitiveType.from(geometryArray) == PrimitiveType.TRIANGLE) {
            GeometryInfo gi = new GeometryInfo((geometryArray));
            NormalGenerator normalGenerator = new NormalGenerator();
            normalGenerator.generateNormals(gi);
            geometryArray = gi.getGeometryArray();
        }

        DataArrays extract = Extractor.extract(geometryArray);
        DataConverter dc = new DataConverter(extract);
        Mesh mesh = dc.mesh;
        IndexedGeometryArray indexedGeometryArray = mesh.createIndexedGeometryArray();
        return generateGeometryFromIndexedArray(indexedGeometryArray, shader, cullFace, mat);
    }

    /**
     * Writes one geometry element containing the position source, optional normal, color and
     * texcoord sources, the vertices element and one primitives element with its index list.
     * Returns the new id, or the id recorded earlier for the same array and material.
     */
    private String generateGeometryFromIndexedArray(IndexedGeometryArray geometryArray, String shader, int cullFace, Mat4 mat) {
        String geometrySourceId = nextId();
        String verticesId = nextId();

        Pair<GeometryArray, String> key = new Pair<>(geometryArray, shader);
        String cachedId = geometryCache.get(key);
        if (cachedId != null) {
            return cachedId;
        }

        // save geometry
        String geometryId = nextId();
        geometryCache.put(key, geometryId);

        final XMLElement meshElem = libraryGeometriesElem.createChild("geometry", "", "id=" + geometryId).createChild("mesh");

        // create source for positions
        int vertexCount = geometryArray.getValidVertexCount();
        // Positions are read from the initial vertex index for the valid vertex count, 3 floats
        // per vertex.
        float[] positions = new float[vertexCount * 3];
        geometryArray.getCoordinates(geometryArray.getInitialVertexIndex(), positions);
        meshElem.children.add(createSource(positions, geometrySourceId + "-position", "X", "Y", "Z"));

        // create vertices
        XMLElement verticesElem = XMLElement.create("vertices", "", "id=" + verticesId);
        verticesElem.createChild("input", "", "semantic=POSITION source=#" + geometrySourceId + "-position");

        // create primitives
        int indexCount = geometryArray.getValidIndexCount();
        int[] indices = new int[indexCount];
        geometryArray.getCoordinateIndices(geometryArray.getInitialIndexIndex(), indices);
        // Fallback for indexed arrays that are neither triangles nor lines. For example, an
        // IndexedQuadArray gives an element named "notsupportedIndexedQuadArray" with no count or
        // material.
        XMLElement primitivesElem = XMLElement.create("notsupported" + geometryArray.getClass().getSimpleName());
        if (geometryArray instanceof IndexedTriangleArray) {
            if (cullFace == PolygonAttributes.CULL_NONE) {
                // Double-sided output: a reversed copy is appended. Because the length is a
                // multiple of 3, reversing keeps triangles aligned and flips each triangle's
                // winding. For example, [0,1,2] becomes [0,1,2,2,1,0], indexCount goes from 3 to
                // 6, and count becomes 2.
                indices = ArrayUtils.concat(indices, ArrayUtils.reverse(indices));
                indexCount *= 2;
            } else if (cullFace == PolygonAttributes.CULL_FRONT) {
                // Culling front faces keeps back faces, so every winding is flipped and the kept
                // faces become the written front faces.
                ArrayUtils.reverseInPlace(indices);
            }
            primitivesElem = XMLElement.create("triangles", "", "count=" + indexCount / 3 + " material=" + shader);
        } else if (geometryArray instanceof IndexedLineArray) {
            primitivesElem = XMLElement.create("lines", "", "count=" + indexCount / 2 + " material=" + shader);
        }
        // Every input uses offset 0, so one index in the p list selects position, normal, color
        // and texcoord together, and the list holds one index per vertex.
        primitivesElem.createChild("input", "", "offset=0 semantic=VERTEX source=#" + verticesId);

        // add Normal Color and TEXCOORD to vertices or primtives
        XMLElement vOrP = builder.declareInputSemanticsInVertices ? verticesElem : primitivesElem;

        // create source for normals and add to vertices or primitives
        if ((geometryArray.getVertexFormat() & GeometryArray.NORMALS) != 0) {
            vOrP.createChild("input", "", "semantic=NORMAL offset=0 source=#" + geometrySourceId + "-normal");
            float[] normals = new float[vertexCount * 3];
            geometryArray.getNormals(0, normals);
            meshElem.children.add(createSource(normals, geometrySourceId + "-normal", "X", "Y", "Z"));
        }

        // create source for colors and add to vertices or primitives
        if ((geometryArray.getVertexFormat() & GeometryArray.COLOR_4) == GeometryArray.COLOR_4) {
            vOrP.createChild("input", "", "semantic=COLOR offset=0 source=#" + geometrySourceId + "-color");
            float[] color = new float[vertexCount * 4];
            geometryArray.getColors(0, color);
            meshElem.children.add(createSource(color, geometrySourceId + "-color", "X", "Y", "Z", "A"));
        } else if ((geometryArray.getVertexFormat() & GeometryArray.COLOR_3) == GeometryArray.COLOR_3) {
            vOrP.createChild("input", "", "semantic=COLOR offset=0 source=#" + geometrySourceId + "-color");
            float[] color = new float[vertexCount * 3];
            geometryArray.getColors(0, color);
            meshElem.children.add(createSource(color, geometrySourceId + "-color", "X", "Y", "Z"));
        }

        // create source for texcoords and add to vertices or primitives
        if ((geometryArray.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) != 0) {
            vOrP.createChild("input", "", "semantic=TEXCOORD offset=0 source=#" + geometrySourceId + "-texcoord");
            float[] texcoords = new float[vertexCount * 2];
            geometryArray.getTextureCoordinates(0, 0, texcoords);

            Vec3 ret = new Vec3();
            // A null or identity matrix leaves the coordinates untouched. Otherwise each (s, t)
            // pair is transformed as a point with z = 0. For example, a translation by (0.5, 0, 0)
            // turns (0.2, 0.3) into (0.7, 0.3).
            if (mat != null && !mat.equals(new Mat4())) {
                for (int i = 0; i < texcoords.length - 1; i += 2) {
                    ret.set(texcoords[i], texcoords[i + 1], 0);
                    mat.transformAsPoint(ret);
                    texcoords[i] = ret.x;
                    texcoords[i + 1] = ret.y;
                }
            }

            meshElem.children.add(createSource(texcoords, geometrySourceId + "-texcoord", "S", "T"));
        }

        // vertices and the primitives element go after every source, which is why they were built
        // apart from meshElem and only now appended.
        meshElem.children.add(verticesElem);
        meshElem.children.add(primitivesElem);
        // Indices are space-separated with a trailing space. For CULL_NONE this is the doubled
        // array.
        StringBuilder indexText = new StringBuilder();
        for (int i = 0; i < indices.length; i++) {
            indexText.append(indices[i]).append(" ");
        }
        primitivesElem.createChild("p", indexText.toString());
        return geometryId;
    }

    /**
     * The accessor count is the float count divided by the number of params, with integer
     * division. For example, 12 floats with X, Y, Z give float_array count=12 and accessor
     * count=4, stride=3. Each call uses one fresh id for the float array.
     */
    private XMLElement createSource(float[] data, String sourceId, String... params) {
        int paramCount = params.length;
        XMLElement sourceElem = XMLElement.create("source", "", "id=" + sourceId);
        String floatArrayId = nextId();
        sourceElem.createChild("float_array", XMLUtils.fromFloats(data), "id=" + floatArrayId + " count=" + data.length);
        XMLElement accessor = sourceElem.createChild("technique_common").createChild("accessor", "", "count=" + data.length / paramCount + " source=#" + floatArrayId + " stride=" + paramCount);
        for (String param : params) {
            accessor.createChild("param", "", "name=" + param + " type=float");
        }
        return sourceElem;
    }

    /**
     * A null appearance falls back to the shared default. The material id is stored in the map
     * before the effect is written, and on a hit the stored id is returned without writing
     * anything.
     */
    private String generateMaterial(Appearance appearance) {
        if (appearance == null) {
            appearance = defaultAppearance;
        }

        // check cache
        AppearanceKey key = new AppearanceKey(appearance);
        String cachedId = appearanceCache.get(key);
        if (cachedId != null) {
            return cachedId;
        }

        // save material
        String materialId = nextId();
        appearanceCache.put(key, materialId);
        // create effect
        String effectId = nextId();
        XMLElement techniqueElement = libraryEffectsElem.createChild("effect", "", "id=" + effectId + " name=" + effectId).createChild("profile_COMMON");
        final Material mat = appearance.getMaterial();
        final TextureAttributes textureAttributes = appearance.getTextureAttributes();

        // if unlit
        boolean unlit = mat == null || (textureAttributes != null && textureAttributes.getTextureMode() == TextureAttributes.REPLACE);
        // determine shading type
        String shadingType = unlit ? builder.useLambertForConstant ? "lambert" : "constant" : "phong";
        // create shader
        XMLElement shaderElem = techniqueElement.createChild("technique", "", "sid=common").createChild(shadingType);
        String textureId = null;

        // Null when there is no texture, no user, a texture that is not a Texture2D, or no URL
        // from the user. In those cases the effect uses plain colors.
        String imageId = getImageId(appearance.getTexture());

        if (imageId != null) {
            // The texture chain is built as image id, then surface param, then sampler param. The
            // sampler's sid is what the diffuse or emission texture element refers to.
            String surfaceSid = nextId();
            XMLElement surface = XMLElement.create("newparam", "", "sid=" + surfaceSid);
            surface.createChild("surface", "", "type=2D").createChild("init_from", imageId + "");
            textureId = nextId();
            XMLElement sampler2D = XMLElement.create("newparam", "", "sid=" + textureId);
            sampler2D.createChild("sampler2D").createChild("source", surfaceSid + "");

            // add surface/sampler before <technique>
            techniqueElement.children.add(0, surface);
            techniqueElement.children.add(1, sampler2D);
        }

        if (mat != null) {
            Color3f ambColor = new Color3f();
            // ambient
            mat.getAmbientColor(ambColor);
            shaderElem.createChild("ambient").createChild("color", ambColor.x + " " + ambColor.y + " " + ambColor.z + " 1.0");
            // diffuse
            mat.getDiffuseColor(ambColor);
            // When a texture exists it takes the place of the diffuse color. The diffuse color was
            // still read into ambColor, but it is not written.
            if (textureId != null) {
                shaderElem.createChild("diffuse").createChild("texture", "", "texture=" + textureId + " texcoord=" + textureId + "_UV");
            } else {
                shaderElem.createChild("diffuse").createChild("color", ambColor.x + " " + ambColor.y + " " + ambColor.z + " 1.0");
            }
            // Specular is written only for phong. A material under REPLACE mode gets lambert or
            // constant without it.
            if (!unlit) {
                // specular
                mat.getSpecularColor(ambColor);
                shaderElem.createChild("specular").createChild("color", ambColor.x + " " + ambColor.y + " " + ambColor.z + " 1.0");
            }
            // emission
            mat.getEmissiveColor(ambColor);
            shaderElem.createChild("emission").createChild("color", ambColor.x + " " + ambColor.y + " " + ambColor.z + " 1.0");
            addTransparency(appearance, shaderElem);
        } else {
            // no material, unlit model
            Color3f color = new Color3f(1, 1, 1);
            if (appearance.getColoringAttributes() != null) {
                appearance.getColoringAttributes().getColor(color);
            }
            // An unlit textured surface takes both diffuse and emission from the texture, so it
            // shows fully lit under either shading model.
            if (textureId != null) {
                shaderElem.createChild("diffuse").createChild("texture", "", "texture=" + textureId + " texcoord=" + textureId + "_UV");
                shaderElem.createChild("emission").createChild("texture", "", "texture=" + textureId + " texcoord=" + textureId + "_UV");
            } else {
                // diffuse
                shaderElem.createChild("diffuse").createChild("color", color.x + " " + color.y + " " + color.z + " 1.0");
                // emission
                shaderElem.createChild("emission").createChild("color", color.x + " " + color.y + " " + color.z + " 1.0");
            }
            addTransparency(appearance, shaderElem);
        }
        // add material
        libraryMaterialElem.createChild("material", "", "id=" + materialId).createChild("instance_effect", "", "url=#" + effectId);
        return materialId;
    }

    private void addCullNone(Appearance appearance, XMLElement element) {
        PolygonAttributes pa = appearance.getPolygonAttributes();
        if (pa != null && pa.getCullFace() == PolygonAttributes.CULL_NONE) {
            element.createChild("extra").createChild("technique", "", "profile=GOOGLEEARTH").createChild("double_sided", "1");
        }
    }

    /**
     * Adds nothing when the attributes are missing or their mode is NONE. Otherwise it writes a
     * white RGB_ZERO transparent color plus the transparency value as it is; for example, 0.75
     * gives float 0.75.
     */
    private void addTransparency(Appearance appearance, XMLElement element) {
        TransparencyAttributes transparencyAttributes = appearance.getTransparencyAttributes();
        if (transparencyAttributes != null && transparencyAttributes.getTransparencyMode() != TransparencyAttributes.NONE) {
            // add <transparent opaque="RGB_ZERO">    <color>1.0 1.0 1.0 1.0</color>    </transparent>
            element.createChild("transparent", "", "opaque=RGB_ZERO").createChild("color", "1.0 1.0 1.0 1.0");
            element.createChild("transparency").createChild("float", transparencyAttributes.getTransparency() + "");
        }
    }

    /**
     * Only Texture2D textures with a user URL get an image element. A texture seen again returns
     * the recorded id without asking the user again.
     */
    private String getImageId(Texture texture) {
        String textureId = textureIdMap.get(texture);
        if (textureId == null
                && builder.user != null
                && texture instanceof Texture2D) {
            // get url from user
            Texture2D texture2d = (Texture2D) texture;
            String textureUrl = builder.user.getTextureUrl(texture2d);
            if (textureUrl != null) {
                textureId = nextId();
                textureIdMap.put(texture, textureId);
                XMLElement images = libraryImagesElem.createChild("image", "", "id=" + textureId);
                images.createChild("init_from", textureUrl);
            }
        }
        return textureId;
    }

    private String nextId() {
        return "id" + nextId++;
    }

    /**
     * Writes indented output.
     */
    public static void write(ColladaExporter exporter, File path, String filename) {
        write(exporter, path, filename, true);
    }

    public static void write(ColladaExporter exporter, File path, String filename, boolean pretty) {
        // The result of mkdirs is ignored; if the folder cannot be made, opening the file fails
        // inside writeElementTo.
        path.mkdirs();
        File file = new File(path, filename);
        writeElementTo(exporter.colladaElem, file, pretty);
    }

    /**
     * An IOException, including a missing or unwritable file, is printed and not rethrown, so
     * callers cannot see that the write failed.
     */
    private static void writeElementTo(XMLElement rootElement, File file, boolean pretty) {
        try {
            writeElementTo(rootElement, new FileOutputStream(file), pretty);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the writer, and with it the given stream, so the stream cannot be used again after
     * this call.
     */
    public static void writeElementTo(XMLElement rootElement, OutputStream output, boolean pretty) {
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
        pw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        if (pretty) {
            XMLElementWriter.write(pw, rootElement);
        } else {
            XMLElementWriter.write(pw, rootElement, 0, 0);
        }
        pw.flush();
        pw.close();
    }

    /**
     * Loads one fixed model file, exports it with generated normals into a fixed folder as
     * box.dae, and prints the root element. Any exception is printed.
     */
    public static void main2(String[] args) {
        try {
            File input = null;

            // enable Vrml2 textures
            System.setProperty("org.jdesktop.j3d.loaders.vrml97.modulate", "true");
            System.setProperty("org.jdesktop.j3d.loaders.vrml97.mipmap", "true");
            System.setProperty("org.jdesktop.j3d.loaders.vrml97.nonpowtwo", "true");
            System.setProperty("org.jdesktop.j3d.loaders.vrml97.inline.relativebase", "true");

            // Registers loaders by class name for each file extension, so PluggableLoader.load can
            // pick one from the input's extension.
            PluggableLoader.addLoader("com.interactivemesh.j3d.interchange.ext3d.XModelLoader", null, "x3d");
            PluggableLoader.addLoader("com.mnstarfire.loaders3d.Loader3DS", null, "3ds");
            PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.collada.SAXLoader", null, "dae");
            PluggableLoader.addLoader("org.jogamp.java3d.loaders.objectfile.ObjectFile", null, "obj");

            input = new File("C:\\Users\\sampleuser\\Documents\\vrdev\\drive\\terrainviewer\\data\\kml\\models\\201_floor1\\models\\untitled.dae");

            Scene loadScene = PluggableLoader.load(input.toURI().toURL());
            BranchGroup branchGroup = loadScene.getSceneGroup();

            // Shared groups become plain copies, so the content is reachable through ordinary
            // groups rather than Link nodes, which the exporter does not descend into.
            SGUtils.replaceSharedGroupsWithClones(branchGroup);
            System.out.println("flattening");
            System.out.println("splitting");

            boolean generateNormals = true;
            System.out.println("createing folder");
            File outputFolder = new File("C:\\temp\\collada_export");
            outputFolder.mkdirs();

            TextureWriterUser user = new TextureWriterUser(outputFolder, loadScene.getNamedObjects());

            System.out.println("Create exporter");
            ColladaExporter exporter = new ColladaExporter(branchGroup, user, generateNormals);

            System.out.println("write to disk");
            write(exporter, outputFolder, "box.dae");
            System.out.println("done");

            System.out.println(exporter.colladaElem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a branch in a window with a background and a light added under the view transform, so
     * the light moves with the camera. Mouse input drives an examine behavior.
     */
    public static void viewScene(BranchGroup branchGroup) {
        Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
        SimpleUniverse simpleUniverse = new SimpleUniverse(canvas);
        canvas.getView().setFrontClipDistance(0.01f);
        canvas.getView().setBackClipDistance(10000);
        TransformGroup viewTransform = simpleUniverse.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0);
        simpleUniverse.addBranchGraph(SGUtils.wrapInBrancGroup(SGUtils.createBackground(0.5f, 0.5f, 0.6f)));
        viewTransform.addChild(SGUtils.wrapInBrancGroup(SGUtils.createDirectionalLight(new Vec3(0.5f, 0.5f, 0.5f), new Vec3(0, 0, -1))));
        ExamineBehavior eb = new ExamineBehavior(canvas, viewTransform);
        // The behavior is added to the branch before addBranchGraph below makes it live; adding
        // children to a live group would need the matching capability bit.
        branchGroup.addChild(eb);
        BBox boundingBox = new BBox(branchGroup.getBounds());
        // The orbit distance is the length of the bounding box size plus 0.1. For example, a size
        // of (3, 4, 0) has length 5, so the distance is 5.1.
        eb.distance = boundingBox.getSize().length() + 0.1f;
        // The view starts at the box center, is rotated by the fixed Euler angles, and is then
        // moved back along its own z axis by the orbit distance.
        viewTransform.setTransform(new Mat4().translate(boundingBox.getCenter()).rotateEuler(-0.7f, -0.2f, 0.0f).translate(0, 0, eb.distance));
        simpleUniverse.addBranchGraph(branchGroup);
        canvas.setPreferredSize(new Dimension(640, 480));
        // Each handler passes the event unchanged to the examine behavior.
        canvas.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                eb.processMouseEvent(e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                eb.processMouseEvent(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                eb.processMouseEvent(e);
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                eb.processMouseEvent(e);
            }

        });
        UIUtils.showComponentInJFrame(canvas);
    }

    /**
     * Loads a fixed test file, shows it in a viewer, then exports it to out.dae in the working
     * directory, with input semantics declared in vertices and no normal generation. If loading
     * fails, the error is logged and the empty group is still shown and exported.
     */
    public static void main(String[] args) {
        ObjectViewer wrapInFrame = new ObjectViewer();
        BranchGroup bgLocal = SGUtils.createBranchGroup();
        final SAXLoader sAXLoader = new SAXLoader();
        File file = new File("c:/temp/test.dae");
        try {
            bgLocal.addChild(sAXLoader.load(file.toURI().toURL()).getSceneGroup());
        } catch (MalformedURLException | FileNotFoundException | IncorrectFormatException | ParsingErrorException ex) {
            System.getLogger(ColladaExporter.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
        }
        wrapInFrame.set(bgLocal);
        wrapInFrame.showInJFrame();
        write(new Builder().setGenerateNormals(false).setDeclareInputSemanticsInVertices(true).build(bgLocal), new File("."), "out.dae");

    }

    /**
     * Builder class for {@code ColladaExporter}.
     */
    public static class Builder {

        /**
         * Supplies node names and texture URLs for the export.
         */
        VrmlTools.User user = null;

        /**
         * A flag indicating whether to generate normals.
         */
        boolean generateNormals = false;

        /**
         * A flag indicating whether to declare input semantics in vertices.
         */
        boolean declareInputSemanticsInVertices = false;

        /**
         * A map of viewpoint nodes to their camera IDs.
         */
        Map<Node, String> viewpointMappings = new HashMap<>();

        /**
         * A map of viewpoint projection configurations.
         */
        Map<String, Map<String, Double>> viewpointProjConf = new HashMap<>();

        /**
         * A flag indicating whether to use the Lambert shading model for
         * constant meshes.
         */
        boolean useLambertForConstant = true;

        /**
         * A flag whether to have z up or y up. Defaults to false which means y
         * up.
         */
        boolean zUp = false;

        /**
         * Each setter returns the builder itself, so calls can be chained before build.
         */
        public Builder setUser(VrmlTools.User user) {
            this.user = user;
            return this;
        }

        public Builder setGenerateNormals(boolean generateNormals) {
            this.generateNormals = generateNormals;
            return this;
        }

        public Builder setDeclareInputSemanticsInVertices(boolean declareInputSemanticsInVertices) {
            this.declareInputSemanticsInVertices = declareInputSemanticsInVertices;
            return this;
        }

        /**
         * The map is kept by reference, so changes made to it before build still affect the
         * export.
         */
        public Builder setviewpointMappings(Map<Node, String> viewpointMappings) {
            this.viewpointMappings = viewpointMappings;
            return this;
        }

        public Builder setZUp(boolean zUp) {
            this.zUp = zUp;
            return this;
        }

        public Builder setviewpointProjConf(Map<String, Map<String, Double>> viewpointProjConf) {
            this.viewpointProjConf = viewpointProjConf;
            return this;
        }

        public Builder setUseLambertForConstant(boolean useLambertForConstant) {
            this.useLambertForConstant = useLambertForConstant;
            return this;
        }

        /**
         * Runs the whole export at once. The returned exporter already holds the finished
         * document.
         */
        public ColladaExporter build(Node node) {
            return new ColladaExporter(node, this);
        }
    }
}
