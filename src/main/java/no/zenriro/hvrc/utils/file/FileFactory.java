package no.zenriro.hvrc.utils.file;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.util.SafeBundle;

/**
 * @file FileFactory.java
 * 
 * Description: Generate good looking file read/write dialogs using different FileFilters.
 */


public class FileFactory
{
	private static final SafeBundle BUNDLE = new SafeBundle("no/zenriro/hvrc/utils/utils");

	/**
	 * Open file dialog and return a file for the target store, 
	 * asking the user for confirmation if the file exists.
	 *
	 * @param parent Parent window
	 * @param dialogTitle Title for file dialog
	 * @param startFolder Folder to start in.
	 * @param filter Filter to show up in dialog
	 * @return file pointing to a file from user (might exist on file sys)
	 *
	 */
	public static File getTargetFile(Component parent, String dialogTitle, File startFolder, javax.swing.filechooser.FileFilter filter) { 
		return getTargetFile(parent, dialogTitle, startFolder, null, filter);
	}
	

	/**
	 * Open file dialog and return a file for the target store, 
	 * asking the user for confirmation if the file exists.
	 *
	 * @param parent Parent window
	 * @param dialogTitle Title for file dialog
	 * @param startFolder Folder to start in.
	 * @param selectedFile File to select.
	 * @param filter Filter to show up in dialog
	 * @return file pointing to a file from user (might exist on file sys)
	 *
	 */
	public static File getTargetFile(Component parent, String dialogTitle, File startFolder, 
									 File selectedFile, javax.swing.filechooser.FileFilter filter) {

		File selection = doSelectTargetFile(parent, dialogTitle, startFolder, selectedFile, filter);
		if (selection == null) {				
			return null;
		}
		
		// On Mac the fileExistsConfirmation is triggered when using AWT FileDialog with special MacLF
		if (!HostPlatform.isMacOSX() ||						// not MacOS OR
			HostPlatform.isCrossPlatformLookAndFeel() ||		// crossplatform LookAndFeel OR
			!(parent instanceof Frame)) { 					// parent is not a Frame
			// A declined overwrite returns null, the same as a cancelled dialog.
			if (!fileExistsConfirmation(selection, parent)) {	// do confirmation
				return null;
			}
		}
		
		return selection;
	}
	
	/**
	 * Open file dialog and return a file for the target store, 
	 * asking the user for confirmation if the file exists.
	 *
	 * @param parent Parent window
	 * @param dialogTitle Title for file dialog
	 * @param startFolder Folder to start in.
	 * @param selectedFile File to select.
	 * @param filter Filter to show up in dialog
	 * @return file pointing to a file from user (might exist on file sys)
	 *
	 */
	public static File getTargetFile(Component parent, String dialogTitle, File startFolder, 
			 						 File selectedFile, FileNameExtensionFilter filter) {

		File selection = doSelectTargetFile(parent, dialogTitle, startFolder, selectedFile, filter);
		if (selection == null) {				
			return null;
		}
		
		// If we have an extension to add, add it to the selection if it's not already there
		if (filter != null && !filter.accept(selection)
						&& filter.getExtensions() != null && filter.getExtensions().length == 1) {
			selection = new File(selection.getPath() + "." + filter.getExtensions()[0]);
		}
		
		// On Mac the fileExistsConfirmation is triggered when using AWT FileDialog with special MacLF
		if (!HostPlatform.isMacOSX() ||						// not MacOS OR
			HostPlatform.isCrossPlatformLookAndFeel() ||		// crossplatform LookAndFeel OR
			!(parent instanceof Frame)) { 					// parent is not a Frame
		
			if (!fileExistsConfirmation(selection, parent)) {	// do confirmation
				return null;
			}
		}
		
		return selection;
	}
    /**
    * Open file dialog and return a file for the source file, 
    * does not check if file exists.
    *
    * @param parent Parent window
    * @param dialogTitle Title for file dialog
    * @param startFolder Folder to start in.
    * @param filter Filter to show up in dialog
    * @return file pointing to a file from user (might exist on file sys)
    *
    */
	public static File getSourceFile(Component parent, String dialogTitle, File startFolder, javax.swing.filechooser.FileFilter filter) {
	    return getSourceFile(parent, dialogTitle, startFolder, null, filter);
	}
    /**
    * Open file dialog and return a file for the source file, 
    * does not check if file exists.
    *
    * @param parent Parent window
    * @param dialogTitle Title for file dialog
    * @param startFolder Folder to start in.
    * @param selectedFile File to select.
    * @param filter Filter to show up in dialog
    * @return file pointing to a file from user (might exist on file sys)
    *
    */
	public static File getSourceFile(Component parent, String dialogTitle, File startFolder, File selectedFile, javax.swing.filechooser.FileFilter filter) {
		return getSourceFile(parent, dialogTitle, startFolder, selectedFile, filter, false);
	}

    /**
    * Open file dialog and return a file for the source file, 
    * does not check if file exists.
    *
    * @param parent Parent window
    * @param dialogTitle Title for file dialog
    * @param startFolder Folder to start in.
    * @param selectedFile File to select.
    * @param filter Filter to show up in dialog
    * @param dirOnly Select directories instead of files
    * @return file pointing to a file from user (might exist on file sys)
    *
    */
	public static File getSourceFile(Component parent, String dialogTitle, File startFolder, File selectedFile, javax.swing.filechooser.FileFilter filter, boolean dirOnly) {
		File returnFile = null;
		if (dialogTitle == null) dialogTitle = BUNDLE.getString("Open");

		if (HostPlatform.isMacOSX() &&						// is MacOS AND
			!HostPlatform.isCrossPlatformLookAndFeel() &&	// not crossplatform LookAndFeel AND 
			parent instanceof Frame) {					// uses AWT FileDialog
			// This is a global system property, so it is set just before showing the dialog and
			// reset after. Otherwise later FileDialogs would pick directories.
			System.setProperty("apple.awt.fileDialogForDirectories", dirOnly ? "true" : "false");
			FileDialog dialog = new FileDialog((Frame)parent, dialogTitle, FileDialog.LOAD);
			// Set filter for AWT when using AWT FileDialog
			if (filter != null) {
                dialog.setFilenameFilter(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return filter.accept(new File(dir, name));
                    }
                });
			}
			// startFolder sets where the dialog opens. A selected file's path, set after it, may
			// steer the dialog instead.
			if (startFolder != null) dialog.setDirectory(startFolder.getAbsolutePath());
			if (selectedFile != null) dialog.setFile(selectedFile.getAbsolutePath());
			dialog.setVisible(true);
			System.setProperty("apple.awt.fileDialogForDirectories", "false");
			String file = dialog.getFile();
			String directory = dialog.getDirectory();
			// A null or empty name means the dialog was cancelled, and null is returned.
			if (file != null && file.compareTo("") != 0) {
				returnFile = new File(directory, file);
				// getFile always returns the filename even if it does not pass filter.
				if (HostPlatform.isWindows() && filter != null && !filter.accept(returnFile) ) {
					returnFile = null;
				}
			}
		} else {
		    
			// The mode set here overrides the FILES_ONLY set in getFileChooser, so it must come
			// after that call.
			JFileChooser dialog = getFileChooser(dialogTitle, startFolder, filter);
			dialog.setFileSelectionMode(dirOnly ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
			if (selectedFile != null) dialog.setSelectedFile(selectedFile);
			// Cancel or error returns null.
			if (dialog.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
				return returnFile;
			}
				returnFile = dialog.getSelectedFile();
		}
		return returnFile;
	}

	/**
	 * Build jfilechooser with filter
	 *
	 * @param title Title of filechooser
	 * @param startFolder Folder to start in or the current directory if null
	 * @param filter Filter for filechooser
	 * 
	 */
	public static JFileChooser getFileChooser(String title, File startFolder, javax.swing.filechooser.FileFilter filter) {
		final JFileChooser dialog;
		if (startFolder == null) {
			// "." is the process working directory.
			dialog = new JFileChooser(".");
		} else {
			dialog = new JFileChooser(startFolder);
		}
		
		if (filter != null){
			// Removing the first choosable filter and then adding the given one leaves it the only
			// choice offered.
			dialog.removeChoosableFileFilter(dialog.getChoosableFileFilters()[0]);  // Remove the default All Files filter
			dialog.addChoosableFileFilter(filter);
			dialog.setFileFilter(filter);
		}
		
		dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);	
		dialog.setMultiSelectionEnabled(false);
		dialog.setDialogTitle(title);
		
		return dialog;
	}
	

	/**
	 * Calls the correct target file dialog. OS
	 * dependent on Mac OS X and one independent for all 
	 * other platforms.
	 *
	 * @param parent Parent window
	 * @param dialogTitle Title for file dialog
	 * @param startFolder Folder to start in.
	 * @param selectedFile File to select.
	 * @param filter Filter to show up in dialog 
	 * @return file pointing to the file selected by the user (may exist in file system)
	 *
	 */
	private static File doSelectTargetFile(Component parent, String dialogTitle, File startFolder, File selectedFile, javax.swing.filechooser.FileFilter filter) {
        // Only shows the dialog. Callers add any extension and ask about overwriting. Returns null
        // on cancel.
        File returnFile = null;
		int returnVal = 0;
		if (dialogTitle == null) dialogTitle = BUNDLE.getString("Save");
 
			if (HostPlatform.isMacOSX() &&						// is MacOS AND
			    	!HostPlatform.isCrossPlatformLookAndFeel() &&	// not crossplatform LookAndFeel AND
				parent instanceof Frame) {					// uses AWT FileDialog
				FileDialog dialog = new FileDialog((Frame)parent, dialogTitle, FileDialog.SAVE);
					// Set filter for AWT when using AWT FileDialog
				if (filter != null) {
                    dialog.setFilenameFilter(new FilenameFilter() {
                        @Override
                        public boolean accept (File dir, String name) {
                            // Files without an extension are always shown
                            return FileUtils.getExtensionKeepCase(name).isEmpty() ? true : filter.accept(new File(dir, name));
                        }
                    });
				}
				if (startFolder != null) {
					dialog.setDirectory(startFolder.getAbsolutePath());
				}
				if (selectedFile != null) {
					// Only the name is passed; the directory comes from startFolder.
					dialog.setFile(selectedFile.getName());
				}
				
				dialog.setVisible(true);	
				String chosenFile = dialog.getFile();
				String directory = dialog.getDirectory();
				// getFile is null when the user cancels.
				if (chosenFile != null ) {
					returnFile = new File(directory, chosenFile);
				}
				if (HostPlatform.isWindows() && filter != null && !filter.accept(returnFile) ) {
					returnFile = null;
				}
					
			} else {
				final JFileChooser dialog = getFileChooser(dialogTitle, startFolder, filter);
				if (selectedFile != null) {
					dialog.setSelectedFile(selectedFile);
				}
				
				if (dialog.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
					return null;
				}
				returnFile = dialog.getSelectedFile();
		}

		return returnFile;
	}
	

	/**
	 * @param selection is the file that should be tested if already existing
	 * @param parent is the component that will be a parent to the dialog
	 * @return false if the file exists and the user declined to overwrite it
	 * 
	 * This method will check if the file already exists and prompt the user if
	 * overwriting is OK
	 * 
	 */
	private static boolean fileExistsConfirmation(File selection, Component parent) {
		// A null or non-existing file counts as confirmed.
		if (selection != null && selection.exists()) {
			final String infoMessQuestion =  "\"" + selection.getName() + "\" " + BUNDLE.getString("already_exists") + ".\n" +
											  BUNDLE.getString("Do_you_want_to_replace_it?");
			int overwriteQuestion = JOptionPane.showConfirmDialog(parent, infoMessQuestion, 
								BUNDLE.getString("File_Already_Exists"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// Any answer but Yes, including closing the dialog, counts as a refusal.
			if (overwriteQuestion != JOptionPane.YES_OPTION) {
				return false;
			}
		}
		return true;
	}

}
