/*
 * Stand-in for a phone's MIDP 2.0 runtime (see README): only the members the game calls.
 * PNG resources load from the classpath; images are kept as ARGB.
 */
package javax.microedition.lcdui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class Image {
    final BufferedImage pixels;

    private Image(BufferedImage decoded) {
        pixels = new BufferedImage(decoded.getWidth(), decoded.getHeight(), BufferedImage.TYPE_INT_ARGB);
        pixels.getGraphics().drawImage(decoded, 0, 0, null);
    }

    public static Image createImage(String name) throws IOException {
        InputStream in = Image.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        try {
            BufferedImage decoded = ImageIO.read(in);
            if (decoded == null) {
                throw new IOException("not an image: " + name);
            }
            return new Image(decoded);
        } finally {
            in.close();
        }
    }

    /**
     * A range past the array end gives no ArrayIndexOutOfBoundsException here, unlike MIDP;
     * ByteArrayInputStream clamps it, so decoding fails or uses the bytes in range.
     */
    public static Image createImage(byte[] data, int offset, int length) {
        try {
            BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(data, offset, length));
            if (decoded != null) {
                return new Image(decoded);
            }
        } catch (IOException e) {
        }
        throw new IllegalArgumentException("image data cannot be decoded");
    }

    public int getWidth() {
        return pixels.getWidth();
    }

    public int getHeight() {
        return pixels.getHeight();
    }
}
