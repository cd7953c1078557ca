/*
 * Loads a Java 3D scene from a project file, choosing the loader by the file's extension in lower
 * case and using the base of the file's URL for relative references. It returns null when the
 * project gives no stream.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.util.NetUtils;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;

import org.jogamp.java3d.loaders.Scene;

public class RadiationModelLoader {
	public static Scene loadProjectStream(Project project, RelativePath path) {
		// The URL is needed only for its base; the stream supplies the content.
		URL url = project.toURL(path);
		InputStream in = project.toStream(path);
		if (in == null)
			return null;
		try {
			return PluggableLoader.load(new InputStreamReader(in), NetUtils.getBase(url), FileUtils.getExtensionKeepCase(path.getName()).toLowerCase());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// ignore close failure
			}
		}
	}
}
