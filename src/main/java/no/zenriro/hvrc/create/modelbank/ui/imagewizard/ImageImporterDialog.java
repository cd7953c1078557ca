/*
 * Shows a modal wizard that turns one image file into a flat, textured, rectangular VRML97 model.
 * The constructor builds the Swing layout, fills the paper and screen size lists, then reads the
 * image to set a preview, default dimensions and a suggested texture size. Pressing OK reads the
 * chosen physical dimensions and texture option and writes the texture, copied or resized. It then
 * writes a .wrl file that refers to that texture by relative name, both normally in the system
 * temporary directory. Files it writes are registered for deletion when the JVM exits, and after
 * the dialog closes callers read getModelLocation, getModelName and isImageLoaded.
 */
package no.zenriro.hvrc.create.modelbank.ui.imagewizard;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.imageutil.ImageUtil;

/**
 * ImageImporterDialog is used to give a user options to create a model file and
 * convert the image into a format suitable for use in virtual environments.
 * 
 */
public class ImageImporterDialog
    extends JDialog
{
    /**
     * Joined with File.separator to imageFilename both to read the original image and as the
     * source when the original file is copied unchanged.
     */
    private String imageDirectory;
    private String imageFilename;
    /**
     * Starts equal to imageFilename and is rewritten by okButtonActionPerformed when a resized
     * texture is made; generateVRML writes it as the texture url, so the texture file must end up
     * in the same directory as the model.
     */
    private String textureFilename;
    /**
     * The image name passed through FileUtils.removeExt; it is the base for resized texture names,
     * the model file name and the model display name.
     */
    private String rootFilename;
    /**
     * Stays null unless okButtonActionPerformed gets a pathname back from generateVRML97; Cancel,
     * Escape and closing the window leave it null.
     */
    private String modelLocation = null;
    /**
     * Set only together with a non-null modelLocation, so it is null whenever no model was
     * written.
     */
    private String modelName = null;
    /**
     * Null when reading failed; isImageLoaded reports this, and OK scales from this decoded image
     * rather than reading the file again.
     */
    private BufferedImage originalImage = null;
    /**
     * Parent for the error dialogs shown while loading the image and while writing the model.
     */
    private Frame owner;
    private JButton cancelButton;
    private JLabel image;
    private JTextField imageId;
    private JTextArea imageInfoText;
    private JPanel imageOptionsPane;
    private JPanel imagePane;
    /**
     * Holds sizeOriginal and the five fixed sizes, so at most one texture option is selected;
     * size1024 starts selected and loadImage may move the selection.
     */
    private ButtonGroup imageSizeButtonGroup;
    private JPanel imageWizardPane;
    private JSeparator jSeparator1;
    private JPanel mainControlsPane;
    /**
     * Holds paper, screen and other; their action listeners enable only the input that matches the
     * chosen radio button.
     */
    private ButtonGroup modelDimensionsButtonGroup;
    private JTextField modelHeightField;
    private JLabel modelHeightLabel;
    private JTextArea modelInfoText;
    private JPanel modelOptionsPane;
    private JTextField modelWidthField;
    private JLabel modelWidthLabel;
    private JButton okButton;
    private JTabbedPane optionsPane;
    private JRadioButton otherChoice;
    private JRadioButton paperChoice;
    /**
     * Raw combo box that holds only DimensionInfo items from initComboBoxItems, which
     * okButtonActionPerformed casts back when paper is selected.
     */
    private JComboBox paperComboBox;
    private JRadioButton screenChoice;
    private JComboBox screenComboBox;
    private JRadioButton size1024;
    private JRadioButton size128;
    private JRadioButton size256;
    private JRadioButton size512;
    private JRadioButton size64;
    private JRadioButton sizeOriginal;
    private JPanel wizardPane;

    /**
     * Constructor
     * 
     * @param parent
     *            the parent frame
     * @param modal
     *            whether this dialog will be modal, i.e. stop other windows from
     *            working
     * @param imageDirectory
     *            the directory containing the original texture file
     * @param imageFilename
     *            the filename (without directory) of the image
     */
    public ImageImporterDialog(
        Frame parent,
        boolean modal,
        String imageDirectory,
        String imageFilename)
    {
        // JDialog's constructor calls createRootPane, so the Escape binding below exists before
        // any of the field assignments that follow.
        super(parent, modal);
        owner = parent;
        this.imageDirectory = imageDirectory;
        this.imageFilename = imageFilename;
        // The model refers to this name unchanged when the "do not modify" option is used, because
        // the copy keeps the original name.
        textureFilename = imageFilename;
        rootFilename = FileUtils.removeExt(imageFilename);

        // initComponents creates every widget, and initComboBoxItems and loadImage dereference
        // them, so this order is required; loadImage also overrides defaults set here, such as the
        // preselected size and the placeholder filename text.
        initComponents();
        initComboBoxItems();
        loadImage();

        // Pressing Enter anywhere in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);
        // Runs after pack in initComponents, so the dialog's final size is known when it is
        // centred on the parent.
        setLocationRelativeTo(parent);
    }

    /**
     * Initialise comboBoxItems for use in the dialog interface
     */
    private void initComboBoxItems()
    {
        // Each entry is a localised name with a width and height in metres, portrait entries
        // having width smaller than height. JComboBox selects the first item added, so A0 portrait
        // is the initial paper choice and the first screen entry is the initial screen choice.
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "ISO_A0_Portrait"),
            0.841f,
            1.189f));
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "ISO_A1_Portrait"),
            0.594f,
            0.841f));
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "ISO_A2_Portrait"),
            0.420f,
            0.594f));
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "ISO_A3_Portrait"),
            0.297f,
            0.420f));
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "ISO_A4_Portrait"),
            0.210f,
            0.297f));
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "ISO_A5_Portrait"),
            0.148f,
            0.210f));
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "ISO_A6_Portrait"),
            0.105f,
            0.148f));
        // US sizes follow the ISO series; each landscape entry below repeats a portrait size with
        // width and height swapped.
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "US_Legal_Portrait"),
            0.2159f,
            0.3556f));
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "US_Letter_Portrait"),
            0.2159f,
            0.2794f));
        // Orientation matters because generateVRML lays width along x and height along z; for
        // example A4 portrait is 0.210 by 0.297 while A4 landscape is 0.297 by 0.210.
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "ISO_A0_Landscape"),
            1.189f,
            0.841f));
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "ISO_A1_Landscape"),
            0.841f,
            0.594f));
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "ISO_A2_Landscape"),
            0.594f,
            0.420f));
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "ISO_A3_Landscape"),
            0.420f,
            0.297f));
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "ISO_A4_Landscape"),
            0.297f,
            0.210f));
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "ISO_A5_Landscape"),
            0.210f,
            0.148f));
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "ISO_A6_Landscape"),
            0.148f,
            0.105f));
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "US_Letter_Landscape"),
            0.2794f,
            0.2159f));
        paperComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "US_Legal_Landscape"),
            0.3556f,
            0.2159f));

        // Set some typical widths for landscape display:
        // metric units are in meters
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "15\"_LCD_Screen"),
            0.31f,
            0.23f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "17\"_LCD_Screen"),
            0.34f,
            0.27f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "19\"_LCD_Screen"),
            0.37f,
            0.27f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "21\"_LCD_Screen"),
            0.42f,
            0.32f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "20\"_LCD_Screen_Wide"),
            0.441f,
            0.251f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "22\"_LCD_Screen_Wide"),
            0.48768f,
            0.27432f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "23\"_LCD_Screen_Wide"),
            0.508f,
            0.289f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "24\"_LCD_Screen_Wide"),
            0.53086f,
            0.29972f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "27\"_LCD_Screen_Wide"),
            0.59690f,
            0.33528f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "30\"_LCD_Screen_Wide"),
            0.66294f,
            0.37338f));

        // Widths above 1 m change the model file name, since generateVRML puts the truncated
        // integer sizes into it: 50-inch plasma at 1.100 by 0.628 gives a name ending in 1_0.wrl,
        // while every entry under 1 m gives 0_0.
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "32\"_Plasma_Screen"),
            0.70866f,
            0.39878f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "37\"_Plasma_Screen"),
            0.81788f,
            0.45974f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "40\"_Plasma_Screen"),
            0.88646f,
            0.49784f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "42\"_Plasma_Screen"),
            0.928f,
            0.515f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "50\"_Plasma_Screen"),
            1.100f,
            0.628f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "52\"_Plasma_Screen"),
            1.15062f,
            0.64770f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "55\"_Plasma_Screen"),
            1.21666f,
            0.68580f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "60\"_Plasma_Screen"),
            1.32842f,
            0.74676f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "65\"_Plasma_Screen"),
            1.44018f,
            0.81026f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "70\"_Plasma_Screen"),
            1.54940f,
            0.87122f));

        // The CRT entries repeat the pattern with 4:3-like proportions and are appended after the
        // plasma entries, so the list order is LCD, wide LCD, plasma, CRT.
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "15\"_CRT_Screen"),
            0.280000f,
            0.210000f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "17\"_CRT_Screen"),
            0.330000f,
            0.240000f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "19\"_CRT_Screen"),
            0.370000f,
            0.270000f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "20\"_CRT_Screen"),
            0.380000f,
            0.280000f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "21\"_CRT_Screen"),
            0.390000f,
            0.290000f));
        screenComboBox.addItem(new DimensionInfo(
            ResourceBundle.getBundle(
                "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                "22\"_CRT_Screen"),
            0.410000f,
            0.300000f));

    }

    /**
     * Load original image and initialise data fields
     */
    private void loadImage()
    {
        // A null result from ImageUtil.readImage is handled as an unreadable image.
        originalImage = ImageUtil.readImage(new File(imageDirectory + File.separator + imageFilename));

        // On failure the method shows an error and returns, leaving originalImage null, the
        // preview empty and the widgets at their initComponents defaults; the constructor still
        // finishes, and isImageLoaded lets a caller detect this.
        if(originalImage == null)
        {
            JOptionPane.showMessageDialog(
                owner,
                ResourceBundle.getBundle(
                    "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                    "Failed_to_interpret_image_data"),
                ResourceBundle.getBundle(
                    "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                    "Unsupported_Image_Format"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Set the actual image preview
        image.setIcon(new ImageIcon(ImageUtil.fitToSize(originalImage,
            256,
            256)));

        // Based on image resolution we can set the image size radio buttons
        int width = originalImage.getWidth(null);
        // BufferedImage knows its size, so the observer-taking getWidth and getHeight work with a
        // null observer.
        int height = originalImage.getHeight(null);

        // The default physical size is the pixel count times 0.000254 m, for example 1000 px gives
        // 0.254 and 640 px gives about 0.16256; these fields are read only when Other is chosen.
        modelWidthField.setText(Float.toString((float)width * 0.000254f));
        modelHeightField.setText(Float.toString((float)height * 0.000254f));

        // The larger side picks the preselected texture size, traced: 2000 selects 1024, 600
        // selects 512, 300 selects 256, 100 selects 128, 40 selects 64, and below 32 no branch
        // runs, so size1024 from initComponents stays selected.
        int resolution = Math.max(width, height);
        if(resolution >= 1024)
        {
            size1024.setSelected(true);
        }
        else if(resolution >= 512)
        {
            size512.setSelected(true);
        }
        else if(resolution >= 128)
        {
            size256.setSelected(true);
        }
        else if(resolution >= 64)
        {
            size128.setSelected(true);
        }
        else if(resolution >= 32)
        {
            size64.setSelected(true);
        }

        // Replaces the placeholder text set in initComponents with the real filename.
        imageId.setText(imageFilename);
    }

    /**
     * Generates a model with or without a header using the given filename, the
     * physical dimensions of the object and preferred name.
     * 
     * @param path
     *            The path where the file will be located
     * @param filename
     *            The filename (not including the extension)
     * @param dimensions
     *            An object defining the width and height values in meters
     * @return the complete pathname to the generated file
     */
    private String generateVRML97(String path,
        String filename,
        DimensionInfo dimensions)
    {
        // Fixes the header to "VRML V2.0", the extension to .wrl and passes no extra header text,
        // so the result is the written pathname or null on a write error.
        return generateVRML(path,
            filename,
            dimensions,
            "VRML V2.0",
            ".wrl",
            null);
    }

    /**
     * Generates a model with or without a header using the given filename, the
     * physical dimensions of the object and preferred name.
     * 
     * @param path
     *            The path where the file will be located
     * @param filename
     *            The filename (not including the extension)
     * @param dimensions
     *            An object defining the width and height values in meters
     * @param versionIdentifier
     *            the version header (e.g. "VRML V2.0")
     * @param extension
     *            WRL or X3D etc (e.g. ".wrl")
     * @param headerString
     *            optional text written after the header, or null
     * @return the complete pathname to the generated file, or null on failure
     */
    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Local data storage.")
    private String generateVRML(
        String path,
        String filename,
        DimensionInfo dimensions,
        String versionIdentifier,
        String extension,
        String headerString)
    {
        // The name is the filename plus the integer parts of the absolute width and height:
        // rootFilename "photo" with A4 portrait 0.210 by 0.297 gives path/photo0_0.wrl. FileWriter
        // truncates an existing file, so a later import with the same name and rounded sizes
        // overwrites it.
        String pathname = path + File.separator + filename
            + (int)Math.abs(dimensions.width)
            + "_"
            + (int)Math.abs(dimensions.height)
            + extension;
        // Half extents, with the sign dropped so negative typed values still give a positive size;
        // A4 portrait gives 0.105 and 0.1485.
        float width = Math.abs(dimensions.width / 2);
        float height = Math.abs(dimensions.height / 2);

        FileWriter fr = null;
        try
        {
            // FileWriter(String) uses the platform default charset, which is what the suppressed
            // FindBugs warning concerns.
            fr = new FileWriter(pathname);
            // VRML97 requires the file to begin with the line "#VRML V2.0 utf8", which this
            // produces from the version identifier.
            fr.write("#" + versionIdentifier + " utf8\n");
            fr.write("#Generated by Sample Visualisation Studio Image Model Wizard");
            fr.write("\n\n");
            // generateVRML97 passes null, so nothing extra is written on that path.
            if(headerString != null)
            {
                fr.write(headerString + "\n\n");
            }
            // The bounding box is the full width by 0.001 thick by the full height, for example
            // 0.21 0.001 0.297 for A4 portrait.
            fr.write("Transform {\n");
            fr.write("bboxSize " + width * 2 + " 0.001 " + height * 2 + "\n");
            fr.write("children [\n");
            // Lifting by 0.0005, half the box thickness, puts the quad on the top face of the
            // bounding box, which is centred at the origin.
            fr.write("Transform { translation 0.0 0.0005 0.0\n");
            fr.write("children [\n");
            fr.write("  Shape {\n");
            fr.write("    appearance Appearance {\n");
            fr.write("      texture ImageTexture {\n");
            // The url is relative, so a VRML browser resolves it against the model's own
            // directory; this is why okButtonActionPerformed writes texture and model to the same
            // path.
            fr.write("        url \"" + textureFilename + "\"\n");
            // Turning repeat off clamps texture coordinates, so the image is drawn exactly once
            // across the quad.
            fr.write("        repeatS FALSE\n");
            fr.write("        repeatT FALSE\n");
            fr.write("      }\n");
            fr.write("    }\n");
            fr.write("    geometry IndexedFaceSet {\n");
            fr.write("      coord Coordinate {\n");
            fr.write("        point [\n");
            // The corners lie in the XZ plane at y = 0, in order (-w, 0, h), (w, 0, h), (w, 0,
            // -h), (-w, 0, -h); with A4 portrait the first is -0.105 0.0 0.1485. The minus signs
            // are literal text placed before the already positive half extents.
            fr.write("          -"
                + width
                + " 0.0 "
                + height
                + " "
                + width
                + " 0.0 "
                + height
                + "\n");
            fr.write("          "
                + width
                + " 0.0 "
                + "-"
                + height
                + " "
                + "-"
                + width
                + " 0.0 "
                + "-"
                + height
                + "\n");
            fr.write("        ]\n");
            fr.write("      }\n");
            // A single face using all four corners in order; in VRML a face list without a
            // trailing -1 ends at the end of the list.
            fr.write("      coordIndex [ 0, 1, 2, 3 ]\n");
            fr.write("      texCoord TextureCoordinate {\n");
            // Corner 0 gets (0,0) and corner 3 gets (0,1), so the image's bottom edge lies along
            // +z and its top edge along -z, with left at -x.
            fr.write("        point [ 0 0, 1 0, 1 1, 0 1 ]\n");
            fr.write("      }\n");
            fr.write("    }\n");
            fr.write("  }\n");
            fr.write("]\n");
            fr.write("}\n");
            // The "]" closes the inner children, the "}" closes the inner Transform, and this line
            // closes the outer children and the outer Transform.
            fr.write("]}\n");

            // The writer is flushed and closed before the file is checked, so the exists test sees
            // the complete file.
            fr.flush();
            fr.close();

            File file = new File(pathname);
            if(file.exists())
            {
                // The model is only a session file: it is removed on normal JVM exit, so callers
                // must use the returned path before then.
                file.deleteOnExit();
            }
            // Returned only after every write succeeded.
            return pathname;
        }
        catch (IOException e)
        {
            // Any write error shows an error, closes the writer, removes the partial file and
            // returns null; okButtonActionPerformed then leaves modelLocation null but still
            // closes the dialog.
            JOptionPane.showMessageDialog(
                owner,
                ResourceBundle.getBundle(
                    "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                    "Failed_to_create_image_model."),
                ResourceBundle.getBundle(
                    "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                    "VRML_File_Creation_Failed"),
                JOptionPane.ERROR_MESSAGE);
            try
            {
                // The exception may come after the writer was opened, so it is closed here to
                // release the file before the delete below.
                if(fr != null) fr.close();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            File file = new File(pathname);
            // A failed delete is reported only when CREATEVersion.DEBUG is set; otherwise the
            // partial file stays behind silently.
            if(file.exists() && !file.delete()
                && CREATEVersion.DEBUG)
            {
                System.out.println("Warning: Unable to delete file " + pathname);
            }
            return null;
        }
    }

    /**
     * This private class stores dimension information used to populate the
     * list-box.
     */
    private static class DimensionInfo {
        /** The name of the dimension option. */
        public String name;
        /** The width of the given dimension option. */
        public float width;
        /** The height of the given dimension option. */
        public float height;

        /**
         * Constructor
         * 
         * @param name
         *            the name of this dimension set
         * @param width
         *            the width
         * @param height
         *            the height
         */
        public DimensionInfo(String name, float width, float height)
        {
            // Values are stored as given, even if negative; generateVRML applies Math.abs when it
            // uses them.
            this.name = name;
            this.width = width;
            this.height = height;
        }

        /**
         * For the combo box we need some way of displaying the object
         * 
         * @return the dimension name
         */
        public String toString()
        {
            // JComboBox renders items through toString, so the list shows the localised name from
            // the resource bundle.
            return name;
        }
    }

    /**
     * Builds the whole layout: a left pane with the filename above a 256 by 256 preview, a right
     * tabbed pane with the Model Dimensions and Image Optimisation tabs, then a separator and the
     * OK and Cancel row. It must run before initComboBoxItems and loadImage and ends with pack.
     */
    private void initComponents() {
        imageSizeButtonGroup = new javax.swing.ButtonGroup();
        modelDimensionsButtonGroup = new javax.swing.ButtonGroup();
        wizardPane = new javax.swing.JPanel();
        imageWizardPane = new javax.swing.JPanel();
        imagePane = new javax.swing.JPanel();
        imageId = new javax.swing.JTextField();
        image = new javax.swing.JLabel();
        optionsPane = new javax.swing.JTabbedPane();
        modelOptionsPane = new javax.swing.JPanel();
        paperChoice = new javax.swing.JRadioButton();
        screenChoice = new javax.swing.JRadioButton();
        otherChoice = new javax.swing.JRadioButton();
        paperComboBox = new javax.swing.JComboBox<DimensionInfo>();
        screenComboBox = new javax.swing.JComboBox<DimensionInfo>();
        modelWidthField = new javax.swing.JTextField();
        modelHeightField = new javax.swing.JTextField();
        modelWidthLabel = new javax.swing.JLabel();
        modelHeightLabel = new javax.swing.JLabel();
        modelInfoText = new javax.swing.JTextArea();
        imageOptionsPane = new javax.swing.JPanel();
        sizeOriginal = new javax.swing.JRadioButton();
        size1024 = new javax.swing.JRadioButton();
        size512 = new javax.swing.JRadioButton();
        size256 = new javax.swing.JRadioButton();
        size128 = new javax.swing.JRadioButton();
        size64 = new javax.swing.JRadioButton();
        imageInfoText = new javax.swing.JTextArea();
        jSeparator1 = new javax.swing.JSeparator();
        mainControlsPane = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        // Disposal on close goes together with the windowClosing listener below, which routes to
        // closeDialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank");
        setTitle(bundle.getString("Image_Import_Wizard"));
        // Because this follows super(parent, modal), the dialog ends up modal whatever modal
        // argument the constructor received.
        setModal(true);
        setName("ImageImportWizard");
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        wizardPane.setLayout(new java.awt.GridBagLayout());

        imageWizardPane.setLayout(new java.awt.GridBagLayout());

        imagePane.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        imagePane.setPreferredSize(new java.awt.Dimension(276, 312));
        imagePane.setLayout(new java.awt.BorderLayout());

        // Read-only and disabled, with black disabled text so the filename stays readable.
        imageId.setEditable(false);
        imageId.setFont(new java.awt.Font("Dialog", 1, 12));
        imageId.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        imageId.setText(bundle.getString("image_filename"));
        imageId.setDisabledTextColor(java.awt.Color.black);
        imageId.setEnabled(false);
        imagePane.add(imageId, java.awt.BorderLayout.NORTH);

        // The 256 by 256 preferred size matches the bounds loadImage passes to ImageUtil.fitToSize
        // for the preview.
        image.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        image.setPreferredSize(new java.awt.Dimension(256, 256));
        imagePane.add(image, java.awt.BorderLayout.SOUTH);

        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        imageWizardPane.add(imagePane, gridBagConstraints1);

        optionsPane.setPreferredSize(new java.awt.Dimension(384, 312));
        modelOptionsPane.setOpaque(false);
        modelOptionsPane.setLayout(new java.awt.GridBagLayout());

        modelDimensionsButtonGroup.add(paperChoice);
        // Paper starts selected, matching the initial enable state set below: the paper list
        // enabled, the screen list and both number fields disabled.
        paperChoice.setSelected(true);
        paperChoice.setText(bundle.getString("Paper"));
        paperChoice.setOpaque(false);
        paperChoice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                paperChoiceActionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
        modelOptionsPane.add(paperChoice, gridBagConstraints2);

        modelDimensionsButtonGroup.add(screenChoice);
        screenChoice.setText(bundle.getString("Screen"));
        screenChoice.setOpaque(false);
        screenChoice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                screenChoiceActionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
        modelOptionsPane.add(screenChoice, gridBagConstraints3);

        modelDimensionsButtonGroup.add(otherChoice);
        otherChoice.setText(bundle.getString("Other"));
        otherChoice.setOpaque(false);
        otherChoice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                otherChoiceActionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 2;
        gridBagConstraints4.anchor = java.awt.GridBagConstraints.WEST;
        modelOptionsPane.add(otherChoice, gridBagConstraints4);

        paperComboBox.setPreferredSize(new java.awt.Dimension(150, 26));
        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 1;
        gridBagConstraints5.gridy = 0;
        gridBagConstraints5.gridwidth = 2;
        gridBagConstraints5.fill = java.awt.GridBagConstraints.HORIZONTAL;
        modelOptionsPane.add(paperComboBox, gridBagConstraints5);

        // Stays disabled until screenChoice is picked; screenChoiceActionPerformed enables it.
        screenComboBox.setEnabled(false);
        screenComboBox.setPreferredSize(new java.awt.Dimension(150, 26));
        java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.gridx = 1;
        gridBagConstraints6.gridy = 1;
        gridBagConstraints6.gridwidth = 2;
        gridBagConstraints6.fill = java.awt.GridBagConstraints.HORIZONTAL;
        modelOptionsPane.add(screenComboBox, gridBagConstraints6);

        // The width and height fields are disabled until Other is picked, although loadImage still
        // fills them from the pixel size.
        modelWidthField.setEnabled(false);
        java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
        gridBagConstraints7.gridx = 2;
        gridBagConstraints7.gridy = 2;
        gridBagConstraints7.fill = java.awt.GridBagConstraints.HORIZONTAL;
        modelOptionsPane.add(modelWidthField, gridBagConstraints7);

        modelHeightField.setPreferredSize(null);
        modelHeightField.setEnabled(false);
        java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
        gridBagConstraints8.gridx = 2;
        gridBagConstraints8.gridy = 3;
        gridBagConstraints8.fill = java.awt.GridBagConstraints.HORIZONTAL;
        modelOptionsPane.add(modelHeightField, gridBagConstraints8);

        modelWidthLabel.setText(bundle.getString("Width_m"));
        java.awt.GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
        gridBagConstraints9.gridx = 1;
        gridBagConstraints9.gridy = 2;
        gridBagConstraints9.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints9.insets = new java.awt.Insets(0, 0, 0, 4);
        modelOptionsPane.add(modelWidthLabel, gridBagConstraints9);

        modelHeightLabel.setText(bundle.getString("Height_m"));
        java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
        gridBagConstraints10.gridx = 1;
        gridBagConstraints10.gridy = 3;
        gridBagConstraints10.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints10.insets = new java.awt.Insets(0, 0, 0, 4);
        modelOptionsPane.add(modelHeightLabel, gridBagConstraints10);

        // Disabled, non-opaque and given the panel background so it looks like a wrapped label
        // rather than an input.
        modelInfoText.setBackground(javax.swing.UIManager.getDefaults().getColor("Panel.background"));
        modelInfoText.setFont(new java.awt.Font("Dialog", 0, 10));
        modelInfoText.setLineWrap(true);
        modelInfoText.setText(bundle.getString("model_dim_explanation"));
        modelInfoText.setWrapStyleWord(true);
        modelInfoText.setDisabledTextColor(java.awt.Color.black);
        modelInfoText.setEnabled(false);
        modelInfoText.setOpaque(false);
        modelInfoText.setPreferredSize(new java.awt.Dimension(300, 80));
        java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 4;
        gridBagConstraints11.gridwidth = 3;
        gridBagConstraints11.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints11.insets = new java.awt.Insets(10, 0, 0, 0);
        modelOptionsPane.add(modelInfoText, gridBagConstraints11);

        // The tab titles are literal strings, not looked up in the resource bundle like the other
        // texts.
        optionsPane.addTab("Model Dimensions", modelOptionsPane);

        imageOptionsPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        imageOptionsPane.setOpaque(false);
        imageOptionsPane.setLayout(new java.awt.GridBagLayout());

        // Never selected by default and never selected by loadImage, so the user must choose it to
        // keep the original file.
        imageSizeButtonGroup.add(sizeOriginal);
        sizeOriginal.setText(bundle.getString("do_not_modify_image"));
        sizeOriginal.setOpaque(false);
        java.awt.GridBagConstraints gridBagConstraints12 = new java.awt.GridBagConstraints();
        gridBagConstraints12.gridx = 0;
        gridBagConstraints12.gridy = 0;
        gridBagConstraints12.anchor = java.awt.GridBagConstraints.WEST;
        imageOptionsPane.add(sizeOriginal, gridBagConstraints12);

        imageSizeButtonGroup.add(size1024);
        // Initial texture choice; loadImage moves the selection when the image's larger side is at
        // least 32 pixels.
        size1024.setSelected(true);
        size1024.setText(bundle.getString("1024_x_1024_pixels"));
        size1024.setOpaque(false);
        java.awt.GridBagConstraints gridBagConstraints13 = new java.awt.GridBagConstraints();
        gridBagConstraints13.gridx = 0;
        gridBagConstraints13.gridy = 1;
        gridBagConstraints13.anchor = java.awt.GridBagConstraints.WEST;
        imageOptionsPane.add(size1024, gridBagConstraints13);

        imageSizeButtonGroup.add(size512);
        size512.setText(bundle.getString("512_x_512_pixels"));
        size512.setOpaque(false);
        java.awt.GridBagConstraints gridBagConstraints14 = new java.awt.GridBagConstraints();
        gridBagConstraints14.gridx = 0;
        gridBagConstraints14.gridy = 2;
        gridBagConstraints14.anchor = java.awt.GridBagConstraints.WEST;
        imageOptionsPane.add(size512, gridBagConstraints14);

        imageSizeButtonGroup.add(size256);
        size256.setText(bundle.getString("256_x_256_pixels"));
        size256.setOpaque(false);
        java.awt.GridBagConstraints gridBagConstraints15 = new java.awt.GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 3;
        gridBagConstraints15.anchor = java.awt.GridBagConstraints.WEST;
        imageOptionsPane.add(size256, gridBagConstraints15);

        imageSizeButtonGroup.add(size128);
        size128.setText(bundle.getString("128_x_128_pixels"));
        size128.setOpaque(false);
        java.awt.GridBagConstraints gridBagConstraints16 = new java.awt.GridBagConstraints();
        gridBagConstraints16.gridx = 0;
        gridBagConstraints16.gridy = 4;
        gridBagConstraints16.anchor = java.awt.GridBagConstraints.WEST;
        imageOptionsPane.add(size128, gridBagConstraints16);

        imageSizeButtonGroup.add(size64);
        size64.setText(bundle.getString("64_x_64_pixels"));
        size64.setOpaque(false);
        java.awt.GridBagConstraints gridBagConstraints17 = new java.awt.GridBagConstraints();
        gridBagConstraints17.gridx = 0;
        gridBagConstraints17.gridy = 5;
        gridBagConstraints17.anchor = java.awt.GridBagConstraints.WEST;
        imageOptionsPane.add(size64, gridBagConstraints17);

        imageInfoText.setEditable(false);
        imageInfoText.setBackground(javax.swing.UIManager.getDefaults().getColor("Panel.background"));
        imageInfoText.setFont(new java.awt.Font("Dialog", 0, 10));
        imageInfoText.setLineWrap(true);
        imageInfoText.setText(bundle.getString("image_optim_explanation"));
        imageInfoText.setWrapStyleWord(true);
        imageInfoText.setDisabledTextColor(java.awt.Color.black);
        imageInfoText.setEnabled(false);
        imageInfoText.setMargin(new java.awt.Insets(10, 0, 0, 0));
        imageInfoText.setOpaque(false);
        imageInfoText.setPreferredSize(new java.awt.Dimension(300, 80));
        java.awt.GridBagConstraints gridBagConstraints18 = new java.awt.GridBagConstraints();
        gridBagConstraints18.gridx = 0;
        gridBagConstraints18.gridy = 6;
        gridBagConstraints18.fill = java.awt.GridBagConstraints.BOTH;
        imageOptionsPane.add(imageInfoText, gridBagConstraints18);

        optionsPane.addTab("Image Optimisation", imageOptionsPane);

        java.awt.GridBagConstraints gridBagConstraints19 = new java.awt.GridBagConstraints();
        gridBagConstraints19.fill = java.awt.GridBagConstraints.BOTH;
        imageWizardPane.add(optionsPane, gridBagConstraints19);

        java.awt.GridBagConstraints gridBagConstraints20 = new java.awt.GridBagConstraints();
        gridBagConstraints20.gridx = 0;
        gridBagConstraints20.gridy = 0;
        wizardPane.add(imageWizardPane, gridBagConstraints20);

        java.awt.GridBagConstraints gridBagConstraints21 = new java.awt.GridBagConstraints();
        gridBagConstraints21.gridx = 0;
        gridBagConstraints21.gridy = 1;
        gridBagConstraints21.fill = java.awt.GridBagConstraints.HORIZONTAL;
        wizardPane.add(jSeparator1, gridBagConstraints21);

        // The label is literal while the action command comes from the bundle; the listener does
        // not read the command.
        okButton.setText("OK");
        okButton.setActionCommand(bundle.getString("OK"));
        okButton.setSelected(true);
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        mainControlsPane.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.setActionCommand(bundle.getString("Cancel"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        mainControlsPane.add(cancelButton);

        java.awt.GridBagConstraints gridBagConstraints22 = new java.awt.GridBagConstraints();
        gridBagConstraints22.gridx = 0;
        gridBagConstraints22.gridy = 2;
        gridBagConstraints22.anchor = java.awt.GridBagConstraints.EAST;
        wizardPane.add(mainControlsPane, gridBagConstraints22);

        // The dialog's content pane uses BorderLayout, so the wizard pane fills the centre.
        getContentPane().add(wizardPane, java.awt.BorderLayout.CENTER);

        // Sizes the dialog from the preferred sizes above (276 by 312 for the image pane, 384 by
        // 312 for the tabs); because setResizable(false) was called, this size stays fixed.
        pack();
    }

    /**
     * okButtonActionPerformed reads only the input that matches the selected radio button, so
     * values in the disabled inputs are ignored.
     */
    private void screenChoiceActionPerformed(java.awt.event.ActionEvent evt) {
        modelWidthField.setEnabled(false);
        modelHeightField.setEnabled(false);
        paperComboBox.setEnabled(false);
        screenComboBox.setEnabled(true);
    }

    /**
     * Restores the initial state set up by initComponents.
     */
    private void paperChoiceActionPerformed(java.awt.event.ActionEvent evt) {
        modelWidthField.setEnabled(false);
        modelHeightField.setEnabled(false);
        paperComboBox.setEnabled(true);
        screenComboBox.setEnabled(false);
    }

    /**
     * Lets the user edit the width and height, which loadImage prefilled from the image's pixel
     * size.
     */
    private void otherChoiceActionPerformed(java.awt.event.ActionEvent evt) {
        modelWidthField.setEnabled(true);
        modelHeightField.setEnabled(true);
        paperComboBox.setEnabled(false);
        screenComboBox.setEnabled(false);
    }

    /**
     * Gathers the physical dimensions, writes the texture and then the model, records
     * modelLocation and modelName, and closes. Invalid numbers or a missing texture return early
     * and leave the dialog open for another try.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Retrieve parsed values from UI
        DimensionInfo dimensions = null;
        // The texture and model both go here unless copying the original fails.
        String path = System.getProperty("java.io.tmpdir");

        // Float.parseFloat rejects text such as "0,5" or an empty field; the warning then returns
        // with the dialog still open so the user can correct the values.
        if(otherChoice.isSelected())
        {
            try
            {
                dimensions = new DimensionInfo(
                    "other",
                    Float.parseFloat(modelWidthField.getText()),
                    Float.parseFloat(modelHeightField.getText()));
            }
            catch (NumberFormatException e)
            {
                JOptionPane.showMessageDialog(
                    owner,
                    ResourceBundle.getBundle(
                        "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                        "The_width_and_height_values_you_have_supplied_are_not_valid_numbers."),
                    ResourceBundle.getBundle(
                        "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                        "Number_Format_Warning"),
                    JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        else if(paperChoice.isSelected())
        {
            // The combo holds only DimensionInfo items, so the cast matches; the initial selection
            // is the first item added.
            dimensions = (DimensionInfo)paperComboBox.getSelectedItem();
        }
        else if(screenChoice.isSelected())
        {
            dimensions = (DimensionInfo)screenComboBox.getSelectedItem();
        }

        // Create an image
        if(sizeOriginal.isSelected())
        {
            // Special case where we copy the original image directly to the
            // temporary directory
            String from = imageDirectory + File.separator + imageFilename;
            // textureFilename still equals imageFilename here, so the model will refer to this
            // copy by the same name.
            String to = path + File.separator + imageFilename;
            try
            {
                FileUtils.copyFile(new File(from), new File(to));
            }
            catch (IOException e)
            {
                // On copy failure the path switches to the original directory, so the model is
                // written beside the untouched image and its relative url still finds it.
                System.err.println("ImageImporterDialog: okButtonActionPerfomed(): Failed to copy original file");
                e.printStackTrace();
                // Use original directory instead
                path = imageDirectory;
            }
            finally
            {
                // Mark this file for deletion
                File toDelete = new File(to);
                // Only an existing copy is registered; after a failed copy the file may be absent.
                if(toDelete.exists()) toDelete.deleteOnExit();
            }
        }
        else
        {
            // This branch runs only when one of the five fixed sizes is selected, because the
            // group starts with size1024 selected and radio buttons cannot be deselected; 0
            // remains only if none of them is.
            int size = 0;

            if(size64.isSelected())
            {
                size = 64;
            }
            else if(size128.isSelected())
            {
                size = 128;
            }
            else if(size256.isSelected())
            {
                size = 256;
            }
            else if(size512.isSelected())
            {
                size = 512;
            }
            else if(size1024.isSelected())
            {
                size = 1024;
            }

            // Re-generate the texture filename to reflect the new texture size
            textureFilename = rootFilename
                + "_"
                + size
                + "."
                + FileUtils.getExtensionKeepCase(imageFilename).toLowerCase();
            // GIF textures are saved as PNG instead
            if(FileUtils.getExtensionKeepCase(textureFilename).compareTo(
                "gif") == 0)
            {
                if(CREATEVersion.DEBUG)
                    System.out.println("ImageImporterDialog: okButtonActionPerfomed(): Converting GIF to PNG");
                textureFilename = FileUtils.getBaseName(textureFilename)
                    + ".png";
            }

            // The texture goes into the same directory as the model written below.
            String filename = path + File.separator + textureFilename;
            BufferedImage scaledImage = null;
            try
            {
                // The image is scaled to fit within size by size pixels from the decoded
                // originalImage, then saved under the new texture name.
                scaledImage = ImageUtil.fitToSize(originalImage, size, size);
                ImageUtil.saveImage(scaledImage, filename);
            }
            catch (IOException e)
            {
                // A null scaledImage means the exception came before scaling finished, so it is
                // only logged and the missing-file check below reports it. Otherwise only the save
                // failed, and the original file is copied under the new name, so the texture keeps
                // its original resolution and bytes.
                if(scaledImage == null)
                {
                    System.err.println("ImageImporterDialog: okButtonActionPerfomed(): Failed to scale textureFilename");
                    e.printStackTrace();
                }
                else
                {
                    if(CREATEVersion.DEBUG)
                        System.out.println("ImageImportedDialog: okButtonActionPerfomed(): Missing image writer workaround (copying)");
                    try
                    {
                        FileUtils.copyFile(new File(imageDirectory
                            + File.separator
                            + imageFilename), new File(filename));
                        if(CREATEVersion.DEBUG)
                            System.out.println("ImageImportedDialog: okButtonActionPerfomed(): File copied (Optimisation options ignored)");
                    }
                    catch (IOException e1)
                    {
                        System.err.println("ImageImporterDialog: okButtonActionPerfomed(): Failed to copy file");
                        e1.printStackTrace();
                    }
                }
            }

            File file = new File(filename);

            // If no texture file exists after these steps, an error is shown and the method
            // returns with the dialog still open, so another texture option can be chosen.
            if(!file.exists())
            {
                JOptionPane.showMessageDialog(
                    this,
                    ResourceBundle.getBundle(
                        "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                        "Failed_to_optimise_the_image_as_requested.")
                        + '\n'
                        + ResourceBundle.getBundle(
                            "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                            "Try_selecting_a_different_optimisation_option."),
                    ResourceBundle.getBundle(
                        "no/zenriro/hvrc/create/modelbank/modelbank").getString(
                        "Image_Optimisation_Error"),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The texture is a session file like the model and is removed on normal JVM exit.
            file.deleteOnExit();
        }

        // The model goes into the same path as the texture so that its relative url resolves;
        // rootFilename is the model's base name.
        modelLocation = generateVRML97(path, rootFilename, dimensions);

        // Paper and screen choices append the selected entry's localised name in parentheses to
        // rootFilename, while Other uses rootFilename alone; if the model write failed, both
        // fields stay null.
        if(modelLocation != null)
        {
            if(paperChoice.isSelected() || screenChoice.isSelected())
                modelName = rootFilename + " (" + dimensions.name + ")";
            else modelName = rootFilename;
        }

        // The dialog closes even when model writing failed; callers tell the cases apart by
        // getModelLocation returning null.
        setVisible(false);
        dispose();
    }

    /**
     * Retrieve the location of the generated model
     * 
     * @return the location of the model or null if none was generated
     */
    public String getModelLocation()
    {
        // Null until OK successfully writes a model, and also after Cancel, Escape or closing the
        // window.
        return modelLocation;
    }

    /**
     * Retrieve the name used for the model
     * 
     * @return the name for this model
     */
    public String getModelName()
    {
        // Null whenever getModelLocation is null.
        return modelName;
    }

    /**
     * Determine if this dialog actually could load the image indicated.
     * 
     * @return whether this dialog retrieved a valid original image
     */
    public boolean isImageLoaded()
    {
        // True only when loadImage decoded the file; a false result means the preview and defaults
        // were never filled in.
        if(originalImage == null) return false;
        else return true;
    }

    /**
     * Leaves modelLocation and modelName untouched, so getModelLocation returns null after a
     * cancel.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
        dispose();
    }

    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        // Reached through the windowClosing listener and behaves exactly like Cancel.
        setVisible(false);
        dispose();
    }

    /**
     * JDialog's constructor calls this to build its root pane, so Escape is bound before the
     * constructor body runs. Escape anywhere in the focused window calls the Cancel handler with a
     * null event, which the handler never reads.
     */
    @Override
    protected JRootPane createRootPane()
    {
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = new JRootPane();
        rootPane.registerKeyboardAction(
            event -> cancelButtonActionPerformed(null),
            stroke,
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
