package no.zenriro.hvrc.database.modeldb.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Blob;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.database.modeldb.ResourceInfo;
import no.zenriro.hvrc.database.modeldb.db.data.Category;
import no.zenriro.hvrc.database.modeldb.db.data.Item;
import no.zenriro.hvrc.database.modeldb.db.data.ItemAttributes;
import no.zenriro.hvrc.database.modeldb.db.derby.hibernate.DBManager;
import no.zenriro.hvrc.database.modeldb.db.derby.hibernate.ModelDBHibernateUtil;
import no.zenriro.hvrc.database.modeldb.db.net.DBModelDatabaseHttpProxy;
import no.zenriro.hvrc.database.modeldb.db.net.protocol.modeldb.ModeldbURLStreamHandlerFactory;
import no.zenriro.hvrc.database.modeldb.db.resource.IResourceProvider;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.zip.ZipHelper;

import org.hibernate.engine.jdbc.BlobProxy;

/**
 * The local model bank: categories and versioned models kept in the Derby database of DBManager,
 * under one root category. A model is addressed as "category/path/name"; the newest version (of a
 * date tag, when one is given) answers. Each model version is stored as the zip of its model folder
 * "name/" (name.wrl, name.jpg, textures/...). To be loaded, an item is unpacked into the cache
 * folder as "id/id.wrl" beside its resources, and handed out by the URL the protocol asks for:
 * through the HTTP proxy on localhost, the modeldb: URL handler, or a plain file URL.
 */
public final class DBModelDatabase extends ModelDatabase implements IResourceProvider {

    private static final Logger log = Logger.getLogger(DBModelDatabase.class.getName());

    /** Property of an item added without commit; commitModel clears it. */
    private static final String COMMITTED = "committed";

    /** Comments template: attribute ids and their labels. Index 0 is the name, 1 the dimension. */
    private static final String[] TEMPLATE_IDS = {"objectname", "dimension", "manufacturer", "manufacturermodelnr", "price", "tags"};
    private static final String[] TEMPLATE_LABELS = {"Name", "Dimension", "Manufacturer", "Model number", "Price", "Tags"};

    /** Resource folders made by FileOrganizer and their ResourceInfo types. */
    private static final String[] RESOURCE_FOLDERS = {"textures", "inlines", "movietextures", "audioclips", "externprotos"};
    private static final int[] RESOURCE_TYPES = {ResourceInfo.TEXTURE, ResourceInfo.INLINE, ResourceInfo.MOVIE, ResourceInfo.AUDIO, ResourceInfo.PROTO};

    private static DBModelDatabase instance;

    private final DBManager db = new DBManager();
    private String rootName = "CREATE";
    private ModelDatabaseProtocol protocol = ModelDatabaseProtocol.HTTP;
    private File cacheDir;
    private boolean initialised = false;
    private DBModelDatabaseHttpProxy proxy;
    private boolean urlHandlerSet = false;

    private DBModelDatabase() {
    }

    public static synchronized DBModelDatabase getInstance() {
        if (instance == null) {
            instance = new DBModelDatabase();
        }
        return instance;
    }

    /**
     * Opens (creating if needed) the database and its root category, and starts what the protocol
     * needs: the HTTP proxy once, or the modeldb: URL handler once.
     *
     * @param rootCategoryName name of the root category
     * @param cacheDirectory where items are unpacked; null for "cache" in the database home
     * @param protocol how model URLs are handed out
     */
    public synchronized void init(String rootCategoryName, File cacheDirectory, ModelDatabaseProtocol protocol) {
        this.rootName = rootCategoryName;
        this.protocol = protocol;
        if (cacheDirectory == null) {
            cacheDirectory = new File(System.getProperty(ModelDBHibernateUtil.DB_HOME_PROPERTY,
                    System.getProperty("user.home") + "/.modelbank"), "cache");
        }
        cacheDir = cacheDirectory.getAbsoluteFile();
        cacheDir.mkdirs();
        initialised = true;
        if (!db.checkConnection()) {
            log.severe("The local model bank could not be opened");
            return;
        }
        try {
            if (db.getRootCategory(rootName) == null) {
                db.createAndStoreCategory(rootName, Model.NORMAL, new Date(), null);
            }
        } finally {
            db.commitTransaction();
        }
        if (protocol == ModelDatabaseProtocol.HTTP && proxy == null) {
            try {
                proxy = new DBModelDatabaseHttpProxy();
            } catch (IOException e) {
                log.log(Level.SEVERE, "Failed to start the model bank proxy", e);
            }
        } else if (protocol == ModelDatabaseProtocol.MODELDB && !urlHandlerSet) {
            try {
                URL.setURLStreamHandlerFactory(new ModeldbURLStreamHandlerFactory(this));
                urlHandlerSet = true;
            } catch (Error e) {
                log.log(Level.SEVERE, "Failed to register the modeldb: URL handler", e);
            }
        }
    }

    /** The folder where items are unpacked. */
    public synchronized File getCacheDir() {
        return cacheDir;
    }

    // -- Categories -------------------------------------------------------

    @Override
    public String getCategoryStructure() {
        return getCategoryStructure((char) 0);
    }

    /**
     * One line per category, depth first: "level:type:flag:name", level 1 below the root, type N, M
     * or R, flag 0 when the category holds no model. With a type, only categories of that type and
     * the categories leading to them are listed.
     */
    @Override
    public synchronized String getCategoryStructure(char type) {
        StringBuilder sb = new StringBuilder();
        try {
            Category root = findCategory(null);
            if (root != null) {
                appendStructure(sb, root, 1, type);
            }
        } finally {
            db.commitTransaction();
        }
        return sb.toString();
    }

    private void appendStructure(StringBuilder sb, Category parent, int level, char type) {
        for (Category category : sorted(parent.getChildren())) {
            if (type == 0 || hasType(category, type)) {
                boolean empty = category.getItems().stream().noneMatch(DBModelDatabase::isCommitted);
                sb.append(level).append(':').append(Model.getTypeChar(category.getType())).append(':')
                        .append(empty ? '0' : '1').append(':').append(category.getName()).append('\n');
                appendStructure(sb, category, level + 1, type);
            }
        }
    }

    private static boolean hasType(Category category, char type) {
        if (Model.getTypeChar(category.getType()) == Character.toUpperCase(type)) {
            return true;
        }
        return category.getChildren().stream().anyMatch(c -> hasType(c, type));
    }

    /** The structure is read from the database, not from a URL. */
    @Override
    public String getCategoryStructureURL() {
        return null;
    }

    @Override
    public String getCategoryStructureURL(char type) {
        return null;
    }

    @Override
    public synchronized boolean isCategory(String path) {
        try {
            return isCategoryPath(path);
        } finally {
            db.commitTransaction();
        }
    }

    /**
     * Adds the last part of the path under the category the rest names. Returns 1 when added, 2
     * when it exists already, 0 on error.
     */
    @Override
    public synchronized int addCategory(String path, int flags) {
        try {
            int slash = path.lastIndexOf('/');
            Category parent = findCategory(slash < 0 ? null : path.substring(0, slash));
            String name = path.substring(slash + 1).trim().replace(' ', '_');
            if (parent == null || name.isEmpty()) {
                return 0;
            }
            if (child(parent, name) != null) {
                return 2;
            }
            return db.createAndStoreCategory(name, flags, new Date(), parent) != null ? 1 : 0;
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Failed to add category " + path, e);
            return 0;
        } finally {
            db.commitTransaction();
        }
    }

    /**
     * Deletes the category with its sub-categories and models. The root cannot be deleted.
     */
    @Override
    public synchronized int deleteCategory(String path) {
        try {
            Category category = findCategory(path);
            if (category == null || category.getParent() == null) {
                return 0;
            }
            db.deleteCategory(category);
            return 1;
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Failed to delete category " + path, e);
            return 0;
        } finally {
            db.commitTransaction();
        }
    }

    /**
     * Renames a category; spaces become underscores. Returns 2 when a sibling has the new name.
     */
    @Override
    public synchronized int setCategoryId(String path, String newName) {
        try {
            Category category = findCategory(path);
            newName = newName.trim().replace(' ', '_');
            if (category == null || category.getParent() == null || newName.isEmpty()) {
                return 0;
            }
            if (child(category.getParent(), newName) != null) {
                return 2;
            }
            category.setName(newName);
            return 1;
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Failed to rename category " + path, e);
            return 0;
        } finally {
            db.commitTransaction();
        }
    }

    /**
     * Moves a category, or every version of a model, into the target category (null or "/" for the
     * root). Returns 2 when the target already holds an entry of that name, 0 when the source or
     * target is missing or a category would move into itself.
     */
    @Override
    public synchronized int moveEntry(String fromPath, String toPath) {
        try {
            Category target = findCategory(toPath);
            if (target == null) {
                return 0;
            }
            Category category = isCategoryPath(fromPath) ? findCategory(fromPath) : null;
            if (category != null) {
                for (Category c = target; c != null; c = c.getParent()) {
                    if (c == category) {
                        return 0;
                    }
                }
                if (child(target, category.getName()) != null) {
                    return 2;
                }
                // Only the owning side changes: leaving the old parent's collection as it is keeps
                // the category from being removed as an orphan.
                category.setParent(target);
                return 1;
            }
            List<Item> versions = findVersions(fromPath, null);
            if (versions.isEmpty()) {
                return 0;
            }
            String name = versions.get(0).getName();
            if (target.getItems().stream().anyMatch(i -> i.getName().equals(name))) {
                return 2;
            }
            for (Item item : versions) {
                item.setCategory(target);
            }
            return 1;
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Failed to move " + fromPath, e);
            return 0;
        } finally {
            db.commitTransaction();
        }
    }

    // -- Models -----------------------------------------------------------

    /**
     * The newest committed version of each model directly in the category. With versionOnly,
     * every date tag keeps its own newest version.
     */
    @Override
    public Model[] getModels(String category, boolean versionOnly) {
        List<Model> models = new ArrayList<>();
        List<Item> toCache = new ArrayList<>();
        synchronized (this) {
            try {
                Category cat = findCategory(category);
                if (cat != null) {
                    String path = pathOf(cat);
                    for (Item item : db.getLastVersionOfItems(cat.getItems(), versionOnly)) {
                        // A version still waiting for its commit leaves the one before it shown.
                        if (!isCommitted(item)) {
                            item = newest(cat, item.getName(), item.getDateTag(), true);
                        }
                        if (item != null) {
                            models.add(toModel(item, path));
                            toCache.add(item);
                        }
                    }
                }
            } finally {
                db.commitTransaction();
            }
        }
        for (Item item : toCache) {
            writeSideFiles(item);
        }
        models.sort(Comparator.comparing(m -> String.valueOf(m.getName()).toLowerCase()));
        return models.toArray(new Model[0]);
    }

    @Override
    public Model getModel(String modelPath, Date version) {
        Item item;
        Model model = null;
        synchronized (this) {
            try {
                item = findItem(modelPath, version, 0);
                if (item != null && !isCommitted(item)) {
                    item = newest(item.getCategory(), item.getName(), item.getDateTag(), true);
                }
                if (item != null) {
                    model = toModel(item, pathOf(item.getCategory()));
                }
            } finally {
                db.commitTransaction();
            }
        }
        if (item != null) {
            writeSideFiles(item);
        }
        return model;
    }

    /**
     * Adds a model; see the longer form. The new version is committed at once.
     */
    @Override
    public String addModel(File modelDir, String category, Date dateTag) {
        return addModel(modelDir, category, dateTag, null, null, null, null, true);
    }

    /**
     * Stores the model folder as a new version of the model named after the folder. A new version
     * takes over the details of the one before it. The icon defaults to "name.jpg" in the folder.
     *
     * @param modelDir the organised model folder
     * @param category category path
     * @param dateTag date tag of the version, or null
     * @param iconFile icon, or null
     * @param metaDescription description of the meta data, or null
     * @param metaDataFile binary meta data, or null
     * @param metaCharDataFile text meta data (properties), or null
     * @param autoCommit false to keep the model hidden until commitModel
     * @return "OK NEW" for a new model, "OK" for a new version, "ERROR" otherwise
     */
    public synchronized String addModel(File modelDir, String category, Date dateTag, File iconFile,
            String metaDescription, File metaDataFile, File metaCharDataFile, boolean autoCommit) {
        File zip = null;
        try {
            Category cat = findCategory(category);
            if (cat == null || modelDir == null || !modelDir.isDirectory()) {
                return "ERROR";
            }
            String name = modelDir.getName();
            Item previous = newest(cat, name, dateTag, false);
            zip = new ZipHelper(modelDir, Files.createTempDirectory("modelbank").toString()).getFile();
            if (iconFile == null) {
                iconFile = new File(modelDir, name + ".jpg");
            }
            Blob icon = iconFile.isFile() ? BlobProxy.generateProxy(Files.readAllBytes(iconFile.toPath())) : null;
            String metaCharData = metaCharDataFile != null ? new String(Files.readAllBytes(metaCharDataFile.toPath()), StandardCharsets.UTF_8) : null;
            Item item;
            try (InputStream data = new FileInputStream(zip);
                    InputStream metaData = metaDataFile != null ? new FileInputStream(metaDataFile) : null) {
                item = db.createAndStoreItem(name, new Date(), cat, dateTag, icon, data, zip.length(), metaDescription,
                        metaData, metaDataFile != null ? metaDataFile.length() : 0, metaCharData);
            }
            if (item == null) {
                return "ERROR";
            }
            ItemAttributes attributes = new ItemAttributes();
            Properties properties = new Properties();
            if (previous != null) {
                copyAttributes(previous.getAttributes(), attributes);
                if (previous.getProperties() != null) {
                    properties.putAll(previous.getProperties());
                }
            } else {
                attributes.setOwner(System.getProperty("user.name"));
            }
            File wrl = new File(modelDir, name + ".wrl");
            attributes.setFileSize(String.valueOf(wrl.isFile() ? wrl.length() : zip.length()));
            properties.remove(COMMITTED);
            if (!autoCommit) {
                properties.setProperty(COMMITTED, "false");
            }
            Item stored = db.getItem(item.getId(), false);
            if (previous != null) {
                stored.setDisplayName(previous.getDisplayName());
            }
            stored.setAttributes(attributes);
            stored.setProperties(properties);
            return previous == null ? "OK NEW" : "OK";
        } catch (IOException | RuntimeException e) {
            log.log(Level.SEVERE, "Failed to add model " + modelDir, e);
            return "ERROR";
        } finally {
            db.commitTransaction();
            if (zip != null) {
                FileUtils.deleteDir(zip.getParentFile());
            }
        }
    }

    /**
     * Makes a model added without commit visible. Returns 1, or 0 when the model is missing.
     */
    @Override
    public synchronized int commitModel(String modelPath, Date dateTag) {
        try {
            Item item = findItem(modelPath, dateTag, 0);
            return item != null && db.setItemProperty(item.getId(), COMMITTED, "true") != null ? 1 : 0;
        } finally {
            db.commitTransaction();
        }
    }

    /**
     * Deletes every version of the model (of the date tag, when one is given).
     */
    @Override
    public synchronized int deleteModel(String modelPath, Date dateTag) {
        try {
            List<Item> versions = findVersions(modelPath, dateTag);
            for (Item item : versions) {
                db.deleteItem(item);
            }
            return versions.isEmpty() ? 0 : 1;
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Failed to delete model " + modelPath, e);
            return 0;
        } finally {
            db.commitTransaction();
        }
    }

    /**
     * Installs a model bank package: its folders are categories (below the given one; type from
     * CREATE_CATEGORY_ATTRIBUTES), and each item folder (holding CREATE_ITEM_TAG) adds its numbered
     * versions "n/name/" in order, with the attributes of "n/CREATE_ITEM_ATTRIBUTES". Entries marked
     * hidden are left out. Returns 1 when all went in, 0 otherwise.
     */
    @Override
    public int addModelPackage(File packageFile, String category) {
        File dir = null;
        try {
            dir = Files.createTempDirectory("modelbank_package").toFile();
            if (ZipHelper.unzip(packageFile, dir) == null) {
                return 0;
            }
            return installFolder(dir, category == null ? "" : category) ? 1 : 0;
        } catch (IOException e) {
            log.log(Level.SEVERE, "Failed to install package " + packageFile, e);
            return 0;
        } finally {
            if (dir != null) {
                FileUtils.deleteDir(dir);
            }
        }
    }

    private boolean installFolder(File dir, String categoryPath) throws IOException {
        boolean ok = true;
        for (File folder : dir.listFiles(File::isDirectory)) {
            File tag = new File(folder, "CREATE_ITEM_TAG");
            File attributes = new File(folder, "CREATE_CATEGORY_ATTRIBUTES");
            if (Boolean.parseBoolean(readBlocks(tag.exists() ? tag : attributes).get("hidden"))) {
                continue;
            }
            String path = categoryPath + "/" + folder.getName();
            if (tag.exists()) {
                File[] versions = folder.listFiles(f -> f.isDirectory() && f.getName().matches("\\d+"));
                Arrays.sort(versions, Comparator.comparingLong(f -> Long.parseLong(f.getName())));
                for (File version : versions) {
                    File modelDir = new File(version, folder.getName());
                    if (modelDir.isDirectory()) {
                        Map<String, String> values = readBlocks(new File(version, "CREATE_ITEM_ATTRIBUTES"));
                        ok &= addModel(modelDir, categoryPath, null).startsWith("OK")
                                && setModelAttributes(path, null, values.keySet().toArray(new String[0]), values.values().toArray(new String[0]));
                    }
                }
            } else {
                String type = readBlocks(attributes).get("type");
                int flags = type == null || type.isEmpty() ? Model.NORMAL : type.charAt(0) == Model.MANIKIN_CHAR ? Model.MANIKIN : type.charAt(0) == Model.ROOM_CHAR ? Model.ROOM : Model.NORMAL;
                if (!isCategory(path) && addCategory(path, flags) != 1) {
                    return false;
                }
                ok &= installFolder(folder, path);
            }
        }
        return ok;
    }

    /**
     * Reads a file of "&lt;name&gt;", value lines, "&lt;/name&gt;" blocks, as createXML writes them; a
     * missing file gives none.
     */
    private static Map<String, String> readBlocks(File file) throws IOException {
        Map<String, String> blocks = new LinkedHashMap<>();
        if (file.isFile()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("<([^/<>]+)>\\r?\\n(.*?)\\r?\\n?</\\1>", Pattern.DOTALL).matcher(text);
            while (m.find()) {
                blocks.put(m.group(1), m.group(2));
            }
        }
        return blocks;
    }

    /**
     * Unpacks the files of the model folder of the version into the export folder.
     */
    @Override
    public boolean exportModel(String modelPath, Date dateTag, File exportPath, int version) {
        Long id;
        String name;
        synchronized (this) {
            try {
                Item item = findItem(modelPath, dateTag, version);
                id = item != null ? item.getId().longValue() : null;
                name = item != null ? item.getName() : null;
            } finally {
                db.commitTransaction();
            }
        }
        if (id == null) {
            return false;
        }
        File zip = null;
        File dir = null;
        try {
            zip = File.createTempFile("modelbank", ".zip");
            saveData(id, zip);
            // The stored entries start with the item's folder; its files go into the export folder.
            dir = Files.createTempDirectory("modelbank_export").toFile();
            if (ZipHelper.unzip(zip, dir) == null) {
                return false;
            }
            FileUtils.copy(new File(dir, name), exportPath);
            return true;
        } catch (IOException e) {
            log.log(Level.SEVERE, "Failed to export " + modelPath, e);
            return false;
        } finally {
            if (zip != null) {
                zip.delete();
            }
            if (dir != null) {
                FileUtils.deleteDir(dir);
            }
        }
    }

    // -- Attributes and properties -----------------------------------------

    /** Template of the details panel: the attribute ids, then their labels. */
    @Override
    public Vector getDetailsTemplate() {
        Vector<String[]> template = new Vector<>();
        template.add(TEMPLATE_IDS.clone());
        template.add(TEMPLATE_LABELS.clone());
        return template;
    }

    @Override
    public synchronized boolean setModelAttributes(String modelPath, Date dateTag, String[] attributes, String[] values) {
        if (attributes.length != values.length) {
            return false;
        }
        try {
            Item item = findItem(modelPath, dateTag, 0);
            if (item == null) {
                return false;
            }
            if (item.getAttributes() == null) {
                item.setAttributes(new ItemAttributes());
            }
            Properties properties = new Properties();
            if (item.getProperties() != null) {
                properties.putAll(item.getProperties());
            }
            for (int i = 0; i < attributes.length; i++) {
                setAttribute(item, properties, attributes[i], values[i] != null ? values[i] : "");
            }
            item.setProperties(properties);
            return true;
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Failed to set attributes of " + modelPath, e);
            return false;
        } finally {
            db.commitTransaction();
        }
    }

    /**
     * Values of the attributes, "" for unset ones; null when the model is missing.
     */
    @Override
    public synchronized String[] getModelAttributes(String modelPath, Date dateTag, String[] attributes) {
        try {
            Item item = findItem(modelPath, dateTag, 0);
            if (item == null) {
                return null;
            }
            String[] values = new String[attributes.length];
            for (int i = 0; i < attributes.length; i++) {
                values[i] = getAttribute(item, attributes[i]);
            }
            return values;
        } finally {
            db.commitTransaction();
        }
    }

    @Override
    public String getModelAttribute(String modelPath, Date dateTag, String attribute) {
        String[] values = getModelAttributes(modelPath, dateTag, new String[] {attribute});
        return values != null ? values[0] : null;
    }

    @Override
    public String getModelComments(String modelPath, Date dateTag) {
        return getModelAttribute(modelPath, dateTag, "comments");
    }

    private static void setAttribute(Item item, Properties properties, String name, String value) {
        ItemAttributes a = item.getAttributes();
        switch (name.toLowerCase()) {
            case "objectname": item.setDisplayName(value); break;
            case "comments": a.setComments(value); break;
            case "dimension": a.setDimension(value); break;
            case "boundingbox": a.setBoundingBox(value); break;
            case "polygon": a.setPolygons(value); break;
            case "owner": a.setOwner(value); break;
            case "filesize": a.setFileSize(value); break;
            case "manufacturer": a.setManufacturer(value); break;
            case "manufacturermodelnr": a.setManufacturerModel(value); break;
            case "price": a.setPrice(value); break;
            case "version":
            case "dateadded":
                break; // kept by the database
            default: properties.setProperty(name, value);
        }
    }

    private static String getAttribute(Item item, String name) {
        ItemAttributes a = item.getAttributes() != null ? item.getAttributes() : new ItemAttributes();
        String value;
        switch (name.toLowerCase()) {
            case "objectname": value = item.getDisplayName(); break;
            case "comments": value = a.getComments(); break;
            case "dimension": value = a.getDimension(); break;
            case "boundingbox": value = a.getBoundingBox(); break;
            case "polygon": value = a.getPolygons(); break;
            case "owner": value = a.getOwner(); break;
            case "filesize": value = a.getFileSize(); break;
            case "manufacturer": value = a.getManufacturer(); break;
            case "manufacturermodelnr": value = a.getManufacturerModel(); break;
            case "price": value = a.getPrice(); break;
            case "version": value = String.valueOf(item.getVersion()); break;
            case "dateadded": value = DateFormat.getDateTimeInstance().format(item.getDate()); break;
            default:
                value = item.getProperties() != null ? item.getProperties().getProperty(name) : null;
                if (value == null && name.equalsIgnoreCase("datemodified")) {
                    value = DateFormat.getDateTimeInstance().format(item.getDate());
                }
        }
        return value != null ? value : "";
    }

    private static void copyAttributes(ItemAttributes from, ItemAttributes to) {
        if (from == null) {
            return;
        }
        to.setManufacturer(from.getManufacturer());
        to.setManufacturerModel(from.getManufacturerModel());
        to.setPrice(from.getPrice());
        to.setComments(from.getComments());
        to.setDimension(from.getDimension());
        to.setBoundingBox(from.getBoundingBox());
        to.setOwner(from.getOwner());
        to.setPolygons(from.getPolygons());
    }

    @Override
    public synchronized boolean setModelProperty(String modelPath, Date dateTag, String name, String value) {
        try {
            Item item = findItem(modelPath, dateTag, 0);
            return item != null && db.setItemProperty(item.getId(), name, value) != null;
        } finally {
            db.commitTransaction();
        }
    }

    @Override
    public synchronized List<Model> findModelWithProperty(String name, String value) {
        try {
            List<Item> items = db.findItemWithProperty(name, value);
            if (items == null) {
                return null;
            }
            List<Model> models = new ArrayList<>();
            for (Item item : items) {
                models.add(toModel(item, pathOf(item.getCategory())));
            }
            return models;
        } finally {
            db.commitTransaction();
        }
    }

    /**
     * Ids, version and URL of each model in the category, three lines a model; with a filter
     * registered for the category only the models whose URL it lists.
     */
    @Override
    public String getModelIdList(String category, Hashtable filter) {
        String key = category.startsWith("/") ? category.substring(1) : category;
        Vector urls = filter != null ? (Vector) filter.get(key.endsWith("/") ? key : key + "/") : null;
        StringBuilder sb = new StringBuilder();
        for (Model m : getModels(category, false)) {
            String version = getModelAttribute(m.getPath(), null, "version");
            boolean listed = urls == null;
            for (int i = 0; urls != null && i < urls.size(); i++) {
                listed |= m.getModelURL().equals(((String) urls.elementAt(i)).trim());
            }
            if (listed) {
                sb.append(m.getPath()).append('\n').append(version).append('\n').append(m.getModelURL()).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * The resources the model's folder holds, by the FileOrganizer folder they sit in.
     */
    @Override
    public ResourceInfo[] getResourceInfo(String modelPath, Date dateTag) {
        Long id;
        synchronized (this) {
            try {
                Item item = findItem(modelPath, dateTag, 0);
                id = item != null ? item.getId().longValue() : null;
            } finally {
                db.commitTransaction();
            }
        }
        List<ResourceInfo> infos = new ArrayList<>();
        if (id != null) {
            cacheItem(id);
            for (File file : FileUtils.getAllFiles(new File(cacheDir, String.valueOf(id)))) {
                for (int i = 0; i < RESOURCE_FOLDERS.length; i++) {
                    if (file.getParentFile().getName().equals(RESOURCE_FOLDERS[i])) {
                        infos.add(new ResourceInfo(toURL(file), String.valueOf(file.length()),
                                DateFormat.getDateTimeInstance().format(new Date(file.lastModified())), RESOURCE_TYPES[i]));
                    }
                }
            }
        }
        return infos.toArray(new ResourceInfo[0]);
    }

    // -- URLs and the cache -------------------------------------------------

    /**
     * URL of the model file of a version; the first argument is the model path ("category/name")
     * or, with the category given apart, the model name.
     */
    @Override
    public String getModelURL(String modelPath, int version, String categoryPath, Date dateTag) {
        Long id = findId(modelPath, version, categoryPath, dateTag);
        return id != null ? toURL(new File(new File(cacheDir, String.valueOf(id)), id + ".wrl")) : null;
    }

    @Override
    public String getModelIconURL(String modelPath, int version, String categoryPath, Date dateTag) {
        Long id = findId(modelPath, version, categoryPath, dateTag);
        if (id == null) {
            return null;
        }
        File icon = new File(cacheDir, id + ".jpg");
        if (!icon.exists()) {
            db.saveItemIconToFile(id, icon);
            db.commitTransaction();
        }
        return toURL(icon);
    }

    private synchronized Long findId(String modelPath, int version, String categoryPath, Date dateTag) {
        try {
            Item item = findItem(modelPath.contains("/") || categoryPath == null ? modelPath : categoryPath + "/" + modelPath,
                    dateTag, version);
            if (item != null && version == 0 && !isCommitted(item)) {
                item = newest(item.getCategory(), item.getName(), item.getDateTag(), true);
            }
            return item != null ? item.getId().longValue() : null;
        } finally {
            db.commitTransaction();
        }
    }

    /**
     * Unpacks the item into "id/" of the cache unless it is there: the zip's model folder becomes
     * the item folder and its main VRML file "id.wrl".
     */
    public synchronized void cacheItem(long id) {
        File dir = new File(cacheDir, String.valueOf(id));
        if (new File(dir, id + ".wrl").exists()) {
            return;
        }
        File zip = new File(cacheDir, id + ".zip");
        try {
            saveData(id, zip);
            if (zip.exists()) {
                unpackItem(zip, dir, id);
            }
        } catch (IOException e) {
            log.log(Level.SEVERE, "Failed to cache item " + id, e);
        } finally {
            zip.delete();
        }
    }

    private static void unpackItem(File zip, File dir, long id) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            List<? extends ZipEntry> entries = Collections.list(zipFile.entries());
            String folder = entries.isEmpty() ? "" : entries.get(0).getName().replaceFirst("/.*", "");
            for (ZipEntry entry : entries) {
                if (!entry.getName().startsWith(folder + "/")) {
                    folder = "";
                }
            }
            String prefix = folder.isEmpty() ? "" : folder + "/";
            // The folder's namesake is the main file, else the first VRML file at the top.
            String main = null;
            for (ZipEntry entry : entries) {
                String name = entry.getName().substring(prefix.length());
                if (!name.contains("/") && name.toLowerCase().endsWith(".wrl")
                        && (main == null || name.equals(folder + ".wrl"))) {
                    main = name;
                }
            }
            for (ZipEntry entry : entries) {
                String name = entry.getName().substring(prefix.length());
                if (name.equals(main)) {
                    name = id + ".wrl";
                }
                File target = new File(dir, name);
                if (entry.isDirectory() || !target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void saveData(long id, File file) {
        try {
            db.saveItemDataToFile(id, file);
        } finally {
            db.commitTransaction();
        }
    }

    /**
     * Icon and meta data files named by the models' URLs; a file URL needs the item unpacked.
     */
    private void writeSideFiles(Item item) {
        long id = item.getId();
        File icon = new File(cacheDir, id + ".jpg");
        if (item.getIcon() != null && !icon.exists()) {
            db.saveItemIconToFile(id, icon);
            db.commitTransaction();
        }
        File meta = new File(cacheDir, id + ".meta");
        if (item.getMetaData() != null && !meta.exists()) {
            db.saveItemMetaDataToFile(id, meta);
            db.commitTransaction();
        }
        File metaChar = new File(cacheDir, id + ".properties");
        if (item.getMetaCharData() != null && !metaChar.exists()) {
            db.saveItemMetaCharDataToFile(id, metaChar);
            db.commitTransaction();
        }
        if (protocol == ModelDatabaseProtocol.FILE) {
            cacheItem(id);
        }
    }

    private String toURL(File file) {
        String path = file.getAbsolutePath().replace('\\', '/').replace(" ", "%20");
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        switch (protocol) {
            case FILE:
                return "file:" + path;
            case MODELDB:
                return "modeldb:" + path;
            default:
                return DBModelDatabaseHttpProxy.CONN_BASE_URL + path;
        }
    }

    /**
     * Opens a cached file by its path; a model file "id.wrl" is unpacked first.
     */
    @Override
    public InputStream getResourceInputStream(String name) throws IOException {
        File file = new File(name);
        Matcher m = Pattern.compile("(\\d+)\\.wrl").matcher(file.getName());
        if (m.matches()) {
            cacheItem(Long.parseLong(m.group(1)));
        }
        return new FileInputStream(file);
    }

    // -- Session --------------------------------------------------------------

    /** The local bank needs no server session. */
    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public String getUsername() {
        return System.getProperty("user.name");
    }

    @Override
    public String getHost() {
        return "localhost";
    }

    @Override
    public synchronized void shutdown() {
        db.shutdown();
    }

    // -- Lookups (callers commit) ------------------------------------------------

    /**
     * The category at the path below the root ("a/b", "/a/b"; null or "" for the root), or null.
     * The transaction is left open, so the category's collections can be read.
     */
    private Category findCategory(String path) {
        if (!initialised) {
            init(rootName, null, protocol);
        }
        Category category = db.getRootCategory(rootName);
        if (path != null) {
            for (String part : path.split("/")) {
                if (category != null && !part.isEmpty()) {
                    category = child(category, part);
                }
            }
        }
        return category;
    }

    private boolean isCategoryPath(String path) {
        return path != null && !path.replace("/", "").isEmpty() && findCategory(path) != null;
    }

    private static Category child(Category parent, String name) {
        for (Category c : parent.getChildren()) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * The given version (0 for the newest) of the model at "category/name", or null.
     */
    private Item findItem(String modelPath, Date dateTag, int version) {
        Item found = null;
        for (Item item : findVersions(modelPath, dateTag)) {
            if (version > 0 ? item.getVersion() == version : found == null || item.getVersion() > found.getVersion()) {
                found = item;
            }
        }
        return found;
    }

    private List<Item> findVersions(String modelPath, Date dateTag) {
        List<Item> versions = new ArrayList<>();
        if (modelPath == null) {
            return versions;
        }
        int slash = modelPath.lastIndexOf('/');
        Category category = findCategory(slash < 0 ? null : modelPath.substring(0, slash));
        String name = modelPath.substring(slash + 1);
        if (category != null) {
            for (Item item : category.getItems()) {
                if (item.getName().equals(name) && (dateTag == null
                        || (item.getDateTag() != null && item.getDateTag().getTime() == dateTag.getTime()))) {
                    versions.add(item);
                }
            }
        }
        return versions;
    }

    private static Item newest(Category category, String name, Date dateTag, boolean committedOnly) {
        Item found = null;
        for (Item item : category.getItems()) {
            if (committedOnly && !isCommitted(item)) {
                continue;
            }
            boolean sameTag = dateTag == null ? item.getDateTag() == null
                    : item.getDateTag() != null && item.getDateTag().getTime() == dateTag.getTime();
            if (item.getName().equals(name) && sameTag && (found == null || item.getVersion() > found.getVersion())) {
                found = item;
            }
        }
        return found;
    }

    private static String pathOf(Category category) {
        String path = "";
        for (Category c = category; c != null && c.getParent() != null; c = c.getParent()) {
            path = path.isEmpty() ? c.getName() : c.getName() + "/" + path;
        }
        return path;
    }

    private static List<Category> sorted(java.util.Collection<Category> categories) {
        List<Category> list = new ArrayList<>(categories);
        list.sort(Comparator.comparing(c -> c.getName().toLowerCase()));
        return list;
    }

    private static boolean isCommitted(Item item) {
        return item.getProperties() == null || !"false".equals(item.getProperties().getProperty(COMMITTED));
    }

    private Model toModel(Item item, String categoryPath) {
        long id = item.getId();
        Model model = new Model(item.getDisplayName(), item.getName(), categoryPath,
                item.getIcon() != null ? toURL(new File(cacheDir, id + ".jpg")) : null,
                toURL(new File(new File(cacheDir, String.valueOf(id)), id + ".wrl")));
        Properties properties = new Properties();
        if (item.getProperties() != null) {
            properties.putAll(item.getProperties());
        }
        model.setProperties(properties);
        String type = properties.getProperty("type");
        model.setType(type != null && Model.getTypeInt(type) > 0 ? Model.getTypeInt(type) : item.getCategory().getType());
        model.setMetaDescription(item.getMetaDescription());
        if (item.getMetaData() != null) {
            model.setMetaDataURL(toURL(new File(cacheDir, id + ".meta")));
        }
        if (item.getMetaCharData() != null) {
            model.setMetaCharDataURL(toURL(new File(cacheDir, id + ".properties")));
        }
        return model;
    }
}
