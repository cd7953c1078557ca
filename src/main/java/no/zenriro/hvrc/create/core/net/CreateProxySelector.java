package no.zenriro.hvrc.create.core.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CreateProxySelector is a customised ProxySelector for use with the 
 * <code>HVRC CREATE</code> applications providing the means of overriding 
 * system default proxy server settings.
 * 
 */
public class CreateProxySelector extends ProxySelector {

    private static final Logger log = Logger.getLogger(CreateProxySelector.class.getName());

    private final ProxySelector systemDefaultSelector;
    private final List<Proxy> proxies = new ArrayList<>();
    private boolean forced = false;
    private boolean restrictedStandaloneProxyExploitFix = false;

    public CreateProxySelector(ProxySelector systemDefaultSelector) {
        this.systemDefaultSelector = systemDefaultSelector;
    }

    /**
     * Appends the Proxy specified to an internal {@code List} of Proxy objects.
     * If a Proxy exists in the {@code List}, it will be ignored.
     *
     * @param proxy - The specified Proxy.
     * @throws IllegalArgumentException If The given Proxy is {@code null}.
     */
    public void addProxy(Proxy proxy) {
        if (proxy == null) {
            log.log(Level.WARNING, "Passed null Proxy");
            throw new IllegalArgumentException("Proxy is null");
        }

        if (!proxies.contains(proxy)) {
            proxies.add(proxy);
        }
    }

    /**
     * Removes the Proxy specified if it exists inside the internal 
     * {@code List} of {@code Proxy} objects.
     *
     * @param proxy The Proxy to be removed
     * @return true if the input Proxy existed in the internal 
     * {@code List} and was removed, false otherwise.
     */
    public boolean removeProxy(Proxy proxy) {
        return proxies.remove(proxy);
    }

    /**
     * Removes all instances of Proxies from the internal {@code List} of 
     * {@code Proxy} objects.
     *
     */
    public void removeAllRegisteredProxies() {
        proxies.clear();
    }

    /**
     * If previously set, use the Proxies registered locally over system
     * default settings. If called on an instance that has no {@code Proxy}
     * objects, then an empty {@code List} is returned by {@link #select(URI)}.
     *
     * @param forced If set to true, this will use the local Proxies over system
     * default settings, if set to false, it'll use system default.
     */
    public void setSystemProxiesIgnored(boolean forced) {
        this.forced = forced;
    }

    void setRestrictedStandaloneProxyExploitFixEnabled(boolean restrictedStandaloneProxyExploitFix) {
        this.restrictedStandaloneProxyExploitFix = restrictedStandaloneProxyExploitFix;
    }

    /**
     * Selects an appropriate Proxy based on the given URI.
     *
     * @param uri The URI to which a connection will be established or opened
     * and thus requiring a Proxy.
     *
     * @throws IllegalArgumentException If parameters are invalid
     *
     * @return a {@code List} of {@code Proxy} objects ordered 
     * in the way they should be tried.
     */
    @Override
    public List<Proxy> select(URI uri) {
        if (uri == null) {
            log.log(Level.WARNING, "Passed null URI");
            throw new IllegalArgumentException("URI is null");
        }

        String protocol = uri.getScheme();
        if ("http".equalsIgnoreCase(protocol)
                || "https".equalsIgnoreCase(protocol)
                || "socket".equalsIgnoreCase(protocol)) {

            String host = uri.getHost();
            if (restrictedStandaloneProxyExploitFix && host != null && (host.contains("localhost") || host.contains("127.0.0.1"))) {
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            if (!proxies.isEmpty()) {
                return new ArrayList<>(proxies);
            }
        }

        if (forced) {
            return new ArrayList<>(proxies);
        }

        return systemDefaultSelector.select(uri);
    }

    /**
     * This method is called to indicate that a Proxy server 
     * could not be connected to at the given URI.
     *
     * If an implementation of this method throws an exception, 
     * then the original IOException that the caller was trying 
     * to send to the Proxy will be replaced by the exception 
     * thrown here.
     *
     * @param uri The URI that the Protocol handler was trying 
     * to connect to.
     * @param sa The SocketAddress of the Proxy.
     * @param ioe The I/O exception thrown when the connect failed.
     * @throws IllegalArgumentException If parameters are invalid.
     */
    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        if (uri == null || sa == null || ioe == null) {
            log.log(Level.WARNING, "Passed null arguments {0}, {1}, {2}", new Object[]{uri, sa, ioe});
            throw new IllegalArgumentException("Arguments can't be null");
        }
        log.log(Level.FINE, "Connection failed for URI: {0}, SocketAddress: {1}", new Object[]{uri, sa});

        // pass the failure on to the system default selector
        if (systemDefaultSelector != null) {
            systemDefaultSelector.connectFailed(uri, sa, ioe);
        }
    }

    /**
     * Make this {@code CreateProxySelector} the default for all Java 
     * HTTP connections.
     */
    public void makeDefault() {
        setDefault(this);
    }
}
