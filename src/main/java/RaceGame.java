/*
 * Runs one race and keeps the saved progress. The constructor loads coins, unlocks and upgrades
 * from the record store; loadStep 1 to 6 resets race state, picks the map, scatters obstacles and
 * landmarks, and creates the player, five rivals and hazards. Each tick updateGame applies brake,
 * nitro and knockout rules and, after the countdown, moves rivals, resolves collisions and hazards
 * and re-ranks; paint draws the scene but also advances missiles, physics and the countdown. Once
 * laps pass the level limit, drawHud opens results, where updateResults pays out, unlocks and
 * saves. Static fields hold the steering, flying, nitro and effect state shared by these methods.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RaceGame {
    GameCanvas gameCanvas;
    public static Random random;
    static {
        // One generator serves randomInt, so every random draw in level building and hazard
        // respawns comes from the same sequence.
        random = new Random();
    }
    public static byte soundFlag = 0;
    public static final byte zeroByte = 0;
    TrackRenderer track;
    TrackMarker[] obstacles;
    TrackLandmarks[] ramps;
    Spark[] scenery;
    /**
     * Five missile and five mine sprites are recycled: updateHazards moves any that fall more than
     * 200 points from the player to a fresh spot ahead instead of creating new ones.
     */
    Spark[] missiles = new Spark[5];
    Spark[] mines = new Spark[5];
    /**
     * shadows[i] belongs to rivals[i]; updateTargets shows it only while that rival is in state 2.
     */
    Spark[] shadows = new Spark[5];
    Spark firedMissile;
    Racer player;
    Racer[] rivals = new Racer[5];
    /**
     * Starts at 11 and drawHud lowers it every second frame, so the start sequence lasts about 22
     * frames; updateGame, updateRivalAi and handleKey act on the race only once it reaches 0.
     */
    static int countdown = 11;
    /**
     * Order of places after rankRacers: ranks[0] is the leader, values 0 to 4 index rivals and 5
     * stands for the player.
     */
    static int[] ranks = {0, 0, 0, 0, 0, 0};
    /**
     * Toggled between 0 and 1 by key 1; while above 0 the player skips rival collisions and
     * missile and mine hits, and its shadow offset becomes 35.
     */
    public static int flying = 0;
    public static byte pauseFlag = 0;
    /**
     * Four flags written first by saveGame and read back in the same order by loadGame; only the
     * first starts true.
     */
    static boolean[] unlockedFlags = {true, false, false, false};
    /**
     * ownedUpgrades[car][k] marks entry k of upgradeValues as owned; saveGame stores all 64 flags.
     */
    public static boolean[][] ownedUpgrades = new boolean[4][16];
    /**
     * Prize money added by updateResults and stored as an int in the save record.
     */
    public static int coins = 0;
    /**
     * Highest level opened; a top-three finish on this level raises it by one, up to 7.
     */
    public static byte unlockedLevel = 1;
    public byte car = 0;
    public byte character = 0;
    public static final String[] carNames = {"初始车", "时速100KM/H", "小绵羊", "按0键可放导弹", "幻影号", "按1键可以飞行", "闪电侠", "有导弹和飞行"};
    /**
     * Three entries per car for four cars: costs[car*3] times 10 is the base of getSpeedBonus and
     * costs[car*3+1] the base of getHandlingBonus.
     */
    public static final byte[] costs = {10, 10, 0, 15, 10, 5, 20, 10, 10, 28, 10, 20};
    public static final byte[] rewards = {1, 2, 5, 10, 1, 6, 20, 50, 100, 1, 6, 20, 5, 10, 50, 100};
    /**
     * Amount each upgrade adds, indexed like an ownedUpgrades row; the last two are -1 and neither
     * bonus method reads them.
     */
    public static final byte[] upgradeValues = {2, 4, 10, 20, 5, 10, 20, 30, 60, 1, 2, 3, 5, 20, -1, -1};
    /**
     * Name and description pairs in three groups of 4, 8 and 4; read in order they line up one for
     * one with the 16 slots of upgradeValues.
     */
    public static String[][][] upgradeInfo = {{{"气压式转向器", "左右拐弯速度+2"}, {"液压式转向器", "左右拐弯速度+4"}, {"合金方向盘", "左右拐弯速度+10"}, {"合金轮胎", "左右拐弯速度+20"}}, {{"引擎升级一级", "移动速度+5"}, {"引擎升级二级", "移动速度+10"}, {"引擎升级三级", "移动速度+20"}, {"推进器", "移动速度+30"}, {"涡轮增压", "移动速度+60"}, {"氮气装置升级一级", "氮气条长度增加10%"}, {"氮气装置升级二级", "氮气条长度增加20%"}, {"氮气装置升级三级", "氮气条长度增加30%"}}, {{"四轮驱动", "车辆加速度+5"}, {"强力驱动轴", "车辆加速度+20"}, {"传感器", "每回合免疫导弹攻击一次"}, {"超合金底盘", "免疫回合内所有地雷"}}};
    public static final String[][] characterInfo = {{"皮皮", "小狗皮皮的梦想就是可以成为一名出色的飞车手，他不断努力，坚信自己可以成功。"}, {"顽皮猴", "一只很贪玩的顽皮猴子，飙起赛车来可是非常认真的，他可以灵活运用这种道具，你可要小心咯！"}, {"历历", "作为一名工程师，他对汽车的改装非常熟悉，驾驶技术也十分出色。可要小心他的改装车哦！"}, {"京京", "熊猫京京是最近出现在赛场上的一匹黑马，驾驶技术非常娴熟，擅长各种赛道，是一名非常强悍的对手。"}, {"大嘴鳄", "连续两届飞车大奖赛的冠军得主，擅长驾驶各种赛车，灵活运用多种武器，速度飞快！究竟今年他能不能夺得三年冠？让我们拭目以待吧！"}, {"盼盼", "去年飞车大奖赛的季军，看上去呆呆的，可是飙车却非常勇猛，是一位非常强劲的对手"}};
    public static boolean braking = false;
    byte[][] frameRects = {{0, 0, 12, 14}, {12, 0, 14, 17}, {26, 0, 16, 20}};
    byte[][] spriteBounds = {{55, 0, 19, 34}, {0, 27, 25, 33}, {66, 56, 21, 31}};
    byte[] laneIndex = {0, 1, 2, 1};
    byte[] offsetX = {10, -30, -11, 20};
    byte[] offsetY = {-15, -8, 0, -8};
    byte[] deltas = {-2, 3, 3, 3};
    byte hitFlag = 0;
    int freezeTimer = 0;
    /**
     * Index into rivals of the missile's target, or -1 when the shot has no target and simply runs
     * ahead of the player.
     */
    int targetIndex = -1;
    /**
     * Progress of the fired missile, raised by 3 each tick in updateTargets and reset to 0 when
     * the shot ends.
     */
    int shotTimer = 0;
    int baseOffset = 0;
    /**
     * addEffect stamps text entries with pendingLayer, while collision and exhaust animations are
     * stamped with activeLayer; drawEffects plays entries whose slot 6 equals activeLayer as
     * animations and treats the rest as timed text.
     */
    public static byte pendingLayer = 0;
    public static byte activeLayer = 1;
    /**
     * Holds int arrays of two shapes: 8-slot animations from addEffectWithSize and 7-slot texts
     * from addEffect; drawEffects advances and removes them.
     */
    public static Vector effects = new Vector();
    /**
     * Indexes 0 to 4 pair with statusTimers; updateHazards shows index 5 on a missile hit and
     * index 6 on a mine hit.
     */
    static String[] statusTexts = {"高速", "被捕", "撞毁对手", "撞毁警车", "被撞毁", "生命减10", "氮气减10"};
    /**
     * Countdowns for the first five status texts; a new status starts only when all five sum to
     * zero, so one runs at a time.
     */
    int[] statusTimers = new int[5];
    public static boolean steerLeft = false;
    public static boolean steerRight = false;
    /**
     * Set to 30 by the nitro keys and lowered once per tick in updateGame; each tick above zero
     * costs one gauge unit.
     */
    public static int nitroTimer = 0;
    int angle;
    int backgroundX;
    int backgroundY = 0;
    int hudOffset = 0;
    int barHeight = 5;
    int difficulty = 0;
    int lastAngle = 0;
    /**
     * Shifted by 72 in drawBackground whenever the heading wraps, keeping backgroundX continuous.
     */
    int scrollSpeed = 5000;
    /**
     * spawnTable[level][kind] lists the types buildLevel may place for that kind on that level,
     * for eight levels and five kinds; an empty list means the kind never appears there.
     */
    static int[][][] spawnTable = {{{0, 1, 8}, new int[0], new int[0], new int[0], {3}}, {{1, 2, 7}, {0}, new int[0], new int[0], {3}}, {{3, 4, 8}, {1}, new int[0], new int[0], new int[0]}, {{5, 6, 7}, new int[0], new int[0], new int[0], {3}}, {{0, 1, 8}, new int[0], new int[0], new int[0], {3}}, {{1, 2, 7}, {0}, new int[0], new int[0], {3}}, {{3, 4, 8}, {1}, new int[0], new int[0], new int[0]}, {{5, 6, 7}, new int[0], new int[0], new int[0], {3}}};
    int endTimer = 0;
    int textScroll = 0;
    static RecordStore store;
    /**
     * Entries 0 to 6 are the health bar segments, placed at the healthX and healthY offsets, and
     * entry 7 is the frame drawn behind them.
     */
    public final byte[][] healthRects = {{0, 0, 11, 8}, {11, 0, 10, 7}, {21, 0, 10, 8}, {31, 0, 11, 10}, {0, 8, 9, 11}, {9, 8, 8, 10}, {17, 8, 7, 10}, {0, 19, 45, 49}};
    public final byte[] healthX = {3, 2, 3, 7, 15, 25, 35};
    public final byte[] healthY = {-4, -14, -23, -30, -34, -37, -37};

    /**
     * Loads the saved progress at once, so a new instance starts with stored coins, unlocks and
     * upgrades; if the load fails, fields not yet read keep their current values.
     */
    public RaceGame() {
        gameCanvas = GameCanvas.instance;
        loadGame();
    }

    /**
     * Runs once per tick before drawing. The steps are ordered so later rules win: the brake
     * halves speed, nitro then overwrites speed, and a positive stateTicks finally forces speed to
     * 0, so a knocked-out player cannot boost.
     */
    public void updateGame() {
        if (braking) {
            player.speed = (byte) (player.speed / 2);
        }
        if (flying > 0) {
            player.shadowOffset = 35;
        } else {
            player.shadowOffset = 0;
        }
        // Nitro drains one gauge unit per tick, clamped at 0, and fixes speed at topSpeed + 2 + topSpeed
        // / 3. With topSpeed 6 that is 10.
        if (nitroTimer > 0) {
            nitroTimer--;
            if (--player.gauge < 0) {
                player.gauge = 0;
            }
            player.speed = (byte) (player.topSpeed + 2 + player.topSpeed / 3);
        }
        if (player.stateTicks > 0) {
            player.speed = 0;
        }
        // A state 1 whose ticks have run out ends here, which also drops the combo count.
        if (player.state == 1 && player.stateTicks == 0) {
            player.state = 0;
            GameCanvas.comboCount = 0;
        }
        // Race logic runs only after the countdown; rankRacers comes last so places reflect this
        // tick's moves.
        if (countdown == 0) {
            for (int i = 0; i < statusTimers.length; i++) {
                if (statusTimers[i] > 0) {
                    statusTimers[i]--;
                }
            }
            player.lastIndex += 5;
            // The track turns toward the player's heading; the player then takes its lateral
            // position from TrackRenderer.steerOffset and its heading from
            // TrackRenderer.targetHeading.
            track.updateHeading(player.heading);
            player.lateral = -TrackRenderer.steerOffset;
            player.heading = TrackRenderer.targetHeading;
            checkRamps();
            if (flying <= 0) {
                checkRivals();
            }
            updateRivalAi();
            updateHazards();
            // Shows status 0 while speed is above topSpeed, for example during nitro, but only
            // when no other status is running.
            if (player.speed > player.topSpeed && statusTimers[0] + statusTimers[1] + statusTimers[2] + statusTimers[3] + statusTimers[4] == 0) {
                statusTimers[0] = 10;
            }
            rankRacers();
            return;
        }
        // During the countdown heading and steer offset are pinned to the track, so keys cannot
        // turn the car before the start.
        player.heading = TrackRenderer.heading;
        TrackRenderer.targetHeading = TrackRenderer.heading;
        TrackRenderer.steerOffset = -player.lateral;
    }

    /**
     * Tests every rival in state 0 or 1 within 5 track points and 29 lateral units of the player.
     * Rivals within 3 points collide side by side: both lose 5 health, the rival takes the
     * player's speed and trackPos, and the two are pushed 40 units apart. Rivals 4 or 5 points
     * away trade speeds instead. Each contact queues a kind 0 impact animation at the player.
     */
    public void checkRivals() {
        for (int i = 0; i < rivals.length; i++) {
            if (rivals[i].state <= 1 && rivals[i].trackPos - player.trackPos < 6 && rivals[i].trackPos - player.trackPos > -6 && rivals[i].lateral - player.lateral < 30 && rivals[i].lateral - player.lateral > -30) {
                int dy = 0;
                int side = 0;
                int depth;
                int dx;
                if (rivals[i].trackPos - player.trackPos < 4 && rivals[i].trackPos - player.trackPos > -4) {
                    // side-by-side collision
                    rivals[i].speed = player.speed;
                    rivals[i].trackPos = player.trackPos;
                    // Effect depth falls as trackPos grows; 5002 - trackPos is the depth used for
                    // the other effects drawn at the player.
                    depth = 5002 - player.trackPos;
                    player.heading = TrackRenderer.heading;
                    rivals[i].heading = TrackRenderer.heading;
                    // Rival on the player's right: the rival moves +40 and the player -40, with
                    // flash directions to match; the else branch is the mirror case.
                    if (rivals[i].lateral - player.lateral > 0) {
                        dx = -10;
                        side = 1;
                        rivals[i].lateral += 40;
                        player.lateral -= 40;
                        TrackRenderer.steerOffset = -player.lateral;
                        player.flashTicks = -8;
                        rivals[i].flashTicks = 8;
                        rivals[i].health -= 5;
                        player.health -= 5;
                        if (rivals[i].health <= 0) {
                            if (++GameCanvas.comboCount > 3) {
                                GameCanvas.comboCount = 3;
                            }
                            // Knocking out a rival adds 40 gauge, capped at 98: 50 becomes 90,
                            // while 60 or more becomes 98.
                            if (player.gauge < 58) {
                                player.gauge += 40;
                            } else {
                                player.gauge = 98;
                            }
                            rivals[i].setState(1, 10);
                            rivals[i].health = 0;
                            if (statusTimers[0] + statusTimers[1] + statusTimers[2] + statusTimers[3] + statusTimers[4] == 0) {
                                if (i == 5) {
                                    statusTimers[3] = 10;
                                } else {
                                    statusTimers[2] = 10;
                                }
                            }
                        }
                        // The player is put in state 1 for 30 ticks and refilled to 98 health and
                        // 98 gauge.
                        if (player.health <= 0) {
                            player.setState(1, 30);
                            player.health = 98;
                            player.gauge = 98;
                            statusTimers[4] = 10;
                        }
                    } else {
                        rivals[i].health -= 5;
                        player.health -= 5;
                        if (rivals[i].health < 0) {
                            if (++GameCanvas.comboCount > 3) {
                                GameCanvas.comboCount = 3;
                            }
                            if (player.gauge < 58) {
                                player.gauge += 40;
                            } else {
                                player.gauge = 98;
                            }
                            rivals[i].setState(1, 10);
                            rivals[i].health = 0;
                            if (statusTimers[0] + statusTimers[1] + statusTimers[2] + statusTimers[3] + statusTimers[4] == 0) {
                                if (i == 5) {
                                    statusTimers[3] = 10;
                                } else {
                                    statusTimers[2] = 10;
                                }
                            }
                        }
                        if (player.health <= 0) {
                            player.setState(1, 30);
                            player.health = 98;
                            player.gauge = 98;
                            GameCanvas.comboCount = 0;
                            statusTimers[4] = 10;
                        }
                        dx = -60;
                        side = 0;
                        rivals[i].lateral -= 40;
                        player.lateral += 40;
                        TrackRenderer.steerOffset = -player.lateral;
                        player.flashTicks = 8;
                        rivals[i].flashTicks = -8;
                    }
                } else {
                    // front or rear contact: the two cars swap speeds
                    dx = -30;
                    // Rival ahead: the effect is drawn 10 pixels higher and at depth 4000 -
                    // trackPos. Example: a player at speed 6 behind a rival at 3 ends at 3 and the
                    // rival at 6.
                    if (rivals[i].trackPos - player.trackPos > 0) {
                        dy = -10;
                        byte swap = player.speed;
                        player.speed = rivals[i].speed;
                        rivals[i].speed = swap;
                        depth = 4000 - player.trackPos;
                    } else {
                        dy = 0;
                        byte swap = player.speed;
                        player.speed = rivals[i].speed;
                        rivals[i].speed = swap;
                        depth = 5002 - player.trackPos;
                    }
                }
                // side 1 mirrors the animation; depth orders it against other queued sprites.
                addEffectWithSize(player.screenX + dx, player.screenY + dy, 0, side, 0, activeLayer, depth);
            }
        }
    }

    /**
     * Runs only when the player is near the edge, beyond 105 lateral units either way. An obstacle
     * or landmark part at the player's exact trackPos scrubs speed and pulls the car back toward
     * the centre, with an impact effect on the hit side.
     */
    public void checkRamps() {
        if (player.lateral > 105 || player.lateral < -105) {
            for (int i = 0; i < obstacles.length; i++) {
                // Lateral 1 hits on either side. Any other value hits only when it has the same
                // sign as the player's lateral position.
                if (player.trackPos == obstacles[i].index && (obstacles[i].lateral == 1 || player.lateral * obstacles[i].lateral > 0)) {
                    addEffectWithSize(player.screenX + (player.lateral > 0 ? 0 : -20), player.screenY, 0, player.lateral > 0 ? 0 : 1, 0, activeLayer, 5002 - player.trackPos);
                    // Obstacle hit example: lateral 150 becomes 90 and speed 6 becomes 3.
                    player.lateral = player.lateral * 3 / 5;
                    TrackRenderer.steerOffset = -player.lateral;
                    player.speed = (byte) (player.speed / 2);
                }
            }

            for (int i = 0; i < ramps.length; i++) {
                // LAYOUTS[type][0][0] is the number of parts, and row 1 + part holds that part's
                // offset from originX in slot 0.
                for (int part = 0; part < TrackLandmarks.LAYOUTS[ramps[i].type][0][0]; part++) {
                    if (player.trackPos == ramps[i].originX + TrackLandmarks.LAYOUTS[ramps[i].type][1 + part][0] && player.lateral * ramps[i].originY > 0) {
                        addEffectWithSize(player.screenX + (player.lateral > 0 ? 0 : -20), player.screenY, 0, player.lateral > 0 ? 0 : 1, 0, activeLayer, 5002 - player.trackPos);
                        // A landmark hit moves the car less but slows it more: lateral 150 becomes
                        // 120 and speed 6 becomes 2.
                        player.lateral = player.lateral * 4 / 5;
                        TrackRenderer.steerOffset = -player.lateral;
                        player.speed = (byte) (player.speed / 3);
                    }
                }
            }
        }
    }

    /**
     * Called at the start of drawWorld, so missile and shadow positions are set before those
     * sprites update and draw.
     */
    public void updateTargets() {
        if (!firedMissile.hidden) {
            // The fired missile moves 3 points per tick and finishes after 11 ticks (33 > 30). It then
            // puts the target rival into state 2 for 10 ticks.
            shotTimer += 3;
            if (shotTimer > 30) {
                shotTimer = 0;
                firedMissile.hidden = true;
                // A shot with no target still ends after 11 ticks but stuns nobody.
                if (targetIndex < 5 && targetIndex >= 0) {
                    rivals[targetIndex].state = 2;
                    rivals[targetIndex].stateTicks = 10;
                }

                targetIndex = -1;
            }

            if (targetIndex >= 0) {
                // The fired missile travels from 30 points behind the target up to it; with no target it
                // runs ahead of the player.
                firedMissile.worldIndex = TrackRenderer.wrapIndex(rivals[targetIndex].trackPos - 30 + shotTimer);
                firedMissile.lateral = rivals[targetIndex].lateral;
            } else {
                firedMissile.worldIndex = TrackRenderer.wrapIndex(player.trackPos + 2 + shotTimer);
                firedMissile.lateral = player.lateral;
            }
        }

        // A hidden shadow is only unhidden on the tick its rival enters state 2; it tracks one
        // point behind the rival from the next tick and hides once the rival leaves state 2.
        for (int i = 0; i < shadows.length; i++) {
            if (shadows[i].hidden) {
                if (rivals[i].state == 2) {
                    shadows[i].hidden = false;
                }
            } else if (rivals[i].state == 2) {
                shadows[i].worldIndex = TrackRenderer.wrapIndex(rivals[i].trackPos - 1);
                shadows[i].lateral = rivals[i].lateral;
            } else {
                shadows[i].hidden = true;
            }
        }
    }

    public void updateHazards() {
        if (freezeTimer > 0) {
            freezeTimer--;
        }

        for (int i = 0; i < 5; i++) {
            // randomInt is inclusive, so a recycled missile lands 40 to 80 points ahead at lateral
            // -70 to 70; positions wrap through TrackRenderer.wrapIndex.
            if (Math.abs(player.trackPos - missiles[i].worldIndex) > 200) {
                missiles[i].worldIndex = TrackRenderer.wrapIndex(player.trackPos + 40 + randomInt(40));
                missiles[i].lateral = 70 - randomInt(140);
            }

            // A hit needs flying off, the sprite within 2 points and 19 lateral units, and the
            // sprite at height 10.
            if (flying <= 0 && player.trackPos - missiles[i].worldIndex > -3 && player.trackPos - missiles[i].worldIndex < 3 && player.lateral - missiles[i].lateral > -20 && player.lateral - missiles[i].lateral < 20 && missiles[i].height == 10) {
                // A missile costs 10 health and is then moved ahead. A mine below costs 10 gauge
                // and is not moved, so it hits again each tick the player stays in range.
                player.health -= 10;
                if (player.health <= 0) {
                    player.setState(1, 20);
                    player.health = 98;
                    player.gauge = 98;
                    statusTimers[4] = 10;
                }

                missiles[i].worldIndex = TrackRenderer.wrapIndex(player.trackPos + 40 + randomInt(40));
                missiles[i].lateral = 70 - randomInt(140);
                // Text 5 shows at (80, 55) for 4 ticks.
                addEffect(80, 55, 5, 16777215, 4, 6003);
            }
        }

        for (int i = 0; i < 5; i++) {
            // Mines recycle the same way but closer, 30 to 70 points ahead.
            if (Math.abs(player.trackPos - mines[i].worldIndex) > 200) {
                mines[i].worldIndex = TrackRenderer.wrapIndex(player.trackPos + 30 + randomInt(40));
                mines[i].lateral = 70 - randomInt(140);
            }

            if (flying <= 0 && player.trackPos - mines[i].worldIndex > -3 && player.trackPos - mines[i].worldIndex < 3 && player.lateral - mines[i].lateral > -20 && player.lateral - mines[i].lateral < 20 && mines[i].height == 10) {
                player.gauge -= 10;
                addEffect(160, 55, 6, 16777215, 4, 6003);
            }
        }
    }

    /**
     * Moves each rival one step per tick unless it is in state 1 with no ticks left, which resets
     * it instead. Speed nudges by 1 toward topSpeed, so a rival at top speed alternates between
     * topSpeed - 1 and topSpeed.
     */
    public void updateRivalAi() {
        if (countdown > 0) {
            return;
        }
        for (int i = 0; i < rivals.length; i++) {
            if (rivals[i].state != 1 || rivals[i].stateTicks != 0) {
                // The scan stops at the first point whose 3D distance from the current one is at
                // least speed; speed 3 needs a squared distance of 9 or more, and speed 0 is met
                // at the current point, so the rival stays put.
                int next = rivals[i].trackPos;
                // advance along the track until the squared distance covers the rival's speed
                while (true) {
                    int dy = TrackRenderer.points[rivals[i].trackPos][1] - TrackRenderer.points[next][1];
                    int dx = TrackRenderer.points[rivals[i].trackPos][0] - TrackRenderer.points[next][0];
                    int dz = TrackRenderer.points[rivals[i].trackPos][2] - TrackRenderer.points[next][2];
                    if (dy * dy + dx * dx + dz * dz >= rivals[i].speed * rivals[i].speed) {
                        rivals[i].trackPos = next;
                        // Past 100 lateral units either way, a rival is pulled 10 units toward the
                        // centre each step.
                        if (rivals[i].lateral > 100) {
                            rivals[i].lateral -= 10;
                        }
                        if (rivals[i].lateral < -100) {
                            rivals[i].lateral += 10;
                        }

                        // Lap-adjusted distance, positive when the rival is ahead; on a 300-point
                        // loop, a rival at 10 on lap 2 against the player at 290 on lap 1 is 20
                        // ahead.
                        int gap = rivals[i].trackPos + (rivals[i].laps - player.laps) * TrackRenderer.points.length - player.trackPos;
                        if (rivals[i].speed < rivals[i].topSpeed) {
                            rivals[i].speed++;
                        } else {
                            rivals[i].speed--;
                        }

                        // A rival more than 20 points behind is put into state 1 with no ticks.
                        // The else branch below turns that into a reset to state 0 with full
                        // health on its next update.
                        if (gap < -20 && rivals[i].trackPos > 10) {
                            rivals[i].setState(1, 0);
                        }

                        // More than 4 points ahead, the rival steers 2 units toward the player's
                        // lateral line; otherwise it steers 2 units away.
                        if (gap > 4) {
                            rivals[i].lateral += rivals[i].lateral > player.lateral ? -2 : 2;
                            break;
                        }
                        rivals[i].lateral += rivals[i].lateral > player.lateral ? 2 : -2;
                        break;
                    }

                    next++;
                    next = TrackRenderer.wrapIndex(next);
                }
            } else {
                // State 1 with no ticks left: the rival skips moving this frame and returns to
                // state 0 with full health.
                rivals[i].state = 0;
                rivals[i].health = 98;
            }
        }
    }

    /**
     * Advances and expires every queued effect, so it must run once per frame: frames and text
     * timers move on each call. Removing an entry steps i back so the following entry is not
     * skipped.
     */
    public static void drawEffects(Graphics graphics) {
        for (int i = 0; i < effects.size(); i++) {
            int[] effect = (int[]) effects.elementAt(i);
            if (effect[6] == activeLayer) {
                // Animation slots: 0 and 1 position, 2 frame, 3 kind, 4 mirror flag, 5 start
                // delay, 6 layer, 7 depth. The delay counts down before the first frame appears.
                if (effect[5] > 0) {
                    effect[5]--;
                } else {
                    int imageId = -1;
                    byte[] sequence = null;
                    short[][] clips = null;
                    short[][] parts = null;
                    byte[] stepY = null;
                    byte[] stepX = null;
                    byte[] stepXMirrored = null;
                    // Each kind supplies clip rectangles, part rows, a frame sequence, per-frame x
                    // and y steps and an image id; kind 0 is the impact queued by checkRivals and
                    // checkRamps, kind 1 the nitro exhaust from drawWorld.
                    switch (effect[3]) {
                        case 0:
                            clips = new short[][]{{0, 0, 43, 40}, {43, 0, 53, 43}, {0, 44, 64, 22}};
                            parts = new short[][]{{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 0, 0, 0, 0}};
                            sequence = new byte[]{0, 1, 2, 1};
                            stepY = new byte[]{0, 0, 0, 0};
                            stepX = new byte[]{0, 2, 0, 2};
                            stepXMirrored = new byte[]{0, 0, 0, 0};
                            imageId = 33;
                            break;
                        case 1:
                            clips = new short[][]{{0, 0, 10, 19}, {10, 0, 10, 19}};
                            parts = new short[][]{{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}};
                            sequence = new byte[]{0, 1};
                            stepY = new byte[]{0, 0};
                            stepX = new byte[]{0, 0};
                            stepXMirrored = new byte[]{0, 0};
                            imageId = 0;
                            break;
                        case 2:
                            clips = new short[][]{{0, 0, 43, 14}, {0, 16, 51, 25}, {0, 43, 49, 14}, {60, 0, 31, 22}, {52, 31, 39, 26}};
                            parts = new short[][]{{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {4, 0, 0, 0, 0}};
                            sequence = new byte[]{0, 1, 2};
                            stepY = new byte[]{0, 0, 0};
                            stepX = new byte[]{0, 0, 0};
                            stepXMirrored = new byte[]{0, 0, 0};
                            imageId = 62;
                            break;
                        case 3:
                            clips = new short[][]{{1, 0, 60, 37}, {0, 37, 64, 33}, {0, 70, 64, 39}};
                            parts = new short[][]{{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 0, 0, 0, 0}};
                            sequence = new byte[]{0, 1, 2};
                            stepY = new byte[]{0, 0, 0};
                            stepX = new byte[]{0, 0, 0};
                            stepXMirrored = new byte[]{0, 0, 0};
                            imageId = 89;
                            break;
                        default:
                            break;
                    }

                    // The animation moves by this frame's step before drawing; mirrored effects
                    // take their x step from stepXMirrored.
                    effect[0] += effect[4] == 0 ? stepX[effect[2]] : stepXMirrored[effect[2]];
                    effect[1] += stepY[effect[2]];
                    // Each part row holds 5 shorts: clip index, x offset, y offset, mirrored x
                    // offset and a flag choosing between the two x offsets.
                    for (int p = 0; p < parts[sequence[effect[2]]].length; p += 5) {
                        SpriteRenderer.queueImageShortFrame(imageId, effect[0] + (parts[sequence[effect[2]]][p + 4] == 0 ? parts[sequence[effect[2]]][p + 1] : parts[sequence[effect[2]]][p + 3]),
                                effect[1] + parts[sequence[effect[2]]][p + 2], clips[parts[sequence[effect[2]]][p]], 0x20 | 4,
                                effect[4] == 0 ? (byte) 0 : (byte) 1, effect[7]);
                    }
                    // the animation is removed after its last frame
                    if (++effect[2] == sequence.length) {
                        effects.removeElementAt(i);
                        i--;
                    }
                }
            } else if (effect[4] > 0) {
                effect[4]--;
                SpriteRenderer.queueText((byte) 4, statusTexts[effect[2]], effect[0], effect[1], 33, effect[3], effect[5]);
            } else {
                effects.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Queues statusTexts[textIndex] for ticks frames, tagged with pendingLayer.
     */
    public static void addEffect(int x, int y, int textIndex, int color, int ticks, int depth) {
        effects.addElement(new int[]{x, y, textIndex, color, ticks, depth, pendingLayer});
    }

    /**
     * Queues animation kind 0 to 3 starting at frame 0; delay frames pass before it shows, and
     * depth orders it among queued sprites.
     */
    public static void addEffectWithSize(int x, int y, int kind, int mirrored, int delay, int layer, int depth) {
        effects.addElement(new int[]{x, y, 0, kind, mirrored, delay, layer, depth});
    }

    /**
     * Loading steps run in order 1 to 6. The map must exist before buildLevel reads its points,
     * the player before createRivals reads its variant and topSpeed, and all racers before
     * rankRacers.
     */
    public void loadStep(int step) {
        switch (step) {
            case 1:
                // Clears flying, countdown, the results timer and the combo left from the previous
                // race.
                flying = 0;
                countdown = 11;
                endTimer = 0;
                GameCanvas.comboCount = 0;
                break;
            case 2:
                track = new TrackRenderer(240, 320);
                // Levels 0 to 7 map to tracks 0 to 4, so levels 5, 6 and 7 reuse tracks 0, 1 and 2
                // with their own background and spawnTable rows.
                track.selectMap(GameCanvas.savedLevel % 5);
                // The camera starts 20 points before the loop's end, 5 behind the player's start
                // point from step 4.
                TrackRenderer.playerIndex = TrackRenderer.points.length - 20;
                break;
            case 3:
                buildLevel();
                break;
            case 4:
                createPlayer();
                break;
            case 5:
                createRivals();
                break;
            case 6:
                createSprites();
                rankRacers();
                break;
            default:
                break;
        }
    }

    /**
     * Places the player 15 points before the loop's end on lap 0, while rivals start on lap 1 at
     * points 20 to 420, so by rankRacers' progress measure the player begins last, matching rank
     * 6. topSpeed 6 also sets the rival top speeds in createRivals.
     */
    public void createPlayer() {
        // In practice (mainChoice 0) this argument is picked at random from 1 to 5.
        player = new Racer(TrackRenderer.points.length - 15, 0, GameCanvas.mainChoice == 0 ? 1 + randomInt(4) : car, 100, character);
        TrackRenderer.steerOffset = 0;
        TrackRenderer.playerIndex = TrackRenderer.points.length - 20;
        player.lastIndex = 0;
        player.laps = 0;
        player.health = 98;
        player.gauge = 98;
        player.topSpeed = 6;
        player.rank = 6;
    }

    public void createRivals() {
        for (int i = 0; i < 5; i++) {
            // The last argument is i + 1 except where that equals player.variant, where 0 is
            // passed.
            rivals[i] = new Racer(20 + i * 100, 70, i % 4, 0, i + 1 == player.variant ? 0 : i + 1);
            rivals[i].laps = 1;
            rivals[i].state = 0;
            rivals[i].health = 98;
            rivals[i].gauge = 98;
            // Integer division truncates toward zero, so (i - 3) / 2 is -1, -1, 0, 0, 0. With
            // player.topSpeed 6 the rival top speeds are 2, 2, 3, 3, 3.
            rivals[i].topSpeed = (byte) ((i - 3) / 2 + player.topSpeed - 3);
            rivals[i].rank = 5;
        }
    }

    /**
     * Must run after the racers exist. Missiles start at points 0, 50, up to 200 and mines at 150,
     * 220, up to 430, each at a random lateral from -70 to 70.
     */
    public void createSprites() {
        for (int i = 0; i < shadows.length; i++) {
            shadows[i] = new Spark(new int[]{0, 0, 10, 0, 1});
            // Shadows get 3 animation frames and are positioned later by updateTargets.
            shadows[i].frameCount = 3;
        }

        for (int i = 0; i < 5; i++) {
            int lateral = 70 - randomInt(140);
            missiles[i] = new Spark(new int[]{i * 50, lateral, 9, 10, 0});
        }

        for (int i = 0; i < 5; i++) {
            int lateral = 70 - randomInt(140);
            mines[i] = new Spark(new int[]{150 + i * 70, lateral, 11, 10, 0});
        }

        firedMissile = new Spark(new int[]{0, 0, 13, 0, 1});
    }

    /**
     * Releases the brake and, during a race, the steering flags, returning the player to mode 0
     * and the track heading.
     */
    public void resetInput() {
        braking = false;
        if (GameCanvas.state == GameCanvas.STATE_RACE) {
            steerLeft = false;
            steerRight = false;
            player.mode = 0;
            player.heading = TrackRenderer.heading;
        }
    }

    public void handleKey(int key) {
        // Keys are ignored during the countdown and while the player is knocked out in state 1.
        if (countdown <= 0 && player.state != 1) {
            switch (key) {
                case GameCanvas.KEY_SOFT_RIGHT:
                    GameCanvas.setState(GameCanvas.STATE_PAUSE);
                    break;
                case GameCanvas.KEY_SOFT_LEFT:
                    GameCanvas.setState(GameCanvas.STATE_RACE_MENU);
                    break;
                case GameCanvas.KEY_FIRE:
                case GameCanvas.KEY_5:
                    // Nitro needs more than 10 gauge and no boost running; each boost drains 30
                    // gauge, so a full 98 allows three boosts in a row, leaving 8.
                    if (player.gauge > 10 && nitroTimer == 0) {
                        nitroTimer = 30;
                    }
                    break;
                case GameCanvas.KEY_RIGHT:
                case GameCanvas.KEY_6:
                    player.mode = 2;
                    steerRight = true;
                    break;
                case GameCanvas.KEY_LEFT:
                case GameCanvas.KEY_4:
                    player.mode = 1;
                    steerLeft = true;
                    break;
                case GameCanvas.KEY_DOWN:
                case GameCanvas.KEY_8:
                    braking = true;
                    break;
                case GameCanvas.KEY_UP:
                case GameCanvas.KEY_2:
                    if (player.gauge > 10 && nitroTimer == 0) {
                        nitroTimer = 30;
                    }
                    break;
                case GameCanvas.KEY_0:
                    // Only cars 1 and 3 fire a missile.
                    if (player.animSet != 1 && player.animSet != 3) {
                        break;
                    }
                    firedMissile.hidden = false;
                    // lock onto the racer just ahead of the player
                    for (int i = 0; i < ranks.length; i++) {
                        // Finds the player's place and targets the racer one place ahead if it is
                        // less than 40 lap-adjusted points in front; in first place, or with that
                        // racer farther away, no new target is set.
                        if (ranks[i] == 5 && i > 0 && rivals[ranks[i - 1]].trackPos + (rivals[ranks[i - 1]].laps - player.laps) * TrackRenderer.points.length - player.trackPos < 40) {
                            targetIndex = ranks[i - 1];
                        }
                    }
                    break;
                case GameCanvas.KEY_1:
                    if (player.animSet != 2 && player.animSet != 3) {
                        break;
                    }
                    // Each press flips between flying and driving.
                    flying = flying == 0 ? 1 : 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scrolls the backdrop with the heading: angle is (360 - heading) / 5, spanning 72 over a full
     * turn.
     */
    public void drawBackground(Graphics graphics) {
        angle = (360 - TrackRenderer.heading) / 5;
        // A jump of more than 50 in angle means the heading wrapped, so scrollSpeed absorbs a full
        // 72. Example: heading 359 to 1 moves angle from 0 to 71, scrollSpeed drops 72, and
        // backgroundX changes by -1 instead of +71.
        if (lastAngle - angle > 50) {
            scrollSpeed += 72;
        }

        if (lastAngle - angle < -50) {
            scrollSpeed -= 72;
        }

        lastAngle = angle;
        backgroundX = angle + scrollSpeed;
        if (backgroundX < 0) {
            backgroundX = 17600;
        }

        // The horizon band follows TrackRenderer.clipY but its y never goes below 320 - horizonY +
        // cameraOffset - barHeight.
        backgroundY = TrackRenderer.clipY - barHeight;
        if (backgroundY < 320 - TrackRenderer.horizonY + TrackRenderer.cameraOffset - barHeight) {
            backgroundY = 320 - TrackRenderer.horizonY + TrackRenderer.cameraOffset - barHeight;
        }

        // Levels 4 to 7 reuse the art of levels 0 to 3; levels 0 and 4 add a third image layer
        // tiled the same way.
        switch (GameCanvas.savedLevel) {
            case 0:
                drawLayer(graphics, 2, 3, 240, 113, 3153984);
                graphics.drawImage(SpriteRenderer.getImage(4), backgroundX % 240, backgroundY - 151, 0);
                graphics.drawImage(SpriteRenderer.getImage(4), backgroundX % 240 - 240, backgroundY - 151, 0);
                break;
            case 1:
                drawLayer(graphics, 5, 6, 240, 135, 16773740);
                break;
            case 2:
                drawLayer(graphics, 7, 8, 240, 75, 14183240);
                break;
            case 3:
                drawLayer(graphics, 9, 10, 240, 123, 8413175);
                break;
            case 4:
                drawLayer(graphics, 2, 3, 240, 113, 3153984);
                graphics.drawImage(SpriteRenderer.getImage(4), backgroundX % 240, backgroundY - 151, 0);
                graphics.drawImage(SpriteRenderer.getImage(4), backgroundX % 240 - 240, backgroundY - 151, 0);
                break;
            case 5:
                drawLayer(graphics, 5, 6, 240, 135, 16773740);
                break;
            case 6:
                drawLayer(graphics, 7, 8, 240, 75, 14183240);
                break;
            case 7:
                drawLayer(graphics, 9, 10, 240, 123, 8413175);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the sky at the origin, two copies of the hill image one tileWidth apart so the pair
     * scrolls by backgroundX modulo tileWidth, and a ground band 5 + barHeight tall at
     * backgroundY.
     */
    public void drawLayer(Graphics graphics, int skyImage, int hillImage, int tileWidth, int hillOffset, int groundColor) {
        graphics.drawImage(SpriteRenderer.getImage(skyImage), 0, 0, 0);
        graphics.drawImage(SpriteRenderer.getImage(hillImage), backgroundX % tileWidth, backgroundY - hillOffset, 0);
        graphics.drawImage(SpriteRenderer.getImage(hillImage), backgroundX % tileWidth - tileWidth, backgroundY - hillOffset, 0);
        graphics.setColor(groundColor);
        graphics.fillRect(0, backgroundY, TrackRenderer.screenWidth, 5 + barHeight);
    }

    /**
     * Draw order sets layering: background, track, world sprites, HUD. drawWorld and drawHud also
     * advance game state, including missile flight, physics, the countdown and the switch to
     * results, so paint must run once per frame.
     */
    public void paint(Graphics graphics) {
        drawBackground(graphics);
        track.drawTrack(graphics);
        drawWorld(graphics);
        drawHud(graphics);
    }

    /**
     * Needs the map selected first. Fills the loop from point 20 to its end with runs of one kind
     * each: kind 0 scenery sparks and kind 1 roadside markers every 10 points, kind 2 markers with
     * lateral 1 every 5 points, kinds 3 and 4 multi-part landmarks spaced by their layout length.
     * Runs hold 4 to 8 items, five times that for kind 2 and up to 20 for kind 4, at lateral 140
     * or -140.
     */
    public void buildLevel() {
        int pos = 20;
        Vector sparks = new Vector();
        Vector markers = new Vector();
        Vector landmarks = new Vector();
        // A marker with lateral 1 at point 0 is present before any random run.
        markers.addElement(new int[]{0, 1, 4});

        while (pos < TrackRenderer.points.length) {
            // randomInt is inclusive, so kind is 0 to 4, count 4 to 8 and side 0 or 1.
            int kind = randomInt(4);
            int count = 4 + randomInt(4);
            int side = randomInt(1);

            // skip kinds that the current map does not use
            while (spawnTable[GameCanvas.savedLevel][kind].length == 0) {
                // Kinds past 3 wrap to 0 during the scan.
                if (++kind >= 4) {
                    kind = 0;
                }
            }

            // choice runs from 0 to the list length minus 1.
            int choice = randomInt(spawnTable[GameCanvas.savedLevel][kind].length - 1);
            int type = spawnTable[GameCanvas.savedLevel][kind][choice];
            switch (kind) {
                case 0:
                    for (int n = 0; n < count && pos < TrackRenderer.points.length; pos += 10, n++) {
                        sparks.addElement(new int[]{pos, side == 0 ? 140 : -140, type, 0, 0});
                    }
                    break;
                case 1:
                    for (int n = 0; n < count && pos < TrackRenderer.points.length; pos += 10, n++) {
                        markers.addElement(new int[]{pos, side == 0 ? 140 : -140, type});
                    }
                    break;
                case 2:
                    // Example: count 6 gives 30 markers over 150 points.
                    for (int n = 0; n < count * 5 && pos < TrackRenderer.points.length; pos += 5, n++) {
                        markers.addElement(new int[]{pos, 1, type});
                    }
                    break;
                case 3:
                    // The step is the offset of the layout's last part, and a landmark is added
                    // only if that span ends before the loop's end; pos still advances when it is
                    // skipped.
                    for (int n = 0; n < count && pos < TrackRenderer.points.length; pos += TrackLandmarks.LAYOUTS[type][TrackLandmarks.LAYOUTS[type][0][0]][0], n++) {
                        if (pos + TrackLandmarks.LAYOUTS[type][TrackLandmarks.LAYOUTS[type][0][0]][0] < TrackRenderer.points.length) {
                            landmarks.addElement(new int[]{pos, side == 0 ? 140 : -140, type});
                        }
                    }
                    break;
                case 4:
                    // Kind 4 places up to 20 landmarks at lateral 1 whatever count is.
                    for (int n = 0; n < 20 && pos < TrackRenderer.points.length; pos += TrackLandmarks.LAYOUTS[type][TrackLandmarks.LAYOUTS[type][0][0]][0], n++) {
                        if (pos + TrackLandmarks.LAYOUTS[type][TrackLandmarks.LAYOUTS[type][0][0]][0] < TrackRenderer.points.length) {
                            landmarks.addElement(new int[]{pos, 1, type});
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // The vectors are copied into arrays that drawWorld and checkRamps walk each tick.
        obstacles = new TrackMarker[markers.size()];
        ramps = new TrackLandmarks[landmarks.size()];
        scenery = new Spark[sparks.size()];

        for (int i = 0; i < markers.size(); i++) {
            obstacles[i] = new TrackMarker(((int[]) markers.elementAt(i))[0], ((int[]) markers.elementAt(i))[1], ((int[]) markers.elementAt(i))[2]);
        }

        for (int i = 0; i < landmarks.size(); i++) {
            ramps[i] = new TrackLandmarks(((int[]) landmarks.elementAt(i))[0], ((int[]) landmarks.elementAt(i))[1], ((int[]) landmarks.elementAt(i))[2]);
        }

        for (int i = 0; i < sparks.size(); i++) {
            scenery[i] = new Spark((int[]) sparks.elementAt(i));
        }
    }

    /**
     * Runs each frame on the results screen, queuing a full-screen panel and the result text;
     * after 50 frames it pays out, unlocks and saves, then returns to the main menu.
     */
    public void updateResults() {
        endTimer++;
        SpriteRenderer.queueRectShape((byte) 1, 0, 0, 240, 320, true, 20, 9535, 7004);

        // The player's place is the position of 5 in ranks, plus one.
        for (int i = 0; i < ranks.length; i++) {
            if (ranks[i] == 5) {
                player.rank = i + 1;
            }
        }

        if (GameCanvas.mainChoice == 0) {
            SpriteRenderer.queueText((byte) 4, "练习模式作为", 120, 140, 33, 16777215, 7004);
            SpriteRenderer.queueText((byte) 4, "熟悉游戏、赛道、车", 120, 170, 33, 16777215, 7004);
            SpriteRenderer.queueText((byte) 4, "辆。稍候回主菜单", 120, 200, 33, 16777215, 7004);
        } else if (player.rank < 4) {
            SpriteRenderer.queueText((byte) 4, "第" + player.rank + "名获得奖金：", 120, 140, 33, 16777215, 7004);
            // Prize is (4 - rank) * 3000 * (level + 1): second place on level 1 pays 2 * 3000 * 2
            // = 12000.
            GameCanvas.drawNumberStack(60, (4 - player.rank) * 3000 * (GameCanvas.savedLevel + 1), 140, 180, GameCanvas.prizeDigitRects, 2, 0, 7004);
            // A new level opens only when racing the highest unlocked level and that level is
            // below 7.
            if (GameCanvas.savedLevel == unlockedLevel && unlockedLevel < 7) {
                SpriteRenderer.queueText((byte) 4, "开通新的地图", 120, 220, 33, 16777215, 7004);
            }
        } else {
            SpriteRenderer.queueText((byte) 4, "第" + player.rank + "名没有奖金！", 120, 140, 33, 16777215, 7004);
            SpriteRenderer.queueText((byte) 4, "新地图无法开通！", 120, 180, 33, 16777215, 7004);
        }

        if (endTimer > 50) {
            nitroTimer = 0;
            SpriteRenderer.releaseImagesExcept(new int[0]);
            endTimer = 0;
            // Fourth place or worse, and practice mode, leave coins and unlocks unchanged.
            if (player.rank > 3) {
                GameCanvas.setState(GameCanvas.STATE_MAIN_MENU);
            } else if (GameCanvas.mainChoice != 0) {
                coins += (4 - player.rank) * 3000 * (GameCanvas.savedLevel + 1);
                if (GameCanvas.savedLevel == unlockedLevel && unlockedLevel < 7) {
                    GameCanvas.savedLevel++;
                    unlockedLevel++;
                }

                GameCanvas.setState(GameCanvas.STATE_MAIN_MENU);
            } else {
                GameCanvas.setState(GameCanvas.STATE_MAIN_MENU);
            }

            // Save errors are caught and ignored; the in-memory coins and unlock still hold the
            // new values.
            try {
                saveGame();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Besides queuing HUD sprites, this ends the race and lowers the countdown, so it drives two
     * state changes.
     */
    public void drawHud(Graphics graphics) {
        // The race ends once laps exceed this level's entry in GameCanvas.speedTable; the rest of
        // the HUD is skipped that frame.
        if (player.laps > GameCanvas.speedTable[GameCanvas.savedLevel]) {
            GameCanvas.setState(GameCanvas.STATE_RESULTS);
            return;
        }
        int depth = 5000;
        if (countdown > 0) {
            // Counting on every second frame makes the 11-step countdown last 22 frames.
            if (GameCanvas.frameTick % 2 == 0) {
                countdown--;
            }

            int centerX = TrackRenderer.screenWidth / 2;
            // Source x (11 - countdown) / 4 * 16 picks the frame: countdown 11 to 8 gives 0, 7 to
            // 4 gives 16, 3 to 0 gives 32. Below 3 the image also climbs 32 pixels per step plus 0
            // to 24 pixels of jitter.
            SpriteRenderer.queueImageRegion(98, centerX, TrackRenderer.screenHeight / 2 - (countdown < 3 ? (3 - countdown) * 32 + GameCanvas.frameTick % 4 * 8 : 0), 0, (11 - countdown) / 4 * 16, 65, 15, 3, (byte) 0, 6000);
        }

        // A lap banner slides in while waitTicks is above 80; its y is 60 - |90 - waitTicks| * 6,
        // so it is lowest, at 60, when waitTicks is 90 and sits at 6 at 81 or 99.
        if (player.waitTicks > 80) {
            SpriteRenderer.queueImage(88, TrackRenderer.screenWidth >>> 1, 60 - Math.abs(90 - player.waitTicks) * 6, 17, (byte) 0, 6001);
            GameCanvas.drawNumberStack(87, player.laps, (TrackRenderer.screenWidth >>> 1) - 8, 60 - Math.abs(90 - player.waitTicks) * 6 + 26, GameCanvas.lapDigitRects, 0, 0, 6002);
        }

        SpriteRenderer.queueImageRegion(99, 0, 0, 0, 0, 26, 26, 20, (byte) 0, depth);
        for (int i = 1; i < ranks.length; i++) {
            SpriteRenderer.queueImageRegion(99, i * 26, 0, 26, 0, 26, 26, 20, (byte) 0, depth);
        }

        // Each place shows a portrait from image 30, 20 pixels per variant, taken from the player
        // or the rival at that place.
        for (int i = 0; i < ranks.length; i++) {
            SpriteRenderer.queueImageRegion(30, i * 26 + 3, 3, (ranks[i] == 5 ? player.variant : rivals[ranks[i]].variant) * 20, 0, 20, 20, 20, (byte) 0, depth + 1);
        }

        SpriteRenderer.queueImageRegion(78, 240, 26, 89, 4, 34, 14, 24, (byte) 0, depth);
        // Shows frame laps - 1, or 0 on lap 0, each frame 16 pixels wide.
        SpriteRenderer.queueImageRegion(78, 225, 22, (player.laps <= 0 ? 0 : player.laps - 1) * 16, 0, 16, 18, 24, (byte) 0, depth + 1);
        SpriteRenderer.queueImageRegion(78, 229, 34, 48, 5, 8, 13, 24, (byte) 0, depth + 1);
        SpriteRenderer.queueImageRegion(78, 239, 38, 45 + GameCanvas.speedTable[GameCanvas.savedLevel] * 11, 4, 11, 14, 24, (byte) 0, depth + 1);
        SpriteRenderer.queueImageFrame(37, 0, 320, healthRects[7], 36, (byte) 0, depth);

        // 98 health shows 7 segments; 50 shows 3.
        for (int i = 0; i < player.health * 7 / 98; i++) {
            SpriteRenderer.queueImageFrame(37, healthX[i], 320 + healthY[i], healthRects[i], 36, (byte) 0, depth);
        }

        SpriteRenderer.queueImage(42, 22, 320, 36, (byte) 0, depth);
        // Displayed speed is speed * 340 / 7: speed 6 shows 291 and the nitro speed 10 shows 485.
        drawDigits(43, 42, 318, 7, 9, 9, player.speed * 340 / 7, depth + 1);
        SpriteRenderer.queueImage(23, 240, 320, 40, (byte) 0, depth);
        // Gauge bar width is gauge * 33 / 98 pixels, so 98 fills 33 and 49 fills 16.
        SpriteRenderer.queueImageRegion(22, 203, 304, 0, 0, player.gauge * 33 / 98, 10, 20, (byte) 0, depth);
    }

    /**
     * Draws from the least significant digit at x leftward: 291 puts 1 at x, 9 at x - spacing and
     * 2 at x - 2 * spacing. A value of 0 or less draws nothing.
     */
    private static void drawDigits(int imageId, int x, int y, int digitWidth, int digitHeight, int spacing, int value, int depth) {
        // digits are drawn right to left
        while (value > 0) {
            SpriteRenderer.queueImageRegion(imageId, x, y, value % 10 * digitWidth, 0, digitWidth, digitHeight, 36, (byte) 0, depth);
            value /= 10;
            x -= spacing;
        }
    }

    /**
     * Updates and draws in this order: obstacles, landmarks, scenery, missiles, mines, shadows,
     * the fired missile, the player, then the rivals.
     */
    public void drawWorld(Graphics graphics) {
        updateTargets();

        for (int i = 0; i < obstacles.length; i++) {
            obstacles[i].project(TrackRenderer.playerIndex);
            if (obstacles[i].visible) {
                obstacles[i].draw(graphics);
            }
        }

        for (int i = 0; i < ramps.length; i++) {
            ramps[i].drawLandmarks(graphics);
        }

        for (int i = 0; i < scenery.length; i++) {
            scenery[i].update();
            scenery[i].draw(graphics);
        }

        for (int i = 0; i < missiles.length; i++) {
            missiles[i].update();
            missiles[i].draw(graphics);
        }

        for (int i = 0; i < mines.length; i++) {
            mines[i].update();
            mines[i].draw(graphics);
        }

        for (int i = 0; i < shadows.length; i++) {
            shadows[i].update();
            shadows[i].draw(graphics);
        }

        firedMissile.update();
        firedMissile.draw(graphics);
        // The player's trackPos is one point ahead of the camera index, so it moves only as the
        // camera advances.
        player.trackPos = TrackRenderer.wrapIndex(TrackRenderer.playerIndex + 1);
        player.updatePhysics();
        // Fixed screen row 308 plus the camera offset; nitro lifts the car 5 pixels.
        player.screenY = 308 + TrackRenderer.cameraOffset;
        player.viewZ = 100;
        if (nitroTimer > 0) {
            player.screenY -= 5;
        }

        // Every second nitro tick adds two exhaust animations of kind 1, 25 pixels apart behind
        // the car and shifted 6 or 12 pixels with the turn frame and side, plus speed lines.
        if (nitroTimer > 0 && nitroTimer % 2 == 0) {
            int shift = 0;
            if (player.animFrame != 0) {
                if (player.leftSide) {
                    shift = 6 * (player.animFrame == 1 ? 1 : 2);
                } else {
                    shift = -6 * (player.animFrame == 1 ? 1 : 2);
                }
            }

            addEffectWithSize(player.screenX - 17 + shift, player.screenY + 10 - player.shadowOffset, 1, 0, 0, activeLayer, 5002 - player.trackPos);
            addEffectWithSize(player.screenX + 8 + shift, player.screenY + 10 - player.shadowOffset, 1, 0, 0, activeLayer, 5002 - player.trackPos);
            // Eight groups of four values, one queueBox call each, at depth 4990 - trackPos.
            short[] lines = new short[]{40, 40, 20, 60, 50, 50, 30, 70, 220, 60, 200, 40, 210, 70, 190, 50, 20, 260, 40, 280, 30, 250, 50, 270, 220, 260, 200, 280, 210, 250, 190, 270};

            for (int i = 0; i < lines.length; i += 4) {
                SpriteRenderer.queueBox((byte) 3, lines[i], lines[i + 1], lines[i + 2], lines[i + 3], 16777215, 4990 - player.trackPos);
            }
        }

        // Rivals update their physics and draw after the player each frame.
        player.draw(graphics);

        for (int i = 0; i < rivals.length; i++) {
            rivals[i].updatePhysics();
            rivals[i].draw(graphics);
        }
    }

    /**
     * Copies target.length bytes from the start of source, so source must be at least that long.
     */
    private void copyBytes(byte[] target, byte[] source) {
        for (int i = 0; i < target.length; i++) {
            target[i] = source[i];
        }
    }

    /**
     * Exchanges contents element by element over first.length, leaving both array objects in
     * place.
     */
    private void swapInts(int[] first, int[] second) {
        for (int i = 0; i < first.length; i++) {
            int temp = second[i];
            second[i] = first[i];
            first[i] = temp;
        }
    }

    /**
     * Sorts rows ascending by column 2 in place. The forward pass walks from index to the end;
     * when a row is larger than the next they swap, and the backward pass carries the smaller row
     * down until its left neighbour is not larger. Recursion depth grows with the number of rows.
     */
    private void siftRow(int index, boolean forward, int[][] rows) {
        if (forward) {
            if (index + 1 < rows.length) {
                if (rows[index][2] > rows[index + 1][2]) {
                    swapInts(rows[index], rows[index + 1]);
                    siftRow(index, false, rows);
                }

                siftRow(index + 1, true, rows);
            }
        } else if (index - 1 >= 0 && rows[index][2] < rows[index - 1][2]) {
            swapInts(rows[index], rows[index - 1]);
            siftRow(index - 1, false, rows);
        }
    }

    /**
     * The unsigned shift clears the sign bit, so the remainder is 0 to max inclusive: randomInt(1)
     * gives 0 or 1 and randomInt(0) always 0.
     */
    public static int randomInt(int max) {
        return (random.nextInt() >>> 1) % (max + 1);
    }

    /**
     * textScroll carries the scroll offset from one frame to the next.
     */
    void addText(int x, int y, int window, int period, String text) {
        textScroll = drawText(x, y, window, period, text, textScroll);
    }

    /**
     * Computes the next marquee offset: it rises by one every period frames and wraps to 0 at
     * length + window, and a stale offset already past that is reset first. With 10 characters and
     * window 5 it cycles 0 to 14.
     */
    static int drawText(int x, int y, int window, int period, String text, int scroll) {
        int length = text.length();
        if (scroll >= length + window) {
            scroll = 0;
        }

        if (GameCanvas.frameTick % period == 0) {
            scroll++;
            if (scroll >= length + window) {
                scroll = 0;
            }
        }

        return scroll;
    }

    /**
     * Deletes and recreates the store and writes one record, so it gets ID 1, the ID loadGame
     * reads. The record holds 4 unlock flags, 64 upgrade flags at one byte each, coins as a 4-byte
     * int and the level byte, 73 bytes in all. Store and I/O errors are thrown to the caller.
     */
    public static void saveGame() throws Exception {
        deleteStore();
        openStore();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        for (int i = 0; i < unlockedFlags.length; i++) {
            out.writeBoolean(unlockedFlags[i]);
        }

        for (int i = 0; i < ownedUpgrades.length; i++) {
            for (int j = 0; j < ownedUpgrades[i].length; j++) {
                out.writeBoolean(ownedUpgrades[i][j]);
            }
        }

        out.writeInt(coins);
        out.writeByte(unlockedLevel);
        byte[] data = bytes.toByteArray();
        bytes.close();
        out.close();
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    /**
     * Reads record 1 in exactly the order saveGame writes it. Any failure, such as no record yet,
     * closes the store and returns false; fields read before the failure keep their new values.
     */
    public static boolean loadGame() {
        openStore();

        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream in = new DataInputStream(bytes);

            for (int i = 0; i < unlockedFlags.length; i++) {
                unlockedFlags[i] = in.readBoolean();
            }

            for (int i = 0; i < ownedUpgrades.length; i++) {
                for (int j = 0; j < ownedUpgrades[i].length; j++) {
                    ownedUpgrades[i][j] = in.readBoolean();
                }
            }

            coins = in.readInt();
            unlockedLevel = in.readByte();
            bytes.close();
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException closeError) {
            }

            e.printStackTrace();
            return false;
        }
    }

    /**
     * Errors, for example when no store exists yet, are printed and ignored.
     */
    public static void deleteStore() {
        try {
            RecordStore.deleteRecordStore("DLM");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the store, creating it if missing; on failure store keeps its previous value.
     */
    private static void openStore() {
        try {
            store = RecordStore.openRecordStore("DLM", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * car must be 0 to 3, since costs holds 3 bytes per car and ownedUpgrades has 4 rows. Base is
     * 10 times costs[car*3], plus upgradeValues for owned entries 4 to 8, 12 and 13. Car 0 fully
     * upgraded gives 100 + 125 + 25 = 250.
     */
    public short getSpeedBonus(byte car) {
        short bonus = 0;
        bonus += costs[car * 3] * 10;
        bonus += ownedUpgrades[car][4] ? upgradeValues[4] : 0;
        bonus += ownedUpgrades[car][5] ? upgradeValues[5] : 0;
        bonus += ownedUpgrades[car][6] ? upgradeValues[6] : 0;
        bonus += ownedUpgrades[car][7] ? upgradeValues[7] : 0;
        bonus += ownedUpgrades[car][8] ? upgradeValues[8] : 0;
        bonus += ownedUpgrades[car][12] ? upgradeValues[12] : 0;
        bonus += ownedUpgrades[car][13] ? upgradeValues[13] : 0;
        return bonus;
    }

    /**
     * Base costs[car * 3 + 1] plus owned entries 9 to 11; car 0 fully upgraded gives 10 + 1 + 2 +
     * 3 = 16. car must be 0 to 3, as in getSpeedBonus.
     */
    public byte getHandlingBonus(byte car) {
        byte bonus = 0;
        bonus += costs[car * 3 + 1];
        bonus += ownedUpgrades[car][9] ? upgradeValues[9] : 0;
        bonus += ownedUpgrades[car][10] ? upgradeValues[10] : 0;
        bonus += ownedUpgrades[car][11] ? upgradeValues[11] : 0;
        return bonus;
    }

    /**
     * Rebuilds ranks from scratch on each call. Progress is trackPos plus laps times the loop
     * length, so a racer a lap ahead outranks any position on the lap behind.
     */
    public void rankRacers() {
        int length = TrackRenderer.points.length;
        int[] progress = new int[]{rivals[0].trackPos + rivals[0].laps * length, rivals[1].trackPos + rivals[1].laps * length, rivals[2].trackPos + rivals[2].laps * length, rivals[3].trackPos + rivals[3].laps * length, rivals[4].trackPos + rivals[4].laps * length, player.trackPos + player.laps * length};
        ranks = new int[]{0, 1, 2, 3, 4, 5};

        // bubble sort by progress, highest first
        for (int pass = 1; pass < progress.length; pass++) {
            for (int i = 0; i < progress.length - pass; i++) {
                // Only strictly larger progress moves up, so in a tie the lower index stays first
                // and a tied rival, index 0 to 4, places ahead of the player, index 5.
                if (progress[i] < progress[i + 1]) {
                    int rank = ranks[i];
                    int value = progress[i];
                    ranks[i] = ranks[i + 1];
                    progress[i] = progress[i + 1];
                    progress[i + 1] = value;
                    ranks[i + 1] = rank;
                }
            }
        }
    }
}
