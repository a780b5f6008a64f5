/*
 * Places a fixed track-side sprite beside the track line, projects it into the camera's view and
 * queues a frame sized to its distance. update computes screenX, screenY, scale and visible with
 * the same projection the racers use, but into the sprite's own fields. draw then picks a distance
 * stage from scale, advances its own animation counter and queues one rectangle from FRAMES
 * through SpriteRenderer. A hidden sprite returns at once from both methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A track-side sprite fixed at a track point, pushed sideways by lateral and drawn at one of
 * five distance stages.
 */
public class Spark {
	Image image;
	byte sheetRow = 0;
	byte sprite;
	int worldIndex;
	int lateral;
	int screenX;
	int screenY;
	int auxX;
	int auxY;
	int worldX;
	int worldY;
	int worldZ = 0;
	int height;
	int viewX, viewZ;
	int relHeight;
	int scale = 100;
	int fadeSize;
	int fadeAlpha;
	boolean visible;
	boolean hidden;
	int layer = 0;
	int stage;
	int frameTick;
	int frameCount = 1;

	public void update() {
		if (hidden)
			return;
		// Update position and project to screen.
		visible = false;
		// Only sprites 0 to 29 points ahead of the player, counting across the track's wrap point,
		// are projected; all others stay invisible.
		if (worldIndex - TrackRenderer.playerIndex >= 0
				&& worldIndex - TrackRenderer.playerIndex < 30
				|| worldIndex - TrackRenderer.playerIndex < 0
				&& worldIndex - TrackRenderer.playerIndex + TrackRenderer.points.length < 30) {
			{
				int angle = TrackRenderer.atan2Deg(
						(TrackRenderer.points[TrackRenderer
								.wrapIndex(worldIndex + 10)][1])
								- TrackRenderer.points[TrackRenderer
										.wrapIndex(worldIndex)][1],
						(TrackRenderer.points[TrackRenderer
								.wrapIndex(worldIndex + 10)][0])
								- TrackRenderer.points[TrackRenderer
										.wrapIndex(worldIndex)][0])
						+ 90;
				worldX = (TrackRenderer.points[worldIndex][0])
						+ ((lateral * TrackRenderer.sinDeg(angle)) >> 16);
				worldY = (TrackRenderer.points[worldIndex][1])
						+ ((lateral * TrackRenderer.cosDeg(angle)) >> 16);
				worldZ = -(TrackRenderer.points[worldIndex][2]);
				viewX = (((worldX - (TrackRenderer.camX))
						* TrackRenderer.cosHeading + ((TrackRenderer.camY - worldY) * TrackRenderer.sinHeading))) >> 16;

				// depth forward
				viewZ = (((worldY - (TrackRenderer.camY))
						* TrackRenderer.cosHeading + ((worldX - TrackRenderer.camX) * TrackRenderer.sinHeading))) >> 16;

				relHeight = worldZ - (TrackRenderer.camZ);

				{
					// Same projection as in Racer: with screenWidth 128, viewZ 20 gives scale 4000
					// * 128 / 60 / 128 = 66, which draw turns into stage 2.
					if (viewZ + 40 > 0) {
						scale = ((40 * 100 * TrackRenderer.screenWidth)
								/ (viewZ + 40) / 128);

						screenY = (70 - relHeight) * viewZ / (viewZ + 40);
						screenX = 40 * viewX / (viewZ + 40);
						screenY *= TrackRenderer.screenWidth;
						screenY /= 128;

						screenY = TrackRenderer.horizonY - screenY;
						screenX *= TrackRenderer.screenWidth;
						screenX /= 128;

						screenX += (TrackRenderer.halfWidth);

						screenY += (TrackRenderer.screenHeight - TrackRenderer.horizonY);
						screenY += TrackRenderer.cameraOffset;
						if (screenY > TrackRenderer.screenHeight
								- TrackRenderer.horizonY)
							visible = true;
					}

				}
			}
		}
	}

	/**
	 * params needs at least five entries: track index, lateral offset, sprite row in FRAMES,
	 * height above the ground, and 1 for hidden.
	 */
	public Spark(int[] params) {
		worldIndex = params[0];
		lateral = params[1];
		sprite = (byte) params[2];
		this.height = params[3];
		hidden = params[4] == 1 ? true : false;
	}

	// Per sprite: five source rectangles from near to far
	public static short[][][] FRAMES = {
			{ { 0, 0, 74, 94 }, { 74, 16, 61, 78 }, { 135, 33, 48, 61 },
					{ 184, 47, 37, 47 }, { 222, 61, 26, 33 } },
			{ { 0, 0, 46, 77 }, { 47, 13, 38, 64 }, { 87, 25, 31, 52 },
					{ 119, 37, 25, 40 }, { 145, 47, 18, 30 } },
			{ { 0, 0, 80, 89 }, { 80, 31, 50, 58 }, { 131, 46, 37, 43 },
					{ 168, 62, 23, 27 }, { 191, 78, 9, 11 } },
			{ { 0, 0, 30, 42 }, { 30, 12, 21, 30 }, { 51, 19, 16, 23 },
					{ 67, 23, 12, 19 }, { 79, 27, 10, 15 } },
			{ { 0, 0, 46, 23 }, { 47, 2, 35, 21 }, { 83, 6, 29, 17 },
					{ 113, 10, 22, 13 }, { 136, 14, 14, 9 } },
			{ { 0, 0, 41, 14 }, { 41, 0, 36, 11 }, { 77, 0, 32, 10 },
					{ 110, 0, 26, 9 }, { 137, 0, 22, 8 } },
			{ { 0, 0, 49, 82 }, { 49, 18, 35, 64 }, { 85, 39, 25, 43 },
					{ 111, 49, 18, 33 }, { 130, 60, 14, 22 } },

			{ { 55, 0, 26, 45 }, { 33, 8, 22, 37 }, { 17, 18, 16, 27 },
					{ 7, 27, 10, 18 }, { 0, 32, 7, 13 } },
			{ { 0, 0, 23, 36 }, { 23, 11, 17, 25 }, { 41, 18, 12, 18 },
					{ 53, 24, 8, 12 }, { 61, 29, 5, 7 } },
			{ { 0, 0, 18, 24 }, { 19, 6, 14, 18 }, { 34, 10, 12, 14 },
					{ 47, 16, 8, 8 }, { 56, 18, 6, 6 } },
			{ { 0, 0, 10, 14 }, { 11, 0, 12, 21 }, { 23, 0, 15, 27 },
					{ 38, 0, 17, 30 }, { 55, 0, 19, 34 }, { 74, 18, 15, 16 },
					{ 65, 34, 17, 21 }, { 46, 34, 18, 26 },

					{ 25, 30, 21, 28 }, { 0, 27, 25, 33 }, { 0, 61, 12, 14 },
					{ 13, 60, 14, 20 }, { 28, 58, 17, 25 }, { 46, 60, 19, 28 },
					{ 66, 56, 21, 31 } },
			{ { 0, 0, 25, 22 }, { 26, 3, 19, 19 }, { 46, 6, 16, 16 },
					{ 63, 9, 13, 13 }, { 77, 12, 10, 10 } },
			{ { 116, 0, 52, 36 }, { 70, 0, 46, 34 }, { 31, 6, 39, 27 },
					{ 0, 0, 31, 21 }, { 4, 21, 21, 15 } },
			{ { 59, 0, 19, 19 }, { 41, 2, 16, 16 }, { 26, 4, 13, 13 },
					{ 12, 4, 12, 12 }, { 0, 5, 10, 10 } },
			{ { 0, 0, 46, 14 }, { 46, 0, 38, 12 }, { 84, 0, 30, 9 },
					{ 114, 0, 22, 8 }, { 136, 0, 14, 6 } }
	};

	public void draw(Graphics g) {
		if (hidden)
			return;
		// frameTick is the sprite's own animation counter, looping from 0 to frameCount - 1.
		// Groups of five stages sit one after another in FRAMES, so frameCount 3, frameTick 2 and
		// stage 1 read entry 11.
		++frameTick;
		if (frameTick >= frameCount) {
			frameTick = 0;
		}
		// A scale of 100 or more is stage 0, and each 20 below that steps one stage smaller. A
		// scale of 0 or less leaves the previous stage in place.
		if (scale >= 100) {
			stage = 0;
		} else
			if (scale > 80)
				stage = 1;
			else if (scale > 60)
				stage = 2;
			else if (scale > 40)
				stage = 3;
			else if (scale > 0)
				stage = 4;

		// At scale 100 these are 15 and 16, and they shrink in step with scale: scale 50 gives 7
		// and 8.
		fadeSize = 15 * (scale) / 100;
		fadeAlpha = 16 * (scale) / 100;
		if (visible) {
			// A sprite ahead of the player gets a negative layer. When the player is near the end
			// and the sprite is just past the start, the raw difference is large, and subtracting
			// the track length gives the same kind of value: playerIndex 990 and worldIndex 5 on
			// 1000 points give 985, then -15.
			layer = TrackRenderer.playerIndex - worldIndex;
			if (layer > 12) {
				// Wrap across the start of the track
				layer -= TrackRenderer.points.length;
			}

			// Centres the frame on screenX using half its width and raises it by height scaled to
			// its size. Sprite 0 also rises 4 more units one frame in four, when
			// GameCanvas.frameTick % 4 is 3.
			SpriteRenderer
					.queueImageShortFrame(
							64+sprite,
							screenX
									- (FRAMES[sprite][stage
											+ frameTick * 5][2] / 2),
							screenY
									- (height + (sprite == 0&&GameCanvas.frameTick%4 > 2 ? 4 : 0))
									* scale / 100,

							FRAMES[sprite][stage + frameTick * 5],
							36,
							(byte) (0),
							layer
			);
		}
	}

}
