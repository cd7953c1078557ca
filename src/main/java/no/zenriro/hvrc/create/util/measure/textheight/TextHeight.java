/*
 * Measures the viewing distance at which a text height picked in the 3D scene subtends a chosen
 * angle, and draws markers and a label for it. The first successful left click fixes one point and
 * shows a handle sphere there. The next click, or any left drag, sets the second point, and
 * measure() turns the two points into a height, divides it by the arc-minute ratio to get the
 * distance, and rewrites the marker and label transforms. The mouse handlers act only while the
 * tool is both active and in text-height state. The marker geometry is built once at unit size,
 * and after that only its transforms change.
 */
package no.zenriro.hvrc.create.util.measure.textheight;

import java.awt.Color;
import java.awt.event.MouseEvent;

import no.zenriro.hvrc.create.util.measure.MeasurementTool;
import no.zenriro.hvrc.utils.j3d.Picking;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.textlabel.TextLabelRaster;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.OrderedGroup;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.SingularMatrixException;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

public class TextHeight extends MeasurementTool
{
	/**
	 * Default angle in arc minutes that a letter height subtends; the setter accepts any positive
	 * value, including smaller ones.
	 */
	private static final double MIN_ARCMINUTES = 16;
	/**
	 * Arc minutes per degree, used to turn minutesOfArc into degrees.
	 */
	private static final double TOTAL_ARCMINUTES = 60;
		
	/**
	 * The plate's outer edges are as wide as the measured height (ratio 1).
	 */
	private static final double MAX_WIDTH_HEIGHT_RATIO = 1;
	/**
	 * The plate's inner strip is 0.6 times the measured height.
	 */
	private static final double MIN_WIDTH_HEIGHT_RATIO = 0.6;
	
	/**
	 * Height-to-distance ratio for the default angle: 16/60 = 0.2667 degrees, half is 0.00233 rad,
	 * and 2*tan of that is about 0.004654.
	 */
	private double heightDistanceRatio = 2*Math.tan(Math.toRadians((MIN_ARCMINUTES/TOTAL_ARCMINUTES)/2));
	private double minutesOfArc = MIN_ARCMINUTES;
		
	private Canvas3D canvas;

	private Locale locale;
	
	private BranchGroup sceneBG;
	
	private TransformGroup viewTG;
	
	private boolean textHeightState;

	private Picking picking;
		
	/**
	 * Distance between the two picked points in scene units; it starts at 1 so init3dcomponents
	 * builds every marker at unit size, and toolTG later scales them by the real height.
	 */
	private float textHeight = 1;
	/**
	 * Scratch objects reused by measure() so that drags do not allocate; p3d only serves as the
	 * temporary in the point swap.
	 */
	private Transform3D t3d = new Transform3D();
	private Point3d p3d = new Point3d();
	private Point3d pMoved = new Point3d();
	private Point3d pFix = new Point3d();
	private Vector3d v3dHeightNormal = new Vector3d();
	private Vector3d v3dHeightGradient = new Vector3d();
	private Vector3d v3dA = new Vector3d();
	private Vector3d v3dNxz = new Vector3d();
	
	/**
	 * Holds the markers and the label; it goes onto the locale only after a completed measurement
	 * and is detached while a new first point is being placed.
	 */
	private BranchGroup bgTextHeight = new BranchGroup();
	/**
	 * The ordered group draws the tool geometry before the text label.
	 */
	private OrderedGroup textHeightOG = new OrderedGroup();
	private Transform3D t3dHeight = new Transform3D();
	private TransformGroup toolTG = new TransformGroup();
	
	/**
	 * Scale applied inside toolTG so that the unit distance spheres end up with a radius equal to
	 * the viewing distance.
	 */
	private TransformGroup scaleDistanceSpheresTG = new TransformGroup();
	
	private TransformGroup tgBoxHeight = new TransformGroup();
	
	private TransformGroup tgSphereHeightFix = new TransformGroup();
	private TransformGroup tgSphereHeightMoved = new TransformGroup();
	private Sphere sphereFix;
	private Sphere sphereMoved;
	private FontWidthHeightRatioPlate fontWidthHeightRatioPlate;
	private Sphere sphereHeight;
	private Sphere sphereHeightWF;
	
	/**
	 * Handle marking the first point; it lives in its own branch graph, which stays attached apart
	 * from bgTextHeight.
	 */
	private Sphere pickSphere;
	private TransformGroup pickSphereTG = new TransformGroup();
	private BranchGroup pickSphereBG = new BranchGroup();

	private boolean active;
	
	private TextLabelRaster textLabelRaster;
	private BranchGroup textBG;
	private TransformGroup textTG, scaleTextTG;
	private Transform3D textT3D;
	private Vector3f translateTextV3f;
	/**
	 * Surface normal at the first pick, used to lift the label off the surface.
	 */
	private Vector3f firstPickNormalV3f;
	
	private boolean visible = true;
	
	/**
	 * True means the next click sets the first point, false means it sets the second.
	 */
	private boolean init = true;
	
	private Vector3f v3f = new Vector3f();
	private Vector3d v3d = new Vector3d();
	private Transform3D t3D = new Transform3D();
	
	/**
	 * Second point of the last measurement that got past the first checks in measure(); it is null
	 * until then and is reused when the angle changes.
	 */
	private Point3d lastPick;
	
	private Appearance textHeightToolAppearance;
	private Appearance textHeightToolAppearanceWF;
	private Appearance highlightedAppearanceWF;
	
	public TextHeight(Canvas3D canvas, Locale locale, BranchGroup sceneBG, TransformGroup viewTG)
	{
		this.canvas = canvas;
		this.locale = locale;
		this.sceneBG = sceneBG;
		this.viewTG = viewTG;
		init3dcomponents();
	}
	
	public void setTextHeightMinutesOfArc(double minutesOfArc)
	{
		// Zero or negative angles are ignored, which keeps the ratio positive and the division in
		// measure() meaningful.
		if(minutesOfArc <= 0)
		{
			return;
		}
		
		this.minutesOfArc = minutesOfArc;
		heightDistanceRatio = getHeightDistanceRatio(minutesOfArc);
		if(lastPick != null)
		{
			// Redraws the last measurement with the new ratio, treating the stored point as a
			// second point.
			measure(lastPick, false);
		}
	}
	
	/**
	 * Gives the text height per unit of distance for an angle; for 16 arc minutes it returns about
	 * 0.004654, so a 0.01 height reads at about 2.149 units.
	 */
	public static double getHeightDistanceRatio(double minutesOfArc)
	{
		return 2*Math.tan(Math.toRadians((minutesOfArc/TOTAL_ARCMINUTES)/2));
	}
	
	public double getTextHeightMinutesOfArc()
	{
		return minutesOfArc;
	}

	public void setTextHeightState(boolean textHeightState)
	{
		this.textHeightState = textHeightState;
		// Disabling removes any shown result; enabling does not re-attach it, because the next
		// completed measurement does that.
		if(!this.textHeightState)
		{
			if(bgTextHeight != null)
			{
				bgTextHeight.detach();
			}
		}
	}
	
	public boolean getTextHeightState()
	{
		return this.textHeightState;
	}

	public void setActive(boolean active)
	{
		this.active = active;
		if(active)
		{
			setHighlighted(true);
		}
		else
		{
			setHighlighted(false);
		}
	}

	public boolean isActive()
	{
		return active;
	}
	
	/**
	 * The plate colour needs the colour-write capability set in makeLines; the sphere colours need
	 * the one set in init3dcomponents.
	 */
	public void setHighlighted(boolean highlighted)
	{
		sphereFix.getAppearance().getColoringAttributes().setColor(highlighted ? TOOL_SELECTED_LINE_COLOR : TOOL_LINE_COLOR);
		sphereMoved.getAppearance().getColoringAttributes().setColor(highlighted ? TOOL_SELECTED_LINE_COLOR : TOOL_LINE_COLOR);
		fontWidthHeightRatioPlate.laAppearance.getColoringAttributes().setColor(highlighted ? TOOL_SELECTED_LINE_COLOR : TOOL_LINE_COLOR);
	}
	
	/**
	 * Must remove any listeners and pick shapes and BranchGroups.
	 */
	public void removeFromSceneGraph()
	{
		// The references are cleared only when the graphs were live, so a graph that was already
		// detached stays available.
		if(bgTextHeight != null && bgTextHeight.isLive())
		{
			bgTextHeight.detach();
			bgTextHeight = null;
		}
		if(pickSphereBG != null && pickSphereBG.isLive())
		{
			pickSphereBG.detach();
			pickSphereBG = null;
		}
		canvas.removeMouseListener(this);
		canvas.removeMouseMotionListener(this);
		picking = null;
	}
	
	/**
	 * Attaches or detaches both branch graphs only when the flag really changes.
	 */
	public void setVisible(boolean visible)
	{
		if(visible != this.visible)
		{
			this.visible = visible;
			if(visible)
			{
				if(pickSphereBG != null && !pickSphereBG.isLive())
				{
					locale.addBranchGraph(pickSphereBG);
				}
				if(bgTextHeight != null && !bgTextHeight.isLive())
				{
					locale.addBranchGraph(bgTextHeight);
				}
			}
			else
			{
				if(pickSphereBG != null && pickSphereBG.isLive())
				{
					pickSphereBG.detach();
				}
				if(bgTextHeight != null && bgTextHeight.isLive())
				{
					bgTextHeight.detach();
				}
			}
		}
	}
	
	@Override
	public String toString()
	{
		if(visible)
		{
			// Reports the viewing distance d; before any measurement textHeight is 1, giving
			// 1/0.004654, about 214.9.
			return Double.toString(textHeight/heightDistanceRatio);
		} 
		else
		{
			return null;
		}
	}

	@Override
	public void mouseClicked(MouseEvent event)
	{
		if(!active)
		{
			return;
		}
		if(!textHeightState)
		{
			return;
		}

		if(event.getButton()==MouseEvent.BUTTON1)
		{
			if(picking.pick(event))
			{
				// The first successful pick fixes a point and the second completes the
				// measurement, so init flips only when a pick hits.
				measure(picking.getIntersection(), init);
				init = !init;
			}
		}
	}

	@Override
	public void mouseDragged(MouseEvent event)
	{
		if(!active)
		{
			return;
		}
		if(!textHeightState)
		{
			return;
		}

		if((event.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == MouseEvent.BUTTON1_DOWN_MASK)
		{
			if(picking.pick(event))
			{
				// Dragging keeps moving the second point, and resetting init makes the next click
				// start a new measurement.
				measure(picking.getIntersection(), false);
				init = true;
			}
		}
	}

	private void init3dcomponents()
	{
		// Picking runs against the scene content, not the tool's own graphs.
		picking = new Picking(canvas, sceneBG);

		toolSelectedAppearance=getVisualisationFillSelectedAppearance();
		highlightedAppearanceWF=getVisualisationLineSelectedAppearance();
		
		textHeightToolAppearance=getVisualisationFillAppearance();
		textHeightToolAppearanceWF=getVisualisationLineAppearance();
	
		textLabelRaster=new TextLabelRaster("", 140);
		textBG=new BranchGroup();
		textBG.addChild(textLabelRaster);
		textT3D=new Transform3D();
		textTG=new TransformGroup(textT3D);
		textTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		scaleTextTG=new TransformGroup();
		scaleTextTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		scaleTextTG.addChild(textBG);
		textTG.addChild(scaleTextTG);
		
		translateTextV3f = new Vector3f();
		firstPickNormalV3f = new Vector3f();
		
		// The radius is textHeight/10 = 0.1 at unit size, so after scaling each end sphere is a
		// tenth of the measured height.
		sphereFix = new Sphere(textHeight/10f, Sphere.GEOMETRY_NOT_SHARED, 18, getToolSelectedAppearance());
		sphereFix.getAppearance().getColoringAttributes().setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		sphereMoved = new Sphere(textHeight/10f, Sphere.GEOMETRY_NOT_SHARED, 18, getToolSelectedAppearance());
		sphereMoved.getAppearance().getColoringAttributes().setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		fontWidthHeightRatioPlate = new FontWidthHeightRatioPlate(textHeight, MAX_WIDTH_HEIGHT_RATIO, MIN_WIDTH_HEIGHT_RATIO);
		// Unit-radius spheres, one filled and one wireframe, which scaleDistanceSpheresTG enlarges
		// to the viewing distance.
		sphereHeight = new Sphere(1f, Sphere.ENABLE_APPEARANCE_MODIFY, 60, textHeightToolAppearance);
		sphereHeightWF = new Sphere(1f, Sphere.ENABLE_APPEARANCE_MODIFY, 60, textHeightToolAppearanceWF);
		pickSphere = new Sphere(0.5f, Sphere.ENABLE_APPEARANCE_MODIFY, 90, getHandleAppearance());
		
		// Java 3D capabilities must be set before compile() and before the graph goes live, so
		// they are all set here.
		bgTextHeight.setCapability(BranchGroup.ALLOW_DETACH);
		tgBoxHeight.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		toolTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		scaleDistanceSpheresTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		pickSphereBG.setCapability(BranchGroup.ALLOW_DETACH);
		pickSphereTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		Point3d fixPoint = new Point3d();
		Point3d movedPoint = new Point3d();
		
		// The end spheres sit at z = -0.5 and +0.5 at unit size; toolTG later shifts this span to
		// the range -textHeight to 0.
		fixPoint.set(0, 0, -textHeight/2);
		movedPoint.set(0, 0, textHeight/2);

		t3d.setIdentity();
		t3d.setTranslation(new Vector3f(fixPoint));
		tgSphereHeightFix.setTransform(t3d);
		tgSphereHeightFix.addChild(sphereFix);
		t3d.setTranslation(new Vector3f(movedPoint));
		tgSphereHeightMoved.setTransform(t3d);
		tgSphereHeightMoved.addChild(sphereMoved);

		toolTG.addChild(fontWidthHeightRatioPlate);
		
		scaleDistanceSpheresTG.addChild(sphereHeight);
		scaleDistanceSpheresTG.addChild(sphereHeightWF);
		toolTG.addChild(scaleDistanceSpheresTG);

		toolTG.addChild(tgSphereHeightFix);
		toolTG.addChild(tgSphereHeightMoved);
		tgBoxHeight.addChild(toolTG);
		textHeightOG.addChild(tgBoxHeight);
		textHeightOG.addChild(textTG);
		bgTextHeight.addChild(textHeightOG);
		bgTextHeight.compile();

		pickSphereTG.addChild(pickSphere);
		pickSphereBG.addChild(pickSphereTG);
		pickSphereBG.compile();
		
		// Only the pick-sphere graph is attached at once; bgTextHeight waits for a measurement.
		locale.addBranchGraph(pickSphereBG);
		
		canvas.addMouseListener(this);
		canvas.addMouseMotionListener(this);
		
		// The tool starts with text-height measuring off.
		setTextHeightState(false);
	}

	private void measure(Point3d lastPick, boolean init)
	{
		// Cleared first so that only a measurement that gets as far as a second point is
		// remembered for re-measuring.
		this.lastPick = null;
		
		if(lastPick == null)
		{
			return;
		}
		if(init)
		{
			// Normal of the surface hit by the current pick.
			firstPickNormalV3f = picking.getVWNormal();
			
			pFix.set(lastPick);
			if(bgTextHeight != null && bgTextHeight.isLive())
			{
				bgTextHeight.detach();
			}
			
			t3D.setIdentity();
			// Takes the view position from the translation of the view transform.
			viewTG.getTransform(t3D);
			t3D.get(v3d);
			double sphereRadius = lastPick.distance(new Point3d(v3d));
			// The handle is scaled to 1/100 of the viewer distance, and its radius is 0.5, so a
			// pick 10 units away gets a radius of 0.05 and keeps a steady size on screen.
			sphereRadius /= 100;
			v3d.set(lastPick);
			
			t3D.setIdentity();
			t3D.set(sphereRadius);
			t3D.setTranslation(v3d);
			
			pickSphereTG.setTransform(t3D);
			pickSphere.getAppearance().getRenderingAttributes().setVisible(true);
		}
		else
		{
			this.lastPick = lastPick;
			
			pMoved.set(lastPick);
			// Swaps the point roles when the new pick lies nearer the fixed point than the moved
			// point.
			if(lastPick.distance(pFix)<lastPick.distance(pMoved))
			{
				p3d=pFix;
				pFix=pMoved;
				pMoved=p3d;
			}
			// Normal at the second pick, which sets the surface slope used below.
			v3dHeightNormal.set(picking.getVWNormal());

			// If the normal has no x and z component there is nothing to correct.
			if ((v3dHeightNormal.x != 0) || (v3dHeightNormal.z != 0)) 
			{
				if (v3dHeightNormal.y == 0)
				{
					// A vertical surface (no y component) slopes straight up.
					v3dHeightGradient.set(0, 1, 0);
				} else
				{	// Gradient direction lies in the plane spanned by the normal and its xz projection.
					v3dNxz.set(v3dHeightNormal.x, 0, v3dHeightNormal.z);
					// Example: normal (0, 0.707, 0.707) gives Nxz (0, 0, 0.707), A = (0.5, 0, 0),
					// and N x A = (0, 0.354, -0.354), which normalises to (0, 0.707, -0.707), the
					// upslope direction within the surface.
					v3dA.cross(v3dHeightNormal, v3dNxz);
					if (v3dA.length() > 0) v3dHeightGradient.cross(v3dHeightNormal, v3dA);
				}
				v3dHeightGradient.normalize();

				// Project the fix-to-moved vector onto the gradient and place the moved point there.
				Vector3d v3dMvFx=new Vector3d();
				v3dMvFx.sub(pFix, pMoved);
				double cosS=Math.cos(v3dMvFx.angle(v3dHeightGradient));
				// This sets pMoved to pFix plus the projection of pMoved-pFix onto the slope; with
				// pFix at the origin, a pick at (1, 0.5, -0.5) and the slope above, it becomes (0,
				// 0.5, -0.5), dropping the sideways part.
				v3dHeightGradient.scale(-v3dMvFx.length() * cosS);
				v3dHeightGradient.add(pFix);
				pMoved.set(v3dHeightGradient);
			}
			
			v3d.sub(pMoved, pFix);

			// If the start and end points are the same, return
			if(pFix.equals(pMoved))
			{
				// Identical points give no height; earlier transforms and textHeight stay as they
				// were.
				return;
			}
			
			if(v3d.angle(v3dHeightNormal) == 0)
			{
				// When the direction is parallel to the normal, lookAt's up vector would be
				// parallel to its view direction, so the normal is nudged.
				v3dHeightNormal.x += 0.00001;
			}
			textHeight = (float)pFix.distance(pMoved);

			if(textHeight<=0)
			{
				return;
			}

			
			// Example: a height of 0.01 with ratio 0.004654 gives d of about 2.149, so the inner
			// scale is 214.9, and the outer scale of 0.01 leaves the unit spheres with radius d.
			double d = textHeight/heightDistanceRatio;
			t3d.setIdentity();
			t3d.set(d/textHeight);
			scaleDistanceSpheresTG.setTransform(t3d);

			// Set height axis
			v3d.set(0, 0, -textHeight/2);
			// Scales the unit tool by the height and shifts it so that its span runs from z =
			// -textHeight to 0, with the distance spheres centred at the midpoint.
			t3dHeight.setIdentity();
			t3dHeight.set(textHeight);
			t3dHeight.setTranslation(v3d);
			toolTG.setTransform(t3dHeight);
			
			// Lookat
			t3dHeight.lookAt(pFix, pMoved, v3dHeightNormal);
			
			try {
				t3dHeight.invert();
			} catch (SingularMatrixException e)
			{
				System.err.println(getClass() + "measure() Uninvertable matrix detected");
				// toolTG and the sphere scale have already changed, but the placement keeps its
				// previous value.
				return;
			}
			tgBoxHeight.setTransform(t3dHeight);
			
			// The label shows the height in small-distance units and the viewing distance in
			// distance units, separated by a slash.
			textLabelRaster.setText(UnitConverter.convertSmallDistance(textHeight) + UnitConverter.getSmallDistanceUnitLabel() + "/" + UnitConverter.convertDistance(d) + UnitConverter.getDistanceUnitLabel());
			
			translateTextV3f.set((float)pFix.x, (float)pFix.y, (float)pFix.z);
			
			// Offset the text slightly along the normal of the first pick
			v3f.set(firstPickNormalV3f);
			// Moves the label 0.01 scene units along the first pick's normal from the fixed point.
			v3f.scale(0.01f);
			
			translateTextV3f.add(v3f);
			textT3D.setTranslation(translateTextV3f);
			textTG.setTransform(textT3D);
			
			if(bgTextHeight != null && !bgTextHeight.isLive())
			{
				locale.addBranchGraph(bgTextHeight);
			}
			
			// The handle is hidden once a full measurement is shown.
			pickSphere.getAppearance().getRenderingAttributes().setVisible(false);
		}
	}

	/**
	 * Guide lying in the local x-z plane: its length runs along the measured height, and its
	 * widths show the allowed range of letter width to height.
	 */
	private class FontWidthHeightRatioPlate extends BranchGroup
	{
		private Point3d[] coordinates;
		
		private Shape3D laS3D;
		private IndexedLineArray lineArray;
		private int[] laIndices = new int[]
		{
			// Outer border
			0, 3,
			4, 7,
			0, 4,
			3, 7,
			// Min width edges
			1, 5,
			2, 6			
		};
		private Appearance laAppearance;
		
		private Shape3D minWidthS3D;
		private Appearance minWidthAppearance;
		private Color3f minWidthColor = new Color3f(Color.DARK_GRAY.getColorComponents(null));
		private QuadArray minQuadArray;
		
		private Shape3D maxWidthPlatesS3D;
		private Appearance maxWidthAppearance;
		private Color3f maxWidthColor = new Color3f(Color.GRAY.getColorComponents(null));
		private QuadArray leftMaxQuadArray, rightMaxQuadArray;
		
		private FontWidthHeightRatioPlate(double size, double maxWidthRatio, double minWidthRatio)
		{
			// At unit size with ratios 1 and 0.6, these come to 0.5 and 0.3.
			double halfMaxWidth = size*maxWidthRatio/2;
			double halfMinWidth = size*minWidthRatio/2;

			// Indices 0 to 3 run along z = -halfMax and 4 to 7 along z = +halfMax, with x at -max,
			// -min, +min, +max; y = 0.01 lifts the plate slightly off the surface along the
			// normal.
			coordinates = new Point3d[]	{
											new Point3d(-halfMaxWidth, 0.01, -halfMaxWidth),// Top
											new Point3d(-halfMinWidth, 0.01, -halfMaxWidth),// Top
											new Point3d(halfMinWidth, 0.01, -halfMaxWidth),// Top
											new Point3d(halfMaxWidth, 0.01, -halfMaxWidth),// Top
											new Point3d(-halfMaxWidth, 0.01, halfMaxWidth),// Bottom
											new Point3d(-halfMinWidth, 0.01, halfMaxWidth),// Bottom
											new Point3d(halfMinWidth, 0.01, halfMaxWidth),// Bottom
											new Point3d(halfMaxWidth, 0.01, halfMaxWidth)// Bottom
										};
			makeLines();
			addChild(laS3D);
			
			makeMinWidthPlate();
			addChild(minWidthS3D);
			
			makeMaxWidthPlates();
			addChild(maxWidthPlatesS3D);
		}
		
		private void makeLines()
		{
			// 8 vertices and 12 indices make the six segments listed in laIndices.
			lineArray = new IndexedLineArray(8, IndexedLineArray.COORDINATES, 12);
			lineArray.setCapability(IndexedLineArray.ALLOW_COUNT_WRITE);
			lineArray.setCoordinates(0, coordinates);
			
			lineArray.setCoordinateIndices(0, laIndices);
			
			laAppearance = new Appearance();
			// The read and colour-write capabilities let setHighlighted change the line colour
			// after the graph is live.
			laAppearance.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
			ColoringAttributes attributes = new ColoringAttributes(TOOL_SELECTED_LINE_COLOR, ColoringAttributes.SHADE_GOURAUD);
			attributes.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
			laAppearance.setColoringAttributes(attributes);
			laAppearance.setLineAttributes(new LineAttributes(2, LineAttributes.PATTERN_SOLID, true));
			
			laS3D = new Shape3D(lineArray, laAppearance);
		}
		
		private void makeMinWidthPlate()
		{
			minQuadArray = new QuadArray(4, QuadArray.COORDINATES);
			minQuadArray.setCapability(QuadArray.ALLOW_COUNT_WRITE);
			// The centre strip between the minimum-width edges, corners 1, 5, 6 and 2.
			minQuadArray.setCoordinate(0, coordinates[1]);
			minQuadArray.setCoordinate(1, coordinates[5]);
			minQuadArray.setCoordinate(2, coordinates[6]);
			minQuadArray.setCoordinate(3, coordinates[2]);
			
			minWidthAppearance = new Appearance();
			minWidthAppearance.setColoringAttributes(new ColoringAttributes(minWidthColor, ColoringAttributes.SHADE_GOURAUD));
			// Culling is off, so the plate shows from either side of the surface.
			minWidthAppearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
			minWidthAppearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.2f));
			
			minWidthS3D = new Shape3D(minQuadArray, minWidthAppearance);
		}
		
		private void makeMaxWidthPlates()
		{
			int vertexFormat = QuadArray.COORDINATES;
			leftMaxQuadArray = new QuadArray(4, vertexFormat);
			leftMaxQuadArray.setCapability(QuadArray.ALLOW_COUNT_WRITE);
			// The left and right strips between the minimum and maximum widths.
			leftMaxQuadArray.setCoordinate(0, coordinates[0]);
			leftMaxQuadArray.setCoordinate(1, coordinates[4]);
			leftMaxQuadArray.setCoordinate(2, coordinates[5]);
			leftMaxQuadArray.setCoordinate(3, coordinates[1]);
			
			rightMaxQuadArray = new QuadArray(4, vertexFormat);
			rightMaxQuadArray.setCapability(QuadArray.ALLOW_COUNT_WRITE);
			rightMaxQuadArray.setCoordinate(0, coordinates[2]);
			rightMaxQuadArray.setCoordinate(1, coordinates[6]);
			rightMaxQuadArray.setCoordinate(2, coordinates[7]);
			rightMaxQuadArray.setCoordinate(3, coordinates[3]);
			
			maxWidthAppearance = new Appearance();
			maxWidthAppearance.setColoringAttributes(new ColoringAttributes(maxWidthColor, ColoringAttributes.SHADE_GOURAUD));
			maxWidthAppearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
			maxWidthAppearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.2f));
			
			// One shape holds both side strips so they share a single appearance.
			maxWidthPlatesS3D = new Shape3D();
			
			maxWidthPlatesS3D.addGeometry(leftMaxQuadArray);
			maxWidthPlatesS3D.addGeometry(rightMaxQuadArray);
			
			maxWidthPlatesS3D.setAppearance(maxWidthAppearance);
		}
	}
	
}
