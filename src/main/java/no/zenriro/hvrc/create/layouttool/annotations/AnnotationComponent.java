/*
 * Keeps a scene component's named properties in step with one Annotation, so the annotation's
 * fields can live on a TransformObject. setAnnotation copies every field of the given annotation
 * into the matching property and registers this component as its listener. From then on, each
 * change the annotation reports arrives in propertyChange and updates the property with the same
 * name. getAnnotation works the other way when no annotation is linked: it builds one from the
 * current property values. ownerPropertyChange reacts to edits of the TargetId property and moves
 * the component to the TransformObject with that UUID.
 */
package no.zenriro.hvrc.create.layouttool.annotations;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.annotation.Annotation;

public class AnnotationComponent extends 
        LTComponent implements PropertyChangeListener{
    /**
     * Default value of the type property until an annotation supplies its own type.
     */
    public static final String TYPE_NONE = "NONE";
    /**
     * Each property name given to addObjectProperty is also the event name that propertyChange
     * matches, so "Title" here must equal the "Title" checked there.
     */
    public final Property<String> title = addObjectProperty("Title", "");
    public final Property<String> description = addObjectProperty("Description", "");
    public final Property<Boolean> flagged = addObjectProperty("Flagged", false);
    public final Property<String> type = addObjectProperty("Type", TYPE_NONE);
    /**
     * new Date(0) is the epoch; it stays only until setAnnotation copies the real creation date
     * in.
     */
    public final Property<Date> created = addObjectProperty("Created", new Date(0));
    public final Property<String> creator = addObjectProperty("Creator", "");
    public final Property<Date> lastModified = addObjectProperty("LastModified", new Date(0));
    public final Property<String> lastModifier = addObjectProperty("LastModifier", "");
    public final Property<String> targetId = addObjectProperty("TargetId", "");
    public final Property<String> project = addObjectProperty("Project", "");
    
    /**
     * Linked annotation; null until setAnnotation is called or getAnnotation creates one.
     */
    private Annotation annotation;
    
    /**
     * dummy constructor for generic instantiation
     */
    public AnnotationComponent(){
    }
    
    @Override public void update() {
    }
    
    /**
     * The annotation must be non-null because it is dereferenced below; the old listener is
     * dropped only when a different instance replaces it.
     */
    public void setAnnotation(Annotation annotation){
        if(this.annotation != null && this.annotation != annotation){
            this.annotation.removePropertyChangeListener(this);
        }
        this.annotation = annotation;
        annotation.addPropertyChangeListener(this);
        
        title.set(annotation.getTitle());
        description.set(annotation.getDescription());
        flagged.set(annotation.isFlagged());
        type.set(annotation.getType());
        created.set(annotation.getCreated());
        creator.set(annotation.getCreator());
        lastModified.set(annotation.getLastModified());
        lastModifier.set(annotation.getLastModifier());
        targetId.set(annotation.getTargetId());
        project.set(annotation.getProject());
    }
    
    /**
     * Lazily builds the annotation from the property values, for example when the component was
     * made through the no-argument constructor, and registers as its listener so later edits flow
     * back.
     */
    public Annotation getAnnotation(){
        if(annotation == null){
            annotation = new Annotation();
            
            annotation.setTitle(title.get());
            annotation.setDescription(description.get());
            annotation.setFlagged(flagged.get());
            annotation.setType(type.get());
            annotation.setCreated(created.get());
            annotation.setCreator(creator.get());
            annotation.setLastModified(lastModified.get());
            annotation.setLastModifier(lastModifier.get());
            annotation.setTargetId(targetId.get());
            annotation.setProject(project.get());
            
            annotation.addPropertyChangeListener(this);
        }
        return annotation;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Dispatches on the event name; names not listed are ignored, and each cast assumes the
        // new value has the property's type.
        if(evt.getPropertyName().equals("Title")){
            this.title.set((String)evt.getNewValue());
        } else if(evt.getPropertyName().equals("Description")){
            this.description.set((String)evt.getNewValue());
        } else if(evt.getPropertyName().equals("Flagged")){
            this.flagged.set((Boolean)evt.getNewValue());
        } else if(evt.getPropertyName().equals("Type")){
            this.type.set((String)evt.getNewValue());
        } else if(evt.getPropertyName().equals("Created")){
            this.created.set((Date)evt.getNewValue());
        } else if(evt.getPropertyName().equals("Creator")){
            this.creator.set((String)evt.getNewValue());
        } else if(evt.getPropertyName().equals("LastModified")){
            this.lastModified.set((Date)evt.getNewValue());
        } else if(evt.getPropertyName().equals("LastModifier")){
            this.lastModifier.set((String)evt.getNewValue());
        } else if(evt.getPropertyName().equals("TargetId")){
            this.targetId.set((String)evt.getNewValue());
        } else if(evt.getPropertyName().equals("Project")){
            this.project.set((String)evt.getNewValue());
        }
    }


    @Override
    protected void ownerPropertyChange(PropertyChangeEvent evt) {
        // Acts only when the changed property is targetId itself and the component is being
        // modified, so plain loads do not move it.
        if(evt.getSource().equals(targetId) && isBeingModified()){
            //remove old
            if(getTransformObject() != null && 
               !getTransformObject().getUUID().equals(evt.getNewValue())){
                // Detaches only from an owner whose UUID differs from the new target id; an owner
                // that already matches is kept.
                getTransformObject().removeComponent(this);
            }
            //add to new
            if(getTransformObject() == null){
                TransformObject to = AddToSceneFactory.searchForUUID(targetId.get());
                if(to != null){
                    to.addComponent(this);
                }
            }
        }
    }
}
