package no.zenriro.hvrc.create.util.measure.distance.ui;

/**
 * Interface for handling additions and removals of distance tools.
 * This interface is implemented by controllers of multiple distance tools in a scene.
 *
 */
public interface DistanceToolListener {

    /**
     * Adds a new distance tool to the chooser 
     */
    public void addNewDistanceTool();

    /**
     *Removes the currently activated distance tool and sets the next available in the row as the current and thereby
     *make it active for user interaction 
     */
    public void removeDistanceTool();

}
