/*
 * Contract for a panel that shows guideline pages: it takes hyperlink events and activated URLs,
 * and reports its current page, index state and locked flag.
 */
package no.zenriro.hvrc.create.util.guideline.ui;

import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Guideline Panel Listener interface.
 * 
 *
 */
public interface GuidelinePanelListener extends HyperlinkListener
{
    public void linkActivated(URL url);

    public URL    getPage();
    public boolean isIndex();
    public void hyperlinkUpdate(HyperlinkEvent e);

    /**
     * @return Returns the locked.
     */
    public boolean isLocked();
}
