/*
 * Contract for performing alignment: register a PositioningListener for completion, then request
 * alignment of objects by integer axis code.
 */
package no.zenriro.hvrc.create.layouttool.layout.positioning.ui;

import java.util.List;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;

public interface AlignmentListener
{
	public void setPositioningListener(final PositioningListener positioningListener);
	
	public void alignObjectsToAxis(final int objectAxis, final List<TransformObject> transformObjects);
}
