import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Job 9: saving to a record-store slot (41), continuing from it after a restart (12 → 37), deleting it. */
public class SaveTest {
    GameDriver game;

    @After
    public void stop() {
        if (game != null) {
            game.close();
        }
    }

    Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : game.gameClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object hero(String name) throws Exception {
        Object unit = game.getStatic("Unit", "leftUnit");
        java.lang.reflect.Field f = unit.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(unit);
    }

    void waitState(int state, long ms) {
        assertTrue("state " + state + " (now " + game.field("GameCanvas", "screenState") + ")",
                game.waitFor(() -> game.field("GameCanvas", "screenState") == state, ms));
    }

    /** Title → new game → the map, then the in-game menu's save entry (41). */
    void newGameToSaveScreen() {
        StartTest.toTitle(game, GameDriver.SOFT_RIGHT);
        game.press(GameDriver.FIRE);
        waitState(9, 30000);
        game.hold(GameDriver.RIGHT, 600);
        game.press(GameDriver.SOFT_LEFT);
        waitState(14, 3000);
        assertTrue(game.waitFor(() -> {
            game.press(GameDriver.DOWN);
            return game.field("Screens", "menuCursor") == 5;
        }, 5000));
        game.press(GameDriver.FIRE);
        waitState(41, 3000);
    }

    @Test
    public void savedGameContinuesAfterARestartAndItsSlotCanBeDeleted() throws Exception {
        File rms = Files.createTempDirectory("rms").toFile();
        game = new GameDriver(new File("target/classes"), "Midlet", rms);
        newGameToSaveScreen();
        game.setStatic("Screens", "coins", 4321);
        ((int[]) game.getStatic("Screens", "heroSkillLevels"))[3] = 2;
        int stage = game.field("Screens", "stage");
        int x = (Integer) hero("xPos") >> 8;
        int y = (Integer) hero("yPos") >> 8;
        assertTrue("walked", x != 0 || y != 0);
        game.press(GameDriver.FIRE, GameDriver.FIRE); // slot 1, yes
        assertTrue("slot 1 used", game.waitFor(() -> ((Object[]) game.getStatic("Screens", "slotInfo"))[0] != null, 3000));
        int played = game.field("Screens", "playTime");
        game.press(GameDriver.SOFT_RIGHT);
        waitState(14, 3000);
        game.close();
        byte[] file = Files.readAllBytes(new File(rms, "suite-null/tms.sav.rs").toPath());
        System.out.println("DBG file " + file.length + " " + java.util.Arrays.toString(java.util.Arrays.copyOfRange(file, 0x3c8, 0x3d0)) + java.util.Arrays.toString(java.util.Arrays.copyOfRange(file, 0x770, 0x780)));

        game = new GameDriver(new File("target/classes"), "Midlet", rms);
        StartTest.toTitle(game, GameDriver.SOFT_RIGHT);
        call("GameCanvas", "loadRecord", 1);
        System.out.println("DBG run2 " + ((byte[]) game.getStatic("GameCanvas", "saveData"))[0]);
        game.press(GameDriver.DOWN, GameDriver.FIRE); // continue
        waitState(12, 3000);
        GameDriver.sleep(500);
        System.out.println("DBG slots " + java.util.Arrays.deepToString((Object[]) game.getStatic("Screens", "slotInfo")));
        game.press(GameDriver.FIRE);
        System.out.println("DBG mode " + game.field("Screens", "slotMode"));
        game.press(GameDriver.FIRE); // slot 1, yes
        System.out.println("DBG state " + game.field("GameCanvas", "screenState"));
        waitState(9, 30000);
        assertEquals(37, game.field("GameCanvas", "prevScreenState"));
        assertEquals(stage, game.field("Screens", "stage"));
        assertEquals(4321, game.field("Screens", "coins"));
        assertEquals(2, ((int[]) game.getStatic("Screens", "heroSkillLevels"))[3]);
        assertEquals(x, (Integer) hero("xPos") >> 8);
        assertEquals(y, (Integer) hero("yPos") >> 8);
        assertTrue("play time restored", game.field("Screens", "playTime") >= played);
        game.close();

        game = new GameDriver(new File("target/classes"), "Midlet", rms);
        StartTest.toTitle(game, GameDriver.SOFT_RIGHT);
        game.press(GameDriver.DOWN, GameDriver.FIRE);
        waitState(12, 3000);
        game.press(GameDriver.SOFT_LEFT, GameDriver.FIRE); // delete, yes
        assertTrue("slot 1 empty", game.waitFor(() -> ((Object[]) game.getStatic("Screens", "slotInfo"))[0] == null, 3000));
        game.press(GameDriver.FIRE); // an empty slot does not load
        assertEquals(12, game.field("GameCanvas", "screenState"));
        game.press(GameDriver.SOFT_RIGHT);
        waitState(8, 3000);
    }
}
