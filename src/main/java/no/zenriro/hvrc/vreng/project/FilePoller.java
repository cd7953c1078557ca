/*
 * Polls the files behind every RelativePath property of a world, on a daemon thread the
 * constructor starts. When a file's modification time grows, the property's current value is
 * pushed again through forceSet. The thread stops once the world is destroyed.
 */
package no.zenriro.hvrc.vreng.project;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.World;

public class FilePoller implements Runnable {

	private World world;
	private long pollIntervalMillis = 2000;
	/**
	 * Weak keys let an entry go once its property is no longer referenced elsewhere.
	 */
	private Map<Property, Info> propInfoMap = new WeakHashMap<>();

	public FilePoller(World world) {
		this.world = world;
		Thread t = new Thread(this, "FilePoller");
		t.setDaemon(true); // don't block shutdown
		t.start();
	}

	@Override
	public void run() {
		try {
			List<Info> changedTargets = new ArrayList<>();
			while (!world.isDestroyed()) {
				try {
				Project project = world.getProject();
				changedTargets.clear();
				for (Property prop : world.getProperties(RelativePath.class)) {
					File file = project.toFile((RelativePath) prop.get());
					if (file != null && file.exists() && file.canRead()) {
						long fileModified = file.lastModified();
						Info propInfo = propInfoMap.get(prop);
						// The first sight of a file only records its time, so existing files are
						// not pushed again at start.
						if (propInfo == null) {
							propInfo = new Info();
							propInfo.lastModified = fileModified;
							propInfoMap.put(prop, propInfo);
							continue;
						}
						if (fileModified > propInfo.lastModified) {
							changedTargets.add(propInfo);
							propInfo.newLastModified = Math.max(fileModified, propInfo.lastModified);
							prop.forceSet((RelativePath) prop.get());
						}
					}
				}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				// Also after a failure, so the paths already set again are not reloaded each poll.
				for (Info info : changedTargets) {
					info.lastModified = info.newLastModified;
				}
				Thread.sleep(pollIntervalMillis);
			}
		} catch (Exception e) {
			// An interrupt during sleep lands here and ends the thread.
			e.printStackTrace();
		}
	}

	static class Info {
		long lastModified = 0;
		long newLastModified = 0;
	}
}
