package no.zenriro.hvrc.vreng.doseplan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.doseplan.DosePlanModel.Snapshot;
import no.zenriro.hvrc.vreng.radiation.IsotopeSource;
import no.zenriro.hvrc.vreng.radiation.Shield;
import no.zenriro.hvrc.vreng.sg.Transform;

/**
 * Helper class to calculate radiation using a snapshot list. 
 * 
 */
public class DosePlanRadiationCalc {

    /**
     * Static copy of all isotope sources in the scene tree at instantiation.
     */
    final List<IsotopeSource> sources;
    
    /**
     * Static copy of all shields in the scene tree at instantiation.
     */
    final List<Shield> shields;

    /**
     * Copy of a snapshot list, avoids errors if the application changes
     * the list while calculating.
     */
    final List<Snapshot> snapshotListCopy;
    
    /**
     * The times within the snapshot list where the calculation results apply.
     */
    float[] times;
    
    /**
     * The calculated dose rates for each simulation object, where the first
     * index is time and the second is the simulation object index.
     */
    float[][] doseRates; // dose at time, object index (row, column)

    /**
     * Initial values of all properties of the sources and shields, read from
     * the client at instantiation. Used where a value is not available from the snapshot list.
     */
    private final Map<Property, Object> initialPropertyValues = new HashMap<>(); 
    
    /**
     * Sources and shields are collected once here, so components added to or removed from the
     * world later are not part of any calculation made by this instance.
     */
    public DosePlanRadiationCalc(World world, DosePlanModel model) {
        
        sources = world.getComponents(IsotopeSource.class);
        shields = world.getComponents(Shield.class);
        
        // retrieve copy of initial state for later use
        populateInitialPropertyValues(sources);
        // Shield values go into the same map as source values, keyed by each Property object.
        populateInitialPropertyValues(shields);
        
        // copy snapshots now in order to not be affected by changes to the snapshot list at background calculation
        snapshotListCopy = copySnapshots(model);
    }
    
    /**
     * Stores the current values of all properties into a separate place
     * where they can be retrieved later by property.
     * @param sources the property owner list
     */
    private void populateInitialPropertyValues(List<? extends PropertyOwner> sources) {
        for (PropertyOwner owner : sources) {
            for (Property prop : owner) {
                initialPropertyValues.put(prop, prop.get());
            }
        }
    }
    
    /**
     * Copy snapshot list.
     * @param model the model whose snapshot list is copied
     * @return copy of a snapshot list
     */
    List<Snapshot> copySnapshots(DosePlanModel model) {
        // Only the list is copied; the Snapshot objects inside it are still shared with the model.
        return new ArrayList<Snapshot>(model.snapshots);
    }
    
    /**
     * Start the calculation synchronously. 
     * @param progressHandler progress callback
     * @param points points to calculate dose rate for
     * @return result instance
     */
    public Result calculate(Consumer<Float> progressHandler, SimulationObject... points) {
        // All the work runs inside the Result constructor, so this call returns only when every
        // snapshot has been calculated.
        return new Result(progressHandler, points);
    }
    
    /**
     * Result writes the enclosing instance's times and doseRates, so a second calculate call on
     * the same instance replaces the arrays the first Result reads.
     */
    public class Result {
        
        /**
         * @param progressHandler progress callback
         * @param objects points to calculate dose rate for
         */
        public Result(Consumer<Float> progressHandler, SimulationObject... objects) {
            
            // create output arrays
            times = new float[snapshotListCopy.size()];
            {
                // Times are cumulative end times in seconds: durations of 2 and 3 minutes give 120
                // and 300. An empty snapshot list gives empty arrays and no calculation.
                float time = 0;
                for (int i = 0; i < snapshotListCopy.size(); i++) {
                    Snapshot item = snapshotListCopy.get(i);
                    time += 60f * item.durationMinutes;
                    times[i] = time;
                }
            }
            
            // One row per snapshot and one column per object, in the order the objects were given.
            doseRates = new float[times.length][objects.length];
            
            // start calculate dose rates for simulation objects given
            calculate(objects, 0, snapshotListCopy.size());
        }
        
        /**
         * Snapshots in the half-open range from listStartInclusive to listEndExclusive are
         * calculated; each one fills the row with the same index.
         */
        private void calculate(SimulationObject[] objects, int listStartInclusive, int listEndExclusive) {
            List<Vec3> readPointList = new ArrayList<>();
            
            for (int i = listStartInclusive; i < listEndExclusive; i++) {
                Snapshot snapshot = snapshotListCopy.get(i);
                
                ImmutableScene scene = createScene(snapshot);
                RadiationCalculator calc;
                {
                    calc = null;
                }

                // collect the world position of each read point
                readPointList.clear();
                // Only the world translation of each object is used as a read point, so rotation
                // and scale do not matter. The list order matches the objects, so column j belongs
                // to object j.
                for (SimulationObject obj : objects) {
                    Vec3 relVec = getWorldTransformAt(obj, snapshot).getTranslation();
                    readPointList.add(relVec);
                }
                
                // run sync calculation
                float[] result = calc.getRadiation(Vec3.toPackedFloats(readPointList));
                
                // save result
                doseRates[i] = result;
            }
        }

        public float[] getTimes() {
            return times.clone();
        }

        /**
         * Only the outer array is cloned; the rows are still the ones this object holds.
         */
        public float[][]getDoseRates() {
            return doseRates.clone();
        }
        
        /**
         * Iterates the source and shield list to create a scene object.
         * <p>
         * The source and shield objects are not used directly but copied
         * (in an immutable way) at their positions in the snapshot.
         */
        private ImmutableScene createScene(Snapshot snapshot) {
            
            // create scene from the sources/shields at their state in the snapshot
            
            List<ImmutableShield> shields = new ArrayList<>();
            // A fresh immutable scene is built for every snapshot, with each shield and source
            // placed at its position in that snapshot.
            for (Shield shield : DosePlanRadiationCalc.this.shields) {
                shields.add(createShieldAt(shield, snapshot));
            }
            
            List<ImmutableSource> sources = new ArrayList<>();
            for (IsotopeSource isotopeSource : DosePlanRadiationCalc.this.sources) {
                sources.add(createSourceAt(isotopeSource, snapshot));
            }
            
            return new ImmutableScene(sources, shields);
        }
        
        /**
         * Copy the shield state (property values etc) at the time in the snapshot.<br>
         * Use this temp instance just to extract data into a specific immutable shield instance at a time. 
         */
        private ImmutableShield createShieldAt(Shield oldShield, Snapshot snapshot) {
            // The copy takes its property values from the ones captured at construction, not the
            // live ones; only the position comes from the snapshot.
            Shield copy = (Shield) createShallowClone(oldShield);
            Mat4 shieldMat4 = getWorldTransformAt(oldShield.getSimulationObject(), snapshot);
            // A temporary object carries the snapshot world matrix as its local transform, so the
            // copy is built at that position without moving the real object.
            SimulationObject tempSimObj = SimulationObject.create(Transform.class);
            tempSimObj.getTransform().localTransform.set(shieldMat4);
            // The copy is attached to the temporary object before createShield, so it is built
            // while it sits on that object.
            tempSimObj.addComponent(copy);
            ImmutableShield immCopy = copy.createShield();
            return immCopy;
        }
        
        /**
         * Copy the source state (property values etc) at the time in the snapshot.<br>
         * Use this temp instance just to extract data into a specific immutable source instance at a time. 
         */
        private ImmutableSource createSourceAt(IsotopeSource oldSource, Snapshot snapshot) {
            // Same steps as createShieldAt, but for an isotope source.
            IsotopeSource copy = (IsotopeSource) createShallowClone(oldSource);
            Mat4 shieldMat4 = getWorldTransformAt(oldSource.getSimulationObject(), snapshot);
            SimulationObject tempSimObj = SimulationObject.create(Transform.class);
            tempSimObj.getTransform().localTransform.set(shieldMat4);
            tempSimObj.addComponent(copy);
            ImmutableSource immCopy = copy.createImmutableSource();
            return immCopy;
        }

        /**
         * Current instance is old Simulationcomponent, returning the new copy
         * where the properties are populated from the initial property values.
         */
        private SimulationComponent createShallowClone(SimulationComponent oldComponent) {
            // The new component must have a property with the same name for every property of the
            // old one. The value comes from the map filled at construction.
            SimulationComponent newComponent = (SimulationComponent) PropertyOwnerFactory.create(oldComponent.getClass());
            
            for (Property prop : oldComponent) {
                // copy property value to new property
                newComponent.getProperty(prop.getName()).set(initialPropertyValues.get(prop));
            }
            return newComponent;
        }
        
        /**
         * For a given time in a snapshot, returns the world transform for a given simulation object. 
         */
        private Mat4 getWorldTransformAt(SimulationObject obj, Snapshot snapshot) {
            return getWorldTransformAt(obj.getTransform(), snapshot);
        }

        /**
         * Return the world transform for a specific transform for a given time in a snapshot.
         * <p>
         * The returned transform is assumed to be read only.
         */
        private Mat4 getWorldTransformAt(Transform tf, Snapshot snapshot) {
            // The snapshot map is keyed by tf.getTransform(), not by tf itself.
            TransformData tdSnapshot = snapshot.transformDataMap.get(tf.getTransform());
            if (tdSnapshot == null) {
                // TD is not managed (absent in snapshot), get default from client instance
                Object defaultTdValue = initialPropertyValues.get(tf.getTransform().transformData);
                if (defaultTdValue instanceof TransformData == true) {
                    tdSnapshot = (TransformData) defaultTdValue;
                } else {
                    System.err.println("Missing initial TransformData " + tf);
                    return tf.getTransform().getWorldTransform(); // fallback to live value
                }
            }
            
            Mat4 localT = tdSnapshot.getLocalTransform();
            // The parent chain is walked recursively, and each level is multiplied as parent world
            // times local. A parent that is not a Transform ends the chain, so its local transform
            // is treated as the world transform.
            if (tdSnapshot.parent instanceof Transform) {
                Mat4 m = getWorldTransformAt((Transform) tdSnapshot.parent, snapshot);
                m.mul(localT);
                return m;
            } else {
                return localT;
            }
        }
    }
}
