/*
 * Draws a flat-coloured, blended copy of the owning object's Model geometry under the object's
 * transform, inside a Switch that shows or hides it. update rebuilds that copy from scratch on
 * attach and whenever the object reports "ScenegraphContentChanged". Each cloned shape has its
 * per-vertex RGB colours stripped and uses the shared Appearance, so colour, blend mode and
 * transparency changes reach all of them. The exception is a shape with a different cull face,
 * which gets its own appearance copy. Blending starts additive (ONE, ONE).
 */
package no.zenriro.hvrc.vreng.sg;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.GraphCloner;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.extract.DataArrays;
import no.zenriro.hvrc.utils.j3d.extract.DataConverter;
import no.zenriro.hvrc.utils.j3d.extract.Extractor;
import no.zenriro.hvrc.utils.j3d.extract.RedundancyRemover;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

@I18N
public class Highlight extends SimulationComponent
{

	/**
	 * ADD sums the highlight colour onto what lies behind it (ONE, ONE); BLEND mixes by source
	 * alpha (SRC_ALPHA, ONE_MINUS_SRC_ALPHA).
	 */
	public enum Mode { ADD, BLEND }

	/**
	 * Declared before the properties because the Transparency property is created from it a few
	 * lines below, and field initialisers run in textual order.
	 */
	private final TransparencyAttributes transAttr = new TransparencyAttributes();
	public final Property<Boolean> enabled= addMethod("Enabled");
	public final Property<Color> color= addMethod("Color");
	public final Property<Mode> blendMode= addMethod("BlendMode");
	public final Property<Float> transparency= addMethod("Transparency", transAttr);
		
	private final BranchGroup rootBG;
	private final Switch enabledSwitch;
	private final Appearance app= new Appearance();
	
	{
		// This instance initialiser runs after the field initialisers above, so the transparency
		// property already exists here.
		transparency.clamp(0.0f, 1.0f);
	}

	/**
	 * Kept in a field so the same listener instance that was added on attach can be removed on
	 * detach.
	 */
	private final PropertyChangeListener contentChangeListener = new PropertyChangeListener() {
		
		@Override
		public void propertyChange(PropertyChangeEvent pce) 
		{
			if ("ScenegraphContentChanged".equals(pce.getPropertyName())) {
				update();
			}			
		}
	};

	public Highlight()
	{
		// Filled polygons, back faces culled, no polygon offset; shapes that cull differently get
		// their own copy in update.
		PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_BACK,
				-1, false, 0.0f);
		// Starts dark grey; ALLOW_COLOR_WRITE lets setColor change it while the node is live.
		ColoringAttributes ca = new ColoringAttributes(new Color3f(Color.DARK_GRAY.getColorComponents(null)), ColoringAttributes.SHADE_FLAT);
		ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		
		transAttr.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);		
		transAttr.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
		transAttr.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
		// Initial blend functions match Mode.ADD.
		transAttr.setTransparencyMode(TransparencyAttributes.BLENDED);
		transAttr.setSrcBlendFunction(TransparencyAttributes.BLEND_ONE);
		transAttr.setDstBlendFunction(TransparencyAttributes.BLEND_ONE);

		app.setPolygonAttributes(pa);
		app.setColoringAttributes(ca);
		app.setTransparencyAttributes(transAttr);
		
		enabledSwitch = SGUtils.createSwitch();
		// Enabled from the start, so a new highlight shows as soon as it is attached.
		setEnabled(true);		
		rootBG = SGUtils.wrapInBrancGroup(enabledSwitch);
	}
	protected void setEnabled(boolean enabled)
	{
		// CHILD_NONE hides the cloned geometry without removing it from the switch.
		enabledSwitch.setWhichChild(enabled ? Switch.CHILD_ALL : Switch.CHILD_NONE);		
	}
	
	protected boolean isEnabled()
	{
		return enabledSwitch.getWhichChild() == Switch.CHILD_ALL;
	}
	
	protected void setColor(Color color)
	{
		app.getColoringAttributes().setColor(new Color3f(color.getColorComponents(null)));
	}
	
	protected Color getColor()
	{
		Color3f color3 = new Color3f();
		app.getColoringAttributes().getColor(color3);
		// Color(float, float, float) takes components in 0..1, the same scale Color3f stores.
		return new Color(color3.x, color3.y, color3.z);
	}
	
	protected void setBlendMode(Mode mode)
	{
		TransparencyAttributes ta = app.getTransparencyAttributes();
		if (mode == Mode.ADD) {
			ta.setSrcBlendFunction(TransparencyAttributes.BLEND_ONE);
			ta.setDstBlendFunction(TransparencyAttributes.BLEND_ONE);
		}
		else {
			ta.setSrcBlendFunction(TransparencyAttributes.BLEND_SRC_ALPHA);
			ta.setDstBlendFunction(TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA);			
		}
	}
	
	protected Mode getBlendMode()
	{
		int srcBlendFunction = app.getTransparencyAttributes().getSrcBlendFunction();
		// Only the source function is read; ADD and BLEND already differ there.
		return srcBlendFunction == TransparencyAttributes.BLEND_ONE ? Mode.ADD : Mode.BLEND;
	}
	
	
	@Override
	protected void attachedToWorld()
	{
		// The copy is built before rootBG joins the object's content, so it arrives already
		// populated.
		update();
		getSimulationObject().getTransform().addContent(rootBG);
		getSimulationObject().addWeakPropertyListener(contentChangeListener);
	};
	
	@Override
	protected void willBeDetachedFromWorld()
	{
		getSimulationObject().removePropertyListener(contentChangeListener);
		getSimulationObject().getTransform().removeContent(rootBG);
	};
	
	private void update()
	{
		// Cleared first so a rebuild replaces the old copy instead of stacking another; an object
		// with no Model ends with an empty switch.
		enabledSwitch.removeAllChildren();
		if (getTransform() == null) return;
		
		Model model = getSimulationObject().getComponent(Model.class);
		if (model != null) {
			
			Node clone = model.cloneGeometry(new GraphCloner.ShapeCloner() {
				
				public Shape3D cloneShape(Shape3D shape) {

					Shape3D geometryShape = new SortableShape(1);
					
					// convert geometry into meshes and strip colors
					for (int i = 0; i < shape.numGeometries(); i++) {
						Geometry geometry = shape.getGeometry(i);
						if (geometry instanceof GeometryArray) {
							GeometryArray ga=(GeometryArray)geometry;
							// Only geometries with the COLOR_3 bit are converted, since their
							// per-vertex colours would override the flat highlight colour.
							if((ga.getVertexFormat() & GeometryArray.COLOR_3) != 0) {
								DataArrays da = Extractor.extract(ga);
								da.colors = null;
								DataConverter dc = new DataConverter(da);
								// The colourless data is rebuilt as an indexed array; every other
								// geometry is added unchanged.
								geometry = dc.mesh.createIndexedGeometryArray();
							}
						}
						geometryShape.addGeometry(geometry);
					}	
					
					// find appearance
					Appearance appearance = app;
					// Keeps the shared appearance unless the source culls something other than
					// back faces (e.g. CULL_NONE); then the copy takes that cull mode so it covers
					// the same faces as the model.
					if (shape.getAppearance() != null && shape.getAppearance().getPolygonAttributes() != null) {
						int cullFace= shape.getAppearance().getPolygonAttributes().getCullFace();
						if (cullFace != PolygonAttributes.CULL_BACK) {
							appearance = (Appearance)app.cloneNodeComponent(false);
							PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, shape.getAppearance().getPolygonAttributes().getCullFace(), -1, false, 0.0f);
							appearance.setPolygonAttributes(pa);
						}
					}
					geometryShape.setAppearance(appearance);
					
					return geometryShape;
				}
			});	

			RedundancyRemover.removeRedundantNodes(clone, new HashSet<>());
			
			// Wrapped in its own BranchGroup before going into the switch.
			enabledSwitch.addChild(SGUtils.wrapInBrancGroup(clone));
		}
	}
}
