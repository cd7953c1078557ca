/*
 * Callback that receives a Logic to poll in doPoll.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import no.zenriro.hvrc.vreng.logic.Logic;

public interface Poller {

    public void doPoll(Logic logic);

}
