/*
 * Converts models to COLLADA .dae files under a root directory and returns each file's path
 * relative to that root. A model given by URL goes into a folder named after the URL's base name,
 * and its result is cached per URL, so saving the same URL again returns the same path. An
 * in-memory scene group is cloned and written to a numbered folder. Both routes end in the private
 * writer, which flattens the group and exports it with its textures beside the .dae. Exceptions
 * are printed, and the method then returns an empty string.
 */
package no.zenriro.hvrc.vred.animationexporter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.collada.ColladaExporter;
import no.zenriro.hvrc.utils.j3d.extract.Combiner;
import no.zenriro.hvrc.utils.j3d.vrmlexport.TextureWriterUser;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.loaders.Scene;

public class ColladaSaver implements ModelSaver
{
	public final File root;
	/**
	 * Caches the relative path per URL, so each URL is loaded and converted at most once per saver
	 * instance.
	 */
	private final Map<URL, String> urlToRelativePathMap = new HashMap<>();
	/**
	 * Counter for naming group export folders: model0, model1, and so on, unique within one saver.
	 */
	private int nextModelIdx = 0;

	public ColladaSaver(File root)
	{
		this.root = root;
	}

	@Override
	public String save(String urlStr)
	{
		try
		{
			URL url = new URL(urlStr);
			String path = urlToRelativePathMap.get(url);
			if (path != null)
				return path;
			// Example: a URL whose base name is tank maps to root/tank/tank.dae.
			File file = new File(root + File.separator + FileUtils.getBaseName(urlStr) + File.separator + FileUtils.getBaseName(urlStr) + ".dae");

			// An existing file is kept rather than overwritten, but its path is still cached and
			// returned as if it had been converted.
			if (file.exists())
				System.err.println("WARNING: file already exists. Skipping conversion of model. " + file);
			else
			{
				Scene scene = SGUtils.loadUrl(url);
				save(scene.getSceneGroup(), scene.getNamedObjects(), file);
			}
			String relativePath = FileUtils.getRelativePath(root, file);
			urlToRelativePathMap.put(url, relativePath);
			return relativePath;
		}
		catch (MalformedURLException ex)
		{
			ex.printStackTrace();
			return "";
		}
	}

	@Override
	public String save(Group group)
	{
		if (group.isLive() || group.isCompiled())
		{
			// The nearest BranchGroup ancestor is detached first, the subtree is cloned while
			// detached, and the branch is put back at its original child index so sibling order is
			// kept.
			BranchGroup parentBranchGroup = (BranchGroup) SGUtils.getFirstParent(group, null, BranchGroup.class);
			Group origParent = (Group) parentBranchGroup.getParent();
			int index = origParent.indexOfChild(parentBranchGroup);
			if (SGUtils.detachLive(parentBranchGroup))
			{
				// Records whether the branch is back in place, so the catch block reinserts it
				// only when the failure happened before reinsertion.
				boolean reinserted = false;
				try
				{
					Group clone = (Group) group.cloneTree(true, true);
					origParent.insertChild(parentBranchGroup, index);
					reinserted = true;
					String modelDirName = "model" + nextModelIdx++;
					File file = new File(root + File.separator + modelDirName + File.separator + modelDirName + ".dae");
					save(clone, new Hashtable(), file);
					return FileUtils.getRelativePath(root, file);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (!reinserted)
						origParent.insertChild(parentBranchGroup, index);
					return "";
				}
			}
		}
		return "";
	}

	private void save(Group group, Hashtable textureMap, File modelFile)
	{
		Combiner.flatten(group);
		boolean colladaGenerateNormals = true;
		File outputDir = modelFile.getParentFile();
		outputDir.mkdirs();
		// Textures go into the same folder as the .dae, using the given texture map.
		TextureWriterUser user = new TextureWriterUser(outputDir, textureMap);
		ColladaExporter.write(new ColladaExporter.Builder()
			.setUser(user)
			.setGenerateNormals(colladaGenerateNormals)
		.build(group), outputDir, FileUtils.toNewExtension(modelFile.getName(), "dae"));
	}
}
