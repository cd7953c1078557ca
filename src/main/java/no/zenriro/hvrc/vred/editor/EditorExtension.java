/*
 * Callback passed the new world whenever the editor's world changes.
 */
package no.zenriro.hvrc.vred.editor;

import no.zenriro.hvrc.vreng.core.World;

public interface EditorExtension
{

  public void worldChanged(World world);

}
