/**
 * One script step, chosen by type, subtype and argument. ScriptRunner calls execute repeatedly:
 * the first call performs the step through Screens, GameCanvas, TileMover, Unit or
 * LevelRecord.sharedValues and sets executed, and later calls watch that shared state, returning
 * true once the step has finished. Completion seen on a later call also passes Screens.selectedId
 * to GameCanvas.notifyQuests and clears it; completion on the first call does not.
 */
final class ActionStep {

	int type;
	int subtype;
	int valueA;
	int valueB;
	int valueC;
	int argument;
	/**
	 * When set, ScriptRunner also runs the following step on the same call, as one group.
	 */
	boolean once;
	/**
	 * Set by the first call; from then on execute only watches for completion until ScriptRunner
	 * or the refusal path below clears it.
	 */
	boolean executed;
	private Unit target;
	private final ScriptRunner runner;

	ActionStep(ScriptRunner runner) {

		this.runner = runner;
	}

	public final boolean execute() {

		boolean done = false;
		// A fresh step during screen state 8 does nothing and returns false, so the runner tries
		// it again on the next call.
		if (!executed && GameCanvas.screenState != 8) {
			executed = true;
			if (type == 3) {
				TileMover.jumpTo(argument, valueB, valueC, subtype);
				done = true;
			} else if (type == 4) {
				TileMover.startMove(argument, valueB, valueC, subtype, valueA);
			} else if (type == 1) {
				int op = subtype;
				// op 0 to 4 adds, subtracts, multiplies by, divides by or assigns valueB, and any
				// other op stores -1. E.g. op 1 on 5 with valueB 2 stores 3.
				LevelRecord.sharedValues[argument] = op == 0 ? LevelRecord.sharedValues[argument] + valueB : op == 1 ? LevelRecord.sharedValues[argument]
						- valueB
						: op == 2 ? LevelRecord.sharedValues[argument] * valueB
								: op == 3 ? LevelRecord.sharedValues[argument] / valueB : op == 4 ? valueB : -1;
				// Reaching 3 in shared value 0 sets partnerJoined and rightUnit.nextState to 3.
				if (argument == 0 && LevelRecord.sharedValues[argument] >= 3) {
					Screens.partnerJoined = true;
					Unit.rightUnit.nextState = 3;
				}
			} else if (type == 2) {
				if (argument == 2) {
					if (!GameCanvas.cutscene) {
						if (Unit.leftUnit != null && Unit.leftUnit.subState != 1) {
							Unit.leftUnit.setState(1, 0, -1, 64);
						}
						Screens.speaker = subtype;
						Screens.dialogTextId = valueA;
						GameCanvas.cutscene = true;
						Screens.shownChars = 0;
						GameCanvas.smoothCamera = false;
					}
				} else if (argument == 0) {
					TileMover.requestPlay(subtype);
				} else if (argument == 3) {
					Screens.speaker = subtype;
					Screens.dialogTextId = valueA;
					// The test picks fade ids 18, 10, 2 or 22, 14, 6. valueB 1, 2 or 0 selects one
					// of them with valueC as its second argument, and any other valueB gets the
					// last id with valueB itself as that argument.
					if (subtype < 0 || Screens.dialogTextId < valueA) {
						if (valueB == 1) {
							Screens.startFade(18, valueC, -14671840, true);
						} else if (valueB == 2) {
							Screens.startFade(10, valueC, -14671840, true);
						} else if (valueB == 0) {
							Screens.startFade(2, valueC, -14671840, true);
						} else {
							Screens.startFade(2, valueB, -14671840, true);
						}
					} else {
						if (valueB == 1) {
							Screens.startFade(22, valueC, -14671840, true);
						} else if (valueB == 2) {
							Screens.startFade(14, valueC, -14671840, true);
						} else if (valueB == 0) {
							Screens.startFade(6, valueC, -14671840, true);
						} else {
							Screens.startFade(6, valueB, -14671840, true);
						}
					}
					GameCanvas.smoothCamera = false;
				} else if (argument == 5) {
					if (!GameCanvas.lockLeft) {
						Unit unit = GameCanvas.getOrActivateActor(runner.owner.getValue(subtype));
						Unit.variant = valueB;
						Unit.resetRound(unit);
					}
				} else if (argument == 6) {
					// If the quest is refused, the script is rewound to an unarmed state and screen
					// 29 opens.
					if (!GameCanvas.handleQuest(subtype, valueB, valueC)) {
						runner.owner.lastIndex = -1;
						ActionStep s2 = this;
						s2.runner.running = false;
						s2.runner.actionCursor = 0;
						s2.runner.running = false;
						ScriptRunner.waitCounter = 0;
						s2.executed = false;
						// Clearing every executed flag lets the script run from its first step
						// again once its checks pass, since running is now false.
						for (int i = 0; i < s2.runner.actions.length; i++) {
							s2.runner.actions[i].executed = false;
						}
						GameCanvas.changeScreen(29);
					}
				} else if (argument == 7) {
					Screens.timer = 0;
				} else if (argument == 4) {
					GameCanvas.notifyQuests(valueB, valueC);
				} else if (argument == 8) {
					if (valueB == 1) {
						Screens.goToScene(valueC);
					} else if (valueB == 2) {
						Screens.showEnding();
					} else {
						// Stages 0 to 4 give world-map scenes 4, 0, 1, 3 and 2; any other stage
						// keeps the current scene.
						switch (Screens.stage) {
						case 0:
							Screens.worldMapScene = 4;
							break;
						case 1:
							Screens.worldMapScene = 0;
							break;
						case 2:
							Screens.worldMapScene = 1;
							break;
						case 3:
							Screens.worldMapScene = 3;
							break;
						case 4:
							Screens.worldMapScene = 2;

						default:
							break;
						}
						if (LevelRecord.sharedValues[0] == 10) {
							Screens.worldMapScene = 3;
						}
						GameCanvas.changeScreen(20);
						GameCanvas.storeStats();
					}
				} else if (argument == 10) {
					Screens.setMode(valueB);
				} else if (argument == 9) {
					Screens.openMainMenu();
				} else if (argument == 11) {
					Screens.openOptions();
				}
			} else if (type == 0) {
				if (target == null) {
					// A null actor makes the first call do nothing, and the next call then reports
					// the step done.
					target = GameCanvas.getOrActivateActor(runner.owner.getValue(argument));
				}
				if (target != null) {
					if (target == Unit.leftUnit) {
						Unit.moveLock = 0;
					}
					target.moveTo(valueB, valueC, valueA, subtype);
				}
			}
		} else if (executed) {
			ActionStep s = this;
			if (s.type == 2) {
				if (s.argument == 0) {
					// A play request is finished once no cutscene is active, which also sets
					// Unit.reloadMode.
					if (!GameCanvas.cutscene) {
						if (s.target != null) {
							if (s.target != null && s.target.subState == 11) {
								s.target.setState(10, -1, -1, -1);
							}
						}
						GameCanvas.cutscene = false;
						Unit.reloadMode = true;
						done = true;
					}
				} else if (s.argument == 2) {
					// Dialogue opened by argument 2 ends when Screens.dialogTextId is back at -1.
					if (Screens.dialogTextId == -1) {
						if (s.target != null && s.target.subState == 11) {
							s.target.setState(10, -1, -1, -1);
						}
						GameCanvas.cutscene = false;
						Screens.shownChars = 0;
						done = true;
					}
				} else if (s.argument == 3) {
					// A fade waits until Screens.busy clears or counter is 1, then clears the
					// speaker, cursor and dialog it showed and turns smooth camera back on.
					if (!Screens.busy || 0 == Screens.counter - 1) {
						if (Screens.dialogTextId != -1) {
							Screens.cursorPos[0] = 0;
							Screens.cursorPos[1] = 0;
							Screens.speaker = -1;
							Screens.dialogTextId = -1;
						}
						done = true;
						GameCanvas.smoothCamera = true;
					}
				} else if (s.argument == 4) {
					done = true;
				} else if (argument == 5) {
					if (!GameCanvas.lockLeft) {
						done = true;
					}
				} else if (argument == 7) {
					// Subtype 1 finishes at once, subtype 0 when Screens.timer is exactly 10, and
					// any other subtype never does.
					if (subtype == 1) {
						done = true;
					} else if (subtype == 0 && Screens.timer == 10) {
						done = true;
					}
				} else if (argument == 6) {
					done = true;
				} else if (s.argument == 8) {
				} else if (s.argument == 9) {
					done = true;
				} else if (s.argument == 10) {
					done = true;
				} else if (s.argument == 11) {
					done = true;
				}
			} else if (s.type == 0) {
				// A move completes once the unit leaves states 10, 11 and 53; the cached target is
				// cleared for the next run.
				// No target left means the move already reported done, in a group still waiting
				// for its other steps.
				if (s.target == null || s.target.subState != 10 && s.target.subState != 11 && s.target.subState != 53) {
					s.target = null;
					done = true;
				}
			} else {
				// Type 4 never completes on a later call (it always leaves the scene). Type 3 is done
				// on its first call, and again when polled: ScriptRunner first runs each step after
				// the first as a look-ahead whose result it drops, so an in-place jumpTo(-1, ...)
				// must report done here or its script stops on it.
				if (type == 4) {
				} else if (s.type == 1 || type == 3) {
					done = true;
				}
			}
			// Argument 8 and any argument not handled above never set done, so the script waits on
			// that step. E.g. with selectedId 3, a finished step calls notifyQuests(1, 3) and
			// leaves -1.
			if (done) {
				GameCanvas.notifyQuests(1, Screens.selectedId);
				Screens.selectedId = -1;
			}
		}
		return done;
	}
}
