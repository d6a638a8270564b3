public final class TileMover {

    //=========================== active move state ===========================//

    /** One bit for the side of the current move ({@code 1 << kind}). */
    public static int moveMask;
    /** The current move's direction code, picked from the step table or the mark table. */
    public static int direction = -1;
    /** Destination position of the current move. */
    public static int targetX;
    public static int targetY;

    private static int originX, originY;
    private static int previousStage;
    private static int startX, startY;

    private static int phase = -1;
    private static int startEntrance;
    private static int blockedDirection;

    private static int tableRow = -1;
    private static int cellIndex = -1;
    private static int variant = -1;

    private static int[] randomIndices = new int[15];

    public static void startMove(int entranceId, int x, int y, int kind, int side) {

        phase = side;

        if (entranceId == -1) {

            // one byte per side, taken from the mark table row picked by the last real move
            int mark = GameTables.palettes[variant][tableRow] >> (3 - kind << 3) & 0xff;

            // A mark above 170 is used directly as the direction code. Otherwise its high nibble
            // picks the next table row and its low nibble the cell, e.g. 0x23 gives row 2, cell 3.
            if (mark > 170) {
                direction = mark;
            }
            else {
                cellIndex = (mark) & 0xf;
                tableRow = (mark >> 4) & 0xf;
                direction = computeStep(cellIndex, randomIndices[tableRow], side);
            }

            // 0xdd and 0xee are the return codes. If the code matches the side blocked at entry,
            // the move returns beside the left unit; any other return code goes back to the saved
            // entrance.
            if ((direction == 0xdd || direction == 0xee) && direction == blockedDirection) {
                // back to the spot beside the left unit and the screen the move came from
                direction = previousStage;
                targetX = originX;
                targetY = originY;
                // Resetting tableRow means no table row is current after a return.
                tableRow = -1;
            }
            else if ((direction == 0xdd || direction == 0xee) && direction != blockedDirection) {
                // back to the entrance and position given to the last real move
                direction = startEntrance;
                targetX = startX;
                targetY = startY;
                tableRow = -1;
            }
            else {
                setTargetFromDirection(cellIndex, kind);
            }

            // The mask keeps one bit per side, so kind 2 gives 4.
            moveMask = 1 << kind;
            Screens.loadStep = 0;
            // The transition runs for 108 plus a random amount from randomRange(0, 9) before the
            // screen settles.
            Screens.loadLength = 108 + GameCanvas.randomRange(0, 9);
            GameCanvas.changeScreen(22);
            return;
        }

        // Positions are fixed point with 8 fraction bits, so >> 8 gives whole units. The origin is
        // moved 20 units to the side the move leaves by. Only kinds 1 and 3 set blockedDirection,
        // so kinds 0 and 2 keep the last value.
        if (Unit.leftUnit != null) {
            originX = Unit.leftUnit.xPos >> 8;
            originY = Unit.leftUnit.yPos >> 8;

            if (kind == 0) {
                originX += 20;
            }
            else if (kind == 1) {
                originY += 20;
                blockedDirection = 0xdd;
            }
            else if (kind == 2) {
                originX -= 20;
            }
            else if (kind == 3) {
                originY -= 20;
                blockedDirection = 0xee;
            }
        }

        // These values feed the 0xee/0xdd return branches of later mark moves, so they must be
        // saved before the tables are rolled.
        previousStage = Screens.stage;
        startEntrance = entranceId;
        startX = x;
        startY = y;

        // One random pick per table row, fixed for the whole move chain so that revisiting a row
        // gives the same choice.
        for (int i = 0; i < randomIndices.length; i++) {
            randomIndices[i] = GameCanvas.randomRange(0, 3);
        }

        variant = GameCanvas.randomRange(0, 3);

        int tileInfo;

        // indexTable holds two entries per variant: the even one when 0xdd is blocked, the odd one
        // otherwise.
        if (blockedDirection == 0xdd) {
            tileInfo = GameTables.indexTable[variant << 1];
        }
        else {
            tileInfo = GameTables.indexTable[(variant << 1) + 1];
        }

        // Same nibble split as the marks, e.g. 129 (0x81) gives row 8, cell 1.
        tableRow = (tileInfo >> 4) & 0xf;
        cellIndex = tileInfo & 0xf;
        direction = computeStep(cellIndex, randomIndices[tableRow], side);

        setTargetFromDirection(cellIndex, kind);

        moveMask = 1 << kind;
        Screens.loadStep = 0;
        Screens.loadLength = 108 + GameCanvas.randomRange(0, 9);
        GameCanvas.changeScreen(22);
    }

    public static void jumpTo(int scene, int x, int y, int kind) {
        GameCanvas.saveSceneState();
        // Screen 48 is closed before any of the cases below, including the early returns.
        if (scene == 0 && Screens.stage == 48) {
            Unit.playerLevel = 1;
            Unit.partnerLevel = 1;
            Screens.forgetSkills();
        }
        // -2/-2 only sets the move mask, without a screen change
        if (x == -2 && y == -2) {
            moveMask = 8;
            return;
        }
        if (scene == -1 && x == -9) {
            GameCanvas.changeScreen(52);
            return;
        }
        if (scene == -1) {
            GameCanvas.setFade(1);
            GameCanvas.resetView();
            Screens.loadStep = 0;
            // This fades in steps of 10 from 0 to 100, which repaints 11 frames before screen 9 is
            // shown.
            while (Screens.loadStep <= 100) {
                GameCanvas.repaintFrame();
                Screens.loadStep += 10;
            }
            GameCanvas.changeScreen(9);
            GameCanvas.setPhase(3);
            return;
        }
        moveMask = 1 << kind;
        direction = scene;
        targetX = x;
        targetY = y;
        Screens.loadLength = 108 + GameCanvas.randomRange(0, 9);
        Screens.loadStep = 0;
        GameCanvas.changeScreen(22);
    }

    private static void setTargetFromDirection(int cellIndex, int kind) {
        int stepIndex;

        // Cells 0 to 5 have four step entries each, taking indices 0 to 23; later cells have one
        // each. For example, cell 2 with random pick 3 gives 11, and cell 7 gives 25.
        if (cellIndex < 6) {
            stepIndex = (cellIndex << 2) + randomIndices[tableRow];
        }
        else {
            stepIndex = 24 + (cellIndex - 6);
        }

        // the position table lists the sides in the opposite order
        int tmp;

        // Swaps 0 with 2 and 1 with 3; any other kind is used unchanged.
        if (kind == 0) {
            tmp = 2;
        }
        else if (kind == 2) {
            tmp = 0;
        }
        else if (kind == 3) {
            tmp = 1;
        }
        else if (kind == 1) {
            tmp = 3;
        }
        else{
            tmp = kind;
        }

        // Each step has 16 shorts: an x/y pair per side, with phase selecting a half of 8. For
        // example, step 1, tmp 2, phase 1 gives 16 + 4 + 8 = 28 for x and 29 for y.
        targetX = GameTables.positionTable[(stepIndex << 4) + (tmp << 1) + (phase << 4) / 2];
        targetY = GameTables.positionTable[(stepIndex << 4) + (tmp << 1) + 1 + (phase << 4) / 2];
    }

    /**
     * Each cell takes 4 stepTable entries. halfSplit picks which pair to use.
     */
    private static int computeStep(int cellIndex, int rand, int halfSplit) {
        if (cellIndex >= 0) {

            // a (base, count) pair per cell and half: add rand only while it stays below count
            if (GameTables.stepTable[(cellIndex << 2) + (halfSplit << 1) + 1] > rand) {
                return GameTables.stepTable[(cellIndex << 2) + (halfSplit << 1)] + rand;
            }
            return GameTables.stepTable[(cellIndex << 2) + (halfSplit << 1)];
        }

        return -1;
    }

    /** Whether unit {@code a} is close enough to unit {@code b} and faces it. */
    public static boolean canPass(Unit a, Unit b) {
        if (b == null) {
            return false;
        }
        // Up to two tiles apart on x and one on y, or one on x and two on y; tileWidth << 8 is one
        // tile in fixed point.
        if (Math.abs(a.xPos - b.xPos) <= GameCanvas.tileWidth << 9
                && Math.abs(a.yPos - b.yPos) <= GameCanvas.tileWidth << 8) {
            // roughly horizontal neighbours in map units (twice as wide as tall).
        } else if (!(Math.abs(a.xPos - b.xPos) <= GameCanvas.tileWidth << 8
                && Math.abs(a.yPos - b.yPos) <= GameCanvas.tileWidth << 9)) {
            return false;
        }

        // Facing bits: 1 left, 4 right, 2 up, 8 down, relative to b. On equal coordinates either
        // of the two bits is enough.
        if (a.xPos >= b.xPos && (a.facingFlags & 1) != 0) {
            return true;
        }
        if (a.xPos <= b.xPos && (a.facingFlags & 4) != 0) {
            return true;
        }
        if (a.yPos >= b.yPos && (a.facingFlags & 2) != 0) {
            return true;
        }
        if (a.yPos <= b.yPos && (a.facingFlags & 8) != 0) {
            return true;
        }
        return false;
    }

    public static LevelRecord getRecord(int slot) {
        // An out-of-range slot gives null instead of an exception.
        if (slot >= 0 && slot < LevelRecord.allRecords.length) {
            return LevelRecord.allRecords[slot];
        }
        return null;
    }

    /** Starts the script {@code id} from its beginning. */
    public static void requestPlay(int id) {
        GameCanvas.currentSequence = id;
        GameCanvas.sequenceFrame = -1;
        GameCanvas.cutscene = true;
    }

    /**
     * 3: seconds of the day shifted back by 16 hours; 4: the same with
     * {@code Screens.flagsB} in the top byte; 5: {@code flagsA} and {@code flagsB}
     * packed; anything else: the current Unix time in seconds.
     */
    public static int getTimeValue(int kind) {
        if (kind == 3) {
            // 57600 s is 16 hours. Adding a day back keeps the result in 0..86399, which fits in
            // 17 bits and leaves the top byte free.
            long t = (System.currentTimeMillis() / 1000L) % 86400L - 57600L;
            if (t < 0L) {
                t += 86400L;
            }
            return (int) t;
        }
        if (kind == 4) {
            long t = (System.currentTimeMillis() / 1000L) % 86400L - 57600L;
            if (t < 0L) {
                t += 86400L;
            }
            return (int) ((Screens.flagsB << 24) | t);
        }
        if (kind == 5) {
            // flagsA goes in the top byte, and flagsB is ORed into the low bits unshifted.
            return Screens.flagsA << 24 | Screens.flagsB;
        }
        return (int) (System.currentTimeMillis() / 1000L);
    }
}
