package no.zenriro.hvrc.create.layouttool.layout.io.modelloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.MainFrame;
import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.io.LTXMLKeywords;
import no.zenriro.hvrc.create.layouttool.layout.io.LoadErrorListener;
import no.zenriro.hvrc.create.layouttool.layout.io.LocalAssetHandler;
import no.zenriro.hvrc.create.layouttool.layout.io.modelloader.ui.ImportDialog;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.layouttool.ui.LayoutLoader;
import no.zenriro.hvrc.create.layouttool.undo.xml.UndoHandler;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.browser.ProjectBrowser;
import no.zenriro.hvrc.create.util.project.browser.ProjectSelectedListener;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.file.CustomFilter;
import no.zenriro.hvrc.utils.xml.XMLElement;

/**
 * Opens layouts into the scene: New, Open and Import go through the project browser, whose
 * listener then loads the chosen layout from the server; Open Local Layout reads a layout XML
 * file (as Save Layout Local writes it).
 * <p>
 * Layout XML: a "layout" element with a "history" element (project, version) and a "scene"
 * element holding one element per TransformObject, room first (see LayoutSaverHandler). On the
 * server the latest revision of a layout is versions/&lt;layout&gt;/model/layout.xml and
 * revision n is model/layout&lt;n&gt;.xml. Older layout files without a scene element are read by
 * ParseXMLFromFile. A layout data package (.lp) is a zip holding layout.xml and the files it
 * refers to, under mbt/ (model bank) or pd/ (project documents) followed by the path the layout
 * gives them.
 */
public class LayoutLoaderHandler implements LoadErrorListener {

    private static final Logger log = Logger.getLogger(LayoutLoaderHandler.class.getName());

    static final String LAYOUT_FILE = "layout";
    static final String LAYOUT_EXTENSION = "xml";
    static final String PACKAGE_EXTENSION = "lp";

    private final MainFrame frame;
    private final ProjectSelectedListener projectSelectedListener;
    private final List<LayoutLoader> listeners = new ArrayList<>();
    private ProjectBrowser chooser;
    /** Load errors reported while the current layout loads */
    private int loadErrors = 0;

    public LayoutLoaderHandler(MainFrame frame, ProjectSelectedListener projectSelectedListener) {
        this.frame = frame;
        this.projectSelectedListener = projectSelectedListener;
    }

    public void addLayoutLoaderListener(LayoutLoader listener) {
        listeners.add(listener);
    }

    /**
     * The project browser last shown, or null before the first one.
     */
    public ProjectBrowser getChooser() {
        return chooser;
    }

    /**
     * Lets the user choose where to start: 0 a new layout in a project, 1 an existing layout.
     */
    public void doOpen(int mode) {
        showProjectBrowser(mode == 0 ? ProjectBrowser.PROJECT : ProjectBrowser.LAYOUT, false);
    }

    /**
     * Lets the user choose the project to import a layout data package into.
     */
    public void doImport() {
        showProjectBrowser(ProjectBrowser.PROJECT, true);
    }

    private void showProjectBrowser(int browserType, boolean importLayout) {
        if (!Server.isLoggedIn() && !Server.loginCheck(Server.LAYOUTTOOL)) {
            UserPreferences.getPrefs().getAuthenticator().resetAuthenticator();
            Server.logoff();
            return;
        }
        if (!Server.checkServerVersion(Server.MINIMUM_SUPPORTED_SERVER_VERSION)) {
            JOptionPane.showMessageDialog(frame,
                    LayoutToolI18N.getString("This_version_of_the_server_is_not_supported_by_this_tool"),
                    LayoutToolI18N.getString("Warning"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (chooser != null) {
            chooser.dispose();
        }
        chooser = new ProjectBrowser(frame, projectSelectedListener, browserType, ProjectBrowser.LAYOUTTOOL, true);
        chooser.setImportLayout(importLayout);
        chooser.initComponents();
        chooser.setLocationRelativeTo(frame);
        // The listener loads the layout once OK is pressed.
        if (chooser.retrievedList()) {
            chooser.setVisible(true);
        } else {
            chooser.dispose();
            JOptionPane.showMessageDialog(frame,
                    LayoutToolI18N.getString("You_are_not_assigned_to_any_projects_on_this_server"));
        }
    }

    /**
     * Loads a revision of the project's current layout from the server into the cleared scene.
     *
     * @param revisionId the revision, -1 for the latest
     * @return true if the layout was loaded
     */
    public boolean loadLayout(Project project, int revisionId) {
        Layout layout = project.getCurrentLayout();
        String url = Server.getHost() + "CREATE/projects/" + project.getId() + "/versions/" + layout.getId()
                + "/model/" + LAYOUT_FILE + (revisionId < 0 ? "" : String.valueOf(revisionId)) + "." + LAYOUT_EXTENSION;
        try {
            return loadLayout(URI.create(url).toURL(), layout);
        } catch (IOException | IllegalArgumentException e) {
            log.log(Level.SEVERE, "Failed to load layout " + url, e);
            return false;
        }
    }

    /**
     * Open Local Layout: replaces the scene with a layout XML file the user chooses.
     */
    public void loadLayout(MainFrame owner) {
        File file = chooseFile(LAYOUT_EXTENSION, LayoutToolI18N.getString("XML_File"));
        if (file == null) {
            return;
        }
        owner.getSceneController().setClearScene(false);
        try {
            if (!loadLayout(file.toURI().toURL(), ProjectDatabase.getInstance().getCurrentProject().getCurrentLayout())) {
                showLoadError();
            }
        } catch (IOException e) {
            log.log(Level.SEVERE, "Failed to load layout " + file, e);
            showLoadError();
        }
    }

    /**
     * Reads the layout at the url into the scene, then tells the listeners it is open.
     *
     * @param layout takes the history written in the file; may be null
     * @return true if a room was loaded
     */
    public boolean loadLayout(URL url, Layout layout) throws IOException {
        listeners.forEach(LayoutLoader::newLayoutWillBeOpened);
        loadErrors = 0;
        XMLElement root;
        try (InputStream in = url.openStream()) {
            root = new XMLElement(in).child(0);
        } catch (ParseException | IndexOutOfBoundsException e) {
            throw new IOException("Not a layout: " + url, e);
        }
        if (root.getFirstChildWithName(LTXMLKeywords.SCENE) != null) {
            readLayout(root, layout);
        } else {
            new ParseXMLFromFile(layout, url.toExternalForm(), null, null);
        }
        if (loadErrors > 0) {
            log.log(Level.WARNING, "{0} load errors while loading {1}", new Object[]{loadErrors, url});
        }
        if (AddToSceneFactory.getRoomTO() == null) {
            return false;
        }
        listeners.forEach(LayoutLoader::layoutOpened);
        return true;
    }

    /**
     * Adds the scene of a layout element to the scene.
     *
     * @return the objects read
     */
    static List<TransformObject> readLayout(XMLElement root, Layout layout) {
        XMLElement history = root.getFirstChildWithName(LTXMLKeywords.HISTORY);
        if (history != null && layout != null) {
            XMLElement version = history.getFirstChildWithName(LTXMLKeywords.HISTORY_VERSION);
            if (version != null && version.attributeValue(LTXMLKeywords.NAME_ATTR) != null) {
                layout.setHistory(version.attributeValue(LTXMLKeywords.NAME_ATTR));
            }
        }
        // The room comes first, so every other object finds its parent by uuid.
        return UndoHandler.applyChanges(root.getFirstChildWithName(LTXMLKeywords.SCENE));
    }

    /**
     * Imports a layout data package into the project's new layout. Files the user takes from the
     * package are used from local copies and uploaded when the layout is saved; the others are
     * loaded from the server.
     *
     * @param layoutDataPackage the package, or null to let the user choose one
     * @return true if the layout was imported
     */
    public boolean importLayout(Project project, File layoutDataPackage) {
        File file = layoutDataPackage != null ? layoutDataPackage
                : chooseFile(PACKAGE_EXTENSION, LayoutToolI18N.getString("Layout_Data_Package"));
        if (file == null) {
            return false;
        }
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry layoutEntry = zip.getEntry(LAYOUT_FILE + "." + LAYOUT_EXTENSION);
            if (layoutEntry == null) {
                throw new IOException("No " + LAYOUT_FILE + "." + LAYOUT_EXTENSION + " in " + file);
            }
            String xml;
            try (InputStream in = zip.getInputStream(layoutEntry)) {
                xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The files the layout refers to, stored under mbt/ (model bank) or pd/ (project
            // documents) with the path the layout gives them.
            List<String> assets = new ArrayList<>();
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                String path = assetPath(entry.getName());
                if (!entry.isDirectory() && path != null && xml.contains(path)) {
                    assets.add(entry.getName());
                }
            }
            String[] importData = new String[0];
            if (!assets.isEmpty()) {
                ImportDialog dialog = new ImportDialog(frame, assets.toArray(new String[assets.size()]));
                dialog.setVisible(true);
                importData = dialog.getImportData();
                if (importData == null) {
                    return false;
                }
            }
            listeners.forEach(LayoutLoader::newLayoutWillBeOpened);
            List<TransformObject> objects = readLayout(new XMLElement(xml).child(0), null);
            for (String data : importData) {
                if (data.startsWith("PKG:")) {
                    String name = data.substring(4);
                    useLocalCopy(objects, assetPath(name), extract(zip, name));
                }
            }
            if (AddToSceneFactory.getRoomTO() == null) {
                return false;
            }
            listeners.forEach(LayoutLoader::layoutOpened);
            return true;
        } catch (IOException | ParseException | IndexOutOfBoundsException e) {
            log.log(Level.SEVERE, "Failed to import layout data package " + file, e);
            showLoadError();
            return false;
        }
    }

    /**
     * The path a layout gives a package file: its name without the mbt/ or pd/ folder, or null
     * for other files.
     */
    private static String assetPath(String entryName) {
        for (String folder : new String[] {"mbt/", "pd/"}) {
            if (entryName.startsWith(folder)) {
                return entryName.substring(folder.length());
            }
        }
        return null;
    }

    /**
     * Extracts the package file together with the files beside it (a model's textures) into a
     * new asset directory.
     *
     * @return the extracted file
     */
    private static File extract(ZipFile zip, String name) throws IOException {
        File dir = AddToSceneFactory.localAssetHandler.createAssetDirectory(null);
        String folder = name.substring(0, name.lastIndexOf('/') + 1);
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            if (!entry.isDirectory() && entry.getName().startsWith(folder)) {
                File file = new File(dir, entry.getName().substring(folder.length()));
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Package entry outside the asset directory: " + entry.getName());
                }
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                file.deleteOnExit();
            }
        }
        return new File(dir, name.substring(folder.length()));
    }

    /**
     * Points the model and image urls naming the package file at its local copy, registered with
     * the local asset handler for upload.
     */
    private static void useLocalCopy(List<TransformObject> objects, String path, File copy) {
        LocalAssetHandler assets = AddToSceneFactory.localAssetHandler;
        String localUrl = AddToSceneFactory.archiveLoader.toScheme(copy.toURI().toASCIIString());
        for (TransformObject to : objects) {
            for (LTComponent component : to) {
                List<Property> properties = new ArrayList<>();
                LocalAssetHandler.AssetType type = LocalAssetHandler.AssetType.MODEL;
                if (component instanceof ModelComponent) {
                    properties.add(((ModelComponent) component).url);
                } else if (component instanceof ParametricObjectComponent) {
                    type = LocalAssetHandler.AssetType.IMAGE;
                    for (Property p : ((ParametricObjectComponent) component).getDynamicProperties()) {
                        if (p.getName().equalsIgnoreCase("imageurl")) {
                            properties.add(p);
                        }
                    }
                }
                for (Property p : properties) {
                    String value = String.valueOf(p.get());
                    if (value.equals(path) || value.endsWith(":" + path) || value.endsWith("/" + path)) {
                        p.forceSet(localUrl);
                        if (!assets.isFileMarkedForUploadToServer(copy)) {
                            assets.markFileForUploadToServer(copy);
                        }
                        assets.addReference(copy, component, p);
                        assets.addMetaReference(copy, type);
                    }
                }
            }
        }
    }

    private File chooseFile(String extension, String description) {
        CustomFilter filter = new CustomFilter(extension);
        filter.setDescription(description);
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(filter);
        if (fileChooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return fileChooser.getSelectedFile();
    }

    private void showLoadError() {
        JOptionPane.showMessageDialog(frame, LayoutToolI18N.getString("Could_not_load_file"),
                LayoutToolI18N.getString("Load_Error"), JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void loaderError(int type) {
        loadErrors++;
    }
}
