/*
 * HashMap subclass whose only addition is a nested enum of six keys.
 */
package no.zenriro.hvrc.vreng.j3d;

import java.util.HashMap;

public class UserData extends HashMap
{
	public enum Key{ OBJECT3D, ROOT, SWITCH, TG, CHILD_ROOT, CONTENT_ROOT };
}
