/*
 * Loads a table of materials from a text resource once, when the class is initialised, and looks
 * entries up by name without regard to case. Each line gives name, density, Geant4 name and then
 * element and weight fraction pairs.
 */
package no.zenriro.hvrc.rad.mcnp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Density and composition of the shield materials, read from materials.txt beside this class.
 */
public class MaterialData {

    public final String name;
    /**
     * g/cm3
     */
    public final float density;
    public final String geant4Name;
    /**
     * Element and weight fraction pairs, e.g. { 1001, 0.111894, 8016, 0.888106 }.
     */
    public final double[] composition;

    /**
     * Filled during class initialisation, so a read failure surfaces on first use of the class.
     */
    private static final Map<String, MaterialData> MATERIALS = load();

    private MaterialData(String name, float density, String geant4Name, double[] composition) {
        this.name = name;
        this.density = density;
        this.geant4Name = geant4Name;
        this.composition = composition;
    }

    /**
     * @throws IllegalArgumentException for a material the file does not hold
     */
    public static MaterialData get(String name) {
        // Both the stored keys and the query are lowercased with Locale.ROOT, so "Water" and
        // "WATER" find the same entry under any default locale.
        MaterialData m = MATERIALS.get(name.toLowerCase(Locale.ROOT));
        if (m == null) {
            throw new IllegalArgumentException("No composition known for material " + name);
        }
        return m;
    }

    private static Map<String, MaterialData> load() {
        Map<String, MaterialData> map = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(MaterialData.class.getResourceAsStream("materials.txt"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] t = line.trim().split("\\s+");
                // At least five tokens are needed, that is, one element pair after the three fixed
                // fields. Blank lines give a single token and are skipped, as are lines starting
                // with #.
                if (t.length >= 5 && !t[0].startsWith("#")) {
                    // Every token from index 3 on is parsed as a double, element numbers included;
                    // a token that is not a number throws during loading.
                    double[] composition = Arrays.stream(t, 3, t.length).mapToDouble(Double::parseDouble).toArray();
                    // A later line whose name matches after lowercasing replaces the earlier one;
                    // the name field keeps the file's case.
                    map.put(t[0].toLowerCase(Locale.ROOT), new MaterialData(t[0], Float.parseFloat(t[1]), t[2], composition));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return map;
    }
}
