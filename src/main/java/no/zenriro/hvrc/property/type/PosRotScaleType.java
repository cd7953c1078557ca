/*
 * Converts PosRotScale transforms to and from a "posRotScale" element whose text is nine floats:
 * translation, then Euler angles in degrees, then scale, three values each. Reading accepts text
 * with only six values. The type also supplies an editor and hands linear and Hermite
 * interpolation to PosRotScale.
 */
package no.zenriro.hvrc.property.type;

import java.text.ParseException;
import java.util.Arrays;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PosRotScaleEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.j3d.PosRotScale;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.utils.xml.XMLUtils;

public class PosRotScaleType extends PropertyType {
	@Override
	public Class getType()  {
		return PosRotScale.class;
	}

	@Override
	public XMLElement writeObject(Object obj, XMLOut out) {
		PosRotScale v = (PosRotScale) obj;
		// Joins the three three-float arrays in the order that readObject expects them.
		float[] f = ArrayUtils.concat(
				new float[][] {
						v.translation.toFloats(), 
						v.eulerDeg.toFloats(), v.scale.toFloats()});

		StringBuilder sb = new StringBuilder();

		sb.append(XMLUtils.fromFloats(f));
		
		return XMLElement.create("posRotScale", sb.toString());
	}
	
	@Override
	public void readObject(XMLElement element, XMLIn in, XMLIn.ParsedObjectConsumer c)
			throws ParseException 
	{
		PosRotScale trs = new PosRotScale();
		// Splits on each single whitespace character, so tokens 0 to 2 become the translation and
		// tokens 3 to 5 the rotation.
		String[] v = element.text.split("\\s");

			trs.setTranslation(Vec3.parse(Arrays.copyOfRange(v, 0, 3)));
			trs.setEulerDeg(Vec3.parse(Arrays.copyOfRange(v, 3, 6)));

			// xml-file might not have scale:
			if(v.length >= 9) {
				// With only six tokens, as in "1 2 3 0 90 0", scale keeps whatever value the new
				// PosRotScale was constructed with.
				trs.setScale(Vec3.parse(Arrays.copyOfRange(v, 6, 9)));
			}
		
		c.accept(trs);
	}
	
	@Override
	public PropertyType fromValue(Object value) {
		// Returns this same instance whatever the value is.
		return this;
	}

	@Override
	public PropertyEditor createEditor(PropertyEditorListener l, Object obj, Property p) {
		return new PosRotScaleEditor(l, p);
	}
	
	@Override
	public Object interpolateLinear(Object a, Object b, float u, boolean xy) {
		return ((PosRotScale)a).interpolate((PosRotScale)b, u, xy);
	}
	
	@Override
	public Object interpolateHermite(Object i0, Object i1, Object i2, Object i3, MathUtils.HermitConstants hc, boolean xy) {
		return PosRotScale.interpolateHermite((PosRotScale)i0, (PosRotScale)i1, (PosRotScale)i2, (PosRotScale)i3, hc, xy);
	}
}
