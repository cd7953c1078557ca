package no.zenriro.hvrc.create.core.tags;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.utils.xml.XMLElement;

/**
 * Conversions between tag strings, names and Tag objects. A set of tags is stored as one string
 * with the names separated by spaces, e.g. "desk sitting monitor".
 */
public class TagUtils {

	private static final Logger log = Logger.getLogger(TagUtils.class.getName());

	public static final String SEPARATOR = " ";

	/**
	 * The names in a tag string; none for null or blank text. Runs of spaces count as one.
	 */
	public static String[] split(String tags) {
		if (tags == null || tags.trim().isEmpty()) {
			return new String[0];
		}
		return tags.trim().split("\\s+");
	}

	public static String combine(String[] tags) {
		return combine(tags, SEPARATOR);
	}

	public static String combine(String[] tags, String separator) {
		return String.join(separator, tags);
	}

	public static String combine(Tag[] tags) {
		return combine(getAsStrings(tags));
	}

	public static String[] getAsStrings(Tag[] tags) {
		return Arrays.stream(tags).map(t -> t.name).toArray(String[]::new);
	}

	/**
	 * Tags without description for the non-empty names.
	 */
	public static Tag[] getAsTags(String[] names) {
		return toList(names).toArray(new Tag[0]);
	}

	public static List<Tag> toList(String[] names) {
		List<Tag> tags = new ArrayList<>();
		for (String name : names) {
			if (!name.isEmpty()) {
				tags.add(new Tag(name, ""));
			}
		}
		return tags;
	}

	/**
	 * An object's tags after its model's tags changed: the tags the model bank manages
	 * (managedTags) are replaced by the model's current tags, and the object's own tags are kept.
	 */
	public static List<String> updateTags(List<String> currentTags, List<String> modelTags, List<String> managedTags) {
		List<String> updated = new ArrayList<>();
		for (String tag : currentTags) {
			if (!tag.isEmpty() && !managedTags.contains(tag) && !updated.contains(tag)) {
				updated.add(tag);
			}
		}
		for (String tag : modelTags) {
			if (!tag.isEmpty() && !updated.contains(tag)) {
				updated.add(tag);
			}
		}
		return updated;
	}

	/**
	 * The root element of a tags file, e.g. a guideline set's default.tags; null when it cannot
	 * be read.
	 */
	public static XMLElement getXmlTagsFromPath(String url) {
		try (InputStream in = URI.create(url).toURL().openStream()) {
			XMLElement document = new XMLElement(in);
			return document.children.isEmpty() ? null : document.child(0);
		} catch (Exception e) {
			log.log(Level.WARNING, "Failed to read tags from {0}: {1}", new Object[] { url, e.toString() });
			return null;
		}
	}

	/**
	 * The tags of a tags file: each "tag" child holds a "name" and a "description" child, e.g.
	 * &lt;tags&gt;&lt;tag&gt;&lt;name&gt;desk&lt;/name&gt;&lt;description&gt;A desk&lt;/description&gt;&lt;/tag&gt;&lt;/tags&gt;.
	 * Entries without a name are skipped.
	 */
	public static List<Tag> parseTags(XMLElement tags) {
		List<Tag> result = new ArrayList<>();
		for (XMLElement tag : tags.getChildrenWithName("tag")) {
			String name = tag.getTextFromFirstChildWithName("name");
			if (name != null && !name.trim().isEmpty()) {
				String description = tag.getTextFromFirstChildWithName("description");
				result.add(new Tag(name.trim(), description == null ? "" : description.trim()));
			}
		}
		return result;
	}
}
