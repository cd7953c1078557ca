/*
 * Links the global AnnotationList, the annotation dialogs and the AnnotationComponents on scene
 * objects. As a list listener, annotationAdded and annotationRemoved add or remove the matching
 * component on the target object and report the change to the SceneController. As a view,
 * modelPropertyChange tracks the current selection as the target for new annotations. It also
 * reconciles the list after deletes, undo, redo and scene loads. As a listener on each added
 * annotation, propertyChange moves the component when the annotation's TargetId changes.
 * annotationBeingCreated links annotate to onDialogHide, and ignoreCallbacks mutes
 * annotationRemoved while removeDeletedObjects trims the list.
 */
package no.zenriro.hvrc.create.layouttool.annotations;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.undo.xml.Change;
import no.zenriro.hvrc.create.layouttool.viewer.viewmanagement.ViewpointComponent;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ui.SimpleViewPointHandler;
import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.annotation.AnnotationI18N;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.annotation.AnnotationListListener;
import no.zenriro.hvrc.utils.annotation.ui.AnnotationDialog;
import no.zenriro.hvrc.utils.annotation.ui.AnnotationDialogOwner;
import no.zenriro.hvrc.utils.annotation.ui.AnnotationListDialog;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.util.Pair;

public class AnnotationHandler implements AnnotationDialogOwner, AbstractView, AnnotationListListener, PropertyChangeListener {

    private static final Logger LOGGER = Logger.getLogger(AnnotationHandler.class.getName());

    public final AnnotationListDialog listDialog;
    /**
     * Assigned on the Swing event thread by editAnnotation and reset to null by onDialogHide, so
     * at most one edit dialog is tracked.
     */
    private AnnotationDialog annotationDialog = null;
    private final JFrame owner;
    private final SceneController sceneController;
    private SimpleViewPointHandler simpleViewPointHandler;
    /**
     * UUID of the object new annotations target, returned by getTargetId; an empty string means
     * nothing is selected.
     */
    private String target = "";

    /**
     * While true, annotationRemoved returns at once, so list removals made for deleted objects do
     * not also strip components or record undo changes.
     */
    private boolean ignoreCallbacks = false;
    /**
     * Object and component added by annotate, kept until the dialog closes so a cancel can undo
     * the addition and an accept can record it.
     */
    private Pair<TransformObject,AnnotationComponent> annotationBeingCreated = null;

    /**
     * Registers with the singleton list before building the list dialog on that same list, so
     * additions made through the dialog reach this handler.
     */
    public AnnotationHandler(final JFrame owner, final SceneController sceneController) {
        this.owner = owner;
        this.sceneController = sceneController;
        AnnotationList al = AnnotationList.getInstance();
        al.addAnnotationListListener(this);
        listDialog = new AnnotationListDialog(al, this, false);
        listDialog.setAlwaysOnTop(true);
        UIUtils.hideDialogOnEsc(listDialog);
    }

    /**
     * Empties the shared list, calls update on it, then clears the dialog's own state.
     */
    public void clear() {
        LOGGER.log(Level.FINE, "");
        AnnotationList.getInstance().clear();
        AnnotationList.getInstance().update();
        listDialog.clear();
    }

    public void annotate() {
        listDialog.setResizable(false);
        listDialog.setVisible(true);
    }

    public void setSimpleViewPointHandler(final SimpleViewPointHandler simpleViewPointHandler) {
        this.simpleViewPointHandler = simpleViewPointHandler;
    }

    /**
     * if valid target id get target and update viewpoint.
     */
    @Override
    public void gotoTarget(final String targetId) {
        // A null id or an unknown UUID does nothing. Objects with a ViewpointComponent switch to
        // that viewpoint, which needs setSimpleViewPointHandler to have been called first. Other
        // objects are zoomed to, but only when both the bounding box and the world transform
        // exist.
        if (targetId != null) {
            TransformObject to = AddToSceneFactory.searchForUUID(targetId);
            if (to != null) {
                LOGGER.log(Level.FINE, "Go to Annotation target {0}", to);
                final ViewpointComponent vpc = to.getComponent(ViewpointComponent.class);
                if (to.hasComponent(ViewpointComponent.class)) {
                    simpleViewPointHandler.setActiveViewpoint(vpc.getViewpoint());
                } else {
                    // need to zoom to fit
                    BBox bbox = to.getBoundingBox();
                    Mat4 wt = to.getTransform().getWorldTransform();
                    if (bbox != null && wt != null) {
                        sceneController.setZoom(to);
                    }
                }
            }
        }
    }

    @Override
    public String getTargetName(final String targetId) {
        // Falls back to the raw id when no object has that UUID, so the caller always gets a
        // displayable string.
        String targetName = targetId;

        TransformObject to = AddToSceneFactory.searchForUUID(targetId);

        if (to != null) {
            targetName = to.getName();
        }
        return targetName;
    }

    @Override
    public void onDialogHide(boolean isAccepted) {
        // On accept, the dialog's annotation is added only if the list lacks it (indexOf is -1),
        // and an undo change is recorded only for a new annotation. On cancel, the component
        // annotate attached is removed; edits of existing annotations revert nothing here.
        if(isAccepted){
            if(AnnotationList.getInstance().indexOf(annotationDialog.getAnnotation()) == -1){
                AnnotationList.getInstance().add(annotationDialog.getAnnotation());
                if(annotationBeingCreated != null){
                    sceneController.setChangedObject(annotationBeingCreated.getFirst(), AnnotationI18N.getString("Add_Annotation"));
                }
            }
        } else {
            if(annotationBeingCreated != null){
                annotationBeingCreated.getFirst().removeComponent(annotationBeingCreated.getSecond()); //remove annotation
            }
        }
        // Reset in both branches so the next dialog starts with no pending creation.
        annotationBeingCreated = null;
        annotationDialog = null;
    }

    @Override
    public JFrame getFrame() {
        return owner;
    }

    /**
     * Disposes the edit dialog only if one is open; the list dialog is always hidden and disposed.
     */
    public void closeWindows() {
        if (annotationDialog != null) {
            annotationDialog.setVisible(false);
            annotationDialog.dispose();
        }

        listDialog.setVisible(false);
        listDialog.dispose();
    }

    @Override
    public String getTargetId() {
        return target;
    }

    @Override
    public String getCurrentUsername() {
        return Server.getUsername();
    }

    @Override
    public String getCurrentProjectId() {
        return ProjectDatabase.getInstance().getCurrentProject().getId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void modelPropertyChange(PropertyChangeEvent evt) {

        // Clearing the selection targets the room object when one exists; otherwise the previous
        // target is kept.
        if (evt.getPropertyName().equals("ClearSelection")) {
            if (AddToSceneFactory.getRoomTO() != null) {
                target = AddToSceneFactory.getRoomTO().getUUID();
            }
        } else if (evt.getPropertyName().equals("ClearScene")) {
            clear();
            target = ""; // indicates no selection
        } else if(evt.getPropertyName().equals("ObjectSelected")){
            TransformObject selectedTo = (TransformObject) evt.getNewValue();
            
            // An object named "<No Selection>" is treated like a cleared selection and falls back
            // to the room.
            if (selectedTo.getName().equals("<No Selection>")) {
                if (AddToSceneFactory.getRoomTO() != null) {
                    target = AddToSceneFactory.getRoomTO().getUUID();
                }
            } else {
                target = selectedTo.getUUID();
            }
        } else if (evt.getPropertyName().equals("PRE_DeleteObject")){
            // A single deleted object is wrapped in a one-element list so that both delete events
            // share removeDeletedObjects.
            TransformObject toDel = (TransformObject)evt.getNewValue();
            removeDeletedObjects(Collections.singletonList(toDel));
        } else if (evt.getPropertyName().equals("PRE_Delete") ||
                   evt.getPropertyName().equals("PRE_Remove")){
            List<TransformObject> toDels = (List<TransformObject>)evt.getNewValue();
            removeDeletedObjects(toDels);
        } else if (evt.getPropertyName().equals("ChangedObject")){
            TransformObject toChanged = (TransformObject)evt.getNewValue();
            // If the changed object is the target of the annotation shown in the list dialog, the
            // dialog is refreshed. setAnnotation runs once for each component on it whose
            // annotation equalsAnnotation the shown one.
            Annotation n = listDialog.getAnnotation();
            if(n != null){
                LOGGER.log(Level.FINE, " annotation : {0}", n);
                LOGGER.log(Level.FINE, " annotation.getTargetId()  {0}", n.getTargetId());
            }
            
            if(toChanged != null){
                LOGGER.log(Level.FINE, " transformObject.getUUID() {0}", toChanged.getUUID());
                LOGGER.log(Level.FINE, " transform object : {0}", toChanged);
                
            }
            
            if(n != null && toChanged != null && n.getTargetId().equals(toChanged.getUUID())){
                toChanged.getComponents(AnnotationComponent.class).stream().filter(si -> si.getAnnotation().equalsAnnotation(n)).forEach(si ->{
                    listDialog.setAnnotation(n);
                });
            }            
            
        } else if (evt.getPropertyName().equals("ChangedObjects")){
            Change change = (Change)evt.getNewValue();
            // Only a change with a non-empty redo list triggers reconciliation.
            if(change != null && change.redo != null && ! change.redo.isEmpty()){
                updateAnnotationList(change.redo);
            }
        } else if (evt.getPropertyName().equals("AnnotateObject")){
            TransformObject toAnnotate = (TransformObject) evt.getNewValue();
            annotate(toAnnotate);
        } else if (evt.getPropertyName().equals("EditAnnotation")){
            AnnotationComponent si = (AnnotationComponent) evt.getNewValue();
            editAnnotation(si);
        } else if (evt.getPropertyName().equals("NewSceneLoaded")){
            // After a load, every annotation found on scene objects is pushed into the list.
            addAllAnnotations(AddToSceneFactory.getObjsWithComponent(AnnotationComponent.class));
        } else if (evt.getPropertyName().equals("POST_Undo") || 
                   evt.getPropertyName().equals("POST_Redo")){
            // Undo and redo pass the objects involved; reconciliation works out which annotations
            // to add or drop.
            List<TransformObject> tosInvolved = (List<TransformObject>)evt.getNewValue();
            updateAnnotationList(tosInvolved);
        }
    }
    
    /**
     * Reduces the objects to their top parents, then gathers the annotation of every
     * AnnotationComponent in each subtree. getAnnotation may build one lazily, and all of them are
     * added in a single addAll call.
     */
    private void addAllAnnotations(List<TransformObject> objWithAnnotation){
        final List<Annotation> allAnnotations = new ArrayList<>();
        AddToSceneFactory.filterToTopParents(objWithAnnotation).forEach(rootNode -> 
           AddToSceneFactory.getObjsWithComponent(AnnotationComponent.class,rootNode).forEach(sub -> 
              allAnnotations.addAll(
                sub.getComponents(AnnotationComponent.class).
                stream().map(AnnotationComponent::getAnnotation).
                collect(Collectors.toList())
              )
           )
        );
        
        AnnotationList.getInstance().addAll(allAnnotations);
    }

    /**
     * Works in three passes. Say A is live with component c1 and B is not live with child B1: c1's
     * annotation is marked to ensure, and B and B1 are marked for removal. List entries targeting
     * B or B1 are removed, and c1's annotation is added unless an equal one is registered. Last,
     * registered annotations whose live target is in the input but lacks a matching component are
     * dropped.
     */
    void updateAnnotationList(List<TransformObject> objectsMaybeChanged){
        List<String> annotationTargetIdForRemove = new ArrayList<>();
        List<Annotation> allAnnotationsToEnsureIsAdded = new ArrayList<>();
        AddToSceneFactory.filterToTopParents(new ArrayList<>(objectsMaybeChanged)).stream().forEach(tnR -> {
            if(AddToSceneFactory.isLive(tnR)){
                AddToSceneFactory.getComponents(AnnotationComponent.class,tnR).forEach(si -> {
                    allAnnotationsToEnsureIsAdded.add(si.getAnnotation());
                });
            } else {
                //ensure no annotation for sub trees
                AddToSceneFactory.getTransformObjects(tnR).stream().filter(tos -> !annotationTargetIdForRemove.contains(tos.getUUID())).
                        forEach(tos -> annotationTargetIdForRemove.add(tos.getUUID()));
            }
        });
                
        AnnotationList al = AnnotationList.getInstance();
        
        LOGGER.log(Level.FINE, "{0} Annotations that must be registered", allAnnotationsToEnsureIsAdded.size());
        allAnnotationsToEnsureIsAdded.forEach(annotation-> {
            LOGGER.log(Level.FINE,"Register {0}", annotation);
        });
        
        LOGGER.log(Level.FINE, "{0} Annotations that must be removed", annotationTargetIdForRemove.size());
        annotationTargetIdForRemove.forEach(t -> {
            LOGGER.log(Level.FINE, "Remove {0}", t);
        });
        
        // Matches are collected into a list first, so al.remove does not run while the list
        // returned by getAnnotations is still being streamed.
        al.getAnnotations().stream().filter( i ->
                annotationTargetIdForRemove.contains(i.getTargetId())).collect(Collectors.toList()).
            stream().forEach(al::remove);
        
        // Read after the removals, so an annotation just removed is not counted as already
        // registered.
        List<Annotation> allRegistered = al.getAnnotations();
        allAnnotationsToEnsureIsAdded.stream().filter(annotation -> 
                !allRegistered.parallelStream().filter(si -> si.equalsAnnotation(annotation)).findAny().isPresent()
        ).collect(Collectors.toList()).stream().forEach(al::add);
        
        //remove registered annotations whose live target no longer holds a matching component
        List<Annotation> toRemove = new ArrayList<>();
        // Only targets present in objectsMaybeChanged and still live are checked; annotations on
        // other objects are left alone.
        for(Annotation annotation: al.getAnnotations()){
            String taregtId = annotation.getTargetId();
            objectsMaybeChanged.stream().filter(to -> taregtId.equals(to.getUUID()) && AddToSceneFactory.isLive(to)).forEach(to -> {
               if(!to.getComponents(AnnotationComponent.class).stream().filter(si->annotation.equalsAnnotation(si.getAnnotation())).findFirst().isPresent()){
                   toRemove.add(annotation);
               }
            });
        }
        toRemove.forEach(al::remove);
    }
    
    void removeDeletedObjects(List<TransformObject> toDels){
        List<Annotation> toRemove = new ArrayList<>();
        // Gathers the annotations of all components in the deleted subtrees, visiting each subtree
        // once through its top parent.
        AddToSceneFactory.filterToTopParents(toDels).stream().forEach(tnR -> {
                AddToSceneFactory.getComponents(AnnotationComponent.class,tnR).forEach(si -> {
                    toRemove.add(si.getAnnotation());
                });
            });
        // Set around the removals so annotationRemoved skips component removal and change
        // recording for objects that are being deleted anyway.
        ignoreCallbacks = true;
        AnnotationList al = AnnotationList.getInstance();
        List<Annotation> allAnnotations = al.getAnnotations();

        // Only annotations that equalsAnnotation a registered entry are removed; unregistered ones
        // are skipped.
        toRemove.stream().filter(n -> {
            return allAnnotations.stream().filter( (registered) -> registered.equalsAnnotation(n)).findFirst().isPresent();
        }).collect(Collectors.toList()).stream().forEach(al::remove);
        ignoreCallbacks = false;       
    }
    
    /**
     * A null object does nothing. The new annotation gets the target UUID, the current user and
     * project, and the current time as both created and last-modified dates.
     */
    private void annotate(final TransformObject to){
        if (to != null) {
            Annotation annotation = new Annotation();
            annotation.setTargetId(to.getUUID());
            annotation.setCreator(getCurrentUsername());
            annotation.setProject(getCurrentProjectId());
            annotation.setCreated(new Date());
            annotation.setLastModified(new Date());
            LOGGER.log(Level.FINE, "Adding annotation to {0}", to);
            // The component is attached before the dialog opens, so the dialog edits the live
            // annotation, and annotationBeingCreated lets onDialogHide keep or remove it.
            AnnotationComponent si = to.addComponent(AnnotationComponent.class);
            si.setAnnotation(annotation);
            annotationBeingCreated = new Pair<>(to,si);
            editAnnotation(si);
        }
    }
    
    private void editAnnotation(final AnnotationComponent component){
        // The dialog is built and shown later on the Swing event thread, and annotationDialog is
        // assigned there, before onDialogHide can read it.
        SwingUtilities.invokeLater(() -> {
            annotationDialog = new AnnotationDialog(this, component.getAnnotation(), true);
            annotationDialog.setVisible(true);
        });
    }

    @Override
    public void annotationAdded(Annotation annotation) {
        
        // An annotation whose target UUID is unknown is moved to the room object, and its targetId
        // is rewritten to the room's UUID.
        TransformObject to = AddToSceneFactory.searchForUUID(annotation.getTargetId());
        if (to == null) {   // target not found, attach to the room instead
            to = AddToSceneFactory.getRoomTO();
            if (to != null) {
                annotation.setTargetId(to.getUUID());
            }
        }
        if (to != null) {
            addAnnotation(to, annotation);
        }
        // Registers after any targetId rewrite above, so this handler's propertyChange does not
        // react to that rewrite; registration happens even when no object was found.
        annotation.addPropertyChangeListener(this);
    }
    
    private void addAnnotation(TransformObject to, Annotation annotation){
        // Skips adding when any existing component's annotation equalsAnnotation the new one, so
        // an annotation is not attached twice.
        boolean notYetRegistered = true;
        for(AnnotationComponent si : to.getComponents(AnnotationComponent.class)){
            if(si.getAnnotation().equalsAnnotation(annotation)){
                notYetRegistered = false;
                break;
            }
        }
        if(notYetRegistered){
            AnnotationComponent si = to.addComponent(AnnotationComponent.class);
            si.setAnnotation(annotation);
            sceneController.setChangedObject(to, AnnotationI18N.getString("Add_Annotation"));
        }
    }
    
    @Override
    public void annotationRemoved(Annotation annotation) {
        if(ignoreCallbacks){return;}
        
        // Removes only the first matching component and records a Remove_Annotation change; the
        // listener is dropped even when the target no longer exists.
        TransformObject to = AddToSceneFactory.searchForUUID(annotation.getTargetId());
        if(to != null){
            AnnotationComponent toDel = null;
            for(AnnotationComponent si : to.getComponents(AnnotationComponent.class)){
                if(si.getAnnotation().equalsAnnotation(annotation)){
                    toDel = si;
                    break;
                }
            }
            if(toDel != null){
                to.removeComponent(toDel);
                sceneController.setChangedObject(to, AnnotationI18N.getString("Remove_Annotation"));
            }
        }
        annotation.removePropertyChangeListener(this);
    }

    @Override
    public void listCleared() {
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // On a TargetId change, the old target is searched for a component whose targetId property
        // already holds the new value, and that component is moved. Otherwise a new component is
        // built on the new target from the event's source annotation. When both objects are found,
        // they are reported together as one change; a single found object is reported alone, and
        // none reports nothing.
        if(evt.getPropertyName().equals("TargetId")){
            TransformObject oldTarget = AddToSceneFactory.searchForUUID((String)evt.getOldValue());
            AnnotationComponent toChange = null;
            List<TransformObject> changeT = new ArrayList<>();
            if(oldTarget != null){
                for(AnnotationComponent si : oldTarget.getComponents(AnnotationComponent.class)){
                    if(si.targetId.get().equals(evt.getNewValue())){
                        toChange = si;
                        break;
                    }
                }
                if(toChange != null){
                    toChange.getTransformObject().removeComponent(toChange);
                }
                changeT.add(oldTarget);
            }
            
            TransformObject newTarget = AddToSceneFactory.searchForUUID((String)evt.getNewValue());
            if(newTarget != null){
                if(toChange != null){
                    newTarget.addComponent(toChange);
                } else {
                    newTarget.addComponent(AnnotationComponent.class).setAnnotation((Annotation)evt.getSource());
                }
                changeT.add(newTarget);
            }
            if(changeT.size() > 1){
                sceneController.setChangedObjects(changeT, Boolean.TRUE,AnnotationI18N.getString("Change_Annotation_Target"));
            } else if(changeT.size() == 1){
                sceneController.setChangedObject(changeT.get(0),AnnotationI18N.getString("Change_Annotation_Target"));
            }
        }
    }
}
