/*
 * Keeps a table of PNG image names with a lazy cache of loaded images, and recolors images by
 * rewriting their PNG palette chunk. Queue methods record draw requests (shapes, text and image
 * regions) into parallel per-slot arrays at queueHead and append that slot to drawOrder.
 * sortQueueByPriority then reorders drawOrder, and drawQueuedItem renders one slot, shifting every
 * position by GameCanvas.viewOffsetX and viewOffsetY. Also holds integer helpers: a square root, a
 * sine table with cosine and an atan2 built on it, a rectangle overlap test and a bit test.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer {

	public static Random random = new Random();

	public static final int HALF_SCREEN_WIDTH = 120;

	/**
	 * Position in this array is the image index used by every image method; the file read is
	 * "/images/" + name + ".png".
	 */
	public static final String[] imageNames = { "addfire", "bg", "bg10",
			"bg11", "bg12", "bg20", "bg21", "bg30", "bg31", "bg40", "bg41",
			"billing", "box1", "box2", "car", "car1", "car2", "car3", "car4",
			"carname", "cp", "csd", "danqitiao", "danqitiaobg", "down", "ears",
			"fan", "fire", "goldnum1", "goldnum2", "head", "heik", "heik2",
			"hit", "honglvdeng", "huangk", "jiant", "jiasuk", "jindutiao",
			"kaiji", "kongzhijian", "lunz", "mali", "malinum", "Map1",
			"Map1Icon", "mdfctarrow", "menu", "menuIcon", "menuName",
			"monternet", "num", "num0", "num1", "num2", "num3", "num4", "num5",
			"num6", "num7", "num8", "okback", "piao", "priceschar", "prop01",
			"prop02", "prop03", "prop04", "prop05", "prop06", "prop07",
			"prop08", "prop09", "prop10", "prop11", "prop12", "prop13",
			"prop14", "quanshu", "rim2", "role", "role1", "role2", "role3",
			"role4", "role5", "role6", "roundnum", "roundrim", "ruin",
			"setupName", "shadow", "shake", "shengya", "sound", "sp", "speed",
			"star", "starttime", "touxiangk", "yue" };

	/**
	 * Each IMAGE_ value must equal its name's position in imageNames, e.g. IMAGE_BG = 1 selects
	 * "bg"; inserting a name shifts every later constant.
	 */
	public static final byte IMAGE_ADDFIRE = 0;
	public static final byte IMAGE_BG = 1;
	public static final byte IMAGE_BG10 = 2;
	public static final byte IMAGE_BG11 = 3;
	public static final byte IMAGE_BG12 = 4;
	public static final byte IMAGE_BG20 = 5;
	public static final byte IMAGE_BG21 = 6;
	public static final byte IMAGE_BG30 = 7;
	public static final byte IMAGE_BG31 = 8;
	public static final byte IMAGE_BG40 = 9;
	public static final byte IMAGE_BG41 = 10;
	public static final byte IMAGE_BILLING = 11;
	public static final byte IMAGE_BOX1 = 12;
	public static final byte IMAGE_BOX2 = 13;
	public static final byte IMAGE_CAR = 14;
	public static final byte IMAGE_CAR1 = 15;
	public static final byte IMAGE_CAR2 = 16;
	public static final byte IMAGE_CAR3 = 17;
	public static final byte IMAGE_CAR4 = 18;
	public static final byte IMAGE_CARNAME = 19;
	public static final byte IMAGE_CP = 20;
	public static final byte IMAGE_CSD = 21;
	public static final byte IMAGE_DANQITIAO = 22;
	public static final byte IMAGE_DANQITIAOBG = 23;
	public static final byte IMAGE_DOWN = 24;
	public static final byte IMAGE_EARS = 25;
	public static final byte IMAGE_FAN = 26;
	public static final byte IMAGE_FIRE = 27;
	public static final byte IMAGE_GOLDNUM1 = 28;
	public static final byte IMAGE_GOLDNUM2 = 29;
	public static final byte IMAGE_HEAD = 30;
	public static final byte IMAGE_HEIK = 31;
	public static final byte IMAGE_HEIK2 = 32;
	public static final byte IMAGE_HIT = 33;
	public static final byte IMAGE_HONGLVDENG = 34;
	public static final byte IMAGE_HUANGK = 35;
	public static final byte IMAGE_JIANT = 36;
	public static final byte IMAGE_JIASUK = 37;
	public static final byte IMAGE_JINDUTIAO = 38;
	public static final byte IMAGE_KAIJI = 39;
	public static final byte IMAGE_KONGZHIJIAN = 40;
	public static final byte IMAGE_LUNZ = 41;
	public static final byte IMAGE_MALI = 42;
	public static final byte IMAGE_MALINUM = 43;
	public static final byte IMAGE_MAP1 = 44;
	public static final byte IMAGE_MAP1_ICON = 45;
	public static final byte IMAGE_MDFCTARROW = 46;
	public static final byte IMAGE_MENU = 47;
	public static final byte IMAGE_MENU_ICON = 48;
	public static final byte IMAGE_MENU_NAME = 49;
	public static final byte IMAGE_MONTERNET = 50;
	public static final byte IMAGE_NUM = 51;
	public static final byte IMAGE_NUM0 = 52;
	public static final byte IMAGE_NUM1 = 53;
	public static final byte IMAGE_NUM2 = 54;
	public static final byte IMAGE_NUM3 = 55;
	public static final byte IMAGE_NUM4 = 56;
	public static final byte IMAGE_NUM5 = 57;
	public static final byte IMAGE_NUM6 = 58;
	public static final byte IMAGE_NUM7 = 59;
	public static final byte IMAGE_NUM8 = 60;
	public static final byte IMAGE_OKBACK = 61;
	public static final byte IMAGE_PIAO = 62;
	public static final byte IMAGE_PRICESCHAR = 63;
	public static final byte IMAGE_PROP01 = 64;
	public static final byte IMAGE_PROP02 = 65;
	public static final byte IMAGE_PROP03 = 66;
	public static final byte IMAGE_PROP04 = 67;
	public static final byte IMAGE_PROP05 = 68;
	public static final byte IMAGE_PROP06 = 69;
	public static final byte IMAGE_PROP07 = 70;
	public static final byte IMAGE_PROP08 = 71;
	public static final byte IMAGE_PROP09 = 72;
	public static final byte IMAGE_PROP10 = 73;
	public static final byte IMAGE_PROP11 = 74;
	public static final byte IMAGE_PROP12 = 75;
	public static final byte IMAGE_PROP13 = 76;
	public static final byte IMAGE_PROP14 = 77;
	public static final byte IMAGE_QUANSHU = 78;
	public static final byte IMAGE_RIM2 = 79;
	public static final byte IMAGE_ROLE = 80;
	public static final byte IMAGE_ROLE1 = 81;
	public static final byte IMAGE_ROLE2 = 82;
	public static final byte IMAGE_ROLE3 = 83;
	public static final byte IMAGE_ROLE4 = 84;
	public static final byte IMAGE_ROLE5 = 85;
	public static final byte IMAGE_ROLE6 = 86;
	public static final byte IMAGE_ROUNDNUM = 87;
	public static final byte IMAGE_ROUNDRIM = 88;
	public static final byte IMAGE_RUIN = 89;
	public static final byte IMAGE_SETUPNAME = 90;
	public static final byte IMAGE_SHADOW = 91;
	public static final byte IMAGE_SHAKE = 92;
	public static final byte IMAGE_SHENGYA = 93;
	public static final byte IMAGE_SOUND = 94;
	public static final byte IMAGE_SP = 95;
	public static final byte IMAGE_SPEED = 96;
	public static final byte IMAGE_STAR = 97;
	public static final byte IMAGE_STARTTIME = 98;
	public static final byte IMAGE_TOUXIANGK = 99;
	public static final byte IMAGE_YUE = 100;

	/**
	 * Full Graphics anchor masks; drawQueuedItem treats any shape anchor other than
	 * ANCHOR_TOP_LEFT as bottom-anchored.
	 */
	public static final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
	public static final int ANCHOR_BOTTOM_LEFT = Graphics.BOTTOM
			| Graphics.LEFT;
	public static final int ANCHOR_TOP_HCENTER = Graphics.TOP
			| Graphics.HCENTER;
	public static final int ANCHOR_BOTTOM_HCENTER = Graphics.BOTTOM
			| Graphics.HCENTER;
	public static final int ANCHOR_CENTER = Graphics.HCENTER
			| Graphics.VCENTER;

	public static final byte ANCHOR_HCENTER = 1;

	public static final byte ANCHOR_VCENTER = 2;

	public static final byte ANCHOR_LEFT = 4;

	public static final byte ANCHOR_RIGHT = 8;

	/**
	 * Filled lazily by getImage and cleared by releaseImage; a null slot means the image has not
	 * been loaded or was released.
	 */
	private static Image[] imageCache = new Image[imageNames.length];

	/**
	 * Recolored copies indexed by [image][target palette]; the second dimension of 6 matches the
	 * number of rows in palettes.
	 */
	public static Image[][] paletteImageCache = new Image[imageNames.length][6];

	public static final byte PALETTE_0 = 0;

	public static final byte PALETTE_1 = 1;

	public static final byte PALETTE_2 = 2;

	public static final byte PALETTE_3 = 3;

	public static final byte PALETTE_4 = 4;

	public static final byte PALETTE_5 = 5;

	/**
	 * Six rows of eight RGB colors; patchPngPalette maps a color in one row to the color at the
	 * same position in another row, so entries line up by column.
	 */
	private static int[][] palettes = {
			{ 3276806, 6488076, 10616833, 15073298, 16729690, 16745342,
					16765371, 16774885 },
			{ 2425600, 4199168, 7681280, 10704384, 13334784, 15635968,
					16102144, 16772172 },
			{ 6579980, 9018624, 10270208, 11126784, 11656704, 12383542,
					12843609, 14613931 },
			{ 4525325, 7684104, 10704140, 12286226, 13734937, 16501294,
					16770885, 16446077 },
			{ 458827, 6475, 13169, 29116, 49139, 7196662, 65535, 10485759 },
			{ 1710618, 3750201, 6645093, 9145227, 10855845, 12237498,
					13356494, 16777215 } };

	/**
	 * Lookup table for the reflected CRC-32 polynomial 0xEDB88320, built once in the static block
	 * and used by crc32.
	 */
	static int[] crcTable = new int[256];

	public static final byte KIND_ROUND_RECT = 0;
	public static final byte KIND_RECT = 1;
	public static final byte KIND_ARC = 2;
	public static final byte KIND_LINE = 3;
	public static final byte KIND_TEXT = 4;
	public static final byte KIND_IMAGE = 5;
	public static final byte KIND_TRIANGLE = 6;

	public static final int QUEUE_SIZE = 1000;

	/**
	 * Next free slot in the parallel arrays; wraps back to 0 after QUEUE_SIZE slots.
	 */
	static int queueHead;

	/**
	 * Slot indices in the order they will be drawn; entries 0 to queueCount - 1 are valid.
	 */
	public static int[] drawOrder;

	public static short queueCount;

	static short[] srcX;

	static short[] srcY;

	static short[] srcWidth;

	static short[] srcHeight;

	static short[] posX;

	static short[] posY;

	/**
	 * For rectangles and arcs this pair holds width and height; for lines and triangles it holds
	 * the second point.
	 */
	static short[] extentX;

	static short[] extentY;

	/**
	 * Round-rect arc sizes, arc start and sweep angles, or a triangle's third point, depending on
	 * kind.
	 */
	static short[] ctrlX;

	static short[] ctrlY;

	/**
	 * Sort key for sortQueueByPriority; higher values move toward the front of drawOrder.
	 */
	static short[] priority;

	/**
	 * May be negative; image users map a negative value v to image -1 - v.
	 */
	static short[] imageIndex;

	static int[] anchor;

	static byte[] transform;

	static boolean[] filled;

	/**
	 * RGB for shapes and text; for images, -1 means the plain image and any other value is a
	 * palette id passed to loadImageVariant.
	 */
	static int[] color;

	static String[] text;

	static byte[] kind;

	public static final byte SLOT_15 = 15;

	public static final byte SLOT_14 = 14;

	public static final byte SLOT_13 = 13;

	public static final byte SLOT_12 = 12;

	public static final byte SLOT_11 = 11;

	public static final byte SLOT_10 = 10;

	public static final byte SLOT_9 = 9;

	public static final byte SLOT_8 = 8;

	public static final byte SLOT_7 = 7;

	public static final byte SLOT_6 = 6;

	public static final byte SLOT_5 = 5;

	public static final byte SLOT_4 = 4;

	public static final byte SLOT_3 = 3;

	public static final byte SLOT_2 = 2;

	public static final byte SLOT_1 = 1;

	public static final byte SLOT_0 = 0;

	/**
	 * Sine of 0 to 90 whole degrees as integers, reaching 256 at 90; sinFixed and cosFixed fold
	 * every other angle onto these 91 entries.
	 */
	private static final int[] sineTable = { 0, 4, 8, 13, 17, 22, 26, 31, 35,
			40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104,
			108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154,
			157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196,
			198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228,
			230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248,
			249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255,
			256 };

	/**
	 * Reference angle (0 to 90) from the last atan2Degrees call that got past the x == 0 test.
	 */
	static int lastAngleResult;

	static {
		// Each table entry is the byte value shifted right eight times, XORing in the polynomial
		// whenever the low bit shifted out was set.
		for (int i = 0; i < 256; i++) {
			int r = i;
			int j = 8;

			while (--j >= 0) {
				if ((r & 1) != 0) {
					r = 0xedb88320 ^ (r >>> 1);
				} else {
					r >>>= 1;
				}
			}

			crcTable[i] = r;
		}

		// Every per-slot array gets QUEUE_SIZE entries so any slot index from queueHead is valid
		// in all of them.
		queueHead = 0;
		drawOrder = new int[QUEUE_SIZE];
		queueCount = 0;
		srcX = new short[QUEUE_SIZE];
		srcY = new short[QUEUE_SIZE];
		srcWidth = new short[QUEUE_SIZE];
		srcHeight = new short[QUEUE_SIZE];
		posX = new short[QUEUE_SIZE];
		posY = new short[QUEUE_SIZE];
		extentX = new short[QUEUE_SIZE];
		extentY = new short[QUEUE_SIZE];
		ctrlX = new short[QUEUE_SIZE];
		ctrlY = new short[QUEUE_SIZE];
		priority = new short[QUEUE_SIZE];
		imageIndex = new short[QUEUE_SIZE];
		anchor = new int[QUEUE_SIZE];
		transform = new byte[QUEUE_SIZE];
		filled = new boolean[QUEUE_SIZE];
		color = new int[QUEUE_SIZE];
		text = new String[QUEUE_SIZE];
		kind = new byte[QUEUE_SIZE];
	}

	/**
	 * Loads on first request and returns the cached object afterwards; if loading fails the slot
	 * stays null and a later call tries again.
	 */
	public static Image getImage(int imgIndex) {
		Image img = imageCache[imgIndex];

		if (img == null) {
			imageCache[imgIndex] = loadImage(imageNames[imgIndex]);
			img = imageCache[imgIndex];
		}

		return img;
	}

	public static Image createBlankImage(int width, int height) {
		return Image.createImage(width, height);
	}

	/**
	 * Prints the name and stack trace and returns null when the resource cannot be read or
	 * decoded.
	 */
	public static Image loadImage(String imgName) {
		try {
			return Image.createImage("/images/" + imgName + ".png");
		} catch (Exception e) {

			System.out.println("imgName:" + imgName);
			e.printStackTrace();
			return null;
		}
	}

	public static void releaseImage(int imgIndex) {
		imageCache[imgIndex] = null;
	}

	/**
	 * Fills a fixed 240 by 320 area from the origin, ignoring the view offset.
	 */
	public static void fillBackground(Graphics g, int colorRGB) {
		g.setColor(colorRGB);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * Linear scan of keepIndices for every cache slot; an index listed twice or outside the cache
	 * range simply has no further effect.
	 */
	public static void releaseImagesExcept(int[] keepIndices) {
		for (int i = 0; i < imageCache.length; i++) {
			boolean shouldDelete = true;

			for (int j = 0; j < keepIndices.length; j++) {
				if (keepIndices[j] == i) {
					shouldDelete = false;

					break;
				}
			}

			if (shouldDelete) {
				releaseImage(i);
			}
		}

		// Every recolored variant is dropped, including those of kept images, so they are rebuilt
		// from the PNG on next use.
		paletteImageCache = null;
		paletteImageCache = new Image[imageNames.length][6];
	}

	/**
	 * Stores only text fields; drawKind should be KIND_TEXT for drawQueuedItem to render it as a
	 * string.
	 */
	public static void queueText(byte drawKind, String content, int x, int y,
			int anchorType, int colorRGB, int priorityVal) {
		text[queueHead] = content;
		kind[queueHead] = drawKind;
		posX[queueHead] = (short) x;
		posY[queueHead] = (short) y;
		anchor[queueHead] = anchorType;
		color[queueHead] = colorRGB;
		priority[queueHead] = (short) priorityVal;
		pushQueueIndex();
	}

	/**
	 * Shared by round rects and arcs: ctrlXVal and ctrlYVal become the arc sizes or the start and
	 * sweep angles.
	 */
	public static void queueCheckedShape(byte drawKind, int x, int y,
			int extX, int extY, int ctrlXVal, int ctrlYVal,
			boolean isFilled, int anchorType, int colorRGB, int priorityVal) {
		if (isInView(x, y, extX, extY, anchorType)) {
			kind[queueHead] = drawKind;
			posX[queueHead] = (short) x;
			posY[queueHead] = (short) y;
			extentX[queueHead] = (short) extX;
			extentY[queueHead] = (short) extY;
			ctrlX[queueHead] = (short) ctrlXVal;
			ctrlY[queueHead] = (short) ctrlYVal;
			filled[queueHead] = isFilled;
			anchor[queueHead] = anchorType;
			color[queueHead] = colorRGB;
			priority[queueHead] = (short) priorityVal;
			pushQueueIndex();
		}
	}

	/**
	 * Fills three points into the pos, extent and ctrl pairs, as drawQueuedItem expects for
	 * KIND_TRIANGLE; no visibility test is made.
	 */
	public static void queuePolygon(byte drawKind, int x1, int y1, int x2,
			int y2, int x3, int y3, int colorRGB, int priorityVal) {
		kind[queueHead] = drawKind;
		posX[queueHead] = (short) x1;
		posY[queueHead] = (short) y1;
		extentX[queueHead] = (short) x2;
		extentY[queueHead] = (short) y2;
		ctrlX[queueHead] = (short) x3;
		ctrlY[queueHead] = (short) y3;
		color[queueHead] = colorRGB;
		priority[queueHead] = (short) priorityVal;
		pushQueueIndex();
	}

	/**
	 * x2 and y2 are the second endpoint, stored as-is in the extent fields, while the visibility
	 * test receives them as a width and height.
	 */
	public static void queueBox(byte drawKind, int x1, int y1, int x2, int y2,
			int colorRGB, int priorityVal) {
		if (isInView(x1, y1, x2 - x1, y2 - y1, ANCHOR_TOP_LEFT)) {
			kind[queueHead] = drawKind;
			posX[queueHead] = (short) x1;
			posY[queueHead] = (short) y1;
			extentX[queueHead] = (short) x2;
			extentY[queueHead] = (short) y2;
			color[queueHead] = colorRGB;
			priority[queueHead] = (short) priorityVal;
			pushQueueIndex();
		}
	}

	/**
	 * Width and height go into the extent fields; a non-top-left anchor makes y the bottom edge
	 * when drawn.
	 */
	public static void queueRectShape(byte drawKind, int x, int y, int width,
			int height, boolean isFilled, int anchorType, int colorRGB,
			int priorityVal) {
		if (isInView(x, y, width, height, anchorType)) {
			kind[queueHead] = drawKind;
			posX[queueHead] = (short) x;
			posY[queueHead] = (short) y;
			extentX[queueHead] = (short) width;
			extentY[queueHead] = (short) height;
			anchor[queueHead] = anchorType;
			color[queueHead] = colorRGB;
			filled[queueHead] = isFilled;
			priority[queueHead] = (short) priorityVal;
			pushQueueIndex();
		}
	}

	// A negative image index refers to image (-1 - index); a color of -1
	// means the plain, unrecolored image is drawn.
	public static void queueImage(int imgIndex, int x, int y, int anchorType,
			byte transformType, int priorityVal) {
		// The image is loaded here if needed, so queuing an image forces its PNG to be decoded
		// before drawing; the whole image becomes the source region.
		if (isInView(x, y,
				getImage(imgIndex < 0 ? -1 - imgIndex : imgIndex).getWidth(),
				getImage(imgIndex < 0 ? -1 - imgIndex : imgIndex).getHeight(),
				anchorType)) {
			imageIndex[queueHead] = (short) imgIndex;
			posX[queueHead] = (short) x;
			posY[queueHead] = (short) y;
			srcX[queueHead] = 0;
			srcY[queueHead] = 0;
			srcWidth[queueHead] = (short) getImage(
					imgIndex < 0 ? -1 - imgIndex : imgIndex).getWidth();
			srcHeight[queueHead] = (short) getImage(
					imgIndex < 0 ? -1 - imgIndex : imgIndex).getHeight();
			anchor[queueHead] = anchorType;
			transform[queueHead] = transformType;
			priority[queueHead] = (short) priorityVal;
			kind[queueHead] = KIND_IMAGE;
			color[queueHead] = -1;
			pushQueueIndex();
		}
	}

	/**
	 * Same as queueImage except that paletteId is stored in color, so drawing goes through
	 * loadImageVariant instead of the plain cache.
	 */
	public static void queueImageVariant(int imgIndex, int x, int y,
			int anchorType, byte transformType, int paletteId, int priorityVal) {
		if (isInView(x, y,
				getImage(imgIndex < 0 ? -1 - imgIndex : imgIndex).getWidth(),
				getImage(imgIndex < 0 ? -1 - imgIndex : imgIndex).getHeight(),
				anchorType)) {
			imageIndex[queueHead] = (short) imgIndex;
			posX[queueHead] = (short) x;
			posY[queueHead] = (short) y;
			srcX[queueHead] = 0;
			srcY[queueHead] = 0;
			srcWidth[queueHead] = (short) getImage(
					imgIndex < 0 ? -1 - imgIndex : imgIndex).getWidth();
			srcHeight[queueHead] = (short) getImage(
					imgIndex < 0 ? -1 - imgIndex : imgIndex).getHeight();
			anchor[queueHead] = anchorType;
			transform[queueHead] = transformType;
			priority[queueHead] = (short) priorityVal;
			kind[queueHead] = KIND_IMAGE;
			color[queueHead] = paletteId;
			pushQueueIndex();
		}
	}

	/**
	 * The clip rectangle is stored as the source region; drawImageRegion later trims it if it runs
	 * past the image's right or bottom edge.
	 */
	public static void queueImageRegion(int imgIndex, int x, int y,
			int clipX, int clipY, int clipW, int clipH, int anchorType,
			byte transformType, int priorityVal) {
		if (isInView(x, y, clipW, clipH, anchorType)) {
			imageIndex[queueHead] = (short) imgIndex;
			posX[queueHead] = (short) x;
			posY[queueHead] = (short) y;
			srcX[queueHead] = (short) clipX;
			srcY[queueHead] = (short) clipY;
			srcWidth[queueHead] = (short) clipW;
			srcHeight[queueHead] = (short) clipH;
			anchor[queueHead] = anchorType;
			transform[queueHead] = transformType;
			priority[queueHead] = (short) priorityVal;
			color[queueHead] = -1;
			kind[queueHead] = KIND_IMAGE;
			pushQueueIndex();
		}
	}

	// frame holds the source region as { x, y, width, height }
	public static void queueImageFrame(int imgIndex, int x, int y,
			byte[] frame, int anchorType, byte transformType, int priorityVal) {
		// frame values are signed bytes, so coordinates and sizes above 127 come out negative.
		if (isInView(x, y, frame[2], frame[3], anchorType)) {
			imageIndex[queueHead] = (short) imgIndex;
			posX[queueHead] = (short) x;
			posY[queueHead] = (short) y;
			srcX[queueHead] = (short) frame[0];
			srcY[queueHead] = (short) frame[1];
			srcWidth[queueHead] = (short) frame[2];
			srcHeight[queueHead] = (short) frame[3];
			anchor[queueHead] = anchorType;
			transform[queueHead] = transformType;
			priority[queueHead] = (short) priorityVal;
			kind[queueHead] = KIND_IMAGE;
			color[queueHead] = -1;
			pushQueueIndex();
		}
	}

	public static void queueImageFrameVariant(int imgIndex, int x, int y,
			byte[] frame, int anchorType, byte transformType, int paletteId,
			int priorityVal) {
		if (isInView(x, y, frame[2], frame[3], anchorType)) {
			imageIndex[queueHead] = (short) imgIndex;
			posX[queueHead] = (short) x;
			posY[queueHead] = (short) y;
			srcX[queueHead] = (short) frame[0];
			srcY[queueHead] = (short) frame[1];
			srcWidth[queueHead] = (short) frame[2];
			srcHeight[queueHead] = (short) frame[3];
			anchor[queueHead] = anchorType;
			transform[queueHead] = transformType;
			priority[queueHead] = (short) priorityVal;
			kind[queueHead] = KIND_IMAGE;
			color[queueHead] = paletteId;
			pushQueueIndex();
		}
	}

	/**
	 * Short frame values are stored without a cast, so source coordinates up to the short range
	 * are kept intact.
	 */
	public static void queueImageShortFrame(int imgIndex, int x, int y,
			short[] frame, int anchorType, byte transformType, int priorityVal) {
		if (isInView(x, y, frame[2], frame[3], anchorType)) {
			imageIndex[queueHead] = (short) imgIndex;
			posX[queueHead] = (short) x;
			posY[queueHead] = (short) y;
			srcX[queueHead] = frame[0];
			srcY[queueHead] = frame[1];
			srcWidth[queueHead] = frame[2];
			srcHeight[queueHead] = frame[3];
			anchor[queueHead] = anchorType;
			transform[queueHead] = transformType;
			priority[queueHead] = (short) priorityVal;
			color[queueHead] = -1;
			kind[queueHead] = KIND_IMAGE;
			pushQueueIndex();
		}
	}

	public static void queueImageShortFrameVariant(int imgIndex, int x, int y,
			short[] frame, int anchorType, byte transformType, int paletteId,
			int priorityVal) {
		if (isInView(x, y, frame[2], frame[3], anchorType)) {
			imageIndex[queueHead] = (short) imgIndex;
			posX[queueHead] = (short) x;
			posY[queueHead] = (short) y;
			srcX[queueHead] = frame[0];
			srcY[queueHead] = frame[1];
			srcWidth[queueHead] = frame[2];
			srcHeight[queueHead] = frame[3];
			anchor[queueHead] = anchorType;
			transform[queueHead] = transformType;
			priority[queueHead] = (short) priorityVal;
			color[queueHead] = -1;
			kind[queueHead] = KIND_IMAGE;
			color[queueHead] = paletteId;
			pushQueueIndex();
		}
	}

	/**
	 * Int frame values are narrowed to short when stored.
	 */
	public static void queueImageIntFrame(int imgIndex, int x, int y,
			int[] frame, int anchorType, byte transformType, int priorityVal) {
		if (isInView(x, y, frame[2], frame[3], anchorType)) {
			imageIndex[queueHead] = (short) imgIndex;
			posX[queueHead] = (short) x;
			posY[queueHead] = (short) y;
			srcX[queueHead] = (short) frame[0];
			srcY[queueHead] = (short) frame[1];
			srcWidth[queueHead] = (short) frame[2];
			srcHeight[queueHead] = (short) frame[3];
			anchor[queueHead] = anchorType;
			transform[queueHead] = transformType;
			priority[queueHead] = (short) priorityVal;
			color[queueHead] = -1;
			kind[queueHead] = KIND_IMAGE;
			pushQueueIndex();
		}
	}

	/**
	 * Queues seven copies of the same string with consecutive priorities: six at one-pixel
	 * diagonal and horizontal offsets in textColor, then one at the exact position in
	 * outlineColor.
	 */
	public static void queueOutlinedText(byte drawKind, String content,
			int x, int y, int anchorType, int textColor, int outlineColor,
			int priorityVal) {
		text[queueHead] = content;
		kind[queueHead] = drawKind;
		// Each copy takes its own slot, so one call uses seven queue entries.
		posX[queueHead] = (short) (x + 1);
		posY[queueHead] = (short) y;
		anchor[queueHead] = anchorType;
		color[queueHead] = textColor;
		priority[queueHead] = (short) priorityVal;
		pushQueueIndex();

		text[queueHead] = content;
		kind[queueHead] = drawKind;
		posX[queueHead] = (short) (x - 1);
		posY[queueHead] = (short) y;
		anchor[queueHead] = anchorType;
		color[queueHead] = textColor;
		priority[queueHead] = (short) (priorityVal + 1);
		pushQueueIndex();

		text[queueHead] = content;
		kind[queueHead] = drawKind;
		posX[queueHead] = (short) (x + 1);
		posY[queueHead] = (short) (y + 1);
		anchor[queueHead] = anchorType;
		color[queueHead] = textColor;
		priority[queueHead] = (short) (priorityVal + 2);
		pushQueueIndex();

		text[queueHead] = content;
		kind[queueHead] = drawKind;
		posX[queueHead] = (short) (x - 1);
		posY[queueHead] = (short) (y - 1);
		anchor[queueHead] = anchorType;
		color[queueHead] = textColor;
		priority[queueHead] = (short) (priorityVal + 3);
		pushQueueIndex();

		text[queueHead] = content;
		kind[queueHead] = drawKind;
		posX[queueHead] = (short) (x + 1);
		posY[queueHead] = (short) (y - 1);
		anchor[queueHead] = anchorType;
		color[queueHead] = textColor;
		priority[queueHead] = (short) (priorityVal + 4);
		pushQueueIndex();

		text[queueHead] = content;
		kind[queueHead] = drawKind;
		posX[queueHead] = (short) (x - 1);
		posY[queueHead] = (short) (y + 1);
		anchor[queueHead] = anchorType;
		color[queueHead] = textColor;
		priority[queueHead] = (short) (priorityVal + 5);
		pushQueueIndex();

		// Highest priority of the seven, so after sorting this centered copy comes first in
		// drawOrder.
		text[queueHead] = content;
		kind[queueHead] = drawKind;
		posX[queueHead] = (short) x;
		posY[queueHead] = (short) y;
		anchor[queueHead] = anchorType;
		color[queueHead] = outlineColor;
		priority[queueHead] = (short) (priorityVal + 6);
		pushQueueIndex();
	}

	/**
	 * Chooses the plain cached image when paletteId is negative, otherwise the recolored variant,
	 * then draws a clamped source region with a Sprite transform.
	 */
	public static void drawImageRegion(Graphics g, int imgIndex, int destX,
			int destY, int srcXPos, int srcYPos, int srcW, int srcH,
			int anchorType, int transformType, int paletteId) {
		Image img = null;

		// A failure in loadImageVariant leaves img null.
		if (paletteId < 0) {
			img = getImage(imgIndex < 0 ? -1 - imgIndex : imgIndex);
		} else {
			try {
				img = loadImageVariant((byte) (imgIndex < 0 ? -1 - imgIndex : imgIndex), (byte) paletteId);
			} catch (Exception e) {
			}
		}

		// transformType values 1 to 5 map to mirror, mirror-rot180, rot180, rot90 and rot270; any
		// other value draws untransformed.
		if (isInView(destX, destY, srcW, srcH, anchorType)) {
			int transformCode = Sprite.TRANS_NONE;

			switch (transformType) {
			case 1:
				transformCode = Sprite.TRANS_MIRROR;

				break;

			case 2:
				transformCode = Sprite.TRANS_MIRROR_ROT180;

				break;

			case 3:
				transformCode = Sprite.TRANS_ROT180;

				break;

			case 4:
				transformCode = Sprite.TRANS_ROT90;

				break;

			case 5:
				transformCode = Sprite.TRANS_ROT270;

				break;
			}

			// Non-positive sizes or negative source origins draw nothing.
			if (srcW <= 0 || srcH <= 0 || srcXPos < 0 || srcYPos < 0) {
				return;
			}

			// Clamps the region to the image, e.g. srcXPos 30 with srcW 20 on a 40-pixel-wide
			// image gives srcW 10.
			if (srcXPos + srcW > img.getWidth()) {
				srcW = img.getWidth() - srcXPos;
			}

			if (srcYPos + srcH > img.getHeight()) {
				srcH = img.getHeight() - srcYPos;
			}

			// Every draw here subtracts GameCanvas.viewOffsetX and GameCanvas.viewOffsetY from the
			// destination.
			g.drawRegion(img, srcXPos, srcYPos, srcW, srcH, transformCode,
					destX - GameCanvas.viewOffsetX, destY - GameCanvas.viewOffsetY,
					anchorType);
		}
	}

	// Culling is disabled: every item counts as visible.
	public static final boolean isInView(int spriteX, int spriteY, int spriteW,
			int spriteH, int anchorType) {
		return true;	}

	/**
	 * Reads the whole PNG into memory, patches its palette for colorScheme, decodes it and caches
	 * it under colorScheme % 10; later calls with the same image and remainder return the cached
	 * copy without reading again.
	 */
	public static Image loadImageVariant(byte imgIndex, byte colorScheme)
			throws Exception {
		if (paletteImageCache[imgIndex][colorScheme % 10] == null) {
			int b = 0;
			// Any Class object serves to reach getResourceAsStream with an absolute path.
			InputStream is = "".getClass().getResourceAsStream(
					"/images/" + imageNames[imgIndex] + ".png");
			ByteArrayOutputStream bais = new ByteArrayOutputStream();

			while ((b = is.read()) != -1) {
				bais.write((byte) b);
			}
			is.close();

			byte[] temp = bais.toByteArray();

			// Patching happens on the byte copy before decoding, so the source resource is not
			// changed.
			patchPngPalette(temp, colorScheme);
			paletteImageCache[imgIndex][colorScheme % 10] = Image
					.createImage(temp, 0, temp.length);
		}

		return paletteImageCache[imgIndex][colorScheme % 10];
	}

	// Recolors the PNG palette chunk in place and rewrites its CRC.
	// colorScheme / 10 selects the source palette, colorScheme % 10 the target.
	private static void patchPngPalette(byte[] png, int colorScheme) {
		try {
			// Per the PNG format, the 8-byte signature plus the 25-byte IHDR chunk put the next
			// chunk's length at offset 33, its type at 37 and its data at 41; this code takes that
			// chunk to be the palette.
			int i = 33;
			int k = 0;
			int j = 0;
			k = ((png[i] & 0xff) << 24) | ((png[i + 1] & 0xff) << 16)
					| ((png[i + 2] & 0xff) << 8) | (png[i + 3] & 0xff);

			int h = 0;
			int r = 0;

			// Steps over the k data bytes three at a time, one RGB entry per step, e.g. k = 48
			// gives 16 entries.
			for (i += 8, h = i, j = 0; i < h + k; i += 3) {
				r = ((png[i] & 0xff) << 16) | ((png[i + 1] & 0xff) << 8)
						| (png[i + 2] & 0xff);
				r &= 0xffffff;

				int g = r;

				// Scans all eight source colors; a match takes the target color at the same
				// position, and an unmatched entry keeps its color. Example: colorScheme 14 maps
				// row 1 colors to row 4.
				for (int o = 0; o < palettes[0].length; o++) {
					if (r == palettes[colorScheme / 10][o]) {
						g = palettes[colorScheme % 10][o];
					}
				}

				if (g != r) {
					png[i] = (byte) ((g >> 16) & 0xff);
					png[i + 1] = (byte) ((g >> 8) & 0xff);
					png[i + 2] = (byte) ((g >> 0) & 0xff);
				}

			}

			// The chunk's CRC follows its data at offset 41 + k.
			h = 41 + k;

			// The PNG CRC covers the four type bytes plus the data, which is h - 37 = k + 4 bytes
			// from offset 37.
			long mm = crc32(png, 37, h - 37);

			png[h] = (byte) ((mm >>> 24) & 0xff);
			png[h + 1] = (byte) ((mm >>> 16) & 0xff);
			png[h + 2] = (byte) ((mm >>> 8) & 0xff);
			png[h + 3] = (byte) ((mm >>> 0) & 0xff);
		} catch (Exception e) {
		}
	}

	/**
	 * Standard CRC-32: starts from all ones, processes one byte per table lookup, inverts at the
	 * end and returns the result as an unsigned value in a long.
	 */
	static long crc32(byte[] buffer, int offset, int count) {
		int r = -1;
		int i = count;

		// buffer[offset] is sign-extended, but only its low eight bits survive the mask, so the
		// lookup index stays in 0 to 255.
		while (--i >= 0) {
			r = crcTable[(r ^ buffer[offset++]) & 0xff] ^ (r >>> 8);
		}

		return ~r & 0xffffffffL;
	}

	/**
	 * Treats each y as a bottom edge and converts it to a top edge first; edges are inclusive, so
	 * rectangles that only touch count as overlapping. Example: (0,10,5,5) and (5,10,5,5) share
	 * the edge x = 5 and return true.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		y1 = y1 - h1;
		y2 = y2 - h2;

		return (x1 <= x2 + w2) && (x2 <= x1 + w1) && (y1 <= y2 + h2)
				&& (y2 <= y1 + h1);
	}

	/**
	 * Sets the color and draws at the position minus the view offset; the anchor is passed
	 * straight to Graphics.
	 */
	public static void drawText(Graphics g, String text, int x, int y,
			int anchor, int textColor) {
		g.setColor(textColor);
		g.drawString(text, x - GameCanvas.viewOffsetX, y - GameCanvas.viewOffsetY,
				anchor);
	}

	/**
	 * Records the slot just filled and advances queueHead; callers must fill every field for the
	 * slot before calling this.
	 */
	private static void pushQueueIndex() {
		drawOrder[queueCount++] = queueHead;
		queueHead++;

		// Wrapping reuses the oldest slots, so more than QUEUE_SIZE queued items overwrite earlier
		// data.
		if (queueHead == QUEUE_SIZE) {
			queueHead = 0;
		}
	}

	/**
	 * Renders one slot by its kind; idx is a slot index taken from drawOrder, not a position in
	 * drawOrder.
	 */
	public static void drawQueuedItem(Graphics g, int idx) {
		int y = 0;

		switch (kind[idx]) {
		case 0:
			y = posY[idx];

			// Any other anchor treats posY as the bottom edge, e.g. posY 100 with height 20 draws
			// from y 80.
			if (anchor[idx] != (Graphics.TOP | Graphics.LEFT)) {
				y = posY[idx] - extentY[idx];
			}

			g.setColor(color[idx]);

			if (filled[idx]) {
				g.fillRoundRect(posX[idx] - GameCanvas.viewOffsetX, y
						- GameCanvas.viewOffsetY, extentX[idx], extentY[idx],
						ctrlX[idx], ctrlY[idx]);
			} else {
				g.drawRoundRect(posX[idx] - GameCanvas.viewOffsetX, y
						- GameCanvas.viewOffsetY, extentX[idx], extentY[idx],
						ctrlX[idx], ctrlY[idx]);
			}

			break;

		case 1:
			y = posY[idx];

			if (anchor[idx] != (Graphics.TOP | Graphics.LEFT)) {
				y = posY[idx] - extentY[idx];
			}

			g.setColor(color[idx]);

			if (filled[idx]) {
				g.fillRect(posX[idx] - GameCanvas.viewOffsetX, y
						- GameCanvas.viewOffsetY, extentX[idx], extentY[idx]);
			} else {
				g.drawRect(posX[idx] - GameCanvas.viewOffsetX, y
						- GameCanvas.viewOffsetY, extentX[idx], extentY[idx]);
			}

			break;

		case 2:
			y = posY[idx];

			if (anchor[idx] != (Graphics.TOP | Graphics.LEFT)) {
				y = posY[idx] - extentY[idx];
			}

			g.setColor(color[idx]);

			if (filled[idx]) {
				g.fillArc(posX[idx] - GameCanvas.viewOffsetX, y
						- GameCanvas.viewOffsetY, extentX[idx], extentY[idx],
						ctrlX[idx], ctrlY[idx]);
			} else {
				g.drawArc(posX[idx] - GameCanvas.viewOffsetX, y
						- GameCanvas.viewOffsetY, extentX[idx], extentY[idx],
						ctrlX[idx], ctrlY[idx]);
			}

			break;

		// A line uses the extent pair as its second endpoint, and both endpoints are shifted by
		// the view offset.
		case 3:
			g.setColor(color[idx]);
			g.drawLine(posX[idx] - GameCanvas.viewOffsetX, posY[idx]
					- GameCanvas.viewOffsetY, extentX[idx] - GameCanvas.viewOffsetX,
					extentY[idx] - GameCanvas.viewOffsetY);

			break;

		case 4:
			drawText(g, text[idx], posX[idx], posY[idx], anchor[idx],
					color[idx]);
			// Releases the string reference once drawn, so a text slot cannot be drawn twice with
			// its content.
			text[idx] = null;

			break;

		case 5:
			drawImageRegion(g, imageIndex[idx], posX[idx], posY[idx],
					srcX[idx], srcY[idx], srcWidth[idx], srcHeight[idx],
					anchor[idx], transform[idx], color[idx]);

			break;

		// The three stored points are each shifted by the view offset before filling.
		case 6:
			g.setColor(color[idx]);
			g.fillTriangle(posX[idx] - GameCanvas.viewOffsetX, posY[idx]
					- GameCanvas.viewOffsetY, extentX[idx] - GameCanvas.viewOffsetX,
					extentY[idx] - GameCanvas.viewOffsetY, ctrlX[idx]
							- GameCanvas.viewOffsetX, ctrlY[idx]
							- GameCanvas.viewOffsetY);

			break;
		}
	}

	/**
	 * Example: value 5 with bitIndex 2 gives (5 >> 2) & 1 = 1, so true.
	 */
	public static boolean isBitSet(short value, byte bitIndex) {
		return ((value >> bitIndex) & 1) == 1;
	}

	/**
	 * Newton's method on n * 10000, starting at the larger of n and 10000, which is never below
	 * the root, and stopping once the guess no longer falls; the root is then divided by 100.
	 * Example: n = 25 gives root 500 and returns 5. Zero and negative n return 0. n * 10000
	 * overflows int above 214748.
	 */
	public static final int integerSqrt(int n) {
		if (n > 0) {
			int i = n * 10000;

			int i2 = Math.max(n, 10000);
			int i3;

			do {
				i3 = i2;
				i2 = (i / i2 + i2) >> 1;
			} while (i2 < i3);

			return i3 / 100;
		}

		return 0;
	}

	/**
	 * Adding 3600 first keeps the remainder non-negative for angles down to -3600; e.g. -30
	 * becomes 330, which falls in the last quarter and returns -sineTable[30] = -127.
	 */
	public static int sinFixed(int degrees) {
		degrees = (degrees + 3600) % 360;

		if (degrees <= 90) {
			return sineTable[degrees];
		} else if (degrees <= 180) {
			return sineTable[180 - degrees];
		} else if (degrees <= 270) {
			return -sineTable[degrees - 180];
		} else {
			return -sineTable[360 - degrees];
		}
	}

	/**
	 * Returns 0 to 359 degrees. With x == 0 it returns 90 for positive y and 270 otherwise,
	 * including y == 0.
	 */
	public static final int atan2Degrees(int x, int y) {
		if (x == 0) {
			if (y > 0) {
				return 90;
			} else {
				return 270;
			}
		}

		// Computes |y| * 256 / hypotenuse and matches it against the sine table. Example: x 3, y 4
		// gives 1024 / 5 = 204, which is sineTable[53], so 53.
		lastAngleResult = findAngleIndex(Math.abs((y << 8)
				/ integerSqrt(x * x + y * y)), 0);

		// Folds the 0 to 90 reference angle into the quadrant given by the signs of x and y.
		if ((x > 0) && (y >= 0)) {
			return lastAngleResult;
		} else if ((x > 0) && (y < 0)) {
			return 360 - lastAngleResult;
		} else if ((x < 0) && (y >= 0)) {
			return 180 - lastAngleResult;
		} else {
			return 180 + lastAngleResult;
		}
	}

	/**
	 * Recursive linear search from index for the entry where sineTable[index] <= sineValue <
	 * sineTable[index + 1]; values at or above the last entry, or below sineTable[index], run on
	 * to return 90.
	 */
	public static int findAngleIndex(int sineValue, int index) {
		if (index + 1 > 90) {
			return 90;
		} else if ((sineValue >= sineTable[index])
				&& (sineValue < sineTable[index + 1])) {
			return index;
		} else {
			return findAngleIndex(sineValue, index + 1);
		}
	}

	/**
	 * Shifts by 90 degrees onto sinFixed; angles above 270 subtract 270 instead so the argument
	 * stays within 0 to 359.
	 */
	public static int cosFixed(int degrees) {
		degrees = (degrees + 3600) % 360;

		// Example: cosFixed(300) goes to the else branch and returns sinFixed(30) = 127.
		if (degrees <= 270) {
			return sinFixed(degrees + 90);
		} else {
			return sinFixed(degrees - 270);
		}
	}

	/**
	 * Insertion sort of drawOrder by descending priority; the strict comparison leaves items of
	 * equal priority in their queued order.
	 */
	public static void sortQueueByPriority() {
		int i = 0;
		int k = 0;
		int m = 1;

		for (; m < queueCount; m++) {
			// Only an item with higher priority than its predecessor needs moving; otherwise the
			// prefix up to m is already ordered.
			if (priority[drawOrder[m]] > priority[drawOrder[m - 1]]) {
				i = drawOrder[m];
				k = m - 1;

				// Shifts lower-priority slots right until the start of the list or an entry with
				// priority at least as high, then inserts the item after it.
				do {
					drawOrder[k + 1] = drawOrder[k];

					if (--k < 0) {
						break;
					}
				} while (priority[i] > priority[drawOrder[k]]);

				drawOrder[k + 1] = i;
			}
		}
	}

}
