/*
 * Property type for TransformData. It writes a value as one XML text made of a parent id and
 * twelve floats, and reads it back in a post-processing step, so the parent is resolved by id once
 * the document has been read. It supplies TransformDataEditor as the editor and passes
 * interpolation on to TransformData.
 */
package no.zenriro.hvrc.vreng.sg;

import java.text.ParseException;
import java.util.Arrays;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.utils.xml.XMLUtils;

public class TransformDataType extends PropertyType {

	@Override
	public Class getType() {
		return TransformData.class;
	}

	@Override
	public XMLElement writeObject(Object object, XMLOut xmlOut) {
		TransformData td = (TransformData) object;
		// Float order is translation, Euler degrees, scale, then pivot: twelve numbers that
		// readObject expects at the same positions.
		float[] floats = ArrayUtils.concat(td.translation.toFloats(), td.eulerDeg.toFloats(), td.scale.toFloats(),
				td.pivot.toFloats());
		StringBuilder value = new StringBuilder();
		// The text starts with a colon fused to the parent id, for example ":7 0 0 0 ..."; the
		// reader strips that first character to get the id.
		value.append(":" + getId(td.parent, xmlOut));
		value.append(" " + XMLUtils.fromFloats(floats));
		return XMLElement.create("transformData", value.toString());
	}

	@Override
	public void readObject(XMLElement xmlElement, XMLIn xmlIn, XMLIn.ParsedObjectConsumer readObject)
			throws ParseException {
		
		// Deferred to post-processing so that the parent referenced by id can be looked up by the
		// time the value is built.
		xmlIn.addPostProcessing(()->{
			TransformData td = new TransformData();
			
			String[] col = xmlElement.text.split("\\s");
			xmlIn.get(col[0].substring(1), o -> {
				// A parent that does not resolve to a Transform leaves td.parent unset.
				if (o instanceof Transform) {
					td.parent = (Transform) o;
				}
			});
			// Tokens 1–3 are translation and 4–6 are Euler angles. Scale is read only if at least
			// 10 tokens exist, and pivot only if 13 exist. A 10-token text therefore loads scale
			// but keeps the default pivot.
			td.setTranslation(Vec3.parse(Arrays.copyOfRange(col, 1, 4)));
			td.setEulerDeg(Vec3.parse(Arrays.copyOfRange(col, 4, 7)));
			if (col.length >= 10) {
				td.setScale(Vec3.parse(Arrays.copyOfRange(col, 7, 10)));
				if (col.length >= 13) {
					td.setPivot(Vec3.parse(Arrays.copyOfRange(col, 10, 13)));
				}
			}
			
			readObject.accept(td);
			return true;
		});
	}

	/**
	 * Returns this instance whatever the value is.
	 */
	public PropertyType fromValue(Object o) {
		return this;
	}

	@Override
	public PropertyEditor createEditor(PropertyEditorListener listener, Object bean, Property property) {
		return new TransformDataEditor(listener, bean, property);
	}

	@Override
	public Object interpolateLinear(Object valueA, Object valueB, float t, boolean shortestPath) {
		return ((TransformData) valueA).interpolate((TransformData) valueB, t, shortestPath);
	}

	@Override
	public Object interpolateHermite(Object vLeftMin, Object vLeft, Object vRight, Object vRightMax,
			MathUtils.HermitConstants hc, boolean shortPath) {
		return TransformData.interpolateHermite((TransformData) vLeftMin, (TransformData) vLeft,
				(TransformData) vRight, (TransformData) vRightMax, hc, shortPath);
	}

}
