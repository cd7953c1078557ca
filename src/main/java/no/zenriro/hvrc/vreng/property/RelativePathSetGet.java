/*
 * Holds a RelativePath whose file type is fixed by the initial path, which therefore must not be
 * null.
 */
package no.zenriro.hvrc.vreng.property;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

public class RelativePathSetGet extends ObjectSetGet {

    private FileType fileType;

    public RelativePathSetGet(RelativePath relativePath) {
        super(RelativePath.class, relativePath);
        fileType = relativePath.getFileType();
    }

    /**
     * A path of another type is rewrapped with its relative path string and the stored type. A
     * null argument throws NullPointerException.
     */
    public void set(RelativePath relativePath) {
        if (relativePath.getFileType() != fileType) {
            relativePath = new RelativePath(relativePath.getRelativePath(), fileType);
            super.set(relativePath);
        } else {
            super.set(relativePath);
        }

    }

}
