/*
 * Builds a thin textured box that shows a plan image, and replaces its scene graph under rootBG
 * whenever one of its properties changes. Property events from DefaultPropertyOwner reach
 * ownerPropertyChange. That method loads the image texture, keeps depth equal to width times the
 * image's height-to-width ratio, or updates transparency, and then always calls update to rebuild
 * the box. The image string is first resolved through an optional ArchiveLoader and then parsed as
 * a URI. For an archive-relative path to load, setArchiveLoader must therefore be called before
 * imageUrl is set.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.beans.PropertyChangeEvent;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.util.viewer.archive.ArchiveLoader;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;

public class POPlanView extends DefaultPropertyOwner implements ParametricObject, DimensionObject, SetImageUrl, ArchiveLoader.SupportsArchiveLoader {

	private static final Logger log = Logger.getLogger(POPlanView.class.getName());

	public final Property<Float> width = addObjectProperty("width", 10f);
	public final Property<Float> height = addObjectProperty("height", 0.001f);
	public final Property<Float> depth = addObjectProperty("depth", 10f);
	/**
	 * The empty string and the literal string "null" both mean no image; ownerPropertyChange and
	 * getImageUrl test for either.
	 */
	public final Property<String> imageUrl = addObjectProperty("imageUrl", "null");
	/**
	 * Percent from 0 (opaque) to 100, divided by 100 to give the Java 3D transparency value, so
	 * the default 50 becomes 0.5.
	 */
	public final Property<Integer> transparency = addObjectProperty("transparency", 50);

	private Appearance appearance;
	private BranchGroup rootBG;
	/**
	 * Set only when an image loads; its pixel size gives the width-to-depth ratio.
	 */
	private ImageBoxGeometry.TextureAndImageInfo texImgInfo = null;
	private Texture tex = null;

	/**
	 * Null until setArchiveLoader is called; while null, image paths are parsed exactly as stored.
	 */
	private ArchiveLoader loader = null;

	public POPlanView() {
		appearance = ImageBoxGeometry.createAppearance();

		// Two nested branch groups: update swaps only the inner one, so rootBG, which getObject
		// returns, stays the same object.
		rootBG = SGUtils.wrapInBrancGroup(
				SGUtils.wrapInBrancGroup(
						new Shape3D(ImageBoxGeometry.createBox(width.get(), height.get(), depth.get()), appearance)));

		final TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparencyMode(TransparencyAttributes.NICEST);
		// Java 3D needs these write capabilities so the mode and value can change once the graph
		// is live, as the transparency branch of ownerPropertyChange does.
		ta.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
		ta.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		float tr = transparency.get() / 100.0f;
		ta.setTransparency(tr);
		// Corrects the mode just set, switching to NONE when the starting value is under 0.01.
		setTransparencyMode(ta, tr);

		appearance.setTransparencyAttributes(ta);
		appearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		TextureAttributes texAttr = new TextureAttributes();
		// COMBINE with RGB REPLACE shows the image's own colours, while alpha MODULATE multiplies
		// alpha so the transparency setting still fades the textured plane.
		texAttr.setTextureMode(TextureAttributes.COMBINE);
		texAttr.setCapability(TextureAttributes.ALLOW_MODE_WRITE);
		texAttr.setCombineRgbMode(TextureAttributes.COMBINE_REPLACE);
		texAttr.setCombineAlphaMode(TextureAttributes.COMBINE_MODULATE);
		appearance.setTextureAttributes(texAttr);
	}

	@Override
	public void ownerPropertyChange(PropertyChangeEvent evt) {

		if (evt.getSource() == imageUrl) {

			// Clearing the URL removes the texture but keeps the current size.
			if (imageUrl.get().equals("") || imageUrl.get().equalsIgnoreCase("null")) {
				appearance.setTexture(null);
				tex = null;
			} else {
				// ==== load URL =======================================================
				URI u = getImageUrl();
				if (u != null) {
					try {
						// On a null result tex keeps its previous value, and that value is applied
						// again just below.
						texImgInfo = ImageBoxGeometry.loadTextureAndImageInfo(u.toURL());
						if (texImgInfo != null) {
							tex = texImgInfo.texture;
							// WRAP repeats the image when texture coordinates go outside the range
							// 0 to 1.
							tex.setBoundaryModeS(Texture.WRAP);
							tex.setBoundaryModeT(Texture.WRAP);
							// Re-applies width with its own value so the width branch runs and
							// depth follows the new image's aspect ratio.
							width.forceSet(width.get()); // force texture aspect ratio
						}
						appearance.setTexture(tex);
					} catch (MalformedURLException | IllegalArgumentException ex) {
						// toURL fails for schemes without a URL handler and for relative paths. That is
						// expected for archive-relative paths when no loader is set, so that case is only a
						// warning.
						String scheme = u.getScheme();
						// A set loader or an http, file or ftp scheme makes the failure severe;
						// any other case, such as a relative path with no scheme, is logged as a
						// missing loader.
						if (loader != null || scheme != null && (scheme.startsWith("http") || scheme.startsWith("https")
								|| scheme.startsWith("file") || scheme.startsWith("ftp"))) {
							log.log(Level.SEVERE, "Malformed url: {0}", imageUrl.get());
							log.log(Level.SEVERE, ex.toString(), ex);
						} else {
							log.log(Level.WARNING, "Missing ArchiveLoader for loading url with scheme: {0} ({1})",
									new Object[] { scheme, imageUrl.get() });
						}
					}
				}
			}

		} else if (evt.getSource() == width) {
			float r;
			if (texImgInfo != null) {
				// Casting before the division avoids integer division: an 800 by 400 pixel image
				// gives r = 0.5, so width 10 sets depth 5.
				r = (float) texImgInfo.imgPxHeight / texImgInfo.imgPxWidth;
			} else {
				// Without image info the plane stays square.
				r = 1.0f;
			}
			// Depth is derived from width, so a depth set directly is replaced on the next width
			// change.
			setDepth(getWidth() * r);

		} else if (evt.getSource() == transparency) {
			float tr = transparency.get() / 100.0f;
			// Reuses the attributes object from the constructor, which has value and mode write
			// capabilities.
			appearance.getTransparencyAttributes().setTransparency(tr);
			setTransparencyMode(appearance.getTransparencyAttributes(), tr);
		}
		// Runs for every event, including depth and height, which no branch above handles.
		update();
	}

	// Switches transparency off when the value is close to zero
	private static void setTransparencyMode(TransparencyAttributes ta, float tr) {
		int curMode = ta.getTransparencyMode();
		// Example: transparency 1 gives 0.01 and keeps NICEST blending, while 0 gives 0.0 and
		// turns blending off; the mode is written only when it differs.
		if (tr >= 0.01f) {
			// Transparency in use
			if (curMode != TransparencyAttributes.NICEST) {
				ta.setTransparencyMode(TransparencyAttributes.NICEST);
			}
		} else {
			// Practically opaque: disable transparency
			if (curMode != TransparencyAttributes.NONE) {
				ta.setTransparencyMode(TransparencyAttributes.NONE);
			}
		}
	}

	@Override
	public void setDimension(Vec3 dimension) {
		// Only x and z are used, matching Axis.XZ; y is ignored, and nothing is set when both
		// already match according to MathUtils.isEqual.
		if (dimension != null && (!MathUtils.isEqual(width.get(), dimension.x)
				|| !MathUtils.isEqual(depth.get(), dimension.z))) {
			width.set(dimension.x);
			depth.set(dimension.z);
		}
	}

	@Override
	public Vec3 getDimension() {
		return new Vec3(getWidth(), getHeight(), getDepth());
	}

	@Override
	public Axis getAllowedAxis() {
		return Axis.XZ;
	}

	// === getters and setters for persistence =============================================
	public void setWidth(float width) {
		this.width.set(width);
	}

	public float getWidth() {
		return width.get();
	}

	public void setHeight(float height) {
		this.height.set(height);
	}

	public float getHeight() {
		return height.get();
	}

	public void setDepth(float depth) {
		this.depth.set(depth);
	}

	public float getDepth() {
		return depth.get();
	}

	public void setTransparency(int transparency) {
		// Out-of-range input is clamped, so 150 stores 100 and -5 stores 0.
		int v = MathUtils.clamp(transparency, 0, 100);
		this.transparency.set(v);
	}

	public int getTransparency() {
		return this.transparency.get();
	}

	// ==== URL getter and setter =========================================
	@Override
	public void setImageUrl(String url) {
		this.imageUrl.set(url);
	}

	@Override
	public void setImageUrl(java.net.URI u) {
		if (u != null) {
			// A null URI is ignored and the current image stays.
			this.imageUrl.set(u.toASCIIString());
		}
	}

	@Override
	public void setImageUrl(java.net.URL u) {
		try {
			// A conversion failure is swallowed; the stack trace prints only when
			// CREATEVersion.DEBUG is set, and the image stays unchanged.
			setImageUrl(u.toURI());
		} catch (URISyntaxException ex) {
			if (CREATEVersion.DEBUG) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public URI getImageUrl() {
		URI u = null;
		// Returns null for an empty, "null" or unparsable string; otherwise the loader's resolved
		// URL takes precedence over the raw string.
		if (!imageUrl.get().isEmpty() && !imageUrl.get().equalsIgnoreCase("null")) {
			try {
				u = loadUrl();
				if (u == null) {
					u = new URI(imageUrl.get());
				}
			} catch (URISyntaxException ex) {
				if (CREATEVersion.DEBUG) {
					ex.printStackTrace();
				}
			}
		}
		return u;
	}

	@Override
	public Property getProperty() {
		// Hands out the imageUrl property object itself, not its value.
		return imageUrl;
	}

	// === loading the url =============================================
	private URI loadUrl() throws URISyntaxException {
		if (loader != null) {
			// Resolves the stored string as an image path relative to the archive; a null result
			// makes getImageUrl parse the string directly.
			URL url = loader.toURL(new RelativePath(imageUrl.get(), FileType.IMAGE));
			if (url != null) {
				return url.toURI();
			}
		}
		return null;
	}

	// === BEAN updating code ==================================

	private void update() {

		// Generate a new geometry with the correct size
		GeometryArray g = ImageBoxGeometry.createBox(getWidth(), getHeight(), getDepth(), 1, 1);

		// Removing first leaves exactly one box attached; the appearance, with its texture and
		// transparency, is shared by every rebuild.
		rootBG.removeAllChildren();
		Shape3D shape = new Shape3D(g, appearance);
		rootBG.addChild(SGUtils.wrapInBrancGroup(shape));
	}

	@Override
	public BranchGroup getObject() {
		return rootBG;
	}

	// ////// MAIN ///////////////////////

	public static void main(String args[]) throws Exception {
	}

	@Override
	public void setArchiveLoader(ArchiveLoader loader) {
		// Takes effect on the next image load; a texture that is already loaded is not reloaded.
		this.loader = loader;
	}
}
