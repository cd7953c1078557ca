package no.zenriro.hvrc.utils.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A helper class to create and extract files from zip archives.
 * 
 */
public class ZipHelper {

    /**
     * zipFile holds the last archive written, or the one opened by a successful extractFile; it
     * stays null until then. zos is replaced by each make call, so one instance builds one archive
     * at a time.
     */
    private File zipFile = null;
    private ZipOutputStream zos;

    /**
     * Default constructor
     */
    public ZipHelper() {
        super();
    }

    /**
     * Make a zip file of all files in a given directory.
     * 
     * @param dirName
     *            the directory to zip
     * @throws FileNotFoundException
     * @throws IOException
     */
    public ZipHelper(String dirName) throws FileNotFoundException, IOException {
        // An empty parentName makes the archive path begin with the separator, e.g. "/data.zip"
        // for a directory named data.
        this(dirName, "");
    }

    /** 
     * Make a zip file of all files in a given directory.
     * 
     * @param dirName
     *            the directory to zip
     * @throws FileNotFoundException
     * @throws IOException
     */
    public ZipHelper(String dirName, String parentName) throws FileNotFoundException, IOException {
        File dir = new File(dirName);
        makeZipOfDirectory(dir, parentName, true);
    }

    /** 
     * Make a zip file of all files in a given directory.
     * 
     * @param dir
     *            the directory to zip
     * @throws FileNotFoundException
     * @throws IOException
     */
    public ZipHelper(File dir, String parentName) throws FileNotFoundException, IOException {
        makeZipOfDirectory(dir, parentName, true);
    }

    /**
     * Make a zip file of all files in a given directory.
     * 
     * @param dir
     *            the directory to zip
     * @param recurse
     * @throws FileNotFoundException
     * @throws IOException
     */
    public ZipHelper(File dir, String parentName, boolean recurse) throws FileNotFoundException,
	    IOException {
        makeZipOfDirectory(dir, parentName, recurse);

    }

    /**
     * Zips an array of files into a zip file specified by zipName.
     * 
     * @param files
     * @param zipName
     * @throws FileNotFoundException
     * @throws IOException
     */
    public ZipHelper(File[] files, String zipName) throws FileNotFoundException, IOException {
        makeZipOfFiles(files, zipName);
    }

    /**
     * @param files
     *            the files to put in the zip
     * @param zipname
     *            the name of the zip to make; ".zip" is appended if missing
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void makeZipOfFiles(File[] files, String zipname) throws FileNotFoundException, IOException {
        if (!zipname.endsWith(".zip"))
            zipname += ".zip";

        FileOutputStream fos = new FileOutputStream(zipname);

        zos = new ZipOutputStream(fos);

        // Only a missing input file closes the stream before rethrowing. zipFile is set only once
        // all entries are written.
        try {
            for (int i = 0; i < files.length; i++) {
                addZipEntry(files[i], files[i].getName());
            }
        } catch (FileNotFoundException fnfe) {
            zos.close();
            throw fnfe;
        }
        zos.close();
        zipFile = new File(zipname);
    }

    /**
     * Make a zip file of all files in a given directory.
     * 
     * @param dir
     *            the directory to zip
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void makeZipOfDirectory(File dir, String parentName) throws FileNotFoundException, IOException {
        makeZipOfDirectory(dir, parentName, true);
    }

    public void makeZipOfDirectory(File dir, String parentName, boolean recurse)
	    throws FileNotFoundException, IOException {
        // For example, parentName "out" and directory "logs" give "out/logs.zip".
        String zipFileName = parentName + File.separator + dir.getName() + ".zip";
        makeZipOfDirectory_(dir, zipFileName, recurse);
    }

    public void makeZipOfDirectory_(File dir, String zipFileName, boolean recurse)
	    throws FileNotFoundException, IOException {
        if (!dir.isDirectory()) {
            throw new IOException("Not a directory.");
        }
        FileOutputStream fos = new FileOutputStream(zipFileName);

        zos = new ZipOutputStream(fos);

        // With recurse the directory's own name prefixes every entry ("logs/a.txt"). Without it,
        // each child starts at the archive root ("a.txt"), but subdirectories are still walked in
        // full.
        if (recurse) {
            recurseFiles(dir, "");
        } else {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    recurseFiles(files[i], "");
                }
            }
        }
        zos.close();
        zipFile = new File(zipFileName);
    }

    /**
     * Recurse down a directory structure creating the zip file
     * 
     * @param currentFile
     * @param path
     * @throws IOException
     * @throws FileNotFoundException
     */
    private void recurseFiles(File currentFile, String path) throws IOException,
	    FileNotFoundException {
        // Each level adds its directory name plus "/" to path, so entry names use "/" on every
        // platform. list() returns null for unreadable directories, which are then skipped.
        if (currentFile.isDirectory()) {
            String[] children = currentFile.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    String name = currentFile.getName();
                    recurseFiles(new File(currentFile, children[i]), path + name + "/");
                }
            }
        } else {

            addZipEntry(currentFile, path + currentFile.getName());
        }
    }

    /**
     * Adds a file to the zip file
     * 
     * @param file
     * @param filePath
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void addZipEntry(File file, String filePath) throws FileNotFoundException, IOException {
        byte[] buf = new byte[32 * 1024];
        int len;

        ZipEntry entry = new ZipEntry(filePath);

        FileInputStream fis = new FileInputStream(file);

        BufferedInputStream in = new BufferedInputStream(fis);

        try {
            // The entry must be opened before any bytes are written to it. closeEntry runs only
            // after the whole file has been copied.
            zos.putNextEntry(entry);
            while ((len = in.read(buf)) >= 0) {
                zos.write(buf, 0, len);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            in.close();
            throw ioe;
        }
        in.close();
        zos.closeEntry();
    }

    /**
     * Returns the InputStream of an entry in the ZIP file, or null
     * if not found or if there was an error opening the file.
     * 
     * @param zipFile
     * @param entry the entry in the zip to extract
     * @return the inStream
     */
    public InputStream extractFile(File zipFile, String entry) {
    	// Returns null when either argument is null, the file is missing, the entry is absent, or
    	// opening fails. The returned stream reads from the open ZipFile.
    	BufferedInputStream bis = null;
        if (zipFile != null && entry != null) {
            if (zipFile.exists()) {
                try {
                    ZipFile zpf = new ZipFile(zipFile);
                    ZipEntry ze = zpf.getEntry(entry);
                    if (ze != null) {
                    	bis = new BufferedInputStream(zpf.getInputStream(ze)); 
                        this.zipFile = zipFile;
                    } 	
                } catch (Exception z) {
                    z.printStackTrace();
                }
            }
        }
        return bis;
    }

    /**
     * Copy an inputstream to an outputstream
     * 
     * @param in
     * @param out
     * @throws IOException
     */
    private final static void copyInputStream(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed on return, so callers must not reuse them.
        byte[] buffer = new byte[1024];
        int len;

        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }

        in.close();
        out.close();

    }

    /**
     * Unzips a ZIP file
     * 
     * @param filename the file to unzip
     * @param destinationDirectory if this is null the content is unzipped to the
     *            system temp directory and deleted upon exit.
     * @return the root directory of the unzipped content, or null on failure
     */
    public static File unzip(File filename, File destinationDirectory) {
        ZipFile zipFile;
        ZipEntry entry;
        Enumeration entries;
        File file = null;
        File rootDirectory = null;
        File tempDirectory = null;
        InputStream is;
        BufferedOutputStream bos;

        if (filename.isDirectory()) {
            System.err.println("ZipHelper: unzip() File passed is a directory");
            return null;
        }

        // if no directory is supplied, unzip to the system temp directory
        if (destinationDirectory == null) {
            tempDirectory = new File(System.getProperty("java.io.tmpdir"));
        } else {
            if (!destinationDirectory.isDirectory()) {
                // if directory supplied does not exist then
                System.err.println("ZipHelper: unzip() Directory passed does not exist");
                return null;
            }
            tempDirectory = destinationDirectory;
            rootDirectory = destinationDirectory;
        }

        try {
            zipFile = new ZipFile(filename);

            entries = zipFile.entries();

            // The trailing separator stops a sibling such as "/tmp/outX" from matching a target of
            // "/tmp/out" in the prefix check below.
            String targetRoot = tempDirectory.getCanonicalPath() + File.separator;

            while (entries.hasMoreElements()) {
                entry = (ZipEntry) entries.nextElement();

                String entryName = entry.getName();

                if (entryName != null) {
                    file = new File(tempDirectory.getAbsolutePath() + File.separator + entryName);

                    // skip entries that would be written outside the target directory
                    if (!file.getCanonicalPath().startsWith(targetRoot)) {
                        continue;
                    }

                    if (entry.isDirectory()) {
                        file.mkdir();
                        // If the archive has no directory entries and no destination was given,
                        // rootDirectory stays null even when extraction succeeds.
                        if (rootDirectory == null) {
                            rootDirectory = file;
                        }
                    } else {
                        File parentFile = file.getParentFile();
                        // Archives may list files without a preceding entry for their directory,
                        // so parents are created on demand.
                        if (!parentFile.exists()) {
                            parentFile.mkdirs();
                        }
                        is = zipFile.getInputStream(entry);
                        // Use buffered stream
                        bos = new BufferedOutputStream(new FileOutputStream(file));

                        copyInputStream(is, bos);
                    }
                    if (destinationDirectory == null) {
                        file.deleteOnExit();
                    }
                }
            }
            zipFile.close();

            return rootDirectory;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the last archive written or opened, or null if none.
     */
    public File getFile() {
        return zipFile;
    }

}
