package no.zenriro.hvrc.create.util.modelbank.release;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.utils.util.TextUtils;
import no.zenriro.hvrc.utils.zip.ZipUtils;

/**
 * Create a model update .MBP file from the paths listed in a changelog. The path can point to a category or item, and
 * the files will be added the same way as to the model data packages.
 */
public class CreateInstallPackageUpdate
{
    /**
     * Only used in the package description text.
     */
    private static String LAST_RELEASE = "4.1";

    /**
     * @param args changelog path, model root path and output mbp file.
     */
    public static void main( String[] args )
    {
        try
        {
            // Arguments are the changelog, the model root and the output .mbp file. Fewer than
            // three throws an exception that is not an IOException, so the catch below does not
            // handle it.
            final String changelogPath = args[0];
            final String rootPath = args[1];
            final File mbpFile = new File( args[2] );
            Path root = Paths.get( rootPath );

            Set<Path> paths = getPathsToAdd( changelogPath, root );

            System.out.println( "creating mbp update file " + args[2] );
            // The output path is made absolute so that a bare file name still has a parent
            // directory.
            mbpFile.getAbsoluteFile().getParentFile().mkdirs();
            try ( ZipOutputStream zipStream = new ZipOutputStream( new FileOutputStream( mbpFile ) ) )
            {
                for ( Iterator<Path> iterator = paths.iterator(); iterator.hasNext(); )
                {
                    Path pathToAdd = iterator.next();
                    // Entry names are relative to the root so the archive mirrors the model tree.
                    Path relPath = root.relativize( pathToAdd );
                    ZipUtils.addFileToZip( zipStream, pathToAdd.toFile(), relPath.toString() );
                }

                // packageinfo.xml is added after all model files, encoded as ASCII.
                String packageinfo = "<packageinfo>"
                        + "<name>Model Data Update</name>"
                        + "<description>Contains all new models and data updates since the HVRC CREATE " + LAST_RELEASE
                        + " release.</description>"
                        + "<copyright>IFE Halden VR Centre</copyright>"
                        + "<overwrite>true</overwrite>"
                        + "<category>/</category>"
                        + "</packageinfo>";
                ZipUtils.addStreamToZip( zipStream, new ByteArrayInputStream( packageinfo.getBytes( "ascii" ) ),
                        "packageinfo.xml" );
            }
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            System.out.println( "failed to create mbp file of changed model items." );
        }
    }

    /**
     * Collects all paths to add, so that later can be packed into a zip file.
     * 
     * @param changelogPath file with changed (added or removed) models.
     * @param root file structure root
     * @return set of paths to item root or files at category root.
     * @throws IOException if failed to read from file or traverse directory structure.
     */
    private static Set<Path> getPathsToAdd( String changelogPath, Path root ) throws IOException
    {
        // LinkedHashSet keeps first-seen order and drops files reached from several changelog
        // names. A repeated entry name would make ZipOutputStream throw.
        Set<Path> paths = new LinkedHashSet<>();

        final List<String> names = getNames( changelogPath );
        for ( String name : names )
        {
            final Path dir = Paths.get( root.toString(), name );
            // The climb starts at the name's parent, not the name itself, and stops below the
            // root, so files directly at the root are never added.
            Path parent = dir.getParent();
            while ( parent != null && !parent.equals( root ) )
            {
                // walk to item directory and add all files.
                if ( parent.resolve( "CREATE_ITEM_TAG" ).toFile().exists() )
                {
                    try ( Stream<Path> walk = Files.walk( parent ) )
                    {
                        walk.filter( p -> p.toFile().isFile() )
                                .forEach( p -> paths.add( p ) );
                    }
                    break;
                }

                // walk to category directory and add category files.
                if ( parent.resolve( "CREATE_CATEGORY_ATTRIBUTES" ).toFile().exists() )
                {
                    // A category contributes only the files directly in it, not its
                    // subdirectories.
                    File[] files = parent.toFile().listFiles( (p) -> p.isFile() );
                    for ( File file : files )
                    {
                        paths.add( file.toPath() );
                    }
                    break;
                }

                parent = parent.getParent();
            }
        }
        return paths;
    }

    private static List<String> getNames( String changelogPath ) throws IOException
    {
        List<String> names = new ArrayList<>();

        String changelog = TextUtils.getTextContentFromInputStream( new FileInputStream( changelogPath ),
                "utf8" );
        // A changelog with no names yields a package holding only packageinfo.xml.
        if ( changelog != null )
        {
            // Names are split on whitespace, so a path containing spaces becomes several names.
            // Repeats are kept here and removed by the set in getPathsToAdd.
            StringTokenizer tokenizer = new StringTokenizer( changelog );
            int length = tokenizer.countTokens();
            try
            {
                for ( int i = 0; i < length; i++ )
                {
                    String name = tokenizer.nextToken();
                    boolean added = names.add( name );
                    if ( CREATEVersion.DEBUG )
                    {
                        if ( added )
                        {
                            System.out.println( "Found " + name );
                        }
                        else
                        {
                            System.out.println( "Skipped " + name );
                        }
                    }
                }
            }
            catch ( Exception e )
            {
                System.err.println( "Failed to read changelog " + changelogPath );
                throw new IOException( e.getMessage() );
            }
        }
        return names;
    }

}
