/*
 * Streams one project audio clip as a sound library source, placed at its object's world
 * translation. The source exists only while attached: attachedToWorld fetches the shared sound
 * system and builds it, setAudioClip rebuilds it through changeClip, and willBeDetachedFromWorld
 * removes it. Property edits reach a live source through propertyChange. updateTransform, called
 * each frame by AudioSystem, moves the source when the transform changes.
 */
package no.zenriro.hvrc.vreng.audio;

import java.beans.PropertyChangeEvent;
import java.net.URL;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.vecmath.Tuple3f;

import paulscode.sound.SoundSystem;
import paulscode.sound.SoundSystemConfig;

@I18N
public class AudioSource extends AudioComponent {
	/**
	 * Holds the audio.wrl marker model, which is hung under the object's transform on attach; the
	 * visualise property is tied to it.
	 */
	private Widget3D        widget = new Widget3D(SGUtils.createBranchGroup());
    public final Property<RelativePath> audioClip;
    public final Property<Float> volume;
    public final Property<Float> pitch;
    public final Property<Boolean> looping;
    public final Property<Attenuation> attenuation;
    public final Property<Float> rolloffFactor;
    public final Property<Boolean> visualise;

    private SoundSystem		soundSystem;
    private String	   sourceName	   = null;
    /**
     * Starts empty, so attaching builds no source until a clip is set.
     */
    private RelativePath audioClipPath = new RelativePath("", FileType.AUDIO);
    private long		lastPosUpdate = 0;

    public AudioSource() {
    	audioClip = addMethod("AudioClip");
    	// Volume is kept within 0 to 2, and pitch within 0.5 to 2.
    	volume = addObjectProperty("Volume", 1f).clamp(0f, 2f);
    	pitch = addObjectProperty("Pitch", 1f).clamp(0.5f, 2f);
    	looping = addObjectProperty("Looping", false);
    	// Defaults come from the sound library config, so a new source matches the library's own
    	// settings.
    	attenuation = addObjectProperty("Attenuation", Attenuation.fromSoundSystem(SoundSystemConfig.getDefaultAttenuation()));
    	rolloffFactor = addObjectProperty("RolloffFactor", SoundSystemConfig.getDefaultRolloff());
    	rolloffFactor.clamp(0f, Float.MAX_VALUE);
    	visualise = addMethod("Visible", widget);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
    	// Before attach, or with no loaded clip, only the property changes; changeClip reads the
    	// current values when it later creates the source.
    	if (soundSystem == null || sourceName == null) return;
    	if (event.getSource() == volume) {
    		soundSystem.setVolume(sourceName, volume.get());
    	} else if (event.getSource() == looping) {
    		soundSystem.setLooping(sourceName, looping.get());
    	} else if (event.getSource() == pitch) {
    		soundSystem.setPitch(sourceName, pitch.get());
    	} else if (event.getSource() == rolloffFactor) {
    		soundSystem.setDistOrRoll(sourceName, rolloffFactor.get());
    	} else if (event.getSource() == attenuation) {
    		soundSystem.setAttenuation(sourceName, attenuation.get().getSoundSystemAttenuation());
    	} else if (event.getSource() == visualise) {
            // Visibility has no sound effect; it only signals that scene graph content changed.
            notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    	}
    }

    /**
     * Clearing sourceName stops propertyChange from forwarding to the removed source. Called by
     * changeClip and by AudioSystem.destroy.
     */
    public void destroy() {
		soundSystem.stop(sourceName);
    	soundSystem.removeSource(sourceName);
        sourceName = null;
    }

    String getSourceName() {
    	return sourceName;
    }
    
    @EventMethod
    public void play() {
        if (soundSystem != null) {
            soundSystem.play(sourceName);
        }
    }

    public boolean playing() {
        if (soundSystem != null) {
            return soundSystem.playing(sourceName);
        }
        return false;
    }

    public void pause() {
        if (soundSystem != null) {
            soundSystem.pause(sourceName);
        }
    }
    
    @EventMethod
    public void stop() {
        if (soundSystem != null) {
            soundSystem.stop(sourceName);
        }
    }

    /**
     * Compares relative path strings: setting "a.ogg" again does nothing, while "a.ogg" to "b.ogg"
     * removes the old source and builds a new one. The path is stored even when detached, so
     * attach picks it up.
     */
    protected void setAudioClip(RelativePath newPath) {
        if (!audioClipPath.getRelativePath().equals(newPath.getRelativePath())) {
            RelativePath oldPath = audioClipPath;
        	audioClipPath = newPath;
            changeClip(oldPath, newPath);
        }
    }
    
    protected RelativePath getAudioClip() {
    	return audioClipPath;
    }
    
    @Override
    protected void attachedToWorld() {
        // Set only here, so play, stop and pause do nothing before the first attach.
        soundSystem = AudioSystem.getSoundSystem();
        // An empty old path keeps changeClip from removing a source that does not exist yet.
        changeClip(new RelativePath("", FileType.AUDIO), audioClipPath);
        // Clearing first keeps a reattach from adding the marker twice.
        widget.removeAllContent();
        widget.addContent(SGUtils.loadUrl(getClass().getResource("audio.wrl")).getSceneGroup());
        getSimulationObject().getTransform().addContent(widget);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void willBeDetachedFromWorld() {
        // An empty new path removes the current source and creates none.
        changeClip(audioClipPath, new RelativePath("", FileType.AUDIO));
        getSimulationObject().getTransform().removeContent(widget);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    private void changeClip(RelativePath oldPath, RelativePath newPath) {
        if (soundSystem == null) {
            return;
        }

        // The old source is removed before the new one is made, so at most one source belongs to
        // this component.
        if (!oldPath.isEmpty()) {
            destroy();
        }
    	
    	if (!newPath.isEmpty()) {
    		// If the path gives no URL, sourceName stays null and property changes are not
    		// forwarded.
    		URL url = getWorld().getProject().toURL(newPath);
    		if (url != null) {
    			Tuple3f worldTranslation = getTransform().getWorldTranslation();
    			// Each build gets a fresh name, so a replaced clip never reuses the name of the
    			// removed source.
    			sourceName = AudioSystem.getUniqueSourceName();
    			// Non-priority streaming source, created with the current looping, attenuation and
    			// rolloff values at the object's present world position. Volume and pitch are
    			// applied right after.
    			soundSystem.newStreamingSource(false, sourceName, url, newPath.toString(), looping.get(), worldTranslation.x, worldTranslation.y, worldTranslation.z, attenuation.get().getSoundSystemAttenuation(), rolloffFactor.get());
    			soundSystem.setVolume(sourceName, volume.get());
    			soundSystem.setPitch(sourceName, pitch.get());
    		} else {
    			sourceName = null;
    		}
    	}
    }
    
    @Override
	public void updateTransform() {
    	Transform transform = getSimulationObject().getTransform();
    	long lastChangeToPath = transform.getLastChangeToPath();
    	// While soundSystem is null the stamp is not recorded, so the first update after attach
    	// still pushes the position.
    	if (soundSystem != null && lastPosUpdate < lastChangeToPath) {
    		lastPosUpdate = lastChangeToPath;
    		Tuple3f worldTranslation = transform.getWorldTranslation();
    		soundSystem.setPosition(getSourceName(), worldTranslation.x, worldTranslation.y, worldTranslation.z);
    	}
	}
}
