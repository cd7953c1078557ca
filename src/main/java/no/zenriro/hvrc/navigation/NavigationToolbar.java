package no.zenriro.hvrc.navigation;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Toggle buttons choosing the navigation mode of the first mouse button: walk, fly, pan and
 * tilt. A click is passed to the navigation state listener as the mode of the button; the
 * buttons show the mode last reported through setNavigationState.
 */
public class NavigationToolbar extends JPanel implements ActionListener, NavigationStateListener {

    private static final String IMAGES = "no/zenriro/hvrc/navigation/tools/ui/images/";

    /** Modes of NavigationHandler: rotate (walk), frustum (fly), pan and tilt */
    private static final int[] STATES = {1, 4, 3, 2};
    private static final String[] NAMES = {"Walk", "Fly", "Pan", "Tilt"};

    private final JToggleButton[] buttons = new JToggleButton[STATES.length];

    /** Hidden member of the group, selected when no button shows the mode */
    private final JToggleButton noButton = new JToggleButton();

    protected NavigationStateListener navigationStateListener;

    protected boolean allowUserStateChange = true;

    public NavigationToolbar() {
        this(true);
    }

    /**
     * @param viewNavToolbar whether the toolbar is shown
     */
    public NavigationToolbar(boolean viewNavToolbar) {
        setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
        ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < STATES.length; i++) {
            buttons[i] = new JToggleButton(new ImageIcon(loader.getResource(IMAGES + "Button" + NAMES[i] + ".gif")));
            buttons[i].setToolTipText(bundle.getString(NAMES[i]));
            buttons[i].setMargin(new Insets(0, 0, 0, 0));
            buttons[i].addActionListener(this);
            group.add(buttons[i]);
            add(buttons[i]);
        }
        group.add(noButton);
        setVisible(viewNavToolbar);
    }

    /**
     * Sets the listener that receives the modes chosen on the toolbar.
     */
    public void setNavigationStateListener(NavigationStateListener nsl) {
        navigationStateListener = nsl;
    }

    /**
     * Sets whether clicks on the toolbar change the navigation mode.
     */
    public void setAllowUserStateChange(boolean allow) {
        allowUserStateChange = allow;
        for (int i = 0; i < buttons.length; i++)
            buttons[i].setEnabled(allow);
    }

    public void actionPerformed(ActionEvent ae) {
        if (!allowUserStateChange || navigationStateListener == null)
            return;
        for (int i = 0; i < buttons.length; i++) {
            if (ae.getSource() == buttons[i])
                navigationStateListener.setNavigationState(STATES[i]);
        }
    }

    /**
     * Selects the button of the given mode; a mode without a button deselects all.
     */
    public void setNavigationState(final int state) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                noButton.setSelected(true);
                for (int i = 0; i < STATES.length; i++) {
                    if (STATES[i] == state)
                        buttons[i].setSelected(true);
                }
            }
        });
    }
}
