package no.zenriro.hvrc.utils.roominfo.ui.tree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import no.zenriro.hvrc.utils.UtilsI18N;
import no.zenriro.hvrc.utils.j3d.AppearanceUpdater;
import no.zenriro.hvrc.utils.j3d.PolygonModeUpdater;

import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

/*
 * Description: The RoomConfiguratorTree class shows all the components of a loaded room in a JTree. With the JCheckBox
 * and the JCheckBoxTree the components can be hided and visible.
 */
public class RoomConfiguratorTree extends JPanel implements RoomConfiguratorTreeInterface
{
	// The original room graph
	private Group							roomRoot;

	private CustomTree						roomTree;

	private String							roomId;

	private DefaultTreeModel				treeModel;

	private DefaultMutableTreeNode			root;

	private JCheckBox						modeCheckBox;

	private Map<Object, String>			reversedHash;

	private final Map<String, NodeUserObject>	nameToNouTable;

	/** Contains the names of the objects in the tree and connected node */
	private Hashtable						namedObjects;

	private RoomConfigurator				roomConfigurator;

	/**
	 * If the number of nodes in the tree does not exceed the <code>expandRowLimit</code> the tree will be exanded.
	 * Otherwise the tree will just show the root node.
	 */
	private int								expandRowsLimit	= 200;

	private int								nodeCount;

	private boolean						allowModeChange	= true;

	/**
	 * Creates the tree with mode change allowed. Calls the <code>initTree</code> tree method that initiates the tree.
	 */
	public RoomConfiguratorTree()
	{
		this(true);
	}

	public RoomConfiguratorTree(boolean allowModeChange)
	{
		this.allowModeChange = allowModeChange;
		// Maps scene-graph nodes to their names. reverseHash later replaces it with a Hashtable.
		reversedHash = Collections.synchronizedMap(new HashMap<Object, String>());
		nameToNouTable = Collections.synchronizedMap(new HashMap<String, NodeUserObject>());
		initTree();
		initComponents();
		roomConfigurator = new RoomConfigurator();
	}

	/** @see no.zenriro.hvrc.utils.roominfo.ui.tree.RoomConfiguratorTreeInterface#getObjects() */
	@Override
	public String[] getObjects()
	{
		// One name per entry of reversedHash. Before any room is loaded the array is empty.
		String[] objects = new String[reversedHash.size()];
		int cnt = 0;
		for (Iterator it = reversedHash.values().iterator(); it.hasNext();)
			objects[cnt++] = (String) it.next();
		return objects;
	}

	/** @see no.zenriro.hvrc.utils.roominfo.ui.tree.RoomConfiguratorTreeInterface#getHiddenObjects() */
	@Override
	public String[] getHiddenObjects()
	{
		return roomConfigurator.getHiddenObjects();
	}

	/** @see no.zenriro.hvrc.utils.roominfo.ui.tree.RoomConfiguratorTreeInterface#hide(java.lang.String) */
	@Override
	public void hide(String name)
	{
		// Names not in the current tree are ignored. nodeChanged repaints the checkbox to match.
		NodeUserObject nou = nameToNouTable.get(name);
		if (nou != null)
		{
			roomConfigurator.hide(nou);
			nou.selected = false;
			treeModel.nodeChanged(nou.getTreeNode());
		}
	}

	/** @see no.zenriro.hvrc.utils.roominfo.ui.tree.RoomConfiguratorTreeInterface#show(java.lang.String) */
	@Override
	public void show(String name)
	{
		// Names not in the current tree are ignored.
		NodeUserObject nou = nameToNouTable.get(name);
		if (nou != null)
		{
			roomConfigurator.show(nou);
			nou.selected = true;
			treeModel.nodeChanged(nou.getTreeNode());
		}
	}

	/**
	 * Update the tree with a new room.
	 * 
	 * @param namedObjects Hashtable containing all the names of the room components as keys and all the connected
	 *            Trasformgroup/Switches as members.
	 * @param roomRoot The Group with all the original room components. This Graph has to be the same that was used in
	 *            <code>namedObjects</code>
	 * @param roomId The name of the new room
	 */
	@Override
	public void updateTree(Hashtable namedObjects, Group roomRoot, String roomId)
	{
		this.namedObjects = namedObjects;
		this.roomRoot = roomRoot;
		this.roomId = roomId;
		if (this.roomId != null)
			root.setUserObject(this.roomId);
		else
			root.setUserObject("");

		// reverseHash must run before updateTree, because createTree finds names through
		// reversedHash. clear drops the hidden and wireframe state of the previous room. A null
		// namedObjects keeps the old reversed map, but updateTree then shows only the placeholder.
		reverseHash();
		roomConfigurator.clear();
		updateTree();

		if (allowModeChange)
			AppearanceUpdater.replaceSharedAppearances(this.roomRoot);
	}

	/**
	 * Sets the polygon mode used when a node is shown again in wireframe mode.
	 * 
	 * @param resetPolygonMode The polygon mode
	 */
	public void setResetPolygonMode(int resetPolygonMode)
	{
		roomConfigurator.setResetPolygonMode(resetPolygonMode);
	}

	/**
	 * Gets the nodes currently shown in wireframe.
	 * 
	 * @return The list of wireframe nodes
	 */
	public List getWireframeNodes()
	{
		return roomConfigurator.getWireframeNodesList();
	}

	/**
	 * If the number of nodes in the tree does not exceed the <code>expandRowLimit</code> the tree will be exanded.
	 * Otherwise the tree will just show the root node.
	 * 
	 * @param expandRowsLimit The new limit
	 */
	public void setExpandRowsLimit(int expandRowsLimit)
	{
		this.expandRowsLimit = expandRowsLimit;
	}

	/**
	 * If the number of nodes in the tree does not exceed the <code>expandRowLimit</code> the tree will be exanded.
	 * Otherwise the tree will just show the root node.
	 * 
	 * @return The current <code>expandRowsLimit</code> limit
	 */
	public int getExpandRowsLimit()
	{
		return expandRowsLimit;
	}

	/** Initiate the visual components of the tree */
	private void initComponents()
	{
		setBorder(new EmptyBorder(4, 4, 4, 4));
		setLayout(new BorderLayout());

		// The constructor has already run initTree, so the tree is only created here if it is
		// missing.
		if (roomTree == null)
			initTree();

		add(roomTree, BorderLayout.WEST);

		if (allowModeChange)
		{
			modeCheckBox = new JCheckBox(UtilsI18N.get("Show_Wireframe"));
			// Switching mode re-applies every currently hidden object in the new mode.
			modeCheckBox.addActionListener(e -> {
				if (modeCheckBox.isSelected())
					roomConfigurator.setMode(RoomConfigurator.WIREFRAME_MODE);
				else
					roomConfigurator.setMode(RoomConfigurator.HIDE_MODE);
			});
			add(modeCheckBox, BorderLayout.SOUTH);
		}
	}

	/**
	 * Update the tree with all the components from the <code>namedObjects</code> and the <code>roomRoot</code>
	 */
	private void updateTree()
	{
		root.removeAllChildren();
		nameToNouTable.clear();

		if (namedObjects != null && roomRoot != null && namedObjects.size() > 0)
		{
			nodeCount = 0;
			createTree(roomRoot, root);
			treeModel.reload();

			// The tree is expanded only when it holds at most expandRowsLimit named nodes, 200 by
			// default.
			if (nodeCount <= expandRowsLimit)
				expandTree();

			// At least one named node was added, so the placeholder is skipped.
			if (root.getChildCount() > 0)
				return;
		}

		// No named node was found. A placeholder row with a null scene node is shown instead.
		DefaultMutableTreeNode father = new DefaultMutableTreeNode();
		father.setUserObject(new NodeUserObject(UtilsI18N.get("No_components."), null, father));
		addToTree(father, root);
		treeModel.reload();
	}

	/**
	 * Recursive method that sets up the tree.
	 * 
	 * @param group Group to start with
	 * @param father The "root" DefaultMutableTreeNode
	 */
	private void createTree(Group group, DefaultMutableTreeNode father)
	{
		for (int i = 0; i < group.numChildren(); i++)
		{
			Node n = group.getChild(i);
			DefaultMutableTreeNode treeNode = father;
			// Only named TransformGroups and Switches get a row. Unnamed groups are still walked,
			// and their named descendants attach to the row of the nearest named ancestor.
			if ((n instanceof TransformGroup || n instanceof Switch) && reversedHash.get(n) != null)
			{
				treeNode = new DefaultMutableTreeNode();
				NodeUserObject nou = new NodeUserObject(reversedHash.get(n), n, treeNode);
				treeNode.setUserObject(nou);
				addToTree(treeNode, father);
				nodeCount++;
				nameToNouTable.put(reversedHash.get(n), nou);
			}

			if (n instanceof Group)
				createTree((Group) n, treeNode);
		}
	}

	/** Initiate the tree and the model */
	private void initTree()
	{
		// Create the tree model
		roomTree = new CustomTree();
		roomTree.setCellRenderer(new CustomRenderer());
		root = new DefaultMutableTreeNode("");
		treeModel = new DefaultTreeModel(root);
		roomTree.setModel(treeModel);

		roomTree.putClientProperty("JTree.lineStyle", "Angled");

		// allow only one selected node
		roomTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		roomTree.setEditable(false);
		roomTree.setRowHeight(-1);
		setOpaque(false);
	}

	/**
	 * Adds the <code>treeNode</code> to the <code>father</code> in alphabetical order. E.g. B will be inserted between
	 * A and C. 1, B, { }, # a, b, c
	 * 
	 * @param treeNode The node to be added to the tree
	 * @param father The father that will receive the <code>treeNode</code>
	 */
	private void addToTree(DefaultMutableTreeNode treeNode, DefaultMutableTreeNode father)
	{
		if (treeNode == null || father == null)
			return;
		// Case-insensitive insertion before the first larger name; equal names go after existing
		// ones. For example, "b" into [A, C]: "A" is not larger, giving offset 1, and "C" is, so
		// "b" lands at index 1.
		String insertString = treeNode.toString();
		int insertPos = 0;
		int insertPosOffset = 0;

		for (int i = 0; i < father.getChildCount(); i++)
		{
			String nextString = father.getChildAt(i).toString();
			if (insertString.compareToIgnoreCase(nextString) < 0)
				break;
			else
				insertPosOffset++;
		}
		insertPos += insertPosOffset;

		// Put it where it belongs
		father.insert(treeNode, insertPos);
	}

	/** Reverse the <code>namedObjects</code> Hashtable and put it in the instance variable <code>reversedHash</code> */
	private void reverseHash()
	{
		if (namedObjects == null)
			return;

		// Keys become values, mapping scene node to name. A node listed under two names keeps only
		// one of them, and a key that is not a String fails the cast.
		reversedHash = new Hashtable(namedObjects.size());

		for (Iterator e = namedObjects.keySet().iterator(); e.hasNext();)
		{
			Object obj = e.next();
			reversedHash.put(namedObjects.get(obj), (String) obj);
		}
	}

	/** Expand the JTree */
	private void expandTree()
	{
		// getRowCount grows as rows open, so the loop also reaches rows revealed by earlier
		// expansions and opens the whole tree.
		for (int i = 0; i < roomTree.getRowCount(); i++)
			roomTree.expandRow(i);
	}

	private class CustomTree extends JTree
	{
		public CustomTree()
		{
			// A toggle click count of -1 stops clicks from expanding or collapsing rows, so a
			// click only flips visibility.
			setToggleClickCount(-1);
			addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					// Only a plain left click acts. With Shift, Ctrl or another button held, the
					// modifiers differ and the click is ignored.
					if (e.getModifiers() != InputEvent.BUTTON1_MASK)
						return;
					Object userObj = null;
					TreePath row = getPathForLocation(e.getX(), e.getY());
					if (row != null)
					{
						DefaultMutableTreeNode element = (DefaultMutableTreeNode) row.getLastPathComponent();
						// Any row holding a NodeUserObject toggles. This includes the placeholder,
						// whose scene node is null.
						if (element.getUserObject() instanceof NodeUserObject)
						{
							NodeUserObject nou = (NodeUserObject) element.getUserObject();
							nou.selected = !nou.selected;
							repaint();

							if (nou.selected)
								roomConfigurator.show(nou);
							else
								roomConfigurator.hide(nou);
						}
					}
				}
			});
		}

		/** @see javax.swing.JComponent#paint(java.awt.Graphics) */
		@Override
		public void paint(Graphics g)
		{
			// A row height of -1 lets each row take its renderer's preferred height, so rows with
			// and without a checkbox are sized separately.
			setRowHeight(-1);
			super.paint(g);
		}
	}

	/**
	 * CustomRenderer that handles JCheckBoxTree and the images and texts of the each node.
	 * 
	 */
	private class CustomRenderer implements TreeCellRenderer
	{
		private static final String		ROOT_ICON		= "no/zenriro/hvrc/utils/roominfo/ui/tree/images/rootIcon.gif";
		private static final String		GROUP_ICON		= "no/zenriro/hvrc/utils/roominfo/ui/tree/images/groupIcon.gif";
		private static final String		CHILDREN_ICON	= "no/zenriro/hvrc/utils/roominfo/ui/tree/images/childrenIcon.gif";

		// Image data
		private String						imageString;
		private ImageIcon					icon;

		// Swing components
		private JLabel						label;
		private JPanel						panel;
		/**
		 * The checkbox is only drawn. Clicks are handled by the tree's mouse listener, not by this
		 * component.
		 */
		private JCheckBox					checkBox			= new JCheckBox();
		private NodeUserObject				userObj;
		private JComponent					returnComponent;
		private Component[]				components;

		// Set foreground and background color
		private Color						fgColor;
		private Color						bgColor;
		private Font						font;
		private FlowLayout					layout;

		public CustomRenderer()
		{
			// Set up the different elements
			label = new JLabel();
			panel = new JPanel();
			layout = new FlowLayout(FlowLayout.LEFT, 0, 0);
			panel.setLayout(layout);
		}

		/** @see javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean) */
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			returnComponent = checkCategory(value);
			components = returnComponent.getComponents();
			// A new DefaultTreeCellRenderer is created on every call only to read the default tree
			// font.
			font = new DefaultTreeCellRenderer().getFont();

			if (selected)
			{
				fgColor = UIManager.getColor("Tree.selectionForeground");
				bgColor = UIManager.getColor("Tree.selectionBackground");
			}
			else
			{
				fgColor = UIManager.getColor("Tree.textForeground");
				bgColor = UIManager.getColor("Tree.textBackground");
			}

			returnComponent.setForeground(fgColor);
			returnComponent.setBackground(bgColor);
			returnComponent.setFont(font);
			if (components != null && components.length > 0)
			{
				for (int i = 0; i < components.length; i++)
				{
					components[i].setForeground(fgColor);
					components[i].setBackground(bgColor);
					components[i].setFont(font);
				}
			}

			return returnComponent;
		}

		/**
		 * Checks the actual value of the <code>value</code> Object. Chooses which image to be shown and if the
		 * JCheckBoxTree will be visible. Replaces the retrieved <code>value</code> with the panel.
		 * 
		 * @param value Contains the current node name and an Object to check which type of node it is
		 * @return The panel which contains the image, text and JCheckBoxTree if selected.
		 */
		protected JComponent checkCategory(Object value)
		{
			// The same panel, label and checkbox serve every row, so the previous row's children
			// must be removed first.
			JPanel panel = this.panel;
			this.panel.removeAll();
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

			if (!(node.getUserObject() instanceof NodeUserObject))
			{

				// Paint he rootNode without CHECKBOX
				imageString = ROOT_ICON;
				// A row whose user object is not a NodeUserObject (the room root) gets the root
				// icon and no checkbox.
				icon = new ImageIcon(getClass().getClassLoader().getResource(imageString));
				label.setIcon(icon);
				label.setText(node.getUserObject().toString());
				this.panel.add(label);
			}
			else
			{
				userObj = (NodeUserObject) node.getUserObject();

				int nodeType = userObj.getType();
				// Only GROUP rows carry a checkbox, and it mirrors selected.
				if (nodeType == NodeUserObject.GROUP)
				{
					imageString = GROUP_ICON;
					icon = new ImageIcon(getClass().getClassLoader().getResource(imageString));
					label.setIcon(icon);
					label.setText(userObj.getName());
					checkBox.setSelected(userObj.selected);

					// Draw the tree with CHECKBOX
					this.panel.add(checkBox);
					this.panel.add(label);

				}
				else if (nodeType == NodeUserObject.CHILDREN)
				{
					imageString = CHILDREN_ICON;
					icon = new ImageIcon(getClass().getClassLoader().getResource(imageString));
					label.setIcon(icon);
					label.setText(node.getUserObject().toString());

					// Paint he children without CHECKBOX
					this.panel.add(label);
				}
			}

			// Needed for painting in general - All used properties (like checkbox) set before
			return panel;
		}

	}

	/**
	 * Holds the current node as a Group or a Children.
	 * 
	 */
	private class NodeUserObject
	{
		public static final int		GROUP				= 1;
		public static final int		CHILDREN			= 2;
		private int				type;
		private String				name;
		private Node					node;
		private DefaultMutableTreeNode	treeNode;
		private Transform3D			origT3D				= null;
		public boolean				selected			= true;

		/**
		 * Constructor for a Group or a Children.
		 * 
		 * @param name Name of the node/group
		 * @param node The node itself
		 * @param treeNode The <code>DefaultMutableTreeNode</code> connected to this node
		 */
		public NodeUserObject(String name, Node node, DefaultMutableTreeNode treeNode)
		{
			this.name = name;
			this.node = node;
			this.treeNode = treeNode;

			// Only a TransformGroup whose transform can be read becomes GROUP, and its transform
			// is saved so show can restore it. A Switch starts unchecked if it shows no child. A
			// null node (the placeholder) is CHILDREN. Any other node keeps type 0, and the
			// renderer then adds nothing to its row.
			if (node instanceof TransformGroup && ((TransformGroup) node).getCapability(TransformGroup.ALLOW_TRANSFORM_READ))
			{
				type = GROUP;
				origT3D = new Transform3D();
				((TransformGroup) node).getTransform(origT3D);
			}
			else if (node instanceof Switch)
			{
				type = GROUP;
				selected = ((Switch) node).getWhichChild() != Switch.CHILD_NONE;
			}
			else if (node == null)
				type = CHILDREN;
		}

		/**
		 * Set the type of the current node. Either GROUP or CHILDREN
		 * 
		 * @param type The new NodeUserObject type
		 */
		public void setType(int type)
		{
			this.type = type;
		}

		/**
		 * Gets the current node type. Either GROUP or CHILDREN.
		 * 
		 * @return
		 */
		public int getType()
		{
			return type;
		}

		/**
		 * Sets the name of the node
		 * 
		 * @param name
		 */
		public void setName(String name)
		{
			this.name = name;
		}

		/**
		 * Gets the name of the node
		 * 
		 * @return
		 */
		public String getName()
		{
			return name;
		}

		@Override
		public String toString()
		{
			return name;
		}

		/**
		 * Gets the <code>Node</code> of the <code>NodeUserObject</code>.
		 * 
		 * @return The node
		 */
		public Node getNode()
		{
			return node;
		}

		/**
		 * Gets the <code>DefaultMutableTreeNode</code> connected to the <code>NodeUserObject</code>
		 * 
		 * @return The <code>DefaultMutableTreeNode</code>
		 */
		public DefaultMutableTreeNode getTreeNode()
		{
			return treeNode;
		}

		/**
		 * Gets the <code>Transform3D</code> of the current <code>Node</code>
		 * 
		 * @return The original <code>Transform3D</code> if it exists. <code>null</code> otherwise
		 */
		public Transform3D getOriginalTransform()
		{
			return origT3D;
		}
	}

	private class RoomConfigurator
	{
		static final int		HIDE_MODE			= 1000;
		static final int		WIREFRAME_MODE	= 1010;

		/**
		 * Starts in hide mode, matching the unchecked wireframe box.
		 */
		private int				mode				= HIDE_MODE;
		private Transform3D		scaleDownT3D;
		private Node			j3dNode;
		private Transform3D		t3D;
		private List			wireframeNodeList;
		private List			hiddenList;
		private int				resetPolygonMode	= PolygonAttributes.POLYGON_FILL;

		public RoomConfigurator()
		{
			scaleDownT3D = new Transform3D();
			// Hiding shrinks a TransformGroup to a uniform scale of 1e-12 instead of detaching it.
			// The graph stays intact and show can put back the saved transform.
			scaleDownT3D.set(0.000000000001);
			wireframeNodeList = new ArrayList();
			hiddenList = new ArrayList();
		}

		/**
		 * Sets whether the configurator should visualize a room with hidden objects, or all objects in wireframe.
		 * 
		 * @param mode <code>HIDE_MODE</code> or <code>WIREFRAME_MODE</code>
		 */
		public void setMode(int mode)
		{
			if (mode == this.mode)
				return;

			int newMode = mode;

			// Show each hidden object in the old mode and hide it again in the new mode
			mode = this.mode;
			// Each hidden object is shown again under the old mode and then hidden under the new
			// one. show removes an entry and hide appends it, so reading index 0 size times visits
			// each entry once.
			int size = hiddenList.size();
			for (int i = 0; i < size; i++)
			{
				NodeUserObject nou2 = (NodeUserObject) hiddenList.get(0);
				// Show it
				this.mode = mode;
				show(nou2);

				// Hide it
				this.mode = newMode;
				hide(nou2);
			}

			this.mode = newMode;
		}

		public void clear()
		{
			wireframeNodeList.clear();
			hiddenList.clear();
		}

		public void hide(NodeUserObject nou)
		{
			if (hiddenList.contains(nou))
				return;
			j3dNode = nou.getNode();
			// In hide mode only TransformGroups with write access and Switches are changed and
			// recorded; other nodes are left untouched. Wireframe mode casts every node to Group.
			if (j3dNode != null)
				if (mode == HIDE_MODE)
				{
					if (j3dNode instanceof TransformGroup && ((TransformGroup) j3dNode).getCapability(TransformGroup.ALLOW_TRANSFORM_WRITE))
					{
						((TransformGroup) j3dNode).setTransform(scaleDownT3D);
						hiddenList.add(nou);
					}
					else if (j3dNode instanceof Switch)
					{
						((Switch) j3dNode).setWhichChild(Switch.CHILD_NONE);
						hiddenList.add(nou);
					}
				}
				else if (mode == WIREFRAME_MODE)
				{
					PolygonModeUpdater.changePolygonMode(PolygonAttributes.POLYGON_LINE, (Group) j3dNode);
					hiddenList.add(nou);

					wireframeNodeList.add(nou.getNode());
					// Disable if object is pickable
					if (j3dNode.getCapability(Node.ALLOW_PICKABLE_WRITE))
						try
						{
							// Wireframe nodes stay visible, so they are made unpickable while
							// hidden, but only when the capability allows it.
							j3dNode.setPickable(false);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
				}
		}

		public void show(NodeUserObject nou)
		{
			j3dNode = nou.getNode();
			if (j3dNode == null)
				return;
			if (mode == HIDE_MODE)
			{
				// SHOW
				if (j3dNode instanceof TransformGroup && ((TransformGroup) j3dNode).getCapability(TransformGroup.ALLOW_TRANSFORM_WRITE))
				{
					t3D = nou.getOriginalTransform();
					// Without a saved transform (no read capability) the node stays shrunk and
					// remains in hiddenList.
					if (t3D != null)
					{
						((TransformGroup) j3dNode).setTransform(t3D);
						hiddenList.remove(nou);
					}
				}
				else if (j3dNode instanceof Switch)
				{
					((Switch) j3dNode).setWhichChild(Switch.CHILD_ALL);
					hiddenList.remove(nou);
				}
			}
			else if (mode == WIREFRAME_MODE)
			{
				// A node keeps line mode while any still-hidden entry is a proper ancestor in the
				// tree. The path is scanned without its last element, which is the node itself.
				TreeNode[] entirePath = nou.getTreeNode().getPath();
				boolean alreadyChanged = false;

				for (int i = 0; i < hiddenList.size(); i++)
				{
					NodeUserObject nou2 = (NodeUserObject) hiddenList.get(i);
					DefaultMutableTreeNode treeNode2 = nou2.getTreeNode();
					for (int j = 0; j < entirePath.length - 1; j++)
						if (entirePath[j] == treeNode2)
						{
							alreadyChanged = true;
							break;
						}
				}

				if (!alreadyChanged)
				{
					// No point in changing to actual mode if it was already changed.
					PolygonModeUpdater.changePolygonMode(resetPolygonMode, (Group) j3dNode);
				}

				// Update lists
				hiddenList.remove(nou);

				wireframeNodeList.remove(nou.getNode());
				// Enable if object is pickable
				if (j3dNode.getCapability(Node.ALLOW_PICKABLE_WRITE))
					try
					{
						// Picking is restored only when the node allows pickable writes.
						j3dNode.setPickable(true);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
			}
		}

		/**
		 * Get the currently hidden objects names
		 * 
		 * @return Array with names of hidden objects
		 */
		public String[] getHiddenObjects()
		{
			// Names come out in the order the objects were hidden.
			ArrayList names = new ArrayList();
			for (int i = 0; i < hiddenList.size(); i++)
				if (hiddenList.get(i) instanceof NodeUserObject)
					names.add(((NodeUserObject) hiddenList.get(i)).getName());
			String[] hidden = new String[names.size()];
			names.toArray(hidden);
			return hidden;
		}

		/**
		 * Set how to reset polygon mode. The polygon mode will not be reset while an ancestor of the node is still
		 * hidden.
		 * 
		 * @param resetPolygonMode The polygon mode used to reset the initial polygon mode (
		 *            <code>PolygonAttributes.POLYGON_POINT</code>,
		 *            <code>PolygonAttributes.POLYGON_LINE</code>, <code>PolygonAttributes.POLYGON_FILL</code>).
		 *            Everything else will be ignored
		 */
		public void setResetPolygonMode(int resetPolygonMode)
		{
			// Any other value is ignored and the current mode is kept.
			if (resetPolygonMode == PolygonAttributes.POLYGON_FILL || resetPolygonMode == PolygonAttributes.POLYGON_LINE || resetPolygonMode == PolygonAttributes.POLYGON_POINT)
				this.resetPolygonMode = resetPolygonMode;
		}

		public List getWireframeNodesList()
		{
			// Returns the live list itself, which changes as nodes are hidden and shown.
			return wireframeNodeList;
		}

	}
}
