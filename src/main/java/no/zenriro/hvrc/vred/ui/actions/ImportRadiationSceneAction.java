/*
 * Menu action that leaves all import work to SceneToSimulationObjects.importScene, handing it the
 * editor it was built with; it holds no other state and stays enabled.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.radiation.mcnp.SceneToSimulationObjects;

public class ImportRadiationSceneAction extends AbstractAction
{
	private Editor editor;

	public ImportRadiationSceneAction( Editor editor )
	{
		super(VREditorI18N.get("Import_Radiation_Scene"));
		this.editor = editor;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		SceneToSimulationObjects.importScene( editor );
	}
}
