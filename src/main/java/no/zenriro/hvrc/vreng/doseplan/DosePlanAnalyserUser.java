/*
 * Connects a dose plan to the dose rate analyser by answering its User callbacks. The timeline
 * starts at 0 and lasts the plan's total duration, and dose rates are computed per dosimeter by
 * DosePlanRadiationCalc as step functions over time. The constructor builds the analyser with a
 * chart panel that draws one labelled band per snapshot and turns a click on a band into a
 * selection change, which then repaints the chart. A structure listener on the world refreshes the
 * dosimeter list when dosimeters come or go, and destroy removes that listener again. update polls
 * a change detector for sources, shields and dosimeters before telling the analyser the scene
 * changed.
 */
package no.zenriro.hvrc.vreng.doseplan;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.dosim.utils.DoseIntegrator;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vred.doserateanalyser.DoseRateAnalyser;
import no.zenriro.hvrc.vred.doserateanalyser.DoseRateAnalyserChartPanel;
import no.zenriro.hvrc.vred.doserateanalyser.DoseRateAnalyserUser;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.Search;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.StructureAdapter;
import no.zenriro.hvrc.vreng.core.StructureListener;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.keyframe.KeyframeAnimation;
import no.zenriro.hvrc.vreng.radiation.Dosimeter;
import no.zenriro.hvrc.vreng.radiation.IsotopeSource;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;
import no.zenriro.hvrc.vreng.radiation.Shield;

public class DosePlanAnalyserUser implements DoseRateAnalyser.User {
    private final Editor editor;
    private Supplier<DosePlanModel> dosePlanModelSupplier;
    private Property<DosePlanModel.Snapshot> selection;

    public DoseRateAnalyser doserateAnalyser;
    private World prevWorld = null;
    /**
     * Watches isotope sources, shields and dosimeters; update polls it against the editor's
     * current world.
     */
    private DoseRateAnalyserUser.ComponentChangeDetector componentChangeDetector = 
        new DoseRateAnalyserUser.ComponentChangeDetector(new Class[] {
            IsotopeSource.class, Shield.class, Dosimeter.class
        });

    /**
     * Each callback refreshes the dosimeter list only when a Dosimeter is involved, either
     * directly or among the components of the added or removed objects. doserateAnalyser is
     * already assigned by the time the constructor registers this listener.
     */
    private final StructureListener structureListener = new StructureAdapter() {
        @Override
        public void componentAttached(SimulationObject object, SimulationComponent component) {
            if (component instanceof Dosimeter) {
                doserateAnalyser.updateDosimeterList();
            }
        }

        @Override
        public void componentDetached(SimulationObject object, SimulationComponent component) {
            if (component instanceof Dosimeter) {
                doserateAnalyser.updateDosimeterList();
            }
        }

        @Override
        public void objectsAdded(SimulationObject... objects) {
            if (!Search.getComponents(Arrays.asList(objects), Dosimeter.class).isEmpty()) {
                doserateAnalyser.updateDosimeterList();
            }
        }

        @Override
        public void objectsRemoved(SimulationObject... objects) {
            if (!Search.getComponents(Arrays.asList(objects), Dosimeter.class).isEmpty()) {
                doserateAnalyser.updateDosimeterList();
            }
        }
    };


    
    public DosePlanAnalyserUser(Editor editor, Supplier<DosePlanModel> dosePlanModelSupplier, Property<DosePlanModel.Snapshot> selection) {
        this.editor = editor;
        this.dosePlanModelSupplier = dosePlanModelSupplier;
        this.selection = selection;
        World world = editor.getWorld();
        doserateAnalyser = new DoseRateAnalyser(this, chart -> {
            return new DoseRateAnalyserChartPanel(chart, false, true, true, false, true, this::cueTime, this::getCurrentTime) {
                {
                    addMouseListener(new MouseAdapter() {
                        @Override
                        public void mousePressed(MouseEvent e) {
                            super.mousePressed(e);
                            for (DosePlanModel.Snapshot snapshot : dosePlanModelSupplier.get().snapshots) {
                                float timeMinutes = snapshot.getStartTimeMinutes();
                                // Converts the snapshot's start and end from minutes to chart time
                                // and then to pixels, the same mapping paintComponent uses, so a
                                // click hits what is drawn. The range is half-open and the loop
                                // stops at the first match; a click outside every band leaves the
                                // selection unchanged.
                                long xStartFrom = Math.round(DosePlanCloseTabPane.minuteToMillis(timeMinutes));
                                long xTo = Math.round(DosePlanCloseTabPane.minuteToMillis(timeMinutes + snapshot.durationMinutes));
                                double startX = getXForDate(xStartFrom);
                                double endX = getXForDate(xTo);
                                if (e.getX() >= startX && e.getX() < endX) {
                                    selection.set(snapshot);
                                    break;
                                }
                            }
                        }
                    });
                }
                
                @Override
                public void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D)g;
                    super.paintComponent(g2);
                    // The incoming clip is kept so that each band's clip can be intersected with
                    // it and the clip restored after the loop.
                    Rectangle clipBounds = g2.getClipBounds();
                    System.out.println(clipBounds);
                    DosePlanModel model = dosePlanModelSupplier.get();
                    int i = 0;
                    DosePlanModel.Snapshot actSnapshot = selection.get();
                    for (DosePlanModel.Snapshot snapshot : model.snapshots) {
                        float startTime = snapshot.getStartTimeMinutes();
                        long xStartFrom = Math.round(DosePlanCloseTabPane.minuteToMillis(startTime));
                        long xTo = Math.round(DosePlanCloseTabPane.minuteToMillis(startTime + snapshot.durationMinutes));
                        double startX = getXForDate(xStartFrom);
                        double endX = getXForDate(xTo);
                        // Restricting the clip to the snapshot's band stops a label wider than its
                        // band from spilling into its neighbours.
                        g2.setClip(new Rectangle2D.Double(startX, 0, endX - startX, getHeight()).createIntersection(clipBounds));
                        FontMetrics fm = g2.getFontMetrics();
                        Rectangle2D strBounds = fm.getStringBounds(snapshot.name, g2);
                        // Unselected bands are translucent grey and the selected one is
                        // translucent blue. Every odd index is darkened, so adjacent bands stay
                        // distinguishable.
                        Color c = new Color(0.8f, 0.8f, 0.8f, 0.35f);
                        if (actSnapshot == snapshot) {
                            c = new Color(0.0f, 0.0f, 1.0f, 0.25f);
                        }
                        if (i%2 == 1) {
                            c = c.darker();
                        }
                        g2.setColor(c);
                        g2.fill(new Rectangle2D.Double(startX, 5, endX - startX, strBounds.getHeight()+2));
                        g2.setColor(Color.BLACK);
                        // Centres the label when it fits; when the label is wider than the band,
                        // the max turns the extra offset into 0 and the text starts at the band's
                        // left edge. Subtracting strBounds.getX() cancels the bounds' own x
                        // offset. Example: a 100 px band at x = 200 with a 40 px label gives 200 +
                        // 30 = 230.
                        float xtext = (float) ((float) (startX - strBounds.getX()) + Math.max(0.0, (endX - startX - strBounds.getWidth())/2));
                        g2.drawString(snapshot.name, xtext, (float)fm.getAscent());
                        i++;
                    }
                    g2.setClip(clipBounds);
                }
            };
        });
        doserateAnalyser.settings.updateAutomatically.set(true);
        // Repainting on every selection change moves the blue highlight to the newly selected
        // snapshot.
        selection.addListener(evt -> doserateAnalyser.repaint());
        doserateAnalyser.updateDosimeterList();
        doserateAnalyser.updateAnimationList();
        doserateAnalyser.resetTimeSlider();
        if (prevWorld != null) {
            prevWorld.removeStructureListener(structureListener);
        }
        // The world is kept in prevWorld so that destroy can unregister the listener and the unit
        // strings can reach the world's RadiationSystem.
        world.addStructureListener(structureListener);
        prevWorld = world;
    }

    public void destroy() {
        if (prevWorld != null) {
            prevWorld.removeStructureListener(structureListener);
        }
    }

    // User
    
    @Override
    public long getStartTime() {
        return 0;
    }

    @Override
    public long getDuration() {
        // Converts minutes to milliseconds: a 2.5-minute plan gives 2.5 × 60 × 1000 = 150000.
        return Math.round(dosePlanModelSupplier.get().getDurationMinutes()*60.0*1000.0);
    }

    @Override
    public List getDosimeters() {
        return editor.getWorld().getComponents(Dosimeter.class);
    }

    @Override
    public Paint getPaint(Object source) {
        // The hue comes from the low 8 bits of the source's hash code at full saturation and
        // brightness, so there are 256 possible hues. A source keeps its colour as long as its
        // hash code stays the same. A hash code of 0x1234 gives 0x34 = 52, a hue of 52/255 ≈ 0.20.
        return new Color(Color.HSBtoRGB(((source.hashCode()&0xff)/255.0f), 1.0f, 1.0f));
    }

    @Override
    public Supplier<List<Pair<Object, DoseIntegrator>>> getDoseRatesSupplier(Object[] dosimeters, PollableProgressTree progress) {
        // Defers the work: the returned supplier recomputes the dose rates every time it is
        // called.
        return () -> getDoseRates(dosimeters, progress);
    }

    
    public List<Pair<Object, DoseIntegrator>> getDoseRates(Object[] dosimeters, PollableProgressTree progress) {
        List<SimulationObject> sources = new ArrayList<>();
        // Only Dosimeter entries are kept, and any other entry is logged and skipped. Result order
        // therefore follows the filtered list, and each pair is keyed by the dosimeter's owning
        // SimulationObject.
        for (Object dosimeter : dosimeters) {
            if (dosimeter instanceof Dosimeter) {
                sources.add(((Dosimeter)dosimeter).getSimulationObject());
            }
            else {
                System.err.println("getDoseRates warning: Not a Dosimeter " + dosimeter.getClass());
            }
        }
        List<Pair<Object, DoseIntegrator>> result = new ArrayList<>();
        DosePlanModel dosePlanModel = dosePlanModelSupplier.get();
        DosePlanRadiationCalc dosePlanRadiationCalc = new DosePlanRadiationCalc(editor.getWorld(), dosePlanModel);
        dosePlanRadiationCalc.calculate(null, sources.toArray(new SimulationObject[sources.size()]));
        float[] times = dosePlanRadiationCalc.times;
        float[][] doseRates = dosePlanRadiationCalc.doseRates;
        long[] timeBounds = new long[times.length*2];
        long prevEnd = 0;
        // Each times entry is taken as the end of a step, scaled by 1000 and truncated to long.
        // Step t covers prevEnd to end - 1, and the first step starts at 0. With times {60, 120},
        // the bounds become {0, 59999, 60000, 119999}.
        for (int t = 0; t < times.length; t++) {
            long end = (long)(times[t]*1000f);
            timeBounds[t*2] = prevEnd;
            timeBounds[t*2+1] = end-1;
            prevEnd = end;
        }
        for (int i = 0; i < sources.size(); i++) {
            float[] rates = new float[times.length*2];
            for (int t = 0; t < times.length; t++) {
                // doseRates is indexed by time step first, then by source. Writing the same rate
                // at both bounds of a step gives the integrator a flat segment.
                float doseRate = doseRates[t][i];
                rates[t*2] = doseRate;
                rates[t*2+1] = doseRate;
            }
            result.add(new Pair<Object, DoseIntegrator>(sources.get(i), new DoseIntegrator(timeBounds, rates)));
        }
        return result;
    }

    @Override
    public void cueTime(long time) {
    }

    @Override
    public long getCurrentTime() {
        return 0;
    }

    @Override
    public List getAnimations() {
        return new ArrayList<KeyframeAnimation>();
    }

    @Override
    public void selectAnimation(KeyframeAnimation animation) {
    }

    @Override
    public boolean canDoUpdateNow() {
        return true;
    }

    @Override
    public String getUnitString() {
        // Returns an empty unit string when no world has been recorded.
        if (prevWorld != null) {
            return prevWorld.getSystem(RadiationSystem.class).unit.get().getUnitString();
        }
        else {
            return "";
        }
    }

    @Override
    public String getUnitRateString() {
        if (prevWorld != null) {
            return prevWorld.getSystem(RadiationSystem.class).unit.get().getUnitRateString();
        }
        else {
            return "";
        }
    }

    @Override
    public void update(float dt) {
        // The detector is checked against the editor's current world, and the analyser is notified
        // only when it reports a change.
        if (componentChangeDetector.checkForChange(editor.getWorld())) {
            doserateAnalyser.radiationSceneChanged();
        }
    }
}
