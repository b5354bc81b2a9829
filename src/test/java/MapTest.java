/*
 * Plays through the map part of the game with key presses and placed positions: a new game through
 * the intro, four-pixel steps with a following camera, blocking by people and tiles, exits that
 * link maps at matching spots, talk that changes on repeat, signs, a chest that opens once, and
 * the cave traps and relics. Story flags such as amyMet, tombStage, coastStage and bossStage are
 * written directly through reflection to open places without playing the story. Each test starts
 * over with newGameOnMap or toTitle, so no test relies on another's position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 5 to 7: a new game, walking on the maps, and talking and searching. */
public class MapTest extends GameHarness {

    @Test
    public void newGameShowsTheIntroAndOpensMapOne() {
        toTitle();
        // FIRE on the first title entry, 新游戏, opens the intro as gameState 11.
        press(FIRE);
        assertEquals("the intro text", 11, GameLogic.gameState);
        press(SOFT_LEFT);
        assertEquals("the left soft key goes back to the title", 1, GameScreen.activeScreen);
        // The first FIRE starts a new game again and the second leaves the intro.
        press(FIRE);
        press(FIRE);
        waitFor("map 1", () -> GameLogic.currentMap == 1 && GameLogic.gameState == 3);
        assertEquals("国王似乎有事找您，请去一趟王宫", dialogText());
        assertEquals("the people are loaded", 11, logic.npcCount);
        assertNotNull("the map's images are loaded", GameLogic.tileImages[5]);
        assertEquals(224, logic.playerX);
        assertEquals(256, logic.playerY);
        // The opening dialog has one page, so a single FIRE closes it and returns to the walking
        // state 0.
        press(FIRE);
        assertEquals("select turns the dialog's last page", 0, GameLogic.gameState);
    }

    @Test
    public void walkingMovesFourPixelsAStepAndTheCameraFollows() {
        newGameOnMap();
        int steps = logic.stepCount;
        // Each step moves 4 pixels, 256 to 252, turns the player to face up (0) and adds one to
        // stepCount.
        press(UP);
        assertEquals(252, logic.playerY);
        assertEquals(0, (byte) get("facing"));
        assertEquals(steps + 1, logic.stepCount);
        press(LEFT);
        assertEquals(220, logic.playerX);
        int camera = logic.cameraX;
        // Holding for 15 ticks of 50 ms covers enough steps to push the camera along.
        hold(RIGHT, 15);
        assertTrue("the camera scrolled right", logic.cameraX > camera);
        // Once scrolling, the camera keeps playerX - cameraX at 112.
        assertEquals("the camera keeps the player 112 pixels in", 112, logic.playerX - logic.cameraX);
    }

    @Test
    public void peopleAndBlockedTilesStopThePlayerAndExitsChangeMaps() {
        newGameOnMap();
        // Stands at x 104 facing right, next to a villager at 128, so the step is refused.
        placePlayer(104, 272, 1);
        press(RIGHT);
        assertEquals("the villager standing at 128 blocks", 104, logic.playerX);
        int walker = 0;
        // Looks for a villager of type 6 whose npcMaxPos is not -1, taken here as one that walks a
        // patrol.
        while (logic.npcTypes[walker] != 6 || logic.npcMaxPos[walker] == -1) {
            walker++;
        }
        int x = logic.npcX[walker];
        // 300 ms is about six game ticks, enough for a patrolling villager to move.
        pause(300);
        assertNotEquals("the other villager walks its patrol", x, logic.npcX[walker]);

        placePlayer(200, 336, 2);
        // Before amyMet is set, the south exit shows a message instead of changing maps.
        press(DOWN);
        assertEquals("the south road is closed", "您还有事要做", dialogText());
        closeDialog();
        set("amyMet", (byte) 1);
        // The exit from map 1 at (200, 336) lands on map 2 at (248, 8).
        takeExit(200, 336, 2, DOWN, 2);
        assertEquals("map 2 lines up with map 1's exit", 248, logic.playerX);
        assertEquals(8, logic.playerY);
        // The tile at column 17, row 14 blocks movement, so x stays at 250.
        placePlayer(250, 230, 1);
        press(RIGHT);
        assertEquals("the blocker at column 17, row 14 stops the player", 250, logic.playerX);
        // Going back north from map 2 puts the player at the same spot of map 1 that led south.
        takeExit(248, 12, 0, UP, 1);
        assertEquals(200, logic.playerX);
        assertEquals(336, logic.playerY);
        // Map 1's north exit leads to map 0 at (80, 304).
        takeExit(248, 80, 0, UP, 0);
        assertEquals(80, logic.playerX);
        assertEquals(304, logic.playerY);
    }

    @Test
    public void peopleAnswerAndSignsAndTheChestCanBeSearched() {
        newGameOnMap();
        // The same villager gives a different line when spoken to a second time.
        assertEquals(GameScreen.villagerForestTalk[0][1], talk(148, 272, 3));
        closeDialog();
        assertEquals("a villager's second line", GameScreen.villagerCuriousTalk[0][1], talk(148, 272, 3));
        closeDialog();
        // Facing a sign shows its warning text.
        assertEquals("危险！迷雾海岸！", talk(360, 156, 0));
        closeDialog();
        assertEquals("危险！死亡森林！", talk(184, 296, 0));
        closeDialog();

        takeExit(248, 80, 0, UP, 0);
        // The guards and the king each give a different line on the second talk.
        assertEquals(GameScreen.guardRoleModelTalk[0][1], talk(60, 240, 3));
        closeDialog();
        assertEquals(GameScreen.guardQuietTalk[0][1], talk(60, 240, 3));
        closeDialog();
        assertEquals(GameScreen.guardProsperityTalk[0][1], talk(104, 240, 1));
        closeDialog();
        assertEquals(GameScreen.kingQuestTalk[0][1], talk(116, 64, 0));
        closeDialog();
        assertEquals(GameScreen.kingReminderTalk[0][1], talk(116, 64, 0));
        closeDialog();

        set("amyMet", (byte) 1);
        // The first takeExit moves from map 0 back to map 1, the second from map 1 to map 2.
        takeExit(64, 304, 2, DOWN, 1);
        takeExit(200, 336, 2, DOWN, 2);
        // Stands 4 pixels left of the monk's x, facing up, to speak to him.
        int monk = person(8);
        assertEquals(GameScreen.monkQuestTalk[0][1], talk(logic.npcX[monk] - 4, 144, 0));
        closeDialog();
        int potions = logic.itemCounts[5];
        // Searching the chest at (108, 72) adds one 大全能药剂 to itemCounts[5].
        assertEquals("得到大全能药剂一个", talk(108, 72, 0));
        closeDialog();
        assertEquals(potions + 1, logic.itemCounts[5]);
        // A second search shows no dialog and gives nothing more.
        press(FIRE);
        assertEquals("the chest opens once", 0, GameLogic.gameState);
        assertEquals(potions + 1, logic.itemCounts[5]);
    }

    @Test
    public void trapsDrainTheCaveUntilTheBonesRestAndRelicsAreFoundOnce() {
        newGameOnMap();
        set("tombStage", (byte) 2);
        set("coastStage", (byte) 4);
        // The east exit of map 1 leads to map 3, starting at x 0.
        takeExit(384, 200, 1, RIGHT, 3);
        assertEquals("map 3 starts at its west edge", 0, logic.playerX);
        takeExit(232, 16, 0, UP, 4);
        // Searching at (236, 88) triggers a trap that drops HP and MP to 1.
        assertEquals(GameScreen.wraithTrapTalk[0][1], talk(236, 88, 0));
        assertEquals(1, logic.hp[0]);
        assertEquals(1, logic.mp[0]);
        closeDialog();
        // HP is raised to 100 so a second trap would show up as a drop.
        logic.hp[0] = 100;
        // Laying the bones to rest at (108, 104) disables the trap.
        assertEquals(GameScreen.heroSpiritsTalk[0][1], talk(108, 104, 0));
        closeDialog();
        placePlayer(236, 88, 0);
        press(FIRE);
        assertEquals("no trap once the bones rest", 100, logic.hp[0]);

        set("bossStage", (byte) 6);
        // The north exit of map 4 leads to map 5, arriving at y 704.
        takeExit(232, 12, 0, UP, 5);
        assertEquals(704, logic.playerY);
        // The first relic spot at (136, 40) sets bonePlaced1.
        assertEquals(GameScreen.bonesPlacedTalk[0][1], talk(136, 40, 0));
        closeDialog();
        assertEquals(1, (byte) get("bonePlaced1"));
        // Searching the same spot again shows nothing.
        press(FIRE);
        assertEquals("each relic once", 0, GameLogic.gameState);
        // Walking south off map 5 is refused with a message.
        placePlayer(136, 704, 2);
        press(DOWN);
        assertEquals("这么关键的时候怎么能退缩?!", dialogText());
    }
}
