package no.zenriro.hvrc.vreng.csg.ui;

import no.zenriro.hvrc.vred.VREditorI18N;

/**
 * Action that duplicates the node selected in the CSG tree.
 */
public class CsgDuplicateAction extends CsgAction {

    public CsgDuplicateAction(CsgTree tree) {
        super(VREditorI18N.get("Duplicate"), tree::duplicate, tree);
    }
}
