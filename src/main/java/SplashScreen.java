/*
 * Shows a splash sequence: a logo screen, then a screen asking whether to turn on music, then a
 * timed animation of logo images over a background. The constructor starts a worker thread running
 * run(), which paces each stage with sleeps and asks Midlet.canvas to repaint. paint(Graphics)
 * draws whatever the static state field selects, and in the prompt stage it reads key presses to
 * record the music choice. The two sides share their flags and the current animation row through
 * static fields, so a stage change made in one is seen by the other.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The constructor starts a separate Thread with this object as its Runnable, so run() executes on
 * that worker thread.
 */
public final class SplashScreen extends Thread{
	/**
	 * Horizontal centres of the three animation columns; the narrow set applies only below a
	 * 240-pixel width.
	 */
	private int[] narrowXPositions = new int[] { 35, 88, 140 };
	private int[] wideXPositions = new int[] { 48, 119, 191 };
	/**
	 * Vertical offsets added to the baseline 134 for every image index except 5, so offsets[0] =
	 * 16 places an image centre at y 150.
	 */
	private int[] offsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
	/**
	 * For image 5 the slot value selects what to draw instead of giving an offset: 18 draws
	 * logo51, 15 draws logo image 5 at y 134, -2 draws logo52, and 0 draws nothing.
	 */
	private int[] anchors;
	// Each row holds three (image index, y offset) pairs followed by the frame delay; -1 hides a slot
	private int[][] frames;
	private static byte frameLimit = 5;
	private int screenWidth;
	private int screenHeight;
	private static boolean soundEnabled = false;
	private Image logo51;
	private Image logo52;
	/**
	 * Cleared when the animation passes its last row or the background images fail to load, which
	 * ends the run loop.
	 */
	public static boolean running = true;
	/**
	 * Keeps the worker thread polling every 200 ms until paint records a music choice.
	 */
	private static boolean logoHold = true;
	/**
	 * Lets the logo-screen pass in run execute only once.
	 */
	private static boolean introPending = true;
	private Image logo;
	private Image logoSub;
	private Image soundPrompt;
	private Image background;
	/**
	 * -1 until construction, then 0 for the logo, 1 for the music prompt and 2 for the animation.
	 */
	private static int state = -1;
	private String basePath = "/logo";
	private Image[] logoFrames;
	private static final int NUM_LOGO_IMAGES = 6;
	private static boolean askForSound = true;
	/**
	 * Zero means no animation frame has been timed yet, so the first frame skips the minimum-gap
	 * wait.
	 */
	private long lastFrameTime = 0L;
	private Thread backgroundWorker;
	private Player music;
	private static int minFrameMillis;
	/**
	 * Row of frames being drawn; only run advances it.
	 */
	private static int frameIndex;
	
	static {
		// Must be set before any constructor runs, because the frame rows copy this value as their
		// delay.
		minFrameMillis = 80;
		frameIndex = 0;
	}
	
	private static void setState(int newState) {
		if (state != newState) {
			state = newState;
		}
	}

	/**
	 * Loads lazily so repeated repaints reuse the cached images; on failure both are cleared and
	 * false tells paint to skip them.
	 */
	private boolean loadLogoImages() {
		try {
			if (this.logo == null) {
				this.logo = Image.createImage(basePath + "/logo.png");
			}
			if (this.logoSub == null) {
				this.logoSub = Image.createImage(basePath + "/b.png");
			}

			return true;
		} catch (IOException e) {
			this.logo = null;
			this.logoSub = null;

			System.out.println("asd" + e);
			
			return false;
		}
	}

	/**
	 * Same lazy pattern; a false result makes paint draw a text prompt instead.
	 */
	private boolean loadSoundImage() {
		try {
			if (this.soundPrompt == null) {
				this.soundPrompt = Image.createImage(basePath + "/soundAsk.png");
			}

			return true;
		} catch (IOException e) {
			this.soundPrompt = null;
			return false;
		}
	}
	
	/**
	 * Drops image and player references so they can be collected; it reads logoFrames.length, so
	 * the animation images must have been loaded first.
	 */
	public final void releaseResources() {
		this.soundPrompt = null;
		basePath = null;
		this.logo = null;
		this.logoSub = null;
		this.background = null;
		
		for (byte i = 0; i < this.logoFrames.length; ++i) {
			this.logoFrames[i] = null;
		}
		
		this.logo51 = null;
		this.logo52 = null;
		this.music = null;
	}

	public SplashScreen(int width, int height) {
		// Assigned before frames because the rows copy these values; offsets is already set by its
		// field initializer.
		this.anchors = new int[] { 18, 15, -2, 0 };
		this.frames = new int[][] {
				{ 2, offsets[6], 0, offsets[6], 1, offsets[6], 500 },
				{ 2, offsets[2], 0, offsets[2], 1, offsets[2], minFrameMillis },
				{ 2, offsets[1], 0, offsets[1], 1, offsets[1], minFrameMillis },
				{ 2, offsets[0], 0, offsets[0], 1, offsets[0], minFrameMillis, 2 },
				{ -1, anchors[0], -1, anchors[0], -1, anchors[0], minFrameMillis },
				{ -1, anchors[0], 5, anchors[0], -1, anchors[0], minFrameMillis },
				{ -1, anchors[0], 5, anchors[1], -1, anchors[0], minFrameMillis },
				{ -1, anchors[0], 5, anchors[2], -1, anchors[0], minFrameMillis },
				{ -1, anchors[0], 5, anchors[3], -1, anchors[0], minFrameMillis },
				{ -1, anchors[0], 5, anchors[0], -1, anchors[0], minFrameMillis },
				{ -1, anchors[0], 5, anchors[1], 5, anchors[0], minFrameMillis, 1 },
				{ -1, anchors[0], 5, anchors[2], 5, anchors[1], minFrameMillis },
				{ 5, anchors[0], 5, anchors[3], 5, anchors[2], minFrameMillis },
				{ 5, anchors[1], 5, anchors[0], 5, anchors[3], minFrameMillis },
				{ 5, anchors[2], 5, anchors[1], 5, anchors[0], minFrameMillis },
				{ 5, anchors[3], 5, anchors[2], 5, anchors[1], minFrameMillis },
				{ 5, anchors[0], 5, anchors[3], 5, anchors[2], minFrameMillis },
				{ 5, anchors[1], 5, anchors[0], 5, anchors[3], minFrameMillis },
				{ 5, anchors[2], 2, offsets[0], 5, anchors[0], minFrameMillis },
				{ 5, anchors[3], 2, offsets[1], 5, anchors[1], minFrameMillis },
				{ 5, anchors[0], 2, offsets[2], 5, anchors[2], minFrameMillis },
				{ 5, anchors[1], 2, offsets[3], 5, anchors[3], minFrameMillis },
				{ 5, anchors[2], 2, offsets[4], 5, anchors[0], minFrameMillis },
				{ 5, anchors[3], 2, offsets[5], 5, anchors[1], minFrameMillis },
				{ 3, offsets[0], 2, offsets[6], 5, anchors[2], minFrameMillis },
				{ 3, offsets[1], 2, offsets[6], 5, anchors[3], minFrameMillis },
				{ 3, offsets[2], 2, offsets[6], 5, anchors[0], minFrameMillis },
				{ 3, offsets[3], 2, offsets[6], 5, anchors[1], minFrameMillis },
				{ 3, offsets[4], 2, offsets[6], 5, anchors[2], minFrameMillis },
				{ 3, offsets[5], 2, offsets[6], 5, anchors[3], minFrameMillis },
				{ 4, offsets[0], 2, offsets[6], 3, offsets[6], minFrameMillis },
				{ 4, offsets[1], 2, offsets[6], 3, offsets[6], minFrameMillis },
				{ 4, offsets[2], 2, offsets[6], 3, offsets[6], minFrameMillis },
				{ 4, offsets[6], 2, offsets[6], 3, offsets[6], 1000 } };

		// All drawing coordinates below assume this 240x320 layout.
		this.screenWidth = 240;
		this.screenHeight = 320;
		
		try {
			// Any failure here is swallowed so the splash continues without music; setLoopCount(1)
			// plays the tune once.
			this.music = Manager.createPlayer(this.getClass().getResourceAsStream(basePath + "/sound1.mid"), "audio/midi");
			this.music.realize();
			this.music.setLoopCount(1);
		} catch (Exception e) {
		}
		
		this.backgroundWorker = new Thread(this);
		this.backgroundWorker.start();
		
		setState(0);
	}
	
	public final void paint(Graphics g) {
		// Every stage starts from a black screen.
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);

		switch (state) {
		case 0:
			if (this.loadLogoImages()) {
				// Centres the logo horizontally with its bottom 5 pixels above the middle: at
				// height 320 it ends at y 155.
				g.drawImage(this.logo, (this.screenWidth) / 2
						- this.logo.getWidth() / 2, this.screenHeight / 2
						- this.logo.getHeight() - 5, 0);

				// At height 320 the 0 branch applies, so the subtitle starts at y 160; only
				// heights 129 to 176 push it down by its own height.
				int subY = this.screenHeight / 2
						+ (this.screenHeight <= 128
								|| this.screenHeight > 176 ? 0
								: this.logoSub.getHeight());
				g.drawImage(this.logoSub, 99, subY, 0);

				for (byte i = 0; i < frameLimit; ++i) {
					;
				}
				return;
			} else {
				// If the logo cannot load, the logo screen is skipped and the prompt shown at
				// once.
				setState(1);
				return;
			}
		case 1:
			if (!askForSound) {
				setState(2);
				this.logo = null;
				this.logoSub = null;
				return;
			}

			if (state == 1) {
				if (this.loadLogoImages()) {
					g.drawImage(this.logo, (this.screenWidth) / 2 - this.logo.getWidth() / 2, this.screenHeight / 2 - this.logo.getHeight() - 5, 0);
					int promptSubY = this.screenHeight / 2 + (this.screenHeight <= 128 || this.screenHeight > 176 ? 0 : this.logoSub.getHeight());
					g.drawImage(this.logoSub, 99, promptSubY, 0);
				}

				if (this.loadSoundImage()) {
					// Anchor 33 (HCENTER | BOTTOM) centres the prompt image on the bottom edge.
					g.drawImage(this.soundPrompt, this.screenWidth >> 1, this.screenHeight, 33);
				} else {
					// Text fallback: anchors 33, 36 and 40 put the question centred 25 pixels
					// above the bottom and the two answers in the bottom-left and bottom-right
					// corners.
					g.setColor(255, 255, 255);
					g.drawString("是否开启音乐", this.screenWidth / 2, this.screenHeight - 25, 33);
					g.drawString("是", 1, this.screenHeight - 1, 36);
					g.drawString("否", this.screenWidth - 1, this.screenHeight - 1, 40);
				}

				boolean pressed = false;
				// Key mask 65536 turns music on and 131072 turns it off; either clears logoHold so
				// run leaves its polling loop, and Screens.musicOn mirrors the choice.
				if (GameCanvas.isPressed(65536)) {
					soundEnabled = true;
					running = true;
					logoHold = false;
					Screens.musicOn = true;
					pressed = true;
				} else if (GameCanvas.isPressed(131072)) {
					soundEnabled = false;
					running = true;
					logoHold = false;
					Screens.musicOn = false;
					pressed = true;
				}

				if (pressed) {
					setState(2);
					this.logo = null;
					this.logoSub = null;
					this.soundPrompt = null;
					return;
				}
			}
			return;
		case 2:
			// Any missing image sets running to false, which stops the run loop, so nothing
			// further is drawn.
			if (!this.loadBackgroundImages()) {
				running = false;
			}

			if (!running) {
				return;
			} else {
				g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
				g.setColor(0);
				g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
				g.drawImage(this.background, this.screenWidth >> 1, this.screenHeight >> 1, 3);

				// frameIndex reaches frames.length after the last row, so this guard keeps the
				// final repaint in bounds.
				if (frameIndex < this.frames.length) {
					int column;
					for (column = 0; column < 3; ++column) {
						// Slot column << 1 holds the image index and the next slot its y value, so
						// column 2 reads indices 4 and 5.
						if (this.frames[frameIndex][column << 1] != -1) {
							// screenWidth is set to 240 in the constructor, so wideXPositions is the
							// set that gets used.
							int x = this.screenWidth < 240 ? this.narrowXPositions[column] : this.wideXPositions[column];
							// Images 3 and 4 are pinned to the left and right columns whatever
							// slot holds them.
							if (this.frames[frameIndex][column << 1] == 3) {
								x = this.screenWidth < 240 ? this.narrowXPositions[0] : this.wideXPositions[0];
							} else if (this.frames[frameIndex][column << 1] == 4) {
								x = this.screenWidth < 240 ? this.narrowXPositions[2] : this.wideXPositions[2];
							}

							int dx;
							// The shift moves columns 1 and 2 one pixel left when logo51 or logo52
							// is drawn with anchor 17 (HCENTER | TOP).
							if (this.frames[frameIndex][column << 1] == 5) {
								int[] shift = new int[] { 0, -1, -1 };
								if (this.frames[frameIndex][(column << 1) + 1] == this.anchors[0]) {
									g.drawImage(this.logo51, x + shift[column], 107, 17);
								} else if (this.frames[frameIndex][(column << 1) + 1] == this.anchors[1]) {
									g.drawImage(this.logoFrames[this.frames[frameIndex][column << 1]], x, 134, 3);
								} else if (this.frames[frameIndex][(column << 1) + 1] == this.anchors[2]) {
									dx = shift[column];
									g.drawImage(this.logo52, x + dx, 106, 17);
								}
							} else {
								// Baseline 134 plus the offset, centred by anchor 3: offsets[6] =
								// 2 gives y 136.
								g.drawImage(this.logoFrames[this.frames[frameIndex][column << 1]], x, (this.frames[frameIndex][(column << 1) + 1] + 100 + 34), 3);
							}
						}
					}
				}
				return;
			}
		default:
			return;
		}
	}

	public final void run() {
		try {
			// Runs once: shows the logo for 2 seconds, then switches to the prompt; logoHold
			// copies askForSound, so with no prompt the polling loop is skipped.
			while (introPending) {
				if (Midlet.canvas != null) {
					Midlet.canvas.repaint();
				}

				introPending = false;
				logoHold = askForSound;
				Thread.sleep(2000L);
				setState(1);
			}

			while (logoHold) {
				if (Midlet.canvas != null) {
					Midlet.canvas.repaint();
				}

				Thread.sleep(200L);
			}

			while (running) {
				// The music choice takes effect once, on the first animation frame; player errors
				// are ignored so the animation still runs.
				if (frameIndex == 0) {
					try {
						if (soundEnabled) {
							if (this.music != null) {
								this.music.start();
							}
						} else {
							this.music.close();
							this.music = null;
						}
					} catch (Exception e) {
					}
				}

				if (Midlet.canvas != null) {
					Midlet.canvas.repaint();
				}

				// Waits this row's delay: 500 ms on the first row, 1000 ms on the last,
				// minFrameMillis otherwise.
				Thread.sleep((long) this.frames[frameIndex][6]);
				++frameIndex;
				long elapsed;
				// Enforces a minimum gap since the previous frame: if only 50 ms passed, it sleeps
				// a further 30 ms.
				if (this.lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - this.lastFrameTime) < (long) minFrameMillis) {
					Thread.sleep((long) minFrameMillis - elapsed);
				}

				this.lastFrameTime = System.currentTimeMillis();
				if (frameIndex >= this.frames.length) {
					running = false;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the background, logo0.png to logo5.png, logo51 and logo52; any failure returns false,
	 * which paint turns into the end of the animation.
	 */
	private boolean loadBackgroundImages() {
		try {
			if (this.background == null) {
				this.background = Image.createImage(basePath + "/bg.png");
			}
			
			if (this.logoFrames == null) {
				this.logoFrames = new Image[NUM_LOGO_IMAGES];
				
				for(int i = 0; i < NUM_LOGO_IMAGES; i++ ){
					this.logoFrames[i] = Image.createImage(basePath + "/logo" + i + ".png");
				}
			}
			
			if (this.logo51 == null) {
				this.logo51 = Image.createImage(basePath + "/logo51.png");
			}
			
			if (this.logo52 == null) {
				this.logo52 = Image.createImage(basePath + "/logo52.png");
			}
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
}
