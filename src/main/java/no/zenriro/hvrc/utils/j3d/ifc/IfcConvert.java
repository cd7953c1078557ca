/*
 * Converts an IFC building model to glTF by running a native converter bundled on the classpath.
 * convert checks the input and the host, extracts that platform's converter binary into the Java
 * temp directory, copies the IFC file into the output folder, and passes the command to
 * runProcess, which runs it and drains its output. On 64-bit Windows the converter gets only the
 * input path and is expected to write a .gltf and a .json beside it. On 64-bit Linux it is also
 * given a .glb output path. The returned array names those expected outputs.
 */
package no.zenriro.hvrc.utils.j3d.ifc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.utils.preferences.HostPlatform;

public class IfcConvert {

    /**
     * Returns null when the input is null or missing, the platform is unsupported, the resource is
     * absent, or extraction or copying fails. Otherwise it returns the expected output files, or
     * null if runProcess reports failure. The returned files are not checked for existence here.
     */
    public File[] convert(File ifcFile, File outputFolder, boolean verbose) {
        System.out.println(getClass() + ".convert: " + ifcFile);
        System.out.println("outputFolder = " + outputFolder);
        if (ifcFile != null) {
            System.out.println("Ifc file exists: " + ifcFile.exists());
        }
        if (ifcFile == null || !ifcFile.exists()) {
            return null;
        }
        boolean win64 = HostPlatform.isWindows() && HostPlatform.is64Bit();
        boolean lin64 = HostPlatform.isLinux() && HostPlatform.is64Bit();
System.out.println("isLinux = " + lin64);
        if (!win64 && !lin64) {
            System.err.println("Failed to convert .ifc file - Unsupported platform!");
            return null;
        }

        String tmpDir = System.getProperty("java.io.tmpdir");
        System.out.println("tmpDir = " + tmpDir);

        // The resource path and the temp file name are picked together; on Linux, for example,
        // "/linux/IfcConvert" is extracted to the temp directory string plus "/IfcConvert".
        String resourcePath = (win64) ? "/win64/" : "/linux/";
        resourcePath += (win64) ? "XbimIfcToGlTFConverter.exe" : "IfcConvert";

        String process = (win64) ? "XbimIfcToGlTFConverter.exe" : "/IfcConvert";
        String executable = tmpDir + process;

        File converterTmpExecutable = new File(executable);

        // The converter binary is bundled on the classpath and extracted to the temp dir before running
        InputStream exector = getClass().getResourceAsStream(resourcePath);
        if (exector != null) {

            try {
                // REPLACE_EXISTING overwrites a binary left by an earlier run, and the inner try
                // closes the resource stream once the copy ends.
                try (exector) {
                    Files.copy(exector, converterTmpExecutable.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }

                // A stream copy creates a plain file, so on Linux the owner execute bit must be
                // set before the binary can start; this set gives rwxr--r--.
                if (lin64) {
                    Set<PosixFilePermission> perms = new HashSet<>();

                    perms.add(PosixFilePermission.OWNER_READ);
                    perms.add(PosixFilePermission.OWNER_WRITE);
                    perms.add(PosixFilePermission.OWNER_EXECUTE);

                    perms.add(PosixFilePermission.GROUP_READ);

                    perms.add(PosixFilePermission.OTHERS_READ);

                    Files.setPosixFilePermissions(converterTmpExecutable.toPath(), perms);
                }
            } catch (IOException ex) {
                Logger.getLogger(IfcConvert.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }

            executable = converterTmpExecutable.getAbsolutePath();
            System.out.println("executable = " + executable);

            // The converter works on a copy in the output folder, so outputs named from the same
            // base land beside it.
            File ifcTmp = new File(outputFolder, ifcFile.getName());
            try {
                Files.copy(ifcFile.toPath(), ifcTmp.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            } catch (IOException ex) {
                System.err.println("Failed to copy .ifc file!");
                Logger.getLogger(IfcConvert.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }

            List<String> cmd = new ArrayList<>();
            cmd.add(executable);
            cmd.add(ifcTmp.getAbsolutePath());

            // The file name must contain a dot: "House.ifc" gives "House", while a name with no
            // dot makes lastIndexOf return -1 and substring throw.
            String baseName = ifcFile.getName().substring(0, ifcFile.getName().lastIndexOf("."));
            File outputGltf = new File(outputFolder, baseName + ".gltf");

            // On Linux the output path is passed as a third argument, for example House.glb in the
            // output folder. On Windows no output argument is given and House.gltf is assumed.
            if (lin64) {
                outputGltf = new File(ifcTmp.getParentFile(), baseName + ".glb");
                System.out.println("outputFile = " + outputGltf);
                cmd.add(outputGltf.getAbsolutePath());
            }

            boolean ok = runProcess(cmd.toArray(new String[cmd.size()]), verbose);
            System.out.println("ok = " + ok);
            File[] result = null;
            if (ok) {
                // Windows yields the glTF and then House.json, while Linux yields only the .glb,
                // so index 1 is optional for callers.
                result = (win64) ? new File[2] : new File[1];
                result[0] = outputGltf;

                if (win64) {
                    result[1] = new File(outputFolder, baseName + ".json");
                }
                System.out.println("IFC CONVERTER RESULT FILES: " + Arrays.toString(result));
            }
            return result;
        }
        System.err.println("Failed to convert .ifc file - IfcConverter not found on classpath!");

        return null;
    }

    /**
     * Returns true once the process has been waited for, whatever its exit code. It returns false
     * only when starting it, reading its output or waiting throws.
     */
    private boolean runProcess(String[] cmd, boolean verbose) {
        ProcessBuilder processBuilder = new ProcessBuilder(cmd);

        // Merging stderr into stdout lets one reader drain both streams.
        processBuilder.redirectErrorStream(true);

        try {
            System.out.println("RUN PROCESS WITH CMD: " + Arrays.toString(cmd).replace(',', ' '));
            long start = System.currentTimeMillis();

            Process process = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            // Output is read to the end even when it is not printed, and before waitFor, because a
            // full pipe buffer would stall the child and waitFor would never return.
            while ((line = reader.readLine()) != null) {
                if (verbose) {
                    System.out.println(line);
                }
            }

            int exitCode = process.waitFor();
            System.out.println("Process exited with code : " + exitCode);
            System.out.println("FINISHED IN (ms): " + (System.currentTimeMillis() - start));
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
            Logger.getLogger(IfcConvert.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }

        return true;
    }

    /**
     * Converts a fixed sample file into the working directory with verbose output, and reports
     * success only if the first output exists.
     */
    public static void main(String[] args) {
        IfcConvert converter = new IfcConvert();
        String currentDir = Paths.get(".").toAbsolutePath().normalize().toString();
        System.out.println("currentDir = " + currentDir);

        File ifcFile = new File("/var/tmp/SampleHouse.ifc");
        System.out.println("ifcFile absolute path: " + ifcFile.getAbsolutePath());

        File userDir = new File(System.getProperty("user.dir"));
        System.out.println("userDir = " + userDir);
        File[] result = converter.convert(ifcFile, userDir, true);
        if (result != null) {
            if (result.length > 0 && result[0].exists()) {
                System.out.println("SUCCESSFULLY CONVERTED .ifc FILE: " + result[0]);
            }
        }
    }
}
