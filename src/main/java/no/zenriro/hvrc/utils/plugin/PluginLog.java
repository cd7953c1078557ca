/*
 * Collects LogEntry records from plugin loading in a copy-on-write list, so iteration and
 * hasErrors work on a snapshot and may run while entries are being added.
 */
package no.zenriro.hvrc.utils.plugin;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginLog implements Iterable<LogEntry> {
    private List<LogEntry> entries = new CopyOnWriteArrayList<>();
	
    public void add(LogEntry entry) {
	entries.add(entry);
    }
    
    public boolean hasErrors() {
	for (LogEntry entry : entries) {
	    if (entry.type.isError()) {
		return true;
	    }
	}
	return false;
    }

    @Override
    public Iterator<LogEntry> iterator() {
	return entries.iterator();
    }
}
