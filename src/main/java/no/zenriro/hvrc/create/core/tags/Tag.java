package no.zenriro.hvrc.create.core.tags;

/**
 * A tag name with its description. Tags are equal, and sort, by name alone, so a tag made from
 * a bare name matches the described tag of the same name.
 */
public class Tag implements Comparable<Tag> {

	public final String name;
	public final String description;

	public Tag(String name, String description) {
		this.name = name;
		this.description = description;
	}

	@Override
	public int compareTo(Tag o) {
		return name.compareTo(o.name);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tag && name.equals(((Tag) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/** The name, as lists and menus show it. */
	@Override
	public String toString() {
		return name;
	}
}
