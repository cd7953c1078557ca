/*
 * Reads a layout XML document with a SAX parser and rebuilds its objects, wall groups, parametric
 * shapes and viewpoints in the scene graph. The constructor opens the file, seeds a parent stack
 * with the room object and parses with this instance as the event handler. Element callbacks
 * collect each object's values into shared fields, and the object is built only when a later tag
 * starts or ends. A stack of transform objects holds the current parent, and a separate stack
 * holds the wall group being read. Viewpoints are held back and attached to the room after parsing
 * ends.
 */
package no.zenriro.hvrc.create.layouttool.layout.io.modelloader;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.create.layouttool.annotations.AnnotationComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.picking.linking.LinkComponent;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.layout.snapobjects.SnapObjectsHandler;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.ui.SnapToGridInfoWrapper;
import no.zenriro.hvrc.create.layouttool.layout.userdata.UserData;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.layouttool.room.Ground;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupCreator;
import no.zenriro.hvrc.create.layouttool.undo.xml.UndoHandler;
import no.zenriro.hvrc.create.layouttool.viewer.MainViewer;
import no.zenriro.hvrc.create.layouttool.viewer.viewmanagement.ViewpointComponent;
import no.zenriro.hvrc.create.util.parametric.AbstractSceneNode;
import no.zenriro.hvrc.create.util.parametric.CustomizableParametricObject;
import no.zenriro.hvrc.create.util.parametric.TexturedObject;
import no.zenriro.hvrc.create.util.parametric.equipment.Line;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POBox;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POViewpoint;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.room.POSurface;
import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.create.util.parametric.room.WallDefinition;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.annotation.io.AnnotationIO;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.progress.ProgressMonitor;
import no.zenriro.hvrc.utils.util.TextUtils;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Works as the SAX handler for one parse. Nearly all state lives in mutable fields that stay set
 * from one object to the next, so a value missing from an object keeps whatever the previous
 * object left.
 */
@Deprecated
public class ParseXMLFromFile extends HandlerBase {

	/**
	 * Chain of parent transform objects. The top entry is the parent for the next object built,
	 * and popStack unwinds it by the count held in stackCount.
	 */
	private Stack stack;
	
	/**
	 * Collects character data from characters(). startElement clears it, so at endElement it holds
	 * only the text written after the most recent start tag.
	 */
	private CharArrayWriter contents;
	/**
	 * Y rotation in radians, as Transform3D.rotY expects. It is used for ordinary objects, wall
	 * groups, parametric objects and walls, and is not reset between objects.
	 */
	private double yRotation = 0d;


	/**
	 * These codes record which element the next X, Y and Z values belong to. Only position,
	 * rotation, upper and lower points store those values; CENTER and DIRECTION values are read
	 * but not kept.
	 */
	private final static int POSITION_PARSED = 1;
	private final static int ROTATION_PARSED = 2;
	private final static int BOUNDS_PARSED = 3;
	private final static int DIRECTION_PARSED = 4;
	private final static int UPPER_POINT_PARSED = 5;
	private final static int LOWER_POINT_PARSED = 6;
	/**
	 * Set by startElement for UPPER, LOWER, POSITION, CENTER, DIRECTION and ROTATION, and read by
	 * the X, Y and Z branches of endElement.
	 */
	private int LATEST_PARSED= -1;

	/**
	 * True from an OBJECT start tag until its end tag. The end tag builds the pending object only
	 * while this is still true.
	 */
	private boolean newObject = true;
	/**
	 * Number of parent entries to pop at the next popStack. Closing CHILD, OBJECT, wall, ceiling
	 * and floor tags each add one.
	 */
	private int stackCount = 0;
	private String info = "";
	/**
	 * Name of the object still being collected. It comes from the first attribute of OBJECT or
	 * CHILD and is made unique by registerName when the object is built.
	 */
	private String objectName = null;
	/**
	 * Text of the URL element. Empty marks a group and "parametric" marks a parametric object, and
	 * addToScene resets it to empty after each use.
	 */
	private String url = "";

	/**
	 * Position shared by ordinary objects, groups, wall groups and parametric objects.
	 * encodeParametricData also uses it as the translation.
	 */
	private Vector3d v3d = new Vector3d();
	private AxisAngle4d a4d = new AxisAngle4d();

	/**
	 * Type of the pending object. It holds either a UserData code or one of the local wall,
	 * ceiling, floor and wall-group codes below.
	 */
	private int objectType = UserData.OBJECT_TYPE;
	private AxisAngle4d viewpointOrientation = new AxisAngle4d();
	private Vector3d viewpointPosition = new Vector3d();
	private Point3d upperP3d = new Point3d();
	private Point3d lowerP3d = new Point3d();

	/* locks on objects to prevent them from being moved in the scene */
	private boolean positionLock=false, rotationLock=false;
	private SnapToGridInfoWrapper gridWrapper;
	/**
	 * Path of earlier saves. getVersionHistory extends it with this layout's id once loading
	 * succeeds.
	 */
	private String versionHistory = ""; /* used to store save history of this file */
	/**
	 * Once a STRONGLINK element reads true, every later object built by addToScene gets a link
	 * component, because the flag is not reset.
	 */
	private boolean strongLink = false;
	/**
	 * Expected object count from objectquantity. Zero switches the progress display to name-only
	 * updates.
	 */
	private int noOfModels = 0;

	private int progress = 0;
	private ProgressMonitor progressUI;
	
	/**
	 * Read by addWallGroup when the first wall of a group appears. A wallgroupclosed element
	 * therefore has to come before that wall to take effect.
	 */
	private boolean wallgroupClosed = false;
	
	/* wall group components */
	private Point3d wallStartPoint = new Point3d();
	private Point3d wallEndPoint = new Point3d();
	private Color3f wallColor = new Color3f();
	/**
	 * Most recent wall definition. Each one is also added to the wall list of the innermost group
	 * wrapper.
	 */
	private WallDefinition wallDefinition;
	private Stack wallGroupStack = new Stack();
	private int wallType;
	/**
	 * Hole corners keyed by the WALL_COORDINATE constants. The map is cleared at each wall start
	 * and after it is applied, so holes never carry over to the next wall.
	 */
	private Hashtable wallHoles;
	/**
	 * Colour applied to customizable parametric objects in legacyInit. It is never reset, so it
	 * also applies to later objects that give no colour.
	 */
	private Color3f paramtricColor;
	
	/* wall group specific parameters */
	private float floorHeight = -1;
	private float ceilingHeight = -1;
	
	private String wallName = "";
	/* store wallgroup height */
	private float wallGroupHeight = 2.4f;
	private Color3f floorcolor = null;
	private Color3f ceilingcolor = null;
	float wallGroupThickness = 0.1f;
	/**
	 * Set when a wall group finishes so that the next CHILD start takes its name from its own
	 * attribute.
	 */
	private boolean isWallGroupJustHandled = false;
	private int wallGroupCounter =0;
	/**
	 * Local type codes for wall-group parts. They share objectType with the UserData codes and
	 * decide which builder a later tag calls.
	 */
	private final static int WALL_TYPE = 11;
	private final static int CEILING_TYPE = 12;
	private final static int FLOOR_TYPE = 13;
	private final static int WALLGROUP_TYPE = 14;
	private Hashtable wallHash = new Hashtable();
	/**
	 * Cleared by walltype 3 or by a visible element that does not read true, and applied to each
	 * wall through hide. Nothing sets it back to true except another visible element.
	 */
	private boolean isVisible = true;
	private Layout layout;
	/**
	 * Becomes true only when the SAX parse returns without throwing. getVersionHistory relies on
	 * it.
	 */
	private boolean isLoaded = false;
	/**
	 * Receives decoding errors from every XMLDecoder that encodeParametricData creates.
	 */
	private ExceptionListener exceptionListener = new XMLDecoderExceptionListener();
	/**
	 * Relative texture path for the next textured parametric object. updateImageURL resets it
	 * after use.
	 */
	private String imageURL = "";
	/**
	 * Line geometry from the most recent lineset element. point elements fill the array by index,
	 * and an index outside the declared size throws, which ends that element's handling.
	 */
	private int noOfPoints;
	
	private Point3d[] linePoints;
	private Vector3f lineNormal;
	/**
	 * Holds the first three characters of the generator version, for example "3.1" from "3.1.4".
	 * It is compared as a string against "3.2" and "3.3". A version shorter than three characters
	 * throws at substring, so the full value stays.
	 */
	private String generatorVersion = null;
	
	/* use this to add viewpoints once the objects are loaded */
	private List<TransformObject> viewpoints;
	/**
	 * Hashtable keys for the four hole corners, matching the names "4" to "7" in a wallholes
	 * value.
	 */
	private final static int WALL_COORDINATE_4=4;
	private final static int WALL_COORDINATE_5=5;
	private final static int WALL_COORDINATE_6=6;
	private final static int WALL_COORDINATE_7=7;
	
	private POWall.WallType wallTypeEnum;
	
	/**
	 * Counts skipped ground nodes. A closing CHILD uses one up instead of adding to stackCount,
	 * because no parent entry was pushed for that ground.
	 */
	private int infiniteGroundCounter = 0;

	/**
	 * If the URL cannot be created or opened, the stream stays null. Parsing then fails inside
	 * initialise's catch, and the steps after it still run on an empty scene.
	 */
	public ParseXMLFromFile(Layout layout, String filename, ProgressMonitor progressUI, MainViewer viewer) {

		contents = new CharArrayWriter();
		stack = new Stack();
		viewpoints = new ArrayList<TransformObject>();
		DataInputStream dis = null;
		URL layoutURL = null;
		
		try {
			layoutURL = URLUtils.createURL(filename);

			if(layoutURL != null) {
				dis = new DataInputStream(layoutURL.openStream());
			}
		} catch(Exception e) {
			if(CREATEVersion.DEBUG) {
			System.err.println("ParseXMLFromFile: "+filename+" not found");
			}
			e.printStackTrace();
		}

		this.progressUI = progressUI;
		this.layout = layout;
		
		// Top-level objects attach to the room, because the room is the first parent on the stack.
		stack.push(AddToSceneFactory.getRoomTO());
		initialise(dis);
		
		// Refreshes snap references only after every object exists.
		SnapObjectsHandler.updateAllSnapBoxReferences();
		
		/* add last change references to all existing objects so that we can detect any changes 
		 * made in the scene */
		AddToSceneFactory.getTransformObjectsBreadthSearch(
				AddToSceneFactory.getRoomTO()).parallelStream().forEach(
						tobj -> tobj.setLastXMLChange(UndoHandler.getXMLChange(tobj)));
	}


	/**
	 * Parses the stream with this instance as handler. On success it passes notes and history to
	 * the layout and then attaches the stored viewpoints.
	 */
	private void initialise(InputStream dis) {
		InputSource inputSrc = new InputSource(dis);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		/* set xml validation to false */
		factory.setValidating(false);
		/* do not resolve external entities or load external DTDs */
		try {
			// Turns off external general entities, external parameter entities and external DTD
			// loading. If the parser does not support a feature, the error is only printed and
			// parsing still goes ahead.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
			try {
				/* share this object to handle any parsing events that occurs */
				SAXParser parser = factory.newSAXParser();
				// Runs every startElement, characters and endElement callback synchronously. All
				// scene building happens inside this call.
				parser.parse(inputSrc, this);
				isLoaded = true;
				if(layout != null) {
				layout.setNotes(getLayoutInfo());
				layout.setHistory(getVersionHistory());	
				}
				addConvertedViewpoints();
			} catch (Throwable t) {
				t.printStackTrace();
			}
	}

	/* add the POViewPoints that we have been storing while parsing to the scene */
	private void addConvertedViewpoints(){

		Iterator<TransformObject> itr = viewpoints.iterator();
		TransformObject tobj;
		while(itr.hasNext()){
			tobj = itr.next();
			AddToSceneFactory.getRoomTO().addChildObj(tobj);
		}	
	}

	public void startDocument() throws SAXException {
	}

	/**
	 * This method handles the parser in 'reading' from the xml document.
	 */
	public void startElement(String name, AttributeList atts) throws SAXException {
		// One try covers every branch. A bad number, a missing attribute or an empty stack is
		// printed only in debug mode. The rest of this element is then skipped, including the
		// contents reset at the end.
		try {
		
			if (name.equalsIgnoreCase("OBJECT")) {
				newObject = true;
				// The name is taken by position, so it must be the first attribute.
				objectName = atts.getValue(0);
			}

			// A CHILD start tag is where the previously collected object is built, before this
			// child's fields overwrite the shared state.
			if(name.equalsIgnoreCase("CHILD")) {
				if(objectName==null) {
					objectName = atts.getValue(0);
				}
				
				/* did we just add any wall groups? */
				if(isWallGroupJustHandled) {
					objectName = atts.getValue(0);
					isWallGroupJustHandled = false;
				}
				
				// When the pending object is a group, it is pushed without popping, so this child
				// becomes its child.
				if(objectType == UserData.GROUP_TYPE) {
					createGroupNode();
					objectName = atts.getValue(0);
				} else {
				
					if(objectType == WALL_TYPE) {
						addWallToScene();
					}

					if(objectType == CEILING_TYPE) {
						addCeiling();
					}
					// This else pairs only with the floor test, so the addToScene call still runs
					// after a wall or a ceiling. It returns at once when url is empty or
					// "parametric", or when the type is floor or ceiling.
					if(objectType == FLOOR_TYPE) {
						addFloor();
					} else 
						if(objectType != UserData.PARAMETRIC_TYPE && !url.equalsIgnoreCase("parametric")) {
						addToScene();
						}

					objectName = atts.getValue(0);
					popStack();
				}
			}
			if(name.equalsIgnoreCase("VIEWPOINT")) {

				// The first attribute is the orientation and the second is the position. The
				// description attribute becomes the title and the annotation attribute becomes the
				// description.
				parseViewpointOrientation(atts.getValue(0));
				parseViewpointPosition(atts.getValue(1));
				createViewpointData(atts.getValue("description"), atts.getValue("annotation"));

			}
			if(name.equalsIgnoreCase("VERSION")) {
				versionHistory = atts.getValue("NAME");
			}
			
			if(name.equalsIgnoreCase("generator")) {
				generatorVersion = atts.getValue("version");
				// Keeps major.minor only, so later version tests compare strings such as "3.1" and
				// "3.2".
				generatorVersion = generatorVersion.substring(0,3);
			}
			
			// The first two attributes are grid spacing and ratio, both read by position.
			if(name.equalsIgnoreCase("GRIDOPTIONS")) {
				double gSpace = Double.parseDouble(atts.getValue(0));
				double gratio = Double.parseDouble(atts.getValue(1));
				Color3f color = parseColours(atts.getValue("colours"));
				gridWrapper = new SnapToGridInfoWrapper(gSpace, gratio);
				gridWrapper.setGridColour(color);
			}
			if(name.equalsIgnoreCase("BOUNDINGBOX")) {
				parseBBoxValues(atts.getValue(0));
				parseBBoxValues(atts.getValue(1));
			}
			if(name.equalsIgnoreCase("parametricColor")){
				paramtricColor = parseColours(atts.getValue(0));
			}

			// The following tags only select where the next X, Y and Z values go; the numbers
			// arrive later in endElement.
			if(name.equalsIgnoreCase("UPPER")) {
				LATEST_PARSED = UPPER_POINT_PARSED;
			}
			if(name.equalsIgnoreCase("LOWER")) {
				LATEST_PARSED = LOWER_POINT_PARSED;
			}
			if(name.equalsIgnoreCase("POSITION")) {
				LATEST_PARSED = POSITION_PARSED;
			}
			if(name.equalsIgnoreCase("CENTER")) {
				LATEST_PARSED = BOUNDS_PARSED;
			}
			if(name.equalsIgnoreCase("DIRECTION")) {
				LATEST_PARSED = DIRECTION_PARSED;
			}
			if(name.equalsIgnoreCase("ROTATION")) {
				LATEST_PARSED = ROTATION_PARSED;
			}
			/* wall group stuff */
			if(name.equalsIgnoreCase("startpoint")) {
				wallStartPoint.set(parsePointValues(atts.getValue("value")));
			}
			// A ceiling tag starts that part of a wall group. Parsing a missing or non-"true"
			// value gives false. The object, wall or floor still pending is built first, and then
			// the type switches so the ceiling is built on the next boundary.
			if(name.equalsIgnoreCase("ceiling")) {

				boolean isCeiling = Boolean.parseBoolean(atts.getValue(0));
				
				if(!wallGroupStack.isEmpty()) {
					((WallGroupWrapper)wallGroupStack.peek()).setCeilingEnabled(isCeiling);
				}
				
				if(objectType != UserData.PARAMETRIC_TYPE && !url.equalsIgnoreCase("parametric")) {
					addToScene();
					popStack();
				}
				/* we are on another type now */
				if(objectType == WALL_TYPE) {
					addWallToScene();
					popStack();
				}
				if(objectType == FLOOR_TYPE) {
					addFloor();
				}
				objectType = CEILING_TYPE;
			}
			// Mirrors the ceiling branch: it records the floor flag, builds whatever is pending,
			// and marks the floor as pending.
			if(name.equalsIgnoreCase("floor")) {
				
	
				boolean isFloor = Boolean.parseBoolean(atts.getValue(0));
				
				if(!wallGroupStack.isEmpty()) {
					((WallGroupWrapper)wallGroupStack.peek()).setFloorEnabled(isFloor);
				}
				
				
				if(objectType != UserData.PARAMETRIC_TYPE && !url.equalsIgnoreCase("parametric")) {
					addToScene();
					popStack();
				}
				/* we are on another type now */
				if(objectType == WALL_TYPE) {
					addWallToScene();
					popStack();
				}
				if(objectType == CEILING_TYPE) {
					addCeiling();
				}
				objectType = FLOOR_TYPE;
			}
			// Only a wrapper is created here. The group object itself is built at the first wall
			// tag, so the settings parsed in between (closed flag, transform, locks) are in place
			// by then.
			if(name.equalsIgnoreCase("wallgroup")) {
				
				objectType = WALLGROUP_TYPE;
				WallGroupWrapper wgw = new WallGroupWrapper();
				wallGroupStack.push(wgw);
			}
			// At the first wall of a group, the group object is built and left on the stack as the
			// parent. For later walls, the previous wall is built and the stack is unwound before
			// this wall starts.
			if(name.equalsIgnoreCase("wall")) {
				if(objectType == WALLGROUP_TYPE) {
					addWallGroup();
				}
				if(objectType != UserData.PARAMETRIC_TYPE && !url.equalsIgnoreCase("parametric")) {
					addToScene();
				}
				if(objectType == WALL_TYPE) {
					addWallToScene();
				}
				if(objectType != WALLGROUP_TYPE) {
					popStack();
				}
				// Holes belong to a single wall, so any left from the previous wall are dropped.
				wallHoles = null;
				objectType = WALL_TYPE;
			}
			
			if(name.equalsIgnoreCase("lights")) {
				Boolean.parseBoolean(atts.getValue("enabled"));
			}
			if(name.equalsIgnoreCase("endpoint")) {
				wallEndPoint = new Point3d();
				wallEndPoint.set(parsePointValues(atts.getValue("value")));
			}
			// Maps the integer code through setWallType. Code 3 also hides the wall.
			if(name.equalsIgnoreCase("walltype")) {
				wallType = Integer.parseInt(atts.getValue("value"));
				setWallType(wallType);
			}
			if(name.equalsIgnoreCase("wallname")) {
				wallName = atts.getValue("value");
			}
		
			// The following settings are kept both in fields and on the innermost wrapper. When
			// there is no open wall group, only the field changes.
			if(name.equalsIgnoreCase("wallgroupthickness")) {
				
				wallGroupThickness = Float.parseFloat(atts.getValue("value"));
				
				if(!wallGroupStack.isEmpty()) {
					((WallGroupWrapper)wallGroupStack.peek()).setWallGroupThickness(wallGroupThickness);
				}
			}
			
			if(name.equalsIgnoreCase("wallgroupheight")) {
				wallGroupHeight = Float.parseFloat(atts.getValue("value"));
				
				if(!wallGroupStack.isEmpty()) {
					((WallGroupWrapper)wallGroupStack.peek()).setWallGroupHeight(wallGroupHeight);
				}
			}
			if(name.equalsIgnoreCase("ceilingheight")) {
				ceilingHeight = Float.parseFloat(atts.getValue("value"));
				
				if(!wallGroupStack.isEmpty()) {
					((WallGroupWrapper)wallGroupStack.peek()).setCeilingHeight(ceilingHeight);
				}
			}
			if(name.equalsIgnoreCase("floorheight")) {
				floorHeight = Float.parseFloat(atts.getValue("value"));
				
				if(!wallGroupStack.isEmpty()) {
					((WallGroupWrapper)wallGroupStack.peek()).setFloorHeight(floorHeight);
				}
			}
			if(name.equalsIgnoreCase("floorcolor")) {
				floorcolor = parseColours(atts.getValue("value"));
				if(!wallGroupStack.isEmpty()) {
					((WallGroupWrapper)wallGroupStack.peek()).setFloorColor(floorcolor);
				}
			}
			if(name.equalsIgnoreCase("wallgroupclosed")) {
				wallgroupClosed = Boolean.parseBoolean(atts.getValue("value"));
			}
			
			if(name.equalsIgnoreCase("ceilingcolor")) {
				ceilingcolor = parseColours(atts.getValue("value"));
				if(!wallGroupStack.isEmpty()) {
					((WallGroupWrapper)wallGroupStack.peek()).setCeilingColor(ceilingcolor);
				}
			}
			
			// The colour is given like a point, as three space-separated numbers, and is converted
			// to float components.
			if(name.equalsIgnoreCase("color")) {
				Point3d color = parsePointValues(atts.getValue("value"));
				wallColor = new Color3f((float)color.x, (float)color.y, (float)color.z);
			}
			
			if(name.equalsIgnoreCase("wallholes")) {
				wallHoles = new Hashtable();
				parseHoleValues(wallHoles, atts.getValue("value"));
			}
			if(name.equalsIgnoreCase("imageURL")) {
				imageURL = atts.getValue("value");
			}
			// The size attribute fixes the array length for the point elements that follow. The
			// normal uses the same three-number format.
			if(name.equalsIgnoreCase("lineset")) {
				noOfPoints = Integer.parseInt(atts.getValue("size"));
				linePoints = new Point3d[noOfPoints];
				lineNormal = new Vector3f(parsePointValues(atts.getValue("normal")));
			}
			if(name.equalsIgnoreCase("point")) {
				Point3d p = parsePointValues(atts.getValue("value"));
				int index = Integer.parseInt(atts.getValue("index"));
				linePoints[index] = p;
			}

			// Clears text left over from enclosing elements, so the next endElement sees only this
			// element's text.
			contents.reset();
	

		} catch (Exception e) {
			if(CREATEVersion.DEBUG) {
				System.err.println("ParseXMLFromFile: "+e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Codes 0, 1 and 2 choose plain, window and door walls. Code 3 hides the wall and then falls
	 * through to the plain shape, as does any other code. The visibility flag is not changed for
	 * codes other than 3.
	 */
	private void setWallType(int wallType) {
		switch(wallType) {
		
		case 0:
			wallTypeEnum = POWall.WallType.WALL;
			break;
		case 1:
			wallTypeEnum = POWall.WallType.WALL_WITH_WINDOW;
			break;
		case 2:
			wallTypeEnum = POWall.WallType.WALL_WITH_DOOR;
			break;
		case 3:
			isVisible = false;
			
		default:
			wallTypeEnum = POWall.WallType.WALL;
		}
	}

	/**
	 * A single text node may arrive in several calls, so the pieces are appended rather than
	 * replacing each other.
	 */
	public void characters(char ch[], int start, int length) throws SAXException {
		contents.write(ch, start, length);
	}

	@SuppressWarnings({"unchecked", "unused", "rawtypes"})
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(
			value = "REC_CATCH_EXCEPTION",
			justification = "Legacy class, this is black magic can't be too safe...")
	public void endElement(String name) throws SAXException {
		// As in startElement, a failure in any branch is printed and the remaining branches for
		// this tag are skipped.
		try {
			if(name.equalsIgnoreCase("layoutannotations")) {

				String s = contents.toString();
				// Encodes the collected text with the default charset and parses it as annotation
				// XML. The results are appended to the shared annotation list.
				ArrayList tmp = AnnotationIO.fromXML(new ByteArrayInputStream(s.getBytes(TextUtils.getDefaultCharset())));
				AnnotationList.getInstance().addAll(tmp);
			}
			if(name.equalsIgnoreCase("info")) {
				info = contents.toString();
			}
			if(name.equalsIgnoreCase("objectquantity")) {
				noOfModels = Integer.parseInt(contents.toString());
				if(progressUI != null) {
					progressUI.setMaximum(noOfModels);
				}
			}
			if(name.equalsIgnoreCase("GROUPED")) {
			}
			if(name.equalsIgnoreCase("STRONGLINK")) {
				strongLink = contents.toString().equalsIgnoreCase("true");
			}
			// These two lock tags are matched case-sensitively, unlike the other tags.
			if(name.equals("POSITION_LOCK")) {
				positionLock = contents.toString().equalsIgnoreCase("true");
			}
			if(name.equals("ROTATION_LOCK")) {
				rotationLock = contents.toString().equalsIgnoreCase("true");
			}
			if(name.equalsIgnoreCase("ROTATION_INTERVAL")) {
						}
			// An empty URL marks the pending object as a group, so the next boundary creates a
			// group node instead of loading a model.
			if(name.equalsIgnoreCase("URL")) {
				url = contents.toString();
				if(url.equalsIgnoreCase("")) {
					objectType = UserData.GROUP_TYPE;
				}
			}
			
			if(name.equalsIgnoreCase("visible")) {
				isVisible = contents.toString().equalsIgnoreCase("true");
			}
			if(name.equalsIgnoreCase("Tag")) {
					}
			// Accepts the words room, group or normal, or else an integer type code. Text that is
			// neither leaves objectType unchanged.
			if(name.equalsIgnoreCase("TYPE")) {
				String type = contents.toString();
				boolean ok = false;

				if(type.equalsIgnoreCase("room")) {
					objectType = UserData.ROOM_TYPE;
					ok = true;
				} 
				if(type.equalsIgnoreCase("group")) {
					objectType = UserData.GROUP_TYPE;
					ok = true;
				}
				if(type.equalsIgnoreCase("normal")) {
					objectType = UserData.OBJECT_TYPE;
					ok = true;
				}
				
				if(!ok) {
					try{
						objectType = Integer.parseInt(type);
					} catch (NumberFormatException nfe) {
						if(CREATEVersion.DEBUG) {
							System.err.println("ParseXML from file : "+nfe.getMessage());
						}
					}
				}
			}

			// Routes each coordinate by LATEST_PARSED. For example, after a ROTATION tag, X, Y and
			// Z fill the rotation axis of a4d.
			if(name.equalsIgnoreCase("X")) {
				if(LATEST_PARSED == POSITION_PARSED) {
					v3d.x = Double.parseDouble(contents.toString());
				} else if(LATEST_PARSED == ROTATION_PARSED) {
					a4d.x = Double.parseDouble(contents.toString());
				} else if(LATEST_PARSED == UPPER_POINT_PARSED) {
					upperP3d.x = Double.parseDouble(contents.toString());
				} else if(LATEST_PARSED == LOWER_POINT_PARSED) {
					lowerP3d.x = Double.parseDouble(contents.toString());
				}
			}
			if(name.equalsIgnoreCase("Y")) {
				if(LATEST_PARSED == POSITION_PARSED) {
					v3d.y = Double.parseDouble(contents.toString());
				} else if(LATEST_PARSED == ROTATION_PARSED) {
					a4d.y = Double.parseDouble(contents.toString());
				} else if(LATEST_PARSED == UPPER_POINT_PARSED) {
					upperP3d.y = Double.parseDouble(contents.toString());
				} else if(LATEST_PARSED == LOWER_POINT_PARSED) {
					lowerP3d.y = Double.parseDouble(contents.toString());
				}
			}
			if(name.equalsIgnoreCase("Z")) {
				if(LATEST_PARSED == POSITION_PARSED) {
					v3d.z = Double.parseDouble(contents.toString());
				} else if(LATEST_PARSED == ROTATION_PARSED) {
					a4d.z = Double.parseDouble(contents.toString());
				} else if(LATEST_PARSED == UPPER_POINT_PARSED) {
					upperP3d.z = Double.parseDouble(contents.toString());
				} else if(LATEST_PARSED == LOWER_POINT_PARSED) {
					lowerP3d.z = Double.parseDouble(contents.toString());
				}
			
			}
			// The angle always goes to the rotation, whichever element was tagged last.
			if(name.equalsIgnoreCase("ANGLE")) {
				a4d.angle = Double.parseDouble(contents.toString());
			}
			if(name.equalsIgnoreCase("YROTATION")) {
				yRotation = Double.parseDouble(contents.toString());
			}
			/* there is a child object in this scene that needs to be added to an object in the hierarchy */
		
			if(name.equalsIgnoreCase("CHILD")) {

				if(infiniteGroundCounter == 0) {
					stackCount++;
				} else {
					infiniteGroundCounter--;

					if(infiniteGroundCounter<0) {
						infiniteGroundCounter = 0;
					}
				}
			}

			// Builds the pending object when this OBJECT end tag closes it. Parametric objects
			// were already built at parametricdata, and walls are built by the wall-group logic,
			// so both are skipped here. The stack is then unwound.
			if(name.equalsIgnoreCase("OBJECT")) {
				stackCount++;
				if(newObject) {
					if(objectType == UserData.GROUP_TYPE) {
						createGroupNode();
					}

					if(objectType == CEILING_TYPE) {
						addCeiling();
					} 
					if(objectType == FLOOR_TYPE) {
						addFloor();
					}

					if(objectType == UserData.PARAMETRIC_TYPE || objectType == WALL_TYPE  || url.equalsIgnoreCase("parametric")) {
						;
					} else {
						addToScene();
					}
					popStack();
				}
				newObject = false;
			}
		
			if(name.equalsIgnoreCase("wall")) {
				stackCount++;
			}
			if(name.equalsIgnoreCase("ceiling")) {
				stackCount++;
			}
			if(name.equalsIgnoreCase("floor")) {
				stackCount++;
			}
			// Builds the last pending part of the group and finishes it. objectType is then set to
			// -1 so the next boundary does not build that part a second time.
			if(name.equalsIgnoreCase("wallgroup")) {
				if(objectType == WALL_TYPE) {
					addWallToScene();
				}
				if(objectType == CEILING_TYPE) {
					addCeiling();
				} 
				if(objectType == FLOOR_TYPE) {
					addFloor();
				}  else if(objectType != UserData.PARAMETRIC_TYPE && !url.equalsIgnoreCase("parametric")) {
					addToScene();
				}
				finishWallGroup();
				objectType = -1;
				
			
			}
			// The decoded node is built at once, using the position and rotation parsed so far.
			// Those tags must therefore come before parametricdata inside an object.
			if(name.equalsIgnoreCase("parametricdata")) {
				AbstractSceneNode node = encodeParametricData(contents.toString());
				
				// A room-type node replaces the room. It is moved down by its Y size with the box
				// origin at its top, so its top face sits at height 0. Example: a Y size of 0.2
				// gives a translation of (0, -0.2, 0).
				if(objectType == UserData.ROOM_TYPE) {
					float yDim = 0f;
					if(node instanceof CustomizableParametricObject)
					{
						CustomizableParametricObject cpo = (CustomizableParametricObject)node;
						yDim = cpo.getYDim();
					}
					
					TransformObject room = new TransformObject(TransformObject.ObjectType.ROOM);
					room.setName(registerName("Ground"));
					room.getTransform().transform.set(new Mat4(room.getTransform().transform.get())
							.setTranslation_(new Vec3(0f,yDim*-1f,0f)));
					
					legacyInit(node);
					ParametricObject po = ParametricObjectConverter.convert(node);
					
					if(po instanceof POBox)
						((POBox)po).origo.set(POBox.Origo.TOP);
						
					room.addComponent(ParametricObjectComponent.class).setParametricObject(po);
					AddToSceneFactory.setRoom(room);
					
					progress++;
					if(progressUI != null) {
						progressUI.setProgress(progress, objectName);
					}

					// Pushes the new room so the following objects attach to it.
					stack.push(AddToSceneFactory.getRoomTO());
				} else {
				// A Ground node is not built. The skip counter keeps the later CHILD end from
				// unwinding an entry that was never pushed.
				if(node instanceof Ground){
					if(CREATEVersion.DEBUG) {
						System.out.println(getClass().getSimpleName()+" SKIPPING infinite ground box "+objectName);
					}
					infiniteGroundCounter++;

				} else {

					legacyInit(node); 
					ParametricObject po = ParametricObjectConverter.convert(node);
					
					if(po != null)
					{
						TransformObject to = new TransformObject(TransformObject.ObjectType.PARAMETRIC);
						
						objectName = registerName(objectName);
						to.setName(objectName);
						to.addComponent(ParametricObjectComponent.class).setParametricObject(po);

						// Attaches to the current parent, or to the room if the stack is empty.
						// The node is then pushed so it can become a parent.
						if(!stack.isEmpty()) {
							((TransformObject)stack.peek()).addChildObj(to);
						} else {
							AddToSceneFactory.getRoomTO().addChildObj(to);
						}
						/* set transforms, rotations, position and so on ! */
						setTransformations(to, a4d, v3d, yRotation);
						stack.push(to);
					} 
					else
					{
						System.err.println(node.getClass()+" cannot be converted.");
					}
				}
				}
			}

		} catch (Exception e) {
			if(CREATEVersion.DEBUG) {
			System.err.println(" parse xml from file : endElement : "+e.getMessage());
			}
			e.printStackTrace();
		}
	}

	/**
	 * Use this method to for any pre-converter operations on the parametric object.
	 * This is used for objects that have been created before a refactoring took place in
	 * the TransformObject - parametric object relationship. We have to transfer these objects
	 * after the scene graph has been created to make sure all 'reference' objects like spatial sensors
	 * and snap points (which are haInterfaces) have been initialised.
	 * 
	 * This means that the setting of a POInterface field may be called from this method
	 * pre-tasks may be involved such as injecting a ha reference.
	 * 
	 * IMPORTANT !! : All events arriving from the haInterfaces will be disabled until the scene graph has been created. 
	 * A method is being used written in MainViewer that enables inits.
	 * 
	 */
	private void legacyInit(AbstractSceneNode node)
	{
		if (node instanceof CustomizableParametricObject || node instanceof no.zenriro.hvrc.create.util.parametric.ParametricObject) 
		{
			updateParametricObjectColor(node);
			updateParametricLine(node);
			updateImageURL(node);
		} else {
			if(CREATEVersion.DEBUG) {
				System.err.println("ParseXMLFromFile: unrecognised object type");
			}
		}
	}

	private void updateParametricObjectColor(AbstractSceneNode node)
	{
		if(node instanceof CustomizableParametricObject)
		{
			CustomizableParametricObject cpo = (CustomizableParametricObject)node;
			// With no parametricColor element seen yet, the node keeps the colour it was decoded
			// with.
			if(paramtricColor!=null) {
				cpo.setColour(paramtricColor);
			}
		}
	}

	private void updateParametricLine(AbstractSceneNode node)
	{
		if(node instanceof Line) 
		{
			Line l = (Line)node;
			// Uses the points and normal of the most recent lineset element.
			l.setPoints(linePoints, lineNormal);
			l.update();
		}
	}

	/**
	 * Builds the texture URL from the server host, a fixed prefix and the relative path, and
	 * probes it with an HTTP request. On a 404 for a path under "projects/", the project id is
	 * replaced with the current project's.
	 */
	private void updateImageURL(AbstractSceneNode node) {
	
		if(node instanceof TexturedObject) 
		{

			if(!imageURL.equals("")) {

				TexturedObject to = (TexturedObject)node;
				String backslash = "/";
				URL imageURLL = null;
				
				try {

					// Avoids a double slash when the stored path already starts with one.
					if(imageURL.startsWith("/")) {
						backslash = "";
					}

					imageURLL = URLUtils.createURL(Server.getHost()+"CREATE" + backslash + imageURL);
	
					if(imageURLL == null) {
						if(CREATEVersion.DEBUG) {
							System.err.println(" malformed url on TexturedObject");
						}
						imageURL = "";
					} else {

						HttpURLConnection huc = (HttpURLConnection) imageURLL.openConnection();
						int responseCode;
						try {
							// Only the response code is needed, so the connection is closed right
							// after it is read, even if reading fails.
							responseCode = huc.getResponseCode();
						} finally {
							huc.disconnect();
						}

						if(responseCode == 404 && imageURL.indexOf("projects/")>-1) {
							/* we can do some URL magic here to get a new URL to the texture */
							
							try {
								// Example: "projects/p1/tex/a.png" gives sub "p1/tex/a.png" and
								// endPart "/tex/a.png", so the path becomes "/projects/" plus the
								// current id plus "/tex/a.png". A sub with no slash throws and
								// blanks the path.
								String div = "projects/";
								String sub = imageURL.substring(imageURL.indexOf(div) + div.length(), imageURL.length());
								String endPart = sub.substring(sub.indexOf('/'), sub.length());
								imageURL = "/projects/"+ProjectDatabase.getInstance().getCurrentProject().getId()+endPart;
								
								imageURLL = URLUtils.createURL(Server.getHost()+"CREATE" + imageURL);
								if(imageURLL == null) {
									if(CREATEVersion.DEBUG) {
										System.err.println(" malformed url on TexturedObject");
									}
									imageURL = "";
								}
							} catch (Exception e) {
								if(CREATEVersion.DEBUG) {
									System.err.println(" malformed url on TexturedObject");
								}
								imageURL = "";
							}
						}
					}
				} catch (IOException x) {
					if(CREATEVersion.DEBUG) {
						System.err.println(x.getMessage());
					}
					imageURL = "";
				}

				// The last URL built, which may be null, is still set. The stored relative path is
				// blank after any failure above.
				to.setImage(imageURLL, true);
				to.setRelativeVrmlPath(imageURL);
				// Cleared so the next textured object does not take this one's image.
				imageURL = ""; /* reset */
			}
		}
	}

	/**
	 * Writes the rotation and translation into the main transform and puts the Y rotation in the
	 * separate rotation transform.
	 */
	private void setTransformations(TransformObject to, AxisAngle4d a4d, Vector3d v, double Yrot) {
		/* set transforms, rotations, position and so on ! */
		Transform3D anglePosition = to.getTransform().transform.get();
		anglePosition.setRotation(a4d);
		anglePosition.setTranslation(v);
		
		to.getTransform().transform.forceSet(anglePosition);
		
		Transform3D tmp = to.getTransform().rotationTransform.get();
		tmp.rotY(Yrot);
		to.getTransform().rotationTransform.forceSet(tmp);
	}
	
	/**
	 * Legalises the name and registers it, or switches to a generated unique name if it is already
	 * taken. A null name is returned unchanged.
	 */
	private String registerName(String name)
	{
		if(name != null)
		{
			name = UniqueIdFactory.legaliseName(name);
			
			if(!UniqueIdFactory.contains(name))
				UniqueIdFactory.addName(name,true);
			else
				name = UniqueIdFactory.generateUniqueName(name);
		}	
		
		return name;
	}

	/**
	 * Needs an open wall group: peeking an empty wrapper stack throws, and the wall is then
	 * skipped with a message. Only that exception is caught here; other failures reach the calling
	 * SAX callback's catch.
	 */
	private void addWallToScene() {
		try {
			wallName = registerName(wallName);
			wallDefinition = new WallDefinition(wallStartPoint, wallEndPoint);
			wallDefinition.setWallType(wallTypeEnum);
			wallDefinition.setName(wallName);
			wallDefinition.setNewYRotation(yRotation);
			
			
			WallGroupWrapper wgw = (WallGroupWrapper)wallGroupStack.peek();
			((WallGroupWrapper)wallGroupStack.peek()).addWallDefinition(wallDefinition);
		
			TransformObject wall =  AddToSceneFactory.createWall(wgw.getWallGroupTO(), wallDefinition, wallName, -1);
			WallComponent wc = wall.getComponent(WallComponent.class);
			
			wall.hide(!isVisible);
			
			wc.getPoWall().type.set(wallTypeEnum);
			wc.getPoWall().setColour(wallColor);

			/* set any holes that has been parsed */
			
			if(wallHoles != null) {
				/* set the holes */
				Point3f upperLeft = (Point3f)wallHoles.get(WALL_COORDINATE_4);
				Point3f lowerLeft = (Point3f)wallHoles.get(WALL_COORDINATE_5);
				Point3f lowerRight = (Point3f)wallHoles.get(WALL_COORDINATE_6);
				Point3f upperRight = (Point3f)wallHoles.get(WALL_COORDINATE_7);

				wc.getPoWall().hole.get().HOLE_FRONT_UPPER_LEFT.set(upperLeft);
				wc.getPoWall().hole.get().HOLE_FRONT_LOWER_LEFT.set(lowerLeft);
				wc.getPoWall().hole.get().HOLE_FRONT_LOWER_RIGHT.set(lowerRight);
				wc.getPoWall().hole.get().HOLE_FRONT_UPPER_RIGHT.set(upperRight);
	
				// Back hole corners mirror the front ones through the wall's mid-plane by negating
				// z. Example: a front corner (0.5, 2.0, 0.05) gives a back corner (0.5, 2.0,
				// -0.05). All four corners must be present.
				Point3f upperLeft2 = new Point3f(upperLeft);
				upperLeft2.setZ(upperLeft2.z*-1);
				Point3f lowerLeft2 = new Point3f(lowerLeft);
				lowerLeft2.setZ(lowerLeft2.z*-1);
				Point3f lowerRight2 = new Point3f(lowerRight);
				lowerRight2.setZ(lowerRight2.z*-1);
				Point3f upperRight2 = new Point3f(upperRight);
				upperRight2.setZ(upperRight2.z*-1);
			
				wc.getPoWall().hole.get().HOLE_BACK_UPPER_LEFT.set(upperLeft2);
				wc.getPoWall().hole.get().HOLE_BACK_LOWER_LEFT.set(lowerLeft2);
				wc.getPoWall().hole.get().HOLE_BACK_LOWER_RIGHT.set(lowerRight2);
				wc.getPoWall().hole.get().HOLE_BACK_UPPER_RIGHT.set(upperRight2);

				wallHoles = null;
			}

			progress++;
			
			if(progressUI != null) {
				progressUI.setProgress(progress, wallName);
			}
			
			// The wall is pushed so a later popStack, counted by the closing wall tag, removes it.
			stack.push(wall);
			wallGroupCounter++;
			
		} catch (EmptyStackException ese) {
			System.err.println(" empty stack : "+ese.getMessage());
		}
	}

	/**
	 * Close wallgroup - add floors etc
	 */
	private void finishWallGroup() {
		// Copies closed state, thickness and height onto the group component and then rebuilds it,
		// with updateWallGroup last. Every branch pops the wrapper, so the enclosing group, if
		// any, becomes current again.
		try {
			WallGroupWrapper wgw = (WallGroupWrapper)wallGroupStack.peek();
			if(wgw != null) {
				if(wgw.getWallGroupTO() != null) {
					WallGroupComponent wgc = wgw.getWallGroupTO().getComponent(WallGroupComponent.class);
					wgc.setClosedGroup(wgw.isClosed);
					
					/* set wall definition data to wallgroup object manager */
					wgc.thickness.set(wgw.getWallGroupThickness());
					wgc.height.set(wgw.getWallGroupHeight());
					wgc.updateWallGroup();							/* last process */
					wallGroupCounter=0;
					isWallGroupJustHandled = true;
					wgw.setFinished(true);
					wallGroupStack.pop();
				} else {
					wallGroupCounter=0;
					isWallGroupJustHandled = true;
					wallGroupStack.pop();
				}
			} else {
				wallGroupStack.pop();
			}
		} catch (EmptyStackException ese) {
			System.err.println(" empty stack : "+ese.getMessage());
		}
	}

	/**
	 * Checks the data first, then decodes it as UTF-8 with XMLDecoder. A
	 * CustomizableParametricObject result gets the current position as its translation. A result
	 * that is not an AbstractSceneNode throws at the cast.
	 */
	private AbstractSceneNode encodeParametricData(String s) throws Exception {

		checkParametricData(s);
		XMLDecoder d2 = new XMLDecoder( new BufferedInputStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))) ); 
		d2.setExceptionListener(exceptionListener);
		Object result = d2.readObject();
		
		if(result instanceof CustomizableParametricObject) {
			((CustomizableParametricObject)result).setTranslation(v3d);
		} 
		d2.close();
		return (AbstractSceneNode)result;
	}

	/* the decoder builds any class and calls any method that the data names: allow only the
	 * parametric beans and the values they hold, and the calls that the encoder writes */
	private static void checkParametricData(String s) throws Exception {
		// DOCTYPE declarations are rejected before any element is read.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.newSAXParser().parse(new InputSource(new StringReader(s)), new HandlerBase() {
			public void startElement(String name, AttributeList atts) throws SAXException {
				String c = atts.getValue("class");
				String m = atts.getValue("method");
				// Rejects class, method and property elements, any property attribute equal to
				// "class", and any method outside the five listed. A java element may name only
				// XMLDecoder. Every other class attribute must be under the parametric, userdata,
				// vecmath or java3d packages, or be Ground. A rejection throws, so the node is not
				// built.
				if(name.equals("class") || name.equals("method") || name.equals("property") || "class".equals(atts.getValue("property"))
						|| (m != null && !Arrays.asList("getField", "get", "set", "add", "put").contains(m))
						|| (c != null && !(name.equals("java") ? c.equals("java.beans.XMLDecoder") : c.startsWith("no.zenriro.hvrc.create.util.parametric.")
								|| c.equals(Ground.class.getName()) || c.startsWith("no.zenriro.hvrc.create.layouttool.layout.userdata.")
								|| c.startsWith("org.jogamp.vecmath.") || c.startsWith("org.jogamp.java3d.")))) {
					throw new SAXException("parametric data may not use <"+name+"> "+(c != null ? c : "")+" "+(m != null ? m : ""));
				}
			}
		});
	}

	public String getLayoutInfo() {
		return info;
	}

	/**
	 * Appends "/" and the layout id unless the history already ends with that id, so repeated
	 * calls do not add it again. Example: "" becomes "/42", and "/17" becomes "/17/42". Before a
	 * successful load the value is returned unchanged.
	 */
	public String getVersionHistory() {
		if(isLoaded) {
			if(versionHistory.equalsIgnoreCase("")) {
				versionHistory = "/"+layout.getId();
			} else {
				if(!versionHistory.endsWith(layout.getId())) {
					versionHistory+="/"+layout.getId();
				}
			}
		}
		return versionHistory;
	}

	/**
	 * Pops at most stackCount entries and stops quietly on an empty stack; the count always
	 * returns to zero.
	 */
	private void popStack() {
		for(int i = 0; i < stackCount; i++) {
			if(!stack.isEmpty()) {
				stack.pop();
			}
		}
		stackCount = 0;
	}

	/**
	 * Drops the first and last characters, such as the brackets in "(0.5,0.2,1.0)", and reads
	 * comma-separated triples. When there is more than one triple, the last complete one wins.
	 * Fewer than three numbers throws NoSuchElementException, which is not caught here.
	 */
	private Color3f parseColours(String colorString) {

		String colorVal = colorString.substring(1, colorString.length()-1);
		StringTokenizer st;
		Color3f color = new Color3f();

		if(colorVal != null) {
			st = new StringTokenizer(colorVal, ",");

			while(st.hasMoreElements()) {

				try {
					color.set(Float.parseFloat(st.nextToken()),
							Float.parseFloat(st.nextToken()),
							Float.parseFloat(st.nextToken()));
				} catch (NumberFormatException nfe) {
					if(CREATEVersion.DEBUG) {
						System.err.println(nfe.getMessage());
						nfe.printStackTrace();
					}
				}
			}
		}
		return color;
	}

	/**
	 * Reads three space-separated numbers and accepts a decimal comma. Example: "1,5 0 2,25" gives
	 * (1.5, 0, 2.25). Any tokens after the third are ignored.
	 */
	private Point3d parseBBoxValues(String pointString) {

		Point3d point = new Point3d();
		StringTokenizer st = new StringTokenizer(pointString, " ");
		String x2 = st.nextToken();
		String y2 = st.nextToken();
		String z2 = st.nextToken();
		double x = Double.parseDouble(x2.replace(',','.'));
		double y = Double.parseDouble(y2.replace(',','.'));
		double z = Double.parseDouble(z2.replace(',','.'));
		point.x = x;
		point.y = y;
		point.z = z;

		return point;
	}

	/**
	 * Same as parseBBoxValues, but with no comma conversion, so only decimal points parse.
	 */
	private Point3d parsePointValues(String pointString) {

		Point3d point = new Point3d();
		StringTokenizer st = new StringTokenizer(pointString, " ");
		String x2 = st.nextToken();
		String y2 = st.nextToken();
		String z2 = st.nextToken();
		double x = Double.parseDouble(x2);
		double y = Double.parseDouble(y2);
		double z = Double.parseDouble(z2);
		point.x = x;
		point.y = y;
		point.z = z;

		return point;
	}
	/**
	 * Reads an axis x, y, z followed by an angle. Decimal commas are accepted.
	 */
	private void parseViewpointOrientation(String orientationString) {
		StringTokenizer st = new StringTokenizer(orientationString, " ");

		String x2 = st.nextToken();
		String y2 = st.nextToken();
		String z2 = st.nextToken();
		String aD = st.nextToken();

		double x = Double.parseDouble(x2.replace(',', '.'));
		double y = Double.parseDouble(y2.replace(',', '.'));
		double z = Double.parseDouble(z2.replace(',', '.'));
		double aZ = Double.parseDouble(aD.replace(',', '.'));

		viewpointOrientation.x = x;
		viewpointOrientation.y = y;
		viewpointOrientation.z = z;
		viewpointOrientation.angle = aZ;
	}

	private void parseViewpointPosition(String positionString) {
		StringTokenizer st = new StringTokenizer(positionString, " ");
		String x2 = st.nextToken();
		String y2 = st.nextToken();
		String z2 = st.nextToken();
		double x = Double.parseDouble(x2.replace(',', '.'));
		double y = Double.parseDouble(y2.replace(',', '.'));
		double z = Double.parseDouble(z2.replace(',', '.'));

		viewpointPosition.x = x;
		viewpointPosition.y = y;
		viewpointPosition.z = z;
	}

	/**
	 * Turns the axis-angle orientation into a matrix and then into Euler angles. x becomes pitch,
	 * y becomes yaw and z becomes roll. The object is only stored here; the room receives it after
	 * parsing.
	 */
	private void createViewpointData(String title, String description){
		
		Matrix3d m3 = new Matrix3d();
		m3.set(viewpointOrientation);
		
		TransformObject to = new TransformObject(TransformObject.ObjectType.PARAMETRIC);
		
		// A null title gives a null name, because registerName passes null through.
		String name = registerName(title);
		to.setName(name);
		to.addComponent(ViewpointComponent.class);
		
		POViewpoint vp = new POViewpoint();
		
		// Do a second convertion from 3x3 rotation matrix to euler
		Mat4 m4 = new Mat4(new Transform3D(m3,new Vector3d(),1));
		Vec3 euler = m4.getEuler();
		vp.yaw.set(euler.y);
		vp.pitch.set(euler.x);
		vp.roll.set(euler.z);
		
		to.addComponent(ParametricObjectComponent.class).setParametricObject(vp);
		
		to.getTransform().transform.set(new Mat4().setTranslation_(new Vec3(viewpointPosition)));
		
		 // Store annotation information
		AnnotationComponent ac = to.addComponent(AnnotationComponent.class);
		ac.title.set(name);
		ac.description.set(description);
		ac.targetId.set(to.getUUID());
		
		Date d = new Date();
		ac.created.set(d);
		ac.lastModified.set(d);

		/* now add this to the viewpoint holder and deal with it afterwards */
		viewpoints.add(to);
	}

	/**
	 * Create the object to the scene.
	 */
	private void addToScene() {
		// Groups, parametric objects, floors and ceilings are built elsewhere, so nothing happens
		// for them here.
		if(url.equalsIgnoreCase("") ||  url.equalsIgnoreCase("parametric")
				|| objectType == FLOOR_TYPE || objectType == CEILING_TYPE) {
			return;
		}

		// NaN axis components are replaced with 0 so the rotation can still be built.
		if(Double.isNaN(a4d.x)) {
			System.err.println("addToScene(): a4d has invalid X (X NaN)");
			a4d.setX(0);
		}

		if(Double.isNaN(a4d.y)) {
			System.err.println("addToScene(): a4d has invalid Y (Y NaN)");
			a4d.setY(0);
		}
		if(Double.isNaN(a4d.z)) {
			System.err.println("addToScene(): a4d has invalid Z (Z NaN)");
			a4d.setZ(0);
		}
		
		Transform3D anglePosition = new Transform3D();
		anglePosition.setRotation(a4d);
		anglePosition.setTranslation(v3d);
		
		// For files older than 3.2, or with no generator tag, the main transform is
		// right-multiplied by a Y rotation of minus yRotation. The positive angle is set
		// separately as the rotation transform below.
		if(generatorVersion == null || isPreThreeTwoVersion()) {
			Transform3D rotModCorrection = new Transform3D();
			rotModCorrection.rotY(-1*yRotation);
			anglePosition.mul(rotModCorrection);
		}
		
		// Type code 101 creates a room-kind object; any other code creates a regular object.
		TransformObject to = AddToSceneFactory.createObjectFromRelativePath(url, anglePosition, (objectType==101)?TransformObject.ObjectType.ROOM : TransformObject.ObjectType.CR_OBJECT);

		TransformObject group = null;
		if(!stack.isEmpty()) {
		group = (TransformObject)stack.peek();
		}
		if(group == null) {
			group = AddToSceneFactory.getRoomTO();
		}
		
		if(strongLink) {
			to.addComponent(LinkComponent.class);
		}
		
		Transform3D tmp = new Transform3D();
		tmp.rotY(yRotation);
		
		group.addChildObj(to);
		to.setRotationTransform(tmp);
		to.setTransform(anglePosition);
		// Pushed so it can become the parent of a nested child until popStack unwinds it.
		stack.push(to);

		if(progressUI != null) {
			// With no expected count, only the name is reported; otherwise the step counter also
			// advances.
			if(noOfModels == 0) {
				progressUI.setProgress(objectName);
			} else {
				progress++;
				progressUI.setProgress(progress, objectName);
			}
		}
		url = "";   /* reset */
		gridWrapper = null; /* reset */
	}

public int getNoOfModels() {
	return noOfModels;
}
	/**
	 * Attaches to the current parent, or to the room, and is pushed so the children that follow
	 * nest under it.
	 */
	private void createGroupNode() {
		TransformObject to = new TransformObject(TransformObject.ObjectType.GROUP);
		
		objectName = registerName(objectName);
		to.setName(objectName);

		TransformObject group = null;
		if(stack.isEmpty()) {
			group = AddToSceneFactory.getRoomTO();
		} else {
			group = (TransformObject)stack.peek();
		}
		
		group.addChildObj(to);
		setTransformations(to, a4d, v3d, yRotation);
		stack.push(to);
	}
	
	/**
	 * String comparison of major.minor. A missing generator tag counts as older.
	 */
	boolean isPreThreeThree() {
		if(generatorVersion == null) {
			return true;
		}
		return (generatorVersion.compareTo("3.3")<0);
	}
	/**
	 * Reads comma-separated entries of the form name=x y z, for example "4=0.2 1.8 0.05". Only
	 * names 4 to 7 are stored. Entries without "=" are ignored, and non-numeric ones are logged
	 * and skipped.
	 */
	private void parseHoleValues(Hashtable holes, String inputHoles) {
		String holeName, coordinates;
		Point3f point;
		StringTokenizer st = new StringTokenizer(inputHoles, ",");
		while(st.hasMoreElements()) {	
			try {
				String t = st.nextToken();
				int pos = t.lastIndexOf('=');

				if(pos != -1) {
					holeName = t.substring(0, pos);
					coordinates =  t.substring(pos+1, t.length()).trim();
					point = new Point3f(parsePointValues(coordinates));
		
					if(holeName.equalsIgnoreCase("4")) {
						// upper left
						holes.put(WALL_COORDINATE_4, point);
					} 
					if(holeName.equalsIgnoreCase("5")) {
						// lower left
						holes.put(WALL_COORDINATE_5, point);
					} 
					if(holeName.equalsIgnoreCase("6")) {
						// lower right
						holes.put(WALL_COORDINATE_6, point);
					} 
					if(holeName.equalsIgnoreCase("7")) {
						// upper right
						holes.put(WALL_COORDINATE_7, point);
					} 
				}
			} catch (NumberFormatException nfe) {
				System.err.println(nfe.getMessage());
			}
		}
	}
	/**
	 * Sets the enabled flag, colour and depth from the wrapper on the ceiling surface, then pushes
	 * the ceiling so the closing tag's count pops it. Nothing happens before the group object
	 * exists.
	 */
	private void addCeiling() {
		/* ceiling attribute for wallgroups is handled here again */
		try {
			WallGroupWrapper wgw = (WallGroupWrapper)wallGroupStack.peek();
			if(wgw.getWallGroupTO() != null) {
				WallGroupComponent wgc = wgw.getWallGroupTO().getComponent(WallGroupComponent.class);
				/* is there any ceiling defined for this wall group? */
				wgc.setCeiling(wgw.isCeilingEnabled());

				ParametricObjectComponent poc = wgc.getCeilingTO().getComponent(ParametricObjectComponent.class);
				if(poc != null && poc.getParametricObject() instanceof  POSurface) 
				{
					((POSurface)poc.getParametricObject()).setColour(new Color3f(wgw.getCeilingColor()));
					((POSurface)poc.getParametricObject()).thickness.set(wgw.getCeilingHeight());
				}
				
				stack.push(wgc.getCeilingTO());
			}
		} catch (EmptyStackException ese) {
			System.err.println(" empty wallgroup stack : "+ese.getMessage());
		}
	}
	/**
	 * Add this floor to the scenegraph
	 *
	 */
	private void addFloor() {
		
		try {
			
			WallGroupWrapper wgw = (WallGroupWrapper)wallGroupStack.peek();
			
			if(wgw.getWallGroupTO() != null) {
				WallGroupComponent wgc = wgw.getWallGroupTO().getComponent(WallGroupComponent.class);
				/* is there any floor defined for this wall group? */
				wgc.setFloor(wgw.isFloorEnabled());
				
				ParametricObjectComponent poc = wgc.getFloorTO().getComponent(ParametricObjectComponent.class);
				if(poc != null && poc.getParametricObject() instanceof  POSurface) 
				{
					((POSurface)poc.getParametricObject()).setColour(new Color3f(wgw.getFloorColor()));
					((POSurface)poc.getParametricObject()).thickness.set(wgw.getFloorHeight());
				}
				
				stack.push(wgc.getFloorTO());
				
			}
		} catch (EmptyStackException ese) {
			System.err.println(" empty wallgroup stack : "+ese.getMessage());
		}
	}
	/**
	 * Builds the wall group object under the current parent, with the locks, closed flag and
	 * transform parsed so far. The same pre-3.2 Y correction as addToScene is applied. The object
	 * is recorded on the innermost wrapper and pushed as the parent for what follows.
	 */
	private void addWallGroup() {
		try {
			TransformObject group = null;
			if(!stack.isEmpty()) {
				group = (TransformObject)stack.peek();
			} else {
				group = AddToSceneFactory.getRoomTO();
			}
	
			objectName = registerName(objectName);
			TransformObject tmp = WallGroupCreator.createWallGroup(objectName);
			
			WallGroupWrapper wgw = (WallGroupWrapper)wallGroupStack.peek();
			wgw.setIsClosed(wallgroupClosed);
		
			tmp.setPositionLock(positionLock);
			tmp.setRotationLock(rotationLock);
			
			Transform3D anglePosition = new Transform3D();
			anglePosition.setTranslation(v3d);
			anglePosition.setRotation(a4d);
			
			if(generatorVersion == null || isPreThreeTwoVersion()) {
				Transform3D rotModCorrection = new Transform3D();
				rotModCorrection.rotY(-1*yRotation);
				anglePosition.mul(rotModCorrection);
			}
			Transform3D tmp2 = new Transform3D();
			tmp2.rotY(yRotation);

			wgw.setWallGroupTransformObject(tmp);
			
			group.addChildObj(tmp);
			tmp.setRotationTransform(tmp2);
			tmp.setTransform(anglePosition);
			stack.push(tmp);
			
		} catch (EmptyStackException ese) {
			System.err.println(" emptystack "+ese.getMessage());
		}
	}
	
	public String getGeneratorVersion() {
		return generatorVersion;
	}
	Hashtable getRoomHash(){
		return wallHash;
	}

	/**
	 * Example: "3.1" is before "3.2", but "3.2" and "3.3" are not. A missing generator tag counts
	 * as older.
	 */
	private boolean isPreThreeTwoVersion() {
		if(generatorVersion == null) {
			return true;
		}
		return (generatorVersion.compareTo("3.2")<0);
	}
	/**
	 * Holds one wall group's settings until its object exists and until it finishes. Depths
	 * default to 0.1, height to 2.4 and thickness to 0.1. The floor and ceiling flags stay null
	 * until their tags are read.
	 */
	private static class WallGroupWrapper {

		private ArrayList wallDefs;

		private float floorDepth, ceilingDepth, wallHeight, wallThickness;
		private TransformObject wallGroupTO;
		private Boolean floorEnabled, ceilingEnabled;
		private boolean isClosed, isFinished;
		private Color3f floorColor =null, ceilingColor=null;  /* indicate the floor color of this group. */

		WallGroupWrapper() {
			wallDefs = new ArrayList();
			floorDepth = ceilingDepth =0.1f;		/* default values */
			isClosed = isFinished = false;
			wallHeight = 2.4f;
			wallThickness = 0.1f;
		}

		public void addWallDefinition(WallDefinition wd) {
			wallDefs.add(wd);
		}

		public ArrayList getWallDefs() {
			return wallDefs;
		}

		public void setWallDefs(ArrayList wallDefs) {
			this.wallDefs = wallDefs;
		}

		/**
		 * Returns the floor depth, which addFloor uses as the surface thickness.
		 */
		public float getFloorHeight(){
			return floorDepth;
		}
		
		public void setFloorHeight(float h){
			floorDepth = h;
		}
		public float getCeilingHeight(){
			return ceilingDepth;
		}
		public void setCeilingHeight(float h){
			ceilingDepth = h;
		}
		public void setFloorEnabled(boolean floorEnabled){
			this.floorEnabled = floorEnabled;
		}
		public Boolean isFloorEnabled(){
			return floorEnabled;
		}
		public void setCeilingEnabled(boolean ceiling){
			this.ceilingEnabled = ceiling;
		}
		public Boolean isCeilingEnabled(){
			return ceilingEnabled;
		}
		public boolean isIsClosed() {
			return isClosed;
		}
		public void setIsClosed(boolean isClosed) {
			this.isClosed = isClosed;
		}
		public float getWallGroupHeight() {
			return wallHeight;
		}
		public void setWallGroupHeight(float wallHeight) {
			this.wallHeight = wallHeight;
		}
		public float getWallGroupThickness() {
			return wallThickness;
		}
		public void setWallGroupThickness(float wallThickness) {
			this.wallThickness = wallThickness;
		}
		private boolean isFinished() {
			return isFinished;
		}
		private void setFinished(boolean isFinished) {
			this.isFinished = isFinished;
		}
		public Color3f getFloorColor() {
			return floorColor;
		}
		public void setFloorColor(Color3f floorColor) {
			this.floorColor = floorColor;
		}
		public Color3f getCeilingColor() {
			return ceilingColor;
		}
		public void setCeilingColor(Color3f ceilingColor) {
			this.ceilingColor = ceilingColor;
		}

		public void setWallGroupTransformObject(TransformObject tmp) {
			this.wallGroupTO = tmp;
		}

		public TransformObject getWallGroupTO() {
			return wallGroupTO;
		}
	}

}
