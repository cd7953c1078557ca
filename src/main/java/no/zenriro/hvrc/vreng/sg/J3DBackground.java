/*
 * Supplies a Java 3D Background node and keeps its colour, image, scale mode and geometry in step
 * with this component's properties. Image and geometry reload on property change and again on
 * attach, because both need the world: the image comes from the SceneGraphSystem texture cache and
 * the geometry path is resolved through the Project. Before attachment those reloads do nothing.
 * The node is registered with SceneGraphSystem on attach and removed before detach. ImageScaleMode
 * wraps Java 3D's integer scale modes in an enum with localised names.
 */
package no.zenriro.hvrc.vreng.sg;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.viewer.util.backgroundgeometry.j3d.J3DBackgroundGeometry;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;

import org.jdesktop.j3d.loaders.vrml97.VrmlLoader;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Color3f;

@I18N
public class J3DBackground extends SimulationComponent
{    
	/**
	 * Each constant carries the matching Background constant, so the property can use an enum
	 * while the node stores an int.
	 */
	public static enum ImageScaleMode
	{
		SCALE_NONE			(Background.SCALE_NONE),
		SCALE_FIT_MIN		(Background.SCALE_FIT_MIN),
		SCALE_FIT_MAX		(Background.SCALE_FIT_MAX),
		SCALE_FIT_ALL		(Background.SCALE_FIT_ALL),
		SCALE_REPEAT			(Background.SCALE_REPEAT),
		SCALE_NONE_CENTER	(Background.SCALE_NONE_CENTER)
		;
		
		int val;
		ImageScaleMode(int val)
		{
			this.val = val;
		}
		
		/**
		 * Linear search over all constants; an int matching none of them falls back to SCALE_NONE
		 * rather than failing.
		 */
		public static ImageScaleMode fromVal(int val)
		{
			for (ImageScaleMode x : ImageScaleMode.values()) {
				if(x.get() == val){
					return x;
				}
			}
			return SCALE_NONE;
		}
		
		public int get()
		{
			return val;
		}
		@Override
		public String toString()
		{
			// Display names come from SGI18N keys; the final empty string is reached only by a
			// constant that has no case here.
			switch(this){
			case SCALE_NONE:	
				return SGI18N.get("Scale_None");
			case SCALE_FIT_MIN:			
				return SGI18N.get("Scale_Fit_Min");
			case SCALE_FIT_MAX:			
				return SGI18N.get("Scale_Fit_Max");
			case SCALE_FIT_ALL:			
				return SGI18N.get("Scale_Fit_All");
			case SCALE_REPEAT:			
				return SGI18N.get("Scale_Repeat");
			case SCALE_NONE_CENTER:		
				return SGI18N.get("Scale_None_Center");
			}
			return "";
		}
	}

	public final Property<Color> color;
	public final Property<RelativePath> image;
	public final Property<ImageScaleMode> imageScaleMode;
	public final Property<RelativePath> geometry;
	
	private Background backgroundNode;

	public J3DBackground()
	{
		this.color= addMethod("Color");
		this.image= addObjectProperty("Image", new RelativePath("", FileType.IMAGE));
		this.imageScaleMode= addMethod("ImageScaleMode");
		this.geometry= addObjectProperty("Geometry", new RelativePath("", FileType.MODEL));
		// Starts with an empty geometry group, which ALLOW_GEOMETRY_WRITE below lets
		// reloadGeometry replace once the node is live.
		this.backgroundNode = new Background(new BranchGroup());
		
		backgroundNode.setColor(new Color3f(1,0,0));
		// Infinite application bounds make the background apply wherever the viewer is.
		backgroundNode.setApplicationBounds(SGUtils.infiniteSphere);
		backgroundNode.setCapability(Background.ALLOW_IMAGE_WRITE);
		backgroundNode.setCapability(Background.ALLOW_COLOR_WRITE);
		backgroundNode.setCapability(Background.ALLOW_IMAGE_SCALE_MODE_WRITE);
		backgroundNode.setCapability(Background.ALLOW_GEOMETRY_WRITE);
	}


	public void setColor(Color color)
	{
		backgroundNode.setColor(new Color3f(color.getColorComponents(null)));
	}

	public Color getColor()
	{
		Color3f color3f = new Color3f();
		backgroundNode.getColor(color3f);
		return new Color(color3f.x, color3f.y, color3f.z);
	}

	@Override
	protected void propertyChange(PropertyChangeEvent pce)
	{
		// Only image and geometry need reloading here; events from any other source are ignored by
		// this method.
		if (pce.getSource() == image) {
			reloadImage();
		} else if (pce.getSource() == geometry) {
			reloadGeometry();
		}
	}


	private void reloadImage()
	{
		SceneGraphSystem system = getSystem(SceneGraphSystem.class);
		if (system != null) {
			backgroundNode.setImage(system.textureCache.loadImage(image.get()));
		}
	}

	private void reloadGeometry()
	{
		if (getWorld() == null) return;

		InputStream in = null;
		try {
			Project project = getWorld().getProject();
			in = project.toStream(geometry.get());
			// The base URL is the model's folder, so relative inline references in the VRML file
			// resolve next to it.
			URL base = project.toURL(geometry.get().getParent());

			// Loads only when the project reports the path as a file; otherwise the current
			// background geometry stays as it is.
			if (project.isFile(geometry.get())) {
				// These are JVM-wide system properties, set before the loader is constructed.
				System.setProperty("org.jdesktop.j3d.loaders.vrml97.modulate", "true");
				System.setProperty("org.jdesktop.j3d.loaders.vrml97.mipmap", "true");
				System.setProperty("org.jdesktop.j3d.loaders.vrml97.nonpowtwo", "false");
				System.setProperty("org.jdesktop.j3d.loaders.vrml97.inline.relativebase", "true");
				VrmlLoader l = new VrmlLoader();
				l.setBaseUrl(base);
				BranchGroup bg = J3DBackgroundGeometry.createBackground(
						l.load(new InputStreamReader(new BufferedInputStream(in))).getSceneGroup());
				backgroundNode.setGeometry(bg);
			}
		} catch (Exception e) {
			// Any failure in resolving or loading is printed and leaves the previous geometry in
			// place.
			e.printStackTrace();
		} finally {
			// The stream is closed on every path; errors from close are ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) { }
			}
		}
	}
	@Override
	protected void attachedToWorld()
	{
		// Reloads run here because property changes made before attachment could not load
		// anything.
		reloadImage();
		reloadGeometry();
		getWorld().getSystem(SceneGraphSystem.class).addBackground(backgroundNode);
	}
	
	@Override
	protected void willBeDetachedFromWorld()
	{
		getWorld().getSystem(SceneGraphSystem.class).removeBackground(backgroundNode);
	}
	
	public void setImageScaleMode(ImageScaleMode mode)
	{
		backgroundNode.setImageScaleMode(mode.get());
	}
	
	public ImageScaleMode getImageScaleMode()
	{
		// A mode value that matches no constant reads back as SCALE_NONE.
		return ImageScaleMode.fromVal(backgroundNode.getImageScaleMode());
	}
}
