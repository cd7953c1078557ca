/*
 * Owns one sound library instance, held statically and shared by every AudioSystem. The first
 * constructor creates it. On each update event, which also runs in the editor, it moves every
 * audio component and falls back to the viewing platform as listener. It also hands out unique
 * source names and plays one-shot streams from project paths.
 */
package no.zenriro.hvrc.vreng.audio;

import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Tuple3f;

import paulscode.sound.SoundSystem;
import paulscode.sound.SoundSystemConfig;
import paulscode.sound.codecs.CodecJOrbis;
import paulscode.sound.codecs.CodecWav;
import paulscode.sound.libraries.LibraryJavaSound;
import paulscode.sound.libraries.LibraryLWJGLOpenAL;

public class AudioSystem extends SimulationSystem {
	private static SoundSystem soundSystem;
	/**
	 * Atomic, so names stay unique across threads; the first name handed out is "1", then "2".
	 */
	private static AtomicInteger nextSourceId = new AtomicInteger(1);
	
	/**
	 * Synchronization plus the null check mean only the first caller creates the instance.
	 */
	private static synchronized void initSoundSystem() {
		if (soundSystem != null) return;

        try {
            // Libraries and codecs must be registered before the SoundSystem is created.
            try {
                // LWJGL OpenAL is registered only when compatible, and ahead of JavaSound.
                if (LibraryLWJGLOpenAL.libraryCompatible()) {
                    SoundSystemConfig.addLibrary(LibraryLWJGLOpenAL.class);
                }
            } catch (Throwable t) {
                System.err
                        .println("error linking with the LWJGL pluggin. " + t.getMessage());
            }
            try {
                SoundSystemConfig.addLibrary(LibraryJavaSound.class);
            } catch (Throwable t) {
                System.err.println("error linking with JavaSound");
            }
            // Only .wav and .ogg clips have codecs.
            SoundSystemConfig.setCodec("wav", CodecWav.class);
            SoundSystemConfig.setCodec("ogg", CodecJOrbis.class);
        } catch (Throwable t) {
            System.err.println("error linking with the pluggins. " + t.getMessage());
            t.printStackTrace();
        }
		
		// Created even if any registration above failed.
		soundSystem = new SoundSystem();
	}
	
	public static String getUniqueSourceName() {
		return "" + nextSourceId.getAndIncrement();
	}
	
	public AudioSystem() {
		initSoundSystem();
	}
	
    @Override
    public void destroy() {
        // Removes the sound library source of every AudioSource in the world.
        for (AudioSource audioSource : getWorld().getComponents(AudioSource.class)) {
        	audioSource.destroy();
        }
    }

	public static SoundSystem getSoundSystem() {
		return soundSystem;
	}

    @EventMethod(runInEditor = true, name = "update", priority=1000)
    public void updateAudio(float durationSec) {
		boolean hasListener = false;
		for (AudioComponent audioComponent : getWorld().getComponents(AudioComponent.class)) {
			audioComponent.updateTransform();
			// With several listeners, each pushes its own transform in iteration order when it
			// changed.
			hasListener |= audioComponent instanceof AudioListener;
		}
		// Without an AudioListener component the viewer's platform is the listener.
		if (!hasListener) {
			// The fallback is pushed on every update, whether or not the platform moved.
			setListener(Mat4.fromLocalToVworld(getWorld().getSystem(SceneGraphSystem.class).getViewer().getViewingPlatform()));
		}
	}
    
    /**
     * Splits a world transform into listener position plus forward and up vectors.
     */
    public void setListener(Transform3D transform) {
    	Tuple3f translation = Mat4.getTranslation(transform);
    	Tuple3f forward = Mat4.getForward(transform);
    	Tuple3f up = Mat4.getUp(transform);
    	soundSystem.setListenerPosition(translation.x, translation.y, translation.z);
    	soundSystem.setListenerOrientation(forward.x, forward.y, forward.z, up.x, up.y, up.z);
    }
    
    /**
     * Returns the library's source name, or "" when the path gives no URL.
     */
    public String quickStream(boolean toLoop, RelativePath relativePath, boolean priority, float x, float y, float z, Attenuation attenuation, float distOrRoll) {
    	URL url = getWorld().getProject().toURL(relativePath);
    	if (url != null) {
        	int attenuationInt = attenuation.getSoundSystemAttenuation();
        	return soundSystem.quickStream(toLoop, url, relativePath.toString(), priority, x, y, z, attenuationInt, distOrRoll);
    	}
    	return "";
    }
    
    public String quickStream(RelativePath relativePath) {
    	URL url = getWorld().getProject().toURL(relativePath);
    	if (url != null) {
        	// Non-looping and non-priority, at the origin with no attenuation, so loudness does
        	// not depend on listener position.
        	return soundSystem.quickStream(false, url, relativePath.toString(),false, 0, 0, 0, Attenuation.NONE.getSoundSystemAttenuation(), 0);
    	}
    	return "";
    }
}
