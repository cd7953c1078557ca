package no.zenriro.hvrc.create.util.viewer.calc;

import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.text.UnitConverter;

/**
 * Class representing the audibility of sound in a space with a given background noise level.
 * Note: this class does not handle reverberation of sound or objects in between the talkers;
 * only the distance between the talkers and the background noise level are taken into account.
 */
public class NoiseLevel 
{
	
	/** Background noise in dB(A). */
	private float backgroundNoiseDb = 60;

	/**
	 * Create a NoiseLevel instance using the background noise level of the given world.
	 */
	public NoiseLevel(NeoWorld world)
	{
		super();
		this.backgroundNoiseDb = world.getBackgroundNoise();
	}
	
	/**
	 * True when the world's background noise is at or below the given level.
	 */
	public boolean checkBackgroundNoise(float backgroundNoiseDb)
	{
		return (this.backgroundNoiseDb <= backgroundNoiseDb) ? true : false;
	}
	
	public boolean isCommunicationAudible(Mat4 fromMat4, Mat4 toMat4, NoiseLevelData maxNoiseData)
	{
		NoiseLevelData noiseLevel = calculateNoiseLevel(fromMat4, toMat4);
		// Relies on declaration order from least to most voice effort. The required level is
		// acceptable when it is no louder than maxNoiseData.
		return (noiseLevel.ordinal() <= maxNoiseData.ordinal()) ? true : false;
	}
	
	private NoiseLevelData calculateNoiseLevel(Mat4 fromMat4, Mat4 toMat4)
	{
		return NoiseLevelData.get(fromMat4.distance(toMat4), backgroundNoiseDb);
	}
	
	public boolean isCommunicationAudible(DistanceResult distanceResult, NoiseLevelData maxNoiseData)
	{
		NoiseLevelData noiseLevel = NoiseLevelData.get(distanceResult.getDistance(), backgroundNoiseDb);
		return (noiseLevel.ordinal() <= maxNoiseData.ordinal()) ? true : false;
	}
	
	/**
	 * Different noise level ranges for different noise sources.
	 */
	public enum NoiseLevelData
	{
		/** 82dB (normal). */
		NORMAL (82),
		/** 88dB (raised voice). */
		RAISED (88),
		/** 92dB (very loud). */
		VERY_LOUD (92),
		/** 98dB (shout). */
		SHOUT (98),
		/** 120dB (difficult voice). */
		DIFFICULT (120),
		/** Outside the range of this calculation. */
		NOT_INTELLIGIBLE (Float.MAX_VALUE);
			
		public final float dbAtZeroDistance;
		
		private NoiseLevelData(float dbAtZeroDistance)
		{
			this.dbAtZeroDistance = dbAtZeroDistance;
		}
		/**
		 * Distance over which this level stays intelligible against the given background noise.
		 * @param backgroundNoiseDb the background noise in dB
		 * @return distance in m
		 */
		public float getDistance(float backgroundNoiseDb)
		{
			// With NORMAL and 60 dB background: (82 - 60) / 7.8 = 2.82, 2^2.82 = 7.06, minus 1
			// gives 6.06 before toMetres. When the background is at or above dbAtZeroDistance the
			// result is 0 or less, so no distance passes the strict check in get.
			return (this == NOT_INTELLIGIBLE) ? Float.MAX_VALUE : (float)UnitConverter.toMetres(Math.pow(2, (dbAtZeroDistance - backgroundNoiseDb)/7.8) - 1);
		}
		
		/**
		 * @param distance in m
		 * @return returnes the minimum NoiseLevelData at which communication will be intelligible over a given distance
		 */
		
		public static NoiseLevelData get(float distance, float backgroundNoiseDb)
		{
			// values() runs in declaration order, so the first level whose range exceeds distance
			// is the least effort needed. NaN or Float.MAX_VALUE distances fall through to the
			// return below.
			for(NoiseLevelData noiseData : NoiseLevelData.values())
			{
				if (distance < noiseData.getDistance(backgroundNoiseDb))
				{
					return noiseData;
				}
			}
			return NoiseLevelData.NOT_INTELLIGIBLE;
		}
	}
	
}
