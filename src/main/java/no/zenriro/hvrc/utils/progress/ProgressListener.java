/*
 * Callback that reports a step number together with a task description.
 */
package no.zenriro.hvrc.utils.progress;

public interface ProgressListener {

	public void setProgress(int step, String task);
}
