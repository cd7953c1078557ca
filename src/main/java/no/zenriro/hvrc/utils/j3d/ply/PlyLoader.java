/*
 * Reads a PLY polygon file (ASCII, binary little endian or binary big endian) from a file, URL or
 * character reader and turns it into a Java 3D scene holding one shape. Each load method sets the
 * base URL and then passes a byte stream to loadFromStream. loadFromStream parses the header into
 * elements and properties, reads the vertex and face elements in declared order, and skips every
 * other element. It then builds either a point cloud or an indexed triangle or quad array. Normals
 * come from the file when present and are computed otherwise. One TokenReader and its growing
 * buffer belong to the loader and serve every read.
 */
package no.zenriro.hvrc.utils.j3d.ply;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ArrayUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.LoaderBase;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;

public class PlyLoader extends LoaderBase {
	/**
	 * Shared by header parsing and ASCII body parsing; its buffer is kept and grown between calls.
	 */
	private TokenReader tokenReader = new TokenReader();
	private static final Charset ASCII_CHARSET = Charset.forName("ASCII");
	/**
	 * Directory URL of the source, set by each load method before parsing starts.
	 */
	private URL base;

	@Override
	public Scene load(String fileName)
			throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		File file = new File(fileName);
        // An explicitly set base path wins; otherwise the file's parent directory is used, or an
        // empty path for a bare file name, which toURI resolves against the working directory.
        String dirPath = basePath;
        if (dirPath == null) {
        	dirPath = file.getParent();
        	if (dirPath == null)
        		dirPath = "";
        }
        try {
			base = new File(dirPath).toURI().toURL();
		} catch (Exception e) {
		}
		// Any I/O failure other than a missing file is rethrown as FileNotFoundException, since
		// load declares no plain IOException.
		try (FileInputStream fis = new FileInputStream(file)) {
			return loadFromStream(fis);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}

	@Override
	public Scene load(URL url)
			throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		try {
			// Without an explicit base URL, the base is the URL cut at its last slash, e.g.
			// .../models/a.ply gives .../models.
			if (baseUrl == null) {
			   String urlPath = url.toExternalForm();
			   int lastIndex = urlPath.lastIndexOf("/");
			   if (lastIndex != -1)
			      urlPath = urlPath.substring(0, lastIndex);
			   base = new URI(urlPath).toURL();
 			} else
			   base = baseUrl;
			try (InputStream in = url.openStream()) {
				return loadFromStream(in);
			}
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		} catch (URISyntaxException e) {
			System.getLogger(PlyLoader.class.getName()).log(System.Logger.Level.ERROR, (String) null, e);
			throw new FileNotFoundException(e.getMessage());
		}
	}

	@Override
	public Scene load(Reader reader)
			throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		try {
			base = new File(".").toURI().toURL();
		} catch (MalformedURLException e) {
		}
		// Adapts the character reader to bytes one char at a time; end of stream (-1) passes
		// through unchanged.
		return loadFromStream(new InputStream(){
			@Override
			public int read() throws IOException {
				// A char above 255 fits no byte; the header is read as ASCII, so it becomes '?'
				// rather than a truncated byte such as a line break.
				int c = reader.read();
				return c > 0xff ? '?' : c;
			}
		});
	}

	private Scene loadFromStream(InputStream in) throws FileNotFoundException, ParsingErrorException {
		try {
			// Parsing goes through single-byte read() calls, which buffering keeps cheap.
			if (!(in instanceof BufferedInputStream))
				in = new BufferedInputStream(in);
			GeometryArray geometry = createGeometry(readMesh(in));
			Appearance app = new Appearance();
			app.setMaterial(new Material());
			// Point clouds get 2-pixel points and Gouraud shading.
			if (geometry instanceof PointArray) {
				PointAttributes pa = new PointAttributes();
				pa.setPointSize(2f);
				app.setPointAttributes(pa);
				ColoringAttributes ca = new ColoringAttributes();
				ca.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
				app.setColoringAttributes(ca);
			}
			BranchGroup sceneGroup = SGUtils.wrapInBrancGroup(new Shape3D(geometry, app));
			return new PlyScene(sceneGroup, new Hashtable(), new Light[0]);
		} catch(EOFException e) {
			throw new ParsingErrorException(e.getMessage());
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ParsingErrorException(e.getMessage());
		}
	}
	
	private PolygonMesh readMesh(InputStream in)
				throws FileNotFoundException, ParsingErrorException, Exception {
		String header = tokenReader.readLine(in);
		// The first line must read ply in any letter case; readLine has already dropped the line
		// break, including the \r of CRLF endings.
		if (!"ply".equalsIgnoreCase(header))
			throw new ParsingErrorException("Header is not \"ply\": " + header + "|");
		Vertices vertices = null;
		Polygons polygons = null;
		// The second line is taken as the format line, e.g. format binary_little_endian 1.0 gives
		// token 1, binary_little_endian.
		Format format = Format.parse(tokenReader.readLine(in).split(" ")[1]);
		// Binary body data has no delimiters, so every element and property must be consumed in
		// declared order; whatever is not used is skipped to stay aligned.
		for(Element e: getElements(in)) {
			if ("vertex".equals(e.name)) {		
				vertices = new Vertices(e);
				for(int vi=0; vi<e.numberInFile; vi++) {
					for (int pi=0; pi<e.properties.size(); pi++) {
						Property p = e.properties.get(pi);
						// Each property position is matched against the positions Vertices found,
						// so x, y, z, normals and colors may come in any header order.
						if (vertices.xIdx == pi) {
							vertices.xyzs[vi*3 + 0] = getAsFloat(in, p.type, format);
						} else if (vertices.yIdx == pi) {
							vertices.xyzs[vi*3 + 1] = getAsFloat(in, p.type, format);
						} else if (vertices.zIdx == pi) {
							vertices.xyzs[vi*3 + 2] = getAsFloat(in, p.type, format);
						} else if (vertices.nxIdx == pi) {
							vertices.normals[vi*3 + 0] = getAsFloat(in, p.type, format);
						} else if (vertices.nyIdx == pi) {
							vertices.normals[vi*3 + 1] = getAsFloat(in, p.type, format);
						} else if (vertices.nzIdx == pi) {
							vertices.normals[vi*3 + 2] = getAsFloat(in, p.type, format);
						} else if (vertices.redIdx == pi) {
							vertices.rgbs[vi*3 + 0] = getAsFloat(in, p.type, format) * vertices.redScale;
						} else if (vertices.greenIdx == pi) {
							vertices.rgbs[vi*3 + 1] = getAsFloat(in, p.type, format) * vertices.greenScale;
						} else if (vertices.blueIdx == pi) {
							vertices.rgbs[vi*3 + 2] = getAsFloat(in, p.type, format) * vertices.blueScale;
						} else
							skipProperty(in, format, p);
					}
				}
			} else if ("face".equals(e.name)) {
				polygons = new Polygons(e);
				for(int ti=0; ti<e.numberInFile; ti++) {
					for (int pi=0; pi<e.properties.size(); pi++) {
						Property p = e.properties.get(pi);
						if (polygons.vertexIndicesIdx == pi) {
							// A list holds a count of countType followed by that many values of
							// type, e.g. in binary a uchar 3 and then three ints.
							long numVertices = parseLong(in, p.countType, format);
							if (numVertices < 0 || numVertices > Integer.MAX_VALUE)
								throw new ParsingErrorException("Invalid list length: " + numVertices);
							// The array starts at most 16 long and doubles, capped at the count,
							// as values arrive, so a huge count followed by little data ends in
							// EOFException instead of a huge allocation. E.g. a count of 40 grows
							// 16, 32, 40.
							int[] face = new int[(int) Math.min(numVertices, 16)];
							for (int pvi = 0; pvi<numVertices; pvi++) {
								if (pvi == face.length)
									face = Arrays.copyOf(face, (int) Math.min(numVertices, 2L * face.length));
								face[pvi] = (int) parseLong(in, p.type, format);
							}
							polygons.indices[ti] = face;
						} else
							skipProperty(in, format, p);
					}				
				}	
			} else
				skipElement(in, format, e);
		}
		// Either part is null when the file lacks that element; a file without faces becomes a
		// point cloud.
		return new PolygonMesh(vertices, polygons);
	}

	private void skipElement(InputStream in, Format format, Element e) throws IOException {
		for (int ti=0; ti<e.numberInFile; ti++) {
			for(Property p: e.properties) {
				skipProperty(in, format, p);
			}
		}
	}

	private void skipProperty(InputStream in, Format format, Property p) throws IOException {
		// A scalar property counts as one value; for a list the count is read first and then that
		// many values are skipped.
		long numElements = p.countType == null ? 1 : parseLong(in, p.countType, format);
		for (int pei=0; pei<numElements; pei++) {
			if (format.equals(Format.ASCII)) {			
				// In ASCII each value is one whitespace-separated token; binary values are skipped
				// by their fixed byte size.
				tokenReader.readToken(in, '\n', '\r', ' ', '\t');
			} else // skip bytes
				skipFully(in, p.type.getByteCount());
		}
	}

	private static void skipFully(InputStream in, long remainingToSkip) throws IOException {
		// InputStream.skip may skip fewer bytes than asked, so it is retried; a zero result is
		// taken as end of stream and raises EOFException.
		long skipped;
		while (remainingToSkip > 0 && (skipped = in.skip(remainingToSkip)) != 0)
			remainingToSkip -= skipped;
		if (remainingToSkip > 0)
			throw new EOFException();
	}

	private float getAsFloat(InputStream in, Type type, Format format) throws IOException {
		// ASCII tokens are parsed directly and the declared type is ignored.
		if (format.equals(Format.ASCII))
			return Float.parseFloat(tokenReader.readToken(in, ' ', '\n', '\r', '\t'));
		long v = parseLong(in, type, format);
		// parseLong returns the raw bits zero-extended, so floats are rebuilt from their bits and
		// signed types are narrowed to restore the sign: byte 0xFF is -1 as char but 255 as uchar.
		if (type == Type.FLOAT)
			return Float.intBitsToFloat((int) v);
		if (type == Type.DOUBLE)
			return (float) Double.longBitsToDouble(v);
		if (type == Type.CHAR)
			return (byte) v;
		if (type == Type.SHORT)
			return (short) v;
		if (type == Type.INT)
			return (int) v;
		return v;
	}
	
	private long parseLong(InputStream in, Type type, Format format) throws IOException {
		if (format.equals(Format.ASCII)) {
			// An ASCII integer comes from one token; a token such as 1.0 makes Long.parseLong
			// throw NumberFormatException.
			return Long.parseLong(tokenReader.readToken(in, ' ', '\n', '\r', '\t'));
		}
		long n = 0;
		// Bytes are assembled without sign extension: for bytes 01 02 a ushort reads 0x0201 = 513
		// little endian and 0x0102 = 258 big endian.
		for (int bi=0; bi<type.getByteCount(); bi++) {
			int b = in.read();
			if (b == -1)
				throw new EOFException();
			if (format.equals(Format.BINARY_LITTLE_ENDIAN))
				n |= (long) (b & 0xff) << bi*8;
			else
				n |= (long) (b & 0xff) << (type.getByteCount()-1-bi)*8;
		}
		return n;
	}

	private List<Element> getElements(InputStream in) throws IOException {
		List<Element> elements = new ArrayList<>();
		Element elm = null;
		// Header lines are read until one starts with end_header; readLine skips blank lines, so
		// an empty result only means the stream ended.
		String s = tokenReader.readLine(in);
		while(!s.startsWith("end_header")) {	
			if (s.isEmpty())
				throw new EOFException("end_header not found");
			// Comment lines are ignored, and so is any other line that is neither element nor
			// property.
			if (!s.startsWith("comment")) {
				String[] tokens = s.split(" ");
				if (s.startsWith("element")) {
					// element <name> <count> starts a new element; the property lines after it
					// attach to that most recent element.
					int count = Integer.parseInt(tokens[2]);
					if (count < 0)
						throw new ParsingErrorException("Invalid element count: " + count);
					elm = new Element(tokens[1], count);
					elements.add(elm);
				} else if (s.startsWith("property")) {
					// Either property list <countType> <type> <name> or property <type> <name>;
					// type names go through Type.parse, so names outside the enum fail.
					if (tokens[1].equals("list")) { // vertex_indices
						elm.properties.add(new Property(tokens[2], tokens[3], tokens[4]));
					} else
						elm.properties.add(new Property(null, tokens[1], tokens[2]));
				}
			}
			s = tokenReader.readLine(in);
		}		
		return elements;
	}
	
	private GeometryArray createGeometry(PolygonMesh poly) {
		Vertices vertices = poly.vertices;
		Polygons f = poly.polygons;
		if (f != null && vertices.normals == null && vertices.xyzs.length / 3 > 1000000) { // large models: compute per-vertex normals directly
			// This fills vertices.normals, so the NormalGenerator pass below is skipped for these
			// models.
			generateNormals(vertices, f);
		}
		int vertexFormat = GeometryArray.COORDINATES;
		if (vertices.rgbs != null) 
			vertexFormat |= GeometryArray.COLOR_3;
		if (vertices.normals != null) 
			vertexFormat |= GeometryArray.NORMALS;
		// Without faces the vertices become a point cloud carrying whatever normals and colors
		// were read.
		if (f == null) { // PointArray
			PointArray pa = new PointArray(vertices.xyzs.length / 3, vertexFormat);
			pa.setCoordinates(0, vertices.xyzs);
			if (vertices.normals != null)
				pa.setNormals(0, vertices.normals);
			if (vertices.rgbs != null)
				pa.setColors(0, vertices.rgbs);
			return pa;
		}
		// Colors and normals use the coordinate indices, so their arrays line up with xyzs vertex
		// for vertex.
		vertexFormat |= GeometryArray.USE_COORD_INDEX_ONLY;
		int n = f.getSameElementCount();
		IndexedGeometryArray faceGeometry = null;
		// All-triangle or all-quad meshes are used as they are. Mixed or larger polygons are
		// fan-triangulated, e.g. a mix of 3- and 4-vertex faces gives -1 and all of them become
		// triangles.
		if (n != 3 && n != 4) {
			f.triangulate();
			n = 3;
		}
		// Flattens each polygon's n indices, in order, into one array of f.indices.length * n
		// entries.
		int[] coordinateIndices = new int[f.indices.length * n];
		int k = 0;
		for(int ti=0; ti<f.indices.length; ti++) {
			for(int pvi = 0; pvi<n; pvi++) { // vertices of this polygon
				int vi = f.indices[ti][pvi];
				coordinateIndices[k++] = vi;
			}
		}	
		if (n == 3)
			faceGeometry = new IndexedTriangleArray(vertices.xyzs.length, vertexFormat, f.indices.length * 3);
		else if (n == 4)
			faceGeometry = new IndexedQuadArray(vertices.xyzs.length, vertexFormat, f.indices.length * 4);
		faceGeometry.setCoordinateIndices(0, coordinateIndices);
		if (vertices.rgbs != null) 
			faceGeometry.setColors(0, vertices.rgbs);
		faceGeometry.setCoordinates(0, vertices.xyzs);
		if (vertices.normals != null) 
			faceGeometry.setNormals(0, vertices.normals);
		// Without normals from the file, NormalGenerator computes them and its result replaces the
		// geometry.
		if (vertices.normals == null && (faceGeometry.getVertexFormat() & GeometryArray.COLOR_4) == 0) {
			GeometryInfo geometryInfo = new GeometryInfo(faceGeometry);
			NormalGenerator ng = new NormalGenerator();
			if (vertices.xyzs.length / 3 > 1000000)
				ng.setCreaseAngle(0);
			ng.generateNormals(geometryInfo);
			faceGeometry = geometryInfo.getIndexedGeometryArray();
		}
		return faceGeometry;
	}


	/**
	 * Splits a byte stream into ASCII tokens and reads no further than the separator that ends a
	 * token.
	 */
	static class TokenReader {
		byte[] buf = new byte[128];
		
		public String readLine(InputStream in) throws IOException {
			return readToken(in, '\n', '\r');
		}
		public String readToken(InputStream in, int... separators) throws IOException {
			int bi = 0;
			int b;
			for(;;) {
				b = in.read();
				// Separators are skipped only before the first byte, so blank lines and repeated
				// spaces yield no empty tokens. With CRLF endings the \r ends a line and the \n is
				// skipped at the start of the next call.
				if (b != -1 && bi == 0) // skip leading separators
					while(ArrayUtils.contains(separators, b) && b != -1) {
						b = in.read();
					}
				// End of stream returns whatever was gathered, which is empty if nothing was.
				if (b ==-1 || ArrayUtils.contains(separators, b))
					break;
				buf[bi++] = (byte) b;
				// Grows the shared buffer by 128 bytes whenever it fills.
				if (bi == buf.length)
					buf = Arrays.copyOf(buf, bi + 128);
			}
			return new String(Arrays.copyOf(buf, bi), ASCII_CHARSET);
		}
	}
	
	/**
	 * Constant order matters: getByteCount looks up byteCounts by ordinal.
	 */
	enum Type {
		CHAR, UCHAR, SHORT, USHORT, INT, UINT, FLOAT, DOUBLE;
		
		/**
		 * Maps header names such as uchar or float; sized names such as uint8 or float32 throw
		 * IllegalArgumentException.
		 */
		static Type parse(String name) {
			return Type.valueOf(name.toUpperCase());
		}

		static int[] byteCounts = { 1, 1, 2, 2, 4, 4, 4, 8 };
		boolean isFloat() {
			return this == FLOAT || this == DOUBLE;
		}

		public int getByteCount() {
			return byteCounts[ordinal()];
		}
	}
	
	static class Property {
		/**
		 * Null for scalar properties; for list properties it gives the type of the leading count.
		 */
		private final Type countType;
		private final Type type;
		private final String name;

		Property(String countType, String type, String name) {
			this.countType = countType != null ? Type.parse(countType) : null;
			this.type = Type.parse(type);
			this.name = name;
		}

		@Override
		public String toString() {
			return "Property{" +
					"countType='" + countType + '\'' +
					", type='" + type + '\'' +
					", name='" + name + '\'' +
					'}';
		}
	}
	
	static class Element {
		private final String name;
		private final int numberInFile;
		private final List<Property> properties = new ArrayList<>();

		Element(String name, int numberInFile) {
			this.name = name;
			this.numberInFile = numberInFile;
		}

		/**
		 * Returns the position of the first property with that name, or -1.
		 */
		int indexOfProperty(String name) {
			for(int i=0; i<properties.size(); i++)
				if (properties.get(i).name.equals(name))
					return i;
			return -1;
		}

		@Override
		public String toString() {
			return "Element{" +
					"name='" + name + '\'' +
					", numberInFile=" + numberInFile +
					", properties=" + properties +
					'}';
		}
	}
	
	private enum Format { ASCII, BINARY_LITTLE_ENDIAN, BINARY_BIG_ENDIAN; 
		static Format parse(String s) throws ParsingErrorException {
			if ("ascii".equals(s))
				return ASCII;
			if ("binary_little_endian".equals(s))
				return BINARY_LITTLE_ENDIAN;
			if ("binary_big_endian".equals(s))
				return BINARY_BIG_ENDIAN;
			throw new ParsingErrorException("Unsupported format: " + s);
		}
	}
	
	
	public static class Vertices {
		private Element element;
		float[] xyzs;
		float[] normals;
		float[] rgbs;
		
		int xIdx = -1, yIdx = -1, zIdx = -1, nxIdx = -1, nyIdx = -1, nzIdx = -1, redIdx = -1, greenIdx = -1, blueIdx = -1;
		float redScale = 1f, greenScale = 1f, blueScale = 1f;

		/**
		 * x, y and z are required. Normal and color arrays are created only when all three of
		 * their components are declared, and stay null otherwise.
		 */
		Vertices(Element e) throws ParseException {
			element = e;
			xIdx = e.indexOfProperty("x");
			yIdx = e.indexOfProperty("y");
			zIdx = e.indexOfProperty("z");
			nxIdx = e.indexOfProperty("nx");
			nyIdx = e.indexOfProperty("ny");
			nzIdx = e.indexOfProperty("nz");
			redIdx = e.indexOfProperty("red");
			greenIdx = e.indexOfProperty("green");
			blueIdx = e.indexOfProperty("blue");
			if (xIdx < 0 || yIdx < 0 || zIdx < 0)
				throw new ParseException("property x, y or z not found in vertex element.", 0);
			// Guards the numberInFile * 3 array sizes against int overflow.
			if (e.numberInFile > Integer.MAX_VALUE / 3)
				throw new ParseException("Too many vertices in vertex element: " + e.numberInFile, 0);
			xyzs = new float[e.numberInFile * 3];
			if (nxIdx >= 0 && nyIdx >= 0 && nzIdx >= 0) {
				normals = new float[e.numberInFile * 3];
			}
			if (redIdx >= 0 && greenIdx >= 0 && blueIdx >= 0) {
				rgbs = new float[e.numberInFile * 3];
				// Integer color channels are scaled to 0..1, e.g. uchar 255 gives 1.0 and 128
				// about 0.502; float channels are kept as read.
				redScale = e.properties.get(redIdx).type.isFloat() ? 1f : 1/255f;
				greenScale = e.properties.get(greenIdx).type.isFloat() ? 1f : 1/255f;
				blueScale = e.properties.get(blueIdx).type.isFloat() ? 1f : 1/255f;
			}
		}

		/**
		 * Writes vertex vi's position into p from three consecutive floats of xyzs.
		 */
		public void getCoordinate(Vec3 p, int vi) {
			p.set(xyzs[vi*3+0], xyzs[vi*3+1], xyzs[vi*3+2]);
		}
	}
	
	public static class Polygons {
		private Element element;
		int[][] indices;
		int vertexIndicesIdx = -1;
		
		Polygons(Element e) throws ParseException {
			element = e;
			// One slot per face, filled by readMesh in file order.
			indices = new int[e.numberInFile][];
			// Accepts either vertex_indices or vertex_index as the index list.
			vertexIndicesIdx = e.indexOfProperty("vertex_indices");
			if (vertexIndicesIdx == -1)
				vertexIndicesIdx = e.indexOfProperty("vertex_index");
			if (vertexIndicesIdx == -1)
				throw new ParseException("Failed to find vertex_index or vertex_indices in face", 0);
		}

		/**
		 * Return number of vertices shared by all polygons, if available. Otherwise returns -1.
		 */
		public int getSameElementCount() {
			// An empty face list also returns -1, so it goes through triangulate.
			int same = -1;
			for (int[] ia: indices) {
				if (same == -1)
					same = ia.length;
				if (same != ia.length)
					return -1;
			}
			return same;
		}

		/**
		 * Convert Polygons into triangles.
		 */
		public void triangulate() {
			// Fans each polygon from its first vertex: [a,b,c,d] gives [a,b,c] and [a,c,d]; a
			// polygon with fewer than three vertices yields no triangle.
			List<int[]> triangles = new ArrayList<>();
			for(int[] face: indices) {
				for(int vi=1; vi<face.length-1; vi++)
					triangles.add(new int[] {face[0], face[vi], face[vi+1]});
			}
			indices = triangles.toArray(new int[triangles.size()][]);
		}
	}
	
	static class PolygonMesh {
		Vertices vertices = null;
		Polygons polygons = null;

		PolygonMesh(Vertices v, Polygons p) {
			vertices = v;
			polygons = p;
		}
	}
	public static void generateNormals(Vertices vertices, Polygons polygons) {
		// Sum each polygon's normal into its vertices' normals, then normalize per vertex.
		if (vertices.normals != null)
			return;
		// Allocated as zeros, so a vertex used by no polygon keeps a zero normal.
		vertices.normals = new float[vertices.xyzs.length];
		Vec3 v1 = new Vec3();
		Vec3 v2 = new Vec3();
		Vec3 v3 = new Vec3();
		Vec3 e1 = new Vec3();
		Vec3 e2 = new Vec3();
		Vec3 n = new Vec3();
		for(int ti=0; ti<polygons.indices.length; ti++) {
			// The face normal comes from the first three vertices only, so a nonplanar polygon
			// gets the normal of that corner.
			int index1 = polygons.indices[ti][0];
			int index2 = polygons.indices[ti][1];
			int index3 = polygons.indices[ti][2];
			vertices.getCoordinate(v1, index1);
			vertices.getCoordinate(v2, index2);
			vertices.getCoordinate(v3, index3);
			e1.sub(v2, v1);
			e2.sub(v3, v1);
			n.cross_(e1, e2);
			// A degenerate face gives a zero cross product, which is left unnormalized and so adds
			// nothing.
			if (n.lengthSquared() != 0)
				n.normalize();

			// Each unit face normal is added to every vertex of its polygon, so each face weighs
			// the same whatever its area.
			for(int vi=0; vi<polygons.indices[ti].length; vi++) {
				int index = polygons.indices[ti][vi];
				vertices.normals[index * 3 + 0] += n.x;
				vertices.normals[index * 3 + 1] += n.y;
				vertices.normals[index * 3 + 2] += n.z;
			}
		}
		for(int i=0; i<vertices.normals.length; i+=3) {
			n.set(vertices.normals[i], vertices.normals[i+1], vertices.normals[i+2]);
			// A zero sum stays zero instead of being normalized into NaN.
			if(n.lengthSquared() != 0)
				n.normalize_();
			vertices.normals[i] = n.x;
			vertices.normals[i+1] = n.y;
			vertices.normals[i+2] = n.z;
		}
	}

	static boolean isFloat(String type) {
		return "float".equals(type) || "double".equals(type);
	}


	/**
	 * Loads a fixed local file and shows it in ObjectViewer.
	 */
	public static void main(String[] args) {
		try {
			BranchGroup sceneGroup = new PlyLoader().load("F:\\BR1_main_hall_flyability\\inspection_map1.ply").getSceneGroup();
			ObjectViewer.view(sceneGroup);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
