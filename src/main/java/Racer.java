/*
 * Projects one opponent from its track position into screen space and queues its sprites each
 * frame. updatePhysics runs the state timer, places the racer beside the track line, rotates it
 * into the camera's view and sets screenX, screenY, scale and visible. draw then uses those values
 * to pick rows from the static frame tables and queue body, wheel, head, shadow and dust sprites
 * through SpriteRenderer. draw reads the fields that updatePhysics sets, so without an
 * updatePhysics call first it uses the previous frame's projection. The projection scratch values
 * viewX, viewZ and relHeight are static, so all racers share them and each call overwrites them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One opponent, placed at a track point index and pushed sideways from the track line by lateral.
 */
public class Racer {

	/**
	 * Upper limit for gauge when steering refills it in draw; gauge starts at this same value.
	 */
	byte health = 98;

	boolean visible;

	byte score = 0;
	/**
	 * Halved on every draw call, so a value of 8 falls to 4, 2, 1 and then 0 over four calls.
	 */
	byte flashTicks = 0;
	/**
	 * 0 is the normal drawing state. updateState returns states 1 and 2 to 0 once stateTicks runs
	 * out. While stateTicks is positive, draw shows a separate sprite for any non-zero state.
	 */
	byte state = 0;
	byte stateTicks = 0;
	byte gauge = health;

	byte speed, variant, animSet, topSpeed;
	byte spare1, spare2;
	/**
	 * Set from the sign of steerStep and passed as the 1 or 0 flag to every sprite and effect
	 * queued in draw.
	 */
	boolean leftSide = false;
	int kind, drawLayer = 0, frameRow = 0, lookRow = 0, tiltLevel = 0,
			animFrame, worldX, worldY, worldZ, mode,
			steerStep;
	int screenX, screenY,
			scale // Size on screen
			, shadowOffset = 0, cooldown = 0, lateral, lastIndex = 0,
			laps = 0, stance = 1, waitTicks = 0, spareValue, heading, rank;

	/**
	 * The state check runs before the decrement, so setState(1, 2) keeps state 1 for two calls
	 * (stateTicks goes 2 to 1, then 1 to 0) and clears it on the third.
	 */
	public void updateState() {
		// States 1 and 2 fall back to 0 once their timer has run out.
		switch (state) {
		case 1:
			if (stateTicks == 0) {
				state = 0;
			}
			break;
		case 2:
			if (stateTicks == 0) {
				state = 0;
			}
			break;
		}
		if (stateTicks <= 0) {
			stateTicks = 0;
		} else {
			stateTicks--;
		}
	}

	/**
	 * Both values are cast to byte, so a parm above 127 wraps to a negative number, which the next
	 * updateState clamps to 0.
	 */
	public void setState(int value, int parm) {
		state = (byte) value;
		stateTicks = (byte) parm;
	}

	/**
	 * ap selects the bodyFrames set, and variant selects the wheelFrames set and whether heads are
	 * drawn; both are narrowed to byte.
	 */
	public Racer(int pos, int s, int ap, int knd, int variant) {
		trackPos = pos;
		lateral = s;
		animSet = (byte) (ap);
		this.variant = (byte) variant;
		kind = knd;
	}

	int trackPos; // Index in track

	/**
	 * Only racers 0 to 29 points ahead of the player are projected. The second half of the test
	 * catches a racer whose raw index is below playerIndex but which is really ahead across the
	 * track's wrap point: trackPos 5 with playerIndex 990 on a 1000-point track gives -985 + 1000
	 * = 15.
	 */
	public void updatePhysics() {
		updateState();
		visible = false;
		if (trackPos - TrackRenderer.playerIndex >= 0
				&& trackPos - TrackRenderer.playerIndex < 30
				|| trackPos - TrackRenderer.playerIndex < 0
				&& trackPos - TrackRenderer.playerIndex + TrackRenderer.points.length < 30) {

			// Racers just past the start line are layered as one lap ahead
			// while the player is near the end of the track.
			drawLayer = trackPos < 30
					&& TrackRenderer.playerIndex > TrackRenderer.points.length - 30 ? trackPos
					+ TrackRenderer.points.length
					: trackPos;
			// The heading from this point to the point 10 ahead, turned by 90 degrees, is the
			// sideways direction. lateral times its sine and cosine, shifted right by 16, gives
			// the offset from the track line, so sinDeg and cosDeg are treated as fixed-point
			// values with 16 fraction bits.
			int angle = TrackRenderer.atan2Deg(
					(TrackRenderer.points[TrackRenderer
							.wrapIndex(trackPos + 10)][1])
							- TrackRenderer.points[TrackRenderer
									.wrapIndex(trackPos)][1],
					(TrackRenderer.points[TrackRenderer
							.wrapIndex(trackPos + 10)][0])
							- TrackRenderer.points[TrackRenderer
									.wrapIndex(trackPos)][0])
					+ 90;

			worldX = (TrackRenderer.points[trackPos][0])
					+ ((lateral * TrackRenderer.sinDeg(angle)) >> 16);
			worldY = (TrackRenderer.points[trackPos][1])
					+ ((lateral * TrackRenderer.cosDeg(angle)) >> 16);
			// Track heights are stored with the opposite sign to worldZ.
			worldZ = -(TrackRenderer.points[trackPos][2]);

			// Rotates the offset from the camera by the camera heading: viewX is the sideways
			// distance and viewZ the depth.
			viewX = (((worldX - (TrackRenderer.camX))
					* TrackRenderer.cosHeading + ((TrackRenderer.camY - worldY) * TrackRenderer.sinHeading))) >> 16;
			// depth forward
			viewZ = (((worldY - (TrackRenderer.camY))
					* TrackRenderer.cosHeading + ((worldX - TrackRenderer.camX) * TrackRenderer.sinHeading))) >> 16;
			relHeight = worldZ - (TrackRenderer.camZ);

			{
				// Guards the divisions below; a racer at viewZ -40 or less stays invisible.
				if (viewZ + 40 > 0) {
					// With screenWidth 128, viewZ 0 gives 4000 * 128 / 40 / 128 = 100 and viewZ 40
					// gives 50. scale is therefore a percentage of full size that halves as depth
					// grows by 40.
					scale = ((40 * 100 * TrackRenderer.screenWidth)
							/ (viewZ + 40) / 128);

					// Multiplying before dividing keeps integer precision. For relHeight 0 and
					// viewZ 40 this gives 70 * 40 / 80 = 35, which is then scaled by screenWidth /
					// 128.
					screenY = (70 - relHeight) * viewZ / (viewZ + 40);
					screenX = 40 * viewX / (viewZ + 40);
					screenY *= TrackRenderer.screenWidth;
					screenY /= 128;

					// horizonY is subtracted here and added back below, so screenY ends as
					// screenHeight + cameraOffset minus the projected drop.
					screenY = TrackRenderer.horizonY - screenY;

					screenX *= TrackRenderer.screenWidth;
					screenX /= 128;

					screenX += (TrackRenderer.halfWidth);

					screenY += (TrackRenderer.screenHeight
							- TrackRenderer.horizonY);
					screenY += TrackRenderer.cameraOffset;
					// Because horizonY cancels out, the racer is visible only when the projected
					// drop is less than horizonY + cameraOffset.
					if (screenY > TrackRenderer.screenHeight
							- TrackRenderer.horizonY)
						visible = true;
				}
			}
		}
	}

	/**
	 * Scratch results shared by every racer. Each updatePhysics or draw call overwrites them, so
	 * they hold only the last racer's values.
	 */
	static int viewX, viewZ, relHeight, frameW, frameH;

	/**
	 * Runs timers even when the racer is not visible. flashTicks halves every call, and laps rises
	 * once per 100-call wait while trackPos is below 10.
	 */
	public void draw(Graphics g) {
		if (flashTicks != 0)
			flashTicks /= 2;
		// Lap increments are 101 calls apart: 100 calls count waitTicks down, and the next call
		// with trackPos below 10 adds the lap.
		if (waitTicks > 0) {
			waitTicks--;
		} else if (trackPos < 10) {
			laps++;
			waitTicks = 100;
		}
		// Keeps a non-negative animSet within the four bodyFrames sets.
		animSet %= 4;
		if (visible) {

			// Far racers get a fixed smaller frameRow and lookRow per scale band. For scale 100
			// and up, lookRow is 0 three frames in five and 8 otherwise. The steering switch below
			// then sets frameRow and replaces this lookRow whenever steerStep lies between -3 and
			// 3.
			if (scale >= 100)
				lookRow = GameCanvas.frameTick % 5 > 1 ? 0 : 8;
			else if (scale > 75) {
				frameRow = 10;
				lookRow = 5;
				tiltLevel = 1;
			} else if (scale > 50) {
				frameRow = 11;
				lookRow = 6;
				tiltLevel = 2;
			} else if (scale > 25) {
				frameRow = 12;
				lookRow = 7;
				tiltLevel = 3;
			} else {
				frameRow = 13;
				lookRow = 8;
				tiltLevel = 4;
			}

			if (scale >= 100) {

				// Mode 0 eases steerStep back toward 0 by one per frame. Modes 1 and 2 push it
				// toward -3 and 3 and refill gauge every fifth frame, capped at health.
				switch (mode) {
				case 0:
					// Auto-decay toward straight ahead.
					if (steerStep != 0) {
						steerStep += (steerStep > 0 ? -1 : 1);
					}
					break;
				case 1:
					if (--steerStep < -3)
						steerStep = -3;

					if (GameCanvas.frameTick % 5 == 0
							&& ++gauge > health)
						gauge = health;
					break;
				case 2:
					if (++steerStep > 3)
						steerStep = 3;

					if (GameCanvas.frameTick % 5 == 0
							&& ++gauge > health)
						gauge = health;
					break;
				}

				leftSide = (steerStep < 0);

				// A side effect is spawned every fourth frame when the absolute steerStep is at
				// least 2, speed is above 0 and shadowOffset is 0. It is shifted 50 px left when
				// leftSide is set.
				if (GameCanvas.frameTick % 4 == 0
						&& (steerStep > 1 || steerStep < -1) && speed > 0
						&& shadowOffset == 0) {
					RaceGame
							.addEffectWithSize(
									screenX + ((leftSide) ? -50 : 0), screenY + 10, 2 , leftSide ?1:0,
									0, RaceGame.activeLayer,
									4990 - trackPos);
				}

				// The steering magnitude picks the row, and leftSide mirrors it. Rows 0 to 2 cycle
				// with the frame counter when steerStep is 0.
				switch (Math.abs(steerStep)) {
				case 0:
					frameRow = GameCanvas.frameTick % 3;
					lookRow = 0;
					break;
				case 1:
					frameRow = 6;
					lookRow = 1;
					break;
				case 2:
					frameRow = 7;
					lookRow = 2;
					break;
				case 3:
					frameRow = 8;
					lookRow = 3;
				}
			}

			// Half the body frame's width and its full height, kept in the shared static fields.
			frameW = (bodyFrames[animSet][frameRow][2]) / 2;
			frameH = (bodyFrames[animSet][frameRow][3]);
			// In the normal state the heads, wheels and body are queued. Rows below 3 are the
			// straight-ahead rows, the only ones that get heads, and only for variant 0.
			if (state == 0) {
				if (variant == 0) {
					if (frameRow < 3) {
						// (frameTick % 4) / 2 * 2 is 0 for frames 0 and 1 and 2 for frames 2 and
						// 3. So every two frames the two heads switch between headFrames 0 and 1
						// at offsets -17 and 9 and headFrames 2 and 3 at offsets -12 and 10.
						SpriteRenderer
								.queueImageFrame(
										25,
										screenX
												+ offsets[(GameCanvas.frameTick % 4) / 2 * 2],
										screenY
												- 14
												- bodyFrames[animSet][frameRow][3]
												- shadowOffset,
										headFrames[(GameCanvas.frameTick % 4) / 2 * 2],
										20, (byte) 0, 312);
						SpriteRenderer
								.queueImageFrame(
										25,
										screenX
												+ offsets[(GameCanvas.frameTick % 4) / 2 * 2 + 1],
										screenY
												- 14
												- bodyFrames[animSet][frameRow][3]
												- shadowOffset,
										headFrames[(GameCanvas.frameTick % 4) / 2 * 2 + 1],
										20, (byte) 0, 312);
					}
				}
				// The wheels are lifted by shadowOffset together with the body, while image 21
				// queued below stays at screenY.
				SpriteRenderer
						.queueImageFrame(
								81 + variant,
								screenX,
								screenY
										- bodyFrames[animSet][frameRow][3]
										+ 7 - shadowOffset,
								wheelFrames[variant][lookRow],
								33,
								leftSide ? (byte) 1 : (byte) 0,
								5001 - drawLayer);

				SpriteRenderer
						.queueImageFrame(
								15 + animSet,
								screenX,
								screenY
										- shadowOffset,
								bodyFrames[animSet][frameRow],
								33,
								leftSide ? (byte) 1 : (byte) 0,
								5001 - drawLayer);

				// When the racer is lifted, image 21 is queued at ground level and the dust frames
				// cycle with frameTick % 4. The dust sits 10 pixels higher when frameRow is above
				// 3, and its layer value is one below the body's.
				if (shadowOffset > 0) {
					SpriteRenderer
							.queueImage(21, screenX, screenY,
									33,
									leftSide ? (byte) 1 : (byte) 0,
									5001 - drawLayer);
					SpriteRenderer.queueImageFrame(
							27,
							screenX,
							screenY - shadowOffset
									- (frameRow > 3 ? 10 : 0),
							dustFrames[GameCanvas.frameTick % 4],
							17, (byte) 0, 5000 - drawLayer);
				}

			} else if (stateTicks > 0) {
				// Any non-zero state draws image 26 in place of the racer while stateTicks is
				// positive, with an effect spawned every third frame. With stateTicks at 0,
				// nothing is queued.
				SpriteRenderer
						.queueImage(26, screenX - 20, screenY - 34,
								20,
								leftSide ? (byte) 1 : (byte) 0,
								5001 - drawLayer);
				if (GameCanvas.frameTick % 3 == 0) {
					RaceGame
							.addEffectWithSize(screenX - 20, screenY, 3 , leftSide?1:0 ,
									0, RaceGame.activeLayer,
									5003 - drawLayer);
				}
			}
		}

	}

	static short[][] frameTable = {
			{ 0, 0, 49, 7 }, { 50, 0, 38, 6 }, { 89, 0, 28, 6 },
			{ 118, 1, 23, 5 }, { 142, 2, 17, 4 }, };

	/**
	 * Four sets of 15 body rectangles; draw reads index 2 as width and 3 as height. Rows 0 to 2
	 * cycle when driving straight, 6 to 8 follow the steering and 10 to 13 are the far distance
	 * bands.
	 */
	static byte[][][] bodyFrames = {
			{
			{ 0, 0, 49, 23 }, { 49, 0, 49, 24 }, { 99, 1, 49, 22 },
					{ 0, 23, 49, 22 }, { 49, 24, 49, 31 }, { 99, 23, 49, 28 },
					{ 0, 45, 47, 24 }, { 52, 55, 49, 26 }, { 101, 51, 47, 30 },
					{ 0, 70, 52, 29 }, { 53, 81, 49, 22 }, { 105, 82, 38, 18 },
					{ 0, 100, 28, 14 }, { 29, 101, 23, 12 }, { 53, 103, 17, 9 },
			}, { { 0, 0, 49, 23 }, { 49, 0, 49, 23 }, { 99, 1, 49, 22 },
					{ 0, 23, 49, 22 }, { 49, 23, 49, 30 }, { 99, 23, 49, 28 },
					{ 0, 45, 47, 24 }, { 52, 53, 49, 26 }, { 101, 52, 47, 29 },
					{ 0, 69, 52, 30 }, { 53, 80, 49, 22 }, { 105, 82, 38, 18 },
					{ 0, 100, 28, 14 }, { 29, 102, 23, 11 }, { 53, 104, 17, 8 },
			}, { { 0, 1, 49, 22 }, { 49, 0, 49, 23 }, { 99, 2, 49, 21 },
					{ 0, 23, 49, 22 }, { 49, 23, 49, 31 }, { 99, 23, 49, 28 },
					{ 0, 46, 47, 23 }, { 52, 54, 49, 25 }, { 101, 51, 47, 30 },
					{ 0, 69, 52, 30 }, { 53, 79, 49, 22 }, { 105, 83, 38, 17 },
					{ 0, 101, 28, 13 }, { 29, 102, 23, 11 }, { 53, 103, 17, 9 },
			}, { { 0, 0, 49, 23 }, { 49, 0, 49, 24 }, { 99, 1, 49, 22 },
					{ 0, 23, 49, 22 }, { 49, 24, 49, 31 }, { 99, 24, 49, 27 },
					{ 0, 45, 47, 24 }, { 52, 55, 49, 26 }, { 101, 52, 47, 29 },
					{ 0, 71, 52, 28 }, { 53, 81, 49, 22 }, { 105, 82, 38, 18 },
					{ 0, 101, 28, 13 }, { 29, 102, 23, 11 }, { 53, 104, 17, 8 } },

	};
	/**
	 * Six sets, one per variant, of nine rectangles indexed by lookRow.
	 */
	static byte[][][] wheelFrames = {
			{
			{ 0, 0, 20, 28 }, { 20, 0, 32, 28 }, { 52, 0, 31, 28 },
					{ 83, 0, 31, 28 }, { 0, 28, 30, 28 }, { 30, 28, 29, 24 },
					{ 59, 28, 20, 20 }, { 79, 41, 15, 15 }, { 79, 28, 14, 13 },
			}, { { 0, 0, 26, 30 }, { 26, 0, 24, 30 }, { 50, 2, 26, 28 },
					{ 76, 2, 24, 29 }, { 0, 30, 24, 28 }, { 24, 32, 21, 26 },
					{ 45, 37, 17, 21 }, { 62, 41, 14, 17 }, { 76, 45, 11, 13 },
			}, { { 0, 0, 25, 25 }, { 25, 0, 25, 25 }, { 50, 0, 25, 25 },
					{ 75, 0, 25, 25 }, { 0, 25, 25, 25 }, { 25, 27, 23, 23 },
					{ 48, 31, 18, 19 }, { 66, 34, 16, 16 }, { 82, 38, 12, 12 },
			}, { { 0, 0, 24, 27 }, { 24, 0, 24, 27 }, { 48, 0, 24, 27 },
					{ 72, 0, 24, 27 }, { 0, 27, 24, 27 }, { 24, 27, 20, 23 },
					{ 44, 33, 16, 17 }, { 60, 27, 12, 13 }, { 62, 40, 8, 10 },
			}, { { 0, 0, 25, 28 }, { 25, 0, 21, 28 }, { 46, 0, 21, 28 },
					{ 67, 0, 24, 28 }, { 0, 28, 28, 28 }, { 28, 31, 21, 25 },
					{ 49, 35, 19, 21 }, { 68, 38, 15, 18 }, { 83, 42, 11, 14 },
			}, { { 0, 0, 26, 29 }, { 26, 0, 24, 29 }, { 50, 0, 24, 29 },
					{ 74, 0, 25, 29 }, { 0, 29, 24, 28 }, { 24, 32, 22, 25 },
					{ 46, 36, 19, 21 }, { 65, 39, 15, 18 }, { 80, 43, 12, 14 },
			} };
	/**
	 * Used in pairs chosen every two frames, each paired with the entry of offsets at the same
	 * index as its x shift.
	 */
	static byte[][] headFrames = { { 0, 0, 7, 13 }, { 7, 0, 5, 14 },
			{ 12, 0, 5, 14 }, { 17, 0, 6, 13 }, };
	static byte[] offsets = { -17, 9, -12, 10, };
	/**
	 * Cycled by GameCanvas.frameTick % 4 under a lifted racer.
	 */
	static byte[][] dustFrames = { { 0, 0, 56, 14 }, { 57, 0, 56, 14 },
			{ 0, 15, 52, 13 }, { 54, 15, 52, 13 } };
}
