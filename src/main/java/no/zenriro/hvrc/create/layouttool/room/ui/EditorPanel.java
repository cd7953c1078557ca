/*
 * Swing canvas of the room editor. It paints the room's wall groups, corners, wall lengths and
 * corner angles through the shared Transformation. It routes mouse and key events to a fixed chain
 * of tools. Each tool calls back into the panel through its User interface, and the panel answers
 * by reading and writing the application's room, selection and hover selection. createSelection
 * does the hit testing for the tools and the popup menu, and painting reads the same selection
 * state to colour whatever is hovered or selected.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Point2D.Float;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import no.zenriro.hvrc.create.layouttool.room.ui.WallGroup.Type;
import no.zenriro.hvrc.create.layouttool.room.ui.WallGroup.Wall;

public class EditorPanel extends JPanel implements MouseOverTool.User, CreateTool.User, MoveCornerTool.User, MoveWallTool.User, SplitWallTool.User, EditLengthTool.User, EditAngleTool.User, SelectNoneTool.User {
	public final RoomEditorApplication app;
	/**
	 * Maps between world and screen coordinates for painting and hit testing; the tools reach the
	 * same instance through getTransformation.
	 */
	public final Transformation trans = new Transformation();
	public final Snapper snapper = new Snapper();
	
	/**
	 * One instance of each tool, all calling back into this panel; any state a tool keeps during a
	 * drag lives in the tool object.
	 */
	private final MouseOverTool mouseOverTool = new MouseOverTool(this);
	private final MoveCornerTool moveCornerTool = new MoveCornerTool(this);
	private final MoveWallTool moveWallTool = new MoveWallTool(this);
	private final CreateTool createTool = new CreateTool(this);
	private final SplitWallTool splitWallTool = new SplitWallTool(this);
	private final EditLengthTool editLengthTool = new EditLengthTool(this);
	private final EditAngleTool editAngleTool = new EditAngleTool(this);
	private final SelectNoneTool selectNoneTool = new SelectNoneTool(this);
	
	/**
	 * Diameter of a painted corner dot in pixels; half of it is the pick radius for corners and
	 * walls.
	 */
	private int cornerSize = 11;
	/**
	 * createSelection compares this against a wall's world-space distance.
	 */
	private float lineRadius = 6;
	

	public EditorPanel(RoomEditorApplication app) {
		this.app = app;
		// Enabling these masks makes AWT deliver mouse, motion and key events to processEvent even
		// with no listener registered; setFocusable lets the panel receive key events at all.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
		setFocusable(true);	
	}

	@Override
	protected void processEvent(AWTEvent e) {
		if (e instanceof MouseEvent) {
			MouseEvent me = (MouseEvent) e;
			// A popup trigger skips the tool chain entirely.
			if (me.isPopupTrigger()) {
				showPopupMenu(me);
			} else if (!splitWallTool.process(me)) {
				if (editLengthTool.process(me)) {
				} else if (editAngleTool.process(me)) {
				} else if (createTool.process(me)) {
				} else if (moveCornerTool.process(me)) {
				} else if (moveWallTool.process(me)) {
				} else if (selectNoneTool.process(me)) {
				} else {
					mouseOverTool.process(me);
				}
				repaint();
			}
			// The status bar sees every mouse event, whether or not a tool consumed it.
			app.ui.statusBar.process(me);
		} else if (e instanceof KeyEvent) {
			createTool.process((KeyEvent) e);
		}
		// Still forwarded to super so that any registered listeners are notified.
		super.processEvent(e);
	}

	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		GraphicsConfiguration.configure(g2d);
		g2d.setColor(Color.WHITE);
		// super.paintComponent is not called, so this white fill is what clears the previous
		// frame.
		g2d.fillRect(0, 0, getWidth(), getHeight());
		
		if(app.grid.get()){
			paintGrid(g2d);
		}
		
		g2d.setColor(Color.BLACK);
		for (WallGroup wallGroup : app.getRoom()) {
			paintWallGroup(g2d, wallGroup);
		}
		// Labels and angle arcs are drawn after every wall group, so they sit on top of walls and
		// corners.
		paintLength(g2d);
		paintAngles(g2d);
	}
	
	private void paintLength(Graphics2D g2d) {
		g2d.setColor(Color.BLACK);
		for(int i = 0; i < app.getRoom().wallGroups.size(); i++){
			for(int j = 0; j < app.getRoom().wallGroups.get(i).walls.size(); j++){
				WallGroup.Wall wall = app.getRoom().wallGroups.get(i).walls.get(j);
				TextRectangle rect = wall.createTextRectangle();
				// Drawn in the wall's colour, so a hovered or selected wall's length label turns
				// red with it.
				rect.paint(g2d, getWallColor(wall));
			}
		}
	}
	
	private void paintAngles(Graphics2D g2d) {
		g2d.setColor(Color.BLACK);
		for(int i = 0; i < app.getRoom().wallGroups.size(); i++){
			List<CornerWithAngle> corners = app.getRoom().wallGroups.get(i).getAllCornersWithAngle();
			
			for(int j = 0; j < corners.size(); j++){
				Corner corner = corners.get(j).getCorner();
				Point point = trans.toScreen(corner.x, corner.y);
				int startAngle = corners.get(j).getStartAngle();
				int arcAngle = corners.get(j).getArcAngle();
				// The arc diameter is a fixed 75 pixels. drawArc takes the top-left of the
				// bounding box, hence the half-diameter offset from the corner's screen point.
				int arcDiameter = 75;
				
				g2d.setColor(getArcColor(corner));
				// The thin stroke is saved and restored so later drawing keeps the previous
				// stroke.
				Stroke oldStroke = g2d.getStroke();
			    g2d.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
				g2d.drawArc(point.x - arcDiameter/2, point.y - arcDiameter/2, arcDiameter, arcDiameter, startAngle, arcAngle);
				g2d.setStroke(oldStroke);
				
				TextRectangle rect = corners.get(j).createTextRectangle();
				rect.paint(g2d, getCornerColor(corner));
				Arrow arrow = corners.get(j).createArrow();
				arrow.paint(g2d, getArcColor(corner));
			}
		}
	}
	
	private void paintGrid(Graphics2D g2d) {
		for (int y = 0; y < getHeight(); y ++) {
			// Line i sits i snap distances from the world origin along y, mapped to screen pixels.
			float ya = y * snapper.snapDistance;
			
			int yp = trans.toScreen(0, ya).y;
			
			// Lines that land on a screen coordinate divisible by 50 are darker; for example, yp
			// 100 is gray and yp 103 is light gray.
			if(yp % 50 == 0){
				g2d.setColor(Color.GRAY);
			} else{
				g2d.setColor(Color.LIGHT_GRAY);
			}
			
			g2d.drawLine(0, yp, getWidth(), yp);
		}
		
		for (int x = 0; x < getWidth(); x ++) {
			float xa = x * snapper.snapDistance;
			
			int xp = trans.toScreen(xa, 0).x;
			
			if(xp % 50 == 0){
				g2d.setColor(Color.GRAY);
			} else{
				g2d.setColor(Color.LIGHT_GRAY);
			}
			
			g2d.drawLine(xp, 0, xp, getHeight());
		}
	}

	private void paintWallGroup(Graphics2D g2d, WallGroup wallGroup) {
		for (Wall wall : wallGroup.walls) {
			paintWall(g2d, wall);
		}
		for (Corner corner : wallGroup.corners) {
			paintCorner(g2d, corner);
		}
	}

	private void paintWall(Graphics2D g2d, Wall wall) {
		g2d.setColor(getWallColor(wall));
		paintWallSegment(g2d, wall.getCorner1().getPointf(), wall.getCorner2().getPointf(), wall.getWallGroup().isClockwise(), wall.getThickness(), WallPaint.WALL);
		if(wall.holeType.get() == Type.WINDOW){
			g2d.setColor(Color.BLUE);
			// The hole spans holeX to holeX + holeWidth along the wall and is drawn 0.02 thicker
			// than the wall itself.
			paintWallSegment(g2d, wall.getPoint(wall.holeX.get()), wall.getPoint(wall.holeX.get() + wall.holeWidth.get()), wall.getWallGroup().isClockwise(), wall.getThickness() + 0.02f, WallPaint.WINDOW);		
		}
		if(wall.holeType.get() == Type.DOOR){
			g2d.setColor(Color.GREEN);
			paintWallSegment(g2d, wall.getPoint(wall.holeX.get()), wall.getPoint(wall.holeX.get() + wall.holeWidth.get()), wall.getWallGroup().isClockwise(), wall.getThickness() + 0.02f, WallPaint.DOOR);
		}
	}

	/**
	 * Builds a quadrilateral from the segment and a copy of it offset sideways by length, which is
	 * the wall thickness here.
	 */
	private void paintWallSegment(Graphics2D g2d, Float point1, Float point2, boolean clockwise, float length, Paint paint) {
		double dist = point1.distance(point2);
		// A zero-length segment has no direction; returning here avoids dividing by zero below.
		if(dist == 0){
			return;
		}
		
		// (n1, n2) is the unit normal (-dy, dx)/dist, flipped for clockwise groups. Example: from
		// (0,0) to (2,0), n is (0,1), so thickness 0.1 puts p3 at (2,0.1) and p4 at (0,0.1).
		double n1 = -(point2.y - point1.y) / dist;
		double n2 = (point2.x - point1.x) / dist;
		if (clockwise) {
			n1 *= -1;
			n2 *= -1;
		}
		
		Point p1 = trans.toScreen(point1.x, point1.y);
		Point p2 = trans.toScreen(point2.x, point2.y);
		Point p3 = trans.toScreen(point2.x + n1 * length, point2.y + n2 * length);
		Point p4 = trans.toScreen(point1.x + n1 * length, point1.y + n2 * length);

		Polygon polygon = new Polygon();
		polygon.addPoint(p1.x, p1.y);
		polygon.addPoint(p2.x, p2.y);
		polygon.addPoint(p3.x, p3.y);
		polygon.addPoint(p4.x, p4.y);
		g2d.setPaint(null);
		g2d.drawPolygon(polygon);
		g2d.setPaint(paint);
		g2d.fillPolygon(polygon);
		g2d.setPaint(null);
	}

	private void paintCorner(Graphics g, Corner corner) {
		g.setColor(getCornerColor(corner));
		Point p = trans.toScreen(corner.x, corner.y);
		// The dot is centred on the corner with the same diameter whose half is used for hit
		// testing.
		g.fillOval(p.x - cornerSize / 2, p.y - cornerSize / 2, cornerSize, cornerSize);
	}

	@Override
	public Selection createSelection(Point screen) {
		Selection result = new Selection();
		Point2D.Float wpoint = trans.toWorld(screen);
		
		double minCornerDist = Double.MAX_VALUE;
		Corner minCorner = null;
		for (Corner c : app.getRoom().getAllCorners()) {
			double dist = wpoint.distance(c.getPointf());
			if (dist < minCornerDist) {
				minCornerDist = dist;
				minCorner = c;
			}
		}			
		if (minCornerDist < trans.toLengthWorld(cornerSize / 2.0f)) {
			result.corner = minCorner;
		} else {
			double minLineDist = Double.MAX_VALUE;
			Wall wall = null;
			LineDistance distance = null;
			// Each wall within that threshold overwrites the previous candidate, so the last such
			// wall in getAllWalls order is kept.
			for (Wall w : app.getRoom().getAllWalls()) {
				LineDistance d = w.distance(wpoint);
				
				if (d.distanceSegment < trans.toLengthWorld(cornerSize / 2.0f)) {
					minLineDist = d.distanceSegment;
					wall = w;
					distance = d;
				}

			}	
			// minLineDist stays at Double.MAX_VALUE when no wall qualified, so this test also
			// guards the use of distance below.
			if(minLineDist < lineRadius) {
				result.wall = wall;
				
				// A click inside the wall's hole does not select the wall
				float holeCoxSceen = distance.r * result.wall.length();
				if(result.wall.holeX.get() < holeCoxSceen && result.wall.holeX.get() + result.wall.holeWidth.get() > holeCoxSceen){
					result.wall = null;
				}
			}
		}
		
		return result;
	}

	@Override
	public boolean setMouseOverSelection(Selection selection) {
		// The returned flag is what MouseOverTool uses to decide whether to repaint.
		return app.mouseOverSelection.set(selection);
	}

	@Override
	public boolean setSelection(Selection selection) {
		return app.selection.set(selection);
	}

	public void removeSelection() {
		app.selection.remove();
	}
	
	@Override
	public Transformation getTransformation() {
		return trans;
	}

	@Override
	public void addWallGroup(WallGroup wallGroup) {
		app.getRoom().wallGroups.add(wallGroup);
	}

	@Override
	public boolean cornerContainsScreen(Corner corner, Point point) {
		Point p = trans.toScreen(corner.x, corner.y);
		// Screen-space test using the painted dot's radius.
		return p.distance(point) < cornerSize / 2.0f;
	}

	@Override
	public void removeWallGroup(WallGroup wallGroup) {
		app.getRoom().wallGroups.remove(wallGroup);
	}

	@Override
	public void snap(Wall wall) {
		snapper.snapEndPointDistAndAngle(wall);
	}

	@Override
	public void snap(Corner corner) {
		// Only the first wall whose corner2 is this corner gets snapped; if no wall ends here,
		// nothing happens.
		for (Wall wall : app.getRoom().getAllWalls()) {
			if (wall.getCorner2() == corner) {
				snap(wall);
				break;
			}
		}
	}

	@Override
	public void apply() {
		app.apply();
	}
	
	@Override
	public Room getRoom() {
		return app.getRoom();
	}
	
	private Color getArcColor(Corner corner){
		if(corner.equals(app.mouseOverSelection.corner) || corner.equals(app.selection.corner)){
			return Color.RED;
		} 
		return Color.GRAY;
	}
	
	private Color getCornerColor(Corner corner){
		if(corner.equals(app.mouseOverSelection.corner) || corner.equals(app.selection.corner)){
			return Color.RED;
		} 
		return Color.BLACK;
	}
	
	private Color getWallColor(Wall wall){
		// A hovered or selected wall is red whether hidden or not; otherwise a hidden wall is
		// light gray and a visible one black.
		if(wall.isHidden()){
			if(wall.equals(app.mouseOverSelection.wall) || wall.equals(app.selection.wall)){
				return Color.RED;
			} 
			return Color.LIGHT_GRAY;
		} else{
			if(wall.equals(app.mouseOverSelection.wall) || wall.equals(app.selection.wall)){
				return Color.RED;
			} 
			return Color.BLACK;
		}
	}
	
	private Color getHoleColor(Hole hole){
		if(hole.equals(app.mouseOverSelection.hole) || hole.equals(app.selection.hole)){
			return Color.BLUE;
		} 
		return Color.BLACK;
	}

	@Override
	public void selectNone() {
		// Delegates to the Edit menu's action so the tool and the menu share one behaviour; the
		// action receives a null event.
		app.ui.menu.selectNoneAction.actionPerformed(null);
		
	}
	
	public void showPopupMenu(MouseEvent e) {
		// A popup appears only when a wall is under the pointer, and that wall becomes the
		// selection before the menu opens.
		Selection selection = app.ui.editorPanel.createSelection(e.getPoint());
		if(selection.wall != null){
			app.ui.editorPanel.setSelection(selection);
			
			JPopupMenu popupMenu = new JPopupMenu();
			popupMenu.add(new ShowWallPropertiesAction(app.ui.frame, selection.wall));
			
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

}
