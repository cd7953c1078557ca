package paulscode.sound;

import java.net.URL;

import javax.sound.sampled.AudioInputStream;

/**
 * Stand-in for the paulscode codec interface: opens a sound file as a PCM stream.
 */
public interface ICodec {

	AudioInputStream open(URL url) throws Exception;
}
