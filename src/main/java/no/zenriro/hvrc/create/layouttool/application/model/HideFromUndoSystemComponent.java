package no.zenriro.hvrc.create.layouttool.application.model;

/**
 * Marker class to hide object from the undo system.
 *
 */
public class HideFromUndoSystemComponent extends LTComponent
{

    /**
     * There is nothing to sync, because this class only matters by its type.
     */
    @Override
    public void update()
    {
    }
}
