/*
 * Renders a text banner for a dosimeter as an image on a 3D widget attached to the owner's
 * transform. Each update runs only while a world with a RadiationSystem exists and the transform
 * is visible. It builds lines for the dosimeter's name and its colour-coded dose rate. It adds the
 * accumulated and total dose when an analyser can report them, and a shielding description when
 * isotopes are supported. The image is rebuilt only when these lines differ from the cached ones
 * or the component changed after the last rebuild, with walk and work icons chosen by the Walking
 * and Working flags.
 */
package no.zenriro.hvrc.vreng.infobanner;

import java.awt.Color;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.CalculatorFactory;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.isotope.calc.InfoOn;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.dosim.utils.DoseIntegrator;
import no.zenriro.hvrc.utils.j3d.ImageRaster;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.util.ObjectUtils;
import no.zenriro.hvrc.vred.doserateanalyser.DoseRateAnalyserUser;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.keyframe.KeyframeAnimation;
import no.zenriro.hvrc.vreng.radiation.Dosimeter;
import no.zenriro.hvrc.vreng.radiation.PointKernelComponentInterface;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Tuple3f;

public class InfoBannerComponent extends SimulationComponent {
    /**
     * Classpath resource paths of the icon images, resolved through urlToImageCache.
     */
    private final static String WORK_ICON_URL = "no/zenriro/hvrc/vreng/infobanner/ButtonWork_24.gif";

    private final static String WALK_ICON_URL = "no/zenriro/hvrc/vreng/infobanner/ButtonWalkPath_24.gif";

    private final ImageRaster imageRaster = new ImageRaster();

    private final UrlToImageCache urlToImageCache = new UrlToImageCache();

    private final Widget3D widget = new Widget3D(imageRaster);

    public final Property<Dosimeter> dosimeter;

    public final Property<Boolean> walking;

    public final Property<Boolean> working;

    public final Property<Boolean> verbose;

    /**
     * Relative centre of the banner image, pushed to imageRaster.setCenter only when CenterX or
     * CenterY changes; the defaults are 0.5 and 1.0.
     */
    public final Property<Float> centerx;

    public final Property<Float> centery;

    public final Property<Integer> fontSize;

    private long lastTimeCachedAccDoseStringChanged = -1;

    private String cachedAccDoseString;

    private KeyframeAnimation cachedAccDoseStringKeyframeAnimation;

    /**
     * Lines of the last built image, compared with the fresh lines to decide whether to rebuild.
     */
    private List<InfoBannerImage.TextLine> cachedLines = new ArrayList<InfoBannerImage.TextLine>();

    /**
     * Value of getChangeCounter() read at the start of the update that last rebuilt the image; -1
     * before the first rebuild.
     */
    private long lastTimeImageRasterWasSet = -1;

    public InfoBannerComponent() {
        dosimeter = addObjectProperty("Dosimeter", Dosimeter.class);
        walking = addObjectProperty("Walking", true);
        working = addObjectProperty("Working", true);
        verbose = addObjectProperty("Verbose", true);
        centerx = addObjectProperty("CenterX", .5f);
        centery = addObjectProperty("CenterY", 1.0f);
        fontSize = addObjectProperty("FontSize", 16);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Object source = evt.getSource();
        if(source == centerx || source == centery){
            this.imageRaster.setCenter(new Point2D.Float(centerx.get(),centery.get()));
        }
    }
    
    @EventMethod(runInEditor = true)
    public void update(float dt) {
        RadiationSystem system = getSystem(RadiationSystem.class);
        World world = getWorld();
        if (system == null || world == null){
            return;
        }
        Transform transform = getTransform();
        // A hidden transform skips all work, so the banner keeps its last image until it is shown
        // again.
        if (!transform.visible.get().booleanValue()) {
            return;
        }

        // Read before the lines are built, and stored only after a rebuild as
        // lastTimeImageRasterWasSet.
        long lastTimeDoserateOrPointsOfInterestChanged = getChangeCounter().get();

        List<InfoBannerImage.TextLine> lines = new ArrayList<InfoBannerImage.TextLine>();
        Dosimeter d = dosimeter.get();
        // Falls back to a Dosimeter component on the same object when the property is unset.
        if (d == null){
            d = getComponent(Dosimeter.class);
        }
        if (d != null) {
            String namePrefix = verbose.get() ? InfoBannerI18N.get("Name") + ": " : "";
            Transform t = d.getTransform();
            lines.add(new InfoBannerImage.TextLine(namePrefix + t.name.get()));

            // Uses the first element of the calculator's result at the dosimeter's world position.
            float doseRate = system.getCalculator().getRadiation(t.getWorldTranslation().toFloats())[0];

            // The colour ramp maps the dose rate to a colour, which is passed as the last argument
            // of this line's TextLine.
            Color3f c = system.createColorRamp().getColor(doseRate);
            // The rate uses two decimals; for example, 1.2345 becomes 1.23 followed by the unit
            // rate string, with the DoseRate label in front only when verbose is on.
            String doserateString = (verbose.get() ? InfoBannerI18N.get("DoseRate") + ": " : "")
                    + String.format("%.2f %s", doseRate, system.unit.get().getUnitRateString());
            lines.add(new InfoBannerImage.TextLine(doserateString, true, Color.BLACK,
                    InfoBannerImage.DEFAULT_BACKGROUND, new Color(c.x, c.y, c.z)));

            // Accumulated dose
            DoseRateAnalyserUser doserateAnalyser = world.getApplication().get(DoseRateAnalyserUser.class);
            // The line shows the dose accumulated up to the analyser's current time over the
            // total, with at most four fraction digits; with verbose off, values of 0.5 and 2 and
            // unit string u give 0.5u/2u.
            if (doserateAnalyser != null && doserateAnalyser.canDoUpdateNow()) {
                DoseIntegrator integrator = doserateAnalyser.doserateAnalyser.getIntegrator(d);
                if (integrator != null) {
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setMaximumFractionDigits(4);
                    Unit unit = system.unit.get();
                    String totalUnitString = nf.format(integrator.integrate()) + unit.getUnitString();
                    String accumulatedUnitString = nf.format(integrator.integrate(0, doserateAnalyser.getCurrentTime()))
                            + unit.getUnitString();
                    String relsPrefix = verbose.get() ? InfoBannerI18N.get("Accumulated_Dose") + ": " : "";
                    String accdoseLineString = relsPrefix + accumulatedUnitString + "/" + totalUnitString;
                    lines.add(new InfoBannerImage.TextLine(accdoseLineString));
                }
            }

            CalculatorFactory calculatorFactory = PointKernelComponentInterface.getCalculatorFactory(world);
            if (calculatorFactory != null) {

                // Builds a scene from the world and evaluates shielded and unshielded sums at the
                // dosimeter's world position.
                ImmutableScene scene = PointKernelComponentInterface.worldToScene(world, null).scene;
                Tuple3f[] contactPoint = { t.getWorldTranslation() };
                InfoOn infoOn = new InfoOn(scene, calculatorFactory, contactPoint);

                if (!calculatorFactory.getSupportedIsotopes().isEmpty()) {
                    float numRadWithoutProtectiveMaterial = infoOn.unshielded.sum();
                    float numRadWithObstacle = infoOn.shielded.sum();

                    String possibleFactorString = InfoOn.getTotalShieldReductionDescription(numRadWithObstacle,
                            numRadWithoutProtectiveMaterial);
                    String shieldingString = (verbose.get() ? "Shielding: " : "") + possibleFactorString;
                    lines.add(new InfoBannerImage.TextLine(shieldingString));
                }
            }

        } else {
            // Without a dosimeter, the banner shows this single fixed line, which is not
            // localized.
            lines.add(new InfoBannerImage.TextLine("Dosimeter is not set"));
        }

        // Skips the rebuild only when the lines equal the cached ones and nothing changed since
        // the last rebuild; if either condition fails, a new image is made.
        if (ObjectUtils.equals(cachedLines, lines)
                && getLastChange() <= lastTimeImageRasterWasSet) {
            return;
        }

        cachedLines = lines;

        List<String> iconUrls = new ArrayList<String>();
        if (walking.get()) {
            iconUrls.add(WALK_ICON_URL);
        }
        if (working.get()) {
            iconUrls.add(WORK_ICON_URL);
        }
        // Icons are ordered walk first, then work, each present only when its flag is on.
        List<BufferedImage> icons = urlToImageCache.toImages(iconUrls);

        // Black text on the default background at the FontSize, with one-pixel insets on every
        // side.
        InfoBannerImage bb = new InfoBannerImage(lines, icons, InfoBannerImage.DEFAULT_BACKGROUND, Color.BLACK,
                fontSize.get(), 2, new Insets(1, 1, 1, 1));

        imageRaster.setImage(new ImageRaster.Image(bb.bufferedImage, bb.width, bb.height));

        lastTimeImageRasterWasSet = lastTimeDoserateOrPointsOfInterestChanged;

    }

    @Override
    protected void attachedToWorld() {
        // Adds the widget to the owner's transform content and announces ScenegraphContentChanged;
        // willBeDetachedFromWorld reverses both steps.
        this.getSimulationObject().getTransform().addContent(widget);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void willBeDetachedFromWorld() {
        this.getSimulationObject().getTransform().removeContent(widget);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

}
