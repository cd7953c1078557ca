/*
 * One timed pose of an animated object, with time in milliseconds and an optional parent.
 */
package no.zenriro.hvrc.vred.animationexporter;

public class Keyframe
{
	public long time;//in ms
	public AnimationObject parent;
	public TRS trs = new TRS();

	@Override
	public String toString()
	{
		return "Keyframe(" + time + ", "+ (parent!=null?parent.name+" ":"") + ")";
	}
}
