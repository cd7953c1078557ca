package no.zenriro.hvrc.utils.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import no.zenriro.hvrc.utils.preferences.HostPlatform;

/**
 * A JTable with support for stripes and printing.
 */
public class JPrintableColorTable extends JTable {
	/**
	 * Colour for alternate rows when called in unselected state.
	 */
	protected static Color stripeColour = null;

	/**
	 * True if printing, otherwise false.
	 */
	protected boolean isPrinting = false;
	
	/**
	 * A single field serves every listener, so a second addPopupMenu call swaps the menu for
	 * earlier listeners too and adds one more listener.
	 */
	private JPopupMenu popup = null;

	/**
	 * This flag is static, so only the first updateUI call in the whole program skips the reset.
	 * Later tables skip it while being constructed because no UI is installed yet.
	 */
	private static boolean initialising = true;

	/**
	 * Constructor for the JPrintableColorTable, using striping and custom rendering for
	 * colours.
	 */
	public JPrintableColorTable() {
		super();

		// Colour for row stripes.
		if (stripeColour == null) {
			// stripeColour is static and shared by every table, so only the first table fills it
			// in.
			stripeColour = this.getBackground();
		}

		// Set up the standard custom cell renderer and editor for colours
		setDefaultRenderer(Color.class, new ColorRenderer(true));
		setDefaultEditor(Color.class, new ColorEditor());

		// Ensure jtable completes editing if table loses focus
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		// Check for Mac OSX Lookandfeel
		customiseLookAndFeel();
	}

	/**
	 * Only Mac OS X is changed; the grid differs between the system look and feel and any other.
	 */
	private void customiseLookAndFeel() {
		
		// Check for Mac OSX LookandFeel
		if (HostPlatform.isMacOSX()) {
			if (HostPlatform.isSystemLookAndFeel()) {
				this.setShowHorizontalLines(false);
				this.setGridColor(Color.LIGHT_GRAY);
			}
			else {
				this.setShowHorizontalLines(true);
				this.setGridColor(Color.GRAY);
			}
		}
	}

	/**
	 * Override this method key feature look and feel changes.
	 */
	@Override
	public void updateUI() {
		boolean installed = getUI() != null;
		super.updateUI();
		
		// Don't call this when initially setting up
		if (!initialising && installed) {
			customiseLookAndFeel();
			// Overwrites any colour given to setStripeColor, for all tables, whenever the look and
			// feel changes.
			stripeColour = this.getBackground();
		}
		
		initialising = false;
	}

	/**
	 * Ensure that when in a viewport, the table always occupies all the
	 * available space.
	 * 
	 * @return True if the table is in a viewport taller than its preferred height.
	 */
	public boolean getScrollableTracksViewportHeight() {
		// True stretches the table to fill the viewport, so paintEmptyRows can stripe the blank
		// area below the data.
		if (this.getParent() instanceof JViewport) {
			return ((JViewport) this.getParent()).getHeight() > this
					.getPreferredSize().height;
		} else {
			return false;
		}
	}

	/**
	 * Override this method to enable cell highlighting and striping.
	 */
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component prepare = super.prepareRenderer(renderer, row, column);
		
		// Don't perform highlighting on some renderers
		if (prepare.getClass() == ColorRenderer.class 
				|| prepare.getClass() == Color3fRenderer.class) {
			return prepare;
		}
		
		// Printing wins over striping and selection. Even rows (0, 2, 4, ...) that are not
		// selected get the stripe colour.
		if (isPrinting) {
			// The row colour must be set to that of the background for printing.
			prepare.setBackground(this.getBackground());
			// Set the foreground colour to that of the table (not the
			// selection!)
			prepare.setForeground(this.getForeground());
		} else if (row % 2 == 0 && !this.isCellSelected(row, column)) {
			// Must be explicitly set here as the bg colour of the JTextComp is
			// just the stripe colour at the highest level.
			prepare.setBackground(stripeColour);
			// Set the foreground colour to that of the table (not the
			// selection!)
			prepare.setForeground(this.getForeground());
		} else if (this.isCellSelected(row, column)) {
			// The selection colour of the JTextComp needs to be explicitly set
			// if the jtable is changed
			prepare.setBackground(this.getSelectionBackground());
			// Set the foreground colour to that of the table selection
			prepare.setForeground(this.getSelectionForeground());
		} else {
			// Else default back to the default - for the blanks.
			prepare.setBackground(this.getBackground());
			// Set the foreground colour to that of the table (not the
			// selection!)
			prepare.setForeground(this.getForeground());
		}
		return prepare;
	}

	/**
	 * Override this method to draw empty rows occurring below the last row in
	 * the table.
	 */
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		paintEmptyRows(g);
	}

	/**
	 * Paints the rows of the table that are empty (i.e. not containing model
	 * data).
	 * 
	 * @param g Draw onto the graphics
	 */
	protected void paintEmptyRows(Graphics g) {
		int rowCount = getRowCount();
		// If there are no empty rows, we can leave
		Rectangle clip = g.getClipBounds();
		// The clip's y and height bound the rows painted; the last row may run past the clip.
		if (rowCount * rowHeight >= clip.y + clip.height) {
			return;
		}
		// Otherwise draw colour the row backgrounds as appropriate
		for (int i = Math.max(rowCount, clip.y / rowHeight); i <= (clip.y + clip.height) / rowHeight; ++i) {
			// Keeps the same parity as prepareRenderer, so the blank rows carry on the data rows'
			// stripes.
			g.setColor(colourForRow(i));
			g.fillRect(clip.x, i * rowHeight, clip.width, rowHeight);
		}
	}

	/**
	 * Set the stripe color for the table
	 * 
	 * @param c the stripe color
	 */
	public static final void setStripeColor(Color c) {
		stripeColour = c;
	}

	/**
	 * Get the colour for the row background.
	 * 
	 * @param row
	 * @return
	 */
	protected Color colourForRow(int row) {
		return (row % 2 == 0) ? stripeColour : getBackground();
	}

	/**
	 * Override the print method in order to set the printing flag to true which
	 * enables the printing methods.
	 */
	@Override
	public void print(Graphics g) {
		// Reset in finally, so a failed print does not leave striping and selection turned off.
		isPrinting = true;
		try {
			super.print(g);
		} finally {
			isPrinting = false;
		}
	}
	
	/**
	 * Export the content of the table to a tab delimted text file.
	 * 
	 * @param exportFile
	 * @throws IOException
	 */
	public void exportToFile(File exportFile) throws IOException {

			// Writes model order, ignoring any sorting or column moves in the view. Every field,
			// the last one too, is followed by a tab. A null cell is written as an empty field.
			TableModel model = this.getModel();
			FileOutputStream out = new FileOutputStream(exportFile); 

			// The file is written as UTF-8.
			try (Writer out2 = new OutputStreamWriter(out, "UTF-8")) {
			String newlineChar = "\n";
			String tab = "\t";

			for (int j = 0; j < model.getColumnCount(); j++) {
				out2.write(model.getColumnName(j));
				out2.write(tab);
			}

			out2.write(newlineChar);

			for (int i = 0; i < model.getRowCount(); i++) {
				for (int j = 0; j < model.getColumnCount(); j++) {
					Object value = model.getValueAt(i, j);
					out2.write(value == null ? "" : value.toString());
					out2.write(tab);
				}
				out2.write(newlineChar);
			}
			}
	}

	/**
	 * Bind a popup menu to the table.
	 * 
	 * @param popupMenu
	 */
	public void addPopupMenu(JPopupMenu popupMenu) {
		popup = popupMenu;
		this.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			private void maybeShowPopup(MouseEvent e) {
				// Checked on both press and release because platforms differ in which event is the
				// popup trigger.
				if (e.isPopupTrigger()) {
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
	}
}
