/*
 * Draws each path tree row as the entry's name with a system icon, using a separate foreground
 * color for entries inside an archive. The root row shows the project folder's absolute path.
 * Icons come from FileSystemView, and folders share the icon of the working directory. File icons
 * are looked up per extension, using a throwaway temporary file when no file exists at the given
 * string, and are cached per thread.
 */
package no.zenriro.hvrc.vred.ui.pathtree;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultTreeCellRenderer;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;

public class PathTreeCellRenderer
extends DefaultTreeCellRenderer
{
	private static File dirTemp;

	protected static FileSystemView
		fileSystemView = FileSystemView.getFileSystemView();

	//  Per-thread map from file extension to icon
	private static ThreadLocal<Map<String, Icon>> iconCacheThreadLocal =
			new ThreadLocal<Map<String, Icon>>()
	{
		@Override
		protected Map<String, Icon> initialValue()
		{
			return new HashMap<String, Icon>();
		}
	};

	private PathTree pathTree;

	public PathTreeCellRenderer(PathTree pathTree)
	{
		this.pathTree = pathTree;
	}

	@Override
	public Component getTreeCellRendererComponent(
		JTree tree, Object value, boolean selected, boolean expanded,
		boolean leaf, int row, boolean hasFocus)
	{
		RelativePath relPath;
		if (value instanceof PathTreeNode)
			 relPath = ((PathTreeNode) value).getPath();
		else
			 relPath = null;
		String name = "";
		if (relPath != null)
			name = relPath.getName();
		// The superclass call resets the colors on the shared label, so the archive color set
		// below affects only this row.
		JLabel label = (JLabel) super.getTreeCellRendererComponent(
			tree, name, selected, expanded, leaf, row, hasFocus);
		if (relPath != null)
		{
			label.setIcon(getIcon(pathTree.project, relPath));
			if (pathTree.project.isInArchive(relPath))
				label.setForeground(new Color(175));

			Project project = pathTree.getProject();
			// An empty relative path is the root row. It shows the project folder's absolute path
			// and icon, or a not-saved text when the project has no folder.
			if (relPath.isEmpty() && project != null)
			{
				File root = project.getProjectFolder();
				if (root != null)
				{
					label.setText(root.getAbsolutePath());
					label.setIcon(fileSystemView.getSystemIcon(root.getAbsoluteFile()));
				}
				else
				{
					label.setText(VREditorI18N.get("not_saved"));
				}
			}
		}
		return label;
	}

	public static Icon getIcon(Project project, RelativePath path)
	{
		return project.isDirectory(path) ? getSystemIconForFolder() :
			getSystemIconForFile(path.getRelativePath());
	}

	/** Get the icon for a specific file. */
	public static Icon getSystemIconForFile(String relative)
	{
		String extension = FileUtils.getExtensionKeepCase(relative);
		Map<String, Icon> iconCache = iconCacheThreadLocal.get();
		Icon icon = iconCache.get(extension);
		if (icon == null)
		{
			File file = new File(relative);
			if (file.exists())
			{
				icon = fileSystemView.getSystemIcon(file);
			}
			else
			{
				try
				{
					File temp = File.createTempFile("fileSystemView", "." + extension);
					icon = fileSystemView.getSystemIcon(temp);
					temp.delete();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			// If the temporary file could not be created, null is stored, and the next lookup for
			// that extension tries again.
			iconCache.put(extension, icon);
		}
		return icon;
	}

	/** Get the icon for a folder. */
	public static Icon getSystemIconForFolder()
	{
		if (dirTemp == null)
		{
			dirTemp = new File(".");
		}

		if (dirTemp.exists())
		{
			return fileSystemView.getSystemIcon(dirTemp);
			
		}
		else
		{
			// When the working directory cannot be found, a blank 64 by 64 image is used instead.
			return new ImageIcon(new BufferedImage(64, 64, BufferedImage.TYPE_3BYTE_BGR));
		}
		
	}
}
