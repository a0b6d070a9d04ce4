/*
 * Streams a PNG through unchanged except for its palette. read scans the bytes for the PLTE chunk
 * type, reads the palette three bytes at a time, swaps any color that matches a key registered
 * with addReplacement, and sends a freshly computed CRC in place of the original before passing
 * everything after it through. The states only move forward, from header search to palette,
 * checksum and passthrough, so replacements must be added before reading starts. toImage drains
 * the stream and decodes the bytes, and dispose resets the shared Crc32 table and closes the
 * source.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Rewrites the palette (PLTE chunk) of a PNG stream while it is read,
 * replacing matching colors and recomputing the chunk CRC.
 */
public final class PngColorChangerInputStream extends InputStream {
    private InputStream source;

    private final static char[] chunkType = {'P','L','T','E'};

    /**
     * keys and replacements are parallel vectors: entry i of keys is swapped for entry i of
     * replacements.
     */
    private Vector keys;
    private Vector replacements;

    private ColorTriple colorScratch;
    public PngColorChangerInputStream(InputStream stream) {
        source = null;
        keys = null;
        replacements = null;
        colorScratch = new ColorTriple();
        remaining = 0;
        expectingHeader = true;
        inPalette = false;
        inChecksum = false;
        crcComputed = false;
        passthrough = false;
        headerWindow = new char[8];
        output = null;
        outputPos = 0;
        outputLength = 0;
        crcBytes = new char[4];
        crcPos = 0;

        source = stream;
    }

    /**
     * Both vectors are created on the first call; when two keys are equal the later one wins,
     * because read searches from the end.
     */
    public final void addReplacement(char key0, char key1, char key2, char replacement0, char replacement1, char replacement2) {
        if (keys == null || replacements == null) {
            keys = new Vector();
            replacements = new Vector();
        }

        keys.addElement(new ColorTriple(key0,key1,key2));
        replacements.addElement(new ColorTriple(replacement0,replacement1,replacement2));
    }
    /**
     * Exactly one of expectingHeader, inPalette, inChecksum and passthrough is set at a time,
     * starting with expectingHeader.
     */
    private int remaining;
    private boolean expectingHeader;
    private boolean inPalette;
    private boolean inChecksum;
    private boolean crcComputed;
    private boolean passthrough;
    /**
     * The last eight bytes seen, oldest first: a four-byte big-endian chunk length followed by the
     * chunk type.
     */
    private char[] headerWindow;
    /**
     * The chunk type plus the palette data as sent, which are exactly the bytes the PNG CRC
     * covers.
     */
    private char[] output;
    private int outputPos;
    private int outputLength;
    private char[] crcBytes;
    private int crcPos;

    /**
     * Returns one byte per call from the current state; bytes before PLTE and after its CRC come
     * straight from source, including its -1 at the end of the stream.
     */
    public final int read() throws IOException {
        int currByte = 0;
        if (passthrough) {
            currByte = source.read();
        } else if (expectingHeader) {
            currByte = source.read();

            // Sliding window over the last 8 bytes: 4 length bytes followed by the chunk type
            for (int i = 0; i < headerWindow.length - 1; i++) {
                headerWindow[i] = headerWindow[i+1];
            }
            headerWindow[headerWindow.length - 1] = (char)(currByte & 255);

            boolean success = true;
            for (int i = 0; i < chunkType.length; i++) {
                success &= (headerWindow[i + 4] == chunkType[i]);
            }

            // The window's last four bytes match PLTE; for example, a length of 00 00 00 0C (four
            // colors) gives outputLength 12 + 4 = 16, and the palette bytes fill output[4] to
            // output[15].
            if (success) { 
                expectingHeader = false;
                inPalette = true;

                outputLength = 0;
                for (int i = 0; i < 4; i++) {
                    outputLength <<= 8;
                    outputLength |= headerWindow[i];
                }
                outputLength += chunkType.length;
                output = new char[outputLength];

                for (int i = chunkType.length - 1; i >= 0; i--) {
                    output[i] = chunkType[i];
                }
                outputPos = chunkType.length;
            }
        } else if (inPalette) {
            // A new color is read from source on every third call; remaining then counts 3, 2, 1
            // while handing out the bytes at indices 0, 1, 2.
            if (remaining == 0) {
                for (int i = 0; i < colorScratch.values.length; i++) {
                    colorScratch.values[i] = (char)(source.read() & 255);
                }
                if (keys != null && replacements != null) {
                    for (int i = keys.size() - 1; i >= 0; i--) {
                        if (colorScratch.matches((ColorTriple)keys.elementAt(i))) {
                            colorScratch.copyFrom((ColorTriple)replacements.elementAt(i));
                            break;
                        }
                    }
                }
                remaining = colorScratch.values.length;
            }
            currByte = colorScratch.values[colorScratch.values.length - (remaining--)];
            output[outputPos++] = (char)(currByte);

            // Once the declared length has been written, the next read starts sending the
            // checksum.
            if (outputPos == outputLength) {
                inPalette = false;
                inChecksum = true;
            }
        } else if (inChecksum) {
            if (!crcComputed) {
                crcComputed = true;
                crcPos = 0;

                // The CRC is computed once over the type and data and written big-endian; for
                // 0x12345678, crcBytes becomes 12, 34, 56, 78.
                long crc = Crc32.compute(output, output.length);
                for (int i = crcBytes.length - 1; i >= 0; i--) {
                    crcBytes[i] = (char)(crc & 255);
                    crc >>= 8;
                }
            }
            currByte = crcBytes[crcPos++];

            if (crcPos == crcBytes.length) {
                inChecksum = false;
                passthrough = true;
                // Skip the original CRC of the chunk
                for (int i = 0; i < crcBytes.length; i++) {
                    source.read();
                }
            }
        } else {
            throw new RuntimeException("INACCEPTABLE STATE IN PNG_COLOR_CHANGER_INPUT_STREAM");
        }
        return currByte;
    }

    /**
     * Reads through the overriding read in 512-byte blocks, stopping as soon as a read returns
     * fewer than 512 bytes, then builds the Image from the collected bytes.
     */
    public final Image toImage() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[512];
            int bytesRead = 0;
            do {
                if ((bytesRead = this.read(buffer,0,buffer.length)) > 0) {
                    bout.write(buffer,0,bytesRead);
                }
            } while (bytesRead == buffer.length);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] bytes = bout.toByteArray();
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Crc32.reset clears the table that every user of Crc32 shares, so the next compute builds it
     * again.
     */
    public final void dispose() {
        Crc32.reset();
        try {
            source.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        source = null;
        System.gc();
    }
}
