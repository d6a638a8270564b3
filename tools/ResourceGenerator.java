import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes every resource the game loads, in its plainest working form (layouts: shared
 * notes/RESOURCES.md). Art is placeholder: plain coloured blocks. Usage:
 * {@code java tools/ResourceGenerator.java <outDir>}. The output is deterministic.
 */
public class ResourceGenerator {

    // ---------------------------------------------------------------- art

    /** Every .i sheet the code names. Each has MODULES blank 1x1 modules, except the FIGURES sheets. */
    static final String SHEETS = """
            actor01 actor02 actor03 actor04 animal bg01 bg02 bg03 bg04 bg07 biaoqing child diandi house1 house2
            icon01 icon02 light lv_num lvbu man man01 man02 man03 man04 man05 man06 man07 mapicon npc num01 old
            props s00 s01 s02 s04 s05 s06 s07 s08 s09 s10 s11 s12 s13 save shadow title_di translate tree weapon
            woman word01 word02 word03 word04 word05 word06 word07 word21 word22 word23 xiuer zhandou_bg01
            zhandou_daoshi zhandou_dianwei zhandou_dongzhuo zhandou_guihuo zhandou_huaxiong zhandou_icon
            zhandou_kulou zhandou_lang zhandou_lvbu zhandou_num zhandou_num_up zhandou_wenguan zhandou_wujiang
            zhandou_xiong zhandou_xiuer zhandou_zhaoyun zhaoyun zuoci""";
    /** Modules per sheet: enough for any fixed module number, few enough for every cache slot (§4). */
    static final int MODULES = 32;

    /** A map character: sprite index (= unit type), its sheet, its block colour (ARGB4444). */
    record Figure(int sprite, String sheet, int colour) {}
    /**
     * The sprite index doubles as the unit type. A sheet named here still has to appear in SHEETS,
     * since main only writes the sheets listed there.
     */
    static final List<Figure> FIGURES = List.of(
            new Figure(58, "zhaoyun", 0xFD22),  // hero, red
            new Figure(44, "xiuer", 0xFF8C),    // follower, pink
            new Figure(40, "old", 0xF858),      // old man, purple
            new Figure(43, "woman", 0xFFA0),    // woman, orange
            new Figure(29, "child", 0xF0CC),    // child, cyan
            // battle sprites (Unit.resetRound): the heroes, then the enemy types
            new Figure(57, "zhandou_zhaoyun", 0xFD22),
            new Figure(56, "zhandou_xiuer", 0xFF8C),
            new Figure(45, "zhandou_daoshi", 0xF66C),
            new Figure(46, "zhandou_dianwei", 0xF742),
            new Figure(47, "zhandou_dongzhuo", 0xF624),
            new Figure(48, "zhandou_guihuo", 0xF4CF),
            new Figure(49, "zhandou_huaxiong", 0xF844),
            new Figure(50, "zhandou_kulou", 0xFDDD),
            new Figure(51, "zhandou_lang", 0xF888),
            new Figure(52, "zhandou_lvbu", 0xF505),
            new Figure(53, "zhandou_wenguan", 0xF6A6),
            new Figure(54, "zhandou_wujiang", 0xF468),
            new Figure(55, "zhandou_xiong", 0xF753));
    /**
     * A body module is a 16x24 block. Frames draw it 8 left of the unit's position and 18 above it
     * (6 - 24), so its bottom edge lies on the box's y1 of 6.
     */
    static final int BODY_W = 16, BODY_H = 24;
    /** Collision box (x0, y0, x1, y1) around a unit's position, the same box Unit uses for the hero. */
    static final int[] BODY_BOX = {-8, -6, 8, 6};

    /** Tileset modules: a full 20x20 block, or a smaller block (inset) on a transparent tile for layer 1. */
    static final String TILESET = "tile";
    /**
     * NONE is the largest positive signed byte and lies beyond the tileset's 32 modules, so it is
     * never a drawable object module.
     */
    static final int TILE = 20, NONE = 127;
    /**
     * These are indices into TILE_COLOURS and TILE_INSETS. Module m is drawn with palette entry m
     * + 1.
     */
    static final int GRASS = 0, PATH = 1, WALL = 2, WATER = 3, ROCK = 4, FLOWERS = 5;
    static final int[] TILE_COLOURS = {0xF4A4, 0xFDB7, 0xF865, 0xF48E, 0xF999, 0xFE5A};
    /**
     * An inset of 3 leaves a 14x14 block (pixels 3 to 16) on a 20-pixel tile, and an inset of 6
     * leaves an 8x8 block.
     */
    static final int[] TILE_INSETS = {0, 0, 0, 0, 3, 6};

    /** PNG images: path, width, height, colour (RGB). soundAsk.png is left out on purpose: without it the
     *  splash draws its own "是否开启音乐 是/否" text, which a blank image would hide. */
    record Picture(String path, int w, int h, int rgb) {}
    static final List<Picture> PICTURES = List.of(
            new Picture("logo/logo.png", 120, 60, 0xC09030),
            new Picture("logo/b.png", 42, 16, 0x806020),
            new Picture("logo/bg.png", 240, 320, 0x101828),
            new Picture("logo/logo0.png", 40, 40, 0xA03030),
            new Picture("logo/logo1.png", 40, 40, 0x30A030),
            new Picture("logo/logo2.png", 40, 40, 0x3030A0),
            new Picture("logo/logo3.png", 40, 40, 0xA0A030),
            new Picture("logo/logo4.png", 40, 40, 0x30A0A0),
            new Picture("logo/logo5.png", 40, 40, 0xA030A0),
            new Picture("logo/logo51.png", 40, 40, 0xC0C0C0),
            new Picture("logo/logo52.png", 40, 40, 0x808080),
            new Picture("title.n", 200, 100, 0x804020),
            new Picture("word24.n", 160, 30, 0x604010),
            new Picture("beijing.n", 240, 320, 0x102040),
            new Picture("tx_zhaoyun.n", 64, 80, 0x903030),
            new Picture("tx_xiuer.n", 64, 80, 0x904070),
            new Picture("tx_lvbu.n", 64, 80, 0x505050),
            new Picture("tx_caocao.n", 64, 80, 0x304070),
            new Picture("bg_junying01.n", 240, 320, 0x283818),
            new Picture("map.n", 240, 320, 0x506030));

    // ---------------------------------------------------------------- sprites (a.bin)

    static final int SPRITES = 90, FRAMES = 16, ANIMS = 16, FRAME_TICKS = 5;
    /**
     * These must match the sprite numbers of the hero's and follower's entries in FIGURES.
     */
    static final int HERO = 58, FOLLOWER = 44;
    /** Motions (vx, vy, ax, ay; 8.8 fixed point per tick): 0 stand, 1 sideways (flipped by the code), 2 up, 3 down. */
    static final int[][] STAND = {{0, 0, 0, 0}};
    /**
     * 512 in 8.8 fixed point is 2 pixels per tick.
     */
    static final int[][] WALK = {{0, 0, 0, 0}, {512, 0, 0, 0}, {0, -512, 0, 0}, {0, 512, 0, 0}};
    /** Animations of 44 and 58: 0-2 stand side/up/down, 3-5 walk side/up/down (Unit.update). */
    static final int[] WALK_MOTION_OF_ANIM = {0, 0, 0, 1, 2, 3};
    /** Enemy battle types 45-55 attack in animation 1 (Unit.animValues); their hits land on ticks 5, 13 and 15 of
     *  it, and type 54's second hit on tick 5 of the attack again, so it lasts three frames: with one, the attack
     *  ends on tick 5, before its hit, and type 54 attacks forever. */
    static final int ATTACK_ANIM = 1, ATTACK_FRAMES = 3;
    /** Sprite format bit 0: tile collision for moving units. */
    static final int COLLIDES = 1;

    // ---------------------------------------------------------------- scenes (c.bin) and maps (p*.bin)

    /** SCENE_VARS: size of the shared scene variables (the code itself uses indices up to 6). */
    static final int STAGES = 50, START_STAGE = 47, SCENE_VARS = 64;
    /** Other stages: a plain room of ROOM x ROOM tiles, big enough for TileMover's arrival points (up to 760,770). */
    static final int ROOM = 40;
    /** Actor flags: active while in view, always active, never deactivated, pushes moving units back. */
    static final int IN_VIEW = 0x8, ALWAYS = 0x10, KEEP = 0x20, SOLID = 0x80;

    /** One map symbol: ground module (layer 0), object module (layer 1), collision (1 or 10 block). */
    record Terrain(char symbol, int ground, int object, int collision) {}
    /**
     * Any nonzero collision counts as blocking for checkFree. Symbols not listed here make
     * terrain() throw.
     */
    static final List<Terrain> TERRAIN = List.of(
            new Terrain('.', GRASS, NONE, 0),
            new Terrain(',', PATH, NONE, 0),
            new Terrain('*', GRASS, FLOWERS, 0),
            new Terrain('#', WALL, NONE, 1),
            new Terrain('o', GRASS, ROCK, 1),
            new Terrain('~', WATER, NONE, 10));

    /** Stage 47, the start map: 30x30 tiles. The code treats cell (0,0) and everything off the map as a wall. */
    static final String[] MAP_47 = {
            "##############################",
            "#............................#",
            "#..........,........######...#",
            "#..*.......,........#....#...#",
            "#..........,........#....#...#",
            "#..........,........##.###...#",
            "#..........,,,,,,,,,,,,......#",
            "#..........,.................#",
            "#....o.....,.........o.......#",
            "#..........,.................#",
            "#.....*....,.....*...........#",
            "#..........,.................#",
            "##########.,.#################",
            "#..........,.................#",
            "#..........,,,,,,,,,,,,,,....#",
            "#....~~~~..,.............,...#",
            "#...~~~~~~.,.....o.......,...#",
            "#...~~~~~~.,.............,...#",
            "#....~~~~..,.............,...#",
            "#..........,.............,...#",
            "#..o.......,....*........,...#",
            "#..........,.............,...#",
            "#..........,.....#####...,...#",
            "#..........,.....#...#...,...#",
            "#..*.......,.....#...#.......#",
            "#..........,.....##.##.......#",
            "#..........,.................#",
            "#...........o..........*.....#",
            "#............................#",
            "##############################"};

    /** A scene actor, placed at the centre of cell (col, row). */
    record Actor(int type, int anim, int flags, int col, int row) {}
    /** Stage 47's actors. Actor 0 is the hero: spawnActors activates ALWAYS actors first, and the first
     *  type-58 unit becomes Unit.leftUnit, so the hero starts here rather than at TileMover's (0,0). */
    static final List<Actor> ACTORS_47 = List.of(
            new Actor(HERO, 2, ALWAYS | KEEP, 6, 4),
            new Actor(40, 0, IN_VIEW | SOLID, 15, 8),
            new Actor(43, 0, IN_VIEW | SOLID, 22, 3),
            new Actor(29, 0, IN_VIEW | SOLID, 8, 20));

    /** A scene's content, built by the parts below: actors, triggers, quests, and the scene's own text table
     *  (p*.bin), which replaces GameCanvas.textTable on that map. actor() and text() give the index to use. */
    static final class Scene {
        /**
         * Indices into these lists are what triggers, tracks and steps store. Entries are only
         * appended, so an index stays valid once given out.
         */
        final List<Actor> actors = new ArrayList<>();
        final List<Trigger> triggers = new ArrayList<>();
        final List<Quest> quests = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        final List<Cutscene> cutscenes = new ArrayList<>();

        int actor(Actor a) {
            actors.add(a);
            return actors.size() - 1;
        }

        int text(String t) {
            texts.add(t);
            return texts.size() - 1;
        }

        int cutscene(Cutscene c) {
            cutscenes.add(c);
            return cutscenes.size() - 1;
        }
    }

    /** A keyframed cutscene sequence (TileMover.requestPlay): its length in frames and one track per actor. */
    record Cutscene(int length, List<Track> tracks) {}
    record Track(int actor, List<Key> keys) {}
    /** A keyframe: frame, animation, position (pixels), flags (1 flipX, 2 removed after, 4 physics). */
    record Key(int step, int anim, int x, int y, int flags) {}

    /** Script flags, read into ScriptRunner's four booleans. */
    static final int ABORT_ON_FAIL = 1, REPEAT = 2, FINISHED = 4, INTERRUPTIBLE = 8;
    /** Trigger: area x, y, w, h in pixels (w 0: everywhere); params are LevelRecord.values. */
    record Trigger(boolean alwaysActive, int[] area, int[] params, List<Script> scripts) {}
    record Script(int flags, List<Cond> conds, List<Step> steps) {}
    /** ConditionCheck: type, argument, subtype, valueA, then valueB (and valueC) and inverted. */
    record Cond(int type, int argument, int subtype, int valueA, boolean inverted, int... values) {}
    /** ActionStep: type, argument, subtype, valueA, then valueB (and valueC) and once. */
    record Step(int type, int argument, int subtype, int valueA, boolean once, int... values) {}
    /** Quest (Sequence): goals are TriggerConditions (type, x0, value: x1 or the key of type 2, threshold). */
    record Quest(String title, String description, int kind, List<Goal> goals, List<Reward> rewards) {}
    record Goal(int type, int x0, int value, int threshold) {}
    /** Action (a quest reward): kind, code, value. */
    record Reward(int kind, int code, int value) {}

    static Scene build(int stage) {
        Scene scene = new Scene();
        if (stage == START_STAGE) {
            // Added before any builder runs, so the hero stays actor 0.
            scene.actors.addAll(ACTORS_47);
        }
        // The builders run in this order, and each one uses the indices actor(), text() and
        // cutscene() return at once. Reordering them shifts the numbers but keeps them consistent.
        scripts(stage, scene);
        quests(stage, scene);
        battles(stage, scene);
        story(stage, scene);
        return scene;
    }

    /** On the start stage the partner joins at once: shared value 0 reaching 3 sets Screens.partnerJoined
     *  (ActionStep type 1: argument = the value's index, subtype 4 = assign), and the follower trails the hero. */
    static void story(int stage, Scene scene) {
        if (stage == START_STAGE) {
            // Type 1, argument 0 (shared value 0), subtype 4 (assign), with 3 as the value. The
            // all-zero area has w 0, so the trigger works everywhere.
            Step join = new Step(1, 0, 4, 0, false, 3);
            scene.triggers.add(new Trigger(true, new int[4], new int[0], List.of(new Script(0, List.of(), List.of(join)))));
        }
    }

    // ---------------------------------------------------------------- scripted scenes and scene changes

    /** The second stage (behind the door of stage 47's south house), the world map's places (scenes 0-4) and
     *  the random route's rooms: MAZE_CELLS cells a half from MAZE_BASE, as GameTables.stepTable maps them. */
    static final int SECOND_STAGE = 5, PLACES = 5, MAZE_BASE = 6, MAZE_CELLS = 10;
    /** Each maze cell's exits, one bit per side (TileMover's kinds: 1 left, 2 up, 4 right, 8 down): the sides
     *  GameTables.positionTable gives arrival points for, less those whose mark (GameTables.palettes) is 0xFF,
     *  no way out, in any row the cell can be reached in. */
    static final int[] CELL_SIDES = {2, 10, 5, 8, 12, 14, 8, 2, 1, 4};
    /** Exit areas along a room's walls, per side (x, y, w, h): clear of the arrival points (50, 90, 740-760,
     *  750-770 of positionTable), reached by walking on against the wall. */
    static final int[][] ROOM_EXITS = {{20, 20, 16, 760}, {20, 20, 760, 40}, {769, 20, 11, 760}, {20, 777, 760, 3}};
    /** The shared value the elder's talk sets (0, 3 and 6 have meanings of their own in the code). */
    static final int TALKED = 10;
    /** Condition operators (ScriptRunner.compare) and the assignment of a type-1 step. */
    static final int EQUAL = 2, AT_LEAST = 3, ASSIGN = 4;

    static void scripts(int stage, Scene scene) {
        if (stage == START_STAGE) {
            // Cell (13,7) has its centre at 270,150, the cutscene's first and last key for this
            // actor.
            int elder = scene.actor(new Actor(40, 0, IN_VIEW | SOLID, 13, 7));
            // Type 89 is the last sprite and has no entry in FIGURES, so its frames draw nothing.
            int camera = scene.actor(new Actor(89, 0, 0, 13, 10));
            int walk = scene.cutscene(new Cutscene(40, List.of(
                    new Track(elder, List.of(new Key(0, 0, 270, 150, 1), new Key(20, 0, 350, 150, 1), new Key(39, 0, 270, 150, 0))),
                    new Track(camera, List.of(new Key(0, 0, 270, 206, 0), new Key(39, 0, 350, 206, 0))))));
            // The first script has no REPEAT flag and needs TALKED to equal 0, and its steps set
            // TALKED to 1. The repeating script below needs at least 1, so the two never run at
            // the same time.
            Script first = new Script(0, List.of(new Cond(2, 2, TALKED, EQUAL, false, 0), new Cond(3, 0, 0, 0, false)), List.of(
                    dialog(-1, scene.text("老人：赵将军，村外的林子近来不太平。")),
                    dialog(0, scene.text("赵云：老人家放心，我去看看。")),
                    new Step(1, TALKED, ASSIGN, 0, false, 1),
                    new Step(2, 2, -1, scene.text("老人：你过来，我指给你看路。"), true),
                    new Step(0, 1, 0, 5, false, 250, 200),
                    new Step(2, 7, 0, 0, false),
                    new Step(2, 0, walk, 0, false),
                    new Step(2, 3, 0, scene.text("次日清晨"), false, 0, 10),
                    new Step(3, -1, 0, 0, false, 0, 0),
                    dialog(-1, scene.text("老人：林子就在南边那间屋子后面，路上小心。"))));
            // REPEAT lets the reminder play on every later talk.
            Script again = new Script(REPEAT, List.of(new Cond(2, 2, TALKED, AT_LEAST, false, 1), new Cond(3, 0, 0, 0, false)),
                    List.of(dialog(-1, scene.text("老人：林子就在南边那间屋子后面。"))));
            scene.triggers.add(new Trigger(true, new int[] {0, 0, 0, 0}, new int[] {elder, 0}, List.of(first, again)));
            scene.triggers.add(exit(new int[] {360, 460, 60, 40}, new Step(3, SECOND_STAGE, 1, 0, false, 400, 700)));
        } else if (stage == SECOND_STAGE) {
            scene.triggers.add(exit(new int[] {360, 740, 80, 40}, new Step(3, START_STAGE, 3, 0, false, 390, 540)));
            scene.triggers.add(exit(new int[] {480, 740, 80, 40}, new Step(4, START_STAGE, 3, 0, false, 540, 200)));
            scene.triggers.add(exit(new int[] {20, 380, 40, 40}, new Step(2, 8, 0, 0, false, 0)));
        } else if (stage < PLACES) {
            scene.triggers.add(exit(new int[] {360, 740, 80, 40}, new Step(3, SECOND_STAGE, 2, 0, false, 80, 400)));
            if (stage == PLACES - 1) {
                // the last place's gate ends the story: argument 8, valueB 2 (Screens.showEnding, the ending)
                scene.triggers.add(exit(new int[] {360, 20, 80, 40}, new Step(2, 8, 0, 0, false, 2)));
            }
        } else if (stage >= MAZE_BASE && stage < MAZE_BASE + 2 * MAZE_CELLS) {
            // For example, stage 17 gives cell (17 - 6) % 10 = 1 and half 11 / 10 = 1. Stages 6 to
            // 25 are the maze rooms.
            int cell = (stage - MAZE_BASE) % MAZE_CELLS, half = (stage - MAZE_BASE) / MAZE_CELLS;
            for (int kind = 0; kind < 4; kind++) {
                // Bit k of the cell's sides selects ROOM_EXITS[k]. Cell 1's value of 10 (2 | 8)
                // gives the up and down exits.
                if ((CELL_SIDES[cell] >> kind & 1) != 0) {
                    scene.triggers.add(exit(ROOM_EXITS[kind], new Step(4, -1, kind, half, false)));
                }
            }
        }
    }

    /** A script dialog caption: speaker (0-3 a portrait, -1 none) and the scene's text. */
    static Step dialog(int speaker, int text) {
        // valueA is written as one byte, so a scene's text index must stay below 256.
        return new Step(2, 2, speaker, text, false);
    }

    /** A trigger whose one script runs its step when the hero walks into the area. */
    static Trigger exit(int[] area, Step step) {
        // This script has no REPEAT flag, unlike the one from the three-argument exit below.
        return new Trigger(false, area, new int[0], List.of(new Script(0, List.of(new Cond(0, 0, 0, 0, false)), List.of(step))));
    }

    // ---------------------------------------------------------------- quests

    /** Stage 47's quests, each offered, followed and finished by talking to its giver (fire, facing it): the
     *  old man's wolves (a kill goal, the main quest), the woman's herbs (an item goal), the boy's message to
     *  the old man (a talk goal), and the constable's six bounties, so that the eight free slots can run out
     *  (screen 29). The wolves are fought in the wood's random battles (WOOD_STAGE), each kill of a wolf (Unit
     *  type 51) a kill event 4 (GameCanvas.notifyQuests(0, 4)).
     *  TileMover.canPass takes any actor in reach on the faced side, so from the hero's start only the woman
     *  (left) and the boy (right) are in reach; the old man is a step up, the constable a step down. */
    static void quests(int stage, Scene scene) {
        if (stage != START_STAGE) {
            return;
        }
        // These actors are placed around the hero's cell (6,4). checkFree rejects any of them
        // placed on a blocking cell.
        int oldMan = scene.actor(new Actor(40, 0, IN_VIEW | SOLID, 6, 1));
        int woman = scene.actor(new Actor(43, 0, IN_VIEW | SOLID, 5, 4));
        int boy = scene.actor(new Actor(29, 0, IN_VIEW | SOLID, 7, 4));
        int constable = scene.actor(new Actor(40, 0, IN_VIEW | SOLID, 6, 7));
        // Kind 1 marks the main quest's slot. The goal is two kill events of value WOLF.
        int wolves = addQuest(scene, new Quest("驱逐野狼", "老伯身后的林子里有野狼出没，击退两只。", 1,
                List.of(new Goal(0, -1, WOLF, 2)), rewards(2, 2, 200, 20)));
        int herbs = addQuest(scene, new Quest("解毒草", "大婶的孩子中了毒，给她两株解毒草。", 0,
                List.of(new Goal(2, -1, HERB, 2)), rewards(3, 1, 100, 10)));
        int message = addQuest(scene, new Quest("捎个口信", "替小虎给老伯捎个口信。", 0,
                List.of(new Goal(1, -1, oldMan, 0)), rewards(HERB + 1, 2, 50, 5)));
        giver(scene, oldMan, wolves, "老伯：林子里的野狼总来伤人，壮士能替我赶走两只吗？",
                "老伯：野狼就在我身后的林子里。", "老伯：多谢壮士！这些东西请收下。");
        giver(scene, woman, herbs, "大婶：孩子中了毒，能帮我找两株解毒草吗？",
                "大婶：解毒草还没找到吗？", "大婶：孩子有救了！这点心意请收下。");
        giver(scene, boy, message, "小虎：帮我给老伯捎个口信，说我今晚不回家吃饭。",
                "小虎：你见到老伯了吗？", "小虎：谢谢！这两株解毒草送给你。");
        // Each pair is {kill event value, count}, in the same order as names. With the three
        // quests above, nine quests compete for the eight free slots.
        int[][] bounties = {{7, 1}, {3, 3}, {2, 3}, {1, 2}, {6, 1}, {5, 2}};
        String[] names = {"熊", "骷髅", "鬼火", "道士", "武将", "文官"};
        int offer = scene.text("捕头：这是新贴出的悬赏，接下吧。");
        List<Script> scripts = new ArrayList<>();
        for (int i = 0; i < bounties.length; i++) {
            int bounty = addQuest(scene, new Quest("悬赏：" + names[i], "击败" + bounties[i][1] + "个" + names[i] + "。", 0,
                    List.of(new Goal(0, -1, bounties[i][0], bounties[i][1])), rewards(11, 1, 50 * (i + 1), i + 1)));
            // All six scripts hang on the constable's one trigger. Each needs its own bounty still
            // at state 0.
            scripts.add(new Script(REPEAT | INTERRUPTIBLE, List.of(questIs(bounty, 0), talk()), List.of(say(offer), questStep(1, bounty))));
        }
        scene.triggers.add(new Trigger(true, new int[4], new int[] {constable}, scripts));
    }

    /** Kill event value of a wolf (Unit type 51), and the herb item (解毒草, item 5). */
    static final int WOLF = 4, HERB = 5;

    static int addQuest(Scene scene, Quest quest) {
        scene.quests.add(quest);
        return scene.quests.size() - 1;
    }

    /** Rewards (Action kind 0): count of the item with code item (the item id + 1), then both currencies (41, 42). */
    static List<Reward> rewards(int item, int count, int coins, int gold) {
        // Codes 41 and 42 are the two currencies. Each reward is a separate Action of kind 0.
        return List.of(new Reward(0, item, count), new Reward(0, 41, coins), new Reward(0, 42, gold));
    }

    /** The giver's trigger (always active, its parameter 0 the actor): offer, not yet done, and finish. */
    static void giver(Scene scene, int actor, int quest, String offer, String waiting, String done) {
        // The scripts are keyed on quest states 0, 1 and 4. Only the last one moves the quest on
        // to 2, after which none of them matches, so the giver falls silent.
        scene.triggers.add(new Trigger(true, new int[4], new int[] {actor}, List.of(
                new Script(REPEAT | INTERRUPTIBLE, List.of(questIs(quest, 0), talk()), List.of(say(scene.text(offer)), questStep(1, quest))),
                new Script(REPEAT | INTERRUPTIBLE, List.of(questIs(quest, 1), talk()), List.of(say(scene.text(waiting)))),
                new Script(REPEAT | INTERRUPTIBLE, List.of(questIs(quest, 4), talk()), List.of(say(scene.text(done)), questStep(2, quest))))));
    }

    /** ConditionCheck type 4: the quest's cell of walkGrid (0 new, 1 taken, 4 goals met, 2 finished) is state. */
    static Cond questIs(int quest, int state) {
        // The quest is looked up under START_STAGE, so this only works for quests of the start
        // stage.
        return new Cond(4, state, 0, 0, false, START_STAGE, quest);
    }

    /** ConditionCheck type 3: the hero faces the trigger's actor (parameter 0) and presses fire. */
    static Cond talk() {
        return new Cond(3, 0, 0, 0, false);
    }

    /** ActionStep type 2 argument 2: a dialog line with no portrait. */
    static Step say(int text) {
        return new Step(2, 2, -1, text, false);
    }

    /** ActionStep type 2 argument 6: GameCanvas.handleQuest(state, stage, quest); 1 takes it, 2 finishes it. */
    static Step questStep(int state, int quest) {
        return new Step(2, 6, state, 0, false, START_STAGE, quest);
    }

    // ---------------------------------------------------------------- battles

    /** The battle maps: stages 27..46 set shared value 3 (random battles). The wood, 39, fights wolves (51)
     *  and bears (55) at tier 1 (Unit.resetRound; loadEnemySprites); 34 fights types 45 and 48 at the hero's
     *  level (Unit.playerLevel, 40 in a new game) and holds the scripted battle against a type-45 actor, whose
     *  middle enemy gets Unit's presetC. 48 ends the prologue: its scripted battle is against 华雄 (type 49,
     *  with types 54 and 53 beside him), and its way out, a jump to stage 0, puts the heroes back at level 1. */
    static final int WOOD_STAGE = 39, BATTLE_STAGE = 34, BOSS_STAGE = 48;
    /** Stage 47's exit to the wood (a strip at its left wall) and the arrival beside it. */
    static final int[] EXIT_47 = {20, 60, 20, 60}, ARRIVAL_47 = {60, 90};
    /** A lower strip at a map's left wall and the arrival beside it: the way between stages 47 and 34, and the
     *  wood's way back (to ARRIVAL_47). */
    static final int[] BATTLE_EXIT = {20, 160, 20, 60}, BATTLE_ARRIVAL = {70, 190};
    /** Stage 47's exit to stage 48: a strip at its right wall, below the rock of row 8. */
    static final int[] EXIT_48 = {560, 180, 20, 60};
    /** TileMover.jumpTo's kind: 2 faces right (moveMask 4), 0 faces left. */
    static final int FACE_RIGHT = 2;

    static void battles(int stage, Scene scene) {
        if (stage == START_STAGE) {
            // These exits repeat, so the hero can go back and forth. Every arrival is on the
            // destination's left side, facing right.
            scene.triggers.add(exit(EXIT_47, WOOD_STAGE, BATTLE_ARRIVAL));
            scene.triggers.add(exit(BATTLE_EXIT, BATTLE_STAGE, BATTLE_ARRIVAL));
            // x 560 to 579 is column 28, next to the wall in column 29 of the 30-column map. y 180
            // to 239 covers rows 9 to 11.
            scene.triggers.add(exit(EXIT_48, BOSS_STAGE, BATTLE_ARRIVAL));
        } else if (stage == WOOD_STAGE) {
            scene.triggers.add(exit(BATTLE_EXIT, START_STAGE, ARRIVAL_47));
        } else if (stage == BATTLE_STAGE || stage == BOSS_STAGE) {
            // The boss stage's way out leads to stage 0, not back to the start stage.
            scene.triggers.add(exit(BATTLE_EXIT, stage == BATTLE_STAGE ? START_STAGE : 0, BATTLE_ARRIVAL));
            // Talking to the Taoist or 华雄 (fire beside him) starts the scripted battle: ActionStep type 2,
            // argument 5, subtype = the parameter holding his actor index, valueB = Unit.variant. 华雄's repeats,
            // so a first battle taken by the tutorial (which can be run from) does not use him up.
            int foe = scene.actor(new Actor(stage == BATTLE_STAGE ? 45 : 49, 0, IN_VIEW | SOLID, 8, 9));
            scene.triggers.add(new Trigger(false, new int[] {140, 160, 60, 60}, new int[] {foe}, List.of(
                    new Script(stage == BOSS_STAGE ? REPEAT : 0, List.of(new Cond(3, 0, 0, 0, false)),
                            List.of(new Step(2, 5, 0, 0, false, 0, 0))))));
        }
    }

    /** nameTable from 150: the battle's own texts (tutorial pages 150..155 by Screens.tutorialStep). */
    static final int BATTLE_BASE = 150;
    /**
     * Texts 150 to 158 must stay below MENU_BASE. names() copies the blocks in turn, and a later
     * copy silently overwrites any overlap.
     */
    static final String[] BATTLE_TEXTS = {
            "第一场战斗！按5键继续。",                 // 150 tutorial step 1
            "左右键选择指令，5键确定，右软键取消。",   // 151 step 2
            "选择「攻击」，上下键选目标，5键出击。",   // 152 step 3
            "选择「技能」，上下键选技能，5键施展。",   // 153 step 4
            "选择「物品」，选一件药品使用。",          // 154 step 5
            "选择「逃跑」离开战斗。",                  // 155 step 6
            "没有可用的物品",                          // 156
            "击败",                                    // 157 result: enemies defeated
            "战斗结束"};                               // 158

    /** A trigger that moves the hero to stage to (at arrival, facing right) whenever he enters area. */
    static Trigger exit(int[] area, int to, int[] arrival) {
        return new Trigger(false, area, new int[0], List.of(
                new Script(REPEAT, List.of(new Cond(0, 0, 0, 0, false)),
                        List.of(new Step(3, to, FACE_RIGHT, 0, false, arrival[0], arrival[1])))));
    }

    // ---------------------------------------------------------------- text (s.bin)

    /** nameTable, the global text: indices 0..109 here (null = free slot), 243.. in ENEMY_TEXTS, "文本N" elsewhere. */
    static final String[] NAMES = {
            "新游戏",     // 0 title menu
            "继续游戏",   // 1
            "设置",       // 2
            "帮助",       // 3
            "关于",       // 4
            "退出游戏",   // 5
            "状态",       // 6 in-game menu
            "物品",       // 7
            "装备",       // 8
            "技能",       // 9
            "统计",       // 10
            "保存",       // 11
            "设置",       // 12
            "帮助",       // 13
            "返回标题",   // 14
            "是",         // 15
            "否",         // 16
            "返回",       // 17
            "确定",       // 18
            "音乐",       // 19
            "开",         // 20
            "关",         // 21
            "空",         // 22
            "存档",       // 23
            "读档",       // 24
            "删除",       // 25
            "接受任务",   // 26
            "完成任务",   // 27
            "任务已满",   // 28
            "胜利",       // 29
            "逃跑成功",   // 30
            "游戏结束",   // 31
            "经验",       // 32
            "金钱",       // 33
            "升级",       // 34
            "攻击",       // 35 battle commands
            "防御",       // 36
            "物品",       // 37
            "逃跑",       // 38
            "技能",       // 39
            "必杀",       // 40
            "等级",       // 41
            "生命",       // 42
            "法力",       // 43
            "暂停",       // 44 pause screen (50)
            "按任意键继续", // 45
            "载入中",     // 46 loading screens
            null,         // 47
            null,         // 48
            null,         // 49
            "金创药",     // 50 items (GameCanvas.itemTable / itemPrices order)
            "大金创药",   // 51
            "清心散",     // 52
            "大清心散",   // 53
            "九转还魂丹", // 54
            "解毒草",     // 55
            "醒神香",     // 56
            "定心丸",     // 57
            "活血散",     // 58
            "万灵药",     // 59
            "包子",       // 60
            "烧鸡",       // 61
            "人参",       // 62
            "清茶",       // 63
            "美酒",       // 64
            "灵芝",       // 65
            "回生符",     // 66
            "大回生符",   // 67
            "烟雾弹",     // 68
            "铁枪",       // 69
            "钢枪",       // 70
            "银枪",       // 71
            "龙胆枪",     // 72
            "涯角枪",     // 73
            "布衣",       // 74
            "皮甲",       // 75
            "铁甲",       // 76
            "锁子甲",     // 77
            "白银铠",     // 78
            "短刀",       // 79
            "柳叶刀",     // 80
            "青钢剑",     // 81
            "紫电剑",     // 82
            "凤鸣剑",     // 83
            "布裙",       // 84
            "丝衣",       // 85
            "锦袍",       // 86
            "云裳",       // 87
            "霓裳羽衣",   // 88
            null,         // 89
            "突刺",       // 90 hero skills
            "横扫",       // 91
            "回马枪",     // 92
            "百鸟朝凤",   // 93
            "龙胆",       // 94
            "七探盘蛇",   // 95
            "破军",       // 96
            "长坂冲锋",   // 97
            "游龙",       // 98
            "天龙破城",   // 99
            "治疗",       // 100 partner skills
            "火球",       // 101
            "冰箭",       // 102
            "雷击",       // 103
            "大治疗",     // 104
            "清心",       // 105
            "护盾",       // 106
            "风刃",       // 107
            "复苏",       // 108
            "天雷",       // 109
            "常山",       // 110 world map places (scenes 0-4)
            "真定",       // 111
            "邺城",       // 112
            "北平",       // 113
            "易京",       // 114
            null, null, null, null, null, // 115-119 scenes
            null, null, null, null, null, null, null, null, null, null, // 120-129
            "元宝"};      // 130 quests: the second currency (item 42)
    /** nameTable from 230: the save and load screens (12, 41). */
    static final int SAVE_BASE = 230;
    static final String[] SAVE_TEXTS = {
            "时间",         // 230
            "战斗",         // 231
            "击败",         // 232
            "场景",         // 233
            "保存到此存档?", // 234
            "读取此存档?",   // 235
            "删除此存档?"};  // 236
    /** nameTable from 243: per enemy type, its name then its two abilities (Unit: messageBase, portraitId). */
    static final int ENEMY_BASE = 243;
    static final String[] ENEMY_TEXTS = {
            "文官",       // 243 type 53
            "妖言",       // 244
            "迷魂",       // 245
            "道士",       // 246 type 45
            "符咒",       // 247
            "召雷",       // 248
            "熊",         // 249 type 55
            "熊掌",       // 250
            "怒吼",       // 251
            "骷髅",       // 252 type 50
            "骨刺",       // 253
            "尸毒",       // 254
            "狼",         // 255 type 51
            "撕咬",       // 256
            "狼嚎",       // 257
            "典韦",       // 258 type 46 (and 49's portrait in one case)
            "双戟",       // 259
            "狂斩",       // 260
            "董卓",       // 261 type 47
            "重击",       // 262
            "暴政",       // 263
            "鬼火",       // 264 type 48
            "鬼焰",       // 265
            "吸魂",       // 266
            "华雄",       // 267 type 49
            "劈砍",       // 268
            "斩首",       // 269
            "吕布",       // 270 type 52
            "方天画戟",   // 271
            "无双乱舞",   // 272
            "武将",       // 273 type 54
            "冲锋",       // 274
            "连斩"};      // 275 (also type 45's portrait id while units are locked)
    /** nameTable from 190: the words of the in-game menu's screens, the ending and the credits (Screens). */
    static final int MENU_BASE = 190;
    static final String[] MENU_TEXTS = {
            "赵云",       // 190 the hero
            "秀儿",       // 191 the partner
            "游戏时间",   // 192 statistics
            "战斗次数",   // 193
            "胜利次数",   // 194
            "击败敌人",   // 195
            "行走步数",   // 196
            "金钱",       // 197 coins (item 41)
            "元宝",       // 198 gold (item 42)
            "武器",       // 199 equipment slots
            "防具",       // 200
            "(装)",       // 201 equipped mark
            "技能点",     // 202
            "商店",       // 203
            "购买",       // 204
            "价格",       // 205
            "董卓伏诛，天下稍安。",       // 206 ending
            "赵云与秀儿辞别众人，",       // 207
            "踏上了新的旅途。",           // 208
            "全剧终",                     // 209
            "制作人员",   // 210 credits
            "策划",       // 211
            "程序",       // 212
            "美术",       // 213
            "感谢游玩"};  // 214
    /** textTable of s.bin (each map's p*.bin replaces it with that scene's text). */
    static final String[] TEXTS = {
            "东汉末年，天下大乱。",       // 0
            "常山赵子龙，踏上了征程。",   // 1
            "（按5键继续）"};             // 2
    /** tipTable: help lines. */
    static final String[] TIPS = {
            "方向键或2/4/6/8键：行走",    // 0
            "5键：确定、对话",            // 1
            "左软键：菜单",               // 2
            "右软键：返回"};              // 3

    // ---------------------------------------------------------------- generation

    static Path out;

    public static void main(String[] args) throws IOException {
        out = Path.of(args.length > 0 ? args[0] : "target/classes");
        for (String name : SHEETS.split("\\s+")) {
            // Sheets without a figure become 32 blank 1x1 modules. A figure's sheet gets one full
            // 16x24 block of its colour as module 0, and the rest of its modules are transparent.
            Figure f = FIGURES.stream().filter(x -> x.sheet().equals(name)).findFirst().orElse(null);
            write(name + ".i", f == null ? sheet(1, 1, new int[0], new int[0])
                    : sheet(BODY_W, BODY_H, new int[] {f.colour()}, new int[] {0}));
        }
        write(TILESET + ".i", sheet(TILE, TILE, TILE_COLOURS, TILE_INSETS));
        for (Picture p : PICTURES) {
            png(p);
        }
        // A standard MIDI file, format 0, one track holding only end-of-track.
        write("logo/sound1.mid", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
        write("a.bin", bytes(d -> writeSprites(d)));
        // Every scene is built before c.bin is written. Each map is written right after its scene,
        // because the map's text table is the text the builders collected.
        Scene[] scenes = new Scene[STAGES];
        for (int stage = 0; stage < STAGES; stage++) {
            scenes[stage] = build(stage);
            String[] rows = stage == START_STAGE ? MAP_47 : room(ROOM, ROOM);
            // This runs before the map is written, so a bad map or actor placement stops the run
            // with no partial p*.bin for that stage.
            checkFree(rows, scenes[stage].actors);
            write("p" + stage + ".bin", map(rows, scenes[stage].texts.toArray(new String[0])));
        }
        write("c.bin", bytes(d -> writeScenes(d, scenes)));
        write("s.bin", bytes(d -> {
            writeTable(d, names(), true);
            writeTable(d, TEXTS, true);
            writeTable(d, TIPS, false);
        }));
    }

    /** A .i sheet (§3.1): fixed-size modules (0x400) plus the size table (0x80000), one palette whose colour 0
     *  is transparent. Module m < colours.length is a block of colour m+1, inset by insets[m] pixels. */
    static byte[] sheet(int w, int h, int[] colours, int[] insets) throws IOException {
        return bytes(d -> {
            d.writeInt(0x80400);
            d.writeByte(w);
            d.writeByte(h);
            d.writeShort(MODULES);
            // For example, 32 modules x 16 x 24 gives 12288 index bytes for a body sheet, and 32 x
            // 20 x 20 gives 12800 for the tileset.
            d.writeInt(MODULES * w * h);
            d.writeByte(1);
            d.writeShort(colours.length + 1);
            // Colour 0 is 0x0000, with a zero alpha nibble, so index 0 is the transparent pixel.
            d.writeShort(0);
            for (int c : colours) {
                d.writeShort(c);
            }
            for (int m = 0; m < MODULES; m++) {
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // Uncoloured modules use an inset of w. Then x >= w never holds, and every
                        // pixel of such a module is index 0.
                        int in = m < colours.length ? insets[m] : w;
                        // Index m + 1 always has a palette entry, since only modules below
                        // colours.length get a nonzero index.
                        d.writeByte(x >= in && y >= in && x < w - in && y < h - in ? m + 1 : 0);
                    }
                }
            }
            d.writeShort(MODULES);
            for (int m = 0; m < MODULES; m++) {
                d.writeByte(w);
                d.writeByte(h);
            }
        });
    }

    /** a.bin (§3.2): SPRITES records, each FRAMES frames and ANIMS animations (animation i shows frame i), of one frame
     *  but an enemy's attack. */
    static void writeSprites(DataOutputStream d) throws IOException {
        d.writeShort(SPRITES);
        for (int i = 0; i < SPRITES; i++) {
            d.writeByte(0);
            d.writeLong(0);
        }
        for (int i = 0; i < SPRITES; i++) {
            final int index = i;
            // Only sprites with a figure get visible frames. Sprite 89, used for the camera actor,
            // has none.
            boolean body = FIGURES.stream().anyMatch(c -> c.sprite() == index);
            boolean walks = i == HERO || i == FOLLOWER;
            // Only the hero collides with tiles. Only 44 and 58 get walking motions, and only the
            // enemy battle types 45 to 55 get the three-frame attack.
            byte[] record = sprite(i == HERO ? COLLIDES : 0, body, walks ? WALK : STAND, walks ? WALK_MOTION_OF_ANIM : new int[0],
                    i >= 45 && i <= 55 ? ATTACK_FRAMES : 1);
            // The record is prefixed with its length as 16 bits.
            d.writeShort(record.length);
            d.write(record);
        }
    }

    /** One sprite record. With a body, every frame draws module 0 standing on the unit's position, with box A. */
    static byte[] sprite(int format, boolean body, int[][] motions, int[] motionOfAnim, int attackFrames) throws IOException {
        return bytes(d -> {
            d.writeInt(format);
            d.writeShort(0);
            d.writeShort(0);            // no image module table
            d.writeShort(FRAMES);
            d.writeShort(body ? FRAMES : 0);
            for (int f = 0; f < FRAMES; f++) {
                d.writeByte(body ? 0x80 : 0);
                d.writeByte(body ? 1 : 0);
                if (body) {
                    d.writeByte(0);     // module 0
                    d.writeByte(0);     // no transform
                    d.writeShort(-BODY_W / 2);
                    // 6 - 24 = -18: the block's top edge, which puts its bottom on the box's y1.
                    d.writeShort(BODY_BOX[3] - BODY_H);
                    for (int v : BODY_BOX) {
                        d.writeShort(v);
                    }
                }
            }
            d.writeShort(ANIMS);
            for (int a = 0; a < ANIMS; a++) {
                // Every frame of animation a shows frame a for FRAME_TICKS ticks. The three-frame
                // attack therefore lasts 15 ticks.
                int frames = a == ATTACK_ANIM ? attackFrames : 1;
                d.writeByte(frames);
                for (int f = 0; f < frames; f++) {
                    d.writeByte(a);
                    d.writeByte(FRAME_TICKS);
                }
                d.writeByte(a < motionOfAnim.length ? motionOfAnim[a] : 0);
            }
            // The motion count is stored minus one: STAND writes 0 and WALK writes 3.
            d.writeByte(motions.length - 1);
            for (int[] m : motions) {
                for (int v : m) {
                    d.writeInt(v);
                }
            }
        });
    }

    /** c.bin (§3.4): the scene count, the offset table (entry s-1 = start of scene s), then the scenes. */
    static void writeScenes(DataOutputStream d, Scene[] content) throws IOException {
        byte[][] scenes = new byte[STAGES][];
        for (int s = 0; s < STAGES; s++) {
            scenes[s] = scene(content[s]);
        }
        d.writeShort(STAGES);
        // The offsets are running end positions: scenes of 10 and 30 bytes give 10 and 40. Scene 0
        // has no entry of its own and starts at 0.
        int offset = 0;
        for (byte[] scene : scenes) {
            offset += scene.length;
            d.writeInt(offset);
        }
        for (byte[] scene : scenes) {
            d.write(scene);
        }
    }

    /** One scene: its actor block (§3.5) with its cutscene sequences, the scene variable count, the triggers
     *  and the quests (§3.4). */
    static byte[] scene(Scene scene) throws IOException {
        // The actor block is built first because its length has to be written before it.
        byte[] block = bytes(d -> {
            d.writeShort(scene.actors.size());
            for (Actor a : scene.actors) {
                writeActor(d, a);
            }
            d.writeByte(scene.cutscenes.size());
            for (Cutscene c : scene.cutscenes) {
                // The length and positions are 16-bit, while the track, key and cutscene counts
                // are single bytes, so each stays below 256.
                d.writeShort(c.length());
                d.writeByte(c.tracks().size());
                for (Track t : c.tracks()) {
                    d.writeShort(t.actor());
                    d.writeByte(t.keys().size());
                    for (Key k : t.keys()) {
                        d.writeShort(k.step());
                        d.writeByte(k.anim());
                        d.writeByte(0);
                        d.writeShort(k.x());
                        d.writeShort(k.y());
                        d.writeByte(k.flags());
                    }
                }
            }
        });
        return bytes(d -> {
            d.writeShort(0);
            d.writeInt(block.length);
            d.write(block);
            // The same 64 shared variables for every scene. The scripts here use indices up to
            // TALKED.
            d.writeShort(SCENE_VARS);
            d.writeShort(scene.triggers.size());
            for (Trigger t : scene.triggers) {
                writeTrigger(d, t);
            }
            d.writeShort(scene.quests.size());
            for (Quest q : scene.quests) {
                writeQuest(d, q);
            }
        });
    }

    /** A trigger: its area (w 0: everywhere), its parameters (LevelRecord.values) and its scripts. */
    static void writeTrigger(DataOutputStream d, Trigger t) throws IOException {
        d.writeShort(0);
        d.writeShort(0);
        d.writeBoolean(t.alwaysActive());
        for (int v : t.area()) {
            d.writeShort(v);
        }
        d.writeByte(t.params().length);
        for (int v : t.params()) {
            // Each parameter takes three zero shorts before its value, which here is an actor
            // index.
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(v);
        }
        d.writeShort(t.scripts().size());
        for (Script script : t.scripts()) {
            // The flag bits are unpacked into four booleans in the order ScriptRunner reads them.
            d.writeBoolean((script.flags() & ABORT_ON_FAIL) != 0);
            d.writeBoolean((script.flags() & REPEAT) != 0);
            d.writeBoolean((script.flags() & FINISHED) != 0);
            d.writeBoolean((script.flags() & INTERRUPTIBLE) != 0);
            d.writeByte(script.conds().size());
            for (Cond c : script.conds()) {
                d.writeByte(c.type());
                d.writeByte(c.argument());
                d.writeByte(c.subtype());
                // Condition type, argument, subtype and valueA are single bytes, while the extra
                // values are full ints.
                d.writeByte(c.valueA());
                d.writeByte(0);
                d.writeByte(c.values().length);
                for (int v : c.values()) {
                    d.writeInt(v);
                }
                d.writeBoolean(c.inverted());
            }
            d.writeByte(script.steps().size());
            for (Step a : script.steps()) {
                d.writeByte(a.type());
                d.writeByte(a.argument());
                d.writeByte(a.subtype());
                d.writeByte(a.valueA());
                d.writeByte(a.values().length);
                for (int v : a.values()) {
                    // Step values are 16-bit, so positions and stage numbers must stay below
                    // 32768.
                    d.writeShort(v);
                }
                d.writeBoolean(a.once());
            }
        }
    }

    /** A quest: title, description, kind (1: the main quest's slot), goals, rewards (Action.readFrom). */
    static void writeQuest(DataOutputStream d, Quest q) throws IOException {
        d.writeUTF(q.title());
        d.writeUTF(q.description());
        d.writeByte(q.kind());
        d.writeShort(q.goals().size());
        for (Goal g : q.goals()) {
            d.writeShort(g.type());
            d.writeShort(g.x0());
            // A type-2 goal stores its key as text: HERB 5 is written as "5".
            if (g.type() == 2) {
                d.writeUTF(String.valueOf(g.value()));
            } else {
                d.writeShort(g.value());
            }
            d.writeShort(g.threshold());
        }
        d.writeShort(q.rewards().size());
        for (Reward r : q.rewards()) {
            d.writeShort(r.kind());
            d.writeShort(r.code());
            d.writeShort(r.value());
        }
    }

    /** One actor record: 6 header bytes + 16 body bytes, no hitbox data. Its activation rectangle covers its body. */
    static void writeActor(DataOutputStream d, Actor a) throws IOException {
        // For example, col 6, row 4 gives centre 130,90 and an activation rectangle of 122,72 to
        // 138,96.
        int x = a.col() * TILE + TILE / 2, y = a.row() * TILE + TILE / 2;
        // 16 is the byte count of the eight shorts below.
        d.writeShort(16);
        d.writeByte(a.type());
        d.writeByte(a.anim());
        d.writeInt(a.flags());
        d.writeByte(0);                 // draw order (recomputed from y)
        d.writeByte(0);                 // hitbox bytes
        d.writeShort(x);
        d.writeShort(y);
        d.writeShort(x - BODY_W / 2);
        d.writeShort(y + BODY_BOX[3] - BODY_H);
        d.writeShort(x + BODY_W / 2);
        d.writeShort(y + BODY_BOX[3]);
    }

    /** p*.bin (§3.6): layers 0 (ground), 1 (objects), 2 (collision) from the symbol rows, the scene's text, tilesets. */
    static byte[] map(String[] rows, String[] texts) throws IOException {
        return bytes(d -> {
            d.writeByte(3);
            for (int layer = 0; layer < 3; layer++) {
                // Each layer repeats the map size, and all three come from the same rows.
                d.writeShort(rows[0].length());
                d.writeShort(rows.length);
                d.writeByte(TILE);
                d.writeByte(TILE);
                for (String row : rows) {
                    for (char c : row.toCharArray()) {
                        Terrain t = terrain(c);
                        d.writeByte(layer == 0 ? t.ground() : layer == 1 ? t.object() : t.collision());
                    }
                }
            }
            // Map text has no byte-length field, unlike the first two tables of s.bin.
            writeTable(d, texts, false);
            d.writeUTF(TILESET);
            d.writeUTF(TILESET);
        });
    }

    /** A plain w x h room: grass inside a wall border. */
    static String[] room(int w, int h) {
        String[] rows = new String[h];
        for (int r = 0; r < h; r++) {
            // The first and last rows are solid wall. The other rows have a wall only at each end.
            rows[r] = r == 0 || r == h - 1 ? "#".repeat(w) : "#" + ".".repeat(w - 2) + "#";
        }
        return rows;
    }

    static Terrain terrain(char c) {
        return TERRAIN.stream().filter(t -> t.symbol() == c).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown map symbol " + c));
    }

    /** Rows must be equal in length, and no actor may stand on a blocking cell (it could never move). */
    static void checkFree(String[] rows, List<Actor> actors) {
        for (String row : rows) {
            if (row.length() != rows[0].length()) {
                throw new IllegalStateException("map rows differ in length: " + row);
            }
        }
        for (Actor a : actors) {
            // Cell (0,0) counts as blocking even when its symbol is free. An actor placed outside
            // the rows throws an index exception here instead of being written.
            if (terrain(rows[a.row()].charAt(a.col())).collision() != 0 || a.col() == 0 && a.row() == 0) {
                throw new IllegalStateException("actor on a blocking cell: " + a);
            }
        }
    }

    /** The full nameTable: NAMES, ENEMY_TEXTS from ENEMY_BASE, SAVE_TEXTS from SAVE_BASE, "文本N" in every free slot. */
    static String[] names() {
        // The array ends with ENEMY_TEXTS, so that block must stay the highest. A block reaching
        // past index 275 would throw.
        String[] names = new String[ENEMY_BASE + ENEMY_TEXTS.length];
        System.arraycopy(NAMES, 0, names, 0, NAMES.length);
        System.arraycopy(ENEMY_TEXTS, 0, names, ENEMY_BASE, ENEMY_TEXTS.length);
        System.arraycopy(MENU_TEXTS, 0, names, MENU_BASE, MENU_TEXTS.length);
        System.arraycopy(SAVE_TEXTS, 0, names, SAVE_BASE, SAVE_TEXTS.length);
        System.arraycopy(BATTLE_TEXTS, 0, names, BATTLE_BASE, BATTLE_TEXTS.length);
        for (int i = 0; i < names.length; i++) {
            // Free slots get "文本" plus their index, so no null reaches writeUTF.
            names[i] = names[i] == null ? "文本" + i : names[i];
        }
        return names;
    }

    /** s16 count, optionally s32 byte length of the strings, then the strings (writeUTF). */
    static void writeTable(DataOutputStream d, String[] strings, boolean withLength) throws IOException {
        byte[] block = bytes(o -> {
            for (String s : strings) {
                o.writeUTF(s);
            }
        });
        d.writeShort(strings.length);
        if (withLength) {
            d.writeInt(block.length);
        }
        d.write(block);
    }

    static void png(Picture p) throws IOException {
        // TYPE_INT_RGB has no alpha, so every picture is fully opaque.
        BufferedImage image = new BufferedImage(p.w(), p.h(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < p.h(); y++) {
            for (int x = 0; x < p.w(); x++) {
                image.setRGB(x, y, p.rgb());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        write(p.path(), bytes.toByteArray());
    }

    /**
     * A lambda that can throw IOException, which the standard functional interfaces do not allow.
     */
    interface Content {
        void write(DataOutputStream d) throws IOException;
    }

    static byte[] bytes(Content body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        body.write(d);
        d.flush();
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        Path path = out.resolve(name);
        // Creates the logo folder for the PNG and MIDI files. Existing files are overwritten.
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    }
}
