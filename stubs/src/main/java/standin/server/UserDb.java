package standin.server;


import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import standin.server.StandInServer.Call;
import standin.server.StandInServer.Script;

/**
 * Stand-in for the suite's server: its users (one properties file a user, the password kept as a
 * salted PBKDF2 hash) and the userdb scripts. The rights are those of the User Tool: ut (user
 * administration), gt (guidelines), mbt (model bank), pmt (projects).
 */
final class UserDb {

    /** A user of the server. */
    static final class User {
        final String name;
        String fullName;
        String password;
        boolean enabled;
        boolean ut;
        boolean gt;
        boolean mbt;
        boolean pmt;

        User(String name) {
            this.name = name;
        }

        boolean isAdmin() {
            return name.equals("admin") || ut;
        }
    }

    private final File dir;

    UserDb(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    boolean isEmpty() {
        return count() == 0;
    }

    int count() {
        String[] names = dir.list((d, n) -> n.endsWith(".properties"));
        return names == null ? 0 : names.length;
    }

    void register(Map<String, Script> scripts) {
        scripts.put("userdb/loginCheck.pl", this::loginCheck);
        scripts.put("userdb/getUserData.pl", this::getUserData);
        scripts.put("userdb/createNewUser.pl", this::createNewUser);
        scripts.put("userdb/setPassword.pl", this::setPassword);
        scripts.put("userdb/setFullName.pl", this::setFullName);
        scripts.put("userdb/disableUser.pl", this::disableUser);
        scripts.put("userdb/adminRights.pl", this::adminRights);
    }

    /** The user the header names if the password matches, else null. */
    User authenticate(String header) {
        try {
            String[] cred = StandInServer.credentials(header);
            User u = cred == null ? null : get(cred[0]);
            return u != null && u.password.equals(hash(cred[1], u.password.split(":")[0])) ? u : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    User get(String name) throws IOException {
        File f = new File(dir, Store.path(name.toLowerCase()) + ".properties");
        if (!f.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(f.toPath())) {
            p.load(in);
        }
        User u = new User(name.toLowerCase());
        u.fullName = p.getProperty("fullname", u.name);
        u.password = p.getProperty("password", "");
        u.enabled = Boolean.parseBoolean(p.getProperty("enabled"));
        u.ut = Boolean.parseBoolean(p.getProperty("ut"));
        u.gt = Boolean.parseBoolean(p.getProperty("gt"));
        u.mbt = Boolean.parseBoolean(p.getProperty("mbt"));
        u.pmt = Boolean.parseBoolean(p.getProperty("pmt"));
        return u;
    }

    private void save(User u) throws IOException {
        Properties p = new Properties();
        p.setProperty("fullname", u.fullName);
        p.setProperty("password", u.password);
        p.setProperty("enabled", String.valueOf(u.enabled));
        p.setProperty("ut", String.valueOf(u.ut));
        p.setProperty("gt", String.valueOf(u.gt));
        p.setProperty("mbt", String.valueOf(u.mbt));
        p.setProperty("pmt", String.valueOf(u.pmt));
        try (OutputStream out = Files.newOutputStream(new File(dir, u.name + ".properties").toPath())) {
            p.store(out, "user " + u.name);
        }
    }

    void create(String name, String fullName, String password, boolean allRights) throws IOException {
        User u = new User(name);
        u.fullName = fullName;
        u.password = hash(password, null);
        u.enabled = true;
        u.ut = u.gt = u.mbt = u.pmt = allRights;
        save(u);
    }

    /** "salt:hash" of a password; a new salt when none is given. */
    private static String hash(String password, String salt) throws IOException {
        try {
            byte[] s;
            if (salt == null) {
                s = new byte[16];
                new SecureRandom().nextBytes(s);
            } else {
                s = Base64.getDecoder().decode(salt);
            }
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), s, 10000, 256)).getEncoded();
            return Base64.getEncoder().encodeToString(s) + ":" + Base64.getEncoder().encodeToString(h);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * loginCheck.pl?tool: "ok", the user name and the licence block when the user may use the
     * tool (2 UT, 3 GT, 4 MBT, 5 PMT, 9 Server Admin need the right; the others need only an
     * enabled user), else "denied".
     */
    private Object loginCheck(Call c) {
        User u = c.user;
        boolean ok;
        switch (c.arg(0)) {
            case "2":
            case "9":
                ok = u.isAdmin();
                break;
            case "3":
                ok = u.gt;
                break;
            case "4":
                ok = u.mbt;
                break;
            case "5":
                ok = u.pmt;
                break;
            default:
                ok = true;
        }
        return ok ? "ok\n" + u.name + "\n" + StandInServer.licenceBlock() : "denied";
    }

    /** getUserData.pl: a line a user: name, full name (spaces as '_'), enabled, ut, gt, mbt, pmt. */
    private Object getUserData(Call c) throws IOException {
        StringBuilder sb = new StringBuilder();
        String[] names = dir.list((d, n) -> n.endsWith(".properties"));
        Arrays.sort(names);
        for (String n : names) {
            User u = get(n.substring(0, n.length() - ".properties".length()));
            sb.append(u.name).append(' ').append(u.fullName.replace(' ', '_')).append(' ').append(u.enabled).append(' ')
                    .append(u.ut).append(' ').append(u.gt).append(' ').append(u.mbt).append(' ').append(u.pmt).append('\n');
        }
        return sb.toString();
    }

    /**
     * createNewUser.pl?name+fullname+password: makes a user, or enables a disabled one with the
     * new full name and password. "denied" for an enabled user or a caller without the ut right.
     */
    private Object createNewUser(Call c) throws IOException {
        String name = c.arg(0).toLowerCase();
        if (!c.user.isAdmin()) {
            return "denied";
        }
        if (!name.matches("[a-z0-9._-]+") || c.arg(2).isEmpty()) {
            return "error";
        }
        User u = get(name);
        if (u == null) {
            create(name, c.arg(1).replace('_', ' '), c.arg(2), false);
            return "ok";
        } else if (u.enabled) {
            return "denied";
        }
        u.enabled = true;
        u.fullName = c.arg(1).replace('_', ' ');
        u.password = hash(c.arg(2), null);
        save(u);
        return "ok";
    }

    /**
     * setPassword.pl?name+password, or setPassword.pl?name with the password posted as
     * "text=password": the user's own, or any but admin's for a ut user.
     */
    private Object setPassword(Call c) throws IOException {
        User u = get(c.arg(0));
        String password = c.args.size() > 1 ? c.arg(1) : URLDecoder.decode(c.text(), Store.TEXT);
        if (u == null || password.isEmpty()) {
            return "error";
        }
        if (!u.name.equals(c.user.name) && (!c.user.isAdmin() || u.name.equals("admin"))) {
            return "denied";
        }
        u.password = hash(password, null);
        save(u);
        return "ok";
    }

    /** setFullName.pl?name+fullname (spaces as '_'): the user's own, or any for a ut user. */
    private Object setFullName(Call c) throws IOException {
        User u = get(c.arg(0));
        if (u == null) {
            return "error";
        }
        if (!u.name.equals(c.user.name) && !c.user.isAdmin()) {
            return "denied";
        }
        u.fullName = c.arg(1).replace('_', ' ');
        save(u);
        return "ok";
    }

    /** disableUser.pl?name: for a ut user; admin and the caller can't be disabled. */
    private Object disableUser(Call c) throws IOException {
        User u = get(c.arg(0));
        if (u == null) {
            return "error";
        }
        if (!c.user.isAdmin() || u.name.equals("admin") || u.name.equals(c.user.name)) {
            return "denied";
        }
        u.enabled = false;
        save(u);
        return "ok";
    }

    /** adminRights.pl?name+ut+gt+mbt+pmt: for a ut user; admin keeps all rights. */
    private Object adminRights(Call c) throws IOException {
        User u = get(c.arg(0));
        if (u == null || c.args.size() < 5) {
            return "error";
        }
        if (!c.user.isAdmin() || u.name.equals("admin")) {
            return "denied";
        }
        u.ut = Boolean.parseBoolean(c.arg(1));
        u.gt = Boolean.parseBoolean(c.arg(2));
        u.mbt = Boolean.parseBoolean(c.arg(3));
        u.pmt = Boolean.parseBoolean(c.arg(4));
        save(u);
        return "ok";
    }
}
