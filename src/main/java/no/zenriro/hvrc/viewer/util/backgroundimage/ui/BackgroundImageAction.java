package no.zenriro.hvrc.viewer.util.backgroundimage.ui;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.utils.file.ImageFileFilter;
import no.zenriro.hvrc.viewer.util.backgroundimage.BackgroundImageListener;

public class BackgroundImageAction extends AbstractAction implements BackgroundImageListener {
	private final static String BACKGROUND_IMAGE_BUTTON = "no/zenriro/hvrc/viewer/util/backgroundimage/ui/images/ButtonBackgroundImage.png";	
	private BufferedImage backgroundImage = null;
	private ArrayList<BackgroundImageListener> backgroundImageListeners;	

	/** Constructor */
	public BackgroundImageAction(){
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		ImageIcon imageIcon = new ImageIcon(classLoader.getResource(BACKGROUND_IMAGE_BUTTON));	
		
		String name = ResourceBundle.getBundle("no/zenriro/hvrc/viewer/util/util").getString("Set_Background_Image") + "...";
		KeyStroke backgroundImageKS = KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.ALT_MASK);
		putValue(Action.NAME, name);
		putValue(Action.SMALL_ICON, imageIcon);
		putValue(Action.SHORT_DESCRIPTION, name);
		putValue(Action.ACCELERATOR_KEY, backgroundImageKS);

		backgroundImageListeners = new ArrayList<BackgroundImageListener>();	
	}

	public void actionPerformed(ActionEvent e) {		
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter( new ImageFileFilter());
		fc.setDialogTitle(ResourceBundle.getBundle("no/zenriro/hvrc/viewer/util/util").getString("Select_Background_Image"));


		// The event source is cast to Component to parent the dialog, so the action has to be
		// fired from a component.
		if(fc.showOpenDialog((Component)e.getSource()) == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fc.getSelectedFile();
			
			try {
				// ImageIO.read returns null when no reader accepts the file, and that null is
				// passed on to listeners just like a removal.
				backgroundImage = ImageIO.read(selectedFile);
				notifyBackgroundImageListeners();
			} catch (IOException e1) {
				// On a read error the previous image stays and no listener is called.
				e1.printStackTrace();
			}		
		}	
	}

	public void setBackgroundImage(BufferedImage backgroundImage) {
		this.backgroundImage = backgroundImage;							

		notifyBackgroundImageListeners();
	}

	public Image getBackgroundImage(){
		return backgroundImage;
	}

	public void addBackgroundImageListener(BackgroundImageListener backgroundImageListener){		
		backgroundImageListeners.add(backgroundImageListener);
	}

	public void removeBackgroundImageListener(BackgroundImageListener backgroundImageListener){
		backgroundImageListeners.remove(backgroundImageListener);
	}

	/**
	 * Listeners run in registration order on the calling thread; one added twice is called twice,
	 * and remove drops only one copy.
	 */
	private void notifyBackgroundImageListeners(){
		for(BackgroundImageListener backgroundImageListener: backgroundImageListeners){
			backgroundImageListener.setBackgroundImage(backgroundImage);
		}
	}

}
