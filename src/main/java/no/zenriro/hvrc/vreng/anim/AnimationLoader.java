package no.zenriro.hvrc.vreng.anim;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Loader for VRML encoded animation data.
 */
public class AnimationLoader {
  /**
   * Every Block's start and end are indices into this list, so blocks are only meaningful for the
   * load that built them.
   */
  List<String> tokens;
  Map<String, TimeSensor> namedTimeSensors;

  /**
   * Loads animation data from the classpath.
   */
  public List<JointInterpolator> load(String resourcePath) {
    InputStream stream = getClass().getResourceAsStream(resourcePath);
    return load(stream);
  }

  /**
   * Loads animation data from VRML97 formatted input stream.
   *  
   * @param inputStream  the input stream to load from 
   */
  public List<JointInterpolator> load(InputStream inputStream) {
    // Reset on each call; results of an earlier load are not kept.
    tokens = new ArrayList<String>();
    namedTimeSensors = new HashMap<String, TimeSensor>();
    List<JointInterpolator> interpolators = new ArrayList<JointInterpolator>();
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      // Depth-first walk over every block; parseInterpolators ignores blocks whose first child is
      // not a children array.
      Stack<Block> stack = new Stack<Block>();
      stack.push(tokenize(reader));
      while (stack.size() > 0) {
        Block block = stack.pop();
        interpolators.addAll(parseInterpolators(block));
        for (Block child : block) {
          stack.push(child);
        }
      }
      List<Route> routes = parseRoutes();
      if (routes.size() == 0) { // No routes exist in some older BioVision files -> guess joint name
        for (JointInterpolator interpolator : interpolators) {
          interpolator.jointName = fixInterpolatorName(interpolator.name);
        }
      } else {
        Map<String, JointInterpolator> interpolatorMap = new HashMap<String, JointInterpolator>();
        for (JointInterpolator interpolator : interpolators) {
          interpolatorMap.put(interpolator.name, interpolator);
        }
        for (Route route : routes) {
          // Map interpolator -> joint name
          JointInterpolator interpolator = interpolatorMap.get(route.from);
          // Only a route leaving an interpolator through value_changed names its joint, taken from
          // the route target.
          if (interpolator != null && "value_changed".equalsIgnoreCase(route.fromField)) {
            interpolator.jointName = route.to;
          }
          // Map interpolator -> time sensor
          TimeSensor sensor = namedTimeSensors.get(route.from);
          JointInterpolator receiverInterpolator = interpolatorMap.get(route.to);
          if (sensor != null && receiverInterpolator != null) {
            receiverInterpolator.timeSensor = sensor;
            receiverInterpolator.animationName = sensor.name;
          }
        }
        //  TODO Joints should be grouped into Animations data structures
      }
    } catch (Exception e) {
      // On failure, the interpolators parsed so far are still returned.
      e.printStackTrace();
    }
    return interpolators;
  }

  /**
   * Splits the input stream into separate tokens and creates blocks (e.g. braces) tree.
   */
  private Block tokenize(BufferedReader reader) throws Exception {
    String line = null;
    while ((line = reader.readLine()) != null) {
      // Everything from "#" to the end of the line is dropped.
      int commentIndex = line.indexOf("#");
      if (commentIndex != -1) {
        line = line.substring(0, commentIndex);
      }
      // Commas and whitespace separate tokens, and braces and brackets become tokens of their own:
      // "key[0,0.5]" gives "key", "[", "0", "0.5", "]".
      for (String token : line.split("[,\\s]")) {
        StringTokenizer st = new StringTokenizer(token, "{[]}", true);
        while (st.hasMoreElements()) {
          tokens.add(st.nextToken());
        }
      }
    }
    return createBlocks();
  }

  /**
   * Creates a tree representation among curly braces in all input. The root node represents the whole file.
   */
  private Block createBlocks() {
    // Braces and brackets nest alike; each block records the token indices of its opener and
    // closer.
    Stack<Block> stack = new Stack<Block>();
    stack.push(new Block());
    for (int i = 0; i < tokens.size(); ++i) {
      if (tokens.get(i).equals("{") || tokens.get(i).equals("[")) {
        Block child = new Block();
        child.start = i;
        stack.push(child);
      } else if (tokens.get(i).equals("}") || tokens.get(i).equals("]")) {
        Block child = stack.pop();
        child.end = i;
        if (stack.size() > 0) {
          Block parent = stack.peek();
          parent.children.add(child);
        }
      }
    }
    // With balanced input only the root is left; it spans the whole token list.
    Block root = stack.pop();
    root.end = tokens.size();
    return root;
  }

  /**
   * Parses out routes in such formats:
   * <ul>
   * <li>BioVision: ROUTE interpolator.value_changed TO joint.SFRotation</li>
   * <li>Maya: ROUTE interpolator.SFRotation TO joint.SFRotation</li>
   * </ul>
   */
  private List<Route> parseRoutes() {
    List<Route> routes = new ArrayList<Route>();
    // The array access is ok since there's never any children-array in ROUTE statements so we
    // can keep it simple and just check for certain tokens.
    for (int i = 0; i < tokens.size() - 3; i++) {
      if ("ROUTE".equalsIgnoreCase(tokens.get(i)) && "TO".equalsIgnoreCase(tokens.get(i + 2))) {
        try {
          Route route = new Route();
          // Both ends must have the form "node.field"; a token without a dot throws, and that
          // route is skipped.
          String[] fromTokens = tokens.get(i + 1).split("\\.");
          String[] thisTokens = tokens.get(i + 3).split("\\.");
          route.from = fromTokens[0];
          route.fromField = fromTokens[1];
          route.to = thisTokens[0];
          route.toField = thisTokens[1];
          routes.add(route);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return routes;
  }

  /**
   * Parses out interpolators and other animation nodes from a file.
   * This implementation assumes that all interpolators of one file belong to one animation.
   *
   * @param root  the node to parse for interpolators (and TimeSensor)
   * @return all parsed interpolators
   */
  private List<JointInterpolator> parseInterpolators(Block root) {
    List<JointInterpolator> interpolators = new ArrayList<JointInterpolator>();
    // A default TimeSensor is used when the block declares none.
    TimeSensor timeSensor = new TimeSensor();
    String animationName = root.getName();
    // For example "Walk_Animation" becomes "Walk".
    if (animationName != null && animationName.endsWith("_Animation")) {
      int idx = animationName.length() - "_Animation".length(); // remove trailing "_Animation" in Maya files
      animationName = animationName.substring(0, idx);
    }
    // Only the first child is searched, and only when it is a "children [ ... ]" array.
    if (root.children.size() > 0 && root.children.get(0).isChildrenNode()) {
      for (Block block : root.children.get(0)) {
        // If several TimeSensors are declared, the last one wins.
        if (block.isTimeSensor()) {
          timeSensor = parseTimeSensor(block);
        } else if (block.isOrientationInterpolator() || block.isPositionInterpolator()) {
          JointInterpolator interp = parseInterpolator(block);
          if (interp.isValid()) {
            interp.animationName = animationName;
            interpolators.add(interp);
          }
        }
      }
    }
    for (JointInterpolator interp : interpolators) { // associate all interpolators of one file with one TimeSensor
      interp.timeSensor = timeSensor;
    }
    return interpolators;
  }

  private TimeSensor parseTimeSensor(Block block) {
    TimeSensor timeSensor = new TimeSensor();
    timeSensor.name = block.getName();
    // Tokens inside the braces are read as name/value pairs; stopping at end - 2 keeps i + 1
    // before the closing brace.
    for (int i = block.start + 1; i <= block.end - 2; i++) {
      String var = tokens.get(i);
      String val = tokens.get(i + 1);
      if ("cycleInterval".equalsIgnoreCase(var)) {
        timeSensor.cycleInterval = Float.parseFloat(val);
      } else if ("startTime".equalsIgnoreCase(var)) {
        timeSensor.startTime = Float.parseFloat(val);
      } else if ("stopTime".equalsIgnoreCase(var)) {
        timeSensor.stopTime = Float.parseFloat(val);
      } else if ("loop".equalsIgnoreCase(var)) {
        timeSensor.loop = Boolean.parseBoolean(val);
      } else if ("enabled".equalsIgnoreCase(var)) {
        timeSensor.enabled = Boolean.parseBoolean(val);
      }
    }
    // Registered by DEF name so routes can find it; a repeated name replaces the earlier sensor.
    namedTimeSensors.put(timeSensor.name, timeSensor);
    return timeSensor;
  }

  private JointInterpolator parseInterpolator(Block root) {
    // Anything not an orientation interpolator becomes a position interpolator, so callers pass
    // only these two types.
    JointInterpolator interpolator = root.isOrientationInterpolator() ? new OrientationInterpolator()
        : new PositionInterpolator();
    interpolator.name = root.getName();
    // key and keyValue are direct child arrays; a repeated one replaces the earlier array.
    for (Block block : root) {
      if (block.isKey()) {
        interpolator.key = block.parseFloats();
      } else if (block.isKeyValue()) {
        interpolator.keyValue = block.parseFloats();
      }
    }
    return interpolator;
  }

  /**
   * Tries to guess the joint name based on the interpolator name (used for backward compatability with
   * old BioVision files which don't contain route statements).
   */
  private String fixInterpolatorName(String interpolatorName) {
    // The first matching marker wins, so "LeftArm-ROT-INTERP" gives "LeftArm".
    String[] markers = { "-POS-INTERP", "-ROT-INTERP", "RotInterp_", "PosInterp_", "TranInterp_" };
    for (String marker : markers) {
      int index = interpolatorName.indexOf(marker);
      if (index != -1) {
        return interpolatorName.substring(0, index);
      }
    }
    return interpolatorName;
  }

  /**
   * Block is a tree node holding a reference to tokens and indices to the [] in the tokens array.
   */
  class Block implements Iterable<Block> {
    List<Block> children = new ArrayList<Block>();
    // TODO convert to using Block[]
    int start = 0;
    int end = 0;

    /**
     * The name of a node declared in the init of this Block, or null.
     */
    String getName() {
      // Expects the layout "DEF name Type {", so the name sits two tokens before the opener.
      return ((start > 2) && "DEF".equalsIgnoreCase(tokens.get(start - 3))) ? tokens.get(start - 2) : null;
    }

    /**
     * The type of a node declared in the init of this Block, or null.
     */
    String getType() {
      return ((start > 2) && "DEF".equalsIgnoreCase(tokens.get(start - 3))) ? tokens.get(start - 1) : null;
    }

    boolean isPositionInterpolator() {
      return "PositionInterpolator".equals(getType());
    }

    boolean isOrientationInterpolator() {
      return "OrientationInterpolator".equals(getType());
    }

    boolean isTimeSensor() {
      return "TimeSensor".equals(getType());
    }

    boolean isChildrenNode() {
      // An array is identified by the field name token just before its opening bracket.
      return start > 0 && "children".equalsIgnoreCase(tokens.get(start - 1));
    }

    boolean isKey() {
      return start > 0 && "key".equalsIgnoreCase(tokens.get(start - 1));
    }

    boolean isKeyValue() {
      return start > 0 && "keyValue".equalsIgnoreCase(tokens.get(start - 1));
    }

    /**
     * Parses floats between index.start + 1 and index.end.
     */
    float[] parseFloats() {
      // One slot per token between the brackets: "[ 0 0.5 1 ]" gives 3 values. Unparsable tokens
      // stay 0.
      float[] floats = new float[end - start - 1];
      for (int i = 0; i < floats.length; ++i) {
        String token = tokens.get(start + 1 + i).replace(",", "");
        try {
          floats[i] = Float.parseFloat(token);
        } catch (NumberFormatException e) {
          System.err.println("Failed to parse float: " + token);
        }
      }
      return floats;
    }

    public Iterator<AnimationLoader.Block> iterator() {
      return children.iterator();
    }

    public String toString() {
      return getName() + " " + getType();
    }
  }
}
