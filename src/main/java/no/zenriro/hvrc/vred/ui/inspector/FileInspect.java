/*
 * Builds the inspector view for a project path or a URL: a header with the name and the file icon,
 * and a preview chosen by file type. fromPath first asks each model bank archive in the project;
 * one model shows its icon, several show an icon grid, and otherwise the path becomes a URL passed
 * to fromUrl. destroy stops an audio preview so sound ends with the view.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ui.ModelIcon;
import no.zenriro.hvrc.vreng.project.Archive;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.ModelBankArchive;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;

public final class FileInspect implements Inspectable {
	private final Header header;
	private JComponent preview;

	private FileInspect(String title, JComponent preview) {
		this.header = new Header(title, File.class);
		this.preview = preview;
	}

	@Override
	public JComponent getContent() {
		return preview;
	}

	@Override
	public JComponent getHeader() {
		return header;
	}

	@Override
	public void destroy() {
		if (preview instanceof AudioPreview) {
			((AudioPreview) preview).stop();
		}
	}

	public static Inspectable fromUrl(URL url, String name, Frame parent) {
		// An empty panel stays for models and for unrecognised types.
		JComponent preview = new JPanel();

		FileType ft = FileType.fromFileName(name);
		if (ft == FileType.IMAGE) {
			preview = new ImagePreview(url);
		} else if (ft == FileType.MODEL) {
			// no preview for models
		} else if (ft == FileType.AUDIO) {
			preview = new AudioPreview(url);
		} else if (ft == FileType.WEB_PAGE) {
			preview = new WebPagePreview(url, parent);
		}

		return new FileInspect(name, preview);
	}

	public static Inspectable fromPath(RelativePath path, Project project, JFrame parent) {
		// The raw cast lets the archive list be iterated as Archive; the first model bank that
		// knows the path decides the view.
		for (Archive arch : (List<Archive>) (List) project.getArchives()) {
			if (arch instanceof ModelBankArchive) {
				ModelBankArchive modelBank = (ModelBankArchive) arch;
				Model model = modelBank.getModel(path);
				if (model != null) {
					ModelIcon f = new ModelIcon(model);
					return new FileInspect(path.getName(), f);
				}
				List<Model> models = modelBank.getModels(path);
				// A null or empty list falls through to the next archive, and then to the URL
				// preview.
				if (models != null && models.size() > 0) {
					ModelBankPreview preview = new ModelBankPreview(ModelIcon.getLargeIconWidth());
					for (Model modelInBank : models) {
						preview.add(new ModelIcon(modelInBank));
					}
					
					return new FileInspect(path.getName(), preview);
				}
			}
		}

		URL fileUrl = project.toURL(path);
		return FileInspect.fromUrl(fileUrl, path.getName(), parent);
	}

}
