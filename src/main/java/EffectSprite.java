/*
 * Keeps a fixed pool of 500 reusable visual effects. Active slots form a doubly linked list
 * through nextIndex and prevIndex from headIndex to tailIndex, and slotState marks each slot free
 * (-1) or used (1). spawn links the lowest free slot at the tail and sets it up, updateAll moves,
 * ages and frees effects each tick, and renderAll draws them by priority while advancing animation
 * frames. initPool must run once before any other call.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectSprite implements GameTables {

	private static final int INIT_OFFSET_TABLE[] = { 2560, 2048, 0, 0, 1536, 1536, 0, 0, 1280, 768, 0, 0, 1024, 512, 0, 0 };
	/**
	 * Slot i always holds the sprite whose poolIndex is i; resetPool and spawn reuse these objects
	 * rather than replacing them.
	 */
	private static EffectSprite[] pool = new EffectSprite[500];
	private static short nextIndex[];
	private static short prevIndex[];
	private static int headIndex;
	private static int tailIndex;
	private static short[] slotState;
	private static short activeCount;
	private static EffectSprite specialEffect;
	private static int specialCount;
	/**
	 * Holds 50 records of seven ints for flag-1 effects: word 0 is a frame id, and words 1 and 2
	 * are x and y shifted left by 8.
	 */
	private static int entryData[] = new int[350];
	private static int[] sortOrder = new int[500];
	public static int flagPersistent = 4096;
	private static int flagNoDraw = 8192;
	private int poolIndex;
	/**
	 * Positions are shifted left by 8 and drawn relative to the camera, except with flag bit
	 * 16384, where they are drawn as given.
	 */
	int posX;
	int posY;
	private int velX;
	private int velY;
	private int accelX;
	private int accelY;
	private int flags;
	private int frameTick;
	private int frameLength;
	private int frameStep;
	private int duration;
	private int age;
	private int priority;
	private int waitTicks;
	private Sprite template;
	private boolean mirrored;
	private int frameSetIndex;
	int imageId;
	boolean finished;
	private int mode;
	private int data;

	/**
	 * Creates the objects and arrays that every other method uses; all slots start free.
	 */
	public static void initPool() {

		nextIndex = new short[500];
		prevIndex = new short[500];
		tailIndex = 0;
		headIndex = -1;
		activeCount = 0;
		slotState = new short[500];
		for (int i = 0; i < 500; i++) {
			pool[i] = new EffectSprite();
		}
		for (int i = 0; i < 500; i++) {
			pool[i].poolIndex = i;
			slotState[i] = -1;
			nextIndex[i] = (short) (i + 1);
			prevIndex[i] = (short) (i - 1);
		}
	}

	public static void resetPool() {

		specialEffect = null;
		specialCount = 0;
		nextIndex = new short[500];
		prevIndex = new short[500];
		tailIndex = 0;
		headIndex = -1;
		activeCount = 0;
		slotState = new short[500];
		for (int i = 0; i < 500; i++) {
			pool[i].reset();
			pool[i].poolIndex = i;
			slotState[i] = -1;
			nextIndex[i] = (short) (i + 1);
			prevIndex[i] = (short) (i - 1);
		}
	}

	/**
	 * Unlinks slot pos, moving headIndex or tailIndex when it sat at an end, then clears the
	 * sprite. E.g. in the list 2, 5, 7, freeing 5 links 2 straight to 7.
	 */
	private static void freeSlot(int pos) {

		slotState[pos] = -1;
		if (pos != headIndex) {
			nextIndex[prevIndex[pos]] = nextIndex[pos];
		} else {
			headIndex = nextIndex[pos];
			if (nextIndex[pos] != -1) {
				prevIndex[nextIndex[pos]] = -1;
			}
		}
		if (nextIndex[pos] != -1) {
			prevIndex[nextIndex[pos]] = prevIndex[pos];
		} else { //removing the tail element
			if (prevIndex[pos] != -1) {
				nextIndex[prevIndex[pos]] = -1;
			}
			tailIndex = prevIndex[pos];
		}
		activeCount--;
		pool[pos].reset();
	}

	/**
	 * When all 500 slots are used, it wipes every effect through resetPool and returns null, so
	 * callers must handle null.
	 */
	public static EffectSprite spawn(int data, int frameSet, int posX, int posY, int extra, boolean mirrored, int flags, int duration) {

		int low = -1;
		int slot = -1;
		for (int i = 0; i < 500; i++) {
			if (slotState[i] == -1) {
				low = i;
				break;
			}
		}
		if (low < 0) {
			resetPool();
			slot = -1;
		} else {
			nextIndex[low] = -1;
			if (headIndex == -1) {
				headIndex = low;
			} else {
				prevIndex[low] = (short) tailIndex;
				nextIndex[prevIndex[low]] = (short) low;
			}
			slotState[low] = 1;
			tailIndex = low;
			slot = low;
		}
		EffectSprite eff = slot > -1 ? pool[slot] : null;
		if (eff != null) {
			eff.setup(data, frameSet, posX, posY, extra, mirrored, flags, duration);
		}
		return eff;
	}

	/**
	 * Priority sets draw order, with higher drawn on top: overlay bits 512 and 2048 give 50, bit
	 * 1024 gives 20 and everything else 10.
	 */
	private void setup(int data, int frameSet, int posX, int posY, int extra, boolean mirrored, int flags, int duration) {

		this.flags = flags;
		this.posX = posX;
		this.posY = posY;
		priority = 10;
		// Bits 512 and 2048 make overlay effects whose motion comes from offsetTable row 0.
		if ((flags & 512) != 0 || (flags & 2048) != 0) {
			this.data = data;
			this.duration = duration;
			frameSetIndex = frameSet;
			mode = 0;
			priority = 50;
			velX = GameTables.offsetTable[mode][0];
			velY = GameTables.offsetTable[mode][1];
			accelX = GameTables.offsetTable[mode][2];
			accelY = GameTables.offsetTable[mode][3];
		} else if ((flags & 1024) != 0) {
			specialEffect = this;
			mode = 2;
			this.data = data;
			this.duration = duration;
			frameSetIndex = frameSet;
			priority = 20;
		} else if ((flags & 128) != 0) {
			priority = 10;
		} else {
			if ((flags & 64) != 0) {
				priority = 10;
			}
			template = GameCanvas.sprites[data];
			this.mirrored = mirrored;
			if (frameSet >= 0) {
				this.startAnimation(frameSet);
			}
			// Flags equal to exactly 1 scatter the 50 entryData points at random, with x between 5
			// and 235 and y between 10 and 318.
			if (flags == 1) {
				for (int i = 0; i < entryData.length / 7 - 0; i++) {
					GameCanvas.randomRange(0, 100);
					int x = GameCanvas.randomRange(5, 235);
					int y = GameCanvas.randomRange(10, 318);
					entryData[i * 7 + 1] = x << 8;
					entryData[i * 7 + 2] = y << 8;
				}
			}
		}
	}

	/**
	 * Loads the set's first frame, then reads motion from template.entries at the record given by
	 * chunkFlags. After the last assignments, velX is entry 0 (negated when mirrored), velY is
	 * entry 1, accelX is entry 3 and accelY is 0.
	 */
	private void startAnimation(int frameSetIndex) {

		this.finished = false;
		this.frameSetIndex = frameSetIndex;
		frameStep = 0;
		frameTick = 0;
		loadFrame();
		byte frame = template.chunkFlags[frameSetIndex];
		accelY = 0;
		velY = 0;
		velY = template.entries[(frame << 2) + 1];
		accelY = template.entries[(frame << 2) + 3];
		velX = 0;
		accelX = 0;
		velX = template.entries[(frame << 2) + 0];
		if (mirrored) {
			velX = -velX;
		}
		accelX = template.entries[(frame << 2) + 2];
		if (mirrored) {
			accelX = -accelX;
		}
		velY = 0;
		accelY = 0;
		velY = template.entries[(frame << 2) + 1];
		accelX = template.entries[(frame << 2) + 3];
	}

	/**
	 * Effects with negative priority are skipped. Each effect goes after all others of equal or
	 * lower priority, so ties keep list order; e.g. priorities 10, 50, 10 draw as first, third,
	 * second.
	 */
	public static void renderAll(Graphics g) {

	    EffectSprite eff;
		EffectSprite sprite;
		int sortedHead = -1;
		for (int i = headIndex; i >= 0; i = nextIndex[i]) {
			sprite = pool[i];
			int priority = sprite.priority;
			if (priority >= 0) {
				int current = sortedHead;
				int before = -1;
				for (; current >= 0 && pool[current].priority <= priority; current = sortOrder[current]) { //insert in ascending priority order
					before = current;
				}
				if (before < 0) {
					sortedHead = i;
				} else {
					sortOrder[before] = (short) i;
				}
				sortOrder[i] = (short) current;
			}
		}
		for (int i = sortedHead; i >= 0; i = sortOrder[i]) {
			eff = pool[i];
			if ((eff.flags & flagNoDraw) != 0) { //not drawn
			} else if ((eff.flags & 512) != 0) {
				Screens.drawOverlay(eff.data, 84, (eff.posX >> 8) - GameCanvas.cameraX, (eff.posY >> 8) - GameCanvas.cameraY, 17, g);
			} else if ((eff.flags & 2048) != 0) {
				Screens.drawOverlay(eff.data, 85, (eff.posX >> 8) - GameCanvas.cameraX, (eff.posY >> 8) - GameCanvas.cameraY, 17, g);
			} else if ((eff.flags & 1024) != 0) {
				if (eff.data >= 2) {
				}
			} else if ((eff.flags & 4) != 0) {
				if ((eff.flags & 16384) != 0) {
					eff.template.drawFrameOn(-1, eff.imageId, eff.posX, eff.posY, eff.mirrored, false, g);
				} else {
					eff.template.drawFrameOn(-1, eff.imageId, (eff.posX >> 8) - GameCanvas.cameraX, (eff.posY >> 8) - GameCanvas.cameraY, eff.mirrored, false, g);
				}
				if (eff.frameTick >= 0) {
					eff.frameTick++;
				}
				// Animation advances during drawing: a frame of length 3 shows for three renders
				// before the next step loads, and the low byte of tags gives the step count.
				if (eff.frameTick >= eff.frameLength) {
					eff.frameStep++;
					// At the end of the set the animation loops. Bit 32 delays finished by one
					// extra pass.
					if (eff.frameStep >= (eff.template.tags[eff.frameSetIndex] & 0xff)) {
						eff.frameStep = 0;
						if ((eff.flags & 32) != 0) {
							eff.finished = false;
							eff.flags &= ~0x20;
						} else {
							eff.finished = true;
						}
					}
					eff.frameTick = 0;
					eff.loadFrame();
				}
			} else if ((eff.flags & 1) != 0) {
				for (int e = 0; e < entryData.length / 7 - 0; e++) {
					eff.template.drawFrame(0, entryData[e * 7], entryData[e * 7 + 1] >> 8, entryData[e * 7 + 2] >> 8, false, false);
				}
			}
		}
	}

	/**
	 * Only overlay effects move here, by velocity and then acceleration each tick, and effects age
	 * by one per call.
	 */
	public static void updateAll() {

		for (int row = headIndex; row != -1; row = nextIndex[row]) {
			EffectSprite eff = pool[row];
			if ((eff.flags & 512) != 0 || (eff.flags & 2048) != 0) {
				if (eff.mode == 0 || eff.age > 10) {
					eff.posX += eff.velX;
					eff.posY += eff.velY;
					eff.velX += eff.accelX;
					eff.velY += eff.accelY;
				}
				// E.g. duration 5 frees the overlay on the seventh call, when age has reached 6.
				if (eff.duration < eff.age) {
					// freeSlot leaves nextIndex[row] intact, so the loop still reaches the
					// following slot.
					freeSlot(eff.poolIndex);
					continue;
				}
			} else if ((eff.flags & 1024) != 0) {
				if (eff.age > 2) {
				}
			} else if ((eff.flags & 4) != 0) {
				// Bit-4 effects are freed once their animation has finished, unless flagPersistent is
				// set.
				if ((eff.flags & flagPersistent) == 0 && eff.finished) {
					freeSlot(eff.poolIndex);
				}
			}
			eff.age++;
		}
	}

	/**
	 * Clears motion, timing and flags; position, template, mirrored and imageId keep their old
	 * values.
	 */
	public final void reset() {

		flags = 0;
		waitTicks = 0;
		duration = 0;
		age = 0;
		priority = 10;
		frameStep = 0;
		frameTick = 0;
		frameSetIndex = 0;
		frameLength = 0;
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
	}

	/**
	 * Frame sets in template.chunks hold pairs of image id and frame length; a negative id gains
	 * 256, e.g. -3 becomes 253.
	 */
	private void loadFrame() {

		try {
			imageId = template.chunks[frameSetIndex][frameStep << 1];
		} catch (Exception e) {
		}
		if (imageId < 0) {
			imageId += 256;
		}
		frameLength = template.chunks[frameSetIndex][(frameStep << 1) + 1];
	}
}
