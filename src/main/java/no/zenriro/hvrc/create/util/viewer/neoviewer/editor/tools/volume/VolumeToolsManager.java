package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.volume;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import no.zenriro.hvrc.create.util.measure.volume.ui.VolumeStateListener;
import no.zenriro.hvrc.create.util.measure.volume.ui.VolumeToolListener;
import no.zenriro.hvrc.create.util.viewer.input.PickUser;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.ToolInputListener;
import no.zenriro.hvrc.utils.tool3dchooser.Tool3DChooser;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.View;

/**
 * Keeps the tools list and the chooser combo box in the same order. showAllTools looks up a tool
 * by its combo box index, so both must gain and lose the same items in the same positions.
 */
public class VolumeToolsManager implements ItemListener, VolumeToolListener, VolumeStateListener
{
	Tool3DChooser chooser;
	BranchGroup rootBG;
	ArrayList<CubeVolumeTool> tools;
	boolean volumeState = false;
	int newToolIndex=0;
	/*
	 * onlyHideTools = true means tools will not be destroyed directly
	 *                     when exiting volume tool state
	 * onlyHideTools = false means tools will be destroyed when exiting
	 *                     volume tool state                           
	 * onlyHideTools = true means a list of measured volumes will be 
	 *                     maintained so that one can hide the volumes
	 *                     on the fly                           
	 */
	boolean onlyHideTools = false;
	boolean toolsAlwaysVisible = false;
	public ToolInputListener toolInputListener;

    public VolumeToolsManager(View view, Canvas3D canvas, BranchGroup rootBG,
                              PickUser id)
    {
    	chooser = new Tool3DChooser();
    	chooser.getObjectsComboBox().addItemListener(this);
    	this.rootBG = rootBG;
    	tools = new ArrayList<CubeVolumeTool>();
    	toolInputListener = new ToolInputListener(view, canvas, id);
    }
	public void setChooserVisible(boolean b) {chooser.setVisible(b);}
	public Tool3DChooser getChooser() { return chooser; }
	public void setSelectedVolumeToolActive(boolean b)
    {
        toolInputListener.setActive(b);
    }
    public boolean containsTools() { return tools.size() > 0; }
    public void removeAllVolumeTools()
    {
    	chooser.getObjectsComboBox().removeAllItems();
    	for (CubeVolumeTool ct : tools)
    		ct.destroy();
    	tools.clear();
    }
	/*
	 * onlyHideTools = true means tools will not be destroyed directly
	 *                     when exiting volume tool state
	 * onlyHideTools = false means tools will be destroyed when exiting
	 *                     volume tool state
	 */    
    public void setOnlyManualRemovalOfTools(boolean b)
    {
    	this.onlyHideTools = b;
    }
    
    public void setToolsAlwaysVisible(boolean bool)
    {
    	this.toolsAlwaysVisible = bool;
    	// Tools that are always visible must survive leaving the volume state, so this also
    	// switches to hide-only mode. Setting it back to false does not undo that.
    	if (toolsAlwaysVisible == true)
    		setOnlyManualRemovalOfTools(true);
    }

    // ItemListener for the tools combo box
	@Override
	public void itemStateChanged(ItemEvent event)
    {
		// Runs the same way for both deselection and selection events. The cast requires every
		// combo box item to be a MouseTool.
		ToolInputListener.MouseTool tool = (ToolInputListener.MouseTool)event.getItem();
    	toolInputListener.setMouseTool(tool);
    }

    // VolumeStateListener
	@Override
	public void setVolumeState(boolean volumeState)
	{
		this.volumeState = volumeState;
		if (!volumeState)
		{
			if (onlyHideTools == true)
				showAllTools(false);
			else
			{
				removeAllVolumeTools();
				// Numbering restarts only when the tools are actually destroyed. In hide-only mode
				// the existing numbers are kept.
				newToolIndex = 0;
			}
			// The chooser is hidden only when leaving the state. Entering the state does not show
			// it; addNewVolumeTool does.
			setChooserVisible(volumeState);
		}
		else if (onlyHideTools == true)
		{
				showAllTools(true);
		}
		setSelectedVolumeToolActive(volumeState);
	}
	
	public void showAllTools(boolean bool)
	{
		// -1 means nothing is selected, and the mouse tool is then left unchanged. This relies on
		// tools and the combo box sharing indices.
		int index = chooser.getObjectsComboBox().getSelectedIndex();
		if (index >= 0)
    		toolInputListener.setMouseTool(tools.get(index));
		
		for (CubeVolumeTool m:tools)
		{
			// toolsAlwaysVisible overrides a request to hide.
			m.root.setVisible(bool || toolsAlwaysVisible);			
		}
		
	}
	@Override
	public boolean getVolumeState()
	{
		return volumeState;
	}
	
	// VolumeToolListener
	@Override
	public void addNewVolumeTool()
	{
		if (chooser.getObjectsComboBox().getItemCount() == 0)
    	{
    		chooser.setEnabled(true);
    	}
		CubeVolumeTool vt = new CubeVolumeTool(rootBG);
    	tools.add(vt);
    	toolInputListener.setMouseTool(vt);
        addDescription(vt);
        chooser.getObjectsComboBox().addItem(vt);
        chooser.getObjectsComboBox().setSelectedItem(vt);    	
        setChooserVisible(true);
	}
	
	
	private void addDescription(CubeVolumeTool vt)
	{
		// Must run before the new tool is added to the combo box, so that its own entry is not
		// counted.
		newToolIndex = computeToolIndex();
		vt.description = ""+newToolIndex;
		newToolIndex++;		
	}
	@Override
	public void removeVolumeTool()
	{
		if (chooser.getObjectsComboBox().getSelectedItem() != null)
		{
			CubeVolumeTool curSelection = (CubeVolumeTool)chooser.getObjectsComboBox().getSelectedItem();
			for (int i=0; i<tools.size(); i++)
			{
				if (tools.get(i)==curSelection)
				{
					tools.remove(i);
					curSelection.destroy();
					break;
				}
			}
			chooser.getObjectsComboBox().removeItem(curSelection);
		}
		if (chooser.getObjectsComboBox().getItemCount() == 0)
		{
			// Removing the last tool creates a fresh one at once, so the chooser never stays empty
			// after a removal.
			addNewVolumeTool();
		}
	}

	/**
	 * Loops through the volume tool combo box, and returns the next available index
	 * (to assign to a newly added volume tool).
	 * 
	 * @return The next available volume tool index
	 */
	private int computeToolIndex()
	{
		int index, maxIndex, count, itemCount;
		String str;
		
		maxIndex = -1;
		if ((itemCount = chooser.getObjectsComboBox().getItemCount()) == 0)
		{
			// An empty chooser starts numbering at 1.
			return 1;
		}
		
		for (int i = 0; i < itemCount; i++)
		{
			str = chooser.getObjectsComboBox().getItemAt(i).toString();
			index = str.lastIndexOf(" ");
			// Expects each item's text to end in a space followed by an integer. For items
			// numbered 1 and 3, the next index is 4, so gaps below the maximum are not reused.
			count = Integer.parseInt(str.substring(index).trim());
			
			if (count > maxIndex)
			{
				maxIndex = count;
			}
		}
		
		return maxIndex + 1;
	}
}
