/*
 * Modal dialog that lets the user adjust the viewer's field of view live through a supplied
 * slider, with OK and Cancel. When the window opens, it reads the viewer's current value, stores
 * it and pushes it into the slider. Slider changes reach the viewer through whatever listeners the
 * slider already carries, so OK only closes, while Cancel first restores the stored value through
 * the slider. Both buttons dispose the dialog, so a new one is built for each showing.
 */
package no.zenriro.hvrc.viewer.util.fieldofview.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.viewer.GenericViewerInterface;

public class FieldOfViewDialog extends JDialog {

    private final FieldOfViewSlider fieldOfViewSlider;
    private final GenericViewerInterface viewer;
// Variables declaration
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel fovPanel;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JButton okButton;
    private javax.swing.JButton cancelButton;
// End of variables declaration

    private double initFieldOfView;

    public FieldOfViewDialog(java.awt.Frame parent, FieldOfViewSlider fieldOfViewSlider, GenericViewerInterface viewer) {
        super(parent, true);
        this.fieldOfViewSlider = fieldOfViewSlider;
        this.viewer            = viewer;
        initComponents();
    }

    /**
     * Ownerless variant that sets modality itself and, when the viewer has a canvas, positions the
     * dialog relative to the canvas's parent.
     */
    public FieldOfViewDialog(FieldOfViewSlider fieldOfViewSlider, GenericViewerInterface viewer) {
        super();
        this.fieldOfViewSlider = fieldOfViewSlider;
        this.viewer            = viewer;
        setModal(true);
        initComponents();
        if (viewer != null && viewer.getCanvas() != null)
            setLocationRelativeTo(viewer.getCanvas().getParent());
    }

    private void initComponents() {

        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        
        fovPanel = new JPanel();

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        okButton = new JButton(ResourceBundle.getBundle("no/zenriro/hvrc/viewer/util/util").getString("OK"));
        cancelButton = new JButton(ResourceBundle.getBundle("no/zenriro/hvrc/viewer/util/util").getString("Cancel"));

        // A null slider is not added, leaving the centre panel empty.
        if (fieldOfViewSlider != null)
            fovPanel.add(fieldOfViewSlider);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        mainPanel.add(fovPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        getContentPane().add(mainPanel);

        setTitle(ResourceBundle.getBundle("no/zenriro/hvrc/viewer/util/util").getString("Set_Field_Of_View"));
        setResizable(false);

        pack();
        
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Changes were already applied as the slider moved, so OK only has to close.
                setVisible(false);
                dispose();
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Setting the slider fires its change handling, which notifies listeners such as
                // the viewer coupling, so the viewer reverts too; if the slider already shows the
                // same rounded value, no change event fires.
                fieldOfViewSlider.setFieldOfView(initFieldOfView);
                setVisible(false);
                dispose();
            }
        });
        
        this.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                // The snapshot is taken when the window opens rather than at construction, so
                // Cancel restores the value the viewer had when this showing began.
                initFieldOfView = viewer.getFieldOfView();
                fieldOfViewSlider.setFieldOfView(initFieldOfView);
            }
        });

        // Keyboard shortcuts for OK and Cancel come from the shared UIUtils helper.
        UIUtils.bindEscAndEnterToOkAndCancel(getRootPane(), okButton, cancelButton);
    }
}
