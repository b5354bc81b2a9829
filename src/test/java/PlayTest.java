/*
 * Checks the services and system features used while walking: buying at the shop, resting at the
 * inn, the in-game menu's stats and item pages, leaving for the title and continuing, saving and
 * loading, pausing when the screen is hidden, and background music. Each test begins with
 * newGameOnMap, then reaches each service by placing the player in front of its keeper and
 * pressing keys, checking gameState, gold, item counts and HP or MP after each step. The save test
 * saves twice and then changes the live state, so only a real load can bring back the checked
 * values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 8 to 10 and 13 to 15: shop, inn, the in-game menu, save and load, pause and music. */
public class PlayTest extends GameHarness {

    @Test
    public void theShopSellsPotionsForGold() {
        newGameOnMap();
        // Once the shop greeting closes, the yes/no question follows as gameState 8.
        assertEquals(GameScreen.shopGreetingTalk[0][1], talk(60, 112, 0));
        closeDialog();
        assertEquals("the yes/no question", 8, GameLogic.gameState);
        assertEquals("是否要看一下？", get("message"));
        // The left soft key answers 是 and opens the goods list as gameState 9.
        press(SOFT_LEFT);
        assertEquals("是 opens the list", 9, GameLogic.gameState);
        // DOWN selects the second row, 大生命药剂, priced at 70.
        press(DOWN);
        int gold = logic.gold;
        int held = logic.itemCounts[1];
        press(FIRE);
        assertEquals("购买了大生命药剂 * 1，价格--70", dialogText());
        assertEquals(gold - 70, logic.gold);
        assertEquals(held + 1, logic.itemCounts[1]);
        closeDialog();
        // 69 gold is one short of the price, so the purchase is refused and neither gold nor items
        // change.
        logic.gold = 69;
        press(FIRE);
        assertEquals("银两不足", dialogText());
        assertEquals(69, logic.gold);
        assertEquals(held + 1, logic.itemCounts[1]);
        closeDialog();
        // The left soft key leaves the list straight back to the map.
        press(SOFT_LEFT);
        assertEquals(0, GameLogic.gameState);

        talk(60, 112, 0);
        closeDialog();
        // Answering 否 with the right soft key leaves the player on the map.
        press(SOFT_RIGHT);
        assertEquals("否 stays on the map", 0, GameLogic.gameState);
    }

    @Test
    public void theInnRestoresHpAndMp() {
        newGameOnMap();
        // Values below the maximums, so the refill can be seen.
        logic.hp[0] = 7;
        logic.mp[0] = 3;
        assertEquals(GameScreen.innGreetingTalk[0][1], talk(60, 208, 0));
        closeDialog();
        assertEquals("是否在旅馆休息？", get("message"));
        // Answering 是 starts a fade (state 15); the refill message comes after it.
        press(SOFT_LEFT);
        assertEquals("the rest fades", 15, GameLogic.gameState);
        waitFor("the rest to end", () -> GameLogic.gameState == 3);
        assertEquals("好舒服啊，生命和魔法值全部恢复了！", dialogText());
        assertEquals(logic.maxHp[0], logic.hp[0]);
        assertEquals(logic.maxMp[0], logic.mp[0]);
    }

    @Test
    public void theInGameMenuShowsStatsUsesItemsAndLeavesForTheTitle() {
        newGameOnMap();
        // The left soft key on the map opens the in-game menu as gameState 5.
        press(SOFT_LEFT);
        assertEquals("the menu", 5, GameLogic.gameState);
        press(DOWN);
        press(FIRE);
        assertEquals("资料", 6, GameLogic.gameState);
        assertEquals("艾克斯", ((java.util.Vector) get("lines")).elementAt(0));
        assertEquals("等级 1", ((java.util.Vector) get("lines")).elementAt(1));
        set("partySize", (byte) 2);
        // With partySize forced to 2, RIGHT switches the stats page to the second member.
        press(RIGHT);
        assertEquals("艾米", ((java.util.Vector) get("lines")).elementAt(0));
        press(SOFT_LEFT);
        assertEquals(5, GameLogic.gameState);

        // The menu keeps its cursor on 资料, so one DOWN reaches 物品.
        press(DOWN);
        press(FIRE);
        assertEquals("物品", 7, GameLogic.gameState);
        // The second member at 10 HP; a 100-point potion brings her to 110.
        logic.hp[1] = 10;
        int potions = logic.itemCounts[0];
        // With two members, using an item first asks who gets it (state 16).
        press(FIRE);
        assertEquals("two members: choose one", 16, GameLogic.gameState);
        press(DOWN);
        press(FIRE);
        assertEquals(110, logic.hp[1]);
        assertEquals(potions - 1, logic.itemCounts[0]);
        assertEquals("当前生命--110", dialogText());
        closeDialog();
        assertEquals("back to the list", 7, GameLogic.gameState);
        // DOWN moves to the item on the next row, then FIRE picks it and FIRE picks the first
        // member.
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals("the last 小魔法药剂 is used", 0, logic.itemCounts[2]);
        closeDialog();
        // When the last row's item runs out, the list gets shorter and the cursor moves back to
        // row 0.
        assertEquals("the selection steps back to the new last row", 0, (int) get("itemCursor"));
        // Draws the shortened list once on an offscreen 176×204 image; the call must not throw.
        logic.drawItemList(Image.createImage(176, 204).getGraphics());
        // Item, then member: the first potion is used a second time.
        press(FIRE);
        press(FIRE);
        assertEquals("the other item can be used", potions - 2, logic.itemCounts[0]);
        closeDialog();
        press(SOFT_LEFT);
        assertEquals(0, GameLogic.gameState);

        // From the map, the menu's current entry, 菜单, leaves the game for the title.
        placePlayer(200, 200, 2);
        press(SOFT_LEFT);
        press(FIRE);
        assertEquals("菜单 goes to the title", 1, GameScreen.activeScreen);
        // After leaving, the title's first entry becomes 继续 and FIRE there resumes the game on
        // screen 6.
        assertEquals("继续", GameScreen.menuTexts[1]);
        assertTrue(GameLogic.canContinue);
        press(FIRE);
        waitFor("the game again", () -> GameScreen.activeScreen == 6);
        assertEquals(0, GameLogic.gameState);
        assertEquals(200, logic.playerX);
        // The resumed game keeps the position and walking still works: 200 to 196.
        press(UP);
        assertEquals("the player walks on", 196, logic.playerY);
    }

    @Test
    public void aSavedGameLoadsFromTheTitle() {
        newGameOnMap();
        placePlayer(200, 200, 2);
        set("partySize", (byte) 2);
        set("questStage", (byte) 3);
        // The second save replaces the first.
        for (int gold : new int[] {7, 345}) {
            // A different gold value in each round shows which save the load brings back.
            logic.gold = gold;
            // Menu, then three DOWNs to 存盘, then FIRE; saveDone is set once the record is written.
            press(SOFT_LEFT);
            press(DOWN);
            press(DOWN);
            press(DOWN);
            press(FIRE);
            waitFor("the save", () -> logic.saveDone == 1);
            assertEquals("存盘: state 14", 14, GameLogic.gameState);
            // FIRE on the save notice returns to the map.
            press(FIRE);
            assertEquals(0, GameLogic.gameState);
        }

        // Changes position, gold, quest stage and party size so that only a real load can restore
        // the checked values.
        placePlayer(100, 100, 0);
        logic.gold = 1;
        set("questStage", (byte) 0);
        set("partySize", (byte) 1);
        toTitle();
        // RIGHT on the title selects 读取存档.
        press(RIGHT);
        press(FIRE);
        waitFor("the loaded game", () -> GameScreen.activeScreen == 6 && GameLogic.gameState == 0);
        assertEquals(1, GameLogic.currentMap);
        assertEquals(200, logic.playerX);
        assertEquals(200, logic.playerY);
        // 345, the gold of the second save, shows that it replaced the first.
        assertEquals(345, logic.gold);
        assertEquals(2, (byte) get("partySize"));
        assertEquals(3, (byte) get("questStage"));
        // Loading also reloads map 1's 11 people.
        assertEquals(11, logic.npcCount);
    }

    @Test
    public void hidingTheScreenPausesTheGame() {
        newGameOnMap();
        // Hiding the screen pauses the game as gameState 17.
        screen.hideNotify();
        assertEquals("游戏暂停", 17, GameLogic.gameState);
        press(SOFT_RIGHT);
        assertEquals("the right soft key resumes", 0, GameLogic.gameState);
        // Paused again, the left soft key leaves for the title and keeps the game continuable.
        screen.hideNotify();
        press(SOFT_LEFT);
        assertEquals("the left soft key goes to the title", 1, GameScreen.activeScreen);
        assertTrue(GameLogic.canContinue);
    }

    @Test
    public void musicPlaysOnTheMapWithSoundOnAndStopsElsewhere() {
        // Sound is switched on before the new game so the map starts its tune.
        MyMIDlet.soundEnabled = true;
        newGameOnMap();
        // The player appears a moment after the map opens, so the test waits for it.
        waitFor("the tune", () -> MyMIDlet.backgroundPlayer != null);
        assertEquals(Player.STARTED, MyMIDlet.backgroundPlayer.getState());
        // Opening the menu stops the tune and clears the player.
        press(SOFT_LEFT);
        assertNull("no music in the menu", MyMIDlet.backgroundPlayer);
        // Leaving the menu back to the map starts the tune again.
        press(SOFT_LEFT);
        waitFor("the tune again", () -> MyMIDlet.backgroundPlayer != null);
        toTitle();
        assertNull("no music on the title", MyMIDlet.backgroundPlayer);
        // With sound off, no player exists even after a pause.
        MyMIDlet.soundEnabled = false;
        newGameOnMap();
        pause(200);
        assertNull("sound off", MyMIDlet.backgroundPlayer);
    }
}
