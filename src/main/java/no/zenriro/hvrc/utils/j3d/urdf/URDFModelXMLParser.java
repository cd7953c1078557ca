/*
 * Parses the file into a DOM, then walks the direct children of the root element and hands each
 * one to the matching parse method by tag name. The folder of the URDF file is passed down to
 * parseGeometry so that mesh file names resolve through getResourcePath. That method reads the
 * package map, so addPackage calls must come before parseXML for package names to be found.
 * Materials reach the robot's material map through addMaterial, both from top-level tags and from
 * inside visuals. Every unrecognised tag goes through skipped, which logs only when the warnings
 * flag is set.
 */
package no.zenriro.hvrc.utils.j3d.urdf;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.zenriro.hvrc.utils.j3d.urdf.robot.URDFMaterialElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.URDFOriginElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.URDFRobotElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.joint.URDFJointElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.joint.URDFLimitElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFBoxElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFCylinderElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFGeometryElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFLinkElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFMeshElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFSphereElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.link.URDFVisualElement;
import no.zenriro.hvrc.utils.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads the visual part of a URDF robot description (links with their visuals, joints and
 * materials) into the URDF element classes. Collision, inertial and other elements are skipped.
 * Resource names may be "package://name/path" (resolved with the packages added), file URIs or
 * paths relative to the URDF file.
 */
public class URDFModelXMLParser {

	private static final Logger log = Logger.getLogger(URDFModelXMLParser.class.getName());

	/** Log a warning for each element that is skipped. */
	public boolean nonVisualElementsWarnings = false;

	/**
	 * Maps a package name to its root folder; getResourcePath is its only reader.
	 */
	private final Map<String, Path> packages = new HashMap<>();

	public void addPackage(String packageName, Path packagePath) {
		// Adding the same name again replaces the earlier path.
		packages.put(packageName, packagePath);
	}

	public URDFRobotElement parseXML(URI uri) throws IOException {
		Document doc;
		// Parser setup and XML syntax errors are rethrown as IOException, so callers handle a
		// single exception type.
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(uri.toString());
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e.getMessage(), e);
		}
		// The folder holding the URDF file becomes the base for relative resource names;
		// Paths.get(uri) needs a scheme with an installed file system provider, such as file:.
		Path basePath = Paths.get(uri).getParent();
		Element robot = doc.getDocumentElement();
		URDFRobotElement robotElement = new URDFRobotElement(attr(robot, "name"));
		// Children are handled in document order, so links and joints keep their written order in
		// robotElement.elements.
		for (Element e : children(robot)) {
			switch (e.getTagName()) {
				case "link": robotElement.elements.add(parseLink(e, robotElement, basePath)); break;
				case "joint": robotElement.elements.add(parseJoint(e)); break;
				// Top-level materials are not added to elements; they only enter the materials
				// map.
				case "material": addMaterial(robotElement, parseMaterial(e)); break;
				default: skipped(e);
			}
		}
		return robotElement;
	}

	/** The file a resource name in the URDF file refers to. */
	public Path getResourcePath(String resource, Path basePath) {
		if (resource.startsWith("package://")) {
			String rest = resource.substring("package://".length());
			int slash = rest.indexOf('/');
			Path packagePath = packages.get(slash < 0 ? rest : rest.substring(0, slash));
			String inPackage = slash < 0 ? "" : rest.substring(slash + 1);
			// An unknown package name is dropped and only the in-package part is resolved against
			// the URDF folder.
			if (packagePath == null) {
				log.log(Level.WARNING, "Unknown package in {0}, looked for it beside the URDF file", resource);
				return basePath.resolve(inPackage);
			}
			return packagePath.resolve(inPackage);
		}
		if (resource.startsWith("file:")) {
			// file: URIs are used as they are and ignore basePath.
			return Paths.get(URI.create(resource));
		}
		// Relative names resolve against the URDF folder, while resolve returns an absolute path
		// unchanged.
		return basePath.resolve(resource);
	}

	private URDFLinkElement parseLink(Element link, URDFRobotElement robotElement, Path basePath) {
		URDFLinkElement linkElement = new URDFLinkElement(attr(link, "name"));
		for (Element e : children(link)) {
			// A visual is added even when it has no geometry, origin or material, leaving those
			// fields null.
			if (!e.getTagName().equals("visual")) {
				skipped(e);
				continue;
			}
			URDFVisualElement visual = new URDFVisualElement(attr(e, "name"));
			for (Element v : children(e)) {
				switch (v.getTagName()) {
					case "origin": visual.originElement = parseOrigin(v); break;
					case "geometry": visual.geometryElement = parseGeometry(v, basePath); break;
					case "material":
						visual.materialElement = parseMaterial(v);
						// Inline materials are also registered on the robot, so other visuals can
						// refer to them by name.
						addMaterial(robotElement, visual.materialElement);
						break;
					default: skipped(v);
				}
			}
			linkElement.visualElements.add(visual);
		}
		return linkElement;
	}

	private URDFGeometryElement parseGeometry(Element geometry, Path basePath) {
		URDFGeometryElement geometryElement = new URDFGeometryElement();
		// When several shape tags appear, the last one is kept.
		for (Element e : children(geometry)) {
			switch (e.getTagName()) {
				case "box": geometryElement.shapeElement = new URDFBoxElement(doubles(attr(e, "size"))); break;
				case "cylinder": geometryElement.shapeElement = new URDFCylinderElement(attr(e, "radius"), attr(e, "length")); break;
				case "sphere": geometryElement.shapeElement = new URDFSphereElement(attr(e, "radius")); break;
				case "mesh":
					geometryElement.shapeElement = new URDFMeshElement(getResourcePath(attr(e, "filename"), basePath), attr(e, "scale"));
					break;
				default: skipped(e);
			}
		}
		return geometryElement;
	}

	private URDFJointElement parseJoint(Element joint) {
		URDFJointElement jointElement = new URDFJointElement(attr(joint, "name"));
		jointElement.type = attr(joint, "type");
		for (Element e : children(joint)) {
			switch (e.getTagName()) {
				case "parent": jointElement.parent = attr(e, "link"); break;
				case "child": jointElement.child = attr(e, "link"); break;
				case "origin": jointElement.originElement = parseOrigin(e); break;
				// The axis stays null when the xyz attribute is missing or empty.
				case "axis": jointElement.axis = doubles(attr(e, "xyz")); break;
				case "limit":
					URDFLimitElement limit = new URDFLimitElement();
					// Missing limit attributes become 0; a limit with only effort and velocity
					// gets lower and upper both 0.
					limit.lower = number(attr(e, "lower"));
					limit.upper = number(attr(e, "upper"));
					limit.effort = number(attr(e, "effort"));
					limit.velocity = number(attr(e, "velocity"));
					jointElement.limitElement = limit;
					break;
				default: skipped(e);
			}
		}
		return jointElement;
	}

	private URDFOriginElement parseOrigin(Element origin) {
		URDFOriginElement originElement = new URDFOriginElement();
		// A missing or empty xyz or rpy leaves that array null rather than zeros.
		originElement.xyz = doubles(attr(origin, "xyz"));
		originElement.rpy = doubles(attr(origin, "rpy"));
		return originElement;
	}

	private URDFMaterialElement parseMaterial(Element material) {
		URDFMaterialElement materialElement = new URDFMaterialElement();
		materialElement.name = attr(material, "name");
		for (Element e : children(material)) {
			if (e.getTagName().equals("color"))
				materialElement.rgba = doubles(attr(e, "rgba"));
			else if (e.getTagName().equals("texture"))
				materialElement.texture = attr(e, "filename");
			else
				skipped(e);
		}
		return materialElement;
	}

	/** Named materials with a colour or texture can be referred to by name from any visual. */
	private static void addMaterial(URDFRobotElement robotElement, URDFMaterialElement material) {
		// A bare reference such as a material tag with only a name is not stored, so it cannot
		// replace the full definition.
		if (material.name != null && (material.rgba != null || material.texture != null))
			robotElement.materials.put(material.name, material);
	}

	private void skipped(Element e) {
		if (nonVisualElementsWarnings)
			log.log(Level.WARNING, "URDF element <{0}> is not used", e.getTagName());
	}

	private static Iterable<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		// Only element nodes are kept; whitespace text and comments between tags are dropped.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	/** The attribute's value, or null when it is missing. */
	private static String attr(Element e, String name) {
		// Values are trimmed, and a present but empty attribute gives an empty string, not null.
		return e.hasAttribute(name) ? e.getAttribute(name).trim() : null;
	}

	private static double[] doubles(String s) {
		// An empty string also gives null, so callers see one value for both missing and empty.
		return s == null || s.isEmpty() ? null : XMLUtils.toDoubles(s);
	}

	private static double number(String s) {
		// Non-numeric text makes parseDouble throw NumberFormatException, which is unchecked and
		// leaves parseXML.
		return s == null ? 0 : Double.parseDouble(s);
	}
}
