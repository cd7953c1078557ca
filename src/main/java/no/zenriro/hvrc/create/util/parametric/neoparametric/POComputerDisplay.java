/*
 * A display panel, flat or curved, textured from an image URL and sized either freely or from a
 * diagonal in inches plus an aspect ratio such as "16:9". Property changes go through
 * ownerPropertyChange, which validates or re-derives the size, swaps the texture or toggles
 * polling, and then calls updateMesh. updateMesh rebuilds the panel under a stable root
 * BranchGroup that also carries a polling Behavior. When refresh is on, that behavior reloads the
 * texture on a shared thread pool at refreshRate loads per second and applies each result once it
 * finishes.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.beans.PropertyChangeEvent;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.util.viewer.archive.ArchiveLoader;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.text.UnitConverter;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector2f;
import org.jogamp.vecmath.Vector3f;

public class POComputerDisplay extends DefaultPropertyOwner implements ParametricObject, SetImageUrl, ArchiveLoader.SupportsArchiveLoader, DimensionObject {
    private static final Logger log = Logger.getLogger(POComputerDisplay.class.getName());
    /**
     * One pool of eight threads is shared by every display instance and is used only for refresh
     * reloads.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(8);

    public final Property<Float> width;
    public final Property<Float> height;
    public final Property<Float> radius;
    public final Property<Integer> points;
    public final Property<String> imageUrl;
    public final Property<Boolean> curved;

    public final Property<Float> diagonalSizeInches;
    public final Property<String> aspectRatio;
    public final Property<Boolean> customSize;

    public final Property<Boolean> refresh;
    public final Property<Float> refreshRate;

    private final Appearance appearance = ImageBoxGeometry.createImageAppearance();
    private final BranchGroup rootBG = SGUtils.createBranchGroup();
    private final PollBehavior pollBehavior = new PollBehavior();
    /**
     * The behavior is wrapped once and re-attached by each updateMesh, so polling survives mesh
     * rebuilds.
     */
    private final BranchGroup pollBehaviorBG = SGUtils.wrapInBrancGroup(pollBehavior);
    private final URLTexture urlTexture = new URLTexture(null, log);

    public POComputerDisplay() {
        super();

        PolygonAttributes polyAttr = new PolygonAttributes();
        // Culling is off so the single-sided plane is visible from both sides.
        polyAttr.setCullFace(PolygonAttributes.CULL_NONE);
        appearance.setPolygonAttributes(polyAttr);
        appearance.getMaterial().setDiffuseColor(new Color3f(0.f, 0.f, 0.f));

        curved = addObjectProperty("curved", false);
        radius = addObjectProperty("radius", 1800f);
        customSize = addObjectProperty("customSize", false);
        // Width and height start at 0 and get real values at setSizeFromAspectRatio below, which
        // also needs aspectRatio and diagonalSizeInches registered first.
        width = addObjectProperty("width", 0f);
        height = addObjectProperty("height", 0f);

        points = addObjectProperty("points", 10);
        diagonalSizeInches = addObjectProperty("diagonalSizeInches", 27f);
        aspectRatio = addObjectProperty("aspectRatio", "16:9");

        imageUrl = addObjectProperty("imageUrl", "null");

        refresh = addObjectProperty("refresh", false);
        refreshRate = addObjectProperty("refreshRate", 1f);

        setSizeFromAspectRatio();

        // The default refresh is false, so polling starts disabled.
        pollBehavior.setEnable(isRefresh());

        updateMesh();
    }

    public void ownerPropertyChange(PropertyChangeEvent evt) {
        // Read-only state changes return early and cause no mesh rebuild.
        if (evt.getPropertyName().equals("Property.ReadOnly")) {
            return;
        }

        if (evt.getSource() == imageUrl) {
            urlTexture.setImageUrlString(imageUrl.get());
            // While refresh is on, the poll behavior owns the texture, so the static texture is
            // applied only when refresh is off.
            if (!isRefresh()) {
                appearance.setTexture(urlTexture.getTexture());
            }
        } else if (evt.getSource() == aspectRatio) {
            if (isAspectRatioValid((String) evt.getNewValue())) {
                if (!isCustomSize()) {
                    setSizeFromAspectRatio();
                }
            } else {
                // An invalid string is rolled back to the previous value, which keeps
                // parseAspectRatio from ever seeing bad input.
                aspectRatio.set((String) evt.getOldValue());
            }
        } else if (evt.getSource() == refresh) {
            pollBehavior.setEnable(isRefresh());
        }

        // Outside custom mode, a new diagonal, or switching customSize off, snaps width and height
        // back to the ratio-derived size.
        if (!isCustomSize()) {
            if (evt.getSource() == diagonalSizeInches) {
                setSizeFromAspectRatio();
            } else if (evt.getSource() == customSize) {
                setSizeFromAspectRatio();
            }
        }

        // Every handled event ends in a full mesh rebuild.
        updateMesh();
    }

    private Vector2f getAspectRatioVector() {
        var ratio = parseAspectRatio(getAspectRatio());
        return new Vector2f(ratio[0], ratio[1]);
    }

    private void setSizeFromAspectRatio() {
        var ratio = getAspectRatioVector();
        // h = d / sqrt(ar² + 1) and w = ar·h. For 27 inches (about 0.686 m) at 16:9, ar ≈ 1.778
        // and sqrt(4.160) ≈ 2.040, giving h ≈ 0.336 m and w ≈ 0.598 m.
        var ar = ratio.x / ratio.y;
        var h = (float) (inchesToMetres(diagonalSizeInches.get()) / Math.sqrt(Math.pow(ar, 2) + 1));
        width.set(ar * h);
        height.set(h);
    }

    public static float inchesToMetres(float inches) {
        // Converts inches to feet first, then feet to metres.
        return (float) UnitConverter.toMetres(UnitConverter.inchesToFeet(inches));
    }

    public static float metresToInches(float metres) {
        return (float) UnitConverter.feetToInches(UnitConverter.toFeet(metres));
    }

    public static int[] parseAspectRatio(String ar) {
        // Assumes input that has already passed isAspectRatioValid: "16" throws
        // ArrayIndexOutOfBoundsException and "a:9" throws NumberFormatException.
        String[] parts = ar.split(":");
        return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
    }

    /**
     * Valid means exactly two colon-separated parts, both parsable as int, the second non-zero.
     * split drops trailing empty parts, so "16:" fails.
     */
    public static boolean isAspectRatioValid(String ar) {
        // "16:9:1" splits into three parts and fails, and only the second part is checked for
        // zero.
        String[] parts = ar.split(":");
        if (parts.length != 2) return false;
        try {
            Integer.valueOf(parts[0]);
            if (Integer.parseInt(parts[1]) == 0) return false;
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }


    public void updateMesh() {
        GeometryArray g;
        if (isCurved()) {
            // The radius property is scaled by 0.001 here, so the default 1800 becomes 1.8.
            g = ImageBoxGeometry.createCurvedPlane(getWidth(), getHeight(), getRadius()*0.001f, getPoints());
        } else {
            g = ImageBoxGeometry.createPlane(getWidth(), getHeight());
        }
        // The plane is offset 0.001 along y and given the rotation vector (-90, 0, 0).
        TransformGroup tg = SGUtils.createTransformGroup(new Vector3f(0.f, 0.001f, 0.f), new Vector3f(-90f, 0f, 0f), new Shape3D(g, appearance));
        // Clearing the root also removes the behavior group, so it is added back first.
        rootBG.removeAllChildren();
        rootBG.addChild(pollBehaviorBG);
        rootBG.addChild(SGUtils.wrapInBrancGroup(tg));
    }

    public  int getPoints() {
        return points.get();
    }
    public void setPoints(int points) {
        this.points.set(points);
    }
    public float getRadius() {
        return radius.get();
    }
    public void setRadius(float radius) {
        this.radius.set(radius);
    }
    public void setHeight(float height) {
        this.height.set(height);
        // Outside custom mode, width follows from the ratio and the diagonal is recomputed in
        // inches. At 16:9, height 0.336 gives width 0.598 and a diagonal of about 0.686 m, roughly
        // 27 inches.
        if (!isCustomSize()) {
            Vector2f ratio = getAspectRatioVector();
            this.width.set(getHeight() * (ratio.x / ratio.y));
            diagonalSizeInches.set(metresToInches((float) Math.sqrt(Math.pow(getWidth(), 2) + Math.pow(getHeight(), 2))));
        }
    }
    public float getHeight() {
        return height.get();
    }
    public void setWidth(float width) {
        this.width.set(width);
        if (!isCustomSize()) {
            Vector2f ratio = getAspectRatioVector();
            // This mirrors setHeight: height = width · y/x, then the diagonal is recomputed.
            this.height.set(getWidth() * (ratio.y / ratio.x));
            diagonalSizeInches.set(metresToInches((float) Math.sqrt(Math.pow(getWidth(), 2) + Math.pow(getHeight(), 2))));
        }
    }
    public float getWidth() {
        return width.get();
    }
    public boolean isCurved() {
        return curved.get();
    }
    public void setCurved(boolean curved) {
        this.curved.set(curved);
    }
    public String getAspectRatio() {
        return aspectRatio.get();
    }
    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio.set(aspectRatio);
    }
    public float getDiagonalSizeInches() {
        return diagonalSizeInches.get();
    }
    public void setDiagonalSizeInches(float diagonalSizeInches) {
        this.diagonalSizeInches.set(diagonalSizeInches);
    }
    public boolean isCustomSize() {
        return customSize.get();
    }
    public void setCustomSize(boolean customSize) {
        this.customSize.set(customSize);
    }
    public boolean isRefresh() {
        return refresh.get();
    }
    public void setRefresh(boolean refresh) {
        this.refresh.set(refresh);
    }
    public float getRefreshRate() {
        return refreshRate.get();
    }
    public void setRefreshRate(float t) {
        refreshRate.set(t);
    }

    public String getDisplayUrl() {
        return imageUrl.get();
    }
    public void setDisplayUrl(String urlString) {
        setImageUrl(urlString);
    }


    @Override
    public BranchGroup getObject() {
        return rootBG;
    }

    @Override
    public void setImageUrl(String urlString) {
        imageUrl.set(urlString);
    }

    @Override
    public void setImageUrl(URI uri) {
        urlTexture.setImageUri(uri);
        imageUrl.set(urlTexture.getImageUrlString());
    }

    @Override
    public void setImageUrl(URL url) {
        urlTexture.setImageUrl(url);
        imageUrl.set(urlTexture.getImageUrlString());
    }

    @Override
    public URI getImageUrl() {
        // Converts the stored string back to a URI through urlTexture.
        return urlTexture.getImageUri(imageUrl.get());
    }

    @Override
    public Property getProperty() {
        return imageUrl;
    }

    @Override
    public void setArchiveLoader(ArchiveLoader archiveLoader) {
        urlTexture.loader = archiveLoader;
    }


    /**
     * Runs every frame and keeps at most one load in flight. A finished future has its texture
     * applied, a failed one is printed and cleared so a later poll can retry, and with no future a
     * new load is submitted when timeToPoll allows.
     */
    private class PollBehavior extends Behavior {

        Future<ImageBoxGeometry.ImageAndTexture> future;
        Long lastPoll = null;

        private PollBehavior() {
            // Infinite scheduling bounds keep the behavior active wherever the view is.
            setSchedulingBounds(SGUtils.infiniteSphere);
        }

        @Override
        public void initialize() {
            wakeupOn(new WakeupOnElapsedFrames(0));
        }

        @Override
        public void processStimulus(Iterator<WakeupCriterion> iterator) {
            if (future != null) {
                if (future.isDone()) {
                    try {
                        ImageBoxGeometry.ImageAndTexture imageAndTexture = future.get();
                        appearance.setTexture(imageAndTexture.texture);
                        future = null;
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        future = null;
                    }
                }
            } else if (timeToPoll()) {
                // The URL is resolved on the worker thread, so a bad URL surfaces as an
                // ExecutionException at get.
                future = executor.submit(() -> ImageBoxGeometry.loadTextureNoCaching(getImageUrl().toURL()));
            }
            // Re-arms the wakeup; without this the behavior would stop after one stimulus.
            wakeupOn(new WakeupOnElapsedFrames(0));
        }

        boolean timeToPoll() {
            long now = System.currentTimeMillis();
            float poll = getRefreshRate();
            // refreshRate is loads per second, so the interval in ms is 1000 / rate: rate 1 gives
            // 1000 ms and rate 2 gives 500 ms. The first poll needs a rate above 0.0001, and a
            // rate of 0 makes the interval infinite.
            if ((poll > 0.0001 && lastPoll == null) || (lastPoll != null && now - lastPoll > 1/(poll/1000f))) {
                lastPoll = now;
                return true;
            }
            return false;
        }
    }
    /**
     * Size comes from the width, height and diagonal properties, so an externally set dimension is
     * ignored.
     */
    @Override
    public void setDimension(Vec3 d) {
    }

    @Override
    public Vec3 getDimension() {
        // Measured from the scene graph's bounds rather than width and height, so the result
        // reflects the curve and rotation.
        return BoundingBoxHelper.getBoundingBox(rootBG).getSize();
    }

    @Override
    public Axis getAllowedAxis() {
        return Axis.Z;
    }
}
