package no.zenriro.hvrc.vred.ui.pathtree;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.project.RelativePath;

/**
 * Provides methods for creating and showing popups on the file tree.
 *
 */
public interface PathTreePopupPresenter {

	/**
	 * Shows a popup corresponding to the given mouse event.
	 */
	public void show(MouseEvent event, Editor editor, PathTree pathTree, RelativePath path);

}
