/*
 * Tests tag strings, managed-tag merging, tags-file parsing and the tag field's text, each test on
 * its own inputs.
 */
package no.zenriro.hvrc.create.core.tags;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tag strings, tag files and the tag field that edits a model's tags.
 */
class TagUtilsTest {

    @Test
    void splitAndCombine() {
        // Runs of spaces, leading and trailing, give no empty entries, and both an empty string
        // and null give an empty array rather than null.
        assertArrayEquals(new String[] { "desk", "sitting", "z-is-up" }, TagUtils.split("  desk sitting   z-is-up "));
        assertArrayEquals(new String[0], TagUtils.split(""));
        assertArrayEquals(new String[0], TagUtils.split(null));
        // combine keeps only the tag names, joined by one space, and drops the descriptions; the
        // String[] overload joins with the separator it is given instead.
        assertEquals("desk sitting", TagUtils.combine(new Tag[] { new Tag("desk", "A desk"), new Tag("sitting", "") }));
        assertEquals("a,b", TagUtils.combine(new String[] { "a", "b" }, ","));
    }

    @Test
    void modelTagsReplaceOnlyManagedTags() {
        // The expected list keeps operator at the front, drops monitor, which is missing from the
        // new list, and follows with the new tags in the order given.
        List<String> updated = TagUtils.updateTags(Arrays.asList("operator", "desk", "monitor"),
                Arrays.asList("chair", "desk"), ModelTags.getTagsAsList());
        assertEquals(Arrays.asList("operator", "chair", "desk"), updated);
    }

    @Test
    void tagsFileIsParsed(@TempDir Path dir) throws Exception {
        File file = dir.resolve("default.tags").toFile();
        Files.writeString(file.toPath(), "<?xml version=\"1.0\"?>\n<tags>\n"
                + "  <tag><name>reactor</name><description>Reactor operator</description></tag>\n"
                + "  <tag><name> </name></tag>\n"
                + "  <tag><name>critical</name></tag>\n</tags>\n");
        // The file is read through its file: URI, and the entry with a blank name is skipped, so
        // two tags remain.
        List<Tag> tags = TagUtils.parseTags(TagUtils.getXmlTagsFromPath(file.toURI().toString()));
        // The expected tags have empty descriptions yet compare equal to the parsed ones, so this
        // check rests on the names, and the descriptions are checked on their own below.
        assertEquals(Arrays.asList(new Tag("reactor", ""), new Tag("critical", "")), tags);
        assertEquals("Reactor operator", tags.get(0).description);
        assertEquals("", tags.get(1).description);
        // A path with no file behind it gives null rather than an exception.
        assertNull(TagUtils.getXmlTagsFromPath(dir.resolve("missing.tags").toUri().toString()));
    }

    @Test
    void tagFieldShowsChosenTags() {
        JTagField field = new JTagField(null, ModelTags.getTags());
        // setTags writes the names space-joined into the text, and getTags reads back only the
        // names.
        field.setTags(new Tag[] { new Tag("desk", ""), new Tag("monitor", "") });
        assertEquals("desk monitor", field.getText());
        assertArrayEquals(new String[] { "desk", "monitor" }, field.getTags());
        // text set in code chooses the same tags in the selector
        field.setText("chair sitting");
        assertEquals("chair sitting", field.getText());
    }
}
