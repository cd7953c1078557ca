/*
 * Holds only a model file path, empty by default, and a range index as properties, with no
 * behaviour defined in this class.
 */
package no.zenriro.hvrc.vreng.sg;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

public class ColoredGeometryAnimation extends SimulationComponent {
	public final Property<RelativePath> relativePath = addObjectProperty("RelativePath", new RelativePath("", FileType.MODEL));
	public final Property<Integer> rangeIndex = addObjectProperty("RangeIndex", 0);
}
