import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 3, 10 and 12: a new game's map and walking, the map's menus, pause and resume, exit. */
public class MapTest {
    GameDriver game;

    @Before
    public void start() throws Exception {
        game = new GameDriver();
        StartTest.toTitle(game, GameDriver.SOFT_RIGHT);
    }

    @After
    public void stop() {
        game.close();
    }

    /** From the title: new game, through the loading screen to the map with the hero on it. */
    static void newGame(GameDriver game) {
        game.press(GameDriver.FIRE);
        // The hero must exist as well, as the map state can come before leftUnit is set.
        assertTrue("map reached", game.waitFor(() -> game.field("GameCanvas", "screenState") == 9
                && game.field("GameCanvas", "updateMode") == 1 && game.getStatic("Unit", "leftUnit") != null, 30000));
        assertEquals(47, game.field("Screens", "stage"));
    }

    /** An int field of the unit that a static of Unit holds (e.g. leftUnit's xPos). */
    static int unit(GameDriver game, String unit, String field) {
        return (Integer) GameDriver.get(game.getStatic("Unit", unit), field);
    }

    int hero(String field) {
        return unit(game, "leftUnit", field);
    }

    /** The sum of both heroes' skill levels. */
    int skillLevels() {
        return java.util.Arrays.stream((int[]) game.getStatic("Screens", "partnerSkillLevels")).sum()
                + java.util.Arrays.stream((int[]) game.getStatic("Screens", "heroSkillLevels")).sum();
    }

    @Test
    public void newGameWalksFollowedAndStopsAtWalls() {
        newGame(game);
        game.hold(GameDriver.DOWN, 700); // off the row of the quest givers beside the start
        int x = hero("xPos");
        game.hold(GameDriver.RIGHT, 2000);
        assertTrue("walked right", hero("xPos") > x);
        game.hold(GameDriver.UP, 5000);
        int y = hero("yPos");
        game.hold(GameDriver.UP, 1000);
        assertEquals("stopped by the wall", y, hero("yPos"));
        // Positions carry 8 fraction bits, so y >> 8 is whole pixels; for example, 5120 gives 20.
        assertTrue("wall row 0 is never entered", y >> 8 >= 20);
        // 60 << 8 is 60 pixels in the same fixed point, 15360.
        assertTrue("follower trails", game.waitFor(() -> Math.abs(unit(game, "rightUnit", "yPos") - y) < 60 << 8, 5000));
    }

    @Test
    public void softKeysOpenTheMenusAndGoBack() {
        newGame(game);
        game.press(GameDriver.SOFT_LEFT);
        // Soft left opens state 14 and soft right closes it. Soft right on the map opens 18, and
        // again returns to 9.
        assertEquals(14, game.field("GameCanvas", "screenState"));
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(9, game.field("GameCanvas", "screenState"));
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(18, game.field("GameCanvas", "screenState"));
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(9, game.field("GameCanvas", "screenState"));
    }

    @Test
    public void pauseAndResumeGoOnWhereTheGameWas() throws Exception {
        newGame(game);
        game.pause();
        // Pausing moves the game to state 50, and resuming keeps it there until a key is pressed.
        assertEquals(50, game.field("GameCanvas", "screenState"));
        game.resume();
        game.sleep(500);
        assertEquals("held until a key", 50, game.field("GameCanvas", "screenState"));
        game.press(GameDriver.FIRE);
        assertTrue(game.waitFor(() -> game.field("GameCanvas", "screenState") == 9, 2000));
        int y = hero("yPos");
        game.hold(GameDriver.DOWN, 700);
        assertTrue("the world goes on", hero("yPos") > y);
    }

    @Test
    public void aNewGameAfterReturningToTheTitleDrawsTheMap() {
        newGame(game);
        game.hold(GameDriver.DOWN, 700);
        ((int[]) game.getStatic("Screens", "partnerSkillLevels"))[0] = 2; // a skill raised, a point left
        game.setStatic("Unit", "skillPoints", 1);
        ((int[][]) game.getStatic("GameCanvas", "walkGrid"))[47][0] = 1; // a quest of the stage taken
        game.press(GameDriver.SOFT_LEFT, GameDriver.UP, GameDriver.FIRE); // the menu's last entry: back to the title
        assertTrue(game.waitFor(() -> game.field("GameCanvas", "screenState") == 8, 10000));
        newGame(game);
        assertEquals("the steps start again", 0, game.field("Screens", "stepCount"));
        assertEquals("no skill levels or points", 0, skillLevels() + game.field("Unit", "skillPoints"));
        assertEquals("the quest not taken", 0, ((int[][]) game.getStatic("GameCanvas", "walkGrid"))[47][0]);
        // The hero's screen row is his pixel row less the camera's.
        int y = (hero("yPos") >> 8) - game.field("GameCanvas", "cameraY");
        assertTrue("ground under the hero's row, not black", game.waitFor(() -> {
            java.awt.image.BufferedImage frame = game.screen();
            // A mask result of 0 means every channel is below 64, near black. Fewer than 60 of the
            // 240 pixels may be that dark.
            return java.util.stream.IntStream.range(0, 240).filter(x -> (frame.getRGB(x, y) & 0xC0C0C0) == 0).count() < 60;
        }, 5000));
    }

    /** Holds key until the stage is reached and its map shown. */
    void walkTo(int key, int stage) {
        // The key stays down through the stage change, so walking does not stop at the border.
        game.keyDown(key);
        assertTrue("stage " + stage + " reached", game.waitFor(() -> game.field("Screens", "stage") == stage
                && game.field("GameCanvas", "screenState") == 9 && game.field("GameCanvas", "updateMode") == 1, 30000));
        game.keyUp(key);
    }

    @Test
    public void leavingThePrologueStageStartsStageZeroAtLevelOne() {
        newGame(game);
        QuestTest.walk(game, GameDriver.DOWN, "yPos", y -> y >= 110); // below the quest giver on the hero's left
        QuestTest.walk(game, GameDriver.RIGHT, "xPos", x -> x >= 150); // past the constable below the start
        QuestTest.walk(game, GameDriver.DOWN, "yPos", y -> y >= 190);
        walkTo(GameDriver.RIGHT, 48);
        ((int[]) game.getStatic("Screens", "heroSkillLevels"))[0] = 1; // a skill learnt in the prologue
        walkTo(GameDriver.LEFT, 0);
        assertEquals("heroes' levels", "1 1", game.field("Unit", "playerLevel") + " " + game.field("Unit", "partnerLevel"));
        assertEquals("no skill levels", 0, skillLevels());
        assertEquals("the story advanced from the partner's joining", 4, ((int[]) game.getStatic("LevelRecord", "sharedValues"))[0]);
        // Column 7 of level 1's row is the experience to level 2.
        assertEquals("level 1's experience to the next", ((short[]) game.getStatic("GameCanvas", "playerLevelTable"))[7], game.field("Unit", "playerExpNeeded"));
    }

    @Test
    public void exitFromTheTitleEndsTheMidlet() {
        // UP then FIRE on the title picks exit, which calls notifyDestroyed.
        game.press(GameDriver.UP, GameDriver.FIRE);
        assertTrue(game.waitFor(game::destroyed, 5000));
    }
}
