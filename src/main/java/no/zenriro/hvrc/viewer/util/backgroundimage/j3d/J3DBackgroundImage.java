/*
 * Applies each image it receives to a Java 3D Background node as an RGB image component, or clears
 * the node's image when it is given null.
 */
package no.zenriro.hvrc.viewer.util.backgroundimage.j3d;

import java.awt.image.BufferedImage;

import no.zenriro.hvrc.viewer.util.backgroundimage.BackgroundImage;

import org.jogamp.java3d.Background;
import org.jogamp.java3d.ImageComponent2D;

public class J3DBackgroundImage extends BackgroundImage{
	private Background background;
	
	public J3DBackgroundImage(Background background) {
		this.background = background;
	}
	
	public void setBackgroundImage(BufferedImage backgroundImage) {
		if (backgroundImage != null) {  			       	    
			// FORMAT_RGB keeps no alpha channel, and on a live node the Background needs its
			// image-write capability set before this call.
			ImageComponent2D imageComponent = new ImageComponent2D(ImageComponent2D.FORMAT_RGB, backgroundImage);   	    	
			background.setImage(imageComponent); 			
		} else {
			background.setImage(null);
		}
	}

}
