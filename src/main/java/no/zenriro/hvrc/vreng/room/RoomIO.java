/*
 * Converts a LineStrip to and from an XML element. The concrete class name is stored as the type,
 * the closed flag as an attribute, each corner as a Corner child with text "x y", and each line as
 * a Line child whose Hole children carry x, y, width, height and type attributes. Reading rebuilds
 * corners first, then attaches holes to lines by position.
 */
package no.zenriro.hvrc.vreng.room;

import java.util.List;

import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.utils.xml.XMLAttribute;
import no.zenriro.hvrc.utils.xml.XMLElement;

public class RoomIO {

	public static XMLElement lineStripsToXml(LineStrip lineStrip) {
		XMLElement res = XMLElement.create(LineStrip.class.getSimpleName(), "", "type=" + lineStrip.getClass().getName());
		res.addAttribute(new XMLAttribute("closed", "" + lineStrip.closed.get()));
		for(LineStrip.Corner c : lineStrip.corners) {
			res.createChild("Corner", c.getX() + " " + c.getY());
		}
		for(LineStrip.Line l : lineStrip.lines) {
			XMLElement e = res.createChild("Line", "");

			for(Hole h : l.getHoles()) {
				e.createChild("Hole", "", "x=" + h.x.get() + " y=" + h.y.get() +
					" width=" + h.width.get() + " height=" + h.height.get() +
					" type=" + h.type.get());
			}

		}
		return res;
	}

	public static LineStrip lineStripFromXml(XMLElement element) {

		String type = element.attributeValue("type");
		LineStrip res = (LineStrip) PropertyOwnerFactory.create(type);

		for(XMLElement c : element.getChildrenWithName("Corner")) {
			// Splits on single whitespace characters, so text "1.0 2.0" gives x 1.0 and y 2.0.
			String[] ss = c.text.split("\\s");
			res.addCorner(Float.parseFloat(ss[0]), Float.parseFloat(ss[1]));
		}

		res.closed.set("true".equalsIgnoreCase(element.attributeValue("closed")));

		List<XMLElement> lines = element.getChildrenWithName("Line");
		// Line elements are matched to the strip's lines by index, so the corners added above must
		// yield at least as many lines as there are Line elements, or get throws
		// IndexOutOfBoundsException.
		for(int i = 0; i < lines.size(); i++) {
			for(XMLElement h : lines.get(i).getChildrenWithName("Hole")) {
				// valueOf throws IllegalArgumentException for a name that is not a Hole.Type
				// constant.
				Hole.Type t = Hole.Type.valueOf(h.attributeValue("type"));
				float x = Float.parseFloat(h.attributeValue("x"));
				float y = Float.parseFloat(h.attributeValue("y"));
				float width = Float.parseFloat(h.attributeValue("width"));
				float height = Float.parseFloat(h.attributeValue("height"));
				res.lines.get(i).addHole(t, x, y, width, height);
			}
		}

		return res;
	}
}
