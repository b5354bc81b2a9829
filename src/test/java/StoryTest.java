/*
 * Plays the main story from start to end in one test, using placed positions, talks and exits to
 * trigger each scripted event and checking the flags and map tiles each event changes. winBattle
 * shortens each story battle to one attack by writing the enemies' HP and states. Ends after the
 * credits, when the title screen is back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the story from the king's quest to the credits. */
public class StoryTest extends GameHarness {

    /** Fights the battle on screen with every enemy but the first already down and that one at 1 HP. */
    static void winBattle() {
        // Waits for the command phase first, so the writes below land in the battle that has just
        // started.
        waitFor("the battle", () -> GameLogic.gameState == 4 && (Integer) get("actionPhase") == 1);
        int[] hp = get("enemyHp");
        int[] states = get("enemyStates");
        // The first enemy at 1 HP dies to one attack; every other enemy gets HP 0 and state 3, the
        // fallen state that BattleTest's target test relies on.
        hp[0] = 1;
        for (int i = 1; i < (Integer) get("battleEnemyCount"); i++) {
            hp[i] = 0;
            states[i] = 3;
        }
        // Attack, then the first target.
        press(FIRE);
        press(FIRE);
        afterFade("the victory", 3);
        assertTrue(dialogText().startsWith("击败敌人"));
        closeDialog();
        // A level-up dialog follows only when the win's experience crosses the next level, so it
        // is closed only if it appears.
        pause(150);
        if (GameLogic.gameState == 3 && dialogText().contains("升了一级")) {
            closeDialog();
        }
    }

    @Test
    public void theStoryLeadsFromTheKingsQuestToTheCredits() {
        newGameOnMap();
        takeExit(248, 80, 0, UP, 0);
        assertEquals(GameScreen.kingQuestTalk[0][1], talk(116, 64, 0));
        closeDialog();
        // The first person of type 0 is active on map 1 after the king's quest.
        int amy = person(0);
        assertTrue("Amy waits on map 1", logic.npcActive[amy] && logic.npcMaps[amy] == 1);

        // Entering map 1 starts the meeting dialog on its own; once it is closed, amyMet becomes 1
        // and that person is deactivated.
        takeExit(64, 304, 2, DOWN, 1);
        waitFor("Amy's meeting", () -> GameLogic.gameState == 3);
        assertEquals(GameScreen.amyFirstMeetingTalk[0][1], dialogText());
        closeDialog();
        waitFor("Amy to leave", () -> (Byte) get("amyMet") == 1);
        assertFalse(logic.npcActive[amy]);

        takeExit(200, 336, 2, DOWN, 2);
        // mapTiles is indexed row then column, so [14][17] is the blocker MapTest hits at column
        // 17, row 14.
        assertEquals("the blocker stands", -66, logic.mapTiles[14][17]);
        int monk = person(8);
        assertEquals(GameScreen.monkQuestTalk[0][1], talk(logic.npcX[monk] - 4, 144, 0));
        closeDialog();
        takeExit(248, 12, 0, UP, 1);
        takeExit(248, 80, 0, UP, 0);
        // After the monk's quest, the king gives a different line and the second member joins,
        // making partySize 2.
        assertEquals(GameScreen.kingAssistantTalk[0][1], talk(116, 64, 0));
        closeDialog();
        waitFor("Amy to join", () -> GameLogic.gameState == 3);
        assertEquals("艾米加入队伍", dialogText());
        closeDialog();
        assertEquals(2, (byte) get("partySize"));

        takeExit(64, 304, 2, DOWN, 1);
        takeExit(200, 336, 2, DOWN, 2);
        // After joining, the blocker is replaced by -128 and its tile is no longer blocked.
        assertEquals("the blocker is gone", -128, logic.mapTiles[14][17]);
        assertFalse(logic.blockedTiles[14][17]);
        // Placing the player alone triggers the tomb event, with no key pressed; it clears the
        // tile at [22][9] to -128 as well.
        placePlayer(420, 336, 1);
        waitFor("the tomb", () -> GameLogic.gameState == 3);
        assertEquals(GameScreen.tombEmptyTalk[0][1], dialogText());
        closeDialog();
        assertEquals(-128, logic.mapTiles[22][9]);

        takeExit(248, 12, 0, UP, 1);
        takeExit(384, 200, 1, RIGHT, 3);
        // Placing the player at (240, 170) on map 3 starts the ambush dialog, which leads into a
        // battle.
        placePlayer(240, 170, 2);
        waitFor("the ambush", () -> GameLogic.gameState == 3);
        assertEquals(GameScreen.bonesFoundTalk[0][1], dialogText());
        closeDialog();
        winBattle();
        assertEquals(3, GameLogic.currentMap);
        placePlayer(232, 16, 0);
        // Going north after the win shows a hint and then moves to map 4 at y 400.
        press(UP);
        assertEquals(GameScreen.strategistHintTalk[0][1], dialogText());
        closeDialog();
        waitFor("the cave", () -> GameLogic.currentMap == 4 && GameLogic.gameState == 0);
        assertEquals(400, logic.playerY);

        placePlayer(232, 12, 0);
        // The north exit of map 4 is refused until the spirits are laid to rest.
        press(UP);
        assertEquals("还是先安置六英雄骸骨吧！", dialogText());
        closeDialog();
        assertEquals(GameScreen.heroSpiritsTalk[0][1], talk(108, 104, 0));
        closeDialog();
        takeExit(232, 12, 0, UP, 5);

        // Stepping to (136, 588) on map 5 starts the boss dialog and battle; winning sets
        // bossStage to 1.
        placePlayer(136, 588, 0);
        waitFor("the first landing", () -> GameLogic.gameState == 3);
        assertEquals(GameScreen.mushroomBossTalk[0][1], dialogText());
        closeDialog();
        winBattle();
        assertEquals(1, (byte) get("bossStage"));
        set("bossStage", (byte) 6);
        // bossStage is forced to 6 so all six relic spots accept their bones in turn.
        int[][] relics = {{136, 40}, {248, 168}, {24, 264}, {248, 360}, {24, 456}, {248, 552}};
        for (int[] spot : relics) {
            assertEquals(GameScreen.bonesPlacedTalk[0][1], talk(spot[0], spot[1], 0));
            closeDialog();
        }
        // After the sixth relic, the game moves to map 0 at (80, 160) by itself.
        waitFor("the way back to the king", () -> GameLogic.currentMap == 0 && GameLogic.gameState == 0);
        assertEquals(80, logic.playerX);
        assertEquals(160, logic.playerY);

        // The king's victory talk leads to one last dialog, then to the credits as gameState 1,
        // and finally back to the title.
        assertEquals(GameScreen.kingVictoryTalk[0][1], talk(116, 64, 0));
        closeDialog();
        waitFor("Amy's last word", () -> GameLogic.gameState == 3);
        assertEquals(GameScreen.amyPraiseTalk[0][1], dialogText());
        closeDialog();
        waitFor("the credits", () -> GameLogic.gameState == 1);
        waitFor("the title after the credits", () -> GameScreen.activeScreen == 1);
    }
}
