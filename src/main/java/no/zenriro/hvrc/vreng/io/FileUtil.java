package no.zenriro.hvrc.vreng.io;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;

import javax.swing.JOptionPane;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.vreng.VREngineI18N;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

/**
 * Static file utilities.
 */
public class FileUtil {

    /**
     * Copies source file, ensuring that any subfolders are present.
     *
     * @param sourceFile
     *            the source, must be a file
     * @param targetFile
     *            the target file, or a directory to copy into
     * @return true if success
     */
    public static boolean copyFile(File sourceFile, File targetFile) {
        // Copies sourceFile into targetFile, or into a file of the same name inside it when it is
        // a directory. Missing parent folders are created and an existing target is overwritten.
        FileChannel sourceChannel = null;
        FileChannel targetChannel = null;
        try {
            // If the targetFile is a directory, append the sourceFile name.
            if (targetFile.isDirectory()) {
                // Only a directory that already exists counts here. A path that does not exist yet
                // is taken as the target file itself.
                targetFile = new File(targetFile, sourceFile.getName());
            }

            // Ensure that the target file path exists in case there are
            // missing folders
            final File parentFile = targetFile.getParentFile();
            if (parentFile != null) {
                // The result of mkdirs is ignored. If the folders could not be made, opening the
                // output stream fails and false is returned.
                parentFile.mkdirs();
            }

            // Create the output file. Does nothing if the file exists.
            targetFile.createNewFile();

            // Copy the file.
            sourceChannel = new FileInputStream(sourceFile).getChannel();
            // FileOutputStream truncates an existing target, so no old bytes are left past the new
            // length.
            targetChannel = new FileOutputStream(targetFile).getChannel();

            // Caps each transfer at 64 MB - 32 kB, which is 67,108,864 - 32,768 = 67,076,096 bytes
            // per call.
            int maxTransferSize = 64 * 1024 * 1024 - 32 * 1024; // 64 MB - 32
            // kB
            for (long pos = 0, n = sourceChannel.size(); pos < n;) {
                // transferTo may move fewer bytes than asked, so pos advances by the count it
                // returns until the whole source size is copied.
                long pos2 = sourceChannel.transferTo(pos, maxTransferSize, targetChannel);
                pos += pos2;
            }
            // The finally block still runs after this return. It closes both channels and copies
            // the source's last-modified time to the target, whether or not the copy succeeded.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each channel is closed on its own, so a failure closing one does not skip the other.
            if (sourceChannel != null) {
                try {
                    sourceChannel.close();
                } catch (final IOException e) {
                    // ignore
                }
            }
            if (targetChannel != null) {
                try {
                    targetChannel.close();
                } catch (final IOException e) {
                    // ignore
                }
            }

            // Sync last modified time.
            targetFile.setLastModified(sourceFile.lastModified());
        }

        // Reached only after an IOException, which has already been printed.
        return false;
    }

    /**
     * Opens file with default application. Does nothing if the file is null.
     *
     * @param file
     *            the file
     * @param parent
     *            parent frame
     */
    public static void openWithDefaultApp(File file, Frame parent) {
        // Uses the absolute path, so the error dialog shows the full path.
        if (file != null) {
            openWithDefaultApp(file.getAbsolutePath(), parent);
        }
    }

    /**
     * Opens file with default application. A message dialog is shown if the
     * document can't be opened.
     *
     * @param filename
     *            the path to the file
     * @param parent
     *            parent frame
     */
    public static void openWithDefaultApp(String filename, Frame parent) {
        try {
            // Only IOException is caught here. Other exceptions thrown by Desktop reach the
            // caller.
            Desktop.getDesktop().open(new File(filename));
        } catch (IOException e) {
            System.err.println("openWithDefaultApp failed: " + filename);
            e.printStackTrace();
            JOptionPane.showMessageDialog(parent,
                    VREngineI18N.get("Failed_to_open_document") + " " + filename,
                    VREngineI18N.get("Open_Failed"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Opens url with default application. A message dialog is shown if the
     * document can't be opened.
     *
     * @param url
     *            the document to open
     * @param parent
     *            the parent frame
     */
    public static void openWithDefaultApp(URL url, Frame parent) {
        try {
            // The URL content is copied to a temporary file named from the URL path. Any failure,
            // including opening the stream, ends in the error dialog.
            try (InputStream is = url.openStream()) {
                openWithDefaultApp(is, new RelativePath(url.getPath(),
                        FileType.UNKNOWN).getName(), parent);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parent,
                    VREngineI18N.get("Failed_to_open_document") + " " + url,
                    VREngineI18N.get("Open_Failed"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Opens input stream with default application.
     *
     * @param is
     *            the input stream
     * @param filename
     *            the filename
     * @param parent
     *            parent frame
     */
    public static void openWithDefaultApp(InputStream is, String filename,
            Frame parent) {
        try {
            // File.createTempFile needs a prefix of at least three characters, so a shorter name
            // is padded. The suffix keeps the extension's case.
            String prefix = FileUtils.removeExt(filename);
            while (prefix.length() < 3) {
                prefix += "_";
            }
            final File file = File.createTempFile(prefix, "."
                    + FileUtils.getExtensionKeepCase(filename));
            // The temporary file stays until the JVM exits, so the external application can still
            // read it.
            file.deleteOnExit();
            // Closed before opening, so all buffered bytes are on disk when the application reads
            // the file.
            try (OutputStream out = new BufferedOutputStream(
                    new FileOutputStream(file))) {
                int read = -1;
                byte[] buf = new byte[16384];
                while ((read = is.read(buf)) != -1) {
                    out.write(buf, 0, read);
                }
            }
            openWithDefaultApp(file, parent);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parent,
                    VREngineI18N.get("Failed_to_open_document") + " " + filename,
                    VREngineI18N.get("Open_Failed"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
