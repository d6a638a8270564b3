/*
 * Saves and restores a level's mode byte followed by one phase value per slot. read needs slots
 * filled and each slot's interruptible flag set beforehand. For interruptible slots, read turns a
 * stored phase 2 into 1, and turns mode 2 into 1 when at least one such slot exists. write sends
 * phases 1 and 2 unchanged and any other phase as 0.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LevelRecord {
    int mode;
    ScriptRunner[] slots;

    boolean dirty;

    short[] area;

    int[] values;

    int lastIndex = -1;

    static int[] sharedValues;

    static LevelRecord[] allRecords;

    public final void read(DataInputStream in) throws IOException {
        try {
            this.mode = in.readByte();
        } catch (Exception e) {
        }
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i].interruptible) {
                this.slots[i].phase = GameCanvas.readByte(in);
                // An interruptible slot saved with phase 2 is restored with phase 1.
                if (this.slots[i].phase == 2) {
                    this.slots[i].phase = 1;
                }
                if (this.mode == 2) {
                    this.mode = 1;
                }
            } else {
                this.slots[i].phase = GameCanvas.readByte(in);
            }
        }
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeByte(this.mode);
        for (int i = 0; i < this.slots.length; i++) {
            // For example, a phase of 3 or -1 is written as 0, so read gives the slot phase 0.
            if (this.slots[i].phase == 1) {
                out.writeByte(1);
            } else if (this.slots[i].phase == 2) {
                out.writeByte(2);
            } else {
                out.writeByte(0);
            }
        }
    }

    /** {@code values[idx]}, or -1 for a negative {@code idx}. */
    public final int getValue(int idx) {
        return idx >= 0 ? this.values[idx] : -1;
    }

}
