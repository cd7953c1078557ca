/*
 * Keeps a snapshot of the file names in one directory and reports whether the directory now
 * differs from that snapshot.
 */
package no.zenriro.hvrc.vred.ui.pathtree;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DirectoryMonitor
{
	private File dir;
	private Set<String> files = new HashSet<String>();

	public DirectoryMonitor(File dir)
	{
		this.dir = dir;
		String list[] = dir.list();
		if (list != null)
			files.addAll(Arrays.asList(list));
	}

	/**
	 * Each call replaces the snapshot, so a change is reported only once. An unreadable directory
	 * counts as empty.
	 */
	public boolean changed()
	{
		Set<String> oldfiles = files;
		String list[] = dir.list();
		files = new HashSet<String>();
		if (list != null)
			files.addAll(Arrays.asList(list));
		return !files.equals(oldfiles);
	}

	@Override
	public String toString()
	{
		return ""+dir;
	}
}
