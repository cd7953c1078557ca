/*
 * Wraps any object chosen by class name as a simulation component. Setting the class name creates
 * the instance and turns each bean property into a Property on this component. BufferedImage
 * properties are routed through ImageWrapper and Color3f properties through ColorWrapper. The
 * object's scene graph becomes rootBG, which is added to the simulation object's transform.
 * attachedToWorld and willBeDetachedFromWorld move rootBG in and out of that transform and give
 * the image wrappers the world's project.
 */
package no.zenriro.hvrc.vreng.parametric;

import java.awt.image.BufferedImage;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.parametric.ParametricObject;
import no.zenriro.hvrc.parametric.j3d.J3DParametricObject;
import no.zenriro.hvrc.property.MethodSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.SetGet;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.project.Project;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Color3f;

@I18N(bundle="no/zenriro/hvrc/vreng/vreng")
public class Parametric extends SimulationComponent {

    public final Property<String> className = addMethod("ClassName");
    
    /**
     * Properties created for the current object, held so they can be withdrawn from publicFields
     * when the object is replaced; changes are made under this list's lock.
     */
    private final List<Property> dynamicProps = new ArrayList<Property>();
    /**
     * Kept so their project can be set once the component joins a world.
     */
    private final List<ImageWrapper> imageWrappers = new ArrayList<ImageWrapper>();

    private Object object;


    /**
     * Stays null when there is no object or it yields no BranchGroup.
     */
    BranchGroup rootBG;


    public ParametricObject getParametricObject() {
        if (object instanceof ParametricObject) {
            return (ParametricObject) object;
        } else {
            return null;
        }
    }
    
    public Object getWrappedObject() {
        return object;
    }

    protected void setClassName(String className) {
        try {
            // remove the previous content from the scene
            if (getSimulationObject() != null) getSimulationObject().getTransform().removeContent(rootBG);
            rootBG = null;
            
            // clean up old properties and image-wrappers
            synchronized(dynamicProps) {
                imageWrappers.clear();
                ownerImpl.publicFields.removeAll(dynamicProps);
                dynamicProps.clear();

                // create new object
                Class cls = Class.forName(className, true, getClass().getClassLoader());
                object = cls.newInstance();

                // create new properties and image-wrappers
                BeanInfo beanInfo = Introspector.getBeanInfo(cls);
                for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                    try {
                        SetGet sg;
                        // A failure on one property only prints a message and skips it; the rest
                        // are still added.
                        sg = new MethodSetGet(pd.getName(), object);

                        if (sg.getType().equals(BufferedImage.class)) {
                            // The project is null when the component is not yet in a world;
                            // attachedToWorld fills it in later.
                            Project project = (getWorld() == null) ? null : getWorld().getProject();
                            ImageWrapper iw = new ImageWrapper(project, sg);
                            imageWrappers.add(iw);
                            sg = iw;
                        }
                        else if (sg.getType().equals(Color3f.class)) {
                            sg = new ColorWrapper(sg);
                        }

                        Property p = new Property(this, propertyListener, pd.getName(), sg);
                        p.setDisplayName(pd.getDisplayName());

                        dynamicProps.add(p);
                    } catch (Exception ex) {
                        System.err.println("Failed to add property "+pd.getName());
                    }
                }
                // All new properties are published in one step, after the loop.
                ownerImpl.publicFields.addAll(dynamicProps);


                if (object instanceof J3DParametricObject) {
                    rootBG = ((J3DParametricObject) object).getBranchGroup();
                    // ALLOW_DETACH lets attachedToWorld detach this group later.
                    rootBG.setCapability(BranchGroup.ALLOW_DETACH);
                    if (getSimulationObject() != null) getSimulationObject().getTransform().addContent(rootBG);
                }
                else if (object instanceof BranchGroup) {
                    rootBG = (BranchGroup)object;
                    rootBG.setCapability(BranchGroup.ALLOW_DETACH);
                    if (getSimulationObject() != null) getSimulationObject().getTransform().addContent(rootBG);
                }
                else {
                    Object o = null;
                    Method m = null;
                    // getGeometry is tried first. If getObject is also missing, the
                    // NoSuchMethodException reaches the outer catch and the whole object is
                    // dropped.
                    try { m = cls.getMethod("getGeometry"); }
                    catch (NoSuchMethodException ex) {
                        m = cls.getMethod("getObject");
                    }
                    o = m.invoke(object);
                    // A result that is not a BranchGroup keeps the object and its properties but
                    // leaves rootBG null.
                    if (o instanceof BranchGroup) {
                        rootBG = (BranchGroup)o;
                        rootBG.setCapability(BranchGroup.ALLOW_DETACH);
                        if (getSimulationObject() != null) getSimulationObject().getTransform().addContent(rootBG);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            object = null;
            synchronized(dynamicProps) {
                imageWrappers.clear();
                ownerImpl.publicFields.removeAll(dynamicProps);
                dynamicProps.clear();
            }
        }

        // Listeners are notified on success and on failure alike.
        notifyPropertyListChanged();
    }

    protected String getClassName() {
        if (object == null) {
            // An empty name stands for "no wrapped object".
            return "";
        }
        else {
            return object.getClass().getName();
        }
    }

    protected void attachedToWorld() {
        // Detaches from any current parent before adding to the new transform.
        if (rootBG != null) rootBG.detach();
        getSimulationObject().getTransform().addContent(rootBG);

        for (ImageWrapper iw : imageWrappers) {
            // Wrappers created before the component had a world receive the project here.
            iw.setProject(getWorld().getProject());
        }
    }

    protected void willBeDetachedFromWorld() {
        getSimulationObject().getTransform().removeContent(rootBG);
    }

}
