/*
 * Exports and saves the live layout scene in several forms. A layout package is built by posting
 * XML to a server script and storing the reply; VRML, COLLADA, USD, OGRE and world files are
 * written locally; layout XML is either written to disk or kept in memory. Interactive exports
 * pick a file with chooseFile, may create a folder named after it, confirm overwriting, then work
 * inside a SwingWorker while a ProgressMonitor is shown until finished() hides it. The scene
 * exporters temporarily hide visualisations, detach snap boxes, disable lights and move object
 * roots, then put each back after writing. Saves bound for the server first upload locally added
 * assets and rewrite object properties from local to server URLs.
 */
package no.zenriro.hvrc.create.layouttool.layout.io.modelsaver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.create.layouttool.application.model.PropertyReference;
import no.zenriro.hvrc.create.layouttool.application.model.TransformComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObjectWriter;
import no.zenriro.hvrc.create.layouttool.layout.io.LocalAssetHandler;
import no.zenriro.hvrc.create.layouttool.layout.io.world.WorldExport;
import no.zenriro.hvrc.create.layouttool.layout.manikin.ManikinComponent;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.layout.snapobjects.SnapBoxComponent;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.layouttool.undo.xml.Change;
import no.zenriro.hvrc.create.layouttool.viewer.viewmanagement.ViewpointComponent;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POViewpoint;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.create.util.viewer.snapobject.SnapBox;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.annotation.io.AnnotationIO;
import no.zenriro.hvrc.utils.file.CustomFilter;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.adjust.AdjustableModel;
import no.zenriro.hvrc.utils.j3d.adjust.AdjustmentSettings;
import no.zenriro.hvrc.utils.j3d.collada.ColladaExporter;
import no.zenriro.hvrc.utils.j3d.hud.ViewData;
import no.zenriro.hvrc.utils.j3d.lights.LightEnableListener;
import no.zenriro.hvrc.utils.j3d.ogreexport.OgreExporter;
import no.zenriro.hvrc.utils.j3d.usd.UsdExporter;
import no.zenriro.hvrc.utils.j3d.vrmlexport.TextureWriterUser;
import no.zenriro.hvrc.utils.j3d.vrmlexport.VrmlTools;
import no.zenriro.hvrc.utils.progress.ProgressMonitor;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.utils.util.TextUtils;
import no.zenriro.hvrc.utils.xml.XMLAttribute;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.SharedGroup;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.scenegraph.io.SceneGraphIO;

/**
 * Handles layout IO: exporting Layout Data Packages, VRML, COLLADA, USD, OGRE
 * and world files, and saving Layouts as XML.
 */
public class LayoutSaverHandler implements LightEnableListener {

  /**
   * FINE messages trace each step of every export, so raising this logger's level shows where an
   * export stopped.
   */
  private static final Logger log = Logger.getLogger(LayoutSaverHandler.class.getName());

  /**
   * Updated by switchLightOn through the LightEnableListener callback.
   */
  private boolean lightsOn = true;
  /**
   * Filled by the worker in saveXMLFile and read by getXMLContent; it stays null until the first
   * such worker has finished construct.
   */
  private StringBuilder xmlFileContent;

  /**
   * Per handler instance, so the old-server warning appears at most once for each
   * LayoutSaverHandler, however often assets are saved.
   */
  private boolean shownOldServerVersionDialog = false;

  private static Pattern mbtPattern = Pattern.compile(".*/CREATE/items/.*");
  private static Pattern pdPattern = Pattern.compile(".*/CREATE/projects/.*/documents/.*");

  /**
   * Values written into the "attr" attribute of url elements in exportUrlList; getServerAttribute
   * picks between them.
   */
  private static final String mbt = "mbt";
  private static final String pd = "pd";


  /** Export a Layout Data Package.
   */
  public void exportLayoutPackage(final JFrame frame, final Project project, final Layout layout,
                                  final SceneController sceneController, final LocalAssetHandler localAssetHandler) {
    log.log(Level.FINE, "Export Layout {0}, Project {1}", new Object[]{layout, project});

    String progressTitle = LayoutToolI18N.getString("Exporting");
    final ProgressMonitor progress = new ProgressMonitor(frame, progressTitle);

    final String extension = "lp";
    final CustomFilter filter = new CustomFilter(extension);
    filter.setDescription(LayoutToolI18N.getString("Layout_Data_Package"));
    // Null when the user cancels; otherwise the file carries the "lp" extension because chooseFile
    // forces it.
    final File f = chooseFile(frame, filter, extension, getSuggestedFileName());
    if (f != null) {
      // The package goes straight to the chosen path, with no folder of its own, unlike the VRML,
      // COLLADA, USD and OGRE exports.
      if (overwriteFile(f, frame)) {
        SwingWorker sw = new SwingWorker()
        {
          public Object construct()
          {
            // The progress text is the layout id rather than a percentage.
            progress.setProgress(layout.getId());
            FileOutputStream fos = null;
            try {
              // Add any docs that haven't already been added to the server and
              // update references.
              addLocalAssetsToServer(project, sceneController, localAssetHandler);

              // A failed annotation upload only shows a dialog; the package export still goes on.
              addAnnotationsToServer();

              // The body is the urlList element followed directly by the complete layout document,
              // its XML declaration included, so the server script gets both in one post.
              String layoutXML = layoutToXml(project, layout);
              String message = exportUrlList() + layoutXML;
              log.log(Level.FINE, "Layout (including export url list):\n{0}", message);
              // The script path is appended to Server.getHost(), so the host string must end with
              // a slash.
              URL postUrl = URI.create(Server.getHost() + "CREATEscripts/projectdb/zipLayoutPackage.pl").toURL();
              URLConnection conn = postUrl.openConnection();
              // doOutput is required before getOutputStream can be used, turning the request into
              // a POST; doInput lets the zipped reply be read afterwards.
              conn.setDoOutput(true);
              conn.setDoInput(true);
              // Tell the web server the content type
              conn.setRequestProperty( "content-type", "binary/data" );
              // The writer is closed at the end of this block, completing the request body before
              // getInputStream is asked for the reply.
              try (OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(),
                                                                      TextUtils.getDefaultCharset())) {
                StringBuilder sb = new StringBuilder(message);
                log.log(Level.FINE, "Exporting Layout through server");
                writer.write(sb.toString());
              }

              //
              // read the input stream as binary data until end
              // and write it to the local file
              //
              try (final InputStream reply = conn.getInputStream()) {
              // The local file is opened only once the reply stream is open, so a failed request
              // leaves any existing file untouched.
              fos = new FileOutputStream(f);

              byte[] buffer = new byte[8192];
              int read = 0;

              log.log(Level.FINE, "Writing exported Layout to file");
              // Copies the reply in 8 KB chunks until read returns -1 at end of stream.
              while ( (read = reply.read(buffer)) > 0 ) {
                fos.write(buffer, 0, read);
              }
              }
              log.log(Level.FINE, "Layout exported successfully");
            } catch (IOException e) {
              log.log(Level.SEVERE, "Could not export Layout");
              log.log(Level.SEVERE, e.toString(), e);
              // show error dialog
              exportFailedDialog(frame);
            } finally {
              // fos is opened outside a try-with-resources, so it is closed here whether or not
              // copying succeeded.
              if (fos != null) {
                try {
                  fos.close();
                } catch (IOException e) {
                  log.log(Level.SEVERE, e.toString(), e);
                }
              }
            }
            return true;
          }

          // Runs after construct, success or not, and hides the progress monitor shown by the
          // caller.
          public void finished() {
            progress.setVisible(false);
          }

          /**
           * Adds all annotations as TemporaryAnnotations to the server
           */
          private void addAnnotationsToServer() {
            log.log(Level.FINE, "Add Annotations to server");
            // Servers that fail the "3.3" check skip the upload with only a warning logged, no
            // dialog.
            if (!isAnnotationsSupportedByServer()) {
              log.log(Level.WARNING, "Annotations are not supported by server");
              return;
            }
            // Every annotation in the shared AnnotationList is sent, not just those in this
            // layout.
            String xml = AnnotationIO.toXML(AnnotationList.getInstance().getAnnotations());
            log.log(Level.FINE, "{0}", xml);
            URL url;
            try {
              url = URI.create(Server.getHost() + "CREATEscripts/projectdb/setTemporaryAnnotationFile.pl").toURL();
            } catch (MalformedURLException e) {
              log.log(Level.SEVERE, e.toString(), e);
              showAnnotationFailDialog();
              return;
            }
            // transferText reports its outcome as an int code; only 1 counts as success, any other
            // value shows the failure dialog.
            int code = HttpUtils.transferText(url, xml);
            if (code != 1) {
              log.log(Level.WARNING, "Failed to add Annotations");
              showAnnotationFailDialog();
            } else {
              log.log(Level.FINE, "Annotations added successfully");
            }
          }

          private void showAnnotationFailDialog() {
            JOptionPane.showMessageDialog(frame,
              LayoutToolI18N.getString("Failed_to_export_annotations"),
              LayoutToolI18N.getString("Annotation_Error"),
              JOptionPane.ERROR_MESSAGE);
          }
        };
        // The worker is started before the monitor is made visible; finished() hides it again.
        sw.start();
        progress.setVisible(true);
      }
    } else {
      log.log(Level.FINE, "Export cancelled by user");
    }

  }


  /**
   * Same check as in addLocalAssetsToServer but with "3.3" instead of "3.2".
   */
  private boolean isAnnotationsSupportedByServer() {
   return Server.checkServerVersion("3.3");
  }

  /**
   * Get all nodes in by type.
   *
   * @param node The node to search from.
   * @param c The nodes' class, e.g. Shape3D.class
   */
  public static Object[] getNodesByType( Node node, Class c) {
    ArrayList<Node> l = new ArrayList<>();
    traverseInorder(node, l);
    Node n;

    ArrayList<Node> type = new ArrayList<>();
    for (int i=0; i < l.size(); i++) {
      n = l.get(i);

      if (c.isInstance(n)) type.add(n);
    }
    return type.toArray( new Object[type.size()] );
  }

  /**
   * Follows every child, ignoring any saveChildren flag.
   */
  public static void traverseInorder(Node root, ArrayList<Node> al) {
    traverseInorder(root, al, false);
  }

  /**
   * The root is added before its children, giving a depth-first pre-order list; root must not be
   * null.
   */
  public static void traverseInorder(Node root, ArrayList<Node> al, boolean checkSaveChildren) {
    al.add(root);
    if (root instanceof Group) {
      boolean traverse = true;
      // Only when checkSaveChildren is set does a SceneGraphIO group that returns false from
      // saveChildren stay in the list while its children are left out.
      if (checkSaveChildren && root instanceof SceneGraphIO) {
        traverse = ((SceneGraphIO)root).saveChildren();
      }
      if (traverse) {
        // traverse down the tree
        Group g = (Group)root;
        for (int i = 0; i < g.numChildren(); i++) {
          traverseInorder(g.getChild(i), al, checkSaveChildren);
        }
      }
    } else if (root instanceof Link) {
      // A Link is followed into its SharedGroup, so a shared subgraph reached through two links
      // appears twice in the list.
      Link l = (Link)root;
      SharedGroup sharedGroup = l.getSharedGroup();
      if (sharedGroup != null) {
        traverseInorder(sharedGroup, al, checkSaveChildren);
      }
    }
  }


  /**
   * Adds any local assets (as collected by LocalAssetHandler) to the
   * server. If the server does not support the addition of local files (old
   * server version), then a warning is logged and shown once; assets will not
   * be added.
   *
   * <p>References to the local assets are updated.
   * */
  private void addLocalAssetsToServer(final Project project, final SceneController sceneController,
                                      final LocalAssetHandler localAssetHandler) {
    // Called from worker threads in exportLayoutPackage and saveXMLFile before the layout XML is
    // built, so the XML already holds server URLs.
    log.log(Level.FINE, "Add local assets to server for Project {0}", project);

    // Nothing pending means no version check and no dialog at all.
    if (!localAssetHandler.hasPendingFiles()) {
      log.log(Level.FINE, "No local assets to add");
      return;
    }
    // When the "3.2" check fails, pending assets stay local and their references keep local URLs.
    if (!Server.checkServerVersion("3.2")) {
      log.log(Level.WARNING, "Old server version, does not support locally added assets.");
      if (!shownOldServerVersionDialog) {
        shownOldServerVersionDialog = true;
        JOptionPane.showMessageDialog(null, LayoutToolI18N.getString("Server_does_not_support_locally_added_assets"),
                                      LayoutToolI18N.getString("Warning"), JOptionPane.WARNING_MESSAGE);
      }
      return;
    }
    // The project's toString is appended as the query string of the upload script.
    String uploadLink = Server.getHost() + "CREATEscripts/projectdb/addDocuments.pl?" + project.toString();

    try {
      List<File> files = localAssetHandler.getFilesToUpload();

      log.log(Level.FINE, "Number of files to add to server: {0}", files.size());
      List<TransformObject> changed = new ArrayList<>();
      // Caches, per component class named by a reference, the objects carrying that component, so
      // each class is looked up once; updateWeakReference later reads the same lists.
      Map<Class, List<TransformObject>> map = new HashMap<>();
      // At this point some files might have already been uploaded and added to server.
      // Sort out files needing upload and that have been added beforehand.
      List<File> zipFiles = new ArrayList<>();
      List<File> alreadyAdded = new ArrayList<>();
      for (File file : files) {
        boolean found = false;
        // The archive-scheme form of the file's URI, which is the value a property holds while the
        // asset is still local.
        String archiveURL = AddToSceneFactory.archiveLoader.toScheme(file.toURI().toASCIIString());
        List<PropertyReference> list = localAssetHandler.getReferences(file);
        for(PropertyReference ref : list){
          if(!map.containsKey(ref.theClass)){
            map.put(ref.theClass,AddToSceneFactory.getObjsWithComponent(ref.theClass));
          }
          // found is ORed over all references, so one object still holding the local URL is enough
          // to keep the file.
          found |= doesReferenceExist(map.get(ref.theClass),ref,archiveURL);
        }
        // Files no object refers to any more are neither uploaded nor remapped.
        if (!found) {
          continue;
        }
        // A file with a server mapping from an earlier upload is not sent again; only references
        // are rewritten.
        if (localAssetHandler.hasServerMapping(file)) {
          alreadyAdded.add(file);
        } else {
          // MODEL, IMAGE, FILE and NONE all go into the one zip; a file with any other type is
          // skipped.
          LocalAssetHandler.AssetType type = localAssetHandler.getMeta(file);
          if (type.equals(LocalAssetHandler.AssetType.MODEL)) {
            zipFiles.add(file);
          } else if (type.equals(LocalAssetHandler.AssetType.IMAGE) ||
                     type.equals(LocalAssetHandler.AssetType.FILE) ||
                     type.equals(LocalAssetHandler.AssetType.NONE)) {
            // add none types as "files"
            zipFiles.add(file);
          }
        }
      }
      //
      // update references for files already added
      //
      log.log(Level.FINE, "Updating references for files that have already been added to the server ({0} files)",
              alreadyAdded.size());
      // For each earlier upload, updateReference rewrites the recorded object and
      // updateWeakReference any other object still holding the same local URL.
      for (File file : alreadyAdded) {
        String serverUrl = localAssetHandler.getServerMapping(file);
        String localUrl  = AddToSceneFactory.archiveLoader.toScheme(file.toURI().toASCIIString());
        for(PropertyReference ref: localAssetHandler.getReferences(file)){
          updateReference(ref, serverUrl, localUrl,changed);
          updateWeakReference(map.get(ref.theClass),ref,serverUrl,localUrl,changed);
        }
      }
      //
      // add all other files
      //
      if (!zipFiles.isEmpty()) {
        log.log(Level.FINE, "Zipping other files ({0} files", zipFiles.size());
        // All remaining files travel in one zip and one request.
        File otherFilesZip = localAssetHandler.createZip(zipFiles.toArray(new File[zipFiles.size()]));
        URL uploadReference = URI.create(uploadLink).toURL();
        log.log(Level.FINE, "Sending other files zip file to server");
        // The server answers with one URL per file, and the i-th answer is taken to belong to
        // zipFiles entry i, so the order of zipFiles must match the order inside the zip.
        String[] addedFiles = HttpUtils.transferBinaryFileWithMultipleResults(uploadReference,otherFilesZip);
        log.log(Level.FINE, "Result from server contains {0} files", addedFiles.length);
        // With a mismatched count nothing is remapped and no mapping is stored, so the same files
        // count as pending and are sent again on the next save.
        if (addedFiles.length == zipFiles.size()) {
          log.log(Level.FINE, "Number of files returned from server is ok. Updating all associated references for objects.");
          for (int i=0; i < zipFiles.size(); i++) {
            File file = zipFiles.get(i);
            String localUrl = AddToSceneFactory.archiveLoader.toScheme(file.toURI().toASCIIString());

            String serverUrl = AddToSceneFactory.archiveLoader.toScheme(addedFiles[i]);
            // Storing the mapping moves the file into the alreadyAdded branch on later saves;
            // cacheLocal pairs the server URL with the local copy.
            localAssetHandler.addServerMapping(file, serverUrl);
            localAssetHandler.cacheLocal(serverUrl, file);

            for(PropertyReference ref : localAssetHandler.getReferences(file)){
              updateReference(ref,serverUrl,localUrl,changed);
              updateWeakReference(map.get(ref.theClass),ref,serverUrl,localUrl,changed);
            }
          }
        } else {
          log.log(Level.WARNING, "Number of files returned from server ({0}) does not match number sent to server ({1}).",
                  new Object[]{addedFiles.length, zipFiles.size()});
        }

        log.log(Level.FINE, "Deleting local temporary zip file for other files");
        // The temporary zip is deleted whether or not the counts matched.
        FileUtils.delete(otherFilesZip);
      }
      if (!changed.isEmpty()) {
        // All objects whose properties were rewritten are passed to the scene controller as one
        // change set labelled with the upload text.
        sceneController.setChangedObjects(Change.get(changed,false,false),LayoutToolI18N.getString("Upload_Images_To_Server"));
      }
      log.log(Level.FINE, "Finished adding local assets to server");
    } catch (Exception e) {
      log.log(Level.SEVERE, e.toString(), e);
    }
  }

  /**
   * Returns true if any of the objects has a component property of the
   * reference set to archiveName.
   */
  boolean doesReferenceExist(List<TransformObject> list, PropertyReference ref, String archiveName){
    // Returns true if any component of class ref.theClass on any object in list has property
    // ref.propertyName equal to archiveName. The break leaves only the component loop, and the
    // remaining objects are still scanned without changing the result.
    boolean found = false;
    for (Iterator propIt = list.iterator(); propIt.hasNext(); ) {
      TransformObject to = (TransformObject) propIt.next();
      List<? extends LTComponent> set = to.getComponents(ref.theClass);
      for(LTComponent c : set){
        Property prop  = c.getProperty(ref.propertyName);
        if(prop != null && prop.get().equals(archiveName)){
          found |= true;
          break;
        }
      }
    }
    return found;
  }

  /**
   * Touches only the object the reference points to; every matching component property equal to
   * archiveName is force-set to serverName, and the object is added to changed once.
   */
  boolean updateReference(PropertyReference ref, String serverName, String archiveName, List<TransformObject> changed){
    boolean found = false;
    TransformObject to = ref.getTransformObject();
    if(to != null){
      List<? extends LTComponent> set = to.getComponents(ref.theClass);
      for(LTComponent c : set){
        Property prop  = c.getProperty(ref.propertyName);
        if(prop != null && prop.get().equals(archiveName)){
          found |= true;
          prop.forceSet(serverName);
          if(!changed.contains(to)){
            changed.add(to);
          }
        }
      }
    }
    return found;
  }

  /**
   * Covers objects holding the same local URL without being the recorded reference, such as
   * copies; the object with ref.uuid is skipped because updateReference already handled it. list
   * must be non-null, which the classification loop ensures for every class it met.
   */
  void updateWeakReference(List<TransformObject> list, PropertyReference ref, String serverUrl, String localUrl, List<TransformObject> changed){
    for (Iterator<TransformObject> propIt = list.iterator(); propIt.hasNext(); ) {
      TransformObject to = propIt.next();
      if(!to.getUUID().equals(ref.uuid)){
        List<? extends LTComponent> set = to.getComponents(ref.theClass);
        for(LTComponent c : set){
          Property prop  = c.getProperty(ref.propertyName);
          if(prop != null && prop.get().equals(localUrl)){
            prop.forceSet(serverUrl);
            if(!changed.contains(to)){
              changed.add(to);
            }
          }
        }
      }
    }
  }

  /**
   * Gets a file name based on the current Layout.
   *
   * <p>Returns the id of the current Layout if it has a history, otherwise
   * an empty String.
   *
   * @return  the filename based on the current Layout
   */
  private static String getSuggestedFileName() {
    // Reads the globally current project and layout, not the ones passed to the export methods.
    ProjectDatabase manager = ProjectDatabase.getInstance();
    Project project = manager.getCurrentProject();
    Layout layout = project.getCurrentLayout();
    // A layout with an empty history, or no current layout, gives "", and chooseFile then
    // preselects nothing.
    if (layout != null && !layout.getHistory().isEmpty()) {
      return layout.getId();
    } else {
      String projectString = "";
      return projectString;
    }
  }

  /**
   *
   * Tries to create a dir with the same name as the chosen file minus its extension.
   *
   * @return the new dir. Returns the parent dir of the chosen file if the new dir could not be created.
   *
   * e.g. if the name is "name.xml" then it will try to create a
   * dir called "name".
   */
  private static File createDir(File chosenFile, String extension) {
    // Strips "." plus the extension if present: for "/x/name.xml" with "xml", 11 - 3 - 1 = 7
    // characters remain, giving "/x/name".
    String path = chosenFile.getPath();
    if (path.endsWith("." + extension)) {
      path = path.substring(0, path.length() - extension.length() - 1);
    }
    File file = new File(path);

    // An existing path is returned as is, without checking that it is a directory.
    if (!file.exists()) {
      boolean madeDir = false;

      // create the new dir and return it
      try {
        madeDir = file.mkdir();
      } catch (Exception e) {
        log.log(Level.SEVERE, e.toString(), e);
      } finally {
        // When mkdir fails or throws, the chosen file's own folder is used instead.
        if (!madeDir) file = chosenFile.getParentFile(); // return parent of old file
      }
    }
    return file;
  }

  /**
   *
   * Creates a dir to store files in.
   *
   * Asks user if model with name exists.
   *
   * @return the new file or null
   *
   */
  private static File createFileInDir(File f, String extension, JFrame frame) {
    if (f != null) {
      // For "/x/name.xml" the result is "/x/name/name.xml"; a null input, meaning the user
      // cancelled, passes straight through as null.
      File dir = createDir(f, extension);
      f = new File(dir, f.getName());

      // The folder is created before this question, so answering no leaves it in place while
      // returning null.
      if (!overwriteFile(f, frame)) f = null;
    }
    return f;
  }

  /**
   *
   * Asks user and returns true if it is ok to overwrite file f.
   *
   */
  private static boolean overwriteFile(File f, JFrame frame) {
    // check if file exists
    if (f != null && !f.exists()) {
      // A path that does not exist needs no question.
      return true;
    }

    String text = LayoutToolI18N.getString("A_model_with_the_same_name_already_exists_in_this_folder.")+
      "\n"+LayoutToolI18N.getString("Do_you_want_to_overwrite_the_existing_model?");
    String title = LayoutToolI18N.getString("Model_exists");
    // Any answer other than Yes, including closing the dialog, counts as no.
    int r = JOptionPane.showConfirmDialog(frame, text, title, JOptionPane.YES_NO_OPTION);
    return r == JOptionPane.YES_OPTION;
  }

  /**
   * Exports the 3d scene as a VRML file.
   */
  public static void exportVrml(final JFrame frame, boolean exportSnapBoxes, boolean exportLights) {
    log.log(Level.FINE, "Export VRML");
    log.log(Level.FINE, "exportSnapBoxes = {0}, exportLights = {1}", new Object[]{ exportSnapBoxes, exportLights });
    String extension = "wrl";
    CustomFilter filter = new CustomFilter(extension);
    filter.setDescription(LayoutToolI18N.getString("VRML_files"));
    final File chosenFile = chooseFile(frame, filter, extension, getSuggestedFileName());
    // The file ends up in a folder named after it, so textures written next to it stay together.
    final File f = createFileInDir(chosenFile, extension, frame);

    if (f != null) {
      log.log(Level.FINE, "Export to {0}", f);
      String progressTitle = LayoutToolI18N.getString("Exporting")+" "+LayoutToolI18N.getString("VRML");
      final ProgressMonitor progress = new ProgressMonitor(frame, progressTitle);
      SwingWorker sw = new SwingWorker()
      {
        public Object construct()
        {
          progress.setProgress("...");

          // VRML export always covers the whole room, not a selection.
          TransformObject root = AddToSceneFactory.getRoomTO();
          BranchGroup rootBG = AddToSceneFactory.getSceneRoot();

          // make visualisations invisible
          setVisualisationsVisible(root, false);

          // Null when snap boxes are kept; addSnapBoxes runs under the same condition, so null
          // never reaches it.
          List<Pair<Group, SnapBox>> removedSnapBoxes = null;
          if (!exportSnapBoxes) {
            removedSnapBoxes = removeSnapBoxes(root);
          }

          // viewpoint rotation groups mapped to the names of their objects
          Map<Object, String> imageUrlMap = new HashMap<>();
          // Maps each POViewpoint's rotation group to its object's name; the keys also serve as
          // the list of viewpoint groups below.
          AddToSceneFactory.getObjsWithComponent(ViewpointComponent.class)
            .stream()
            .forEach((objs) -> objs.getComponents(ParametricObjectComponent.class)
              .stream()
              .filter((pco) -> pco.getParametricObject() instanceof POViewpoint)
              .forEach((ci) -> {
                POViewpoint pv = (POViewpoint)ci.getParametricObject();
                imageUrlMap.put(pv.getRotationGroup(), objs.getName());
                log.log(Level.FINE, "Viewpoint: {0}", objs);
              }));

          // Only keys that are TransformGroups are passed on as viewpoint transforms.
          List<TransformGroup> transformGroups = imageUrlMap.keySet()
            .stream()
            .filter((o) -> o instanceof TransformGroup)
            .map((o) -> {
              return (TransformGroup)o;
            })
            .collect(Collectors.toList());

          // Recorded so lights are switched back on only if they were on before the export.
          boolean lightsAreTurnedOn = AddToSceneFactory.isLightsEnabled();

          // turn off lights if they shall be skipped
          if (!exportLights && lightsAreTurnedOn) {
            AddToSceneFactory.setLightsEnabled(false);
          }

          HashMap<Node, String> defUseMappings = new HashMap<>();
          HashMap<Object, String> namedObjects = new HashMap<>();
          // Only visible objects and their visible descendants get names, as getMappings stops at
          // hidden ones.
          getMappings(root, defUseMappings, namedObjects);
          // write vrml file

          TextureWriterUser user = new TextureWriterUser(f.getParentFile(), new HashMap<String, Object>());
          user.setNamedObjects(namedObjects);
          // Built with the DEF/USE names so a shared model root can be written once and referenced
          // afterwards.
          VrmlTools vrmlExport = new VrmlTools(user, false, false, true);
          vrmlExport.setDefUseMappings(defUseMappings);
          // The whole file is produced in memory first, so the scene can be restored before
          // anything touches the disk.
          String text = vrmlExport.toVRML97(rootBG, transformGroups.toArray(new TransformGroup[transformGroups.size()]), imageUrlMap);

          // turn lights back on
          if (!exportLights && lightsAreTurnedOn) {
            AddToSceneFactory.setLightsEnabled(true);
          }

          // add snapBoxes back
          if (!exportSnapBoxes) {
            addSnapBoxes(removedSnapBoxes);
          }

          // make visualisations visible
          setVisualisationsVisible(root, true);

          // write vrml-file to disk
          try {
            // Written as UTF-8; a failure shows the error dialog, yet the log below still reports
            // the export as finished.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
            out.write(text);
            out.close();
          } catch (Exception e) {
            log.log(Level.SEVERE, "Export failed");
            log.log(Level.SEVERE, e.toString(), e);
            exportFailedDialog(frame);
          }
          log.log(Level.FINE, "Finished VRML export to {0}", f);
          return true;
        }

        public void finished() {
          progress.setVisible(false);
        }
      };
      sw.start();
      progress.setVisible(true);
    } else {
      log.log(Level.FINE, "Export cancelled by user");
    }
  }

  /**
   * Exports a selected objects in Collada format
   */
  public static void exportCollada(final JFrame frame,
                                   final ViewData viewData,
                                   final List<TransformObject> transformObjectsToExport,
                                   boolean exportSnapBoxes,
                                   boolean exportLights,
                                   boolean exportViewpoints,
                                   boolean exportManikins,
                                   boolean placeRootAtZero,
                                   boolean resetRootRotation,
                                   boolean exportMitsuba,
                                   Optional<File> file) {

    log.log(Level.FINE, "Export COLLADA");
    log.log(Level.FINE, "exportSnapBoxes = {0}, exportLights = {1}, exportViewpoints = {2}", new Object[]{exportSnapBoxes, exportLights, exportViewpoints});

    // A given file skips the chooser, the extra folder and the overwrite question.
    File f = null;
    if (file.isPresent()) {
      f = file.get();
    } else {
      final String extension = "dae";
      final CustomFilter filter = new CustomFilter(extension);
      filter.setDescription(LayoutToolI18N.getString("COLLADA_files"));
      final File chosenFile = chooseFile(frame, filter, extension, getSuggestedFileName());
      f = createFileInDir(chosenFile, extension, frame);
    }

    if (f != null) {
      log.log(Level.FINE, "Export to {0}", f);
      String progressTitle = LayoutToolI18N.getString("Exporting") + " " + LayoutToolI18N.getString("COLLADA");
      final ProgressMonitor progress = new ProgressMonitor(frame, progressTitle);
      final File file1 = f;
      SwingWorker sw = new SwingWorker() {

        @Override
        public Object construct() {
          progress.setProgress("...");

          // make visualisations invisible
          transformObjectsToExport.stream()
            .forEach((to) -> LayoutSaverHandler.setVisualisationsVisible(to, false));

          // Snap boxes are collected per selected object into one list so that a single
          // addSnapBoxes call can restore them.
          List<Pair<Group, SnapBox>> removedSnapBoxes = null;
          if (!exportSnapBoxes) {
            // hide all snapboxes
            removedSnapBoxes = new ArrayList();
            for (TransformObject to : transformObjectsToExport)
              removedSnapBoxes.addAll(removeSnapBoxes(to));
          }

          Map<Node, String> viewpointMappings = new HashMap<>();

          // Every exported viewpoint maps to the same projConf instance, holding znear and zfar
          // from viewData's front and back values.
          Map<String, Map<String, Double>> viewpointProjConf = new HashMap<>();

          Map<String, Double> projConf = new HashMap<>();
          projConf.put("znear", viewData.front);
          projConf.put("zfar", viewData.back);

          // Keeps each viewpoint's original pair (object visible, visualisation visible) for the
          // restore step.
          Map<TransformObject, Pair<Boolean, Boolean>> vps = new HashMap<TransformObject, Pair<Boolean, Boolean>>();

          //If we need to export viewpoints but we haven't selected any, add them all
          if (exportViewpoints == true &&
            transformObjectsToExport.parallelStream()
              .filter((to) -> !AddToSceneFactory.getObjsWithComponent(ViewpointComponent.class,to)
                .isEmpty()).findFirst()
              .isPresent() == false) {
            // This adds to the caller's list in place, so that list must be mutable and still
            // holds the added viewpoints afterwards.
            transformObjectsToExport.addAll(AddToSceneFactory.getObjsWithComponent(ViewpointComponent.class, AddToSceneFactory.getRoomTO())
              .stream()
              .filter((to) -> !transformObjectsToExport.contains(to))
              .collect(Collectors.toList()));
          }

          //Hide them and add them to the maps
          /**
           * vps: is for keeping track of visualizations of all selected viewpoints (Either export or not)
           * viewpointMappings: keyed by the rotation group of the POViewpoint, values are TransformObject names.
           * viewpointProjConf: keyed by TransformObject name, values are the projection configuration.
           */
          transformObjectsToExport.forEach(to -> {
            AddToSceneFactory.getObjsWithComponent(ViewpointComponent.class,to).stream().forEach(objs -> {
              objs.getComponents(ParametricObjectComponent.class)
                .stream()
                .filter((pco) -> pco.getParametricObject() instanceof POViewpoint)
                .forEach((ci) -> {
                  POViewpoint pv = (POViewpoint)ci.getParametricObject();
                  vps.put(objs, new Pair<Boolean, Boolean>(objs.isVisible(), pv.isVisualisationVisible()));
                  if (exportViewpoints) {
                    viewpointMappings.put(pv.getRotationGroup(), objs.getName());
                    viewpointProjConf.put(objs.getName(), projConf);
                    // A viewpoint that was hidden keeps its visualisation hidden even though
                    // hide(false) below shows the object itself.
                    if (objs.isVisible() == false) {
                      pv.setVisualisationVisible(false);
                    }
                  }
                  // hide(true) hides, so viewpoints are shown when exporting them and hidden
                  // otherwise; the pair saved in vps restores the earlier state.
                  objs.hide(!exportViewpoints);
                  log.log(Level.FINE, "Viewpoint: {0}", objs);
                });
            });
          });

          Map<TransformObject, Boolean> manikins = new HashMap<>();
          // Hiding manikins if export is not selected
          if (exportManikins == false) {
            transformObjectsToExport.forEach(to -> {
              AddToSceneFactory.getObjsWithComponent(ManikinComponent.class,to).stream()
                .filter(TransformObject::isVisible)
                .forEach(objs -> {
                  // Only visible manikins are recorded, so each stored value is true and the
                  // restore step shows them again.
                  manikins.put(objs, objs.isVisible());
                  objs.hide(true);
                });
            });
          }

          // turn off lights if they shall be skipped
          boolean lightsAreTurnedOn = AddToSceneFactory.isLightsEnabled();

          if (!exportLights && lightsAreTurnedOn) {
            AddToSceneFactory.setLightsEnabled(false);
          }

          HashMap<Node, String> defUseMappings = new HashMap<>();
          HashMap<Object, String> namedObjects = new HashMap<>();
          // Names come only from the selected objects, not the whole room as in VRML.
          transformObjectsToExport.forEach(to -> {
            getMappings(to, defUseMappings, namedObjects);
          });

          TextureWriterUser user = new TextureWriterUser(file1.getParentFile(), new HashMap<String, Object>());
          user.setNamedObjects(namedObjects);
          File exportDir = file1.getParentFile();

          //make node graphs visible
          transformObjectsToExport.forEach(to -> {
            // Node graphs are made visible for the export and set back to invisible afterwards.
            TransformComponent.setObjectNodeGraphVisibility(to, true);
          });

          /**
           * Create new branchgroup and add all TG to it
           */
          BranchGroup bg = SGUtils.createBranchGroup();
          // Original parent of each object root, used to reattach it after the export; the cast
          // assumes that parent is a BranchGroup.
          Map<Node, BranchGroup> bgs = new HashMap<Node, BranchGroup>();
          Map<TransformObject, Mat4> rotationMap = new HashMap<>();

          for (TransformObject to : transformObjectsToExport) {
            //We unrotate if needed
            if (resetRootRotation == true) {
              // A copy of the rotation is kept before it is reset to identity, so the restore step
              // can put it back.
              rotationMap.put(to, new Mat4(to.getTransform().rotationTransform.get()));
              to.getTransform().rotationTransform.forceSet(new Mat4());
            }

            bgs.put(to.getTransform().getRoot(), (BranchGroup) to.getTransform().getRoot().getParent());
            // Read before detaching, since the root no longer sits in the scene afterwards.
            Mat4 tf = SGUtils.getWorldTransform(to.getTransform().getRoot().getParent());

            //We dont preserve any rotations
            if (resetRootRotation == true) {
              // Keeps only the translation: a parent placed at (2, 0, 5) and turned 90 degrees
              // yields a pure translation to (2, 0, 5).
              tf = new Mat4().setTranslation_(tf.getTranslation());
            }

            SGUtils.detachLive(to.getTransform().getRoot());


            // The detached root is wrapped in a new TransformGroup carrying that world transform,
            // so it keeps its place in the exported model.
            TransformGroup rootTGWithWorldTransform = SGUtils.createTransformGroup(tf, to.getTransform().getRoot());
            bg.addChild(rootTGWithWorldTransform);
          }

          // Y is up, with no extra turn about Y and a scale of 1; centerOriginAtBottom follows
          // placeRootAtZero.
          AdjustmentSettings s = new AdjustmentSettings();
          s.centerOriginAtBottom.set(placeRootAtZero);
          s.up.set(AdjustmentSettings.UP.Y);
          s.rotationAroundY.set(AdjustmentSettings.RotationAroundY.ROTATE_0_DEGREES);
          s.scaleFactor.set(1f);

          AdjustableModel adjustableModel = new AdjustableModel(bg, s);
          BranchGroup exportModel = SGUtils.wrapInBrancGroup(adjustableModel.tg);

          //Add any lights
          if (exportLights == true) {
            // The light group is taken off the scene root and put into the export group; the code
            // below puts it back under the scene root.
            SGUtils.detachLive(AddToSceneFactory.getLightBG());
            bg.addChild(AddToSceneFactory.getLightBG());
          }

          try {
            // exportMitsuba controls only whether input semantics are declared in the vertices;
            // normals are not generated.
            ColladaExporter.write(new ColladaExporter.Builder().setUser(user).setGenerateNormals(false).setDeclareInputSemanticsInVertices(exportMitsuba).setviewpointMappings(viewpointMappings).setviewpointProjConf(viewpointProjConf).build(exportModel), exportDir, file1.getName());
          } catch (Exception e) {
            log.log(Level.SEVERE, "Export failed");
            log.log(Level.SEVERE, e.toString(), e);
            exportFailedDialog(frame);
          }

          //Move lights back to the scene root
          if (exportLights == true) {
            SGUtils.detachLive(AddToSceneFactory.getLightBG());
            AddToSceneFactory.getSceneRoot().addChild(AddToSceneFactory.getLightBG());
          }

          //Adding elements back to their old place
          for (Map.Entry<Node, BranchGroup> e : bgs.entrySet()) {
            SGUtils.detachLive(e.getKey());
            e.getValue().addChild(e.getKey());
          }

          //Restore rotations if needed
          if (resetRootRotation == true) {
            // Rotations are restored after the roots are back in the scene.
            for (TransformObject to : transformObjectsToExport) {
              to.getTransform().rotationTransform.forceSet(rotationMap.get(to));
            }
          }

          //restore visibility
          transformObjectsToExport.forEach(to -> {
            // Sets node graphs invisible whatever their state was before the export.
            TransformComponent.setObjectNodeGraphVisibility(to, false);
          });

          if (exportManikins == false) {
            manikins.entrySet().forEach(e -> {
              e.getKey().hide(e.getValue() == true ? false : true);
            });
          }

          //restore viewpoint visibilities
          vps.entrySet().forEach((e) -> {
            e.getKey().getComponents(ParametricObjectComponent.class)
              .stream()
              .filter((pco) -> pco.getParametricObject() instanceof POViewpoint)
              .forEach((ci) -> {
                ((POViewpoint) ci.getParametricObject()).setVisualisationVisible(e.getValue().getSecond());
              });
            e.getKey().hide(e.getValue().getFirst() == true ? false : true);
          });

          if (!exportLights && lightsAreTurnedOn) {
            AddToSceneFactory.setLightsEnabled(true);
          }

          if (!exportSnapBoxes) {
            addSnapBoxes(removedSnapBoxes);
          }

          //make visualisations visible again
          transformObjectsToExport.stream()
            .forEach((to) -> LayoutSaverHandler.setVisualisationsVisible(to, true));

          log.log(Level.FINE, "Finished COLLADA export to {0}", file1);
          return true;
        }

        @Override
        public void finished() {
          progress.setVisible(false);
        }

      };
      sw.start();
      progress.setVisible(true);
    } else {
      log.log(Level.FINE, "Export cancelled by user");
    }
  }

  /**
   * Exports a selected objects in USD format
   */
  public static void exportUsd(final JFrame frame,
                               final ViewData viewData,
                               final List<TransformObject> transformObjectsToExport,
                               boolean exportSnapBoxes,
                               boolean exportLights,
                               boolean exportViewpoints,
                               boolean exportManikins,
                               boolean placeRootAtZero,
                               boolean resetRootRotation,
                               Optional<File> file) {

    log.log(Level.FINE, "Export USD");
    log.log(Level.FINE, "exportSnapBoxes = {0}, exportLights = {1}, exportViewpoints = {2}", new Object[]{exportSnapBoxes, exportLights, exportViewpoints});

    File f = null;
    if (file.isPresent()) {
      f = file.get();
    } else {
      // Same flow as exportCollada, except that no projection settings are gathered and the file
      // is written by UsdExporter.
      final String extension = "usda";
      final CustomFilter filter = new CustomFilter(extension);
      filter.setDescription("USD files");
      final File chosenFile = chooseFile(frame, filter, extension, getSuggestedFileName());
      f = createFileInDir(chosenFile, extension, frame);
    }

    if (f != null) {
      log.log(Level.FINE, "Export to {0}", f);
      String progressTitle = LayoutToolI18N.getString("Exporting") + " USD";
      final ProgressMonitor progress = new ProgressMonitor(frame, progressTitle);
      final File file1 = f;
      SwingWorker sw = new SwingWorker() {

        @Override
        public Object construct() {
          progress.setProgress("...");

          // make visualisations invisible
          transformObjectsToExport.stream()
            .forEach((to) -> LayoutSaverHandler.setVisualisationsVisible(to, false));

          List<Pair<Group, SnapBox>> removedSnapBoxes = null;
          if (!exportSnapBoxes) {
            // hide all snapboxes
            removedSnapBoxes = new ArrayList();
            for (TransformObject to : transformObjectsToExport)
              removedSnapBoxes.addAll(removeSnapBoxes(to));
          }
          Map<TransformObject, Pair<Boolean, Boolean>> viewpointsVisibility = new HashMap<TransformObject, Pair<Boolean, Boolean>>();

          //If we need to export viewpoints but we haven't selected any, add them all
          Map<Object, String> imageUrlMap = new HashMap<>();
          if (exportViewpoints == true &&
            transformObjectsToExport.parallelStream()
              .filter((to) -> !AddToSceneFactory.getObjsWithComponent(ViewpointComponent.class,to)
                .isEmpty()).findFirst()
              .isPresent() == false) {
            transformObjectsToExport.addAll(AddToSceneFactory.getObjsWithComponent(ViewpointComponent.class, AddToSceneFactory.getRoomTO())
              .stream()
              .filter((to) -> !transformObjectsToExport.contains(to))
              .collect(Collectors.toList()));
          }

          transformObjectsToExport.forEach(to -> {
            AddToSceneFactory.getObjsWithComponent(ViewpointComponent.class,to).stream().forEach(objs -> {
              objs.getComponents(ParametricObjectComponent.class)
                .stream()
                .filter((pco) -> pco.getParametricObject() instanceof POViewpoint)
                .forEach((ci) -> {
                  POViewpoint pv = (POViewpoint)ci.getParametricObject();
                  viewpointsVisibility.put(objs, new Pair<Boolean, Boolean>(objs.isVisible(), pv.isVisualisationVisible()));
                  if (exportViewpoints) {
                    imageUrlMap.put(pv.getRotationGroup(), objs.getName());
                    if (objs.isVisible() == false) {
                      pv.setVisualisationVisible(false);
                    }
                  }
                  objs.hide(!exportViewpoints);
                  log.log(Level.FINE, "Viewpoint: {0}", objs);
                });
            });

          });

          Map<TransformObject, Boolean> manikins = new HashMap<>();
          // Hiding manikins if export is not selected
          if (exportManikins == false) {
            transformObjectsToExport.forEach(to -> {
              AddToSceneFactory.getObjsWithComponent(ManikinComponent.class,to).stream()
                .filter(TransformObject::isVisible)
                .forEach(objs -> {
                  manikins.put(objs, objs.isVisible());
                  objs.hide(true);
                });
            });
          }

          // turn off lights if they shall be skipped
          boolean lightsAreTurnedOn = AddToSceneFactory.isLightsEnabled();

          if (!exportLights && lightsAreTurnedOn) {
            AddToSceneFactory.setLightsEnabled(false);
          }
          HashMap<Node, String> defUseMappings = new HashMap<>();
          HashMap<Object, String> namedObjects = new HashMap<>();
          transformObjectsToExport.forEach(to -> {
            getMappings(to, defUseMappings, namedObjects);
          });

          TextureWriterUser user = new TextureWriterUser(file1.getParentFile(), new HashMap<String, Object>());
          user.setNamedObjects(namedObjects);
          File exportDir = file1.getParentFile();

          //make node graphs visible
          transformObjectsToExport.forEach(to -> {
            TransformComponent.setObjectNodeGraphVisibility(to, true);
          });

          /**
           * Create new branchgroup and add all TG to it
           */
          BranchGroup bg = SGUtils.createBranchGroup();
          Map<Node, BranchGroup> bgs = new HashMap<Node, BranchGroup>();

          Map<TransformObject, Mat4> rotationMap = new HashMap<>();

          for (TransformObject to : transformObjectsToExport) {

            //We unrotate if needed
            if (resetRootRotation == true) {
              rotationMap.put(to, new Mat4(to.getTransform().rotationTransform.get()));
              to.getTransform().rotationTransform.forceSet(new Mat4());
            }

            bgs.put(to.getTransform().getRoot(), (BranchGroup) to.getTransform().getRoot().getParent());
            Mat4 tf = SGUtils.getWorldTransform(to.getTransform().getRoot().getParent());

            //We dont preserve any rotations
            if (resetRootRotation == true) {
              tf = new Mat4().setTranslation_(tf.getTranslation());
            }

            SGUtils.detachLive(to.getTransform().getRoot());
            bg.addChild(SGUtils.createTransformGroup(tf, to.getTransform().getRoot()));
          }

          AdjustmentSettings s = new AdjustmentSettings();
          s.centerOriginAtBottom.set(placeRootAtZero);
          s.up.set(AdjustmentSettings.UP.Y);
          s.rotationAroundY.set(AdjustmentSettings.RotationAroundY.ROTATE_0_DEGREES);
          s.scaleFactor.set(1f);

          AdjustableModel adjustableModel = new AdjustableModel(bg, s);
          BranchGroup exportModel = SGUtils.wrapInBrancGroup(adjustableModel.tg);

          //Add any lights
          if (exportLights == true) {
            SGUtils.detachLive(AddToSceneFactory.getLightBG());
            bg.addChild(AddToSceneFactory.getLightBG());
          }

          // Written with Y as the up axis and one metre per unit, without generating normals.
          try {
            //export a usd file
            new UsdExporter(
              exportModel,
              new UsdExporter.Builder()
                .setUser(user)
                .setUpAxis(UsdExporter.UpAxis.Y)
                .setMetersPerUnit(1.0)
                .setGenerateNormals(false)
            ).write(file1);
          } catch (Exception e) {
            log.log(Level.SEVERE, "USD export failed");
            log.log(Level.SEVERE, e.toString(), e);
            exportFailedDialog(frame);
          }

          //Move lights back to the scene root
          if (exportLights == true) {
            SGUtils.detachLive(AddToSceneFactory.getLightBG());
            AddToSceneFactory.getSceneRoot().addChild(AddToSceneFactory.getLightBG());
          }

          //Adding elements back to their old place
          for (Map.Entry<Node, BranchGroup> e : bgs.entrySet()) {
            SGUtils.detachLive(e.getKey());
            e.getValue().addChild(e.getKey());
          }

          //Restore rotations if needed
          if (resetRootRotation == true) {
            for (TransformObject to : transformObjectsToExport) {
              to.getTransform().rotationTransform.forceSet(rotationMap.get(to));
            }
          }

          //restore node graph visibility
          transformObjectsToExport.forEach(to -> {
            TransformComponent.setObjectNodeGraphVisibility(to, false);
          });

          if (exportManikins == false) {
            manikins.entrySet().forEach(e -> {
              e.getKey().hide(e.getValue() == true ? false : true);
            });
          }

          //restore viewpoint visibilities
          viewpointsVisibility.entrySet().forEach((e) -> {
            // Here the object's visibility is restored before the visualisation, the reverse of
            // the COLLADA order.
            e.getKey().hide(e.getValue().getFirst() == true ? false : true);
            e.getKey().getComponents(ParametricObjectComponent.class)
              .stream()
              .filter((pco) -> pco.getParametricObject() instanceof POViewpoint)
              .forEach((ci) -> {
                ((POViewpoint) ci.getParametricObject()).setVisualisationVisible(e.getValue().getSecond());
              });
          });

          if (!exportLights && lightsAreTurnedOn) {
            AddToSceneFactory.setLightsEnabled(true);
          }

          if (!exportSnapBoxes) {
            addSnapBoxes(removedSnapBoxes);
          }

          //make visualisations visible again
          transformObjectsToExport.stream()
            .forEach((to) -> LayoutSaverHandler.setVisualisationsVisible(to, true));

          log.log(Level.FINE, "Finished USD export to {0}", file1);
          return true;
        }

        @Override
        public void finished() {
          progress.setVisible(false);
        }

      };
      sw.start();
      progress.setVisible(true);
    } else {
      log.log(Level.FINE, "Export cancelled by user");
    }
  }

  /**
   * Exports the 3d scene as an ogre scene file.
   */
  public static void exportOgre(final JFrame frame, boolean exportSnapBoxes, boolean exportLights) {
    log.log(Level.FINE, "Export OGRE");
    log.log(Level.FINE, "exportSnapBoxes = {0}, exportLights = {1}", new Object[]{exportSnapBoxes, exportLights});
    String extension = "scene";
    CustomFilter filter = new CustomFilter(extension);
    filter.setDescription(LayoutToolI18N.getString("OGRE_files"));
    final File chosenFile = chooseFile(frame, filter, extension, getSuggestedFileName());
    final File f = createFileInDir(chosenFile, extension, frame);

    if (f != null) {
      log.log(Level.FINE, "Export to {0}", f);
      String progressTitle = LayoutToolI18N.getString("Exporting")+" "+LayoutToolI18N.getString("OGRE");
      final ProgressMonitor progress = new ProgressMonitor(frame, progressTitle);

      SwingWorker sw = new SwingWorker()
      {
        public Object construct()
        {
          progress.setProgress("...");

          // Like VRML, OGRE export covers the whole room and gathers no viewpoints.
          TransformObject root = AddToSceneFactory.getRoomTO();
          BranchGroup rootBG = AddToSceneFactory.getSceneRoot();

          // make visualisations invisible
          setVisualisationsVisible(root, false);

          List<Pair<Group, SnapBox>> removedSnapBoxes = null;
          if (!exportSnapBoxes) {
            removedSnapBoxes = removeSnapBoxes(root);
          }

          boolean lightsAreTurnedOn = AddToSceneFactory.isLightsEnabled();

          // turn off lights if they shall be skipped
          if (!exportLights && lightsAreTurnedOn) {
            AddToSceneFactory.setLightsEnabled(false);
          }

          HashMap<Node, String> defUseMappings = new HashMap<>();
          HashMap<Object, String>namedObjects = new HashMap<>();
          getMappings(root, defUseMappings, namedObjects);
          TextureWriterUser user = new TextureWriterUser(f.getParentFile(), new HashMap<String, Object>());
          user.setNamedObjects(namedObjects);

          File exportDir = f.getParentFile();
          try {
            // The exporter takes the scene root with the light state set above, so disabled lights
            // are left out.
            OgreExporter exporter = new OgreExporter(rootBG, user, false);
            OgreExporter.write(exporter, exportDir, f.getName());
          } catch (Exception e) {
            log.log(Level.SEVERE, "Export failed");
            log.log(Level.SEVERE, e.toString(), e);
            exportFailedDialog(frame);
          }

          // turn lights back on
          if (!exportLights && lightsAreTurnedOn) {
            AddToSceneFactory.setLightsEnabled(true);
          }

          if (!exportSnapBoxes) {
            addSnapBoxes(removedSnapBoxes);
          }

          // make visualisations visible again
          setVisualisationsVisible(root, true);

          log.log(Level.FINE, "Finished OGRE export to {0}", f);
          return true;
        }

        public void finished() {
          progress.setVisible(false);
        }
      };
      sw.start();
      progress.setVisible(true);
    } else {
      log.log(Level.FINE, "Export cancelled by user");
    }
  }

  /**
     Remove snap boxes from a given transform object and all its
     children.

     @param object The given object
     @return The list of snap boxes removed, i.e. objects visualising
             snap boxes grouped with snap box component objects
  */
  private static List<Pair<Group, SnapBox>> removeSnapBoxes(TransformObject object)
  {
    // Entries are recorded parents first, then descendants, as the recursion visits them.
    List<Pair<Group, SnapBox>> removedSnapBoxes = new ArrayList();

    removeSnapBoxes(object, removedSnapBoxes);
    return removedSnapBoxes;
  }


  /**
     Helper function for removeSnapBoxes. Implemented as extra
     function because of recursion and thus requiring a list of all
     removed boxes for the transform object and all its descendants to
     be available outside this recursion. This list is needed so that
     the boxes can be added back later on.

     @param object The object to remove all snap boxes from (this
                   object and all its children)
     @param removedSnapBoxes The list of snap boxes removed, i.e. objects
                    visualising snap boxes grouped with snap box
                    component objects
  */
  private static void removeSnapBoxes(TransformObject object, List<Pair<Group, SnapBox>> removedSnapBoxes)
  {
    for (SnapBoxComponent comp
           : object.getComponents(SnapBoxComponent.class)) {
      SnapBox sb = comp.getSnapBox();

      if (sb != null) {
        log.log(Level.FINE, "Remove snap box for {0}", object);

        // The parent must be captured before detaching, since the box has no parent afterwards.
        removedSnapBoxes.add(new Pair((Group)sb.getSnapBox().getParent(), sb));
        SGUtils.detachLive(sb.getSnapBox());
      }
    }
    // Descends through getChildrenList, while setVisualisationsVisible and getMappings use
    // getTransform().getChildren().
    for (TransformObject childTrans : object.getChildrenList()) {
      removeSnapBoxes(childTrans, removedSnapBoxes);
    }
  }


  /**
     Adds a previous removed list of snap boxes back to their old
     places. For usage after function removeSnapBoxes() has been
     invoked. Together these two methods can be used to hide all snap
     boxes during an export process.

     @param removedSnapBoxes List of snap boxes removed, i.e. objects
                             visualising snap boxes grouped with snap
                             box component objects
  */
  private static void addSnapBoxes(List<Pair<Group, SnapBox>> removedSnapBoxes)
  {
    log.log(Level.FINE, "Adding snap boxes bach to their old parent");

    for(Pair<Group, SnapBox> ele: removedSnapBoxes) {
      // Each box goes back at index 0 of its old parent, so it keeps its old position only if it
      // was the first child.
      SGUtils.insertChildLive(ele.getFirst(), ele.getSecond().getSnapBox(), 0);
    }
  }


  /**
   * Sets the visibility of the visualisation of a transform object
   * and it all its descendants.
   */
  private static void setVisualisationsVisible(TransformObject to, boolean visible) {
    // Applies the same flag to to and, recursively, to every descendant, so an earlier hidden
    // state of a child is not kept.
    log.log(Level.FINE, "Set visualisations {0}visible for {1}", new Object[]{ visible ? "":"not ", to} );

    // hide itself
    to.setVisualisationBGVisible(visible);

    // and it's children
    for (TransformObject child: to.getTransform().getChildren()) {
      setVisualisationsVisible(child, visible);
    }
  }


  /**
   * Gets mappings for visible objects and their descendants.
   */
  private static void getMappings(TransformObject to, HashMap<Node, String> defUseMappings, HashMap<Object, String> namedObjects) {

    // A hidden object and its whole subtree are left out of both maps.
    if (!to.isVisible()) {
      return;
    }
    
    // The object's root node is named after the object; its model's own named nodes follow.
    namedObjects.put(to.getTransform().getRoot(), to.getName());

    ModelComponent model = to.getComponent(ModelComponent.class);
    if (model != null) {
      namedObjects.putAll(TextureWriterUser.getObjectNames(model.getFlavoredNamedObjects()));
      // The model root gets a legalised DEF name derived from the model URL, so repeated roots can
      // be written as USE references.
      defUseMappings.put(model.getModelRoot(), UniqueIdFactory.legaliseName(AddToSceneFactory.extractObjectName(model.url.get())));
    }

    for (TransformObject child: to.getTransform().getChildren()) {
      getMappings(child, defUseMappings, namedObjects);
    }
  }

  /**
   * Finds all lights that are descendants of node. Returns them in an array
   * together with their parents.
   *
   * Can be re-attached by calling addLights with the returned array as input.
   */
  private static Pair<Light, Group>[] getLights(Node node) {
    // find lights
    Light[] lights = SGUtils.getNodesByType(node, Light.class);
    // SGUtils.getNodesByType returns typed Light[] here, unlike this class's Object[] version.
    System.out.println("Num lights in scene = " + lights.length);

    // store the lights with their parents
    Pair<Light, Group>[] parentAndLight = new Pair[lights.length];
    for(int i = 0; i < lights.length; i++) {
      // Each pair holds the light first and its parent second, the order addLights expects.
      parentAndLight[i] = new Pair<Light, Group>(lights[i], (Group)lights[i].getParent());
    }
    return parentAndLight;
  }

  /**
   *
   * Re-attaches lights. The lights and their parents should be provided, e.g. as
   * array created by getLights.
   *
   */
  private static void addLights(Pair<Light, Group>[] parentAndLight) {
    for(Pair<Light, Group> pair : parentAndLight) {
      // Lights are appended as the last child of their old parent rather than at their former
      // index.
      pair.getSecond().addChild(pair.getFirst());
    }
  }

  /**
   * Opens a file chooser with specified file type.
   */
  private static File chooseFile(JFrame frame, CustomFilter filter,
                                 String extension, String suggestedFileName) {

    JFileChooser chooser = new JFileChooser();

    // remove the default filter
    chooser.removeChoosableFileFilter(chooser.getChoosableFileFilters()[0]);

    chooser.addChoosableFileFilter(filter);
    // The suggestion is a bare name, so the chooser places it in its current directory.
    if (!suggestedFileName.isEmpty()) {
      chooser.setSelectedFile(new File(suggestedFileName));
    }
    int returnVal = chooser.showSaveDialog(frame);

    File f = null;
    // Any result other than CANCEL_OPTION takes the selected file.
    if (returnVal != JFileChooser.CANCEL_OPTION) {
      f = chooser.getSelectedFile();
      // Forces the requested extension onto whatever name the user typed.
      f = FileUtils.toNewExtension(f, extension);
    }
    return f;
  }

  /**
   * Show error dialog.
   */
  private static void exportFailedDialog(JFrame frame) {
    String text = LayoutToolI18N.getString("Error_trying_to_export_file")+" ";
    JOptionPane.showMessageDialog(frame, text, LayoutToolI18N.getString("Error_exporting_file."), JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Save an existing Layout Data Package registered on the server.
   *
   */
  public boolean saveXMLFile(final JFrame frame, final Project project, final Layout layout, 
                             final SceneController sceneController, final LocalAssetHandler assetHandler) {
    // Returns true at once, before the worker has finished; xmlFileContent is set only when
    // construct finishes, so callers must wait before calling getXMLContent.
    String progressTitle = LayoutToolI18N.getString("Saving");
    final ProgressMonitor progress = new ProgressMonitor(frame, progressTitle);

    SwingWorker sw = new SwingWorker()
    {
      public Object construct()
      {
        progress.setProgress(layout.getId());

        // Add any docs that haven't already been added to the server and
        // update references.
        addLocalAssetsToServer(project, sceneController, assetHandler);

        String layoutXml = layoutToXml(project, layout);

        // Replaced on every save, so getXMLContent returns only the latest XML.
        xmlFileContent = new StringBuilder(layoutXml);

        return true;
      }

      public void finished() {
        progress.setVisible(false);
      }
    };
    sw.start();
    progress.setVisible(true);
    return true;
  }

  public String getXMLContent() {
    return xmlFileContent.toString();
  }

  public void switchLightOn(boolean on) {
    lightsOn = on;
  }

  // World Save Stuff

  public static void exportWorld(JFrame frame) throws IOException {
    // World export writes straight to the chosen file, with no folder of its own.
    String extension = "world";
    CustomFilter filter = new CustomFilter(extension);
    filter.setDescription(VREditorI18N.get("World_file"));
    final File f = chooseFile(frame, filter, extension, getSuggestedFileName());

    if (f != null) {
      if (overwriteFile(f, frame)) {
        String progressTitle = LayoutToolI18N.getString("Exporting")+" "+VREditorI18N.get("World");
        final ProgressMonitor progress = new ProgressMonitor(frame, progressTitle);
        SwingWorker sw = new SwingWorker()
        {
          public Object construct()
          {
            progress.setProgress("...");
            String world = toWorld();
            // A null result from WorldExport writes nothing, yet the finish message is still
            // logged.
            if (world != null) {
              BufferedWriter writer = null;
              try {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
                writer.append(world);
              } catch (Exception e) {
                log.log(Level.SEVERE, "Could not export world)");
                log.log(Level.SEVERE, e.toString(), e);
                exportFailedDialog(frame);
              } finally {
                // close the writing stream
                try {
                  if (writer != null) {
                    writer.close();
                  }
                } catch (Exception e) {
                  log.log(Level.SEVERE, e.toString(), e);
                }
              }
            }
            log.log(Level.FINE, "Finished World export to {0}", f);
            return true;
          }
          public void finished() {
            progress.setVisible(false);
          }
        };
        sw.start();
        progress.setVisible(true);
      }
    } else {
      log.log(Level.FINE, "Export cancelled by user");
    }
  }

  /**
   * Runs synchronously without dialogs and returns false for a null target, null XML or any write
   * error.
   */
  public boolean exportWorld(File target) throws IOException {
    if (target != null) {
      log.log(Level.FINE, "Export world to {0}", target);
      String worldXml = toWorld();
      log.log(Level.FINE, "World as XML:\n{0}", worldXml);
      if (worldXml != null) {
        BufferedWriter writer = null;
        FileWriter fw = null;
        try {
          log.log(Level.FINE,"Writing to file");
          // FileWriter uses the platform default charset, unlike the UTF-8 writers used by the
          // interactive exports.
          fw = new FileWriter(target);
          writer = new BufferedWriter(fw);
          writer.append(worldXml);
          log.log(Level.FINE, "Finished World export to {0}", target);
          // The finally block still runs after this return and closes the writer, which flushes
          // the buffered XML into the file.
          return true;
        } catch (Exception e) {
          log.log(Level.SEVERE, "Export failed");
          log.log(Level.SEVERE, e.toString(), e);
        } finally {
          // close the writing stream
          if (writer != null) {
            writer.close();
          }
          if (fw != null) {
            fw.close();
          }
        }
      }
    }
    log.log(Level.WARNING, "World export failed");
    return false;
  }

  private static String toWorld() {
    List<TransformObject> transformObjectList = new ArrayList<>();
    TransformObject Scene = AddToSceneFactory.getRoomTO();
    // Gathers every transform object under the room into the list, which WorldExport then turns
    // into text.
    AddToSceneFactory.getTransformObjects(Scene, transformObjectList);
    return WorldExport.export(transformObjectList);
  }

  /**
   * Saves a Layout Data Package to disk.
   */
  public void saveLayout(JFrame frame, Project proj, Layout layt) throws IOException {
    log.log(Level.FINE, "Save Layout {0}, Project {1}", new Object[]{layt, proj});
    final Project project = proj;
    final Layout layout = layt;
    String ext = "xml";
    CustomFilter filter = new CustomFilter(ext);
    filter.setDescription(LayoutToolI18N.getString("XML_File"));
    final File f = chooseFile(frame, filter, ext, getSuggestedFileName());

    if (f != null) {
      log.log(Level.FINE, "Save to {0}", f);
      if (overwriteFile(f, frame)) {
        String progressTitle = LayoutToolI18N.getString("Exporting")+" "+LayoutToolI18N.getString("Layout");
        final ProgressMonitor progress = new ProgressMonitor(frame, progressTitle);
        SwingWorker sw = new SwingWorker()
        {
          public Object construct()
          {
            progress.setProgress("...");
            // Unlike saveXMLFile, this does not upload local assets first, so local URLs are saved
            // as they stand.
            String layoutXML = LayoutSaverHandler.this.layoutToXml(project, layout);

            if (layoutXML != null) {
              BufferedWriter writer = null;
              try {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
                writer.append(layoutXML);
              } catch (Exception e) {
                log.log(Level.SEVERE, "Could not save Layout");
                log.log(Level.SEVERE, e.toString(), e);
                exportFailedDialog(frame);
              } finally {
                // close the writing stream
                try {
                  if (writer != null) {
                    writer.close();
                  }
                } catch (Exception e) {
                  log.log(Level.SEVERE, e.toString(), e);
                }
              }
            }
            log.log(Level.FINE, "Finished saving Layout to {0}", f);
            return true;
          }

          public void finished() {
            progress.setVisible(false);
          }
        };
        sw.start();
        progress.setVisible(true);
      }
    } else {
      log.log(Level.FINE, "Save cancelled by user");
    }
  }

  /**
   * Gets the Layout Data Package as an XML string, including history.
   */
  private String layoutToXml(Project project, Layout layout) {
    log.log(Level.FINE, "Layout {0}, Project {1} to XML", new Object[]{layout, project});
    XMLElement layoutElem = XMLElement.create("layout");
    // The version attribute appears only when the server version is known.
    if (Server.getServerVersion() != null) {
      layoutElem.addAttribute(new XMLAttribute("version", Server.getServerVersion()));
    }
    layoutElem.children.add(layoutHistoryAsXML(project, layout));
    layoutElem.children.add(sceneAsXML());
    // The result is the XML declaration followed by a layout element holding history and scene, in
    // that order.
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + layoutElem.toString();
    return xml;
  }

  private XMLElement layoutHistoryAsXML(Project project, Layout layout) {
    log.log(Level.FINE, "Layout {0}, Project {1}", new Object[]{ layout, project });
    XMLElement history = XMLElement.create("history");
    XMLElement projectElem = XMLElement.create("project");
    projectElem.addAttribute(new XMLAttribute("name", project.getId()));
    history.children.add(projectElem);
    XMLElement versionElem = XMLElement.create("version");
    // The layout's history string is stored as the version name.
    versionElem.addAttribute(new XMLAttribute("name", layout.getHistory()));
    history.children.add(versionElem);
    log.log(Level.FINE, "History as XML:\n{0}", history);
    return history;
  }

  private XMLElement sceneAsXML() {
    TransformObject Scene = AddToSceneFactory.getRoomTO();
    // Objects are written in breadth-first order from the room.
    List<TransformObject> transformObjects = AddToSceneFactory.getTransformObjectsBreadthSearch(Scene);
    XMLElement scene = XMLElement.create("scene");
    transformObjects.forEach(to -> {
      scene.children.add(TransformObjectWriter.getAsXML(to));});

    return scene;
  }

  /**
   * Gets the urls of the models, images and manikins in the scene as an
   * urlList XML element, each url with an "attr" attribute telling where
   * on the server it is stored.
   */
  private String exportUrlList() {
    log.log(Level.FINE, "Building export url list");
    XMLElement urlListElem = XMLElement.create("urlList");
    List<TransformObject> transformObjects = AddToSceneFactory.getTransformObjectsBreadthSearch(AddToSceneFactory.getRoomTO());

    for (TransformObject to : transformObjects) {
      // Iterates the components of each object directly.
      for (LTComponent comp : to) {
        if (comp instanceof ModelComponent) {
          ModelComponent m = (ModelComponent)comp;
          String url = m.url.get();
          // Empty URLs and the literal text "null" are skipped.
          if (!url.isEmpty() && !url.equalsIgnoreCase("null")) {
            URL archiveUrl = AddToSceneFactory.archiveLoader.toURL(new RelativePath(url, FileType.MODEL));
            // Stays mbt when the path cannot be resolved; otherwise getServerAttribute decides,
            // and may give "" when neither pattern matches.
            String serverAtt = mbt;
            if (archiveUrl != null) {
              serverAtt = LayoutSaverHandler.getServerAttribute(archiveUrl.toExternalForm());
            }

            urlListElem.children.add(createUrlElem(url, serverAtt));
          }
        } else if (comp instanceof ParametricObjectComponent) {
          ParametricObjectComponent po = (ParametricObjectComponent)comp;
          for (Property p : po.getDynamicProperties()) {
            if (p.getName().equalsIgnoreCase("imageurl") &&
                !p.get().toString().isEmpty() && !p.get().toString().equalsIgnoreCase("null")) {
              // Every "mbt:" in the value is removed, not just a prefix, and image URLs are always
              // tagged pd.
              String base = p.get().toString().replace("mbt:", "");
              urlListElem.children.add(createUrlElem(base, pd));
            }
          }
        } else if (comp instanceof ManikinComponent) {
          ManikinComponent m = (ManikinComponent)comp;
          String url = m.url.get();
          if (!url.isEmpty() && !url.equalsIgnoreCase("null")) {
            // Manikin URLs are always tagged mbt, without resolving the path.
            urlListElem.children.add(createUrlElem(url, mbt));
          }
        }
      }
    }
    return urlListElem.toString();
  }

  private static String getServerAttribute(String b) {

    if (mbtPattern.matcher(b).matches()) {
      return mbt;
    } else if (pdPattern.matcher(b).matches()) {
      return pd;
    }
    return "";
  }

  private XMLElement createUrlElem(String url, String serverAtt) {
    XMLElement urlElem = XMLElement.create("url", url);
    urlElem.addAttribute(new XMLAttribute("attr", serverAtt));
    return urlElem;
  }



  // Dialog used to select which objects are exported in specific export type.

  /**
   * Shows Export Option Dialog.
   *
   * @return the options with the user's choices, or an empty list if cancelled
   */
  public static List<Pair<String, Boolean>>presentOptionsInDialog(JFrame frame, String type,
                                                                 List<Pair<String, Boolean>> options) {
    // An empty list is returned as is, without showing a dialog.
    if (options.isEmpty()) {
      return options;
    }
    // Modal, so setVisible(true) below blocks until OK, Cancel or Esc hides the dialog.
    JDialog dialog = new JDialog(frame, true);
    dialog.setTitle(LayoutToolI18N.getString("Export_Options"));
    JLabel text = new JLabel(LayoutToolI18N.getString("Options_for")+" "+type +" "+LayoutToolI18N.getString("Export")+":");
    Map<Pair<String, Boolean>, JCheckBox> checkBoxes = new HashMap<>();
    for (Pair<String, Boolean> p : options) {
      checkBoxes.put(p, new JCheckBox(p.getFirst(), p.getSecond()));
    }

    // Used as a flag while the dialog is open: OK adds a null marker, while Cancel and Esc leave
    // the list empty.
    final List<Pair<String, Boolean>> selectedOptions = new ArrayList<>();
    JButton ok = new JButton(LayoutToolI18N.getString("OK"));
    ok.addActionListener(e -> {
                           selectedOptions.add(null);
                           dialog.setVisible(false);
                         });
    JButton cancel = new JButton(LayoutToolI18N.getString("Cancel"));
    cancel.addActionListener(e -> {
                               dialog.setVisible(false);
                             });

    JPanel panel = new JPanel();
    panel.setLayout(new MigLayout("wrap"));
    panel.add(text);
    for (Pair<String, Boolean> p : options) {
      panel.add(checkBoxes.get(p));
    }
    JPanel buttons = new JPanel();
    buttons.add(ok);
    buttons.add(cancel);
    panel.add(buttons);
    dialog.add(panel);
    // Esc hides the dialog like Cancel, adding no marker.
    UIUtils.hideDialogOnEsc(dialog);

    dialog.pack();
    dialog.setLocationRelativeTo(frame);
    dialog.setResizable(false);
    ok.requestFocusInWindow();
    // Enter triggers OK.
    dialog.getRootPane().setDefaultButton(ok);
    dialog.setVisible(true);
    // After OK the marker is removed and one pair per option is added in input order; for example,
    // [("Lights", true), ("Snap boxes", false)] with the second box ticked returns [("Lights",
    // true), ("Snap boxes", true)].
    if(!selectedOptions.isEmpty()){
      selectedOptions.remove(0);
      for(Pair<String, Boolean> p: options){
        selectedOptions.add(new Pair<String, Boolean>(p.getFirst(),checkBoxes.get(p).isSelected()));
      }
    }
    return selectedOptions;
  }
}
