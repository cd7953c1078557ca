/*
 * Builds the input for a radiation visualisation request from the current editor state of one
 * radiation grid. It reads the unit and colour ramp from the world's radiation system. It then
 * checks each visualisation component on the grid's simulation object and turns the visible ones
 * into config objects; hidden or missing ones stay null. The result pairs these settings with the
 * given immutable scene.
 */
package no.zenriro.hvrc.vred.animationexporter;

import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.http.GetRadiationVisualisation;
import no.zenriro.hvrc.rad.http.RadVisXmlUtils;
import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.RadiationGrid;
import no.zenriro.hvrc.rad.vis.isolines.Isolines;
import no.zenriro.hvrc.rad.vis.marchingcube.MarchingCubeConfig;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.radiation.IsosurfaceVisualisation;
import no.zenriro.hvrc.vreng.radiation.MarchingCubeVisualisation;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;
import no.zenriro.hvrc.vreng.radiation.ScalarFieldVisualisation;
import no.zenriro.hvrc.vreng.radiation.SliceVisualisation;
import no.zenriro.hvrc.vreng.radiation.VisualisationGridBase;

public class RadiationExporter {
	
	public static GetRadiationVisualisation.VisualisationInput createVisualisationInput(VisualisationGridBase gridBase, ImmutableScene immutableScene)
	{
		// A hidden grid yields null instead of an input, so callers must handle a null result.
		if (!gridBase.getTransform().visible.get())
		{
			return null;
		}
		
		RadiationSystem radiationSystem = gridBase.getWorld().getSystem(RadiationSystem.class);
		Unit unit = radiationSystem.unit.get();
		ColorRamp colorRamp = radiationSystem.createColorRamp();
		
		RadiationGrid grid = gridBase.get();

		SimulationObject so = gridBase.getSimulationObject();
		IsosurfaceVisualisation isoSurf = so.getComponent(IsosurfaceVisualisation.class);
		// Isosurface needs no settings, only a flag that is true when the component exists and is
		// visible.
		boolean isosurface = isoSurf!=null && isoSurf.visible.get();

		MarchingCubeConfig marchingCubeConfig = null;
		MarchingCubeVisualisation mcv = so.getComponent(MarchingCubeVisualisation.class);
		if (mcv != null && mcv.visible.get())
		{
			// Only the wireframe and surrounding-range options are copied; other config fields
			// keep whatever values the factory gives them.
			marchingCubeConfig = PropertyOwnerFactory.create(MarchingCubeConfig.class);
			marchingCubeConfig.showWireframe.set(mcv.showWireframe.get());
			marchingCubeConfig.showOnlySurroundingRange.set(mcv.showOnlySurroundingRange.get());
		}

		RadVisXmlUtils.MarchingSquareConfig marchingSquareConfig = null;
		SliceVisualisation slice = so.getComponent(SliceVisualisation.class);
		// A slice is exported only when it cuts along the Y axis; slices on other axes give no
		// marching-square config.
		if (slice != null && slice.visible.get() && slice.axis.get() == Isolines.AXIS.YAXIS)
		{
			marchingSquareConfig = new RadVisXmlUtils.MarchingSquareConfig();
			marchingSquareConfig.y = slice.sliceY.get();
			marchingSquareConfig.filled = slice.solid.get();
		}

		RadVisXmlUtils.ScalarFieldConfig scalarFieldConfig = null;
		ScalarFieldVisualisation sfv = so.getComponent(ScalarFieldVisualisation.class);
		if (sfv != null && sfv.visible.get())
		{
			scalarFieldConfig = new RadVisXmlUtils.ScalarFieldConfig();
			// Only the box size scale is carried over from the scalar field component.
			scalarFieldConfig.scale = sfv.boxSizeScale.get();
		}

		
		RadVisXmlUtils.VisualisationConfig visConfig = new RadVisXmlUtils.VisualisationConfig(grid, colorRamp,  isosurface, marchingCubeConfig, marchingSquareConfig, scalarFieldConfig, false, Integer.MAX_VALUE);
		
		return new GetRadiationVisualisation.VisualisationInput(immutableScene, unit, visConfig);
	}
}
