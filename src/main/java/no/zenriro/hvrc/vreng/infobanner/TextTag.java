/*
 * Scene component that shows a text banner with a category icon near its simulation object, joined
 * to it by a line and marked by a small sphere. Changes to the text, font size or category rebuild
 * the banner image through InfoBannerImage and UrlToImageCache and hand it to the ImageRaster. The
 * depth property toggles depth testing on one RenderingAttributes shared by the raster, line and
 * sphere. Attaching adds the branch group to the object's transform, and each update moves the
 * banner toward the viewer and up by the offset, keeping the line's end on it.
 */
package no.zenriro.hvrc.vreng.infobanner;

import java.awt.Color;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.ImageRaster;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.sg.Billboard;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;

@I18N
public class TextTag extends SimulationComponent
{
	public final Property<String> text = addObjectProperty("Text", "Text");
	public final Property<Integer> fontSize = addObjectProperty("FontSize", 12);
	public final Property<TextTagCategory> textTagCategory = addObjectProperty("TextTagCategory", TextTagCategory.INFO);
	public final Property<Float> offset = addObjectProperty("Offset", 0.2f);
	public final Property<Boolean> depthBufferEnabled = addObjectProperty("DepthBufferEnabled", true);
	/**
	 * Classpath resource paths, loaded through UrlToImageCache.
	 */
	private static final String INFO_ICON_URL = "no/zenriro/hvrc/vreng/infobanner/Info.png";
	private static final String WARNING_ICON_URL = "no/zenriro/hvrc/vreng/infobanner/Warning.png";
	private static final String QUESTION_ICON_URL = "no/zenriro/hvrc/vreng/infobanner/Question.png";
	private final ImageRaster imageRaster = new ImageRaster(50);
	private final UrlToImageCache urlToImageCache = new UrlToImageCache();
	/**
	 * The line's far endpoint is rewritten on every update, which needs the coordinate-write
	 * capability set in the constructor.
	 */
	private final LineArray line;
	private final BranchGroup bg = SGUtils.createBranchGroup();
	private final TransformGroup offsetTG = SGUtils.createTransformGroup();
	private final RenderingAttributes renderingAttributes = new RenderingAttributes();

	public TextTag()
	{
		// Allows depth testing to be switched after the scene is live, as propertyChange does.
		renderingAttributes.setCapability(RenderingAttributes.ALLOW_DEPTH_ENABLE_WRITE);
		imageRaster.appearance.setRenderingAttributes(renderingAttributes);

		offsetTG.addChild(imageRaster);
		// Initial placement straight up by the offset; update replaces it with a viewer-facing
		// position.
		Vec3 offsetVec = new Vec3(0, offset.get(), 0);
		offsetTG.setTransform(new Mat4().translate(offsetVec));
		final float[] coordinates = { 0, 0, 0, offsetVec.x, offsetVec.y, offsetVec.z };
		final float[] colors = { 0, 0, 0, 0, 0, 0 };
		final LineArray line = new LineArray(2, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		line.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
		line.setCoordinates(0, coordinates);
		line.setColors(0, colors);
		Appearance appearance = new Appearance();
		appearance.setLineAttributes(new LineAttributes(2, LineAttributes.PATTERN_SOLID, true));
		appearance.setColoringAttributes(new ColoringAttributes(new Color3f(), ColoringAttributes.NICEST));
		appearance.setRenderingAttributes(renderingAttributes);
		Shape3D shape3D = new Shape3D(line, appearance);
		bg.addChild(SGUtils.wrapInBrancGroup(offsetTG, SGUtils.wrapInBrancGroup(shape3D), new Sphere(0.05f, appearance)));

		this.line = line;
	}

	private void updateInfoBanner()
	{
		// The regex matches a literal backslash followed by n, not a newline character, so text
		// entered as "A\nB" becomes two lines.
		List<InfoBannerImage.TextLine> textLineList = Arrays.stream(text.get().split("\\\\n"))
											.map(InfoBannerImage.TextLine::new)
											.collect(Collectors.toList());
		List<String> imageUrlList = new ArrayList<>();
		// NONE falls to the default branch and leaves the list empty, so the banner shows text
		// only.
		switch (textTagCategory.get())
		{
		case INFO:
			imageUrlList.add(INFO_ICON_URL);
			break;
		case WARNING:
			imageUrlList.add(WARNING_ICON_URL);
			break;
		case QUESTION:
			imageUrlList.add(QUESTION_ICON_URL);
			break;
		default:
			break;
		}

		List<BufferedImage> imageList = urlToImageCache.toImages(imageUrlList);
		InfoBannerImage infoBannerImage = new InfoBannerImage(textLineList, imageList, InfoBannerImage.DEFAULT_BACKGROUND,
				Color.BLACK, fontSize.get(), 2, new Insets(1, 1, 1, 1));
		// The logical width and height go along with the padded power-of-two image so only the
		// painted area is used.
		imageRaster.setImage(new ImageRaster.Image(infoBannerImage.bufferedImage, infoBannerImage.width, infoBannerImage.height));
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		Object source = evt.getSource();
		// Sources are compared by identity with this component's own property objects.
		if (source == fontSize || source == textTagCategory || source == text)
		{
			updateInfoBanner();
		}
		else if (source == depthBufferEnabled)
		{
			renderingAttributes.setDepthBufferEnable(depthBufferEnabled.get());
		}
	}

	@Override
	protected void attachedToWorld()
	{
		// Listeners are told the scene content changed both when bg is added here and when it is
		// removed on detach.
		getSimulationObject().getTransform().addContent(bg);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	protected void willBeDetachedFromWorld()
	{
		getSimulationObject().getTransform().removeContent(bg);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@EventMethod(priority = 1000, runInEditor = true)
	public void update(float dt) {
		SceneGraphSystem sgs = getSystem(SceneGraphSystem.class);
		// Without a scene graph system there is no viewer, so the banner keeps its last position.
		if (sgs == null) {
			return;
		}

		Vec3 trackingPointWorld = Billboard.getViewPositionWorld(sgs.getViewer().getCanvas3D());
		Vec3 posInWorld = SGUtils.getWorldTransform(bg).getTranslation();

		//place text tag in front of the tracking point
		Vec3 horizontalDir = trackingPointWorld.sub_(posInWorld);
		horizontalDir.normalize_().scale_(offset.get());
		posInWorld.add(horizontalDir);
		posInWorld.y += offset.get();

		//apply the world coordinates to a local transform
		Mat4 parentTransform = SGUtils.getWorldTransform(bg);
		Mat4 worldTransform = new Mat4().setTranslation_(posInWorld);
		Vec3 localPos = parentTransform.invert_().mul_(worldTransform).getTranslation();

		float[] coordinates = { 0, 0, 0, localPos.x, localPos.y, localPos.z };
		// Keeps the line ending exactly where the banner is placed.
		line.setCoordinates(0, coordinates);
		offsetTG.setTransform(new Mat4().setTranslation_(localPos));
	}

}
