/*
 * Do-nothing implementation of PiReadScriptListener. Both create callbacks return null and leave
 * the ignore flag untouched, and the three notification callbacks have empty bodies, so a subclass
 * only overrides the events it needs.
 */
package no.zenriro.procsee.api.variables.readscript;

import no.zenriro.procsee.api.variables.PcData;
import no.zenriro.procsee.api.variables.PcVariable;

public class PaReadScriptListener implements PiReadScriptListener {

  @Override
  public PcVariable onCreateVariable(String name, Class varClass, PcData data, int varClsid,
                                     boolean[] ignore) {
    // ignore[0] keeps whatever value the caller passed in.
    return null;
  }

  @Override
  public PcVariable onCreateArrayVariable(String name, Class varClass, int elementCount,
                                          PcData data, int varClsid, boolean[] ignore) {
    return null;
  }

  @Override
  public void onVariableCreated(PcVariable variable) {
  }

  @Override
  public void onVariableRead(PcVariable variable) {
  }

  @Override
  public void onDuplicatedVariableFound(PcVariable variable, String fileName, int lineNo) {
  }

}
