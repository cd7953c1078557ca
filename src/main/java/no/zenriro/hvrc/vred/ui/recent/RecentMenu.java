/*
 * Rebuilds an "open recent" menu from a RecentFiles list each time update is called, with one item
 * per file that passes that file to the consumer. When there are entries, a separator and a clear
 * action follow, and the menu is disabled when it is empty. Clearing does not rebuild the menu;
 * update has to be called again.
 */
package no.zenriro.hvrc.vred.ui.recent;

import java.io.File;
import java.util.function.Consumer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.vred.VREditorI18N;

public class RecentMenu {

	private final RecentFiles recentFiles;

	private Consumer<File> fileConsumer;

	public final JMenu menu = new JMenu(VREditorI18N.get("Open_Recent"));

	public RecentMenu(RecentFiles recentFiles, Consumer<File> fileConsumer) {
		this.recentFiles = recentFiles;
		this.fileConsumer = fileConsumer;

	}
	public void update() {
		menu.removeAll();
		for(File file : recentFiles.getFiles()) {
			menu.add(new JMenuItem(new LambdaAction(file.getPath(), () -> fileConsumer.accept(file))));
		}
		// The separator and clear action are added only when at least one file item exists, so an
		// empty list leaves no items and the menu is disabled.
		if(menu.getItemCount() > 0) {
			menu.addSeparator();
			menu.add(new LambdaAction(VREditorI18N.get("Clear_List"), () -> recentFiles.clear()));
		}
		menu.setEnabled(menu.getItemCount() > 0);
	}
}
