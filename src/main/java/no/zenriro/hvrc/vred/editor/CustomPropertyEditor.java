package no.zenriro.hvrc.vred.editor;

import no.zenriro.hvrc.property.Property;

/**
 * A property editor.
 */
public interface CustomPropertyEditor
{

  /**
   * Returns the property this editor is editing.
   */
  public Property getProperty();

}
