/*
 * Holds four editable manikin fields: id, name and url text, each defaulting to "null", and an
 * isMale flag defaulting to true.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class ManikinComponent extends SimulationComponent {

  public final Property<String> id = addObjectProperty("id", "null");
  public final Property<String> name = addObjectProperty("name", "null");
  public final Property<String> url = addObjectProperty("url", "null");
  public final Property<Boolean> isMale = addObjectProperty("isMale", true);

}
