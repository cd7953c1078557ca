package no.zenriro.hvrc.database.modeldb.ui;

/**
 * User object of a category node in the model bank tree. The name is the raw category name; it is
 * also the node's text, so tree paths and selections match by it.
 */
public class MBTreeNodeUserObject {

    // 1 = normal, 2 = manikin, 4 = room
    private final int type;
    private final String name;
    private boolean empty;
    private String iconUrl;

    public MBTreeNodeUserObject(int type, String name, boolean empty) {
        this.type = type;
        this.name = name;
        this.empty = empty;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * True when the category holds no models.
     */
    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    /**
     * A class-path icon that replaces the type icon, or null.
     */
    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public String toString() {
        return name;
    }
}
