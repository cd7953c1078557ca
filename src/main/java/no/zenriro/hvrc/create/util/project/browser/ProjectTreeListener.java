/*
 * Receives the ids along the tree selection; null means none of that kind.
 */
package no.zenriro.hvrc.create.util.project.browser;

public interface ProjectTreeListener
{
	void setProjectTreeInfo(String projectId, String layoutId, String reviewId, String userId);
}
