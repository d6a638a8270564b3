import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The quest rules the job rests on: goal types and their events (Sequence.update), enable/refresh, the slots.
 * These use the test class path's own copies of the game classes; the emulator is started only for the device
 * that Screens' font needs.
 */
public class QuestRulesTest {
    /**
     * Stage 47 holds the quests; item 5 is the herb.
     */
    static final int STAGE = 47, HERB = 5;
    /**
     * One emulator serves the whole class. Only the font needs it.
     */
    static GameDriver device;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = new GameDriver();
    }

    @AfterClass
    public static void stopDevice() {
        device.close();
    }

    @Before
    public void newGame() {
        GameCanvas.resetGame();
        Screens.stage = STAGE;
        // walkGrid[stage] holds that stage's quest states, indexed by each quest's targetId. A
        // state of 0 means the quest is not taken.
        GameCanvas.walkGrid = new int[50][];
        GameCanvas.walkGrid[STAGE] = new int[9];
    }

    /**
     * The target is also copied to x1 and x2, so it is found whichever field a goal type reads. x0
     * is the stage the goal counts on, and -1 means any stage.
     */
    static TriggerCondition goal(int type, int x0, int target, int threshold) {
        TriggerCondition goal = new TriggerCondition(null);
        goal.type = type;
        goal.x0 = x0;
        goal.target = goal.x1 = target;
        goal.x2 = target;
        goal.threshold = threshold;
        return goal;
    }

    static Sequence quest(int index, TriggerCondition... goals) {
        Sequence quest = new Sequence();
        quest.name = "q" + index;
        quest.conditions = goals;
        Action reward = new Action(quest);
        // Reward code 41 adds its value to the coins: 10 here, checked at the end of the enable
        // test.
        reward.code = 41;
        reward.value = 10;
        quest.actions = new Action[] {reward};
        quest.targetId = index;
        return quest;
    }

    @Test
    public void eachGoalTypeMovesOnlyWithItsOwnEvents() {
        TriggerCondition kill = goal(0, -1, 7, 2), talk = goal(1, -1, 7, 0), item = goal(2, -1, HERB, 2),
                elsewhere = goal(0, 3, 7, 1);
        Sequence quest = quest(0, kill, talk, item, elsewhere);
        // update(event type, id): type 0 is a kill, 1 a talk, 2 an item.
        quest.update(1, 7);                             // talking to actor 7 kills nothing
        assertEquals(1, talk.isSatisfied());
        assertEquals(0, kill.current);
        // Reset so that the item event below is the only thing that could meet the talk goal.
        talk.current = 0;
        quest.update(2, 7);                             // nor does an item event meet a talk goal
        assertEquals(0, talk.isSatisfied());
        quest.update(0, 4);                             // another enemy
        assertEquals(0, kill.current);
        for (int i = 0; i < 3; i++) {
            quest.update(0, 7);
        }
        assertEquals("capped at the threshold", 2, kill.current);
        assertEquals(1, kill.isSatisfied());
        assertEquals("a goal of another stage", 0, elsewhere.current);
        GameCanvas.addItem(HERB, 1);                    // item goals read the count addItem stored
        assertEquals(0, item.isSatisfied());
        GameCanvas.addItem(HERB, 1);
        assertEquals(2, GameCanvas.getItemCount(HERB));
        assertEquals(1, item.isSatisfied());
        // A type 5 goal's threshold is a time in Unix seconds.
        int now = (int) (System.currentTimeMillis() / 1000); // a time goal holds once its second has passed
        assertEquals(0, goal(5, -1, 0, now + 3600).isSatisfied());
        assertEquals(1, goal(5, -1, 0, now - 3600).isSatisfied());
    }

    @Test
    public void enableAndRefreshFollowTheGoalsAndTheGoalItemsAreTaken() {
        Sequence quest = quest(0, goal(2, -1, HERB, 2));
        GameCanvas.mapObjects = new Sequence[] {quest};
        // handleQuest(1, …) takes a quest and handleQuest(2, …) finishes it. Both return false
        // when refused.
        assertTrue(GameCanvas.handleQuest(1, STAGE, 0));
        quest.enable();
        assertEquals(1, quest.state);
        GameCanvas.addItem(HERB, 2);
        quest.enable();
        // State 4 means the goals are met, and walkGrid mirrors quest.state.
        assertEquals(4, quest.state);
        assertEquals(4, GameCanvas.walkGrid[STAGE][0]);
        GameCanvas.addItem(HERB, -1);                   // one herb used up: back to taken
        quest.refresh();
        assertEquals(1, quest.state);
        assertEquals(1, GameCanvas.walkGrid[STAGE][0]);
        GameCanvas.addItem(HERB, 1);
        quest.enable();
        assertTrue(GameCanvas.handleQuest(2, STAGE, 0));
        assertEquals(2, GameCanvas.walkGrid[STAGE][0]);
        assertEquals("the goal items taken, their slot freed", 0, GameCanvas.inventory[0]);
        assertEquals(10, Screens.coins);
    }

    @Test
    public void eightSlotsThenRefusalAndANewGameFreesThem() {
        GameCanvas.mapObjects = new Sequence[9];
        for (int i = 0; i < 9; i++) {
            GameCanvas.mapObjects[i] = quest(i);
        }
        for (int i = 0; i < 8; i++) {
            assertTrue(GameCanvas.handleQuest(1, STAGE, i));
        }
        // The ninth quest is refused while all eight slots are taken.
        assertFalse(GameCanvas.handleQuest(1, STAGE, 8));
        assertTrue(GameCanvas.handleQuest(2, STAGE, 3)); // finishing one frees exactly one slot
        // Finishing slot 3 shifts the later quests down by one, so the last slot is left empty.
        assertEquals(GameCanvas.mapObjects[7], GameCanvas.activeQuests[6]);
        assertEquals(null, GameCanvas.activeQuests[7]);
        assertTrue(GameCanvas.handleQuest(1, STAGE, 8));
        newGame(); // resetGame, then the stage's quest states made afresh as loadScene makes them
        assertTrue("a new game starts with free slots", GameCanvas.handleQuest(1, STAGE, 0));
    }
}
