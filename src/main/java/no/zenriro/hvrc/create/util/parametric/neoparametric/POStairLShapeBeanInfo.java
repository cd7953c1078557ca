/*
 * Bean descriptor for the L-shaped stair; the second list holds its four length properties.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.List;

public class POStairLShapeBeanInfo extends POBeanInfo {

	public POStairLShapeBeanInfo() {
		super(POStairLShape.class, List.of("Height", "StairLength", "StepWidth", "StepHeight", "Color", "NumberOfSteps", "Right"),
				List.of("Height", "StairLength", "StepWidth", "StepHeight"));
	}

}
