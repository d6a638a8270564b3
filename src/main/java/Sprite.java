/*
 * Loads a sprite description and draws its frames on a 240 by 320 area. Modules are rectangles,
 * and a frame is a list of ops, each naming a module with a transform and an x, y offset; a frame
 * may also carry up to eight extra shorts, followed by tagged byte chunks and a table of four-int
 * entries. Drawing goes through drawFrame or drawFrameOn into drawOps. drawOps cuts module
 * rectangles out of one Image, or, when frames is set, asks that FrameCache for each module's own
 * image.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private boolean skipModules;
    /**
     * Four shorts per module: x, y, width and height in the image.
     */
    private short[] modules;
    /**
     * Eight shorts per frame in two optional groups of four; a group not present in the stream
     * stays 0.
     */
    public short[] offsets;
    /**
     * Op count per frame, 0 to 255; frameStarts holds each frame's first op.
     */
    private byte[] opCounts;
    private short[] frameStarts;
    /**
     * Two bytes per op: the low 13 bits hold the module index and the top 3 bits the transform.
     * opParams holds the op's x and y offset at the same positions.
     */
    private byte[] opData;
    private short[] opParams;
    public byte[] tags;
    public byte[][] chunks;
    public byte[] chunkFlags;
    public int[] entries;
    public Image image;
    /**
     * When set, module sizes come from its offsetData and each module is drawn through it.
     */
    public FrameCache frames;
    public static int[] formats;
    public static long[] stamps;
    public int format;
    /**
     * Fixed point with 8 fraction bits, so 256 means unscaled and 128 means half size.
     */
    private int scale = 256;
    private static int drawCount;

    public final void load(DataInputStream stream, int spriteIndex) throws IOException {
        format = GameCanvas.readInt(stream);
        // This value is read and discarded.
        GameCanvas.readUnsignedShort(stream);
        int moduleCount = GameCanvas.readUnsignedShort(stream);
        // skipModules is set and cleared before the loop, so every module is read; the skip branch
        // never runs.
        skipModules = true;
        modules = new short[moduleCount << 2];
        skipModules = false;
        for (int index = 0; index < moduleCount; index++) {
            for (int sub = 0; sub < 4; sub++) {
                if (skipModules) {
                    stream.skip(2L);
                } else {
                    modules[(index << 2) + sub] = GameCanvas.readShort(stream);
                }
            }
        }
        int frameCount = GameCanvas.readUnsignedShort(stream);
        offsets = new short[frameCount << 3];
        opCounts = new byte[frameCount];
        frameStarts = new short[frameCount];
        short start = 0;
        int opCount = GameCanvas.readUnsignedShort(stream);
        opParams = new short[opCount << 1];
        opData = new byte[opCount << 1];
        // All frames' ops share flat arrays; for example, frames with 3 and 2 ops start at ops 0
        // and 3, and those sit at array positions 0 and 6.
        for (int index = 0; index < frameCount; index++) {
            byte flags = GameCanvas.readUnsignedByte(stream);
            int ops = GameCanvas.readUnsignedByte(stream) & 0xff;
            opCounts[index] = (byte) ops;
            frameStarts[index] = start;
            int pos = start << 1;
            start += ops;
            while (--ops >= 0) {
                opData[pos] = GameCanvas.readByte(stream);
                opData[pos + 1] = GameCanvas.readByte(stream);
                opParams[pos] = GameCanvas.readShort(stream);
                opParams[pos + 1] = GameCanvas.readShort(stream);
                pos += 2;
            }
            // Flag 0x80 brings the first four offsets and flag 0x40 the last four.
            if ((flags & 0x80) != 0) {
                offsets[index << 3] = GameCanvas.readShort(stream);
                offsets[(index << 3) + 1] = GameCanvas.readShort(stream);
                offsets[(index << 3) + 2] = GameCanvas.readShort(stream);
                offsets[(index << 3) + 3] = GameCanvas.readShort(stream);
            }
            if ((flags & 0x40) != 0) {
                offsets[(index << 3) + 4] = GameCanvas.readShort(stream);
                offsets[(index << 3) + 5] = GameCanvas.readShort(stream);
                offsets[(index << 3) + 6] = GameCanvas.readShort(stream);
                offsets[(index << 3) + 7] = GameCanvas.readShort(stream);
            }
        }
        int tagCount = GameCanvas.readUnsignedShort(stream);
        tags = new byte[tagCount];
        chunks = new byte[tagCount][];
        chunkFlags = new byte[tagCount];
        for (int index = 0; index < tagCount; index++) {
            int tag = GameCanvas.readUnsignedByte(stream) & 0xff;
            tags[index] = (byte) tag;
            try {
                // A chunk holds tag*2 bytes; tag is masked to 0..255, so the length is 0 to 510.
                chunks[index] = new byte[tag << 1];
            } catch (Exception exception) {
            }
            GameCanvas.readBytes(stream, chunks[index], 0, tag << 1);
            chunkFlags[index] = GameCanvas.readUnsignedByte(stream);
        }
        // The stored count is one less than the real one, so a byte of 0 still reads one entry of
        // four ints.
        int entryCount = GameCanvas.readUnsignedByte(stream) & 0xff;
        entryCount++;
        entries = new int[entryCount << 2];
        for (int index = 0; index < entryCount; index++) {
            entries[index << 2] = GameCanvas.readInt(stream);
            entries[(index << 2) + 1] = GameCanvas.readInt(stream);
            entries[(index << 2) + 2] = GameCanvas.readInt(stream);
            entries[(index << 2) + 3] = GameCanvas.readInt(stream);
        }
    }

    /**
     * paletteId is ignored and 0 is passed on, so with a FrameCache each draw selects palette 0.
     */
    public final void drawFrame(int paletteId, int frame, int x, int y, boolean flipX, boolean flipY) {
        drawFrameOn(0, frame, x, y, flipX, flipY, GameCanvas.graphics);
    }

    /**
     * Draws with clipping on, and any exception is swallowed.
     */
    public final void drawFrameOn(int paletteId, int frame, int x, int y, boolean flipX, boolean flipY, Graphics graphics) {
        try {
            drawOps(paletteId, frame, x, y, flipX, flipY, graphics, -1, true);
        } catch (Exception exception) {
        }
    }

    /**
     * paletteId and quiet are ignored; palette 0 is passed on as in drawFrame, and exceptions are
     * not caught.
     */
    public final void drawFrameQuiet(int paletteId, int frame, int x, int y, boolean flipX, boolean flipY, boolean quiet) {
        drawOps(0, frame, x, y, flipX, flipY, GameCanvas.graphics, -1, true);
    }

    /**
     * For each op of the frame it gets the module's source and size, places it from x, y with
     * flips and scale, sets a clip clamped to the screen and draws. Mode values are the MIDP
     * Sprite transform constants, so modes 4 to 7 swap the drawn width and height.
     */
    private void drawOps(int paletteId, int frame, int x, int y, boolean flipX, boolean flipY, Graphics graphics, int extra, boolean clip) {
        byte[] ops = opData;
        short[] params = opParams;
        int start;
        // For example, a frame starting at op 3 with 2 ops covers array positions 6 up to 10, in
        // steps of 2.
        int end = (start = frameStarts[frame] << 1) + ((opCounts[frame] & 0xff) << 1);
        for (int op = start; op < end; op += 2) {
            // top three bits of the second op byte hold the transform
            int mode = (ops[op + 1] & 0xff) >> 5;
            short srcX;
            short srcY;
            int width;
            int height;
            int srcIndex;
            if (frames != null) {
                // cell is the module index times 2, the width position in offsetData; for example,
                // bytes 0x05 and 0x21 give module 5 + 256 = 261 and cell 522.
                int cell = (ops[op] & 0xff) + ((ops[op + 1] & 0x1f) << 8) << 1;
                srcX = 0;
                srcY = 0;
                if (scale != 256) {
                    width = frames.offsetData[cell] * scale >> 8;
                    height = frames.offsetData[cell + 1] * scale >> 8;
                } else {
                    width = frames.offsetData[cell] & 0xff;
                    height = frames.offsetData[cell + 1] & 0xff;
                }
                // srcIndex is module*4 here, matching the modules layout, so drawFrame gets the
                // module back via srcIndex >> 2.
                srcIndex = cell << 1;
            } else {
                // srcIndex is the module index times 4, pointing at its x in modules.
                srcIndex = (ops[op] & 0xff) + ((ops[op + 1] & 0x1f) << 8) << 2;
                srcX = modules[srcIndex];
                srcY = modules[srcIndex + 1];
                if (scale != 256) {
                    width = modules[srcIndex + 2] * scale >> 8;
                    height = modules[srcIndex + 3] * scale >> 8;
                } else {
                    width = modules[srcIndex + 2];
                    height = modules[srcIndex + 3];
                }
            }
            int destX;
            int destY;
            // For an unrotated module, a flip mirrors the offset and toggles the matching mirror
            // bit. Mirrored modules then shift back by their size; for example, x 100, offset 10
            // and width 16 flipped gives destX 90 - 16 = 74, so the module ends at 90.
            if (mode < 4) {
                if (flipX) {
                    if (scale != 256) {
                        destX = x - (params[op] * scale >> 8);
                    } else {
                        destX = x - params[op];
                    }
                    mode ^= 2;
                } else if (scale != 256) {
                    destX = x + (params[op] * scale >> 8);
                } else {
                    destX = x + params[op];
                }
                if (flipY) {
                    if (scale != 256) {
                        destY = y - (params[op + 1] * scale >> 8);
                    } else {
                        destY = y - params[op + 1];
                    }
                    mode ^= 1;
                } else if (scale != 256) {
                    destY = y + (params[op + 1] * scale >> 8);
                } else {
                    destY = y + params[op + 1];
                }
                if ((mode & 2) != 0) {
                    destX -= width;
                }
                if ((mode & 1) != 0) {
                    destY -= height;
                }
            } else {
                if (scale != 256) {
                    destY = y + (params[op + 1] * scale >> 8);
                } else if (flipY) {
                    destY = y - params[op + 1];
                } else {
                    destY = y + params[op + 1];
                }
                if (flipX) {
                    if (scale != 256) {
                        destX = x - (params[op] * scale >> 8);
                    } else {
                        if (mode == 4)
                            drawCount++;
                        if (mode == 6)
                            drawCount++;
                        if (mode == 7)
                            drawCount++;
                        if (mode == 5)
                            drawCount++;
                        drawCount = op;
                        destX = x - params[drawCount];
                    }
                    // A horizontal flip swaps the rotated transforms in pairs: 4 with 5 and 6 with
                    // 7.
                    if (mode == 4) {
                        mode = 5;
                    } else if (mode == 5) {
                        mode = 4;
                    } else if (mode == 6) {
                        mode = 7;
                    } else if (mode == 7) {
                        mode = 6;
                    }
                } else if (scale != 256) {
                    destX = x + (params[op] * scale >> 8);
                } else {
                    destX = x + params[op];
                }
                // Rotated modules cover height across and width down, so the shifts below use the
                // swapped sizes.
                if (mode == 4) {
                    if (flipY) {
                        destY -= width;
                        mode = 6;
                    }
                } else if (mode == 5) {
                    destX -= height;
                    if (flipY) {
                        destY -= width;
                        mode = 7;
                    }
                } else if (mode != 6) {
                    if (mode == 7) {
                        destX -= height;
                        if (flipY) {
                            mode = 5;
                        } else {
                            destY -= width;
                        }
                    }
                } else {
                    destY -= width;
                }
            }
            int clipLeft;
            int clipTop;
            int clipRight;
            int clipBottom;
            // The clip box uses the drawn size, with the sizes swapped for rotated modes.
            if (mode < 4) {
                clipLeft = destX;
                clipTop = destY;
                clipRight = destX + width;
                clipBottom = destY + height;
            } else {
                clipLeft = destX;
                clipTop = destY;
                clipRight = destX + height;
                clipBottom = destY + width;
            }
            // The box is clamped to the 240 by 320 screen.
            if (clipRight > 240) {
                clipRight = 240;
            }
            if (clipBottom > 320) {
                clipBottom = 320;
            }
            if (clipLeft < 0) {
                clipLeft = 0;
            }
            if (clipTop < 0) {
                clipTop = 0;
            }
            // Only a box that touches the screen is drawn.
            if (clipLeft <= 240 && clipRight >= 0 && clipTop <= 320 && clipBottom >= 0) {
                if (clipRight > 0 && clipBottom > 0 && clipRight - clipLeft > 0 && clipBottom - clipTop > 0) {
                    if (clip)
                        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                } else if (clip)
                    graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                if (frames != null) {
                    if (paletteId != -1) {
                        frames.setPalette(paletteId);
                    }
                    try {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the module index is recovered
                        // as srcIndex >> 2.
                        frames.drawFrame(graphics, srcIndex >> 2, destX, destY, mode, 20);
                    } catch (Exception exception) {
                    }
                } else if (mode == 0) {
                    try {
                        // The whole image is drawn, shifted so the module's corner lands at the
                        // destination; only the clip set above limits it to the module.
                        graphics.drawImage(image, destX - srcX, destY - srcY, 20);
                    } catch (Exception exception) {
                    }
                } else {
                    try {
                        // Other transforms cut the module out of the image with drawRegion.
                        graphics.drawRegion(image, srcX, srcY, width, height, mode, destX, destY, 20);
                    } catch (Exception exception) {
                    }
                }
            }
        }
    }
}
