/*
 * Checks the screens before the game: the logo's automatic hand-over to the title, menu cycling,
 * the sound option and its stored record, the help and about texts, loading with no save, and
 * exit. The methods run in name order because they share one booted MIDlet: a_ must run first to
 * see the logo, and f_ ends the MIDlet, so it must run last. menuEntry reads the title entry under
 * the cursor by mapping menuIndex through whichever menu table applies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 to 4: the logo, the title menu, the options and the help and about texts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameHarness {

    static String menuEntry() {
        // When canContinue is set, MENU_ITEMS_WITH_SAVE is used, whose first entry is 继续.
        byte[] items = get(GameLogic.canContinue ? "MENU_ITEMS_WITH_SAVE" : "MENU_ITEMS");
        return GameScreen.menuTexts[items[GameScreen.menuIndex]];
    }

    @Test
    public void a_logoShowsThenTheTitleFollowsByItself() {
        assertEquals("the logo comes first", 0, GameScreen.activeScreen);
        // The logo gives way to the title without any key.
        waitFor("the title menu after 80 ticks", () -> GameScreen.activeScreen == 1);
    }

    @Test
    public void b_leftAndRightCycleTheTitleMenu() {
        toTitle();
        // Seven names for six entries: the last 新游戏 shows that RIGHT wraps from 退出 back to the
        // start.
        String[] order = {"新游戏", "读取存档", "选项", "帮助", "关于", "退出", "新游戏"};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], menuEntry());
            press(RIGHT);
        }
        toTitle();
        press(LEFT);
        assertEquals("left wraps to the last entry", "退出", menuEntry());
        // Sets the flag and index directly, then clears the flag again so later tests see the
        // plain menu.
        GameLogic.canContinue = true;
        GameScreen.menuIndex = 0;
        assertEquals("a left game can be continued first", "继续", menuEntry());
        GameLogic.canContinue = false;
    }

    @Test
    public void c_soundOptionTogglesAndIsSavedAtOnce() throws Exception {
        toTitle();
        // Two RIGHTs reach 选项, shown as screen 2.
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals("the options screen", 2, GameScreen.activeScreen);
        boolean before = MyMIDlet.soundEnabled;
        press(FIRE);
        assertEquals(!before, MyMIDlet.soundEnabled);
        // The toggle is written at once to the optiondb record store as a single record.
        RecordStore rs = RecordStore.openRecordStore("optiondb", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        // The next start reads the stored value back.
        MyMIDlet.soundEnabled = before;
        // loadOptions reads the stored value back over a reset field.
        MyMIDlet.loadOptions();
        assertEquals(!before, MyMIDlet.soundEnabled);
        // Toggling again replaces the stored value rather than adding a second record.
        press(FIRE);
        assertEquals(before, MyMIDlet.soundEnabled);
        MyMIDlet.soundEnabled = !before;
        MyMIDlet.loadOptions();
        assertEquals("the second toggle replaced the stored value", before, MyMIDlet.soundEnabled);
        press(SOFT_LEFT);
        assertEquals(1, GameScreen.activeScreen);
    }

    @Test
    public void d_helpAndAboutScrollAndGoBack() {
        toTitle();
        // Three LEFTs wrap from 新游戏 through 退出 and 关于 to 帮助, shown as screen 4.
        press(LEFT);
        press(LEFT);
        press(LEFT);
        press(FIRE);
        assertEquals("help", 4, GameScreen.activeScreen);
        Vector lines = get("lines");
        assertEquals("'$' breaks the line", "剧情简介：", lines.elementAt(0));
        press(DOWN);
        // DOWN and UP move scrollLine one line each; it stops at 0 at the top.
        assertEquals((byte) 1, (byte) get("scrollLine"));
        press(UP);
        assertEquals((byte) 0, (byte) get("scrollLine"));
        press(UP);
        assertEquals("no scrolling above the top", (byte) 0, (byte) get("scrollLine"));
        press(FIRE);
        assertEquals(1, GameScreen.activeScreen);

        // The title keeps its cursor on 帮助, so RIGHT reaches 关于, shown as screen 5.
        press(RIGHT);
        press(FIRE);
        assertEquals("about", 5, GameScreen.activeScreen);
        assertEquals("发行", ((Vector) get("lines")).elementAt(0));
        // Both key 53 and the left soft key leave the about screen.
        press(53);
        assertEquals("5 goes back", 1, GameScreen.activeScreen);
        press(FIRE);
        press(SOFT_LEFT);
        assertEquals("the left soft key goes back", 1, GameScreen.activeScreen);
        assertFalse(GameLogic.canContinue);
        assertTrue(MyMIDlet.midlet != null);
    }

    @Test
    public void e_loadingWithNoSaveSaysSoAndAKeyReturns() {
        toTitle();
        press(RIGHT);
        assertEquals("读取存档", menuEntry());
        press(FIRE);
        // With no save, loading shows gameState 13 on the game screen and sets noSave to 1.
        waitFor("the load screen", () -> GameScreen.activeScreen == 6 && GameLogic.gameState == 13);
        assertEquals("没有存档: cameraY2 is 1", 1, logic.noSave);
        press(53);
        assertEquals(1, GameScreen.activeScreen);
    }

    @Test
    public void f_exitEndsTheMidlet() {
        toTitle();
        press(LEFT);
        assertEquals("退出", menuEntry());
        // Only keyPressed is sent, without press's wait for the loop to take the key, since this
        // key ends the MIDlet.
        screen.keyPressed(FIRE);
        waitFor("the MIDlet to end", () -> MyMIDlet.midlet == null);
        assertFalse("the game loop stops", (Boolean) get("running"));
    }
}
