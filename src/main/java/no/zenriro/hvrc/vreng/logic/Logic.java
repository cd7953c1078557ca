/*
 * Holds a graph of logic nodes and drives it. Data is pulled on demand through data links, while
 * signals are pushed onto a stack of output pins. Each popped pin runs the node at the far end of
 * each of its links. Before a full run, every polling node may raise signals.
 */
package no.zenriro.hvrc.vreng.logic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.zenriro.hvrc.property.ChangeCounter;
import no.zenriro.hvrc.vreng.logic.ui.Poller;

public class Logic {
    /**
     * A stack: pins are popped from the end, so signals raised while a node executes are handled
     * before older ones.
     */
    private transient final List<OutputPin> signaledOuptputPins = new ArrayList<>();
    public transient ChangeCounter changeCounter;
    public final List<LogicNode> nodes = new ArrayList<>();
    
    public Logic(ChangeCounter changeCounter) {
        this.changeCounter = changeCounter;
    }

    public void execute() {
        for(LogicNode logicNode : nodes) {
            if(logicNode instanceof Poller) {
                Poller poller = (Poller) logicNode;
                poller.doPoll(this);
            }
        }

        runWhileLarger(0);
    }
    
    public void signal(OutputPin pin) {
        if(pin.getLinkType() != Link.Type.SIGNAL) throw new IllegalArgumentException("Trying to signal a data link");
        signaledOuptputPins.add(pin);
    }
    
    public void signalAndRun(OutputPin outputPin) {
        // Records the stack depth so that only this signal and what it triggers run; e.g. with 2
        // already pending the loop stops once the stack is back to 2, leaving those for the outer
        // run.
        int level = signaledOuptputPins.size();
        signal(outputPin);
        runWhileLarger(level);
    }

    /**
     * Runs the signaled output pins until no more than stopSize remain
     * @param stopSize
     */
    private void runWhileLarger(int stopSize) {
        while(signaledOuptputPins.size() > stopSize) {
            OutputPin outputPin = signaledOuptputPins.remove(signaledOuptputPins.size() - 1);
            for(Link link : outputPin.getLinks()) {
                // Flashes the link and both end nodes, then executes the target node with the
                // input pin the signal arrived on.
                if(link.ui != null) link.ui.flash();
                outputPin.getLogicNode().flash();
                LogicNode logicNode = link.getInputPin().getLogicNode();
                logicNode.flash();
                logicNode.execute(this, link.getInputPin());
            }
        }
    }
    
    public Set<Link> getAllLinks() {
        // A set, because a link between two nodes of this logic appears in both nodes' lists.
        Set<Link> links = new HashSet<>();
        for(LogicNode logicNode : nodes) {
            links.addAll(logicNode.getAllLinks());
        }
        return links;
    }
    
    public Object getValue(Link link) {
        OutputPin outputPin = link.getOutputPin();
        // Only data links can be read; the source node computes the value on each call.
        if(outputPin.getLinkType() != Link.Type.DATA) throw new IllegalArgumentException("Trying to get data threw a signal link");
        if(link.ui != null) link.ui.flash();
        return outputPin.getLogicNode().getValue(this, outputPin);
    }
}
