package no.zenriro.hvrc.navigation;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

import no.zenriro.hvrc.navigation.viewpoints.AddViewpointAction;
import no.zenriro.hvrc.navigation.viewpoints.EditViewpointAction;
import no.zenriro.hvrc.navigation.viewpoints.RemoveViewpointAction;
import no.zenriro.hvrc.utils.viewpoints.AnnotatedViewpointData;

/**
 *
 * HVRC viewpoint toolbar with the specific HVRC viewpoint actions.
 *
 */
public class HVRCViewpointToolbar extends ViewpointToolbar implements ViewpointListener {

    /**
     * Built from the superclass viewpoints field when the instance is created, before either
     * constructor body runs.
     */
    private Viewpoint viewPoint = new Viewpoint(viewpoints);

    private JButton addJButton, removeJButton;
    private JButton jbViewpointEditor; //Extra

    // Viewpoints add and remove actions
    AddViewpointAction addViewpointAction = null;
    RemoveViewpointAction removeViewpointAction = null;
    EditViewpointAction editViewpointAction = null; //Extra
    private boolean annotated = true;
    private boolean readOnly = false;

    /**
     * Creates a new ViewpointToolbar with HVRC specific navigation actions.
     *
     * @param readOnly ensure the viewpoint toolbar is enabled only when there are
     *    viewpoints to visulize
     */
    public HVRCViewpointToolbar(boolean readOnly) {
        super();
	    this.readOnly = readOnly;
        initComponents(!readOnly);
        viewPoint.addViewpointListener(this);
    }


    /**
     * Creates a new ViewpointToolbar with HVRC specific navigation actions.
     *
     * @param readOnly ensure the viewpoint toolbar is enabled only when there are
     *    viewpoints to visulize and the add/delete vp buttoms are disabled
     * @param annotated should allow annotated viewpoints
     */
    public HVRCViewpointToolbar(boolean readOnly, boolean annotated) {
	super();
	// Both fields must be set before initHvrcComponents, which reads annotated and passes readOnly
	// to the edit action.
	this.readOnly = readOnly;
	this.annotated = annotated;

	initHvrcComponents(readOnly);
	viewPoint.addViewpointListener(this);

	if (readOnly) {
	    // The init code already leaves these buttons disabled; in read-only mode nothing here
	    // enables them again.
	    this.addJButton.setEnabled(false);
	    this.removeJButton.setEnabled(false);
	}
    }


    /**
     * Set the list of viewpoint names to display.
     *
     * @param viewpoints The viewpoints
     */
    public void setViewpoints(ViewpointData[] viewpoints) 
    {
	// This local hides the field: the edit action is enabled only if at least one entry is an
	// AnnotatedViewpointData.
	boolean annotated = false;

	if(viewpoints != null) {
	    for (int i=0;i<viewpoints.length;i++)
	    {
		if (viewpoints[i] instanceof AnnotatedViewpointData)
		    annotated = true;
		// Each entry, null ones included, goes to the static Viewpoint.addViewpoint.
		Viewpoint.addViewpoint(viewpoints[i]);
	    }
	}

	if (viewpoints != null) {
	    
	    // If the first viewpoint has id -1 then disable the remove
	    // button, otherwise enable it.
	    if (viewpoints.length > 0) {
		ViewpointData vd = viewpoints[0];
		
		if(null != vd) {
		    // Both constructors create removeViewpointAction, so it is not null here.
		    if(vd.id == -1) 
			removeViewpointAction.setEnabled(false);
		    else 
			removeViewpointAction.setEnabled(true);
		}
	    }
	    // The edit action exists only when the two-argument constructor was given annotated as
	    // true.
	    if (editViewpointAction != null) {
		editViewpointAction.setEnabled(annotated);
	    }
	}
    }

    /**
     * Set whether the viewpoints are enabled.
     */
    public void setEnabled(boolean b) 
    {

	// When enabling, the superclass is enabled only in read-only mode and only when viewpoints
	// exist; otherwise its state is left as it is.
	if (b) {
	    // If there are viewpoints then make them active. Needed for this
	    // Toolbar because of the special handling of the add/remove buttons.
	    if (viewPoint.numViewpoints() > 0) {
		if(readOnly) 
		    super.setEnabled(true);
	    }
	} else {
	    super.setEnabled(b);
	}

	// In editable mode the add and remove actions follow b directly, whatever the viewpoint count.
	if (!readOnly && addViewpointAction != null) 
	    addViewpointAction.setEnabled(b);
	if (!readOnly && removeViewpointAction != null)
	    removeViewpointAction.setEnabled(b);
    }

    /**
     * Enables the add button.
     * @param b whether the button is enabled.
     */
    public void enableAddButton(boolean b) {
	// The add action is created by both init methods, so this works on any constructed toolbar.
	addViewpointAction.setEnabled(b);
    }



    /**
     * The viewpoint has been chosen from the menu
     *
     */
    public void itemStateChanged(ItemEvent evt) {
	// Only send an event when a new item is selected.
	if(evt.getStateChange() != ItemEvent.SELECTED) 
	    return;
	
	// The selected item must be a non-null ViewpointData, because vd.id is read below.
	ViewpointData vd = (ViewpointData)viewpoints.getSelectedItem();
	
	if (!readOnly) {
	    if (removeViewpointAction != null) {
		// A viewpoint with id -1 cannot be removed.
		if(vd.id == -1) 
		    removeViewpointAction.setEnabled(false);
		else 
		    removeViewpointAction.setEnabled(true);
	    }
	}

	// Runs in read-only mode too, after the remove state has been updated.
	if(viewpointListener != null) 
	    viewpointListener.viewpointSelected(vd);
    }


    /**
     * This gets called if the viewpoint vector in the global viewpoint list has changed.
     *
     */
    public void viewpointsChanged(Vector viewpoints) {
	// A null or empty vector counts as "no viewpoints".
	boolean vpExist = false;
	if (viewpoints != null && viewpoints.size() > 0) {
	    vpExist = true;
	}
	super.setEnabled(vpExist);
	if(!readOnly) {
	    // Adding is always allowed in editable mode, even before any viewpoint exists.
	    if (addViewpointAction != null) 
		addViewpointAction.setEnabled(true);//All the viewpoints allow to create a new one
	    if (removeViewpointAction != null) 
		removeViewpointAction.setEnabled(vpExist);
	    if(editViewpointAction != null) 
		editViewpointAction.setEnabled(vpExist);
	}
    }


    /**
     * This gets called if a viewpoint has been added to global viewpoint list.
     *
     */
    public void viewpointAdded(ViewpointData vd) 
    {}


    /**
     * This gets called if a viewpoint has been removed from global viewpoint list.
     * 
     */
    public void viewpointRemoved(ViewpointData vd) 
    {}


    public void setViewpointSelectionListener(ViewpointSelectionListener listener) 
    {
	// Each action is given the listener so it reports its own selections; the edit action may be
	// null.
	super.setViewpointSelectionListener(listener);
	if (addViewpointAction != null) 
	    addViewpointAction.setViewpointSelectionListener(listener);
	if (removeViewpointAction != null) 
	    removeViewpointAction.setViewpointSelectionListener(listener); 
	if (editViewpointAction != null) 
	    editViewpointAction.setViewpointSelectionListener(listener); 
    }
    
    public AddViewpointAction getAddViewpointAction() 
    {
	return addViewpointAction;
    }


    public RemoveViewpointAction getRemoveViewpointAction() 
    {
	return removeViewpointAction;
    }

    public EditViewpointAction getEditViewpointAction() 
    {
	return editViewpointAction;
    }

    /**
     * Initialize the GUI components. 
     */
    private void initComponents(boolean enabled) 
    {
	// The enabled argument sets the add button and the remove action.
	setLayout(new FlowLayout(FlowLayout.LEFT, 2, 3));
	JPanel buttonPanel = new JPanel();

	addViewpointAction = new AddViewpointAction(this,annotated);
	addJButton = new JButton(addViewpointAction);
	addJButton.setMaximumSize(new Dimension(15, 15));
	addJButton.setMargin(new Insets(0, 0, 0, 0));
	addJButton.setEnabled(enabled);
	
	removeViewpointAction = new RemoveViewpointAction(this);
	removeJButton = new JButton(removeViewpointAction);
	removeJButton.setMaximumSize(new Dimension(15, 15));
	removeJButton.setMargin(new Insets(0, 0, 0, 0));
	removeViewpointAction.setEnabled(enabled);

	buttonPanel.setLayout(new BorderLayout(0, 0));
	buttonPanel.add(addJButton, BorderLayout.NORTH);
	buttonPanel.add(removeJButton, BorderLayout.SOUTH);
	add(buttonPanel);
    }


    //
    // HVRC components --> Extra
    //

    /**
     *
     *This is the component need in order to handle annotated viewpoint 
     */
    private void initHvrcComponents(boolean enabled) 
    {
	// Used by the two-argument constructor; every button starts disabled until viewpoints arrive.
	setLayout(new FlowLayout(FlowLayout.LEFT, 2, 3));
        //The add/remove buttons are placed in a column one over another
	
	addViewpointAction = new AddViewpointAction(this,annotated);
	addJButton = new JButton(addViewpointAction);

	//The maxiamlsize does not fit the mac one
	if(System.getProperty("mrj.version") != null ) //if is mac
	    addJButton.setPreferredSize(new Dimension(12, 12));
	else //if it is PC of LInux	    
	    addJButton.setPreferredSize(new Dimension(15, 15));
	addJButton.setMinimumSize(new Dimension(12, 12));	
	addJButton.setMaximumSize(new Dimension(15, 15));
	// Clears the text the Action supplies, so the button shows only the action's icon and keeps
	// its small size.
	addJButton.setText("");
	addJButton.setMargin(new Insets(0, 0, 0, 0));
	addJButton.setEnabled(false);//Default is not enable the button
	
	removeViewpointAction = new RemoveViewpointAction(this);
	removeJButton = new JButton(removeViewpointAction);
	
	//The maxiamlsize does not fit the mac one
	removeJButton.setMinimumSize(new Dimension(12, 12));
	if(System.getProperty("mrj.version") != null ) //if is mac
	    removeJButton.setPreferredSize(new Dimension(12, 12));
	else //if it is PC of LInux
	    removeJButton.setPreferredSize(new Dimension(15, 15));
	removeJButton.setMaximumSize(new Dimension(15, 15));
	removeJButton.setText("");
	removeJButton.setMargin(new Insets(0, 0, 0, 0));
	removeJButton.setEnabled(false);

        // NORTH and SOUTH stack the add and remove buttons in one column.
        JPanel buttonPanel = new JPanel(new BorderLayout(0, 0));
	buttonPanel.add(addJButton, BorderLayout.NORTH);
	buttonPanel.add(removeJButton, BorderLayout.SOUTH);
	add(buttonPanel);
	
	if (annotated) {
	    // The edit action gets the read-only flag to decide how it behaves.
	    editViewpointAction = new EditViewpointAction(this,readOnly);
	    jbViewpointEditor = new JButton(editViewpointAction);
	    jbViewpointEditor.setMargin(new Insets(0, 0, 0, 0));
	    jbViewpointEditor.setText("");
	    add(jbViewpointEditor);
	    editViewpointAction.setEnabled(false);
	}
    }
}
