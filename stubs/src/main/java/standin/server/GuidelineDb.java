package standin.server;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer.Call;
import standin.server.StandInServer.Script;

/**
 * Stand-in for the suite's server: the guidelinedb scripts. A set lives in
 * CREATE/guidelines/&lt;name&gt;/&lt;type&gt;/ (type "design" or "review"), as the Guideline Tool
 * uploads it: index.txt, index.html, the procedure pages and, when the tool wrote one, info.txt
 * (full name, then the status labels of a review set).
 */
final class GuidelineDb {

    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final File dir;

    GuidelineDb(File dir) {
        this.dir = dir;
    }

    void register(Map<String, Script> scripts) {
        scripts.put("guidelinedb/getGuidelineSetList.pl", this::list);
        scripts.put("guidelinedb/installGuidelineSet.pl", this::install);
        scripts.put("guidelinedb/deleteGuidelineSet.pl", this::delete);
        scripts.put("guidelinedb/zipGuideline.pl", this::zip);
        scripts.put("guidelinedb/setProcedure.pl", this::setProcedure);
    }

    private File set(Call c) throws IOException {
        String type = c.arg(1);
        if (!type.equals("design") && !type.equals("review")) {
            throw new IOException("Unknown guideline set type " + type);
        }
        return new File(dir, Store.path(c.arg(0)) + "/" + type);
    }

    /**
     * getGuidelineSetList.pl: six lines a set: name, type, design flag, full name, review flag,
     * full name. A name with both types gives two records.
     */
    private Object list(Call c) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (File set : Store.dirs(dir)) {
            for (String type : new String[] {"design", "review"}) {
                File typeDir = new File(set, type);
                if (typeDir.isDirectory()) {
                    String full = fullName(typeDir, set.getName());
                    sb.append(set.getName()).append('\n').append(type).append('\n').append(type.equals("design")).append('\n')
                            .append(full).append('\n').append(type.equals("review")).append('\n').append(full).append('\n');
                }
            }
        }
        return sb.toString();
    }

    /** The first line of info.txt, else the title of index.html, else the set's name. */
    static String fullName(File typeDir, String name) throws IOException {
        List<String> info = Store.lines(new File(typeDir, "info.txt"));
        if (!info.isEmpty()) {
            return info.get(0);
        }
        String index = Store.read(new File(typeDir, "index.html"));
        Matcher m = index == null ? null : TITLE.matcher(index);
        return m != null && m.find() && !m.group(1).trim().isEmpty() ? m.group(1).trim() : name;
    }

    /** installGuidelineSet.pl?name+type, the zipped set folder as body: replaces the set. */
    private Object install(Call c) throws IOException {
        if (!c.user.gt) {
            return "denied";
        }
        File set = set(c);
        File tmp = new File(set.getParentFile(), "." + set.getName() + ".new");
        Store.delete(tmp);
        Store.unzip(c.body, tmp, true);
        Store.delete(set);
        if (!tmp.renameTo(set)) {
            return "error";
        }
        return "ok";
    }

    /** deleteGuidelineSet.pl?name+type. */
    private Object delete(Call c) throws IOException {
        if (!c.user.gt) {
            return "denied";
        }
        File set = set(c);
        if (!set.isDirectory()) {
            return "error";
        }
        Store.delete(set);
        String[] left = set.getParentFile().list();
        if (left != null && left.length == 0) {
            set.getParentFile().delete();
        }
        return "ok";
    }

    /** zipGuideline.pl?name+type: writes &lt;name&gt;.zip of the set into the set's folder. */
    private Object zip(Call c) throws IOException {
        File set = set(c);
        if (!set.isDirectory()) {
            return "error";
        }
        File zip = new File(set, c.arg(0) + ".zip");
        Store.write(zip, Store.zip(set, zip));
        return "ok";
    }

    /**
     * setProcedure.pl?name+type+id, the procedure as text: &lt;id&gt;.txt beside the guideline's
     * page, where the tools read it.
     */
    private Object setProcedure(Call c) throws IOException {
        if (!c.user.gt) {
            return "denied";
        }
        File set = set(c);
        if (!set.isDirectory()) {
            return "error";
        }
        Store.write(new File(set, Store.path(c.arg(2)) + ".txt"), c.text());
        return "ok";
    }
}
