/*
 * Builds a Java 3D scene graph from a COLLADA document while a SAX parser streams its elements.
 * startElement creates the objects an element needs (geometry wrappers, transform groups, effect
 * appearances, sources) and pushes the element's name and attributes onto two parallel stacks.
 * endElementImpl pops them and fills those objects from the collected text and attributes.
 * References that may point forward in the document, such as geometry, texture, light and node
 * instances, are queued as Runnables and run in endDocument, geometry queue first. The finished
 * scene is left in rootBG, under a transform that corrects the up axis and unit scale, with named
 * nodes registered in namedObjects.
 */
package no.zenriro.hvrc.utils.j3d.collada;

import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ArrayUtils;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.IndexedLineStripArray;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PointLight;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.SpotLight;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler for the Collada file format used by {@link SAXLoader} to dispatch
 * events while parsing Collada files.
 */
public class ColladaHandler extends DefaultHandler {

    /**
     * Check if the system we are currently running on suports automatic
     * generation of mip maps.
     */
    static boolean isTextureAutoMipMapGenerationAvailable() {
        // The answer is cached in a static field, so the Canvas3D query below runs at most once
        // per JVM unless the query leaves it null.
        if (isTextureAutoMipMapGenerationAvailable != null) {
            return isTextureAutoMipMapGenerationAvailable;
        }

        // The property map is static and shared by every handler; creating a Canvas3D needs the
        // preferred graphics configuration of the running display.
        if (c3dMap == null) {
            c3dMap = new Canvas3D(
                    SimpleUniverse.getPreferredConfiguration()).queryProperties();
        }

        if (c3dMap != null) {
            // The map value is cast to Boolean; when the key is absent the result falls back to
            // false instead of staying null.
            isTextureAutoMipMapGenerationAvailable = (Boolean) c3dMap.get("textureAutoMipMapGenerationAvailable");
            if (isTextureAutoMipMapGenerationAvailable == null) {
                isTextureAutoMipMapGenerationAvailable = false;
            }
        }
        return isTextureAutoMipMapGenerationAvailable;
    }

    /**
     * Base path used for finding the DAE.
     */
    final String base;

    /**
     * The loader settings.
     */
    final EnumSet<SAXLoader.Settings> settings;

    /**
     * Maps base location and relative path to an URL.
     */
    private BiFunction<String, String, URL> basePathToUrl;

    /**
     * List of Runnables that should be run as post processing steps after the
     * geometries have been loaded, but before the nodes are processed.
     */
    final Collection<Runnable> postProcessGeometry = new ArrayList<Runnable>();

    /**
     * List of Runnables that should be run as post processing steps after the
     * nodes have been loaded.
     */
    final Collection<Runnable> postProcess = new ArrayList<Runnable>();

    /**
     * Replaced at every startElement, so at an end tag it holds only the text since the most
     * recent start tag, which for a leaf element is its full content.
     */
    StringBuilder characters = new StringBuilder();
    /**
     * The two stacks move together: entry i of parentNames and entry i of attributesStack describe
     * the same open element, so after a pop their peeks give the parent's name and attributes.
     */
    final Stack<String> parentNames = new Stack<String>();
    final Stack<Map<String, String>> attributesStack = new Stack<Map<String, String>>();

    /**
     * The geometry primitive currently being parsed.
     */
    GeometryWrapper currentGeometryWrapper = new GeometryWrapper();

    /**
     * Map of the data sources.
     */
    final Map<String, Source> sources = new HashMap<String, Source>();
    /**
     * The source element being filled; the float_array, accessor and param end tags all write into
     * this object.
     */
    Source source = null;

    /**
     * The loaded geometries; geometry ID -> geometry data.
     */
    final Map<String, Collection<GeometryWrapper>> namedGeometries = new HashMap<String, Collection<GeometryWrapper>>();
    /**
     * The same list object is stored in namedGeometries at the geometry start tag, so primitives
     * added to it later appear under that geometry ID.
     */
    Collection<GeometryWrapper> geometries = new ArrayList<GeometryWrapper>();

    /**
     * Map each loaded Geometry instance to a material name
     */
    final Map<GeometryWrapper, String> geometryMaterialMap = new HashMap<GeometryWrapper, String>();

    /**
     * Non-null only while inside a visual_scene; top-level nodes closed outside one, as in
     * library_nodes, are not attached to any group but are still registered by name and ID.
     */
    Group visualScene = null;
    final Map<String, Group> visualSceneMap = new HashMap<String, Group>();

    /**
     * Set when instance_visual_scene inside scene ends; stays null if the document has no such
     * element.
     */
    BranchGroup rootBG = null;

    /**
     * The loaded objects.
     */
    final Hashtable namedObjects = new Hashtable();
    /**
     * Name to group for nodes declared under library_nodes; it is inverted to group to name when
     * instance_node clones are made, so each clone can be registered under its source node's name.
     */
    final Hashtable namedObjectsInLibraryNodes = new Hashtable();

    /**
     * One TransformGroup per open node element; transform elements modify the top entry and
     * instance elements attach their content to it.
     */
    final Stack<TransformGroup> nodeStack = new Stack<TransformGroup>();

    /**
     * Material ID to effect ID, with the leading '#' of the instance_effect URL removed.
     */
    final Map<String, String> materialEffectMap = new HashMap<String, String>();
    /**
     * Material ID to the material element's own attributes, read later to find the material's
     * name.
     */
    final Map<String, Map<String, String>> materialAttributesMap = new HashMap<String, Map<String, String>>();
    /**
     * Replaced at each instance_geometry or instance_controller start so that each queued geometry
     * Runnable fills its own group.
     */
    BranchGroup instanceGeometry = new BranchGroup();

    /**
     * Effect ID to the appearance built from its profile_COMMON; effectAppearance is the one that
     * color, float and texture end tags are currently changing.
     */
    final Map<String, AppearanceWrapper> effectMap = new HashMap<String, AppearanceWrapper>();
    AppearanceWrapper effectAppearance;

    /**
     * Map of Texture by image symbol.
     */
    final Map<String, Texture> imageLibrary = new HashMap<String, Texture>();

    final Map<String, Texture> effectsLibrary = new HashMap<String, Texture>();

    /**
     * Map a surface's name (ID from effect) to the name of an image (image ID
     * from library_images).
     */
    final Map<String, String> surfaceMap = new HashMap<String, String>();

    /**
     * Sampler sid to a map of the sampler2D's child element names and their texts, for example
     * "source" mapped to a surface sid.
     */
    final Map<String, Map<String, String>> samplerMap = new HashMap<String, Map<String, String>>();
    /**
     * Holds the text of the most recent init_from; the image and surface end tags read it, since
     * their init_from child closes before they do.
     */
    String initFrom = "";
    Map<String, String> sampler2DAttributes;

    /* Meta data about the Collada file. */
    String authoringTool = "";
    /**
     * Defaults used when the asset section has no up_axis or unit element.
     */
    String upAxis = "Y_UP";
    float unitMeter = 1.0f;

    /**
     * Named nodes; maps node ID to Group object.
     */
    final Map<String, Group> nodeMap = new HashMap<String, Group>();

    /**
     * Nodes that have the instance_node element: map node to the URL of the
     * instance_node.
     */
    final Map<TransformGroup, String> instanceNodes = new HashMap<TransformGroup, String>();

    /**
     * A fresh list per instance element, so each queued geometry Runnable keeps the
     * instance_material entries of its own instance.
     */
    Collection<InstanceMaterial> instanceMaterials = new ArrayList<InstanceMaterial>();
    InstanceMaterial currentInstanceMaterial;

    /**
     * Light ID to the Light built from it; currentLight is created when the color inside the light
     * type closes and then adjusted by attenuation, falloff and exponent end tags.
     */
    final Map<String, Light> lightsLibrary = new HashMap<String, Light>();
    Light currentLight;
    /**
     * ID of the light element being parsed, used as the lightsLibrary key when it closes.
     */
    String lightId = "";

    /**
     * Vertices ID to a map from input semantic (POSITION, NORMAL, and so on) to the packed floats
     * of its source.
     */
    final Map<String, Vertices> vertices = new HashMap<String, Vertices>();

    /**
     * ID of the controller being parsed, so the skin element inside it can be recorded against it.
     */
    private String currentControllerId = "";

    /**
     * Map a controller's name to the name of a skin geometry.
     */
    final Map<String, String> controllerSkinMap = new HashMap<String, String>();

    /**
     * Transparency state of the current effect: reset at each profile_COMMON start and combined at
     * its end by createTransparencyAttributes.
     */
    String opaque;
    float[] opaqueColor;
    Float transparency = null;

    /**
     * Initialize.
     */
    ColladaHandler(String base, EnumSet<SAXLoader.Settings> settings, BiFunction<String, String, URL> basePathToUrl) {
        // The base location is passed with each relative image path to basePathToUrl when textures
        // are loaded.
        this.base = base;
        this.settings = settings;
        this.basePathToUrl = basePathToUrl;
    }

    /**
     * Only sets up containers; the values arrive in endElementImpl. The attributes are pushed only
     * after the dispatch, so inside it attributesStack.peek() still gives the parent element's
     * attributes.
     */
    @Override
    public void startElement(final String uri,
                             final String localName,
                             final String name,
                             final Attributes atts) {

        // Keys are local attribute names, as built by toMap.
        Map attribs = toMap(atts);
        String parentName = (parentNames.size() == 0) ? "" : parentNames.peek();
        // Fresh buffer per element so text from an earlier sibling does not leak into this
        // element's content.
        characters = new StringBuilder();

        if ("geometry".equals(name)) {
            geometries = new ArrayList();
            namedGeometries.put((String) attribs.get("id"), geometries);

        } else if ("lines".equals(name)
                   || "linestrips".equals(name)
                   || "polygons".equals(name)
                   || "polylist".equals(name)
                   || "triangles".equals(name)
                   || "trifans".equals(name)
                   || "tristrips".equals(name)) {
            // The element name is kept so createGeometry can later choose between line and mesh
            // building and the right mesh type.
            currentGeometryWrapper = new GeometryWrapper();
            currentGeometryWrapper.name = name;
            geometries.add(currentGeometryWrapper);
            // The primitive's material symbol, which may be null, is later matched against
            // instance_material symbols.
            geometryMaterialMap.put(currentGeometryWrapper, (String) attribs.get("material"));

        } else if ("visual_scene".equals(name)) {
            visualScene = SGUtils.createBranchGroup();

        } else if ("node".equals(name)) {
            // The new group starts with an identity transform; matrix, rotate, scale, translate
            // and lookat children combine into it.
            nodeStack.push(new TransformGroup());

        } else if ("instance_geometry".equals(name)
                   || "instance_controller".equals(name)) {
            // New objects per instance, because the queued Runnable captures these references and
            // fills the group only at document end.
            instanceGeometry = new BranchGroup();
            instanceMaterials = new ArrayList();

        } else if ("instance_material".equals(name)) {
            currentInstanceMaterial = new InstanceMaterial();
            currentInstanceMaterial.attribs = attribs;
            instanceMaterials.add(currentInstanceMaterial);

        } else if ("bind_vertex_input".equals(name) && "instance_material".equals(parentName)) {
            // These bindings map an effect's texcoord semantic to a texture coordinate set in
            // getSetForSemantic.
            currentInstanceMaterial.bind_vertex_input.add(attribs);

        } else if ("profile_COMMON".equals(name) && "effect".equals(parentName)) {
            // All four colors start black with shininess 64; color and shininess end tags inside
            // the effect overwrite them.
            Material material = new Material(
                    new Color3f(), new Color3f(), new Color3f(), new Color3f(), 64.0f);

            effectAppearance = new AppearanceWrapper();
            effectAppearance.app.setMaterial(material);
            effectAppearance.app.setColoringAttributes(
                    new ColoringAttributes(new Color3f(), ColoringAttributes.SHADE_GOURAUD));

            // The profile_COMMON attributes are not pushed yet, so the peek returns the enclosing
            // effect element and its ID keys the appearance.
            effectMap.put(attributesStack.peek().get("id"), effectAppearance);

            /* Reset transparency. */
            transparency = null;
            // Cleared together so one effect's transparency settings never carry into the next
            // effect.
            opaque = null;
            opaqueColor = null;

        } else if ("constant".equals(name)) {
            // In a constant effect the material is removed when constant closes, so only the
            // ColoringAttributes color, set later from emission, tints the shape.
            effectAppearance.app.setColoringAttributes(
                    new ColoringAttributes(new Color3f(0, 0, 0), ColoringAttributes.SHADE_GOURAUD));

        } else if ("source".equals(name)) {
            source = new Source();
            // Registered under its ID at once; the inputs that refer to it close after the source
            // does, by which point its data is complete.
            sources.put((String) attribs.get("id"), source);

        } else if ("light".equals(name)) {
            lightId = (String) attribs.get("id");

        } else if ("sampler2D".equals(name)) {
            // A new map per sampler2D; its child end tags fill it and the sampler2D end stores it
            // in samplerMap.
            sampler2DAttributes = new HashMap();

        } else if ("vertices".equals(name)) {
            vertices.put((String) attribs.get("id"), new Vertices());

        } else if ("controller".equals(name)) {
            // Remembered so the nested skin element can be recorded against this controller.
            currentControllerId = (String) attribs.get("id");

        } else if ("skin".equals(name) && "controller".equals(parentName)) {
            // The stored skin source still carries its leading '#', which is stripped when the
            // controller is instanced.
            controllerSkinMap.put(currentControllerId, (String) attribs.get("source"));

        }

        attributesStack.push(attribs);
        parentNames.push(name);
    }

    @Override
    public void characters(final char[] chars,
                           final int start,
                           final int length) throws SAXException {
        // SAX may deliver one element's text in several chunks, so they are appended instead of
        // replacing the buffer.
        characters.append(chars, start, length);
    }

    @Override
    public void endElement(final String uri, final String localName, final String name) {
        // Any exception while handling an end tag is reported with the open element path and
        // parsing continues with the next element.
        try {
            endElementImpl(uri, localName, name);

        } catch (Exception e) {
            System.err.println(e.getMessage() + " error in " + name + " " + attributesStack.peek());
            for (int i = 0; i < parentNames.size(); i++) {
                System.err.println(parentNames.get(i) + " " + attributesStack.get(i));
            }
            System.err.println(name);
            e.printStackTrace();
        }
    }

    /**
     * The pops come first, so parentName and attributesStack.peek() refer to the enclosing
     * element, while atts holds this element's own attributes. The chain is tested in order and
     * the first match wins, so narrow cases such as a color under transparent must stay ahead of
     * the general color case.
     */
    public void endElementImpl(final String uri, final String localName, final String name) {
        parentNames.pop();
        String parentName = (parentNames.size() == 0) ? "" : parentNames.peek();
        Map atts = attributesStack.pop();

        // Kept outside the else-if chain so every init_from end updates initFrom regardless of the
        // branches below.
        if ("init_from".equals(name)) {
            initFrom = characters.toString().trim();
        }

        if ("up_axis".equals(name)) {
            upAxis = getText();

        } else if ("unit".equals(name)) {
            if (atts.get("meter") != null) {
                // The meter attribute is optional; without it unitMeter keeps its previous value.
                unitMeter = Float.parseFloat((String) atts.get("meter"));
            }

        } else if ("authoring_tool".equals(name)) {
            authoringTool = getText();

        } else if ("instance_effect".equals(name) && "material".equals(parentName)) {
            // The peek gives the enclosing material element, whose ID and attributes are recorded.
            String materialId = attributesStack.peek().get("id");
            materialEffectMap.put(materialId, ((String) atts.get("url")).substring(1));
            materialAttributesMap.put(materialId, (Map.class.cast(attributesStack.peek())));

        } else if ("float".equals(name) && "shininess".equals(parentName)) {
            // Replaces the default shininess of 64 set at profile_COMMON start.
            effectAppearance.app.getMaterial().setShininess(parseFloats()[0]);

        } else if ("float".equals(name) && "transparency".equals(parentName)) {
            transparency = parseFloats()[0];

        } else if ("transparent".equals(name)) {
            // When the opaque attribute is absent the A_ONE mode is assumed.
            opaque = (String) atts.get("opaque");
            if (opaque == null) {
                opaque = "A_ONE";
            }

        } else if ("color".equals(name) && "transparent".equals(parentName)) {
            // createTransparencyAttributes reads index 3 of this array as alpha, so it expects
            // four components.
            opaqueColor = parseFloats();

        } else if ("double_sided".equals(name) && parentNames.contains("profile_COMMON") && "1".equals(getText())) {
            // Matches when any enclosing element is profile_COMMON and the text is exactly "1";
            // back-face culling is then switched off for the effect.
            PolygonAttributes polygonAttributes = new PolygonAttributes();
            polygonAttributes.setCullFace(PolygonAttributes.CULL_NONE);
            effectAppearance.app.setPolygonAttributes(polygonAttributes);

        } else if ("color".equals(name)) {
            // A color inside profile_COMMON configures the current effect; any other color is
            // taken as a light color.
            if (parentNames.contains("profile_COMMON")) {
                if (parentNames.contains("constant")) { // TODO kan ikke sjekke om den ligger ut den...
                    if ("emission".equals(parentName)) { // TODO kvfor bare denne?
                        effectAppearance.app.setColoringAttributes(
                                new ColoringAttributes(parseColor3f(), ColoringAttributes.SHADE_GOURAUD));
                    }

                } else if ("emission".equals(parentName)) {
                    effectAppearance.app.getMaterial().setEmissiveColor(parseColor3f());

                } else if ("ambient".equals(parentName)) {
                    effectAppearance.app.getMaterial().setAmbientColor(parseColor3f());

                } else if ("specular".equals(parentName)) {
                    effectAppearance.app.getMaterial().setSpecularColor(parseColor3f());

                } else if ("diffuse".equals(parentName)) {
                    effectAppearance.app.getMaterial().setDiffuseColor(parseColor3f());
                }

            } else {
                if ("ambient".equals(parentName)) {
                    // The light object is only created here, so attenuation, falloff and exponent
                    // elements must close after the light's color or they act on another or null
                    // light.
                    currentLight = new AmbientLight(parseColor3f());

                } else if ("directional".equals(parentName)) {
                    // The direction points down local -Z; the enclosing node's transform gives the
                    // actual orientation.
                    currentLight = new DirectionalLight(parseColor3f(), new Vec3(0f, 0f, -1f));

                } else if ("point".equals(parentName)) {
                    currentLight = new PointLight();
                    ((PointLight) currentLight).setColor(parseColor3f());

                } else if ("spot".equals(parentName)) {
                    currentLight = new SpotLight();
                    ((SpotLight) currentLight).setColor(parseColor3f());
                }
            }

        } else if ("constant".equals(name)) {
            // Dropping the material turns lighting off for this appearance, leaving
            // ColoringAttributes as the color source.
            effectAppearance.app.setMaterial(null);

        } else if ("constant_attenuation".equals(name) && ("point".equals(parentName) || "spot".equals(parentName))) {
            // Indices 0, 1 and 2 select the constant, linear and quadratic terms of the
            // attenuation tuple; the cast in setAttenuation covers spot lights too, as SpotLight
            // extends PointLight.
            setAttenuation(0);

        } else if ("linear_attenuation".equals(name) && ("point".equals(parentName) || "spot".equals(parentName))) {
            setAttenuation(1);

        } else if ("quadratic_attenuation".equals(name) && ("point".equals(parentName) || "spot".equals(parentName))) {
            setAttenuation(2);

        } else if ("falloff_angle".equals(name) && "spot".equals(parentName)) {
            // The angle is read as a full cone angle in degrees and halved into Java 3D's spread
            // angle in radians, for example 90 becomes 45 degrees, about 0.785.
            float radians = (float) Math.toRadians(parseFloats()[0] / 2f);
            ((SpotLight) currentLight).setSpreadAngle(radians);

        } else if ("exponent".equals(name) && "spot".equals(parentName)) {
            ((SpotLight) currentLight).setConcentration(parseFloats()[0]);

        } else if ("light".equals(name)) {
            // Lights get an infinite influence region, so they light everything regardless of
            // distance.
            currentLight.setInfluencingBounds(SGUtils.infiniteSphere);
            lightsLibrary.put(lightId, currentLight);

        } else if ("texture".equals(name) && "diffuse".equals(parentName)) {
            // Binding is deferred, since the image or sampler the texture names may be defined
            // later in the document.
            setTextureLater(effectAppearance, atts);

        } else if ("image".equals(name)) {
            // The image is loaded when it closes, from the init_from text read just before; a
            // failed load stores null.
            imageLibrary.put((String) atts.get("id"),
                    loadTexture(base, this.initFrom, settings.contains(SAXLoader.Settings.GENERATE_MIPMAPS), false, basePathToUrl));

        } else if ("surface".equals(name) && "newparam".equals(parentName)) {
            // The peek gives the enclosing newparam's sid, which maps to the image ID from
            // init_from.
            String sid = attributesStack.peek().get("sid");
            surfaceMap.put(sid, initFrom);

        } else if ("sampler2D".equals(name) && "newparam".equals(parentName)) {
            String sid = attributesStack.peek().get("sid");
            samplerMap.put(sid, sampler2DAttributes);

        } else if ("sampler2D".equals(parentName)) {
            // Records each sampler2D child as name to text, for example source to a surface sid.
            sampler2DAttributes.put(name, getText());

        } else if ("profile_COMMON".equals(name) && "effect".equals(parentName)) {
            // Combines the transparency pieces gathered inside this profile; a null result removes
            // any TransparencyAttributes.
            effectAppearance.app.setTransparencyAttributes(createTransparencyAttributes());

        } else if ("vcount".equals(name)) {
            // The vertex counts per polygon replace the strip counts in createMeshGeometry for
            // polylist.
            currentGeometryWrapper.vcount = parseInts();

        } else if ("float_array".equals(name) && "source".equals(parentName)) {
            // count starts as the raw array length; an accessor closing later overwrites it with
            // the element count.
            source.data = parseFloats();
            source.count = source.data.length;

        } else if ("accessor".equals(name) && "technique_common".equals(parentName)) {
            // offset defaults to 0 and stride to 1 when the accessor omits them.
            source.count = Integer.parseInt((String) atts.get("count"));
            source.offset = parseInt((String) atts.get("offset"), 0);
            source.stride = parseInt((String) atts.get("stride"), 1);

        } else if ("param".equals(name) && "accessor".equals(parentName)) {
            // A param without a name is added as null; toFloats skips such params when packing.
            source.params.add((String) atts.get("name"));

        } else if ("p".equals(name)) {
            // Each p element becomes one entry; polygons and strip types may have many, and
            // createMeshGeometry counts vertices per entry.
            currentGeometryWrapper.ps.add(parseInts());

        } else if ("input".equals(name) && "vertices".equals(parentName)) {
            // The peek gives the enclosing vertices element, and its source is packed before being
            // stored under the input's semantic.
            Vertices vertices = this.vertices.get(attributesStack.peek().get("id"));
            float[] floats = sources.get(((String) atts.get("source")).substring(1)).toFloats();
            vertices.semanticSourceMap.put((String) atts.get("semantic"), floats);

        } else if ("input".equals(name) && (
                "polylist".equals(parentName) || "triangles".equals(parentName)
                || "trifans".equals(parentName) || "tristrips".equals(parentName)
                || "polygons".equals(parentName) || "lines".equals(parentName)
                || "linestrips".equals(parentName))) {

            // Inputs that share an offset share an index column, so the column count is the
            // highest offset plus one; offsets 0, 1 and 2 give 3.
            int offset = Integer.parseInt((String) atts.get("offset"));
            currentGeometryWrapper.numInputs = Math.max(offset + 1, currentGeometryWrapper.numInputs);

            String sourceId = ((String) atts.get("source")).substring(1);
            String semantic = (String) atts.get("semantic");

            // A VERTEX input stands for all inputs of its vertices element, which then use
            // VERTEX's own index column.
            if ("VERTEX".equals(semantic)) {
                Vertices vertices = this.vertices.get(sourceId);
                currentGeometryWrapper.positions = vertices.semanticSourceMap.get("POSITION");
                currentGeometryWrapper.positionsOffset = offset;

                if (vertices.semanticSourceMap.get("TEXCOORD") != null) {
                    currentGeometryWrapper.texcoordsList.add(
                            new Texcoord(vertices.semanticSourceMap.get("TEXCOORD"), offset, null));
                }

                if (vertices.semanticSourceMap.get("NORMAL") != null) {
                    currentGeometryWrapper.normals = vertices.semanticSourceMap.get("NORMAL");
                    currentGeometryWrapper.normalOffset = offset;
                }

                if (vertices.semanticSourceMap.get("COLOR") != null) {
                    currentGeometryWrapper.colors = vertices.semanticSourceMap.get("COLOR");
                    currentGeometryWrapper.colorOffset = offset;
                }

            } else if ("NORMAL".equals(semantic)) {
                // Explicit inputs override any normals or colors brought in through VERTEX.
                currentGeometryWrapper.normals = sources.get(sourceId).toFloats();
                currentGeometryWrapper.normalOffset = offset;

            } else if ("TEXCOORD".equals(semantic)) {
                // The set attribute, possibly null, lets createGeometry pick the coordinates an
                // effect's binding asks for.
                currentGeometryWrapper.texcoordsList.add(
                        new Texcoord(sources.get(sourceId).toFloats(), offset, (String) atts.get("set")));

            } else if ("COLOR".equals(semantic)) {
                // The source stride decides between three and four color components, for example 4
                // for RGBA.
                currentGeometryWrapper.colorFormat = sources.get(sourceId).stride;
                currentGeometryWrapper.colors = sources.get(sourceId).toFloats();
                currentGeometryWrapper.colorOffset = offset;
            }

        } else if ("lookat".equals(name)) {
            // Nine floats: eye position, target point and up vector.
            float[] fs = parseFloats();
            transform(new Mat4()
                    .lookAt(new Vec3(fs[0], fs[1], fs[2]),
                            new Vec3(fs[3], fs[4], fs[5]),
                            new Vec3(fs[6], fs[7], fs[8])));

        } else if ("matrix".equals(name)) {
            // A matrix element carries 16 floats, passed directly to Mat4.
            transform(new Mat4(parseFloats()));

        } else if ("rotate".equals(name)) {
            float[] fs = parseFloats();
            // Axis x, y, z followed by the angle, which is converted from degrees to radians.
            transform(Mat4.fromAxisAngle(new AxisAngle4d(
                    fs[0], fs[1], fs[2], Math.toRadians(fs[3]))));

        } else if ("scale".equals(name)) {
            transform(new Mat4().scale(new Vec3(parseFloats())));

        } else if ("scew".equals(name)) {
            System.out.println("Warning: scew not implemented");

        } else if ("translate".equals(name)) {
            transform(Mat4.fromTranslation(new Vec3(parseFloats())));

        } else if ("instance_geometry".equals(name)) {
            // The supplier strips the leading '#' but is only evaluated when the queued Runnable
            // runs, after every geometry has been read.
            instanceGeometryLater(instanceGeometry, instanceMaterials, () -> ((String) atts.get("url")).substring(1));
            // The group is attached now while still empty; the geometry Runnable fills it at
            // document end, before node clones are made.
            nodeStack.peek().addChild(instanceGeometry);

        } else if ("instance_controller".equals(name)) {
            instanceGeometryLater(instanceGeometry, instanceMaterials, () ->
            {
                // The controller maps to its skin source, whose '#' is stripped; without a
                // recorded skin the supplier yields null.
                String skinId = controllerSkinMap.get(((String) atts.get("url")).substring(1));
                return skinId != null ? skinId.substring(1) : null;
            });
            nodeStack.peek().addChild(instanceGeometry);

        } else if ("instance_light".equals(name)) {
            // Queued so that lights declared later in the document can still be found.
            instanceLightLater(nodeStack.peek(), (String) atts.get("url"));

        } else if ("node".equals(name)) {
            // A finished node goes into its parent node, or into the visual scene when it is
            // outermost.
            TransformGroup group = nodeStack.pop();
            if (nodeStack.size() == 0) {
                if (visualScene != null) {
                    visualScene.addChild(group);
                }
            } else {
                nodeStack.peek().addChild(group);
            }

            if (atts.get("name") != null) {
                // Names under library_nodes are kept apart, so only scene nodes and registered
                // clones appear in namedObjects.
                if (parentNames.contains("library_nodes")) {
                    namedObjectsInLibraryNodes.put(atts.get("name"), group);
                } else {
                    namedObjects.put(atts.get("name"), group);
                }
            }

            if (atts.get("id") != null) {
                // IDs let instance_node URLs find the node for cloning.
                nodeMap.put((String) atts.get("id"), group);
            }

        } else if ("instance_node".equals(name)) {
            // Inside a visual scene the referenced node is cloned at document end; inside a
            // library node the reference is recorded and resolved when that library node is itself
            // cloned.
            TransformGroup group = nodeStack.peek();
            if (parentNames.contains("visual_scene")) {
                instanceNodeFromVisualSceneLater(group, (String) atts.get("url"));
            } else {
                instanceNodes.put(group, (String) atts.get("url"));
            }

        } else if ("visual_scene".equals(name)) {
            // The scene becomes reachable by ID for instance_visual_scene and is then cleared.
            visualSceneMap.put((String) atts.get("id"), visualScene);
            visualScene = null;

        } else if ("instance_visual_scene".equals(name) && "scene".equals(parentName)) {
            // X_UP rotates a quarter turn about Z; Z_UP applies a half turn about Y and then a
            // minus quarter turn about X; Y_UP needs no rotation. The unit scale follows, for
            // example 0.01 for a file in centimetres.
            Mat4 mat = new Mat4();
            if ("X_UP".equals(upAxis)) {
                mat.rotateEuler(0.0f, 0.0f, (float) Math.PI / 2);
            } else if ("Z_UP".equals(upAxis)) {
                mat.rotateEulerDeg(0.0f, 180.0f, 0.0f);
                mat.rotateEuler(-(float) Math.PI / 2, 0.0f, 0.0f);
            }
            mat.scale(unitMeter);
            // The URL's '#' is stripped to look up the scene; the corrected transform is wrapped
            // in a BranchGroup that becomes the result.
            rootBG = SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(mat, visualSceneMap.get(((String) atts.get("url")).substring(1))));

        } else if ("light".equals(name)) {
        }
    }

    @Override
    public void endDocument() {
        // Geometry Runnables must finish first, so instance groups already hold their shapes when
        // node clones, textures and lights are processed.
        postProcess(postProcessGeometry);
        postProcess(postProcess);
    }

    private void postProcess(Collection<Runnable> runnables) {
        for (Runnable runnable : runnables) {
            runnable.run();
        }
        // Clearing stops the Runnables from running twice if endDocument is called again.
        runnables.clear();
    }

    /**
     * Load texture from file.
     */
    public static Texture loadTexture(String base,
                                      String file,
                                      boolean generateMipMaps,
                                      boolean yUp) {
        // Same as the overload below, using the loader's default mapping from base and relative
        // path to URL.
        return loadTexture(base, file, generateMipMaps, yUp, SAXLoader.DEFAULT_BASE_PATH_TO_URL);
    }

    /**
     * Load texture from file.
     */
    public static Texture loadTexture(String base,
                                      String file,
                                      boolean generateMipMaps,
                                      boolean yUp,
                                      BiFunction<String, String, URL> basePathToUrl) {
        // Mipmaps are built by TextureLoader only when they are requested and the graphics system
        // cannot generate them automatically.
        int flags = 0;
        if (generateMipMaps && !isTextureAutoMipMapGenerationAvailable()) {
            flags |= TextureLoader.GENERATE_MIPMAP;
        }

        if (yUp) {
            flags |= TextureLoader.Y_UP;
        }

        Texture texture = null;
        // Files are told apart only by a case-insensitive .tga suffix; all other formats go
        // through ImageIO.
        if (file.toLowerCase().endsWith(".tga")) {
            try {
                TargaLoader tgaLoader = new TargaLoader();
                tgaLoader.loadTarga(basePathToUrl.apply(base, file).openStream());
                // The pixel array is copied into an image whose type carries alpha only when the
                // Targa data has it; the width serves as the scanline stride.
                int imageType = tgaLoader.hasAlpha()
                        ? BufferedImage.TYPE_INT_ARGB
                        : BufferedImage.TYPE_INT_RGB;
                BufferedImage image = new BufferedImage(
                        tgaLoader.getWidth(), tgaLoader.getHeight(), imageType);
                image.setRGB(0, 0, tgaLoader.getWidth(), tgaLoader.getHeight(),
                        tgaLoader.getData(), 0, tgaLoader.getWidth());
                texture = new org.jogamp.java3d.utils.image.TextureLoader(image, flags).getTexture();

            } catch (Exception e) {
                // On any failure the texture stays null and the caller stores null.
                System.err.println("ColladaHandler failed to load texture: " + file + ". " + e.getMessage());
            }

        } else {
            try {
                BufferedImage image = ImageIO.read(basePathToUrl.apply(base, file));
                /* TODO Use ImageType instead of string version. Pay to make sure
                 * this works with all current formats and possible future ones. */
                boolean isTransparent = isTransparent(image);
                // RGBA is chosen only if at least one pixel is not fully opaque, so an alpha image
                // that is entirely opaque loads as RGB.
                texture = new org.jogamp.java3d.utils.image.TextureLoader(image, isTransparent ? "RGBA" : "RGB", flags).getTexture();

            } catch (Exception e) {
                System.err.println("ColladaHandler failed to load texture: " + file + ". " + e.getMessage());
                System.err.println("  " + basePathToUrl.apply(base, file));
            }
        }

        // A null texture is returned unchanged, so callers must accept null.
        if (texture != null) {
            /* Set min filter when mipmaps are requested. */
            if (generateMipMaps) {
                texture.setMinFilter(Texture.NICEST);
            }

            /* Upgrade mag filter. */
            texture.setMagFilter(Texture.NICEST);

            /* Enable texture. */
            texture.setEnable(true);
        }

        return texture;
    }

    /* Check if image is transparent. */
    static boolean isTransparent(BufferedImage image) {
        try {
            ColorModel cModel = image.getColorModel();
            SampleModel sModel = image.getSampleModel();
            DataBuffer dBuffer = image.getRaster().getDataBuffer();

            if (cModel.hasAlpha() && cModel.getTransparency() != Transparency.OPAQUE) {
                for (int x = 0; x < image.getWidth(); x++) {
                    for (int y = 0; y < image.getHeight(); y++) {
                        if (cModel.getAlpha(sModel.getDataElements(x, y, null, dBuffer)) != 255) {
                            // Force to dispose the stream and free the resource
                            image.flush();
                            return true;
                        }
                    }
                }
            }
        } catch (IllegalStateException e) {
        }

        image.flush();
        return false;
    }

    /**
     * Set the texture to an appearance (or material) later, now.
     *
     * @param appearance the appearance that gets the texture
     * @param atts info with the name of the texture
     */
    private void setTextureLater(final AppearanceWrapper appearance, final Map atts) {
        // Stored during parsing, so instanceGeometryLater can read the texture's texcoord
        // attribute even before this Runnable runs.
        appearance.attribs = atts;

        // Queued in postProcess, which runs after every image, surface and sampler has been read.
        postProcess.add(() ->
        {
            /* Fetch texture. */
            String textureId = (String) atts.get("texture");
            // The texture attribute is tried first as an image ID, then as a sampler sid: the
            // sampler's source gives a surface sid, and surfaceMap gives the image ID, for example
            // sampler to surface to img1.
            Texture texture = imageLibrary.get(textureId);
            if (texture == null) {
                Map samplerAttributes = samplerMap.get(textureId);
                if (samplerAttributes != null) {
                    texture = imageLibrary.get(surfaceMap.get(samplerAttributes.get("source")));
                }
            }

            /* Apply texture. */
            Appearance app = appearance.app;
            app.setTexture(texture);
            // The base color is set to white so MODULATE shows the texture's own colors.
            if (app.getMaterial() != null) {
                app.getMaterial().setDiffuseColor(new Color3f(1, 1, 1));
            } else if (app.getColoringAttributes() != null) {
                app.setColoringAttributes(new ColoringAttributes(new Color3f(1, 1, 1), ColoringAttributes.SHADE_GOURAUD));
            }

            TextureAttributes ta = new TextureAttributes();
            ta.setTextureMode(TextureAttributes.MODULATE);
            app.setTextureAttributes(ta);

            /* Apply texture to transparency? */
            if (texture != null) {
                // Textures whose format carries alpha switch the appearance to blended
                // transparency, keeping any transparency value already set.
                int format = texture.getFormat();
                boolean textureHasAlpha = format == Texture.ALPHA
                                          || format == Texture.LUMINANCE_ALPHA
                                          || format == Texture.RGBA;

                if (textureHasAlpha) {
                    TransparencyAttributes transparencyAttributes = app.getTransparencyAttributes();
                    if (transparencyAttributes == null) {
                        app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0));
                    } else {
                        transparencyAttributes.setTransparencyMode(TransparencyAttributes.BLENDED);
                    }
                }
            }
        });
    }

    /**
     * Instance node from visual_scene later, i.e. after the nodes are loaded.
     *
     * @param group the destination node
     * @param url URL to source noes
     */
    private void instanceNodeFromVisualSceneLater(final TransformGroup group, final String url) {
        // The node to name map is built inside the Runnable, so it reflects every library node
        // read by document end.
        postProcess.add(() ->
        {
            Hashtable<Object, String> h = new Hashtable();
            for (Object o : namedObjectsInLibraryNodes.keySet()) {
                h.put(namedObjectsInLibraryNodes.get(o), (String) o);
            }
            group.addChild(cloneRecursive(url, h));
        });
    }

    /**
     * Clones the node whose ID follows the '#' in url, then pairs source and clone nodes by their
     * position in the two traversal arrays. Names from h are registered uniquely: if wheel is
     * taken the clone becomes wheel_1, then wheel_2. Nested instance_node references are cloned
     * recursively into the matching cloned group.
     */
    private Node cloneRecursive(String url, Hashtable h) {
        /* Clone source node. */
        Group group = nodeMap.get(url.substring(1));
        // The second argument allows references that point outside the cloned subtree.
        Node clone = group.cloneTree(false, true);

        /* Match up original and cloned Java 3D nodes. */
        Node[] javaNodes = SGUtils.getNodesByType(group, Node.class);
        Node[] cloneJavaNodes = SGUtils.getNodesByType(clone, Node.class);

        /* Handle nodes. */
        if (javaNodes.length == cloneJavaNodes.length) {
            for (int i = 0; i < javaNodes.length; i++) {
                /* Register names for instance_scenes from <node>s with names. */
                String nodeName = (String) h.get(javaNodes[i]);
                if (nodeName != null) {
                    String uniqueName = nodeName;
                    int j = 1;
                    while (namedObjects.get(uniqueName) != null) {
                        uniqueName = nodeName + "_" + (j++);
                    }
                    namedObjects.put(uniqueName, cloneJavaNodes[i]);
                }

                /* Instance sub-nodes. */
                if (instanceNodes.get(javaNodes[i]) != null
                    && cloneJavaNodes[i] instanceof Group) {
                    Group nodeClone = (Group) cloneJavaNodes[i];
                    String instanceUrl = instanceNodes.get(javaNodes[i]);
                    nodeClone.addChild(cloneRecursive(instanceUrl, h));
                }
            }
        }

        return clone;
    }

    /**
     * Instantiate a geometry later, i.e. after ALL the geometries are loaded.
     *
     * @param instanceGeometryBG the branch group to add geometry to
     * @param instanceMaterials list of instance for the materials
     * @param urlToGeometry supplies the ID of the geometry to instantiate
     */
    private void instanceGeometryLater(final BranchGroup instanceGeometryBG,
                                       final Collection<InstanceMaterial> instanceMaterials,
                                       final Supplier<String> urlToGeometry) {
        // Queued in postProcessGeometry so every geometry in the file exists when the ID is looked
        // up.
        postProcessGeometry.add(() ->
        {
            /* Any geometry? */
            Collection<GeometryWrapper> wrappers = namedGeometries.get(urlToGeometry.get());
            if (wrappers != null) {
                /* Process all geometries. */
                nextGeometry:
                for (GeometryWrapper wrapper : wrappers) {
                    /* Fetch texture coordinates from instance material. */
                    String texcoordSet = null;
                    AppearanceWrapper appearance = null;
                    // The first instance_material whose symbol equals the primitive's material
                    // wins; a primitive without a material symbol takes the first
                    // instance_material.
                    String materialSymbol = geometryMaterialMap.get(wrapper);
                    for (InstanceMaterial instanceMaterial : instanceMaterials) {
                        Map attribs = instanceMaterial.attribs;
                        String symbol = (String) attribs.get("symbol");
                        if (materialSymbol != null && !symbol.equals(materialSymbol)) {
                            continue; // mismatch
                        }

                        String target = (String) attribs.get("target");
                        /* Special handling of SketchUp edge color hideout? */
                        if (authoringTool.toLowerCase().contains("sketchup")) {
                            Map map = materialAttributesMap.get(target.substring(1));
                            if (map != null && map.containsKey("name")) {
                                String materialName = (String) map.get("name");
                                if (materialName != null && materialName.startsWith("edge_color")) {
                                    continue nextGeometry; // SKIP!
                                }
                            }
                        }

                        String effectId = materialEffectMap.get(target.substring(1));
                        appearance = effectMap.get(effectId);
                        // Without a known effect the shape keeps Java 3D's default appearance.
                        if (appearance == null) {
                            System.err.println("instanceGeometryLater failed to get appearance from " + effectId);
                            break;
                        }
                        // The effect's texture texcoord semantic is mapped through
                        // bind_vertex_input to a set name; null lets createGeometry fall back to
                        // the first set.
                        texcoordSet = instanceMaterial.getSetForSemantic(appearance.attribs.get("texcoord"));
                        break;
                    }

                    try {
                        // Null comes back for primitives without positions, and those are skipped.
                        GeometryArray geometry = wrapper.createGeometry(texcoordSet);
                        if (geometry != null) {
                            Shape3D shape = new Shape3D(geometry);
                            if (appearance != null) {
                                shape.setAppearance(appearance.app);
                            }
                            instanceGeometryBG.addChild(shape);
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Instance a light in a TransformGroup.
     *
     * @param transformGroup the transform group to add the light to
     * @param url the name of the light
     */
    private void instanceLightLater(final TransformGroup transformGroup, final String url) {
        postProcess.add(() ->
        {
            // A Light node can have only one parent, so the first instance attaches the library
            // light itself and later ones attach copies.
            Light light = lightsLibrary.get(url.substring(1));
            if (light.getParent() == null) {
                transformGroup.addChild(light);
            } else {
                transformGroup.addChild(light.cloneTree(false));
            }
        });
    }

    /**
     * Apply transform to node.
     */
    private void transform(final Transform3D matrix) {
        // The element's matrix is combined with the node's current transform, so several transform
        // elements add up in the order they appear.
        TransformGroup group = nodeStack.peek();
        group.setTransform(SGUtils.getTransform(group).mul_(matrix));
    }

    /**
     * Text of the element that just closed, since the buffer is reset at each start tag.
     */
    private String getText() {
        return characters.toString().trim();
    }

    private int parseInt(String string, int defaultValue) {
        return (string == null) ? defaultValue : Integer.parseInt(string);
    }

    /**
     * Only the first three floats are used; a fourth alpha component is ignored.
     */
    private Color3f parseColor3f() {
        float[] floats = parseFloats();
        return new Color3f(floats[0], floats[1], floats[2]);
    }

    /**
     * Splits on runs of whitespace, and empty text gives an empty array; a bad number throws,
     * which endElement reports.
     */
    private int[] parseInts() {
        String text = getText().trim();
        String[] strings = text.isEmpty() ? new String[0] : text.split("[\\s]++");
        int[] ints = new int[strings.length];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = Integer.parseInt(strings[i]);
        }
        return ints;
    }

    /**
     * Parse errors are printed and an empty array is returned; callers that read index 0 then
     * throw, and endElement reports that in turn.
     */
    private float[] parseFloats() {
        try {
            String text = getText().trim();
            if (text.isEmpty()) {
                return new float[0];
            } else {
                String[] strings = text.split("[\\s]++");
                float[] floats = new float[strings.length];
                for (int i = 0; i < floats.length; i++) {
                    floats[i] = Float.parseFloat(strings[i]);
                }
                return floats;
            }
        } catch (Exception e) {
            System.err.println(getClass().getSimpleName() + " failed to parse floats: " + getText());
            e.printStackTrace();
            return new float[0];
        }
    }

    /**
     * Keys are local names, so attributes are looked up without namespace prefixes.
     */
    public static Map<String, String> toMap(Attributes attributes) {
        Map<String, String> m = new HashMap<String, String>();
        for (int i = 0; i < attributes.getLength(); i++) {
            m.put(attributes.getLocalName(i), attributes.getValue(i));
        }
        return m;
    }

    /**
     * Reads the light's current three attenuation terms and replaces only the one at index, so the
     * three elements can arrive in any order.
     */
    private void setAttenuation(int index) {
        PointLight light = (PointLight) currentLight;
        Point3f p = new Point3f();
        light.getAttenuation(p);
        float[] f = new float[3];
        p.get(f);
        f[index] = parseFloats()[0];
        p.set(f);
        light.setAttenuation(p);
    }

    /**
     * Mixes the transparent color and the transparency float according to the opaque mode, then
     * builds blended attributes. Example: A_ONE with alpha 1 and transparency 0.3 gives 1 - 0.3 =
     * 0.7; RGB_ZERO with white and 0.5 gives 0.5. A result of zero or below returns null.
     */
    private TransparencyAttributes createTransparencyAttributes() {
        // Neither element present means no transparency for this effect.
        if (opaque == null && transparency == null) {
            return null;
        }
        if (opaque == null) {
            opaque = "A_ONE";
        }

        // Without a transparent color, opaque white is assumed, which in A_ONE mode makes the
        // transparency float alone decide.
        if (opaqueColor == null) {
            opaqueColor = new float[]{1, 1, 1, 1};
        }

        float t = 0;
        if ("A_ONE".equals(opaque)) {
            t = opaqueColor[3];
            if (transparency != null) {
                t *= transparency;
            }
            t = 1 - t;

        } else if ("RGB_ZERO".equals(opaque)) {
            t = 0.212671f * opaqueColor[0] + 0.715160f * opaqueColor[1] + 0.072169f * opaqueColor[2]; // luminance
            if (transparency != null) {
                t *= transparency;
            }

        } else if ("A_ZERO".equals(opaque)) {
            t = opaqueColor[3];
            if (transparency != null) {
                t *= transparency;
            }

        } else if ("RGB_ONE".equals(opaque)) {
            t = 0.212671f * opaqueColor[0] + 0.715160f * opaqueColor[1] + 0.072169f * opaqueColor[2]; // luminance
            if (transparency != null) {
                t *= transparency;
            }
            t = 1 - t;
        }

        /* Compensate for SketchUp export bug. */
        if (fileHasSketchupTransparencyExporterBug()) {
            // Only flipped when the version check below returns true.
            t = 1 - t;
        }

        if (t <= 0) {
            return null;

        } else {
            return new TransparencyAttributes(TransparencyAttributes.BLENDED, t);
        }
    }

    /**
     * Splits the lowercased authoring tool text on the tool name surrounded by spaces and parses
     * the digits before the first dot of what follows, for example "7.1.4" gives 7 and thus true.
     * Fewer than two parts, or any parse error, gives false.
     */
    private boolean fileHasSketchupTransparencyExporterBug() {
        try {
            String[] ss = authoringTool.toLowerCase().split(" sketchup ");
            if (ss.length < 2) {
                return false;
            } else {
                return Integer.parseInt(ss[1].substring(0, ss[1].indexOf("."))) < 8;
            }
        } catch (Exception e) {
            /* Don't let an authoringTool parsing error influence handling. */
            return false;
        }
    }

    /**
     * Registers the COLLADA loader for the dae suffix and opens the viewer on a fixed local file.
     */
    public static void main(String[] args) {
        try {
            PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.collada.SAXLoader", null, "dae");
            ObjectViewer.view(PluggableLoader.load(new File("C:\\temp\\BR3_WasteStorage.dae").toURI().toURL()).getSceneGroup());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Temporary wrapper for appearance. The information about the texture must
     * be collected before it is applied, later on.
     */
    class AppearanceWrapper {

        /**
         * attribs holds the attributes of the effect's texture element, set by setTextureLater.
         */
        Appearance app = new Appearance();
        public Map<String, String> attribs = new HashMap<String, String>();
    }

    /**
     * Wrapper class for instance material.
     */
    class InstanceMaterial {

        Map<String, String> attribs;
        List<Map<String, String>> bind_vertex_input = new ArrayList<Map<String, String>>();

        /**
         * Method that fetches the set based on a semantic value. For example
         * "CHANNEL1" leads to set "1".
         */
        public String getSetForSemantic(String semantic) {
            if (semantic == null) {
                return null;
            }

            for (Map<String, String> attribMap : bind_vertex_input) {
                if (semantic.equals(attribMap.get("semantic"))) {
                    return attribMap.get("input_set");
                }
            }

            return null;
        }
    }

    /**
     * offset names the index column of these coordinates, and set is the input's set attribute,
     * which may be null.
     */
    class Texcoord {

        private final float[] floats;
        int offset = 0;
        String set = null;

        public Texcoord(float[] floats, int offset, String set) {
            this.floats = floats;
            this.offset = offset;
            this.set = set;
        }
    }

    /**
     * Raw data of one primitive element: the p index lists interleave one index per input column,
     * and createGeometry turns them into a Java 3D geometry.
     */
    static class GeometryWrapper {

        String name;
        List<int[]> ps = new ArrayList<int[]>();
        int[] vcount = new int[0]; // for polylist
        float[] positions = null;
        float[] normals = null;
        List<Texcoord> texcoordsList = new ArrayList<Texcoord>();
        float[] colors = null;
        /**
         * 3 for RGB, or the color source's stride, such as 4 for RGBA.
         */
        int colorFormat = 3;
        int positionsOffset = 0;
        int normalOffset = 0;
        int colorOffset = 0;
        /**
         * Number of interleaved index columns in each p list, found as the highest input offset
         * plus one.
         */
        int numInputs = 0;

        Map<String, GeometryArray> cache = new HashMap<String, GeometryArray>();

        public GeometryWrapper() {
        }

        /**
         * A null set picks the first coordinate list; otherwise the last list with a matching set
         * wins, falling back to the first when none matches.
         */
        public GeometryArray createGeometry(String set) {
            if (cache.containsKey(set)) {
                return cache.get(set);
            }

            /* Fetch texture coordinate component from geometry. */
            Texcoord texcoord = null;
            if (set == null) {
                if (!texcoordsList.isEmpty()) {
                    texcoord = texcoordsList.get(0);
                }

            } else {
                for (int i = 0; i < texcoordsList.size(); i++) {
                    if (set.equals(texcoordsList.get(i).set)) {
                        texcoord = texcoordsList.get(i);
                    }
                }
                if (texcoord == null && !texcoordsList.isEmpty()) {
                    texcoord = texcoordsList.get(0);
                }
            }

            /* Convert geometry wrapper to a Java 3D GeometryArray. */
            GeometryArray g = null;
            // Primitive types other than these seven give null.
            if ("lines".equals(name) || "linestrips".equals(name)) {
                g = createLineGeometry(texcoord);

            } else if ("polylist".equals(name)
                       || "triangles".equals(name)
                       || "trifans".equals(name)
                       || "tristrips".equals(name)
                       || "polygons".equals(name)) {
                g = createMeshGeometry(texcoord);
            }

            cache.get(set);
            return g;
        }

        /**
         * Builds indexed lines from the de-interleaved columns, each attribute using its own index
         * column.
         */
        private GeometryArray createLineGeometry(Texcoord texcoord) {
            if (positions == null || positions.length == 0) {
                return null; // EMPTY

            } else {
                // All p lists are joined before splitting into columns, so indices run across
                // every p entry.
                int[][] indices = createIndices(ArrayUtils.concat(ps.toArray(new int[0][0])));
                IndexedGeometryArray array = null;

                /* Components of the vertex. */
                int vertexFormat = GeometryArray.COORDINATES
                                   | (texcoord != null ? GeometryArray.TEXTURE_COORDINATE_2 : 0)
                                   | (colors != null ? GeometryArray.COLOR_3 : 0)
                                   | (normals != null ? GeometryArray.NORMALS : 0);

                if ("lines".equals(name)) {
                    if (indices[positionsOffset].length == 0) {
                        return null; // EMPTY
                    } else {
                        // One vertex per three position floats; the index count is the length of
                        // the position column.
                        array = new IndexedLineArray(positions.length / 3, vertexFormat, indices[positionsOffset].length);
                    }

                } else if ("linestrips".equals(name)) {
                    // Each p entry is one strip with length divided by numInputs vertices.
                    int[] verts = new int[ps.size()];
                    for (int i = 0; i < ps.size(); i++) {
                        verts[i] = ps.get(i).length / numInputs;
                    }
                    array = new IndexedLineStripArray(positions.length / 3, vertexFormat, indices[positionsOffset].length, verts);
                }

                /* Positions cannot be null here. */
                array.setCoordinates(0, positions);
                array.setCoordinateIndices(0, indices[positionsOffset]);

                if (texcoord != null) {
                    // Everything goes into texture coordinate set 0.
                    array.setTextureCoordinates(0, 0, texcoord.floats);
                    array.setTextureCoordinateIndices(0, 0, indices[texcoord.offset]);
                }

                if (colors != null) {
                    array.setColors(0, colors);
                    array.setColorIndices(0, indices[colorOffset]);
                }

                if (normals != null) {
                    array.setNormals(0, normals);
                    array.setNormalIndices(0, indices[normalOffset]);
                }

                return array;
            }
        }

        /**
         * Create the mesh geometry, i.e. all kinds of triangles or polygons.
         * Use {@link GeometryInfo} as an convenient layer.
         */
        private GeometryArray createMeshGeometry(Texcoord texcoord) {
            // Maps the primitive type to a GeometryInfo type, supplies strip and contour counts,
            // then lets GeometryInfo produce the final array.
            if (positions == null || positions.length == 0) {
                return null; // EMPTY

            } else {
                int meshType = 0;
                if ("triangles".equals(name)) {
                    meshType = GeometryInfo.TRIANGLE_ARRAY;
                } else if ("trifans".equals(name)) {
                    meshType = GeometryInfo.TRIANGLE_FAN_ARRAY;
                } else if ("tristrips".equals(name)) {
                    meshType = GeometryInfo.TRIANGLE_STRIP_ARRAY;
                } else if ("polylist".equals(name)) {
                    meshType = GeometryInfo.POLYGON_ARRAY;
                } else if ("polygons".equals(name)) {
                    meshType = GeometryInfo.POLYGON_ARRAY;
                }

                int[][] indices = createIndices(ArrayUtils.concat(ps.toArray(new int[0][0])));

                // Each p entry gives one strip of length divided by numInputs vertices; polylist
                // replaces this with vcount, and plain triangles need no counts.
                int[] verts = new int[ps.size()];
                for (int i = 0; i < ps.size(); i++) {
                    verts[i] = (ps.get(i).length / numInputs);
                }

                GeometryInfo gi = new GeometryInfo(meshType);

                if ("polylist".equals(name)) {
                    verts = vcount;
                }

                if (!"triangles".equals(name)) {
                    gi.setStripCounts(verts);
                }

                if ("polygons".equals(name)) {
                    // Each p in polygons is one polygon with a single contour.
                    int[] contours = new int[ps.size()];
                    Arrays.fill(contours, 1);
                    gi.setContourCounts(contours);
                }

                /* Positions cannot be null here. */
                gi.setCoordinates(positions);
                gi.setCoordinateIndices(indices[positionsOffset]);

                if (texcoord != null) {
                    // One texture coordinate set with two components per coordinate.
                    gi.setTextureCoordinateParams(1, 2);
                    gi.setTextureCoordinates(0, texcoord.floats);
                    gi.setTextureCoordinateIndices(0, indices[texcoord.offset]);
                }

                if (colors != null) {
                    // A stride-4 color source is passed as RGBA, all others as RGB.
                    if (colorFormat == 4) {
                        gi.setColors4(colors);
                    } else {
                        gi.setColors3(colors);
                    }
                    gi.setColorIndices(indices[colorOffset]);
                }

                if (normals != null) {
                    gi.setNormals(normals);
                    gi.setNormalIndices(indices[normalOffset]);

                } else {
                    // With a crease angle of a quarter turn, faces meeting at a sharper angle than
                    // 90 degrees keep separate normals.
                    NormalGenerator ng = new NormalGenerator(Math.PI / 2);
                    ng.generateNormals(gi);
                }

                return gi.getGeometryArray();
            }
        }

        /**
         * De-interleaves the joined p indices into one array per input column. Example: numInputs
         * 2 and [0,5,1,6,2,7] give [0,1,2] and [5,6,7]; a trailing partial group is dropped.
         */
        private int[][] createIndices(int[] indices) {
            int[][] ps = new int[numInputs][];
            for (int i = 0; i < numInputs; i++) {
                ps[i] = new int[indices.length / numInputs];
                for (int j = 0; j < ps[i].length; j++) {
                    ps[i][j] = indices[i + j * numInputs];
                }
            }
            return ps;
        }
    }

    /**
     * Float data of one source element plus its accessor layout: element count, start offset,
     * stride and param names.
     */
    class Source {

        float[] data;
        int count;
        int offset = 0;
        int stride;
        List<String> params = new ArrayList<String>();
        float[] packed = null;

        /**
         * Packs once and caches the result. When the layout is already dense the raw data is used
         * directly; otherwise each of count elements is read stride floats apart from offset,
         * keeping only named params. Example: stride 3, params S, T, null and count 2 turn
         * [s0,t0,x,s1,t1,y] into [s0,t0,s1,t1].
         */
        float[] toFloats() {
            if (packed == null) {
                if (offset == 0 && params.size() == stride && count * stride == data.length) {
                    packed = data;

                } else {
                    System.out.println("WARNING: SaxLoader.Source PACK");

                    packed = new float[count * getTupleSize()];
                    int dataOffest = offset;
                    int dataIndex = 0;
                    for (int j = 0; j < count; j++) {
                        for (int k = 0; k < params.size(); k++) {
                            if (params.get(k) != null) {
                                packed[dataIndex++] = data[dataOffest + k];
                            }
                        }
                        dataOffest += stride;
                    }
                }
            }
            return packed;
        }

        /**
         * Counts only params that have a name, matching what toFloats copies per element.
         */
        private int getTupleSize() {
            int size = 0;
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i) != null) {
                    size++;
                }
            }
            return size;
        }
    }

    class Vertices {

        /**
         * Filled by input elements inside vertices, keyed by semantic.
         */
        Map<String, float[]> semanticSourceMap = new HashMap<String, float[]>();
    }

    /**
     * Static and shared by every handler instance, filled lazily by
     * isTextureAutoMipMapGenerationAvailable.
     */
    static Map c3dMap = null;
    static Boolean isTextureAutoMipMapGenerationAvailable = null;
}
