/**
 * One test gating a script: ScriptRunner.advance calls isMet on each check in turn and stops at
 * the first false result. type picks a test against the owning LevelRecord, the left unit,
 * TileMover or GameCanvas state, and inverted reverses types 0, 1 and 3. Types 3 and 5 also change
 * units and runner flags while testing.
 */
final class ConditionCheck {

	int type;
	int subtype;
	int valueA;
	int valueB;
	int valueC;
	int argument;
	boolean inverted;
	private Unit targetUnit;
	private final ScriptRunner runner;

	ConditionCheck(ScriptRunner runner) {

		this.runner = runner;
	}

	public final boolean isMet() {

		boolean done = false;
		// An inverted check starts true and turns false when its test passes; types 4, 5 and 6
		// never clear it.
		if (inverted) {
			done = true;
		}
		if (type == 0) {
			if (Unit.leftUnit.overlapsBounds(runner.owner.area)) {
				if (!GameCanvas.cutscene) {
					done = true;
					if (inverted) {
						done = false;
					}
				}
			}
		} else if (type == 1) {
			if (TileMover.getRecord(argument).mode == 2) {
				done = true;
				if (inverted) {
					done = false;
				}
			}
		} else if (type == 3) {
			// Type 3 passes with the left unit in state 28 when either no actor matches and the
			// unit overlaps the owner's area, or TileMover.canPass joins it to the actor, whose
			// slot goes to Screens.selectedId.
			targetUnit = GameCanvas.findActor(runner.owner.getValue(argument));
			if (targetUnit == null && Unit.leftUnit.overlapsBounds(runner.owner.area) && Unit.leftUnit.subState == 28) {
				done = true;
				if (inverted) {
					done = false;
				}
			} else if (TileMover.canPass(Unit.leftUnit, targetUnit) && Unit.leftUnit.subState == 28) {
				done = true;
				Screens.selectedId = targetUnit.slot;
				if (inverted) {
					done = false;
				}
			}
			if (done) {
				if (targetUnit != null) {
					if (targetUnit.subState == 10) {
						targetUnit.setState(11, Unit.tableValue(targetUnit.unitType, 0, 0), -1, 0);
						Unit.leftUnit.setState(11, -1, -1, -1);
						targetUnit.velX = 0;
						targetUnit.velY = 0;
					}
				}
				ScriptRunner.pendingLoad = true;
			}
			// A non-inverted pass sets pendingStop, which advance turns into another setState on
			// the left unit once all checks pass.
			if (done && !inverted) {
				ScriptRunner.pendingStop = true;
				Unit.leftUnit.setState(11, -1, -1, -1);
				Unit.leftUnit.velX = 0;
				Unit.leftUnit.velY = 0;
			}
		} else if (type == 2) {
			if (argument == 2) {
				try {
					done = ScriptRunner.compare(valueA, LevelRecord.sharedValues[subtype], valueB);
				} catch (Exception e) {
				}
			} else if (argument == 1) {
				switch (subtype) {
				case 0:
					done = ScriptRunner.compare(valueA, TileMover.getTimeValue(subtype), valueB);
					break;
				case 1:
					done = ScriptRunner.compare(valueA, TileMover.getTimeValue(subtype), valueB);
					break;
				case 2:
					done = ScriptRunner.compare(valueA, TileMover.getTimeValue(subtype), valueB);
					break;
				case 4:
				case 5:
					int packed = TileMover.getTimeValue(subtype); /*packed value: high byte and low 24 bits*/
					// E.g. 0x05000010 with valueA 2 passes only for valueB 5 and valueC 16.
					done = ScriptRunner.compare(valueA, packed >>> 24, valueB) && ScriptRunner.compare(valueA, packed & 0xffffff, valueC);
					break;
				case 3:
					done = ScriptRunner.compare(valueA, TileMover.getTimeValue(subtype), valueB);
					break;
				default:
					done = false;
					break;
				}
			}
			if (inverted && done) {
				done = false;
			}
		} else if (type == 4) {
			if (GameCanvas.getWalkCell(valueB, valueC) == argument) {
				done = true;
			}
			if (GameCanvas.getWalkCell(valueB, valueC) == 1) {
			}
		} else if (type == 5) {
			// Type 5 always passes; it hands the actor id to the runner with pendingMode 1 so that
			// advance can clear the flash started here.
			runner.pendingMode = 1;
			runner.targetId = runner.owner.getValue(argument);
			Unit unit = GameCanvas.getOrActivateActor(runner.targetId);
			if (unit != null) {
				unit.flashKind = 1;
				if (subtype == 1) {
					unit.flashFrame = 0;
				} else {
					unit.flashFrame = 1;
				}
			}
			done = true;
		} else if (type == 6) {
			// valueB is compared after adding 48 unless the byte is -1; e.g. valueB 3 matches a
			// byte of 51.
			if (GameCanvas.saveBuffer[0] == -1) {
				if (GameCanvas.saveBuffer[0] == valueB) {
					done = true;
				}
			} else {
				if (GameCanvas.saveBuffer[0] == valueB + 48) {
					done = true;
				}
			}
		}
		return done;
	}
}
