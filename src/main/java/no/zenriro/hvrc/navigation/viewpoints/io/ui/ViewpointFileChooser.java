package no.zenriro.hvrc.navigation.viewpoints.io.ui;

import javax.swing.JFileChooser;

import no.zenriro.hvrc.utils.file.CustomFilter;

/**
 * File chooser for viewpoint files (XML).
 */
public class ViewpointFileChooser extends JFileChooser {

	/**
	 * @param viewpointDir the directory shown first; null shows the user's default directory
	 */
	public ViewpointFileChooser(String viewpointDir) {
		super(viewpointDir);
		setFileFilter(new CustomFilter("xml"));
	}
}
