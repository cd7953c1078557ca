package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer.Call;
import standin.server.StandInServer.Script;

/**
 * Stand-in for the suite's server: the itembank (model bank) scripts, on the folder layout of a
 * model bank package. Under CREATE/items/ a category is a folder (its type and hidden flag in
 * CREATE_CATEGORY_ATTRIBUTES); an item is a folder holding CREATE_ITEM_TAG (current and pending
 * version, hidden flag, owner, date added; empty in a package, where the highest version is
 * current) and numbered version folders n/, each with CREATE_ITEM_ATTRIBUTES, CREATE_ITEM_METADATA
 * (the tags) and n/&lt;item&gt;/ holding the model files. Attribute files are the "&lt;name&gt;",
 * value, "&lt;/name&gt;" blocks the clients send. Deleting hides a category or item; adding it
 * again brings it back.
 */
final class ItemBank {

    private static final String CATEGORY_FILE = "CREATE_CATEGORY_ATTRIBUTES";
    private static final String TAG_FILE = "CREATE_ITEM_TAG";
    private static final String ATTRIBUTES_FILE = "CREATE_ITEM_ATTRIBUTES";
    private static final String METADATA_FILE = "CREATE_ITEM_METADATA";

    private final File dir;
    private final File template;

    ItemBank(File dir, File template) {
        this.dir = dir;
        this.template = template;
    }

    void register(Map<String, Script> scripts) {
        scripts.put("itembank/getCategoryStructure.pl", this::structure);
        scripts.put("itembank/getItems.pl", this::items);
        scripts.put("itembank/getAttributes.pl", this::getAttributes);
        scripts.put("itembank/setAttributes.pl", this::setAttributes);
        scripts.put("itembank/getCommentsTemplate.pl", this::commentsTemplate);
        scripts.put("itembank/getResources.pl", this::resources);
        scripts.put("itembank/addItem.pl", this::addItem);
        scripts.put("itembank/finishedAddingItem.pl", this::commit);
        scripts.put("itembank/newCategory.pl", this::newCategory);
        scripts.put("itembank/deleteCategory.pl", c -> hide(c, false));
        scripts.put("itembank/deleteItem.pl", c -> hide(c, true));
        scripts.put("itembank/renameCategory.pl", this::rename);
        scripts.put("itembank/mergeDirectory.pl", this::move);
        scripts.put("itembank/checkCategoryExists.pl", this::checkExists);
        scripts.put("itembank/installPackage.pl", this::installPackage);
        scripts.put("itembank/zipItem.pl", this::zipItem);
        scripts.put("itembank/zipItemVersion.pl", this::zipItem);
    }

    /* ---------------------------------------------------------------- folders and flags */

    private File folder(String path) throws IOException {
        String p = path.replace('\\', '/').replaceAll("^/+|/+$", "");
        return p.isEmpty() ? dir : new File(dir, Store.path(p));
    }

    private String relative(File f) {
        return f.equals(dir) ? "" : dir.toPath().relativize(f.toPath()).toString().replace('\\', '/');
    }

    private static boolean isItem(File f) {
        return new File(f, TAG_FILE).isFile();
    }

    private static Map<String, String> read(File f) throws IOException {
        return Store.blocks(Store.read(f));
    }

    private static boolean hidden(File f) throws IOException {
        return Boolean.parseBoolean(read(new File(f, isItem(f) ? TAG_FILE : CATEGORY_FILE)).get("hidden"));
    }

    private static void set(File f, String key, String value) throws IOException {
        Map<String, String> map = read(f);
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
        Store.write(f, Store.blocks(map));
    }

    private static char type(File category) throws IOException {
        String t = read(new File(category, CATEGORY_FILE)).get("type");
        return t == null || t.isEmpty() ? 'N' : t.charAt(0);
    }

    private static List<Integer> versions(File item) {
        List<Integer> versions = new ArrayList<>();
        for (File v : Store.dirs(item)) {
            if (v.getName().matches("\\d+")) {
                versions.add(Integer.parseInt(v.getName()));
            }
        }
        versions.sort(null);
        return versions;
    }

    /** The committed version shown to the tools, 0 when none is. */
    private static int current(File item) throws IOException {
        Map<String, String> tag = read(new File(item, TAG_FILE));
        if (tag.containsKey("current")) {
            return Integer.parseInt(tag.get("current"));
        }
        int pending = tag.containsKey("pending") ? Integer.parseInt(tag.get("pending")) : -1;
        int current = 0;
        for (int v : versions(item)) {
            if (v != pending) {
                current = v;
            }
        }
        return current;
    }

    /** The version attributes are written to: the pending one while an upload runs. */
    private static File workVersion(File item) throws IOException {
        String pending = read(new File(item, TAG_FILE)).get("pending");
        return new File(item, pending != null ? pending : String.valueOf(current(item)));
    }

    /**
     * The item a model path ("cat/sub/item"), a model bank path or a model URL names, or null.
     */
    private File item(String ref) throws IOException {
        String r = ref.replace('\\', '/');
        int i = r.indexOf("CREATE/items/");
        if (i >= 0) {
            r = r.substring(i + "CREATE/items/".length());
        } else if (r.startsWith("mbt:")) {
            r = r.substring(4);
        }
        File f = dir;
        for (String part : r.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            f = new File(f, Store.path(part));
            if (isItem(f)) {
                return f;
            }
        }
        return null;
    }

    private List<File> visibleItems(File category) throws IOException {
        List<File> items = new ArrayList<>();
        for (File f : Store.dirs(category)) {
            if (isItem(f) && !hidden(f) && current(f) > 0) {
                items.add(f);
            }
        }
        return items;
    }

    private boolean hasType(File category, char filter) throws IOException {
        if (type(category) == filter) {
            return true;
        }
        for (File f : Store.dirs(category)) {
            if (!isItem(f) && !hidden(f) && hasType(f, filter)) {
                return true;
            }
        }
        return false;
    }

    /* ---------------------------------------------------------------- reading */

    /**
     * getCategoryStructure.pl[?filter]: a line a visible category, depth first:
     * level:type:items:name, items being 0 for an empty one. With a filter (N, M, R) only the
     * categories of that type and the ones above them.
     */
    private Object structure(Call c) throws IOException {
        StringBuilder sb = new StringBuilder();
        char filter = c.arg(0).isEmpty() ? 0 : Character.toUpperCase(c.arg(0).charAt(0));
        structure(dir, 1, filter, sb);
        return sb.toString();
    }

    private void structure(File parent, int level, char filter, StringBuilder sb) throws IOException {
        for (File f : Store.dirs(parent)) {
            if (!isItem(f) && !hidden(f) && (filter == 0 || hasType(f, filter))) {
                sb.append(level).append(':').append(type(f)).append(':').append(visibleItems(f).size()).append(':')
                        .append(f.getName()).append('\n');
                structure(f, level + 1, filter, sb);
            }
        }
    }

    /**
     * getItems.pl?category: the number of items, then five lines an item: model URL, icon URL,
     * category, item id, item name.
     */
    private Object items(Call c) throws IOException {
        File category = folder(c.arg(0));
        List<File> items = category.isDirectory() ? visibleItems(category) : new ArrayList<>();
        StringBuilder sb = new StringBuilder().append(items.size()).append('\n');
        for (File item : items) {
            String id = item.getName();
            String files = c.base + "CREATE/items/" + relative(item) + "/" + current(item) + "/" + id + "/" + id;
            String name = attributes(item).get("name");
            sb.append(files).append(".wrl\n").append(files).append(".jpg\n").append(relative(category)).append('\n').append(id)
                    .append('\n').append(name == null || name.trim().isEmpty() ? id : name.trim()).append('\n');
        }
        return sb.toString();
    }

    /** The attributes of an item's work version, with those the server keeps itself. */
    private Map<String, String> attributes(File item) throws IOException {
        File version = workVersion(item);
        Map<String, String> tag = read(new File(item, TAG_FILE));
        Map<String, String> map = new LinkedHashMap<>();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        map.put("version", version.getName());
        map.put("filesize", String.valueOf(Store.size(new File(version, item.getName()))));
        map.put("dateadded", tag.containsKey("dateadded") ? tag.get("dateadded") : date.format(new Date(new File(item, "1").lastModified())));
        map.put("datemodified", date.format(new Date(version.lastModified())));
        map.put("owner", tag.containsKey("owner") ? tag.get("owner") : "-");
        map.putAll(read(new File(version, ATTRIBUTES_FILE)));
        return map;
    }

    /**
     * getAttributes.pl?item+name+name... (or item;item;+name...): the number of lines that follow,
     * then each attribute's value (empty when unset), item after item.
     */
    private Object getAttributes(Call c) throws IOException {
        StringBuilder values = new StringBuilder();
        int lines = 0;
        // The Layout Tool's model bank asks for several items at once, each followed by ';'.
        for (String ref : c.arg(0).split(";")) {
            File item = item(ref);
            if (item == null) {
                return "error";
            }
            Map<String, String> map = attributes(item);
            for (int i = 1; i < c.args.size(); i++) {
                String v = map.getOrDefault(c.arg(i), "");
                values.append(v).append('\n');
                lines += v.split("\n", -1).length;
            }
        }
        return lines + "\n" + values;
    }

    /** setAttributes.pl?item, the attribute blocks as text. The tags also go to the metadata. */
    private Object setAttributes(Call c) throws IOException {
        File item = item(c.arg(0));
        if (item == null) {
            return "error";
        } else if (!c.user.mbt) {
            return "denied";
        }
        File version = workVersion(item);
        Map<String, String> map = read(new File(version, ATTRIBUTES_FILE));
        Map<String, String> sent = Store.blocks(c.text());
        map.putAll(sent);
        Store.write(new File(version, ATTRIBUTES_FILE), Store.blocks(map));
        if (sent.containsKey("tags")) {
            Store.write(new File(version, METADATA_FILE), sent.get("tags") + "\n");
        }
        return "ok";
    }

    /**
     * getCommentsTemplate.pl: the number of lines, then a key line and a label line for each
     * details field (the template file in the data folder; the last field is the notes).
     */
    private Object commentsTemplate(Call c) throws IOException {
        if (!template.isFile()) {
            Store.write(template, "name\nName\ndimension\nDimensions\nmanufacturer\nManufacturer\ntags\nTags\nComments\nNotes\n");
        }
        List<String> lines = Store.lines(template);
        return lines.size() + "\n" + String.join("\n", lines) + "\n";
    }

    /**
     * getResources.pl?item: for each kind of resource file in the current version (imagetexture,
     * inline, movietexture, audioclip, externproto) the kind, the count and, a file, its URL,
     * size in bytes and date modified; then END.
     */
    private Object resources(Call c) throws IOException {
        File item = item(c.arg(0));
        if (item == null) {
            return "error";
        }
        File files = new File(new File(item, String.valueOf(current(item))), item.getName());
        Map<String, List<String>> kinds = new LinkedHashMap<>();
        resources(files, files, item, kinds, c.base);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : kinds.entrySet()) {
            sb.append(e.getKey()).append('\n').append(e.getValue().size() / 3).append('\n');
            for (String line : e.getValue()) {
                sb.append(line).append('\n');
            }
        }
        return sb.append("END\n").toString();
    }

    private void resources(File root, File f, File item, Map<String, List<String>> kinds, String base) {
        File[] children = f.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            String n = child.getName().toLowerCase();
            String rel = root.toPath().relativize(child.toPath()).toString().replace('\\', '/');
            if (child.isDirectory()) {
                resources(root, child, item, kinds, base);
                continue;
            } else if (rel.equals(item.getName() + ".wrl") || rel.equals(item.getName() + ".jpg")) {
                continue;
            }
            String kind = n.matches(".*\\.(jpg|jpeg|png|gif|bmp|tif|tiff|rgb)$") ? "imagetexture"
                    : n.matches(".*\\.(wrl|wrz|x3d)$") ? "inline"
                    : n.matches(".*\\.(mpg|mpeg|avi|mov|mp4)$") ? "movietexture"
                    : n.matches(".*\\.(wav|mid|midi|mp3|ogg)$") ? "audioclip" : "externproto";
            List<String> list = kinds.computeIfAbsent(kind, k -> new ArrayList<>());
            list.add(base + "CREATE/items/" + relative(child));
            list.add(String.valueOf(child.length()));
            list.add(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(child.lastModified())));
        }
    }

    /* ---------------------------------------------------------------- changing */

    /**
     * addItem.pl?category, the zipped item folder as body: a new, uncommitted version of the item
     * named by the folder, starting with the attributes of the version before. "OK NEW" for a new
     * (or hidden) item, "OK" for a new version of a shown one.
     */
    private Object addItem(Call c) throws IOException {
        File category = folder(c.arg(0));
        if (!c.user.mbt) {
            return "DENIED";
        } else if (!category.isDirectory() || isItem(category)) {
            return "ERROR: no category " + c.arg(0);
        }
        File tmp = new File(category, ".upload");
        Store.delete(tmp);
        try {
            Store.unzip(c.body, tmp, false);
            File[] top = tmp.listFiles(File::isDirectory);
            if (top == null || top.length != 1) {
                return "ERROR: the archive must hold one item folder";
            }
            File item = new File(category, top[0].getName());
            if (item.isDirectory() && !isItem(item)) {
                return "ERROR: a category is named " + item.getName();
            }
            boolean isNew = !item.isDirectory() || hidden(item) || current(item) == 0;
            List<Integer> versions = versions(item);
            int n = versions.isEmpty() ? 1 : versions.get(versions.size() - 1) + 1;
            File version = new File(item, String.valueOf(n));
            version.mkdirs();
            File last = new File(item, String.valueOf(current(item)));
            if (!isNew && new File(last, ATTRIBUTES_FILE).isFile()) {
                Files.copy(new File(last, ATTRIBUTES_FILE).toPath(), new File(version, ATTRIBUTES_FILE).toPath());
            }
            Files.move(top[0].toPath(), new File(version, item.getName()).toPath());
            File tag = new File(item, TAG_FILE);
            if (!tag.isFile()) {
                set(tag, "owner", c.user.name);
                set(tag, "dateadded", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            }
            set(tag, "pending", String.valueOf(n));
            set(tag, "hidden", null);
            return isNew ? "OK NEW" : "OK";
        } finally {
            Store.delete(tmp);
        }
    }

    /** finishedAddingItem.pl?item: the pending version becomes the current one. */
    private Object commit(Call c) throws IOException {
        File item = item(c.arg(0));
        if (item == null) {
            return "error";
        }
        File tag = new File(item, TAG_FILE);
        String pending = read(tag).get("pending");
        if (pending != null) {
            set(tag, "current", pending);
            set(tag, "pending", null);
        }
        return "ok";
    }

    /** newCategory.pl?path+type: makes the category, or shows a hidden one again. */
    private Object newCategory(Call c) throws IOException {
        File category = folder(c.arg(0));
        if (!c.user.mbt || category.equals(dir) || isItem(category) || !category.getParentFile().isDirectory()
                || isItem(category.getParentFile())) {
            return "denied";
        }
        category.mkdir();
        File attributes = new File(category, CATEGORY_FILE);
        if (!attributes.isFile() || hidden(category)) {
            set(attributes, "type", c.arg(1).isEmpty() ? "N" : c.arg(1).substring(0, 1).toUpperCase());
            set(attributes, "hidden", null);
        }
        return "ok";
    }

    /** deleteCategory.pl?path and deleteItem.pl?path: hides the category or item. */
    private Object hide(Call c, boolean wantItem) throws IOException {
        File f = wantItem ? item(c.arg(0)) : folder(c.arg(0));
        if (f == null || !f.isDirectory() || f.equals(dir) || isItem(f) != wantItem) {
            return "error";
        } else if (!c.user.mbt) {
            return "denied";
        }
        set(new File(f, wantItem ? TAG_FILE : CATEGORY_FILE), "hidden", "true");
        return "ok";
    }

    /** renameCategory.pl?path+name. */
    private Object rename(Call c) throws IOException {
        File f = folder(c.arg(0));
        File to = new File(f.getParentFile(), Store.path(c.arg(1)));
        if (!f.isDirectory() || f.equals(dir) || isItem(f)) {
            return "error";
        } else if (!c.user.mbt || to.exists() || c.arg(1).contains("/")) {
            return "denied";
        }
        return f.renameTo(to) ? "ok" : "error";
    }

    /** mergeDirectory.pl?path+category: moves a category or item into a category ("" the top). */
    private Object move(Call c) throws IOException {
        File f = folder(c.arg(0));
        File into = folder(c.arg(1));
        if (!f.isDirectory() || f.equals(dir) || !into.isDirectory() || isItem(into)) {
            return "ERROR";
        } else if (!c.user.mbt || new File(into, f.getName()).exists() || into.toPath().startsWith(f.toPath())) {
            return "DENIED";
        }
        Files.move(f.toPath(), new File(into, f.getName()).toPath());
        return "OK";
    }

    /** checkCategoryExists.pl?path: "ok" when the name is free, "denied" when it is taken. */
    private Object checkExists(Call c) throws IOException {
        return folder(c.arg(0)).exists() ? "denied" : "ok";
    }

    /**
     * installPackage.pl[?category], a model bank package as body: its folders (categories and
     * items) are merged into the category, files of the same name replaced.
     */
    private Object installPackage(Call c) throws IOException {
        File category = folder(c.arg(0));
        if (!c.user.mbt) {
            return "denied";
        } else if (!category.isDirectory() || isItem(category)) {
            return "error";
        }
        File tmp = new File(dir, ".package");
        Store.delete(tmp);
        try {
            Store.unzip(c.body, tmp, false);
            new File(tmp, "packageinfo.xml").delete();
            merge(tmp, category);
        } finally {
            Store.delete(tmp);
        }
        return "ok";
    }

    private static void merge(File from, File to) throws IOException {
        to.mkdirs();
        for (File f : from.listFiles()) {
            File target = new File(to, f.getName());
            if (f.isDirectory()) {
                merge(f, target);
            } else {
                Files.move(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * zipItem.pl?category+item and zipItemVersion.pl?category+item+version: writes the model
     * files of the version (the current one without a version) to the item's currentVersion.zip.
     */
    private Object zipItem(Call c) throws IOException {
        File item = new File(folder(c.arg(0)), Store.path(c.arg(1)));
        if (!isItem(item)) {
            return "error";
        }
        File files = new File(new File(item, c.arg(2).isEmpty() ? String.valueOf(current(item)) : Store.path(c.arg(2))), item.getName());
        if (!files.isDirectory()) {
            return "error";
        }
        Store.write(new File(item, "currentVersion.zip"), Store.zip(files, null));
        return "ok";
    }
}
