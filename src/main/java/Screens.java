import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// 画面 - 各个界面的绘制与按键, 以及共享的游戏状态
public final class Screens {
    // 场景
    public static int stage;
    public static int previousStage;
    public static int worldMapScene;
    public static int mapCursor;
    public static boolean showHelper;
    // 剧情与存档数据
    public static boolean partnerJoined;
    public static boolean tutorial;
    public static int startPhase;
    public static int tutorialStep;
    public static boolean tutorialDone;
    public static int[] storyFlags = new int[16];
    public static int[] mapFlags = new int[50];
    public static int[] progressFlags = new int[16];
    public static int[] equipment = new int[4];
    public static int[] equippedA = new int[4];
    public static int[] equippedB = new int[4];
    public static int[] upgradesA = new int[4];
    public static int[] upgradesB = new int[4];
    public static int[] heroSkillLevels = new int[10];
    public static int[] partnerSkillLevels = new int[10];
    public static int coins;
    public static int playTime;
    public static int battleCount;
    public static int winCount;
    public static int killCount;
    public static int stepCount;
    public static int[] loadedStats = new int[5];
    public static int flagsA;
    public static int flagsB;
    // 载入与过渡
    public static int loadStep;
    public static int loadLength;
    public static int transitionStep = 6;
    public static int fadeLevel;
    public static boolean busy;
    public static int counter;
    public static int timer;
    public static int pausedScreen = -1;
    public static int menuSlide;
    public static boolean panelHidden;
    public static int panelMode;
    public static boolean bannerShown;
    public static boolean musicOn;
    // 对话
    public static int dialogId = -1;
    public static int speaker = -1;
    public static int dialogTextId = -1;
    public static int[] cursorPos = new int[2];
    public static int shownChars;
    public static int selectedId = -1;
    public static boolean dialogOpen;
    public static boolean menuOpen;
    // 战斗
    public static boolean escaped;
    public static int turnSide;
    public static int menuCursor;
    public static int skillWindowSlide;
    public static int skillCursor;
    public static int skillScroll;
    public static int targetIndex;
    public static int healTarget;
    public static int itemMode;
    public static int itemTarget;
    public static boolean itemsAllowed;
    public static boolean enemyActing;
    public static int enemyMessageId;
    public static int portraitId;
    public static int messageTimer;
    // 图片
    public static Image titleImage;
    public static Image wordImage;
    public static Image bgImage;
    public static Image zhaoyunImage;
    public static Image xiuerImage;
    public static Image lvbuImage;
    public static Image caocaoImage;
    public static Image mapImage;

    private static int fadeType;
    private static int fadeColor;
    private static int fadeTotal = 1;
    private static int[] shake = new int[0];
    private static int shakeStep;
    private static final int[] MENU_SCREENS = { 33, 34, 30, 15, 13, 41, 31, 40 };
    private static int noticeId;
    private static int noticeTimer;
    private static String bannerText = "";
    private static int bannerTimer;
    private static long lastSecond;
    private static int lastCell;
    private static Player music;
    private static int musicMode = -1;
    private static int cursor;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    private Screens() {
    }

    /** Text of the global table, or an empty string when it is missing. */
    static String name(int id) {
        String[] table = GameCanvas.nameTable;
        // A missing table or an id out of range gives "", so a bad id draws nothing.
        return table != null && id >= 0 && id < table.length ? table[id] : "";
    }

    /** Moves a menu cursor with up/down over count entries, wrapping at both ends. */
    static int moveCursor(int value, int count) {
        if (GameCanvas.isPressed(1)) {
            // Adding count before % keeps the result non-negative, since Java's % keeps the sign:
            // value 0 of 6 goes to 5. count must be above zero; callers with an empty list skip
            // the call.
            value = (value + count - 1) % count;
        } else if (GameCanvas.isPressed(2)) {
            value = (value + 1) % count;
        }
        return value;
    }

    static void drawMenu(Graphics g, int first, int count, int selected, int y) {
        g.setFont(font);
        for (int i = 0; i < count; i++) {
            g.setColor(i == selected ? 0xFFE060 : 0xFFFFFF);
            g.drawString(name(first + i), 120, y + i * 24, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** A dark box with a white border. */
    static void panel(Graphics g, int x, int y, int w, int h) {
        box(g, x, y, w, h, 0x202040, 0xFFFFFF);
    }

    static void box(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(borderColor);
        // w - 1 and h - 1 keep the border inside the w by h area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    static void fill(Graphics g, int color) {
        // The clip is reset to the whole 240 x 320 screen before painting it.
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    // ---- sound ----

    /** Picks the music for a mode (-1 title or the last mode again); it plays only with sound on. */
    public static void setMode(int mode) {
        if (mode >= 0) {
            musicMode = mode;
        }
        // Any running player is closed first, so toggling the setting stops or restarts the music.
        pauseScreens();
        if (!musicOn) {
            return;
        }
        try {
            InputStream in = "".getClass().getResourceAsStream("/logo/sound1.mid");
            music = Manager.createPlayer(in, "audio/midi");
            // A loop count of -1 repeats the MIDI without end.
            music.setLoopCount(-1);
            music.start();
        } catch (Exception ex) {
            // Music that cannot start leaves the game silent rather than failing.
            music = null;
        }
    }

    public static void pauseScreens() {
        try {
            if (music != null) {
                music.close();
            }
        } catch (Exception ex) {
        }
        music = null;
    }

    /** Keeps the interrupted screen and shows the pause screen (50) until a key is pressed. */
    public static void showPauseScreen(int state) {
        // Pausing while already paused (50), or from state 0, keeps the screen to return to
        // unchanged.
        if (state != 50 && state != 0) {
            pausedScreen = state;
            GameCanvas.changeScreen(50);
        }
    }

    public static void drawPauseScreen(Graphics g) {
        fill(g, 0);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(name(44), 120, 140, Graphics.HCENTER | Graphics.TOP);
        g.drawString(name(45), 120, 170, Graphics.HCENTER | Graphics.TOP);
        if (GameCanvas.anyPressed()) {
            GameCanvas.changeScreen(pausedScreen);
            // The keys are dropped so the resuming press is not taken by the screen returned to.
            GameCanvas.resetKeys();
            setMode(-1);
        }
    }

    // ---- loading and fades ----

    /** The loading screen: advances loadStep each frame and moves on to next (-1: stay) at loadLength. */
    public static void drawBackgroundLayer(Graphics g, int next) {
        fill(g, 0);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(name(46), 120, 260, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawRect(40, 270, 160, 8);
        // The bar is 160 pixels wide at loadLength; Math.max guards a zero length.
        g.fillRect(40, 270, 160 * Math.min(loadStep, loadLength) / Math.max(loadLength, 1), 8);
        // At five a frame, a loadLength of 110 reaches the next screen after 22 frames.
        loadStep += 5;
        if (next >= 0 && loadStep >= loadLength) {
            GameCanvas.changeScreen(next);
        }
    }

    /**
     * Starts a full-screen colour transition: types 2, 10 and 18 uncover the screen, the same
     * plus 4 cover it (styles: bands from top and bottom, from the sides, a closing box); type 1
     * is a short flash. speed is the length in frames.
     */
    public static void startFade(int type, int speed, int argb, boolean blocking) {
        fadeType = type;
        fadeColor = argb;
        // counter runs down from twice speed: speed 5 gives 10 steps of updateEffects. Speed 0 or
        // below counts as 1, which also keeps fadeTotal above zero for the division in drawFade.
        fadeTotal = counter = Math.max(speed, 1) * 2;
        busy = blocking;
    }

    /** Steps the fade of screens 51 and 52; when it is over they go back to the map. */
    public static void updateFade() {
        updateEffects();
        drawFade(GameCanvas.graphics);
        if (counter == 0) {
            GameCanvas.changeScreen(9);
        }
    }

    static void drawFade(Graphics g) {
        int cover;
        if (counter > 0) {
            // Covering types (bit 4 set) grow from 0 to 160 as counter falls, and the others
            // shrink from 160 to 0. With fadeTotal 10 and counter 4, a covering fade has (10 - 4)
            // * 160 / 10 = 96.
            cover = (fadeType & 4) != 0 ? fadeTotal - counter : counter;
            // 160 is half of the 320 height, and 160 * 3 / 4 = 120 is half of the 240 width. So at
            // the end the two bands, or the two side strips, meet exactly.
            cover = cover * 160 / fadeTotal;
        } else if (fadeLevel > 0) {
            // Once a covering fade has ended, fadeLevel keeps the screen fully covered until it is
            // set back to 0.
            cover = 160;
        } else {
            return;
        }
        setFullClip(g);
        g.setColor(fadeType == 1 ? 0xFFFFFF : fadeColor & 0xFFFFFF);
        if (fadeType == 1) {
            // The flash fills only on even counter values, so it blinks on alternate steps.
            if (counter > 0 && (counter & 1) == 0) {
                g.fillRect(0, 0, 240, 320);
            }
        } else if (fadeType >> 3 == 1) {
            g.fillRect(0, 0, cover * 3 / 4, 320);
            g.fillRect(240 - cover * 3 / 4, 0, cover * 3 / 4, 320);
        } else if (fadeType >> 3 == 2) {
            g.fillRect(0, 0, 240, cover);
            g.fillRect(0, 320 - cover, 240, cover);
            g.fillRect(0, 0, cover * 3 / 4, 320);
            g.fillRect(240 - cover * 3 / 4, 0, cover * 3 / 4, 320);
        } else {
            g.fillRect(0, 0, 240, cover);
            g.fillRect(0, 320 - cover, 240, cover);
        }
        // A script caption (ActionStep type 2 argument 3) is drawn over its own fade.
        if (busy && dialogTextId >= 0 && speaker >= 0) {
            String caption = text(dialogTextId);
            drawText(g, caption, Math.max(20, 120 - font.stringWidth(caption) / 2), 150, 200, 0xFFFFFF);
        }
    }

    /** Per-frame effects: the fade, the script timer and the screen shake. */
    public static void updateEffects() {
        // Only the step that brings counter to 0 ends the fade. It releases busy, and a covering
        // type (bit 4) leaves fadeLevel at 10, any other type at 0.
        if (counter > 0 && --counter == 0) {
            busy = false;
            fadeLevel = (fadeType & 4) != 0 ? 10 : 0;
        }
        if (timer < 10) {
            timer++;
        }
        // One entry is used per frame. x takes the entry with alternating sign while y always adds
        // it, so an entry list of 3, 3 moves x by +3 then -3 and y by +3 twice.
        if (shakeStep < shake.length) {
            GameCanvas.cameraX += shakeStep % 2 == 0 ? shake[shakeStep] : -shake[shakeStep];
            GameCanvas.cameraY += shake[shakeStep++];
        }
    }

    /** Shakes the screen by the given offsets, one a frame. */
    public static void shakeScreen(int a, int b, int c, int d, int e, int f, int h) {
        shake = new int[] { a, b, c, d, e, f, h };
        shakeStep = 0;
    }

    public static void setFullClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    // ---- title ----

    public static void drawTitle(Graphics g) {
        fill(g, 0x102040);
        if (bgImage != null) {
            g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (titleImage != null) {
            g.drawImage(titleImage, 120, 40, Graphics.HCENTER | Graphics.TOP);
        }
        cursor = moveCursor(cursor, 6);
        drawMenu(g, 0, 6, cursor, 150);
        if (!GameCanvas.isPressed(1048576)) {
            return;
        }
        switch (cursor) {
            case 0:
                GameCanvas.resetGame();
                giveStartItems();
                GameCanvas.releaseTitleResources();
                startLoading(10);
                break;
            case 1:
                GameCanvas.changeScreen(12);
                break;
            case 2:
                GameCanvas.changeScreen(31);
                break;
            case 3:
                GameCanvas.changeScreen(39);
                break;
            case 4:
                GameCanvas.changeScreen(35);
                break;
            default:
                GameCanvas.requestQuit();
                break;
        }
        // cursor is shared by several screens, so it is reset after any choice.
        cursor = 0;
    }

    // ---- the map: fades, HUD, dialog, banner ----

    /** Drawn over the world in the map screens: the running fade. */
    public static void drawBackground(Graphics g) {
        drawFade(g);
    }

    /** The notice line (showNotice) at x, y while it lasts. */
    public static void drawOverlay(Graphics g, int x, int y) {
        if (noticeTimer > 0) {
            noticeTimer--;
            drawText(g, name(noticeId), x, y, 240 - 2 * x, 0xFFFF80);
        }
    }

    /** Draws a damage (84) or heal (85) number, centred on x when anchor has HCENTER. */
    public static void drawOverlay(int value, int spriteIdx, int x, int y, int anchor, Graphics g) {
        String digits = String.valueOf(value);
        if ((anchor & Graphics.HCENTER) != 0) {
            // Digits are 10 pixels apart, so centring shifts by half the width: 123 starts 15
            // pixels left of x.
            x -= digits.length() * 5;
        }
        g.setColor(spriteIdx == 85 ? 0x60FF60 : 0xFFFFFF);
        g.setFont(font);
        for (int i = 0; i < digits.length(); i++) {
            g.drawChar(digits.charAt(i), x + i * 10, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The quest banner: at least lines lines of text at the top of the screen while bannerShown is set. */
    public static void drawBanner(Graphics g, int lines) {
        int count = 1;
        for (int i = 0; i < bannerText.length(); i++) {
            if (bannerText.charAt(i) == '\n') {
                count++;
            }
        }
        lines = Math.max(lines, count);
        setFullClip(g);
        // Each line is 20 pixels, plus 8 of padding: a banner with two '\n' is 68 pixels high.
        box(g, 10, 30, 220, lines * 20 + 8, 0x302010, 0xFFE060);
        drawText(g, bannerText, 16, 34, 208, 0xFFFFFF);
        // Counts down once per frame drawn.
        if (--bannerTimer <= 0) {
            bannerShown = false;
        }
    }

    /** The map's HUD, the script dialog and the play counters. */
    public static void drawHud(Graphics g) {
        long now = System.currentTimeMillis();
        // At most one second is added per call and lastSecond jumps to now, so a stall of several
        // seconds counts as one.
        if (now - lastSecond >= 1000) {
            playTime++;
            lastSecond = now;
        }
        Unit hero = Unit.leftUnit;
        if (hero != null && hero.stats != null && GameCanvas.updateMode == 1) {
            // xPos and yPos carry 8 fractional bits, so >> 8 gives pixels and / 20 a 20-pixel
            // cell. The row goes above bit 10, so columns up to 1023 give distinct keys; stepCount
            // counts each change of cell.
            int cell = (hero.xPos >> 8) / 20 + ((hero.yPos >> 8) / 20 << 10);
            if (cell != lastCell) {
                stepCount++;
                lastCell = cell;
            }
            setFullClip(g);
            g.setFont(font);
            g.setColor(0xFFFFFF);
            g.drawString(name(41) + Unit.playerLevel + " " + name(42) + hero.stats[0] + "/" + hero.maxStats[0], 4, 2, Graphics.TOP | Graphics.LEFT);
        }
        // The script dialog (ActionStep type 2 argument 2): the text appears a few characters a
        // frame (shownChars counts them); fire shows it all, then ends it.
        dialogOpen = GameCanvas.cutscene && dialogTextId >= 0 && !busy;
        if (!dialogOpen) {
            return;
        }
        String line = text(dialogTextId);
        setFullClip(g);
        panel(g, 4, 220, 232, 96);
        Image face = speaker == 0 ? zhaoyunImage : speaker == 1 ? xiuerImage : speaker == 2 ? lvbuImage : speaker == 3 ? caocaoImage : null;
        if (face != null) {
            g.drawImage(face, 8, 218, Graphics.BOTTOM | Graphics.LEFT);
        }
        drawText(g, line.substring(0, Math.min(shownChars, line.length())), 10, 226, 220, 0xFFFFFF);
        // The first press shows the whole line and a second closes the dialog by clearing
        // dialogTextId. Until then, two more characters appear each frame.
        if (GameCanvas.isPressed(1048576)) {
            if (shownChars < line.length()) {
                shownChars = line.length();
            } else {
                dialogTextId = -1;
                dialogOpen = false;
            }
        } else if (shownChars < line.length()) {
            shownChars += 2;
        }
    }

    static String text(int id) {
        String[] table = GameCanvas.textTable;
        return table != null && id >= 0 && id < table.length ? table[id] : "";
    }

    /** Draws text wrapped to width, one line every 20 pixels. */
    static void drawText(Graphics g, String s, int x, int y, int width, int color) {
        g.setFont(font);
        g.setColor(color);
        int start = 0;
        for (int i = 1; i <= s.length(); i++) {
            // i == s.length() is tested first, so substringWidth and charAt never read past the
            // end. A line breaks before the character that would make it wider than width, or at a
            // '\n', which is not drawn. Each line keeps at least one character, so a width
            // narrower than one glyph cannot stall the loop. An empty string draws nothing.
            if (i == s.length() || font.substringWidth(s, start, i + 1 - start) > width || s.charAt(i) == '\n') {
                g.drawSubstring(s, start, i - start, x, y, Graphics.TOP | Graphics.LEFT);
                y += 20;
                start = i < s.length() && s.charAt(i) == '\n' ? i + 1 : i;
            }
        }
    }

    public static void showNotice(int id) {
        noticeId = id;
        noticeTimer = 30;
    }

    /** The banner of a new (-2) or finished (-3) quest; giveReward adds the rewards to it, a line each. */
    public static void showQuestMessage(int code, Sequence quest, int frames) {
        bannerText = name(code == -2 ? 26 : 27) + " " + quest.name;
        bannerTimer = frames;
        bannerShown = true;
    }

    // ---- the in-game menu (14) and the quest list (18) ----

    /** The menu panel slides in from the right while menuSlide counts down. */
    public static void slideMenuPanel() {
        if (menuSlide > 0) {
            menuSlide--;
        }
    }

    public static void drawGameMenu(Graphics g) {
        // openMainMenu sets menuSlide to 10, which puts the panel at 240, just off the right edge.
        // Each step moves it 18 pixels left.
        int x = 60 + menuSlide * 18;
        setFullClip(g);
        panel(g, x, 40, 150, 236);
        menuCursor = moveCursor(menuCursor, 9);
        g.setFont(font);
        for (int i = 0; i < 9; i++) {
            g.setColor(i == menuCursor ? 0xFFE060 : 0xFFFFFF);
            g.drawString(name(6 + i), x + 75, 48 + i * 25, Graphics.HCENTER | Graphics.TOP);
        }
        if (GameCanvas.isPressed(131072)) {
            GameCanvas.changeScreen(9);
        } else if (GameCanvas.isPressed(1048576)) {
            // The last entry (8) leaves for screen 11 and releases the map and the music. The
            // others map through MENU_SCREENS, which needs one entry per item 0 to 7.
            if (menuCursor == 8) {
                GameCanvas.releaseMapResources();
                pauseScreens();
                GameCanvas.changeScreen(11);
            } else {
                GameCanvas.changeScreen(MENU_SCREENS[menuCursor]);
            }
            // cursor is shared by the pages, so each one opens at its first row.
            cursor = 0;
        }
    }

    private static int questCursor;

    /**
     * The quest list: the main quest, then the others; up/down pick one, whose description and
     * goals' progress show below. Names of quests whose goals are all met are green.
     */
    public static void drawQuestList(Graphics g) {
        setFullClip(g);
        panel(g, 10, 20, 220, 280);
        // One more than activeQuests, for the main quest, which comes first; null entries are
        // skipped.
        Sequence[] quests = new Sequence[GameCanvas.activeQuests.length + 1];
        int count = 0;
        for (int i = -1; i < GameCanvas.activeQuests.length; i++) {
            Sequence quest = i < 0 ? GameCanvas.mainQuest : GameCanvas.activeQuests[i];
            if (quest != null) {
                quests[count++] = quest;
            }
        }
        g.setFont(font);
        if (count == 0) {
            g.drawString(name(22), 120, 150, Graphics.HCENTER | Graphics.TOP);
        } else {
            // Clamped each frame, since quests can end and shorten the list.
            questCursor = moveCursor(Math.min(questCursor, count - 1), count);
            for (int i = 0; i < count; i++) {
                g.setColor(i == questCursor ? 0xFFE060 : quests[i].state == 4 ? 0x60FF60 : 0xFFFFFF);
                g.drawString((i == questCursor ? "> " : "  ") + quests[i].name, 18, 26 + i * 20, Graphics.TOP | Graphics.LEFT);
            }
            Sequence quest = quests[questCursor];
            g.setColor(0x8080A0);
            g.drawLine(14, 210, 225, 210);
            drawText(g, quest.description, 18, 214, 204, 0xFFFFFF);
            for (int j = 0; j < quest.conditions.length; j++) {
                TriggerCondition goal = quest.conditions[j];
                // Type 0 goals show a counter, type 2 the items held, and the others 0/1. The
                // count shown is capped at the threshold.
                String progress = goal.type == 0 ? Math.min(goal.current, goal.threshold) + "/" + goal.threshold
                        : goal.type == 2 ? name(50 + goal.x2) + " " + Math.min(GameCanvas.getItemCount(goal.x2), goal.threshold) + "/" + goal.threshold
                        : goal.isSatisfied() + "/1";
                drawText(g, progress, 30, 256 + j * 20, 190, goal.isSatisfied() == 1 ? 0x60FF60 : 0xFFE060);
            }
        }
        if (GameCanvas.isPressed(131072)) {
            GameCanvas.changeScreen(9);
        }
    }

    // ---- the heroes' stats ----

    /** Rebuilds the hero's maximum stats and bonuses from the level table and the equipment. */
    public static void loadPlayerStats() {
        buildStats(Unit.leftUnit, GameCanvas.playerLevelTable, Unit.playerLevel, equippedA, Unit.playerBonus);
    }

    public static void loadPartnerStats() {
        buildStats(Unit.rightUnit, GameCanvas.partnerLevelTable, Unit.partnerLevel, equippedB, Unit.partnerBonus);
    }

    /**
     * A level's row holds hp, mp, attack, defence, two more stats and the experience for the next
     * level; an item's row of itemTable holds kind, use, power, critical, block, hp and mp.
     */
    static void buildStats(Unit unit, short[] table, int level, int[] equipped, int[] bonus) {
        // Each level has eight shorts, starting at level 1, so level 3's row begins at 16. level
        // must be at least 1.
        int row = (level - 1) << 3;
        // Cleared first, so calling this again after an equipment change does not add the items
        // twice.
        for (int i = 0; i < bonus.length; i++) {
            bonus[i] = 0;
        }
        int hp = table[row];
        int mp = table[row + 1];
        bonus[0] = table[row + 2];
        bonus[1] = table[row + 3];
        for (int i = 0; i < equipped.length; i++) {
            if (equipped[i] != 0) {
                // equipped holds inventory slots, with 0 meaning none. The slot's low byte is the
                // item id and item rows are 7 wide, so item 5 starts at 35.
                int item = (GameCanvas.inventory[equipped[i]] & 0xff) * 7;
                // Kinds 11 and 13 (the weapons) add their power to bonus[0], every other piece to
                // bonus[1]. bonus needs at least nine entries for indices 7 and 8.
                bonus[GameCanvas.itemTable[item] == 11 || GameCanvas.itemTable[item] == 13 ? 0 : 1] += GameCanvas.itemTable[item + 2];
                bonus[8] += GameCanvas.itemTable[item + 3];
                bonus[7] += GameCanvas.itemTable[item + 4];
                hp += GameCanvas.itemTable[item + 5];
                mp += GameCanvas.itemTable[item + 6];
            }
        }
        // The bonuses above are set even when the unit is absent.
        if (unit == null || unit.maxStats == null) {
            return;
        }
        unit.maxStats[0] = hp;
        unit.maxStats[1] = mp;
        unit.maxStats[2] = bonus[0];
        unit.maxStats[3] = bonus[1];
        unit.maxStats[4] = table[row + 4];
        // Taking a piece off can lower a maximum below the current hp or mp, which is then cut to
        // the new maximum.
        for (int i = 0; i < 2; i++) {
            if (unit.stats[i] > unit.maxStats[i]) {
                unit.stats[i] = unit.maxStats[i];
            }
        }
    }

    /** Clears the battle menu's state for the next battle. */
    public static void resetBattleUi() {
        menuCursor = 0;
        skillWindowSlide = 0;
        skillCursor = 0;
        skillScroll = 0;
        targetIndex = 0;
        messageTimer = 0;
        itemsAllowed = true;
    }

    public static void refreshMenus() {
        menuCursor = 0;
        menuSlide = 0;
        cursor = 0;
    }

    /** Drops the banner and the dialog of the scene left behind. */
    public static void refreshQuests() {
        bannerShown = false;
        dialogTextId = -1;
        speaker = -1;
        questCursor = 0;
    }

    // ---- scripted scenes and scene changes: the world map (20) and the scripts' screen steps ----

    /** The world map's places, scenes 0-4 (x, y on map.n), named by nameTable 110-114. */
    private static final int[] PLACES = { 60, 80, 180, 60, 130, 160, 50, 250, 190, 240 };
    private static int mapChoice = -1;

    /**
     * The world map (20): the hero's place and a cursor, starting on the scene the script chose
     * (worldMapScene); the direction keys move it, fire travels to the scene under it.
     */
    public static void drawWorldMap(Graphics g) {
        // -1 means no choice yet. It is set back after travelling, so the next visit starts on
        // worldMapScene.
        if (mapChoice < 0) {
            mapChoice = worldMapScene;
        }
        fill(g, 0x506030);
        if (mapImage != null) {
            g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(font);
        for (int i = 0; i < 5; i++) {
            int x = PLACES[i * 2];
            int y = PLACES[i * 2 + 1];
            g.setColor(i == stage ? 0xFF4040 : 0xFFFFFF);
            g.fillRect(x - 4, y - 4, 8, 8);
            g.drawString(name(110 + i), x, y + 6, Graphics.HCENTER | Graphics.TOP);
            // Testing bit 4 of frameCounter blinks the cursor four frames on, four off.
            if (i == mapChoice && (GameCanvas.frameCounter & 4) == 0) {
                g.setColor(0xFFE060);
                g.drawRect(x - 8, y - 8, 16, 16);
            }
        }
        if (GameCanvas.isPressed(4 | 1)) {
            // Adding 4 steps back one of the five places.
            mapChoice = (mapChoice + 4) % 5;
        } else if (GameCanvas.isPressed(8 | 2)) {
            mapChoice = (mapChoice + 1) % 5;
        } else if (GameCanvas.isPressed(1048576)) {
            goToScene(mapChoice);
            mapChoice = -1;
        }
    }

    /** Takes the hero to a scene (the loading screen 22), keeping the state of the one he leaves. */
    public static void goToScene(int scene) {
        // The scene being left is saved before the next one loads.
        GameCanvas.saveSceneState();
        TileMover.direction = scene;
        TileMover.targetX = 400;
        TileMover.targetY = 400;
        TileMover.moveMask = 8;
        startLoading(22);
    }

    /** Shows a loading screen (10 new game, 22 scene change, 37 loaded game) from its start. */
    static void startLoading(int state) {
        loadStep = 0;
        // 108 plus randomRange(0, 9), so the bar takes about 22 to 24 frames at 5 a step.
        loadLength = 108 + GameCanvas.randomRange(0, 9);
        GameCanvas.changeScreen(state);
    }

    /** The story's end (a script step that never completes): the ending screen. */
    public static void showEnding() {
        GameCanvas.changeScreen(23);
    }

    public static void openMainMenu() {
        GameCanvas.changeScreen(14);
        menuSlide = 10;
    }

    public static void openOptions() {
        GameCanvas.changeScreen(31);
    }

    /** A story point passed (a scripted defeat, or the first map after the prologue): shared value 0 is the story's step. */
    public static void advanceStory() {
        LevelRecord.sharedValues[0]++;
    }

    /** Leaving the prologue (48), whose heroes go back to level 1: they forget its skills too. */
    public static void forgetSkills() {
        for (int i = 0; i < heroSkillLevels.length; i++) {
            heroSkillLevels[i] = 0;
            partnerSkillLevels[i] = 0;
        }
    }

    // ---- quests: goal items, rewards, no free slot (29) ----

    /** Takes a finished quest's goal items; a slot left with none is emptied for other items. */
    public static void handleGoalItem(int itemId, int amount) {
        GameCanvas.addItem(itemId, -amount);
        int slot = GameCanvas.findItemSlot(itemId);
        // A slot whose count falls to 0 is cleared whole, id byte included, so it can hold another
        // item.
        if (slot >= 0 && GameCanvas.inventory[slot] >> 8 == 0) {
            GameCanvas.inventory[slot] = 0;
        }
    }

    /**
     * A quest reward (Action kind 0): value of item code, where 41 and 42 are the two currencies
     * (GameCanvas.addItem's rule); a line for it is added to the quest banner.
     */
    public static void giveReward(int code, int value, Object ref) {
        GameCanvas.addItem(code, value);
        // Each reward adds one line, and drawBanner grows its box by the number of '\n'.
        bannerText += "\n" + (code == 41 ? name(33) + " +" : code == 42 ? name(130) + " +" : name(50 + code) + " x") + value;
    }

    /** Screen 29: a quest was offered but no quest slot is free; fire or the right soft key goes back to the map. */
    public static void drawQuestsFull(Graphics g) {
        setFullClip(g);
        box(g, 30, 120, 180, 70, 0x302010, 0xFFE060);
        g.setFont(font);
        g.drawString(name(28), 120, 130, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xFFFFFF);
        g.drawString(name(18), 120, 160, Graphics.HCENTER | Graphics.TOP);
        if (GameCanvas.isPressed(1048576) || GameCanvas.isPressed(131072)) {
            GameCanvas.changeScreen(9);
        }
    }

    // ---- battles: the battle HUD and menu, the result (17) and game over (27) ----

    /** Enemies at the start of the battle being fought; -1 outside a battle (the result is not yet given). */
    private static int battleEnemies = -1;
    /** The inventory slot of the item chosen in the item list, and the list's cursor. */
    private static int itemSlot = -1;
    private static int itemCursor;
    /** Frames the result or game-over screen has been shown. */
    private static int resultTimer;
    private static boolean victory;
    private static int levelsGained;
    private static int partnerLevelsGained;

    /** The hero whose command, target, item or skill choice is open, or null. */
    static Unit actingHero() {
        if (choosing(Unit.leftUnit)) {
            return Unit.leftUnit;
        }
        return partnerJoined && choosing(Unit.rightUnit) ? Unit.rightUnit : null;
    }

    private static boolean choosing(Unit unit) {
        int s = unit == null ? -1 : unit.subState;
        // The subStates with an open choice: 1 the command menu, 6 an enemy target, 9 and 32 a
        // heal target, 26 the item list, 27 the skill window.
        return s == 1 || s == 6 || s == 9 || s == 26 || s == 27 || s == 32;
    }

    /** The inventory slots of the items usable in battle (itemTable kinds 0..8: restoring, curing, reviving). */
    static int[] battleItems() {
        int[] slots = new int[GameCanvas.inventory.length];
        int n = 0;
        for (int i = 0; i < slots.length; i++) {
            int v = GameCanvas.inventory[i];
            // Only slots with a count above 0 and an item kind of 8 or below are kept. The result
            // is trimmed to the number found.
            if (v >> 8 > 0 && GameCanvas.itemTable[(v & 0xff) * 7] <= 8) {
                slots[n++] = i;
            }
        }
        int[] list = new int[n];
        System.arraycopy(slots, 0, list, 0, n);
        return list;
    }

    private static void marker(Graphics g, Unit unit, int color) {
        if (unit != null) {
            int x = unit.xPos >> 8, y = (unit.yPos >> 8) - 34;
            g.setColor(color);
            g.fillTriangle(x - 6, y - 8, x + 6, y - 8, x, y);
        }
    }

    private static void bars(Graphics g, Unit unit, String label, int y) {
        if (unit == null || unit.stats == null) {
            return;
        }
        g.setColor(0xFFFFFF);
        g.drawString(label, 4, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(name(42) + unit.stats[0] + "/" + unit.maxStats[0] + " " + name(43) + unit.stats[1] + "/" + unit.maxStats[1],
                236, y, Graphics.TOP | Graphics.RIGHT);
    }

    /** The battle HUD: the flash, the heroes' stats, the command menu, targets, the item and skill lists,
     *  the enemy's action, the tutorial page. */
    public static void drawBattleHud(Graphics g) {
        if (counter > 0) {
            drawFade(g);
        }
        setFullClip(g);
        g.setFont(font);
        panel(g, 0, 276, 240, 44);
        bars(g, Unit.leftUnit, name(41) + Unit.playerLevel, 278);
        if (partnerJoined) {
            bars(g, Unit.rightUnit, name(41) + Unit.partnerLevel, 298);
        }
        Unit hero = actingHero();
        if (GameCanvas.screenState != 9 || hero == null) {
            if (enemyActing && turnSide == 2) {
                drawText(g, name(enemyMessageId), 8, 4, 224, 0xFF8080);
            }
            return;
        }
        marker(g, hero, 0x60FF60);
        switch (hero.subState) {
            case 1:
                panel(g, 0, 252, 240, 24);
                for (int i = 0; i < 6; i++) {
                    boolean off = i == 2 && !itemsAllowed || i == 4 && hero.cooldowns[7] != 0
                            || i == 5 && hero.stats[1] < hero.maxStats[1] / 10 * 6;
                    g.setColor(i == menuCursor ? 0xFFE060 : off ? 0x808080 : 0xFFFFFF);
                    g.drawString(name(35 + i), 20 + i * 40, 254, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 6:
                marker(g, GameCanvas.enemyUnits[targetIndex], 0xFF4040);
                drawText(g, name(portraitId), 8, 4, 224, 0xFFFFFF);
                break;
            case 9:
            case 32:
                marker(g, healTarget == 0 ? Unit.leftUnit : Unit.rightUnit, 0x60C0FF);
                break;
            case 26: {
                int[] items = battleItems();
                panel(g, 96, 150, 140, 100);
                if (items.length == 0) {
                    drawText(g, name(156), 100, 154, 132, 0x808080);
                    break;
                }
                // Four rows show, with the cursor kept third where possible: cursor 5 of 10 items
                // shows rows 3 to 6. A list of four or more always fills the window.
                int first = Math.max(0, Math.min(itemCursor - 2, items.length - 4));
                for (int i = first; i < items.length && i < first + 4; i++) {
                    int v = GameCanvas.inventory[items[i]];
                    g.setColor(i == itemCursor ? 0xFFE060 : 0xFFFFFF);
                    g.drawString(name(50 + (v & 0xff)) + " x" + (v >> 8), 102, 154 + (i - first) * 24, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 27: {
                // The window widens with skillWindowSlide, 10 a frame up to 50, so it is full
                // after five frames; the rows appear only then.
                int w = 140 * skillWindowSlide / 50;
                panel(g, 236 - w, 150, w, 100);
                if (skillWindowSlide < 50) {
                    break;
                }
                int[] levels = hero == Unit.leftUnit ? heroSkillLevels : partnerSkillLevels;
                for (int row = 0; row < 3; row++) {
                    // skillScroll must stay at most 7 so that skill stays within the ten levels.
                    int skill = skillScroll + row;
                    g.setColor(row == skillCursor ? 0xFFE060 : levels[skill] > 0 ? 0xFFFFFF : 0x808080);
                    g.drawString(name((hero == Unit.leftUnit ? 90 : 100) + skill) + " " + levels[skill], 100, 154 + row * 24,
                            Graphics.TOP | Graphics.LEFT);
                    if (levels[skill] > 0) {
                        g.drawString(String.valueOf(Unit.skillCost(skill)), 232, 154 + row * 24, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                g.setColor(0xC0C0C0);
                g.drawString(name(43) + hero.stats[1], 100, 226, Graphics.TOP | Graphics.LEFT);
                break;
            }
            default:
                break;
        }
        if (tutorial && tutorialStep >= 1 && tutorialStep <= 6) {
            panel(g, 4, 4, 232, 48);
            drawText(g, name(149 + tutorialStep), 8, 8, 224, 0xFFFFFF);
        }
    }

    /** The battle input Unit leaves to the screens: the command cursor, the item list, the skill window,
     *  the tutorial pages; also the battle's start (counted at its end) and the message timer. */
    public static void updateBattleUi() {
        if (GameCanvas.screenState != 9) {
            return;
        }
        messageTimer++;
        // A negative battleEnemies marks the first frame of a new battle. The enemies counted here
        // are compared with those alive when it ends.
        if (battleEnemies < 0) {
            battleEnemies = Unit.unitsAlive;
            itemCursor = 0;
            if (tutorial) {
                // The tutorial teaches a skill and an item: the prologue hero gets the first of each if he has none,
                // and so does a partner who has joined (its turn asks for the same command, else the battle stalls).
                learnFirstSkill(heroSkillLevels);
                if (partnerJoined) {
                    learnFirstSkill(partnerSkillLevels);
                }
                if (battleItems().length == 0) {
                    // Item 0 is given only when no battle item is held.
                    GameCanvas.addItem(0, 1);
                }
            }
        }
        // The first three tutorial pages advance on fire, and the press is consumed so the command
        // menu does not take it too.
        if (tutorial && tutorialStep < 3 && GameCanvas.isPressed(1048576)) {
            tutorialStep++;
            messageTimer = 0;
            GameCanvas.resetKeys();
            return;
        }
        Unit hero = actingHero();
        if (hero == null) {
            skillWindowSlide = 0;
            return;
        }
        if (hero.subState != 27) {
            skillWindowSlide = 0;
        }
        switch (hero.subState) {
            case 1:
                if (GameCanvas.isPressed(4)) {
                    // Adding 5 steps back one of the six commands without going negative.
                    menuCursor = (menuCursor + 5) % 6;
                    messageTimer = 0;
                } else if (GameCanvas.isPressed(8)) {
                    menuCursor = (menuCursor + 1) % 6;
                    messageTimer = 0;
                }
                break;
            case 26: {
                int[] items = battleItems();
                if (items.length == 0) {
                    break;
                }
                itemCursor = moveCursor(Math.min(itemCursor, items.length - 1), items.length);
                if (GameCanvas.isPressed(1048576)) {
                    itemSlot = items[itemCursor];
                    healTarget = 0;
                    // The item is aimed at the hero first; the target choice (32) then starts from
                    // healTarget 0.
                    hero.setState(32, Unit.tableValue(hero.unitType, 0, 0), 0, 0);
                }
                break;
            }
            case 27:
                if (skillWindowSlide < 50) {
                    skillWindowSlide += 10;
                }
                break;
            default:
                break;
        }
    }

    private static void learnFirstSkill(int[] levels) {
        boolean learned = false;
        for (int i = 0; i < levels.length; i++) {
            learned |= levels[i] > 0;
        }
        // Only a hero with no skill at all gets the first one.
        if (!learned) {
            levels[0] = 1;
        }
    }

    /** What the chosen item restores on itemTarget (0 hero, 1 partner): hit points, or mana for kind 1. Like the
     *  healing skill, it gives a downed hero no hit points: only kind 8 revives. */
    public static int itemHealAmount() {
        Unit unit = itemTarget == 0 ? Unit.leftUnit : Unit.rightUnit;
        if (itemSlot < 0 || unit == null) {
            return 0;
        }
        int row = (GameCanvas.inventory[itemSlot] & 0xff) * 7;
        int power = GameCanvas.itemTable[row + 2];
        switch (GameCanvas.itemTable[row]) {
            case 0:
            case 2:
                // Capped at what is missing, so a hero at full hp gets 0.
                return unit.stats[0] == 0 ? 0 : Math.min(power, unit.maxStats[0] - unit.stats[0]);
            case 1:
                return Math.min(power, unit.maxStats[1] - unit.stats[1]);
            case 8:
                // use counts tenths of the maximum: a maximum of 200 with use 3 revives with 60.
                return unit.stats[0] == 0 ? unit.maxStats[0] * GameCanvas.itemTable[row + 1] / 10 : 0;
            default:
                return 0;
        }
    }

    /**
     * Uses one of the chosen item on itemTarget: kinds 0..2 restore hit points and/or mana, 3..6 cure
     * one of the statuses enemies inflict (Unit.randomSlots), 7 cures them all, 8 revives a downed
     * hero or partner, who waits for its side's next turn. False when the item is gone: the hero chooses again.
     */
    public static boolean useItem() {
        int v = itemSlot < 0 ? 0 : GameCanvas.inventory[itemSlot];
        Unit unit = itemTarget == 0 ? Unit.leftUnit : Unit.rightUnit;
        if (v >> 8 <= 0 || unit == null) {
            return false;
        }
        int row = (v & 0xff) * 7;
        int kind = GameCanvas.itemTable[row];
        int amount = itemHealAmount();
        if (kind == 0 || kind == 2 || kind == 8) {
            // The revive state is set only when the item really revives, which means a downed unit
            // and an amount above 0.
            if (kind == 8 && amount > 0) {
                unit.setState(24, Unit.tableValue(unit.unitType, 0, 0), 0, 0);
            }
            unit.stats[0] += amount;
        }
        if (kind == 1 || kind == 2) {
            unit.stats[1] = Math.min(unit.maxStats[1], unit.stats[1] + GameCanvas.itemTable[row + 2]);
        }
        // Kind 3 + i clears the status in Unit.randomSlots[i]; kind 7 clears every one.
        for (int i = 0; i < Unit.randomSlots.length; i++) {
            if (kind == 7 || kind == 3 + i) {
                unit.cooldowns[Unit.randomSlots[i]] = 0;
            }
        }
        // The count sits above the low byte: 0x0305 is item 5 held three times and becomes 0x0205.
        // Using the last one empties the slot to 0.
        GameCanvas.inventory[itemSlot] = v >> 8 > 1 ? v - 256 : 0;
        // Cleared so a second call without a new choice returns false.
        itemSlot = -1;
        return true;
    }

    /** A scripted defeat (stages 36 and 49): back to the map with the heroes on 1 hit point, no game over. */
    public static void finishBattleEvent() {
        // Runs only while a battle is being counted, so a second call does nothing.
        if (battleEnemies < 0) {
            return;
        }
        countBattle();
        // Heroes below 1 hit point are raised to 1; others keep their hit points.
        Unit.leftUnit.stats[0] = Math.max(Unit.leftUnit.stats[0], 1);
        Unit.rightUnit.stats[0] = Math.max(Unit.rightUnit.stats[0], 1);
        GameCanvas.switchMode(1);
        GameCanvas.changeScreen(9);
    }

    /** Counts the battle that ends and its enemies beaten; the battle's result is then given. */
    private static void countBattle() {
        battleCount++;
        // The enemies beaten are those at the start less those still alive.
        killCount += battleEnemies - Unit.unitsAlive;
        battleEnemies = -1;
    }

    /**
     * Adds experience to a hero: ticks is the experience still needed for the next level, the level's
     * row of table (8 values a level) holds it at index 7. Returns the new level.
     */
    static int gainExperience(int level, short[] table, int exp, boolean hero) {
        int needed = (hero ? Unit.playerExpNeeded : Unit.partnerExpNeeded) - exp;
        // One call can pass several levels. At level L the next amount is table[L * 8 - 1], index
        // 7 of that level's row. With 30 still needed and 50 gained, needed is -20; moving to
        // level 3 adds table[23], say 100, leaving 80. At the table's last level the leftover is
        // dropped to 0.
        while (needed <= 0 && level < table.length / 8) {
            level++;
            needed += table[(level << 3) - 1];
        }
        needed = Math.max(needed, 0);
        if (hero) {
            Unit.playerExpNeeded = needed;
        } else {
            Unit.partnerExpNeeded = needed;
        }
        return level;
    }

    /** The result of a won battle or an escape (17): rewards and level-ups, then fire goes back to the map. */
    public static void drawBattleResult(Graphics g) {
        // The bookkeeping runs on the first frame only: countBattle sets battleEnemies to -1, so
        // later frames just draw.
        if (battleEnemies >= 0) {
            // An escape leaves enemies alive, so it shows as no victory and gives nothing.
            victory = Unit.unitsAlive <= 0;
            countBattle();
            resultTimer = 0;
            levelsGained = 0;
            partnerLevelsGained = 0;
            if (victory) {
                winCount++;
                coins += Unit.battleCoins;
                int level = Unit.playerLevel;
                Unit.playerLevel = gainExperience(level, GameCanvas.playerLevelTable, Unit.battleExp, true);
                levelsGained = Unit.playerLevel - level;
                Unit.skillPoints += levelsGained;
                if (partnerJoined) {
                    level = Unit.partnerLevel;
                    Unit.partnerLevel = gainExperience(level, GameCanvas.partnerLevelTable, Unit.battleExp, false);
                    // The partner's maximums are rebuilt for the new level before the refill below
                    // uses them.
                    loadPartnerStats();
                    partnerLevelsGained = Unit.partnerLevel - level;
                    Unit.skillPoints += partnerLevelsGained;
                    if (partnerLevelsGained > 0) {
                        Unit.rightUnit.stats[0] = Unit.rightUnit.maxStats[0];
                        Unit.rightUnit.stats[1] = Unit.rightUnit.maxStats[1];
                    }
                }
                loadPlayerStats();
                if (levelsGained > 0) {
                    Unit.leftUnit.stats[0] = Unit.leftUnit.maxStats[0];
                    Unit.leftUnit.stats[1] = Unit.leftUnit.maxStats[1];
                }
            }
        }
        resultTimer++;
        setFullClip(g);
        panel(g, 30, 90, 180, 142);
        g.setFont(font);
        g.setColor(0xFFE060);
        g.drawString(name(victory ? 29 : 30), 120, 96, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        if (victory) {
            g.drawString(name(32) + " " + Unit.battleExp, 40, 122, Graphics.TOP | Graphics.LEFT);
            g.drawString(name(33) + " " + Unit.battleCoins, 40, 144, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x60FF60);
            int y = 166;
            if (levelsGained > 0) {
                g.drawString(name(HERO_NAME) + " " + name(34) + " " + name(41) + Unit.playerLevel, 40, y, Graphics.TOP | Graphics.LEFT);
                y += 22;
            }
            if (partnerLevelsGained > 0) {
                g.drawString(name(HERO_NAME + 1) + " " + name(34) + " " + name(41) + Unit.partnerLevel, 40, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(0xC0C0C0);
        g.drawString(name(45), 120, 210, Graphics.TOP | Graphics.HCENTER);
        // Fire is ignored for the first 10 frames of the screen.
        if (resultTimer > 10 && GameCanvas.isPressed(1048576)) {
            GameCanvas.resetKeys();
            GameCanvas.switchMode(1);
            GameCanvas.changeScreen(9);
        }
    }

    /** Game over (27): back to the title, or to the save slots to load a game. */
    public static void drawGameOver(Graphics g) {
        if (battleEnemies >= 0) {
            countBattle();
            resultTimer = 0;
            cursor = 0;
        }
        resultTimer++;
        fill(g, 0);
        g.setFont(font);
        g.setColor(0xFF4040);
        g.drawString(name(31), 120, 110, Graphics.TOP | Graphics.HCENTER);
        cursor = moveCursor(cursor, 2);
        for (int i = 0; i < 2; i++) {
            g.setColor(i == cursor ? 0xFFE060 : 0xFFFFFF);
            g.drawString(name(i == 0 ? 14 : 24), 120, 170 + i * 24, Graphics.TOP | Graphics.HCENTER);
        }
        if (resultTimer > 10 && GameCanvas.isPressed(1048576)) {
            GameCanvas.resetKeys();
            // The battle's camera lock would outlive it: only a new game or a return from battle clears it.
            GameCanvas.lockLeft = false;
            GameCanvas.releaseMapResources();
            if (cursor == 0) {
                pauseScreens();
                GameCanvas.changeScreen(11);
            } else {
                GameCanvas.changeScreen(12);
            }
            cursor = 0;
        }
    }

    // ---- the in-game menu's screens, settings, help, ending and credits ----

    /** Given on a new game, pairs of (itemTable row, count): heals of hp, mp and both, a cure, and one piece of each
     *  equipment kind (11/12 the hero's weapon and armour, 13/14 the partner's). */
    private static final int[] START_ITEMS = { 0, 3, 2, 2, 4, 1, 5, 1, 19, 1, 24, 1, 29, 1, 34, 1 };
    /** The heroes' names and the game's other menu words (nameTable). */
    private static final int HERO_NAME = 190, SLOT_NAMES = 199, EQUIPPED = 201, POINTS = 202, SHOP = 203,
            PRICE = 205, ENDING = 206, ENDING_LINES = 4, CREDITS = 210, CREDIT_LINES = 5;
    /** 0 the hero, 1 the partner: whose status, equipment and skills are shown, and who an item is used on. */
    private static int side;
    private static int shopItem;
    private static boolean buy = true;

    static void giveStartItems() {
        for (int i = 0; i < START_ITEMS.length; i += 2) {
            GameCanvas.addItem(START_ITEMS[i], START_ITEMS[i + 1]);
        }
    }

    static Unit partner() {
        Unit unit = Unit.rightUnit;
        // null unless the right unit exists with its stats.
        return unit != null && unit.stats != null ? unit : null;
    }

    /** A full-screen page with its title; left/right change the side when the partner is there. */
    static void page(Graphics g, int titleId) {
        fill(g, 0x102040);
        g.setFont(font);
        g.setColor(0xFFE060);
        g.drawString(name(titleId), 120, 6, Graphics.HCENTER | Graphics.TOP);
        // Without a partner the page stays on the hero. Switching side starts the list over.
        if (partner() == null) {
            side = 0;
        } else if (GameCanvas.isPressed(4) || GameCanvas.isPressed(8)) {
            side = 1 - side;
            cursor = 0;
        }
    }

    static void back(int state) {
        GameCanvas.changeScreen(state);
        cursor = 0;
        side = 0;
    }

    static void line(Graphics g, String s, int x, int y) {
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A hero's name, level, hp, mp, attack and defence from x, y. */
    static void drawUnitStats(Graphics g, Unit unit, int who, int x, int y) {
        Image face = who == 0 ? zhaoyunImage : xiuerImage;
        if (face != null) {
            g.drawImage(face, x, y, Graphics.TOP | Graphics.LEFT);
        }
        x += 70;
        line(g, name(HERO_NAME + who) + " " + name(41) + (who == 0 ? Unit.playerLevel : Unit.partnerLevel), x, y);
        line(g, name(42) + " " + unit.stats[0] + "/" + unit.maxStats[0], x, y + 20);
        line(g, name(43) + " " + unit.stats[1] + "/" + unit.maxStats[1], x, y + 40);
        line(g, name(35) + " " + unit.maxStats[2] + " " + name(36) + " " + unit.maxStats[3], x, y + 60);
    }

    /** Status (33): both heroes. */
    public static void drawRoster(Graphics g) {
        page(g, 6);
        drawUnitStats(g, Unit.leftUnit, 0, 8, 40);
        if (partner() != null) {
            drawUnitStats(g, partner(), 1, 8, 170);
        }
        if (GameCanvas.isPressed(131072)) {
            back(14);
        }
    }

    /** The items held, by itemTable row: those with a count, equipped ones included. */
    static int[] heldItems() {
        int[] ids = new int[39];
        int n = 0;
        for (int id = 0; id < 39; id++) {
            int slot = GameCanvas.findItemSlot(id);
            // findItemSlot gives -1 for an item not held; item ids run from 0 to 38.
            if (slot != -1 && GameCanvas.inventory[slot] >> 8 > 0) {
                ids[n++] = id;
            }
        }
        int[] held = new int[n];
        System.arraycopy(ids, 0, held, 0, n);
        return held;
    }

    static boolean isEquipped(int slot) {
        for (int i = 0; i < equippedA.length; i++) {
            // Slot 0 means nothing is equipped, so it never counts.
            if (slot != 0 && (equippedA[i] == slot || equippedB[i] == slot)) {
                return true;
            }
        }
        return false;
    }

    /** Items (34): fire uses a heal on the chosen hero (left/right), or equips or takes off a piece. */
    public static void drawItems(Graphics g) {
        page(g, 7);
        Unit target = side == 0 ? Unit.leftUnit : partner();
        g.setColor(0xFFE060);
        g.drawString(name(HERO_NAME + side) + " " + name(42) + target.stats[0] + "/" + target.maxStats[0] + " " + name(43)
                + target.stats[1] + "/" + target.maxStats[1], 8, 30, Graphics.TOP | Graphics.LEFT);
        int[] held = heldItems();
        if (held.length == 0) {
            line(g, name(22), 20, 60);
        } else {
            cursor = moveCursor(Math.min(cursor, held.length - 1), held.length);
            // Eleven rows show, and the view scrolls once the cursor passes row 10: cursor 15
            // shows rows 5 to 15.
            int top = Math.max(0, cursor - 10);
            for (int i = top; i < held.length && i < top + 11; i++) {
                int slot = GameCanvas.findItemSlot(held[i]);
                g.setColor(i == cursor ? 0xFFE060 : 0xFFFFFF);
                g.drawString(name(50 + held[i]) + " x" + GameCanvas.getItemCount(held[i]) + (isEquipped(slot) ? " " + name(EQUIPPED) : ""),
                        20, 60 + (i - top) * 22, Graphics.TOP | Graphics.LEFT);
            }
            if (GameCanvas.isPressed(1048576)) {
                useOrEquip(held[cursor], target);
            }
        }
        if (GameCanvas.isPressed(131072)) {
            back(14);
        }
    }

    /** Kinds 0, 1 and 2 restore hp, mp or both by the item's power; kinds 11..14 go on or come off. */
    static void useOrEquip(int id, Unit target) {
        int kind = GameCanvas.itemTable[id * 7];
        int power = GameCanvas.itemTable[id * 7 + 2];
        if (kind >= 11) {
            int[] equipped = kind <= 12 ? equippedA : equippedB;
            int slot = GameCanvas.findItemSlot(id);
            // A second press on the piece already worn takes it off. Both heroes' stats are
            // rebuilt afterwards, since either may be affected.
            if (equipped[kind - 11] == slot) {
                equipped[kind - 11] = 0;
            } else if (GameCanvas.getItemCount(id) > 0) {
                equipped[kind - 11] = slot;
            }
            loadPlayerStats();
            loadPartnerStats();
        } else if (kind <= 2 && GameCanvas.getItemCount(id) > 0) {
            for (int i = 0; i < 2; i++) {
                if (kind == i || kind == 2) {
                    // Kind 0 restores hp, 1 mp and 2 both, each capped at the maximum. An item is
                    // used only while one is held.
                    target.stats[i] = Math.min(target.stats[i] + power, target.maxStats[i]);
                }
            }
            GameCanvas.addItem(id, -1);
        }
    }

    /** Equipment (30): the chosen hero's weapon and armour; fire puts on the next piece of that kind held, or none. */
    public static void drawEquipment(Graphics g) {
        page(g, 8);
        Unit unit = side == 0 ? Unit.leftUnit : partner();
        int[] equipped = side == 0 ? equippedA : equippedB;
        cursor = moveCursor(cursor, 2);
        for (int i = 0; i < 2; i++) {
            // Both arrays use index kind - 11: the hero's pieces sit at 0 and 1, the partner's at
            // 2 and 3.
            int slot = equipped[side * 2 + i];
            g.setColor(i == cursor ? 0xFFE060 : 0xFFFFFF);
            g.drawString(name(SLOT_NAMES + i) + ": " + (slot == 0 ? name(22) : name(50 + (GameCanvas.inventory[slot] & 0xff))), 20,
                    40 + i * 24, Graphics.TOP | Graphics.LEFT);
        }
        drawUnitStats(g, unit, side, 8, 110);
        if (GameCanvas.isPressed(1048576)) {
            int kind = 11 + side * 2 + cursor;
            int current = equipped[kind - 11];
            int next = 0;
            // The search starts after the equipped slot, wraps at 40 and skips slot 0 (none). With
            // only slot 7 held, it checks 8 to 39 and 1 to 6, finds nothing and takes the piece
            // off, so fire toggles between that piece and none.
            for (int n = 1; n < 40 && next == 0; n++) {
                int slot = (current + n) % 40;
                int id = GameCanvas.inventory[slot] & 0xff;
                if (slot != 0 && GameCanvas.inventory[slot] >> 8 > 0 && id < 39 && GameCanvas.itemTable[id * 7] == kind
                        && GameCanvas.getItemCount(id) > 0) {
                    next = slot;
                }
            }
            equipped[kind - 11] = next;
            loadPlayerStats();
            loadPartnerStats();
        }
        if (GameCanvas.isPressed(131072)) {
            back(14);
        }
    }

    /** Unit.skillCost gives the cost for the hero while he is choosing (subState 1), else for the partner. */
    static int skillCost(int who, int skill) {
        Unit hero = Unit.leftUnit;
        Unit other = partner();
        int heroState = hero.subState;
        int otherState = other != null ? other.subState : 0;
        // Unit.skillCost reads the subStates to pick whose cost to give, so they are set for the
        // asked hero and put back right after. Setting -1 keeps the hero from being the one
        // choosing.
        hero.subState = who == 0 ? 1 : -1;
        if (other != null) {
            other.subState = 1;
        }
        int cost = Unit.skillCost(skill);
        hero.subState = heroState;
        if (other != null) {
            other.subState = otherState;
        }
        return cost;
    }

    /** Skills (15): the ten skills of a hero with their levels (0..5) and mp costs; fire spends a point on a level. */
    public static void drawSkills(Graphics g) {
        page(g, 9);
        int[] levels = side == 0 ? heroSkillLevels : partnerSkillLevels;
        line(g, name(HERO_NAME + side) + " " + name(POINTS) + " " + Unit.skillPoints, 8, 30);
        cursor = moveCursor(cursor, 10);
        for (int i = 0; i < 10; i++) {
            g.setColor(i == cursor ? 0xFFE060 : 0xFFFFFF);
            g.drawString(name(90 + side * 10 + i) + " " + name(41) + levels[i] + " " + name(43)
                    + (levels[i] > 0 ? String.valueOf(skillCost(side, i)) : "-"), 20, 56 + i * 24, Graphics.TOP | Graphics.LEFT);
        }
        // Levels stop at 5. Each level costs one point from a single pool shared by both heroes.
        if (GameCanvas.isPressed(1048576) && Unit.skillPoints > 0 && levels[cursor] < 5) {
            levels[cursor]++;
            Unit.skillPoints--;
        }
        if (GameCanvas.isPressed(131072)) {
            back(14);
        }
    }

    /** Statistics (13): play time, battles, wins, kills, steps and the two currencies. */
    public static void drawSummary(Graphics g) {
        page(g, 10);
        int[] values = { battleCount, winCount, killCount, stepCount, coins, Unit.gold };
        line(g, name(192) + " " + clock(playTime), 20, 40);
        for (int i = 0; i < values.length; i++) {
            line(g, name(193 + i) + " " + values[i], 20, 64 + i * 24);
        }
        if (GameCanvas.isPressed(131072)) {
            back(14);
        }
    }

    /** Settings (31), from the title or the in-game menu: music on or off; the right soft key goes back. */
    public static void drawSettings(Graphics g) {
        page(g, 2);
        line(g, name(19) + ": " + name(musicOn ? 20 : 21), 80, 100);
        if (GameCanvas.isPressed(1048576 | 4 | 8)) {
            musicOn = !musicOn;
            setMode(-1);
        }
        if (GameCanvas.isPressed(131072)) {
            back(GameCanvas.prevScreenState);
        }
    }

    /** Help: 39 from the title, 40 over the map; the tips of tipTable. */
    public static void drawInfo(Graphics g) {
        boolean inGame = GameCanvas.screenState == 40;
        setFullClip(g);
        g.setColor(0x202040);
        g.fillRect(10, 10, 220, 300);
        g.setColor(0xFFE060);
        g.setFont(font);
        g.drawString(name(inGame ? 13 : 3), 120, 16, Graphics.HCENTER | Graphics.TOP);
        String[] tips = GameCanvas.tipTable;
        for (int i = 0; tips != null && i < tips.length; i++) {
            drawText(g, tips[i], 18, 44 + i * 44, 204, 0xFFFFFF);
        }
        if (GameCanvas.isPressed(131072 | 1048576)) {
            back(inGame ? 14 : 8);
        }
    }

    /** The ending (23): its lines rise from the bottom; fire leaves the map for the credits. */
    public static void drawEnding(Graphics g) {
        fill(g, 0);
        // The lines rise two pixels a frame and stop at 60.
        int y = Math.max(60, 320 - GameCanvas.frameCounter * 2);
        for (int i = 0; i < ENDING_LINES; i++) {
            drawText(g, name(ENDING + i), 20, y + i * 30, 200, 0xFFFFFF);
        }
        if (GameCanvas.isPressed(1048576)) {
            GameCanvas.releaseMapResources();
            pauseScreens();
            GameCanvas.changeScreen(35);
        }
    }

    /** Credits (35): the lines scroll up; a key goes back to the title, reloading it after the ending. */
    public static void drawCredits(Graphics g) {
        fill(g, 0);
        g.setFont(font);
        // The lines rise one pixel a frame and restart every 320 + 150 = 470 frames, after they
        // have left the top.
        int y = 320 - GameCanvas.frameCounter % (320 + CREDIT_LINES * 30);
        for (int i = 0; i < CREDIT_LINES; i++) {
            g.setColor(i == 0 ? 0xFFE060 : 0xFFFFFF);
            g.drawString(name(CREDITS + i), 120, y + i * 30, Graphics.HCENTER | Graphics.TOP);
        }
        if (GameCanvas.isPressed(131072 | 1048576)) {
            back(GameCanvas.prevScreenState == 23 ? 11 : 8);
        }
    }

    /** The shop's list (26) over the map: every item with its price (itemPrices) and the money held. */
    public static void drawShop(Graphics g) {
        setFullClip(g);
        g.setColor(0x202040);
        g.fillRect(10, 10, 220, 300);
        g.setFont(font);
        g.setColor(0xFFE060);
        g.drawString(name(SHOP) + " " + name(33) + " " + coins, 18, 16, Graphics.TOP | Graphics.LEFT);
        cursor = moveCursor(cursor, 39);
        int top = Math.max(0, cursor - 10);
        for (int i = top; i < top + 11 && i < 39; i++) {
            g.setColor(i == cursor ? 0xFFE060 : 0xFFFFFF);
            g.drawString(name(50 + i), 24, 44 + (i - top) * 24, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(GameCanvas.itemPrices[i]), 220, 44 + (i - top) * 24, Graphics.TOP | Graphics.RIGHT);
        }
        if (GameCanvas.isPressed(1048576)) {
            shopItem = cursor;
            buy = true;
            GameCanvas.changeScreen(24);
        } else if (GameCanvas.isPressed(131072)) {
            back(9);
        }
    }

    /** The choice (24) over the map: buy the shop's item, yes or no; buying takes its price from the money. */
    public static void drawBuyChoice(Graphics g) {
        setFullClip(g);
        g.setColor(0x202040);
        g.fillRect(20, 110, 200, 100);
        g.setFont(font);
        line(g, name(204) + " " + name(50 + shopItem) + " " + name(PRICE) + GameCanvas.itemPrices[shopItem], 28, 120);
        if (GameCanvas.isPressed(4 | 8 | 1 | 2)) {
            buy = !buy;
        }
        g.setColor(buy ? 0xFFE060 : 0xFFFFFF);
        g.drawString(name(15), 80, 170, Graphics.HCENTER | Graphics.TOP);
        g.setColor(buy ? 0xFFFFFF : 0xFFE060);
        g.drawString(name(16), 160, 170, Graphics.HCENTER | Graphics.TOP);
        if (GameCanvas.isPressed(1048576)) {
            // With too few coins nothing is bought; either way the list comes back.
            if (buy && coins >= GameCanvas.itemPrices[shopItem]) {
                coins -= GameCanvas.itemPrices[shopItem];
                GameCanvas.addItem(shopItem, 1);
            }
            GameCanvas.changeScreen(26);
        } else if (GameCanvas.isPressed(131072)) {
            GameCanvas.changeScreen(26);
        }
    }

    /** Once a choice or a panel is left, the keys are dropped, so the map does not take the same press. */
    public static void clearTransient() {
        if (GameCanvas.screenState != 24 && GameCanvas.screenState != 19) {
            GameCanvas.resetKeys();
        }
    }

    /** The speech panel (19): the hero speaks from the left (panelMode 0), the partner from the right (1). */
    public static void drawPlayerSpeech(Graphics g) {
        drawPanel(g, zhaoyunImage, 8, Graphics.LEFT);
    }

    public static void drawPartnerSpeech(Graphics g) {
        drawPanel(g, xiuerImage, 232, Graphics.RIGHT);
    }

    static void drawPanel(Graphics g, Image face, int x, int anchor) {
        setFullClip(g);
        g.setColor(0x202040);
        g.fillRect(4, 220, 232, 96);
        if (face != null) {
            g.drawImage(face, x, 218, Graphics.BOTTOM | anchor);
        }
        drawText(g, text(dialogTextId), 10, 226, 220, 0xFFFFFF);
        if (GameCanvas.isPressed(1048576)) {
            panelHidden = true;
        }
    }

    /** The panel, once hidden, closes and the map goes on. */
    public static void closeSpeech(Graphics g) {
        panelHidden = false;
        dialogTextId = -1;
        GameCanvas.changeScreen(9);
    }

    /** 55: a loading screen into the map (nothing leads here). */
    public static void drawLoading(Graphics g) {
        drawBackgroundLayer(g, 9);
    }

    /** 70: the statistics, back to the map on a key (nothing leads here). */
    public static void drawResult(Graphics g) {
        drawSummary(g);
        if (GameCanvas.anyPressed()) {
            back(9);
        }
    }

    // ---- save and load (12, 41) ----

    private static int slotCursor;
    /** 0 the slot list; 1 asks to save (41) or load (12) the slot; 2 asks to delete it. */
    private static int slotMode;
    /** Per slot: the five saved counters (as loadedStats), the hero's level and the stage; null when empty. */
    private static int[][] slotInfo = new int[3][];
    /** False until the slots are read on entering the screen; leaving it clears it again. */
    private static boolean slotsRead;

    /**
     * The three record-store slots (records 1 to 3): 12 loads one (from the title's "continue"),
     * 41 saves to one (from the in-game menu). Fire asks to save or load the slot, the left soft
     * key asks to delete a used one, and the right soft key says no or goes back.
     */
    public static void drawSlots(Graphics g) {
        boolean saving = GameCanvas.screenState == 41;
        // The slots are read once on entering, not every frame. Leaving with the right soft key
        // clears slotsRead, so the next visit reads them again.
        if (!slotsRead) {
            readSlots();
            slotMode = 0;
            slotsRead = true;
        }
        setFullClip(g);
        if (!saving) {
            fill(g, 0x102040);
        }
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(name(saving ? 23 : 24), 120, 8, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < 3; i++) {
            int y = 36 + i * 78;
            int[] info = slotInfo[i];
            box(g, 10, y, 220, 70, 0x202040, i == slotCursor ? 0xFFE060 : 0x808080);
            drawText(g, name(23) + (i + 1) + "  " + (info == null ? name(22) : name(41) + info[5]), 18, y + 4, 204, 0xFFFFFF);
            if (info != null) {
                drawText(g, name(230) + " " + clock(info[0]) + "  " + name(233) + info[6], 18, y + 24, 204, 0xC0C0C0);
                drawText(g, name(231) + info[1] + " " + name(29) + info[2] + " " + name(232) + info[3], 18, y + 44, 204, 0xC0C0C0);
            }
        }
        if (slotMode != 0) {
            box(g, 20, 250, 200, 40, 0x302010, 0xFFE060);
            drawText(g, name(slotMode == 2 ? 236 : saving ? 234 : 235), 28, 260, 184, 0xFFFFFF);
        }
        if (slotMode != 0 || slotInfo[slotCursor] != null) {
            g.drawString(name(slotMode != 0 ? 15 : 25), 4, 298, Graphics.LEFT | Graphics.TOP);
        }
        g.drawString(name(slotMode != 0 ? 16 : 17), 236, 298, Graphics.RIGHT | Graphics.TOP);
        if (slotMode == 0) {
            slotCursor = moveCursor(slotCursor, 3);
            if (GameCanvas.isPressed(131072)) {
                slotsRead = false;
                GameCanvas.changeScreen(saving ? 14 : 8);
            } else if (GameCanvas.isPressed(1048576) && (saving || slotInfo[slotCursor] != null)) {
                slotMode = 1;
            } else if (GameCanvas.isPressed(65536) && slotInfo[slotCursor] != null) {
                slotMode = 2;
            }
        } else if (GameCanvas.isPressed(131072)) {
            slotMode = 0;
        } else if (GameCanvas.isPressed(1048576) || GameCanvas.isPressed(65536)) {
            if (slotMode == 2) {
                GameCanvas.clearSaveSlot(slotCursor + 1);
            } else if (saving) {
                GameCanvas.saveSceneState();
                GameCanvas.serializeGame();
                // Records are numbered 1 to 3, one above the cursor.
                GameCanvas.writeRecord(slotCursor + 1);
            } else {
                slotsRead = false;
                loadSlot(slotCursor + 1);
                // The load has changed the screen, so the slot list is not read again.
                return;
            }
            // Reread so the list shows what was just saved or deleted.
            readSlots();
            slotMode = 0;
        }
    }

    /** Starts the game saved in record n: the full load (37) at the saved stage. */
    static void loadSlot(int n) {
        // The game is reset before the record is read and deserialized. The counters are copied
        // from loadedStats only after deserializeGame has filled it.
        GameCanvas.resetGame();
        GameCanvas.loadRecord(n);
        GameCanvas.deserializeGame();
        playTime = loadedStats[0];
        battleCount = loadedStats[1];
        winCount = loadedStats[2];
        killCount = loadedStats[3];
        stepCount = loadedStats[4];
        GameCanvas.releaseTitleResources();
        startLoading(37);
    }

    /** Reads each slot's header (the layout of serializeGame: version, 5 counters, 2 levels, 2 currencies, stage). */
    static void readSlots() {
        for (int i = 0; i < 3; i++) {
            slotInfo[i] = null;
            if (!GameCanvas.hasSave(i + 1)) {
                continue;
            }
            try {
                // Each slot is parsed from GameCanvas.saveData as it stands after hasSave(i + 1).
                // A record too short to hold the header throws, which leaves the slot null and
                // shown as empty.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.saveData));
                in.readByte();
                int[] info = new int[7];
                for (int j = 0; j < 5; j++) {
                    info[j] = in.readInt();
                }
                info[5] = in.readInt();
                // The header is one version byte, five int counters, then the hero's level
                // (info[5]). The 12 skipped bytes are the partner's level and the two currencies,
                // 4 bytes each, so the stage byte sits at offset 1 + 20 + 4 + 12 = 37.
                in.skipBytes(12);
                info[6] = in.readUnsignedByte();
                slotInfo[i] = info;
            } catch (IOException ex) {
            }
        }
    }

    /** Seconds as h:mm:ss. */
    static String clock(int seconds) {
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        // 3725 seconds gives "1:02:05"; hours are not wrapped.
        return seconds / 3600 + (m < 10 ? ":0" : ":") + m + (s < 10 ? ":0" : ":") + s;
    }
}
