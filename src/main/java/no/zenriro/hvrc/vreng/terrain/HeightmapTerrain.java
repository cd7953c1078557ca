/*
 * Builds a terrain mesh from a heightmap image and hangs it under the owning simulation object's
 * transform. Changes to the heightmap or the pixel length rebuild the geometry, while texture and
 * appearance changes only swap the shape's appearance or texture. Geometry is only built once a
 * world is present, because the image URL is resolved through the world's project. On attach the
 * mesh is rebuilt, the texture loaded and the shared ContentGroup added; detaching removes it
 * again. The read-only Width and Height follow the loaded image, or are 0 when no mesh could be
 * made.
 */
package no.zenriro.hvrc.vreng.terrain;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.Raster;
import java.beans.PropertyChangeEvent;
import java.net.URL;

import javax.imageio.ImageIO;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.ReadOnly;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Shape3D;

public class HeightmapTerrain extends SimulationComponent {

	public final Property<Appearance>     appearance       = addObjectProperty("Appearance", AppearanceType.createAppearanceInstance());
	public final Property<RelativePath>   texture          = addRelativePathProperty("Texture", new RelativePath("", FileType.IMAGE));
	public final Property<RelativePath>   heightmap        = addRelativePathProperty("Heightmap", new RelativePath("", FileType.IMAGE));
	/**
	 * Horizontal spacing between neighbouring samples in x and z; the height values themselves are
	 * used as read and are not scaled by it.
	 */
	public final Property<Float>          pixelLengthMeter = addObjectProperty("PixelLengthMeter", 1f);
	@ReadOnly
	public final Property<Integer>        heightmapWidth   = addObjectProperty("Width", 0);
	@ReadOnly
	public final Property<Integer>        heightmapHeight  = addObjectProperty("Height", 0);
	
	/**
	 * Starts without geometry; updateGeometry fills it in later and may set it back to null.
	 */
	private final Shape3D shape3D = new Shape3D(null, appearance.get());
	private final ContentGroup content = new ContentGroup(this, shape3D);


	public HeightmapTerrain() {
		// Capabilities have to be set before the shape goes live in the scene graph, otherwise the
		// later setGeometry and setAppearance calls are not permitted.
		shape3D.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shape3D.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

		// Returns at once while getWorld() is null, leaving the shape empty until attachedToWorld
		// rebuilds it.
		updateGeometry();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		Object src = event.getSource();

		if (src == texture) {
			reloadTexture();
		}
		else if (event.getSource() == appearance) {
			updateAppearance();
		}
		else if (src == heightmap || src == pixelLengthMeter) {
			updateGeometry();
		}
	}

	/**
	 * Does nothing without a SceneGraphSystem; the texture goes onto whatever Appearance the shape
	 * holds at that moment.
	 */
	private void reloadTexture() {
		SceneGraphSystem sys = getSystem(SceneGraphSystem.class);
		if (sys != null) {
			shape3D.getAppearance().setTexture(sys.textureCache.loadTexture(texture.get()));
		}
	}

	private void updateAppearance() {
		shape3D.setAppearance(appearance.get());
		// Reapplied so that the newly set Appearance object also gets the texture from the texture
		// property.
		reloadTexture();
	}

	private void updateGeometry() {
		if (getWorld() == null)
			return;

		try {
			IndexedTriangleArray geometry = null;
			// A null URL or an unreadable image leaves geometry null, which the check below turns
			// into a size of 0 by 0.
			URL imageURL = getWorld().getProject().toURL(heightmap.get());
			if (imageURL != null) {
				BufferedImage image = ImageIO.read(imageURL);
				if (image != null) {
					HeightImage heightImage = imageToHeightImage(image, pixelLengthMeter.get());
					// forceSet is used for these read-only properties.
					heightmapWidth.forceSet(image.getWidth());
					heightmapHeight.forceSet(image.getHeight());
					geometry =  toGeometry(heightImage);
				}
			}

			if (geometry == null) {
				heightmapWidth.forceSet(0);
				heightmapHeight.forceSet(0);
			}
			
			shape3D.setGeometry(geometry);
		}
		catch (Throwable e) {
			e.printStackTrace();
			heightmapWidth.forceSet(0);
			heightmapHeight.forceSet(0);
			shape3D.setGeometry(null);
		}

		// Notify listeners that the scenegraph content has changed.
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}


	@Override
	protected void attachedToWorld() {
		updateGeometry();  // sets width/height to the image size, or to 0 if the geometry could not be created
		reloadTexture();
		getSimulationObject().getTransform().addContent(content);
		
		// Notify listeners that the scenegraph content has changed.
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(content);
		
		// Notify listeners that the scenegraph content has changed.
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	/**
	 * Copies one height per pixel in row-major order. Float buffers are read element by element;
	 * byte buffers take the first band of each pixel by stepping numBands elements, so in a 3-band
	 * image pixel 2 reads element 6 and gives an unsigned value from 0 to 255. Any other buffer
	 * type leaves every height at 0.
	 */
	static HeightImage imageToHeightImage(BufferedImage image, float pixelLengthMeter) {
		Raster raster = image.getData();
		DataBuffer dataBuffer = raster.getDataBuffer();
		float heights[] = new float[image.getWidth() * image.getHeight()];

		if (dataBuffer instanceof DataBufferFloat) {
			DataBufferFloat dbf = (DataBufferFloat) dataBuffer;
			for (int c = 0; c < heights.length; c++)
				heights[c] = dbf.getElemFloat(c);

		}
		else if (dataBuffer instanceof DataBufferByte) {
			int numBands = raster.getNumBands();
			DataBufferByte dbb = (DataBufferByte) dataBuffer;
			for (int c = 0; c < heights.length; c++)
				heights[c] = dbb.getElem(c * numBands);
		}
		else {
			System.out.println(dataBuffer);
		}

		int w = image.getWidth();
		int h = image.getHeight();
		return new HeightImage(heights, w, h, pixelLengthMeter);
	}

	static IndexedTriangleArray toGeometry(HeightImage image) {
		int w = image.w;
		int h = image.h;

		float minHeight = Float.MAX_VALUE;
		float maxHeight = -Float.MAX_VALUE;
		float[] coords = new float[image.heights.length * 3];  // x,y,z
		for (int py = 0; py < h; py++)
			for (int px = 0; px < w; px++) {
				int i = py * w + px;
				float height = image.heights[i];
				minHeight = Math.min(minHeight, height);
				maxHeight = Math.max(maxHeight, height);

				// Centres the grid on the origin: with w = 5 and a pixel length of 2, px 0 to 4
				// maps to x -4, -2, 0, 2, 4; z works the same way with py and h.
				coords[i * 3 + 0] = (px - (w - 1f) / 2f) * image.pixelLengthMeter;
				coords[i * 3 + 1] = height;
				coords[i * 3 + 2] = (py - (h - 1f) / 2f) * image.pixelLengthMeter;
			}

		System.out.println(minHeight + " " + maxHeight);

		float[] normals = new float[coords.length];  // x,y,z
		float[] texCoords = new float[image.heights.length * 2];  // u,v
		for (int py = 0; py < h; py++)
			for (int px = 0; px < w; px++) {
				int i = (py * w + px) * 3;

				// Calculate normal from partial derivatives.
				Vec3 p  = new Vec3(coords[i + 0], coords[i + 1], coords[i + 2]);
				// Central differences over the neighbours; at a border the missing neighbour is
				// replaced by the point itself, giving a one-sided difference.
				Vec3 px0 = (px > 0)     ? new Vec3(coords[i + 0 - 3], coords[i + 1 - 3], coords[i + 2 - 3]) : p;
				Vec3 px1 = (px < w - 1) ? new Vec3(coords[i + 0 + 3], coords[i + 1 + 3], coords[i + 2 + 3]) : p;
				Vec3 py0 = (py > 0)     ? new Vec3(coords[i + 0 - w * 3], coords[i + 1 - w * 3], coords[i + 2 - w * 3]) : p;
				Vec3 py1 = (py < h - 1) ? new Vec3(coords[i + 0 + w * 3], coords[i + 1 + w * 3], coords[i + 2 + w * 3]) : p;
				Vec3 vdx = new Vec3(px1.x - px0.x, px1.y - px0.y, 0).normalize_();
				Vec3 vdy = new Vec3(0, py1.y - py0.y, py1.z - py0.z).normalize_();
				// vdy × vdx points up for flat ground: vdx = (1,0,0) and vdy = (0,0,1) give
				// (0,1,0).
				Vec3 norm = new Vec3().cross_(vdy, vdx).normalize_();

				normals[i + 0] = norm.x;
				normals[i + 1] = norm.y;
				normals[i + 2] = norm.z;
				i = (py * w + px) * 2;
				// Stretches the texture once over the whole terrain, from 0 at the first column or
				// row to 1 at the last.
				texCoords[i + 0] = px / (w - 1f);
				texCoords[i + 1] = py / (h - 1f);
			}

		// One cell per pair of neighbouring samples, so a w by h image gives (w-1) by (h-1) cells.
		int[] indexes = createTriIndices(w - 1, h - 1);
		// USE_COORD_INDEX_ONLY makes normals and texture coordinates use the same indices as the
		// coordinates, so all three arrays share one vertex order.
		IndexedTriangleArray array = new IndexedTriangleArray(coords.length, GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2 | GeometryArray.USE_COORD_INDEX_ONLY, indexes.length);
		array.setCoordinateIndices(0, indexes);
		array.setCoordinates(0, coords);
		array.setNormals(0, normals);
		array.setTextureCoordinates(0, 0, texCoords);

		return array;
	}

	/**
	 * heights holds w*h values in row-major order, the value for (px, py) at index py*w+px.
	 */
	static class HeightImage {
		public final float[] heights;
		public final int w;
		public final int h;
		public final float pixelLengthMeter;
		public HeightImage(float[] heights, int w, int h, float pixelLengthMeter) {
			this.heights = heights;
			this.w = w;
			this.h = h;
			this.pixelLengthMeter = pixelLengthMeter;
		}
	}


	/**
	 * Two triangles per grid cell, six indices each, where i is the cell's top-left vertex and i +
	 * cols + 1 the vertex below it. For cols = 2 and rows = 1 the first cell gives 0,3,1 and
	 * 1,3,4.
	 */
	public static int[] createTriIndices(int cols, int rows)
	{
		int[] indices = new int[cols * rows * 6];
		int p = 0;
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < cols; x++)
			{
				int i = (y) * (cols + 1) + x;
				indices[p++] = i;
				indices[p++] = i + (cols + 1);
				indices[p++] = i + 1;
				indices[p++] = i + 1;
				indices[p++] = i + (cols + 1);
				indices[p++] = i + (cols + 1) + 1;
			}
		return indices;
	}
}
