/*
 * Modal Swing dialog that lists the current viewpoints and exports all, the selected, or only
 * newly added ones to a file chosen by the user. The list content comes from Viewpoint's listener
 * callbacks, while list selection and events from the IO handler decide which export actions are
 * enabled. Each export asks a ViewpointFileChooser for a target file and then passes it, with the
 * chosen viewpoints, to the IO handler. Cells are coloured by whether the IO handler lists the
 * viewpoint as added or as a model viewpoint.
 */
package no.zenriro.hvrc.navigation.viewpoints.io.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.zenriro.hvrc.navigation.Viewpoint;
import no.zenriro.hvrc.navigation.ViewpointData;
import no.zenriro.hvrc.navigation.ViewpointListener;
import no.zenriro.hvrc.navigation.ViewpointManager;
import no.zenriro.hvrc.navigation.viewpoints.io.ViewpointIOHandler;
import no.zenriro.hvrc.navigation.viewpoints.io.ViewpointIOHandlerEvent;
import no.zenriro.hvrc.navigation.viewpoints.io.ViewpointIOHandlerListener;

/**
 * Modal dialog for exporting viewpoints to file.
 */
public class SaveViewpointsDialog extends JDialog implements ViewpointListener, ListSelectionListener, ViewpointIOHandlerListener {

	/**
	 * Source of the added and model viewpoint lists used for colouring and export, and the sink
	 * for every save.
	 */
	ViewpointIOHandler viewpointIOHandler;
	/**
	 * Starting directory handed to the file chooser when it is built.
	 */
	String viewpointDir;

	JPanel mainPanel;
	JList viewpointList;
	JScrollPane scrollPane;

	JButton saveAllButton;
	Action saveAllAction;

	JButton saveSelectedButton;
	Action saveSelectedAction;

	JButton saveNewButton;
	Action saveNewAction;

	JPanel listPanel;
	JPanel buttonsPanel;
	JPanel colorCodePanel;
	JLabel blackLabel;
	JLabel blueLabel;
	JLabel redLabel;

	JButton closeButton;
	Action closeAction;

	JPanel commandButtonsPanel;

	ViewpointFileChooser fileChooser;

	/**
	 * Optional; while null, single selections are not forwarded anywhere.
	 */
	ViewpointManager viewpointManager = null;

	public SaveViewpointsDialog(final no.zenriro.hvrc.navigation.viewpoints.io.ViewpointIOHandler ioHandler, String viewpointDir)
	{
		this.viewpointIOHandler = ioHandler;
		this.viewpointDir = viewpointDir;
		// Actions must exist before makeGUI, because the buttons there take their labels and
		// enabled state from them.
		createActions();
		makeGUI();
		initFileChooser();
		// Listeners are registered only after makeGUI, since valueChanged and viewpointsChanged
		// use viewpointList.
		Viewpoint.addViewpointListener(this);
		viewpointList.addListSelectionListener(this);
		ioHandler.addListener(this);

		// Width and height are already set by pack() in makeGUI, so the dialog is centred; e.g.
		// 400x300 on a 1920x1080 screen gives x=760, y=390.
		int w = this.getWidth();
		int h = this.getHeight();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int x = (screen.width - w)/2;
		int y = (screen.height - h)/2;
		this.setLocation(x,y);
	}

	public void viewpointAdded(ViewpointData vd) {
	}

	public void viewpointRemoved(ViewpointData vd) {
	}

	public void viewpointsChanged(Vector viewpoints) {
		// A null vector is treated as empty, so the list is cleared and all export actions are
		// disabled.
		if(viewpoints == null)
		{
			viewpoints = new Vector();
		}
		viewpointList.setListData(viewpoints);
		viewpointList.updateUI();
		if(viewpoints.size() == 0)
		{
			saveAllAction.setEnabled(false);
			saveSelectedAction.setEnabled(false);
			saveNewAction.setEnabled(false);
		}
		else
		{
			// Only export-all is enabled here; export-selected follows the list selection and
			// export-new follows IO handler events.
			saveAllAction.setEnabled(true);
		}
	}

	public void viewpointIOHandlerEvent(ViewpointIOHandlerEvent event) {
		switch(event.getCommand())
		{
		case ViewpointIOHandlerEvent.VIEWPOINTS_CLEARED:
			saveNewAction.setEnabled(false);
			break;
		case ViewpointIOHandlerEvent.NEW_VIEWPOINT_ADDED:
			saveNewAction.setEnabled(true);
			break;
		case ViewpointIOHandlerEvent.NEW_VIEWPOINT_REMOVED:
			// Export-new stays enabled while the handler still reports added viewpoints.
			if(viewpointIOHandler.viewpointsAdded() == false)
			{
				saveNewAction.setEnabled(false);
			}
			break;
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		if(viewpointList.isSelectionEmpty())
		{
			saveSelectedAction.setEnabled(false);
		}
		else
		{
			saveSelectedAction.setEnabled(true);
			if(viewpointManager != null)
			{
				// Only a single selection is forwarded to the manager; multi-selections only
				// enable export-selected.
				if(viewpointList.getSelectedValues().length == 1)
				{
					viewpointManager.viewpointSelected((ViewpointData)viewpointList.getSelectedValue());
				}
			}
		}
	}

	public void setViewpointManager(ViewpointManager manager)
	{
		this.viewpointManager = manager;
	}

	private void makeGUI()
	{
		BorderLayout layout = new BorderLayout();
		getContentPane().setLayout(layout);

		mainPanel = new JPanel();

		listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout());
		buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new GridLayout(3,1));

		commandButtonsPanel = new JPanel();
		commandButtonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		// Until viewpoints are known, an empty vector keeps the list valid.
		if(Viewpoint.getViewpoints() != null)
		{
			viewpointList = new JList(Viewpoint.getViewpoints());
		}
		else
		{
			viewpointList = new JList(new Vector());
		}

		viewpointList.setBackground(java.awt.Color.white);
		// The renderer colours entries to match the legend labels built below.
		viewpointList.setCellRenderer(new ColorCodeCellRenderer());

		scrollPane = new JScrollPane(viewpointList);
		scrollPane.setPreferredSize(new Dimension(180,180));

		listPanel.add(scrollPane, BorderLayout.CENTER);

		saveSelectedButton = new JButton();
		saveSelectedButton.setAction(saveSelectedAction);
		saveSelectedButton.setPreferredSize(new Dimension(150,30));

		saveAllButton = new JButton();
		saveAllButton.setAction(saveAllAction);
		saveAllButton.setPreferredSize(new Dimension(150,30));

		saveNewButton = new JButton();
		saveNewButton.setAction(saveNewAction);
		saveNewButton.setPreferredSize(new Dimension(150,30));

		buttonsPanel.add(saveSelectedButton);
		buttonsPanel.add(saveAllButton);
		buttonsPanel.add(saveNewButton);

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		commandButtonsPanel.add(closeButton);

		colorCodePanel = new JPanel(new GridLayout(3,1));
		blackLabel = new JLabel(" * " + java.util.ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("From_file..."));
		blackLabel.setForeground(java.awt.Color.black);

		blueLabel = new JLabel(" * " + java.util.ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("From_model..."));
		blueLabel.setForeground(java.awt.Color.blue);

		redLabel = new JLabel(" * " + java.util.ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("New..."));
		redLabel.setForeground(java.awt.Color.red);
		colorCodePanel.add(blackLabel);
		colorCodePanel.add(blueLabel);
		colorCodePanel.add(redLabel);

		listPanel.add(colorCodePanel, BorderLayout.SOUTH);

		mainPanel.add(listPanel);
		mainPanel.add(buttonsPanel);

		getContentPane().add(mainPanel, BorderLayout.CENTER);
		getContentPane().add(commandButtonsPanel, BorderLayout.SOUTH);

		this.setTitle(java.util.ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Export_Viewpoints"));
		// Modal, so showing the dialog blocks the caller until it is hidden by the close action.
		this.setModal(true);
		this.setResizable(false);
		this.pack();
	}

	private void createActions()
	{

		saveSelectedAction = new AbstractAction(java.util.ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Export_Selected...")) {
			public void actionPerformed(ActionEvent e)
			{
				saveSelected();
			}
		};
		// Export actions start disabled and are enabled later by the viewpoint, selection and IO
		// handler callbacks.
		saveSelectedAction.setEnabled(false);

		saveAllAction = new AbstractAction(java.util.ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Export_All...")) {
			public void actionPerformed(ActionEvent e)
			{
				saveAll();
			}
		};
		saveAllAction.setEnabled(false);

		saveNewAction = new AbstractAction(java.util.ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Export_New...")) {
			public void actionPerformed(ActionEvent e)
			{
				saveNew();
			}
		};
		saveNewAction.setEnabled(false);

		closeAction = new AbstractAction(java.util.ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Close")) {
			public void actionPerformed(ActionEvent e)
			{
				// The dialog is hidden, not disposed, so its listener registrations stay in place.
				SaveViewpointsDialog.this.hide();
			}
		};
	}

	private void initFileChooser()
	{
		this.fileChooser = new ViewpointFileChooser(viewpointDir);
	}

	private void saveAll()
	{
		// A null file means the chooser was cancelled, and nothing is saved.
		File f = showSaveFileChooser();
		if(f != null)
		{
			viewpointIOHandler.saveViewpoints(f);
		}
	}

	private void saveSelected()
	{
		File f = showSaveFileChooser();
		if(f != null)
		{
			// Selected entries come back as Object and are copied into a typed array in list order
			// for the handler.
			Object[] o = viewpointList.getSelectedValues();
			ViewpointData[] vd = new ViewpointData[o.length];
			for(int i = 0 ; i < o.length ; i++)
			{
				vd[i] = (ViewpointData)o[i];
			}
			viewpointIOHandler.saveViewpoints(f,vd);
		}
	}

	private void saveNew()
	{
		File f = showSaveFileChooser();
		if(f != null)
		{
			// toArray fills the pre-sized array, so its length equals the number of added
			// viewpoints.
			Vector v = viewpointIOHandler.getAddedViewpoints();
			ViewpointData[] vd = new ViewpointData[v.size()];
			v.toArray(vd);
			viewpointIOHandler.saveViewpoints(f,vd);
		}
	}

	private File showSaveFileChooser()
	{
		File f = null;
		// Returns null unless the user approves a file, which lets each export method skip saving
		// on cancel.
		int returnVal = fileChooser.showSaveDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			f = fileChooser.getSelectedFile();
		}
		return f;
	}

	/**
	 * One label instance is reused for every cell; setOpaque(true) is needed for the background
	 * colour to be painted.
	 */
	class ColorCodeCellRenderer extends JLabel implements ListCellRenderer {

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// Every value is cast to ViewpointData, so the list must hold only that type.
			String s = value.toString();
			setText(s);
			if(isSelected)
			{
				setBackground(list.getSelectionBackground());
				// Foreground colour is the same whether or not the cell is selected; only the
				// background changes.
				setForeground(getColorCode((ViewpointData)value));
			}
			else
			{
				setBackground(list.getBackground());
				setForeground(getColorCode((ViewpointData)value));
			}
			setEnabled(list.isEnabled());
			setFont(list.getFont());
			setOpaque(true);
			return this;
		}
	}

	// Red for newly added viewpoints, blue for model viewpoints, black otherwise
	private Color getColorCode(ViewpointData vd)
	{
		// Added is checked first, so a viewpoint that is both added and from the model shows red.
		Color c = java.awt.Color.black;
		if(viewpointIOHandler.getAddedViewpoints().contains(vd))
		{
			c = java.awt.Color.red;
		}
		else if(viewpointIOHandler.getModelViewpoints().contains(vd))
		{
			c = java.awt.Color.blue;
		}

		return c;
	}
}
