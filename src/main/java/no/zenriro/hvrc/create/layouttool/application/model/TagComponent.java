package no.zenriro.hvrc.create.layouttool.application.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.create.core.tags.Tag;
import no.zenriro.hvrc.create.core.tags.TagUtils;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.util.ArrayUtils;

public class TagComponent extends LTComponent {

    /**
     * Tags combined into one string, split and combined with TagUtils.
     */
    public final Property<String> tags = addObjectProperty("Tags", "");

    @Override
    public void update() {
        // nothing
    }

    /**
     * Returns a new mutable list, so changing it does not alter the stored tags.
     */
    public List<String> getTags_() {
        List<String> retv = new ArrayList<>();
        retv.addAll(Arrays.asList(TagUtils.split(tags.get())));
        return retv;
    }

    public List<Tag> getTags() {
        ArrayList<Tag> retv = new ArrayList<>();
        // Each tag is built with an empty string as its second argument.
        Arrays.stream(TagUtils.split(tags.get())).forEach(t -> retv.add(new Tag(t, "")));
        return retv;
    }

    /**
     * Add a tag to the tag component. If the tag was not already in the list of
     * tags, it is added, and return true. If it was already in the list, the
     * list is untouched and the function returns false.
     *
     * @param tag the tag to add
     * @return true if the tag was not previously in the list, false otherwise
     */
    public boolean addTag(String tag) {
        String[] s = TagUtils.split(tags.get());
        boolean success = false;
        // A single empty element counts as no tags. The new tag then replaces the string instead
        // of being combined with an empty entry.
        if (s.length == 1 && s[0].equals("")) {
            tags.set(tag);
            success = true;
        } else if (!ArrayUtils.contains(s, tag)) {
            s = ArrayUtils.concat(s, new String[]{tag});
            tags.set(TagUtils.combine(s));
            success = true;
        }
        return success;
    }
}
