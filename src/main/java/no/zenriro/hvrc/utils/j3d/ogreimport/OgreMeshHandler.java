/*
 * Builds a Java 3D scene graph from an Ogre XML mesh, fed one element at a time by a SAX parser.
 * Each submesh start adds a new Shape3D to rootBG, with its appearance looked up by the material
 * attribute. Face elements fill a flat index array, vertexbuffer allocates arrays sized by the
 * latest geometry or sharedgeometry vertexcount, and position, normal and texcoord write into the
 * slot at vertexIdx. When a submesh closes, whatever arrays are current are packed into an
 * IndexedTriangleArray on that shape. load sets up the parser, runs it over the URL and returns
 * the root group.
 */
package no.zenriro.hvrc.utils.j3d.ogreimport;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.collada.ColladaHandler;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Shape3D;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class OgreMeshHandler extends DefaultHandler
{
	/**
	 * Receives one Shape3D per submesh; load returns it even when parsing stops early.
	 */
	BranchGroup rootBG = SGUtils.createBranchGroup();
	
	/**
	 * Shape of the submesh being parsed; its geometry is attached only when the submesh element
	 * closes.
	 */
	Shape3D shape = null;
	/**
	 * Three vertex indices per face, in file order; indicesOff is the next free slot.
	 */
	int[] indices = null;
	int indicesOff = 0;
	
	/**
	 * Set by each geometry or sharedgeometry element and used to size the arrays at the next
	 * vertexbuffer.
	 */
	int vertexCount = 0;
	float[] coords = null;
	float[] normals = null;
	float[] texCoords = null;
	/**
	 * Slot that position, normal and texcoord all write into until the enclosing vertex element
	 * closes.
	 */
	int vertexIdx = 0;
	
	private final Map<String, OgreMaterialParser.OgreMaterial> materialMap;
	
	/**
	 * Loads one fixed local file with an empty material map, prints the scene graph and opens it
	 * in a viewer.
	 */
	public static void main(String[] args)
	{
		try
		{
			BranchGroup bg = load(new File("C:\\temp\\ogre_export\\Box01_0_0.mesh.xml").toURI().toURL(), new HashMap<>());
			SGUtils.printSG(bg, new HashMap<>());
			ObjectViewer.view(bg);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public OgreMeshHandler(Map<String, OgreMaterialParser.OgreMaterial> materialMap)
	{
		this.materialMap = materialMap;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes){
		Map<String,String> attrs = ColladaHandler.toMap(attributes);
		
		if ("submesh".equals(qName)) {
			// A missing or unknown material name gives null, and the shape is left without an
			// appearance.
			OgreMaterialParser.OgreMaterial mat = materialMap.get(attrs.get("material"));
			shape = new Shape3D();
			if (mat != null)
				shape.setAppearance(mat.appearance);
			rootBG.addChild(shape);
		} else if ("faces".equals(qName)) {
			// For example, count="12" gives 36 index slots.
			indices = new int[Integer.parseInt(attrs.get("count"))*3];
			indicesOff = 0;
		} else if ("face".equals(qName)) {
			indices[indicesOff++] = Integer.parseInt(attrs.get("v1"));
			indices[indicesOff++] = Integer.parseInt(attrs.get("v2"));
			indices[indicesOff++] = Integer.parseInt(attrs.get("v3"));
		} else if (("geometry".equals(qName) || ("sharedgeometry".equals(qName)))) {
			vertexCount = Integer.parseInt(attrs.get("vertexcount"));
		} else if ("vertexbuffer".equals(qName)) {
			coords = new float[vertexCount*3];
			// Normals are kept only for normals="true", and texture coordinates only for
			// texture_coords="1", so one 2D set is read.
			normals = "true".equals(attrs.get("normals")) ? new float[vertexCount*3] : null;
			texCoords = "1".equals(attrs.get("texture_coords")) ? new float[vertexCount*2] : null;
			vertexIdx = 0;
		} else if ("position".equals(qName)) {
			// For example, vertexIdx 2 writes coords[6], coords[7] and coords[8].
			coords[vertexIdx*3+0] = Float.parseFloat(attrs.get("x"));
			coords[vertexIdx*3+1] = Float.parseFloat(attrs.get("y"));
			coords[vertexIdx*3+2] = Float.parseFloat(attrs.get("z"));
		} else if ("normal".equals(qName)) {
			// Normal and texcoord elements are skipped when their buffer did not ask for them, so
			// the array can stay null.
			if (normals!=null) {
				normals[vertexIdx*3+0] = Float.parseFloat(attrs.get("x"));
				normals[vertexIdx*3+1] = Float.parseFloat(attrs.get("y"));
				normals[vertexIdx*3+2] = Float.parseFloat(attrs.get("z"));
			}
		} else if ("texcoord".equals(qName)) {
			if (texCoords!=null) {
				texCoords[vertexIdx*2+0] = Float.parseFloat(attrs.get("u"));
				texCoords[vertexIdx*2+1] = Float.parseFloat(attrs.get("v"));
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if ("vertex".equals(qName))
		{
			// Advancing here, rather than at vertex start, lets every child of one vertex share
			// the same index.
			vertexIdx++;
		} else if ("submesh".equals(qName))
		{
			// USE_COORD_INDEX_ONLY makes the coordinate indices also index normals and texture
			// coordinates, so a single setCoordinateIndices call covers all three.
			int vertFormat = GeometryArray.COORDINATES | GeometryArray.USE_COORD_INDEX_ONLY;
			if (normals != null)
				vertFormat |= GeometryArray.NORMALS;
			if (texCoords != null)
				vertFormat |= GeometryArray.TEXTURE_COORDINATE_2;
			// The vertex count comes from the coordinate array (e.g. 24 floats give 8 vertices),
			// and the index count is three per face.
			IndexedTriangleArray tritices = new IndexedTriangleArray(coords.length / 3, vertFormat, indices.length);
			tritices.setCoordinateIndices(0, indices);
			tritices.setCoordinates(0, coords);
			if (normals != null)
				tritices.setNormals(0, normals);
			if (texCoords != null)
				tritices.setTextureCoordinates(0, 0, texCoords);
			shape.addGeometry(tritices);
		}
	}
	
	public static BranchGroup load(URL url, Map<String, OgreMaterialParser.OgreMaterial> materialMap)
	{
		OgreMeshHandler handler = new OgreMeshHandler(materialMap);
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(new InputSource(url.openStream()), handler);
		} catch (Exception ex)
		{
			System.err.println("Failed to load mesh: " + url);
			ex.printStackTrace();
		}
		
		return handler.rootBG;
	}
	
}
