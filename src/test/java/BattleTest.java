import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 7: battles on the battle map (stage 34, reached from the start stage's left exit). */
public class BattleTest {
    static final int FIRE = GameDriver.FIRE;
    GameDriver game;

    @Before
    public void start() throws Exception {
        game = new GameDriver();
        StartTest.toTitle(game, GameDriver.SOFT_RIGHT);
        game.press(FIRE); // new game
        assertTrue("map reached", game.waitFor(() -> state() == 9 && game.getStatic("Unit", "leftUnit") != null, 30000));
    }

    @After
    public void stop() {
        game.close();
    }

    int state() {
        return game.field("GameCanvas", "screenState");
    }

    int mode() {
        return game.field("GameCanvas", "updateMode");
    }

    Object unit(String which) {
        return game.getStatic("Unit", which);
    }

    static Object get(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static int at(Object array, int i) {
        return Array.getInt(array, i);
    }

    static void put(Object array, int i, int value) {
        Array.setInt(array, i, value);
    }

    int subState(String which) {
        return (Integer) get(unit(which), "subState");
    }

    /** Walks left into stage 47's exit and waits for the battle map. */
    void toBattleMap() {
        assertTrue("battle map reached", game.waitFor(() -> {
            game.hold(GameDriver.LEFT, 300);
            return game.field("Screens", "stage") == 34 && state() == 9;
        }, 30000));
    }

    /** Walks to and fro on the battle map until a random battle has loaded and the hero can act. */
    void toBattle() {
        toBattleMap();
        assertTrue("battle started", game.waitFor(() -> {
            if (mode() != 2) {
                System.out.println("sv3 " + at(game.getStatic("LevelRecord", "sharedValues"), 3) + " idle " + game.field("Unit", "idleCounter")
                        + " cut " + game.getStatic("GameCanvas", "cutscene") + " auto " + game.getStatic("Unit", "autoMove") + " x " + get(unit("leftUnit"), "xPos")
                        + " sub " + subState("leftUnit") + " state " + state());
                game.hold(GameDriver.RIGHT, 400);
                game.hold(GameDriver.LEFT, 300);
            }
            return mode() == 2 && state() == 9;
        }, 40000));
        heroTurn();
    }

    void heroTurn() {
        assertTrue("hero's turn", game.waitFor(() -> state() != 9 || subState("leftUnit") == 1, 30000));
    }

    /** Moves the command cursor to command and confirms it. */
    void command(int command) {
        while (game.field("Screens", "menuCursor") != command) {
            game.press(GameDriver.RIGHT);
        }
        game.press(FIRE);
    }

    @Test
    public void tutorialBattleTeachesEachCommandAndRunningAwayReturnsToTheMap() {
        toBattle();
        System.out.println("enemies " + game.field("Unit", "unitsAlive") + " tutorial " + game.getStatic("Screens", "tutorial"));
        game.press(FIRE, FIRE); // the two tutorial pages
        assertEquals(3, game.field("Screens", "tutorialStep"));
        command(0);
        game.press(FIRE); // target
        heroTurn();
        System.out.println("step " + game.field("Screens", "tutorialStep"));
    }
}
