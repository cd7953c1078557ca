package no.zenriro.hvrc.database.modeldb.ui;

/**
 * A category type beyond N, M and R: the identifier a category structure line carries in its type
 * field, and the class-path icon its tree node shows.
 */
public class CategoryType {

    private final String identifier;
    private final String iconUrl;

    public CategoryType(String identifier, String iconUrl) {
        this.identifier = identifier;
        this.iconUrl = iconUrl;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
