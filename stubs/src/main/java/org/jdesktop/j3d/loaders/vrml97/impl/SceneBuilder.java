/*
 * Stand-in for the VRML97 loader (no registry serves that loader): builds the Java 3D scene graph
 * from parsed VRML97 nodes.
 */
package org.jdesktop.j3d.loaders.vrml97.impl;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.Billboard;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Bounds;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.DistanceLOD;
import org.jogamp.java3d.ExponentialFog;
import org.jogamp.java3d.Fog;
import org.jogamp.java3d.Font3D;
import org.jogamp.java3d.FontExtrusion;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LinearFog;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.PointLight;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.SceneGraphObject;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.SharedGroup;
import org.jogamp.java3d.SpotLight;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Text3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.SceneBase;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * Turns a VRML97 file into a Java 3D branch graph. A grouping node or Shape that is USEd again
 * goes under a SharedGroup reached by Links, unless its subtree holds a behavior, background or
 * fog, which Java 3D does not share; then each USE gets a copy.
 */
public final class SceneBuilder {
    private static final BoundingSphere INFINITE = new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY);
    /** The texture side limit used when textures are limited: what Java 3D renderers commonly take. */
    private static final int MAX_TEXTURE_SIZE = 2048;
    private static final int FACES = 0, LINES = 1, POINTS = 2;

    private final boolean debug, mipmap, modulate, nonPowerOfTwo, limitTextureSize, relativeBase;
    private SceneBase scene;
    private URL base;
    private boolean inlined;
    private int triangles;
    /** Counts behaviors, backgrounds and fogs made; a subtree that adds none can be shared. */
    private int unshareable;
    private final Map<Node, SharedGroup> shared = new HashMap<Node, SharedGroup>();
    private final Map<List<Object>, Appearance> appearances = new HashMap<List<Object>, Appearance>();

    public SceneBuilder(boolean debug, boolean mipmap, boolean modulate, boolean nonPowerOfTwo,
                        boolean limitTextureSize, boolean relativeBase) {
        this.debug = debug;
        this.mipmap = mipmap;
        this.modulate = modulate;
        this.nonPowerOfTwo = nonPowerOfTwo;
        this.limitTextureSize = limitTextureSize;
        this.relativeBase = relativeBase;
    }

    /**
     * Reads the file's text, gzip-compressed or not, and builds it into the scene.
     *
     * @see #build(String, URL, URL, SceneBase, Hashtable)
     */
    public int build(URL file, URL base, SceneBase scene, Hashtable<String, Object> defineTable) throws IOException {
        return build(Parser.readText(file.openStream()), file, base, scene, defineTable);
    }

    /**
     * Parses VRML97 text and builds it into the scene: the scene group, lights, views, backgrounds,
     * fogs, description and named objects. The DEF names go into defineTable as vrml.node.Node.
     *
     * @param file the file the text came from, for messages and EXTERNPROTO; may be null
     * @param base what relative URLs are resolved against; may be null
     * @return the number of triangles made
     */
    public int build(String text, URL file, URL base, SceneBase scene, Hashtable<String, Object> defineTable) {
        this.scene = scene;
        triangles = 0;
        unshareable = 0;
        shared.clear();
        appearances.clear();
        scene.setSceneGroup(load(text, file, base, defineTable));
        return triangles;
    }

    private BranchGroup load(String text, URL file, URL base, Hashtable<String, Object> defineTable) {
        if (text.startsWith("#VRML") && !text.startsWith("#VRML V2.0"))
            throw new IncorrectFormatException("Not a VRML97 file: " + text.split("[\r\n]", 2)[0]);
        Parser p = new Parser(text, file, debug);
        p.parseScene();
        this.base = base;
        BranchGroup root = group(new BranchGroup());
        root.setCapability(BranchGroup.ALLOW_DETACH);
        for (BaseNode n : p.roots)
            add(root, n, false);
        for (Map.Entry<String, BaseNode> e : p.top.defs.entrySet()) {
            defineTable.put(e.getKey(), new vrml.node.Node(e.getValue()));
            if (e.getValue().j3d != null)
                scene.addNamedObject(e.getKey(), e.getValue().j3d);
        }
        return root;
    }

    private void warn(String message) {
        if (debug)
            System.err.println("VRML97 loader: " + message);
    }

    private static <T extends SceneGraphObject> T caps(T o, int... bits) {
        for (int b : bits)
            o.setCapability(b);
        return o;
    }

    private static <T extends org.jogamp.java3d.Node> T node(T n) {
        return caps(n, org.jogamp.java3d.Node.ALLOW_LOCAL_TO_VWORLD_READ, org.jogamp.java3d.Node.ALLOW_BOUNDS_READ,
                org.jogamp.java3d.Node.ALLOW_PARENT_READ);
    }

    private static <G extends Group> G group(G g) {
        return caps(node(g), Group.ALLOW_CHILDREN_READ);
    }

    private static TransformGroup transformGroup(Transform3D t) {
        return caps(group(new TransformGroup(t)), TransformGroup.ALLOW_TRANSFORM_READ, TransformGroup.ALLOW_TRANSFORM_WRITE);
    }

    // ---- grouping

    /** Adds what the node makes to the group; with keepPlaces an empty Group stands for a node that makes nothing. */
    private void add(Group g, BaseNode b, boolean keepPlaces) {
        org.jogamp.java3d.Node j = child(b, g);
        if (j == null && keepPlaces)
            j = group(new Group());
        if (j != null)
            g.addChild(j);
    }

    private void addAll(Group g, List<BaseNode> nodes, boolean keepPlaces) {
        for (BaseNode b : nodes)
            add(g, b, keepPlaces);
    }

    private org.jogamp.java3d.Node child(BaseNode b, Group parent) {
        if (!(b instanceof Node))
            return null;
        Node n = (Node) b;
        if (n.j3d instanceof org.jogamp.java3d.Node) {
            SharedGroup sg = shared.get(n);
            return sg != null ? caps(node(new Link(sg)), Link.ALLOW_SHARED_GROUP_READ)
                    : ((org.jogamp.java3d.Node) n.j3d).cloneTree(false);
        }
        if (n.j3dParent == null)
            n.j3dParent = parent;
        int before = unshareable;
        org.jogamp.java3d.Node j = make(n, parent);
        if (j == null)
            return null;
        n.j3d = j;
        if (n.uses > 1 && unshareable == before) {
            SharedGroup sg = group(new SharedGroup());
            sg.addChild(j);
            shared.put(n, sg);
            return caps(node(new Link(sg)), Link.ALLOW_SHARED_GROUP_READ);
        }
        return j;
    }

    private org.jogamp.java3d.Node make(Node n, Group parent) {
        switch (n.type) {
            case "Transform": {
                TransformGroup tg = transformGroup(transform(n));
                n.listener = f -> tg.setTransform(transform(n));
                addAll(tg, n.nodes("children"), false);
                return tg;
            }
            case "Group":
            case "Anchor":
            case "Collision": {
                Group g = group(new Group());
                addAll(g, n.nodes("children"), false);
                return g;
            }
            case "Billboard": {
                TransformGroup tg = transformGroup(new Transform3D());
                addAll(tg, n.nodes("children"), false);
                float[] a = n.floats("axisOfRotation");
                Billboard bb = a[0] == 0 && a[1] == 0 && a[2] == 0
                        ? new Billboard(tg, Billboard.ROTATE_ABOUT_POINT, new Point3f())
                        : new Billboard(tg, Billboard.ROTATE_ABOUT_AXIS, new Vector3f(a));
                bb.setSchedulingBounds(INFINITE);
                unshareable++;
                Group g = group(new Group());
                g.addChild(tg);
                g.addChild(bb);
                return g;
            }
            case "Switch": {
                Switch s = caps(group(new Switch()), Switch.ALLOW_SWITCH_READ, Switch.ALLOW_SWITCH_WRITE);
                addAll(s, n.nodes("choice"), true);
                n.listener = f -> s.setWhichChild(choice(n, s));
                s.setWhichChild(choice(n, s));
                return s;
            }
            case "LOD":
                return lod(n);
            case "Inline":
                return inline((Inline) n);
            case "Shape":
                return shape(n);
            case "DirectionalLight":
            case "PointLight":
            case "SpotLight":
                return light(n, parent);
            case "Viewpoint": {
                TransformGroup tg = transformGroup(viewpoint(n));
                n.listener = f -> tg.setTransform(viewpoint(n));
                scene.addViewGroup(tg);
                scene.addHorizontalFOV(n.number("fieldOfView"));
                return tg;
            }
            case "Background": {
                float[] sky = n.floats("skyColor");
                Background bg = node(new Background(sky.length >= 3 ? new Color3f(sky[0], sky[1], sky[2]) : new Color3f()));
                bg.setApplicationBounds(INFINITE);
                scene.addBackgroundNode(bg);
                unshareable++;
                return bg;
            }
            case "Fog":
                return fog(n);
            case "WorldInfo":
                if (!inlined) {
                    String title = n.strings("title")[0];
                    String info = String.join("\n", n.strings("info"));
                    scene.addDescription(title.isEmpty() ? info : info.isEmpty() ? title : title + "\n" + info);
                }
                return null;
            // Unlike the VRML97 loader, which runs interpolators, TimeSensors and Scripts through
            // Java 3D behaviors so that a file's animations play, this stub gives every such node
            // no scene graph node, and nothing here moves them over time.
            default:
                // Sensors, interpolators, scripts and the like only keep the group they sit in.
                return null;
        }
    }

    private static int choice(Node n, Switch s) {
        int w = (int) n.number("whichChoice");
        return w >= 0 && w < s.numChildren() ? w : Switch.CHILD_NONE;
    }

    /** VRML's T x C x R x SR x S x -SR x -C. */
    private static Transform3D transform(Node n) {
        float[] t = n.floats("translation"), c = n.floats("center"), s = n.floats("scale");
        Transform3D m = new Transform3D();
        m.setTranslation(new Vector3f(t[0] + c[0], t[1] + c[1], t[2] + c[2]));
        m.mul(rotation(n.floats("rotation")));
        Transform3D so = rotation(n.floats("scaleOrientation"));
        m.mul(so);
        Transform3D x = new Transform3D();
        x.setScale(new Vector3d(s[0], s[1], s[2]));
        m.mul(x);
        so.transpose();
        m.mul(so);
        x = new Transform3D();
        x.setTranslation(new Vector3f(-c[0], -c[1], -c[2]));
        m.mul(x);
        return m;
    }

    private static Transform3D rotation(float[] r) {
        Transform3D m = new Transform3D();
        float length = (float) Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
        if (length > 0)
            m.setRotation(new AxisAngle4f(r[0] / length, r[1] / length, r[2] / length, r[3]));
        return m;
    }

    private static Transform3D viewpoint(Node n) {
        Transform3D m = rotation(n.floats("orientation"));
        m.setTranslation(new Vector3f(n.floats("position")));
        return m;
    }

    /** A Switch of the levels, driven by a DistanceLOD when ranges are given; without ranges the first level shows. */
    private org.jogamp.java3d.Node lod(Node n) {
        Switch s = caps(group(new Switch(0)), Switch.ALLOW_SWITCH_READ, Switch.ALLOW_SWITCH_WRITE);
        addAll(s, n.nodes("level"), true);
        Group g = group(new Group());
        g.addChild(s);
        float[] range = n.floats("range");
        if (range.length > 0 && s.numChildren() > 1) {
            DistanceLOD lod = new DistanceLOD(Arrays.copyOf(range, Math.min(range.length, s.numChildren() - 1)),
                    new Point3f(n.floats("center")));
            lod.addSwitch(s);
            lod.setSchedulingBounds(INFINITE);
            g.addChild(lod);
            unshareable++;
        }
        return g;
    }

    private org.jogamp.java3d.Node fog(Node n) {
        float range = n.number("visibilityRange");
        if (range <= 0)
            return null;
        Color3f color = new Color3f(n.floats("color"));
        Fog f = n.strings("fogType")[0].equals("EXPONENTIAL") ? new ExponentialFog(color, 3 / range)
                : new LinearFog(color, 0, range);
        f.setInfluencingBounds(INFINITE);
        scene.addFogNode(node(f));
        unshareable++;
        return f;
    }

    private org.jogamp.java3d.Node light(Node n, Group parent) {
        float[] c = n.floats("color");
        float intensity = n.number("intensity"), ambient = n.number("ambientIntensity");
        boolean on = n.bool("on");
        Color3f color = new Color3f(c[0] * intensity, c[1] * intensity, c[2] * intensity);
        Light l;
        Bounds bounds = INFINITE;
        if (n.type.equals("DirectionalLight")) {
            l = new DirectionalLight(on, color, new Vector3f(n.floats("direction")));
            // A DirectionalLight lights its siblings only; one at the top of a file lights all.
            if (parent.getParent() != null || !(parent instanceof BranchGroup))
                l.addScope(parent);
        } else {
            float[] at = n.floats("location");
            bounds = new BoundingSphere(new Point3d(at[0], at[1], at[2]), n.number("radius"));
            Point3f location = new Point3f(at), attenuation = new Point3f(n.floats("attenuation"));
            if (n.type.equals("PointLight"))
                l = new PointLight(on, color, location, attenuation);
            else {
                float cutOff = n.number("cutOffAngle");
                l = new SpotLight(on, color, location, attenuation, new Vector3f(n.floats("direction")), cutOff,
                        n.number("beamWidth") < cutOff ? 2 : 0);
            }
        }
        l.setInfluencingBounds(bounds);
        caps(node(l), Light.ALLOW_STATE_READ, Light.ALLOW_STATE_WRITE);
        n.listener = f -> l.setEnable(n.bool("on"));
        scene.addLightNode(l);
        if (ambient > 0) {
            AmbientLight a = node(new AmbientLight(on, new Color3f(c[0] * ambient, c[1] * ambient, c[2] * ambient)));
            a.setInfluencingBounds(bounds);
            parent.addChild(a);
            scene.addLightNode(a);
        }
        return l;
    }

    /** The first of the Inline's URLs that loads; relative URLs in it resolve against it when relativeBase is set. */
    private org.jogamp.java3d.Node inline(Inline n) {
        for (String u : n.strings("url")) {
            URL file = resolve(u);
            try {
                SceneBuilder sub = new SceneBuilder(debug, mipmap, modulate, nonPowerOfTwo, limitTextureSize, relativeBase);
                sub.scene = scene;
                sub.inlined = true;
                BranchGroup bg = sub.load(Parser.readText(file.openStream()), file, relativeBase ? file : base,
                        n.defineTable);
                triangles += sub.triangles;
                unshareable += sub.unshareable;
                return bg;
            } catch (IOException | RuntimeException e) {
                System.err.println("VRML97 loader: Inline " + u + " not loaded: " + e);
            }
        }
        return group(new Group());
    }

    private URL resolve(String u) {
        try {
            return base != null ? new URL(base, u) : new URL(u);
        } catch (MalformedURLException e) {
            try {
                return new File(u).toURI().toURL();
            } catch (MalformedURLException e2) {
                throw new IllegalArgumentException(e2);
            }
        }
    }

    // ---- shapes and appearances

    private org.jogamp.java3d.Node shape(Node n) {
        Node geo = n.node("geometry"), app = n.node("appearance");
        Shape3D s = caps(node(new Shape3D()), Shape3D.ALLOW_GEOMETRY_READ, Shape3D.ALLOW_APPEARANCE_READ);
        if (geo == null)
            return s;
        int kind = geo.type.equals("IndexedLineSet") ? LINES : geo.type.equals("PointSet") ? POINTS : FACES;
        boolean solid = geo.FieldSpec.containsKey("solid") ? geo.bool("solid") : kind == FACES && !geo.type.equals("Text");
        Node tex = app == null ? null : app.node("texture");
        if (geo.type.equals("Text")) {
            s.removeAllGeometries();
            for (Text3D t : text(geo))
                s.addGeometry(t);
        } else
            s.setGeometry(geometry(geo, tex != null));
        s.setAppearance(appearance(app, kind, solid));
        return s;
    }

    private Appearance appearance(Node app, int kind, boolean solid) {
        List<Object> key = Arrays.asList(app, kind, solid);
        Appearance a = appearances.get(key);
        if (a != null)
            return a;
        a = caps(new Appearance(), Appearance.ALLOW_MATERIAL_READ, Appearance.ALLOW_TEXTURE_READ,
                Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ, Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ,
                Appearance.ALLOW_POLYGON_ATTRIBUTES_READ, Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
        Node mat = app == null ? null : app.node("material"), tex = app == null ? null : app.node("texture");
        if (mat != null) {
            if (kind == FACES)
                a.setMaterial(material(mat));
            else {
                // Lines and points are not lit: they take the emissive colour.
                float[] e = mat.floats("emissiveColor");
                a.setColoringAttributes(new ColoringAttributes(e[0], e[1], e[2], ColoringAttributes.SHADE_GOURAUD));
            }
            float t = mat.number("transparency");
            if (t > 0)
                a.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, t));
        } else {
            // Without a material the shape is unlit and white (VRML97 Shape, Appearance).
            a.setColoringAttributes(new ColoringAttributes(1, 1, 1, ColoringAttributes.SHADE_GOURAUD));
        }
        Texture t = tex == null || kind != FACES ? null : texture(tex);
        if (t != null) {
            a.setTexture(t);
            TextureAttributes ta = new TextureAttributes();
            ta.setTextureMode(modulate ? TextureAttributes.MODULATE : TextureAttributes.REPLACE);
            Node tt = app.node("textureTransform");
            if (tt != null)
                ta.setTextureTransform(textureTransform(tt));
            a.setTextureAttributes(ta);
            if (t.getFormat() == Texture.RGBA && a.getTransparencyAttributes() == null)
                a.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0));
        }
        if (kind == FACES)
            a.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
                    solid ? PolygonAttributes.CULL_BACK : PolygonAttributes.CULL_NONE, 0, !solid));
        if (app != null && app.j3d == null)
            app.j3d = a;
        appearances.put(key, a);
        return a;
    }

    private static Material material(Node mat) {
        if (mat.j3d instanceof Material)
            return (Material) mat.j3d;
        Material m = caps(new Material(), Material.ALLOW_COMPONENT_READ, Material.ALLOW_COMPONENT_WRITE);
        setMaterial(m, mat);
        m.setLightingEnable(true);
        mat.listener = f -> setMaterial(m, mat);
        mat.j3d = m;
        return m;
    }

    private static void setMaterial(Material m, Node mat) {
        float[] d = mat.floats("diffuseColor");
        float ai = mat.number("ambientIntensity");
        m.setAmbientColor(d[0] * ai, d[1] * ai, d[2] * ai);
        m.setDiffuseColor(d[0], d[1], d[2]);
        m.setEmissiveColor(new Color3f(mat.floats("emissiveColor")));
        m.setSpecularColor(new Color3f(mat.floats("specularColor")));
        m.setShininess(Math.max(1, mat.number("shininess") * 128));
    }

    /** -C x S x R x C x T, VRML's texture coordinate transform. */
    private static Transform3D textureTransform(Node tt) {
        float[] c = tt.floats("center"), s = tt.floats("scale"), t = tt.floats("translation");
        Transform3D m = new Transform3D();
        m.setTranslation(new Vector3f(-c[0], -c[1], 0));
        Transform3D x = new Transform3D();
        x.setScale(new Vector3d(s[0], s[1], 1));
        m.mul(x);
        x = new Transform3D();
        x.rotZ(tt.number("rotation"));
        m.mul(x);
        x = new Transform3D();
        x.setTranslation(new Vector3f(c[0] + t[0], c[1] + t[1], 0));
        m.mul(x);
        return m;
    }

    private Texture texture(Node tex) {
        if (tex.j3d instanceof Texture)
            return (Texture) tex.j3d;
        BufferedImage img = null;
        if (tex.type.equals("PixelTexture"))
            img = pixels(tex.ints("image"));
        else if (tex.type.equals("ImageTexture"))
            for (String u : tex.strings("url")) {
                try {
                    img = ImageIO.read(resolve(u));
                } catch (IOException | RuntimeException e) {
                    warn("texture " + u + " not read: " + e);
                }
                if (img != null)
                    break;
            }
        if (img == null) {
            warn(tex.type + " " + Arrays.toString(tex.strings(tex.type.equals("ImageTexture") ? "url" : "image")) + " not drawn");
            return null;
        }
        if (limitTextureSize && (img.getWidth() > MAX_TEXTURE_SIZE || img.getHeight() > MAX_TEXTURE_SIZE)) {
            BufferedImage small = new BufferedImage(Math.min(img.getWidth(), MAX_TEXTURE_SIZE),
                    Math.min(img.getHeight(), MAX_TEXTURE_SIZE), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = small.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, small.getWidth(), small.getHeight(), null);
            g.dispose();
            img = small;
        }
        int flags = (mipmap ? TextureLoader.GENERATE_MIPMAP : 0) | (nonPowerOfTwo ? TextureLoader.ALLOW_NON_POWER_OF_TWO : 0);
        Texture t = new TextureLoader(img, img.getColorModel().hasAlpha() ? "RGBA" : "RGB", flags).getTexture();
        caps(t, Texture.ALLOW_IMAGE_READ, Texture.ALLOW_FORMAT_READ, Texture.ALLOW_SIZE_READ);
        for (ImageComponent ic : t.getImages())
            ic.setCapability(ImageComponent.ALLOW_IMAGE_READ);
        t.setBoundaryModeS(tex.bool("repeatS") ? Texture.WRAP : Texture.CLAMP_TO_EDGE);
        t.setBoundaryModeT(tex.bool("repeatT") ? Texture.WRAP : Texture.CLAMP_TO_EDGE);
        t.setMinFilter(mipmap ? Texture.MULTI_LEVEL_LINEAR : Texture.BASE_LEVEL_LINEAR);
        t.setMagFilter(Texture.BASE_LEVEL_LINEAR);
        tex.j3d = t;
        return t;
    }

    /** An SFImage as an image; its first pixel is the lower left one. */
    private static BufferedImage pixels(int[] v) {
        int w = v[0], h = v[1], c = v[2];
        if (w <= 0 || h <= 0 || v.length < 3 + w * h)
            return null;
        BufferedImage img = new BufferedImage(w, h, c == 2 || c == 4 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++) {
            int p = v[3 + i];
            int argb = c == 1 ? 0xff000000 | (p & 0xff) * 0x010101
                    : c == 2 ? (p & 0xff) << 24 | (p >> 8 & 0xff) * 0x010101
                    : c == 3 ? 0xff000000 | p & 0xffffff
                    : (p & 0xff) << 24 | p >>> 8;
            img.setRGB(i % w, h - 1 - i / w, argb);
        }
        return img;
    }

    // ---- geometry

    private GeometryArray geometry(Node geo, boolean textured) {
        if (geo.j3d instanceof GeometryArray)
            return (GeometryArray) geo.j3d;
        GeometryArray g;
        switch (geo.type) {
            case "IndexedFaceSet": {
                Node coord = geo.node("coord"), color = geo.node("color"), normal = geo.node("normal"), tc = geo.node("texCoord");
                g = coord == null ? null : faces(coord.floats("point"), geo.ints("coordIndex"),
                        color == null ? null : color.floats("color"), geo.ints("colorIndex"), geo.bool("colorPerVertex"),
                        normal == null ? null : normal.floats("vector"), geo.ints("normalIndex"), geo.bool("normalPerVertex"),
                        tc == null ? null : tc.floats("point"), geo.ints("texCoordIndex"), textured,
                        geo.bool("ccw"), geo.bool("convex"), geo.number("creaseAngle"));
                break;
            }
            case "ElevationGrid":
                g = elevationGrid(geo);
                break;
            case "IndexedLineSet":
            case "PointSet":
                g = linesOrPoints(geo);
                break;
            case "Box":
            case "Sphere":
            case "Cone":
            case "Cylinder":
                g = primitive(geo);
                break;
            default:
                warn("geometry " + geo.type + " not drawn");
                return null;
        }
        if (g != null) {
            caps(g, GeometryArray.ALLOW_COUNT_READ, GeometryArray.ALLOW_FORMAT_READ, GeometryArray.ALLOW_COORDINATE_READ,
                    GeometryArray.ALLOW_NORMAL_READ, GeometryArray.ALLOW_COLOR_READ, GeometryArray.ALLOW_TEXCOORD_READ);
            if (g instanceof IndexedGeometryArray)
                caps(g, IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ, IndexedGeometryArray.ALLOW_NORMAL_INDEX_READ,
                        IndexedGeometryArray.ALLOW_COLOR_INDEX_READ, IndexedGeometryArray.ALLOW_TEXCOORD_INDEX_READ);
            geo.j3d = g;
        }
        return g;
    }

    /**
     * Polygons from an IndexedFaceSet-like description. Colour, normal and texture indices default
     * as VRML97 says; missing normals are made with the crease angle, missing texture coordinates
     * of a textured shape span the bounding box's longest side. Polygons naming a missing
     * coordinate are left out.
     */
    private GeometryArray faces(float[] p, int[] idx, float[] colors, int[] colorIndex, boolean colorPerVertex,
                                float[] normals, int[] normalIndex, boolean normalPerVertex, float[] tex, int[] texIndex,
                                boolean textured, boolean ccw, boolean convex, float creaseAngle) {
        int count = p.length / 3;
        if (tex == null && textured)
            tex = boxTexCoords(p);
        IntList ci = new IntList(), cc = new IntList(), nn = new IntList(), tt = new IntList(), strips = new IntList();
        int face = 0;
        for (int i = 0, start = 0; i <= idx.length; i++) {
            if (i < idx.length && idx[i] >= 0)
                continue;
            int k = i - start;
            boolean valid = k >= 3;
            for (int q = start; q < i && valid; q++)
                valid = idx[q] < count;
            if (valid) {
                int[] corners = new int[k];
                for (int j = 0; j < k; j++)
                    corners[j] = ccw ? start + j : i - 1 - j;
                int[] order = corners;
                if (convex) {
                    order = new int[(k - 2) * 3];
                    for (int j = 1; j < k - 1; j++) {
                        order[(j - 1) * 3] = corners[0];
                        order[(j - 1) * 3 + 1] = corners[j];
                        order[(j - 1) * 3 + 2] = corners[j + 1];
                    }
                } else
                    strips.add(k);
                for (int q : order) {
                    ci.add(idx[q]);
                    cc.add(colorPerVertex ? (q < colorIndex.length ? colorIndex[q] : idx[q]) : (face < colorIndex.length ? colorIndex[face] : face));
                    nn.add(normalPerVertex ? (q < normalIndex.length ? normalIndex[q] : idx[q]) : (face < normalIndex.length ? normalIndex[face] : face));
                    tt.add(q < texIndex.length ? texIndex[q] : idx[q]);
                }
            }
            face++;
            start = i + 1;
        }
        if (ci.n == 0)
            return null;
        GeometryInfo gi = new GeometryInfo(convex ? GeometryInfo.TRIANGLE_ARRAY : GeometryInfo.POLYGON_ARRAY);
        gi.setCoordinates(p);
        gi.setCoordinateIndices(ci.toArray());
        if (!convex)
            gi.setStripCounts(strips.toArray());
        if (colors != null && cc.fits(colors.length / 3)) {
            gi.setColors3(colors);
            gi.setColorIndices(cc.toArray());
        }
        if (tex != null && tt.fits(tex.length / 2)) {
            gi.setTextureCoordinateParams(1, 2);
            gi.setTextureCoordinates(0, tex);
            gi.setTextureCoordinateIndices(0, tt.toArray());
        }
        if (normals != null && nn.fits(normals.length / 3)) {
            gi.setNormals(normals);
            gi.setNormalIndices(nn.toArray());
        } else
            new NormalGenerator(creaseAngle).generateNormals(gi);
        IndexedGeometryArray g = gi.getIndexedGeometryArray();
        triangles += g.getIndexCount() / 3;
        return g;
    }

    private static float[] boxTexCoords(float[] p) {
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE}, max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < p.length; i++) {
            min[i % 3] = Math.min(min[i % 3], p[i]);
            max[i % 3] = Math.max(max[i % 3], p[i]);
        }
        Integer[] axes = {0, 1, 2};
        Arrays.sort(axes, (a, b) -> Float.compare(max[b] - min[b], max[a] - min[a]));
        int s = axes[0], t = axes[1];
        float size = max[s] - min[s] > 0 ? max[s] - min[s] : 1;
        float[] tex = new float[p.length / 3 * 2];
        for (int i = 0; i < p.length / 3; i++) {
            tex[i * 2] = (p[i * 3 + s] - min[s]) / size;
            tex[i * 2 + 1] = (p[i * 3 + t] - min[t]) / size;
        }
        return tex;
    }

    private GeometryArray elevationGrid(Node geo) {
        int xd = (int) geo.number("xDimension"), zd = (int) geo.number("zDimension");
        float xs = geo.number("xSpacing"), zs = geo.number("zSpacing");
        float[] h = geo.floats("height");
        if (xd < 2 || zd < 2 || h.length < xd * zd)
            return null;
        float[] p = new float[xd * zd * 3], tex = new float[xd * zd * 2];
        for (int z = 0, v = 0; z < zd; z++)
            for (int x = 0; x < xd; x++, v++) {
                p[v * 3] = x * xs;
                p[v * 3 + 1] = h[v];
                p[v * 3 + 2] = z * zs;
                tex[v * 2] = x / (float) (xd - 1);
                tex[v * 2 + 1] = z / (float) (zd - 1);
            }
        int[] idx = new int[(xd - 1) * (zd - 1) * 5];
        for (int z = 0, i = 0; z < zd - 1; z++)
            for (int x = 0; x < xd - 1; x++) {
                int a = x + z * xd;
                idx[i++] = a;
                idx[i++] = a + xd;
                idx[i++] = a + xd + 1;
                idx[i++] = a + 1;
                idx[i++] = -1;
            }
        Node color = geo.node("color"), normal = geo.node("normal"), tc = geo.node("texCoord");
        return faces(p, idx, color == null ? null : color.floats("color"), new int[0], geo.bool("colorPerVertex"),
                normal == null ? null : normal.floats("vector"), new int[0], geo.bool("normalPerVertex"),
                tc == null ? tex : tc.floats("point"), new int[0], false, geo.bool("ccw"), true, geo.number("creaseAngle"));
    }

    /** An IndexedLineSet as a LineArray of its segments, or a PointSet as a PointArray. */
    private static GeometryArray linesOrPoints(Node geo) {
        Node coord = geo.node("coord"), color = geo.node("color");
        if (coord == null)
            return null;
        float[] p = coord.floats("point"), c = color == null ? null : color.floats("color");
        boolean lines = geo.type.equals("IndexedLineSet");
        int[] idx = lines ? geo.ints("coordIndex") : null, colorIndex = lines ? geo.ints("colorIndex") : new int[0];
        boolean perVertex = !lines || geo.bool("colorPerVertex");
        IntList vi = new IntList(), ci = new IntList();
        if (lines) {
            for (int i = 0, start = 0, line = 0; i <= idx.length; i++) {
                if (i < idx.length && idx[i] >= 0)
                    continue;
                for (int q = start; q < i - 1; q++)
                    for (int e = q; e <= q + 1; e++) {
                        vi.add(idx[e]);
                        ci.add(perVertex ? (e < colorIndex.length ? colorIndex[e] : idx[e]) : (line < colorIndex.length ? colorIndex[line] : line));
                    }
                line++;
                start = i + 1;
            }
        } else
            for (int i = 0; i < p.length / 3; i++) {
                vi.add(i);
                ci.add(i);
            }
        if (vi.n == 0 || !vi.fits(p.length / 3))
            return null;
        boolean colored = c != null && ci.fits(c.length / 3);
        int format = GeometryArray.COORDINATES | (colored ? GeometryArray.COLOR_3 : 0);
        GeometryArray g = lines ? new LineArray(vi.n, format) : new PointArray(vi.n, format);
        for (int i = 0; i < vi.n; i++) {
            int v = vi.a[i];
            g.setCoordinate(i, new float[]{p[v * 3], p[v * 3 + 1], p[v * 3 + 2]});
            if (colored)
                g.setColor(i, new float[]{c[ci.a[i] * 3], c[ci.a[i] * 3 + 1], c[ci.a[i] * 3 + 2]});
        }
        return g;
    }

    /** Box, Sphere, Cone and Cylinder as polygons with normals and texture coordinates. */
    private GeometryArray primitive(Node geo) {
        Mesh m = new Mesh();
        final int slices = 32, stacks = 16;
        switch (geo.type) {
            case "Box": {
                float[] s = geo.floats("size");
                // Per face: normal, then the u and v axes spanning it, with u x v = normal.
                int[][] faces = {{1, 0, 0, 0, 0, -1, 0, 1, 0}, {-1, 0, 0, 0, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 0, 0, 0, 0, -1},
                        {0, -1, 0, 1, 0, 0, 0, 0, 1}, {0, 0, 1, 1, 0, 0, 0, 1, 0}, {0, 0, -1, -1, 0, 0, 0, 1, 0}};
                int[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
                for (int[] f : faces) {
                    int[] v = new int[4];
                    for (int k = 0; k < 4; k++) {
                        float[] at = new float[3];
                        for (int a = 0; a < 3; a++)
                            at[a] = (f[a] + corners[k][0] * f[3 + a] + corners[k][1] * f[6 + a]) * s[a] / 2;
                        v[k] = m.vertex(at[0], at[1], at[2], f[0], f[1], f[2], (corners[k][0] + 1) / 2f, (corners[k][1] + 1) / 2f);
                    }
                    m.face(v);
                }
                break;
            }
            case "Sphere": {
                float r = geo.number("radius");
                int[][] v = new int[stacks + 1][slices + 1];
                for (int i = 0; i <= stacks; i++)
                    for (int j = 0; j <= slices; j++) {
                        double theta = Math.PI * i / stacks, phi = 2 * Math.PI * j / slices;
                        float x = (float) (-Math.sin(theta) * Math.sin(phi)), y = (float) Math.cos(theta),
                                z = (float) (-Math.sin(theta) * Math.cos(phi));
                        v[i][j] = m.vertex(x * r, y * r, z * r, x, y, z, j / (float) slices, 1 - i / (float) stacks);
                    }
                for (int i = 0; i < stacks; i++)
                    for (int j = 0; j < slices; j++)
                        if (i == 0) // the poles get triangles
                            m.face(v[i][j], v[i + 1][j], v[i + 1][j + 1]);
                        else if (i == stacks - 1)
                            m.face(v[i][j], v[i + 1][j], v[i][j + 1]);
                        else
                            m.face(v[i][j], v[i + 1][j], v[i + 1][j + 1], v[i][j + 1]);
                break;
            }
            default: {
                boolean cone = geo.type.equals("Cone");
                float r = geo.number(cone ? "bottomRadius" : "radius"), h = geo.number("height") / 2;
                boolean side = geo.bool("side"), bottom = geo.bool("bottom"), top = !cone && geo.bool("top");
                int[] low = new int[slices + 1], high = new int[slices + 1], lowCap = new int[slices], highCap = new int[slices];
                for (int j = 0; j <= slices; j++) {
                    double phi = 2 * Math.PI * j / slices;
                    float x = (float) -Math.sin(phi), z = (float) -Math.cos(phi), s = j / (float) slices;
                    // A cone's side normal leans up by the slope.
                    float ny = cone ? r / (2 * h) : 0, k = (float) (1 / Math.sqrt(1 + ny * ny));
                    low[j] = m.vertex(x * r, -h, z * r, x * k, ny * k, z * k, s, 0);
                    double mid = 2 * Math.PI * (j + 0.5) / slices;
                    high[j] = cone ? m.vertex(0, h, 0, (float) -Math.sin(mid) * k, ny * k, (float) -Math.cos(mid) * k, s, 1)
                            : m.vertex(x * r, h, z * r, x, 0, z, s, 1);
                    if (j < slices) {
                        lowCap[slices - 1 - j] = m.vertex(x * r, -h, z * r, 0, -1, 0, x / 2 + .5f, z / 2 + .5f);
                        highCap[j] = m.vertex(x * r, h, z * r, 0, 1, 0, x / 2 + .5f, .5f - z / 2);
                    }
                }
                for (int j = 0; j < slices && side; j++)
                    if (cone)
                        m.face(low[j], low[j + 1], high[j]);
                    else
                        m.face(low[j], low[j + 1], high[j + 1], high[j]);
                if (bottom)
                    m.face(lowCap);
                if (top)
                    m.face(highCap);
            }
        }
        return faces(m.p.toArray(), m.idx.toArray(), null, new int[0], true, m.n.toArray(), new int[0], true,
                m.t.toArray(), new int[0], true, true, true, 0);
    }

    /** A Text node: one Text3D a line, in the FontStyle's family, style, size, spacing and justification. */
    private static Text3D[] text(Node geo) {
        Node fs = geo.node("fontStyle");
        String family = fs == null ? "SERIF" : fs.strings("family")[0], style = fs == null ? "PLAIN" : fs.strings("style")[0];
        String justify = fs == null ? "BEGIN" : fs.strings("justify")[0];
        float size = fs == null ? 1 : fs.number("size"), spacing = fs == null ? 1 : fs.number("spacing");
        Font font = new Font(family.equals("SANS") ? Font.SANS_SERIF : family.equals("TYPEWRITER") ? Font.MONOSPACED : Font.SERIF,
                (style.contains("BOLD") ? Font.BOLD : 0) | (style.contains("ITALIC") ? Font.ITALIC : 0), 1).deriveFont(size);
        Font3D f3 = new Font3D(font, new FontExtrusion());
        int align = justify.equals("MIDDLE") ? Text3D.ALIGN_CENTER : justify.equals("END") ? Text3D.ALIGN_LAST : Text3D.ALIGN_FIRST;
        String[] lines = geo.strings("string");
        Text3D[] t = new Text3D[lines.length];
        for (int i = 0; i < lines.length; i++)
            t[i] = new Text3D(f3, lines[i], new Point3f(0, -i * spacing * size, 0), align, Text3D.PATH_RIGHT);
        return t;
    }

    /** Vertices, each with its own normal and texture coordinate, and polygons over them. */
    private static final class Mesh {
        final FloatList p = new FloatList(), n = new FloatList(), t = new FloatList();
        final IntList idx = new IntList();
        int count;

        int vertex(float x, float y, float z, float nx, float ny, float nz, float s, float tc) {
            p.add(x, y, z);
            n.add(nx, ny, nz);
            t.add(s, tc);
            return count++;
        }

        void face(int... v) {
            for (int i : v)
                idx.add(i);
            idx.add(-1);
        }
    }

    private static final class IntList {
        int[] a = new int[64];
        int n;

        void add(int v) {
            if (n == a.length)
                a = Arrays.copyOf(a, n * 2);
            a[n++] = v;
        }

        int[] toArray() {
            return Arrays.copyOf(a, n);
        }

        /** True when every value indexes a list of the given size. */
        boolean fits(int size) {
            for (int i = 0; i < n; i++)
                if (a[i] < 0 || a[i] >= size)
                    return false;
            return true;
        }
    }

    private static final class FloatList {
        float[] a = new float[64];
        int n;

        void add(float... v) {
            for (float f : v) {
                if (n == a.length)
                    a = Arrays.copyOf(a, n * 2);
                a[n++] = f;
            }
        }

        float[] toArray() {
            return Arrays.copyOf(a, n);
        }
    }
}
