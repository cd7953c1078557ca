package no.zenriro.hvrc.create.util.modelbank;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.utils.preferences.PropertyHandler;

/**
 * When using the HTTP model bank, gets the private cached copy if it exists and is up to date. If don't exists in the
 * private cache, or is out of date, creates and/or updates the cache.
 */
public class HttpModelDatabaseCacheHandler
{

    private static final Logger log = Logger.getLogger( HttpModelDatabaseCacheHandler.class.getName() );

    /** The model database being used */
    ModelDatabase modeldb;

    /** The property handler */
    PropertyHandler properties;

    public HttpModelDatabaseCacheHandler( ModelDatabase modeldb, PropertyHandler properties )
    {
        this.modeldb = modeldb;
        this.properties = properties;
    }

    /**
     * @see #createCache(String, String, boolean)
     */
    public String createCache( String modelUrl, String modelPath )
    {
        return createCache( modelUrl, modelPath, false );
    }

    /**
     * Create the cache. Compares the version in the model URL with the locally stored version.txt. If they differ, or
     * no local version is known, the model is re-cached. If the versions match but the local file doesn't exist, the
     * model is cached.
     * 
     * @param modelUrl the remote URL to model represented by PUN.
     * @param modelPath the model path.
     * @param overWrite true to always re-cache the model.
     * @return The URL to the cached model.
     */
    public String createCache( String modelUrl, String modelPath, boolean overWrite )
    {
        log.log( Level.FINE, "Create cache: modelUrl = {0}, modelPath = {1}, overWrite = {2}",
                new Object[] {modelUrl, modelPath, overWrite} );

        boolean ok = true;
        /*
         * Get Model Bank REST Server and cache root path
         */
        String serverUrl = Server.getHost().substring( Server.getHost().indexOf( ":" ) + 2 );
        if ( serverUrl.lastIndexOf( ":" ) > -1 )
            serverUrl = serverUrl.substring( 0, serverUrl.lastIndexOf( ":" ) ) + "/";
        String cacheDir =
                properties.getDirectory().getAbsolutePath() + File.separator + "modelbank/" + serverUrl;
        log.log( Level.FINER, "Using cache dir: {0}", cacheDir );

        /*
         * If cache directory does not exist, create it. Must exist (or be created) to create cache for model.
         */
        File cacheDirFile = new File( cacheDir );
        // The cache root must exist before anything is written. If mkdirs fails, ok stays false
        // and null is returned.
        if ( !cacheDirFile.exists() )
        {
            log.log( Level.FINER, "Local cache dir does not exist, attempting to create dir ({0}", cacheDir );
            ok = cacheDirFile.mkdirs();
            log.log( Level.FINER, "Cache dir created = {0}", ok );
        }

        String completeURL = null;

        if ( ok )
        {
            /*
             * Check if the remote model version is different from local version
             */
            int remoteVersion = getVersionFromUrl( modelUrl );
            String version_txt_path =
                    (cacheDir + modelPath + "/version.txt").replace( '\\', '/' );
            int localVersion = getVersionFromFile( version_txt_path );
            // -1 means a version could not be read. A local -1 always forces re-caching, and so
            // does any mismatch, overriding a caller's overWrite of false.
            if ( localVersion != remoteVersion || localVersion == -1 )
            {
                overWrite = true;
            }

            /*
             * Fetch the model unless it already exists locally and no overwrite is needed
             */
            String remoteFileName = modelUrl.substring( modelUrl.lastIndexOf( "/" ) + 1, modelUrl.length() );
            String absoluteLocalPath = (cacheDir + modelPath + "/" + remoteFileName).replace( '\\', '/' );
            File localFileCheck = new File( absoluteLocalPath );
            if ( !localFileCheck.exists() || overWrite )
            {
                /*
                 * Fetch remote model and store locally (with correct local path). Create directory if not exist.
                 */
                String directoryHierachy = absoluteLocalPath.substring( 0, absoluteLocalPath.lastIndexOf( "/" ) );
                File directoryAsFile = new File( directoryHierachy );
                if ( !directoryAsFile.exists() )
                    ok = directoryAsFile.mkdirs();

                if ( ok )
                {
                    ok = modeldb.exportModel( modelPath, null, directoryAsFile, remoteVersion );
                    // The version file is rewritten only when a forced fetch succeeded. A fetch
                    // caused only by a missing model file leaves it unchanged.
                    if ( ok && overWrite )
                    {
                        saveVersion( remoteVersion, version_txt_path );
                    }
                }
            }

            if ( ok )
            {
                // Three slashes give a file URL with an empty host. Backslashes were already
                // turned into forward slashes above.
                completeURL = "file:///" + absoluteLocalPath;
                log.log( Level.FINE, "Cached {0}", completeURL );
            }
        }

        if ( !ok )
        {
            log.log( Level.WARNING, "Creating cache for {0} failed", modelUrl );
            // In debug builds a failure also turns caching off through the create.caching
            // property.
            if ( CREATEVersion.DEBUG )
                properties.setProperty( "create.caching", Boolean.toString( false ) );
        }

        // null whenever any step above failed.
        return completeURL;
    }

    /**
     * Saves the version number in a file
     * 
     * @param model_version the model version.
     * @param absPath the absoluteversion path
     * @return false or true if successful or not
     */
    @SuppressFBWarnings( value = "DM_DEFAULT_ENCODING", justification = "Local data storage." )
    private boolean saveVersion( int model_version, String absPath )
    {
        if ( absPath == null ) // error
            return false;

        File file = new File( absPath );
        String modelVersionS = model_version + "";
        int modelVersionLength = modelVersionS.length();
        FileWriter out = null;
        boolean successful = true;

        try
        {
            // FileWriter replaces any existing version file. Only the digits are written, with no
            // line break.
            out = new FileWriter( file );
            out.write( modelVersionS, 0, modelVersionLength );
            out.flush();
        }
        catch ( IOException e )
        {
            log.log( Level.SEVERE, "Couldn't create version file for cached model" );
            log.log( Level.SEVERE, e.toString(), e );
            successful = false;
        }
        finally
        {
            // Closed in finally so the file handle is released even when the write failed.
            if ( out != null )
            {
                try
                {
                    out.close();
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }

        return successful;
    }

    /**
     * Retrieves version number from URL. URL must be something like http://.../32/version/3
     *
     * @param urlStr The URL to extract version from.
     * @return The extracted number or -1.
     */
    private int getVersionFromUrl( String urlStr )
    {
        if ( urlStr == null )
            return -1;

        // Strip the last two path segments to reach the version number.
        for ( int i = 0; i < 2; i++ )
        {
            // Each pass removes the last segment: ".../32/version/3" becomes ".../32/version",
            // then ".../32", so the segment read next is "32".
            urlStr = urlStr.substring( 0, urlStr.lastIndexOf( "/" ) );
        }

        String partialStr = urlStr.substring( urlStr.lastIndexOf( "/" ) + 1, urlStr.length() );

        int intValue;
        try
        {
            intValue = Integer.parseInt( partialStr );
        }
        catch ( NumberFormatException e )
        {
            // Logs the shortened URL, not the one passed in.
            log.log( Level.SEVERE, "Failed to get version number for {0}", urlStr );
            log.log( Level.SEVERE, e.toString(), e );
            // If unable to get version, return an invalid value
            intValue = -1;
        }

        return intValue;
    }

    /**
     * Retrieves the version number from File version.txt
     *
     * @param path path of the file version.txt
     * @return The extracted number or -1.
     */
    @SuppressFBWarnings( value = "DM_DEFAULT_ENCODING", justification = "Local data retrieval." )
    private int getVersionFromFile( String path )
    {
        if ( path == null )
        {
            return -1;
        }

        File file = new File( path );
        // A missing version file reads as -1, which makes createCache re-cache the model.
        if ( !file.exists() )
        {
            return -1;
        }

        String line = null;
        int intValue = -1;

        BufferedReader in = null;
        FileReader fileRead = null;

        try
        {
            fileRead = new FileReader( file );
            in = new BufferedReader( fileRead );
            // Only the first line is read. For an empty file line stays null, parseInt(null)
            // throws NumberFormatException, and the result is -1.
            line = in.readLine();
            fileRead.close();
        }
        catch ( FileNotFoundException e )
        {
            log.log( Level.SEVERE, "File not found: {0}", file );
            log.log( Level.SEVERE, e.toString(), e );
        }
        catch ( IOException e )
        {
            log.log( Level.SEVERE, "IO Exception for: {0}", file );
            log.log( Level.SEVERE, e.toString(), e );
        }
        finally
        {
            if ( in != null )
            {
                try
                {
                    in.close();
                }
                catch ( IOException e )
                {
                    log.log( Level.SEVERE, e.toString(), e );
                }
            }
        }

        try
        {
            intValue = Integer.parseInt( line );
        }
        catch ( NumberFormatException e )
        {
            log.log( Level.SEVERE, e.toString(), e );
            System.err.println( "ModelBankCacheHandler: getVersionFromFile(): Number format exception" );
        }

        return intValue;
    }
}
