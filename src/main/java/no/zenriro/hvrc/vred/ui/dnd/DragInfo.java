/*
 * Carries the drop location and up to three payload forms, each possibly null, that FileDnDHandler
 * fills and users read. The fields are final but the file list is kept as given, and the helpers
 * choose the first available payload in a fixed order.
 */
package no.zenriro.hvrc.vred.ui.dnd;

import java.awt.Point;
import java.io.File;
import java.util.List;

import no.zenriro.hvrc.database.modeldb.ui.ModelIconEvent;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;

/*
 *  Information for a drag and drop operation.
 *
 */

public class DragInfo {

    public final Point location;
    public final RelativePath relativePath;
    public final List<File> files;
    public final ModelIconEvent modelIconEvent;

    public DragInfo(Point l, RelativePath p, List<File> f, ModelIconEvent mie) {
        location = l;
        relativePath = p;
        files = f;
        modelIconEvent = mie;
    }

    /**
     * An empty file list still counts as content; only three nulls make it empty.
     */
    public boolean isEmpty() {
        return relativePath == null && files == null && modelIconEvent == null;
    }

    /**
     * Model icon events are not inspected, so an icon drag reports UNKNOWN.
     */
    public FileType getFileType() {
        if (relativePath != null)
            return relativePath.getFileType();

        // files

        if (files != null && files.size() > 0)
            return FileType.fromFile(files.get(0));

        return FileType.UNKNOWN;
    }

    //  Find the RelativePath associated with a DragInfo directly, from a file
    //  passed to the editor or from a model icon event.

    public RelativePath getRelativePathDirectlyOrFromFiles(Project project) {
        // Precedence matches DefaultDnDUser.drop: relative path, then first file, then model icon.
        RelativePath result = relativePath;

        if (result == null && files != null && files.size() > 0) {
            File file = files.get(0);
            // Yields null for a file the project cannot map; unlike filesDropped, nothing is
            // imported.
            result = project.toRelativePath(file, FileType.fromFile(file));
        }

        if (result == null && modelIconEvent != null) {
            result = getModelPath(modelIconEvent);
        }

        return result;
    }

    public static RelativePath getModelPath(ModelIconEvent mie) {
        // Appends ".wrl" to the model bank path and types it as a model.
        return new RelativePath(mie.object.getModel().getPath() + ".wrl", FileType.MODEL);
    }

    @Override
    public String toString() {
        return "DragInfo{" +
                "location=" + location +
                ", relativePath=" + relativePath +
                ", files=" + files +
                ", modelIconEvent=" + modelIconEvent +
                '}';
    }
}
