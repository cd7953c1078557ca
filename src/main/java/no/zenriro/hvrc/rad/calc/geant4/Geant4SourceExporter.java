package no.zenriro.hvrc.rad.calc.geant4;

import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.dosim.utils.RadIsotopeDatabase;
import no.zenriro.hvrc.rad.mcnp.McnpExporter;

/**
 * Writes the scene's sources as lines of the Geant4 scene text, one group per source:
 *
 * <pre>
 * :SOURCE photonsPerSecond
 * :SPECTRUM energyMeV share energyMeV share ...
 * :POINTS count x y z share x y z share ...   (mm)
 * </pre>
 */
public class Geant4SourceExporter {

    public static String export(ImmutableScene scene) {
        StringBuilder out = new StringBuilder();
        for (McnpExporter.SourceEmission e : McnpExporter.SourceEmission.of(scene, RadIsotopeDatabase::getIsotope)) {
            if (e.photonsPerSecond <= 0) {
                continue;
            }
            out.append(":SOURCE ").append(e.photonsPerSecond).append('\n');
            out.append(":SPECTRUM");
            for (int i = 0; i < e.energies.length; i++) {
                out.append(' ').append(McnpExporter.nums(e.energies[i], e.fractions[i]));
            }
            out.append('\n').append(":POINTS ").append(e.points.size());
            for (int p = 0; p < e.points.size(); p++) {
                out.append(' ').append(McnpExporter.nums(e.points.getX(p) * 1000, e.points.getY(p) * 1000, e.points.getZ(p) * 1000, e.points.getWeight(p)));
            }
            out.append('\n');
        }
        return out.toString();
    }
}
