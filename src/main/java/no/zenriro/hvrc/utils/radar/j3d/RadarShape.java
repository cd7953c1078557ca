/*
 * Shows the radar's picture as a textured rectangle in a Java 3D scene graph. The constructor
 * creates a square ARGB image of radar.getDim() pixels and passes it by reference into an
 * ImageComponent2D. That becomes the texture of a four-corner quad, placed under a Switch for
 * showing and hiding. UpdateBehavior repaints the image after the radar listener marks it dirty,
 * then switches itself off while nothing changes. HudBehavior checks every frame and passes any
 * change in the view's field of view to the radar's user.
 */
package no.zenriro.hvrc.utils.radar.j3d;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;

import no.zenriro.hvrc.utils.radar.Radar;
import no.zenriro.hvrc.utils.radar.RadarListener;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.View;
import org.jogamp.java3d.WakeupCondition;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.Vector3f;

public class RadarShape extends BranchGroup
{

	/**
	 * One quad with four vertices and four indices per array; all four corners share the single
	 * normal.
	 */
	IndexedQuadArray		indexedSet		= new IndexedQuadArray(4, IndexedQuadArray.COORDINATES | IndexedQuadArray.NORMALS | IndexedQuadArray.TEXTURE_COORDINATE_2, 4);
	Vector3f[]				normal			= { new Vector3f(0.0f, 0.0f, 1.0f) };
	TexCoord2f[]			texcoords		= { new TexCoord2f(0.0f, 1.0f), new TexCoord2f(1.0f, 1.0f), new TexCoord2f(1.0f, 0.0f), new TexCoord2f(0.0f, 0.0f) };
	int						coordInds[]		= { 0, 1, 2, 3 };
	int						normalInds[]	= { 0, 0, 0, 0 };
	/**
	 * Maps corners to texture points: corner 0 (top-left) gets (0,1), corner 1 (bottom-left) gets
	 * (0,0), corner 2 gets (1,0) and corner 3 gets (1,1).
	 */
	int						texInds[]		= { 0, 3, 2, 1 };

	private BufferedImage	radarImg;

	private ImageComponent2D	imgComp2D;

	private ImageUpdater			imgUpdater;

	private Shape3D				shape;

	private Switch				visibleSwitch;

	private Radar				radar;

	/**
	 * Create the plane
	 * 
	 * @param width of radar
	 * @param height of radar
	 */
	public RadarShape(View view, Radar radar, float width, float height)
	{
		// Centres the quad on the origin; for example, width 2 and height 1 give corners from
		// (-1,-0.5) to (1,0.5).
		this(view, radar, -(width / 2), -(height / 2), width, height);
	}

	/**
	 * Create the plane
	 * 
	 * @param x location in viewplane
	 * @param y location in viewplane
	 * @param width of radar
	 * @param height of radar
	 */
	public RadarShape(View view, Radar radar, float x, float y, float width, float height)
	{
		this.radar = radar;
		this.radarImg = new BufferedImage(radar.getDim(), radar.getDim(), BufferedImage.TYPE_INT_ARGB);
		// Corners run top-left, bottom-left, bottom-right, top-right, which is counter-clockwise
		// seen from +z, the side the normal faces.
		Point3f coord[] = { 	new Point3f(x, y + height, 0.0f),
							new Point3f(x, y, 0.0f),
							new Point3f(x + width, y, 0.0f),
							new Point3f(x + width, y + height, 0.0f) };
		
		Appearance texAppear = new Appearance();	
		texAppear.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
		texAppear.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 1.0f));
		// By reference, the texture reads radarImg itself, so drawing into radarImg and then
		// calling updateData is how new frames reach the screen.
		this.imgComp2D = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, radarImg, true, false);
		int dim = radar.getDim();
		// Without this capability, updateData would fail once the branch is live.
		this.imgComp2D.setCapability(ImageComponent2D.ALLOW_IMAGE_WRITE);
		Texture2D texture = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, dim, dim);
		texture.setImage(0, imgComp2D);
		texAppear.setTexture(texture);

		indexedSet.setCoordinates(0, coord);
		indexedSet.setCoordinateIndices(0, coordInds);
		indexedSet.setNormals(0, normal);
		indexedSet.setNormalIndices(0, normalInds);
		indexedSet.setTextureCoordinates(0, 0, texcoords);
		indexedSet.setTextureCoordinateIndices(0, 0, texInds);

		shape = new Shape3D();
		shape.setGeometry(indexedSet);
		shape.setAppearance(texAppear);

		imgUpdater = new ImageUpdater();

		visibleSwitch = new Switch();
		// Needed so setVisible can still change the switch after the branch is live.
		visibleSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		visibleSwitch.addChild(shape);

		setVisible(true);
		addChild(visibleSwitch);
		// start to listen to the radar object
		addChild(new UpdateBehavior());
		addChild(new HudBehavior(view));
	}

	public void setVisible(boolean isVisible)
	{
		visibleSwitch.setWhichChild(isVisible ? Switch.CHILD_ALL : Switch.CHILD_NONE);
	}

	/**
	 * No-op updater; the radar image is redrawn before the texture data is updated.
	 */
	private class ImageUpdater implements ImageComponent2D.Updater
	{
		/**
		 * Java 3D calls this from updateData; it is empty because the image has already been
		 * redrawn.
		 */
		public void updateData(ImageComponent2D image, int x, int y, int width, int height)
		{
		}
	}

	class HudBehavior extends Behavior
	{
		private View			view;
		private double			fov					= -1;
		/**
		 * Passive wakeup every frame: it runs along with rendering but does not force extra
		 * frames.
		 */
		private WakeupCondition	criteria			= new WakeupOnElapsedFrames(0, true);

		HudBehavior(View view)
		{
			this.view = view;
			// Infinite bounds keep the behavior scheduled wherever the viewer is.
			setSchedulingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
		}

		public void initialize()
		{
			wakeupOn(criteria);
		}

		public void processStimulus(Iterator<WakeupCriterion> criteria)
		{
			// fov starts at -1, so the first frame always pushes the value; getFieldOfView is in
			// radians, hence the conversion below.
			if (view.getFieldOfView() != fov)
			{
				fov = view.getFieldOfView();
				radar.getUser().setFOV((float)Math.toDegrees(fov));
			}
			
			wakeupOn(this.criteria);
		}
	}

	/**
	 * Redraws the radar image into the texture whenever the radar reports a change.
	 */
	class UpdateBehavior extends Behavior implements RadarListener
	{
		/**
		 * Starts true so the first frame paints the initial image; volatile because updateRadar
		 * can run on another thread.
		 */
		private volatile boolean	isDirty		= true;
		private WakeupCondition	criteria	= new WakeupOnElapsedFrames(0, false);

		UpdateBehavior()
		{
			// Registering here means every radar change re-enables this behavior through
			// updateRadar.
			radar.addRadarListener(this);
			setSchedulingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
		}

		public void initialize()
		{
			wakeupOn(criteria);
		}

		public void processStimulus(Iterator<WakeupCriterion> criteria)
		{
			if (isDirty)
			{
				isDirty = false;
				Graphics2D g = radarImg.createGraphics();
				g.setBackground(new Color(0, 0, 0, 0));
				// clearRect fills with the transparent background, wiping the previous frame's
				// drawing before the radar paints.
				g.clearRect(0, 0, radar.getDim(), radar.getDim());
				radar.paintRadar(g);
				g.dispose();
				imgComp2D.updateData(imgUpdater, 0, 0, radar.getDim(), radar.getDim());
			}
			else
			{
				// Nothing to do.
				synchronized (this)
				{
					// Checked again under the lock: if updateRadar set the flag after the first
					// check, the behavior stays enabled instead of missing that change.
					if (!isDirty)
						setEnable(false);
				}
			}
			// Wakeups fire only once, so each run must re-arm for the next frame.
			wakeupOn(this.criteria);
		}

		/**
		 * Marks the radar image for redrawing through the radarlistener
		 */
		@Override
		public void updateRadar()
		{
			// tell the behavior to rerun
			synchronized (this)
			{
				// Held under the same lock as the disable step, so this enable cannot be
				// overridden by a disable that follows it.
				isDirty = true;
				setEnable(true);
			}
		}
	}

}
