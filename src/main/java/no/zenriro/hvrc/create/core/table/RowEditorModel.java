/*
 * Keeps two maps from row index to a cell editor and to a cell renderer, which JColorTableX reads
 * for each cell. Adding an entry for a row that already has one replaces it, and a lookup for a
 * row with nothing registered returns null.
 */
package no.zenriro.hvrc.create.core.table;

import java.util.Hashtable;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Holds cell editors and renderers per table row.
 */
public class RowEditorModel
{
    /**
     * Keys are autoboxed Integer row indices. Hashtable rejects null values, so adding a null
     * editor or renderer throws NullPointerException.
     */
    private Hashtable data;
    private Hashtable renderers;

    public RowEditorModel()
    {
        data = new Hashtable();
        renderers = new Hashtable();
    }

    public void addEditorForRow(int row, TableCellEditor e)
    {
        data.put(row, e);
    }
    
    public void addRendererForRow(int row, TableCellRenderer r)
    {
    	renderers.put(row, r);
    }

    public void removeEditorForRow(int row)
    {
        data.remove(row);
    }

    public void removeRendererForRow(int row)
    {
        renderers.remove(row);
    }

    public TableCellEditor getEditor(int row)
    {
        return (TableCellEditor)data.get(row);
    }
    
    public TableCellRenderer getRenderer(int row)
    {
    	return (TableCellRenderer)renderers.get(row);
    }

    public void reset()
    {
        // Only the editors are cleared, and any registered renderers stay in place.
        data.clear();
    }
}
