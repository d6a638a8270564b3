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
    public static int nextScreen;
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
    public static int introSeed;
    public static int transitionStep = 6;
    public static int fadeLevel;
    public static boolean busy;
    public static int counter;
    public static int timer;
    public static int pauseScreen = -1;
    public static int overlayMode;
    public static boolean panelHidden;
    public static int panelMode;
    public static boolean showHint;
    public static boolean pendingMenu;
    // 对话
    public static int dialogId = -1;
    public static int focusRow = -1;
    public static int focusCol = -1;
    public static int[] cursorPos = new int[2];
    public static int pendingFlag;
    public static int selectedId = -1;
    public static boolean dialogOpen;
    public static boolean menuOpen;
    // 战斗
    public static boolean escaped;
    public static int turnSide;
    public static int menuCursor;
    public static int menuState;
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
        return table != null && id >= 0 && id < table.length ? table[id] : "";
    }

    /** Moves a menu cursor with up/down over count entries, wrapping at both ends. */
    static int moveCursor(int value, int count) {
        if (GameCanvas.isPressed(1)) {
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

    static void fill(Graphics g, int color) {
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
        pauseScreens();
        if (!pendingMenu) {
            return;
        }
        try {
            InputStream in = "".getClass().getResourceAsStream("/logo/sound1.mid");
            music = Manager.createPlayer(in, "audio/midi");
            music.setLoopCount(-1);
            music.start();
        } catch (Exception ex) {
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
    public static void saveScreenState(int state) {
        if (state != 50 && state != 0) {
            pauseScreen = state;
            GameCanvas.changeScreen(50);
        }
    }

    public static void drawTitleMenu(Graphics g) {
        fill(g, 0);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(name(44), 120, 140, Graphics.HCENTER | Graphics.TOP);
        g.drawString(name(45), 120, 170, Graphics.HCENTER | Graphics.TOP);
        if (GameCanvas.anyPressed()) {
            GameCanvas.changeScreen(pauseScreen);
            GameCanvas.resetKeys();
            setMode(-1);
        }
    }

    // ---- loading and fades ----

    /** The loading screen: advances loadStep each frame and moves on to next (-1: stay) at introSeed. */
    public static void drawBackgroundLayer(Graphics g, int next) {
        fill(g, 0);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(name(46), 120, 260, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawRect(40, 270, 160, 8);
        g.fillRect(40, 270, 160 * Math.min(loadStep, introSeed) / Math.max(introSeed, 1), 8);
        loadStep += 5;
        if (next >= 0 && loadStep >= introSeed) {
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
            cover = (fadeType & 4) != 0 ? fadeTotal - counter : counter;
            cover = cover * 160 / fadeTotal;
        } else if (fadeLevel > 0) {
            cover = 160;
        } else {
            return;
        }
        setFullClip(g);
        g.setColor(fadeType == 1 ? 0xFFFFFF : fadeColor & 0xFFFFFF);
        if (fadeType == 1) {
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
        if (focusCol >= 0 && focusRow >= 0 && cover > 0) {
            drawText(g, text(focusCol), 20, 150, 200, 0xFFFFFF);
        }
    }

    /** Per-frame effects: the fade, the script timer and the screen shake. */
    public static void updateEffects() {
        if (counter > 0 && --counter == 0) {
            busy = false;
            fadeLevel = (fadeType & 4) != 0 ? 10 : 0;
        }
        if (timer < 10) {
            timer++;
        }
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
                GameCanvas.releaseTitleResources();
                introSeed = 108 + GameCanvas.randomRange(0, 9);
                loadStep = 0;
                GameCanvas.changeScreen(10);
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
            x -= digits.length() * 5;
        }
        g.setColor(spriteIdx == 85 ? 0x60FF60 : 0xFFFFFF);
        g.setFont(font);
        for (int i = 0; i < digits.length(); i++) {
            g.drawChar(digits.charAt(i), x + i * 10, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The quest banner: lines of text at the top of the screen while showHint is set. */
    public static void drawBanner(Graphics g, int lines) {
        setFullClip(g);
        g.setColor(0x302010);
        g.fillRect(10, 30, 220, lines * 20 + 8);
        g.setColor(0xFFE060);
        g.drawRect(10, 30, 219, lines * 20 + 7);
        drawText(g, bannerText, 16, 34, 208, 0xFFFFFF);
        if (--bannerTimer <= 0) {
            showHint = false;
        }
    }

    /** The map's HUD, the script dialog and the play counters. */
    public static void drawHud(Graphics g) {
        long now = System.currentTimeMillis();
        if (now - lastSecond >= 1000) {
            playTime++;
            lastSecond = now;
        }
        Unit hero = Unit.leftUnit;
        if (hero != null && hero.stats != null && GameCanvas.updateMode == 1) {
            int cell = (hero.xPos >> 8) / 20 + ((hero.yPos >> 8) / 20 << 10);
            if (cell != lastCell) {
                stepCount++;
                lastCell = cell;
            }
            setFullClip(g);
            g.setFont(font);
            g.setColor(0xFFFFFF);
            g.drawString(name(41) + Unit.bonusA + " " + name(42) + hero.stats[0] + "/" + hero.maxStats[0], 4, 2, Graphics.TOP | Graphics.LEFT);
        }
        dialogOpen = GameCanvas.cutscene && focusCol >= 0;
        if (!dialogOpen) {
            return;
        }
        setFullClip(g);
        g.setColor(0x202040);
        g.fillRect(4, 220, 232, 96);
        g.setColor(0xFFFFFF);
        g.drawRect(4, 220, 231, 95);
        Image face = focusRow == 0 ? zhaoyunImage : focusRow == 1 ? xiuerImage : focusRow == 2 ? lvbuImage : focusRow == 3 ? caocaoImage : null;
        if (face != null) {
            g.drawImage(face, 8, 218, Graphics.BOTTOM | Graphics.LEFT);
        }
        drawText(g, text(focusCol), 10, 226, 220, 0xFFFFFF);
        if (GameCanvas.isPressed(1048576)) {
            focusCol = -1;
            dialogOpen = false;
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

    public static void showQuestMessage(int code, Sequence quest, int frames) {
        bannerText = name(code == -2 ? 26 : 27) + " " + quest.name;
        bannerTimer = frames;
        showHint = true;
    }

    // ---- the in-game menu (14) and the quest list (18) ----

    /** The menu panel slides in from the right while overlayMode counts down. */
    public static void prepareMap() {
        if (overlayMode > 0) {
            overlayMode--;
        }
    }

    public static void drawMapPanel(Graphics g) {
        int x = 60 + overlayMode * 18;
        setFullClip(g);
        g.setColor(0x202040);
        g.fillRect(x, 40, 150, 236);
        g.setColor(0xFFFFFF);
        g.drawRect(x, 40, 149, 235);
        menuCursor = moveCursor(menuCursor, 9);
        g.setFont(font);
        for (int i = 0; i < 9; i++) {
            g.setColor(i == menuCursor ? 0xFFE060 : 0xFFFFFF);
            g.drawString(name(6 + i), x + 75, 48 + i * 25, Graphics.HCENTER | Graphics.TOP);
        }
        if (GameCanvas.isPressed(131072)) {
            GameCanvas.changeScreen(9);
        } else if (GameCanvas.isPressed(1048576)) {
            if (menuCursor == 8) {
                GameCanvas.releaseMapResources();
                pauseScreens();
                GameCanvas.changeScreen(11);
            } else {
                GameCanvas.changeScreen(MENU_SCREENS[menuCursor]);
            }
            cursor = 0;
        }
    }

    /** The quest list: the main quest and the others with their goals' progress. */
    public static void drawOrderPanel(Graphics g) {
        setFullClip(g);
        g.setColor(0x202040);
        g.fillRect(10, 20, 220, 280);
        g.setColor(0xFFFFFF);
        g.drawRect(10, 20, 219, 279);
        int y = 28;
        for (int i = -1; i < GameCanvas.activeSprites.length; i++) {
            Sequence quest = i < 0 ? GameCanvas.selectedUnit : GameCanvas.activeSprites[i];
            if (quest == null) {
                continue;
            }
            g.setColor(0xFFE060);
            g.drawString(quest.name, 18, y, Graphics.TOP | Graphics.LEFT);
            y += 20;
            for (int j = 0; j < quest.conditions.length; j++) {
                g.setColor(0xFFFFFF);
                g.drawString(quest.getValue(j) + "/" + quest.getMaxValue(j), 30, y, Graphics.TOP | Graphics.LEFT);
                y += 20;
            }
        }
        if (GameCanvas.isPressed(131072)) {
            GameCanvas.changeScreen(9);
        }
    }

    // ---- the heroes' stats ----

    /** Rebuilds the hero's maximum stats and bonuses from the level table and the equipment. */
    public static void loadPlayerStats() {
        buildStats(Unit.leftUnit, GameCanvas.hpTable, Unit.bonusA, equippedA, Unit.playerBonus);
    }

    public static void loadPartnerStats() {
        buildStats(Unit.rightUnit, GameCanvas.statB, Unit.bonusB, equippedB, Unit.enemyBonus);
    }

    /**
     * A level's row holds hp, mp, attack, defence, two more stats and the experience for the next
     * level; an item's row of statA holds kind, use, power, critical, block, hp and mp.
     */
    static void buildStats(Unit unit, short[] table, int level, int[] equipped, int[] bonus) {
        int row = (level - 1) << 3;
        for (int i = 0; i < bonus.length; i++) {
            bonus[i] = 0;
        }
        int hp = table[row];
        int mp = table[row + 1];
        bonus[0] = table[row + 2];
        bonus[1] = table[row + 3];
        for (int i = 0; i < equipped.length; i++) {
            if (equipped[i] != 0) {
                int item = (GameCanvas.flagValues[equipped[i]] & 0xff) * 7;
                bonus[GameCanvas.statA[item] == 11 ? 0 : 1] += GameCanvas.statA[item + 2];
                bonus[8] += GameCanvas.statA[item + 3];
                bonus[7] += GameCanvas.statA[item + 4];
                hp += GameCanvas.statA[item + 5];
                mp += GameCanvas.statA[item + 6];
            }
        }
        if (unit == null || unit.maxStats == null) {
            return;
        }
        unit.maxStats[0] = hp;
        unit.maxStats[1] = mp;
        unit.maxStats[2] = bonus[0];
        unit.maxStats[3] = bonus[1];
        unit.maxStats[4] = table[row + 4];
        for (int i = 0; i < 2; i++) {
            if (unit.stats[i] > unit.maxStats[i]) {
                unit.stats[i] = unit.maxStats[i];
            }
        }
    }

    /** Clears the battle menu's state for the next battle. */
    public static void resetBattleUi() {
        menuCursor = 0;
        menuState = 0;
        skillCursor = 0;
        skillScroll = 0;
        targetIndex = 0;
        messageTimer = 0;
        itemsAllowed = true;
    }

    public static void refreshMenus() {
        menuCursor = 0;
        overlayMode = 0;
        cursor = 0;
    }

    /** Drops the banner and the dialog of the scene left behind. */
    public static void refreshQuests() {
        showHint = false;
        focusCol = -1;
        focusRow = -1;
    }

    // ---- scripted scenes and scene changes: the world map (20) and the scripts' screen steps ----

    public static void drawCutscene(Graphics g) {
    }

    public static void goToScreen(int scene) {
    }

    public static void pauseScreen() {
    }

    public static void openMainMenu() {
    }

    public static void openOptions() {
    }

    public static void advanceStory() {
    }

    public static void closeCurrent() {
    }

    // ---- quests: goal items, rewards, no free slot (29) ----

    public static void handleGoalItem(int itemId, int amount) {
    }

    public static void openScreen(int code, int value, Object ref) {
    }

    public static void drawSidebar(Graphics g) {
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

    /** The hero whose command, target, item or skill choice is open, or null. */
    static Unit actingHero() {
        if (choosing(Unit.leftUnit)) {
            return Unit.leftUnit;
        }
        return partnerJoined && choosing(Unit.rightUnit) ? Unit.rightUnit : null;
    }

    private static boolean choosing(Unit unit) {
        int s = unit == null ? -1 : unit.subState;
        return s == 1 || s == 6 || s == 9 || s == 26 || s == 27 || s == 32;
    }

    /** The inventory slots of the items usable in battle (statA kinds 0..8: restoring, curing, reviving). */
    static int[] battleItems() {
        int[] slots = new int[GameCanvas.flagValues.length];
        int n = 0;
        for (int i = 0; i < slots.length; i++) {
            int v = GameCanvas.flagValues[i];
            if (v >> 8 > 0 && GameCanvas.statA[(v & 0xff) * 7] <= 8) {
                slots[n++] = i;
            }
        }
        int[] list = new int[n];
        System.arraycopy(slots, 0, list, 0, n);
        return list;
    }

    private static void panel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x202040);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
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
        bars(g, Unit.leftUnit, name(41) + Unit.bonusA, 278);
        if (partnerJoined) {
            bars(g, Unit.rightUnit, name(41) + Unit.bonusB, 298);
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
                marker(g, GameCanvas.partyUnits[targetIndex], 0xFF4040);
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
                int first = Math.max(0, Math.min(itemCursor - 2, items.length - 4));
                for (int i = first; i < items.length && i < first + 4; i++) {
                    int v = GameCanvas.flagValues[items[i]];
                    g.setColor(i == itemCursor ? 0xFFE060 : 0xFFFFFF);
                    g.drawString(name(50 + (v & 0xff)) + " x" + (v >> 8), 102, 154 + (i - first) * 24, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 27: {
                int w = 140 * menuState / 50;
                panel(g, 236 - w, 150, w, 100);
                if (menuState < 50) {
                    break;
                }
                int[] levels = hero == Unit.leftUnit ? heroSkillLevels : partnerSkillLevels;
                for (int row = 0; row < 3; row++) {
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
        if (battleEnemies < 0) {
            battleEnemies = Unit.unitsAlive;
            itemCursor = 0;
            if (tutorial) {
                // The tutorial teaches a skill and an item: the prologue hero gets the first of each if he has none.
                boolean learned = false;
                for (int i = 0; i < heroSkillLevels.length; i++) {
                    learned |= heroSkillLevels[i] > 0;
                }
                if (!learned) {
                    heroSkillLevels[0] = 1;
                }
                if (battleItems().length == 0) {
                    GameCanvas.addItem(0, 1);
                }
            }
        }
        if (tutorial && tutorialStep < 3 && GameCanvas.isPressed(1048576)) {
            tutorialStep++;
            messageTimer = 0;
            GameCanvas.resetKeys();
            return;
        }
        Unit hero = actingHero();
        if (hero == null) {
            menuState = 0;
            return;
        }
        if (hero.subState != 27) {
            menuState = 0;
        }
        switch (hero.subState) {
            case 1:
                if (GameCanvas.isPressed(4)) {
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
                    hero.setState(32, Unit.tableValue(hero.unitType, 0, 0), 0, 0);
                }
                break;
            }
            case 27:
                if (menuState < 50) {
                    menuState += 10;
                }
                break;
            default:
                break;
        }
    }

    /** What the chosen item restores on itemTarget (0 hero, 1 partner): hit points, or mana for kind 1. */
    public static int itemHealAmount() {
        Unit unit = itemTarget == 0 ? Unit.leftUnit : Unit.rightUnit;
        if (itemSlot < 0 || unit == null) {
            return 0;
        }
        int row = (GameCanvas.flagValues[itemSlot] & 0xff) * 7;
        int power = GameCanvas.statA[row + 2];
        switch (GameCanvas.statA[row]) {
            case 0:
            case 2:
                return Math.min(power, unit.maxStats[0] - unit.stats[0]);
            case 1:
                return Math.min(power, unit.maxStats[1] - unit.stats[1]);
            case 8:
                return unit.stats[0] == 0 ? unit.maxStats[0] * GameCanvas.statA[row + 1] / 10 : 0;
            default:
                return 0;
        }
    }

    /**
     * Uses one of the chosen item on itemTarget: kinds 0..2 restore hit points and/or mana, 3..6 cure
     * one of the statuses enemies inflict (Unit.randomSlots), 7 cures them all, 8 revives a downed
     * partner. False when the item is gone: the hero chooses again.
     */
    public static boolean useItem() {
        int v = itemSlot < 0 ? 0 : GameCanvas.flagValues[itemSlot];
        Unit unit = itemTarget == 0 ? Unit.leftUnit : Unit.rightUnit;
        if (v >> 8 <= 0 || unit == null) {
            return false;
        }
        int row = (v & 0xff) * 7;
        int kind = GameCanvas.statA[row];
        int amount = itemHealAmount();
        if (kind == 0 || kind == 2 || kind == 8) {
            if (kind == 8 && amount > 0 && unit == Unit.rightUnit) {
                unit.setState(24, Unit.tableValue(unit.unitType, 0, 0), 0, 0);
            }
            unit.stats[0] += amount;
        }
        if (kind == 1 || kind == 2) {
            unit.stats[1] = Math.min(unit.maxStats[1], unit.stats[1] + GameCanvas.statA[row + 2]);
        }
        for (int i = 0; i < Unit.randomSlots.length; i++) {
            if (kind == 7 || kind == 3 + i) {
                unit.cooldowns[Unit.randomSlots[i]] = 0;
            }
        }
        GameCanvas.flagValues[itemSlot] = v >> 8 > 1 ? v - 256 : 0;
        itemSlot = -1;
        return true;
    }

    /** A scripted defeat (stages 36 and 49): back to the map with the heroes on 1 hit point, no game over. */
    public static void finishBattleEvent() {
        if (battleEnemies < 0) {
            return;
        }
        battleCount++;
        killCount += battleEnemies - Unit.unitsAlive;
        battleEnemies = -1;
        Unit.leftUnit.stats[0] = Math.max(Unit.leftUnit.stats[0], 1);
        Unit.rightUnit.stats[0] = Math.max(Unit.rightUnit.stats[0], 1);
        GameCanvas.switchMode(1);
        GameCanvas.changeScreen(9);
    }

    /**
     * Adds experience to a hero: ticks is the experience still needed for the next level, the level's
     * row of table (8 values a level) holds it at index 7. Returns the new level.
     */
    static int gainExperience(int level, short[] table, int exp, boolean hero) {
        int needed = (hero ? Unit.ticksLeft : Unit.ticksMax) - exp;
        while (needed <= 0 && level < table.length / 8) {
            level++;
            needed += table[(level << 3) - 1];
        }
        needed = Math.max(needed, 0);
        if (hero) {
            Unit.ticksLeft = needed;
        } else {
            Unit.ticksMax = needed;
        }
        return level;
    }

    /** The result of a won battle or an escape (17): rewards and level-ups, then fire goes back to the map. */
    public static void drawStageSelect(Graphics g) {
        if (battleEnemies >= 0) {
            victory = Unit.unitsAlive <= 0;
            battleCount++;
            killCount += battleEnemies - Unit.unitsAlive;
            battleEnemies = -1;
            resultTimer = 0;
            levelsGained = 0;
            if (victory) {
                winCount++;
                coins += Unit.rewardTotalB;
                int level = Unit.bonusA;
                Unit.bonusA = gainExperience(level, GameCanvas.hpTable, Unit.rewardTotalA, true);
                levelsGained = Unit.bonusA - level;
                if (partnerJoined) {
                    level = Unit.bonusB;
                    Unit.bonusB = gainExperience(level, GameCanvas.statB, Unit.rewardTotalA, false);
                    loadPartnerStats();
                    if (Unit.bonusB > level) {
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
        panel(g, 30, 90, 180, 120);
        g.setFont(font);
        g.setColor(0xFFE060);
        g.drawString(name(victory ? 29 : 30), 120, 96, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        if (victory) {
            g.drawString(name(32) + " " + Unit.rewardTotalA, 40, 122, Graphics.TOP | Graphics.LEFT);
            g.drawString(name(33) + " " + Unit.rewardTotalB, 40, 144, Graphics.TOP | Graphics.LEFT);
            if (levelsGained > 0) {
                g.setColor(0x60FF60);
                g.drawString(name(34) + " " + name(41) + Unit.bonusA, 40, 166, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(0xC0C0C0);
        g.drawString(name(45), 120, 188, Graphics.TOP | Graphics.HCENTER);
        if (resultTimer > 10 && GameCanvas.isPressed(1048576)) {
            GameCanvas.resetKeys();
            GameCanvas.switchMode(1);
            GameCanvas.changeScreen(9);
        }
    }

    /** Game over (27): back to the title, or to the save slots to load a game. */
    public static void drawMessage(Graphics g) {
        if (battleEnemies >= 0) {
            battleCount++;
            killCount += battleEnemies - Unit.unitsAlive;
            battleEnemies = -1;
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

    public static void drawSummary(Graphics g) {
    }

    public static void drawFormationGrid(Graphics g) {
    }

    public static void drawPanelA(Graphics g) {
    }

    public static void drawPanelB(Graphics g) {
    }

    public static void drawTransition(Graphics g) {
    }

    public static void clearTransient() {
    }

    public static void drawChoices(Graphics g) {
    }

    public static void drawMenuList(Graphics g) {
    }

    public static void drawDeploy(Graphics g) {
    }

    public static void drawSettings(Graphics g) {
    }

    public static void drawRoster(Graphics g) {
    }

    public static void drawItems(Graphics g) {
    }

    public static void drawCredits(Graphics g) {
    }

    public static void drawInfo(Graphics g) {
    }

    public static void drawEnding(Graphics g) {
    }

    public static void drawLoading(Graphics g) {
    }

    public static void drawResult(Graphics g) {
    }

    // ---- save and load (12, 41) ----

    public static void drawSlots(Graphics g) {
    }
}
