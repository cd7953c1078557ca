/*
 * Holds a project-relative path, initially empty and of unknown type. When open is fired,
 * including in the editor, it asks the world's project to open that file with its default
 * application, using the world's frame as the parent. Outside a world, open does nothing.
 */
package no.zenriro.hvrc.vreng.info;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;

/**
 * Opens a file in the default external viewer.
 */
@I18N
public class FileOpener extends SimulationComponent {
    
    /**
     * The file to open.
     */
    public final Property<RelativePath> projectPath;
    
    public FileOpener() {
        projectPath = addObjectProperty("ProjectPath", new RelativePath("", FileType.UNKNOWN));
    }

    @EventMethod(runInEditor = true)
    public void open() {
        World world = getWorld();
        if (world != null) {
            Project project = world.getProject();
            project.openWithDefaultApp(projectPath.get(), world.getFrame());
        }
    }
}
