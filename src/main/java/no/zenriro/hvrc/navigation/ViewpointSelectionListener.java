/*
 * A selection callback plus lookups of ViewpointData or HVRCViewpointData by a commName string.
 */
package no.zenriro.hvrc.navigation;

public interface ViewpointSelectionListener {
    public void viewpointSelected(ViewpointData viewpointData);
    
    public ViewpointData getViewpointData(String commName);
    public HVRCViewpointData getHVRCViewpointData(String commName);
    

}
