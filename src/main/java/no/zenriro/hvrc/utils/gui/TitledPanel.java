package no.zenriro.hvrc.utils.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import no.zenriro.hvrc.utils.preferences.HostPlatform;

/**
 * Simple class implementing a titled panel.
 */
public final class TitledPanel extends JPanel
{

    /**
     * Panel title
     */
    private String title;

    /**
     * The label component which displays the title
     */
    private JLabel titleLabel;

    /**
     * The panel holding the title label
     */
    private JPanel titlePanel;

    /**
     * The content panel
     */
    private JPanel panel;

    /**
     * Gradient start (background) colour
     */
    private Color bgCol;

    /**
     * Gradient end colour
     */
    private Color fgCol;



    /**
     * Simple constructor
     */
    public TitledPanel()
    {
        initComponents (null, null);
    }


    /**
     * Panel with a title
     * @param title the initial panel title
     */
    public TitledPanel (String title)
    {
        initComponents (title, null);
    }


    /**
     * Create a titled panel comprising two sub panels<br>
     * (1) the title panel<br>
     * (2) the supplied content panel
     *
     * @param title the initial panel title
     * @param panel the content of this panel
     */
    public TitledPanel (String title, JPanel panel)
    {
        initComponents (title, panel);
    }


    /**
     * Initialise the titled panel
     * @param title the initial panel title
     * @param panel the content panel
     */
    private void initComponents(String title, JPanel panel)
    {
        // Initialise basic panel
        setLayout (new BorderLayout());

        // Select colour gradient depending on basic system colour
        initGradient();

        // Create a panel comprising the label
        this.title = title;
        titlePanel = new JPanel (new BorderLayout());
        titleLabel = new JLabel (title);
        titleLabel.setHorizontalAlignment (SwingConstants.CENTER);
        // The title panel is transparent so that the gradient painted by paintComponent shows
        // behind the label.
        titlePanel.setOpaque (false);
        titleLabel.setBorder (new EmptyBorder(2,2,2,2));
        // This hint is honoured only by look and feels that support size variants; others ignore
        // it.
        titleLabel.putClientProperty  ("JComponent.sizeVariant", "small");
        titlePanel.add (titleLabel, BorderLayout.NORTH);
        add (titlePanel, BorderLayout.NORTH);

        if (panel != null) {
            setContentPanel(panel);
        } else {
            setContentPanel(new JPanel());
        }

    }


    /**
     * Sets the current panel associated with this titled panel
     * @param panel The panel
     */
    public void setContentPanel (JPanel panel)
    {
        // The old content is removed first, so only one component ever occupies CENTER.
        if (this.panel != null)
            remove (this.panel);

        add (panel, BorderLayout.CENTER);
        this.panel = panel;
        Dimension size = panel.getPreferredSize();
        // The preferred size is computed once, here, as the content plus the title height. For
        // example, 200x150 content with a 20-pixel label gives 200x170. It is not recomputed if
        // the content later changes size.
        setPreferredSize (new Dimension (size.width, size.height + titleLabel.getPreferredSize().height));
    }


    /**
     * Gets the current panel associated with this titled panel
     * @return The content panel associated with this panel
     */
    public JPanel getContentPanel()
    {
        return panel;
    }


    /**
     * Sets the text of this panel's title
     * @param title The new title
     */
    public void setTitle (String title)
    {
        this.title = title;
        titleLabel.setText(this.title);
    }


    /**
     * Gets the text of this panel's title
     * @return the title
     */
    public String getTitle()
    {
        return title;
    }


    /**
     * Reset the colour gradient when Look&Feel has changed
     */
    @Override
    public void updateUI()
    {
        // JPanel's constructor calls updateUI before initComponents runs, so initGradient must not
        // use titlePanel or the other child components.
        super.updateUI();
        initGradient();
    }


    /**
     * Initialise colour gradient depending on system colour
     */
    private void initGradient()
    {
        // Select colour gradient depending on basic system colour
        if (HostPlatform.isWindows() && (System.getProperty("os.name").contains("Windows 8") || System.getProperty("os.name").contains("Windows 10"))) {
            // This branch sets only bgCol. On first use fgCol is still null, so the fallback below
            // makes the title fill flat.
            bgCol = UIManager.getColor("ToolBar.background");

        } else if (HostPlatform.isDarkLookAndFeel()) {
            fgCol = UIManager.getColor("ToolBar.background");
            bgCol = new Color (82, 86, 89);
        } else {
            bgCol = UIManager.getColor("ToolBar.background");
            fgCol = UIManager.getColor("ToolBar.shadow");
        }

        // GradientPaint throws if either colour is null, so both colours are filled in: the
        // missing one copies the other, and light gray is used if both are missing.
        if (bgCol == null || fgCol == null) {
            if (bgCol != null) {
                fgCol = bgCol;
            } else {
                bgCol = fgCol;
            }

            if (bgCol == null) {
                bgCol = Color.LIGHT_GRAY;
                fgCol = Color.LIGHT_GRAY;
            }
        }
    }


    /**
     * Paint the title panel with gradient background
     *
     * @param g the graphics context to paint with
     */
    @Override
    public void paintComponent (Graphics g)
    {
        super.paintComponent (g);
        // A non-opaque panel skips the gradient and lets its parent show through.
        if (!isOpaque()) return;

        int w = getWidth();
        // Only the title strip is painted, from bgCol at the top to fgCol at its bottom edge.
        int h = titlePanel.getPreferredSize().height;

        // Bevel the panel from above
        Paint paint = new GradientPaint (0, 0, bgCol, 0, h, fgCol);
        Paint oldPaint = ((Graphics2D) g).getPaint();
        ((Graphics2D) g).setPaint (paint);
        ((Graphics2D) g).fillRect (0, 0, w, h);
        ((Graphics2D) g).setPaint (oldPaint);
    }

}
