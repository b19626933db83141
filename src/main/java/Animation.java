import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One record of /a.bin: the frames, move entries and sequences of one actor kind, drawn from a
 * sprite sheet (or from an image). The block layout (big-endian):
 * s32 id; u8 flags; u16 F; F x {s16 body[4]; s16 attack[4]; u8 P; P x {u16 sheetFrame; s16 dx;
 * s16 dy}}; u8 M; M x {s16 velX, velY, accX, accY}; u8 S; S x {u8 moveIndex; u8 K; K x {u8
 * frame; u8 duration}}.
 **/
public class Animation {

	/**The id of each record of /a.bin**/
	static int[] ids;

	/**The checksum of each record, as /a.bin lists them**/
	static long[] checksums;

	int id;

	/**Bit 0: the actor collides with collision page 2 while moving**/
	int flags;

	/**The sheet the frames are drawn from**/
	Sprite sprite;

	/**Drawn instead of the sheet when set: the whole image stands for each part of a frame**/
	Image image;

	/**
	 * Eight values per frame: the body box l, t, r, b, then the attack box l, t, r, b, relative
	 * to the origin and facing right
	 **/
	short[] rects;

	/**Per frame, three values per part: sheet frame, x and y of its top-left from the origin**/
	private short[][] parts;

	/**Four values per move entry: velX, velY, accX, accY in 1/256 pixel per tick**/
	short[] velocityTable;

	/**Per sequence, the index of its move entry**/
	byte[] moveIndex;

	/**Per sequence, pairs of (frame, duration)**/
	byte[][] sequences;

	/**Per sequence, the number of its steps**/
	int[] frameCounts;

	/**Reads one record of /a.bin; index is its place in the file**/
	public void load(DataInputStream in, int index) throws IOException {
		int i, j, n;

		id = in.readInt();
		flags = in.readUnsignedByte();

		n = in.readUnsignedShort();
		rects = new short[n << 3];
		parts = new short[n][];

		for (i = 0; i < n; i++) {
			for (j = 0; j < 8; j++)
				rects[(i << 3) + j] = in.readShort();

			parts[i] = new short[in.readUnsignedByte() * 3];

			for (j = 0; j < parts[i].length; j++)
				parts[i][j] = in.readShort();
		}

		velocityTable = new short[in.readUnsignedByte() << 2];

		for (i = 0; i < velocityTable.length; i++)
			velocityTable[i] = in.readShort();

		n = in.readUnsignedByte();
		moveIndex = new byte[n];
		sequences = new byte[n][];
		frameCounts = new int[n];

		for (i = 0; i < n; i++) {
			moveIndex[i] = in.readByte();
			frameCounts[i] = in.readUnsignedByte();
			sequences[i] = new byte[frameCounts[i] << 1];
			in.readFully(sequences[i]);
		}
	}

	/**Draws frame frame to GameCanvas.graphics; see the other drawFrame**/
	public void drawFrame(int mode, int frame, int x, int y, boolean flipH, boolean flipV) {
		drawFrame(mode, frame, x, y, flipH, flipV, GameCanvas.graphics);
	}

	/**
	 * Draws frame frame with its origin at (x, y), mirrored by flipH and flipped by flipV. mode
	 * (-1 in the world, 0 elsewhere) does not change the drawing. A frame out of range draws
	 * nothing.
	 **/
	public void drawFrame(int mode, int frame, int x, int y, boolean flipH, boolean flipV, Graphics g) {
		if (parts == null || frame < 0 || frame >= parts.length)
			return;

		// A mirrored part keeps its distance from the origin on the other side: its right edge
		// goes to x - dx, which anchoring it by its right edge does.
		int transform = (flipH ? 2 : 0) | (flipV ? 1 : 0);
		int anchor = (flipH ? Graphics.RIGHT : Graphics.LEFT) | (flipV ? Graphics.BOTTOM : Graphics.TOP);
		short[] p = parts[frame];

		for (int i = 0; i < p.length; i += 3) {
			int px = flipH ? x - p[i + 1] : x + p[i + 1];
			int py = flipV ? y - p[i + 2] : y + p[i + 2];

			if (image != null)
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform,
						flipH ? px - image.getWidth() : px, flipV ? py - image.getHeight() : py,
						Graphics.TOP | Graphics.LEFT);
			else if (sprite != null)
				sprite.drawSprite(g, p[i] & 0xFFFF, px, py, transform, anchor);
		}
	}
}
