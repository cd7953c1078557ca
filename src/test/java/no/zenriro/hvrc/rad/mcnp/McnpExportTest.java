/*
 * Builds an MCNP input deck from a one-source scene and checks its cells, surfaces, source, mesh
 * tally and limits as exact text. It also parses a mesh tally text into a dose map, writes the map
 * out, reads it back, and reads cell tallies and check counts from an MCNP output. Every test
 * builds its own inputs, so no state is shared between them.
 */
package no.zenriro.hvrc.rad.mcnp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3i;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapAnimation;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapIO;
import no.zenriro.hvrc.rad.calc.model.Shield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableBoxShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableHollowCylinderShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutablePointSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImutableActivities;
import no.zenriro.hvrc.rad.calc.model.impl.ImutableShielding;
import no.zenriro.hvrc.rad.dosim.pointkernel1.PointKernel1DatabaseImpl;
import no.zenriro.hvrc.rad.dosim.utils.Quantity;
import no.zenriro.hvrc.rad.dosim.utils.RadIsotopeDatabase;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;

/** The MCNP deck of a small scene, reading MCNP's mesh tally into a dose map, and dose map files. */
class McnpExportTest {

    /**
     * Two X bins centred at -50 and 50 cm between bounds -100, 0 and 100, with one Y and one Z
     * bin, holding results 1e-6 and 3e-6; the bin centres become metres in the grid, so -50 cm
     * gives a lower corner of -0.5 m.
     */
    private static final String MESHTAL = " Mesh Tally Number        14\n photon   mesh tally.\n\n Tally bin boundaries:\n"
            + "    X direction:   -100.00      0.00    100.00\n    Y direction:   -100.00    100.00\n"
            + "    Z direction:    -50.00     50.00\n    Energy bin boundaries:  0.00E+00 1.00E+36\n\n"
            + "   Energy         X         Y         Z     Result     Rel Error\n"
            + "  1.000E+36    -50.000     0.000     0.000 1.00000E-06 1.00000E-02\n"
            + "  1.000E+36     50.000     0.000     0.000 3.00000E-06 1.00000E-02\n\n";

    @Test
    void deckOfAPointSourceBehindALeadWall() {
        // vecmath's Matrix4f constructor gives an all-zero matrix, so setIdentity is needed to
        // leave the box untransformed.
        Matrix4f identity = new Matrix4f();
        identity.setIdentity();
        ImmutableScene scene = new ImmutableScene(
                List.of(new ImmutablePointSource(0, new ImutableActivities().set("Co-60", 1e6f), new ImutableShielding(), new Vec3(0, 1, 0))),
                List.of(new ImmutableBoxShield("Lead", true, new Vec3(-1, 0, 0.4f), new Vec3(1, 2, 0.5f), identity)));
        // The same quantity is passed to the constructor and to exportFMesh.
        Quantity quantity = new PointKernel1DatabaseImpl().getQuantities()[5];
        // The scene extent is x -1..1, y 0..2 and z 0..0.5 (box and source together); padding each
        // side by (1,1,1) gives the lower (-2,-1,-1) and upper (2,3,1.5) asserted below.
        BBox bbox = McnpExporter.calculateBBoxMeter(scene, new Vec3(1, 1, 1));
        McnpExporter deck = new McnpExporter(scene, bbox, RadIsotopeDatabase::getIsotope, quantity, new Shield[] { null });
        deck.exportFMesh(new Vec3(-1, -1, -1), new Vec3(1, 1, 1), new Point3i(10, 10, 10), quantity);
        deck.appendCtme(10);
        deck.appendNps(1e5f);
        String text = deck.toString();

        assertEquals(new Vec3(-2, -1, -1), bbox.getLower());
        assertEquals(new Vec3(2, 3, 1.5f), bbox.getUpper());
        // Cell 1 is the lead with a negative density, which MCNP reads as g/cm3. Cell 2 is the air
        // inside world surface 2 minus cell 1. Cell 3, outside the world, has importance zero, so
        // photons are killed there.
        assertTrue(text.startsWith("Radiation scene\nc shield Lead\n1 1 -11.3500 -1 IMP:P=1\nc world\n2 2 -0.00120500 -2 #1 IMP:P=1\n3 0 2 IMP:P=0\n\n"), text);
        // Metres become centimetres: the box's x -1..1 m is written as RPP -100..100 on surface 1
        // with transform 1, and the world surface is the padded bbox times 100.
        assertTrue(text.contains("\n1 1 RPP -100.000 100.000 0.00000 200.000 40.0000 50.0000\n2 RPP -200.000 200.000 -100.000 300.000 -100.000 150.000\n\nMODE P\n"
                + "TR1 0.00000 0.00000 0.00000 1.00000 0.00000 0.00000 0.00000 1.00000 0.00000\n     0.00000 0.00000 1.00000\nM1 82000 -1.00000\n"), text);
        // PAR=2 selects photons, and the source sits at (0,100,0) cm. SP1 is the emission rate:
        // 1e6 Bq times 1.9983 photons per decay. It is split over Co-60's two lines, 1.1732 and
        // 1.3325 MeV.
        assertTrue(text.contains("SDEF PAR=2 POS=D1 ERG=FPOS=D2\nSI1 L 0.00000 100.000 0.00000\nSP1 1.99830e+06\nDS2 S 3\nSI3 L 1.17320 1.33250\nSP3 0.499675 0.500325\n"), text);
        // The mesh from (-1,-1,-1) to (1,1,1) m becomes origin -100 cm with IMESH 100 and 10
        // intervals on each axis.
        assertTrue(text.contains("FMESH14:P GEOM=XYZ ORIGIN=-100.000 -100.000 -100.000 OUT=COL\n     IMESH=100.000 IINTS=10 JMESH=100.000 JINTS=10 KMESH=100.000 KINTS=10\nDE14 LOG "), text);
        assertTrue(text.endsWith("CTME 10.0000\nNPS 100000\n"), text);
        // MCNP input lines are limited to 80 columns, so every line of the deck is checked.
        for (String line : text.split("\n")) {
            assertTrue(line.length() <= 80, line);
        }
        // For 1e6 Bq, the particle count equals the emission rate, 1998300.
        assertEquals(1998300, McnpExporter.getParticleCount(scene, RadIsotopeDatabase::getIsotope));
        ImmutableScene strong = new ImmutableScene(List.of(scene.getSources().get(0).setActivities(new ImutableActivities().set("Co-60", 1e10f))), List.of());
        // At 1e10 Bq the emission rate is 1.9983e10, but the count is capped at 1e9. The deck
        // therefore gives each particle WGT = 1.9983e10 / 1e9 = 19.983.
        assertEquals(1000000000, McnpExporter.getParticleCount(strong, RadIsotopeDatabase::getIsotope));
        assertTrue(new McnpExporter(strong, bbox, RadIsotopeDatabase::getIsotope, quantity, new Shield[0]).toString().contains("WGT=19.9830\n"));
        // A scene without sources cannot give a source definition and is rejected.
        assertThrows(IllegalArgumentException.class, () -> new McnpExporter(new ImmutableScene(), bbox, RadIsotopeDatabase::getIsotope, quantity, new Shield[0]));
        ImmutableScene hollow = new ImmutableScene(scene.getSources(), List.of(new ImmutableHollowCylinderShield("Concrete", true, 1, 2, 0.5f, 1, identity)));
        String hollowDeck = new McnpExporter(hollow, bbox, RadIsotopeDatabase::getIsotope, quantity, new Shield[0]).toString();
        // Concrete at 2.3 g/cm3 fills the region inside surface 1 but outside surface 2. Surface 2
        // is an RCC along y with a 50 cm radius.
        assertTrue(hollowDeck.contains("\n1 1 -2.30000 (-1 #(-2)) IMP:P=1\n") && hollowDeck.contains("\n2 2 RCC 0.00000 50.0000 0.00000 0.00000 100.000 0.00000 50.0000\n"), hollowDeck);
    }

    @Test
    void meshTallyBecomesADoseMapThatReadsBack() throws Exception {
        // The expected values at the unit below show the parser scaling each result by the second
        // argument and then by the conversion factor.
        DosemapAnimation animation = McnpMeshtalParser.toDosemapAnimation(MESHTAL, 1000, McnpMeshtalParser.ps_TO_mh);
        // Writing, re-reading from UTF-8 bytes and writing again must give identical text.
        DosemapAnimation read = DosemapIO.read(new ByteArrayInputStream(DosemapIO.write(animation).toString().getBytes(StandardCharsets.UTF_8)));

        assertEquals(DosemapIO.write(animation).toString(), DosemapIO.write(read).toString());
        assertEquals(new Vec3(-0.5f, 0, 0), read.getSnapShotAtTime(0).getGrid().getLower());
        RadiationCalculator calc = read.getCalculatorAtTime(0);
        // The four points are the two bin centres, the origin midway between them, and x = 0.6 m
        // just past the last centre.
        float[] values = calc.getRadiation(new float[] { -0.5f, 0, 0, 0.5f, 0, 0, 0, 0, 0, 0.6f, 0, 0 });
        float unit = 1e-6f * 1000 * 3.6e-6f;
        assertEquals(1 * unit, values[0], 1e-15f);
        assertEquals(3 * unit, values[1], 1e-15f);
        // The origin gets 2 units, the linear mean of 1 and 3.
        assertEquals(2 * unit, values[2], 1e-15f);
        // Points beyond the outermost bin centre give zero.
        assertEquals(0, values[3]);
        // With world-to-local shifted by 5 in z, world (0,0,-5) lands on local (0,0,0) and reads
        // the midpoint value again.
        assertEquals(2 * unit, read.withWorldToLocal(new no.zenriro.hvrc.utils.j3d.Mat4().translate(0, 0, 5)).getCalculatorAtTime(0).getRadiation(new float[] { 0, 0, -5 })[0], 1e-15f);
        assertThrows(IllegalArgumentException.class, () -> McnpMeshtalParser.toDosemapAnimation("no tally", 1, 1));
    }

    @Test
    void analyserReadsCellTalliesAndChecks() {
        // Tally 24 of cell 2 holds 2.34567E-05 with relative error 0.0234. The check line reports
        // 2 of 10 missed, so the analyser should count 10 - 2 = 8 passed.
        String outp = "1tally       24        nps =      100000\n           tally type 4    track length estimate of particle flux.\n\n"
                + " cell  2\n                 2.34567E-05 0.0234\n\n"
                + "1status of the statistical checks used to form confidence intervals for the mean for each tally bin\n\n"
                + "       24   missed  2 of 10 tfc bin checks: the slope of decreasing largest tallies is less than the minimum acceptable value of 3.\n";
        McnpAnalyser.Analysis a = McnpAnalyser.analyse(outp);
        assertEquals(2.34567e-5, a.tallies.get(24)[0], 1e-12);
        assertEquals(8, a.checksPassed.get(24));
    }
}
