package no.zenriro.hvrc.utils.vrml2hanim;

import java.awt.HeadlessException;
import java.awt.TextArea;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.vecmath.AxisAngle4f;

/**
 * Converts the pose stored in a scene graph file to H-Anim with vrml interpolators.
 *
 */
public class Pose2HAnim {

    private String animationName = "anim";
    private StringBuilder nodeStr = new StringBuilder();
    private StringBuilder routeStr = new StringBuilder();
        
    /** The result H-Anim with interpolators */
    public String result = "";
	
	
    /**
     * main
     *
     * @param args input file and output file; without both a file chooser is shown
     */
    public static void main(String[] args) {
        // The finally block always runs System.exit(0), after a failure too, so the exit status is
        // 0 either way; it also ends the threads the file chooser leaves running.
        try {  
            if (args.length > 1) {
                String pose2hanim = new Pose2HAnim(args[0]).result;

                PrintStream ps = new PrintStream( new File(args[1]));
                ps.print(pose2hanim);
                ps.close();
            } else {
                JFileChooser fc = new JFileChooser();
                if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    String pose2hanim = new Pose2HAnim(fc.getSelectedFile().getAbsolutePath()).result;
                    System.out.println(pose2hanim);
                    JOptionPane.showMessageDialog(null, new TextArea(pose2hanim));
                }
            }
        } catch( FileNotFoundException e ) {
            e.printStackTrace();
        } catch( HeadlessException e ) {
            e.printStackTrace();
        } finally {
            System.exit(0);
        }
    }
	
    /**
     * Constructor.
     *
     * @param fileName file containing a scene graph
     */
    private Pose2HAnim( String fileName ) {
    	
        Scene scene = SGUtils.loadFile(fileName);

        // Generate animation name from filename.
        animationName = Vrml2HAnim.getAnimationNameFromFile(fileName);

        // Set two first lines starting the animation.
        nodeStr.append("DEF ").append(animationName).append("_Animation Group {\n");
        nodeStr.append("   children [\n");

        // Iterate through all joints and nodes availble in file and append as appropriate.
        Hashtable namedObjects = scene.getNamedObjects();
        Object key;
        // Hashtable iteration order is unspecified, so interpolators and routes come out in hash
        // order, not in the order of the file.
        for( Iterator i = namedObjects.keySet().iterator(); i.hasNext(); ) {
            key = i.next();
            String hanimNodeString = (String)key;
            if( !(namedObjects.get(key) instanceof TransformGroup) ) continue;
            
            // A name is checked against every entry and only the longest matching joint name is
            // used, so one name yields at most one interpolator.
            for( String nodeToProcess : Vrml2HAnim.hanimNodes ) {
                if( hanimNodeString.startsWith(nodeToProcess) && !hasLongerMatch(hanimNodeString, nodeToProcess) ) {
                    // Named objects that are not TransformGroups were skipped above.
                    Mat4 jointRot = SGUtils.getTransform((TransformGroup)namedObjects.get(key));
                    
                    // Consider null rotations as not being present.
                    if( jointRot.getEulerDeg().epsilonEquals(new Vec3(), 0.0001f) ) continue;
                    
                    // Joints whose three Euler angles are all within 0.0001 degrees of zero get no
                    // interpolator and no route.
                    printOrientationInterpolator(jointRot, nodeToProcess);
                }
            }
            
            // Add position information for HumanoidRoot.
            if( hanimNodeString.startsWith("HumanoidRoot") ) {
                Mat4 rootPos = SGUtils.getTransform((TransformGroup)namedObjects.get(key));
                
                // Get translation.
                Vec3 transxyz = rootPos.getTranslation();
            
                printPositionInterpolator(transxyz, "HumanoidRoot");
            }
        }
        
        // Postamble.
        nodeStr.append("      DEF ").append(getTimerName()).append(" TimeSensor { loop true cycleInterval 1.0 }\n");
        nodeStr.append("   ]\n}\n");
        // Routes follow the Group because a ROUTE may only name nodes DEFed before it.
        result = "" + nodeStr + routeStr;
    }
	
    private static boolean hasLongerMatch( String name, String node ) {
        for( String other : Vrml2HAnim.hanimNodes ) {
            if( other.length() > node.length() && name.startsWith(other) ) return true;
        }
        return false;
    }

    private String getTimerName() {
        // For example, animation "walk" gives "walk-TIMER".
        return animationName + "-TIMER";
    }
	
	
    private void printOrientationInterpolator( Mat4 joint, String nodeToProcess ) {
        // For example, "l_knee" and "walk" give "l_kneeRotInterp_walk".
        String interpolatorName = nodeToProcess + "RotInterp_" + animationName;
        nodeStr.append("      DEF ").append(interpolatorName).append(" OrientationInterpolator { key [ 0 1 ] keyValue [");
        
        AxisAngle4f orientation = new AxisAngle4f();
        // VRML orientations are axis x y z followed by the angle in radians.
        orientation.set(joint.getQuat4f());
        
        // Time=0 : Joint rotated.
        nodeStr.append("").append(orientation.x).append(" ").append(orientation.y).append(" ").append(orientation.z).append(" ").append(orientation.angle).append(", ");
        // Time=1 : Same rotation, so the pose is held.
        nodeStr.append("").append(orientation.x).append(" ").append(orientation.y).append(" ").append(orientation.z).append(" ").append(orientation.angle);
        // Set postamble.
        nodeStr.append("] } \n");

        // Set routes.
        routeStr.append("ROUTE ").append(getTimerName()).append(".fraction_changed TO ").append(interpolatorName).append(".set_fraction\n");
        // The route targets the matched H-Anim joint name, not the full scene name, so the target
        // file must DEF its joints with exactly these names.
        routeStr.append("ROUTE ").append(interpolatorName).append(".value_changed TO ").append(nodeToProcess).append(".set_rotation\n");
    }

    private void printPositionInterpolator( Vec3 vec, String nodeToProcess ) {
        String interpolatorName = nodeToProcess + "PosInterp_" + animationName;
        nodeStr.append("      DEF ").append(interpolatorName).append(" PositionInterpolator { key [ 0 1 ] keyValue [");
        // Time=0 : Joint translated.
        nodeStr.append("").append(vec.x).append(" ").append(vec.y).append(" ").append(vec.z).append(", ");
        // Time=1 : Same translation, so the position is held.
        nodeStr.append("").append(vec.x).append(" ").append(vec.y).append(" ").append(vec.z);
        // Set postamble.
        nodeStr.append("] } \n");

        // Set routes.
        routeStr.append("ROUTE ").append(getTimerName()).append(".fraction_changed TO ").append(interpolatorName).append(".set_fraction\n");
        routeStr.append("ROUTE ").append(interpolatorName).append(".value_changed TO ").append(nodeToProcess).append(".set_translation\n");
    }
}
