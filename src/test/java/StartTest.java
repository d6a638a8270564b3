import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 1 and 2: from startApp through the splash and its music prompt to the title screen and its menu. */
public class StartTest {
    GameDriver game;

    @Before
    public void start() throws Exception {
        game = new GameDriver();
    }

    @After
    public void stop() {
        game.close();
    }

    /** Answers the music prompt and waits for the title screen (state 8). */
    static void toTitle(GameDriver game, int softKey) {
        assertTrue("splash answered", game.waitFor(() -> {
            game.press(softKey);
            return game.field("GameCanvas", "screenState") != 0;
        }, 20000));
        assertTrue("title reached", game.waitFor(() -> game.field("GameCanvas", "screenState") == 8, 20000));
        game.screen(); // the frame that left the loading screen
    }

    /** Counts the highlighted (yellowish) pixels of the menu row at index row. */
    static int highlight(BufferedImage image, int row) {
        int n = 0;
        for (int y = 150 + row * 24; y < 150 + row * 24 + 20; y++) {
            for (int x = 0; x < 240; x++) {
                int rgb = image.getRGB(x, y);
                if ((rgb >> 16 & 0xFF) > 0xC0 && (rgb >> 8 & 0xFF) > 0xA0 && (rgb & 0xFF) < 0x80) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void splashLeadsToTheTitleMenuWhichMovesWithTheKeys() {
        assertEquals(0, game.field("GameCanvas", "screenState"));
        toTitle(game, GameDriver.SOFT_LEFT);
        assertTrue("music on", (Boolean) game.getStatic("Screens", "pendingMenu"));
        BufferedImage title = game.screen();
        assertTrue(highlight(title, 0) > 0);
        assertEquals(0, highlight(title, 1));
        game.press(GameDriver.DOWN);
        BufferedImage moved = game.screen();
        assertEquals(0, highlight(moved, 0));
        assertTrue(highlight(moved, 1) > 0);
    }
}
