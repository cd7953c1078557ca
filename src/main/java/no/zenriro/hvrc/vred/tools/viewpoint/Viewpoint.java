/*
 * Camera pose plus orbit distance, with blending between two poses for animated view moves.
 */
package no.zenriro.hvrc.vred.tools.viewpoint;

import no.zenriro.hvrc.utils.j3d.Mat4;

public class Viewpoint {
	public Mat4 transform = new Mat4();
	public double distance = 1;

	public Viewpoint() {
	}
	public Viewpoint(Mat4 transform, double distance) {
		this.transform = transform;
		this.distance = distance;
	}

	public Viewpoint interpolate(Viewpoint to, float t) {
		Viewpoint copy = new Viewpoint();
		copy.transform = Mat4.interpolate(transform, to.transform, t);
		// Linear blend; for example, going from 2 to 6 at t = 0.25 gives 3.
		copy.distance = distance + t * (to.distance - distance);
		return copy;
	}
}
