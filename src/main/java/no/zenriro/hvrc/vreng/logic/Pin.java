package no.zenriro.hvrc.vreng.logic;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * One end point of links on a logic node. A signal pin passes signals, a data pin values of its
 * type.
 */
public class Pin {
    public final Link.Type linkType;
    public final String name;
    /** Observable: true while the pin has links. */
    public final BooleanProperty hasLinks = new SimpleBooleanProperty(false);

    private final LogicNode logicNode;
    private final Class type;
    private final int maxLinks;
    private final List<Link> links = new ArrayList<>();

    /**
     * @param type     the value type of a data pin; null for signal pins
     * @param maxLinks how many links the pin takes; adding one more destroys the oldest
     */
    public Pin(Link.Type linkType, LogicNode logicNode, Class type, int maxLinks, String name) {
        this.linkType = linkType;
        this.logicNode = logicNode;
        this.type = type;
        this.maxLinks = maxLinks;
        this.name = name;
    }

    public Link.Type getLinkType() {
        return linkType;
    }

    public Class getType() {
        return type;
    }

    public LogicNode getLogicNode() {
        return logicNode;
    }

    /** The links in the order they were added. */
    public List<Link> getLinks() {
        return links;
    }

    public void addLink(Link link) {
        if (!links.contains(link)) {
            while (links.size() >= maxLinks) {
                links.get(0).destroy();
            }
            links.add(link);
            hasLinks.set(true);
        }
    }

    public void removeLink(Link link) {
        links.remove(link);
        hasLinks.set(!links.isEmpty());
    }

    @Override
    public String toString() {
        return logicNode.getClass().getSimpleName() + "." + name;
    }
}
