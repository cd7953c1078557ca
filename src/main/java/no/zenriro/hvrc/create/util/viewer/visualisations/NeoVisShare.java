/*
 * Hands out visualisations for scene objects, either shared per NeoObject or freshly built. A
 * shared request looks up the map and creates an entry on first use; if the cached one reports
 * isDestroyed, it is dropped and rebuilt. The class type only matters at creation, so a later
 * shared request for the same object returns the cached instance whatever type it asks for. A
 * non-shared request builds a new instance that is never stored.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations;

import java.util.HashMap;

import no.zenriro.hvrc.create.util.viewer.calc.AngleResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.AngleVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.SphereVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ViewConeVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * Keeps one shared NeoVisualisation per NeoObject.
 */
public class NeoVisShare {

    private HashMap<NeoObject,NeoVisualisation> sharedNeoVis = new HashMap<>();

    public NeoVisualisation getNeoVis(Class<? extends NeoVisualisation> classType, NeoObject neoObject, boolean share, NeoWorld world) {

        // Shared path: the second lookup after remove always creates a new instance, because the
        // key is gone.
        if( share ) {

            NeoVisualisation neoVis = getNeoVis( classType, neoObject, world );
            if( neoVis.isDestroyed() ) {
                sharedNeoVis.remove( neoObject );
                neoVis = getNeoVis( classType, neoObject, world );
            }

            return neoVis;

        }

        else
            return createVis( classType, world );
    }

    private NeoVisualisation getNeoVis(Class<? extends NeoVisualisation> classType, NeoObject neoObject, NeoWorld world) {
        if( !sharedNeoVis.containsKey(neoObject) )
            sharedNeoVis.put( neoObject, createVis( classType, world ) );

        return sharedNeoVis.get( neoObject );
    }

    /**
     * Each test asks whether the requested type is the concrete class or one of its supertypes, in
     * this order; passing NeoVisualisation.class therefore yields an AngleVisualisation. Anything
     * else throws IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    private <T> T createVis(Class<T> classType, NeoWorld world){
        final T t;

        if( classType.isAssignableFrom(AngleVisualisation.class) )
            t = (T) new AngleVisualisation( new AngleResult(), world.getVisualisationBg() );

        else if( classType.isAssignableFrom(SphereVisualisation.class) )
            t = (T) new SphereVisualisation( new Vec3(), 1, world.getVisualisationBg() );

        else if( classType.isAssignableFrom(ViewConeVisualisation.class))
            t = (T) new ViewConeVisualisation( 60, 20, 40, world.getVisualisationBg() );

        else
            throw new IllegalArgumentException("Not supported class: " + classType.getSimpleName());

        return t;
    }

    /**
     * Only forgets the mappings; the visualisations are not destroyed here, and the next shared
     * request creates new ones.
     */
    public void destroy(){
        sharedNeoVis.clear();
    }
}
