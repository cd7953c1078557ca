package paulscode.sound;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import paulscode.sound.codecs.CodecWav;

/**
 * Stand-in for the paulscode SoundSystem (3D sound library, not on Maven Central): named sources
 * streamed from URLs, each on its own javax.sound line, placed in 3D relative to a listener.
 * Distance attenuation (none, rolloff or linear fade) sets a source's loudness and its direction
 * from the listener its left/right balance; pitch plays the source faster or slower. Files are
 * decoded by the codec registered in SoundSystemConfig for their extension.
 */
public class SoundSystem {

	private final Map<String, Source> sources = new ConcurrentHashMap<String, Source>();
	private final AtomicInteger nextQuickId = new AtomicInteger(1);

	private volatile float[] listenerPosition = { 0, 0, 0 };
	/** Unit vector to the listener's right. */
	private volatile float[] listenerRight = { 1, 0, 0 };

	public void setListenerPosition(float x, float y, float z) {
		listenerPosition = new float[] { x, y, z };
	}

	public void setListenerOrientation(float lookX, float lookY, float lookZ, float upX, float upY, float upZ) {
		float rx = lookY * upZ - lookZ * upY;
		float ry = lookZ * upX - lookX * upZ;
		float rz = lookX * upY - lookY * upX;
		float length = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
		if (length > 0) {
			listenerRight = new float[] { rx / length, ry / length, rz / length };
		}
	}

	/** Makes a source (replacing one of the same name); it plays when play is called. */
	public void newStreamingSource(boolean priority, String sourcename, URL url, String identifier, boolean toLoop,
			float x, float y, float z, int attmodel, float distOrRoll) {
		removeSource(sourcename);
		sources.put(sourcename, new Source(sourcename, url, identifier, toLoop, x, y, z, attmodel, distOrRoll));
	}

	/**
	 * Plays the file at once from a source that is removed when it ends.
	 *
	 * @return the source's name
	 */
	public String quickStream(boolean priority, URL url, String identifier, boolean toLoop, float x, float y,
			float z, int attmodel, float distOrRoll) {
		String name = "quickStream" + nextQuickId.getAndIncrement();
		newStreamingSource(priority, name, url, identifier, toLoop, x, y, z, attmodel, distOrRoll);
		Source source = sources.get(name);
		source.temporary = true;
		source.play();
		return name;
	}

	public void play(String sourcename) {
		Source source = sources.get(sourcename);
		if (source != null) {
			source.play();
		}
	}

	public void pause(String sourcename) {
		Source source = sources.get(sourcename);
		if (source != null) {
			source.paused = true;
		}
	}

	public void stop(String sourcename) {
		Source source = sources.get(sourcename);
		if (source != null) {
			source.stop();
		}
	}

	public boolean playing(String sourcename) {
		Source source = sources.get(sourcename);
		return source != null && source.isPlaying();
	}

	public void removeSource(String sourcename) {
		Source source = sources.remove(sourcename);
		if (source != null) {
			source.stop();
		}
	}

	public void setVolume(String sourcename, float volume) {
		Source source = sources.get(sourcename);
		if (source != null) {
			source.volume = volume;
		}
	}

	/** Playback speed factor; takes effect from the next start of the source. */
	public void setPitch(String sourcename, float pitch) {
		Source source = sources.get(sourcename);
		if (source != null) {
			source.pitch = pitch;
		}
	}

	public void setLooping(String sourcename, boolean looping) {
		Source source = sources.get(sourcename);
		if (source != null) {
			source.looping = looping;
		}
	}

	public void setPosition(String sourcename, float x, float y, float z) {
		Source source = sources.get(sourcename);
		if (source != null) {
			source.position = new float[] { x, y, z };
		}
	}

	public void setAttenuation(String sourcename, int model) {
		Source source = sources.get(sourcename);
		if (source != null) {
			source.attenuation = model;
		}
	}

	/** The rolloff factor, or for linear attenuation the distance where the source falls silent. */
	public void setDistOrRoll(String sourcename, float distOrRoll) {
		Source source = sources.get(sourcename);
		if (source != null) {
			source.distOrRoll = distOrRoll;
		}
	}

	/** Gains of the left and right channel for a source at the position. */
	float[] getGains(float[] position, int attenuation, float distOrRoll, float volume) {
		float[] listener = listenerPosition;
		float[] right = listenerRight;
		float dx = position[0] - listener[0];
		float dy = position[1] - listener[1];
		float dz = position[2] - listener[2];
		float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		float gain = volume;
		if (attenuation == SoundSystemConfig.ATTENUATION_ROLLOFF) {
			gain /= 1 + distOrRoll * distance;
		} else if (attenuation == SoundSystemConfig.ATTENUATION_LINEAR && distOrRoll > 0) {
			gain *= Math.max(0, 1 - distance / distOrRoll);
		}
		float pan = distance > 0 ? (dx * right[0] + dy * right[1] + dz * right[2]) / distance : 0;
		double angle = (pan + 1) * Math.PI / 4;
		float root2 = (float) Math.sqrt(2);
		return new float[] { gain * root2 * (float) Math.cos(angle), gain * root2 * (float) Math.sin(angle) };
	}

	/** One named source, streamed on its own thread while playing. */
	private class Source implements Runnable {
		final String name;
		final URL url;
		final String identifier;
		volatile boolean looping;
		volatile float[] position;
		volatile int attenuation;
		volatile float distOrRoll;
		volatile float volume = 1f;
		volatile float pitch = 1f;
		volatile boolean paused;
		volatile boolean stopped;
		boolean temporary;
		private Thread thread;

		Source(String name, URL url, String identifier, boolean looping, float x, float y, float z,
				int attenuation, float distOrRoll) {
			this.name = name;
			this.url = url;
			this.identifier = identifier;
			this.looping = looping;
			this.position = new float[] { x, y, z };
			this.attenuation = attenuation;
			this.distOrRoll = distOrRoll;
		}

		synchronized void play() {
			paused = false;
			if (thread == null || !thread.isAlive()) {
				stopped = false;
				thread = new Thread(this, "SoundSystem " + name);
				thread.setDaemon(true);
				thread.start();
			}
		}

		synchronized void stop() {
			stopped = true;
			paused = false;
		}

		synchronized boolean isPlaying() {
			return thread != null && thread.isAlive() && !paused && !stopped;
		}

		@Override
		public void run() {
			try {
				do {
					playOnce();
				} while (looping && !stopped);
			} catch (Exception e) {
				System.err.println("SoundSystem failed to play " + identifier + ": " + e);
			} finally {
				if (temporary) {
					sources.remove(name, this);
				}
			}
		}

		private void playOnce() throws Exception {
			try (AudioInputStream in = toPcm(createCodec().open(url))) {
				AudioFormat format = in.getFormat();
				int channels = format.getChannels();
				AudioFormat outFormat = new AudioFormat(format.getSampleRate() * Math.max(0.1f, pitch), 16, 2, true, false);
				SourceDataLine line = AudioSystem.getSourceDataLine(outFormat);
				line.open(outFormat);
				line.start();
				try {
					byte[] input = new byte[4096 * channels];
					int read;
					while (!stopped && (read = readFully(in, input)) > 0) {
						while (paused && !stopped) {
							Thread.sleep(20);
						}
						float[] gains = getGains(position, attenuation, distOrRoll, volume);
						byte[] output = mixToStereo(input, read / (2 * channels), channels, gains);
						line.write(output, 0, output.length);
					}
					if (!stopped) {
						line.drain();
					}
				} finally {
					line.close();
				}
			}
		}

		private ICodec createCodec() throws Exception {
			int dot = identifier.lastIndexOf('.');
			Class codecClass = dot >= 0 ? SoundSystemConfig.getCodec(identifier.substring(dot + 1)) : null;
			return codecClass != null ? (ICodec) codecClass.getDeclaredConstructor().newInstance() : new CodecWav();
		}
	}

	/** The stream as 16-bit signed little-endian PCM. */
	private static AudioInputStream toPcm(AudioInputStream in) {
		AudioFormat f = in.getFormat();
		if (f.getEncoding() == AudioFormat.Encoding.PCM_SIGNED && f.getSampleSizeInBits() == 16 && !f.isBigEndian()) {
			return in;
		}
		AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
		return AudioSystem.getAudioInputStream(pcm, in);
	}

	private static int readFully(AudioInputStream in, byte[] buffer) throws java.io.IOException {
		int total = 0;
		while (total < buffer.length) {
			int read = in.read(buffer, total, buffer.length - total);
			if (read < 0) {
				break;
			}
			total += read;
		}
		return total;
	}

	/** Frames of mono or multi-channel 16-bit samples as stereo, scaled by the channel gains. */
	private static byte[] mixToStereo(byte[] input, int frames, int channels, float[] gains) {
		byte[] output = new byte[frames * 4];
		for (int i = 0; i < frames; i++) {
			int base = i * channels * 2;
			int left = (short) ((input[base] & 0xff) | (input[base + 1] << 8));
			int right = channels > 1 ? (short) ((input[base + 2] & 0xff) | (input[base + 3] << 8)) : left;
			putSample(output, i * 4, left * gains[0]);
			putSample(output, i * 4 + 2, right * gains[1]);
		}
		return output;
	}

	private static void putSample(byte[] output, int offset, float value) {
		int sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
		output[offset] = (byte) sample;
		output[offset + 1] = (byte) (sample >> 8);
	}
}
