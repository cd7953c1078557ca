package no.zenriro.hvrc.create.layouttool.ui.objectinfo;

import org.jogamp.java3d.TransformGroup;

/**
 * Interface used by the {@link SelectedObjectInfoPanel} to
 * synchronise its position info to the ObjectInfoTab.
 * 
 * 
 * @deprecated
 */
@Deprecated
public interface ObjectInfoListener {
	
	/**
	 * The method to be implemented for how the ObjectInfoTab should be
	 * synchronised with any changes in the SelectedObjectInfoPanel's values.
	 */
	public void updateObjectInfo(TransformGroup sourceObject);
	
	
	/**
	 * Resets object information to "zero" values.
	 */
	public void resetObjectInfo();
}
