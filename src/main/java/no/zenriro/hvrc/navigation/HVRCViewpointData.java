/*
 * Extends ViewpointData with a description, a visualization flag and a Switch node, all set by the
 * constructor and exposed through plain getters and setters.
 */
package no.zenriro.hvrc.navigation;

import org.jogamp.java3d.Switch;
import org.jogamp.java3d.TransformGroup;

/**
 *
 * This is the subclass of ViewpointData, specialized to the HRP
 *
 */
public class HVRCViewpointData extends ViewpointData {
    private String stDescription;
    private boolean bVisulizeVP;
    private Switch snCamOnOff;


    public HVRCViewpointData(String name, int id, TransformGroup tg, String stdes, boolean bVisualize,
    			Switch swTemp) {
    	// The superclass keeps name, id and tg; the accessors below read its name, id and viewTg
    	// fields.
    	super(name, id, tg);

	stDescription = stdes;
	bVisulizeVP = bVisualize;
	snCamOnOff = swTemp;
    }


    public Switch getSwitchNode() {
	return snCamOnOff;
    }

    public void setSwitchNode(Switch swTemp) {
	snCamOnOff = swTemp;
    }

    public String getName() {
	return name;
    }

    /**
     * Writes the inherited name field directly, so the superclass sees the new name too.
     */
    public void setName(String stTemp) {
	name = stTemp;
    }

    public int getId() {
	return id;
    }

    public TransformGroup getTransformGroup() {
	return viewTg;
    }

    public String getDescription() {
	return stDescription;
    }

    public void setDescription(String stTemp) {
	stDescription = stTemp;
    }

    public boolean getVisuliazeOnOff() {
	return bVisulizeVP;
    }

    public void setVisuliazeOnOff(boolean bTemp) {
	bVisulizeVP = bTemp;
    }

}
