package no.zenriro.hvrc.create.core.tags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Possible tags for models. The localized descriptions are looked up through
 * the TagsI18N class.
 * 
 */
public class ModelTags {
	
	/**
	 * These values are the tag names themselves, lowercase and hyphenated.
	 */
	public static final String Z_IS_UP = "z-is-up"; //$NON-NLS-1$
	public static final String IGNORE_TAGS = "ignore-tags"; //$NON-NLS-1$
	public static final String MONITOR = "monitor"; //$NON-NLS-1$
	public static final String DISPLAY = "display"; //$NON-NLS-1$
	public static final String CONTROL = "control"; //$NON-NLS-1$
	public static final String INPUT_DEVICE = "input-device"; //$NON-NLS-1$
	public static final String DESK = "desk"; //$NON-NLS-1$
	public static final String SITTING = "sitting"; //$NON-NLS-1$
	public static final String STANDING = "standing"; //$NON-NLS-1$
	public static final String CHAIR = "chair"; //$NON-NLS-1$

	// localized descriptions for model tags... These are keys into the key-value pair property bundle...
	public static final String Z_IS_UP_DESCRIPTION = "Z_IS_UP_DESCRIPTION";
	public static final String IGNORE_TAGS_DESCRIPTION = "IGNORE_TAGS_DESCRIPTION";
	public static final String MONITOR_DESCRIPTION = "MONITOR_DESCRIPTION";
	public static final String DISPLAY_DESCRIPTION = "DISPLAY_DESCRIPTION";
	public static final String CONTROL_DESCRIPTION = "CONTROL_DESCRIPTION";
	public static final String INPUT_DEVICE_DESCRIPTION = "INPUT_DEVICE_DESCRIPTION";
	public static final String DESK_DESCRIPTION = "DESK_DESCRIPTION";
	public static final String SITTING_DESCRIPTION = "SITTING_DESCRIPTION";
	public static final String STANDING_DESCRIPTION = "STANDING_DESCRIPTION";
	public static final String CHAIR_DESCRIPTION = "CHAIR_DESCRIPTION";

	/** The model tags in default order. **/
	private static final String[] TAGS = { Z_IS_UP, IGNORE_TAGS, MONITOR,
			DISPLAY, CONTROL, INPUT_DEVICE, DESK, SITTING, STANDING, CHAIR };
	
	/** Description map of tags to descriptions **/
	private static HashMap<String, String> tagToDescriptionMap = new HashMap<String, String>();
	static {
		
		// map each tag to its description key
		tagToDescriptionMap.put(Z_IS_UP, Z_IS_UP_DESCRIPTION);
		// A tag listed in TAGS without an entry here gets an empty description in getTags.
		tagToDescriptionMap.put(IGNORE_TAGS, IGNORE_TAGS_DESCRIPTION);
		tagToDescriptionMap.put(MONITOR, MONITOR_DESCRIPTION);
		tagToDescriptionMap.put(DISPLAY, DISPLAY_DESCRIPTION);
		tagToDescriptionMap.put(CONTROL, CONTROL_DESCRIPTION);
		tagToDescriptionMap.put(INPUT_DEVICE, INPUT_DEVICE_DESCRIPTION);
		tagToDescriptionMap.put(DESK, DESK_DESCRIPTION);
		tagToDescriptionMap.put(SITTING, SITTING_DESCRIPTION);
		tagToDescriptionMap.put(STANDING, STANDING_DESCRIPTION);
		tagToDescriptionMap.put(CHAIR, CHAIR_DESCRIPTION);
	}

	/**
	 * Simply get the tags in default order as a list
	 * 
	 * @return list of tags as strings
	 */
	public static List<String> getTagsAsList() {
		// Each call returns a new mutable list, so changes by callers never reach TAGS.
		List<String> tagsList = new ArrayList<String>();
		tagsList.addAll(Arrays.asList(TAGS));
		return tagsList;
	}
	
	/**
	 * Get the tags as a list
	 * 
	 * @return tag list sorted
	 */
	public static List<String> getTagsSortedAsList() {
		List<String> tagsList = new ArrayList<String>();
		tagsList.addAll(Arrays.asList(getTagsSorted()));
		return tagsList;
	}

	/**
	 * Get the list of model tags sorted
	 * 
	 * @return array
	 */
	public static String[] getTagsSorted() {
		// The copy keeps TAGS in default order. Natural string order gives chair, control, desk,
		// display, ignore-tags, input-device, monitor, sitting, standing, z-is-up.
		String[] orderedTags = Arrays.copyOf(TAGS, TAGS.length);
		Arrays.sort(orderedTags);

		return orderedTags;
	}

	/**
	 * Gets the tags sorted as a list
	 * 
	 * @return list of tags with their localized descriptions
	 */
	public static List<Tag> getTags() {
		
		// Tags come back in sorted order, not default order.
		String[] orderedTags = getTagsSorted();
		List<Tag> tagList = new ArrayList<Tag>(orderedTags.length);
		for (String tagValue : orderedTags) {
			// Descriptions are looked up through TagsI18N on every call rather than cached.
			tagList.add(new Tag(tagValue, tagToDescriptionMap.containsKey(tagValue) ? 
					TagsI18N.getString(tagToDescriptionMap.get(tagValue)) : "")); //$NON-NLS-1$
		}
		return tagList;
	}
}
