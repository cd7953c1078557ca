/*
 * A table whose cell editor and renderer can be set per row through a RowEditorModel. For each
 * cell it asks the model for an entry registered for that row, and it falls back to the table's
 * usual lookup when there is no model or no entry.
 */
package no.zenriro.hvrc.create.core.table;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import no.zenriro.hvrc.utils.table.JPrintableColorTable;

/**
 * A JTable with its own set of row editors and row renderers.
 * 
 */
public class JColorTableX extends JPrintableColorTable
{
	/**
	 * While this is null, no per-row overrides apply.
	 */
	protected RowEditorModel rowEditorModel = null;
	
	public void setRowEditorModel(RowEditorModel rm)
	{
		rowEditorModel = rm;
	}
	
	public RowEditorModel getRowEditorModel()
	{
		return rowEditorModel;
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.JTable#getCellEditor(int, int)
	 */
	public TableCellEditor getCellEditor(int row, int col)
	{
		// The column is ignored, so every cell in a row with a registered editor uses that same
		// editor.
		TableCellEditor tmpEditor = null;
		if (rowEditorModel != null)
			tmpEditor = rowEditorModel.getEditor(row);
		if (tmpEditor != null)
			return tmpEditor;
		return super.getCellEditor(row, col);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.JTable#getCellRenderer(int, int)
	 */
	public TableCellRenderer getCellRenderer(int row, int col)
	{
		// The lookup mirrors getCellEditor: a registered renderer for the row wins over the
		// table's default.
		TableCellRenderer tmpRend = null;
		if (rowEditorModel != null)
			tmpRend = rowEditorModel.getRenderer(row);
		if (tmpRend != null)
			return tmpRend;
		return super.getCellRenderer(row, col);
	}

}
