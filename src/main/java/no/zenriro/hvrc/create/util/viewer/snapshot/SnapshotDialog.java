/*
 * Shows a modal dialog that previews a small capture of a 3D view, lets the user pick an output
 * size and an image format, then renders the view at that size and writes it to a file chosen in a
 * file chooser. The constructor configures the shared offscreen capturer with the view and grabs a
 * 256x192 thumbnail before building the components. Save runs doSave, which resolves the size,
 * hides the dialog, calls createSnapshot and then save, and shows the dialog again if capture or
 * writing did not succeed. Static fields keep the last size, format, directory and size-limit
 * answer across dialog instances for the rest of the run. closeDialog disposes the window and
 * releases the thumbnail and the capturer reference.
 */
package no.zenriro.hvrc.create.util.viewer.snapshot;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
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

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.imageutil.ImageUtil;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.View;

/**
 * Creates a snapshot of the canvas3d window's current view and writes it
 * to a file of users chosing.
 */
public class SnapshotDialog extends JDialog {

    /**
     * Canvas whose pixel size drives the Current option and whose pixels are read directly when
     * that option is used; when null, the Current option is hidden and Screen is preselected
     * instead.
     */
    private Canvas3D canvas3d;
    /**
     * Last width used, shared by all instances; zero means unset, so the first constructor fills
     * it from the canvas or falls back to 640.
     */
    private static int defaultWidth = 0;
    private static int defaultHeight = 0;
    /**
     * Extension of the last chosen format, matched case-insensitively against the combo entries in
     * initFormats to preselect one.
     */
    private static String defaultType = "jpg";
    /**
     * Directory the file chooser last ended in; null until the first approved save, after which
     * every chooser opens there.
     */
    private static File defaultDirectory = null;
    /**
     * While true, captures are auto-scaled to fit the screen and an oversize custom size triggers
     * a confirmation; a Yes answer clears it for the rest of the run, so later oversize requests
     * are neither asked about nor scaled.
     */
    private static boolean defaultLimit = true;

    /**
     * Singleton capturer from OffscreenImageCapture.getInstance; this instance drops its reference
     * in closeDialog.
     */
    private OffscreenImageCapture imcap = null;
    /**
     * Preview shown beside the options; replaced by a blank 256x192 RGB image when the capture
     * fails.
     */
    private BufferedImage thumbnail = null;
    private Frame owner = null;
    /**
     * Number inserted into the suggested file name; zero selects the unnumbered name.
     */
    private static int imageNumber = 0;
    
    /**
     * Constructs the dialog.
     */
    @SuppressFBWarnings(
            value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD",
            justification = "static values used to store single-run default values")
    public SnapshotDialog(View v, Canvas3D canvas3d, Frame owner,
            boolean modal) {
        super(owner, modal);

        this.canvas3d = canvas3d;
        this.owner = owner;

        // Only the first dialog with a canvas copies its size; later dialogs keep whatever width
        // and height earlier saves left, for example an 800x600 canvas on first open gives 800x600
        // defaults.
        if (canvas3d != null && defaultWidth == 0) {
            defaultWidth = canvas3d.getWidth();
            defaultHeight = canvas3d.getHeight();
        }
        // Covers a null canvas or one not yet laid out; a 0x0 canvas leaves both defaults at zero
        // and they become 640x480.
        if (defaultWidth == 0 || defaultHeight == 0) {
            defaultWidth = 640;
            defaultHeight = 480;
        }

        // The view must be configured before captureImage, since the thumbnail capture just below
        // renders that view.
        this.imcap = OffscreenImageCapture.getInstance();
        imcap.configure(v, false);

        boolean enable = true;
        // 256x192 matches the fixed size of the thumbnail label, so the preview fills it exactly.
        this.thumbnail = imcap.captureImage(256, 192);
        // On a failed capture the dialog still opens with a blank preview, but Save is disabled so
        // no snapshot can be attempted from it.
        if (thumbnail == null) {
            System.err.println("SnapshotDialog: Image capture failed");
            this.thumbnail = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
            enable = false;
        }

        // initComponents reads thumbnail and canvas3d, so both must be set first; saveButton
        // exists only after it returns.
        initComponents();
        saveButton.setEnabled(enable);
        // Runs after initComponents because it makes saveButton the default button, so Enter
        // triggers Save.
        configureRootPane(owner);
    }

    /**
     * Configures the components of the root pane.
     */
    private void configureRootPane(Frame owner) {
        // Default button
        this.getRootPane().setDefaultButton(this.saveButton);

        // Position
        this.setLocationRelativeTo(owner);
    }

    /**
     * Initializes the components of the dialog.
     */
    private void initComponents() {
        // Every component is created before any is configured, because later steps refer to each
        // other, such as the width and height inputs reading otherSizeOption's state.
        sizeOptionsButtonGroup = new ButtonGroup();
        optionsPane = new JPanel();
        thumbnailLabel = new JLabel();
        optionsSubPane = new JPanel();
        sizeLabel = new JLabel();
        screenSizeOption = new JRadioButton();
        currentSizeOption = new JRadioButton();
        // Hidden without a canvas because the Current path in doSave and createSnapshot reads
        // canvas3d.
        currentSizeOption.setVisible(canvas3d != null);
        otherSizeOption = new JRadioButton();
        otherWidthLabel = new JLabel();
        otherWidthTextField = new JTextField();
        otherHeightLabel = new JLabel();
        otherHeightTextField = new JTextField();
        formatLabel = new JLabel();
        formatComboBox = new JComboBox();
        // Must follow the combo box creation, since it fills the box and preselects the remembered
        // format.
        initFormats();
        actionsPane = new JPanel();
        saveButton = new JButton();
        cancelButton = new JButton();

        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util");
        this.setTitle(bundle.getString("Save_Image"));
        // Forces modality whatever modal value the constructor received.
        this.setModal(true);
        this.setName("saveSnapshotDialog");
        this.setResizable(false);
        // Closing the window goes through closeDialog so the thumbnail is flushed and the capturer
        // reference dropped, not just disposed.
        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent evt) {
                SnapshotDialog.this.closeDialog(evt);
            }
        });

        optionsPane.setBorder(BorderFactory.createEmptyBorder(11, 11, 5, 11));
        // Minimum and preferred sizes are equal so pack gives the options area this fixed size.
        optionsPane.setMinimumSize(new Dimension(540, 212));
        optionsPane.setPreferredSize(new Dimension(540, 212));
        optionsPane.setLayout(new GridBagLayout());

        thumbnailLabel.setIcon(new ImageIcon(thumbnail));
        thumbnailLabel.setLabelFor(optionsSubPane);
        thumbnailLabel.setVerticalAlignment(SwingConstants.TOP);
        thumbnailLabel.setIconTextGap(0);
        thumbnailLabel.setMaximumSize(new Dimension(259, 192));
        thumbnailLabel.setMinimumSize(new Dimension(256, 192));
        thumbnailLabel.setPreferredSize(new Dimension(256, 192));
        // Default RELATIVE grid positions put the thumbnail in the first cell; optionsSubPane,
        // added later the same way, lands to its right.
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        optionsPane.add(thumbnailLabel, gridBagConstraints);

        optionsSubPane.setBorder(BorderFactory.createEmptyBorder(0, 11, 0, 0));
        optionsSubPane.setMinimumSize(new Dimension(256, 192));
        optionsSubPane.setLayout(new GridBagLayout());

        sizeLabel.setText(bundle.getString("Size:"));
        sizeLabel.setFocusable(false);
        // Layout of the sub-pane: sizeLabel at column 0 row 0 and, by RELATIVE placement, Screen
        // beside it at column 1; Current and Other sit in column 1 rows 1 and 2, width and height
        // labels in column 1 rows 3 and 4 with their fields in column 2, and format in row 5.
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(0, 0, 0, 12);
        optionsSubPane.add(sizeLabel, gridBagConstraints1);

        sizeOptionsButtonGroup.add(screenSizeOption);
        screenSizeOption.setText(bundle.getString("Screen"));
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        optionsSubPane.add(screenSizeOption, gridBagConstraints2);

        sizeOptionsButtonGroup.add(currentSizeOption);
        // Exactly one of the three options starts selected: Current when a canvas exists,
        // otherwise Screen, so Other always starts unselected.
        if (canvas3d != null) {
            currentSizeOption.setSelected(true);
        } else {
            screenSizeOption.setSelected(true);
        }
        currentSizeOption.setText(bundle.getString("Current"));
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.anchor = GridBagConstraints.WEST;
        optionsSubPane.add(currentSizeOption, gridBagConstraints3);

        sizeOptionsButtonGroup.add(otherSizeOption);
        otherSizeOption.setText(bundle.getString("Other"));
        // Fires on both selection and deselection, so the width and height inputs toggle whenever
        // Other is chosen or left.
        otherSizeOption.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                SnapshotDialog.this.otherSelected(evt);
            }
        });
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 1;
        gridBagConstraints4.gridy = 2;
        gridBagConstraints4.anchor = GridBagConstraints.WEST;
        optionsSubPane.add(otherSizeOption, gridBagConstraints4);

        otherWidthLabel.setLabelFor(otherWidthTextField);
        otherWidthLabel.setText(bundle.getString("Width:"));
        // Copies Other's selection state, which is false at startup, so the custom size inputs
        // start disabled.
        otherWidthLabel.setEnabled(otherSizeOption.isSelected());
        otherWidthLabel.setFocusable(false);
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 1;
        gridBagConstraints5.gridy = 3;
        gridBagConstraints5.anchor = GridBagConstraints.WEST;
        gridBagConstraints5.insets = new Insets(0, 12, 0, 12);
        optionsSubPane.add(otherWidthLabel, gridBagConstraints5);

        // Shows the shared defaults, so the last successfully parsed custom size reappears in the
        // next dialog.
        otherWidthTextField.setText(Integer.toString(defaultWidth));
        otherWidthTextField.setEnabled(otherSizeOption.isSelected());
        otherWidthTextField.setMinimumSize(new Dimension(80, 24));
        otherWidthTextField.setPreferredSize(new Dimension(90, 28));
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 2;
        gridBagConstraints6.gridy = 3;
        gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints6.anchor = GridBagConstraints.WEST;
        optionsSubPane.add(otherWidthTextField, gridBagConstraints6);

        otherHeightLabel.setLabelFor(otherHeightTextField);
        otherHeightLabel.setText(bundle.getString("Height:"));
        otherHeightLabel.setEnabled(otherSizeOption.isSelected());
        otherHeightLabel.setFocusable(false);
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 1;
        gridBagConstraints7.gridy = 4;
        gridBagConstraints7.anchor = GridBagConstraints.WEST;
        gridBagConstraints7.insets = new Insets(0, 12, 0, 12);
        optionsSubPane.add(otherHeightLabel, gridBagConstraints7);

        otherHeightTextField.setText(Integer.toString(defaultHeight));
        otherHeightTextField.setEnabled(otherSizeOption.isSelected());
        otherHeightTextField.setMinimumSize(new java.awt.Dimension(80, 24));
        otherHeightTextField.setPreferredSize(new java.awt.Dimension(90, 28));
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 2;
        gridBagConstraints8.gridy = 4;
        gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints8.anchor = GridBagConstraints.WEST;
        optionsSubPane.add(otherHeightTextField, gridBagConstraints8);

        formatLabel.setText(bundle.getString("Format:"));
        formatLabel.setFocusable(false);
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 5;
        gridBagConstraints9.anchor = GridBagConstraints.EAST;
        gridBagConstraints9.insets = new Insets(11, 0, 0, 12);
        optionsSubPane.add(formatLabel, gridBagConstraints9);

        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 1;
        gridBagConstraints10.gridy = 5;
        gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints10.anchor = GridBagConstraints.WEST;
        gridBagConstraints10.insets = new Insets(11, 0, 0, 0);
        optionsSubPane.add(formatComboBox, gridBagConstraints10);

        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.fill = GridBagConstraints.BOTH;
        gridBagConstraints11.anchor = GridBagConstraints.NORTH;
        // BOTH fill lets the option grid take the whole cell right of the thumbnail.
        optionsPane.add(optionsSubPane, gridBagConstraints11);

        getContentPane().add(optionsPane, java.awt.BorderLayout.CENTER);
        
        actionsPane.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        actionsPane.setLayout(new FlowLayout(FlowLayout.RIGHT));

        saveButton.setText(bundle.getString("Save"));
        saveButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                SnapshotDialog.this.saveButtonActionPerformed(evt);
            }
        });
        actionsPane.add(saveButton);

        cancelButton.setText(bundle.getString("Cancel"));
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                SnapshotDialog.this.cancelButtonActionPerformed(evt);
            }
        });
        actionsPane.add(cancelButton);

        getContentPane().add(actionsPane, BorderLayout.SOUTH);
        
        // pack sizes the window from the preferred sizes above; with resizing disabled that size
        // stays fixed.
        this.pack();
    }

    /**
     * Shared by the Cancel button and the Escape action; closeDialog ignores its argument, so null
     * is passed.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        closeDialog(null);
    }

    /**
     * Only the width field gets this treatment: the first press just moves focus and returns, and
     * the user must press Save again; with the height field focused the save runs at once.
     */
    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // focusNextComponent used to commit changes in width and height fields
        if (otherWidthTextField.isFocusOwner()) {
            FocusManager.getCurrentManager().focusNextComponent();
            return;
        }

        doSave();
    }

    /**
     * All four custom size inputs follow Other's selection on every change event.
     */
    private void otherSelected(java.awt.event.ItemEvent evt) {
        otherWidthLabel.setEnabled(otherSizeOption.isSelected());
        otherHeightLabel.setEnabled(otherSizeOption.isSelected());
        otherWidthTextField.setEnabled(otherSizeOption.isSelected());
        otherHeightTextField.setEnabled(otherSizeOption.isSelected());
    }

    /**
     * Populates the formats combo box, avoiding file formats
     * that are not appropriate, for example JPEG_2000.
     *
     * SnapshotDialog should not contain any image IO code
     * itself but this is an important exception.
     */
    private void initFormats() {
        // contains is case-sensitive, so BMP, GIF and TIFF are offered only if the writer names
        // include those exact uppercase strings.
        List formats = Arrays.asList(ImageIO.getWriterFormatNames());

        // Bitmap
        if (formats.contains("BMP")) {
            formatComboBox.addItem(new FormatInfo("BMP", "bmp"));
        } else if (CREATEVersion.DEBUG) {
            System.out.println("SnapshotDaialog: BMP image writer not available.");
        }

        // GIF
        if (formats.contains("GIF")) {
            formatComboBox.addItem(new FormatInfo("GIF", "gif"));
        } else if (CREATEVersion.DEBUG) {
            System.out.println("SnapshotDaialog: GIF image writer not available.");
        }

        // JPEG
        formatComboBox.addItem(new FormatInfo("JPEG", "jpg"));

        // PNG
        formatComboBox.addItem(new FormatInfo("PNG", "png"));

        // TIFF
        if (formats.contains("TIFF")) {
            formatComboBox.addItem(new FormatInfo("TIF", "tif"));
        } else if (CREATEVersion.DEBUG) {
            System.out.println("SnapshotDaialog: TIFF image writer not available.");
        }

        // Set the default value for the combo box
        for (int i = 0; i < formatComboBox.getItemCount(); i++) {
            if (((FormatInfo) formatComboBox.getItemAt(i)).getValue().
                    compareToIgnoreCase(defaultType) == 0) {
                formatComboBox.setSelectedIndex(i);
            }
        }
    }

    /**
     * Closes the dialog.
     */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        // Hiding and disposing come first; afterwards createSnapshot must not run on this
        // instance, since it dereferences imcap, which is nulled below.
        setVisible(false);
        dispose();

        // The check allows closeDialog to be reached more than once, for example from Cancel and
        // then a window event.
        if (thumbnail != null) {
            thumbnail.flush();
            thumbnail = null;
        }
        imcap = null;
    }

    /**
     * Handles the creation a root pane with a Cancel key action (ESC)
     *
     * Overrides the method in javax.swing.JDialog.java
     */
    @Override
    protected JRootPane createRootPane() {
        // JDialog's constructor calls this before the subclass fields are assigned; the action
        // only touches dialog state when Escape is pressed, by which time construction is
        // complete.
        KeyStroke escapeStroke = KeyStroke.getKeyStroke(
                KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = new JRootPane();

        AbstractAction cancelAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        };
        // WHEN_IN_FOCUSED_WINDOW makes Escape cancel whichever component in the dialog holds
        // focus.
        rootPane.registerKeyboardAction(cancelAction,
                escapeStroke,
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        return rootPane;
    }

    /*
     * Create the image, and then save it to a file
     */
    private void doSave() {

        // Determine the required image size and the configured image size
        int snapshotWidth;
        // The three branches follow the three radio options, with the final else covering Current.
        int snapshotHeight;
        if (screenSizeOption.isSelected()) {
            // The Screen option uses the full screen pixel size and never prompts, even while
            // defaultLimit is set.
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Dimension screenSize = toolkit.getScreenSize();
            snapshotWidth = screenSize.width;
            snapshotHeight = screenSize.height;
        } else if (otherSizeOption.isSelected()) {
            // Math.abs turns "-800" into 800; text that fails to parse, such as "abc" or an empty
            // field, falls back to the last good value, rewrites the field and beeps. Only a
            // successful parse updates the shared default.
            try {
                snapshotWidth = Math.abs(
                        Integer.parseInt(otherWidthTextField.getText()));
                defaultWidth = snapshotWidth;
            } catch (Exception e) {
                snapshotWidth = defaultWidth;
                otherWidthTextField.setText(Integer.toString(snapshotWidth));
                Toolkit.getDefaultToolkit().beep();
            }
            try {
                snapshotHeight = Math.abs(
                        Integer.parseInt(otherHeightTextField.getText()));
                defaultHeight = snapshotHeight;
            } catch (Exception e) {
                snapshotHeight = defaultHeight;
                otherHeightTextField.setText(Integer.toString(snapshotHeight));
                Toolkit.getDefaultToolkit().beep();
            }
            // For example, a 4000x3000 request on a 1920x1080 screen triggers the prompt;
            // answering No or closing it leaves the limit set, so createSnapshot receives
            // autoScale true.
            if (defaultLimit) {
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                Dimension screenSize = toolkit.getScreenSize();
                if (snapshotWidth > screenSize.width || snapshotHeight > screenSize.height) {
                    int confirm = JOptionPane.showOptionDialog(this,
                            ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Your_graphics_hardware_may_not_support_creating_snapshots_of_3D_views_larger_than_your_screen_size.") + "\n\n" + //  NOI18N
                            ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Are_you_sure_you_want_to_create_a_snapshot_larger_than_your_screen_size?") + "\n" + //  NOI18N
                            ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("(If_you_answer_No_then_snapshot_will_be_scaled_to_fit_within_your_screen_size)"), //  NOI18N
                            ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Confirmation_Request"), //  NOI18N
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null, null, null);
                    if (confirm == JOptionPane.YES_OPTION) {
                        defaultLimit = false;
                    }
                }
            }
        } else {
            // Reached when Current is selected, which the constructor only does when a canvas
            // exists; the snapshot takes the canvas's on-screen size.
            snapshotWidth = canvas3d.getWidth();
            snapshotHeight = canvas3d.getHeight();
        }

        // Set the default format type used (if the dialog is subsequently
        // reopened)
        defaultType = ((FormatInfo) formatComboBox.getSelectedItem()).getValue();

        // Hide the dialog 
        setVisible(false);

        // Get the current view and create the image
        BufferedImage snapImage = createSnapshot(
                snapshotWidth, snapshotHeight, defaultLimit);

        // save returns false for a cancelled chooser or a failed write; the dialog reappears with
        // the same settings so the user can retry.
        if (snapImage != null) {
            // Save the image
            if (!save(snapImage, defaultType)) {
                snapImage.flush();
                setVisible(true);
                return;
            }

            // Clean up
            snapImage.flush();
            // The owner is raised before the dialog is closed and disposed.
            owner.toFront();
            closeDialog(null);

        } else {
            // A null image is only logged here; exceptions during capture already produced an
            // error dialog inside createSnapshot.
            System.err.println(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Image_capture_returned_null_image."));    //  NOI18N

            setVisible(true);
        }
    }

    /**
     * Returns the captured image, or null after showing an error when any step throws, which makes
     * doSave show the dialog again.
     */
    private BufferedImage createSnapshot(
            int width, int height, boolean autoScale) {

        BufferedImage image = null;

        try {
            imcap.setAutoScaleEnabled(autoScale);
            
            // Watermark settings are only updated outside demo sessions; otherwise the shared
            // capturer keeps whatever settings it already holds.
            if (!Server.isDemoSession()) {
                imcap.setWatermarked(UserPreferences.getPrefs().
                        getBooleanProperty("create.viewer.showLicenseeWatermark"));
                if (imcap.isWatermarked()) {
                    // With a license present a fixed watermark text is set; without one the text
                    // is cleared to null.
                    if (Server.getLicense() != null) {
                        imcap.setWatermark("ACME VIEWER 4.2.2");        //  NOI18N
                    } else {
                        imcap.setWatermark(null);
                    }
                }
            }
            
            // Current reads the canvas's existing pixels instead of re-rendering, with width and
            // height used only for the watermark; the other options render offscreen at the
            // requested size.
            if(currentSizeOption.isSelected()) {
                image = ImageUtil.getBufferedImageFromCanvas3D(canvas3d);
                imcap.applyWatermark(width, height, image);
            } else {
                image = imcap.captureImage(width, height);
            }
        } catch (Exception e) {
            // The exception message is appended in parentheses under the localized error text.
            JOptionPane.showMessageDialog(this,    //  NOI18N
                    ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").
                        getString("An_error_occured_while_attempting_to_create_a_snapshot.") + "\n(" + e.getMessage() + ")",    //  NOI18N
                    ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").
                        getString("Create_Snapshot_Failed"),    //  NOI18N
                    JOptionPane.ERROR_MESSAGE);

            e.printStackTrace();

            image = null;
        }
        
        return image;
    }

    private boolean save(BufferedImage image, String type) {
        JFileChooser fileChooser;
        // The first save of the run opens the chooser's default directory; later ones open where
        // the last approved save ended.
        if (defaultDirectory == null) {
            fileChooser = new JFileChooser();
        } else {
            fileChooser = new JFileChooser(defaultDirectory);
        }
        // Suggests a name built from a bundle string plus the format extension, with imageNumber
        // inserted when it is nonzero.
        if (imageNumber == 0) {
            fileChooser.setSelectedFile(new File(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("UntitledImage.") + type)); // NOI18N
        } else {
            fileChooser.setSelectedFile(new File(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("UntitledImage") + imageNumber + type)); // NOI18N
        }
        int returnVal = fileChooser.showSaveDialog(owner);
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        // The directory is remembered only after the user approves, so a cancelled chooser leaves
        // it unchanged.
        defaultDirectory = fileChooser.getCurrentDirectory();
        File selectedFile = fileChooser.getSelectedFile();
        // Falls back to the chooser's current directory when the selection has no parent, as with
        // a bare file name.
        String dir = selectedFile.getParent() != null ? selectedFile.getParent() : defaultDirectory.getPath();
        String filename = selectedFile.getName();
        // An empty name gets the same suggested default as the chooser started with.
        if (filename.isEmpty()) {
            if (imageNumber == 0) {
                filename = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("UntitledImage.") + type; // NOI18N
            } else {
                filename = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("UntitledImage") + imageNumber + type; // NOI18N
            }
        } else {
            // Appends the extension when the name lacks it, for example "scene" with type "png"
            // becomes "scene.png".
            if (!filename.endsWith("." + type)) {
                filename = filename + "." + type;
            }
        }
        try {
            // On an IOException the user sees an error dialog and false is returned, so doSave
            // shows the dialog again.
            ImageUtil.saveImage(image, new File(dir, filename).getAbsolutePath(), type);
        } catch (IOException parentEx) {
            // Could not Save file error message
            JOptionPane.showMessageDialog(this,
                    ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("An_error_occured_while_attempting_to_save_the_image."),
                    ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Save_Failed"),
                    JOptionPane.ERROR_MESSAGE);
            parentEx.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Stores format instance variables for the format combo box
     */
    private static class FormatInfo {

        public String name;
        public String value;

        public FormatInfo(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
    // Variables declaration
    private javax.swing.JPanel actionsPane;
    private javax.swing.JButton cancelButton;
    /**
     * Hidden when there is no canvas; its selection sends doSave and createSnapshot down the
     * canvas-reading path.
     */
    private javax.swing.JRadioButton currentSizeOption;
    private javax.swing.JComboBox formatComboBox;
    private javax.swing.JLabel formatLabel;
    private javax.swing.JPanel optionsPane;
    private javax.swing.JPanel optionsSubPane;
    private javax.swing.JLabel otherHeightLabel;
    private javax.swing.JTextField otherHeightTextField;
    private javax.swing.JRadioButton otherSizeOption;
    private javax.swing.JLabel otherWidthLabel;
    private javax.swing.JTextField otherWidthTextField;
    private javax.swing.JButton saveButton;
    private javax.swing.JRadioButton screenSizeOption;
    private javax.swing.JLabel sizeLabel;
    private javax.swing.ButtonGroup sizeOptionsButtonGroup;
    private javax.swing.JLabel thumbnailLabel;
    // End of variables declaration
}
