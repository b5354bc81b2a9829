import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Core gameplay controller. */
public final class GameLogic {

    public static GameScreen controller;
    /**
     * keyCode starts at 8888, and handleShopAction writes the same value back after every shop key
     * it handles.
     */
    public static int keyCode = 8888;
    public static boolean inputLocked = false;
    public static boolean loaded = false;
    public static boolean debugMode = false;
    public static byte currentKind;
    public static byte dialogStyle;
    public static byte backState;
    public static byte backState2;
    public static byte auxState;
    public int mapWidth;
    public int pixelWidth;
    public int pixelHeight;
    public boolean[][] blockedTiles;
    public int cameraX;
    public int cameraY;
    public boolean active;
    public int scrollX;
    public int cursor;
    private int frameCounter;
    private byte difficulty;
    private byte lastAction;
    public int[] experience2;
    public int[] hp;
    public int[] attack;
    public int[] mp;
    public int[] levels;
    public int gold;
    public byte facing;
    public int playerX;
    public int playerY;
    public int boardWidth;
    public int boardHeight;
    public int cellCount;
    public boolean dropped;
    public static final String[] characterNames = {"\u827e\u514b\u65af", "\u827e\u7c73"};
    public static final int[] dayOffsets = {0, 22, 44, 5, 24, 42, 2, 22, 44, 2, 23, 43};
    public int dayTime;
    public int selectedIndex;
    public int menuCursor;
    public int itemCount;
    public int shopScroll;
    public static final byte[] counterIndices = {0, 1, 2, 3, 4, 5, 6};
    public static final int[] itemPrices = {30, 70, 40, 90, 50, 100, 60};
    public int enemyCount;
    public byte[] enemyKinds;
    public int[] enemyX2;
    public int[] enemyY2;
    public int[] enemyTypes;
    public byte[] enemyModes;
    public int[] enemyMaxX;
    public int[] enemyWait;
    public boolean[] enemyAlive;
    public static final int[] festivalDays = {1, 20, 42, 6, 22, 37, 0, 19, 40, 5, 22, 38};
    public static final int[] iconOffsetY = {0, 0, 0, 32, 31, 31, 63, 62, 62, 94, 93, 94};
    public static final int[] effectWidth = {16, 19, 16, 14, 14, 14, 17, 19, 17, 13, 12, 14};
    public static final int[] effectHeight = {26, 27, 26, 26, 27, 27, 26, 27, 26, 26, 27, 26};
    public static final int[] barOffsetX = {0, 22, 48, 6, 26, 44, 1, 23, 47, 7, 26, 44};
    public static final int[] barOffsetY = {1, 0, 1, 30, 29, 30, 59, 58, 59, 88, 87, 88};
    public static final int[] barWidth = {21, 24, 21, 18, 17, 19, 22, 24, 22, 17, 17, 18};
    public static final int[] barHeight = {27, 28, 27, 27, 28, 27, 27, 28, 27, 27, 28, 27};
    public static final int[] markerOffsetX = {27, 43};
    public static final int[] markerOffsetY = {32, 32};
    private byte crossDone;
    private byte keyC;
    private byte doorStep;
    private byte eventStep;
    private byte keyL;
    private byte bellOpened;
    private byte gateOpened;
    private byte keyO;
    private byte keyP;
    private byte crystalSet;
    private byte keyR;
    public boolean fromMenu;
    public int cameraX2;
    public int cameraY2;

    /**
     * Shows the current stats of the party member at index lastAction. Statuses 0–1 show hp, 2–3
     * show mp, and 4–5 show both joined by "$". Status 6 shows a fixed message, and any other
     * value shows an empty string.
     */
    private void showStatusMessage(int status) {
        String message = "";
        switch (status) {
        case 0:
        case 1:
            message = new StringBuffer().append("\u5f53\u524d\u751f\u547d--").append(hp[lastAction])
                    .toString();
            break;
        case 2:
        case 3:
            message = new StringBuffer().append("\u5f53\u524d\u9b54\u6cd5--").append(mp[lastAction])
                    .toString();
            break;
        case 4:
        case 5:
            message = new StringBuffer().append("\u5f53\u524d\u751f\u547d--").append(hp[lastAction])
                    .append("$").append("\u5f53\u524d\u9b54\u6cd5--").append(mp[lastAction])
                    .toString();
            break;
        case 6:
            message = "\u4e2d\u6bd2\u72b6\u6001\u5df2\u7ecf\u89e3\u9664";
            break;
        }
        // This is saved before showText so that updateReturn can unwind one level further: it
        // restores dialogStyle from backState and then backState from backState2.
        backState2 = backState;
        controller.showText(message, (byte) 7);
    }

    /**
     * action mixes MIDP game actions (UP 1, DOWN 6, FIRE 8) with number-key codes ('2' is 50, '5'
     * is 53, '8' is 56) and the values -21 and -22. Whatever the key, input is unlocked and
     * keyCode reset at the end.
     */
    private void handleShopAction(int action) {
        switch (action) {
        case -22:
        case 8:
        case 53:
            // itemCount is the selected row, 0 to 6, and indexes the seven-entry itemPrices,
            // counterIndices and potionNames.
            int slot = itemCount;
            int price = itemPrices[slot];
            // With too little gold nothing is deducted or added; only the message is shown.
            if (gold < price) {
                controller.showText("\u94f6\u4e24\u4e0d\u8db3", (byte) 9);
                break;
            }
            gold -= price;
            incrementCounter(counterIndices[slot]);
            controller.showText(new StringBuffer().append("\u8d2d\u4e70\u4e86")
                    .append(GameScreen.potionNames[slot]).append(" * 1\uff0c\u4ef7\u683c--")
                    .append(price).toString(), (byte) 9);
            break;
        case 1:
        case 50:
            if (itemCount > 0) {
                itemCount--;
                // Keeps the selection on screen when it moves above the first visible row.
                if (itemCount < shopScroll) {
                    shopScroll--;
                }
            }
            break;
        case 6:
        case 56:
            // Rows that fit are the 204-pixel height in lines, less five. For example, lineHeight
            // 17 gives 12 lines and 7 visible rows.
            int lines = 204 / controller.lineHeight;
            int visible = lines - 3 - 2;
            if (itemCount < 6) {
                itemCount++;
                // Scrolls by one once the selection would fall below the last visible row.
                if (itemCount - shopScroll + 1 > visible) {
                    shopScroll++;
                }
            }
            break;
        case -21:
            dialogStyle = 0;
            break;
        }
        inputLocked = false;
        keyCode = 8888;
    }

    /**
     * -21 goes back to screen 1, fire keys start a new game, and other keys go to handleScrollKey.
     */
    private void handleSelectAction(int action) {
        switch (action) {
        case -21:
            controller.unloadScreen((byte) 6);
            controller.setScreen((byte) 1);
            break;
        case -22:
        case 8:
        case 53:
            // debugMode is true only while loading. repaint followed by serviceRepaints, which
            // blocks until paint returns, puts that state on screen before the blocking load
            // starts.
            debugMode = true;
            ((Canvas) controller).repaint();
            ((Canvas) controller).serviceRepaints();
            currentKind = 1;
            reset();
            loadItems();
            loadImages();
            loadMap();
            refreshView();
            debugMode = false;
            dialogStyle = 0;
            controller.showText("\u56fd\u738b\u4f3c\u4e4e\u6709\u4e8b\u627e\u60a8\uff0c\u8bf7\u53bb\u4e00\u8d9f\u738b\u5bab",
                    dialogStyle);
            break;
        default:
            controller.handleScrollKey(action);
            break;
        }
    }

    /**
     * Moves the player 4 pixels in the facing direction: 0 is up, 1 right, 2 down, 3 left. The
     * collision box is 22 wide and 14 tall, and tiles are 16 pixels square.
     */
    private void updateMovement() {
        if (!active) return;
        switch (facing) {
        case 0:
            boardHeight = -4;
            break;
        case 1:
            boardWidth = 4;
            break;
        case 2:
            boardHeight = 4;
            break;
        case 3:
            boardWidth = -4;
            break;
        }
        // The loop runs once. Any return inside it leaves the step counter and camera untouched,
        // so blocked steps never count toward an encounter.
        for (int step = 0; step < 1; step++) {
            if (tryTransition()) return;
            int nextX = playerX + boardWidth;
            int nextY = playerY + boardHeight;
            // The bounds also keep 8 pixels above the box on the map, so nextY must be at least 8.
            boolean inBounds = (nextX >= 0 & nextX + 22 < pixelWidth
                    & nextY - 8 >= 0 & nextY + 14 < pixelHeight);
            if (!inBounds) return;
            int spare1 = 0;
            int spare2 = 0;
            // Only the corners on the leading edge are tested; blockedTiles is indexed
            // [row][column].
            if (boardWidth < 0 || boardHeight < 0) {
                if (blockedTiles[nextY >> 4][nextX >> 4]) return;
            }
            if (boardWidth > 0 || boardHeight < 0) {
                if (blockedTiles[nextY >> 4][nextX + 22 >> 4]) return;
            }
            if (boardWidth < 0 || boardHeight > 0) {
                if (blockedTiles[nextY + 14 >> 4][nextX >> 4]) return;
            }
            if (boardWidth > 0 || boardHeight > 0) {
                if (blockedTiles[nextY + 14 >> 4][nextX + 22 >> 4]) return;
            }
            // On vertical moves the 22-pixel width can span three columns, so the middle is tested
            // too. For example, nextX 10 covers columns 0, 1 (10+11=21) and 2 (10+22=32). The
            // 14-pixel height spans at most two rows, so horizontal moves need only the corners.
            if (boardHeight < 0 && blockedTiles[nextY >> 4][nextX + 11 >> 4]) return;
            if (boardHeight > 0 && blockedTiles[nextY + 14 >> 4][nextX + 11 >> 4]) return;
            int enemy;
            for (enemy = 0; enemy < enemyCount; enemy++) {
                // Only living enemies on the current map block the player; their box is 18 by 14.
                if (enemyKinds[enemy] != currentKind | !enemyAlive[enemy]) continue;
                if (controller.rectsCollide(nextX, nextY, 22, 14,
                        enemyX2[enemy], enemyY2[enemy], 18, 14))
                    return;
            }
            playerX = nextX;
            playerY = nextY;
        }
        // Steps are capped at 200; updateEncounters acts once the count passes 50.
        if (cellCount < 200) cellCount++;
        scrollToPlayer();
    }

    /**
     * dialogStyle selects the per-frame update. Styles 2, 3 and 5 to 11 have nothing to update.
     * Case 13 has no break and falls into the empty cases.
     */
    private void updateScene() {
        switch (dialogStyle) {
        case 0:
            updateGameplay();
            break;
        case 1:
            scrollTextUp();
            break;
        case 4:
            updateBattle();
            break;
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
            break;
        case 12:
            updateReturn();
            break;
        case 13:
            updateSaveLoad();
        case 2:
        case 3:
        case 5:
        default:
            break;
        case 14:
            updateIntro();
            break;
        case 15:
            updateRecovery();
            break;
        }
    }

    /**
     * Two fades use cursor as a 0xRRGGBB colour. Subtracting 0x111111 dims every channel by 0x11,
     * so starting from white 0xFFFFFF it reaches 0 after 15 frames and goes negative on the 16th.
     * Phase 0 then restarts at white for phase 1, and the end of phase 1 restores stats.
     */
    private void updateRecovery() {
        if (scrollX == 0) {
            cursor -= 1118481;
            if (cursor < 0) {
                scrollX++;
                cursor = 16777215;
            }
        } else if (scrollX == 1) {
            cursor -= 1118481;
            if (cursor < 0) {
                dialogStyle = 0;
                int index = 0;
                // difficulty serves as the party size here. It becomes 2 when the second member
                // joins, and paintScene names both members only then. hp refills from attack and
                // mp from levels.
                while (index < difficulty) {
                    hp[index] = attack[index];
                    mp[index] = levels[index];
                    index++;
                }
                controller.showText("\u597d\u8212\u670d\u554a\uff0c\u751f\u547d\u548c\u9b54\u6cd5\u503c\u5168\u90e8\u6062\u590d\u4e86\uff01", dialogStyle);
            }
        }
    }

    /**
     * Once stepFade returns true, a fade with fromMenu set, drawn over the map, leads to battle
     * (style 4). Otherwise the saved styles unwind one level.
     */
    private void updateReturn() {
        if (controller.stepFade()) {
            if (fromMenu)
                dialogStyle = 4;
            else {
                dialogStyle = backState;
                backState = backState2;
            }
        }
    }

    private void updateSaveLoad() {
        if (cameraY2 == 0) {
            loadGame();
        }
    }

    /**
     * cameraX2 makes this run once: the overlay is painted synchronously, the game is saved once,
     * and then the player can move.
     */
    private void updateIntro() {
        if (cameraX2 == 0) {
            ((Canvas) controller).repaint();
            ((Canvas) controller).serviceRepaints();
            saveGame();
            cameraX2++;
            active = true;
        }
    }

    /**
     * A level-up ends the frame before enemies move. updateEncounters always returns false, so
     * events run on every gameplay frame.
     */
    private void updateGameplay() {
        nextAnimFrame();
        if (checkLevelUp()) return;
        moveEnemies();
        refreshView();
        if (updateEncounters()) return;
        updateEvents();
    }

    /**
     * Every 51st counted step resets the counter. Only map kinds 2, 3 and 4 start a battle, with
     * randomBelow(400) split into four bands of 100 choosing the group; other kinds just reset.
     */
    private boolean updateEncounters() {
        int roll;
        if (cellCount > 50) {
            cellCount = 0;
            if (currentKind == 2) {
                setFromMenu(true);
                clearEncounter();
                if ((roll = controller.randomBelow(400)) < 100) {
                    initSlots(0, -1, -1);
                } else if (roll < 200) {
                    initSlots(1, -1, -1);
                } else if (roll < 300) {
                    initSlots(1, 0, -1);
                } else {
                    initSlots(0, 1, -1);
                }
            } else if (currentKind == 3) {
                setFromMenu(true);
                clearEncounter();
                if ((roll = controller.randomBelow(400)) < 100) {
                    initSlots(0, 0, 0);
                } else if (roll < 200) {
                    initSlots(1, 1, 1);
                } else if (roll < 300) {
                    initSlots(1, 0, 1);
                } else {
                    initSlots(1, 1, -1);
                }
            } else if (currentKind == 4) {
                setFromMenu(true);
                clearEncounter();
                if ((roll = controller.randomBelow(400)) < 100) {
                    initSlots(2, 2, 2);
                } else if (roll < 200) {
                    initSlots(2, 1, 2);
                } else if (roll < 300) {
                    initSlots(1, 2, 1);
                } else {
                    initSlots(2, 2, -1);
                }
            }
        }
        return false;
    }

    private void updateEvents() {
        if (currentKind == 1) {
            // Runs only while crossDone is 0 and keyC is 1; the & on 0/1 values evaluates both
            // tests.
            if (((crossDone == 0 ? 1 : 0) & (keyC == 1 ? 1 : 0)) == 0) return;
            boardWidth = 0;
            boardHeight = 0;
            // In step 0 the player is frozen for five frames, then the pages are shown. Step 1
            // sets the first type-0 enemy moving. Step 2 waits until that enemy's y, less 16 and
            // cameraY, reaches 176; it then hides the enemy, frees the player and sets crossDone
            // so the scene never replays.
            if (scrollX == 0) {
                active = false;
                cursor++;
                if (cursor >= 5) {
                    controller.showPages(GameScreen.emiWarriorDialog, dialogStyle);
                    scrollX++;
                    cursor = 0;
                }
            } else if (scrollX == 1) {
                // Only the first enemy of type 0 is used; the return stops the scan.
                for (int i = 0; i < enemyCount; i++) {
                    if (enemyTypes[i] == 0) {
                        enemyModes[i] = 2;
                        enemyMaxX[i] = pixelHeight - 2;
                        scrollX = 2;
                        return;
                    }
                }
            } else if (scrollX == 2) {
                for (int i = 0; i < enemyCount; i++) {
                    if (enemyTypes[i] == 0) {
                        if (enemyY2[i] - 16 - cameraY >= 176) {
                            enemyAlive[i] = false;
                            active = true;
                            crossDone = 1;
                        }
                        return;
                    }
                }
            }
        } else if (currentKind == 0) {
            if (keyC == 2) {
                for (int i = 0; i < enemyCount; i++)
                    if (enemyTypes[i] == 0) enemyAlive[i] = false;
                difficulty = 2;
                keyC = 3;
                addEntry((byte) 2, 17, 14, 61);
                applyEntries();
                controller.showText("\u827e\u7c73\u52a0\u5165\u961f\u4f0d", dialogStyle);
            } else if (keyC == 4) {
                active = false;
                keyC = 5;
                scrollX = 0;
                for (int i = 0; i < enemyCount; i++) {
                    if (enemyTypes[i] == 0) {
                        enemyAlive[i] = true;
                        enemyKinds[i] = 0;
                        enemyMaxX[i] = -1;
                        // The enemy is placed relative to the player by facing. Facing 1 and 3
                        // change only y, and facing 2 leaves the enemy where it was.
                        if (facing == 0) {
                            enemyModes[i] = 3;
                            enemyX2[i] = playerX + 24;
                            enemyY2[i] = playerY + 20;
                        } else if (facing == 1) {
                            enemyModes[i] = 0;
                            enemyY2[i] = playerY + 20;
                        } else if (facing == 3) {
                            enemyModes[i] = 0;
                            enemyY2[i] = playerY + 20;
                        }
                        return;
                    }
                }
            } else if (keyC == 5) {
                // Waits 11 frames (scrollX counts 1 to 11) before the dialog.
                scrollX++;
                if (scrollX > 10) {
                    active = true;
                    keyC = 6;
                    controller.showText(GameScreen.joinedPartyDialog, dialogStyle);
                }
            } else if (keyC == 6) {
                dialogStyle = 1;
                prepareCredits();
            }
        } else if (currentKind == 2) {
            // Triggers once, when facing right inside x > 416 and 320 ≤ y < 360; doorStep 2 blocks
            // repeats.
            if ((doorStep == 1) && (((playerX > 416 ? 1 : 0) & (playerY >= 320 ? 1 : 0)
                    & (playerY < 360 ? 1 : 0)) != 0)
                    && (facing == 1)) {
                doorStep = 2;
                addEntry((byte) 2, 9, 22, 56);
                applyEntries();
                controller.showText(GameScreen.doorFoundDialog, dialogStyle);
            }
        } else if (currentKind == 3) {
            // Entering either rectangle shows the dialog, and the next gameplay frame starts the
            // fixed battle.
            if (eventStep == 0) {
                if (((playerX > 224 ? 1 : 0) & (playerX < 256 ? 1 : 0)
                        & (playerY >= 160 ? 1 : 0) & (playerY < 192 ? 1 : 0)) != 0
                        || ((playerX > 256 ? 1 : 0) & (playerX < 304 ? 1 : 0)
                                & (playerY > 192 ? 1 : 0) & (playerY < 224 ? 1 : 0)) != 0) {
                    eventStep = 1;
                    controller.showText(GameScreen.ambushDialog, dialogStyle);
                }
            } else if (eventStep == 1) {
                eventStep = 2;
                cellCount = 0;
                setFromMenu(true);
                clearEncounter();
                initSlots(3, -1, -1);
            } else if (eventStep == 3) {
                eventStep = 4;
                dropped = true;
                playerY = 400;
                switchScene((byte) 4);
            }
        } else if (currentKind == 5) {
            // Each landing waits for the player to move up past a y threshold; the thresholds run
            // from 592 down to 112, 96 pixels apart. It then shows a dialog and starts a fixed
            // battle on the next gameplay frame. Landings 5 and 6 add a scrollX 2 step that shows
            // a second dialog after the battle.
            if (keyL == 0) {
                if (scrollX == 0) {
                    if (((playerY < 592 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        scrollX = 1;
                        controller.showText(GameScreen.firstLandingDialog, dialogStyle);
                    }
                } else if (scrollX == 1) {
                    scrollX = 0;
                    keyL = 1;
                    cellCount = 0;
                    setFromMenu(true);
                    clearEncounter();
                    initSlots(0, 0, 0);
                }
            } else if (keyL == 1) {
                if (scrollX == 0) {
                    if (((playerY < 496 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        scrollX = 1;
                        controller.showText(GameScreen.secondLandingDialog, dialogStyle);
                    }
                } else if (scrollX == 1) {
                    scrollX = 0;
                    keyL = 2;
                    cellCount = 0;
                    setFromMenu(true);
                    clearEncounter();
                    initSlots(1, 2, 1);
                }
            } else if (keyL == 2) {
                if (scrollX == 0) {
                    if (((playerY < 400 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        scrollX = 1;
                        controller.showText(GameScreen.thirdLandingDialog, dialogStyle);
                    }
                } else if (scrollX == 1) {
                    scrollX = 0;
                    keyL = 3;
                    cellCount = 0;
                    setFromMenu(true);
                    clearEncounter();
                    initSlots(1, 1, 1);
                }
            } else if (keyL == 3) {
                if (scrollX == 0) {
                    if (((playerY < 304 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        scrollX = 1;
                        controller.showText(GameScreen.fourthLandingDialog, dialogStyle);
                    }
                } else if (scrollX == 1) {
                    scrollX = 0;
                    keyL = 4;
                    cellCount = 0;
                    setFromMenu(true);
                    clearEncounter();
                    initSlots(2, 2, 2);
                }
            } else if (keyL == 4) {
                if (scrollX == 0) {
                    if (((playerY < 208 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        scrollX = 1;
                        controller.showText(GameScreen.fifthLandingDialog, dialogStyle);
                    }
                } else if (scrollX == 1) {
                    scrollX = 2;
                    cellCount = 0;
                    setFromMenu(true);
                    clearEncounter();
                    initSlots(2, 3, 2);
                } else if (scrollX == 2) {
                    scrollX = 0;
                    keyL = 5;
                    controller.showText(GameScreen.fifthVictoryDialog, dialogStyle);
                }
            } else if (keyL == 5) {
                if (scrollX == 0) {
                    if (((playerY < 112 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        scrollX = 1;
                        controller.showText(GameScreen.sixthLandingDialog, dialogStyle);
                    }
                } else if (scrollX == 1) {
                    scrollX = 2;
                    cellCount = 0;
                    setFromMenu(true);
                    clearEncounter();
                    initSlots(2, 4, 2);
                } else if (scrollX == 2) {
                    scrollX = 0;
                    keyL = 6;
                    controller.showText(GameScreen.sixthVictoryDialog, dialogStyle);
                }
            } else if (keyL == 6) {
                // All six flags must be 1 before the move to scene 0 at (80, 160).
                if (((bellOpened == 1 ? 1 : 0) & (gateOpened == 1 ? 1 : 0) & (keyO == 1 ? 1
                        : 0)
                        & (keyP == 1 ? 1 : 0) & (crystalSet == 1 ? 1 : 0)
                        & (keyR == 1 ? 1 : 0)) != 0) {
                    keyL = 7;
                    playerX = 80;
                    playerY = 160;
                    switchScene((byte) 0);
                }
            }
        }
    }

    /**
     * Overlay styles 3 and 8 first draw the scene named by backState beneath them.
     */
    public final void paintScene(Graphics graphics) {
        switch (dialogStyle) {
        case 0:
            drawMap(graphics);
            break;
        case 1:
            drawCredits(graphics);
            break;
        case 3:
            if (backState == 0)
                drawMap(graphics);
            else if (backState == 4)
                paintScene2(graphics);
            else if (backState == 7)
                drawItemList(graphics);
            controller.paintDialog(graphics);
            break;
        case 6:
            controller.paintTextArea(graphics);
            if (difficulty == 2) {
                graphics.setClip(0, 0, 176, 204);
                // The member at lastAction is drawn white and the other grey. Anchor 24
                // right-aligns the first name at x 86 and 20 left-aligns the second at 90, leaving
                // a 4-pixel gap around the centre 88.
                graphics.setColor(lastAction == 0 ? 16777215 : 6710886);
                graphics.drawString(characterNames[0], 86, 6, 24);
                graphics.setColor(lastAction == 1 ? 16777215 : 6710886);
                graphics.drawString(characterNames[1], 90, 6, 20);
            }
            controller.drawButtonHints(graphics, 4, 1);
            break;
        case 2:
            drawMessage(graphics);
            break;
        case 4:
            paintScene2(graphics);
            break;
        case 9:
            drawShop(graphics);
            break;
        case 5:
            drawMap(graphics);
            drawMenu(graphics);
            break;
        case 7:
            drawItemList(graphics);
            break;
        case 8:
            if (backState == 0)
                drawMap(graphics);
            else if (backState == 4)
                paintScene2(graphics);
            else if (backState == 9)
                paintScene2(graphics);
            controller.paintConfirm(graphics);
            break;
        case 11:
            controller.paintTextArea(graphics);
            controller.drawButtonHints(graphics, 0, 1);
            break;
        case 13:
            paintSaveScreen(graphics);
            break;
        case 12:
            if (fromMenu)
                drawMap(graphics);
            else
                paintScene2(graphics);
            controller.paintFade(graphics);
            break;
        case 15:
            paintRest(graphics);
            break;
        case 14:
            drawSaveOverlay(graphics);
            break;
        case 16:
            paintOptionMenu(graphics);
            break;
        case 17:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 204);
            graphics.setColor(16777215);
            graphics.drawString("\u6e38\u620f\u6682\u505c", 88, 102, 17);
            controller.drawButtonHints(graphics, 0, 1);
            break;
        }
    }

    private void paintOptionMenu(Graphics graphics) {
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setFont(controller.smallFont);
        for (int index = 0; index < 2; index++) {
            // The two rows meet at y 102. With lineHeight 16 the first spans 82–102 and the second
            // 102–122; the red bar is lineHeight + 4 tall and text sits 2 below its top.
            int y = (index == 0) ? 98 - controller.lineHeight : 102;
            if (index == scrollX) {
                graphics.setColor(16711680);
                graphics.fillRect(0, y, 176, controller.lineHeight + 4);
            }
            graphics.setColor(16777215);
            graphics.drawString(characterNames[index], 88, y + 2, 17);
        }
        controller.drawButtonHints(graphics, 0, 1);
    }

    private void paintRest(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 204);
        graphics.fillRect(0, 0, 176, 204);
        // cursor is the text colour, so the fade in updateRecovery dims this text.
        graphics.setColor(cursor);
        if (scrollX == 0)
            graphics.drawString("\u5f00\u59cb\u4f11\u606f\u2026\u2026", 88, 102, 17);
        else if (scrollX == 1)
            graphics.drawString("\u4e00\u591c\u8fc7\u53bb\u4e86", 88, 102, 17);
    }

    private void paintSaveScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.setFont(controller.smallFont);
        graphics.setClip(0, 0, 176, 204);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setColor(16777215);
        if (cameraY2 == 0)
            graphics.drawString("\u8bfb\u53d6\u4e2d\u2026\u2026", 88, 102, 17);
        else if (cameraY2 == 1) {
            // Anchor 33 puts the bottom of this line at 101 and anchor 17 puts the top of the next
            // at 103, straddling the centre 102.
            graphics.drawString("\u6ca1\u6709\u5b58\u6863", 88, 101, 33);
            graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 88, 103, 17);
        }
    }

}
