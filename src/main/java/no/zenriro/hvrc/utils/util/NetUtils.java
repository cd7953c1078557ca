/*
 * Two network helpers: this machine's address as text, with a "localhost" fallback, and a URL's
 * directory part, with null when it cannot be parsed.
 */
package no.zenriro.hvrc.utils.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class NetUtils {

    static public String getLocalAddress() {
        try {
            String host = InetAddress.getLocalHost().toString();
            // InetAddress.toString gives "hostname/address", so the part after '/' is the literal
            // IP; with no '/', indexOf's -1 keeps the whole string.
            host = host.substring(host.indexOf('/')+1);
            return host;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "localhost";
    }

    /**
     * @return url with filename removed
     */
    public static URL getBase(URL url) {
        URL base = null;
        try {
            String fileName = url.toExternalForm();
            fileName = fileName.substring(0, fileName.lastIndexOf("/") + 1);
            base = new URI(fileName).toURL();
        } catch (MalformedURLException | URISyntaxException e) {
            System.err.println(NetUtils.class.getSimpleName() + ".getBase URL: " + url + " failed. " + e.getMessage());
        }
        return base;
    }
}
