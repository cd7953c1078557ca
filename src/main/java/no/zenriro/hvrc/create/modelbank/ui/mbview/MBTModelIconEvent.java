/*
 * Adds action codes 20 to 24 for model icon menu commands on top of ModelIconEvent. MBTModelIcon
 * fires delete, cut and info, and uses 10 for a plain click.
 */
package no.zenriro.hvrc.create.modelbank.ui.mbview;

import no.zenriro.hvrc.database.modeldb.ui.ModelIcon;
import no.zenriro.hvrc.database.modeldb.ui.ModelIconEvent;

public class MBTModelIconEvent extends ModelIconEvent {
    public static final int DELETE_OBJECT     = 20;
    public static final int RENAME_OBJECT     = 21;
    public static final int CUT_OBJECT        = 22;
    public static final int PASTE_OBJECT      = 23;
    public static final int OBJECT_INFO       = 24;
    
    public MBTModelIconEvent(ModelIcon mi, int actionCommand) {
	    super(mi, actionCommand);
    }
}
