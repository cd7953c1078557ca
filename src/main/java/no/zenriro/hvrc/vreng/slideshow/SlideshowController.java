/*
 * Connects the Swing slideshow pane to a SlideshowEditor and to the editor's undo system for one
 * World. setWorld finds or creates a hidden "DecomPlanner" object whose StepComponent holds the
 * SlideshowModel. It moves a listener onto that model so that model changes refresh the pane's
 * labels and rebind the step name and length fields, then hands the model to the SlideshowEditor.
 * The pane's buttons forward to the SlideshowEditor. configure lets the user choose which
 * simulation objects take part and records the new property set as an undoable edit. setWorld must
 * run before configure or updateInfo, because both read world or decomPlannerObject.
 */
package no.zenriro.hvrc.vreng.slideshow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.ui.JTextFieldIntegerBinding;
import no.zenriro.hvrc.property.ui.JTextFieldStringBinding;
import no.zenriro.hvrc.property.ui.PropertyChoicesChooserImpl;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.keyframe.KeyframeAnimation;
import no.zenriro.hvrc.vreng.metadata.Tags;

public class SlideshowController {
    SlideshowEditor slideshowEditor;
    private Editor editor;
    private World world;
    public SlideshowEditorPane ui;
    private JTextFieldStringBinding stepNameBinding;
    private JTextFieldIntegerBinding stepLengthBinding;
    SimulationObject decomPlannerObject;

    /**
     * Callback through which SlideshowEditor sends its edits to the editor's undo stack and asks
     * for the pane to be refreshed.
     */
    SlideshowEditor.User slideshowEditorUser = new SlideshowEditor.User() {
        @Override
        public void doEdit(Edit edit) {
            editor.doEdit(edit);
        }

        @Override
        public void updateInfo() {
            // The fields are rebound on every refresh so they always edit the meta object's
            // StepComponent description and length, or nothing when that component is absent.
            stepNameBinding.setProperty(getStepNameProperty());
            stepLengthBinding.setProperty(getStepLengthProperty());

            if (slideshowEditor.model != null) {
                // The position is shown one-based: index 2 of 5 slides reads "3/5", and an empty
                // model at index -1 reads "0/0".
                ui.playbackLbl.setText((slideshowEditor.getSlideIndex() + 1) + "/" + slideshowEditor.model.size());
                ui.configureLbl.setText(getSimulationObjects(slideshowEditor.model).size() + " objects in slideshow");
            }
        }

        public Property<String> getStepNameProperty() {
            StepComponent stepComponent = decomPlannerObject.getComponent(StepComponent.class);
            return (stepComponent != null) ? stepComponent.description : null;
        }

        public Property<Integer> getStepLengthProperty() {
            StepComponent stepComponent = decomPlannerObject.getComponent(StepComponent.class);
            return (stepComponent != null) ? stepComponent.length : null;
        }
    };

    /**
     * Registered on the current model in setWorld, so slide changes from edits, undo or redo all
     * refresh the pane.
     */
    SlideshowModel.Listener slideshowListener = model -> slideshowEditorUser.updateInfo();

    public SlideshowController(Editor editor) {
        this.editor = editor;
        slideshowEditor = new SlideshowEditor(slideshowEditorUser);
        ui = new SlideshowEditorPane();
        ui.previousBtn.addActionListener(e -> slideshowEditor.prev());
        ui.nextBtn.addActionListener(e -> slideshowEditor.next());
        ui.insertBtn.addActionListener(e -> slideshowEditor.insert());
        ui.updateBtn.addActionListener(e -> slideshowEditor.update());
        ui.removeBtn.addActionListener(e -> slideshowEditor.remove());
        ui.configureBtn.addActionListener(e -> configure());
        // Both fields report through the slideshow editor's property listener, so typing a value
        // also stores it in the current slide.
        stepNameBinding = new JTextFieldStringBinding(slideshowEditor.propertyEditorListener, ui.stepNameFld, null, false);
        stepLengthBinding = new JTextFieldIntegerBinding(ui.stepLengthFld, null, slideshowEditor.propertyEditorListener);
    }

    private void configure() {
        this.decomPlannerObject = getOrCreateMetaObject(world);
        StepComponent stepComponent = decomPlannerObject.getComponent(StepComponent.class);
        SlideshowModel model = stepComponent.slideshowModel.get();
        Set<SimulationObject> inSlideshowObjects = getSimulationObjects(model);
        PropertyChoices inSlideshowChoices = new PropertyChoices();
        for (SimulationObject simObj : inSlideshowObjects) {
            // The collection returned by add is kept each time, and the loop builds on it.
            inSlideshowChoices = inSlideshowChoices.add(new PropertyChoice(simObj.getName(), simObj));
        }
        PropertyChoices allSimObjChoices = new PropertyChoices();
        for (SimulationObject simObj : world.getAllSimulationObjects()) {
            // Only objects shown in the transform tree are offered, which keeps the hidden
            // DecomPlanner object out of the list.
            if (simObj.getTransform().showInTransformTree()) {
                allSimObjChoices = allSimObjChoices.add(new PropertyChoice(simObj.getName(), simObj));
            }
        }
        PropertyChoicesChooserImpl selector = new PropertyChoicesChooserImpl();
        PropertyChoices objectsForSlideshow = selector.choose(null, inSlideshowChoices, allSimObjChoices, "Choose slideshow objects");
        // A null result means the chooser was dismissed, and nothing is changed.
        if (objectsForSlideshow == null) return;
        List <Property> newSlideshowProperties = getSlideshowProperties((List) objectsForSlideshow.valuesToList());
        if (!newSlideshowProperties.equals(model.getProperties())) {
            // start and end are copies of the current model. In end, slides drop the values of
            // properties that were removed and record the present value of properties that were
            // added.
            SlideshowModel start = new SlideshowModel(model);
            SlideshowModel end = new SlideshowModel(model);
            end.setProperties(newSlideshowProperties);
            editor.doEdit(new SlideshowEditor.SlideshowEdit(model, start, end));
            System.out.println(objectsForSlideshow);
        }
    }

    private Set<SimulationObject> getSimulationObjects(SlideshowModel model) {
        // Keeps only properties owned by SimulationBase components other than StepComponent and
        // maps each one to its owning object. The Set merges duplicates, so the step description
        // and length do not count as objects.
        return model.getProperties().stream().filter(p -> p.owner instanceof SimulationBase && !(p.owner instanceof StepComponent)).map(p -> ((SimulationBase) p.owner).getSimulationObject()).collect(Collectors.toSet());
    }

    public void setWorld(World w) {
        this.world = w;
        if (slideshowEditor == null) return;
        decomPlannerObject = getOrCreateMetaObject(world);
        StepComponent stepComponent = decomPlannerObject.getComponent(StepComponent.class);
        // The listener moves from the old model to the new one, so the old world's model no longer
        // updates this pane.
        if (slideshowEditor.getModel() != null) {
            slideshowEditor.getModel().listeners.remove(slideshowListener);
        }
        SlideshowModel model = stepComponent.slideshowModel.get();
        if (model != null) {
            model.listeners.add(slideshowListener);
        }
        slideshowEditor.setModel(model);
        slideshowEditorUser.updateInfo();
        // Hides the meta object from the transform tree, which also keeps it out of the choices
        // offered by configure.
        stepComponent.getTransform().setShowInTransformTree(false);
    }

    public List<Property> getSlideshowProperties(List<SimulationObject> objectsForSlideshow) {
        List<Property> slideshowProperties = new ArrayList<>();
        for (SimulationObject simulationObject : objectsForSlideshow) {
            slideshowProperties.add(simulationObject.getTransform().transformData);
        }
        // When the world has a StepComponent, its description and length are appended after the
        // transforms, so every slide also stores its own step text and duration.
        StepComponent stepComponent = world.getComponent(StepComponent.class);
        if (stepComponent != null) {
            slideshowProperties.add(stepComponent.description);
            slideshowProperties.add(stepComponent.length);
        }
        return slideshowProperties;
    }

    /**
     * Returns the owner of the first Tags component tagged "DecomPlanner". Otherwise it creates a
     * hidden object with Tags, KeyframeAnimation and StepComponent, adds it to the world and
     * returns it, so later calls find and reuse that object.
     */
    public static SimulationObject getOrCreateMetaObject(World w) {
        for (Tags tags : w.getComponents(Tags.class)) {
            if (tags.hasTag("DecomPlanner")) return tags.getSimulationObject();
        }
        SimulationObject simObj = SimulationObject.create(Tags.class, KeyframeAnimation.class, StepComponent.class);
        simObj.getTransform().name.set("DecomPlanner");
        simObj.getTransform().setShowInTransformTree(false);
        Tags tags = simObj.getComponent(Tags.class);
        tags.tags.set("DecomPlanner");
        w.addSimulationObject(simObj);
        return simObj;
    }
}
