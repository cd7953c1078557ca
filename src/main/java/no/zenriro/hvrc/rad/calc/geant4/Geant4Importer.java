package no.zenriro.hvrc.rad.calc.geant4;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the doses the Geant4 program writes, in the unit of the conversion factors it was given
 * per second:
 *
 * <pre>
 * :DOSE detectorName value
 * :GRID_DOSE gridName count value value ...   (x fastest, then y, then z)
 * </pre>
 *
 * Other lines are skipped. A file that cannot be read is reported and gives no doses.
 */
public class Geant4Importer {

    public final Map<String, Double> doses = new HashMap<>();
    public final Map<String, float[]> doseGrids = new HashMap<>();

    public Geant4Importer(String path) {
        try {
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.ISO_8859_1)) {
                String[] t = line.trim().split("\\s+");
                if (t[0].equals(":DOSE") && t.length >= 3) {
                    doses.put(t[1], Double.parseDouble(t[2]));
                } else if (t[0].equals(":GRID_DOSE") && t.length >= 3) {
                    float[] values = new float[Integer.parseInt(t[2])];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = Float.parseFloat(t[3 + i]);
                    }
                    doseGrids.put(t[1], values);
                }
            }
        } catch (IOException e) {
            System.err.println("Geant4 output " + path + " could not be read: " + e);
        }
    }
}
