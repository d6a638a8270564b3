/*
 * Drives one pooled actor, used both for map walkers and for the units of a turn-based battle;
 * positions, velocities and targets are 8.8 fixed point, so xPos >> 8 is the pixel column.
 * setState or applyTableEntry picks a behaviour state and an animation, setAnimation restarts the
 * frames and loads the animation's motion, and paint draws the current frame and then lets
 * advanceFrame step it. On the map, update() moves the hero (type 58) from keys with tile
 * collision, and the follower (type 44) replays the hero's recorded trail; once the hero has
 * walked enough steps, resetRound fills actorPoolA with the battle heroes (57, 56) and enemies (45
 * to 55). In battle, updateTick runs each enemy's own state machine and hands the heroes to
 * updateState, and turns pass through Screens.turnSide and each enemy's reserved flag, with the
 * static leftUnit, rightUnit and slotUnitA to C shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit implements GameTables
{
	/**
	 * Non-negative while the actor is in use: loadEntity refuses to load while it is 0 or more,
	 * and unload sets it back to -1. updateTick passes it to GameCanvas.deactivateActor when an
	 * enemy is removed.
	 */
	int loadToken;
	/**
	 * Script actor index given to loadEntity. It also indexes GameCanvas.actorFlags and, in
	 * computeBounds mode 2, the four GameCanvas.tileAttrs entries starting at slot * 4.
	 */
	int slot;
	private Sprite spriteData;
	/**
	 * Hero on the map (type 58) or in battle (type 57). Types 58 and 44 claim leftUnit and
	 * rightUnit in enterState only while these are null, and resetRound replaces them with the
	 * battle units.
	 */
	static Unit leftUnit;
	static Unit rightUnit;
	/**
	 * The map units that resetRound saves before it replaces leftUnit and rightUnit; initStats
	 * copies their stats into the battle heroes.
	 */
	static Unit prevLeftUnit;
	static Unit prevRightUnit;
	/**
	 * Shared by all units: the latest effect whose finished flag gates the waiting states 23, 29
	 * and 33 and the multi-hit loop of state 25.
	 */
	private static EffectSprite activeEffect;
	/**
	 * One status marker sprite per cooldown slot 0 to 9. A marker is created while its cooldown is
	 * non-zero and reset when the cooldown clears.
	 */
	private EffectSprite markers[] = new EffectSprite[10];
	/**
	 * Enemies in lanes 1, 2 and 3 (actorPoolA slots 6, 7 and 8). Each is set to null when that
	 * enemy is removed, and target selection skips the null lanes.
	 */
	private static Unit slotUnitA;
	private static Unit slotUnitB;
	private static Unit slotUnitC;
	/**
	 * resetRound derives enemy tiers from it (initStats clamps them to 1..40), and it scales the
	 * 0x800 special in applyDamage.
	 */
	public static int playerLevel = 40;
	public static int partnerLevel = 40;
	/**
	 * stats[0] is hit points (applyDamage lowers it, and 0 defeats the unit), stats[1] the points
	 * that skills spend, stats[2] the attack value heroes deal and the defence subtracted from
	 * hero hits, and stats[3] and stats[4] the experience and coins paid out when an enemy falls.
	 */
	public int[] stats;
	/**
	 * Caps for the first five stats. Heals are clipped to maxStats[0], and the special costs 60
	 * percent of maxStats[1].
	 */
	public int[] maxStats;
	/**
	 * Per-hero bonuses read in battle: index 0 becomes stats[2] in copyStats, 1 is subtracted from
	 * damage taken, 7 is the block chance and 8 the critical chance, both as percentages against
	 * randomRange(0, 100).
	 */
	public static int[] playerBonus = new int[9];
	public static int[] partnerBonus = new int[9];
	public static int playerExpNeeded;
	public static int partnerExpNeeded;
	public static int gold;
	public static int skillPoints;
	public static int battleExp;
	public static int battleCoins;
	private int drawDepth;
	/**
	 * Current behaviour state, switched on by update, updateTick and updateState. -1 means none,
	 * and setState keeps the value when given a negative one.
	 */
	int subState = -1;
	/**
	 * Frame of sprites[13] that paint draws at the unit's position; enterState picks it by type.
	 */
	public int nextState = -1;
	/**
	 * When 1, paint draws frame 14 + flashFrame of sprites[28] above the unit.
	 */
	public int flashKind;
	public int flashFrame;
	/**
	 * Table of four-int entries read by applyTableEntry: subState, animation, next default entry
	 * and animFlags; entry i starts at i * 4.
	 */
	private int[] frameTable;
	/**
	 * 16-bit values read from the script record in loadEntity, one for every two bytes of the
	 * record's box byte count.
	 */
	private short[] hitBox;
	private boolean flipY;
	boolean flipX;
	private int defaultFrame;
	/**
	 * Rectangle (left, top, right, bottom) of the unit being tested, filled through computeBounds
	 * by applyContactDamage and moveWithCollision.
	 */
	static short[] bounds = new short[4];
	/**
	 * Static scratch rectangle shared by every unit. frameOverlaps leaves the other unit's frame
	 * box here, and moveWithCollision reads it right after, so nothing may compute a box into it
	 * between the two.
	 */
	private static short[] tmpBounds = new short[4];
	private static short[] scratchBounds = new short[4];
	static Unit[] allUnits = new Unit[4];
	/**
	 * One bit per direction: 1 toward smaller x, 4 toward larger x, 2 toward smaller y and 8
	 * toward larger y, as directionToTarget returns them. facingFromFlags turns it into an
	 * animation offset.
	 */
	int facingFlags;
	/**
	 * Position in 1/256 pixel units; xPos >> 8 is the pixel x.
	 */
	int xPos;
	int yPos;
	/**
	 * Per-tick step in the same fixed point. setAnimation loads it from the sprite's motion table,
	 * and moveWithCollision adds accelX and accelY to it after each move.
	 */
	int velX;
	int velY;
	private int accelX;
	private int accelY;
	/**
	 * Walk target in fixed point for subState 10, set by moveTo and compared against by
	 * directionToTarget.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Position at the start of the last moveWithCollision. The hero's encounter counter advances
	 * only when the current position differs from it.
	 */
	private int lastX;
	private int lastY;
	/**
	 * Bit 1 marks the hero side (its attacks hit others), bit 2 the enemy side (its attacks hit
	 * leftUnit or rightUnit).
	 */
	private int behaviorFlags;
	private int totalTicks;
	public int spawnDelay;
	/**
	 * Sort key for drawing, normally the pixel y. Battle code sets the fixed values 333, 444, 555
	 * and 888 to layer an attacker against its target.
	 */
	int drawOrder;
	int unitType;
	/**
	 * Bit 2 applies table entry defaultFrame once the animation ends, bit 4 holds the last frame
	 * instead of looping, 8 and 0x10 keep the current x or y velocity when the animation changes,
	 * 0x20 zeroes all motion, and 0x40 adds the facing offset to the animation number.
	 */
	private int animFlags;
	/**
	 * Ticks since the last setState or applyTableEntry. Battle states time their hits against it;
	 * most enemy hits land on tick 5.
	 */
	private int stateTimer;
	int animState;
	/**
	 * Ticks the current frame has been shown; advanceFrame moves on when this reaches frameLength.
	 */
	private int frameTick;
	private int frameLength;
	private int frameIndex;
	private int frameNumber;
	/**
	 * Set by advanceFrame each time the last frame has been passed. Only starting a new animation
	 * clears it.
	 */
	private boolean animEnded;
	/**
	 * Entries for applyTableEntry, both leading to subState 1 with flag 0x40. idleTable keeps the
	 * animation (-1); standTable switches to animation 0 plus the facing offset.
	 */
	private static int[] idleTable = new int[] {1, -1, 0, 0x40};
	private static int[] standTable = new int[] {1, 0, 0, 0x40};
	/**
	 * When moveLock equals homeCell, moveWithCollision clamps the hero to the first layer's size
	 * instead of colliding with tiles.
	 */
	public static int homeCell = 1;
	public static int awayCell = 0;
	public static int moveLock;
	/**
	 * Ticks the hero has walked since the last encounter; at 60 or more a random battle starts.
	 */
	private static int encounterSteps = 0;
	private static boolean autoMove = true;
	/**
	 * The hero's trail as four (x, y, facingFlags) triples, oldest first. The follower takes its
	 * position and facing from the first triple, and an x of 0 marks a triple as unused.
	 */
	static int[] rememberedStates = new int[12];
	/**
	 * While set, the follower walks 7 pixels a tick toward the hero and then snaps onto it.
	 */
	static boolean reloadMode = false;
	/**
	 * Enemies still standing. resetRound counts those in pool slots above 4, and each defeated
	 * enemy lowers it.
	 */
	public static int unitsAlive;
	/**
	 * Marks battle participants. reset() removes a selected unit from actorPoolA, and
	 * applyContactDamage tests only selected units.
	 */
	public boolean selected;
	/**
	 * Enemy lane, 1 to 3. It fixes where state 22 walks back to and which enemy gets the turn
	 * next.
	 */
	private int laneIndex;
	/**
	 * The enemy turn token: only an enemy holding it acts in subState 1, and state 25 passes it
	 * on.
	 */
	private boolean reserved;
	private static int globalTick = 0;
	/**
	 * Controls escape in state 31: 0 succeeds on a roll of 30 or less from randomRange(0, 100), 1
	 * always fails, and 2 (set for the tutorial) always succeeds.
	 */
	static int spawnMode = 0;
	/**
	 * Pixel y of the battle hero: 220 with a partner, 165 without. The partner stands at y 120.
	 */
	static int laneY = 0;
	/**
	 * Picks the preset for type 52 in initStats and, together with Screens.stage, which defeats
	 * advance the story.
	 */
	static int variant = 0;
	/**
	 * Entry 0 gives subState 1, animation 0 and flag 2, so the battle heroes return to it whenever
	 * an animation ends.
	 */
	private static int[] battleHeroTable = new int[] {1, 0, 0, 2};
	/**
	 * Skills chosen this turn by the hero (A) and the partner (B). skillBitsA[k] is 2 << k, so
	 * skill 3 is bit 16, and 0x800 marks the special; endTurn clears both masks.
	 */
	static int skillMaskA = 0;
	private static int[] skillBitsA = new int[] {2, 4, 8, 16, 32, 64, 128, 256, 512, 1024};
	static int skillMaskB = 0;
	private static int[] skillBitsB = new int[] {2, 4, 8, 16, 32, 64, 128, 256, 512, 1024};
	/**
	 * subStates of both heroes, saved when an escape starts and restored by state 31 when it
	 * fails. A saved 1 becomes 25, so the failed attempt uses up the turn.
	 */
	private static int savedStateA = 0;
	private static int savedStateB = 0;
	/**
	 * Marker frame for each cooldown slot, 0 to 9.
	 */
	private static int[] markerFrameSets = new int[] {8, 4, 0, 2, 3, 11, 1, 9, 7, 6};
	/**
	 * Set when the stage-34 boss battle gives the middle enemy presetC; setPortrait then shows 275
	 * for type 45.
	 */
	static boolean unitsLocked = false;
	/**
	 * Single entry: subState 1, animation 0, no flags. applyTableEntry(0) returns an enemy to idle
	 * after a hit.
	 */
	private static int[] enemyTable = new int[] {1, 0, 0, 0};
	/**
	 * Pairs of (type, row count) indexing animValues; each type's rows follow those of every type
	 * listed before it.
	 */
	private static int[] animLookup = new int[] {30, 1, 32, 1, 33, 1, 34, 1, 35, 1, 36, 1, 37, 1, 38, 1, 44, 1, 58, 1, 45, 1, 46, 1, 47, 1, 48, 1, 49, 1, 50, 1, 51, 1, 52, 1, 53, 1, 54, 1, 55, 1, 56, 1, 57, 1};
	/**
	 * Six animation numbers per row, read through tableValue. Callers pass column 2 with attack
	 * state 5, column 3 with hit state 17, column 4 with the defeat states 7 and 8, and column 5
	 * with cast state 13.
	 */
	private static int[] animValues = new int[] {
		0, 5, 6, -1, -1, -1,
		0, 5, -1, -1, -1, -1,
		0, 1, -1, -1, -1, -1,
		0, 5, -1, -1, -1, -1,
		0, 5, -1, -1, -1, -1,
		0, 5, -1, -1, -1, -1,
		0, 5, -1, -1, -1, -1,
		0, 5, -1, -1, -1, -1,

		2, 3, -1, -1, 6, -1,
		2, 3, -1, -1, 10, -1,

		0, -1, 1, 3, -1, 2,
		0, -1, 1, 3, -1, 2,
		0, -1, 1, 3, -1, 2,
		0, -1, 1, 2, -1, 3,
		0, -1, 1, 3, -1, 2,
		0, -1, 1, 2, -1, 3,
		0, -1, 1, 3, -1, 2,
		0, -1, 1, 3, -1, 2,
		0, -1, 1, 3, -1, 2,
		0, -1, 1, 3, -1, 2,
		0, -1, 1, 3, -1, 2,

		0, 1, 2, 5, 6, 3,
		0, 1, 2, 6, 7, 5
	};
	/**
	 * Enemy draw order saved while the enemy is raised to 888 for its attack; state 22 restores
	 * it.
	 */
	private static int savedDrawOrder = 0;
	/**
	 * Which hero the acting enemy targets: 0 for leftUnit, 1 for rightUnit.
	 */
	private static int loserSide;
	/**
	 * Ability chosen for the enemy's current action, as abilityMasks[0] (2) or abilityMasks[1]
	 * (4); state 25 clears it.
	 */
	private int abilityBits = 0;
	private static int[] abilityMasks = new int[] {2, 4, 8};
	/**
	 * Bit 1 is guard (damage taken divided by 5), bit 2 a pending critical hit from this attacker,
	 * and bit 4 a pending block that cancels the next enemy hit.
	 */
	private int effectBits = 0;
	/**
	 * Status counters. Slots 0 to 9 are turn-based statuses with markers; slot 10 counts the hits
	 * left in a multi-hit attack and is skipped by the marker and countdown loops.
	 */
	int[] cooldowns = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Cooldown slots that random status effects may set.
	 */
	static final int[] randomSlots = new int[] {0, 1, 5, 6, 7};
	private int idleTicks;
	/**
	 * Flips between 1 and -1 on every hit, so successive damage numbers appear at two heights.
	 */
	private int facingSign = 1;
	/**
	 * Scratch values for moveWithCollision, shared by all units.
	 */
	private static int prevX;
	private static int prevY;
	private static int halfW;
	private static int halfH;
	/**
	 * Set by moveWithCollision: 4 when blocked moving toward larger x, 8 toward smaller x, 16
	 * toward larger y, 32 toward smaller y.
	 */
	public int collisionFlags;
	/**
	 * Hitbox for tile and actor collision: 16 by 12 pixels centred on the position, or an empty
	 * box for the follower.
	 */
	private static short[] hitBounds = new short[4];
	private static short[] movedBounds = new short[4];
	/**
	 * Fixed-point correction from the last actor overlap, added after the tile move.
	 */
	private static int[] pushOffset = new int[2];
	/**
	 * Key-frame set of the current sequence used by followPath; reset() sets it to -1.
	 */
	int pathFrame = -1;
	int pathIndex = 0;
	int pathFlags;
	/**
	 * Current path: 9 bytes per key, holding the sequence frame (bytes 0 and 1), animation (2), x
	 * (4 and 5), y (6 and 7) and flags (8).
	 */
	private static byte[] pathData;

	/**
	 * Finishes setting up a unit once its type and position are set: it installs the type's image
	 * or drawable, seeds drawOrder from the pixel y, runs type-specific setup, and chooses the
	 * indicator frame nextState.
	 */
	public final void enterState()
	{
		// An image takes precedence; the drawable set is used only when the type has no image.
		if(GameCanvas.images[unitType] != null)
		{
			spriteData.image = GameCanvas.images[unitType];
		} else
		{
			if(GameCanvas.drawables[unitType] != null)
				spriteData.frames = GameCanvas.drawables[unitType];
		}
		drawOrder = yPos >> 8;
		switch(unitType)
		{
		// The map follower. It becomes rightUnit only if no follower is registered yet; otherwise
		// it keeps subState -1, which its update switch ignores.
		case 44:
			stats = new int[12];
			maxStats = new int[5];
			stats[0] = 2000;
			stats[1] = 2000;
			stats[2] = 150;
			stats[2] = 100;
			moveLock = 0;
			partnerExpNeeded = 1000;
			// maxStats starts as a copy of the first five stats.
			System.arraycopy(stats, 0, maxStats, 0, 5);
			subState = -1;
			if(rightUnit == null)
			{
				frameTable = idleTable;
				rightUnit = this;
				subState = 1;
				Screens.loadPartnerStats();
				Screens.resetBattleUi();
			}
			break;

		// Battle enemies: enemy side (bit 2), idle through enemyTable, all statuses cleared.
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
			frameTable = enemyTable;
			subState = 1;
			behaviorFlags |= 2;
			clearCooldowns();
			break;

		// Battle partner. It keeps subState -1 until its turn, and updateTick defeats it from that
		// state once stats[0] is 0.
		case 56:
			stats = new int[5];
			maxStats = new int[5];
			behaviorFlags |= 1;
			frameTable = battleHeroTable;
			clearCooldowns();
			break;

		// Battle hero; it starts idle in subState 1.
		case 57:
			stats = new int[5];
			maxStats = new int[5];
			behaviorFlags |= 1;
			frameTable = battleHeroTable;
			subState = 1;
			clearCooldowns();
			break;

		// Map hero. It clears the bonus array before Screens.loadPlayerStats runs and becomes
		// leftUnit only if none is registered.
		case 58:
			stats = new int[12];
			maxStats = new int[5];
			stats[0] = 2000;
			stats[1] = 2000;
			stats[2] = 150;
			stats[2] = 100;
			moveLock = 0;
			playerExpNeeded = 1000;
			for(int i = 0; i < 9; i++)
				playerBonus[i] = 0;
			System.arraycopy(stats, 0, maxStats, 0, 5);
			subState = -1;
			if(leftUnit == null)
			{
				frameTable = idleTable;
				leftUnit = this;
				// Outside animation 11, applyTableEntry(0) also takes animFlags and defaultFrame
				// from idleTable; both paths end in subState 1.
				if(animState != 11)
					leftUnit.applyTableEntry(0);
				else
					leftUnit.subState = 1;
			}
			// face the direction the map was entered from
			switch(TileMover.moveMask)
			{
			case 0:
			case 8:
				setState(1, 2, 0, 0);
				break;
			case 1:
				flipX = false;
				setState(1, 0, 0, 0);
				break;
			case 2:
				setState(1, 1, 0, 0);
				break;
			case 4:
				flipX = true;
				setState(1, 0, 0, 0);
				break;
			default:
				break;
			}
			Screens.loadPlayerStats();
			// Entering stage 0 from stage 48 advances the story and clears gold.
			if(Screens.stage == 0 && Screens.previousStage == 48)
			{
				Screens.advanceStory();
				gold = 0;
			}
			break;

		default:
			break;
		}
		// Indicator frame: 0 for type 3, 1 or 2 for type 10 depending on its animation, 3 for the
		// listed map and battle types, and -1 for all other types.
		switch(unitType)
		{
		case 3:
			nextState = 0;
			return;

		case 10:
			if(animState != 0 && animState != 1 && animState != 2)
			{
				nextState = 2;
				return;
			}
			nextState = 1;
			return;

		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 41:
		case 42:
		case 43:
		case 44:
		case 58:
		case 59:
			// The follower shows frame 3 only once the partner has joined; otherwise nextState
			// keeps its earlier value.
			if(unitType == 44)
			{
				if(Screens.partnerJoined)
					nextState = 3;
				return;
			}
			nextState = 3;
			return;

		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
			// The battle partner likewise shows frame 3 only with a partner; without one it falls
			// through to -1.
			if(unitType == 56)
			{
				if(Screens.partnerJoined)
				{
					nextState = 3;
					return;
				}
				break;
			}
			nextState = 3;
			return;

		default:
			break;
		}
		nextState = -1;
	}

	/**
	 * Releases the actor by dropping its sprite and marking loadToken free. Returns false when it
	 * was already free.
	 */
	final boolean unload()
	{
		if(spriteData != null)
			spriteData = null;
		if(loadToken < 0)
			return false;
		loadToken = -1;
		return true;
	}

	/**
	 * Takes a free actor from GameCanvas.activateActor and sets its type, position and sprite
	 * before enterState, which needs them. Returns null when no actor is free.
	 */
	static Unit spawn(int type, int anim, int x, int y, boolean flag)
	{
		Unit unit;
		if((unit = GameCanvas.activateActor(-1, true)) != null)
		{
			unit.xPos = x;
			unit.yPos = y;
			unit.unitType = type;
			try
			{
				// A failed lookup is swallowed, and spriteData keeps whatever the actor held.
				unit.spriteData = GameCanvas.sprites[type];
			}
			catch(Exception exception)
			{
			}
			unit.flipX = false;
			// -1 skips setting an initial animation.
			if(anim != -1)
				unit.setAnimation(anim, true);
			unit.enterState();
		}
		return unit;
	}

	/**
	 * Advances the animation by one tick and returns the frame to draw. Example: with frameLength
	 * 3 the same frame comes back on the first two calls after a change, and the next frame on the
	 * third.
	 */
	private int advanceFrame()
	{
		// A negative frameTick never increases, which freezes the current frame.
		if(frameTick >= 0)
			frameTick++;
		if(frameTick < frameLength)
			return frameIndex;
		frameNumber++;
		// The low byte of tags[animState] is the animation's frame count.
		if(frameNumber >= (spriteData.tags[animState] & 0xff))
		{
			// Bit 4 holds the last frame; otherwise the animation wraps to frame 0. animEnded is
			// set in both cases.
			if((animFlags & 4) == 0)
				frameNumber = 0;
			else
				frameNumber--;
			animEnded = true;
		}
		frameTick = 0;
		loadFrame();
		return frameIndex;
	}

	/**
	 * Sets the horizontal flip. Turning it on also mirrors the current x velocity and
	 * acceleration; turning it off leaves them as they are.
	 */
	private void setFlipX(boolean flip)
	{
		flipX = flip;
		if(flipX)
		{
			velX = -velX;
			accelX = -accelX;
		}
	}

	/**
	 * Starts animation anim when it differs from the current one or force is set, then reloads
	 * motion from the sprite unless flag 0x20 zeroes it. A negative new anim returns before motion
	 * is touched.
	 */
	private void setAnimation(int anim, boolean force)
	{
		if(animState != anim || force)
		{
			if(anim < 0)
				return;
			animEnded = false;
			animState = anim;
			frameNumber = 0;
			frameTick = 0;
			loadFrame();
		}
		if((animFlags & 0x20) == 0)
		{
			byte motion = 0;
			try
			{
				// Each motion id indexes four values in entries: vx, vy, ax, ay. A missing id
				// falls back to motion 0.
				motion = spriteData.chunkFlags[animState];
			}
			catch(Exception exception)
			{
			}
			// Without flag 8 the x velocity and acceleration come from the motion entry, mirrored
			// when flipped; with it only accelX is cleared and velX carries over.
			if((animFlags & 8) == 0)
			{
				velX = 0;
				accelX = 0;
				velX = spriteData.entries[motion << 2];
				if(flipX)
					velX = -velX;
				accelX = spriteData.entries[(motion << 2) + 2];
				if(flipX)
					accelX = -accelX;
			} else
			{
				accelX = 0;
			}
			// The y axis follows the same rule with flag 0x10 but is not mirrored.
			if((animFlags & 0x10) == 0)
			{
				velY = 0;
				accelY = 0;
				velY = spriteData.entries[(motion << 2) + 1];
				accelY = spriteData.entries[(motion << 2) + 3];
				return;
			}
			accelY = 0;
			return;
		}
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
	}

	/**
	 * chunks stores pairs of frame index and duration per frame. Indices are read as signed
	 * bytes, so a negative value is mapped back into 128..255.
	 */
	private void loadFrame()
	{
		// Frame index for frameNumber; if the array is too short the previous index stays.
		try
		{
			frameIndex = spriteData.chunks[animState][frameNumber << 1];
		}
		catch(Exception exception)
		{
		}
		if(frameIndex < 0)
			frameIndex += 256;
		// Duration of this frame in ticks, counted down by advanceFrame.
		try
		{
			frameLength = spriteData.chunks[animState][(frameNumber << 1) + 1];
		}
		catch(Exception exception)
		{
		}
	}

	/**
	 * Switches the behaviour state. A negative subState and -1 for the other arguments keep the
	 * current values, and stateTimer always restarts. The 0x40 test reads the animFlags argument,
	 * not the stored flags.
	 */
	public final void setState(int subState, int anim, int defaultFrame, int animFlags)
	{
		if(subState >= 0)
			this.subState = subState;
		if(animFlags != -1)
			this.animFlags = animFlags;
		if(anim >= 0)
		{
			if((animFlags & 0x40) != 0)
				anim += facingFromFlags();
			// Not forced, so the same animation keeps playing, but its motion is still reloaded;
			// callers that want a particular velocity sign set it after setState.
			setAnimation(anim, false);
		}
		if(defaultFrame != -1)
			this.defaultFrame = defaultFrame;
		stateTimer = 0;
	}

	/**
	 * Applies entry i of frameTable, or defaultFrame when i is -1: subState and flags, a forced
	 * restart of the entry's animation when that is not negative, and the entry's successor as the
	 * new defaultFrame.
	 */
	private void applyTableEntry(int i)
	{
		if(i == -1)
			i = defaultFrame;
		subState = frameTable[i << 2];
		animFlags = frameTable[(i << 2) + 3];
		if(frameTable[(i << 2) + 1] >= 0)
		{
			if(i == 0)
			{
				if((animFlags & 0x40) != 0)
					setAnimation(frameTable[(i << 2) + 1] + facingFromFlags(), true);
				else
					setAnimation(frameTable[(i << 2) + 1], true);
			} else
			if((animFlags & 0x40) != 0)
				setAnimation(frameTable[(i << 2) + 1] + facingFromFlags(), true);
			else
				setAnimation(frameTable[(i << 2) + 1], true);
		}
		defaultFrame = frameTable[(i << 2) + 2];
		stateTimer = 0;
	}

	/**
	 * Animation offset for the facing: 1 for bit 2, 2 for bit 8, else 0, where bit 4 also flips
	 * the sprite and any other value unflips it. Example: standTable with facing 8 plays animation
	 * 2.
	 */
	private int facingFromFlags()
	{
		if((facingFlags & 2) != 0)
			return 1;
		if((facingFlags & 8) != 0)
			return 2;
		if((facingFlags & 4) != 0)
		{
			flipX = true;
			return 0;
		} else
		{
			flipX = false;
			return 0;
		}
	}

	/**
	 * Clears behaviour, animation and battle state so a pooled actor can be reused; slot, type,
	 * position and loadToken are kept. Always returns false.
	 */
	final boolean reset()
	{
		// A battle participant is also removed from every actorPoolA slot holding it.
		if(selected)
		{
			for(int i = 0; i < GameCanvas.actorPoolA.length; i++)
				if(GameCanvas.actorPoolA[i] == this)
					GameCanvas.actorPoolA[i] = null;
		}
		pathFrame = -1;
		pathFlags = 0;
		subState = -1;
		nextState = -1;
		frameTable = null;
		behaviorFlags = 0;
		animFlags = 0;
		animEnded = false;
		idleTicks = 0;
		stats = null;
		maxStats = null;
		selected = false;
		stateTimer = 0;
		spawnDelay = 0;
		flashKind = 0;
		flashFrame = 0;
		drawDepth = 0;
		drawOrder = 0;
		spriteData = null;
		return false;
	}

	/**
	 * Builds the actor from the script record at actorOffsets[actorIndex]. After a 2-byte header the
	 * record holds: type, anim, 4 flag bytes (bit 0 flipX, bit 1 flipY), draw order, hitbox byte
	 * count, x, y, 8 skipped bytes, then 16-bit hitbox values. Fails if the unit is already in
	 * use.
	 */
	final boolean loadEntity(int token, int actorIndex)
	{
		// An actor in use is not overwritten.
		if(loadToken >= 0)
			return false;
		slot = actorIndex;
		// reset() runs after slot is stored and does not touch slot.
		reset();
		// A negative index leaves a blank actor with the values reset() gave it.
		if(actorIndex >= 0)
		{
			byte[] data = GameCanvas.actorData;
			int pos = GameCanvas.actorOffsets[actorIndex];
			pos += 2;
			unitType = data[pos++];
			spriteData = GameCanvas.sprites[unitType];
			animState = data[pos++];
			int flags = GameCanvas.readBigEndian(data, pos, 4);
			pos += 4;
			flipX = (flags & 1) != 0;
			flipY = (flags & 2) != 0;
			drawOrder = data[pos++];
			// The record gives a byte count; halving it gives the number of 16-bit values.
			int boxCount = data[pos++] >> 1;
			hitBox = new short[boxCount];
			// Pixel coordinates become fixed point.
			xPos = GameCanvas.readBigEndian(data, pos, 2) << 8;
			pos += 2;
			yPos = GameCanvas.readBigEndian(data, pos, 2) << 8;
			pos += 2;
			pos += 8;
			if(boxCount > 0)
			{
				for(int j = 0; j < boxCount; j++)
				{
					hitBox[j] = (short)GameCanvas.readBigEndian(data, pos, 2);
					pos += 2;
				}
			}
			// Forced, so the stored animation restarts from frame 0 and loads its motion.
			setAnimation(animState, true);
		}
		// Only a successful load claims the token.
		loadToken = token;
		return true;
	}

	/**
	 * Fills bounds with a rectangle in world pixels and returns it: mode 0 gives the frame's first
	 * box and mode 1 its second (offsets at frameIndex * 8 and 4 past that), mode 2 the slot's
	 * four tileAttrs values. Modes 0 and 1 return null without a sprite.
	 */
	private short[] computeBounds(int mode, short[] bounds)
	{
		int frameBase = frameIndex << 3;
		if(mode != 2)
		{
			if(spriteData == null)
				return null;
			System.arraycopy(spriteData.offsets, frameBase + (mode == 0 ? 0 : 4), bounds, 0, 4);
			// Mirroring swaps and negates the edges: an x range of -5..3 becomes -3..5.
			if(flipX)
			{
				short temp = bounds[0];
				bounds[0] = (short) -bounds[2];
				bounds[2] = (short) -temp;
			}
			if(flipY)
			{
				short temp = bounds[1];
				bounds[1] = (short) -bounds[3];
				bounds[3] = (short) -temp;
			}
			// Sprite boxes are relative to the unit and are moved to its pixel position; tile
			// boxes are used as stored.
			GameCanvas.offsetRect(bounds, xPos >> 8, yPos >> 8);
		} else
		{
			System.arraycopy(GameCanvas.tileAttrs, slot << 2, bounds, 0, 4);
		}
		return bounds;
	}

	/**
	 * Tests this unit's frame box (mode 0) against targetBounds with strict edges, so boxes that
	 * only touch do not overlap, and boxes with zero width and height never do. This unit's box is
	 * left in tmpBounds for the caller.
	 */
	private boolean frameOverlaps(short[] targetBounds)
	{
		if(targetBounds[0] == targetBounds[2] && targetBounds[1] == targetBounds[3])
			return false;
		computeBounds(0, tmpBounds);
		if(tmpBounds[0] == tmpBounds[2] && tmpBounds[1] == tmpBounds[3])
			return false;
		return tmpBounds[0] < targetBounds[2] &&
			tmpBounds[1] < targetBounds[3] &&
			tmpBounds[2] > targetBounds[0] &&
			tmpBounds[3] > targetBounds[1];
	}

	/**
	 * The same test with a fixed 16 by 12 box around the position instead of the frame box.
	 * Example: a unit at pixel (100, 50) uses 92, 44, 108, 56.
	 */
	public final boolean overlapsBounds(short[] targetBounds)
	{
		if(targetBounds[0] == targetBounds[2] && targetBounds[1] == targetBounds[3])
			return false;
		tmpBounds[0] = (short)((xPos >> 8) - 8);
		tmpBounds[1] = (short)((yPos >> 8) - 6);
		tmpBounds[2] = (short)((xPos >> 8) + 8);
		tmpBounds[3] = (short)((yPos >> 8) + 6);
		if(tmpBounds[0] == tmpBounds[2] && tmpBounds[1] == tmpBounds[3])
			return false;
		if(tmpBounds[0] < targetBounds[2] &&
			tmpBounds[1] < targetBounds[3] &&
			tmpBounds[2] > targetBounds[0] &&
			tmpBounds[3] > targetBounds[1])
			return true;
		return false;
	}

	/**
	 * Draws the indicator, the optional flash and the current frame, then advances the animation,
	 * so animation time runs at the paint rate.
	 */
	public final void paint(Graphics g)
	{
		// The indicator is skipped for the hero in animation 11, for type 48 in animation 4, and
		// for frame 1 except on type 10.
		if(nextState != -1 && (unitType != 58 || animState != 11) && (unitType != 48 || animState != 4) && (nextState != 1 || unitType == 10))
			GameCanvas.sprites[13].drawFrame(0, nextState, (xPos >> 8) - GameCanvas.cameraX, (yPos >> 8) - GameCanvas.cameraY, false, false);
		if(unitType == nextState)
			return;
		if(flashKind == 1)
			GameCanvas.sprites[28].drawFrame(0, 14 + flashFrame, (xPos >> 8) - GameCanvas.cameraX - 7, (yPos >> 8) - GameCanvas.cameraY - 65, false, false);
		// Resets the clip to the full 240 by 320 area before the sprite is drawn.
		g.setClip(0, 0, 240, 320);
		if(unitType != 58 && unitType != 57)
		{
			if(unitType == 57)
			{
				spriteData.drawFrameOn(0, frameIndex, (xPos >> 8) - GameCanvas.cameraX, (yPos >> 8) - GameCanvas.cameraY, flipX, flipY, g);
				advanceFrame();
				return;
			}
			// An unjoined follower is not drawn but still advances its frames.
			if(unitType == 44 && !Screens.partnerJoined)
			{
				advanceFrame();
				return;
			}
		}
		spriteData.drawFrameOn(-1, frameIndex, (xPos >> 8) - GameCanvas.cameraX, (yPos >> 8) - GameCanvas.cameraY, flipX, flipY, g);
		advanceFrame();
	}

	/**
	 * Mode 0 walks to the pixel target in subState 10, mode 1 places the unit at once. Any other
	 * value only changes the animation.
	 */
	public final void moveTo(int x, int y, int anim, int mode)
	{
		// The animation is forced to restart in every mode.
		setAnimation(anim, true);
		if(x == 0 || y == 0)
		{
			targetX = x;
			targetY = y;
		}
		// Mode 0 stores the target in fixed point and walks there in subState 10.
		if(mode == 0)
		{
			targetX = x << 8;
			targetY = y << 8;
			setState(10, -1, -1, -1);
		}
		// Mode 1 places the unit directly without changing its state.
		if(mode == 1)
		{
			xPos = x << 8;
			yPos = y << 8;
		}
	}

	/**
	 * Facing bit toward targetX and targetY along the axis with the larger distance, with a tie
	 * going to the vertical axis. Horizontal results also set flipX, true when the target lies at
	 * smaller x. Example: a target 30 pixels left and 10 up returns 1.
	 */
	private int directionToTarget()
	{
		int i = 0;
		if(Math.abs(xPos - targetX) > Math.abs(yPos - targetY))
		{
			if(xPos >= targetX)
			{
				i = 1;
				flipX = true;
			} else
			if(xPos < targetX)
			{
				i = 4;
				flipX = false;
			}
		} else
		if(yPos >= targetY)
			i = 2;
		else
		if(yPos < targetY)
			i = 8;
		return i;
	}

	/**
	 * Map tick: type 44 follows the hero, type 58 handles input, scripted walking and movement,
	 * and every type then refreshes drawOrder and its timers.
	 */
	public final void update()
	{
		switch(unitType)
		{
		case 44:
			// Catch-up moves along at most one axis per tick, 7 pixels (1792 fixed) at a time, x
			// before y.
			if(reloadMode && !GameCanvas.cutscene)
			{
				// catch up with the hero before following the trail again
				if((leftUnit.xPos >> 8) - (rightUnit.xPos >> 8) > 7)
				{
					rightUnit.setFlipX(true);
					rightUnit.setState(0, 3, 0, 0);
					rightUnit.xPos += 1792;
					break;
				}
				if((rightUnit.xPos >> 8) - (leftUnit.xPos >> 8) > 7)
				{
					rightUnit.setFlipX(false);
					rightUnit.setState(0, 3, 0, 0);
					rightUnit.xPos -= 1792;
					break;
				}
				if((leftUnit.yPos >> 8) - (rightUnit.yPos >> 8) > 7)
				{
					rightUnit.setState(0, 5, 0, 0);
					rightUnit.yPos += 1792;
					break;
				}
				if((rightUnit.yPos >> 8) - (leftUnit.yPos >> 8) > 7)
				{
					rightUnit.setState(0, 4, 0, 0);
					rightUnit.yPos -= 1792;
					break;
				}
				// Within 7 pixels on both axes the follower copies the hero's facing and position
				// and the trail is cleared, so recording restarts from the hero's spot.
				rightUnit.facingFlags = leftUnit.facingFlags;
				switch(rightUnit.facingFlags)
				{
				case 1:
					rightUnit.setFlipX(false);
					rightUnit.setState(0, 3, 0, 0);
					break;
				case 2:
					rightUnit.setState(0, 4, 0, 0);
					break;
				case 4:
					rightUnit.setFlipX(true);
					rightUnit.setState(0, 3, 0, 0);
					break;
				case 8:
					rightUnit.setState(0, 5, 0, 0);
					break;
				default:
					break;
				}
				rightUnit.xPos = leftUnit.xPos;
				rightUnit.yPos = leftUnit.yPos;
				for(int i = 0; i < rememberedStates.length; i++)
					rememberedStates[i] = 0;
				reloadMode = false;
				break;
			}
			// Normal following runs only outside cutscenes and once the partner has joined.
			if(!GameCanvas.cutscene && Screens.partnerJoined)
			{
				switch(subState)
				{
				// Walking: the follower is placed at the oldest trail entry and plays the walk
				// animation for its facing (3 sideways, 4 for bit 2, 5 for bit 8).
				case 0:
					xPos = rememberedStates[0];
					yPos = rememberedStates[1];
					facingFlags = rememberedStates[2];
					switch(facingFlags)
					{
					case 1:
						setFlipX(false);
						setState(0, 3, 0, 0);
						break;
					case 2:
						setFlipX(false);
						setState(0, 4, 0, 0);
						break;
					case 4:
						setFlipX(true);
						setState(0, 3, 0, 0);
						break;
					case 8:
						setFlipX(false);
						setState(0, 5, 0, 0);
						break;
					default:
						break;
					}
					// Once the hero has stopped, the follower switches to the standing animations
					// 0, 1 and 2 in subState 1.
					if(leftUnit.subState != 0)
					{
						switch(facingFlags)
						{
						case 1:
							setFlipX(false);
							setState(1, 0, 0, 0);
							break;
						case 2:
							setState(1, 1, 0, 0);
							break;
						case 4:
							setFlipX(true);
							setState(1, 0, 0, 0);
							break;
						case 8:
							setState(1, 2, 0, 0);
							break;
						default:
							break;
						}
					}
					break;
				// A standing follower starts walking as soon as the hero walks, using the facing
				// of the oldest trail entry.
				case 1:
					if(leftUnit.subState == 0)
					{
						switch(rememberedStates[2])
						{
						case 1:
							setFlipX(false);
							setState(0, 3, 0, 0);
							break;
						case 2:
							setState(0, 4, 0, 0);
							break;
						case 4:
							setFlipX(true);
							setState(0, 3, 0, 0);
							break;
						case 8:
							setState(0, 5, 0, 0);
							break;
						default:
							break;
						}
					}
					break;
				default:
					break;
				}
			}
			break;

		case 58:
			switch(subState)
			{
			case 0:
			{
				// Walking: a newly held direction turns the hero. Releasing all four directions
				// (mask 15) returns to standTable entry 0, i.e. subState 1.
				globalTick++;
				// setState reloads the motion after a turn, so the x velocity sign is set after
				// it.
				if(GameCanvas.isHeld(4) && facingFlags != 1)
				{
					facingFlags = 1;
					setFlipX(false);
					setState(0, 3, 0, 0);
					velX = -Math.abs(velX);
				} else
				if(GameCanvas.isHeld(8) && facingFlags != 4)
				{
					facingFlags = 4;
					setFlipX(true);
					setState(0, 3, 0, 0);
					velX = Math.abs(velX);
				} else
				if(GameCanvas.isHeld(1) && facingFlags != 2)
				{
					facingFlags = 2;
					setState(0, 4, 0, 0);
				} else
				if(GameCanvas.isHeld(2) && facingFlags != 8)
				{
					facingFlags = 8;
					setState(0, 5, 0, 0);
				} else
				if(!GameCanvas.isHeld(15))
				{
					// With no direction held, the hero returns to standing.
					frameTable = standTable;
					applyTableEntry(0);
				}
				// record the hero's trail for the follower; shift it once it is full
				int i = 0;
				// Example: on the fifth walking tick with all four triples in use, triples 2 to 4
				// move down one place and the new position goes last.
				while(true)
				{
					if(i >= rememberedStates.length)
					{
						for(int j = 0; j < rememberedStates.length - 3; j++)
							rememberedStates[j] = rememberedStates[j + 3];
						rememberedStates[rememberedStates.length - 3] = leftUnit.xPos;
						rememberedStates[rememberedStates.length - 2] = leftUnit.yPos;
						rememberedStates[rememberedStates.length - 1] = leftUnit.facingFlags;
						break;
					}
					if(rememberedStates[i] != 0)
					{
						i += 3;
						continue;
					}
					rememberedStates[i] = leftUnit.xPos;
					try
					{
						rememberedStates[i + 1] = leftUnit.yPos;
					}
					catch(Exception exception)
					{
					}
					rememberedStates[i + 2] = leftUnit.facingFlags;
					break;
				}
				// Encounter steps count only while the hero actually moved.
				if(lastX == xPos && lastY == yPos)
					break;
				// With encounters enabled (sharedValues[3]) and no cutscene, reaching 60 moving
				// steps starts a battle; with encounters disabled or in a cutscene the count is
				// reset on each step, so it stays at 1. After a battle starts the count restarts
				// at 1.
				if(encounterSteps >= 60 && LevelRecord.sharedValues[3] != 0 && !GameCanvas.cutscene && autoMove)
				{
					resetRound(null);
					encounterSteps = 0;
				} else
				if(LevelRecord.sharedValues[3] == 0 || GameCanvas.cutscene)
				{
					encounterSteps = 0;
				}
				encounterSteps++;
				break;
			}

			// Standing: a newly pressed direction starts walking unless a cutscene runs, and key
			// mask 1048576 enters subState 28 without changing the animation.
			case 1:
				if(!Screens.menuOpen && !Screens.dialogOpen)
				{
					// Standing with no menu open clears a pending script load flag.
					if(ScriptRunner.pendingLoad)
						ScriptRunner.pendingLoad = false;
					if(GameCanvas.isPressed(4) && !GameCanvas.cutscene)
					{
						facingFlags = 1;
						setFlipX(false);
						setState(0, 3, 0, 0);
						velX = -Math.abs(velX);
						break;
					}
					if(GameCanvas.isPressed(8) && !GameCanvas.cutscene)
					{
						facingFlags = 4;
						setFlipX(true);
						setState(0, 3, 0, 0);
						velX = Math.abs(velX);
						break;
					}
					if(GameCanvas.isPressed(1) && !GameCanvas.cutscene)
					{
						facingFlags = 2;
						setState(0, 4, 0, 0);
						break;
					}
					if(GameCanvas.isPressed(2) && !GameCanvas.cutscene)
					{
						facingFlags = 8;
						setState(0, 5, 0, 0);
						break;
					}
					if(GameCanvas.isPressed(1048576) && !GameCanvas.cutscene)
						setState(28, -1, -1, -1);
					break;
				}
				// Reached only with a menu or dialog open; this return skips the default-entry
				// check and moveWithCollision.
				updateDrawOrder();
				stateTimer++;
				idleTicks++;
				return;

			// Scripted walk from moveTo: 2 pixels a tick (512) along one axis at a time, arriving
			// when within 5 pixels (1280) on both axes.
			case 10:
				velX = 512;
				velY = 512;
				if(Math.abs(xPos - targetX) < 1280 && Math.abs(yPos - targetY) < 1280)
				{
					// The hero returns to its default entry and stops; any other unit moves to
					// subState 99.
					if(this == leftUnit)
					{
						applyTableEntry(0);
						velX = 0;
						velY = 0;
						break;
					}
					setState(99, -1, -1, -1);
					break;
				}
				// When one axis is within a single step, it snaps to the target and the unit turns
				// toward the other axis, playing column 1 of its animation row with the facing
				// offset.
				if(Math.abs(xPos - targetX) < velX)
				{
					xPos = targetX;
					facingFlags = directionToTarget();
					setState(-1, tableValue(unitType, 0, 1), -1, 64);
					if(velY == 0)
						velY = 256;
				} else
				if(Math.abs(yPos - targetY) < velY)
				{
					yPos = targetY;
					facingFlags = directionToTarget();
					setState(-1, tableValue(unitType, 0, 1), -1, 64);
					if(velX == 0)
						velX = 512;
				}
				// Velocity then points along the facing axis only.
				facingFlags = directionToTarget();
				if((facingFlags & 1) != 0)
				{
					velX = -Math.abs(velX);
					velY = 0;
					break;
				}
				if((facingFlags & 4) != 0)
				{
					velX = Math.abs(velX);
					velY = 0;
					break;
				}
				if((facingFlags & 2) != 0)
				{
					velY = -Math.abs(velY);
					velX = 0;
					break;
				}
				if((facingFlags & 8) != 0)
				{
					velY = Math.abs(velY);
					velX = 0;
				}
				break;

			// One-shot animation, then standing.
			case 11:
				if(animEnded)
					setState(1, -1, -1, -1);
				break;

			// Presses change facing and flip without changing the animation or state.
			case 20:
				if(GameCanvas.isPressed(4) && !GameCanvas.cutscene)
				{
					facingFlags = 1;
					flipX = true;
					velX = -Math.abs(velX);
					break;
				}
				if(GameCanvas.isPressed(8) && !GameCanvas.cutscene)
				{
					facingFlags = 4;
					flipX = false;
					velX = Math.abs(velX);
					break;
				}
				if(GameCanvas.isPressed(1) && !GameCanvas.cutscene)
				{
					facingFlags = 2;
					flipX = false;
					break;
				}
				if(GameCanvas.isPressed(2) && !GameCanvas.cutscene)
				{
					facingFlags = 8;
					flipX = false;
					break;
				}
				// Exit is allowed only where getTileAtPosition reports -1.
				if(GameCanvas.isPressed(16) && !GameCanvas.cutscene)
				{
					// Leaving returns to standing and releases moveLock.
					if(GameCanvas.getTileAtPosition(xPos, yPos) == -1)
					{
						setState(1, 0, 0, 64);
						moveLock = 0;
					}
				}
				break;

			// Releasing all directions clears the flip.
			case 21:
				if(!GameCanvas.isHeld(15) && !GameCanvas.cutscene)
					flipX = false;
				break;

			// Until the animation ends, a direction press cancels it into walking.
			case 28:
				if(animEnded)
				{
					setState(1, -1, -1, -1);
					break;
				}
				if(GameCanvas.isPressed(4) && !GameCanvas.cutscene)
				{
					facingFlags = 1;
					setFlipX(false);
					setState(0, 3, 0, 0);
					velX = -Math.abs(velX);
					break;
				}
				if(GameCanvas.isPressed(8) && !GameCanvas.cutscene)
				{
					facingFlags = 4;
					setFlipX(true);
					setState(0, 3, 0, 0);
					velX = Math.abs(velX);
					break;
				}
				if(GameCanvas.isPressed(1) && !GameCanvas.cutscene)
				{
					facingFlags = 2;
					setState(0, 4, 0, 0);
					break;
				}
				if(GameCanvas.isPressed(2) && !GameCanvas.cutscene)
				{
					facingFlags = 8;
					setState(0, 5, 0, 0);
				}
				break;

			default:
				break;
			}
			// Flag-2 animations hand over to defaultFrame once they finish.
			if(animEnded && (animFlags & 2) != 0)
				applyTableEntry(defaultFrame);
			// Movement runs after the state logic, so velocities set this tick take effect at
			// once.
			moveWithCollision();
			break;

		default:
			break;
		}
		updateDrawOrder();
		stateTimer++;
		idleTicks++;
	}

	/**
	 * Builds a battle: the heroes in actorPoolA slots 0 and 1, enemies in slots 6 to 8 mirrored in
	 * enemyUnits[0..2], then stat setup and a switch to stage 2. A non-null encounter with slot >
	 * 0 marks that map actor with flag 0x20 so it is not met again.
	 */
	public static void resetRound(Unit encounter)
	{
		moveLock = 0;
		GameCanvas.smoothCamera = false;
		// Saved before leftUnit and rightUnit are replaced, so initStats can copy stats from the
		// map units.
		prevLeftUnit = leftUnit;
		prevRightUnit = rightUnit;
		if(encounter != null && encounter.slot > 0)
		{
			GameCanvas.heldUnit = encounter;
			GameCanvas.actorFlags[encounter.slot] |= 0x20;
		}
		slotUnitA = null;
		slotUnitB = null;
		slotUnitC = null;
		// Effects and per-battle counters are cleared, and the escape, item and tutorial flags
		// start fresh.
		EffectSprite.resetPool();
		encounterSteps = 0;
		skillMaskA = 0;
		skillMaskB = 0;
		GameCanvas.lockLeft = true;
		Screens.tutorialStep = 1;
		globalTick = 0;
		spawnMode = 0;
		Screens.itemsAllowed = true;
		Screens.escaped = false;
		// Tutorial battles start with spawnMode 2.
		if(Screens.tutorial)
			spawnMode = 2;
		if(Screens.partnerJoined)
			laneY = 220;
		else
			laneY = 165;
		// Hero at pixel (195, laneY) and partner at (195, 120); 49920 and 30720 are 195 and 120
		// shifted left by 8.
		GameCanvas.actorPoolA[0] = spawn(57, 0, 49920, laneY << 8, false);
		if(Screens.partnerJoined)
			GameCanvas.actorPoolA[1] = spawn(56, 0, 49920, 30720, false);
		// Without a partner, rightUnit keeps its map value; applyDamage ignores hits to it in that
		// case.
		leftUnit = GameCanvas.actorPoolA[0];
		leftUnit.drawOrder = 888;
		if(Screens.partnerJoined)
		{
			rightUnit = GameCanvas.actorPoolA[1];
			rightUnit.drawOrder = 888;
		}
		Screens.menuCursor = 0;
		battleExp = 0;
		battleCoins = 0;
		GameCanvas.randomRange(0, 10);
		unitsAlive = 0;
		// With a partner and outside the tutorial, lanes 1 and 3 (y 90 and 240) are filled: type
		// 50 for the stage-34 encounter with type 45, otherwise one of the two zone types at
		// random.
		if(Screens.partnerJoined)
		{
			if(!Screens.tutorial)
			{
				if(encounter != null && encounter.unitType == 45 && Screens.stage == 34)
					GameCanvas.actorPoolA[6] = spawn(50, 0, 10240, 23040, false);
				else
				if(GameCanvas.randomRange(0, 1) == 0)
					GameCanvas.actorPoolA[6] = spawn(GameCanvas.lastZoneA, 0, 10240, 23040, false);
				else
					GameCanvas.actorPoolA[6] = spawn(GameCanvas.lastZoneB, 0, 10240, 23040, false);
				GameCanvas.actorPoolA[6].laneIndex = 1;
				GameCanvas.actorPoolA[6].reserved = false;
				slotUnitA = GameCanvas.actorPoolA[6];
				GameCanvas.enemyUnits[0] = slotUnitA;
			}
		} else
		if((GameCanvas.randomRange(0, 1) == 0 || encounter != null) && !Screens.tutorial)
		{
			// Solo: lane 1 gets an enemy on a coin flip, or whenever a map encounter started the
			// battle.
			GameCanvas.actorPoolA[6] = spawn(GameCanvas.randomRange(0, 1) == 0 ? GameCanvas.lastZoneA : GameCanvas.lastZoneB, 0, 10240, 23040, false);
			GameCanvas.actorPoolA[6].laneIndex = 1;
			GameCanvas.actorPoolA[6].reserved = false;
			slotUnitA = GameCanvas.actorPoolA[6];
			GameCanvas.enemyUnits[0] = slotUnitA;
		}
		// The middle enemy is the encounter's type, with map types 30, 32 to 38 mapped to 52, 54
		// or 47; a random battle picks a zone type.
		int middleType;
		if(encounter != null)
		{
			middleType = encounter.unitType;
			switch(middleType)
			{
			case 30:
				middleType = 52;
				break;

			case 32:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
				middleType = 54;
				break;

			case 33:
				middleType = 47;
				break;

			default:
				break;
			}
		} else
		{
			middleType = GameCanvas.randomRange(0, 1) == 0 ? GameCanvas.lastZoneA : GameCanvas.lastZoneB;
		}
		// Lane 2 (y 165) is always filled.
		GameCanvas.actorPoolA[7] = spawn(middleType, 0, 10240, 42240, false);
		GameCanvas.actorPoolA[7].laneIndex = 2;
		GameCanvas.actorPoolA[7].reserved = false;
		slotUnitB = GameCanvas.actorPoolA[7];
		GameCanvas.enemyUnits[1] = slotUnitB;
		if(Screens.partnerJoined)
		{
			if(!Screens.tutorial)
			{
				if(encounter != null && encounter.unitType == 45 && Screens.stage == 34)
					GameCanvas.actorPoolA[8] = spawn(50, 0, 10240, 61440, false);
				else
				if(GameCanvas.randomRange(0, 1) == 0)
					GameCanvas.actorPoolA[8] = spawn(GameCanvas.lastZoneA, 0, 10240, 61440, false);
				else
					GameCanvas.actorPoolA[8] = spawn(GameCanvas.lastZoneB, 0, 10240, 61440, false);
				GameCanvas.actorPoolA[8].laneIndex = 3;
				GameCanvas.actorPoolA[8].reserved = false;
				slotUnitC = GameCanvas.actorPoolA[8];
				GameCanvas.enemyUnits[2] = slotUnitC;
			}
		} else
		if((slotUnitA == null && GameCanvas.randomRange(0, 1) == 0 || encounter != null) && !Screens.tutorial)
		{
			// Solo lane 3 appears for an encounter, or when lane 1 stayed empty and a coin flip
			// allows it, outside the tutorial.
			GameCanvas.actorPoolA[8] = spawn(GameCanvas.randomRange(0, 1) == 0 ? GameCanvas.lastZoneA : GameCanvas.lastZoneB, 0, 10240, 61440, false);
			if(GameCanvas.actorPoolA[8] != null)
			{
				GameCanvas.actorPoolA[8].laneIndex = 3;
				GameCanvas.actorPoolA[8].reserved = false;
				slotUnitC = GameCanvas.actorPoolA[8];
				GameCanvas.enemyUnits[2] = slotUnitC;
			}
		}
		if(slotUnitA != null)
			slotUnitA.drawOrder = 333;
		if(slotUnitB != null)
			slotUnitB.drawOrder = 444;
		if(slotUnitC != null)
			slotUnitC.drawOrder = 555;
		// Every pool entry becomes a battle participant and gets stats: tier 3 in the tutorial and
		// on stage 28, tier 1 on stage 39, presetC for the stage-34 boss, otherwise playerLevel
		// plus -1 to 1. Heroes copy their map stats inside initStats.
		for(int i = 0; i < 30; i++)
			if(GameCanvas.actorPoolA[i] != null)
			{
				GameCanvas.actorPoolA[i].selected = true;
				if(Screens.tutorial)
					GameCanvas.actorPoolA[i].initStats(3);
				else
				if(Screens.stage == 39)
					GameCanvas.actorPoolA[i].initStats(1);
				else
				if(Screens.stage == 28)
					GameCanvas.actorPoolA[i].initStats(3);
				else
				if(encounter != null && Screens.stage == 34 && encounter.unitType == 45 && slotUnitB == GameCanvas.actorPoolA[i])
				{
					GameCanvas.actorPoolA[i].stats = null;
					GameCanvas.actorPoolA[i].stats = new int[5];
					GameCanvas.actorPoolA[i].maxStats = new int[5];
					System.arraycopy(presetC, 0, GameCanvas.actorPoolA[i].stats, 0, 5);
					System.arraycopy(presetC, 0, GameCanvas.actorPoolA[i].maxStats, 0, 5);
					unitsLocked = true;
				} else
					GameCanvas.actorPoolA[i].initStats(playerLevel + GameCanvas.randomRange(-1, 1));
				// When the middle enemy is of type 49, 47, 46 or 52, enemies of other types get
				// five times stats[0] and escape is blocked (spawnMode 1). i > 4 leaves out the
				// heroes in slots 0 and 1.
				if(i > 4 && slotUnitB.unitType != GameCanvas.actorPoolA[i].unitType && (slotUnitB.unitType == 49 || slotUnitB.unitType == 47 || slotUnitB.unitType == 46 || slotUnitB.unitType == 52))
				{
					GameCanvas.actorPoolA[i].maxStats[0] *= 5;
					GameCanvas.actorPoolA[i].stats[0] *= 5;
					spawnMode = 1;
				}
				// Tutorial enemies get 300 times stats[0].
				if(Screens.tutorial && i > 4)
				{
					GameCanvas.actorPoolA[i].maxStats[0] *= 300;
					GameCanvas.actorPoolA[i].stats[0] *= 300;
				}
				// The stage-34 boss's companions get triple stats[0] and also block escape.
				if(i > 4 && Screens.stage == 34 && encounter != null && encounter.unitType == 45 && slotUnitB != GameCanvas.actorPoolA[i])
				{
					GameCanvas.actorPoolA[i].maxStats[0] *= 3;
					GameCanvas.actorPoolA[i].stats[0] *= 3;
					spawnMode = 1;
				}
				GameCanvas.slotCounts[2]++;
				GameCanvas.actorPoolA[i].effectBits = 0;
				// Only enemies count toward unitsAlive.
				if(i > 4)
					unitsAlive++;
			}

		GameCanvas.frameCounter = 0;
		GameCanvas.switchMode(2);
	}

	/**
	 * Sets stats and maxStats of a battle unit from tier. Example: tier 12 reads the five values
	 * starting at (12 - 1) * 5 = 55 in growthTable or baseStats.
	 */
	private void initStats(int tier)
	{
		// Tier is clamped to 1..40 and forced to 20 on stage 48.
		if(tier <= 0)
			tier = 1;
		if(tier > 40)
			tier = 40;
		if(Screens.stage == 48)
			tier = 20;
		stats = null;
		stats = new int[5];
		maxStats = new int[5];
		// Battle heroes take the saved map unit's stats instead.
		if(leftUnit == this)
		{
			copyStats(prevLeftUnit, this);
			return;
		}
		if(rightUnit == this)
		{
			copyStats(prevRightUnit, this);
			return;
		}
		switch(unitType)
		{
		case 45:
		case 48:
		case 53:
			System.arraycopy(growthTable, (tier - 1) * 5, stats, 0, 5);
			System.arraycopy(growthTable, (tier - 1) * 5, maxStats, 0, 5);
			return;

		case 46:
			System.arraycopy(presetC, 0, stats, 0, 5);
			System.arraycopy(presetC, 0, maxStats, 0, 5);
			return;

		case 47:
			System.arraycopy(presetB, 0, stats, 0, 5);
			System.arraycopy(presetB, 0, maxStats, 0, 5);
			return;

		case 49:
			System.arraycopy(presetA, 0, stats, 0, 5);
			System.arraycopy(presetA, 0, maxStats, 0, 5);
			return;

		case 50:
		case 51:
		case 54:
		case 55:
			System.arraycopy(baseStats, (tier - 1) * 5, stats, 0, 5);
			System.arraycopy(baseStats, (tier - 1) * 5, maxStats, 0, 5);
			return;

		// Type 52 uses one of four presets chosen by variant; any other variant leaves every stat
		// at 0.
		case 52:
			switch(variant)
			{
			case 0:
				System.arraycopy(presetD, 0, stats, 0, 5);
				System.arraycopy(presetD, 0, maxStats, 0, 5);
				return;
			case 1:
				System.arraycopy(presetE, 0, stats, 0, 5);
				System.arraycopy(presetE, 0, maxStats, 0, 5);
				return;
			case 2:
				System.arraycopy(presetF, 0, stats, 0, 5);
				System.arraycopy(presetF, 0, maxStats, 0, 5);
				return;
			case 3:
				System.arraycopy(presetG, 0, stats, 0, 5);
				System.arraycopy(presetG, 0, maxStats, 0, 5);
				return;
			default:
				return;
			}

		default:
			break;
		}
	}

	/**
	 * Copies the first five stats and caps from source to target, allocating the target arrays if
	 * needed, then replaces stat 2 with a hero bonus: bonus[0] times 3 on stage 48, otherwise
	 * bonus[0] for types 57 and 56. Partner types 56 and 44 read partnerBonus; the others read
	 * playerBonus.
	 */
	public static void copyStats(Unit source, Unit target)
	{
		if(target.stats == null)
		{
			target.stats = new int[5];
			target.maxStats = new int[5];
		}
		System.arraycopy(source.stats, 0, target.stats, 0, 5);
		System.arraycopy(source.maxStats, 0, target.maxStats, 0, 5);
		if(Screens.stage == 48)
		{
			target.stats[2] = (target.unitType == 56 || target.unitType == 44 ? partnerBonus[0] : playerBonus[0]) * 3;
			target.maxStats[2] = (target.unitType == 56 || target.unitType == 44 ? partnerBonus[0] : playerBonus[0]) * 3;
			return;
		}
		if(target.unitType == 57)
		{
			target.stats[2] = playerBonus[0];
			target.maxStats[2] = playerBonus[0];
		}
		if(target.unitType == 56)
		{
			target.stats[2] = partnerBonus[0];
			target.maxStats[2] = partnerBonus[0];
		}
	}

	/**
	 * Battle tick. Enemies run the labelled block below, then the default-entry check and contact
	 * damage; types 56 and 57 check for defeat and run updateState. Every type's timers advance at
	 * the end.
	 */
	public final void updateTick()
	{
		switch(unitType)
		{
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
			// break battle skips the status-marker placement at the end of this block but not the
			// default-entry check or contact damage.
			battle:
			{
				switch(subState)
				{
				// Advancing toward the hero it attacks. Its own draw order is saved in
				// savedDrawOrder on the first frame, because state 22 restores it on the way back.
				case 0:
					// The lane's draw order is kept only on the first tick, since later ticks
					// already see 888.
					if(drawOrder != 888)
						savedDrawOrder = drawOrder;
					drawOrder = 888;
					// Target y is laneY for the hero and 120 for the partner; a fallen partner (8)
					// forces the hero as target.
					if(rightUnit.subState != 8)
					{
						if(loserSide == 0 && leftUnit.subState != 7)
						{
							leftUnit.drawOrder = 555;
							// Walks to x 140 and enters attack state 5 with animation column 2 on
							// arrival.
							moveTowardTarget(140, laneY, 15, 5, tableValue(unitType, 0, 2));
							break;
						}
						rightUnit.drawOrder = 555;
						moveTowardTarget(140, 120, 15, 5, tableValue(unitType, 0, 2));
						break;
					}
					loserSide = 0;
					leftUnit.drawOrder = 555;
					moveTowardTarget(140, laneY, 15, 5, tableValue(unitType, 0, 2));
					break;

				// Idle: acts only on the enemy turn (turnSide 2), and only while holding the turn
				// token (reserved).
				case 1:
					flipX = false;
					if(Screens.turnSide == 2 && reserved)
					{
						// Status 6 makes the enemy skip its action.
						if(cooldowns[6] != 0)
						{
							setState(25, tableValue(unitType, 0, 0), 0, 0);
							break;
						}
						// Target choice is random, but it is the hero without a partner or with
						// the partner down, and the partner when the hero is down (7).
						loserSide = GameCanvas.randomRange(0, 1);
						if(!Screens.partnerJoined)
							loserSide = 0;
						if(rightUnit.subState == 8)
							loserSide = 0;
						if(leftUnit.subState == 7)
							loserSide = 1;
						int roll = GameCanvas.randomRange(0, 100);
						// Status 7 forces roll 0: a plain attack for types testing roll > 25 or
						// roll > 50, but the ability for types 48 and 54, which test roll < 25.
						if(cooldowns[7] != 0)
							roll = 0;
						switch(unitType)
						{
						case 45:
							// Example: a roll of 40 picks abilityMasks[0], so enemyMessageId
							// becomes 246 + 1.
							if(roll > 50)
							{
								abilityBits |= abilityMasks[1];
								strike();
								break;
							}
							if(roll > 25)
							{
								abilityBits |= abilityMasks[0];
								strike();
								break;
							}
							plainAttack();
							break;
						case 46:
						case 47:
							if(roll > 50)
							{
								abilityBits |= abilityMasks[1];
								lunge();
								break;
							}
							if(roll > 25)
							{
								abilityBits |= abilityMasks[0];
								strike();
								break;
							}
							plainAttack();
							break;
						case 48:
							if(roll < 25)
							{
								abilityBits |= abilityMasks[0];
								strike();
								break;
							}
							plainAttack();
							break;
						case 49:
							if(roll > 50)
							{
								abilityBits |= abilityMasks[1];
								lunge();
								break;
							}
							plainAttack();
							break;
						case 50:
							if(roll > 50)
							{
								abilityBits |= abilityMasks[1];
								strike();
								break;
							}
							if(roll > 25)
							{
								abilityBits |= abilityMasks[0];
								strike();
								break;
							}
							plainAttack();
							break;
						case 51:
							if(roll > 50)
							{
								abilityBits |= abilityMasks[1];
								lunge();
								break;
							}
							if(roll > 25)
							{
								abilityBits |= abilityMasks[0];
								lunge();
								break;
							}
							plainAttack();
							break;
						case 52:
							if(roll > 50)
							{
								abilityBits |= abilityMasks[1];
								// Seven follow-up hits, counted down in state 25.
								cooldowns[10] = 7;
								lunge();
								break;
							}
							if(roll > 25)
							{
								abilityBits |= abilityMasks[0];
								strike();
								break;
							}
							plainAttack();
							break;
						case 53:
							if(roll > 50)
							{
								abilityBits |= abilityMasks[1];
								strike();
								break;
							}
							if(roll > 25)
							{
								abilityBits |= abilityMasks[0];
								strike();
								break;
							}
							// Type 53 without an ability stays in place and attacks through state
							// 13 with column 2.
							setState(13, tableValue(unitType, 0, 2), 0, 0);
							break;
						case 54:
							if(roll < 25)
							{
								abilityBits |= abilityMasks[0];
								// Two shots, counted down in state 5.
								cooldowns[10] = 2;
								lunge();
								break;
							}
							plainAttack();
							break;
						case 55:
							if(roll > 50)
							{
								abilityBits |= abilityMasks[1];
								strike();
								break;
							}
							// This ability is not picked while the enemy's own status 3 runs.
							if(roll > 25 && cooldowns[3] == 0)
							{
								abilityBits |= abilityMasks[0];
								strike();
								break;
							}
							plainAttack();
							break;
						default:
							break;
						}
						int messageBase;
						switch(unitType)
						{
						case 45:
							messageBase = 246;
							break;
						case 46:
							messageBase = 258;
							break;
						case 47:
							messageBase = 261;
							break;
						case 48:
							messageBase = 264;
							break;
						case 49:
							messageBase = 267;
							break;
						case 50:
							messageBase = 252;
							break;
						case 51:
							messageBase = 255;
							break;
						case 52:
							messageBase = 270;
							break;
						case 53:
							messageBase = 243;
							break;
						case 54:
							messageBase = 273;
							break;
						case 55:
							messageBase = 249;
							break;
						default:
							messageBase = 0;
							break;
						}
						// Message id is the type's base plus 1 for abilityMasks[0] and 2 for
						// abilityMasks[1]; a plain attack uses the base.
						Screens.enemyMessageId = messageBase + ((abilityBits & abilityMasks[0]) != 0 ? 1 : 0) + ((abilityBits & abilityMasks[1]) != 0 ? 2 : 0);
					}
					break;

				// Attack: damage lands when the animation ends, while the hit effect and secondary
				// shot are timed on stateTimer below.
				case 5:
					if(animEnded)
					{
						// Type 46's second ability hits for double stats[1] on half of the rolls
						// and for nothing otherwise; type 52's second ability deals its damage in
						// state 25 instead.
						if(unitType != 52 || (abilityBits & abilityMasks[1]) == 0)
						{
							if(unitType == 46 && (abilityBits & abilityMasks[1]) != 0)
							{
								if(GameCanvas.randomRange(0, 1) == 0)
								{
									if(loserSide == 0)
									{
										leftUnit.applyDamage(stats[1] << 1, this);
										break;
									}
									rightUnit.applyDamage(stats[1] << 1, this);
									break;
								}
							} else
							if(this != leftUnit && this != rightUnit && (behaviorFlags & 2) != 0)
							{
								if(loserSide == 0)
									leftUnit.applyDamage(stats[1], this);
								else
									rightUnit.applyDamage(stats[1], this);
							}
						}
						// Afterward, type 51's first ability inflicts status 5 for 5 turns, types
						// 47 and 51 with the second ability heal half of stats[2] up to the cap,
						// and type 54 repeats the attack while shots remain.
						if(unitType == 51 && (abilityBits & abilityMasks[0]) != 0)
						{
							if(loserSide == 0)
								leftUnit.cooldowns[5] = 5;
							else
								rightUnit.cooldowns[5] = 5;
						} else
						if(unitType != 47 && unitType != 51 || (abilityBits & abilityMasks[1]) == 0)
						{
							if(unitType == 54 && (abilityBits & abilityMasks[0]) != 0 && cooldowns[10] != 0)
							{
								setState(5, tableValue(unitType, 0, 2), 0, 0);
								animEnded = false;
								break battle;
							}
						} else
						if(stats[0] + stats[2] / 2 > maxStats[0])
						{
							// A capped heal shows only the points actually restored.
							EffectSprite.spawn(maxStats[0] - stats[0], 85, xPos, yPos - (20 + facingSign * 10 << 8), 0, false, 2048, 6);
							stats[0] = maxStats[0];
						} else
						{
							stats[0] += stats[2] / 2;
							EffectSprite.spawn(stats[2] / 2, 85, xPos, yPos - (20 + facingSign * 10 << 8), 0, false, 2048, 6);
						}
						flipX = true;
						EffectSprite.spawn(9, 11, xPos + 2560, yPos, 0, true, 4, -1);
						// Turn back, puff, and walk to the lane in state 22.
						setState(22, tableValue(unitType, 0, 0), 0, 0);
					}
					// Type 54's first ability fires on ticks 5 and 15 and spends a shot each time.
					if(unitType == 54)
					{
						if((abilityBits & abilityMasks[0]) != 0 && (stateTimer == 5 || stateTimer == 15))
						{
							fireSecondary();
							applyEffect(xPos >> 8, loserSide == 0 ? leftUnit : rightUnit);
							cooldowns[10]--;
							break;
						}
						if(abilityBits == 0 && stateTimer == 5)
						{
							fireSecondary();
							applyEffect(xPos >> 8, loserSide == 0 ? leftUnit : rightUnit);
						}
						break;
					}
					if(unitType == 51)
					{
						if(stateTimer == 5)
						{
							fireSecondary();
							applyEffect(xPos >> 8, loserSide == 0 ? leftUnit : rightUnit);
						}
						break;
					}
					if(unitType == 52 && (abilityBits & abilityMasks[1]) != 0)
						break;
					// Type 47's second ability fires later, on tick 13.
					if(unitType == 47 && (abilityBits & abilityMasks[1]) != 0)
					{
						if(stateTimer == 13)
						{
							fireSecondary();
							applyEffect(xPos >> 8, loserSide == 0 ? leftUnit : rightUnit);
						}
						break;
					}
					// Default timing: impact effect on tick 5, plus the secondary shot when an
					// ability is active.
					if(stateTimer == 5)
					{
						applyEffect(xPos >> 8, loserSide == 0 ? leftUnit : rightUnit);
						if(abilityBits != 0)
							fireSecondary();
					}
					break;

				case 7:
				{
					// Defeat: horizontal drift stops after 6 ticks, and removal waits until the
					// animation ends or 30 ticks have passed.
					if(stateTimer > 6)
					{
						velX = 0;
						accelX = 0;
					}
					if(stateTimer <= 30 && !animEnded)
						break;
					unitsAlive--;
					int eventId;
					switch(unitType)
					{
					case 45:
						eventId = 1;
						break;
					case 48:
						eventId = 2;
						break;
					case 50:
						eventId = 3;
						break;
					case 51:
						eventId = 4;
						break;
					case 53:
						eventId = 5;
						break;
					case 54:
						eventId = 6;
						break;
					case 55:
						eventId = 7;
						break;
					default:
						eventId = 0;
						break;
					}
					// Quest event per type; 46, 47, 49 and 52 report 0.
					GameCanvas.notifyQuests(0, eventId);
					GameCanvas.deactivateActor(loadToken);
					for(int i = 4; i < GameCanvas.actorPoolA.length; i++)
					{
						if(GameCanvas.actorPoolA[i] == this)
						{
							// A dying lane-1 enemy holding the turn passes it to lane 2, else lane
							// 3; a dying lane-2 enemy passes it to lane 3.
							if(slotUnitA != null && GameCanvas.actorPoolA[i] == slotUnitA)
							{
								// pass the pending turn on to the next enemy
								if(slotUnitA.reserved)
								{
									if(slotUnitB != null)
										slotUnitB.reserved = true;
									else
									if(slotUnitC != null)
										slotUnitC.reserved = true;
								}
								GameCanvas.enemyUnits[0] = null;
								slotUnitA = null;
							}
							if(slotUnitB != null && GameCanvas.actorPoolA[i] == slotUnitB)
							{
								if(slotUnitB.reserved && slotUnitC != null)
									slotUnitC.reserved = true;
								GameCanvas.enemyUnits[1] = null;
								slotUnitB = null;
							}
							if(slotUnitC != null && GameCanvas.actorPoolA[i] == slotUnitC)
							{
								GameCanvas.enemyUnits[2] = null;
								slotUnitC = null;
							}
							GameCanvas.actorPoolA[i] = null;
						}
					}
					// Removes the markers of statuses still active; the break afterwards skips the
					// loop that would create them again.
					for(int i = 0; i < cooldowns.length - 1; i++)
						if(cooldowns[i] != 0 && markers[i] != null)
						{
							markers[i].reset();
							markers[i] = null;
						}

					EffectSprite.spawn(9, 13, xPos, yPos, 0, false, 4, -1);
					break battle;
				}

				case 12:
					if(animEnded)
						applyTableEntry(0);
					break;

				// Ability at animation end: spawn its effect, deal damage or set statuses, then
				// wait in state 29 for the effect.
				case 13:
					if(animEnded)
					{
						switch(unitType)
						{
						case 45:
							// Both of type 45's abilities share one effect and hit every hero not
							// in state 7.
							if((abilityBits & abilityMasks[0]) != 0)
								activeEffect = EffectSprite.spawn(14, 0, 49920, 30720, 0, false, 4, -1);
							else
							if((abilityBits & abilityMasks[1]) != 0)
								activeEffect = EffectSprite.spawn(14, 0, 49920, 30720, 0, false, 4, -1);
							if(leftUnit.subState != 7)
								leftUnit.applyDamage(stats[1], this);
							if(rightUnit.subState != 7)
								rightUnit.applyDamage(stats[1], this);
							break;

						case 46:
						case 49:
							// Types 46 and 49 give themselves status 9, which lets state 25 grant
							// an extra turn on a roll below 10.
							cooldowns[9] = 5;
							if((abilityBits & abilityMasks[0]) != 0)
								activeEffect = EffectSprite.spawn(21, 0, xPos, yPos - 5120, 0, false, 4, -1);
							break;

						case 47:
							if((abilityBits & abilityMasks[0]) != 0)
							{
								activeEffect = EffectSprite.spawn(16, 0, 42240, 43520, 0, true, 4, -1);
								if(leftUnit.subState != 7)
									leftUnit.applyDamage(stats[1], this);
								if(rightUnit.subState != 7)
									rightUnit.applyDamage(stats[1], this);
							}
							break;

						case 48:
							if((abilityBits & abilityMasks[0]) != 0)
							{
								// First ability: a random living hero takes the hit, and a roll
								// below 20 adds status 1 for 3 turns.
								if(GameCanvas.randomRange(0, 1) == 0 && leftUnit.subState != 7)
								{
									activeEffect = EffectSprite.spawn(14, 3, leftUnit.xPos + 8960, leftUnit.yPos - 19200, 0, false, 4, -1);
									leftUnit.applyDamage(stats[1], this);
									if(GameCanvas.randomRange(0, 100) < 20)
										leftUnit.cooldowns[1] = 3;
									break;
								}
								if(rightUnit.subState != 7)
								{
									activeEffect = EffectSprite.spawn(14, 3, rightUnit.xPos + 8960, rightUnit.yPos - 19200, 0, false, 4, -1);
									rightUnit.applyDamage(stats[1], this);
									if(GameCanvas.randomRange(0, 100) < 20)
										rightUnit.cooldowns[1] = 3;
									break;
								}
								activeEffect = EffectSprite.spawn(14, 3, leftUnit.xPos + 8960, leftUnit.yPos - 19200, 0, false, 4, -1);
								leftUnit.applyDamage(stats[1], this);
								if(GameCanvas.randomRange(0, 100) < 20)
									leftUnit.cooldowns[1] = 3;
								break;
							}
							if((abilityBits & abilityMasks[1]) != 0)
							{
								activeEffect = EffectSprite.spawn(9, 13, xPos, yPos, 0, false, 4, -1);
								// The second ability gives the enemy itself status 2 for 99 turns.
								cooldowns[2] = 99;
							}
							break;

						case 50:
							if((abilityBits & abilityMasks[0]) != 0)
								activeEffect = EffectSprite.spawn(16, 0, 42240, 43520, 0, true, 4, -1);
							else
							if((abilityBits & abilityMasks[1]) != 0)
								activeEffect = EffectSprite.spawn(18, 0, 49920, 30720, 0, false, 4, -1);
							if(leftUnit.subState != 7)
							{
								leftUnit.applyDamage(stats[1], this);
								// A roll above 50 adds a random status from randomSlots for 3
								// turns.
								if(GameCanvas.randomRange(0, 100) > 50)
									leftUnit.cooldowns[randomSlots[GameCanvas.randomRange(0, randomSlots.length - 1)]] = 3;
							}
							if(rightUnit.subState != 7)
							{
								rightUnit.applyDamage(stats[1], this);
								if(GameCanvas.randomRange(0, 100) > 50)
									rightUnit.cooldowns[randomSlots[GameCanvas.randomRange(0, randomSlots.length - 1)]] = 3;
							}
							break;

						case 51:
						case 52:
							if((abilityBits & abilityMasks[0]) != 0)
							{
								activeEffect = EffectSprite.spawn(15, 1, 41216, laneY - 91 << 8, 0, true, 4, -1);
								EffectSprite.spawn(15, 1, 41216, 7424, 0, true, 4, -1);
								if(leftUnit.subState != 7)
									leftUnit.applyDamage(stats[1], this);
								if(rightUnit.subState != 7)
									rightUnit.applyDamage(stats[1], this);
							}
							break;

						case 53:
							if((abilityBits & abilityMasks[0]) != 0)
							{
								activeEffect = EffectSprite.spawn(27, 0, xPos, yPos - 5120, 0, true, 4, -1);
								// Heals itself by stats[1], capped. Example: at 90 of 100 with
								// stats[1] 20 it heals 10 and shows 10.
								int amt = stats[1];
								if(stats[0] + amt > maxStats[0])
								{
									amt = maxStats[0] - stats[0];
									stats[0] = maxStats[0];
								} else
								{
									stats[0] = stats[0] + amt;
								}
								EffectSprite.spawn(amt, 85, xPos, yPos, 0, false, 2048, 6);
								break;
							}
							if((abilityBits & abilityMasks[1]) != 0)
							{
								activeEffect = EffectSprite.spawn(18, 0, 49920, 30720, 0, false, 4, -1);
								if(leftUnit.subState != 7)
								{
									leftUnit.applyDamage(stats[1], this);
									if(GameCanvas.randomRange(0, 100) > 50)
										leftUnit.cooldowns[randomSlots[GameCanvas.randomRange(0, randomSlots.length - 1)]] = 3;
								}
								if(rightUnit.subState != 7)
								{
									rightUnit.applyDamage(stats[1], this);
									if(GameCanvas.randomRange(0, 100) > 50)
										rightUnit.cooldowns[randomSlots[GameCanvas.randomRange(0, randomSlots.length - 1)]] = 3;
								}
								break;
							}
							// Without an ability, a coin flip targets the hero, else the partner
							// when joined and standing, else the hero.
							if(GameCanvas.randomRange(0, 1) == 0 && leftUnit.subState != 7)
							{
								activeEffect = EffectSprite.spawn(14, 3, leftUnit.xPos - 8960, leftUnit.yPos - 19200, 0, true, 4, -1);
								leftUnit.applyDamage(stats[1], this);
								break;
							}
							if(rightUnit.subState != 7 && Screens.partnerJoined)
							{
								activeEffect = EffectSprite.spawn(14, 3, rightUnit.xPos - 8960, rightUnit.yPos - 19200, 0, true, 4, -1);
								rightUnit.applyDamage(stats[1], this);
								break;
							}
							activeEffect = EffectSprite.spawn(14, 3, leftUnit.xPos - 8960, leftUnit.yPos - 19200, 0, true, 4, -1);
							leftUnit.applyDamage(stats[1], this);
							break;

						case 55:
							if((abilityBits & abilityMasks[0]) != 0)
							{
								activeEffect = EffectSprite.spawn(22, 0, xPos, yPos, 0, true, 4, -1);
								// The first ability gives the enemy itself status 3, which makes
								// damage taken three quarters.
								cooldowns[3] = 3;
								break;
							}
							if((abilityBits & abilityMasks[1]) != 0)
							{
								activeEffect = EffectSprite.spawn(18, 0, 49920, 30720, 0, false, 4, -1);
								if(leftUnit.subState != 7)
								{
									leftUnit.applyDamage(stats[1], this);
									// The second ability also sets status 7 on each hero it hits,
									// which keeps their skill menu closed.
									leftUnit.cooldowns[7] = 3;
								}
								if(rightUnit.subState != 7)
								{
									rightUnit.applyDamage(stats[1], this);
									rightUnit.cooldowns[7] = 3;
								}
							}
							break;

						default:
							break;
						}
						// Every ability path ends waiting in state 29.
						setState(29, tableValue(unitType, 0, 0), 0, 0);
					}
					break;

				// Hit reaction: back to idle when it ends.
				case 17:
					if(animEnded)
						applyTableEntry(0);
					break;

				case 22:
					// Restores the lane order saved in state 0 and walks back to x 40 at the
					// lane's y, entering state 25.
					drawOrder = savedDrawOrder;
					switch(laneIndex)
					{
					case 1:
						moveTowardTarget(40, 90, 15, 25, tableValue(unitType, 0, 0));
						break;
					case 2:
						moveTowardTarget(40, 165, 15, 25, tableValue(unitType, 0, 0));
						break;
					case 3:
						moveTowardTarget(40, 240, 15, 25, tableValue(unitType, 0, 0));
						break;
					default:
						break;
					}
					break;

				case 25:
					Screens.enemyActing = false;
					// Type 52's second ability: each pass spawns a hit effect, spends one of seven
					// counted hits and waits in 29, which returns here; once the count is 0 the
					// target takes three times stats[1].
					if(unitType == 52 && (abilityBits & abilityMasks[1]) != 0)
					{
						if(cooldowns[10] != 0)
						{
							flipX = false;
							activeEffect = EffectSprite.spawn(9, 0 + GameCanvas.randomRange(0, 2), 46080, (loserSide == 0 ? laneY : 120) - 20 << 8, 0, false, 4, -1);
							EffectSprite.spawn(9, 4, 46080, (loserSide == 0 ? laneY : 120) - 20 << 8, 0, false, 4, -1);
							cooldowns[10]--;
							setState(29, tableValue(unitType, 0, 0), 0, 0);
							break battle;
						}
						if(loserSide == 0)
							leftUnit.applyDamage(stats[1] * 3, this);
						else
							rightUnit.applyDamage(stats[1] * 3, this);
					}
					// The action is over: drop the ability and the turn token, then idle.
					abilityBits = 0;
					reserved = false;
					setState(1, tableValue(unitType, 0, 0), 0, 0);
					// hand the turn to the next enemy, or back to the heroes
					switch(laneIndex)
					{
					// Lane 1 hands over to lane 2, then lane 3. With status 9 a roll below 10 lets
					// the same enemy act again; otherwise the turn goes to the first standing hero
					// (turnSide 0 hero, 1 partner) and enemy statuses count down, and with both
					// heroes down screen 27 is shown.
					case 1:
						if(slotUnitB != null)
						{
							slotUnitB.reserved = true;
							break;
						}
						if(slotUnitC != null)
						{
							slotUnitC.reserved = true;
							break;
						}
						if(cooldowns[9] != 0 && GameCanvas.randomRange(0, 100) < 10)
						{
							reserved = true;
							break;
						}
						if(leftUnit.subState != 7)
						{
							Screens.turnSide = 0;
							tickEnemyStatus();
							break;
						}
						if(rightUnit.subState != 7)
						{
							Screens.turnSide = 1;
							tickEnemyStatus();
							break;
						}
						GameCanvas.changeScreen(27);
						break;

					// Lane 2 passes to lane 3, and its extra turn goes to lane 1 when that enemy
					// lives. In the tutorial, handing back the turn advances steps 3 and 4.
					case 2:
						if(slotUnitC != null)
						{
							slotUnitC.reserved = true;
							break;
						}
						if(cooldowns[9] != 0 && GameCanvas.randomRange(0, 100) < 10)
						{
							if(slotUnitA != null)
							{
								slotUnitA.reserved = true;
								break;
							}
							reserved = true;
							break;
						}
						if(leftUnit.subState != 7)
						{
							Screens.turnSide = 0;
							if(Screens.tutorial && Screens.tutorialStep == 3)
							{
								Screens.tutorialStep = 4;
								Screens.messageTimer = 0;
							} else
							if(Screens.tutorial && Screens.tutorialStep == 4)
							{
								Screens.tutorialStep = 5;
								Screens.messageTimer = 0;
							}
							tickEnemyStatus();
							break;
						}
						if(rightUnit.subState != 7)
						{
							Screens.turnSide = 1;
							tickEnemyStatus();
							break;
						}
						GameCanvas.changeScreen(27);
						break;

					// The last lane returns the turn to the heroes unless the extra-turn roll
					// passes it to lane 1, lane 2 or itself.
					case 3:
						if(cooldowns[9] != 0 && GameCanvas.randomRange(0, 100) < 10)
						{
							if(slotUnitA != null)
							{
								slotUnitA.reserved = true;
								break;
							}
							if(slotUnitB != null)
							{
								slotUnitB.reserved = true;
								break;
							}
							reserved = true;
							break;
						}
						if(leftUnit.subState != 7)
						{
							Screens.turnSide = 0;
							tickEnemyStatus();
							break;
						}
						if(rightUnit.subState != 7)
						{
							Screens.turnSide = 1;
							tickEnemyStatus();
							break;
						}
						GameCanvas.changeScreen(27);
						break;

					default:
						break;
					}
					break;

				// Waits for the ability effect to finish, then ends the action in state 25.
				case 29:
					if(activeEffect != null && activeEffect.finished)
						setState(25, tableValue(unitType, 0, 0), 0, 0);
					break;

				default:
					break;
				}
				// place the status markers next to this enemy
				int active = 0;
				// Active statuses get markers in columns of three beside the enemy: the k-th
				// active status sits (k - 1) / 3 * 20 pixels out and (k - 1) % 3 * 15 - 35 pixels
				// vertically. Example: the fourth starts a second column at -35.
				for(int i = 0; i < cooldowns.length - 1; i++)
				{
					if(cooldowns[i] != 0)
					{
						active++;
						if(markers[i] == null)
						{
							// A new marker starts at a fixed x and moves beside the enemy from the
							// next tick.
							markers[i] = EffectSprite.spawn(25, markerFrameSets[i], 10 + (active - 1) / 3 * 20 << 8, yPos + ((active - 1) % 3 * 15 - 35 << 8), 0, false, 4 | EffectSprite.flagPersistent, -1);
						} else
						{
							// A flipped enemy gets markers 30 pixels to its right, with columns
							// growing leftward; otherwise 30 pixels to its left, growing
							// rightward.
							if(flipX)
								markers[i].posX = (xPos >> 8) + 30 - (active - 1) / 3 * 20 << 8;
							else
								markers[i].posX = (xPos >> 8) - 30 + (active - 1) / 3 * 20 << 8;
							markers[i].posY = yPos + ((active - 1) % 3 * 15 - 35 << 8);
						}
					} else
					if(markers[i] != null)
					{
						markers[i].reset();
						markers[i] = null;
					}
				}
				// In screen state 17 every status is cleared along with its marker.
				if(GameCanvas.screenState == 17)
				{
					for(int i = 0; i < cooldowns.length - 1; i++)
					{
						if(cooldowns[i] != 0)
						{
							cooldowns[i] = 0;
							if(markers[i] != null)
							{
								markers[i].reset();
								markers[i] = null;
							}
						}
					}
				}
			}
			if(animEnded && (animFlags & 2) != 0)
				applyTableEntry(defaultFrame);
			applyContactDamage();
			break;

		case 56:
			// The partner falls from subState -1 once stats[0] is 0 and holds the last frame (flag
			// 4).
			if(subState == -1 && stats[0] <= 0)
				setState(8, tableValue(unitType, 0, 4), 0, 4);
			updateState();
			break;

		case 57:
			// An idle hero at 0 stats[0] ends its turn first, so the turn moves on, and then
			// falls.
			if(subState == 1 && stats[0] <= 0)
			{
				endTurn();
				setState(7, tableValue(unitType, 0, 4), 0, 4);
			}
			updateState();
			break;

		default:
			break;
		}
		idleTicks++;
		stateTimer++;
		totalTicks++;
	}

	/**
	 * Clears all eleven counters, including the hit counter in slot 10.
	 */
	private void clearCooldowns()
	{
		for(int i = 0; i < cooldowns.length; i++)
			cooldowns[i] = 0;
	}

	/**
	 * Hero and partner state machine for battle, called from updateTick. After the switch, markers
	 * are updated, flag-2 animations fall back to defaultFrame and contact damage runs.
	 */
	private void updateState()
	{
		switch(subState)
		{
		case 0:
			// Advance: the attacker is raised to 888 and its target lowered to 555; a missing
			// target is ignored.
			drawOrder = 888;
			try
			{
				GameCanvas.enemyUnits[Screens.targetIndex].drawOrder = 555;
			}
			catch(Exception exception)
			{
			}
			// Walk to x 70 at the target lane's y and attack in state 5 with animation 2.
			switch(Screens.targetIndex)
			{
			case 0:
				moveTowardTarget(70, 90, 15, 5, 2);
				break;
			case 1:
				moveTowardTarget(70, 165, 15, 5, 2);
				break;
			case 2:
				moveTowardTarget(70, 240, 15, 5, 2);
				break;
			default:
				break;
			}
			break;

		// Command menu: acts when key mask 1048576 is pressed outside screen state 17.
		case 1:
			if(GameCanvas.isPressed(1048576) && GameCanvas.screenState != 17)
			{
				// during the tutorial only the command being taught is accepted
				if(Screens.tutorial && Screens.tutorialStep < 8)
				{
					// Tutorial steps 1 and 2 accept nothing, 3 only attack (cursor 0), 4 only
					// skills unless status 7 is active, in which case any command passes, and 5
					// only items.
					switch(Screens.tutorialStep)
					{
					case 1:
					case 2:
						return;
					case 3:
						if(Screens.menuCursor != 0)
							return;
						break;
					case 4:
						if(Screens.menuCursor != 4 && cooldowns[7] == 0)
							return;
						break;
					case 5:
						if(Screens.menuCursor != 2)
							return;
						break;
					default:
						break;
					}
				}
				switch(Screens.menuCursor)
				{
				case 0:
					// Attack opens target selection on the first living lane.
					setState(6, tableValue(unitType, 0, 0), 0, 0);
					if(slotUnitA != null)
					{
						Screens.targetIndex = 0;
						break;
					}
					if(slotUnitB != null)
					{
						Screens.targetIndex = 1;
						break;
					}
					if(slotUnitC != null)
						Screens.targetIndex = 2;
					break;

				case 1:
					// Guard sets bit 1 of effectBits until the unit's next turn, and state 15 ends
					// the turn once the animation finishes.
					effectBits |= 1;
					setState(15, tableValue(unitType, 0, 5), 0, 0);
					break;

				case 2:
					if(Screens.itemsAllowed)
						setState(26, tableValue(unitType, 0, 0), 0, 0);
					break;

				case 3:
					// Choosing escape from tutorial step 6 on ends the tutorial.
					if(Screens.tutorial && Screens.tutorialStep >= 6)
					{
						Screens.tutorial = false;
						Screens.tutorialDone = true;
					}
					// Each standing hero saves its state, turns and runs the escape roll in state
					// 31.
					if(leftUnit.subState != 7)
					{
						savedStateA = leftUnit.subState;
						leftUnit.setState(31, tableValue(unitType, 0, 1), 0, 0);
						leftUnit.flipX = true;
						EffectSprite.spawn(9, 11, leftUnit.xPos - 2560, leftUnit.yPos, 0, false, 4, -1);
					}
					if(rightUnit.subState != 8)
					{
						savedStateB = rightUnit.subState;
						rightUnit.setState(31, tableValue(unitType, 0, 1), 0, 0);
						rightUnit.flipX = true;
						EffectSprite.spawn(9, 11, rightUnit.xPos - 2560, rightUnit.yPos, 0, false, 4, -1);
					}
					break;

				case 4:
					// Status 7 keeps the skill list closed.
					if(cooldowns[7] == 0)
					{
						if(!Screens.tutorial)
							Screens.messageTimer = 0;
						setState(27, tableValue(unitType, 0, 0), 0, 0);
					}
					break;

				case 5:
					switch(unitType)
					{
					case 56:
						// The special costs 60 percent of maxStats[1], with the cap first divided
						// by 10: a cap of 257 costs 25 * 6 = 150.
						if(stats[1] >= maxStats[1] / 10 * 6)
						{
							stats[1] -= maxStats[1] / 10 * 6;
							skillMaskB |= 0x800;
							setState(13, tableValue(unitType, 0, 5), 0, 0);
							EffectSprite.spawn(9, 7, xPos, yPos - 7680, 0, false, 4, -1);
						}
						break;
					case 57:
						if(stats[1] >= maxStats[1] / 10 * 6)
						{
							stats[1] -= maxStats[1] / 10 * 6;
							skillMaskA |= 0x800;
							setState(13, tableValue(unitType, 0, 5), 0, 0);
							EffectSprite.spawn(9, 7, xPos, yPos - 7680, 0, false, 4, -1);
						}
						break;
					default:
						break;
					}
					break;

				default:
					break;
				}
				// Clears the keys so this press is not handled again.
				GameCanvas.resetKeys();
			}
			break;

		// Melee hit at animation end, then the walk back in state 22.
		case 5:
			if(animEnded)
			{
				if(this != GameCanvas.enemyUnits[Screens.targetIndex] && (behaviorFlags & 1) != 0)
				{
					// Skill 9 deals no damage here; clearing activeEffect makes state 25 spawn its
					// first hit.
					if((skillMaskA & skillBitsA[9]) == 0)
					{
						if((skillMaskA & skillBitsA[5]) != 0)
						{
							// Skill 5 lands on half of the rolls, scaled by level: 2, 2.5, 3, 3.5
							// or 4 times stats[2], the halves through /10 * 25 and /10 * 35.
							// Example: stats[2] 47 at level 2 gives 4 * 25 = 100.
							if(GameCanvas.randomRange(0, 1) == 0)
							{
								switch(Screens.heroSkillLevels[5])
								{
								case 1:
									GameCanvas.enemyUnits[Screens.targetIndex].applyDamage(stats[2] << 1, this);
									break;
								case 2:
									GameCanvas.enemyUnits[Screens.targetIndex].applyDamage(stats[2] / 10 * 25, this);
									break;
								case 3:
									GameCanvas.enemyUnits[Screens.targetIndex].applyDamage(stats[2] * 3, this);
									break;
								case 4:
									GameCanvas.enemyUnits[Screens.targetIndex].applyDamage(stats[2] / 10 * 35, this);
									break;
								case 5:
									GameCanvas.enemyUnits[Screens.targetIndex].applyDamage(stats[2] << 2, this);
									break;
								default:
									break;
								}
							}
						} else
						if((skillMaskA & skillBitsA[8]) != 0)
						{
							// Skill 8 hits and heals half of stats[2], capped at maxStats[0].
							GameCanvas.enemyUnits[Screens.targetIndex].applyDamage(stats[2], this);
							if(stats[0] + stats[2] / 2 > maxStats[0])
							{
								EffectSprite.spawn(maxStats[0] - stats[0], 85, xPos, yPos - (10 + facingSign * 10 << 8), 0, false, 2048, 6);
								stats[0] = maxStats[0];
							} else
							{
								EffectSprite.spawn(stats[2] / 2, 85, xPos, yPos - (10 + facingSign * 10 << 8), 0, false, 2048, 6);
								stats[0] += stats[2] / 2;
							}
						} else
						{
							GameCanvas.enemyUnits[Screens.targetIndex].applyDamage(stats[2], this);
						}
					} else
					{
						activeEffect = null;
					}
				}
				// Skill 4 also gives the target status 5 for 3 turns.
				if((skillMaskA & skillBitsA[4]) != 0)
					GameCanvas.enemyUnits[Screens.targetIndex].cooldowns[5] = 3;
				flipX = true;
				EffectSprite.spawn(9, 11, xPos - 2560, yPos, 0, false, 4, -1);
				setState(22, tableValue(unitType, 0, 1), 0, 0);
			}
			// Impact effect on tick 4; the x-70 case of applyEffect also rolls the critical hit
			// that applyDamage reads.
			if(stateTimer == 4)
				applyEffect(xPos >> 8, GameCanvas.enemyUnits[Screens.targetIndex]);
			break;

		// Target selection: key mask 1 steps to the previous living lane and 2 to the next,
		// wrapping and skipping empty lanes. Example: from index 0, mask 1 picks 2 if that enemy
		// lives, else 1.
		case 6:
			if(GameCanvas.isPressed(1))
			{
				switch(Screens.targetIndex)
				{
				case 0:
					if(slotUnitC != null)
					{
						Screens.targetIndex = 2;
						break;
					}
					if(slotUnitB != null)
						Screens.targetIndex = 1;
					break;
				case 1:
					if(slotUnitA != null)
					{
						Screens.targetIndex = 0;
						break;
					}
					if(slotUnitC != null)
						Screens.targetIndex = 2;
					break;
				case 2:
					if(slotUnitB != null)
					{
						Screens.targetIndex = 1;
						break;
					}
					if(slotUnitA != null)
						Screens.targetIndex = 0;
					break;
				default:
					break;
				}
				Screens.messageTimer = 0;
			} else
			if(GameCanvas.isPressed(2))
			{
				switch(Screens.targetIndex)
				{
				case 0:
					if(slotUnitB != null)
					{
						Screens.targetIndex = 1;
						break;
					}
					if(slotUnitC != null)
						Screens.targetIndex = 2;
					break;
				case 1:
					if(slotUnitC != null)
					{
						Screens.targetIndex = 2;
						break;
					}
					if(slotUnitA != null)
						Screens.targetIndex = 0;
					break;
				case 2:
					if(slotUnitA != null)
					{
						Screens.targetIndex = 0;
						break;
					}
					if(slotUnitB != null)
						Screens.targetIndex = 1;
					break;
				default:
					break;
				}
				Screens.messageTimer = 0;
			} else
			if(GameCanvas.isPressed(1048576))
			{
				// Without a chosen skill the hero walks to the target; otherwise the held skill's
				// cost is paid.
				if(skillMaskA == 0 && skillMaskB == 0)
				{
					setState(0, tableValue(unitType, 0, 1), 0, 0);
					EffectSprite.spawn(9, 11, xPos + 2560, yPos, 0, true, 4, -1);
				} else
				{
					switch(unitType)
					{
					case 56:
						// Partner skills cast from here in state 13; stats[1] is floored at 0.
						stats[1] -= heldCost();
						stats[1] = stats[1] < 0 ? 0 : stats[1];
						setState(13, tableValue(unitType, 0, 5), 0, 0);
						break;
					case 57:
						// The hero proceeds only for its targeted skills 0, 1, 4, 5, 7, 8 and 9,
						// paying and walking to the target; skill 9 loads seven hits.
						if((skillMaskA & skillBitsA[1]) == 0 && (skillMaskA & skillBitsA[0]) == 0 && (skillMaskA & skillBitsA[4]) == 0 && (skillMaskA & skillBitsA[5]) == 0
							&& (skillMaskA & skillBitsA[7]) == 0 && (skillMaskA & skillBitsA[8]) == 0 && (skillMaskA & skillBitsA[9]) == 0)
							break;
						stats[1] -= heldCost();
						stats[1] = stats[1] < 0 ? 0 : stats[1];
						setState(0, tableValue(unitType, 0, 1), 0, 0);
						EffectSprite.spawn(9, 11, xPos + 2560, yPos, 0, true, 4, -1);
						if((skillMaskA & skillBitsA[9]) != 0)
							cooldowns[10] = 7;
						break;
					default:
						break;
					}
					EffectSprite.spawn(9, 7, xPos, yPos - 7680, 0, false, 4, -1);
				}
			} else
			if(GameCanvas.isPressed(131072))
			{
				// Backing out returns to the menu and forgets the chosen skills.
				subState = 1;
				skillMaskA = 0;
				skillMaskB = 0;
			}
			// The portrait follows the selected lane.
			switch(Screens.targetIndex)
			{
			case 0:
				setPortrait(slotUnitA.unitType);
				break;
			case 1:
				setPortrait(slotUnitB.unitType);
				break;
			case 2:
				setPortrait(slotUnitC.unitType);
				break;
			default:
				break;
			}
			break;

		// Hero down: it waits while a joined partner still stands; then story battles continue the
		// story and all others show screen 27.
		case 7:
			if(rightUnit.subState != 8 && Screens.partnerJoined)
				break;
			if(Screens.stage == 36 && variant == 0 || Screens.stage == 49 && variant == 2)
			{
				Screens.finishBattleEvent();
				Screens.advanceStory();
				break;
			}
			GameCanvas.changeScreen(27);
			break;

		// A fallen partner waits for the hero to fall too.
		case 8:
			if(leftUnit.subState == 7)
			{
				if(Screens.stage == 36 && variant == 0 || Screens.stage == 49 && variant == 2)
				{
					Screens.finishBattleEvent();
					Screens.advanceStory();
					break;
				}
				GameCanvas.changeScreen(27);
			}
			break;

		case 9:
			// With a partner, key mask 3 toggles healTarget: 0 ends at 1 and 1 ends at 0. Without
			// a partner it stays 0.
			if(GameCanvas.isPressed(3))
			{
				if(Screens.partnerJoined)
				{
					int next;
					if(Screens.healTarget++ > 0)
					{
						next = 0;
					} else
					{
						next = Screens.healTarget;
						Screens.healTarget = next + 1;
					}
					Screens.healTarget = next;
					break;
				}
				Screens.healTarget = 0;
				break;
			}
			if(GameCanvas.isPressed(1048576))
			{
				// Confirming casts in state 13 and pays the heal's cost.
				setState(13, tableValue(unitType, 0, 5), 0, 0);
				stats[1] -= nextCost();
				break;
			}
			if(GameCanvas.isPressed(131072))
			{
				skillMaskA = 0;
				setState(27, tableValue(unitType, 0, 0), 0, 0);
			}
			break;

		// Hit reactions end in the waiting state 24.
		case 12:
			if(animEnded)
				setState(24, tableValue(unitType, 0, 0), 0, 0);
			break;

		// Cast resolution at animation end. At most one branch runs, tested in the order below, so
		// a mask with several bits uses the first match.
		case 13:
			if(animEnded)
			{
				if((skillMaskA & skillBitsA[1]) != 0)
				{
					// Heal effects appear at laneY - 20 for target 0 and at 100 for target 1,
					// since laneY - 20 - (laneY - 120) = 100.
					EffectSprite.spawn(27, 0, 49920, laneY - 20 - Screens.healTarget * (laneY - 120) << 8, 0, false, 4, -1);
					if(Screens.healTarget == 0)
					{
						// The amount is (15 + 5 * level) percent of the cap, taken from
						// maxStats[0] / 100. Example: a cap of 480 at level 2 heals 4 * 25 = 100.
						int amt = leftUnit.maxStats[0] / 100 * (15 + Screens.heroSkillLevels[1] * 5);
						if(leftUnit.stats[0] + amt > leftUnit.maxStats[0])
						{
							amt = leftUnit.maxStats[0] - leftUnit.stats[0];
							leftUnit.stats[0] = leftUnit.maxStats[0];
						} else
						{
							leftUnit.stats[0] += amt;
						}
						EffectSprite.spawn(amt, 85, 49920, laneY - 20 - Screens.healTarget * (laneY - 120) << 8, 0, false, 2048, 6);
					} else
					{
						int amt = rightUnit.maxStats[0] / 100 * (15 + Screens.heroSkillLevels[1] * 5);
						if(rightUnit.stats[0] + amt > rightUnit.maxStats[0])
						{
							amt = rightUnit.maxStats[0] - rightUnit.stats[0];
							rightUnit.stats[0] = rightUnit.maxStats[0];
						} else
						if(rightUnit.stats[0] != 0)
						{
							rightUnit.stats[0] += amt;
						} else
						{
							// A fallen partner gets no heal and shows 0.
							amt = 0;
						}
						EffectSprite.spawn(amt, 85, 49920, laneY - 20 - Screens.healTarget * (laneY - 120) << 8, 0, false, 2048, 6);
					}
					flipX = false;
					// Heals end the turn at once, without waiting for an effect.
					endTurn();
					break;
				}
				if((skillMaskA & skillBitsA[2]) != 0)
				{
					// Skill 2 hits every enemy now, and a roll of 20 or less adds status 7 for 2
					// turns.
					activeEffect = EffectSprite.spawn(18, 0, 21760, 30720, 0, false, 4, -1);
					setState(29, tableValue(unitType, 0, 0), 0, 0);
					for(int i = 0; i < GameCanvas.enemyUnits.length; i++)
						if(GameCanvas.enemyUnits[i] != null)
						{
							GameCanvas.enemyUnits[i].applyDamage(stats[2], this);
							if(GameCanvas.randomRange(0, 100) <= 20)
								GameCanvas.enemyUnits[i].cooldowns[7] = 2;
						}
					break;
				}
				if((skillMaskA & skillBitsA[3]) != 0)
				{
					// Skill 3 only plays its effect; its status was set when it was chosen.
					activeEffect = EffectSprite.spawn(9, 13, 49920, laneY << 8, 0, false, 4, -1);
					setState(29, tableValue(unitType, 0, 0), 0, 0);
					break;
				}
				if((skillMaskA & skillBitsA[6]) != 0)
				{
					activeEffect = EffectSprite.spawn(16, 0, 15360, 42240, 0, false, 4, -1);
					setState(29, tableValue(unitType, 0, 0), 0, 0);
					for(int i = 0; i < GameCanvas.enemyUnits.length; i++)
						if(GameCanvas.enemyUnits[i] != null)
							GameCanvas.enemyUnits[i].applyDamage(stats[2], this);
					break;
				}
				if((skillMaskB & skillBitsB[0]) != 0)
				{
					// Partner skill 0 deals its damage in state 29 once the effect finishes.
					activeEffect = EffectSprite.spawn(14, 3, 19200, 0 + Screens.targetIndex * 80 << 8, 0, false, 4, -1);
					setState(29, tableValue(unitType, 0, 0), 0, 0);
					break;
				}
				if((skillMaskB & skillBitsB[1]) != 0)
				{
					activeEffect = EffectSprite.spawn(22, 0, xPos, yPos - 5120, 0, false, 4, -1);
					EffectSprite.spawn(22, 0, leftUnit.xPos, leftUnit.yPos - 5120, 0, false, 4, -1);
					// Partner skill 1 gives both heroes status 3, which makes damage taken three
					// quarters.
					cooldowns[3] = 5;
					leftUnit.cooldowns[3] = 5;
					setState(29, tableValue(unitType, 0, 0), 0, 0);
					break;
				}
				if((skillMaskB & skillBitsB[2]) != 0)
				{
					activeEffect = EffectSprite.spawn(20, 0, 15360, 15360, 0, false, 4, -1);
					EffectSprite.spawn(20, 0, 15360, 37120, 0, false, 4, -1);
					setState(29, tableValue(unitType, 0, 0), 0, 0);
					for(int i = 0; i < GameCanvas.enemyUnits.length; i++)
						if(GameCanvas.enemyUnits[i] != null)
						{
							GameCanvas.enemyUnits[i].applyDamage(stats[2], this);
							if(GameCanvas.randomRange(0, 100) < 30)
								GameCanvas.enemyUnits[i].cooldowns[5] = 3;
						}
					break;
				}
				if((skillMaskB & skillBitsB[3]) != 0)
				{
					activeEffect = EffectSprite.spawn(18, 1, 15360, 23040, 0, false, 4, -1);
					EffectSprite.spawn(18, 1, 15360, 44800, 0, false, 4, -1);
					setState(29, tableValue(unitType, 0, 0), 0, 0);
					for(int i = 0; i < GameCanvas.enemyUnits.length; i++)
						if(GameCanvas.enemyUnits[i] != null)
						{
							GameCanvas.enemyUnits[i].applyDamage(stats[2], this);
							if(GameCanvas.randomRange(0, 100) < 30)
								GameCanvas.enemyUnits[i].cooldowns[6] = 2;
						}
					break;
				}
				if((skillMaskB & skillBitsB[4]) != 0)
				{
					activeEffect = EffectSprite.spawn(19, 0, 15360, 33280, 0, false, 4, -1);
					setState(29, tableValue(unitType, 0, 0), 0, 0);
					for(int i = 0; i < GameCanvas.enemyUnits.length; i++)
						if(GameCanvas.enemyUnits[i] != null)
						{
							GameCanvas.enemyUnits[i].applyDamage(stats[2], this);
							if(GameCanvas.randomRange(0, 100) < 20)
								GameCanvas.enemyUnits[i].cooldowns[7] = 2;
						}
					break;
				}
				if((skillMaskB & skillBitsB[5]) != 0)
				{
					activeEffect = EffectSprite.spawn(23, 0, GameCanvas.enemyUnits[Screens.targetIndex].xPos, GameCanvas.enemyUnits[Screens.targetIndex].yPos, 0, false, 4, -1);
					setState(29, tableValue(unitType, 0, 0), 0, 0);
					GameCanvas.enemyUnits[Screens.targetIndex].applyDamage(stats[2], this);
					break;
				}
				if((skillMaskB & skillBitsB[6]) != 0)
				{
					activeEffect = EffectSprite.spawn(21, 0, xPos, yPos - 5120, 0, false, 4, -1);
					EffectSprite.spawn(21, 0, leftUnit.xPos, leftUnit.yPos - 5120, 0, false, 4, -1);
					// Partner skill 6 gives both heroes status 4, which adds 10 to the critical
					// roll.
					cooldowns[4] = 5;
					leftUnit.cooldowns[4] = 5;
					setState(29, tableValue(unitType, 0, 0), 0, 0);
					break;
				}
				if((skillMaskB & skillBitsB[7]) != 0)
				{
					activeEffect = EffectSprite.spawn(18, 0, 21760, 30720, 0, false, 4, -1);
					setState(29, tableValue(unitType, 0, 0), 0, 0);
					for(int i = 0; i < GameCanvas.enemyUnits.length; i++)
						if(GameCanvas.enemyUnits[i] != null)
						{
							GameCanvas.enemyUnits[i].applyDamage(stats[2], this);
							if(GameCanvas.randomRange(0, 100) > 50)
								GameCanvas.enemyUnits[i].cooldowns[randomSlots[GameCanvas.randomRange(0, randomSlots.length - 1)]] = 3;
						}
					break;
				}
				if((skillMaskB & skillBitsB[8]) != 0)
				{
					activeEffect = EffectSprite.spawn(15, 2, xPos, yPos, 0, false, 4, -1);
					EffectSprite.spawn(15, 2, leftUnit.xPos, leftUnit.yPos, 0, false, 4, -1);
					setState(29, tableValue(unitType, 0, 0), 0, 0);
					// Partner skill 8 gives both heroes status 8, which leaves them at 1 stats[0]
					// instead of falling.
					cooldowns[8] = 5;
					leftUnit.cooldowns[8] = 5;
					break;
				}
				if((skillMaskB & skillBitsB[9]) != 0)
				{
					// Partner skill 9 deals its damage in state 29 while the effect shows image
					// 10.
					activeEffect = EffectSprite.spawn(14, 1, 21760, 30720, 0, false, 4, -1);
					EffectSprite.spawn(15, 0, 21760, 30720, 0, false, 4, -1);
					setState(29, tableValue(unitType, 0, 0), 0, 0);
					break;
				}
				// Specials go through state 23, which starts the second effect.
				if((skillMaskA & 0x800) != 0)
				{
					activeEffect = EffectSprite.spawn(9, 8, 30720, 35840, 0, false, 4, -1);
					setState(23, tableValue(unitType, 0, 0), 0, 0);
					break;
				}
				if((skillMaskB & 0x800) != 0)
				{
					activeEffect = EffectSprite.spawn(9, 8, 30720, 35840, 0, false, 4, -1);
					setState(23, tableValue(unitType, 0, 0), 0, 0);
					break;
				}
				if((skillMaskA & skillBitsA[7]) != 0)
				{
					activeEffect = EffectSprite.spawn(21, 0, xPos, yPos - 5120, 0, false, 4, -1);
					EffectSprite.spawn(21, 0, rightUnit.xPos, rightUnit.yPos - 5120, 0, false, 4, -1);
					// Hero skill 7 gives both heroes status 9; with it, endTurn may hand the
					// partner's turn back to the hero on a roll below 10.
					cooldowns[9] = 5;
					rightUnit.cooldowns[9] = 5;
					setState(29, tableValue(unitType, 0, 0), 0, 0);
				}
			}
			break;

		// Exit animation: at its end moveLock is released and the screen changes to 17. An
		// escaping hero keeps running right 5 pixels a tick.
		case 14:
			if(animEnded)
			{
				moveLock = 0;
				if(Screens.escaped)
				{
					setState(14, tableValue(unitType, 0, 1), 0, 0);
					flipX = true;
				} else
				{
					setState(14, tableValue(unitType, 0, 0), 0, 0);
					flipX = false;
				}
				// Stage 49 with variant 2 records shared value 6.
				if(Screens.stage == 49 && variant == 2)
					LevelRecord.sharedValues[6] = 1;
				GameCanvas.changeScreen(17);
			}
			if(Screens.escaped)
				xPos += 1280;
			break;

		case 15:
			if(animEnded)
				endTurn();
			break;

		case 17:
			if(animEnded)
				setState(24, tableValue(unitType, 0, 0), 0, 0);
			break;

		// Walk back to x 195 at the unit's own y, then state 25 with animation 0.
		case 22:
			switch(unitType)
			{
			case 56:
				moveTowardTarget(195, 120, 15, 25, 0);
				break;
			case 57:
				moveTowardTarget(195, laneY, 15, 25, 0);
				break;
			default:
				break;
			}
			break;

		// Special, second stage: once the first effect ends, the second plays and every enemy
		// takes stats[2], multiplied in applyDamage.
		case 23:
			if(activeEffect != null && activeEffect.finished)
			{
				if((skillMaskA & 0x800) != 0)
				{
					activeEffect = EffectSprite.spawn(16, 2, 21760, 42240, 0, false, 4, -1);
					for(int i = 0; i < GameCanvas.enemyUnits.length; i++)
						if(GameCanvas.enemyUnits[i] != null)
							GameCanvas.enemyUnits[i].applyDamage(stats[2], this);
					setState(29, tableValue(unitType, 0, 0), 0, 0);
					break;
				}
				if((skillMaskB & 0x800) != 0)
				{
					activeEffect = EffectSprite.spawn(14, 0, 21760, 23040, 0, false, 4, -1);
					EffectSprite.spawn(14, 1, 21760, 23040, 0, false, 4, -1);
					EffectSprite.spawn(14, 2, 21760, 23040, 0, false, 4, -1);
					for(int i = 0; i < GameCanvas.enemyUnits.length; i++)
						if(GameCanvas.enemyUnits[i] != null)
							GameCanvas.enemyUnits[i].applyDamage(stats[2], this);
					setState(29, tableValue(unitType, 0, 0), 0, 0);
				}
			}
			break;

		// Waits until turnSide names this unit's side. The hero also counts down both heroes'
		// statuses, and each unit clears its guard.
		case 24:
			switch(unitType)
			{
			case 56:
				if(Screens.turnSide == 1)
				{
					setState(1, tableValue(unitType, 0, 0), 0, 0);
					effectBits &= ~1;
				}
				break;
			case 57:
				if(Screens.turnSide == 0)
				{
					tickCooldowns();
					setState(1, tableValue(unitType, 0, 0), 0, 0);
					effectBits &= ~1;
				}
				break;
			default:
				break;
			}
			// The hero's wait also checks for the end of the battle once no enemies remain or
			// after an escape.
			if(leftUnit.subState != 14 && leftUnit.subState == 24 && (unitsAlive <= 0 || Screens.escaped))
			{
				GameCanvas.checkBattleEnd();
				Screens.escaped = false;
			}
			break;

		// Skill 9's hits: the first spawns at once, later ones when the previous effect has
		// finished and the target is out of its hit state; the hit that brings the count to 0
		// deals seven times stats[2]. The target is held in state 17 while hits remain.
		case 25:
			if((skillMaskA & skillBitsA[9]) != 0 && cooldowns[10] > 0)
			{
				flipX = false;
				if(activeEffect == null)
				{
					cooldowns[10]--;
					activeEffect = EffectSprite.spawn(9, 0 + GameCanvas.randomRange(0, 2), GameCanvas.enemyUnits[Screens.targetIndex].xPos, GameCanvas.enemyUnits[Screens.targetIndex].yPos - 5120, 0, false, 4, -1);
					EffectSprite.spawn(9, 3, GameCanvas.enemyUnits[Screens.targetIndex].xPos, GameCanvas.enemyUnits[Screens.targetIndex].yPos - 5120, 0, false, 4, -1);
				} else
				if(activeEffect.finished && GameCanvas.enemyUnits[Screens.targetIndex].subState != 17)
				{
					cooldowns[10]--;
					activeEffect = EffectSprite.spawn(9, 0 + GameCanvas.randomRange(0, 2), GameCanvas.enemyUnits[Screens.targetIndex].xPos, GameCanvas.enemyUnits[Screens.targetIndex].yPos - 5120, 0, false, 4, -1);
					EffectSprite.spawn(9, 3, GameCanvas.enemyUnits[Screens.targetIndex].xPos, GameCanvas.enemyUnits[Screens.targetIndex].yPos - 5120, 0, false, 4, -1);
					if(cooldowns[10] == 0)
						GameCanvas.enemyUnits[Screens.targetIndex].applyDamage(stats[2] * 7, this);
				}
				if(cooldowns[10] != 0)
					GameCanvas.enemyUnits[Screens.targetIndex].setState(17, tableValue(GameCanvas.enemyUnits[Screens.targetIndex].unitType, 0, 3), 0, 0);
				break;
			}
			// With no hits pending, the turn ends.
			flipX = false;
			endTurn();
			break;

		case 26:
			// Backing out of items is refused while itemMode is 7.
			if(Screens.itemMode != 7 && GameCanvas.isPressed(131072))
				setState(1, tableValue(unitType, 0, 0), 0, 0);
			break;

		// Skill list: three rows (skillCursor 0 to 2) over ten skills (skillScroll 0 to 7), so the
		// skill index is cursor + scroll. Keys act only once skillWindowSlide reaches 50.
		case 27:
			if(GameCanvas.isPressed(131072))
			{
				setState(1, tableValue(unitType, 0, 0), 0, 0);
				Screens.skillCursor = 0;
				Screens.skillScroll = 0;
				break;
			}
			if(GameCanvas.isPressed(1) && Screens.skillWindowSlide == 50)
			{
				// Up on the top row scrolls; at the very top it wraps to skill 9 if that is
				// learned, else stays at 0.
				if(Screens.skillCursor <= 0)
				{
					if(Screens.skillScroll == 0)
					{
						// wrap around to the last skill
						Screens.skillCursor = 2;
						Screens.skillScroll = 7;
						switch(unitType)
						{
						case 56:
							if(Screens.partnerSkillLevels[Screens.skillCursor + Screens.skillScroll] <= 0)
							{
								Screens.skillCursor = 0;
								Screens.skillScroll = 0;
							}
							break;
						case 57:
							if(Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] <= 0)
							{
								Screens.skillCursor = 0;
								Screens.skillScroll = 0;
							}
							break;
						default:
							break;
						}
					} else
					{
						int next;
						// Net effect: skillScroll drops by one. Example: 3 becomes 2.
						if(Screens.skillScroll-- <= 0)
						{
							next = 0;
						} else
						{
							next = Screens.skillScroll;
							Screens.skillScroll = next - 1;
						}
						Screens.skillScroll = next;
					}
				} else
				{
					int next;
					// Same pattern: skillCursor drops by one.
					if(Screens.skillCursor-- <= 0)
					{
						next = 0;
					} else
					{
						next = Screens.skillCursor;
						Screens.skillCursor = next - 1;
					}
					Screens.skillCursor = next;
				}
				if(!Screens.tutorial)
					Screens.messageTimer = 0;
				break;
			}
			if(GameCanvas.isPressed(2) && Screens.skillWindowSlide == 50)
			{
				// Down moves the cursor, then scrolls, stepping back if the new skill has level 0;
				// past skill 9 it wraps to the top.
				if(Screens.skillCursor < 2)
				{
					Screens.skillCursor++;
					switch(unitType)
					{
					case 56:
						if(Screens.partnerSkillLevels[Screens.skillCursor + Screens.skillScroll] <= 0)
							Screens.skillCursor--;
						break;
					case 57:
						if(Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] <= 0)
							Screens.skillCursor--;
						break;
					default:
						break;
					}
				} else
				if(Screens.skillCursor + Screens.skillScroll < 9)
				{
					Screens.skillScroll++;
					switch(unitType)
					{
					case 56:
						if(Screens.partnerSkillLevels[Screens.skillCursor + Screens.skillScroll] <= 0)
							Screens.skillScroll--;
						break;
					case 57:
						if(Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] <= 0)
							Screens.skillScroll--;
						break;
					default:
						break;
					}
				} else
				{
					Screens.skillCursor = 0;
					Screens.skillScroll = 0;
				}
				if(!Screens.tutorial)
					Screens.messageTimer = 0;
				break;
			}
			// Picking a skill needs stats[1] of at least nextCost(); the skill's bit is recorded
			// and the window slide restarts.
			if(GameCanvas.isPressed(1048576) && Screens.skillWindowSlide == 50 && stats[1] >= nextCost())
			{
				switch(unitType)
				{
				case 56:
					if(Screens.partnerSkillLevels[Screens.skillCursor + Screens.skillScroll] > 0 && stats[1] >= nextCost())
					{
						stats[1] = stats[1] < 0 ? 0 : stats[1];
						skillMaskB |= skillBitsB[Screens.skillCursor + Screens.skillScroll];
						switch(Screens.skillCursor + Screens.skillScroll)
						{
						// Partner skills 0 and 5 need a target and are paid later through
						// heldCost; the rest cast now with animation column 5 or the one after it,
						// chosen at random.
						case 0:
						case 5:
							setState(6, tableValue(unitType, 0, 0), 0, 0);
							if(slotUnitA != null)
							{
								Screens.targetIndex = 0;
								break;
							}
							if(slotUnitB != null)
							{
								Screens.targetIndex = 1;
								break;
							}
							if(slotUnitC != null)
								Screens.targetIndex = 2;
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 6:
						case 7:
						case 8:
						case 9:
							EffectSprite.spawn(9, 7, xPos, yPos - 7680, 0, false, 4, -1);
							setState(13, tableValue(unitType, 0, 5) + GameCanvas.randomRange(0, 1), 0, 0);
							stats[1] -= nextCost();
							stats[1] = stats[1] < 0 ? 0 : stats[1];
							break;
						default:
							break;
						}
					}
					break;

				case 57:
					if(Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] > 0)
					{
						skillMaskA |= skillBitsA[Screens.skillCursor + Screens.skillScroll];
						switch(Screens.skillCursor + Screens.skillScroll)
						{
						// Hero skills 0, 4, 5, 8 and 9 need a target, skill 1 chooses whom to heal
						// in state 9, and skills 2, 3, 6 and 7 cast and pay now.
						case 0:
						case 4:
						case 5:
						case 8:
						case 9:
							setState(6, tableValue(unitType, 0, 0), 0, 0);
							if(slotUnitA != null)
							{
								Screens.targetIndex = 0;
								break;
							}
							if(slotUnitB != null)
							{
								Screens.targetIndex = 1;
								break;
							}
							if(slotUnitC != null)
								Screens.targetIndex = 2;
							break;
						case 1:
							setState(9, tableValue(unitType, 0, 0), 0, 0);
							break;
						case 2:
							setState(13, tableValue(unitType, 0, 5), 0, 0);
							EffectSprite.spawn(9, 7, xPos, yPos - 7680, 0, false, 4, -1);
							stats[1] -= nextCost();
							stats[1] = stats[1] < 0 ? 0 : stats[1];
							break;
						case 3:
							EffectSprite.spawn(9, 7, xPos, yPos - 7680, 0, false, 4, -1);
							// Skill 3 puts status 2 on the hero for 5 turns.
							cooldowns[2] = 5;
							setState(13, tableValue(unitType, 0, 5), 0, 0);
							stats[1] -= nextCost();
							stats[1] = stats[1] < 0 ? 0 : stats[1];
							break;
						case 6:
						case 7:
							EffectSprite.spawn(9, 7, xPos, yPos - 7680, 0, false, 4, -1);
							setState(13, tableValue(unitType, 0, 5), 0, 0);
							stats[1] -= nextCost();
							stats[1] = stats[1] < 0 ? 0 : stats[1];
							break;
						default:
							break;
						}
					}
					break;

				default:
					break;
				}
				Screens.skillWindowSlide = 0;
				Screens.messageTimer = 0;
			}
			break;

		// Waiting on an effect. Skill 9 first alternates attacks with state 25 until its hits run
		// out.
		case 29:
			if((skillMaskA & skillBitsA[9]) != 0 && cooldowns[10] > 0)
			{
				// With hits left and the target standing, attack again in state 5; otherwise walk
				// back and drop the skill.
				if(GameCanvas.enemyUnits[Screens.targetIndex] != null && GameCanvas.enemyUnits[Screens.targetIndex].subState != 7)
				{
					setState(5, tableValue(unitType, 0, 2), 0, 0);
					break;
				}
				flipX = true;
				EffectSprite.spawn(9, 11, xPos - 2560, yPos, 0, false, 4, -1);
				setState(22, tableValue(unitType, 0, 1), 0, 0);
				skillMaskA = 0;
				break;
			}
			// When the effect ends, partner skill 0 deals its damage (a roll below 50 adds status
			// 1 for 2 turns) and the turn ends.
			if(activeEffect != null && activeEffect.finished)
			{
				if((skillMaskB & skillBitsB[0]) != 0)
				{
					GameCanvas.enemyUnits[Screens.targetIndex].applyDamage(stats[2], this);
					if(GameCanvas.randomRange(0, 100) < 50)
						GameCanvas.enemyUnits[Screens.targetIndex].cooldowns[1] = 2;
				}
				flipX = false;
				endTurn();
				break;
			}
			// Partner skill 9 hits every enemy on each tick the effect shows image 10.
			if((skillMaskB & skillBitsB[9]) != 0 && activeEffect != null && activeEffect.imageId == 10)
			{
				for(int i = 0; i < GameCanvas.enemyUnits.length; i++)
					if(GameCanvas.enemyUnits[i] != null)
					{
						GameCanvas.enemyUnits[i].applyDamage(stats[2], this);
						if(GameCanvas.randomRange(0, 100) < 50 && GameCanvas.enemyUnits[Screens.targetIndex] != null)
							GameCanvas.enemyUnits[Screens.targetIndex].cooldowns[1] = 3;
					}
			}
			break;

		// Runs away 5 pixels a tick; past pixel x 240 the escape counts.
		case 30:
			xPos += 1280;
			if(xPos >> 8 > 240)
				Screens.escaped = true;
			break;

		case 31:
			// Escape after 6 ticks: spawnMode 0 succeeds on a roll of 30 or less, making both
			// standing heroes run (state 30) with notice 5; otherwise, and always in mode 1, both
			// restore their saved states. Mode 2 runs at once.
			switch(spawnMode)
			{
			case 0:
				if(stateTimer > 6)
				{
					if(GameCanvas.randomRange(0, 100) <= 30)
					{
						if(leftUnit.subState != 7)
							leftUnit.setState(30, tableValue(unitType, 0, 1), 0, 0);
						if(rightUnit.subState != 8)
							rightUnit.setState(30, tableValue(unitType, 0, 1), 0, 0);
						Screens.showNotice(5);
					} else
					{
						if(savedStateA == 1)
						{
							if(leftUnit.subState != 7)
								leftUnit.setState(25, tableValue(unitType, 0, 0), 0, 0);
						} else
						if(leftUnit.subState != 7)
							leftUnit.setState(savedStateA, tableValue(unitType, 0, 0), 0, 0);
						if(savedStateB == 1)
						{
							if(rightUnit.subState != 8)
								rightUnit.setState(25, tableValue(unitType, 0, 0), 0, 0);
						} else
						if(rightUnit.subState != 8)
							rightUnit.setState(savedStateB, tableValue(unitType, 0, 0), 0, 0);
						leftUnit.flipX = false;
						rightUnit.flipX = false;
					}
				}
				break;

			case 1:
				if(stateTimer > 6)
				{
					if(savedStateA == 1)
						leftUnit.setState(25, tableValue(unitType, 0, 0), 0, 0);
					else
						leftUnit.setState(savedStateA, tableValue(unitType, 0, 0), 0, 0);
					if(savedStateB == 1)
						rightUnit.setState(25, tableValue(unitType, 0, 0), 0, 0);
					else
						rightUnit.setState(savedStateB, tableValue(unitType, 0, 0), 0, 0);
					leftUnit.flipX = false;
					rightUnit.flipX = false;
				}
				break;

			case 2:
				setState(30, tableValue(unitType, 0, 1), 0, 0);
				break;

			default:
				break;
			}
			break;

		// Item target: alone, the hero always gets it; with a partner, key mask 3 toggles
		// healTarget as in state 9. The heal amount is shown at once and state 33 applies the
		// item.
		case 32:
			if(!Screens.partnerJoined)
			{
				if(GameCanvas.isPressed(1048576))
				{
					setState(33, tableValue(unitType, 0, 5), 0, 0);
					activeEffect = EffectSprite.spawn(27, 0, xPos, yPos - 5120, 0, true, 4, -1);
					Screens.itemTarget = 0;
					int amt = Screens.itemHealAmount();
					EffectSprite.spawn(amt, 85, xPos, yPos, 0, false, 2048, 6);
				}
			} else
			{
				if(GameCanvas.isPressed(3))
				{
					int next;
					if(Screens.healTarget++ > 0)
					{
						next = 0;
					} else
					{
						next = Screens.healTarget;
						Screens.healTarget = next + 1;
					}
					Screens.healTarget = next;
				}
				if(GameCanvas.isPressed(1048576))
				{
					setState(33, tableValue(unitType, 0, 5), 0, 0);
					if(Screens.healTarget == 0)
					{
						Screens.itemTarget = 0;
						int amt = Screens.itemHealAmount();
						activeEffect = EffectSprite.spawn(27, 0, leftUnit.xPos, leftUnit.yPos - 5120, 0, true, 4, -1);
						EffectSprite.spawn(amt, 85, leftUnit.xPos, leftUnit.yPos, 0, false, 2048, 6);
					} else
					if(Screens.healTarget == 1)
					{
						Screens.itemTarget = 1;
						int amt = Screens.itemHealAmount();
						activeEffect = EffectSprite.spawn(27, 0, rightUnit.xPos, rightUnit.yPos - 5120, 0, true, 4, -1);
						EffectSprite.spawn(amt, 85, rightUnit.xPos, rightUnit.yPos, 0, false, 2048, 6);
					}
				}
			}
			if(GameCanvas.isPressed(131072))
				setState(26, tableValue(unitType, 0, 0), 0, 0);
			break;

		// After the item effect, a used item ends the turn through state 25; otherwise items are
		// locked for this turn and the menu returns.
		case 33:
			if(activeEffect.finished)
			{
				activeEffect = null;
				if(Screens.useItem())
				{
					setState(25, 0, 0, 0);
				} else
				{
					setState(1, tableValue(unitType, 0, 0), 0, 0);
					Screens.itemsAllowed = false;
				}
				// Tutorial step 5 advances after the item.
				if(Screens.tutorial && Screens.tutorialStep == 5)
				{
					Screens.tutorialStep = 6;
					Screens.messageTimer = 0;
				}
			}
			break;

		default:
			break;
		}
		// Markers are updated every tick, after the state logic.
		updateMarkers();
		if(animEnded && (animFlags & 2) != 0)
			applyTableEntry(defaultFrame);
		applyContactDamage();
	}

	/**
	 * Counts down statuses 0 to 9 of both heroes once, when the hero's turn starts in state 24;
	 * slot 10 is left alone.
	 */
	private static void tickCooldowns()
	{
		for(int i = 0; i < 2; i++)
		{
			Unit u;
			if(i == 0)
				u = leftUnit;
			else
				u = rightUnit;
			for(int j = 0; j < u.cooldowns.length - 1; j++)
				if(u.cooldowns[j] != 0)
					u.cooldowns[j]--;
		}
	}

	/**
	 * Cost of the skill under the cursor for the hero in state 27 or 13, else for the partner in
	 * those states, else 0: a base from levelCosts or levelLimits plus a per-level step times
	 * (level - 1). Example: hero skill 3 at level 2 costs levelCosts[3] + 20.
	 */
	static int nextCost()
	{
		if((leftUnit.subState == 27) || leftUnit.subState == 13)
			switch(Screens.skillCursor + Screens.skillScroll)
			{
			case 0:
				return levelCosts[0] + 4 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 1:
				return levelCosts[1] + 10 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 2:
				return levelCosts[2] + 12 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 3:
				return levelCosts[3] + 20 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 4:
				return levelCosts[4] + 30 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 5:
				return levelCosts[5] + 58 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 6:
				return levelCosts[6] + 60 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 7:
				return levelCosts[7] + 60 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 8:
				return levelCosts[8] + 80 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 9:
				return levelCosts[9] + 100 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);
			}
		if((rightUnit.subState == 27) || rightUnit.subState == 13)
			switch(Screens.skillCursor + Screens.skillScroll)
			{
			case 0:
				return levelLimits[0] + 6 * (Screens.partnerSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 1:
				return levelLimits[1] + 10 * (Screens.partnerSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 2:
				return levelLimits[2] + 20 * (Screens.partnerSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 3:
				return levelLimits[3] + 24 * (Screens.partnerSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 4:
				return levelLimits[4] + 30 * (Screens.partnerSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 5:
				return levelLimits[5] + 58 * (Screens.partnerSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 6:
				return levelLimits[6] + 70 * (Screens.partnerSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 7:
				return levelLimits[7] + 80 * (Screens.partnerSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 8:
				return levelLimits[8] + 100 * (Screens.partnerSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);

			case 9:
				return levelLimits[9] + 160 * (Screens.partnerSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);
			}
		return 0;
	}

	/**
	 * Cost of the skill recorded in the masks during target selection (state 6), first match in
	 * the listed order; the level is still read at the cursor position.
	 */
	private static int heldCost()
	{
		if(leftUnit.subState == 6)
		{
			if((skillMaskA & skillBitsA[0]) != 0)
				return levelCosts[0] + 4 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);
			if((skillMaskA & skillBitsA[1]) != 0)
				return levelCosts[1] + 10 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);
			if((skillMaskA & skillBitsA[4]) != 0)
				return levelCosts[4] + 30 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);
			if((skillMaskA & skillBitsA[5]) != 0)
				return levelCosts[5] + 58 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);
			if((skillMaskA & skillBitsA[7]) != 0)
				return levelCosts[7] + 60 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);
			if((skillMaskA & skillBitsA[8]) != 0)
				return levelCosts[8] + 80 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);
			if((skillMaskA & skillBitsA[9]) != 0)
				return levelCosts[9] + 100 * (Screens.heroSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);
		}
		if(rightUnit.subState == 6)
		{
			if((skillMaskB & skillBitsB[0]) != 0)
				return levelLimits[0] + 6 * (Screens.partnerSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);
			if((skillMaskB & skillBitsB[5]) != 0)
				return levelLimits[5] + 58 * (Screens.partnerSkillLevels[Screens.skillCursor + Screens.skillScroll] - 1);
		}
		return 0;
	}

	/**
	 * Same formulas for an explicit skill index, for the hero in state 27 or 1 first, then for the
	 * partner.
	 */
	static int skillCost(int skill)
	{
		if(leftUnit.subState == 27 || leftUnit.subState == 1)
			switch(skill)
			{
			case 0:
				return levelCosts[0] + 4 * (Screens.heroSkillLevels[skill] - 1);
			case 1:
				return levelCosts[1] + 10 * (Screens.heroSkillLevels[skill] - 1);
			case 2:
				return levelCosts[2] + 12 * (Screens.heroSkillLevels[skill] - 1);
			case 3:
				return levelCosts[3] + 20 * (Screens.heroSkillLevels[skill] - 1);
			case 4:
				return levelCosts[4] + 30 * (Screens.heroSkillLevels[skill] - 1);
			case 5:
				return levelCosts[5] + 58 * (Screens.heroSkillLevels[skill] - 1);
			case 6:
				return levelCosts[6] + 60 * (Screens.heroSkillLevels[skill] - 1);
			case 7:
				return levelCosts[7] + 60 * (Screens.heroSkillLevels[skill] - 1);
			case 8:
				return levelCosts[8] + 80 * (Screens.heroSkillLevels[skill] - 1);
			case 9:
				return levelCosts[9] + 100 * (Screens.heroSkillLevels[skill] - 1);
			}
		if(rightUnit.subState == 27 || rightUnit.subState == 1)
			switch(skill)
			{
			case 0:
				return levelLimits[0] + 6 * (Screens.partnerSkillLevels[skill] - 1);
			case 1:
				return levelLimits[1] + 10 * (Screens.partnerSkillLevels[skill] - 1);
			case 2:
				return levelLimits[2] + 20 * (Screens.partnerSkillLevels[skill] - 1);
			case 3:
				return levelLimits[3] + 24 * (Screens.partnerSkillLevels[skill] - 1);
			case 4:
				return levelLimits[4] + 30 * (Screens.partnerSkillLevels[skill] - 1);
			case 5:
				return levelLimits[5] + 58 * (Screens.partnerSkillLevels[skill] - 1);
			case 6:
				return levelLimits[6] + 70 * (Screens.partnerSkillLevels[skill] - 1);
			case 7:
				return levelLimits[7] + 80 * (Screens.partnerSkillLevels[skill] - 1);
			case 8:
				return levelLimits[8] + 100 * (Screens.partnerSkillLevels[skill] - 1);
			case 9:
				return levelLimits[9] + 160 * (Screens.partnerSkillLevels[skill] - 1);
			}
		return 0;
	}

	/**
	 * Places the battle heroes' status markers: statuses 0 to 7 in a row near the screen bottom,
	 * 20 pixels apart (the hero's from x 10 rightward, the partner's from x 230 leftward), and
	 * statuses 8 and 9 beside the unit.
	 */
	private void updateMarkers()
	{
		int i = 0;
		switch(unitType)
		{
		default:
			break;

		case 56:
			for(int j = 0; j < cooldowns.length - 1; j++)
				if(cooldowns[j] != 0 && GameCanvas.screenState != 17)
				{
					// The first placement counts every active status 0 to 7; the second loop below
					// then packs them in order.
					i = 0;
					for(int k = 0; k < 8; k++)
						if(cooldowns[k] != 0)
							i++;

					if(markers[j] == null)
					{
						int markerX;
						int markerY;
						// Statuses 8 and 9 sit 30 pixels left of the partner when it is flipped,
						// right otherwise, 40 pixels up when both are active and 62 pixels up
						// otherwise.
						if(j >= 8)
						{
							if(rightUnit.flipX)
								markerX = rightUnit.xPos - 7680;
							else
								markerX = rightUnit.xPos + 7680;
							if(j == 8 && cooldowns[9] != 0)
								markerY = rightUnit.yPos - 10240;
							else
							if(j == 9 && cooldowns[8] != 0)
								markerY = rightUnit.yPos - 10240;
							else
								markerY = rightUnit.yPos - 15872;
						} else
						{
							if(i - 1 < 6)
								markerX = 230 - (i - 1) % 6 * 20 << 8;
							else
								markerX = 190 - (i - 1) % 6 * 20 << 8;
							// The first six sit at y 250; the seventh and eighth move to y 290,
							// with x starting again from 190.
							markerY = 250 + (i - 1 > 5 ? i - 1 > 7 ? 30 : 40 : 0) << 8;
						}
						markers[j] = EffectSprite.spawn(25, markerFrameSets[j], markerX, markerY, 0, false, 4 | EffectSprite.flagPersistent, -1);
					}
				} else
				if(markers[j] != null)
				{
					markers[j].reset();
					markers[j] = null;
				}

			// Markers for statuses 0 to 7 are repacked every tick, so they close up when a status
			// ends.
			int partnerShown = 0;
			for(int j = 0; j < 8; j++)
				if(cooldowns[j] != 0 && markers[j] != null)
				{
					partnerShown++;
					int markerX;
					if(partnerShown - 1 < 6)
						markerX = 230 - (partnerShown - 1) % 6 * 20 << 8;
					else
						markerX = 190 - (partnerShown - 1) % 6 * 20 << 8;
					int markerY = 250 + (partnerShown - 1 > 5 ? partnerShown - 1 > 7 ? 30 : 40 : 0) << 8;
					markers[j].posX = markerX;
					markers[j].posY = markerY;
				}

			break;

		// Same layout for the hero, mirrored: x from 10 rightward, the seventh and eighth from 45.
		case 57:
			for(int l = 0; l < cooldowns.length - 1; l++)
				if(cooldowns[l] != 0 && GameCanvas.screenState != 17)
				{
					i = 0;
					for(int k = 0; k < 8; k++)
						if(cooldowns[k] != 0)
							i++;

					if(markers[l] == null)
					{
						int markerX;
						int markerY;
						if(l >= 8)
						{
							if(leftUnit.flipX)
								markerX = leftUnit.xPos - 7680;
							else
								markerX = leftUnit.xPos + 7680;
							if(l == 8 && cooldowns[9] != 0)
								markerY = leftUnit.yPos - 10240;
							else
							if(l == 9 && cooldowns[8] != 0)
								markerY = leftUnit.yPos - 10240;
							else
								markerY = leftUnit.yPos - 15872;
						} else
						{
							if(i - 1 < 6)
								markerX = 10 + (i - 1) % 6 * 20 << 8;
							else
								markerX = 45 + (i - 1) % 6 * 20 << 8;
							markerY = 250 + (i - 1 > 5 ? i - 1 > 7 ? 30 : 40 : 0) << 8;
						}
						markers[l] = EffectSprite.spawn(25, markerFrameSets[l], markerX, markerY, 0, false, 4 | EffectSprite.flagPersistent, -1);
					}
				} else
				if(markers[l] != null)
				{
					markers[l].reset();
					markers[l] = null;
				}

			int heroShown = 0;
			for(int j = 0; j < 8; j++)
				if(cooldowns[j] != 0 && markers[j] != null)
				{
					heroShown++;
					int markerX;
					if(heroShown - 1 < 6)
						markerX = 10 + (heroShown - 1) % 6 * 20 << 8;
					else
						markerX = 45 + (heroShown - 1) % 6 * 20 << 8;
					int markerY = 250 + (heroShown - 1 > 5 ? heroShown - 1 > 7 ? 30 : 40 : 0) << 8;
					markers[j].posX = markerX;
					markers[j].posY = markerY;
				}

			break;
		}
	}

	/**
	 * Sets the portrait id for the targeted enemy type. The ids match the enemy message bases,
	 * except the locked type 45 (275) and type 49 on stage 35 (258); unknown types leave it
	 * unchanged.
	 */
	private static void setPortrait(int type)
	{
		switch(type)
		{
		case 45:
			if(unitsLocked)
				Screens.portraitId = 275;
			else
				Screens.portraitId = 246;
			break;

		case 46:
			Screens.portraitId = 258;
			break;

		case 47:
			Screens.portraitId = 261;
			break;

		case 48:
			Screens.portraitId = 264;
			break;

		case 49:
			if(Screens.stage == 35)
				Screens.portraitId = 258;
			else
				Screens.portraitId = 267;
			break;

		case 50:
			Screens.portraitId = 252;
			break;

		case 51:
			Screens.portraitId = 255;
			break;

		case 52:
			Screens.portraitId = 270;
			break;

		case 53:
			Screens.portraitId = 243;
			break;

		case 54:
			Screens.portraitId = 273;
			break;

		case 55:
			Screens.portraitId = 249;
			break;
		}
	}

	/**
	 * Ends a hero's action: it resets the menu and skill state, checks for the end of battle, and
	 * passes the turn.
	 */
	private void endTurn()
	{
		Screens.skillCursor = 0;
		Screens.skillScroll = 0;
		Screens.itemsAllowed = true;
		Screens.messageTimer = 0;
		skillMaskA = 0;
		skillMaskB = 0;
		if(unitsAlive <= 0 || Screens.escaped)
		{
			GameCanvas.checkBattleEnd();
			Screens.escaped = false;
		}
		switch(unitType)
		{
		case 56:
			// After the partner the enemies act, unless the partner has status 9 and a roll below
			// 10 gives the hero another turn.
			if(cooldowns[9] == 0 || GameCanvas.randomRange(0, 100) >= 10)
			{
				Screens.turnSide = 2;
				// The first non-null entry from slot 4 on takes the enemy turn token.
				for(int i = 4; i < GameCanvas.actorPoolA.length - 1; i++)
					if(GameCanvas.actorPoolA[i] != null)
					{
						GameCanvas.actorPoolA[i].reserved = true;
						break;
					}

			} else
			{
				Screens.turnSide = 0;
				leftUnit.setState(1, 0, 0, 0);
				leftUnit.effectBits &= ~1;
			}
			setState(24, 0, 0, 0);
			break;

		case 57:
			// After the hero, the partner acts when it has joined, is standing, and the hero is
			// not leaving (14); otherwise the enemies act.
			if(rightUnit.subState != 8 && Screens.partnerJoined && leftUnit.subState != 14)
			{
				Screens.turnSide = 1;
				setState(24, 0, 0, 0);
				rightUnit.setState(1, 0, 0, 0);
				rightUnit.effectBits &= ~1;
				return;
			}
			Screens.turnSide = 2;
			for(int i = 4; i < GameCanvas.actorPoolA.length - 1; i++)
				if(GameCanvas.actorPoolA[i] != null)
				{
					GameCanvas.actorPoolA[i].reserved = true;
					break;
				}

			setState(24, 0, 0, 0);
			return;

		default:
			break;
		}
	}

	/**
	 * Steps 15 pixels along x toward (x, y) and moves y in proportion, 15 * |dy| / |dx| pixels, so
	 * both axes arrive together; within 15 pixels it snaps to the target and calls setState(state,
	 * anim, 0, 0). Example: from (40, 90) to (140, 220) the first step moves y by 15 * 130 / 100 =
	 * 19.
	 */
	private void moveTowardTarget(int x, int y, int step, int state, int anim)
	{
		if(yPos >> 8 > y)
		{
			if(Math.abs((xPos >> 8) - x) != 0)
				yPos -= (15 * Math.abs((yPos >> 8) - y) / Math.abs((xPos >> 8) - x) << 8);
		} else
		if(Math.abs((xPos >> 8) - x) != 0)
			yPos += (15 * Math.abs((yPos >> 8) - y) / Math.abs((xPos >> 8) - x) << 8);
		// A unit already at x steps 15 away and snaps back at once.
		if(xPos >> 8 > x)
			xPos -= 15 << 8;
		else
			xPos += 15 << 8;
		if(Math.abs((xPos >> 8) - x) <= 15)
		{
			xPos = x << 8;
			yPos = y << 8;
			setState(state, anim, 0, 0);
		}
	}

	/**
	 * Returns the given column of the given row for the type in animValues, or -1 for unknown
	 * types and columns of 6 or more. Example: type 44 starts at row 8, so tableValue(44, 0, 4) is 6.
	 */
	public static int tableValue(int type, int row, int column)
	{
		if(column < 6)
		{
			int firstRow = 0;
			// firstRow adds up the row counts of the types before the match; an index outside
			// animValues is swallowed and the scan goes on to -1.
			for(int pair = 0; pair < animLookup.length / 2; pair++)
			{
				if(animLookup[pair << 1] == type)
					try
					{
						return animValues[(firstRow + row) * 6 + column];
					}
					catch(Exception exception)
					{
					}
				firstRow += animLookup[(pair << 1) + 1];
			}
		}
		return -1;
	}

	private void tickEnemyStatus()
	{
		// Runs when the turn passes to the heroes: every enemy's active statuses 0 to 9 count down
		// once, and status 1 first deals the partner's stats[2] / 3, further changed by
		// applyDamage.
		for(int i = 0; i < GameCanvas.enemyUnits.length; i++)
			for(int j = 0; j < cooldowns.length - 1; j++)
				if(GameCanvas.enemyUnits[i] != null && GameCanvas.enemyUnits[i].cooldowns[j] != 0)
				{
					// status 1 also deals damage every turn
					if(j == 1)
						GameCanvas.enemyUnits[i].applyDamage(rightUnit.stats[2] / 3, rightUnit);
					GameCanvas.enemyUnits[i].cooldowns[j]--;
				}
	}

	/**
	 * Enemy walk-in attack with an ability: shows the message, plays the charge effect and walks
	 * in through state 0.
	 */
	private void lunge()
	{
		Screens.enemyActing = true;
		Screens.messageTimer = 0;
		setState(0, tableValue(unitType, 0, 0), 0, 0);
		EffectSprite.spawn(9, 7, xPos + 2560, yPos - 7680, 0, false, 4, -1);
	}

	/**
	 * Enemy ability resolved in place in state 13 with animation column 5 and a charge effect;
	 * type 53 without an ability uses column 2 and no effect.
	 */
	private void strike()
	{
		Screens.enemyActing = true;
		Screens.messageTimer = 0;
		if(unitType == 53 && abilityBits == 0)
		{
			setState(13, tableValue(unitType, 0, 2), 0, 0);
			return;
		}
		setState(13, tableValue(unitType, 0, 5), 0, 0);
		EffectSprite.spawn(9, 7, xPos, yPos - 7680, 0, false, 4, -1);
	}

	/**
	 * Walk-in attack without an ability; enemyActing and the message timer are left as they are.
	 */
	private void plainAttack()
	{
		setState(0, tableValue(unitType, 0, 0), 0, 0);
	}

	/**
	 * Extra projectile effects 50 pixels ahead and 20 pixels up for certain types and abilities;
	 * other types, or these without a matching ability, spawn nothing.
	 */
	private void fireSecondary()
	{
		switch(unitType)
		{
		case 46:
			EffectSprite.spawn(9, 5, xPos + 12800, yPos - 5120, 0, false, 4, -1);
			EffectSprite.spawn(9, 6, xPos + 12800, yPos - 5120, 0, false, 4, -1);
			return;

		case 47:
			if((abilityBits & abilityMasks[1]) != 0)
			{
				EffectSprite.spawn(16, 1, xPos + 12800, yPos - 5120, 0, false, 4, -1);
				return;
			}
			break;

		case 49:
			EffectSprite.spawn(14, 4, xPos + 12800, yPos - 5120, 0, false, 4, -1);
			break;

		case 51:
			if((abilityBits & abilityMasks[0]) != 0)
			{
				EffectSprite.spawn(14, 4, xPos + 12800, yPos - 5120, 0, false, 4, -1);
				return;
			}
			if((abilityBits & abilityMasks[1]) != 0)
			{
				EffectSprite.spawn(16, 1, xPos + 12800, yPos - 5120, 0, false, 4, -1);
				return;
			}
			break;

		case 54:
			if((abilityBits & abilityMasks[0]) != 0)
			{
				EffectSprite.spawn(9, 9, xPos + 12800, yPos - 5120, 0, false, 4, -1);
				EffectSprite.spawn(9, 10, xPos + 12800, yPos - 5120, 0, false, 4, -1);
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Applies i points from unit to this unit. Active skill masks scale i (first match), statuses
	 * 5 and 3 raise or lower it, up to a tenth more is added at random, hero defences and guard
	 * apply, then the number is shown, the unit enters hit state 17, and it falls at 0.
	 */
	private void applyDamage(int i, Unit unit)
	{
		// Examples at i = 100: skill A0 at level 2 gives 100 + 20 + 40 = 160, and A2 at level 1
		// gives 70 + 10 = 80. The special multiplies by 6 + level / 5, capped at 10, so level 40
		// gives 10 and level 10 gives 8.
		if((skillMaskA & skillBitsA[0]) != 0)
			i = i + i / 5 + (i / 5) * Screens.heroSkillLevels[0];
		else
		if((skillMaskA & skillBitsA[2]) != 0)
			i = (i / 10) * 7 + (i / 10) * Screens.heroSkillLevels[2];
		else
		if((skillMaskA & skillBitsA[4]) != 0)
			i += (i / 10) * Screens.heroSkillLevels[4];
		else
		if((skillMaskA & skillBitsA[5]) != 0)
			i = (i << 1) + i / 2 + (i / 2) * Screens.heroSkillLevels[5];
		else
		if((skillMaskA & skillBitsA[6]) != 0)
			i += (i / 10) * Screens.heroSkillLevels[6];
		else
		if((skillMaskA & skillBitsA[8]) != 0)
			i += (i / 5) * Screens.heroSkillLevels[8];
		else
		if((skillMaskA & skillBitsA[9]) != 0)
			i = (i / 10) * 7 + (i / 20) * Screens.heroSkillLevels[9];
		else
		if((skillMaskB & skillBitsB[0]) != 0)
			i = i + (i / 10) * 3 + (i / 20) * Screens.partnerSkillLevels[0];
		else
		if((skillMaskB & skillBitsB[2]) != 0)
			i = (i / 10) * 7 + (i / 10) * Screens.partnerSkillLevels[2];
		else
		if((skillMaskB & skillBitsB[3]) != 0)
			i = i + (i / 5) + (i / 10) * Screens.partnerSkillLevels[3];
		else
		if((skillMaskB & skillBitsB[4]) != 0)
			i = (i / 10) * 3 + (i / 10) * (Screens.partnerSkillLevels[4] << 1);
		else
		if((skillMaskB & skillBitsB[5]) != 0)
			i = i + i / 2 + (i / 10) * Screens.partnerSkillLevels[5];
		else
		if((skillMaskB & skillBitsB[7]) != 0)
			i += (i / 10) * (Screens.partnerSkillLevels[7] << 1);
		else
		if((skillMaskB & skillBitsB[9]) != 0)
			i = (i << 1) + (i / 10) * (Screens.partnerSkillLevels[9] << 1);
		else
		if((skillMaskA & 0x800) != 0)
			i *= 6 + playerLevel / 5 > 10 ? 10 : 6 + playerLevel / 5;
		else
		if((skillMaskB & 0x800) != 0)
			i *= 6 + partnerLevel / 5 > 10 ? 10 : 6 + partnerLevel / 5;
		try
		{
			// An already fallen target takes nothing; missing stats are swallowed here.
			if(stats[0] == 0)
				return;
		}
		catch(Exception exception)
		{
		}
		// An unjoined partner cannot be hurt.
		if(this == rightUnit && !Screens.partnerJoined)
			return;
		// Status 5 raises the damage by a third (90 becomes 120); status 3 then cuts it to three
		// quarters.
		if(cooldowns[5] != 0)
			i = (i / 3) << 2;
		if(cooldowns[3] != 0)
			i = (i / 4) * 3;
		// Any hit resets the idle counter.
		idleTicks = 0;
		i += GameCanvas.randomRange(0, i / 10);
		// Heroes subtract their bonus[1] but always take at least 1.
		if(this == leftUnit || this == rightUnit)
		{
			if(this == leftUnit)
				i -= playerBonus[1];
			else
				i -= partnerBonus[1];
			if(i <= 0)
				i = 1;
		}
		// Guard divides by 5, leaving at least 1.
		if(this == leftUnit && (effectBits & 1) != 0 || this == rightUnit && (effectBits & 1) != 0)
			if((i /= 5) <= 0)
				i = 1;
		// Enemy attackers: the number shows above this unit, or 0 when a block is pending.
		if(unit.unitType != 57 && unit.unitType != 56)
		{
			if((effectBits & 4) != 0)
				EffectSprite.spawn(0, 84, xPos, yPos - (30 + facingSign * 10 << 8), 0, false, 512, 6);
			else
				EffectSprite.spawn(i, 84, xPos, yPos - (30 + facingSign * 10 << 8), 0, false, 512, 6);
		} else
		{
			// The hero-attack branch subtracts this unit's defence, still at least 1.
			i -= stats[2];
			if(i <= 0)
				i = 1;
			// A critical flag on the attacker doubles the hit, shows it at a random height and
			// flashes the screen; the flag is then consumed.
			if((unit.effectBits & 2) != 0)
			{
				i <<= 1;
				int offset = GameCanvas.randomRange(5, 15);
				EffectSprite.spawn(i, 84, xPos, yPos - (20 + facingSign * offset << 8), 0, false, 576, 6);
				Screens.startFade(1, 2, -1426063361, false);
				unit.effectBits &= ~2;
			} else
			{
				EffectSprite.spawn(i, 84, xPos, yPos - (20 + facingSign * 10 << 8), 0, false, 512, 6);
			}
			Screens.shakeScreen(2, 1, 1, 2, 0, 3, 2);
		}
		if(facingSign == 1)
			facingSign = -1;
		else
			facingSign = 1;
		// The hit animation is column 3 of the type's row.
		setState(17, tableValue(unitType, 0, 3), 0, 0);
		if(unit.unitType != 57 && unit.unitType != 56)
		{
			// A pending block cancels the whole enemy hit and is used up.
			if((effectBits & 4) != 0)
				effectBits &= ~4;
			else
				stats[0] -= i;
		} else
		{
			stats[0] -= i;
		}
		if(stats[0] <= 0)
		{
			stats[0] = 0;
			// A hero with status 8 stays at 1; otherwise the hero enters state 7 and the partner
			// state 8, holding the last frame.
			if(this == leftUnit)
			{
				if(cooldowns[8] != 0)
				{
					stats[0] = 1;
					return;
				}
				stats[0] = 0;
				setState(7, tableValue(unitType, 0, 4), 0, 4);
				return;
			}
			if(this == rightUnit)
			{
				if(cooldowns[8] != 0)
				{
					stats[0] = 1;
					return;
				}
				stats[0] = 0;
				setState(8, tableValue(unitType, 0, 4), 0, 4);
				return;
			}
			// A fallen enemy adds its stats[3] and stats[4] to the battle's experience and coins.
			setState(7, tableValue(unitType, 0, 4), 0, 4);
			battleExp += stats[3];
			battleCoins += stats[4];
		}
	}

	/**
	 * Hit effect keyed by the attacker's x pixel: 70 is the hero column, 140 the enemy column. It
	 * rolls the critical chance (playerBonus[8], +10 with status 4) or the block chance
	 * (playerBonus[7] or partnerBonus[7]).
	 */
	private void applyEffect(int i, Unit unit)
	{
		switch(i)
		{
		case 70:
			// Plain attack: a roll below playerBonus[8] (plus 10 under status 4) marks a critical
			// on the attacker, which applyDamage doubles; both outcomes show a hit spark.
			if(skillMaskA == 0)
			{
				if(GameCanvas.randomRange(0, 100) < playerBonus[8] + (cooldowns[4] == 0 ? 0 : 10))
				{
					effectBits |= 2;
					EffectSprite.spawn(9, 0 + GameCanvas.randomRange(0, 2), xPos - 5120, yPos - 5120, 0, false, 4, -1);
				} else
				{
					EffectSprite.spawn(9, 0 + GameCanvas.randomRange(0, 2), xPos - 5120, yPos - 5120, 0, false, 4, -1);
				}
			} else
			if((skillMaskA & skillBitsA[0]) != 0)
			{
				EffectSprite.spawn(9, 9, xPos - 5120, yPos - 5120, 0, false, 4, -1);
				EffectSprite.spawn(9, 10, xPos - 5120, yPos - 5120, 0, false, 4, -1);
			} else
			if((skillMaskA & skillBitsA[1]) == 0 && (skillMaskA & skillBitsA[2]) == 0 && (skillMaskA & skillBitsA[3]) == 0)
			{
				if((skillMaskA & skillBitsA[4]) != 0)
				{
					EffectSprite.spawn(14, 4, xPos - 8960, yPos - 5120, 0, false, 4, -1);
				} else
				if((skillMaskA & skillBitsA[5]) != 0)
				{
					EffectSprite.spawn(9, 5, xPos - 5120, yPos - 5120, 0, false, 4, -1);
					EffectSprite.spawn(9, 6, xPos - 5120, yPos - 5120, 0, false, 4, -1);
				} else
				if((skillMaskA & skillBitsA[6]) == 0 && (skillMaskA & skillBitsA[7]) == 0 && (skillMaskA & skillBitsA[8]) != 0)
				{
					EffectSprite.spawn(16, 1, xPos - 5120, yPos - 5120, 0, false, 4, -1);
				}
			}
			// Every hero attack except skill 9 adds the impact spark.
			if((skillMaskA & skillBitsA[9]) == 0)
			{
				EffectSprite.spawn(9, 3, xPos - 5120, yPos - 5120, 0, false, 4, -1);
				return;
			}
			break;

		case 140:
			// A guarding target shows only the guard spark, with no block roll.
			if((unit.effectBits & 1) != 0)
			{
				EffectSprite.spawn(9, 5, xPos + 12800, yPos - 5120, 0, false, 4, -1);
				return;
			}
			int roll = GameCanvas.randomRange(0, 100);
			// The block chance is the targeted hero's bonus[7]; a block sets bit 4 on the target,
			// which applyDamage consumes.
			switch(loserSide)
			{
			case 0:
				if(roll < playerBonus[7])
				{
					EffectSprite.spawn(9, 5, xPos + 12800, yPos - 5120, 0, false, 4, -1);
					unit.effectBits |= 4;
				}
				break;

			case 1:
				if(roll < partnerBonus[7])
				{
					EffectSprite.spawn(9, 5, xPos + 12800, yPos - 5120, 0, false, 4, -1);
					unit.effectBits |= 4;
				}
				break;

			default:
				break;
			}
			// Without a block the hit sparks play.
			if((unit.effectBits & 4) == 0)
			{
				EffectSprite.spawn(9, 0 + GameCanvas.randomRange(0, 2), xPos + 12800, yPos - 5120, 0, false, 4, -1);
				EffectSprite.spawn(9, 3, xPos + 12800, yPos - 5120, 0, false, 4, -1);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Draw order is the pixel y, with fixed offsets, or the fixed value 1, for certain map types
	 * and animations; type 10 always uses the plain y.
	 */
	private void updateDrawOrder()
	{
		if(unitType == 7)
		{
			if(animState != 4 && animState != 1)
			{
				drawOrder = (yPos >> 8) + 40;
				return;
			}
			drawOrder = (yPos >> 8) + 45;
			return;
		}
		if(unitType != 10)
		{
			if(unitType == 8 && (animState == 32 || animState == 33 || animState == 26))
			{
				drawOrder = 1;
				return;
			}
			if(unitType == 1 && (animState == 15 || animState == 4 || animState == 5 || animState == 9))
			{
				drawOrder = 1;
				return;
			}
			if(unitType == 1 && animState == 12)
			{
				drawOrder = (yPos >> 8) + 1;
				return;
			}
			if(unitType == 0 && (animState == 10 || animState == 11))
			{
				drawOrder = (yPos >> 8) + 22;
				return;
			}
			if(unitType == 2 && animState == 2)
			{
				drawOrder = (yPos >> 8) + 55;
				return;
			}
			if(unitType == 2 && (animState == 0 || animState == 1))
			{
				drawOrder = (yPos >> 8) + 3;
				return;
			}
			if(unitType == 2 && (animState == 8 || animState == 10 || animState == 11))
			{
				drawOrder = 1;
				return;
			}
			if(unitType == 44)
			{
				drawOrder = (yPos >> 8) - 1;
				return;
			}
			if(unitType == 9 || unitType >= 14 && unitType <= 27)
			{
				drawOrder = (yPos >> 8) + 1;
				return;
			}
			if(unitType == 4 && animState == 0)
			{
				drawOrder = (yPos >> 8) - 11;
				return;
			}
			if(unitType == 8 && (animState == 14 || animState == 15))
			{
				drawOrder = (yPos >> 8) + 1;
				return;
			}
			if(unitType == 1 && (animState == 13 || animState == 17))
			{
				drawOrder = (yPos >> 8) + 2;
				return;
			}
		}
		drawOrder = yPos >> 8;
	}

	/**
	 * Moves the unit by one tick of velocity. The hero with moveLock at homeCell is only clamped
	 * to the first layer; other units with collision-enabled sprites stop at blocking tiles; all
	 * types but 44 are then pushed out of solid actors. Acceleration is added to velocity last, so
	 * it acts on the next tick.
	 */
	private void moveWithCollision()
	{
		// lastX and lastY feed the hero's encounter counter.
		lastX = xPos;
		lastY = yPos;
		collisionFlags = 0;

		// Horizontal steps are capped below one tile; with 16-pixel tiles the cap toward larger x
		// is 15 pixels. The y step is not capped.
		int moveX = velX;
		int moveY = velY;

		// limit the step to less than one tile
		if(moveX > GameCanvas.tileWidth - 1 << 8)
			moveX = GameCanvas.tileWidth - 1 << 8;
		else
		if(moveX < -GameCanvas.tileWidth - 1 << 8)
			moveX = -GameCanvas.tileWidth - 1 << 8;

		// Home cell: x stays between 12 pixels (3072) and the layer width and y between 16 pixels
		// (4096) and the layer height, with no tile checks.
		if(this == leftUnit && moveLock == homeCell)
		{
			if((leftUnit.xPos + moveX) >> 8 >= GameCanvas.layerPixelWidths[0])
				moveX = (GameCanvas.layerPixelWidths[0] << 8) - leftUnit.xPos;
			else
			if((leftUnit.xPos + moveX) >> 8 <= 12)
				moveX = 3072 - leftUnit.xPos;

			if((leftUnit.yPos + moveY) >> 8 >= GameCanvas.layerPixelHeights[0])
				moveY = (GameCanvas.layerPixelHeights[0] << 8) - leftUnit.yPos;
			else
			if((leftUnit.yPos + moveY) >> 8 <= 16)
				moveY = 4096 - leftUnit.yPos;
		} else
		if(spriteData != null && (velX != 0 || velY != 0) && (spriteData.format & 1) != 0 && !GameCanvas.cutscene)
		{
			// Tile collision tests the leading corner: the right edge (index 2) when velX is 0 or
			// more, else the left (0), and likewise bottom (3) or top (1) for y.
			int signX = (velX >= 0) ? 1 : -1;
			int signY = (velY >= 0) ? 1 : -1;
			int cornerIndexX = (velX >= 0) ? 2 : 0;
			int cornerIndexY = (velY >= 0) ? 3 : 1;

			// The follower collides with an empty box at the origin.
			if(this == leftUnit || unitType != 44)
			{
				hitBounds[0] = (short)((xPos >> 8) - 8);
				hitBounds[1] = (short)((yPos >> 8) - 6);
				hitBounds[2] = (short)((xPos >> 8) + 8);
				hitBounds[3] = (short)((yPos >> 8) + 6);
			} else
			{
				hitBounds[0] = 0;
				hitBounds[1] = 0;
				hitBounds[2] = 0;
				hitBounds[3] = 0;
			}

			movedBounds[0] = (short)(hitBounds[0] + (moveX >> 8));
			movedBounds[1] = (short)(hitBounds[1] + (moveY >> 8));
			movedBounds[2] = (short)(hitBounds[2] + (moveX >> 8));
			movedBounds[3] = (short)(hitBounds[3] + (moveY >> 8));

			int tWidth = GameCanvas.tileWidth;

			// Tile coordinates divide by tileWidth on both axes.
			int colX = movedBounds[cornerIndexX] / tWidth;
			int rowY = movedBounds[cornerIndexY] / tWidth;
			// Opposite edges after and before the move, used for the side corners and the
			// single-axis checks below.
			int colXOpp = movedBounds[cornerIndexX == 2 ? 0 : 2] / tWidth;
			int rowYOpp = movedBounds[cornerIndexY == 3 ? 1 : 3] / tWidth;
			int origColX = hitBounds[cornerIndexX == 2 ? 0 : 2] / tWidth;
			int origRowY = hitBounds[cornerIndexY == 3 ? 1 : 3] / tWidth;

			boolean nextToLeftWall = (velX < 0);
			boolean nextToTopWall = (velY < 0);

			prevX = xPos;
			prevY = yPos;
			halfH = (hitBounds[3] - hitBounds[1]) / 2;
			halfW = (hitBounds[2] - hitBounds[0]) / 2;

			byte[] tCol = new byte[5];
			// The leading corner is always read; the corner across the leading row only when
			// moving in y, and the one down the leading column only when moving in x.
			tCol[0] = (byte)GameCanvas.getTileAttr(colX, rowY);
			if(velY != 0)
				tCol[3] = (byte)GameCanvas.getTileAttr(colXOpp, rowY);
			// This corner uses getCollision where the other two use getTileAttr.
			if(velX != 0)
				tCol[4] = (byte)GameCanvas.getCollision(colX, rowYOpp);

			// Blocking: a leading edge at pixel 0 or less, or a tested tile whose low seven bits
			// are 1 or 10.
			if(movedBounds[cornerIndexY] <= 0
				|| movedBounds[cornerIndexX] <= 0
				|| (tCol[0] & 127) == 10
				|| (tCol[3] & 127) == 10
				|| (tCol[4] & 127) == 10
				|| (tCol[0] & 127) == 1
				|| (tCol[3] & 127) == 1
				|| (tCol[4] & 127) == 1)
			{
				int newY = 0;
				int newX = 0;
				if(velY != 0 && velX == 0)
				{
					// Moves flush to the tile edge, one pixel off it. Example with 16-pixel tiles,
					// moving toward larger y into row 5 with halfH 6: the new y is 80 - 6 - 1 = 73
					// pixels, so the box ends at 79. Moving the other way adds tileHeight to reach
					// the tile's far side.
					newY = (rowY * tWidth << 8) + (nextToTopWall ? (GameCanvas.tileHeight << 8) : 0)
						- (signY * halfH << 8) - (signY << 8) - prevY;
					// At the map edge the y move is cancelled.
					if(movedBounds[cornerIndexY] <= 0)
						newY = 0;
					if(velY > 0)
						collisionFlags |= 16;
					else
						collisionFlags |= 32;
				} else
				if(velX != 0 && velY == 0)
				{
					newX = (colX * tWidth << 8) + (nextToLeftWall ? (GameCanvas.tileWidth << 8) : 0)
						- (signX * halfW << 8) - (signX << 8) - prevX;
					if(movedBounds[cornerIndexX] <= 0)
						newX = 0;
					if(velX < 0)
						collisionFlags |= 8;
					else
						collisionFlags |= 4;
				} else
				if(velX != 0 && velY != 0)
				{
					// Diagonal: both flush moves are computed, then the tiles straight along each
					// axis decide which one applies.
					newY = (rowY * tWidth << 8) + (nextToTopWall ? (GameCanvas.tileHeight << 8) : 0)
						- (signY * halfH << 8) - (signY << 8) - prevY;
					newX = (colX * tWidth << 8) + (nextToLeftWall ? (GameCanvas.tileWidth << 8) : 0)
						- (signX * halfW << 8) - (signX << 8) - prevX;

					tCol[1] = (byte)GameCanvas.getTileAttr(origColX, rowY);
					tCol[2] = (byte)GameCanvas.getTileAttr(colX, origRowY);

					// Walls on both axes: the smaller of newX / moveX and newY / moveY (scaled by
					// 256) sets the fraction, and the other axis's move is scaled to it.
					if(((tCol[1] & 127) == 1) && ((tCol[2] & 127) == 1) || ((tCol[1] & 127) == 10) && ((tCol[2] & 127) == 10))
					{
						if(Math.abs((newY << 8) / moveY) > Math.abs((newX << 8) / moveX))
						{
							newY = (Math.abs((newX << 8) / moveX) * moveY) >> 8;
							if(velY > 0)
								collisionFlags |= 16;
							else
								collisionFlags |= 32;
						} else
						{
							newX = (Math.abs((newY << 8) / moveY) * moveX) >> 8;
							if(velX < 0)
								collisionFlags |= 8;
							else
								collisionFlags |= 4;
						}
					} else
					if(((tCol[1] & 127) == 1) && ((tCol[2] & 127) != 1) || ((tCol[1] & 127) == 10) && ((tCol[2] & 127) != 10))
					{
						// Wall only along y: y is clamped and x moves in full.
						newY = (rowY * tWidth << 8) + (nextToTopWall ? (GameCanvas.tileHeight << 8) : 0)
							- (signY * halfH << 8) - (signY << 8) - prevY;
						newX = moveX;
						if(velY > 0)
							collisionFlags |= 16;
						else
							collisionFlags |= 32;
					} else
					if(((tCol[2] & 127) == 1) && ((tCol[1] & 127) != 1) || ((tCol[2] & 127) == 10) && ((tCol[1] & 127) != 10))
					{
						// Wall only along x: x is clamped and y moves in full.
						newX = (colX * tWidth << 8) + (nextToLeftWall ? (GameCanvas.tileWidth << 8) : 0)
							- (signX * halfW << 8) - (signX << 8) - prevX;
						newY = moveY;
						if(velX < 0)
							collisionFlags |= 8;
						else
							collisionFlags |= 4;
					} else
					if(Math.abs((newY << 8) / moveY) > Math.abs((newX << 8) / moveX))
					{
						// Only the diagonal corner blocks: one axis stops at the smaller fraction
						// while the other keeps its full move.
						newY = (Math.abs((newX << 8) / moveX) * moveY) >> 8;
						newX = moveX;
						if(velY > 0)
							collisionFlags |= 16;
						else
							collisionFlags |= 32;
					} else
					{
						newX = (Math.abs((newY << 8) / moveY) * moveX) >> 8;
						newY = moveY;
						if(velX < 0)
							collisionFlags |= 8;
						else
							collisionFlags |= 4;
					}
				}
				moveX = newX;
				moveY = newY;
			}
		}
		pushOffset[0] = 0;
		pushOffset[1] = 0;
		// The tile-corrected move is applied before the actor checks.
		xPos += moveX;
		yPos += moveY;

		if(this == leftUnit || unitType != 44)
		{
			hitBounds[0] = (short)((xPos >> 8) - 8);
			hitBounds[1] = (short)((yPos >> 8) - 6);
			hitBounds[2] = (short)((xPos >> 8) + 8);
			hitBounds[3] = (short)((yPos >> 8) + 6);
		} else
		{
			hitBounds[0] = 0;
			hitBounds[1] = 0;
			hitBounds[2] = 0;
			hitBounds[3] = 0;
		}

		prevX = xPos;
		prevY = yPos;
		halfH = (hitBounds[3] - hitBounds[1]) / 2;
		halfW = (hitBounds[2] - hitBounds[0]) / 2;

		// Actor push-out, skipped for the follower: types 0, 1, 2, 3, 7, 8 and 10 are marked solid
		// (0x80) as the list is walked, and any solid actor whose frame box overlaps the moved
		// hitbox pushes the unit out.
		if(unitType != 44)
		{
			int eY = moveY;
			int eX = moveX;
			int nextActor = GameCanvas.activeHead;
			computeBounds(1, bounds);
			computeBounds(0, scratchBounds);
			short following;
			for(; nextActor >= 0; nextActor = following)
			{
				following = GameCanvas.nextIdx[nextActor];
				Unit u = GameCanvas.actorArr[nextActor];
				switch(u.unitType)
				{
				case 0:
				case 1:
				case 2:
				case 3:
				case 7:
				case 8:
				case 10:
					GameCanvas.actorFlags[u.slot] |= 0x80;
					break;
				default:
					break;
				}
				// frameOverlaps leaves the obstacle's box in tmpBounds for the push values below.
				if(u.slot >= 0 && (velY != 0 || velX != 0) && (GameCanvas.actorFlags[u.slot] & 0x80) != 0 && u.frameOverlaps(hitBounds))
				{
					if(eX != 0)
					{
						// Type 7 in animation 1 or 4 and type 0 in animation 10 are split at their
						// box centre, others at their own x; a unit coming from the right is
						// pushed to the obstacle's right edge, otherwise to its left edge.
						if(u.unitType == 7 && (u.animState == 4 || u.animState == 1) || u.unitType == 0 && u.animState == 10)
						{
							if(prevX > (tmpBounds[0] + tmpBounds[2] << 8) / 2)
							{
								pushOffset[0] = tmpBounds[2] - hitBounds[0] << 8;
								collisionFlags |= 4;
								u.computeBounds(0, bounds);
							} else
							{
								pushOffset[0] = tmpBounds[0] - hitBounds[2] << 8;
								collisionFlags |= 8;
								u.computeBounds(0, bounds);
							}
						} else
						if(prevX > u.xPos)
						{
							pushOffset[0] = tmpBounds[2] - hitBounds[0] << 8;
							collisionFlags |= 4;
							u.computeBounds(0, bounds);
						} else
						{
							pushOffset[0] = tmpBounds[0] - hitBounds[2] << 8;
							collisionFlags |= 8;
							u.computeBounds(0, bounds);
						}
					}
					if(eY != 0)
					{
						// (top + bottom) << 7 is the box centre in fixed point; a unit below it
						// goes under the box, otherwise above it.
						if(yPos > tmpBounds[1] + tmpBounds[3] << 7)
						{
							pushOffset[1] = tmpBounds[3] - hitBounds[1] << 8;
							collisionFlags |= 0x20;
							u.computeBounds(0, bounds);
						} else
						{
							pushOffset[1] = tmpBounds[1] - hitBounds[3] << 8;
							collisionFlags |= 0x10;
							u.computeBounds(0, bounds);
						}
					}
					// when pushed on both axes keep only the smaller correction
					if(eX != 0 && eY != 0)
					{
						if(pushOffset[0] != 0)
						{
							if(pushOffset[1] == 0)
							{
								pushOffset[0] = eX;
								continue;
							}
							if(Math.abs(pushOffset[0]) > Math.abs(pushOffset[1]))
							{
								pushOffset[0] = eX;
								continue;
							}
						}
						pushOffset[1] = eY;
					}
				}
			}
		}
		// Push corrections are added after every actor is checked, and a later overlap replaces an
		// earlier one.
		xPos += pushOffset[0];
		yPos += pushOffset[1];
		velX += accelX;
		velY += accelY;
	}

	/**
	 * Deals damage between overlapping battle participants: an enemy-side unit whose second box
	 * overlaps the hero's or partner's frame box hits it for stats[1], and a hero-side unit hits
	 * any other overlapping participant for its side's stats[2]; two type-57 units never hit each
	 * other.
	 */
	private void applyContactDamage()
	{
		int i = GameCanvas.activeHead;
		computeBounds(1, bounds);
		leftUnit.computeBounds(1, scratchBounds);
		short following;
		for(; i >= 0; i = following)
		{
			following = GameCanvas.nextIdx[i];
			Unit u = GameCanvas.actorArr[i];
			if(u.selected)
			{
				// The hero is tested before the partner, so each pass hits at most one of them.
				if(this != leftUnit && leftUnit.frameOverlaps(bounds) && (behaviorFlags & 2) != 0)
					leftUnit.applyDamage(stats[1], this);
				else
				if(rightUnit != null && this != rightUnit && rightUnit.frameOverlaps(bounds) && (behaviorFlags & 2) != 0)
					rightUnit.applyDamage(stats[1], this);
				if(this != u && (unitType != u.unitType || unitType != 57) && u.frameOverlaps(bounds) && (behaviorFlags & 1) != 0)
				{
					switch(unitType)
					{
					case 56:
						u.applyDamage(rightUnit.stats[2], this);
						break;
					case 57:
						u.applyDamage(leftUnit.stats[2], this);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Plays a scripted path for the current sequence: it finds the key covering
	 * GameCanvas.sequenceFrame, snaps to it on its exact frame every third sequence tick, and
	 * otherwise interpolates toward the next key or, with flag 4, moves by velocity and collision.
	 */
	final void followPath()
	{
		// Each key is 9 bytes, so count is the number of keys.
		int count = (pathData = GameCanvas.sequenceFrames[GameCanvas.currentSequence][pathFrame]).length / 9;
		updateDrawOrder();
		int base;
		// The search moves pathIndex back while the frame is before the current key and forward
		// once it reaches the next key.
		while(true)
		{
			base = pathIndex * 9;
			if(pathData.length == 0)
				return;
			pathFlags = pathData[base + 8];
			if(GameCanvas.sequenceFrame == GameCanvas.makeShort(pathData[base], pathData[base + 1]))
			{
				// Snaps only on ticks where sequenceTime is a multiple of 3, the ticks per
				// sequence frame used below.
				if(GameCanvas.sequenceTime % 3 == 0)
				{
					short px = GameCanvas.makeShort(pathData[base + 4], pathData[base + 4 + 1]);
					short py = GameCanvas.makeShort(pathData[base + 6], pathData[base + 6 + 1]);
					xPos = px << 8;
					yPos = py << 8;
					int anim = pathData[base + 2] & 0xff;
					// Flag bit 1 flips the sprite.
					flipX = (pathFlags & 1) != 0;
					setAnimation(anim, false);
					if(this == GameCanvas.cameraTarget)
					{
					}
				}
				break;
			}
			// Past the last key the path ends, and flag 2 removes the actor.
			if(GameCanvas.sequenceFrame > GameCanvas.makeShort(pathData[pathData.length - 9], pathData[pathData.length - 9 + 1]))
			{
				if((pathFlags & 2) != 0)
					GameCanvas.deactivateActor(loadToken);
				break;
			}
			// Between this key and the next, the search stops.
			if(GameCanvas.sequenceFrame > GameCanvas.makeShort(pathData[base], pathData[base + 1]) && GameCanvas.sequenceFrame < GameCanvas.makeShort(pathData[base + 9], pathData[base + 9 + 1]))
				break;
			if(GameCanvas.sequenceFrame < GameCanvas.makeShort(pathData[base], pathData[base + 1]))
			{
				pathIndex--;
				if(pathIndex < 0)
				{
					pathIndex = 0;
					return;
				}
				continue;
			}
			if(GameCanvas.sequenceFrame >= GameCanvas.makeShort(pathData[base + 9], pathData[base + 9 + 1]))
				pathIndex++;
		}
		if((pathFlags & 4) == 0)
		{
			// interpolate between this key and the next one
			if(pathIndex < count - 1)
			{
				short sx = GameCanvas.makeShort(pathData[base + 4], pathData[base + 4 + 1]);
				short sy = GameCanvas.makeShort(pathData[base + 6], pathData[base + 6 + 1]);
				short ex = GameCanvas.makeShort(pathData[base + 4 + 9], pathData[base + 4 + 9 + 1]);
				short ey = GameCanvas.makeShort(pathData[base + 6 + 9], pathData[base + 6 + 9 + 1]);
				// Interpolation counts 3 ticks per frame. Example: keys at frames 10 and 12 with x
				// 100 and 130 give a span of 6; at sequenceTime 33 elapsed is 3 and x is 115.
				int span = (GameCanvas.makeShort(pathData[base + 9], pathData[base + 9 + 1]) - GameCanvas.makeShort(pathData[base], pathData[base + 1])) * 3;
				int elapsed = GameCanvas.sequenceTime - GameCanvas.makeShort(pathData[base], pathData[base + 1]) * 3;
				try
				{
					xPos = sx + (ex - sx) * elapsed / span << 8;
				}
				catch(Exception exception)
				{
				}
				yPos = sy + (ey - sy) * elapsed / span << 8;
			}
		} else
		{
			// Flag 4 lets velocity and collisions move the unit instead.
			moveWithCollision();
		}
		// Draw order is refreshed again for the final position.
		updateDrawOrder();
	}
}
