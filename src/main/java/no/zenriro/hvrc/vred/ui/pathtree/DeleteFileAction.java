/*
 * Deletes one project file or empty directory from the path tree once the user confirms it. The
 * constructor resolves the path to a File once and enables the action only when that file exists.
 * Running it asks for confirmation, deletes the file, then refreshes the tree so the entry
 * disappears.
 */
package no.zenriro.hvrc.vred.ui.pathtree;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.project.RelativePath;

public class DeleteFileAction
extends AbstractAction
{
	private final Editor   editor;
	private final PathTree pathTree;
	private final File     file;

	public DeleteFileAction(Editor editor, PathTree pathTree, RelativePath path)
	{
		super(VREditorI18N.get("Delete"));
		this.editor = editor;
		this.pathTree = pathTree;
		this.file = pathTree.project.toFile(path);
		// A path that the project cannot map to a file, or one that is already gone, leaves the
		// action disabled.
		setEnabled(file != null && file.exists());
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		int result = JOptionPane.showConfirmDialog(editor.getFrame(),
			VREditorI18N.get("Are_you_sure_you_want_to_delete_file")+" "+file,
			VREditorI18N.get("Delete_File"),
			JOptionPane.OK_CANCEL_OPTION);
		if (result == JOptionPane.OK_OPTION)
		{
			if (file.delete())
			{
				pathTree.refresh();
			}
			else
			{
				String message = VREditorI18N.get("Failed_to_delete_file");
				if (file.isDirectory() && file.list().length != 0)
					message = VREditorI18N.get("Only_empty_directories_can_be_deleted");
				JOptionPane.showMessageDialog(editor.getFrame(),
					message,
					VREditorI18N.get("Delete"),
					JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
