/*
 * Defines the common contract for nodes of a rule-result tree: visibility control, bounds, status,
 * a camera matrix and display text, with ordering by display text.
 */
package no.zenriro.hvrc.create.util.rules.result;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;

public interface RuleResult extends Comparable<RuleResult> {

    void setVisible(boolean visible);

    void alwaysHide(boolean set);

    boolean isVisualisable();

    BBox getBBox();

    Rule.Status getStatus();

    void showOnlyErrors(boolean visualiseErrors);

    Mat4 getLookAtMat();

    String getDisplayText();

    /**
     * Null display text sorts first and two nulls compare equal; otherwise String order applies.
     */
    default int compareTo(RuleResult o) {
        if (getDisplayText() == null) {
            return o.getDisplayText() == null ? 0 : -1;
        } else {
            return o.getDisplayText() == null ? 1 : getDisplayText().compareTo(o.getDisplayText());
        }
    }

}
