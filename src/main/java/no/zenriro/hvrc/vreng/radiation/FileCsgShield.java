/*
 * A CSG shield whose geometry comes from XML text read from a project file. The text is reloaded
 * when the file property changes or when the shield is attached to a world, and getCsgNode parses
 * the stored text on every call.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;
import java.io.InputStream;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.csg.CsgIO;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.util.IOUtils;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

/**
 * A csg shield whose definition is loaded from a file.
 */
@I18N
public class FileCsgShield extends CsgShield {
    public final Property<RelativePath> file = addObjectProperty("CsgFile", new RelativePath("", FileType.UNKNOWN));
    /**
     * Holds the text that getCsgNode parses; any load failure resets it to the default.
     */
    private String definition = DEFAULT_DEFINITION;

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        super.propertyChange(e);
        if (e.getSource() == file) {
            reload();
        }
    }


    private void reload() {
        try {
            World world = getWorld();
            // Without a world nothing is read and the current definition stays.
            if (world != null) {
                // The bytes are decoded with the platform default charset, and try-with-resources
                // closes the stream.
                try (InputStream in = world.getProject().toStream(file.get())) {
                    // note, no local caching currently
                    definition = new String(IOUtils.readFully(in));
                }
                updateModel();
            }
        }
        catch (Exception e) {
            System.err.println("Failed to parse csg: " + file.get() + " " + definition);
            e.printStackTrace();
            definition = DEFAULT_DEFINITION;
        }
    }


    @Override
    protected void attachedToWorld() {
        // Loads the definition before the superclass attach logic runs.
        reload();
        super.attachedToWorld();
    }


    @Override
    public CsgNode getCsgNode() {
        return CsgIO.fromXml(definition);
    }
}
