/*
 * Stand-in for a phone's MIDP 2.0 runtime (see README): only the members the game calls.
 * Draws onto a java.awt image, clipped to the clip rectangle and the screen.
 */
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Graphics {
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int TOP = 16;

    private final Graphics2D g;
    private final int width, height;

    public Graphics(BufferedImage target) {
        g = target.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        width = target.getWidth();
        height = target.getHeight();
        setClip(0, 0, width, height);
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.clipRect(0, 0, width, height);
    }

    public void setColor(int red, int green, int blue) {
        setColor((red & 255) << 16 | (green & 255) << 8 | (blue & 255));
    }

    public void setColor(int rgb) {
        g.setColor(new Color(rgb & 0xFFFFFF));
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /** Anchored at the top, left or horizontally centred. */
    public void drawString(String s, int x, int y, int anchor) {
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(s);
        if ((anchor & HCENTER) != 0) {
            x -= w / 2;
        }
        g.drawString(s, x, y + fm.getAscent());
    }

    /**
     * RIGHT and BOTTOM anchors are ignored here, unlike MIDP.
     */
    public void drawImage(Image img, int x, int y, int anchor) {
        if ((anchor & HCENTER) != 0) {
            x -= img.getWidth() / 2;
        }
        if ((anchor & VCENTER) != 0) {
            y -= img.getHeight() / 2;
        }
        g.drawImage(img.pixels, x, y, null);
    }

    /** With processAlpha the alpha byte blends (0 is fully transparent); without it every pixel is opaque. */
    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        BufferedImage tile = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int p = rgbData[offset + row * scanlength + col];
                tile.setRGB(col, row, processAlpha ? p : p | 0xFF000000);
            }
        }
        g.drawImage(tile, x, y, null);
    }
}
