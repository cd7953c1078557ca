/*
 * Lets an object expose and replace its TransformData; the setter returns a Transformable, so
 * calls can be chained.
 */
package no.zenriro.hvrc.utils.j3d;

public interface Transformable {
	public Transformable setTransformData(TransformData transform);

	public TransformData getTransformData();
}
