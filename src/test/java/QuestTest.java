import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.IntPredicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 6: quests offered, followed and finished by talking to stage 47's givers; the quest list (18) and screen 29. */
public class QuestTest {
    /** Stage 47's quests (ResourceGenerator.quests): the old man's wolves, the woman's herbs, the boy's message. */
    static final int STAGE = 47, WOLVES = 0, HERBS = 1, MESSAGE = 2, HERB = 5;
    GameDriver game;

    @Before
    public void start() throws Exception {
        game = new GameDriver();
    }

    @After
    public void stop() {
        game.close();
    }

    /**
     * A quest's state: 0 not taken, 1 taken, 4 goals met, 2 finished.
     */
    int quest(int index) {
        return ((int[][]) game.getStatic("GameCanvas", "walkGrid"))[STAGE][index];
    }

    /** Turns to the actor on that side, talks (fire) and closes the dialog line (fire). */
    void talk(int side) {
        game.press(side, GameDriver.FIRE);
        // dialogTextId is non-negative only while a dialog line is shown.
        assertTrue("dialog opened", game.waitFor(() -> game.field("Screens", "dialogTextId") >= 0, 5000));
        assertTrue("dialog closed", game.waitFor(() -> {
            // Fire is pressed on every poll, until the script's cutscene flag clears.
            game.press(GameDriver.FIRE);            // the whole line, then the end
            return !(Boolean) game.getStatic("GameCanvas", "cutscene");
        }, 5000));
        // Waiting two frames lets the step after the dialog take effect before the caller checks.
        long frame = game.frames();                 // the step after the dialog runs in the same frame
        game.waitFor(() -> game.frames() > frame + 1, 2000);
    }

    /** Walks with the key held until the hero's xPos or yPos (in pixels) passes the test. */
    static void walk(GameDriver game, int key, String field, IntPredicate until) {
        game.keyDown(key);
        // Positions are fixed point: >> 8 gives pixels.
        assertTrue("walked", game.waitFor(() -> until.test(MapTest.unit(game, "leftUnit", field) >> 8), 5000));
        game.keyUp(key);
        // Pause for gapMs so the next key is taken as a separate press.
        GameDriver.sleep(GameDriver.gapMs);
    }

    /** Yellow (selected) text pixels in the list row at y. */
    static int yellow(java.awt.image.BufferedImage image, int y) {
        int n = 0;
        for (int row = y; row < y + 20; row++) {
            // A 20-row band across the list, from x = 14 to 225.
            for (int x = 14; x < 226; x++) {
                int rgb = image.getRGB(x, row);
                // Counted as yellow when red is above 0xC0, green above 0xA0 and blue below 0x80.
                n += (rgb >> 16 & 0xFF) > 0xC0 && (rgb >> 8 & 0xFF) > 0xA0 && (rgb & 0xFF) < 0x80 ? 1 : 0;
            }
        }
        return n;
    }

    int money() {
        // Coins count as thousands of gold. A reward of 50 coins and 5 gold is 50 * 1000 + 5.
        return game.field("Screens", "coins") * 1000 + game.field("Unit", "gold");
    }

    int count(int item) {
        return (Integer) game.call("GameCanvas", "getItemCount", item);
    }

    /** Wins the battle that has started: the hero and the partner attack until it is over. */
    void win(BattleTest battle) {
        // ourTurn returns null once the battle is over.
        for (String turn = battle.ourTurn(); turn != null; turn = battle.ourTurn()) {
            battle.command(0);
            game.press(GameDriver.FIRE);
        }
        battle.backToMap();
    }

    @Test
    public void questsAreOfferedFollowedAndFinishedByTalking() {
        StartTest.toTitle(game, GameDriver.SOFT_RIGHT);
        MapTest.newGame(game);
        // A new game holds some herbs and potions already, so the counts below are relative.
        int herbs = count(HERB), potions = count(2); // the new game's own
        talk(GameDriver.LEFT);                      // the woman: herbs
        assertEquals(1, quest(HERBS));
        assertTrue("accept banner", (Boolean) game.getStatic("Screens", "bannerShown"));
        talk(GameDriver.RIGHT);                     // the boy: a message for the old man
        assertEquals(1, quest(MESSAGE));
        // The two quests taken plus the constable's six fill all eight slots.
        walk(game, GameDriver.DOWN, "yPos", y -> y >= 118); // the constable's bounties fill the 8 slots
        for (int i = 0; i < 6; i++) {
            talk(GameDriver.DOWN);
        }
        walk(game, GameDriver.UP, "yPos", y -> y <= 68);
        talk(GameDriver.UP);                        // the old man: no free slot
        assertTrue("no free slot", game.waitFor(() -> game.field("GameCanvas", "screenState") == 29, 3000));
        assertEquals(0, quest(WOLVES));
        game.press(GameDriver.FIRE);
        assertTrue(game.waitFor(() -> game.field("GameCanvas", "screenState") == 9, 3000));
        // Talking to the old man met the message goal even though his own quest was refused.
        assertEquals("talking to the old man met the message goal", 4, quest(MESSAGE));

        int before = money();
        walk(game, GameDriver.DOWN, "yPos", y -> y >= 80);
        talk(GameDriver.RIGHT);                     // the boy gives two herbs and money
        assertEquals(2, quest(MESSAGE));
        assertEquals(herbs + 2, count(HERB));
        assertEquals(50 * 1000 + 5, money() - before);
        assertTrue("the herbs met the woman's goal", game.waitFor(() -> quest(HERBS) == 4, 2000));
        talk(GameDriver.LEFT);                      // the woman takes them
        assertEquals(2, quest(HERBS));
        // The woman takes both herbs, so the count is back to where the new game started it.
        assertEquals(herbs, count(HERB));
        assertEquals(potions + 1, count(2));
        walk(game, GameDriver.UP, "yPos", y -> y <= 68);
        talk(GameDriver.UP);                        // a slot is free again: the old man's wolves
        assertEquals(1, quest(WOLVES));
        assertTrue("main quest", game.getStatic("GameCanvas", "mainQuest") != null);

        game.press(GameDriver.SOFT_RIGHT);          // the quest list
        assertTrue(game.waitFor(() -> game.field("GameCanvas", "screenState") == 18, 3000));
        assertTrue("the list draws the main quest's name, selected", yellow(game.screen(), 26) > 0);
        game.press(GameDriver.DOWN);
        assertEquals("and moves to the next one", 0, yellow(game.screen(), 26));
        game.press(GameDriver.SOFT_RIGHT);
        assertTrue(game.waitFor(() -> game.field("GameCanvas", "screenState") == 9, 3000));

        // With the tutorial on, the first battle would be the tutorial's.
        game.setStatic("Screens", "tutorial", false); // the tutorial battle is BattleTest's
        BattleTest battle = new BattleTest();
        battle.game = game;
        battle.toBattleMap(BattleTest.WOOD);
        while (quest(WOLVES) == 1) {                // the wood's battles, won, until two wolves are killed
            battle.encounter();
            win(battle);
        }
        assertEquals("two wolves killed", 4, quest(WOLVES));
        // leftTo is false when a battle starts on the way, so that battle is won and the walk
        // tried again.
        while (!battle.leftTo(STAGE)) {             // back by the wood's exit (a battle on the way is won too),
            win(battle);                            // then up to the old man
        }
        walk(game, GameDriver.UP, "yPos", y -> y <= 68);
        walk(game, GameDriver.RIGHT, "xPos", x -> x >= 128);
        before = money();
        talk(GameDriver.UP);
        assertEquals(2, quest(WOLVES));
        // 200 coins and 20 gold.
        assertEquals(200 * 1000 + 20, money() - before);
        assertEquals(2, count(1));
        assertTrue("finish banner", (Boolean) game.getStatic("Screens", "bannerShown"));
    }
}
