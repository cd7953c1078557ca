/*
 * Loads a window description either from a connected ProcSee system (the current window or one
 * named by picture) or from a local .lsd file. It shows the window's image in a Java 3D scene,
 * sized from the image's pixel dimensions, and wraps every shape in a ShapeWrapper that holds a
 * scaled 3D outline and editable tags. setProcSeeWindow resets the shared wrappers map and scene
 * group, then update fills both and hands the wrappers to ShapeEditor. In that dialog, tree
 * selection toggles outline visibility, a popup menu tags or deletes shapes, and ShapeTagPanel
 * edits tags. export writes the image as PNG plus a UTF-8 .shapes text file into a new named
 * folder.
 */
package no.zenriro.hvrc.create.util.viewer.procsee.utils.export;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.create.core.tags.Tag;
import no.zenriro.hvrc.create.core.tags.TagSelector;
import no.zenriro.hvrc.create.core.tags.TagUtils;
import no.zenriro.hvrc.create.core.tags.TagsI18N;
import no.zenriro.hvrc.create.layouttool.application.model.TagComponent;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ImageBoxGeometry;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSD;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDParser;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDPicture;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDShape;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDWindow;
import no.zenriro.hvrc.create.util.rules.ui.RuleResultTreeMultiSelectionListener;
import no.zenriro.hvrc.create.util.viewer.procsee.ProcSeeSystem;
import no.zenriro.hvrc.utils.grid.Grid;
import no.zenriro.hvrc.utils.imageutil.ImageUtil;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.ExamineBehavior;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.swing.Split;
import no.zenriro.procsee.api.rtm.PcRTM;
import no.zenriro.procsee.api.rtm.PeConnect;
import no.zenriro.procsee.api.rtm.PeConnectionError;
import no.zenriro.procsee.api.rtm.PeConnectionNotify;
import no.zenriro.procsee.api.rtm.PeDisconnect;
import no.zenriro.procsee.api.rtm.PeDisconnectInfo;
import no.zenriro.procsee.api.rtm.PiConnectionStateListener;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.universe.SimpleUniverse;

/**
 * Acts as the RTM connection listener by passing itself to ConnectionUI; only onConnect reacts, by
 * taking the live system from that dialog.
 */
public class ProcSeeExporter implements PiConnectionStateListener
	{
	// @formatter:off
	static final String[] TAG_LIST = { "reactor", "turbine", "important" };

	private JFrame frame;
	private JMenuBar menuBar;

	private JMenu connectMenu;
	private JMenuItem connectRTM;
	private JMenuItem disconnectRTM;

	private JMenu displayMenu;
	private JMenuItem loadCurrentWindow;
	private JMenuItem loadWindow; // using picture name
	private JMenuItem loadLocalWindow; // from .lsd file
	private JMenuItem shapeMenu;
	private JMenuItem exportWindow;

	/**
	 * These scene fields initialise in declaration order: the universe needs the canvas, viewTG
	 * needs the universe, and examine needs both, so reordering them breaks construction.
	 */
	public Canvas3D canvas3D = ObjectViewer.createCanvas(); 
	public SimpleUniverse simpleUniverse = new SimpleUniverse(canvas3D);
	
	/**
	 * The first transform group of the viewing platform; updateClipPlanes overwrites it to place
	 * the camera and examine moves it afterwards.
	 */
	public final TransformGroup viewTG = simpleUniverse.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0); 

	public final ExamineBehavior examine = new ExamineBehavior(canvas3D, viewTG); 
	
	/**
	 * root is attached to the universe in initScene; contentBG under it holds the LSD object and
	 * the shape group, and its bounds drive camera placement.
	 */
	private final BranchGroup root = SGUtils.createBranchGroup(); 
	private final Widget3D contentBG = new Widget3D(null);

	
	// @formatter:on

	float vwWidth = 1f;
	float vwHeight = 1f;
	LSD lsd = new LSD();
	
	/**
	 * Rebuilt for each window whose image path gives a URL; while it is null, update does nothing.
	 */
	BranchGroup shapeVisualisations; 
	
	/**
	 * One wrapper per shape object of currentWindow; cleared on window change and pruned by
	 * deleteSelection.
	 */
	HashMap<LSDShape, ShapeWrapper> wrappers = new HashMap<LSDShape, ProcSeeExporter.ShapeWrapper>(); 
	
	private ConnectionUI connUI;
	/**
	 * Set by onConnect and cleared by the Disconnect menu item; load actions check it and its
	 * isConnected state.
	 */
	private ProcSeeSystem procSeeSystem	= null;
	private LSDWindow currentWindow			= null;
	
	/**
	 * Only set when an image was loaded; export refuses to run without it.
	 */
	private ImageBoxGeometry.ImageAndTexture imageAndTexture = null;
	private ShapeEditor shapeEditor;
	
	/**
	 * main runs this on the Swing event thread; the UI must exist before initScene, because the
	 * canvas is placed in the frame first.
	 */
	public ProcSeeExporter()
		{
		initUI();
		initScene();
		}

	void initUI()
		{
		// Set before any component is created so that every component uses the system look.
		setLookAndFeel();

		frame = new JFrame();
		frame.setTitle("ProcSee RTM Exporter");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(canvas3D, BorderLayout.CENTER);

		menuBar = new JMenuBar();
		addConnectionMenu();
		addDisplayMenu();
		frame.setJMenuBar(menuBar);

		frame.pack();
		frame.setVisible(true);
		}

	void addConnectionMenu()
		{
		connectMenu = new JMenu("Connect");
		menuBar.add(connectMenu);

		connectRTM = new JMenuItem("Connect RTM");
		disconnectRTM = new JMenuItem("Disconnect");
		connectMenu.add(connectRTM);
		connectMenu.add(disconnectRTM);

		// The dialog gets this exporter as its connection listener; onConnect later reads the
		// system back from it.
		connUI = new ConnectionUI(frame, this);

		connectRTM.addActionListener(e ->
			{
			connUI.showDialog();
			});

		disconnectRTM.addActionListener(e ->
			{
			// Destroying and nulling the system makes the load actions silent no-ops until a new
			// connection.
			if (procSeeSystem != null)
				{
				System.out.println("Disconnect procSeeSystem");
				procSeeSystem.destroy();
				procSeeSystem = null;
				}
			});
		}

	void addDisplayMenu()
		{
		displayMenu = new JMenu("Display");
		menuBar.add(displayMenu);

		loadCurrentWindow = new JMenuItem("Load current window");

		loadCurrentWindow.addActionListener(e -> loadCurrentWindow());

		loadWindow = new JMenuItem("Load window...");

		loadWindow.addActionListener(e ->
			{
			String pictureName = JOptionPane.showInputDialog(frame, "Enter Picture Name:");
			// null means the dialog was cancelled; an empty entry is rejected with an error
			// message instead.
			if (pictureName == null)
				return; // dialog cancelled
			if (!pictureName.isEmpty())
				{
				loadWindow(pictureName);
				} else
				{
				JOptionPane.showMessageDialog(frame, "Picture cannot be empty.", "Error", JOptionPane.ERROR_MESSAGE);
				}
			});

		loadLocalWindow = new JMenuItem("Load local window...");

		loadLocalWindow.addActionListener(e ->
			{
			LSDWindow wind = LSDParser.load(frame);
			// A null result, for example from a cancelled file dialog, leaves the current window
			// in place.
			if (wind != null)
				{
				setProcSeeWindow(wind);
				}
			});

		// Created during initUI, so it exists before any window load, when update calls setShapes.
		shapeEditor = new ShapeEditor();

		shapeMenu = new JMenuItem("Shapes...");

		shapeMenu.addActionListener(e -> shapeEditor.setVisible(true));

		exportWindow = new JMenuItem("Export...");

		exportWindow.addActionListener(e -> export());

		displayMenu.add(loadCurrentWindow);
		displayMenu.add(loadWindow);
		displayMenu.add(loadLocalWindow);
		displayMenu.add(shapeMenu);
		displayMenu.add(exportWindow);
		}

	/**
	 * Builds the static scene: a grid, lights, a background, the examine behaviour and the root
	 * that owns all window content.
	 */
	void initScene()
		{
		// add scenegraphs
		simpleUniverse.addBranchGraph(Grid.createVisibleGridNoText(10, 10, 1f)); 
		simpleUniverse.addBranchGraph(SGUtils.createIndoorLights()); 
		
		simpleUniverse.addBranchGraph(root); 
		simpleUniverse.addBranchGraph(SGUtils.wrapInBrancGroup(SGUtils.createBackground(0.8f, 0.8f, 1f))); 
		
		
		simpleUniverse.addBranchGraph(SGUtils.wrapInBrancGroup(examine)); 
		root.addChild(contentBG);
		
		// A small front clip distance keeps close geometry visible, because content is only about
		// one unit across after the 0.001 pixel scale.
		simpleUniverse.getCanvas().getView().setFrontClipDistance(0.01); 

		contentBG.addContent(lsd.getObject());
		// Fits the camera to the empty LSD object once; each image load fits it again.
		updateClipPlanes();

		// Stays hidden until update runs with a loaded window and shape group.
		contentBG.setVisible(false); // hide for now 
		}

	/**
	 * Puts the camera at the content's centre, turns it, and backs it off by the bounding-box
	 * diagonal plus 0.1. For example, a diagonal of 2.0 gives distance 2.1 and a back clip of 6.3,
	 * so the whole content stays inside the view volume.
	 */
	void updateClipPlanes()
		{
		BBox sceneBBox = new BBox(contentBG.getBounds());

		// fix initial view position on window change
		examine.distance = sceneBBox.getSize().length() + 0.1f;
		viewTG.setTransform(new Mat4().translate(sceneBBox.getCenter()).rotateEuler(-0.7f, -0.2f, 0).translate(0, 0, examine.distance));			
		simpleUniverse.getCanvas().getView().setBackClipDistance(examine.distance * 3);
		System.out.println("examine.distance = " + examine.distance);				
		}
	
	
	private void setLookAndFeel()
		{
		try
			{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e)
			{
			e.printStackTrace();
			}
		}

	public static void main(String[] args)
		{
		SwingUtilities.invokeLater(ProcSeeExporter::new);
		}

	/**
	 * Does nothing, without any message, when no connected system exists.
	 */
	void loadCurrentWindow()
		{
		if (procSeeSystem != null && procSeeSystem.isConnected())
			{
			setProcSeeWindow(procSeeSystem.getCurrentRTMWindow());
			}
		}

	void loadWindow(String pictureName)
		{
		if (procSeeSystem != null && procSeeSystem.isConnected())
			{
			setProcSeeWindow(procSeeSystem.getWindowForPicture(pictureName));
			}
		}

	/**
	 * A different window clears all wrappers and detaches their outlines before the new shapes are
	 * read. The same window object skips that reset but still calls update. When the image path
	 * gives no URL, the old scale and shape group are kept, and update adds the new shapes to that
	 * group.
	 */
	private void setProcSeeWindow(LSDWindow wind)
		{
		if (currentWindow != wind)
			{
			System.out.println("current rtm window = " + currentWindow);
			currentWindow = wind;
			for (ShapeWrapper wr : wrappers.values())
				wr.destroy();
			wrappers.clear();
			System.out.println("imagePath = " + currentWindow.imagePath);

			List<LSDPicture> pictures = currentWindow.getPictures();
			System.out.println("num pictures = " + pictures.size());

			List<LSDShape> shapes = currentWindow.getShapes();
			System.out.println("num shapes (all pictures) = " + shapes.size());

			URL imageUrl = getAsUrl(currentWindow.imagePath);

			if (imageUrl != null)
				{
				// Loaded without the texture cache, so reloading a changed image file picks up the
				// new content.
				imageAndTexture = ImageBoxGeometry.loadTextureNoCaching(imageUrl); // does not cache textures

				int imageH = imageAndTexture.image.getHeight();
				int imageW = imageAndTexture.image.getWidth();

				// One pixel becomes 0.001 scene units; a 1000-pixel-wide image gives width 1.0.
				float scale = 0.001f;

				vwWidth = imageW * scale;
				vwHeight = imageH * scale;
				
				lsd.setWidth(vwWidth); 
				// Image height maps to the LSD depth, so the picture lies in the horizontal plane.
				lsd.setDepth(vwHeight); 
				
				lsd.setImageUrl(imageUrl);
				// The camera is refitted after the resize, so it frames the new image size.
				updateClipPlanes();
								
				// Detaching the previous group removes any outlines still attached from the last
				// window.
				if (shapeVisualisations != null)
					shapeVisualisations.detach(); 
				
				
				shapeVisualisations = SGUtils.createBranchGroup(); 
				// The offset moves the group by half the width and depth so that shape coordinates
				// line up with the content, and lifts it by twice the LSD height. For example,
				// width 1.92 gives x = -0.96.
				TransformGroup shTG = SGUtils.createTransformGroup(new Vec3(-0.5f * lsd.width.get(), 2*lsd.height.get(), -0.5f * lsd.depth.get()), shapeVisualisations); 
				contentBG.addContent(SGUtils.wrapInBrancGroup(shTG));
				}
			}

		update();
		}

	/**
	 * Makes wrappers only for shapes not yet in the map, so repeated calls for the same window add
	 * nothing twice. Each new outline starts hidden and is shown only through tree selection. The
	 * tree is then rebuilt from all wrappers in HashMap order, which is not the window's shape
	 * order.
	 */
	private void update()
		{
		if (currentWindow != null && shapeVisualisations != null)
			{
			contentBG.setVisible(true);

			for (LSDShape shape : currentWindow.getShapes())
				{
				if (!wrappers.containsKey(shape))
					{
					// Drawing uses a copy scaled by the content size; the unscaled shape stays the
					// map key.
					LSDShape scaledShape = LSDShape.getScaled(shape, vwWidth, vwHeight);
					Shape3D shape3D = LSDShape.getAsShape3D(scaledShape, true);
					Widget3D wd = new Widget3D(shape3D);
					
					shapeVisualisations.addChild(wd);
					wd.setVisible(false); // hide by default
					
					wrappers.put(shape, new ShapeWrapper(shape, scaledShape, wd));					
					}
				}
			
			shapeEditor.setShapes(new ArrayList<ProcSeeExporter.ShapeWrapper>(wrappers.values()));
			}
		}

	/**
	 * Returns null, after printing the stack trace, when URLUtils rejects the path.
	 */
	private URL getAsUrl(String imagePath)
		{
		try
			{
			URL imageUrl = URLUtils.createURL(imagePath);
			return imageUrl;
			}
		catch (MalformedURLException e)
			{
			e.printStackTrace();
			}

		return null;
		}

	/**
	 * The system object comes from the connection dialog, not from the port argument.
	 */
	public void onConnect(PcRTM port, PeConnect info)
		{
		System.out.println(this.getClass().getSimpleName() + ".onConnect");

		procSeeSystem = connUI.getProcSeeSystem();
		
		System.out.println("procSeeSystem = " + procSeeSystem);
		boolean isconn = procSeeSystem.isConnected(); 
		System.out.println("isConnected = " + isconn);
		}

	/**
	 * The remaining connection callbacks ignore their events; procSeeSystem is kept, and loads
	 * rely on isConnected to gate their work.
	 */
	public void onDisconnect(PcRTM port, PeDisconnect info, PeDisconnectInfo infoext)
		{
		}

	public void onNotify(PcRTM port, PeConnectionNotify info)
		{
		}

	public void onError(PcRTM port, PeConnectionError error)
		{
		}
	

	
	/**
	 * Asks for a parent folder and a name, creates a subfolder with that name, and writes name.png
	 * and name.shapes into it. Failures only clear the success flag, which is printed to the
	 * console; the user sees "Export finished." in every case that gets past the dialogs.
	 */
	void export()
		{
		if (imageAndTexture == null || currentWindow == null)
			{
			JOptionPane.showMessageDialog(frame, "No window with an image has been loaded.");
			return;
			}
		JFileChooser folderChooser = new JFileChooser();
        folderChooser.setDialogTitle("Select Folder");
        folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        
        int result = folderChooser.showOpenDialog(frame);
        
        if (result == JFileChooser.APPROVE_OPTION)
        	{
            File selectedFolder = folderChooser.getSelectedFile();
            
            String windowName = JOptionPane.showInputDialog(frame, "Enter Name for Exported Window:", "");
           
            System.out.println("export name = " + windowName); 
            
            // A cancelled name dialog ends the export without writing anything.
            if (windowName == null)
            	return; // dialog cancelled
            
            File windowDir = new File(selectedFolder, windowName);
            
            boolean success = true;
            
            try
				{
				// The canonical path is discarded; the call only matters for the IOException it
				// can throw, which aborts the export.
				windowDir.getCanonicalPath(); 
				if (!windowDir.exists())
					success = windowDir.mkdir(); 
				}
			catch (IOException e)
				{
				e.printStackTrace();
				return; 
				}
            catch (Exception e)
            	{
            	System.err.println("mkdir failed"); 
            	e.printStackTrace();
            	return; 
            	}
            
           
            File imageFile = new File(windowDir, windowName + ".png");
            try
				{
				ImageUtil.saveImage(imageAndTexture.image, imageFile.getPath());
				}
			catch (IOException e)
				{
				e.printStackTrace();
				success = false; 
				}
            
            File shapesFile = new File(windowDir, windowName + ".shapes");
            
            BufferedWriter out = null;
			try
				{
				// false opens the file for overwrite rather than append, so a re-export replaces
				// the earlier shapes file.
				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(shapesFile, false), StandardCharsets.UTF_8));
				out.append(currentWindow.getExportString()); 
				out.flush();
				}
			catch (IOException e)
				{
				e.printStackTrace();
				success = false;
				}
			finally
				{
				if (out != null)
					try
						{
						out.close();
						}
					catch (IOException e)
						{
						e.printStackTrace();
						}
				}
            
            System.out.println("Done exporting. isOk = " + success); 
            
            JOptionPane.showMessageDialog(frame, "Export finished.");
            }
        }

	/**
	 * Returns null for paths with no shape node and for the bare root path, because the root node
	 * has no wrapper.
	 */
	static public ShapeWrapper getWrapper(TreePath  path)
		{
		ShapeTreeNode node = getNode(path); 
		return node != null ? node.shapeWrapper : null;
		}
	
	/**
	 * Walks from the last path element toward the root and returns the deepest ShapeTreeNode. In
	 * this tree the root is also a ShapeTreeNode, so any non-null path returns at least the root.
	 */
	static public ShapeTreeNode getNode(TreePath  path)
		{
		if (path != null)
			{
			Object[] objArr = path.getPath();
			for (int i = objArr.length - 1; i >= 0; i--)
				{
				Object obj = objArr[i];

				if (obj instanceof ShapeTreeNode)
					{
					return (ShapeTreeNode) obj;
					}
				}
			
			}
		return null; 
		}
	
	
	/**
	 * Links the window's shape, its scaled drawing copy, the 3D widget and an editable tag set
	 * seeded from the shape's tags. Its string form is the shape name, which is what the tree
	 * shows.
	 */
	public static class ShapeWrapper
		{
		public final LSDShape lsdShape;
		public final LSDShape  scaledLsdShape;
		public final Widget3D  visualisation;
		public final TagComponent tags = new TagComponent(); 
		
		
		public ShapeWrapper(LSDShape shape, LSDShape  scaledShape,  Widget3D wd)
			{
			lsdShape = shape;
			scaledLsdShape = scaledShape;
			visualisation = wd;
			
			for (String tag : shape.getTags())
				tags.addTag(tag); 
			}
		
		@Override
		public String toString()
			{
			return lsdShape.shapeName;
			}
		
		/**
		 * Only removes the outline from the scene; the tree node and the map entry are left to the
		 * caller.
		 */
		public void destroy()
			{
			visualisation.detach(); 
			}
		}
	
	
	/**
	 * Non-modal dialog that pairs the shape tree with the tag panel. Outline visibility follows
	 * tree selection: selected shapes are shown and deselected ones hidden.
	 */
	public class ShapeEditor implements TreeSelectionListener
		{
		JDialog 	dialog;
		JPanel		panel  ;
		ShapeTreePanel treePanel;
		ShapeTagPanel tagPanel;
		/**
		 * Raised around nodeStructureChanged so that valueChanged ignores the selection events the
		 * model rebuild fires.
		 */
		public boolean structChange = false; 
		
		public ShapeEditor()
			{
			dialog = new JDialog(frame, false); 
			dialog.setSize(400, 925);
			dialog.getRootPane().putClientProperty("Window.style", "small");
			dialog.setVisible(false);
			
			panel = new JPanel();
			panel.setLayout(new BorderLayout()); 
		

		    treePanel = new ShapeTreePanel(this, this); 
		    tagPanel = new ShapeTagPanel(); 
			
		    // The tree sits on top and the tag list below; 275 sets the size of the split's border
		    // component.
		    Split split = new Split(dialog, Split.Center.TOP, treePanel.getPanel(),  tagPanel.getPanel());
			split.setBorderComponentSize(275); 
			panel.add(split, BorderLayout.CENTER);
			
			dialog.add(panel); 
			}

		public void setVisible(boolean visible)
			{
			dialog.setVisible(visible);
			}
		
		/**
		 * Replaces all root children on every call, so the tree always mirrors the wrapper list it
		 * is given.
		 */
		public void setShapes(List<ShapeWrapper> shapes)
			{
			ShapeTreeModel model = (ShapeTreeModel) treePanel.getTree().getModel();
			ShapeTreeNode root = (ShapeTreeNode) model.getRoot(); 
			
			root.removeAllChildren(); 
			
			for (ShapeWrapper wr : shapes)
				{
				 ShapeTreeNode node = new ShapeTreeNode(wr); 
				 root.add(node); 
				}
			structChange  = true;
			model.nodeStructureChanged(root); 
			structChange = false; 
			}
		
		/**
		 * Only removes the nodes from the tree; deleteSelection has already handled the wrappers
		 * and the window data.
		 */
		public void removeNodes(List<ShapeTreeNode> nodes)
			{
			ShapeTreeModel model = (ShapeTreeModel) treePanel.getTree().getModel();
			ShapeTreeNode root = (ShapeTreeNode) model.getRoot(); 

			for (ShapeTreeNode wr : nodes)
				root.remove(wr); 
			
			structChange = true;
			model.nodeStructureChanged(root); 
			structChange = false; 
			}

		
	    /**
	     * The selection seen on the previous event, used to work out which outlines to hide.
	     */
	    private ArrayList<TreePath> oldSelectionPaths = new ArrayList<>();
	    
		@Override
		public void valueChanged(TreeSelectionEvent event)
			{
			if (!structChange)
				{
				TreePath[] paths = treePanel.getTree().getSelectionPaths();
				ArrayList<TreePath> newSelectionPaths = new ArrayList<>();
				// no paths when the selection has been cleared
				if (paths != null)
					newSelectionPaths.addAll(Arrays.asList(paths));

				// Paths from diff are hidden first and the whole new selection is shown second. A
				// shape that is still selected therefore ends up visible whatever the diff
				// contains.
				ArrayList<TreePath> diff = RuleResultTreeMultiSelectionListener.diff(oldSelectionPaths, newSelectionPaths);

				// first unselect old selections
				setSelected(diff.toArray(new TreePath[0]), false);
				
				// then update selections
				setSelected(newSelectionPaths.toArray(new TreePath[0]),  true);

				oldSelectionPaths = newSelectionPaths;
				
				
				// tags
				if (newSelectionPaths.size() == 1)
					{
					TreePath selPath =  treePanel.getTree().getSelectionPath();
					setSelected(selPath,  true); 
					tagPanel.setSelection(ProcSeeExporter.getWrapper(selPath));
					}
				}
			}

		private void setSelected(TreePath[] treePaths, boolean isSelected)
			{
	        for (TreePath path : treePaths)
	        	setSelected(path, isSelected);
			}
		
		
		 /**
		  * Paths without a wrapper, such as the root, change nothing and are only logged.
		  */
		 private void setSelected(TreePath treePath, boolean isSelected)
			{
			 ShapeWrapper shapeWrapper = ProcSeeExporter.getWrapper(treePath); 
			 if (shapeWrapper != null)
				 {
				shapeWrapper.visualisation.setVisible(isSelected);
				 }  
			 else 
				 System.out.println("error could not find wrapper object for path: " + treePath);
			}


		}
	
	
	
	/**
	 * Wraps the JTree in a scroll pane. The PopupMenu built in the constructor is kept in use only
	 * through the listeners it attaches to the tree.
	 */
	public class ShapeTreePanel
		{
		JPanel treePanel;
		JScrollPane treeScroll;
		JTree tree;

		public ShapeTreePanel(TreeSelectionListener treeSelectionListener, ShapeEditor editor)
			{
			treePanel = new JPanel();
			treeScroll = new JScrollPane();
			treeScroll.setBorder(null);
			tree = new JTree();
			tree.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

			tree.setModel(new ShapeTreeModel());

			tree.addTreeSelectionListener(treeSelectionListener);

			treeScroll.setViewportView(tree);

			treePanel.setLayout(new MigLayout("fill, insets 0"));

			treePanel.add(treeScroll, "grow");

			// context menu for tagging and deleting
			PopupMenu popupMenu = new PopupMenu(tree, editor);
			}

		public JPanel getPanel()
			{
			return treePanel;
			}

		public JTree getTree()
			{
			return tree;
			}

		}
	
	
	/**
	 * The root is a ShapeTreeNode holding the string "root" and no wrapper, which lets getNode and
	 * getWrapper treat it uniformly.
	 */
	public static class ShapeTreeModel extends DefaultTreeModel
		{
		public ShapeTreeModel()
			{
			super(new ShapeTreeNode("root")); 
			}
		}
	
	/**
	 * Only the wrapper constructor sets shapeWrapper; the Object constructor is used for the root.
	 */
	public static class ShapeTreeNode extends DefaultMutableTreeNode
		{
		ShapeWrapper shapeWrapper = null; 
		
		public ShapeTreeNode(Object userObject)
			{
			super(userObject);
			}
		
		public ShapeTreeNode(ShapeWrapper shapeWrapper)
			{
			super(shapeWrapper);
			this.shapeWrapper = shapeWrapper;
			}
		
		}
	
	
	/**
	 * Right-click menu for the tree: adds a TAG_LIST tag to the selected shapes or deletes them.
	 */
	public class PopupMenu
		{
		ShapeEditor editor; 
		JPopupMenu popupMenu = new JPopupMenu();
		JMenu tagMenu;
		JMenuItem delete;
		JTree jTree;

		public PopupMenu(JTree jTree, ShapeEditor editor)
			{
			this.editor = editor; 
			this.jTree = jTree;

			tagMenu = new JMenu("Add Tag");
			for (final String tag : TAG_LIST)
				{
				JMenuItem tagItem = new JMenuItem(tag);
				tagItem.addActionListener(e -> addTagToSelection(tag));
				tagMenu.add(tagItem);
				}
			popupMenu.add(tagMenu);
			
			delete = new JMenuItem("Delete");
			delete.addActionListener(e -> deleteSelection());
			popupMenu.add(delete);

			jTree.addTreeSelectionListener(new NoOpTreeSelectionListener());
			jTree.addMouseListener(new PopupMouseListener());
			}
		
		/**
		 * Adds the tag to each selected wrapper, then copies the combined tag value into both the
		 * original and the scaled shape, so both copies agree. The tag panel is not refreshed by
		 * this.
		 */
		public void addTagToSelection(String  tag)
			{
			TreePath[] treePaths = jTree.getSelectionPaths(); 
			
			if (treePaths != null)
				for (TreePath treePath : treePaths)
					{
					ShapeWrapper wrapper = getWrapper(treePath);
					if (wrapper != null)
						{
						wrapper.tags.addTag(tag);
						
						wrapper.lsdShape.tags = wrapper.tags.tags.get();
						wrapper.scaledLsdShape.tags = wrapper.tags.tags.get();
						}
					}
			}
		
		/**
		 * Collects only nodes that have a wrapper, so the root is skipped. It drops their map
		 * entries and outlines, removes their shapes from every picture of the current window, and
		 * finally prunes the tree.
		 */
		void deleteSelection()
			{
			TreePath[] treePaths = jTree.getSelectionPaths(); 
			List<LSDShape> removeList = new ArrayList<>(); 
			List<ShapeTreeNode> nodeList = new ArrayList<>(); 
			if (treePaths != null)
				for (TreePath treePath : treePaths)
					{
					ShapeTreeNode node = getNode(treePath); 
					if (node != null && node.shapeWrapper != null)
						{
						nodeList.add(node); 
						
						ShapeWrapper wr = node.shapeWrapper;
						// remove disp
						System.out.println("Remove shape: " + wr.lsdShape); 
						removeList.add(wr.lsdShape);
						wrappers.remove(wr.lsdShape);
						wr.destroy(); 
						}		
					}
			
			for (LSDPicture  pic : currentWindow.getPictures())
				{
				List<LSDShape> shapes = pic.getShapes(); 
				shapes.removeAll(removeList); 
				// The filtered list is stored back on the picture.
				pic.setShapes(shapes);
				}
			
			editor.removeNodes(nodeList);
			}
		

		private class PopupMouseListener extends MouseAdapter
			{
			public void mousePressed(MouseEvent event)
				{
				evaluatePopup(event);
				}

			public void mouseReleased(MouseEvent event)
				{
				evaluatePopup(event);
				}

			/**
			 * Checked on both press and release because Swing reports the popup trigger on
			 * different events on different platforms. The menu acts on the existing selection, so
			 * it is shown only when one exists.
			 */
			private void evaluatePopup(MouseEvent event)
				{
				if (event.isPopupTrigger())
					{
					if (jTree.getSelectionPath() != null)
						popupMenu.show(jTree, event.getX(), event.getY());
					}
				}
			}
		
		/**
		 * Registered with the tree but does nothing with its events.
		 */
		private class NoOpTreeSelectionListener implements TreeSelectionListener
			{
			@Override
			public void valueChanged(TreeSelectionEvent event)
				{
				}
			}
		}
	
	
	
	
	// allow multiple tags
	
	public	class ShapeTagPanel implements ListSelectionListener,  TagSelector.TagSelectorListener
	 {
		JPanel panel;
		JList<String> tagList;
		JButton	addTagBtn;
		JButton removeTagBtn ;
		TagSelector tagSelector;
		
		
		
		
		/**
		 * Edits the tags of the single selected wrapper. The "+" button opens a modal TagSelector
		 * limited to TAG_LIST, and setTags below is that selector's callback, which rewrites the
		 * list and the wrapper's tags. The "-" button takes the selected list entries out of the
		 * selector's selection.
		 */
		public ShapeTagPanel()
			{
			tagSelector = new TagSelector(frame, null);
			tagSelector.addTagSelectorListener(this);
			tagSelector.setModal(true);
			tagSelector.setAlwaysOnTop(true);
			tagSelector.setItemList(TAG_LIST);
			
			panel = new JPanel(new BorderLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			panel.setOpaque(false);
			
			
			tagList = new JList<String>();
			// enable multi-selection
			tagList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			tagList.addListSelectionListener(this);
			JScrollPane sp = new JScrollPane(tagList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			panel.add(sp, BorderLayout.CENTER);
			
			JPanel segmentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			
			addTagBtn = new JButton();
			addTagBtn.setText("+");
			addTagBtn.setToolTipText(TagsI18N.getString("Add_Tag"));
			addTagBtn.putClientProperty("JButton.buttonType", "segmentedTextured");
			addTagBtn.putClientProperty("JButton.segmentPosition", "first");
			addTagBtn.setFocusable(false);
			segmentPanel.add(addTagBtn);
			
			addTagBtn.addActionListener(e -> tagSelector.setVisible(true));
			
			removeTagBtn = new JButton();
			removeTagBtn.setText("-");
			removeTagBtn.setToolTipText(TagsI18N.getString("Remove_Tag"));
			removeTagBtn.putClientProperty("JButton.buttonType", "segmentedTextured");
			removeTagBtn.putClientProperty("JButton.segmentPosition", "last");
			removeTagBtn.setFocusable(false);
			segmentPanel.add(removeTagBtn);
			
			removeTagBtn.addActionListener(e -> remove());
			
			panel.add(segmentPanel, BorderLayout.SOUTH);
			
			tagSelector.setLocationRelativeTo(panel);
			}
		

		/**
		 * Turns the selected strings into Tag objects and removes them from the selector's current
		 * selection before handing the reduced set back. The button is then disabled until the
		 * list selection changes again.
		 */
		private void remove()
			{
			List<Tag> delTags = TagUtils.toList(getSelection().toArray(new String[]{})); 
			List<Tag> tags = tagSelector.getSelection(); 
			
			for (Tag tag : delTags)
				tags.remove(tag); 

			tagSelector.setSelection(tags.toArray(new Tag[tags.size()])); 			
			removeTagBtn.setEnabled(false);
			}
		
		private String[] getSelectionArr()
			{
			return tagList.getSelectedValuesList().toArray(new String [] {}); 
			}

		private List<String>  getSelection()
			{
			return tagList.getSelectedValuesList(); 
			}

		
		public JPanel getPanel()
			{
			return panel;
			}

		// set selection for single element
		ShapeWrapper selection = null;
		public void setSelection(ShapeWrapper wrapper)
			{
			String[] tags;
			if (wrapper != null)			
				tags = TagUtils.split(wrapper.tags.tags.get()); 
			else tags = new String [] { "<none>" }; 
			
			// prevent feedback loop
			skipAddTags = true; 
			
			tagList.setListData(tags);
			tagSelector.setSelection(TagUtils.getAsTags(tags));
			this.selection = wrapper; 
			
			skipAddTags = false;
			}
		
		@Override
		public void valueChanged(ListSelectionEvent e)
			{
			// Reacts only once a selection change has settled, and enables removal only while at
			// least one tag is selected.
			if (!e.getValueIsAdjusting())
				{
				removeTagBtn.setEnabled(tagList.getSelectedValuesList().toArray().length > 0);		
				}
			}
		
		/**
		 * Raised by setSelection so that setTags refreshes the list without writing back to a
		 * shape.
		 */
		private boolean skipAddTags = false; 
		@Override
		public void setTags(Tag[] tags)
			{
			tagList.clearSelection();
			tagList.setListData(tags.length > 0 ? TagUtils.getAsStrings(tags) : new String [] {"<none>"});
			
			if (selection != null && !skipAddTags)
				{
				selection.tags.tags.set(TagUtils.combine(tags));
				
				selection.lsdShape.tags = selection.tags.tags.get();
				selection.scaledLsdShape.tags = selection.tags.tags.get();
				}
			}
		}
	
	}
