/*
 * Offers one choice between two radio buttons, laid out one per row in a single growing column,
 * with visual quality selected at first.
 */
package no.zenriro.hvrc.create.core.preferences.wizard;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.netbeans.spi.wizard.WizardPage;

/**
 * First-run wizard page: visual quality (anti-aliasing, mipmaps, large textures) or performance.
 * Stores prioritiseVisualQuality.
 */
public class GraphicsPage extends WizardPage {

    public GraphicsPage() {
        setLayout(new MigLayout("wrap 1", "[grow]", ""));
        // Selected from the start, so a user who just moves on keeps visual quality.
        JRadioButton quality = new JRadioButton(HostPage.BUNDLE.get("Wizard_Prioritise_Visual_Quality"), true);
        quality.setName("prioritiseVisualQuality");
        JRadioButton performance = new JRadioButton(HostPage.BUNDLE.get("Wizard_Prioritise_Performance"));
        performance.setName("prioritisePerformance");
        // The shared group makes the two buttons exclusive, so selecting one clears the other.
        ButtonGroup group = new ButtonGroup();
        group.add(quality);
        group.add(performance);
        add(new JLabel(HostPage.BUNDLE.get("Wizard_Choose_Graphics")));
        add(quality);
        add(performance);
    }

    public static String getDescription() {
        return HostPage.BUNDLE.get("Wizard_Graphics");
    }
}
