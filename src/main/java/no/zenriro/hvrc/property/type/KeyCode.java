/*
 * Builds, on first use, a table from KeyEvent's static VK_ fields, keyed by their integer code and
 * paired with KeyEvent's display text. It then hands out the shared KeyCode instances from that
 * table.
 */
package no.zenriro.hvrc.property.type;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wraps java.awt.event.KeyEvent's keyCode.
 */
public class KeyCode {

	private static Map<Integer, KeyCode> _map;
	
	public static void main(String[] args) {
		KeyCode.getAll();
	}
	
	/**
	 * Synchronized so that concurrent first calls build the map only once; get and getAll call it
	 * before every read.
	 */
	private static synchronized void initMap() {
		if (_map == null) {
			_map = new LinkedHashMap<Integer, KeyCode>();
			
			// collect the static VK_ constants declared in KeyEvent
			for (Field f : KeyEvent.class.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) 
						&& f.getName().startsWith("VK_")) 
				{
					try {
						int keyCode = (Integer) f.get(null);
						// If two constants share a code, the later one replaces the value, but the
						// entry keeps its first position in the LinkedHashMap.
						_map.put(keyCode, new KeyCode(keyCode, KeyEvent.getKeyText(keyCode)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public static KeyCode get(int keyCode) {
		initMap();
		// Returns null for a code that no VK_ constant has.
		return _map.get(keyCode);
	}
	
	public static KeyCode[] getAll() {
		initMap();
		return _map.values().toArray(new KeyCode[]{});
	}
	
	public final int keyCode;
	public final String text;

	private KeyCode(int keyCode, String text) {
		this.keyCode = keyCode;
		this.text = text;
	}
	
	@Override
	public String toString() {
		return text;
	}
}
