/*
 * Shows HTML pages in a JavaFX WebView embedded in Swing through a JFXPanel, with the same public
 * methods as the Swing HTML panel. The WebView, its engine, the style sheet and most later actions
 * are created or run in Platform.runLater tasks on the FX thread. Tasks run in the order posted,
 * so later calls queue behind setup, but webView and webEngine are null until the setup task runs.
 * Navigation inside the page is checked by a location listener on the engine. With localFileOnly
 * set, it cancels loads of hosted URLs other than the page last given to replaceWith, and
 * otherwise reports each new location to the owner. linkActivated and replaceWith queue loads and
 * notify the owner directly.
 */
package no.zenriro.hvrc.create.core.panel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.net.Authenticator;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.util.GetUser;

public final class JavaFXWebPanel extends JPanel implements HyperlinkListener {
    
    /**
     * Told of direct loads and of every location change the engine reports that passes the host
     * check.
     */
    private HyperlinkListener owner = null;
    /**
     * Both this and webEngine are set only inside the first FX task, so code run before it sees
     * null.
     */
    private WebView webView;
    private WebEngine webEngine;

    // Whether or not to allow links to pages (eg. http://MYURL or file://MYURL 
    // outside installation directory)
    private boolean localFileOnly = false;
    // Page last loaded by replaceWith, which skips the localFileOnly check
    private volatile String directPage = null;
    
    // css file to use to format HTML
    private static final String DEFAULT_CSS_FILE = "no/zenriro/hvrc/create/core/html/Style.css";
    private static final String DEFAULT_DARK_CSS_FILE = "no/zenriro/hvrc/create/core/html/Style_dark.css";

    /**
     * Any parse failure leaves pageURL null: the stack trace is printed, no dialog is shown and no
     * initial page is loaded.
     */
    public JavaFXWebPanel(String pageLocation, HyperlinkListener owner) {
        URL pageURL = null;
        try {
            pageURL = new URI(pageLocation).toURL();
        } catch (Exception e) {
            e.printStackTrace();
        }
        initHtmlPanel(owner, pageURL);
    }

    public JavaFXWebPanel(HyperlinkListener owner, URL pageURL) {
        initHtmlPanel(owner, pageURL);
    }

    private void initHtmlPanel(HyperlinkListener owner, URL pageURL) {
        this.owner = owner;
        setLayout(new BorderLayout());
        // Constructing a JFXPanel starts the JavaFX runtime, which Platform.runLater below needs.
        JFXPanel jfxPanel = new JFXPanel();
        add(jfxPanel, BorderLayout.CENTER);

        Platform.runLater(() -> {
            webView = new WebView();
            webEngine = webView.getEngine();
            
            // Set content to be scene
            jfxPanel.setScene(new Scene(webView));
            
            // Load initial page
            if (pageURL != null) {
                // The engine loads in the background; this call returns before the page has
                // arrived.
                webEngine.load(pageURL.toExternalForm());
            }
            
            // Notify the owner whenever the location changes (e.g. on load)
            webEngine.locationProperty().addListener((obs, oldVal, newVal) -> {
                if (localFileOnly && newVal != null && hasHost(newVal) && (directPage == null || !newVal.startsWith(directPage))) {
                    System.out.println("External link not permitted: " + newVal);
                    // The cancel runs as a separate FX task after this listener returns, and the
                    // owner is not told about the blocked location.
                    Platform.runLater(() -> webEngine.getLoadWorker().cancel());
                    return;
                }
                if (this.owner != null) {
                    // The event carries a null URL and the location string as its description, so
                    // owners must read getDescription.
                    this.owner.hyperlinkUpdate(new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, newVal));
                }
            });
            
            // Set default stylesheet
            if (HostPlatform.isDarkLookAndFeel()) {
                // applyCSS posts its own FX task, which runs after this one, once webEngine
                // exists.
                applyCSS(DEFAULT_DARK_CSS_FILE);
            } else {
                applyCSS(DEFAULT_CSS_FILE);
            }
        });
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            linkActivated(e);
        }
    }

    public void linkActivated(HyperlinkEvent e) {
        // Same rule as the location listener, but without the directPage exception; a URL with a
        // non-empty host is dropped.
        if (localFileOnly && e.getURL().getHost() != null && !e.getURL().getHost().isEmpty()) {
            System.out.println("External link not permitted: " + e.getURL());
            return;
        }
        // The load is only queued, so the owner below is told before the page loads, even if the
        // load later fails.
        Platform.runLater(() -> webEngine.load(e.getURL().toExternalForm()));
         if(owner!=null) owner.hyperlinkUpdate(e);
    }
    
    public void linkActivated(URL hyperlinkURL) {
        linkActivated(new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, hyperlinkURL));
    }

    public void replaceWith(URL pageURL) {
        // Recorded before the load so the location listener lets this page, and any location
        // starting with it, through the localFileOnly check.
        directPage = pageURL.toExternalForm();
        Platform.runLater(() -> webEngine.load(pageURL.toExternalForm()));
        if(owner!=null) owner.hyperlinkUpdate(new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, pageURL));
    }

    public boolean getLocalFileOnly() {
        return localFileOnly;
    }

    public void setLocalFileOnly(boolean localFileOnly) {
        this.localFileOnly = localFileOnly;
    }

    public void setActive(boolean value) {
        // Disabling the WebView blocks mouse and keyboard input to the page; it is done on the FX
        // thread.
        Platform.runLater(() -> webView.setDisable(!value));
    }

    private void applyCSS(final String cssFileName) {
        Platform.runLater(() -> {
            // The CSS file must be reachable through this class's loader; otherwise getResource
            // returns null.
            String cssUrl = getClass().getClassLoader().getResource(cssFileName).toExternalForm();
            webEngine.setUserStyleSheetLocation(cssUrl);
        });
    }
    
    public String getText() {
       // Returns the serialised DOM of the current page. On the FX thread the task runs directly,
       // because waiting on a task queued behind the current one would block forever. Elsewhere
       // the caller blocks in get until the FX thread has run it. Any failure, including a missing
       // engine, yields null.
       FutureTask<String> task = new FutureTask<>(() -> (String) webEngine.executeScript("document.documentElement.outerHTML"));
       if (Platform.isFxApplicationThread()) {
           task.run();
       } else {
           Platform.runLater(task);
       }
       try {
           return task.get();
       } catch (Exception e) {
           e.printStackTrace();
           return null;
       }
    }

    private static boolean hasHost(String location) {
        try {
            String host = new URI(location).getHost();
            return host != null && !host.isEmpty();
        } catch (Exception e) {
            return true;
        }
    }
    
    /**
     * Sets GetUser as the JVM-wide default Authenticator; a SecurityException leaves it unset and
     * shows a dialog.
     */
    public void initialiseAuthenticator() {
        try {
            Authenticator.setDefault(new GetUser());
        } catch (SecurityException e) {
            JOptionPane.showMessageDialog(this,
                    "Use of authenticated services is not permitted on your system",
                    "Security Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }
    
    @Override
    public void setCursor(final Cursor cursor) {
        // Maps AWT cursor types to their JavaFX equivalents on the FX thread; any other type, such
        // as a resize cursor, becomes the default cursor.
        Platform.runLater(() -> {
            switch (cursor.getType()) {
                case Cursor.DEFAULT_CURSOR:
                    webView.setCursor(javafx.scene.Cursor.DEFAULT);
                    break;
                case Cursor.CROSSHAIR_CURSOR:
                    webView.setCursor(javafx.scene.Cursor.CROSSHAIR);
                    break;
                case Cursor.HAND_CURSOR:
                    webView.setCursor(javafx.scene.Cursor.HAND);
                    break;
                case Cursor.MOVE_CURSOR:
                    webView.setCursor(javafx.scene.Cursor.MOVE);
                    break;
                case Cursor.TEXT_CURSOR:
                    webView.setCursor(javafx.scene.Cursor.TEXT);
                    break;
                case Cursor.WAIT_CURSOR:
                    webView.setCursor(javafx.scene.Cursor.WAIT);
                    break;
                default:
                    webView.setCursor(javafx.scene.Cursor.DEFAULT);
                    break;
            }
        });
    }

    public URL getPage() {
        try {
            // Reads the engine on the caller's thread. A null engine, a null location or an
            // unparsable one all end in the catch and return null.
            return URI.create(webEngine.getLocation()).toURL();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
