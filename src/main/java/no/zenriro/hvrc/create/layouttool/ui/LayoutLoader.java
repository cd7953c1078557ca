package no.zenriro.hvrc.create.layouttool.ui;

/* +----------------------------------------------------------------------+ *\
   | This interface is for receiving callbacks from the selectionMode     | *
   | framework, to let us know when various events have occured           | *
  \* +--------------------------------------------------------------------+ */
public interface LayoutLoader {

    
    /** Called when a layout is opened - does not need to be a .scz layout. 
     * Parsys can use this to load the currently opened layout into its parameter space*/
    void layoutOpened();
    
    /** called just before a new layout (.scz) is opened. - use this to perform clean-up from old layout
     * possibly save layout ?*/
    void newLayoutWillBeOpened();
    
    /** called each time the ModelDB is opened and AddToSceneFactory is ready to load models into scenes */
    void modelLoaded();
    
    /**
     * Very simple way of letting a Panel know that it is activated, so that it perform additional post-layout
     * scene activation tasks, after the general scene-loadTask is complete
     */
    void newProjectOpened();
    
    /** Sent when a layout is saved.
     * 
     * @param newLayoutPublished Sent as true if the saved layout was first published into a new version
     * of the database, after which it has been saved. */
    void layoutIsPublished(boolean newLayoutPublished);
    
}
