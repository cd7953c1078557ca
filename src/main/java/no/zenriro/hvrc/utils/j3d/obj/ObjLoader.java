/*
 * Reads Wavefront OBJ geometry and its MTL material files and turns them into a Java 3D scene
 * graph. Each load overload records where relative material and texture names resolve (base), then
 * loadFromStream runs a Parser over the text. The Parser gathers positions, texture coordinates
 * and normals into flat float lists and adds faces to the current Mesh. Each o, g, usemtl or
 * usemap line flushes that Mesh into Shape3D nodes under rootBG, as does the end of input. The
 * root is wrapped in a TransformGroup and returned as an ObjScene with the shapes by object name
 * and an empty light array. Calls on one instance share base, so base must be set before a Parser
 * reads an mtllib line.
 */
package no.zenriro.hvrc.utils.j3d.obj;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.utils.collection.FloatList;
import no.zenriro.hvrc.utils.collection.IntList;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.collada.ColladaHandler;
import no.zenriro.hvrc.utils.j3d.extract.Vertex;
import no.zenriro.hvrc.utils.xml.XMLUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.LoaderBase;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Color3f;

public class ObjLoader  extends LoaderBase {
    /**
     * Loads a fixed local file and opens it in ObjectViewer; any exception is only printed.
     */
    public static void main(String args[]) {
        ObjLoader objLoader = new ObjLoader();
        try {
            Scene scene = objLoader.load("C:\\temp\\obj\\armchair.obj");
            ObjectViewer.view(scene.getSceneGroup());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // URL and plain filename of current file being parsed - used for resolving relative file reference
    private URL base;
    private String fileName = null;

    private static final Charset ASCII_CHARSET = Charset.forName("ASCII");

    public ObjLoader() {
    }

    @Override
    public Scene load(String fileName) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        File file = new File(fileName);
        // Without a set basePath, each file resolves against its own folder.
        String dirPath = basePath;
        if(dirPath == null) {
            dirPath = file.getParent();
            // A bare name such as chair.obj has no parent, so dirPath becomes "" and the URL built
            // below points at the working directory.
            if(dirPath == null) {
                dirPath = "";
            }
        }
        this.fileName = file.getName();
        // If the URL cannot be built, base keeps whatever value an earlier load gave it.
        try {
            this.base = new File(dirPath).toURI().toURL();
        } catch (Exception e) {
        }
        // The stream closes when parsing ends. A missing file is rethrown unchanged, and other IO
        // errors, mostly from closing, become ParsingErrorException.
        try (InputStream in = new FileInputStream(file)) {
            return loadFromStream(new InputStreamReader(in));
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new ParsingErrorException(e.getMessage());
        }
    }


    @Override
    public Scene load(URL urlIn) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        try {
            URL url;
            // Without baseUrl, base is the model URL with its last segment cut off, so
            // .../models/chair.obj gives .../models with no trailing slash; populateMaterials adds
            // the slash.
            if (baseUrl == null) {
                String sUrl = urlIn.toExternalForm();
                int i = sUrl.lastIndexOf("/");
                if (i != -1) sUrl = sUrl.substring(0, i);
                url = new URI(sUrl).toURL();
            } else {
                url = baseUrl;
            }
            this.base = url;
            this.fileName = FileUtils.getName(urlIn.toExternalForm());
            try (InputStream in = urlIn.openStream()) {
                return loadFromStream(new InputStreamReader(in));
            }
        } catch (IOException e) {
            // Failures opening the URL, including a malformed base, are reported as
            // FileNotFoundException; read errors during parsing are turned into
            // ParsingErrorException by loadFromStream.
            throw new FileNotFoundException(e.getMessage());
        } catch (URISyntaxException e) {
            System.getLogger(ObjLoader.class.getName()).log(System.Logger.Level.ERROR, (String) null, e);
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public Scene load(Reader reader) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {

        try {
            // A Reader carries no location, so mtllib and texture names resolve against the
            // working directory.
            this.base =  new File(".").toURI().toURL();
        } catch (MalformedURLException e) {
        }
        return loadFromStream(reader);
    }

    /**
     * Retrieve the index-th item, either absolutely or relative to end of list,
     * if index is negative.
     */
    private static float[] getTuple(FloatList list, int size, String index) {
        // OBJ indices start at 1, and negative ones count back from the newest entry. With 4
        // positions (12 floats, size 3), "-1" gives i = 3 and floats 9 to 11, the last position;
        // "2" gives i = 1 and floats 3 to 5.
        int i = Integer.parseInt(index);
        if (i<0)         i+=list.size()/size;
        else i--;
        return list.copyOfRange(i*size, (i+1)*size);
    }

    private Scene loadFromStream(Reader is) throws FileNotFoundException, ParsingErrorException {
        try {
            Parser parser = new ObjLoader.Parser(is);
            BranchGroup rootBG = parser.rootBG;
            // The rotation is zero degrees on each axis. The shapes in namedObjects stay children
            // of the inner rootBG.
            rootBG = SGUtils.wrapInBrancGroup(SGUtils.createTransformGroup(new Mat4().rotateEulerDeg(0, 0, 0), rootBG));
            ObjScene scene = new ObjScene(rootBG, parser.namedObjects,  new Light[0]);
            return scene;
        } catch (IOException e) {
            throw new ParsingErrorException(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            // Runtime errors such as a NumberFormatException from a bad number are printed and
            // rethrown as ParsingErrorException.
            throw new ParsingErrorException(e.getMessage());
        }
    }




    /**
     * An inner class, so populateMaterials can read the loader's base. The constructor does the
     * whole parse, so rootBG and namedObjects are complete once it returns.
     */
    class Parser {
        /**
         * Replaced at every flush; vertex deduplication happens only within one Mesh.
         */
        Mesh mesh = new Mesh();
        String objectName = "";

        // List of referenced vertex data attributes.
        // Lists are flat arrays with an implicit group size.
        FloatList v  = new FloatList(), vn = new FloatList(), vt = new FloatList();

        //  The scene graph created.
        BranchGroup rootBG = SGUtils.createBranchGroup();

        /**
         * Read at flush time, not when a face is made. Because flush runs before usemtl changes
         * it, each mesh gets the material that was in effect while its faces were read.
         */
        String material = "";
        // appearances, named by name of material (usemtl).
        Map<String, Appearance> nameAppearanceMap = new HashMap<String, Appearance>();

        // children of rootBG, named by which object (o) they belong too
        Hashtable<String, Node> namedObjects = new Hashtable<>();

        List<String> mapLibs = new ArrayList<String>();
        String mapName = "off";
        /**
         * Smoothing group key for new faces; "0" stands for off and keeps creases in generated
         * normals.
         */
        String groupNumber= "0";

        Parser(Reader ins) throws IOException {
            String line;
            BufferedReader reader = new BufferedReader(ins);
            for (line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                String[] parts = line.split("[\\s]+");
                // A blank line splits into one empty token, so it gets past this test, matches no
                // command and is ignored.
                if (line.startsWith("#") || parts.length < 1) continue; // skip
                // Keywords are lowercased, so V or VT work too, but material names later stay case
                // sensitive.
                String command = parts[0].trim().toLowerCase();
                if (command.equals("v")) {
                    // Only the first three values are kept, so an optional w or extra values are
                    // dropped.
                    v.append(java.util.Arrays.copyOfRange(XMLUtils.toFloats(line.substring(2)), 0, 3));
                } else if (command.equals("vt")) {
                    vt.append(Float.parseFloat(parts[1]));
                    // The second texture coordinate is flipped, so vt 0.25 0.9 stores (0.25, 0.1);
                    // without it, 0 is stored.
                    vt.append(parts.length>=3? 1 - Float.parseFloat(parts[2]) : 0);
                } else if (command.equals("vn")) {
                    // All values on the line are appended; getTuple later reads them in groups of
                    // three.
                    vn.append(XMLUtils.toFloats(line.substring(3)));
                } else if (command.equals("f")) {
                    createFace(line);
                } else if(command.equals("o") || command.equals("g")) {
                    // Flushing before the name changes gives earlier faces the previous name. An o
                    // or g without a name keeps the current one.
                    flush();
                    if (parts.length > 1) objectName = parts[1];
                } else if(command.equals("s")) {
                    // s off becomes "0" and s 2 becomes "2"; with no argument a warning is printed
                    // and the group is unchanged.
                    if (parts.length > 1) groupNumber = parts[1].equalsIgnoreCase("off")? "0" : parts[1];
                    else System.err.println(getClass().getSimpleName()+" smoothing group name missing");
                } else if(command.equals("mtllib")) {
                    // Skips mtllib and one separator; several file names may follow.
                    String[] mtl = line.substring(6+1).split("[\\s]+");
                    populateMaterials(mtl);

                } else if(command.equals("usemtl")) {
                    flush();
                    // Everything after the keyword is kept, so material names with spaces match
                    // newmtl entries.
                    material = line.substring("usemtl".length()).trim();  // case sensitive
                } else if(command.equals("maplip")) {
                    mapLibs.addAll(Arrays.asList(line.substring(7).split("[\\s]+")));
                } else if(command.equals("usemap")) {
                    flush();
                    mapName =  line.substring(7).trim();  // case sensitive
                }
            }
            // handle last object
            mesh.flush();
        }

        private void flush() {
            mesh.flush();
            mesh = new Mesh();
        }

        private void createFace(String line) {
            // Each token is v, v/vt, v//vn or v/vt/vn. For f 4//5 the split gives 4, an empty
            // string and 5, so that corner has a normal and no texture coordinate.
            String[] parts = line.substring(2).trim().split("[\\s]+");
            // The face joins the smoothing group current at this line.
            Mesh.Face face = mesh.createFace(groupNumber);
            for (String part: parts) {
                String[] references = part.split("/");
                float[] coord  = getTuple(v, 3, references[0]);
                float[] texCoord = (references.length > 1 && !references[1].isEmpty())? getTuple(vt, 2, references[1]) : null;
                float[] normal  = references.length > 2 && !references[2].isEmpty() ? getTuple(vn, 3, references[2]) : null;
                face.add(coord, texCoord, normal);
            }
        }

        private void populateMaterials(String[] mtlFiles)  {
            Appearance app = new Appearance();
            app.setMaterial(new Material());
            // Meshes with no usemtl look up "" and get this plain Material appearance once any
            // mtllib was read.
            nameAppearanceMap.put("", app);
            try {
                // Files are read last to first, so when two files define the same name, the one
                // listed first is read last and its entry wins.
                for(int i = mtlFiles.length -1; i >=0;  i--) {
                    URL url = new URL(base.toExternalForm() + "/" + mtlFiles[i]);
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        line = line.trim();
                        String[] parts = line.split("[\\s]+");
                        if (line.startsWith("#") || parts.length == 0 || parts[0].isEmpty()) continue; // skip
                        String command = parts[0].trim();
                        // Later property lines change the newest material. Before any newmtl they
                        // change app as it stands: the default in the first file read, the prior
                        // file's last material after.
                        if (command.equals("newmtl")) {  //  Start a new material
                            app = new Appearance();
                            app.setMaterial(new Material());
                            nameAppearanceMap.put(line.substring("newmtl".length()).trim(), app); // case sensitive
                        } else if (command.equals("Ka") && isRgb(line)) {
                            // Only plain RGB colours are read; spectral and xyz forms are skipped.
                            // substring(3) drops the two-letter keyword and one space.
                            app.getMaterial().setAmbientColor(new Color3f(new Vec3(XMLUtils.toFloats(line.substring(3)))));
                        } else if (command.equals("Kd") && isRgb(line)) {
                            app.getMaterial().setDiffuseColor(new Color3f(new Vec3(XMLUtils.toFloats(line.substring(3)))));
                        } else if (command.equals("Ks") && isRgb(line)) {
                            app.getMaterial().setSpecularColor(new Color3f(new Vec3(XMLUtils.toFloats(line.substring(3)))));
                        } else if (command.equals("D")  || command.equals("d")  || command.equals("Tr")) {
                            // d is opacity, so d 0.8 becomes transparency 0.2. Values within
                            // 0.0001 of fully opaque add no transparency attributes. Tr is already
                            // transparency.
                            float value = Float.parseFloat(parts[parts.length-1]);  // last parameter is value
                            float d = command.equals("Tr")? value : 1 - value;
                            if(d > 0.0001) {
                                app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, d));
                            };
                        } else if (command.equals("Ns")) {
                            float sp = Float.parseFloat(parts[1]);
                            app.getMaterial().setShininess(sp);
                        }  else if (command.equals("map_Kd")) {
                            //    map_Ka   The name of a color texture map with values to multiply the ambient reflectivity
                            //      map_kd   The name of a color texture file with values to multiply the diffuse reflectivity
                            boolean blendu = true;
                            boolean blendv = true;
                            boolean clamp = false;
                            Vec3 mm = new Vec3();
                            Vec3 offset = new Vec3();
                            Vec3  scale = new Vec3(1.0f, 1.0f, 1.0f);
                            // The loop stops before the last token, which is taken as the texture
                            // path. -p and -s each read the next three numbers, so map_Kd -s 2 2 1
                            // wood.png gives scale (2, 2, 1).
                            for (int j = 0; j < parts.length-1; j++) {
                                if (parts[j].equalsIgnoreCase("-blendu")) {
                                    blendu = parts[j+1].equalsIgnoreCase("on");
                                } else if (parts[j].equalsIgnoreCase("-blendv")) {
                                    blendv = parts[j+1].equalsIgnoreCase("on");
                                } else if (parts[j].equalsIgnoreCase("-clamp")) {
                                    clamp = parts[j+1].equalsIgnoreCase("on");
                                } else if (parts[j].equalsIgnoreCase("-p")) {
                                    offset = new Vec3(Float.parseFloat(parts[j+1]), Float.parseFloat(parts[j+2]), Float.parseFloat(parts[j+3]));
                                } else if (parts[j].equalsIgnoreCase("-s")) {
                                    scale = new Vec3(Float.parseFloat(parts[j+1]), Float.parseFloat(parts[j+2]), Float.parseFloat(parts[j+3]));
                                }
                            }
                            String texPath = parts[parts.length-1];
                            // The path resolves against base, the folder of the model.
                            Texture texture = ColladaHandler.loadTexture(base.toString(), texPath, true, true);
                            if(texture != null) {
                                // An RGBA texture gets blended transparency of 0 so its alpha is
                                // used, unless a d or Tr line already set transparency attributes.
                                if(texture.getFormat() == Texture.RGBA && app.getTransparencyAttributes() == null) {
                                    app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0));
                                }
                                // -clamp on clamps both axes to the edge; otherwise the texture
                                // repeats.
                                texture.setBoundaryModeS(clamp? Texture.CLAMP_TO_EDGE : Texture.WRAP);
                                texture.setBoundaryModeT(clamp? Texture.CLAMP_TO_EDGE : Texture.WRAP);
                                app.setTexture(texture);
                                // A texture transform is added only if the offset is not zero or
                                // the scale is not (1, 1, 1); it is built by translating by the
                                // offset and then scaling.
                                if(!offset.equals(mm) || !new Vec3(1.0f, 1.0f, 1.0f).equals(scale)) {

                                    TextureAttributes ta = new TextureAttributes();
                                    ta.setTextureTransform(new Mat4().translate(offset).scale(scale));
                                    app.setTextureAttributes(ta);
                                }
                            }
                        }
                    }
                    }
                }

            } catch (Exception e) {
                // A missing file or bad value prints the error and stops reading this and any
                // remaining files; materials already stored stay.
                e.printStackTrace();
            }
        }



        /**
         * Tests the token after the keyword. A line with nothing after it throws an index error,
         * which ends material loading through the catch in populateMaterials.
         */
        private boolean isRgb(String line) {
            String[] parts = line.split("[\\s]+");
            return !parts[1].equalsIgnoreCase("spectral") && !parts[1].equalsIgnoreCase("xyz");
        }

        /**
         * Helper class building a geometry face by face, and vertex by vertex.
         * Duplicate vertices are removed, so that the final geometry maximize vertex index reuse.
         */
        class Mesh {
            public class Face {
                /**
                 * Indices into compactedVertexes, one per corner in input order.
                 */
                IntList indices = new IntList();


                public void add(float[] coord, float[] texCoord, float[] normal) {
                    Integer index;
                    Vertex vertex = new Vertex();
                    vertex.coord = coord;
                    if(texCoord != null) {
                        vertex.texCoords = new float[1][];
                        vertex.texCoords[0] = texCoord;
                    }
                    vertex.normal = normal;
                    // Vertex is the map key, so which corners are merged depends on Vertex equals
                    // and hashCode.
                    if((index = vertexIndexMap.get(vertex)) == null) {
                        // New indices are dense and follow insertion order, matching the order in
                        // which flush writes coords.
                        index = compactedVertexes.size();
                        compactedVertexes.add(vertex);
                        vertexIndexMap.put(vertex, index);
                    }
                    indices.append(index);
                }

            }
            /**
             * Shared by all smoothing groups of this mesh, so every group indexes the same vertex
             * arrays.
             */
            Map<Vertex, Integer> vertexIndexMap = new HashMap<Vertex, Integer>();

            List<Vertex>compactedVertexes = new ArrayList<Vertex>();

            /**
             * A HashMap, so groups become shapes in no fixed order.
             */
            Map<String, List<Face>> facesPerSmoothingGroup = new HashMap<>();


            Face createFace(String groupNumber) {
                List<Face> smoothingGroup = facesPerSmoothingGroup.get(groupNumber);
                if (smoothingGroup == null) facesPerSmoothingGroup.put(groupNumber, smoothingGroup = new ArrayList<>());
                Face face = new Face();
                smoothingGroup.add(face);
                return face;
            }

            void flush() {
                // One position triple per compacted vertex; texture coordinates and normals are
                // appended only for vertices that carry them.
                FloatList coords = new FloatList(compactedVertexes.size()*3);
                FloatList texCoords = new FloatList();
                FloatList normals = new FloatList();
                for(int i = 0; i < compactedVertexes.size(); i++) {
                    Vertex v = compactedVertexes.get(i);
                    coords.append(v.coord);
                    if(v.texCoords!= null && v.texCoords.length > 0 && v.texCoords[0] != null) {
                        texCoords.append(v.texCoords[0]);
                    }
                    if(v.normal != null) {
                        normals.append(v.normal);
                    }
                }
                int allTriangles;
                // Each smoothing group becomes its own Shape3D, all using the full vertex arrays.
                for (List<Face> smoothingGroup : facesPerSmoothingGroup.values()) {
                    IntList indices = new IntList();
                    int[] stripCounts = new int[smoothingGroup.size()];
                    for (int i = 0; i < stripCounts.length; i++) {
                        Face face = smoothingGroup.get(i);
                        stripCounts[i] = face.indices.size();
                        indices.append(face.indices.toArray());
                    }
                    // With only triangles, a triangle array needs no strip counts; otherwise each
                    // face is a polygon. A quad and a triangle give stripCounts {4, 3} and seven
                    // indices.
                    allTriangles = 1;
                    for (int ns : stripCounts) {
                        if (ns != 3) { allTriangles = 0; break; }
                    }
                    GeometryInfo geometry = new GeometryInfo((allTriangles==1) ? GeometryInfo.TRIANGLE_ARRAY : GeometryInfo.POLYGON_ARRAY);
                    // The coordinate index array also indexes texture coordinates and normals,
                    // which works because each compacted vertex holds all three.
                    geometry.setUseCoordIndexOnly(true);
                    if (allTriangles==0) geometry.setStripCounts(stripCounts);
                    geometry.setCoordinateIndices(indices.toArray());
                    geometry.setCoordinates(coords.toArray());
                    if (texCoords.size() > 0) {
                        // One texture coordinate set with two components per vertex.
                        geometry.setTextureCoordinateParams(1, 2);
                        geometry.setTextureCoordinates(0, texCoords.toArray());
                    }
                    if (normals.size() > 0)
                        geometry.setNormals(normals.toArray());
                    else {
                        NormalGenerator ng = new NormalGenerator();
                        // Group "0" keeps the generator's default crease angle, so sharp edges
                        // stay faceted; other groups use PI, which smooths every edge.
                        if (facesPerSmoothingGroup.get("0") != smoothingGroup) ng.setCreaseAngle(Math.PI);
                        ng.generateNormals(geometry);
                    }

                    // A group with no indices adds no shape.
                    if(indices.size() > 0) {
                        Appearance appearance = nameAppearanceMap.get(material);
                        if(appearance == null) {
                            appearance = new Appearance();
                            appearance.setMaterial(new Material());
                        }
                        Shape3D shape = new Shape3D(geometry.getGeometryArray(), appearance);
                        shape.setName(objectName);
                        // Keyed by object name, so several groups or meshes with the same name
                        // leave only the last shape in the map, though all are added to rootBG.
                        namedObjects.put(objectName, shape);
                        rootBG.addChild(shape);
                    }
                }

            }



        }

    }

}
