/*
 * A full-screen MIDP canvas that runs the whole game from paint: each repaint takes one key
 * snapshot from a small queue, works out which keys were newly pressed, then switches on
 * screenState to update and draw the current screen. Loading is spread over many frames as switch
 * cases keyed on Screens.loadStep (10, 20, 30 and so on), so sprite tables, frame caches, map
 * layers, scene scripts and actors are built a piece at a time. The map is kept in a wrapping
 * offscreen tile buffer that is redrawn only along newly exposed rows and columns. Actors live in
 * a fixed pool of 500 shells, linked into active and free lists and depth-sorted each frame.
 * Progress is serialized into a byte array and stored in a three-record RecordStore, and run()
 * paces repaints at about 70 ms each.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 游戏画布 - 画面管理、渲染、按键处理、资源加载
public final class GameCanvas extends FullCanvas implements Runnable, GameTables {
    /**
     * Created on the first frame of state 0 and released, though not set back to null, once
     * SplashScreen.running turns false and the game moves on to state 53.
     */
    private SplashScreen titleView;
    public static Midlet midlet;
    /**
     * Sprites, drawables and images share one index space sized by the sprite count in /a.bin, so
     * an id such as 67 names the same entry in all three arrays. The loading steps attach
     * drawables[i] to sprites[i].frames and images[i] to sprites[i].image.
     */
    static Sprite[] sprites;
    /**
     * Raw actor and cutscene block of the current scene. loadScene reads it and parseActorData
     * walks it, keeping each actor record's start offset in actorOffsets.
     */
    static byte[] actorData;
    static int[] actorOffsets;
    /**
     * Four shorts per actor, starting at index actorId << 2. getActorRect copies them into a
     * rectangle, which updateWorld tests against viewRect to decide when an actor is activated or
     * dropped.
     */
    static short[] tileAttrs;
    private static byte[] mapBytes;
    private static int actorCount;
    /**
     * One flag word per scene actor. updateWorld activates an inactive actor only when bit 8 is
     * set and bits 0x800 and 0x1000 are clear. Bit 0x10 spawns the actor at load, skips the view
     * test and stops the actor from being dropped when out of view; 0x20 also stops it being
     * dropped, and 0x40 holds it back during a cutscene. Bit 0x200 marks cutscene participants,
     * which are kept while a cutscene or script skip is running.
     */
    static int[] actorFlags;
    /**
     * Selects the branch of paint's switch. changeScreen writes it and also resets frameCounter;
     * apart from that, only the reset to 0 in loadGameData writes it.
     */
    public static int screenState = 0;
    /**
     * Screen recorded before the current one. changeScreen leaves it alone when entering or
     * leaving pause state 50, or when going to Screens.pausedScreen, so a round trip through pause
     * keeps the screen that was in use before it.
     */
    public static int prevScreenState;
    /**
     * Frames since the last changeScreen or resetActors call; paint increments it once at the end
     * of every frame.
     */
    public static int frameCounter;
    /**
     * Held only during load step 10 of state 53, while the sprite table in /a.bin is read; it is
     * then closed and set back to null.
     */
    private static DataInputStream resourceStream;
    private static int spriteCount;
    static Image[] images;
    /**
     * Height of the world view in pixels. The offscreen buffer size, the visible tile range and
     * the camera clamps all use it next to the fixed width of 240.
     */
    private static short screenHeight = 320;
    static FrameCache[] drawables;
    public static Graphics graphics;
    /**
     * Speed passed to Screens.startFade when a loaded map is first shown, in runPhase step 70 and
     * updateScreenLogic step 60.
     */
    private static int fadeSpeed = 5;
    /**
     * Enemy battle cache ids that loadEnemySprites drops before it loads a new pair. 45 to 55 are
     * the ids it maps to the zhandou_*.i files, in the same order as the file list in the static
     * initializer.
     */
    private static int[] zhandouIds = {45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55};
    /**
     * The saved* fields carry the party's hp, mp, gold, skill points and experience targets across
     * a map reload. updateScreenLogic fills them in step 10 and writes them back in step 90,
     * storeStats fills them from the max stats, and deserializeGame sets the player's hp and mp.
     */
    private static int savedPlayerHp;
    private static int savedPartnerHp;
    private static int savedPlayerMp;
    private static int savedPartnerMp;
    private static int savedGold;
    private static int savedSkillPoints;
    private static int savedPlayerExpNeeded;
    private static int savedPartnerExpNeeded;
    /**
     * Enemy cache ids picked by loadEnemySprites for the current stage; -1 means none was picked.
     */
    static int lastZoneA;
    static int lastZoneB;
    /**
     * Bit 1 selects the exploration update and draw paths, and the value 2 selects the battle
     * path. switchMode leaves it at 1 whenever a battle ends, and state 54 sets it to 2 at load
     * step 80.
     */
    public static int updateMode;
    /**
     * Tile size in pixels. loadMapLayers overwrites it for each layer it reads, so the last
     * layer's size wins; resizeOffscreen, drawTiles and the camera all divide by it.
     */
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Tileset names read at the end of /p<scene>.bin. The loaders open them as "/" + name + ".i"
     * to build layer tilesets 0 and 1.
     */
    private static String tilesetNameA;
    private static String tilesetNameB;
    /**
     * Quest definitions of the current scene, read by loadScene. Each one gets a targetId equal to
     * its index, which handleQuest compares with questIndex.
     */
    public static Sequence[] mapObjects;
    /**
     * Quest status by stage and quest index. handleQuest sets 1 when a quest is accepted and 2
     * when it is completed, and will not accept a quest whose status is 1 or 4. loadScene sizes a
     * stage's row from that stage's quest count the first time the stage loads.
     */
    public static int[][] walkGrid;
    /**
     * Eight side-quest slots, kept packed toward index 0 when a quest finishes. freeQuestSlot
     * holds the first null slot, or -1 when every slot is taken.
     */
    public static Sequence[] activeQuests;
    private static int freeQuestSlot;
    public static Sequence mainQuest;
    /**
     * Set by loadGameData to a two-byte array whose first byte is -1.
     */
    public static byte[] saveBuffer;
    /**
     * Serialized trigger states, one entry per stage. saveSceneState writes them, and loadScene
     * replays them into LevelRecord.allRecords when that stage is loaded again. resetGame clears
     * the array, and loadScene recreates it sized by the scene count in /c.bin.
     */
    private static byte[][] sceneStates;
    /**
     * Version byte written first by serializeGame; deserializeGame ignores any record whose first
     * byte differs from it.
     */
    static int saveVersion;
    private static RecordStore recordStore;
    /**
     * Byte image of one save record, filled by serializeGame or loadRecord and written out by
     * writeRecord.
     */
    static byte[] saveData;
    /**
     * Forty packed slots: the low 8 bits hold the item id and the bits from 8 upward hold the
     * count, so 0 is an empty slot. addItem has a worked value.
     */
    public static int[] inventory;
    /**
     * Slot that addItem chose for the last new item; it is kept between calls.
     */
    public static int freeItemSlot;
    /**
     * Milliseconds summed by run() across frames. lastFrameTime is the start time of the frame in
     * progress.
     */
    private static int elapsedMs;
    private static long lastFrameTime;
    /**
     * Set by requestQuit. run() finishes the current frame, leaves its loop and calls exitGame.
     */
    private static boolean quitRequested;
    static Random random;
    private static int mapObjCount;
    /**
     * nameTable is filled from /s.bin only once. textTable is replaced on every loadGameData and
     * again by each loadMapLayers, and tipTable comes from /s.bin.
     */
    static String[] nameTable;
    static String[] textTable;
    static String[] tipTable;
    static short[] itemTable;
    /**
     * Eight shorts per level. This code reads only the last short of each group, at index (level
     * << 3) - 1, as the experience target, so level 1 reads index 7.
     */
    static short[] playerLevelTable;
    static short[] partnerLevelTable;
    static int[] itemPrices;
    private static int sizeCount;
    /**
     * Maps a scene actor id to the pool shell that holds it, or to -1 when the actor is inactive.
     * resetActors rebuilds it with actorCount entries at each scene load.
     */
    private static short[] actorSlotIndex;
    /**
     * Thirty unit references that switchMode deactivates and nulls when a battle ends.
     */
    static Unit[] actorPoolA;
    static Unit[] enemyUnits;
    static int[] slotCounts;
    /**
     * When a battle ends, this unit's scene actor gets flags 0x800 and 0x1000, which stop
     * updateWorld from activating it again, and its shell is released.
     */
    static Unit heldUnit;
    public static boolean lockLeft;
    /**
     * Fixed pool of 500 unit shells. nextIdx and prevIdx link them into two doubly linked lists,
     * the active list from activeHead and the free list from freeHead, so activation and release
     * take constant time and no Unit is allocated after loadGameData.
     */
    static Unit[] actorArr;
    static short[] nextIdx;
    private static short[] prevIdx;
    static int activeHead;
    private static int freeHead;
    private static short[] sortNext;
    /**
     * Shared loop cursor. Loops over the active list read the next index into it before updating a
     * unit, so the current unit may leave the active list inside the loop body. drawWorld reuses
     * it to walk the depth-sorted list.
     */
    private static int iterNext;
    /**
     * Ids handed out to actors activated with a negative id. Shell i starts at -i - 64 and drops
     * by 64 on each release, so -key & 0x3f still gives i for shells below 64 while ids from
     * earlier activations stop matching. For example, shell 5 starts at -69 and becomes -133 after
     * one release.
     */
    private static int[] actorKeys;
    private static int activeCount;
    /**
     * Layer count and per-layer sizes from /p<scene>.bin. Layer 0 bounds tile drawing and the
     * camera, and layer 2 is the one the collision lookups read.
     */
    private static int layerCount;
    private static int[] layerWidths;
    private static int[] layerHeights;
    private static byte[][] layerTiles;
    static int[] layerPixelWidths;
    /**
     * Each pixel size is the layer's tile count times the tile size that was current when that
     * layer was read.
     */
    static int[] layerPixelHeights;
    /**
     * When false, drawWorld fills the view with a plain colour instead of copying the tile buffer.
     */
    private static boolean drawBackgroundEnabled;
    /**
     * Makes the next updateTileBuffer call repaint the whole visible tile range. resetActors and
     * leaveBattle set it.
     */
    private static boolean redrawAll;
    /**
     * Inclusive tile range currently drawn in the offscreen buffer. updateTileBuffer compares it
     * with the new range so it draws only the columns and rows that have just come into view.
     */
    private static int viewCellX0;
    private static int viewCellX1;
    private static int viewCellY0;
    private static int viewCellY1;
    /**
     * Offscreen buffer size, at least one tile larger than the view in each direction (see
     * resizeOffscreen). Drawing positions wrap modulo these sizes.
     */
    private static int bufW;
    private static int bufH;
    private static Image bufImage;
    private static Graphics bufGraphics;
    /**
     * Tilesets for map layers 0 and 1, indexed by layer number in drawTiles.
     */
    private static FrameCache[] layerTilesets;
    /**
     * bgImages[0] holds the battle backdrop loaded in state 54. drawWorld copies the array
     * reference into bgCurrent before drawing it.
     */
    private static Image[] bgImages;
    private static Image[] bgCurrent;
    /**
     * Counts ticks while the camera is not easing. Once the count passes 3 with no dialog open,
     * updateWorld turns smoothCamera back on.
     */
    private static int bgFrame;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    /**
     * Bounds that updateCamera checks against the view centre. After clamping once, each one
     * returns to its default: 0 for the minimums and Integer.MAX_VALUE for the maximums.
     */
    private static int minCamY;
    private static int maxCamY;
    private static int minCamX;
    private static int maxCamX;
    /**
     * Top-left corner of the view in map pixels; viewRect and the tile buffer follow it.
     */
    static int cameraX;
    static int cameraY;
    private static int camVelX;
    private static int camVelY;
    /**
     * View rectangle as x0, y0, x1, y1, covering 240 by 320 pixels from the camera corner. Every
     * updateCamera call rebuilds it, and intersects tests it for actor activation and for
     * triggers.
     */
    static short[] viewRect;
    private static int cameraCenterX;
    private static int cameraCenterY;
    /**
     * When neither is -1, they confine both the camera and the player's x to this pixel range.
     */
    private static int clampLeft;
    private static int clampRight;
    /**
     * Camera x from the previous updateCamera call. It holds the camera still when the view's
     * right edge would reach clampRight.
     */
    private static int lastCameraX;
    private static boolean flagH;
    /**
     * While true, updateWorld eases the camera with updateCamera(true) every tick. The end of a
     * cutscene turns it off for a few ticks.
     */
    static boolean smoothCamera;
    private static boolean idleFlag;
    /**
     * A nonzero value stops cameraX from going below it. It is applied after viewRect has been
     * built.
     */
    private static int cameraMinX;
    /**
     * shakeTicks counts down while it is 0 or more, and shakeOffset is added to the player's x
     * when the camera target is worked out.
     */
    private static int shakeTicks;
    private static int shakeOffset;
    private static boolean atEdge;
    /**
     * Cutscene tables built by parseActorData. Sequence i runs for sequenceLengths[i] frames and
     * moves sequenceActorCounts[i] actors, whose ids are in sequenceActors[i] and whose keyframes
     * are 9-byte records in sequenceFrames[i].
     */
    private static int sequenceCount;
    private static short[] sequenceLengths;
    private static byte[] sequenceActorCounts;
    private static short[][] sequenceActors;
    static byte[][][] sequenceFrames;
    /**
     * Index of the running cutscene, or -1 for none. Setting it while sequenceFrame is below 0
     * makes updateWorld start that sequence on the next tick.
     */
    static int currentSequence;
    static int sequenceFrame;
    /**
     * Grows by 3 on each tick of a running sequence.
     */
    static int sequenceTime;
    /**
     * Scene id of the sequence actor whose unitType is 89. The camera follows it, and it is
     * released when the sequence ends.
     */
    private static int sequenceCameraActor;
    /**
     * Unit the camera follows while cutscene is true; at other times the camera follows
     * Unit.leftUnit.
     */
    static Unit cameraTarget;
    /**
     * While true, units with a path frame follow their paths, actors flagged 0x40 stay inactive,
     * and the camera uses its cutscene offset and speed limits.
     */
    static boolean cutscene;
    /**
     * keysHeldPrev is the snapshot used for this frame, keysPressed holds the bits that went down
     * since the previous snapshot, and keysEdge holds bits pressed twice in quick succession.
     */
    private static int keysHeldPrev;
    private static int keysPressed;
    private static int keysEdge;
    /**
     * keyPending and keyHoldTicks remember the last press so that paint can spot a second press of
     * the same keys within 4 frames.
     */
    private static int keyPending;
    private static int keyHoldTicks;
    /**
     * Live key bits, updated by keyPressed and keyReleased on the event thread.
     */
    private static int keyBits;
    /**
     * Ring buffer of key snapshots, consumed one per frame, so a press and release that both
     * happen within one frame are each seen. One of the 6 entries stays empty to tell a full queue
     * from an empty one, so it holds at most 5 snapshots.
     */
    private static int[] keyQueue;
    private static int keyQueueHead;
    private static int keyQueueTail;

    static {
        String[] battleSpriteFiles = {"/zhandou_daoshi.i", "/zhandou_dianwei.i", "/zhandou_dongzhuo.i", "/zhandou_guihuo.i",
                "/zhandou_huaxiong.i", "/zhandou_kulou.i", "/zhandou_lang.i", "/zhandou_lvbu.i", "/zhandou_wenguan.i",
                "/zhandou_wujiang.i", "/zhandou_xiong.i"};
        // -1 means no enemy pair has been picked yet.
        lastZoneA = -1;
        lastZoneB = -1;
        updateMode = 1;
        // Default 20 by 20 tile size, used until a map's layers are read; the resizeOffscreen call
        // in loadGameData runs with it.
        tileWidth = 20;
        tileHeight = 20;
        activeQuests = new Sequence[8];
        // A record is accepted by deserializeGame only if its first byte equals this value.
        saveVersion = 100;
        inventory = new int[40];
        random = new Random();
        itemTable = new short[]{0, 2, 300, 0, 0, 0, 0, 0, 5, 1000, 0, 0, 0, 0, 1, 2, 300, 0, 0, 0, 0, 1, 5, 1000, 0, 0, 0, 0, 2,
                5, 1000, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0,
                7, 0, 0, 0, 0, 0, 0, 0, 0, 500, 0, 0, 0, 0, 0, 0, 1200, 0, 0, 0, 0, 0, 0, 3000, 0, 0, 0, 0, 1, 0, 500,
                0, 0, 0, 0, 1, 0, 1200, 0, 0, 0, 0, 1, 0, 3000, 0, 0, 0, 0, 8, 2, 0, 0, 0, 0, 0, 8, 6, 0, 0, 0, 0, 0, 9,
                0, 0, 0, 0, 0, 0, 11, 0, 5, 0, 0, 0, 0, 11, 0, 15, 0, 0, 100, 0, 11, 0, 30, 5, 0, 200, 0, 11, 0, 50, 5,
                5, 200, 200, 11, 0, 98, 9, 9, 500, 500, 12, 0, 4, 0, 0, 0, 0, 12, 0, 12, 0, 0, 0, 0, 12, 0, 28, 4, 0,
                120, 0, 12, 0, 46, 5, 5, 180, 180, 12, 0, 88, 6, 6, 400, 400, 13, 0, 3, 0, 0, 0, 0, 13, 0, 10, 0, 0, 60,
                0, 13, 0, 24, 3, 0, 80, 0, 13, 0, 38, 1, 1, 150, 150, 13, 0, 80, 3, 3, 300, 300, 14, 0, 4, 0, 0, 0, 0,
                14, 0, 12, 0, 0, 0, 0, 14, 0, 28, 4, 0, 120, 0, 14, 0, 46, 5, 5, 180, 180, 14, 0, 88, 6, 6, 400, 400};
        playerLevelTable = new short[]{300, 200, 18, 9, 6, 8, 5, 50, 400, 220, 22, 15, 10, 14, 10, 100, 500, 240, 27, 21, 14, 20, 15,
                200, 600, 260, 32, 27, 18, 26, 20, 300, 700, 280, 38, 33, 22, 32, 25, 400, 800, 300, 45, 39, 26, 38, 30,
                500, 900, 320, 52, 45, 30, 44, 35, 600, 1000, 340, 59, 51, 34, 50, 40, 700, 1100, 360, 66, 57, 38, 56,
                45, 800, 1200, 380, 73, 63, 42, 62, 50, 900, 1300, 410, 80, 69, 46, 68, 55, 1050, 1400, 440, 87, 75, 50,
                74, 60, 1200, 1500, 470, 94, 81, 54, 80, 65, 1350, 1600, 500, 101, 87, 58, 86, 70, 1500, 1700, 530, 108,
                93, 62, 92, 75, 1650, 1800, 560, 115, 99, 66, 98, 80, 1800, 1900, 590, 122, 105, 70, 104, 85, 1950,
                2000, 620, 129, 111, 74, 110, 90, 2100, 2100, 650, 136, 117, 78, 116, 95, 2250, 2200, 680, 144, 125, 83,
                122, 100, 2400, 2400, 730, 152, 133, 88, 128, 105, 2600, 2600, 780, 160, 141, 93, 134, 110, 2800, 2800,
                830, 168, 149, 98, 140, 115, 3000, 3000, 880, 176, 157, 103, 146, 120, 3200, 3200, 930, 184, 165, 108,
                152, 125, 3400, 3400, 980, 192, 173, 113, 158, 130, 3600, 3600, 1030, 200, 181, 118, 164, 135, 3800,
                3800, 1080, 208, 189, 123, 170, 140, 4000, 4000, 1130, 216, 197, 128, 176, 145, 4200, 4200, 1180, 224,
                205, 133, 182, 150, 4500, 4400, 1250, 232, 213, 138, 188, 155, 4800, 4600, 1320, 240, 221, 143, 194,
                160, 5100, 4800, 1390, 248, 229, 148, 200, 165, 5400, 5000, 1460, 256, 237, 153, 206, 170, 5700, 5200,
                1530, 264, 245, 158, 212, 175, 6000, 5400, 1600, 272, 253, 163, 218, 180, 6300, 5600, 1670, 280, 261,
                168, 224, 185, 6600, 5800, 1740, 288, 269, 173, 230, 190, 6900, 6000, 1810, 296, 277, 178, 236, 195,
                7200, 6000, 1880, 300, 280, 180, 240, 200, 7500};
        partnerLevelTable = new short[]{240, 300, 12, 8, 10, 9, 5, 50, 330, 330, 16, 14, 17, 15, 10, 100, 420, 360, 20, 20, 24, 21, 15,
                200, 510, 390, 22, 26, 31, 27, 20, 300, 600, 420, 24, 32, 38, 33, 25, 400, 690, 450, 26, 38, 45, 39, 30,
                500, 780, 480, 30, 44, 52, 45, 35, 600, 870, 510, 34, 50, 59, 51, 40, 700, 960, 540, 38, 56, 66, 57, 45,
                800, 1050, 570, 42, 62, 73, 63, 50, 900, 1140, 620, 46, 68, 80, 69, 55, 1050, 1230, 670, 50, 74, 87, 75,
                60, 1200, 1320, 720, 54, 80, 94, 81, 65, 1350, 1410, 770, 58, 86, 101, 87, 70, 1500, 1500, 820, 62, 92,
                108, 93, 75, 1650, 1590, 870, 66, 98, 115, 99, 80, 1800, 1680, 920, 70, 104, 122, 105, 85, 1950, 1770,
                970, 74, 110, 129, 111, 90, 2100, 1860, 1020, 78, 116, 136, 117, 95, 2250, 1950, 1070, 83, 122, 144,
                125, 100, 2400, 2100, 1150, 88, 128, 152, 133, 105, 2600, 2250, 1230, 93, 134, 160, 141, 110, 2800,
                2400, 1310, 98, 140, 168, 149, 115, 3000, 2550, 1390, 103, 146, 176, 157, 120, 3200, 2700, 1470, 108,
                152, 184, 165, 125, 3400, 2850, 1550, 113, 158, 192, 173, 130, 3600, 3000, 1630, 118, 164, 200, 181,
                135, 3800, 3150, 1710, 123, 170, 208, 189, 140, 4000, 3300, 1790, 128, 176, 216, 197, 145, 4200, 3450,
                1870, 133, 182, 224, 205, 150, 4500, 3600, 1950, 138, 188, 232, 213, 155, 4800, 3750, 2030, 143, 194,
                240, 221, 160, 5100, 3900, 2110, 148, 200, 248, 229, 165, 5400, 4050, 2190, 153, 206, 256, 237, 170,
                5700, 4200, 2270, 158, 212, 264, 245, 175, 6000, 4350, 2350, 163, 218, 272, 253, 180, 6300, 4500, 2430,
                168, 224, 280, 261, 185, 6600, 4650, 2510, 173, 230, 288, 269, 190, 6900, 4800, 2590, 178, 236, 296,
                277, 195, 7200, 5000, 2670, 180, 240, 300, 280, 200, 7500};
        itemPrices = new int[]{1000, 5000, 1000, 5000, 20000, 100, 100, 100, 100, 100, 100, 500, 1000, 100, 500, 1000, 500, 2000,
                200, 200, 800, 2000, 5000, 20000, 200, 800, 2000, 5000, 20000, 200, 800, 2000, 5000, 20000, 200, 800,
                2000, 5000, 20000};
        actorPoolA = new Unit[30];
        enemyUnits = new Unit[3];
        slotCounts = new int[3];
        drawBackgroundEnabled = true;
        layerTilesets = new FrameCache[4];
        bgImages = new Image[1];
        bgCurrent = new Image[1];
        bgFrame = 0;
        viewRect = new short[4];
        flagH = false;
        smoothCamera = true;
        idleFlag = false;
        currentSequence = -1;
        keyQueue = new int[6];
    }

    /**
     * Prepares a session: starting stage 47, levels 40 and 1, a pool of 500 Units, the effect
     * pool, the offscreen buffer and the string tables from /s.bin. A read error is swallowed, so
     * the tables after the failing read stay unset, and saveBuffer is set either way.
     */
    public static void loadGameData() {
        Screens.stage = 47;
        screenState = 0;
        // In tutorial mode the start phase becomes 1.
        if (Screens.tutorial) {
            Screens.startPhase = 1;
        }
        try {
            Unit.playerLevel = 40;
            Unit.partnerLevel = 1;
            // Every shell is created here, so the pool never allocates during play; resetActorPool
            // links the shells later.
            actorArr = new Unit[500];
            nextIdx = new short[500];
            prevIdx = new short[500];
            sortNext = new short[500];
            actorKeys = new int[500];
            for (int i = 0; i < 500; i++) {
                actorArr[i] = new Unit();
            }
            EffectSprite.initPool();
            // resizeOffscreen depends on tileWidth and tileHeight, which still hold the 20-pixel
            // defaults at this point.
            resizeOffscreen();
            DataInputStream dis;
            // /s.bin holds three tables (names, then texts, then tips); each starts with a short
            // count and an int byte length, followed by that many UTF strings.
            short nameCount = (dis = openResource("/s.bin")).readShort();
            int nameBytes = dis.readInt();
            // Names survive across calls, so a second call skips their block by its stored byte
            // length instead of parsing it again.
            if (nameTable == null) {
                nameTable = new String[nameCount];
                for (int i = 0; i < nameCount; i++) {
                    nameTable[i] = dis.readUTF();
                }
            } else {
                dis.skip(nameBytes);
            }
            short textCount = dis.readShort();
            // The text block's byte length is read but not needed, since the text table is always
            // parsed.
            dis.readInt();
            textTable = new String[textCount];
            for (int i = 0; i < textCount; i++) {
                textTable[i] = dis.readUTF();
            }
            short tipCount;
            tipTable = new String[tipCount = dis.readShort()];
            for (int i = 0; i < tipCount; i++) {
                tipTable[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception ex) {}
        (saveBuffer = new byte[2])[0] = -1;
    }

    public final void showNotify() {
        if (screenState != 10 && screenState != 37 && screenState != 22) {
            return;
        }
    }

    /**
     * When the app loses the screen outside the loading states 10, 37, 22 and 54, the screens are
     * paused and the pause screen is shown for the current state.
     */
    public final void hideNotify() {
        if (screenState != 10 && screenState != 37 && screenState != 22 && screenState != 54) {
            Screens.pauseScreens();
            Screens.showPauseScreen(screenState);
            return;
        }
    }

    /**
     * One frame: samples keys, advances the transition that follows a pause, then updates and
     * draws the current screenState. The world update, the loading steps and the key logic all run
     * inside this call, on the thread that paints.
     */
    protected final void paint(Graphics g) {
        graphics = g;
        int current;
        // A queued snapshot takes priority over the live bits, one per frame, so a quick tap
        // pressed and released between frames still shows as a press.
        if (keyQueueHead == keyQueueTail) {
            current = keyBits;
        } else {
            int queued = keyQueue[keyQueueTail];
            keyQueueTail = (keyQueueTail + 1) % 6;
            current = queued;
        }
        // Only bits that were up in the previous snapshot count as pressed, so a held key is
        // reported once.
        keysPressed = ~keysHeldPrev & current;
        keysHeldPrev = current;
        // keyHoldTicks counts frames since the last new press. A second press of the same bits
        // before it reaches 4 sets keysEdge. For example, a press on frame 0, a release, and
        // another press on frame 3 finds keyHoldTicks at 3 and sets the edge.
        keyHoldTicks++;
        if (keysPressed != 0) {
            if (keyPending != 0 && keyHoldTicks < 4 && keyPending == keysPressed) {
                keysEdge = keysPressed;
                keyPending = 0;
            } else {
                keyHoldTicks = 0;
                keysEdge = 0;
                keyPending = keysPressed;
            }
        } else if (keysEdge != 0) {
            keysEdge = 0;
        }
        // After leaving pause state 50, transitionStep counts up to 6, one step per frame, and
        // Screens.setMode(-1) runs on the frame where it is 5.
        if (Screens.transitionStep < 6 && prevScreenState == 50) {
            if (Screens.transitionStep >= 5) {
                Screens.setMode(-1);
            }
            Screens.transitionStep++;
        }
        switch (screenState) {
            // State 0 plays the splash, then starts boot loading in state 53 with a random load
            // length from 108 to 117.
            case 0:
                if (titleView == null) {
                    titleView = new SplashScreen(240, 320);
                }
                titleView.paint(g);
                if (!SplashScreen.running) {
                    titleView.releaseResources();
                    Screens.loadLength = 108 + randomRange(0, 9);
                    Screens.loadStep = 0;
                    Screens.drawBackgroundLayer(g, -1);
                    changeScreen(53);
                }
                break;
            case 8:
                Screens.drawTitle(g);
                break;
            // State 9 is exploration. The world is updated and drawn, quests get event 4 every
            // frame, and outside cutscenes key bit 65536 opens state 14 and key bit 131072 opens
            // state 18.
            case 9:
                updateWorld(false);
                drawWorld(g);
                if (updateMode == 1) {
                    Screens.drawBackground(g);
                }
                Screens.drawOverlay(g, 40, 40);
                if (Screens.bannerShown) {
                    Screens.drawBanner(g, 2);
                }
                notifyQuests(4, -1);
                if (updateMode == 1 && !cutscene) {
                    if (isPressed(65536)) {
                        changeScreen(14);
                        Screens.menuSlide = 10;
                    } else if (isPressed(131072)) {
                        changeScreen(18);
                    }
                }
                Screens.drawHud(g);
                break;
            case 10:
                Screens.drawBackgroundLayer(g, 9);
                runPhase();
                break;
            // State 11 reloads the title images that are not already held, plus the title caches,
            // in a single frame, then goes straight to state 8. Failures are swallowed, so the
            // screen change happens anyway.
            case 11:
                try {
                    if (Screens.titleImage == null) {
                        Screens.titleImage = Image.createImage("/title.n");
                    }
                    if (Screens.wordImage == null) {
                        Screens.wordImage = Image.createImage("/word24.n");
                    }
                    if (Screens.bgImage == null) {
                        Screens.bgImage = Image.createImage("/beijing.n");
                    }
                    if (Screens.zhaoyunImage == null) {
                        Screens.zhaoyunImage = Image.createImage("/tx_zhaoyun.n");
                    }
                    if (Screens.xiuerImage == null) {
                        Screens.xiuerImage = Image.createImage("/tx_xiuer.n");
                    }
                    drawables[79] = new FrameCache(openResource("/word23.i"));
                    drawables[79].useSlot(6);
                    sprites[79].frames = drawables[79];
                    drawables[88] = new FrameCache(openResource("/title_di.i"));
                    drawables[88].useSlot(6);
                    sprites[88].frames = drawables[88];
                    FrameCache.allocateSlot(6, 2000);
                    if (Screens.musicOn) {
                        Screens.setMode(-1);
                    }
                } catch (Exception ex) {}
                changeScreen(8);
                break;
            case 12:
                Screens.drawSlots(g);
                break;
            case 13:
                Screens.drawSummary(g);
                break;
            case 14:
                Screens.slideMenuPanel();
                drawWorld(g);
                Screens.drawGameMenu(g);
                Screens.drawBackground(g);
                EffectSprite.updateAll();
                EffectSprite.renderAll(g);
                break;
            case 15:
                Screens.drawSkills(g);
                break;
            case 17:
                updateWorld(false);
                drawWorld(g);
                Screens.drawBattleResult(g);
                break;
            case 18:
                drawWorld(g);
                Screens.drawBackground(g);
                Screens.drawQuestList(g);
                break;
            // Over the world, state 19 either closes the speech panel or draws the player's or the
            // partner's speech, depending on Screens.panelMode.
            case 19:
                drawWorld(g);
                Screens.drawBackground(g);
                if (Screens.panelHidden) {
                    Screens.closeSpeech(g);
                    break;
                }
                switch (Screens.panelMode) {
                    case 0:
                        Screens.drawPlayerSpeech(g);
                        Screens.clearTransient();
                        break;
                    case 1:
                        Screens.drawPartnerSpeech(g);
                        Screens.clearTransient();
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                Screens.drawWorldMap(g);
                break;
            // State 22 runs the map-to-map loading steps of updateScreenLogic behind the loading
            // background.
            case 22:
                Screens.drawBackgroundLayer(g, -1);
                updateScreenLogic();
                break;
            case 23:
                Screens.drawEnding(g);
                break;
            case 24:
                drawWorld(g);
                Screens.drawBackground(g);
                Screens.drawBuyChoice(g);
                Screens.clearTransient();
                break;
            case 26:
                drawWorld(g);
                Screens.drawBackground(g);
                Screens.drawShop(g);
                break;
            case 27:
                Screens.drawGameOver(g);
                break;
            case 29:
                drawWorld(g);
                Screens.drawBackground(g);
                Screens.drawQuestsFull(g);
                break;
            case 30:
                Screens.drawEquipment(g);
                break;
            case 31:
                Screens.drawSettings(g);
                break;
            case 33:
                Screens.drawRoster(g);
                break;
            case 34:
                Screens.drawItems(g);
                break;
            case 35:
                Screens.drawCredits(g);
                break;
            // State 37 shares runPhase with state 10; runPhase step 80 checks for 37 to restore hp
            // and mp from a loaded save.
            case 37:
                Screens.drawBackgroundLayer(g, 9);
                runPhase();
                break;
            case 39:
                Screens.drawInfo(g);
                break;
            case 40:
                drawWorld(g);
                Screens.drawInfo(g);
                break;
            case 41:
                drawWorld(g);
                Screens.drawSlots(g);
                break;
            case 50:
                Screens.drawPauseScreen(g);
                break;
            case 51:
                Screens.drawBackgroundLayer(g, -1);
                Screens.updateFade();
                break;
            case 52:
                Screens.updateFade();
                if (Screens.bannerShown) {
                    Screens.drawBanner(g, 2);
                }
                break;
            // State 53 is boot loading. Each frame runs at most one step, chosen by
            // Screens.loadStep, which paint itself never changes; loadStep values between the
            // listed steps do nothing.
            case 53:
                try {
                    switch (Screens.loadStep) {
                        case 10: {
                            // /a.bin holds an unsigned short sprite count, then for each sprite a
                            // byte and an 8-byte stamp, then for each sprite an unsigned short
                            // length followed by that many bytes of sprite data.
                            spriteCount = (resourceStream = openResource("/a.bin")).readUnsignedShort();
                            // The arrays are allocated only the first time. Sprites built earlier
                            // are kept, and their data is skipped by its stored length.
                            if (images == null) {
                                images = new Image[spriteCount];
                                drawables = new FrameCache[spriteCount];
                            }
                            if (sprites == null) {
                                sprites = new Sprite[spriteCount];
                            }
                            Sprite.formats = new int[spriteCount];
                            Sprite.stamps = new long[spriteCount];
                            for (int i = 0; i < spriteCount; i++) {
                                readUnsignedByte(resourceStream);
                                Sprite.stamps[i] = resourceStream.readLong();
                            }
                            for (int i = 0; i < spriteCount; i++) {
                                int length = resourceStream.readUnsignedShort();
                                if (sprites[i] != null) {
                                    resourceStream.skip(length);
                                } else {
                                    Sprite sprite = new Sprite();
                                    sprites[i] = sprite;
                                    sprite.load(resourceStream, i);
                                    Sprite.formats[i] = sprite.format;
                                }
                            }
                            resourceStream.close();
                            resourceStream = null;
                            // These boot caches join slot 5, which load step 20 then allocates in
                            // a single FrameCache.allocateSlot(5, 2000) call.
                            drawables[67] = new FrameCache(openResource("/icon01.i"));
                            drawables[67].useSlot(5);
                            sprites[67].frames = drawables[67];
                            drawables[77] = new FrameCache(openResource("/word22.i"));
                            drawables[77].useSlot(5);
                            sprites[77].frames = drawables[77];
                            drawables[70] = new FrameCache(openResource("/word01.i"));
                            drawables[70].useSlot(5);
                            sprites[70].frames = drawables[70];
                            drawables[60] = new FrameCache(openResource("/bg01.i"));
                            drawables[60].useSlot(5);
                            sprites[60].frames = drawables[60];
                            drawables[61] = new FrameCache(openResource("/bg02.i"));
                            drawables[61].useSlot(5);
                            sprites[61].frames = drawables[61];
                            drawables[63] = new FrameCache(openResource("/bg04.i"));
                            drawables[63].useSlot(5);
                            sprites[63].frames = drawables[63];
                            drawables[87] = new FrameCache(openResource("/diandi.i"));
                            drawables[87].useSlot(5);
                            sprites[87].frames = drawables[87];
                            break;
                        }
                        case 20:
                            FrameCache.allocateSlot(5, 2000);
                            break;
                        case 40:
                            if (Screens.titleImage == null) {
                                Screens.titleImage = Image.createImage("/title.n");
                            }
                            break;
                        case 50:
                            if (Screens.wordImage == null) {
                                Screens.wordImage = Image.createImage("/word24.n");
                            }
                            if (Screens.bgImage == null) {
                                Screens.bgImage = Image.createImage("/beijing.n");
                            }
                            if (Screens.zhaoyunImage == null) {
                                Screens.zhaoyunImage = Image.createImage("/tx_zhaoyun.n");
                            }
                            if (Screens.xiuerImage == null) {
                                Screens.xiuerImage = Image.createImage("/tx_xiuer.n");
                            }
                            break;
                        case 60:
                            // The title caches join slot 6, which step 70 allocates and
                            // releaseTitleResources clears.
                            drawables[79] = new FrameCache(openResource("/word23.i"));
                            drawables[79].useSlot(6);
                            sprites[79].frames = drawables[79];
                            drawables[88] = new FrameCache(openResource("/title_di.i"));
                            drawables[88].useSlot(6);
                            sprites[88].frames = drawables[88];
                            break;
                        case 70:
                            FrameCache.allocateSlot(6, 2000);
                            if (Screens.musicOn) {
                                Screens.setMode(-1);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {}
                Screens.drawBackgroundLayer(g, 8);
                break;
            // State 54 loads a battle. Step 20 frees the offscreen buffer and loads the battle
            // backdrop, step 40 opens caches 9 and 14 to 27, step 60 puts them in slot 4 and
            // allocates it, and step 80 unloads them and switches to battle mode 2.
            case 54:
                Screens.drawBackgroundLayer(g, 9);
                try {
                    switch (Screens.loadStep) {
                        case 20:
                            bufImage = null;
                            releaseBuffers();
                            bgImages[0] = Image.createImage("/bg_junying01.n");
                            break;
                        case 40:
                            drawables[9] = new FrameCache(openResource("/light.i"));
                            drawables[14] = new FrameCache(openResource("/s00.i"));
                            drawables[16] = new FrameCache(openResource("/s02.i"));
                            drawables[18] = new FrameCache(openResource("/s04.i"));
                            drawables[19] = new FrameCache(openResource("/s05.i"));
                            drawables[21] = new FrameCache(openResource("/s07.i"));
                            drawables[22] = new FrameCache(openResource("/s08.i"));
                            drawables[24] = new FrameCache(openResource("/s10.i"));
                            drawables[25] = new FrameCache(openResource("/s11.i"));
                            drawables[27] = new FrameCache(openResource("/s13.i"));
                            // On stage 49, caches 15, 20 and 26 are not opened here, and steps 60
                            // and 80 skip the same ids. 17 and 23 are never opened in this state,
                            // and the later steps skip them too.
                            if (Screens.stage != 49) {
                                drawables[15] = new FrameCache(openResource("/s01.i"));
                                drawables[20] = new FrameCache(openResource("/s06.i"));
                                drawables[26] = new FrameCache(openResource("/s12.i"));
                            }
                            break;
                        case 60:
                            for (int j = 14; j <= 27; j++) {
                                if (j != 17 && j != 23 && (Screens.stage != 49 || j != 15 && j != 20 && j != 26)) {
                                    drawables[j].useSlot(4);
                                    sprites[j].frames = drawables[j];
                                }
                            }
                            drawables[9].useSlot(4);
                            sprites[9].frames = drawables[9];
                            FrameCache.allocateSlot(4, 500);
                            break;
                        case 80:
                            for (int k = 14; k <= 27; k++) {
                                if (k != 17 && k != 23 && (Screens.stage != 49 || k != 15 && k != 20 && k != 26)) {
                                    drawables[k].unload(true, 0);
                                }
                            }
                            drawables[9].unload(true, 0);
                            // From here the world runs in battle mode. leaveBattle clears slot 4
                            // again when switchMode ends the battle.
                            updateMode = 2;
                            Screens.setMode(0);
                            break;
                        default:
                            break;
                    }
                    // Both the break inside the try and the one in the catch end state 54, so a
                    // failed step never falls through into state 55.
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 55:
                Screens.drawLoading(g);
                break;
            case 70:
                Screens.drawResult(g);
                break;
            default:
                break;
        }
        frameCounter++;
        Config.text.length();
    }

    /**
     * Sets up a new game: stage 47, levels 40 and 1, zero money and counters, and cleared
     * equipment, inventory, flags, quests and enemy units. Tutorial and start phase 1 are switched
     * on.
     */
    static void resetGame() {
        resizeOffscreen();
        Screens.stage = 47;
        Unit.playerLevel = 40;
        Unit.partnerLevel = 1;
        Screens.coins = 0;
        Screens.playTime = Screens.battleCount = Screens.winCount = Screens.killCount = Screens.stepCount = 0;
        Screens.forgetSkills();
        Unit.skillPoints = 0;
        // With sceneStates, walkGrid and the shared trigger values set to null, loadScene
        // recreates them from scratch when the next stage loads.
        sceneStates = null;
        walkGrid = null;
        LevelRecord.sharedValues = null;
        lockLeft = false;
        Unit.leftUnit = null;
        Unit.rightUnit = null;
        TileMover.targetX = 0;
        TileMover.targetY = 0;
        smoothCamera = true;
        for (int i = 0; i < Screens.equippedA.length; i++) {
            Screens.equippedA[i] = 0;
        }
        for (int i = 0; i < Screens.equippedB.length; i++) {
            Screens.equippedB[i] = 0;
        }
        for (int i = 0; i < Screens.progressFlags.length; i++) {
            Screens.progressFlags[i] = 0;
        }
        for (int i = 0; i < inventory.length; i++) {
            inventory[i] = 0;
        }
        for (int i = 0; i < Unit.rememberedStates.length; i++) {
            Unit.rememberedStates[i] = 0;
        }
        mainQuest = null;
        for (int i = 0; i < activeQuests.length; i++) {
            activeQuests[i] = null;
        }
        freeQuestSlot = 0;
        for (int i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i] = null;
        }
        for (int i = 0; i < Screens.upgradesA.length; i++) {
            Screens.upgradesA[i] = 0;
            Screens.upgradesB[i] = 0;
        }
        Unit.gold = 0;
        Screens.partnerJoined = false;
        Screens.showHelper = true;
        Screens.tutorial = true;
        Screens.startPhase = 1;
    }

    /**
     * Full map load used by states 10 and 37, one step per frame by Screens.loadStep. The steps
     * depend on their order: step 10 reads the scene and layers that step 20 needs for the tileset
     * names and actor data, step 60 attaches the caches opened in 30 to 50, and step 70 spawns
     * actors into the pool that step 10 reset. An exception ends the current step silently.
     */
    private static void runPhase() {
        try {
            switch (Screens.loadStep) {
                case 10:
                    resetMapState();
                    loadScene(Screens.stage);
                    loadMapLayers(Screens.stage);
                    // A pending TileMover.direction of 0 or more becomes the stage after the scene
                    // has been read, and is then cleared to -1.
                    if (TileMover.direction >= 0) {
                        Screens.stage = TileMover.direction;
                        TileMover.direction = -1;
                    }
                    // Runs after the stage is settled, so sharedValues[3] matches the final stage.
                    updateSceneFlag();
                    break;
                case 20:
                    layerTilesets[0] = new FrameCache(openResource(new StringBuffer().append("/").append(tilesetNameA).append(".i").toString()));
                    layerTilesets[1] = new FrameCache(openResource(new StringBuffer().append("/").append(tilesetNameB).append(".i").toString()));
                    // parseActorData reads the actorData that loadScene filled in step 10, and
                    // resetActors sizes actorSlotIndex from the actor count it finds.
                    parseActorData();
                    resetActors();
                    Screens.lvbuImage = Image.createImage("/tx_lvbu.n");
                    Screens.caocaoImage = Image.createImage("/tx_caocao.n");
                    break;
                case 30:
                    drawables[68] = new FrameCache(openResource("/icon02.i"));
                    drawables[69] = new FrameCache(openResource("/num01.i"));
                    drawables[72] = new FrameCache(openResource("/word03.i"));
                    drawables[71] = new FrameCache(openResource("/word02.i"));
                    drawables[73] = new FrameCache(openResource("/word04.i"));
                    drawables[75] = new FrameCache(openResource("/word06.i"));
                    drawables[76] = new FrameCache(openResource("/word07.i"));
                    drawables[23] = new FrameCache(openResource("/s09.i"));
                    drawables[8] = new FrameCache(openResource("/house2.i"));
                    drawables[80] = new FrameCache(openResource("/zhandou_bg01.i"));
                    drawables[83] = new FrameCache(openResource("/zhandou_icon.i"));
                    drawables[74] = new FrameCache(openResource("/word05.i"));
                    drawables[78] = new FrameCache(openResource("/word21.i"));
                    drawables[58] = new FrameCache(openResource("/zhaoyun.i"));
                    drawables[59] = new FrameCache(openResource("/zuoci.i"));
                    drawables[4] = new FrameCache(openResource("/animal.i"));
                    drawables[5] = new FrameCache(openResource("/mapicon.i"));
                    break;
                case 40:
                    drawables[12] = new FrameCache(openResource("/translate.i"));
                    drawables[11] = new FrameCache(openResource("/save.i"));
                    drawables[44] = new FrameCache(openResource("/xiuer.i"));
                    drawables[30] = new FrameCache(openResource("/lvbu.i"));
                    drawables[31] = new FrameCache(openResource("/man.i"));
                    drawables[32] = new FrameCache(openResource("/man01.i"));
                    drawables[33] = new FrameCache(openResource("/man02.i"));
                    drawables[84] = new FrameCache(openResource("/zhandou_num.i"));
                    drawables[85] = new FrameCache(openResource("/zhandou_num_up.i"));
                    drawables[86] = new FrameCache(openResource("/lv_num.i"));
                    drawables[62] = new FrameCache(openResource("/bg03.i"));
                    drawables[23] = new FrameCache(openResource("/s09.i"));
                    break;
                case 50:
                    drawables[66] = new FrameCache(openResource("/bg07.i"));
                    drawables[13] = new FrameCache(openResource("/shadow.i"));
                    drawables[57] = new FrameCache(openResource("/zhandou_zhaoyun.i"));
                    drawables[56] = new FrameCache(openResource("/zhandou_xiuer.i"));
                    drawables[28] = new FrameCache(openResource("/biaoqing.i"));
                    drawables[29] = new FrameCache(openResource("/child.i"));
                    drawables[31] = new FrameCache(openResource("/man.i"));
                    drawables[34] = new FrameCache(openResource("/man03.i"));
                    drawables[35] = new FrameCache(openResource("/man04.i"));
                    drawables[36] = new FrameCache(openResource("/man05.i"));
                    drawables[38] = new FrameCache(openResource("/man07.i"));
                    drawables[37] = new FrameCache(openResource("/man06.i"));
                    drawables[39] = new FrameCache(openResource("/npc.i"));
                    drawables[41] = new FrameCache(openResource("/props.i"));
                    drawables[42] = new FrameCache(openResource("/weapon.i"));
                    drawables[40] = new FrameCache(openResource("/old.i"));
                    drawables[43] = new FrameCache(openResource("/woman.i"));
                    break;
                case 60:
                    // Every opened cache joins slot 0 and is attached to its sprite, and any
                    // stored image is set on its sprite. Layer tileset 0 joins slot 1.
                    for (int i = 0; i < drawables.length; i++) {
                        if (drawables[i] != null) {
                            drawables[i].useSlot(0);
                            sprites[i].frames = drawables[i];
                        }
                        if (images[i] != null) {
                            sprites[i].image = images[i];
                        }
                    }
                    layerTilesets[0].useSlot(1);
                    break;
                case 70:
                    layerTilesets[1].useSlot(1);
                    // Both slots are allocated only after all their caches have joined. Right
                    // after the actors spawn, the caches are unloaded with unload(true, 0).
                    FrameCache.allocateSlot(0, 5000);
                    FrameCache.allocateSlot(1, 600);
                    Screens.startFade(10, fadeSpeed, -14671840, true);
                    // On every stage except 0, fadeLevel is set to 0 just after the fade starts.
                    if (Screens.stage != 0) {
                        Screens.fadeLevel = 0;
                    }
                    spawnActors();
                    for (int i = 0; i < drawables.length; i++) {
                        if (drawables[i] != null) {
                            drawables[i].unload(true, 0);
                        }
                    }
                    return;
                case 80:
                    Screens.setMode(1);
                    Screens.loadPlayerStats();
                    Screens.loadPartnerStats();
                    // In state 37, which loads a save, the player's hp and mp come from the values
                    // deserializeGame stored; otherwise the values from loadPlayerStats stay.
                    if (screenState == 37) {
                        Unit.leftUnit.stats[0] = savedPlayerHp;
                        Unit.leftUnit.stats[1] = savedPlayerMp;
                    }
                    Screens.resetBattleUi();
                    // Level n reads index 8n - 1, so the level must be at least 1. Level 40, for
                    // example, reads index 319.
                    Unit.playerExpNeeded = playerLevelTable[(Unit.playerLevel << 3) - 1];
                    Unit.partnerExpNeeded = partnerLevelTable[(Unit.partnerLevel << 3) - 1];
                    Screens.refreshMenus();
                    Screens.refreshQuests();
                    break;
                case 90:
                    loadActorSprites();
                    loadEnemySprites();
                    loadBossSprites();
                    return;
                default:
                    return;
            }
        } catch (Exception ex) {}
    }

    /**
     * Chooses one of two actor sprite sets for the stage. Stages 5 to 26, 35 to 37 and 47 use
     * actor01 and actor02; every other stage uses actor03, actor04, house1 and tree. Switching
     * sets clears slot 3 and nulls the other set's entries, and a set that is already loaded is
     * kept.
     */
    private static void loadActorSprites() {
        try {
            if (Screens.stage >= 5 && Screens.stage <= 26 || Screens.stage >= 35 && Screens.stage <= 37 || Screens.stage == 47) {
                // drawables[2] is non-null only while the other set is loaded, so it signals that
                // the set must change.
                if (drawables[2] != null) {
                    FrameCache.clearSlot(3, true);
                    drawables[0] = null;
                    drawables[1] = null;
                    drawables[2] = null;
                    drawables[7] = null;
                }
                if (drawables[0] == null) {
                    drawables[0] = new FrameCache(openResource("/actor01.i"));
                    drawables[0].useSlot(3);
                    sprites[0].frames = drawables[0];
                    drawables[1] = new FrameCache(openResource("/actor02.i"));
                    drawables[1].useSlot(3);
                    sprites[1].frames = drawables[1];
                    FrameCache.allocateSlot(3, 2000);
                }
                return;
            }
            if (drawables[0] != null) {
                FrameCache.clearSlot(3, true);
                drawables[0] = null;
                drawables[1] = null;
                drawables[2] = null;
                drawables[7] = null;
            }
            if (drawables[2] != null) {
                return;
            }
            drawables[2] = new FrameCache(openResource("/actor03.i"));
            drawables[2].useSlot(3);
            sprites[2].frames = drawables[2];
            drawables[3] = new FrameCache(openResource("/actor04.i"));
            drawables[3].useSlot(3);
            sprites[3].frames = drawables[3];
            drawables[7] = new FrameCache(openResource("/house1.i"));
            drawables[7].useSlot(3);
            sprites[7].frames = drawables[7];
            drawables[10] = new FrameCache(openResource("/tree.i"));
            drawables[10].useSlot(3);
            sprites[10].frames = drawables[10];
            FrameCache.allocateSlot(3, 2000);
        } catch (Exception ex) {}
    }

    /**
     * Cleans up after a battle. The caches state 54 opened into slot 4 are dropped, except 23 and,
     * on stage 49, also 15 and 20. The offscreen buffer is then rebuilt and fully redrawn at the
     * snapped camera position.
     */
    private static void leaveBattle() {
        FrameCache.clearSlot(4, true);
        for (int i = 14; i <= 27; i++) {
            if (i != 23 && (Screens.stage != 49 || i != 15 && i != 20)) {
                drawables[i] = null;
            }
        }
        drawables[57] = null;
        drawables[56] = null;
        releaseBuffers();
        // state 54 set bufImage to null, so resizeOffscreen creates the buffer again here.
        // redrawAll makes updateTileBuffer repaint every visible tile rather than only the new
        // edges.
        resizeOffscreen();
        updateCamera(true);
        redrawAll = true;
        updateTileBuffer(cameraX, cameraY);
    }

    /**
     * Fills the saved party values from maxStats, so the next restore in updateScreenLogic step 90
     * sets current hp and mp to those maximums. Partner values are taken only when a partner unit
     * exists.
     */
    static void storeStats() {
        if (Unit.leftUnit != null && Unit.leftUnit.stats != null) {
            Screens.loadPlayerStats();
            savedPlayerHp = Unit.leftUnit.maxStats[0];
            savedPlayerMp = Unit.leftUnit.maxStats[1];
        }
        savedGold = Unit.gold;
        savedSkillPoints = Unit.skillPoints;
        // This uses the same per-level indexing as runPhase, taking playerLevel for playerLevelTable and partnerLevel
        // for partnerLevelTable.
        savedPlayerExpNeeded = playerLevelTable[(Unit.playerLevel << 3) - 1];
        savedPartnerExpNeeded = partnerLevelTable[(Unit.partnerLevel << 3) - 1];
        if (Unit.rightUnit != null) {
            Screens.loadPartnerStats();
            savedPartnerHp = Unit.rightUnit.maxStats[0];
            savedPartnerMp = Unit.rightUnit.maxStats[1];
        }
    }

    /**
     * Map-to-map loading for state 22, one step per frame by Screens.loadStep: 10 saves the party
     * and drops the old stage's boss caches; 20 switches stage and reads the scene; 30 opens
     * tilesets and actors; 40 prepares the tilesets; 50 attaches sprites; 60 spawns; 70 and 80
     * load enemy and boss caches; 90 restores party values; 100 enters exploration.
     */
    public static void updateScreenLogic() {
        try {
            switch (Screens.loadStep) {
                case 10:
                    // The party is saved only when the previous screen was not 10 or 20, so a
                    // snapshot taken before those screens is kept.
                    if (prevScreenState != 10 && prevScreenState != 20) {
                        if (Unit.leftUnit != null && Unit.leftUnit.stats != null) {
                            savedPlayerHp = Unit.leftUnit.stats[0];
                            savedPlayerMp = Unit.leftUnit.stats[1];
                        }
                        savedGold = Unit.gold;
                        savedSkillPoints = Unit.skillPoints;
                        savedPlayerExpNeeded = Unit.playerExpNeeded;
                        savedPartnerExpNeeded = Unit.partnerExpNeeded;
                        if (Unit.rightUnit != null) {
                            savedPartnerHp = Unit.rightUnit.stats[0];
                            savedPartnerMp = Unit.rightUnit.stats[1];
                        }
                    }
                    // Slot 7 holds the boss caches. Each branch below nulls the boss cache entries
                    // listed for the stage being left.
                    FrameCache.clearSlot(7, true);
                    if (Screens.previousStage == 48) {
                        drawables[49] = null;
                        drawables[26] = null;
                        drawables[16] = null;
                        drawables[9] = null;
                    } else if (Screens.previousStage == 47) {
                        drawables[26] = null;
                        drawables[14] = null;
                    } else if (Screens.previousStage == 0) {
                        drawables[14] = null;
                    } else if (Screens.previousStage == 28) {
                        drawables[55] = null;
                        drawables[47] = null;
                    } else if (Screens.previousStage == 35) {
                        drawables[46] = null;
                    } else if (Screens.previousStage == 36) {
                        drawables[52] = null;
                    } else if (Screens.previousStage == 34) {
                        drawables[50] = null;
                    } else if (Screens.previousStage == 49) {
                        drawables[52] = null;
                        drawables[26] = null;
                        drawables[20] = null;
                        drawables[15] = null;
                    } else if (Screens.previousStage == 33) {
                        drawables[54] = null;
                    } else if (Screens.previousStage == 40) {
                        drawables[48] = null;
                    } else if (Screens.previousStage == 42) {
                        drawables[45] = null;
                    }
                    // resetMapState frees the pool and slot 1, and rememberedStates is cleared so
                    // that no unit state carries over into the next map.
                    Screens.mapCursor = 0;
                    resetMapState();
                    for (int i = 0; i < Unit.rememberedStates.length; i++) {
                        Unit.rememberedStates[i] = 0;
                    }
                    return;
                case 20:
                    // Unlike runPhase, this changes the stage before the scene is read, and
                    // previousStage records the stage being left.
                    if (TileMover.direction >= 0) {
                        Screens.previousStage = Screens.stage;
                        Screens.stage = TileMover.direction;
                        TileMover.direction = -1;
                    }
                    loadScene(Screens.stage);
                    loadMapLayers(Screens.stage);
                    break;
                case 30:
                    layerTilesets[0] = new FrameCache(openResource(new StringBuffer().append("/").append(tilesetNameA).append(".i").toString()));
                    layerTilesets[1] = new FrameCache(openResource(new StringBuffer().append("/").append(tilesetNameB).append(".i").toString()));
                    parseActorData();
                    resetActors();
                    break;
                case 40:
                    // In this one step the layer tilesets join slot 1, the slot is allocated, and
                    // the tilesets are unloaded.
                    layerTilesets[0].useSlot(1);
                    layerTilesets[1].useSlot(1);
                    FrameCache.allocateSlot(1, 600);
                    layerTilesets[0].unload(true, 0);
                    layerTilesets[1].unload(true, 0);
                    break;
                case 50:
                    // Only the sprite references are refreshed here; unlike runPhase step 60, no
                    // cache joins slot 0 again.
                    for (int i = 0; i < drawables.length; i++) {
                        if (drawables[i] != null) {
                            sprites[i].frames = drawables[i];
                        }
                        if (images[i] != null) {
                            sprites[i].image = images[i];
                        }
                    }
                    return;
                case 60:
                    spawnActors();
                    Screens.startFade(10, fadeSpeed, -14671840, true);
                    Screens.setMode(1);
                    break;
                case 70:
                    loadEnemySprites();
                    Screens.fadeLevel = 0;
                    break;
                case 80:
                    updateSceneFlag();
                    loadBossSprites();
                    break;
                case 90:
                    loadActorSprites();
                    Screens.loadPlayerStats();
                    Screens.loadPartnerStats();
                    // Moving from stage 48 to stage 0 keeps the freshly loaded stats and does not
                    // restore the saved ones; the experience to the next level is the level's own,
                    // as in a new game, not the spawn's 1000.
                    if (Screens.stage == 0 && Screens.previousStage == 48) {
                        Unit.playerExpNeeded = playerLevelTable[(Unit.playerLevel << 3) - 1];
                        Unit.partnerExpNeeded = partnerLevelTable[(Unit.partnerLevel << 3) - 1];
                        break;
                    }
                    // These writes go to rightUnit without a null check. spawnActors in step 60
                    // creates a partner whenever none exists.
                    Unit.leftUnit.stats[0] = savedPlayerHp;
                    Unit.rightUnit.stats[0] = savedPartnerHp;
                    Unit.leftUnit.stats[1] = savedPlayerMp;
                    Unit.rightUnit.stats[1] = savedPartnerMp;
                    Unit.gold = savedGold;
                    Unit.skillPoints = savedSkillPoints;
                    Unit.playerExpNeeded = savedPlayerExpNeeded;
                    Unit.partnerExpNeeded = savedPartnerExpNeeded;
                    break;
                case 100:
                    // moveLock is cleared before control returns to exploration state 9.
                    Unit.moveLock = 0;
                    changeScreen(9);
                    Screens.showHelper = true;
                    return;
                default:
                    return;
            }
        } catch (Exception ex) {}
    }

    /**
     * Opens the boss cache ids that belong to the current stage into slot 7, and allocates the
     * slot once if anything was opened. Stages with no entry leave slot 7 untouched.
     */
    private static void loadBossSprites() {
        boolean loaded = false;
        if (Screens.stage == 48) {
            drawables[49] = new FrameCache(openResource("/zhandou_huaxiong.i"));
            drawables[49].useSlot(7);
            sprites[49].frames = drawables[49];
            drawables[26] = new FrameCache(openResource("/s12.i"));
            drawables[26].useSlot(7);
            sprites[26].frames = drawables[26];
            drawables[16] = new FrameCache(openResource("/s02.i"));
            drawables[16].useSlot(7);
            sprites[16].frames = drawables[16];
            drawables[9] = new FrameCache(openResource("/light.i"));
            drawables[9].useSlot(7);
            sprites[9].frames = drawables[9];
            loaded = true;
        } else if (Screens.stage == 47) {
            drawables[26] = new FrameCache(openResource("/s12.i"));
            drawables[26].useSlot(7);
            sprites[26].frames = drawables[26];
            drawables[14] = new FrameCache(openResource("/s00.i"));
            drawables[14].useSlot(7);
            sprites[14].frames = drawables[14];
            loaded = true;
        } else if (Screens.stage == 0) {
            drawables[14] = new FrameCache(openResource("/s00.i"));
            drawables[14].useSlot(7);
            sprites[14].frames = drawables[14];
            loaded = true;
        } else if (Screens.stage == 28) {
            drawables[55] = new FrameCache(openResource("/zhandou_xiong.i"));
            drawables[55].useSlot(7);
            sprites[55].frames = drawables[55];
            loaded = true;
        } else if (Screens.stage == 16) {
            drawables[47] = new FrameCache(openResource("/zhandou_dongzhuo.i"));
            drawables[47].useSlot(7);
            sprites[47].frames = drawables[47];
            loaded = true;
        } else if (Screens.stage == 35) {
            drawables[46] = new FrameCache(openResource("/zhandou_dianwei.i"));
            drawables[46].useSlot(7);
            sprites[46].frames = drawables[46];
            loaded = true;
        } else if (Screens.stage == 36) {
            drawables[52] = new FrameCache(openResource("/zhandou_lvbu.i"));
            drawables[52].useSlot(7);
            sprites[52].frames = drawables[52];
            loaded = true;
        } else if (Screens.stage == 34) {
            drawables[50] = new FrameCache(openResource("/zhandou_kulou.i"));
            drawables[50].useSlot(7);
            sprites[50].frames = drawables[50];
            loaded = true;
        } else if (Screens.stage == 49) {
            drawables[52] = new FrameCache(openResource("/zhandou_lvbu.i"));
            drawables[52].useSlot(7);
            sprites[52].frames = drawables[52];
            drawables[26] = new FrameCache(openResource("/s12.i"));
            drawables[26].useSlot(7);
            sprites[26].frames = drawables[26];
            drawables[20] = new FrameCache(openResource("/s06.i"));
            drawables[20].useSlot(7);
            sprites[20].frames = drawables[20];
            drawables[15] = new FrameCache(openResource("/s01.i"));
            drawables[15].useSlot(7);
            sprites[15].frames = drawables[15];
            loaded = true;
        } else if (Screens.stage == 33) {
            drawables[54] = new FrameCache(openResource("/zhandou_wujiang.i"));
            drawables[54].useSlot(7);
            sprites[54].frames = drawables[54];
            loaded = true;
        } else if (Screens.stage == 40) {
            drawables[48] = new FrameCache(openResource("/zhandou_guihuo.i"));
            drawables[48].useSlot(7);
            sprites[48].frames = drawables[48];
            loaded = true;
        } else if (Screens.stage == 42) {
            drawables[45] = new FrameCache(openResource("/zhandou_daoshi.i"));
            drawables[45].useSlot(7);
            sprites[45].frames = drawables[45];
            loaded = true;
        }
        if (loaded) {
            FrameCache.allocateSlot(7, 3000);
        }
    }

    /**
     * Picks two enemy cache ids for the stage and loads them into slot 2. Fixed stage groups set
     * one or both ids, and stages 27 to 49 without a fixed choice draw at random from 45, 48, 50,
     * 51 and 55. When no rule applies, as on stage 5, both ids stay -1 and the caches already in
     * slot 2 are left alone.
     */
    private static void loadEnemySprites() {
        boolean changed = false;
        lastZoneA = -1;
        lastZoneB = -1;
        int firstPick = 0;
        if (Screens.stage == 48 || Screens.stage == 27 || Screens.stage == 32 || Screens.stage == 28 || Screens.stage == 29
                || Screens.stage == 30 || Screens.stage == 31 || Screens.stage == 49 || Screens.stage == 16) {
            lastZoneA = 54;
            changed = true;
        }
        if (Screens.stage == 43 || Screens.stage == 33 || Screens.stage == 34 || Screens.stage == 45 || Screens.stage == 46) {
            lastZoneA = 45;
            changed = true;
        }
        if (Screens.stage >= 38 && Screens.stage <= 44) {
            lastZoneA = 55;
            changed = true;
        }
        // firstPick maps 1 to 45, 2 to 48, 3 to 50, 4 to 51 and 5 to 55.
        if (Screens.stage <= 49 && Screens.stage >= 27 && lastZoneA == -1) {
            switch (firstPick = randomRange(1, 5)) {
                case 1:
                    lastZoneA = 45;
                    break;
                case 2:
                    lastZoneA = 48;
                    break;
                case 3:
                    lastZoneA = 50;
                    break;
                case 4:
                    lastZoneA = 51;
                    break;
                case 5:
                    lastZoneA = 55;
                    break;
                default:
                    break;
            }
            changed = true;
        }
        if (Screens.stage == 48 || Screens.stage == 27 || Screens.stage == 32 || Screens.stage == 28 || Screens.stage == 29
                || Screens.stage == 30 || Screens.stage == 31 || Screens.stage == 49 || Screens.stage == 16) {
            lastZoneB = 53;
            changed = true;
        }
        if (Screens.stage == 43 || Screens.stage == 34 || Screens.stage == 45 || Screens.stage == 46) {
            lastZoneB = 48;
            changed = true;
        }
        if (Screens.stage >= 38 && Screens.stage <= 44) {
            lastZoneB = 51;
            changed = true;
        }
        if (Screens.stage == 33) {
            lastZoneB = 48;
            changed = true;
        }
        // When the first id is one of the five random ids, it forces the second: 55 pairs with 51,
        // 51 with 55, 45 or 48 with 50, and 50 with 48. For example, stage 35 with firstPick 3
        // gives lastZoneA 50, then pick 2 and lastZoneB 48.
        if (Screens.stage <= 49 && Screens.stage >= 27 && lastZoneB == -1) {
            int pick = randomRange(1, 5);
            while (pick == firstPick) {
                pick = randomRange(1, 5);
            }
            if (lastZoneA == 55) {
                pick = 4;
            } else if (lastZoneA == 51) {
                pick = 5;
            } else if (lastZoneA != 48 && lastZoneA != 45) {
                if (lastZoneA == 50) {
                    pick = 2;
                }
            } else {
                pick = 3;
            }
            switch (pick) {
                case 1:
                    lastZoneB = 45;
                    break;
                case 2:
                    lastZoneB = 48;
                    break;
                case 3:
                    lastZoneB = 50;
                    break;
                case 4:
                    lastZoneB = 51;
                    break;
                case 5:
                    lastZoneB = 55;
                    break;
                default:
                    break;
            }
            changed = true;
        }
        // Only on a change is slot 2 cleared and every enemy id nulled before the chosen ids are
        // reopened, so an id chosen for both sides is loaded once.
        if (changed) {
            FrameCache.clearSlot(2, true);
            for (int i = 0; i < zhandouIds.length; i++) {
                drawables[zhandouIds[i]] = null;
            }
            if (lastZoneA == 45 || lastZoneB == 45) {
                drawables[45] = new FrameCache(openResource("/zhandou_daoshi.i"));
                drawables[45].useSlot(2);
            }
            if (lastZoneA == 46 || lastZoneB == 46) {
                drawables[46] = new FrameCache(openResource("/zhandou_dianwei.i"));
                drawables[46].useSlot(2);
            }
            if (lastZoneA == 47 || lastZoneB == 47) {
                drawables[47] = new FrameCache(openResource("/zhandou_dongzhuo.i"));
                drawables[47].useSlot(2);
            }
            if (lastZoneA == 48 || lastZoneB == 48) {
                drawables[48] = new FrameCache(openResource("/zhandou_guihuo.i"));
                drawables[48].useSlot(2);
            }
            if (lastZoneA == 49 || lastZoneB == 49) {
                drawables[49] = new FrameCache(openResource("/zhandou_huaxiong.i"));
                drawables[49].useSlot(2);
            }
            if (lastZoneA == 50 || lastZoneB == 50) {
                drawables[50] = new FrameCache(openResource("/zhandou_kulou.i"));
                drawables[50].useSlot(2);
            }
            if (lastZoneA == 51 || lastZoneB == 51) {
                drawables[51] = new FrameCache(openResource("/zhandou_lang.i"));
                drawables[51].useSlot(2);
            }
            if (lastZoneA == 52 || lastZoneB == 52) {
                drawables[52] = new FrameCache(openResource("/zhandou_lvbu.i"));
                drawables[52].useSlot(2);
            }
            if (lastZoneA == 53 || lastZoneB == 53) {
                drawables[53] = new FrameCache(openResource("/zhandou_wenguan.i"));
                drawables[53].useSlot(2);
            }
            if (lastZoneA == 54 || lastZoneB == 54) {
                drawables[54] = new FrameCache(openResource("/zhandou_wujiang.i"));
                drawables[54].useSlot(2);
            }
            if (lastZoneA == 55 || lastZoneB == 55) {
                drawables[55] = new FrameCache(openResource("/zhandou_xiong.i"));
                drawables[55].useSlot(2);
            }
            // Every path that sets changed also sets both ids, so both lookups here find an opened
            // cache, which is unloaded after slot 2 is allocated.
            FrameCache.allocateSlot(2, 300);
            drawables[lastZoneA].unload(true, 0);
            drawables[lastZoneB].unload(true, 0);
        }
    }

    /**
     * Sets shared trigger value 3 to 156 on stages 27 to 46 and to 0 elsewhere; loadScene must
     * already have created LevelRecord.sharedValues.
     */
    private static void updateSceneFlag() {
        if (Screens.stage >= 27 && Screens.stage <= 46) {
            LevelRecord.sharedValues[3] = 156;
            return;
        }
        LevelRecord.sharedValues[3] = 0;
    }

    /**
     * Moves between exploration and battle. An odd mode ends a battle: battle-selected actors and
     * pool units are released, the exploration units come back from the prev* copies, battle
     * caches are freed and the camera snaps. An even mode starts loading a battle by dropping the
     * portraits and entering state 54 with a random load length from 108 to 117.
     */
    public static void switchMode(int mode) {
        if ((mode & 1) != 0) {
            // updateMode holds the odd mode only while the battle actors are released; it is then
            // set back to 1.
            updateMode = mode;
            for (int i = activeHead; i >= 0; i = iterNext) {
                iterNext = nextIdx[i];
                Unit unit;
                if ((unit = actorArr[i]).selected) {
                    deactivateActor(unit.loadToken);
                }
            }
            bgImages[0] = null;
            lockLeft = false;
            Unit.copyStats(Unit.leftUnit, Unit.prevLeftUnit);
            Unit.copyStats(Unit.rightUnit, Unit.prevRightUnit);
            for (int i = 0; i < 30; i++) {
                if (actorPoolA[i] != null) {
                    if (actorPoolA[i].loadToken >= 0) {
                        deactivateActor(actorPoolA[i].loadToken);
                    }
                    actorPoolA[i] = null;
                }
            }
            if (heldUnit != null && heldUnit.slot >= 0) {
                // 0x1800 sets flags 0x800 and 0x1000, which keep updateWorld from activating this
                // actor again in the scene.
                actorFlags[heldUnit.slot] |= 0x1800;
                if (heldUnit.loadToken != -1) {
                    deactivateActor(heldUnit.loadToken);
                }
            }
            heldUnit = null;
            slotCounts[0] = 0;
            slotCounts[1] = 0;
            slotCounts[2] = 0;
            updateMode = 1;
            lockLeft = false;
            Unit.leftUnit = Unit.prevLeftUnit;
            Unit.rightUnit = Unit.prevRightUnit;
            // If the player was in sub-state 20 or 21, moveLock is set to homeCell.
            if (Unit.leftUnit.subState == 21 || Unit.leftUnit.subState == 20) {
                Unit.moveLock = Unit.homeCell;
            }
            leaveBattle();
            // leaveBattle nulled caches 16 and 26, which stage 48's boss set uses, so that set is
            // reopened here.
            if (Screens.stage == 48) {
                loadBossSprites();
            }
            Screens.startFade(2, 6, -14671840, true);
            Screens.setMode(1);
            if (bufImage == null) {
                bufGraphics = (bufImage = Image.createImage(bufW, bufH)).getGraphics();
            }
            try {
                Screens.lvbuImage = Image.createImage("/tx_lvbu.n");
                Screens.caocaoImage = Image.createImage("/tx_caocao.n");
                Screens.xiuerImage = Image.createImage("/tx_xiuer.n");
                Screens.zhaoyunImage = Image.createImage("/tx_zhaoyun.n");
                Screens.setMode(1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Screens.lvbuImage = null;
            Screens.caocaoImage = null;
            Screens.xiuerImage = null;
            Screens.zhaoyunImage = null;
            Screens.loadLength = 108 + randomRange(0, 9);
            Screens.loadStep = 0;
            changeScreen(54);
        }
        // Both branches snap the camera, so viewRect matches the new mode.
        updateCamera(false);
    }

    /**
     * Puts the player into sub-state 14 to leave the battle. Escaping uses argument 1 and sets
     * flipX; otherwise argument 5 without flip, followed by Screens.setMode(4). A player already
     * in 14 is left alone, so this happens once.
     */
    public static void checkBattleEnd() {
        if (Screens.escaped) {
            Unit.leftUnit.setState(14, 1, 0, 0);
            Unit.leftUnit.flipX = true;
            return;
        }
        if (Unit.leftUnit.subState != 14) {
            Unit.leftUnit.setState(14, 5, 0, 0);
            Unit.leftUnit.flipX = false;
            Screens.setMode(4);
        }
    }

    /**
     * Clears per-map state before another map loads: units unset, exploration mode, slot 1
     * tilesets cleared, actor and effect pools reset, and no dialog. Slot 0 caches stay.
     */
    private static void resetMapState() {
        smoothCamera = true;
        Screens.fadeLevel = 10;
        ScriptRunner.skipping = false;
        Unit.leftUnit = null;
        Unit.rightUnit = null;
        updateMode = 1;
        FrameCache.clearSlot(1, true);
        resetActorPool();
        EffectSprite.resetPool();
        Screens.dialogId = -1;
        releaseBuffers();
    }

    /**
     * Does what resetMapState does, and also drops the layer tilesets and every drawable and
     * clears slot 0, so the next load must reopen all caches.
     */
    public static void unloadAll() {
        smoothCamera = true;
        Screens.fadeLevel = 10;
        ScriptRunner.skipping = false;
        Unit.leftUnit = null;
        Unit.rightUnit = null;
        updateMode = 1;
        FrameCache.clearSlot(1, true);
        layerTilesets[0] = null;
        layerTilesets[1] = null;
        FrameCache.clearSlot(0, true);
        for (int i = 0; i < drawables.length; i++) {
            drawables[i] = null;
        }
        resetActorPool();
        EffectSprite.resetPool();
        Screens.dialogId = -1;
        releaseBuffers();
    }

    /**
     * Frees the map caches in slots 0 and 3, the map portraits and the backdrop. The kept ids 60,
     * 61, 63, 67, 70 and 77 were loaded into slot 5 at boot, and 79 and 88 are the slot 6 title
     * caches.
     */
    public static void releaseMapResources() {
        FrameCache.clearSlot(0, true);
        for (int i = 0; i < drawables.length; i++) {
            if (drawables[i] != null && i != 67 && i != 79 && i != 88 && i != 77 && i != 70 && i != 60 && i != 63
                    && i != 61) {
                drawables[i] = null;
            }
        }
        FrameCache.clearSlot(3, true);
        Screens.lvbuImage = null;
        Screens.caocaoImage = null;
        bgImages[0] = null;
        System.gc();
    }

    /**
     * Drops the title images and the slot 6 caches that state 53 or state 11 loaded.
     */
    public static void releaseTitleResources() {
        Screens.bgImage = null;
        Screens.wordImage = null;
        Screens.titleImage = null;
        FrameCache.clearSlot(6, true);
        drawables[79] = null;
        drawables[88] = null;
        releaseBuffers();
    }

    /**
     * Returns the active unit for a scene actor id, or null for a negative id or an inactive
     * actor.
     */
    public static Unit findActor(int actorId) {
        if (actorId < 0) {
            return null;
        }
        short shell;
        if ((shell = actorSlotIndex[actorId]) < 0) {
            return null;
        }
        return actorArr[shell];
    }

    /**
     * Activates every scene actor flagged 0x10, then creates the player (type 58) and partner
     * (type 44) if they are missing, facing by TileMover.moveMask. Masks 1 and 4 use direction 0
     * with flipX false and true, mask 2 uses direction 1, and mask 8 or any other value uses
     * direction 2. Positions are map pixels shifted left by 8, so targetX 12 becomes xPos 3072.
     */
    private static void spawnActors() {
        for (int i = 0; i < actorCount; i++) {
            int flags;
            if (((flags = actorFlags[i]) & 0x10) != 0) {
                activateActor(i, false);
            }
        }
        if (Unit.leftUnit == null) {
            switch (TileMover.moveMask) {
                case 1:
                    (Unit.leftUnit = Unit.spawn(58, 0, TileMover.targetX << 8, TileMover.targetY << 8, false)).flipX = false;
                    break;
                case 2:
                    Unit.leftUnit = Unit.spawn(58, 1, TileMover.targetX << 8, TileMover.targetY << 8, false);
                    break;
                case 4:
                    (Unit.leftUnit = Unit.spawn(58, 0, TileMover.targetX << 8, TileMover.targetY << 8, false)).flipX = true;
                    break;
                case 8:
                    Unit.leftUnit = Unit.spawn(58, 2, TileMover.targetX << 8, TileMover.targetY << 8, false);
                    break;
                default:
                    break;
            }
            if (Unit.leftUnit == null) {
                Unit.leftUnit = Unit.spawn(58, 2, TileMover.targetX << 8, TileMover.targetY << 8, false);
            }
        }
        if (Unit.rightUnit == null) {
            switch (TileMover.moveMask) {
                case 1:
                    (Unit.rightUnit = Unit.spawn(44, 0, Unit.leftUnit.xPos, Unit.leftUnit.yPos, false)).flipX = false;
                    break;
                case 2:
                    Unit.rightUnit = Unit.spawn(44, 1, Unit.leftUnit.xPos, Unit.leftUnit.yPos, false);
                    break;
                case 4:
                    (Unit.rightUnit = Unit.spawn(44, 0, Unit.leftUnit.xPos, Unit.leftUnit.yPos, false)).flipX = true;
                    break;
                case 8:
                    Unit.rightUnit = Unit.spawn(44, 2, Unit.leftUnit.xPos, Unit.leftUnit.yPos, false);
                    break;
                default:
                    break;
            }
            if (Unit.rightUnit == null) {
                Unit.rightUnit = Unit.spawn(44, 2, Unit.leftUnit.xPos, Unit.leftUnit.yPos, false);
            }
        }
        if (Screens.stage == 47) {
            Unit.leftUnit.animState = 2;
        }
        Unit.leftUnit.facingFlags = TileMover.moveMask;
        // A nonzero target moves both characters to it, even when they already existed.
        if (TileMover.targetX > 0 || TileMover.targetY > 0) {
            Unit.leftUnit.xPos = TileMover.targetX << 8;
            Unit.leftUnit.yPos = TileMover.targetY << 8;
            Unit.rightUnit.xPos = TileMover.targetX << 8;
            Unit.rightUnit.yPos = TileMover.targetY << 8;
        }
        Unit.leftUnit.subState = 1;
        // The camera snaps to the new player position.
        updateCamera(false);
    }

    public static void changeScreen(int state) {
        if (state != 50 && screenState != 50 && state != Screens.pausedScreen) {
            prevScreenState = screenState;
        }
        screenState = state;
        frameCounter = 0;
        // Entering state 20 creates the map image once; if the load throws, the image stays null.
        if (state == 20 && Screens.mapImage == null) {
            try {
                Screens.mapImage = Image.createImage("/map.n");
                return;
            } catch (IOException ex) {
                return;
            }
        }
    }

    /**
     * Reads /p<scene>.bin: a layer count byte; then for each layer a width and height as shorts, a
     * tile width and height as bytes, and width × height tile bytes; then a text table that
     * replaces textTable; then the two tileset names. For example, a 30 × 20 layer of 20-pixel
     * tiles is 600 bytes and 600 × 400 pixels.
     */
    private static void loadMapLayers(int scene) throws IOException {
        String path = new StringBuffer().append("/p").append(scene).append(".bin").toString();
        DataInputStream stream = openResource(path);
        layerTiles = new byte[layerCount = readUnsignedByte(stream)][];
        layerWidths = new int[layerCount];
        layerHeights = new int[layerCount];
        layerPixelWidths = new int[layerCount];
        layerPixelHeights = new int[layerCount];
        for (int i = 0; i < layerCount; i++) {
            layerWidths[i] = readShort(stream);
            layerHeights[i] = readShort(stream);
            tileWidth = readUnsignedByte(stream);
            tileHeight = readUnsignedByte(stream);
            layerPixelWidths[i] = layerWidths[i] * tileWidth;
            layerPixelHeights[i] = layerHeights[i] * tileHeight;
            layerTiles[i] = new byte[layerWidths[i] * layerHeights[i]];
            stream.readFully(layerTiles[i]);
        }
        short textCount;
        textTable = new String[textCount = readShort(stream)];
        for (int i = 0; i < textCount; i++) {
            textTable[i] = stream.readUTF();
        }
        tilesetNameA = stream.readUTF();
        tilesetNameB = stream.readUTF();
        stream.close();
        System.gc();
    }

    /**
     * Feeds an event to the quest at (stage, questIndex). A quest not yet taken is accepted.
     * Otherwise the main quest, or a matching side quest, is checked with applyState(state); on
     * success it is marked 2, its goal items are handled and its actions run. Returns false only
     * when acceptance fails because no slot or no quest is found.
     */
    public static boolean handleQuest(int state, int stage, int questIndex) {
        if (walkGrid[stage][questIndex] != 1 && walkGrid[stage][questIndex] != 4) {
            Sequence quest = Sequence.selectGroup(questIndex, state, stage);
            // A quest is accepted only if its grid cell is neither 1 nor 4 and a slot is free.
            // Type 1 quests take the single mainQuest slot, and the rest take one of the 8
            // activeQuests slots.
            if (freeQuestSlot == -1 || quest == null) {
                return false;
            }
            // The status is set to 1 before the quest is stored, so the same quest is not offered
            // twice.
            walkGrid[stage][questIndex] = 1;
            if (quest.kind == 1) {
                mainQuest = quest;
            } else {
                activeQuests[freeQuestSlot] = quest;
                freeQuestSlot = findFreeQuestSlot();
            }
            Screens.showQuestMessage(-2, quest, 50);
        } else if (mainQuest != null && mainQuest.groupId == stage && mainQuest.targetId == questIndex) {
            if (mainQuest.applyState(state)) {
                walkGrid[stage][questIndex] = 2;
                Screens.showQuestMessage(-3, mainQuest, 50);
                for (int i = 0; i < mainQuest.conditions.length; i++) {
                    if (mainQuest.conditions[i].isSatisfied() == 1 && mainQuest.getStatus() == 2) {
                        Screens.handleGoalItem(mainQuest.conditions[i].x2, mainQuest.conditions[i].threshold);
                    }
                }
                if (mainQuest != null) {
                    for (int i = 0; i < mainQuest.actions.length; i++) {
                        mainQuest.actions[i].execute();
                    }
                }
                // The main quest slot is emptied after its actions have run.
                mainQuest = null;
            }
        } else {
            for (int i = 0; i < activeQuests.length; i++) {
                if (activeQuests[i] != null && activeQuests[i].groupId == stage && activeQuests[i].targetId == questIndex
                        && activeQuests[i].applyState(state)) {
                    walkGrid[stage][questIndex] = 2;
                    for (int j = 0; j < activeQuests[i].conditions.length; j++) {
                        if (activeQuests[i].conditions[j].isSatisfied() == 1 && activeQuests[i].getStatus() == 2) {
                            Screens.handleGoalItem(activeQuests[i].conditions[j].x2, activeQuests[i].conditions[j].threshold);
                        }
                    }
                    Screens.showQuestMessage(-3, activeQuests[i], 50);
                    if (activeQuests[i] != null) {
                        for (int j = 0; j < activeQuests[i].actions.length; j++) {
                            activeQuests[i].actions[j].execute();
                        }
                    }
                    activeQuests[i] = null;
                    // close the gap left by the finished quest
                    for (int j = 0; j < activeQuests.length; j++) {
                        if (activeQuests[j] == null) {
                            for (int k = j + 1; k < activeQuests.length; k++) {
                                activeQuests[k - 1] = activeQuests[k];
                            }
                            activeQuests[activeQuests.length - 1] = null;
                        }
                    }
                    // For example, finishing B in [A, B, C] shifts C into slot 1, and
                    // freeQuestSlot becomes 2.
                    freeQuestSlot = findFreeQuestSlot();
                }
            }
        }
        return true;
    }

    /**
     * Passes an event to the main quest and every side quest. paint sends event 4 with -1 on every
     * exploration frame, and addItem sends event 2 with the item id.
     */
    public static void notifyQuests(int event, int value) {
        if (mainQuest != null) {
            mainQuest.update(event, value);
        }
        for (int i = 0; i < activeQuests.length; i++) {
            if (activeQuests[i] != null) {
                activeQuests[i].update(event, value);
            }
        }
    }

    /**
     * Lowest empty side-quest slot, or -1 when all 8 are taken.
     */
    private static int findFreeQuestSlot() {
        for (int i = 0; i < 8; i++) {
            if (activeQuests[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public static int getWalkCell(int stage, int questIndex) {
        try {
            return walkGrid[stage][questIndex];
        } catch (Exception ex) {
            return walkGrid[stage][questIndex];
        }
    }

    /**
     * Serializes every trigger of the current scene into sceneStates[stage], which loadScene
     * replays when that stage is loaded again. The write order must match LevelRecord.read.
     */
    public static void saveSceneState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < LevelRecord.allRecords.length; i++) {
                LevelRecord.allRecords[i].write(out);
            }
            sceneStates[Screens.stage] = bytes.toByteArray();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Builds a save record in saveData. The field order here is the record format and must match
     * deserializeGame read for read: version byte, five counters, levels, gold, coins, stage, two
     * flags, player hp and mp, flag and equipment arrays, inventory, position, scene states,
     * shared values, quest grid and quests, and a closing int.
     */
    public static void serializeGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeByte(saveVersion);
            out.writeInt(Screens.playTime);
            out.writeInt(Screens.battleCount);
            out.writeInt(Screens.winCount);
            out.writeInt(Screens.killCount);
            out.writeInt(Screens.stepCount);
            out.writeInt(Unit.playerLevel);
            out.writeInt(Unit.partnerLevel);
            out.writeInt(Unit.gold);
            out.writeInt(Screens.coins);
            out.writeByte(Screens.stage);
            out.writeBoolean(Screens.partnerJoined);
            out.writeBoolean(Screens.tutorial);
            // With no live player, 100 is stored for both hp and mp.
            if (Unit.leftUnit != null) {
                out.writeInt(Unit.leftUnit.stats[0]);
                out.writeInt(Unit.leftUnit.stats[1]);
            } else {
                out.writeInt(100);
                out.writeInt(100);
            }
            for (int i = 0; i < Screens.storyFlags.length; i++) {
                out.writeByte(Screens.storyFlags[i]);
            }
            for (int i = 0; i < Screens.mapFlags.length; i++) {
                out.writeByte(Screens.mapFlags[i]);
            }
            for (int i = 0; i < Screens.progressFlags.length; i++) {
                out.writeInt(Screens.progressFlags[i]);
            }
            for (int i = 0; i < Screens.equipment.length; i++) {
                out.writeInt(Screens.equipment[i]);
            }
            for (int i = 0; i < Screens.upgradesA.length; i++) {
                out.writeInt(Screens.upgradesA[i]);
            }
            for (int i = 0; i < Screens.upgradesB.length; i++) {
                out.writeInt(Screens.upgradesB[i]);
            }
            for (int i = 0; i < Screens.heroSkillLevels.length; i++) {
                out.writeInt(Screens.heroSkillLevels[i]);
            }
            for (int i = 0; i < Screens.partnerSkillLevels.length; i++) {
                out.writeInt(Screens.partnerSkillLevels[i]);
            }
            // Only the equipped count and the inventory length are stored; the other arrays are
            // read back using their current lengths.
            out.writeByte(Screens.equippedA.length);
            for (int i = 0; i < Screens.equippedA.length; i++) {
                out.writeInt(Screens.equippedA[i]);
            }
            for (int i = 0; i < Screens.equippedB.length; i++) {
                out.writeInt(Screens.equippedB[i]);
            }
            out.writeByte(inventory.length);
            for (int i = 0; i < inventory.length; i++) {
                out.writeInt(inventory[i]);
            }
            if (Unit.leftUnit == null) {
                out.writeInt(0);
                out.writeInt(0);
            } else {
                // Position is stored in whole pixels. deserializeGame puts it in TileMover.targetX
                // and targetY, which spawnActors shifts back.
                out.writeInt(Unit.leftUnit.xPos >> 8);
                out.writeInt(Unit.leftUnit.yPos >> 8);
            }
            // Each variable block starts with a count, with -1 standing for null, so the reader
            // can tell null from empty. sceneStates entries likewise store -1 for a stage that was
            // never saved.
            if (sceneStates == null) {
                out.writeShort(-1);
            } else {
                out.writeShort(sceneStates.length);
                for (int i = 0; i < sceneStates.length; i++) {
                    if (sceneStates[i] != null) {
                        out.writeShort(sceneStates[i].length);
                        out.write(sceneStates[i]);
                    } else {
                        out.writeShort(-1);
                    }
                }
            }
            if (LevelRecord.sharedValues != null) {
                out.writeShort(LevelRecord.sharedValues.length);
                for (int i = 0; i < LevelRecord.sharedValues.length; i++) {
                    out.writeInt(LevelRecord.sharedValues[i]);
                }
            } else {
                out.writeShort(-1);
            }
            if (walkGrid == null) {
                // A null grid is written as a single -1 byte, and then neither the quest slot
                // index nor the quests are written; the reader checks the same byte.
                out.write(-1);
            } else {
                out.writeByte(walkGrid.length);
                for (int i = 0; i < walkGrid.length; i++) {
                    if (walkGrid[i] != null) {
                        out.writeByte(walkGrid[i].length);
                        for (int j = 0; j < walkGrid[i].length; j++) {
                            out.writeByte(walkGrid[i][j]);
                        }
                    } else {
                        // An empty row is stored with length 0 and comes back as a null row.
                        out.writeByte(0);
                    }
                }
                out.writeShort(freeQuestSlot);
                if (mainQuest == null) {
                    // Each quest is preceded by -1 for an empty slot, or 0 when its data follows.
                    out.writeByte(-1);
                } else {
                    out.writeByte(0);
                    mainQuest.save(out);
                }
                for (int i = 0; i < activeQuests.length; i++) {
                    if (activeQuests[i] == null) {
                        out.writeByte(-1);
                    } else {
                        out.writeByte(0);
                        activeQuests[i].save(out);
                    }
                }
            }
            // Trailing int that deserializeGame reads and discards.
            out.writeInt(778899);
            saveData = bytes.toByteArray();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Writes an all-zero record of the current save size to recordId. Its zero first byte makes
     * hasSave report false and deserializeGame ignore the record.
     */
    public static void clearSaveSlot(int recordId) {
        serializeGame();
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        writeRecord(recordId);
    }

    /**
     * Reads record recordId of the "tms.sav" store into saveData. When the store is empty it
     * instead creates three zero-filled records of the current save size, which get RMS ids 1 to 3
     * because record ids start at 1, and leaves saveData all zeros. Returns false on any store
     * error.
     */
    protected static boolean loadRecord(int recordId) {
        try {
            if ((recordStore = RecordStore.openRecordStore("tms.sav", true)).getNumRecords() != 0) {
                saveData = recordStore.getRecord(recordId);
                recordStore.closeRecordStore();
                recordStore = null;
                return true;
            }
            serializeGame();
            for (int i = 0; i < saveData.length; i++) {
                saveData[i] = 0;
            }
            recordStore.addRecord(saveData, 0, saveData.length);
            recordStore.addRecord(saveData, 0, saveData.length);
            recordStore.addRecord(saveData, 0, saveData.length);
            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reverses serializeGame, rebuilding game state from saveData; every read must stay in the
     * writer's order. If a read fails partway, whatever was already set stays set.
     */
    static void deserializeGame() {
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(saveData);
            DataInputStream in;
            // Only records whose version byte is saveVersion (100) are loaded. Any other version,
            // including an all-zero cleared record, leaves the current state untouched.
            if (readUnsignedByte(in = new DataInputStream(bytes)) != saveVersion) {
                in.close();
                bytes.close();
                return;
            }
            Screens.loadedStats[0] = in.readInt();
            Screens.loadedStats[1] = in.readInt();
            Screens.loadedStats[2] = in.readInt();
            Screens.loadedStats[3] = in.readInt();
            Screens.loadedStats[4] = in.readInt();
            Unit.playerLevel = in.readInt();
            Unit.partnerLevel = in.readInt();
            Unit.gold = in.readInt();
            Screens.coins = in.readInt();
            Screens.stage = readUnsignedByte(in);
            Screens.partnerJoined = in.readBoolean();
            Screens.tutorial = in.readBoolean();
            // The stored player stats go to savedPlayerHp and savedPlayerMp, not to a live unit.
            // They are applied in step 80 of runPhase when the game is loaded (state 37).
            savedPlayerHp = readInt(in);
            savedPlayerMp = readInt(in);
            for (int i = 0; i < Screens.storyFlags.length; i++) {
                Screens.storyFlags[i] = readUnsignedByte(in);
            }
            for (int i = 0; i < Screens.mapFlags.length; i++) {
                Screens.mapFlags[i] = readUnsignedByte(in);
            }
            for (int i = 0; i < Screens.progressFlags.length; i++) {
                Screens.progressFlags[i] = in.readInt();
            }
            for (int i = 0; i < Screens.equipment.length; i++) {
                Screens.equipment[i] = in.readInt();
            }
            for (int i = 0; i < Screens.upgradesA.length; i++) {
                Screens.upgradesA[i] = in.readInt();
            }
            for (int i = 0; i < Screens.upgradesB.length; i++) {
                Screens.upgradesB[i] = in.readInt();
            }
            for (int i = 0; i < Screens.heroSkillLevels.length; i++) {
                Screens.heroSkillLevels[i] = in.readInt();
            }
            for (int i = 0; i < Screens.partnerSkillLevels.length; i++) {
                Screens.partnerSkillLevels[i] = in.readInt();
            }
            // The stored equipped count bounds the reads for both equipped arrays, and the stored
            // inventory count bounds the inventory reads.
            byte equippedCount = readUnsignedByte(in);
            for (int i = 0; i < equippedCount; i++) {
                Screens.equippedA[i] = in.readInt();
            }
            for (int i = 0; i < equippedCount; i++) {
                Screens.equippedB[i] = in.readInt();
            }
            byte flagCount = readUnsignedByte(in);
            for (int i = 0; i < flagCount; i++) {
                inventory[i] = in.readInt();
            }
            // The saved position becomes the spawn target that spawnActors uses on the next map
            // load.
            TileMover.targetX = readInt(in);
            TileMover.targetY = readInt(in);
            short sceneCount;
            if ((sceneCount = readShort(in)) != -1) {
                sceneStates = new byte[sceneCount][];
                for (int i = 0; i < sceneCount; i++) {
                    short length;
                    if ((length = in.readShort()) != -1) {
                        sceneStates[i] = new byte[length];
                        in.readFully(sceneStates[i]);
                    }
                }
            }
            short varCount;
            if ((varCount = readShort(in)) != -1) {
                LevelRecord.sharedValues = new int[varCount];
                for (int i = 0; i < varCount; i++) {
                    LevelRecord.sharedValues[i] = readInt(in);
                }
            }
            byte rowCount;
            // -1 here means no grid and no quest data, matching the single byte serializeGame
            // writes for a null grid.
            if ((rowCount = in.readByte()) != -1) {
                walkGrid = new int[rowCount][];
                for (int i = 0; i < walkGrid.length; i++) {
                    byte colCount;
                    if ((colCount = in.readByte()) > 0) {
                        walkGrid[i] = new int[colCount];
                        for (int j = 0; j < colCount; j++) {
                            walkGrid[i][j] = in.readByte();
                        }
                    }
                }
                freeQuestSlot = readShort(in);
                if (in.readByte() != -1) {
                    (mainQuest = new Sequence()).load(in);
                }
                for (int i = 0; i < activeQuests.length; i++) {
                    if (in.readByte() != -1) {
                        activeQuests[i] = new Sequence();
                        activeQuests[i].load(in);
                    }
                }
            }
            // The trailing int from serializeGame is read and ignored.
            readInt(in);
            in.close();
            bytes.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Loads the record and checks its first byte: 0 marks an empty or cleared slot, while a real
     * save starts with saveVersion. On a store error saveData keeps its previous contents.
     */
    public static boolean hasSave(int recordId) {
        loadRecord(recordId);
        if (saveData[0] == 0) {
            return false;
        }
        return true;
    }

    /**
     * Writes saveData to record recordId. When the store is empty it instead adds saveData as the
     * first record, followed by two zero records, so the store holds three; saveData is left
     * zeroed in that case. Returns false on store errors.
     */
    protected static boolean writeRecord(int recordId) {
        try {
            if ((recordStore = RecordStore.openRecordStore("tms.sav", true)).getNumRecords() != 0) {
                recordStore.setRecord(recordId, saveData, 0, saveData.length);
            } else {
                recordStore.addRecord(saveData, 0, saveData.length);
                for (int i = 0; i < saveData.length; i++) {
                    saveData[i] = 0;
                }
                recordStore.addRecord(saveData, 0, saveData.length);
                recordStore.addRecord(saveData, 0, saveData.length);
            }
            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Adds amount of itemId to the slot holding it, or to a free slot when it is not held. The
     * count sits from bit 8 up: a slot value of 773 is item 5 with count 3, and adding 2 gives 5 +
     * ((3 + 2) << 8) = 1285.
     */
    public static void addItem(int itemId, int amount) {
        // Item ids 41 and 42 go to the two currencies instead of the slot table, and they also
        // skip the notifyQuests event.
        if (itemId == 41) {
            Screens.coins += amount;
            return;
        }
        if (itemId == 42) {
            Unit.gold += amount;
            return;
        }
        int slot;
        if ((slot = findItemSlot(itemId)) == -1) {
            // This scan keeps the last empty slot it finds. When none is empty, the previous
            // freeItemSlot is reused.
            for (int i = 0; i < 40; i++) {
                if (inventory[i] == 0) {
                    freeItemSlot = i;
                }
            }
            inventory[freeItemSlot] = itemId + ((inventory[freeItemSlot] >> 8) + amount << 8);
        } else {
            inventory[slot] = itemId + ((inventory[slot] >> 8) + amount << 8);
        }
        // Quests then receive event 2 with the item id.
        notifyQuests(2, itemId);
    }

    /**
     * Finds the first slot whose low byte equals itemId; id 0 therefore matches the first empty
     * slot.
     */
    public static int findItemSlot(int itemId) {
        for (int i = 0; i < 40; i++) {
            if ((inventory[i] & 0xff) == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns count bits 8 to 15 of the item's slot, less one for each equippedA or equippedB
     * entry whose value equals that slot index. Coins, id 41, are returned directly.
     */
    public static int getItemCount(int itemId) {
        if (itemId == 41) {
            return Screens.coins;
        }
        int slot;
        if ((slot = findItemSlot(itemId)) != -1) {
            int count = inventory[slot] >> 8 & 0xff;
            for (int i = 0; i < Screens.equippedA.length; i++) {
                if (Screens.equippedA[i] != 0 && Screens.equippedA[i] == slot) {
                    count--;
                }
                if (Screens.equippedB[i] != 0 && Screens.equippedB[i] == slot) {
                    count--;
                }
            }
            return count;
        }
        return 0;
    }

    public static void exitGame() {
        Midlet.instance.destroyApp(true);
        Midlet.instance.notifyDestroyed();
    }

    /**
     * Screens are paused first; run() then leaves its loop after the current frame.
     */
    public static void requestQuit() {
        Screens.pauseScreens();
        quitRequested = true;
    }

    /**
     * Game loop on its own thread. Each pass asks for a repaint, waits for paint with
     * serviceRepaints, then yields until 70 ms have passed since the frame started, which gives at
     * most about 14 frames per second.
     */
    public final void run() {
        repaint();
        while (!quitRequested) {
            if (lastFrameTime != 0L) {
                elapsedMs = (int) (elapsedMs + (System.currentTimeMillis() - lastFrameTime));
            }
            lastFrameTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            System.currentTimeMillis();
            // The wait is skipped when the clock moved by more than 10 seconds during the frame,
            // and the inner loop also ends if the clock goes back before the frame start, so a
            // clock change cannot stall the loop.
            if (Math.abs(lastFrameTime - System.currentTimeMillis()) <= 10000L) {
                do {
                    Thread.yield();
                } while (System.currentTimeMillis() < lastFrameTime + 70L && System.currentTimeMillis() >= lastFrameTime);
            }
        }
        exitGame();
    }

    /**
     * Asks for a frame. Its only caller, TileMover.jumpTo, runs inside paint (a script step), where
     * serviceRepaints() would paint the next frames nested in this one.
     */
    static void repaintFrame() {
        Midlet.canvas.repaint();
    }

    static void setFade(int level) {
        Screens.fadeLevel = level;
    }

    static void resetView() {
        updateCamera(false);
    }

    static void setPhase(int speed) {
        // Starts a fade with first argument 2 at the given speed; switchMode makes the same call
        // with speed 6.
        Screens.startFade(2, speed, -14671840, true);
    }

    /**
     * Returns a value from min to max inclusive. For example, randomRange(1, 5) takes |nextInt()|
     * % 5 + 1, giving 1 to 5.
     */
    static int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    static byte readByte(DataInputStream stream) throws IOException {
        return stream.readByte();
    }

    static byte readUnsignedByte(DataInputStream stream) throws IOException {
        return (byte) (stream.readByte() & 0xff);
    }

    static int readUnsignedShort(DataInputStream stream) throws IOException {
        // Two bytes, high byte first, for example 0x01 0x02 gives 258.
        return (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
    }

    static short readShort(DataInputStream stream) throws IOException {
        // Signed form of the same two-byte read, for example 0xFF 0xFE gives -2.
        return (short) (stream.readByte() << 8 | stream.readByte() & 0xff);
    }

    static int readInt(DataInputStream stream) throws IOException {
        // Four bytes, high byte first, like DataInputStream.readInt.
        return (stream.readByte() & 0xff) << 24 | (stream.readByte() & 0xff) << 16
                | (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
    }

    /**
     * Reads length bytes one at a time into buffer from index 0 and returns the count. Returns -1
     * if the buffer is null or too short, or if any read fails.
     */
    static int readBytes(DataInputStream stream, byte[] buffer, int offset, int length) {
        if (buffer == null) {
            return -1;
        }
        if (length + 0 > buffer.length) {
            return -1;
        }
        int count = 0;
        while (count < length) {
            try {
                buffer[count + 0] = stream.readByte();
                count++;
            } catch (Exception ex) {
                return -1;
            }
        }
        return count;
    }

    static boolean readBoolean(DataInputStream stream) throws IOException {
        // Only the byte value 1 reads as true.
        if (stream.readByte() == 1) {
            return true;
        }
        return false;
    }

    private static short getShort(byte[] data, int offset) {
        // Signed big-endian short from two array bytes, the same layout as readShort.
        return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
    }

    static short makeShort(byte high, byte low) {
        return (short) (high << 8 | low & 0xff);
    }

    /**
     * Combines length bytes, high byte first. For example, length 2 over 0x01 0x2C gives 300;
     * length 4 fills the whole int.
     */
    static int readBigEndian(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }

    /**
     * Reads the stage's scene from /c.bin. An unsigned short scene count N comes first, then N
     * four-byte offsets; stage s > 0 starts the number of bytes given by entry s - 1 after the
     * table, and stage 0 starts right after it. The block holds the actor data, the shared value
     * count, the triggers and their scripts, and the quests, and any saved trigger state for the
     * stage is applied last.
     */
    private static void loadScene(int scene) throws IOException {
        DataInputStream stream;
        mapBytes = new byte[(sizeCount = (stream = openResource("/c.bin")).readUnsignedShort()) << 2];
        stream.readFully(mapBytes, 0, sizeCount << 2);
        int offset = 0;
        // For example, stage 3 reads mapBytes[8] to mapBytes[11] as its offset.
        if (scene > 0) {
            offset = readBigEndian(mapBytes, scene - 1 << 2, 4);
        }
        stream.skip(offset);
        // The scene count also sizes sceneStates and walkGrid when they are first created.
        mapObjCount = sizeCount;
        if (sceneStates == null) {
            sceneStates = new byte[mapObjCount][];
        }
        if (walkGrid == null) {
            walkGrid = new int[mapObjCount][];
        }
        // Each block begins with a short that is skipped.
        stream.readUnsignedShort();
        int dataLength;
        actorData = new byte[dataLength = readInt(stream)];
        try {
            stream.readFully(actorData, 0, dataLength);
        } catch (Exception ex) {}
        // The shared value count sizes the array only the first time; later scenes keep the
        // existing values.
        short varCount = readShort(stream);
        if (LevelRecord.sharedValues == null) {
            LevelRecord.sharedValues = new int[varCount];
        }
        short triggerCount;
        LevelRecord.allRecords = new LevelRecord[triggerCount = readShort(stream)];
        for (int i = 0; i < triggerCount; i++) {
            LevelRecord trigger = new LevelRecord();
            // Two shorts per trigger are skipped.
            readShort(stream);
            readShort(stream);
            trigger.dirty = readBoolean(stream);
            trigger.area = new short[4];
            // The area is stored as x, y, width and height and is turned into corners. For
            // example, x 40 with width 20 gives area[0] 40 and area[2] 60.
            trigger.area[0] = readShort(stream);
            trigger.area[1] = readShort(stream);
            trigger.area[2] = readShort(stream);
            trigger.area[2] += trigger.area[0];
            trigger.area[3] = readShort(stream);
            trigger.area[3] += trigger.area[1];
            // Each parameter entry is four shorts, of which only the last is kept.
            byte paramCount = stream.readByte();
            trigger.values = new int[paramCount];
            for (int j = 0; j < paramCount; j++) {
                readShort(stream);
                readShort(stream);
                readShort(stream);
                trigger.values[j] = readShort(stream);
            }
            short scriptCount = readShort(stream);
            trigger.slots = new ScriptRunner[scriptCount];
            for (int j = 0; j < scriptCount; j++) {
                ScriptRunner script = new ScriptRunner();
                script.armsNext = readBoolean(stream);
                script.repeat = readBoolean(stream);
                script.finished = readBoolean(stream);
                script.interruptible = readBoolean(stream);
                byte conditionCount = stream.readByte();
                script.checks = new ConditionCheck[conditionCount];
                for (int k = 0; k < conditionCount; k++) {
                    script.checks[k] = new ConditionCheck(script);
                    ConditionCheck condition = script.checks[k];
                    // Each condition is four bytes, one skipped byte and a value count. A count of
                    // 1 reads valueB, and a count of 2 reads valueB and valueC, both as ints; any
                    // other count reads no values.
                    condition.type = stream.readByte();
                    condition.argument = stream.readByte();
                    condition.subtype = stream.readByte();
                    condition.valueA = stream.readByte();
                    stream.readByte();
                    byte valueCount;
                    if ((valueCount = stream.readByte()) == 1) {
                        condition.valueB = readInt(stream);
                    } else if (valueCount == 2) {
                        condition.valueB = readInt(stream);
                        condition.valueC = readInt(stream);
                    }
                    condition.inverted = readBoolean(stream);
                }
                byte actionCount = stream.readByte();
                script.actions = new ActionStep[actionCount];
                for (int k = 0; k < actionCount; k++) {
                    script.actions[k] = new ActionStep(script);
                    ActionStep action = script.actions[k];
                    // Actions use the same layout without the skipped byte, and their values are
                    // shorts.
                    action.type = stream.readByte();
                    action.argument = stream.readByte();
                    action.subtype = stream.readByte();
                    action.valueA = stream.readByte();
                    byte valueCount;
                    if ((valueCount = stream.readByte()) == 1) {
                        action.valueB = readShort(stream);
                    } else if (valueCount == 2) {
                        action.valueB = readShort(stream);
                        action.valueC = readShort(stream);
                    }
                    action.once = readBoolean(stream);
                }
                // owner and scriptIndex record the script's trigger and its position within that
                // trigger.
                script.owner = trigger;
                script.scriptIndex = j;
                trigger.slots[j] = script;
            }
            LevelRecord.allRecords[i] = trigger;
        }
        short questCount;
        mapObjects = new Sequence[questCount = stream.readShort()];
        // A stage's quest status row is created once, from its quest count, and kept across later
        // loads.
        if (walkGrid[Screens.stage] == null || walkGrid[Screens.stage].length == 0) {
            walkGrid[Screens.stage] = new int[questCount];
        }
        for (int i = 0; i < questCount; i++) {
            mapObjects[i] = new Sequence();
            Sequence quest = mapObjects[i];
            try {
                quest.name = stream.readUTF();
            } catch (Exception ex) {}
            quest.description = stream.readUTF();
            quest.kind = stream.readByte();
            short goalCount = stream.readShort();
            quest.conditions = new TriggerCondition[goalCount];
            for (int j = 0; j < goalCount; j++) {
                quest.conditions[j] = new TriggerCondition(quest);
                quest.conditions[j].type = stream.readShort();
                quest.conditions[j].x0 = stream.readShort();
                // Type 2 conditions store a string key instead of x1. A numeric key is also parsed
                // into x2, while "null" or a non-number leaves x2 unchanged.
                if (quest.conditions[j].type == 2) {
                    quest.conditions[j].key = stream.readUTF();
                    try {
                        if (quest.conditions[j].key != null && !quest.conditions[j].key.equals("null")) {
                            quest.conditions[j].x2 = Integer.parseInt(quest.conditions[j].key);
                        }
                    } catch (Exception ex) {}
                } else {
                    quest.conditions[j].x1 = stream.readShort();
                }
                quest.conditions[j].target = quest.conditions[j].x1;
                quest.conditions[j].threshold = stream.readShort();
            }
            short rewardCount = stream.readShort();
            quest.actions = new Action[rewardCount];
            for (int j = 0; j < rewardCount; j++) {
                quest.actions[j] = new Action(quest);
                quest.actions[j].readFrom(stream);
            }
            mapObjects[i].targetId = i;
        }
        stream.close();
        System.gc();
        // Saved state for this stage, if there is any, is read back into the triggers in the order
        // saveSceneState wrote it.
        try {
            if (sceneStates[Screens.stage] != null) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(sceneStates[Screens.stage]);
                DataInputStream in = new DataInputStream(bytes);
                for (int i = 0; i < LevelRecord.allRecords.length; i++) {
                    LevelRecord.allRecords[i].read(in);
                }
                in.close();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Splits actorData into actor records and cutscene tables. It starts with a 2-byte actor
     * count. Each record begins with a 2-byte body length L and takes L + 6 bytes; its flags are
     * bytes 4 to 7, kept as a short, and its rectangle is four shorts from byte 14.
     */
    private static void parseActorData() {
        actorOffsets = new int[actorCount = readBigEndian(actorData, 0, 2)];
        int pos = 2;
        tileAttrs = new short[actorCount << 2];
        actorFlags = new int[actorCount];
        for (int i = 0; i < actorCount; i++) {
            actorOffsets[i] = pos;
            actorFlags[i] = (short) readBigEndian(actorData, pos + 4, 4);
            // For the first record, which starts at position 2, the rectangle comes from bytes 16
            // to 23 of actorData.
            tileAttrs[i << 2] = (short) readBigEndian(actorData, pos + 10 + 3 + 1, 2);
            tileAttrs[(i << 2) + 1] = (short) readBigEndian(actorData, pos + 12 + 3 + 1, 2);
            tileAttrs[(i << 2) + 2] = (short) readBigEndian(actorData, pos + 14 + 3 + 1, 2);
            tileAttrs[(i << 2) + 3] = (short) readBigEndian(actorData, pos + 16 + 3 + 1, 2);
            pos += 6 + readBigEndian(actorData, pos, 2);
        }
        int cursor = pos;
        // A count byte follows the records. Each sequence then has a 2-byte length and an actor
        // count byte, and each of its actors has a 2-byte id, a keyframe count byte and 9 bytes
        // per keyframe; 4 keyframes, for example, take 36 bytes.
        if ((sequenceCount = actorData[cursor]) != 0) {
            cursor++;
            sequenceLengths = new short[sequenceCount];
            sequenceActorCounts = new byte[sequenceCount];
            sequenceActors = new short[sequenceCount][];
            sequenceFrames = new byte[sequenceCount][][];
            for (int i = 0; i < sequenceCount; i++) {
                sequenceLengths[i] = getShort(actorData, cursor);
                cursor += 2;
                byte count = actorData[cursor];
                cursor++;
                sequenceActorCounts[i] = count;
                sequenceActors[i] = new short[count];
                sequenceFrames[i] = new byte[count][];
                for (int j = 0; j < count; j++) {
                    sequenceActors[i][j] = getShort(actorData, cursor);
                    cursor += 2;
                    byte frameCount = actorData[cursor];
                    cursor++;
                    sequenceFrames[i][j] = new byte[frameCount * 9];
                    byte[] frames = sequenceFrames[i][j];
                    System.arraycopy(actorData, cursor, frames, 0, frames.length);
                    cursor += sequenceFrames[i][j].length;
                }
            }
        }
    }

    /**
     * Copies the four tileAttrs shorts of actorId into rect and returns it, so callers can pass a
     * shared array such as Unit.bounds.
     */
    private static short[] getActorRect(int actorId, short[] rect) {
        rect[0] = tileAttrs[actorId << 2];
        rect[1] = tileAttrs[(actorId << 2) + 1];
        rect[2] = tileAttrs[(actorId << 2) + 2];
        rect[3] = tileAttrs[(actorId << 2) + 3];
        return rect;
    }

    /**
     * Tests two x0, y0, x1, y1 rectangles for overlap with strict comparisons, so rectangles that
     * only touch do not intersect, and a zero-width a or b never does. For example, [0, 0, 240,
     * 320] and [240, 10, 260, 30] do not.
     */
    static boolean intersects(short[] a, short[] b) {
        if (a[0] != a[2] && b[0] != b[2] && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1]) {
            return true;
        }
        return false;
    }

    /**
     * Releases every shell. The free list runs 0, 1, ..., 499 and ends at -1, the active list is
     * empty, each unit is reset with loadToken -1, and every negative id key returns to its start
     * value.
     */
    private static void resetActorPool() {
        activeCount = 0;
        for (int i = 0; i < 500; i++) {
            nextIdx[i] = (short) (i + 1);
            prevIdx[i] = (short) (i - 1);
            actorArr[i].loadToken = -1;
            actorArr[i].reset();
            actorKeys[i] = -i - 64;
        }
        prevIdx[0] = -1;
        nextIdx[499] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * Takes the head of the free list for actorId and pushes it onto the front of the active list.
     * A scene actor that is already active is refused unless force is set, and a negative actorId
     * gets the shell's key as its id. Returns null when the pool is full, when activation is
     * refused, or when loadEntity fails.
     */
    static Unit activateActor(int actorId, boolean force) {
        new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString();
        short shell;
        if ((shell = (short) freeHead) < 0) {
            return null;
        }
        boolean allowed = !(actorId >= 0 && !force && actorSlotIndex[actorId] >= 0);
        if (allowed && actorArr[shell].loadEntity(shell, actorId)) {
            if (actorId >= 0) {
                actorSlotIndex[actorId] = shell;
            } else {
                actorId = actorArr[shell].slot = actorKeys[shell];
            }
            if ((freeHead = nextIdx[shell]) >= 0) {
                prevIdx[freeHead] = -1;
            }
            nextIdx[shell] = (short) activeHead;
            if (activeHead >= 0) {
                prevIdx[activeHead] = shell;
            }
            activeHead = shell;
            activeCount++;
            new StringBuffer().append(" ++ _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorId)
                    .append(" : shellID = ").append(shell).append(", pos = (").append(actorArr[shell].xPos >> 8).append(", ")
                    .append(actorArr[shell].yPos >> 8).append(")").append(", animationID(actionID) =  ")
                    .append(actorId < 0 ? "unknown now"
                    : new StringBuffer().append(actorArr[shell].unitType).append("(").append(actorArr[shell].animState).append(")").toString()).toString();
            if (actorId >= 0) {
                // Only scene actors run enterState when activated.
                actorArr[shell].enterState();
            }
            return actorArr[shell];
        }
        return null;
    }

    /**
     * Releases the shell if its unit agrees to unload. A scene actor's index entry is cleared,
     * while a dynamic actor's key drops by 64 so its old id no longer resolves. The shell is then
     * unlinked from the active list and pushed onto the head of the free list.
     */
    static Unit deactivateActor(int shell) {
        if (actorArr[shell].unload()) {
            int actorId;
            if ((actorId = actorArr[shell].slot) >= 0) {
                actorSlotIndex[actorId] = -1;
            } else {
                actorKeys[shell] -= 64;
            }
            if (prevIdx[shell] >= 0) {
                nextIdx[prevIdx[shell]] = nextIdx[shell];
            } else {
                activeHead = nextIdx[shell];
            }
            if (nextIdx[shell] >= 0) {
                prevIdx[nextIdx[shell]] = prevIdx[shell];
            }
            prevIdx[shell] = -1;
            nextIdx[shell] = (short) freeHead;
            if (freeHead >= 0) {
                prevIdx[freeHead] = (short) shell;
            }
            freeHead = shell;
            activeCount--;
            new StringBuffer().append(" -- _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorId)
                    .append(" : shellID = ").append(shell).append(", pos = (").append(actorArr[shell].xPos >> 8).append(", ")
                    .append(actorArr[shell].yPos >> 8).append(")").append(", animationID(actionID) = ").append(actorArr[shell].unitType).append("(")
                    .append(actorArr[shell].animState).append(")").toString();
            return actorArr[shell];
        }
        return null;
    }

    /**
     * Resolves an id to its unit. Scene ids go through actorSlotIndex, and an inactive scene actor
     * is activated with force. Negative ids resolve only when they match the key of shell -id &
     * 0x3f; otherwise the result is null.
     */
    static Unit getOrActivateActor(int actorId) {
        int shell;
        if (actorId >= 0) {
            shell = actorSlotIndex[actorId];
        } else {
            int slot = -actorId & 0x3f;
            shell = actorId == actorKeys[slot] ? slot : -1;
        }
        if (shell < 0) {
            if (actorId >= 0) {
                return activateActor(actorId, true);
            }
            return null;
        }
        return actorArr[shell];
    }

    /**
     * Sizes the tile buffer to the view plus at least one spare tile, so a scrolled view always
     * fits. With 20-pixel tiles that is 260 by 340; with 7-pixel tiles the width is (240 / 7 + 2)
     * * 7 = 252. The image is created only when missing.
     */
    private static void resizeOffscreen() {
        if (240 % tileWidth == 0) {
            bufW = 240 + tileWidth;
        } else {
            bufW = (240 / tileWidth + 2) * tileWidth;
        }
        if (screenHeight % tileHeight == 0) {
            bufH = screenHeight + tileHeight;
        } else {
            bufH = (screenHeight / tileHeight + 2) * tileHeight;
        }
        if (bufImage == null) {
            bufImage = Image.createImage(bufW, bufH);
        }
        bufGraphics = bufImage.getGraphics();
    }

    /**
     * Keeps the wrapped buffer in step with the camera at px, py. The visible range runs from x0 =
     * px / tileWidth to x0 + ceil(240 / tileWidth); with 20-pixel tiles and px 45 that is columns
     * 2 to 14. Only the columns, and then the rows, that entered the range are drawn.
     */
    private static void updateTileBuffer(int px, int py) {
        boolean full = redrawAll;
        redrawAll = false;
        int x0;
        int x1 = (x0 = px / tileWidth) + (240 + tileWidth - 1) / tileWidth;
        int y0;
        int y1 = (y0 = py / tileHeight) + (screenHeight + tileHeight - 1) / tileHeight;
        if (full) {
            drawTiles(x0, y0, x1, y1);
            viewCellX0 = x0;
            viewCellY0 = y0;
            viewCellX1 = x1;
            viewCellY1 = y1;
        }
        // Moving right draws from one past the old last column to the new last column; moving left
        // draws from the new first column to one before the old first.
        if (viewCellX0 != x0 || viewCellX1 != x1) {
            int from;
            int to;
            if (viewCellX0 < x0) {
                from = viewCellX1 + 1;
                to = x1;
            } else {
                from = x0;
                to = viewCellX0 - 1;
            }
            drawTiles(from, y0, to, y1);
            viewCellX0 = x0;
            viewCellX1 = x1;
        }
        if (viewCellY0 != y0 || viewCellY1 != y1) {
            int from;
            int to;
            if (viewCellY0 < y0) {
                from = viewCellY1 + 1;
                to = y1;
            } else {
                from = y0;
                to = viewCellY0 - 1;
            }
            drawTiles(x0, from, x1, to);
            viewCellY0 = y0;
            viewCellY1 = y1;
        }
    }

    /**
     * Copies the region at srcX, srcY of the buffer to dstX, dstY by clipping to the destination
     * and drawing the whole image offset.
     */
    private static void blitBuffer(Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        g.setClip(dstX, dstY, width, height);
        try {
            g.drawImage(bufImage, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Paints tile cells x0..x1 by y0..y1 into the buffer at positions wrapped modulo the buffer
     * size, after clamping the range to layer 0. Each cell is filled with a base colour, then
     * every layer except 2 is drawn on top, lowest first.
     */
    private static void drawTiles(int x0, int y0, int x1, int y1) {
        if (x0 < 0) {
            x0 = 0;
        }
        if (y0 < 0) {
            y0 = 0;
        }
        if (x1 >= layerWidths[0]) {
            x1 = layerWidths[0] - 1;
        }
        if (y1 >= layerHeights[0]) {
            y1 = layerHeights[0] - 1;
        }
        // For example, with bufH 340, row 20 of 20-pixel tiles draws at 400 % 340 = 60.
        int drawY = y0 * tileHeight % bufH;
        bufGraphics.setColor(2105376);
        for (int row = y0; row <= y1; row++) {
            int drawX = x0 * tileWidth % bufW;
            for (int col = x0; col <= x1; col++) {
                bufGraphics.setClip(drawX, drawY, tileWidth, tileHeight);
                bufGraphics.fillRect(drawX, drawY, tileWidth, tileHeight);
                for (int layer = 0; layer < layerCount; layer++) {
                    // layer 2 holds collision data, not graphics
                    if (layer != 2) {
                        int index = layerWidths[layer] * row + col;
                        // Bit 7 of a tile byte asks for transform 2 and the low 7 bits give the
                        // frame; frame 127 draws nothing for that layer.
                        int tile = layerTiles[layer][index] & 0xff;
                        int transform = 0;
                        if ((tile & 0x80) != 0) {
                            transform = 2;
                        }
                        int frame;
                        if ((frame = tile & 0x7f) != 127) {
                            layerTilesets[layer].drawFrame(bufGraphics, frame, drawX, drawY, transform, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                if ((drawX += tileWidth) >= bufW) {
                    drawX -= bufW;
                }
            }
            if ((drawY += tileHeight) >= bufH) {
                drawY -= bufH;
            }
        }
    }

    /**
     * Prepares for a new scene's actors: no actor is mapped to a shell, camera bounds and scroll
     * values return to their defaults, and the next tile update is a full redraw.
     */
    private static void resetActors() {
        redrawAll = true;
        actorSlotIndex = null;
        actorSlotIndex = new short[actorCount];
        for (int i = 0; i < actorCount; i++) {
            actorSlotIndex[i] = -1;
        }
        minCamY = 0;
        maxCamY = Integer.MAX_VALUE;
        minCamX = 0;
        maxCamX = Integer.MAX_VALUE;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        scrollTargetX = -1;
        scrollTargetY = -1;
        clampLeft = -1;
        clampRight = -1;
        frameCounter = 0;
    }

    /**
     * One world tick. In exploration (bit 1) it updates active units, steps the cutscene, brings
     * scene actors in and out with the view, runs trigger scripts and refreshes quests. In battle
     * mode 2 it ticks battle-selected units and checks for the end of the battle. The camera and
     * tile buffer follow.
     */
    private static void updateWorld(boolean unused) {
        if ((updateMode & 1) != 0) {
            for (int i = activeHead; i >= 0; i = iterNext) {
                iterNext = nextIdx[i];
                Unit unit = actorArr[i];
                // During a cutscene, units on a path move along it before their normal update.
                if (cutscene && unit.pathFrame >= 0) {
                    unit.followPath();
                }
                unit.update();
            }
            if (currentSequence >= 0) {
                // A sequence with sequenceFrame below 0 starts now. Every actor's path is cleared;
                // each sequence actor is activated if needed, given path frame i and flag 0x200;
                // and a type 89 actor becomes the camera target.
                if (sequenceFrame < 0) {
                    for (int i = activeHead; i >= 0; i = nextIdx[i]) {
                        actorArr[i].pathFrame = -1;
                    }
                    sequenceFrame = 0;
                    sequenceTime = 0;
                    sequenceCameraActor = -1;
                    for (int i = 0; i < sequenceActorCounts[currentSequence]; i++) {
                        short actorId;
                        Unit unit;
                        (unit = getOrActivateActor(actorId = sequenceActors[currentSequence][i])).pathFrame = i;
                        unit.pathIndex = 0;
                        actorFlags[actorId] |= 0x200;
                        if (unit.unitType == 89) {
                            sequenceCameraActor = actorId;
                            cameraTarget = unit;
                        }
                        unit.followPath();
                    }
                    sequenceFrame = 1;
                    sequenceTime = 3;
                } else {
                    sequenceTime += 3;
                    // When the frame count reaches the sequence length, the sequence ends: paths
                    // are cleared, the player is placed at its last keyframe, any camera actor is
                    // released, the camera follows actorArr[0], and smoothCamera turns off for a
                    // few ticks.
                    if (++sequenceFrame >= sequenceLengths[currentSequence] && currentSequence >= 0) {
                        for (int i = 0; i < sequenceActorCounts[currentSequence]; i++) {
                            Unit unit;
                            if ((unit = getOrActivateActor(sequenceActors[currentSequence][i])) == Unit.leftUnit) {
                                byte[] frames = sequenceFrames[currentSequence][i];
                                int frameCount = frames.length / 9;
                                int last = (frameCount - 1) * 9;
                                // The final keyframe's bytes 4-5 and 6-7 hold the player's end
                                // position in pixels. Shifting it by 8 converts it to the 8-bit
                                // fixed-point form used by xPos and yPos.
                                Unit.leftUnit.xPos = makeShort(frames[last + 4], frames[last + 4 + 1]) << 8;
                                Unit.leftUnit.yPos = makeShort(frames[last + 6], frames[last + 6 + 1]) << 8;
                                Unit.leftUnit.collisionFlags |= 0x10;
                            }
                            try {
                                unit.pathFrame = -1;
                            } catch (Exception ex) {}
                        }
                        short shell = sequenceCameraActor < 0 ? -1 : actorSlotIndex[sequenceCameraActor];
                        currentSequence = -1;
                        sequenceFrame = -1;
                        if (shell >= 0) {
                            deactivateActor(actorArr[shell].loadToken);
                            cameraTarget = actorArr[0];
                        }
                        sequenceCameraActor = -1;
                        cutscene = false;
                        smoothCamera = false;
                    }
                }
            }
            // Actors come and go with the view every tick; actorFlags describes which bits keep
            // them in or out.
            for (int i = 0; i < actorCount; i++) {
                int flags = actorFlags[i];
                short shell;
                if ((shell = actorSlotIndex[i]) < 0) {
                    if (((flags & 0x10) != 0 || (!cutscene || (flags & 0x40) == 0) && intersects(viewRect, getActorRect(i, Unit.bounds))) && (flags & 0x800) == 0
                            && (flags & 0x1000) == 0 && (flags & 8) != 0) {
                        activateActor(i, false);
                    }
                } else if (((updateMode & 1) != 0 && !ScriptRunner.skipping && !cutscene || (flags & 0x200) == 0) && (flags & 0x10) == 0 && !intersects(viewRect, getActorRect(i, Unit.bounds))
                        && (flags & 0x20) == 0) {
                    deactivateActor(shell);
                }
            }
            EffectSprite.updateAll();
            for (int i = 0; i < LevelRecord.allRecords.length; i++) {
                LevelRecord trigger = LevelRecord.allRecords[i];
                // Triggers go from state 0 to 1 when their area meets the view. Triggers with a
                // zero-size area, or with dirty set, are treated as visible everywhere.
                // Entering state 1 arms the first script and any interruptible scripts.
                if (trigger.mode == 0) {
                    if (trigger.area[0] != trigger.area[2] && trigger.area[1] != trigger.area[3]) {
                        if (!intersects(viewRect, trigger.area) && !trigger.dirty) {
                            trigger.mode = 0;
                        } else {
                            trigger.mode = 1;
                        }
                    } else {
                        trigger.mode = 1;
                    }
                    if (trigger.mode == 1) {
                        for (int j = 0; j < trigger.slots.length; j++) {
                            if (trigger.slots[j].interruptible && trigger.slots[j].phase != 2) {
                                trigger.slots[j].phase = 1;
                            }
                            if (trigger.slots[j].repeat) {
                                trigger.dirty = true;
                            }
                        }
                        if (trigger.slots[0].phase == 0) {
                            trigger.slots[0].phase = 1;
                        }
                    }
                }
                // A trigger leaves state 1 only when its area no longer meets the view, it is not
                // dirty, and no script is running (lastIndex is -1).
                if (trigger.mode == 1) {
                    if (trigger.area[0] != trigger.area[2] && trigger.area[1] != trigger.area[3] && !intersects(viewRect, trigger.area)
                            && !trigger.dirty && trigger.lastIndex == -1) {
                        trigger.mode = 0;
                    } else {
                        for (int j = 0; j < trigger.slots.length; j++) {
                            // When a trigger has a running script, only that script runs.
                            // Otherwise every armed script runs in index order, and armsNext
                            // arms the next one.
                            if ((trigger.lastIndex == j || trigger.lastIndex < 0) && trigger.slots[j].phase == 1) {
                                trigger.slots[j].advance(i);
                                if (trigger.slots[j].armsNext && j < trigger.slots.length && j + 1 < trigger.slots.length) {
                                    trigger.slots[j + 1].phase = 1;
                                }
                            }
                        }
                        // A trigger reaches state 2 only when every script, up to and including
                        // the last, has phase 2.
                        for (int j = 0; j < trigger.slots.length && trigger.slots[j].phase == 2; j++) {
                            if (j == trigger.slots.length - 1 && trigger.slots[j].phase == 2) {
                                trigger.mode = 2;
                            }
                        }
                    }
                }
            }
            if (ScriptRunner.pendingLoad) {
                ScriptRunner.pendingLoad = false;
            }
            // The main quest and each side quest are enabled and refreshed on every exploration
            // tick.
            if (mainQuest != null) {
                mainQuest.enable();
                mainQuest.refresh();
            }
            for (int i = 0; i < 8; i++) {
                if (activeQuests[i] != null) {
                    activeQuests[i].enable();
                    activeQuests[i].refresh();
                }
            }
        } else if (updateMode == 2) {
            for (int i = activeHead; i >= 0; i = iterNext) {
                iterNext = nextIdx[i];
                Unit unit = actorArr[i];
                if ((updateMode & 2) != 0 && unit.selected) {
                    unit.updateTick();
                }
            }
            EffectSprite.updateAll();
            // Battle ends either on the escaped flag or when the player is in state 25 with no
            // enemies left.
            if (Screens.escaped || Unit.leftUnit.subState != 14 && Unit.leftUnit.subState == 25 && Unit.unitsAlive <= 0) {
                checkBattleEnd();
            }
        }
        if (smoothCamera) {
            updateCamera(true);
        }
        // bgFrame counts ticks while smoothCamera is off; after 4 such ticks with no dialog open,
        // smoothCamera turns back on.
        if (Screens.dialogId == -1 && !smoothCamera && ++bgFrame > 3) {
            smoothCamera = true;
            bgFrame = 0;
        }
        // Only the exploration view uses the tile buffer.
        if ((updateMode & 1) != 0) {
            updateTileBuffer(cameraX, cameraY);
        }
    }

    /**
     * Draws a frame from the current state. Active actors with drawOrder 0 or more are first
     * insertion-sorted by drawOrder into sortNext, smallest first, and each actor goes ahead of
     * any with the same value. Exploration copies the wrapped tile buffer and then paints the
     * visible actors; battle draws the backdrop, the battle-selected actors and the battle HUD.
     */
    private static void drawWorld(Graphics g) {
        int head = -1;
        // sort active actors by depth into a linked list
        for (int i = activeHead; i >= 0; i = nextIdx[i]) {
            int depth;
            if ((depth = actorArr[i].drawOrder) >= 0) {
                int cur = head;
                int prev = -1;
                for (; cur >= 0 && actorArr[cur].drawOrder < depth; cur = sortNext[cur]) {
                    prev = cur;
                }
                if (prev < 0) {
                    head = i;
                } else {
                    sortNext[prev] = (short) i;
                }
                sortNext[i] = (short) cur;
            }
        }
        if ((updateMode & 1) != 0) {
            int camY = cameraY;
            int camX = cameraX;
            Screens.setFullClip(g);
            g.setColor(2105376);
            g.fillRect(0, 0, 240, 320);
            if (!drawBackgroundEnabled) {
                g.setColor(0);
                g.setClip(0, 0, 240, screenHeight);
                g.fillRect(0, 0, 240, screenHeight);
            } else {
                // The view may cross the buffer's wrap edge in x, in y or in both, which needs
                // one, two or four copies. For example, with bufW 260 and cameraX 250, srcX is 250
                // and endX is 230, so 10 columns come from x 250 and 230 from x 0, the second part
                // placed at x 10.
                int srcX = camX % bufW;
                int srcY = camY % bufH;
                int endX = (camX + 240) % bufW;
                int endY = (camY + screenHeight) % bufH;
                if (endX > srcX) {
                    if (endY > srcY) {
                        blitBuffer(g, srcX, srcY, 240, screenHeight, 0, 0);
                    } else {
                        blitBuffer(g, srcX, srcY, 240, screenHeight - endY, 0, 0);
                        blitBuffer(g, srcX, 0, 240, endY, 0, 0 + screenHeight - endY);
                    }
                } else if (endY > srcY) {
                    blitBuffer(g, srcX, srcY, 240 - endX, screenHeight, 0, 0);
                    blitBuffer(g, 0, srcY, endX, screenHeight, 240 - endX, 0);
                } else {
                    blitBuffer(g, srcX, srcY, 240 - endX, screenHeight - endY, 0, 0);
                    blitBuffer(g, srcX, 0, 240 - endX, endY, 0, 0 + screenHeight - endY);
                    blitBuffer(g, 0, srcY, endX, screenHeight - endY, 240 - endX, 0);
                    blitBuffer(g, 0, 0, endX, endY, 240 - endX, 0 + screenHeight - endY);
                }
            }
            iterNext = head;
            while (iterNext >= 0) {
                // Exploration skips type 89 camera actors, units with collision flag 2,
                // battle-selected units, and type 49 units unless showHelper is set.
                if (actorArr[iterNext].unitType != 89 && (actorArr[iterNext].collisionFlags & 2) == 0 && !actorArr[iterNext].selected
                        && (actorArr[iterNext].unitType != 49 || Screens.showHelper)) {
                    actorArr[iterNext].paint(g);
                }
                iterNext = sortNext[iterNext];
            }
            if (screenState != 8 && screenState != 14) {
                EffectSprite.renderAll(g);
            }
            Screens.updateEffects();
            return;
        }
        // Battle drawing runs only while bit 4 of updateMode is clear.
        if ((updateMode & 4) == 0) {
            cameraY = 0;
            Screens.updateEffects();
            g.setClip(0, 0, 240, 320);
            g.setColor(10592673);
            g.fillRect(0, 0, 240, 320);
            int camY = cameraY;
            cameraX = 0;
            // When either side is in sub-state 23, a plain fill replaces the backdrop.
            if (Unit.leftUnit.subState != 23 && Unit.rightUnit.subState != 23) {
                (bgCurrent = bgImages)[0].getWidth();
                g.drawImage(bgCurrent[0], 0, camY, Graphics.TOP | Graphics.LEFT);
            } else {
                Screens.setFullClip(g);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
            if (Unit.leftUnit.subState == 23) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
            iterNext = head;
            while (iterNext >= 0) {
                if ((actorArr[iterNext].collisionFlags & 2) == 0 && (updateMode & 2) != 0 && actorArr[iterNext].selected) {
                    actorArr[iterNext].paint(g);
                }
                iterNext = sortNext[iterNext];
            }
            Screens.drawBattleHud(g);
            EffectSprite.renderAll(g);
            Screens.updateBattleUi();
        }
    }

    /**
     * Works out the camera from the followed unit: x is its position minus 120 and y its position
     * minus 200 (minus 256 in a cutscene), clamped to the map and to the boundary units in
     * Unit.allUnits, then snapped or eased. A player at x 500, for example, gives a target of 380.
     * viewRect and the centre are then rebuilt from the result.
     */
    private static void updateCamera(boolean smooth) {
        int targetX = 0;
        // On the title screen the camera stays where it is and only viewRect is refreshed.
        if (screenState == 8) {
            viewRect[0] = (short) cameraX;
            viewRect[1] = (short) cameraY;
            viewRect[2] = (short) (cameraX + 240);
            viewRect[3] = (short) (cameraY + 320);
            return;
        }
        int targetY;
        if (cutscene && cameraTarget != null) {
            targetX = cameraTarget.xPos >> 8;
            targetY = cameraTarget.yPos >> 8;
        } else {
            if (shakeTicks >= 0) {
                shakeOffset = shakeOffset;
                shakeTicks--;
            }
            try {
                targetX = (Unit.leftUnit.xPos >> 8) + shakeOffset;
            } catch (Exception ex) {}
            targetY = Unit.leftUnit.yPos >> 8;
        }
        targetX -= 120;
        if (targetX <= 0) {
            targetX = 0;
        }
        int x = targetX;
        if (lockLeft) {
            if (x >= 0) {
                x = 0;
                atEdge = true;
            } else {
                atEdge = false;
            }
        } else if (x >= layerPixelWidths[0] - 240) {
            x = layerWidths[0] * tileWidth - 240;
            atEdge = true;
        } else {
            atEdge = false;
        }
        int y;
        if (cutscene && cameraTarget != null) {
            y = targetY - 256;
        } else {
            y = targetY - 200;
        }
        if (y <= 0) {
            y = 0;
        }
        int clampedY = y;
        if (y >= layerPixelHeights[0] - 320) {
            clampedY = layerHeights[0] * tileHeight - 320;
        }
        if (!cutscene || cameraTarget != null) {
            // In battle mode x is held at 0 or less. Otherwise unit 2 bounds the right edge, unit
            // 0 the left, unit 3 the bottom and unit 1 the top.
            if ((updateMode & 2) != 0) {
                if (x >= 0) {
                    x = 0;
                    atEdge = true;
                }
            } else if (Unit.allUnits[2] != null && x >= (Unit.allUnits[2].xPos >> 8) - 240) {
                x = (Unit.allUnits[2].xPos >> 8) - 240;
                atEdge = true;
            }
            if (Unit.allUnits[0] != null && x <= Unit.allUnits[0].xPos >> 8) {
                x = Unit.allUnits[0].xPos >> 8;
            }
            if (Unit.allUnits[3] != null && clampedY >= (Unit.allUnits[3].yPos >> 8) - 320) {
                clampedY = (Unit.allUnits[3].yPos >> 8) - 320;
            }
            if (Unit.allUnits[1] != null && clampedY <= Unit.allUnits[1].yPos >> 8) {
                clampedY = Unit.allUnits[1].yPos >> 8;
            }
        }
        if (smooth) {
            // Easing keeps a quarter of the remaining distance plus the previous speed, capped at
            // 8 pixels per tick (10 in x during a cutscene). For example, starting from rest 100
            // pixels behind gives 25, which is capped to 8.
            camVelX = x - cameraX + camVelX;
            camVelY = clampedY - cameraY + camVelY;
            camVelX /= 4;
            camVelY /= 4;
            if (!cutscene) {
                if (camVelX < -8) {
                    camVelX = -8;
                }
                if (camVelX > 8) {
                    camVelX = 8;
                }
                if (camVelY < -8) {
                    camVelY = -8;
                }
                if (camVelY > 8) {
                    camVelY = 8;
                }
            } else {
                if (camVelX < -10) {
                    camVelX = -10;
                }
                if (camVelX > 10) {
                    camVelX = 10;
                }
                if (camVelY < -8) {
                    camVelY = -8;
                }
                if (camVelY > 8) {
                    camVelY = 8;
                }
            }
            cameraX += camVelX;
            cameraY += camVelY;
        } else {
            cameraX = x;
            cameraY = clampedY;
            camVelX = 0;
            camVelY = 0;
        }
        // These clamps test the view centre, cameraY + 160 and cameraX + 120. Each bound returns
        // to its default once it has clamped.
        if (cameraY + 160 < 0) {
            cameraY = 0 - screenHeight / 2;
            minCamY = 0;
        }
        if (cameraY + 160 > maxCamY) {
            cameraY = maxCamY - screenHeight / 2;
            maxCamY = Integer.MAX_VALUE;
        }
        if (cameraX + 120 < 0) {
            cameraX = -120;
            minCamX = 0;
        }
        if (cameraX + 120 > maxCamX) {
            cameraX = maxCamX - 120;
            maxCamX = Integer.MAX_VALUE;
        }
        // With both clamps set, the camera cannot go left of clampLeft and keeps its previous x if
        // its right edge would reach clampRight. The player is held inside the range, and the
        // camera is raised by 10 pixels.
        if (clampLeft != -1 && clampRight != -1) {
            if (cameraX <= clampLeft) {
                cameraX = clampLeft;
            }
            if (cameraX + 240 >= clampRight) {
                cameraX = lastCameraX;
            }
            if (Unit.leftUnit.xPos >> 8 <= clampLeft) {
                Unit.leftUnit.xPos = clampLeft << 8;
            }
            if (Unit.leftUnit.xPos >> 8 >= clampRight) {
                Unit.leftUnit.xPos = clampRight << 8;
            }
            cameraY -= 10;
        }
        lastCameraX = cameraX;
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 240);
        viewRect[3] = (short) (cameraY + 320);
        cameraCenterX = cameraX + 120;
        cameraCenterY = cameraY + 160;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        scrollTargetX = -1;
        scrollTargetY = -1;
        // This runs after viewRect is built, so viewRect keeps this call's earlier x.
        if (cameraMinX != 0 && cameraX <= cameraMinX) {
            cameraX = cameraMinX;
        }
    }

    /**
     * Clears all key state and empties the queue, so nothing held before the call counts as
     * pressed afterwards.
     */
    static void resetKeys() {
        keysHeldPrev = 0;
        keysPressed = 0;
        keysEdge = 0;
        keyPending = 0;
        keyHoldTicks = 0;
        keyBits = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        keyQueueTail = 0;
        keyQueueHead = 0;
    }

    /**
     * Appends a snapshot. When the queue is full the snapshot is dropped and false is returned,
     * but keyBits still holds the bits, and paint reads them once the queue drains.
     */
    private static boolean enqueueKeys(int bits) {
        if ((keyQueueHead + 1) % 6 == keyQueueTail) {
            return false;
        }
        keyQueue[keyQueueHead] = bits;
        keyQueueHead = (keyQueueHead + 1) % 6;
        return true;
    }

    /**
     * Tests the snapshot in use this frame, so it stays true for as long as a key is down.
     */
    static boolean isHeld(int mask) {
        if ((keysHeldPrev & mask) != 0) {
            return true;
        }
        return false;
    }

    static boolean anyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only on the frame a bit goes down.
     */
    static boolean isPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Maps key codes to bits. Digits use the MIDP KEY_NUM codes 48 to 57, star is 42 and pound is
     * 35. Negative codes share bits with digits: -1 with 2 (bit 1), -2 with 8 (bit 2), -3 with 4
     * (bit 4), -4 with 6 (bit 8) and -5 with 5 (bit 1048576). -6 and -7 have their own bits, 65536
     * and 131072, and unknown codes give 0.
     */
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 65536;
            case -5:
            case 53:
                return 1048576;
            case -4:
            case 54:
                return 8;
            case -3:
            case 52:
                return 4;
            case -2:
            case 56:
                return 2;
            case -1:
            case 50:
                return 1;
            case 35:
                return 32768;
            case 42:
                return 16384;
            case 48:
                return 16;
            case 49:
                return 32;
            case 51:
                return 128;
            case 55:
                return 2048;
            case 57:
                return 8192;
            default:
                return 0;
        }
    }

    /**
     * On the event thread, keyBits takes the change and the whole new snapshot is queued, so paint
     * sees every change in order.
     */
    protected final void keyPressed(int keyCode) {
        int bit = mapKey(keyCode);
        enqueueKeys(keyBits |= bit);
    }

    protected final void keyReleased(int keyCode) {
        enqueueKeys(keyBits &= ~mapKey(keyCode));
    }

    /**
     * Reads a cell's byte from layer 2; whenever tileIndex gives 0 or less, which includes -1 for
     * cells outside layer 2, it returns 10 instead.
     */
    public static int getTileAttr(int col, int row) {
        int index;
        if ((index = tileIndex(col, row)) <= 0) {
            return 10;
        }
        return layerTiles[2][index];
    }

    /**
     * Same lookup as getTileAttr.
     */
    public static int getCollision(int col, int row) {
        int index;
        if ((index = tileIndex(col, row)) <= 0) {
            return 10;
        }
        return layerTiles[2][index];
    }

    /**
     * Row-major index into layer 2, or -1 outside it. For example, column 3, row 2 on a 30-wide
     * layer is 63.
     */
    private static int tileIndex(int col, int row) {
        if (col >= 0 && col < layerWidths[2] && row >= 0 && row < layerHeights[2]) {
            return row * layerWidths[2] + col;
        }
        return -1;
    }

    /**
     * Takes fixed-point positions (pixels << 8). For example, x 3072 is pixel 12, which is column
     * 0 with 20-pixel tiles.
     */
    public static int getTileAtPosition(int x, int y) {
        return getTileAttr((x >> 8) / tileWidth, (y >> 8) / tileHeight);
    }

    /**
     * Moves both corners of an x0, y0, x1, y1 rectangle.
     */
    static void offsetRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Runs the garbage collector, then yields up to 10 times, stopping early once free memory
     * reads below the figure taken before the collection.
     */
    private static void releaseBuffers() {
        long freeMemory = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0; i < 10; i++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeMemory) {
                break;
            }
        }
    }

    /**
     * Opens a resource by absolute path through the String class's getResourceAsStream and wraps
     * it for big-endian reads.
     */
    private static DataInputStream openResource(String path) {
        return new DataInputStream("".getClass().getResourceAsStream(path));
    }
}
