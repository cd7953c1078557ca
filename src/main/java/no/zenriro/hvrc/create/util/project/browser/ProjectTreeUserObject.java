package no.zenriro.hvrc.create.util.project.browser;

/**
 * User object of a project tree node: its type (1 project, 2 layout, 3 published layout,
 * 4 review, 5 user) and its name, which is also the node's text.
 */
public class ProjectTreeUserObject {

    private final int type;
    private final String name;

    public ProjectTreeUserObject(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
