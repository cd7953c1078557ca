/*
 * Property type for RelativePath values. A value is stored in XML as a "relativePath" element
 * holding only the path string, read back with the file type derived from the file name, and
 * edited with RelativePathEditor.
 */
package no.zenriro.hvrc.vreng.property;

import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

public class RelativePathType extends PropertyType {

    @Override
    public Class getType() {
        return RelativePath.class;
    }


    @Override
    public XMLElement writeObject(Object obj, XMLOut document) {
        return XMLElement.create("relativePath", ((RelativePath) obj).getRelativePath());


    }

    @Override
    public void readObject(XMLElement el, XMLIn document, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
        String fileName = el.text;
        // The element carries no file type, so it is recomputed from the name on every read.
        consumer.accept(new RelativePath(fileName, FileType.fromFileName(fileName)));
    }

    @Override
    public PropertyEditor createEditor(PropertyEditorListener listener, Object owner, Property property) {
        // The owner may be an Editor, an EditorSupplier or neither; in the last case the editor
        // gets null and its chooser button is disabled.
        return new RelativePathEditor(listener, GetEditor.get(owner), property);
    }

}
