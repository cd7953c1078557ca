/*
 * Writes indented text to a pluggable Sink. start and end raise and lower the nesting level, so
 * each nested VRML block is indented one space per level. Indentation is added lazily, by the
 * first write on a new line.
 */
package no.zenriro.hvrc.utils.j3d.vrmlexport;

public class Writer {
	/**
	 * Line breaks follow the running platform's separator.
	 */
	private static final String LINEBREAK = System.getProperties().getProperty(
			"line.separator");
	private Sink writer;
	private boolean atBeginningOfLine;
	private int level = 0;
    private boolean indent;

	public Writer(Sink writer, boolean indent) {
		atBeginningOfLine = true;
		this.writer = writer;
        this.indent = indent;
	}

	/**
	 * When indent is off, nothing is written here, but the line is still marked as started.
	 */
	private Writer indent() {
        if (indent)
		    for (int i=0; i<level; i++)
			    writer.append(" ");
		atBeginningOfLine = false;
		return this;
	}

	public Writer newLine() {
		writer.append(LINEBREAK);
		atBeginningOfLine = true;
		return this;
	}

	public Writer writeln(Object o) {
		write(o);
		newLine();
		return this;
	}

	public Writer write(Object o) {
		if (atBeginningOfLine) {
			indent();
		}
		writer.append(o.toString());
		atBeginningOfLine = false;
		return this;
	}

	public void start(String s) {
		writeln(s);
		level++;
	}

	public void end(String s) {
		// The level drops before the line is written, so the closing bracket lines up with its
		// opening line.
		level--;
		writeln(s);
	}

	public interface Sink {
		void append(String s);
	}

	public static class StringBuilderSink implements Sink {

		StringBuilder stringBuilder;

		public StringBuilderSink() {
			stringBuilder = new StringBuilder();
		}

		@Override
		public void append(String s) {
			stringBuilder.append(s);
		}

		public String getAsString() {
			return stringBuilder.toString();
		}

		@Override
		public String toString() {
			return getAsString();
		}
	}
}
