/*
 * Reads an XML scene description into an SDFFormat tree using the JDK DOM parser. parseXML builds
 * the document, records the version of the first <sdf> element, then passes the first <world> and
 * the first top-level <model> to parse methods that descend from model to link, to visual and
 * collision, and on to geometry. Each of these methods creates its own SDF* object and fills its
 * public lists and fields. Child lookup mostly goes through getChildrenWithTagName, which sees
 * only direct children, while some leaf values use getElementsByTagName and so match at any depth.
 * The class holds no state, and a malformed number, or a missing <size>, <radius>, <length> or
 * <normal> inside a shape, ends in an unchecked exception.
 */
package no.zenriro.hvrc.utils.j3d.sdf;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.Include;
import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.SDFBox;
import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.SDFCapsule;
import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.SDFCollision;
import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.SDFCone;
import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.SDFCylinder;
import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.SDFGeometry;
import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.SDFLink;
import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.SDFMaterial;
import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.SDFMesh;
import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.SDFModel;
import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.SDFPlane;
import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.SDFSensor;
import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.SDFSphere;
import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.SDFVisual;
import no.zenriro.hvrc.utils.j3d.sdf.SDFFormat.SDFWorld;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Has no fields, so each parse method depends only on the element it is given and calls never
 * affect one another; one instance can parse any number of files.
 */
public class SDFXMLParser {
    
    
    /**
     * Parse XML from an SDF file
     * 
     * @param uri
     */
    public SDFFormat parseXML(URI uri) {
        // Stays null until an <sdf> element is found. On a checked parse error the method returns
        // whatever was built so far, so callers get null or a partly filled result instead of an
        // exception.
        SDFFormat sdf = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        
        DocumentBuilder db;
        // If the factory's parser does not recognise one of these feature names, setFeature throws
        // ParserConfigurationException, which reaches the catch below and leaves sdf null.
        try {
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Entity references are kept as their own nodes in the tree instead of being replaced
            // by their replacement text.
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
            // The URI is handed over as a string, so the parser opens it through the JDK's own URL
            // handling, and any scheme the JDK can open works here.
            Document doc = db.parse(uri.toString());
            // Merging adjacent text nodes keeps the child lists walked by getChildrenWithTagName
            // free of split text fragments.
            doc.getDocumentElement().normalize();
        
            // Starting from the root, find the first "sdf" element
            NodeList sdfNodeList = doc.getElementsByTagName("sdf");
            // getElementsByTagName searches the whole tree, so an <sdf> nested anywhere is
            // accepted, not only at the root. With none, null is returned before any object is
            // built.
            if ((sdfNodeList == null) || (sdfNodeList.getLength() == 0)) {
                return sdf;
            }
            // Only the first <sdf> is read for its version. The <world> lookup below still
            // searches the whole document, not just this element.
            Element sdfElement = (Element)sdfNodeList.item(0);
            String version = sdfElement.getAttribute("version");
            System.out.println("version = " + version);
            sdf = new SDFFormat(version);
            
            // Look for <world> first.
            NodeList worldNodeList = doc.getElementsByTagName("world");
            // Only the first <world> found anywhere in the document is parsed. Its models are
            // filled in before its include URIs are added.
            if (worldNodeList.getLength() > 0) {
                Element worldElement = (Element)worldNodeList.item(0);
                SDFWorld world = parseWorldElement(worldElement);
                sdf.worlds.add(world);
                
                // Check for any includes
                List<Element> include = getChildrenWithTagName(worldElement, "include");
                if (include != null) {
                    for (int i = 0; i < include.size(); i++) {
                        // Here <uri> is matched at any depth inside the include, and each match
                        // becomes its own Include, so an <include> with two <uri> elements adds
                        // two entries.
                        NodeList uriList = include.get(i).getElementsByTagName("uri");
                        for (int j = 0; j < uriList.getLength(); j++) {
                            String uriS = ((Element)uriList.item(j)).getTextContent();
                            world.include.add(new Include(uriS));
                        }
                    }
                }
            }
                    
            // Look for top level <model>
            List<Element> modelNodeList = getChildrenWithTagName(sdfElement, "model");
            if (!modelNodeList.isEmpty()) {
                // Any top-level models after the first are ignored.
                sdf.model = parseModelElement(modelNodeList.get(0));
            }            
        } catch (SAXException | IOException | ParserConfigurationException e) {
            Logger.getLogger(SDFLoader.class.getName()).log(Level.SEVERE, null, e);
        }
        return sdf;
    }
    
    /**
     * Parse a <world> element
     * 
     * @param worldNode
     */
    private SDFWorld parseWorldElement(Element worldNode) {
        // getAttribute returns an empty string, not null, when the attribute is absent, so an
        // unnamed world still gets a non-null name.
        String worldName = worldNode.getAttribute("name");
        System.out.println("worldName = " + worldName);
        SDFWorld world = new SDFWorld(worldName);
        // Only direct <model> children are read here. Models nested deeper are reached through
        // parseModelElement's own recursion.
        List<Element> modelNodeList = getChildrenWithTagName(worldNode, "model");
        
        System.out.println("Num model nodes: " + modelNodeList.size());
        for (int i = 0; i < modelNodeList.size(); i++) {
            if (modelNodeList.get(i) instanceof Element) {
                Element node = modelNodeList.get(i);
                SDFModel model = parseModelElement(node);
                world.models.add(model);
            }
        }
        return world;
    }

    /**
     * Parse a <model> element
     * 
     * @param modelNode
     * @return 
     */
    private SDFModel parseModelElement(Element modelNode) {
        // Models are parsed depth-first: first links with their sensors, then nested <model>
        // children by recursion, then includes. A sub-model is therefore complete before it is
        // added to model.models.
        String modelName = modelNode.getAttribute("name");
        SDFModel model = new SDFModel(modelName);
        
        // Get model pose
        List<Element> poseNodeList = getChildrenWithTagName(modelNode, "pose");
        if (poseNodeList != null && !poseNodeList.isEmpty()) {
            model.pose = parsePoseElement(poseNodeList.get(0));
        }
        
        // Look for any <link> sub-elements in the <model> node
        List<Element> linkElementList = getChildrenWithTagName(modelNode, "link");
        for (int i = 0; i < linkElementList.size(); i++) {
            
            // Process <link> element
            Element linkElement = linkElementList.get(i);
            SDFLink link = parseLinkElement(linkElement);
            model.links.add(link);
            
            // Process any sensors attached to this <link>
            List<Element> sensorElementList = getChildrenWithTagName(linkElement, "sensor");
            for (int j = 0; j < sensorElementList.size(); j++) {
                Element sensorElement = sensorElementList.get(j);
                String sensorNodeName = sensorElement.getAttribute("name");
                String sensorNodeType = sensorElement.getAttribute("type");
                // A sensor without <topic> gets a null topic. With several, only the first direct
                // <topic> child is read, and its text is kept as written, surrounding whitespace
                // included.
                List<Element> topicElementList = getChildrenWithTagName(sensorElement, "topic");
                String sensorTopic = null;
                if (!topicElementList.isEmpty()) {
                    sensorTopic = topicElementList.get(0).getTextContent();
                }
                SDFSensor sensor = new SDFSensor(sensorNodeName, sensorNodeType, sensorTopic);
                link.sensors.add(sensor);
            }
        }
        
        // Find any sub-model
        List<Element> modelList = getChildrenWithTagName(modelNode, "model");
        // The recursion has no depth limit, and each nesting level of <model> adds one stack
        // frame.
        for (int i = 0; i < modelList.size(); i++) {
            SDFModel subModel = parseModelElement(modelList.get(i));
            model.models.add(subModel);
        }
        
        // Find any include
        List<Element> includeList = getChildrenWithTagName(modelNode, "include");
        // Each <include> is assigned to the same field, so after the loop model.include holds the
        // result for the last <include>. That result is null if that element has no direct <uri>
        // child.
        for (int i = 0; i < includeList.size(); i++) {
            model.include = parseIncludeElement(includeList.get(i));
        }
        
        return model;
    }
    
    /**
     * Parse <link> element
     * 
     * @param linkNode
     */
    private SDFLink parseLinkElement(Element linkNode) {
        // Reads the name, the first pose, the visuals and the collisions. Sensors are added
        // afterwards by parseModelElement.
        String linkName = linkNode.getAttribute("name");
        SDFLink link = new SDFLink(linkName);
        
        // Link pose
        List<Element> poseNodeList = getChildrenWithTagName(linkNode, "pose");
        if (poseNodeList != null && !poseNodeList.isEmpty()) {
            link.pose = parsePoseElement(poseNodeList.get(0));
        }
        
        // Look for <visual> nodes
        List<Element> visualNodeList = getChildrenWithTagName(linkNode, "visual");
        // Visuals and collisions each keep their document order in their own list.
        for (int i = 0; i < visualNodeList.size(); i++) {
            SDFVisual visual = parseVisualElement(visualNodeList.get(i));
            link.visuals.add(visual);
        }
        
        // Look for <collision> nodes
        List<Element> collisionNodeList = getChildrenWithTagName(linkNode, "collision");
        for (int i = 0; i < collisionNodeList.size(); i++) {
            SDFCollision collision = parseCollisionElement(collisionNodeList.get(i));
            link.collisions.add(collision);
        }
        
        return link;
    }
    
    /**
     * Parse <visual> element
     * 
     * @param visualNode
     */
    private SDFVisual parseVisualElement(Element visualNode) {
        String visualName = visualNode.getAttribute("name");
        SDFVisual visual = new SDFVisual(visualName);
        
        // Visual pose
        List<Element> poseNodeList = getChildrenWithTagName(visualNode, "pose");
        if (poseNodeList != null && !poseNodeList.isEmpty()) {
            visual.pose = parsePoseElement(poseNodeList.get(0));
        }
        
        // Look for <material> elements, if any
        List<Element> materialNodeList = getChildrenWithTagName(visualNode, "material");
        // Only direct <material> children are considered. A visual without one leaves
        // visual.material untouched.
        if (!materialNodeList.isEmpty()) {
            SDFMaterial material = new SDFMaterial();
            
            // Only the first <material> element is used
            Element materialNode = materialNodeList.get(0);
            
            // Diffuse color
            if (materialNode.getElementsByTagName("diffuse").getLength() > 0) {
                String diffuseS = ((Element)materialNode.getElementsByTagName("diffuse").item(0)).getTextContent();
                // The text needs at least four whitespace-separated numbers (r g b a), and extra
                // values are ignored. It is trimmed first, so surrounding whitespace is allowed.
                String[] entries = diffuseS.trim().split("\\s+");
                // Example: text " 0.8 0.2 0.2 1 " trims and splits into four entries, so diffuse
                // becomes {0.8, 0.2, 0.2, 1.0}. With only three entries, entries[3] throws
                // ArrayIndexOutOfBoundsException.
                material.diffuse = new float[] {
                    Float.parseFloat(entries[0]),
                    Float.parseFloat(entries[1]),
                    Float.parseFloat(entries[2]),
                    Float.parseFloat(entries[3])
                };
            }
            
            // Ambient color
            if (materialNode.getElementsByTagName("ambient").getLength() > 0) {
                String ambientS = ((Element)materialNode.getElementsByTagName("ambient").item(0)).getTextContent();
                // Ambient takes only the first three numbers, so for "0.1 0.1 0.1 1" the fourth
                // value is dropped. Fewer than three numbers throws.
                String[] entries = ambientS.trim().split("\\s+");
                material.ambient = new float[] {
                    Float.parseFloat(entries[0]),
                    Float.parseFloat(entries[1]),
                    Float.parseFloat(entries[2])
                };
            }
            
            // The material is attached even if neither color element was present. In that case
            // diffuse and ambient stay as the SDFMaterial constructor left them.
            visual.material = material;
        }
        
        // Look for <geometry> elements, if any
        List<Element> geometryNodeList = getChildrenWithTagName(visualNode, "geometry");
        // Only the first direct <geometry> child is parsed. Without one, visual.geometry is left
        // unset by this method.
        if (!geometryNodeList.isEmpty()) {
            // For now, there should be only one attached <geometry> element
            SDFGeometry geometry = parseGeometryElement(geometryNodeList.get(0));

            visual.geometry = geometry;
        }
        return visual;
    }
    
    /**
     * Works like parseVisualElement for a <collision>: it reads only the name, the first pose and
     * the first <geometry>, and no material.
     */
    private SDFCollision parseCollisionElement(Element collisionNode) {
        String collisionName = collisionNode.getAttribute("name");
        SDFCollision collision = new SDFCollision(collisionName);
        
        // Collision pose
        List<Element> poseNodeList = getChildrenWithTagName(collisionNode, "pose");
        if (poseNodeList != null && !poseNodeList.isEmpty()) {
            collision.pose = parsePoseElement(poseNodeList.get(0));
        }
        
        // Look for <geometry> elements, if any
        List<Element> geometryNodeList = getChildrenWithTagName(collisionNode, "geometry");
        if (!geometryNodeList.isEmpty()) {
            // For now, there should be only one attached <geometry> element
            SDFGeometry geometry = parseGeometryElement(geometryNodeList.get(0));

            collision.geometry = geometry;
        }
        
        return collision;
    }
    
    /**
     * Parse <geometry> element
     * 
     * @param geometryNode
     * @return 
     */
    private SDFGeometry parseGeometryElement(Element geometryNode) {
        // Each shape kind goes into its own list. A <geometry> with several shape children, of the
        // same kind or of different kinds, therefore yields several entries.
        SDFGeometry geometry = new SDFGeometry();
        
        // Get <mesh> elements
        List<Element> meshElements = getChildrenWithTagName(geometryNode, "mesh");
        for (int i = 0; i < meshElements.size(); i++) {
            
            // Mesh uri
            Element meshElelet = meshElements.get(i);
            
            // Get the uri element(s)
            List<Element> uriElements = getChildrenWithTagName(meshElelet, "uri");
            
            // Get the scale element(s), if any
            List<Element> scaleElements = getChildrenWithTagName(meshElelet, "scale");
            
            // There may be more than one uri
            for (int j = 0; j < uriElements.size(); j++) {
                // Every <uri> child makes a separate mesh. Each mesh gets the values of the first
                // <scale> child, in a new array per mesh, so changing one mesh's scale does not
                // touch the others.
                String meshUriS = uriElements.get(j).getTextContent();
                SDFMesh mesh = new SDFMesh(meshUriS);
                // Without <scale>, mesh.scale is left as the SDFMesh constructor set it. Example:
                // "0.001 0.001 0.001" gives {0.001, 0.001, 0.001}.
                if (!scaleElements.isEmpty()) {
                    Element scaleNode = scaleElements.get(0);
                    String scaleS = scaleNode.getTextContent();
                    // A scale needs at least three numbers, x y z.
                    String[] entries = scaleS.trim().split("\\s+");
                    mesh.scale = new float[] {
                        Float.parseFloat(entries[0]),
                        Float.parseFloat(entries[1]),
                        Float.parseFloat(entries[2])
                    };
                }
                geometry.meshes.add(mesh);
            }
        }

        // Get <box> elements
        List<Element> boxElements = getChildrenWithTagName(geometryNode, "box");
        for (int i = 0; i < boxElements.size(); i++) {

            // Get the size element. There should be only one.
            Element sizeElement = (Element)boxElements.get(i).getElementsByTagName("size").item(0);
            // <size> is searched at any depth under the box. If there is none, item(0) returns
            // null and this call throws NullPointerException.
            String size = sizeElement.getTextContent();
            String[] entries = size.trim().split("\\s+");
            // Example: "1 2 0.5" gives {1.0, 2.0, 0.5}. A fourth value is ignored, and fewer than
            // three throws.
            float[] xyz = new float[] {
                Float.parseFloat(entries[0]),
                Float.parseFloat(entries[1]),
                Float.parseFloat(entries[2])
            };
            SDFBox box = new SDFBox(xyz);
            geometry.boxes.add(box);
        }
        
        // Get <cylinder> elements
        List<Element> cylinderElements = getChildrenWithTagName(geometryNode, "cylinder");
        for (int i = 0; i < cylinderElements.size(); i++) {

            // Get the cylinder element
            Element cylinderElement = cylinderElements.get(i);
            
            // Radius
            Element radiusElement = (Element)cylinderElement.getElementsByTagName("radius").item(0);
            // The value comes from the first matching descendant of the cylinder. Float.parseFloat
            // trims surrounding whitespace itself, so no trim is needed here, but blank text
            // throws NumberFormatException.
            float radiusF = Float.parseFloat(radiusElement.getTextContent());

            // Length
            Element lengthElement = (Element)cylinderElement.getElementsByTagName("length").item(0);
            float lengthF = Float.parseFloat(lengthElement.getTextContent());

            SDFCylinder cylder = new SDFCylinder(radiusF, lengthF);
            geometry.cylinders.add(cylder);
        }
        
        // Get <plane> elements
        List<Element> planeElements = getChildrenWithTagName(geometryNode, "plane");
        for (int i = 0; i < planeElements.size(); i++) {
            Element planeNode = planeElements.get(i);
            // The normal needs three numbers and the size two. For example, "0 0 1" and "100 100"
            // give normal {0, 0, 1} and size {100, 100}. Both elements must exist, or a null
            // element throws.
            String normalS = ((Element)planeNode.getElementsByTagName("normal").item(0)).getTextContent();
            String[] entries = normalS.trim().split("\\s+");
            float[] normal = {
                Float.parseFloat(entries[0]),
                Float.parseFloat(entries[1]),
                Float.parseFloat(entries[2])
            };
            String sizeS = ((Element)planeNode.getElementsByTagName("size").item(0)).getTextContent();
            entries = sizeS.trim().split("\\s+");
            float[] size = {
                Float.parseFloat(entries[0]),
                Float.parseFloat(entries[1])
            };
            
            SDFPlane plane = new SDFPlane(normal, size);
            geometry.planes.add(plane);
        }
        
        // Get <sphere> elements
        List<Element> sphereElements = getChildrenWithTagName(geometryNode, "sphere");
        for (int i = 0; i < sphereElements.size(); i++) {
            Element sphereNode = sphereElements.get(i);
            String radiusS = ((Element)sphereNode.getElementsByTagName("radius").item(0)).getTextContent();
            // The sphere radius is parsed straight from the text, relying on parseFloat's own
            // whitespace trimming, as for cylinders.
            SDFSphere sphere = new SDFSphere(Float.parseFloat(radiusS));
            geometry.spheres.add(sphere);
        }
        
        // Get <cone> elements
        List<Element> coneElements = getChildrenWithTagName(geometryNode, "cone");
        if (coneElements.isEmpty()) {
        }
        else {
            // Cones are read exactly like cylinders, from the first <radius> and <length> found at
            // any depth under each cone.
            for (int i = 0; i < coneElements.size(); i++) {
                Element coneElement = coneElements.get(i);

                // Radius
                Element radiusElement = (Element)coneElement.getElementsByTagName("radius").item(0);
                float radiusF = Float.parseFloat(radiusElement.getTextContent());

                // Length
                Element lengthElement = (Element)coneElement.getElementsByTagName("length").item(0);
                float lengthF = Float.parseFloat(lengthElement.getTextContent());

                SDFCone cone = new SDFCone(radiusF, lengthF);
                geometry.cones.add(cone);
            }
        }
        
        // Get <capsule> elements
        List<Element> capsuleElements = getChildrenWithTagName(geometryNode, "capsule");
        if (capsuleElements.isEmpty()) {
        }
        else {
            // Capsules follow the same radius and length reading as cones and cylinders, and each
            // one needs both elements.
            for (int i = 0; i < capsuleElements.size(); i++) {
                Element capsuleElement = capsuleElements.get(i);

                // Radius
                Element radiusElement = (Element)capsuleElement.getElementsByTagName("radius").item(0);
                float radiusF = Float.parseFloat(radiusElement.getTextContent());

                // Length
                Element lengthElement = (Element)capsuleElement.getElementsByTagName("length").item(0);
                float lengthF = Float.parseFloat(lengthElement.getTextContent());

                SDFCapsule capsule = new SDFCapsule(radiusF, lengthF);
                geometry.capsules.add(capsule);
            }
        }
        
        // These shape kinds are only reported on standard error and produce no objects. The
        // returned geometry holds just the supported shapes, possibly none.
        List<Element> ellipsoidElements = getChildrenWithTagName(geometryNode, "ellipsoid");
        if (!ellipsoidElements.isEmpty()) {
            System.err.println("WARNING: Ellipsoid geometry not implemented");
        }
        
        List<Element> heightmapElements = getChildrenWithTagName(geometryNode, "heightmap");
        if (!heightmapElements.isEmpty()) {
            System.err.println("WARNING: heightMap geometry not implemented");
        }
        
        List<Element> imageElements = getChildrenWithTagName(geometryNode, "image");
        if (!imageElements.isEmpty()) {
            System.err.println("WARNING: Image geometry not implemented");
        }
        
        List<Element> polylineElements = getChildrenWithTagName(geometryNode, "polyline");
        if (!polylineElements.isEmpty()) {
            System.err.println("WARNING: polyline geometry not implemented");
        }
        return geometry;
    }
    
    /**
     * Find the children of a given node which matches a given tag name
     * 
     * @param node
     * @param tagName
     * @return 
     */
    private List<Element> getChildrenWithTagName(Element node, String tagName) {
        // Walks only the immediate child nodes, skipping text and comment nodes, and compares the
        // tag name exactly, so letter case and any namespace prefix must match too. It never
        // returns null: an empty list means no match, which the callers' loops and isEmpty checks
        // rely on.
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            Node childNode = node.getChildNodes().item(i);
            if ((childNode instanceof Element) && ((Element)childNode).getTagName().equals(tagName)) {
                elements.add((Element)childNode);
            }
        }
        return elements;
    }

    /**
     * Parse XML for a pose: x y z roll pitch yaw Spaces between values are in
     * the XML.
     *
     * @param poseNode <pose> node
     * @return Pose of the element in SDF
     */
    private double[] parsePoseElement(Element poseNode) {
        // Any count of numbers is accepted. "1 2 3 0 0 1.57" gives a six-element array, while "1 2
        // 3" gives three, so users of a pose must check its length before reading roll, pitch or
        // yaw. Empty text splits into one empty string, and Double.parseDouble throws on it.
        String poseString = poseNode.getTextContent();
        return Arrays.stream(poseString.trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
    }
    
    /**
     * Returns null when the <include> has no direct <uri> child. Otherwise it wraps the text of
     * the first <uri> as written, without trimming.
     */
    private Include parseIncludeElement(Element includeNode) {
        Include include = null;
        List<Element> uriList = getChildrenWithTagName(includeNode, "uri");
        if (!uriList.isEmpty()) {
            String uriS = uriList.get(0).getTextContent();
            System.out.println("uriS = " + uriS);
            include = new Include(uriS);
        }
        return include;
    }
    
    /**
     * MAIN
     * @param args 
     */
    public static void main(String[] args) {
        // Parses one fixed local file if it exists and discards the result. Only the printed
        // version, names and counts, plus any logged error, show what was read.
        SDFXMLParser parser = new SDFXMLParser();
        File xmlFile = new File("F:/apsdev/gazebo/reactor_room/reactor_room.world");
        if (xmlFile.exists()) {
            parser.parseXML(xmlFile.toURI());
        }
    }
}
