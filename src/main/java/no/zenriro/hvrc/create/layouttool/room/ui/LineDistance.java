/*
 * Projects point (x3, y3) onto the line through (x1, y1) and (x2, y2). r is the foot's fraction
 * along the segment, s is the signed distance divided by the segment length, and distanceSegment
 * falls back to the nearer endpoint when r lies outside [0, 1].
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

public class LineDistance {
	public final float r;
	public final float s;
	public final float x;
	public final float y;
	public final float distanceLine;
	public final float distanceSegment;
	
	public LineDistance(float x3, float y3, float x1, float y1, float x2, float y2) {
		/* Line geometry */
		
		float r1 = (x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1);
		float r2 = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
		// Example: segment (0,0)–(4,0) and point (2,3) give r1 8, r2 16 and r 0.5, so the foot is
		// (2,0); s is -12/16 = -0.75, and distanceLine is 0.75 × 4 = 3.
		this.r = r1 / r2;
		
		float x = x1 + r * (x2 - x1), y = y1 + r * (y2 - y1);
		this.s = ((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1) ) / r2;
		this.distanceLine = Math.abs(s) * (float) Math.sqrt(r2);
		
		/* Segment geometry (find closest point) */
		
	    if ((r >= 0) && (r <= 1)) {
	        this.x = x;
	        this.y = y;
	        this.distanceSegment = distanceLine;
	    } else {
	        float dist1 = (x3 - x1) * (x3 - x1) + (y3 - y1) * (y3 - y1);
	        float dist2 = (x3 - x2) * (x3 - x2) + (y3 - y2) * (y3 - y2);
	        if (dist1 < dist2) {
	            this.x = x1;
	            this.y = y1;
	            this.distanceSegment = (float) Math.sqrt(dist1);
	        } else {
	            this.x = x2;
	            this.y = y2;
	            this.distanceSegment = (float) Math.sqrt(dist2);
	        }
	    }
	}

}
