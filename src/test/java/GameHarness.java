import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.BeforeClass;

/**
 * Boots the real MyMIDlet in MicroEmulator's headless host once per test JVM (surefire forks one
 * per test class) and drives its GameScreen with the key codes a phone sends.
 */
public abstract class GameHarness {
    // MicroEmulator's default device: arrows and select send these, and getGameAction maps them.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;
    static final int NO_KEY = 8888;

    static GameScreen screen;
    static GameLogic logic;

    @BeforeClass
    public static void boot() throws Exception {
        if (screen != null) {
            return;
        }
        Thread host = new Thread(() -> org.microemu.app.Headless.main(
                new String[] {"--rms", "memory", "--appclassloader", "system", "MyMIDlet"}));
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet to start", () -> GameLogic.canvas != null && MyMIDlet.midlet != null);
        screen = GameLogic.canvas;
        Field f = GameScreen.class.getDeclaredField("logic");
        f.setAccessible(true);
        logic = (GameLogic) f.get(null);
    }

    /** Presses and releases a key, then waits until the game loop has taken it. */
    static void press(int keyCode) {
        waitFor("loading to end: keys are ignored meanwhile", () -> !GameLogic.loading);
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        waitFor("key " + keyCode + " to be taken", () -> GameLogic.keyCode == NO_KEY);
        pause(120);
    }

    /** Holds a key down for about the given number of game ticks (50 ms each). */
    static void hold(int keyCode, int ticks) {
        screen.keyPressed(keyCode);
        pause(ticks * 50L);
        screen.keyReleased(keyCode);
        pause(120);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!check.ok()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what + " (screen " + GameScreen.activeScreen + ", state "
                            + GameLogic.gameState + ", map " + GameLogic.currentMap + ", key " + GameLogic.keyCode + ")");
                }
                pause(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field of GameLogic or GameScreen, static or of the running instance. */
    @SuppressWarnings("unchecked")
    static <T> T get(String name) {
        try {
            return (T) field(name).get(owner(name));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(owner(name), value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f;
        try {
            f = GameLogic.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            f = GameScreen.class.getDeclaredField(name);
        }
        f.setAccessible(true);
        return f;
    }

    private static Object owner(String name) {
        try {
            GameLogic.class.getDeclaredField(name);
            return logic;
        } catch (NoSuchFieldException e) {
            return screen;
        }
    }

    /** The text of the dialog page on screen. */
    static String dialogText() {
        String[][] pages = get("dialogPages");
        return pages[(Byte) get("dialogPage")][1];
    }

    /** Turns every page of the dialog on screen until the game leaves it. */
    static void closeDialog() {
        assertTrue("a dialog is shown", GameLogic.gameState == 3);
        Object pages = get("dialogPages");
        for (int i = 0; i < 20 && GameLogic.gameState == 3 && get("dialogPages") == pages; i++) {
            press(DOWN);
        }
        assertTrue("the dialog closed", GameLogic.gameState != 3 || get("dialogPages") != pages);
    }

    /** From wherever the game is, back to the title menu with the first entry selected. */
    static void toTitle() {
        if (GameScreen.activeScreen != 1) {
            screen.unloadScreen(GameScreen.activeScreen);
            screen.setScreen((byte) 1);
        }
        GameScreen.menuIndex = 0;
        pause(120);
    }

    /** Title, 新游戏, the intro, and map 1 with the king's message closed. */
    static void newGameOnMap() {
        toTitle();
        GameLogic.canContinue = false;
        press(FIRE);
        waitFor("the intro", () -> GameLogic.gameState == 11);
        press(FIRE);
        waitFor("map 1", () -> GameLogic.gameState == 3 && GameLogic.currentMap == 1);
        closeDialog();
    }

    /** Puts the player at a spot of the current map, facing a way (0 up, 1 right, 2 down, 3 left). */
    static void placePlayer(int x, int y, int facing) {
        set("playerX", x);
        set("playerY", y);
        set("facing", (byte) facing);
        pause(120);
    }

    /** Steps into an exit from a spot beside it and waits for the next map. */
    static void takeExit(int x, int y, int facing, int key, int nextKind) {
        placePlayer(x, y, facing);
        press(key);
        waitFor("map " + nextKind, () -> GameLogic.currentMap == nextKind && GameLogic.gameState == 0
                && !GameLogic.loading);
    }

    /** FIRE from a spot, facing someone or something: returns the text of the dialog shown. */
    static String talk(int x, int y, int facing) {
        placePlayer(x, y, facing);
        press(FIRE);
        assertTrue("a dialog is shown", GameLogic.gameState == 3);
        return dialogText();
    }

    /** Makes GameScreen.randomInt(bound) return value % (bound + 1) from now on. */
    static void fixRandom(int value) {
        set("random", new java.util.Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    /** A new game, on map 2, and one more step there: the 51st starts an encounter. */
    static void startBattle(int roll) {
        newGameOnMap();
        set("amyMet", (byte) 1);
        takeExit(200, 336, 2, DOWN, 2);
        fixRandom(roll);
        logic.stepCount = 50;
        press(DOWN);
        waitFor("the battle", () -> GameLogic.gameState == 4 && (Integer) get("actionPhase") == 1);
    }

    /** The end of a battle shows its dialog for a moment, then fades: waits for the fade and what follows it. */
    static void afterFade(String what, int state) {
        waitFor("the fade", () -> GameLogic.gameState == 12);
        waitFor(what, () -> GameLogic.gameState == state);
    }

    /** The index of the first person of a type in item.map. */
    static int person(int type) {
        int i = 0;
        while (logic.npcTypes[i] != type) {
            i++;
        }
        return i;
    }
}
