/*
 * Keeps track of the selected manikin and applies the manikin toolbar's commands and the manikin
 * system's add, remove, hide and select events to it. It reaches the camera, the toolbar, the
 * scene and the manikin lists through a ManikinHandler. Selecting a manikin deactivates the old
 * one and activates the new one, which may move the camera into or out of that manikin's view. The
 * normal camera transform and field of view are saved on entry and restored on exit. A new manikin
 * is chosen in a dialog, built through a callback given to the handler, numbered per base name and
 * added to the combo box.
 */
package no.zenriro.hvrc.create.util.viewer.manikin;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.util.manikin.Manikin;
import no.zenriro.hvrc.create.util.manikin.ui.ManikinCtrlListener;
import no.zenriro.hvrc.create.util.manikin.ui.ManikinDialog;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.vreng.core.SimulationObject;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

/**
 * Controls the behaviour of the manikins.
 */
public class CreateManikinManager implements ManikinCtrlListener, ManikinSystem.ManikinSystemListener {
	/**
	 * Manikin that the toolbar commands act on; while it is null, those commands do nothing.
	 */
	private Manikin selectedManikin;
	private ManikinDialog manikinDialog;
	/**
	 * Passed to the manikin dialog; while it is null, addManikin(JComboBox) returns at once
	 * without showing a dialog.
	 */
	private String manikinConfigString = null;
	/**
	 * Id and display name for the next manikin created; createManikin reads them, and an empty
	 * name makes the id the base of the numbered manikin id.
	 */
	private String manikinID = "Manikin";
	private String manikinName = "";
	/**
	 * Camera transform and field of view saved on entering manikin view and put back on leaving
	 * it; the field of view starts at PI/4, which is 45 degrees.
	 */
	private Transform3D normalViewT3D = new Transform3D();
	private double normalFOV = (Math.PI / 4);
	/**
	 * True while the camera is in manikin view, so only the first switch back restores the saved
	 * camera.
	 */
	private boolean restoreNormalView = false;
	/**
	 * Manikin selected before the current one; its view state decides whether the camera is saved
	 * or restored on the next switch.
	 */
	private Manikin previousActiveManikin;
	private JFrame owner;
	/**
	 * Combo box listing the manikins; the methods that iterate, clear or remove from it assume it
	 * has been set.
	 */
	private JComboBox manikinComboBox;
	private ManikinHandler manikinHandler;
    private List<ManikinNavigationModeListener> manikinNavigationModeListeners = new ArrayList<ManikinNavigationModeListener>();
	
	public CreateManikinManager(JFrame manikinFrame, ManikinHandler manikinHandler) {
		this.owner = manikinFrame;
		this.manikinHandler = manikinHandler;
	}

	public ManikinHandler getManikinHandler() {
		return manikinHandler;
	}

	/**
	 * Listeners are notified in the order they were added.
	 */
	public void addManikinNavigationListener(ManikinNavigationModeListener listener) {
		manikinNavigationModeListeners.add(listener);
	}

	public void notifyListenersManikinView() {
		for (ManikinNavigationModeListener listener : manikinNavigationModeListeners) {
			listener.activateManikinView();
		}
	}

	public void notifyListenersResumePreviousNavigationMode() {
		for (ManikinNavigationModeListener listener : manikinNavigationModeListeners) {
			listener.resumePreviousNavigationMode();
		}
	}

	@Override
	public void setViewConeState(boolean viewConeState) {
		if (selectedManikin != null) {
			selectedManikin.setViewConeState(viewConeState);
		}
	}
	
	@Override
	public void setReachEnvelopeState(boolean envelopeState) {
		if (selectedManikin != null) {
			selectedManikin.setReachEnvelopeState(envelopeState);
		}
	}

	@Override
	public void sit() {
		if (selectedManikin != null) {
			selectedManikin.sit();
		}
	}

	@Override
	public void stand() {
		if (selectedManikin != null) {
			selectedManikin.stand();
		}
	}

	@Override
	public void gotoManikin() {
		if (selectedManikin != null) {
			manikinHandler.goToManikin(selectedManikin);
		}
	}

	@Override
	public void setManikinLocked(boolean select) {
		if (selectedManikin != null) {
			selectedManikin.setLocked(select);
			manikinHandler.notifyManikinLocked(selectedManikin, select);
		}
	}

	@Override
	public void setCollisionDetectionState(boolean state) {
		if (selectedManikin != null) {
			selectedManikin.setCollisionDetectionState(state);
		}
	}

	/**
	 * The camera switch and the manikin's own view state change in mirrored order: the camera is
	 * handled before the manikin enters its view, and after the manikin has left it.
	 */
	@Override
	public void setManikinViewState(boolean manikinViewState) {
		if (manikinViewState) {
			useManikinView(true);
			if (selectedManikin != null) {
				selectedManikin.setManikinViewState(true);
			}
		} else {
			if (selectedManikin != null) {
				selectedManikin.setManikinViewState(false);
			}
			useManikinView(false);
		}
	}

	/**
	 * Does nothing if the handler has no view transform group or canvas yet; leaving does nothing
	 * unless an earlier entry set restoreNormalView.
	 */
	private void useManikinView(boolean useManikinView) {
		TransformGroup viewTG = manikinHandler.getViewTG();
		Canvas3D canvas3D = manikinHandler.getCanvas3D();
		if (viewTG == null || canvas3D == null) {
			return;
		}
		if (useManikinView && selectedManikin != null) {
			restoreNormalView = true;
			// The normal camera is saved only if the previous manikin was not in its own view,
			// because in that case the camera still shows that manikin's view and saving it would
			// overwrite the normal one.
			if (previousActiveManikin == null || !previousActiveManikin.getManikinViewState()) {
				viewTG.getTransform(normalViewT3D);
				normalFOV = canvas3D.getView().getFieldOfView();
			}
			notifyListenersManikinView();
			// While in manikin view, adding, removing and going to manikins is disabled.
			manikinHandler.getManikinToolbar().getAddManikinButton().setEnabled(false);
			manikinHandler.getManikinToolbar().getRemoveManikinButton().setEnabled(false);
			manikinHandler.getManikinToolbar().getRemoveAllManikinsButton().setEnabled(false);
			manikinHandler.getManikinToolbar().getGotoManikinButton().setEnabled(false);
			manikinHandler.getManikinToolbar().getManikinViewButton().setEnabled(true);
			manikinHandler.getManikinToolbar().getManikinViewConeButton().setEnabled(true);
		} else if (restoreNormalView) {
			restoreNormalView = false;
			viewTG.setTransform(normalViewT3D);
			canvas3D.getView().setFieldOfView(normalFOV);
			notifyListenersResumePreviousNavigationMode();
			manikinHandler.getManikinToolbar().getAddManikinButton().setEnabled(true);
			// Remove buttons come back only if the combo box holds at least one manikin and the
			// selected one is not read-only.
			manikinHandler.getManikinToolbar().getRemoveManikinButton().setEnabled(
					manikinHandler.getManikinToolbar().getManikinsComboBox().getItemCount() > 0
							&& !manikinHandler.getReadOnlyManikins().contains(selectedManikin));
			manikinHandler.getManikinToolbar().getRemoveAllManikinsButton().setEnabled(
					manikinHandler.getManikinToolbar().getManikinsComboBox().getItemCount() > 0
							&& !manikinHandler.getReadOnlyManikins().contains(selectedManikin));
			manikinHandler.getManikinToolbar().getGotoManikinButton().setEnabled(true);
		}
	}

	@Override
	public void setManikinNavigationState(boolean manikinNavigationState) {
	}

	@Override
	public void addManikin(JComboBox manikinComboBox) {
		// Nothing happens without a configuration string, or when the dialog is closed without a
		// selection.
		if (manikinConfigString == null) {
			return;
		}
		if (!selectManikinFromDialog()) {
			// return if no new manikin was selected
			return;
		}

		// The chosen id, name and combo box are kept in fields because getManikin is handed to the
		// handler rather than called here, and reads them from there.
		setManikinID(manikinDialog.getSelectedManikinId(), manikinDialog.getSelectedManikinName());
		this.manikinComboBox = manikinComboBox;
		manikinHandler.pushAsyncManikinCreator(this::getManikin);
	}
	
	/**
	 * Creates a manikin, adds it to the combo box and selects it.
	 */
	private Manikin getManikin() {
		// Callback for the handler: builds the manikin from the stored id, queues it into the
		// combo box and selects it, which also queues the combo box selection.
		Manikin manikin = createManikin();
		if (manikinComboBox != null && manikin != null) {
			addManikinToComboBox(manikin, manikinComboBox);
		}
		this.setSelectedManikin_(manikin);
		return manikin;
	}
	
	public void abortManikinCreation() {
		manikinHandler.abortManikinCreation();
	}
	
	private void addManikinToComboBox(Manikin manikin, JComboBox box) {
		// Queued on the Swing event thread, so the item appears after the current event completes,
		// not when this returns.
		SwingUtilities.invokeLater(() -> box.addItem(manikin));
	}
	
	private void selectManikinInComboBox(Manikin manikin, JComboBox box) {
		SwingUtilities.invokeLater(() -> {
			if (!box.isEnabled()) {
				box.setEnabled(true);
			}
			if (manikinComboBox.getSelectedItem() != manikin) {
				box.setSelectedItem(manikin);
			}
			manikinHandler.getManikinToolbar().setManikinToolbarEnabled(true);
		});
	}

	/**
	 * Lets the user select a manikin, using a ManikinDialog.
	 * 
	 * @return true if a manikin was selected
	 */
	private boolean selectManikinFromDialog() {
		// The dialog's selection is read as soon as setVisible returns; a null selection means
		// nothing was chosen.
		manikinDialog = new ManikinDialog(owner, true, manikinConfigString);
		manikinDialog.setVisible(true);
		return manikinDialog.getSelectedManikin() != null;
	}
	
	/**
	 * Creates a manikin based on the currently chosen manikin id.
	 */
	private Manikin createManikin() {
		// The handler builds the manikin from the info for the stored id, and the manikin then
		// gets its numbered id.
		ManikinInfo manikinInfo = manikinHandler.getManikinSystem().getManikinInfo(manikinID, true);
		Manikin manikin = manikinHandler.createManikin(manikinInfo);
		storeManikin(manikin);
		return manikin;
	}
	
	private void storeManikin(Manikin manikin) {
		setManikinId(manikin);
	}
	
	private void setManikinId(Manikin manikin) {
		// Example: with an empty name, id "Manikin" and existing ids "Manikin 1" and "Manikin 3",
		// the new id is "Manikin 4".
		String baseName = !manikinName.isEmpty() ? manikinName : manikinID;
		manikin.setManikinID(baseName + " " + computeManikinIndex(baseName));
	}
	
	/**
	 * Returns one more than the highest number found after the last space among ids whose part
	 * before that space equals baseName; null ids and other bases are skipped, and with no match
	 * the result is 1.
	 */
	private int computeManikinIndex(String baseName) {
		int highestPostfix = 0;
		for (Manikin m : manikinHandler.getManikins()) {
			String id = m.getManikinID();
			if (id == null) {
				continue;
			}
			String base = id.substring(0, id.lastIndexOf(" "));
			String postfix = id.substring(id.lastIndexOf(" ") + 1);
			if (base.equals(baseName)) {
				int index = Integer.parseInt(postfix);
				if (index > highestPostfix) {
					highestPostfix = index;
				}
			}
		}
		return highestPostfix + 1; 
	}
	
	@Override
	public void deleteManikin() {
		// After removal the camera leaves manikin view; useManikinView does nothing here unless
		// restoreNormalView was set.
		if (selectedManikin != null) {
			deleteManikin(selectedManikin);
			useManikinView(false);
		}
	}
	
	private void deleteManikin(Manikin manikin) {
		removeManikin(manikin);
		resetPreviousAndSelected(manikin);
	}
	
	private void resetPreviousAndSelected(Manikin manikin) {
		// The current selection becomes the previous one even when another manikin is removed; the
		// selection is cleared only if it is the removed manikin.
		previousActiveManikin = selectedManikin;
		if (selectedManikin == manikin) {
			selectedManikin = null;
		}
	}
	
	private void removeManikin(Manikin manikin) {
		manikinHandler.removeManikin(manikin);
	}

	@Override
	public void setSelectedManikin(Manikin manikin) {
		if (manikin == null) {
			return;
		}
		// Null, and manikins in neither of the handler's editable and read-only lists, are
		// ignored.
		if (!manikinHandler.getManikins().contains(manikin) && !manikinHandler.getReadOnlyManikins().contains(manikin)) {
			return;
		}
		// The old manikin is deactivated before the field changes, because
		// setSelectedManikinActive acts on selectedManikin.
		setSelectedManikinActive(false);
		if (selectedManikin != null) {
			previousActiveManikin = selectedManikin;
		}
		selectedManikin = manikin;
		setSelectedManikinActive(true);
		manikinHandler.select(selectedManikin);
	}

	// also updates the combo box selection and the toolbar buttons
	public void setSelectedManikin_(Manikin manikin) {
		if (manikin == null) {
			return;
		}
		if (manikinHandler.getManikins().contains(manikin) || manikinHandler.getReadOnlyManikins().contains(manikin)) {
			setSelectedManikinActive(false);
			if (selectedManikin != null) {
				previousActiveManikin = selectedManikin;
			}
			selectedManikin = manikin;
			setSelectedManikinActive(true);
			manikinHandler.select(selectedManikin);
			if (manikinComboBox != null) {
				selectManikinInComboBox(manikin, manikinComboBox);
			}
			// Buttons are left alone while in manikin view, where useManikinView controls them;
			// the lambda reads selectedManikin when it runs, not now.
			if (!restoreNormalView) {
				SwingUtilities.invokeLater(() -> {
					boolean readOnly = selectedManikin != null && manikinHandler.getReadOnlyManikins().contains(selectedManikin);
					manikinHandler.getManikinToolbar().getRemoveManikinButton().setEnabled(!readOnly);
					// Lock stays enabled for a manikin that is read-only but also in the editable
					// list.
					manikinHandler.getManikinToolbar().getLockManikinButton().setEnabled(!readOnly || manikinHandler.getManikins().contains(manikin));
				});
			}
		}

	}

	@Override
	public void setViewConeProperties() {
		if (selectedManikin != null) {
			selectedManikin.setViewConeProperties();
		}
	}

	public void setManikinConfigString(String manikinConfigString) {
		this.manikinConfigString = manikinConfigString;
	}
	 
	/** 
	 * Set the active property for the selected manikin.
	 */
	private void setSelectedManikinActive(boolean isActive) {
		// Does nothing when the manikin already has the requested state, so selecting it again
		// causes no camera switch. On activation, a manikin in its own view takes the camera;
		// otherwise the normal camera is restored if the previous manikin was in its view.
		if (selectedManikin != null) {
			if (selectedManikin.isActive() == isActive) {
				return;
			}
			selectedManikin.setActive(isActive);
			if (isActive) {
				if (selectedManikin.getManikinViewState()) {
					useManikinView(true);
					selectedManikin.setManikinViewState(true);
				} else {
					if (previousActiveManikin != null &&
							previousActiveManikin.getManikinViewState()) {
						useManikinView(false);
					}
				}
			}
		}
	}
	
	private void setManikinID(String manikinId, String name) {
		this.manikinID = manikinId;
		this.manikinName = name;
	}

	public Manikin getSelectedManikin() {
		return selectedManikin;
	}

	public ManikinHandler.ManikinSelection getManikinSelection() {
		return manikinHandler.getManikinSelection(selectedManikin);
	}

	public void setManikinComboBox(JComboBox manikinComboBox) {
		this.manikinComboBox = manikinComboBox;
	}

	/**
	 * Adds a manikin that has been created before.
	 * 
	 * @param manikin The manikin
	 */
	public void addManikin(Manikin manikin, String name) {
		// Skipped for the current selection and for manikins already in the handler's editable
		// list.
		if (selectedManikin != manikin && !manikinHandler.getManikins().contains(manikin)) {
			setManikinID(manikin.getManikinID(), name);
			addManikinToComboBox(manikin, manikinComboBox);
		}
	}
	

	@Override
	public void manikinAdded(NeoObject object) {
		// The manikin system's manikin is named from the simulation object's name plus " (Rule)"
		// and the next free number, as in "Door check (Rule) 1", then queued into the combo box,
		// selected and registered as read-only.
		Manikin manikin = getManikin(object.getSimulationObject());
		if (this.selectedManikin != manikin && !manikinHandler.getManikins().contains(manikin)) {
			setManikinID("RuleManikin", object.getSimulationObject().getName() + " (Rule)");
			storeManikin(getManikin(object.getSimulationObject()));
			addManikinToComboBox(manikin, manikinComboBox);
			setSelectedManikin_(manikin);
			manikinHandler.addReadOnlyManikin(manikin, object);
		}
	}

	@Override
	public void manikinRemoved(NeoObject object) {
		manikinRemoved(getManikin(object.getSimulationObject()));
	}
	
	public void manikinRemoved(Manikin manikin) {
		// Only manikins listed in the combo box are handled. Selection comes before deleteManikin,
		// whose reset clears selectedManikin only when it is this manikin.
		if (manikinComboBoxContains(manikin)) {
			manikinHandler.removeReadOnlyManikin(manikin);
			setSelectedManikin_(manikin);
			deleteManikin(manikin);
			useManikinView(false);
			manikinComboBox.removeItem(manikin);
			manikinHandler.getManikinToolbar().disableManikinActionButtons();
		}
	}
	
	private boolean manikinComboBoxContains(Manikin manikin) {
		boolean containsManikin = false;
		// Items are compared by identity, not by equals.
		for (int i = 0; i < manikinComboBox.getItemCount(); i++) {
			if (manikin == manikinComboBox.getItemAt(i)) {
				containsManikin = true;
			}
		}
		return containsManikin;
	}
	
	@Override
	public void manikinHidden(NeoObject object) {
		// Unlike manikinRemoved, this keeps the read-only registration and does not switch the
		// camera; running activities are aborted before the manikin leaves the handler.
		Manikin manikin = getManikin(object.getSimulationObject());
		if (manikinComboBoxContains(manikin)) {
			manikinHandler.abortManikinActivities();
			manikinComboBox.removeItem(manikin);
			manikinHandler.removeManikin(manikin);
			resetPreviousAndSelected(manikin);
			manikinHandler.getManikinToolbar().disableManikinActionButtons();
			manikinHandler.clearSelection();
		}
	}
	
	@Override
	public void manikinSelected(NeoObject object) {
		// Both the manikin and its simulation object are selected in the handler.
		Manikin manikin = getManikin(object.getSimulationObject()); 
		setSelectedManikin_(manikin);
		manikinHandler.select(object.getSimulationObject());
		manikinHandler.getManikinToolbar().setManikinToolsButtonsEnabled(true);
	}
	
	@SuppressFBWarnings(value = {"ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", "UC_USELESS_OBJECT"}, justification = "It's ok...")
	public void deleteAllManikins() {
		manikinHandler.abortManikinActivities();
		manikinComboBox.removeAllItems();
		// Iterates over a copy because deleteManikin removes each manikin through the handler,
		// whose collection may change during the loop.
		new ArrayList<Manikin>(manikinHandler.getManikins()).forEach(m -> deleteManikin(m));
		useManikinView(false);
		manikinHandler.getManikinToolbar().disableManikinActionButtons();
		manikinHandler.clearSelection();
		this.selectedManikin = null;
		previousActiveManikin = null;
		// Also resets the static index shared by all ManikinDialog instances to 0.
		ManikinDialog.lastSelectedManikinIndex = 0;
	}

	public static Manikin getManikin(SimulationObject object) {
		// Returns the manikin held by the object's ManikinInfoComponent, or null when the object
		// has no such component.
		ManikinInfoComponent ic = object.getSimulationObject().getComponent(ManikinInfoComponent.class);
		if (ic != null) {
			return ic.manikinInfo.get().manikin;
		}
		return null;
	}
}
