/*
 * Reads a glTF file through JglTF's GltfModelReader and turns its first scene into a Java 3D scene
 * graph. Each glTF node becomes a TransformGroup, and each mesh primitive becomes a Shape3D with
 * an Appearance built from its material and base color texture. While loading, the instance fills
 * nodeMap, jointsMap, morphMap and the animations list, and animation playback reads them later.
 * The scene graph must therefore be built before animation channels are resolved against nodeMap.
 * One Behavior in the scene advances every animation by elapsed wall-clock time each frame, writes
 * interpolated translation, rotation or scale into target TransformGroups, and re-skins meshes
 * whose joints moved.
 */
package no.zenriro.hvrc.utils.j3d.gltf;

import de.javagl.jgltf.model.AccessorByteData;
import de.javagl.jgltf.model.AccessorData;
import de.javagl.jgltf.model.AccessorFloatData;
import de.javagl.jgltf.model.AccessorIntData;
import de.javagl.jgltf.model.AccessorModel;
import de.javagl.jgltf.model.AccessorShortData;
import de.javagl.jgltf.model.AnimationModel;
import de.javagl.jgltf.model.GltfConstants;
import de.javagl.jgltf.model.GltfModel;
import de.javagl.jgltf.model.ImageModel;
import de.javagl.jgltf.model.MeshModel;
import de.javagl.jgltf.model.NodeModel;
import de.javagl.jgltf.model.SceneModel;
import de.javagl.jgltf.model.TextureModel;
import de.javagl.jgltf.model.io.GltfModelReader;
import de.javagl.jgltf.model.v2.MaterialModelV2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.PolygonModeUpdater;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.IndexedLineStripArray;
import org.jogamp.java3d.IndexedPointArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.IndexedTriangleFanArray;
import org.jogamp.java3d.IndexedTriangleStripArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TextureUnitState;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.TriangleFanArray;
import org.jogamp.java3d.TriangleStripArray;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.LoaderBase;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;
import org.jogamp.vecmath.Vector4f;

/**
 * A minimal Java 3D GlTF 2.0 loader which uses the JglTF library for parsing
 * GlTF files. It currently ignores cameras, extras, and extensions. Support
 * for animations and skinned meshes is experimental.
 */
public class GlTFLoader extends LoaderBase {

    /**
     * One GlTFAnimation per glTF animation model, in file order, so a list position equals that
     * animation's index; AnimationBehavior advances every entry on each frame.
     */
    private final List<GlTFAnimation> animations;
    /**
     * Maps each converted glTF node to the TransformGroup built for it; keyframe tracks look up
     * their targets here, and skinMesh reads joint and skinned-node transforms from it.
     */
    private final Map<NodeModel, TransformGroup> nodeMap;
    /**
     * For each joint node, one wrapper per skin that references it, naming the skinned node and
     * that node's shared primitive list; setTime uses this to find which meshes to re-skin when a
     * joint's track moves.
     */
    private final Map<NodeModel, List<SkinnedNodeWrapper>> jointsMap;
    /**
     * Holds an entry only for nodes with at least one primitive that carries morph targets.
     */
    private final Map<NodeModel, List<MorphedMeshInfo>> morphMap;


    /**
     * When true, readGlTF switches the scene to wireframe and marks every joint with a red box,
     * and createAppearance enables polygon attribute writes so that wireframe change can be
     * applied.
     */
    private boolean debug = false;

    public GlTFLoader() {
        animations = new ArrayList<>();
        nodeMap = new HashMap<>();
        jointsMap = new HashMap<>();
        morphMap = new HashMap<>();
    }

    /**
     * Resolves a path to a file URL and delegates to load(URL); a missing file throws
     * FileNotFoundException, while a path that cannot become a URL is logged and yields null.
     */
    @Override
    public Scene load(String fileName) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        File file = new File(fileName);
        if (file.exists()) {
            try {
                return load(file.toURI().toURL());
            } catch (MalformedURLException ex) {
                Logger.getLogger(GlTFLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            throw new FileNotFoundException("File not found: " + fileName);
        }
        return null;
    }

    /**
     * IO and URI failures are converted by message text: a message containing the file-not-found
     * phrase becomes FileNotFoundException, any other becomes ParsingErrorException carrying the
     * same message.
     */
    @Override
    public Scene load(URL url) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        try {
            return readGlTF(url.toURI());
        } catch (IOException | URISyntaxException ex) {
            if (ex.getMessage().contains("The system cannot find the file specified")) {
                throw new FileNotFoundException(ex.getMessage());
            } else {
                throw new ParsingErrorException(ex.getMessage());
            }
        }
    }

    /**
     * Reader input is not handled; callers must pass a path or URL.
     */
    @Override
    public Scene load(Reader reader) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Linear search in file order; returns the first animation whose name equals animName, or null
     * when animName is null or nothing matches.
     */
    public GlTFAnimation getAnimationByName(String animName) {
        GlTFAnimation ret = null;
        if (animName != null) {
            for (GlTFAnimation anim : animations) {
                if (animName.equals(anim.name)) {
                    ret = anim;
                    break;
                }
            }
        }
        return ret;
    }
    
    /**
     * The index is the animation's position in the file; an index outside the list throws
     * IndexOutOfBoundsException from List.get.
     */
    public GlTFAnimation getAnimationByIndex(int index) {
        return animations.get(index);
    }
    
    /**
     * The view blocks adding or removing entries, but the GlTFAnimation objects inside stay
     * mutable, so callers can still enable, loop or reset them.
     */
    public List<GlTFAnimation> getAnimations() {
        return Collections.unmodifiableList(animations);
    }

    /**
     * Reads the model, converts only the first scene, then parses animations against the nodes
     * just built. When the file has no scenes it returns null, and sceneGroup stays null, so no
     * AnimationBehavior is attached to drive the parsed animations.
     */
    private GlTFScene readGlTF(URI uri) throws IOException {
        System.out.println(this.getClass() + ".readGlTF: " + uri);
        GlTFScene scene = null;
        GltfModelReader gltfModelReader = new GltfModelReader();
        try {
            GltfModel modelData = gltfModelReader.read(uri);
            List<TextureModel> textureModelData = modelData.getTextureModels();
            System.out.println("Num texture models: " + textureModelData.size());
            // Every texture model starts mapped to null; createAppearance fills an entry on first
            // use, so a texture shared by several materials is decoded once.
            HashMap<TextureModel, Texture> textureMap = new HashMap<>();
            textureModelData.forEach((tmod) -> {
                textureMap.put(tmod, null);
            });

            List<SceneModel> sceneModels = modelData.getSceneModels();
            System.out.println("Num scene models: " + sceneModels.size());
            // Only the first scene is converted; any further scenes in the file are ignored.
            SceneModel sceneModel = null;
            if (!sceneModels.isEmpty()) {
                sceneModel  = sceneModels.get(0);
            }

            BranchGroup sceneGroup = null;
            if (sceneModel != null) {

                List<NodeModel> nodeModels = sceneModel.getNodeModels();
                System.out.println("Num node models: " + nodeModels.size());
                sceneGroup = SGUtils.createBranchGroup();
                
                // Node name to its TransformGroup; a later node with the same name replaces the
                // earlier entry.
                Hashtable namedObjects = new Hashtable();

                // Must run before setupAnimations, because channels find their target
                // TransformGroups in nodeMap, which this call fills.
                buildSceneGraph(nodeModels, textureMap, sceneGroup, namedObjects);
                System.out.println("Num named objects: " + namedObjects.size());
                
                scene = new GlTFScene(sceneGroup, namedObjects);
            }
            // Runs even without a scene; with a null sceneGroup the animations are parsed but no
            // behavior is added.
            setupAnimations(modelData, sceneGroup);

            if (debug) {
                // Show wireframe
                PolygonModeUpdater.changePolygonMode(PolygonAttributes.POLYGON_LINE, sceneGroup);
                
                // Show joints
                jointsMap.keySet().forEach(jNode -> {
                    // Each joint's TransformGroup gets a red box with half-extents 0.05, colored
                    // through ColoringAttributes, as a visual marker.
                    Appearance a = new Appearance();
                    ColoringAttributes ca = new ColoringAttributes(new Color3f(1, 0, 0), ColoringAttributes.FASTEST);
                    a.setColoringAttributes(ca);
                    Box b = new Box(0.05f, 0.05f, 0.05f, a);
                    nodeMap.get(jNode).addChild(b);
                });
            }
            return scene;
        } catch (IOException ex) {
            throw ex;
        }
    }

    /**
     * Creates one GlTFAnimation per animation model and, for each channel, one AnimationKeyframes
     * track when the sampler data is float and the path and component count form a known pair.
     * Channels that fail these checks are logged and dropped, and the animation is still added.
     */
    private void setupAnimations(GltfModel modelData, BranchGroup sceneGroup) {
        List<AnimationModel> animModels = modelData.getAnimationModels();
        
        if (animModels != null && !animModels.isEmpty()) {
            Logger.getLogger(GlTFLoader.class.getName()).log(Level.WARNING, "Animations support is experimental!");
            if (sceneGroup != null) {
                // A single behavior in its own BranchGroup drives every animation in the list, so
                // one is added per load regardless of how many animations there are.
                sceneGroup.addChild(SGUtils.wrapInBrancGroup(new AnimationBehavior()));
            }
            System.out.println("Num animation models: " + animModels.size());
            for (int ai = 0; ai < animModels.size(); ai++) {
                AnimationModel am = animModels.get(ai);
                String animName = am.getName();
                System.out.println("animName = " + animName);
                // A new animation starts disabled, so nothing moves until setEnabled(true) is
                // called.
                GlTFAnimation anim = new GlTFAnimation(ai, animName);
                List<AnimationModel.Channel> animChannels = am.getChannels();
                if (animChannels != null) {
                    System.out.println("Num channels: " + animChannels.size());
                    for (int ci = 0; ci < animChannels.size(); ci++) {
                        AnimationModel.Channel c = animChannels.get(ci);
                        String path = c.getPath();
                        NodeModel nodeModel = c.getNodeModel();
                        AnimationModel.Sampler sampler = c.getSampler();

                        AnimationModel.Interpolation interp = sampler.getInterpolation();
                        // LINEAR is the default, so any interpolation other than STEP or
                        // CUBICSPLINE plays linearly.
                        AnimationKeyframes.Interpolation interpMode = AnimationKeyframes.Interpolation.LINEAR;
                        switch (interp) {
                            case STEP:
                                interpMode = AnimationKeyframes.Interpolation.STEP;
                                break;
                            case CUBICSPLINE:
                                interpMode = AnimationKeyframes.Interpolation.CUBICSPLINE;
                                break;
                        }

                        AccessorModel inputModel = sampler.getInput();
                        inputModel.isNormalized();
                        AccessorData d = inputModel.getAccessorData();
                        float[] inputArray = null;
                        if (d instanceof AccessorFloatData) {
                            // Keyframe times are a scalar float per key, so count times components
                            // equals the key count; for example 5 keys give 5 floats. Non-float
                            // input leaves inputArray null.
                            inputArray = new float[inputModel.getCount() * inputModel.getElementType().getNumComponents()];
                            for (int i = 0; i < inputArray.length; i++) {
                                inputArray[i] = ((AccessorFloatData) d).get(i);
                            }
                        } else {
                            Logger.getLogger(GlTFLoader.class.getName()).log(Level.WARNING, "UNSUPPORTED SAMPLER INPUT ACCESSOR DATA: {0}", d);
                        }

                        AccessorModel outputModel = sampler.getOutput();
                        outputModel.isNormalized();
                        d = outputModel.getAccessorData();
                        float[] outputArray = null;
                        if (d instanceof AccessorFloatData) {
                            // Output values are flattened component by component: a VEC3
                            // translation with 5 LINEAR keys gives 15 floats, while CUBICSPLINE
                            // stores in-tangent, value and out-tangent per key and gives 45.
                            outputArray = new float[outputModel.getCount() * outputModel.getElementType().getNumComponents()];
                            for (int i = 0; i < outputArray.length; i++) {
                                outputArray[i] = ((AccessorFloatData) d).get(i);
                            }
                        } else {
                            Logger.getLogger(GlTFLoader.class.getName()).log(Level.WARNING, "UNSUPPORTED SAMPLER OUTPUT ACCESSOR DATA: {0}", d);
                        }
                        AnimationKeyframes akf = null;
                        // Translation and scale need 3-component output; any other combination of
                        // path and component count falls through to the final warning branch.
                        if ((path.equals("translation") || path.equals("scale")) && outputModel.getElementType().getNumComponents() == 3) {
                            if (outputArray != null) {
                                // Groups the flat floats into one Vector3f per triple; with
                                // CUBICSPLINE the resulting array holds three vectors per key,
                                // ordered in-tangent, value, out-tangent.
                                Vector3f[] vecs = new Vector3f[outputArray.length / 3];
                                for (int i = 0; i < outputArray.length; i += 3) {
                                    vecs[i/3] = new Vector3f(outputArray[i], outputArray[i+1], outputArray[i+2]);
                                }
                                AnimationKeyframes.Target target = path.equals("scale")?AnimationKeyframes.Target.SCALE:AnimationKeyframes.Target.TRANSLATION;
                                // The target group comes from nodeMap, so a channel that names a
                                // node outside the converted scene gets a null target.
                                akf = new AnimationKeyframes(inputArray, vecs, target, interpMode, nodeMap.get(nodeModel), nodeModel);
                            }
                        } else if (path.equals("rotation") && outputModel.getElementType().getNumComponents() == 4) {
                            if (outputArray != null) {
                                // glTF stores rotations as x, y, z, w quaternions, the same order
                                // as Quat4f's constructor.
                                Quat4f[] quats = new Quat4f[outputArray.length / 4];
                                for (int i = 0; i < outputArray.length; i += 4) {
                                    quats[i/4] = new Quat4f(outputArray[i], outputArray[i+1], outputArray[i+2], outputArray[i+3]);
                                }
                                akf = new AnimationKeyframes(inputArray, quats, interpMode, nodeMap.get(nodeModel), nodeModel);
                            }
                        } else if (path.equals("weights") && outputModel.getElementType().getNumComponents() == 1) {
                            Logger.getLogger(GlTFLoader.class.getName()).log(Level.WARNING, "UNSUPPORTED ANIMATION PATH: {0}", path);
                            // The weights track is stored even though its path is logged as
                            // unsupported, so its last key time still counts toward the
                            // animation's duration.
                            akf = new AnimationKeyframes(inputArray, outputArray, interpMode, nodeModel);
                        } else {
                            Logger.getLogger(GlTFLoader.class.getName()).log(Level.WARNING, "UNSUPPORTED ANIMATION PATH: {0}", path);
                            Logger.getLogger(GlTFLoader.class.getName()).log(Level.WARNING, "UNSUPPORTED SAMPLER OUTPUT ACCESSOR DATA LENGTH: {0}", outputModel.getElementType().getNumComponents());
                        }
                        // akf stays null when the output data was not float or the path was
                        // unsupported, and such channels are skipped rather than aborting the
                        // load.
                        if (akf != null) {
                            anim.addAnimationKeyframes(akf);
                        }
                    }
                }
                animations.add(anim);
            }
        }
    }

    /**
     * Converts each root node of the scene, in list order, as a direct child of sceneGroup.
     */
    private void buildSceneGraph(List<NodeModel> nodeModels, Map<TextureModel, Texture> textureMap, BranchGroup sceneGroup, Hashtable<String, Node> namedObject) {
        nodeModels.forEach((nodeModel) -> {
            buildSceneGraph(nodeModel, textureMap, sceneGroup, namedObject);
        });
    }

    /**
     * Builds this node's TransformGroup from its matrix or from its translation, rotation and
     * scale, registers it, records skin bookkeeping, adds the node's geometry, attaches the group
     * to the parent and recurses, so the Java 3D hierarchy mirrors the glTF parent-child tree.
     */
    private void buildSceneGraph(NodeModel nodeModel, Map<TextureModel, Texture> textureMap, Group sceneGroup, Hashtable<String, Node> namedObject) {
        Transform3D t3d = new Transform3D();
        float[] m = nodeModel.getMatrix();
        if (m != null) {
            // glTF matrices are column-major while Transform3D.set(float[]) reads row-major, so
            // the transpose below moves the translation elements into the last column.
            t3d.set(m);
            t3d.transpose();
        } else {
            // Transform3D.setScale and setRotation each keep the other's component and
            // setTranslation leaves the 3x3 part alone, so the three steps combine to translation
            // times rotation times scale; an array of the wrong length is skipped and that
            // component stays identity.
            if (nodeModel.getScale() != null) {
                if (nodeModel.getScale().length == 3) {
                    t3d.setScale(new Vector3d(nodeModel.getScale()[0], nodeModel.getScale()[1], nodeModel.getScale()[2]));
                }
            }
            if (nodeModel.getRotation() != null) {
                if (nodeModel.getRotation().length == 4) {
                    t3d.setRotation(new Quat4d(nodeModel.getRotation()[0], nodeModel.getRotation()[1], nodeModel.getRotation()[2], nodeModel.getRotation()[3]));
                }
            }
            if (nodeModel.getTranslation() != null) {
                if (nodeModel.getTranslation().length == 3) {
                    t3d.setTranslation(new Vector3d(nodeModel.getTranslation()[0], nodeModel.getTranslation()[1], nodeModel.getTranslation()[2]));
                }
            }
        }
        TransformGroup tg = SGUtils.createTransformGroup(t3d);
        // Registered so animation tracks can target this group and skinMesh can read its local and
        // world transforms.
        nodeMap.put(nodeModel, tg);
        // Stays null for unskinned nodes; for a skinned node, one list is shared with every
        // joint's wrapper, so primitives that createGeometry adds later are visible through
        // jointsMap.
        ArrayList<SkinnedMeshInfo> smi = null;
        if (nodeModel.getSkinModel() != null) {
            Logger.getLogger(GlTFLoader.class.getName()).log(Level.WARNING, "Skinning support is experimental!");
            smi = new ArrayList<>();
            List<NodeModel> joints = nodeModel.getSkinModel().getJoints();
            if (joints != null) {
                System.out.println("Num joints: " + joints.size());
                for (int ii = 0; ii < joints.size(); ii++) {
                    NodeModel j = joints.get(ii);
                    // A joint can belong to several skins, and each reference appends another
                    // wrapper to its list.
                    if (!jointsMap.containsKey(j)) {
                        jointsMap.put(j, new ArrayList<>());
                    }
                    jointsMap.get(j).add(new SkinnedNodeWrapper(nodeModel, smi));
                }
            }
        }
        // Passed to createGeometry, which adds one entry per primitive that has morph targets.
        List<MorphedMeshInfo> mmi = new ArrayList<>();
        createGeometry(nodeModel.getMeshModels(), textureMap, tg, smi, mmi);
        if (!mmi.isEmpty()) {
            morphMap.put(nodeModel, mmi);
        }
        // The group is attached after its shapes are added, and named lookup returns the
        // TransformGroup, not the Shape3D.
        sceneGroup.addChild(tg);
        if (nodeModel.getName() != null) {
            namedObject.put(nodeModel.getName(), tg);
        }

        // Children are built under tg, so their transforms compose with this node's.
        nodeModel.getChildren().forEach((childNodeModel) -> {
            buildSceneGraph(childNodeModel, textureMap, tg, namedObject);
        });
    }

    /**
     * For every primitive of every mesh, builds an Appearance, reads indices and attributes into a
     * map keyed by glTF names such as POSITION, NORMAL, TEXCOORD_0, COLOR_0, JOINTS_0 and
     * WEIGHTS_0, picks a Java 3D geometry class from the mode and the presence of indices, and
     * records skin and morph data; each primitive becomes its own Shape3D under the node's group.
     */
    private void createGeometry(List<MeshModel> meshModels, Map<TextureModel, Texture> textureMap, TransformGroup transformGroup, List<SkinnedMeshInfo> smi, List<MorphedMeshInfo> mmi) {
        if (meshModels != null) {
            System.out.println("Num meshes: " + meshModels.size());
            meshModels.forEach(mesh -> {
                mesh.getMeshPrimitiveModels().forEach(primitive -> {
                    Shape3D s3d = new Shape3D();
                    // Allows the geometry to be read back once the shape is live.
                    s3d.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    // A primitive without a material yields null here, and createAppearance then
                    // returns an Appearance with no material or texture.
                    MaterialModelV2 material = (MaterialModelV2) primitive.getMaterialModel();
                    Appearance app = createAppearance(material, textureMap);
                    if (primitive.getMode() == GltfConstants.GL_LINES
                            || primitive.getMode() == GltfConstants.GL_LINE_STRIP
                            || primitive.getMode() == GltfConstants.GL_POINTS) {
                        // For line and point modes the base color RGB is also set as
                        // ColoringAttributes; its alpha is handled only through createAppearance's
                        // transparency.
                        if (material != null && material.getBaseColorFactor() instanceof float[]
                                && material.getBaseColorFactor().length >=3) {
                            app.setColoringAttributes(new ColoringAttributes(
                                    material.getBaseColorFactor()[0],
                                    material.getBaseColorFactor()[1], 
                                    material.getBaseColorFactor()[2], 
                                    ColoringAttributes.NICEST));
                        }
                    }
                    s3d.setAppearance(app);
                    // Values are int[] for indices and integer attributes and float[] for float
                    // attributes; for skinned nodes this map is kept as the bind-pose source that
                    // every re-skin starts from.
                    Map mpdm = new HashMap();
                    boolean hasIndices = primitive.getIndices() != null;
                    // Each supported index width is widened to int[]; an unsupported type leaves
                    // INDICES out of the map, and the primitive is then built by the non-indexed
                    // branch.
                    if (hasIndices) {
                        AccessorModel a = primitive.getIndices();
                        if (a.getAccessorData() instanceof AccessorShortData) {
                            int[] ints = new int[a.getCount()];
                            for (int ns = 0; ns < ints.length; ns++) {
                                // getInt returns the unsigned value for unsigned component types,
                                // so an unsigned short index such as 65535 stays 65535 instead of
                                // turning negative.
                                ints[ns] = ((AccessorShortData) a.getAccessorData()).getInt(ns);
                            }
                            mpdm.put("INDICES", ints);
                        } else if (a.getAccessorData() instanceof AccessorIntData) {
                            int[] ints = new int[a.getCount()];
                            for (int ni = 0; ni < ints.length; ni++) {
                                ints[ni] = ((AccessorIntData) a.getAccessorData()).get(ni);
                            }
                            mpdm.put("INDICES", ints);
                        } else if (a.getAccessorData() instanceof AccessorByteData) {
                            int[] ints = new int[a.getCount()];
                            for (int ni = 0; ni < ints.length; ni++) {
                                ints[ni] = ((AccessorByteData) a.getAccessorData()).getInt(ni);
                            }
                            mpdm.put("INDICES", ints);
                        } else {
                            Logger.getLogger(GlTFLoader.class.getName()).log(Level.WARNING, "UNSUPPORTED INDICES TYPE: {0}", a.getElementType().name());
                        }
                    }

                    // Each attribute is flattened to count times components values, so POSITION as
                    // VEC3 with 24 vertices gives 72 floats; normalized byte data is only logged
                    // and left out of the map.
                    primitive.getAttributes().forEach((name, accessor) -> {
                        if (accessor.getAccessorData() instanceof AccessorFloatData) {
                            float[] floats = new float[accessor.getCount() * accessor.getElementType().getNumComponents()];
                            for (int nf = 0; nf < floats.length; nf++) {
                                floats[nf] = ((AccessorFloatData) accessor.getAccessorData()).get(nf);
                            }
                            mpdm.put(name, floats);
                        } else if (accessor.getAccessorData() instanceof AccessorShortData) {
                            int[] ints = new int[accessor.getCount() * accessor.getElementType().getNumComponents()];
                            for (int ni = 0; ni < ints.length; ni++) {
                                ints[ni] = (int) ((AccessorShortData) accessor.getAccessorData()).get(ni);
                            }
                            mpdm.put(name, ints);
                        } else if (accessor.getAccessorData() instanceof AccessorByteData && !accessor.isNormalized()) {
                            // Byte attribute data, such as JOINTS_0, becomes int[] as well. getInt
                            // honours unsigned component types.
                            int[] ints = new int[accessor.getCount() * accessor.getElementType().getNumComponents()];
                            for (int ni = 0; ni < ints.length; ni++) {
                                ints[ni] = ((AccessorByteData) accessor.getAccessorData()).getInt(ni);
                            }
                            mpdm.put(name, ints);
                        } else {
                            Logger.getLogger(GlTFLoader.class.getName()).log(Level.WARNING, "UNSUPPORTED ATTRIBUTE - NAME: {0}, TYPE: {1}", new Object[]{name, accessor.getElementType().name()});
                        }
                    });

                    Geometry geometry = null;
                    // The mode picks the class; the indexed builders reuse the single index list
                    // for coordinates, normals, texture coordinates and colors, because glTF uses
                    // one index per vertex for all attributes.
                    if (mpdm.get("INDICES") != null) {
                        if (primitive.getMode() == GltfConstants.GL_TRIANGLES) {
                            geometry = createIndexedTriangleMesh((int[]) mpdm.get("INDICES"), (float[]) mpdm.get("POSITION"), (float[]) mpdm.get("NORMAL"), (float[]) mpdm.get("TEXCOORD_0"), (float[])mpdm.get("COLOR_0"));
                        } else if (primitive.getMode() == GltfConstants.GL_TRIANGLE_STRIP) {
                            geometry = createIndexedTriangleStrip((int[]) mpdm.get("INDICES"), (float[]) mpdm.get("POSITION"), (float[]) mpdm.get("NORMAL"), (float[]) mpdm.get("TEXCOORD_0"), (float[])mpdm.get("COLOR_0"));
                        } else if (primitive.getMode() == GltfConstants.GL_TRIANGLE_FAN) {
                            geometry = createIndexedTriangleFan((int[]) mpdm.get("INDICES"), (float[]) mpdm.get("POSITION"), (float[]) mpdm.get("NORMAL"), (float[]) mpdm.get("TEXCOORD_0"), (float[])mpdm.get("COLOR_0"));
                        } else if (primitive.getMode() == GltfConstants.GL_LINES) {
                            geometry = createIndexedLines((int[]) mpdm.get("INDICES"), (float[])mpdm.get("POSITION"), (float[])mpdm.get("COLOR_0"));
                        } else if (primitive.getMode() == GltfConstants.GL_LINE_STRIP) {
                            geometry = createIndexedLineStrip((int[]) mpdm.get("INDICES"), (float[])mpdm.get("POSITION"), (float[])mpdm.get("COLOR_0"));
                        } else if (primitive.getMode() == GltfConstants.GL_POINTS) {
                            geometry = createIndexedPoints((int[]) mpdm.get("INDICES"), (float[])mpdm.get("POSITION"), (float[])mpdm.get("COLOR_0"));
                        } else {
                            Logger.getLogger(GlTFLoader.class.getName()).log(Level.WARNING, "Unsupported mesh primitive mode: {0}", GltfConstants.stringFor(primitive.getMode()));
                        }
                    } else {
                        // Without indices, vertices are consumed in stored order according to the
                        // mode.
                        System.out.println("NON-INDEXED GEOMETRY");
                        if (primitive.getMode() == GltfConstants.GL_TRIANGLES) {
                            geometry = createTriangleMesh((float[]) mpdm.get("POSITION"), (float[]) mpdm.get("NORMAL"), (float[]) mpdm.get("TEXCOORD_0"), (float[])mpdm.get("COLOR_0"));
                        } else if (primitive.getMode() == GltfConstants.GL_TRIANGLE_STRIP) {
                            geometry = createTriangleStrip((float[]) mpdm.get("POSITION"), (float[]) mpdm.get("NORMAL"), (float[]) mpdm.get("TEXCOORD_0"), (float[])mpdm.get("COLOR_0"));
                        } else if (primitive.getMode() == GltfConstants.GL_TRIANGLE_FAN) {
                            geometry = createTriangleFan((float[]) mpdm.get("POSITION"), (float[]) mpdm.get("NORMAL"), (float[]) mpdm.get("TEXCOORD_0"), (float[])mpdm.get("COLOR_0"));
                        } else if (primitive.getMode() == GltfConstants.GL_LINES) {
                            System.out.println("LINES");
                            geometry = createLines((float[])mpdm.get("POSITION"), (float[])mpdm.get("COLOR_0"));
                        } else if (primitive.getMode() == GltfConstants.GL_LINE_STRIP) {
                            geometry = createLineStrip((float[])mpdm.get("POSITION"), (float[])mpdm.get("COLOR_0"));
                        } else if (primitive.getMode() == GltfConstants.GL_POINTS) {
                            geometry = createPoints((float[])mpdm.get("POSITION"), (float[])mpdm.get("COLOR_0"));
                        } else {
                            Logger.getLogger(GlTFLoader.class.getName()).log(Level.WARNING, "Unsupported mesh primitive mode: {0}", GltfConstants.stringFor(primitive.getMode()));
                        }
                    }
                    if (smi != null) {
                        if (geometry != null) {
                            ((GeometryArray) geometry).setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
                            smi.add(new SkinnedMeshInfo(mpdm, (GeometryArray) geometry));
                        } else {
                            Logger.getLogger(GlTFLoader.class.getName()).log(Level.WARNING, "Geometry is not GeometryArray {0}", s3d.getGeometry());
                        }
                    }
                    // Morph targets map attribute names to accessors, one map per target; the
                    // geometry is recorded with them and also made coordinate-writable.
                    List<Map<String, AccessorModel>> mt = primitive.getTargets();
                    if (mt != null) {
                        if (geometry != null) {
                            ((GeometryArray) geometry).setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
                            mmi.add(new MorphedMeshInfo((GeometryArray) geometry, mt));
                        } else {
                            Logger.getLogger(GlTFLoader.class.getName()).log(Level.WARNING, "Geometry is not GeometryArray {0}", s3d.getGeometry());
                        }
                    }
                    // geometry is null for unsupported modes; the shape is still added to the
                    // group, but without geometry.
                    if (geometry != null) {
                        s3d.addGeometry(geometry);
                    }

                    transformGroup.addChild(s3d);
                });
            });
        }
    }

    /**
     * Sets vertex format bits from the arrays present. Colors matching the coordinate length are
     * read as RGB, otherwise RGBA: with 10 vertices, 30 coordinate floats, and 30 color floats
     * select COLOR_3 while 40 select COLOR_4. The vertex count is coordinates.length / 3 and the
     * index count is indices.length.
     */
    private IndexedTriangleArray createIndexedTriangleMesh(int[] indices, float[] coordinates, float[] normals, float[] uvs, float[] colors) {
        int vertexFormat = GeometryArray.COORDINATES;
        if (normals != null) {
            vertexFormat |= GeometryArray.NORMALS;
        }
        if (uvs != null) {
            vertexFormat |= GeometryArray.TEXTURE_COORDINATE_2;
        }
        if (colors != null) {
            vertexFormat |= (colors.length == coordinates.length?GeometryArray.COLOR_3:GeometryArray.COLOR_4);
        }
        IndexedTriangleArray ia = new IndexedTriangleArray(coordinates.length / 3, vertexFormat, indices.length);
        ia.setCoordinateIndices(0, indices);
        ia.setCoordinates(0, coordinates);
        if (normals != null) {
            ia.setNormals(0, normals);
            ia.setNormalIndices(0, indices);
        }
        if (uvs != null) {
            // Texture coordinate set 0; TEXTURE_COORDINATE_2 means two floats per vertex, which
            // matches glTF's VEC2 TEXCOORD_0.
            ia.setTextureCoordinates(0, 0, uvs);
            ia.setTextureCoordinateIndices(0, 0, indices);
        }
        if (colors != null) {
            ia.setColors(0, colors);
            ia.setColorIndices(0, indices);
        }
        return ia;
    }

    /**
     * Every three consecutive vertices form one triangle, so the vertex count coordinates.length /
     * 3 is expected to be a multiple of 3.
     */
    private TriangleArray createTriangleMesh(float[] coordinates, float[] normals, float[] uvs, float[] colors) {
        int vertexFormat = GeometryArray.COORDINATES;
        if (normals != null) {
            vertexFormat |= GeometryArray.NORMALS;
        }
        if (uvs != null) {
            vertexFormat |= GeometryArray.TEXTURE_COORDINATE_2;
        }
        if (colors != null) {
            vertexFormat |= (colors.length == coordinates.length?GeometryArray.COLOR_3:GeometryArray.COLOR_4);
        }
        TriangleArray ia = new TriangleArray(coordinates.length / 3, vertexFormat);
        ia.setCoordinates(0, coordinates);
        if (normals != null) {
            ia.setNormals(0, normals);
        }
        if (uvs != null) {
            ia.setTextureCoordinates(0, 0, uvs);
        }
        if (colors != null) {
            ia.setColors(0, colors);
        }
        return ia;
    }
    
    /**
     * The whole index list forms one fan, with a single strip count equal to the index count; 6
     * indices give 4 triangles that share the first indexed vertex.
     */
    private IndexedTriangleFanArray createIndexedTriangleFan(int[] indices, float[] coordinates, float[] normals, float[] uvs, float[] colors) {
        int vertexFormat = GeometryArray.COORDINATES;
        if (normals != null) {
            vertexFormat |= GeometryArray.NORMALS;
        }
        if (uvs != null) {
            vertexFormat |= GeometryArray.TEXTURE_COORDINATE_2;
        }
        if (colors != null) {
            vertexFormat |= (colors.length == coordinates.length?GeometryArray.COLOR_3:GeometryArray.COLOR_4);
        }
        IndexedTriangleFanArray ia = new IndexedTriangleFanArray(coordinates.length / 3, vertexFormat, indices.length, new int[]{indices.length});
        ia.setCoordinateIndices(0, indices);
        ia.setCoordinates(0, coordinates);
        if (normals != null) {
            ia.setNormals(0, normals);
            ia.setNormalIndices(0, indices);
        }
        if (uvs != null) {
            ia.setTextureCoordinates(0, 0, uvs);
            ia.setTextureCoordinateIndices(0, 0, indices);
        }
        if (colors != null) {
            ia.setColors(0, colors);
            ia.setColorIndices(0, indices);
        }
        return ia;
    }
    
    /**
     * All vertices, in order, form one fan; 6 vertices give 4 triangles around vertex 0.
     */
    private TriangleFanArray createTriangleFan(float[] coordinates, float[] normals, float[] uvs, float[] colors) {
        int vertexFormat = GeometryArray.COORDINATES;
        if (normals != null) {
            vertexFormat |= GeometryArray.NORMALS;
        }
        if (uvs != null) {
            vertexFormat |= GeometryArray.TEXTURE_COORDINATE_2;
        }
        if (colors != null) {
            vertexFormat |= (colors.length == coordinates.length?GeometryArray.COLOR_3:GeometryArray.COLOR_4);
        }
        TriangleFanArray ia = new TriangleFanArray(coordinates.length / 3, vertexFormat, new int[]{coordinates.length / 3});
        ia.setCoordinates(0, coordinates);
        if (normals != null) {
            ia.setNormals(0, normals);
        }
        if (uvs != null) {
            ia.setTextureCoordinates(0, 0, uvs);
        }
        if (colors != null) {
            ia.setColors(0, colors);
        }
        return ia;
    }
    
    /**
     * The whole index list forms one strip; 6 indices give 4 triangles, each formed from three
     * consecutive indices.
     */
    private IndexedTriangleStripArray createIndexedTriangleStrip(int[] indices, float[] coordinates, float[] normals, float[] uvs, float[] colors) {
        int vertexFormat = GeometryArray.COORDINATES;
        if (normals != null) {
            vertexFormat |= GeometryArray.NORMALS;
        }
        if (uvs != null) {
            vertexFormat |= GeometryArray.TEXTURE_COORDINATE_2;
        }
        if (colors != null) {
            vertexFormat |= (colors.length == coordinates.length?GeometryArray.COLOR_3:GeometryArray.COLOR_4);
        }
        IndexedTriangleStripArray ia = new IndexedTriangleStripArray(coordinates.length / 3, vertexFormat, indices.length, new int[]{indices.length});
        ia.setCoordinateIndices(0, indices);
        ia.setCoordinates(0, coordinates);
        if (normals != null) {
            ia.setNormals(0, normals);
            ia.setNormalIndices(0, indices);
        }
        if (uvs != null) {
            ia.setTextureCoordinates(0, 0, uvs);
            ia.setTextureCoordinateIndices(0, 0, indices);
        }
        if (colors != null) {
            ia.setColors(0, colors);
            ia.setColorIndices(0, indices);
        }
        return ia;
    }
    
    /**
     * All vertices, in order, form one strip whose length is the vertex count.
     */
    private TriangleStripArray createTriangleStrip(float[] coordinates, float[] normals, float[] uvs, float[] colors) {
        int vertexFormat = GeometryArray.COORDINATES;
        if (normals != null) {
            vertexFormat |= GeometryArray.NORMALS;
        }
        if (uvs != null) {
            vertexFormat |= GeometryArray.TEXTURE_COORDINATE_2;
        }
        if (colors != null) {
            vertexFormat |= (colors.length == coordinates.length?GeometryArray.COLOR_3:GeometryArray.COLOR_4);
        }
        TriangleStripArray ia = new TriangleStripArray(coordinates.length / 3, vertexFormat, new int[]{coordinates.length / 3});
        ia.setCoordinates(0, coordinates);
        if (normals != null) {
            ia.setNormals(0, normals);
        }
        if (uvs != null) {
            ia.setTextureCoordinates(0, 0, uvs);
        }
        if (colors != null) {
            ia.setColors(0, colors);
        }
        return ia;
    }
    
    /**
     * Consecutive index pairs form separate segments, so 8 indices give 4 segments; only positions
     * and colors are used.
     */
    private IndexedLineArray createIndexedLines(int[] indices, float[] coordinates, float[] colors) {
        int vertexFormat = GeometryArray.COORDINATES;
        if (colors != null) {
            vertexFormat |= colors.length==coordinates.length?GeometryArray.COLOR_3:GeometryArray.COLOR_4;
        }
        IndexedLineArray ia = new IndexedLineArray(coordinates.length / 3, vertexFormat, indices.length);
        ia.setCoordinateIndices(0, indices);
        ia.setCoordinates(0, coordinates);
        if (colors != null) {
            ia.setColors(0, colors);
            ia.setColorIndices(0, indices);
        }
        return ia;
    }
    
    /**
     * Consecutive vertex pairs form separate segments.
     */
    private LineArray createLines(float[] coordinates, float[] colors) {
        int vertexFormat = GeometryArray.COORDINATES;
        if (colors != null) {
            vertexFormat |= colors.length==coordinates.length?GeometryArray.COLOR_3:GeometryArray.COLOR_4;
        }
        LineArray ia = new LineArray(coordinates.length / 3, vertexFormat);
        ia.setCoordinates(0, coordinates);
        if (colors != null) {
            ia.setColors(0, colors);
        }
        return ia;
    }
    
    /**
     * The whole index list forms one polyline, so n indices give n − 1 connected segments.
     */
    private IndexedLineStripArray createIndexedLineStrip(int[] indices, float[] coordinates, float[] colors) {
        int vertexFormat = GeometryArray.COORDINATES;
        if (colors != null) {
            vertexFormat |= colors.length==coordinates.length?GeometryArray.COLOR_3:GeometryArray.COLOR_4;
        }
        IndexedLineStripArray ia = new IndexedLineStripArray(coordinates.length / 3, vertexFormat, indices.length, new int[]{indices.length});
        ia.setCoordinateIndices(0, indices);
        ia.setCoordinates(0, coordinates);
        if (colors != null) {
            ia.setColors(0, colors);
            ia.setColorIndices(0, indices);
        }
        return ia;
    }
    
    /**
     * All vertices, in order, form one polyline.
     */
    private LineStripArray createLineStrip(float[] coordinates, float[] colors) {
        int vertexFormat = GeometryArray.COORDINATES;
        if (colors != null) {
            vertexFormat |= colors.length==coordinates.length?GeometryArray.COLOR_3:GeometryArray.COLOR_4;
        }
        LineStripArray ia = new LineStripArray(coordinates.length / 3, vertexFormat, new int[]{coordinates.length / 3});
        ia.setCoordinates(0, coordinates);
        if (colors != null) {
            ia.setColors(0, colors);
        }
        return ia;
    }
    
    /**
     * Each index draws one point; the same vertex can be listed more than once.
     */
    private IndexedPointArray createIndexedPoints(int[] indices, float[] coordinates, float[] colors) {
        int vertexFormat = GeometryArray.COORDINATES;
        if (colors != null) {
            vertexFormat |= colors.length==coordinates.length?GeometryArray.COLOR_3:GeometryArray.COLOR_4;
        }
        IndexedPointArray ia = new IndexedPointArray(coordinates.length / 3, vertexFormat, indices.length);
        ia.setCoordinateIndices(0, indices);
        ia.setCoordinates(0, coordinates);
        if (colors != null) {
            ia.setColors(0, colors);
            ia.setColorIndices(0, indices);
        }
        return ia;
    }
    
    /**
     * Each vertex draws one point.
     */
    private PointArray createPoints(float[] coordinates, float[] colors) {
        int vertexFormat = GeometryArray.COORDINATES;
        if (colors != null) {
            vertexFormat |= colors.length==coordinates.length?GeometryArray.COLOR_3:GeometryArray.COLOR_4;
        }
        PointArray ia = new PointArray(coordinates.length / 3, vertexFormat);
        ia.setCoordinates(0, coordinates);
        if (colors != null) {
            ia.setColors(0, colors);
        }
        return ia;
    }

    /**
     * Builds a lit Material from the glTF factors, turns a base color alpha other than 1 into
     * blended transparency, and attaches the base color texture if there is one; other glTF
     * textures are not read here.
     */
    private Appearance createAppearance(MaterialModelV2 material, Map<TextureModel, Texture> textureMap) {
        Appearance appearance = new Appearance();
        if (debug) {
            appearance.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
        }
        if (material != null) {
            Material mat = createMaterial(material);
            appearance.setMaterial(mat);

            Object alphaProp = material.getBaseColorFactor();

            if (alphaProp instanceof float[]) {
                float[] d4 = (float[]) alphaProp;
                if (d4.length == 4) {
                    float alpha = d4[3];
                    if (alpha != 1) {
                        // Java 3D transparency is the inverse of alpha, so alpha 0.25 becomes
                        // transparency 0.75.
                        TransparencyAttributes ta
                                = new TransparencyAttributes(TransparencyAttributes.BLENDED, (1 - alpha));
                        appearance.setTransparencyAttributes(ta);
                    }
                }
            }

            List<TextureUnitState> textureUnitStates = new ArrayList<>();
            TextureModel bct = material.getBaseColorTexture();

            if (bct != null) {
                // Creates the texture on first use; if decoding returned null, the entry stays
                // null and the next material that uses the texture tries again.
                if (textureMap.get(bct) == null) {
                    textureMap.put(bct, createTexture(bct));
                }
                Texture textureV = textureMap.get(bct);
                TextureAttributes ta = new TextureAttributes();
                // MODULATE multiplies texel colors by the lit material color.
                ta.setTextureMode(TextureAttributes.MODULATE);
                textureUnitStates.add(new TextureUnitState(textureV, ta, null));
            }
            if (!textureUnitStates.isEmpty()) {
                appearance.setTextureUnitState(textureUnitStates.toArray(new TextureUnitState[textureUnitStates.size()]));
            }
        }
        return appearance;
    }

    /**
     * Decodes the image and builds a texture with TextureLoader in RGBA format; returns null when
     * the image is missing or cannot be decoded.
     */
    private Texture createTexture(TextureModel textureModel) {
        BufferedImage bufImg = bufImgFromImgModel(textureModel.getImageModel());
        Texture texture = null;
        if (bufImg != null) {
            TextureLoader textureLoader = new TextureLoader(bufImg, "RGBA", 12);
            texture = textureLoader.getTexture();
            int sm;
            // Only CLAMP_TO_EDGE is kept as clamping; every other glTF wrap value becomes WRAP.
            if (textureModel.getWrapS() == GltfConstants.GL_CLAMP_TO_EDGE) {
                sm = Texture.CLAMP_TO_EDGE;
            } else {
                sm = Texture.WRAP;
            }
            int tm;
            if (textureModel.getWrapT() == GltfConstants.GL_CLAMP_TO_EDGE) {
                tm = Texture.CLAMP_TO_EDGE;
            } else {
                tm = Texture.WRAP;
            }
            texture.setBoundaryModeS(sm);
            texture.setBoundaryModeT(tm);
            texture.setMinFilter(Texture.NICEST);
            texture.setMagFilter(Texture.NICEST);
        }
        return texture;
    }

    /**
     * Lighting is always on. Diffuse comes from base color RGB and emissive from the emissive
     * factor, each set only when it has at least 3 values. Specular is a gray equal to the
     * metallic factor, so 0.5 gives (0.5, 0.5, 0.5); a null factor fails the instanceof test and
     * gives black.
     */
    private Material createMaterial(MaterialModelV2 m) {
        Material material = new Material();
        material.setLightingEnable(true);

        Object dc = m.getBaseColorFactor();
        if (dc instanceof float[]) {
            float[] d3 = (float[]) dc;
            if (d3.length >= 3) {
                material.setDiffuseColor(d3[0], d3[1], d3[2]);
            }
        }
        
        Object ec = m.getEmissiveFactor();
        if (ec instanceof float[]) {
            float[] d3 = (float[]) ec;
            if (d3.length >= 3) {
                material.setEmissiveColor(d3[0], d3[1], d3[2]);
            }
        }
        Float s = m.getMetallicFactor();
        if (s instanceof Float) {
            material.setSpecularColor(new Color3f(s, s, s));
        } else {
            material.setSpecularColor(new Color3f(0, 0, 0));
        }
        return material;
    }

    private BufferedImage bufImgFromImgModel(ImageModel imageModel) {
        BufferedImage bufferedImage = null;
        if (imageModel != null) {
            ByteBuffer bb = imageModel.getImageData();
            byte[] imageData = null;
            // Rewinding first makes the copy start at the buffer's beginning even if earlier reads
            // moved its position; remaining() then covers the whole image.
            bb.rewind();
            imageData = new byte[bb.remaining()];
            bb.get(imageData);
            try (ByteArrayInputStream bais = new ByteArrayInputStream(imageData)) {
                // ImageIO.read returns null for formats it does not recognize, and that null
                // reaches createTexture.
                bufferedImage = ImageIO.read(bais);
                bais.close();
            } catch (IOException ex) {
                Logger.getLogger(GlTFLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return bufferedImage;
    }

    /**
     * Loads a fixed test file and shows it in an ObjectViewer frame, with a bottom panel to pick
     * an animation and to toggle its enabled and loop flags or reset it.
     */
    public static void main(String[] args) {
        System.out.println("Testing " + GlTFLoader.class);
        GlTFLoader app = new GlTFLoader();
        try {
            Scene scene = app.load("c:/temp/tokamak_central.glb");
            // Locals captured by lambdas must be effectively final, so the current selection is
            // kept in a field of an anonymous object that every listener can change.
            var obj = new Object() { GlTFAnimation selectedAnim = null; };
            ObjectViewer viewer = new ObjectViewer();

            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(viewer.canvas3D, BorderLayout.CENTER);
            JPanel animPanel = new JPanel();
            animPanel.add(new JLabel("Animations"));
            JComboBox animSelect = new JComboBox();
            animPanel.add(animSelect);
            JCheckBox enabledCheck = new JCheckBox("Enabled");
            enabledCheck.addActionListener((ActionEvent e) -> {
                if (obj.selectedAnim != null) {
                    obj.selectedAnim.setEnabled(enabledCheck.isSelected());
                }
            });
            animPanel.add(enabledCheck);
            JCheckBox loopCheck = new JCheckBox("Loop");
            loopCheck.addActionListener((ActionEvent e) -> {
                if (obj.selectedAnim != null) {
                    obj.selectedAnim.setLoop(loopCheck.isSelected());
                }
            });
            animPanel.add(loopCheck);
            JButton resetButton = new JButton("Reset");
            resetButton.addActionListener((ActionEvent e) -> {
                if (obj.selectedAnim != null) {
                    obj.selectedAnim.reset();
                }
            });
            animPanel.add(resetButton);
            
            // Swing sends item events for both deselection and selection, and each one reads the
            // current selection and copies its flags into the checkboxes.
            animSelect.addItemListener((e) -> {
                obj.selectedAnim = (GlTFAnimation) animSelect.getItemAt(animSelect.getSelectedIndex());
                enabledCheck.setSelected(obj.selectedAnim.isEnabled());
                loopCheck.setSelected(obj.selectedAnim.isLoop());
            });

            frame.add(animPanel, BorderLayout.SOUTH);

            frame.pack();
            frame.setVisible(true);

            if (scene != null) {
                System.out.println("Num named objects: " + scene.getNamedObjects().size());
                viewer.set(scene.getSceneGroup());
            }
            // Items are added after the listeners, so the first addItem on the empty combo box
            // selects that item and fires the listener, and the controls start out showing the
            // first animation's state.
            app.getAnimations().forEach(anim -> animSelect.addItem(anim));

        } catch (FileNotFoundException | IncorrectFormatException | ParsingErrorException ex) {
            System.err.println("XXX");
            Logger.getLogger(GlTFLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Wakes on every frame and advances every animation by the real time since the previous
     * wakeup, in seconds; a 16 ms gap gives 0.016.
     */
    private class AnimationBehavior extends Behavior {

        /**
         * A frame count of 0 means a wakeup on every frame, and false makes the behavior
         * non-passive.
         */
        private final WakeupCriterion wUpCriteria = new WakeupOnElapsedFrames(0, false);
        private long lastTime;

        public AnimationBehavior() {
            // Infinite scheduling bounds keep the behavior active wherever the viewer is.
            this.setSchedulingBounds(SGUtils.infiniteSphere);
            this.setEnable(true);
            // Set at construction, so the first delta also covers the time from loading to the
            // first frame.
            lastTime = System.currentTimeMillis();
        }

        @Override
        public void initialize() {
            wakeupOn(wUpCriteria);
        }

        @Override
        public void processStimulus(Iterator<WakeupCriterion> itrtr) {
            if (!animations.isEmpty()) {
                long currentTime = System.currentTimeMillis();
                long deltaTime = currentTime - lastTime;
                lastTime = currentTime;
                animations.forEach(anim -> {
                    // Milliseconds to seconds, matching the glTF keyframe times.
                    float fraction = (float)deltaTime/1000;
                    anim.update(fraction);
                });
            }
            // Java 3D wakeup conditions fire once, so the behavior re-arms itself on every call.
            wakeupOn(wUpCriteria);
        }
    }

    /**
     * A named set of keyframe tracks with a playhead in seconds; duration is the latest final key
     * time across its tracks. update advances the playhead, and setTime applies the tracks and
     * re-skins affected meshes.
     */
    public class GlTFAnimation {

        public final int index;
        public final String name;
        private boolean enabled = false;
        private float duration = 0;
        final List<AnimationKeyframes> animKeyframes;
        private boolean loop = true;
        float currentTime = 0;


        public GlTFAnimation(int index, String name) {
            this.index = index;
            this.name = name;
            animKeyframes = new ArrayList<>();
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
        
        public boolean isLoop() {
            return loop;
        }

        public void setLoop(boolean loop) {
            this.loop = loop;
        }
        
        /**
         * Rewinds the playhead and poses every track at its first keyframe; unlike setTime it runs
         * even when the animation is disabled.
         */
        public synchronized void reset() {
            currentTime = 0;
            animKeyframes.forEach(akf -> {
                akf.interpolate(akf.times[0]);
            });
        }
        
        @Override
        public String toString() {
            return name!=null?name:"Animation #" + index;
        }

        /**
         * duration follows the largest final key time, so tracks ending at 1.2 s and 2.5 s give a
         * duration of 2.5.
         */
        void addAnimationKeyframes(AnimationKeyframes akf) {
            animKeyframes.add(akf);
            if (akf.times != null && akf.times.length > 0 && akf.times[akf.times.length - 1] > duration) {
                duration = akf.times[akf.times.length - 1];
            }
        }

        /**
         * Advances the playhead by fraction seconds; a disabled animation keeps its old playhead,
         * because setTime returns before storing the new time.
         */
        void update(float fraction) {
            // With loop on, the duration is subtracted once on overrun: currentTime 2.4, fraction
            // 0.2 and duration 2.5 give 0.1. With loop off, time keeps growing past the last key,
            // and the tracks then leave their nodes where they were.
            float time = loop&&currentTime+fraction > duration?currentTime+fraction - duration:currentTime+fraction;
            setTime(time);
        }
        
        /**
         * Applies every track at the given time, then re-skins each skinned node that uses an
         * animated joint. Skinning always starts from a fresh copy of the bind-pose positions, so
         * repeated calls do not accumulate.
         */
        synchronized void setTime(float time) {
            if (!enabled) { return; }
            currentTime = time;
            animKeyframes.forEach(akf -> akf.interpolate(currentTime));
            // Records the skinned nodes already re-skinned in this call, so several tracks on
            // joints of the same skin cause only one pass.
            List<NodeModel> synchronizedNodes = Collections.synchronizedList(new ArrayList<>());
            for (AnimationKeyframes akf : animKeyframes) {
                if (jointsMap.containsKey(akf.nodeModel)) {
                    for (int ii = 0; ii < jointsMap.get(akf.nodeModel).size(); ii++) {
                        SkinnedNodeWrapper snw = jointsMap.get(akf.nodeModel).get(ii);
                        if (!synchronizedNodes.contains(snw.nodeModel)) {
                            synchronizedNodes.add(snw.nodeModel);
                            if (snw.skinnedMeshInfo != null) {
                                // Each primitive of the skinned node is skinned on the parallel
                                // stream and writes only its own geometry; all of them read the
                                // same node transforms set above.
                                snw.skinnedMeshInfo.parallelStream().forEach(smi -> {
                                    if (smi.meshPrimitiveData.get("POSITION") instanceof float[]) {
                                        float[] origPosData = (float[]) smi.meshPrimitiveData.get("POSITION");
                                        float[] skinnedPosData = Arrays.copyOf(origPosData, origPosData.length);
                                        skinMesh(skinnedPosData, snw.nodeModel, (int[]) smi.meshPrimitiveData.get("JOINTS_0"), (float[]) smi.meshPrimitiveData.get("WEIGHTS_0"));
                                        smi.geom.setCoordinates(0, skinnedPosData);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
        
    }

    /**
     * One animation channel: key times, one kind of values (vectors, quaternions or weights), an
     * interpolation mode and a target. The final scratch fields are reused on every call to avoid
     * allocating per frame, so calls on one instance must not overlap, which setTime's
     * synchronization provides for its own callers.
     */
    private class AnimationKeyframes {

        float[] times;
        Vector3f[] vectorValues;
        Quat4f[] rotValues;
        float[] weights;
        public enum Interpolation {
            STEP, LINEAR, CUBICSPLINE
        }
        Interpolation interpolation = Interpolation.LINEAR;
        public enum Target {
            TRANSLATION, ROTATION, SCALE, WEIGHTS
        }
        Target target;
        TransformGroup targetTG;
        NodeModel nodeModel;
        private final Transform3D t3d = new Transform3D();
        private final Quat4f q4f = new Quat4f();
        private final Quat4f previousRot = new Quat4f();
        private final Quat4f nextRot = new Quat4f();
        private final Quat4f inputTangentQuat = new Quat4f();
        private final Quat4f outputTangentQuat = new Quat4f();
        private final Vector3f v3f = new Vector3f();
        private final Vector3d v3d = new Vector3d();
        private final Vector3f inputTangent = new Vector3f();
        private final Vector3f outputTangent = new Vector3f();
        private final Vector3f previousVec = new Vector3f();
        private final Vector3f nextVec = new Vector3f();
        
        public AnimationKeyframes(float[] times, Vector3f[] vectorValues, Target target, Interpolation interpolation, TransformGroup targetTG, NodeModel nodeModel) {
            this.times = times;
            this.vectorValues = vectorValues;
            this.target = target;
            this.interpolation = interpolation;
            this.targetTG = targetTG;
            this.nodeModel = nodeModel;
        }
        
        public AnimationKeyframes(float[] times, Quat4f[] rotValues, Interpolation interpolation, TransformGroup targetTG, NodeModel nodeModel) {
            this.times = times;
            this.rotValues = rotValues;
            this.target = Target.ROTATION;
            this.interpolation = interpolation;
            this.targetTG = targetTG;
            this.nodeModel = nodeModel;
        }
        
        public AnimationKeyframes(float[] times, float[] weights, Interpolation interpolation, NodeModel nodeModel) {
            this.times = times;
            this.weights = weights;
            this.target = Target.WEIGHTS;
            this.interpolation = interpolation;
            this.nodeModel = nodeModel;
        }
        
        /**
         * Reads the current transform, replaces only the animated component and writes it back, so
         * separate translation, rotation and scale tracks on one node combine. A time outside the
         * key range leaves the transform unchanged.
         */
        public void interpolate(float time) {
            if (target == Target.ROTATION) {
                targetTG.getTransform(t3d);
                if (interpolateRot(time, q4f)) {
                    t3d.setRotation(q4f);
                    targetTG.setTransform(t3d);
                }
            } else if (target == Target.WEIGHTS) {
                interpolateWeights(time);
            } else {
                targetTG.getTransform(t3d);
                if (interpolateVec(time, v3f)) {
                    if (target == Target.TRANSLATION) {
                        t3d.setTranslation(v3f);
                    } else if (target == Target.SCALE) {
                        v3d.set(v3f);
                        t3d.setScale(v3d);
                    }
                    targetTG.setTransform(t3d);
                }
            }
        }

        /**
         * k counts the keys whose time is at or before the given time, so key k − 1 starts the
         * segment. With times [0, 1, 2] and time 1.5, k is 2 and the result blends rot[1] to
         * rot[2] at 0.5. vecmath's Quat4f.interpolate performs spherical interpolation.
         */
        private boolean interpolateRot(float time, Quat4f res) {
            if (time < times[0] || time > times[times.length - 1]) { return false; };
            int k = 0;
            for (int i = 0; i < times.length; i++) {
                if (time < times[i]) {
                    break;
                }
                k++;
            }
            // At the last keyframe there is no next one to blend towards.
            if (k == times.length) {
                // In CUBICSPLINE data, key i's value sits at 3i + 1, between its in-tangent at 3i
                // and its out-tangent at 3i + 2.
                res.set(interpolation == Interpolation.CUBICSPLINE ? rotValues[(k - 1) * 3 + 1] : rotValues[k - 1]);
                return true;
            }
            switch (interpolation) {
                case LINEAR:
                    res.interpolate(rotValues[k - 1], rotValues[k], (time - times[k - 1]) / (times[k] - times[k - 1]));
                    break;
                case STEP:
                    res.set(rotValues[k - 1]);
                    break;
                case CUBICSPLINE:
                    // Values and tangents are copied into scratch quaternions because the spline
                    // step scales its inputs in place; the keyframe array stays untouched.
                    previousRot.set(rotValues[(k - 1) * 3 + 1]);
                    nextRot.set(rotValues[k * 3 + 1]);
                    outputTangentQuat.set(rotValues[((k - 1) * 3) + 2]);
                    inputTangentQuat.set(rotValues[k * 3]);
                    // glTF spline tangents are per unit time, so each is multiplied by the segment
                    // length before the Hermite blend.
                    float tdiff = times[k] - times[k - 1];
                    inputTangentQuat.scale(tdiff);
                    outputTangentQuat.scale(tdiff);
                    qubicSplineInterpolateQuat(previousRot, outputTangentQuat, nextRot, inputTangentQuat, (time - times[k - 1]) / (times[k] - times[k - 1]), res);
                    break;
            }
            return true;
        }

        /**
         * Hermite blend with basis weights 2t³−3t²+1, t³−2t²+t, −2t³+3t² and t³−t²; at t = 0.5
         * these are 0.5, 0.125, 0.5 and −0.125. The inputs are scaled in place, and the sum is
         * normalized to a unit quaternion.
         */
        private void qubicSplineInterpolateQuat(Quat4f qubic1, Quat4f qubicTangent1, Quat4f qubic2, Quat4f qubicTangent2, float time, Quat4f res) {
            float t = time;
            float t2 = t * t;
            float t3 = t2 * t;

            qubic1.scale(2 * t3 - 3 * t2 + 1);
            qubicTangent1.scale(t3 - 2 * t2 + t);
            qubic2.scale(-2 * t3 + 3 * t2);
            qubicTangent2.scale(t3 - t2);

            res.add(qubic1, qubicTangent1);
            res.add(qubic2);
            res.add(qubicTangent2);
            res.normalize();
        }

        /**
         * Same key search as interpolateRot; LINEAR interpolates component-wise and STEP holds the
         * earlier key's value until the next key time.
         */
        private boolean interpolateVec(float time, Vector3f res) {
            if (time < times[0] || time > times[times.length - 1]) { return false; };
            int k = 0;
            for (int i = 0; i < times.length; i++) {
                if (time < times[i]) {
                    break;
                }
                k++;
            }
            if (k == times.length) {
                // At or after the final key time, the last key's value is used, taken from slot
                // 3(k − 1) + 1 in CUBICSPLINE data.
                res.set(interpolation == Interpolation.CUBICSPLINE ? vectorValues[(k - 1) * 3 + 1] : vectorValues[k - 1]);
                return true;
            }
            switch (interpolation) {
                case LINEAR:
                    res.interpolate(vectorValues[k - 1], vectorValues[k], (time - times[k - 1]) / (times[k] - times[k - 1]));
                    break;
                case STEP:
                    res.set(vectorValues[k - 1]);
                    break;
                case CUBICSPLINE:
                    // Copies into scratch vectors for the same reason as the rotation case:
                    // qubicSplineInterpolateVec scales its inputs in place.
                    previousVec.set(vectorValues[(k - 1) * 3 + 1]);
                    nextVec.set(vectorValues[k * 3 + 1]);
                    outputTangent.set(vectorValues[((k - 1) * 3) + 2]);
                    inputTangent.set(vectorValues[k * 3]);
                    float tdiff = times[k] - times[k - 1];
                    inputTangent.scale(tdiff);
                    outputTangent.scale(tdiff);
                    qubicSplineInterpolateVec(previousVec, outputTangent, nextVec, inputTangent, (time - times[k - 1]) / (times[k] - times[k - 1]), res);
                    break;
            }
            return true;
        }

        /**
         * Same Hermite basis as the quaternion version, without the final normalization.
         */
        private void qubicSplineInterpolateVec(Vector3f qubic1, Vector3f qubicTangent1, Vector3f qubic2, Vector3f qubicTangent2, float time, Vector3f res) {
            float t = time;
            float t2 = t * t;
            float t3 = t2 * t;

            qubic1.scale(2 * t3 - 3 * t2 + 1);
            qubicTangent1.scale(t3 - 2 * t2 + t);
            qubic2.scale(-2 * t3 + 3 * t2);
            qubicTangent2.scale(t3 - t2);

            res.add(qubic1, qubicTangent1);
            res.add(qubic2);
            res.add(qubicTangent2);
        }

        /**
         * Uses the same range check and key search as the other interpolators.
         */
        private boolean interpolateWeights(float time) {
            if (time < times[0] || time > times[times.length - 1]) { return false; };
            int k = 0;
            for (int i = 0; i < times.length; i++) {
                if (time < times[i]) {
                    break;
                }
                k++;
            }
            if (morphMap.containsKey(nodeModel)) {
                // TODO: implement on morph targets
            }
            return true;
        }
    }

    /**
     * Links a joint back to one skinned node and to that node's shared list of primitives.
     */
    private class SkinnedNodeWrapper {
        public SkinnedNodeWrapper(NodeModel nodeModel, List<SkinnedMeshInfo> skinnedMeshInfo) {
            this.nodeModel = nodeModel;
            this.skinnedMeshInfo = skinnedMeshInfo;
        }
        NodeModel nodeModel;
        List<SkinnedMeshInfo> skinnedMeshInfo;
    }
    
    /**
     * Pairs a primitive's raw attribute map, which holds bind-pose POSITION, JOINTS_0 and
     * WEIGHTS_0, with its coordinate-writable geometry.
     */
    private class SkinnedMeshInfo {
        Map<String, Object> meshPrimitiveData;
        GeometryArray geom;
        public SkinnedMeshInfo(Map<String, Object> meshPrimitiveData, GeometryArray geom) {
            this.meshPrimitiveData = meshPrimitiveData;
            this.geom = geom;
        }
    }

    /**
     * Linear blend skinning: each bind-pose vertex is transformed by the weighted sum of joint
     * world transform times inverse bind matrix, then mapped back into the skinned node's local
     * space with the inverse of that node's world transform, so the node's own TransformGroup is
     * not applied twice.
     */
    private void skinMesh(float[] coords, NodeModel nodeModel, int[] joints, float[] weights) {
        if (nodeModel.getSkinModel() == null) {
            return;
        }
        if (nodeModel.getSkinModel().getSkeleton() != null) {
            Logger.getLogger(GlTFLoader.class.getName()).log(Level.WARNING, "Skeleton ignored - result is probably wrong!");
        }

        // JOINTS_0 and WEIGHTS_0 hold four influences per vertex, capped here by the skin's joint
        // count, so a skin with 2 joints reads only the first 2 slots of each vertex.
        int numJoints = Math.min(4, nodeModel.getSkinModel().getJoints().size());
        float[] ibm = new float[16];
        // Loop vars
        Matrix4f m4f1 = new Matrix4f();
        Transform3D t3d = new Transform3D();
        Transform3D t3dl = new Transform3D();
        Transform3D t3di = new Transform3D();
        Matrix4f m4f = new Matrix4f();
        Matrix4f om4f = new Matrix4f();
        Vector4f vv4f = new Vector4f();

        // The skinned node's world transform is its local-to-world transform times its own
        // transform; it is inverted once per call and reused for every vertex.
        nodeMap.get(nodeModel).getLocalToVworld(t3dl);
        nodeMap.get(nodeModel).getTransform(t3d);
        t3dl.mul(t3d);
        t3di.set(t3dl);
        t3di.invert();

        for (int c = 0; c < coords.length; c += 3) {
            vv4f.set(coords[c], coords[c + 1], coords[c + 2], 1);
            m4f.setZero();

            for (int ji = 0; ji < numJoints; ji++) {
                // The influence slot is vertex number times 4 plus ji; since c is a multiple of 3,
                // 4 * c / 3 equals 4 * (c / 3), so c = 6 (vertex 2) and ji = 1 give slot 9.
                int wi = 4 * c / 3 + ji;
                // Influences with zero weight are skipped, avoiding the joint matrix work for
                // them.
                if (weights[wi] != 0) {
                    nodeMap.get(nodeModel.getSkinModel().getJoints().get(joints[wi])).getTransform(t3d); 
                    nodeMap.get(nodeModel.getSkinModel().getJoints().get(joints[wi])).getLocalToVworld(t3dl);
                    // A joint's world matrix is its local-to-world transform times its own local
                    // transform.
                    t3d.mul(t3dl, t3d);
                    t3d.get(m4f1);
                    nodeModel.getSkinModel().getInverseBindMatrix(joints[wi], ibm);
                    om4f.set(ibm);
                    // glTF inverse bind matrices are column-major, so they are transposed after
                    // Matrix4f.set reads them row by row.
                    om4f.transpose();
                    m4f1.mul(om4f);
                    m4f1.mul(weights[wi]);
                    m4f.add(m4f1);
                }
            }
            // The vertex's w of 1 makes the translation parts of both matrices apply.
            m4f.transform(vv4f);
            t3di.transform(vv4f);
            coords[c] = vv4f.x;
            coords[c + 1] = vv4f.y;
            coords[c + 2] = vv4f.z;
        }
    }

    /**
     * Ties a primitive's writable geometry to its glTF morph targets, one map of attribute name to
     * accessor per target.
     */
    private class MorphedMeshInfo {
        GeometryArray geom;
        List<Map<String, AccessorModel>> morphTargets;
        public MorphedMeshInfo(GeometryArray geom, List<Map<String, AccessorModel>> morphTargets) {
            this.geom = geom;
            this.morphTargets = morphTargets;
        }
    }
}
