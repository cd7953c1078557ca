package no.zenriro.hvrc.utils.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * General utility class containing often used methods to handle file system
 * operations
 */
public final class FileUtils {
	
	/**
	 * Shared buffer size (32768 bytes, 32 KiB) for both buffered streams in copyURLToFile.
	 */
	private static final int BUFFER_SIZE = 32768;
	
    //  Prohibit instantiation
    private FileUtils(){
    }

    /**
     * Only copies by the file references. No file chooser is used.
     * The destination gets the last modified time of the source.
     * If an error occurs while copying, it is reported on the error stream
     * and the method returns normally.
     *
     * @param source
     * @param destination
     * @throws java.io.IOException
     */
    public static void copyFile(File source, File destination) throws IOException  {
        // Errors in the copy are printed and swallowed, so callers such as copy() never see an
        // IOException from here.
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;

        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(destination).getChannel();
            long size = inputChannel.size();
            long position = 0;
            while (position < size) {
                long moved = inputChannel.transferTo(position, size - position, outputChannel);
                if (moved <= 0) {
                    break;
                }
                position += moved;
            }
        } catch (Exception e) {
            System.err.println("FileUtils: Error copying file: " + source.getAbsolutePath() + " to " + destination.getAbsolutePath());
            System.err.println(e.toString());
            e.printStackTrace();
        } finally {
            // Closing the channels also closes the FileInputStream and FileOutputStream they came
            // from.
            try {
                if (inputChannel != null) {
                    inputChannel.close();
                }
                if (outputChannel != null) {
                    outputChannel.close();
                }

                //  Set last modified for destination to be the last modified for the source
                destination.setLastModified(source.lastModified());
            } catch (IOException e) {
                System.err.println(e.toString());
            }
        }
    }

    /**
     * Recursively deletes a directory on the file system.
     *
     * @param dir The file reference of the directory to be removed.
     * @return true if successfully completed without error
     */
    public static boolean deleteDir(File dir) {
        // Stays true unless an exception reaches the outer catch; entries that could not be
        // removed now are scheduled with deleteOnExit and still count as success.
        boolean success = true;
        
        try {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                if (children != null) {
                    File child = null;
                    // Children go first because File.delete fails on a non-empty directory; their
                    // results are not checked.
                    for (int i = 0; i < children.length; i++) {
                        //  Child could have subdirectories, so process children as directories.
                        child = new File(dir, children[i]);
                        deleteDir(child);
                    }
                }

                // The directory is now empty so delete it
                try {
                    if (!dir.delete()) {
                        dir.deleteOnExit();
                    }
                } catch (Exception ex) {
                    System.err.println("FileUtils: Directory not deleted");
                    ex.printStackTrace();
                }
            } else {
                // If it is a file, it can be removed directly.
                try {
                    if (!dir.delete()) {
                        dir.deleteOnExit();
                    }
                } catch (Exception ex) {
                    System.err.println("FileUtils:  File not deleted");
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            System.err.println("FileUtils: Error deleting directory");
            System.err.println(e.toString());
            success = false;
        }

        return success;
    }

    /**
     * Deletes a file and return true if successful.
     * If the file does not exist, just return true.
     * If an error occurs, return false.
     * <p>
     * Nothing happens if file cannot be deleted immediately.
     * It will be set to delete when program exits.
     *
     * @param file
     * @return boolean
     */
    public static boolean delete(File file) {
        boolean success = true;

        // A missing file counts as deleted.
        if (!file.exists()) {
            success = true;
        } else {
            try {
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            } catch (Exception ex) {
                success = false;
                System.err.println("FileUtils: File deletion failed.");
                ex.printStackTrace();
            }
        }

        return success;
    }

    /**
     * Copies contents from URL
     *
     * @param url
     * @param destinationDirectory
     * @return
     * @throws IOException
     */
    public static boolean copyURLToFile(String url, String destinationDirectory) throws IOException {
        File destinationFile = new File(destinationDirectory, url.substring(url.lastIndexOf('/') + 1));
        return FileUtils.copyURLToFile(url, destinationFile);
    }

    /**
     * Copies contents from URL to a local file.
     *
     * @param url
     * @param destinationFile
     * @return
     * @throws IOException
     */
    public static boolean copyURLToFile(String url, File destinationFile) throws IOException {
        FileOutputStream out = null;
        InputStream in = null;
        boolean success = true;

        try {
            // Create a new destination file or open and overwrite an existing one.
            URI uri = new URI(url);
            // URI.toURL throws IllegalArgumentException for a relative URI; that, and any
            // IOException from opening or reading, reach the caller, since only the two syntax
            // exceptions are caught.
            URL source = uri.toURL();			
            source.openConnection();
            in = source.openStream();
            out = new FileOutputStream(destinationFile);
            BufferedInputStream is = new BufferedInputStream(in, BUFFER_SIZE);
            BufferedOutputStream os = new BufferedOutputStream(out, BUFFER_SIZE);

            // Reading one byte at a time is cheap here because both streams are buffered.
            int ch;
            while ((ch = is.read()) != -1) {
                os.write(ch);
            }

            is.close();
            // Closing os flushes up to BUFFER_SIZE buffered bytes to out; the finally block only
            // closes out, so without this the tail of the file would not be written.
            os.close();
        } catch (MalformedURLException ex) {
            System.err.println(ex.toString());
            success = false;
        } catch (URISyntaxException ex) {
            System.getLogger(FileUtils.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
            success = false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return success;
    }

    /**
     * Get all directories under <code>dir</code> Don't get files or hidden
     * directories
     *
     * @param dir
     * @return
     */
    public static File[] getDirectories(File dir) {
        // listFiles returns null when dir is not a directory or cannot be read.
        File[] files = dir.listFiles();
        File[] dirs = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // A leading '.' counts as hidden on every platform; the OS hidden flag is not
                // consulted.
                return (!f.getName().startsWith(".") && f.isDirectory());
            }
        });
        return dirs;
    }
    
    /**
     * Retrieves the time stamp of the most recently modified 
     * directory entry for being a file or directory.
     * @param dir
     * @return time stamp
     * @throws IOException
     */
    public static long mostRecentlyModified(File dir) throws IOException {
        // Starts from the directory's own time, so an empty directory returns its own timestamp.
        long thisLast = dir.lastModified();
        long fileLast = 0;
        // listFiles returns null for anything that is not a listable directory; then only its
        // own timestamp counts.
        File[] files = dir.listFiles();
        if (files == null) {
            return thisLast;
        }

        for (int i = 0; i < files.length; i++) {
            fileLast = files[i].lastModified();

            if (files[i].isDirectory()) {
                // For a subdirectory the recursive result already includes its own timestamp, so
                // it replaces the one just read.
                fileLast = mostRecentlyModified(files[i]);
            }
            if (fileLast > thisLast) {
                thisLast = fileLast;
            }
            files[i] = null;
        }

        return thisLast;
    }

    /**
     * Copies file entries of srcLoc to dstLoc. If srcLoc is a directory, dstLoc
     * will be made into a directory and the same directory structure and date/time 
     * stamp will be recreated.<br>
     * The dstLoc file must be writable, otherwise an exception will be thrown.
     * <p>
     * 
     * @param srcLoc
     * @param dstLoc
     * @throws IOException
     */
    public static void copy(File srcLoc, File dstLoc) throws IOException {
        //  If it is a directory
        if (srcLoc.isDirectory()) {
            //  Create the destination directory if it doesn't
            if(!dstLoc.exists()){
                dstLoc.mkdirs();
            }
            // Also fails when mkdirs could not create the directory, since canWrite is false for a
            // path that does not exist.
            if(!dstLoc.canWrite()){
                throw new IOException("Cannot write to " + dstLoc.getAbsolutePath());
            }
            //  Then call this recursively to populate it
            File[] files = srcLoc.listFiles();
            if (files == null) {
                throw new IOException("Cannot read " + srcLoc.getAbsolutePath());
            }
            for (int i = 0; i < files.length; i++) {
                // Each entry keeps its name under dstLoc; files are copied by copyFile, which
                // reports errors without throwing.
                FileUtils.copy(files[i], new File(dstLoc, files[i].getName()));
            }
            //  If not a directory, just copy the single file normally
        } else {
            FileUtils.copyFile(srcLoc, dstLoc);
        }
    }

    /**
     * Given a file reference, return the file extension, if any. 
     * Returns the lower case of the file name after the period as the extension.
     * Returns an empty string if it does not have an extension.
     * 
     * @param file
     * @return
     */
    public static String getExtension(File file) {
        String ext = "";
        String s = file.getName();
        int i = s.lastIndexOf('.');

        // i > 0 skips names that only start with a dot (".profile" gives ""), and the upper bound
        // skips a trailing dot ("name." gives ""). "Photo.JPG" gives "jpg".
        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }
    
    /**
     * Checks whether the space needed by the content of the given File is larger
     * than the given size. If the File is a single file, its file size is used.
     * If the File is a directory, its content is summed up until the size is exceeded.
     * 
     * @param file
     * @param fileSize
     * @return true if the content is larger than fileSize
     */
    public static boolean isLargerThan(File file, long fileSize) {
        long size = 0;
        
        Deque<File> stack = new ArrayDeque<>();
        // An explicit stack instead of recursion; the walk stops as soon as the running total
        // passes the limit.
        stack.push(file);
        
        while(stack.size()>0){
            File f = stack.pop();
            if(f.isDirectory()){
                File[] children = f.listFiles();
                if (children != null) {
                    List<File> fl = Arrays.asList(children);
                    stack.addAll(fl);
                }
            }else{
                size += f.length();
                // Strictly greater: a total equal to fileSize returns false. With a limit of 100
                // and files of 60 and 50 bytes, true is returned after the second file.
                if(size>fileSize){
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Safely returns the relative path from the base directory to the specified file form using
     * the path separator of the running OS. The path also does not contain the prefix file separator.
     * 
     * @param baseDir The base directory of which the relative path is based.
     * @param file The file for which the relative path is needed.
     * @return The relative path to the file. An empty string if the baseDir and file are the same.
     *         returns null if file is not a child of baseDir.
     */
    public static String getRelativePath(File baseDir, File file) {
        // File.equals compares paths as written, not canonical paths, so both arguments must use
        // the same form (both absolute or both relative).
        if (baseDir.equals(file)) {
            return "";
        } else {
            File parent = file.getParentFile();
            if (parent == null) {
                return null;
            } else {
                String relPath = getRelativePath(baseDir, parent);
                if (relPath == null) {
                    return null;
                } else {
                    // Built from the top down: base "/data" and file "/data/x/y.txt" give "x" +
                    // separator + "y.txt".
                    return relPath + (relPath.isEmpty() ? "" : File.separator) + file.getName();
                }
            }
        }
    }
    
    /**
     * Check if parent is indeed the parent of child at sometime upward in the 
     * path. That is not necessarily just immediate.
     * @param parent
     * @param child
     * @return boolean
     */
    public static boolean isParentOfChild(File parent, File child){
        if(parent==null){
            return false;
        }
        
        if(!parent.exists()){
            return false;
        }
        
        // A path is not its own parent. Both files must exist for a true result.
        if(parent.equals(child)){
            return false;
        }
        
        if(child==null){
            return false;
        }
        
        if(!child.exists()){
            return false;
        }
        
        File checkChild = child;
        // Walks up the path as written; no canonicalisation, so ".." or symbolic links are not
        // resolved.
        while(checkChild!=null){
            if(parent.equals(checkChild)){
                return true;
            }
            checkChild = checkChild.getParentFile();
        }
        return (false);
    }
    
    /**
     * Check if parent would be the parent of child at sometime upward in the 
     * path. That is not necessarily just immediate. This does not check if
     * the parent and child file references exist.
     * 
     * @param parent
     * @param child
     * @return boolean
     */
    public static boolean wouldBeParentOfChild(File parent, File child){
        if(parent==null){
            return false;
        }
        
        // Same rules as isParentOfChild, without the existence checks.
        if(parent.equals(child)){
            return false;
        }
        
        if(child==null){
            return false;
        }
        
        File checkChild = child;
        while(checkChild!=null){
            if(parent.equals(checkChild)){
                return true;
            }
            checkChild = checkChild.getParentFile();
        }
        return (false);
    }
    
    /**
     * Given a file name and a new extension, will change the file name extension
     * and return a new File reference. No physical file name is actually change.
     * If the new extension is an empty string, then just return the current
     * file name trimmed of any existing extension.
     * Example:
     *         new File("C:\test.txt) , "dat"  -> test.dat
     *         new File("C:\test.txt) , ".dat"  -> test.dat
     *         new File("C:\test.txt) , "de" -> test.de
     *         new File("C:\temp.txt) , "" -> temp
     *         new File("C:\test.mixed.txt) , "dat" -> test.mixed.dat
     *         new File("C:\test) , "dat" -> test.dat
     * @param file
     * @param newExt
     * @return File
     */
    public static File toNewExtension(File file, String newExt) {
        return new File(FileUtils.toNewExtension(file.getPath(), newExt));
    }
    
    /**
     * Append the new extension to the existing file if does not exist already
     * @param file
     * @param ext
     * @return File reference
     */
    public static File appendExtensionIfNotExist(File file, String ext){
        File outFile = file;
        String extension = ext;
        
        // A leading dot on ext is dropped before comparing.
        if(extension.startsWith(".")){
            extension = extension.substring(1);
        }
        
        // Case-insensitive: "a.TXT" with "txt" is returned unchanged, while "a.txt" with "dat"
        // becomes "a.txt.dat".
        if(!extension.equalsIgnoreCase(FileUtils.getExtension(file))){
            outFile = new File(file.getPath() + "." + extension);
        }
        
        return(outFile);
    }

    /**
     * Given a file name and a new extension, will change the file name extension returning 
     * a new String.<pre> 
     *     temp.txt , "dat"  -> temp.dat
     *     temp.txt , ".dat"  -> temp.dat
     *     temp.txt , "de" -> temp.de
     *     temp.txt , "" -> temp
     *     temp.mixed.txt , "dat" -> temp.mixed.dat
     * </pre>
     *
     * @param fileName
     * @param newExt
     * @return
     */
    public static String toNewExtension(String fileName, String newExt) {
        String name = new File(fileName).getName();
        // Only a dot in the last name component is treated as an extension, so "dir.v2/readme"
        // keeps its directory part intact.
        if (getName(fileName).contains(".")) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }

        if (!newExt.isEmpty()) {
            if (newExt.startsWith(".")) {
                fileName = fileName + newExt;
            } else {
                fileName = fileName + "." + newExt;
            }
        }

        return (fileName);
    }
    
    /**
     * Given a file name, returns its name without the extension,
     * if the file name has an extension.
     * 
     * @param filePath
     * @return fileName
     */
    public static String removeExt(String filePath){
        // Uses the last dot anywhere in the string, including directory parts of a path.
        if(filePath.contains(".")){
            return(filePath.substring(0, filePath.lastIndexOf(".")));
        }else{
            return(filePath);
        }
    }

    /**
     * If the file is named 'file.txt', then return 'txt'
     * If there is no extension, returns an empty String.
     * Does not change the case of the extension
     * <p> i.e. If the file is named ' file.TXT', then return 'TXT' 
     * @param f file
     * @return extension
     */
    public static String getExtensionKeepCase(File f) {
        return(FileUtils.getExtensionKeepCase(f.getName()));
    }
    
    /**
     * If the file is named 'file.txt', then return 'txt'
     * If there is no extension, returns an empty String.
     * Does not change the case of the extension
     * <p> i.e. If the file is named ' file.TXT', then return 'TXT' 
     * @param fileName file name
     * @return extension
     */
    public static String getExtensionKeepCase(String fileName) {
        String ext = "";
        // Unlike getExtension, a leading dot counts: ".profile" gives "profile".
        if(fileName.contains(".")){
            ext = fileName.substring(fileName.lastIndexOf(".") + 1);
        }
        return (ext);
    }

    /**
     * Returns the name of the file for a path, whether it is for a file or a directory:
     * the part after the last forward or backward slash (/ or \).
     * <pre>
     *  e.g. if path "/Users/user1/hvrctool",  returns "hvrctool"
     * </pre> 
     * <p> If there is no path separator (forward or back slash),  returns the path as is.
     * 
     * @param path
     * @return name
     */
    public static String getName(String path) {
        // Both separators are recognised on every OS. A trailing separator gives "": "/a/b/"
        // returns "".
        int index = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
        return ((index < 0) ? path : path.substring(index + 1));
    }
    
    /**
     * Returns the file base name without the extension if present.
     * @param file
     * @return baseName
     */
    public static String getBaseName(File file){
        return(FileUtils.getBaseName(file.getName()));
    }
    
    /**
     * Returns the file base name without the extension if present.
     * @param path
     * @return baseName
     */
    public static String getBaseName(String path) {
        String fileName = FileUtils.getName(path);
        int extSep = fileName.lastIndexOf('.');
        // extSep > 0 keeps dot-files whole (".profile" stays ".profile"); only the last extension
        // goes: "archive.tar.gz" gives "archive.tar".
        if(extSep > 0){
            fileName = fileName.substring(0,extSep);
        }
        return(fileName);
    }

    /**
     * Given a fully qualified path to a file or directory,
     * return the containing directory.
     * Path must have a file separator in it somewhere.
     * <pre>
     *  e.g. if path "/Users/user1/hvrctool/",  returns  "/Users/user1/"
     * </pre>
     * @param path
     * @return The parent directory of the path
     */
    public static String getParent(String path) {
        // Remove any trailing path separator
        if (path.endsWith("/") || path.endsWith("\\")) {
            // Only one trailing separator is removed.
            path = path.substring(0, path.length() - 1);
        }
        //  Now find the path separator
        int index = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
        // Keeps the separator. With no separator, index is -1 and "" is returned.
        return (path.substring(0, index + 1));
    }
    
    /**
     * Return a local file reference for the given URL.
     * If it cannot be converted, return null instead. 
     * @param url
     * @return localFile
     */
    public static File toFile(URL url){
        File localFile = null;
        try {        
            // new File(URI) accepts only absolute, hierarchical "file:" URIs and throws
            // IllegalArgumentException otherwise, which gives null here.
            localFile = new File(url.toURI());
        } catch (IllegalArgumentException ex) {
            localFile = null;
        } catch (URISyntaxException ex) {            
            // Fallback for URLs that are not valid URIs; percent-escapes in the path are kept as
            // they are.
            localFile = new File(url.getPath());
        }
        
        if(localFile!=null){
            if(!localFile.exists()){
                localFile = null;
            }
        }
        
        return(localFile);
    }

    /**
     * Saves the contents of the input stream into a file with the given oFile name.
     * The input stream is closed afterwards.
     * 
     * @param in
     * @param oFile
     * @return boolean
     */
    public static boolean saveInputStreamToFile(InputStream in, File oFile) {
        // On this path in is left open.
        if (in == null || oFile == null) {
            return false;
        }

        boolean success = true;
        FileOutputStream fout = null;

        try {
            fout = new FileOutputStream(oFile);
            // Copies in 16384-byte (16 KiB) chunks.
            byte[] buf = new byte[16384];
            int bytesRead = -1;

            while ((bytesRead = in.read(buf)) != -1) {
                fout.write(buf, 0, bytesRead);
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(FileUtils.class.getName()).log(Level.SEVERE, null, ex);
            success = false;
        } catch (IOException ex) {
            Logger.getLogger(FileUtils.class.getName()).log(Level.SEVERE, null, ex);
            success = false;
        } finally {
            try {
                // in is closed even when writing failed, as the method comment promises.
                in.close();
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(FileUtils.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
        return (success);
    }
    
    /**
     * Get an unordered list of all the files in a given directory and all of its sub-directories.
     * @param directory
     * @return a list of all the files
     * <pre>
     * Example:
     *  File file = new File("input");
     *   currentFiles = FileUtils.getAllFiles(file);        
     * </pre>
     */        
    public static List<File> getAllFiles(File directory) {
       return getAllFiles(directory, new ArrayList<File>());
    }

    /**
     * recursive method to scan all sub directories.
     */
    private static List<File> getAllFiles(File file, List<File> files) {
       // The starting entry and every subdirectory are added too, not only files, in pre-order.
       files.add(file);
       if (file.isDirectory()) {
          File[] list = file.listFiles();
          // An unreadable directory stays in the list but is not descended into.
          if (list == null) {
             return files;
          }
          for (File child : list) {
             getAllFiles(child, files);
          }
       }
       return files;
    }    
    
    /**
     * Returns the first file, searching recursively, that is accepted by the filter,
     * or null if there is none.
     */
    public static File findFile(File directory, CustomFilter filter){
        
        // Only regular files are passed to the filter; directories are never tested themselves.
        if(directory.isFile() && filter.accept(directory)){
            return(directory);
        }
        
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                // Depth-first, in whatever order listFiles returns; the first match found wins.
                for (File file : files) {
                    File subFile = null;
                    if ((subFile = findFile(file, filter)) != null) {
                        return(subFile);
                    }
                }
            }
        }
        return null;
    }
}
