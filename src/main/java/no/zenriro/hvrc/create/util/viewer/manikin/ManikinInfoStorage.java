/*
 * Caches one ManikinInfo per sitting or standing model id, taking the pose from the object's
 * sitting tag. A miss asks the manikin system once. Gender is written onto the shared cached
 * instance on every call, so the last caller's gender holds for that key.
 */
package no.zenriro.hvrc.create.util.viewer.manikin;

import java.util.HashMap;

import no.zenriro.hvrc.create.util.viewer.world.NeoObject;

/**
 * Wrapper around HashMap that caches manikin infos per manikin id.
 *
 */
@Deprecated
public class ManikinInfoStorage {
	private HashMap<String, ManikinInfo> map = new HashMap<String, ManikinInfo>();
	
    public ManikinInfo getManikinInfo(ManikinSystem.ManikinId id, NeoObject object, ManikinSystem manikins) {
    	boolean sitting = object.containsTags(ManikinSystem.ManikinPose.SITTING.getTag());
        return getManikinInfo(id, sitting, manikins);
    }
    
    public ManikinInfo getManikinInfo(ManikinSystem.ManikinId id, boolean sitting, ManikinSystem manikins) {
    	String key = (sitting ? id.getSittingId() : id.getStandingId());
    	if (!map.containsKey(key)) {
    		map.put(key, manikins.getManikinInfo(key, false));
    	}
    	ManikinInfo mi = map.get(key);
    	mi.setGender(id.isMale);
    	return mi;
    }

	public void destroy() {
		map.clear();
	}

}
