/*
 * Loads images from the world's project into Java 3D TextureLoader objects. They are kept in one
 * static WeakCache shared by every instance and keyed by URL together with the file's
 * last-modified time. loadTexture and loadImage both go through load and attach the loader as user
 * data on what they return.
 */
package no.zenriro.hvrc.vreng.sg;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.util.WeakCache;

import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.utils.image.TextureLoader;

public class WeakTextureLoaderCache {

	private static WeakCache<TextureLoader> cache = new WeakCache<>();
	private World world;

	public WeakTextureLoaderCache(World world) {
		this.world = world;
	}

	/**
	 * Returns null when the project gives no URL or the read fails. An empty path is never read
	 * but may still be served from the cache.
	 */
	public synchronized TextureLoader load(RelativePath path) {
		Project project = world.getProject();
		long lastModified = project.lastModified(path);
		URL url = project.toURL(path);
		if (url == null) {
			System.err.println(getClass().getSimpleName() + ".loadTexture() failed to get URL from " + path);
			return null;
		}
		TextureLoader tl = cache.get(url, lastModified);
		if (tl == null && !path.isEmpty()) {
			try (InputStream in = url.openStream()) {
				BufferedImage img = ImageIO.read(in);
				// Mipmaps are generated because loadTexture sets the multi-level minification
				// filter.
				tl = new TextureLoader(img, null, TextureLoader.GENERATE_MIPMAP);
				cache.add(url, tl, lastModified);
			} catch (Exception ex) {
				System.err.println(getClass().getSimpleName() + ".loadTexture() failed to load " + path);
			}
		}
		return tl;
	}

	public Texture loadTexture(RelativePath path) {
		TextureLoader tl = load(path);

		if (tl == null) {
			return null;
		} else {
			Texture texture = tl.getTexture();
			// Filters are set only while the texture is neither compiled nor live. Java 3D
			// restricts attribute changes on such textures.
			if (!texture.isCompiled() && !texture.isLive()) {
				texture.setMinFilter(Texture.MULTI_LEVEL_LINEAR);
				texture.setMagFilter(Texture.LINEAR_SHARPEN);
			}
			// The texture keeps a reference to its loader, so the loader stays reachable for as
			// long as the texture is.
			texture.setUserData(tl);
			return texture;
		}
	}

	public ImageComponent2D loadImage(RelativePath path) {
		TextureLoader tl = load(path);
		if (tl == null) {
			return null;
		} else {
			ImageComponent2D image = tl.getImage();
			image.setUserData(tl);
			return image;
		}

	}
}
