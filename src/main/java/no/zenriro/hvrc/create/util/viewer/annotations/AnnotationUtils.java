/*
 * Resolves an annotation's target id to content in a world and loads annotation files into the
 * shared list. A target id matches either a simulation object's name or a named node inside some
 * object's Model component. getBBox and getTransform try the object first and fall back to the
 * named node, which the instance caches per id until setWorld clears the cache. loadAnnotations is
 * static and independent of the world: it parses XML from a URL and appends the result to the
 * shared AnnotationList.
 */
package no.zenriro.hvrc.create.util.viewer.annotations;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.annotation.io.AnnotationIO;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.sg.Model;

import org.jogamp.java3d.Node;

public class AnnotationUtils {

	private HashMap<String, Node> idMap = new HashMap<>(); // cache of nodes by target id

	private World world;
	
	public void setWorld(World world) {
		this.world = world;
		idMap.clear();
	}
		
	/**
	 * Misses are cached as null too, so an id not found once is never searched again by this
	 * instance until the world is set again.
	 */
	private Node getNode(String targetId) {
		if (!idMap.containsKey(targetId)) {
			idMap.put(targetId, getNode(targetId, world));
		}
		return idMap.get(targetId);
	}
	
	/**
	 * For a matching object the box covers the geometry under its transform's content parent,
	 * otherwise the named node's geometry, in local space; the result is null when neither is
	 * found.
	 */
	public BBox getBBox(String targetId) {
		SimulationObject sto = getSimulationObject(targetId, world);
		Node node = sto != null ? sto.getTransform().getContentParent() : getNode(targetId);
		return node != null ? new BBox(GeometryExtractor.extractInLocalSpace(node).getCoords()) : null;
	}

	/**
	 * An object match wins over a named node with the same id, because the object lookup is done
	 * first and is not cached.
	 */
	public Mat4 getTransform(String targetId) {
		SimulationObject sto = getSimulationObject(targetId, world);
		if (sto != null) {
			return sto.getTransform().getWorldTransform();
		}
		Node node = getNode(targetId);
		return SGUtils.getWorldTransform(node);
	}
	
	/**
	 * The result is true only when the URL resolves and its XML is parsed and appended. A null URL
	 * returns false without a dialog. An IOException shows a localised error dialog and also
	 * returns false.
	 */
	public static boolean loadAnnotations(String url) {
		boolean status = false;
		if (CREATEVersion.DEBUG) System.out.println("loading annotations : " + url);
		try {
			URL urlToLoad = URLUtils.createURL(url);
			if(urlToLoad != null) {
				ArrayList annotations = AnnotationIO.fromXML(urlToLoad.openStream());
				AnnotationList.getInstance().addAll(annotations);
				status = true;
			}
		} catch (IOException iox) {		
			String msg = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Failed_to_load_annotations");
			String title = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Annotation_Error");
			JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);
			if (CREATEVersion.DEBUG) iox.printStackTrace();
		}
		return status;
	}	
	
	/**
	 * This is a linear scan with no caching, and the first object whose name equals the id is
	 * returned.
	 */
	static SimulationObject getSimulationObject(String name, World world) {
		if (world != null) {
			for (SimulationObject sto : world.getAllSimulationObjects()) {
				if (sto.getName().equals(name)) {
					return sto;
				}
			}			 
		}
		return null;
	}

	/**
	 * The search walks the objects in world order and returns the node from the first Model whose
	 * namedObjects map holds the name.
	 */
	static Node getNode(String name, World world) {
		if (world != null) {
			for (SimulationObject sto : world.getAllSimulationObjects()) {
				Model model = sto.getComponent(Model.class);
				if (model != null) {
					Node node = model.namedObjects.get(name);
					if (node != null) {
						return node;
					}
				}
			}			 
		}
		return null;
	}	
}
