/*
 * Base for seek tools that keeps a list of SeekListener objects and pushes seek on/off changes to
 * them. Subclasses call notifySeekListeners when their state changes, and must themselves
 * implement setSeekState and resetAfterUse from the two interfaces.
 */
package no.zenriro.hvrc.navigation.tools.seek;

import java.util.Vector;

public abstract class Seek implements SeekListener, SeekInterface
{
    private Vector seekListeners = new Vector();

    public void addSeekListener(SeekListener seekListener)
    { seekListeners.add(seekListener); }

    /**
     * Every entry identical to the argument is removed, since add accepts duplicates; i-- rechecks
     * the slot that the next element shifts into.
     */
    public void removeSeekListener(SeekListener seekListener)
    {
        SeekListener listener;
        for(int i = 0; i < seekListeners.size(); i++) {
            listener = (SeekListener) seekListeners.elementAt(i);
            if(listener == seekListener)
                seekListeners.removeElementAt(i--);
        }
    }

    /**
     * Listeners are called in the order they were added.
     */
    protected void notifySeekListeners(boolean state)
    {
        SeekListener listener;
        for(int i = 0; i < seekListeners.size(); i++) {
            listener = (SeekListener) seekListeners.elementAt(i);
            listener.setSeekState(state);
        }
    }
}
