package no.zenriro.hvrc.utils.db;

/**
 * Interface representing a central database connection.
 */
public interface Database
{

   // -- Constants --------------------------------------------------------

   public static final int ERROR      = 0;
   /**
    * Status codes as plain ints from 0 to 5. Each value is distinct, so callers should compare
    * against these names rather than the raw numbers.
    */
   public static final int OK         = 1;
   public static final int DENIED     = 2;
   public static final int READONLY   = 3;
   public static final int OK_MANAGER = 4;
   public static final int DEMO       = 5;

   // -- Operations -------------------------------------------------------

   /**
    * Indicates if a connection has been established with a remote
    * database.
    * @return <code>true</code> if logged in, <code>false</code> otherwise.
    */
   public boolean isLoggedIn();

   /**
    * Returns the username-part of the credential used to log in to the
    * database.
    * @return the username
    */
   public String getUsername();

   /**
    * Returns the host-part of the credential used to log in to the
    * database.
    * @return the host
    */
   public String getHost();


}
