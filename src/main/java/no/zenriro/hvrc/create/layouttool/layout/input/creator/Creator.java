package no.zenriro.hvrc.create.layouttool.layout.input.creator;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;

import org.jogamp.java3d.BranchGroup;

/**
 * Interface for a creator for an objects etc.<br>
 * Used when we want to initially generate an app object
 */
public interface Creator {

    /**
     * Sets a BranchGroup in which the Creator should create whatever it wants
     * (temporary) user feedback
     * @param bg The group to add creation feedback to
     */
    void setCreationBG(BranchGroup bg);

    /**
     * The events sent from the scene so the creator can edit the object and feedback
     * @param selection The selection on which the mouseEvent was fired
     * @param mouseEvent The mouse event
     */
    void edit(Selection selection, MouseEvent mouseEvent);
    
    /** 
     * Function to stop creation by external actions (like pressing an invalid key)<br>
     * Creates an object if it has been edited enough
     * @return If enough editing has been done, and the selection is correct
     */
    boolean finishCreation();

    /**
     * If creator considers itself done editing<br>
     * If true, a ParametricObject can and will be created
     * @return If the creation is finished
     */
    boolean isFinished();

    /**
     * If creator wants to return a ParametricObject for use in constructing a TransformObject in the app<br>
     * OR: If wants to override the creation of the env model and send POs individually
     * @return The created ParametricObject, or null if none is available
     */
    ParametricObject getParametricObject();

    /**
     * If creator wants to return itself as a TransformObject which the app adds to the application model<br>
     * It can then directly create objects and set the different settings of its child objects, since it can directly interface with the created object
     * @return The root TransformObject which the Creator should manage, or null if no TransformObject exists
     */
    default TransformObject getTransformObject() { return null; }

    /**
     * Returns the current selection<br>
     * Can be used to determine which object the defined position of the object should be set WRT<br>
     * e.g. when selecting a surface
     * @return The current selection
     */
    Selection getSelection();

}
