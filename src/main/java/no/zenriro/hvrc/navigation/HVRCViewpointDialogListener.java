package no.zenriro.hvrc.navigation;

import java.net.URL;

/**
 *
 * Listener for the HVRC viewpoint toolbar. This is the interface to the
 * menu of the application.
 *
 */
public interface HVRCViewpointDialogListener 
{	
    /**
     * Applies one on/off state to every camera at once.
     */
    public void setallCamerasOnOff(boolean bStatus);

    /**
     * Passes the scene file location to the listener as a URL.
     */
    public void setSceneFileName(URL urlSceneFileName);
}
