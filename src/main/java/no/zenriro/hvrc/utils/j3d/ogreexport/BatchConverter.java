/*
 * Runs the same load, simplify and save pipeline as the converter window over each matching file
 * in one folder, with no user interface. main registers the loaders through Converter, builds a
 * name filter and hands a fixed source folder, target folder and option set to batchConvert.
 * batchConvert loads each file whose extension a loader supports, applies flattening, redundancy
 * removal, splitting and monochrome in that order according to its flags, prints a short report
 * and writes the result through Converter.save, where the output extension picks the format.
 */
package no.zenriro.hvrc.utils.j3d.ogreexport;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.j3d.Monochrome;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.collada.GeometrySplitter;
import no.zenriro.hvrc.utils.j3d.extract.Combiner;
import no.zenriro.hvrc.utils.j3d.extract.RedundancyRemover;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.loaders.Scene;

public class BatchConverter
{

	public static void main(String[] args)
	{

		// Loaders must be registered first, otherwise getSupportedExtensions in batchConvert finds
		// nothing to accept and every file is skipped.
		Converter.initPluggableLoaders();

		// convert
		File sourceDir = new File(
				"C:\\Users\\someuser\\Documents\\kinect_output\\olavshallen");

		FileFilter filter = new FileFilter()
		{
			public boolean accept(File file)
			{
				// Selects by name only; files that pass here are still dropped later when no
				// loader handles their extension.
				return file.getName().contains("cleaned");
			}
		};
		batchConvert(sourceDir, filter,
				new File("C:\\Users\\someuser\\Documents\\kinect_output\\olavshallen\\wrl"),
				"wrl", true, true, true, true, false, true);
	}

	/**
	 * Flags map in order to combine, keep names while combining, remove redundant nodes, split,
	 * monochrome and indent.
	 */
	private static void batchConvert(File sourceDir, FileFilter fileFilter, File targetDir,
			String format, boolean flatten, boolean flattenPreserveNames,
			boolean removeRedundant, boolean split, boolean monochrome, boolean indent)
	{
		// Lets callers pass ".wrl" or "wrl"; both produce "wrl".
		if (format.startsWith("."))
		{
			format = format.substring(1);
		}

		// Copied into a set once so each file costs one lookup instead of a scan of the loader
		// list.
		Set<String> supportedExtensions = new HashSet<>(
				PluggableLoader.getSupportedExtensions());

		String report;
		for (File file : sourceDir.listFiles(fileFilter))
		{
			// Extension is lowercased before the lookup, so "MODEL.PLY" matches a loader
			// registered as "ply".
			if (supportedExtensions.contains(FileUtils.getExtension(file).toLowerCase()))
			{
				try
				{
					System.out.println("processing " + file);
					Scene scene = PluggableLoader.load(file.toURI().toURL());
					// A failed load comes back as a PluggableLoader.Error scene rather than an
					// exception, so it is tested for here.
					if (!(scene instanceof PluggableLoader.Error))
					{

						// remove redundant nodes, keeping the named objects
						RedundancyRemover
								.removeRedundantNodes(scene.getSceneGroup(),
										new HashSet<>(scene.getNamedObjects().values()));

						Hashtable<String, Object> namedObjects = scene.getNamedObjects();
						BranchGroup root = scene.getSceneGroup();
						report = "";
						if (flatten)
						{
							if (flattenPreserveNames)
							{
								int before = SGUtils.getNodesByType(root, Shape3D.class).length;
								// Name-preserving flatten returns a new root, so root is
								// reassigned and all later steps and the save use the combined
								// graph.
								root = Combiner.flattenPreserverNames(root, namedObjects);
								int after = SGUtils.getNodesByType(root, Shape3D.class).length;
								report += "FlattenPreservedNames reduced shape count from "
										+ before + " to " + after + "\n";
							}
							else
							{
								Combiner.flatten(root);
							}
						}
						if (removeRedundant)
						{
							int before = SGUtils.getNodesByType(root, Node.class).length;

							RedundancyRemover.removeRedundantNodes(root,
									new HashSet<>(namedObjects.values()));
							int after = SGUtils.getNodesByType(root, Node.class).length;
							report += "RemoveRedundantNodes reduced node count from " + before
									+ " to " + after + "\n";
						}
						if (split)
						{
							// Both limits are 0xFFFF (65535), the 64k cap the converter's help
							// text names for Split.
							GeometrySplitter.split(root, 0xFFFF, 0xFFFF);
						}
						if (monochrome)
						{
							Monochrome mc = new Monochrome();
							mc.setNode(root);
							mc.setMonochrome(true);
						}

						System.out.println("  " + report);

						// The full source name is kept and the format appended, so
						// "scan_cleaned.ply" becomes "scan_cleaned.ply.wrl" in the target folder.
						File outputFile = new File(targetDir,
								file.getName() + "." + format);
						// A save failure only prints its trace; the loop carries on with the next
						// file.
						try
						{
							Converter.save(namedObjects, root, outputFile, indent);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						System.err.println("Failed to load " + file);
						((PluggableLoader.Error) scene).getException().printStackTrace();
					}
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
