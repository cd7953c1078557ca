/*
 * Billboard behaviour that keeps running when its per-frame update fails. A singular matrix, which
 * the existing note ties to objects being edited, is logged only at the finest level. Any other
 * Exception is logged as a warning and then swallowed instead of propagating out of
 * processStimulus.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jogamp.java3d.Billboard;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.SingularMatrixException;
import org.jogamp.vecmath.Vector3f;

public class SafeBillboard extends Billboard {

    private static final Logger log = Logger.getLogger(SafeBillboard.class.getName());

    public SafeBillboard(TransformGroup transformGroup, int axis, Vector3f alignmentAxis) {
        super(transformGroup, axis, alignmentAxis);
    }

    public SafeBillboard(TransformGroup transformGroup) {
        super(transformGroup);
    }

    @Override
    public void processStimulus(Iterator iterator) {
        try {
            super.processStimulus(iterator);
        } catch (SingularMatrixException e) {
            //Re-route exception since the user cannot do anything with this - and should (likely) not be disturbed by this.
            log.log(Level.FINEST, "Billboard encountered singular matrix - ignoring (object likely being edited)");
        } catch (Exception e) {
            // Errors are not caught here and still propagate.
            log.log(Level.WARNING, "Unexpected exception in Billboard.processStimulus", e);
        }
    }

}
