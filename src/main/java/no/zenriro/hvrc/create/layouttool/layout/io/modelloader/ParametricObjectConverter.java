/*
 * Converts legacy scene nodes into their parametric-object replacements. Two static maps, built
 * once at class initialization, drive it: one maps each legacy class to the class to create, and
 * one maps each new class to pairs of legacy getter name and new setter name taken from the
 * matching BeanInfo. convert creates the new object with its no-argument constructor. It adjusts
 * standing frames, then copies each mapped property by calling the getter and setter reflectively
 * through java.beans Expression and Statement. Failures are caught and reported only when the
 * DEBUG flag is set, so a bad property does not stop the others.
 */
package no.zenriro.hvrc.create.layouttool.layout.io.modelloader;

import java.beans.Expression;
import java.beans.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.layouttool.room.Ground;
import no.zenriro.hvrc.create.util.parametric.AbstractSceneNode;
import no.zenriro.hvrc.create.util.parametric.architectural.Frame;
import no.zenriro.hvrc.create.util.parametric.architectural.StairSpiral;
import no.zenriro.hvrc.create.util.parametric.architectural.StairStraight;
import no.zenriro.hvrc.create.util.parametric.equipment.ImageSurface;
import no.zenriro.hvrc.create.util.parametric.equipment.Label;
import no.zenriro.hvrc.create.util.parametric.equipment.Line;
import no.zenriro.hvrc.create.util.parametric.equipment.MosaicSurface;
import no.zenriro.hvrc.create.util.parametric.equipment.TextArea;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POBox;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POBoxBeanInfo;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POFrame;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POFrameBeanInfo;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POImageSurface;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POImageSurfaceBeanInfo;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POLabel;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POLabelBeanInfo;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POLine;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POLineBeanInfo;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POMosaicSurface;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POMosaicSurfaceBeanInfo;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POPyramid;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POPyramidBeanInfo;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POScaledCone;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POScaledConeBeanInfo;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POScaledCylinder;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POScaledCylinderBeanInfo;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POScaledSphere;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POScaledSphereBeanInfo;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POStairSpiral;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POStairSpiralBeanInfo;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POStairStraight;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POStairStraightBeanInfo;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POTextArea;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POTextAreaBeanInfo;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POWedge;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POWedgeBeanInfo;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.primitive.Box;
import no.zenriro.hvrc.create.util.parametric.primitive.Cone;
import no.zenriro.hvrc.create.util.parametric.primitive.Cylinder;
import no.zenriro.hvrc.create.util.parametric.primitive.Pyramid;
import no.zenriro.hvrc.create.util.parametric.primitive.Sphere;
import no.zenriro.hvrc.create.util.parametric.primitive.Wedge;
import no.zenriro.hvrc.utils.j3d.Vec3;

public class ParametricObjectConverter {

    private static final Logger log = Logger.getLogger(ParametricObjectConverter.class.getName());
    /**
     * Keys are exact runtime classes, so a subclass of a mapped class finds no entry and converts
     * to null; Ground and Box share one target.
     */
    private static final Map<Class, Class> legacyClassMap = getLegacyClassMap();
    /**
     * Keyed by the new class, not the legacy one, so Box and Ground share the same property
     * mapping through POBox.
     */
    private static final Map<Class, Map<String, String>> legacyMethodMap = getLegacyMethodMap();

    /**
     * Converts a legacy AbstractSceneNode subclass instance into the
     * equivalent ParametricObject, copying its property values.
     *
     * @param legacyObj old SceneNode object
     * @return converted ParametricObject, or null if no mapping exists for
     * the object's class.
     */
    public static ParametricObject convert(AbstractSceneNode legacyObj) {

        // Lookup uses the object's runtime class; a null legacyObj throws here, because getClass
        // is called before any check.
        ParametricObject newObj = createParametricObject(legacyObj.getClass());

        if (null != newObj) {
            log.log(Level.FINE, "Copy values from {0}.class to {1}.class", new Object[]{legacyObj.getClass().getSimpleName(), newObj.getClass().getSimpleName()});

            // Standing frames get their dimensions reordered as width, depth, height
            if (legacyObj instanceof Frame && ((Frame) legacyObj).isStanding()) {
                ((Frame) legacyObj).setDimensions(new Vec3(((Frame) legacyObj).getWidth(),
                        ((Frame) legacyObj).getDepth(),
                        ((Frame) legacyObj).getHeight()));
            }

            // Copy properties from old object into new using method name map.
            if (legacyMethodMap.containsKey(newObj.getClass())) {
                // Runs after the standing-frame step, so the getters read the legacy frame after
                // setDimensions has been applied to it; the legacy object itself is changed, not a
                // copy. For example, width 2, height 3 and depth 1 passes the vector (2, 1, 3).
                for (Map.Entry<String, String> entry : legacyMethodMap.get(newObj.getClass()).entrySet()) {
                    // Each pair is copied independently; setValue catches its own exceptions, so
                    // one missing or mistyped method skips just that property.
                    setValue(legacyObj, entry.getKey(), newObj, entry.getValue());
                }
            }
        }
        // Null both when the class has no mapping and when constructing the new object failed.
        return newObj;
    }

    /**
     * Creates an instance of the ParametricObject that is equivalent to
     * objClass SceneNode.
     *
     * @param <T>
     * @param objClass Legacy SceneNode subclass.
     * @return null if no ParametricObject found, otherwise it's instance.
     */
    private static <T extends AbstractSceneNode> ParametricObject createParametricObject(Class<T> objClass) {
        // Only exact class keys match; an unmapped class falls through to null without logging.
        if (legacyClassMap.containsKey(objClass)) {
            try {
                // Needs an accessible no-argument constructor on the target class; any reflective
                // failure lands in the catch below and yields null.
                return (ParametricObject) legacyClassMap.get(objClass).getDeclaredConstructor().newInstance();
            } catch (Exception ex) {
                // Outside DEBUG the exception is swallowed, and the caller only sees a null
                // result.
                if (CREATEVersion.DEBUG) {
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Copies one property value from the legacy object into the new object,
     * reading it with the legacy getter and writing it with the new setter.
     *
     * @param legacyObj AbstractSceneNode legacy object
     * @param legacyMethod getter name on the legacy object
     * @param newObj target object
     * @param newMethod setter name on the target object
     */
    private static void setValue(AbstractSceneNode legacyObj, String legacyMethod, ParametricObject newObj, String newMethod) {
        try {
            // An empty name on either side marks a property with no counterpart and is skipped
            // with a log line; a null name throws here and is caught below.
            if (!legacyMethod.equals("") && !newMethod.equals("")) {

                // Resolves a public no-argument method by name on the legacy object at run time,
                // so a misspelled name fails only when executed.
                Expression getter = new Expression(legacyObj, legacyMethod, new Object[]{});
                getter.execute();
                Object value = getter.getValue();
                log.log(Level.FINER, "Legacy method \"{0}\": {1}", new Object[]{legacyMethod, value});

                // The setter is looked up by name using the runtime type of the value just read,
                // so the getter's return type must suit the new setter.
                Statement setter = new Statement(newObj, newMethod, new Object[]{value});
                setter.execute();

                // The read-back name replaces every "set" with "get" (setWidth becomes getWidth);
                // the result is only logged at FINER, never compared, and if this call throws, the
                // setter has already run.
                Expression verifySetter = new Expression(newObj, newMethod.replace("set", "get"), new Object[]{});
                verifySetter.execute();
                value = verifySetter.getValue();
                log.log(Level.FINER, "New method \"{0}\": {1}", new Object[]{newMethod, value});
            } else {
                log.log(Level.FINER, "Skipping for Legacy method \"{0}\", New method \"{1}\"", new Object[]{legacyMethod, newMethod});
            }
        } catch (Exception e) {
            // Outside DEBUG the error is dropped silently, and convert moves on to the next
            // property.
            if (CREATEVersion.DEBUG) {
                System.err.println(e.getMessage());
            }
        }
    }

    /**
     * Defines the map from legacy SceneNode classes to their
     * ParametricObject replacements.
     *
     * @return legacy class to ParametricObject class map
     */
    private static Map<Class, Class> getLegacyClassMap() {
        // Every target class here also has an entry in the method map, so a created object always
        // gets its properties copied.
        Map<Class, Class> newLegacyClassMap = new HashMap<Class, Class>();
        newLegacyClassMap.put(Box.class, POBox.class);
        // Grounds become plain POBox objects, with the same property mapping as Box.
        newLegacyClassMap.put(Ground.class, POBox.class);
        newLegacyClassMap.put(Pyramid.class, POPyramid.class);
        newLegacyClassMap.put(Cone.class, POScaledCone.class);
        newLegacyClassMap.put(Cylinder.class, POScaledCylinder.class);
        newLegacyClassMap.put(Sphere.class, POScaledSphere.class);
        newLegacyClassMap.put(Wedge.class, POWedge.class);
        newLegacyClassMap.put(StairSpiral.class, POStairSpiral.class);
        newLegacyClassMap.put(StairStraight.class, POStairStraight.class);
        newLegacyClassMap.put(Frame.class, POFrame.class);
        newLegacyClassMap.put(Label.class, POLabel.class);
        newLegacyClassMap.put(TextArea.class, POTextArea.class);
        newLegacyClassMap.put(Line.class, POLine.class);
        newLegacyClassMap.put(MosaicSurface.class, POMosaicSurface.class);
        newLegacyClassMap.put(ImageSurface.class, POImageSurface.class);

        // 15 legacy classes map onto 14 distinct target classes.
        return newLegacyClassMap;
    }

    /**
     * Defines, per ParametricObject class, the map from legacy getter names
     * to new setter names.
     *
     * @return ParametricObject class to method name map
     */
    @SuppressWarnings("deprecation")
    private static Map<Class, Map<String, String>> getLegacyMethodMap() {

        // One entry per distinct target class of the class map; a target missing here would be
        // created with only its default values.
        Map<Class, Map<String, String>> newLegacyMethodMap = new HashMap<Class, Map<String, String>>();
        newLegacyMethodMap.put(POBox.class, POBoxBeanInfo.getLegacyMethodMappings());
        newLegacyMethodMap.put(POPyramid.class, POPyramidBeanInfo.getLegacyMethodMappings());
        newLegacyMethodMap.put(POScaledCone.class, POScaledConeBeanInfo.getLegacyMethodMappings());
        newLegacyMethodMap.put(POScaledCylinder.class, POScaledCylinderBeanInfo.getLegacyMethodMappings());
        newLegacyMethodMap.put(POScaledSphere.class, POScaledSphereBeanInfo.getLegacyMethodMappings());
        newLegacyMethodMap.put(POWedge.class, POWedgeBeanInfo.getLegacyMethodMappings());
        newLegacyMethodMap.put(POStairSpiral.class, POStairSpiralBeanInfo.getLegacyMethodMappings());
        newLegacyMethodMap.put(POStairStraight.class, POStairStraightBeanInfo.getLegacyMethodMappings());
        newLegacyMethodMap.put(POFrame.class, POFrameBeanInfo.getLegacyMethodMappings());
        newLegacyMethodMap.put(POLabel.class, POLabelBeanInfo.getLegacyMethodMappings());
        newLegacyMethodMap.put(POTextArea.class, POTextAreaBeanInfo.getLegacyMethodMappings());
        newLegacyMethodMap.put(POLine.class, POLineBeanInfo.getLegacyMethodMappings());
        newLegacyMethodMap.put(POMosaicSurface.class, POMosaicSurfaceBeanInfo.getLegacyMethodMappings());
        newLegacyMethodMap.put(POImageSurface.class, POImageSurfaceBeanInfo.getLegacyMethodMappings());
        // Returned maps are filled once during class initialization and never changed afterwards.
        return newLegacyMethodMap;
    }
}
