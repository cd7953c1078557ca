package no.zenriro.hvrc.create.core.preferences;

import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

/**
 * Keeps the properties of a property owner in CREATE's preferences, one key per property: the
 * prefix followed by the property name, holding the text of the property's XML element. The
 * same as property.UserPreferencesIO, for CREATE's own preferences.
 */
public class PropertyOwnerUserPreferencesIO {

    /**
     * A new owner of the class, with each property found in the preferences read from there.
     */
    public static PropertyOwner create(UserPreferences userPreferences, Class<? extends PropertyOwner> clazz, String prefix) {
        XMLIn xmlIn = new XMLIn();
        PropertyOwner o = PropertyOwnerFactory.create(clazz);
        for (Property property : o) {
            String xml = userPreferences.getProperty(prefix + property.getName());
            if (xml != null) {
                try {
                    property.getPropertyType().readObject(XMLElement.create("value", xml), xmlIn, obj -> property.set(obj));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            xmlIn.doPostProcess();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Writes every property of the owner to the preferences (in memory, saved with the file).
     */
    public static void save(UserPreferences userPreferences, PropertyOwner o, String prefix) {
        XMLOut out = new XMLOut();
        for (Property property : o) {
            PropertyType type = property.getPropertyType();
            userPreferences.setProperty(prefix + property.getName(), type.writeObject(property.get(), out).text);
        }
    }
}
