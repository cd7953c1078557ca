/*
 * Starts the renderer probe and waits until it reports that it has read the GL strings and no AWT
 * frame is still displayable. It also checks that no thread failed along the way.
 */
package no.zenriro.hvrc.utils.j3d;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** The renderer probe reads the GL strings and closes its window. */
class RendererInfoTest {

	@Test
	void probeReadsTheStringsAndClosesItsWindow() throws Exception {
		AtomicReference<Throwable> thrown = new AtomicReference<>();
		// Exceptions thrown on other threads, such as the probe's window thread, are captured here
		// instead of only being printed.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.set(e));
		RendererInfo info = new RendererInfo();
		// Polls up to 200 times, 100 ms apart (20 s at most), until the probe is initialised and
		// its window is gone.
		for (int i = 0; i < 200 && (!info.isInitialised() || Arrays.stream(Frame.getFrames()).anyMatch(Frame::isDisplayable)); i++)
			Thread.sleep(100);
		assertTrue(info.isInitialised());
		assertFalse(Arrays.stream(Frame.getFrames()).anyMatch(Frame::isDisplayable));
		assertNull(thrown.get());
	}
}
