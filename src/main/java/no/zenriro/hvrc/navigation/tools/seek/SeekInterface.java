/*
 * Contract for a seek tool that can be told to leave seek mode once a seek has been used.
 */
package no.zenriro.hvrc.navigation.tools.seek;

public interface SeekInterface
{
    public void resetAfterUse(boolean reset);
}
