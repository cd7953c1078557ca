package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.server.StandInServer.Call;
import standin.server.StandInServer.Script;

/**
 * Stand-in for the suite's server: the projectdb scripts. A project is the folder
 * CREATE/projects/&lt;id&gt;/ with info.txt and info.html (details), users/users.txt (members:
 * name, designer, reviewer, manager), guidelines/&lt;type&gt;/index.txt and set.txt, the allowed
 * models (&lt;models|manikins|rooms&gt;/&lt;name&gt;.txt), documents/ and messages.html. A layout is
 * versions/&lt;id&gt;/ with layout.txt (published flag and lock owner), revisions.txt (a line a
 * saved revision: date, time, zone, designer), model/layout.xml (latest save) and
 * model/layout&lt;n&gt;.xml (revision n, from 0), model/model.world (published), model/annotations.xml,
 * snapshot.jpg and model/snapshot&lt;n&gt;.jpg, model/collada/, messages.html, and a reviewer's
 * users/&lt;name&gt;/ (review.bin, snap/&lt;guideline&gt;/{fullsize,thumb}/, messages.html).
 */
final class ProjectDb {

    private static final int LAYOUT_TOOL = 6;
    private static final int VERIFICATION_TOOL = 7;
    private static final int VIEWER = 8;

    private static final Pattern URL = Pattern.compile("<url attr=\"(\\w*)\">(.*?)</url>", Pattern.DOTALL);
    private static final Pattern PROJECT = Pattern.compile("<project\\s+name=\"([^\"]+)\"");

    private final File projects;
    private final File guidelines;
    private final File items;
    private final File tmp;
    private final UserDb users;

    ProjectDb(File create, File tmp, UserDb users) {
        this.projects = new File(create, "projects");
        this.guidelines = new File(create, "guidelines");
        this.items = new File(create, "items");
        this.tmp = tmp;
        this.users = users;
    }

    void register(Map<String, Script> s) {
        s.put("projectdb/loginProjectCheck.pl", this::loginProjectCheck);
        s.put("projectdb/getProjectStructure.pl", this::structure);
        s.put("projectdb/createNewProject.pl", this::create);
        s.put("projectdb/deleteProject.pl", this::delete);
        s.put("projectdb/setProjectUserData.pl", c -> manage(c, "users/users.txt"));
        s.put("projectdb/setProjectDetailsData.pl", this::setDetails);
        s.put("projectdb/setProjectGuidelinesData.pl", this::setGuidelines);
        s.put("projectdb/setProjectData.pl", c -> manage(c, Store.path(c.arg(1)) + "/" + Store.path(c.arg(2)) + ".txt"));
        s.put("projectdb/getLayouts.pl", this::layouts);
        s.put("projectdb/getLayoutVersions.pl", c -> read(c) ? text(new File(layout(c), "revisions.txt")) : "");
        s.put("projectdb/isLayoutLocked.pl", this::isLocked);
        s.put("projectdb/lockLayout.pl", this::lock);
        s.put("projectdb/setPublish.pl", this::save);
        s.put("projectdb/setAnnotationFile.pl", c -> design(c, "model/annotations.xml", c.text().getBytes(Store.TEXT)));
        s.put("projectdb/saveSnapshot.pl", this::saveSnapshot);
        s.put("projectdb/saveCollada.pl", c -> design(c, "model/collada/model.dae", c.body));
        s.put("projectdb/saveColladaTexture.pl", c -> design(c, "model/collada/" + Store.path(c.arg(2)), c.body));
        s.put("projectdb/setTemporaryAnnotationFile.pl", c -> {
            Store.write(new File(tmp, c.user.name + "-annotations.xml"), c.text());
            return "ok";
        });
        s.put("projectdb/zipLayoutPackage.pl", this::layoutPackage);
        s.put("projectdb/addDocuments.pl", this::addDocuments);
        s.put("projectdb/setReviewData.pl", c -> review(c, "review.bin"));
        s.put("projectdb/addSnapshot.pl", c -> review(c, "snap/" + Store.path(c.arg(3)) + "/"
                + (c.arg(5).equals("thumb") ? "thumb" : "fullsize") + "/" + Store.path(c.arg(4))));
        s.put("projectdb/delSnapshots.pl", this::deleteSnapshots);
        s.put("projectdb/getSnapshots.pl", this::snapshots);
        s.put("projectdb/getReview.pl", c -> read(c) ? text(new File(reviewer(c), "guidelines/" + Store.path(c.arg(3)) + "/notes.txt")) : "");
        s.put("projectdb/getGdlStatus.pl", this::status);
        s.put("projectdb/getReviewerList.pl", this::reviewers);
        s.put("projectdb/getReviewStatusLabels.pl", this::statusLabels);
        s.put("projectdb/getReportZip.pl", c -> read(c) && reviewer(c).isDirectory() ? Store.zip(reviewer(c), null) : null);
        s.put("projectdb/logMessage.pl", this::logMessage);
    }

    /* ---------------------------------------------------------------- folders and roles */

    private File project(Call c) throws IOException {
        return new File(projects, Store.path(c.arg(0)));
    }

    private File layout(Call c) throws IOException {
        return new File(project(c), "versions/" + Store.path(c.arg(1)));
    }

    private File reviewer(Call c) throws IOException {
        return new File(layout(c), "users/" + Store.path(c.arg(2)));
    }

    private static String text(File f) throws IOException {
        String t = Store.read(f);
        return t == null ? "" : t;
    }

    /** The member flags (designer, reviewer, manager) of a user in a project, null if none. */
    private static boolean[] member(File project, String user) throws IOException {
        String[] t = text(new File(project, "users/users.txt")).trim().split("\\s+");
        for (int i = 0; i + 3 < t.length; i += 4) {
            if (t[i].equalsIgnoreCase(user)) {
                return new boolean[] {Boolean.parseBoolean(t[i + 1]), Boolean.parseBoolean(t[i + 2]), Boolean.parseBoolean(t[i + 3])};
            }
        }
        return null;
    }

    private static boolean isManager(File project, UserDb.User u) throws IOException {
        boolean[] m = member(project, u.name);
        return u.pmt || u.isAdmin() || (m != null && m[2]);
    }

    private boolean read(Call c) throws IOException {
        return project(c).isDirectory() && (isManager(project(c), c.user) || member(project(c), c.user.name) != null);
    }

    private boolean canDesign(Call c) throws IOException {
        boolean[] m = member(project(c), c.user.name);
        return project(c).isDirectory() && (isManager(project(c), c.user) || (m != null && m[0]));
    }

    private static Map<String, String> meta(File layout) throws IOException {
        return Store.blocks(Store.read(new File(layout, "layout.txt")));
    }

    private static void meta(File layout, String key, String value) throws IOException {
        Map<String, String> m = meta(layout);
        m.put(key, value);
        Store.write(new File(layout, "layout.txt"), Store.blocks(m));
    }

    private static boolean published(File layout) throws IOException {
        return Boolean.parseBoolean(meta(layout).get("published"));
    }

    private static String lockOwner(File layout) throws IOException {
        String owner = meta(layout).get("lock");
        return owner == null || owner.isEmpty() ? null : owner;
    }

    private static int revisions(File layout) throws IOException {
        return Store.lines(new File(layout, "revisions.txt")).size();
    }

    /* ---------------------------------------------------------------- projects */

    /**
     * loginProjectCheck.pl?project+tool: ok_manager for a manager; ok for a designer in the
     * Layout Tool or a reviewer in the Verification Tool; readonly for other members; denied for
     * others; error for no such project. Then the user name and the licence block.
     */
    private Object loginProjectCheck(Call c) throws IOException {
        File p = project(c);
        if (!p.isDirectory()) {
            return "error";
        }
        boolean[] m = member(p, c.user.name);
        int tool = c.arg(1).matches("\\d+") ? Integer.parseInt(c.arg(1)) : 0;
        String status;
        if (isManager(p, c.user)) {
            status = "ok_manager";
        } else if (m == null) {
            return "denied";
        } else if ((tool == LAYOUT_TOOL && m[0]) || (tool == VERIFICATION_TOOL && m[1])) {
            status = "ok";
        } else {
            status = "readonly";
        }
        return status + "\n" + c.user.name + "\n" + StandInServer.licenceBlock();
    }

    /**
     * getProjectStructure.pl?browser+tool: level:type:name lines. Browser 0 lists projects (P),
     * 1 also their layouts (L, or PL when published; the Verification Tool and the Viewer get the
     * published ones only), 2 the published layouts and their reviewers (R). Only the projects
     * the user is a member or manager of.
     */
    private Object structure(Call c) throws IOException {
        int browser = Integer.parseInt(c.arg(0));
        int tool = c.arg(1).matches("\\d+") ? Integer.parseInt(c.arg(1)) : 0;
        StringBuilder sb = new StringBuilder();
        for (File p : Store.dirs(projects)) {
            if (!isManager(p, c.user) && member(p, c.user.name) == null) {
                continue;
            }
            sb.append("1:P:").append(p.getName()).append('\n');
            for (File l : browser > 0 ? Store.dirs(new File(p, "versions")) : new File[0]) {
                boolean pub = published(l);
                if (revisions(l) == 0 || (!pub && (browser == 2 || tool == VERIFICATION_TOOL || tool == VIEWER))) {
                    continue;
                }
                sb.append("2:").append(pub ? "PL:" : "L:").append(l.getName()).append('\n');
                for (File r : browser == 2 ? Store.dirs(new File(l, "users")) : new File[0]) {
                    sb.append("3:R:").append(r.getName()).append('\n');
                }
            }
        }
        return sb.toString();
    }

    /** createNewProject.pl?name: "denied" when it exists; the creator becomes its manager. */
    private Object create(Call c) throws IOException {
        File p = project(c);
        if (!c.user.pmt || p.exists()) {
            return "denied";
        }
        p.mkdirs();
        Store.write(new File(p, "users/users.txt"), c.user.name + " true true true\n");
        writeDetails(p, c.arg(0) + "\n-\n" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "\n-\n");
        return "ok";
    }

    /** deleteProject.pl?project: "denied" when a layout has been saved in it. */
    private Object delete(Call c) throws IOException {
        File p = project(c);
        if (!p.isDirectory()) {
            return "error";
        } else if (!isManager(p, c.user) || Store.dirs(new File(p, "versions")).length > 0) {
            return "denied";
        }
        Store.delete(p);
        return "ok";
    }

    /** Writes the text of a manager's upload to a file of the project. */
    private Object manage(Call c, String file) throws IOException {
        File p = project(c);
        if (!p.isDirectory()) {
            return "error";
        } else if (!isManager(p, c.user)) {
            return "denied";
        }
        Store.write(new File(p, file), c.text());
        return "ok";
    }

    /** setProjectDetailsData.pl?project, the details as text: info.txt and its page info.html. */
    private Object setDetails(Call c) throws IOException {
        Object result = manage(c, "info.txt");
        if ("ok".equals(result)) {
            writeDetails(project(c), c.text());
        }
        return result;
    }

    private static void writeDetails(File p, String details) throws IOException {
        Store.write(new File(p, "info.txt"), details);
        List<String> d = new ArrayList<>();
        for (String line : details.split("\n")) {
            if (!line.trim().isEmpty()) {
                d.add(Store.html(line.trim()));
            }
        }
        while (d.size() < 4) {
            d.add("-");
        }
        Store.write(new File(p, "info.html"), "<html><body>\n<h2>" + d.get(0) + "</h2>\n<p>Reference: " + d.get(1)
                + "<br>Start: " + d.get(2) + "<br>Due: " + d.get(3) + "</p>\n<p>"
                + String.join("<br>\n", d.subList(4, d.size())) + "</p>\n</body></html>\n");
    }

    /** setProjectGuidelinesData.pl?project+type, the set's index as text; set.txt names the set. */
    private Object setGuidelines(Call c) throws IOException {
        String type = Store.path(c.arg(1));
        Object result = manage(c, "guidelines/" + type + "/index.txt");
        if ("ok".equals(result)) {
            Store.write(new File(project(c), "guidelines/" + type + "/set.txt"), c.text().split("\n")[0].trim());
        }
        return result;
    }

    /* ---------------------------------------------------------------- layouts */

    /** getLayouts.pl?project+flag: the saved layouts, the published ones for flag 1. */
    private Object layouts(Call c) throws IOException {
        if (!read(c)) {
            return "error";
        }
        StringBuilder sb = new StringBuilder();
        for (File l : Store.dirs(new File(project(c), "versions"))) {
            if (revisions(l) > 0 && (!c.arg(1).equals("1") || published(l))) {
                sb.append(l.getName()).append('\n');
            }
        }
        return sb.toString();
    }

    /** isLayoutLocked.pl?project+layout: "OK NOT_LOCKED", "OK LOCKED &lt;user&gt;". */
    private Object isLocked(Call c) throws IOException {
        File l = layout(c);
        if (!read(c) || !l.isDirectory()) {
            return "DENIED LAYOUT_UNEXISTING";
        }
        String owner = lockOwner(l);
        return owner == null ? "OK NOT_LOCKED" : "OK LOCKED " + owner;
    }

    /**
     * lockLayout.pl?project+layout+true|false: "OK LOCK_ACQUIRED", "DENIED LOCKED &lt;owner&gt;";
     * "OK LOCK_REMOVED", "OK ALREADY_UNLOCKED", "DENIED" (someone else's lock, not a manager).
     */
    private Object lock(Call c) throws IOException {
        File l = layout(c);
        if (!canDesign(c) || !l.isDirectory()) {
            return "DENIED LAYOUT_UNEXISTING";
        }
        String owner = lockOwner(l);
        if (c.arg(2).equals("true")) {
            if (owner != null && !owner.equals(c.user.name)) {
                return "DENIED LOCKED " + owner;
            }
            meta(l, "lock", c.user.name);
            return "OK LOCK_ACQUIRED";
        } else if (owner == null) {
            return "OK ALREADY_UNLOCKED";
        } else if (!owner.equals(c.user.name) && !isManager(project(c), c.user)) {
            return "DENIED";
        }
        meta(l, "lock", "");
        return "OK LOCK_REMOVED";
    }

    /**
     * setPublish.pl?project+layout+option. Option 0 (save) and 2 (save as): the layout XML as
     * text becomes a new revision. Option 1 (publish): the world file as body becomes
     * model/model.world and the layout is published. "permission denied" for a user who may not
     * design in the project or while another user holds the lock.
     */
    private Object save(Call c) throws IOException {
        File l = layout(c);
        String owner = l.isDirectory() ? lockOwner(l) : null;
        if (!canDesign(c) || (owner != null && !owner.equals(c.user.name))) {
            return "permission denied";
        }
        if (c.arg(2).equals("1")) {
            if (revisions(l) == 0) {
                return "failed";
            }
            Store.write(new File(l, "model/model.world"), c.text());
            meta(l, "published", "true");
            return "ok";
        }
        int n = revisions(l);
        String xml = c.text();
        Store.write(new File(l, "model/layout" + n + ".xml"), xml);
        Store.write(new File(l, "model/layout.xml"), xml);
        SimpleDateFormat date = new SimpleDateFormat("d MMM yyyy HH:mm 'UTC'", Locale.ENGLISH);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        Store.append(new File(l, "revisions.txt"), date.format(new Date()) + " " + c.user.name + "\n");
        if (!meta(l).containsKey("published")) {
            meta(l, "published", "false");
        }
        if (!new File(l, "info.html").isFile()) {
            Store.write(new File(l, "info.html"), "<html><body><h2>" + Store.html(l.getName()) + "</h2></body></html>\n");
        }
        return "ok";
    }

    /** Writes an upload of a designer to a file of the layout. */
    private Object design(Call c, String file, byte[] data) throws IOException {
        File l = layout(c);
        if (!canDesign(c)) {
            return "denied";
        } else if (!l.isDirectory()) {
            return "error";
        }
        Store.write(new File(l, file), data);
        return "ok";
    }

    /** saveSnapshot.pl?project+layout, a JPEG: snapshot.jpg and that of the latest revision. */
    private Object saveSnapshot(Call c) throws IOException {
        Object result = design(c, "snapshot.jpg", c.body);
        if ("ok".equals(result)) {
            Store.write(new File(layout(c), "model/snapshot" + (revisions(layout(c)) - 1) + ".jpg"), c.body);
        }
        return result;
    }

    /**
     * zipLayoutPackage.pl, the url list and the layout XML as body: a zip of layout.xml, the
     * annotations last sent by setTemporaryAnnotationFile.pl and, under mbt/ and pd/, the model
     * bank items (the folder of the model file, by its path under CREATE/items/) and project
     * documents (by their path under documents/) the url list names.
     */
    private Object layoutPackage(Call c) throws IOException {
        String body = new String(c.body, Store.TEXT);
        int end = body.indexOf("</urlList>");
        String urls = end < 0 ? "" : body.substring(0, end);
        String xml = end < 0 ? body : body.substring(end + "</urlList>".length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("layout.xml"));
            zip.write(xml.trim().getBytes(Store.TEXT));
            zip.closeEntry();
            File annotations = new File(tmp, c.user.name + "-annotations.xml");
            Store.addToZip(zip, annotations, "annotations.xml", null);
            List<String> added = new ArrayList<>();
            Matcher project = PROJECT.matcher(xml);
            File docs = project.find() ? new File(projects, Store.path(project.group(1)) + "/documents") : null;
            Matcher m = URL.matcher(urls);
            while (m.find()) {
                String url = m.group(2).trim().replace("&amp;", "&");
                File f = packageFile(m.group(1), url, docs);
                if (f != null && !added.contains(f.getPath())) {
                    added.add(f.getPath());
                    File root = items;
                    if (m.group(1).equals("pd")) {
                        root = f.getParentFile();
                        while (!root.getName().equals("documents") && root.getParentFile() != null) {
                            root = root.getParentFile();
                        }
                    }
                    Store.addToZip(zip, f, m.group(1) + "/" + root.toPath().relativize(f.toPath()).toString().replace('\\', '/'), null);
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The file (pd) or model folder (mbt) a url of the url list names, null when it is not here.
     * A url without CREATE/ is a path under CREATE/items/ or under the layout's documents/.
     */
    private File packageFile(String attr, String url, File docs) throws IOException {
        String u = url.replaceFirst("^(mbt|pd):/*", "");
        int i = u.indexOf("CREATE/");
        File f = i >= 0 ? new File(projects.getParentFile(), Store.path(u.substring(i + "CREATE/".length())))
                : attr.equals("pd") ? (docs == null ? null : new File(docs, Store.path(u))) : new File(items, Store.path(u));
        if (f == null || attr.equals("pd")) {
            return f != null && f.isFile() ? f : null;
        }
        return f.isFile() ? f.getParentFile() : (f.isDirectory() ? f : null);
    }

    /**
     * addDocuments.pl?project, a zip of files as body: stores them in documents/ (a new name when
     * another file holds the name) and answers a line a file, in archive order: its URL.
     */
    private Object addDocuments(Call c) throws IOException {
        if (!canDesign(c)) {
            return "denied";
        }
        File docs = new File(project(c), "documents");
        File upload = new File(tmp, c.user.name + "-documents");
        Store.delete(upload);
        StringBuilder sb = new StringBuilder();
        try {
            for (String name : Store.unzip(c.body, upload, false)) {
                File from = new File(upload, name);
                String file = from.getName();
                File to = new File(docs, file);
                for (int i = 1; to.exists() && !Arrays.equals(Files.readAllBytes(to.toPath()),
                        Files.readAllBytes(from.toPath())); i++) {
                    int dot = file.lastIndexOf('.');
                    to = new File(docs, dot > 0 ? file.substring(0, dot) + "_" + i + file.substring(dot) : file + "_" + i);
                }
                Store.write(to, Files.readAllBytes(from.toPath()));
                sb.append(c.base).append("CREATE/projects/").append(project(c).getName()).append("/documents/").append(to.getName()).append('\n');
            }
        } finally {
            Store.delete(upload);
        }
        return sb.toString();
    }

    /* ---------------------------------------------------------------- reviews and messages */

    /**
     * Why a review upload (project+layout+reviewer...) is refused, null when it may go on: only
     * the reviewer on a published layout, or a manager.
     */
    private String refuseReview(Call c) throws IOException {
        boolean[] m = member(project(c), c.user.name);
        boolean own = m != null && m[1] && c.user.name.equalsIgnoreCase(c.arg(2));
        if (!read(c) || !(own || isManager(project(c), c.user))) {
            return "denied";
        }
        return layout(c).isDirectory() && published(layout(c)) ? null : "error";
    }

    /** Writes a reviewer's upload to a file of the review. */
    private Object review(Call c, String file) throws IOException {
        String refused = refuseReview(c);
        if (refused != null) {
            return refused;
        }
        Store.write(new File(reviewer(c), file), c.body);
        return "ok";
    }

    /** delSnapshots.pl?project+layout+reviewer+guideline+id: both sizes of the snapshot. */
    private Object deleteSnapshots(Call c) throws IOException {
        String refused = refuseReview(c);
        if (refused != null) {
            return refused;
        }
        File snap = new File(reviewer(c), "snap/" + Store.path(c.arg(3)));
        boolean found = new File(snap, "fullsize/" + Store.path(c.arg(4))).delete();
        found |= new File(snap, "thumb/" + Store.path(c.arg(4))).delete();
        return found ? "ok" : "error";
    }

    /** getSnapshots.pl?project+layout+reviewer+guideline: a path line and a guideline line a snapshot. */
    private Object snapshots(Call c) throws IOException {
        if (!read(c)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        File[] snaps = new File(reviewer(c), "snap/" + Store.path(c.arg(3)) + "/fullsize").listFiles(File::isFile);
        if (snaps != null) {
            Arrays.sort(snaps);
            for (File f : snaps) {
                sb.append("snap/").append(c.arg(3)).append("/fullsize/").append(f.getName()).append('\n').append(c.arg(3)).append('\n');
            }
        }
        return sb.toString();
    }

    /** getGdlStatus.pl?project+layout+reviewer+guideline: the status number (0 without one). */
    private Object status(Call c) throws IOException {
        String s = read(c) ? text(new File(reviewer(c), "guidelines/" + Store.path(c.arg(3)) + "/status.txt")).trim() : "";
        return s.matches("-?\\d+") ? s : "0";
    }

    /**
     * getReviewerList.pl?project+layout: two lines a reviewer who has saved a review, the id (the
     * review context) and the full name; none: not found.
     */
    private Object reviewers(Call c) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (File r : read(c) ? Store.dirs(new File(layout(c), "users")) : new File[0]) {
            if (new File(r, "review.bin").isFile()) {
                UserDb.User u = users.get(r.getName());
                sb.append(r.getName()).append('\n').append(u != null ? u.fullName : r.getName()).append('\n');
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** getReviewStatusLabels.pl?project: the status labels of the project's review set, a line each. */
    private Object statusLabels(Call c) throws IOException {
        if (!read(c)) {
            return null;
        }
        String set = text(new File(project(c), "guidelines/review/set.txt")).trim();
        List<String> info = set.isEmpty() ? new ArrayList<>() : Store.lines(new File(guidelines, Store.path(set) + "/review/info.txt"));
        return info.size() < 2 ? null : String.join("\n", info.subList(1, info.size())) + "\n";
    }

    /**
     * logMessage.pl?project+layout+sender+forum, the message as text: appended to the messages
     * page of the project (forum 0), the layout (1, once saved) or the sender's review context
     * (2, once started). "denied" when that page's place does not exist yet.
     */
    private Object logMessage(Call c) throws IOException {
        if (!read(c)) {
            return "denied";
        }
        File where;
        switch (c.arg(3)) {
            case "0":
                where = project(c);
                break;
            case "1":
                where = layout(c);
                break;
            case "2":
                where = reviewer(c);
                break;
            default:
                return "error";
        }
        if (!where.isDirectory()) {
            return "denied";
        }
        File page = new File(where, "messages.html");
        String old = text(page).replace("</body></html>\n", "");
        if (old.isEmpty()) {
            old = "<html><body>\n";
        }
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        Store.write(page, old + "<p><b>" + Store.html(c.user.fullName) + "</b> (" + date + "):<br>"
                + Store.html(c.text()).replace("\n", "<br>") + "</p>\n</body></html>\n");
        return "ok";
    }
}
