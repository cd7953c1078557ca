/*
 * Callback for attribute/value requests, comments-panel refreshes and dimension creation;
 * implementers supply all behaviour.
 */
package no.zenriro.hvrc.create.layouttool.modelbank;

public interface ModelAttributeListener {
	
	public void attributeRequested(String attribute, String value);
	public void updateCommentsPanelRequest();
    public void createDimension();
}
