/*
 * Holds an LSD display setting and, whenever update runs, copies its image URL into each LSD
 * parametric object held by the owning transform object's ParametricObjectComponents.
 */
package no.zenriro.hvrc.create.layouttool.application.model;

import java.beans.PropertyChangeEvent;
import java.util.List;

import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.DefaultLSD;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSD;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDDisplay;
import no.zenriro.hvrc.property.Property;

public class LSDComponent extends LTComponent
{

    public final Property<LSDDisplay> lsdDisplay = addObjectProperty("lsdDisplay", new DefaultLSD());

    public LSDComponent()
    {
    }

    protected void ownerPropertyChange(PropertyChangeEvent evt)
    {
    }

    @Override
    public void update()
    {
        updateLSD();
    }

    void updateLSD()
    {
        // Before setTransformObject supplies an owner there is nothing to update, so the call just
        // returns.
        if(transformObject == null)
            return;

        //Teraz uaktualnij wszystkie komponenty LSD u wlasciciela
        List<ParametricObjectComponent> lsds = transformObject.getComponents(ParametricObjectComponent.class);
        for(ParametricObjectComponent poc : lsds)
        {
            // Components whose parametric object is not an LSD are skipped, and only the image URL
            // is copied from the display.
            if(poc.getParametricObject() instanceof LSD)
            {
                LSD lsd = ((LSD) poc.getParametricObject());
                lsd.setImageUrl(lsdDisplay.get().getImageUrl());
            }
        }
    }
}
