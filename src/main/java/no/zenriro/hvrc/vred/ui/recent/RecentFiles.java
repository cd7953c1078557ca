/*
 * Keeps a most-recent-first list of files, persisted in Preferences under one key as paths each
 * followed by ';'. On load and after every add, files that no longer exist are dropped and the
 * list is trimmed to maxSize. add and clear write the list back, while the pruning done at load is
 * saved only by the next add or clear. getFiles hands out a copy of the list.
 */
package no.zenriro.hvrc.vred.ui.recent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

public class RecentFiles {

	private String prefsKey;
	private final int maxSize;
	private final Preferences prefs;
	private final List<File> files = new ArrayList<>();

	public RecentFiles(Class<?> clazz, int maxSize) {
		this(Preferences.userNodeForPackage(clazz), maxSize);
	}

	public RecentFiles(Preferences prefs, int maxSize) {
		this(prefs, "RecentOpenedWorlds", maxSize);

	}

	public RecentFiles(Preferences prefs, String prefsKey, int maxSize) {
		this.prefs = prefs;
		this.prefsKey = prefsKey;
		this.maxSize = maxSize;
		// Stale paths from earlier runs are filtered out here, but the stored value is not
		// rewritten until add or clear saves.
		files.addAll(fromString(prefs.get(prefsKey,"")));
		removeFilesThatDoNotExistAndClamp();
	}


	private static List<File> fromString(String str) {
		final List<File> files = new ArrayList<>();
		for(String file: str.split(";")){
			files.add(new File(file));
		}
		return files;
	}

	public synchronized void add(File file) {
		if (file == null) return;
		// Removing first means that re-adding a file moves it to the front instead of duplicating
		// it, since File equality compares paths.
		files.remove(file);
		files.add(0,file);
		removeFilesThatDoNotExistAndClamp();
		save();
	}

	private void save() {
		prefs.put(prefsKey, saveToString());
	}

	private synchronized String saveToString() {
		final StringBuilder sb = new StringBuilder();
		for(File file: files) {
			// Every path, the last included, ends with ';'; String.split drops the trailing empty
			// piece when reading back.
			sb.append(file.getPath()).append(";");
		}
		return sb.toString();
	}

	public synchronized void removeFilesThatDoNotExistAndClamp() {
		final List<File> files2 = new ArrayList<>(files);
		files.clear();
		for(File file : files2) {
			if (file.exists()) files.add(file);
		}
		// Trimming removes from the end, so the oldest entries go first; for example, with maxSize
		// 5 and 6 entries, only the sixth is dropped.
		while (files.size() > maxSize) {
			files.remove(files.size()-1);
		}
	}

	public synchronized List<File> getFiles() {
		return new ArrayList<>(files);
	}

	public void clear() {
		if (!files.isEmpty()) {
			files.clear();
			save();
		}
	}
}
