package no.zenriro.hvrc.vreng.radiation;

import java.text.ParseException;
import java.util.Collection;
import java.util.Set;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.property.ui.PropertyChoicesChooserImpl;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.property.GetEditor;
import no.zenriro.hvrc.vreng.property.StringList;
import no.zenriro.hvrc.vreng.property.StringListEditor;

/**
 *	A utility class to hold a list of isotopes.
 */
public class Isotopes extends StringList {
	//----------------------------------------------------------
	//	Constructors
	//----------------------------------------------------------
	/**
	 * Constructs a new instance initialised with contents from the specified string.
	 *
	 * @param	s a string with isotopes separated by white spaces.
     *
	 */
	public Isotopes(String s) {
		// Names are separated by white space.
		super(s);
	}

	/**
	 * Constructs a new instance initialised with contents from the specified collection.
	 *
	 * @param	c a collection of isotopes.
	 */
	public Isotopes(Collection<String> c) {
		super(c);
	}

	//----------------------------------------------------------
	//	Inner classes
	//----------------------------------------------------------
	/**
	 * A property type for <code>Isotopes</code>.
     *
	 */
	public static class Type extends PropertyType {
		public Class getType() {
			return Isotopes.class;
		}

		/**
		 * Serialises this object as its string form.
		 */
		public XMLElement writeObject(Object o, XMLOut out) {
			// readObject parses this text back through the string constructor, so this form must
			// stay readable by it.
			return XMLElement.create("isotopes", o.toString());
		}

		public void readObject(XMLElement element, XMLIn in, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
			String data = element.text;
			consumer.accept(new Isotopes(data));
		}

		public PropertyEditor createEditor(final PropertyEditorListener pel, Object o, final Property p) {
			// The callback returns null, meaning no change, when no editor is found or the chooser
			// is cancelled.
			return new StringListEditor(pel, p, valueProperty -> {
			    Editor editor = GetEditor.get(pel);
			    if (editor == null)
			        return null;
			    // Only isotopes supported by the world's point-kernel component are offered.
			    Set<String> supportedIsotopes = PointKernelComponentInterface.getSupportedIsotopes(editor.getWorld());
				Set<String> definedIsotopes = valueProperty.get().toSet();
				PropertyChoices pc = new PropertyChoicesChooserImpl().choose(editor.getFrame(), toPropertyChoices(definedIsotopes),
							toPropertyChoices(supportedIsotopes), RadiationI18N.get("Choose_Isotopes"));
				// Only the chosen raw names are kept, in the chooser's order.
				return pc == null ? null : StringList.fromObjects(pc.valuesToList());
			});
		}
		
		private static PropertyChoices toPropertyChoices(Collection<String> c) {
			PropertyChoices pc = new PropertyChoices();
			for (String isotope : c)
				pc = pc.add(new PropertyChoice(RadiationI18N.get(isotope), isotope));
			return pc;
		}
	}
}
