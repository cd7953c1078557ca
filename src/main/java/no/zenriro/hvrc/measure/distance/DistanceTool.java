package no.zenriro.hvrc.measure.distance;

import java.io.Serializable;

public class DistanceTool implements Serializable {

	private double[] fromPoint;
	private double[] toPoint;
	
	/**
	 * DistanceTool constructor
	 * 
	 */
	public DistanceTool() {
		// Defaults are 2 apart along z, so a new tool reports distance 2.
		fromPoint = new double[] { 0., 0., -1. };
		toPoint =  new double[] { 0., 0., 1. };
	}
	
	/**
	 * set the start XYZ coordinates
	 * 
	 * @param fromPoint
	 */
	public void setFromPoint(double[] fromPoint) {
		// getDistance reads indexes 0 to 2, so shorter arrays are rejected; extra entries are
		// ignored. The array is stored as given.
		if (fromPoint == null || fromPoint.length < 3) {
			throw new IllegalArgumentException("Illegal fromPoint " + fromPoint);
		}
		this.fromPoint = fromPoint;
	}

	/**
	 * get the start (x,y,z) coordinates
	 * 
	 * @return frompoint
	 */
	public double[] getFromPoint() {
		return fromPoint;
	}
	
	/**
	 * set the end XYZ coordinates
	 * 
	 * @param toPoint
	 */
	public void setToPoint(double[] toPoint) {
		if (toPoint == null || toPoint.length < 3) {
			throw new IllegalArgumentException("Illegal toPoint " + toPoint);
		}
		this.toPoint = toPoint;
	}

	/**
	 * get the end (x,y,z) coordinates
	 * 
	 * @return topoint
	 */
	public double[] getToPoint() {
		return toPoint;
	}
	
	/**
	 * get the measured distance
	 * 
	 * @return double
	 */
	public double getDistance() {
		// Euclidean distance, e.g. (0,0,-1) to (0,0,1) gives 2.
		double dist;
		double dx = toPoint[0] - fromPoint[0];
		double dy = toPoint[1] - fromPoint[1];
		double dz = toPoint[2] - fromPoint[2];
		
		
		dist = Math.sqrt(dx*dx + dy*dy + dz*dz);
		
		return dist;
	}	
}
