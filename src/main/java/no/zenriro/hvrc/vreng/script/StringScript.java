/*
 * Script whose text is held in its own "Script" property, edited and saved through
 * StringScriptPropertyType.
 */
package no.zenriro.hvrc.vreng.script;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;

@I18N
public class StringScript extends Script {
  public final Property<String> scriptProp = addMethod("Script");

  public StringScript() {
	  scriptProp.setPropertyType(new StringScriptPropertyType());
	  // Kept so script reloads don't drop it.
	  staticProperties.add(scriptProp);   
  }
}
