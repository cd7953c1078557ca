/*
 * Builds and drives the snapshot strip for one guideline: a horizontal catalogue of thumbnails
 * beside a vertical toolbar with add-snapshot, add-image-file and delete buttons, plus two menu
 * items. initComponents must run before any other method, since it creates the catalogue, buttons
 * and dialog that the rest use. guidelineChanged stores the guideline and calls update, which
 * clears the panel and starts a background worker. That worker resolves each attachment's URL
 * through the project database and adds a Thumbnail for it, and a later update interrupts a worker
 * still running. Selecting a thumbnail, opening it in a dialog and the dialog's name, description
 * and delete callbacks all act on the shared selectedThumbnail field, and editing controls are
 * only enabled when the owner's window is not read-only.
 */
package no.zenriro.hvrc.create.vvtool.snapshot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.create.util.guideline.AnnotatedGuideline;
import no.zenriro.hvrc.create.util.guideline.Attachment;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.viewer.snapshot.ui.SnapshotHandler;
import no.zenriro.hvrc.create.util.viewer.snapshot.ui.SnapshotToolbar;
import no.zenriro.hvrc.create.vvtool.guideline.GuidelineHandler;
import no.zenriro.hvrc.utils.file.CustomFilter;
import no.zenriro.hvrc.utils.file.FileFactory;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.toolbar.ButtonFactory;
import no.zenriro.hvrc.utils.util.PrintUtilities;

/**
 * Implements SnapshotChangedListener so that each SnapshotDialog opened by displaySnapshot can
 * report edits and deletions back to it.
 */
public class SnapshotImageHandler implements SnapshotChangedListener
{
	/** The resource bundles to use for i18n */
	private ResourceBundle bundle; 

	/** The guideline currently being displayed */
	private AnnotatedGuideline currentGuideline;
	
	/** The currently selected thumbnail image */
	private Thumbnail selectedThumbnail;

	/**
	 * Gives access to the parent window through getOwner(), used for dialogs, read-only checks and
	 * project, layout and review lookups, and also stores and deletes snapshot records.
	 */
	private GuidelineHandler owner;

	private JPanel snapshotManagementPanel;

	private SnapshotDialog snapshotDialog;

	private SnapshotCataloguePanel snapshotCatalogue;
	
	private SnapshotToolbar snapshotButton;

	private JButton attachmentButton;
	
	private JButton deleteButton;
	
	private JMenuItem menuGuidelineAddSnapshot = new JMenuItem();

	private JMenuItem menuGuidelineRemoveAllSnapshots = new JMenuItem();

	/**
	 * True from the moment update starts a worker until that same worker's finished runs; update
	 * reads it to decide whether to interrupt thumbnailLoader.
	 */
	private boolean isUpdatingThumbnails = false;

	/**
	 * Worker currently loading thumbnails, or null before the first load and right after an
	 * interruption.
	 */
	private SwingWorker thumbnailLoader = null;
	
	/**
	 * Create a new SnapshotImageHandler.
	 *  
	 * @param owner The owning component
	 */
	public SnapshotImageHandler(GuidelineHandler owner)
	{	
		//	set i18n resource
		bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/vvtool/vvtool");

		this.currentGuideline = null;
		this.selectedThumbnail = null;
		this.owner = owner;
	}

	public void initComponents()
	{
		// Placeholder only; displaySnapshot replaces it with a fresh dialog each time.
		snapshotDialog = new SnapshotDialog(owner.getOwner());

		snapshotCatalogue = new SnapshotCataloguePanel(this, SnapshotCataloguePanel.LayoutOrientation.HORIZONTAL);
		snapshotCatalogue.initComponents();
		snapshotCatalogue.setMinimumSize(new Dimension(300, 120));
		snapshotCatalogue.setMaximumSize(new Dimension(10000, 10000));
		// Fixed 120 px height with a 300 px minimum width, so the X-axis BoxLayout below can only
		// widen or narrow the catalogue.
		snapshotCatalogue.setPreferredSize(new Dimension(540 , 120));
		snapshotCatalogue.setVisible(true);
		snapshotCatalogue.setOpaque(false);

		// Filler capped at 5 px wide but free to grow in height, so it can take spare toolbar
		// height and keep Delete apart from the add buttons.
		JPanel separator = new JPanel();
		separator.setMaximumSize(new Dimension(5, 10000));

		JToolBar snapshotManagementToolbar = new JToolBar(JToolBar.VERTICAL);
		snapshotManagementToolbar.setFloatable(false);

		snapshotManagementToolbar.setPreferredSize(new Dimension(40 , 60));
		snapshotManagementToolbar.setMinimumSize(new Dimension(40 , 60));
		// Equal minimum, preferred and maximum widths pin the toolbar at 40 px while letting it
		// stretch vertically.
		snapshotManagementToolbar.setMaximumSize(new Dimension(40 , 10000));

		snapshotManagementToolbar.add(addSnapshotButton());
		snapshotManagementToolbar.add(addAttachmentButton());
		snapshotManagementToolbar.add(new JSeparator());
		snapshotManagementToolbar.add(separator);
		snapshotManagementToolbar.add(addDeleteButton());

		snapshotManagementPanel = new JPanel();
		snapshotManagementPanel.setLayout(new BoxLayout(snapshotManagementPanel, BoxLayout.X_AXIS));
		snapshotManagementPanel.add(snapshotCatalogue);
		snapshotManagementPanel.add(snapshotManagementToolbar);

		menuGuidelineAddSnapshot.setText(bundle.getString("Add_Snapshot"));
		// Both menu items start disabled; update enables them once a guideline is set and the
		// window is not read-only.
		menuGuidelineAddSnapshot.setEnabled(false);
		// Shortcut is T with the platform's menu modifier key.
		menuGuidelineAddSnapshot.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menuGuidelineAddSnapshot.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Routes the menu item through the toolbar button, so both reach the same
				// registered snapshot listeners.
				snapshotButton.doClick();
			}
		});

		menuGuidelineRemoveAllSnapshots.setText(bundle.getString("Remove_Snapshots"));
		menuGuidelineRemoveAllSnapshots.setEnabled(false);
		
		menuGuidelineRemoveAllSnapshots.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				removeAllSnapshots();
			}
		});
	}

	private SnapshotToolbar addSnapshotButton()
	{
		// The field is assigned here, so addSnapshotListener and update fail if initComponents has
		// not run first.
		snapshotButton = new SnapshotToolbar();
		ImageIcon icon = new ImageIcon( ClassLoader.getSystemResource(
										"no/zenriro/hvrc/create/vvtool/snapshot/images/SnapshotPlus16.gif") );

		snapshotButton.setIcon(icon);
		snapshotButton.revalidate();

		return snapshotButton;
	}

	private JButton addAttachmentButton()
	{
		attachmentButton = ButtonFactory.getButton("AddImageFile", "JPEG File",
			"no/zenriro/hvrc/create/vvtool/snapshot/images/FilePlus16.gif");

		attachmentButton.addActionListener(
			new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					try
					{
						// Offers only files accepted by CustomFilter("jpg"); a null result skips
						// the add entirely.
						File imgFile = FileFactory.getSourceFile( getOwner().getGuidelineComponent(), // parent,
																  "Add JPEG File",
																   null,
																   new CustomFilter("jpg"));

						  if (imgFile != null)
						  {
							  // getCanonicalPath can throw IOException, which the catch below only
							  // logs.
							  String fileName = imgFile.getCanonicalPath();
							  // Add the image file to the VVT database
							  getOwner().addSnapshotFile(fileName, false);
						  }
					}
					catch (IOException ex)
					{
						System.err.println("SnapshotImageHandler: "+
										   "Error adding image file: " + ex.toString());
						ex.printStackTrace();
					}
				}
			}
		);
		return attachmentButton;
	}

	private JButton addDeleteButton()
	{
		deleteButton = ButtonFactory.getButton("Delete", "Delete",
			"no/zenriro/hvrc/create/vvtool/snapshot/images/Delete16.gif");

		deleteButton.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					snapshotCatalogue.deleteSnapshot();
				}
			}
		);
		return deleteButton;
	}


	public final JMenuItem getAddSnapshotMenuItem()
	{
		return menuGuidelineAddSnapshot;
	}

	public final JMenuItem getRemoveSnapshotsMenuItem()
	{
		return menuGuidelineRemoveAllSnapshots;
	}

	public void addSnapshotListener(SnapshotHandler snapshotListener)
	{
		snapshotButton.addSnapshotListener(snapshotListener);
	}

	/**
	 * Passing null clears the selection. Selected and unselected borders are both 2 px wide, so
	 * toggling them does not shift the layout.
	 */
	protected void setSelectedThumbnail(Thumbnail thumbnail)
	{
		// Unselect the old thumbnail, if any
		if(selectedThumbnail != null)
			selectedThumbnail.setBorder(new EmptyBorder(2, 2, 2, 2));

		// Set the selected thumbnail as requested
		selectedThumbnail = thumbnail;
		if(selectedThumbnail != null)
		{
			thumbnail.setBorder(new LineBorder(Color.LIGHT_GRAY, 2));
			// Enable the delete button
			this.deleteButton.setEnabled(!owner.getOwner().isReadOnly());
			getSnapshotCataloguePanel().requestFocusInWindow();
		}
		else
		{
			// Disable the delete button
			this.deleteButton.setEnabled(false);
		}
	}

	/**
	 * Displays the dialog with the snapshot specified by the URI of the passed
	 * thumbnail.
	 *
	 * @param snapshotURI  the URI of the thumbnails snapshot
	 * @param thumbnail    the thumbnail with the snapshot URI
	 * @param editable     whether the snapshot should be editable
	 */
	protected void displaySnapshot(URL snapshotURI, Thumbnail thumbnail, boolean editable)
	{
		//	ensure that this snapshot is selected
		setSelectedThumbnail(thumbnail);

		try
		{
			// Show the snapshot in its full-size glory
			snapshotDialog = new SnapshotDialog(owner.getOwner());

			// Listen for name, description and deletion changes
			snapshotDialog.addSnapshotChangedListener(this);

			// The dialog is shown only when showImageURL returns true; any exception while loading
			// shows a localized error instead.
			if(snapshotDialog.showImageURL(snapshotURI, selectedThumbnail.getAttachmentName(),editable) == true)
			{
				snapshotDialog.setVisible(true);
			}
		}
		catch(Exception ex)
		{
			owner.getOwner().showError(bundle.getString("Failed_to_display_snapshot_image"), bundle.getString("Snapshot_Error"));
		}
	}

	public void guidelineChanged(AnnotatedGuideline guideline)
	{
		//	set guideline
		this.currentGuideline = guideline;
		
		//	update display
		update();
	}
	
	private void removeAllSnapshots()
	{
		// Does nothing without a guideline or in read-only mode.
		if( (currentGuideline != null) && !(owner.getOwner().isReadOnly()) )
		{
			// Ask user to confirm
			int message = JOptionPane.showOptionDialog(
			owner.getOwner(), 
			bundle.getString("Are_you_sure_that_you_want_to_remove_all_snapshots_from_this_guideline?"), 
			bundle.getString("Confirm_Delete"), 
			JOptionPane.YES_NO_OPTION, 
			JOptionPane.QUESTION_MESSAGE, 
			null, null, null);

			// With YES_NO_OPTION, Yes returns YES_OPTION, which equals OK_OPTION (both 0). The
			// guideline's attachment list is then cleared and update redraws the empty catalogue.
			if(message == JOptionPane.OK_OPTION)
			{
				currentGuideline.getAttachments().clear();
				update();
			}
		}
	}
	
	public void update()
	{
		// Interrupts a worker still loading. Setting thumbnailLoader to null means that worker's
		// finished sees it is no longer current and leaves the flag alone.
		if(isUpdatingThumbnails == true)
		{
			thumbnailLoader.interrupt();
			thumbnailLoader = null;
			isUpdatingThumbnails = false;
		}

		// Clearing the selection also disables Delete before the panel is emptied.
		setSelectedThumbnail(null);
		snapshotCatalogue.clearSnapshots();
		
		if(currentGuideline != null)
		{
			// Final locals are captured by the worker so it keeps loading the guideline it started
			// with, even if currentGuideline changes meanwhile.
			final ArrayList attachments = currentGuideline.getAttachments();
			final AnnotatedGuideline guideline = currentGuideline;
			snapshotButton.setEnabled(!owner.getOwner().isReadOnly());
			attachmentButton.setEnabled(!owner.getOwner().isReadOnly());
			menuGuidelineAddSnapshot.setEnabled(!owner.getOwner().isReadOnly());
			// Remove-all needs at least one attachment as well as write access.
			menuGuidelineRemoveAllSnapshots.setEnabled(!owner.getOwner().isReadOnly() && attachments.size() > 0);
		
			thumbnailLoader = new SwingWorker()
			{				
				public Object construct()
				{
					Iterator attachmentsIterator = attachments.iterator();
					Thumbnail thumb;
					Attachment attachment;
					URL imageLoc;
					
					// The interrupt flag is checked once per attachment, so a superseded worker
					// stops between items.
					while (attachmentsIterator.hasNext() && !Thread.currentThread().isInterrupted())
					{
						try
						{
							attachment = (Attachment) attachmentsIterator.next();
							imageLoc = ProjectDatabase.getInstance().getReviewSnapshotURL(
								owner.getOwner().getCurrentProject(), 
								owner.getOwner().getCurrentLayout(), 
								owner.getOwner().getCurrentReview(), 
								guideline, 
								attachment);

							// The Thumbnail constructor reads the image synchronously. The
							// interrupt check after it stops a superseded worker from adding to a
							// panel that update has already cleared.
							thumb = new Thumbnail(snapshotCatalogue, imageLoc, 
								attachment, snapshotCatalogue.getMaxDisplayedLabelLength(), true);
							if (Thread.currentThread().isInterrupted())
								break;
							snapshotCatalogue.addSnapshotToPanel(thumb);
						}
						catch (IOException ex)
						{
							owner.getOwner().showError(bundle.getString("Unable_to_locate_image_on_server"), 
								bundle.getString("Error"));
							ex.printStackTrace();
						}
					}
					return null;					
				}
				
				public void finished()
				{				
					snapshotCatalogue.revalidate();
					// Only the current worker resets the flag; an interrupted one leaves it to its
					// successor.
					if (thumbnailLoader == this)
						isUpdatingThumbnails = false;
				}
			};

			isUpdatingThumbnails = true;
			thumbnailLoader.start();
		}
		else
		{
			snapshotButton.setEnabled(false);
			attachmentButton.setEnabled(false);
			menuGuidelineAddSnapshot.setEnabled(false);
			menuGuidelineRemoveAllSnapshots.setEnabled(false);
		}
	}

	public void printOut(PrintUtilities printer, boolean useDefaultLayout)
	{
		snapshotCatalogue.printOut(printer, false);
	}

	public SnapshotCataloguePanel getSnapshotCataloguePanel()
	{
		return snapshotCatalogue;
	}

	public JPanel getSnapshotsPanel()
	{
		return snapshotManagementPanel;
	}

	public void snapshotDescriptionChanged(String descrText)
	{
		// Requires a selection, which displaySnapshot sets before opening the dialog that calls
		// this.
		this.selectedThumbnail.getAttachment().setDescription(descrText);
	}

	public void snapshotNameChanged(String snapshotName)
	{
		// Updates both the stored name and the caption. With a maximum label length of 10, "Front
		// view left" (15 chars) is shown as "Front vie…" while the tooltip keeps the full name.
		this.selectedThumbnail.getAttachment().setName(snapshotName);
		// Set caption appear under the thumbnail
		this.selectedThumbnail.setAttachmentName(snapshotName);
	}

	public void snapshotAdded()
	{
		// Called by the dialog after an addition, so at least one snapshot now exists to remove.
		menuGuidelineRemoveAllSnapshots.setEnabled(!owner.getOwner().isReadOnly());
	}

	public void snapshotDeleted()
	{
		Attachment attachment = selectedThumbnail.getAttachment();
		
		// remove from the VVT database
		int deleted = owner.deleteSnapshot(attachment.getId());
			
		// Only a result of exactly 1 from owner.deleteSnapshot removes the attachment from the
		// guideline and its thumbnail from the panel. The selection is then cleared and Remove-all
		// is disabled once the list is empty.
		if (deleted == 1)
		{
			// remove from the guideline
			currentGuideline.getAttachments().remove(attachment);

			// remove from the panel
			getSnapshotCataloguePanel().removeSnapshotFromPanel(selectedThumbnail);
			snapshotCatalogue.revalidate();
			setSelectedThumbnail(null);
			
			//	disable Remove Snapshots menu item if this is last file
			this.menuGuidelineRemoveAllSnapshots.setEnabled(!owner.getOwner().isReadOnly() && 
				currentGuideline.getAttachments().size() > 0);
		}
	}
		
	/**
	 * Get a URL for a full-size version of the image corresponding to the
	 * original (virtual) URL passed in.
	 * <p>
	 * <em>Implementation note:</em>
	 * <p>
	 * The naming system to derive the full-size image URL from the URL passed
	 * in is to replace the "thumb" part of the directory path with "fullsize".
	 * This code assumes that there are no other occurrences of "thumb"
	 * in the directory path!
	 *
	 * @param  thumbURL the URL corresponding to a thumbnail
	 * @return the URL of the full-size version of the image represented by thumbURL
	 */
	public final URL getImageUrl(URL thumbURL)
	{
		URL fullSizeURL = null;

		String thumbURLString = thumbURL.toString();

		// URLs of 5 characters or fewer return null without building a full-size URL.
		if(thumbURLString != null && thumbURLString.length() > 5)
		{
			String fullSizeURLString = thumbURLString.substring(0, thumbURLString.indexOf("thumb")) +
							 "fullsize" +
							 thumbURLString.substring(thumbURLString.lastIndexOf('/'));
			try
			{
				// If createURL fails, the method returns null after printing the stack trace.
				fullSizeURL = URLUtils.createURL(fullSizeURLString);
			}
			catch(Exception ex)
			{
				fullSizeURL = null;
				ex.printStackTrace();
			}
		}

		return fullSizeURL;
	}

	public GuidelineHandler getOwner() {
		return owner;
	}
}
