package paulscode.sound.codecs;

import java.io.BufferedInputStream;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import paulscode.sound.ICodec;

/**
 * Stand-in for the paulscode WAV codec: opens WAV (and AIFF/AU) files through javax.sound.
 */
public class CodecWav implements ICodec {

	public AudioInputStream open(URL url) throws Exception {
		return AudioSystem.getAudioInputStream(new BufferedInputStream(url.openStream()));
	}
}
