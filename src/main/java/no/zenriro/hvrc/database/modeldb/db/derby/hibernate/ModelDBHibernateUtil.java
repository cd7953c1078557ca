/*
 * Builds the Hibernate session factory and the Derby JDBC connection URLs for the model database.
 * Static fields hold the connection mode, the server host and port, and the database home folder.
 * getDriver and getDBConnectionUrl read those fields, and both connectToDB and the lazily built
 * session factory rely on these two methods. Mode, host and port must be set before the first
 * getSessionFactory call, because the factory is built once and then cached. connectToDB opens and
 * closes one connection with creation enabled, so Derby makes the database if it does not yet
 * exist.
 */
package no.zenriro.hvrc.database.modeldb.db.derby.hibernate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class ModelDBHibernateUtil
{
    public static final String LOCALHOST = "localhost";
    public static final String PORT = "1527";
    public static final String DB_HOME_PROPERTY = "DB_HOME_PROPERTY";
    public static final String DB_NAME = "ModelBankDB";

    // DB modes
    public static final int EMBEDDED_MODE = 1;
    public static final int NETWORK_MODE_LOCALHOST = 2;
    public static final int NETWORK_MODE_SERVER = 3;

    // drivers
    private static final String NETWORK_DRIVER = "org.apache.derby.jdbc.ClientDriver";
    private static final String EMBEDDED_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    // default DB home below the user's home, overridable by the DB_HOME_PROPERTY system property
    private static final String USER_HOME = System.getProperty("user.home");
    /**
     * Replaced by the DB_HOME_PROPERTY system property each time getDBConnectionUrl runs with that
     * property set.
     */
    private static String dbHome = USER_HOME + "/.modelbank";

    /**
     * Built on the first getSessionFactory call and never rebuilt, so later mode, host or port
     * changes do not reach it.
     */
    private static SessionFactory sessionFactory;
    private static int mode = EMBEDDED_MODE;
    private static String host = LOCALHOST;
    /**
     * Used only in NETWORK_MODE_SERVER; the localhost network mode uses the LOCALHOST and PORT
     * constants instead.
     */
    private static String port = "1527";

    public static SessionFactory getSessionFactory()
    {
        if (sessionFactory == null)
            init();

        return sessionFactory;
    }

    public static void setMode(int mode)
    {
        ModelDBHibernateUtil.mode = mode;
    }

    public static int getMode()
    {
        return mode;
    }

    public static String getHost()
    {
        return host;
    }

    public static void setHost(String host)
    {
        ModelDBHibernateUtil.host = host;
    }

    public static String getPort()
    {
        return port;
    }

    public static void setPort(String port)
    {
        ModelDBHibernateUtil.port = port;
    }

    public static String getDriver()
    {
        String driver = null;

        // Only EMBEDDED_MODE gets the embedded driver; both network modes and any other value get
        // the client driver.
        if (mode == EMBEDDED_MODE) {
            driver = EMBEDDED_DRIVER;
        } else {
            driver = NETWORK_DRIVER;
        }
        return driver;
    }

    public static String getDBConnectionUrl(boolean withCreate)
    {
        String connectionURL = null;

        if (System.getProperty(DB_HOME_PROPERTY) != null) {
            dbHome = System.getProperty(DB_HOME_PROPERTY);
        }

        // Example in embedded mode with dbHome /home/u/.modelbank:
        // jdbc:derby:/home/u/.modelbank/ModelBankDB. Any mode other than 1 or 2 falls through to
        // the server branch, which uses the host and port fields.
        if ( mode == EMBEDDED_MODE ) {

            connectionURL = "jdbc:derby:" + dbHome + "/" + DB_NAME;

        } else if ( mode == NETWORK_MODE_LOCALHOST ) {

            // need to use "//"
            connectionURL = "jdbc:derby://" + LOCALHOST + ":" + PORT + "/" + dbHome + "/" + DB_NAME;

        } else /* ( mode == NETWORK_MODE_SERVER ) */ {

            connectionURL = "jdbc:derby://" + host + ":" + port + "/" + dbHome + "/" + DB_NAME;

        }

        // Derby creates the database on connect when this attribute is present.
        if ( withCreate ) {
            connectionURL += ";create=true";
        }

        return connectionURL;
    }

    public static boolean connectToDB()
    {
        boolean success = false;
        try {
            // The JDBC driver is loaded by loading its class.
            String jdbcDriver = getDriver();
            // Any failure, from a missing driver class to a refused connection, is caught below,
            // logged and turned into a false result.
            Class.forName(jdbcDriver).getDeclaredConstructor().newInstance();

            // Create The Database
            String connectionURL = getDBConnectionUrl(true);
            Connection con = DriverManager.getConnection(connectionURL, null);

            // execution successful
            con.close();
            success = true;

        } catch (java.lang.Throwable e) {
            Logger.getLogger(ModelDBHibernateUtil.class.getName()).log(Level.SEVERE, "Failed to connect to the model database!", e);
        }
        
        return success;
    }

    // init hibernate
    private static void init()
    {
        try {
            Configuration configuration = new Configuration();
            configuration.configure(ModelDBHibernateUtil.class.getResource( "/no/zenriro/hvrc/database/modeldb/db/derby/hibernate/hibernate.cfg.xml"));
 
            // connect to the database at the path given by the system property DB_HOME_PROPERTY (if it is specified) or user.home
            String dbConnectionURL = getDBConnectionUrl(false);
            configuration.setProperty("hibernate.connection.driver_class", getDriver());
            // Backslashes from a Windows-style home path become forward slashes before Hibernate
            // gets the URL; getDBConnectionUrl itself leaves them as they are.
            configuration.setProperty("hibernate.connection.url", dbConnectionURL.replace('\\', '/'));
            configuration.setProperty("hibernate.jdbc.use_streams_for_binary", "true");
            configuration.setProperty("hibernate.id.new_generator_mappings", "true");

            sessionFactory = configuration.buildSessionFactory();

        }
        catch (HibernateException ex) {
            System.err.println("Initial SessionFactory creation failed." + ex);
            // Only HibernateException is wrapped here. The error propagates out of
            // getSessionFactory and leaves sessionFactory null, so a later call runs init again.
            throw new ExceptionInInitializerError(ex);
        }
    }
}
