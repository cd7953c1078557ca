package no.zenriro.hvrc.vreng.csg.ui;

import no.zenriro.hvrc.utils.lambda.LambdaAction;

/**
 * Swing action for the CSG tree whose enabled state follows whether the tree has a selected node.
 * applyEnabled returns the action itself so the call can be chained.
 */
public class CsgAction extends LambdaAction {

    private final CsgTree tree;

    public CsgAction(String name, Runnable runnable, CsgTree tree) {
        super(name, runnable);
        this.tree = tree;
    }

    public CsgAction applyEnabled() {
        setEnabled(tree.getSelectedWrapper() != null);
        return this;
    }
}
