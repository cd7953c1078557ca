/*
 * Shows how a line source is split into point fractions as seen from a detector object, placing a
 * small sphere at each fraction position. On each editor or simulation update, the change counters
 * of the line source and of both transforms are compared with lastUpdate, and the spheres are
 * rebuilt only when one of them is newer. Property edits reset lastUpdate to force a rebuild. The
 * type property chooses between the distance-factor SourceSplitter and the AngleLineSplitter. The
 * resulting spheres replace the content branch group, which is attached to the owning object's
 * transform.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableLineSource;
import no.zenriro.hvrc.rad.dosim.split.AngleLineSplitter;
import no.zenriro.hvrc.rad.dosim.split.Fractions;
import no.zenriro.hvrc.rad.dosim.split.SourceSplitter;
import no.zenriro.hvrc.rad.dosim.split.SplitSettings;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.event.EventMethod;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.utils.geometry.Sphere;

public class SplitVisualisation extends SimulationComponent
{
    public final Property<Float> radius = addObjectProperty("Radius", 0.1f);
    public final Property<LineSource> lineSource = addObjectProperty("LineSource", LineSource.class);
    public final Property<SimulationObject> detector = addObjectProperty("Detector", SimulationObject.class);
    public final Property<PointKernelCalculatorFactory.LineSplitterType> type = addObjectProperty("Type", PointKernelCalculatorFactory.LineSplitterType.DISTANCE_FACTOR);
    public final Property<Float> splitFactor = addObjectProperty("SplitFactor", 1f);
    public final Property<Float> allowedRemainingStepFactor = addObjectProperty("AllowedRemainingStepFactor", 0.1f);
    public final Property<Float> minDiameter = addObjectProperty("MinDiameter", 0.25f);

    public final Property<Float> angle = addObjectProperty("Angle", 5f);
    public final Property<Boolean> adjustCenter = addObjectProperty("AdjustCenter", true);
    private final BranchGroup content = SGUtils.createBranchGroup();
    /**
     * Change counter at the last rebuild; -1 lies below any counter from 0 up, so it requests a
     * rebuild once a source and a detector are set.
     */
    private long lastUpdate = -1;
    private final Appearance app = new Appearance();

    public SplitVisualisation()
    {
        app.setMaterial(new Material());
    }

    /**
     * Standalone entry point, separate from the component: it reads an image, counts the pixels
     * whose red channel is fully set whatever their green and blue, and prints that count, the
     * pixel total and their ratio.
     */
    public static void main(String[] args)
    {
        try {
            BufferedImage image = ImageIO.read(new File("C:\\Users\\jdoe\\Pictures\\lawn.png"));
            int count = 0;
            for (int y = 0 ; y < image.getHeight() ; y++)
            {
                for (int x = 0 ; x < image.getWidth() ; x++)
                {
                    final int rgb = image.getRGB(x, y);
                    final int mask = 0xff0000;
                    // For example, rgb 0xFF8000 masked gives 0xFF0000 and is counted, while
                    // 0x7FFFFF gives 0x7F0000 and is not.
                    if ((rgb & mask) == mask)
                    {
                        count++;
                    }
                }
            }
            float factor = (float)count / (image.getWidth()*image.getHeight());
            System.out.println(count + " " + (image.getWidth()*image.getHeight()) + " " + factor + " " + (1200-factor*1200));
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        final Object source = evt.getSource();
        // Any property change except the scene-graph notice that this class emits after a rebuild
        // resets lastUpdate, so edits to radius, type or split settings redraw on the next update.
        if (!"ScenegraphContentChanged".equalsIgnoreCase(evt.getPropertyName()))
        {
            lastUpdate = -1;
        }
    }

    @EventMethod(runInEditor = true)
    public void update(float dt)
    {
        final LineSource ls = lineSource.get();
        final SimulationObject det = detector.get();
        if (ls != null && det != null)
        {
            // Takes the newest of three counters: the source's own last change and the last path
            // changes of the source's and the detector's transforms. Moving either object or
            // editing the source therefore triggers a rebuild.
            final long changeCounter = Math.max(ls.getLastChange(), Math.max(ls.getTransform().getLastChangeToPath(), det.getTransform().getLastChangeToPath()));
            if (changeCounter > lastUpdate)
            {
                // Stores the global change counter rather than changeCounter, and does so before
                // rebuilding, so later changes are measured against the moment this rebuild began.
                lastUpdate = getChangeCounter().get();
                update(ls, det);
            }
        }
    }

    private void update(LineSource ls, SimulationObject detector)
    {
        final BranchGroup bg = SGUtils.createBranchGroup();
        // If the source does not yield an ImmutableLineSource, bg stays empty but still replaces
        // the content below, which clears earlier spheres.
        if (ls.createImmutableSource() instanceof ImmutableLineSource immutableLineSource)
        {
            final Fractions fractions = new Fractions();
            final Vec3 detectorPos = detector.getTransform().getWorldTranslation();
            if (type.get() == PointKernelCalculatorFactory.LineSplitterType.DISTANCE_FACTOR)
            {
                final SplitSettings splitSettings = new SplitSettings(splitFactor.get(), allowedRemainingStepFactor.get(), minDiameter.get());
                new SourceSplitter(splitSettings).splitLineSource(immutableLineSource, detectorPos, fractions);
            }
            else
            {
                // The angle property is in degrees and is converted to radians; for example, the
                // default 5 becomes about 0.0873.
                final AngleLineSplitter splitter = new AngleLineSplitter((float)Math.toRadians(angle.get()), adjustCenter.get(), minDiameter.get());
                splitter.splitLineSource(immutableLineSource.getStartPos(), immutableLineSource.getEndPos(), detectorPos, fractions);
            }
            final float r = radius.get();
            for (int i = 0 ; i < fractions.size() ; i++)
            {
                final Vec3 pos = fractions.getPosition(i, new Vec3());
                // One sphere per fraction, all sharing one appearance and sized by the radius
                // property.
                bg.addChild(SGUtils.createTransformGroup(pos, new Sphere(r, app)));
            }
        }
        content.removeAllChildren();
        content.addChild(bg);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void attachedToWorld()
    {
        getSimulationObject().getTransform().addContent(content);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void willBeDetachedFromWorld()
    {
        getSimulationObject().getTransform().removeContent(content);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }
}
