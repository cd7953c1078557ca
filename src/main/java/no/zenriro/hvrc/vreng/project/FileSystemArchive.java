/*
 * Serves a project's files from a remote file service, whose JSON listing at prefix +
 * fileSystemUuid + "/list" gives each entry a uuid, a parent id and a name. getPathToUrlMap
 * fetches that listing, parses it into a PathToUrlMap and caches it per thread and per listing URL
 * for a day. Every lookup reaches the listing through it: isDirectory, isFile, listFiles and toURL
 * directly, and exists and toStream through toURL. Content is read from prefix + fileSystemUuid +
 * "/getFile/" + path. The optional cookie goes with the listing and file requests only when the
 * host is in an environment-variable white list.
 */
package no.zenriro.hvrc.vreng.project;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import no.zenriro.hvrc.utils.util.IOUtils;

public class FileSystemArchive implements Archive {

 
	/**
	 * Built once on first use and then shared by every instance; it stays empty when the variable
	 * is unset, so no cookie is sent in that case.
	 */
	private static HashSet hostWhiteList = null;
	private static synchronized boolean isHostInWhiteList(URL u) {
		String host = u.getHost().toLowerCase();
		if (hostWhiteList == null) {
			hostWhiteList = new HashSet();
			// Hosts are split on any run of whitespace, e.g. "hostA hostB" gives two entries, and
			// are compared with the lowercased request host.
			String env = System.getenv("FILE_SYSTEM_ARCHIVE_HOST_WHITE_LIST");
			if (env != null) {
				for (String h : env.trim().split("\\s+"))
					hostWhiteList.add(h);
			}
		}	
		boolean ok = hostWhiteList.contains(host);
		if (!ok) {
			System.out.println(FileSystemArchive.class + " - host not in white list: " + host);
		}
		return ok;
	}
	
    public final String fileSystemUuid;
    public final String prefix;
    
    public String cookie;
    
    /**
     * Each thread keeps its own cache keyed by listing URL, so threads sharing an archive each
     * fetch the listing themselves, and archives with the same prefix and uuid share one entry
     * within a thread.
     */
    public static ThreadLocal<Map<String, PathToUrlMap>> pathToUrlMapsThreadLocal = ThreadLocal.withInitial(() -> {
        return new HashMap<>();
    });
    
    public FileSystemArchive(String prefix, String fileSystemUuid) {
        this.prefix = prefix;
        this.fileSystemUuid = fileSystemUuid;
    }
    
    @Override
    public boolean isDirectory(RelativePath relPath) {
    	PathToUrlMap pathToUrlMap = getPathToUrlMap();
        // Without a listing (the first fetch failed or did not return a JSON array) every path
        // reports false here, and listFiles and toURL give null.
        return pathToUrlMap != null ? pathToUrlMap.isDirectory(relPath) : false;
    }
    
    @Override
    public boolean isFile(RelativePath relPath) {
        PathToUrlMap pathToUrlMap = getPathToUrlMap();
        return pathToUrlMap != null ? pathToUrlMap.isFile(relPath) : false;
    }

    @Override
    public File toFile(RelativePath projectFileSystemRelativePath) {
        return null;
    }

    @Override
    public Set<RelativePath> listFiles(RelativePath relPath) {
        PathToUrlMap pathToUrlMap = getPathToUrlMap();
        return pathToUrlMap != null ? pathToUrlMap.listFiles(relPath) : null;
    }

    @Override
    public RelativePath toRelativePath(File file, FileType fileType) {
        return null;
    }

    @Override
    public URL toURL(RelativePath relPath) {
        PathToUrlMap pathToUrlMap = getPathToUrlMap();
        return pathToUrlMap != null ? pathToUrlMap.toURL(relPath) : null;
    }

    @Override
    public InputStream toStream(RelativePath relPath) throws IOException {
       // Like the other archives, a path without a URL here gives null, so later archives are tried.
       URL u = toURL(relPath);
       return u != null ? toStreamWithCookie(u) : null;
    }
    
    private InputStream toStreamWithCookie(URL u) throws IOException {
        URLConnection conn = u.openConnection();
        if (cookie != null && isHostInWhiteList(u))
        	conn.setRequestProperty("Cookie", cookie);
        InputStream is = conn.getInputStream();
        return is;           
    }

    private PathToUrlMap getPathToUrlMap() {
        String urlString = prefix + fileSystemUuid + "/list";
        Map<String, PathToUrlMap> pathToUrlMaps  = pathToUrlMapsThreadLocal.get();
        PathToUrlMap pathToUrlMap = pathToUrlMaps.get(urlString);
        // refetch the listing when missing or older than one day
        if (pathToUrlMap == null || pathToUrlMap.lastFetch < System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
            // The day is 24*60*60*1000 = 86,400,000 ms, counted from when the cached map was
            // built.
            try {
                URL url = new URL(urlString);
                byte[] buf = IOUtils.readFully(toStreamWithCookie(url));
                String list = new String(buf, Charset.forName("utf-8"));
                JsonParser p = new JsonParser();
                JsonElement element = p.parse(list);
                // A reply that parses to anything other than an array is ignored and leaves the
                // old map, if any, in place.
                if (element instanceof JsonArray) {
                    pathToUrlMap = new PathToUrlMap((JsonArray) element);
                    pathToUrlMaps.put(urlString, pathToUrlMap);
                }
            } catch (IOException e) {
                // On a read failure the stale map, or null on the first fetch, is returned, and
                // the next call tries again.
                e.printStackTrace();
            }
        }
        return pathToUrlMap;
    }
    
    @Override
    public boolean exists(RelativePath path) {
        // Any listed entry, directories included, exists as long as its getFile URL could be
        // built.
        return toURL(path) != null;
    }

    /**
     * Recurses up to the entry whose parent id is "#"; e.g. "b" under "a" under "#" gives "a/b". A
     * missing parent yields "" for that level, so the path then starts with "/".
     */
    static String getPath(FileEntry fe, Map<String, FileEntry> fileEntries) {
        if (fe == null)
            return "";
        if (fe.parentId.equals("#"))
            return fe.text;
        return getPath(fileEntries.get(fe.parentId), fileEntries) + "/" + fe.text;
    }
    
    class PathToUrlMap {
        long lastFetch = System.currentTimeMillis();
        Map<RelativePath, FileEntry> relativePathToEntryMap = new HashMap<>();
        
        /**
         * Two passes: the first indexes all objects by uuid, a later duplicate replacing an
         * earlier one, so the second can resolve every parent whatever the array order.
         */
        PathToUrlMap(JsonArray arr) {
            Map<String, FileEntry> fileEntries = new HashMap<>();
            FileEntry root = new FileEntry();
            fileEntries.put(root.uuid, root);
            for (JsonElement item : arr) {
                if (item instanceof JsonObject) {
                    JsonObject obj = (JsonObject) item;
                    FileEntry fe = new FileEntry(obj);
                    fileEntries.put(fe.uuid, fe);
                }                
            }
            for (FileEntry fe : fileEntries.values()) {
                fe.path = getPath(fe, fileEntries);
                fe.relativePath = new RelativePath(fe.path, FileType.UNKNOWN);
                try {
                    fe.url = new URL(prefix + fileSystemUuid + "/getFile/" + fe.path);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
                relativePathToEntryMap.put(fe.relativePath, fe);
                // Children lists are filled only here, so an entry counts as a directory only when
                // some entry names it as parent; an empty folder in the listing reports as a file.
                FileEntry parentFe = fileEntries.get(fe.parentId);
                if (parentFe != null) {
                    if (parentFe.children == null) {
                        parentFe.children = new ArrayList<>();
                    }
                    parentFe.children.add(fe);
                }
            }
        }
        
        URL toURL(RelativePath relPath) {
            FileEntry fe = relativePathToEntryMap.get(relPath);
            return fe != null ? fe.url : null;
        }

        boolean isDirectory(RelativePath relPath) {
        	FileEntry fe = relativePathToEntryMap.get(relPath);
        	return fe != null && fe.children != null ? true : false;        	
        }
         
        boolean isFile(RelativePath relPath) {
        	FileEntry fe = relativePathToEntryMap.get(relPath);
        	return fe != null && fe.children == null ? true : false;
        }
        
        /**
         * Gives an empty set, not null, for an unknown path or one without children.
         */
        Set<RelativePath> listFiles(RelativePath relPath) {
            Set<RelativePath> files = new HashSet<>();
            FileEntry fe = relativePathToEntryMap.get(relPath);
            if (fe != null && fe.children != null) {
                for (FileEntry child : fe.children) {
                    files.add(child.relativePath);
                }
            }
            return files;
        }
        
    }
    
    public static void main(String[] args) {
    	System.out.println("aaaaaa");
    	FileSystemArchive archive = new FileSystemArchive("https://localhost/fs/api", "9f2f53c2-9e42-4903-92e5-260296073408");
    	archive.toURL(new RelativePath("a", FileType.UNKNOWN));
    	System.out.println(archive.listFiles(new RelativePath("", FileType.UNKNOWN)));
    	System.out.println(archive.listFiles(new RelativePath("models", FileType.UNKNOWN)));
    	
    }
}
