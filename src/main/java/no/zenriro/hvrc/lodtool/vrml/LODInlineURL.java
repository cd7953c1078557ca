package no.zenriro.hvrc.lodtool.vrml;

/**
 * A LOD level that inlines a model file, named by its URL relative to the LOD file.
 */
public class LODInlineURL extends LODInline {

	/** URL of the inlined model */
	protected String url;

	public LODInlineURL(float range, String url) {
		super(range);
		this.url = url;
	}

	public String getURL() {
		return url;
	}
}
