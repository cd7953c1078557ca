package no.zenriro.hvrc.rad.mcnp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds MCNP output files and reads the cell tallies and the results of the statistical checks
 * from the main output.
 */
public class McnpAnalyser {

    private static final Pattern TALLY = Pattern.compile("^1tally\\s+(\\d+)\\s+nps");
    private static final Pattern PASSED = Pattern.compile("^\\s+(\\d+)\\s+passed the 10 statistical checks");
    private static final Pattern MISSED = Pattern.compile("^\\s+(\\d+)\\s+missed\\s+(\\d+) of 10");

    public static class Analysis {
        /**
         * Tally number to { value, relative error } of its first cell.
         */
        public final Map<Integer, double[]> tallies = new LinkedHashMap<>();
        /**
         * Tally number to how many of MCNP's ten statistical checks it passed.
         */
        public final Map<Integer, Integer> checksPassed = new LinkedHashMap<>();

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Integer, double[]> e : tallies.entrySet()) {
                sb.append("tally ").append(e.getKey()).append(": ").append(e.getValue()[0]).append(" +- ")
                        .append(e.getValue()[1] * 100).append(" %, statistical checks passed: ")
                        .append(checksPassed.getOrDefault(e.getKey(), 0)).append(" of 10\n");
            }
            return sb.toString();
        }
    }

    /**
     * The most recently changed file in the folder whose name starts with prefix, or null.
     */
    public static File getNewestFile(File dir, String prefix) {
        File newest = null;
        File[] files = dir == null ? null : dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isFile() && f.getName().startsWith(prefix) && (newest == null || f.lastModified() > newest.lastModified())) {
                newest = f;
            }
        }
        return newest;
    }

    /**
     * The file's text, or null when there is no such file.
     */
    public static String getAsciiFrom(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Analysis analyse(String ascii) {
        Analysis analysis = new Analysis();
        String[] lines = ascii.split("\\r?\\n");
        boolean checks = false;
        for (int i = 0; i < lines.length; i++) {
            Matcher m = TALLY.matcher(lines[i]);
            if (m.find()) {
                int tally = Integer.parseInt(m.group(1));
                // The value and error stand on the first line after the " cell" line.
                for (int j = i + 1; j < lines.length && !lines[j].startsWith("1"); j++) {
                    if (lines[j].trim().startsWith("cell ") && j + 1 < lines.length) {
                        String[] t = lines[j + 1].trim().split("\\s+");
                        analysis.tallies.putIfAbsent(tally, new double[] { Double.parseDouble(t[0]), Double.parseDouble(t[1]) });
                        break;
                    }
                }
            }
            if (lines[i].contains("status of the statistical checks")) {
                checks = true;
            } else if (checks) {
                Matcher passed = PASSED.matcher(lines[i]);
                Matcher missed = MISSED.matcher(lines[i]);
                if (passed.find()) {
                    analysis.checksPassed.put(Integer.parseInt(passed.group(1)), 10);
                } else if (missed.find()) {
                    analysis.checksPassed.put(Integer.parseInt(missed.group(1)), 10 - Integer.parseInt(missed.group(2)));
                }
            }
        }
        return analysis;
    }

    /**
     * Reads and prints the analysis of the newest output file in the folder; null without one.
     */
    public static Analysis analyseNewestInFolder(File dir, String prefix) {
        String ascii = getAsciiFrom(getNewestFile(dir, prefix));
        if (ascii == null) {
            System.err.println("No MCNP output starting with " + prefix + " in " + dir);
            return null;
        }
        Analysis analysis = analyse(ascii);
        System.out.print(analysis);
        return analysis;
    }
}
