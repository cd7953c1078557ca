/*
 * Captures a 256x192 thumbnail of a Java 3D view with the capture engine from
 * J3DOffScreenImageCapture.getInstance(), shows it next to size and format choices, and on Save
 * renders a full image and writes it with ImageIO. Both constructors run initDialog, which sets
 * the size defaults, configures the engine, captures the thumbnail, builds the components and then
 * sets the default button and position. doSave picks the target size from the selected radio
 * button, hides the dialog, calls createSnapshot and then save, and either shows the dialog again
 * or closes it. Static fields carry the last size, format, directory, scaling choice and image
 * counter from one dialog to the next.
 */
package no.zenriro.hvrc.viewer.util.offscreenimage.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import no.zenriro.hvrc.utils.imageutil.ImageUtil;
import no.zenriro.hvrc.viewer.util.UtilI18N;
import no.zenriro.hvrc.viewer.util.offscreenimage.j3d.J3DOffScreenImageCapture;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.View;

/**
 * User interface dialog for invoking creation and saving of snapshots.
 *
 */
public class SnapshotDialog extends JDialog {

    // J3D Canvas3D for reporting current size.
    private Canvas3D canvas3d = null;

    // Static information to be retained between dialog invocations within a session.
    private static int defaultWidth = 0;
    /**
     * Zero means not yet set: initDialog fills both from the canvas or with 640x480, and doSave
     * overwrites each one whenever the matching "Other" field parses.
     */
    private static int defaultHeight = 0;

    // Static information to be retained between dialog invocations.
    private static String defaultType = "jpg";
    /**
     * While null the file chooser opens at its own default directory; after a confirmed chooser it
     * holds the directory last browsed.
     */
    private static File defaultDirectory = null;
    /**
     * While true, createSnapshot shrinks sizes larger than the screen; it turns false for the rest
     * of the session once the user answers Yes to the size confirmation, and nothing shown sets it
     * back to true.
     */
    private static boolean defaultLimit = true;

    // Image capture instance.
    private J3DOffScreenImageCapture imcap = null;

    // Thumbnail image to display.
    private BufferedImage thumbnail = null;

    // Owner frame.
    private Frame owner = null;

    // Number used in the default image name.
    private static int imageNumber = 0;


    /**
     * Create snapshot dialog.
     *
     * @param view       J3D View
     * @param canvas     J3D Canvas (optional)
     * @param _owner     Dialog owner
     * @param modal      Is dialog modal
     * @param watermark  Use watermarking
     * @param mark       Watermark String
     */
    public SnapshotDialog(View view, Canvas3D canvas, Frame _owner, boolean modal, boolean watermark, String mark) {
        super(_owner, modal);
        initDialog(view, canvas, _owner, watermark, mark);
    }

    /**
     * Create snapshot dialog.
     *
     * @param view    J3D View
     * @param canvas  J3D Canvas (optional)
     * @param _owner  Dialog owner
     * @param modal   Is dialog modal
     */
    public SnapshotDialog(View view, Canvas3D canvas, Frame _owner, boolean modal) {
        super(_owner, modal);
        // Same as the six-argument form, with watermarking off and an empty mark.
        initDialog(view, canvas, _owner, false, "");
    }

    // Common intialization.
    private void initDialog(View view, Canvas3D canvas, Frame _owner, boolean watermark, String mark) {

        // Squirrel away the canvas for option reporting.
        this.canvas3d = canvas;

        // Save the owner and center on it later.
        owner = _owner;

        // Grab 3D canvas size for default if not already set.
        if (canvas != null) {
            // Only the first dialog in a session that has a canvas takes its size; for example a
            // first canvas of 800x600 fixes 800x600, and later dialogs show the last value saved
            // instead.
            if (defaultWidth == 0) {
                defaultWidth = canvas.getWidth();
                defaultHeight = canvas.getHeight();
            }
        }
        // Covers a missing canvas or one reporting a zero size; if either dimension is zero, both
        // are reset, so 800x0 becomes 640x480.
        if (defaultWidth == 0 || defaultHeight == 0) {
            defaultWidth = 640;
            defaultHeight = 480;
        }

        // Create J3D offscreen image capture engine.
        imcap = J3DOffScreenImageCapture.getInstance();

        // configure the imcap instance
        imcap.configure(view, false);
        // The mark and the flag are set on the engine before any capture in this dialog.
        imcap.setWatermark(mark);
        imcap.setWatermarked(watermark);

        // Do a thumbnail capture at the specified thumbnail size.
        thumbnail = imcap.captureImage(256, 192);
        // A null capture is replaced by a blank image of the same 256x192 size so the icon and
        // layout still work, and the flag then leaves Save disabled.
        boolean enable = true;
        if (thumbnail == null) {
            System.err.println("SnapshotDialog: Image capture failed");
            thumbnail = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
            enable = false;
        }

        // Construct the UI components for the dialog.
        initComponents();

        // Enable the save button if the thumbnail capture succeeded.
        saveButton.setEnabled(enable);

        // Configure the root pane of the dialog.
        configureRootPane(owner);
    }


    // Configure the dialog root pane.
    private void configureRootPane(Frame owner) {

        // Default button is save button.
        getRootPane().setDefaultButton(saveButton);

        // Center the dialog on the owner.
        setLocationRelativeTo(owner);
    }


    // Construction of user interface components.
    private void initComponents() {

        // UI resources.
        ResourceBundle resources = ResourceBundle.getBundle("no/zenriro/hvrc/viewer/util/util");

        // Button group to ensure one selected size.
        sizeOptionsButtonGroup = new ButtonGroup();

        // UI container panel.
        optionsPane = new JPanel();

        // Label displaying thumbnail image.
        thumbnailLabel = new JLabel();

        // Container panel for the options.
        optionsSubPane = new JPanel();

        // Size options label.
        sizeLabel = new JLabel();

        // Screen size option.
        screenSizeOption = new JRadioButton();

        // Current size option (hidden if canvas not specified).
        currentSizeOption = new JRadioButton();
        // Hidden without a canvas because the last branch of doSave and the canvas path in
        // createSnapshot read canvas3d directly.
        currentSizeOption.setVisible(canvas3d != null);

        // Other size option.
        otherSizeOption = new JRadioButton();

        // Other size width label.
        otherWidthLabel = new JLabel();

        // Other size width entry field.
        otherWidthTextField = new JTextField();

        // Other size height label.
        otherHeightLabel = new JLabel();

        // Other size height entry field.
        otherHeightTextField = new JTextField();

        // Format of the generated image file.
        formatLabel = new JLabel();
        // The combo box must exist before initFormats fills it.
        formatComboBox = new JComboBox();

        // Format combo box.
        initFormats();

        // Container panel for the actions.
        actionsPane = new JPanel();

        // Save button.
        saveButton = new JButton();

        // Cancel button.
        cancelButton = new JButton();

        // Dialog content.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Texts come from the bundle by key; getString throws MissingResourceException when a key
        // is absent.
        setTitle(resources.getString("Save_Image"));
        setModal(true);
        setName("saveSnapshotDialog");
        setResizable(false);
        // Closing the window goes through closeDialog so the thumbnail is flushed and the engine
        // reference dropped.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        optionsPane.setBorder(BorderFactory.createEmptyBorder(11, 11, 5, 11));
        // The 540x212 preferred size leaves room for the 256-pixel-wide thumbnail beside the
        // options column.
        optionsPane.setPreferredSize(new java.awt.Dimension(540, 212));
        optionsPane.setLayout(new java.awt.GridBagLayout());

        // Fixed at 256x192 to match the thumbnail capture size in initDialog.
        thumbnailLabel.setIcon(new ImageIcon(thumbnail));
        thumbnailLabel.setLabelFor(optionsSubPane);
        thumbnailLabel.setVerticalAlignment(SwingConstants.TOP);
        thumbnailLabel.setIconTextGap(0);
        thumbnailLabel.setMaximumSize(new Dimension(259, 192));
        thumbnailLabel.setMinimumSize(new Dimension(256, 192));
        thumbnailLabel.setPreferredSize(new Dimension(256, 192));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        optionsPane.add(thumbnailLabel, gridBagConstraints);

        optionsSubPane.setBorder(BorderFactory.createEmptyBorder(0, 11, 0, 0));
        optionsSubPane.setMinimumSize(new Dimension(256, 192));
        optionsSubPane.setLayout(new GridBagLayout());

        sizeLabel.setText(resources.getString("Size:"));
        sizeLabel.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 12);
        optionsSubPane.add(sizeLabel, gridBagConstraints);

        sizeOptionsButtonGroup.add(screenSizeOption);
        // Screen is selected at first, so doSave uses the screen size unless the user picks
        // another option.
        screenSizeOption.setSelected(true);
        screenSizeOption.setText(resources.getString("Screen"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        optionsSubPane.add(screenSizeOption, gridBagConstraints);

        // Rows 1 and 2 of column 1 place Current and Other under Screen, while the Size label
        // stays in column 0.
        sizeOptionsButtonGroup.add(currentSizeOption);
        currentSizeOption.setText(resources.getString("Current"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        optionsSubPane.add(currentSizeOption, gridBagConstraints);

        sizeOptionsButtonGroup.add(otherSizeOption);
        otherSizeOption.setText(resources.getString("Other"));
        // The listener fires on both selection and deselection, so the width and height controls
        // turn on and off with the Other option.
        otherSizeOption.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                otherSelected(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        optionsSubPane.add(otherSizeOption, gridBagConstraints);

        otherWidthLabel.setLabelFor(otherWidthTextField);
        otherWidthLabel.setText(resources.getString("Width:"));
        // Starts disabled, since Screen and not Other is selected at this point.
        otherWidthLabel.setEnabled(otherSizeOption.isSelected());
        otherWidthLabel.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 12);
        optionsSubPane.add(otherWidthLabel, gridBagConstraints);

        // Prefilled with the session default, so an unparsable entry in doSave can fall back to
        // the value shown here.
        otherWidthTextField.setText(Integer.toString(defaultWidth));
        otherWidthTextField.setEnabled(otherSizeOption.isSelected());
        otherWidthTextField.setMinimumSize(new Dimension(80, 24));
        otherWidthTextField.setPreferredSize(new Dimension(90, 28));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        optionsSubPane.add(otherWidthTextField, gridBagConstraints);

        otherHeightLabel.setLabelFor(otherHeightTextField);
        otherHeightLabel.setText(resources.getString("Height:"));
        otherHeightLabel.setEnabled(otherSizeOption.isSelected());
        otherHeightLabel.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 12);
        optionsSubPane.add(otherHeightLabel, gridBagConstraints);

        otherHeightTextField.setText(Integer.toString(defaultHeight));
        otherHeightTextField.setEnabled(otherSizeOption.isSelected());
        otherHeightTextField.setMinimumSize(new Dimension(80, 24));
        otherHeightTextField.setPreferredSize(new Dimension(90, 28));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        optionsSubPane.add(otherHeightTextField, gridBagConstraints);

        formatLabel.setText(resources.getString("Format:"));
        formatLabel.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(11, 0, 0, 12);
        optionsSubPane.add(formatLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(11, 0, 0, 0);
        optionsSubPane.add(formatComboBox, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        optionsPane.add(optionsSubPane, gridBagConstraints);

        getContentPane().add(optionsPane, BorderLayout.CENTER);

        actionsPane.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        actionsPane.setLayout(new FlowLayout(FlowLayout.RIGHT));

        saveButton.setText(resources.getString("Save"));
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });
        actionsPane.add(saveButton);

        cancelButton.setText(resources.getString("Cancel"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        actionsPane.add(cancelButton);

        getContentPane().add(actionsPane, BorderLayout.SOUTH);

        // pack must follow all the adds; configureRootPane calls setLocationRelativeTo after it,
        // so centering uses the packed size.
        pack();
    }


    private void cancelButtonActionPerformed(ActionEvent evt) {
        // closeDialog ignores its argument, so null is passed here and from the Escape action.
        closeDialog(null);
    }


    private void saveButtonActionPerformed(ActionEvent evt) {

        // Prevent save action if in "Other" width field.
        if (otherWidthTextField.isFocusOwner()) {
            FocusManager.getCurrentManager().focusNextComponent();
            return;
        }

        doSave();
    }


    private void otherSelected(java.awt.event.ItemEvent evt) {

        // All four controls follow the Other option's current state.
        otherWidthLabel.setEnabled(otherSizeOption.isSelected());
        otherHeightLabel.setEnabled(otherSizeOption.isSelected());
        otherWidthTextField.setEnabled(otherSizeOption.isSelected());
        otherHeightTextField.setEnabled(otherSizeOption.isSelected());
    }


    // Format combo box data model initialization.
    private void initFormats() {

        // Add formats supported by the ImageWriters fo this JVM.
        List<String> formatNames = Arrays.asList(ImageIO.getWriterFormatNames());
        // BMP, GIF and TIFF appear only when ImageIO lists a writer under that exact uppercase
        // name; JPEG and PNG are always added. The second value is both the file extension and the
        // format name later passed to ImageIO.write.
        if (formatNames.contains("BMP")) {
            formatComboBox.addItem(new FormatInfo("BMP", "bmp"));
        }
        if (formatNames.contains("GIF")) {
            formatComboBox.addItem(new FormatInfo("GIF", "gif"));
        }
        formatComboBox.addItem(new FormatInfo("JPEG", "jpg"));
        formatComboBox.addItem(new FormatInfo("PNG", "png"));
        if (formatNames.contains("TIFF")) {
            formatComboBox.addItem(new FormatInfo("TIF", "tif"));
        }

        // Set default selection.
        for (int i = 0; i < formatComboBox.getItemCount(); i++) {
            // Selects the entry whose value matches defaultType ignoring case, e.g. "png" selects
            // PNG; with no match the combo keeps the first item it was given.
            FormatInfo formatInfo = (FormatInfo) formatComboBox.getItemAt(i);
            if (formatInfo.getValue().compareToIgnoreCase(defaultType) == 0) {
                formatComboBox.setSelectedIndex(i);
            }
        }
    }


    private void closeDialog(java.awt.event.WindowEvent evt) {
        // Hides and disposes the window, then flushes the thumbnail's resources and drops the
        // engine reference; later saves rely on a new dialog.
        setVisible(false);
        dispose();

        if (thumbnail != null) {
            thumbnail.flush();
            thumbnail = null;
        }

        imcap = null;
    }


    // Configure root pane to handle abort on escape key.
    protected JRootPane createRootPane() {
        // Escape anywhere in the focused dialog runs the same path as Cancel; JDialog calls this
        // while it is being built, before initDialog runs.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = new JRootPane();
        rootPane.registerKeyboardAction(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                cancelButtonActionPerformed(actionEvent);
            }

        }, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }


    // Creation and saving of snapshot image.
    private void doSave() {

        // Source image for snapshot
        BufferedImage image = null;

        // Determine width and height.
        int width = 0;
        int height = 0;
        // Screen uses the full screen size, Other parses the text fields, and the final branch
        // uses the live canvas size, which is reachable only when the Current option is visible.
        if (screenSizeOption.isSelected()) {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            width = screenSize.width;
            height = screenSize.height;
        } else if (otherSizeOption.isSelected()) {
            try {
                // Math.abs turns "-800" into 800; non-numeric text falls back to the stored
                // default, rewrites the field and beeps.
                width = Math.abs(new Integer(otherWidthTextField.getText()).intValue());
                defaultWidth = width;
            } catch (Exception e) {
                width = defaultWidth;
                otherWidthTextField.setText(Integer.toString(width));
                Toolkit.getDefaultToolkit().beep();
            }
            try {
                height = Math.abs(new Integer(otherHeightTextField.getText()).intValue());
                defaultHeight = height;
            } catch (Exception e) {
                height = defaultHeight;
                otherHeightTextField.setText(Integer.toString(height));
                Toolkit.getDefaultToolkit().beep();
            }

            // Size confirmation dialog.
            if (defaultLimit) {
                // Asked only for Other sizes while scaling is on; e.g. on a 1920x1080 screen a
                // 3840x2160 request prompts. Yes turns scaling off for this and later saves, while
                // No or closing the prompt keeps it on.
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                if (width > screen.width || height > screen.height) {
                    int option = JOptionPane.showOptionDialog(
                        this,
                        UtilI18N.get("Your_graphics_hardware_may_not_support_creating_snapshots_of_3D_views_larger_than_your_screen_size.") + "\n\n" + UtilI18N.get("Are_you_sure_you_want_to_create_a_snapshot_larger_than_your_screen_size?") + "\n" + UtilI18N.get("(If_you_answer_No_then_snapshot_will_be_scaled_to_fit_within_your_screen_size)"),
                        UtilI18N.get("Confirmation_Request"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        null,
                        null
                    );
                    if (option == JOptionPane.YES_OPTION) {
                        defaultLimit = false;
                    }
                }
            }
        } else {
            // Current size reads the canvas each time, so a resized canvas gives the new size
            // rather than the stored default.
            width = canvas3d.getWidth();
            height = canvas3d.getHeight();
        }

        // Determine image type.
        defaultType = ((FormatInfo) formatComboBox.getSelectedItem()).getValue();

        // Hide dialog.
        setVisible(false);

        // Create a properly sized snapshot.
        image = createSnapshot(width, height, defaultLimit);

        // Save the snapshot (user may cancel the save) and then show dialog (is cancelled) or exit.
        if (image != null) {
            // A false return means the chooser was cancelled or the write failed, so the dialog
            // reappears with the same settings; success brings the owner forward and closes this
            // dialog.
            if (!save(image, defaultType)) {
                image.flush();
                image = null;
                setVisible(true);
            } else {
                image.flush();
                image = null;
                owner.toFront();
                closeDialog(null);
            }
        } else {
            // Capture errors have already been reported by createSnapshot; the dialog is shown
            // again so the user can retry.
            System.err.println(UtilI18N.get("Image_capture_returned_null_image."));
            setVisible(true);
        }
    }


    // Get a snapshot with a given width and height.
    private BufferedImage createSnapshot(int width, int height, boolean scallable) {

        // Source image to scale.
        BufferedImage image = null;

        // Fit the requested size within the screen, keeping the aspect ratio.
        if (scallable) {
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            if (width > screen.width || height > screen.height) {
                // The smaller of the two ratios keeps the aspect ratio; e.g. 3840x1600 on a
                // 1920x1080 screen gives min(0.5, 0.675) = 0.5, so 1920x800, with the int cast
                // truncating.
                double scale = Math.min((double) screen.width / width, (double) screen.height / height);
                width = (int) (width * scale);
                height = (int) (height * scale);
            }
        }

        try {
            // Optimize for canvas snapshot
            if (currentSizeOption.isSelected()) {
                // For the Current option the pixels come straight from the canvas, and width and
                // height are used only by applyWatermark.
                image = ImageUtil.getBufferedImageFromCanvas3D(canvas3d);
                imcap.applyWatermark(width, height, image);
            }
            else {
                // The other options render offscreen at the requested, possibly scaled, size.
                image = imcap.captureImage(width, height);
            }
        } catch (Exception e) {
            // Any exception from either path is shown to the user and yields null, which doSave
            // treats as a failed capture.
            JOptionPane.showMessageDialog(
                this,
                UtilI18N.get("An_error_occured_while_attempting_to_create_a_snapshot.") + "\n(" + e.getMessage() + ")",
                UtilI18N.get("Create_Snapshot_Failed"),
                JOptionPane.ERROR_MESSAGE
            );
            e.printStackTrace();
            image = null;
        }

        return image;
    }


    // Saves the image and returns whether save was successful or not.
    private boolean save(BufferedImage image, String type) {

        // Display file chooser for image file name.
        JFileChooser fileChooser = null;
        // Reopens in the directory of the last confirmed chooser within the session.
        if (defaultDirectory == null) {
            fileChooser = new JFileChooser();
        } else {
            fileChooser = new JFileChooser(defaultDirectory);
        }
        // The first save in a session suggests the "UntitledImage." text plus the extension; later
        // ones insert the counter, e.g. the "UntitledImage" text, "2" and ".png" after two saves.
        if (imageNumber == 0) {
            fileChooser.setSelectedFile(new File(UtilI18N.get("UntitledImage.") + type));
        } else {
            fileChooser.setSelectedFile(new File(UtilI18N.get("UntitledImage") + imageNumber + "." + type));
        }

        // Image save cancelled by user.
        if (fileChooser.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION)
            return false;

        // Get selected file.
        defaultDirectory = fileChooser.getCurrentDirectory();
        // Taken from the absolute file, so a relative name typed by the user resolves against the
        // current directory.
        String directory = fileChooser.getSelectedFile().getAbsoluteFile().getParent();
        String filename = fileChooser.getSelectedFile().getName();
        if (filename == null) {
            if (imageNumber == 0) {
                filename = UtilI18N.get("UntitledImage.") + type;
            } else {
                filename = UtilI18N.get("UntitledImage") + imageNumber + "." + type;
            }
        } else {
            // The check is case-sensitive, so "shot.PNG" with type png is saved as "shot.PNG.png".
            if (!filename.endsWith("." + type)) {
                filename += "." + type;
            }
        }

        // Create file to store the image.
        File file = new File(directory, filename);

        // Write image to file.
        try {
            // The format name is the combo value, e.g. "jpg" or "png", which also forms the
            // extension above.
            ImageIO.write(image, type, file);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(
                this,
                UtilI18N.get("An_error_occured_while_attempting_to_save_the_image."),
                UtilI18N.get("Save_Failed"),
                JOptionPane.ERROR_MESSAGE
            );
            e.printStackTrace();
            return false;
        }

        // Save successful.
        imageNumber++;
        // The counter grows only after a successful write, so cancelled or failed saves keep the
        // same suggested name.
        return true;
    }


    /**
     * Utility class to pair images formats with names.
     */
    private class FormatInfo {

        /**
         * name is what the combo shows through toString; value is the extension and ImageIO format
         * name.
         */
        public String name = null;
        public String value = null;

        public FormatInfo(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String toString() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }


    // Variable declarations
    private ButtonGroup sizeOptionsButtonGroup;
    /**
     * Holds only FormatInfo items, which initFormats and doSave cast back from the raw model.
     */
    private JComboBox formatComboBox;
    private JRadioButton screenSizeOption;
    private JRadioButton currentSizeOption;
    private JTextField otherHeightTextField;
    private JLabel otherHeightLabel;
    private JLabel formatLabel;
    private JPanel optionsSubPane;
    private JRadioButton otherSizeOption;
    private JLabel thumbnailLabel;
    private JButton saveButton;
    private JPanel optionsPane;
    private JTextField otherWidthTextField;
    private JLabel otherWidthLabel;
    private JLabel sizeLabel;
    private JPanel actionsPane;
    private JButton cancelButton;
    // End of variable declarations
}
