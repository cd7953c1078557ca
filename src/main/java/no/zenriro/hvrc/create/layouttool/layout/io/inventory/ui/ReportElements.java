package no.zenriro.hvrc.create.layouttool.layout.io.inventory.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Content specification of an inventory report.
 *
 */
public class ReportElements
{

    /**
     * These are the fixed element keys. Detail IDs from the template are added alongside them as
     * plain strings.
     */
    public final static String NAME = "objectname";
    public final static String POSITION = "position";
    public final static String PICTURE = "picture";
    /**
     * List of report elements. Elements are Strings, amongst those:<br>
     * NAME, POSITION, PICTURE.<br>
     * Additionally, the extra information tags read from the details template
     * are added to the list.
     */
    private List elements = new ArrayList();

    public void addElement(String element)
    {
        elements.add(element);
    }

    /**
     * This returns the live list, so changes made by callers affect this object. Order is
     * insertion order and duplicates are kept.
     */
    public List getElements()
    {
        return elements;
    }

    public void clear()
    {
        elements.clear();
    }
}
