package no.zenriro.hvrc.utils.gui;

import java.awt.Container;
import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import no.zenriro.hvrc.utils.util.GetUser;

/**
 * Provides an HTML viewer panel. This panel uses a
 * <code>JEditorPane</code> registered as an
 *<code>HTMLEditorKit</code> to display an HTML page. If a URL is supplied
 *to the constructor the page should be fetched and loaded. If an existing
 *URL is clicked, the cursor should change while fetching the new URL.
 *Otherwise if available, a new URL should appear in the panel.
*/
public class HTMLPanel extends JPanel implements HyperlinkListener
{
    /**
     * The HTML editor pane
     */
    JEditorPane html;

    /**
     * Default CSS file name
     */
    private static final String DEFAULT_CSS_FILE = "/no/zenriro/hvrc/utils/gui/html/Style.css";


    /**
     * CSS file in use
     */
    private static String css = null;


    /**
     * HTML panel based on a location (absolute URL) which is to be loaded and the
     * page contents displayed in a scroll pane
     * @param location the absolute URL to load and display in this HTML panel
     */
    public HTMLPanel(String location)
    {
        URL url;

        try {
            // The location must parse as a URI and convert to a URL; if it fails here, url stays
            // null and the panel is built empty instead of the constructor throwing.
            URI uri = new URI(location);
            url = uri.toURL();
        } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
            System.err.println("Failed to open URL: " + location);
            url = null;
        }

        initHtmlPanel(url);
    }


    /**
     * HTML panel based on a URL which is to be loaded and the
     * page contents displayed in a scroll pane
     *  @param url the URL to load and display in this HTML panel
     */
    public HTMLPanel(URL url)
    {
        initHtmlPanel(url);
    }


    /**
     * Initialise HTML panel
     * @param url the URL where the HTML is located
     */
    public void initHtmlPanel(URL url) {
        // Apply default CSS
        applyCSS(DEFAULT_CSS_FILE);

        // Panel border
        setBorder(new javax.swing.border.EmptyBorder(2, 2, 2, 2));

        // Layout
        setLayout(new java.awt.BorderLayout());

        // Accessibility
        getAccessibleContext().setAccessibleName("HTML panel");
        getAccessibleContext().setAccessibleDescription("HTML View");

        try {
            if (url!=null) {
                // This constructor fetches the page at once and can throw IOException. Each
                // failure falls back to a blank pane so that html is never null afterwards.
                html = new JEditorPane(url);
            } else {
                html = new JEditorPane();        // create a JEditorPane
                html.setContentType("text/html"); // set content type to be HTML
            }
        } catch (MalformedURLException e) {
            System.err.println("Malformed URL: " + e);
            html = new JEditorPane();
            html.setContentType("text/html");
        } catch (IOException e) {
            System.err.println("IO Exception : " + e);
            html = new JEditorPane();
            html.setContentType("text/html");
        }

        // listen for hyperlink update
        html.addHyperlinkListener(this);

        // scrollable/resizable component placed in a scroll pane
        JScrollPane scrollpane = new JScrollPane();
        scrollpane.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        scrollpane.getViewport().add(html);

        // add scroll pane to panel
        add(scrollpane, java.awt.BorderLayout.CENTER);
        // JEditorPane only fires hyperlink events while it is not editable, so this line is what
        // makes links clickable. It is queued to run on the event dispatch thread.
        SwingUtilities.invokeLater(() -> html.setEditable(false));
    }


    /**
     * HTML hyperlink interface method
     * pass the event to the linkActivated method if the event type is ACTIVATED
     * @param event the hyperlink event
     */
    public void hyperlinkUpdate(HyperlinkEvent event) {

        // Only clicks load a page. ENTERED and EXITED (hover) events are ignored.
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            linkActivated(event.getURL());
        }
    }


    /**
     * Change cursor to WAIT_CURSOR and make a new runnable that displays the new page
     * and set the cursor back to its previous state
     * @param url the URL to load
     * @see PageLoader
     */
    public void linkActivated(URL url)
    {
        // The current cursor is saved before the wait cursor replaces it, so that PageLoader can
        // put it back once loading is done.
        Cursor cursor = html.getCursor();
        Cursor wait = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        html.setCursor(wait);
        // Loading is queued rather than run here, so the wait cursor can be shown before the fetch
        // blocks the event thread.
        SwingUtilities.invokeLater(new PageLoader(url, cursor));
    }


    /**
     * Replace the content of this HTML viewer with the content from a new URL
     * @param url the URL to replace the page content with
     */
    public void replaceWith(URL url)
    {
        linkActivated(url);
    }


    /**
     * Create an authenticator for this page
     */
    public void initialiseAuthenticator()
    {
        String version = System.getProperty("java.version");

        // This is a lexical String comparison, not a numeric one. For example, "11.0.2" sorts
        // after "1.1.8" because '1' is greater than '.'.
        if (version.compareTo("1.1.8") > 0) {
            try {
                // This replaces the JVM-wide default Authenticator, so it applies to every URL
                // connection in the process, not just this panel.
                Authenticator.setDefault(new GetUser());
            } catch (SecurityException e) {
                System.err.println("Security exception: " + e);
            }
        }
    }


    /**
     * Set the cursor for the HTML editor pane
     * @param cursor  the cursor to set
     */
    @Override
    public void setCursor(Cursor cursor)
    {
        // Cursor changes are routed to the editor pane rather than to this panel, so they show
        // over the page content.
        html.setCursor(cursor);
    }


    /**
     * Fetch the current page URL
     * @return the URL currently being displayed
     */
    public URL getPage() {
        return html.getPage();
    }


    /**
     * Fetch the text (HTML) from the html pane.
     * @return the viewed text
     */
    public String getText() {
        return html.getText();
    }


    /**
     * Set the text of this HTML pane to the given string
     * @param text the string to which to set the contents of this HTML pane
     */
    public void setText(String text)
    {
        html.setText(text);
    }


    /**
     * Get the embedded editor pane
     * @return the JEditorPane embedded in this HTML panel
     */
    public JEditorPane getEditorPane()
    {
        return html;
    }


    /**
     * Clear the HTML editor pane
     */
    public void clear() {
        html.setText("");
    }


    /**
     * Class which is given a URL and
     * Cursor to restore when the URL is displayed
     */
    class PageLoader implements Runnable
    {
        URL url;
        Cursor cursor;

        /**
         * Constructor: given a URL and cursor this class
         * runnable is created that displays in the HTML pane
         * and set the cursor
         * @param url the URL to display
         * @param cursor the cursor to set
         */
        PageLoader(URL url, Cursor cursor) {
            this.url = url;
            this.cursor = cursor;
        }


        /**
         * Try to set the supplied URL.
         * Restore the cursor at the end (end of invokeLater thread).
         * If a IOException occurs beep to indicate error
         * Note that once the bulk of the document is loaded
         * subsequent calls to JEditorPane.getPage() will
         * return the url loaded
         * @see #linkActivated
         */
        public void run() {
            // The second pass always lands here: run() re-queues itself with url cleared. A link
            // with no URL also comes straight here and only restores the cursor.
            if (url == null) {
                // restore the original cursor
                html.setCursor(cursor);

                // repaint the parent to refresh the view
                Container parent = html.getParent();
                // html's parent is the scroll pane viewport it was added to in initHtmlPanel.
                parent.repaint();

            } else {
                // The current document is kept so that a failed load leaves the previous page on
                // screen.
                Document doc = html.getDocument();

                try {
                    html.setPage(url);
                } catch (IOException ioe) {
                    html.setDocument(doc);
                    getToolkit().beep();
                } finally {
                    // Clearing url and re-queueing this runnable makes the next pass restore the
                    // cursor after the page has been set.
                    url = null;
                    SwingUtilities.invokeLater(this);
                }
            }
        }
    }



    /**
     * Load the supplied style sheet.
     * Note that a JEditorPane must be previously created
     * where the content is of type "text/html",
     * <code>setContentType("text/html")</code>
     * @param css the path to the style sheet
     */
    public static final void applyCSS(String css)
    {
        // The path is held in a static field, so loading the same path again is skipped for all
        // panels, not just this one.
        if (HTMLPanel.css != null && HTMLPanel.css.compareTo(css) == 0)
            return;

        HTMLEditorKit kit = (HTMLEditorKit) JEditorPane.createEditorKitForContentType("text/html");
        StyleSheet cssStyleSheet = new StyleSheet();
        // The kit's existing rules are copied in first, so the file adds to the default styles
        // rather than replacing them.
        cssStyleSheet.addStyleSheet(kit.getStyleSheet());
        BufferedReader reader = null;

        try {
            // The leading '/' in the default path makes this lookup absolute from the classpath
            // root.
            InputStream in = HTMLPanel.class.getResourceAsStream(css);
            reader = new BufferedReader(new InputStreamReader(in));

            // Each line is passed to addRule on its own, so the file is expected to hold one
            // complete rule per line.
            for (String line; (line = reader.readLine()) != null;) {
                cssStyleSheet.addRule(line.trim());
            }

            kit.setStyleSheet(cssStyleSheet);

        } catch (IOException e) {
            System.err.println("HtmlPanel: applyCSS(): Failed to read CSS file: " + e);
            e.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                System.err.println("HtmlPanel: applyCSS(): Failed to close CSS file: " + e);
                e.printStackTrace();
            }
        }

        HTMLPanel.css = css;
    }

}
