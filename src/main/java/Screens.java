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
        // A script caption (ActionStep type 2 argument 3) is drawn over its own fade.
        if (busy && focusCol >= 0 && focusRow >= 0) {
            String caption = text(focusCol);
            drawText(g, caption, Math.max(20, 120 - font.stringWidth(caption) / 2), 150, 200, 0xFFFFFF);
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
        // The script dialog (ActionStep type 2 argument 2): the text appears a few characters a
        // frame (pendingFlag counts them); fire shows it all, then ends it.
        dialogOpen = GameCanvas.cutscene && focusCol >= 0 && !busy;
        if (!dialogOpen) {
            return;
        }
        String line = text(focusCol);
        setFullClip(g);
        g.setColor(0x202040);
        g.fillRect(4, 220, 232, 96);
        g.setColor(0xFFFFFF);
        g.drawRect(4, 220, 231, 95);
        Image face = focusRow == 0 ? zhaoyunImage : focusRow == 1 ? xiuerImage : focusRow == 2 ? lvbuImage : focusRow == 3 ? caocaoImage : null;
        if (face != null) {
            g.drawImage(face, 8, 218, Graphics.BOTTOM | Graphics.LEFT);
        }
        drawText(g, line.substring(0, Math.min(pendingFlag, line.length())), 10, 226, 220, 0xFFFFFF);
        if (GameCanvas.isPressed(1048576)) {
            if (pendingFlag < line.length()) {
                pendingFlag = line.length();
            } else {
                focusCol = -1;
                dialogOpen = false;
            }
        } else if (pendingFlag < line.length()) {
            pendingFlag += 2;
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

    /** The world map's places, scenes 0-4 (x, y on map.n), named by nameTable 110-114. */
    private static final int[] PLACES = { 60, 80, 180, 60, 130, 160, 50, 250, 190, 240 };
    private static int mapChoice = -1;

    /**
     * The world map (20): the hero's place and a cursor, starting on the scene the script chose
     * (nextScreen); the direction keys move it, fire travels to the scene under it.
     */
    public static void drawCutscene(Graphics g) {
        if (mapChoice < 0) {
            mapChoice = nextScreen;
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
            if (i == mapChoice && (GameCanvas.frameCounter & 4) == 0) {
                g.setColor(0xFFE060);
                g.drawRect(x - 8, y - 8, 16, 16);
            }
        }
        if (GameCanvas.isPressed(4 | 1)) {
            mapChoice = (mapChoice + 4) % 5;
        } else if (GameCanvas.isPressed(8 | 2)) {
            mapChoice = (mapChoice + 1) % 5;
        } else if (GameCanvas.isPressed(1048576)) {
            goToScreen(mapChoice);
            mapChoice = -1;
        }
    }

    /** Takes the hero to a scene (the loading screen 22), keeping the state of the one he leaves. */
    public static void goToScreen(int scene) {
        GameCanvas.saveSceneState();
        TileMover.direction = scene;
        TileMover.targetX = 400;
        TileMover.targetY = 400;
        TileMover.moveMask = 8;
        loadStep = 0;
        introSeed = 108 + GameCanvas.randomRange(0, 9);
        GameCanvas.changeScreen(22);
    }

    /** The story's end (a script step that never completes): the ending screen. */
    public static void pauseScreen() {
        GameCanvas.changeScreen(23);
    }

    public static void openMainMenu() {
        GameCanvas.changeScreen(14);
        overlayMode = 10;
    }

    public static void openOptions() {
        GameCanvas.changeScreen(31);
    }

    /** A story point passed (a scripted defeat, or the first map after the prologue): shared value 0 is the story's step. */
    public static void advanceStory() {
        LevelRecord.sharedValues[0]++;
    }

    /** Leaving the prologue (48), whose heroes go back to level 1: they forget its skills too. */
    public static void closeCurrent() {
        for (int i = 0; i < heroSkillLevels.length; i++) {
            heroSkillLevels[i] = 0;
            partnerSkillLevels[i] = 0;
        }
    }

    // ---- quests: goal items, rewards, no free slot (29) ----

    public static void handleGoalItem(int itemId, int amount) {
    }

    public static void openScreen(int code, int value, Object ref) {
    }

    public static void drawSidebar(Graphics g) {
    }

    // ---- battles: the battle HUD and menu, the result (17) and game over (27) ----

    public static void drawBattleHud(Graphics g) {
    }

    public static void updateBattleUi() {
    }

    public static int itemHealAmount() {
        return 0;
    }

    public static boolean useItem() {
        return false;
    }

    public static void finishBattleEvent() {
    }

    public static void drawStageSelect(Graphics g) {
    }

    public static void drawMessage(Graphics g) {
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
