/*
 * Keeps the manikins placed in a Java 3D scene and forwards control-panel actions to the selected
 * one. Adding a manikin builds it, selects and activates it, and names it with a prefix plus the
 * next free number. Deleting a manikin detaches it and updates the selection references. Entering
 * manikin view saves the current view transform and field of view, so they can be put back on
 * leaving unless restoring is turned off. The previously active manikin is tracked, so switching
 * between two manikin views does not overwrite the saved view.
 */
package no.zenriro.hvrc.create.util.manikin;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JFrame;

import no.zenriro.hvrc.create.util.manikin.ui.ManikinCtrlListener;
import no.zenriro.hvrc.create.util.manikin.ui.ManikinDialog;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

public class ManikinsManager implements ManikinCtrlListener {

	private Locale locale;

	private Canvas3D canvas;

	private BranchGroup sceneBG;

	private TransformGroup viewTG;

	/**
	 * Holds only Manikin objects, in the order they were added.
	 */
	private ArrayList manikins;

	private Manikin selectedManikin;

	private ManikinDialog manikinDialog;
	
	/** configString passed to ManikinDialog */
	private String manikinConfigString=null;
	
	/** Represents URL to location of external mankin file */
	private String manikinURL;

	/** Represents prefix of manikinID */
	private String manikinID="Manikin";
	
	/**
	 * The actual index from the active URL, the index is automatically appended
	 * to the prefix to ensure individuality
	 */
	private int manikinIndex;

	private Transform3D normalViewT3D = new Transform3D();

	/**
	 * Field of view saved before entering manikin view; it starts at pi/4 radians (45 degrees).
	 */
	private double normalFOV = 0.7853981633974483;

	private Transform3D tmpT3D = new Transform3D();

	private boolean restoreNormalView = true;

	private GoToManikin gotoManikin;

	private Manikin previousActiveManikin;

	private JFrame owner;

	/**
	 * The go-to helper is only created when both canvas and viewTG are given; otherwise
	 * gotoManikin() does nothing.
	 */
	public ManikinsManager(JFrame owner, Locale locale, Canvas3D canvas, BranchGroup sceneBG, TransformGroup viewTG) {
		this.owner = owner;
		this.locale = locale;
		this.canvas = canvas;
		this.sceneBG = sceneBG;
		this.viewTG = viewTG;
		manikins = new ArrayList();
		manikinIndex=0;
		if(canvas!=null && viewTG!=null)
			gotoManikin=new GoToManikin(canvas.getView(), viewTG);
	}

	/**
	 * Interface implementation
	 * 
	 */
	public void setViewConeState(boolean state) {
		if(selectedManikin!=null)
			selectedManikin.setViewConeState(state);
	}

	public void setReachEnvelopeState(boolean state) {
		if(selectedManikin!=null)
			selectedManikin.setReachEnvelopeState(state);
	}
	
	public void sit() {
		if(selectedManikin!=null)
			selectedManikin.sit();
	}
	
	public void stand() {
		if(selectedManikin!=null)
			selectedManikin.stand();
	}
	
	public void gotoManikin() {
		if(gotoManikin!=null && selectedManikin!=null){
			gotoManikin.setHeight(selectedManikin.getEyeHeight());
			// Stores whatever gotoManikin returns, which is null when no transition could be
			// started.
			tmpT3D = gotoManikin.gotoManikin(selectedManikin.getTranslation(), selectedManikin.getRotation());
		}
	}

	public void setManikinLocked(boolean state) {
		if(selectedManikin!=null)
			selectedManikin.setLocked(state);
	}
	
	public void setCollisionDetectionState(boolean state) {
		if(selectedManikin!=null)
			selectedManikin.setCollisionDetectionState(state);
	}

	/**
	 * The view is saved or restored before the manikin's own state changes. useManikinView looks
	 * at previousActiveManikin, not at the selected manikin.
	 */
	public void setManikinViewState(boolean state) {
		useManikinView(state);
		if(selectedManikin!=null)
			selectedManikin.setManikinViewState(state);
	}

	public void setManikinNavigationState(boolean state) {
	}
	
	/**
	 * With a config string set, a modal dialog chooses the URL and name prefix, and no selection
	 * means nothing is added. Without a config string, the last set URL and prefix are used.
	 */
	public void addManikin(JComboBox combo){
		if(manikinConfigString!=null){
			manikinDialog = new ManikinDialog(owner, true, manikinConfigString);
			manikinDialog.setVisible(true);
			if (manikinDialog.getSelectedManikin() == null)
				return;
			else {
				setManikinURL(manikinDialog.getSelectedManikin());
				setManikinID(manikinDialog.getSelectedManikinName());
			}
		}
		addManikin(manikinURL);
		if(combo!=null && selectedManikin!=null){
			if(!combo.isEnabled())
				combo.setEnabled(true);
			combo.addItem(selectedManikin);			
			combo.setSelectedItem(selectedManikin);
		}
	}
	
	public void deleteManikin(){
		if(selectedManikin!=null)
			deleteManikin(selectedManikin);
	}
	
	/**
	 * Deactivates the old selection first so only one manikin is active, and remembers it as the
	 * previous manikin for the view-restore checks.
	 */
	public void setSelectedManikin(Manikin obj) {
		setSelectedManikinActive(false);
		if(selectedManikin!=null)
			previousActiveManikin=selectedManikin;
		selectedManikin=obj;
		setSelectedManikinActive(true);
	}
	
	public void setViewConeProperties() {
		if(selectedManikin!=null)
			selectedManikin.setViewConeProperties();
	}	
	

	public void setManikinConfigString(String url) {
		manikinConfigString=url;
	}
	
	public ArrayList getAllManikins() {
		return manikins;
	}

	public int getManikinCount(){
		return manikins.size();
	}
	
	public void setManikinsVisible(boolean state) {
		Iterator ite = manikins.iterator();
		while (ite.hasNext()) {
			Manikin obj=(Manikin) ite.next();
			obj.setVisible(state);
		}
	}

	public void setRestoreNormalView(boolean state) {
		restoreNormalView = state;
	}

	public void setManikinURL(String url) {
		manikinURL = url;
	}

	/**
	 * Turning tools off leaves manikin view and forgets the previous manikin, so the next
	 * activation saves the normal view afresh.
	 */
	public void setManikinToolsActive(boolean state) {
		setSelectedManikinActive(state);
		if (!state) {
			if (selectedManikin != null && selectedManikin.getManikinViewState())
				useManikinView(false);
			previousActiveManikin = null;
		}
	}

	/** 
	 * Sets or resets the viewPoint to appear through the manikin's eyes
	 * 
	 * @param state
	 */
	private void useManikinView(boolean state) {
		if (state) {
			// Captures only when not already looking through another manikin's eyes; otherwise
			// that manikin's view would be saved as the normal view.
			if (selectedManikin != null && (previousActiveManikin == null || !previousActiveManikin.getManikinViewState())) {
				viewTG.getTransform(normalViewT3D);
				normalFOV = canvas.getView().getFieldOfView();
			}
		} else if (restoreNormalView) {
			viewTG.setTransform(normalViewT3D);			
			canvas.getView().setFieldOfView(normalFOV);
		}
	}

	/**
	 * Checks the actual manikins' names and returns an unused index, not optimal
	 * but it works. Notice that if a user deletes a manikin and adds a new one,
	 * the name of the former manikin will be reused.......
	 * 
	 * @param prefix
	 * @return highest nodeIndex+1
	 */
	private int computeManikinIndex(String prefix){
		// Example: with IDs "Manikin 1" and "Manikin 3" and prefix "Manikin" the result is 4, and
		// an empty list gives 1. Each ID must hold a space followed by an integer, or substring or
		// parseInt throws.
		int index=0;
		Manikin obj;
		Iterator ite=manikins.iterator();
		while (ite.hasNext()){
			obj=(Manikin)ite.next();
			String s=obj.getManikinID();
			String tagid=s.substring(0,s.lastIndexOf(" "));
			String str=s.substring(s.lastIndexOf(" ")+1);
			if(tagid.equals(prefix)){
				int nodeIndex=Integer.parseInt(str);
				if(nodeIndex>index)
					index=nodeIndex;
			}
		}
		return index+1;
	}

	/**
	 * Sets the given manikin active and updates all specified logistical
	 * variables.
	 * 
	 * @param state
	 */
	private void setSelectedManikinActive(boolean state) {
		if (selectedManikin != null) {
			// Returns early when the manikin is already in the requested state, so repeated calls
			// do not redo the view switching.
			if (selectedManikin.isActive() == state) {
				return;
			}
			selectedManikin.setActive(state);
			if (state) {
				// A manikin left in manikin view re-enters it when reactivated. Otherwise, if the
				// previous manikin was in manikin view, the normal view is restored.
				if (selectedManikin.getManikinViewState()) {
					useManikinView(true);
					selectedManikin.setManikinViewState(true);
				}else if (previousActiveManikin != null && previousActiveManikin.getManikinViewState()) {
					useManikinView(false);
				}
			}
		} 
	}

	private void setManikinID(String s){
		manikinID = s;
	}
	
	private void addManikin(String url) {
		if(url!=null && canvas!=null && sceneBG!=null && viewTG!=null){
			// Computed before the new manikin joins the list, so the new manikin is not counted.
			manikinIndex=computeManikinIndex(manikinID);
			setSelectedManikinActive(false);
			Manikin obj=new Manikin(owner, url, canvas, sceneBG, viewTG);
			setSelectedManikin(obj);
			setSelectedManikinActive(true);
			selectedManikin.setManikinID(manikinID+" "+manikinIndex);
			manikins.add(obj);	
		}
	}	
	
	/**
	 * Removes the manikin from the list of manikins, destroys it and detaches
	 * its manikinBG. Then makes sure that the variables selectedManikin and
	 * previousActiveManikin are updated before returning.
	 */
	private void deleteManikin(Manikin obj) {
		manikins.remove(obj);
		obj.destroy();
		obj.getManikinBG().detach();
		if (selectedManikin == obj)
			selectedManikin = null;
		// A previous manikin that is still listed is replaced by the current selection, which is
		// null if the deleted manikin was selected. A previous manikin that is no longer listed is
		// cleared.
		if (manikins.contains(previousActiveManikin))
			previousActiveManikin = selectedManikin;
		else
			previousActiveManikin = null;
	}	

	public Manikin getSelectedManikin() {
		return selectedManikin;
	}
	
	
}
