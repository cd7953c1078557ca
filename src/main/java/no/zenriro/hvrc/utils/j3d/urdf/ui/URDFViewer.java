/*
 * Main window of a standalone URDF viewer, with a 3D canvas in the centre, a joint pose panel on
 * the right, and a File menu that drives all work. Menu actions fill three pieces of shared state:
 * the chosen URDF file, a map from package name to folder, and a list of mesh formats to turn from
 * Y-up to Z-up. loadModel hands this state to a new URDFLoader on each load. It then shows the
 * scene and gives its named nodes and the parsed robot to the pose panel.
 */
package no.zenriro.hvrc.utils.j3d.urdf.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import no.zenriro.hvrc.utils.file.FileFactory;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.urdf.URDFLoader;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;

public class URDFViewer extends JFrame {

  private final ObjectViewer objViewer;
  private final RobotPosePanel posePnl;

  /**
   * Stays null until a file is chosen; loadModel does nothing while it is null.
   */
  private File urdfFile;
  /**
   * Maps a package name to its chosen file; each load passes every entry to the loader as a Path.
   */
  private final Map<String, File> packageMap = new HashMap<>();
  private final List<String> meshYUpToZUp = new ArrayList<>();

  public URDFViewer() throws HeadlessException {
    objViewer = new ObjectViewer();
    this.getContentPane().add(objViewer.canvas3D, BorderLayout.CENTER);
    posePnl = new RobotPosePanel();
    posePnl.setPreferredSize(new Dimension(600, 1200));
    this.getContentPane().add(posePnl, BorderLayout.EAST);
    JMenuBar menuBar = new JMenuBar();
    JMenu fileMenu = new JMenu("File");
    JMenuItem jmi = new JMenuItem("Select URDF-file");
    jmi.addActionListener((ActionEvent e) -> {
      selectURDFFile();
    });
    fileMenu.add(jmi);
    jmi = new JMenuItem("Add Package");
    jmi.addActionListener((ActionEvent e) -> {
      addPackage();
    });
    fileMenu.add(jmi);
    jmi = new JMenuItem("Configure");
    jmi.addActionListener((ActionEvent e) -> {
      // Example: 'dae stl' becomes two entries, while Cancel returns null and leaves the list
      // unchanged.
      String YUpToZUpExList = JOptionPane.showInputDialog(this, "Mesh format Y-up to Z-up (separated by spaces - .e.g. 'dae stl' or empty string to clear)");

      if (YUpToZUpExList != null) {
        meshYUpToZUp.clear();
        for (String entry : YUpToZUpExList.split(" ")) {
          meshYUpToZUp.add(entry);
        }
      }
    });
    fileMenu.add(jmi);
    jmi = new JMenuItem("Load URDF");
    jmi.addActionListener((ActionEvent e) -> {
      loadModel();
    });
    fileMenu.add(jmi);
    jmi = new JMenuItem("Clear");
    jmi.addActionListener((ActionEvent e) -> {
      // Resets every input and shows an empty branch group, so the next load needs a file chosen
      // again.
      urdfFile = null;
      packageMap.clear();
      meshYUpToZUp.clear();
      objViewer.set(SGUtils.createBranchGroup());
      posePnl.clear();
    });
    fileMenu.add(jmi);
    jmi = new JMenuItem("Exit");
    jmi.addActionListener((ActionEvent e) -> {
      System.exit(0);
    });
    fileMenu.add(jmi);
    menuBar.add(fileMenu);
    this.setJMenuBar(menuBar);
    this.setTitle("URDF Viewer");
    this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    this.setSize(1600, 1200);
    this.setVisible(true);
  }

  private void selectURDFFile() {
    urdfFile = FileFactory.getSourceFile(this, "Select URDF-file", new File("c:/temp"), new FileNameExtensionFilter("URDF Models", "urdf"));
  }

  private void addPackage() {
    File file = FileFactory.getSourceFile(this, "Select Package-file", urdfFile, null, new FileNameExtensionFilter("URDF Models", "urdf"), true);
    String packageName = JOptionPane.showInputDialog(this, "Please enter package name");

    // Both a file and a name are needed, so cancelling either adds nothing, and reusing a name
    // replaces its file.
    if ((file != null) && (packageName != null)) {
      packageMap.put(packageName, file);
    }
  }

  private void loadModel() {
    if (urdfFile == null) {
      return;
    }

    URDFLoader loader = new URDFLoader();
    // Settings are copied into a fresh loader each time, so changes made since the last load take
    // effect on the next one.
    meshYUpToZUp.forEach((entry) -> {
      loader.addMeshFormatYUpToZUp(entry);
    });
    packageMap.forEach((k, v) -> {
      loader.addPackage(k, v.toPath());
    });

    try {
      // A fresh group is built and shown even when load returns null, which leaves an empty view
      // and an empty pose panel.
      BranchGroup bg = SGUtils.createBranchGroup();
      Scene scene = loader.load(urdfFile.toURI().toURL());
      if (scene != null) {
        bg.addChild(scene.getSceneGroup());
      }
      objViewer.set(bg);
      // The pose panel is cleared before setModel because setModel only appends rows.
      posePnl.clear();
      if (scene != null) {
        posePnl.setModel(loader.getRobotElement(), scene.getNamedObjects());
      }
    } catch (MalformedURLException | FileNotFoundException | IncorrectFormatException | ParsingErrorException ex) {
      // Only these four exceptions are caught; they are logged, and the previous view stays
      // because set is never reached.
      Logger.getLogger(URDFLoader.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public static void main(String[] args) {
    SwingUtilities.invokeLater(() -> {
      new URDFViewer();
    });
  }

}
