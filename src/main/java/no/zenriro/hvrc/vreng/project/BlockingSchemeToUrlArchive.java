/*
 * Maps paths that begin with a scheme prefix onto URLs under a host path, which is either a local
 * location or one starting with "http". Only URL lookups are answered; the other Archive queries
 * return false, null or an empty set. toURL builds the URL, checks once that the target exists and
 * keeps that answer in a per-path cache. toScheme and isPathInArchive work the other way, turning
 * host or alias paths back into scheme form.
 */
package no.zenriro.hvrc.vreng.project;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class BlockingSchemeToUrlArchive implements Archive {

	private final String schemeName;
	private final String hostPath;
	/**
	 * Extra prefixes that toScheme and isPathInArchive accept in place of hostPath. The
	 * constructor drops empty strings, so the two-argument constructor adds none.
	 */
	private final List<String> hostPathAlias = new ArrayList<>();
	private final boolean isHttpArchive;
	private final Map<String, Boolean> cache = new HashMap<>();

	public BlockingSchemeToUrlArchive(String hostPath, String schemeName) {
		this(hostPath, schemeName, "");
	}

	public BlockingSchemeToUrlArchive(String hostPath, String schemeName, String... hostPathAlias) {
		// A trailing colon is added when missing, so "lib" and "lib:" both give the scheme "lib:".
		this.schemeName = schemeName.endsWith(":") ? schemeName : schemeName + ":";
		this.hostPath = hostPath;
		// Any host path starting with "http", https included, is probed with HEAD requests; all
		// others are checked as local files.
		this.isHttpArchive = hostPath.startsWith("http");
		this.hostPathAlias.addAll(
				Arrays.asList(hostPathAlias).stream()
						.filter(hostPath2 -> !hostPath2.isEmpty())
						.collect(Collectors.toList())
		);
	}

	@Override
	public boolean isDirectory(RelativePath folder) {
		return false;
	}

	@Override
	public boolean isFile(RelativePath folder) {
		return false;
	}

	@Override
	public File toFile(RelativePath path) {
		return null;
	}

	@Override
	public Set<RelativePath> listFiles(RelativePath folder) {
		return new HashSet<>();
	}

	@Override
	public RelativePath toRelativePath(File file, FileType type) {
		return null;
	}

	@Override
	public URL toURL(RelativePath path) {
		String relativePath = path.getRelativePath();
		if (!relativePath.startsWith(schemeName)) {
			return null;
		}

		// check once whether the target exists and cache the result
		URL url = asURL(relativePath);
		// Negative answers are cached too, so a target that appears later stays unresolved for
		// this instance.
		if (!cache.containsKey(relativePath)) {
			cache.put(relativePath, checkPath(url));
		}

		return cache.get(relativePath) ? url : null;
	}

	private URL asURL(String relativePath) {
		try {
			// The scheme prefix is swapped for hostPath: with scheme "lib:", the path
			// "lib:models/a.obj" becomes hostPath followed by "models/a.obj".
			return new URL(hostPath + relativePath.substring(schemeName.length()));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	private boolean checkPath(URL url) {
		return isHttpArchive ? checkHttpFileExists(url) : checkLocalFileExists(url);
	}

	private boolean checkLocalFileExists(URL url) {
		try {
			File f = new File(url.toURI());
			return f.exists() && !f.isDirectory();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean checkHttpFileExists(URL url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("HEAD");
			// Any status other than 404 counts as existing, other error codes included; an I/O
			// failure counts as missing.
			return connection.getResponseCode() != 404;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean exists(RelativePath filePath) {
		return false;
	}

	public String getSchemeName() {
		return schemeName;
	}

	public String getHostPath() {
		return hostPath;
	}

	public boolean isPathInArchive(String input) {
		return input.contains(hostPath)
				|| hostPathAlias.stream().filter(input::startsWith).findFirst().isPresent();
	}

	/**
	 * Convert the entered path with this scheme
	 */
	public String toScheme(String path) {
		// String.replace swaps every occurrence of hostPath, so hostPath plus "a.png" becomes
		// "lib:a.png". After that, the first alias the path starts with is swapped as well.
		if (path.contains(hostPath)) {
			path = path.replace(hostPath, schemeName);
		}
		// Use alias if present
		Optional<String> pathAlias = hostPathAlias.stream()
				.filter(path::startsWith).findFirst();
		if (pathAlias.isPresent()) {
			path = path.replace(pathAlias.get(), schemeName);
		}
		return path;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ", hostPath = " + hostPath
				+ ", schemeName = " + schemeName
				+ ", isHttpArchive = " + isHttpArchive;
	}
}
