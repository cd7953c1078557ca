package no.zenriro.hvrc.create.util.project.layout;

import java.io.IOException;

import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.utils.util.TextUtils;

/**
 * A layout is identified by its id. It carries a history, which is a '/'-separated path of ids,
 * plus notes, a published flag, a lock and the revision number it had when it was read.
 */
public final class Layout {
    private String id = null;
    private String history = null;
    private String notes = "";
    
    /**
     * The id of a 'null' layout - ie, a layout that doesn't exist yet 
     */
    public static final String NULLID = "<new_layout>";

    private boolean isPublished = false;
    private boolean isLocked = false;
    private String lockOwnerId = null;
    
    private int revision = -1;
        
    /**
     * Creates a new Layout with a default ID of NULLID and no parent.
     */
    public Layout() {
        // NULLID marks a layout that has not been saved yet. The empty history lets a child
        // created from it get the history "/" + its id.
        this.id = NULLID;
        setHistory("");
    }

    /**
     * Creates a new Layout with ID <code>id</code> and no parent.
     * @param id The ID of the layout.
     */
    public Layout(String id) {
        this.id = id;
        // An empty history means a child of this layout starts its path at "/", e.g. a child "B"
        // gets "/B".
        setHistory("");
    }

    /**
     * Creates a new Layout with ID <code>id</code> and parent <code>parent</code>.
     * @param id The ID of the layout.
     * @param parent The parent layout
     */
    public Layout(String id, Layout parent) {
        this.id = id;
        // The parent's path is extended by this id, e.g. parent "/A" with id "B" gives "/A/B". The
        // parent must not be null. Its notes are copied as the starting notes.
        setHistory(parent.getHistory() + "/" + id);
        setNotes(parent.getNotes());
    }
    
    /**
     * Creates a new Layout with ID <code>id</code> and history <code>history</code>.
     * @param id The ID for this layout.
     * @param history The history of this layout.
     */
    Layout(String id, String history) {
        this.id = id;
        // Forces a leading '/': "A/B" becomes "/A/B", "/A/B" is kept as is, and "" becomes "/".
        // The history must not be null.
        this.history = (history.startsWith("/") ? "" : "/") + history;
    }

    /**
     * Gets the ID of this layout.
     * @return The id.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the history of this layout, a '/'-separated path of layout IDs.
     * @return The history.
     */
    public String getHistory() {
        return history;
    }

    /**
     * Sets the history string.
     * @param history The new value of the <code>history</code> property.
     */
    public void setHistory(String history) {
        this.history = history;
    }

    /**
     * Gets the notes for the layout.
     * @return The notes for this layout.
     */
    public String getNotes() {
        return notes;
    }


    /**
     * Sets the notes for this layout.
     * @param notes The new value of the <code>notes</code> property.
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * This sets the ID of the last revision when this layout was read.
     * The revision value is not automatically updated as the layout is edited. It simply
     * contains the value of the revision of the layout when it was read.
     *
     * @param revision The new value of the revision property
     */
    public void setRevisionId(int revision) {
        this.revision = revision;
    }

    /**
     * This gets the ID of the last revision when this layout was read or -1 if there is
     * no layout at all or this is a new layout.
     * 
     * @return The revision ID.
     */
    public int getRevisionId() {
        return revision;
    }

    /**
     * Checks whether this layout is a new (NULL) layout with a placeholder ID of
     * NULLID.
     * @return <code>true</code> if this is indeed a null layout.
     */
    public boolean isNewLayout() {
        // The comparison ignores case, so an id equal to NULLID in any letter case counts as new.
        return id.equalsIgnoreCase(NULLID);
    }
    
    /**
     * Checks if this layout is published or not.
     * @return <code>true</code> if this layout is published, <code>false</code> otherwise.
     */
    public boolean isPublished() {
        // A new layout always reports unpublished, whatever the stored flag says.
        if (isNewLayout()) return false;
        return isPublished;
    }
    
    /**
     * If a layout has been set to published once, it can never be unpublished.
     * @param isPublished
     * @return A boolean indicating whether this layout was set to published or not.
     */
    public boolean setPublished(boolean isPublished) {
        // Once the flag is true it stays true. A later call with false changes nothing and still
        // returns true.
        if(!this.isPublished) this.isPublished = isPublished;
        return this.isPublished;
    }
    
    /**
     * Sets the 'locked' state for this layout, i.e. if it being modified by a user.
     * @param isLocked Set to <code>true</code> if being used, otherwise false
     * @param lockOwnerId the User ID of the layout user
     */
    public void setLocked(boolean isLocked, String lockOwnerId) {
        // Both values are stored as given. Unlocking keeps the previous owner unless null is
        // passed as well.
        this.isLocked = isLocked;
        this.lockOwnerId = lockOwnerId;
    }
    
    /**
     * Checks if layout is currently being used by another user.
     * @return A boolean indicating if the layout is being used.
     */
    public boolean isLocked() {
        return isLocked;
    }
    
    /**
     * Returns the current lock owner for this layout, if any.
     * @return The lock owner user ID or <code>null</code> if not being modified.
     */
    public String getLockOwnerId() {
        return lockOwnerId;
    }

    /**
     * Gets a string representing this layout - ie, its ID.
     * @return The ID of the layout.
     */
    public String toString() {
        return getId();
    }

    /**
     * Creates a Layout with ID set to the last entry in the <code>history</code> parameter
     * and history set to the value of <code>history</code>.
     * @param history The history of the layout.
     */
    public static Layout fromHistory(String history) {
        // Trimming first keeps surrounding whitespace out of the id. The id is the text after the
        // last '/': "/A/B" gives id "B". Input with no '/', such as "A", gives id "" and history
        // "/A".
        history = history.trim();
        int pos = history.lastIndexOf("/");
        return new Layout((pos != -1 ? history.substring(pos + 1, history.length()) : ""), history);
    }

    /**
     * Gets a HTML-formatted string of information from the
     * <code>layoutinfo_en.html</code> template resource with values
     * filled in where appropriate. The template file is populated with the values
     * specific to this layout.<br>
     * @param layout The layout to get the info for.
     * @param parent The first revision of this layout.
     * @param current The current (latest) revision of this layout.
     * @return The completed HTML text, or null if there was a problem.
     */
    public static String getInfoHtml(Project project, Layout layout, Revision parent, Revision current) {
        // Returns null only when reading the template throws an IOException. Otherwise every
        // placeholder is filled with either a value or "-".
        String text = null;
        String textfile = "no/zenriro/hvrc/create/util/project/layout/layoutinfo_en.html";
        
        try {
            text = TextUtils.getTextContentFromURL(ClassLoader.getSystemResource(textfile).openConnection());
        }
        catch(IOException ioe) {
            System.err.println("Review: Layout Info template not found (error)");
            text = null;
        }

        if (text != null) {
            if (!layout.isNewLayout()) {
                // replaceFirst treats the placeholder word as a regular expression and replaces
                // only its first occurrence. Each placeholder is therefore expected once in the
                // template.
                text = text.replaceFirst("projectName", TextUtils.htmlEncode(project.toString()));
                text = text.replaceFirst("layoutName", TextUtils.htmlEncode(layout.toString()));
                // Take all but the last part of the layout history to get the Parent History
                text = text.replaceFirst("history", TextUtils.htmlEncode(layout.getHistory().substring(0, Math.max(0, layout.getHistory().lastIndexOf("/")))));
                // Creator and creation date come from the first revision. Revision number, last
                // modified date and designer come from the current one.
                text = text.replaceFirst("creatorName", TextUtils.htmlEncode(parent.getDesigner()));
                text = text.replaceFirst("createdDate", TextUtils.htmlEncode(parent.getFormattedDate()));
                text = text.replaceFirst("revisionInfo", TextUtils.htmlEncode(current.getRevision()));
                text = text.replaceFirst("lastModifiedDate", (layout.isNewLayout() ? "-" : current.getFormattedDate()));
                text = text.replaceFirst("designerName", TextUtils.htmlEncode(current.getDesigner()));

                // In this branch the id is not NULLID, so the stored published flag decides.
                text = text.replaceFirst("isPublished", TextUtils.htmlEncode(layout.isPublished() ? "Yes" : "No"));
            }
            else {
                //this is a new layout - ie, one that hasn't been saved yet.
                text = text.replaceFirst("projectName", TextUtils.htmlEncode(project.toString()));
                text = text.replaceFirst("layoutName", "-");
                text = text.replaceFirst("history", "-");
                text = text.replaceFirst("creatorName", "-");
                text = text.replaceFirst("createdDate", "-");
                text = text.replaceFirst("revisionInfo", "-");
                text = text.replaceFirst("lastModifiedDate", "-");
                text = text.replaceFirst("designerName", "-");
                // isPublished() is false for a new layout, so this always writes "No".
                text = text.replaceFirst("isPublished", TextUtils.htmlEncode(layout.isPublished() ? "Yes" : "No"));
            }
        }

        return text;
    }
}
