package no.zenriro.hvrc.create.layouttool.parametric;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;

/**
 * A POHandler handles a create request and its completion.
 * A POHandler is typically any class that wants to create a ParametricObject,
 * because the user requests it. Since the user might possibly do some measures
 * on the space in order to create the object, an explicit method in the POHandler is called
 * when this creation process begins, supplying it with the parametric class.
 * <br>
 * After the measurement has been done, the creation 
 * will be done and then parametricObjectCreated() in the POHandler is called, supplying it with 
 * an instantiated ParametricObject.
 */
public interface POHandler {
	/**
	 * Process the request for creation of a parametric object.
	 * <br>
	 * Typically when the parametric class is called
	 * @param o
	 */
	public void createParametricObject(Class o);
	
	/**
	 * When the when parametric object has been made, this method should be called with 
	 * the object passed in parameter.
	 */
	public void parametricObjectCreated(ParametricObject o, no.zenriro.hvrc.create.layouttool.layout.input.Selection sel);
	
	/**
	 * When the when TransformObject has been made, this method should be called with 
	 * the object passed in parameter.
	 */
	public void parametricObjectCreated(TransformObject o, no.zenriro.hvrc.create.layouttool.layout.input.Selection sel);
        /**
         * A call to this method should be made once a creational process that might involve
         * several steps before the creational process is finished.
         * When this method is called the POHandler should reset its status to wait for new creates.
         * Typical when the get parametricobject that was created is added into the scenegraph and
         * not necessary anymore.
         */
        public void creatorFinished();

}
