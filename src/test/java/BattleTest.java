/*
 * Drives whole battles with real key presses and checks exact results: a winning attack, spells
 * paid from MP, an item used mid-fight, a failed and then a successful escape, enemy poison and
 * petrification, defeat, and target choice. Each test begins with startBattle, which opens a new
 * game, walks onto map 2 with the random source fixed to a roll and the step count at 50, and
 * waits for actionPhase 1, the command menu. Fixed random values decide how many enemies appear,
 * whether escape works and what the enemy does, so the assertions can name exact numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: battles, their commands, statuses, victory and defeat. */
public class BattleTest extends GameHarness {

    /**
     * The battle sub-state, read by reflection; the assertions treat 1 as choosing a command, 2 as
     * the spell list, 3 as showing a gain and 4 as choosing a target.
     */
    static int phase() {
        return get("actionPhase");
    }

    @Test
    public void anAttackWinsGoldExperienceAndALevel() {
        startBattle(0);
        assertEquals("map 2, roll 0: one enemy of type 0", 1, (int) get("battleEnemyCount"));
        // Level 5 with experience exactly 20 short of experienceNeeded, so the 20 experience this
        // win pays is just enough for one level-up.
        logic.unitLevels[0] = 5;
        logic.experience[0] = logic.experienceNeeded[0] - 20;
        int gold = logic.gold;
        // The first FIRE picks the attack command and opens targeting; the second strikes the only
        // enemy and ends the battle.
        press(FIRE);
        assertEquals("choose a target", 4, phase());
        press(FIRE);
        afterFade("the victory", 3);
        assertEquals("击败敌人$获得金钱--10$获得小生命药剂--1$艾克斯获得经验--20", dialogText());
        assertEquals(gold + 10, logic.gold);
        // The victory text lists one 小生命药剂 as loot, which leaves itemCounts[0] at 6.
        assertEquals(6, logic.itemCounts[0]);
        closeDialog();
        // The level-up comes as its own dialog, shown only after the victory dialog is closed.
        waitFor("the level-up", () -> GameLogic.gameState == 3);
        assertEquals("艾克斯升了一级，现在等级为4", dialogText());
        assertEquals(6, logic.unitLevels[0]);
        // Going up a level also refills HP to the new maximum.
        assertEquals(logic.maxHp[0], logic.hp[0]);
    }

    @Test
    public void spellsCostMpAndAreRefusedWhenShort() {
        startBattle(0);
        // RIGHT moves to the second command, which FIRE opens as the spell list.
        press(RIGHT);
        press(FIRE);
        assertEquals("the spell list", 2, phase());
        // At level 1 no spell is known, so FIRE changes nothing and the list stays open.
        press(FIRE);
        assertEquals("level 1 knows no spell", 2, phase());
        press(SOFT_LEFT);
        assertEquals(1, phase());
        // Level 7 makes spells available and 30 MP is enough for the first but not the second.
        logic.unitLevels[0] = 7;
        logic.mp[0] = 30;
        press(FIRE);
        // DOWN selects the second spell, which costs more than 30 MP, so it is refused and MP is
        // left untouched.
        press(DOWN);
        assertEquals("大火球", GameScreen.basicMagicNames[(Integer) get("actionType")]);
        press(FIRE);
        assertEquals("魔法值不足", dialogText());
        assertEquals(30, logic.mp[0]);
        closeDialog();
        // The first spell costs 25, so MP goes from 30 to 5 and the game moves on to choosing a
        // target.
        press(UP);
        press(FIRE);
        assertEquals("火球 costs 25", 5, logic.mp[0]);
        assertEquals(4, phase());
    }

    @Test
    public void itemsAreUsedInBattle() {
        startBattle(0);
        // HP 5 makes the potion's gain easy to check: 5 + 100 = 105.
        logic.hp[0] = 5;
        // Two RIGHTs reach the third command, which opens the item list as gameState 7.
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals("道具", 7, GameLogic.gameState);
        // FIRE uses the first item on the only party member and returns to battle state 4.
        press(FIRE);
        assertEquals(4, GameLogic.gameState);
        assertEquals(105, logic.hp[0]);
        assertEquals("the gain shows", 3, phase());
    }

    @Test
    public void escapeMayFail() {
        startBattle(0);
        // A roll of 99 makes the escape attempt fail.
        fixRandom(99);
        // These presses end on the escape command, as the 逃跑失败 dialog confirms.
        press(LEFT);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals("逃跑失败", dialogText());
        assertEquals("the hero leaves its turn pose", 0, logic.heroStates[0]);
        closeDialog();
        // After the failed escape the enemy acts, and then the hero gets the command menu again.
        waitFor("the enemy's turn and then the hero's", () -> phase() == 1);
        // The hero starts at 505 HP and the enemy's blow takes 10.
        assertEquals("the enemy hit for 10", 495, logic.hp[0]);
        // With roll 0 the same command now succeeds and the party is back on map 2.
        fixRandom(0);
        press(FIRE);
        waitFor("the map", () -> GameLogic.gameState == 0);
        assertEquals(2, GameLogic.currentMap);
    }

    @Test
    public void enemiesPoisonAndPetrify() {
        startBattle(0);
        // get returns the game's own arrays, so writing into them changes the running battle and
        // later reads see its updates.
        int[] turns = get("enemyTurns");
        int[] poison = get("heroPoisonTimers");
        int[] stone = get("heroPetrifyTimers");
        int[] types = get("enemyAiType");
        // Turn counter 2 and AI type 1 set the enemy up to poison on its third turn.
        turns[0] = 2;
        types[0] = 1;
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        // A failing escape hands the turn to the enemy.
        fixRandom(99);
        press(FIRE);
        closeDialog();
        waitFor("the enemy's third turn", () -> poison[0] > 0);
        assertEquals("中毒 lasts 3 rounds", 3, poison[0]);
        waitFor("the hero's turn", () -> phase() == 1);
        // One blow of 40 plus one poison tick of 40, after which the poison timer drops from 3 to
        // 2.
        assertEquals("the hit and the poison", 505 - 40 - 40, logic.hp[0]);
        assertEquals(2, poison[0]);
        // Resets HP and poison, then AI type 2 with turn counter 7 sets up the petrifying move.
        logic.hp[0] = 505;
        poison[0] = 0;
        types[0] = 2;
        turns[0] = 7;
        press(FIRE);
        closeDialog();
        waitFor("the enemy's sixth turn", () -> stone[0] > 0);
        // Once the enemy has acted again, the hero's command menu has still not come back, because
        // the stone timer is above zero.
        waitFor("the enemy's next turn", () -> turns[0] == 9);
        assertTrue("石化 skips the hero's turn", stone[0] > 0 && phase() != 1);
        stone[0] = 0;
    }

    @Test
    public void defeatShowsTheGameOverTextAndAKeyReturnsToTheTitle() {
        startBattle(0);
        // At 1 HP, the enemy's blow after a failed escape ends the party.
        logic.hp[0] = 1;
        fixRandom(99);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        closeDialog();
        waitFor("the game-over text", () -> GameLogic.gameState == 2);
        // Key code 53 is the digit 5 key in MIDP.
        press(53);
        assertEquals(1, GameScreen.activeScreen);
    }

    @Test
    public void theTargetMovesBetweenStandingEnemiesOnly() {
        // On map 2, roll 250 gives two enemies.
        startBattle(250);
        assertEquals("map 2, roll 250: two enemies", 2, (int) get("battleEnemyCount"));
        press(FIRE);
        assertEquals(4, phase());
        // targetIndex counts from 1, while enemyStates counts from 0.
        assertEquals("the first enemy", 1, (int) get("targetIndex"));
        press(DOWN);
        assertEquals(2, (int) get("targetIndex"));
        press(UP);
        assertEquals(1, (int) get("targetIndex"));
        ((int[]) get("enemyStates"))[1] = 3;
        // Without the fall, DOWN would move to target 2; because enemyStates[1] is 3, that enemy
        // is skipped and the target stays at 1.
        press(DOWN);
        assertEquals("a fallen enemy is skipped", 1, (int) get("targetIndex"));
    }
}
