/*
 * Exports the whole scene to a wrl, dae, scene or obj file chosen in a save dialog, which opens in
 * the last used folder. The save runs on a SwingWorker background thread. It wraps the work in an
 * optional progress entry, passes Converter.save a map of sanitized names to scene nodes together
 * with the scene graph root, and stores the folder on success. Failures are printed and also shown
 * in an error dialog.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import no.zenriro.hvrc.utils.file.FileFactory;
import no.zenriro.hvrc.utils.i18n.CommonI18N;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.adjust.AdjustI18N;
import no.zenriro.hvrc.utils.j3d.ogreexport.Converter;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.utils.util.ApplicationUtils;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Shape3D;

public class ExportAsModelAction extends AbstractAction
{
	private Editor editor;

	public ExportAsModelAction( Editor editor )
	{
		super(VREditorI18N.get("Export_As_Model"));
		this.editor = editor;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		saveAsModel( editor );
	}
	
	public static void saveAsModel( final Editor editor )
	{
		final Preferences prefs = Preferences.userNodeForPackage(ExportAsModelAction.class);
		// The starting folder comes from the "save" key, which a successful export writes further
		// down.
		File currentDir = ApplicationUtils.getExistingDirectoryFromPrefs(prefs, "save");
		
	    FileNameExtensionFilter filter = new FileNameExtensionFilter(
	    		"vrml (wrl), collada (dae), Ogre (scene), Object (obj)", "wrl", "dae", "scene", "obj");

	    final File outputFile = FileFactory.getTargetFile(editor.getFrame(), CommonI18N.get("Save"), currentDir, filter );
	    if (outputFile != null )
	    {
	    	SwingWorker<String, Void> worker = new SwingWorker<String, Void>()
	        {
				@Override
				protected String doInBackground() throws Exception
				{
					Progress progress = editor.get(Progress.class);
					// Progress is optional; with no Progress service in the editor, pid stays null
					// and the finally block skips stop.
					Object pid = progress != null ? progress.start(AdjustI18N.get("Saving_model")) : null;
					try
					{
						boolean verbose = true;
						boolean skipInvisible = true;
						Converter.save(createNamedObjects(editor.getWorld()), editor.getWorld().getSystem(SceneGraphSystem.class).getRootBG(), outputFile, verbose, skipInvisible);
					    // Written only after Converter.save returns without throwing, so a failed
					    // save does not move the next dialog's starting folder.
					    prefs.put("save", outputFile.getParent());
					}
					catch (Exception e)
					{
						e.printStackTrace();

						// The dialog is posted to the event dispatch thread because this code runs
						// on the worker thread.
						SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(editor.getFrame(), "" + e.getLocalizedMessage(),
								AdjustI18N.get("Error_saving_model"), JOptionPane.ERROR_MESSAGE));
					}
					finally
					{
						if (progress != null)
							progress.stop(pid);
					}

					return null;
				}
	        };

	        worker.execute();
	    }
	}

	/**
	 * Each simulation object's sanitized name maps to its transform root, and each entry of each
	 * Model component's namedObjects maps under objectName_key, also sanitized. Keys go through
	 * HashMap.put, so a later object or entry whose sanitized key matches an earlier one replaces
	 * it.
	 */
	private static Map<String, Object> createNamedObjects(World world)
	{
		Map<String, Object> namedObjects = new HashMap<String, Object>();

		for (SimulationObject object : world.getAllSimulationObjects())
		{
			namedObjects.put(toLegalDefName(object.getName()), object.getTransform().getRoot());

			for (Model model : object.getComponents(Model.class))
			{
				for (Map.Entry<String, ? extends Object> entry : ((Model)model).namedObjects.entrySet())
					namedObjects.put(toLegalDefName(object.getName() + "_" + entry.getKey()), entry.getValue());
			}
		}

		return namedObjects;
	}

	/**
	 * Holds the same entries as idRestCharsException plus the digits, since these characters may
	 * not start a name.
	 */
	private static int[] idFirstCharException = ArrayUtils.concat(
		//     0x30 - 0x39 0-9
		ArrayUtils.createIntArray(10,'0',1),
		
		//       0x00 - 0x20
		ArrayUtils.createIntArray(0x21,0x00,1),

		//        " ,   # ,   ' ,   , ,   . ,   [ ,
		new int[]{0x22, 0x23, 0x27, 0x2c, 0x2e, 0x5b,
		//        \ ,  ] ,  { ,  }
			  0x5c, 0x5d, 0x7b, 0x7d});
	
	private static int[] idRestCharsException = ArrayUtils.concat(
			//0x00 - 0x20
			ArrayUtils.createIntArray(0x21,0x00,1),

			//      " ,   # ,   ' ,   , ,    . ,   [ ,  \ ,  ]
			new int[]{0x22, 0x23, 0x27, 0x2c, 0x2e, 0x5b, 0x5c, 0x5d, 
			//              { ,  }
				      0x7b, 0x7d});
	
	/**
	 * Returns a string of the same length in which each character found in the matching exception
	 * array becomes an underscore. The first position uses idFirstCharException and the rest use
	 * idRestCharsException. For example, "3 box.a" gives "__box_a": the 3 is replaced at position
	 * 0, and the space and the dot later. Characters in neither array are kept as they are.
	 */
	private static String toLegalDefName( String name )
	{
		final char[] chars = name.toCharArray();
		
		for (int i = 0; i < chars.length; i++)
		{
			char c = chars[ i ];
			
			int[] exceptions = i == 0 ? idFirstCharException : idRestCharsException;
			
			if( ArrayUtils.contains(exceptions, c ))
			{
				chars[ i ] = '_';
			}
		}
		return new String( chars );
	}

	private static BranchGroup extractBranchGroup(SimulationObject object)
	{
		Group contentRoot = object.getTransform().getContentParent();

		SGUtils.NodeFilter nodeFilter = new SGUtils.NodeFilter(false, false);

		var paths = SGUtils.getPathsToType(contentRoot, Shape3D.class, nodeFilter);
		GeometryExtractor extractor = GeometryExtractor.extractPathsInLocalSpace(paths, SGUtils.getWorldTransform(contentRoot));

		Shape3D shape = extractor.createShape(null);

		return SGUtils.wrapInBrancGroup( shape );
	}
}
