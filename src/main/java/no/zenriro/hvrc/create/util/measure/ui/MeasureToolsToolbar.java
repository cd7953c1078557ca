/*
 * Provides a small toolbar with an add and a remove button that act on whichever measurement tool
 * type is currently selected. A caller sets the state to one of the tool constants and registers
 * one listener per tool type. A button press is then routed to the matching listener's add or
 * remove method. Presses are ignored while the state is NO_STATE or while the matching listener is
 * unset.
 */
package no.zenriro.hvrc.create.util.measure.ui;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

import no.zenriro.hvrc.create.util.measure.anglemeasurement.ui.AngleToolListener;
import no.zenriro.hvrc.create.util.measure.distance.ui.DistanceToolListener;
import no.zenriro.hvrc.create.util.measure.rightangledistance.ui.RightAngleDistanceToolListener;
import no.zenriro.hvrc.create.util.measure.textheight.ui.TextHeightToolListener;
import no.zenriro.hvrc.create.util.measure.viewangle.ui.ViewAngleToolListener;
import no.zenriro.hvrc.create.util.measure.volume.ui.VolumeToolListener;

/**
 * Toolbar for adding and removing MeasurementTools.
 */
public class MeasureToolsToolbar extends JToolBar implements ActionListener {
    
    /**
     * The states are distinct powers of two, but actionPerformed matches exact values, so a
     * combined value such as 6 reaches the default branch and only prints an error.
     */
    public static final int NO_STATE = 0;

    public static final int DISTANCE_STATE = 1;

    public static final int ANGLE_STATE = 2;

    public static final int TEXTHEIGHT_STATE = 4;

    public static final int VIEWANGLE_STATE = 8;
    
    public static final int RIGHT_ANGLE_DISTANCE_STATE = 16;
    
    public static final int VOLUME_STATE = 32;

    /**
     * Starts at NO_STATE, so both buttons do nothing until setState is called.
     */
    private int state = NO_STATE;

    private JButton addToolButton;

    private JButton removeToolButton;

    /**
     * Each listener may stay null; a press for that tool type is then silently skipped.
     */
    private AngleToolListener angleToolListener;

    private DistanceToolListener distanceToolListener;

    private TextHeightToolListener textHeightToolListener;

    private ViewAngleToolListener viewAngleToolListener;
    
    private RightAngleDistanceToolListener rightAngleDistanceToolListener;
    
    private VolumeToolListener volumeToolListener;

    public MeasureToolsToolbar() {
        initComponents();
    }

    // Handler for button pushes
    public void actionPerformed(ActionEvent evt) {
        // Checked first, so NO_STATE never reaches a switch default and prints nothing.
        if (state==NO_STATE) return;
        // Add tool
        if (evt.getSource() == addToolButton) {
            // Example: with state TEXTHEIGHT_STATE (4), a press on the add button calls
            // addNewTextHeightTool on the text-height listener.
            switch (state) {
            case DISTANCE_STATE:
                if (distanceToolListener != null)
                    distanceToolListener.addNewDistanceTool();
                break;
            case ANGLE_STATE:
                if (angleToolListener != null)
                    angleToolListener.addNewAngleTool();
                break;
            case TEXTHEIGHT_STATE:
                if (textHeightToolListener != null)
                    textHeightToolListener.addNewTextHeightTool();
                break;
            case VIEWANGLE_STATE:
                if (viewAngleToolListener != null)
                    viewAngleToolListener.addNewViewAngleTool();
                break;
            case RIGHT_ANGLE_DISTANCE_STATE:
                if (rightAngleDistanceToolListener != null)
                    rightAngleDistanceToolListener.addNewRightAngleDistanceTool();
                break;
            case VOLUME_STATE:
                if (volumeToolListener != null)
                    volumeToolListener.addNewVolumeTool();
                break;
            default:
                // Reached for any state that is not exactly one of the tool constants.
                System.err.println("MeasurementToolsToolbar: Attempting to add unknown tool type");
            }

            // Remove tool
        } else if (evt.getSource() == removeToolButton) {
            // Mirrors the add switch case for case, calling each listener's remove method instead.
            switch (state) {
            case DISTANCE_STATE:
                if (distanceToolListener != null)
                    distanceToolListener.removeDistanceTool();
                break;
            case ANGLE_STATE:
                if (angleToolListener != null)
                    angleToolListener.removeAngleTool();
                break;
            case TEXTHEIGHT_STATE:
                if (textHeightToolListener != null)
                    textHeightToolListener.removeTextHeightTool();
                break;
            case VIEWANGLE_STATE:
                if (viewAngleToolListener != null)
                    viewAngleToolListener.removeViewAngleTool();
                break;
            case RIGHT_ANGLE_DISTANCE_STATE:
                if (rightAngleDistanceToolListener != null)
                    rightAngleDistanceToolListener.removeRightAngleDistanceTool();
                break;
            case VOLUME_STATE:
                if (volumeToolListener != null)
                    volumeToolListener.removeVolumeTool();
                break;
            default:
                System.err.println("MeasurementToolsToolbar: Attempting to remove unknown tool type");
            }
        }
    }

    public void setAngleToolListener(AngleToolListener listener) {
        angleToolListener = listener;
    }

    public void setDistanceToolListener(DistanceToolListener listener) {
        distanceToolListener = listener;
    }

    public void setViewAngleToolListener(ViewAngleToolListener listener) {
        viewAngleToolListener = listener;
    }

    public void setTextHeightToolListener(TextHeightToolListener listener) {
        textHeightToolListener = listener;
    }
    
    public void setRightAngleDistanceToolListener(RightAngleDistanceToolListener listener) {
        this.rightAngleDistanceToolListener = listener;
    }
    
    public void setVolumeToolListener(VolumeToolListener listener) {
        this.volumeToolListener = listener;
    }

    /**
     * No check is made here; an unknown value is only reported when a button is pressed.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Exposed so callers can enable, disable or place the buttons themselves.
     */
    public JButton getAddToolButton() {
        return addToolButton;
    }

    public JButton getRemoveToolButton() {
        return removeToolButton;
    }

    private void initComponents() {
        // Left-aligned, with 2 pixels between the buttons and no vertical gap.
        setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
        setFloatable(false);

        addToolButton = new JButton();
        // The icon is looked up through the system class loader, so the image must be on the
        // application class path.
        ImageIcon addImage = new ImageIcon(ClassLoader
                .getSystemResource("no/zenriro/hvrc/create/util/measure/ui/images/ButtonPlus.gif"));
        addToolButton.setIcon(addImage);
        addToolButton.setMargin(new Insets(0, 0, 0, 0));
        addToolButton.setBorderPainted(false);
        // getString throws MissingResourceException if the bundle or key is missing, which aborts
        // construction of the toolbar.
        addToolButton.setToolTipText(ResourceBundle
                .getBundle("no/zenriro/hvrc/create/util/measure/measure")
                .getString("Add_tool"));
        // Both buttons share this toolbar as their listener, and actionPerformed tells them apart
        // by event source.
        addToolButton.addActionListener(this);

        removeToolButton = new JButton();
        ImageIcon removeImage = new ImageIcon(ClassLoader
                .getSystemResource("no/zenriro/hvrc/create/util/measure/ui/images/ButtonMinus.gif"));
        removeToolButton.setIcon(removeImage);
        removeToolButton.setMargin(new Insets(0, 0, 0, 0));
        removeToolButton.setBorderPainted(false);
        removeToolButton.setToolTipText(ResourceBundle
                .getBundle("no/zenriro/hvrc/create/util/measure/measure").getString(
                        "Remove_tool"));
        removeToolButton.addActionListener(this);

        add(addToolButton);
        add(removeToolButton);
    }
}
