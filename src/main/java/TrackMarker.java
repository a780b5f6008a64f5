import javax.microedition.lcdui.Graphics;

/**
 * A shape placed beside one track point. camRelX, camRelZ, heightDiff, halfWidthPx, halfHeightPx
 * and spriteHeading are static and hold only the last marker's values.
 */
public class TrackMarker 
{
    public static int camRelX;      // Object X in camera-relative space (after rotation)
    public static int camRelZ;      // Distance from camera plane (Z axis)
    public static int heightDiff;   // Vertical offset from camera to object

    /**
     * width and height copy the current scaled size so TrackLandmarks can anchor lines and
     * triangles to it.
     */
    public static int halfWidthPx; public static int halfHeightPx; public int height; public int width;
    public boolean visible =false;
    public static int spriteHeading;
    public int wrapOffset=0;
    // Pre-allocated buffer to avoid GC allocation per frame
    static int[][] scratch= new int[100][6];
    // Shapes: row 0 is {width, height}; then rectangles {x1, y1, x2, y2, color} and triangles {x1, y1, x2, y2, x3, y3, color}
    public static final int[][][] SHAPES = {
        {{36, 126},{32, 30, 40, 42, 0xFFFFFF},{30, 32, 42, 40, 0xFFFFFF},{32, 10, 40, 22, 0xFFFFFF},{30, 12, 42, 20, 0xFFFFFF},{2, 30, 10, 42, 0xFFFFFF},{14, 30, 22, 42, 0xFFFFFF}, {50, 30, 58, 42, 0xFFFFFF}, {62, 30, 70, 42, 0xFFFFFF},{26, 26, 46, 46, 0x6E7742}, {0, 32, 72, 40, 0xFFFFFF}, {34, 22, 38, 126, 0xDCE4A9},{30, 46, 42, 78, 0xDCE4A9}},
        {{30, 40},{13, 25, 51, 29, 0xD5DE40},{13, 20, 51, 24, 0xD5DE40},{13, 15, 51, 19, 0xD5DE40},{12, 9, 51, 14, 0xD5DE40},{4, 5, 20, 7, 0xD5DE40}, {0, 0, 60, 35, 0xCCCCCC}},
        {{150, 200},
        {0, 0, 300, 49, 0x555555},{0, 49, 30, 200, 0x555555},{270, 49, 300, 200, 0x555555},
        {30, 49, 40, 191, 0xAAAAAA},{260, 49, 270, 191, 0xAAAAAA},{30, 191, 40, 191, 30, 200, 0xAAAAAA},{270, 191, 260, 191, 270, 200, 0xAAAAAA},
        {30, 49, 270, 51, 0x888888},{30, 51, 270, 53, 0x888888},{37, 53, 263, 55, 0x888888}},

        {{18, 200},{16, 2, 18, 198, 0xAAAAAA},{14, 0, 24, 200, 0x777777},{4, 12, 32, 16, 0x777777},{0, 24, 36, 28, 0x777777}},
        {{140, 180},{0, 0, 5, 180, 0x777777},{275, 0, 280, 180, 0x777777},
        {0, 10, 280, 13, 0x555555},{0, 40, 280, 43, 0x555555},{35, 10, 65, 26, 0xFFFFFF},{95, 10, 125, 26, 0xFFFFFF},{155, 10, 185, 26, 0xFFFFFF},{215, 10, 245, 26, 0xFFFFFF},
        {65, 26, 95, 43,0xFFFFFF},{125, 26, 155, 43, 0xFFFFFF},
        {185, 26, 215, 43, 0xFFFFFF}, {35, 10, 245, 43, 0}},

        {{240, 120},{0, 0, 120, 160, 0x757871},{360, 0, 480, 160, 0x757871},{0, -80, 480, 0, 0x757871}},
        {{20, 100},{0,0,0,100,20,100, 0xC1D7FE}},
        {{20, 70},{10,0,0,70,20,70, 0xC1D7FE}},
        {{20, 50},{5,0,0,50,20,10, 0xC1D7FE}},

        {{140, 20},{0,5,4,15,0},{0,0,4,20,0xFFFF00},{276,5,280,15,0},{276,0,280,20,0xFFFF00}},
    };

    /**
     * Shape row 0 is half the coordinate width and the full height, so a shape is centered on the
     * point with its bottom on it.
     */
    byte shape;           // Shape type index
    int index;             // Track segment index
    int lateral;            // Lateral offset from the track; a negative value mirrors the shape
    int worldX, worldY, worldZ;  // Computed 3D world position
    // Cached projection results
    int screenX,screenY,scale;

    /**
     * index is a track segment, and lateral the offset from it in world units.
     */
    public TrackMarker (int index, int lateral, int shapeIndex) {
        this.index = index;
        this.lateral = lateral;
        this.shape = (byte)shapeIndex;
    }
    // ===== PROJECTION =====
    // Project marker from world space to screen space
    public void project(int playerIndex) {
        // Cleared first so out-of-range markers stay hidden. The range is from 1 behind to 29
        // ahead of the player, including across the wrap. Example: 500 points, player 490, index 5
        // gives 5 - 490 + 500 = 15, which is in range.
        visible =false;

        // Only process markers within 30 segments ahead of player (with wrap-around)
        if (((
        (index - playerIndex) > -2) && ((index - playerIndex) < 30)) || (((index - playerIndex) < 0) && ((index  - playerIndex + TrackRenderer.points.length) < 30))) {
            // Calculate direction to next point for coordinate system
            spriteHeading = TrackRenderer.atan2Deg(TrackRenderer.points[TrackRenderer.wrapIndex(index + 10)][1] - TrackRenderer.points[TrackRenderer.wrapIndex(index-1)][1],
            TrackRenderer.points[TrackRenderer.wrapIndex(index+10)][0] - TrackRenderer.points[TrackRenderer.wrapIndex(index-1)][0]) + 90;
            // Convert 3D world space to 2D screen using perspective projection
            worldX = TrackRenderer.points[index][0] + ((( lateral) * TrackRenderer.sinDeg(spriteHeading )) >> 16);
            // The shift runs across the track direction from index - 1 to index + 10, lateral units
            // to the side.
            worldY = TrackRenderer.points[index][1] + ((( lateral) * TrackRenderer.cosDeg(spriteHeading )) >> 16);
            worldZ = -TrackRenderer.points[index][2] ;
            // Transform to camera-relative space (rotation by heading angle)
            camRelX = ((TrackRenderer.camY - worldY) * TrackRenderer.sinHeading + (worldX - TrackRenderer.camX) * TrackRenderer.cosHeading) >> 16;
            // Same rotation and projection as the road points in drawTrack, so markers line up
            // with the road.
            camRelZ = ((worldY - TrackRenderer.camY) * TrackRenderer.cosHeading + (worldX - TrackRenderer.camX) * TrackRenderer.sinHeading) >> 16;
            heightDiff = worldZ - TrackRenderer.camZ;
            // Perspective projection (only render points in front of camera)
            if (TrackRenderer.NEAR_PLANE + camRelZ > 0) {
                // Calculate scale based on distance
                scale = ((4000 * TrackRenderer.screenWidth / (TrackRenderer.NEAR_PLANE + camRelZ)) / TrackRenderer.SCALE_BASE);
                // Project to 2D screen coordinates
                screenY = ((camRelZ * (TrackRenderer.CAMERA_HEIGHT - heightDiff) / (TrackRenderer.NEAR_PLANE + camRelZ)));
                screenX = ((camRelX * TrackRenderer.NEAR_PLANE) / (TrackRenderer.NEAR_PLANE + camRelZ));
                // Scale to screen resolution
                screenY = screenY * TrackRenderer.screenWidth / TrackRenderer.SCALE_BASE;
                screenY = TrackRenderer.horizonY - screenY;
                screenX = screenX * TrackRenderer.screenWidth / TrackRenderer.SCALE_BASE;
                screenX += TrackRenderer.halfWidth;
                // Adjust Y from horizon to actual screen position
                screenY += TrackRenderer.screenHeight - TrackRenderer.horizonY;

                // Check if point is visible on screen (below horizon)
                if (screenY > TrackRenderer.screenHeight - TrackRenderer.horizonY ) {
                    // Equivalent to the road's screenY > 0 test before the vertical shift.
                    visible =true;
                }
            }
        }
    }


    // ===== DRAWING =====
    // Draw the marker if visible
    public void draw(Graphics g) {
       // Sizes are computed even when hidden, so landmarks read the last scale.
       halfWidthPx= SHAPES[shape][0][0] * scale / 100;
       halfHeightPx= SHAPES[shape][0][1] * scale / 100;
        width=halfWidthPx;
        height=halfHeightPx;

        if (visible) {
            // Same layer value as relIndex for this segment. Above 12 means the marker is ahead
            // across the wrap: with 500 points, player 495 and index 3, 492 becomes -8.
            wrapOffset = TrackRenderer.playerIndex - index;
    
            if( wrapOffset > 12) {
                wrapOffset -=TrackRenderer.points.length;
            }
                // The shape as stored. The other branch mirrors x coordinates (even entries)
                // across the full width 2*halfWidthPx, so at scale 100 and half-width 36, x 30
                // becomes 42.
                if (lateral < 0) {
                    for (int l = 0; l < SHAPES[shape].length - 1; l++) {
                        for (int k = 0; k < SHAPES[shape][l+1].length - 1; k++) {
                            // scratch holds up to 100 parts of up to 6 coordinates each, and the
                            // color column is skipped. Shapes must stay within that.
                            scratch[l][k] = (SHAPES[shape][l+1][k]  * scale / 100) ;
                        }
                    }
                }
                else {

                    for (int l = 0; l < SHAPES[shape].length - 1; l++) {
                        for (int k = 0; k < SHAPES[shape][l+1].length - 1; k++) {
                            if (k % 2 == 0) {
                                scratch[l][k] =((halfWidthPx*2) - (SHAPES[shape][l+1][k]  * scale / 100) );
                            }
                            else {
                                scratch[l][k] = (SHAPES[shape][l+1][k]  * scale / 100) ;
                            }
                        }
                    }
                }
                // Parts are queued from last to first.
                for(int i= SHAPES[shape].length -2; i >= 0; i--){
                    // A part with 5 entries is a rectangle. min and abs are needed because
                    // mirroring can swap x1 and x2.
                    if (SHAPES[shape][i + 1].length == 5) {
                SpriteRenderer.queueRectShape((byte)1, (Math.min(scratch[i][2],scratch[i][0])  - halfWidthPx + screenX ), scratch[i][1]  + screenY - halfHeightPx, 
                (Math.abs(scratch[i][2] - scratch[i][0])),
                (scratch[i][3] - scratch[i][1]), 
                true, 20,SHAPES[shape][i + 1][4],wrapOffset);
                    }
                    else {
                        SpriteRenderer.queuePolygon((byte)6, scratch[i][0]  - halfWidthPx + screenX, scratch[i][1]  + screenY - halfHeightPx,
                scratch[i][2]  - halfWidthPx + screenX, scratch[i][3]  + screenY - halfHeightPx, 
                scratch[i][4]  - halfWidthPx + screenX,
                scratch[i][5]  + screenY - halfHeightPx,
                SHAPES[shape][i+1][6],wrapOffset);
                }
            }
            return;
        }
    }
}
