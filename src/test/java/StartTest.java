import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 1 and 2: from startApp through the splash and its music prompt to the title screen and its menu. The loaders'
 * case uses the test class path's own FrameCache and Sprite; the started game gives them the device images need.
 */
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
        // The key is pressed on every poll, not once, so a press that comes before the splash
        // reads keys is simply tried again until screenState leaves 0.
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
        // Menu rows are 24 pixels apart from y 150, and 20 of each row are scanned: row 1 covers y
        // 174 to 193, across the full 240-pixel width.
        for (int y = 150 + row * 24; y < 150 + row * 24 + 20; y++) {
            for (int x = 0; x < 240; x++) {
                int rgb = image.getRGB(x, y);
                // Strong red and green with little blue count as highlight: 0xFFD040 counts, while
                // white 0xFFFFFF does not, since its blue is above 0x7F.
                if ((rgb >> 16 & 0xFF) > 0xC0 && (rgb >> 8 & 0xFF) > 0xA0 && (rgb & 0xFF) < 0x80) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void splashLeadsToTheTitleMenuWhichMovesWithTheKeys() {
        // Checked before any key is pressed, so this sees the splash and not a later screen.
        assertEquals(0, game.field("GameCanvas", "screenState"));
        toTitle(game, GameDriver.SOFT_LEFT);
        assertTrue("music on", (Boolean) game.getStatic("Screens", "musicOn"));
        BufferedImage title = game.screen();
        assertTrue(highlight(title, 0) > 0);
        assertEquals(0, highlight(title, 1));
        // One DOWN press must move the highlight from row 0 to row 1 and leave row 0 with none.
        game.press(GameDriver.DOWN);
        BufferedImage moved = game.screen();
        assertEquals(0, highlight(moved, 0));
        assertTrue(highlight(moved, 1) > 0);
    }

    static DataInputStream in(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** Draws one 1x1 module of the sheet on a white image and returns the pixel. */
    static int draw(FrameCache sheet, int module) {
        // A 1x1 target drawn at its top-left corner, so the module's single pixel is the only
        // pixel read back.
        Image image = Image.createImage(1, 1);
        sheet.drawFrame(image.getGraphics(), module, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0];
    }

    /** A hang (a decode that throws forever) shows as a timeout. */
    @Test(timeout = 20000)
    public void sheetsAndSpritesLoadAndDrawWhatTheirBytesSay() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x400);                             // fixed-size modules: 1x1, two of them
        out.writeByte(1);
        out.writeByte(1);
        out.writeShort(2);
        out.writeInt(2);                                 // two pixels, two palettes of two 4444 colours
        out.writeByte(2);
        out.writeShort(2);
        for (int colour : new int[] {0xff00, 0xf0f0, 0xf00f, 0xf000}) {
            out.writeShort(colour);
        }
        out.write(new byte[] {0, 1});
        FrameCache sheet = new FrameCache(in(bytes));
        FrameCache.clearSlot(7, true);
        sheet.useSlot(7);
        FrameCache.allocateSlot(7, 0);
        sheet.setPalette(-1);                            // a faded draw of palette 1 ...
        draw(sheet, 0);
        // Palette 1, index 0 is 0xF00F; each 4-bit channel widens to 8 bits (F to FF, 0 to 00),
        // giving 0xFF0000FF.
        assertEquals("... leaves no faded pixels for a normal draw", 0xff0000ff, draw(sheet, 0));
        sheet.setPalette(16);                            // the low four bits pick palette 0
        // Module 1 holds index 1, and palette 0's second colour 0xF0F0 widens to 0xFF00FF00.
        assertEquals(0xff00ff00, draw(sheet, 1));
        sheet.unload(false, 0);                          // every palette is decoded before the indices go
        sheet.setPalette(1);
        assertEquals(0xff000000, draw(sheet, 1));

        bytes.reset();                                   // a sprite without modules, frames or ops
        out.writeInt(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(2);                               // two tags: an animation of 130 steps, then one of 1
        // 130 does not fit a signed byte and reads back as -126, hence the & 0xff in the check
        // below.
        out.writeByte(130);
        // Two bytes per step: 130 steps take 260 bytes, and the last one written, 259, is stored
        // as the byte 3.
        for (int i = 0; i < 260; i++) {
            out.writeByte(i);
        }
        out.writeByte(5);
        out.writeByte(1);
        // Written high byte first, so the one-step tag's two bytes are 1 then 2.
        out.writeShort(0x0102);
        out.writeByte(7);
        out.writeByte(0);                                // one entry
        for (int i = 1; i <= 4; i++) {
            out.writeInt(i);
        }
        Sprite sprite = new Sprite();
        sprite.load(in(bytes), 0);
        assertEquals(130, sprite.tags[0] & 0xff);
        assertEquals("the byte after the chunk", 5, sprite.chunkFlags[0]);
        assertEquals((byte) 259, sprite.chunks[0][259]);
        assertEquals(2, sprite.chunks[1][1]);
        assertEquals(7, sprite.chunkFlags[1]);
        assertEquals(4, sprite.entries[3]);
    }
}
