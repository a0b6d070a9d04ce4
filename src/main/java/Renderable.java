/*
 * Abstract base whose subclasses must supply update, painting onto a Graphics, and key handling.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Renderable {
	public abstract void update(long t);
	
	public abstract void paint(Graphics g);
	
	public abstract void onKey(int numpress);
}
