/*
 * Copies a VRML model and the resources it references into a working directory for that model. The
 * one-argument organizeVRMLFile prepares a shared temp root once per instance and then calls the
 * two-argument form. That form creates a folder named after the file and copies a matching
 * original 3D source file into it. It then saves a rewritten copy of the VRML made by VRMLParser
 * and calls recurseVRML, which copies textures, movies, audio, external prototypes and inlines
 * into subfolders. The isOK field links these steps: a failed copy clears it, and the top-level
 * call then deletes the folder and returns false.
 */
package no.zenriro.hvrc.database.modeldb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.utils.file.FileUtils;

public class FileOrganizer {
    /**
     * Extensions tried in this order when looking for an original source file beside the VRML
     * file; addOriginal stops at the first one that is found and copied.
     */
    public static final String[] FILE_EXTENSIONS_3D = {".3ds",".max",".flt",".wings",".zip",
        ".c4d", ".obj", ".dxf",".dwg",".stp",".step",".ste",".igs",".iges",".skp",".skb",
        ".ma",".mb",".kmz", ".dae", ".u3d", ".b3d",".aoi",".blend", ".lwo", ".fbx",
        ".mesh", ".skeleton",".ifc"};
    private File organizedDirectory;
    private List<String> missingResourcesList;
    /**
     * Result flag shared by organizeVRMLFile and recurseVRML. Saving the rewritten VRML sets it
     * true just before recurseVRML runs, and recurseVRML can only clear it.
     */
    private boolean isOK;
    private String tmpDirPath = null;
    private File tmpModelDir = null;
    /**
     * When true, addOriginal looks only for a .zip beside the VRML file instead of walking
     * FILE_EXTENSIONS_3D.
     */
    private boolean originalInZipOnly = false;
    
    public FileOrganizer(){
        missingResourcesList = new ArrayList<String>();
    }
    
    /**
     * On first use this builds the temp root from java.io.tmpdir (or user.home) plus "mb_temp",
     * with backslashes turned into slashes, so "C:\Temp\" becomes "C:/Temp/mb_temp". A leftover
     * directory of that name is deleted and made again. A failure here is only reported, because
     * the mkdirs in the two-argument form also creates missing parent folders.
     */
    public boolean organizeVRMLFile(String vrmlPath){
        if( tmpDirPath == null || tmpModelDir == null ){
            tmpDirPath = System.getProperty("java.io.tmpdir");
            if( tmpDirPath == null) tmpDirPath = System.getProperty("user.home");
            // A separator is added only when missing, so "/tmp" and "/tmp/" both become "/tmp/mb_temp".
            if( !tmpDirPath.endsWith("/") && !tmpDirPath.endsWith("\\") ) tmpDirPath += File.separator;
            tmpDirPath += "mb_temp";
            tmpDirPath = tmpDirPath.replace('\\', '/');

            tmpModelDir = new File(tmpDirPath);
            if( tmpModelDir.exists() ){
                FileUtils.deleteDir(tmpModelDir);
            }
            if( !tmpModelDir.exists() ){
                try{
                    if( ! tmpModelDir.mkdir() )
                        System.err.println("MBT: FileOrganizer: organizeVRMLFiles(): Failed to make tmp directory (ignored)");
                }catch(Exception e){
                    System.err.println("MBT: FileOrganizer: organizeVRMLFiles(): Error making tmp directory (ignored)");
                }
            }
        }
        return organizeVRMLFile(vrmlPath, tmpDirPath);
    }
    
    
    /**
     * Works in a subfolder of path named after the VRML file's base name, so "/data/car.wrl" with
     * path "/tmp/mb_temp" gives "/tmp/mb_temp/car". The folder must exist before addOriginal and
     * saveVRML write into it. Resources are found by parsing the source vrmlPath, not the saved
     * copy.
     */
    public boolean organizeVRMLFile(String vrmlPath, String path){
        // Cleared here so getMissingResourcesList reports only this call.
        missingResourcesList.clear();
                
        vrmlPath = vrmlPath.replace("\\", "/");
        String directoryPath = path;
        String dirName = createFolderName(vrmlPath);
        String modelPath = directoryPath+File.separator+dirName;
        
        organizedDirectory = new File(modelPath);
        if(!organizedDirectory.exists()){
            isOK = makeFolder(modelPath);
            if(!isOK){
                System.err.println("MBT: FileOrganizer: organizeVRMLFile(): Unable to create working directory");
                return false;
            }
        }
        
        addOriginal(vrmlPath);
            
        VRMLParser vrmlParser = new VRMLParser();
        
        InputStream inputStream = vrmlParser.updateVRML(vrmlPath);
            
        if(inputStream != null){
            int slashIndex = vrmlPath.lastIndexOf('/');
            int dotIndex = vrmlPath.lastIndexOf('.');
            // Keeps the base name and forces a "wrl" extension after the last dot, so
            // "/data/car.wrz" is saved as "car.wrl".
            String file = vrmlPath.substring(slashIndex + 1, dotIndex + 1) + "wrl";
            isOK = saveVRML(inputStream, organizedDirectory+"/"+file);
            if(!isOK){
                System.err.println("MBT: FileOrganizer: organizeVRMLFile(): Error saving file");
                return false;
            }
        }else{
            System.err.println("MBT: FileOrganizer: organizeVRMLFile(): Error reading file");
            FileUtils.deleteDir(organizedDirectory);
            return false;
        }
        
            // If any resource copy or nested parse during the recursion fails, isOK becomes false
            // and the whole folder is removed.
            recurseVRML(vrmlPath, modelPath);
            
            if(!isOK){
                FileUtils.deleteDir(organizedDirectory);
                return false;
            }
        
        // File deletion at JVM exit only works on an empty directory, so this removes the folder
        // only if its contents are gone by then.
        organizedDirectory.deleteOnExit();

        return true;
    }
    
    
    public File getOrganizedDirectory(){
        return organizedDirectory;
    }
    
    public List<String> getMissingResourcesList(){
        return missingResourcesList;
    }
    
    /**
     * Removes the whole temp root, including every model folder that the one-argument
     * organizeVRMLFile created under it.
     */
    public void deleteTmpDirectory(){
        // Delete the files
        if(tmpModelDir != null)
            FileUtils.deleteDir(tmpModelDir);
    }
    
    public void setCopyZippedOriginalOnly(boolean newVal){
        originalInZipOnly = newVal;
    }
    
    /**
     * If FileUtils throws an IOException, the url is recorded in missingResourcesList. A plain
     * false return is passed back but not recorded.
     */
    private boolean copyURLToFile(String url, String path){
        boolean ok = false;
        try{
            ok = FileUtils.copyURLToFile(url, path);
        }catch(IOException e){
            missingResourcesList.add(url);
            System.err.println(e.toString());
            ok = false;
        }
        return ok;
    }
    
    
    /**
     * Moves the stream into the file through a FileChannel, starting at position 0 and asking for
     * up to Long.MAX_VALUE bytes. The input stream is closed in every non-null case, even when
     * opening the output file fails. If either argument is null, the method returns false and
     * closes nothing.
     */
    private boolean saveVRML(InputStream inputStream, String path){
        if(inputStream != null && path != null){
            try(FileOutputStream outputStream = new FileOutputStream(path)){
                FileChannel destination = outputStream.getChannel();
                ReadableByteChannel source = Channels.newChannel(inputStream);
                destination.transferFrom(source, 0, Long.MAX_VALUE);
                
                return true;
            }catch(IOException e){
                System.err.println("MBT: FileOrganizer: Error saving string to file");
                System.err.println(e.toString());
                return false;
            }finally{
                try{
                    inputStream.close();
                }catch (IOException ex){
                    Logger.getLogger(FileOrganizer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }else{
            return false;
        }
    }
    
    /**
     * mkdirs also returns false when the directory already exists, so organizeVRMLFile calls it
     * only after checking exists().
     */
    private boolean makeFolder(String path){
        File file = new File(path);
        return file.mkdirs();
    }
    
    /**
     * Strips only the last extension, so "car.model.wrl" gives "car.model". A name with no dot
     * makes substring throw StringIndexOutOfBoundsException.
     */
    private String createFolderName(String path){
        String dirName = "";
        File file = new File(path);
        String fileName = file.getName();
        dirName = fileName.substring(0, fileName.lastIndexOf('.'));
        
        return dirName;
    }
    
    /**
     * Parses the VRML at path, turns each resource URL into an absolute one, and copies each kind
     * into its own subfolder of modelDirPath. Prototypes and inlines are VRML themselves: each is
     * rewritten, saved, then parsed again with its subfolder as the new model directory, so nested
     * textures land in folders such as inlines/textures. A null rewrite of a prototype returns
     * from the method, so inlines are skipped; a null rewrite of an inline only ends the inline
     * loop. Any exception clears isOK.
     */
    private void recurseVRML(String path, String modelDirPath){
        VRMLParser parser = new VRMLParser();
        try{  
            parser.readAndParseVRML(path);
            String[] textureURLs = parser.getTextureURLs();
            String[] inlineURLs = parser.getInlineURLs();
            String[] movieTextureURLs = parser.getMovieTextureURLs();
            String[] audioClipURLs = parser.getAudioClipURLs();
            String[] protoURLs = parser.getExternProtoURLs();
            
            // checkURLs edits these arrays in place, so the copy loops below receive absolute
            // URLs.
            checkURLs(textureURLs, path);
            checkURLs(inlineURLs, path);
            checkURLs(movieTextureURLs, path);
            checkURLs(audioClipURLs, path);
            checkURLs(protoURLs, path);
            
            if(textureURLs.length != 0){
                makeFolder(modelDirPath+File.separator+"textures");
                for(String url : textureURLs){
                    boolean ok = copyURLToFile(url, modelDirPath+File.separator+"textures");
                    if(!ok) isOK = false;
                }
            }
            
            if(movieTextureURLs.length != 0){
                makeFolder(modelDirPath+File.separator+"movietextures");
                for(int i = 0; i < movieTextureURLs.length; i++){
                    boolean ok = copyURLToFile(movieTextureURLs[i], modelDirPath+File.separator+"movietextures");
                    if(!ok) isOK = false;
                }
            }
            if(audioClipURLs.length != 0){
                makeFolder(modelDirPath+File.separator+"audioclips");
                for(int i = 0; i < audioClipURLs.length; i++){
                    boolean ok = copyURLToFile(audioClipURLs[i], modelDirPath+File.separator+"audioclips");
                    if(!ok) isOK = false;
                }
            }
            if (protoURLs.length != 0) {
                makeFolder(modelDirPath + File.separator + "externprotos");
                for (int i = 0; i < protoURLs.length; i++) {
                    URL url = null;
                    try {
                        url = new URL(protoURLs[i]);
                    } catch (MalformedURLException ex) {
                        System.err.println(ex.toString());
                        isOK = false;
                    }
                    if (url != null) {
                        // For a URL such as "file:/data/a.wrl", getFile gives "/data/a.wrl", which
                        // updateVRML and the recursive call read as a local path.
                        InputStream inputStream = parser.updateVRML(url.getFile());
                        if (inputStream == null) {
                            isOK = false;
                            return;
                        }
                        int slashIndex = url.getFile().lastIndexOf("/");
                        String file = url.getFile().substring(slashIndex + 1,
                                url.getFile().length());
                        saveVRML(inputStream, modelDirPath + File.separator +
                                "externprotos" + File.separator + file);
                        recurseVRML(url.getFile(), modelDirPath + File.separator +
                                "externprotos");
                    }
                }
            }
            if(inlineURLs.length != 0){
                makeFolder(modelDirPath+File.separator+"inlines");
                for(int i = 0; i < inlineURLs.length; i++){
                    URL url = null;
                    try{
                        url = new URL(inlineURLs[i]);
                    }catch(MalformedURLException e){
                        System.err.println(e.toString());
                        isOK = false;
                    }
                    if(url != null){
                        InputStream inputStream = parser.updateVRML(url.getFile());
                        if(inputStream == null){
                            isOK = false;
                            break;
                        }
                        int slashIndex = url.getFile().lastIndexOf("/");
                        String file = url.getFile().substring(slashIndex + 1,url.getFile().length());
                        saveVRML(inputStream, modelDirPath+File.separator+"inlines"+File.separator+file);
                        
                        recurseVRML(url.getFile(), modelDirPath+File.separator+"inlines");
                    }
                }
            }
        }catch(Exception e){
            System.err.println("MBT: FileOrganizer: Error reading VRML file");
            System.err.println(e.toString());
            isOK = false;
        }
    }
        
        
    /**
     * Makes relative URLs absolute, in place, against the directory of path. With path
     * "/data/car.wrl", "tex/wood.jpg" becomes "file:/data/tex/wood.jpg". URLs that start with
     * http:, https: or file: are left as they are, and path must use '/' separators.
     */
    private void checkURLs(String[] urls, String path){
        String workingPath = path.substring(0, path.lastIndexOf("/")+1);
        for(int i = 0; i < urls.length; i++){
            if(!urls[i].startsWith("http:") && !urls[i].startsWith("https:") && !urls[i].startsWith("file:")){
                urls[i] = "file:"+workingPath+urls[i];
            }
        }
    }
    
    /**
     * Looks for an original file with the same base name as the VRML file: "/data/car.wrl" tries
     * "/data/car.3ds", then "/data/car.max" and so on. organizedDirectory must already be set,
     * because the copy goes there.
     */
    public void addOriginal(String vrmlFileName){
        String file = vrmlFileName.substring(0, vrmlFileName.lastIndexOf('.'));
        if(originalInZipOnly)
            copyOriginal(new File(file+".zip"), organizedDirectory.getAbsolutePath());
        else {
            for(int i = 0; i < FILE_EXTENSIONS_3D.length; i++){
                boolean ok = copyOriginal(new File(file+FILE_EXTENSIONS_3D[i]), organizedDirectory.getAbsolutePath());
                if(ok)
                    break;
            }
        }
    }
    
    /**
     * Returns false when the file is absent or the copy throws, so addOriginal moves on to the
     * next extension.
     */
    private boolean copyOriginal(File original, String targetDir){
        boolean ok = false;
        if(original.exists()){
            try{
                FileUtils.copyFile(original, new File(targetDir+"/"+original.getName()));
                ok = true;
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        return ok;
    }
}
