package no.zenriro.hvrc.create.util.measure.textheight.ui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import no.zenriro.hvrc.create.util.measure.MeasurementTool;

/**
 * The Text Height Tool is a button that triggers a state. The state is used by
 * the class creating the tool and any other class that has registered as a
 * listener.
 * <ul>
 * <li>The state is represented as an on and off state.</li>
 * <li>Initially the state is off</li>
 * <li>Every click on the button will result in a change of state and the Text
 * Height state listeners being notified of the state change</li>
 * </ul>
 *
 */

public class TextHeightToolbar extends JToggleButton
        implements ActionListener, TextHeightStateListener,
        MeasurementTool.MeasureInterface {
    private static final String TEXTHEIGHT_BUTTON =
            "no/zenriro/hvrc/create/util/measure/textheight/ui/images/ButtonFontSize.gif";
    /**
     * Starts false, which matches the unselected button set in the constructor.
     */
    boolean textHeightState;
    Vector<TextHeightStateListener> textHeightStateListeners;

    public TextHeightToolbar() {
        setIcon(new ImageIcon(ClassLoader.getSystemResource(TEXTHEIGHT_BUTTON)));
        setSelected(false);
        setMargin(new Insets(0, 0, 0, 0));
        setToolTipText(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/measure/measure")
                .getString("Font_Tool"));
        addActionListener(this);
        textHeightStateListeners = new Vector<TextHeightStateListener>();
    }

    /**
     * Toggles the stored state instead of reading isSelected, then makes the button match before
     * listeners are notified.
     */
    public void actionPerformed(ActionEvent e) {
        // Invert current state
        textHeightState = !textHeightState;
        setSelected(textHeightState);
        notifyTextHeightStateListeners();
    }

    /**
     * Updates only the button and notifies nobody. A listener that calls back here while being
     * notified therefore cannot start a loop.
     */
    public void setTextHeightState(boolean enable) {
        textHeightState = enable;
        setSelected(textHeightState);
    }

    public boolean getTextHeightState() {
        return textHeightState;
    }

    public void addTextHeightStateListener(TextHeightStateListener listener) {
        textHeightStateListeners.add(listener);
    }

    /**
     * Listeners are matched by identity, not equals.
     */
    public void removeTextHeightStateListener(
            TextHeightStateListener listener) {
        for (int i = 0; i < textHeightStateListeners.size(); i++) {
            if (textHeightStateListeners.elementAt(i) == listener) {
                textHeightStateListeners.removeElementAt(i--);
            }
        }
    }

    public void notifyTextHeightStateListeners() {
        for (int i = 0; i < textHeightStateListeners.size(); i++) {
            textHeightStateListeners.elementAt(i).setTextHeightState(textHeightState);
        }
    }

    /**
     * Changes the state without updating the button or listeners. Call
     * notifyListenersOnStateChange to pass the change on.
     */
    public void setOnlyState(boolean state) {
        this.textHeightState = state;
    }

    public void notifyListenersOnStateChange() {
        notifyTextHeightStateListeners();
    }
}
