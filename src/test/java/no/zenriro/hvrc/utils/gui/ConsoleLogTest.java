package no.zenriro.hvrc.utils.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.util.concurrent.locks.LockSupport;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** What is printed to a console log reaches its text area. */
class ConsoleLogTest {

	/** A thread prints while the timer moves the output to the area: no line is lost. */
	@Test
	void outputPrintedWhileTheAreaIsFilledIsKept() throws Exception {
		JTextArea area = new JTextArea();
		ConsoleLog log = new ConsoleLog(area, false, false);
		int lines = 0;
		for (long end = System.currentTimeMillis() + 1600; System.currentTimeMillis() < end; lines++) {
			log.println("line " + lines);
			LockSupport.parkNanos(20000);
		}
		Thread.sleep(1500);
		assertEquals(lines, area.getText().split("\n").length);
	}

	/** The console dialog is laid out to its text area's size, so the output can be read. */
	@Test
	void consoleDialogShowsTheWholeTextArea() throws Exception {
		ConsoleLog log = new ConsoleLog(false, false);
		SwingUtilities.invokeAndWait(() -> log.showConsole(null, false));
		Window dialog = SwingUtilities.getWindowAncestor(log.getTextArea());
		try {
			assertEquals(log.getTextArea().getPreferredSize(), log.getTextArea().getSize());
		} finally {
			SwingUtilities.invokeAndWait(dialog::dispose);
		}
	}
}
