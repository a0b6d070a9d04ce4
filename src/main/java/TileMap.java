/*
 * Loads a binary map resource of little-endian ints and one byte per cell into a grid of tile
 * numbers. The grid is drawn as a window of 20-pixel cells cut from a tileset image. The view size
 * comes from the screen size set by GameView, so construct after that. loadMap must run before
 * draw or setOffset.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {

	// MAP
	public int mapWidth, mapHeight;
	// TILES
	public byte[][] tiles;
	public int tilesPerRow;
	// VISIBLE SIZE
	public int viewCols = GameView.screenWidth / 20;
	public int viewRows = GameView.screenHeight / 20;
	// OFFSET
	public int offsetX, offsetY;
	
	public int version, dataSize;
	
	public byte[] extraData;

	public TileMap() {
		// Fix Rows
		if (viewRows > 11)
			viewRows = 11;
		// Fix Cols/Rows
		if ((GameView.screenWidth < 130) && (GameView.screenWidth > 120)
				&& (GameView.screenHeight < 130)) {
			viewCols++;
			viewRows++;
		} else if ((GameView.screenWidth > 130) && (GameView.screenWidth < 140)
				&& (GameView.screenHeight > 140)) {
			viewCols++;
			viewRows++;
		} else if ((GameView.screenWidth == 130)
				&& (GameView.screenHeight == 130)) {
			viewCols++;
			viewRows++;
		} else if ((GameView.screenWidth == 128)
				&& (GameView.screenHeight == 160)) {
			viewCols++;
		} else {
			if (GameView.screenHeight == 150) {
				viewRows++;
				viewCols++;
			}
		}
		// Fix Cols
		if (GameView.screenWidth - (viewCols * 20) > 15)
			viewCols++;

		offsetY = 0;
		offsetX = 0;
	}

	public final void loadMap(String mapFile) {
		InputStream in = getClass().getResourceAsStream(mapFile);
		try {
			tilesPerRow = 10;
			byte[] buffer = new byte[2];
			byte[] lembuffer = new byte[4];
			byte[] i1buff = new byte[32];
			byte[] i2buff = new byte[32];
			// Header
			in.read(lembuffer, 0, 4);
			// Width
			in.read(lembuffer, 0, 4);
			mapWidth = readInt(lembuffer);
			// Height
			in.read(lembuffer, 0, 4);
			mapHeight = readInt(lembuffer);
			// A map smaller than the screen is shown whole.
			if (viewCols > mapWidth)
				viewCols = mapWidth;
			if (viewRows > mapHeight)
				viewRows = mapHeight;
			// Unused
			in.read(lembuffer, 0, 4);
			in.read(lembuffer, 0, 4);
			// Unused blocks
			in.read(i1buff, 0, 32);
			in.read(i2buff, 0, 32);
			// Version
			in.read(lembuffer, 0, 4);
		    version = readInt(lembuffer);
			// Data size
			in.read(lembuffer, 0, 4);
		    dataSize = readInt(lembuffer);
			// Unused
			in.read(lembuffer, 0, 4);
			in.read(lembuffer, 0, 4);
			in.read(lembuffer, 0, 4);
			
			// Any version but 1 leaves tiles and extraData untouched.
			if (version == 1) {
				// Load Map
				tiles = new byte[mapWidth][mapHeight];
				// The file stores cells row by row, but the grid is indexed [x][y].
				for (int j = 0; j < mapHeight; j++) {
					for (int i = 0; i < mapWidth; i++) {
		    			// Populate Map
						in.read(buffer, 0, 1);
						tiles[i][j] = buffer[0];
					}
				}
				// Load extra data
				extraData = new byte[dataSize];
    			new DataInputStream(in).readFully(extraData, 0, dataSize);
			}
		} catch (IOException e) {
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
	
    private static int readInt(byte[] b) {
        // Little-endian: bytes {16, 0, 0, 0} give 16.
        int ret = (b[3] & 0xff)
                  << 24 | (b[2] & 0xff)
                  << 16 | (b[1] & 0xff)
                  <<  8 | (b[0] & 0xff);
        return ret;
    }

	public final void draw(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
		for (int j = 0; j < viewRows; j++)
			for (int i = 0; i < viewCols; i++) {
				g.setClip(i * 20, j * 20, 20, 20);
				// The tileset is shifted so the clip shows one cell, column = tile mod 10 and row
				// = tile / 10, for example tile 23 offsets by 60 and 40. Anchor 20 is TOP|LEFT.
				g.drawImage(GameData.tilesetImage, i * 20
						- (tiles[i + offsetX][j + offsetY] % tilesPerRow) * 20, j
						* 20 - (tiles[i + offsetX][j + offsetY] / tilesPerRow) * 20,
						20);
			}
	}

	// set offset
	public final void setOffset(int x, int y) {
		// Clamps scrolling so the window never leaves the map.
		offsetX = x;
		offsetY = y;
		// Offset Bounding
		if (offsetX < 0)
			offsetX = 0;
		if (offsetY < 0)
			offsetY = 0;
		// loadMap keeps the view no larger than the map, so these upper bounds stay at or above 0.
		if (offsetX > (mapWidth - viewCols))
			offsetX = (mapWidth - viewCols);
		if (offsetY > (mapHeight - viewRows))
			offsetY = (mapHeight - viewRows);
	}
	
	public final void clear() {
		tiles = null;
		extraData = null;
	}
}
