/*
 * Callback through which seek mode is switched on or off.
 */
package no.zenriro.hvrc.navigation.tools.seek;

public interface SeekListener 
{
    public void setSeekState(boolean state);
}
