/*
 * Shows a wizard page where the user picks a model type (normal, manikin or room) and a model
 * file, then turns that file into an entry in the wizard data. loadModel is the central path: a
 * non-VRML file is converted to a .wrl file in a fresh temporary directory, the VRML is parsed for
 * the files it references, and every base name is checked before a SwingWorker loads the model off
 * the event thread. The worker stores the Model, its attributes and its icon under the MODEL,
 * MODEL_ATTRIBUTES and MODEL_ICON keys, then fills the info labels and clears the validation
 * problem. The modelType field is shared by the radio buttons, setModelTypes and the worker, and
 * an already stored Model is retyped whenever the selection changes.
 */
package no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;

import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.VRMLParser;
import no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard.plugins.SelectModelPlugin;
import no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard.plugins.SelectModelPluginMgr;
import no.zenriro.hvrc.utils.file.CustomFilter;
import no.zenriro.hvrc.utils.file.FileFactory;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.adjust.AdjustI18N;
import no.zenriro.hvrc.utils.j3d.adjust.AdjustmentSettings;
import no.zenriro.hvrc.utils.j3d.adjust.ModelImporter;
import no.zenriro.hvrc.utils.j3d.ifc.IfcLoader;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.util.SafeBundle;
import no.zenriro.hvrc.utils.util.TextUtils;

import org.jogamp.java3d.loaders.Loader;
import org.jogamp.java3d.loaders.Scene;
import org.netbeans.spi.wizard.WizardPage;

/**
 * Wizard page for selecting the model to upload.
 */
class SelectModelPage extends WizardPage implements ActionListener {

  // Wizard data keys
  /** The key object under which the chosen Model object is stored as wizard data. */
  public static final String MODEL            = "MODEL";
  /**
   * Key for the attribute map built by the worker, holding the entries "dimension", "boundingbox",
   * "polygon" and "filesize".
   */
  public static final String MODEL_ATTRIBUTES = "MODEL_ATTRIBUTES";
  /** The key object under which the icon image is stored as wizard data. */
  public static final String MODEL_ICON       = "MODEL_ICON";

  /**
   * Source of the page's localized strings; initComponents also opens a plain ResourceBundle with
   * the same base name for the info panel title.
   */
  private static final SafeBundle BUNDLE =
          new SafeBundle("no/zenriro/hvrc/database/modeldb/ui/uploadmodelwizard/uploadmodelwizard");
  /**
   * Static so that getDescription can answer without an instance, and so the constructor can pass
   * it to super before any field is set.
   */
  private static final String description = BUNDLE.getString("SELECT MODEL");

  /**
   * Parent frame for the file chooser, the message dialogs and the model importer.
   */
  Frame owner;
  /**
   * Current type for the Model. It starts as NORMAL to match the preselected radio button, is
   * written by actionPerformed and setModelTypes, and is read by the worker when the Model is
   * built.
   */
  private int modelType = Model.NORMAL;
  /**
   * Set only by setModelFile; when it is non-null, renderingPage disables the select button.
   */
  private File modelFile;
  /**
   * Filled in the worker's done() from ModelInformation; when non-null, it is shown as a warning
   * dialog.
   */
  private String modelWarning = null;
  /**
   * Static, so every instance of this page opens the chooser in the directory of the last file
   * that passed validation; it holds the original file's directory, not the temporary conversion
   * directory.
   */
  private static File lastDir = null;

  /** Creates new panel. */
  public SelectModelPage(Frame owner) {
    super(description, false);
    this.owner = owner;
    // The widgets are null until initComponents runs, so the listener registration below must come
    // after it.
    initComponents();

    normalRadioButton.addActionListener(this);
    manikinRadioButton.addActionListener(this);
    roomRadioButton.addActionListener(this);
    // Only the first registered plugin gets a button, and it is appended after the select button
    // in the left-aligned flow panel; if plugin.show returns null, loadModel does nothing.
    if (SelectModelPluginMgr.getInstance().getPlugins() != null && !SelectModelPluginMgr.getInstance().getPlugins().isEmpty()) {
      final SelectModelPlugin plugin = SelectModelPluginMgr.getInstance().getPlugins().get(0);
      JButton button = new JButton(plugin.getDisplayName());
      button.addActionListener(e -> loadModel(plugin.show(SwingUtilities.getWindowAncestor(SelectModelPage.this))));
      selectModelPnl.add(button);
      // The button is added after layout, so the panel has to be revalidated and repainted for it
      // to appear.
      selectModelPnl.revalidate();
      selectModelPnl.repaint();
    }
  }

  /**
   * A static method for querying the description of this wizard page.
   * @return The description of this wizard page.
   */
  public final static String getDescription() {
    return description;
  }

  /**
   * Setting the model types.
   * @param types bit mask of the allowed model types (1 normal, 2 manikin, 4 room)
   */
  public void setModelTypes(int types) {
    // Each allowed type is enabled and selected in the order normal, manikin, room; because all
    // three share one ButtonGroup, the last allowed type stays selected. With the javadoc values,
    // types 3 ends with manikin selected and modelType MANIKIN, and types 5 ends with room.
    // setSelected fires no action event, so modelType is assigned here directly.
    if ((types & Model.NORMAL) == Model.NORMAL) {
      normalRadioButton.setEnabled(true);
      normalRadioButton.setSelected(true);
    } else {
      normalRadioButton.setEnabled(false);
    }
    if ((types & Model.MANIKIN) == Model.MANIKIN) {
      manikinRadioButton.setEnabled(true);
      manikinRadioButton.setSelected(true);
      modelType = Model.MANIKIN;
    } else {
      manikinRadioButton.setEnabled(false);
    }
    if ((types & Model.ROOM) == Model.ROOM) {
      roomRadioButton.setEnabled(true);
      roomRadioButton.setSelected(true);
      modelType = Model.ROOM;
    } else {
      roomRadioButton.setEnabled(false);
    }
  }

  /**
   * Setting the model file.
   * @param modelFile the model file to load
   */
  public void setModelFile(File modelFile) {
    System.out.println(this.getClass() + ".setModelFile: " + modelFile);
    this.modelFile = modelFile;
    // The file is loaded at once, and the stored field makes renderingPage lock the select button
    // so this file cannot be replaced.
    loadModel(modelFile);
  }

  // ActionListener implementation
  @Override
  public void actionPerformed(ActionEvent evt) {
    // Only a button that ends up selected changes the type; deselection events of the other
    // buttons are ignored.
    if (evt.getSource() == normalRadioButton) {
      if (normalRadioButton.isSelected()) {
        modelType = Model.NORMAL;
      }
    } else if (evt.getSource() == manikinRadioButton) {
      if (manikinRadioButton.isSelected()) {
        modelType = Model.MANIKIN;
      }
    } else if (evt.getSource() == roomRadioButton) {
      if (roomRadioButton.isSelected()) {
        modelType = Model.ROOM;
      }
    }
    // If a model has already been loaded, its stored Model is retyped so a change made after
    // loading still takes effect; before loading, the worker picks up modelType instead.
    Object wizardData = getWizardData(MODEL);
    if (wizardData != null && wizardData instanceof Model) {
      ((Model) wizardData).setType(modelType);
    }
  }

  /**
   * Is invoked whenever the panel contents change.
   * @param source the component that triggered the validation
   * @param event the event object, unused here
   * @return an error message if no model has been selected, or {@code null} if no errors are
   * detected
   */
  @Override
  protected String validateContents(Component source, Object event) {
    String problem = null;

    // The page stays invalid until the worker has stored a Model under MODEL; the worker's done()
    // calls this again to clear the message.
    if (getWizardData(MODEL) == null) {
      problem = BUNDLE.getString("PLEASE SELECT A MODEL");
    }

    // Passing null clears any earlier problem, which lets the wizard move on.
    setProblem(problem);

    return problem;
  }

  /**
   * Disables the select button when a model file has been given.
   */
  @Override
  protected void renderingPage() {

    // With a preset model file the user cannot choose a different one; without it, the button is
    // left as it is.
    if (modelFile != null) {
      selectButton.setEnabled(false);
    }
  }

  /**
   * Formats model file size in bytes to a suitable format for display.
   * @param originalFormat the file size in bytes.
   * @return the formatted string as KB for big files.
   */
  public String getFormattedFileSize(String originalFormat) {
    // Only the text before the first space is parsed, so "2048 bytes" becomes 2048 and yields "2
    // KB (2,048 bytes)" with default-locale grouping. The KB part uses integer division, so 1536
    // gives "1 KB (1,536 bytes)", and 512 gives "512 bytes". A leading token that is not a whole
    // number makes Long.parseLong throw NumberFormatException.
    String convertedString;
    if ((originalFormat == null) || originalFormat.equals("")) {
      convertedString = BUNDLE.getString("UNKNOWN");
    } else {
      if (originalFormat.indexOf(' ') != -1) {
        originalFormat = originalFormat.substring(0, originalFormat.indexOf(' '));
      }
      long size = Long.parseLong(originalFormat);
      if (size < 1024) {
        NumberFormat formatter = NumberFormat.getInstance();
        convertedString = formatter.format(size) + " bytes";
      } else {
        NumberFormat formatter = NumberFormat.getInstance();
        convertedString = formatter.format(size / 1024) + " KB (" +
                formatter.format(size) + " bytes)";
      }
    }
    return convertedString;
  }

  /**
   * Builds every widget and both group layouts; the fields stay null until this runs.
   */
  private void initComponents() {
    buttonGroup = new ButtonGroup();
    infoLabel1 = new JLabel();
    normalRadioButton = new JRadioButton();
    manikinRadioButton = new JRadioButton();
    roomRadioButton = new JRadioButton();
    infoLabel2 = new JLabel();
    modelInfoPanel = new JPanel();
    iconLabel = new JLabel();
    dimensionsLabel = new JLabel();
    polygonsLabel = new JLabel();
    fileSizeLabel = new JLabel();
    dateLabel = new JLabel();
    dimensionsValueLabel = new JLabel();
    polygonsValueLabel = new JLabel();
    fileSizeValueLabel = new JLabel();
    dateValueLabel = new JLabel();
    selectModelPnl = new JPanel();
    selectButton = new JButton();

    infoLabel1.setText(BUNDLE.getString("PLEASE SELECT THE MODEL TYPE."));

    // All three radio buttons share one group so only one can be selected; normal starts selected
    // to match the initial modelType.
    buttonGroup.add(normalRadioButton);
    normalRadioButton.setSelected(true);
    normalRadioButton.setText(BUNDLE.getString("NORMAL"));

    buttonGroup.add(manikinRadioButton);
    manikinRadioButton.setText(BUNDLE.getString("MANIKIN"));

    buttonGroup.add(roomRadioButton);
    roomRadioButton.setText(BUNDLE.getString("ROOM"));

    infoLabel2.setText(BUNDLE.getString("PLEASE PRESS THE BUTTON TO OPEN THE MODEL YOU WANT TO ADD TO THE DATABASE."));

    final ResourceBundle bundle = ResourceBundle.getBundle(
            "no/zenriro/hvrc/database/modeldb/ui/uploadmodelwizard/uploadmodelwizard");
    modelInfoPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("MODEL INFO")));

    // The group layout below pins this label at 96 pixels each way, the size the worker scales the
    // icon to, so the 160 pixel sizes set here do not decide its size in that panel.
    iconLabel.setBorder(BorderFactory.createCompoundBorder(
                      null, new LineBorder(new java.awt.Color(128, 128, 128), 1, true)));
    iconLabel.setMaximumSize(new java.awt.Dimension(160, 160));
    iconLabel.setMinimumSize(new java.awt.Dimension(160, 160));
    iconLabel.setPreferredSize(new java.awt.Dimension(160, 160));

    dimensionsLabel.setHorizontalAlignment(SwingConstants.LEFT);
    dimensionsLabel.setLabelFor(dimensionsValueLabel);
    dimensionsLabel.setText(BUNDLE.getString("DIMENSIONS:"));

    polygonsLabel.setHorizontalAlignment(SwingConstants.LEFT);
    polygonsLabel.setLabelFor(polygonsValueLabel);
    polygonsLabel.setText(BUNDLE.getString("POLYGONS:"));

    fileSizeLabel.setHorizontalAlignment(SwingConstants.LEFT);
    fileSizeLabel.setLabelFor(fileSizeValueLabel);
    fileSizeLabel.setText(BUNDLE.getString("FILE SIZE:"));

    dateLabel.setHorizontalAlignment(SwingConstants.LEFT);
    dateLabel.setLabelFor(dateValueLabel);
    dateLabel.setText(BUNDLE.getString("DATE:"));

    // Every value label shows UNKNOWN until the worker's done() replaces the text.
    dimensionsValueLabel.setText(BUNDLE.getString("UNKNOWN"));
    dimensionsValueLabel.setHorizontalTextPosition(SwingConstants.LEFT);

    polygonsValueLabel.setText(BUNDLE.getString("UNKNOWN"));
    polygonsValueLabel.setHorizontalTextPosition(SwingConstants.LEFT);

    fileSizeValueLabel.setText(BUNDLE.getString("UNKNOWN"));
    fileSizeValueLabel.setHorizontalTextPosition(SwingConstants.LEFT);

    dateValueLabel.setText(BUNDLE.getString("UNKNOWN"));
    dateValueLabel.setHorizontalTextPosition(SwingConstants.LEFT);

    GroupLayout modelInfoPanelLayout = new GroupLayout(modelInfoPanel);
    modelInfoPanel.setLayout(modelInfoPanelLayout);
    // Horizontally: the icon, then a column of captions, then a column of values; vertically, each
    // caption shares a baseline row with its value label.
    modelInfoPanelLayout.setHorizontalGroup(modelInfoPanelLayout.createParallelGroup(
                GroupLayout.Alignment.LEADING)
                .addGroup(modelInfoPanelLayout.createSequentialGroup().addComponent(iconLabel,
                GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18)
                .addGroup(modelInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(dimensionsLabel).addComponent(fileSizeLabel).addComponent(dateLabel).addComponent(
                polygonsLabel)).addGap(18, 18, 18).addGroup(modelInfoPanelLayout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addComponent(polygonsValueLabel)
                .addComponent(dimensionsValueLabel).addComponent(fileSizeValueLabel)
                .addComponent(dateValueLabel)).addContainerGap(258, Short.MAX_VALUE)));
    modelInfoPanelLayout.setVerticalGroup(modelInfoPanelLayout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addGroup(modelInfoPanelLayout
                .createSequentialGroup().addGroup(modelInfoPanelLayout.createParallelGroup(
                GroupLayout.Alignment.LEADING)
                .addComponent(iconLabel, GroupLayout.PREFERRED_SIZE, 96,
                GroupLayout.PREFERRED_SIZE).addGroup(modelInfoPanelLayout.createSequentialGroup()
                .addGroup(modelInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(dimensionsLabel)
                .addComponent(dimensionsValueLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
                                modelInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(polygonsLabel)
                .addComponent(polygonsValueLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
                modelInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(fileSizeLabel)
                .addComponent(fileSizeValueLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
                modelInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(dateLabel)
                .addComponent(dateValueLabel)))).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

    selectModelPnl.setName("selectModelPnl");
    // Left-aligned flow layout, so the optional plugin button from the constructor appears to the
    // right of the select button.
    selectModelPnl.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

    selectButton.setText(BUNDLE.getString("SELECT MODEL..."));
    selectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        selectButtonActionPerformed(evt);
      }
    });
    selectModelPnl.add(selectButton);

    GroupLayout selectModelPageLayout = new GroupLayout(this);
    this.setLayout(selectModelPageLayout);
    selectModelPageLayout.setHorizontalGroup(selectModelPageLayout.createParallelGroup(
                GroupLayout.Alignment.LEADING)
                .addGroup(selectModelPageLayout.createSequentialGroup().addGroup(
                selectModelPageLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(modelInfoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(normalRadioButton).addComponent(manikinRadioButton).addComponent(roomRadioButton)
                .addGroup(selectModelPageLayout.createSequentialGroup().addContainerGap().addGroup(
                selectModelPageLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(infoLabel1).addComponent(infoLabel2))).addComponent(selectModelPnl,
                GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
    // Top to bottom: type prompt, the three radio buttons, file prompt, button panel, then the
    // info panel, which takes the extra height.
    selectModelPageLayout.setVerticalGroup(selectModelPageLayout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addGroup(selectModelPageLayout.createSequentialGroup().addContainerGap()
                .addComponent(infoLabel1).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(normalRadioButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(manikinRadioButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(roomRadioButton).addGap(18, 18, 18).addComponent(infoLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(selectModelPnl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12).addComponent(modelInfoPanel, GroupLayout.PREFERRED_SIZE, 124, Short.MAX_VALUE)
                .addContainerGap()));
  }

  private void selectButtonActionPerformed(ActionEvent evt) {
    // The chooser offers only the extensions PluggableLoader supports and starts in lastDir; a
    // null result is ignored by loadModel.
    final CustomFilter modelFileFilter = new CustomFilter(PluggableLoader.getSupportedExtensions());
    final File modelFile = FileFactory.getSourceFile(owner, BUNDLE.getString("OPEN MODEL"), lastDir, modelFileFilter);
    loadModel(modelFile);
  }

  /**
   * Null input does nothing. Otherwise the file is converted to VRML if needed, parsed, and
   * name-checked, and only then is the background load started and the page marked busy.
   */
  private void loadModel(File modelFile) {
    if (modelFile != null) {
      final Model model = new Model();
      final Map<String, Object> modelAttributes = new HashMap<String, Object>();
      File vrmlFile = modelFile;
      final File sourceDir = modelFile.getParentFile();

      // The extension test is case sensitive, so only a lowercase "wrl" extension skips
      // conversion.
      if (!FileUtils.getExtension(modelFile).equals("wrl")) {
        // Use Model Adjuster to convert model to VRML.

        // export to VRML
        try {
          // Create a temporary path based on timestamp:
          String tmppath = System.getProperty("java.io.tmpdir");
          if (tmppath == null) {
            System.err.println("UploadModelWizard: Failed to access temporary directory.");
          } else {
            // Backslashes are turned into the platform separator so the path can be extended with
            // File.separatorChar.
            tmppath = tmppath.replace('\\', File.separatorChar);
          }
          // A millisecond timestamp names a fresh directory for each conversion, so earlier
          // imports do not collide with this one.
          tmppath += File.separatorChar + "model_import_" + System.currentTimeMillis();

          // Create the temp directory so that VRML file can be provided
          // by Model Adjuster:
          File tmpFile = new File(tmppath);
          tmpFile.mkdirs();
          // deleteOnExit can only remove this directory if it is empty when the JVM exits.
          tmpFile.deleteOnExit();

          // Copy input model file to temporary directory so that resources
          // this file depends on (textures, etc.) can be found:
          FileUtils.copyFile(modelFile, new File(tmppath + File.separatorChar + modelFile.getName()));

          // Filepath to temporary VRML file provided for Model Adjuster:
          tmppath += File.separatorChar + FileUtils.getBaseName(modelFile) + ".wrl";
          // This names the target chair.wrl for an input of chair.obj, inside the temporary
          // directory; the importer creates the file, it does not exist yet.
          vrmlFile = new File(tmppath);
        } catch (IOException ioe) {
          System.err.println("UploadModelWizard: " + ioe.getMessage());
          ioe.printStackTrace();
          // After a failed copy the method returns once the dialog closes, and nothing is stored
          // in the wizard data.
          vrmlFile = null;
          JOptionPane.showMessageDialog(this,
                  "Disk write failed!:\n" + ioe.getMessage(), "FileSystemError",
                  JOptionPane.WARNING_MESSAGE);
        }
        if (vrmlFile == null) {
          return;
        }

        AdjustmentSettings settings = new AdjustmentSettings();
        // Leaves the model's origin where it is instead of moving it to the bottom centre.
        settings.centerOriginAtBottom.set(false);

        if (FileUtils.getExtension(modelFile).equals("ifc")) {

          // IFC file case using own loader and silent import:
          try {
            // The IFC loader class comes from PluggableLoader's registry and is built through its
            // no-argument constructor.
            final Loader loader = (Loader) PluggableLoader.getLoaderForExtension("ifc").loaderClass
                    .getDeclaredConstructor().newInstance();
            final Scene scene = loader.load(modelFile.toURI().toURL());
            // The loader reports failure by returning a Scene of type PluggableLoader.Error;
            // rethrowing it sends control to the catch below so the user sees the message.
            if (scene instanceof PluggableLoader.Error) {
              final PluggableLoader.Error error = (PluggableLoader.Error) scene;
              throw new RuntimeException(error.getDescription(), error.getException());
            }
            ModelImporter.importScene(owner, scene, vrmlFile, settings);
            // From here on, the parser, the name check and the uploaded URL all use the converted
            // VRML file.
            modelFile = vrmlFile;

            // Retrieve the texture archive and place next to model:
            if (loader instanceof IfcLoader) {
              IfcLoader ifc = (IfcLoader) loader;
              File texZip = ifc.getResourceZip();
              // replaceFirst takes a regular expression, where "." matches any character; for
              // house.wrl the archive is copied as house.zip beside it. Files.copy fails if that
              // file already exists, and the catch below reports that.
              if ((texZip != null) && texZip.exists()) {
                // copy texture archive to same path as model using VRML-version of the model's name:
                Files.copy(texZip.toPath(), Paths.get(modelFile.getParent(), modelFile.getName().replaceFirst(".wrl", ".zip")));
              }
            }
          } catch (Exception e) {
            // After a failed IFC conversion, modelFile still points at the original IFC file, and
            // the code goes on to parse that file.
            e.printStackTrace();
            JOptionPane.showMessageDialog(owner,
                    AdjustI18N.get("Failed_to_convert_model") + "\n" + e.getMessage());
          }

        } else {
          // Not IFC: silent import with adjustment.
          if (ModelImporter.importSilentWithAdjustment(owner, modelFile, vrmlFile, settings)) {
            modelFile = vrmlFile;
          }
        } // non-ifc
      }

    // Run VRMLParser:
    final VRMLParser parser = new VRMLParser();
    parser.readAndParseVRML(modelFile.getPath());
    final String[] texturePaths = parser.getTextureURLs();
    final String[] inlinePaths = parser.getInlineURLs();
    final String[] movieTexturePaths = parser.getMovieTextureURLs();
    final String[] externProtoPaths = parser.getExternProtoURLs();
    final String[] audioClipPaths = parser.getAudioClipURLs();
    // The five URL lists are joined in the order texture, inline, movie texture, extern proto,
    // audio clip; with lengths 2, 1, 0, 0, 1 the array holds 4 entries, copied at offsets 0, 2, 3,
    // 3 and 3.
    String[] allPaths =
            new String[texturePaths.length + inlinePaths.length + movieTexturePaths.length +
            externProtoPaths.length + audioClipPaths.length];
    int startPos = 0;
    System.arraycopy(texturePaths, 0, allPaths, startPos, texturePaths.length);
    startPos += texturePaths.length;
    System.arraycopy(inlinePaths, 0, allPaths, startPos, inlinePaths.length);
    startPos += inlinePaths.length;
    System.arraycopy(movieTexturePaths, 0, allPaths, startPos, movieTexturePaths.length);
    startPos += movieTexturePaths.length;
    System.arraycopy(externProtoPaths, 0, allPaths, startPos, externProtoPaths.length);
    startPos += externProtoPaths.length;
    System.arraycopy(audioClipPaths, 0, allPaths, startPos, audioClipPaths.length);

    // The model's own base name is checked first, then each referenced path; the first failing
    // name stops the load, and nothing is stored or marked busy.
    final String illegalFileName = hasModelGotValidFilepaths(modelFile.getPath(), allPaths);
    if (illegalFileName != null) {
      JOptionPane.showMessageDialog(owner, BUNDLE.getString("Illegal_filename:") + " " + illegalFileName + "\n" +
              BUNDLE.getString("Only_letters_([a-z],_[A-Z]),_numbers_([0-9]), _'_'(underscore)_and_'-'(minus)_are_allowed."),
              BUNDLE.getString("Illegal_Characters_in_Filename"),
              JOptionPane.ERROR_MESSAGE);
      return;
    }

    // Captured as a final local so the worker can use it; after conversion it is the path of the
    // temporary VRML file.
    final String modelUrl = modelFile.getPath();

      // Updated only after the name check passes, and always to the directory of the file the user
      // picked.
      lastDir = sourceDir;

      // Cannot do loading in EDT!
      class Worker extends SwingWorker {

        ModelInformation modelInformation;
        ImageIcon icon;
        String dateModified;
        /**
         * Holds its own copy of the file to load, which is the converted VRML file when conversion
         * succeeded.
         */
        File modelFile;

        public Worker(File modelFile) {
          this.modelFile = modelFile;
        }

        @Override
        public Object doInBackground() {
          // A shared ModelInformation instance is used; clearScene below releases the loaded scene
          // once its data has been read.
          modelInformation = ModelInformation.getInstance();
          boolean loaded = modelInformation.loadModel(modelFile);
          System.out.println("Model loaded OK: " + loaded);

          BufferedImage biconImage = modelInformation.getIconImage();
          // The wizard data keeps the image at full size; only the label gets the 96 by 96 scaled
          // copy.
          putWizardData(MODEL_ICON, biconImage);
          icon = new ImageIcon(biconImage.getScaledInstance(96, 96, Image.SCALE_SMOOTH));

          model.setModelURL(modelUrl);
          model.setType(modelType);
          model.setId(modelInformation.getModelName());
          model.setName(modelInformation.getModelName());
          putWizardData(MODEL, model);

          // done() casts the dimension, polygon and filesize entries to String, so these getters
          // must return strings or done() throws ClassCastException.
          modelAttributes.put("dimension",
                  modelInformation.getDimensions());
          modelAttributes.put("boundingbox", modelInformation.getBoundingBox());
          modelAttributes.put("polygon", modelInformation.getPolygonCount());
          modelAttributes.put("filesize", modelInformation.getFileSize());
          putWizardData(MODEL_ATTRIBUTES, modelAttributes);
          dateModified = modelInformation.getDateModified();
          // Free the loaded scene:
          modelInformation.clearScene();
          return null;
        }

        @Override
        public void done() {
          // The size warning appears before the labels are filled, and it does not stop the model
          // from being accepted.
          modelWarning = modelInformation.getModelDimensionsWarning();
          if (modelWarning != null) {
            JOptionPane.showMessageDialog(owner, modelWarning, BUNDLE.getString(
                    "MODEL SIZE WARNING"), JOptionPane.WARNING_MESSAGE);
          }

          iconLabel.setIcon(icon);
          dimensionsValueLabel.setText(UnitConverter.formatDimensionString((String) modelAttributes.get("dimension")));
          polygonsValueLabel.setText((String) modelAttributes.get("polygon"));
          fileSizeValueLabel.setText(getFormattedFileSize((String) modelAttributes.get("filesize")));
          dateValueLabel.setText(dateModified);

          // By now MODEL has been stored, so this clears the "please select a model" problem.
          validateContents(selectButton, this);
          setBusy(false);
        }
      }
      // done() is posted to the event thread and cannot run before this method returns, so
      // setBusy(true) below always comes before the worker's setBusy(false).
      new Worker(modelFile).execute();

      setBusy(true);
    }
  }

  /**
   * Returns the first base name, as given by FileUtils.getBaseName, that
   * TextUtils.checkLegalFileName rejects, starting with the model path and then each referenced
   * path in array order. It returns null when every name passes or when allPaths is null and the
   * model name is legal.
   */
  private String hasModelGotValidFilepaths(String modelPath, String[] allPaths) {
    String illegalName = null;
    String filePath = FileUtils.getBaseName(modelPath);
    if (!TextUtils.checkLegalFileName(filePath)) {
      illegalName = filePath;
    } else {
      if (allPaths != null) {
        for (String path : allPaths) {
          filePath = FileUtils.getBaseName(path);
          if (!TextUtils.checkLegalFileName(filePath)) {
            illegalName = filePath;
            return illegalName;
          } else {
            continue;
          }
        }
      }
    }
    return illegalName;
  }

  // Variables declaration - do not modify
  private ButtonGroup buttonGroup;
  private JLabel dateLabel;
  private JLabel dateValueLabel;
  private JLabel dimensionsLabel;
  private JLabel dimensionsValueLabel;
  private JLabel fileSizeLabel;
  private JLabel fileSizeValueLabel;
  private JLabel iconLabel;
  private JLabel infoLabel1;
  private JLabel infoLabel2;
  private JRadioButton manikinRadioButton;
  private JPanel modelInfoPanel;
  private JRadioButton normalRadioButton;
  private JLabel polygonsLabel;
  private JLabel polygonsValueLabel;
  private JRadioButton roomRadioButton;
  private JButton selectButton;
  private JPanel selectModelPnl;
  // End of variables declaration
}
