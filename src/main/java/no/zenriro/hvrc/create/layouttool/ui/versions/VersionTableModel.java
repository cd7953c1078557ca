/*
 * Presents a list of Revision objects as a three-column Swing table showing the revision string,
 * the designer and the formatted date, under localized headers. Rows are read from the list on
 * every call, so after the list changes the owner must call fireTableDataChanged for the table to
 * redraw.
 */
package no.zenriro.hvrc.create.layouttool.ui.versions;

import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

import no.zenriro.hvrc.create.util.project.layout.Revision;

public class VersionTableModel extends AbstractTableModel
{
	public static final int NUMBER_OF_COLUMNS = 3;
	private List<Revision> revisions;

	public VersionTableModel(List revisions)
	{
		this.revisions = revisions;
	}

	@Override
	public int getColumnCount()
	{
		return NUMBER_OF_COLUMNS;
	}

	@Override
	public int getRowCount()
	{
		return revisions.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return getColumn(revisions.get(rowIndex), columnIndex);
	}

	private Object getColumn(Revision revision, int col)
	{
		switch(col)
		{
		case 0:
			return revision.getRevision();
		case 1:
			return revision.getDesigner();
		case 2:
			return revision.getFormattedDate();
		// An out-of-range column is logged to standard error and yields null rather than throwing.
		default:
			System.err.println("VersionTableModel: getColumn: Unknown column " + col);
			return null;
		}
	}
	public String getColumnName(final int col)
	{
		switch(col)
		{
		case 0:
			return ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Revision");
		case 1:
			return ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Designer");
		case 2:
			return ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Date");
		default:
			System.err.println("VersionTableModel: getColumnName: Unknown column " + col);
			return null;
		}
	}
}
