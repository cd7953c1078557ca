/*
 * Shows a thin box whose texture comes from an image URL and is reloaded when the resource's
 * last-modified time advances. The nested PollBehavior wakes on every rendered frame. While a load
 * is pending it only checks whether the load finished and then applies the texture. Otherwise it
 * polls the URL at most once per interval and submits a new load to a background thread. Size
 * changes rebuild the box by detaching the current geometry branch and attaching a new one under
 * the same root, and color changes go to the shared appearance's material.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.vecmath.Color3f;

public class PolledImage implements ParametricObject, DimensionObject, SetColor
{
    private static final BufferedImage DEFAULT_IMAGE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_BGR);

    /**
     * Static, so every instance shares one worker thread and image loads across all of them run
     * one at a time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Defaults give a 1 by 0.05 by 1 slab.
     */
    private float width            = 1.00f;
    private float height           = 0.05f;
    private float depth            = 1.00f;
    private Appearance appearance  = ImageBoxGeometry.createAppearance();
    /**
     * detachBG holds the current geometry and is replaced on each rebuild; rootBG keeps it next to
     * the poll behavior, and both initializers read the fields above, so this order matters.
     */
    private BranchGroup detachBG   = SGUtils.wrapInBrancGroup(new Node[]{new Shape3D(ImageBoxGeometry.createBox(width, height, depth), appearance)});
    private BranchGroup rootBG     = SGUtils.wrapInBrancGroup(new Node[]{detachBG, new PollBehavior()});

    private URL imageUrl = null;

    /**
     * Last successfully loaded image, written by the poll behavior when a load completes.
     */
    protected BufferedImage currentImage = null;

    /**
     * Minimum gap between polls of the URL's last-modified time.
     */
    private long updateImageIntervalMillis = 1000L;

    public float getWidth()
    {
        return width;
    }

    public void setWidth(float width)
    {
        // The isEqual guard skips the rebuild when the value is unchanged.
        if (!MathUtils.isEqual(this.width, width))
        {
            this.width = width;
            update();
        }
    }

    public void setHeight(float height)
    {
        if (!MathUtils.isEqual(this.height, height))
        {
            this.height = height;
            update();
        }
    }

    public float getHeight()
    {
        return height;
    }

    public float getDepth()
    {
        return depth;
    }

    public void setDepth(float depth)
    {
        if (!MathUtils.isEqual(this.depth, depth))
        {
            this.depth = depth;
            update();
        }
    }

    @Override
    public void setDimension(Vec3 dim)
    {
        // Only width and depth are taken, matching the X-Z axis limit: for dim (2, 5, 3) the box
        // becomes 2 by 0.05 by 3. A null dim is ignored.
        if (dim != null && (!MathUtils.isEqual(width,dim.x) || !MathUtils.isEqual(depth,dim.z)))
        {
            width = dim.x;
            depth = dim.z;
            update();
        }
    }

    @Override
    public Vec3 getDimension()
    {
        return new Vec3(width, height, depth);
    }

    @Override
    public Axis getAllowedAxis()
    {
        return Axis.XZ;
    }

    private void update()
    {
        GeometryArray box = ImageBoxGeometry.createBox(getWidth(), getHeight(), getDepth());

        // The old branch is detached before the new one is added, so the root holds one geometry
        // branch next to the behavior.
        if (detachBG != null)
            detachBG.detach();

        detachBG = SGUtils.wrapInBrancGroup(new Node[]{new Shape3D(box, appearance)});
        rootBG.addChild(detachBG);
    }

    public URL getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(URL url)
    {
        // Compared by reference, so a distinct URL object with the same text still counts as a
        // change; update only rebuilds the geometry, and the poll behavior picks up the new URL on
        // its next poll.
        if (this.imageUrl != url)
        {
            this.imageUrl = url;
            update();
        }
    }

    public long getUpdateImageIntervalMillis()
    {
        return updateImageIntervalMillis;
    }

    public void setUpdateImageIntervalMillis(long updateImageIntervalMillis)
    {
        this.updateImageIntervalMillis = updateImageIntervalMillis;
    }

    public Color3f getColor()
    {
        return SGUtils.getDiffuseColor(appearance.getMaterial());
    }

    @Override
    public void setColor(Color3f color)
    {
        appearance.getMaterial().setDiffuseColor(color);
    }

    @Override
    public BranchGroup getObject() {
        return rootBG;
    }

    private class PollBehavior extends Behavior
    {
        /**
         * Pending background load; while it is set, no new poll starts, so at most one load per
         * object is in flight.
         */
        Future<ImageBoxGeometry.ImageAndTexture> future;
        Long lastPoll = null;
        /**
         * Last-modified value of the last polled URL; cleared after a failed load so the next poll
         * reloads.
         */
        Long lastLastModified = null;
        /**
         * Marks that the null-URL state has already been reported as a change, so it is reported
         * only once.
         */
        private boolean wasNull = false;
        private URL lastUrl = null;

        private PollBehavior()
        {
            setSchedulingBounds(SGUtils.infiniteSphere);
        }

        @Override
        public void initialize() {
            // Zero elapsed frames means a wakeup on every frame.
            wakeupOn( new WakeupOnElapsedFrames(0) );
        }

        @Override
        public void processStimulus(Iterator<WakeupCriterion> iterator) {

            if (future != null)
            {
                if (future.isDone())
                {
                    try {
                        ImageBoxGeometry.ImageAndTexture imageAndTexture = future.get();
                        currentImage = imageAndTexture.image;
                        appearance.setTexture(imageAndTexture.texture);
                        future = null;
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        // Clearing lastLastModified makes the next urlHasChanged return true, so a
                        // failed load is retried after the next interval.
                        lastLastModified = null;
                        future = null;
                    }
                }
            }
            else if (timeToPoll() && urlHasChanged())
            {
                // The lambda reads imageUrl when it runs on the worker thread, not when it is
                // submitted.
                future = executor.submit(() -> ImageBoxGeometry.loadTextureNoCaching(imageUrl));
            }
            // Java 3D wakes a behavior once per wakeupOn, so the condition is re-armed every time.
            wakeupOn( new WakeupOnElapsedFrames(0) );
        }

        private boolean urlHasChanged()
        {
            boolean changed = false;

            try
            {
                if (imageUrl != null)
                {
                    wasNull = false;
                    URLConnection connection = imageUrl.openConnection();
                    // URLConnection reports 0 when the last-modified time is unknown; after one
                    // load of such a URL, 0 <= 0 blocks further reloads.
                    long lastModified = connection.getLastModified();
                    closeConnection(connection);

                    // The same URL object with a time not newer than the last one seen means no
                    // change; a different object or an unknown previous time counts as changed.
                    if (lastUrl == imageUrl && lastLastModified != null && lastModified <= lastLastModified)
                        return false;

                    lastLastModified = lastModified;
                    lastUrl = imageUrl;
                    changed = true;
                }
                else
                {
                    // With no URL, only the very first check or the first check after a non-null
                    // URL reports a change, which submits one load with a null URL.
                    changed = !wasNull;
                    wasNull = true;
                }
            }
            catch (IOException e) {
                // An I/O failure is logged and reported as no change.
                e.printStackTrace();
            }

            return changed;
        }

        private void closeConnection(URLConnection connection)
        {
            try
            {
                // HTTP connections are disconnected; for other schemes the input stream is fetched
                // and closed.
                if (connection instanceof HttpURLConnection)
                    ((HttpURLConnection) connection).disconnect();
                else
                    connection.getInputStream().close();
            }
            catch (IOException e)
            {
                // Nothing was opened, so there is nothing to close.
            }
        }

        boolean timeToPoll()
        {
            long now = System.currentTimeMillis();

            // Strictly greater: with the default 1000 ms and lastPoll at 5000, a call at 6000
            // returns false, while one at 6001 returns true and sets lastPoll to 6001. The first
            // call always returns true.
            if (lastPoll == null || now - lastPoll > updateImageIntervalMillis)
            {
                lastPoll = now;
                return true;
            }
            else
                return false;
        }
    }
}
