package no.zenriro.hvrc.create.core.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.utils.util.SafeBundle;

/**
 * The server licence sent after the login replies (loginCheck.pl, loginProjectCheck.pl): the
 * rest of the reply is a Base64 block encrypted with the vendor's licence key. Once decrypted it
 * names the licensee, the expiry date, the user limit and the number of users, the kind of
 * licence (network, standalone or restricted standalone) and whether reviewing is allowed.
 * <p>
 * The licence key is not part of this project, so no block can be decrypted here: every licence
 * fails to decrypt and is invalid, and the tools fall back to what an invalid licence allows.
 */
public class License {

    private static final Logger log = Logger.getLogger(License.class.getName());

    private static final SafeBundle BUNDLE = new SafeBundle("no/zenriro/hvrc/create/core/core");

    /** The kinds of licence. */
    private enum Kind {
        NETWORK, STANDALONE, RESTRICTED
    }

    private final String host;
    private boolean decrypted = false;
    private String licensee = "";
    private Date expires = null;
    private int usersLimit = 0;
    private int users = 0;
    private Kind kind = null;
    private boolean reviewing = false;

    /**
     * Reads the licence block from the rest of the reply and checks it.
     *
     * @param reply the login reply, positioned after the user name
     * @param host the server the licence comes from
     * @param ignoreTimeout true when the caller tells the user about an expired licence itself
     */
    public License(BufferedReader reply, String host, boolean ignoreTimeout) {
        this.host = host;
        StringBuilder block = new StringBuilder();
        try {
            for (String line = reply.readLine(); line != null; line = reply.readLine()) {
                block.append(line.trim());
            }
            read(decrypt(block.toString()));
            decrypted = true;
        } catch (IOException | GeneralSecurityException | ParseException | RuntimeException e) {
            log.log(Level.WARNING, "The license from {0} could not be read: {1}", new Object[] { host, e.getMessage() });
        }
        if (hasExpired() && !ignoreTimeout) {
            log.log(Level.WARNING, "The license from {0} expired on {1}", new Object[] { host, expires });
        }
    }

    /**
     * Opens the encrypted block.
     *
     * @throws GeneralSecurityException always: the block is sealed with the vendor's licence key,
     *             which this project does not hold
     */
    private static String decrypt(String block) throws GeneralSecurityException {
        if (block.isEmpty()) {
            throw new GeneralSecurityException("No license block");
        }
        try {
            Base64.getMimeDecoder().decode(block);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("The license block is not Base64", e);
        }
        throw new GeneralSecurityException("No license key to decrypt the license block");
    }

    /**
     * Reads the fields of a decrypted licence: licensee, expires (yyyy-MM-dd, none for no end),
     * usersLimit (-1 for unlimited), users, kind (network, standalone, restricted) and reviewing.
     */
    private void read(String text) throws IOException, ParseException {
        Properties p = new Properties();
        p.load(new StringReader(text));
        licensee = p.getProperty("licensee", "");
        String date = p.getProperty("expires", "");
        expires = date.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse(date);
        usersLimit = Integer.parseInt(p.getProperty("usersLimit"));
        users = Integer.parseInt(p.getProperty("users"));
        kind = Kind.valueOf(p.getProperty("kind").toUpperCase());
        reviewing = Boolean.parseBoolean(p.getProperty("reviewing"));
    }

    /**
     * True when the licence decrypted, has not expired and the user limit holds.
     */
    public boolean isValid() {
        return decrypted && !hasExpired() && !hasTooManyUsers();
    }

    public boolean failedToDecrypt() {
        return !decrypted;
    }

    public boolean hasExpired() {
        return decrypted && expires != null && new Date().after(expires);
    }

    public boolean hasTooManyUsers() {
        return decrypted && usersLimit != -1 && users > usersLimit;
    }

    public boolean isStandalone() {
        return decrypted && kind == Kind.STANDALONE;
    }

    public boolean isRestrictedStandalone() {
        return decrypted && kind == Kind.RESTRICTED;
    }

    public boolean isRestrictedOrStandalone() {
        return isStandalone() || isRestrictedStandalone();
    }

    public boolean isReviewingAllowed() {
        return decrypted && reviewing;
    }

    /**
     * The number of users allowed, -1 for no limit, 0 without a readable licence.
     */
    public int getUsersLimit() {
        return usersLimit;
    }

    /**
     * The licensee's name, empty without a readable licence.
     */
    public String getLicensee() {
        return licensee;
    }

    /**
     * Why the licence is invalid, as message and title for the user.
     */
    public Pair<String, String> getExplanationMessage() {
        String message;
        if (!decrypted) {
            message = BUNDLE.getString("License_could_not_be_read");
        } else if (hasExpired()) {
            message = BUNDLE.getString("License_has_expired") + " " + expires;
        } else if (hasTooManyUsers()) {
            message = BUNDLE.getString("License_user_limit_exceeded") + " (" + users + " > " + usersLimit + ")";
        } else {
            message = BUNDLE.getString("License_is_valid");
        }
        return new Pair<>(message + "\n" + host, BUNDLE.getString("License_Check_Failed"));
    }

    /**
     * The server and the licence, as HTML.
     */
    public String getInfo() {
        String info = "<HTML><B>Server: </B> " + host;
        if (decrypted) {
            info += "<BR><B>Licensee: </B> " + licensee
                    + "<BR><B>Users: </B> " + users + " / " + (usersLimit == -1 ? "unlimited" : String.valueOf(usersLimit))
                    + (expires != null ? "<BR><B>Expires: </B> " + new SimpleDateFormat("yyyy-MM-dd").format(expires) : "");
        } else {
            info += "<BR><B>License: </B> " + BUNDLE.getString("License_could_not_be_read");
        }
        return info + "</HTML>";
    }
}
