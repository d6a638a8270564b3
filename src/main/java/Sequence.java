/*
 * Holds one tracked goal read from and written to a data stream: its state, a target cell, a
 * group, texts, trigger conditions and actions. save and load use the same field order, so one can
 * read back what the other wrote. update feeds game events into the conditions' counters. enable
 * and refresh then ask each condition whether it is satisfied, move the state between 1 and 4, and
 * copy the new state into GameCanvas.walkGrid at [groupId][targetId].
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Sequence implements GameTables {
    TriggerCondition[] conditions;
    Action[] actions;
    int targetId;
    int state;
    int groupId;
    int kind;
    int level;
    String name;
    String description;

    /**
     * Always stores the state and returns true only for state 2.
     */
    public final boolean applyState(int state) {
        this.state = state;
        if (this.state == 2) {
            return true;
        }
        this.state = state;
        return false;
    }

    /**
     * The field order must match load. A type-2 condition writes its key string where other types
     * write x1.
     */
    public final void save(DataOutputStream stream) throws IOException {
        stream.writeByte(kind);
        stream.writeByte(level);
        stream.writeShort(state);
        stream.writeShort(targetId);
        stream.writeShort(groupId);
        stream.writeUTF(name);
        stream.writeUTF(description);
        stream.writeShort(conditions.length);
        for (int index = 0; index < conditions.length; index++) {
            TriggerCondition condition = conditions[index];
            DataOutputStream out = stream;
            TriggerCondition cond = condition;
            out.writeShort(cond.x0);
            out.writeShort(cond.type);
            if (cond.type == 2) {
                try {
                    out.writeUTF(cond.key);
                } catch (Exception exception) {
                }
            } else {
                out.writeShort(cond.x1);
            }
            out.writeShort(cond.threshold);
            out.writeShort(cond.current);
        }
        stream.writeShort(actions.length);
        for (int index = 0; index < actions.length; index++) {
            Action action = actions[index];
            DataOutputStream out = stream;
            Action act = action;
            out.writeShort(act.kind);
            out.writeShort(act.code);
            out.writeShort(act.value);
        }
    }

    public final void load(DataInputStream stream) throws IOException {
        kind = GameCanvas.readByte(stream);
        level = GameCanvas.readByte(stream);
        state = GameCanvas.readShort(stream);
        targetId = GameCanvas.readShort(stream);
        groupId = GameCanvas.readShort(stream);
        name = stream.readUTF();
        description = stream.readUTF();
        conditions = new TriggerCondition[stream.readShort()];
        for (int index = 0; index < conditions.length; index++) {
            conditions[index] = new TriggerCondition(this);
            TriggerCondition condition = conditions[index];
            DataInputStream input = stream;
            TriggerCondition cond = condition;
            condition.x0 = input.readShort();
            cond.type = input.readShort();
            if (cond.type == 2) {
                cond.key = input.readUTF();
                // The key is parsed into x2 unless it is the literal text "null"; any other
                // non-numeric key makes parseInt throw out of load.
                if (cond.key != null && !cond.key.equals("null")) {
                    cond.x2 = Integer.parseInt(cond.key);
                }
            } else {
                cond.x1 = input.readShort();
            }
            cond.threshold = input.readShort();
            cond.current = input.readShort();
            // target is copied from x1 for every type, so for a type-2 condition it takes whatever
            // x1 already held, not the key.
            cond.target = cond.x1;
        }
        short actionCount = stream.readShort();
        actions = new Action[actionCount];
        for (int index = 0; index < actionCount; index++) {
            actions[index] = new Action(this);
            actions[index].readFrom(stream);
        }
    }

    /**
     * Sets state and group on the shared mapObjects entry for the slot and returns that entry; a
     * failure while setting the state is ignored.
     */
    public static Sequence selectGroup(int slot, int state, int groupId) {
        try {
            GameCanvas.mapObjects[slot].state = state;
        } catch (Exception exception) {
        }
        GameCanvas.mapObjects[slot].groupId = groupId;
        return GameCanvas.mapObjects[slot];
    }

    /**
     * index is ignored: only the first condition counts, and a negative count reads as 0.
     */
    public final int getValue(int index) {
        if (0 < conditions.length) {
            if (conditions[0].current < 0) {
                return 0;
            }
            return conditions[0].current;
        }
        return 0;
    }

    /**
     * index is ignored; only the first condition's threshold is returned.
     */
    public final int getMaxValue(int index) {
        if (0 < conditions.length) {
            return conditions[0].threshold;
        }
        return 0;
    }

    /**
     * The first condition of type 0 or 2 decides the result; without one, or with no conditions at
     * all, the result is -1.
     */
    public final int getStatus() {
        if (conditions != null) {
            for (int index = 0; index < conditions.length; index++) {
                if (conditions[index].type == 0) {
                    return 0;
                }
                if (conditions[index].type == 2) {
                    return 2;
                }
            }
        }
        return -1;
    }

    /**
     * An event only reaches conditions of the same type. Type 0 counts matching events up to
     * threshold; for example, at threshold 3 a count of 2 goes to 3 and then stays there. Type 2
     * counts with no cap, and types 1 and 5 store a value equal to target.
     */
    public final void update(int eventType, int eventValue) {
        if (conditions != null) {
            for (int index = 0; index < conditions.length; index++) {
                TriggerCondition condition = conditions[index];
                int value = eventValue;
                int type = eventType;
                TriggerCondition cond = condition;
                if (condition.type == 0 && type == 0) {
                    // A target or stage of -1 matches any value or any stage.
                    if ((cond.target == value || cond.target == -1) && (cond.x0 == -1 || cond.x0 == Screens.stage)) {
                        cond.current++;
                        if (cond.current >= cond.threshold) {
                            cond.current = cond.threshold;
                        }
                    }
                } else if (cond.type != 1 && type != 1) {
                    if (cond.type == 4 && type == 4) {
                        // Adds the milliseconds since longValue and restarts from now, so
                        // longValue must already hold a start time.
                        cond.current = (int) (cond.current + (System.currentTimeMillis() - cond.longValue));
                        cond.longValue = System.currentTimeMillis();
                    } else if (cond.type == 5 && type == 5) {
                        if (value == cond.target) {
                            cond.current = value;
                        }
                    } else if (cond.type == 2 && type == 2) {
                        if (cond.x0 == -1 || cond.x0 == Screens.stage) {
                            cond.current++;
                        }
                    } else if (cond.type == 6 && type == 6) {
                        cond.current = Unit.playerLevel;
                    }
                } else if (cond.type == 1 && type == 1 && (cond.x0 == -1 || cond.x0 == Screens.stage) && cond.target == value) {
                    cond.current = value;
                }
            }
        }
    }

    /**
     * Only state 1 can advance. When every condition is satisfied the state becomes 4, and a
     * sequence with no conditions advances at once.
     */
    public final void enable() {
        int allDone = 1;
        if (state == 1) {
            for (int index = 0; index < conditions.length; index++) {
                if (conditions[index].isSatisfied() != 1) {
                    allDone = 0;
                    break;
                }
            }
            if (allDone != 0) {
                state = 4;
                GameCanvas.walkGrid[groupId][targetId] = 4;
            }
            return;
        }
    }

    /**
     * Re-checks a sequence in state 4 and drops it back to 1 when any condition is no longer
     * satisfied, keeping walkGrid in step either way.
     */
    public final void refresh() {
        int allDone = 1;
        if (state == 4) {
            for (int index = 0; index < conditions.length; index++) {
                if (conditions[index].isSatisfied() != 1) {
                    allDone = 0;
                    break;
                }
            }
            if (allDone != 0) {
                state = 4;
                GameCanvas.walkGrid[groupId][targetId] = 4;
                return;
            }
            state = 1;
            GameCanvas.walkGrid[groupId][targetId] = 1;
            return;
        }
    }
}
