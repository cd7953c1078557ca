package no.zenriro.hvrc.vreng.project;

import com.google.gson.JsonObject;

import java.net.URL;
import java.util.List;

/**
 * Tree node read from a JSON object with "id", "parent" and "text". A missing key throws.
 */
class FileEntry {
	String uuid;
	String parentId;
	String text;
	String path; // This is the full path of file (Note this is not a RelativePath even if it may look like that)
	RelativePath relativePath; //Same path as above just RelativePath form
	URL url;
	List<FileEntry> children = null;

	/**
	 * The root node: id "#" and an empty parent.
	 */
	FileEntry() {
		uuid = "#";
		parentId = "";
		text = "";
	}

	FileEntry(JsonObject object) {
		uuid = object.get("id").getAsString();
		parentId = object.get("parent").getAsString();
		text = object.get("text").getAsString();
	}

	@Override
	public String toString() {
		return "FileEntry{" +
				"uuid='" + uuid + '\'' +
				", parentId='" + parentId + '\'' +
				", text='" + text + '\'' +
				", path='" + path + '\'' +
				'}';
	}
}
