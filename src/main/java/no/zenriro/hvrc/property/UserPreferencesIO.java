/*
 * Copies a PropertyOwner's properties to and from UserPreferences, one entry per property, keyed
 * by propertiesName followed by the property name. Saving writes each value through its
 * PropertyType and stores the element text. Loading creates the owner through
 * PropertyOwnerFactory, wraps each stored string in an element and reads it back with that
 * property's PropertyType.
 */
package no.zenriro.hvrc.property;

import java.text.ParseException;

import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.preferences.UserPreferences;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class UserPreferencesIO {

  @SuppressWarnings("unchecked")
  public static <T> T createFromUserPreferences(UserPreferences userPreferences, Class<? extends PropertyOwner> clazz, String propertiesName) {
    XMLIn xmlin = new XMLIn();
    PropertyOwner o = PropertyOwnerFactory.create(clazz);

    for (Property property : o) {
      PropertyType type = property.getPropertyType();
      // A missing key leaves the property at the value the factory gave it.
      String xml = userPreferences.getProperty(propertiesName + property.getName());
      if (xml != null) {
        try {
          // The stored string becomes the text of a new element, which the property's PropertyType
          // then reads.
          type.readObject(XMLElement.create("dummy", xml), xmlin, obj -> property.set(obj));
          xmlin.doPostProcess();
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
    }

    try {
      // Post-processing runs once more after all properties, including when no key was found.
      xmlin.doPostProcess();
    } catch (ParseException e) {
      e.printStackTrace();
    }
    // The cast is unchecked, so a T that does not match clazz fails only at the caller.
    return (T) o;
  }

  /**
   * Every property is written regardless of its serialize flag. Only the element text is kept, so
   * attributes of the written element are not stored.
   */
  public static void saveToUserPreferences(UserPreferences userPreferences, PropertyOwner o, String propertiesName) {
    XMLOut out = new XMLOut();
    for (Property property : o) {
      PropertyType pi = property.getPropertyType();
      XMLElement xml = pi.writeObject(property.get(), out);
      userPreferences.setProperty(propertiesName + property.getName(), xml.text);
    }
  }

}
