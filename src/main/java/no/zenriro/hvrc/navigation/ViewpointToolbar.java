package no.zenriro.hvrc.navigation;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.navigation.viewpoints.NextViewpointAction;
import no.zenriro.hvrc.navigation.viewpoints.PreviousViewpointAction;

/**
 * Toolbar with a combo box of the viewpoints between a previous and a next button. Selecting a
 * viewpoint passes it to the viewpoint selection listener, which moves the view there.
 */
public class ViewpointToolbar extends JPanel implements ItemListener {

    /** The viewpoints, as ViewpointData */
    protected JComboBox viewpoints;

    protected ViewpointSelectionListener viewpointListener;

    private final PreviousViewpointAction previousViewpointAction;
    private final NextViewpointAction nextViewpointAction;

    public ViewpointToolbar() {
        viewpoints = new JComboBox();
        viewpoints.addItemListener(this);
        previousViewpointAction = new PreviousViewpointAction(this);
        nextViewpointAction = new NextViewpointAction(this);
        add(createButton(previousViewpointAction));
        add(viewpoints);
        add(createButton(nextViewpointAction));
        setEnabled(false);
    }

    private JButton createButton(javax.swing.Action action) {
        JButton button = new JButton(action);
        button.setText("");
        button.setMargin(new Insets(0, 0, 0, 0));
        return button;
    }

    public JComboBox getJComboBox() {
        return viewpoints;
    }

    public void setViewpointSelectionListener(ViewpointSelectionListener listener) {
        viewpointListener = listener;
    }

    /**
     * Enables or disables the combo box and the previous and next actions.
     */
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        viewpoints.setEnabled(b);
        previousViewpointAction.setEnabled(b);
        nextViewpointAction.setEnabled(b);
    }

    /**
     * A newly selected viewpoint goes to the viewpoint selection listener.
     */
    public void itemStateChanged(ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED && viewpointListener != null)
            viewpointListener.viewpointSelected((ViewpointData) viewpoints.getSelectedItem());
    }

    /**
     * Returns the frame holding this toolbar, or null when it is not in a frame.
     */
    public Frame getOwner() {
        Window window = SwingUtilities.getWindowAncestor(this);
        return window instanceof Frame ? (Frame) window : null;
    }
}
