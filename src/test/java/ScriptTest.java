import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 4 and 5: scripted scenes (talk, dialog, cutscene, caption) and changing scene (exits, world map, random route). */
public class ScriptTest {
    GameDriver game;

    @Before
    public void start() throws Exception {
        game = new GameDriver();
        StartTest.toTitle(game, GameDriver.SOFT_RIGHT);
        MapTest.newGame(game);
    }

    @After
    public void stop() {
        game.close();
    }

    int state() {
        return game.field("GameCanvas", "screenState");
    }

    Object hero() {
        return game.getStatic("Unit", "leftUnit");
    }

    /** Puts the hero at a pixel position (walking there would take many seconds). */
    void place(int x, int y) {
        // Positions are fixed point with 8 fraction bits.
        GameDriver.set(hero(), "xPos", x << 8);
        GameDriver.set(hero(), "yPos", y << 8);
    }

    int heroX() {
        return (Integer) GameDriver.get(hero(), "xPos") >> 8;
    }

    int heroY() {
        return (Integer) GameDriver.get(hero(), "yPos") >> 8;
    }


    /** The elder's position, or null while he is not active. */
    int[] elder() {
        // Entry 4 of actorSlotIndex is the elder's index in actorArr, or negative while he is not
        // active.
        short shell = ((short[]) game.getStatic("GameCanvas", "actorSlotIndex"))[4];
        if (shell < 0) return null;
        Object u = ((Object[]) game.getStatic("GameCanvas", "actorArr"))[shell];
        return new int[] {(Integer) GameDriver.get(u, "xPos") >> 8, (Integer) GameDriver.get(u, "yPos") >> 8};
    }

    /** The talk trigger's two scripts (stage 47's first trigger). */
    Object[] talkScripts() {
        // allRecords[0] is stage 47's talk trigger; its slots are its two scripts.
        return (Object[]) GameDriver.get(((Object[]) game.getStatic("LevelRecord", "allRecords"))[0], "slots");
    }

    /** The phases of the talk trigger's two scripts. */
    String talkPhases() {
        Object[] slots = talkScripts();
        return GameDriver.get(slots[0], "phase") + "," + GameDriver.get(slots[1], "phase");
    }

    boolean dialogOpen() {
        return (Boolean) game.getStatic("Screens", "dialogOpen");
    }

    String dialogText() {
        return ((String[]) game.getStatic("GameCanvas", "textTable"))[game.field("Screens", "dialogTextId")];
    }

    /** Faces the elder from the left and presses fire; waits for the dialog. */
    void talk() {
        // Left of the elder, so RIGHT turns the hero to face him.
        place(230, 150);
        assertTrue("elder in view", game.waitFor(() -> elder() != null, 5000));
        game.press(GameDriver.RIGHT, GameDriver.FIRE);
        assertTrue("dialog shown", game.waitFor(this::dialogOpen, 5000));
    }

    /** Walks (holding key) until the loading screen, then waits for the map of the new stage. */
    void walkOut(int key) {
        game.keyDown(key);
        // The key stays held until state 22, the loading screen, appears. The new stage is then
        // open on state 9.
        assertTrue("scene change", game.waitFor(() -> state() == 22, 5000));
        game.keyUp(key);
        assertTrue("new map", game.waitFor(() -> state() == 9, 20000));
    }

    int stage() {
        return game.field("Screens", "stage");
    }

    @Test
    public void talkShowsTheDialogThenTheScriptMovesPlaysTheCutsceneAndRepeatsItsLastScript() {
        talk();
        assertTrue(dialogText().startsWith("老人"));
        // A pixel of the dialog box.
        assertEquals(0x202040, game.screen().getRGB(230, 310) & 0xFFFFFF);
        game.press(GameDriver.FIRE, GameDriver.FIRE); // all the text, then the end
        assertTrue(game.waitFor(() -> dialogOpen() && dialogText().startsWith("赵云"), 3000));
        assertEquals(0, game.field("Screens", "speaker"));
        game.press(GameDriver.FIRE, GameDriver.FIRE);
        // the elder's call is grouped with the hero's walk: the walk ends first, the dialog is still open
        assertTrue(game.waitFor(() -> dialogOpen() && heroY() >= 196, 5000));
        // The script sets shared value 10 to 1. The door test sets it the same way.
        assertEquals(1, ((int[]) game.getStatic("LevelRecord", "sharedValues"))[10]);
        game.press(GameDriver.FIRE, GameDriver.FIRE);
        // An array, so the lambda can keep the largest x seen.
        int[] farthest = {0};
        assertTrue("cutscene, caption, fade and the last dialog", game.waitFor(() -> {
            int[] at = elder();
            farthest[0] = Math.max(farthest[0], at == null ? 0 : at[0]);
            return dialogOpen();
        }, 15000));
        // He went past x = 330 and ended back at 270.
        assertTrue("the elder walked his keyframes", farthest[0] > 330);
        assertEquals(270, elder()[0]);
        game.press(GameDriver.FIRE, GameDriver.FIRE);
        // "2,1": the first script is over and the repeating one is armed.
        assertTrue("first script over", game.waitFor(() -> "2,1".equals(talkPhases()), 3000));
        for (int i = 0; i < 2; i++) { // the repeating script answers each talk
            if (i == 1) { // its one step flagged once: the group ends at the script's end
                Object again = talkScripts()[1];
                GameDriver.set(((Object[]) GameDriver.get(again, "actions"))[0], "once", true);
            }
            talk();
            assertTrue(dialogText().startsWith("老人：林子"));
            game.press(GameDriver.FIRE, GameDriver.FIRE);
            assertTrue(game.waitFor(() -> !dialogOpen() && !(Boolean) game.getStatic("GameCanvas", "cutscene"), 3000));
        }
    }

    @Test
    public void aCutsceneWithoutACameraEndsAndATriggerWithNoAreaRunsWithoutAlwaysActive() {
        ((byte[]) game.getStatic("GameCanvas", "sequenceActorCounts"))[0] = 1; // the walk without its camera track
        game.setStatic("GameCanvas", "sequenceCameraActor", -1); // as after an earlier cutscene
        game.call("TileMover", "requestPlay", 0);
        assertTrue("the cutscene ended", game.waitFor(() -> game.field("GameCanvas", "currentSequence") == -1
                && !(Boolean) game.getStatic("GameCanvas", "cutscene"), 10000));
        Object trigger = ((Object[]) game.getStatic("LevelRecord", "allRecords"))[0];
        GameDriver.set(trigger, "dirty", false);
        // Both flags are cleared, so the talk below can only run through the trigger having no
        // area.
        GameDriver.set(talkScripts()[1], "repeat", false); // else arming sets dirty
        talk();
    }

    @Test
    public void doorLoadsTheSecondStageAtItsEntranceAndBackKeepsTheSceneState() {
        Object[] slots = talkScripts();
        // The phases and shared value 10 are set as the first talk leaves them.
        GameDriver.set(slots[0], "phase", 2); // as after the first talk (which takes many seconds)
        GameDriver.set(slots[1], "phase", 1);
        ((int[]) game.getStatic("LevelRecord", "sharedValues"))[10] = 1;
        place(390, 530);
        walkOut(GameDriver.UP);
        assertEquals(5, stage());
        assertEquals(47, game.field("Screens", "previousStage"));
        // The entrance of stage 5.
        assertEquals(400, heroX());
        assertEquals(700, heroY());
        walkOut(GameDriver.DOWN);
        assertEquals(47, stage());
        assertEquals(390, heroX());
        // Back below the door, where the walk out started at y = 530.
        assertTrue(heroY() >= 540);
        assertEquals("2,1", talkPhases());
        talk();
        assertTrue(dialogText().startsWith("老人：林子"));
    }

    /** Through stage 47's door to stage 5, and into its world-map trigger. */
    void toWorldMap() {
        place(390, 530);
        walkOut(GameDriver.UP);
        place(80, 400);
        game.keyDown(GameDriver.LEFT);
        assertTrue("world map", game.waitFor(() -> state() == 20, 5000));
        game.keyUp(GameDriver.LEFT);
    }

    @Test
    public void worldMapTakesTheHeroToTheChosenSceneAndItsExitBack() {
        toWorldMap();
        assertTrue("the world map drawn", game.waitFor(() -> (game.screen().getRGB(230, 310) & 0xFFFFFF) == 0x506030, 3000));
        // Two steps right choose stage 2.
        game.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.FIRE);
        assertTrue(game.waitFor(() -> state() == 9, 20000));
        assertEquals(2, stage());
        assertEquals(400, heroX());
        assertEquals(400, heroY());
        place(400, 720);
        walkOut(GameDriver.DOWN);
        assertEquals(5, stage());
        assertEquals(80, heroX());
    }

    @Test
    public void theLastPlacesGateEndsTheStory() {
        toWorldMap();
        assertTrue("cursor on the last place", game.waitFor(() -> {
            // LEFT is pressed until the choice reaches place 4.
            game.press(GameDriver.LEFT);
            return game.field("Screens", "mapChoice") == 4;
        }, 5000));
        game.press(GameDriver.FIRE);
        assertTrue(game.waitFor(() -> state() == 9, 20000));
        assertEquals(4, stage());
        place(400, 80);
        game.keyDown(GameDriver.UP);
        assertTrue("the ending", game.waitFor(() -> state() == 23, 5000));
        game.keyUp(GameDriver.UP);
    }

    @Test
    public void randomRouteLeadsIntoAMazeRoomWhoseWayBackEndsOnTheStage() {
        place(390, 530);
        walkOut(GameDriver.UP);
        place(520, 700);
        walkOut(GameDriver.DOWN);
        int room = stage();
        // Half 0 of the random route leads to rooms 6 to 15.
        assertTrue("a maze room of half 0: " + room, room >= 6 && room <= 15);
        assertEquals(90, heroY()); // its top arrival point (GameTables.positionTable)
        walkOut(GameDriver.UP);
        assertEquals(5, stage());
        assertEquals(520, heroX());
        // Left at 730: the return puts the hero 20 above that, 710, plus up to 24 of walking.
        assertTrue("back at " + heroY(), heroY() > 710 && heroY() <= 734); // 20 above where it left
    }

    /** The condition rules: the compare operators, and what inverting a check gives. */
    @Test
    public void conditionOperatorsAndInvertedChecks() throws Exception {
        Class<?> runner = game.gameClass("ScriptRunner");
        Method compare = runner.getMethod("compare", int.class, int.class, int.class);
        // As the cases show: 0 is greater than, 1 less than, 2 equal, 3 at least, 4 at most.
        // Operator 5 is false on equal values.
        int[][] cases = {{0, 2, 1, 1}, {0, 1, 1, 0}, {1, 1, 2, 1}, {1, 2, 2, 0}, {2, 2, 2, 1}, {2, 1, 2, 0},
                {3, 2, 2, 1}, {3, 1, 2, 0}, {4, 2, 2, 1}, {4, 3, 2, 0}, {5, 2, 2, 0}}; // operator, a, b, result
        for (int[] c : cases) {
            assertEquals("operator " + c[0] + " on " + c[1] + ", " + c[2], c[3] == 1, compare.invoke(null, c[0], c[1], c[2]));
        }
        Object script = talkScripts()[0];
        Constructor<?> make = game.gameClass("ConditionCheck").getDeclaredConstructor(runner);
        make.setAccessible(true);
        Object check = make.newInstance(script);
        Method isMet = check.getClass().getMethod("isMet");
        isMet.setAccessible(true); // the class is package-private
        GameDriver.set(check, "type", 2); // shared value 10 (0 on a new game) == 0
        GameDriver.set(check, "argument", 2);
        GameDriver.set(check, "subtype", 10);
        GameDriver.set(check, "valueA", 2);
        assertEquals(true, isMet.invoke(check));
        GameDriver.set(check, "inverted", true);
        assertEquals(false, isMet.invoke(check));
        // A subtype past the end of the shared values fails, and inverting does not turn that into
        // a pass.
        GameDriver.set(check, "subtype", 99); // past the shared values: fails, inverted or not
        assertEquals(false, isMet.invoke(check));
        GameDriver.set(check, "inverted", false);
        assertEquals(false, isMet.invoke(check));
        // Type 0 checks the hero against the trigger's area. That area is empty, so the check only
        // passes when inverted.
        GameDriver.set(check, "type", 0); // the hero in the talk trigger's area, which is empty
        assertEquals(false, isMet.invoke(check));
        GameDriver.set(check, "inverted", true);
        assertEquals(true, isMet.invoke(check));
    }
}
