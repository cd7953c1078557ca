package no.zenriro.hvrc.create.layouttool.application.model;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;

public abstract class LTComponent extends DefaultPropertyOwner implements TransformObject.ComponentStructureListener
{

    private static final Logger log = Logger.getLogger(LTComponent.class.getName());
    private static final AtomicLong NEXT_UNIQUE_ID = new AtomicLong(1);
    /**
     * Ids come from one atomic counter starting at 1, so every instance in a run gets a distinct
     * id, even when instances are built on different threads.
     */
    public final long uniqueId = NEXT_UNIQUE_ID.getAndIncrement();
    /**
     * The id is also a property, so setValues overwrites it with the source component's value like
     * any other property.
     */
    public final Property<Long> ltCompId = addObjectProperty("ltCompId", uniqueId);
    protected TransformObject transformObject = null;
    //Czy ten komponent podlega pod zapisywanie
    protected boolean supportsSave = true;
    //U kazdego komponentu mozna sprawdzic czy jego wlasciciel jest w stanie przezyskszaltania
    private boolean isBeingModified = false;

    /**
     * Both attaching and detaching (null) call update(), so every subclass update() must cope with
     * a null transform object.
     */
    public void setTransformObject(TransformObject transformObject)
    {
        this.transformObject = transformObject;
        update();
    }

    /**
     * Update component according to transform object state.
     */
    public abstract void update();

    public TransformObject getTransformObject()
    {
        return transformObject;
    }

    /**
     * Set all properties from foreign object to this that have same static type
     * (as implied by equal equal getClass() function on objects). By default
     * all properties are set but this functionality is intended to be
     * overridden in order to be tailored for specific ui components.
     *
     * @param c foreign component
     */
    public void setValues(LTComponent c)
    {
        // The runtime classes must match exactly. A subclass or superclass instance is rejected
        // and nothing is copied.
        if(!c.getClass().equals(this.getClass()))
        {
            log.log(Level.SEVERE, "Incompatible classes ({0}, {1})", new Object[]
            {
                this.getClass().getSimpleName(), c.getClass().getSimpleName()
            });
            return;
        }
        List<Property> otherProperties = c.getProperties();
        List<Property> myProperties = this.getProperties();
        // Properties are paired by position, not by name. A size mismatch only logs a warning, and
        // copying still goes ahead.
        if(otherProperties.size() != myProperties.size())
        {
            log.log(Level.WARNING, "Number of properties for components do not match, ({0} num properties = {1}), ({2} num properties = {3})", new Object[]
            {
                this.getClass().getSimpleName(), myProperties.size(), c.getClass().getSimpleName(), otherProperties.size()
            });
        }
        // Any exception ends the loop, and the properties copied before it keep their new values.
        try
        {
            //Przypisz  w(t)asciwoci komponentu 
            for(int i = 0; i < otherProperties.size(); i++)
            {
                Property srcProperty = otherProperties.get(i);
                Property targetProperty = myProperties.get(i);
                // Pairs whose declared types differ are skipped one by one, and the remaining
                // pairs are still copied.
                if(srcProperty.getType().equals(targetProperty.getType()))
                {
                    //TODO:Porownanie nazw?
                    targetProperty.forceSet(srcProperty.get());
                }
                else
                {
                    log.log(Level.SEVERE, "Cannot set property because different property type ({0} != {1})", new Object[]
                    {
                        targetProperty.getType(), srcProperty.getType()
                    });
                }
            }
        }
        catch(Exception e)
        {
            log.log(Level.SEVERE, e.toString(), e);
        }

    }

    /**
     * Implementacja by skoordynow(c) czynnoc (factory), mogly byc posprztane po
     * usunieciu komponentu
     */
    public void delete()
    {
    }

    @Override
    public void childAdded(TransformObject to)
    {
    }

    @Override
    public void childRemoved(TransformObject to)
    {
    }

    @Override
    public void componentAdded(LTComponent c)
    {
    }

    @Override
    public void componentRemoved(LTComponent c)
    {
    }

    @Override
    public void addedToParent(TransformObject newParent)
    {
    }

    @Override
    public void transformHierarchyChanged(TransformObject o, TransformObject n)
    {
    }

    @Override
    public void willBeRemovedFromParent(TransformObject o)
    {
    }

    @Override
    public void objectDimensionsChanged(LTComponent changedComponent)
    {
    }

    public final boolean supportsSave()
    {
        return supportsSave;
    }

    public final boolean isBeingModified()
    {
        return isBeingModified;
    }

    /**
     * Metody package access do ustawienie modyfikacji.
     */
    final void setIsBeingModified()
    {
        this.isBeingModified = true;
    }

    /**
     * The flag is cleared before the hook runs, so modificationFinished() already sees
     * isBeingModified() as false.
     */
    final void setModificationFinished()
    {
        this.isBeingModified = false;
        this.modificationFinished();
    }

    protected void modificationFinished()
    {
    }
}
