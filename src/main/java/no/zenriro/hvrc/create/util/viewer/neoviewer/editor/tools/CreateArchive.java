/*
 * Archive that only resolves relative paths to item URLs under a fixed host; every other query
 * answers false or null.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.vreng.project.Archive;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

public class CreateArchive implements Archive {

    /**
     * Inserted between the host and the relative path of each item URL.
     */
    private static final String ITEM_PATH = "/CREATE/items/";

    private final URL host;

    public CreateArchive(URL host) {
        this.host = host;
    }

    @Override
    public boolean isDirectory(RelativePath file) {
        return false;
    }

    @Override
    public boolean isFile(RelativePath file) {
        return false;
    }

    @Override
    public File toFile(RelativePath file) {
        return null;
    }

    @Override
    public Set<RelativePath> listFiles(RelativePath dir) {
        return null;
    }

    @Override
    public RelativePath toRelativePath(File file, FileType type) {
        return null;
    }

    @Override
    public URL toURL(RelativePath relPath) {
        try {
            return URLUtils.createURL(host + ITEM_PATH + relPath.getRelativePath());
        } catch (MalformedURLException e) {
            // A malformed URL gives null to the caller, and the stack trace is printed only in
            // debug builds.
            if (CREATEVersion.DEBUG) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public boolean exists(RelativePath file) {
        return false;
    }

}
