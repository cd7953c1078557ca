/*
 * Pairs a pick result with the intersection computed from it, so both travel together in one
 * value. The fields are final and are set only by the constructor.
 */
package no.zenriro.hvrc.utils.j3d;

import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.utils.pickfast.PickIntersection;

/**
 * Holds a PickInfo together with its PickIntersection.
 *
 */
public class PickInfoPickIntersectionWrapper {

    private final PickInfo pickInfo;
    private final PickIntersection pickIntersection;
    
    public PickInfoPickIntersectionWrapper(PickInfo pickInfo, PickIntersection pickIntersection) {
        this.pickInfo = pickInfo;
        this.pickIntersection = pickIntersection;
    }

    public PickInfo getPickInfo() {
        return pickInfo;
    }

    public PickIntersection getPickIntersection() {
        return pickIntersection;
    }
    
}
