/*
 * Loads images from classpath resource paths and reuses images loaded by the previous call. Each
 * call rebuilds the cache from only the paths it was asked for, so paths not asked for are
 * dropped. Paths that do not resolve or fail to read are skipped, so the result can be shorter
 * than the request.
 */
package no.zenriro.hvrc.vreng.infobanner;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class UrlToImageCache
{
	private Map<String, BufferedImage> urlToImageMap = new TreeMap<>();

	public List<BufferedImage> toImages(List<String> imageUrlList)
	{
		Map<String, BufferedImage> newUrlToImageMap = new HashMap<>();
		List<BufferedImage> images = new ArrayList<>();
		for (String imageUrl : imageUrlList)
		{
			BufferedImage image = urlToImageMap.get(imageUrl);
			if (image == null)
			{
				// Resolved by the class loader, so the path is relative to the classpath root.
				URL url = getClass().getClassLoader().getResource(imageUrl);
				try
				{
					if (url != null)
						image = ImageIO.read(url);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (image != null)
			{
				newUrlToImageMap.put(imageUrl, image);
				images.add(image);
			}
		}
		// Replacing the map drops any cached image not requested in this call.
		urlToImageMap = newUrlToImageMap;
		// Order follows the request, and duplicate URLs each keep their own position.
		return images;
	}
}
