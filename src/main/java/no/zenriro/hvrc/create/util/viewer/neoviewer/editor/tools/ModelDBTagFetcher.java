/*
 * Fetches a model's metadata tag. It derives the model type, ID and revision from the model's
 * relative path and asks the ModelDatabase for a metadata URL. It then reads the whole text at
 * that URL and returns it as the tag. If the text contains the FIX_UP_AXIS marker, the marker is
 * removed and the result is flagged. A missing Model component, a null URL or a read failure give
 * an empty tag.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.utils.util.TextUtils;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.Model;

/**
 * Makes a http request to get the modeldb tag for a simulation object's model
 *
 *
 */
public class ModelDBTagFetcher {
    /**
     * Marker in the metadata text that sets TagResult.fixUpAxis; it is removed from the returned
     * tag.
     */
    public static final String FIX_UP_AXIS = "#FIXUPAXIS#";

    public static TagResult getModelDBTag(ModelDatabase mbd, SimulationObject simulationObject) {
        String itemTag = "";
        StringBuilder m = new StringBuilder();
        Model model = simulationObject.getComponent(Model.class);
        if (model != null) {
            RelativePath rPath = model.relativePath.get();
            // The group is the file name without extension, and the type is the name of the file's
            // parent directory.
            String modelGroup = rPath.getNameWithoutExtension();
            String modelType = rPath.getParent().getName();
            Iterator<RelativePath> iterator = rPath.getParents().iterator();
            boolean start = false;
            boolean id = false;
            // Remains 0 if no ID element follows the group name.
            int modelID = 0;
            StringBuilder revision = new StringBuilder();
            // Scans the parent names in the order getParents yields them. After "items", names are
            // gathered into the revision until one equals the group, ignoring case, and the next
            // name is taken as the ID. For example, the names items, A, B, chair, 17 with group
            // "chair" give revision "A/B/" and ID 17.
            while (iterator.hasNext()) {
                RelativePath next = iterator.next();
                String element = next.getName();
                if (start) {
                    if (!element.equalsIgnoreCase(modelGroup)) {
                        revision.append(element).append("/");
                        continue;
                    } else {
                        start = false;
                        id = true;
                        continue;
                    }
                }
                if (id) {
                    // A non-numeric element throws NumberFormatException, which is not caught here
                    // and reaches the caller.
                    modelID = Integer.parseInt(element);
                    id = false;
                    continue;
                }
                if (element.equals("items")) {
                    start = true;
                }
            }
            String url = mbd.getModelMetaDataURL(modelType, modelID, revision.toString(), null);
            if (url != null) {
                InputStream is = null;
                BufferedReader br = null;
                try {
                    URL u = URLUtils.createURL(url);
                    if (u != null) {
                        is = u.openStream();
                        br = new BufferedReader(new InputStreamReader(is, TextUtils.getDefaultCharset()));
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Lines are joined without separators, so line breaks are lost from
                            // the tag.
                            m.append(line);
                        }
                    }
                } catch (MalformedURLException e) {
                    System.err.println("Malformed MetaData URL for " + simulationObject + "\n" + "url: " + url);
                    e.printStackTrace();
                } catch (IOException e) {
                    System.err.println("Could not read MetaData for " + simulationObject + "\n" + "url: " + url);
                    e.printStackTrace();
                    // An I/O error discards any partly read text, so the tag comes back empty.
                    m.setLength(0);
                } finally {
                    // Closes the reader and then the stream; errors while closing are only
                    // printed.
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        itemTag = m.toString();
        // Every occurrence of the marker is removed. The text is trimmed only when the marker was
        // present.
        boolean fixUpAxis = itemTag.contains(FIX_UP_AXIS);
        if (fixUpAxis) {
            itemTag = itemTag.replaceAll(FIX_UP_AXIS, "");
            itemTag = itemTag.trim();
        }
        return new TagResult(itemTag, fixUpAxis);
    }

    /**
     * Holds the cleaned tag text and whether the fix-up-axis marker was found.
     */
    public static class TagResult {
        public final String tag;
        public final boolean fixUpAxis;

        public TagResult(String tag, boolean fixUpAxis) {
            this.tag = tag;
            this.fixUpAxis = fixUpAxis;
        }
    }
}
