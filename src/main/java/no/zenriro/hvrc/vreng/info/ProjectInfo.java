/*
 * Exposes the path of the loaded project file as a read-only property. The path is filled in when
 * the component joins a world and reset to an empty string when it leaves. Both writes go through
 * forceSet on the ReadOnly property.
 */
package no.zenriro.hvrc.vreng.info;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.ReadOnly;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.Project;

/**
 * Provides information about the project
 */
public class ProjectInfo extends SimulationComponent {

    /**
     * Name of the file the current simulation was loaded from
     */
    @ReadOnly
    public final Property<String> projectFilePath;

    public ProjectInfo() {
        projectFilePath = addObjectProperty("ProjectFilePath", "");
    }

    @Override
    protected void attachedToWorld() {
        Project project = getWorld().getProject();
        projectFilePath.forceSet(project.getProjectFilePath().getRelativePath());
    }

    @Override
    protected void detachedFromWorld(World world) {
        projectFilePath.forceSet("");
    }

}
