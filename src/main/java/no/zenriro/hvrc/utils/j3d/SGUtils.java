package no.zenriro.hvrc.utils.j3d;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.io.FileNotFoundException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;

import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.util.Pair;

import org.jdesktop.j3d.loaders.vrml97.VrmlLoader;
import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.GraphicsConfigTemplate3D;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PhysicalBody;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.PointLight;
import org.jogamp.java3d.SceneGraphObject;
import org.jogamp.java3d.SceneGraphPath;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.SharedGroup;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.utils.scenegraph.io.SceneGraphIO;
import org.jogamp.java3d.utils.universe.ConfigContainer;
import org.jogamp.java3d.utils.universe.ConfiguredUniverse;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;
import org.jogamp.vecmath.Vector4f;

/**
 * SceneGraphUtils; contains a number of useful functions for querying, setting up and interacting with the scene graph.
 * Contains wrappers for loading scenes from virtual reality modelling language (VRML) model files.
 * <p>Also contains a number of default setup functions for scene graph components such as lights.
 *
 */
public class SGUtils {

    /** Private constructor prevents instatiation */
    private SGUtils() {

    }

    /**
     * One shared instance is used for all lights and backgrounds made here; changing it changes
     * all their bounds. The infinite radius makes them apply regardless of position.
     */
    public static final BoundingSphere infiniteSphere = new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY);   
    
    /**
     * Returns true if a is direct or indirect parent of b
     * @param a
     * @param b
     * @return 
     */
    public static boolean isDescendant(Node a, Node b) {
        // The walk climbs from b, so a node is never its own descendant and a null a never
        // matches.
        if (b == null)
            return false;
        if (b.getParent() == null)
            return false;
        if (b.getParent() == a)
            return true;
        return isDescendant(a, b.getParent());
    }

    /**
     * Return true if node n or one of its parents is instanceof cls.
     * @param n
     * @param path
     * @param cls
     * @return 
     */
    public static boolean isChildOf(Node n, SceneGraphPath path, Class cls) {
        if (cls.isInstance(n))
            return true;

        Node p = n.getParent();
        if (p != null)
            return isChildOf(p, path, cls);
        return false;
    }

    /**
     * Get first parent of type of n.
     * @param <T>
     * @param n
     * @param path
     * @param cls
     * @return 
     */
    public static <T extends Node> T getFirstParent(Node n, SceneGraphPath path, Class<T> cls) {
        // n itself counts; the walk climbs until a match or the root, then returns null.
        if (cls.isInstance(n))
            return (T)n;

        Node p = n.getParent();
        if (p != null)
            return getFirstParent(p, path, cls);
        return null;
    }

    /**
     * Returns the very first parent (or itself) node of n that is inside a list
     * n is returned if it contains itself.
     * @param n
     * @param list
     * @return
     */
    public static Node getFirstParentInList(Node n, Collection list) {
        // The list is checked before the null test, so a list containing null would match at the
        // top.
        if (list.contains(n))   return n;   // At this level there is at least one match
        if (n == null)          return null;// No match found

        Node p = n.getParent();
        // If this level has parent, then recursive call!
        if (p == null)
            return null;
        return getFirstParentInList(p, list);
    }

    /**
     * Get full path of a Node (the equivalent of what is provided by the Scenegraph Pick (SceneGraphPath[] path)
     * but also supporting picking using the pick(Node node) function. Supports parents through SharedGroup Links.
     * @param node
     * @param path
     * @return 
     */
    public static Node[] getFullPath(Node node, SceneGraphPath path) {
        // The result runs from node up to the root, the reverse of a SceneGraphPath.
        ArrayList<Node> returnArray = new ArrayList<>();

        // nodeIndex starts at the terminal end of the pick path and only moves toward the root.
        // Each SharedGroup met on the way up resumes the search below the link matched for the
        // previous one.
        int nodeIndex = (path == null ? 0 : path.nodeCount()-1);
        Node n = node;
        while (n != null) {
            returnArray.add(n);
            if (n instanceof SharedGroup) {
                if (path == null)   System.err.println("SGUtils.getFullPath() SharedGroup found but SceneGraphPath is null");
                SharedGroup sg = (SharedGroup)n;
                n = null;
                while (n == null && path != null && nodeIndex >= 0) {
                    Node knownNodeFromPath = path.getNode(nodeIndex);
                    // The link that leads into this SharedGroup is the one that also appears in
                    // the pick path; the search continues upward from that link.
                    for (Node sgN : sg.getLinks()) {
                        if (sgN == knownNodeFromPath) {
                            n = sgN;
                            break;
                        }
                    }
                    // One step down on the nodeIndex. We go downstream, while the fullpath is added upstream.
                    nodeIndex--;
                }
            } else {
                n = n.getParent();
            }
        }

        Node[] nodes = new Node[returnArray.size()];
        nodes = returnArray.toArray(nodes);
        return nodes;
    }

    /** Remove node from its parent */
    public static void removeFromParent(Node n) {
        Node p = n.getParent();
        if (p != null && p instanceof Group)
            ((Group)p).removeChild(n);
    }

    /**
     * Angle between two quaternions (converted first to vector).
     */
    public static double angle(Quat4f q1, Quat4f q2) {
        // Both rotations are applied to +Z and the angle between the results is returned, so roll
        // about Z is ignored. An identity quaternion against a 90° turn about Y gives π/2.
        Matrix3f m1 = new Matrix3f();
        Matrix3f m2 = new Matrix3f();
        m1.set(q1);
        m2.set(q2);
        Vector3f v1 = new Vector3f(0f,0f,1f);
        Vector3f v2 = new Vector3f(0f,0f,1f);
        m1.transform(v1);   // transform does not normalize vector if Matrix is not a rotation
        m2.transform(v2);
        return v1.angle(v2);
    }

    public static double angleDeg(Quat4f q1, Quat4f q2) {
        return Math.toDegrees(angle(q1, q2));
    }

    /**
     * print a scene graph.
     * Uses System.out.
     */
    public static void printSG(Scene s) {
        printSG(s.getSceneGroup(), s.getNamedObjects());
	}
	
    /** Print Scene graph also with aliases from hashtable*/
	public static void printSG(Node n, Map<String, Object> hash) {
		printSG(n, toObjectNames(hash), 0);
	}
	
    /**
     * Print subgraph of n
     */
    private static void printSG(Node n, Map<Object, String> namedObjects, int level) {
        if (n == null)
            return;
        for(int i=0; i<level; i++)
            System.out.print(" ");
        String str = "";
        if (n != null) {
            str += n.getClass().getSimpleName();
            str += " (" + namedObjects.get(n) + ")";
        }
        System.out.println(str);
        // Each level is indented three spaces more than its parent, and Links are followed into
        // their SharedGroup.
        if (n instanceof Group) {
            Group g = (Group) n;
            for (int i = 0; i < g.numChildren(); i++)
                printSG(g.getChild(i), namedObjects, level+3);
        } else if (n instanceof Link) {
            Link l = (Link)n;
            printSG(l.getSharedGroup(), namedObjects, level+3);
        }
    }
    
    /** Creates a mapping from value to key .. Used to list aliases for SceneGraphComponents (Shape3D, BranchGroup,..) */
    public static Map<Object, String> toObjectNames(Map<String, Object> hash) {
        Map<Object, String> m = new HashMap<>();
        // If two names map to the same object, only one name is kept, whichever the map iterates
        // last.
        for (Map.Entry<String, Object> e : hash.entrySet())
            m.put(e.getValue(), e.getKey());
        return m;
    }    


    /**
     * Print path to node n
     */
    public static void printSGPathToNode(Node n) {
        if (n == null)
            return;
        List<Node> list = new ArrayList<>();
        list.add(n);
        while (n.getParent() != null) {
            n = n.getParent();
            list.add(n);
        }
        int level = 0;
        for (int i = list.size()-1; i >= 0; i--) {
            for(int j=0; j<level; j++)
                System.out.print(" ");
            System.out.println(list.get(i));
            level += 3;
        }
    }


    /**
     * Fetches all objects of type T from the children of group.
     * Does not scan the full subgraph.
     * @param <T> 
     * @param group
     * @param cls
     * @return 
     */
    public static <T> List<T> getFromChildren(Group group, Class<T> cls) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < group.numChildren(); i++) {
            Node n = group.getChild(i);
            if (cls.isInstance(n))
                    list.add((T)n);
        }
        return list;
    }

    public static <T> T[] getNodesByType(Node n, Class<T> cls) {
        return getNodesByType(n, cls, null);
    }

    /** Gather nodes that are instanceOf with type cls*/
    public static <T> T[] getNodesByType(Node n, Class<T> cls, Function<Node, Boolean> excludeNode) {

        // Using traverseInorder NB respectSaveChildren=false which is only used on output
        ArrayList<Node> nodes = new ArrayList<>();
        traverseInorder(n, nodes, false, excludeNode);

        // Find nodes of right instance
        ArrayList<Node> found = new ArrayList<>();
        // Nodes reached through several Links appear once per Link in the result.
        for (Node nInList : nodes)
            if (cls.isInstance(nInList))
                found.add(nInList);

        // Return the correct array
        return found.toArray((T[])Array.newInstance(cls, found.size()));
    }

    /**
     * Find nodes below node that are of type cls.
     * @param node
     * @param cls
     * @param excludeNode
     * @return 
     */
    public static List<SceneGraphPath> getPathsToType(Node node, Class cls, Function<Node, Boolean> excludeNode) {
        int useSaveChildren = 0;
        List<SceneGraphPath> nodes = new ArrayList<>();
        List<Pair<Node, List<Node>>> pathSoFar = new ArrayList<>();

        // While loop does not need to respect SharedNodes! Each visit to node should be a new path.
        Locale usesLocale = node.getLocale();
        // Each queue entry pairs a node with the Links crossed to reach it. Children share their
        // parent's list, and a new list is copied before a Link is appended, so one branch never
        // alters another's path.
        pathSoFar.add(new Pair<>(node, new ArrayList<>()));
        while (!pathSoFar.isEmpty()) {

            // Pop object from list
            Pair<Node, List<Node>> pair = pathSoFar.remove(0);
            Node n = pair.getFirst();

            // Process the node.
            if (excludeNode != null) {
                // A node for which excludeNode returns false is skipped together with its whole
                // subtree.
                boolean exclude = !excludeNode.apply(n);
                if (exclude)
                    continue;
            }

            List<Node> pathToNode = pair.getSecond();

            // The SceneGraphPath lists only the Links crossed, not the intermediate groups; every
            // route through a different Link gives its own path.
            if (cls.isInstance(n))
                nodes.add(new SceneGraphPath(usesLocale, pathToNode.toArray((Node[])Array.newInstance(Node.class, pathToNode.size())), n));

            if (n instanceof Group) {

                boolean doProcessChildren = true;
                if (useSaveChildren != 0) {
                    if (n instanceof SceneGraphIO) {
                        SceneGraphIO sgio = (SceneGraphIO)n;
                        doProcessChildren = sgio.saveChildren();
                    }
                }
                if (doProcessChildren) {
                    Group g = (Group)n;
                    for (int i=0; i<g.numChildren(); i++)
                        pathSoFar.add(new Pair<>(g.getChild(i), pathToNode));
                }
            } else {
                if (n instanceof Link) {
                    Link link = (Link)n;
                    SharedGroup sg = link.getSharedGroup();
                    if (sg != null) {
                        ArrayList<Node> newPathToNode = new ArrayList<>(pathToNode);
                        newPathToNode.add(link);
                        pathSoFar.add(new Pair<>(sg, newPathToNode));
                    }
                }
            }
        }

        return nodes;
    }

    /**
     * Remove any node of type cls from the group tree
     * @param group
     * @param cls 
     */
    public static void removeTypeFromGraph(Group group, Class cls) {
        // Keep list of nodes to be removed
        List<Node> removeNodes = new ArrayList<>();

        // Matches are only collected during the loop and removed afterwards, so child indices stay
        // valid while iterating. Matched groups are still searched first.
        for (int i=0; i<group.numChildren(); i++) {
            Node n = group.getChild(i);
            if (cls.isInstance(n))
                removeNodes.add(n);
            if (n instanceof Group)
                removeTypeFromGraph((Group)n, cls);
        }

        removeNodes.forEach((n) -> {
            group.removeChild(n);
        });
    }



    public static void traverseInorder(Node n, ArrayList<Node> nodes) {
        traverseInorder(n, nodes, false);
    }
    /** Traverse graph in pre-order to list node n. If respectSaveChildren is on we may return only some groups. This feature should only be used by SceneGraphIO! */
    public static void traverseInorder(Node n, ArrayList<Node> nodes, boolean respectSaveChildren) {
        traverseInorder(n, nodes, respectSaveChildren, null);
    }

    /**
     * Traverse node n and all its children, following links into their shared groups.
     * @param n
     * @param nodes
     * @param respectSaveChildren
     * @param acceptNode if it rejects the node the tree is not traversed from this node
     */
    public static void traverseInorder(Node n, ArrayList<Node> nodes, boolean respectSaveChildren, Function<Node, Boolean> acceptNode) {
        // A rejected node is neither listed nor descended into, so its whole subtree is skipped.
        if  (  acceptNode != null
               && !acceptNode.apply(n)
            )   return;

        // Pre-order: a node is listed before its children. A SharedGroup reached through several
        // Links is listed once per Link.
        nodes.add(n);

        if (n instanceof Group) {
            boolean doProcessChildren = true;
            if (respectSaveChildren) {
                if (n instanceof SceneGraphIO) {
                    SceneGraphIO sgio = (SceneGraphIO)n;
                    doProcessChildren = sgio.saveChildren();
                }
            }
            if (doProcessChildren) {
                Group g = (Group)n;
                for (int i=0; i<g.numChildren(); i++) {
                    Node child = g.getChild(i);
                    traverseInorder(child, nodes, respectSaveChildren, acceptNode);
                }
            }
        } else {
            if (n instanceof Link) {
                Link link = (Link)n;
                SharedGroup sg = link.getSharedGroup();
                if (sg != null) {
                    traverseInorder(sg, nodes, respectSaveChildren, acceptNode);
                }
            }
        }
    }

    /**
     * Returns subgraph nodes in breadth first order.
     * Includes any shared group.
     * @param startNode
     */
    public static List<Node> traverseDepthFirst(Node startNode) {
        // Queue based traversal of scene graph
        Queue<Node> offerNodes = new LinkedList<>();
        // The FIFO queue makes this a breadth-first walk: all children of a level come before any
        // grandchildren.
        offerNodes.offer(startNode);
        ArrayList<Node> nodes = new ArrayList<>();

        while (!offerNodes.isEmpty()) {
            Node n = offerNodes.poll();
            nodes.add(n);
            if (n instanceof Group) {
                Group g = (Group)n;
                for (int i=0; i<g.numChildren(); i++) {
                    Node child = g.getChild(i);
                    offerNodes.offer(child);
                }
            } else {
                if (n instanceof Link) {
                    Link link = (Link)n;
                    SharedGroup sg = link.getSharedGroup();
                    if (sg != null) {
                        offerNodes.offer(sg);
                    }
                }
            }
        }
        return nodes;
    }


    /*** Misc ********************************************************************************/


    /**
     * Distance from which the view shows the whole bounds of completeSceneGraph.
     */
    public static double getFitToViewDistance(Node completeSceneGraph, View view) {

        BoundingSphere bounds = new BoundingSphere(BoundingBoxHelper.getBoundingBox(completeSceneGraph));
        double radius = bounds.getRadius();
        // d = r / tan(fov/2). With r = 1 and fov = π/2, tan(π/4) = 1 gives d = 1.
        double fieldOfView = view.getFieldOfView();

        // Distance required for the scene graph to fill the canvas.
        double distanceToFillHorizontally = radius / Math.tan(fieldOfView / 2);

        double distanceToFillVertically = distanceToFillHorizontally;

        // Adjust calculation based on screen aspect ratio such that the shorter axis fill the canvas.
        if (view.numCanvas3Ds() > 0) {
            Canvas3D canvas3D = view.getCanvas3D(0);
            // The vertical angle is taken as fov·height/width. For an 800×600 canvas with fov =
            // π/2, that is 1.178 rad, tan(0.589) ≈ 0.667, so d ≈ 1.5 for r = 1.
            if ( canvas3D.getWidth() > 0
              && canvas3D.getHeight() > 0
               )
                distanceToFillVertically = (radius / Math.tan(fieldOfView * canvas3D.getHeight() / canvas3D.getWidth() / 2));
        }

        // The larger distance wins, so the sphere fits along both axes of the canvas.
        return Math.max(distanceToFillHorizontally, distanceToFillVertically);
    }


    /**
     * Returns all the paths from node to top node that is not a part of the scene graph
     * Notice that subgraphs will have multiple senarios depending on the origin of the call
     * @param node
     * @return
     */
    public static Node[][] getPaths(Node node) {
        // Traversal. If a SharedNode is encountered clone buildpath so far
        // and parse buildpath with links from the shared node.
        ArrayList<ArrayList<Node>> buildPaths = new ArrayList<>();
        ArrayList<ArrayList<Node>> finishedPaths = new ArrayList<>();
        ArrayList<Node> path1 = new ArrayList<>();
        path1.add(node);
        buildPaths.add(path1);

        while (!buildPaths.isEmpty()) {
            // POP one path
            ArrayList<Node> nodePath = buildPaths.remove(buildPaths.size()-1);
            // Index 0 is the top of the path built so far. Each pass prepends one more ancestor,
            // so the finished arrays run from root to node.
            Node n = nodePath.get(0);
            if (n instanceof SharedGroup) {
                // Append paths parroting links to buildPaths with a clone of nodePath
                SharedGroup sg = (SharedGroup)n;
                // A SharedGroup has no parent of its own; the path forks once per Link, so a group
                // reached through 3 links yields 3 separate paths.
                Link[] links = sg.getLinks();
                if (links != null && links.length > 0) {
                    for(int i=0; i<links.length; i++) {
                        @SuppressWarnings("unchecked")
                        ArrayList<Node> clonePath = (ArrayList<Node>)nodePath.clone();
                        clonePath.add(0, links[i]);
                        buildPaths.add(clonePath);
                    }
                } else {    // Shared group withut links .. Keep this path and store it.
                    // A SharedGroup without links ends its path here, so that path starts at the
                    // SharedGroup rather than at a root.
                    finishedPaths.add(nodePath);
                }
            } else {
                Node p = n.getParent();
                if (p != null) {
                    // Insert at top of list!
                    nodePath.add(0, p);
                    buildPaths.add(nodePath);
                } else {    // Full path to node discovered. Store the Node path
                    finishedPaths.add(nodePath);
                }
            }
        }

        Node[][] nodes = new Node[finishedPaths.size()][];
        for(int i=0; i<nodes.length; i++) {
            nodes[i] = finishedPaths.get(i).toArray(new Node[0]);
        }
        return nodes;
    }

    public static Material[] getMaterials(Node n) {
        ArrayList<Material> materials = new ArrayList<>();
        Object[] list = getNodesByType(n, Shape3D.class);
        for(Object o : list) {
            Shape3D shape3d = (Shape3D)o;
            Appearance app = shape3d.getAppearance();
            if (app != null) {
                Material m = app.getMaterial();
                // A Material shared by several shapes is listed once.
                if (m != null && !materials.contains(m))
                    materials.add(m);
            }
        }
        Material[] m = new Material[materials.size()];
        m = materials.toArray(m);
        return m;
    }

    public static Appearance[] getAppearances(Node n) {
        ArrayList<Appearance> apparances = new ArrayList<>();
        Object[] list = getNodesByType(n, Shape3D.class);
        for(Object o : list) {
            Shape3D shape3d = (Shape3D)o;
            Appearance inst = shape3d.getAppearance();
            if (inst != null && !apparances.contains(inst))
                    apparances.add(inst);
        }
        Appearance[] array = new Appearance[apparances.size()];
        array = apparances.toArray(array);
        return array;
    }

    /**
     * Position TransformGroup at position specified.
     */
    public static void setPosition(TransformGroup tgTransform, Tuple3f position) {
        Transform3D tempTransform = new Transform3D();
        tgTransform.getTransform(tempTransform);
        tempTransform.setTranslation(new Vector3f(position));
        tgTransform.setTransform(tempTransform);
    }


    public static Vector3f getNormalAtIntersection(PickInfo pickInfo) {
		
		// Only the first intersection and its first three vertex indices are used. The method
		// returns null when there is no intersection, when the geometry is not a GeometryArray, or
		// when fewer than three indices are present.
		if (pickInfo.getIntersectionInfos().length > 0) {
            PickInfo.IntersectionInfo info = pickInfo.getIntersectionInfos()[0];
            if (info.getGeometry() instanceof GeometryArray) {
                GeometryArray ga = (GeometryArray)info.getGeometry();
                int[] indices = info.getVertexIndices();
				
                // Require at least 3 indices (1 surface)
                if (indices.length >= 3) {
					
                    // saving triangle coordinates
                    Point3f	p0 = new Point3f();
                    Point3f	p1 = new Point3f();
                    Point3f	p2 = new Point3f();
					
                    ga.getCoordinate(indices[0], p0);
                    ga.getCoordinate(indices[1], p1);
                    ga.getCoordinate(indices[2], p2);
					
                    // Compute surface normal
                    Vector3f a = new Vector3f();
                    Vector3f b = new Vector3f();
                    a.sub(p1,p0);
                    b.sub(p2,p0);
                    Vector3f outN = new Vector3f();
                    // The normal follows the right-hand rule on p0, p1, p2, so reversed winding
                    // flips its sign. Collinear points give a zero vector, and normalizing it
                    // yields NaN components.
                    outN.cross(a, b);
                    outN.normalize();
						
                    return outN;
                }
            }
		}
		return null;
	
	}


    public static boolean insertChildLive(Group g, Node n, int index) {
        if (!g.isLive()) {
            g.insertChild(n, index);
            return true;
        }

        if (n instanceof BranchGroup) {
            // A live graph accepts a new BranchGroup child directly only when g allows both
            // extending and writing its children; any other node type goes through the detach path
            // below.
            boolean canDetach = g.getCapability(Group.ALLOW_CHILDREN_EXTEND) && g.getCapability(Group.ALLOW_CHILDREN_WRITE);
            if (canDetach) {
                g.insertChild(n, index);
                return true;
            }
        }

        try {
            // Detach(), do change, re-insert
            Node g1 = g;
            // The walk starts at g itself and climbs to the nearest BranchGroup that may be
            // detached from a parent that allows child writes. Detaching it makes the whole
            // subtree containing g non-live, so the insert is allowed.
            while (g1 != null) {
                if (g1 instanceof BranchGroup) {
                    Group gParent = (Group)g1.getParent();
                    if  (
                            g1.getCapability(BranchGroup.ALLOW_DETACH)
                         && gParent.getCapability(Group.ALLOW_CHILDREN_EXTEND)
                         && gParent.getCapability(Group.ALLOW_CHILDREN_WRITE)
                        ) {
                        // The index is recorded before detaching so the BranchGroup is reinserted
                        // at the same position and sibling order is preserved.
                        int indexInParent = gParent.indexOfChild(g1);
                        ((BranchGroup)g1).detach();
                        g.insertChild(n, index);
                        gParent.insertChild(g1, indexInParent);
                        return true;
                    }
                }
                g1 = g1.getParent();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Detach equivalent for Nodes that are not BranchGroups, Groups.
     * @param n
     * @return
     */
    public static boolean detachLive(Node n) {
        if (n == null)
            return false;

        if (n.getParent() == null) {
            return true;
        }

        if (!n.isLive()) {
            Group gParent = (Group)n.getParent();
            gParent.removeChild(n);
            return true;
        }

        try {
            // Detach(), do change, re-insert
            Node n1 = n;
            // The walk climbs from n to the nearest detachable BranchGroup; if n is that
            // BranchGroup, detaching it alone removes n.
            while (n1 != null) {
                if (n1 instanceof BranchGroup) {
                    Group gParent = (Group)n1.getParent();
                    if  (
                            n1.getCapability(BranchGroup.ALLOW_DETACH)
                         && gParent.getCapability(Group.ALLOW_CHILDREN_EXTEND)
                         && gParent.getCapability(Group.ALLOW_CHILDREN_WRITE)
                        ) {
                            int indexInParent = gParent.indexOfChild(n1);
                            ((BranchGroup)n1).detach();
                            // n1 is only free. n is detached as well since n1 is parent of n.
                            if (n1 != n) {
                                // Here n1 is a detached ancestor, so n's parent is no longer live
                                // and n can be removed directly before n1 is put back at its old
                                // index.
                                Group g = (Group)n.getParent();
                                g.removeChild(n);
                                gParent.insertChild(n1, indexInParent);
                            }
                            return true;
                    }
                }
                n1 = n1.getParent();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Executes r on node n even if it is live.
     * Returns true if successfull.
    */
    public static boolean executeOnLiveNode(Node n, Runnable r) {
        if (n == null)
            return false;

        // A node that is not live, or has no parent, can be changed in place, so r runs without
        // any detach.
        if (!n.isLive() || n.getParent() == null) {
            r.run();
            return true;
        }

        try {
            // Detach(), do change, re-insert
            Node n1 = n;
            Group p = (Group)n1.getParent();
            while (p != null) {
                // Unlike insertChildLive(), the climb starts with n itself and stops at the first
                // BranchGroup whose own detach capability and parent's child capabilities are all
                // set.
                if  (
                        n1 instanceof BranchGroup
                     && n1.getCapability(BranchGroup.ALLOW_DETACH)
                     && p.getCapability(Group.ALLOW_CHILDREN_EXTEND)
                     && p.getCapability(Group.ALLOW_CHILDREN_WRITE)
                    ) {
                        int indexInParent = p.indexOfChild(n1);
                        ((BranchGroup)n1).detach();
                        // r runs while the subtree is non-live, so it may change attributes that
                        // need capabilities when live; the subtree is then reinserted at its
                        // recorded index.
                        r.run();
                        p.insertChild(n1, indexInParent);
                        return true;
                }
                n1 = p;
                p = (Group)n1.getParent();
            }
            System.out.println();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Returns world transform of Node n.
     * Unlike the j3d getL2Vworld, this includes local transform 
     * @param n
     * @return 
     */
    public static Mat4 getWorldTransform(Node n) {
        if (n != null) {
            Mat4 m = new Mat4();
            // getLocalToVworld() stops above the TransformGroup's own matrix, so that matrix is
            // multiplied on for TransformGroups.
            n.getLocalToVworld(m);
            if (n instanceof TransformGroup) {
                Transform3D lt = getTransform((TransformGroup)n);
                m.mul(lt);
            }
            return m;
        }
        return null;
    }

    /**
     * Set world transform of TransformGroup tg.
     * NB! tg has to have the right capability enabled
     * @param tg
     * @param vWorld
     */
    public static void setWorldTransform(TransformGroup tg, Transform3D vWorld) {
        // This only warns; on a live node without the capability, the setTransform() call below
        // still throws.
        if (tg.isLive() && !tg.getCapability(TransformGroup.ALLOW_TRANSFORM_WRITE))
            System.err.println("SGUtils.setWorldTransform() Transform write not set on " + tg);
        // L2V*T = V
        // T = V2L * V
        Transform3D l2v = new Transform3D();
        tg.getLocalToVworld(l2v);
        // With W = L2V·T, the local matrix is T = L2V⁻¹·W, computed in place in l2v.
        l2v.invert();
        l2v.mul(vWorld);
        tg.setTransform(l2v);
    }
    
    public static void setWorldTranslation(TransformGroup vTrafo, Tuple3f position) {
        Mat4 v = getWorldTransform(vTrafo);
        setWorldTransform(vTrafo, v.setTranslation(position));
    }

    public static Mat4 getTransform(TransformGroup tg) {
        Mat4 m = new Mat4();
        tg.getTransform(m);
        return m;
    }


    /*** Creation functions *******************************************************************************/

    public static BranchGroup wrapInBrancGroup(Node... child) {
        BranchGroup result = createBranchGroup();
        for (Node c : child)
            result.addChild(c);
        return result;
    }

    public static BranchGroup createBranchGroup() {
        BranchGroup bg = new BranchGroup();
        // Detach and child extend/write are the capabilities insertChildLive(), detachLive() and
        // executeOnLiveNode() test for, so groups made here can be edited while live.
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        return bg;
    }

    public static Switch createSwitch(Node... child) {
        Switch sw = new Switch();
        sw.setCapability(Switch.ALLOW_SWITCH_WRITE);
        sw.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        sw.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        for (Node c : child)
            sw.addChild(c);
        return sw;
    }
    
    public static TransformGroup createTransformGroup() {
        TransformGroup tg = new TransformGroup();
        tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);       
        return tg;
    }
    
    public static TransformGroup createTransformGroup(Transform3D m, Node... child) {
        TransformGroup tg = new TransformGroup(m);
        tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        for (Node c : child)
            tg.addChild(c);
        return tg;
    }
    
    public static TransformGroup createTransformGroup(Tuple3f position, Node... child) {
        return createTransformGroup(new Transform3D(new Quat4f(), new Vector3f(position), 1), child);
    }

    public static TransformGroup createTransformGroup(Tuple3f position, Tuple3f eulerXYZ, Node... child) {
        Transform3D m = new Transform3D(new Quat4f(), new Vector3f(position), 1);
        Mat4.setEulerDeg(m, eulerXYZ);
        return createTransformGroup(m, child);
    }

    public static PointLight createPointLight(Tuple3f color, Tuple3f position, Tuple3f attenuation) {
        // Attenuation (1,0,0) means constant attenuation only, so intensity does not fall off with
        // distance.
        PointLight pl = new PointLight(true, new Color3f(color), new Point3f(position), new Point3f(attenuation));
        pl.setInfluencingBounds(infiniteSphere);
        return pl;
    }

    public static DirectionalLight createDirectionalLight(Tuple3f color, Tuple3f direction) {
        DirectionalLight dl = new DirectionalLight(true, new Color3f(color), new Vector3f(direction));
        dl.setInfluencingBounds(infiniteSphere);
        return dl;
    }

    public static AmbientLight createAmbientLight(Tuple3f color) {
        AmbientLight al = new AmbientLight(true, new Color3f(color));
        al.setInfluencingBounds(infiniteSphere);
        return al;
    }

    public static BranchGroup createIndoorLights() {
        BranchGroup bgLights = createBranchGroup();
        bgLights.addChild(createPointLight(new Color3f(0.4f,0.4f,0.392f), new Point3f(0.00f, 16f, 0f), new Point3f(1, 0, 0)));
        bgLights.addChild(createDirectionalLight(new Color3f(0.75f,0.75f,0.735f), new Vector3f(0.30f, -0.10f, -1.00f)));
        bgLights.addChild(createDirectionalLight(new Color3f(0.55f,0.55f,0.539f), new Vector3f(0.80f,-0.30f,0.60f)));
        bgLights.addChild(createDirectionalLight(new Color3f(0.8f,0.8f,0.784f), new Vector3f(-1.00f, 0.30f, 0f)));
        bgLights.addChild(createDirectionalLight(new Color3f(0.45f,0.45f,0.441f), new Vector3f(0.30f, 0.10f, 1.00f)));
        bgLights.addChild(createDirectionalLight(new Color3f(0.4f,0.4f,0.392f), new Vector3f(0.f, -1.00f, 0f)));
        bgLights.addChild(createAmbientLight(new Color3f(0.5f,0.5f,0.49f)));
        return bgLights;
    }

    public static BranchGroup createOutdoorLights() {
        BranchGroup bgoutdoorLights = createBranchGroup();
        float white = 0.95f;
        float greyBlue = 0.94f;
        float amb = 0.5f;
        bgoutdoorLights.addChild(createDirectionalLight(new Color3f(white, white, greyBlue), new Vector3f( 0.0f,  -1.0f,  0.2f)));
        bgoutdoorLights.addChild(createDirectionalLight(new Color3f(white, white, greyBlue), new Vector3f(-0.2f,   0.2f, -0.2f)));
        bgoutdoorLights.addChild(createAmbientLight(new Color3f(amb, amb, (amb-0.02f))));
        return bgoutdoorLights;
    }

    public static Background createBackground(float red, float green, float blue) {
        Background background = new Background(red, green, blue);
        background.setApplicationBounds(infiniteSphere);
        return background;
    }

    public static Vec3 getCenter(BoundingSphere sphere) {
        Point3d center = new Point3d();
        sphere.getCenter(center);
        return new Vec3(center);
    }

    public static float getPixelWorldSize(View view, float z) {
        // Return size of pixel in world coordinates
        // SF/L = tan(fov * 0.5);
        double tanFOV2 = Math.tan(view.getFieldOfView()*0.5);
        // Visible width at depth z is 2·z·tan(fov/2), spread over w pixels. With fov = π/2, z = 10
        // and w = 1000, one pixel spans 0.02 units. The view must have at least one canvas.
        int w = view.getCanvas3D(0).getWidth();
        // A canvas with zero width, for example one that is not yet shown, falls back to 1 to
        // avoid dividing by zero.
        if (w > 0) {
            return (float)(tanFOV2 * z * 2 / w);
        }
        return 1f;
    }

    /**
     * Replaces shared group links with clones of the shared group children.
     * @param sceneGraph
     */
    public static void replaceSharedGroupsWithClones(Node sceneGraph) {
        List<Node> nodes = SGUtils.traverseDepthFirst(sceneGraph);
        // The list is reversed so that links found later in the breadth-first walk, including
        // those inside shared groups, are replaced first. By the time an outer link is cloned, the
        // shared group's children no longer hold links, so the clones get the already-flattened
        // content.
        Collections.reverse(nodes);
        for(Node n : nodes) {
            if (n instanceof Link) {
                Link link = (Link)n;
                Group parent = (Group)link.getParent();
                if (parent != null) {
                    parent.removeChild(link);
                    SharedGroup sharedG = link.getSharedGroup();
                    for (int i=0; i<sharedG.numChildren(); i++) {
                        // Each child of the shared group is cloned once per link, so k links to
                        // one shared group produce k independent copies. The clones are appended
                        // after the parent's other children, not at the link's former index.
                        Node clone = sharedG.getChild(i).cloneTree(false, true);
                        parent.addChild(clone);
                    }
                }
            }
        }
    }

    /**
     * Create Java3D scenegraph from a VRML/WRL file.
     * @param fileURL
     * @return
     */
    public static Scene loadFile(String fileURL) {
        setVRMLLoaderProperties();
        VrmlLoader loader = new VrmlLoader();
        // Only FileNotFoundException is mapped to null; other loader exceptions reach the caller.
        try {
            return loader.load(fileURL);
        } catch (FileNotFoundException ex) {
            return null;
        }
    }


    /**
     * Create Java3D scenegraph from a VRML/WRL file defined by a URL.
     * @param fileURL
     * @return
     */
    public static Scene loadUrl(URL fileURL) {
        setVRMLLoaderProperties();
        VrmlLoader loader = new VrmlLoader();
        try {
            return loader.load(fileURL);
        } catch (FileNotFoundException ex) {
            return null;
        }
    }

    public static void setVRMLLoaderProperties() {
        // System properties are JVM-wide, so these settings also apply to any other VrmlLoader in
        // the process.
        System.setProperty("org.jdesktop.j3d.loaders.vrml97.modulate", "true");
        System.setProperty("org.jdesktop.j3d.loaders.vrml97.mipmap", "true");
        System.setProperty("org.jdesktop.j3d.loaders.vrml97.nonpowtwo", "false");
        System.setProperty("org.jdesktop.j3d.loaders.vrml97.inline.relativebase", "true");
    }




    /*** Various getters for membe fields and attributes ********************/

    public static Color3f getColor(Background background) {
        Color3f color  = new Color3f();
        background.getColor(color);
        return color;
    }

    public static Color3f getColor(Light light) {
        Color3f color  = new Color3f();
        light.getColor(color);
        return color;
    }

    public static Color3f getAmbientColor(Material m) {
        Color3f color  = new Color3f();
        m.getAmbientColor(color);
        return color;
    }

    public static Color3f getDiffuseColor(Material m) {
        Color3f color  = new Color3f();
        m.getDiffuseColor(color);
        return color;
    }

    public static Color3f getSpecularColor(Material m) {
        Color3f color  = new Color3f();
        m.getSpecularColor(color);
        return color;
    }

    public static Color3f getEmissiveColor(Material m) {
        Color3f color  = new Color3f();
        m.getEmissiveColor(color);
        return color;
    }




    /**** Converters  ***************************************************/

    /**
     * Flattens tuples to an array of x, y, z floats.
     * @param tuples
     * @return
     */
    public static float[] toFloats(Tuple3f... tuples) {
        // Three floats per tuple: (1,2,3),(4,5,6) become [1,2,3,4,5,6].
        float[] floats = new float[tuples.length*3];
        for (int i=0; i<tuples.length; i++) {
            floats[i*3+0] = tuples[i].x;
            floats[i*3+1] = tuples[i].y;
            floats[i*3+2] = tuples[i].z;
        }
        return floats;
    }
    
    public static Vec3[] toVec3s(float... floats) {
        // Integer division drops a trailing partial triple: 7 floats give 2 vectors.
        Vec3[] vecs = new Vec3[floats.length/3];
        for (int i=0; i<vecs.length; i++)
            vecs[i] = new Vec3(floats[i*3+0], floats[i*3+1], floats[i*3+2]);
        return vecs;
    }
    
    public static <T extends Tuple3f> List<T> toTupleList(Class<T> cls, float... floats) {
        int numTuples = floats.length/3;
        List<T> list = new ArrayList<>(numTuples);
        try {
            for (int i=0; i<numTuples; i++) {
                // cls needs an accessible no-argument constructor. If one tuple fails, the list
                // keeps the tuples created before the failure.
                T t = cls.getDeclaredConstructor().newInstance();
                t.set(floats[i*3+0], floats[i*3+1], floats[i*3+2]);
                list.add(t);
            }
        } catch (InstantiationException | IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException ex) {
            System.getLogger(SGUtils.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
        }
        return list;
    }

    public static List<Vec3> toVec3List(List<Vector4f> list) {
        List<Vec3> result = new ArrayList<>(list.size());
        for (Vector4f v : list)
            result.add(new Vec3(v.x, v.y, v.z));
        return result;
    }

    /** Returns true unless n is a Switch child that is not selected by the Switch (child index or child mask) */
    public static boolean isSwitchChildSelected(Node n) {
        // Only the direct parent is checked; a node under a deselected Switch further up still
        // counts as selected.
        if (!(n.getParent() instanceof Switch))
            return true;

        Switch sw = (Switch)n.getParent();
        if (sw.getWhichChild() == Switch.CHILD_NONE)    return false;
        if (sw.getWhichChild() == Switch.CHILD_ALL)     return true;
        // With CHILD_MASK, the child's bit in the mask decides selection; otherwise whichChild
        // must equal the child's index.
        if (sw.getWhichChild() == Switch.CHILD_MASK)    return sw.getChildMask().get(sw.indexOfChild(n));
        return sw.getWhichChild() == sw.indexOfChild(n);
    }

        
    /**
     * Create universe. Respects setting hvrc.stereo and hvrc.stereo.eyeDistance
     * @param config
     * @return 
     */
    public static SimpleUniverse createUniverse(URL config) {
        ConfigContainer container = null;
        if (config != null)
            container = new ConfigContainer(config);
        return SGUtils.createUniverse(container);
    }
    
    /**
     * Create universe. Respects setting hvrc.stereo and hvrc.stereo.eyeDistance
     * @param config
     * @return 
     */
    public static SimpleUniverse createUniverse(ConfigContainer config) {
        if (config != null) {
            return new ConfiguredUniverse(config);
        }
        // Stereo is used only when the property is exactly "true"; a config always takes
        // precedence.
        if (!"true".equals(System.getProperty("hvrc.stereo"))) {
            return new SimpleUniverse(SGUtils.createCanvasOnDefaultScreen());
        } else {
            SimpleUniverse u = new SimpleUniverse(createStereoCanvasOnDefaultScreen());
            String eyeDistance = System.getProperty("hvrc.stereo.eyeDistance");
            if (eyeDistance != null) {
                // A non-numeric eyeDistance throws NumberFormatException. The eyes are placed
                // symmetrically on X: 0.064 gives -0.032 and +0.032.
                double dist = Double.parseDouble(eyeDistance);
                Point3d leftEye  = new Point3d(-dist/2, 0.0, 0.0);
                Point3d rightEye = new Point3d(+dist/2, 0.0, 0.0);
                PhysicalBody pBody = u.getViewer().getPhysicalBody();
                pBody.setLeftEyePosition(leftEye);
                pBody.setRightEyePosition(rightEye);
            }      
            return u;
        }
    }


    public static Canvas3D createCanvasOnDefaultScreen() {
        GraphicsConfigTemplate3D template3d = new GraphicsConfigTemplate3D();
        // Turn on FSAA if antialising 
        if ("true".equals(System.getProperty("j3d.implicitAntialiasing")))
            template3d.setSceneAntialiasing(GraphicsConfigTemplate3D.PREFERRED);
        // A 24-bit depth and 8-bit stencil buffer are requested; the returned configuration is the
        // best the default screen offers.
        template3d.setDepthSize(24);
        template3d.setStencilSize(8);
        GraphicsConfiguration config =
            GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                  .getBestConfiguration(template3d);

        Canvas3D canvas = new GpuQueryCanvas3D(config);
        return canvas;
    }

    public static Canvas3D createStereoCanvasOnDefaultScreen() {
        GraphicsConfigTemplate3D template3d = new GraphicsConfigTemplate3D();
        template3d.setStereo(GraphicsConfigTemplate3D.PREFERRED);
        template3d.setSceneAntialiasing(GraphicsConfigTemplate3D.PREFERRED);
        template3d.setDepthSize(24);
        template3d.setStencilSize(8);
        GraphicsConfiguration config = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template3d);
        Canvas3D canvas = new GpuQueryCanvas3D(config);
        canvas.setStereoEnable(true);
        return canvas;
    }

    private static class GpuQueryCanvas3D extends Canvas3D {
      /**
       * The flag is per canvas, so each canvas runs the GPU query once.
       */
      private boolean gpuInfoQueried = false;
      public GpuQueryCanvas3D(GraphicsConfiguration gc) {
        super(gc);
      }

      @Override
      public void postSwap() {
        super.postSwap();
        // Gather GPU info once, after the first swap of this canvas
        if (!gpuInfoQueried) {
            GpuInfoHelper.queryAndSetGpuInfo();
            gpuInfoQueried = true;
        }
      }
    }

  public static List<Geometry> getGeometries(Shape3D shape) {
    List<Geometry> geometries = new ArrayList<>();
    for (int i=0; i<shape.numGeometries(); i++) {
      geometries.add(shape.getGeometry(i));
    }
    return geometries;
  }

  public static List<Node> getChildren(Group group) {
    List<Node> children = new ArrayList<>();
    for (int i=0; i<group.numChildren(); i++)
      children.add(group.getChild(i));
    return children;
  }

  public static Scene convertNamedNodesToTransformGroups(Scene scene, Function<Node,Boolean> isNodeRemovable) {
    final Hashtable namedObjects = new Hashtable<>(
      convertNamedNodesToTransformGroups(scene.getNamedObjects(), isNodeRemovable)
    );
    // Callers get the converted table, with TransformGroups in place of the removed nodes, instead
    // of the scene's original named objects.
    return new SceneWrapper(scene) {
      @Override
      public Hashtable getNamedObjects() {
        return namedObjects;
      }
    };
  }

  /**
   * Convert named Nodes to TransformGroups. This is important if the Nodes are to be accessible later on.
   * How to get the Nodes out of scene graph depends on whether scene graph is live or not.
   * @param namedNodes
   * @param isNodeRemovable
   * @return
   */
  public static Map convertNamedNodesToTransformGroups(Map namedNodes, Function<Node,Boolean> isNodeRemovable) {
    Map namedTransforms = new HashMap<>(namedNodes);
    // The loop runs over a copy of the input, and put() only replaces values of existing keys. The
    // key set never changes during iteration, so no ConcurrentModificationException arises, and
    // the caller's map is left unmodified.
    for (Object key : namedTransforms.keySet()) {
      Node node = (Node)namedTransforms.get(key);
      if (isNodeRemovable.apply(node)) {
        // The parent is read before detachLive() so the new TransformGroup can be added where the
        // node used to hang; it is appended as the last child.
        Node nodeParent = node.getParent();
        // TransformGroups are only inserted if parent is of type Group
        if (nodeParent instanceof Group) {
          if (detachLive(node)) {
            // The node becomes the only child of a fresh TransformGroup with an identity matrix,
            // so its world placement is unchanged. The map entry then points at the wrapper
            // instead of the node.
            TransformGroup tg = SGUtils.createTransformGroup(new Mat4(), node);
            ((Group)nodeParent).addChild(tg);
            namedTransforms.put(key, tg);
          }
        }
      }
    }
    return namedTransforms;
  }

  
  /**
   * Sets all capabilities on obj (unless it is live or compiled) and recursively on its
   * children, geometries, appearance and appearance attributes.
   * @param obj 
   * @return 
   */
  public static <T extends SceneGraphObject> T setAllCapabilities(T obj) {
    // Null appearances, geometries and attributes end the recursion here.
    if (obj == null)
        return obj;
    // Cannot set capabilties on live elements
    if (!(obj.isLive() || obj.isCompiled())) {
        // Bits 0 to 99 are set as a blanket range. Live or compiled objects are skipped because
        // Java3D rejects capability changes on them.
        for (int index = 0; index < 100; index++) {
            obj.setCapability(index);
        }
    }
    // Recursion continues below a live or compiled object, but its children are live or compiled
    // as well, so they are skipped too. Links are not followed.
    if (obj instanceof Group) {
        Group group = (Group) obj;
        for (int i = 0; i < group.numChildren(); i++) {
            setAllCapabilities(group.getChild(i));
        }
    } else if (obj instanceof Shape3D) {
        Shape3D shape = (Shape3D) obj;
        setAllCapabilities(shape.getAppearance());
        for (int index = 0; index < shape.numGeometries(); index++)
            setAllCapabilities(shape.getGeometry(index));
    }
    else if (obj instanceof Appearance) {
        Appearance app = (Appearance) obj;
        setAllCapabilities(app.getColoringAttributes());
        setAllCapabilities(app.getLineAttributes());
        setAllCapabilities(app.getMaterial());
        setAllCapabilities(app.getPointAttributes());
        setAllCapabilities(app.getPolygonAttributes());
        setAllCapabilities(app.getRenderingAttributes());
        setAllCapabilities(app.getTexCoordGeneration());
        setAllCapabilities(app.getTexture());
        setAllCapabilities(app.getTextureAttributes());
        setAllCapabilities(app.getTransparencyAttributes());
    }
    return obj;
  }
  
  public static class NodeFilter implements Function<Node, Boolean> {
        private boolean acceptNotPickable       = true;
        private boolean acceptSwitchedOffNodes  = true;

        public NodeFilter() {
        }

        public NodeFilter(boolean acceptNotPickable, boolean acceptSwitchedOffNodes) {
            this.acceptNotPickable      = acceptNotPickable;
            this.acceptSwitchedOffNodes = acceptSwitchedOffNodes;
        }

        /**
         * Filter out unwanted nodes
         */
        @Override
        public Boolean apply(final Node n) {
            // Each check applies only when its flag is false; the default constructor accepts
            // every node.
            if (  !acceptNotPickable
                && !n.getPickable()
               )    return false;
            if  (  !acceptSwitchedOffNodes
                && !isSwitchChildSelected(n)
               )    return false;
            return true;
        }
    }
}
