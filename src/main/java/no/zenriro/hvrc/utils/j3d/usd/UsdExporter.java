/*
 * Converts a Java 3D scene graph into USD ASCII text, and all of the work happens in the
 * constructor. Construction walks the graph depth-first from the root. Xform, Mesh and light prims
 * go into a scene buffer, and UsdPreviewSurface materials go into a separate buffer; both are then
 * spliced under a single World prim after the stage header. Identity transform groups and unnamed
 * groups are flattened, so their children sit at the parent's level. One shared counter numbers
 * every generated node, material and texture name, while caches keyed on appearance and texture
 * let repeats share one material or one path.
 */
package no.zenriro.hvrc.utils.j3d.usd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.appearance.AppearanceKey;
import no.zenriro.hvrc.utils.j3d.extract.DataArrays;
import no.zenriro.hvrc.utils.j3d.extract.DataConverter;
import no.zenriro.hvrc.utils.j3d.extract.Extractor;
import no.zenriro.hvrc.utils.j3d.extract.Mesh;
import no.zenriro.hvrc.utils.j3d.extract.PrimitiveType;
import no.zenriro.hvrc.utils.j3d.extract.Vertex;
import no.zenriro.hvrc.utils.j3d.vrmlexport.VrmlTools;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PointLight;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.SpotLight;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Each instance exports only the root passed to its constructor; the buffers, caches and counter
 * are never reset, so a new export needs a new instance.
 */
public class UsdExporter {

    /**
     * The enum constant's name is written verbatim as the stage's upAxis token, so Y becomes "Y".
     */
    public enum UpAxis{Y, Z};

    /**
     * Every setter returns the builder so calls can be chained. The settings are read during
     * build, because the exporter generates its whole output inside its constructor.
     */
    public static class Builder {
        /**
         * When this is null, no node names or texture URLs are looked up. Every node then gets a
         * generated node_N name, and no plain Group is ever wrapped in its own Xform.
         */
        private VrmlTools.User    user             = null;
        /**
         * Normals are generated only for triangle geometry whose vertex format has no NORMALS bit;
         * geometry of any other kind is exported unchanged.
         */
        private boolean           generateNormals  = false;
        private UpAxis            upAxis           = UpAxis.Y;
        /**
         * Appended unchanged to the header as a double, so 0.01 is written as "metersPerUnit =
         * 0.01".
         */
        private double            metersPerUnit    = 1.0;
        /**
         * When false, textured appearances still get a material, but it carries a constant diffuse
         * color and no texture shaders.
         */
        private boolean           exportTextures   = true;
        /**
         * Joined to the generated file name with "/", so "tex" yields "tex/texture_5.png". A URL
         * returned by the user replaces the joined path entirely.
         */
        private String            textureOutputDir = null;

        public Builder setUser(VrmlTools.User user) {
            this.user = user;
            return this;
        }

        public Builder setGenerateNormals(boolean generateNormals) {
            this.generateNormals = generateNormals;
            return this;
        }

        public Builder setUpAxis(UpAxis upAxis) {
            this.upAxis = upAxis;
            return this;
        }

        public Builder setMetersPerUnit(double metersPerUnit) {
            this.metersPerUnit = metersPerUnit;
            return this;
        }

        public Builder setExportTextures(boolean exportTextures) {
            this.exportTextures = exportTextures;
            return this;
        }

        public Builder setTextureOutputDir(String textureOutputDir) {
            this.textureOutputDir = textureOutputDir;
            return this;
        }

        /**
         * The export runs right here, because the constructor performs the full traversal before
         * returning.
         */
        public UsdExporter build(Node rootNode) {
            return new UsdExporter(rootNode, this);
        }
    }

    /**
     * This is a reference to the builder itself, so its fields are read live during generation.
     */
    private final Builder         config;
    /**
     * Holds the final document. It is assembled only at the end of generateUsd from the two
     * buffers below.
     */
    private final StringBuilder   usdContent;
    /**
     * Collects one Material definition per distinct appearance during traversal. This text is
     * emitted inside the Materials scope.
     */
    private final StringBuilder   materialsContent;
    /**
     * Collects every Xform, Mesh and light prim, nested by indent strings rather than by any tree
     * structure.
     */
    private final StringBuilder   sceneContent;
    /**
     * A single counter is shared by node, material and texture names. The numbers are unique
     * across all three kinds but not consecutive within one kind: an unnamed first node takes
     * node_1, and its material takes material_2.
     */
    private       int             nextId           = 1;
    /**
     * Maps each texture to its path, so a texture shared by several appearances is named once and
     * reuses the same file path.
     */
    private final Map<Texture,   String> texturePathMap   = new HashMap<>();
    /**
     * Appearances with equal keys resolve to one material name, so their definition is written
     * only once.
     */
    private final Map<AppearanceKey, String> materialCache    = new HashMap<>();
    private final Map<GeometryArray, String> geometryCache   = new HashMap<>();
    /**
     * Any node already in the set is skipped when it is reached again. A node shared by two
     * parents therefore appears only at its first position in the traversal.
     */
    private final Set<Node>       processedNodes   = new HashSet<>();
    /**
     * Every shape without an appearance passes this one instance to generateMaterial.
     */
    private final Appearance      defaultAppearance;

    public UsdExporter(Node rootNode) {
        this(rootNode, new Builder());
    }

    /**
     * The buffers must exist before generateUsd runs, because the traversal appends to them.
     */
    public UsdExporter(Node rootNode, Builder config) {
        this.defaultAppearance = new Appearance();
        this.config            = config;
        this.usdContent        = new StringBuilder();
        this.materialsContent  = new StringBuilder();
        this.sceneContent      = new StringBuilder();
        generateUsd(rootNode);
    }

    /**
     * Writes the already-generated text as UTF-8, replacing any existing file; the try block
     * closes the stream even when printing fails. It can be called repeatedly and writes the same
     * text each time.
     */
    public void write(File file) throws IOException {
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(file), StandardCharsets.UTF_8))) {
            writer.print(usdContent.toString());
        }
    }

    public String getUsdContent() {
        return usdContent.toString();
    }

    /**
     * The order is fixed. First the header, then the opening of World, then the traversal that
     * fills both buffers, then the Materials scope, then the scene prims, and finally the closing
     * brace. Materials can be emitted before the scene only because the traversal has already run.
     */
    private void generateUsd(Node rootNode) {
        // Header and metadata
        usdContent.append("#usda 1.0\n");
        usdContent.append("(\n");
        usdContent.append("    defaultPrim = \"World\"\n");
        // Produces a header such as "metersPerUnit = 1.0" from the double's default string form.
        usdContent.append("    metersPerUnit = ").append(config.metersPerUnit).append("\n");
        usdContent.append("    upAxis = \"").append(config.upAxis).append("\"\n");
        usdContent.append(")\n\n");

        // Create root Xform
        usdContent.append("def Xform \"World\"\n");
        // The root is traversed with a four-space indent and the parent path "World", so top-level
        // prims nest directly under this Xform.
        usdContent.append("{\n");

        // Generate scene graph hierarchy
        generateNode(rootNode, "    ", "World");

        // Add materials section
        usdContent.append("    def Scope \"Materials\"\n");
        // This scope is always emitted, and stays empty when no appearance produced a material.
        // Mesh bindings point to /World/Materials/<name> inside it.
        usdContent.append("    {\n");
        if (materialsContent.length() > 0) {
            usdContent.append(materialsContent);
        }
        usdContent.append("    }\n\n");

        // Add the scene content (transforms, meshes, lights)
        usdContent.append(sceneContent);

        // Closes World after the scene prims, which were already written with their own
        // indentation.
        usdContent.append("}\n");
    }

    private void generateNode(Node node, String indent, String parentPath) {
        // Adding to the set and testing in one step marks the node before its children are
        // visited. A cycle or repeated reference therefore stops here.
        if (node == null || !processedNodes.add(node)) return;

        // Get node name and user data
        String jName     = getLegalName(node);
        // A sanitized user name is used when available; otherwise the next counter value makes a
        // name such as node_7. That value is consumed even for node types that produce no output.
        String userName  = null;
        if (config.user!=null) userName = config.user.getName(node);

        // Generate unique name if needed
        if (jName == null) jName = "node_" + (nextId++);

        // Build the full path for this node
        String currentPath = parentPath + "/" + jName;

        // TransformGroup is tested before Group because it is itself a Group. Switch falls through
        // to generateGroup, where getChildren applies its mask. Node types not listed here emit
        // nothing.
        if (node instanceof TransformGroup) {
            generateTransformGroup((TransformGroup)node, indent, jName, userName, currentPath);
        } else if (node instanceof Shape3D) {
            generateShape3D((Shape3D)node, indent, jName, userName, currentPath);
        } else if (node instanceof Light) {
            generateLight((Light)node, indent, jName, userName, currentPath);
        } else if (node instanceof Group) {
            generateGroup((Group)node, indent, jName, userName, currentPath);
        }
    }

    private void generateTransformGroup(TransformGroup tg, String indent, String jName, String userName, String currentPath) {
        Mat4 transform = SGUtils.getTransform(tg);

        // Only create Xform if transform is not identity
        boolean hasTransform = !transform.equals(new Mat4());

        // An identity matrix adds no prim, and the children are written at this same indent. This
        // keeps the USD hierarchy shallower than the scene graph.
        if (hasTransform) {
            // Generate Xform prim with transform
            sceneContent.append(indent).append("def Xform \"").append(jName).append("\"\n");
            sceneContent.append(indent).append("{\n");

            // Add original name if different
            if (userName != null && !userName.equals(jName)) {
                sceneContent.append(indent).append("    custom string originalName = \"")
                        .append(userName).append("\"\n");
            }

            // Add matrix transform
            Mat4 transposed = new Mat4(transform);
            // USD's matrix4d uses row vectors with the translation in the fourth row, so the copy
            // is transposed before flattening. The copy leaves the matrix returned by SGUtils
            // untouched.
            transposed.transpose();

            // These sixteen floats are written as four parenthesized rows by formatMatrix4d.
            float[] m = transposed.toFloats();
            sceneContent.append(indent).append("    matrix4d xformOp:transform = ( ");
            sceneContent.append(formatMatrix4d(m));
            sceneContent.append(" )\n");
            sceneContent.append(indent).append("    uniform token[] xformOpOrder = [\"xformOp:transform\"]\n\n");

            // Process children
            List<Node> children = getChildren(tg);
            // Children are indented one level deeper, which places them inside this Xform's
            // braces.
            for (Node child : children) {
                generateNode(child, indent + "    ", currentPath);
            }

            sceneContent.append(indent).append("}\n\n");
        } else {
            // Skip transform group, process children directly
            List<Node> children = getChildren(tg);
            // Children keep the group's indent and so become siblings of the skipped group. The
            // path still includes this group's name.
            for (Node child : children) {
                generateNode(child, indent, currentPath);
            }
        }
    }

    private void generateShape3D(Shape3D shape, String indent, String jName, String userName, String currentPath) {
        // Get appearance
        Appearance appearance = shape.getAppearance();
        // A shape without an appearance still receives a material, built from the shared default
        // appearance.
        if (appearance == null) appearance = defaultAppearance;

        // Create material
        String materialName = generateMaterial(appearance);

        // Process all geometries
        for (int i = 0; i < shape.numGeometries(); i++) {
            // The loop counter counts every geometry, including the skipped ones, so suffixes
            // follow the shape's geometry indices.
            Geometry g = shape.getGeometry(i);
            if (!(g instanceof GeometryArray)) continue;

            GeometryArray ga  = (GeometryArray) g;
            // A suffix is added only when the shape holds more than one geometry. A shape "Car"
            // with two arrays yields meshes Car_0 and Car_1, while a single array stays "Car".
            generateMesh(ga, appearance, materialName, indent, jName + (shape.numGeometries() > 1 ? "_" + i : ""), currentPath);
        }
    }

    private void generateMesh(GeometryArray ga, Appearance appearance, String materialName, String indent, String jName, String currentPath) {
        GeometryArray mesh = ga;
        // The working geometry is replaced only when all three conditions hold; otherwise the
        // original array is extracted.
        if (config.generateNormals && (ga.getVertexFormat() & GeometryArray.NORMALS) == 0 && PrimitiveType.from(mesh) == PrimitiveType.TRIANGLE) {
            GeometryInfo    info = new GeometryInfo(ga);
            NormalGenerator ng   = new NormalGenerator();
            ng.generateNormals(info);
            // From here on, the regenerated array carries the normals that the extractor will
            // read.
            mesh = info.getGeometryArray();
        }

        // Extract mesh data
        DataArrays data = Extractor.extract(mesh);
        // The converter provides compacted vertices plus an index list into them. Points, normals
        // and texture coordinates are all written per compacted vertex, in the same order, so one
        // index addresses all three.
        DataConverter conv = new DataConverter(data);
        Mesh pMesh = conv.mesh;
        List<Vertex> vertexes = pMesh.compactedVertexes;
        List<Integer> indexes = pMesh.indexes;

        // Generate mesh
        sceneContent.append(indent).append("def Mesh \"").append(jName).append("\"\n");
        sceneContent.append(indent).append("{\n");

        // Write vertex positions
        sceneContent.append(indent).append("    point3f[] points = [\n");
        sceneContent.append(indent).append("        ");
        for (int i = 0; i < vertexes.size(); i++) {
            // Five points are written per line, so seven vertices produce one line of five
            // followed by a line of two.
            if (i > 0 && i % 5 == 0) sceneContent.append(",\n").append(indent).append("        ");
            else if (i > 0) sceneContent.append(", ");
            float[] p = vertexes.get(i).coord;
            sceneContent.append(String.format("(%.6f, %.6f, %.6f)", p[0], p[1], p[2]));
        }
        sceneContent.append("\n").append(indent).append("    ]\n");

        // Write face vertex counts and indices
        if (indexes.size() > 0 && PrimitiveType.from(mesh) == PrimitiveType.TRIANGLE) {
            // Faces are emitted only for triangle geometry, three indices per face: twelve indices
            // yield four entries of 3. Meshes of any other primitive type get points but no faces.
            int    faceCount    = indexes.size() / 3;
            sceneContent.append(indent).append("    int[] faceVertexCounts = [");
            for (int i = 0; i < faceCount; i++) {
                if (i > 0) sceneContent.append(", ");
                sceneContent.append("3");
            }
            sceneContent.append("]\n");

            sceneContent.append(indent).append("    int[] faceVertexIndices = [");
            for (int i = 0; i < indexes.size(); i++) {
                if (i > 0) sceneContent.append(", ");
                sceneContent.append(indexes.get(i));
            }
            sceneContent.append("]\n");
        }

        // Write normals if present
        if (!vertexes.isEmpty() && vertexes.get(0).normal!=null) {
            // Only the first vertex is checked; every vertex is then assumed to have a normal.
            // "vertex" interpolation means one normal per point.
            sceneContent.append(indent).append("    normal3f[] normals = [");
            for (int i = 0; i < vertexes.size(); i++) {
                if (i > 0) sceneContent.append(", ");
                float[] n = vertexes.get(i).normal;
                sceneContent.append(String.format("(%.6f, %.6f, %.6f)", n[0], n[1], n[2]));
            }
            sceneContent.append("] (\n");
            sceneContent.append(indent).append("        interpolation = \"vertex\"\n");
            sceneContent.append(indent).append("    )\n");
        }

        // Write texture coordinates if present
        if (!vertexes.isEmpty() && vertexes.get(0).texCoords!=null && vertexes.get(0).texCoords.length > 0) {
            // Only the first texture-coordinate set is written. The primvar name "st" is the one
            // read by the TexCoordReader shader in generateMaterial.
            sceneContent.append(indent).append("    float2[] primvars:st = [");

            for (int i = 0; i < vertexes.size(); i++) {
                if (i > 0) sceneContent.append(", ");
                // Only the first two components (u, v) of each coordinate are written.
                float[] tc = vertexes.get(i).texCoords[0];
                sceneContent.append(String.format("(%.6f, %.6f)", tc[0], tc[1]));
            }
            sceneContent.append("] (\n");
            sceneContent.append(indent).append("        interpolation = \"vertex\"\n");
            sceneContent.append(indent).append("    )\n");
        }

        // Apply material binding
        if (materialName != null) {
            // The binding path matches the Materials scope written in generateUsd.
            sceneContent.append(indent).append("    rel material:binding = </World/Materials/")
                    .append(materialName).append(">\n");
        }

        // Mesh properties
        sceneContent.append(indent).append("    uniform token subdivisionScheme = \"none\"\n");
        // Both faces render, so winding order does not hide any triangles.
        sceneContent.append(indent).append("    uniform bool doubleSided = true\n");

        sceneContent.append(indent).append("}\n\n");
    }

    /**
     * Produces one Material prim per distinct appearance and returns its name. Repeat calls return
     * the cached name without appending anything.
     */
    private String generateMaterial(Appearance appearance) {
        if (appearance ==null ) return null;

        // Check cache
        AppearanceKey key          = new AppearanceKey(appearance);
        String        materialName = materialCache.get(key);

        // A cache hit returns here, before the counter advances, so shared appearances do not
        // consume numbers.
        if (materialName != null) return materialName;

        // Create unique material name
        materialName = "material_" + (nextId++);
        // The name is cached before the definition is written; the definition is then appended in
        // full below.
        materialCache.put(key, materialName);

        // Extract material properties
        Color3f diffuseColor  = new Color3f(0.8f, 0.8f, 0.8f);
        // These defaults apply when the appearance has no Material: mid-grey diffuse, no emission,
        // white specular and shininess 20.
        Color3f emissiveColor = new Color3f(0.0f, 0.0f, 0.0f);
        Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);
        float   shininess     = 20.0f;
        // This holds Java 3D transparency, where 0 means opaque. It is inverted into opacity
        // below.
        float   alpha         = 0.0f;

        Material         mat  = appearance.getMaterial();
        // Material colors are copied into the default Color3f objects, overwriting them.
        if (mat != null) {
            mat.getDiffuseColor( diffuseColor);
            mat.getEmissiveColor(emissiveColor);
            mat.getSpecularColor(specularColor);
            shininess = mat.getShininess();
        }

        TransparencyAttributes transp = appearance.getTransparencyAttributes();
        if (transp!=null ) {
            alpha = transp.getTransparency();
        }

        ColoringAttributes  ca = appearance.getColoringAttributes();
        // The coloring color is used only without a Material, so a Material's diffuse color always
        // takes precedence.
        if (ca   !=null && mat == null) {
            ca.getColor(diffuseColor);
        }

        // Get texture if any
        Texture texture     = appearance.getTexture();
        String  texturePath = null;
        // The path is looked up only when textures are exported; a null path selects the
        // constant-color branch everywhere below.
        if (texture !=null&& config.exportTextures) {
            texturePath = getTexturePath(texture);
        }

        // Generate material definition
        materialsContent.append("    def Material \"").append(materialName).append("\"\n");
        materialsContent.append("    {\n");
        // The Material's surface output connects to the nested Shader defined just below.
        materialsContent.append("        token outputs:surface.connect = </World/Materials/").append(materialName).append("/Shader.outputs:surface>\n\n");

        // UsdPreviewSurface shader
        materialsContent.append("        def Shader \"Shader\"\n");
        materialsContent.append("        {\n");
        materialsContent.append("            uniform token info:id = \"UsdPreviewSurface\"\n");

        // Check if we'll have opacity (either from transparency or texture)
        boolean hasOpacity = (texturePath != null && (alpha > 0.01f || hasTransparentTexture(appearance)));

        // Set base properties - either from texture or color values
        if (texturePath != null) {
            // Use texture for diffuse color
            String textureName  = materialName + "_diffuseTexture";
            // The diffuse input is driven by the texture shader's rgb output instead of a constant
            // color.
            materialsContent.append("            color3f inputs:diffuseColor.connect = </World/Materials/").append(materialName).append("/").append(textureName).append(".outputs:rgb>\n");
            // Connect texture alpha to opacity if present
            if (hasOpacity) {
                // Opacity comes from the texture's alpha when the transparency value exceeds 0.01
                // or the transparency mode is not NONE.
                materialsContent.append("            float inputs:opacity.connect = </World/Materials/").append(materialName).append("/").append(textureName).append(".outputs:a>\n");
            }
        } else {
            // Use color values when no texture
            materialsContent.append("            color3f inputs:diffuseColor = ").append(formatColor3f(diffuseColor)).append("\n");
        }

        // Emissive and specular are always written as constants, textured or not.
        materialsContent.append("            color3f inputs:emissiveColor = ").append(formatColor3f(emissiveColor)).append("\n");
        materialsContent.append("            color3f inputs:specularColor = ").append(formatColor3f(specularColor)).append("\n");
        // Shininess is mapped linearly onto roughness: 20 gives 1 - 20/128 = 0.84375, and 128
        // gives 0.
        materialsContent.append("            float inputs:roughness = ").append(1.0f - shininess/128.0f).append("\n");
        materialsContent.append("            float inputs:metallic = 0.0\n");

        // Only set opacity value if no texture is providing it
        if (alpha > 0.01f && texturePath == null) {
            // Constant opacity is written only for untextured materials, so transparency 0.3
            // becomes opacity 0.7. Values of 0.01 or below leave the shader's default.
            materialsContent.append("            float inputs:opacity = ").append(1.0f - alpha).append("\n");
        }

        materialsContent.append("            token outputs:surface\n");
        materialsContent.append("        }\n");

        // Add texture shader if present
        if (texturePath != null) {
            // This name must match the one used in the diffuseColor connection above.
            String textureName = materialName + "_diffuseTexture";
            materialsContent.append("\n        def Shader \"").append(textureName).append("\"\n");
            materialsContent.append("        {\n");
            materialsContent.append("            uniform token info:id = \"UsdUVTexture\"\n");
            // The path is embedded between @ delimiters as a USD asset reference.
            materialsContent.append("            asset inputs:file = @").append(texturePath).append("@\n");
            materialsContent.append("            token inputs:sourceColorSpace = \"auto\"\n");
            // The UV input comes from the TexCoordReader shader defined next, inside the same
            // material.
            materialsContent.append("            float2 inputs:st.connect = </World/Materials/").append(materialName).append("/TexCoordReader.outputs:result>\n");
            materialsContent.append("            token inputs:wrapS = \"repeat\"\n");
            materialsContent.append("            token inputs:wrapT = \"repeat\"\n");
            materialsContent.append("            float3 outputs:rgb\n");
            materialsContent.append("            float outputs:a\n");
            materialsContent.append("        }\n\n");

            materialsContent.append("        def Shader \"TexCoordReader\"\n");
            materialsContent.append("        {\n");
            // Reads the mesh primvar "st" that generateMesh writes as primvars:st.
            materialsContent.append("            uniform token info:id = \"UsdPrimvarReader_float2\"\n");
            materialsContent.append("            token inputs:varname = \"st\"\n");
            materialsContent.append("            float2 outputs:result\n");
            materialsContent.append("        }\n");
        }

        materialsContent.append("    }\n\n");

        return materialName;
    }

    /**
     * Maps each Java 3D light kind to a USD light prim with fixed or derived intensity. Light
     * subclasses not listed here produce nothing.
     */
    private void generateLight(Light light, String indent, String jName, String userName, String currentPath) {
        Color3f c = new Color3f();
        light.getColor(c);
        // A light whose color components are all zero or negative is dropped, because it would
        // emit nothing.
        if (c.x <= 0 && c.y <= 0 && c.z <= 0) return;

        // Starts as identity, so an untransformed light writes no xformOp.
        Mat4 xf = new Mat4();

        if (light instanceof SpotLight) {
            SpotLight sl = (SpotLight) light;
            Point3f pos = new Point3f();
            sl.getPosition(pos);
            Vector3f dir = new Vector3f();
            sl.getDirection(dir);
            // The position becomes the translation, and the direction contributes through the
            // inverted look-at matrix that is multiplied in after it.
            xf.setTranslation(pos);
            Vec3 dirVec = new Vec3(dir);
            Mat4 m = new Mat4();
            m.lookAtDir(dirVec);
            m.invert_();
            xf.mul(m);

            sceneContent.append(indent).append("def DiskLight \"").append(jName).append("\"\n");
            sceneContent.append(indent).append("{\n");

            // Add original name if different
            if (userName != null && !userName.equals(jName)) {
                sceneContent.append(indent).append("    custom string originalName = \"")
                        .append(userName).append("\"\n");
            }

            sceneContent.append(indent).append("    color3f inputs:color = ").append(formatColor3f(c)).append("\n");

            Point3f atten = new Point3f();
            sl.getAttenuation(atten);
            // Intensity is derived from the attenuation coefficients by calculateLightIntensity.
            float intensity = calculateLightIntensity(atten);
            sceneContent.append(indent).append("    float inputs:intensity = ").append(intensity).append("\n");

            // Convert spot angle to degrees
            float angleDeg = (float)Math.toDegrees(sl.getSpreadAngle());
            // Java 3D stores the spread angle in radians, so π/4 is written as 45.0.
            sceneContent.append(indent).append("    float inputs:shaping:cone:angle = ").append(angleDeg).append("\n");
            // Concentration is mapped onto softness as 1 - c/128, clamped to [0, 1]. A
            // concentration of 64 gives 0.5, and 0 gives fully soft 1.0.
            float softness = Math.max(0.0f, Math.min(1.0f, 1.0f - (sl.getConcentration() / 128.0f)));
            sceneContent.append(indent).append("    float inputs:shaping:cone:softness = ").append(softness).append("\n");
            sceneContent.append(indent).append("    float inputs:radius = 0.1\n");

            // The transform is written only when position and direction produced a non-identity
            // matrix.
            if (!xf.equals(new Mat4())) {
                Mat4 transposed = new Mat4(xf);
                transposed.transpose();
                float[] m4 = transposed.toFloats();
                sceneContent.append(indent).append("    matrix4d xformOp:transform = ( ").append(formatMatrix4d(m4)).append(" )\n");
                sceneContent.append(indent).append("    uniform token[] xformOpOrder = [\"xformOp:transform\"]\n");
            }

            sceneContent.append(indent).append("}\n\n");
        } else if (light instanceof DirectionalLight) {
            // A distant light has no position, so only the inverted look-at matrix of its
            // direction is used.
            Vector3f dir = new Vector3f();
            ((DirectionalLight)light).getDirection(dir);
            xf.lookAtDir(new Vec3(dir));
            xf.invert_();

            sceneContent.append(indent).append("def DistantLight \"").append(jName).append("\"\n");
            sceneContent.append(indent).append("{\n");

            // Add original name if different
            if (userName != null && !userName.equals(jName)) {
                sceneContent.append(indent).append("    custom string originalName = \"")
                        .append(userName).append("\"\n");
            }

            sceneContent.append(indent).append("    color3f inputs:color = ").append(formatColor3f(c)).append("\n");
            // The intensity is a fixed constant and ignores the light's settings other than color.
            sceneContent.append(indent).append("    float inputs:intensity = 500.0\n");
            sceneContent.append(indent).append("    float inputs:angle = 0.53\n"); // Sun angular size

            if (!xf.equals(new Mat4())) {
                Mat4 transposed = new Mat4(xf);
                transposed.transpose();
                float[] m4 = transposed.toFloats();
                sceneContent.append(indent).append("    matrix4d xformOp:transform = ( ").append(formatMatrix4d(m4)).append(" )\n");
                sceneContent.append(indent).append("    uniform token[] xformOpOrder = [\"xformOp:transform\"]\n");
            }

            sceneContent.append(indent).append("}\n\n");
        } else if (light instanceof PointLight) {
            PointLight pl = (PointLight) light;
            Point3f pos = new Point3f();
            pl.getPosition(pos);
            // Only the translation is set, because a point light needs no orientation.
            xf.setTranslation(pos);

            sceneContent.append(indent).append("def SphereLight \"").append(jName).append("\"\n");
            sceneContent.append(indent).append("{\n");

            // Add original name if different
            if (userName != null && !userName.equals(jName)) {
                sceneContent.append(indent).append("    custom string originalName = \"")
                        .append(userName).append("\"\n");
            }

            sceneContent.append(indent).append("    color3f inputs:color = ").append(formatColor3f(c)).append("\n");

            Point3f atten = new Point3f();
            pl.getAttenuation(atten);
            float intensity = calculateLightIntensity(atten);
            sceneContent.append(indent).append("    float inputs:intensity = ").append(intensity).append("\n");
            sceneContent.append(indent).append("    float inputs:radius = 0.1\n");

            if (!xf.equals(new Mat4())) {
                Mat4 transposed = new Mat4(xf);
                transposed.transpose();
                float[] m4 = transposed.toFloats();
                sceneContent.append(indent).append("    matrix4d xformOp:transform = ( ").append(formatMatrix4d(m4)).append(" )\n");
                sceneContent.append(indent).append("    uniform token[] xformOpOrder = [\"xformOp:transform\"]\n");
            }

            sceneContent.append(indent).append("}\n\n");
        } else if (light instanceof AmbientLight) {
            // An ambient light becomes a dome light with no transform and a fixed intensity.
            sceneContent.append(indent).append("def DomeLight \"").append(jName).append("\"\n");
            sceneContent.append(indent).append("{\n");

            // Add original name if different
            if (userName != null && !userName.equals(jName)) {
                sceneContent.append(indent).append("    custom string originalName = \"")
                        .append(userName).append("\"\n");
            }

            sceneContent.append(indent).append("    color3f inputs:color = ").append(formatColor3f(c)).append("\n");
            sceneContent.append(indent).append("    float inputs:intensity = 50.0\n");
            sceneContent.append(indent).append("}\n\n");
        }
    }

    /**
     * Only a group with a user-supplied name becomes its own Xform. Unnamed groups, including
     * Switch nodes, are flattened into the parent's indent.
     */
    private void generateGroup(Group group, String indent, String jName, String userName, String currentPath) {
        // Check if group has VRML name
        boolean hasVrmlName = (config.user != null && config.user.getName(group) != null);

        // This tests the raw user name, so a named group always gets an Xform even when its prim
        // name fell back to node_N.
        if (hasVrmlName) {
            // Create Xform to preserve hierarchy
            sceneContent.append(indent).append("def Xform \"").append(jName).append("\"\n");
            sceneContent.append(indent).append("{\n");

            // Add original name if different
            if (userName != null && !userName.equals(jName)) {
                sceneContent.append(indent).append("    custom string originalName = \"")
                        .append(userName).append("\"\n");
            }

            // Process children
            List<Node> children = getChildren(group);
            // Children are nested one indent deeper, inside this Xform.
            for (Node child : children) {
                generateNode(child, indent + "    ", currentPath);
            }

            sceneContent.append(indent).append("}\n\n");
        } else {
            // Process children directly
            List<Node> children = getChildren(group);
            for (Node child : children) {
                generateNode(child, indent, currentPath);
            }
        }
    }

    /**
     * Returns the children to export, honouring a Switch's selection. A node that is not a Group
     * yields an empty list.
     */
    private List<Node> getChildren(Node node) {
        List<Node> children = new ArrayList<>();

        if (node instanceof Switch) {
            Switch sw = (Switch) node;
            BitSet mask = sw.getChildMask();
            // Any whichChild other than CHILD_MASK becomes a mask: all bits set for CHILD_ALL,
            // all clear for CHILD_NONE, only the chosen child's bit for an index. Only children
            // selected by the mask are exported.
            if (sw.getWhichChild() != Switch.CHILD_MASK) {
                // For example, whichChild 2 sets only bit 2, so only the third child is exported.
                mask = new BitSet(sw.numChildren());
                mask.set(0, mask.size(), sw.getWhichChild() == Switch.CHILD_ALL);
                if (sw.getWhichChild() >= 0) {
                    mask.set(sw.getWhichChild());
                }
            }
            // Only bits below numChildren are consulted, so any extra set bits are ignored.
            for (int i = 0; i < sw.numChildren(); i++) {
                if (mask.get(i)) {
                    children.add(sw.getChild(i));
                }
            }
        } else if (node instanceof Group) {
            // An ordinary group yields all of its children in index order.
            Group g = (Group) node;
            int n = g.numChildren();
            for (int i = 0; i < n; i++) children.add(g.getChild(i));
        }

        return children;
    }

    /**
     * Returns a sanitized user name, or null when there is no user or the name is null or empty. A
     * null result leads generateNode to generate node_N.
     */
    private String getLegalName(Node node) {
        // Check user data for VRML name
        if (config.user != null) {
            String name = config.user.getName(node);
            if (name != null && !name.isEmpty()) {
                // Ensure valid USD identifier
                return sanitizeUsdName(name);
            }
        }

        return null;
    }

    /**
     * Maps every character to a valid USD identifier character, one for one, except that a leading
     * digit gains an underscore. For example, "3D Model" becomes "_3D_Model" and "-x" becomes
     * "_x".
     */
    private String sanitizeUsdName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }

        // Replace illegal characters with underscores
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Character.isLetter accepts non-ASCII letters too, so "é" is kept as is.
            if (i == 0) {
                // First character must be letter or underscore
                if (Character.isLetter(c)) {
                    sb.append(c);
                } else if (c == '_') {
                    sb.append(c);
                } else if (Character.isDigit(c)) {
                    sb.append('_').append(c);  // Prefix digits with underscore
                } else {
                    sb.append('_');
                }
            } else {
                // Subsequent characters can be letters, digits, or underscores
                if (Character.isLetterOrDigit(c) || c == '_') {
                    sb.append(c);
                } else {
                    sb.append('_');
                }
            }
        }

        String result = sb.toString();
        // The result is empty only when the input was empty, because every input character
        // produces at least one output character.
        return result.isEmpty() ? null : result;
    }

    /**
     * For a non-empty name, this returns true exactly when sanitizeUsdName would return the name
     * unchanged.
     */
    private boolean isLegalUsdName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        // First character must be letter or underscore
        char first = name.charAt(0);
        if (!Character.isLetter(first) && first != '_') {
            return false;
        }

        // Subsequent characters can be letters, digits, or underscores
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the cached path for a texture, or builds one. The default is texture_N.png,
     * optionally inside textureOutputDir, and a URL from the user replaces it when one is
     * returned.
     */
    private String getTexturePath(Texture texture) {
        String path = texturePathMap.get(texture);
        if (path != null) return path;

        // The counter advances even when a user URL later replaces this name.
        String textureName = "texture_" + (nextId++) + ".png";
        path = textureName;

        if (config.textureOutputDir != null) {
            path = config.textureOutputDir + "/" + textureName;
        }

        // Use user's texture URL if available
        if (config.user != null && texture instanceof Texture2D) {
            try {
                // Only Texture2D instances are passed to the user for a URL; other texture types
                // keep the generated path.
                String url = config.user.getTextureUrl((Texture2D)texture);
                if (url != null) path = url;
            } catch (Exception e) {
                // Any exception from the lookup is reported, and the generated path is kept.
                System.err.println("Failed to write texture: " + e.getMessage());
            }
        }

        // Caching the path, even a fallback, keeps every appearance that shares this texture
        // pointing at the same file.
        texturePathMap.put(texture, path);
        return path;
    }

    /**
     * Returns true only when the appearance has a texture and its transparency mode is not NONE;
     * the transparency value itself is not checked.
     */
    private boolean hasTransparentTexture(Appearance appearance) {
        if (appearance == null)
            return false;
        if (appearance.getTexture() == null)
            return false;
        TransparencyAttributes transpAttrs = appearance.getTransparencyAttributes();
        if (transpAttrs != null && transpAttrs.getTransparencyMode() != TransparencyAttributes.NONE) {
            return true;
        }
        return false;
    }

    /**
     * Expects at least sixteen floats and writes them row by row, four per parenthesized group,
     * each with six decimals.
     */
    private String formatMatrix4d(float[] m) {
        return String.format("(%.6f, %.6f, %.6f, %.6f), (%.6f, %.6f, %.6f, %.6f), (%.6f, %.6f, %.6f, %.6f), (%.6f, %.6f, %.6f, %.6f)",
                m[0], m[1], m[2], m[3],
                m[4], m[5], m[6], m[7],
                m[8], m[9], m[10], m[11],
                m[12], m[13], m[14], m[15]);
    }

    /**
     * The three coefficients are read as constant, linear and quadratic attenuation. With both
     * falloff terms below 0.01 the intensity is a flat 1000, so (1, 0, 0) gives 1000.
     */
    private float calculateLightIntensity(Point3f attenuation) {
        if (attenuation.y < 0.01f && attenuation.z < 0.01f) {
            return 1000.0f;
        } else if (attenuation.z < 0.01f) {
            // This is the linear-only falloff: linear 0.5 gives 5000/0.5 = 10000. The 0.1 floor
            // caps the result, so linear 0.05 gives 50000.
            return 5000.0f / Math.max(0.1f, attenuation.y);
        } else {
            // Any quadratic term of at least 0.01 takes precedence over the linear one: (1, 0, 2)
            // gives 10000/2 = 5000.
            return 10000.0f / Math.max(0.1f, attenuation.z);
        }
    }

    /**
     * Writes the color with six decimals, for example (0.800000, 0.800000, 0.800000).
     */
    private String formatColor3f(Color3f c) {
        return String.format("(%.6f, %.6f, %.6f)", c.x, c.y, c.z);
    }

    /**
     * Prints banner and usage text only; it reads and writes no files.
     */
    public static void main(String[] args) {
        System.out.println("UsdExporter - OpenUSD format exporter for Java 3D");
        System.out.println("Compatible with Apple Reality Composer and NVIDIA Omniverse");

        // Exits with status 1 when fewer than two arguments are given.
        if (args.length < 2) {
            System.err.println("Usage: UsdExporter <input-file> <output-file.usda>");
            System.exit(1);
        }

        // With two or more arguments, the method returns after this hint without exporting
        // anything.
        System.out.println("Use UsdExporter.Builder to create and configure exporter");
    }
}
