/*
 * Helpers that compare, copy and reflect properties between owners and Swing components, matching
 * properties by position when comparing and by name when copying.
 */
package no.zenriro.hvrc.property;

import java.awt.Component;
import java.util.List;
import java.util.Objects;

public class PropertyOwnerUtils {
  /**
   * Compares by position: both lists must have the same size, and each pair must have equal names
   * and values equal under Objects.equals.
   */
  public static boolean propertiesEquals(PropertyOwner o1, PropertyOwner o2) {
    List<Property> properties1 = o1.getProperties();
    List<Property> properties2 = o2.getProperties();

    if (properties1.size() != properties2.size()) {
      return false;
    }

    for (int i = 0; i < properties1.size(); ++i) {
      Property p1 = properties1.get(i);
      Property p2 = properties2.get(i);

      if (!p1.getName().equals(p2.getName())) {
        return false;
      }
      if (!Objects.equals(p1.get(), p2.get())) {
        return false;
      }
    }

    return true;
  }

  /**
   * Copies each value to the same-named property on the target, skipping names the target lacks.
   */
  public static void applyPropertiesFromTo(PropertyOwner from, PropertyOwner to) {
    for (Property fromProp : from) {
      Property toProp = to.getProperty(fromProp.getName());
      if (toProp != null) {
        toProp.set(fromProp.get());
      }
    }
  }

  public static PropertyOwner forceSetPropertiesFromTo(PropertyOwner from, PropertyOwner to) {
    for (Property fromProp : from) {
      Property toProp = to.getProperty(fromProp.getName());
      if (toProp != null) {
        toProp.forceSet(fromProp.get());
      }
    }
    return to;
  }

  public static void applyReadOnly(Property property, Component component) {
    if (property == null) {
      component.setEnabled(false);
    } else if (property.isReadOnly() == component.isEnabled()) {
      component.setEnabled(!property.isReadOnly());
    }
  }

}
