/*
 * Callback pair through which a text height tool is added or removed.
 */
package no.zenriro.hvrc.create.util.measure.textheight.ui;

public interface TextHeightToolListener {
    public void addNewTextHeightTool();
    public void removeTextHeightTool();
}
