package no.zenriro.hvrc.create.vvtool.snapshot;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import no.zenriro.hvrc.create.util.guideline.Attachment;
import no.zenriro.hvrc.utils.imageutil.ImageUtil;

public class Thumbnail extends JLabel
{
	private static final String HORIZ_ELLIPSIS = "\u2026";

	/** URL of the image file... */
	private URL thumbImageUrl = null;

	/** Contains UID and other useful info about the attachment */
	private final Attachment attachment;

	private final int maxDisplayedLabelLength;

	/**
	 * Create a large icon thumbnail.
	 *
	 * @param parent
	 * @param imageURL
	 * @param attachment
	 */
	public Thumbnail(Component parent, URL imageURL, Attachment attachment, int labelLength,
		boolean isLabelForDescription)
	{
		super();

		this.attachment = attachment;
		this.maxDisplayedLabelLength = labelLength;

		// attachment must be non-null, because its name is read here for the caption.
		initComponents(parent, imageURL, attachment.getName(), isLabelForDescription);
	}

	private void initComponents(Component parent, URL imageURL, String snapshotName, boolean labelBelow)
	{
		ImageIcon icon = null;
		this.thumbImageUrl = imageURL;

		BufferedImage image = ImageUtil.readImage(this.thumbImageUrl);
		// When the image cannot be read, the icon stays null and the label shows only its text.
		if(image != null)
		{
			icon = new ImageIcon(image, this.thumbImageUrl.toString());
		}

		// Set caption either to the left or below the thumbnail
		setAttachmentName(snapshotName);

		// Without labelBelow, JLabel's default trailing text position applies, so the caption
		// follows the icon with a wider gap.
		if(labelBelow == true)
		{
			this.setVerticalTextPosition(JLabel.BOTTOM);
			this.setHorizontalTextPosition(JLabel.CENTER);
			this.setIconTextGap(4);
		}
		else
		{
			this.setIconTextGap(8);
		}

		this.setIcon(icon);
		// This 2-pixel empty border matches the selection border's width, so selecting keeps the
		// layout stable.
		this.setBorder(new EmptyBorder(2, 2, 2, 2));
		this.setForeground(Color.black);
		this.setBackground(parent.getBackground());

		// Opaque shows "selection" state...
		this.setOpaque(true);

		// for Mac OS X :
		this.putClientProperty("JComponent.sizeVariant", "small");
	}

	/**
	 * Flush the image usually when it is being removed...
	 */
	protected void flush()
	{
		// Image.flush releases the image's cached pixel data. The image can be reloaded from its
		// source if used again.
		Image image = (this.getIcon() == null) ? null : ((ImageIcon) this.getIcon()).getImage();

		if(image != null)
			image.flush();
	}

	public String getAttachmentName()
	{
		return getAttachment().getName();
	}

	public void setAttachmentName(String attachmentName)
	{
		String textString = attachmentName;

		// Truncation applies only when the limit is at least 2 and the name has at least as many
		// characters as the limit. For example, with a limit of 10, a 12-character name shows its
		// first 9 characters plus "…". A limit below 2 never truncates.
		if((maxDisplayedLabelLength >= 2) && (((attachmentName.length() - 1) >= (maxDisplayedLabelLength - 1))))
		{
			textString = attachmentName.substring(0, maxDisplayedLabelLength - 1).concat(HORIZ_ELLIPSIS);
		}
		this.setText(textString);

		// Always set the full name as the tool tip;
		// this is a cheap alternative to the implementing JLabels/labeled components
		setToolTipText(attachmentName);
	}

	public URL getThumbLoc()
	{
		return thumbImageUrl;
	}

	public Attachment getAttachment()
	{
		return this.attachment;
	}
}
