/*
 * Builds model installation packages from a model root directory, making one .mbp zip in the
 * output directory for each immediate subdirectory of the root. Every regular file below that
 * subdirectory is stored under its path relative to the root, so entries keep the category name as
 * their first segment. A packageinfo.xml is appended after the model files. An error on a single
 * file is printed and skipped, while any other exception ends the whole run.
 */
package no.zenriro.hvrc.create.util.modelbank.release;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import no.zenriro.hvrc.utils.zip.ZipUtils;

/**
 * Creates one model installation package per top-level category directory of the model root.
 */
public class CreateInstallPackages
{

    /**
     * @param args model root path and output package directory.
     */
    public static void main( String[] args )
    {
        try
        {
            // Missing arguments throw here, before anything is created, and the run ends in the
            // catch below.
            System.out.println( CreateInstallPackages.class.getSimpleName() + " " + args[0] + " " + args[1] );
            final String rootPath = args[0];
            final File packageDir = new File( args[1] );
            Path root = Paths.get( rootPath );

            packageDir.mkdirs();

            // create one mbp zip file per category with model files
            final File[] files = root.toFile().listFiles( (f) -> f.isDirectory() );
            // listFiles returns null when the root is not a readable directory, so the loop then
            // throws and the run ends in the catch below.
            for ( File catRoot : files )
            {
                final String name = catRoot.getName();
                // For example, a category directory Pumps gives Pumps.mbp, and any existing file
                // of that name is overwritten.
                File mbpFile = new File( packageDir, name + ".mbp" );
                System.out.println( "creating mbp file " + mbpFile.getAbsolutePath() );
                try ( ZipOutputStream zipStream = new ZipOutputStream( new FileOutputStream( mbpFile ) );
                        Stream<Path> walk = Files.walk( catRoot.toPath() ) )
                {
                    walk
                            .filter( (p) -> p.toFile().isFile() )
                            .forEach( path -> {
                                // For root /models and file /models/Pumps/p1/a.wrl, the entry name
                                // is Pumps/p1/a.wrl.
                                Path relPath = root.relativize( path );
                                try
                                {
                                    ZipUtils.addFileToZip( zipStream, path.toFile(), relPath.toString() );
                                }
                                catch ( IOException e )
                                {
                                    // The failed file is left out, and the package is still
                                    // finished.
                                    e.printStackTrace();
                                }
                            } );

                    String packageinfo = "<packageinfo>"
                            + "<name>" + name + " Model Data</name>"
                            + "<description>Model Bank data package for the " + name + " set of objects.</description>"
                            + "<copyright>IFE Halden VR Centre</copyright>"
                            + "<overwrite>true</overwrite>"
                            + "<category>/</category>"
                            + "</packageinfo>";

                    // Non-ASCII characters in the name become question marks in this encoding.
                    ZipUtils.addStreamToZip( zipStream, new ByteArrayInputStream( packageinfo.getBytes( "ascii" ) ),
                            "packageinfo.xml" );

                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            System.out.println( "Failed to create zip file of model items" );
        }

    }

}
