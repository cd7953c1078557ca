/*
 * Modal Swing dialog for browsing the saved revisions of one layout, opening an earlier revision
 * and exporting the revision history as an HTML report. The constructor loads the revision list
 * through LayoutHistory and builds the window and table. If any revisions came back, it selects
 * the latest and shows itself. Because initComponents forces modality, that call blocks until the
 * dialog closes, after which getReturnStatus tells the caller whether a revision was opened. Each
 * table selection fetches a snapshot image and an HTML description of that revision from the
 * server. Opening goes through the RevisionSelectedListener; if it refuses, the list is reloaded
 * and the dialog stays open.
 */
package no.zenriro.hvrc.create.layouttool.ui.versions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.panel.HtmlPanel;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.create.util.project.layout.LayoutHistory;
import no.zenriro.hvrc.create.util.project.layout.Revision;
import no.zenriro.hvrc.utils.swingworker.SwingWorker;
import no.zenriro.hvrc.utils.table.JPrintableColorTable;
import no.zenriro.hvrc.utils.util.TextUtils;

public class VersionDialog extends JDialog implements ListSelectionListener
{

	/**
	 * RET_REVERT is set only when the listener accepts a revision. Every other exit leaves
	 * RET_CLOSE.
	 */
	public static final int RET_CLOSE = 0, RET_REVERT = 1;
	/**
	 * Decides whether a chosen row may be opened, and returns false to keep the dialog open.
	 */
	private RevisionSelectedListener owner;
	private JPrintableColorTable versionTable;
	private VersionTableModel versionTableModel;
	/**
	 * The same list object is handed to the table model in initTable. After a refused open this
	 * field is reassigned from the history.
	 */
	private List<Revision> revisions;
	private HtmlPanel infoText;
	public static final String MISSING_INFO = "no/zenriro/hvrc/create/layouttool/versions/html/MissingInfo.html";
	private JLabel infoImage;
	private LayoutHistory history;
	/**
	 * When false, the Open button skips its confirmation prompt.
	 */
	private boolean showWarnings = true;
	/**
	 * Wait dialog shown while a report is built. The worker's finished step hides it on every
	 * path.
	 */
	private JDialog saving;
	/**
	 * Target name for the report, set in saveHistory before the worker starts and read by the
	 * worker when it writes the file.
	 */
	private String filename;
	private String directory;
	private JPanel buttonPanel;
	private JButton closeButton;
	private JPanel infoPanel;
	private JButton openButton;
	private JButton reportButton;
	private JPanel versionPanel;
	private JScrollPane versionTableScrollPane;
	private int returnStatus = RET_CLOSE;

	
	public VersionDialog(final Frame parent, 
			RevisionSelectedListener owner, 
			boolean modal, 
			ProjectDatabase database,
			Project project,
			Layout layout,
			boolean showWarnings)
	{
		super(parent, modal);
		// Called here before pack, when the dialog has no size yet. initDialog repeats it after
		// pack so the sized window is centred on the parent.
		this.setLocationRelativeTo(parent);
		this.owner = owner;
		this.history = new LayoutHistory(database, project, layout);
		this.showWarnings = showWarnings;
		initDialog(parent);
	}

	private void initDialog(final Frame parent)
	{
		// Revisions are fetched before the components are built because initTable hands this list
		// to the table model.
		revisions = history.getRevisions();
		initComponents();
		initTable();

		
		// An empty list is treated as a failed retrieval: an error is shown and the dialog is
		// never made visible, so getReturnStatus stays RET_CLOSE.
		if(revisions.size() > 0)
		{
			// Passing -1 asks refreshTable to select the newest, last row.
			refreshTable(-1);
			// Makes Enter trigger Close.
			getRootPane().setDefaultButton(closeButton);
			pack();
			setLocationRelativeTo(parent);
			// Blocks here until the dialog closes, since initComponents made it modal.
			setVisible(true);
		}
		else
		{
			// There was some problem when retrieving the layout version data from the server
			JOptionPane.showMessageDialog(this, 
					ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Failed_to_decode_layout_version_data_from_server."), 
					ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Layout_Version_Data_Error"), 
					JOptionPane.ERROR_MESSAGE);
		}
		
	}

	/**
	 * Meaningful once the constructor has returned, because the constructor itself blocks while
	 * the dialog is shown.
	 */
	public int getReturnStatus()
	{
		return returnStatus;
	}

	/**
	 * Escape hides and disposes without going through doClose, so returnStatus keeps its current
	 * value. WHEN_IN_FOCUSED_WINDOW means it fires whichever component in the dialog has focus.
	 */
	@Override
	protected JRootPane createRootPane()
	{
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Runs from JDialog's own constructor, before this class's fields are assigned, which is
		// why it uses only locals.
		JRootPane rootPane = new JRootPane();
		rootPane.registerKeyboardAction(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
				dispose();
			}
		}, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}
	
	/**
	 * selected is a row index, or -1 for the last row; with 5 revisions, -1 selects row 4.
	 * fireTableDataChanged runs first so the table knows the current row count before a row is
	 * selected. Selecting a row fires valueChanged, which loads that revision's details.
	 */
	private void refreshTable(int selected)
	{
		versionTableModel.fireTableDataChanged();

		// if nothing else to display from this menu, disable it.
		if(revisions.size() <= 0)
		{
			openButton.setEnabled(false);
		}
		// Select latest revision
		if(selected == -1 && revisions.size() >= 1)
		{
			versionTable.setRowSelectionInterval(revisions.size() - 1,
					revisions.size() - 1);
		}
		else
		{
			if(revisions.size() >= 1)
			{
				versionTable.setRowSelectionInterval(selected, selected);
			}
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		versionPanel = new JPanel();
		versionTableScrollPane = new JScrollPane();
		infoPanel = new JPanel();
		buttonPanel = new JPanel();
		reportButton = new JButton();
		openButton = new JButton();
		closeButton = new JButton();

		ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool");

        setTitle(bundle.getString("Layout_Version_Browser"));
        setModal(true);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        versionPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        versionPanel.setPreferredSize(new java.awt.Dimension(648, 400));
        versionPanel.setLayout(new BoxLayout(versionPanel, BoxLayout.Y_AXIS));
        versionPanel.add(versionTableScrollPane);
        this.infoText = new HtmlPanel(null);
        
        infoImage = new JLabel();
        infoImage.setBorder(new EmptyBorder(4, 0, 4, 4));
        infoImage.setPreferredSize(new Dimension(320, 180));
        
        infoPanel.add(this.infoImage);
        infoPanel.add(this.infoText);
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.LINE_AXIS));
        versionPanel.add(infoPanel);

        getContentPane().add(versionPanel, BorderLayout.CENTER);

        buttonPanel.setMaximumSize(null);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        reportButton.setText(bundle.getString("Report..."));
        reportButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                reportButtonAction(evt);
            }
        });
        buttonPanel.add(reportButton);

        openButton.setText(bundle.getString("Open"));
        openButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(openButton);

        closeButton.setText(bundle.getString("Close"));
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(closeButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        pack();
    }



    private void reportButtonAction(final ActionEvent evt)
	{
		saveHistory();
	}
	
	private void initTable()
	{
		versionTableModel = new VersionTableModel(revisions);
		versionTable = new JPrintableColorTable();
        versionTable.setModel(versionTableModel);

        versionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        versionTable.getSelectionModel().addListSelectionListener(this);
        versionTableScrollPane.getViewport().add(versionTable);
	}

	/**
	 * Skips intermediate events while the selection is still changing, so each settled selection
	 * loads its details once. With nothing selected (row -1), the first revision is shown.
	 */
	@Override
	public void valueChanged(final ListSelectionEvent e)
	{
		if(e.getValueIsAdjusting())
		{
			return;
		}
		
		if(revisions.size() > 0)
		{			
			int row = versionTable.getSelectedRow();
			updateSelectedVersionInfo(revisions.get(row == -1 ? 0 : row));
		}
	}
	
	/**
	 * Builds a server base URL and loads two resources from it, a snapshot image and an HTML
	 * description. With exactly one revision, the files sit directly under the layout's versions
	 * folder without a suffix, as snapshot.jpg and info.html. With more, they sit under model/ and
	 * carry the revision string, so revision r gives snapshot<r>.jpg and info<r>.html.
	 */
	private void updateSelectedVersionInfo(final Revision revision)
	{
		String revisionString = "";
		
		String url;
		
		if(revisions.size() == 1)
		{
			url =(Server.getHost()
					+ "CREATE/projects/"
					+ history.getProject().getId()
					+ "/versions/"
					+ history.getLayout().getId()
					+ "/");
		}
		else
		{
			url = (Server.getHost()
					+ "CREATE/projects/"
					+ history.getProject().getId()
					+ "/versions/"
					+ history.getLayout().getId()
					+ "/model/");
			revisionString = revision.getRevision();
		}
		
		try
		{
			URL imageURL = URI.create(url + "snapshot" + revisionString + ".jpg").toURL();
			
			// The previous icon's image is flushed before replacement so its cached pixel data can
			// be released.
			ImageIcon icon = (ImageIcon) this.infoImage.getIcon();
			
			if(icon != null)
			{
				Image img = icon.getImage();
				if(img != null)
				{
					img.flush();
				}
			}
		    infoImage.setIcon(new ImageIcon(imageURL));
		}
		catch (Exception e)
		{
		    // A URL that cannot be built leaves the image area blank.
		    infoImage.setIcon(null);
		}
		
		try
		{
			URL htmlInfo = URI.create(url + "info" + revisionString + ".html").toURL();
			
			infoText.replaceWith(htmlInfo);
		}
		catch(Exception e)
		{
			// Falls back to a bundled page when building or loading the info URL throws.
			infoText.replaceWith(ClassLoader.getSystemResource(MISSING_INFO));
		}	
	}

	/**
	 * A blank chosen name falls back to the localized default. A name without .htm or .html gets
	 * .html appended, so report becomes report.html while notes.htm is kept. The report text is
	 * produced in the worker's construct step and written in finished, and the wait dialog is
	 * shown only after the worker has started.
	 */
	private void saveHistory()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("UntitledReport.html")));
		if(chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			// Stored in fields rather than locals because the worker reads them later when
			// writing.
			directory = chooser.getSelectedFile().getAbsoluteFile().getParent();
			filename = chooser.getSelectedFile().getName();
			if(filename.isEmpty())
			{
				filename = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("UntitledReport.html");
			}
			else
			{
				if(!filename.endsWith(".htm") && !filename.endsWith(".html"))
					filename = filename + ".html";
			}
			saving = new no.zenriro.hvrc.utils.progress.WaitDialog(
					this,
					"Saving Report...");

			final SwingWorker worker = new SwingWorker()
			{
				String htmlFile = null;

				@Override
				public Object construct()
				{
					try
					{
						// history.getReport produces the whole HTML text. Any exception is printed
						// and turned into null.
						htmlFile = getHistory();
					}
					catch(final Exception e)
					{
						e.printStackTrace();
						// On failure no report file is written and the user is shown an error.
						htmlFile = null;
					}
					return htmlFile;
				}

				@Override
				public void finished()
				{
					FileOutputStream fos = null;

					// A null result means construct failed: the wait dialog is hidden and an error
					// shown, and no file is created.
					if(htmlFile == null)
					{
						if(saving != null)
						{
							saving.setVisible(false);
						}
						JOptionPane.showMessageDialog(
								null,
								ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString(
										"An_error_occured_when_attempting_to_save_the_report"),
								ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString(
										"Save_Report_Error"),
								JOptionPane.ERROR_MESSAGE);
						return;
					}

					try
					{
						File f = new File(directory + File.separator + filename);
						fos = new FileOutputStream(f);
						// Bytes are encoded with the charset returned by
						// TextUtils.getDefaultCharset.
						fos.write(htmlFile.getBytes(TextUtils.getDefaultCharset()));
						fos.flush();
						fos.close();
					}
					catch(final IOException e)
					{
						JOptionPane.showMessageDialog(
								null,
								ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString(
										"An_error_occured_when_attempting_to_save_the_report")
												+ "("
												+ e.getMessage()
												+ ")",
								ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString(
										"Save_Report_Error"),
								JOptionPane.ERROR_MESSAGE);
					}
					finally
					{
						// Closing again in finally covers a write that threw before the close
						// above. A second close on a FileOutputStream has no effect.
						if(fos != null)
						{
							try
							{
								fos.close();
							}
							catch(final IOException e)
							{
								e.printStackTrace();
							}
						}
					}

					// Also reached after an IOException message, so the wait dialog is hidden in
					// that case too.
					if(saving != null)
					{
						saving.setVisible(false);
					}
				}
			};

			worker.start();
			saving.setVisible(true);
		}
	}

	private String getHistory()
	{
		return history.getReport();
	}
	
    private void openButtonActionPerformed(final java.awt.event.ActionEvent evt) {
        // YES_OPTION equals OK_OPTION, so Yes proceeds while No or closing returns. The prompt is
        // skipped entirely when showWarnings is false.
        if (showWarnings && JOptionPane.showOptionDialog(this, 
        		ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Do_you_really_want_to_open_an_earlier_revision?") + "\n"
        		+ ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("All_unsaved_changes_to_the_current_revision_will_be_lost."),
				ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Confirmation_Request"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null) != JOptionPane.OK_OPTION)
				{
					return;
				}
        // The row index is passed straight through as the revision index, matching the list order
        // the table model displays.
        int selected = versionTable.getSelectedRow();
        if(!owner.revisionSelected(selected))
        {
        	// user has selected a layout which was not allowed to open
        	
        	// reload the history
        	history.refreshRevisions();
        	// Reloads the list from the history, then refreshTable reselects the same row index.
        	revisions = history.getRevisions();
        	
        	// update gui
        	refreshTable(selected);
        }
        else
        {
        	// The selected layout revision was opened. Close the dialog
        	doClose(RET_REVERT);
        }
    }

    private void closeButtonActionPerformed(final java.awt.event.ActionEvent evt) {
        doClose(RET_CLOSE);
    }

    /** Closes the dialog */
    private void closeDialog(final java.awt.event.WindowEvent evt) {
        doClose(RET_CLOSE);
    }

    /**
     * Stores the status before hiding, so it is already correct when the blocking setVisible call
     * in initDialog returns.
     */
    private void doClose(final int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

}
