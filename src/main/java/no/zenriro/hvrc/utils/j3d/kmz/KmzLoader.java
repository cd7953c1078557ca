/*
 * Loads a KMZ archive as a Java 3D Scene. Every input ends in loadFromFile, and a URL or Reader is
 * first copied to a temporary file that is deleted once loading returns. loadFromFile indexes the
 * zip entries and SAX-parses the root doc.kml entry with KmlXmlHandler to get the model's entry
 * path and its ResourceMap aliases. It then hands a jar: URL for that entry to SAXLoader, and the
 * model's resource lookups are rewritten through the aliases.
 */
package no.zenriro.hvrc.utils.j3d.kmz;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.collada.ColladaHandler;
import no.zenriro.hvrc.utils.j3d.collada.SAXLoader;

import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.LoaderBase;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmzLoader extends LoaderBase {
	private URL base;
	private String fileName = null;
	private static final Charset ASCII_CHARSET = Charset.forName("ASCII");

	public static void main(String[] args) {
		try {
			KmzLoader kmzLoader = new KmzLoader();
			Scene scene = kmzLoader.load("C:\\temp\\kmz\\animateddisneymonorail.kmz");
			ObjectViewer.view(scene.getSceneGroup());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When basePath is unset, the file's parent directory is used, or "" if there is none. If
	 * the base URL cannot be built, the error is ignored.
	 */
	public Scene load(String fileName) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		File file = new File(fileName);
		String dirPath = basePath;
		if (dirPath == null) {
			dirPath = file.getParent();
			if (dirPath == null) {
				dirPath = "";
			}
		}
		this.fileName = file.getName();
		try {
			base = new File(dirPath).toURI().toURL();
		} catch (Exception e) {
		}
		return loadFromFile(file);
	}

	public Scene load(URL url) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		try {
			if (baseUrl == null) {
				String baseExternal = url.toExternalForm();
				int k = baseExternal.lastIndexOf("/");
				if (k != -1) {
					baseExternal = baseExternal.substring(0, k);
				}
				base = new URI(baseExternal).toURL();
			} else {
				base = baseUrl;
			}
			fileName = FileUtils.getName(url.toExternalForm());
			return loadFromStream(url.openStream());
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		} catch (URISyntaxException e) {
			System.getLogger(KmzLoader.class.getName()).log(System.Logger.Level.ERROR, (String)null, e);
			throw new FileNotFoundException(e.getMessage());
		}
	}

	public Scene load(Reader reader) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		try {
			base = new File(".").toURI().toURL();
		} catch (MalformedURLException e) {
		}
		// Adapts the Reader by returning each reader.read() value as one byte, so the -1 end
		// marker passes straight through.
		return loadFromStream(new InputStream() { @Override public int read() throws IOException { return reader.read(); }});
	}

	/**
	 * ZipFile needs a file on disk, so the stream is buffered and copied there first. The finally
	 * block removes the copy whether loading succeeds or not, and any exception is reported as
	 * ParsingErrorException.
	 */
	private Scene loadFromStream(InputStream inputStream) throws FileNotFoundException, ParsingErrorException {
		try {
			final InputStream inStream = inputStream instanceof BufferedInputStream ? inputStream : new BufferedInputStream(inputStream);
			File tempFile = createTempFileFromInputStream(inStream);
			try {
				return loadFromFile(tempFile);
			} finally {
				if (!tempFile.delete()) {
					System.err.println("Failed to delete temp file");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ParsingErrorException(e.getMessage());
		}
	}
	
	/**
	 * Pairs an archive entry with its archive file so the entry can be reopened later through a
	 * jar: URL.
	 */
	static class Entry {
		File file;
		ZipEntry entry;

		Entry(File zipFile, ZipEntry entry) {
			this.file = zipFile;
			this.entry = entry;
		}

		public URL toURL() throws IOException {
			try {
				// The entry name goes through URI's path constructor to be percent-encoded, so
				// models/my model.dae becomes models/my%20model.dae in the URL.
				return new URL ("jar:" + file.getAbsoluteFile().toURI() + "!/" + new URI(null, null, entry.getName(), null).getRawPath());
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Maps entry names to entries and keeps the ZipFile open; the caller has to close it.
	 */
	static class KmzFile {
		Map<String, Entry> pathEntryMap = new HashMap<>();
		ZipFile zipFile;
		
		public KmzFile(ZipFile zipFile) {
			this.zipFile = zipFile;
		}
	}
	
	/**
	 * Expects a doc.kml entry at the archive root. The zip is closed as soon as the KML has been
	 * read, and the model is then read again through its own jar: URL. Fails with
	 * ParsingErrorException when no Model with a Link href was found.
	 */
	private Scene loadFromFile(File zipFile) throws ParsingErrorException {
		try {
			KmzFile kmzFile = readFromZipFile(zipFile);
			DaeModel daeModel;
			try (InputStream inputStream = kmzFile.pathEntryMap.get("doc.kml").toURL().openStream()) {
				daeModel = loadKml(new InputSource(inputStream));
			} finally {
				kmzFile.zipFile.close();
			}
			if (daeModel == null || daeModel.daePath.isEmpty()) {
				throw new ParsingErrorException("Failed to find dae model in kmz file");
			}
			URL daeUrl = new URI ("jar:" + zipFile.toURI() + "!/" + daeModel.daePath).toURL();

			// Resolves each path met while loading the model. A path matching an alias's
			// sourceHref is replaced by that alias's targetHref, and any other path is passed on
			// unchanged to the default base-path-to-URL conversion.
			Scene scene = new SAXLoader(EnumSet.allOf(SAXLoader.Settings.class), (basePath, path) -> {
				Alias alias = daeModel.resourceMap.get(path);
				return SAXLoader.DEFAULT_BASE_PATH_TO_URL.apply(basePath, alias != null ? alias.targetHref : path);
			}).load(daeUrl);
			return scene;
		} catch (IOException e) {
			e.printStackTrace();
			throw new ParsingErrorException(e.getMessage());
		} catch (URISyntaxException e) {
			System.getLogger(KmzLoader.class.getName()).log(System.Logger.Level.ERROR, (String)null, e);
			throw new ParsingErrorException(e.getMessage());
		}
	}

	/**
	 * Tracks open elements in two parallel stacks of names and attribute maps, pushed in
	 * startElement and popped in endElementImpl. characters is reset at every start tag, so at an
	 * end tag it holds the text after the last start tag, which for a leaf such as href is its
	 * whole content. Only the first Model element creates daeModel.
	 */
	static class KmlXmlHandler extends DefaultHandler {
		DaeModel daeModel = null;
		Alias alias = new Alias();
		StringBuilder characters = new StringBuilder();
		final Stack<String> parentNames = new Stack<>();
		final Stack<Map<String, String>> attributesStack = new Stack<>();

		@Override
		public void startElement(String s, String s1, String qname, Attributes attributes) {
			final Map<String, String> attributesMap = ColladaHandler.toMap(attributes);
			String prevParentName = parentNames.size() == 0 ? "" : parentNames.peek();
			characters = new StringBuilder();

			if (daeModel == null && "Model".equals(qname)) {
				daeModel = new DaeModel();
			} else if ("Alias".equals(qname)) {
				alias  = new Alias();
			}

			attributesStack.push(attributesMap);
			parentNames.push(qname);
		}

		@Override
		public void characters(char[] chars, int offset, int length) throws SAXException {
			characters.append(chars, offset, length);
		}

		@Override
		public void endElement(String uri, String localName, String qname) {
			// Errors in one end tag are printed together with the open-element path and then
			// swallowed, so parsing goes on.
			try {
				endElementImpl(uri, localName, qname);
			} catch (Exception e) {
				System.err.println(e.getMessage() + " error in " + qname + " " + attributesStack.peek());
				for (int i = 0; i < parentNames.size(); i++) {
					System.err.println(parentNames.get(i) + " " + attributesStack.get(i));
				}
				System.err.println(qname);
				e.printStackTrace();
			}
		}

		public void endElementImpl(String uri, String localName, String qname) {
			// Popping the name first makes peek return the parent of the closing element.
			parentNames.pop();
			String prevParentName = parentNames.size() == 0 ? "" : parentNames.peek();
			// Get attributesMap from attributesStack corresponding to this tag. States in stack has not been reset, so they still contain attributesMap for this level
			final Map<String, String> attributesMap = attributesStack.pop();

			if ("Model".equals(qname)) {
				// A Model that closes without an href resets daeModel, so a later Model element
				// can start a fresh one.
				if (daeModel.daePath.isEmpty()) {
					daeModel = null;
				}
			} else if (parentNames.size() > 1 && "href".equals(qname) && prevParentName.equals("Link") && parentNames.get(parentNames.size() - 2).equals("Model") && daeModel.daePath.isEmpty()) {
				daeModel.daePath = characters.toString();
			} else if (parentNames.contains("Model") && parentNames.contains("ResourceMap")) {
				System.out.println("end in resource map " + qname + " " + characters);
				if ("targetHref".equals(qname)) {
					alias.targetHref = characters.toString();
				} else if ("sourceHref".equals(qname)) {
					alias.sourceHref = characters.toString();
				} else if ("Alias".equals(qname)) {
					// Aliases are keyed by sourceHref, so a later Alias with the same source
					// replaces the earlier one. An Alias without sourceHref is stored under the
					// empty string.
					daeModel.resourceMap.put(alias.sourceHref, alias);
				}
			}
		}
	}
	private DaeModel loadKml(InputSource inputSource) throws FileNotFoundException, ParsingErrorException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating (false);
			// Do not resolve external entities or DTDs from the loaded document
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = spf.newSAXParser();
			KmlXmlHandler handler = new KmlXmlHandler();
			saxParser.parse(inputSource, handler);
			// Null when the document held no Model with a direct Link href.
			return handler.daeModel;
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ParsingErrorException(e.getMessage());
		}
	}

	private File createTempFileFromInputStream(InputStream inputStream) throws IOException {
		// deleteOnExit is a fallback in case the caller's own delete fails. A failed copy deletes
		// the file at once and rethrows the error.
		File tempFile = File.createTempFile("kmzloader", "postfix");
		tempFile.deleteOnExit();
		try {
			FileUtils.saveInputStreamToFile(inputStream, tempFile);
		} catch (Exception e) {
			tempFile.delete();
			throw e;
		}
		return tempFile;
	}

	/**
	 * Keys entries by their full name, so a later entry with the same name replaces the earlier
	 * one. The ZipFile is left open and is owned by the returned KmzFile.
	 */
	private KmzFile readFromZipFile(File zipFile) throws IOException {
		ZipFile file = new ZipFile(zipFile);
		KmzFile kmzFile = new KmzFile(file);

		Enumeration<? extends ZipEntry> entries = file.entries();
	  while(entries.hasMoreElements()) {
	  	ZipEntry entry = entries.nextElement();
		  String path = entry.getName();
			kmzFile.pathEntryMap.put(path, new Entry(zipFile, entry));
	  }
		return kmzFile;
	}


	/**
	 * An empty daePath means no model entry has been found yet.
	 */
	static class DaeModel {
		public String daePath = "";
		Map<String, Alias> resourceMap = new HashMap<>();
	}

	static class Alias {
		String sourceHref = "";
		String targetHref = "";

		@Override
		public String toString() {
			return "Alias{" +
					"sourceHref='" + sourceHref + '\'' +
					", targetHref='" + targetHref + '\'' +
					'}';
		}
	}
}
