package no.zenriro.hvrc.lodtool.vrml;

/**
 * A LOD level shown as a box of the model's bounding box size.
 */
public class LODInlineBox extends LODInline {

	/** Box sides along x, y and z */
	protected float width, height, depth;

	public LODInlineBox(float range, float width, float height, float depth) {
		super(range);
		this.width = width;
		this.height = height;
		this.depth = depth;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public float getDepth() {
		return depth;
	}
}
