/*
 * Talks to a server over HTTP and HTTPS URL connections: it posts text, text files, binary files
 * and zipped folders, calls server scripts, downloads and unpacks zip archives, and tidies server
 * URLs. Most calls open a fresh URLConnection, write any request body, then read the first reply
 * line and map it to one of the status codes or return it raw. I/O failures are mostly logged and
 * turned into ERROR, null or an empty array rather than thrown. Static state is a lazily built
 * CreateProxySelector and the last reachability result. The URL helpers chain: extractHost and
 * getIpAddressOfHost call fixUrl, which calls makeHttp.
 */
package no.zenriro.hvrc.create.core.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.application.ToolFrame;
import no.zenriro.hvrc.utils.progress.WaitDialog;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.util.TextUtils;
import no.zenriro.hvrc.utils.zip.ZipHelper;

/**
 * HttpUtils is a utility class for HTTP and HTTPS operations.
 */
public final class HttpUtils {

    private static final Logger log = Logger.getLogger(HttpUtils.class.getName());

    /**
     * Status codes returned by the int methods. They are private, so callers outside the class
     * only ever see the raw numbers 0 to 3.
     */
    private static final int ERROR = 0;
    private static final int OK = 1;
    private static final int DENIED = 2;
    private static final int READONLY = 3;
    /**
     * Loaded once at class initialisation; the keys read here are "Testing_connection" and
     * "Error".
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core");

    /**
     * Read once at class load; only a property value of "true", in any case, counts as headless.
     */
    private static final boolean IS_HEADLESS = Boolean.parseBoolean(System.getProperty("java.awt.headless"));
    /**
     * Built on first use by getProxySelector and kept for the life of the class; building it does
     * not install it as the JVM default, which needs makeDefault.
     */
    private static CreateProxySelector proxySelector;
    /**
     * Holds the latest reachability result; in GUI mode it is written by the background worker and
     * read by the calling thread.
     */
    private static boolean isHostReachable = true;

    static {
        proxySelector = null;
    }

    private HttpUtils() {
    }

    /**
     * The first call wraps whatever ProxySelector.getDefault() returns at that moment, and every
     * later call returns that same instance even if the JVM default changes afterwards.
     */
    public static CreateProxySelector getProxySelector() {
        // set up ProxySelector
        if (proxySelector == null) {
            proxySelector = new CreateProxySelector(ProxySelector.getDefault());
        }
        return proxySelector;
    }

    /**
     * Resets the shared flag to false, then runs the check: on the calling thread when headless,
     * otherwise in a SwingWorker while a wait dialog is shown. The value returned is whatever the
     * shared flag holds when the dialog step returns.
     */
    public static boolean isHostReachable(final String host) {
        isHostReachable = false;
        if (IS_HEADLESS) {
            WaitDialog notice = null;
            isHostReachable = testIsHostReachable(host);
        } else {
            WaitDialog notice = new WaitDialog((JFrame) null, BUNDLE.getString("Testing_connection"));
            // One-element array so the anonymous worker and the lambda can share a mutable flag,
            // which a captured local variable cannot be.
            boolean[] checked = new boolean[1];
            new SwingWorker() {

                @Override
                public Object construct() {
                    // Writes the shared static field from the worker thread, which is why the
                    // result is passed through the field and not through the return value of
                    // construct.
                    isHostReachable = testIsHostReachable(host);
                    return this;
                }

                @Override
                public void finished() {
                    // Set before hiding the dialog, so a show that runs after this point passes
                    // false and leaves the dialog hidden.
                    checked[0] = true;
                    if (notice != null) {
                        notice.setVisible(false);
                    }
                }
            }.start();
            if (notice != null) {
                // The event thread shows the dialog, unless the check has ended: shown from another
                // thread, a hide that came between the show and its wait left that thread waiting.
                Runnable show = () -> notice.setVisible(!checked[0]);
                if (SwingUtilities.isEventDispatchThread()) {
                    show.run();
                } else {
                    try {
                        // Blocks the calling thread until the show step has run on the event
                        // thread; a failure here is only logged at FINE and the method carries on.
                        SwingUtilities.invokeAndWait(show);
                    } catch (InterruptedException | InvocationTargetException e) {
                        log.log(Level.FINE, e.toString(), e);
                    }
                }
            }
        }
        // The argument is either "" or "not ", giving "is accessible" or "is not accessible".
        log.log(Level.FINE, "HVRC CREATE Server is {0}accessible", (isHostReachable ? "" : "not "));

        return isHostReachable;
    }

    /**
     * The host string must be a full URL ending in "/": a string that URI.create rejects throws
     * IllegalArgumentException to the caller, and the script path below is added by plain
     * concatenation.
     */
    private static boolean testIsHostReachable(String host) {
        boolean testHasPassed = false;
        try {
            URL url = URI.create(host).toURL();
            URLConnection urlc = url.openConnection();
            // Only the read timeout is set; the connect step uses the connection's default connect
            // timeout.
            urlc.setReadTimeout(10000);
            urlc.connect();
            // Connections that are not HTTP, such as file URLs, can connect successfully and still
            // leave the result false.
            if (urlc instanceof HttpURLConnection) {
                // disconnect immediately
                ((HttpURLConnection) urlc).disconnect();
                // try to reach server script
                log.log(Level.FINE, "HttpUtils: Checking if {0} is a valid HVRC CREATE Server...", host);
                String path = host + "CREATE4open/isCreateServerConfigured.pl";
                String result = callServerScript(path);
                // A null result means the script call failed or sent an empty reply; a non-null
                // line other than "ok" (case ignored) means the server answered but is not
                // activated.
                if (result != null) {
                    if (result.equalsIgnoreCase("ok")) {
                        testHasPassed = true;
                        log.log(Level.FINE, "HttpUtils: Host is a valid and activated HVRC CREATE Server");
                    } else {
                        ToolFrame.postSystemNotification(host + " is a valid HVRC CREATE Server but has"
                                + " not been activated.");
                    }
                } else {
                    ToolFrame.postSystemNotification(host + " is not a valid HVRC CREATE Server.");
                }
            }
        } catch (IOException ioex) {
            // Both the first connect and the script URL failures that throw land here;
            // callServerScript catches its own IOException, so a failed script call reaches the
            // null branch above instead.
            ToolFrame.postSystemNotification("Failed to verify if " + host + " is a valid HVRC CREATE Server.");
            log.log(Level.FINE, ioex.toString(), ioex);
        }

        return testHasPassed;
    }

    /**
     * Nullsafe disconnect.
     *
     * @param conn The connection to disconnect
     */
    public static void disconnect(URLConnection conn) {
        // Only HttpURLConnection has disconnect, so other connection types are left untouched.
        if (conn != null && conn instanceof HttpURLConnection) {
            ((HttpURLConnection) conn).disconnect();
        }
    }

    /**
     * Starts as true and only an HTTPS connection can keep it; a plain HTTP URL returns false
     * without connecting. On a failed connect it fetches the server certificates and retries only
     * if addCertificate accepts the first one.
     */
    public static boolean isTrusted(String url) {
        boolean isTrusted = true;
        try {
            URLConnection connection = URI.create(url).toURL().openConnection();
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                try {
                    httpsConnection.setReadTimeout(10000);
                    httpsConnection.connect();
                    httpsConnection.disconnect();
                } catch (IOException ioex) {
                    log.log(Level.SEVERE, ioex.toString(), ioex);
                    // maybe invalid certificate
                    httpsConnection.getInputStream();
                    Certificate[] certificates = httpsConnection.getServerCertificates();
                    if (certificates != null && certificates.length > 0 && addCertificate(certificates[0])) {
                        // certificate was installed
                        // try again
                        httpsConnection.connect();
                        httpsConnection.disconnect();
                    } else {
                        // failed, still not trusted
                        isTrusted = false;
                    }
                }
            } else {
                // Non-HTTPS URLs count as not trusted even when the server is reachable.
                isTrusted = false;
            }
        } catch (IOException ioex) {
            isTrusted = false;
            log.log(Level.SEVERE, ioex.toString(), ioex);
        }
        log.log(Level.FINE, "Host is {0}trusted for secure connection", (isTrusted ? "" : "not "));
        if (isTrusted) {
            // A notification is posted only on success; failures are logged only.
            ToolFrame.postSystemNotification("Secure connection established to host at " + url);
        }

        return isTrusted;
    }

    /**
     * Always returns false; it only logs the certificate and the manual-install warnings, and only
     * when DEBUG is on and the certificate is non-null.
     */
    public static boolean addCertificate(Certificate cert) {
        if (CREATEVersion.DEBUG && cert != null) {
            log.log(Level.FINE, "Received certificate:\n{0}", cert);
            log.log(Level.WARNING, "Add certificate to keystore not implemented for untrusted CAs.");
            log.log(Level.WARNING, "Certificate needs to be installed manually.");
        }
        return false;
    }

    /**
     * Posts the body "text=" followed by the text as given, so "abc" is sent as text=abc. Returns
     * OK only when the first reply line is "ok" (case ignored); any other line or no reply gives
     * DENIED, and an IOException gives ERROR.
     */
    public static int transferText(URL url, String text) {
        if (CREATEVersion.DEBUG) {
            log.log(Level.FINE, "url = {0}\ntext={1}", new Object[]{url, text});
        }
        int result = OK;
        // A null text throws NullPointerException here, before any connection is opened.
        StringBuilder strbuf = new StringBuilder(text);
        strbuf.insert(0, "text=");

        try {
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            OutputStream outStream = conn.getOutputStream();
            OutputStreamWriter outWriter = new OutputStreamWriter(outStream, TextUtils.getDefaultCharset());
            outWriter.write(strbuf.toString());
            // Closing the writer flushes its encoder buffer; the body has to be complete before
            // getInputStream, which is where an HTTP connection sends the request and reads the
            // response.
            outWriter.close();

            // obtain reply
            InputStream inputStream = conn.getInputStream();
            BufferedReader input = new BufferedReader(new InputStreamReader(inputStream, TextUtils.getDefaultCharset()));
            String reply = input.readLine();
            input.close();
            if (reply == null || !reply.equalsIgnoreCase("ok")) {
                result = DENIED;
            }
        } catch (IOException ioex) {
            log.log(Level.SEVERE, "Error sending text to server");
            log.log(Level.SEVERE, ioex.toString(), ioex);
            result = ERROR;
        }
        return result;
    }

    /**
     * Sends the text without any prefix and returns the first reply line. Null means either an
     * empty reply or an IOException, and the caller cannot tell which.
     */
    public static String transferString(URL url, String text) {
        if (CREATEVersion.DEBUG) {
            log.log(Level.FINE, "url = {0}\ntext={1}", new Object[]{url, text});
        }
        String reply = null;
        StringBuilder strbuf = new StringBuilder(text);

        try {
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            OutputStream outStream = conn.getOutputStream();
            OutputStreamWriter outWriter = new OutputStreamWriter(outStream, TextUtils.getDefaultCharset());

            outWriter.write(strbuf.toString());
            outWriter.close();

            // obtain reply
            InputStream inputStream = conn.getInputStream();
            BufferedReader input = new BufferedReader(new InputStreamReader(inputStream, TextUtils.getDefaultCharset()));
            reply = input.readLine();
            input.close();
        } catch (IOException ioex) {
            log.log(Level.SEVERE, "Error sending text to server");
            log.log(Level.SEVERE, ioex.toString(), ioex);
            reply = null;
        }
        return reply;
    }

    /**
     * Re-sends the file one line at a time with each line ending in CRLF, then adds one empty CRLF
     * line, so a file holding "a\nb" is sent as "a\r\nb\r\n\r\n". A missing file raises
     * FileNotFoundException, which is an IOException and gives ERROR.
     */
    public static int transferTextFile(URL url, String textFile) {
        if (CREATEVersion.DEBUG) {
            log.log(Level.FINE, "url = {0}\nfile={1}", new Object[]{url, textFile});
        }
        int result = OK;
        try {
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStream stream = conn.getOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            try {
                FileInputStream finput = new FileInputStream(textFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(finput, TextUtils.getDefaultCharset()));
                try {
                    String str;
                    while ((str = reader.readLine()) != null) {
                        output.write((str + "\r\n").getBytes(TextUtils.getDefaultCharset()));
                    }
                } finally {
                    reader.close();
                }

                // writeBytes writes only the low byte of each char, which is exact for the two
                // ASCII characters here.
                output.writeBytes("\r\n");

                stream.flush();
            } finally {
                output.close();
            }

            // obtain reply
            InputStream inputStream = conn.getInputStream();
            BufferedReader input = new BufferedReader(new InputStreamReader(inputStream, TextUtils.getDefaultCharset()));
            String reply = input.readLine();
            input.close();

            // No reply or "failed" gives ERROR, "permission denied" gives DENIED, "read only"
            // gives READONLY; "ok" and any other unlisted reply leave the result at OK.
            if (reply == null) {
                result = ERROR;
            } else if (!reply.equalsIgnoreCase("ok")) {
                if (reply.equalsIgnoreCase("permission denied")) {
                    result = DENIED;
                } else if (reply.equalsIgnoreCase("failed")) {
                    result = ERROR;
                } else if (reply.equalsIgnoreCase("read only")) {
                    result = READONLY;
                }
            }
        } catch (IOException ioex) {
            log.log(Level.SEVERE, "Error sending text to server");
            log.log(Level.SEVERE, ioex.toString(), ioex);
            result = ERROR;
        }
        return result;
    }

    /**
     * Sends a GET, reads only the first reply line and maps it through scriptResult.
     */
    public static int callScript(URL url) {
        if (CREATEVersion.DEBUG) {
            log.log(Level.FINE, "call script url = {0}", url);
        }
        try {
            URLConnection conn = url.openConnection();
            conn.setUseCaches(false);

            // obtain reply
            InputStream inputStream = conn.getInputStream();
            BufferedReader input = new BufferedReader(new InputStreamReader(inputStream, TextUtils.getDefaultCharset()));
            String response = input.readLine();
            input.close();
            if (CREATEVersion.DEBUG) {
                log.log(Level.FINE, "response = {0}", response);
            }
            return scriptResult(response);
        } catch (IOException ioex) {
            log.log(Level.SEVERE, "Error executing script on server");
            log.log(Level.SEVERE, ioex.toString(), ioex);
            return ERROR;
        }
    }

    /** The result of a script from the first line of its reply, null when there was none. */
    public static int scriptResult(String response) {
        // For example, null or "error" gives ERROR, "denied" or "permission denied" gives DENIED,
        // and any other line, "" and "failed" included, gives OK.
        if (response == null || response.equalsIgnoreCase("error")) {
            return ERROR;
        } else if (response.equalsIgnoreCase("denied") || response.equalsIgnoreCase("permission denied")) {
            return DENIED;
        } else {
            return OK;
        }
    }

    /**
     * A MalformedURLException from toURL is caught and gives ERROR; a string that URI.create
     * rejects, or a relative URI given to toURL, throws IllegalArgumentException to the caller.
     */
    public static int callScript(String s_url) {
        int result = ERROR;
        try {
            URL url = URI.create(s_url).toURL();
            result = callScript(url);
        } catch (IOException ioex) {
            log.log(Level.SEVERE, "Invalid address ({0})", s_url);
            log.log(Level.SEVERE, ioex.toString(), ioex);
        }
        return result;
    }

    /**
     * Same GET as callScript but returns the raw first reply line, or null when there is no reply
     * or an IOException occurs.
     */
    public static String callServerScript(String url) {
        if (CREATEVersion.DEBUG) {
            log.log(Level.FINE, "call server script url = {0}", url);
        }
        String reply = null;
        try {
            URLConnection conn = URI.create(url).toURL().openConnection();
            conn.setUseCaches(false);

            // obtain reply
            InputStream inputStream = conn.getInputStream();
            BufferedReader input = new BufferedReader(new InputStreamReader(inputStream, TextUtils.getDefaultCharset()));
            reply = input.readLine();
            input.close();
        } catch (IOException ioex) {
            log.log(Level.SEVERE, "Error executing script on server");
            log.log(Level.SEVERE, ioex.toString(), ioex);
            reply = null;
        }
        return reply;
    }

    /**
     * Copies the stream into the request body, then maps the first reply line exactly as
     * scriptResult does. The given stream is closed in the finally block as well, so it is
     * released on the failure paths too.
     */
    public static int transferBinary(URL url, InputStream is) {
        try {
            URLConnection conn = url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            BufferedInputStream bufferedInput = new BufferedInputStream(is);
            BufferedOutputStream bufferedOutput = new BufferedOutputStream(conn.getOutputStream());
            int c;
            // read returns one byte from 0 to 255, or -1 at the end; the buffered wrappers keep
            // this byte-at-a-time loop from hitting the underlying streams for every byte.
            while ((c = bufferedInput.read()) != -1) {
                bufferedOutput.write(c);
            }
            is.close();
            bufferedInput.close();
            bufferedOutput.flush();
            bufferedOutput.close();

            DataInputStream stream = new DataInputStream(conn.getInputStream());
            BufferedReader rives = new BufferedReader(new InputStreamReader(stream, TextUtils.getDefaultCharset()));
            String response = rives.readLine();
            rives.close();
            stream.close();
            if (response == null) {
                return ERROR;
            } else {
                if (response.equalsIgnoreCase("error")) {
                    return ERROR;
                } else if (response.equalsIgnoreCase("denied") || response.equalsIgnoreCase("permission denied")) {
                    return DENIED;
                } else {
                    return OK;
                }
            }
        } catch (IOException ioex) {
            log.log(Level.SEVERE, "Error sending binary file to server");
            log.log(Level.SEVERE, ioex.toString(), ioex);
            return ERROR;
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
                log.log(Level.FINE, ignored.toString(), ignored);
            }
        }
    }

    /**
     * A missing file gives ERROR before any connection is opened; otherwise the opened stream is
     * handed to the overload, which closes it.
     */
    public static int transferBinary(URL url, File binaryFile) {
        if (CREATEVersion.DEBUG) {
            log.log(Level.FINE, "url = {0}\nfile = {1}", new Object[]{url, binaryFile});
        }
        try {
            FileInputStream stream = new FileInputStream(binaryFile);
            return transferBinary(url, stream);
        } catch (FileNotFoundException ex) {
            log.log(Level.SEVERE, ex.toString(), ex);
            return ERROR;
        }
    }

    /**
     * Zips the folder into the temp directory and uploads the archive. A zip failure returns
     * DENIED and queues an error dialog, and the temporary archive is deleted after the upload
     * whatever the result.
     */
    public static int zipAndUploadFolder(URL url, File sourceFolder) {
        if (CREATEVersion.DEBUG) {
            log.log(Level.FINE, "url = {0}\ndirectory = {1}", new Object[]{url, sourceFolder});
        }
        // Turns any backslashes in the temp path into the platform separator, so the path is
        // unchanged on systems whose separator is a backslash.
        String tempDirPath = System.getProperty("java.io.tmpdir").replace('\\', File.separatorChar);
        try {
            new ZipHelper(sourceFolder, tempDirPath + "/");
        } catch (IOException ioex) {
            log.log(Level.SEVERE, "Error creating folder archive");
            log.log(Level.SEVERE, ioex.toString(), ioex);
            invokeMessageLater(ioex.getMessage(), BUNDLE.getString("Error"));
            return DENIED;
        }
        // The upload reads the archive from this path, for example "/tmp/proj.zip" for a folder
        // named proj and a temp directory of "/tmp"; if no file is there, transferBinary returns
        // ERROR.
        String zipFilePath = tempDirPath + File.separator + sourceFolder.getName() + ".zip";
        File zipFile = new File(zipFilePath);
        int result = transferBinary(url, zipFile);
        // A delete failure is only logged and does not change the upload result.
        if (!zipFile.delete()) {
            log.log(Level.SEVERE, "Failed to delete temporary file ({0})", zipFile);
        }

        return result;
    }

    /**
     * Reads the response as a zip stream and writes each entry under the destination folder. Any
     * IOException, including the path check below, stops extraction and returns ERROR; files
     * already written stay on disk.
     */
    public static int downloadAndExtractZip(URL url, File destinationFolder) {
        if (CREATEVersion.DEBUG) {
            log.log(Level.FINE, "url = {0}\ndirectory = {1}", new Object[]{url, destinationFolder});
        }
        String destinationPath = destinationFolder.getPath();
        try {
            URLConnection urlConnection = url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            InputStream inputStream = urlConnection.getInputStream();
            ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(inputStream));
            try {
                ZipEntry zipEntry = null;
                byte data[] = new byte[2048];
                int count;
                // The trailing separator keeps a sibling folder such as "out2" from passing the
                // prefix test for "out".
                String destinationCanonical = destinationFolder.getCanonicalPath() + File.separator;
                while ((zipEntry = zipStream.getNextEntry()) != null) {
                    File zipFile = new File(destinationPath + File.separator + zipEntry.getName());
                    // An entry name such as "../x" resolves outside the destination, so the whole
                    // extraction is aborted.
                    if (!zipFile.getCanonicalPath().startsWith(destinationCanonical)) {
                        throw new IOException("Zip entry is outside of the destination folder: " + zipEntry.getName());
                    }
                    if (zipEntry.isDirectory()) {
                        if (!zipFile.isDirectory() && !zipFile.mkdirs()) {
                            log.log(Level.FINE, "mkdirs failed for {0} (ignored)", zipFile);
                        }
                        continue;
                    }
                    File parentDir = zipFile.getParentFile();
                    // mkdirs also returns false when the folders already exist, so a failure is
                    // only logged; a real failure shows up when the file is opened.
                    if (!zipFile.exists() && !parentDir.mkdirs()) {
                        log.log(Level.FINE, "mkdirs failed for {0} (ignored)", parentDir);
                    }
                    // Only used for logging; opening the FileOutputStream below truncates an
                    // existing file anyway.
                    if (zipFile.createNewFile()) {
                        log.log(Level.FINE, "File created {0}", zipFile);
                    } else {
                        log.log(Level.FINE, "File already exists {0}", zipFile);
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
                    BufferedOutputStream bufferOutputStream = new BufferedOutputStream(fileOutputStream, 2048);
                    try {
                        // Returns -1 at the end of the current entry, not of the whole archive;
                        // getNextEntry then moves on to the next one.
                        while ((count = zipStream.read(data, 0, 2048)) != -1) {
                            bufferOutputStream.write(data, 0, count);
                        }
                        bufferOutputStream.flush();
                    } finally {
                        bufferOutputStream.close();
                    }
                }
            } finally {
                inputStream.close();
                zipStream.close();
            }
        } catch (IOException ioex) {
            log.log(Level.SEVERE, "Download and extract zip operation failed");
            log.log(Level.SEVERE, ioex.toString(), ioex);
            return ERROR;
        }

        return OK;
    }

    /**
     * Returns the first reply line, or null when the reply was empty or the upload failed.
     */
    public static String transferBinaryFile(URL url, File binaryFile) {
        String[] results = transferBinaryFileWithMultipleResults(url, binaryFile);
        return results.length > 0 ? results[0] : null;
    }

    /**
     * Uploads the file and collects every reply line in order. The connection is opened before the
     * file, so a missing file still gives an empty array, as any IOException does.
     */
    public static String[] transferBinaryFileWithMultipleResults(URL url, File binaryFile) {
        if (CREATEVersion.DEBUG) {
            log.log(Level.FINE, "url = {0}\nfile name = {1}", new Object[]{url, binaryFile.getName()});
        }
        String[] results = new String[0];
        try {
            URLConnection conn = url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            FileInputStream instream = new FileInputStream(binaryFile);
            BufferedInputStream bifstream = new BufferedInputStream(instream);
            try {
                BufferedOutputStream bofstream = new BufferedOutputStream(conn.getOutputStream());
                int c;
                while ((c = bifstream.read()) != -1) {
                    bofstream.write(c);
                }
                bofstream.flush();
                bofstream.close();
            } finally {
                instream.close();
                bifstream.close();
            }

            DataInputStream stream = new DataInputStream(conn.getInputStream());
            BufferedReader rives = new BufferedReader(new InputStreamReader(stream, TextUtils.getDefaultCharset()));
            String str;
            ArrayList<String> strList = new ArrayList<>();
            while ((str = rives.readLine()) != null) {
                strList.add(str);
            }
            results = strList.toArray(new String[strList.size()]);
            rives.close();
            stream.close();
        } catch (IOException ioex) {
            log.log(Level.SEVERE, "Error sending binary file to server");
            log.log(Level.SEVERE, ioex.toString(), ioex);
            results = new String[0];
        }
        return results;
    }

    /**
     * Always shows the message with ERROR_MESSAGE type.
     */
    static void invokeMessageLater(final String message, final String title) {
        invokeMessageLater(message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Runs later on the event thread and never blocks the caller; in headless mode the message is
     * logged as a WARNING instead of shown in a dialog.
     */
    private static void invokeMessageLater(final String message, final String title, final int type) {
        Runnable doCreateAndShowGUI = new Runnable() {
            @Override
            public void run() {
                if (IS_HEADLESS) {
                    log.log(Level.WARNING, "{0}: {1}", new Object[]{title, message});
                } else {
                    JOptionPane.showMessageDialog(null, message, title, type);
                }
            }
        };
        SwingUtilities.invokeLater(doCreateAndShowGUI);
    }

    // Get the HVRC CREATE Server name from a svn destination url:
    public static String extractHost(String svnUrl) {
        // Stays null when toURL throws MalformedURLException; a string that URI.create rejects
        // throws IllegalArgumentException to the caller.
        String host = null;
        try {
            URL url = URI.create(fixUrl(svnUrl)).toURL();
            host = url.getHost();
        } catch (MalformedURLException murex) {
            log.log(Level.SEVERE, murex.toString(), murex);
        }
        return host;
    }

    // Ensure the url has a protocol and a trailing slash:
    public static String fixUrl(String url) {
        String checked = url;
        String newUrl = makeHttp(url);
        if (!newUrl.endsWith("/")) {
            newUrl += "/";
        }
        if (!checked.equals(newUrl)) {
            checked = newUrl;
            log.log(Level.FINE, "{0} reformatted to {1}", new Object[]{url, checked});
        }
        return checked;
    }

    // Prefix the server protocol unless url starts with http:// or https://:
    public static String makeHttp(String svnUrl) {
        return (!svnUrl.startsWith("http://") && !svnUrl.startsWith("https://"))
                ? (Server.getProtocol() + svnUrl) : svnUrl;
    }

    /**
     * Resolves the host through the system resolver and returns its address in text form, or null
     * when resolution fails or the URL is malformed.
     */
    public static String getIpAddressOfHost(String url) {
        InetAddress addr = null;
        try {
            String host = URI.create(fixUrl(url)).toURL().getHost();
            addr = InetAddress.getByName(host);
        } catch (UnknownHostException | MalformedURLException ignored) {
            log.log(Level.INFO, "Failed to resolve IP address for {0}", url);
            log.log(Level.FINE, ignored.toString(), ignored);
        }
        return (addr == null) ? null : addr.getHostAddress();
    }

    /**
     * Rewrites the URL to use the configured server's protocol and, when it is known, its host,
     * keeping port and file. Null or empty input is returned unchanged, and on a URL or URI error
     * the original string is returned.
     */
    public static String normalizeServerUrl(String url) {
        String rURL = url;
        try {
            if (url != null && !url.isEmpty()) {
                URL svnURL = URI.create(makeHttp(url)).toURL();
                String svnHost = svnURL.getHost();
                String serverHost = extractHost(Server.getHost());
                // The configured protocol is stored with "://", which is stripped so it can be
                // compared with URL.getProtocol().
                String serverProtocol = Server.getProtocol().replace("://", "");
                // When the server host cannot be worked out, any host is accepted and only the
                // protocols decide; the host comparison is case sensitive.
                boolean compatibleHosts = (serverHost == null ? true : svnHost.equals(serverHost));
                boolean compatibleProtocols = svnURL.getProtocol().equals(serverProtocol);
                if (!compatibleHosts || !compatibleProtocols) {
                    // Uses the server host when known, else keeps the URL's own host; the port is
                    // kept as is, and -1 means no port.
                    URI rURI = new URI(serverProtocol, null, (serverHost != null ? serverHost : svnHost),
                            svnURL.getPort(), svnURL.getFile(), null, null);
                    rURL = rURI.toURL().toString();
                }
            }
        } catch (MalformedURLException | URISyntaxException mex) {
            log.log(Level.WARNING, "Failed to normalize server URL: {0}", url);
            log.log(Level.FINE, mex.toString(), mex);
        }

        return rURL;
    }

} // End class HttpUtils
