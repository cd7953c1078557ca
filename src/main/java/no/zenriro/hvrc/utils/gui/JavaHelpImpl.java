package no.zenriro.hvrc.utils.gui;

import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.JHelp;
import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * Simple implementation of the JavaHelp system.
 */

public class JavaHelpImpl extends JFrame
{
    /**
     * JavaHelp viewer
     */
    private JHelp jHelp;

    /**
     * Help set
     */
    private HelpSet helpSet;

    /**
     * Optional JComponent relative to which the help frame is displayed
     */
    private JComponent owner = null;


    /**
     * Create a new instance with default help set
     * @param id A valid HelpID string
     */
    public JavaHelpImpl(String id)
    {
        helpSet = findHelpSet (id);
        initComponents ();
    }


    /**
     * Create a new instance with default help set
     * @param owner a JComponent whose Jframe is used for placing this When this help
     * is displayed it will appear relative to that owner. May be <code>null</code>
     * @param id A valid HelpID string
     */
    public JavaHelpImpl(String id, JComponent owner)
    {
        helpSet = findHelpSet (id);
        this.owner = owner;
        initComponents ();
    }


    /**
     * Create a new frame and attach help set
     * @param helpset the helpset
     */
    public JavaHelpImpl(HelpSet helpset)
    {
        helpSet = helpset;
        initComponents ();
    }


    /**
     * Create a new instance with default help set
     * @param owner a JComponent whose Jframe is used for placing this When this help
     * is displayed it will appear relative to that owner. May be <code>null</code>
     * @param helpset A valid helpset to display
     */
    public JavaHelpImpl(HelpSet helpset, JComponent owner)
    {
        helpSet = helpset;
        this.owner = owner;
        initComponents ();
    }


    /**
     * Use JavaHelp utilities to find a help set
     * @param id A valid HelpID string
     * @return The helpset corresponding to the supplied HelpID
     */
    public HelpSet findHelpSet (String id)
    {
        ClassLoader loader = null;
        HelpSet hs = null;

        try {
            // Any failure, such as an unknown id or a bad help set file, makes this method return
            // null rather than throw.
            hs = new HelpSet (loader, HelpSet.findHelpSet (loader, id));
        } catch (Exception e) {
            System.err.println ("Failed to find helpset " + id);
            e.printStackTrace();
            hs = null;

        }

        return hs;
    }


    /**
     * Gets the current active help set
     * @return The helpset
     */
    public HelpSet getHelpSet ()
    {
        return helpSet;
    }


    /**
     * Set the current active help set
     * @param helpset The helpset
     */
    public void setHelpSet (HelpSet helpset)
    {
        helpSet = helpset;
    }


    /**
     * Get the current help viewer
     * @return the help viewer
     */
    public JHelp getJHelp ()
    {
        return jHelp;
    }


    /**
     * Set the current help viewer
     * @param help the help viewer
     */
    public void setJHelp (JHelp help)
    {
        jHelp = help;
    }


    /**
     * Building the frame also shows it, so every constructor leaves a visible help window.
     */
    private void initComponents()
    {
        // Add the JavaHelp viewer
        jHelp = new JHelp (helpSet);
        getContentPane().add (jHelp);

        // Default size and title
        setSize (new Dimension (750, 640));

        // The bundle must contain the key "Help", or getString throws MissingResourceException.
        ResourceBundle resource = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils");
        setTitle(resource.getString("Help"));

        validate();
        // Centres the frame on the owner, or on the screen when owner is null. Size is set before
        // this so the centring uses the final size.
        setLocationRelativeTo (owner);

        // Make sure the dialog disappears when closed
        addWindowListener (new java.awt.event. WindowAdapter()
        {
            @Override
            public void windowClosing (java.awt.event. WindowEvent evt) {
                // A JFrame only hides on close by default. Disposing here frees the frame each
                // time the window is closed.
                dispose();
            }
        });

        // Show
        setVisible(true);
    }


}
