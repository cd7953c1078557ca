/*
 * Resolves a model's project path to a URL, parses the file through PluggableLoader, and fills the
 * model by cloning from a template. Templates live in a static weak cache keyed by URL and
 * last-modified time, so models that use the same file share one parsed scene. Every failure
 * prints a message, clears the model and returns false.
 */
package no.zenriro.hvrc.vreng.sg;

import java.net.URL;

import javax.swing.SwingUtilities;

import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.ProjectFileChooser;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.util.WeakCache;

import org.jogamp.java3d.loaders.Scene;

public class ModelLoader {
	private World world;

	private static WeakCache<Model> cache = new WeakCache<>();
	
	public ModelLoader(World world) {
		this.world = world;
	}

	/**
	 * Synchronized, so two models never load or query the cache on this loader at the same time.
	 * Parsing can be slow, which is why a call from the Event Dispatch Thread triggers a warning.
	 */
	public synchronized boolean reload(Model model) {
		try {
			if (SwingUtilities.isEventDispatchThread())
				System.err.println("ModelLoader.reload called from Event Dispatch Thread");
			
			RelativePath relPath = model.getRelativePath();
			Project project = world.getProject();
			long lastModified = project.lastModified(relPath);
			
			URL url = project.toURL(relPath);
			if (url == null) {
				System.err.println(getClass().getSimpleName() + ".reload failed to get URL from " + model.getRelativePath());
				model.clear();
				return false;
			}

			// Cache lookups pass the file's last-modified time along with the URL.
			Model template = cache.get(url, lastModified);
			if (template == null) {
				Scene modelScene = PluggableLoader.load(url);
				if (modelScene instanceof PluggableLoader.Error) {
					PluggableLoader.Error error = (PluggableLoader.Error) modelScene;
					System.err.println(getClass().getSimpleName() + ".reload failed load " + url + ". because: " + error.getDescription());
					model.clear();
					return false;
				}
				template = new Model(modelScene);
				cache.add(url, template, lastModified);
			}
			template.clonePart(model);
		}
		catch (Exception e) {
			e.printStackTrace();
			model.clear();
			return false;
		}
		
		return true;
	}

	/**
	 * Returns null if the chooser is cancelled. Calling reload directly gives the model content
	 * even when Model.reload skipped loading for lack of Progress.
	 */
	public Model load(Application app) {
		RelativePath relPath = ProjectFileChooser.open(app, new RelativePath("", FileType.MODEL));
		if (relPath == null)
			return null;
		
		Model model = new Model();
		model.setRelativePath(relPath);
		reload(model);
		return model;
	}
}
