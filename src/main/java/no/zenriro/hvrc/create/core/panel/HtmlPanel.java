/*
 * Shows an HTML page in a read-only JEditorPane inside a scroll pane and follows the hyperlinks
 * the user activates. Each activated link goes through hyperlinkUpdate to linkActivated. That
 * method drops links to hosted URLs when localFileOnly is set, shows a wait cursor and queues a
 * PageLoader on the event thread. PageLoader loads the page, tells the owner listener and restores
 * the old document on an IOException; it then runs a second time to reset the cursor. applyCSS
 * installs a style sheet on the HTML editor kit and uses the static css field so the same file is
 * not read twice. setActive attaches or detaches the panel as link listener and enables or
 * disables every nested component.
 */
package no.zenriro.hvrc.create.core.panel;

import java.awt.BorderLayout;
import java.awt.Component;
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
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.util.GetUser;
import no.zenriro.hvrc.utils.util.TextUtils;

/**
 * A simple GUI component that presents HTML (Hypertext Markup Language) and 
 * manages HTML content.
 * Embedded hyperlinks are followed automatically.
 */

public final class HtmlPanel extends JPanel implements HyperlinkListener {
	
	/**
	 * Receives the activated link event, but only after PageLoader's setPage call returns without
	 * an IOException; when null, no one is told.
	 */
	HyperlinkListener owner=null;
	/**
	 * Created only in initHtmlPanel, which every constructor calls, so all other methods rely on
	 * that having run.
	 */
	JEditorPane html;
	
   // Whether or not to allow links to pages (eg. http://MYURL or file://MYURL 
   // outside installation directory)
   boolean localFileOnly =false;
	
	// css file to use to format HTML
	private static final String DEFAULT_CSS_FILE = "no/zenriro/hvrc/create/core/html/Style.css";
	private static final String DEFAULT_DARK_CSS_FILE = "no/zenriro/hvrc/create/core/html/Style_dark.css";

    // css filename referenced
	private static String css = null;
     //TODO: if CSS is changed for any HTML pages, this code should be set
     //      back to null here
	

	  public HtmlPanel(String pageLocation, HyperlinkListener owner) {
		  // If the location cannot be parsed, pageURL stays null: an error dialog is shown and the
		  // panel is still built around an empty HTML pane.
		  URL pageURL = null;
		  try {
			  // URI.toURL needs an absolute URI, so a bare relative path such as "docs/page.html"
			  // throws IllegalArgumentException, which is why that exception is caught here.
			  pageURL = new URI(pageLocation).toURL();
		  } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Failed_to_open") + (" "+pageLocation),
					 ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Error"), JOptionPane.ERROR_MESSAGE);
			} 
		  
		  initHtmlPanel(owner,pageURL);
	  }
	  
	  public HtmlPanel(URL pageURL) {
		      initHtmlPanel(null,pageURL);
		  }
	  
	  public HtmlPanel(HyperlinkListener owner, URL pageURL) {
	      initHtmlPanel(owner, pageURL);
	  }

	  /**
	   * The style is applied before the editor pane exists, so the pane and the page it loads come
	   * after the style change; the setup then runs borders and layout, builds the pane, hooks the
	   * listener and wraps the pane in a scroll pane.
	   */
	  public void initHtmlPanel(HyperlinkListener owner, URL pageURL) {
		  	
		  	this.owner = owner;
		  
			if (HostPlatform.isDarkLookAndFeel()) {
			    applyCSS( DEFAULT_DARK_CSS_FILE);
			}
			else {
			    applyCSS( DEFAULT_CSS_FILE);
			}

			this.setBorder(new EmptyBorder(2,2,2,2));
			setLayout(new BorderLayout());
		      getAccessibleContext().setAccessibleName("HTML panel");
		      getAccessibleContext().setAccessibleDescription("HTML View");

		      try {
		         if (pageURL != null) {
		            // This constructor loads the page immediately. Unlike the null branch, both
		            // fallbacks below create a pane without setting the text/html content type.
		            html = new JEditorPane(pageURL);
		         } else {
		            html = new JEditorPane();
		            html.setContentType("text/html");
		         }
		      } catch (MalformedURLException e) {
		    	  JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("The_server_address_is_malformed"),
		    			  ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Error"), JOptionPane.ERROR_MESSAGE);
		         System.err.println("Malformed URL: " + e);
		         html = new JEditorPane();
		      } catch (IOException e) {
		         html = new JEditorPane();
		      }
		      // The panel listens to its own pane so clicked links load here; setActive later
		      // removes and re-adds this same listener.
		      html.addHyperlinkListener(this);
		      html.setBorder(new EmptyBorder(4, 12, 4, 12));

		      JScrollPane scrollpane = new JScrollPane();
		      scrollpane.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
		      scrollpane.getViewport().add(html);

		      this.add(scrollpane, BorderLayout.CENTER);

		    // A JEditorPane fires hyperlink events only while it is not editable, so links do
		    // nothing until this queued task has run on the event thread.
		    SwingUtilities.invokeLater(new Runnable() {
		        @Override
		        public void run() {
		        	html.setEditable(false);
		        }
		    }); 
	  }
	 
	  
	  @Override
	  public void hyperlinkUpdate(HyperlinkEvent e) {
	    // Only clicks are handled; the ENTERED and EXITED hover events are ignored.
	    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
	      linkActivated(e);
	    }
	  }
          

	  public void linkActivated(HyperlinkEvent e) {
		  
          // Check that external links are permitted, if not, do nothing
          if(localFileOnly && e.getURL().getHost()!=null && !e.getURL().getHost().isEmpty()) {
              // external link not permitted  (eg. if a non-local https url)
              System.out.println("External link not permitted: " + e.getURL());
              return;
          }
	  
	    // The wait cursor stays until PageLoader's second pass resets it.
	    Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	    setCursor(waitCursor);
	    // The load is queued instead of done inside the listener callback, so the wait cursor is
	    // set before loading starts.
	    SwingUtilities.invokeLater(new PageLoader(e));
	  }
	  
	  public void linkActivated(URL hyperlinkURL) {
		  // Wraps the URL in a synthetic event so the same host check and loader are used.
		  linkActivated(new HyperlinkEvent(this,HyperlinkEvent.EventType.ACTIVATED,hyperlinkURL));
	  }
	  
	  /**
	   * Unlike linkActivated, this applies no localFileOnly check and sends the owner the event
	   * only through PageLoader.
	   */
	  public void replaceWith(URL pageURL) {
		  
		    HyperlinkEvent e = new HyperlinkEvent(this,HyperlinkEvent.EventType.ACTIVATED,pageURL);
		    Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		    setCursor(waitCursor);
		    SwingUtilities.invokeLater(new PageLoader(e));

	  }
     
     /**
      * Returns the markup of the pane's current document.
      */
     public String getText() { return html.getText(); }

          /**
           * Installs GetUser as the JVM-wide default Authenticator, which affects every URL
           * connection in the process; a SecurityException leaves it unset and shows a dialog.
           */
          public void initialiseAuthenticator() {
    	  try {
    	  Authenticator.setDefault(new GetUser());
    	  } catch (SecurityException e) {
    	      JOptionPane.showMessageDialog(HtmlPanel.this,
    	    		  ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Use_of_authenticated_services_is_not_permitted_on_your_system"),
    	    		  ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Security_Error"),JOptionPane.ERROR_MESSAGE);
    		  e.printStackTrace();
    	  return;
    	  }
    	  };
          
	 /**
	  * Runs twice per page. The first pass, with an event, loads the page. It then nulls the event
	  * and re-posts itself, so the second pass only restores the default cursor and repaints.
	  */
	 class PageLoader implements Runnable {
	    
	    PageLoader(HyperlinkEvent e) { event = e; }
	    
	    public void run() {
	       // Second pass: the pane's parent is the scroll pane's viewport, which is repainted.
	       if (event == null) { 
		      html.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		      Component comp = html.getParent();
		      comp.repaint();
	       }
	       else { 	    	   
		      // Save old document in case of trouble.
		      Document currentDoc = html.getDocument();
		      
		      try {
		    	 
		    	 // An IOException here skips the owner notification below, so the owner hears only
		    	 // of loads that did not throw.
		    	 html.setPage (event.getURL());  
		              // throw IOException on failure
		          
		    	  if(owner!=null) owner.hyperlinkUpdate(event);
		    	 
		      } catch (IOException ioe) {
		    	 // Puts back the document saved above so the old page stays visible; the beep is
		    	 // the only feedback.
		    	 html.setDocument(currentDoc);
		    	
		         getToolkit().beep();
		      } finally {
		    	 html.revalidate(); 
		         // Clearing the event before re-posting makes the next run take the cursor-reset
		         // branch; otherwise the loader would reload the same page forever.
		         event = null;
		         SwingUtilities.invokeLater(this);  
		      }
	       }        
	    }
	    
	    HyperlinkEvent event; 
	 }  

	  /**
	   * Sends cursor changes to the editor pane, so the wait cursor set by linkActivated shows
	   * over the page itself.
	   */
	  @Override
	 public void setCursor(final Cursor cursor) {
		html.setCursor(cursor);
	 }
	 
	 public URL getPage() { return html.getPage(); }
	 public JEditorPane  getEditorPane() { return html; }
	 
         public boolean getLocalFileOnly() { return localFileOnly; }
         public void    setLocalFileOnly(boolean setting) { 
             localFileOnly=setting; }
         
	 /**
	  * The contains check stops the panel from registering twice, which would load each clicked
	  * link twice.
	  */
	 public void setActive(boolean value) {
		 
		 if(value) {
			 if(!Arrays.asList(html.getHyperlinkListeners()).contains(this))
				 html.addHyperlinkListener(this);
		 } else {
			 html.removeHyperlinkListener(this);
		 }
	        // Recurses through the scroll pane, its viewport, scroll bars and the editor pane, so
	        // the whole panel is enabled or disabled together.
	        setComponentsEnabled(getComponents(),value);
	 }
	 
	 private void setComponentsEnabled(Component[] components, boolean value) {
	        
	        for (Component component : components) {
	            if (component != null) {
	                if (component instanceof Container) {
	                    setComponentsEnabled(((Container) component).getComponents(),value);
	                }
	                component.setEnabled(value);
	            }
	        }
	 }
	
	/**
	 * Static and independent of any panel instance. The CSS resource is read one line at a time,
	 * and each trimmed line goes to addRule on its own.
	 */
	public static final void applyCSS( final String cssFileName) {
		
	   // Repeating the last file name returns at once; for example, switching from Style.css to
	   // Style_dark.css reads the new file.
	   if((css != null) && (css.compareTo(cssFileName)==0)) {
	      return; // CSS already applied
	   }
	       
	   HTMLEditorKit htmlKit = (HTMLEditorKit) JEditorPane.createEditorKitForContentType("text/html");
	   StyleSheet oldSS = htmlKit.getStyleSheet();
	   StyleSheet ss = new StyleSheet();
	   // The new sheet chains the kit's existing sheet, so the default rules stay and the file's
	   // rules are added on top.
	   ss.addStyleSheet(oldSS);

	   BufferedReader in = null;
	   try {
		   InputStream inputStream = ClassLoader.getSystemResourceAsStream(cssFileName);
		   in = new BufferedReader(new InputStreamReader(inputStream,TextUtils.getDefaultCharset()));
		   String line;

		   while((line = in.readLine()) != null) {
            ss.addRule(line.trim());
         }

		   htmlKit.setStyleSheet(ss);
		          
	   } catch (IOException e) {
	      System.err.println("HtmlPanel: applyCSS(): Failed to read CSS file: " + e);
	      e.printStackTrace();
	   } finally {
	      try {
	         if(in != null)  in.close(); 
	      } catch (IOException e) {
	         System.err.println("HtmlPanel: applyCSS(): Failed to close CSS file: " + e); 
	         e.printStackTrace();
	      }
	   }
	   // The name is recorded even after an IOException, so a file that failed to read is not
	   // retried with the same name.
	   css = cssFileName;
	}
	 
	 }
