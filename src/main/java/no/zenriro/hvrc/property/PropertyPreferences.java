/*
 * Stores and restores a property owner's serialisable properties in a java.util.prefs node, with
 * each property's name as the key. Only Boolean, Float, Integer and enum types are handled; any
 * other type is reported on standard error and skipped. Enums are stored by constant name.
 */
package no.zenriro.hvrc.property;

import java.util.prefs.Preferences;

public class PropertyPreferences {

  public static void savePropertyOwner(Preferences node, PropertyOwner o) {
    for (Property property : o) {
      if (property.serialize) {
        saveProperty(node, property);
      }
    }
  }

  public static void saveProperty(Preferences node, Property property) {
    // Boxed types are matched by exact class, while enums match any enum class.
    if (property.getType().equals(Boolean.class)) {
      saveBoolean(node, property);
    } else if (property.getType().equals(Float.class)) {
      saveFloat(node, property);
    } else if (property.getType().equals(Integer.class)) {
      saveInt(node, property);
    } else if (Enum.class.isAssignableFrom(property.getType())) {
      saveEnum(node, property);
    } else {
      System.err.println("PropertyPreferences.saveProperty: " + property.getType() + " is not a supported type");
    }
  }

  public static void saveBoolean(Preferences node, Property<Boolean> property) {
    node.putBoolean(property.getName(), property.get());
  }

  public static void saveFloat(Preferences node, Property<Float> property) {
    node.putFloat(property.getName(), property.get());
  }

  public static void saveInt(Preferences node, Property<Integer> property) {
    node.putInt(property.getName(), property.get());
  }

  public static void saveEnum(Preferences node, Property<? extends Enum> property) {
    node.put(property.getName(), property.get().name());
  }

  public static void loadPropertyOwner(Preferences node, PropertyOwner o) {
    for (Property property : o) {
      if (property.serialize) {
        loadProperty(node, property);
      }
    }
  }

  public static void loadProperty(Preferences node, Property property) {
    if (property.getType().equals(Boolean.class)) {
      loadBoolean(node, property);
    } else if (property.getType().equals(Float.class)) {
      loadFloat(node, property);
    } else if (property.getType().equals(Integer.class)) {
      loadInt(node, property);
    } else if (Enum.class.isAssignableFrom(property.getType())) {
      loadEnum(node, property);
    } else {
      System.err.println("PropertyPreferences.loadProperty: " + property.getType() + " is not a supported type");
    }
  }

  public static void loadBoolean(Preferences node, Property<Boolean> property) {
    // The current value serves as the default, so a missing key leaves the property unchanged.
    property.set(node.getBoolean(property.getName(), property.get()));
  }

  public static void loadFloat(Preferences node, Property<Float> property) {
    property.set(node.getFloat(property.getName(), property.get()));
  }

  public static void loadInt(Preferences node, Property<Integer> property) {
    property.set(node.getInt(property.getName(), property.get()));
  }

  public static void loadEnum(Preferences node, Property<Enum> property) {
    Enum def = property.get();
    // The current constant supplies both the enum class for the lookup and the default name.
    String key = node.get(property.getName(), def.name());

    try {
      property.set(Enum.valueOf(def.getDeclaringClass(), key));
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
  }

}
