package no.zenriro.hvrc.utils.j3d.ogreexport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MeshToXml {

    public static void main(String[] args) {
        try {
            for (File file : new File("C:\\vrdev\\jme3_projects\\BasicGame2\\assets\\Models\\ground")
                    .listFiles()) {
                if (file.getName().toLowerCase().endsWith(".mesh")) {
                    File xmlFile = new File(file.getAbsolutePath() + ".xml");
                    if (!xmlFile.exists()) {
                        convertFile(file);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.exit(0);
    }
    
private static String exePath = "C:\\OgreCommandLineTools\\OgreXMLConverter.exe";
private static void convertFile(File file) throws Exception {
                            List<String> commands = new ArrayList<String>();
                            commands.add(exePath);
                            commands.add("-q");
                            commands.add(file.getName());
                            ProcessBuilder pb = new ProcessBuilder(commands);
                            pb.directory(file.getParentFile());
                            pb.redirectErrorStream(true);
                            Process process = pb.start();

                            // Consume the output stream in another thread, so the process does not
                            // block if the output buffer of the underlying OS is full
                            Thread t = new Thread(new ProcessStreamConsumer(process, System.out), "ProcessBuilderInputStreamConsumer");
                            t.setDaemon(true);
                            t.start();
                            int exitCode = process.waitFor();
                            System.out.println("convertFile " + file + " returned " + exitCode);
    }

    static class ProcessStreamConsumer implements Runnable {

        private final Process process;
        private final PrintStream out;

        ProcessStreamConsumer(Process process, PrintStream out) {
            this.process = process;
            this.out = out;
        }

        @Override
        public void run() {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = reader.readLine();
                while (line != null) {
                    if (out != null) {
                        out.println(line);
                    }
                    line = reader.readLine();
                }
            } catch (IOException ex) {
                Logger.getLogger(MeshToXml.class.getName()).log(Level.SEVERE, null, ex);
            }
                finally {
                try{reader.close();}catch(Exception ex){ex.printStackTrace();}
            }
        }
    }
}
