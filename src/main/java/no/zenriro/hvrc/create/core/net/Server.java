package no.zenriro.hvrc.create.core.net;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.license.License;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.utils.util.TextUtils;
import no.zenriro.hvrc.utils.util.UrlUtils;

/**
 * The main CREATE server interface.
 *
 */
public final class Server {
    private static final Logger log = Logger.getLogger(Server.class.getName());

    /*
     * Minimum supported server versions
     */
    /*
     * The minimum CREATE server version that the client supports. Should not be confused with the (minimum) server versions
     * for specific features.
     */
    public static final String MINIMUM_SUPPORTED_SERVER_VERSION = "4.0.0";
    /**
     * The minimum CREATE server version needed to support integration of WebCOLLADA viewer.
     */
    public static final String MINIMUM_SERVER_VERSION_FOR_WEB_COLLADA_VIEWER = "4.1.1";
    /**
     * The minimum CREATE server version needed to support annotations
     */
    public static final String MINIMUM_SERVER_VERSION_FOR_ANNOTATIONS = "3.3";

    private static final int ERROR = 0;
    private static final int OK = 1;
    private static final int DENIED = 2;
    private static final int READONLY = 3;
    /**
     * User is either Project Manager or CREATE Administrator in this project. i.e. has non-readonly access to scripts
     * tab.
     */
    private static final int OK_MANAGER = 4;

    private static final int DEMO = 5;

    public static final int IS_USER_ENABLED_CHECK = 1;

    public static final int USERTOOL = 2;
    public static final int GUIDELINETOOL = 3;
    public static final int MODELBANKTOOL = 4;
    public static final int PROJECTMANAGEMENTTOOL = 5;
    public static final int LAYOUTTOOL = 6;
    public static final int VERIFICATIONTOOL = 7;
    public static final int CREATEVIEWER = 8;
    public static final int SERVERADMINTOOL = 9;

    private static String RENEWLICENSE_URL = "http://server.example/vr/licenserenewal.html";

    public static final String DEMO_USER = "guest";
    public static final String DEMO_SERVER = "http://server.example/";
    public static final String LOCAL_SERVER = "http://127.0.0.1/";
    public static final String LOCAL_SERVER_ALIAS = "http://localhost/";

    /**
     * The main install directory.
     */
    public static final String HOME = "CREATE";
    public static final String SCRIPTS = HOME + "scripts"; // the scripts
                                                           // directory
    public static final String OPEN_SCRIPTS = "CREATE4open";

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core");

    private static final String ITEMS = "/items/";

    private static final String ITEM_BANK = "/itembank/";

    private static String username = null;
    private static boolean isLoggedIn = false;
    private static boolean isReadOnly = false;
    private static boolean isPrjManager = false;
    private static License license = null;

    private static String modelbankScripts = null;
    private static String modelbankHome = null;

    private static java.net.URLConnection serverConnection = null;

    private static final String SERVER_INFO_SCRIPT = "/conf/create_server_info.pl";

    private static String lastUrl; // last server url fetched version
    private static String version; // cached server version from last updated
                                   // lastUrl

    private Server() { }

    /**
     * Return true if the supplied tool-ID is restricted by the one-user (semi-restricted) license
     * 
     * @param toolID
     * @return true if the supplied tool-ID is restricted by the one-user (semi-restricted) license
     */
    private static boolean isRestrictedLicenseTool(int toolID) {
        if ((toolID == LAYOUTTOOL) || (toolID == VERIFICATIONTOOL) || (toolID == CREATEVIEWER)) {
            return true;
        }
        return false;
    }

    /**
     * set CREATE server host name or IP address.
     * 
     * @param host the host name or IP address
     */
    public static void setHost(String host) {
        if (host == null) {
            host = DEMO_SERVER;
        }
        UserPreferences.getPrefs().setProperty("create.host", host);
        modelbankScripts = host + SCRIPTS + ITEM_BANK;
        modelbankHome = host + getRelativeModelBankHome();
    }

    public static String getHost() {
        return HttpUtils.fixUrl(UserPreferences.getPrefs().getProperty("create.host"));
    }

    public static String getHostIpAddress() {
        return HttpUtils.getIpAddressOfHost(HttpUtils.extractHost(getHost()));
    }

    /**
     * Check if the configured host property is http or https
     * 
     * @return "http://" or "https://", depending on the host setting
     */
    public static String getProtocol() {
        if (UserPreferences.getPrefs().getProperty("create.host").startsWith("https://")) {
            return ("https://");
        }
        return ("http://");
    }

    /**
     * Check if the server host is reachable.
     * 
     * @return true if the server host was found, false otherwise.
     */
    public static boolean isHostReachable() {
        return HttpUtils.isHostReachable(getHost());
    }

    /**
     * Get the servers configured DNS (get DNS),
     * 
     * @return the DNS
     */
    public static String getHostDNSEntry() {
        String dns = "";

        if (checkServerVersion("4.0.1")) {

            try {
                String request = Server.getHost() + SCRIPTS + "/conf/getDNS.pl";
                URLConnection connection = URI.create(request).toURL().openConnection();
                String srv_dns = TextUtils.getTextContentFromURL(connection);
                if (srv_dns != null) {
                    dns = srv_dns.trim();
                }
            } catch (Exception e) {
                log.log(Level.SEVERE, "Failed to get the servers configured DNS entry.");
                log.log(Level.FINE, e.toString(), e);
            }
        } else {
            // Server version too low to support get dns
        }
        return dns;
    }

    /**
     * Attempts to close any currently open connections with server.
     */
    public static void disconnect() {
        HttpUtils.disconnect(serverConnection);
        serverConnection = null;
    }

    public static String getServerVersion() {
        String url = getHost() + SCRIPTS + SERVER_INFO_SCRIPT;
        if ((lastUrl != null) && (url.compareTo(lastUrl) == 0) && (version != null)) {
            return version; // server has not changed and cache is valid no need
                            // to requery server
        }
        try {
            URL urlm = URI.create(url).toURL();
            try {
                version = TextUtils.getTextContentFromURL(urlm.openConnection());
            } catch (IOException ex) {
                log.log(Level.WARNING, "Failed to retrieve version info from server");
                version = null;
            }
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, e.toString(), e);
            version = null;
            return null;
        }
        lastUrl = url;
        return version;
    }

    /**
     * Returns true if the CREATE server is of sufficient version according to supplied String.
     * 
     * @param versionCheck Minimum version required
     * @return true if server version is equal or higher than supplied
     */
    public static boolean checkServerVersion(String versionCheck) {
        if (versionCheck == null) {
            log.log(Level.WARNING, "Cannot compare server version with null");
            return false;
        } else {
            getServerVersion(); // update version variable
            if (version == null) {
                // version 2.3.3 is the only version that does not store server
                // version info
                if (versionCheck.compareTo("2.3.3") > 0) {
                    return false;
                }
            } else {
                if (versionCheck.compareTo(version) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Return URL of 1.0 model bank script home for current host or demo host if the model bank is not initialized.
     * 
     * @return URL of 1.0 model bank script home
     */
    public static String getModelBankScripts() {
        if (modelbankScripts == null) {
            modelbankScripts = getHost() + SCRIPTS + ITEM_BANK;
        }
        return modelbankScripts;
    }

    /**
     * Return URL of CREATE home directory from host only.
     * 
     * @return URL of CREATE home directory from host only
     */
    public static String getModelBankHome() {
        if (modelbankHome == null) {
            modelbankHome = getHost() + getRelativeModelBankHome();
        }
        return modelbankHome;
    }

    /**
     * Get the model bank home relative to the CREATE host.
     * 
     * @return the model bank home relative to the CREATE host.
     */
    public static String getRelativeModelBankHome() {
        return HOME + ITEMS;
    }

    /**
     * Returns true either if the CREATE host is trusted, or no SSL is used at that location.
     * 
     * @return true if the CREATE host is trusted, or no SSL is used at that location, false otherwise
     */
    public static boolean isTrusted() {
        return HttpUtils.isTrusted(getHost());
    }

    /**
     * Log in for the given tool. The user and password arguments are not used.
     * 
     * @param user the provided username, if provided, otherwise null
     * @param password the provided password, if provided, otherwise null
     * @param tool the tool to log in for
     * @return true if log in successful, false otherwise
     */
    public static boolean loginCheck(String user, String password, int tool) {
        return loginCheck(tool);
    }

    /**
     * Attempt to authenticate again the current session credentials.
     * 
     * @param tool
     * @return true if successful, else false
     */
    public static boolean loginCheck(int tool) {
        LoginResult loginTestResult = login(tool);
        if (isSecondLogonRequired(loginTestResult)) {
            // retry with the restricted standalone proxy exploit fix enabled
            HttpUtils.getProxySelector().setRestrictedStandaloneProxyExploitFixEnabled(true);
            loginTestResult = login(tool);
        }

        boolean isRestrictedLicense = false;
        if (!loginTestResult.result) {
            // Login failed
            if (loginTestResult.connectionFailed) {
                log.log(Level.WARNING, "Host {0} is not available", getHost());
                // An https host without a trusted certificate cannot be reached.
                // The user needs to install the server certificate.
                if ((getHost().startsWith("https://")) && (!HttpUtils.isTrusted(getHost()))) {
                    log.log(Level.WARNING, "Unreachable host because missing certificate ({0})", getHost());
                    Server.invokeMessage("Missing certificate for " + getHost()
                            + ".\nYou must install a server certificate to access a secure host.\nPlease contact your server administrator or support@vendor.example for assistance.",
                            "Server Connection Check Failed", JOptionPane.WARNING_MESSAGE); // $NON-NLS-1$
                }
                Server.invokeMessage(BUNDLE.getString("Failed_to_establish_a_connection_to_the_supplied_host") + ".\n"
                        + BUNDLE.getString("Please_check_that_you_have_entered_the_address_correctly") + "."
                        + "\n" + BUNDLE.getString("If_you_are_behind_a_proxy-based_firewall_then_check_your_Proxy_preferences") + "."
                        + "\n" + BUNDLE.getString("If_the_address_and_proxy_settings_are_correct_then_the_server_may_be_down."),
                        BUNDLE.getString("Server_Connection_Check_Failed"), JOptionPane.WARNING_MESSAGE); // $NON-NLS-1$
            } else if (loginTestResult.loginFailed) {
                if (loginTestResult.loginStatus == ResponseCode.ERROR) {
                    Server.invokeMessage(BUNDLE.getString("The_current_CREATE_server_is_either_offline_or_has_refused_access"),
                            BUNDLE.getString("Access_Denied") + " (host)"); // $NON-NLS-1$
                }
                if (loginTestResult.loginStatus == ResponseCode.DENIED) {
                    log.log(Level.WARNING, "You do not have permission to use this tool to access this server");
                    Server.invokeMessage(BUNDLE.getString("You_do_not_have_permission_to_use_this_tool_to_access_this_server"),
                            BUNDLE.getString("Access_Denied")); // $NON-NLS-1$
                }
            } else if (loginTestResult.license != null) {
                license = loginTestResult.license;
                if (!loginTestResult.license.isValid()) {
                    if (loginTestResult.license.hasExpired() && loginTestResult.license.isRestrictedStandalone()) {
                        doInformUserAboutRestrictedLicenseRenewal();
                    } else {
                        Pair explanation = loginTestResult.license.getExplanationMessage();
                        Server.invokeMessage((String) explanation.getFirst(), (String) explanation.getSecond());
                    }
                }

                // check if the license has expired or user limit exceeded (for restricted standalone)
                boolean hasExpired = loginTestResult.license.hasExpired();
                boolean hasTooManyUsers = loginTestResult.license.hasTooManyUsers();
                isRestrictedLicense = ((hasExpired) || (hasTooManyUsers)) && (isRestrictedLicenseTool(tool));
                // Check if tool can be used under current license (User tool always allowed for restricted one-user
                // license).
                if ((loginTestResult.license.isRestrictedStandalone()) && (!isRestrictedLicenseTool(tool)) && (tool != IS_USER_ENABLED_CHECK)) {
                    log.log(Level.WARNING, "You do not have permission to use this tool to access this server");
                    Server.invokeMessage(BUNDLE.getString("You_do_not_have_permission_to_use_this_tool_to_access_this_server"),
                            BUNDLE.getString("Access_Denied")); // $NON-NLS-1$
                }
            }
        }

        isLoggedIn = loginTestResult.result || isRestrictedLicense;

        if (!isLoggedIn) {
            username = null;
            license = null;
            disconnect();
        } else {
            license = loginTestResult.license;
            updateDefaultTextEncoding(); // different servers may use different
                                         // encodings

            if (!GraphicsEnvironment.isHeadless()) {
                log.log(Level.INFO, "Logged in to server {0}", getHost());
            }
        }
        return isLoggedIn;
    }

    private static LoginResult login(int tool) {
        String host = getHost();
        String prjName = SCRIPTS;
        int checkTool = tool;
        if (isRestrictedLicenseTool(tool)) {
            checkTool = IS_USER_ENABLED_CHECK; // bypass script project check for restricted
                                               // license tools
        }
        log.log(Level.CONFIG, "{0} : {1} : {2}", new Object[] { host, prjName, tool });
        LoginResult result = new LoginResult();
        if (!HttpUtils.isHostReachable(host)) {
            result.connectionFailed = true;
            return result;
        }

        String loginCheckUrl = host + prjName + "/userdb/loginCheck.pl?" + checkTool;
        LoginStream stream = new LoginStream(loginCheckUrl);
        String userStatus = stream.readLine();
        boolean ok = "ok".equalsIgnoreCase(userStatus);
        result.loginFailed = !ok;

        username = stream.readLine();

        if (ok) {
            // Server responded ok to loginCheck
            result.loginStatus = ResponseCode.OK;
            // Check license
            License license = new License(stream.getStream(), host, true);
            result.license = license;
            boolean validLicense = license.isValid();
            result.licenseFailed = !validLicense;
            if (validLicense) {
                result.result = checkServerVersion(Server.MINIMUM_SUPPORTED_SERVER_VERSION)
                        && (!license.isRestrictedStandalone() || isRestrictedLicenseTool(checkTool) || checkTool == IS_USER_ENABLED_CHECK);
            }
        } else if ("denied".equalsIgnoreCase(userStatus)) {
            result.loginStatus = ResponseCode.DENIED;
        } else {
            result.loginStatus = ResponseCode.ERROR;
        }
        stream.close();
        return result;
    }

    /**
     * Determines whether a second login attempt is required.<br>
     * If user is using default proxy aware configuration, and the user's selected host is localhost, and the login
     * failed, then the OS proxy may or may not have intercepted the http messages depending on the set of
     * proxy-exclusions defined. Therefore we force a second login where the proxy is explicitly allowed/disallowed. <br>
     * Note: The second login attempt should not allow the user to bypass the server provided proxy settings using this
     * fallback mechanism.
     * 
     * @param result first pass login result
     * @return true if a second login request is required
     */
    private static boolean isSecondLogonRequired(LoginResult result) {
        boolean isSecondLoginRequired = false;
        if (checkIfLocalhostCouldBeRedirected()) {
            if (result.result) {
                if (!isValidNetworkLicense(result)) {
                    isSecondLoginRequired = true;
                }
            } else {
                if (result.loginFailed) {
                    isSecondLoginRequired = true;
                } else if (result.licenseFailed) {
                    if (result.license == null || result.license.failedToDecrypt()) {
                        // license missing or decryption failure - could be
                        // proxy interception
                        isSecondLoginRequired = true;
                    } else if (result.license.isRestrictedOrStandalone()) {
                        // a restricted or standalone license could indicate
                        // proxy interception
                        isSecondLoginRequired = true;
                    }
                } // other license failures should not perform explicit
                  // login retry
            }
        }
        return isSecondLoginRequired;
    }

    /**
     * True only if host is localhost and the user has opted for the system proxy or a configured proxy.
     * 
     * @return true if host is localhost and a proxy may be in use, else false
     */
    private static boolean checkIfLocalhostCouldBeRedirected() {
        return ((getHost().toLowerCase().contains("localhost") || (getHost().toLowerCase().contains("127.0.0.1")))
                && (UserPreferences.getPrefs().getBooleanProperty("create.proxy.respectSystemProxy")
                        || UserPreferences.getPrefs().getBooleanProperty("create.proxySet")));
    }

    /**
     * @param result to check
     * @return true if the loging, license and networks licence is valid
     */
    private static boolean isValidNetworkLicense(LoginResult result) {
        return !(result.licenseFailed || result.license == null || result.license.isRestrictedOrStandalone());
    }

    /**
     * Connects to the HVRC CREATE server at the given address and/or path tries to log in the given user to the given
     * project to automatically pick up the correct script-server
     * 
     * @param host server address
     * @param prjName project name
     * @param user print
     * @param tool1 tool
     * @return true if login ok, else false
     */
    public static boolean loginProjectCheck(String host, String prjName, String user, int tool1) {
        return loginProjectCheck(host, prjName, user, tool1, false);
    }

    /**
     * Connects to the HVRC CREATE server at the given address and/or path tries to log in the given user to the given
     * project to automatically pick up the correct script-server
     * 
     * @param host server address
     * @param prjName project name
     * @param user print
     * @param tool1 tool
     * @param ignoreTimeout ignore timeouts
     * @return true if login ok, else false
     */
    public static boolean loginProjectCheck(String host, String prjName, String user, int tool1, boolean ignoreTimeout) {
        int tool = tool1;
        if (tool1 == CREATEVIEWER) {
            tool = VERIFICATIONTOOL;
        } /* internal Viewer alters to Verification Tool */
        log.log(Level.CONFIG, "{0} : {1} {2} {3}", new Object[] { host, prjName, user, tool });

        int message = OK;
        BufferedReader stream = null;
        String loginParameters = host + prjName + "/projectdb/loginProjectCheck.pl?" + user + "+" + tool;
        String login = null;
        try {
            URL url = URI.create(loginParameters).toURL();
            java.net.URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            InputStream is = connection.getInputStream();
            stream = new BufferedReader(new InputStreamReader(is, TextUtils.getDefaultCharset()));
            login = stream.readLine();
            if (login == null) {
                message = DENIED;
            } else {
                if (login.equalsIgnoreCase("ok")) {
                    message = OK;
                } else if (login.equalsIgnoreCase("ok_manager")) {
                    message = OK_MANAGER;
                } else if (login.equalsIgnoreCase("denied")) {
                    message = DENIED;
                } else if (login.equalsIgnoreCase("readonly")) {
                    message = READONLY;
                } else if (login.equalsIgnoreCase("demo")) {
                    message = DEMO;
                } else if (login.equalsIgnoreCase("error")) {
                    message = ERROR;
                }
                if ((message != DENIED) && (message != ERROR)) {
                    username = stream.readLine();
                    if (username == null) {
                        message = ERROR;
                    } else {
                        license = new License(stream, host, ignoreTimeout);
                        if (checkServerVersion(Server.MINIMUM_SUPPORTED_SERVER_VERSION) && (license.isValid())) {
                            if ((license.isRestrictedStandalone()) && (!isRestrictedLicenseTool(tool))) {
                                // standalone validates but the tool is not
                                // allowed to license
                                message = DENIED;
                                log.log(Level.WARNING, "You do not have permission to use this tool to access this server");
                                Server.invokeMessageLater(BUNDLE.getString("You_do_not_have_permission_to_use_this_tool_to_access_this_server"),
                                        BUNDLE.getString("Access_Denied")); // $NON-NLS-1$
                            }
                        } else {
                            // invalid license or too old CREATE Server version
                            message = DENIED;
                            log.log(Level.WARNING, "Valid license key not found");
                        }
                        // denied in the verification or layout tool - use demo status
                        if (((message == DENIED) && (tool == VERIFICATIONTOOL)) || ((message == DENIED) && (tool == LAYOUTTOOL))) {
                            message = DEMO;
                        }
                        // demo user on the demo server gets demo status in the verification
                        // and layout tools
                        if ((username.compareToIgnoreCase(DEMO_USER) == 0) && (host.compareToIgnoreCase(DEMO_SERVER) == 0)
                                && ((message == OK && tool == VERIFICATIONTOOL) || (message == OK && tool == LAYOUTTOOL))) {
                            message = DEMO;
                        }
                    }
                }
            }
            stream.close();
            serverConnection = connection;
            if ((message != ERROR) && (tool == VERIFICATIONTOOL) && (!license.isReviewingAllowed())) {
                message = DEMO;
            }
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "Invalid address: {0}", loginParameters);
            log.log(Level.FINE, e.toString(), e);
            Server.invokeMessageLater(BUNDLE.getString("An_error_occurred_while_attempting_to_connect_to_the_server."),
                    BUNDLE.getString("Invalid_Server_Address_Error"));
            message = ERROR;
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error retrieving project login data from server");
            log.log(Level.FINE, e.toString(), e);
            message = ERROR;
        }

        if ((!ignoreTimeout) && (license != null) && (!license.isValid()) && (license.hasExpired()) && (license.isRestrictedStandalone())) {
            doInformUserAboutRestrictedLicenseRenewal();
        }
        // Apply the access level reported by the server.
        switch (message) {
            case OK:
                isLoggedIn = true;
                isPrjManager = false;
                isReadOnly = false;
                break;
            case OK_MANAGER:
                isLoggedIn = true;
                isPrjManager = true;
                isReadOnly = false;
                break;
            case DEMO:
                isLoggedIn = true;
                isPrjManager = false;
                isReadOnly = true;
                break;
            case READONLY:
                isLoggedIn = true;
                isPrjManager = true;
                isReadOnly = true;
                break;
            default:
                isLoggedIn = false;
                isReadOnly = true;
                isPrjManager = false;
                username = null;
                license = null;
                disconnect();
                break;
        }
        if (isLoggedIn) {
            updateDefaultTextEncoding(); // different servers may use different
                                         // encodings
            if (!GraphicsEnvironment.isHeadless()) {
                log.log(Level.FINE, "Logged in to server for project {0}", user);
            }
        }

        return isLoggedIn;
    }

    /**
     * Return a HTML formatted String with info about the current server host and license usage.
     * 
     * @return a HTML formatted String with info about the current server host and license usage.
     */
    public static String getLicenseInfo() {
        if (isLoggedIn && license != null) {
            return license.getInfo();
        } else {
            return "<HTML><B>Server: </B> " + getHost() + "</HTML>";
        }
    }

    /**
     * Return number of users allowed based on the license key, 0 if no license exists.
     * 
     * @return number of users allowed based on the license key, 0 if no license exists
     */
    public static int getUsersLimit() {
        return (license != null) ? license.getUsersLimit() : 0;
    }

    /* Public Methods */
    /**
     * The Default Host, see {@link #DEMO_SERVER} and {@link #LOCAL_SERVER}.
     */
    public static final String getDefaultHost() {
        if (isRestrictedSession()) {
            return LOCAL_SERVER;
        } else {
            return DEMO_SERVER;
        }
    }

    /**
     * Returns the currently held license as on the CREATE server, if any.
     * 
     * @return the currently held license
     */
    public static final License getLicense() {
        return license;
    }

    /**
     * Return the logged in CREATE username, if logged in. Else return null.
     * 
     * @return the logged in username, if already logged in. Else return null.
     */
    public static final String getUsername() {
        return username;
    }

    /**
     * Returns true if the user is logged in with a CREATE account.
     * 
     * @return true if the user is logged in with a CREATE account, else false
     */
    public static final boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Returns true if the client has read-only access to the current project.
     * 
     * @return true if the client has read-only access to the current project, else false
     */
    public static final boolean isReadOnly() {
        return isReadOnly;
    }

    /**
     * Returns true if the client has project manager privileges.
     * 
     * @return true if the client has project manager privileges, else false
     */
    public static final boolean isPrjManager() {
        return isPrjManager;
    }

    /**
     * Returns true if CREATE servers default demo credentials in use.
     * 
     * @return true if CREATE servers default demo credentials in use
     */
    public static final boolean isDemoSession() {
        boolean isDemoSession = ((System.getProperty("create_demo") != null) && (Server.getHost().compareToIgnoreCase(DEMO_SERVER) == 0));
        log.log(Level.FINE, "Server is demo session: {0}", isDemoSession);
        return isDemoSession;
    }

    /**
     * Returns true if logged in with a restricted standalone license.
     * 
     * @return true if logged in with a restricted standalone license, else false
     */
    public static final boolean isRestrictedSession() {
        boolean isRestrictedStandalone = (isLoggedIn()) ? isRestrictedStandalone = getLicense().isRestrictedStandalone() : false;
        log.log(Level.FINE, "Server is restricted standalone session: {0}", isRestrictedStandalone);
        return isRestrictedStandalone;
    }

    /**
     * Log out from the server. This will set the server credential states to null.
     */
    public static final void logoff() {
        username = null;
        isLoggedIn = false;
        isPrjManager = false;
        license = null;
        isReadOnly = false;
        disconnect(); // close any open connections
    }

    /* Inner Classes */

    public enum Tool {
        // @formatter:off
        Unknown(-1, "unknown"), UserTool(USERTOOL, "ut"), GuidelineTool(GUIDELINETOOL, "gt"), ModelBankTool(MODELBANKTOOL, "mbt"),
        ProjectManagementTool(PROJECTMANAGEMENTTOOL, "pmt"), LayoutTool(LAYOUTTOOL, "lt"), VerificationTool(VERIFICATIONTOOL, "vt"),
        CREATEViewer(CREATEVIEWER, "vw"), ServerAdminTool(SERVERADMINTOOL, "admin");
        // @formatter:on

        final int id;
        final String shortName;

        Tool(int id, String shortName) {
            this.id = id;
            this.shortName = shortName;
        }

        public int getId() {
            return id;
        }

        public String getShort() {
            return shortName;
        }

        public String getToolName() {
            switch (id) {
                case USERTOOL:
                    return ResourceBundle.getBundle("no/zenriro/hvrc/create/usertool/usertool").getString("User_Tool"); // $NON-NLS-1$
                case GUIDELINETOOL:
                    return ResourceBundle.getBundle("no/zenriro/hvrc/create/guidelinetool/guidelinetool") // $NON-NLS-1$
                            .getString("Guideline_Tool"); // $NON-NLS-1$

                case MODELBANKTOOL:

                    return ResourceBundle.getBundle("no/zenriro/hvrc/create/modelbank/modelbank") // $NON-NLS-1$
                            .getString("Model_Bank_Tool"); // $NON-NLS-1$
                case PROJECTMANAGEMENTTOOL:
                    return ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool") // $NON-NLS-1$
                            .getString("Project_Management_Tool"); // $NON-NLS-1$
                case LAYOUTTOOL:
                    return ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Layout_Tool");
                case VERIFICATIONTOOL:
                    return ResourceBundle.getBundle("no/zenriro/hvrc/create/vvtool/vvtool").getString("Verification_Tool");
                case CREATEVIEWER:
                    return ResourceBundle.getBundle("no/zenriro/hvrc/create/viewer/viewer").getString("CREATE_Viewer");
                case SERVERADMINTOOL:
                    return ResourceBundle.getBundle("no/zenriro/hvrc/create/serveradmin/serveradmin") // $NON-NLS-1$
                            .getString("Server_Administration_Tool"); // $NON-NLS-1$
                default:
                    return "UNKNOWN TOOL ID";
            }
        }

        public static Tool getTool(int id) {
            switch (id) {
                case USERTOOL:
                    return UserTool;
                case GUIDELINETOOL:
                    return GuidelineTool;
                case MODELBANKTOOL:
                    return ModelBankTool;
                case PROJECTMANAGEMENTTOOL:
                    return ProjectManagementTool;
                case LAYOUTTOOL:
                    return LayoutTool;
                case VERIFICATIONTOOL:
                    return VerificationTool;
                case CREATEVIEWER:
                    return CREATEViewer;
                case SERVERADMINTOOL:
                    return ServerAdminTool;
                default:
                    return Unknown;
            }
        }
    }

    private static class LoginStream {

        private BufferedReader stream;

        LoginStream(String loginCheckUrl) {
            try {
                URL url = URI.create(loginCheckUrl).toURL();
                java.net.URLConnection connection = url.openConnection();
                connection.setUseCaches(false);
                InputStream is = connection.getInputStream();
                stream = new BufferedReader(new InputStreamReader(is, TextUtils.getDefaultCharset()));
            } catch (MalformedURLException e) {
                log.log(Level.SEVERE, "Invalid address: {0}", loginCheckUrl);
                log.log(Level.FINE, e.toString(), e);
                stream = null;
            } catch (IOException e1) {
                log.log(Level.SEVERE, e1.toString(), e1);
                stream = null;
            }
        }

        public BufferedReader getStream() {
            return stream;
        }

        /**
         * Returns the next {@link String}, or {@code null} if the method failed to read the next line.
         * 
         * @return the next {@link String}, or {@code null} if the method failed to read the next line.
         */
        public String readLine() {
            String line = null;
            if (stream != null) {
                try {
                    line = stream.readLine();
                } catch (IOException ignore) {
                }
            }
            return line;
        }

        public void close() {
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException ignore) {
                }
        }

    }

    private static class LoginResult {
        boolean result = false;
        boolean connectionFailed = false;
        boolean loginFailed = false;
        ResponseCode loginStatus = ResponseCode.NA;
        boolean licenseFailed = false;
        ResponseCode licenseStatus = ResponseCode.NA;
        License license;

        LoginResult() {
            result = false;
            connectionFailed = false;
            loginFailed = false;
            loginStatus = ResponseCode.NA;
            licenseFailed = false;
            license = null;
            licenseStatus = ResponseCode.NA;
        }

    }

    private enum ResponseCode {
        OK, DENIED, ERROR, NA
    }

    /* Private Methods */
    private static void updateDefaultTextEncoding() {
        String encoding = "ISO8859_1";
        String encodingUrl;
        if (isLoggedIn && checkServerVersion("3.4")) { // text encoding
                                                       // automatically obtained
                                                       // from servers later
                                                       // than 3.4 release only
                                                       // default ISO8859_1 is
                                                       // used
            if (checkServerVersion("3.4.1")) {
                encodingUrl = getHost() + SCRIPTS + "/conf/getEncoding.pl";
            } else {
                encodingUrl = getHost() + "CREATE/scripts/conf/encoding.txt";
            }
            try {
                java.net.URLConnection conn = URI.create(encodingUrl).toURL().openConnection();
                String encodingReported = TextUtils.getTextContentFromURL(conn);

                if (encodingReported != null) {
                    encoding = encodingReported.trim();
                }
            } catch (Exception e) {
                log.log(Level.SEVERE, "Failed to retrieve encoding data from host");
                log.log(Level.FINE, e.toString(), e);
            }
        }
        TextUtils.setDefaultCharset(encoding);

        log.log(Level.FINE, "Sever using text encoding: {0}", encoding);
    }

    /**
     * Asks the user whether to open the license renewal page, or prints a hint when no dialog can be shown.
     */
    private static void doInformUserAboutRestrictedLicenseRenewal() {
        if ((!GraphicsEnvironment.isHeadless()) && ((license != null) && (license.isRestrictedStandalone()))) {
            try {
                int decision = JOptionPane.showOptionDialog(null, // parent
                        "The license key has expired.\n"
                                + "Please register in order to receive a free 12 month license extension.\nWould you like go to the online registration page now?",
                        BUNDLE.getString("License_expired"), // message title
                        JOptionPane.YES_NO_OPTION, // option type
                        JOptionPane.QUESTION_MESSAGE, // icon
                        null, // no custom Icon
                        null, // just use the strings for button names i.e. default
                        null); // default button
                if (decision == 0) { // Yes option
                    UrlUtils.openInExternalBrowser(URI.create(RENEWLICENSE_URL).toURL());
                }
            } catch (IOException ex) {
                log.log(Level.SEVERE, "See www.vendor.example for information on renewing server license");
                log.log(Level.SEVERE, ex.getMessage());
            }
        } else { // no registration
            System.out.println("See www.vendor.example for information on renewing server license");
        }
    }

    /**
     * Convenience message method to invoke a message dialog.
     * 
     * @param message the message
     * @param title the message title
     * @see javax.swing.JOptionPane#ERROR_MESSAGE
     */
    public static void invokeMessage(String message, String title) {
        invokeMessage(message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Convenience message method to invoke a message dialog if non-headless.
     * 
     * @param message the message
     * @param title the message title
     * @param type the type of message dialog
     */
    public static void invokeMessage(String message, String title, int type) {
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, // parent
                    message, title, // message and title
                    type);
        }
    }

    /**
     * Convenience message method to queue a message to be shown to the user.
     * 
     * @param message the message
     * @param title the message title
     * @see javax.swing.JOptionPane#ERROR_MESSAGE
     */
    public static void invokeMessageLater(String message, String title) {
        invokeMessageLater(message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Convenience message method to queue a message to be shown to the user.
     * 
     * @param message the message
     * @param title the message title
     * @param type the type of message dialog
     */
    public static void invokeMessageLater(final String message, final String title, final int type) {
        SwingUtilities.invokeLater(() -> invokeMessage(message, title, type));
    }

}
