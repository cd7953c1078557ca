package no.zenriro.hvrc.vred.exec;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for running Java code as a separate process
 */
public class ExecJava {
    /**
     * Run Java code.
     *
     * @param jvmArgs     JVM command line arguments
     * @param aClass      main class
     * @param programArgs program command line arguments
     * @return process handle
     * @throws java.io.IOException
     * @throws InterruptedException
     */
    public static Process forkJava(final String[] jvmArgs, final Class aClass, final String... programArgs) throws IOException,
            InterruptedException {
        // The child process uses this process's Java installation and classpath, so aClass can be
        // found there.
        final String javahome = System.getProperty("java.home");
        final String javaBin = javahome + File.separator + "bin" + File.separator + "java";
        final String classpath = System.getProperty("java.class.path");

        // The extra 4 slots hold the java binary, the library path option, "-cp" and the
        // classpath.
        final List<String> pbargs = new ArrayList<>(4 + jvmArgs.length);
        pbargs.add(javaBin);
        pbargs.add("-Djava.library.path=" + System.getProperty("java.library.path")); // useful for setting native library path
        pbargs.add("-cp");
        pbargs.add(classpath);
        // JVM options must come before the main class name; everything after it goes to the
        // program's main method.
        pbargs.addAll(Arrays.asList(jvmArgs));
        pbargs.add(aClass.getName());
        pbargs.addAll(Arrays.asList(programArgs));

        final ProcessBuilder builder = new ProcessBuilder(pbargs);
        builder.redirectErrorStream(true); // redirect system error stream to system out stream
        final Process process = builder.start();

        // The merged output must be drained, or the child can block once its pipe buffer fills.
        // The thread is a daemon so it does not keep this JVM alive.
        final ProcessStreamConsumer processStreamConsumer = new ProcessStreamConsumer(process, System.out); // write process output to system out
        final Thread thread = new Thread(processStreamConsumer, "ProcessBuilderInputStreamConsumer");
        thread.setDaemon(true);
        thread.start();

        return process;
    }

    /**
     * Runs with a 512 MB heap limit. Any failure is printed and null is returned, so callers must
     * check for null.
     */
    public static Process runJava(final Class aClass, final String... programArgs) {
        try {
            final String[] jvmArgs = new String[]{"-Xmx512m"};
            return forkJava(jvmArgs, aClass, programArgs);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null entries are skipped. A close that throws is logged, and the remaining ones are still
     * closed.
     */
    public static void close(final Closeable... closeables) {
        for (final Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (final Exception e) {
                    Logger.getLogger(ExecJava.class.getName()).log(Level.WARNING, "Couldn't close Closeable", e);
                }
            }
        }
    }
}
