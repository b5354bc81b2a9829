import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic {

    /** 场景参照 */
    public static GameScreen canvas;
    public static boolean mapLoaded = false;
    /** 切换地图进行中 */
    public static boolean switchingMap = false;
    /** 当前地图编号 */
    public static byte mapId;
    /** 提示信息的显示方式 */
    public static byte messageStyle;
    public static byte gameState;
    public static byte menuState;
    /** 地图宽(格) */
    public int mapCols;
    /** 地图高(格) */
    public int mapRows;
    public byte[][] mapData;
    public int cameraX;
    public int cameraY;
    /** 动作键按下 */
    public boolean actionPressed;
    public int stepCount;
    public int stepTimer;
    /** 队伍人数 */
    private byte partySize;
    public byte[] levels;
    /** 当前血量 */
    public int[] hp;
    public int[] mp;
    /** 主角朝向:0上 1右 2下 3左 */
    public byte direction;
    /** 主角x位置 */
    public int playerX;
    /** 主角y位置 */
    public int playerY;
    public int frameIndex;
    public int frameTimer;
    public int animStep;
    public boolean eventActive;
    public static final int[] heroFrames = {0, 0, 0, 30, 29, 28, 59, 58, 59, 88, 87, 88};
    public int targetX;
    public int targetY;
    public int tileX;
    public int tileY;
    public int moveSpeed;
    /** 场景元的数量 */
    public int npcCount;
    /** 场景元所在地图 */
    public byte[] npcMap;
    public int[] npcX;
    public int[] npcY;
    /** 场景元种类 */
    public int[] type;
    public byte[] npcDirection;
    public int[] npcRoute;
    public int[] npcFrame;
    /** 是否有效地图元素 */
    public boolean[] npcActive;
    public static final int[] npcFramesA = {1, 20, 42, 6, 22, 37, 0, 19, 40, 5, 22, 38};
    public static final int[] npcFramesB = {1, 19, 40, 7, 21, 35, 1, 19, 39, 7, 22, 35};
    public static final int[] npcFramesC = {2, 1, 2, 31, 30, 30, 60, 59, 60, 89, 88, 89};
    public static final int[] frameHeights = {26, 27, 26, 26, 27, 27, 26, 27, 26, 26, 27, 26};
    public static final int[] iconSizes = {14, 14};
    private byte[] flags;
    private byte southRoadOpen;
    private byte signPrompt;
    private byte signVisited;
    private byte innPrompt;
    private byte innVisited;
    private byte villagerTalks;
    private byte questStage;
    private byte questGiverTalks;
    private byte elderTalks;
    private byte sageTalks;
    private byte hermitProgress;
    private byte hermitTalks;
    private byte chestOpened;
    private byte tombProgress;
    private byte bonesPlaced;
    private byte relicCount;
    private byte relic1Found;
    private byte relic2Found;
    private byte relic3Found;
    private byte relic4Found;
    private byte relic5Found;
    private byte relic6Found;
    public static final int[][] priceTable = {{50, 0, 10}, {100, 20, 40}, {280, 0, 100}, {1000, 7000, 300}, {1500, 8000, 400}};
    private boolean hasNpcMsg;
    /** 战斗界面状态 */
    private int battlePhase;
    private int currentActor;
    private int selectedTarget;
    /** 我方参战人数 */
    private int allyCount;
    private int[] enemyX;
    private int[] enemyY;
    public static final boolean[] specialFlags = {false, false, false, false, false, true, true};
    public static Image boltSprite;
    public static Image imgItem;
    public static Image fireSprite;
    public static Image bgImg;

    /** 切换到指定地图并重置场景 */
    private void changeMap(byte newMapId) {
        // The flag is raised and a paint is forced and waited for with serviceRepaints before the
        // old map is unloaded, so the frame shown during the switch is drawn with switchingMap
        // already true.
        switchingMap = true;
        ((Canvas) canvas).repaint();
        ((Canvas) canvas).serviceRepaints();
        unloadMap();
        // Callers set playerX/playerY before calling; only the map id, animation step, camera and
        // step counters are reset here.
        mapId = newMapId;
        animStep = 0;
        cameraX = 0;
        cameraY = 0;
        loadMap();
        loadNpcs();
        resetCamera();
        stepCount = 0;
        stepTimer = 0;
        switchingMap = false;
    }

    /** 检测主角面前的格子是否为地图出口 */
    public final boolean checkExit() {
        int x = this.playerX;
        int y = this.playerY;
        switch (direction) {
            case 0:
                x += 11;
                y -= 3;
                break;
            case 1:
                x += 16;
                y += 14;
                break;
            case 2:
                x += 11;
                y += 3;
                break;
            case 3:
                x += 8;
                y += 14;
                break;
            default:
                break;
        }
        // Shifting right by 4 turns pixels into 16-pixel tiles. A probe outside the map returns
        // false before any exit is tested.
        int col = x >> 4;
        int row = y >> 4;
        if (col >= 0 && col <= mapCols - 1 && row >= 0 && row <= mapRows - 1) {
            if (mapId == 1) {
                if (direction == 0) {
                    if (col == 16 & row == 4) {
                        this.playerX = 80;
                        this.playerY = 304;
                        changeMap((byte) 0);
                        // Each matched exit returns true even when a message blocks the move, so
                        // the caller can tell the step was handled.
                        return true;
                    }
                } else if (direction == 1) {
                    if (col == 25 & row >= 11 & row <= 14) {
                        if (hermitProgress < 2) {
                            canvas.showMessage("\u60a8\u8fd8\u6709\u4e8b\u8981\u505a", messageStyle);
                        } else {
                            this.playerX = 0;
                            changeMap((byte) 3);
                        }
                        return true;
                    }
                } else if (direction == 2 && (col >= 12 & col <= 14 & row == 21)) {
                    if (southRoadOpen == 0) {
                        canvas.showMessage("\u60a8\u8fd8\u6709\u4e8b\u8981\u505a", messageStyle);
                    } else {
                        // Going south to map 2 shifts x by 48 pixels (3 tiles), so this exit's
                        // columns 12..14 line up with map 2's north exit at columns 15..17; the
                        // return trip subtracts the same 48.
                        this.playerX += 48;
                        this.playerY = 8;
                        changeMap((byte) 2);
                    }
                    return true;
                }
            } else if (mapId == 0) {
                if (direction == 2 && (col >= 4 & col <= 6 & row == 19)) {
                    // Once relicCount reaches 7, the south exit of map 0 stays closed. Map 5 lets
                    // the player back out only at 7 or more.
                    if (relicCount == 7) {
                        canvas.showMessage("\u8fd8\u4e0d\u5feb\u53bb\u62a5\u559c!", messageStyle);
                    } else {
                        this.playerX = 256;
                        this.playerY = 80;
                        changeMap((byte) 1);
                    }
                    return true;
                }
            } else if (mapId == 2) {
                if (direction == 0 && (col >= 15 & col <= 17 & row == 0)) {
                    this.playerX -= 48;
                    this.playerY = 336;
                    changeMap((byte) 1);
                    return true;
                }
            } else if (mapId == 3) {
                if (direction == 3) {
                    if (col == 0 & row >= 11 & row <= 14) {
                        this.playerX = 392;
                        changeMap((byte) 1);
                        return true;
                    }
                } else if (direction == 0 && (col >= 14 & col <= 16 & row == 0)) {
                    // Progress 0 or 1 blocks the exit. At 2 the first attempt only advances to 3
                    // and shows text without leaving, so the player must step north again to enter
                    // map 4.
                    if (tombProgress != 0 && tombProgress != 1) {
                        if (tombProgress == 2) {
                            tombProgress = 3;
                            eventActive = false;
                            canvas.showMessage(GameScreen.tombFoundText, messageStyle);
                        } else {
                            this.playerY = 400;
                            changeMap((byte) 4);
                        }
                    } else {
                        canvas.showMessage("\u8fd8\u662f\u5148\u627e\u516d\u82f1\u96c4\u9ab8\u9aa8\u7684\u575f\u5893\u5427\uff01",
                                messageStyle);
                    }
                    return true;
                }
            } else if (mapId == 4) {
                if (direction == 2) {
                    if (col >= 14 & col <= 16 & row == 25) {
                        this.playerY = 8;
                        changeMap((byte) 3);
                        return true;
                    }
                } else if (direction == 0 && (col >= 14 & col <= 16 & row == 0)) {
                    if (bonesPlaced == 0) {
                        canvas.showMessage("\u8fd8\u662f\u5148\u5b89\u7f6e\u516d\u82f1\u96c4\u9ab8\u9aa8\u5427\uff01", messageStyle);
                    } else {
                        // The 96-pixel shift (6 tiles) maps columns 14..16 here onto map 5's south
                        // exit at columns 8..10, and that exit adds 96 back.
                        this.playerX -= 96;
                        this.playerY = 704;
                        changeMap((byte) 5);
                    }
                    return true;
                }
            } else if (mapId == 5 && direction == 2 && (col >= 8 & col <= 10 & row == 44)) {
                if (relicCount < 7) {
                    canvas.showMessage("\u8fd9\u4e48\u5173\u952e\u7684\u65f6\u5019\u600e\u4e48\u80fd\u9000\u7f29?!", messageStyle);
                } else {
                    this.playerX += 96;
                    this.playerY = 8;
                    changeMap((byte) 4);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /** 与主角面前的场景元或地点交互 */
    public final void interact() {
        if (!actionPressed) {
            return;
        }
        int x = this.playerX;
        int y = this.playerY;
        switch (direction) {
            case 0:
                x += 11;
                y -= 4;
                break;
            case 1:
                x += 26;
                y += 7;
                break;
            case 2:
                x += 11;
                y += 18;
                break;
            case 3:
                x -= 4;
                y += 7;
                break;
            default:
                break;
        }
        int col = x >> 4;
        int row = y >> 4;
        if (mapId == 1) {
            if (col == 23 & row == 9) {
                canvas.showMessage("\u5371\u9669\uff01\u8ff7\u96fe\u6d77\u5cb8\uff01", messageStyle);
                return;
            }
            if (col == 12 & row == 18) {
                canvas.showMessage("\u5371\u9669\uff01\u6b7b\u4ea1\u68ee\u6797\uff01", messageStyle);
                return;
            }
            for (int npc = 0; npc < npcCount; npc++) {
                // The non-short-circuit & still evaluates npcActive[npc], so every NPC array must
                // hold at least npcCount entries.
                if (npcMap[npc] == mapId & npcActive[npc] && canvas.collides(x, y, npcX[npc], npcY[npc], 16, 16)) {
                    if (type[npc] == 4) {
                        // Sign and inn text use style 8 instead of messageStyle. The prompt flags
                        // set here tell the answer handler which question is open.
                        canvas.showMessage(signVisited == 0 ? GameScreen.signText : GameScreen.signRepeatText, (byte) 8);
                        canvas.showPrompt("\u662f\u5426\u8981\u770b\u4e00\u4e0b\uff1f", 0);
                        signPrompt = 1;
                        signVisited = 1;
                        return;
                    }
                    if (type[npc] == 5) {
                        canvas.showMessage(innVisited == 0 ? GameScreen.innText : GameScreen.innRepeatText, (byte) 8);
                        canvas.showPrompt("\u662f\u5426\u5728\u65c5\u9986\u4f11\u606f\uff1f", 0);
                        innPrompt = 1;
                        innVisited = 1;
                        return;
                    }
                    // All four villager branches share the same villagerTalks counter, so after
                    // the first talk with any of them, each one gives its second line. npcRoute of
                    // -1 picks the other pair of texts.
                    if (type[npc] == 6 & npcRoute[npc] != -1) {
                        if (villagerTalks == 0) {
                            canvas.showMessage(GameScreen.villagerAText, messageStyle);
                            villagerTalks++;
                            return;
                        }
                        if (villagerTalks == 1) {
                            canvas.showMessage(GameScreen.villagerARepeatText, messageStyle);
                        }
                        return;
                    }
                    if (type[npc] == 7 & npcRoute[npc] != -1) {
                        if (villagerTalks == 0) {
                            canvas.showMessage(GameScreen.villagerBText, messageStyle);
                            villagerTalks++;
                            return;
                        }
                        if (villagerTalks == 1) {
                            canvas.showMessage(GameScreen.villagerBRepeatText, messageStyle);
                        }
                        return;
                    }
                    if (type[npc] == 6 & npcRoute[npc] == -1) {
                        if (villagerTalks == 0) {
                            canvas.showMessage(GameScreen.idleVillagerAText, messageStyle);
                            villagerTalks++;
                            return;
                        }
                        if (villagerTalks == 1) {
                            canvas.showMessage(GameScreen.idleVillagerARepeatText, messageStyle);
                        }
                        return;
                    }
                    if (type[npc] == 7 & npcRoute[npc] == -1) {
                        if (villagerTalks == 0) {
                            canvas.showMessage(GameScreen.idleVillagerBText, messageStyle);
                            villagerTalks++;
                            return;
                        }
                        if (villagerTalks == 1) {
                            canvas.showMessage(GameScreen.idleVillagerBText, messageStyle);
                        }
                        return;
                    }
                }
            }
        } else if (mapId == 0) {
            for (int npc = 0; npc < npcCount; npc++) {
                if (npcMap[npc] == mapId & npcActive[npc] && canvas.collides(x, y, npcX[npc], npcY[npc], 16, 16)) {
                    if (type[npc] == 1) {
                        // Seven relics override every other quest-giver line.
                        if (relicCount == 7) {
                            canvas.showMessage(GameScreen.questCompleteText, messageStyle);
                            questStage = 4;
                            return;
                        }
                        if (questGiverTalks == 0) {
                            canvas.showMessage(GameScreen.questStartText, messageStyle);
                            questGiverTalks++;
                            questStage = 1;
                            // 把种类为0的场景元移到地图1
                            for (int other = 0; other < npcCount; other++) {
                                if (type[other] == 0) {
                                    npcMap[other] = 1;
                                    npcX[other] = 288;
                                    npcY[other] = 80;
                                    npcDirection[other] = 3;
                                    npcRoute[other] = -1;
                                    npcActive[other] = true;
                                    stepCount = 0;
                                    this.stepTimer = 0;
                                    return;
                                }
                            }
                        } else {
                            if (questGiverTalks == 1) {
                                // Stage 1 waits until the hermit has been met, which sets
                                // hermitProgress to 1 on map 2.
                                if (hermitProgress == 0) {
                                    canvas.showMessage(GameScreen.questPendingText, messageStyle);
                                    return;
                                }
                                canvas.showMessage(GameScreen.questReportText, messageStyle);
                                questGiverTalks++;
                                questStage = 2;
                                return;
                            }
                            if (questGiverTalks == 2) {
                                canvas.showMessage(GameScreen.questAfterText, messageStyle);
                            }
                        }
                        return;
                    }
                    if (type[npc] == 2) {
                        if (elderTalks == 0) {
                            canvas.showMessage(GameScreen.elderText, messageStyle);
                            elderTalks++;
                            return;
                        }
                        if (elderTalks == 1) {
                            canvas.showMessage(GameScreen.elderRepeatText, messageStyle);
                        }
                        return;
                    }
                    if (type[npc] == 3) {
                        if (sageTalks == 0) {
                            canvas.showMessage(GameScreen.sageText, messageStyle);
                            sageTalks++;
                            return;
                        }
                        if (sageTalks == 1) {
                            canvas.showMessage(GameScreen.sageRepeatText, messageStyle);
                        }
                        return;
                    }
                }
            }
        } else if (mapId == 2) {
            // The chest covers a 3x3 tile block and opens only once. Item 5 is both added and
            // named, so the two indices must stay the same.
            if (chestOpened == 0 && (col >= 6 & col <= 8 & row >= 2 & row <= 4)) {
                chestOpened = 1;
                addItem(5);
                canvas.showMessage(new StringBuffer().append("\u5f97\u5230").append(GameScreen.itemNames[5]).append("\u4e00\u4e2a").toString(),
                        messageStyle);
                return;
            }
            for (int npc = 0; npc < npcCount; npc++) {
                if (npcMap[npc] == mapId & npcActive[npc] && canvas.collides(x, y, npcX[npc], npcY[npc], 16, 16) && type[npc] == 8) {
                    if (hermitTalks == 0) {
                        canvas.showMessage(GameScreen.hermitText, messageStyle);
                        hermitTalks++;
                        hermitProgress = 1;
                        // 把种类为0的场景元移回地图0
                        for (int other = 0; other < npcCount; other++) {
                            if (type[other] == 0) {
                                npcMap[other] = 0;
                                npcX[other] = 48;
                                npcY[other] = 80;
                                npcDirection[other] = 2;
                                npcRoute[other] = -1;
                                npcActive[other] = true;
                                return;
                            }
                        }
                    } else if (questGiverTalks == 1) {
                        canvas.showMessage(GameScreen.hermitRepeatText, messageStyle);
                    }
                    return;
                }
            }
        } else if (mapId == 4) {
            // Traps and the burial spot work only until the bones are placed. Placing them also
            // opens the north exit checkExit tests on this map.
            if (bonesPlaced == 0) {
                // 陷阱:全队血量和魔法降为1
                if (col == 15 & row == 5 || col == 23 & row == 6
                        || col == 5 & row == 12 || col == 15 & row == 11
                        || col == 25 & row == 12 || col == 6 & row == 17
                        || col == 15 & row == 20
                        || col == 24 & row == 17) {
                    // The trap drops hp and mp to 1, not 0, so it can never kill a party member.
                    for (int member = 0; member < partySize; member++) {
                        hp[member] = 1;
                        mp[member] = 1;
                    }
                    canvas.showMessage(GameScreen.trapText, messageStyle);
                    return;
                }
                if (col == 7 & row == 6) {
                    canvas.showMessage(GameScreen.burialText, messageStyle);
                    bonesPlaced = 1;
                    return;
                }
            }
        } else if (mapId == 5) {
            // Each relic tile can be claimed once, and one action claims at most one relic.
            if (relic1Found == 0 && (col == 9 & row == 2)) {
                canvas.showMessage(GameScreen.relicText, messageStyle);
                relic1Found = 1;
                return;
            }
            if (relic2Found == 0 && (col == 16 & row == 10)) {
                canvas.showMessage(GameScreen.relicText, messageStyle);
                relic2Found = 1;
                return;
            }
            if (relic3Found == 0 && (col == 2 & row == 16)) {
                canvas.showMessage(GameScreen.relicText, messageStyle);
                relic3Found = 1;
                return;
            }
            if (relic4Found == 0 && (col == 16 & row == 22)) {
                canvas.showMessage(GameScreen.relicText, messageStyle);
                relic4Found = 1;
                return;
            }
            if (relic5Found == 0 && (col == 2 & row == 28)) {
                canvas.showMessage(GameScreen.relicText, messageStyle);
                relic5Found = 1;
                return;
            }
            if (relic6Found == 0 && (col == 16 & row == 34)) {
                canvas.showMessage(GameScreen.relicText, messageStyle);
                relic6Found = 1;
                return;
            }
        }
    }

    /**
     * For example, level 5 gives 60.
     */
    public final int levelValue(int member) {
        return levels[member] * 12;
    }

    /** 扣除血量,血量耗尽时返回true */
    public final boolean damage(int member, int amount) {
        boolean dead = false;
        hp[member] -= amount;
        if (hp[member] <= 0) {
            dead = true;
            hp[member] = 0;
        }
        return dead;
    }

    /** 绘制战斗界面 */
    public final void paintBattle(Graphics graphics) {
        // The clip covers the whole 176x204 battle screen. Anchor 20 is TOP|LEFT, and two copies
        // of the background 88 pixels apart fill its width.
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 204);
        for (int i = 0; i < 2; i++) {
            graphics.drawImage(bgImg, 0 + 88 * i, 0, 20);
        }
        if (battlePhase == 0) {
            drawBattlers(graphics);
            drawBattleMenu(graphics);
        } else if (battlePhase == 1) {
            drawBattlers(graphics);
            drawBattleMenu(graphics);
        } else if (battlePhase == 3) {
            drawItemMenu(graphics);
            drawBattleMenu(graphics);
        } else if (battlePhase == 2) {
            drawResult(graphics);
        } else if (battlePhase == 4) {
            drawBattlers(graphics);
            // 红框标出选中的敌人
            int enemy = selectedTarget - allyCount;
            // The clip is reset after drawBattlers so the frame is not cut off by a clip it left
            // behind.
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(16711680);
            // The two nested red rectangles form a 2-pixel frame 24x32 that ends at enemyY, so
            // enemyY is the enemy's bottom edge.
            graphics.drawRect(enemyX[enemy], enemyY[enemy] - 32, 24, 32);
            graphics.drawRect(enemyX[enemy] + 1, enemyY[enemy] - 32 + 1, 22, 30);
            drawBattleMenu(graphics);
        } else if (battlePhase == 5) {
            // A cursor is drawn only while it is an ally's turn. On an enemy's turn the battlers
            // are drawn plainly.
            if (currentActor < allyCount) {
                drawActorCursor(graphics);
            } else {
                drawBattlers(graphics);
            }
            drawBattleMenu(graphics);
        } else if (battlePhase == 7) {
            drawBattlers(graphics);
            drawBattleMenu(graphics);
        } else if (battlePhase == 6) {
            drawBattlers(graphics);
            drawBattleMenu(graphics);
        } else if (battlePhase == 8) {
            drawBattlers(graphics);
            drawBattleMenu(graphics);
        } else if (battlePhase == 9) {
            drawBattlers(graphics);
            drawBattleMenu(graphics);
        }
        // The HUD is drawn last so it stays on top in every phase.
        canvas.drawHud(graphics, 4, 4);
    }
}
