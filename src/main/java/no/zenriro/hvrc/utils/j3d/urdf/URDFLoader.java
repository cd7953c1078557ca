/*
 * Loads a URDF robot description into a Java 3D scene graph. A file path or URL becomes a URI, the
 * shared XML parser turns it into a robot element tree, and buildRobotScene makes one
 * TransformGroup per link holding its visuals and one per joint holding the joint's origin
 * transform. Those groups are chained parent link, joint, child link. Parentless groups with
 * children become roots, wrapped in a Z-up to Y-up rotation and optionally shifted onto the
 * origin. Packages, Y-up mesh extensions, centering and the joint pose are all read during the
 * build, so they must be set before calling load.
 */
package no.zenriro.hvrc.utils.j3d.urdf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.j3d.urdf.robot.URDFMaterialElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.URDFOriginElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.URDFRobotElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.joint.URDFJointElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFBoxElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFCylinderElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFGeometryElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFLinkElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFMeshElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFShapeElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFSphereElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFVisualElement;
import no.zenriro.hvrc.utils.j3d.urdf.util.RobotUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TexCoordGeneration;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.LoaderBase;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.java3d.utils.geometry.Primitive;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.Vector3d;

public class URDFLoader extends LoaderBase {
	
	/** Direct access to the XML model structure parsed from URDF file.
	 */
	private URDFRobotElement robotElement;
	
	/**
	 * One parser serves every load, so packages registered through addPackage stay in effect for
	 * later models.
	 */
	private final URDFModelXMLParser xmlParser;
	/**
	 * Extensions without the dot, compared case-sensitively, whose meshes get an extra Y-up to
	 * Z-up rotation. It starts empty, so every mesh is taken as Z-up until an extension is added.
	 */
	private final List<String> meshYUpToZUp = new ArrayList<>();	
	/**
	 * Joint name to joint value. It is applied at the end of each build, so a pose set by
	 * poseRobot only shows on the next load.
	 */
	private final Map<String,Double> poseMap = new HashMap<>();
	private boolean centerOriginAtBase = true;
	/**
	 * Copied into the parser once, in the constructor, so changing this field later would not
	 * reach the parser.
	 */
	private boolean nonVisualElementsWarnings = false;

	private final boolean debug = false;

	/**
	 * Registers mesh loaders by class name, keyed by file extension. gltf and glb share one loader
	 * class.
	 */
	public URDFLoader() {
		
		// Register mesh format loaders
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.collada.SAXLoader", null, "dae");
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.gltf.GlTFLoader", null, "gltf");
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.gltf.GlTFLoader", null, "glb");
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.stl.STLLoader", null, "stl");

		xmlParser = new URDFModelXMLParser();
		xmlParser.nonVisualElementsWarnings = nonVisualElementsWarnings;
	}
	
	@Override
	public Scene load(String str) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		
		// The string is taken as a local file path. A missing file throws FileNotFoundException,
		// while a malformed URL is logged and null is returned.
		File file = new File( str );
		if ( file.exists() ) {
			try {
				return load( file.toURI().toURL() );
			} catch (MalformedURLException ex) {
				Logger.getLogger(URDFLoader.class.getName()).log(Level.SEVERE, null, ex);
			}
			return null;
		} else {
			throw new FileNotFoundException( "File not found: " + str );
		}
	}

	@Override
	public Scene load(URL url) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		try {
			// IO or URI-syntax failures whose message contains the system's not-found text become
			// FileNotFoundException. Every other such failure becomes ParsingErrorException.
			return readURDF( url.toURI() );
		} catch ( IOException | URISyntaxException e ) {			
			if ( e.getMessage().contains( "The system cannot find the file specified" ) ) {
				throw new FileNotFoundException( e.getMessage() );
			} else {
				throw new ParsingErrorException( e.getMessage() );
			}
		}
	}

	@Override
	public Scene load(Reader reader) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	// -------------------------------------------------------------
	// URDF specific methods 
	
	public void addPackage( String packageName, Path packagePath ) {
		// A null name or path is ignored without any message.
		if ( packageName != null && packagePath != null ) {
			xmlParser.addPackage( packageName, packagePath );
		}
	}

		
	/**
	 * By default stlfiles are assumed to be in Z-Up orientation. 
	 * @param meshExt is mesh file extension like stl, obj or dae.
	 */
	public void addMeshFormatYUpToZUp( String meshExt ) {
		// Keeps the list free of duplicates, so one remove call is enough to undo an add.
		if ( !meshYUpToZUp.contains(meshExt) ) {
			meshYUpToZUp.add( meshExt );
		}
	}
	
	public void removeMeshFormatYUpToZUp( String meshExt ) {
		meshYUpToZUp.remove(meshExt);
	}

	/**
	 * @return the centerOriginAtBase
	 */
	public boolean isCenterOriginAtBase() {
		return centerOriginAtBase;
	}

	/**
	 * @param centerOriginAtBase the centerOriginAtBase to set
	 */
	public void setCenterOriginAtBase(boolean centerOriginAtBase) {
		this.centerOriginAtBase = centerOriginAtBase;
	}
	
	/**
	 * Not usually needed. Could give access to low level elements of URDF model. 
	 * @return the parsed robot element of the last loaded model
	 */
	public URDFRobotElement getRobotElement() {
		return robotElement;
	}
	
	/**
	 * Re-position the model based on joint pose values.
	 * Very basic for the moment.
	 * @param jointPoseMap
	 */
	public void poseRobot( Map<String,Double> jointPoseMap ) {
		// Replaces the whole previous pose rather than merging with it. Passing null simply clears
		// it.
		poseMap.clear();
		if ( jointPoseMap != null ) {			
			poseMap.putAll(jointPoseMap);
		}
	}	
				
	// -------------------------------------------------------------
	// Private methods

	/**
	 * Read URDF scene
	 * 
	 * @param uri URDF file uri
	 * @return the built robot scene
	 */
	private URDFScene readURDF( URI uri ) throws IOException {
		System.out.println( this.getClass() + ".readURDF: " + uri );

		String errorMessage = null;

		// The URDF file's directory, later used to resolve relative texture paths.
		Path basePath = Paths.get(uri).getParent();
		System.out.println( "basePath = " + basePath );

		// Stored before the build, so getRobotElement returns this model even if building fails.
		robotElement = xmlParser.parseXML( uri );
		return buildRobotScene( robotElement, basePath );
	}
	
	private URDFScene buildRobotScene( URDFRobotElement robotElement, Path basePath ) {
		BranchGroup robotRoot = SGUtils.createBranchGroup();
		
		// Link and joint transform groups by name.
		// Used to connect the graph and to find the base nodes.
		Hashtable<String,Node> nodeMap = new Hashtable<>();
        
		// First pass creates every link group, so the joint pass can find any link by name
		// whatever the element order. A repeated link name overwrites the earlier entry.
		robotElement.elements.forEach( (ele) -> {
			if ( ele instanceof URDFLinkElement linkElement ) {
				// TODO: Check for duplicates?
				TransformGroup tg = createLinkVisualisation( (URDFLinkElement) ele, robotElement, basePath );
				
				nodeMap.put( linkElement.name, tg );
				
				// Link TG is added when joints are processed!
				// Base node will be added last
			}
		});

		// Joint transform groups are added to their respective parents and children is updated.
		// Also we add new joints to the base nodes map.
		robotElement.elements.forEach( (ele) -> {
			if ( ele instanceof URDFJointElement jointElement ) {
				// TODO: Check for duplicates?
				TransformGroup tg = createJoint( (URDFJointElement) ele );
				nodeMap.put( jointElement.name, tg );	
				
				// Each joint's parent and child names must match links made in the first pass,
				// since they are fetched by name and cast.
				TransformGroup parentLinkTG = (TransformGroup)nodeMap.get( jointElement.parent );
				TransformGroup childLinkTG = (TransformGroup)nodeMap.get( jointElement.child );							
				
				// The chain parent link, joint group, child link lets the joint's origin transform
				// position the child relative to its parent.
				parentLinkTG.addChild( tg );			
				tg.addChild( childLinkTG );
			}
		});
		
		// Finally detect the base nodes.
        nodeMap.forEach( (nm, nd) -> {
			// Joints always have a parent after the joint pass, so only links can qualify here:
			// those never named as a joint's child and holding at least one visual or joint. A
			// link with neither is left out of the scene. Hashtable iteration makes the order of
			// several roots unspecified.
			if ( nd.getParent() == null && ((TransformGroup)nd).numChildren() > 0 ) { 

				TransformGroup rotTG = SGUtils.createTransformGroup();
				rotTG.addChild( zUpToYUp( nd ) );
				robotRoot.addChild( rotTG );

				if ( centerOriginAtBase ) {
					// Scene root has no centering transform! Need bbox to do that.
					BBox rootBBox = BoundingBoxHelper.getBoundingBox( robotRoot );
					
					Transform3D trans = new Transform3D();
					// Translating by the negated lower-center point moves that point to the
					// origin. For example, a lower center of (0.2, -0.5, 0.1) gives a translation
					// of (-0.2, 0.5, -0.1).
					trans.setTranslation( rootBBox.getLowerCenter().negate_() );
					rotTG.setTransform(trans);
				}
				
				// init pose
				if ( poseMap.isEmpty() == false ) {	
					// Only joints named in poseMap are set, using the name-to-group map built
					// above. This runs once per root found.
					robotElement.elements.forEach(  (ele) -> {					
						if ( ele instanceof URDFJointElement jointElement ) {
							if ( poseMap.containsKey( jointElement.name ) ) {
								RobotUtils.setJointValue( jointElement, nodeMap, poseMap.get(jointElement.name) );
							}
						}				
					});
				}

				System.out.println( "ROOT NODE ADDED: " + nm );

			}
		} );

		// The name-to-group map is handed over with the root, so joint groups can be found by name
		// from the scene.
		return new URDFScene( robotRoot, nodeMap );
	}
	
	
	// This creates the local link group with an identity transform;
	// links are positioned by their joints.
	private TransformGroup createLinkVisualisation( URDFLinkElement linkElement, URDFRobotElement robotElement, Path basePath ) {
		
		// Create link group node.
		TransformGroup tg = SGUtils.createTransformGroup();
		tg.setName( linkElement.name + " (Link)" );
		
		linkElement.visualElements.forEach( (URDFVisualElement visualElement) -> {
			
			Appearance a = null; 
			Node sgNode = null;

			URDFGeometryElement geomElement = visualElement.geometryElement;
			if ( geomElement != null ) {
				URDFShapeElement shapeElement = geomElement.shapeElement;
				if ( shapeElement instanceof URDFMeshElement meshElement ) {
					
					try {
						// Mesh loading is delegated to the registered mesh loaders.
						Scene s = PluggableLoader.load( meshElement.meshPath.toUri().toURL() );
						if ( s != null ) {
							Transform3D meshTrans = new Transform3D();
							if ( meshElement.scale != null ) {
								try {
									// The scale attribute is split on whitespace and applied only
									// when it has exactly three numbers, e.g. "0.001 0.001 0.001".
									// Any other count, or a number that fails to parse, leaves the
									// identity transform.
									String array[] = meshElement.scale.split("\\s+");
									if ( array.length == 3 ) {
										double scale[] = { Double.parseDouble(array[0]),
											               Double.parseDouble(array[1]), 
														   Double.parseDouble(array[2])
										};
										meshTrans.setScale( new Vector3d(scale) );
									}
								} catch ( NumberFormatException e ) {
									e.printStackTrace();
								}
							}
							TransformGroup tgMesh = SGUtils.createTransformGroup( meshTrans, s.getSceneGroup() );
							sgNode = tgMesh;
							// Text after the last dot. "arm.STL" gives "STL", which won't match
							// "stl" in the list, and a name with no dot yields the whole path.
							String ext = meshElement.meshPath.toString().substring( meshElement.meshPath.toString().lastIndexOf(".") + 1 );
							if ( meshYUpToZUp.contains( ext ) ) {
								sgNode = yUpToZUp( tgMesh );
							} else {
								sgNode = tgMesh;
							}
						} 
						// Both a null scene and a loader error result only produce a warning here.
						if ( (s == null) || (s instanceof PluggableLoader.Error) ) {
							Logger.getLogger(URDFLoader.class.getName()).log(Level.WARNING, "Unsupported mesh format: " + meshElement.meshPath.getFileName() );
						}
					} catch (MalformedURLException ex) {
						Logger.getLogger(URDFLoader.class.getName()).log(Level.SEVERE, null, ex);
					}
				} else if ( shapeElement instanceof URDFSphereElement sphereElement ) {
					if ( sphereElement.radius != null ) {
						try {
							Sphere sphere = new Sphere( Float.parseFloat( sphereElement.radius ) );
							sgNode = sphere;
							sgNode = yUpToZUp( sphere );
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}		
					}
				} else if( shapeElement instanceof URDFBoxElement boxElement) {
					if( boxElement.size != null ){
						// URDF gives full sizes, while the Java 3D box takes half-extents. The
						// second and third sizes are swapped to match the axis change made by
						// yUpToZUp. For example, size 0.4 0.2 0.1 becomes Box(0.2, 0.05, 0.1).
						Box box = new Box((float)boxElement.size[0]/2, (float)boxElement.size[2]/2, (float)boxElement.size[1]/2, null);
						sgNode = yUpToZUp( box );
					}
				} else if( shapeElement instanceof URDFCylinderElement cylinderElement) {
					if (cylinderElement.radius != null && cylinderElement.length != null) {
						try {
							// The Java 3D cylinder takes radius then height and, like the box, is
							// placed under the yUpToZUp rotation.
							Cylinder cylinder = new Cylinder(Float.parseFloat( cylinderElement.radius), Float.parseFloat(cylinderElement.length));
							sgNode = yUpToZUp( cylinder );
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}	
					}
				} 
			}

			// The origin transform wraps the shape together with its own scale and axis groups, so
			// the visual's offset is applied last.
			URDFOriginElement originElement = visualElement.originElement;
			if ( originElement != null ) {
				TransformGroup tgOrigin = SGUtils.createTransformGroup( RobotUtils.originElementToTransform(originElement) );
				tgOrigin.addChild( sgNode );
				sgNode = tgOrigin;
			}

			URDFMaterialElement materialElement = visualElement.materialElement;
			if ( materialElement != null ) {
				// A material that has only a name refers to a robot-level definition. If that name
				// is not defined, the lookup yields null and the visual gets no appearance.
				if ( materialElement.name != null && materialElement.rgba == null && materialElement.texture == null ) {
					// Get global material definition
					materialElement = robotElement.materials.get( materialElement.name );
				}
				if ( materialElement != null ) {
					a = materialElementToAppearance( materialElement, basePath );
				}
			}

			if ( sgNode != null ) {
				tg.addChild( sgNode );
				if ( a != null ) {
					if ( sgNode instanceof Primitive primitive ) {
						primitive.setAppearance(a);
					} else {
						// Every Shape3D under the node gets the same Appearance object, replacing
						// whatever appearance a loaded mesh brought with it.
						Shape3D[] shapes = SGUtils.getNodesByType( sgNode, Shape3D.class );
						for ( int i = 0; i < shapes.length; i++ ) {
							shapes[i].setAppearance(a);
						}
					}
				}
			}
			
		});
		
		return tg;
	}

	
	/**
	 * Set static (local) transform
	 * @param jointElement
	 * @return 
	 */	
	private TransformGroup createJoint( URDFJointElement jointElement ) {
		
		// Stays identity when the joint has no origin element, so the child link then sits at the
		// parent's frame.
		Transform3D jointLocalTransform = new Transform3D();
		
		URDFOriginElement originElement = jointElement.originElement;
		if ( originElement != null ) {
			jointLocalTransform = RobotUtils.originElementToTransform( originElement );
		}
		
		TransformGroup tg = SGUtils.createTransformGroup( jointLocalTransform );
		tg.setName( jointElement.name + "( Joint)" );
		
		return tg;
	}
	
	
	private Appearance materialElementToAppearance( URDFMaterialElement materialElement, Path basePath ) {
		Appearance a = new Appearance();
		
		// RGB becomes the diffuse color, and alpha becomes screen-door transparency of 1 minus
		// alpha. Alpha 0.25 gives transparency 0.75, while an alpha of exactly 1.0 adds no
		// transparency attributes.
		if ( materialElement.rgba != null ) {
			
			// The alpha component is applied as transparency, not as part of the diffuse color.
			Material mat = new Material();
			mat.setDiffuseColor( (float)materialElement.rgba[0], (float)materialElement.rgba[1], (float)materialElement.rgba[2] );
			a.setMaterial( mat );
			if ( materialElement.rgba[3] != 1.0 ) {
				TransparencyAttributes trAttributes = new TransparencyAttributes( TransparencyAttributes.SCREEN_DOOR, 1.0f - (float)materialElement.rgba[3] );
				a.setTransparencyAttributes( trAttributes );
			}
		}
		
		if ( materialElement.texture != null ) {
			// Use given base path for relative URIs.
			Path texturePath = xmlParser.getResourcePath( materialElement.texture, basePath );
			try {
				BufferedImage bi = ImageIO.read( texturePath.toUri().toURL() );
				// ImageIO.read returns null when no reader fits. Turning that into an IOException
				// sends it to the log below and leaves the appearance with color only.
				if ( bi == null ) {
					throw new IOException( "No image reader for texture: " + texturePath );
				}
				String format;
				// Only TYPE_INT_RGB is loaded as "RGB". Every other image type, including 3-byte
				// BGR, is loaded as "RGBA".
				if ( bi.getType() == BufferedImage.TYPE_INT_RGB ) {
					format = "RGB";
				} else {
					format = "RGBA";
				}
				TextureLoader textLoader = new TextureLoader( bi, format, TextureLoader.ALLOW_NON_POWER_OF_TWO );
	
				a.setTexture( textLoader.getTexture() );

				if ( a != null && a.getTexture() != null ) {
					// Texture coordinates are generated from object-space positions, so a texture
					// can show even on geometry that has none of its own.
					TexCoordGeneration texgen = new TexCoordGeneration( TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2 );
					a.setTexCoordGeneration(texgen);
					texgen.setEnable(true);					
				}			
			} catch (MalformedURLException ex) {
				Logger.getLogger(URDFLoader.class.getName()).log(Level.SEVERE, null, ex);
			} catch (IOException ex) {
				Logger.getLogger(URDFLoader.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		
		return a;
	}
	
	/**
	 * Wraps the node in a fixed rotation group. zUpToYUp applies the same two rotations in reverse
	 * order with the quarter turn negated, and a half turn is the same either way, so each method
	 * undoes the other.
	 */
	private TransformGroup yUpToZUp( Node node ) {
		Mat4 m = new Mat4();
		m.rotateEuler((float)Math.PI/2.0f, 0f, 0f);
		m.rotateEulerDeg(0f,-180f,0f);
		return SGUtils.createTransformGroup( m, node );
	}

	private TransformGroup zUpToYUp( Node node ) {
		Mat4 m = new Mat4();
		m.rotateEulerDeg(0f, 180f, 0f ); // revert
		m.rotateEuler( -(float)Math.PI/2.0f, 0f, 0f);
		return SGUtils.createTransformGroup( m, node );
	}
	
	private void printStructure( Node node, int level ) {

		if ( node == null ) {
			return;
		}
		
		String name = node.getName();
		if ( name != null ) {
			for ( int i = 0; i < level; i++ ) {
				System.out.print( " " );
			}
			System.out.println( node.getName() );
		}

		if ( node instanceof Group group ) {
			for ( int i = 0; i < group.numChildren(); i++ ) {
				printStructure( group.getChild(i), level + 3 );
			}
		} else if ( node instanceof Link link ) {
			printStructure( link.getSharedGroup(), level + 3 );
		}
	}
	
	/**
	 * Loads the robot.urdf example from the classpath with default settings and shows it in
	 * ObjectViewer.
	 */
	public static void main( String args[] ) {
		
		System.out.println( "Testing " + URDFLoader.class );
		
		URDFLoader loader = new URDFLoader();
		
		try {
			BranchGroup bg = SGUtils.createBranchGroup();
			URL url = ClassLoader.getSystemResource("no/zenriro/hvrc/utils/j3d/urdf/examples/robot.urdf");

			System.out.println( "url = " + url );
			Scene scene = loader.load( url );
			if ( scene != null ) {
				bg.addChild( scene.getSceneGroup() );
			}
			ObjectViewer.view( bg );

		} catch ( FileNotFoundException | IncorrectFormatException | ParsingErrorException ex ) {
			Logger.getLogger(URDFLoader.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
