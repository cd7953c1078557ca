/*
 * A toggle button that switches volume measuring on and off and pushes the new state to registered
 * listeners. A click flips volumeState, matches the button's selection to it and notifies every
 * listener. setVolumeState updates the button without notifying anyone, so a listener that calls
 * it back does not start a loop. setOnlyState and notifyListenersOnStateChange split the same
 * update into two steps: storing the state first and broadcasting it later.
 */
package no.zenriro.hvrc.create.util.measure.volume.ui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import no.zenriro.hvrc.create.util.measure.MeasurementTool;

public class VolumeToolbar extends JToggleButton implements ActionListener, VolumeStateListener, MeasurementTool.MeasureInterface
{
	private static final String VOLUME_BUTTON = "no/zenriro/hvrc/create/util/measure/volume/ui/images/ButtonVolume.gif";
	boolean volumeState;
	ArrayList<VolumeStateListener> listeners;
	
	public VolumeToolbar()
	{
		super();
		setIcon(new ImageIcon(ClassLoader.getSystemResource(VOLUME_BUTTON)));
		setSelected(false);
		setMargin(new Insets(0, 0, 0, 0));
		setToolTipText(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/measure/measure").getString("Volume"));
		addActionListener(this);
		listeners = new ArrayList<VolumeStateListener>();
	}
	
	/*
	 * ActionListener method
	 */
	public void actionPerformed(ActionEvent event)
	{
		// setSelected ties the button's look to volumeState, even if the two drifted apart through
		// setOnlyState.
		volumeState = !volumeState;
		setSelected(volumeState);
		notifyVolumeStateListeners();
	}
	
	/*
	 * VolumeStateListener method
	 */
	public void setVolumeState(boolean state)
	{
		volumeState = state;
		setSelected(volumeState);
	}
	
	/*
	 * VolumeStateListener method
	 */
	public boolean getVolumeState()
	{
		return volumeState;
	}
	
	public void addVolumeStateListener(VolumeStateListener listener)
	{
		listeners.add(listener);
	}
	
	public void removeVolumeStateListener(VolumeStateListener listener)
	{
		listeners.remove(listener);
	}
	
	public void notifyVolumeStateListeners()
	{
		Iterator<VolumeStateListener> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			VolumeStateListener listener = iterator.next();
			listener.setVolumeState(volumeState);
		}
	}
	
	/*
	 * MeasureInterface method
	 */
	public void setOnlyState(boolean state)
	{
		// Changes only the stored state: the button's selection is not updated, and no listener is
		// told until notifyListenersOnStateChange is called.
		volumeState = state;
	}
	
	/*
	 * MeasureInterface method
	 */
	public void notifyListenersOnStateChange()
	{
		notifyVolumeStateListeners();
	}
}
