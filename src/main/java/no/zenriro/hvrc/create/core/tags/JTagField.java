package no.zenriro.hvrc.create.core.tags;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import no.zenriro.hvrc.create.core.about.CREATEVersion;

/**
 * Text field component for assigning Tags to a model. Clicking the field
 * opens a tag selection dialog when the field is enabled and tag-editable.
 * 
 */
public class JTagField extends JTextField implements TagSelector.TagSelectorListener {

	private static final long serialVersionUID = 1L;
	
	/** The tags as an array **/
	private String[] selectedTags;

    /**
     * The tag selection dialog.
     */
    private TagSelector tagSelector;
    
    /** True if editable **/
	private boolean isTagEditable = false;

    /**
     * Constructor - parameters for the dialog
     * 
     * @param baseFrame
     *            the base frame.
     * @param availableTags
     *            the list of tags.
     */
    public JTagField(Frame baseFrame, List<Tag> availableTags) {
        // setTags(null) changes nothing, so getTags returns null until tags are set.
        initComponents(baseFrame, availableTags);
        this.setTags(null);
    }

    /**
     * Default constructor. This class will instantiate no tags. Use the local
     * constructor if you want to add any tags.
     */
    public JTagField() {
        // With no tags the selector gets an empty list, which leaves this field disabled.
        initComponents(null, null);
        this.setTags(null);
    }

    /**
     * Set up the components and listeners.
     * 
     * @param baseFrame
     *            the base frame
     * @param availableTags
     *            the list of tags
     */
    private void initComponents(Frame baseFrame, List<Tag> availableTags) {
        // basic configuration
        initTagEditor(baseFrame, availableTags);

        // force not editable
        super.setEditable(false);

        // open the tag selector on mouse press
        this.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                // The dialog opens only when the field is enabled and setEditable(true) has been
                // called.
                if (isEnabled() && isTagEditable()) {
                    tagSelector.setLocationRelativeTo(JTagField.this);
                    showTagSelector(true);
                }
            }
        });
    }
    
    /**
     * Tags can be edited in code, using this method.
     * 
     * @param baseFrame
     *            the owner frame of the tag selection dialog.
     * @param availableTags
     *            these are the tags that are available to be assigned.
     */
    public void initTagEditor(Frame baseFrame, List<Tag> availableTags) {
		// Only the first call builds the dialog. Later calls hide it and keep its original tag
		// list; their list only decides the enabled state, and null disables the field.
		if (tagSelector == null) {
			if (availableTags == null) {
				// A null list becomes empty, so the dialog always gets an array.
				availableTags = new ArrayList<Tag>();
			}
			tagSelector = new TagSelector(baseFrame, availableTags
					.toArray(new Tag[availableTags.size()]));
			tagSelector.addTagSelectorListener(this);
			// The dialog is non-modal and always on top, so it stays visible while the user keeps
			// working in the frame.
			tagSelector.setModal(false);
			tagSelector.setAlwaysOnTop(true);
		} else {
			// hide it
			showTagSelector(false);
		}

		// enable the control only if the list is populated
		setEnabled((availableTags != null) && (!availableTags.isEmpty()));
	}
    
    /**
     * Go ahead and show or hide the dialog box.
     * 
     * @param bVal
     *            true to show, false to hide.
     */
    private void showTagSelector(boolean bVal) {
		if (tagSelector != null) {
			tagSelector.setVisible(bVal);
		}
	}

    /**
     * This will get the tags as an array.
     * 
     * @return A list of tags, in order of first to last.
     */
	public String[] getTags() {
		// Returns a copy, so callers cannot change the stored selection. Null means no tags were
		// set through setTags, or setText ran since.
		return (selectedTags == null) ? null : selectedTags.clone();
	}

	/**
	 * Always false, so the text cannot be typed. Tag editing is tracked separately in
	 * isTagEditable.
	 */
	public boolean isEditable() {
		return false;
	}
	
	/**
	 * @return the isTagEditable
	 */
	public boolean isTagEditable() {
		return isTagEditable;
	}

	public void setEditable(boolean bVal) {
		// The text stays non-editable whatever the argument. The flag only controls whether a
		// click opens the dialog, and turning it off hides an open dialog.
		super.setEditable(false);
		if (!bVal) {
			showTagSelector(false);
		}
		this.isTagEditable = bVal;
	}
	
	/*
	 * 
	 * @see javax.swing.text.JTextComponent#setText(java.lang.String)
	 */
	public void setText(String text) {
		super.setText(text);
		// Text set this way clears the stored tags, so getTags returns null even if the text names
		// tags. The dialog selection is still updated from the text.
		this.selectedTags = null;
		tagSelector.setSelection(TagUtils.getAsTags(TagUtils.split(text)));

	}

	/**
	 * This is how one selects tags assigned to this control. The tags are
	 * stored internally to this control as well
	 * 
	 * @param tags
	 *            the tags to select.
	 */
	public final void setTags(Tag[] tags) {
		// Null is ignored, leaving the current text and tags as they are. The method is final
		// because the constructors call it, so a subclass cannot override it.
		if (tags != null) {
			selectedTags = TagUtils.getAsStrings(tags);
			
			String text = TagUtils.combine(tags);
			super.setText(text);
			
			// Moving the caret to 0 keeps the start of a long tag list in view.
			setCaretPosition(0);
			
			if(CREATEVersion.DEBUG) {
				System.out.println(String.format("Tags selected: %s", text)); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Test the control.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		Tag[] tags = { new Tag("Workspace", "Description for \"Workspace\""), //$NON-NLS-1$ //$NON-NLS-2$
				new Tag("Workstation", "Description for \"Workstation\""), //$NON-NLS-1$ //$NON-NLS-2$
				new Tag("Console", "Description for \"Console\""), //$NON-NLS-1$ //$NON-NLS-2$
				new Tag("Shift Supervisor", "Description for \"Shift Supervisor\""), //$NON-NLS-1$ //$NON-NLS-2$
				new Tag("Reactor Operator", "Description for \"Reactor Operator\""), //$NON-NLS-1$ //$NON-NLS-2$
				new Tag("Turbine Operator", "Description for \"Turbine Operator\""), //$NON-NLS-1$ //$NON-NLS-2$
				new Tag("Critical", "Description for \"Critical\""), //$NON-NLS-1$ //$NON-NLS-2$
				new Tag("Non-Critical", "Description for \"Non-Critical\"") }; //$NON-NLS-1$ //$NON-NLS-2$

		ArrayList<Tag> listTags = new ArrayList<Tag>(
				Arrays.asList(tags));

		JFrame frame = new JFrame("Tag Editor Test"); //$NON-NLS-1$
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel panel = new JPanel();
		panel.setSize(270, 50);

		final JTagField tagEditor = new JTagField(frame, listTags);

		tagEditor.setPreferredSize(new Dimension(250, 30));
		panel.add(tagEditor);
		System.out.println(MessageFormat.format("Tags selected: {0}", //$NON-NLS-1$
				(tagEditor.getTags() == null) ? "<none>" //$NON-NLS-1$
						: tagEditor.getTags()));

		// Without this, clicks never open the dialog. The field is already enabled because the
		// list is not empty.
		tagEditor.setEditable(true);

		frame.getContentPane().add(panel);
		frame.pack();
		frame.setVisible(true);
	}
}
