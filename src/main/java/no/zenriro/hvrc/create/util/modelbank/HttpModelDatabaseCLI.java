package no.zenriro.hvrc.create.util.modelbank;

import java.io.File;
import java.net.Authenticator;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;
import no.zenriro.hvrc.utils.util.GetUser;

/**
 * Admin interface (Command Line) for an HttpModelDatabase.
 */
public class HttpModelDatabaseCLI
{
    private static UserPreferences prefs;
    private ModelDatabase db;

    /**
     * Perform login
     * 
     * @return True if login was approved
     */
    private boolean login()
    {
        prefs = UserPreferences.getPrefs();
        prefs.initAuthenticator();
        // Both login methods end in the same check; only the authenticator in effect before it
        // differs.
        return Server.loginCheck( Server.getHost(), "CREATEscripts", 4 );
    }

    /**
     * Perform login but also set user and password through the parameters
     * 
     * @return True if login was approved
     */
    private boolean login( String hostName, String user, String password )
    {
        prefs = UserPreferences.getPrefs();
        prefs.initAuthenticator();

        // Set Authenticator here instead.
        GetUser guser = new GetUser( user, password );
        // Authenticator.setDefault is JVM-wide, so the given user and password answer every later
        // authentication request in this process, including the check below.
        Authenticator.setDefault( guser );

        return Server.loginCheck( Server.getHost(), "CREATEscripts", 4 );
    }

    /**
     * Initializes any connections and "subsystems"
     */
    private void init()
    {
        db = new HttpModelDatabase();
    }

    /**
     * Counts the number of lines in the given String.
     */
    private static int countLines( String input )
    {
        // \r\n is tried before \r so a Windows line ending counts once. split drops trailing empty
        // strings, so "a\nb\n" gives 2, while an empty input still gives 1.
        String[] lines = input.split( "\r\n|\r|\n" );
        return lines.length;
    }

    /**
     * Prints status messages about the database
     */
    private void status()
    {
        System.out.println( "Database Status:" );

        /* Category tree update */
        System.out.println( "* Categories: " );

        /* Get Number of Categories */
        System.out.println( "  - " + ( countLines( db.getCategoryStructure() ) - 1 ) );
    }

    /**
     * Parses args and runs commands
     * 
     * @param args
     *            Command line parameters
     * @return An error code, 0 for success. 1 indicates that an error occured.
     */
    private int processArgs( String[] args )
    {
        int result = 0;
        String command = "";
        String unlockAsParam = "";
        // Defaults to the root, so "exists" with no second argument checks the root category.
        String categoryPath = "/";

        /* Process commands */
        for ( int i = 0; i < args.length; i++ )
        {
            // Arguments are positional: command, then category path (or the .mbp file for addpk),
            // then a third value. Anything beyond is only reported.
            switch ( i )
            {
                case 0:
                    command = args[0];
                    break;
                case 1:
                    categoryPath = args[1];
                    break;
                case 2:
                    unlockAsParam = args[2];
                    break;
                default:
                    System.out.println( "Too many parameters. Extra parameters ignored." );
                    break;
            }
        }

        // The following variables are only initialized when needed
        File fileParam;
        boolean boolResult;
        int intResult;

        /* Execute commands */
        if ( command.equalsIgnoreCase( "list" ) )
        {
            /* Print category structure */
            System.out.print( db.getCategoryStructure() );
            System.out.println( "" );
        }
        else if ( command.equalsIgnoreCase( "addpk" ) )
        {
            /* Import package */
            if ( categoryPath.endsWith( ".mbp" ) )
            {
                // For addpk the second argument is the package file, not a category, so the
                // package is always imported under the root.
                fileParam = new File( categoryPath );
                categoryPath = "/";
                intResult = db.addModelPackage( fileParam, categoryPath );
            }
            else
            {
                intResult = 0;
                System.out.println( "No Model Package file specified." );
            }
            // Only a return value of 1 counts as success. Any other value, including the 0 set
            // when no .mbp file was given, gives exit code 1.
            System.out.println( ( ( intResult == 1 ) ? "OK" : "Failed" ) );
            if ( intResult == 1 )
            {
                result = 0;
            }
            else
            {
                result = 1;
            }
        }
        else if ( command.equalsIgnoreCase( "exists" ) )
        {
            /* See if category exists */
            boolResult = db.isCategory( categoryPath );
            System.out.println( ( ( boolResult ) ? "true" : "false" ) );
            // "exists" exits with 0 either way; the answer is only in the printed text.
            result = 0;
        }
        else
        {
            System.out.println( "Unknown command" );
            result = 1;
        }
        return result;
    }

    /**
     * ModelAdmin main() entry point
     */
    public static void main( String[] args )
    {
        HttpModelDatabaseCLI admin = new HttpModelDatabaseCLI();

        /* Login */
        if ( !admin.login() )
        {
            System.out.println( "Login denied. Exiting..." );
            System.exit( 1 );
        }

        /* Init after login */
        admin.init();

        /* No parameters given? Print status and synopis */
        int res = 0;
        if ( args.length == 0 )
        {
            System.out.println( "HVRC CREATE Model Administration " + CREATEVersion.VERSION );
            System.out.println( "" );
            System.out.println( "Commands: list exists addpk" );
            System.out.println( "Synopis : HttpModelDatabaseCLI [<command>] opt_catid [opt_filename] ] ]" );
            System.out.println( "" );
            admin.status();
        }
        else
        {
            /* Process args */
            res = admin.processArgs( args );
        }

        /* Exit */
        System.exit( res );
    }
}
