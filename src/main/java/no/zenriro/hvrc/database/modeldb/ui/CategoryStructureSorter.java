/*
 * Turns newline-separated "level:type:x:name" lines into a tree based on each line's leading level
 * number. It then writes the lines back out depth-first, with siblings sorted case-insensitively
 * by the fourth colon field.
 */
package no.zenriro.hvrc.database.modeldb.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CategoryStructureSorter {
	
	private static final String test = 
		"1:TOOL:0:General\n" +
		"1:N:0:Demo\n" +
		"2:N:0:HBWR\n" +
		"1:M:0:Manikins";

	public static void main(String[] args) {
		System.out.println(sort(test));
		// Empty input trims to "" and splits into one empty string, which is skipped, so the
		// result is "".
		System.out.println(sort(""));
	}

	public static String sort(String input) {
		input = input.trim();
		String[] lines = input.split("\n");
		int level = 1;
		CategoryLine line;
		CategoryLine parent;
		CategoryLine prevLine = null;
		// Level-0 root collects the level-1 lines and is left out of the output because its parent
		// is null.
		CategoryLine root = new CategoryLine("0:N:0:Root");
		parent = root;
		for (String l : lines) {
			if (!l.isEmpty()) {
				final int prevLevel = level;
				level = Integer.parseInt(l.substring(0, l.indexOf(":")));
				// A deeper line hangs under the previous line. A shallower one climbs one parent
				// per level, so after levels 1, 2, 3 a level-1 line climbs twice, from the level-2
				// line's node to the root.
				if (level > prevLevel) {
					parent = prevLine;
				} else if (level < prevLevel) {
					for (int i = prevLevel; i > level; i--) {
						parent = parent.parent;
					}
				}
				line = new CategoryLine(l);
				parent.addChild(line);
				prevLine = line;
			}
		}
		return root.toString();
	}
	private static class CategoryLine {
		private String line;
		String category;
		CategoryLine parent;
		List<CategoryLine> children = new ArrayList<>();
		CategoryLine(String line) {
			this.line = line;
			StringTokenizer st = new StringTokenizer(line, ":", false);
			st.nextToken();  //level
			st.nextToken();  //type
			st.nextToken();
			// The fourth field becomes the sort key, and a line with fewer than four fields throws
			// NoSuchElementException.
			category = st.nextToken();
		}
		void addChild(CategoryLine categoryLine) {
			int i;
			for (i=0;i<this.children.size(); i++) {
				String category = this.children.get(i).category;
				// The new child is inserted before the first sibling that sorts after it, so equal
				// names keep input order. For example, General lands between Demo and Manikins.
				if (categoryLine.category.compareToIgnoreCase(category)<0) {
					break;
				}
			}
			children.add(i, categoryLine);
			categoryLine.parent = this;
		}
		public String toString() {
			StringBuilder sb = new StringBuilder();
			if (this.parent!=null) {
				sb.append(line).append("\n");
			}
			for (CategoryLine child : children) {
				sb.append(child.toString());
			}
			return sb.toString();
		}
	}

}
