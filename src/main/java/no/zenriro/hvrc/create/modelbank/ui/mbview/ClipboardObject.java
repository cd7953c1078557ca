/*
 * Holds the id of one cut item and whether it is a category. The one-argument constructor marks a
 * non-category with type -1, and the two-argument constructor marks a category with the given
 * type.
 */
package no.zenriro.hvrc.create.modelbank.ui.mbview;

public class ClipboardObject {
	private String objectId;
	private boolean isCategory;
	private int categoryType;
	
	public ClipboardObject(String objectId) {
		this.objectId = objectId;
		isCategory = false;
		categoryType = -1;
	}
	
	public ClipboardObject(String objectId, int categoryType) {
		this.objectId = objectId;
		isCategory = true;
		this.categoryType = categoryType;
	}
	
	public String getObjectId() {
		return objectId;
	}
	
	public boolean isCategory() {
		return isCategory;
	}
	
	public int getCategoryType() {
		return categoryType;
	}
	
	protected void setCategoryType(int type) {
		categoryType = type;
	}
	
	public String toString() {
		return "clipboard: "+"id ="+objectId+", type="+categoryType+" isCategory="+isCategory;
	}
}
