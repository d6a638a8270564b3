import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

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
        game.press(GameDriver.FIRE);
        assertTrue("map reached", game.waitFor(() -> state() == 9 && hero() != null, 20000));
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

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Puts the hero at a pixel position (walking there would take many seconds). */
    void place(int x, int y) {
        set(hero(), "xPos", x << 8);
        set(hero(), "yPos", y << 8);
    }

    int heroX() {
        return (Integer) get(hero(), "xPos") >> 8;
    }

    int heroY() {
        return (Integer) get(hero(), "yPos") >> 8;
    }

    String elder() {
        short shell = ((short[]) game.getStatic("GameCanvas", "actorSlotIndex"))[4];
        if (shell < 0) return "off";
        Object u = ((Object[]) game.getStatic("GameCanvas", "actorArr"))[shell];
        return get(u, "subState") + "@" + ((Integer) get(u, "xPos") >> 8) + "," + ((Integer) get(u, "yPos") >> 8);
    }

    String runner() {
        Object rec = ((Object[]) game.getStatic("LevelRecord", "allRecords"))[0];
        Object[] slots = (Object[]) get(rec, "slots");
        return get(slots[0], "actionCursor") + "/" + get(slots[0], "running") + "/" + get(slots[0], "phase") + " " + get(slots[1], "phase");
    }

    @Test
    public void explore() {
        place(230, 150);
        game.press(GameDriver.RIGHT, GameDriver.FIRE);
        for (int i = 0; i < 40; i++) {
            System.out.println(i + " state " + state() + " focus " + game.field("Screens", "focusRow") + "/" + game.field("Screens", "focusCol")
                    + " open " + game.getStatic("Screens", "dialogOpen") + " cut " + game.getStatic("GameCanvas", "cutscene")
                    + " fade " + game.field("Screens", "counter") + "/" + game.field("Screens", "fadeLevel") + " hero " + heroX() + "," + heroY()
                    + " tv " + ((int[]) game.getStatic("LevelRecord", "sharedValues"))[10] + " elder " + elder() + " cursor " + runner());
            if ((Boolean) game.getStatic("Screens", "dialogOpen")) {
                game.press(GameDriver.FIRE);
            } else {
                GameDriver.sleep(300);
            }
        }
    }
}
