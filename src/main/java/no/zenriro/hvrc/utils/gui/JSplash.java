package no.zenriro.hvrc.utils.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

/**
 * Class implementing a splash screen.
 * This is a window containing an image, a title and a status label.
 * The latter may be set to reflect the state of a running application.
 * @see JWindow
 */
public class JSplash extends JWindow implements ActionListener
{

    /**
     * JLabel displays status after the splash has been launched
     */
    private JLabel statusLabel = null;


    /**
     * Create a splash screen from a image resource
     * placed on top of the specified frame.
     * The splash screen will disappear after supplied timer count
     * @param parent The top level JFrame
     * @param resource The name of the resource to load the image from
     * @param timer The timer applied to the action listener
     */
    public JSplash(JFrame parent, String resource, int timer)
    {
        super (parent);
        initSplash (parent, resource, null, null, timer);
    }


    /**
     * Create a splash screen from a image resource
     * placed on top of the specified frame. The supplied
     * text is displayed under the image.
     * The splash screen will disappear after supplied timer count
     * @param parent The top level JFrame
     * @param res The name of the resource to load the image from
     * @param name The label
     * @param status A status label
     * @param timer The timer applied to the action listener
     */
    public JSplash(JFrame parent, String res, String name, String status, int timer)
    {
        super (parent);
        initSplash (parent, res, name, status, timer);
    }


    /**
     * Create a splash screen from a image icon resource
     * placed on top of the specified frame. The supplied
     * text is displayed under the image.
     * The splash screen will disappear after supplied timer count
     * @param parent The top level JFrame
     * @param icon The image to display
     * @param name The label
     * @param status A status label
     * @param timer The timer applied to the action listener
     */
    public JSplash(JFrame parent, Image icon, String name, String status, int timer)
    {
        super (parent);
        initSplash (parent, icon, name, status, timer);
    }


    /**
     * Create a splash screen from an image resource
     * placed on top of the specified frame. The supplied
     * text is displayed under the image.
     * @param parent The top level JFrame
     * @param resource The name of the resource to load the image from
     * @param text The name of the application
     * @param status A status label
     * @param delay The timer applied to the action listener
     */
    private void initSplash(JFrame parent, String resource, String text, String status, int delay)
    {
        URL url = null;
        ImageIcon img = null;

        try {
            // The resource is resolved by the class loader, so the name is relative to the
            // classpath root and takes no leading '/'.
            url = getClass().getClassLoader().getResource(resource);
            img = new ImageIcon (url);
        } catch (Exception e) {
            System.err.println ("Failed to load image from " + url);
            img = null;
        }

        // img is declared as ImageIcon, so this call resolves to the ImageIcon overload and does
        // not recurse.
        initSplash(parent, img, text, status, delay);
    }


    /**
     * Create a splash screen from an image resource
     * placed on top of the specified frame. The supplied
     * text is displayed under the image.
     * @param parent The top level JFrame
     * @param img The image to display
     * @param text The name of the application
     * @param status A status label
     * @param delay The timer applied to the action listener
     */
    private void initSplash (JFrame parent, Image img, String text, String status, int delay)
    {
        // A null Image stays null so that the ImageIcon overload falls back to the text label.
        initSplash(parent, img != null ? new ImageIcon (img) : null, text, status, delay);
    }


    /**
     * Create a splash screen from ImageIcon resource
     * placed on top of the specified frame. The supplied
     * text is displayed under the image.
     * 
     * @param parent The top level JFrame
     * @param icon The image to display
     * @param text The name of the application
     * @param status A status label
     * @param delay The timer applied to the action listener
     */
    private void initSplash (JFrame parent, ImageIcon icon, String text, String status, int delay)
    {
        // Initialise basic panel
        getContentPane().setLayout (new BorderLayout());
        JLabel label;

        if (icon != null)  {
            label = new JLabel (icon);
        } else {
            label = new JLabel("\n Halden Virtual Reality Centre \n");
            Font bf;

            bf = label.getFont().deriveFont (Font.BOLD, 24f);
            label.setBackground(Color.WHITE);
            label.setFont(bf);
            // A JLabel only paints its background when opaque, so without this the white
            // background would not show.
            label.setOpaque(true);
        }

        JPanel content = new JPanel (new BorderLayout());
        content.setBorder (new BevelBorder (BevelBorder.LOWERED));
        content.add("North", label);

        if (text != null) {
            JLabel namelabel = new JLabel (text);
            namelabel.setOpaque(true);
            namelabel.setBackground(Color.WHITE);
            // This links the name label to the image label for accessibility.
            namelabel.setLabelFor (label);
            namelabel.setHorizontalAlignment (SwingConstants.CENTER);
            content.add ("Center", namelabel);
        }

        if (status != null) {
            // statusLabel exists only when an initial status was given; otherwise setStatusText
            // does nothing.
            statusLabel = new JLabel (status);
            statusLabel.setOpaque(true);
            statusLabel.setBackground(Color.WHITE);
            statusLabel.setHorizontalAlignment (SwingConstants.CENTER);
            content.add ("South", statusLabel);
        }

        getContentPane().add ("Center", content);

        // Set duration for the splash to show until destroyed
        if (delay > 0) {
            // This is a one-shot timer that fires after delay milliseconds and closes the splash.
            // If delay is 0 or less, the splash stays until the caller closes it.
            javax.swing.Timer t = new javax.swing.Timer (0, this);
            t.setRepeats (false);
            t.setInitialDelay (delay);
            t.start();
        }

        // Pack and centre window
        pack();

        if (icon != null) {
            // The 5 pixels are an allowance for the border. For example, on a 1920x1080 screen a
            // 400x300 icon gives w=405 and h=305, so the window is placed at (757, 387).
            int w = icon.getIconWidth() + 5;
            int h = icon.getIconHeight() + 5;
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            setLocation ((screenSize.width - w) / 2, (screenSize.height - h) / 2);
        } else {
            // With no icon, the window is centred over the parent, or on the screen if parent is
            // null.
            setLocationRelativeTo (parent);
        }
    }


    /**
     * Set the status text
     * @param text The text to display
     */
    public void setStatusText (String text)
    {
        if (statusLabel != null)
            statusLabel.setText(text);

    }


    /**
     * Override ActionListener interface (caused by the timer)
     * @param e The event object
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        setVisible (false);
        // dispose releases the window's native resources; hiding it alone would keep them.
        dispose();
    }


    /**
     * Make sure the splash screen always gets top focus
     */
    @Override
    @Deprecated
    public void show() {
        // AWT's setVisible(true) also reaches show(), so the toFront call covers callers using
        // either method.
        super.show();
        toFront();
    }

}
