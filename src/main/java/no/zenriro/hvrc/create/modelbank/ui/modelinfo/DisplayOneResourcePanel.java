package no.zenriro.hvrc.create.modelbank.ui.modelinfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.database.modeldb.ResourceInfo;
import no.zenriro.hvrc.utils.imageutil.ImageUtil;

/**
 * Panel for displaying information about a model's associated resource (such as file size and type).
 * 
 */
public class DisplayOneResourcePanel extends JPanel {

	private ResourceInfo info; // Info about the resource to display
	private String imageURL; // URL to the resource's icon
	private JLabel imageLabel;
	private JLabel sizeLabel;
	private JLabel infoLabel;
	private JLabel typeLabel;
	private int imageWidth;
	private int imageHeight;
	public static final int RESOURCE_HEIGHT = 50; // Preferred height of panel
	private static final String MOVIE_ICON = "no/zenriro/hvrc/create/modelbank/ui/modelinfo/images/movie-icon.png";
	private static final String INLINE_ICON = "no/zenriro/hvrc/create/modelbank/ui/modelinfo/images/inline-icon.png";
	private static final String AUDIO_ICON = "no/zenriro/hvrc/create/modelbank/ui/modelinfo/images/audio-icon.png";
	private static final String PROTO_ICON = "no/zenriro/hvrc/create/modelbank/ui/modelinfo/images/proto-icon.png";

	/**
	 * Creates a panel to display information about a resource.
	 * 
	 * @param info
	 *            The resource to display information about
	 */
	public DisplayOneResourcePanel(ResourceInfo info) {

		// A null info leaves the panel empty: no child components are built and the info field
		// stays null.
		if (info == null) {
			System.err.println("DisplayOneResourcePanel: Error: Constructor passed info = null");
			return;
		}

		else if (CREATEVersion.DEBUG)
			System.out.println("DisplayOneResourcePanel: info = " + info.getURL());

		// The field gets its own copy, so the whitespace rewrite below changes only the caller's
		// object and this.info keeps the URL as given.
		this.info = new ResourceInfo(info.getURL(), info.getFileSize(), info.getLastModifiedDate(),
				info.getType());

		// Each whitespace character becomes %20, e.g. "my chair.png" becomes "my%20chair.png";
		// type 1 below reads this escaped URL for its icon.
		info.setURL(info.getURL().replaceAll("\\s", "%20"));

		// Determine resource type: 1 image, 2 inline, 4 movie, 8 audio, 16 proto
		switch (info.getType()) {
		// The icon files must be on the system class path, since getSystemResource returns null
		// when a resource is not found.
		case ResourceInfo.AUDIO: {
			imageURL = ClassLoader.getSystemResource(AUDIO_ICON).toString();
			break;
		}
		case ResourceInfo.INLINE: {
			imageURL = ClassLoader.getSystemResource(INLINE_ICON).toString();
			break;
		}
		// Images show a thumbnail of the resource itself; every other type shows a bundled icon.
		case ResourceInfo.TEXTURE: {
			imageURL = info.getURL();
			break;
		}
		case ResourceInfo.PROTO: {
			imageURL = ClassLoader.getSystemResource(PROTO_ICON).toString();
			break;
		}
		case ResourceInfo.MOVIE: {
			imageURL = ClassLoader.getSystemResource(MOVIE_ICON).toString();
			break;

		}
		// imageURL stays null for any type code not listed.
		default: {
			imageURL = null;
			break;
		}
		}
		
		// Must run last, since it reads both this.info and imageURL.
		initComponents();

	}

	/**
	 * Initializes the GUI components.
	 */
	private void initComponents() {

		setLayout(new FlowLayout());

		// Create a label for the icon
		imageLabel = new JLabel();
		// The tooltip is the text after the last '/', e.g. ".../textures/wood.png" gives
		// "wood.png"; with no slash the index is -1 + 1 = 0 and the whole URL is shown.
		imageLabel.setToolTipText(info.getURL().substring(
				info.getURL().lastIndexOf((int) '/') + 1));
		imageLabel.setForeground(Color.red);
		imageLabel.setPreferredSize(new Dimension(70, RESOURCE_HEIGHT));
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);

		// Create and check icon
		ImageIcon icon = createImageIcon(imageURL);
		// getWidth returns -1 while the width is not yet known, so a partly loaded icon falls back
		// to " ? ". Passing this as observer routes later load notices to imageUpdate.
		if (icon != null && icon.getImage().getWidth(this) > -1)
			imageLabel.setIcon(icon);
		else {
			imageLabel.setFont(imageLabel.getFont().deriveFont(18.0f));
			imageLabel.setText(" ? ");
		}

		add(imageLabel);

		// Create the info about resource label
		long size = -1;

		// Check if exact file size is available
		if (info.getFileSize().indexOf('?') == -1 && info.getFileSize().compareTo("") != 0)
			size = Long.parseLong(info.getFileSize());
		else {

			// Find approximate size by loading resource
			try {
				URL resource = URLUtils.createURL(info.getURL());
				if (resource != null) {
					URLConnection connection = resource.openConnection();
					// getContentLength yields -1 when the length is unknown, which maps to "?"
					// below.
					size = connection.getContentLength();
					try {
						connection.getInputStream().close();
					} catch (IOException e) {
						// The length is already read; a stream that cannot be opened needs no close.
					}
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The stored size is replaced by display text with locale grouping, e.g. 20480 becomes
		// "20,480" in an English locale.
		if (size != -1)
			info.setFileSize(NumberFormat.getInstance().format(size));
		else
			info.setFileSize("?");
		
		sizeLabel = new JLabel(info.getFileSize() + " bytes");
		sizeLabel.setPreferredSize(new Dimension(150, RESOURCE_HEIGHT));
		sizeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		add(sizeLabel);

		String name = null;
		// Dimensions are set by createImageIcon or imageUpdate; they stay 0 if the image was never
		// read.
		if (info.getType() == 1) {
			if (imageWidth > 0 && imageHeight > 0)
				name = imageWidth + " x " + imageHeight;
			else
				name = "? x ?";
		} else
			name = info.getURL().substring(info.getURL().lastIndexOf((int) '/') + 1);
		infoLabel = new JLabel(name);
		infoLabel.setPreferredSize(new Dimension(160, RESOURCE_HEIGHT));
		infoLabel.setHorizontalAlignment(SwingConstants.LEFT);
		add(infoLabel);
		String format = getExtension(info.getURL());
		typeLabel = new JLabel(format);
		typeLabel.setPreferredSize(new Dimension(50, RESOURCE_HEIGHT));
		typeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		add(typeLabel);
		validate();
	}

	
	/**
	 * Returns the URL of the resource that this panel displays.
	 * 
	 * @return The URL of the resource that this panel displays
	 */
	public String getURL() {
		return info.getURL();
	}

	/**
	 * Update file information after it has been downloaded.
	 * 
	 * @param img
	 *            The image that has been updated. Used to identify the image icon
	 * @param infoflags
	 *            Flag that details what image loading is being done.
	 * @param x
	 *            The x coordinate
	 * @param y
	 *            The y coordinate
	 * @param width
	 *            The image width
	 * @param height
	 *            The image height
	 * @return boolean False when the image loading has completed.
	 */
	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		// Component.imageUpdate returns false once ALLBITS or ABORT is flagged, so dimensions are
		// taken only when loading has ended.
		boolean ret = super.imageUpdate(img, infoflags, x, y, width, height);
		if (!ret) {
			if (info.getType() == 1) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					System.err.println("DisplayOneResourcePanel: imageUpdate(): Wait interrupted "
							+ e);
				}
				imageWidth = width;
				imageHeight = height;
				// Notices can arrive before infoLabel exists, because the observer is registered
				// in initComponents before that label is built.
				if (infoLabel != null) {
					String label = imageWidth + "x" + imageHeight + " pixels";
					infoLabel.setText(label);
				}
			}
		}
		return ret;
	}

	// Loads an image icon scaled to the panel height.
	private ImageIcon createImageIcon(String path) {

		BufferedImage image = null;
		ImageIcon icon = null;

		try {
			// Locate the image resource
			URL imgURL = URLUtils.createURL(path);
			if (imgURL != null) {

				// Read the image
				image = ImageIO.read(imgURL);
				// The original size is kept before scaling, so the info label shows real pixels,
				// not the 50 x 50 thumbnail bounds.
				imageWidth = image.getWidth();
				imageHeight = image.getHeight();

				// Create a scaled icon
				BufferedImage scaled = ImageUtil.scaleToSize(image, RESOURCE_HEIGHT, RESOURCE_HEIGHT);
				if (scaled != null)
					icon = new ImageIcon(scaled);
			}

		} catch (IOException e) {
			System.err.println("MBT: DisplayOneResourcePanel: createImageIcon() failed (unable to access url) "
					+ e.getLocalizedMessage());

		} catch (NullPointerException e) {
			System.err.println("MBT: DisplayOneResourcePanel: createImageIcon() failed (no image found) "
					+ e.getLocalizedMessage());
		}

		return icon;

	}

	/**
	 * Returns the extension of a file based on its URL. Returns ? if unable to extract the extension.
	 */
	private String getExtension(String url) {
		// E.g. ".../models/chair.wrl" gives "WRL"; ".../host.com/models/chair" finds the dot in
		// the host, the tail holds '/', and "?" is returned.
		if (url.lastIndexOf(".") != -1) {
			String ext = url.substring(url.lastIndexOf(".") + 1);
			if (ext.contains("/"))
				ext = "?";
			else
				ext = ext.toUpperCase();
			return ext;
		} else
			return "?";
	}

}
