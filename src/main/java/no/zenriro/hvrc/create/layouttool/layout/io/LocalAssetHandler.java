/*
 * Copies local assets into a temporary directory tree and keeps bookkeeping maps around those
 * copies. Each instance owns one root folder under java.io.tmpdir. addAsset, createAssetDirectory
 * and extractZipArchive each place their output in a fresh tmp_dir subfolder of that root, so
 * names from different sources never collide. Plain HashMaps link copies to originals, local files
 * to server strings and back, files to upload flags, metadata and property references. Everything
 * created is registered for deletion on JVM exit. clearReferences also wipes the local-to-server
 * mappings.
 */
package no.zenriro.hvrc.create.layouttool.layout.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.application.model.PropertyReference;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.zip.ZipHelper;

public class LocalAssetHandler {
    private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger( LocalAssetHandler.class.getName() );
    
    private static final String TMP_CREATE_FILE_IMPORT_PREFIX = "create_file";
    private static final String LOCAL_ASSET_FOLDER = "create_tmp_assets";
    private static final String TMP_DIR = "tmp_dir";
    
    private final File root;
    private final String rootPath;
    
    /**
     * copyToOriginal and originalToCopy are filled together only by addAsset. extractZipArchive
     * and the addReference* methods write just one of them, so the two maps need not mirror each
     * other.
     */
    private final HashMap<File,File> copyToOriginal = new HashMap();
    private final HashMap<File,File> originalToCopy = new HashMap();
    /**
     * Keyed by directory name, with one list entry appended for every createAssetDirectory call
     * using that name.
     */
    private final HashMap<String,List<File>> createdAssets = new HashMap();
    private final HashMap<File,AssetType> fileMeta = new HashMap();
    private final HashMap<File,String> localToServer = new HashMap();
    private final HashMap<String,File> serverToLocal = new HashMap();
    /**
     * Only the keys are used; markFileForUploadToServer always stores false.
     */
    private final HashMap<File,Boolean> filesToUploadToServer = new HashMap();
    private final HashMap<File,List<PropertyReference>> references = new HashMap();
    private final HashMap<File, File> archiveToFile = new HashMap();
    private int tmpDirCount = 0;
    
    public LocalAssetHandler () {
                // The folder name carries a millisecond timestamp, so each instance gets its own
                // root. createDir returns null if mkdir fails, which leads to the else branch
                // below.
                File tmp = createDir(System.getProperty("java.io.tmpdir"), LOCAL_ASSET_FOLDER+"_"+System.currentTimeMillis());
        String tmpPath = "";
        // If canonicalisation throws, root keeps the non-canonical File and rootPath stays "".
        if (tmp != null && tmp.exists()) {
            try {
                tmp = tmp.getCanonicalFile();
                tmpPath = tmp.getCanonicalPath();
            } catch (IOException e) {
                log.log( Level.SEVERE, "Could not get path to tmp asset directory: {0}", e.getMessage() );
                log.log(Level.SEVERE, e.toString(), e);
            }
            log.log(Level.FINE,"Local assets stored in: {0}",tmpPath);
        } else {
            log.log( Level.SEVERE, "Could not create tmp asset directory" );
        }
        
        root = tmp;
        rootPath = tmpPath;
    }
    
    /**
     * Always creates a new tmp_dir first. A null or empty name returns that folder itself,
     * unrecorded. Otherwise the result is a named subfolder inside it, and null if either mkdir
     * fails.
     */
    public File createAssetDirectory (String name) {
        File result = null;
        File root = createTmpDir();
        if (root != null) {
            if (name == null || name.isEmpty()) {
                result = root;
            } else {            
                try {
                    result = createDir( root.getCanonicalPath(),name );
                    if (!createdAssets.containsKey(name)) {
                        createdAssets.put(name, new ArrayList());
                    }
                    createdAssets.get(name).add(result);
                } catch (IOException e) {
                   log.log(Level.SEVERE,"Error creating asset directory ({0}): {1}",new Object[] {name, e.getMessage()});
                   log.log(Level.SEVERE, e.toString(), e);
                }
            }
            
        }    
        return result;
    }
    
    /**
     * Lookup uses File equality, so a second call with the same File returns the earlier copy
     * without copying again. singleFile renames a plain file to create_file_<millis>.<ext> and is
     * ignored for directories. Returns null when the tmp folder cannot be made or copying throws.
     */
    public File addAsset (File asset, boolean singleFile) {
        if (originalToCopy.containsKey(asset)) {
            return originalToCopy.get(asset);
        }

        File result = null;
        File root = createTmpDir();
        if (root != null) {
            try {
                result = asset.isDirectory()?
                         copyToDir (asset, root.getCanonicalPath()) :
                         copyFile (asset, singleFile, root.getCanonicalPath());
                copyToOriginal.put(result, asset);
                originalToCopy.put(asset, result);
            } catch (IOException e) {
                log.log(Level.SEVERE,"Error copying file: {0}",e.getMessage());
                log.log(Level.SEVERE, e.toString(), e);
            }

        }    
        return result;
    }    
    
    /* Assumes only .zip archives are handled. */
    public File extractZipArchive (File zipArchive) {
        // Starts as the archive itself, so if no extraction folder can be made the archive is
        // returned untouched. Null is returned only when unzipping fails.
        File result = zipArchive;
        File root = createTmpDir();
        if (root != null) {
            // The folder is named after the archive with everything from its first dot removed,
            // e.g. "scene.v2.zip" gives "scene". An IOException here is ignored and root stays the
            // tmp_dir.
            try { root = createDir(root.getCanonicalPath(), removeExtension(zipArchive.getName())); 
            } catch (IOException e) {}
        }
        
        if (root != null) {
            File orig = zipArchive;
            result = ZipHelper.unzip(zipArchive, root);
            
            if (result == null || !result.exists()) {
                log.log(Level.SEVERE,"Error extracting archive");
                return null;
            }
            
            List<File> allFiles = FileUtils.getAllFiles(result);
            
            // These files are registered after their parent folders, so deleteOnExit, which
            // deletes in reverse registration order, removes them before the folders.
            for (File f : allFiles) {
                f.deleteOnExit();
            }
            // Only copy-to-original is recorded. hasManagedCopy(zipArchive) therefore stays false,
            // and a repeated extraction makes new folders.
            copyToOriginal.put(result, orig);
        }    
        return result;
    }    
    
    public void addReferenceToOrigin (File copy, File origin) {        
        copyToOriginal.put(copy, origin);
    }
    
    public void addReferenceToManagedCopy (File origin, File copy) {
        originalToCopy.put(origin, copy);
    }
    
    public boolean hasManagedCopy (File origin) {
        return originalToCopy.containsKey(origin);
    }
    
    public File getManagedCopy (File origin) {
        return originalToCopy.get(origin);
    }    
    
    /**
     * Returns a new list of every tracked copy, in HashMap order, including extraction roots and
     * entries added through addReferenceToOrigin.
     */
    public List<File> getFiles () {        
        return new ArrayList(copyToOriginal.keySet());
    }
    
    public List<File> getFilesToUpload () {
        return new ArrayList(filesToUploadToServer.keySet());
    }
    
    /**
     * Re-marking a file leaves its existing entry as it is.
     */
    public void markFileForUploadToServer (File file) {
        if (!filesToUploadToServer.containsKey(file)) {
            filesToUploadToServer.put(file, false);
        }
    }
    
    public boolean isFileMarkedForUploadToServer (File file) {
        return filesToUploadToServer.containsKey(file);
    }
    
    public void addMetaReference (File origin, AssetType type) {
        fileMeta.put(origin, type);
    }
    
    public AssetType getMeta (File origin) {
        // Files with no recorded type report NONE rather than null.
        return fileMeta.containsKey(origin)?
            fileMeta.get(origin):
            AssetType.NONE;
    }
    
    public File createZip (File[] files) {
        File zip = null;
        try {
            // The zip is written directly into rootPath as tmp_<millis>.zip. On IOException null
            // is returned.
            zip = new ZipHelper(files, rootPath+File.separator+"tmp_"+System.currentTimeMillis()+".zip").getFile();
            zip.deleteOnExit();
        } catch (IOException e) {
            log.log( Level.SEVERE, "Error creating zip archive: {0}", e.getMessage() );
            log.log(Level.SEVERE, e.toString(), e);
        }
        return zip;
    }
    
    public File createZip (File dir) {
        File zip = null;
        try {
            ZipHelper zh = new ZipHelper();
            // The archive is written to the same tmp_<millis>.zip location scheme in rootPath as
            // the array variant.
            zh.makeZipOfDirectory_(dir, rootPath+File.separator+"tmp_"+System.currentTimeMillis()+".zip", true);
            zip = zh.getFile();
            zip.deleteOnExit();
        } catch (IOException e) {
            log.log(Level.SEVERE, "Error creating zip archive: {0}", e.getMessage() );
            log.log(Level.SEVERE, e.toString(), e);
        }
        return zip;
    }
        
    public boolean hasServerMapping (File local) {
        // A mapping to null or to "" counts as absent here, although getServerMapping would still
        // return it.
        return localToServer.containsKey(local) &&
                localToServer.get(local) != null &&
               !localToServer.get(local).isEmpty();
    }
    
    public String getServerMapping (File local) {
        return localToServer.get(local);
    }
    
    public void addServerMapping (File local, String server) {
        localToServer.put(local, server);
    }    
    
    public void clearServerMappings () {
        localToServer.clear();
    }
    
    public void cacheLocal(String server, File local) {
        serverToLocal.put(server, local);
    }    
    
    public boolean hasLocalCache (String server) {
        // A cache entry holding null counts as absent.
        return serverToLocal.containsKey(server) &&
                serverToLocal.get(server) != null;
    }
    
    public File getLocalCache (String server) {
        return serverToLocal.get(server);
    }
    
    public boolean hasPendingFiles() {
        // True whenever any property reference is recorded for any file.
        return !references.isEmpty();
    }
    
    public List<PropertyReference> getReferences (File local) {
        // Returns the stored list itself, so the caller's changes alter it. An unknown file gets a
        // fresh empty list that is not stored.
        return references.containsKey(local)?
          references.get(local):
          new ArrayList();
    }

    public void addReference (File local, LTComponent c, Property p) {
        // A reference is keyed by the component's transform-object UUID, its runtime class and the
        // property name. Adding the same one twice appends a duplicate.
        addReference (local, c.getTransformObject().getUUID(), c.getClass(), p.getName());
    }
    
    private void addReference (File local, String objectID, Class<? extends LTComponent> objectClass, String property) {
        if (!references.containsKey(local)) {
            references.put(local, new ArrayList());
        }
        references.get(local).add(new PropertyReference(objectID, objectClass, property));
    }
    
    public void clearReferences () {
        // Server mappings go too, but the serverToLocal cache, upload marks and copy maps are
        // kept.
        references.clear();
        clearServerMappings();
    }
    
	public void addArchiveMapping(File archive, File file) {
		// This map is independent of extractZipArchive, which never reads or writes it.
		archiveToFile.put(archive, file);
	}
	
	public File getArchiveMapping(File archive) {
		return archiveToFile.get(archive);
	}

    public static enum AssetType {
        MODEL, IMAGE, FILE, NONE;
    }
    
    private static String removeExtension (String s) {
        // Cuts at the first dot: "a.b.zip" gives "a". With no dot, or a dot at index 0 as in
        // ".hidden", the name is returned unchanged.
        int i = s.indexOf('.');
        return i > 0?
            s.substring(0,i):
            s;
    }    
    
    /**
     * Recreates source's tree under path with original file names. Returns null, copying nothing,
     * when source is not a directory or its folder cannot be made, for example because it already
     * exists.
     */
    private static File copyToDir (File source, String path) throws IOException {
        if (!source.isDirectory()) return null;
        
        File root = createDir(path, source.getName());
        if (root != null) {
            String rootPath = root.getCanonicalPath();
            File[] children = source.listFiles();
            if (children != null) {
                for (File f : children) {
                    if (f.isDirectory()) {
                        copyToDir (f, rootPath);
                    } else copyFile (f, false, rootPath);
                }
            }
        }
        return root;
    }
    
    /**
     * Each call yields a new sibling under rootPath, such as tmp_dir_<millis>_0 then
     * tmp_dir_<millis>_1, or null when mkdir fails.
     */
    private File createTmpDir () {
        // A running count keeps names apart when the clock has not moved on.
        return createDir (rootPath, TMP_DIR+"_"+System.currentTimeMillis()+"_"+(tmpDirCount++));
    }
    
    /**
     * mkdir creates no missing parents and fails on an existing path, and either case returns
     * null. deleteOnExit is registered before contents are added, so the folder is deleted after
     * them.
     */
    private static File createDir (String path, String name) {
        File result = new File (path+File.separator+name);
                log.log(Level.FINE,"Creating directory \"{0}\"", result);
        result.deleteOnExit();
        return result.mkdir()? result : null;
    }
    
    /**
     * With tmpName, "tree.obj" becomes create_file_<millis>.obj. Otherwise the source name is
     * kept.
     */
    private static File copyFile (File source, boolean tmpName, String parent) throws IOException {
        String newName;
        if (tmpName) {
            String ext = FileUtils.getExtension(source);
            newName = TMP_CREATE_FILE_IMPORT_PREFIX + "_" + System.currentTimeMillis() + "." + ext;
        } else newName = source.getName();   
 
        return copyFile (source, newName, parent);
    }
       
    private static File copyFile (File source, String filename, String parent) throws IOException {
            // The target is registered for deletion on exit before the copy is made, so it is
            // cleaned up even if FileUtils.copyFile throws partway.
            File target = new File (parent + File.separator + filename);
            log.log(Level.FINE, "Copying file \"{0}\" to \"{1}\"", new Object[] {source, target});
            target.deleteOnExit();
            FileUtils.copyFile(source, target );
            
            return target;        
    }
}
