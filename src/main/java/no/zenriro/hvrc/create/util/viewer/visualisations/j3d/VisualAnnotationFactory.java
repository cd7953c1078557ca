/*
 * Builds one distance annotation per result of vis.getDistances, registers each with vis, and puts
 * them all under a new branch group added to geom.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import java.util.List;

import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.VisualDistanceAnnotation;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;

public class VisualAnnotationFactory {
	
	public static void annotate(VisualDistanceAnnotation vis, final BranchGroup geom) {
		if (geom.getParent() instanceof Group) {
			Group parent = (Group) geom.getParent();
			// geom is detached while the child is added and then re-added to the same parent;
			// without a Group parent, nothing is done.
			geom.detach();

			BranchGroup annotation = SGUtils.createBranchGroup();
			
			List<DistanceResult> distances = vis.getDistances();
			for(DistanceResult r : distances){
				vis.addVisualAnnotation(new DistanceVisualisation(r, annotation));
			}

			geom.addChild(annotation);
			parent.addChild(geom);
			
		}
	}
}
