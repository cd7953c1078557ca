package no.zenriro.hvrc.vreng.logic.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * All Flowcharts in the view.
 */
public class LogicUIList {

    /**
     * The complete list of instances, in tab order
     */
    public final List<LogicUI> list = new ArrayList<LogicUI>();

    /**
     * The instance that is view in focus, or null.
     */
    public LogicUI current = null;

}
