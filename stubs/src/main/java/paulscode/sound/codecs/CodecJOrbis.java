package paulscode.sound.codecs;

import java.io.BufferedInputStream;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import paulscode.sound.ICodec;

/**
 * Stand-in for the paulscode Ogg Vorbis codec: hands the file to javax.sound, which decodes Ogg
 * Vorbis when a Vorbis service provider is on the class path (else the file is reported as
 * unsupported), and converts it to 16-bit PCM.
 */
public class CodecJOrbis implements ICodec {

	public AudioInputStream open(URL url) throws Exception {
		AudioInputStream encoded = AudioSystem.getAudioInputStream(new BufferedInputStream(url.openStream()));
		AudioFormat base = encoded.getFormat();
		AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, base.getSampleRate(), 16,
				base.getChannels(), base.getChannels() * 2, base.getSampleRate(), false);
		return AudioSystem.getAudioInputStream(pcm, encoded);
	}
}
