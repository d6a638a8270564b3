/**
 * Drives one script of a LevelRecord. Until the script is running, each advance call tests the
 * checks and arms the script when all pass. Once it is running, each call executes the step group
 * at actionCursor and moves past it only when every step in the group reports done. A finished
 * script rewinds if repeat is set; otherwise it sets its own phase to 2 and the next slot's phase
 * to 1.
 */
public final class ScriptRunner {

	int phase;
	static boolean skipping;
	static int waitCounter;
	static boolean pendingStop;
	static boolean pendingLoad;
	int scriptIndex;
	ConditionCheck[] checks;
	ActionStep[] actions;
	boolean finished;
	LevelRecord owner;
	boolean repeat;
	boolean interruptible;
	boolean armsNext;
	public int pendingMode;
	public int targetId;
	int actionCursor;
	boolean running = false;
	int branchMark[] = new int[2];

	public final void advance(int tick) {

		// The first failing check ends the call. If the following check is type 5, subtype 1, and
		// its flash was marked at this tick and index, its actor's flash is turned off.
		if (!running) {
			for (int i = 0; i < checks.length; i++) {
				if (!checks[i].isMet()) {
					if (i + 1 < checks.length && checks[i + 1].type == 5) {
						if (checks[i + 1].subtype == 1) {
							targetId = owner.getValue(checks[i + 1].argument);
							Unit unit = GameCanvas.getOrActivateActor(targetId);
							if (unit != null && unit.flashFrame == 0) {
								if (branchMark[0] == tick && branchMark[1] == i + 1) {
									unit.flashKind = 0;
								}
							}
						}
					}
					return;
				}
				if (checks[i].type == 5) {
					if (checks[i].type == 5 && checks[i].subtype == 1) {
						targetId = owner.getValue(checks[i].argument);
						Unit unit = GameCanvas.getOrActivateActor(targetId);
						if (unit != null) {
							if (unit.flashFrame == 0) {
								branchMark[0] = tick;
								branchMark[1] = i;
							}
						}
					}
				}
			}
			if (pendingStop) {
				Unit.leftUnit.setState(11, 0, -1, 64);
				pendingStop = false;
			}
			// Steps begin on the next call; a pending type-5 check only has its actor's flash
			// cleared here.
			running = true;
			owner.lastIndex = scriptIndex;
			if (armsNext) {
				// armsNext keeps lastIndex at -1 rather than recording this script.
				owner.lastIndex = -1;
			}
			if (pendingMode == 1) {
				pendingMode = 0;
				Unit unit = GameCanvas.getOrActivateActor(targetId);
				try {
					if (unit != null) {
						unit.flashKind = 0;
					}
				} catch (Exception e) {
				}
				return;
			}
		} else {
			if (actionCursor < actions.length) { //runs the actions in sequence
				skipping = false;
				if (!actions[actionCursor].execute()) {
					skipping = true;
				}
				waitCounter++;
				// A step flagged once runs the next step with it; the group ends at a step not
				// flagged once, or at the script's end.
				while (actionCursor + waitCounter < actions.length && actions[actionCursor + (waitCounter - 1)].once) {
					waitCounter++;
					if (!actions[actionCursor + (waitCounter - 1)].execute()) {
						skipping = true;
					}
				}
				// E.g. with step 2 flagged once, a call at cursor 2 runs steps 2 and 3 and, if
				// both are done, moves the cursor to 4; if not, both run again on the next call.
				if (!skipping) {
					actionCursor += waitCounter;
					if (actionCursor >= actions.length) {
						owner.lastIndex = -1;
						if (repeat) {
							running = false;
							actionCursor = 0;
							skipping = false;
							for (int i = 0; i < actions.length; i++) {
								actions[i].executed = false;
							}
						} else {
							int nextIndex = scriptIndex + 1;
							ScriptRunner next = owner.slots.length > nextIndex && nextIndex >= 0 ? owner.slots[nextIndex] : null;
							if (next != null) {
								next.phase = 1;
							}
							phase = 2;
						}
					} else {
						// The newly reached step starts on the same call that finished the
						// previous group.
						if (!actions[actionCursor].execute()) {
							skipping = true;
						}
					}
				}
				waitCounter = 0;
			}
		}
	}

	/**
	 * E.g. compare(3, 5, 5) is true and compare(0, 5, 5) is false; codes other than 0 to 4 give
	 * false.
	 */
	public static boolean compare(int type, int left, int right) {

		if (type == 0) {
			return left > right;
		} else if (type == 1) {
			return left < right;
		} else if (type == 2) {
			return left == right;
		} else if (type == 4) {
			return left <= right;
		} else if (type == 3) {
			return left >= right;
		}
		return false;
	}

}
