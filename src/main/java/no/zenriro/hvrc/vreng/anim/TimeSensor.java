/*
 * Plain holder for a VRML TimeSensor's timing fields, named by its DEF name. cycleInterval bounds
 * playback length.
 */
package no.zenriro.hvrc.vreng.anim;

public class TimeSensor {
	public String name = "";
	public float cycleInterval = 0f;
	public float startTime = 0f;
	public float stopTime = 0f;
	public boolean loop = false;
	public boolean enabled = false;

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + name;
	}

}
