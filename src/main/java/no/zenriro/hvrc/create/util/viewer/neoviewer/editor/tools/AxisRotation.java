/*
 * Reports whether the view's axis rotation is currently locked.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

public interface AxisRotation {

    public boolean isLocked();

}
