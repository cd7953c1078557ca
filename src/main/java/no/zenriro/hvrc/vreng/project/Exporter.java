/*
 * Exports the open project as a zip chosen in a save dialog. export first runs guards: it refuses
 * an unsaved project or one over the size limit, and asks before going on without a spawn point or
 * collider. It then remembers the chosen zip and packs it between progress start and stop. Packing
 * writes the current world to a temporary file and zips the project folder without its top-level
 * world files, adding the freshly written world in their place.
 */
package no.zenriro.hvrc.vreng.project;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.utils.zip.ZipUtils;
import no.zenriro.hvrc.vred.editor.EditorHelper;
import no.zenriro.hvrc.vreng.VREngineI18N;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.bullet.StaticMeshCollider;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.io.Out;
import no.zenriro.hvrc.vreng.io.OutTarget;
import no.zenriro.hvrc.vreng.metadata.PropertyMap;

public class Exporter {
	private static final String EXPORT_KEY = "EXPORT_PROJECT_PATH";
	private final Application editor;

	public Exporter(Application editor) {
		this.editor = editor;
	}

	public void export() {
		File projectFolder = editor.getWorld().getProject().getProjectFolder();
		// A project without a folder has not been saved yet, so there is nothing to zip.
		if (projectFolder == null) {
			JOptionPane.showMessageDialog(editor.getFrame(), VREngineI18N.get("SaveBeforeExport"), VREngineI18N
					.get("ExportError"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The limit is 100 * 1024 * 1000 = 102,400,000 bytes, and the user is shown 100.
		if (FileUtils.isLargerThan(projectFolder, 100L * 1024 * 1000)) {
			String message = MessageFormat.format(VREngineI18N.get("ProjectToLarge"), 100L);
			JOptionPane.showMessageDialog(editor.getFrame(), message, VREngineI18N.get("ExportError"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Check if spawn point is present
		World world = editor.getWorld();
		boolean hasSpawnPoint = !world.search(PropertyMap.class, "Spawn").objects().isEmpty();
		if (!hasSpawnPoint) {
			if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(editor.getFrame(),
					VREngineI18N.get("MissingSpawnPointContinue"),
					VREngineI18N.get("ExportWarning"),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
				return;
			}
		}

		// Check if collider are present
		boolean hasCollider = world.getComponent(StaticMeshCollider.class) != null;
		// The collider prompt follows only when a spawn point exists, so a user who already
		// accepted a missing spawn point is asked only once.
		if (hasSpawnPoint && !hasCollider) {
			if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(editor.getFrame(),
					VREngineI18N.get("MissingColliderContinue"),
					VREngineI18N.get("ExportWarning"),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
				return;
			}
		}

		String defaultPath = System.getProperty("user.home");
		// The last exported zip path is stored under EXPORT_KEY and used as the start location
		// next time, with the home folder as the fallback.
		defaultPath = editor.getPreferences().get(EXPORT_KEY, defaultPath);
		JFileChooser fileChooser = new JFileChooser(new File(defaultPath));
		fileChooser.setFileFilter(new FileNameExtensionFilter("zip", "zip"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (fileChooser.showSaveDialog(editor.getFrame()) == JFileChooser.APPROVE_OPTION) {
			File selectedZip = fileChooser.getSelectedFile();
			selectedZip = EditorHelper.appendExtension(selectedZip, "zip");
			// Keeps the zip out of the project folder, where it would be among the files being
			// zipped.
			if (FileUtils.wouldBeParentOfChild(projectFolder, selectedZip)) {
				JOptionPane.showMessageDialog(editor.getFrame(), VREngineI18N.get("Can_not_export_to_project_folder"));
				return;
			}
			editor.getPreferences().put(EXPORT_KEY, selectedZip.getAbsolutePath());
			Progress progress = editor.get(Progress.class);
			// Progress is optional, and finally stops it however packing ends.
			Object progressHandle = null;
			if (progress != null) {
				progressHandle = progress.start(VREngineI18N.get("Exporting"));
			}
			try {
				zipProjectAndCurrentWorld(projectFolder, selectedZip);
			} finally {
				if (progress != null) {
					progress.stop(progressHandle);
				}
			}
		}
	}

	private void zipProjectAndCurrentWorld(File projectFolder, File selectedZip) {
		try {
			FileFilter filterOutWorld = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Only files directly in the project folder with the extension world are
					// excluded; world files in subfolders stay.
					if (pathname.isFile() && pathname.getParentFile().equals(projectFolder)) {
						if ("world".equals(FileUtils.getExtension(pathname))) {
							return false;
						}
					}
					return true;
				}
			};

			World world = editor.getWorld();
			String worldName = world.getProject().getProjectFile().getName();
			// createTempFile needs a prefix of at least three characters. A shorter file name
			// throws, and the export is abandoned after reporting the error.
			File temp = File.createTempFile(worldName, null);
			temp.deleteOnExit();
			// Writing the live world, rather than copying the saved file, puts the editor's
			// current state into the export.
			Out.writeWorldToFile(world, temp, OutTarget.SAVE);

			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(selectedZip))) {
				ZipUtils.addFolderToZip(projectFolder, zip, projectFolder, filterOutWorld);
				// The fresh world goes in at the zip root, under the project file's name.
				ZipUtils.addFileToZip(zip, temp, worldName);
			}
			temp.delete();
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(editor.getFrame(), String.valueOf(ex), VREngineI18N.get("ExportError"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
