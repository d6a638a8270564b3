/*
 * Reads palettized pixel data from a stream and turns it, one module at a time, into ARGB Images
 * that are kept in static per-slot caches shared by every instance. Loading goes through load: a
 * header, 4444 colour palettes, index codes that are either raw or run-length encoded, and then a
 * table of where each module's codes start. A holder calls useSlot to reserve a range of cells in
 * one of the eight slots, then allocateSlot once all reservations for that slot are made, and only
 * after that drawFrame, which indexes the slot's arrays. Each newly cached cell goes into a ring
 * in cacheOrder, and the cell it overwrites loses its image. setPalette picks which palette's
 * block of cells is used, and its negative arguments make the next draw build an alpha-faded image
 * that is neither cached nor drawn.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameCache {
    /**
     * Percentage that decodeFrame applies to palette alpha, or -1 for none; setPalette(-1) sets
     * 70, setPalette(-2) sets 50, and every drawFrame puts it back to -1.
     */
    private int fadeLevel = -1;
    private int fadeTarget = -1;
    boolean grayscale = false;
    /**
     * Scratch pixels shared by all instances; decodeFrame hands it out for any module of at most
     * 10000 pixels instead of allocating.
     */
    private static int[] tempBuffer = new int[10000];
    /**
     * Byte codes used when the palette has at most 255 colours; indices16 takes its place for
     * larger palettes.
     */
    private byte[] indices8;
    private short[] indices16;
    /**
     * Start of each module's codes in the index array, built in load as running sums of the module
     * lengths.
     */
    private int[] frameOffsets;
    private int[][] palettes;
    /**
     * Bit flags read first in load: 0x400 means fixed-size raw modules, 0x80000 means a per-module
     * width/height table follows, and 0x200000 means module lengths are shorts rather than bytes.
     */
    private int format;
    private int frameWidth;
    private int frameHeight;
    private int pixelCount;
    /**
     * Number of low bits of a run-length code that hold the colour index; the bits above hold the
     * run length minus one.
     */
    private int bitShift;
    private int indexMask;
    private int moduleCount;
    private int paletteIndex = -1;
    /**
     * Two bytes per module, width then height; drawFrame and Sprite read them as unsigned values.
     */
    byte[] offsetData;
    /**
     * Static, so the size set at the start of drawFrame is shared by all instances and read again
     * by decode, image creation and drawing in the same call.
     */
    private static int drawWidth;
    private static int drawHeight;
    /**
     * moduleCount times the palette index, so each palette owns its own block of cells.
     */
    private int frameBase;
    /**
     * First cell of this instance in its slot, taken from slotFrameCount when useSlot runs.
     */
    private int slotBase;
    private int slot;
    private static int evictCount;
    /**
     * One Image array per slot, indexed by cell and sized by slotFrameCount in allocateSlot.
     */
    private static Image[][] imageCache = new Image[8][];
    /**
     * Per-slot ring of the cells in the order they were cached; -1 marks a position that holds no
     * cell.
     */
    private static short[][] cacheOrder = new short[8][];
    private static int[] slotFrameCount = new int[8];
    private static int[] slotCapacity = new int[8];
    /**
     * Next ring position to overwrite; it moves downward and wraps to capacity minus one.
     */
    private static int[] cacheHead = new int[8];

    /**
     * load swallows its own exceptions, so a bad stream leaves the object only partly filled
     * rather than failing here.
     */
    public FrameCache(DataInputStream stream) {
        load(stream);
    }

    /**
     * Width and height come from the header when format has 0x400, otherwise from offsetData; for
     * example, frame 3 reads bytes 6 and 7.
     */
    public final void drawFrame(Graphics graphics, int frame, int x, int y, int transform, int anchor) {
        int frameNum = frame;
        FrameCache self = this;
        if ((self.format & 0x400) != 0) {
            drawWidth = self.frameWidth;
            drawHeight = self.frameHeight;
        } else {
            int offset = frameNum << 1;
            drawWidth = self.offsetData[offset] & 0xff;
            drawHeight = self.offsetData[offset + 1] & 0xff;
        }
        int frameId = frame;
        int baseCell;
        // Cell is frame plus palette block plus slot base; for example, frame 2 with 10 modules,
        // palette 1 and slotBase 40 gives 2 + 10 + 40 = 52.
        int cell = (baseCell = frame + self.frameBase) + self.slotBase;
        if (imageCache[self.slot][cell] == null) {
            new StringBuffer().append(" modules :  ").append(self.moduleCount).append(", frame id ").append(frameId).toString();
            int[] pixels = null;
            // evict the oldest cached image and retry while memory runs out
            while (true) {
                // A faded draw is neither recorded in the eviction order, kept nor drawn.
                if (self.fadeLevel == -1 && self.fadeTarget == -1) {
                    evictCount++;
                    // The head position holds the oldest cell. With capacity 4 the head goes 3, 2,
                    // 1, 0 and back to 3, and each retry writes this cell into a further position.
                    int cacheSlot = cacheHead[self.slot];
                    short oldCell;
                    if ((oldCell = cacheOrder[self.slot][cacheSlot]) >= 0) {
                        imageCache[self.slot][oldCell] = null;
                    }
                    cacheOrder[self.slot][cacheSlot] = (short) cell;
                    cacheHead[self.slot]--;
                    if (cacheHead[self.slot] < 0) {
                        cacheHead[self.slot] = slotCapacity[self.slot] - 1;
                    }
                }
                try {
                    // Pixels are decoded only once, so a retry after eviction only repeats the
                    // image creation.
                    if (pixels == null) {
                        pixels = self.decodeFrame(frameId, drawWidth * drawHeight);
                    }
                    Image image = Image.createRGBImage(pixels, drawWidth, drawHeight, true);
                    // The cell is the palette's own, so a faded image is not kept in it.
                    if (self.fadeLevel == -1 && self.fadeTarget == -1) {
                        imageCache[self.slot][cell] = image;
                    }
                    break;
                } catch (Throwable exc) {
                    new StringBuffer().append("Create module Exception ! animation: .  modules :  ").append(self.moduleCount)
                                      .append(", frame id: ").append(frameId).append(", size: ").append(drawWidth * drawHeight).toString();
                    // Only an unfaded draw evicts, so only its lack of memory can pass on a retry.
                    if (!(exc instanceof OutOfMemoryError) || self.fadeLevel != -1 || self.fadeTarget != -1) {
                        break;
                    }
                }
            }
        }
        // A null graphics, as passed by unload, only fills the cache.
        if (graphics != null && imageCache[self.slot][cell] != null && self.fadeLevel == -1 && self.fadeTarget == -1) {
            try {
                // Transform and anchor are passed on to drawRegion unchanged; a failure to draw is
                // ignored.
                graphics.drawRegion(imageCache[self.slot][cell], 0, 0, drawWidth, drawHeight, transform, x, y, anchor);
            } catch (Exception e) {
            }
        }
        // Reset here so a fade set by setPalette affects only this one call, even when nothing was
        // drawn.
        fadeLevel = -1;
        fadeTarget = -1;
    }

    /**
     * The header and palettes are read inside an inner try. If that part fails, reading still goes
     * on from wherever the stream stopped.
     */
    private void load(DataInputStream stream) {
        try {
            format = GameCanvas.readInt(stream);
            DataInputStream input = stream;
            FrameCache self = this;
            try {
                if ((self.format & 0x400) != 0) {
                    self.frameWidth = GameCanvas.readByte(input) & 0xff;
                    self.frameHeight = GameCanvas.readByte(input) & 0xff;
                    self.moduleCount = GameCanvas.readShort(input);
                } else {
                    // Only run-length modules carry bitShift; for raw modules it stays 0 and
                    // indexMask is not used.
                    self.bitShift = GameCanvas.readByte(input) & 0xff;
                }
                self.pixelCount = GameCanvas.readInt(input);
                byte paletteCount = GameCanvas.readByte(input);
                int colorCount;
                // Subtraction binds before the shift. With bitShift 5, the mask is 255 >> 3 = 31
                // for byte codes, or 65535 >> 11 = 31 for short codes.
                if ((colorCount = GameCanvas.readShort(input) & 0xffff) > 255) {
                    self.indexMask = 65535 >> 16 - self.bitShift;
                } else {
                    self.indexMask = 255 >> 8 - self.bitShift;
                }
                self.palettes = new int[paletteCount][];
                for (int p = 0; p < paletteCount; p++) {
                    self.palettes[p] = new int[colorCount];
                    for (int c = 0; c < colorCount; c++) {
                        int raw = GameCanvas.readShort(input) & 0xffff;
                        // expand a 4444 ARGB color to 8888
                        self.palettes[p][c] = ((raw & 0xf000) >>> 12) * 285212672 & ~0xffffff | ((raw & 0xf00) >>> 8) * 1114112 & 0xff0000 | ((raw & 0xf0) >>> 4) * 4352 & 0xff00 | (raw & 0xf) * 17;
                    }
                }
                if (colorCount > 255) {
                    self.indices16 = new short[self.pixelCount];
                    for (int i = 0; i < self.pixelCount; i++) {
                        // Reads the stream directly here, while byte codes go through
                        // GameCanvas.readBytes.
                        self.indices16[i] = input.readShort();
                    }
                } else {
                    self.indices8 = new byte[self.pixelCount];
                    GameCanvas.readBytes(input, self.indices8, 0, self.indices8.length);
                }
            } catch (Exception e) {
            }
            System.gc();
            // When present, this count replaces any module count read in the header.
            if ((format & 0x80000) != 0) {
                moduleCount = GameCanvas.readShort(stream);
                offsetData = new byte[moduleCount << 1];
                GameCanvas.readBytes(stream, offsetData, 0, offsetData.length);
            }
            // Running sums of module lengths; for example, run-length lengths 4, 7 and 3 give
            // offsets 0, 4 and 11.
            frameOffsets = new int[moduleCount];
            int offset = 0;
            for (int frameIdx = 0; frameIdx < moduleCount; frameIdx++) {
                frameOffsets[frameIdx] = offset;
                if ((format & 0x400) != 0) {
                    offset += frameWidth * frameHeight;
                } else if (0 == (format & 0x200000)) {
                    offset += GameCanvas.readByte(stream) & 0xff;
                } else {
                    offset += GameCanvas.readShort(stream) & 0xffff;
                }
            }
            // paletteIndex starts at -1, so this selects palette 0 and sets frameBase to 0
            // whenever at least one palette was read.
            setPalette(0);
        } catch (Exception exc) {
        }
        System.gc();
    }

    /**
     * Returns count ARGB pixels. Above 10000 a fresh array is made; otherwise the shared
     * tempBuffer is filled and returned.
     */
    private int[] decodeFrame(int frame, int count) {
        int written = 0;
        int[] pixels;
        if (count > 10000) {
            pixels = new int[count];
            new StringBuffer().append("size > TEMP_BUFFER_SIZE(10000) : ").append(count).toString();
        } else {
            pixels = tempBuffer;
        }
        int[] colors;
        // Fading works on a copy, so the stored palette keeps full alpha. For example, alpha 255
        // at level 70 becomes 255 * 70 / 100 = 178, and fully transparent colours stay as they
        // are.
        if (fadeLevel != -1) {
            colors = new int[palettes[paletteIndex].length];
            for (int index = 0; index < colors.length; index++) {
                colors[index] = palettes[paletteIndex][index];
            }
            for (int index = 0; index < colors.length; index++) {
                if ((colors[index] & ~0xffffff) != 0) {
                    int alpha;
                    int scaled = (alpha = colors[index] >>> 24) * fadeLevel / 100;
                    colors[index] &= 0xffffff;
                    colors[index] |= scaled << 24;
                }
            }
        } else {
            colors = palettes[paletteIndex];
        }
        int src = frameOffsets[frame];
        if ((format & 0x400) != 0) {
            // Both counters start one low because the loop pre-increments them, so codes are read
            // from frameOffsets[frame] onward, one per pixel.
            written--;
            src--;
            while (++written < count) {
                if (grayscale) {
                    pixels[written] = toGray(colors[indices8[++src] & 0xff]);
                } else {
                    pixels[written] = colors[indices8[++src] & 0xff];
                }
            }
        } else {
            // run-length encoded: high bits hold the run length, low bits the color index
            while (written < count) {
                int run;
                int color;
                // The code width follows the palette size, matching load's choice between
                // indices16 and indices8.
                if (colors.length > 255) {
                    // For example, with bitShift 5 the byte 0x65 (101) gives a run of (101 >> 5) +
                    // 1 = 4 pixels of colour 101 & 31 = 5.
                    run = ((indices16[src] & 0xffff) >> bitShift) + 1;
                    color = colors[indices16[src++] & indexMask];
                } else {
                    run = ((indices8[src] & 0xff) >> bitShift) + 1;
                    color = colors[indices8[src++] & indexMask];
                }
                while (--run >= 0) {
                    if (grayscale) {
                        pixels[written++] = toGray(color);
                    } else {
                        pixels[written++] = color;
                    }
                }
            }
        }
        return pixels;
    }

    /**
     * Gray is the largest of red, green and blue, not their average. The arithmetic shift
     * sign-extends alpha, but << 24 restores the top byte, so 0x80204060 becomes 0x80606060.
     */
    public static int toGray(int color) {
        int alpha = color >> 24;
        int maxRG;
        int gray = Math.max(maxRG = Math.max(color >> 16 & 0xff, color >> 8 & 0xff), color & 0xff);
        return alpha << 24 | gray << 16 | gray << 8 | gray;
    }

    /**
     * Any negative index maps to palette 2, or to the last palette when there are at most two, and
     * only -1 and -2 set a fade. The fade stays set even when the call returns false.
     */
    public final boolean setPalette(int index) {
        if (index < 0) {
            if (index == -1) {
                fadeLevel = 70;
            } else if (index == -2) {
                fadeLevel = 50;
            }
            if (2 >= palettes.length) {
                index = palettes.length - 1;
            } else {
                index = 2;
            }
        }
        // Returns true only when the palette actually changes. Only the low four bits are used, so
        // at most 16 palettes can be selected; for example, index 2 with 10 modules gives
        // frameBase 20.
        if (paletteIndex != index && (palettes == null || (index & 0xf) < palettes.length)) {
            paletteIndex = index & 0xf;
            frameBase = moduleCount * (paletteIndex & 0xf);
            return true;
        }
        return false;
    }

    /**
     * Drops every cached image of the slot, marks all ring positions free and resets the head.
     * releaseArrays also drops the arrays and zeroes the counts, so the slot can be reserved from
     * scratch.
     */
    public static void clearSlot(int slot, boolean releaseArrays) {
        if (imageCache[slot] != null) {
            for (int i = 0; i < imageCache[slot].length; i++) {
                imageCache[slot][i] = null;
            }
        }
        if (cacheOrder[slot] != null) {
            for (int i = 0; i < cacheOrder[slot].length; i++) {
                cacheOrder[slot][i] = -1;
            }
        }
        int capacity = slotCapacity[slot];
        cacheHead[slot] = capacity - 1;
        if (releaseArrays) {
            imageCache[slot] = null;
            cacheOrder[slot] = null;
            slotFrameCount[slot] = 0;
            slotCapacity[slot] = 0;
        }
    }

    /**
     * A positive capacity replaces the ring length that useSlot built up; zero or less keeps it.
     * New arrays replace the old ones, so this must come after every useSlot call for the slot.
     */
    public static void allocateSlot(int slot, int capacity) {
        if (capacity > 0) {
            slotCapacity[slot] = capacity;
        }
        int size = slotCapacity[slot];
        cacheOrder[slot] = new short[size];
        imageCache[slot] = new Image[slotFrameCount[slot]];
        clearSlot(slot, false);
    }

    /**
     * Reserves one cell per module per palette; for example, 2 palettes of 10 modules in a slot
     * already holding 40 cells gives slotBase 40 and a new count of 60. The ring length grows by
     * the same amount, so by default every reserved cell can stay cached.
     */
    public final void useSlot(int slot) {
        this.slot = slot;
        slotBase = slotFrameCount[this.slot];
        try {
            slotFrameCount[this.slot] += palettes.length * moduleCount;
            slotCapacity[this.slot] += palettes.length * moduleCount;
        } catch (Exception exception) {
        }
    }

    /**
     * Decodes every module of every palette into the cache, goes back to the palette in use, then
     * drops the index data; both arguments are ignored.
     */
    public final void unload(boolean releaseAll, int index) {
        try {
            int only = -1;
            int release = 1;
            FrameCache self = this;
            // The palette in use is remembered because the loop below switches through all of
            // them.
            int inUse = self.paletteIndex;
            for (int frameIndex = 0; frameIndex < self.palettes.length; frameIndex++) {
                if (only < 0 || only == frameIndex) {
                    self.setPalette(frameIndex);
                    for (int frame = 0; frame < self.moduleCount; frame++) {
                        try {
                            // A null graphics makes drawFrame only decode and cache.
                            self.drawFrame(null, frame, 0, 0, 0, 0);
                        } catch (Exception exception) {
                        }
                    }
                }
            }
            self.setPalette(inUse);
            if (release != 0) {
                FrameCache other = self;
                // Once every module of every palette is cached, the source data is no longer
                // needed for drawing cached cells.
                self.indices8 = null;
                other.indices16 = null;
                other.palettes = null;
                other.frameOffsets = null;
            }
        } catch (Exception exc) {
        }
    }
}
