import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// Bitmap font renderer.
public final class BitmapFont {
    public byte[] glyphWidths;

    public byte[] glyphBits;

    public int firstChar; // ASCII code of first glyph

    public int lastChar;  // ASCII code of last glyph

    public int glyphCount; // number of glyphs

    public int glyphSize; // width and height of a glyph

    public int rowBytes; // bytes per glyph

    public int bitsPerGlyph; // rowBytes * 8

    public int spacing = 1; // spacing between characters

    public int spaceWidth;
    
    public BitmapFont( String path )
    {
		try
		{
	    	InputStream is = getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(is);
			// Only 12 of the 13 bytes are filled; the header values are skipped and not used.
			byte[] header = new byte[13];
			
			firstChar = dis.readUnsignedByte();
			lastChar = dis.readUnsignedByte();
			// Both bounds are inclusive, e.g. 32..126 gives 95 glyphs.
			glyphCount = lastChar - firstChar + 1;
			glyphSize = dis.readUnsignedByte();
			rowBytes = dis.readUnsignedByte();
			dis.read(header, 0, 12); // header[12] currently unused
			glyphWidths  = new byte[glyphCount];
			// Widths and bitmaps follow the 16-byte header.
			dis.readFully(glyphWidths, 0, glyphCount);
			glyphBits  = new byte[glyphCount * rowBytes];
			dis.readFully(glyphBits, 0, glyphCount * rowBytes);
			bitsPerGlyph = rowBytes * 8;
			dis.close();
			is.close();
		} catch (IOException ex) { }
		// Characters outside the font advance by half the glyph size.
		spaceWidth = glyphSize >> 1;
    }

    // Returns the total width of the string
    public final int measure(String s, boolean outlined)
    {
		int charCount = s.length();
		int totalWidth = 0;
		if (outlined) {
	    	for (int t = 0; t < charCount; t++) {
				char ch = s.charAt(t);
				int charIndex = ch - firstChar;
				// Outlined glyphs add a 1-pixel border each side, so the width is glyph width + 2
				// + spacing - 1.
				totalWidth += ((charIndex < 0) || (ch > lastChar)) ?
		    	spaceWidth : (glyphWidths[charIndex] + 2) + (spacing - 1);
	    	}
	    } else {
	    	for (int t = 0; t < charCount; t++) {
				char ch = s.charAt(t);
				int charIndex = ch - firstChar;
				totalWidth += ((charIndex < 0) || (ch > lastChar)) ?
		    	spaceWidth : (glyphWidths[charIndex] + spacing);
	    	}
	   	}
		return(totalWidth);
    }

    // Draws string without borders
    public final void draw(String s, int x, int y, int color, Graphics g)
    {
		int charCount = s.length();
		int bit, dataPtr;
		// One square ARGB buffer is reused per character; each pixel is fully rewritten, so no
		// clearing is needed.
		int[] glyph = new int[glyphSize * glyphSize];
		for (int t = 0; t < charCount; t++) {
	    	char ch = s.charAt(t);
	    	int charIndex = ch - firstChar;
			if ((charIndex < 0) || (ch > lastChar)) {
		    	x += spaceWidth;
	    	} else {
				g.setColor(color);
			
			// Pick off the bit-mapped character and draw it

				bit = charIndex * rowBytes * 8;
				dataPtr = 0;
				int currentByte = glyphBits[bit >> 3];
				int bitMask = 7 - (bit & 0x7); // shift of the current bit
				for (int j = 0; j < glyphSize; j++) {
					for (int k = 0; k < glyphSize; k++) {
					// I'm using bit logic to draw the glyph
					// Got to love two's complement representation.
						glyph[dataPtr] = color & -(currentByte >> bitMask & 0x01);
						bit++;
						dataPtr++;
						bitMask--;
						if (bitMask < 0 && (bit >> 3) < glyphBits.length) {
							currentByte = glyphBits[bit >> 3];
							bitMask = 7;
						}
					}
				}
				g.drawRGB(glyph, 0, glyphSize, x, y, glyphSize, glyphSize, true);

			// Add the width of this character to the total width

			x+=(glyphWidths[charIndex]) + spacing;
	    	}
		}
    }
    
    // Draws string with borders
    public final void drawOutlined(String s, int x, int y, int color, Graphics g)
    {
    final int escapeColor = 0xFF000000;
	int charCount = s.length();
	// A one-pixel border ring surrounds the glyph, e.g. size 8 gives a 10x10 buffer.
	final int rowlen = glyphSize + 2;
	int bit, dataPtr, i;
	int[] glyph = new int[rowlen * rowlen];
	for (int t = 0; t < charCount; t++)
	{
    	char ch = s.charAt(t);
    	int charIndex = ch - firstChar;
		if ((charIndex < 0) || (ch > lastChar)) {
	    	x += spaceWidth;
    	} else {
			g.setColor(color);
			
		// Pick off the bit-mapped character and draw it

			bit = charIndex * rowBytes * 8;
			// Drawing starts at (1,1) so that the neighbour writes never go out of bounds.
			dataPtr = rowlen + 1;

		boolean smoothCorners = true;
		
		int left=dataPtr-1;
		int right=dataPtr+1;
		int upleft=left - rowlen;
		int upright=right - rowlen;
		int dnleft=left + rowlen;
		int dnright=right + rowlen;
		
		for (int j = 0; j < glyphSize; j++) {
						for (int k = 0; k < glyphSize; k++) {
					// I'm using bit logic to draw the glyph
					// Got to love two's complement representation.
						boolean set = (glyphBits[bit >> 3] >> (7-(bit&7)) & 0x01)!=0;
						int m = -(set ? 1 : 0);
						
						if(set)//if the bit is set, draw colored pixel
						{
						glyph[dataPtr]= color & m; //draw this pix
						// Border pixels are opaque black and are ORed in so they never overwrite
						// glyph color drawn earlier.
						int cc = escapeColor & m;
						
						// Left and diagonal neighbours are filled only when a lit run starts;
						// inside a run the previous pixel already covered them.
						if(smoothCorners)
						{
							glyph[dataPtr+1] |= cc;//fill the border
							glyph[dataPtr-1] |= cc;//fill the border
							glyph[upright]|=cc;
							glyph[upleft]|=cc;
							glyph[upleft+1]|=cc;
							glyph[dnright]|=cc;
							glyph[dnleft]|=cc;
						}	
						else
						{
						glyph[dataPtr+1] |= cc;
						glyph[upright]|=cc;
						glyph[upleft+1]|=cc;
						glyph[dnright]|=cc;
						}
						glyph[dnleft+1]|=cc;
						smoothCorners=false;
						}
						else
						{
						smoothCorners=true;
						}
						bit++;
						dataPtr++;
						left++;
						right++;
						upleft++;
						upright++;
						dnleft++;
						dnright++;

				}
			smoothCorners=true;//reset for next row
			// After each row, drawing moves to row j+2 of the buffer, column 1, which is the
			// padded start of the next glyph row.
			dataPtr = ((j+2) *rowlen) + 1; //+2 rows, first start at 1 to begin
			left = dataPtr - 1;
			right = dataPtr + 1;
			upleft=left - rowlen;
			upright=right - rowlen;
			dnleft=left + rowlen;
			dnright=right + rowlen;
			}
			g.drawRGB(glyph, 0, glyphSize + 2, x, y, glyphSize + 2, glyphSize + 2, true);

		// Add the width of this character to the total width
		// since rowlen is constant, theres 2 extra pixels in width
		x += (glyphWidths[charIndex]) + 2 + (spacing - 1);
		
		// The buffer must be cleared here because border pixels are ORed in rather than
		// overwritten.
		for(i=0;i<glyph.length;i++)
		{
			glyph[i]=0;
		}
    	}
	}
    }


}
