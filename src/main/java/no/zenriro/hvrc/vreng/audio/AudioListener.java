/*
 * Makes its object's world transform the sound library's listener, pushing it only when the
 * transform path changed since the last push.
 */
package no.zenriro.hvrc.vreng.audio;

import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.sg.Transform;

@I18N
public class AudioListener extends AudioComponent {
    private long	       lastPosUpdate	= 0;

    @Override
    public void updateTransform() {
    	Transform transform = getSimulationObject().getTransform();
    	long lastChangeToPath = transform.getLastChangeToPath();
    	// lastPosUpdate starts at 0, so the first positive change stamp pushes; equal stamps skip.
    	if (lastPosUpdate < lastChangeToPath) {
    		lastPosUpdate = lastChangeToPath;
    		getSystem(AudioSystem.class).setListener(transform.getWorldTransform());
    	}
    }
}
