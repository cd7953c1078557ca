package no.zenriro.hvrc.create.util.rules.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.util.rules.RuleSet;
import no.zenriro.hvrc.property.PropertyOwnerIO;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.vreng.io.OutTarget;

/**
 * Writes rule sets as XML (.ruleset files): a "ruleSet" element holding the properties of the
 * rule set, its rules in a RuleList property (see RuleListType). RuleSetIn reads them back.
 */
public class RuleSetOut {

    private static final Logger log = Logger.getLogger(RuleSetOut.class.getName());

    static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    public static final String RULE_SET_ELEM = "ruleSet";

    public static String writeRuleSetToString(RuleSet ruleSet, OutTarget target) {
        return HEADER + PropertyOwnerIO.getOwnerAsElement(RULE_SET_ELEM, ruleSet,
                new XMLOut(target, new HashMap<>())).toString();
    }

    /**
     * @return true if the file was written
     */
    public static boolean writeRuleSetToFile(RuleSet ruleSet, File file, OutTarget target) {
        return writeToFile(writeRuleSetToString(ruleSet, target), file);
    }

    /**
     * Writes the text as UTF-8; a failure is logged and gives false.
     */
    static boolean writeToFile(String text, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            log.log(Level.SEVERE, "Failed to write " + file, e);
            return false;
        }
    }
}
