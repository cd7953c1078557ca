package no.zenriro.hvrc.utils.j3d.lights;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdesktop.j3d.loaders.vrml97.VrmlLoader;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.loaders.Scene;

/**
 * This class handles the default lights loaded from a VRML resource.
 * 
 */
public class LightHandler {

	private Collection listeners = new ArrayList();
	private boolean lightsOn = false;
	private Light[] lights;
	private String lightURL = "no/zenriro/hvrc/utils/j3d/lights/vrml/lights.wrl";
	
	/**
	 * Loads the lights into content at construction. If loading fails, lights stay null and the
	 * handler only tracks the flag and notifies listeners.
	 */
	public LightHandler(BranchGroup content, boolean defaultLightsOn) {
		lights = loadLights(content, defaultLightsOn);
	}

	/**
	 * Adds a light specific listener to this object.
	 * @param listener The LightEnableListener to be added
	 */
	public final void addLightEnableListener(LightEnableListener listener) {
		// Null listeners are ignored. A listener added twice is notified twice.
		if (listener != null) listeners.add(listener);
	}

	/**
	 * Notify all light specific listeners to adopt to the light state
	 * in this object.
	 */
	public void notifyLightEnableListener() {
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			((LightEnableListener) iter.next()).switchLightOn(lightsOn);
		}
	}

	/**
	 * Switch all lights in this LightHandler group.
	 * @param lightOn if boolean is true switch lights on,
	 * else make sure lights are switched off.
	 */
	public void setLightEnabled(boolean lightOn) {
		lightsOn = lightOn;
		if (lights != null) {
			for (int i = 0; i < lights.length; i++) {
				lights[i].setEnable(lightOn);
			}
		}
		notifyLightEnableListener();
	}

	/**
	 * Returns the status of all scene lights.
	 * @return true if the lights are switched on, false otherwise.
	 */
	public boolean isLightEnabled() {
		return lightsOn;
	}

	private Light[] loadLights(BranchGroup content, boolean defaultLightsOn) {
		Light[] rLights = null;
		VrmlLoader vrmlLoader = new VrmlLoader();

		try {
			// A missing resource gives null here. The resulting exception is caught below and null
			// is returned.
			Scene lightsScene = vrmlLoader.load(ClassLoader.getSystemResource(lightURL).toURI().toURL());
			for (int i = 0; i < lightsScene.getLightNodes().length; i++) {
				// The capability is set before the group is attached, because Java3D rejects
				// capability changes on live nodes and setEnable would then fail.
				lightsScene.getLightNodes()[i].setCapability(Light.ALLOW_STATE_WRITE);
			}
			content.addChild(lightsScene.getSceneGroup());
			rLights = lightsScene.getLightNodes();
			lights = rLights;
			this.setLightEnabled(defaultLightsOn);
		} catch (Exception e) {
			System.err.println("LightHandler: Failed to initialise default lighting configuration");
			e.printStackTrace();
		}
		return rLights;
	}

	/**
	 * Returns the lighting configuration as VRML text without comment lines.
	 */
	public String getVRML(boolean inlineScene) {
		String ret = "\n";
		// Returns a lone newline when the scene is not inlined, and a single space if reading
		// fails.
		if(!inlineScene) return ret;
		
		URL url;
		try {
			url = ClassLoader.getSystemResource(lightURL).toURI().toURL();
			URLConnection conn = url.openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			StringBuffer buffer =  new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				// Only lines with # in the first column are dropped.
				if (!line.startsWith("#")) buffer.append(line + "\n");
			}
			reader.close();
			ret = buffer.toString();
		}
		catch (Exception e) {
			System.err.println("LightHandler: Failed to extract lighting configuration in VRML");
			e.printStackTrace();
			ret = " ";
		}
		return ret;
	}
}
