/*
 * Tree renderer that shows a bundled manikin image for manikin objects and uses the base
 * renderer's icon for everything else.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor;

import javax.swing.ImageIcon;

import no.zenriro.hvrc.vred.ui.transformtree.TransformTreeRenderer;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public class NeoTransformTreeRenderer extends TransformTreeRenderer
{
    @Override
    public ImageIcon getIcon (SimulationObject obj)
    {
        try
        {
            // Any exception from the manikin check or from loading the image is printed, and the
            // base icon is used instead.
            if (InputManager.isManikin (obj))
                return new ImageIcon (getClass ().getResource ("/no/zenriro/hvrc/create/util/viewer/images/manikin16.gif"));
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }

        return super.getIcon (obj);
    }
}
