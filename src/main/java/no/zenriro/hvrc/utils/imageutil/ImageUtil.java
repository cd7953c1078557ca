package no.zenriro.hvrc.utils.imageutil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import no.zenriro.hvrc.utils.file.FileUtils;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Raster;
import org.jogamp.vecmath.Point3f;

/**
 * This class provides image handling capabilities.
 */
public class ImageUtil {

	/**
	 * @return the image stored in the given file
	 */
	public static BufferedImage readImage(File file) {
		// Returns null when reading fails or ImageIO has no reader for the format, so callers must
		// check.
		BufferedImage image = null;
		try {
			image = ImageIO.read(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * @return the image stored at the given URL
	 */
	public static BufferedImage readImage(URL url) {
		BufferedImage image = null;
		try {
			image = ImageIO.read(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Method for getting BufferedImage of Canvas3D (for screen dump etc.)
	 */
	public static BufferedImage getBufferedImageFromCanvas3D(Canvas3D canvas3D) {
		int width = canvas3D.getWidth();
		int height = canvas3D.getHeight();
		BufferedImage bufferedImage = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		// 1. step: set components
		ImageComponent2D ic2d = new ImageComponent2D(ImageComponent.FORMAT_RGB,
				bufferedImage);
		// Reads colour only, since the depth component is null. The area starts at the origin and
		// is the full canvas size.
		Raster raster = new Raster(new Point3f(0, 0, 0),
				Raster.RASTER_COLOR, 0, 0, bufferedImage.getWidth(),
				bufferedImage.getHeight(), ic2d, null);

		Canvas3D canvas3DCapture = canvas3D;
		// 2. step: read raster
		canvas3DCapture.getGraphicsContext3D().readRaster(raster);
		// Now raster has the (off-screen) 3D canvas image in BufferedImage!
		Image capture_image = raster.getImage().getImage();
		return (BufferedImage) capture_image;
	}
	
	public static void saveImage(BufferedImage image, String path, String ext) throws IOException {
	    ImageWriter writer = null;
	    // The first writer registered for the suffix is used. An unknown suffix throws
	    // IOException.
	    Iterator iter = ImageIO.getImageWritersBySuffix(ext);
	    if (iter.hasNext()) {
	        writer = (ImageWriter)iter.next();
	    }
	    
	    if (writer == null) {
	        throw new IOException("No image writer found for the specified format.");
	    }

	    ImageOutputStream ios = ImageIO.createImageOutputStream(new File(path));
	    ImageWriteParam iwp = writer.getDefaultWriteParam();

		try {
			// JPEG is written at maximum quality. Images not already TYPE_INT_RGB are converted
			// first, for example the TYPE_INT_ARGB output of scale().
			if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")){
			    iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			    iwp.setCompressionQuality(1.0f);
			    if (image.getType() != BufferedImage.TYPE_INT_RGB) {
			    	image = toBufferedImageOfType(image, BufferedImage.TYPE_INT_RGB);
			    }
			}
			
		    writer.setOutput(ios);
		    writer.write(null, new IIOImage(image, null, null), iwp);
    	} catch (UnsupportedOperationException e) {
    		System.err.println("ImageUtil: saveImage() Unsupported image operation detected. Attempting fallback write-method.");
    		ImageIO.write(image, ext, ios);
		} finally {
		    writer.dispose();
		    // The stream is flushed and closed after either write path.
		    try (ios) {
		        ios.flush();
		    }
		}
	}
	
	public static void saveImage(BufferedImage image, String path) throws IOException {		
		// The format comes from the path's extension, lowercased, so "a.PNG" is written as png.
		saveImage(image, path, FileUtils.getExtensionKeepCase(path).toLowerCase());
	}
	
	@Deprecated
	public static void saveImageAsJPG(BufferedImage image, String path) throws IOException {		
		saveImage(image, path, "jpg");
	}
	
	public static void saveImage(Image image, String path, String ext) throws IOException {
		// The image must already be loaded. Otherwise getWidth(null) returns -1 and the
		// constructor throws. Drawing over white makes transparent areas white.
		BufferedImage newImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		
		Graphics g = newImage.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, image.getWidth(null), image.getHeight(null));
		g.drawImage(image, 0, 0, null);
		
		saveImage(newImage, path, ext);
		
		newImage.flush();
		g.dispose();
	}
	
	public static void saveImage(Image image, String path) throws IOException {
		saveImage(image, path, FileUtils.getExtensionKeepCase(path).toLowerCase());
	}
	
	@Deprecated
	public static void saveImageAsJPG(Image image, String path) throws IOException {
		saveImage(image, path, "jpg");
	}
	
	@Deprecated
	public static void imageResize(String inputPath, String outputPath, int width, int height) {
		try {
			resizeJPGImage(inputPath, outputPath, width, height);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void resizeImage(String inputPath,
			String outputPath, int targetWidth, int targetHeight, String outputExt) throws IOException {
 
		// An unreadable format makes ImageIO.read return null, which then fails in scaleToSize.
		BufferedImage inputImage = ImageIO.read(new File(inputPath));
		BufferedImage outputImage = scaleToSize(inputImage, targetWidth, targetHeight);
 
		saveImage(outputImage, outputPath, outputExt);
					
	}
	
	@Deprecated
	public static void resizeJPGImage(String inputPath,
			String outputPath, int targetWidth, int targetHeight) throws IOException {
 
		BufferedImage inputImage = ImageIO.read(new File(inputPath));
		BufferedImage outputImage = scaleToSize(inputImage, targetWidth, targetHeight);
 
		saveImageAsJPG(outputImage, outputPath);
					
	}
	
	public static void resizeImage(String inputPath,
			String outputPath, int targetWidth, int targetHeight) throws IOException {
 
		BufferedImage inputImage = ImageIO.read(new File(inputPath));
		BufferedImage outputImage = scaleToSize(inputImage, targetWidth, targetHeight);
 
		saveImage(outputImage, outputPath);
					
	}
	
	/**
	 * Scales the given image, preserving the aspect ratio, such that it
	 * fills up as much area as possible without going over the given dimensions.
	 */
	public static BufferedImage scaleToSize(BufferedImage img, int width, int height){
		// The smaller factor keeps both sides within bounds. For example, 800x600 into 200x200
		// gives min(0.25, 0.333) = 0.25, so the result is 200x150.
		double heightScale = height / (double) img.getHeight();
		double widthScale = width / (double) img.getWidth();
		return scale(img, Math.min(widthScale, heightScale));
	}
	
	/**
	 * Scales the image to the given dimensions, without preserving the aspect ratio.
	 */
	public static BufferedImage fitToSize(BufferedImage img, int width, int height){
		// Each axis is scaled independently, so the aspect ratio may distort.
		double heightScale = height / (double) img.getHeight();
		double widthScale = width / (double) img.getWidth();
		return scale(img, widthScale, heightScale);
	}
	
	/**
	 * Scales the image to cut out a box from the center with the dimensions provided.
	 * Intended for thumbnail-functionality.
	 */
	public static BufferedImage fitAndClipToSize(BufferedImage img, int width, int height){
		
		int srcW = img.getWidth();
		int srcH = img.getHeight();
		
		// If the source is smaller than the box on either side, it is not cropped. The result fits
		// inside the box instead of filling it.
		if(srcW < width || srcH < height){
			return scaleToSize(img, width, height);
		}
		
		else{
			double heightScale = height / (double) srcH;
			double widthScale = width / (double) srcW;
			// The larger factor makes the scaled image cover the box on both sides. For example,
			// 800x400 into 200x200 gives 0.5, so the image becomes 400x200.
			double finalScale = Math.max(widthScale, heightScale);
			
			BufferedImage scaledImg = scale(img, finalScale);
			
			int scaledW = scaledImg.getWidth();
			int scaledH = scaledImg.getHeight();
			
			// Half the overshoot is cut from each side. In the example that gives x offset
			// (400-200)/2 = 100 and a 200x200 region.
			return scaledImg.getSubimage(Math.abs(scaledW-width)/2, Math.abs(scaledH-height)/2, scaledW-Math.abs(scaledW-width), scaledH-Math.abs(scaledH-height));
		}	
	}
	
	/**
	 * Scales the picture by the given uniform factor
	 */
	public static BufferedImage scale(BufferedImage img, double factor){
		return scale(img, factor, factor);
	}
	
	/**
	 * Scales the picture by the given x and y factors
	 */
	public static BufferedImage scale(BufferedImage img, double widthFactor, double heightFactor){
		
		// Factors within 1e-5 of 1 return the same instance, not a copy, so changes to the result
		// affect the input.
		if (Math.abs(widthFactor - 1.0) < 0.00001 && Math.abs(heightFactor - 1.0) < 0.00001) {
			return img;
		}
		
		int srcW = img.getWidth();
		int srcH = img.getHeight();
		// Sizes are truncated and clamped to at least 1 pixel, because a zero-size BufferedImage
		// cannot be created.
		int dstW = Math.max((int) (srcW * widthFactor),1);
        int dstH = Math.max((int) (srcH * heightFactor),1);
        
        Image tmp = img.getScaledInstance(dstW, dstH, Image.SCALE_SMOOTH);
        // The output is always TYPE_INT_ARGB, which keeps transparency.
        BufferedImage dst = new BufferedImage(dstW, dstH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = dst.createGraphics();
        g2d.drawImage(tmp, 0, 0, null);
        
        return dst;
	}
	
	@Deprecated
	public static BufferedImage toCompatibleImage(BufferedImage image){
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice dev = env.getDefaultScreenDevice();
		GraphicsConfiguration config = dev.getDefaultConfiguration();
		// Falls back to returning the input unchanged when no compatible image or graphics context
		// is available.
		BufferedImage bimage = config.createCompatibleImage(image.getWidth(), image.getHeight());
		if(bimage != null){
			Graphics g = bimage.getGraphics();
			//Avoid null-pointer.
			if(g != null){
				g.drawImage(image, 0, 0, null);
				g.dispose();
				return bimage;
			}
		}
		return image;
	}
	
	/**
     * Creates a copy of the specified <code>original</code> with the given
     * image type. If <code>original</code> already has that type, it is
     * returned as it is.
     * 
     * @param  original
     *         the <code>BufferedImage</code> to convert
     * @param  type
     *         the image type of the resulting BufferedImage
     * @return a <code>BufferedImage</code> of the given type with the
     *         contents of <code>original</code>
     * @throws IllegalArgumentException if the image type cannot be found 
     * @throws IllegalArgumentException if original == null
     */
    public static BufferedImage toBufferedImageOfType(BufferedImage original, int type) {
        if (original == null) {
            throw new IllegalArgumentException("original == null"); 
        }

        // don't create a new one unless it is of a different type 
        if (original.getType() == type)
            return original;

        BufferedImage result = new BufferedImage(original.getWidth(),
                original.getHeight(), type);

        Graphics2D g = result.createGraphics();
        try {
            // Src copies source pixels, alpha included, instead of blending them over the empty
            // destination.
            g.setComposite(AlphaComposite.Src);
            g.drawImage(original, 0, 0, null);
        } finally {
            g.dispose();
        }

        return result;
    }
	
}
