package no.zenriro.hvrc.navigation.viewpoints.io.ui;

import java.io.File;

import javax.swing.JFileChooser;

import no.zenriro.hvrc.utils.file.CustomFilter;

/**
 * File chooser for viewpoint files (XML). A name typed without an extension in a save dialog
 * gets ".xml" appended.
 */
public class ViewpointFileChooser extends JFileChooser {

    /**
     * @param viewpointDir the directory shown first; null shows the user's default directory
     */
    public ViewpointFileChooser(String viewpointDir) {
        super(viewpointDir);
        setFileFilter(new CustomFilter("xml"));
    }

    public File getSelectedFile() {
        File file = super.getSelectedFile();
        if (file != null && getDialogType() == SAVE_DIALOG && file.getName().indexOf('.') < 0)
            file = new File(file.getPath() + ".xml");
        return file;
    }
}
