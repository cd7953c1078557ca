package no.zenriro.hvrc.rad.mcnp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import no.zenriro.hvrc.rad.calc.model.EnergySpectrumPeak;
import no.zenriro.hvrc.rad.calc.model.IsotopeActivity;
import no.zenriro.hvrc.rad.calc.model.Scene;
import no.zenriro.hvrc.rad.calc.model.Shield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.rad.calc.model.impl.ToImmutable;
import no.zenriro.hvrc.rad.dosim.split.Fractions;
import no.zenriro.hvrc.rad.dosim.split.SourceSplitter;
import no.zenriro.hvrc.rad.dosim.split.SplitSettings;
import no.zenriro.hvrc.rad.dosim.utils.Quantity;
import no.zenriro.hvrc.rad.dosim.utils.RadIsotopeDatabase.Isotope;
import no.zenriro.hvrc.rad.dosim.utils.SceneBBoxCalculator;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3i;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Writes an MCNP input deck (photon transport, lengths in cm) for a scene. The constructor writes
 * the cells (every shield and detector in its material inside a world box of air), the surfaces,
 * the materials, the source (every source as weighted points with its own photon lines) and a
 * cell flux tally for each detector, converted to the quantity by DE/DF cards. Cards appended
 * afterwards (time and history cutoffs, a mesh tally) go to the end of the data block.
 * <p>
 * Tallies are per source photon times the source weight: the deck's WGT and getParticleCount
 * together make the scene's photons per second, so tally times particle count is per second.
 * Sources' own shielding layers and closed mesh shields cannot be written.
 */
public class McnpExporter {

    /**
     * System property naming the MCNP program; "mcnp6" when not set.
     */
    public static final String EXECUTABLE_PROPERTY = "mcnp.executable";
    public static final int MESH_TALLY = 14;
    private static final float CM = 100;
    private static final float PIECE_SIZE = 0.1f;
    private static final int MAX_PARTICLE_COUNT = 1000000000;

    public final StringBuilder out = new StringBuilder();
    private final StringBuilder surfaces = new StringBuilder();
    private final StringBuilder transforms = new StringBuilder();
    private final Map<String, Integer> materials = new LinkedHashMap<>();
    private int surfaceCount = 0;
    private int transformCount = 0;

    public McnpExporter(Scene scene, BBox bboxMeter, Function<String, Isotope> isotopes, Quantity quantity, Shield[] detectors) {
        StringBuilder cells = new StringBuilder();
        List<Shield> all = new ArrayList<>(scene.getShields());
        int shieldCount = all.size();
        for (Shield d : detectors) {
            if (d != null) {
                all.add(d);
            }
        }
        StringBuilder complement = new StringBuilder();
        for (int i = 0; i < all.size(); i++) {
            Shield s = all.get(i);
            MaterialData m = MaterialData.get(s.getMaterial());
            cells.append("c ").append(i < shieldCount ? "shield " : "detector ").append(m.name).append('\n');
            card(cells, (i + 1) + " " + material(m) + " " + num(-m.density), region(ShieldSolid.of(s)), "IMP:P=1");
            complement.append(" #").append(i + 1);
        }
        int world = ++surfaceCount;
        Vec3 lo = bboxMeter.getLower(), hi = bboxMeter.getUpper();
        surfaces.append(world).append(" RPP ").append(nums(lo.x * CM, hi.x * CM, lo.y * CM, hi.y * CM, lo.z * CM, hi.z * CM)).append('\n');
        MaterialData air = MaterialData.get("Air");
        cells.append("c world\n");
        card(cells, (all.size() + 1) + " " + material(air) + " " + num(-air.density), "-" + world + complement, "IMP:P=1");
        cells.append(all.size() + 2).append(" 0 ").append(world).append(" IMP:P=0\n");

        out.append("Radiation scene").append('\n');
        out.append(cells).append('\n');
        out.append(surfaces).append('\n');
        out.append("MODE P\n");
        out.append(transforms);
        for (Map.Entry<String, Integer> e : materials.entrySet()) {
            MaterialData m = MaterialData.get(e.getKey());
            List<String> items = new ArrayList<>();
            for (int i = 0; i < m.composition.length; i += 2) {
                items.add((int) m.composition[i] + " " + num(-m.composition[i + 1]));
            }
            card(out, "M" + e.getValue(), String.join(" ", items));
        }
        appendSource(scene, isotopes);
        for (int i = shieldCount; i < all.size(); i++) {
            int tally = 10 * (i - shieldCount) + 24;
            out.append('F').append(tally).append(":P ").append(i + 1).append('\n');
            appendDoseFunction(tally, quantity);
        }
    }

    private int material(MaterialData m) {
        return materials.computeIfAbsent(m.name, k -> materials.size() + 1);
    }

    /**
     * The cell expression of a solid, writing its surfaces.
     */
    private String region(ShieldSolid s) {
        switch (s.kind) {
            case UNION:
            case INTERSECTION:
                List<String> parts = new ArrayList<>();
                for (ShieldSolid c : s.children) {
                    parts.add(region(c));
                }
                return "(" + String.join(s.kind == ShieldSolid.Kind.UNION ? " : " : " ", parts) + ")";
            case DIFFERENCE:
                StringBuilder sb = new StringBuilder("(").append(region(s.children.get(0)));
                for (ShieldSolid c : s.children.subList(1, s.children.size())) {
                    sb.append(" #(").append(region(c)).append(")");
                }
                return sb.append(")").toString();
            case MESH:
                throw new IllegalArgumentException("Closed mesh shields cannot be written to MCNP");
            default:
                break;
        }
        Vector3f k = s.getScale();
        k.scale(CM);
        float[] z = s.size;
        int tr = transform(s);
        switch (s.kind) {
            case BOX:
                return "-" + surface(tr, "RPP", z[0] * k.x, z[3] * k.x, z[1] * k.y, z[4] * k.y, z[2] * k.z, z[5] * k.z);
            case SPHERE:
                return "-" + surface(tr, "SO", z[0] * k.x);
            case CYLINDER:
                return "-" + surface(tr, "RCC", 0, z[1] * k.y, 0, 0, (z[2] - z[1]) * k.y, 0, z[0] * k.x);
            case TORUS:
                return "-" + surface(tr, "TY", 0, 0, 0, z[0] * k.x, z[1] * k.x, z[1] * k.x);
            default:
                // A cone: one sheet of a KY cone with its apex at the apex height, cut at the base
                // and the apex.
                float base = z[1] * k.y, apex = z[2] * k.y, r = z[0] * k.x;
                float t = r / (apex - base);
                int cone = surface(tr, "KY", apex, t * t, apex > base ? -1 : 1);
                int p0 = surface(tr, "PY", Math.min(base, apex));
                int p1 = surface(tr, "PY", Math.max(base, apex));
                return "(-" + cone + " " + p0 + " -" + p1 + ")";
        }
    }

    private int surface(int transform, String type, float... params) {
        int n = ++surfaceCount;
        card(surfaces, n + " " + transform + " " + type, nums(params));
        return n;
    }

    /**
     * A TR card of the solid's rotation (as direction cosines of the local axes) and translation.
     */
    private int transform(ShieldSolid s) {
        int n = ++transformCount;
        float[] r = s.getRotation();
        float[] m = new float[12];
        m[0] = s.localToWorld.m03 * CM;
        m[1] = s.localToWorld.m13 * CM;
        m[2] = s.localToWorld.m23 * CM;
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                m[3 + col * 3 + row] = r[row * 3 + col];
            }
        }
        card(transforms, "TR" + n, nums(m));
        return n;
    }

    private void appendSource(Scene scene, Function<String, Isotope> isotopes) {
        List<SourceEmission> emissions = SourceEmission.of(scene, isotopes);
        emissions.removeIf(e -> e.photonsPerSecond <= 0);
        double total = 0;
        List<String> positions = new ArrayList<>(), probabilities = new ArrayList<>(), spectra = new ArrayList<>();
        for (int i = 0; i < emissions.size(); i++) {
            SourceEmission e = emissions.get(i);
            total += e.photonsPerSecond;
            for (int p = 0; p < e.points.size(); p++) {
                positions.add(nums(e.points.getX(p) * CM, e.points.getY(p) * CM, e.points.getZ(p) * CM));
                probabilities.add(num(e.photonsPerSecond * e.points.getWeight(p)));
                spectra.add("" + (i + 3));
            }
        }
        if (total <= 0) {
            throw new IllegalArgumentException("The scene has no source emitting known photon lines");
        }
        double weight = total / getParticleCount(total);
        out.append("SDEF PAR=2 POS=D1 ERG=FPOS=D2").append(Math.abs(weight - 1) > 1e-6 ? " WGT=" + num(weight) : "").append('\n');
        card(out, "SI1 L", String.join(" ", positions));
        card(out, "SP1", String.join(" ", probabilities));
        card(out, "DS2 S", String.join(" ", spectra));
        for (int i = 0; i < emissions.size(); i++) {
            card(out, "SI" + (i + 3) + " L", nums(emissions.get(i).energies));
            card(out, "SP" + (i + 3), nums(emissions.get(i).fractions));
        }
    }

    private void appendDoseFunction(int tally, Quantity quantity) {
        float[] coefficients = quantity.getCoefficients();
        for (int i = 0; i < coefficients.length; i++) {
            coefficients[i] *= quantity.unitFactor;
        }
        card(out, "DE" + tally + " LOG", nums(quantity.getEnergies()));
        card(out, "DF" + tally + " LOG", nums(coefficients));
    }

    /**
     * A mesh tally of the photon flux, converted to the quantity, over lower to upper (m).
     */
    public void exportFMesh(Vec3 lower, Vec3 upper, Point3i cellCounts, Quantity quantity) {
        out.append("FMESH").append(MESH_TALLY).append(":P GEOM=XYZ ORIGIN=").append(nums(lower.x * CM, lower.y * CM, lower.z * CM)).append(" OUT=COL\n");
        out.append("     IMESH=").append(num(upper.x * CM)).append(" IINTS=").append(cellCounts.x)
                .append(" JMESH=").append(num(upper.y * CM)).append(" JINTS=").append(cellCounts.y)
                .append(" KMESH=").append(num(upper.z * CM)).append(" KINTS=").append(cellCounts.z).append('\n');
        appendDoseFunction(MESH_TALLY, quantity);
    }

    public void appendCtme(float minutes) {
        out.append("CTME ").append(num(minutes)).append('\n');
    }

    public void appendNps(float histories) {
        out.append("NPS ").append(Math.round((double) histories)).append('\n');
    }

    @Override
    public String toString() {
        return out.toString();
    }

    /**
     * Writes a card, continuing it on lines indented by five spaces so no line gets longer than
     * 80 characters.
     */
    private static void card(StringBuilder sb, String head, String... parts) {
        StringBuilder line = new StringBuilder(head);
        for (String part : parts) {
            for (String token : part.trim().split("\\s+")) {
                if (token.isEmpty()) {
                    continue;
                }
                if (line.length() + 1 + token.length() > 78) {
                    sb.append(line).append('\n');
                    line = new StringBuilder("    ");
                }
                line.append(' ').append(token);
            }
        }
        sb.append(line).append('\n');
    }

    static String num(double v) {
        return String.format(Locale.ROOT, "%.6g", v);
    }

    public static String nums(float... values) {
        StringBuilder sb = new StringBuilder();
        for (float v : values) {
            sb.append(sb.length() > 0 ? " " : "").append(num(v));
        }
        return sb.toString();
    }

    /**
     * The scene's photons per second as a particle count: the count is capped at 10^9 (and is at
     * least 1), and the deck's source weight (WGT) makes up the rest.
     */
    public static int getParticleCount(Scene scene, Function<String, Isotope> isotopes) {
        double total = 0;
        for (SourceEmission e : SourceEmission.of(scene, isotopes)) {
            total += e.photonsPerSecond;
        }
        return getParticleCount(total);
    }

    private static int getParticleCount(double photonsPerSecond) {
        return (int) Math.max(1, Math.min(MAX_PARTICLE_COUNT, Math.round(photonsPerSecond)));
    }

    /**
     * The box (in m) around all sources and shields, grown by the margin on every side.
     */
    public static BBox calculateBBoxMeter(Scene scene, Tuple3f margin) {
        BBox b = new BBox();
        for (Shield s : scene.getShields()) {
            SceneBBoxCalculator.combine(b, s);
        }
        for (SourceEmission e : SourceEmission.of(scene, name -> null)) {
            for (int p = 0; p < e.points.size(); p++) {
                b.combine(new Point3d(e.points.getX(p), e.points.getY(p), e.points.getZ(p)));
            }
        }
        Vec3 lower = b.isEmpty() ? new Vec3() : b.getLower(), upper = b.isEmpty() ? new Vec3() : b.getUpper();
        return new BBox(lower.sub_(margin), upper.add_(margin));
    }

    public static void saveToFile(String text, File file) {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts MCNP (see EXECUTABLE_PROPERTY) on the input file in the file's folder, where it
     * writes its output files; its console output and errors come out of the process together.
     */
    public static Process run(File inputFile) {
        File file = inputFile.getAbsoluteFile();
        ProcessBuilder pb = new ProcessBuilder(System.getProperty(EXECUTABLE_PROPERTY, "mcnp6"), "i=" + file.getName());
        pb.directory(file.getParentFile());
        pb.redirectErrorStream(true);
        try {
            return pb.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Copies the process output to System.out until the process closes it.
     */
    public static void writeProcessOutputToSystemOut(Process process) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                System.out.println(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the files an earlier run left beside the input (MCNP does not overwrite them but
     * names new ones): out*, meshta*, runtp*, srctp* and mctal*.
     */
    public static void deleteOutputFiles(File inputFile) {
        File[] files = inputFile.getAbsoluteFile().getParentFile().listFiles();
        for (File f : files == null ? new File[0] : files) {
            String n = f.getName();
            if (f.isFile() && !f.equals(inputFile.getAbsoluteFile())
                    && (n.startsWith("out") || n.startsWith("meshta") || n.startsWith("runtp") || n.startsWith("srctp") || n.startsWith("mctal"))) {
                f.delete();
            }
        }
    }

    /**
     * One source's photons: its rate, its photon lines (MeV, share of the rate) and its points
     * (m, share of the rate).
     */
    public static class SourceEmission {
        public final double photonsPerSecond;
        public final float[] energies;
        public final float[] fractions;
        public final Fractions points;

        private SourceEmission(double photonsPerSecond, float[] energies, float[] fractions, Fractions points) {
            this.photonsPerSecond = photonsPerSecond;
            this.energies = energies;
            this.fractions = fractions;
            this.points = points;
        }

        /**
         * Isotopes the function does not know add no photons. Sources are split into pieces of at
         * most 10 cm (the points of octree sources down to their smallest cells).
         */
        public static List<SourceEmission> of(Scene scene, Function<String, Isotope> isotopes) {
            ImmutableScene s = ToImmutable.toImmutableScene(scene);
            SourceSplitter splitter = new SourceSplitter(new SplitSettings(0, 0, PIECE_SIZE));
            Vec3 far = new Vec3(1e6f, 1e6f, 1e6f);
            List<SourceEmission> result = new ArrayList<>();
            for (ImmutableSource src : s.getSources()) {
                TreeMap<Float, Double> lines = new TreeMap<>();
                for (IsotopeActivity a : src.getActivities().getIsotopeActivities()) {
                    Isotope isotope = isotopes.apply(a.name);
                    for (int i = 0; isotope != null && i < isotope.energies.length; i++) {
                        lines.merge(isotope.energies[i], (double) a.activity * isotope.yields[i], Double::sum);
                    }
                }
                for (EnergySpectrumPeak p : src.getActivities().getEnergySpectrum()) {
                    lines.merge(p.energy, (double) p.yield, Double::sum);
                }
                // Split once from far away to find the centre, then from the centre for the detail.
                Fractions points = new Fractions();
                splitter.split(src, far, points, splitter);
                Vec3 centre = new Vec3();
                for (int p = 0; p < points.size(); p++) {
                    centre.add(new Vec3(points.getX(p), points.getY(p), points.getZ(p)).scale_(points.getWeight(p)));
                }
                splitter.split(src, centre, points, splitter);
                // A source without points (an empty octree) emits nothing.
                double rate = points.size() == 0 ? 0 : lines.values().stream().mapToDouble(Double::doubleValue).sum();
                float[] energies = new float[lines.size()], fractions = new float[lines.size()];
                int i = 0;
                for (Map.Entry<Float, Double> line : lines.entrySet()) {
                    energies[i] = line.getKey();
                    fractions[i++] = rate > 0 ? (float) (line.getValue() / rate) : 0;
                }
                result.add(new SourceEmission(rate, energies, fractions, points));
            }
            return result;
        }
    }
}
