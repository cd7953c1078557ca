/*
 * Writes the built-in rule set and tags of NuregRuleFactory's ALL profile with Exporter, then
 * reads both back and compares them. The rule set is compared by count and by its SAVE
 * serialisation, and the tags by equality after parsing. A second test shows that a well-formed
 * file of another kind reads as null.
 */
package no.zenriro.hvrc.create.util.rules.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.zenriro.hvrc.create.core.tags.TagUtils;
import no.zenriro.hvrc.create.util.rules.RuleList;
import no.zenriro.hvrc.create.util.rules.RuleSet;
import no.zenriro.hvrc.create.util.rules.rule.CompoundRuleList;
import no.zenriro.hvrc.create.util.rules.rule.CompoundRuleListType;
import no.zenriro.hvrc.create.util.rules.rule.nureg.NuregRuleFactory;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.vreng.io.OutTarget;

/**
 * What NuregExport writes (rule set and tags) reads back unchanged.
 */
class RuleSetInTest {

    /**
     * One temporary folder shared by both tests, since the field is static.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void register() {
        // The property types for rule lists are registered once, before any rule set is written or
        // read.
        PropertyType.register(RuleList.class, new RuleListType());
        PropertyType.register(CompoundRuleList.class, new CompoundRuleListType());
    }

    @Test
    void exportedRuleSetAndTagsReadBack() throws Exception {
        NuregRuleFactory.Profile profile = NuregRuleFactory.Profile.ALL;
        RuleSet ruleSet = profile.getRuleSet();
        File ruleFile = dir.resolve("default.ruleset").toFile();
        File tagsFile = dir.resolve("default.tags").toFile();
        assertTrue(Exporter.export(ruleSet, ruleFile));
        assertTrue(Exporter.export(profile.getTags(), tagsFile));

        RuleSet read = RuleSetIn.readRuleSet(ruleFile);
        assertEquals(ruleSet.rules.get().size(), read.rules.get().size());
        // A non-zero count keeps the comparison from passing on two empty sets.
        assertTrue(read.rules.get().size() > 0);
        // Serialising both the original and the read copy with SAVE must give identical text.
        assertEquals(RuleSetOut.writeRuleSetToString(ruleSet, OutTarget.SAVE), RuleSetOut.writeRuleSetToString(read, OutTarget.SAVE));

        assertEquals(profile.getTags(), TagUtils.parseTags(TagUtils.getXmlTagsFromPath(tagsFile.toURI().toString())));
    }

    @Test
    void fileThatIsNoRuleSetReadsAsNull() throws Exception {
        File file = dir.resolve("other.ruleset").toFile();
        // Valid XML whose root is tags, so readRuleSet returns null instead of a rule set.
        Files.writeString(file.toPath(), "<tags/>");
        assertNull(RuleSetIn.readRuleSet(file));
    }
}
