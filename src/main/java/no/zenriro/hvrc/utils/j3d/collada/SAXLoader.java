package no.zenriro.hvrc.utils.j3d.collada;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;
import java.util.function.BiFunction;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import no.zenriro.hvrc.utils.file.FileUtils;

import org.jogamp.java3d.Light;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.LoaderBase;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * A 3D format loader that parses COLLADA files.
 * <p>
 * SAXLoader is a <code>LoaderBase</code> which parses and loads COLLADA files.
 */
public class SAXLoader extends LoaderBase {
	/**
	 * The chosen settings are handed to ColladaHandler for every parse.
	 */
	public enum Settings {
		GENERATE_MIPMAPS
	}

	private final EnumSet<Settings> settings;
	/**
	 * URL string that relative references are resolved against. Each public load sets it before
	 * parsing, so one loader instance must not parse concurrently.
	 */
	private String base;
    private BiFunction<String, String, URL> basePathToUrl = null;

	/**
	 * Creates a new COLLADA loader configured with the
	 * <code>EnumSet.allOf(Settings.class)</code> setting.
	 */
	public SAXLoader() {
		// By default every setting is enabled.
		this(EnumSet.allOf(Settings.class));
	}

	/**
	 * Creates a new COLLADA loader configured with the
	 * <code>specifiedSettings</code>.
	 *
	 * @param specifiedSettings
	 *            The specified <code>Settings</code> value.
	 */
	public SAXLoader(EnumSet<Settings> specifiedSettings) {
		this(specifiedSettings, DEFAULT_BASE_PATH_TO_URL);
	}

	public SAXLoader(EnumSet<Settings> specifiedSettings, BiFunction<String, String, URL> basePathToUrl) {
		// The set is cloned so that later changes to the caller's set do not affect this loader.
		this.settings = specifiedSettings.clone();
		this.basePathToUrl = basePathToUrl;
	}

	/**
	 * Loads a file.
	 *
	 * @param filePath
	 *            The path to the COLLADA file to load.
	 * @return A <code>Scene</code> containing the loaded file.
	 */
	@Override
	public Scene load(String filePath) throws FileNotFoundException,
                                              IncorrectFormatException,
                                              ParsingErrorException {
		File vrmlFile = new File(filePath);

		// A basePath set through LoaderBase takes precedence. Otherwise the file's own directory
		// is used, or an empty path if the file name has no parent.
		String dirPath = basePath;
		if(dirPath == null) {
			dirPath = vrmlFile.getParent();
			if(dirPath == null) {
				dirPath = "";
			}

		}

		// If building the URL fails, base keeps whatever value the previous load left.
		try {
			File f = new File(dirPath);
			base = f.toURI().toURL().toString();
		} catch(Exception ex) {
		}

		return load(new InputSource(new BufferedInputStream(
				new FileInputStream(vrmlFile))));
	}

	/**
	 * Loads from a URL.
	 *
	 * @param vrmlURL
	 *            The <code>URL</code> to load from.
	 * @return A <code>Scene</code> containing the loaded file.
	 */
	@Override
	public Scene load(URL vrmlURL) throws FileNotFoundException,
                                          IncorrectFormatException,
                                          ParsingErrorException {
		try {
			if(baseUrl == null) {
				String externalForm = vrmlURL.toExternalForm();

				// The base is everything before the last slash, e.g. "dir/models/a.dae" gives
				// "dir/models". A URL without any slash is used whole.
				final int lastIndexOf = externalForm.lastIndexOf("/");
				if(lastIndexOf != -1) {
					externalForm = externalForm.substring(0,lastIndexOf);
				}
				base = externalForm;
			} else {
				base = baseUrl.toString();
			}

			return load(new InputSource(new BufferedInputStream(vrmlURL
					.openStream())));
		} catch(IOException e) {
            e.printStackTrace();
			// Any IO failure, including failure to open the URL, is reported as
			// FileNotFoundException carrying only the message.
			throw new FileNotFoundException(e.getMessage());
		}
	}

	/**
	 * Loads from a reader.
	 *
	 * @param vrmlReader
	 *            The <code>Reader</code> to load from.
	 * @return A <code>Scene</code> containing the COLLADA file.
	 */
	@Override
	public Scene load(Reader vrmlReader) throws FileNotFoundException,
                                                IncorrectFormatException,
                                                ParsingErrorException {
		try {
			// A reader has no location, so relative references resolve against the working
			// directory.
			base = new File(".").toURI().toURL().toString();
		} catch(MalformedURLException e) {
		}

		return load(new InputSource(vrmlReader));
	}

	private Scene load(InputSource input) throws FileNotFoundException,
                                                 ParsingErrorException {

		// A parse error is kept and rethrown after the try with its line and column. IO errors
		// become FileNotFoundException, and everything else becomes ParsingErrorException.
		SAXParseException exception;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// External entities and external DTD loading are turned off so parsing reads only the
			// given input. If the parser does not support one of these features, setFeature
			// throws, and the load fails with ParsingErrorException.
			factory.setValidating(false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();

			ColladaHandler handler = new ColladaHandler(base,settings, this.basePathToUrl);
			saxParser.parse(input, handler);
            // Lights are taken from the handler's light library, not found by walking the scene
            // graph.
            final Light[] lights = handler.lightsLibrary.values().toArray(new Light[0]);
			return new ColladaScene(handler.rootBG,handler.namedObjects, lights);
		} catch(SAXParseException e) {
            e.printStackTrace();
			exception = e;
		} catch(IOException e) {
			e.printStackTrace();
			throw new FileNotFoundException(e.getMessage());
		} catch(Exception e) {
			e.printStackTrace();
			throw new ParsingErrorException(e.getMessage());
		}
		throw new ParsingErrorException("Line " + exception.getLineNumber()
				+ " column " + exception.getColumnNumber() + ". "
				+ exception.getMessage());
	}

	/**
	 * Runs the COLLADA loader test application.
	 *
	 * @param parameters
	 *            Command line parameters.
	 */
	public static void main(String[] parameters) {
		SAXLoaderTestApp.main(parameters);
	}

    public static final BiFunction<String, String, URL> DEFAULT_BASE_PATH_TO_URL = (basePath, path) -> {
        path = path.replace("\\", "/");
        if (path.startsWith("file://") && !path.startsWith("file:///")) {
            path = "file:///" + path.substring(7);
        }
        try {
            return new URL(path);
        } catch (MalformedURLException e1) {
            // Not an absolute URL: resolve relative to the base path
            try {
                String newBasePath = basePath + "";
                while(path.startsWith("../")) {
                    path = path.substring(3);
                    newBasePath = FileUtils.getParent(newBasePath);
                }
                if(newBasePath.endsWith("/")) {
                    newBasePath = newBasePath.substring(0,newBasePath.length()-1);
                }
                return  new URL(newBasePath + "/" + path);
            } catch (MalformedURLException e2) {
                e2.printStackTrace();
                return null;
            }
        }
    };
}
