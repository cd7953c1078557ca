/*
 * Serializes a parsed SDFFormat tree back into SDF XML, either as an indented string or as a file
 * on disk. Both public entry points first call createXMLDocument, which builds a DOM with an sdf
 * root carrying the version and one world element per world, each holding its lights and then its
 * models. insertModelXML walks each model's links, their visuals and collisions, hands every
 * geometry to createGeometryElement, and recurses into nested models. A null SDFFormat, a parser
 * configuration failure or a transform failure is logged and reported as null or false rather than
 * thrown.
 */
package no.zenriro.hvrc.utils.j3d.sdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Has no fields, so an instance can be reused for any number of conversions; every call creates
 * its own factories, document and transformer.
 */
public class SDFXMLBuilder {
    /**
     * Builds an XML String based on the information contained within the parsed SDF content.
     * If the specified SDFFormat is null or cannot be transformed, then null is returned.
     *
     * @param sdf SDF content.
     * @return An XML String containing the SDF information,
     * or null if the SDF content is null or cannot be transformed.
     */
    public String buildXML(SDFFormat sdf) {
        // Stays null when no document was built or the transform throws, and that null is what the
        // caller receives.
        String xml = null;
        Document document = createXMLDocument(sdf);
        if (document != null) {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();

            try {
                Transformer transformer = transformerFactory.newTransformer();
                // INDENT only asks for line breaks between elements; the indentation width is left
                // to the transformer's own setting.
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // Because the output goes to a StringWriter, ENCODING only sets the encoding named
                // in the XML declaration; the returned String is plain Java characters.
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                StringWriter stringWriter = new StringWriter();
                StreamResult streamResult = new StreamResult(stringWriter);
                DOMSource domSource = new DOMSource(document);
                transformer.transform(domSource, streamResult);
                xml = stringWriter.getBuffer().toString();
            } catch (TransformerException ex) {
                // Logged at SEVERE with no message; xml is still null here, so a failed transform
                // looks the same to the caller as null input.
                Logger.getLogger(SDFXMLBuilder.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return xml;
    }

    /**
     * Creates an SDF file.
     * If the specified SDFFormat is null, then no file is created.
     *
     * @param sdf  SDF content.
     * @param file File of the new SDF file.
     * @return true if an SDF file was created,
     * or false if the SDF content is null or writing the file failed.
     */
    public boolean toXMLFile(SDFFormat sdf, File file) {
        // Becomes true only after the transform and the closing of the stream have both finished
        // without an exception.
        boolean result = false;
        Document document = createXMLDocument(sdf);
        if (document != null) {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            try {
                Transformer transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                // Opening the stream creates or truncates the file, so a later transform failure
                // can leave it empty or partly written. An IOException from opening, such as a
                // missing parent directory, or from the automatic close skips the assignment below
                // and leaves result false.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    StreamResult streamResult = new StreamResult(fos);
                    DOMSource domSource = new DOMSource(document);
                    transformer.transform(domSource, streamResult);
                }
                result = true;
            } catch (TransformerException | IOException ex) {
                Logger.getLogger(SDFXMLBuilder.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }

    /**
     * Creates an XML Document based on the information contained within the parsed SDF content.
     * If the specified SDFFormat is null, then null is returned.
     *
     * @param sdf SDF content.
     * @return An XML Document containing the SDF information,
     * or null if the SDF content is null or no document could be created.
     */
    private Document createXMLDocument(SDFFormat sdf) {
        Document document = null;
        // Null input skips all building, so the method returns null and both callers stop before
        // creating a transformer.
        if (sdf != null) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                // newDocument is effectively final, which lets the world, light and model lambdas
                // below capture it and create their elements in the same document.
                Document newDocument = documentBuilder.newDocument();
                Element sdfElement = newDocument.createElement("sdf");
                sdfElement.setAttribute("version", sdf.version);
                newDocument.appendChild(sdfElement);
                // Worlds are appended in list order. Inside each world every light element is
                // appended before any model element, whatever the relative order of the two lists.
                sdf.worlds.forEach(world -> {
                    Element worldElement = newDocument.createElement("world");
                    worldElement.setAttribute("name", world.name);
                    sdfElement.appendChild(worldElement);

                    world.lights.forEach((light) -> insertLightXML(light, worldElement, newDocument));
                    world.models.forEach((model) -> insertModelXML(model, worldElement, newDocument));
                });
                // Assigned only once the whole tree is built; if newDocumentBuilder throws,
                // document stays null.
                document = newDocument;
            } catch (ParserConfigurationException ex) {
                Logger.getLogger(SDFXMLBuilder.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return document;
    }

    /**
     * Appends one light element to the given parent. Name and type become attributes, and pose,
     * diffuse, specular and direction are each added as a child only when their array is non-null,
     * always in that order.
     */
    private void insertLightXML(SDFFormat.SDFLight light, Element element, Document doc) {
        Element lightElement = doc.createElement("light");
        lightElement.setAttribute("name", light.name);
        lightElement.setAttribute("type", light.type);

        if (light.pose != null) {
            Element pose = doc.createElement("pose");
            // The array values are joined by single spaces, so three values a, b and c become the
            // text "a b c"; an empty array gives an element with empty text.
            pose.setTextContent(Arrays.stream(light.pose).mapToObj(String::valueOf).collect(Collectors.joining(" ")));
            lightElement.appendChild(pose);
        }
        if (light.diffuse != null) {
            Element diffuse = doc.createElement("diffuse");
            diffuse.setTextContent(Arrays.stream(light.diffuse).mapToObj(String::valueOf).collect(Collectors.joining(" ")));
            lightElement.appendChild(diffuse);
        }
        if (light.specular != null) {
            Element specular = doc.createElement("specular");
            specular.setTextContent(Arrays.stream(light.specular).mapToObj(String::valueOf).collect(Collectors.joining(" ")));
            lightElement.appendChild(specular);
        }
        if (light.direction != null) {
            Element direction = doc.createElement("direction");
            direction.setTextContent(Arrays.stream(light.direction).mapToObj(String::valueOf).collect(Collectors.joining(" ")));
            lightElement.appendChild(direction);
        }
        element.appendChild(lightElement);
    }

    /**
     * Appends one model element to the given parent, which is a world element or, for nested
     * models, another model element. Children are written as static, the optional pose, every
     * link, and then every nested model.
     */
    private void insertModelXML(SDFFormat.SDFModel model, Element element, Document doc) {
        Element modelElement = doc.createElement("model");
        modelElement.setAttribute("name", model.name);

        // static is written for every model, as the text "true" or "false", unlike the optional
        // pose below.
        Element isStatic = doc.createElement("static");
        isStatic.setTextContent(Boolean.toString(model.isStatic));
        modelElement.appendChild(isStatic);

        if (model.pose != null) {
            Element pose = doc.createElement("pose");
            pose.setTextContent(Arrays.stream(model.pose).mapToObj(String::valueOf).collect(Collectors.joining(" ")));
            modelElement.appendChild(pose);
        }
        // Each link carries its name attribute, an optional pose, then all visuals followed by all
        // collisions.
        model.links.forEach(link -> {
            Element linkElement = doc.createElement("link");
            linkElement.setAttribute("name", link.name);
            if (link.pose != null) {
                Element linkPose = doc.createElement("pose");
                linkPose.setTextContent(Arrays.stream(link.pose).mapToObj(String::valueOf).collect(Collectors.joining(" ")));
                linkElement.appendChild(linkPose);
            }
            link.visuals.forEach(vis -> {
                Element visualElement = doc.createElement("visual");
                visualElement.setAttribute("name", vis.name);
                if (vis.pose != null) {
                    Element visualPose = doc.createElement("pose");
                    visualPose.setTextContent(Arrays.stream(vis.pose).mapToObj(String::valueOf).collect(Collectors.joining(" ")));
                    visualElement.appendChild(visualPose);
                }
                // A material element is added whenever material is non-null, even if both diffuse
                // and ambient are null, in which case it is empty.
                if (vis.material != null) {
                    Element materialEl = doc.createElement("material");
                    if (vis.material.diffuse != null) {
                        Element diffuseEl = doc.createElement("diffuse");
                        // Each entry is read through mapToDouble before printing, so whole numbers
                        // gain a decimal part: entries 1, 0.5, 0 and 1 become "1.0 0.5 0.0 1.0".
                        diffuseEl.setTextContent(IntStream.range(0, vis.material.diffuse.length).mapToDouble(i -> vis.material.diffuse[i]).mapToObj(String::valueOf).collect(Collectors.joining(" ")));
                        materialEl.appendChild(diffuseEl);
                    }
                    if (vis.material.ambient != null) {
                        Element ambientEl = doc.createElement("ambient");
                        ambientEl.setTextContent(IntStream.range(0, vis.material.ambient.length).mapToDouble(i -> vis.material.ambient[i]).mapToObj(String::valueOf).collect(Collectors.joining(" ")));
                        materialEl.appendChild(ambientEl);
                    }
                    visualElement.appendChild(materialEl);
                }
                if (vis.geometry != null) {
                    // Visuals and collisions share createGeometryElement, so both produce the same
                    // geometry layout.
                    Element geometryEl = createGeometryElement(vis.geometry, doc);
                    visualElement.appendChild(geometryEl);
                }
                linkElement.appendChild(visualElement);
            });
            link.collisions.forEach(col -> {
                Element collisionElement = doc.createElement("collision");
                collisionElement.setAttribute("name", col.name);
                if (col.pose != null) {
                    Element collisionPose = doc.createElement("pose");
                    collisionPose.setTextContent(Arrays.stream(col.pose).mapToObj(String::valueOf).collect(Collectors.joining(" ")));
                    collisionElement.appendChild(collisionPose);
                }
                if (col.geometry != null) {
                    Element geometryEl = createGeometryElement(col.geometry, doc);
                    collisionElement.appendChild(geometryEl);
                }
                linkElement.appendChild(collisionElement);
            });
            modelElement.appendChild(linkElement);
        });
        // Nested models are handled by recursion with modelElement as the parent, so they appear
        // after all of this model's links; the recursion ends when a model's models list is empty.
        model.models.forEach(mod -> insertModelXML(mod, modelElement, doc));
        element.appendChild(modelElement);
    }

    /**
     * Builds a geometry element holding every shape in the given geometry. Shapes are grouped by
     * kind in a fixed order (meshes, boxes, cylinders, spheres, cones, capsules, planes), and a
     * geometry with all lists empty yields an empty geometry element.
     */
    private Element createGeometryElement(SDFFormat.SDFGeometry geometry, Document doc) {
        Element geometryElement = doc.createElement("geometry");
        if (!geometry.meshes.isEmpty()) {
            geometry.meshes.forEach(mesh -> {
                Element meshElement = doc.createElement("mesh");
                Element uriElement = doc.createElement("uri");
                uriElement.setTextContent(mesh.uri);
                meshElement.appendChild(uriElement);
                geometryElement.appendChild(meshElement);
            });
        }
        if (!geometry.boxes.isEmpty()) {
            geometry.boxes.forEach(box -> {
                Element boxElement = doc.createElement("box");
                Element sizeElement = doc.createElement("size");
                // As with material colours, size values pass through mapToDouble, so a box size of
                // 1, 2, 3 is written as "1.0 2.0 3.0". size is not null-checked here, so it must
                // be set for every box.
                sizeElement.setTextContent(IntStream.range(0, box.size.length).mapToDouble(i -> box.size[i]).mapToObj(String::valueOf).collect(Collectors.joining(" ")));
                boxElement.appendChild(sizeElement);
                geometryElement.appendChild(boxElement);
            });
        }
        if (!geometry.cylinders.isEmpty()) {
            geometry.cylinders.forEach(cylinder -> {
                Element cylinderElement = doc.createElement("cylinder");
                Element radiusElement = doc.createElement("radius");
                // Concatenating with an empty string writes the value in its String.valueOf form.
                radiusElement.setTextContent(cylinder.radius + "");
                cylinderElement.appendChild(radiusElement);
                Element lengthElement = doc.createElement("length");
                lengthElement.setTextContent(cylinder.length + "");
                cylinderElement.appendChild(lengthElement);
                geometryElement.appendChild(cylinderElement);
            });
        }
        if (!geometry.spheres.isEmpty()) {
            geometry.spheres.forEach(sphere -> {
                Element sphereElement = doc.createElement("sphere");
                Element radiusElement = doc.createElement("radius");
                radiusElement.setTextContent(sphere.radius + "");
                sphereElement.appendChild(radiusElement);
                geometryElement.appendChild(sphereElement);
            });
        }
        if (!geometry.cones.isEmpty()) {
            geometry.cones.forEach(cone -> {
                Element coneElement = doc.createElement("cone");
                Element radiusElement = doc.createElement("radius");
                radiusElement.setTextContent(cone.radius + "");
                coneElement.appendChild(radiusElement);
                Element lengthElement = doc.createElement("length");
                lengthElement.setTextContent(cone.length + "");
                coneElement.appendChild(lengthElement);
                geometryElement.appendChild(coneElement);
            });
        }
        if (!geometry.capsules.isEmpty()) {
            geometry.capsules.forEach(capsule -> {
                Element capsuleElement = doc.createElement("capsule");
                Element radiusElement = doc.createElement("radius");
                radiusElement.setTextContent(capsule.radius + "");
                capsuleElement.appendChild(radiusElement);
                Element lengthElement = doc.createElement("length");
                lengthElement.setTextContent(capsule.length + "");
                capsuleElement.appendChild(lengthElement);
                geometryElement.appendChild(capsuleElement);
            });
        }
        if (!geometry.planes.isEmpty()) {
            geometry.planes.forEach(plane -> {
                Element planeElement = doc.createElement("plane");
                Element sizeElement = doc.createElement("size");
                // Plane size and normal are read without a null check, so both arrays must be
                // present for every plane; they are written size first, then normal.
                sizeElement.setTextContent(IntStream.range(0, plane.size.length).mapToDouble(i -> plane.size[i]).mapToObj(String::valueOf).collect(Collectors.joining(" ")));
                planeElement.appendChild(sizeElement);
                Element normalElement = doc.createElement("normal");
                normalElement.setTextContent(IntStream.range(0, plane.normal.length).mapToDouble(i -> plane.normal[i]).mapToObj(String::valueOf).collect(Collectors.joining(" ")));
                planeElement.appendChild(normalElement);
                geometryElement.appendChild(planeElement);
            });
        }
        return geometryElement;
    }

    /**
     * Round-trip check: parses a world file with SDFXMLParser, prints the rebuilt XML and writes
     * it as out.world in the same directory; nothing happens when the file does not exist.
     */
    public static void main(String[] args) {
        SDFXMLBuilder xmlBuilder = new SDFXMLBuilder();
        SDFXMLParser xmlParser = new SDFXMLParser();
        File worldFile = new File("F:/apsdev/gazebo/reactor_room/reactor_room.world");
        if (worldFile.exists()) {
            SDFFormat sdf = xmlParser.parseXML(worldFile.toURI());
            String content = xmlBuilder.buildXML(sdf);
            System.out.println("xml:\n" + content);
            // The returned boolean is ignored, so a failed write only shows up in the log.
            xmlBuilder.toXMLFile(sdf, new File(worldFile.getParent(), "out.world"));
        }
    }
}
