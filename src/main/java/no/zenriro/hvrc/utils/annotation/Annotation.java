/*
 * Holds one annotation's data (title, description, flag, type, creation and modification stamps,
 * target id, project and a string map of extra data) and reports each change to registered
 * PropertyChangeListeners. Each field setter compares the new value with the current one and, only
 * when they differ, stores it and fires a PropertyChangeEvent named by the matching public
 * constant, with old and new values; setUserData fires on every call. The copy constructor and set
 * copy another annotation through these setters, so copying onto an instance that has listeners
 * fires one event per differing field. Listeners sit in a copy-on-write list, so one can be added
 * or removed while events are being delivered.
 */
package no.zenriro.hvrc.utils.annotation;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Annotation {

    /**
     * Property names carried by the PropertyChangeEvents that the setters fire.
     */
    public static final String TITLE = "Title";
    public static final String DESCRIPTION = "Description";
    public static final String FLAGGED = "Flagged";
    public static final String TYPE = "Type";
    public static final String CREATED = "Created";
    public static final String CREATOR = "Creator";
    public static final String LAST_MODIFIED = "LastModified";
    public static final String LAST_MODIFIER = "LastModifier";
    public static final String TARGET_ID = "TargetId";
    public static final String PROJECT = "Project";
    public static final String USER_DATA = "UserData";

    private List<PropertyChangeListener> propertyListeners;
    private String title;
    private String description;
    private boolean flagged;
    private String type;
    private Date created;
    private String creator;
    private Date lastModified;
    private String lastModifier;
    private String targetId;
    private String project;
    private HashMap<String, String> userData;

    /**
     * Every field starts non-null: empty strings, type "NONE" and dates at the epoch. The setters
     * call equals on the current value, so they depend on these starting values.
     */
    public Annotation() {
        this.propertyListeners = new CopyOnWriteArrayList<PropertyChangeListener>();
        this.title = "";
        this.description = "";
        this.flagged = false;
        this.type = "NONE";
        this.created = new Date(0);
        this.creator = "";
        this.lastModified = new Date(0);
        this.lastModifier = "";
        this.targetId = "";
        this.project = "";
        this.userData = new HashMap<>();
    }

    /**
     * this() runs first so the fields and the listener list exist before set copies into them; the
     * new object has no listeners yet, so the copy fires no events.
     */
    public Annotation(Annotation annotation) {
        this();
        set(annotation);
    }

    /**
     * Dates are copied into new Date objects, so a later change to o's Dates does not reach this
     * one, and user data is copied into this object's own map by setUserData. A null o throws
     * NullPointerException.
     */
    public void set(Annotation o) {
        setTitle(o.getTitle());
        setDescription(o.getDescription());
        setFlagged(o.isFlagged());
        setType(o.getType());
        setCreated(new Date(o.getCreated().getTime()));
        setCreator(o.getCreator());
        setLastModified(new Date(o.getLastModified().getTime()));
        setLastModifier(o.getLastModifier());
        setTargetId(o.getTargetId());
        setProject(o.getProject());
        setUserData(o.getUserData());
    }

    public void addPropertyChangeListener(PropertyChangeListener propertyListener) {
        propertyListeners.add(propertyListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener propertyListener) {
        propertyListeners.remove(propertyListener);
    }

    /**
     * Listeners are called one after another on the calling thread, in the order they were added,
     * and each receives this object as the event source.
     */
    private void notifyListeners(String property, Object oldValue, Object newValue) {
        PropertyChangeEvent event = new PropertyChangeEvent(this, property, oldValue, newValue);
        for (PropertyChangeListener listener : propertyListeners) {
            listener.propertyChange(event);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // title must not be null after the first call, because the check calls equals on the
        // stored value; equal text fires nothing.
        if (!this.title.equals(title)) {
            String oldTitle = this.title;
            this.title = title;
            notifyListeners(TITLE, oldTitle, title);
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (!this.description.equals(description)) {
            String oldDescription = this.description;
            this.description = description;
            notifyListeners(DESCRIPTION, oldDescription, description);
        }
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        if (this.flagged != flagged) {
            Boolean oldFlagged = this.flagged;
            this.flagged = flagged;
            notifyListeners(FLAGGED, oldFlagged, flagged);
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        if (!this.type.equals(type)) {
            String oldType = this.type;
            this.type = type;
            notifyListeners(TYPE, oldType, type);
        }
    }

    public Date getCreated() {
        return created;
    }

    /**
     * The passed Date object itself is stored, and getCreated returns that same object, so
     * changing it later alters this annotation without firing an event.
     */
    public void setCreated(Date created) {
        if (!this.created.equals(created)) {
            Date oldCreated = this.created;
            this.created = created;
            notifyListeners(CREATED, oldCreated, created);
        }
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        if (!this.creator.equals(creator)) {
            String oldCreator = this.creator;
            this.creator = creator;
            notifyListeners(CREATOR, oldCreator, creator);
        }
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        if (!this.lastModified.equals(lastModified)) {
            Date oldLastModified = this.lastModified;
            this.lastModified = lastModified;
            notifyListeners(LAST_MODIFIED, oldLastModified, lastModified);
        }
    }

    public String getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(String lastModifier) {
        if (!this.lastModifier.equals(lastModifier)) {
            String oldLastModifier = this.lastModifier;
            this.lastModifier = lastModifier;
            notifyListeners(LAST_MODIFIER, oldLastModifier, lastModifier);
        }
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        if (!this.targetId.equals(targetId)) {
            String oldTargetId = this.targetId;
            this.targetId = targetId;
            notifyListeners(TARGET_ID, oldTargetId, targetId);
        }
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        if (!this.project.equals(project)) {
            String oldProject = this.project;
            this.project = project;
            notifyListeners(PROJECT, oldProject, project);
        }
    }

    /**
     * Returns the live map, so edits made through it fire no event.
     */
    public HashMap<String, String> getUserData() {
        return userData;
    }

    /**
     * The old contents are cloned so the event can carry them after the clear. The new map is
     * copied before the clear, so setUserData(getUserData()) keeps its entries instead of emptying
     * itself. A null map throws before anything is cleared. The event fires even when the contents
     * are unchanged.
     */
    public void setUserData(HashMap<String, String> userData) {
        HashMap<String, String> oldUserData = (HashMap<String, String>) this.userData.clone();
        HashMap<String, String> newUserData = new HashMap<>(userData);
        this.userData.clear();
        this.userData.putAll(newUserData);
        notifyListeners(USER_DATA, oldUserData, userData);
    }

    /**
     * Compares every data field by value and ignores listeners. Annotation does not override
     * equals, so list lookups such as indexOf still match by identity: two copies made with the
     * copy constructor pass this check but are separate entries in a list.
     */
    public boolean equalsAnnotation(Annotation obj) {
        if (this == obj){
            return true;
        }
        else if (obj == null){
            return false;
        }
        else if (flagged != obj.flagged){
            return false;
        }else if (!created.equals(obj.created)){
            return false;
        }else if (!creator.equals(obj.creator)){
            return false;
        }else if (!description.equals(obj.description)){
            return false;
        }else if (!lastModified.equals(obj.lastModified)){
            return false;
        }else if (!lastModifier.equals(obj.lastModifier)){
            return false;
        }else if (!project.equals(obj.project)){
            return false;
        }else if (!targetId.equals(obj.targetId)){
            return false;
        }else if (!title.equals(obj.title)){
            return false;
        }else if (!type.equals(obj.type)){
            return false;
        }else if (!userData.equals(obj.userData)){
            return false;
        }
        return true;
    }
    
    /**
     * Leaves out project and user data.
     */
    @Override
    public String toString() {
        return "title=" + title +
                ", description=" + description +
                ", type=" + type +
                ", flagged=" + flagged +
                ", created=" + created +
                ", creator=" + creator +
                ", lastModified=" + lastModified +
                ", lastModifier=" + lastModifier +
                ", targetId=" + targetId;
    }

}
