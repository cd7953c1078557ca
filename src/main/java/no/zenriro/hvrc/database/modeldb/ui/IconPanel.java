package no.zenriro.hvrc.database.modeldb.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.UIManager;

import no.zenriro.hvrc.utils.imageutil.ImageUtil;
import no.zenriro.hvrc.utils.preferences.HostPlatform;

/**
 * The icon panel is a panel meant to show one icon with an optional text
 * section. While this class can be used as the super-class for transforming more
 * advanced objects into a graphical representation, it is also possible to use
 * it as is to represent just one image. This class also responds as a selected
 * tool tip by providing a selection border around the image.
 */
public class IconPanel extends JPanel implements MouseListener {

	private final String HORIZ_ELLIPSIS = "…";
	
	/*
	 * The container panel, used to control the size of the icon panel, has an
	 * default total width of 85 (60) pixels, while the maximum icon width is 75
	 * (50). These icon dimensions does not include border pixels. This means
	 * that the icon rim, describing when a icon is loaded, will be located at
	 * the absolute boundaries of the container panel
	 */
	public final static int SMALL_ICON_TOTAL_WIDTH = 45;
	public final static int MEDIUM_ICON_TOTAL_WIDTH = 60;
	public final static int LARGE_ICON_TOTAL_WIDTH = 85;
	public final static int XL_ICON_TOTAL_WIDTH = 100;
	
	
	/**
	 * The dark look and feel is checked once, when the class loads. Later look-and-feel changes do
	 * not alter these colours.
	 */
	protected static Color defaultIconBackgroundColor = HostPlatform.isDarkLookAndFeel() ? new Color(69, 73, 73) : Color.WHITE;
	private int totalIconWidth = LARGE_ICON_TOTAL_WIDTH;
	private static int largeIconSize = LARGE_ICON_TOTAL_WIDTH;
	private static int smallIconSize = SMALL_ICON_TOTAL_WIDTH;
	/**
	 * 5 pixels of border on each side. The image area is the total width minus 10, e.g. 85 - 10 =
	 * 75.
	 */
	private int iconBorderTotalWidth = 0+5+5;

	protected String iconText;
	protected boolean showIconText;

	private boolean decorated = true;
	/*
	 * Wether the icon has been loaded into some part of the application. Default
	 * is not loaded, i.e. false. If set, it is indicated by a red rim around
	 * the image, otherwise there is no visible rim.
	 */
	protected boolean loaded;
	protected Color bgColor = defaultIconBackgroundColor;
	protected Color textBgColor = HostPlatform.isDarkLookAndFeel() ? new Color(69, 73, 73, 220) : new Color(255, 255, 255, 120);
	protected BufferedImage image;
	protected BufferedImage scaledImage;
	protected Image decorationImage, smallDecorationImage;

	protected MediaTracker tracker;
	protected URL imageURL = null;
	
	private int fontSize = 11;
	private int maxTextLength;

	protected boolean showHighlight = true;
	
	private static RenderingHints renderingHints = null;
	private Color labelTextColor;
	
	
	private static Color colorWhiteTransparent = new Color(255, 255, 255, 0);
	private static Color iconBackgrounColorSemiTransparent = new Color(defaultIconBackgroundColor.getRed(), defaultIconBackgroundColor.getGreen(), defaultIconBackgroundColor.getBlue(), 100);

	/**
	 * Create an empty icon with given text, either small or large. The size
	 * represents the total width in pixels of the border panel containing the
	 * picture icon, so the maximum width of the icon (without border) will be
	 * 10 pixels shorter. If showIconText is set, the icon text is shown bellow
	 * the image icon.
	 */
	public IconPanel(String iconText, boolean smallIcon, boolean showIconText) {
		this.iconText = iconText;

		// Reads the shared small and large sizes at construction time. Later calls to
		// setSmallIconWidth() or setLargeIconWidth() affect only panels created afterwards.
		this.setSmallIcon(smallIcon);
		
		this.showIconText = showIconText;

		addMouseListener(this);
	}

	private void initComponents() {

		// Without an image, no size is set and scaledImage stays null.
		if (image == null) {
			return;
		}

		scaledImage = ImageUtil.fitToSize(image, totalIconWidth-iconBorderTotalWidth, totalIconWidth-iconBorderTotalWidth);
		this.setBackground(defaultIconBackgroundColor);

		final Dimension dim = new Dimension(totalIconWidth, totalIconWidth);

		this.labelTextColor = HostPlatform.isDarkLookAndFeel() ? Color.LIGHT_GRAY : Color.BLACK;
		
		// Set the size of this object.
		this.setSize(dim);
		this.setMinimumSize(dim);
		this.setMaximumSize(dim);
		this.setPreferredSize(dim);

		// Update the tool tip text.
		this.setToolTipText(iconText);
	}

	/**
	 * Set the image URL and load the image from it.
	 */
	public void setImageURL(URL imageURL) {
		this.imageURL = imageURL;
		setImage(ImageUtil.readImage(imageURL));
	}

	/**
	 * Set the image and initiate the components.
	 */
	public void setImage(BufferedImage image) {
		this.image = image;
		this.initComponents();
	}

	/**
	 * Set the decoration images, large and small, drawn on top of the icon.
	 */
	public void setDecoration(URL dURL, URL sdURL) {
		if (dURL != null) {
			decorated = true;
			decorationImage = new ImageIcon(dURL).getImage();
			if(sdURL != null){
				smallDecorationImage = new ImageIcon(sdURL).getImage();
			}else{
				smallDecorationImage = decorationImage;
			}
		} else {
			decorated = false;
			decorationImage = null;
			smallDecorationImage = null;
		}
	}

	/**
	 * Set whether to show the highlight colors when the mouse passes over the icon.
	 */
	public void showMouseOverHighlight(boolean showHighlight) {
		this.showHighlight = showHighlight;
	}
	
	
	/**
	 * Set or reset the highlight background color.
	 */
	protected void setHighlighted(boolean highlighted) {
		if (highlighted) {
			this.bgColor = UIManager.getColor("controlHighlight");
		} else {
			this.bgColor = defaultIconBackgroundColor;
		}
		this.setBackground(this.bgColor);
	}

	/**
	 * Set or reset the loaded flag.
	 * 
	 * @param loaded
	 *            The new loaded flag.
	 */
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
		this.repaint();
	}

	/**
	 * Get the status of the loaded flag.
	 * 
	 * @return The loaded flag.
	 */
	public boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * Override the inherited paintComponent() method to paint the icon's image
	 * into the center of the panel.
	 */
	public void paintComponent(Graphics g) {
		
		// The fixed square size is re-applied on every paint, so a layout manager cannot stretch
		// the panel.
		final Dimension dim = new Dimension(totalIconWidth, totalIconWidth);
		this.setSize(dim);
		this.setMinimumSize(dim);
		this.setMaximumSize(dim);
		this.setPreferredSize(dim);
		
		super.paintComponent(g);

		Graphics2D g2d = (Graphics2D) g;

		g2d.drawImage(scaledImage, iconBorderTotalWidth/2, iconBorderTotalWidth/2, this);
		
		// Only model icons on a non-white (dark) background get a gradient. It runs from the
		// semi-transparent background at the top to fully transparent at the bottom.
		if (defaultIconBackgroundColor != Color.WHITE && this instanceof ModelIcon) {
			
			Paint oldPaint = g2d.getPaint();
			g2d.setPaint(new GradientPaint(0f, 0f,
					iconBackgrounColorSemiTransparent,
                    0f, totalIconWidth,
                    colorWhiteTransparent));
			g2d.fillRect(0, 0, totalIconWidth, totalIconWidth);
			g2d.setPaint(oldPaint);
		}

		if (this.showIconText) {
			
			// The text anti-aliasing hints are created once and shared by all panels.
			if (renderingHints == null) {
				renderingHints = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			}
			if (renderingHints != null) {		
				g2d.addRenderingHints(renderingHints);
			}
			
			String iconLabel = this.iconText;
			
			// Text of maxTextLength characters or more is cut to maxTextLength - 1 characters plus
			// the ellipsis. For example, with 12, a 15-character name shows as 11 characters plus
			// "…".
			if(maxTextLength >= 2 && iconText.length() >= maxTextLength) {
				iconLabel = iconText.substring(0, maxTextLength - 1).concat(HORIZ_ELLIPSIS);
			}
			
			if (this instanceof ModelIcon) {
				g2d.setColor(this.textBgColor);
				g2d.fillRect(4,
						this.getHeight() - fontSize - 5,
						this.getWidth() - 9,
						fontSize);
			}
			
			g2d.setFont(new Font("Dialog", Font.PLAIN, fontSize));
			g2d.setColor(labelTextColor);
			// The baseline sits 3 pixels below the image area. At width 85: 85 - 10 + 3 = 78.
			g2d.drawString(iconLabel, 6, totalIconWidth - iconBorderTotalWidth + 3);
		}

		if (this.loaded) {
			g.setColor(Color.red);
			// Two nested rectangles give a 2-pixel red rim, inset 3 pixels from the edge.
			g.drawRect(3, 3, getWidth() - 7, getHeight() - 7);
			g.drawRect(4, 4, getWidth() - 9, getHeight() - 9);
		}

		if (this.decorated) {
			Image decImage = null;
			
			// Panels narrower than LARGE_ICON_TOTAL_WIDTH use the small decoration.
			if(totalIconWidth >= LARGE_ICON_TOTAL_WIDTH) {
				decImage = this.decorationImage;
			}else{
				decImage = this.smallDecorationImage;
			}
			// Placed toward the lower right. At width 85: x = 85 - 38 = 47, y = 85 - 53 = 32.
			g.drawImage(decImage, totalIconWidth - (int)(totalIconWidth / 2.2), totalIconWidth - (int)(totalIconWidth / 1.6), this);
		}
	}

	/**
	 * Set the icon text.
	 */
	public void setIconText(String iconText) {

		this.iconText = iconText;
		this.setToolTipText(iconText);
		this.repaint();
	}

	/**
	 * Get the icon text.
	 */
	public String getIconText() {

		return this.iconText;
	}

	/**
	 * React on mouse click events. Does nothing.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {}

	/**
	 * React on the case when the mouse enters the icons area. If highlighting
	 * is enabled, the icon gets the highlight background color.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {

		if (showHighlight) {
			this.setHighlighted(true);
		}
	}

	/**
	 * React on the case when the mouse exits the icons area. If highlighting
	 * is enabled, the default background color is restored.
	 */
	@Override
	public void mouseExited(MouseEvent e) {
		
		if (showHighlight) {
		this.setHighlighted(false);
		}
	}

	/**
	 * Mouse pressed just does nothing.
	 */
	@Override
	public void mousePressed(MouseEvent e) {}

	/**
	 * Mouse released just do nothing.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {}

	public static void setSmallIconWidth(int width) {
		smallIconSize = width;
	}
	
	public static int getSmallIconWidth() {
		return smallIconSize;
	}
	
	public static void setLargeIconWidth(int width) {
		largeIconSize = width;
	}
	
	public static int getLargeIconWidth() {
		return largeIconSize;
	}
	
	private void setSmallIcon(boolean smallIcon) {
		if (smallIcon) {
			setIconWidth(smallIconSize);
		} else {
			setIconWidth(largeIconSize);
		}
	}
	
	private void setIconWidth(int width) {
		// Widths up to 45 use a 9-point font; wider icons use 11 points.
		if(width <= SMALL_ICON_TOTAL_WIDTH) {
			fontSize = 9;
			totalIconWidth = width;
		}else {
			totalIconWidth = width;
			fontSize = 11;
		}
		
		// Assumes about 0.6 em per character. At 85 pixels: 85 / 6.6 gives 12 characters; at 45
		// pixels: 45 / 5.4 gives 8.
		maxTextLength = (int)(totalIconWidth / (fontSize * 0.6));
	}

}
