/*
 * Base class for anything placed on the editor canvas: it holds a position and size in canvas
 * pixels, hit-tests points, and draws arrows between node centres. An arrow is a row of small
 * arrowhead glyphs spaced along the line. The four draw methods pick the direction and choose
 * filled or outlined glyphs, then all go through fillArrowShape, which builds one glyph with
 * createArrowShape and repeats it. The selected flag is transient, so it is not serialized.
 */
package dialogue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.Serializable;

public abstract class Displayable implements Serializable {
	private static final long serialVersionUID = 1L;
	public int editorx, editory, width, height;
	public transient boolean selected;
	
	public boolean inside(int x, int y) {
		// The comparisons are strict, so border pixels count as outside: with editorx 10 and width
		// 20, only x from 11 to 29 hits.
		if (x > editorx && x < editorx + width && y > editory && y < editory + height) {
			return true;
		}
		return false;
	}

	public abstract void edit(int screenX, int screenY);

	public void drawLine(Graphics2D g, Color c, Displayable to){
		Stroke s = g.getStroke();
		g.setStroke(new BasicStroke(2));
		g.setColor(c);
		// The stroke is saved and restored around the drawing; this forward variant starts 4
		// pixels left of centre, while the reverse variants use exact centres.
		fillArrowShape(g, new Point2D.Float(editorx + width /2 - 4, editory + height/2), new Point2D.Float(to.editorx + to.width /2, to.editory + to.height/2), true);
		g.setStroke(s);
	}

	public void drawLineReverse(Graphics2D g, Color c, Displayable to){
		Stroke s = g.getStroke();
		g.setStroke(new BasicStroke(2));
		g.setColor(c);
		fillArrowShape(g, new Point2D.Float(to.editorx + to.width /2, to.editory + to.height/2), new Point2D.Float(editorx + width /2, editory + height/2), true);
		g.setStroke(s);
	}

	public void drawOutline(Graphics2D g, Color c, Displayable to){
		Stroke s = g.getStroke();
		g.setStroke(new BasicStroke(2));
		g.setColor(c);
		fillArrowShape(g, new Point2D.Float(editorx + width /2 - 4, editory + height/2), new Point2D.Float(to.editorx + to.width /2, to.editory + to.height/2), false);
		g.setStroke(s);
	}

	public void drawOutlineReverse(Graphics2D g, Color c, Displayable to){
		Stroke s = g.getStroke();
		g.setStroke(new BasicStroke(2));
		g.setColor(c);
		fillArrowShape(g, new Point2D.Float(to.editorx + to.width /2, to.editory + to.height/2), new Point2D.Float(editorx + width /2, editory + height/2), false);
		g.setStroke(s);
	}

	public void fillArrowShape(Graphics2D g, Point2D fromPt, Point2D toPt, boolean fill) {
		Shape arrow = createArrowShape(fromPt, toPt);
		float xd = (float)(fromPt.getX() - toPt.getX());
		float yd = (float)(fromPt.getY() - toPt.getY());
		float r = (float)Math.sqrt(xd * xd + yd * yd);
		// There is one glyph every 24 pixels, and each copy is shifted 24 pixels toward toPt. A
		// 100-pixel line gives parts of about 4.17, so 5 glyphs at offsets 0, 24, 48, 72 and 96.
		// When the two points coincide, parts is 0 and nothing is drawn.
		float parts = r / 24;
		AffineTransform transform = new AffineTransform();
		transform.translate(-xd / parts, -yd / parts); 
		for (int t = 0; t < parts; t++) {
			if (fill) {
				g.fill(arrow);
			}
			else {
				g.draw(arrow);
			}
				
			arrow = transform.createTransformedShape(arrow);
		}
	}

	/**
	 * The glyph is about 12 units long and points along +x. The transforms apply to it in reverse
	 * order: it is rotated to face toPt, scaled by 1.4, then moved to fromPt.
	 */
	public Shape createArrowShape(Point2D fromPt, Point2D toPt) {
		GeneralPath gp = new GeneralPath();
		gp.moveTo(-6,1);
		gp.lineTo(3,1);
		gp.lineTo(3,3);
		gp.lineTo(6,0);
		gp.lineTo(3,-3);
		gp.lineTo(3,-1);
		gp.lineTo(-6f, -1);
		gp.closePath();		

		double rotate = Math.atan2(toPt.getY()-fromPt.getY(),
				toPt.getX()-fromPt.getX());

		AffineTransform transform = new AffineTransform();
		transform.translate(fromPt.getX(), fromPt.getY());
		double scale = 1.4;
		transform.scale(scale, scale);

		transform.rotate(rotate);
		return transform.createTransformedShape(gp);
	}

}
