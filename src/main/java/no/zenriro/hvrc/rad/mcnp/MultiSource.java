package no.zenriro.hvrc.rad.mcnp;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapAnimation;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapGrid;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapSnapshot;
import no.zenriro.hvrc.rad.calc.model.Scene;
import no.zenriro.hvrc.rad.calc.model.Shield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.rad.calc.model.impl.ToImmutable;
import no.zenriro.hvrc.rad.dosim.utils.Quantity;
import no.zenriro.hvrc.rad.dosim.utils.RadIsotopeDatabase.Isotope;
import no.zenriro.hvrc.utils.j3d.BBox;

import org.jogamp.vecmath.Point3i;

/**
 * Runs MCNP once per source, each in its own folder ("source1", "source2" ... in the given
 * folder) so every source gets its own share of histories, and adds up the results: the mesh
 * tallies into one dose map, the detector tallies into one value per detector.
 */
public class MultiSource {

    public static class Output {
        /**
         * Null without a grid or without a source that emits.
         */
        public DosemapAnimation merged;
        /**
         * Per detector, in the order given, in the wanted unit.
         */
        public float[] mcResult;
        /**
         * Per detector, the fewest of MCNP's ten statistical checks any run's tally passed.
         */
        public int[] mcStatisticalChecksPassed;
    }

    /**
     * @param unitScale the unit the results are wanted in (its symbol is taken from the quantity)
     * @param configure adds cards to every deck, e.g. cutoffs; may be null
     * @param log is told about each run; may be null
     * @param grid the mesh tally's box and cell counts; may be null
     * @param detectors shields (null entries are skipped) whose flux is tallied
     */
    public static Output calculate(File dir, McnpExecutor executor, Scene scene, BBox bboxMeter, Function<String, Isotope> isotopes,
            Quantity quantity, Unit unitScale, Consumer<McnpExporter> configure, Consumer<String> log, DosemapGrid grid, Shield[] detectors) {
        float factor = quantity.unit.getConvertionFactor(unitScale);
        int detectorCount = (int) Arrays.stream(detectors).filter(d -> d != null).count();
        Output output = new Output();
        output.mcResult = new float[detectorCount];
        output.mcStatisticalChecksPassed = new int[detectorCount];
        Arrays.fill(output.mcStatisticalChecksPassed, 10);
        float[] sum = null;
        DosemapGrid sumGrid = null;
        ImmutableScene all = ToImmutable.toImmutableScene(scene);
        for (int i = 0; i < all.getSources().size(); i++) {
            ImmutableSource source = all.getSources().get(i);
            ImmutableScene one = new ImmutableScene(List.of(source), all.getShields());
            if (McnpExporter.SourceEmission.of(one, isotopes).get(0).photonsPerSecond <= 0) {
                continue;
            }
            File runDir = new File(dir, "source" + (i + 1));
            runDir.mkdirs();
            File inp = new File(runDir, "inp");
            McnpExporter exporter = new McnpExporter(one, bboxMeter, isotopes, quantity, detectors);
            if (grid != null) {
                exporter.exportFMesh(grid.getLower(), grid.getUpper(), new Point3i(grid.getElements()), quantity);
            }
            if (configure != null) {
                configure.accept(exporter);
            }
            McnpExporter.saveToFile(exporter.toString(), inp);
            McnpExporter.deleteOutputFiles(inp);
            if (log != null) {
                log.accept("MCNP run " + (i + 1) + " of " + all.getSources().size() + " in " + runDir);
            }
            try {
                executor.execute(inp);
            } catch (IOException | InterruptedException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new IllegalStateException("MCNP run in " + runDir + " failed", e);
            }
            int count = McnpExporter.getParticleCount(one, isotopes);
            if (grid != null) {
                String meshtal = McnpAnalyser.getAsciiFrom(McnpAnalyser.getNewestFile(runDir, "meshta"));
                if (meshtal != null) {
                    DosemapSnapshot s = McnpMeshtalParser.toDosemapAnimation(meshtal, count, factor).getSnapShotAtTime(0);
                    sumGrid = s.getGrid();
                    sum = sum == null ? new float[s.getData().length] : sum;
                    for (int k = 0; k < sum.length; k++) {
                        sum[k] += s.getData()[k];
                    }
                }
            }
            String outp = McnpAnalyser.getAsciiFrom(McnpAnalyser.getNewestFile(runDir, "out"));
            McnpAnalyser.Analysis analysis = McnpAnalyser.analyse(outp != null ? outp : "");
            for (int d = 0; d < detectorCount; d++) {
                int tally = 10 * d + 24;
                double[] value = analysis.tallies.get(tally);
                output.mcResult[d] += value != null ? (float) (value[0] * count * factor) : 0;
                output.mcStatisticalChecksPassed[d] = Math.min(output.mcStatisticalChecksPassed[d], analysis.checksPassed.getOrDefault(tally, 0));
            }
        }
        if (sum != null) {
            output.merged = new DosemapAnimation().withUnit(unitScale.withSymbol(quantity.unit.getSymbol()))
                    .withAddedSnapshot(new DosemapSnapshot(sumGrid, sum, 0));
        }
        return output;
    }
}
