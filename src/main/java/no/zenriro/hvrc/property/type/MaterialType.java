/*
 * Serializes Java 3D Material values as a "material" element. The element has ambient, diffuse,
 * specular and emissive color children that carry r, g and b, plus a shininess child, and reading
 * rebuilds a writable Material from them. writeObject reuses one Color3f for all four colors, and
 * toAttributes and toColor are the write and read halves of each color's r, g and b values.
 */
package no.zenriro.hvrc.property.type;

import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.MaterialEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

import org.jogamp.java3d.Material;
import org.jogamp.vecmath.Color3f;

public class MaterialType extends PropertyType {
	/**
	 * Materials built here allow component writes, so their colors and shininess can still be
	 * changed once they are live in a scene graph.
	 */
	public static Material createMaterialInstance() {
		Material m = new Material();
		m.setCapability(Material.ALLOW_COMPONENT_WRITE);
		return m;
	}
	
	@Override
	public Class getType() {
		return Material.class;
	}
	
	@Override
	public XMLElement writeObject(Object obj, XMLOut out) {
		XMLElement e = XMLElement.create("material");
		// A null material yields an empty element with no children.
		if(obj != null) {
			Color3f c = new Color3f();
			Material m = (Material) obj;
			m.getAmbientColor(c);
			e.createChild("ambient", "", toAttributes(c));
			m.getDiffuseColor(c);
			e.createChild("diffuse", "", toAttributes(c));
			m.getSpecularColor(c);
			e.createChild("specular", "", toAttributes(c));
			m.getEmissiveColor(c);
			e.createChild("emissive", "", toAttributes(c));
			e.createChild("shininess", "" + m.getShininess());
		}
		return e;
	}
	
	String toAttributes(Color3f c) {
		return "r=" + c.x + " g=" + c.y + " b=" + c.z;
	}
	
	Color3f toColor(XMLElement e) {
		return new Color3f(
				Float.parseFloat(e.attributeValue("r")),
				Float.parseFloat(e.attributeValue("g")),
				Float.parseFloat(e.attributeValue("b")));
	}

	@Override
	public void readObject(XMLElement element, XMLIn in, XMLIn.ParsedObjectConsumer c) throws ParseException {
		try {
			Material m = createMaterialInstance();
			m.setAmbientColor(toColor(element.getFirstChildWithName("ambient")));
			m.setDiffuseColor(toColor(element.getFirstChildWithName("diffuse")));
			m.setSpecularColor(toColor(element.getFirstChildWithName("specular")));
			m.setEmissiveColor(toColor(element.getFirstChildWithName("emissive")));
			m.setShininess(Float.parseFloat(element.getFirstChildWithName("shininess").text));
			c.accept(m);
		} catch(Exception e) {
			throw new ParseException(e.getMessage(), 0);
		}
	}

	@Override
	public PropertyEditor createEditor(PropertyEditorListener l, Object obj, Property p) {
		return new MaterialEditor(l, p);
	}
}
