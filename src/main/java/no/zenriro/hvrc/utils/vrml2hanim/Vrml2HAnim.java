package no.zenriro.hvrc.utils.vrml2hanim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.jogamp.java3d.Transform3D;

/**
 * Converts a VRML scenegraph into a H-Anim with only interpolators
 * and routes left.
 *
 */
public class Vrml2HAnim {
	
	
	/** 
	 * The types of interpolators that are parsed and checked if valid or not. 
	 */
	private static final String[] nodeTypes = new String[]{"PositionInterpolator", "OrientationInterpolator"};
	/**
	 * These arrays are indexed in parallel with nodeTypes: index 0 is position and index 1 is
	 * orientation. fixName relies on this.
	 */
	private static final String[] shortNodeTypes = new String[]{"PosInterp", "RotInterp"};	
	private static final String[] wrongNodeTypes = new String[]{"-POS-INTERP", "-ROT-INTERP"};
	
	/**
	 * All the possible nodes that can should be represented with interpolators 
	 * and routes. 
	 */
	public static final String[] hanimNodes = new String[] {
		// Joints start here
		"HumanoidRoot",
		"sacroiliac",
		"l_hip",
		"l_knee",
		"l_ankle",
		"l_subtalar",
		"l_midtarsal",
		"l_metatarsal",
		"r_hip",
		"r_knee",
		"r_ankle",
		"r_subtalar", 
		"r_midtarsal",
		"r_metatarsal",
		"vl5",
		"vl4",
		"vl3",
		"vl2",
		"vl1",
		"vt12",
		"vt11",
		"vt10",
		"vt9", 
		"vt8",
		"vt7",
		"vt6",
		"vt5",
		"vt4",
		"vt3",
		"vt2",
		"vt1",
		"vc7",
		"vc6",
		"vc5", 
		"vc4",
		"vc3",
		"vc2",
		"vc1",
		"skullbase",
		"l_eyeball_joint", 
		"r_eyeball_joint", 
		"l_sternoclavicular", 
		"l_acromioclavicular", 
		"l_shoulder", 
		"l_elbow", 
		"l_wrist",
		"l_thumb1",
		"l_thumb2",
		"l_thumb3", 
		"l_index0",
		"l_index1",
		"l_index2",
		"l_index3",
		"l_middle0",
		"l_middle1", 
		"l_middle2",
		"l_middle3",
		"l_ring0",
		"l_ring1",
		"l_ring2",
		"l_ring3",
		"l_pinky0",
		"l_pinky1",
		"l_pinky2",
		"l_pinky3", 
		"r_sternoclavicular", 
		"r_acromioclavicular", 
		"r_shoulder", 
		"r_elbow", 
		"r_wrist",
		"r_thumb1",
		"r_thumb2",
		"r_thumb3", 
		"r_index0",
		"r_index1",
		"r_index2",
		"r_index3",
		"r_middle0",
		"r_middle1", 
		"r_middle2",
		"r_middle3",
		"r_ring0",
		"r_ring1",
		"r_ring2",
		"r_ring3",
		"r_pinky0", "r_pinky1", "r_pinky2", "r_pinky3", // Joints stop here
	};
	

	/**
	 * Rotation of 90 degrees around the x axis, from Max3D to Java3D coordinates.
	 */

	private static Transform3D fromMaxT3D = new Transform3D();
		
	static {
		fromMaxT3D.rotX(Math.PI/2.);
	}

	
	/** Animation name derived from the input file name */
	private String animationName = "";
	
	/** 
	 * Contains the aliases that have been 
	 * used to rename the position and orientation interplolators
	 */
	private Map<String,String> aliases = new HashMap<String,String>();
	
	
	/**
	 * Convenience method for calling the constructor
	 * 
	 * @param filenameIn the VRML scenegraph to rewrite into H-Anim
	 * @param filenameOut filename of the H-Anim result
	 */
        public static void convert( String filenameIn, String filenameOut ) {
            // All the work happens in the constructor; the instance is discarded.
            new Vrml2HAnim(filenameIn, filenameOut);
        }
	
	/**
	 * Constructor. 
	 */
	private Vrml2HAnim( String filenameIn, String filenameOut ) {
		PrintWriter out = null;

		// Order matters: extracting the interpolators fills aliases, which extractRoutes then
		// reads. If reading fails, contents is null and no output is written.
		try {
			
			// Check which name shall be the animation name
			animationName = getAnimationNameFromFile(filenameIn);
			
			// Read file
			String contents = readFile( filenameIn );
			if( contents == null ) return;
						
			// Extract the position and orientation interpolators
			ArrayList<String> nodes = extractPositionAndOrientationNodes( contents );
			
			// Extract time sensor node
			String timeSensorNode = extractNodeAt(contents, contents.indexOf("TimeSensor"));
			
			// Fix time sensor (newlines and spacing)
			timeSensorNode = VrmlBeatifier.beatifyTimeSensorNode(timeSensorNode);
			
			// Extract routes
			String routes = extractRoutes( contents );
			
			// Concatenate interpolator nodes and routes and print		
			StringBuilder vrml = new StringBuilder();
			// No newlines are added between the pieces; beautify breaks lines at the brackets.
			vrml.append("DEF ").append(animationName).append("_Animation Group { children [");
			for( String node : nodes ) {
				vrml.append(node);
			}
			// The value is null when no TimeSensor was found, because indexOf gives -1 and
			// lastIndexOf("DEF", -1) also gives -1.
			if( timeSensorNode != null ) vrml.append(timeSensorNode);
			vrml.append("]}");
			vrml.append(routes);
			
			// Beautiful!
			String vrmlBeautified = VrmlBeatifier.beautify(vrml.toString());
			
			// A FileNotFoundException from here is an IOException and is caught below.
			out = new PrintWriter(filenameOut); 	
			out.println(vrmlBeautified);			
			out.flush();
		} catch( IOException e ) {
			e.printStackTrace();
		} finally {
			if( out != null ) {
				try {
					out.close();
				} catch( Exception e ) {
					System.err.println("Failed to close writer " + out)			;	
				}
			}
		}
	}
	
	/**
	 * Read the contents of the file to a string.
	 * Newlines are left in the text. Comments are removed.
	 * 
	 * @param filename a vrml scene graph file
	 * @return the scene graph as string
	 */
	private String readFile( String filename ) {
		FileInputStream file = null;
		try {
			file = new FileInputStream ( filename );
			BufferedReader br = new BufferedReader( new InputStreamReader(file) );
			
			// This is only a capacity hint; the extra 100 is slack for the leading spaces added
			// per line.
			StringBuffer sb = new StringBuffer((int)new File(filename).length() + 100);
			String l = null;			
			// Read the file line by line
			while( (l=br.readLine()) != null ) {
				// Remove comments:
				if( l.contains("#") ) {
					// Everything after the first '#' is dropped, including a '#' inside a quoted
					// string.
					l = l.substring( 0, l.indexOf("#") );
				}
				// Don't append empty lines
				if( !l.trim().equals("") )
					sb.append(" ").append(l.trim()).append("\n");				
			}
			
			return sb.toString();
		} catch( IOException e ) {
			e.printStackTrace();
		} finally {
			if( file != null ) {
				try {
					file.close();
				} catch( IOException ex ) {
					System.err.println("Failed to close file " + file);
				}
			}
		}		
		
		// A read failure gives null.
		return null;
	}

	
	/**
	 * Extract the position and orientation interpolators
	 * 
	 * @param contents the body of the vrml file
	 * @return the renamed position and orientation interpolator nodes
	 */
	private ArrayList<String> extractPositionAndOrientationNodes( String contents ) {
		ArrayList<String> nodes = new ArrayList<String>();
		
		int posIdx = 0;
		while( true ) { 
			posIdx = indexOf( contents, posIdx, nodeTypes );
			if( posIdx == -1 ) break;
			
			String node = extractNodeAt(contents, posIdx);
			
			node = fixInterpolatorNode(node);
		
			// If the node is null the node was invalid 
			if( node != null )
				nodes.add( node );
			
			// Continue searching after the current match
			posIdx++;
		}
		
		return nodes;
	}
	
	
	
	/**
	 * File name without path and extension, with spaces replaced by underscores.
	 */
	public static String getAnimationNameFromFile( String filename ) {
		String out = new File(filename).getName();
		// The name is cut at the first dot: "Kneeling Still.v2.wrl" gives "Kneeling_Still".
		int i = out.indexOf(".");
		if( i != -1 ) out = out.substring(0, i);
		return out.replaceAll(" ", "_");
	}

	
	
	/**
	 * Find the first index of any String in the passed array.
	 * 
	 * @param contents contents to match
	 * @param fromIndex starting index where to look for the strings
	 * @param strings strings to look for
	 * @return smallest index found or -1 if contents does not contain any of the strings
	 */
        public static int indexOf( String contents, int fromIndex, String... strings ) {
            int idx = -1;
            for( String string : strings ) {
                int tmpIdx = contents.indexOf( string, fromIndex );				
                // The first string's result is taken even when it is -1; later strings replace it
                // only when found and smaller. For example, "{" and "[" in "a[b{" give 1.
                if( idx == -1 || (tmpIdx != -1 && tmpIdx < idx) ) {
                    idx = tmpIdx;
                }
            }
            return idx;
	}
	
	
	/**
	 * Try to extract a VRML node from the contents.
	 * 
	 * This might result in extracting a node that is wrong.
	 * We take the DEF closest before an index where a type is found
	 * and is then extracting until a }-bracket is found.
	 * But if the there is something like this {} before 
	 * the node, it won't work... 
	 * 
	 * @param contents the body of the vrml file
	 * @param posIdx index of the node type
	 * @return the node extracted, otherwise null if nothing was recognized
	 */
	private String extractNodeAt( String contents, int posIdx ) {
		// Extract a node
		int startIdx = contents.lastIndexOf("DEF", posIdx);
		
		// The first '}' after the type ends the node, so a nested brace cuts the node short. A
		// node without DEF takes the DEF of the node before it.
		int endIdx = contents.indexOf("}", posIdx);
		
		if( startIdx != -1 && endIdx != -1 ) {
			return contents.substring(startIdx, endIdx+1);
		}
		
		// Something not valid was found
		return null;
	}
	
	
	/**
	 * Extract ROUTE statements and change aliases if present.
	 * 
	 * @param contents the contents of the vrml file
	 * @return a string containing teh correctly renamed ROUTE statements
	 */
	private String extractRoutes( String contents ) {
		
		StringBuilder sb = new StringBuilder();
		
		// Use string tokenizers and go through nodes:
		StringTokenizer tk = new StringTokenizer(contents);
		
		while( tk.hasMoreTokens() ) {
			String token = tk.nextToken();
			
			// A ROUTE is read as exactly four tokens; a file ending early makes nextToken throw
			// NoSuchElementException.
			if( token.equals("ROUTE") ) {
				sb.append(token).append(" ");
				String from = tk.nextToken(); // router.fraction_changed	
				sb.append(useAlias(from)).append(" ");	
				String dot = tk.nextToken(); // TO				
				sb.append(dot).append(" ");
				String to = tk.nextToken();
				// Only names registered by fixInterpolatorNode are replaced; other node names pass
				// through unchanged.
				sb.append(useAlias(to)).append("\n");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Replace the node name before the first dot by its alias, if one exists.
	 * 
	 * @param str a node name, optionally followed by a dot and a field name
	 * @return the node name (aliased if possible) and the field name
	 */
	private String useAlias( String str ) {
		// Anything after the second dot is dropped: "a.b.c" gives "a.b".
		String[] vals = str.split("\\.");
		
		if( aliases.containsKey( vals[0] ) ) {
			vals[0] = aliases.get(vals[0]);
		}
		
		if( vals.length > 1 ) {			
			return vals[0] +"."+vals[1];
		} else {
			return vals[0];
		}
	}
	
	
	/**
	 * Rename the interpolator to its H-Anim joint name followed by
	 * the short interpolator type and the animation name.
	 * The old name is registered as an alias for the route statements.
	 * 
	 * @return the node with the name corrected
	 *   or null if the name could not be corrected
	 */
	private String fixInterpolatorNode( String node ) {
		StringTokenizer tk = new StringTokenizer(node);
		
		// Take away the word DEF
		tk.nextToken();
		
		// Name
		String name = tk.nextToken();
		
		// new name
		String newName = null;
		
		// Type
		String type = tk.nextToken();
		
		newName = fixName(name, type);
		if( newName == null ) return null;
		// For example, "L_Knee-ROT-INTERP" with animation "walk" becomes "l_kneeRotInterp_walk".
		newName = newName + "_" + animationName;
		
		// Make alias for the name and use it when representing the route statements
		aliases.put(name, newName);
		
		// The body from the first '{' is kept unchanged.
		return "DEF "+newName+" "+type+ " " + node.substring(node.indexOf("{"));
	}
	
	
	private String fixName( String name, String type ) {
		String out = null;
		
		// Position suffixes are tried before rotation suffixes, and for each type the long suffix
		// is tried before the short one; the first hit wins. The type argument only appears in the
		// warning.
		int nodeTypeIdx = -1;
		String nodePart = "";

		// Check for errornous type
		for( int i = 0; i < wrongNodeTypes.length; ++i ) {						
			// Check for a wrong name (-POS-INTERP or -ROT-INTERP)
			nodeTypeIdx = name.lastIndexOf(wrongNodeTypes[i]);
			
			// Check for a shortname (PosInterp or RotInterp)
			if( nodeTypeIdx == -1 )
				nodeTypeIdx = name.lastIndexOf(shortNodeTypes[i]);
			
			// Something to fix
			if( nodeTypeIdx != -1 ) {
				
				// The part of the name, which refers to a node in the scene graph
				nodePart = name.substring( 0, nodeTypeIdx );
				
				// Check if this node has a humanoid name
				for( String n : hanimNodes ) {
					// The first case-insensitive prefix match in list order wins, so "vt12" must
					// stay listed before "vt1". An unmatched prefix keeps its own case.
					if( nodePart.toLowerCase().startsWith(n.toLowerCase()) ) {
						// This is a humanoid node
						nodePart = n;
						break;
					}
				}
								
				// The correct name
				out = nodePart + shortNodeTypes[i];
				break;
			}
		}
		
		if( out == null ) {
			System.out.println("Warning: Type of ame does not match given type! " +
					"name="+name+" type="+type);
		}
		
		return out;
	}

	
	

	public static void main( String[] args ) {
		convert("C:\\Users\\user\\Documents\\3dsMax\\export\\KneelingStill.WRL", 
				"C:\\Users\\user\\Documents\\3dsMax\\export\\KneelingStill_anim.WRL");
	}
}
