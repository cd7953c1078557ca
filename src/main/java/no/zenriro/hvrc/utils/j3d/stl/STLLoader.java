package no.zenriro.hvrc.utils.j3d.stl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.LoaderBase;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;

/**
 * A class for loading STL (stereolithography) files (and representing the
 * result in a Java3D scene). Both the ASCII and the binary format are read.
 *
 */
public class STLLoader extends LoaderBase {

    /**
     * Create an object that represents the parsed contents of an STL file located
     * at the path passed in. Load from file.
     *
     * @param filename The name and path of the file to be opened. Must be either an
     *                 absolute path or a relative path from working directory.
     * @return An STLScene object representing the parsed STL file or null if
     *         something went wrong
     *
     * @throws FileNotFoundException      when the file can't be opened, cannot be
     *                                    located or can't be read
     * @throws IncorrectFormatException   when the file is neither valid ASCII nor
     *                                    valid binary STL
     * @throws ParsingErrorException      when reading the file fails
     */
    @Override
    public Scene load(String filename)
            throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {

        // Load from file
        File file = new File(filename);
        // A missing file is reported here, before any URL is built.
        if (!file.exists()) {
            throw new FileNotFoundException("File not found: " + filename);
        }

        try {
            // Null is returned only when the file path cannot be made into a URL. That failure is
            // logged, not thrown.
            return load(file.toURI().toURL());
        } catch (MalformedURLException ex) {
            Logger.getLogger(STLLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Create an object that represents the parsed contents of a STL file pointed to
     * by a URL. Load from URL.
     *
     * @param baseUrl a URL pointing to the file to be parsed.
     * @return An STLScene object representing the parsed STL file
     *
     * @throws FileNotFoundException      when the file can't be opened, cannot be
     *                                    located or can't be read
     * @throws IncorrectFormatException   when the file is neither valid ASCII nor
     *                                    valid binary STL
     * @throws ParsingErrorException      when reading the file fails
     */
    @Override
    public Scene load(URL baseUrl)
            throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        try {
            return readSTL(baseUrl.toURI());
        } catch (IOException e) {
            // Only an IOException whose message holds this text becomes FileNotFoundException.
            // Every other read failure becomes ParsingErrorException. IncorrectFormatException
            // from the binary reader passes through unchanged.
            if (e.getMessage().contains("The system cannot find the file specified")) {
                throw new FileNotFoundException(e.getMessage());
            } else {
                throw new ParsingErrorException(e.getMessage());
            }
        } catch (URISyntaxException e) {
            throw new ParsingErrorException(e.getMessage());
        }
    }

    /**
     * Create an object that represents the parsed contents of a STL file. Load from
     * reader (NOT SUPPORTED YET).
     *
     * @param reader a Reader object that represents the parsed STL.
     * @return An STLScene object representing the parsed STL file
     *
     * @throws FileNotFoundException      never happens
     * @throws IncorrectFormatException   never happens
     * @throws ParsingErrorException      never happens
     */
    @Override
    public Scene load(Reader reader)
            throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private STLScene readSTL(URI url) throws IOException, IncorrectFormatException {
        // ASCII is tried first. A null result means no valid facet was found; the URL is then
        // opened a second time and read as binary.
        STLScene scene = readSTLASCII(url);

        if (scene == null) {
            scene = readSTLBinary(url);

        }

        return scene;
    }

    private STLScene readSTLASCII(URI url) throws IOException {
        STLSolid solid = new STLSolid();

        URL url_ = url.toURL();
        URLConnection urlConnection = url_.openConnection();
        InputStream is = urlConnection.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(isr);

        String line;
        String[] split;
        List<Float> normals_ = new ArrayList<>(3); // normal vector x3
        List<Float> coords_ = new ArrayList<>(9); // 3 vertices x3 coords.
        boolean solidParsed = false;

        // Every solid line and all facets in the file end up in one STLSolid. A later solid line
        // replaces the name.
        while ((line = reader.readLine()) != null) {
            line = line.trim();

            if (line.startsWith("solid")) {
                split = line.split("\\s+");
                // Only the first word after solid is kept: a line "solid my part" gives the name
                // "my".
                solid.name = split.length > 1 ? split[1] : null;
                solidParsed = true; // must be for OK facets to be accepted
            } else if (solidParsed && line.startsWith("facet normal")) {
                boolean isOK = true;

                split = line.split("\\s+");
                // A facet line needs exactly five tokens: facet, normal and three numbers.
                if (split.length == 5) {
                    normals_.clear();
                    float normalX = Float.parseFloat(split[2]);
                    float normalY = Float.parseFloat(split[3]);
                    float normalZ = Float.parseFloat(split[4]);
                    // => same normal vector for all 3 vertices
                    for (int i = 0; i < 3; i++) {
                        normals_.add(normalX);
                        normals_.add(normalY);
                        normals_.add(normalZ);
                    }
                } else { // invalid facet, not ok
                    isOK = false;
                }

                // The outer loop line is read even when the facet line was invalid. The vertex
                // lines that follow then reach the main loop, where they match nothing and are
                // skipped.
                String outerLoop = reader.readLine();
                isOK = isOK && outerLoop != null && outerLoop.trim().startsWith("outer loop");

                if (isOK) {
                    coords_.clear();
                    // read vertex coordinates for each of the 3 vertices
                    for (int i = 0; i < 3; i++) {
                        // Each of the three reads uses up a line even if it is not a valid vertex.
                        // A bad vertex line leaves fewer than 9 coordinates, so the facet is
                        // dropped.
                        String vertex = reader.readLine();
                        if (vertex != null) {
                            vertex = vertex.trim();
                            if (vertex.startsWith("vertex")) {
                                split = vertex.split("\\s+");
                                if (split.length == 4) {
                                    float x = Float.parseFloat(split[1]);
                                    float y = Float.parseFloat(split[2]);
                                    float z = Float.parseFloat(split[3]);
                                    coords_.add(x);
                                    coords_.add(y);
                                    coords_.add(z);
                                }
                            } // else ignore invalid vertex line
                        } // else reach end of file.
                    }

                    isOK = coords_.size() == 9; // got all 3 vertices with all 3 coords each?

                    // endloop and endfacet are consumed whether or not the vertices were complete,
                    // so the reader stays aligned with the next facet.
                    String endloop = reader.readLine();
                    isOK = isOK && endloop != null && endloop.trim().startsWith("endloop");

                    String endfacet = reader.readLine();
                    isOK = isOK && endfacet != null && endfacet.trim().startsWith("endfacet");
                }

                // Normals and coordinates are added together, so both lists grow by 9 floats per
                // accepted facet.
                if (isOK) {
                    solid.normals.addAll(normals_);
                    solid.coords.addAll(coords_);
                }
            }
        }

        reader.close();

        // A file with no accepted facet yields null, which makes readSTL fall back to binary.
        boolean success = !solid.coords.isEmpty();

        return success ? stlSolidToScene(solid) : null;
    }

    private STLScene readSTLBinary(URI url) throws IOException, IncorrectFormatException {
        STLSolid solid = new STLSolid();

        URL url_ = url.toURL();
        URLConnection urlConnection = url_.openConnection();
        InputStream is = urlConnection.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);

        // The 80-byte header is read past; its text is not used.
        byte[] header = bis.readNBytes(80); // skip header
        String headerStr = new String(header, "UTF-8");

        byte[] bytes4 = bis.readNBytes(4); // num of faces, i.e. num of triangles
        // The count is a 4-byte little-endian integer: bytes 0C 00 00 00 give 12 triangles.
        int numFaces = bytesToInt(bytes4);
        // More than a million triangles is rejected as a wrong format. A count with the top bit
        // set is negative, so the loop below reads nothing.
        if (numFaces > 1e6) { // for now
            throw new IncorrectFormatException();
        }

        List<Float> normals_ = new ArrayList<>(9); // normal vector x3
        List<Float> coords_ = new ArrayList<>(9); // 3 vertices x3 coords.

        for (int i = 0; i < numFaces; i++) {
            normals_.clear();
            coords_.clear();

            // Each triangle record is 50 bytes. Twelve little-endian floats (the normal, then
            // three vertices) take 48, and a 2-byte attribute count follows. A short read at the
            // end of the stream is treated as a wrong format.
            byte[] block = bis.readNBytes(50);
            if (block.length != 50) { // something wrong
                throw new IncorrectFormatException();
            }

            int index = 0;
            // same normal vector for all 3 vertices
            float normalX = bytesToFloat(new byte[] { block[index++], block[index++], block[index++], block[index++] });
            float normalY = bytesToFloat(new byte[] { block[index++], block[index++], block[index++], block[index++] });
            float normalZ = bytesToFloat(new byte[] { block[index++], block[index++], block[index++], block[index++] });
            // The facet normal is repeated for each vertex so that normals line up one-to-one with
            // coordinates.
            for (int j = 0; j < 3; j++) {
                normals_.add(normalX);
                normals_.add(normalY);
                normals_.add(normalZ);
            }
            // for the 3 vertices
            float x1 = bytesToFloat(new byte[] { block[index++], block[index++], block[index++], block[index++] });
            float y1 = bytesToFloat(new byte[] { block[index++], block[index++], block[index++], block[index++] });
            float z1 = bytesToFloat(new byte[] { block[index++], block[index++], block[index++], block[index++] });
            coords_.add(x1);
            coords_.add(y1);
            coords_.add(z1);

            float x2 = bytesToFloat(new byte[] { block[index++], block[index++], block[index++], block[index++] });
            float y2 = bytesToFloat(new byte[] { block[index++], block[index++], block[index++], block[index++] });
            float z2 = bytesToFloat(new byte[] { block[index++], block[index++], block[index++], block[index++] });
            coords_.add(x2);
            coords_.add(y2);
            coords_.add(z2);

            float x3 = bytesToFloat(new byte[] { block[index++], block[index++], block[index++], block[index++] });
            float y3 = bytesToFloat(new byte[] { block[index++], block[index++], block[index++], block[index++] });
            float z3 = bytesToFloat(new byte[] { block[index++], block[index++], block[index++], block[index++] });
            coords_.add(x3);
            coords_.add(y3);
            coords_.add(z3);
            // There is also a byte[2] "Attribute byte count"

            solid.normals.addAll(normals_);
            solid.coords.addAll(coords_);
        }

        bis.close();

        return stlSolidToScene(solid);
    }

    private int bytesToInt(byte[] bytes) {
        int value = 0;
        // Bytes are combined from last to first, so the first byte is the least significant.
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) + (bytes[i] & 0xff);
        }

        return value;
    }

    private float bytesToFloat(byte[] bytes) {
        // Expects exactly 4 bytes in little-endian order, as binary STL stores them.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    private STLScene stlSolidToScene(STLSolid solid) {
        BranchGroup bg = SGUtils.createBranchGroup();

        Hashtable<String, Object> namedObjects = new Hashtable<>();
        if (solid != null) {
            if (solid.name != null) {
                // The solid name maps to the whole root group, not to the shape.
                namedObjects.put(solid.name, bg);
            }

            // Equal lengths mean one normal per vertex. Otherwise a warning is logged and the
            // scene keeps an empty root group.
            if (solid.normals.size() == solid.coords.size()) {
                TriangleArray geo = createTriangleMesh(solid.getCoordsArray(), solid.getNormalsArray());

                Shape3D shape = new Shape3D();
                shape.addGeometry(geo);

                // Fixed appearance for now
                Appearance app = new Appearance();
                // Every loaded mesh gets the same mid-grey diffuse material. Colors in the file
                // are not read.
                Material m = new Material();
                m.setDiffuseColor(0.5f, 0.5f, 0.5f);
                app.setMaterial(m);
                shape.setAppearance(app);
                bg.addChild(shape);
            } else {
                Logger.getLogger(STLLoader.class.getName()).log(Level.WARNING,
                        "Coordinates length is not equal to normals length!");
            }
        }

        return new STLScene(bg, namedObjects);
    }

    private TriangleArray createTriangleMesh(float[] coords, float[] normals) {
        int types = TriangleArray.COORDINATES;
        if (normals != null) {
            types = types | TriangleArray.NORMALS;
        }

        // Three floats make one vertex: 2 triangles give 18 floats and 6 vertices.
        int vCount = coords.length / 3;
        TriangleArray triangleArray = new TriangleArray(vCount, types);
        // Set coordinates
        triangleArray.setCoordinates(0, coords);

        // Set normals
        if (normals != null) {
            triangleArray.setNormals(0, normals);
        }

        return triangleArray;
    }

    /**
     * Test the STLLoader class.
     *
     * @param args command line arguments (not used)
     */
    public static void main(String[] args) {
        System.out.println("Testing " + STLLoader.class);
        STLLoader loader = new STLLoader();
        try {
            // Loads a cube from the classpath and opens it in a viewer.
            URL url = ClassLoader.getSystemResource("no/zenriro/hvrc/utils/j3d/stl/examples/cube.stl");
            System.out.println("url = " + url);
            Scene scene = loader.load(url);

            if (scene != null) {

                if (scene.getNamedObjects() != null) {
                    System.out.println("Num named objects: " + scene.getNamedObjects().size());
                }

                ObjectViewer.view(scene.getSceneGroup());
            }
        } catch (FileNotFoundException | IncorrectFormatException | ParsingErrorException ex) {
            Logger.getLogger(STLLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
