package no.zenriro.hvrc.utils.preferences;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import no.zenriro.hvrc.utils.swing.UIUtils;

/**
 * <p>A preferences panel implementation that allows for PreferenceTabs to be specified.</p>
 */
public class PreferencesFrame extends JFrame {

    /**
     * Shared with every tab; tabs write into it and applyAll saves it once after all of them have.
     */
    private final UserPreferences prefs;

    private final PreferenceTab[] tabs;

    public static void main(String[] args) {
        UserPreferences prefs = UserPreferences.getPrefs("test");
        PreferencesFrame frame = new PreferencesFrame(prefs);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }

    public PreferencesFrame(UserPreferences preferences) {
        this(preferences, new GeneralTab(preferences), new RenderingTab(preferences));
    }

    /**
     * Tabs appear in the order given, and apply and updateFields visit them in that same order. An
     * empty tab array still builds a frame holding only the buttons.
     */
    public PreferencesFrame(UserPreferences prefs, PreferenceTab... tabs) {
        this.prefs = prefs;
        this.tabs = tabs;
        setTitle(PreferencesI18N.get("Preferences"));
        setResizable(false);

        UIUtils.hideFrameOnEsc(this); // allow frame to be hidden by the user 

        JTabbedPane pane = new JTabbedPane();
        pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 4, 12));
        pane.setPreferredSize(new Dimension(480, 350));
        for (PreferenceTab tab : tabs) {
            pane.addTab(tab.getTitle(), tab.getComponent());
        }

        JPanel panel = createButtonPanel();

        getContentPane().add(pane, BorderLayout.PAGE_START);
        getContentPane().add(panel, BorderLayout.SOUTH);
        
        // Relies on the name "OK" set in createButtonPanel; with this, pressing Enter in the frame
        // acts as the OK button.
        getRootPane().setDefaultButton((JButton)UIUtils.getChildNamed(panel, "OK"));

        // Sizes the frame from the tab pane's preferred 480x350 plus borders and the button row;
        // the frame is not resizable, so this size stays fixed.
        pack();
    }


    /**
     * Creates the bottom button panel with buttons for OK, Apply and Cancel with
     * appropriate action listeners attached.
     *
     * @return The constructed button panel
     */
    private JPanel createButtonPanel() {
        JButton okButton = new JButton(PreferencesI18N.get("OK"));
        // Name looked up by the constructor to make this the default button; keep both in step.
        okButton.setName("OK");
        okButton.setMinimumSize(new Dimension(75, 20));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Tabs are applied before hiding, so the next opening reloads the values just
                // saved.
                applyAll();
                setVisible(false);
            }
        });

        JButton applyButton = new JButton(PreferencesI18N.get("Apply"));
        applyButton.setMinimumSize(new Dimension(75, 20));
        applyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                applyAll();
            }
        });

        JButton cancelButton = new JButton(PreferencesI18N.get("Cancel"));
        cancelButton.setMinimumSize(new Dimension(75, 20));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel only hides the frame; unapplied edits are lost because setVisible(true)
                // reloads every field from the preferences.
                setVisible(false);
            }
        });

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        panel.add(okButton);
        panel.add(applyButton);
        panel.add(cancelButton);

        return panel;
    }


    /**
     * When the frame is shown, the displayed values are updated according to the current
     * preferences values.
     *
     * @param visible Whether or not the frame should be shown
     */
    @Override
    public void setVisible(boolean visible) {
        // Fields are reloaded before showing, so edits left from a cancelled session never
        // reappear.
        if (visible) {
            updateFields();
        }
        super.setVisible(visible);
    }


    /**
     * Updates the fields in the GUI with preference values from the UserPreferences
     * model.
     */
    public void updateFields() {
        for (PreferenceTab tab : tabs) {
            tab.updateFields();
        }
    }


    /**
     * Apply the current selection to the preferences model and save the property file.
     */
    private void applyAll() {
        // Every tab writes into the shared preferences first, then the file is saved once for all
        // of them.
        for (PreferenceTab tab : tabs) {
            tab.apply();
        }
        prefs.savePreferencesFile();
    }

}
