package no.zenriro.hvrc.lodtool.vrml;

/**
 * One level of a LOD node: the distance at which it starts. A plain LODInline is an empty level
 * (nothing shown); LODInlineURL and LODInlineBox are levels with content.
 */
public class LODInline {

	/** The distance from which this level is shown */
	protected float range;

	public LODInline(float range) {
		this.range = range;
	}

	public float getRange() {
		return range;
	}
}
