import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the road for one frame by queuing shapes with SpriteRenderer. Camera, heading and screen
 * size are static, so TrackMarker reads the values the last drawTrack call left.
 */
public final class TrackRenderer {

    public void clearPoints()
    {
       points=null;
    }
    // Screen dimensions
    static int screenWidth;
    static int screenHeight;

    // Color palettes per track level (4 colors each)
    static int[][] predefinedColors = {
        {0x705D82, 0x5A476B, 0x423052, 0x302040},
        {0xFFFFA8, 0xFFFF94, 0xFFFF80, 0xFFF26C},
        {0xFFA784, 0xFF9370, 0xEC7F5C, 0xD86B48},
        {0xBC9BFF, 0xA887FF, 0x9473FF, 0x805FF7},
        {0x705D82, 0x5A476B, 0x423052, 0x302040},
        {0xFFFFA8, 0xFFFF94, 0xFFFF80, 0xFFF26C},
        {0xFFA784, 0xFF9370, 0xEC7F5C, 0xD86B48},
        {0xBC9BFF, 0xA887FF, 0x9473FF, 0x805FF7}
    };

    // Track data: array of {x, y, z} waypoint coordinates
    public static short[][] points;

    byte lodLevel;

    short viewX;
    short viewY;

    Image cachedImage;
    Image spareImage;

    // Player's current track segment index
    public static int playerIndex=0;

    // Topmost screen row reached by the road so far in the current frame
    public static int clipY =0;

    // Steering offset: -120 to +120
    public static int steerOffset=0;
    public static int tiltOffset=0;
    // Vertical screen offset added to the projected road rows
    public static int cameraOffset=0;

    // 3D projection camera position (driver's eye)
    public static int camX, camY, camZ;

    // Steering offset limit
    public static final int MAX_STEER_OFFSET = 120;

    // Field of view and distance settings for 3D-to-2D projection
    public static final int NEAR_PLANE = 40;      // Distance to projection plane
    public static final int CAMERA_HEIGHT = 70;   // Vertical offset above track surface

    // Reference screen width that projected coordinates are scaled from
    public static final int SCALE_BASE = 128;
    // Horizon row on the reference screen width
    public static final int FOCAL_BASE = 64;

    // Road geometry constants
    public static final int LOOK_AHEAD = 30;      // Track segments to render ahead

    // ===================== CAMERA & PROJECTION =====================
public static int halfWidth = screenWidth >> 1;    // Horizontal center of screen
public static int viewWidth = screenWidth;         // Total screen width for 2D
/**
 * Evaluated at class load while screenWidth is still 0, so the constructor recomputes this and
 * halfWidth from the real width.
 */
public static int horizonY = FOCAL_BASE * screenWidth / SCALE_BASE;        // Y position of the horizon line (vanishing point)
public static int cosHeading;   // cos(heading)
public static int sinHeading;   // sin(heading)
public static int heading = 0;      // Current camera yaw angle (degrees)
public static int targetHeading = 0; // Heading requested by the steering input

// ===================== OBJECT TRANSFORM =====================
public static int projX=0;      // World X of the projected road point
public static int projY=0;      // World Y of the projected road point
public static int relX;       // Object X in camera-relative space (after rotation)
public static int depth;      // Distance from camera plane (Z axis)
public static int projHeight=0;   // World height of the projected road point
public static int heightDiff;    // Vertical offset from camera to object
public static int scale=0;         // Perspective scale factor
// ===================== ROAD / SEGMENTS =====================
public static int barLength;    // Projected road width at current segment
public static int prevBarLength; // Projected road width at the previously drawn segment
public static int segLength;    // Screen height of the current road strip
public static int screenX;      // Projected X screen coordinate
public static int screenY;      // Projected Y screen coordinate
public static int relIndex;     // Index of current object relative to player
public static int prevScale;
static int lastAngle;
public static boolean crossed;   // Whether the current point raised the clip line

    // Screen position of the previously drawn road point
    public static int startX=0, startY=0;

    // Current map index
    public static byte mapIndex = 0;

    /**
     * Sizes are static and shared by every instance. Example: width 240 gives halfWidth 120 and
     * horizonY 64*240/128 = 120.
     */
    public TrackRenderer(int width, int height) {
        screenWidth = width;
        screenHeight = height;
         halfWidth = ((screenWidth) >> 1);
         horizonY = ((FOCAL_BASE) * (screenWidth) / SCALE_BASE);
    }


    // Wrap index around track (loop back to 0 if beyond end)
    public static int wrapIndex(int i) {
        // Ensure non-negative index
        while (i < 0) {
            // Java's % keeps the sign of the dividend, so negatives are lifted first. With 100
            // points, -3 becomes 97 and 105 becomes 5. Points must be loaded and non-empty.
            i += points.length;
        }
        return i % points.length;
    }

    // Update camera heading based on steering input and steering offset
    void updateHeading(int newHeading) {
        // Move speed one step toward topSpeed
        if (GameCanvas.instance.race.player.speed < GameCanvas.instance.race.player.topSpeed) {
            // Speed rises toward topSpeed only on ticks where stateTicks is 0, but falls toward it on
            // every call.
            if (GameCanvas.instance.race.player.stateTicks == 0) {
                GameCanvas.instance.race.player.speed++;
            }
        } else if (GameCanvas.instance.race.player.speed > GameCanvas.instance.race.player.topSpeed) {
            GameCanvas.instance.race.player.speed--;
        }

        // Apply steering input
        if (RaceGame.steerLeft && GameCanvas.instance.race.player.state==0) {
            // Adding 360 before subtracting keeps the heading non-negative, so % stays in 0..359.
            newHeading = (newHeading + 360 - 5) % 360;
        }
        if (RaceGame.steerRight && GameCanvas.instance.race.player.state==0) {
            newHeading += 5;
            newHeading %= 360;
        }

        // Limit the turn to 60 degrees either way and shift the steering offset by it
        int diff = (newHeading - heading + 360) % 360;

        // A diff above 180 is a turn the other way. Below 300 it is clamped to 300, which limits
        // the turn to 60 degrees.
        if (diff > 180) {
            if (diff < 300) {
                newHeading = (heading + 300) % 360;
                diff = 300;
            }
            // Moves at most 60/5 = 12 units per call. A 5-degree turn (diff 355) moves it by 1.
            steerOffset += (360 - diff) / 5;
            // At the limit the turn is cancelled and the speed is halved.
            if (steerOffset > 120) {
                steerOffset = 120;
                newHeading = heading;
                GameCanvas.instance.race.player.speed/=2;
            }
        } else {
            // Same 60-degree limit for the other direction, with the steering offset moved the
            // opposite way.
            if (diff > 60) {
                    newHeading = (heading + 60) % 360;
                    diff = 60;
                }
            steerOffset -= diff / 5;
            if (steerOffset < -120) {
                steerOffset = -120;
                newHeading = heading;
                GameCanvas.instance.race.player.speed/=2;
            }
        }

        // Only stored here. drawTrack recomputes heading from the track itself.
        targetHeading = newHeading;
    }

    // Draw the track with 3D perspective projection
    void drawTrack(Graphics g) {
        // Advance to the first track point at least 'speed' units away (only when not in countdown)
        if (RaceGame.countdown == 0) {
            // Moves the player forward to the first point whose squared distance from the current
            // point is at least speed squared. Speed 30 needs a distance of 30 or more, i.e. 900
            // squared. A speed of 0 leaves the index unchanged.
            int searchIndex = playerIndex;
            while (((points[playerIndex][1] - points[searchIndex][1]) * (points[playerIndex][1] - points[searchIndex][1])
            + (points[playerIndex][0] - points[searchIndex][0]) * (points[playerIndex][0] - points[searchIndex][0])
            + (points[playerIndex][2] - points[searchIndex][2]) * (points[playerIndex][2] - points[searchIndex][2])
            ) < (GameCanvas.instance.race.player.speed * GameCanvas.instance.race.player.speed)) {
                ++searchIndex;
                searchIndex = wrapIndex(searchIndex);
            }
            playerIndex = searchIndex;
        }

        // Calculate current view direction
        heading = atan2Deg(points[wrapIndex(playerIndex + 10)][1] - points[playerIndex][1],
                                  points[wrapIndex(playerIndex + 10)][0] - points[playerIndex][0]);
        // Heading follows the track from the player's point toward the point 10 segments ahead.
        cosHeading = cosDeg(heading);
        sinHeading = sinDeg(heading);

        // Position camera at player location with steering offset
        camX = points[playerIndex][0] - (steerOffset * sinDeg(heading + 90) >> 16);
        // The camera sits steerOffset units sideways of the track point. The >>16 drops the 16.16
        // fraction, so an offset of 120 at sin 65536 shifts by exactly 120.
        camY = points[playerIndex][1] - (steerOffset * cosDeg(heading + 90) >> 16);
        camZ = -points[playerIndex][2];

        // Start the clip line at the bottom of the screen
        clipY = screenHeight;


        // Render track segments from player position forward
        int segment = playerIndex;
        // Steps of 1, 2 and then 3 segments give about 19 projected points over 30 segments.
        // relIndex is negative ahead of the player and serves as the draw layer.
        while (segment < playerIndex + LOOK_AHEAD) {
            int idx = wrapIndex(segment);

            // Calculate distance from player to this point
            relIndex = playerIndex - segment;

            // Project point to 3D then to 2D screen
            projX = points[idx][0] - (120 * sinDeg(heading + 90) >> 16);
            // Each point is moved 120 units sideways, onto one road edge. The bar drawn from there
            // is 240 units wide, so the road spans ±120 around the track point, the same range as
            // the steering offset.
            projY = points[idx][1] - (120 * cosDeg(heading + 90) >> 16);
            projHeight = -points[idx][2];

            // Rotate to camera space
            relX = ((camY - projY) * sinHeading + (projX - camX) * cosHeading) >> 16;
            // Rotates into camera space: depth runs along the heading and relX across it. >>16
            // removes the 16.16 scale of the sin and cos values.
            depth = ((projY - camY) * cosHeading + (projX - camX) * sinHeading) >> 16;
            heightDiff = projHeight - camZ;

            // Perspective projection (only if in front of camera)
            if (depth + NEAR_PLANE > 0) {
                // Scale factor for distance
                scale = (4000 * screenWidth / (NEAR_PLANE + depth)) / SCALE_BASE;

                // Project 3D to 2D screen coordinates
                screenY = depth * (CAMERA_HEIGHT - heightDiff) / (NEAR_PLANE + depth);
                // The depth check above prevents division by zero and drops points behind the eye.
                // Example at width 240, depth 40, heightDiff 0, relX 0: scale = 960000/80/128 =
                // 93, screenY = 35, scaled to 65, giving 120 - 65 = 55, and screenX = 120.
                screenX = relX * NEAR_PLANE / (NEAR_PLANE + depth);

                // Scale to screen resolution
                screenY = screenY * screenWidth / SCALE_BASE;
                // Projection measures rows upward from the horizon, while screen rows count
                // downward.
                screenY = horizonY - screenY;

                screenX = screenX * screenWidth / SCALE_BASE;
                screenX += halfWidth;
                crossed = false;
                // Check if point is within visible screen bounds
                if (screenX > -240 && screenX < screenWidth && screenY > 0 && screenY < horizonY + 10) {
                    // A startY of 0 means there is no previous point yet, so this point seeds the
                    // start of the strip.
                    if (startY == 0) {
                        startY = screenY + screenHeight - horizonY;
                        startX = screenX;
                    }
                    // Moves the reference horizon so the road's bottom meets the screen's bottom.
                    screenY += screenHeight - horizonY;
                    screenY += cameraOffset;
                    // Keep the point only if it rises above the current clip line
                    if (screenY < clipY) {
                        // The clip line only moves upward. A point hidden behind a nearer crest
                        // does not raise it and is not drawn.
                        clipY = screenY;
                        crossed = true;
                    }
                }
            }

            // Random jitter on the color band thresholds. A speed of 0 forces it to 0, which keeps
            // the bands steady.
            int shoulder = RaceGame.randomInt(10);

            if (GameCanvas.instance.race.player.speed == 0) {
                shoulder = 0;
            }
            // Pick the color band from the height of the clip line
            int x;

            // The palette column is chosen by how high the clip line is: 35, 50 and 65 rows above
            // the bottom. savedLevel must index a row of predefinedColors.
            if (clipY > screenHeight - (35 + shoulder) + cameraOffset) {
                x = 0;  // Nearest to camera
            } else if (clipY > screenHeight - (50 + shoulder)  + cameraOffset) {
                x = 1;
            } else if (clipY > screenHeight - (65 + shoulder) + cameraOffset) {
                x = 2;
            } else {
                x = 3;  // Farthest from camera
            }
            if (crossed) {
                segLength = abs(screenY - startY);

                // This is 2.4 times scale, the projected width of 240 units, matching the ±120
                // edge offset. Scale 93 gives 223.
                barLength = ((120 * scale) / 50);

                int clampedBarLength = barLength > screenWidth ? screenWidth : barLength;
                int seg = segLength;
        // Fill the strip between the previous and the current point in slices of 14 rows
        while (seg > 0) {
            // Slices of at most 14 rows. A span of 30 gives slices at offsets 16 and 2 of 14 rows
            // each, then 2 rows at offset 0.
            seg -= 14;
            segLength = 14;
            if (seg < 0) {
                segLength = seg + 14;
                seg = 0;
            }
            int jitter = ( GameCanvas.instance.race.randomInt(14-segLength) );
                // A full-width ground strip, queued one layer below the road bar at relIndex. Road
                // bar colors alternate every two points.
                SpriteRenderer.queueRectShape((byte) 1, 0, screenY + seg,  screenWidth, segLength, true, 20,
                        predefinedColors[GameCanvas.savedLevel][x], relIndex - 1);
            // Road stripes
            SpriteRenderer.queueRectShape((byte) 1, screenX, screenY + seg, barLength, segLength, true, 20,((idx  %4 > 1 )? 0x6E7287:0x7E8297), relIndex);
        }

                    // Draw road edge and lane lines
                    if (screenY - startY < 0) {
                        // Lines are drawn only when the new point is above the previous one. The
                        // first 5 of every 30 points get extra lines at 0.6 and 1.8 scale, the
                        // quarter points of the 2.4-scale road.
                        if ( (idx ) % 30 <5 ) {
                            drawSlice(  startX + prevScale*6 / 10, startY, screenX + scale *6 / 10, screenY,0xcccccc, 3);
                            drawSlice(  startX + prevScale*18 / 10, startY, screenX + scale *18 / 10, screenY,0xcccccc, 3);
                        }
                    // 1.2 scale is the middle of the 2.4-scale road.
                    drawSlice(  startX + prevScale*6 / 5, startY, screenX + scale *6 / 5, screenY,0xffff00, 4);
                    drawSlice(  startX, startY, screenX, screenY,0xdddddd, 3);
                    // Starts 3 pixels in so the 3-pixel-wide line, which grows rightward, ends at
                    // the road's far edge.
                    drawSlice(  startX + prevBarLength-3, startY, screenX + barLength-3, screenY, 0xdddddd, 3);
                }

                // The next strip joins from this point.
                prevScale = scale;
                prevBarLength = barLength;
                startX = screenX;
                startY = screenY;
            }

            // Dynamic step size: skip points for distant terrain (optimization)
            if (((segment) - playerIndex) < 10) {
                segment += 1;
            } else if (((segment) - playerIndex) < 20) {
                segment += 2;
            } else {
                segment += 3;
            }
        }
    }

    /**
     * Draws a line width pixels thick by repeating it one pixel further right each time. It uses
     * relIndex + 1 so the lines sit one layer above the road bar.
     */
    void drawSlice(int p1, int p2, int p3, int p4, int color, int width) {
        int w = 0;
        while (w < width) {
           SpriteRenderer.queueBox((byte) 3, p1 + w, p2, p3 + w, p4, color, relIndex + 1);
           w++;

        }
    }

    // Utility: absolute value
    public static int abs(int a) {
        // Integer.MIN_VALUE has no positive counterpart and stays negative.
        return (a < 0) ? (-a) : a;
    }

    // Select and load a map by index
    public void selectMap(int mapIndex) {
        // The map index doubles as the sound selector.
        RaceGame.soundFlag = (byte)mapIndex;
        clearPoints();
        loadMap(mapIndex);
    }

    // Load map data from resource file
    public void loadMap(int mapIndex) {
        this.mapIndex = (byte)mapIndex;
        points = null;
        // Each map is a short point count followed by that many x, y, z shorts. Offsets for maps 1
        // and 2 are equal, so both read the same data. An index outside 0..4 throws before the try
        // block.
        DataInputStream mapStream=new DataInputStream(getClass().getResourceAsStream("/map.dat"));
        // Byte offsets for each map in the data file
        int[] offsets = {0, 5228, 5228, 14814, 20048};

        try {
            mapStream.skipBytes(offsets[mapIndex]);
            short segmentCount = mapStream.readShort();

            // Allocate point array
            points = new short[segmentCount][3];

            // Read all points (x, y, z coordinates)
            int i=0;
            while (i < points.length) {
                points[i][0] = mapStream.readShort();
                points[i][1] = mapStream.readShort();
                points[i][2] = mapStream.readShort();
                i++;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                mapStream.close();
            } catch (IOException e) {
            }
        }
    }

    // ===================== SIN TABLE (one entry per degree, 0..90, 16.16 fixed point) =====================
    private static final int[] sineTable = {
        0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854,
        16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752,
        30767, 31772, 32767, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125,
        42995, 43852, 44695, 45525, 46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339,
        53019, 53683, 54331, 54963, 55577, 56175, 56755, 57319, 57864, 58393, 58903, 59395, 59870,
        60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331,
        64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496, 65526, 65536
    };

    // Get sine value for angle in degrees
    public static int sinDeg(int angle) {
        // Adding 3600 keeps angles down to -3600 non-negative before %. Example: -30 becomes 330,
        // giving -sineTable[30] = -32767, about -0.5.
        angle = (angle + 3600) % 360;
        if (angle <= 90) return sineTable[angle];
        else if (angle <= 180) return sineTable[180 - angle];
        else if (angle <= 270) return -sineTable[angle - 180];
        else return -sineTable[360 - angle];
    }

    // Fixed-point atan2: returns angle in degrees
    public static final int atan2Deg(int x, int y) {
        // When x is 0 the result is 90 or 270. x and y both 0 gives 270.
        if (x == 0) {
            if (y > 0) return 90;
            return 270;
        }
        // Arcsine of |y| over the hypotenuse, in degrees. Example: x 3, y 4 gives 4*65536/5 =
        // 52428, between entries 53 and 54, so 53. Q4 can return 360, which the sin and cos
        // functions wrap.
        lastAngle = findSegment(abs(y * 65536 / SpriteRenderer.integerSqrt(x * x + y * y)), 0);
        if (x > 0 && y >= 0) return lastAngle;           // Q1
        if (x > 0 && y < 0) return 360 - lastAngle;      // Q4
        if (x < 0 && y >= 0) return 180 - lastAngle;     // Q2
        return 180 + lastAngle;                           // Q3
    }

    // Linear search for the sine table entry at or below value, starting at index
    public static int findSegment(int value, int index) {
        // Recurses up to 90 deep. Values at or above entry 89's upper bound return 90.
        if (index+1 > 90) {
            return 90;
        } else if (value >=sineTable[index]
                    && value < sineTable[index+1] ) {
            return index;
        } else {
            return findSegment(value, index+1);
        }
    }
    // Get cosine value: cos(angle) = sin(angle + 90)
    public static int cosDeg(int angle) {
        // Both branches pass sinDeg an angle within 0..360.
        angle = (angle + 3600) % 360;
        if (angle <= 270) return sinDeg(angle + 90);
        else return sinDeg(angle - 270);
    }

}
