/*
 * Callbacks for project table edits: changed values, a row needing reordering, a selected row.
 */
package no.zenriro.hvrc.lodtool.gui;

public interface ProjectTableChangeListener {

    public void tableValuesChanged(boolean updateTree);
    public void reorderTable(int newRow);
    public void rowSelected(int row);

}
