/*
 * Turns layout-tool components into their viewer-side simulation counterparts by testing the
 * runtime type of each one and building a matching new component, copying selected property values
 * across. The list overload feeds every element through the single overload and drops null
 * results, so components of unknown types vanish from the output while the rest keep their order.
 * The single overload tests types in a fixed order and the first match wins.
 */
package no.zenriro.hvrc.create.layouttool.layout.io.world;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.layouttool.annotations.AnnotationComponent;
import no.zenriro.hvrc.create.layouttool.application.model.LSDComponent;
import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TagComponent;
import no.zenriro.hvrc.create.layouttool.layout.manikin.ManikinComponent;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.create.util.rules.tags.NeoComponent;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.LTParametricComponent;
import no.zenriro.hvrc.create.util.viewer.procsee.ProcSeeLSD;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.Model;

/**
 * Convert from LTComponents to SimulationComponents.
 */
public class LTComponentConverter {
	
	/**
	 * Convert all LTComponents to corresponding SimulationComponents.
	 * Ignore LTComponents that cannot be converted.
	 */
	public static List<SimulationComponent> convert(List<LTComponent> ltcomponents) {
		// The result follows the input order, and an empty input gives an empty, non-null list.
		List<SimulationComponent> simcomponents = new ArrayList<>();
		for (LTComponent ltcomponent: ltcomponents) {
			SimulationComponent simcomponent = convert(ltcomponent);
			// A null result means none of the type tests in the single overload matched.
			if (simcomponent != null) {
				simcomponents.add(simcomponent);
			}
		}
		return simcomponents;
	}

	/**
	 * Convert LTComponent to corresponding SimulationComponent.
	 * Return null if LTComponent cannot be converted.
	 */
	@SuppressWarnings("deprecation")
	public static SimulationComponent convert(LTComponent ltcomponent) {
		// This stays null when no branch below matches, which is the "cannot be converted" case.
		SimulationComponent simcomponent = null;
		
		if (ltcomponent instanceof ModelComponent) {
			Model model = new Model();
			// The stored url string is wrapped as a model-typed RelativePath on a new Model
			// component.
			model.relativePath.set(new RelativePath(((ModelComponent)ltcomponent).url.get(), FileType.MODEL));
			simcomponent = model;
		} else if (ltcomponent instanceof ParametricObjectComponent) {
			LTParametricComponent ltParametricComponent = new LTParametricComponent();
			ltParametricComponent.className.set(((ParametricObjectComponent)ltcomponent).className.get());
			// Each dynamic property value is written into the property of the same name on the new
			// component, so the class name and its parameters travel together.
			for(Property property : ((ParametricObjectComponent)ltcomponent).getDynamicProperties())
				ltParametricComponent.getProperty(property.getName()).set(property.get());
			simcomponent = ltParametricComponent;
		} else if (ltcomponent instanceof TagComponent) {
			NeoComponent neoComponent = new NeoComponent();
			neoComponent.tags.set(((TagComponent)ltcomponent).tags.get());
			simcomponent = neoComponent;
		} else if (ltcomponent instanceof LSDComponent) {
			no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.LSDComponent lsdComponent = 
					new no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.LSDComponent();
			// This branch reads nothing from the source component, and the new component gets a
			// fresh ProcSeeLSD display.
			lsdComponent.lsdDisplay.set(new ProcSeeLSD()); // TODO What to put here?
			simcomponent = lsdComponent;
		} else if (ltcomponent instanceof AnnotationComponent) {
			no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.AnnotationComponent neoAnnotationComponent =
					new no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.AnnotationComponent();
			// Every property is copied by name except "ltCompId", which is skipped.
			for(Property property : ltcomponent.getProperties()) {
				if(property.getName().equals("ltCompId"))
					continue;
				Property neoProperty = neoAnnotationComponent.getProperty(property.getName());
				neoProperty.set(property.get());
				// For "TargetId" the copied value is overwritten with the owning object's name.
				// For example, a component on an object named "Desk1" gets "Desk1", whatever value
				// it had stored.
				if(property.getName().equals("TargetId"))
					neoProperty.set(ltcomponent.getTransformObject().getName());
			}
			simcomponent = neoAnnotationComponent;
		} else if (ltcomponent instanceof WallGroupComponent) {
			no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.WallGroupComponent neoWallGroupComponent =
					new no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.WallGroupComponent();
			// The wall group counterpart is created empty, with no properties copied.
			simcomponent = neoWallGroupComponent;
		} else if (ltcomponent instanceof ManikinComponent) {
			ManikinComponent ltManikin = (ManikinComponent) ltcomponent;
			no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.ManikinComponent neoManikin =
					new no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.ManikinComponent();
			neoManikin.id.set(ltManikin.id.get());
			neoManikin.name.set(ltManikin.name.get());
			neoManikin.url.set(ltManikin.url.get());
			neoManikin.isMale.set(ltManikin.isMale.get());
			// TODO neoManikin.manikin is not set
			simcomponent = neoManikin;
		}
		return simcomponent;
	}

}
