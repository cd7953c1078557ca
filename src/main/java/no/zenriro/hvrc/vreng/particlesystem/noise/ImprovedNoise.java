package no.zenriro.hvrc.vreng.particlesystem.noise;

import java.util.Random;

/**
 * Perlin's improved gradient noise (2002) in three dimensions, with fractal sums built on it. The
 * permutation is shuffled from a seed, so reinitialize(seed) reproduces a noise field.
 */
public class ImprovedNoise {

	private static final int[] p = new int[512];

	static {
		reinitialize(0L);
	}

	/** Shuffles the permutation from the seed. */
	public static synchronized void reinitialize(long seed) {
		int[] perm = new int[256];
		for (int i = 0; i < 256; i++) {
			perm[i] = i;
		}
		Random random = new Random(seed);
		for (int i = 255; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int tmp = perm[i];
			perm[i] = perm[j];
			perm[j] = tmp;
		}
		for (int i = 0; i < 512; i++) {
			p[i] = perm[i & 255];
		}
	}

	/** Noise at a point, in -1..1; 0 at integer lattice points. */
	public static double noise(double x, double y, double z) {
		int X = (int) Math.floor(x) & 255;
		int Y = (int) Math.floor(y) & 255;
		int Z = (int) Math.floor(z) & 255;
		x -= Math.floor(x);
		y -= Math.floor(y);
		z -= Math.floor(z);
		double u = fade(x), v = fade(y), w = fade(z);
		int A = p[X] + Y, AA = p[A] + Z, AB = p[A + 1] + Z;
		int B = p[X + 1] + Y, BA = p[B] + Z, BB = p[B + 1] + Z;
		return lerp(w,
				lerp(v, lerp(u, grad(p[AA], x, y, z), grad(p[BA], x - 1, y, z)),
						lerp(u, grad(p[AB], x, y - 1, z), grad(p[BB], x - 1, y - 1, z))),
				lerp(v, lerp(u, grad(p[AA + 1], x, y, z - 1), grad(p[BA + 1], x - 1, y, z - 1)),
						lerp(u, grad(p[AB + 1], x, y - 1, z - 1), grad(p[BB + 1], x - 1, y - 1, z - 1))));
	}

	/** Sum of |noise| over octaves, each at twice the frequency and half the weight. */
	public static double turbulance(double x, double y, double z, int octaves) {
		double sum = 0;
		double frequency = 1;
		for (int i = 0; i < octaves; i++) {
			sum += Math.abs(noise(x * frequency, y * frequency, z * frequency)) / frequency;
			frequency *= 2;
		}
		return sum;
	}

	/** Marble veins: a sine along x disturbed by turbulence, in -1..1. */
	public static double marble(double x, double y, double z, int octaves) {
		return Math.sin(x + turbulance(x, y, z, octaves));
	}

	/** Wood rings: the fraction of scaled noise, in 0..1. */
	public static double wood(double x, double y, double z) {
		double g = 20 * noise(x, y, z);
		return g - Math.floor(g);
	}

	/**
	 * Ridged multifractal: each octave adds sharp ridges (offset - |noise|)^2, weighted by the
	 * previous octave's signal times gain, so ridges gather detail and valleys stay smooth.
	 */
	public static double ridged(double x, double y, double z, int octaves, double offset, double gain) {
		double signal = offset - Math.abs(noise(x, y, z));
		signal *= signal;
		double result = signal;
		double frequency = 1;
		for (int i = 1; i < octaves; i++) {
			frequency *= 2;
			double weight = Math.max(0, Math.min(1, signal * gain));
			signal = offset - Math.abs(noise(x * frequency, y * frequency, z * frequency));
			signal *= signal * weight;
			result += signal / frequency;
		}
		return result;
	}

	private static double fade(double t) {
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static double lerp(double t, double a, double b) {
		return a + t * (b - a);
	}

	/** Dot product of (x, y, z) with one of 12 edge gradients picked by the hash. */
	private static double grad(int hash, double x, double y, double z) {
		int h = hash & 15;
		double u = h < 8 ? x : y;
		double v = h < 4 ? y : h == 12 || h == 14 ? x : z;
		return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
	}
}
