/*
 * One row of the status-label table. It holds the editable label text and answers column 0 with a
 * status icon chosen by row index, and any other column with the text.
 */
package no.zenriro.hvrc.create.util.guideline.ui;

import no.zenriro.hvrc.create.util.guideline.GuidelineSet;

public class StatusLabel
{
    private String label;
    
    StatusLabel(String label)
    {
        this.label = label;
    }
   
    Object getValueAt(int rowIndex, int columnIndex)
    {
        Object value = null;
        switch (columnIndex)
        {
        case 0 :
            value = GuidelineSet.getGuidelineStatusIcon(rowIndex);
            break;
        default :
            value = label;
        }

        return value;
    }
    
    void setLabel(String label)
    {
        this.label = label;
    }
}
