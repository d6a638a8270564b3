/*
 * These tests cover the game's save and load. The first test runs the game from target/classes
 * with a temporary record-store directory, sets values, saves to two slots and closes. It then
 * starts a second driver on the same directory, continues, deletes a slot and loads the other one.
 * The second test works in one session on serializeGame and deserializeGame directly. It puts
 * distinct values in the fields, serializes, clears them, deserializes, and checks that
 * serializing again gives the same bytes. stop closes whichever driver is open and deletes the
 * temporary directory.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Job 9: saving to a record-store slot (41), continuing from it after a restart (12 → 37), deleting a slot. */
public class SaveTest {
    /**
     * ARRAYS holds the Screens int arrays that the second test fills and clears; COUNTERS holds
     * Screens ints whose loaded values land in loadedStats in this same order, which the checks
     * rely on index by index.
     */
    static final String[] ARRAYS = { "storyFlags", "mapFlags", "progressFlags", "equipment", "upgradesA", "upgradesB",
            "heroSkillLevels", "partnerSkillLevels", "equippedA", "equippedB" };
    static final String[] COUNTERS = { "playTime", "battleCount", "winCount", "killCount", "stepCount" };
    /**
     * Either field may be null: only the first test makes rms, and stop checks both before using
     * them.
     */
    GameDriver game;
    File rms;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.close();
        }
        if (rms != null) {
            // Files.walk lists a directory before its contents, so the reverse order deletes files
            // before their folders and each folder is empty by the time it goes.
            Files.walk(rms.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    Object hero() {
        return game.getStatic("Unit", "leftUnit");
    }

    int heroPixel(String axis) throws Exception {
        // xPos and yPos hold pixels shifted left by 8, so the shift right by 8 gives whole pixels.
        return (Integer) GameDriver.get(hero(), axis) >> 8;
    }

    int[] heroStats() throws Exception {
        return (int[]) GameDriver.get(hero(), "stats");
    }

    /**
     * A null entry means the slot is empty; slotInfo counts from 0, while hasSave counts slots
     * from 1.
     */
    Object slot(int i) {
        return ((Object[]) game.getStatic("Screens", "slotInfo"))[i];
    }

    void waitState(int state, long ms) {
        assertTrue("state " + state + " (now " + game.field("GameCanvas", "screenState") + ")",
                game.waitFor(() -> game.field("GameCanvas", "screenState") == state, ms));
    }

    @Test
    public void savedGameContinuesAfterARestartAndASlotCanBeDeleted() throws Exception {
        rms = Files.createTempDirectory("rms").toFile();
        // Both sessions get the same rms directory, so the records written before the restart are
        // there to continue from.
        game = new GameDriver(new File("target/classes"), "Midlet", rms);
        StartTest.toTitle(game, GameDriver.SOFT_RIGHT);
        MapTest.newGame(game);
        // Holding RIGHT moves the hero off the starting spot, so the position check after loading
        // can tell a saved position from a fresh one.
        game.hold(GameDriver.RIGHT, 600);
        game.press(GameDriver.SOFT_LEFT);
        waitState(14, 3000);
        // Pressing DOWN until menuCursor reads 5 works from whatever row the cursor starts on.
        assertTrue(game.waitFor(() -> {
            game.press(GameDriver.DOWN);
            return game.field("Screens", "menuCursor") == 5;
        }, 5000));
        game.press(GameDriver.FIRE);
        waitState(41, 3000);
        // what play changes slowly: money, skills, wounds, the counters
        game.setStatic("Screens", "coins", 4321);
        ((int[]) game.getStatic("Screens", "heroSkillLevels"))[3] = 2;
        // These values are set after the save screen (41) is open and before any slot is chosen,
        // so both records hold them.
        heroStats()[0] = 77;
        game.setStatic("Screens", "playTime", 5000);
        game.setStatic("Screens", "killCount", 7);
        int stage = game.field("Screens", "stage");
        int x = heroPixel("xPos");
        int y = heroPixel("yPos");
        assertTrue("walked", x != 0 || y != 0);
        game.press(GameDriver.FIRE, GameDriver.FIRE); // slot 1, yes
        assertTrue("slot 1 used", game.waitFor(() -> slot(0) != null, 3000));
        game.press(GameDriver.DOWN, GameDriver.FIRE, GameDriver.FIRE); // slot 2 too
        assertTrue("slot 2 used", game.waitFor(() -> slot(1) != null, 3000));
        game.press(GameDriver.SOFT_RIGHT);
        waitState(14, 3000);
        // Closing the first driver ends that session; everything after this line has to come from
        // the saved records.
        game.close();

        game = new GameDriver(new File("target/classes"), "Midlet", rms);
        StartTest.toTitle(game, GameDriver.SOFT_RIGHT);
        game.press(GameDriver.DOWN, GameDriver.FIRE); // continue
        waitState(12, 3000);
        // Slot 3 being empty shows that only the two saves were written.
        assertTrue(game.waitFor(() -> slot(0) != null && slot(1) != null && slot(2) == null, 3000));
        game.press(GameDriver.DOWN, GameDriver.SOFT_LEFT, GameDriver.FIRE); // delete slot 2, yes
        assertTrue("slot 2 empty", game.waitFor(() -> slot(1) == null, 3000));
        assertFalse((Boolean) game.call("GameCanvas", "hasSave", 2));
        game.press(GameDriver.DOWN, GameDriver.FIRE); // an empty slot (3) does not load
        assertEquals(12, game.field("GameCanvas", "screenState"));
        // After the previous DOWN the cursor is on slot 3, so two UP presses go back to slot 1;
        // loading can take up to 30 seconds.
        game.press(GameDriver.UP, GameDriver.UP, GameDriver.FIRE, GameDriver.FIRE); // slot 1, yes
        waitState(9, 30000);
        assertEquals(37, game.field("GameCanvas", "prevScreenState"));
        assertEquals(stage, game.field("Screens", "stage"));
        assertEquals(4321, game.field("Screens", "coins"));
        assertEquals(2, ((int[]) game.getStatic("Screens", "heroSkillLevels"))[3]);
        assertEquals(77, heroStats()[0]);
        assertEquals(x, heroPixel("xPos"));
        assertEquals(y, heroPixel("yPos"));
        // Play time keeps counting after the load, so it is only checked as at least the saved
        // 5000.
        assertTrue("play time goes on", game.field("Screens", "playTime") >= 5000);
        assertEquals(7, game.field("Screens", "killCount"));
    }

    @Test
    public void everyFieldSavedIsReadBackAndAnEmptySlotReadsAsEmpty() throws Exception {
        game = new GameDriver();
        StartTest.toTitle(game, GameDriver.SOFT_RIGHT);
        for (int n = 1; n <= 3; n++) {
            assertFalse("slot " + n, (Boolean) game.call("GameCanvas", "hasSave", n));
        }
        game.call("GameCanvas", "loadRecord", 1);
        game.call("GameCanvas", "deserializeGame");
        // With nothing saved, deserializing leaves stage at the fresh game's 47.
        assertEquals("an empty record loads nothing", 47, game.field("Screens", "stage"));
        game.press(GameDriver.FIRE);
        waitState(9, 30000);
        // Pausing keeps the running world from changing the fields between the writes below and
        // the serialize.
        game.pause(); // the pause screen (50): the world stands still
        waitState(50, 3000);

        // a distinct value in every field written
        for (String name : ARRAYS) {
            int[] array = (int[]) game.getStatic("Screens", name);
            for (int i = 0; i < array.length; i++) {
                // Each value lies in 1..100 and is never 0, so a field the load misses still reads
                // 0 from the clearing step; for example, storyFlags (10 letters) gets 11 at index
                // 0.
                array[i] = (name.length() + i) % 100 + 1;
            }
        }
        int[] items = (int[]) game.getStatic("GameCanvas", "inventory");
        for (int i = 0; i < items.length; i++) {
            items[i] = i * 3 + 1;
        }
        for (int i = 0; i < COUNTERS.length; i++) {
            game.setStatic("Screens", COUNTERS[i], 100 + i);
        }
        game.setStatic("Screens", "coins", 999);
        game.setStatic("Screens", "partnerJoined", true);
        game.setStatic("Screens", "tutorial", false);
        game.setStatic("Unit", "playerLevel", 12);
        game.setStatic("Unit", "partnerLevel", 9);
        game.setStatic("Unit", "gold", 555);
        heroStats()[0] = 123;
        heroStats()[1] = 45;
        Object[] quests = (Object[]) game.getStatic("GameCanvas", "activeQuests");
        quests[2] = quest();
        game.setStatic("GameCanvas", "mainQuest", quest());
        // saveSceneState fills sceneStates[47], the current stage's entry, which the serialize
        // then writes.
        game.call("GameCanvas", "saveSceneState");
        assertNotNull(((Object[]) game.getStatic("GameCanvas", "sceneStates"))[47]);
        game.call("GameCanvas", "serializeGame");
        // The copy is cloned so that later changes to saveData cannot alter the record being
        // compared; its first byte must be 100.
        byte[] saved = ((byte[]) game.getStatic("GameCanvas", "saveData")).clone();
        assertEquals(100, saved[0]);

        // everything cleared, then read back
        for (String name : ARRAYS) {
            java.util.Arrays.fill((int[]) game.getStatic("Screens", name), 0);
        }
        java.util.Arrays.fill(items, 0);
        for (String name : new String[] { "coins", "stage" }) {
            game.setStatic("Screens", name, 0);
        }
        game.setStatic("Screens", "partnerJoined", false);
        game.setStatic("Unit", "playerLevel", 1);
        game.setStatic("Unit", "partnerLevel", 1);
        game.setStatic("Unit", "gold", 0);
        for (String name : new String[] { "sceneStates", "walkGrid", "mainQuest" }) {
            game.setStatic("GameCanvas", name, null);
        }
        game.setStatic("LevelRecord", "sharedValues", null);
        java.util.Arrays.fill(quests, null);
        // A fresh clone is handed over so the load cannot change the copy that is compared at the
        // end.
        game.setStatic("GameCanvas", "saveData", saved.clone());
        game.call("GameCanvas", "deserializeGame");

        // the fields a load puts elsewhere: the counters, the hero's hp/mp and position
        int[] loaded = (int[]) game.getStatic("Screens", "loadedStats");
        for (int i = 0; i < COUNTERS.length; i++) {
            assertEquals(COUNTERS[i], 100 + i, loaded[i]);
        }
        assertEquals(123, game.field("GameCanvas", "savedPlayerHp"));
        assertEquals(45, game.field("GameCanvas", "savedPlayerMp"));
        assertEquals(heroPixel("xPos"), game.field("TileMover", "targetX"));
        assertEquals(heroPixel("yPos"), game.field("TileMover", "targetY"));
        // Only slots 2 and the main quest held quests when saving, so slot 0 must still be null.
        assertNull("an empty quest slot stays empty", quests[0]);
        game.call("GameCanvas", "serializeGame");
        // Serializing again after the load must give byte-for-byte the same record, which also
        // covers fields not asserted one by one above.
        assertArrayEquals("the same record again", saved, (byte[]) game.getStatic("GameCanvas", "saveData"));
    }

    /** A quest with an item goal (its key is text) and a count goal, and a reward. */
    Object quest() throws Exception {
        // The classes come from the running game through gameClass, so the quest fits the game's
        // own fields; goals and rewards are built with their Sequence as the constructor argument.
        Class<?> sequence = game.gameClass("Sequence");
        Object quest = sequence.getDeclaredConstructor().newInstance();
        Constructor<?> goal = game.gameClass("TriggerCondition").getDeclaredConstructor(sequence);
        Constructor<?> reward = game.gameClass("Action").getDeclaredConstructor(sequence);
        goal.setAccessible(true);
        reward.setAccessible(true);
        // Array.newInstance makes arrays of the game's own element types, so that setting the
        // conditions and actions fields type-checks.
        Object[] goals = (Object[]) Array.newInstance(goal.getDeclaringClass(), 2);
        Object[] rewards = (Object[]) Array.newInstance(reward.getDeclaringClass(), 1);
        for (int i = 0; i < 2; i++) {
            goals[i] = goal.newInstance(quest);
            // Goal 0 gets type 0 and goal 1 gets type 2, each with threshold 3 and current 1; only
            // the type-2 goal gets a text key.
            GameDriver.set(goals[i], "type", i * 2);
            GameDriver.set(goals[i], "threshold", 3);
            GameDriver.set(goals[i], "current", 1);
        }
        GameDriver.set(goals[1], "key", "52");
        rewards[0] = reward.newInstance(quest);
        GameDriver.set(rewards[0], "code", 41);
        GameDriver.set(rewards[0], "value", 300);
        GameDriver.set(quest, "conditions", goals);
        GameDriver.set(quest, "actions", rewards);
        // Name and description are non-ASCII text, so the record must carry such strings byte for
        // byte.
        GameDriver.set(quest, "name", "任务");
        GameDriver.set(quest, "description", "说明");
        GameDriver.set(quest, "state", 1);
        return quest;
    }
}
