/*
 * Contract for performing distribution: register a PositioningListener for completion, then
 * request distribution of objects along an integer axis.
 */
package no.zenriro.hvrc.create.layouttool.layout.positioning.ui;

import java.util.List;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;

public interface DistributeListener
{
	public void setPositioningListener(final PositioningListener distributeObjectsTask);

	public void distributeObjectRequested(final int axis, final List<TransformObject> transformObjects);

}
