/*
 * Builds a sky dome as a Java3D Background mesh with per-vertex colours and a directional sun
 * light, both driven from one computed sun position. The constructor lays out vertex rings and
 * triangle indices, pushes default sky parameters into the SkyLight model, then calls update once
 * to colour the mesh and aim the light. update asks SunPosition for the sun's direction from the
 * day, time and location fields, sets the light's colour and direction, and recolours every vertex
 * from its own direction. An inner Behavior advances the time of day from wall-clock time and
 * calls update again at the configured interval.
 */
package no.zenriro.hvrc.vreng.parametric.sky;

import java.util.Iterator;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Color4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * This is the main class for the skydome. 
 */
public class SkyDome extends BranchGroup {
    /**
     * These five values are passed unchanged to SunPosition.getSunPosition on each update.
     */
    private float julianDay  =   0; 
    private float timeOfDay  =  12; 
    private float latitude   =   0; 
    private float longitude  =   0; 
    private float stdMeridian=   0; 

    /**
     * Seconds between automatic updates; the behaviour compares it against elapsed milliseconds
     * times 1000.
     */
    private float updateTime = 0.1f; 
    /**
     * Scales real time into simulated hours: each real second adds timeWarp / 36000 hours, so
     * 15000 gives about 0.42 hours per second.
     */
    private float timeWarp = 15000; 

    private UpdateBehavior updateBehavior; 

    private DirectionalLight sunLight; 
    private SkyLight skyLight = new SkyLight(); 

    /**
     * Kept as fields so update can recolour the same vertices and write the array back.
     */
    private Point3f[] coords; 
    private Color4f[] colors; 
    private IndexedTriangleArray quadArray;
    /**
     * Fixed size and catalogue values; the setters ignore their argument.
     */
    public float getWidth() {return 1.0f;} 
    public void setWidth(float f){} 
    public float getHeight(){return 1.0f;} 
    public void setHeight(float f){} 
    public float getDepth(){return 1.0f;} 
    public void setDepth(float f){} 
    public String getCategory(){return "Sky";} 
    public String getModelName(){return "Sky";} 
    public String getIconPath(){return null;} 
    public String getVersion(){return "1";} 
    public String getAuthor(){return "Alex Example";} 
    public String getDate(){return "28.01.2008";} 
    public String getDescription(){return "A Box";} 
    /**
     * Returns this group itself, so the background and light travel with it.
     */
    public Node getGeometry(){return this;}

    /**
     * SkyDome constructor. 
     *
     */
    public SkyDome() {
        float radius = 1.0f;
        int  nFacets = 30; 

        int  nLatSteps = 12;         
        // 30 facets times 13 rings gives 390 vertices: one collapsed bottom ring plus 12 dome
        // rings.
        coords = new Point3f[nFacets * (nLatSteps + 1)]; 
        colors = new Color4f[coords.length]; 

        // The first ring collapses to a single point below the dome
        int vertex = 0; 
        for (int f = 0; f < nFacets; f++) {
            coords[vertex]   = new Point3f(0.0f, -1.0f, 0.0f);
            colors[vertex]   = new Color4f();
            vertex++; 
        }

        Vector3d p = new Vector3d(); 
        double latStart=0.00;  
        // With sin(a) = 0.9, latOfs runs from a at the first ring to pi/2 at the last; subtracting
        // 0.9 from y before normalising puts the first ring on the horizon (y = 0) and collapses
        // the last ring to the zenith (0, 0.1, 0) normalised to (0, 1, 0).
        double a = Math.asin(0.9f);
        for (int latStep = 0; latStep < nLatSteps; latStep++) {
            double latOfs = a + (Math.PI / 2.0 - a) * latStep / (nLatSteps - 1.0f);
            double y = Math.sin(latOfs); 
            double r = Math.cos(latOfs); 
            for (int facet = 0; facet < nFacets; facet++) {
                // latStart is 0, so longitude steps are 2*pi/30; the float cast keeps the division
                // from truncating to 0.
                double longOfs = 2 * Math.PI * (facet / (float)(nFacets-latStart));
                double x = r * Math.cos(longOfs); 
                double z = r * Math.sin(longOfs); 
                p.set(x, y -Math.sin(a), z); 
                p.normalize(); 
                coords[vertex] = new Point3f(p);
                coords[vertex].scale(radius); 
                // The placeholder colour is overwritten by update before the first frame.
                colors[vertex]   = new Color4f(0.0f, 1.0f, 0.0f, 1.0f); 
                vertex++; 
            }
        }

        int n = 0; 

        // 30 quads per band times 12 bands times 6 indices gives 2160 indices.
        int[] indices = new int[((nFacets - (int)latStart))*(nLatSteps)*6]; 

        // Band lat joins ring lat to ring lat + 1; band 0 joins the collapsed bottom point to the
        // horizon ring, and the highest index used is 12 * 30 + 29 = 389, the last vertex.
        for (int lat = 0; lat < nLatSteps; lat++) {
            for (int lon = 0; lon < (nFacets-(int)latStart); lon++) {
                indices[n++] = (lat+0) * nFacets + lon+(int)latStart; 
                // The modulo wraps facet 29 back to facet 0 to close each ring.
                indices[n++] = (lat+0) * nFacets +((lon+1)%nFacets); 
                indices[n++] = (lat+1) * nFacets +((lon+1)%nFacets); 

                indices[n++] = (lat+1) * nFacets +((lon+1)%nFacets);

                indices[n++] = (lat+1) * nFacets + lon+(int)latStart; 
                indices[n++] = (lat+0) * nFacets + lon+(int)latStart; 
            }
        }

        // Coordinates and RGBA colours, indexed by coordinate indices only
        quadArray = new IndexedTriangleArray(coords.length, IndexedTriangleArray.COORDINATES | IndexedTriangleArray.COLOR_4 | IndexedTriangleArray.USE_COORD_INDEX_ONLY, indices.length); 
        quadArray.setCoordinateIndices(0, indices); 
        quadArray.setCoordinates(0, coords); 
        quadArray.setColors(0, colors); 
        // Required because update rewrites the colours after the mesh may already be live.
        quadArray.setCapability(IndexedTriangleArray.ALLOW_COLOR_WRITE); 



        Appearance appearance = new Appearance(); 
        // Without a material the vertex colours are shown unlit.
        appearance.setMaterial(null); 

        // Culling is off so the triangles are visible from inside the dome, whatever their
        // winding.
        appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, 
                PolygonAttributes.CULL_NONE, 0.0f)); 
        Shape3D shape = new Shape3D(quadArray,appearance); 

        BranchGroup bg = new BranchGroup(); 
        bg.addChild(shape); 

        Background background = new Background(bg); 
        // Infinite application bounds keep the background active wherever the viewer is.
        background.setApplicationBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY)); 
        addChild(background); 


        // Colour, on/off state and direction capabilities match what update and setSunEnabled
        // change later.
        sunLight = new DirectionalLight();
        sunLight.setEnable(false);
        sunLight.setCapability(DirectionalLight.ALLOW_COLOR_WRITE);
        sunLight.setCapability(DirectionalLight.ALLOW_STATE_WRITE);
        sunLight.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE); 
        sunLight.setInfluencingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
        addChild(sunLight); 

        // These defaults must be set before the first update, which reads them through SkyLight;
        // setSunEnabled needs sunLight already created.
        setTurbidity(2.5f); 
        setSunEnabled(true); 
        setExposureTypeLinear(true); 
        setExposureValue(18.0f); 
        setOvercastFactor(0); 
        setGammaCorrection(2.5f); 

        update(); 


        // Created last, so setUpdateTime can only be called once construction has finished.
        updateBehavior = new UpdateBehavior(); 
        addChild(updateBehavior); 
    } // constructor SkyDome()


    /**
     * Changes made by the setters below become visible only when this runs, either from the
     * behaviour or an explicit call.
     */
    public void update() {
        Vector3f sunPos = getSunPosition(); 
        skyLight.setSunPosition(sunPos); 

        Color4f sunColor = new Color4f(); 
        skyLight.calculateColor(sunPos, sunColor); 
        sunLight.setColor(new Color3f(sunColor.x, sunColor.y, sunColor.z)); 
        // The light's direction points from the sun toward the scene, so the sun position is
        // negated.
        sunPos.scale(-1); 
        sunLight.setDirection(sunPos); 

        Vector3f v = new Vector3f(); 

        // Each vertex is coloured by its unit direction from the dome centre; colours are filled
        // in place and then written back in one call.
        for (int c = 0; c < coords.length; c++) {
            v.set(coords[c]);
            v.normalize(); 
            skyLight.calculateColor(v, colors[c]); 
        }

        quadArray.setColors(0, colors); 
    } // method update()


    public void setTimeOfDay(float timeOfDay) {this.timeOfDay = timeOfDay;} 
    public float getTimeOfDay(){return timeOfDay;} 


    public void setDay(float day) {julianDay = day;} 
    public float getDay() {return julianDay;} 


    public void setLatitude(float latitude) {this.latitude = latitude;} 
    public float getLatitude() {return latitude;} 


    public void setLongitude(float longitude) {this.longitude = longitude;} 
    public float getLongitude(){ return longitude;} 


    public void setStandardMeridian(float meridian){stdMeridian = meridian;} 
    public float getStandardMeridian() {return stdMeridian;} 


    public void setTurbidity(float turbidity) {skyLight.setTurbidity(turbidity);} 
    public float getTurbidity() {return skyLight.getTurbidity();} 


    public void setExposureTypeLinear(boolean exposureTypeLinear) {skyLight.setExposureTypeLinear(exposureTypeLinear);} 
    public boolean isExposureTypeLinear() {return skyLight.isExposureTypeLinear();} 


    public void setExposureValue(float kcd) {skyLight.setExposureValue(kcd);} 
    public float getExposureValue() {return skyLight.getExposureValue();} 


    public void setOvercastFactor(float overcastFactor)  {skyLight.setOvercastFactor(overcastFactor);} 
    public float getOvercastFactor() {return skyLight.getOvercastFactor();} 


    public void setGammaCorrection(float gammaCorrection) {skyLight.setGammaCorrection(gammaCorrection);} 
    public float getGammaCorrection() {return skyLight.getGammaCorrection();} 
        
    public void setUpdateTime(float updateTime) { 
        this.updateTime = updateTime; 
        // A value of zero or below disables the automatic behaviour entirely.
        updateBehavior.setEnable(this.updateTime > 0); 
    } 
    public float getUpdateTime() {return updateTime;} 
        
    public void setTimeWarp(float timeWarp){this.timeWarp = timeWarp;} 
    public float getTimeWarp(){return timeWarp;} 


    public void setSunEnabled(boolean b) {sunLight.setEnable(b);} 
    public boolean isSunEnabled() {return sunLight.getEnable();} 
         
    public Vector3f getSunPosition() {
        // A fresh vector each call, so update may scale it without altering any stored state.
        Vector3f result = new Vector3f();

        SunPosition.getSunPosition(julianDay, timeOfDay, latitude, longitude, stdMeridian, result); 
        return result; 
    } // method getSunPosition()

    /**
     * Advances the sky clock from real time; it runs every frame but only updates once updateTime
     * has passed.
     */
    class UpdateBehavior extends Behavior {

        WakeupOnElapsedFrames criterion; 
        long prevUpdateTime= 0; 

        public UpdateBehavior(){
            setSchedulingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
        }

        @Override
        public void initialize(){
            // Zero elapsed frames means a wake-up on every frame.
            criterion = new WakeupOnElapsedFrames(0); 
            wakeupOn(criterion); 
        }
        @Override
        public void processStimulus(Iterator<WakeupCriterion> iterator){
            long time = System.currentTimeMillis(); 

            long deltaTime = time - prevUpdateTime; 
            // The first call sees prevUpdateTime = 0, and any pause over 60 seconds counts as
            // zero, so the clock does not jump.
            if (deltaTime > 60000) {
                prevUpdateTime = time; deltaTime = 0; 
            }
            if (deltaTime > updateTime * 1000) {

                prevUpdateTime = time; 
                float newTimeOfDay = getTimeOfDay(); 
                // Example: 100 ms elapsed with timeWarp 15000 adds 0.1 * 15000 / 36000 = about
                // 0.042 hours.
                newTimeOfDay += deltaTime / 1000.0f * timeWarp / (60.0f * 60.0f * 10.f);

                setTimeOfDay(newTimeOfDay); 
                update();
            } // if delta > time...
            // Wake-up conditions fire once, so the criterion must be re-armed or the behaviour
            // stops.
            wakeupOn(criterion); 
        } // method processStimulus()
    } // inner class UpdateBehavior
}
