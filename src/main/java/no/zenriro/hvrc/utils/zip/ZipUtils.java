package no.zenriro.hvrc.utils.zip;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /** Creates a Zip file with the entire content of a given folder.
     * @param folder
     * @param zipFile
     * @throws IOException if the archive cannot be written
     */
    public static void zipFolder(File folder, File zipFile) throws IOException {
        zipFolder(folder, zipFile, null);
    }

    /** Creates a Zip file with the entire content of a given folder.
     * @param folder
     * @param zipFile
     * @throws IOException if the archive cannot be written
     */
    public static void zipFolder(File folder, File zipFile, FileFilter filter) throws IOException {
        // A missing folder is only printed and no archive is made; errors while writing are thrown.
        if (!folder.isDirectory()) {
            System.err.println("FileUtil.zipFolder ERROR: folder don't exist " + folder);
            return;
        }
        try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile))) {
            addFolderToZip(folder, zipOut, folder, filter);
        }
    }

    /** Add the content of a folder and sub folders to a Zip file.
     * @param folder 
     * @param zipOut 
     * @param baseFolder
     * @param filter optional, filter to be used to search for files in subfolder, can be null;
     * @throws IOException 
     */

    public static void addFolderToZip(File folder, ZipOutputStream zipOut, File baseFolder, FileFilter filter) throws IOException {
        for (File file : folder.listFiles()) {
            // The filter also applies to directories; rejecting one skips its whole subtree.
            if (filter == null || filter.accept(file)) {
                if (file.isDirectory()) {
                    addFolderToZip(file, zipOut, baseFolder, filter);
                } else {
                    String path = file.getAbsolutePath();
                    // Strips the base path and its separator, then turns backslashes into "/". For
                    // example, base C:\a and file C:\a\b\c.txt give "b/c.txt".
                    path = path.substring(baseFolder.getAbsolutePath().length() + 1);
                    addFileToZip(zipOut, file, path.replaceAll("\\\\", "/"));
                }
            }
        }

    }

    /** Add a file (File object) to a Zip File (ZipOutPutStream) 
     * @param zipOut
     * @param fileToAdd
     * @param nameInZipFile 
     * @throws IOException 
     */

    public static void addFileToZip(ZipOutputStream zipOut, File fileToAdd, String nameInZipFile)
	    throws IOException {
        try (FileInputStream fileIn = new FileInputStream(fileToAdd)) {
            addStreamToZip(zipOut, fileIn, nameInZipFile);
        }
    }

    /** Add an input stream to a Zip File (ZipOutPutStream) and close the stream
     * @param zipOut
     * @param inputStream
     * @param nameInZipFile 
     * @throws IOException 
     */

    public static void addStreamToZip(ZipOutputStream zipOut, InputStream inputStream,
	    String nameInZipFile) throws IOException {

        // The entry is closed and the input stream is closed, but zipOut stays open for further
        // entries.
        zipOut.putNextEntry(new ZipEntry(nameInZipFile));
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
            zipOut.write(buffer, 0, length);
        }
        zipOut.closeEntry();
        inputStream.close();
    }
}
