package no.zenriro.hvrc.utils.j3d.ptx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reading and writing of PTS point cloud text: one point a line, values split by a separator.
 * <p>
 * A format string names the value in each column with one letter: X, Y, Z for the coordinates,
 * I (intensity) or A (activity), and R, G, B for the colour (0..255). A lower case letter negates
 * the column, so "XzYA" turns a Z-up scan (x, y, z, a) into Y-up (x, z, -y, a). Other letters
 * skip the column. Lines with fewer numeric values than the format has letters, such as the
 * point count heading a PTS file, are skipped. A value the format lacks is 0 for coordinates,
 * 1 for intensity and activity, and 255 for colours.
 */
public class PtsToPtx {

	public static class Point {
		public final float x, y, z;
		public final float i;
		public final int r, g, b;

		public Point(float x, float y, float z, float i, int r, int g, int b) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.i = i;
			this.r = r;
			this.g = g;
			this.b = b;
		}
	}

	/**
	 * Reads all points and returns their values packed in the order of the letters of output, for
	 * example "XYZA" gives x, y, z, a for each point in turn.
	 */
	public static double[] readDoubles(BufferedReader reader, String separatorRegex, String format, String output) throws IOException {
		List<double[]> rows = read(reader, separatorRegex, format, output);
		double[] packed = new double[rows.size() * output.length()];
		int n = 0;
		for (double[] row : rows)
			for (double v : row)
				packed[n++] = v;
		return packed;
	}

	public static List<Point> readPoints(BufferedReader reader, String separatorRegex, String format) throws IOException {
		List<Point> points = new ArrayList<>();
		for (double[] v : read(reader, separatorRegex, format, "XYZIRGB"))
			points.add(new Point((float) v[0], (float) v[1], (float) v[2], (float) v[3], (int) v[4], (int) v[5], (int) v[6]));
		return points;
	}

	/** Writes a PTS file: the point count, then "x y z i r g b" for each point. */
	public static void writePts(List<Point> points, String path) throws IOException {
		try (PrintWriter out = new PrintWriter(path, StandardCharsets.UTF_8)) {
			out.println(points.size());
			for (Point p : points)
				out.println(String.format(Locale.ROOT, "%s %s %s %s %d %d %d", p.x, p.y, p.z, p.i, p.r, p.g, p.b));
		}
	}

	private static List<double[]> read(BufferedReader reader, String separatorRegex, String format, String output) throws IOException {
		List<double[]> rows = new ArrayList<>();
		String line;
		while ((line = reader.readLine()) != null) {
			List<Double> values = new ArrayList<>();
			try {
				for (String token : line.trim().split(separatorRegex))
					if (!token.isEmpty())
						values.add(Double.parseDouble(token));
			} catch (NumberFormatException e) {
				continue;
			}
			if (values.size() < format.length())
				continue;
			double[] row = new double[output.length()];
			for (int o = 0; o < output.length(); o++) {
				char wanted = Character.toUpperCase(output.charAt(o));
				row[o] = "XYZ".indexOf(wanted) >= 0 ? 0 : ("IA".indexOf(wanted) >= 0 ? 1 : 255);
				for (int c = 0; c < format.length(); c++) {
					char f = format.charAt(c);
					if (Character.toUpperCase(f) == wanted) {
						row[o] = Character.isLowerCase(f) ? -values.get(c) : values.get(c);
						break;
					}
				}
			}
			rows.add(row);
		}
		return rows;
	}
}
