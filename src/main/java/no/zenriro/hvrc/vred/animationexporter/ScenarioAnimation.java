/*
 * Pairs one animation object with its ordered list of keyframes.
 */
package no.zenriro.hvrc.vred.animationexporter;

import java.util.ArrayList;
import java.util.List;

public class ScenarioAnimation
{
	AnimationObject animationObject;
	List<Keyframe> keyframes = new ArrayList<>();
	
}
