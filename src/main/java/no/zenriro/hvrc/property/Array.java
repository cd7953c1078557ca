/*
 * Wraps an object array with an element class, either given or taken from the first element;
 * equality, hashing and text all use both the class and the element contents.
 */
package no.zenriro.hvrc.property;

import java.util.Arrays;
import java.util.Objects;

/**
 * A simple wrapper class for an array storing the array element class
 */
public class Array {
  public  final Class elementType;
  public  final Object[] array;

  public Array(Object[] array) {
    this.array = array;
    if (array.length == 0) {
      throw new IllegalArgumentException("Array length must be > 0");
    }
    // The first element's runtime class becomes the type, so {1, 2.0} gets Integer; a null first
    // element throws.
    elementType = array[0].getClass();
  }

  public Array(Object[] array, Class objectType) {
    this.array = array;
    elementType = objectType;
  }

  public Array(Array array2) {
    // The copy is shallow: its slots are independent, but the elements are shared.
    this.array = array2.array.clone();
    this.elementType = array2.elementType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Array array1 = (Array) o;
    return Arrays.equals(array, array1.array) && elementType.equals(array1.elementType);
  }

  @Override
  public int hashCode() {
    int result = Objects.hash(elementType);
    result = 31 * result + Arrays.hashCode(array);
    return result;
  }

  @Override
  public String toString() {
    return elementType.getName() + " " + Arrays.toString(array);
  }


}
