import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 7: battles on the battle maps reached from the start stage's left wall (the wood, stage 39, and stage 34),
 *  the hero (left) and the partner who joins on the start stage (right) taking their turns in turn. */
public class BattleTest {
    static final int FIRE = GameDriver.FIRE;
    /** Stage 47's exits lead to the wood (wolves and bears at tier 1) and, lower, to stage 34 (the Taoist, types 45
     *  and 48 at the hero's level). The tests here fight on 34: in the wood an enemy's hit can seal the skill
     *  that the tutorial's step 4 teaches and checks. QuestTest fights in the wood. */
    static final int WOOD = 39, TAOIST_MAP = 34;
    GameDriver game;
    int map;

    /**
     * Each test gets its own driver, so the game's statics start fresh, and begins on stage 47 of
     * a new game.
     */
    @Before
    public void start() throws Exception {
        game = new GameDriver();
        StartTest.toTitle(game, GameDriver.SOFT_RIGHT);
        MapTest.newGame(game);
    }

    @After
    public void stop() {
        game.close();
    }

    /**
     * State 9 is only ever checked together with updateMode: 1 while the map is shown, 2 once a
     * battle is shown.
     */
    int state() {
        return game.field("GameCanvas", "screenState");
    }

    int mode() {
        return game.field("GameCanvas", "updateMode");
    }

    Object unit(String which) {
        return game.getStatic("Unit", which);
    }

    /**
     * Array.getInt and setInt take int arrays read by reflection as plain Objects, so no cast to
     * int[] is needed.
     */
    static int at(Object array, int i) {
        return Array.getInt(array, i);
    }

    static void put(Object array, int i, int value) {
        Array.setInt(array, i, value);
    }

    /**
     * A subState of 1 means that unit waits for a command; ourTurn and command depend on it.
     */
    int subState(String which) {
        return (Integer) GameDriver.get(unit(which), "subState");
    }

    /** From the hero's start row or above: down to the row of stage 47's exit to the wood and left into it; for
     *  stage 34, left to the third column and down to the lower exit first. */
    void toBattleMap(int stage) {
        QuestTest.walk(game, GameDriver.DOWN, "yPos", y -> y >= 110); // below the quest giver on the hero's left
        if (stage == TAOIST_MAP) {
            QuestTest.walk(game, GameDriver.LEFT, "xPos", x -> x <= 70);
            QuestTest.walk(game, GameDriver.DOWN, "yPos", y -> y >= 180);
        }
        leftTo(stage);
        map = stage;
    }

    /** Walks left until the stage's map is shown; false if a random battle has started on the way. */
    boolean leftTo(int stage) {
        // Keys are held only while no battle is on, so a battle's command menu never gets a stray
        // LEFT. The wait ends on the stage or on a battle, and the return value tells which.
        assertTrue("stage " + stage + " reached", game.waitFor(() -> {
            if (mode() != 2) {
                game.hold(GameDriver.LEFT, 300);
            }
            // State 9 is also required so the new stage's map has finished loading before the walk
            // goes on.
            return (mode() == 2 || game.field("Screens", "stage") == stage) && state() == 9;
        }, 30000));
        return mode() != 2;
    }

    /** Walks to stage 34 and to and fro there until a random battle has loaded and the hero can act. */
    void toBattle() {
        toBattleMap(TAOIST_MAP);
        encounter();
    }

    /** Walks to and fro until a random battle has loaded and the hero can act. */
    void encounter() {
        // Walking right then left keeps the hero near one spot while the steps bring on a random
        // encounter.
        assertTrue("battle started", game.waitFor(() -> {
            if (mode() != 2) {
                game.hold(GameDriver.RIGHT, 400);
                game.hold(GameDriver.LEFT, 300);
            }
            return mode() == 2 && state() == 9;
        }, 40000));
        assertEquals("the hero acts first", "leftUnit", ourTurn());
    }

    /** Waits for the turn of the hero ("leftUnit") or the partner ("rightUnit"); null once the battle is over. */
    String ourTurn() {
        // The long timeout covers the enemies' turns. State leaving 9 marks the battle's end.
        assertTrue("our turn", game.waitFor(() -> state() != 9 || subState("leftUnit") == 1 || subState("rightUnit") == 1, 60000));
        // If both units were on subState 1, the hero would be reported.
        return state() != 9 ? null : subState("leftUnit") == 1 ? "leftUnit" : "rightUnit";
    }

    void partnerTurn() {
        assertEquals("the partner's turn", "rightUnit", ourTurn());
        // During the partner's turn, turnSide reads 1.
        assertEquals(1, game.field("Screens", "turnSide"));
    }

    /** Moves the command cursor to command and confirms it, then waits for the command to be taken: taking it
     *  clears the key queue, and keys pressed before that would be lost. */
    void command(int command) {
        // The acting unit is read before any key is pressed, since taking the command changes its
        // subState.
        String acting = subState("leftUnit") == 1 ? "leftUnit" : "rightUnit";
        // The cursor only moves right, so command must be a menuCursor value that right presses
        // reach.
        while (game.field("Screens", "menuCursor") != command) {
            game.press(GameDriver.RIGHT);
        }
        game.press(FIRE);
        // Not asserted: a command the unit does not take costs the full 5 s and nothing else.
        game.waitFor(() -> subState(acting) != 1, 5000);
    }

    int[] stats(Object unit) {
        return (int[]) GameDriver.get(unit, "stats");
    }

    Object enemy(int lane) {
        return Array.get(game.getStatic("GameCanvas", "enemyUnits"), lane);
    }

    void waitState(int state) {
        assertTrue("state " + state, game.waitFor(() -> state() == state, 30000));
    }

    /** Leaves the result screen with fire and checks the map is back. */
    void backToMap() {
        // Fire is pressed again and again, as one press may fall before the result screen takes
        // keys.
        game.waitFor(() -> { game.press(FIRE); return state() == 9; }, 10000);
        assertTrue("map again", game.waitFor(() -> mode() == 1 && (Integer) GameDriver.get(unit("leftUnit"), "unitType") == 58, 10000));
        assertEquals(map, game.field("Screens", "stage"));
    }

    /** The first battle is the tutorial: each step lets through only the command it teaches, to the hero and
     *  then to the partner. Also the rules: hero damage is attack + up to 10% - the enemy's attack, the
     *  hero's defence floors an enemy's hit at 1, a skill costs its table cost, a healing item restores its
     *  power; the partner runs away for both, and the next battle starts as usual. */
    @Test
    public void tutorialBattleTeachesEachCommandAndRunningAwayReturnsToTheMap() {
        toBattle();
        // The tutorial battle has a single enemy, so a target needs one fire press.
        assertEquals(1, game.field("Unit", "unitsAlive"));
        game.press(FIRE, FIRE); // the two tutorial pages
        assertEquals(3, game.field("Screens", "tutorialStep"));
        // Defend is refused during step 3: the hero is still on subState 1.
        game.press(GameDriver.RIGHT, FIRE); // defend: not what step 3 teaches
        assertEquals(1, subState("leftUnit"));
        // These are the game's live arrays, so hero[0] and foe[0] read later show the HP after the
        // turns.
        int[] hero = stats(unit("leftUnit")), foe = stats(enemy(1));
        int hp = hero[0], foeHp = foe[0], attack = hero[2], foeAttack = foe[2];
        command(0);
        game.press(FIRE); // the only target
        partnerTurn();
        int damage = foeHp - foe[0];
        // Worked example: attack 100 against an enemy attack of 30 gives damage from 70 to 80 (100
        // + 10 - 30).
        assertTrue("damage " + damage, damage >= attack - foeAttack && damage <= attack + attack / 10 - foeAttack);
        game.press(GameDriver.RIGHT, FIRE); // the partner too is held to the attack
        assertEquals(1, subState("rightUnit"));
        command(0);
        game.press(FIRE);
        assertEquals("leftUnit", ourTurn());
        // The hero lost at most 1 HP over the enemy's turn.
        assertTrue("defence floors a hit at 1", hp - hero[0] <= 1);
        assertEquals(4, game.field("Screens", "tutorialStep"));

        int[] partner = stats(unit("rightUnit"));
        int mp = hero[1], partnerMp = partner[1];
        for (int[] caster : new int[][] { hero, partner }) {
            command(4);
            // The skill is chosen only once the skill window has slid fully out, at 50.
            assertTrue(game.waitFor(() -> game.field("Screens", "skillWindowSlide") == 50, 5000));
            game.press(FIRE, FIRE); // the skill, then its target
            if (caster == hero) {
                partnerTurn();
            }
        }
        // hero[1] and partner[1] are MP, read live after both casts.
        assertEquals("skill 0 at level 1 costs levelCosts[0]", mp - 80, hero[1]);
        assertEquals("the partner's skill 0 costs levelLimits[0]", partnerMp - 120, partner[1]);
        assertEquals("leftUnit", ourTurn());
        assertEquals(5, game.field("Screens", "tutorialStep"));

        hp = hero[0];
        // The count of slot 0 sits above the low byte, so using one item lowers the int by 256.
        // For example, 3 items give 3*256 plus the low byte.
        int potions = at(game.getStatic("GameCanvas", "inventory"), 0);
        command(2);
        game.press(FIRE, FIRE); // the item, then the hero as its target
        assertTrue(game.waitFor(() -> game.field("Screens", "tutorialStep") == 6, 10000));
        assertEquals("金创药 heals 300", hp + 300, hero[0]);
        assertEquals("one used", potions - 256, at(game.getStatic("GameCanvas", "inventory"), 0));

        partnerTurn();
        command(3);
        // State 17 is the result screen that backToMap leaves.
        waitState(17);
        assertEquals(false, game.getStatic("Screens", "tutorial"));
        assertTrue("counted", game.waitFor(() -> game.field("Screens", "battleCount") == 1, 5000));
        assertEquals(0, game.field("Screens", "winCount"));
        backToMap();
        // Once the tutorial is over, no step holds a command back: an attack goes through at once.
        encounter();
        command(0); // the next battle goes on: the hero attacks, then it is the partner's turn
        game.press(FIRE);
        partnerTurn();
    }

    /** The skill step holds no hero whose skill is sealed, as the bear's area hit seals both: he takes another
     *  command, an unsealed partner is still held to the skill, and the item step follows. */
    @Test
    public void tutorialSkillStepLetsASealedHeroTakeAnotherCommand() {
        toBattle();
        game.press(FIRE, FIRE); // the two tutorial pages
        // This jumps straight to the skill step, skipping the attack step.
        game.setStatic("Screens", "tutorialStep", 4);
        // Status slot 7 gets 3 turns, as the seal of the bear's hit in the class's description
        // would.
        put(GameDriver.get(unit("leftUnit"), "cooldowns"), 7, 3);
        // The sealed hero is let through with an attack, although step 4 teaches the skill.
        command(0);
        game.press(FIRE);
        partnerTurn();
        // The partner is not sealed yet, so defend is refused and he stays on subState 1.
        game.press(GameDriver.RIGHT, FIRE); // defend
        assertEquals(1, subState("rightUnit"));
        // Once the partner is sealed too, his attack is taken and the step moves on to 5.
        put(GameDriver.get(unit("rightUnit"), "cooldowns"), 7, 3);
        command(0);
        game.press(FIRE);
        assertEquals("leftUnit", ourTurn());
        assertEquals(5, game.field("Screens", "tutorialStep"));
    }

    /** Talking to the Taoist starts the scripted battle with its preset; winning it gives the rewards
     *  and the level-ups of each hero's table; statuses count down a turn at the hero's turn. */
    @Test
    public void scriptedBattleWonGivesRewardsAndLevelsFromTheTable() {
        // With the tutorial off, no step holds commands and the battle is an ordinary one.
        game.setStatic("Screens", "tutorial", false);
        toBattleMap(TAOIST_MAP);
        // Walking right for 2.5 s brings the hero beside the Taoist.
        game.hold(GameDriver.RIGHT, 2500);
        talk();
        assertEquals(3, game.field("Unit", "unitsAlive"));
        assertEquals("presetC", 60000, stats(enemy(1))[0]);
        // Both heroes go back to level 1 with 10 to go, the starting point levelAfter counts from.
        game.setStatic("Unit", "playerLevel", 1);
        game.setStatic("Unit", "playerExpNeeded", 10);
        game.setStatic("Unit", "partnerLevel", 1);
        game.setStatic("Unit", "partnerExpNeeded", 10);
        Object hero = unit("leftUnit");
        // With this attack each of the hero's hits kills, so one enemy falls per hero turn.
        stats(hero)[2] = 10000000;
        int[] statuses = (int[]) GameDriver.get(hero, "cooldowns");
        // With two enemies left it is the hero's second turn, so status 4 must have dropped from 2
        // to 1.
        statuses[4] = 2;
        for (String turn = "leftUnit"; turn != null; turn = ourTurn()) {
            if (turn.equals("leftUnit") && game.field("Unit", "unitsAlive") == 2) {
                assertEquals("one turn passed", 1, statuses[4]);
            }
            // The partner only defends, so every kill is the hero's and the kill count is 3.
            command(turn.equals("leftUnit") ? 0 : 1); // the partner defends
            game.press(FIRE);
        }
        waitState(17);
        int exp = game.field("Unit", "battleExp"), money = game.field("Unit", "battleCoins");
        assertTrue(exp >= 1500 && money >= 2000);
        // Coins are added after the result screen appears, hence the wait.
        assertTrue(game.waitFor(() -> game.field("Screens", "coins") == money, 5000));
        short[] table = (short[]) game.getStatic("GameCanvas", "playerLevelTable");
        int level = levelAfter(table, exp, "playerLevel", "playerExpNeeded");
        // Each level's row in the table has 8 shorts, with max HP in column 0. For example, level
        // 3 reads table[16].
        assertEquals(table[(level - 1) * 8], ((int[]) GameDriver.get(hero, "maxStats"))[0]);
        int partnerLevel = levelAfter((short[]) game.getStatic("GameCanvas", "partnerLevelTable"), exp, "partnerLevel", "partnerExpNeeded");
        assertEquals("a point a level of either hero", level - 1 + partnerLevel - 1, game.field("Unit", "skillPoints"));
        assertEquals(1, game.field("Screens", "winCount"));
        assertEquals(3, game.field("Screens", "killCount"));
        backToMap();
        // After the battle the hero's HP equals that max HP.
        assertEquals(table[(level - 1) * 8], stats(unit("leftUnit"))[0]);
    }

    /** Presses fire beside the Taoist until the scripted battle has loaded and the hero can act. */
    void talk() {
        assertTrue("scripted battle", game.waitFor(() -> {
            if (mode() != 2 && state() == 9) {
                game.press(FIRE); // the talk; a press as the battle starts would be the hero's command
            }
            return mode() == 2 && state() == 9;
        }, 20000));
        assertEquals("leftUnit", ourTurn());
    }

    /** A map encounter of type 37, one of the 32..38 group, is fought as their battle type 54, with its stats,
     *  and the battle can be won, also when type 54 attacks with its multi-hit. */
    @Test
    public void encounterOfType37IsFoughtAsType54() {
        game.setStatic("Screens", "tutorial", false);
        toBattleMap(TAOIST_MAP);
        game.hold(GameDriver.RIGHT, 2500);
        // The Taoist (type 45) is turned into type 37, so talking to him starts a type-37 battle.
        for (Object actor : (Object[]) game.getStatic("GameCanvas", "actorArr")) {
            if (actor != null && (Integer) GameDriver.get(actor, "unitType") == 45) {
                GameDriver.set(actor, "unitType", 37); // the Taoist stands in for a type-37 encounter
            }
        }
        talk();
        assertEquals(54, GameDriver.get(enemy(1), "unitType"));
        assertTrue("its stats", stats(enemy(1))[0] > 0);
        put(GameDriver.get(enemy(1), "cooldowns"), 7, 100); // status 7: its weakest choice, the multi-hit
        stats(unit("leftUnit"))[0] = 10000000; // the hero outlives the multi-hits
        stats(unit("leftUnit"))[2] = 10000000;
        for (String turn = "leftUnit"; turn != null; turn = ourTurn()) {
            command(turn.equals("leftUnit") ? 0 : 1); // the partner defends
            game.press(FIRE);
        }
        waitState(17);
    }

    /** The partner, at level 1, attacks enemies of the hero's level, whose defence is above his attack: the hit
     *  still takes a hit point, and gives none. */
    @Test
    public void attackBelowTheEnemysDefenceStillHurts() {
        game.setStatic("Screens", "tutorial", false);
        toBattle();
        // The hero defends, so only the partner's hit changes the enemies' HP.
        command(1); // the hero defends
        partnerTurn();
        int hp = enemiesHp();
        command(0);
        game.press(FIRE);
        // First the wait for any change, then the check that it was a drop.
        assertTrue(game.waitFor(() -> enemiesHp() != hp, 10000));
        assertTrue("enemies' HP " + hp + " -> " + enemiesHp(), enemiesHp() < hp);
    }

    int enemiesHp() {
        int hp = 0;
        // There are three enemy lanes; an empty lane holds null and counts 0.
        for (int lane = 0; lane < 3; lane++) {
            hp += enemy(lane) == null ? 0 : stats(enemy(lane))[0];
        }
        return hp;
    }

    /** Checks the level reached from level 1 with 10 to go, and what is left to the next, against the table. */
    int levelAfter(short[] table, int exp, String level, String ticks) {
        // Column 7 of level L's row is the experience from L to L+1, and ++reached picks the new
        // level's row. Example: exp 25 gives needed -15; level 2 adds table[15], say 40, and 25 is
        // left.
        int reached = 1, needed = 10 - exp;
        while (needed <= 0) {
            needed += table[++reached * 8 - 1];
        }
        assertEquals(reached, game.field("Unit", level));
        assertEquals(needed, game.field("Unit", ticks));
        return reached;
    }

    /** Both heroes on 1 hit point and no defence: the battle goes on while one stands (a healing item gives the
     *  fallen partner nothing), and ends in game over when both are down; then the title. */
    @Test
    public void battleLostGivesGameOverAndLeadsToTheTitle() {
        game.setStatic("Screens", "tutorial", false);
        toBattle();
        // One HP and no defence bonus (index 1, per the class's description) let the partner fall
        // to the first hit.
        stats(unit("rightUnit"))[0] = 1;
        put(game.getStatic("Unit", "partnerBonus"), 1, 0);
        stats(unit("leftUnit"))[0] = 100000; // the hero stands until the partner falls
        // subState 8 is the fallen partner, the state that ends this loop.
        while (subState("rightUnit") != 8) {
            ourTurn();
            command(1); // defend: a fifth of the hit, still at least 1
        }
        assertEquals("leftUnit", ourTurn());
        command(2);
        game.press(FIRE, GameDriver.DOWN, FIRE); // 金创药 on the partner
        // The check waits for the hero's item action to reach 24, then finds the partner still at
        // 0 HP and fallen.
        assertTrue(game.waitFor(() -> subState("leftUnit") == 24, 10000));
        assertEquals(0, stats(unit("rightUnit"))[0]);
        assertEquals(8, subState("rightUnit"));
        assertEquals("leftUnit", ourTurn());
        stats(unit("leftUnit"))[0] = 1;
        put(game.getStatic("Unit", "playerBonus"), 1, 0);
        command(1);
        // State 27 is game over. A fire press leaves it for state 8, the title.
        waitState(27);
        assertEquals(7, subState("leftUnit"));
        assertTrue("counted", game.waitFor(() -> game.field("Screens", "battleCount") == 1, 5000));
        game.waitFor(() -> { game.press(FIRE); return state() != 27; }, 10000);
        waitState(8);
    }
}
