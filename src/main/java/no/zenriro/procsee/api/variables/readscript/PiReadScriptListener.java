package no.zenriro.procsee.api.variables.readscript;

import no.zenriro.procsee.api.variables.PcData;
import no.zenriro.procsee.api.variables.PcVariable;

/**
 * Callbacks used while variables are read from a script. Each one receives the PcData the
 * variables are stored in and the class STI from the script.
 */
public interface PiReadScriptListener {
  /**
   * Create a variable from the script.
   *
   * @param name Name of the variable.
   * @param type Type of variable.
   * @param data The PgVariableStore.
   * @param clsid The variable class STI.
   * @param ignore Ignore flag: set ignore[0] to true, and return null, to skip the variable.
   * @return The variable.
   */
  PcVariable onCreateVariable(final String name,
                                     final Class type,
                                     final PcData data,
                                     final int clsid,
                                     final boolean[] ignore);
  
  /**
   * Create an array variable from the script.
   * @param name The name of the variable
   * @param type The type of the variable.
   * @param length The length of the array.
   * @param data The PgVariableStore.
   * @param clsid The variable class STI.
   * @param ignore Ignore flag: set ignore[0] to true, and return null, to skip the variable.
   * @return The variable, or null if the call is invalid.
   */
  PcVariable onCreateArrayVariable(final String name,
                                          final Class type,
                                          final int length,
                                          final PcData data,
                                          final int clsid,
                                          final boolean[] ignore);

  /**
   * Called when a variable has been created.
   * @param variable The variable created.
   */
  void onVariableCreated(final PcVariable variable);


  /**
   * On variable read.
   * @param variable Variable read from file.
   */
  void onVariableRead(final PcVariable variable);

  /**
   * The same PgPortableVariable is found again.
   * @param variable Object's variable.
   * @param fileName The file the duplicate was found in.
   * @param lineNo The line number of the duplicate.
   */
  void onDuplicatedVariableFound(final PcVariable variable,
                                        final String fileName,
                                        final int lineNo);
}
