import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet read from a *.i file: frame rectangles over one embedded PNG.
 * Layout (big-endian): u16 frameCount; frameCount x {s16 x, y, w, h}; s32 pngLength; pngLength
 * bytes of PNG. The PNG bytes are kept and decoded on the first draw (or by start), so a sheet
 * whose slot was cleared decodes again when it is drawn again.
 **/
public class Sprite {

	/**The sheets decoded now, chained through next, so clearSlot can find those of a slot**/
	private static Sprite decoded;

	private Sprite next;

	/**The memory slot the sheet belongs to (0..6)**/
	private int slot;

	/**Four values per frame: x, y, w, h of the frame inside the image**/
	private short[] rects;

	/**The PNG bytes; null once they failed to decode**/
	private byte[] png;

	/**The decoded image, null until drawn or started and again after clearSlot**/
	private Image image;

	public Sprite(InputStream stream) {
		DataInputStream in = new DataInputStream(stream);

		try {
			rects = new short[in.readUnsignedShort() << 2];

			for (int i = 0; i < rects.length; i++)
				rects[i] = in.readShort();

			png = new byte[in.readInt()];
			in.readFully(png);
			in.close();
		} catch (IOException ex) {
			// a broken sheet has no frames and draws nothing
			rects = new short[0];
			png = null;
		}
	}

	/**Puts the sheet in memory slot slot, which clearSlot releases as a whole**/
	public void setSlot(int slot) {
		this.slot = slot;
	}

	/**
	 * Decodes the sheet now instead of at its first draw. Callers always pass (true, 0), all
	 * frames from frame 0; a sheet is decoded whole, so the arguments change nothing.
	 **/
	public void start(boolean all, int first) {
		decode();
	}

	/**
	 * The budget of a memory slot. Decoded sheets are kept until their slot is cleared, so the
	 * limit is not needed here.
	 **/
	public static void setSlotLimit(int slot, int limit) {
	}

	/**
	 * Releases the decoded images of every sheet in slot slot. The sheets keep their PNG bytes, so
	 * any still referenced decode again when next drawn. collect also runs the garbage collector.
	 **/
	public static void clearSlot(int slot, boolean collect) {
		Sprite prev = null;

		for (Sprite s = decoded; s != null; s = s.next) {
			if (s.slot == slot) {
				s.image = null;

				if (prev == null)
					decoded = s.next;
				else
					prev.next = s.next;
			} else
				prev = s;
		}

		if (collect)
			System.gc();
	}

	/**
	 * Draws frame frame at (x, y), placed by anchor. transform is a MIDP Sprite transform: 0 as is,
	 * 2 mirrored, 1 flipped vertically, 3 both. A frame out of range draws nothing.
	 **/
	public void drawSprite(Graphics g, int frame, int x, int y, int transform, int anchor) {
		if (frame < 0 || (frame << 2) >= rects.length || rects[(frame << 2) + 2] <= 0
				|| rects[(frame << 2) + 3] <= 0 || !decode())
			return;

		frame <<= 2;

		// The anchor is applied here and the region drawn by its top-left corner: the emulator
		// places regions anchored RIGHT or BOTTOM one pixel off.
		if ((anchor & Graphics.RIGHT) != 0)
			x -= rects[frame + 2];
		else if ((anchor & Graphics.HCENTER) != 0)
			x -= rects[frame + 2] >> 1;

		if ((anchor & Graphics.BOTTOM) != 0)
			y -= rects[frame + 3];
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= rects[frame + 3] >> 1;

		g.drawRegion(image, rects[frame], rects[frame + 1], rects[frame + 2], rects[frame + 3],
				transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**Decodes the PNG bytes if needed; false when there is no image to draw**/
	private boolean decode() {
		if (image == null && png != null) {
			try {
				image = Image.createImage(png, 0, png.length);
				next = decoded;
				decoded = this;
			} catch (Exception ex) {
				png = null;
			}
		}

		return image != null;
	}
}
