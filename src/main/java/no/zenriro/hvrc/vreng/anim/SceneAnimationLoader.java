/*
 * Turns a VRML97 scene into JointInterpolator objects. It maps every DEF-named node to its name
 * and collects the TimeSensors. For each sensor it follows the fraction routes to Position and
 * Orientation interpolators, then each interpolator's value route to the joint it drives. The
 * sensor's name becomes the animation name and the target node's name becomes the joint name. The
 * list and map are instance state, cleared at the start of load(Scene), so a returned list is
 * reused by the next load.
 */
package no.zenriro.hvrc.vreng.anim;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.PluggableLoader;

import org.jdesktop.j3d.loaders.vrml97.VrmlScene;
import org.jdesktop.j3d.loaders.vrml97.impl.BaseNode;
import org.jdesktop.j3d.loaders.vrml97.impl.Field;
import org.jdesktop.j3d.loaders.vrml97.impl.MFFloat;
import org.jdesktop.j3d.loaders.vrml97.impl.MFRotation;
import org.jdesktop.j3d.loaders.vrml97.impl.MFVec3f;
import org.jdesktop.j3d.loaders.vrml97.impl.SFBool;
import org.jdesktop.j3d.loaders.vrml97.impl.SFTime;
import org.jogamp.java3d.loaders.Scene;

import vrml.node.Node;

public class SceneAnimationLoader {
	/**
	 * The result list, owned by this loader and returned directly to callers.
	 */
	List<JointInterpolator> interpolators = new ArrayList<JointInterpolator>();
	/**
	 * Reverse of the scene's define table: implementation node to DEF name, used to name sensors,
	 * interpolators and joints.
	 */
	HashMap<BaseNode, String> objDefMap = new HashMap<BaseNode, String>();

	public List<JointInterpolator> load(URL url) {
		try {
			// Any exception while loading yields an empty list, while load(Scene) yields null on
			// its own failures. Callers must handle both.
			Scene scene = PluggableLoader.load(url);
			return load(scene);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<JointInterpolator>();
		}
	}

	public List<JointInterpolator> load(Scene scene) {
		try {
			if (scene instanceof VrmlScene == false) {
				return null;
			}
			interpolators.clear();
			objDefMap.clear();
			List<BaseNode> timeSensors = new ArrayList<BaseNode>();

			VrmlScene vrmlScene = (VrmlScene) scene;
			// Keys are DEF names and values are vrml Node wrappers; getImpl gives the BaseNode
			// that field owners are compared against.
			Hashtable table = vrmlScene.getDefineTable();
			Iterator iterator = table.keySet().iterator();
			while (iterator.hasNext()) {
				Object id = iterator.next();
				Node node = (Node) table.get(id);
				BaseNode base = node.getImpl();
				objDefMap.put(base, (String) id);
				// Debug print of each defined name and node type.
				System.out.println(id + " BB " + base.getType());
				if ("TimeSensor".equalsIgnoreCase(base.getType())) {
					timeSensors.add(base);
				}
			}
			iterator = timeSensors.iterator();
			while (iterator.hasNext()) {
				BaseNode sensor = (BaseNode) iterator.next();
				parseTimeSensor(sensor);
			}
			return interpolators;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void parseTimeSensor(BaseNode base) {
		TimeSensor timeSensor = new TimeSensor();
		timeSensor.cycleInterval = getTime(base, "cycleInterval");
		timeSensor.enabled = getBoolean(base, "enabled");
		timeSensor.loop = getBoolean(base, "loop");
		timeSensor.startTime = getTime(base, "startTime");
		timeSensor.stopTime = getTime(base, "stopTime");
		timeSensor.name = objDefMap.get(base);
		// Each connection is an input field on some node that this sensor's fraction output is
		// routed to.
		List<Field> connections = getConnections(base, "fraction");
		Iterator<Field> iterator = connections.iterator();
		while (iterator.hasNext()) {
			Field field = iterator.next();
			try {

				JointInterpolator interpolator = null;
				BaseNode interpolatorBody = field.getOwnerNode();
				if ("PositionInterpolator".equalsIgnoreCase(interpolatorBody.getType())) {
					interpolator = new PositionInterpolator();
					interpolator.keyValue = getVec3AsFloats(interpolatorBody, "keyValue");
				} else if ("OrientationInterpolator".equalsIgnoreCase(interpolatorBody.getType())) {
					interpolator = new OrientationInterpolator();
					interpolator.keyValue = getRotationAsFloats(interpolatorBody, "keyValue");
				} else {
					// Any other receiving node type is reported and skipped.
					System.out.println("Failed to connect " + base + " to " + interpolatorBody);
					continue;
				}
				interpolator.animationName = objDefMap.get(base);
				// Key and value lengths are not checked here; isValid on the interpolator does
				// that.
				interpolator.key = getFloats(interpolatorBody, "key");
				interpolator.timeSensor = timeSensor;
				interpolator.name = objDefMap.get(interpolatorBody);
				field = interpolatorBody.getField("value");
				List<Field> jointFields = field.getConnections();
				// Only the first route out of value is used, so an interpolator routed to several
				// nodes drives just one.
				BaseNode jointBody = jointFields.get(0).getOwnerNode();
				interpolator.jointName = objDefMap.get(jointBody);
				interpolators.add(interpolator);
			} catch (ArrayIndexOutOfBoundsException e) {
				System.err.println(e.getMessage());
			} catch (NullPointerException e) {
				System.err.println(e.getMessage());
			}
		}

	}

	private float getTime(BaseNode base, String fieldName) {
		SFTime cycleIntervalField = (SFTime) base.getField(fieldName);
		return (float) cycleIntervalField.getValue();
	}

	private boolean getBoolean(BaseNode base, String fieldName) {
		SFBool cycleIntervalField = (SFBool) base.getField(fieldName);
		return cycleIntervalField.getValue();
	}

	private float[] getFloats(BaseNode base, String fieldName) {
		MFFloat field = (MFFloat) base.getField(fieldName);
		float[] key = new float[field.getSize()];
		field.getValue(key);
		return key;
	}

	private float[] getVec3AsFloats(BaseNode base, String fieldName) {
		MFVec3f field = (MFVec3f) base.getField(fieldName);
		// The buffer holds three floats per element; for example, 5 vectors give 15 floats.
		float[] key = new float[field.getSize() * 3];
		field.getValue(key);
		return key;
	}

	private float[] getRotationAsFloats(BaseNode base, String fieldName) {
		MFRotation field = (MFRotation) base.getField(fieldName);
		// Four floats per rotation: the axis x, y, z and then the angle.
		float[] key = new float[field.getSize() * 4];
		field.getValue(key);
		return key;
	}

	private List<Field> getConnections(BaseNode base, String field) {
		List<Field> connections = new ArrayList<Field>();
		// Copies the untyped connection list into a typed list of fields.
		for (Object o : base.getField(field).getConnections()) {
			connections.add((Field) o);
		}
		return connections;
	}

}
