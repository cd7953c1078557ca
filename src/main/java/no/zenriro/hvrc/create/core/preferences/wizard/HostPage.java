/*
 * Lets the user pick one of three servers in a radio group, and the address field under the third
 * is enabled and checked only while that button is selected. The wizard calls validateContents on
 * page events, and a non-null message it returns keeps the user from going on.
 */
package no.zenriro.hvrc.create.core.preferences.wizard;

import java.awt.Component;
import java.net.URI;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.util.SafeBundle;

import org.netbeans.spi.wizard.WizardPage;

/**
 * First-run wizard page: which CREATE server to use, the demo server, a server on this machine or
 * another server given by its address. Stores demoServer, standaloneServer and otherServerURL.
 */
public class HostPage extends WizardPage {

    /**
     * Shared with the other wizard pages, which read their texts through it.
     */
    static final SafeBundle BUNDLE = new SafeBundle("no/zenriro/hvrc/create/core/core");

    /**
     * Kept as fields because validateContents reads them, while the other buttons stay local to
     * the constructor.
     */
    private final JRadioButton other = new JRadioButton(BUNDLE.get("Wizard_Other_Server"));
    private final JTextField url = new JTextField("http://", 30);

    public HostPage() {
        setLayout(new MigLayout("wrap 1", "[grow]", ""));
        JRadioButton demo = new JRadioButton(BUNDLE.get("Wizard_Demo_Server"), true);
        demo.setName("demoServer");
        JRadioButton standalone = new JRadioButton(BUNDLE.get("Wizard_Standalone_Server"));
        standalone.setName("standaloneServer");
        other.setName("otherServer");
        url.setName("otherServerURL");
        ButtonGroup group = new ButtonGroup();
        group.add(demo);
        group.add(standalone);
        group.add(other);
        add(new JLabel(BUNDLE.get("Wizard_Choose_Server")));
        add(demo);
        add(standalone);
        add(other);
        add(url, "gapleft 24, growx");
    }

    public static String getDescription() {
        return BUNDLE.get("Wizard_Server");
    }

    /**
     * Another server needs an http or https address ending with "/".
     */
    @Override
    protected String validateContents(Component component, Object event) {
        // Runs before the early return, so switching to another server also disables the field.
        url.setEnabled(other.isSelected());
        if (!other.isSelected()) {
            return null;
        }
        String address = url.getText().trim();
        try {
            String scheme = URI.create(address).getScheme();
            if (("http".equals(scheme) || "https".equals(scheme)) && address.length() > scheme.length() + 3 && address.endsWith("/")) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            // not an address
        }
        return BUNDLE.get("Wizard_Invalid_Server_Address");
    }
}
