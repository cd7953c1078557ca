/*
 * Runs a BeanShell script whose text is loaded from a project file once the component has a world.
 * Changing the file path or attaching to a world reloads it. Before attachment, the params text is
 * used as the script instead. Each loaded script is also copied into params.
 */
package no.zenriro.hvrc.vreng.script;

import java.beans.PropertyChangeEvent;
import java.io.InputStream;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.util.IOUtils;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

@no.zenriro.hvrc.property.annotation.I18N
public class FileScript extends Script {
	@I18N(ignore=true)
	private final Property<String> params = addObjectProperty("Params", "");
	public final Property<RelativePath> file = addObjectProperty("Script", new RelativePath("", FileType.SCRIPT));

	public FileScript() {
		params.showInEditor = false;
		// Subclass fields are initialised after the Script constructor runs, so these properties
		// must be added here to survive script reloads.
		staticProperties.add(params);
		staticProperties.add(file);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == file) {
			reload();
		} else if (evt.getSource() == params) {
			// After attachment params.set in reload fires this handler again; this check keeps
			// that from applying the script a second time.
			if (getWorld() == null) {
				// not attached to a world yet: use the params text as the script
				setScript(params.get());
			}
		}
	}

	@Override
	protected void attachedToWorld(){
		reload();
	}

	private void reload() {
		try {
			World w = getWorld();
			if (w != null) {
				InputStream in = w.getProject().toStream(file.get());
				String script = new String(IOUtils.readFully(in));
				setScript(script);
				params.set(script);
			}
		} catch (Exception e) {
			// Any read or load failure leaves an empty script.
			setScript("");
		}
	}
}
