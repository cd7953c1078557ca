/*
 * Holds a list of shielding material names as a StringList property value. Its Type stores the
 * value as the text of a shieldingMaterials XML element, reads it back through the string
 * constructor, and supplies an editor that lets the user pick from the materials the editor's
 * world supports.
 */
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
 * Contains information about materials that can be used for simulation purposes.
 */
public class ShieldingMaterials extends StringList {


    public ShieldingMaterials(String fromStr) {
        super(fromStr);
    }

    public ShieldingMaterials(Collection<String> elements) {
        super(elements);
    }

    public static class Type extends PropertyType {
        @Override
        public Class getType() {
            return ShieldingMaterials.class;
        }

        @Override
        public XMLElement writeObject(Object value, XMLOut xout) {
            // Written through toString and read back with new ShieldingMaterials(text), so those
            // two must agree.
            return XMLElement.create("shieldingMaterials", value.toString());
        }

        @Override
        public void readObject(XMLElement xelem, XMLIn xin, XMLIn.ParsedObjectConsumer owner) throws ParseException {
            String text = xelem.text;
            owner.accept(new ShieldingMaterials(text));
        }

        @Override
        public PropertyEditor createEditor(PropertyEditorListener listener, final Object baseFacade, final Property property) {
            // Returns null when no Editor can be found or the chooser gives back no choices.
            return new StringListEditor(listener, property, prop -> {
                final Editor editor = GetEditor.get(listener);
                if (editor == null) {
                    return null;
                }
                // The current selection and the supported materials are both shown with translated
                // labels and raw names as values.
                Set<String> availableChoices = PointKernelComponentInterface.getSupportedShieldingMaterials(editor.getWorld());
                StringList val = prop.get();
                Set<String> selectedData = val.toSet();
                PropertyChoicesChooserImpl chooserImpl = new PropertyChoicesChooserImpl();
                final PropertyChoices choices = chooserImpl.choose(editor.getFrame(),
                        toPropertyChoices(selectedData), toPropertyChoices(availableChoices),
                        RadiationI18N.get("Choose_Shielding_Materials"));
                // The result is a StringList built from the chosen values.
                return choices == null ? null : StringList.fromObjects(choices.valuesToList());
            });
        }

        private static PropertyChoices toPropertyChoices(Collection<String> strings) {
            PropertyChoices choices = new PropertyChoices();
            for (String s : strings) {
                // add returns the PropertyChoices to keep, so the result is reassigned; the order
                // follows the collection's iteration order.
                choices = choices.add(new PropertyChoice(RadiationI18N.get(s), s));
            }
            return choices;
        }
    }

}
