/*
 * Builds roadside scenery from one LAYOUTS entry and queues it for drawing each frame. The
 * constructor makes one TrackMarker per marker row, shifted by the origin. drawLandmarks projects
 * and draws every marker, which fills in its cached screenX, screenY, scale, width, height,
 * visible and wrapOffset. It then reads those values to place lines and triangles or quads between
 * markers, so markers must be projected before the connecting loops run. The header row of the
 * layout decides where the line rows and the triangle rows start.
 */
import javax.microedition.lcdui.Graphics;

public class TrackLandmarks 
{
    /**
     * markers[i] comes from marker row i + 1 of the layout, and line and triangle rows refer to
     * markers by this position.
     */
    TrackMarker[] markers;
    public int originX;
    public int originY;
    /**
     * Selects the LAYOUTS entry, so only 0 to 3 are valid.
     */
    public int type;

    // Landmark layout definitions
    // Row 0: {markerCount, lineCount, triangleCount}
    // Markers: {indexOffset, lateralOffset, shape}
    // Lines: {markerA, x1, y1, markerB, x2, y2, color}
    // Triangles: {markerA, x1, y1, markerB, x2, y2, markerC, x3, y3, (optional: markerD, x4, y4), color}
    public static int[][][] LAYOUTS = {
        {
            {3, 4, 0},
            {0, 0, 3}, {20, 0, 3}, {40, 0, 3},
            {0, 4, 24,  1, 4, 24,  0xDDDDDD},
            {1, 4, 24,  2, 4, 24,  0xDDDDDD},
            {0, 32, 24,  1, 32, 24,  0xDDDDDD},
            {1, 32, 24,  2, 32, 24,  0xDDDDDD}
        },
        {
            {3, 0, 8},
            {0, 0, 5}, {5, 0, 5}, {10, 0, 5},
            {0, 120, 5,  0, 120, 15,  1, 120, 5,  1, 120, 15,  0xFFFFFF},
            {0, 360, 5,  0, 360, 15,  1, 360, 5,  1, 360, 15,  0xFFFFFF},
            {0, 120, 0,  0, 120, 130,  1, 120, 0,  1, 120, 130,  0x828282},
            {1, 120, 0,  1, 120, 130,  2, 120, 0,  2, 120, 130,  0x656565},
            {0, 360, 0,  0, 360, 130,  1, 360, 0,  1, 360, 130,  0x828282},
            {1, 360, 0,  1, 360, 130,  2, 360, 0,  2, 360, 130,  0x656565},
            {0, 120, 0,  0, 360, 0,  1, 120, 0,  1, 360, 0,  0x656565},
            {1, 120, 0,  1, 360, 0,  2, 120, 0,  2, 360, 0,  0x3A3A3A}
        },
        {
            {9, 0, 16},
            {0, 0, 6}, {4, 0, 7}, {7, 0, 8}, {9, 0, 7}, {14, 0, 6}, {15, 0, 8}, {19, 0, 6}, {21, 0, 8}, {23, 0, 7},
            {0, 0, 0,  0, 20, 100,  1, 10, 0,  0xC1D7FE},
            {0, 20, 100,  1, 10, 0,  1, 0, 70,  0xECF9FF},
            {1, 10, 0,  1, 20, 70,  2, 0, 50,  0xC1D7FE},
            {1, 10, 0,  2, 0, 50,  2, 5, 0,  0xECF9FF},
            {2, 5, 0,  2, 0, 50,  3, 10, 0,  0xC1D7FE},
            {2, 0, 50,  3, 10, 0,  3, 0, 70,  0xECF9FF},
            {3, 10, 0,  3, 20, 70,  4, 0, 0,  0xC1D7FE},
            {3, 20, 70,  4, 0, 0,  4, 0, 100,  0xECF9FF},
            {4, 0, 0,  4, 0, 100,  5, 5, 0,  0xC1D7FE},
            {4, 0, 100,  5, 1, 0,  5, 0, 50,  0xECF9FF},
            {5, 20, 10,  5, 0, 50,  6, 0, 100,  0xC1D7FE},
            {5, 20, 10,  6, 0, 0,  6, 0, 100,  0xECF9FF},
            {6, 0, 0,  6, 20, 100,  7, 5, 0,  0xC1D7FE},
            {6, 20, 100,  7, 5, 0,  7, 0, 50,  0xECF9FF},
            {7, 20, 10,  7, 0, 50,  8, 10, 0,  0xC1D7FE},
            {7, 0, 50,  8, 10, 0,  8, 0, 70,  0xECF9FF}
        },
        {
            {4, 12, 0},
            {0, 0, 9}, {10, 0, 9}, {20, 0, 9}, {30, 0, 9},
            {0, 1, 15,  1, 1, 15,  0xA0A0A0},
            {0, 279, 15,  1, 279, 15,  0xA0A0A0},
            {1, 1, 15,  2, 1, 15,  0xA0A0A0},
            {1, 279, 15,  2, 279, 15,  0xA0A0A0},
            {2, 1, 15,  3, 1, 15,  0xA0A0A0},
            {2, 279, 15,  3, 279, 15,  0xA0A0A0},
            {0, 1, 5,  1, 1, 5,  0xA0A0A0},
            {0, 279, 5,  1, 279, 5,  0xA0A0A0},
            {1, 1, 5,  2, 1, 5,  0xA0A0A0},
            {1, 279, 5,  2, 279, 5,  0xA0A0A0},
            {2, 1, 5,  3, 1, 5,  0xA0A0A0},
            {2, 279, 5,  3, 279, 5,  0xA0A0A0}
        }
    };


    public TrackLandmarks(int ox, int oy, int type)
    {
        this.originX = ox;
        this.originY = oy;
        this.type=type;
        // Header element 0 is the marker count, for example 3 for type 0 and 9 for type 2.
        markers = new TrackMarker[LAYOUTS[type][0][0]];

        for(int i = 0; i < markers.length; i++) {
            // originX is added to the segment index and originY to the lateral offset. With origin
            // (100, 0), type 0 puts markers at segments 100, 120 and 140. The third value is the
            // SHAPES index.
            markers[i] = new TrackMarker(LAYOUTS[type][i+1][0]+originX, LAYOUTS[type][i+1][1]+originY, LAYOUTS[type][i+1][2]);
        }
    }

    // Draw all landmark elements (markers, lines, triangles)
    public void drawLandmarks(Graphics g) {
        // Project and draw all point markers
        for(int i = 0; i < markers.length; i++) {
            // Must run before draw, because draw reads the scale and visible values that project
            // sets.
            markers[i].project(TrackRenderer.playerIndex);
            markers[i].draw(g);
        }
        // Draw lines between paired markers
        for(int i = 0; i < LAYOUTS[type][0][1]; i++) {
            // Line rows follow the header and the marker rows, so for type 0, which has 3 markers,
            // line i is row 4 + i.
            int[] line = LAYOUTS[type][LAYOUTS[type][0][0]+1 + i];
            // Calculate screen coordinates for each endpoint
            int x1 = markers[line[0]].screenX + (line[1] * markers[line[0]].scale / 100 - markers[line[0]].width) * (markers[line[0]].lateral > 0 ?  1 :-1);
            // Each x endpoint takes its layout offset as a percentage of the marker's scale,
            // subtracts the half-width and flips sign when lateral is zero or negative. With shape
            // 3 at scale 50, width is 18 * 50 / 100 = 9, so an offset of 32 gives 16 - 9 = 7
            // pixels from screenX.
            int x2 = markers[line[3]].screenX + (line[4] * markers[line[3]].scale / 100 - markers[line[3]].width) * (markers[line[3]].lateral > 0 ?  1 :-1);
            // The y offset is never mirrored and is measured from screenY minus the marker's
            // height.
            int y1 = markers[line[0]].screenY + (line[2] * markers[line[0]].scale / 100 - markers[line[0]].height);
            int y2 = markers[line[3]].screenY + (line[5] * markers[line[3]].scale / 100 - markers[line[3]].height);

            // Skip unless both endpoints are visible
            if (!markers[line[0]].visible || !markers[line[3]].visible) continue;
            // Coordinates are computed even for hidden markers but are only used past the
            // visibility check. The first marker's wrapOffset sets the queue order.
            SpriteRenderer.queueBox((byte)3, x1, y1, x2, y2, line[6], markers[line[0]].wrapOffset);
        }
        // Draw triangles between three points
        for(int i = 0; i < LAYOUTS[type][0][2]; i++) {
            // Triangle rows come after the line rows. Type 1 has 3 markers and 0 lines, so
            // triangle i is row 4 + i.
            int[] tri = LAYOUTS[type][LAYOUTS[type][0][0]+LAYOUTS[type][0][1] +1+ i];
            // Format: [markerA, dx1, dy1, markerB, dx2, dy2, markerC, dx3, dy3, (optional: markerD, dx4, dy4), color]
            int x1 = markers[tri[0]].screenX + (tri[1] * markers[tri[0]].scale / 100 - markers[tri[0]].width) * (markers[tri[0]].lateral > 0 ? 1 : -1);
            int y1 = markers[tri[0]].screenY + (tri[2] * markers[tri[0]].scale / 100 - markers[tri[0]].height);
            int x2 = markers[tri[3]].screenX + (tri[4] * markers[tri[3]].scale / 100 - markers[tri[3]].width) * (markers[tri[3]].lateral > 0 ?  1: -1);
            int y2 = markers[tri[3]].screenY + (tri[5] * markers[tri[3]].scale / 100 - markers[tri[3]].height);
            int x3 = markers[tri[6]].screenX + (tri[7] * markers[tri[6]].scale / 100 - markers[tri[6]].width) * (markers[tri[6]].lateral > 0 ?  1 : -1);
            int y3 = markers[tri[6]].screenY + (tri[8] * markers[tri[6]].scale / 100 - markers[tri[6]].height);
            // Check if all visible
            if (!markers[tri[0]].visible || !markers[tri[3]].visible || !markers[tri[6]].visible) continue;
            // A 10-value row is a triangle and a 13-value row is a quad with a fourth point. A
            // quad is drawn only when that fourth marker is also visible. The colour is always the
            // last element.
            if ((tri.length == 13 && markers[tri[9]].visible) || tri.length < 11) {
                // Draw first triangle (ABC)
                SpriteRenderer.queuePolygon((byte)6, x1, y1, x2, y2, x3, y3, tri[tri.length-1], markers[tri[0]].wrapOffset+2);

                // The quad is split into triangles ABC and BCD, both queued with the first
                // marker's wrapOffset plus 2.
                if (tri.length == 13) {
                    // Draw second triangle (BCD) for quad
                    SpriteRenderer.queuePolygon((byte)6, x2, y2, x3, y3,
                        markers[tri[9]].screenX + (tri[10] * markers[tri[9]].scale / 100 - markers[tri[9]].width) * (markers[tri[9]].lateral > 0 ?  1 : -1),
                        markers[tri[9]].screenY + (tri[11] * markers[tri[9]].scale / 100 - markers[tri[9]].height),
                        tri[12],
                        markers[tri[0]].wrapOffset +2);
                }
            }
        }
    }
}
