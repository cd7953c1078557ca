/*
 * Shows a flat textured box in a Java 3D scene and cycles its texture through a list of image
 * URIs. The box geometry lives in a detachable BranchGroup under a fixed root. Resizing rebuilds
 * only that child, while the shared Appearance, and with it the current texture, is kept. A
 * per-frame Behavior checks the wall clock, picks the next URI, loads or reuses a texture and sets
 * it on the Appearance. The URI list, interval and cache flag are plain fields that the behavior
 * reads, and the texture cache is a synchronized map shared by the setters and the behavior.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.vecmath.Color3f;

/**
 * This object displays a slide show of pictures located on the specified URIs
 * 
 */
public class Slideshow implements ParametricObject, DimensionObject {

    private static final BufferedImage DEFAULT_IMAGE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_BGR);
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private float width = 1;
    /**
     * Fixed thickness of the box; no setter or setDimension changes it, which matches the XZ-only
     * resizing reported by getAllowedAxis.
     */
    private final float height = 0.05f;
    private float depth = 1;
    /**
     * One Appearance is shared by every Shape3D that update() builds, so the texture and colour
     * survive geometry rebuilds.
     */
    private Appearance appearance = ImageBoxGeometry.createAppearance();
    /**
     * Declared after width, height, depth and appearance because field initializers run in order
     * and this one reads all four.
     */
    private BranchGroup detachBG = SGUtils.wrapInBrancGroup(new Node[]{new Shape3D(ImageBoxGeometry.createBox(width, height, depth), appearance)});
    /**
     * The root holds the swappable box group plus the behavior; only detachBG is ever replaced.
     */
    private BranchGroup rootBG = SGUtils.wrapInBrancGroup(new Node[]{detachBG, new SlideshowBehavior()});
    private URI[] imageUris = new URI[0];
    private boolean cacheTextures = true;
    /**
     * Keyed by URI. The behavior writes to it and setImageUrls prunes it, hence the synchronized
     * wrapper.
     */
    private final Map<URI, Texture> cache = Collections.synchronizedMap(new HashMap<URI, Texture>());
    private long slideIntervalMillis = 1000; //Interval to switch slide
    /**
     * Index of the next slide to show; the behavior advances it and setImageUrls resets it to 0.
     */
    private int currentImageIdx = 0;

    public Slideshow() {
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        // MathUtils.isEqual skips the geometry rebuild when the value has not changed.
        if (!MathUtils.isEqual(this.width, width)) {
            this.width = width;
            update();
        }
    }

    public float getHeight() {
        return height;
    }

    public float getDepth() {
        return depth;
    }

    public void setDepth(float depth) {
        if (!MathUtils.isEqual(this.depth, depth)) {
            this.depth = depth;
            update();
        }
    }

    @Override
    public void setDimension(Vec3 dim) {
        if (dim == null) {
            return;
        }
        // Only x and z are used and dim.y is ignored because height is fixed, so (2, 5, 3) gives a
        // 2 x 0.05 x 3 box.
        if (MathUtils.isEqual(width, dim.x) && MathUtils.isEqual(depth, dim.z)) {
            return;
        }
        width = dim.x;
        depth = dim.z;
        update();
    }

    @Override
    public Vec3 getDimension() {
        return new Vec3(width, height, depth);
    }

    @Override
    public Axis getAllowedAxis() {
        return Axis.XZ;
    }

    /**
     * The box is built whole from width, height and depth, so a size change detaches the old group
     * and adds a fresh one under rootBG instead of editing geometry in place.
     */
    private void update() {
        GeometryArray geometry = ImageBoxGeometry.createBox(width, height, depth);
        if (detachBG != null) {
            detachBG.detach();
        }
        detachBG = SGUtils.wrapInBrancGroup(new Node[]{new Shape3D(geometry, appearance)});
        rootBG.addChild(detachBG);
    }

    public boolean isCacheTextures() {
        return cacheTextures;
    }

    /**
     * Set if previously displayed textures should be cached to make subsequent
     * displays faster
     */
    public void setCacheTextures(boolean cacheTextures) {
        // Turning caching off drops every stored texture; turning it on again only affects
        // textures loaded afterwards.
        if (this.cacheTextures != cacheTextures) {
            this.cacheTextures = cacheTextures;
            if (!cacheTextures) {
                cache.clear();
            }
        }
    }

    /**
     * Get the time interval between slides in milliseconds
     */
    public long getSlideIntervalMillis() {
        return slideIntervalMillis;
    }

    /**
     * Set the time interval between slides in milliseconds
     */
    public void setSlideIntervalMillis(long slideIntervalMillis) {
        this.slideIntervalMillis = slideIntervalMillis;
    }

    /**
     * Get the urls which will be used to display the slide show
     */
    public URI[] getImageUris() {
        return imageUris;
    }

    /**
     * Set the urls to use to display the slide show
     */
    public void setImageUrls(URI[] imageUrls) {
        URI[] oldUrls = this.imageUris;
        // A null list becomes an empty array, which the behavior treats as nothing to show.
        this.imageUris = imageUrls != null ? imageUrls : new URI[0];

        //Start over again
        currentImageIdx = 0;

        //Remove cached textures that are no longer among the urls
        Set set = new HashSet(Arrays.asList(this.imageUris));
        // Iterating the key set of a synchronizedMap needs the map's own lock; without it a
        // concurrent put from the behavior could break the iterator.
        synchronized (cache) {
            for (Iterator<URI> it = cache.keySet().iterator(); it.hasNext();) {
                URI url = it.next();
                if (!set.contains(url)) {
                    it.remove();
                }

            }
        }

    }

    /**
     * Get the colour without texture
     */
    public Color3f getColour() {
        return SGUtils.getDiffuseColor(appearance.getMaterial());
    }

    /**
     * Set the colour without texture
     */
    public void setColour(Color3f colour) {
        appearance.getMaterial().setDiffuseColor(colour);
    }

    public BranchGroup getObject() {
        return rootBG;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_HARDCODED_ABSOLUTE_FILENAME", justification = "Debug paths, ok")
    public static void main(String[] args) {
        try {
            // Opens the viewer for a new Slideshow and feeds it three local image files as a
            // manual test.
            Slideshow s = (Slideshow) ParametricObjectViewer.view(Slideshow.class);
            s.setImageUrls(new URI[]{
                new File("C:\\Users\\user\\Pictures\\bunker_pathfinding.png").toURI(),
                new File("C:\\Users\\user\\Pictures\\bunker_pathfinding2.png").toURI(),
                new File("C:\\Users\\user\\Pictures\\experiment_pathfinding.png").toURI()
            }
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Java 3D behavior that wakes every frame and swaps the texture once more than
     * slideIntervalMillis has passed since the last swap.
     */
    private class SlideshowBehavior extends Behavior {

        Long lastChange = null;

        private SlideshowBehavior() {
            setSchedulingBounds(SGUtils.infiniteSphere);
        }

        @Override
        public void initialize() {
            // WakeupOnElapsedFrames(0) fires on the next frame, and processStimulus re-arms it
            // each time, so the check runs once per frame.
            wakeupOn(new WakeupOnElapsedFrames(0));
        }

        @Override
        @SuppressWarnings("NestedAssignment")
        public void processStimulus(Iterator<WakeupCriterion> criteria) {
            //Update image if it has been displayed for more than the specified interval
            URI[] uris = imageUris;
            // uris is a single read of imageUris, so the length check and the indexing below use
            // the same array even if setImageUrls swaps the list. An empty list still resets the
            // timer but changes nothing.
            if (timeToChangeImage() && uris.length > 0) {

                // The index moves forward after the current image is picked. With three URIs the sequence
                // is 0, 1, 2, 0.
                int idx = currentImageIdx % uris.length;
                // Stores the next index already wrapped, so the counter never grows past the list
                // length.
                currentImageIdx = (idx + 1) % uris.length;

                URI uri = uris[idx];

                //Use cached texture if any
                Texture t = cache.get(uri);
                // On a miss the image is loaded in this frame. A MalformedURLException leaves t
                // null, and the appearance is then set without a texture.
                if (t == null) {
                    try {
                        t = ImageBoxGeometry.loadTextureNoCaching(uri.toURL()).texture;

                        // With caching off, every showing of a slide reloads its image.
                        if (cacheTextures) {
                            cache.put(uri, t);
                        }
                    } catch (MalformedURLException ex) {
                        ex.printStackTrace();
                    }
                }
                appearance.setTexture(t);
            }
            //Wait again
            wakeupOn(new WakeupOnElapsedFrames(0));
        }

        /**
         * Returns true on the first call, then whenever strictly more than slideIntervalMillis has
         * passed, and resets the timer when it does. With 1000 ms and a change at 5000, a check at
         * 6000 gives false and one at 6001 gives true.
         */
        boolean timeToChangeImage() {
            long now = System.currentTimeMillis();

            //Update timer when first run
            if (lastChange == null || now - lastChange > slideIntervalMillis) {
                lastChange = now;
                return true;
            }
            return false;
        }
    }
}
