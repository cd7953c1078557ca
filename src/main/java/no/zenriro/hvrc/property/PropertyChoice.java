/*
 * Pairs a value with the label shown for it, using the value's text as the default label, and
 * compares, hashes and sorts choices by label and value.
 */
package no.zenriro.hvrc.property;

import java.util.Collections;
import java.util.List;

public class PropertyChoice {

  public Object value;
  public String name;

  public PropertyChoice(Object value) {
    this.name = value.toString();
    this.value = value;
  }

  public PropertyChoice(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public static void sort(List<PropertyChoice> choices){
    // Sorting is by label only and is case-sensitive, so "B" comes before "a"; sorting, equals and
    // hashCode all expect a non-null name.
    Collections.sort(choices, (o1, o2) -> o1.name.compareTo(o2.name));
  }

  // create an empty
  public static PropertyChoice createEmpty(){
    // The empty choice has a null value, which equals and hashCode handle explicitly.
    return new PropertyChoice(PropertyI18N.get("Empty"), null);
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PropertyChoice)) return false;

    PropertyChoice that = (PropertyChoice) o;

    if (!name.equals(that.name)) return false;
    if (value != null ? !value.equals(that.value) : that.value != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + (value != null ? value.hashCode() : 0);
    return result;
  }
}
