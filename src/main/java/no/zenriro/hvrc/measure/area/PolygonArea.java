/*
 * Computes the area enclosed by a 2D polygon with the shoelace formula. It sums cross products of
 * consecutive vertex pairs, then adds the closing pair from the last vertex back to the first.
 */
package no.zenriro.hvrc.measure.area;

import java.io.Serializable;

public class PolygonArea implements Serializable {
	
	private float[][] verticies;
	
	public PolygonArea() {
		verticies = new float[][] {{}};
	}
	
	public void setVertices(float[][] verticies) {
		this.verticies = verticies;
	}
	
	public float[][] getVertices() {
		return verticies;
	}
	
	public float getArea() {
		if (isDegenerate()) {
			return 0f;
		}
		float area = 0f;
		float[] v1 = null;
		float[] v2 = null;
		for (int i = 0; i < verticies.length - 1; i++) {
			v1 = verticies[i];
			v2 = verticies[i + 1];
			if (v1 != null && v2 != null && v1.length == 2 && v2.length == 2) {
				area += v1[0] * v2[1] - v2[0] * v1[1];
			}
		}
		v1 = v2;
		v2 = verticies[0];
		if (v1 != null && v2 != null && v1.length == 2 && v2.length == 2) {
			area += v1[0] * v2[1] - v2[0] * v1[1];
		}
		// Half the summed cross products is the signed area, and abs makes either winding order
		// positive: the unit square (0,0),(1,0),(1,1),(0,1) sums to 2, giving 1.
		area = Math.abs(area * 0.5f);
		return area;
	}
	
	public boolean isDegenerate() {
		// Fewer than three vertices, including the default single empty row, count as degenerate.
		return getVertices() == null || getVertices().length < 3;
	}
}
