/*
 * Stand-in for a phone's MIDP 2.0 runtime (see README): only the members the game calls.
 * One off-screen buffer of the full screen size lives as long as the canvas; flushGraphics
 * copies it to the frame that the host shows.
 */
package javax.microedition.lcdui.game;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends Canvas {
    private final BufferedImage buffer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
    private final BufferedImage frame = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);

    /**
     * suppressKeyEvents is ignored; in MIDP true keeps game keys from reaching keyPressed.
     */
    protected GameCanvas(boolean suppressKeyEvents) {
    }

    protected Graphics getGraphics() {
        return new Graphics(buffer);
    }

    public void flushGraphics() {
        synchronized (frame) {
            frame.setData(buffer.getRaster());
        }
    }

    /** For the host: a copy of the last flushed frame. */
    public BufferedImage getFrame() {
        synchronized (frame) {
            BufferedImage copy = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.setData(frame.getRaster());
            return copy;
        }
    }
}
