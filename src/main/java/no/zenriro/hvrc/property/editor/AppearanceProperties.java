/*
 * Holds an editable copy of every setting of a Java 3D Appearance as individual properties, and
 * turns edits back into new Appearance objects. update() reads the Appearance held by the wrapped
 * property into these fields, using fixed defaults wherever a component is absent.
 * createNewAppearance() does the reverse and attaches a component only when some of its values
 * differ from those same defaults. Edits from the editor arrive through the two listener methods,
 * which store the value and forward a whole new Appearance to the outer listener. Adjust calls
 * remember the Appearance from before the first adjust, so the later change reports it as the old
 * value.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.Color;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyI18N;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.swing.UIUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Color4f;

/**
 * Each public property below doubles as the editor's field and as the source for
 * createNewAppearance(); its initial value equals the value update() assigns when the matching
 * Java 3D component is null.
 */
@I18N(bundle = "no/zenriro/hvrc/property/property")
public class AppearanceProperties extends DefaultPropertyOwner implements PropertyEditorListener {
	public final Property<PolygonMode> polygonMode = addObjectProperty("PolygonMode", PolygonMode.FILL);
	public final Property<FaceCulling> faceCulling = addObjectProperty("FaceCulling", FaceCulling.BACK);
	public final Property<ShadeModel> shadeModel = addObjectProperty("ShadeModel", ShadeModel.GOURAUD);
	public final Property<java.awt.Color> ambient = addObjectProperty("Ambient", new java.awt.Color(0.2f, 0.2f, 0.2f));
	public final Property<java.awt.Color> diffuse = addObjectProperty("Diffuse", Color.WHITE);
	public final Property<java.awt.Color> specular = addObjectProperty("Specular", Color.WHITE);
	public final Property<java.awt.Color> emissive = addObjectProperty("Emissive", Color.BLACK);
	public final Property<Float> shininess = addObjectProperty("Shininess", 64f);
	public final Property<Boolean> transparancyEnabled = addObjectProperty("TransparencyEnabled", false);
	public final Property<Float> transparancy = addObjectProperty("Transparency", 0f);
	public final Property<SrcBlendFunction> srcBlendFunction =
			addObjectProperty("SourceBlendFunction", SrcBlendFunction.SRC_ALPHA);
	public final Property<DstBlendFunction> dstBlendFunction =
			addObjectProperty("DestinationBlendFunction", DstBlendFunction.ONE_MINUS_SRC_ALPHA);
	public final Property<Float> lineWidth = addObjectProperty("LineWidth", 1f);
	public final Property<LinePattern> linePattern = addObjectProperty("LinePattern", LinePattern.SOLID);
	public final Property<Boolean> lineAntialiasing = addObjectProperty("LineAntialiasing", false);
	public final Property<Float> pointSize = addObjectProperty("PointSize", 1f);
	public final Property<Boolean> pointAntialiasing = addObjectProperty("PointAntialiasing", false);
	public final Property<TextureMode> textureMode = addObjectProperty("TextureMode", TextureMode.REPLACE);
	public final Property<java.awt.Color> textureBlendColor = addObjectProperty("TextureBlendColor", Color.BLACK);
	public final Property<Float> textureBlendAlpha = addObjectProperty("TextureBlendAlpha", 0f);
	public final Property<Float> textureTranslateX = addObjectProperty("TextureTranslateX", 0f);
	public final Property<Float> textureTranslateY = addObjectProperty("TextureTranslateY", 0f);
	public final Property<Float> textureRotate = addObjectProperty("TextureRotate", 0f);
	public final Property<Float> textureScaleX = addObjectProperty("TextureScaleX", 1f);
	public final Property<Float> textureScaleY = addObjectProperty("TextureScaleY", 1f);
	public final Property<Boolean> depthBufferEnabled = addObjectProperty("DepthBufferEnabled", true);
	public final Property<Boolean> depthBufferWriteEnabled =
			addObjectProperty("DepthBufferWriteEnabled", true);
	public final Property<TestFunction> depthTestFunction =
			addObjectProperty("DepthTestFunction", TestFunction.LESS_OR_EQUAL);
	public final Property<TestFunction> alphaTestFunction = addObjectProperty("AlphaTestFunction", TestFunction.ALWAYS);
	public final Property<Float> alphaTestValue = addObjectProperty("AlphaTestValue", 0f);
	public final Property<Boolean> visible = addObjectProperty("Visible", true);

	/**
	 * Read by update() and by the request methods but never set here; new appearances go to the
	 * outer listener instead.
	 */
	private final Property<Appearance> appearanceProperty;
	private final PropertyEditorListener listener;
	private final EditorPanel editorPanel;
	/**
	 * True only while update() copies values in, so requests arriving meanwhile store the value
	 * without being forwarded as a user edit.
	 */
	private boolean updating = false;
	/**
	 * The Appearance seen at the first adjust of a sequence; cleared by the next change, which
	 * reports it as the old value.
	 */
	private Appearance oldAppearance = null;

	public AppearanceProperties(
			Property<Appearance> appearanceProperty,
			PropertyEditorListener listener,
			EditorPanel editorPanel) {
		this.appearanceProperty = appearanceProperty;
		this.listener = listener;
		this.editorPanel = editorPanel;
		// Only shininess gets a display name from PropertyI18N here.
		shininess.setDisplayName(PropertyI18N.get(shininess.getName()));
		// Passes the bounds 1 and 128 to clamp for shininess, and 0 and 1 for the texture blend
		// alpha.
		shininess.clamp(1f, 128f);
		textureBlendAlpha.clamp(0f, 1f);
	}

	/**
	 * Starts from AppearanceType's instance and adds each attribute object only when its values
	 * leave the defaults, so an all-default state yields an Appearance that update() maps back to
	 * the same values.
	 */
	public Appearance createNewAppearance() {
		Appearance appearance = AppearanceType.createAppearanceInstance();
		Material material = appearance.getMaterial();
		// The base instance may carry no Material, in which case the colour and shininess
		// properties are dropped from the result.
		if (material != null) {
			material.setShininess(shininess.get());
			material.setAmbientColor(new Color3f(ambient.get().getColorComponents(null)));
			material.setDiffuseColor(new Color3f(diffuse.get().getColorComponents(null)));
			material.setSpecularColor(new Color3f(specular.get().getColorComponents(null)));
			material.setEmissiveColor(new Color3f(emissive.get().getColorComponents(null)));
		}
		// Any one of the four values off its default attaches the attributes; for example enabled
		// false with transparency 0.3 attaches them in mode NONE and still stores 0.3.
		if (transparancyEnabled.get() ||
				transparancy.get() > 0 ||
				srcBlendFunction.get() != SrcBlendFunction.SRC_ALPHA ||
				dstBlendFunction.get() != DstBlendFunction.ONE_MINUS_SRC_ALPHA) {
			// The boolean maps only to BLENDED or NONE; update() reads every other Java 3D mode
			// back as not enabled.
			appearance.setTransparencyAttributes(new TransparencyAttributes(
					transparancyEnabled.get() ? TransparencyAttributes.BLENDED : TransparencyAttributes.NONE,
					transparancy.get(),
					srcBlendFunction.get().src,
					dstBlendFunction.get().dst));
		}
		if (polygonMode.get() != PolygonMode.FILL ||
				faceCulling.get() != FaceCulling.BACK) {
			// The last argument is a polygon offset of 0.
			appearance.setPolygonAttributes(new PolygonAttributes(
					polygonMode.get().mode,
					faceCulling.get().faceCulling,
					0));
		}
		if (shadeModel.get() != ShadeModel.GOURAUD) {
			// Built with colour 1, 1, 1; only the shade model comes from the properties.
			appearance.setColoringAttributes(new ColoringAttributes(1, 1, 1, shadeModel.get().shadeModel));
		}
		// Width is compared exactly against 1, so any other float such as 1.0001 attaches line
		// attributes.
		if (lineWidth.get() != 1f ||
				linePattern.get() != LinePattern.SOLID ||
				lineAntialiasing.get()) {
			appearance.setLineAttributes(new LineAttributes(lineWidth.get(), linePattern.get().linePattern,
					lineAntialiasing.get()));
		}
		if (pointSize.get() != 1 ||
				pointAntialiasing.get()) {
			appearance.setPointAttributes(new PointAttributes(pointSize.get(), pointAntialiasing.get()));
		}
		if (textureMode.get() != TextureMode.REPLACE ||
				textureScaleX.get() != 1 ||
				textureScaleY.get() != 1 ||
				textureTranslateX.get() != 0 ||
				textureTranslateY.get() != 0 ||
				textureRotate.get() != 0 ||
				!textureBlendColor.get().equals(Color.BLACK) ||
				textureBlendAlpha.get() != 0) {
			// getRGBComponents fills four values, but the alpha is then replaced, so Color.RED
			// with a blend alpha of 0.5 gives (1, 0, 0, 0.5).
			Color4f blendColor = new Color4f(textureBlendColor.get().getRGBComponents(null));
			blendColor.w = textureBlendAlpha.get();
			// Perspective correction is fixed at NICEST and is not one of the edited properties.
			appearance.setTextureAttributes(new TextureAttributes(
					textureMode.get().mode,
					createTextureTransform(),
					blendColor,
					TextureAttributes.NICEST));
		}
		// Hiding the shape also needs rendering attributes, since visibility is stored on them.
		if (depthTestFunction.get() != TestFunction.LESS_OR_EQUAL ||
				!depthBufferEnabled.get() ||
				!depthBufferWriteEnabled.get() ||
				alphaTestFunction.get() != TestFunction.ALWAYS ||
				alphaTestValue.get() != 0 || !visible.get()) {
			// The depth test function and visibility are set after construction because this
			// constructor takes neither.
			RenderingAttributes attributes = new RenderingAttributes(
					depthBufferEnabled.get(),
					depthBufferWriteEnabled.get(),
					alphaTestValue.get(),
					alphaTestFunction.get().function);
			attributes.setDepthTestFunction(depthTestFunction.get().function);
			attributes.setVisible(visible.get());
			appearance.setRenderingAttributes(attributes);
		}
		return appearance;
	}

	/**
	 * Chains translation on the XY plane, a rotation about Z in degrees and an XY scale with Z
	 * kept at 1; update() reads back the same three parts from the texture transform.
	 */
	private Transform3D createTextureTransform() {
		return new Mat4().setTranslation_(new Vec3(
				textureTranslateX.get(), textureTranslateY.get(), 0))
				.rotateEulerDeg(0, 0, textureRotate.get())
				.setScale(textureScaleX.get(), textureScaleY.get(), 1.0);
	}

	/**
	 * The Appearance held by the property must be non-null, as its getters are called without a
	 * check.
	 */
	public void update() {
		updating = true;
		Appearance appearance = appearanceProperty.get();
		Material material = appearance.getMaterial();
		// A fresh Material supplies Java 3D's own defaults when the Appearance has none.
		if (material == null) {
			material = new Material();
		}
		shininess.set(material.getShininess());
		Color3f color3f = new Color3f();
		material.getAmbientColor(color3f);
		// The float Color constructor only accepts components from 0 to 1, so Material colours
		// outside that range make this throw.
		ambient.set(new Color(color3f.x, color3f.y, color3f.z));
		material.getDiffuseColor(color3f);
		diffuse.set(new Color(color3f.x, color3f.y, color3f.z));
		material.getSpecularColor(color3f);
		specular.set(new Color(color3f.x, color3f.y, color3f.z));
		material.getEmissiveColor(color3f);
		emissive.set(new Color(color3f.x, color3f.y, color3f.z));
		TransparencyAttributes transparencyAttributes = appearance.getTransparencyAttributes();
		if (transparencyAttributes != null) {
			// Only BLENDED reads as enabled, so a FASTEST, NICEST or SCREEN_DOOR mode becomes
			// false.
			transparancyEnabled.set(transparencyAttributes.getTransparencyMode() == TransparencyAttributes.BLENDED);
			transparancy.set(transparencyAttributes.getTransparency());
			srcBlendFunction.set(SrcBlendFunction.from(transparencyAttributes.getSrcBlendFunction()));
			dstBlendFunction.set(DstBlendFunction.from(transparencyAttributes.getDstBlendFunction()));
		} else {
			transparancyEnabled.set(false);
			transparancy.set(0f);
			srcBlendFunction.set(SrcBlendFunction.SRC_ALPHA);
			dstBlendFunction.set(DstBlendFunction.ONE_MINUS_SRC_ALPHA);
		}
		transparancy.set(transparencyAttributes == null ? 0 : transparencyAttributes.getTransparency());
		PolygonAttributes polygonAttributes = appearance.getPolygonAttributes();
		if (polygonAttributes != null) {
			polygonMode.set(PolygonMode.from(polygonAttributes.getPolygonMode()));
			faceCulling.set(FaceCulling.from(polygonAttributes.getCullFace()));
		} else {
			polygonMode.set(PolygonMode.FILL);
			faceCulling.set(FaceCulling.BACK);
		}
		ColoringAttributes coloringAttributes = appearance.getColoringAttributes();
		// Anything other than SHADE_FLAT reads as GOURAUD.
		shadeModel.set(coloringAttributes == null ?
				ShadeModel.GOURAUD : ShadeModel.from(coloringAttributes.getShadeModel()));
		LineAttributes lineAttributes = appearance.getLineAttributes();
		if (lineAttributes != null) {
			lineWidth.set(lineAttributes.getLineWidth());
			linePattern.set(LinePattern.from(lineAttributes.getLinePattern()));
			lineAntialiasing.set(lineAttributes.getLineAntialiasingEnable());
		} else {
			lineWidth.set(1f);
			linePattern.set(LinePattern.SOLID);
			lineAntialiasing.set(false);
		}
		PointAttributes pointAttributes = appearance.getPointAttributes();
		pointSize.set(pointAttributes == null ? 1 : pointAttributes.getPointSize());
		pointAntialiasing.set(pointAttributes == null ? false : pointAttributes.getPointAntialiasingEnable());
		TextureAttributes textureAttributes = appearance.getTextureAttributes();
		if (textureAttributes != null) {
			textureMode.set(TextureMode.from(textureAttributes.getTextureMode()));
			Color4f color4f = new Color4f();
			textureAttributes.getTextureBlendColor(color4f);
			// The colour keeps red, green and blue only; the alpha goes to its own property.
			textureBlendColor.set(new Color(color4f.x, color4f.y, color4f.z));
			textureBlendAlpha.set(color4f.w);
			Mat4 mat = new Mat4();
			// Copies the texture transform into a Mat4 so it can be split into translation, Z
			// rotation and scale.
			textureAttributes.getTextureTransform(mat);
			Vec3 translation = mat.getTranslation();
			textureTranslateX.set(translation.x);
			textureTranslateY.set(translation.y);
			Vec3 eulerDeg = mat.getEulerDeg();
			textureRotate.set(eulerDeg.z);
			Vec3 scale3 = mat.getScale3();
			textureScaleX.set(scale3.x);
			textureScaleY.set(scale3.y);
		} else {
			textureMode.set(TextureMode.REPLACE);
			textureBlendColor.set(Color.BLACK);
			textureBlendAlpha.set(0f);
			textureTranslateX.set(0f);
			textureTranslateY.set(0f);
			textureRotate.set(0f);
			textureScaleX.set(1f);
			textureScaleY.set(1f);
		}
		RenderingAttributes renderingAttributes = appearance.getRenderingAttributes();
		if (renderingAttributes != null) {
			depthBufferEnabled.set(renderingAttributes.getDepthBufferEnable());
			depthBufferWriteEnabled.set(renderingAttributes.getDepthBufferWriteEnable());
			depthTestFunction.set(TestFunction.from(renderingAttributes.getDepthTestFunction()));
			alphaTestFunction.set(TestFunction.from(renderingAttributes.getAlphaTestFunction()));
			alphaTestValue.set(renderingAttributes.getAlphaTestValue());
			visible.set(renderingAttributes.getVisible());
		} else {
			depthBufferEnabled.set(true);
			depthBufferWriteEnabled.set(true);
			depthTestFunction.set(TestFunction.LESS_OR_EQUAL);
			alphaTestFunction.set(TestFunction.ALWAYS);
			alphaTestValue.set(0f);
			visible.set(true);
		}
		// Reset before the panel update so later requests are forwarded again.
		updating = false;
		// Enabling the panel runs on the Swing event thread and is skipped when no panel was
		// given; a read-only property leaves it disabled.
		UIUtils.invokeInEDT(() -> {
			if (editorPanel != null) {
				editorPanel.setEnabled(!appearanceProperty.isReadOnly());
			}
		});
	}

	/**
	 * Used for intermediate edits; each call sends the outer listener the current Appearance and a
	 * fresh one built from the properties.
	 */
	@Override
	public void requestPropertyAdjust(Property property, Object oldValue, Object newValue) {
		// Only the first adjust of a sequence records the starting Appearance; later adjusts leave
		// it alone.
		if (oldAppearance == null) {
			oldAppearance = appearanceProperty.get();
		}
		property.set(newValue);
		if (!updating) {
			// The old value sent is whatever the wrapped property holds now, which may already
			// reflect earlier adjusts.
			listener.requestPropertyAdjust(appearanceProperty, appearanceProperty.get(), createNewAppearance());
		}
	}

	/**
	 * Ends an edit; the outer listener receives one change from the pre-adjust Appearance to the
	 * final one.
	 */
	@Override
	public void requestPropertyChange(Property property, Object oldValue, Object newValue) {
		property.set(newValue);
		if (!updating) {
			// With no adjust before it, the current Appearance serves as the old value.
			final Appearance appearance = oldAppearance != null ? oldAppearance : appearanceProperty.get();
			// Cleared before forwarding so the next adjust sequence records its own start.
			oldAppearance = null;
			listener.requestPropertyChange(appearanceProperty, appearance, createNewAppearance());
		}
	}

	/**
	 * Each enum pairs a constant with its Java 3D int; from() maps an int back and turns any value
	 * it does not list into the constant used as the property default.
	 */
	public enum PolygonMode {
		POINT(PolygonAttributes.POLYGON_POINT),
		LINE(PolygonAttributes.POLYGON_LINE),
		FILL(PolygonAttributes.POLYGON_FILL);

		public final int mode;

		PolygonMode(int mode) {
			this.mode = mode;
		}

		/**
		 * POLYGON_FILL and unknown values both give FILL.
		 */
		public static PolygonMode from(int value) {
			switch (value) {
				case PolygonAttributes.POLYGON_POINT:
					return POINT;
				case PolygonAttributes.POLYGON_LINE:
					return LINE;
				default:
					return FILL;
			}
		}

		/**
		 * The text shown for every constant in these enums is the PropertyI18N lookup of its
		 * constant name.
		 */
		@Override
		public String toString() {
			return PropertyI18N.get(name());
		}
	}

	public enum TextureMode {
		MODULATE(TextureAttributes.MODULATE),
		DECAL(TextureAttributes.DECAL),
		BLEND(TextureAttributes.BLEND),
		REPLACE(TextureAttributes.REPLACE);

		public final int mode;

		TextureMode(int mode) {
			this.mode = mode;
		}

		/**
		 * REPLACE is the default branch, so it also covers every mode not listed.
		 */
		public static TextureMode from(int value) {
			switch (value) {
				case TextureAttributes.MODULATE:
					return MODULATE;
				case TextureAttributes.DECAL:
					return DECAL;
				case TextureAttributes.BLEND:
					return BLEND;
				default:
					return REPLACE;
			}
		}

		@Override
		public String toString() {
			return PropertyI18N.get(name());
		}
	}

	public enum FaceCulling {
		NONE(PolygonAttributes.CULL_NONE),
		BACK(PolygonAttributes.CULL_BACK),
		FRONT(PolygonAttributes.CULL_FRONT);

		public final int faceCulling;

		FaceCulling(int faceCulling) {
			this.faceCulling = faceCulling;
		}

		/**
		 * CULL_BACK and unlisted values both give BACK.
		 */
		public static FaceCulling from(int value) {
			switch (value) {
				case PolygonAttributes.CULL_NONE:
					return NONE;
				case PolygonAttributes.CULL_FRONT:
					return FRONT;
				default:
					return BACK;
			}
		}

		@Override
		public String toString() {
			return PropertyI18N.get(name());
		}
	}

	public enum ShadeModel {
		FLAT(ColoringAttributes.SHADE_FLAT),
		GOURAUD(ColoringAttributes.SHADE_GOURAUD);

		public final int shadeModel;

		ShadeModel(int shadeModel) {
			this.shadeModel = shadeModel;
		}

		/**
		 * Only SHADE_FLAT is recognised; every other value gives GOURAUD.
		 */
		public static ShadeModel from(int value) {
			return value == ColoringAttributes.SHADE_FLAT ? FLAT : GOURAUD;
		}

		@Override
		public String toString() {
			return PropertyI18N.get(name());
		}
	}

	public enum LinePattern {
		SOLID(LineAttributes.PATTERN_SOLID),
		DASH(LineAttributes.PATTERN_DASH),
		DOT(LineAttributes.PATTERN_DOT),
		DASH_DOT(LineAttributes.PATTERN_DASH_DOT);

		public final int linePattern;

		LinePattern(int linePattern) {
			this.linePattern = linePattern;
		}

		/**
		 * PATTERN_SOLID and any unlisted pattern, such as a user-defined one, give SOLID.
		 */
		public static LinePattern from(int value) {
			switch (value) {
				case LineAttributes.PATTERN_DASH:
					return DASH;
				case LineAttributes.PATTERN_DOT:
					return DOT;
				case LineAttributes.PATTERN_DASH_DOT:
					return DASH_DOT;
				default:
					return SOLID;
			}
		}

		@Override
		public String toString() {
			return PropertyI18N.get(name());
		}
	}

	/**
	 * Offers no source-colour constants, so a BLEND_SRC_COLOR read from an Appearance falls to
	 * SRC_ALPHA.
	 */
	public enum SrcBlendFunction {
		ZERO(TransparencyAttributes.BLEND_ZERO),
		ONE(TransparencyAttributes.BLEND_ONE),
		SRC_ALPHA(TransparencyAttributes.BLEND_SRC_ALPHA),
		ONE_MINUS_SRC_ALPHA(TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA),
		DST_COLOR(TransparencyAttributes.BLEND_DST_COLOR),
		ONE_MINUS_DST_COLOR(TransparencyAttributes.BLEND_ONE_MINUS_DST_COLOR);

		public final int src;

		SrcBlendFunction(int src) {
			this.src = src;
		}

		/**
		 * BLEND_SRC_ALPHA has no case of its own and is handled by the default branch.
		 */
		public static SrcBlendFunction from(int value) {
			switch (value) {
				case TransparencyAttributes.BLEND_ZERO:
					return ZERO;
				case TransparencyAttributes.BLEND_ONE:
					return ONE;
				case TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA:
					return ONE_MINUS_SRC_ALPHA;
				case TransparencyAttributes.BLEND_DST_COLOR:
					return DST_COLOR;
				case TransparencyAttributes.BLEND_ONE_MINUS_DST_COLOR:
					return ONE_MINUS_DST_COLOR;
				default:
					return SRC_ALPHA;
			}
		}

		@Override
		public String toString() {
			return PropertyI18N.get(name());
		}
	}

	/**
	 * Offers no destination-colour constants, so a BLEND_DST_COLOR read from an Appearance falls
	 * to ONE_MINUS_SRC_ALPHA.
	 */
	public enum DstBlendFunction {
		ZERO(TransparencyAttributes.BLEND_ZERO),
		ONE(TransparencyAttributes.BLEND_ONE),
		SRC_ALPHA(TransparencyAttributes.BLEND_SRC_ALPHA),
		ONE_MINUS_SRC_ALPHA(TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA),
		SRC_COLOR(TransparencyAttributes.BLEND_SRC_COLOR),
		ONE_MINUS_SRC_COLOR(TransparencyAttributes.BLEND_ONE_MINUS_SRC_COLOR);

		public final int dst;

		DstBlendFunction(int dst) {
			this.dst = dst;
		}

		/**
		 * BLEND_ONE_MINUS_SRC_ALPHA has no case of its own and is handled by the default branch.
		 */
		public static DstBlendFunction from(int value) {
			switch (value) {
				case TransparencyAttributes.BLEND_ZERO:
					return ZERO;
				case TransparencyAttributes.BLEND_ONE:
					return ONE;
				case TransparencyAttributes.BLEND_SRC_ALPHA:
					return SRC_ALPHA;
				case TransparencyAttributes.BLEND_SRC_COLOR:
					return SRC_COLOR;
				case TransparencyAttributes.BLEND_ONE_MINUS_SRC_COLOR:
					return ONE_MINUS_SRC_COLOR;
				default:
					return ONE_MINUS_SRC_ALPHA;
			}
		}

		@Override
		public String toString() {
			return PropertyI18N.get(name());
		}
	}

	/**
	 * Used for both the depth test and the alpha test; the two properties start from different
	 * defaults.
	 */
	public enum TestFunction {
		ALWAYS(RenderingAttributes.ALWAYS),
		NEVER(RenderingAttributes.NEVER),
		EQUAL(RenderingAttributes.EQUAL),
		NOT_EQUAL(RenderingAttributes.NOT_EQUAL),
		LESS(RenderingAttributes.LESS),
		LESS_OR_EQUAL(RenderingAttributes.LESS_OR_EQUAL),
		GREATER(RenderingAttributes.GREATER),
		GREATER_OR_EQUAL(RenderingAttributes.GREATER_OR_EQUAL);

		public final int function;

		TestFunction(int function) {
			this.function = function;
		}

		/**
		 * Unlisted values give LESS_OR_EQUAL whichever of the two tests they came from.
		 */
		public static TestFunction from(int value) {
			switch (value) {
				case RenderingAttributes.ALWAYS:
					return ALWAYS;
				case RenderingAttributes.NEVER:
					return NEVER;
				case RenderingAttributes.EQUAL:
					return EQUAL;
				case RenderingAttributes.NOT_EQUAL:
					return NOT_EQUAL;
				case RenderingAttributes.LESS:
					return LESS;
				case RenderingAttributes.LESS_OR_EQUAL:
					return LESS_OR_EQUAL;
				case RenderingAttributes.GREATER:
					return GREATER;
				case RenderingAttributes.GREATER_OR_EQUAL:
					return GREATER_OR_EQUAL;
				default:
					return LESS_OR_EQUAL;
			}
		}

		@Override
		public String toString() {
			return PropertyI18N.get(name());
		}
	}
}
