/*
 * Lists the two message synchronization choices that PcSettings sets and returns.
 */
package no.zenriro.procsee.api.settings;

public enum PeMessageSynchronizationPolicy {
	PeUIThreaded,
	PeMessageThreaded
}
