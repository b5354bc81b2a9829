import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

// GameLogic：游戏的业务逻辑 —— 地图与物品加载、位图资源释放与重载、
// 游戏内按键状态机(handleMainKey/handleMenuKey/handleActionKey…)。
public final class GameLogic {
    public static GameScreen controller;
    // 8888 表示当前没有按键
    public static int keyCode = 8888;
    /**
     * When true, processState keeps keyCode for the next tick instead of clearing it.
     */
    public static boolean inputLocked = false;
    public static boolean loaded = false;
    public static boolean debugMode = false;
    public static byte currentKind;
    public static byte dialogStyle;
    /**
     * Together with backState2 and auxState this forms a return stack, which state 17 pops one
     * level at a time.
     */
    public static byte backState;
    public static byte backState2;
    public static byte auxState;
    public int mapWidth;
    public int mapHeight;
    public int pixelWidth;
    public int pixelHeight;
    public byte[][] mapTiles;
    public byte[][] mapMeta;
    public boolean[][] blockedTiles;
    public int cameraX;
    public int cameraY;
    public boolean active;
    public int scrollX;
    public int cursor;
    private byte difficulty;
    private byte lastAction;
    public byte[] unitLevels;
    public int[] experience2;
    public int[] experienceNeeded;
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
    public int animFrame3;
    public int cellCount;
    public boolean dropped;
    public static final String[] characterNames = {"艾克斯", "艾米"};
    public int dayTime;
    public int[] actionCounters;
    public int selectedIndex;
    public int menuCursor;
    public int enemyCount;
    public byte[] enemyKinds;
    public int[] enemyX2;
    public int[] enemyY2;
    public int[] enemyTypes;
    public byte[] enemyModes;
    public int[] enemyMinX;
    public int[] enemyMaxX;
    public int[] enemyWait;
    public boolean[] enemyAlive;
    public static final int[] markerOffsetY = {32, 32};
    public int lastTick;
    private byte crossDone;
    private byte keyDown;
    private byte askedView;
    private byte innRested;
    private byte askedInn;
    private byte dialogStep;
    private byte keySelect;
    private byte keyA;
    private byte keyB;
    private byte keyC;
    private byte keyD;
    private byte bookStage;
    private byte keyF;
    private byte doorStep;
    private byte keyH;
    private byte herbTaken;
    private byte eventStep;
    private byte keyK;
    private byte keyL;
    private byte bellOpened;
    private byte gateOpened;
    private byte keyO;
    private byte keyP;
    private byte crystalSet;
    private byte keyR;
    public boolean fromMenu;
    public short boxHeight;
    public int cameraX2;
    public int cameraY2;
    private boolean canEscape;
    private int actionIndex;
    private int actionType;
    private int attackPower;
    private int animFrame2;
    private int animTicks;
    private int frameDelay;
    private int actionPhase;
    private int actorIndex;
    private int attackSide;
    private int damage;
    private int fadeTime;
    private int menuBase;
    public int[] actorCooldowns;
    private int actionMode;
    private int[] actorStates;
    /**
     * MP cost per spell index for actor 0; costLimits below holds the same for actor 1. Both are
     * indexed by actionType, so countLevels must not exceed their lengths (4 and 7).
     */
    public static final int[] attackCosts = {25, 40, 50, 50};
    public static final int[] costLimits = {25, 30, 40, 50, 50, 100, 150};
    public static Image playerImage;
    public static Image bonusSprite;
    public static Image imgCursor;
    public static Image boltSprite;
    public static Image imgBlock;
    public static Image imgItem;
    public static Image fireSprite;
    public static Image boyLightImage;
    public static Image girlLightImage;
    public static Image archerImage;
    public static Image c2Image;
    public static Image imgPanel;
    public static Image imgFrame;
    public static Image imgHeart;
    public static Image imgCoin;
    public static Image imgArrow;
    public static Image imgStar;
    public static Image imgBomb;
    public static Image imgKey;
    public static Image imgDoor;
    public static Image imgChest;
    public static Image imgSwitch;
    public static Image imgSpring;
    public static Image imgSpike;
    public static Image imgLadder;
    public static Image imgRope;
    public static Image imgWater;
    public static Image cursorSmall;
    public static Image imgIce;
    public static Image imgSmoke;
    public static Image bigFireballImage;
    public static Image fireBirdImage;
    public final void loadMap() {
        // A byte appends as its decimal value, so currentKind 3 reads "/m3.map".
        String name = new StringBuffer().append("/m").append(currentKind).append(".map").toString();
        // A missing resource gives null here. The first readInt then throws NullPointerException,
        // which the catch below absorbs.
        InputStream resourceAsStream = getClass().getResourceAsStream(name);
        DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            this.mapWidth = dataInputStream.readInt();
            this.mapHeight = dataInputStream.readInt();
            // Tiles are 16 pixels square, so a 20 by 15 map gives 320 by 240 pixels.
            this.pixelWidth = this.mapWidth << 4;
            this.pixelHeight = this.mapHeight << 4;
            this.mapTiles = new byte[this.mapHeight][this.mapWidth];
            this.mapMeta = new byte[this.mapHeight][this.mapWidth];
            this.blockedTiles = new boolean[this.mapHeight][this.mapWidth];
            // The file is column-major: for each column x, every row y in turn, two bytes per cell
            // (tile, then meta). The arrays are indexed [row][column], so the loop order must
            // follow the file, not the arrays.
            for (int i = 0; i < this.mapWidth; i++) {
                for (int i2 = 0; i2 < this.mapHeight; i2++) {
                    this.mapTiles[i2][i] = dataInputStream.readByte();
                    this.mapMeta[i2][i] = dataInputStream.readByte();
                    this.blockedTiles[i2][i] = false;
                }
            }
            // Runs only after every cell has been read and every blocked flag has been reset to
            // false.
            updateBlockedTiles();
            dataInputStream.close();
        } catch (Exception e) {
            Exception exc = e;
            exc.printStackTrace();
        }
        applyEntries();
        scrollToPlayer();
    }

    /**
     * Layout of /item.map: an int count, then for each entry an int kind, int x, int y, int type,
     * one byte mode and an int bound. A count of 0 gives zero-length arrays.
     */
    public final void loadItems() {
        InputStream resourceAsStream = getClass().getResourceAsStream("/item.map");
        DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            this.enemyCount = dataInputStream.readInt();
            this.enemyKinds = new byte[this.enemyCount];
            this.enemyX2 = new int[this.enemyCount];
            this.enemyY2 = new int[this.enemyCount];
            this.enemyTypes = new int[this.enemyCount];
            this.enemyModes = new byte[this.enemyCount];
            this.enemyMinX = new int[this.enemyCount];
            this.enemyMaxX = new int[this.enemyCount];
            this.enemyWait = new int[this.enemyCount];
            this.enemyAlive = new boolean[this.enemyCount];
            for (int i = 0; i < this.enemyCount; i++) {
                // Kind is stored as an int, but only its low 8 bits are kept.
                this.enemyKinds[i] = (byte) dataInputStream.readInt();
                this.enemyX2[i] = dataInputStream.readInt();
                this.enemyY2[i] = dataInputStream.readInt();
                this.enemyTypes[i] = dataInputStream.readInt();
                this.enemyModes[i] = dataInputStream.readByte();
                int readInt = dataInputStream.readInt();
                // A bound of -1 means the entry has no range, and both limits become -1.
                if (readInt == -1) {
                    this.enemyMinX[i] = -1;
                    this.enemyMaxX[i] = -1;
                } else if (this.enemyModes[i] == 3 || this.enemyModes[i] == 1) {
                    this.enemyMinX[i] = controller.min(this.enemyX2[i], readInt);
                    this.enemyMaxX[i] = controller.max(this.enemyX2[i], readInt);
                } else {
                    this.enemyMinX[i] = controller.min(this.enemyY2[i], readInt);
                    this.enemyMaxX[i] = controller.max(this.enemyY2[i], readInt);
                }
                this.enemyWait[i] = 0;
                // An x of -1 marks an entry that starts not alive.
                this.enemyAlive[i] = this.enemyX2[i] != -1;
            }
            dataInputStream.close();
        } catch (Exception e) {
            Exception exc = e;
            exc.printStackTrace();
        }
    }

    /**
     * Switches to state 12 with the fade restarted, keeping info in fromMenu.
     */
    public final void setFromMenu(boolean info) {
        dialogStyle = 12;
        controller.fadeStep = 0;
        this.fromMenu = info;
    }

    /**
     * Assumes unitLevels, experience2, experienceNeeded, hp, attack, mp and levels hold at least 2
     * entries, and actionCounters at least 7.
     */
    public final void reset2() {
        loaded = false;
        active = true;
        backState = 0;
        backState2 = 0;
        dialogStyle = 11;
        this.boxHeight = 204;
        // Uses the same 176 by 204 box as boxHeight above.
        controller.layoutText(GameScreen.introText, 0, 0, 176, 204);
        this.cameraX = 0;
        this.cameraY = 0;
        this.scrollX = -1;
        this.cursor = 0;
        this.difficulty = (byte) 1;
        this.lastAction = (byte) 0;
        this.playerX = 224;
        this.playerY = 256;
        this.facing = (byte) 0;
        for (int i = 0; i < 2; i++) {
            this.unitLevels[i] = (byte) 3;
            this.experience2[i] = 80;
            // Level 3 with 80 experience gives 80 + 9 + 50 = 139.
            this.experienceNeeded[i] = this.experience2[i] + (this.unitLevels[i] * this.unitLevels[i]) + 50;
            this.hp[i] = 505;
            this.attack[i] = this.hp[i];
            this.mp[i] = 50;
            this.levels[i] = this.mp[i];
        }
        this.gold = 200;
        this.boardWidth = 0;
        this.boardHeight = 0;
        this.animFrame3 = 0;
        this.cellCount = 0;
        this.dropped = true;
        this.dayTime = 2;
        this.actionCounters[0] = 5;
        this.actionCounters[1] = 0;
        this.actionCounters[2] = 1;
        this.actionCounters[3] = 0;
        this.actionCounters[4] = 0;
        this.actionCounters[5] = 0;
        this.actionCounters[6] = 0;
        this.crossDone = (byte) 0;
        this.keyDown = (byte) 0;
        this.askedView = (byte) 0;
        this.innRested = (byte) 0;
        this.askedInn = (byte) 0;
        this.dialogStep = (byte) 0;
        this.keySelect = (byte) 0;
        this.keyA = (byte) 0;
        this.keyB = (byte) 0;
        this.keyC = (byte) 0;
        this.keyD = (byte) 0;
        this.bookStage = (byte) 0;
        this.keyF = (byte) 0;
        this.doorStep = (byte) 0;
        this.herbTaken = (byte) 0;
        this.keyH = (byte) 0;
        this.eventStep = (byte) 0;
        this.keyK = (byte) 0;
        this.keyL = (byte) 0;
        this.bellOpened = (byte) 0;
        this.gateOpened = (byte) 0;
        this.keyO = (byte) 0;
        this.keyP = (byte) 0;
        this.crystalSet = (byte) 0;
        this.keyR = (byte) 0;
    }

    /**
     * Music plays only in states 0, 3, 4 and 12 and is stopped in every other state. This runs
     * each tick, before the scene and the input are processed.
     */
    public final void update() {
        switch (dialogStyle) {
            case 0:
            case 3:
            case 4:
            case 12:
                MyMIDlet.midlet.playMusic();
                break;
            default:
                MyMIDlet.midlet.stopMusic();
                break;
        }
        updateScene();
        processState();
    }

    /**
     * loaded is cleared before the images load.
     */
    public final void init() {
        loaded = false;
        loadImages();
    }

    private void loadImages() {
        playerImage = loadImage("player");
        bonusSprite = loadImage("player01");
        imgCursor = loadImage("player02");
        boltSprite = loadImage("player03");
        imgBlock = loadImage("player11");
        imgItem = loadImage("player12");
        fireSprite = loadImage("player13");
        boyLightImage = loadImage("boylight");
        girlLightImage = loadImage("girllight");
        archerImage = loadImage("c1");
        c2Image = loadImage("c2");
        imgPanel = loadImage("m");
        imgFrame = loadImage("npc");
        imgHeart = loadImage("mogu");
        imgCoin = loadImage("moguattack");
        imgArrow = loadImage("shuyao1");
        imgStar = loadImage("shuyao2");
        imgBomb = loadImage("shuyao3");
        imgKey = loadImage("kulou1");
        imgDoor = loadImage("kulou2");
        imgChest = loadImage("kulou3");
        imgSwitch = loadImage("junshi1");
        imgSpring = loadImage("junshi2");
        imgSpike = loadImage("junshi3");
        imgLadder = loadImage("qishi1");
        imgRope = loadImage("qishi2");
        imgWater = loadImage("qishi3");
        cursorSmall = loadImage("huoqiu");
        imgIce = loadImage("shuizhu");
        imgSmoke = loadImage("shuimian");
        bigFireballImage = loadImage("dahuoqiu");
        loadImage("baozha");
        fireBirdImage = loadImage("huoniao");
        loadImagesForState();
    }

    /**
     * Every image field is overwritten before System.gc(), so none still refers to its old image
     * when collection is requested. reloadAllImages runs only afterwards.
     */
    private void releaseImages() {
        playerImage = getSpriteSheet();
        bonusSprite = getSpriteSheet();
        imgCursor = getSpriteSheet();
        boltSprite = getSpriteSheet();
        imgBlock = getSpriteSheet();
        imgItem = getSpriteSheet();
        fireSprite = getSpriteSheet();
        boyLightImage = getSpriteSheet();
        girlLightImage = getSpriteSheet();
        archerImage = getSpriteSheet();
        c2Image = getSpriteSheet();
        imgPanel = getSpriteSheet();
        imgFrame = getSpriteSheet();
        imgHeart = getSpriteSheet();
        imgCoin = getSpriteSheet();
        imgArrow = getSpriteSheet();
        imgStar = getSpriteSheet();
        imgBomb = getSpriteSheet();
        imgKey = getSpriteSheet();
        imgDoor = getSpriteSheet();
        imgChest = getSpriteSheet();
        imgSwitch = getSpriteSheet();
        imgSpring = getSpriteSheet();
        imgSpike = getSpriteSheet();
        imgLadder = getSpriteSheet();
        imgRope = getSpriteSheet();
        imgWater = getSpriteSheet();
        cursorSmall = getSpriteSheet();
        imgIce = getSpriteSheet();
        imgSmoke = getSpriteSheet();
        bigFireballImage = getSpriteSheet();
        fireBirdImage = getSpriteSheet();
        System.gc();
        reloadAllImages();
    }

    /**
     * Each state handler reads keyCode. The tail clears it unless a handler left inputLocked set.
     */
    private void processState() {
        switch (dialogStyle) {
            case 0:
                handleMainKey(keyCode);
                break;
            case 2:
                returnToTitle(keyCode);
                break;
            case 3:
                // When the dialog ends with innRested or keyDown at 1, it becomes a yes/no
                // question (state 8) that returns to the map. Otherwise the saved backState
                // resumes.
                if (controller.handleDialogKey(keyCode)) {
                    inputLocked = false;
                    keyCode = 8888;
                    if (this.innRested != 1 && this.keyDown != 1) {
                        dialogStyle = backState;
                        break;
                    } else {
                        dialogStyle = 8;
                        backState = 0;
                        break;
                    }
                }
                break;
            case 4:
                handleActionKey(keyCode);
                break;
            case 5:
                handleSubMenuKey(keyCode);
                break;
            case 6:
                // 说明页面：左右翻页，其余按键交给文本滚动
                if (keyCode == -21) {
                    inputLocked = false;
                    dialogStyle = 5;
                    break;
                }
                if (keyCode != 2 && keyCode != 52) {
                    if (keyCode != 5 && keyCode != 54) {
                        controller.handleTextScrollKey(keyCode);
                        break;
                    }
                    if (this.lastAction < 1) {
                        this.lastAction++;
                        controller.layoutText(describeLevel(this.lastAction), 0, 0, 176, 204);
                    }
                    break;
                }
                if (this.lastAction > 0) {
                    this.lastAction--;
                    controller.layoutText(describeLevel(this.lastAction), 0, 0, 176, 204);
                }
                break;
            case 7:
                handleItemKey(keyCode);
                break;
            case 8:
                // Yes with keyDown set opens state 9, and yes with innRested set opens state 15.
                // No clears both flags. Yes with neither flag set leaves the state at 8.
                if (controller.handleAnswerKey(keyCode)) {
                    if (controller.dialogResult) {
                        if (this.keyDown == 1) {
                            this.keyDown = (byte) 0;
                            dialogStyle = 9;
                            break;
                        } else if (this.innRested == 1) {
                            this.innRested = (byte) 0;
                            dialogStyle = 15;
                            this.scrollX = 0;
                            this.cursor = 16777215;
                            break;
                        }
                    } else {
                        this.keyDown = (byte) 0;
                        this.innRested = (byte) 0;
                        break;
                    }
                }
                break;
            case 9:
                handleShopAction(keyCode);
                break;
            case 11:
                handleSelectAction(keyCode);
                break;
            case 13:
                // Leaves only once cameraY2 is 1 and a key is pending. The bitwise & evaluates
                // both sides.
                if (((this.cameraY2 == 1 ? 1 : 0) & (keyCode != 8888 ? 1 : 0)) != 0) {
                    controller.unloadScreen((byte) 6);
                    controller.setScreen((byte) 1);
                    break;
                }
                break;
            case 14:
                // Returns to the map only while active is true. handleSubMenuKey clears active
                // when it enters this state, so something else must set it again first.
                if (this.active & (keyCode != 8888)) {
                    dialogStyle = 0;
                    break;
                }
                break;
            case 16:
                handleMenuKey(keyCode);
                break;
            case 17:
                // Both keys pop the return stack one level. Only -21 also sets loaded, releases
                // images and switches to screen 1.
                switch (keyCode) {
                    case -22:
                        dialogStyle = backState;
                        backState = backState2;
                        backState2 = auxState;
                        break;
                    case -21:
                        dialogStyle = backState;
                        backState = backState2;
                        backState2 = auxState;
                        loaded = true;
                        releaseImages();
                        controller.unloadScreen((byte) 6);
                        controller.setScreen((byte) 1);
                        break;
                    default:
                        break;
                }
                keyCode = 8888;
                inputLocked = false;
                break;
            default:
                break;
        }
        if (!inputLocked) {
            keyCode = 8888;
        }
    }

    /**
     * Unit choice for an item: up/down put unit 0 or 1 in scrollX, and confirm applies the item
     * held in cursor to that unit.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case -22:
            case 8:
            case 53:
                applyStatBonus(this.scrollX, this.cursor);
                showStatusMessage(this.cursor);
                break;
            case -21:
                dialogStyle = 7;
                break;
            case 1:
            case 50:
                this.scrollX = 0;
                break;
            case 6:
            case 56:
                this.scrollX = 1;
                break;
            default:
                break;
        }
        keyCode = 8888;
        inputLocked = false;
    }

    /**
     * Phase 1 picks a command, 2 a spell and 4 a target. Other phases ignore keys here but still
     * unlock input.
     */
    private void handleActionKey(int key) {
        inputLocked = false;
        if (this.actionPhase == 1) {
            // 选择战斗指令
            if (key != 2 && key != 52) {
                if (key != 5 && key != 54) {
                    if (key == -22 || key == 53 || key == 8) {
                        // actionIndex 0 attacks directly, 1 opens spells at index 0, 2 opens
                        // items, and 3 tries to escape.
                        if (this.actionIndex == 0) {
                            this.actionPhase = 4;
                            this.attackSide = findEmptySlot(this.menuBase - 1);
                            this.animFrame2 = 0;
                            this.animTicks = 0;
                            return;
                        }
                        if (this.actionIndex == 1) {
                            this.actionType = 0;
                            this.actionPhase = 2;
                            return;
                        }
                        if (this.actionIndex == 2) {
                            // handleItemKey checks both markers for -1 to decide whether using an
                            // item ends this actor's turn.
                            this.damage = -1;
                            this.fadeTime = -1;
                            dialogStyle = 7;
                            backState = 4;
                            this.selectedIndex = 0;
                            this.menuCursor = 0;
                            return;
                        }
                        if (this.actionIndex == 3) {
                            if (this.canEscape) {
                                // Escape fails whenever randomBelow(100) returns more than 50.
                                // When canEscape is false it always fails.
                                if (controller.randomBelow(100) > 50) {
                                    controller.showText("逃跑失败", dialogStyle);
                                    this.actionPhase = 6;
                                    this.frameDelay = 0;
                                    return;
                                }
                                setFromMenu(false);
                                backState = 0;
                                return;
                            }
                            controller.showText("逃跑失败", dialogStyle);
                            this.actionPhase = 6;
                            this.frameDelay = 0;
                            return;
                        }
                    }
                } else if (this.actionIndex < 3) {
                    this.actionIndex++;
                    return;
                }
            } else if (this.actionIndex > 0) {
                this.actionIndex--;
                return;
            }
        } else if (this.actionPhase == 2) {
            // 选择魔法
            int countLevels = countLevels(this.actorIndex);
            if (key != 1 && key != 50) {
                if (key != 6 && key != 56) {
                    if (key != 8 && key != 53 && key != -22) {
                        // Cancel sets both actionType and attackPower to -1 and returns to command
                        // choice.
                        if (key == -21) {
                            this.actionType = -1;
                            this.attackPower = this.actionType;
                            this.actionPhase = 1;
                            return;
                        }
                    } else if (countLevels > 0) {
                        // Actor 0 pays from attackCosts and actor 1 from costLimits. With too
                        // little MP the spell is refused and the phase stays 2; for example, actor
                        // 1 needs 100 MP for index 5.
                        if (this.mp[this.actorIndex] < (this.actorIndex == 0 ? attackCosts[this.actionType] : costLimits[this.actionType])) {
                            controller.showText("魔法值不足", (byte) 4);
                            return;
                        }
                        this.attackPower = this.actionType;
                        // Spells 5 and 6 of actor 1 skip target choice and go straight to phase 5.
                        if (((this.actorIndex == 1 ? 1 : 0) & ((this.actionType != 5 && this.actionType != 6) ? 0 : 1)) != 0) {
                            this.actionPhase = 5;
                            this.frameDelay = 0;
                        } else {
                            this.actionPhase = 4;
                        }
                        this.mp[this.actorIndex] -= this.actorIndex == 0 ? attackCosts[this.actionType] : costLimits[this.actionType];
                        if (this.mp[this.actorIndex] < 0) {
                            this.mp[this.actorIndex] = 0;
                        }
                        this.attackSide = findEmptySlot(this.menuBase - 1);
                        return;
                    }
                } else if (countLevels > 0 && this.actionType < countLevels - 1) {
                    this.actionType++;
                    return;
                }
            } else if (countLevels > 0 && this.actionType > 0) {
                this.actionType--;
                return;
            }
        } else if (this.actionPhase == 4) {
            // 选择目标：跳过状态为 3 的对象
            int offset = this.attackSide - this.menuBase;
            if (key != 1 && key != 50) {
                if (key != 6 && key != 56) {
                    if (key == 53 || key == 8) {
                        this.actionPhase = 5;
                        this.frameDelay = 0;
                    }
                } else if (this.actionMode == 2) {
                    if (offset == 0 && this.actorStates[1] != 3) {
                        this.attackSide = 1 + this.menuBase;
                        return;
                    }
                } else if (this.actionMode == 3) {
                    if (offset == 1) {
                        if (this.actorStates[2] != 3) {
                            this.attackSide = 2 + this.menuBase;
                            return;
                        }
                    } else if (offset == 0) {
                        // In three-slot mode, down from the first slot jumps to slot 2 when slot 1
                        // has state 3.
                        if (this.actorStates[1] != 3) {
                            this.attackSide = 1 + this.menuBase;
                            return;
                        }
                        if (this.actorStates[2] != 3) {
                            this.attackSide = 2 + this.menuBase;
                            return;
                        }
                    }
                }
            } else if (this.actionMode == 2) {
                if (offset == 1 && this.actorStates[0] != 3) {
                    this.attackSide = 0 + this.menuBase;
                    return;
                }
            } else if (this.actionMode == 3) {
                if (offset == 1) {
                    if (this.actorStates[0] != 3) {
                        this.attackSide = 0 + this.menuBase;
                        return;
                    }
                } else if (offset == 2) {
                    if (this.actorStates[1] != 3) {
                        this.attackSide = 1 + this.menuBase;
                        return;
                    }
                    if (this.actorStates[0] != 3) {
                        this.attackSide = 0 + this.menuBase;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Codes 1, 2, 5, 6 and 8 are the MIDP game actions up, left, right, down and fire. Codes 50,
     * 52, 54, 56 and 53 are the digit keys 2, 4, 6, 8 and 5, so either form works throughout.
     */
    private void handleMainKey(int key) {
        switch (key) {
            case -21:
                dialogStyle = 5;
                this.lastTick = 0;
                keyCode = 8888;
                inputLocked = false;
                break;
            default:
                break;
        }
        // While active, every call zeroes boardWidth and boardHeight. Facing is 0 up, 1 right, 2
        // down, 3 left.
        if (this.active) {
            this.boardWidth = 0;
            this.boardHeight = 0;
            switch (key) {
                case 1:
                case 50:
                    this.facing = (byte) 0;
                    // Direction keys leave inputLocked untouched, so a locked key keeps moving the
                    // player on later ticks. Fire unlocks, so checkEvents runs once per press.
                    updateMovement();
                    return;
                case 2:
                case 52:
                    this.facing = (byte) 3;
                    updateMovement();
                    return;
                case 5:
                case 54:
                    this.facing = (byte) 1;
                    updateMovement();
                    return;
                case 6:
                case 56:
                    this.facing = (byte) 2;
                    updateMovement();
                    return;
                case 8:
                case 53:
                    checkEvents();
                    inputLocked = false;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Menu entries 0 to 3 are held in lastTick, clamped at both ends.
     */
    private void handleSubMenuKey(int key) {
        switch (key) {
            case -22:
            case 8:
            case 53:
                switch (this.lastTick) {
                    case 0:
                        // Entry 0 performs the same exit as -21 in state 17: loaded is set, images
                        // are released and screen 1 is shown.
                        loaded = true;
                        dialogStyle = 0;
                        releaseImages();
                        controller.unloadScreen((byte) 6);
                        controller.setScreen((byte) 1);
                        break;
                    case 1:
                        dialogStyle = 6;
                        this.lastAction = (byte) 0;
                        controller.layoutText(describeLevel(this.lastAction), 0, 0, 176, 204);
                        break;
                    case 2:
                        dialogStyle = 7;
                        backState = 5;
                        this.selectedIndex = 0;
                        this.menuCursor = 0;
                        break;
                    case 3:
                        // Clears active, so state 14 ignores keys until active is set again.
                        this.active = false;
                        this.cameraX2 = 0;
                        dialogStyle = 14;
                        break;
                    default:
                        break;
                }
                break;
            case -21:
                dialogStyle = 0;
                break;
            case 1:
            case 50:
                this.lastTick = this.lastTick > 0 ? this.lastTick - 1 : 0;
                break;
            case 6:
            case 56:
                this.lastTick = this.lastTick < 3 ? this.lastTick + 1 : 3;
                break;
            default:
                break;
        }
        inputLocked = false;
        keyCode = 8888;
    }

    /**
     * selectedIndex is the highlighted row, and menuCursor is the first visible row.
     */
    private void handleItemKey(int key) {
        switch (key) {
            case -22:
            case 8:
            case 53:
                if (countActiveCounters() > 0) {
                    int findActiveIndex = findActiveIndex(this.selectedIndex);
                    // A result of 9 or more is treated as no item, and nothing is used.
                    if (findActiveIndex < 9) {
                        int countActiveCounters = countActiveCounters();
                        // This count is taken before the item is applied. An empty list sets both
                        // indices to -1, and a selection at the end steps back one row.
                        if (countActiveCounters == 0) {
                            this.selectedIndex = -1;
                            this.menuCursor = -1;
                        } else if (this.selectedIndex == countActiveCounters) {
                            this.selectedIndex--;
                        }
                        if (backState == 4) {
                            // 战斗中使用物品
                            applyStatBonus(this.actorIndex, findActiveIndex);
                            dialogStyle = 4;
                            this.frameDelay = 0;
                            // When both markers are -1, the actor's cooldown is zeroed, the turn
                            // passes to findReadySlot and the phase restarts at 0. Otherwise phase
                            // 3 resumes.
                            if (((this.damage == -1 ? 1 : 0) & (this.fadeTime == -1 ? 1 : 0)) != 0) {
                                this.actorCooldowns[this.actorIndex] = 0;
                                this.actorIndex = findReadySlot(this.actorIndex);
                                this.actionPhase = 0;
                                break;
                            }
                            this.actionPhase = 3;
                            break;
                        } else if (this.difficulty == 1) {
                            applyStatBonus(0, findActiveIndex);
                            int countActiveCounters2 = countActiveCounters();
                            if (this.selectedIndex >= countActiveCounters2) {
                                this.selectedIndex = countActiveCounters2 - 1;
                                if (this.selectedIndex < this.menuCursor) {
                                    this.menuCursor = this.selectedIndex;
                                }
                            }
                            showStatusMessage(findActiveIndex);
                            break;
                        } else {
                            dialogStyle = 16;
                            this.scrollX = 0;
                            this.cursor = findActiveIndex;
                            break;
                        }
                    }
                }
                break;
            case -21:
                // Cancel returns to backState (4 in battle, 5 from the menu), or to the map if the
                // state is already backState.
                if (dialogStyle == backState) {
                    dialogStyle = 0;
                } else {
                    dialogStyle = backState;
                }
                break;
            case 1:
            case 50:
                if (countActiveCounters() > 0 && this.selectedIndex > 0) {
                    this.selectedIndex--;
                    if (this.selectedIndex < this.menuCursor) {
                        this.menuCursor--;
                    }
                }
                break;
            case 6:
            case 56:
                // Counts the rows that fit in the 204-pixel box, minus 5 lines. With lineHeight 12
                // that is 17 - 5 = 12 rows. The window scrolls one row once the selection passes
                // its bottom.
                int height = 204 / controller.lineHeight;
                int visibleRows = (height - 3) - 2;
                int countActiveCounters3 = countActiveCounters();
                if (countActiveCounters3 > 0 && this.selectedIndex < countActiveCounters3 - 1) {
                    this.selectedIndex++;
                    if ((this.selectedIndex - this.menuCursor) + 1 > visibleRows) {
                        this.menuCursor++;
                    }
                }
                break;
            default:
                break;
        }
        inputLocked = false;
        keyCode = 8888;
    }

}
