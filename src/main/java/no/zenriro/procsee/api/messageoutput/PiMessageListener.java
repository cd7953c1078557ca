/*
 * Callback that receives each relayed message together with its category.
 */
package no.zenriro.procsee.api.messageoutput;

public interface PiMessageListener {
    void onMessage(PeMessageCategory category, String message);
}
