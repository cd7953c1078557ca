package no.zenriro.hvrc.create.util.rules.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.util.rules.RuleSet;
import no.zenriro.hvrc.property.PropertyOwnerIO;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;

/**
 * Reads the rule sets RuleSetOut writes. The property types of the rules' values (RuleListType,
 * CompoundRuleListType) must be registered first.
 */
public class RuleSetIn {

    private static final Logger log = Logger.getLogger(RuleSetIn.class.getName());

    /**
     * Reads a rule set and closes the stream.
     */
    public static RuleSet read(InputStream in) throws IOException {
        try {
            XMLElement document = new XMLElement(in);
            if (document.children.isEmpty()) {
                throw new IOException("No rule set found");
            }
            XMLIn xmlIn = new XMLIn();
            Object ruleSet = new PropertyOwnerIO().readObject(document.child(0), xmlIn);
            xmlIn.doPostProcess();
            if (!(ruleSet instanceof RuleSet)) {
                throw new IOException("Not a rule set: " + document.child(0).attributeValue(PropertyOwnerIO.TYPE_ATTR));
            }
            return (RuleSet) ruleSet;
        } catch (ParseException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * @return the rule set in the file, or null when it cannot be read
     */
    public static RuleSet readRuleSet(File file) {
        try {
            return read(new FileInputStream(file));
        } catch (IOException e) {
            log.log(Level.SEVERE, "Failed to read rule set " + file, e);
            return null;
        }
    }
}
