/*
 * These tests drive the running game with key presses through GameDriver and check the results by
 * reading its fields and calling its methods by class and member name. start gives each test a
 * fresh driver and stop closes it, so no game state carries from one test to the next. Most tests
 * go through openMenu first, which reaches the map and opens the menu with the left soft key. Each
 * helper polls screenState or a condition with a timeout, because the game handles presses on its
 * own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 8 and 11: the in-game menu's screens (status, items, equipment, skills, settings, help), the ending and credits. */
public class MenuTest {
    /**
     * Copies of GameDriver's key codes, so the press calls stay short.
     */
    static final int FIRE = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN, RIGHT = GameDriver.RIGHT,
            LSK = GameDriver.SOFT_LEFT, RSK = GameDriver.SOFT_RIGHT;
    GameDriver game;

    @Before
    public void start() throws Exception {
        game = new GameDriver();
    }

    @After
    public void stop() {
        game.close();
    }

    int state() {
        return game.field("GameCanvas", "screenState");
    }

    /**
     * Polls for up to 20 seconds, since a new game or a stage load can take a while; on failure
     * the message gives both the wanted state and the current one.
     */
    void waitState(int state) {
        assertTrue("state " + state + ", is " + state(), game.waitFor(() -> state() == state, 20000));
    }

    /** From the title's new game to the map, then the in-game menu's entry at index row. */
    void openMenu(int row, int state) {
        // row counts DOWN presses from the menu's top entry, and state is the screen that entry
        // should open; openMenu(1, 34), for example, presses DOWN once, then FIRE, and waits for
        // 34.
        StartTest.toTitle(game, LSK);
        MapTest.newGame(game);
        game.press(LSK);
        waitState(14);
        for (int i = 0; i < row; i++) {
            game.press(DOWN);
        }
        game.press(FIRE);
        waitState(state);
    }

    /**
     * Returns the live array of the named Unit static, so a write to it changes the game and a
     * lambda that reads it later sees the game's updates.
     */
    int[] unitArray(String unit, String array) throws Exception {
        return (int[]) GameDriver.get(game.getStatic("Unit", unit), array);
    }

    int count(int item) {
        return (Integer) game.call("GameCanvas", "getItemCount", item);
    }

    void waitTrue(String what, java.util.function.BooleanSupplier condition) {
        assertTrue(what, game.waitFor(condition, 3000));
    }

    @Test
    public void everyEntryOfTheMenuOpensItsScreenAndGoesBack() {
        openMenu(0, 33);
        // Each count of DOWN presses is a step from the entry opened before, because the test
        // expects the cursor to stay put after RSK; the running rows are 1, 2, 3, 4, 6 and 7, so
        // row 5 is passed over. The last step after the loop, to row 8, ends at state 8, the
        // title.
        int[] downs = { 1, 1, 1, 1, 2, 1 };
        int[] states = { 34, 30, 15, 13, 31, 40 };
        for (int i = 0; i < downs.length; i++) {
            game.press(RSK);
            waitState(14);
            for (int j = 0; j < downs[i]; j++) {
                game.press(DOWN);
            }
            game.press(FIRE);
            waitState(states[i]);
        }
        game.press(RSK);
        waitState(14);
        game.press(DOWN);
        game.press(FIRE);
        waitState(8);
    }

    @Test
    public void usingAnItemHealsUpToTheMaximumAndCuresWaitForBattle() throws Exception {
        openMenu(1, 34);
        int[] hero = unitArray("leftUnit", "stats");
        // From 100 hp, the first item should bring the hero to 400, and item 0's count should drop
        // to 2 (the new game starts with 3).
        hero[0] = 100;
        game.press(FIRE);
        waitTrue("hp healed by 300", () -> hero[0] == 400);
        assertEquals(2, count(0));
        game.press(DOWN, FIRE);
        waitTrue("mp potion used", () -> count(2) == 1);
        assertEquals(unitArray("leftUnit", "maxStats")[1], hero[1]);
        game.press(DOWN, DOWN, FIRE);
        // Checked right after the press with no wait, so the count is still 1 when the cure is
        // refused.
        assertEquals("a cure is not used on the map", 1, count(5));
    }

    @Test
    public void equippingChangesTheStatsAndTheCount() throws Exception {
        openMenu(1, 34);
        int[] heroMax = unitArray("leftUnit", "maxStats"), partnerMax = unitArray("rightUnit", "maxStats");
        int attack = heroMax[2], partnerAttack = partnerMax[2];
        // Four DOWN presses from the first item reach the spear, item 19; while it is worn it
        // leaves the count and adds 5 attack, and taking it off undoes both.
        game.press(DOWN, DOWN, DOWN, DOWN, FIRE);
        waitTrue("spear adds 5 attack", () -> heroMax[2] == attack + 5);
        assertEquals("the equipped spear is not counted", 0, count(19));
        game.press(FIRE);
        waitTrue("spear taken off", () -> heroMax[2] == attack);
        assertEquals(1, count(19));
        game.press(DOWN, DOWN, FIRE);
        waitTrue("the partner's knife adds 3 attack", () -> partnerMax[2] == partnerAttack + 3);
        // The hero's attack is unchanged after the knife goes on, so the partner alone gets the
        // bonus.
        assertEquals(attack, heroMax[2]);
    }

    @Test
    public void theEquipmentScreenPutsOnTheNextPieceHeldOrNone() throws Exception {
        openMenu(2, 30);
        int[] heroMax = unitArray("leftUnit", "maxStats");
        int[] equipped = (int[]) game.getStatic("Screens", "equippedA");
        int defence = heroMax[3];
        game.press(DOWN, FIRE);
        waitTrue("armour on", () -> heroMax[3] == defence + 4);
        // equippedA[1] is the armour slot, and 0 there means nothing is worn.
        assertTrue(equipped[1] != 0);
        game.press(FIRE);
        waitTrue("no other armour: none", () -> equipped[1] == 0 && heroMax[3] == defence);
    }

    @Test
    public void aSkillLevelBoughtWithPointsChangesItsCost() throws Exception {
        openMenu(3, 15);
        int[] levels = (int[]) game.getStatic("Screens", "heroSkillLevels");
        game.press(FIRE);
        assertEquals("no points, no level", 0, levels[0]);
        // A new game has no skill points, so the first FIRE buys nothing; with 2 points set, two
        // buys reach level 2 and leave 0 points.
        game.setStatic("Unit", "skillPoints", 2);
        game.press(FIRE);
        waitTrue("level 1", () -> levels[0] == 1);
        // skillCost is reached by reflection with setAccessible; the null target works because it
        // is static.
        java.lang.reflect.Method cost = game.gameClass("Unit").getDeclaredMethod("skillCost", int.class);
        cost.setAccessible(true);
        int first = (Integer) cost.invoke(null, 0);
        game.press(FIRE);
        waitTrue("level 2", () -> levels[0] == 2);
        assertEquals(first + 4, cost.invoke(null, 0));
        assertEquals(0, game.field("Unit", "skillPoints"));
    }

    @Test
    public void settingsTurnTheMusicOffAndSettingsAndHelpGoBackToTheTitle() {
        StartTest.toTitle(game, LSK);
        assertTrue((Boolean) game.getStatic("Screens", "musicOn"));
        game.press(DOWN, DOWN, FIRE);
        waitState(31);
        // On the settings screen, FIRE toggles the music off and also clears Screens.music.
        game.press(FIRE);
        waitTrue("music off", () -> !(Boolean) game.getStatic("Screens", "musicOn"));
        assertEquals(null, game.getStatic("Screens", "music"));
        game.press(RSK);
        waitState(8);
        game.press(DOWN, DOWN, DOWN, FIRE);
        waitState(39);
        game.press(RSK);
        waitState(8);
    }

    @Test
    public void creditsGoBackToTheTitleAndTheEndingLeadsThroughThemToANewTitle() throws Exception {
        StartTest.toTitle(game, LSK);
        game.press(UP, UP, FIRE);
        waitState(35);
        game.press(FIRE);
        waitState(8);
        game.press(FIRE);
        waitState(9);
        // changeScreen(23) jumps straight to the ending, and from there FIRE goes through the
        // credits to the title, where prevScreenState must be 11.
        game.call("GameCanvas", "changeScreen", 23);
        game.press(FIRE);
        waitState(35);
        game.press(FIRE);
        waitState(8);
        assertEquals(11, game.field("GameCanvas", "prevScreenState"));
    }

    @Test
    public void theShopSellsForItsPriceOnlyWithTheMoney() throws Exception {
        openMenu(0, 33);
        // Two RSK presses close screen 33 and then the menu, which leads back to the map.
        game.press(RSK, RSK);
        waitState(9);
        game.setStatic("Screens", "coins", 1500);
        game.call("GameCanvas", "changeScreen", 26);
        game.press(FIRE);
        waitState(24);
        game.press(FIRE);
        waitState(26);
        // One buy at 1500 coins adds item 0 (3 → 4) and leaves 500, so it costs 1000 coins; the
        // second buy, at 500, is refused and the count stays 4.
        assertEquals(4, count(0));
        assertEquals(500, game.field("Screens", "coins"));
        game.press(FIRE, FIRE);
        waitState(26);
        assertEquals("too dear", 4, count(0));
        game.press(RSK);
        waitState(9);
    }
}
