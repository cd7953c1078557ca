/*
 * Maps scheme-prefixed relative paths to URLs under a host path, and answers file, listing,
 * existence and reverse-path queries with false, null or an empty set. The constructor makes sure
 * the scheme ends with a colon. toURL strips that prefix and appends the rest to hostPath, and
 * toScheme does the reverse substitution on a string. Equality and hashing use both fields.
 */
package no.zenriro.hvrc.vreng.project;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Archive which maps paths starting with a scheme name to URLs below a host
 * path.
 */
public class SchemeToUrlArchive implements Archive {
    private final String schemeName;
    private final String hostPath;

    public SchemeToUrlArchive(String hostPath, String schemeName) {
        // Adding the colon when it is missing makes "res" and "res:" give the same prefix, which
        // toURL and toScheme both match against.
        this.schemeName = schemeName.endsWith(":")
                ? schemeName : schemeName + ":";
        this.hostPath = hostPath;
    }

    /** Always returns false. */
    public boolean isDirectory(RelativePath path) {
        return false;
    }

    /** Always returns false. */
    public boolean isFile(RelativePath path) {
        return false;
    }

    /** Always returns null. */
    public File toFile(RelativePath path) {
        return null;
    }

    /** Returns empty set. */
    public Set<RelativePath> listFiles(RelativePath parentRelativePath) {
        return new HashSet<RelativePath>();
    }

    /** Always returns false. */
    public boolean exists(RelativePath parent) {
        return false;
    }

    public RelativePath toRelativePath(File file, FileType fileType) {
        return null;
    }

    /** Returns the RelativePath converted to URL. */
    public URL toURL(RelativePath relPath) {
        String path = relPath.getRelativePath();
        if (!path.startsWith(schemeName)) {
            return null;
        }
        try {
            // hostPath is joined as is, so any separating slash must come from it or from the
            // path; e.g. hostPath "H/" with path "res:m/a.wrl" gives "H/m/a.wrl".
            String newPath = hostPath + path.substring(schemeName.length());
            return new URL(newPath);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public String getHostPath() {
        return hostPath;
    }

    /** Converts an URL to scheme URL (repleces host path with scheme) */
    public String toScheme(String urlPath) {
        // String.replace substitutes every occurrence of hostPath, not just a leading one, and
        // returns the string unchanged if hostPath is absent.
        return urlPath.replace(hostPath, schemeName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SchemeToUrlArchive that = (SchemeToUrlArchive) o;

        if (!schemeName.equals(that.schemeName)) {
            return false;
        }
        if (!hostPath.equals(that.hostPath)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = schemeName.hashCode();
        result = 31 * result + hostPath.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append(", hostPath = ");
        sb.append(hostPath);
        sb.append(", schemeName = ");
        sb.append(schemeName);
        return sb.toString();
    }
}
