package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the suite's server: the HTTP server every tool but the LOD tool talks to. It
 * answers the scripts under CREATEscripts/&lt;db&gt;/&lt;name&gt;.pl (userdb, projectdb,
 * guidelinedb, itembank, conf) and CREATE4open/isCreateServerConfigured.pl, and serves the files
 * under CREATE/ (projects, guidelines, items) from a data folder, where it also keeps its users.
 * See package-info for the endpoints and their replies.
 * <p>
 * Start: {@code java -cp <classes> standin.server.StandInServer --port 8080 --data /tmp/create-data
 * [--admin-password PW]} and point the tools' {@code create.host} preference at
 * http://localhost:8080/. When the data folder holds no user yet, the user "admin" (all rights) is
 * made with the given password, or with a random one that is printed once on the console.
 * <p>
 * It is also the licence server, and it always refuses: it holds no licence, so the block it
 * sends after loginCheck.pl and loginProjectCheck.pl is random bytes in the block's shape (Base64
 * lines), which no key opens.
 * <p>
 * Every request but the root page and CREATE4open needs HTTP basic authentication by a user of
 * the server.
 */
public final class StandInServer {

    /** The server version create_server_info.pl reports. */
    static final String VERSION = "4.1.1";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A script: its reply is a String (text), a byte[] (binary) or null (not found). */
    interface Script {
        Object run(Call c) throws IOException;
    }

    /** One request to a script: the caller, the '+'-separated arguments and the body. */
    static final class Call {
        final UserDb.User user;
        final List<String> args = new ArrayList<>();
        final byte[] body;
        /** The server's address as the client used it, e.g. "http://localhost:8080/". */
        final String base;

        Call(UserDb.User user, String query, byte[] body, String base) {
            this.user = user;
            this.body = body;
            this.base = base;
            if (query != null && !query.isEmpty()) {
                for (String a : query.split("\\+", -1)) {
                    args.add(URLDecoder.decode(a, Store.TEXT));
                }
            }
        }

        String arg(int i) {
            return i < args.size() ? args.get(i) : "";
        }

        /** The body as text, without the "text=" that text uploads begin with. */
        String text() {
            String t = new String(body, Store.TEXT);
            return t.startsWith("text=") ? t.substring(5) : t;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final File data;
    private final UserDb users;
    private final Map<String, Script> scripts = new HashMap<>();

    private StandInServer(int port, File data, String adminPassword) throws IOException {
        this.data = data;
        File create = new File(data, "CREATE");
        for (String d : new String[] {"projects", "guidelines", "items"}) {
            new File(create, d).mkdirs();
        }
        users = new UserDb(new File(data, "users"));
        if (users.isEmpty()) {
            String pw = adminPassword != null ? adminPassword : randomPassword();
            users.create("admin", "Administrator", pw, true);
            if (adminPassword == null) {
                System.out.println("Created user admin with password " + pw);
            }
        }
        scripts.put("conf/create_server_info.pl", c -> VERSION);
        scripts.put("conf/getEncoding.pl", c -> "ISO8859_1");
        scripts.put("conf/getDNS.pl", c -> c.base);
        users.register(scripts);
        new ProjectDb(create, new File(data, "tmp"), users).register(scripts);
        new GuidelineDb(new File(create, "guidelines")).register(scripts);
        new ItemBank(new File(create, "items"), new File(data, "itembank-template.txt")).register(scripts);
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /**
     * Starts a server.
     *
     * @param port the port, 0 for any free one
     * @param data the data folder
     * @param adminPassword the password of the first user "admin" when the folder holds no user
     *            yet, null for a random one
     */
    public static StandInServer start(int port, File data, String adminPassword) throws IOException {
        return new StandInServer(port, data, adminPassword);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdown();
    }

    /**
     * The licence block sent after a login reply: random bytes as Base64 lines. The stand-in holds
     * no licence, and no key opens this block.
     */
    static String licenceBlock() {
        byte[] block = new byte[192];
        RANDOM.nextBytes(block);
        return Base64.getMimeEncoder().encodeToString(block) + "\n";
    }

    private static String randomPassword() {
        String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            // Repeated slashes count as one, as on a common web server. A target "//CREATE/x"
            // parses as authority "CREATE" and path "/x", so the authority goes back in front.
            URI target = ex.getRequestURI();
            String path = ((target.getScheme() == null && target.getAuthority() != null ? "/" + target.getAuthority() : "")
                    + target.getPath()).replaceAll("/{2,}", "/");
            byte[] body = in.readAllBytes();
            if (path.equals("/") || path.isEmpty()) {
                reply(ex, 200, "text/html", rootPage().getBytes(Store.TEXT));
                return;
            }
            if (path.equals("/CREATE4open/isCreateServerConfigured.pl")) {
                reply(ex, 200, "text/plain", "ok".getBytes(Store.TEXT));
                return;
            }
            UserDb.User user = users.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in server\"");
                reply(ex, 401, "text/plain", "Authentication required".getBytes(Store.TEXT));
                return;
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + getPort()) + "/";
            if (path.startsWith("/CREATEscripts/")) {
                Script s = scripts.get(path.substring("/CREATEscripts/".length()));
                Object out = null;
                if (s != null) {
                    Call c = new Call(user, ex.getRequestURI().getRawQuery(), body, base);
                    synchronized (this) {
                        try {
                            out = !user.enabled ? "denied" : s.run(c);
                        } catch (IOException | RuntimeException e) {
                            out = "error";
                        }
                    }
                }
                if (out instanceof byte[]) {
                    reply(ex, 200, "application/octet-stream", (byte[]) out);
                } else if (out != null) {
                    reply(ex, 200, "text/plain; charset=ISO-8859-1", ((String) out).getBytes(Store.TEXT));
                } else {
                    reply(ex, 404, "text/plain", "Not found".getBytes(Store.TEXT));
                }
            } else if (path.startsWith("/CREATE/") && user.enabled) {
                serveFile(ex, path.substring(1));
            } else {
                reply(ex, 404, "text/plain", "Not found".getBytes(Store.TEXT));
            }
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        File f;
        try {
            f = new File(data, Store.path(path));
        } catch (IOException e) {
            reply(ex, 404, "text/plain", "Not found".getBytes(Store.TEXT));
            return;
        }
        if (f.isFile()) {
            reply(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
        } else if (f.isDirectory()) {
            StringBuilder sb = new StringBuilder("<html><body><h1>/" + Store.html(path) + "</h1><ul>\n");
            for (File c : Store.dirs(f)) {
                sb.append("<li><a href=\"").append(Store.html(c.getName())).append("/\">").append(Store.html(c.getName())).append("/</a></li>\n");
            }
            File[] files = f.listFiles(File::isFile);
            Arrays.sort(files);
            for (File c : files) {
                sb.append("<li><a href=\"").append(Store.html(c.getName())).append("\">").append(Store.html(c.getName())).append("</a></li>\n");
            }
            reply(ex, 200, "text/html", sb.append("</ul></body></html>\n").toString().getBytes(Store.TEXT));
        } else {
            reply(ex, 404, "text/plain", "Not found".getBytes(Store.TEXT));
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".html") || n.endsWith(".htm")) {
            return "text/html";
        } else if (n.endsWith(".txt")) {
            return "text/plain";
        } else if (n.endsWith(".xml") || n.endsWith(".dae")) {
            return "text/xml";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".gif")) {
            return "image/gif";
        } else if (n.endsWith(".wrl")) {
            return "model/vrml";
        }
        return "application/octet-stream";
    }

    /** The plain page Server Admin shows: what the server holds, with links to its folders. */
    private String rootPage() {
        int projects = Store.dirs(new File(data, "CREATE/projects")).length;
        int sets = Store.dirs(new File(data, "CREATE/guidelines")).length;
        return "<html><head><title>Server</title></head><body>\n<h1>Server " + VERSION + "</h1>\n"
                + "<p>Stand-in for the suite's server. Data folder: " + Store.html(data.getAbsolutePath()) + "</p>\n<ul>\n"
                + "<li>Users: " + users.count() + "</li>\n"
                + "<li><a href=\"CREATE/projects/\">Projects</a>: " + projects + "</li>\n"
                + "<li><a href=\"CREATE/guidelines/\">Guideline sets</a>: " + sets + "</li>\n"
                + "<li><a href=\"CREATE/items/\">Model bank</a></li>\n</ul>\n"
                + "<p>The licence check always fails: this server holds no licence.</p>\n</body></html>\n";
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : (out.length == 0 ? -1 : out.length));
        if (!head && out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        File data = null;
        String adminPassword = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(args[i + 1]);
                    break;
                case "--data":
                    data = new File(args[i + 1]);
                    break;
                case "--admin-password":
                    adminPassword = args[i + 1];
                    break;
                default:
                    data = null;
                    i = args.length;
            }
        }
        if (data == null) {
            System.err.println("Usage: StandInServer --port <port> --data <folder> [--admin-password <password>]");
            System.exit(1);
        }
        StandInServer server = start(port, data, adminPassword);
        System.out.println("Serving " + data.getAbsolutePath() + " at http://localhost:" + server.getPort() + "/");
    }

    /** Decodes the user name and password of a basic Authorization header, null if none. */
    static String[] credentials(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String s = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = s.indexOf(':');
        return colon < 0 ? null : new String[] {s.substring(0, colon), s.substring(colon + 1)};
    }
}
