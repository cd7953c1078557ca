/*
 * Browses a folder as a grid of square icon tiles, under a toolbar with two toggles: one for small
 * icons and one for showing only files that have stored thumbnails. Each folder change, and each
 * toggle, rebuilds every tile. The parent folder comes first, then directories, then files, each
 * group sorted by name. File tiles take their picture from a sibling ".modelbank" folder, or else
 * from the system icon. Clicking a folder tile opens that folder. A popup on a file tile renders a
 * thumbnail on a background thread and writes it into ".modelbank". The grid positions tiles
 * itself and reflows columns to the viewport width.
 */
package no.zenriro.hvrc.vred.ui.iconpathtree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.Scrollable;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.database.modeldb.ui.CategoryIcon;
import no.zenriro.hvrc.database.modeldb.ui.IconPanel;
import no.zenriro.hvrc.database.modeldb.ui.ModelIcon;
import no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard.ModelInformation;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.imageutil.ImageUtil;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.utils.swing.PopupTriggerHandler;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.util.ThreadUtils;
import no.zenriro.hvrc.vred.editor.EditorHelper;
import no.zenriro.hvrc.vred.editor.MockupEditor;
import no.zenriro.hvrc.vred.ui.pathtree.PathTreeCellRenderer;
import no.zenriro.hvrc.vreng.core.World;

import org.jogamp.java3d.BranchGroup;

public class FolderIconPanel extends JPanel {

    private JToolBar toolBar = new JToolBar();
    private IconGridPanel iconPanel;
    
    /**
     * Shows the panel for a fixed folder in a frame; any throwable is printed.
     */
    public static void main(String[] args) {
		try {
	    	String homeDir = "C:\\temp";
	    	File rootFile = new File(homeDir);

	    	JScrollPane scrollPane = new JScrollPane(new FolderIconPanel(rootFile));
	    	
	    	UIUtils.showComponentInJFrame(scrollPane);
		} catch (Throwable exc) {
			exc.printStackTrace();
		}
	}
	
    public FolderIconPanel(File rootFile) {
		super(new MigLayout("fill"));
		iconPanel = new IconGridPanel(rootFile, false);
		// Each toggle reads its own selected state from the event source and pushes it into the
		// grid, which then rebuilds.
		JToggleButton smallIcons = new JToggleButton(new LambdaAction("s", e -> {iconPanel.setSmallIcons(((JToggleButton)e.getSource()).isSelected()); }));
		JToggleButton onlyMeta = new JToggleButton(new LambdaAction("m", e -> {iconPanel.setOnlyMeta(((JToggleButton)e.getSource()).isSelected()); }));
		toolBar.add(smallIcons);
		toolBar.add(onlyMeta);
		add(toolBar, "dock north");
		// Horizontal scrolling is off because the grid tracks the viewport width and wraps into
		// more rows instead.
		add(new JScrollPane(iconPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "dock center");
    }
    
    class IconGridPanel extends JPanel implements Scrollable {
	
		private boolean smallIcons;
		private File folder;
		private boolean onlyMeta;
		
		public IconGridPanel(File rootFile, boolean smallIcons) {
		    this.smallIcons = smallIcons;
		    setBackground(Color.WHITE);
		    setFolder(rootFile);
		}
		
		public void setOnlyMeta(boolean onlyMeta) {
			this.onlyMeta = onlyMeta;
			// Icon size and filtering are fixed when a tile is made, so the current folder is
			// rebuilt from scratch.
			setFolder(folder);
		}

		void setSmallIcons(boolean b) {
			smallIcons = b;
			setFolder(folder);
		}
		
		private void setFolder(File rootFile) {
			folder = rootFile;
			removeAll();
		    // The parent entry is added first, so it sits in the first cell; a file system root
		    // has none.
		    if (rootFile.getParentFile()!=null) {
		    	addIconFile(rootFile.getParentFile());
		    }
		    // listFiles gives null for an unreadable folder or a non-folder, and sort turns that
		    // into an empty list.
		    for (File f : sort(rootFile.listFiles())) {
		    	addIconFile(f);
		    }        
		    // The outer panel is revalidated so the scroll pane picks up the grid's new preferred
		    // height.
		    FolderIconPanel.this.invalidate();
		    FolderIconPanel.this.validate();
		    FolderIconPanel.this.repaint();
		}

		private List<File> sort(File[] listFiles) {
			List<File> files = new ArrayList<>();
			if (listFiles!=null) {
				files.addAll(Arrays.asList(listFiles));
				Collections.sort(files, (f1, f2) -> {
					// XOR is true when exactly one of the two is a directory, and that one sorts
					// first. Otherwise names compare case-insensitively, so "a.wrl" comes before
					// "B.wrl".
					if (f1.isDirectory() ^ f2.isDirectory()) {
						return f1.isDirectory()?-1:1;
					} else {
						return f1.getName().compareToIgnoreCase(f2.getName());
					}
				});
			}
			return files;
		}

		private void addIconFile(File file) {
		    // Hidden entries are skipped. This includes ".modelbank" when it is marked hidden or,
		    // on Unix, because its name starts with a dot.
		    if (file.isHidden()) {
		    	return;
		    }
		    Object iconPanel = null;
		    if (file.isDirectory()) {
		    	// glyph ids: 21100 = parent folder, 21201 = folder
		    	int iconId = file.equals(folder.getParentFile())?21100:21201;
				// The last argument is false only for the parent entry.
				iconPanel = new CategoryIcon(file.getName(), iconId, smallIcons, iconId!=21100);
			} else {
			    File iconFile = getExistingIconFile(file);
				try {
					BufferedImage img = null;
					if (iconFile!=null) {
						img = ImageUtil.readImage(iconFile.toURI().toURL());
					}
					// With onlyMeta set, a file with no stored thumbnail gets no image and is left
					// out of the grid.
					if (!onlyMeta && img==null) {
						img = toBufferedImage(PathTreeCellRenderer.getSystemIconForFile(file.getPath()));
					}
					if (img!=null) {
						final FileIcon fileIcon = new FileIcon(file, img, smallIcons, true, true);
					    fileIcon.addMouseListener(new PopupTriggerHandler() {
							@Override
							protected void handlePopupTrigger(MouseEvent e) {
								JPopupMenu popup = new JPopupMenu();
								popup.add(new LambdaAction("Update meta", () -> {
									// iconFile is null when no thumbnail existed; saveIcon then
									// chooses a png path.
									updateMeta(fileIcon, iconFile);
								}));
								popup.show(e.getComponent(), e.getX(), e.getY());
								popup.setVisible(true);
							}
					    });
						iconPanel = fileIcon;
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
			if (iconPanel!=null) {
			    if (file.isDirectory()) {
					((IconPanel)iconPanel).addMouseListener(new MouseAdapter() {
					    public void mouseClicked(MouseEvent e) {
							super.mouseClicked(e);
							// A single left click is enough to open a folder.
							if (e.getClickCount()==1 && e.getButton()==MouseEvent.BUTTON1) {
								setFolder(file);
							}
					    }
					});                
			    }        
			    add((Component) iconPanel);
			}
	    }

		private BufferedImage toBufferedImage(Icon icon) {
			// An icon of zero width or height makes this constructor throw, and addIconFile's
			// catch then skips the file.
			BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics g = img.createGraphics();
			icon.paintIcon(null, g, 0, 0);
			g.dispose();
			return img;
		}

		private void updateMeta(final FileIcon fileIcon, final File iconFile) {
			// Model loading runs off the event thread so the browser stays responsive.
			Thread t = new Thread() {
				public void run() {
				    ModelInformation meta = ModelInformation.getInstance();
					String extension = FileUtils.getExtension(fileIcon.file);
					// Only wrl and world files are handled; a wrl file whose model fails to load
					// saves nothing.
					if ("wrl".equalsIgnoreCase(extension) && meta.loadModel(fileIcon.file)) {
						saveIcon(meta, iconFile, fileIcon);
					} else if ("world".equalsIgnoreCase(extension)) {
						AtomicInteger ai = new AtomicInteger(0);
						MockupEditor editor = new MockupEditor(new ArrayList<>(), new EditorHelper.Listener() {
							@Override
							public void worldChanged(World vreWorld) {
								ai.incrementAndGet();
							}
						});
						editor.helper.loadWorldInThread(fileIcon.file);
						// Polls every 100 ms until the editor has reported at least two world
						// changes before reading its viewer.
						while(ai.get()<2) {
							ThreadUtils.sleep(100);
						}
						BranchGroup trainingViewerRoot = editor.getTrainingViewer().getRoot();
						// Removes the root from its live parent before it is handed to setModel.
						trainingViewerRoot.detach();
						SGUtils.printSG(trainingViewerRoot, new HashMap<>());
						meta.setModel(trainingViewerRoot);

						saveIcon(meta, iconFile, fileIcon);
					}
				}
			};
			t.start();
		}
		
		private void saveIcon(ModelInformation meta, File iconFile, FileIcon fileIcon) {
			try {
				BufferedImage img = meta.getIconImage();
				File file1 = iconFile;
				// An existing icon file is overwritten under its own extension. Otherwise a png
				// path is used, and only a newly created folder is marked hidden where the file
				// system allows it.
				if (file1==null || !file1.exists()) {
					file1 = getIconFile(fileIcon.file, "png");
					if (!file1.getParentFile().exists()) {
						// Example: for /m/car.wrl with no thumbnail, this creates /m/.modelbank,
						// and the image goes to /m/.modelbank/car.wrl.png.
						file1.getParentFile().mkdirs();
						Path p = file1.getParentFile().toPath();
						System.out.println("setHidden");
						try {
							Files.setAttribute(p, "dos:hidden", true);
						} catch (IOException | UnsupportedOperationException exc) {
							// Without DOS attributes the folder stays visible; the icon is still saved.
						}
					}
				}
				ImageUtil.saveImage(img, file1.getAbsolutePath());
				// The tile shows the new picture at once, without rebuilding the folder.
				fileIcon.setImage(img);
				repaint();
			} catch (IOException exc) {
				// If the save fails, it is printed and the tile keeps its old picture.
				exc.printStackTrace();
			}
		}
		
		private File getExistingIconFile(File file) {
		    File iconFile = null;
		    // Extensions are tried in this order, so when both car.wrl.png and car.wrl.jpg exist,
		    // the png wins.
		    for (String extension : new String[]{"png", "jpg", "gif"}) {
		    	iconFile = getIconFile(file, extension);
		    	if (iconFile.exists() && iconFile.isFile() && iconFile.canRead()) {
		    		return iconFile;
				}
			}
		    return null;
		}

		private File getIconFile(File file, String extension) {
			// The model's full name is kept, and the image extension is added after it, as in
			// car.wrl.png.
			return new File(file.getParent() + File.separator + ".modelbank" + File.separator + file.getName() + "." + extension);
		}

		File getModelbankFolder(File folder) {
		    File modelbankFolder = new File(folder, ".modelbank");
		    // Returns the folder only when it exists as a directory; otherwise returns null.
		    if (modelbankFolder.exists() && modelbankFolder.isDirectory()) {
				return modelbankFolder;
		    }
		    return null;
		}

		@Override
		public Dimension getPreferredSize() {
		    int panelWidth = getWidth();
		    // Before the first layout the width is 0, which still gives one column. Example: width
		    // 500 with 100 pixel cells gives 5 columns, and 12 tiles need ceil(2.4) = 3 rows, so
		    // the size is 500 by 300 plus insets.
		    int cols = Math.max(1, panelWidth/getIconWidth());
		    int rows = Math.round((float)Math.ceil((float)getComponentCount()/cols));
		    Insets insets = getInsets();
		    return new Dimension(cols*getIconWidth()+insets.left+insets.right, rows*getIconWidth()+insets.top+insets.bottom);
		}

		@Override
		public void doLayout() {
		    int panelWidth = getWidth();
		    int cols = Math.max(1, panelWidth/getIconWidth());
			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);
				int row = i/cols;
				// Cells are square with side getIconWidth(); with 5 columns, tile 7 lands in row
				// 1, column 2, at (2w, w).
				comp.setBounds((i%cols)*getIconWidth(), row*getIconWidth(), getIconWidth(), getIconWidth());
			}
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return getIconWidth();
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			// Height is left free so tall folders scroll vertically.
			return false;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Width follows the viewport, so the column count changes when the window is resized.
			return true;
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			// One scroll step moves exactly one cell row.
			return getIconWidth();
		}
		
		private int getIconWidth() {
		    // The same value is used as both the width and the height of each cell.
		    return smallIcons?ModelIcon.getSmallIconWidth():ModelIcon.getLargeIconWidth();	
		}
	}

    
}
