/*
 * Runs the game's screens as one state machine on a full-screen Canvas. The byte state picks what
 * paint draws each frame and which handler keyPressed sends a key to. setState is the usual way to
 * change screens: it resets the shared cursor and remembers lastState for back keys. Most drawing
 * is queued through SpriteRenderer with a layer number; after the screen's draw method and
 * RaceGame.drawEffects, drawSprites sorts the queue by layer and flushes it, so queue order only
 * matters within one layer. Fields such as cursor, selectedIndex, exitDialogOpen, textTimer and
 * textReady are reused by many screens, so each screen's meaning for them holds only while that
 * state is active. hideNotify parks the game on an interruption screen, and the next key restores
 * the saved state without going through setState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{

	/**
	 * Drawing code below uses the literals 240 and 320 rather than these constants, so the layout
	 * assumes a 240 by 320 display, with soft-key labels anchored at y 320, the bottom edge.
	 */
	public static final int SCREEN_WIDTH = 240;

	public static final int SCREEN_HEIGHT = 320;

	public static int spareInt;

	public static int spareCount;

	protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	protected static final Font baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	/**
	 * Navigation and soft-key codes are compared directly with keyPressed's argument; no
	 * game-action mapping is applied anywhere in this class.
	 */
	public static final int KEY_UP = -1;

	public static final int KEY_DOWN = -2;

	public static final int KEY_LEFT = -3;

	public static final int KEY_RIGHT = -4;

	public static final int KEY_SOFT_LEFT = -6;

	public static final int KEY_SOFT_RIGHT = -7;

	public static final int KEY_FIRE = -5;

	public static final int KEY_CLEAR = -11;

	/**
	 * The digit and hash codes equal the characters '0' to '9' and '#', the same values as
	 * Canvas.KEY_NUM0 to KEY_NUM9 and KEY_POUND; they are bytes but widen to int when compared
	 * with a key code.
	 */
	public static final byte KEY_0 = 48;

	public static final byte KEY_1 = 49;

	public static final byte KEY_2 = 50;

	public static final byte KEY_3 = 51;

	public static final byte KEY_4 = 52;

	public static final byte KEY_5 = 53;

	public static final byte KEY_6 = 54;

	public static final byte KEY_7 = 55;

	public static final byte KEY_8 = 56;

	public static final byte KEY_9 = 57;

	public static final byte KEY_HASH = 35;

	/**
	 * State ids are sparse. A state with no case in paint draws nothing beyond the black fill and
	 * the queue, and one with no case in keyPressed ignores keys.
	 */
	protected static final byte STATE_SPLASH_1 = -3;

	protected static final byte STATE_SPLASH_2 = -2;

	protected static final byte STATE_SPLASH_3 = -1;

	protected static final byte STATE_LOADING = 1;

	protected static final byte STATE_MAIN_MENU = 2;

	protected static final byte STATE_RACE_MENU = 3;

	protected static final byte STATE_SETTINGS = 4;

	protected static final byte STATE_HELP = 5;

	protected static final byte STATE_ABOUT = 6;

	protected static final byte STATE_RACE = 7;

	protected static final byte STATE_PURCHASE = 8;

	protected static final byte STATE_PAUSE = 9;

	protected static final byte STATE_BONUS = 11;

	protected static final byte STATE_SLOTS = 13;

	protected static final byte STATE_LEVEL_SELECT = 15;

	protected static final byte STATE_STAGE_SELECT = 16;

	protected static final byte STATE_CAR_SHOP = 19;

	protected static final byte STATE_CHAR_SELECT = 20;

	protected static final byte STATE_CAR_SELECT = 21;

	protected static final byte STATE_RETRY = 23;

	protected static final byte STATE_RESULTS = 24;

	protected static final byte STATE_TITLE = 25;

	protected static final byte STATE_INTERRUPTED = 26;

	protected static final byte STATE_SOUND_PROMPT = 27;

	/**
	 * The game starts on the sound prompt; from there keys walk through splash 1, 2 and 3, the
	 * title and then the main menu.
	 */
	static byte state = STATE_SOUND_PROMPT;

	/**
	 * setState stores the state being left here, and the back keys of help, about, pause and
	 * settings return to it; each setState overwrites it, so it remembers only one level.
	 */
	static byte lastState = -1;

	/**
	 * Set to STATE_INTERRUPTED by hideNotify, and to the restored state when a key leaves that
	 * screen.
	 */
	static byte nextState = STATE_SPLASH_1;

	/**
	 * Records which main-menu entry started play: 0 for the entry that goes straight to loading, 1
	 * for the one that goes through character select.
	 */
	static int mainChoice = 0;

	static int comboCount = 0;

	static int viewOffsetX = 0;

	static int viewOffsetY = 0;

	/**
	 * Per-screen index, reset to 0 by setState. Its meaning depends on state: carousel item 0 to 4
	 * on the main menu, help page, loading step 0 to 10, splash frame count, stage index, or
	 * race-menu item.
	 */
	static int cursor = 0;

	static int unusedInt;

	/**
	 * Shared selection. It holds the sound choice (0 or 6) on settings, the character 0 to 5 on
	 * character select, and the car 0 to 3 on the shop and car select screens; handleCharKey
	 * resets it to 0 before the shop uses it.
	 */
	static byte selectedIndex = 0;

	/**
	 * Modal-message flag for the main-menu quit dialog, the stage screens' no-next-stage message
	 * and the shop's message. While it is set, keyPressed sends every key to its dialog branch
	 * instead of the screen's handler, except on the interruption screen; the draw code clears it
	 * when the closing animation ends.
	 */
	boolean exitDialogOpen = false;

	boolean redrawPending = false;

	static int[] speedTable = {
			1, 1, 2, 2, 2, 3, 3, 3
	};

	static byte menuDepth = 0;

	/**
	 * Created in the constructor. In the race state, paint calls its updateGame and then paint on
	 * every frame, so race logic advances once per repaint; keys go to its handleKey.
	 */
	RaceGame race;

	/**
	 * Stage index chosen on the stage-select screen, stored just before loading starts.
	 */
	static int savedLevel = 0;

	/**
	 * Set by the constructor to the most recently created canvas.
	 */
	static GameCanvas instance;

	/**
	 * Marquee position for drawFittedText. A value of 0 or more is the first visible character
	 * while text scrolls out to the left; negative values, starting at -20, mean it is scrolling
	 * back in from the right with textScroll + 20 characters shown. Being static, it serves one
	 * scrolling text at a time.
	 */
	static int textScroll = 0;

	/**
	 * Incremented once per paint. Blinking uses frameTick % 5, and the three-frame animations and
	 * the marquee speed use frameTick % 3.
	 */
	public static int frameTick = 0;

	/**
	 * Drawn by drawAbout one line every 20 pixels, starting at y 60.
	 */
	private static final String[] aboutLines = {
			"示例公司代理发行", "客服电话：000-", "55501234", "客服邮箱：support@", "service.example"
	};

	/**
	 * Paged six lines at a time by drawHelp; these 36 lines give 6 pages.
	 */
	static final String[] helpLines = {
			"游戏说明：", "拥有能飞的车才", "能征服强劲对手，", "利用无限的漂移，", "加速，炸弹实现这", "一梦想吧", "游戏规则：", "练习模式是随", "机出车。飞行", "和导弹只有特", "殊车辆可使用", "游戏中前三名", "才能获得奖金。", "长按左右键会", "漂移，增加氮", "气。生涯模式", "任意角色跑已经", "开通的最后一关。", "获得前3名，才能", "开启下一关地图。", "菜单中:", "导航键选择，", "OK键、左软键确认。", "游戏中：", "左右键、数字", "键4，6拐弯，", "向上键、数字", "键2,5,ok键氮", "加速并消耗氮", "气，向下键、数", "字键8减速。", "特殊车辆：", "数字0键放导弹，", "数字1键起飞。", "右软键：返回/暂停，", "左软键：确认/菜单"
	};

	/**
	 * Computed by drawHelp on each frame and read by the help key handling; it stays 0 until help
	 * has been painted once.
	 */
	private int helpPageCount;

	static int offsetX = 0;

	static int offsetY = 0;

	/**
	 * Shared open/close animation state for drawButtonImage and drawButtonText. textTimer counts
	 * frames since the dialog began opening, and textReady is true while opening or open and false
	 * while closing. keyPressed sets textTimer to 30 and textReady to false to start a close. Both
	 * are static, so only one such dialog animates at a time.
	 */
	static boolean textReady = true;

	static int textTimer = 0;

	/**
	 * Carousel rotation in degrees still to play out on the main menu. A step adds or subtracts 50
	 * and drawMainMenu moves it 10 toward 0 on each paint, so a turn lasts 5 frames;
	 * handleMainMenuKey ignores keys until it is 0 again.
	 */
	byte spinOffset = 0;

	/**
	 * Maps the five carousel positions to frame numbers in the title strip (image 49) and the icon
	 * sheet (image 48); frame 2 is never chosen.
	 */
	int[] carIndexes = {
			0, 1, 3, 4, 5
	};

	/**
	 * Set by a left or right key and cleared by the next draw of an arrow, so the pressed arrow
	 * frame shows for exactly one paint.
	 */
	boolean leftArrowPending = false;

	boolean rightArrowPending = false;

	private final byte initialState = 6;

	/**
	 * Sound choice: 6 when sound was accepted on the prompt or chosen in settings, 0 otherwise.
	 * Returning from an interruption replays music only when it is above 0.
	 */
	private byte lastSaved = 0;

	static int[] drawOrder = new int[10];

	boolean paused = false;

	/**
	 * State to restore after an interruption, saved by hideNotify.
	 */
	byte previousState = 0;

	/**
	 * Typewriter count of bio characters shown on the current 18-character page of character
	 * select; it grows by one per paint.
	 */
	byte textCharIndex = 0;

	/**
	 * Which 18-character page of the selected character's bio is shown.
	 */
	byte pageIndex = 0;

	/**
	 * Set by the race menu's confirm key and acted on by drawRaceMenu on the next paint. setState
	 * clears it, so it never survives a screen change.
	 */
	static boolean subMenuActive = false;

	/**
	 * The order must match the cases in drawRaceMenu.
	 */
	String[] menuItems = {
			"返回游戏", "游戏帮助", "游戏关于", "回主菜单"
	};

	/**
	 * Each row is {x, y, width, height} of one glyph in a sprite sheet, the form queueImageFrame
	 * takes. drawNumberStack uses row d for digit d and row[2] as its advance. The values are
	 * bytes, so sheet coordinates must stay below 128.
	 */
	public static byte[][] spriteRectsA = {
			{
					0, 0, 8, 11
			}, {
					9, 0, 7, 11
			}, {
					16, 0, 8, 11
			}, {
					24, 0, 8, 11
			}, {
					32, 0, 8, 11
			}, {
					40, 0, 8, 11
			}, {
					48, 0, 8, 11
			}, {
					56, 0, 8, 11
			}, {
					64, 0, 8, 11
			}, {
					72, 0, 8, 11
			}, {
					80, 0, 8, 11
			}
	};

	/**
	 * Same layout as spriteRectsA, with three extra rows after the ten digits at indexes 10 to 12.
	 */
	public static byte[][] spriteRectsZ = {
			{
					0, 0, 8, 11
			}, {
					9, 0, 7, 11
			}, {
					16, 0, 8, 11
			}, {
					24, 0, 8, 11
			}, {
					32, 0, 8, 11
			}, {
					40, 0, 8, 11
			}, {
					48, 0, 8, 11
			}, {
					56, 0, 8, 11
			}, {
					64, 0, 8, 11
			}, {
					72, 0, 8, 11
			}, {
					80, 0, 11, 11
			}, {
					92, 2, 4, 9
			}, {
					97, 6, 4, 5
			}
	};

	public static byte[][] spriteRectsX = {
			{
					0, 0, 10, 8
			}, {
					12, 0, 10, 8
			}, {
					24, 0, 10, 8
			}, {
					36, 0, 10, 8
			}, {
					48, 0, 10, 8
			}, {
					60, 0, 10, 8
			}, {
					72, 0, 10, 8
			}, {
					84, 0, 10, 8
			}, {
					96, 0, 10, 8
			}, {
					108, 0, 10, 8
			}
	};

	/**
	 * Ten glyphs laid out as two rows of five, each 16 by 11 pixels.
	 */
	public static byte[][] spriteRectsV = {
			{
					0, 0, 16, 11
			}, {
					16, 0, 16, 11
			}, {
					32, 0, 16, 11
			}, {
					48, 0, 16, 11
			}, {
					64, 0, 16, 11
			}, {
					0, 11, 16, 11
			}, {
					16, 11, 16, 11
			}, {
					32, 11, 16, 11
			}, {
					48, 11, 16, 11
			}, {
					64, 11, 16, 11
			}
	};

	public static byte[][] spriteRectsU = {
			{
					0, 0, 10, 17
			}, {
					12, 0, 10, 17
			}, {
					24, 0, 10, 17
			}, {
					36, 0, 10, 17
			}, {
					47, 0, 12, 17
			}, {
					60, 0, 10, 17
			}, {
					72, 0, 10, 17
			}, {
					84, 0, 10, 17
			}, {
					96, 0, 10, 17
			}, {
					108, 0, 10, 17
			}
	};

	public static byte[][] spriteRectsS = {
			{
					0, 0, 7, 10
			}, {
					7, 0, 7, 10
			}, {
					16, 0, 7, 10
			}, {
					24, 0, 7, 10
			}, {
					32, 0, 7, 10
			}, {
					40, 0, 7, 10
			}, {
					48, 0, 7, 10
			}, {
					56, 0, 7, 10
			}, {
					64, 0, 7, 10
			}, {
					72, 0, 7, 10
			}
	};

	/**
	 * Eight rows only, so it covers indexes 0 to 7; its x values already reach 119 of the 127 a
	 * byte can hold.
	 */
	static byte[][] lapDigitRects = {
			{
					0, 0, 17, 21
			}, {
					17, 0, 17, 21
			}, {
					34, 0, 17, 21
			}, {
					51, 0, 17, 21
			}, {
					68, 0, 17, 21
			}, {
					85, 0, 17, 21
			}, {
					102, 0, 17, 21
			}, {
					119, 0, 17, 21
			}
	};

	/**
	 * Ten 5 by 8 glyphs packed edge to edge, each one 5 pixels after the previous.
	 */
	static byte[][] prizeDigitRects = {
			{
					0, 0, 5, 8
			}, {
					5, 0, 5, 8
			}, {
					10, 0, 5, 8
			}, {
					15, 0, 5, 8
			}, {
					20, 0, 5, 8
			}, {
					25, 0, 5, 8
			}, {
					30, 0, 5, 8
			}, {
					35, 0, 5, 8
			}, {
					40, 0, 5, 8
			}, {
					45, 0, 5, 8
			}
	};

	/**
	 * 创建并初始化GameCanvas对象
	 */
	public GameCanvas()
	{
		// Full-screen mode gives paint the whole display, including the bottom edge where the
		// soft-key labels are anchored.
		setFullScreenMode(true);
		instance = this;
		race = new RaceGame();
	}

	/**
	 * 设置游戏状态
	 * 
	 * @param newState
	 *            新状态
	 */
	public static void setState(byte newState)
	{
		// Every transition starts the new screen at item 0 and clears any pending race-menu
		// action.
		cursor = 0;
		lastState = state;
		state = newState;
		subMenuActive = false;
		// An empty keep list is passed on every transition; drawRaceMenu passes {0} before it
		// returns to the main menu.
		SpriteRenderer.releaseImagesExcept(new int[0]);
	}

	/**
	 * 填充屏幕颜色
	 * 
	 * @param g
	 *            图形上下文
	 * @param color
	 *            填充颜色
	 */
	public static void fillScreen(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * 绘制适合宽度的文本，支持滚动
	 * 
	 * @param text
	 *            文本字符数组
	 * @param x
	 *            X坐标
	 * @param y
	 *            Y坐标
	 * @param maxWidth
	 *            最大宽度
	 * @param color
	 *            文本颜色
	 * @param layer
	 *            图层
	 */
	public static void drawFittedText(char[] text, int x, int y, int maxWidth, int color, int layer)
	{
		// Text narrower than maxWidth is drawn whole. Wider text becomes a marquee driven by
		// textScroll, advancing one character every third frame.
		if (largeFont.charsWidth(text, 0, text.length) < maxWidth)
		{
			SpriteRenderer.queueText((byte) 4, String.valueOf(text, 0, text.length), x, y, 36, color, layer);
		}
		else if (textScroll >= 0)
		{
			// Both charsWidth and String.valueOf take an offset and a length, so endIndex is a
			// character count from textScroll, trimmed until the slice fits.
			int endIndex = text.length - textScroll;
			while (largeFont.charsWidth(text, textScroll, endIndex) > maxWidth)
			{
				endIndex--;
			}
			SpriteRenderer.queueText((byte) 4, String.valueOf(text, textScroll, endIndex), x, y, 36, color, layer);
			// Scrolling goes on until textScroll equals text.length, and an empty slice is drawn
			// on that frame; the next frame switches to the wrap-in phase at -20.
			if (textScroll + 1 <= text.length)
			{
				textScroll += (frameTick % 3 == 0 ? 1 : 0);
			}
			else
			{
				textScroll = -20;
			}
		}
		else
		{
			// Wrap-in phase: the first textScroll + 20 characters are drawn right-aligned to x +
			// maxWidth. It starts with none at -20 and gains one every third frame until they
			// overflow maxWidth, then the cycle restarts at 0. For a 30-character text, the
			// scroll-out alone takes about 90 frames.
			SpriteRenderer.queueText((byte) 4, String.valueOf(text, 0, textScroll + 20), x + maxWidth - largeFont.charsWidth(text, 0, textScroll + 20), y, 36, color, layer);
			textScroll += (frameTick % 3 == 0 ? 1 : 0);
			if (largeFont.charsWidth(text, 0, textScroll + 20) > maxWidth)
			{
				textScroll = 0;
			}
		}
	}

	/**
	 * 绘制启动画面
	 * 
	 * @param g
	 *            图形上下文
	 * @param splashState
	 *            启动画面状态
	 */
	private void drawSplash(Graphics g, int splashState)
	{
		Image splashImage = null;
		switch (splashState)
		{
		case STATE_SPLASH_1:
			// 16777215 is white (0xFFFFFF) and 0 is black.
			fillScreen(g, 16777215);
			splashImage = SpriteRenderer.getImage(50);
			break;
		case STATE_SPLASH_2:
			fillScreen(g, 16777215);
			splashImage = SpriteRenderer.getImage(95);
			break;
		case STATE_SPLASH_3:
			fillScreen(g, 0);
			splashImage = SpriteRenderer.getImage(20);
			break;
		}
		// cursor counts paints here. On the 19th, the splash advances through keyPressed as if a
		// key were pressed, and setState resets cursor so the next splash gets its own 19 frames.
		// This frame still draws the current image.
		if (++cursor > 18)
		{
			keyPressed(KEY_0);
		}
		// Anchor 3 is Graphics.HCENTER | VCENTER, centring the image on the 240 by 320 screen.
		g.drawImage(splashImage, 120, 160, 3);
	}

	/**
	 * 绘制主菜单
	 * 
	 * @param g
	 *            图形上下文
	 */
	public void drawSettings(Graphics g)
	{
		int centerY = 160;
		int centerX = 120;
		drawBackground();
		SpriteRenderer.queueImage(cursor == 0 ? 35 : 31, centerX - 74, centerY - 33, 36, (byte) 0, 2);
		SpriteRenderer.queueImageRegion(41, centerX - 68, cursor == 0 ? centerY - 38 : centerY + 27, frameTick % 3 * 14, 0, 14, 15, 36, (byte) 0, 3);
		drawPanelFrame(centerX - 29, centerY - 25, 100, 46, true, 2);
		SpriteRenderer.queueImageRegion(90, centerX - 17, centerY - 41, cursor == 1 ? 0 : 28, 0, 28, 15, 36, (byte) 0, 3);
		if (cursor == 0)
		{
			SpriteRenderer.queueImageRegion(94, centerX + 18, centerY - 42, 0, 0, 35, 15, 36, (byte) 0, 3);
			// selectedIndex is 0 or 6 here (see handleSettingsKey), so this overlay is either
			// skipped or drawn 36 pixels wide from row 15 of image 94.
			if (selectedIndex > 0)
			{
				SpriteRenderer.queueImageRegion(94, centerX + 18, centerY - 42, 0, 15, 6 * selectedIndex, 15, 36, (byte) 0, 3);
			}
		}
		else
		{
			SpriteRenderer.queueImageRegion(94, centerX + 18, centerY - 42, 0, 30, 35, 15, 36, (byte) 0, 3);
		}
		drawSoftKeys(0, 1);
	}

	/**
	 * 绘制游戏画面
	 * 
	 * @param g
	 *            图形上下文
	 */
	protected void paint(Graphics g)
	{
		// Clears to black (char 0 is colour 0). Work below either draws straight to g or queues
		// items that drawSprites paints last, on top.
		fillScreen(g, '\000');
		frameTick++;
		g.setFont(baseFont);
		switch (state)
		{
		case STATE_SPLASH_1:
		case STATE_SPLASH_2:
		case STATE_SPLASH_3:
			drawSplash(g, state);
			break;
		case STATE_LOADING:
			drawLoading(g);
			break;
		case STATE_ABOUT:
			drawAbout(g);
			break;
		// The race advances its logic and then paints once per frame, so game speed follows the
		// repaint rate.
		case STATE_RACE:
			race.updateGame();
			race.paint(g);
			break;
		case STATE_PAUSE:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			g.setColor(16777215);
			g.drawString("暂停", 120, 160, 17);
			// Queued at layer 4000, so the back label sorts after everything else in this frame.
			SpriteRenderer.queueText((byte) 4, "返回", 180, 320, 36, 16777215, 4000);
			paused = false;
			break;
		case STATE_MAIN_MENU:
			drawMainMenu(g);
			break;
		case STATE_TITLE:
			g.drawImage(SpriteRenderer.getImage(39), 0, 0, 0);
			// Shows the prompt on 3 of every 5 frames (remainders 2, 3 and 4), making it blink.
			if (frameTick % 5 > 1)
			{
				g.setColor(16750592);
				// 0x20 | 1 is Graphics.BOTTOM | HCENTER.
				g.drawString("按任意键开始", 120, 310, 0x20 | 1);
			}
			break;
		case STATE_INTERRUPTED:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(16248882);
			g.drawString("任意键返回游戏", 120, 160, 33);
			break;
		case STATE_SOUND_PROMPT:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(16248882);
			g.drawString("是否开启声音", 120, 160, 33);
			// Anchors 36 (LEFT | BOTTOM) and 40 (RIGHT | BOTTOM) put the two answers over the left
			// and right soft keys, matching the prompt's key handling.
			g.drawString("是", 0, 320, 36);
			g.drawString("否", 240, 320, 40);
			break;
		case STATE_CHAR_SELECT:
			drawCharacterSelect(g);
			break;
		case STATE_CAR_SELECT:
			drawCarSelect(g);
			break;
		case STATE_HELP:
			drawHelp(g);
			break;
		case STATE_RACE_MENU:
			drawRaceMenu();
			break;
		case STATE_SETTINGS:
			drawSettings(g);
			break;
		// Both stage screens draw the same picture; they differ only in their key handlers.
		case STATE_LEVEL_SELECT:
			drawStageSelect(g);
			break;
		case STATE_STAGE_SELECT:
			drawStageWrapper(g);
			break;
		case STATE_CAR_SHOP:
			drawPurchase(g);
			break;
		case STATE_SLOTS:
			drawSlots(g);
			break;
		// Only race.updateResults runs for this state; besides RaceGame.drawEffects, anything
		// shown must come from it or from items it queues.
		case STATE_RESULTS:
			race.updateResults();
			break;
		}
		// Effects are drawn straight to g after the screen's work, and the sorted queue is flushed
		// after them.
		RaceGame.drawEffects(g);
		drawSprites(g);
	}

	/**
	 * 绘制加载界面
	 * 
	 * @param g
	 *            图形上下文
	 */
	private void drawLoading(Graphics g)
	{
		// Runs one loading step per paint, with step numbers 0 to 10 and 11 calls in all; the call
		// with 10 happens in the same paint that switches to the race.
		race.loadStep(cursor);
		drawBackground();
		SpriteRenderer.queueImage(40, 85, 179, 36, (byte) 0, 1);
		SpriteRenderer.queueImageRegion(38, 41, 290 + offsetY, 0, 0, 158, 17, 36, (byte) 0, 1);
		// The filled bar is 158 * cursor / 10 pixels wide: 79 at step 5 and the full 158 at step
		// 10.
		SpriteRenderer.queueImageRegion(38, 41, 290 + offsetY, 0, 17, 158 * cursor / 10, 17, 36, (byte) 0, 2);
		if (cursor >= 10)
		{
			setState(STATE_RACE);
		}
		else
		{
			cursor++;
		}
	}

	/**
	 * 绘制关于界面
	 * 
	 * @param g
	 *            图形上下文
	 */
	private void drawAbout(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		SpriteRenderer.queueText((byte) 4, "关      于", 120, 30, 33, 16777215, 3);
		for (int i = 0; i < aboutLines.length; i++)
		{
			SpriteRenderer.queueText((byte) 4, aboutLines[i], 120, 60 + i * 20 + offsetY, 33, 16777215, 3);
		}
		// -1 hides the left soft-key label, so only the back label is shown.
		drawSoftKeys(-1, 1);
	}

	/**
	 * 绘制帮助界面
	 * 
	 * @param g
	 *            图形上下文
	 */
	private void drawHelp(Graphics g)
	{
		fillScreen(g, '\000');
		int linesPerPage = 6;
		// Ceiling division: 36 lines give (35 / 6) + 1 = 6 pages, and 37 lines would give 7.
		helpPageCount = (helpLines.length - 1) / linesPerPage + 1;
		if (cursor >= helpPageCount || cursor < 0)
		{
			// Out-of-range pages wrap rather than clamp here, so -1 becomes 5 with 6 pages; the
			// key handling itself clamps.
			cursor = (cursor + helpPageCount) % helpPageCount;
		}
		int startLine = cursor * linesPerPage;
		g.setFont(smallFont);
		SpriteRenderer.queueText((byte) 4, "游戏帮助", 121, 10, 17, 16777215, 111);
		for (int i = 0; i < linesPerPage && startLine + i < helpLines.length; i++)
		{
			SpriteRenderer.queueText((byte) 4, helpLines[startLine + i], 120, 35 + i * 20 + 0, 17, 16777215, 111);
		}
		// The arrows mark that an earlier or a later page exists; neither is shown at that edge.
		if (cursor != 0)
		{
			SpriteRenderer.queueText((byte) 4, "<<", 119, 320, 40, 16777215, 111);
		}
		if (cursor != helpPageCount - 1)
		{
			SpriteRenderer.queueText((byte) 4, ">>", 121, 320, 36, 16777215, 111);
		}
		drawSoftKeys(-1, 1);
	}

	/**
	 * 处理按键事件
	 * 
	 * @param keyCode
	 *            按键代码
	 */
	public void keyPressed(int keyCode)
	{
		if (exitDialogOpen && state != STATE_INTERRUPTED)
		{
			// While the exit dialog is up, every key comes here, except on the interruption
			// screen 26, whose key first returns to the dialog. In state 2 a confirm key quits;
			// any other key only starts closing the dialog.
			if (state == STATE_MAIN_MENU && (keyCode == KEY_SOFT_LEFT || keyCode == KEY_5 || keyCode == KEY_FIRE))
			{
				textTimer = 0;
				GameMIDlet.quit();
			}
			if (textReady)
			{
				textTimer = 30;
				textReady = false;
			}
		}
		else
		{
			// Outside the dialog, each state routes to its own handler. States with no case here,
			// such as loading, slots and results, ignore keys.
			switch (state)
			{
			case STATE_RACE_MENU:
				handleRaceMenuKey(keyCode);
				break;
			case STATE_SETTINGS:
				handleSettingsKey(keyCode);
				break;
			case STATE_CAR_SHOP:
				handlePurchaseKey(keyCode);
				break;
			case STATE_HELP:
				switch (keyCode)
				{
				// Help pages clamp at both ends here, unlike drawHelp's wrap.
				case KEY_RIGHT:
				case KEY_6:
					if (cursor < helpPageCount - 1)
					{
						cursor++;
					}
					break;
				case KEY_LEFT:
				case KEY_4:
					if (cursor > 0)
					{
						cursor--;
					}
					break;
				case KEY_SOFT_RIGHT:
					cursor = 0;
					// Returns to whichever screen opened help, such as the main menu or the race
					// menu.
					setState(lastState);
					break;
				}
				break;
			case STATE_MAIN_MENU:
				handleMainMenuKey(keyCode);
				break;
			case STATE_RACE:
				race.handleKey(keyCode);
				break;
			case STATE_ABOUT:
			case STATE_PAUSE:
				// Only the right soft key leaves about or pause, returning to lastState.
				if (keyCode == KEY_SOFT_RIGHT)
				{
					setState(lastState);
				}
				break;
			case STATE_SOUND_PROMPT:
				switch (keyCode)
				{
				// The right soft key, under the 否 label, turns sound off. The left, under 是,
				// records 6 in lastSaved, creates the music player and starts playback. Other keys
				// do nothing.
				case KEY_SOFT_RIGHT:
					lastSaved = 0;
					setState(STATE_SPLASH_1);
					break;
				case KEY_SOFT_LEFT:
					lastSaved = 6;
					new MusicPlayer();
					MusicPlayer.play();
					setState(STATE_SPLASH_1);
					break;
				}
				break;
			case STATE_CAR_SELECT:
				handleCarSelectKey(keyCode);
				break;
			// Any key skips to the next splash; drawSplash also comes here once its frame timer
			// runs out.
			case STATE_SPLASH_1:
				setState(STATE_SPLASH_2);
				break;
			case STATE_SPLASH_2:
				setState(STATE_SPLASH_3);
				break;
			case STATE_SPLASH_3:
				setState(STATE_TITLE);
				break;
			case STATE_CHAR_SELECT:
				handleCharKey(keyCode);
				break;
			case STATE_LEVEL_SELECT:
				handleLevelKey(keyCode);
				break;
			case STATE_STAGE_SELECT:
				handleStageKey(keyCode);
				break;
			case STATE_TITLE:
				setState(STATE_MAIN_MENU);
				break;
			case STATE_INTERRUPTED:
				// Resuming sets previousState directly rather than through setState, so the
				// interrupted screen keeps its cursor, selections and loaded images. Music
				// restarts only if sound was turned on.
				if (lastSaved > 0)
				{
					MusicPlayer.play();
				}
				state = nextState = previousState;
				break;
			}
		}
	}

	/**
	 * 绘制展开或收起中的面板
	 * 
	 * @param value
	 *            动画计时
	 * @param x
	 *            X坐标
	 * @param y
	 *            Y坐标
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 * @param highlight
	 *            是否高亮
	 * @param opening
	 *            是否正在展开
	 * @param layer
	 *            图层
	 * @return 是否完成
	 */
	public static boolean drawSlider(int value, int x, int y, int width, int height, boolean highlight, boolean opening, int layer)
	{
		// For a height of 36, threshold is 18 and the half-height moves 8 per frame, so opening
		// shows heights 16, 32 and then 36 at values 1, 2 and 3.
		int threshold = height >> 1;
		// Shift binds looser than subtraction, so the closing case is (value - 30) * 8, which
		// means a close counts from value 30.
		int currentValue = Math.min(opening ? value << 3 : value - 30 << 3, threshold);
		if (opening)
		{
			drawPanelFrame(x, y - threshold + currentValue, width, currentValue << 1, highlight, layer);
		}
		else
		{
			// Closing draws a height of (threshold - currentValue) * 2: 20, 4 and 0 at values 31,
			// 32 and 33 for a height of 36.
			drawPanelFrame(x, y - currentValue, width, threshold - currentValue << 1, highlight, layer);
		}
		// True once the panel is fully open (when opening) or fully closed (when closing); callers
		// tell which apart by textReady.
		return currentValue == threshold;
	}

	/**
	 * 绘制按钮图片
	 * 
	 * @param imageId
	 *            图片ID
	 * @param x
	 *            X坐标
	 * @param y
	 *            Y坐标
	 * @param highlight
	 *            是否高亮
	 * @param closing
	 *            计时结束后是否收起
	 * @param anchor
	 *            锚点
	 * @param layer
	 *            图层
	 * @return 是否显示
	 */
	public static boolean drawButtonImage(byte imageId, int x, int y, boolean highlight, boolean closing, int anchor, int layer)
	{
		// Frames 0 to 29 force the opening direction. With closing true, reaching 30 switches to
		// closing, which gives an auto-dismissing message; with closing false the panel stays open
		// until keyPressed sets textTimer to 30 and textReady to false.
		if (textTimer++ < 30)
		{
			textReady = true;
		}
		else if (closing && textTimer >= 30)
		{
			textReady = false;
		}
		if (drawSlider(textTimer, x, y, SpriteRenderer.getImage(imageId).getWidth(), SpriteRenderer.getImage(imageId).getHeight(), highlight, textReady, layer))
		{
			// A finished close resets the timer for the next dialog and returns false, so the
			// caller clears its flag.
			if (!textReady)
			{
				textTimer = 0;
				return false;
			}
			SpriteRenderer.queueImage(imageId, x, y, anchor, (byte) 0, layer + 1);
		}
		return true;
	}

	/**
	 * 绘制按钮文本
	 * 
	 * @param text
	 *            文本内容
	 * @param x
	 *            X坐标
	 * @param y
	 *            Y坐标
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 * @param highlight
	 *            是否高亮
	 * @param closing
	 *            计时结束后是否收起
	 * @param color
	 *            文本颜色
	 * @param layer
	 *            图层
	 * @return 是否显示
	 */
	public static boolean drawButtonText(String text, int x, int y, int width, int height, boolean highlight, boolean closing, int color, int layer)
	{
		// Same timing as drawButtonImage. A self-closing message opens over frames 1 to 3 and
		// shows its text until frame 30, then closes over about three more frames and returns
		// false.
		if (textTimer++ < 30)
		{
			textReady = true;
		}
		else if (closing && textTimer >= 30)
		{
			textReady = false;
		}
		if (drawSlider(textTimer, x, y, width, height, highlight, textReady, layer))
		{
			if (!textReady)
			{
				textTimer = 0;
				return false;
			}
			// The label is centred horizontally at x + width / 2, 6 pixels above y, and is drawn
			// only once the panel is fully open.
			SpriteRenderer.queueText((byte) 4, text, x + (width >> 1), y - 6, 33, color, layer + 1);
		}
		return true;
	}

	/**
	 * 绘制大按钮（带金币显示）
	 * 
	 * @param x
	 *            X坐标
	 * @param y
	 *            Y坐标
	 * @param layer
	 *            图层
	 */
	private void drawCoins(int x, int y, int layer)
	{
		drawPanelFrame(x, y, 102, 37, true, layer);
		SpriteRenderer.queueImage(100, x + 10, y - 10, 36, (byte) 0, layer + 1);
		// Shows RaceGame.coins right-aligned at x + 86, with drawDigits' leading glyph.
		drawDigits(x + 86, y - 10, true, RaceGame.coins, layer + 1);
	}

	/**
	 * 绘制面板（带数字显示）
	 * 
	 * @param x
	 *            X坐标
	 * @param y
	 *            Y坐标
	 * @param value
	 *            数值
	 * @param layer
	 *            图层
	 */
	private void drawPanel(int x, int y, int value, int layer)
	{
		drawPanelFrame(x, y, 68, 37, true, layer);
		drawDigits(x + 51, y - 11, true, value, layer + 1);
	}

	/**
	 * 绘制角色卡片
	 * 
	 * @param x
	 *            X坐标
	 * @param y
	 *            Y坐标
	 * @param characterIndex
	 *            角色索引
	 * @param layer
	 *            图层
	 */
	private void drawCharCard(int x, int y, int characterIndex, int layer)
	{
		drawPanelFrame(x + 20, y - 28, 82, 66, true, layer);
		drawArrow(x, y - 53, leftArrowPending, (byte) 0, layer);
		// Clearing right after drawing means the pressed-arrow frame lasts a single paint.
		leftArrowPending = false;
		drawArrow(x + 108, y - 53, rightArrowPending, (byte) 1, layer);
		rightArrowPending = false;
		// One {x, y, width, height} rect in image 80 per character; the six rows match
		// selectedIndex 0 to 5.
		byte[][] characterRects = {
				{
						48, 38, 38, 36
				}, {
						0, 0, 42, 36
				}, {
						42, 0, 37, 33
				}, {
						81, 0, 32, 37
				}, {
						0, 39, 48, 35
				}, {
						86, 37, 42, 37
				}
		};
		// Centres the portrait in a 76 by 48 box. For character 1 (width 42) the x offset is (76 -
		// 42) / 2 = 17; a shorter portrait is raised by half its shortfall from 48.
		SpriteRenderer.queueImageFrame(80, x + 24 + (76 - characterRects[characterIndex][2] >> 1), y - 37 - (48 - characterRects[characterIndex][3] >> 1), characterRects[characterIndex], 36, (byte) 0, layer + 1);
	}

	private void drawCarPanel(int x, int y, int carIndex, int layer)
	{
		drawPanelFrame(x + 22, y - 27, 100, 70, true, layer);
		drawArrow(x, y - 55, leftArrowPending, (byte) 0, layer);
		drawArrow(x + 132, y - 55, rightArrowPending, (byte) 1, layer);
		leftArrowPending = false;
		rightArrowPending = false;
		// Four car rects in image 14, matching the 0 to 3 range used by the shop and car select
		// keys.
		byte[][] carRects = {
				{
						0, 0, 76, 46
				}, {
						76, 0, 69, 53
				}, {
						0, 47, 68, 55
				}, {
						69, 53, 80, 53
				}
		};
		// Same centring as drawCharCard's portrait; car 0, at the full width of 76, gets no x
		// offset.
		SpriteRenderer.queueImageFrame(14, x + 34 + (76 - carRects[carIndex][2] >> 1), y - 37 - (48 - carRects[carIndex][3] >> 1), carRects[carIndex], 36, (byte) 0, layer + 1);
		SpriteRenderer.queueImage(32, x + 22, y, 36, (byte) 0, layer);
		// carNames holds two entries per car: index * 2 is used here and index * 2 + 1 on the
		// purchase and car select screens.
		SpriteRenderer.queueText((byte) 4, RaceGame.carNames[carIndex * 2], x + 75, y - 2, 33, 16776960, layer + 1);
	}

	private void drawMainMenu(Graphics g)
	{
		drawBackground();
		int centerY = 160;
		int centerX = 120;
		// The title strip shows the 21-pixel row for the current item's frame.
		SpriteRenderer.queueImageRegion(49, centerX - 40, centerY - 74, 0, carIndexes[cursor] * 21, 80, 21, 36, (byte) 0, 1);
		drawArrow(centerX - 62, centerY - 76, leftArrowPending, (byte) 0, 2);
		leftArrowPending = false;
		drawArrow(centerX + 50, centerY - 76, rightArrowPending, (byte) 1, 2);
		rightArrowPending = false;
		SpriteRenderer.queueImage(47, centerX - 74, centerY + 89, 36, (byte) 0, 1);
		if (spinOffset == 0)
		{
			SpriteRenderer.queueImageRegion(34, centerX - 5, centerY + 31, 0, 12, 12, 12, 36, (byte) 0, 2);
		}
		else
		{
			// Eases the spin back to rest by 10 degrees per paint.
			spinOffset = spinOffset > 0 ? (byte) (spinOffset - 10) : (byte) (spinOffset + 10);
			SpriteRenderer.queueImageRegion(34, centerX - 5, centerY + 13, 0, 0, 12, 12, 36, (byte) 0, 2);
		}
		// Draws the five items round a circle of radius 50, 72 degrees apart, with the current
		// item at -90 (the top). i % 5 wraps indexes past 4, so cursor 3 draws items 3, 4, 0, 1,
		// 2. Only i equal to cursor gets the highlighted frame.
		for (int i = cursor; i < cursor + 5; i++)
		{
			int cosValue = 50 * SpriteRenderer.cosFixed(72 * (i - cursor) - 90 + spinOffset);
			int sinValue = 50 * SpriteRenderer.sinFixed(72 * (i - cursor) - 90 + spinOffset);
			// Dividing by 256 turns the fixed-point sin and cos results into pixels.
			int cx = cosValue / 256 + centerX - 13;
			int cy = sinValue / 256 + centerY + 27;
			SpriteRenderer.queueImage(cursor == i && spinOffset == 0 ? 35 : 31, cx, cy, 36, (byte) 0, 2);
			SpriteRenderer.queueImageRegion(48, cx + 2, cy - 2, carIndexes[i % 5] * 22, cursor == i ? 0 : 22, 22, 22, 36, (byte) 0, 3);
		}
		// The right soft-key label appears only while the quit dialog is up.
		drawSoftKeys(0, exitDialogOpen ? 1 : -1);
		if (exitDialogOpen)
		{
			// closing is false, so the dialog stays open until a key starts its close. When the
			// close finishes, drawButtonText returns false and the flag is cleared.
			if (!drawButtonText("是否退出", 69, 170, 102, 36, true, false, 16776960, 4))
			{
				exitDialogOpen = false;
			}
		}
	}

	private void drawSlots(Graphics g)
	{
		int centerY = 160;
		int centerX = 120;
		drawBackground();
		// Two option rows 56 pixels apart; the row under cursor gets the highlighted badge and
		// text frame.
		for (int i = 0; i < 2; i++)
		{
			SpriteRenderer.queueImage(cursor == i ? 35 : 31, centerX - 70, centerY - 48 + i * 56, 36, (byte) 0, 2);
			drawPanelFrame(centerX - 30, centerY - 40 + i * 56, 100, 46, true, 2);
			SpriteRenderer.queueImageRegion(93, centerX - 7, centerY - 55 + i * 56, cursor == i ? 54 : 0, i * 15, 54, 15, 36, (byte) 0, 3);
		}
		// The animated marker cycles through three 14-pixel frames.
		SpriteRenderer.queueImageRegion(41, centerX - 64, centerY - 53 + cursor * 56, frameTick % 3 * 14, 0, 14, 15, 36, (byte) 0, 3);
		drawSoftKeys(0, 1);
	}

	private void drawCharacterSelect(Graphics g)
	{
		drawBackground();
		int panelX = 32;
		int panelY = 235;
		drawCharCard(panelX + 16, panelY - 82, selectedIndex, 2);
		drawPanelFrame(panelX, panelY, 176, 90, false, 2);
		// Typewriter effect: the bio is split into 18-character pages, and one more character is
		// shown per paint, up to min(remaining characters, 18). A 40-character bio has pages of
		// 18, 18 and 4.
		if (textCharIndex < Math.min(RaceGame.characterInfo[selectedIndex][1].length() - pageIndex * 18, 18))
		{
			textCharIndex++;
		}
		// drawWrappedText breaks the typed part into rows of six, so a full page is three rows.
		drawWrappedText(RaceGame.characterInfo[selectedIndex][1], pageIndex * 18, textCharIndex, panelX + 88, panelY - 50, 16711680, 3);
		// The up arrow shows only on later pages and the down arrow only when another page
		// follows. Each appears only once the page is fully typed, the same condition
		// handleCharKey needs before paging.
		if (pageIndex > 0)
		{
			if (textCharIndex == Math.min(RaceGame.characterInfo[selectedIndex][1].length() - pageIndex * 18, 18))
			{
				drawArrow(panelX + 150 + offsetX, panelY - 95 + offsetY, frameTick % 5 == 0, (byte) 4, 3);
			}
		}
		int nextPageStart = (pageIndex + 1) * 18;
		if (nextPageStart < RaceGame.characterInfo[selectedIndex][1].length())
		{
			if (textCharIndex == Math.min(RaceGame.characterInfo[selectedIndex][1].length() - pageIndex * 18, 18))
			{
				drawArrow(panelX + 150 + offsetX, panelY + 15 + offsetY, frameTick % 5 == 0, (byte) 5, 3);
			}
		}
		drawSoftKeys(0, 1);
	}

	private void drawCarSelect(Graphics g)
	{
		drawBackground();
		drawSoftKeys(0, 1);
		int panelX = 34;
		int panelY = 225;
		drawCarPanel(panelX + 14, panelY - 50, selectedIndex, 2);
		drawPanelFrame(panelX, panelY, 174, 37, false, 2);
		// Odd entries of carNames hold the text shown under the car; even entries hold the name on
		// its panel.
		SpriteRenderer.queueText((byte) 4, RaceGame.carNames[selectedIndex * 2 + 1], panelX + 13, panelY - 8, 36, 0, 3);
	}

	private void drawStageSelect(Graphics g)
	{
		// These items are queued before the background, but drawSprites sorts by layer, so the
		// background at layer 0 still ends up underneath.
		SpriteRenderer.queueRectShape((byte) 1, 56, 5, 128, 30, true, 20, 4307026, 3);
		SpriteRenderer.queueRectShape((byte) 1, 56, 5, 128, 30, false, 20, 16777215, 4);
		// The title shows the 1-based stage number, so cursor 0 shows 第1关.
		SpriteRenderer.queueText((byte) 4, new StringBuffer().append("第").append(cursor + 1).append("关").toString(), 120, 20 - baseFont.getHeight() / 2, 17, 16777106, 4);
		int centerX = 120;
		int centerY = 160;
		drawBackground();
		SpriteRenderer.queueImage(44, 0, 320, 36, (byte) 0, 2);
		// Eight (dx, dy) pairs, one per stage index 0 to 7, placing the stage thumbnail relative
		// to the screen centre.
		byte[] markerOffsets = {
				49, 102, -1, 84, -55, 79, -66, 35, -82, 0, -62, -32, -10, -33, 36, -28
		};
		// Thumbnails form a 4 by 2 grid of 38-pixel cells: column cursor % 4, with the second row
		// from index 4 on.
		SpriteRenderer.queueImageRegion(45, centerX + markerOffsets[cursor * 2], centerY + markerOffsets[cursor * 2 + 1], cursor % 4 * 38, cursor > 3 ? 38 : 0, 38, 38, 36, (byte) 0, 3);
		if (exitDialogOpen)
		{
			// closing is true, so the message dismisses itself after its timer, and the return
			// value keeps exitDialogOpen set until the close finishes. The text depends on whether
			// unlockedLevel has reached 7.
			exitDialogOpen = drawButtonText(RaceGame.unlockedLevel >= 7 ? "已是最后一关了" : "下个场景未开通", 0, 160, 176, 34, true, true, 16776960, 4);
		}
		drawSoftKeys(0, -1);
	}

	private void drawStageWrapper(Graphics g)
	{
		drawStageSelect(g);
	}

	private void drawPurchase(Graphics g)
	{
		drawBackground();
		int baseX = 37;
		int baseY = 240;
		drawCarPanel(baseX + 11, baseY - 90, selectedIndex, 2);
		drawPanelFrame(baseX - 2, baseY - 45, 174, 45, false, 2);
		SpriteRenderer.queueText((byte) 4, RaceGame.carNames[selectedIndex * 2 + 1], baseX + 11, baseY - 52, 36, 0, 3);
		// The price is costs[index * 3 + 2] scaled by 10000, the same figure handlePurchaseKey
		// deducts; an entry of 3 costs 30000 coins.
		drawPanel(baseX - 3, baseY, RaceGame.costs[selectedIndex * 3 + 2] * 10000, 2);
		drawCoins(baseX + 66, baseY, 2);
		int leftIndex;
		if (exitDialogOpen)
		{
			leftIndex = 0;
		}
		else
		{
			// Left label frame 0 is shown for owned cars and frame 2 for cars still to buy.
			leftIndex = RaceGame.unlockedFlags[selectedIndex] ? 0 : 2;
		}
		drawSoftKeys(leftIndex, 1);
		if (exitDialogOpen)
		{
			exitDialogOpen = drawButtonText(RaceGame.unlockedFlags[selectedIndex] ? "已经拥有" : "余额不足", 69, 170, 102, 36, true, false, 16776960, 4);
		}
	}

	public static void drawSpriteRowBytes(int imageId, int x, int y, byte[] rowData, int layer)
	{
		SpriteRenderer.queueImageFrame(imageId, x, y, rowData, 36, (byte) 0, layer);
	}

	public static void drawNumberStack(int imageId, int number, int x, int y, byte[][] digitRows, int step, int remainingDigits, int layer)
	{
		// Draws the lowest digit at x, then recurses leftwards by that digit's width plus step,
		// while remainingDigits pads with leading zeros. Number 7 with 3 digits draws 7 and then 0
		// twice, giving 007. number must not be negative, because number % 10 indexes digitRows.
		drawSpriteRowBytes(imageId, x, y, digitRows[number % 10], layer);
		remainingDigits--;
		if (number / 10 > 0)
		{
			drawNumberStack(imageId, number / 10, x - digitRows[number % 10][2] - step, y, digitRows, step, remainingDigits, layer);
		}
		else if (remainingDigits > 0)
		{
			drawNumberStack(imageId, 0, x - digitRows[number % 10][2] - step, y, digitRows, step, remainingDigits, layer);
		}
	}

	public static void drawDigits(int x, int y, boolean alignRight, int number, int layer)
	{
		// Digits go right to left, 7 pixels apart, with digit d taken from source x (d + 1) * 7 of
		// image 51. For 305, this puts 5 at x, 0 at x - 7 and 3 at x - 14. Zero draws a single 0
		// glyph, and a negative number draws no digits. alignRight adds the glyph at source x 0
		// left of the number.
		int remaining;
		if (number != 0)
		{
			for (remaining = number; remaining > 0; remaining /= 10)
			{
				SpriteRenderer.queueImageRegion(51, x, y, (remaining % 10 + 1) * 7, 0, 7, 12, 36, (byte) 0, layer);
				x -= 7;
			}
		}
		else
		{
			SpriteRenderer.queueImageRegion(51, x, y, 7, 0, 7, 12, 36, (byte) 0, layer);
			x -= 7;
		}
		if (alignRight)
		{
			SpriteRenderer.queueImageRegion(51, x, y, 0, 0, 7, 12, 36, (byte) 0, layer);
		}
	}

	public static void drawSoftKeys(int leftIndex, int rightIndex)
	{
		// Labels are 54 by 25 rows of image 61, chosen by index, and a negative index hides that
		// side. The right label sits at x 186 so it ends at 240, and layer 100 keeps both above
		// the screen's panels.
		if (leftIndex >= 0)
		{
			SpriteRenderer.queueImageRegion(61, 0, 320, 0, leftIndex * 25, 54, 25, 36, (byte) 0, 100);
		}
		if (rightIndex >= 0)
		{
			SpriteRenderer.queueImageRegion(61, 186, 320, 0, rightIndex * 25, 54, 25, 36, (byte) 0, 100);
		}
	}

	public static void drawArrow(int x, int y, boolean isActive, byte direction, int layer)
	{
		// The active look comes from source x 0 and the idle one from x 12. direction is passed
		// through as the transform byte, so one image serves every arrow orientation.
		SpriteRenderer.queueImageRegion(36, x, y, isActive ? 0 : 12, 0, 12, 13, 36, direction, layer);
	}

	public void drawBackground()
	{
		int tileHeight = SpriteRenderer.getImage(1).getHeight();
		int tileWidth = SpriteRenderer.getImage(1).getWidth();
		// The loops include rows and cols themselves. With a 32 by 32 tile, rows is 11 and cols is
		// 8, giving 12 rows of 9 tiles that cover the screen with spare tiles past the right and
		// bottom edges; layer 0 keeps them under everything else.
		int rows = 320 / tileHeight + 1;
		int cols = 240 / tileWidth + 1;
		for (int row = 0; row <= rows; row++)
		{
			for (int col = 0; col <= cols; col++)
			{
				SpriteRenderer.queueImage(1, col * tileHeight, row * tileWidth, 20, (byte) 0, 0);
			}
		}
	}

	private byte getLastSaved()
	{
		return lastSaved;
	}

	private void setLastSaved(byte val)
	{
		lastSaved = val;
	}

	private void handleRaceMenuKey(int keyCode)
	{
		switch (keyCode)
		{
		case KEY_SOFT_LEFT:
		case KEY_FIRE:
		case KEY_5:
			// This only sets a flag; drawRaceMenu acts on it on the next paint.
			subMenuActive = true;
			break;
		case KEY_DOWN:
		case KEY_8:
			cursor++;
			cursor %= menuItems.length;
			break;
		case KEY_UP:
		case KEY_2:
			cursor--;
			// Adding the length before % wraps -1 to 3 instead of leaving a negative index.
			cursor = (cursor + menuItems.length) % menuItems.length;
			break;
		}
	}

	private void handleSettingsKey(int keyCode)
	{
		switch (keyCode)
		{
		case KEY_SOFT_LEFT:
		case KEY_FIRE:
		case KEY_5:
			// Confirm keeps the choice (0 or 6) as the sound setting, while the right soft key
			// discards it. Both reset selectedIndex because other screens reuse it.
			setLastSaved(selectedIndex);
			selectedIndex = 0;
			setState(lastState);
			break;
		case KEY_SOFT_RIGHT:
			selectedIndex = 0;
			setState(lastState);
			break;
		case KEY_RIGHT:
		case KEY_6:
			selectedIndex = 6;
			break;
		case KEY_LEFT:
		case KEY_4:
			selectedIndex = 0;
			break;
		}
	}

	private void handleMainMenuKey(int keyCode)
	{
		// Keys are ignored until the carousel spin has finished.
		if (spinOffset != 0)
		{
			return;
		}
		switch (keyCode)
		{
		case KEY_SOFT_LEFT:
		case KEY_FIRE:
		case KEY_5:
			// Item 0 goes straight to loading (mainChoice 0), 1 to character select (mainChoice
			// 1), 2 to about and 3 to help; 4 opens the quit dialog.
			switch (cursor)
			{
			case 0:
				mainChoice = 0;
				setState(STATE_LOADING);
				break;
			case 1:
				mainChoice = 1;
				setState(STATE_CHAR_SELECT);
				break;
			case 2:
				setState(STATE_ABOUT);
				break;
			case 4:
				exitDialogOpen = true;
				break;
			case 3:
				setState(STATE_HELP);
				break;
			}
			break;
		case KEY_RIGHT:
		case KEY_6:
			// Right steps the cursor back, wrapping from 0 to 4, and spins the carousel by -50
			// degrees; left does the opposite.
			cursor--;
			if (cursor < 0)
			{
				cursor = 4;
			}
			spinOffset -= 50;
			rightArrowPending = true;
			break;
		case KEY_LEFT:
		case KEY_4:
			cursor++;
			if (cursor > 4)
			{
				cursor = 0;
			}
			spinOffset += 50;
			leftArrowPending = true;
			break;
		}
	}

	private void handleLevelKey(int keyCode)
	{
		switch (keyCode)
		{
		case KEY_SOFT_LEFT:
		case KEY_FIRE:
		case KEY_5:
			// Confirm starts the race directly, without the loading screen and without storing
			// savedLevel.
			setState(STATE_RACE);
			break;
		case KEY_SOFT_RIGHT:
			setState(STATE_SLOTS);
			break;
		case KEY_UP:
		case KEY_2:
			// Up moves on only as far as RaceGame.unlockedLevel. Trying to go past it opens the
			// self-dismissing message drawn by drawStageSelect.
			cursor++;
			if (cursor > RaceGame.unlockedLevel)
			{
				cursor = RaceGame.unlockedLevel;
				exitDialogOpen = true;
			}
			break;
		case KEY_DOWN:
		case KEY_8:
			cursor--;
			if (cursor < 0)
			{
				cursor = 0;
			}
			break;
		}
	}

	private void handleStageKey(int keyCode)
	{
		switch (keyCode)
		{
		case KEY_SOFT_LEFT:
		case KEY_FIRE:
		case KEY_5:
			// The chosen stage is stored before setState resets cursor to 0.
			savedLevel = cursor;
			setState(STATE_LOADING);
			break;
		case KEY_SOFT_RIGHT:
			setState(STATE_CAR_SHOP);
			break;
		case KEY_UP:
		case KEY_2:
			cursor++;
			if (cursor > RaceGame.unlockedLevel)
			{
				cursor = RaceGame.unlockedLevel;
				exitDialogOpen = true;
			}
			break;
		case KEY_DOWN:
		case KEY_8:
			cursor--;
			if (cursor < 0)
			{
				cursor = 0;
			}
			break;
		}
	}

	private void handlePurchaseKey(int keyCode)
	{
		if (exitDialogOpen)
		{
			exitDialogOpen = false;
		}
		else
		{
			switch (keyCode)
			{
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_5:
			{
				// An owned car is selected, and play moves straight on to stage select.
				if (RaceGame.unlockedFlags[selectedIndex])
				{
					race.car = selectedIndex;
					setState(STATE_STAGE_SELECT);
					return;
				}
				// With too few coins, the message dialog opens and nothing is bought.
				if (RaceGame.coins - RaceGame.costs[selectedIndex * 3 + 2] * 10000 < 0)
				{
					exitDialogOpen = true;
					return;
				}
				// A purchase unlocks the car, deducts the price and selects it, then stays on this
				// screen, so a second confirm on the now-owned car moves on. A failed save is
				// ignored, which leaves the change in memory only.
				RaceGame.unlockedFlags[selectedIndex] = true;
				RaceGame.coins = RaceGame.coins - RaceGame.costs[selectedIndex * 3 + 2] * 10000;
				race.car = selectedIndex;
				try
				{
					RaceGame.saveGame();
				}
				catch (Exception ignored)
				{
				}
				break;
			}
			case KEY_SOFT_RIGHT:
				setState(STATE_CHAR_SELECT);
				break;
			case KEY_RIGHT:
			case KEY_6:
				selectedIndex++;
				// Four cars, wrapping from 3 to 0 and from 0 to 3.
				if (selectedIndex > 3)
				{
					selectedIndex = 0;
				}
				rightArrowPending = true;
				break;
			case KEY_LEFT:
			case KEY_4:
				selectedIndex--;
				if (selectedIndex < 0)
				{
					selectedIndex = 3;
				}
				leftArrowPending = true;
				break;
			}
		}
	}

	private void handleCharKey(int keyCode)
	{
		switch (keyCode)
		{
		case KEY_SOFT_LEFT:
		case KEY_FIRE:
		case KEY_5:
			setState(STATE_CAR_SHOP);
			// character is stored before selectedIndex is reset for the next screen, and the bio
			// starts again at its first page, since selectedIndex no longer names this character.
			race.character = selectedIndex;
			selectedIndex = 0;
			textCharIndex = 0;
			pageIndex = 0;
			break;
		case KEY_SOFT_RIGHT:
			setState(STATE_MAIN_MENU);
			break;
		case KEY_RIGHT:
		case KEY_6:
			selectedIndex++;
			// Six characters wrap around, and changing character restarts its bio at the first
			// page.
			if (selectedIndex > 5)
			{
				selectedIndex = 0;
			}
			rightArrowPending = true;
			textCharIndex = 0;
			pageIndex = 0;
			break;
		case KEY_LEFT:
		case KEY_4:
			selectedIndex--;
			if (selectedIndex < 0)
			{
				selectedIndex = 5;
			}
			leftArrowPending = true;
			textCharIndex = 0;
			pageIndex = 0;
			break;
		case KEY_DOWN:
		case KEY_8:
		{
			// Paging down needs another page to exist and the current page to be fully typed;
			// paging up below likewise needs the current page fully typed.
			int nextPageStart = (pageIndex + 1) * 18;
			if (nextPageStart < RaceGame.characterInfo[selectedIndex][1].length())
			{
				if (textCharIndex == Math.min(RaceGame.characterInfo[selectedIndex][1].length() - pageIndex * 18, 18))
				{
					pageIndex++;
					textCharIndex = 0;
				}
			}
			break;
		}
		case KEY_UP:
		case KEY_2:
			if (pageIndex > 0)
			{
				if (textCharIndex == Math.min(RaceGame.characterInfo[selectedIndex][1].length() - pageIndex * 18, 18))
				{
					pageIndex--;
					textCharIndex = 0;
				}
			}
			break;
		}
	}

	private void handleCarSelectKey(int keyCode)
	{
		switch (keyCode)
		{
		case KEY_SOFT_LEFT:
		case KEY_FIRE:
		case KEY_5:
			race.car = selectedIndex;
			setState(STATE_STAGE_SELECT);
			break;
		case KEY_SOFT_RIGHT:
			// Resets the bio typewriter so character select starts again from its first page.
			textCharIndex = 0;
			pageIndex = 0;
			setState(STATE_CHAR_SELECT);
			break;
		case KEY_RIGHT:
		case KEY_6:
			// Skips locked cars while wrapping over 0 to 3. At least one of unlockedFlags[0] to
			// unlockedFlags[3] must be true, or this loop does not end.
			do
			{
				selectedIndex++;
				if (selectedIndex > 3)
				{
					selectedIndex = 0;
				}
			}
			while (!RaceGame.unlockedFlags[selectedIndex]);
			rightArrowPending = true;
			break;
		case KEY_LEFT:
		case KEY_4:
			do
			{
				selectedIndex--;
				if (selectedIndex < 0)
				{
					selectedIndex = 3;
				}
			}
			while (!RaceGame.unlockedFlags[selectedIndex]);
			leftArrowPending = true;
			break;
		}
	}

	public void keyReleased(int keyCode)
	{
		// Any key release, in any state, clears the race's held-key input.
		race.resetInput();
	}

	private void drawSprites(Graphics g)
	{
		sortSprites();
		drawOrder = new int[10];
		for (int i = 0; i < SpriteRenderer.queueCount; i++)
		{
			// Items are drawn in sorted order, so higher layers end up on top.
			SpriteRenderer.drawQueuedItem(g, SpriteRenderer.drawOrder[i]);
		}
		// Emptying the queue means each frame must queue again everything it shows.
		SpriteRenderer.queueCount = 0;
	}

	// Insertion sort of the queued items by priority
	private void sortSprites()
	{
		for (int i = 1; i < SpriteRenderer.queueCount; i++)
		{
			// The strict less-than keeps items of equal priority in the order they were queued, so
			// within one layer a later queue call draws on top. Priorities 2, 0, 2 sort to 0, 2,
			// 2, with the two 2s in their original order.
			if (SpriteRenderer.priority[SpriteRenderer.drawOrder[i]] < SpriteRenderer.priority[SpriteRenderer.drawOrder[i - 1]])
			{
				int current = SpriteRenderer.drawOrder[i];
				int j = i - 1;
				do
				{
					SpriteRenderer.drawOrder[j + 1] = SpriteRenderer.drawOrder[j];
				}
				while (--j >= 0 && SpriteRenderer.priority[current] < SpriteRenderer.priority[SpriteRenderer.drawOrder[j]]);
				SpriteRenderer.drawOrder[j + 1] = current;
			}
		}
	}

	public void showNotify()
	{
		repaint();
	}

	public void hideNotify()
	{
		// A second hide while already interrupted must not overwrite previousState with the
		// interruption state itself.
		if (state != STATE_INTERRUPTED)
		{
			previousState = state;
			state = STATE_INTERRUPTED;
			nextState = STATE_INTERRUPTED;
		}
		repaint();
	}

	public static void drawPanelFrame(int x, int y, int width, int height, boolean highlight, int layer)
	{
		// The frame is four copies of one corner piece placed around (x, y) with transforms 0 to
		// 3. Widths over 160 or heights over 128 add stretched middle strips taken from source
		// offset 11. Width 176 gives halfWidth 88, a 16-pixel strip at x + 80, and halfWidth
		// raised to 96.
		int halfWidth = width >> 1;
		int halfHeight = height >> 1;
		if (halfWidth > 80)
		{
			// Shift binds looser than subtraction, so the strip width is (halfWidth - 80) * 2.
			SpriteRenderer.queueImageRegion(highlight ? 13 : 12, x + 80, y - (halfHeight > 64 ? halfHeight + (halfHeight - 64) : halfHeight), 11, 0, halfWidth - 80 << 1, halfHeight, 36, (byte) 0, layer);
			SpriteRenderer.queueImageRegion(highlight ? 13 : 12, x + 80, y, 11, 0, halfWidth - 80 << 1, halfHeight, 36, (byte) 2, layer);
			halfWidth += halfWidth - 80;
		}
		if (halfHeight > 64)
		{
			SpriteRenderer.queueImageRegion(highlight ? 13 : 12, x, y - 64, 0, 11, halfWidth, halfHeight - 64 << 1, 36, (byte) 0, layer);
			SpriteRenderer.queueImageRegion(highlight ? 13 : 12, x + halfWidth, y - 64, 0, 11, halfWidth, halfHeight - 64 << 1, 36, (byte) 1, layer);
			halfHeight += halfHeight - 64;
		}
		SpriteRenderer.queueImageRegion(highlight ? 13 : 12, x, y - halfHeight, 0, 0, halfWidth, halfHeight, 36, (byte) 0, layer);
		SpriteRenderer.queueImageRegion(highlight ? 13 : 12, x + halfWidth, y - halfHeight, 0, 0, halfWidth, halfHeight, 36, (byte) 1, layer);
		SpriteRenderer.queueImageRegion(highlight ? 13 : 12, x, y, 0, 0, halfWidth, halfHeight, 36, (byte) 2, layer);
		SpriteRenderer.queueImageRegion(highlight ? 13 : 12, x + halfWidth, y, 0, 0, halfWidth, halfHeight, 36, (byte) 3, layer);
	}

	public void drawWrappedText(String text, int startIndex, int totalLength, int x, int y, int color, int layer)
	{
		// Writes six characters per row, 21 pixels apart, recursing for the rest, so totalLength
		// 14 gives rows of 6, 6 and 2. startIndex + totalLength must not exceed the text length;
		// below 6, totalLength % 6 equals totalLength.
		if (totalLength < 6)
		{
			SpriteRenderer.queueText((byte) 4, text.substring(startIndex, startIndex + totalLength % 6), x, y, 33, color, layer);
		}
		else
		{
			SpriteRenderer.queueText((byte) 4, text.substring(startIndex, startIndex + 6), x, y, 33, color, layer);
			drawWrappedText(text, startIndex + 6, totalLength - 6, x, y + 21, color, layer);
		}
	}

	private void drawRaceMenu()
	{
		// Without a pending confirm, this draws the overlay menu: a highlight box moving 40 pixels
		// per item from y 98, and labels spaced 40 pixels apart from y 78.
		if (!subMenuActive)
		{
			SpriteRenderer.queueRectShape((byte) 1, 0, 0, 240, 320, true, 20, 0, 0);
			SpriteRenderer.queueRectShape((byte) 1, 70, 98 + cursor * 40, 100, 40, false, 17, 16777215, 2);
			for (int i = 0; i < menuItems.length; i++)
			{
				SpriteRenderer.queueText((byte) 4, menuItems[i], 120, 78 + i * 40 - baseFont.getHeight() / 2, 17, 16777215, 3);
			}
		}
		else
		{
			// A confirm takes effect here on the next paint, so that frame draws no menu; setState
			// then clears subMenuActive.
			switch (cursor)
			{
			case 0:
				setState(STATE_RACE);
				break;
			case 1:
				setState(STATE_HELP);
				break;
			case 2:
				setState(STATE_ABOUT);
				break;
			case 3:
				SpriteRenderer.releaseImagesExcept(new int[] {
					0
				});
				setState(STATE_MAIN_MENU);
				break;
			}
		}
	}
}
