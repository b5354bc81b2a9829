import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// GameLogic：游戏的业务逻辑 —— 地图与物品加载、位图资源释放与重载、
// 游戏内按键状态机(handleMainKey/handleMenuKey/handleActionKey…)。
/** Core gameplay controller. */
/**
 *****************************************************************************************
 * 游戏逻辑类，处理地图数据与角色绘制
 *****************************************************************************************
 */
public final class GameLogic
{
    /** 场景参照 */
    public static GameScreen canvas;
    /**
     * keyCode starts at 8888, and handleShopAction writes the same value back after every shop key
     * it handles.
     */
    public static int keyCode = 8888;
    /**
     * When true, processState keeps keyCode for the next tick instead of clearing it.
     */
    public static boolean inputLocked = false;
    public static boolean loaded    = false;
    /** 切换地图进行中 */
    public static boolean debugMode = false;
    /** 当前地图编号 */
    public static byte currentKind;
    /** 提示信息的显示方式 */
    public static byte dialogStyle;
    /**
     * Together with backState2 and auxState this forms a return stack, which state 17 pops one
     * level at a time.
     */
    public static byte backState;
    public static byte backState2;
    public static byte auxState;

    /** 地图宽(格) */
    public int mapWidth;
    /** 地图高(格) */
    public int mapHeight;
    public int pixelWidth;
    public int pixelHeight;
    // 游戏地图数据
    public byte[][] mapTiles;                      // 地图块数据，-128表示已移除
    public byte[][] mapMeta;                       // 地图图块描述，-128表示已移除
    /**
     * Indexed [y][x] like the map layers. true marks a cell covered by a registered tile's
     * footprint.
     */
    public boolean[][] blockedTiles;               // 格子占用标记
    public int cameraX;
    public int cameraY;
    /** 动作键按下 */
    public boolean active;
    public int scrollX;
    public int cursor;

    // Per-tile tables, indexed by tile type
    public static final int[] tileImageIndex = {1, 1, 1, 1, 1, 1, 1, 0, 0, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 6, 6, 6, 6, 7,
            7, 7, 21, 8, 8, 9, 10, 10, 10, 10, 11, 12, 13, 14, 14, 15, 15, 16, 17, 18, 20, 21, 21, 22, 7, 21, 23, 24,
            25, 26, 26, 26, 26, 26, 26, 27, 28, 25, 29, 30, 31, 31, 32, 33, 33, 33, 33, 33, 33, 33, 34, 34, 35, 36, 37,
            4};
    /**
     * These tables are looked up by the same tile type as tileImageIndex. A new tile type
     * therefore needs an entry in each table it is read from.
     */
    public static final int[] tileFrameIndex = {0, 1, 2, 0, 1, 0, 0, 0, 0, 0, 0, 1, 2, 3, 0, 1, 2, 3, 0, 2, 2, 2, 0, 0, 3, 0, 3, 0,
            3, 0, 0, 0, 0, 0, 0, 3, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 3, 1, 0, 0, 1, 2,
            0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 1, 0, 1, 2, 0, 1, 0, 0, 0, 2};
    public static final int[] tileTransform = {0, 0, 0, 1, 1, 2, 3, 0, 2, 0, 0, 0, 0, 0, 2, 2, 2, 2, 0, 0, 1, 2, 0, 0, 0, 3, 3, 0,
            0, 3, 3, 0, 1, 0, 0, 0, 3, 3, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 3, 0, 3, 4, 0, 0, 0, 0, 0, 3, 3, 1, 1, 0,
            0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 2, 2, 2, 1, 1, 0, 0, 0, 0};
    public static final int[] tileWidthUnits = {1, 1, 1, 1, 2, 3, 3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 3, 2, 3, 2, 3,
            1, 3, 1, 1, 1, 2, 3, 2, 3, 2, 2, 2, 1, 3, 3, 3, 3, 2, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 1, 3, 1, 1, 2, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static final int[] tileHeightUnits = {1, 1, 1, 1, 1, 1, 1, 2, 1, 3, 2, 2, 2, 2, 1, 1, 1, 1, 3, 1, 1, 1, 1, 3, 3, 1, 1, 3,
            3, 2, 1, 1, 1, 3, 3, 3, 2, 2, 3, 2, 1, 1, 2, 1, 2, 2, 3, 1, 3, 3, 1, 5, 2, 1, 1, 1, 1, 1, 3, 1, 1, 2, 2, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    private int frameCounter;
    /**
     * Per sprite: depth used for ordering (slotTimers), enemy index or -1 for the player
     * (slotValues), and draw id (slotIds, where 9 is the player).
     */
    private int[] slotTimers;
    private int[] slotValues;
    private int[] slotIds;
    private byte difficulty; // number of party members
    private byte lastAction;
    // 等级表，索引表示类别
    public byte[] unitLevels;
    public int[] experience2;
    public int[] experienceNeeded;
    // 主角们的当前HP / MP
    public int[] hp;
    public int[] attack;
    public int[] mp;
    public int[] levels;
    public int gold;
    /** 主角朝向:0上 1右 2下 3左 */
    public byte facing;
    /** 主角x位置 */
    public int playerX;
    /** 主角y位置 */
    public int playerY;
    public int boardWidth;
    public int boardHeight;
    public int animFrame3;
    public int cellCount;
    public boolean dropped;
    /**
     * One name per saved unit, indexed like unitLevels.
     */
    public static final String[] characterNames = {
        "艾克斯", "艾米"
    };
    /**
     * Player frame tables, 12 entries each, three frames for each of four facings and indexed by
     * drawPlayer's frame: dayOffsets is source X, daysPerMonth source Y, dayCounts width and
     * dayLengths height.
     */
    public static final int[] dayOffsets = {0, 22, 44, 5, 24, 42, 2, 22, 44, 2, 23, 43};
    public static final int[] daysPerMonth = {0, 0, 0, 30, 29, 28, 59, 58, 59, 88, 87, 88};
    public static final int[] dayCounts = {22, 22, 22, 19, 19, 18, 19, 22, 20, 21, 20, 20};
    public static final int[] dayLengths = {28, 28, 28, 27, 28, 29, 27, 28, 26, 27, 28, 27};
    public int dayTime;
    public int[] actionCounters;
    public int selectedIndex;
    public int menuCursor;
    public int itemCount;
    public int shopScroll;
    public static final byte[] counterIndices = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Parallel to the 7 shop entries, so index i is the price of itemNames[i].
     */
    public static final int[] itemPrices = { 30, 70, 40, 90, 50, 100, 60 };

    //// Map Entities ////
    public int enemyCount;
    /** 场景元所在地图 */
    public byte[] enemyKinds;
    public int[] enemyX2;
    public int[] enemyY2;
    /** 场景元种类 */
    public int[] enemyTypes;
    public byte[] enemyModes;
    public int[] enemyMinX;
    public int[] enemyMaxX;
    public int[] enemyWait;
    /** 是否有效地图元素 */
    public boolean[] enemyAlive;
    /**
     * Frame tables for unit type 6 on archerImage; festivalDays serves as source X.
     */
    public static final int[] festivalDays = {1, 20, 42, 6, 22, 37, 0, 19, 40, 5, 22, 38};
    public static final int[] iconOffsetY = {0, 0, 0, 32, 31, 31, 63, 62, 62, 94, 93, 94};
    public static final int[] iconWidth = {17, 20, 17, 15, 15, 16, 19, 21, 19, 17, 15, 16};
    public static final int[] iconHeight = {30, 30, 30, 29, 30, 30, 29, 30, 30, 29, 30, 29};
    /**
     * Frame tables for unit type 7 on c2Image, indexed like the player tables.
     */
    public static final int[] effectOffsetX = {1, 19, 40, 7, 21, 35, 1, 19, 39, 7, 22, 35};
    public static final int[] effectOffsetY = {2, 1, 2, 31, 30, 30, 60, 59, 60, 89, 88, 89};
    public static final int[] effectWidth = {16, 19, 16, 14, 14, 14, 17, 19, 17, 13, 12, 14};
    public static final int[] effectHeight = {26, 27, 26, 26, 27, 27, 26, 27, 26, 26, 27, 26};
    /**
     * Frame tables for unit type 0 on imgPanel.
     */
    public static final int[] barOffsetX = {0, 22, 48, 6, 26, 44, 1, 23, 47, 7, 26, 44};
    /**
     * The three bar tables are read by the same index, 12 entries each.
     */
    public static final int[] barOffsetY = {
        1, 0, 1, 30, 29, 30, 59, 58, 59, 88, 87, 88
    };
    public static final int[] barWidth = {21, 24, 21, 18, 17, 19, 22, 24, 22, 17, 17, 18};
    public static final int[] barHeight = {27, 28, 27, 27, 28, 27, 27, 28, 27, 27, 28, 27};
    /**
     * Two frames for unit types 2 and 3 on imgFrame.
     */
    public static final int[] markerOffsetX = {27, 43};
    public static final int[] markerOffsetY = {32, 32};
    public static final int[] markerWidth = {14, 14};
    public static final int[] markerHeight = {28, 28};
    /**
     * Three frames for unit type 8 on imgFrame.
     */
    public static final int[] flagOffsetX = {0, 21, 41};
    public static final int[] flagOffsetY = {0, 0, 0};
    public static final int[] flagWidth = {19, 19, 21};
    public static final int[] flagHeight = {29, 29, 29};
    // 登记的图块清单
    private int entryCount;                        // 已登记的数量
    private byte[] entryKinds;                     // 图块种类清单
    private int[] entryRows;                       // 横坐标清单
    private int[] entryCols;                       // 纵坐标清单
    private int[] entryValues;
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
    /**
     * Indexed by enemyAiType. Column 2 is the damage that type deals to a party member.
     */
    public static final int[][] levelParams = {{50, 0, 10}, {100, 20, 40}, {280, 0, 100}, {1000, 7000, 300}, {1500, 8000, 400}};
    //// Battle State ////
    private int activeIndex;
    private boolean canEscape;
    // 主菜单选项：0=攻击 1=技能 2=道具 3=逃跑
    private int actionIndex;
    // 二级菜单选项；敌人回合时为敌人的行动（-1 普通攻击）
    private int actionType;
    private int attackPower;
    // 特效的屏幕坐标
    private int defense;
    private int experience;
    // 特效动画帧
    private int animFrame;
    private boolean hasDialog;
    private int animFrame2;
    private int animTicks;
    private int frameDelay;	// 帧计数
    /** 战斗界面状态 */
    private int actionPhase;
    // 当前行动者：小于 partyCount 为主角，否则为敌人
    private int actorIndex;
    private int animLength;
    // 被攻击的目标
    private int attackSide;
    /**
     * Set by applyStatBonus to the HP actually restored, with fadeTime holding the MP.
     */
    private int damage;
    private int fadeTime;
    /** 我方参战人数 */
    private int partyCount;
    private int[] partsX;
    private int[] partsY;
    public int[] actorCooldowns;
    public int[] enemyCounts;
    public int[] enemyValues;
    public int[] menuHeights;
    public int[] damageValues;
    private int actionMode;
    // Per extra-slot arrays, filled by initSlots
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyHp;
    private int[] slotBonus;
    private int[] enemyAiType;	// 角色外观类型
    private int[] slotRange;
    private int[] actorStates;	// 角色显示状态
    private int[] enemyAlive2;
    private int[] extraCounters;
    private int[] extraPetrifyTimers;
    private int[] enemyDamageAmounts;
    // 伤害
    private int[] damageValues2;
    /**
     * Both step tables are ascending, so the count from countLevels equals the number of steps
     * reached.
     */
    public static final int[] hpSteps = {2, 5, 5, 5};
    /**
     * MP cost per spell index for actor 0; costLimits below holds the same for actor 1. Both are
     * indexed by actionType, so countLevels must not exceed their lengths (4 and 7).
     */
    public static final int[] attackCosts = {25, 40, 50, 50};
    public static final boolean[] skillUnlocked = {false, false, false, false};
    public static final int[] costSteps = {2, 3, 5, 5, 5, 7, 10};
    public static final int[] costLimits = {25, 30, 40, 50, 50, 100, 150};
    public static final boolean[] weaponSpecial = {false, false, false, false, false, true, true};

    // Rendering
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
    /**
     * Slots are indexed by tileImageIndex values and reach 37, so the array needs at least 38
     * entries.
     */
    public static Image[] imgCache;
    // 游戏图标数据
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
    public static Image backgroundImage;

    // class constructor
    public GameLogic(GameScreen controller)
    {
        // canvas is static, so each new GameLogic replaces the controller seen by every
        // instance. loadImage goes through this field, so it needs a GameLogic to have been
        // constructed first.
        canvas = controller;
        frameCounter = 0;
        // Capacities are fixed here: 30 particles, 10 effects, 2 bullets, 3 traps and 3 platforms.
        // Nothing in this code grows them.
        slotTimers = new int[30];
        slotValues = new int[30];
        slotIds = new int[30];
        entryKinds = new byte[10];
        entryRows = new int[10];
        entryCols = new int[10];
        entryValues = new int[10];
        partsX = new int[2];
        partsY = new int[2];
        actorCooldowns = new int[2];
        enemyCounts = new int[2];
        enemyValues = new int[2];
        menuHeights = new int[2];
        damageValues = new int[2];
        enemyX = new int[3];
        enemyY = new int[3];
        enemyHp = new int[3];
        slotBonus = new int[3];
        enemyAiType = new int[3];
        slotRange = new int[3];
        actorStates = new int[3];
        enemyAlive2 = new int[3];
        extraCounters = new int[3];
        extraPetrifyTimers = new int[3];
        enemyDamageAmounts = new int[3];
        damageValues2 = new int[3];
        // actionCounters has 7 slots, matching the seven entries of counterIndices and itemPrices.
        actionCounters = new int[7];
        // The tileImageIndex values run from 0 to 37, which fits these 38 slots.
        imgCache = new Image[38];
        unitLevels = new byte[2];
        experience2 = new int[2];
        experienceNeeded = new int[2];
        hp = new int[2];
        attack = new int[2];
        mp = new int[2];
        levels = new int[2];
        actorCooldowns = new int[2];
        // reset() is called only after every array above has been allocated.
        reset();
    }

    // helper functions (reuses from controller)
    public final Image loadImage(String fileName)
    {
        return canvas.loadImage(fileName);
    }

    public final Image getSpriteSheet()
    {
        return GameScreen.blankImage;
    }

    /**
     * Only the tile types listed return true; every other value, including negative ones, returns
     * false. The character comment beside each case is just that number shown as a char.
     */
    public final boolean isPassable(int tile)
    {
        boolean flag = false;

        switch(tile)
        {
            case    0: // '\0'
            case    7: // '\007'
            case   18: // '\022'
            case   21: // '\025'
            case   23: // '\027'
            case   24: // '\030'
            case   25: // '\031'
            case   26: // '\032'
            case   27: // '\033'
            case   28: // '\034'
            case   29: // '\035'
            case   32: // ' '
            case   33: // '!'
            case   34: // '"'
            case   35: // '#'
            case   36: // '$'
            case   37: // '%'
            case   38: // '&'
            case   39: // '\''
            case   40: // '('
            case   42: // '*'
            case   44: // ','
            case   45: // '-'
            case   46: // '.'
            case   47: // '/'
            case   51: // '3'
            case   53: // '5'
            case   55: // '7'
            case   56: // '8'
            case   57: // '9'
            case   58: // ':'
            case   59: // ';'
            case   60: // '<'
            case   61: // '='
            case   62: // '>'
            case   63: // '?'
            case   64: // '@'
            case   65: // 'A'
            case   67: // 'C'
            case   69: // 'E'
            case   70: // 'F'
            case   71: // 'G'
            case   72: // 'H'
            case   73: // 'I'
            case   74: // 'J'
            case   75: // 'K'
            case   77: // 'M'
            case   78: // 'N'
            case   83: // 'S'
                flag = true;
                break;

            default:
                flag = false;
                break;
        }
        return flag;
    }

    // Moves the enemies of the current room along their patrol range;
    // type 8 stops at the middle of its range for a while before turning.
    private void updateEnemies()
    {
        for(int index = 0; index < enemyCount; index++)
        {
            // The non-short-circuit & evaluates all three tests, so enemyAlive, enemyKinds and
            // enemyMaxX must each hold at least enemyCount entries. An enemyMaxX of -1 keeps
            // an enemy fixed in place, and enemies outside currentKind do not move.
            if(enemyAlive[index] & enemyKinds[index] == currentKind & enemyMaxX[index] != -1)
            {
                int x = enemyX2[index];
                int y = enemyY2[index];
                // minPos and maxPos bound x while the direction is 3 or 1, and y while it is 0 or
                // 2. A patrol therefore runs along one axis only, and each step is 2 pixels.
                int minPos = enemyMinX[index];
                int maxPos = enemyMaxX[index];
                if(enemyTypes[index] == 8)
                {
                    if(enemyModes[index] == 3)
                    {
                        int next = x - 2;
                        if(!collidesWithPlayer(next, y))
                        {
                            // The frame counter wraps at 48.
                            enemyWait[index] = (enemyWait[index] + 1) % 48;
                            if(next < minPos)
                            {
                                enemyModes[index] = 1;
                            } else
                            if((x >= (minPos + maxPos) / 2) & (next < (minPos + maxPos) / 2))
                            {
                                enemyX2[index] = next;
                                enemyModes[index] = 2;
                                enemyWait[index] = 0;
                            } else
                            {
                                enemyX2[index] = next;
                            }
                        }
                    } else
                    if(enemyModes[index] == 1)
                    {
                        int next = x + 2;
                        if(!collidesWithPlayer(next, y))
                        {
                            enemyWait[index] = (enemyWait[index] + 1) % 48;
                            if(next > maxPos)
                            {
                                enemyModes[index] = 3;
                            } else
                            if((x <= (minPos + maxPos) / 2) & (next > (minPos + maxPos) / 2))
                            {
                                enemyX2[index] = next;
                                enemyModes[index] = 2;
                                enemyWait[index] = 0;
                            } else
                            {
                                enemyX2[index] = next;
                            }
                        }
                    } else
                    if(enemyModes[index] == 2)
                    {
                        enemyWait[index] = (enemyWait[index] + 1) % 48;
                        if(enemyWait[index] == 20)
                        {
                            // The comparisons are strict, but the crossing tests always leave x
                            // strictly on one side of the midpoint, so one branch always applies
                            // after a crossing. With midpoint 150, a pause entered at 149 resumes
                            // leftward and one entered at 151 resumes rightward.
                            if(enemyX2[index] > (minPos + maxPos) / 2)
                            {
                                enemyModes[index] = 1;
                            } else
                            if(enemyX2[index] < (minPos + maxPos) / 2)
                            {
                                enemyModes[index] = 3;
                            }
                        }
                    }
                } else
                if(enemyModes[index] == 3)
                {
                    // Other types test the range before the player, so they turn at an end even
                    // when the player is in the way. They stand still only while the next step
                    // would touch the player.
                    int next;
                    if((next = enemyX2[index] - 2) < minPos)
                    {
                        enemyModes[index] = 1;
                    } else
                    if(!collidesWithPlayer(next, y))
                    {
                        enemyWait[index] = (enemyWait[index] + 1) % 48;
                        enemyX2[index] = next;
                    }
                } else
                if(enemyModes[index] == 1)
                {
                    int next;
                    if((next = enemyX2[index] + 2) > maxPos)
                    {
                        enemyModes[index] = 3;
                    } else
                    if(!collidesWithPlayer(next, y))
                    {
                        enemyWait[index] = (enemyWait[index] + 1) % 48;
                        enemyX2[index] = next;
                    }
                } else
                if(enemyModes[index] == 0)
                {
                    int next;
                    // Direction 0 decreases y and turns to 2 when the next step would go below
                    // minPos. Direction 2 increases y and turns back to 0 past maxPos.
                    if((next = enemyY2[index] - 2) < minPos)
                    {
                        enemyModes[index] = 2;
                    } else
                    if(!collidesWithPlayer(x, next))
                    {
                        enemyWait[index] = (enemyWait[index] + 1) % 48;
                        enemyY2[index] = next;
                    }
                } else
                if(enemyModes[index] == 2)
                {
                    int next;
                    if((next = enemyY2[index] + 2) > maxPos)
                    {
                        enemyModes[index] = 0;
                    } else
                    if(!collidesWithPlayer(x, next))
                    {
                        enemyWait[index] = (enemyWait[index] + 1) % 48;
                        enemyY2[index] = next;
                    }
                }
            }
        }
    }

    /**
     * Returns true when an enemy placed at (x, y) would overlap the player.
     */
    private boolean collidesWithPlayer(int x, int y)
    {
        // The enemy is tested at the position it would move to, not where it stands. Both boxes
        // start one pixel up and left of their positions. The player box is 24 by 16 and the enemy
        // box is 20 by 16.
        if(canvas.collides(playerX - 1, playerY - 1, 24, 16, x - 1, y - 1, 20, 16))
        {
            return true;
        } else
        {
            return false;
        }
    }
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
                    this.enemyMinX[i] = canvas.min(this.enemyX2[i], readInt);
                    this.enemyMaxX[i] = canvas.max(this.enemyX2[i], readInt);
                } else {
                    this.enemyMinX[i] = canvas.min(this.enemyY2[i], readInt);
                    this.enemyMaxX[i] = canvas.max(this.enemyY2[i], readInt);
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
        canvas.transitionStep = 0;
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
        canvas.setupTextBox(GameScreen.introText, 0, 0, 176, 204);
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
                if (canvas.handleDialogKey(keyCode)) {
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
                        canvas.scrollTextBox(keyCode);
                        break;
                    }
                    if (this.lastAction < 1) {
                        this.lastAction++;
                        canvas.setupTextBox(describeLevel(this.lastAction), 0, 0, 176, 204);
                    }
                    break;
                }
                if (this.lastAction > 0) {
                    this.lastAction--;
                    canvas.setupTextBox(describeLevel(this.lastAction), 0, 0, 176, 204);
                }
                break;
            case 7:
                handleItemKey(keyCode);
                break;
            case 8:
                // Yes with keyDown set opens state 9, and yes with innRested set opens state 15.
                // No clears both flags. Yes with neither flag set leaves the state at 8.
                if (canvas.handleConfirmKey(keyCode)) {
                    if (canvas.confirmed) {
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
                    canvas.unloadScreen((byte) 6);
                    canvas.setScreen((byte) 1);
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
                        canvas.unloadScreen((byte) 6);
                        canvas.setScreen((byte) 1);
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
                keepSelectionInList();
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
                            this.attackSide = findEmptySlot(this.partyCount - 1);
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
                            // The actor leaves its turn pose, so a failed escape still lets it act later.
                            this.actorCooldowns[this.actorIndex] = 0;
                            if (this.canEscape) {
                                // Escape fails whenever randomInt(100) returns more than 50.
                                // When canEscape is false it always fails.
                                if (canvas.randomInt(100) > 50) {
                                    canvas.showDialog("逃跑失败", dialogStyle);
                                    this.actionPhase = 6;
                                    this.frameDelay = 0;
                                    return;
                                }
                                setFromMenu(false);
                                backState = 0;
                                return;
                            }
                            canvas.showDialog("逃跑失败", dialogStyle);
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
                            canvas.showDialog("魔法值不足", (byte) 4);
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
                        this.attackSide = findEmptySlot(this.partyCount - 1);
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
            int offset = this.attackSide - this.partyCount;
            if (key != 1 && key != 50) {
                if (key != 6 && key != 56) {
                    if (key == 53 || key == 8) {
                        this.actionPhase = 5;
                        this.frameDelay = 0;
                    }
                } else if (this.actionMode == 2) {
                    if (offset == 0 && this.actorStates[1] != 3) {
                        this.attackSide = 1 + this.partyCount;
                        return;
                    }
                } else if (this.actionMode == 3) {
                    if (offset == 1) {
                        if (this.actorStates[2] != 3) {
                            this.attackSide = 2 + this.partyCount;
                            return;
                        }
                    } else if (offset == 0) {
                        // In three-slot mode, down from the first slot jumps to slot 2 when slot 1
                        // has state 3.
                        if (this.actorStates[1] != 3) {
                            this.attackSide = 1 + this.partyCount;
                            return;
                        }
                        if (this.actorStates[2] != 3) {
                            this.attackSide = 2 + this.partyCount;
                            return;
                        }
                    }
                }
            } else if (this.actionMode == 2) {
                if (offset == 1 && this.actorStates[0] != 3) {
                    this.attackSide = 0 + this.partyCount;
                    return;
                }
            } else if (this.actionMode == 3) {
                if (offset == 1) {
                    if (this.actorStates[0] != 3) {
                        this.attackSide = 0 + this.partyCount;
                        return;
                    }
                } else if (offset == 2) {
                    if (this.actorStates[1] != 3) {
                        this.attackSide = 1 + this.partyCount;
                        return;
                    }
                    if (this.actorStates[0] != 3) {
                        this.attackSide = 0 + this.partyCount;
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
                    // player on later ticks. Fire unlocks, so interact runs once per press.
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
                    interact();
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
                        canvas.unloadScreen((byte) 6);
                        canvas.setScreen((byte) 1);
                        break;
                    case 1:
                        dialogStyle = 6;
                        this.lastAction = (byte) 0;
                        canvas.setupTextBox(describeLevel(this.lastAction), 0, 0, 176, 204);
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
                            keepSelectionInList();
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
                int height = 204 / canvas.lineHeight;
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

    // After an item is used up, a selection past the end of the item list moves to its last row
    // (-1 when the list is empty), and the list window follows it.
    private void keepSelectionInList() {
        int countActiveCounters2 = countActiveCounters();
        if (this.selectedIndex >= countActiveCounters2) {
            this.selectedIndex = countActiveCounters2 - 1;
            if (this.selectedIndex < this.menuCursor) {
                this.menuCursor = this.selectedIndex;
            }
        }
    }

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
        // This is saved before showDialog so that updateReturn can unwind one level further: it
        // restores dialogStyle from backState and then backState from backState2.
        backState2 = backState;
        canvas.showDialog(message, (byte) 7);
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
            // counterIndices and itemNames.
            int slot = itemCount;
            int price = itemPrices[slot];
            // With too little gold nothing is deducted or added; only the message is shown.
            if (gold < price) {
                canvas.showDialog("\u94f6\u4e24\u4e0d\u8db3", (byte) 9);
                break;
            }
            gold -= price;
            incrementCounter(counterIndices[slot]);
            canvas.showDialog(new StringBuffer().append("\u8d2d\u4e70\u4e86")
                    .append(GameScreen.itemNames[slot]).append(" * 1\uff0c\u4ef7\u683c--")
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
            int lines = 204 / canvas.lineHeight;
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
     * -21 goes back to screen 1, fire keys start a new game, and other keys go to scrollTextBox.
     */
    private void handleSelectAction(int action) {
        switch (action) {
        case -21:
            canvas.unloadScreen((byte) 6);
            canvas.setScreen((byte) 1);
            break;
        case -22:
        case 8:
        case 53:
            // debugMode is true only while loading. repaint followed by serviceRepaints, which
            // blocks until paint returns, puts that state on screen before the blocking load
            // starts.
            debugMode = true;
            ((Canvas) canvas).repaint();
            ((Canvas) canvas).serviceRepaints();
            currentKind = 1;
            reset();
            loadItems();
            loadImages();
            loadMap();
            collectSprites();
            debugMode = false;
            dialogStyle = 0;
            canvas.showDialog("\u56fd\u738b\u4f3c\u4e4e\u6709\u4e8b\u627e\u60a8\uff0c\u8bf7\u53bb\u4e00\u8d9f\u738b\u5bab",
                    dialogStyle);
            break;
        default:
            canvas.scrollTextBox(action);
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
            if (checkExit()) return;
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
                if (canvas.collides(nextX, nextY, 22, 14,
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
                canvas.showDialog("\u597d\u8212\u670d\u554a\uff0c\u751f\u547d\u548c\u9b54\u6cd5\u503c\u5168\u90e8\u6062\u590d\u4e86\uff01", dialogStyle);
            }
        }
    }

    /**
     * Once advanceTransition returns true, a fade with fromMenu set, drawn over the map, leads to battle
     * (style 4). Otherwise the saved styles unwind one level.
     */
    private void updateReturn() {
        if (canvas.advanceTransition()) {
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
            ((Canvas) canvas).repaint();
            ((Canvas) canvas).serviceRepaints();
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
        updateEnemies();
        collectSprites();
        if (updateEncounters()) return;
        updateEvents();
    }

    /**
     * Every 51st counted step resets the counter. Only map kinds 2, 3 and 4 start a battle, with
     * randomInt(400) split into four bands of 100 choosing the group; other kinds just reset.
     */
    private boolean updateEncounters() {
        int roll;
        if (cellCount > 50) {
            cellCount = 0;
            if (currentKind == 2) {
                enterBattle(true);
                initParty();
                if ((roll = canvas.randomInt(400)) < 100) {
                    initSlots(0, -1, -1);
                } else if (roll < 200) {
                    initSlots(1, -1, -1);
                } else if (roll < 300) {
                    initSlots(1, 0, -1);
                } else {
                    initSlots(0, 1, -1);
                }
            } else if (currentKind == 3) {
                enterBattle(true);
                initParty();
                if ((roll = canvas.randomInt(400)) < 100) {
                    initSlots(0, 0, 0);
                } else if (roll < 200) {
                    initSlots(1, 1, 1);
                } else if (roll < 300) {
                    initSlots(1, 0, 1);
                } else {
                    initSlots(1, 1, -1);
                }
            } else if (currentKind == 4) {
                enterBattle(true);
                initParty();
                if ((roll = canvas.randomInt(400)) < 100) {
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
                    canvas.showDialog(GameScreen.amyFirstMeetingTalk, dialogStyle);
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
                canvas.showDialog("\u827e\u7c73\u52a0\u5165\u961f\u4f0d", dialogStyle);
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
                    canvas.showDialog(GameScreen.amyPraiseTalk, dialogStyle);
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
                canvas.showDialog(GameScreen.tombEmptyTalk, dialogStyle);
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
                    canvas.showDialog(GameScreen.bonesFoundTalk, dialogStyle);
                }
            } else if (eventStep == 1) {
                eventStep = 2;
                cellCount = 0;
                enterBattle(true);
                initParty();
                initSlots(3, -1, -1);
            } else if (eventStep == 3) {
                eventStep = 4;
                dropped = true;
                playerY = 400;
                changeMap((byte) 4);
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
                        canvas.showDialog(GameScreen.mushroomBossTalk, dialogStyle);
                    }
                } else if (scrollX == 1) {
                    scrollX = 0;
                    keyL = 1;
                    cellCount = 0;
                    enterBattle(true);
                    initParty();
                    initSlots(0, 0, 0);
                }
            } else if (keyL == 1) {
                if (scrollX == 0) {
                    if (((playerY < 496 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        scrollX = 1;
                        canvas.showDialog(GameScreen.skeletonBossTalk, dialogStyle);
                    }
                } else if (scrollX == 1) {
                    scrollX = 0;
                    keyL = 2;
                    cellCount = 0;
                    enterBattle(true);
                    initParty();
                    initSlots(1, 2, 1);
                }
            } else if (keyL == 2) {
                if (scrollX == 0) {
                    if (((playerY < 400 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        scrollX = 1;
                        canvas.showDialog(GameScreen.treantBossTalk, dialogStyle);
                    }
                } else if (scrollX == 1) {
                    scrollX = 0;
                    keyL = 3;
                    cellCount = 0;
                    enterBattle(true);
                    initParty();
                    initSlots(1, 1, 1);
                }
            } else if (keyL == 3) {
                if (scrollX == 0) {
                    if (((playerY < 304 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        scrollX = 1;
                        canvas.showDialog(GameScreen.pirateCaptainTalk, dialogStyle);
                    }
                } else if (scrollX == 1) {
                    scrollX = 0;
                    keyL = 4;
                    cellCount = 0;
                    enterBattle(true);
                    initParty();
                    initSlots(2, 2, 2);
                }
            } else if (keyL == 4) {
                if (scrollX == 0) {
                    if (((playerY < 208 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        scrollX = 1;
                        canvas.showDialog(GameScreen.strategistArrivalTalk, dialogStyle);
                    }
                } else if (scrollX == 1) {
                    scrollX = 2;
                    cellCount = 0;
                    enterBattle(true);
                    initParty();
                    initSlots(2, 3, 2);
                } else if (scrollX == 2) {
                    scrollX = 0;
                    keyL = 5;
                    canvas.showDialog(GameScreen.strategistDefeatTalk, dialogStyle);
                }
            } else if (keyL == 5) {
                if (scrollX == 0) {
                    if (((playerY < 112 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        scrollX = 1;
                        canvas.showDialog(GameScreen.darkKnightTalk, dialogStyle);
                    }
                } else if (scrollX == 1) {
                    scrollX = 2;
                    cellCount = 0;
                    enterBattle(true);
                    initParty();
                    initSlots(2, 4, 2);
                } else if (scrollX == 2) {
                    scrollX = 0;
                    keyL = 6;
                    canvas.showDialog(GameScreen.darkKnightDefeatTalk, dialogStyle);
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
                    changeMap((byte) 0);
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
                paintBattle(graphics);
            else if (backState == 7)
                drawItemList(graphics);
            canvas.paintDialog(graphics);
            break;
        case 6:
            canvas.paintTextBox(graphics);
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
            canvas.drawSoftKeys(graphics, 4, 1);
            break;
        case 2:
            drawMessage(graphics);
            break;
        case 4:
            paintBattle(graphics);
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
                paintBattle(graphics);
            else if (backState == 9)
                drawShop(graphics);
            canvas.paintMessage(graphics);
            break;
        case 11:
            canvas.paintTextBox(graphics);
            canvas.drawSoftKeys(graphics, 0, 1);
            break;
        case 13:
            paintSaveScreen(graphics);
            break;
        case 12:
            if (fromMenu)
                drawMap(graphics);
            else
                paintBattle(graphics);
            canvas.paintTransition(graphics);
            break;
        case 15:
            paintRest(graphics);
            break;
        case 14:
            drawSaving(graphics);
            break;
        case 16:
            paintOptionMenu(graphics);
            break;
        case 17:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 204);
            graphics.setColor(16777215);
            graphics.drawString("\u6e38\u620f\u6682\u505c", 88, 102, 17);
            canvas.drawSoftKeys(graphics, 0, 1);
            break;
        }
    }

    private void paintOptionMenu(Graphics graphics) {
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setFont(canvas.smallFont);
        for (int index = 0; index < 2; index++) {
            // The two rows meet at y 102. With lineHeight 16 the first spans 82–102 and the second
            // 102–122; the red bar is lineHeight + 4 tall and text sits 2 below its top.
            int y = (index == 0) ? 98 - canvas.lineHeight : 102;
            if (index == scrollX) {
                graphics.setColor(16711680);
                graphics.fillRect(0, y, 176, canvas.lineHeight + 4);
            }
            graphics.setColor(16777215);
            graphics.drawString(characterNames[index], 88, y + 2, 17);
        }
        canvas.drawSoftKeys(graphics, 0, 1);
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
        graphics.setFont(canvas.smallFont);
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

    private void drawSaving(Graphics g) {
        drawMap(g);
        int lineH = canvas.smallFont.getHeight() + 2;
        g.setColor(0);
        g.setFont(canvas.smallFont);
        g.setClip(0, 0, 176, 204);
        // the box grows by one line once saving has finished
        int boxH = lineH * 2 + lineH * cameraX2;
        // The subtraction binds before the shift, so this is (204 - boxH) / 2, which centres the
        // box. With lineH 14 the box is 28 tall at y 88 while saving, and 42 tall at y 81 after.
        // This assumes cameraX2 is only 0 or 1.
        int boxY = 204 - boxH >> 1;
        g.fillRect(0, boxY, 176, boxH);
        g.setColor(16777215);
        if (cameraX2 == 0) {
            g.drawString("正在存盘……", 88, boxY + lineH / 2, 17);
            return;
        }
        g.drawString("存盘成功", 88, boxY + lineH / 2, 17);
        g.drawString("按任意键继续", 88, boxY + lineH / 2 + lineH, 17);
    }

    /**
     * Draws only the tiles near the camera on a 176x204 view of 16-pixel tiles. Columns start 4
     * tiles left of the camera and rows 3 tiles above it, clamped at 0.
     */
    private void drawMap(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        int left = cameraX >> 4;
        int startX = left - 4;
        if (startX <= 0) {
            startX = 0;
        }
        int right;
        // Extends right until a tile would begin at or past the screen edge, then steps back one.
        // The range never goes beyond mapWidth - 2.
        for (right = startX + 1; right <= mapWidth - 2; right++) {
            if ((right << 4) - cameraX >= 176) {
                right--;
                break;
            }
        }
        int top = cameraY >> 4;
        int startY = top - 3;
        if (startY <= 0) {
            startY = 0;
        }
        int bottom;
        for (bottom = startY + 1; bottom <= mapHeight - 2; bottom++) {
            if ((bottom << 4) - cameraY >= 204) {
                bottom--;
                break;
            }
        }
        // The layer order matters. Base tiles come first, then the filtered tiles that belong
        // under the actors, then the actors, then the filtered tiles drawn over them.
        drawTileRange(g, startX, right, startY, bottom);
        drawTileRangeFiltered(g, startX, right, startY, bottom, true);
        drawSprites(g);
        drawTileRangeFiltered(g, startX, right, startY, bottom, false);
        canvas.drawSoftKeys(g, 2, 4);
    }

    /**
     * Four tabs in a box six rows tall, with half a row of padding at the top.
     */
    private void drawMenu(Graphics g) {
        int boxX = 58;
        int boxW = 60;
        int itemH = canvas.lineHeight;
        int boxH = itemH * 6;
        int boxY = 204 - boxH >> 1;
        int padY = itemH >> 1;
        g.setClip(0, 0, 176, 204);
        g.setFont(canvas.smallFont);
        g.setColor(141912);
        g.fillRect(boxX, boxY, boxW, boxH);
        for (int i = 0; i < 4; i++) {
            if (i == lastTick) {
                g.setColor(16737792);
                g.fillRect(boxX + 1, boxY + padY + i * itemH, boxW - 2, itemH);
            }
            g.setColor(16763904);
            g.drawString(GameScreen.gameMenuTexts[i], boxX + (boxW >> 1),
                    boxY + padY + i * itemH + 3, 16 | 1);
        }
        canvas.drawFrame(g, boxX, boxY, boxW, boxH);
    }

    /**
     * Lists only the active counters. menuCursor is the first visible position among them, and
     * findActiveIndex maps a position to its actionCounters index. The last three rows are
     * reserved for the wrapped description.
     */
    public final void drawItemList(Graphics g) {
        int padY = canvas.lineHeight >> 1;
        int rowH = canvas.lineHeight;
        int margin = 3;
        int visible = 204 / rowH;
        // With rowH 17, 204 / 17 = 12 rows fit, so 7 list rows are shown.
        int showRows = visible - margin - 2;
        int total = countActiveCounters();
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.setFont(canvas.smallFont);
        g.fillRect(0, 0, 176, 204);
        if (total > 0) {
            for (int i = 0; i < showRows && i + menuCursor < total; i++) {
                int idx = findActiveIndex(i + menuCursor);
                int y = padY + i * rowH;
                if (i + menuCursor == selectedIndex) {
                    g.setColor(16737792);
                    g.fillRect(33, y - 2, 110, rowH + 2);
                }
                g.setColor(16763904);
                g.drawString(GameScreen.itemNames[idx] + "(" + actionCounters[idx] + ")", 88, y, 1 | 16);
            }
            if (total > showRows) {
                int trackTop = padY;
                int trackH = showRows * rowH;
                // Thumb position and size are proportional to the visible window. With total 10,
                // showRows 7, rowH 17 and padY 8, the track is 119 high. At cursor 0 the thumb is
                // at 8 and is 83 high.
                int thumbY = trackTop + trackH * menuCursor / total;
                int thumbH = trackTop + trackH * (menuCursor + showRows) / total - thumbY;
                g.drawRect(169, trackTop - 1, 4, trackH + 1);
                g.fillRect(169, thumbY, 4, thumbH);
                g.setColor(0);
                g.drawLine(168, thumbY, 175, thumbY);
                g.drawLine(168, thumbY + thumbH, 175, thumbY + thumbH);
                g.setColor(0xFFFFFF);
                g.drawLine(169, thumbY - 1, 173, thumbY - 1);
                g.drawLine(169, thumbY + thumbH + 1, 173, thumbY + thumbH + 1);
            }
            // selectedIndex -1 means nothing is selected, and then no description is drawn.
            if (selectedIndex != -1) {
                int infoY = 204 - padY - margin * rowH;
                int infoX = 8;
                String desc = GameScreen.itemDescriptions[findActiveIndex(selectedIndex)];
                for (int i = 0; i < desc.length(); i++) {
                    char ch = desc.charAt(i);
                    g.drawChar(ch, infoX, infoY, 4 | 16);
                    infoX += canvas.smallFont.charWidth(ch);
                    // The wrap check comes after the advance, so a line may run a little past 160
                    // before breaking.
                    if (infoX > 160) {
                        infoX = 8;
                        infoY += rowH;
                    }
                }
            }
        } else {
            g.setColor(16777215);
            g.drawString("没有物品", 88, 102, 1 | 16);
        }
        canvas.drawSoftKeys(g, 0, 1);
    }

    public final void drawShop(Graphics g) {
        int padY = canvas.lineHeight >> 1;
        int rowH = canvas.lineHeight;
        int margin = 3;
        int visible = 204 / rowH;
        int showRows = visible - margin - 2;
        // There are 7 goods, matching itemPrices and the 7 action counters saved.
        int total = 7;
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.setFont(canvas.smallFont);
        g.fillRect(0, 0, 176, 204);
        for (int i = 0; i < showRows && i + shopScroll < total; i++) {
            int idx = i + shopScroll;
            int y = padY + i * rowH;
            if (idx == itemCount) {
                g.setColor(16737792);
                g.fillRect(33, y - 2, 110, rowH + 2);
            }
            g.setColor(16763904);
            g.drawString(GameScreen.itemNames[idx], 88, y, 1 | 16);
        }
        if (total > showRows) {
            int trackTop = padY;
            int trackH = showRows * rowH;
            int thumbY = trackTop + trackH * shopScroll / total;
            int thumbH = trackTop + trackH * (shopScroll + showRows) / total - thumbY;
            g.drawRect(169, trackTop - 1, 4, trackH + 1);
            g.fillRect(169, thumbY, 4, thumbH);
            g.setColor(0);
            g.drawLine(168, thumbY, 175, thumbY);
            g.drawLine(168, thumbY + thumbH, 175, thumbY + thumbH);
            g.setColor(0xFFFFFF);
            g.drawLine(169, thumbY - 1, 173, thumbY - 1);
            g.drawLine(169, thumbY + thumbH + 1, 173, thumbY + thumbH + 1);
        }
        // itemCount -1 means no item is highlighted.
        if (itemCount != -1) {
            int infoY = 204 - padY - margin * rowH;
            int infoX = 8;
            String desc = GameScreen.itemDescriptions[itemCount] + "，价格" + itemPrices[itemCount];
            for (int i = 0; i < desc.length(); i++) {
                char ch = desc.charAt(i);
                g.drawChar(ch, infoX, infoY, 4 | 16);
                infoX += canvas.smallFont.charWidth(ch);
                if (infoX > 160) {
                    infoX = 8;
                    infoY += rowH;
                }
            }
        }
        canvas.drawSoftKeys(g, 0, 1);
    }

    /**
     * Gives each of the first `difficulty` units at most one level per call, capped at 25. For
     * example, level 5 becomes 6, attack rises by 114 and hp is refilled to it, levels rises by 60
     * and mp is refilled to it. The next threshold becomes 36 + current experience + 50. Returns
     * true if anyone levelled.
     */
    private boolean checkLevelUp() {
        boolean leveled = false;
        String msg = "";
        for (int i = 0; i < difficulty; i++) {
            // `&` evaluates both sides, and a unit already at 25 never levels again.
            if (unitLevels[i] < 25 & experience2[i] >= experienceNeeded[i]) {
                unitLevels[i]++;
                attack[i] = attack[i] + 120 - unitLevels[i];
                hp[i] = attack[i];
                levels[i] = levels[i] + 10 * unitLevels[i];
                mp[i] = levels[i];
                experienceNeeded[i] = unitLevels[i] * unitLevels[i]
                        + experience2[i] + 50;

                // several level-ups are shown in one message, one per line
                if (leveled) {
                    msg = msg + "$";
                }

                leveled = true;
                // The level shown is two less than the stored unitLevels value.
                msg = msg + characterNames[i] + "升了一级，现在等级为" + (unitLevels[i] - 2);

            }
        }
        if (leveled) {
            canvas.showDialog(msg, (byte) 0);
        }
        return leveled;
    }

    /**
     * 8888 means no key. Any real key returns to the title screen, and keyCode is reset so the
     * same key is not handled again.
     */
    private void returnToTitle(int key) {
        if (key != 8888) {
            inputLocked = false;
            keyCode = 8888;
            releaseImages();
            canvas.unloadScreen((byte) 6);
            GameScreen.menuIndex = 0;
            canvas.setScreen((byte) 1);
        }

    }

    private void drawMessage(Graphics g) {
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        g.setColor(16777215);
        g.setFont(canvas.smallFont);
        String msg = GameScreen.gameOverText;

        // Anchor 20 is TOP | LEFT.
        int anchor = 20;
        // The side margin is the width of one full-width character.
        int charW = canvas.smallFont.charWidth('\u4f60');
        int leftMargin = charW;
        int lineRight = 176 - leftMargin;
        int lineLeft = leftMargin;
        int colX = leftMargin;
        // Text starts one line above the vertical centre.
        int rowY = 102 - canvas.lineHeight;

        for (int i = 0; i < msg.length(); i++) {
            char ch = msg.charAt(i);
            // '$' forces a line break. checkLevelUp uses it to separate several level-up messages.
            if (ch == '$') {
                colX = lineLeft;
                rowY += canvas.lineHeight;
                continue;
            }

            int w = canvas.smallFont.charWidth(ch);
            // Wraps before drawing, so no character crosses lineRight.
            if (colX + w > lineRight) {
                colX = lineLeft;
                rowY += canvas.lineHeight;
            }

            g.drawChar(ch, colX, rowY, anchor);
            colX += w;
        }

        canvas.drawSoftKeys(g, 4, 4);
    }

    /**
     * Drawn from rowY = boxHeight, which scrollTextUp lowers each call. The text therefore moves
     * up from wherever boxHeight starts.
     */
    private void drawCredits(Graphics g) {
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        g.setColor(16777215);
        g.setFont(canvas.smallFont);
        String msg = GameScreen.endingText;

        int anchor = 20;
        int charW = canvas.smallFont.charWidth('\u4f60');
        int leftMargin = charW + 2;
        int lineRight = 176 - leftMargin + 2;
        int lineLeft = leftMargin;
        int colX = leftMargin;
        int rowY = boxHeight;

        for (int i = 0; i < msg.length(); i++) {
            char ch = msg.charAt(i);
            if (ch == '$') {
                colX = lineLeft;
                rowY += canvas.lineHeight;
                continue;
            }

            int w = canvas.smallFont.charWidth(ch);
            if (colX + w > lineRight) {
                colX = lineLeft;
                rowY += canvas.lineHeight;
            }

            g.drawChar(ch, colX, rowY, anchor);
            colX += w;
        }

        // the text has scrolled off the top: back to the title screen
        if (rowY + canvas.lineHeight < 0) {
            GameScreen.menuIndex = 0;
            releaseImages();
            canvas.unloadScreen((byte) 6);
            canvas.setScreen((byte) 1);
        }
    }

    /**
     * Starts the credits at the bottom edge of the screen. drawCredits draws from boxHeight and
     * scrollTextUp raises it.
     */
    private void prepareCredits() {
        boxHeight = 204;
    }

    private void scrollTextUp() {
        // The credits scroll by 3 pixels per call.
        boxHeight -= 3;
    }

    /**
     * Writes the whole game state as one record. Field order here is the record format and must
     * match loadGame read for read. Any exception returns false.
     */
    public final boolean saveGame() {
        boolean ok = false;
        RecordStore rs = null;

        try {
            // The store only ever holds one record, replaced in place below, so a save that fails
            // keeps the previous one.
            rs = RecordStore.openRecordStore("xzharchive",
                    true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);

            out.writeByte(currentKind);
            out.writeInt(cameraX);
            out.writeInt(cameraY);
            out.writeByte(difficulty);

            // Always two units, whatever difficulty holds, so the record length does not depend on
            // it.
            for (int i = 0; i < 2; i++) {
                out.writeByte(unitLevels[i]);
                out.writeInt(experience2[i]);
                out.writeInt(experienceNeeded[i]);
                out.writeInt(hp[i]);
                out.writeInt(attack[i]);
                out.writeInt(mp[i]);
                out.writeInt(levels[i]);
            }

            out.writeInt(gold);
            out.writeByte(facing);
            out.writeInt(playerX);
            out.writeInt(playerY);
            out.writeInt(boardWidth);
            out.writeInt(boardHeight);
            out.writeInt(animFrame3);
            out.writeInt(cellCount);
            out.writeBoolean(dropped);
            out.writeInt(dayTime);

            for (int i = 0; i < 7; i++) {
                out.writeInt(actionCounters[i]);
            }

            out.writeInt(enemyCount);

            // Enemies are written as a count followed by that many rows, so the record length
            // varies. loadGame sizes its enemy arrays from this count.
            for (int i = 0; i < enemyCount; i++) {
                out.writeByte(enemyKinds[i]);
                out.writeInt(enemyX2[i]);
                out.writeInt(enemyY2[i]);
                out.writeInt(enemyTypes[i]);
                out.writeByte(enemyModes[i]);
                out.writeInt(enemyMinX[i]);
                out.writeInt(enemyMaxX[i]);
                out.writeInt(enemyWait[i]);
                out.writeBoolean(enemyAlive[i]);
            }

            out.writeInt(entryCount);

            for (int i = 0; i < entryCount; i++) {
                out.writeByte(entryKinds[i]);
                out.writeInt(entryRows[i]);
                out.writeInt(entryCols[i]);
                out.writeInt(entryValues[i]);
            }

            out.writeByte(crossDone);
            out.writeByte(keyDown);
            out.writeByte(askedView);
            out.writeByte(innRested);
            out.writeByte(askedInn);
            out.writeByte(dialogStep);
            out.writeByte(keySelect);
            out.writeByte(keyA);
            out.writeByte(keyB);
            out.writeByte(keyC);
            out.writeByte(keyD);
            out.writeByte(bookStage);
            out.writeByte(keyF);
            out.writeByte(doorStep);
            out.writeByte(keyH);
            out.writeByte(herbTaken);
            out.writeByte(eventStep);
            out.writeByte(keyK);
            out.writeByte(keyL);
            out.writeByte(bellOpened);
            out.writeByte(gateOpened);
            out.writeByte(keyO);
            out.writeByte(keyP);
            out.writeByte(crystalSet);
            out.writeByte(keyR);
            bos.flush();

            byte[] data = bos.toByteArray();

            MyMIDlet.replaceRecord(rs, data);
            bos.close();
            out.close();
            rs.closeRecordStore();
            ok = true;
        } catch (Exception e) {
            ok = false;
            MyMIDlet.closeStore(rs);
        }

        return ok;
    }

    public final void initSaveStatus() {
        dialogStyle = 13;
        // cameraY2 is 0 when a save exists and 1 otherwise.
        cameraY2 = hasSavedRecords() ? 0 : 1;
    }

    /**
     * Opening with create=true makes an empty store when none exists, so a missing store counts as
     * no save. Any failure also counts as no save.
     */
    private boolean hasSavedRecords() {
        boolean found = false;

        try {
            RecordStore rs = RecordStore.openRecordStore("xzharchive",
                    true);

            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            if (re.numRecords() == 0) {
                found = false;
                rs.closeRecordStore();
            } else {
                found = true;
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            found = false;
        }

        return found;
    }

    /**
     * Restores the state written by saveGame. Reads must stay in exactly the same order and widths
     * as the writes. Returns false when there is no record or on any exception. Fields already
     * read by then keep their new values.
     */
    private boolean loadGame() {
        boolean loadedFlag = false;

        try {
            RecordStore rs = RecordStore.openRecordStore("xzharchive",
                    true);

            if (rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                byte[] data = re.nextRecord();
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bis);

                // Transient UI state is reset rather than stored. Setting boxHeight to 204 puts
                // the credits text at the bottom edge of the screen.
                loaded = false;
                active = true;
                currentKind = in.readByte();
                dialogStyle = (byte) 0;
                backState = (byte) 0;
                cameraX = in.readInt();
                cameraY = in.readInt();
                boxHeight = (short) 204;
                difficulty = in.readByte();
                lastAction = (byte) 0;

                for (int i = 0; i < 2; i++) {
                    unitLevels[i] = in.readByte();
                    experience2[i] = in.readInt();
                    experienceNeeded[i] = in.readInt();
                    hp[i] = in.readInt();
                    attack[i] = in.readInt();
                    mp[i] = in.readInt();
                    levels[i] = in.readInt();
                }

                gold = in.readInt();
                facing = in.readByte();
                playerX = in.readInt();
                playerY = in.readInt();
                boardWidth = in.readInt();
                boardHeight = in.readInt();
                animFrame3 = in.readInt();
                cellCount = in.readInt();
                dropped = in.readBoolean();
                dayTime = in.readInt();

                for (int i = 0; i < 7; i++) {
                    actionCounters[i] = in.readInt();
                }

                enemyCount = in.readInt();
                enemyKinds = new byte[enemyCount];
                enemyX2 = new int[enemyCount];
                enemyY2 = new int[enemyCount];
                enemyTypes = new int[enemyCount];
                enemyModes = new byte[enemyCount];
                enemyMinX = new int[enemyCount];
                enemyMaxX = new int[enemyCount];
                enemyWait = new int[enemyCount];
                enemyAlive = new boolean[enemyCount];

                for (int i = 0; i < enemyCount; i++) {
                    enemyKinds[i] = in.readByte();
                    enemyX2[i] = in.readInt();
                    enemyY2[i] = in.readInt();
                    enemyTypes[i] = in.readInt();
                    enemyModes[i] = in.readByte();
                    enemyMinX[i] = in.readInt();
                    enemyMaxX[i] = in.readInt();
                    enemyWait[i] = in.readInt();
                    enemyAlive[i] = in.readBoolean();
                }

                // Unlike the enemy arrays, the entry arrays are not reallocated, so they must
                // already have at least entryCount slots.
                entryCount = in.readInt();

                for (int i = 0; i < entryCount; i++) {
                    entryKinds[i] = in.readByte();
                    entryRows[i] = in.readInt();
                    entryCols[i] = in.readInt();
                    entryValues[i] = in.readInt();
                }

                crossDone = in.readByte();
                keyDown = in.readByte();
                askedView = in.readByte();
                innRested = in.readByte();
                askedInn = in.readByte();
                dialogStep = in.readByte();
                keySelect = in.readByte();
                keyA = in.readByte();
                keyB = in.readByte();
                keyC = in.readByte();
                keyD = in.readByte();
                bookStage = in.readByte();
                keyF = in.readByte();
                doorStep = in.readByte();
                keyH = in.readByte();
                herbTaken = in.readByte();
                eventStep = in.readByte();
                keyK = in.readByte();
                keyL = in.readByte();
                bellOpened = in.readByte();
                gateOpened = in.readByte();
                keyO = in.readByte();
                keyP = in.readByte();
                crystalSet = in.readByte();
                keyR = in.readByte();
                bis.close();
                in.close();
                re.destroy();
                loadedFlag = true;
                // These run only after the whole record has been read. If a read throws, they are
                // skipped.
                loadImages();
                loadMap();
                countExtraActive();
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            loadedFlag = false;
        }

        return loadedFlag;
    }
    public static final int[] heroFrames = {0, 0, 0, 30, 29, 28, 59, 58, 59, 88, 87, 88};
    public int targetX;
    public int targetY;
    public int tileX;
    public int tileY;
    public int moveSpeed;
    public static final int[] npcFramesA = {1, 20, 42, 6, 22, 37, 0, 19, 40, 5, 22, 38};
    public static final int[] npcFramesB = {1, 19, 40, 7, 21, 35, 1, 19, 39, 7, 22, 35};
    public static final int[] npcFramesC = {2, 1, 2, 31, 30, 30, 60, 59, 60, 89, 88, 89};
    public static final int[] frameHeights = {26, 27, 26, 26, 27, 27, 26, 27, 26, 26, 27, 26};
    public static final int[] iconSizes = {14, 14};
    private byte[] flags;
    private boolean hasNpcMsg;
    public static final boolean[] specialFlags = {false, false, false, false, false, true, true};

    /** 切换到指定地图并重置场景 */
    private void changeMap(byte newMapId) {
        // The flag is raised and a paint is forced and waited for with serviceRepaints before the
        // old map is unloaded, so the frame shown during the switch is drawn with debugMode
        // already true.
        debugMode = true;
        ((Canvas) canvas).repaint();
        ((Canvas) canvas).serviceRepaints();
        reloadAllImages();
        // Callers set playerX/playerY before calling; only the map id, animation step, camera and
        // step counters are reset here.
        currentKind = newMapId;
        animFrame3 = 0;
        cameraX = 0;
        cameraY = 0;
        loadMap();
        loadImagesForState();
        collectSprites();
        scrollX = 0;
        cursor = 0;
        debugMode = false;
    }

    /** 检测主角面前的格子是否为地图出口 */
    public final boolean checkExit() {
        int x = this.playerX;
        int y = this.playerY;
        switch (facing) {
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
        if (col >= 0 && col <= mapWidth - 1 && row >= 0 && row <= mapHeight - 1) {
            if (currentKind == 1) {
                if (facing == 0) {
                    if (col == 16 & row == 4) {
                        this.playerX = 80;
                        this.playerY = 304;
                        changeMap((byte) 0);
                        // Each matched exit returns true even when a message blocks the move, so
                        // the caller can tell the step was handled.
                        return true;
                    }
                } else if (facing == 1) {
                    if (col == 25 & row >= 11 & row <= 14) {
                        if (doorStep < 2) {
                            canvas.showDialog("\u60a8\u8fd8\u6709\u4e8b\u8981\u505a", dialogStyle);
                        } else {
                            this.playerX = 0;
                            changeMap((byte) 3);
                        }
                        return true;
                    }
                } else if (facing == 2 && (col >= 12 & col <= 14 & row == 21)) {
                    if (crossDone == 0) {
                        canvas.showDialog("\u60a8\u8fd8\u6709\u4e8b\u8981\u505a", dialogStyle);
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
            } else if (currentKind == 0) {
                if (facing == 2 && (col >= 4 & col <= 6 & row == 19)) {
                    // Once keyL reaches 7, the south exit of map 0 stays closed. Map 5 lets
                    // the player back out only at 7 or more.
                    if (keyL == 7) {
                        canvas.showDialog("\u8fd8\u4e0d\u5feb\u53bb\u62a5\u559c!", dialogStyle);
                    } else {
                        this.playerX = 256;
                        this.playerY = 80;
                        changeMap((byte) 1);
                    }
                    return true;
                }
            } else if (currentKind == 2) {
                if (facing == 0 && (col >= 15 & col <= 17 & row == 0)) {
                    this.playerX -= 48;
                    this.playerY = 336;
                    changeMap((byte) 1);
                    return true;
                }
            } else if (currentKind == 3) {
                if (facing == 3) {
                    if (col == 0 & row >= 11 & row <= 14) {
                        this.playerX = 392;
                        changeMap((byte) 1);
                        return true;
                    }
                } else if (facing == 0 && (col >= 14 & col <= 16 & row == 0)) {
                    // Progress 0 or 1 blocks the exit. At 2 the first attempt only advances to 3
                    // and shows text without leaving, so the player must step north again to enter
                    // map 4.
                    if (eventStep != 0 && eventStep != 1) {
                        if (eventStep == 2) {
                            eventStep = 3;
                            dropped = false;
                            canvas.showDialog(GameScreen.strategistHintTalk, dialogStyle);
                        } else {
                            this.playerY = 400;
                            changeMap((byte) 4);
                        }
                    } else {
                        canvas.showDialog("\u8fd8\u662f\u5148\u627e\u516d\u82f1\u96c4\u9ab8\u9aa8\u7684\u575f\u5893\u5427\uff01",
                                dialogStyle);
                    }
                    return true;
                }
            } else if (currentKind == 4) {
                if (facing == 2) {
                    if (col >= 14 & col <= 16 & row == 25) {
                        this.playerY = 8;
                        changeMap((byte) 3);
                        return true;
                    }
                } else if (facing == 0 && (col >= 14 & col <= 16 & row == 0)) {
                    if (keyK == 0) {
                        canvas.showDialog("\u8fd8\u662f\u5148\u5b89\u7f6e\u516d\u82f1\u96c4\u9ab8\u9aa8\u5427\uff01", dialogStyle);
                    } else {
                        // The 96-pixel shift (6 tiles) maps columns 14..16 here onto map 5's south
                        // exit at columns 8..10, and that exit adds 96 back.
                        this.playerX -= 96;
                        this.playerY = 704;
                        changeMap((byte) 5);
                    }
                    return true;
                }
            } else if (currentKind == 5 && facing == 2 && (col >= 8 & col <= 10 & row == 44)) {
                if (keyL < 7) {
                    canvas.showDialog("\u8fd9\u4e48\u5173\u952e\u7684\u65f6\u5019\u600e\u4e48\u80fd\u9000\u7f29?!", dialogStyle);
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
        if (!active) {
            return;
        }
        int x = this.playerX;
        int y = this.playerY;
        switch (facing) {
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
        if (currentKind == 1) {
            if (col == 23 & row == 9) {
                canvas.showDialog("\u5371\u9669\uff01\u8ff7\u96fe\u6d77\u5cb8\uff01", dialogStyle);
                return;
            }
            if (col == 12 & row == 18) {
                canvas.showDialog("\u5371\u9669\uff01\u6b7b\u4ea1\u68ee\u6797\uff01", dialogStyle);
                return;
            }
            for (int npc = 0; npc < enemyCount; npc++) {
                // The non-short-circuit & still evaluates enemyAlive[npc], so every NPC array must
                // hold at least enemyCount entries.
                if (enemyKinds[npc] == currentKind & enemyAlive[npc] && canvas.containsPoint(x, y, enemyX2[npc], enemyY2[npc], 16, 16)) {
                    if (enemyTypes[npc] == 4) {
                        // Sign and inn text use style 8 instead of dialogStyle. The prompt flags
                        // set here tell the answer handler which question is open.
                        canvas.showDialog(askedView == 0 ? GameScreen.shopGreetingTalk : GameScreen.shopAskTalk, (byte) 8);
                        canvas.setMessage("\u662f\u5426\u8981\u770b\u4e00\u4e0b\uff1f", 0);
                        keyDown = 1;
                        askedView = 1;
                        return;
                    }
                    if (enemyTypes[npc] == 5) {
                        canvas.showDialog(askedInn == 0 ? GameScreen.innGreetingTalk : GameScreen.innAskTalk, (byte) 8);
                        canvas.setMessage("\u662f\u5426\u5728\u65c5\u9986\u4f11\u606f\uff1f", 0);
                        innRested = 1;
                        askedInn = 1;
                        return;
                    }
                    // All four villager branches share the same dialogStep counter, so after
                    // the first talk with any of them, each one gives its second line. enemyMaxX of
                    // -1 picks the other pair of texts.
                    if (enemyTypes[npc] == 6 & enemyMaxX[npc] != -1) {
                        if (dialogStep == 0) {
                            canvas.showDialog(GameScreen.villagerHeroesTalk, dialogStyle);
                            dialogStep++;
                            return;
                        }
                        if (dialogStep == 1) {
                            canvas.showDialog(GameScreen.villagerMonstersTalk, dialogStyle);
                        }
                        return;
                    }
                    if (enemyTypes[npc] == 7 & enemyMaxX[npc] != -1) {
                        if (dialogStep == 0) {
                            canvas.showDialog(GameScreen.villagerMerchantTalk, dialogStyle);
                            dialogStep++;
                            return;
                        }
                        if (dialogStep == 1) {
                            canvas.showDialog(GameScreen.villagerAdmirerTalk, dialogStyle);
                        }
                        return;
                    }
                    if (enemyTypes[npc] == 6 & enemyMaxX[npc] == -1) {
                        if (dialogStep == 0) {
                            canvas.showDialog(GameScreen.villagerForestTalk, dialogStyle);
                            dialogStep++;
                            return;
                        }
                        if (dialogStep == 1) {
                            canvas.showDialog(GameScreen.villagerCuriousTalk, dialogStyle);
                        }
                        return;
                    }
                    if (enemyTypes[npc] == 7 & enemyMaxX[npc] == -1) {
                        if (dialogStep == 0) {
                            canvas.showDialog(GameScreen.villagerFogCoastTalk, dialogStyle);
                            dialogStep++;
                            return;
                        }
                        if (dialogStep == 1) {
                            canvas.showDialog(GameScreen.villagerFogCoastTalk, dialogStyle);
                        }
                        return;
                    }
                }
            }
        } else if (currentKind == 0) {
            for (int npc = 0; npc < enemyCount; npc++) {
                if (enemyKinds[npc] == currentKind & enemyAlive[npc] && canvas.containsPoint(x, y, enemyX2[npc], enemyY2[npc], 16, 16)) {
                    if (enemyTypes[npc] == 1) {
                        // Seven relics override every other quest-giver line.
                        if (keyL == 7) {
                            canvas.showDialog(GameScreen.kingVictoryTalk, dialogStyle);
                            keyC = 4;
                            return;
                        }
                        if (keyD == 0) {
                            canvas.showDialog(GameScreen.kingQuestTalk, dialogStyle);
                            keyD++;
                            keyC = 1;
                            // 把种类为0的场景元移到地图1
                            for (int other = 0; other < enemyCount; other++) {
                                if (enemyTypes[other] == 0) {
                                    enemyKinds[other] = 1;
                                    enemyX2[other] = 288;
                                    enemyY2[other] = 80;
                                    enemyModes[other] = 3;
                                    enemyMaxX[other] = -1;
                                    enemyAlive[other] = true;
                                    scrollX = 0;
                                    this.cursor = 0;
                                    return;
                                }
                            }
                        } else {
                            if (keyD == 1) {
                                // Stage 1 waits until the hermit has been met, which sets
                                // doorStep to 1 on map 2.
                                if (doorStep == 0) {
                                    canvas.showDialog(GameScreen.kingReminderTalk, dialogStyle);
                                    return;
                                }
                                canvas.showDialog(GameScreen.kingAssistantTalk, dialogStyle);
                                keyD++;
                                keyC = 2;
                                return;
                            }
                            if (keyD == 2) {
                                canvas.showDialog(GameScreen.kingHurryTalk, dialogStyle);
                            }
                        }
                        return;
                    }
                    if (enemyTypes[npc] == 2) {
                        if (bookStage == 0) {
                            canvas.showDialog(GameScreen.guardRoleModelTalk, dialogStyle);
                            bookStage++;
                            return;
                        }
                        if (bookStage == 1) {
                            canvas.showDialog(GameScreen.guardQuietTalk, dialogStyle);
                        }
                        return;
                    }
                    if (enemyTypes[npc] == 3) {
                        if (keyF == 0) {
                            canvas.showDialog(GameScreen.guardProsperityTalk, dialogStyle);
                            keyF++;
                            return;
                        }
                        if (keyF == 1) {
                            canvas.showDialog(GameScreen.guardBusyTalk, dialogStyle);
                        }
                        return;
                    }
                }
            }
        } else if (currentKind == 2) {
            // The chest covers a 3x3 tile block and opens only once. Item 5 is both added and
            // named, so the two indices must stay the same.
            if (herbTaken == 0 && (col >= 6 & col <= 8 & row >= 2 & row <= 4)) {
                herbTaken = 1;
                incrementCounter(5);
                canvas.showDialog(new StringBuffer().append("\u5f97\u5230").append(GameScreen.itemNames[5]).append("\u4e00\u4e2a").toString(),
                        dialogStyle);
                return;
            }
            for (int npc = 0; npc < enemyCount; npc++) {
                if (enemyKinds[npc] == currentKind & enemyAlive[npc] && canvas.containsPoint(x, y, enemyX2[npc], enemyY2[npc], 16, 16) && enemyTypes[npc] == 8) {
                    if (keyH == 0) {
                        canvas.showDialog(GameScreen.monkQuestTalk, dialogStyle);
                        keyH++;
                        doorStep = 1;
                        // 把种类为0的场景元移回地图0
                        for (int other = 0; other < enemyCount; other++) {
                            if (enemyTypes[other] == 0) {
                                enemyKinds[other] = 0;
                                enemyX2[other] = 48;
                                enemyY2[other] = 80;
                                enemyModes[other] = 2;
                                enemyMaxX[other] = -1;
                                enemyAlive[other] = true;
                                return;
                            }
                        }
                    } else if (keyD == 1) {
                        canvas.showDialog(GameScreen.monkHurryTalk, dialogStyle);
                    }
                    return;
                }
            }
        } else if (currentKind == 4) {
            // Traps and the burial spot work only until the bones are placed. Placing them also
            // opens the north exit checkExit tests on this map.
            if (keyK == 0) {
                // 陷阱:全队血量和魔法降为1
                if (col == 15 & row == 5 || col == 23 & row == 6
                        || col == 5 & row == 12 || col == 15 & row == 11
                        || col == 25 & row == 12 || col == 6 & row == 17
                        || col == 15 & row == 20
                        || col == 24 & row == 17) {
                    // The trap drops hp and mp to 1, not 0, so it can never kill a party member.
                    for (int member = 0; member < difficulty; member++) {
                        hp[member] = 1;
                        mp[member] = 1;
                    }
                    canvas.showDialog(GameScreen.wraithTrapTalk, dialogStyle);
                    return;
                }
                if (col == 7 & row == 6) {
                    canvas.showDialog(GameScreen.heroSpiritsTalk, dialogStyle);
                    keyK = 1;
                    return;
                }
            }
        } else if (currentKind == 5) {
            // Each relic tile can be claimed once, and one action claims at most one relic.
            if (bellOpened == 0 && (col == 9 & row == 2)) {
                canvas.showDialog(GameScreen.bonesPlacedTalk, dialogStyle);
                bellOpened = 1;
                return;
            }
            if (gateOpened == 0 && (col == 16 & row == 10)) {
                canvas.showDialog(GameScreen.bonesPlacedTalk, dialogStyle);
                gateOpened = 1;
                return;
            }
            if (keyO == 0 && (col == 2 & row == 16)) {
                canvas.showDialog(GameScreen.bonesPlacedTalk, dialogStyle);
                keyO = 1;
                return;
            }
            if (keyP == 0 && (col == 16 & row == 22)) {
                canvas.showDialog(GameScreen.bonesPlacedTalk, dialogStyle);
                keyP = 1;
                return;
            }
            if (crystalSet == 0 && (col == 2 & row == 28)) {
                canvas.showDialog(GameScreen.bonesPlacedTalk, dialogStyle);
                crystalSet = 1;
                return;
            }
            if (keyR == 0 && (col == 16 & row == 34)) {
                canvas.showDialog(GameScreen.bonesPlacedTalk, dialogStyle);
                keyR = 1;
                return;
            }
        }
    }

    /**
     * For example, level 5 gives 60.
     */
    public final int levelValue(int member) {
        return unitLevels[member] * 12;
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
            graphics.drawImage(backgroundImage, 0 + 88 * i, 0, 20);
        }
        if (actionPhase == 0) {
            drawUnits(graphics);
            drawCommandBar(graphics);
        } else if (actionPhase == 1) {
            drawUnits(graphics);
            drawCommandBar(graphics);
        } else if (actionPhase == 3) {
            drawGainText(graphics);
            drawCommandBar(graphics);
        } else if (actionPhase == 2) {
            drawSkillMenu(graphics);
        } else if (actionPhase == 4) {
            drawUnits(graphics);
            // 红框标出选中的敌人
            int enemy = attackSide - partyCount;
            // The clip is reset after drawUnits so the frame is not cut off by a clip it left
            // behind.
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(16711680);
            // The two nested red rectangles form a 2-pixel frame 24x32 that ends at enemyY, so
            // enemyY is the enemy's bottom edge.
            graphics.drawRect(enemyX[enemy], enemyY[enemy] - 32, 24, 32);
            graphics.drawRect(enemyX[enemy] + 1, enemyY[enemy] - 32 + 1, 22, 30);
            drawCommandBar(graphics);
        } else if (actionPhase == 5) {
            // A cursor is drawn only while it is an ally's turn. On an enemy's turn the battlers
            // are drawn plainly.
            if (actorIndex < partyCount) {
                drawActionEffects(graphics);
            } else {
                drawUnits(graphics);
            }
            drawCommandBar(graphics);
        } else if (actionPhase == 7) {
            drawUnits(graphics);
            drawCommandBar(graphics);
        } else if (actionPhase == 6) {
            drawUnits(graphics);
            drawCommandBar(graphics);
        } else if (actionPhase == 8) {
            drawUnits(graphics);
            drawCommandBar(graphics);
        } else if (actionPhase == 9) {
            drawUnits(graphics);
            drawCommandBar(graphics);
        }
        // The HUD is drawn last so it stays on top in every phase.
        canvas.drawSoftKeys(graphics, 4, 4);
    }
    public int tempValue_power;
    public int tempValue_agility;
    public int tempValue_skillDamage;
    public int animFrame1;
    public static final int[] monthLengths = {30, 30, 30, 29, 30, 30, 29, 30, 30, 29, 30, 29};
    public static final int[] monthStartDays = {1, 19, 40, 7, 21, 35, 1, 19, 39, 7, 22, 35};
    public static final int[] cumulativeDays = {2, 1, 2, 31, 30, 30, 60, 59, 60, 89, 88, 89};
    public static final int[] weekOffsets = {16, 19, 16, 14, 14, 14, 17, 19, 17, 13, 12, 14};

    /**
     * Draws the current action's effect over the units. Only actorIndex 0 and 1 are handled
     * here; for any other actor nothing is drawn.
     */
    private void drawActionEffects(Graphics graphics) {
        if (actorIndex == 0) {
            drawUnits(graphics);
            if (animFrame2 == 0 & hasDialog) {
                graphics.setClip(defense, experience, 22, 53);
                graphics.drawImage(boyLightImage, defense, experience, 20);
                return;
            }
            // Effects are horizontal strips: the clip is one frame wide, and drawing at defense or
            // defense - 15 shows the first or second 15-pixel frame. Even animFrame values show
            // the first frame and odd values the second.
            if (actionType == 0 & hasDialog) {
                if (animFrame % 2 == 0) {
                    graphics.setClip(defense, experience, 15, 10);
                    graphics.drawImage(cursorSmall, defense, experience, 20);
                    return;
                }
                graphics.setClip(defense, experience, 15, 10);
                graphics.drawImage(cursorSmall, defense - 15, experience, 20);
                return;
            }
            // Same two-frame strip, 25 pixels per frame. Anchor 20 is TOP|LEFT.
            if (actionType == 1 & hasDialog) {
                if (animFrame % 2 == 0) {
                    graphics.setClip(defense, experience, 25, 17);
                    graphics.drawImage(bigFireballImage, defense, experience, 20);
                    return;
                }
                graphics.setClip(defense, experience, 25, 17);
                graphics.drawImage(bigFireballImage, defense - 25, experience, 20);
                return;
            }
        } else if (actorIndex == 1) {
            if (animFrame2 == 0 & hasDialog) {
                drawUnits(graphics);
                graphics.setClip(defense, experience, 13, 30);
                graphics.drawImage(girlLightImage, defense, experience, 20);
                return;
            }
            if (actionType == -1) {
                drawUnits(graphics);
                return;
            }
            // Same 15x10 two-frame strip as hero 0's first skill.
            if (actionType == 0) {
                drawUnits(graphics);
                if (hasDialog) {
                    if (animFrame % 2 == 0) {
                        graphics.setClip(defense, experience, 15, 10);
                        graphics.drawImage(cursorSmall, defense, experience, 20);
                        return;
                    }
                    graphics.setClip(defense, experience, 15, 10);
                    graphics.drawImage(cursorSmall, defense - 15, experience, 20);
                    return;
                }
            } else if (actionType == 1) {
                // 特效画在被攻击的敌人之后、其余敌人之前
                if (partyCount > 0) {
                    drawSlot(graphics, 0, partsX[0], partsY[0]);
                }
                if (partyCount > 1) {
                    drawSlot(graphics, 1, partsX[1], partsY[1]);
                }
                if (actionMode > 0) {
                    drawUnit(graphics, 0, enemyX[0], enemyY[0]);
                    if (attackSide - partyCount == 0 & hasDialog) {
                        drawColumnEffect(graphics, defense, experience);
                    }
                }
                if (actionMode > 1) {
                    drawUnit(graphics, 1, enemyX[1], enemyY[1]);
                    if (attackSide - partyCount == 1 & hasDialog) {
                        drawColumnEffect(graphics, defense, experience);
                    }
                }
                if (actionMode > 2) {
                    drawUnit(graphics, 2, enemyX[2], enemyY[2]);
                    if (attackSide - partyCount == 2 & hasDialog) {
                        drawColumnEffect(graphics, defense, experience);
                        return;
                    }
                }
            } else if (actionType == 2) {
                drawUnits(graphics);
                if (hasDialog) {
                    if (animFrame % 2 == 0) {
                        graphics.setClip(defense, experience, 25, 17);
                        graphics.drawImage(bigFireballImage, defense, experience, 20);
                        return;
                    }
                    graphics.setClip(defense, experience, 25, 17);
                    graphics.drawImage(bigFireballImage, defense - 25, experience, 20);
                    return;
                }
            } else {
                if (actionType == 3) {
                    drawUnits(graphics);
                    return;
                }
                if (actionType == 4) {
                    drawUnits(graphics);
                    return;
                }
                // Only living enemies are drawn. Because & evaluates both sides, enemyHp is read
                // for all three slots even when actionMode is smaller.
                if (actionType == 5) {
                    if (partyCount > 0) {
                        drawSlot(graphics, 0, partsX[0], partsY[0]);
                    }
                    if (partyCount > 1) {
                        drawSlot(graphics, 1, partsX[1], partsY[1]);
                    }
                    if (actionMode > 0 & enemyHp[0] > 0) {
                        drawUnit(graphics, 0, enemyX[0], enemyY[0]);
                        if (attackSide - partyCount == 0 & hasDialog) {
                            // The column grows one 10-pixel row per frame while its base stays on
                            // the enemy. Frame 1 starts at enemyY - 20 with 2 rows, frame 2 at -30
                            // with 3 rows, and frame 3 at -40 with 4 rows, so each ends at enemyY.
                            if (animFrame == 1) {
                                drawColumnEffect(graphics, enemyX[0] + 8, enemyY[0] - 20);
                            } else if (animFrame == 2) {
                                drawColumnEffect(graphics, enemyX[0] + 8, enemyY[0] - 30);
                            } else if (animFrame == 3) {
                                drawColumnEffect(graphics, enemyX[0] + 8, enemyY[0] - 40);
                            }
                        }
                    }
                    if (actionMode > 1 & enemyHp[1] > 0) {
                        drawUnit(graphics, 1, enemyX[1], enemyY[1]);
                        if (attackSide - partyCount == 1 & hasDialog) {
                            if (animFrame == 1) {
                                drawColumnEffect(graphics, enemyX[1] + 8, enemyY[1] - 20);
                            } else if (animFrame == 2) {
                                drawColumnEffect(graphics, enemyX[1] + 8, enemyY[1] - 30);
                            } else if (animFrame == 3) {
                                drawColumnEffect(graphics, enemyX[1] + 8, enemyY[1] - 40);
                            }
                        }
                    }
                    if (actionMode > 2 & enemyHp[2] > 0) {
                        drawUnit(graphics, 2, enemyX[2], enemyY[2]);
                        if (attackSide - partyCount == 2 & hasDialog) {
                            if (animFrame == 1) {
                                drawColumnEffect(graphics, enemyX[2] + 8, enemyY[2] - 20);
                                return;
                            }
                            if (animFrame == 2) {
                                drawColumnEffect(graphics, enemyX[2] + 8, enemyY[2] - 30);
                                return;
                            }
                            if (animFrame == 3) {
                                drawColumnEffect(graphics, enemyX[2] + 8, enemyY[2] - 40);
                                return;
                            }
                        }
                    }
                } else if (actionType == 6) {
                    // Frames 0 to 2 show the second 44-pixel frame of the strip, and later frames
                    // show the first.
                    drawUnits(graphics);
                    if (hasDialog) {
                        if (animFrame < 3) {
                            graphics.setClip(defense, experience, 44, 30);
                            graphics.drawImage(fireBirdImage, defense - 44, experience, 20);
                            return;
                        }
                        graphics.setClip(defense, experience, 44, 30);
                        graphics.drawImage(fireBirdImage, defense, experience, 20);
                    }
                }
            }
        }
    }

    // 按动画帧画出由 10x10 图块拼成的柱状特效，帧越大柱越高
    private void drawColumnEffect(Graphics graphics, int x, int y) {
        int frame;
        if ((frame = animFrame) == 1) {
            graphics.setClip(x, y, 10, 10);
            graphics.drawImage(imgSmoke, x, y, 20);
            graphics.setClip(x + 10, y, 10, 10);
            graphics.drawImage(imgSmoke, x + 10 - 10, y, 20);
            graphics.setClip(x, y + 10, 10, 10);
            graphics.drawImage(imgIce, x, y + 10, 20);
            graphics.setClip(x + 10, y + 10, 10, 10);
            graphics.drawImage(imgIce, x + 10, y + 10, 20);
            return;
        }
        if (frame == 2) {
            graphics.setClip(x, y, 10, 10);
            graphics.drawImage(imgSmoke, x - 10, y, 20);
            graphics.setClip(x + 10, y, 10, 10);
            graphics.drawImage(imgSmoke, x + 10, y, 20);
            graphics.setClip(x, y + 10, 10, 10);
            graphics.drawImage(imgIce, x, y + 10, 20);
            graphics.setClip(x + 10, y + 10, 10, 10);
            graphics.drawImage(imgIce, x + 10, y + 10, 20);
            graphics.setClip(x, y + 20, 10, 10);
            graphics.drawImage(imgIce, x, y + 20, 20);
            graphics.setClip(x + 10, y + 20, 10, 10);
            graphics.drawImage(imgIce, x + 10, y + 20, 20);
            return;
        }
        if (frame == 3) {
            graphics.setClip(x, y, 10, 10);
            graphics.drawImage(imgSmoke, x, y, 20);
            graphics.setClip(x + 10, y, 10, 10);
            graphics.drawImage(imgSmoke, x + 10 - 10, y, 20);
            graphics.setClip(x, y + 10, 10, 10);
            graphics.drawImage(imgIce, x, y + 10, 20);
            graphics.setClip(x + 10, y + 10, 10, 10);
            graphics.drawImage(imgIce, x + 10, y + 10, 20);
            graphics.setClip(x, y + 20, 10, 10);
            graphics.drawImage(imgIce, x, y + 20, 20);
            graphics.setClip(x + 10, y + 20, 10, 10);
            graphics.drawImage(imgIce, x + 10, y + 20, 20);
            graphics.setClip(x, y + 30, 10, 10);
            graphics.drawImage(imgIce, x, y + 30, 20);
            graphics.setClip(x + 10, y + 30, 10, 10);
            graphics.drawImage(imgIce, x + 10, y + 30, 20);
        }
    }

    // 在主角头上飘出 HP（白色）或 MP（蓝色）的增加值
    private void drawGainText(Graphics graphics) {
        drawUnits(graphics);
        if (partyCount > 0 && actorIndex == 0) {
            graphics.setClip(0, 0, 176, 204);
            if (damage != -1) {
                // White, 0xFFFFFF.
                graphics.setColor(16777215);
                graphics.drawString(new StringBuffer().append("+").append(damage).toString(), partsX[0] - 40,
                        partsY[0] - 8 - frameDelay, 20);
            } else if (fadeTime != -1) {
                // Blue, 0x0000FF.
                graphics.setColor(255);
                graphics.drawString(new StringBuffer().append("+").append(fadeTime).toString(), partsX[0] - 40,
                        partsY[0] - 8 - frameDelay, 20);
            }
        }
        if (partyCount > 1 && actorIndex == 1) {
            graphics.setClip(0, 0, 176, 204);
            if (damage != -1) {
                graphics.setColor(16777215);
                graphics.drawString(new StringBuffer().append("+").append(damage).toString(), partsX[1] - 40,
                        partsY[1] - 8 - frameDelay, 20);
                return;
            }
            if (fadeTime != -1) {
                graphics.setColor(255);
                graphics.drawString(new StringBuffer().append("+").append(fadeTime).toString(), partsX[1] - 40,
                        partsY[1] - 8 - frameDelay, 20);
            }
        }
    }

    // 技能选择界面：技能列表和所选技能的说明
    private void drawSkillMenu(Graphics graphics) {
        // lineHeight adds 2 pixels of spacing, and the list starts half a line down. With a
        // 12-pixel font, lineHeight is 14 and top is 7.
        int lineHeight;
        int top = (lineHeight = canvas.smallFont.getHeight() + 2) >> 1;
        // When there are skills, actionType must be a valid index below count, because it
        // picks the description text.
        int count = countLevels(actorIndex);
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(0);
        graphics.setFont(canvas.smallFont);
        graphics.fillRect(0, 0, 176, 204);
        if (count > 0) {
            for (int index = 0; index < count; index++) {
                int y = top + index * lineHeight;
                if (index == actionType) {
                    graphics.setColor(16737792);
                    graphics.fillRect(0, y, 176, lineHeight);
                }
                graphics.setColor(16763904);
                // Anchor 17 is TOP|HCENTER, so names are centred on x = 88, half of the 176-pixel
                // width.
                graphics.drawString(actorIndex == 0 ? GameScreen.basicMagicNames[index]
                        : GameScreen.magicNames[index], 88, y, 17);
            }
            int x = 8;
            // The description starts two lines plus top above the bottom edge. With lineHeight 14
            // that is 204 - 28 - 7 = 169.
            int y = 204 - lineHeight * 2 - top;
            String text = actorIndex == 0 ? GameScreen.basicMagicCosts[actionType]
                    : GameScreen.magicCosts[actionType];
            // 逐字绘制说明，超出宽度时换行
            for (int index = 0; index < text.length(); index++) {
                char charAt = text.charAt(index);
                graphics.drawChar(charAt, x, y, 20);
                // The width check runs after the character is drawn, so one character may reach
                // past x = 160 before the line wraps.
                if ((x += canvas.smallFont.charWidth(charAt)) > 160) {
                    x = 8;
                    y += lineHeight;
                }
            }
        } else {
            graphics.setColor(16777215);
            graphics.drawString("\u6ca1\u6709\u53ef\u7528\u7684\u6280\u80fd", 88, 102, 17);
        }
        canvas.drawSoftKeys(graphics, 0, 1);
    }

    // 底部指令栏：攻击、技能、道具、逃跑，以及当前主角的 HP / MP
    private void drawCommandBar(Graphics graphics) {
        int height = canvas.smallFont.getHeight();
        int textX = 0;
        int textY = 0;
        graphics.setColor(141912);
        int boxX = 0;
        int boxY = 0;
        int boxWidth = 0;
        int boxHeight = 0;
        // Clip to the 48-pixel bar for the fill and border, then restore the full 176x204 screen
        // for the labels.
        graphics.setClip(0, 156, 176, 48);
        graphics.fillRect(0, 156, 176, 48);
        canvas.drawFrame(graphics, 0, 156, 176, 48);
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(16737792);
        if (actionIndex == 0) {
            // Four 34-pixel boxes start at x = 22, 56, 90 and 124. Each label below is drawn at
            // its box's centre, for example 22 + 17 = 39.
            graphics.fillRect(22, 180, 34, 17);
        } else if (actionIndex == 1) {
            graphics.fillRect(56, 180, 34, 17);
        } else if (actionIndex == 2) {
            graphics.fillRect(90, 180, 34, 17);
        } else if (actionIndex == 3) {
            graphics.fillRect(124, 180, 34, 17);
        }
        graphics.setColor(16763904);
        graphics.setFont(canvas.smallFont);
        // Parsed as (17 - height) >> 1, since subtraction binds tighter than the shift. This
        // centres the text in the 17-pixel box: a 13-pixel font gives an offset of 2.
        int offset = 17 - height >> 1;
        graphics.drawString("\u653b\u51fb", 39, 180 + offset, 17);
        graphics.drawString("\u6280\u80fd", 73, 180 + offset, 17);
        graphics.drawString("\u9053\u5177", 107, 180 + offset, 17);
        graphics.drawString("\u9003\u8dd1", 141, 180 + offset, 17);
        canvas.smallFont.charWidth('\u4f60');
        int line = 0;
        // activeIndex is kept by updateBattle, so during an enemy turn this still shows the last
        // hero who acted.
        graphics.drawString(new StringBuffer().append(characterNames[activeIndex]).append(" HP ")
                .append(hp[activeIndex]).append("  MP ").append(mp[activeIndex]).toString(), 88, 163 + offset, 17);
    }

    /**
     * Draws heroes first, then enemies in slot order, so later slots overlap earlier ones.
     */
    private void drawUnits(Graphics graphics) {
        if (partyCount > 0) {
            drawSlot(graphics, 0, partsX[0], partsY[0]);
        }
        if (partyCount > 1) {
            drawSlot(graphics, 1, partsX[1], partsY[1]);
        }
        if (actionMode > 0) {
            drawUnit(graphics, 0, enemyX[0], enemyY[0]);
        }
        if (actionMode > 1) {
            drawUnit(graphics, 1, enemyX[1], enemyY[1]);
        }
        if (actionMode > 2) {
            drawUnit(graphics, 2, enemyX[2], enemyY[2]);
        }
    }

    // 战斗状态机的每帧更新
    private void updateBattle() {
        // State 0 is the turn intro. The actor's pose is set to 1 on ticks 4 and 5, and the turn
        // begins on tick 6.
        if (actionPhase == 0) {
            frameDelay++;
            if (frameDelay > 5) {
                // Hero turn: clear the previous selection and effect, then go to state 1.
                if (actorIndex < partyCount) {
                    activeIndex = actorIndex;
                    actionPhase = 1;
                    actionType = -1;
                    attackPower = -1;
                    defense = -1;
                    experience = -1;
                    animFrame = 0;
                    hasDialog = false;
                    animFrame2 = -1;
                    animTicks = -1;
                    return;
                }
                // Enemy turn: go straight to state 5 with an action picked here.
                actionPhase = 5;
                int enemy = actorIndex - partyCount;
                // The counter is incremented first, so an enemy's first turn is 1. Type 1 uses
                // action 0 on turns 3, 9, 15 and so on. Type 2 uses action 1 on turns 3, 8, 13.
                // Types 3 and 4 use action 0 on turns 3 and 10, and action 1 on turns 6 and 13.
                extraCounters[enemy]++;
                int turn = extraCounters[enemy];
                // 按敌人类型和回合数决定敌人的行动，-1 为普通攻击
                if (enemyAiType[enemy] == 0) {
                    actionType = -1;
                } else if (enemyAiType[enemy] == 1) {
                    if (turn % 6 == 3) {
                        actionType = 0;
                    } else {
                        actionType = -1;
                    }
                } else if (enemyAiType[enemy] == 2) {
                    if (turn % 5 == 3) {
                        actionType = 1;
                    } else {
                        actionType = -1;
                    }
                } else if (enemyAiType[enemy] == 3) {
                    int phase;
                    if ((phase = turn % 7) == 3) {
                        actionType = 0;
                    } else if (phase == 6) {
                        actionType = 1;
                    } else {
                        actionType = -1;
                    }
                } else if (enemyAiType[enemy] == 4) {
                    int phase;
                    if ((phase = turn % 7) == 3) {
                        actionType = 0;
                    } else if (phase == 6) {
                        actionType = 1;
                    } else {
                        actionType = -1;
                    }
                }
                // 选择被攻击的主角
                if (partyCount == 1) {
                    attackSide = 0;
                    return;
                }
                // actorCooldowns 3 is the fallen state set when hp reaches 0, so the living hero is
                // targeted. If neither hero has fallen, the target is random, and results above 50
                // pick hero 0.
                if (actorCooldowns[0] == 3) {
                    attackSide = 1;
                    return;
                }
                if (actorCooldowns[1] == 3) {
                    attackSide = 0;
                    return;
                }
                attackSide = canvas.randomInt(100) > 50 ? 0 : 1;
                return;
            }
            if (frameDelay > 3) {
                if (actorIndex < partyCount) {
                    actorCooldowns[actorIndex] = 1;
                    return;
                }
                actorStates[actorIndex - partyCount] = 1;
                return;
            }
        } else if (actionPhase == 3) {
            frameDelay++;
            if (frameDelay > 28) {
                if (damage != -1) {
                    if (fadeTime != -1) {
                        damage = -1;
                        frameDelay = 0;
                        return;
                    }
                    actorCooldowns[actorIndex] = 0;
                    frameDelay = 0;
                    actorIndex = findReadySlot(actorIndex);
                    actionPhase = 0;
                    return;
                }
                if (fadeTime != -1) {
                    actorCooldowns[actorIndex] = 0;
                    frameDelay = 0;
                    actorIndex = findReadySlot(actorIndex);
                    actionPhase = 0;
                    return;
                }
            }
        } else {
            // States 1, 2 and 4 have no per-frame work here.
            if (actionPhase == 1) {
                return;
            }
            if (actionPhase == 4) {
                return;
            }
            if (actionPhase == 2) {
                return;
            }
            if (actionPhase == 5) {
                if (actorIndex < partyCount) {
                    updateAttack();
                    return;
                }
                updateTarget();
                return;
            }
            if (actionPhase == 7) {
                updateRoundEnd();
                return;
            }
            // State 6 waits 10 ticks, then enters the damage phase at tick 0.
            if (actionPhase == 6) {
                frameDelay++;
                if (frameDelay > 10) {
                    actionPhase = 8;
                    frameDelay = 0;
                    return;
                }
            } else {
                // The damage phase runs on frameDelay. Tick 0 applies damage, ticks 1 to 17 let the
                // hit pose (state 4) play, tick 18 settles poses, and tick 19 ends the phase.
                if (actionPhase == 8) {
                    if (frameDelay == 0) {
                        // 结算伤害：主角攻击敌人或敌人攻击主角
                        animLength = findReadySlot(actorIndex);
                        // Damage lands only when the turn passes to the other side. A hero
                        // followed by another hero, or an enemy followed by an enemy, skips it.
                        if (actorIndex < partyCount & animLength >= partyCount) {
                            if (countExtraActive() > 0) {
                                for (int index = 0; index < actionMode; index++) {
                                    if (enemyAlive2[index] > 0 & enemyHp[index] > 0) {
                                        // Enemy HP is not clamped and can go below 0. The tick-18
                                        // step treats any value at or below 0 as fallen.
                                        enemyHp[index] -= enemyDamageAmounts[index];
                                        damageValues2[index] = enemyDamageAmounts[index];
                                        actorStates[index] = 4;
                                    }
                                }
                            } else {
                                // Setting 18 here, plus the increment below, makes the next frame
                                // run the tick-19 step. The stand or fall step is therefore
                                // skipped when no damage landed.
                                frameDelay = 18;
                            }
                        } else if (actorIndex >= partyCount & animLength < partyCount) {
                            if (countPoisonedSlots() > 0) {
                                for (int index = 0; index < partyCount; index++) {
                                    if (enemyCounts[index] > 0 & hp[index] > 0) {
                                        damage(index, enemyValues[index]);
                                        damageValues[index] = enemyValues[index];
                                        actorCooldowns[index] = 4;
                                    }
                                }
                            } else {
                                frameDelay = 18;
                            }
                        } else {
                            frameDelay = 18;
                        }
                    } else if (frameDelay == 18) {
                        // 受击动画结束：倒下或恢复站立
                        if (actorIndex < partyCount) {
                            for (int index = 0; index < actionMode; index++) {
                                if (enemyAlive2[index] > 0) {
                                    if (enemyHp[index] <= 0) {
                                        actorStates[index] = 3;
                                    } else {
                                        actorStates[index] = 0;
                                    }
                                }
                            }
                        } else {
                            for (int index = 0; index < partyCount; index++) {
                                if (enemyCounts[index] > 0) {
                                    if (hp[index] <= 0) {
                                        actorCooldowns[index] = 3;
                                    } else {
                                        actorCooldowns[index] = 0;
                                    }
                                }
                            }
                        }
                    } else if (frameDelay == 19) {
                        // The state change is made after updateTimers, so it overrides any
                        // actionPhase that updateTimers might set.
                        updateTimers();
                        actionPhase = 9;
                        frameDelay = 0;
                        return;
                    }
                    frameDelay++;
                    return;
                }
                if (actionPhase == 9) {
                    resolveVictory();
                }
            }
        }
    }
    public byte[][] completedCutscenes;
    /**
     * Number of entries used in the slot arrays. Index spriteCount itself is scratch space during
     * sorting.
     */
    private int spriteCount;
    public byte[] equipmentIndex;
    public static final int[] lunarDays = {26, 27, 26, 26, 27, 27, 26, 27, 26, 26, 27, 26};
    public static final int[] solarOffsets = {0, 22, 48, 6, 26, 44, 1, 23, 47, 7, 26, 44};

    private void resolveVictory() {
        if (frameDelay > 5) {
            if (actorIndex < partyCount) {
                // countIdleEnemies counts only state 0. updateRoundEnd sets dead enemies to 3, so
                // zero here means no enemy is left standing.
                if (countIdleEnemies() == 0) { //// All enemies dead -> show rewards
                    String msg = "击败敌人";
                    int totalGold = 0;
                    int totalEXP = 0;
                    int hpCount = 0;
                    int mpCount = 0;
                    int awakenCount = 0;
                    int petCount = 0;
                    int chaosCount = 0;
                    int bossDropCount = 0;
                    int reviveCount = 0;
                    // EXP per enemy type is 20, 40, 90, 200, 260 for enemyAiType 0 to 4. Any other
                    // type gives neither gold nor EXP.
                    for (int i = 0; i < actionMode; i++) {
                        if (enemyAiType[i] == 0) {
                            totalGold += 10;
                            totalGold += canvas.randomInt(40);
                            totalEXP += 20;
                            // one drop roll per defeated enemy
                            int roll = canvas.randomInt(100);
                            if (roll < 20) {
                                hpCount = hpCount + 1;
                            } else if (roll < 40) {
                                mpCount = mpCount + 1;
                            }
                        } else if (enemyAiType[i] == 1) {
                            totalGold += 100;
                            totalGold += canvas.randomInt(300);
                            totalEXP += 40;
                            int roll = canvas.randomInt(100);
                            if (roll < 20) {
                                awakenCount = awakenCount + 1;
                            } else if (roll < 40) {
                                petCount = petCount + 1;
                            } else if (roll < 60) {
                                reviveCount = reviveCount + 1;
                            }
                        } else if (enemyAiType[i] == 2) {
                            totalGold += 100;
                            totalGold += canvas.randomInt(600);
                            totalEXP += 90;
                            int roll = canvas.randomInt(100);
                            if (roll < 30) {
                                awakenCount = awakenCount + 1;
                            } else if (roll < 60) {
                                petCount = petCount + 1;
                            } else if (roll < 90) {
                                chaosCount = chaosCount + 1;
                            }
                        } else if (enemyAiType[i] == 3) {
                            totalGold += 100;
                            totalGold += canvas.randomInt(900);
                            totalEXP += 200;
                            bossDropCount = bossDropCount + 1;
                        } else if (enemyAiType[i] == 4) {
                            totalGold += 100;
                            totalGold += canvas.randomInt(1900);
                            totalEXP += 260;
                            bossDropCount = bossDropCount + 1;
                        }
                    }
                    msg = msg + "$" + "获得金钱--" + totalGold;
                    gold += totalGold;
                    // Only the first non-zero count in this chain is reported. incrementCounter is
                    // called once for it, whatever the count.
                    if (hpCount > 0) {
                        msg = msg + "$" + "获得" + canvas.itemNames[0] + "--" + hpCount;
                        incrementCounter(0);
                    } else if (awakenCount > 0) {
                        msg = msg + "$" + "获得" + canvas.itemNames[1] + "--" + awakenCount;
                        incrementCounter(1);
                    } else if (mpCount > 0) {
                        msg = msg + "$" + "获得" + canvas.itemNames[2] + "--" + mpCount;
                        incrementCounter(2);
                    } else if (petCount > 0) {
                        msg = msg + "$" + "获得" + canvas.itemNames[3] + "--" + petCount;
                        incrementCounter(3);
                    } else if (chaosCount > 0) {
                        msg = msg + "$" + "获得" + canvas.itemNames[4] + "--" + chaosCount;
                        incrementCounter(4);
                    } else if (bossDropCount > 0) {
                        msg = msg + "$" + "获得" + canvas.itemNames[5] + "--" + bossDropCount;
                        incrementCounter(5);
                    } else if (reviveCount > 0) {
                        msg = msg + "$" + "获得" + canvas.itemNames[6] + "--" + reviveCount;
                        incrementCounter(6);
                    }
                    for (int unit = 0; unit < difficulty; ++unit) {
                        msg = msg + "$" + characterNames[unit] + "获得经验" + "--" + totalEXP;
                        // Each member gets an integer share: two members and 110 EXP (one type 2
                        // plus one type 0) give 55 each. The message line shows the undivided
                        // total. difficulty must not exceed characterNames.length.
                        experience2[unit] += (totalEXP / difficulty);
                    }
                    canvas.showDialog(msg, (byte) 0);
                    setFromMenu(false);
                    backState = 3;
                    backState2 = 0;
                } else {
                    // The battle goes on: control passes to animLength with phase and timer reset.
                    actorIndex = animLength;
                    actionPhase = 0;
                    frameDelay = 0;
                }
            } else {
                // Zero ready members means every party slot is non-zero, such as 3 for the dead.
                // Battle is lost.
                if (countReadyUnits() == 0) {
                    // monsters win: all party members died
                    setFromMenu(false);
                    backState = 2;
                    backState2 = 2;
                } else {
                    actorIndex = animLength;
                    actionPhase = 0;
                    frameDelay = 0;
                }
            }
        }
        // Runs after any reset above, so the next call starts counting from 1.
        ++frameDelay;
    }

    private void updateAttack() {
        // Party and enemies share one numbering: slots below partyCount are party members, and
        // enemy i is at partyCount + i.
        int unit = attackSide - partyCount;
        ++frameDelay;

        // Only actorIndex 0 and 1 animate here. Any other value just advances frameDelay.
        if (actorIndex == 0) {
            updateUnitAttack(unit);
        } else if (actorIndex == 1) {
            updateSkillAttack(unit);
        }
    }

    /**
     * Timeline: frame 8 rolls the damage and flags the target (state 2). From frame 12 a
     * projectile flies from the actor to enemy i, then the per-actionType effect runs. Types 0 to
     * 3 end by switching to actionType -1, so the shared -1 branch resolves the hit on the next
     * frame.
     */
    private void updateUnitAttack(int i) {
        if (frameDelay >= 12) {
            hasDialog = true;
            if (animFrame2 == 0) {
                if (animTicks != 0) {
                    animTicks++;
                    int dx = defense;
                    int dy = experience;
                    dx = enemyX[i] + 24 - dx;
                    dy = enemyY[i] - 40 - dy;

                    // normalize velocity
                    while (canvas.abs(dx) > 16 || canvas.abs(dy) > 16) {
                        dx /= 2;
                        dy /= 2;
                    }

                    if (dx == 0 && dy == 0) { //// reached target
                        animFrame2 = -1;
                        return;
                    }

                    defense += dx;
                    experience += dy;
                } else {
                    actorCooldowns[actorIndex] = 0;
                    animTicks++;
                    defense = partsX[actorIndex] - 32;
                    experience = partsY[actorIndex] - 53;
                }
            } else { //// impacted
                if (actionType == -1) {
                    // Only attackPower -1, 0 or 1 subtract HP and set state 4 (hit), followed by
                    // phase 7. Any other power clears the target's state and goes to phase 6.
                    if (attackPower == -1 || attackPower == 0 || attackPower == 1) {
                        enemyHp[i] -= damageValues2[i];
                        actorStates[i] = 4;
                    } else {
                        actorStates[i] = 0;
                    }

                    actorCooldowns[actorIndex] = 0;
                    if (attackPower != -1 && attackPower != 0 && attackPower != 1) {
                        actionPhase = 6;
                        frameDelay = 0;
                        return;
                    }
                    actionPhase = 7;
                    frameDelay = 0;
                    return;
                }

                if (actionType == 0) {
                    if (animFrame == 0) {
                        actorCooldowns[actorIndex] = 0;
                        animFrame++;
                        defense = partsX[actorIndex] - 32;
                        experience = partsY[actorIndex] - 16;
                    } else {
                        animFrame++;
                        int dx = defense;
                        int dy = experience;
                        dx = enemyX[i] + 24 - dx;
                        dy = enemyY[i] - 16 - dy;

                        while (canvas.abs(dx) > 16 || canvas.abs(dy) > 16) {
                            dx /= 2;
                            dy /= 2;
                        }

                        if (dx == 0 && dy == 0) { //// impacted
                            actionType = -1;
                            return;
                        }

                        defense += dx;
                        experience += dy;
                    }
                } else if (actionType == 1) {
                    if (animFrame == 0) {
                        actorCooldowns[actorIndex] = 0;
                        animFrame++;
                        defense = partsX[actorIndex] - 32;
                        experience = partsY[actorIndex] - 16;
                    } else {
                        animFrame++;
                        int dx = defense;
                        int dy = experience;
                        dx = enemyX[i] + 24 - dx;
                        dy = enemyY[i] - 16 - dy;

                        while (canvas.abs(dx) > 16 || canvas.abs(dy) > 16) {
                            dx /= 2;
                            dy /= 2;
                        }

                        if (dx == 0 && dy == 0) { //// impacted
                            actionType = -1;
                            return;
                        }

                        defense += dx;
                        experience += dy;
                    }
                } else if (actionType == 2) {
                    // The two status effects exclude each other. This one is set only while
                    // extraPetrifyTimers is not running, and type 3 only while enemyAlive2 is not
                    // running. Both last 3.
                    if (animFrame == 0) {
                        actorCooldowns[actorIndex] = 0;
                        animFrame++;
                        actionType = -1;
                        if (canvas.randomInt(100) > 30
                                && extraPetrifyTimers[i] <= 0) {
                            enemyAlive2[i] = 3;
                        }
                    }
                } else if (actionType == 3) {
                    if (animFrame == 0) {
                        actorCooldowns[actorIndex] = 0;
                        animFrame++;
                        actionType = -1;
                        if (canvas.randomInt(100) > 50
                                && enemyAlive2[i] <= 0) {
                            extraPetrifyTimers[i] = 3;
                        }
                    }
                }
            }
        } else if (frameDelay == 8) {
            // Rolled at frame 8, before the flight starts, using the actionType of that moment.
            // Types 2 and 3 store -1 as damage, since their effect is a status.
            if (actionType == -1) {
                damageValues2[i] = levelValue(actorIndex);
            } else if (actionType == 0) {
                damageValues2[i] = 60 + canvas.randomInt(140);
            } else if (actionType == 1) {
                damageValues2[i] = 200 + canvas.randomInt(200);
            } else if (actionType == 2) {
                damageValues2[i] = -1;
                enemyDamageAmounts[i] = levelValue(actorIndex);
            } else if (actionType == 3) {
                damageValues2[i] = -1;
            }

            actorStates[i] = 2;
        }
    }

    /**
     * Same layout as updateUnitAttack with a slower timeline: roll at frame 16, animate from frame
     * 20. Types 5 and 6 hit every enemy whose HP is still above zero.
     */
    private void updateSkillAttack(int i) {
        if (frameDelay >= 20) {
            hasDialog = true;
            if (animFrame2 == 0) {
                if (animTicks != 0) {
                    animTicks++;
                    int dx = defense;
                    int dy = experience;
                    dx = enemyX[i] + 24 - dx;
                    dy = enemyY[i] - 20 - dy;

                    while (canvas.abs(dx) > 16 || canvas.abs(dy) > 16) {
                        dx /= 2;
                        dy /= 2;
                    }

                    if (dx == 0 && dy == 0) { //// impacted
                        animFrame2 = -1;
                        return;
                    }

                    defense += dx;
                    experience += dy;
                } else {
                    actorCooldowns[actorIndex] = 0;
                    animTicks++;
                    defense = partsX[actorIndex] - 32;
                    experience = partsY[actorIndex] - 30;
                }
            } else { //// impacted
                if (actionType == -1) {
                    // attackPower 5 and 6 subtract each living enemy's own rolled damage. 3 and 4
                    // continue to phase 6, and every other power to phase 7.
                    if (attackPower == -1 || attackPower == 0 || attackPower == 1 || attackPower == 2) {
                        enemyHp[i] -= damageValues2[i];
                        actorStates[i] = 4;
                    } else if (attackPower == 5 || attackPower == 6) {
                        for (int target = 0; target < actionMode; target++) {
                            if (enemyHp[target] > 0) {
                                enemyHp[target] -= damageValues2[target];
                                actorStates[target] = 4;
                            }
                        }
                    } else {
                        actorStates[i] = 0;
                    }

                    actorCooldowns[actorIndex] = 0;
                    if (attackPower == 3 || attackPower == 4) {
                        actionPhase = 6;
                        frameDelay = 0;
                        return;
                    }
                    actionPhase = 7;
                    frameDelay = 0;
                    return;
                }

                if (actionType == 0) {
                    if (animFrame == 0) {
                        actorCooldowns[actorIndex] = 0;
                        animFrame++;
                        defense = partsX[actorIndex] - 32;
                        experience = partsY[actorIndex] - 16;
                    } else {
                        animFrame++;
                        int dx = defense;
                        int dy = experience;
                        dx = enemyX[i] + 24 - dx;
                        dy = enemyY[i] - 16 - dy;

                        while (canvas.abs(dx) > 16 || canvas.abs(dy) > 16) {
                            dx /= 2;
                            dy /= 2;
                        }

                        if (dx == 0 && dy == 0) { //// impacted
                            actionType = -1;
                            return;
                        }

                        defense += dx;
                        experience += dy;
                    }
                } else if (actionType == 1) {
                    if (animFrame == 0) {
                        actorCooldowns[actorIndex] = 0;
                        animFrame++;
                        // Effect appears just above the enemy and rises 10 pixels a frame for two
                        // frames, then resolves on the fourth frame.
                        defense = enemyX[i] + 8;
                        experience = enemyY[i] - 20;
                    } else if (animFrame == 1) {
                        animFrame++;
                        experience -= 10;
                    } else if (animFrame == 2) {
                        animFrame++;
                        experience -= 10;
                    } else {
                        animFrame++;
                        actionType = -1;
                        return;
                    }
                } else if (actionType == 2) {
                    if (animFrame == 0) {
                        actorCooldowns[actorIndex] = 0;
                        animFrame++;
                        defense = partsX[actorIndex] - 32;
                        experience = partsY[actorIndex] - 16;
                    } else {
                        animFrame++;
                        int dx = defense;
                        int dy = experience;
                        dx = enemyX[i] + 24 - dx;
                        dy = enemyY[i] - 16 - dy;

                        while (canvas.abs(dx) > 16 || canvas.abs(dy) > 16) {
                            dx /= 2;
                            dy /= 2;
                        }

                        if (dx == 0 && dy == 0) { //// impacted
                            actionType = -1;
                            return;
                        }

                        defense += dx;
                        experience += dy;
                    }
                } else if (actionType == 3) {
                    if (animFrame == 0) {
                        actorCooldowns[actorIndex] = 0;
                        animFrame++;
                        actionType = -1;
                        if (canvas.randomInt(100) > 30 && extraPetrifyTimers[i] <= 0) {
                            enemyAlive2[i] = 3;
                        }
                    }
                } else if (actionType == 4) {
                    if (animFrame == 0) {
                        actorCooldowns[actorIndex] = 0;
                        animFrame++;
                        actionType = -1;
                        if (canvas.randomInt(100) > 50 && enemyAlive2[i] <= 0) {
                            extraPetrifyTimers[i] = 3;
                        }
                    }
                } else if (actionType == 5) {
                    // No movement: three frames of delay before resolving.
                    if (animFrame == 0) {
                        actorCooldowns[actorIndex] = 0;
                        animFrame++;
                    } else if (animFrame == 1) {
                        animFrame++;
                    } else if (animFrame == 2) {
                        animFrame++;
                    } else {
                        animFrame++;
                        actionType = -1;
                        return;
                    }
                } else if (actionType == 6) {
                    if (animFrame == 0) {
                        actorCooldowns[actorIndex] = 0;
                        animFrame++;
                        defense = partsX[actorIndex] - 32;
                        experience = partsY[actorIndex] - 32;
                    } else {
                        animFrame++;
                        int dx = defense;
                        int dy = experience;
                        // Moves toward x=32, at the height midway between the two party rows. It
                        // resolves once animFrame passes 6, whether or not the point was reached.
                        dx = 32 - dx;
                        dy = (partsY[0] + partsY[1]) / 2 - 16 - dy;

                        while (canvas.abs(dx) > 16 || canvas.abs(dy) > 16) {
                            dx /= 2;
                            dy /= 2;
                        }

                        if (dx != 0 || dy != 0) {
                            defense += dx;
                            experience += dy;
                        }

                        if (animFrame > 6) {
                            actionType = -1;
                            return;
                        }
                    }
                }
            }
        } else if (frameDelay == 16) {
            if (actionType == -1) {
                damageValues2[i] = levelValue(actorIndex);
                actorStates[i] = 2;
            } else if (actionType == 0) {
                damageValues2[i] = 60 + canvas.randomInt(140);
                actorStates[i] = 2;
            } else if (actionType == 1) {
                damageValues2[i] = 80 + canvas.randomInt(180);
                actorStates[i] = 2;
            } else if (actionType == 2) {
                damageValues2[i] = 200 + canvas.randomInt(200);
                actorStates[i] = 2;
            } else if (actionType == 3) {
                damageValues2[i] = -1;
                enemyDamageAmounts[i] = levelValue(actorIndex);
                actorStates[i] = 2;
            } else if (actionType == 4) {
                damageValues2[i] = -1;
                actorStates[i] = 2;
            } else if (actionType == 5) {
                // Only enemies alive at roll time get damage and a state 2 flag. Those are the
                // same ones the attackPower 5/6 branch later hits.
                for (int j = 0; j < actionMode; j++) {
                    if (enemyHp[j] > 0) {
                        damageValues2[j] = 300 + canvas.randomInt(80);
                        actorStates[j] = 2;
                    }
                }
            } else if (actionType == 6) {
                for (int j = 0; j < actionMode; j++) {
                    if (enemyHp[j] > 0) {
                        damageValues2[j] = 450 + canvas.randomInt(20);
                        actorStates[j] = 2;
                    }
                }
            }
        }
    }

    private void updateRoundEnd() {
        ++frameDelay;
        // Hold for 12 frames before updating states.
        if (frameDelay < 12) {
            return;
        }
        // If a party member acted, settle the enemies; otherwise settle the party. HP at or below
        // zero becomes state 3 and everything else returns to 0, which is what countIdleEnemies
        // and countReadyUnits test.
        if (actorIndex < partyCount) { //// party acted: refresh enemy states
            for (int j = 0; j < actionMode; ++j) {
                if (enemyHp[j] <= 0) {
                    actorStates[j] = 3;
                } else {
                    actorStates[j] = 0;
                }
            }
        } else {
            for (int j = 0; j < partyCount; ++j) {
                if (hp[j] <= 0) {
                    actorCooldowns[j] = 3;
                } else {
                    actorCooldowns[j] = 0;
                }
            }
        }

        actionPhase = 6;
        frameDelay = 0;
    }

    private void updateTarget() {
        // Enemy actorIndex - partyCount attacks party member attackSide.
        int unit = actorIndex - partyCount;
        ++frameDelay;

        if (frameDelay >= 20) {
            // Damage is column 2 of levelParams for the attacker's type: type 3 deals 300.
            // enemyAiType must stay within 0 to 4.
            int damage = levelParams[enemyAiType[unit]][2];
            damage(attackSide, damage);
            actorCooldowns[attackSide] = 0;

            // The two party statuses exclude each other, as on the enemy side. Each is set to 3
            // only if the other is not running, and type 0 also records the damage dealt.
            if (actionType == 0) {
                if (menuHeights[attackSide] <= 0) {
                    enemyCounts[attackSide] = 3;
                    enemyValues[attackSide] = damage;
                }
            } else if (actionType == 1 && enemyCounts[attackSide] <= 0) {
                menuHeights[attackSide] = 3;
            }

            actorStates[actorIndex - partyCount] = 0;

            // actionType -1 leaves the member in state 4 and goes to phase 7. The status actions
            // go to phase 6.
            if (actionType == -1) {
                actorCooldowns[attackSide] = 4;
                actionPhase = 7;
                frameDelay = 0;
            } else {
                actionPhase = 6;
                frameDelay = 0;
            }
        } else if (frameDelay >= 4) {
            damageValues[attackSide] = levelParams[enemyAiType[actorIndex - partyCount]][2];
            actorCooldowns[attackSide] = 2;
        }
    }

    private void collectSprites() {
        spriteCount = 0;
        // The player goes in first with id 9 and index -1, depth-sorted with the enemies by its
        // foot position.
        addSprite(playerY + 14, -1, 9);
        int itemIndex;
        int i;
        for (i = 0; i < enemyCount; ++i) {
            // Uses non-short-circuit &, so both sides are always evaluated. == binds tighter, so
            // this is alive AND kind match.
            if (enemyAlive[i] & enemyKinds[i] == currentKind) {
                // Keep an enemy only if its box overlaps the 176 by 204 view. The box is 32 wide
                // from enemyX2, and it spans 32 up from enemyY2 + 14 vertically. Each test yields
                // 1 or 0 and they are ANDed together.
                itemIndex = enemyX2[i] + 32 - cameraX >= 0 ? 1 : 0;
                itemIndex &= enemyX2[i] - cameraX < 176 ? 1 : 0;
                itemIndex &= enemyY2[i] + 14 - cameraY >= 0 ? 1 : 0;
                itemIndex &= enemyY2[i] + 14 - 32 - cameraY < 204 ? 1 : 0;

                if (itemIndex != 0) {
                    addSprite(enemyY2[i] + 14, i, enemyTypes[i]);
                }
            }
        }

        // sort the collected sprites by depth; the slot past the end is used as swap space
        for (i = 0; i < spriteCount; ++i) {
            for (int j = i + 1; j < spriteCount; ++j) {
                if (slotTimers[j] < slotTimers[i]) {
                    slotTimers[spriteCount] = slotTimers[i];
                    slotValues[spriteCount] = slotValues[i];
                    slotIds[spriteCount] = slotIds[i];
                    slotTimers[i] = slotTimers[j];
                    slotValues[i] = slotValues[j];
                    slotIds[i] = slotIds[j];
                    slotTimers[j] = slotTimers[spriteCount];
                    slotValues[j] = slotValues[spriteCount];
                    slotIds[j] = slotIds[spriteCount];
                }
            }
        }
    }

    /**
     * Does no bounds check. The slot arrays must have room for the player, every visible enemy,
     * and the sort's extra swap slot.
     */
    private void addSprite(int depth, int index, int slot) {
        slotTimers[spriteCount] = depth;
        slotValues[spriteCount] = index;
        slotIds[spriteCount] = slot;
        ++spriteCount;
    }

    private void drawSprites(Graphics g) {
        for (int i = 0; i < spriteCount; ++i) {
            // Ids below 9 are enemies, drawn by their enemy index. 9 is the player. Any other id
            // is skipped.
            if (slotIds[i] < 9) {
                this.drawUnit(g, slotValues[i]);
            } else if (slotIds[i] == 9) {
                this.drawPlayer(g);
            }
        }

    }

    /**
     * Resets both side counts to zero. They must be filled in before the ready and idle counters
     * give meaningful results.
     */
    private void enterBattle(boolean canEscape) {
        this.canEscape = canEscape;
        actionPhase = 0;
        frameDelay = 0;
        actorIndex = 0;
        partyCount = 0;
        actionMode = 0;
        actionIndex = 0;
        setFromMenu(true);
    }

    private void initParty() {
        activeIndex = 0;
        partsX[0] = 167;
        // A lone member stands at y=120. With two members they use 112 and 136.
        partsY[0] = difficulty == 1 ? 120 : 112;
        enemyCounts[0] = 0;
        enemyValues[0] = 0;
        actorCooldowns[0] = 0;
        // Only slots 0 and 1 are set up, so difficulty is expected to be 1 or 2.
        if (hp[0] <= 0) // a fallen member enters battle with 1 HP
        {
            hp[0] = 1;
        }

        if (difficulty > 1) {
            partsX[1] = 167;
            partsY[1] = 136;
            enemyCounts[1] = 0;
            enemyValues[1] = 0;
            actorCooldowns[1] = 0;
            if (hp[1] <= 0)
            {
                hp[1] = 1;
            }
        }

        // From here on, enemy slots start at this value in the shared party/enemy numbering.
        partyCount = difficulty;
    }

    /**
     * Counts party members in state 0. resolveVictory treats zero as defeat.
     */
    private int countReadyUnits() {
        int i = 0;
        for (int j = 0; j < partyCount; ++j) {
            if (actorCooldowns[j] == 0) {
                ++i;
            }
        }

        return i;
    }

    /**
     * Counts enemies in state 0. Dead ones (state 3) and ones mid-hit are not counted.
     */
    private int countIdleEnemies() {
        int i = 0;
        for (int j = 0; j < actionMode; ++j) {
            if (actorStates[j] == 0) {
                ++i;
            }
        }

        return i;
    }

    // Returns the next slot after the given one (wrapping) whose state is 0, or -1 if none
    private int findEmptySlot(int curHp) {
        int result = -1;
        // Starts one past the given slot, so the given slot is checked last. Indexes below
        // partyCount are grid slots read from actorCooldowns; the rest are extra slots read from
        // actorStates at index minus partyCount. For example, with 2 grid slots, 1 extra slot and
        // a start of 2, it checks 0, 1, then 2. A total of zero slots divides by zero here.
        curHp = (curHp + 1) % (partyCount + actionMode);
        for (int i = 0; i < partyCount + actionMode; i++) {
            if (curHp < partyCount) {
                if (actorCooldowns[curHp] == 0) {
                    result = curHp;
                    return result;
                }
                curHp = (curHp + 1) % (partyCount + actionMode);
            } else {
                if (actorStates[curHp - partyCount] == 0) {
                    result = curHp;
                    return result;
                }
                curHp = (curHp + 1) % (partyCount + actionMode);
            }
        }
        return result;
    }
    // Like findEmptySlot, but the slot's timer must also have run out
    private int findReadySlot(int hpIdx) {
        int result = -1;
        // Same wrap order as findEmptySlot. A slot is ready only when its state is 0 and its
        // menuHeights or extraPetrifyTimers countdown is no longer positive.
        hpIdx = (hpIdx + 1) % (partyCount + actionMode);
        for (int i = 0; i < partyCount + actionMode; i++) {
            if (hpIdx < partyCount) {
                if (actorCooldowns[hpIdx] == 0 && menuHeights[hpIdx] <= 0) {
                    result = hpIdx;
                    return result;
                }
                hpIdx = (hpIdx + 1) % (partyCount + actionMode);
            } else {
                if (actorStates[hpIdx - partyCount] == 0 && extraPetrifyTimers[hpIdx - partyCount] <= 0) {
                    result = hpIdx;
                    return result;
                }
                hpIdx = (hpIdx + 1) % (partyCount + actionMode);
            }
        }
        return result;
    }
    private void updateTimers() {
        tickGridTimers();
        tickExtraTimers();
    }
    private void tickGridTimers() {
        for (int i = 0; i < partyCount; i++) {
            // Both countdowns stop at 0 and never go negative, so the "> 0" tests elsewhere mean
            // "still running".
            if (enemyCounts[i] > 0) {
                enemyCounts[i]--;
            }
            if (menuHeights[i] > 0) {
                menuHeights[i]--;
            }
        }
    }
    private int countPoisonedSlots() {
        int poisonCount = 0;
        for (int i = 0; i < partyCount; i++) {
            // The 0/1 ints with & require both conditions. The timer must still be running and the
            // slot must have hp left, so a slot at 0 hp with a live timer is not counted.
            if (((enemyCounts[i] > 0 ? 1 : 0) & (hp[i] > 0 ? 1 : 0)) != 0) {
                poisonCount++;
            }
        }
        return poisonCount;
    }
    private void tickExtraTimers() {
        for (int i = 0; i < actionMode; i++) {
            if (enemyAlive2[i] > 0) {
                enemyAlive2[i]--;
            }
            if (extraPetrifyTimers[i] > 0) {
                extraPetrifyTimers[i]--;
            }
        }
    }
    private int countExtraActive() {
        int activeCount = 0;
        for (int i = 0; i < actionMode; i++) {
            // Counts extra slots whose enemyAlive2 timer is running and whose enemyHp is still
            // positive.
            if (((enemyAlive2[i] > 0 ? 1 : 0) & (enemyHp[i] > 0 ? 1 : 0)) != 0) {
                activeCount++;
            }
        }
        return activeCount;
    }
    private void initSlots(int a1, int a2, int a3) {
        // Count the slot types given (-1 means none)
        int freeCount = 0;
        if (a1 != -1) {
            freeCount++;
        }
        if (a2 != -1) {
            freeCount++;
        }
        if (a3 != -1) {
            freeCount++;
        }
        // The types are read in order a1, a2, a3, so a -1 must come after any given type.
        // Otherwise a -1 would be used as the levelParams row. Each type must also be a row index
        // from 0 to 4.
        for (int i = 0; i < freeCount; i++) {
            int ty = 0;
            // Rows are spaced 16 apart and centred on 124, except a single slot, which sits at
            // 120. Two slots get 112 and 136; three get 108, 124 and 140.
            if (freeCount == 1) {
                ty = 120;
            } else if (freeCount == 2) {
                if (i == 0) {
                    ty = 112;
                } else if (i == 1) {
                    ty = 136;
                }
            } else if (freeCount == 3) {
                if (i == 0) {
                    ty = 108;
                } else if (i == 1) {
                    ty = 124;
                } else if (i == 2) {
                    ty = 140;
                }
            }
            int slotType = a1;
            if (i == 1) {
                slotType = a2;
            } else if (i == 2) {
                slotType = a3;
            }
            if ((slotType == 2) | (slotType == 3)) {
                enemyX[i] = 16;
            } else {
                enemyX[i] = 9;
            }
            // Only the middle one of three slots is pushed 12 to the right, so types 2 or 3 in
            // that place end at 28, others at 21.
            if (((i == 1 ? 1 : 0) & (freeCount == 3 ? 1 : 0)) != 0) {
                enemyX[i] += 12;
            }
            enemyY[i] = ty;
            enemyHp[i] = levelParams[slotType][0];
            slotBonus[i] = levelParams[slotType][1];
            enemyAiType[i] = slotType;
            slotRange[i] = levelParams[slotType][2];
            actorStates[i] = 0;
            enemyAlive2[i] = 0;
            extraCounters[i] = 0;
        }
        // Set only after all rows are filled, so the loops that run to actionMode never see a
        // half-built slot.
        actionMode = freeCount;
    }
    /**
     * type is both the sprite kind and the slot index into the grid arrays; only 0 and 1 draw
     * anything. Each sprite is drawn by clipping to its frame and shifting the sheet left and up
     * by the frame's offset. Anchor 20 is TOP|LEFT. The clip is left changed on return.
     */
    private void drawSlot(Graphics g, int type, int px, int py) {
        if (type == 0) {
            if (actorCooldowns[type] == 0) {
                int sx = px - 29;
                int sy = py - 35;
                g.setClip(sx, sy, 29, 35);
                g.drawImage(imgCursor, sx - 0, sy - 0, 20);
                // The 中毒 label takes precedence over 石化 when both countdowns run. The clip is
                // widened to the 176x204 area so the text, drawn left of the sprite, is not cut
                // off.
                if (enemyCounts[type] > 0) {
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("中毒", sx - 8, sy, 20);
                } else if (menuHeights[type] > 0) {
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("石化", sx - 8, sy, 20);
                }
            } else if (actorCooldowns[type] == 1) {
                if (actionPhase == 5) {
                    // The frame index changes every 4 frameDelay ticks. In state 1 the sprite is
                    // drawn 8 further left than in the other states.
                    int animFrame = frameDelay / 4;
                    if (animFrame == 0) {
                        int sx = px - 36 - 8;
                        int sy = py - 50;
                        g.setClip(sx, sy, 36, 50);
                        g.drawImage(bonusSprite, sx - 22, sy - 0, 20);
                    } else {
                        int sx = px - 59 - 8;
                        int sy = py - 44;
                        g.setClip(sx, sy, 59, 44);
                        g.drawImage(bonusSprite, sx - 59, sy - 6, 20);
                    }
                } else {
                    int sx = px - 29 - 8;
                    int sy = py - 35;
                    g.setClip(sx, sy, 29, 35);
                    g.drawImage(imgCursor, sx - 0, sy - 0, 20);
                }
            } else if (actorCooldowns[type] == 4) {
                int sx = px - 29;
                int sy = py - 35;
                g.setClip(sx, sy, 29, 35);
                g.drawImage(imgCursor, sx - 0, sy - 0, 20);
                // -1 marks "no number to show". The text starts at the sprite's bottom and rises
                // one pixel per frameDelay tick. For example, at frameDelay 10 it is drawn at sy +
                // 25.
                if (damageValues[type] != -1) {
                    g.setClip(0, 0, 176, 204);
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.drawString(new StringBuffer().append("-").append(damageValues[type]).toString(), sx - 16, sy + 35 - frameDelay, 20);
                }
            } else if (actorCooldowns[type] == 2) {
                int sx = px - 48;
                int sy = py - 37;
                g.setClip(sx, sy, 48, 37);
                g.drawImage(boltSprite, sx - 0, sy - 0, 20);
            } else if (actorCooldowns[type] == 3) {
                int sx = px - 42;
                int sy = py - 13;
                g.setClip(sx, sy, 42, 13);
                g.drawImage(boltSprite, sx - 51, sy - 24, 20);
            }
        } else if (type == 1) {
            if (actorCooldowns[type] == 0) {
                int sx = px - 36;
                int sy = py - 40;
                g.setClip(sx, sy, 36, 40);
                g.drawImage(imgItem, sx - 0, sy - 0, 20);
                if (enemyCounts[type] > 0) {
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("中毒", sx - 8, sy, 20);
                } else if (menuHeights[type] > 0) {
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("石化", sx - 8, sy, 20);
                }
            } else if (actorCooldowns[type] == 1) {
                if (actionPhase == 5) {
                    int animFrame = frameDelay / 4;
                    if (animFrame == 0) {
                        int sx = px - 34 - 8;
                        int sy = py - 40;
                        g.setClip(sx, sy, 34, 40);
                        g.drawImage(imgBlock, sx - 3, sy - 4, 20);
                    } else if (animFrame == 1) {
                        int sx = px - 39 - 8;
                        int sy = py - 40;
                        g.setClip(sx, sy, 39, 40);
                        g.drawImage(imgBlock, sx - 39, sy - 4, 20);
                    } else if (animFrame == 2) {
                        int sx = px - 35 - 8;
                        int sy = py - 43;
                        g.setClip(sx, sy, 35, 43);
                        g.drawImage(imgBlock, sx - 80, sy - 0, 20);
                    } else {
                        int sx = px - 22 - 8;
                        int sy = py - 41;
                        g.setClip(sx, sy, 22, 41);
                        g.drawImage(imgBlock, sx - 126, sy - 3, 20);
                    }
                } else {
                    int sx = px - 36 - 8;
                    int sy = py - 40;
                    g.setClip(sx, sy, 36, 40);
                    g.drawImage(imgItem, sx - 0, sy - 0, 20);
                }
            } else if (actorCooldowns[type] == 4) {
                int sx = px - 36;
                int sy = py - 40;
                g.setClip(sx, sy, 36, 40);
                g.drawImage(imgItem, sx - 0, sy - 0, 20);
                if (damageValues[type] != -1) {
                    g.setClip(0, 0, 176, 204);
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.drawString(new StringBuffer().append("-").append(damageValues[type]).toString(), sx - 16, sy + 40 - frameDelay, 20);
                }
            } else if (actorCooldowns[type] == 2) {
                int sx = px - 26;
                int sy = py - 39;
                g.setClip(sx, sy, 26, 39);
                g.drawImage(fireSprite, sx - 6, sy - 0, 20);
            } else if (actorCooldowns[type] == 3) {
                int sx = px - 39;
                int sy = py - 10;
                g.setClip(sx, sy, 39, 10);
                g.drawImage(fireSprite, sx - 39, sy - 29, 20);
            }
        }
    }

    /**
     * 绘制角色
     * @param g 绘图上下文
     * @param enemyIndex 角色编号
     * @param dispX X方向偏移量
     * @param dispY Y方向偏移量
     */
    private void drawUnit(Graphics g, int enemyIndex, int dispX, int dispY) {
        // State 3 draws nothing. An AI type outside 0..4, or a state other than 0, 1, 2 or 4, also
        // draws nothing.
        if (actorStates[enemyIndex] == 3) {
            return;
        }
        if (enemyAiType[enemyIndex] == 0) {
            if (actorStates[enemyIndex] == 0) {
                // 正常状态，带中毒/石化标记
                int w = 23, h = 25;
                int xx = dispX;
                // dispY is the bottom edge of the sprite. A 25-tall frame at dispY 100 covers rows
                // 75..99. Each frame is cut from a strip by clipping to w x h and drawing the
                // image shifted by the frame's offset in that strip.
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                // When no tag is drawn, this clip stays in effect after return. Callers must set
                // their own clip afterwards.
                g.setClip(xx, yy, w, h);
                g.drawImage(imgCoin, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                // Poison is checked first, so a unit that is both poisoned and petrified shows
                // only the poison tag.
                if (enemyAlive2[enemyIndex] > 0) {
                    //绘制中毒符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    // The clip is widened to the full 176x204 area so the tag, placed right of the
                    // sprite, is not cut by the sprite clip. canvas must be set before this runs,
                    // because its smallFont is read here. The color is left white.
                    g.setClip(0, 0, 176, 204);
                    g.drawString("中毒", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (extraPetrifyTimers[enemyIndex] > 0) {
                    //绘制石化符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("石化", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (actorStates[enemyIndex] == 1) {
                // 阶段 5 时播放动画帧
                int w = 23, h = 24;
                // In state 1 the sprite is drawn 8 pixels right of dispX.
                int xx = dispX + 8;
                int yy = dispY - h;
                if (actionPhase == 5) {
                    // frameDelay 0..11 gives i below 3 and shows the action frame; from 12 on the
                    // idle frame returns. For example, frameDelay 10 gives i = 2.
                    int i = frameDelay / 4;
                    if (i < 3) {
                        xx = dispX + 8;
                        yy = dispY - 24;
                        g.setClip(xx, yy, 23, 24);
                        // The action frame is the cell at (23, 1) of the strip, hence the shifts
                        // of 23 and 1.
                        g.drawImage(imgCoin, xx - 23, yy - 1, Graphics.TOP | Graphics.LEFT);
                    } else {
                        xx = dispX + 8;
                        yy = dispY - 25;
                        g.setClip(xx, yy, 23, 25);
                        g.drawImage(imgCoin, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    xx = dispX + 8;
                    yy = dispY - 25;
                    g.setClip(xx, yy, 23, 25);
                    g.drawImage(imgCoin, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                }
                return;
            } else if (actorStates[enemyIndex] == 4) {
                // 显示伤害数值
                int w = 23, h = 25;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(imgCoin, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (damageValues2[enemyIndex] != -1) {
                    g.setClip(0, 0, 176, 204);
                    g.setColor(0xffffff);
                    // yy + h equals dispY, so the number starts at the sprite's bottom and rises
                    // one pixel per frameDelay step. At frameDelay 6 its top is 6 pixels above
                    // dispY. A damage value of -1 shows no number.
                    g.drawString("-" + damageValues2[enemyIndex], dispX + w, yy + h - frameDelay, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (actorStates[enemyIndex] == 2) {
                int w = 23, h = 22;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(imgHeart, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else if (enemyAiType[enemyIndex] == 1) {
            if (actorStates[enemyIndex] == 0) {
                // 正常状态，带中毒/石化标记
                int w = 33, h = 40;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(imgArrow, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (enemyAlive2[enemyIndex] > 0) {
                    //绘制中毒符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("中毒", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (extraPetrifyTimers[enemyIndex] > 0) {
                    //绘制石化符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("石化", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (actorStates[enemyIndex] == 1) {
                // 阶段 5 时播放动画帧
                int w = 33, h = 40;
                int xx = dispX + 8;
                int yy = dispY - h;
                if (actionPhase == 5) {
                    int i = frameDelay / 4;
                    if (i < 3) {
                        xx = dispX + 8;
                        yy = dispY - 40;
                        g.setClip(xx, yy, 42, 40);
                        g.drawImage(imgStar, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        xx = dispX + 8;
                        yy = dispY - 40;
                        g.setClip(xx, yy, 33, 40);
                        g.drawImage(imgArrow, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    xx = dispX + 8;
                    yy = dispY - 40;
                    g.setClip(xx, yy, 33, 40);
                    g.drawImage(imgArrow, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                }
                return;
            } else if (actorStates[enemyIndex] == 4) {
                // 显示伤害数值
                int w = 33, h = 40;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(imgArrow, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (damageValues2[enemyIndex] != -1) {
                    g.setClip(0, 0, 176, 204);
                    g.setColor(0xffffff);
                    g.drawString("-" + damageValues2[enemyIndex], dispX + w, yy + h - frameDelay, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (actorStates[enemyIndex] == 2) {
                int w = 35, h = 40;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(imgBomb, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else if (enemyAiType[enemyIndex] == 2) {
            if (actorStates[enemyIndex] == 0) {
                // 正常状态，带中毒/石化标记
                int w = 17, h = 38;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(imgChest, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (enemyAlive2[enemyIndex] > 0) {
                    //绘制中毒符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("中毒", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (extraPetrifyTimers[enemyIndex] > 0) {
                    //绘制石化符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("石化", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (actorStates[enemyIndex] == 1) {
                // 阶段 5 时播放动画帧
                int w = 17, h = 38;
                int xx = dispX + 8;
                int yy = dispY - h;
                if (actionPhase == 5) {
                    int i = frameDelay / 4;
                    if (i < 3) {
                        w = 40;
                        h = 37;
                        xx = dispX + 8;
                        yy = dispY - h;
                        g.setClip(xx, yy, w, h);
                        g.drawImage(imgKey, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        xx = dispX + 8;
                        yy = dispY - 38;
                        g.setClip(xx, yy, 17, 38);
                        g.drawImage(imgChest, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    xx = dispX + 8;
                    yy = dispY - 38;
                    g.setClip(xx, yy, 17, 38);
                    g.drawImage(imgChest, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                }
                return;
            } else if (actorStates[enemyIndex] == 4) {
                // 显示伤害数值
                int w = 17, h = 38;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(imgChest, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (damageValues2[enemyIndex] != -1) {
                    g.setClip(0, 0, 176, 204);
                    g.setColor(0xffffff);
                    g.drawString("-" + damageValues2[enemyIndex], dispX + w, yy + h - frameDelay, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (actorStates[enemyIndex] == 2) {
                int w = 21, h = 37;
                // For types 2 to 4, the state-2 image is drawn 10 pixels left of dispX.
                int xx = dispX - 10;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(imgDoor, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else if (enemyAiType[enemyIndex] == 3) {
            if (actorStates[enemyIndex] == 0) {
                // 正常状态，带中毒/石化标记
                int w = 23, h = 40;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(imgSpike, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (enemyAlive2[enemyIndex] > 0) {
                    //绘制中毒符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("中毒", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (extraPetrifyTimers[enemyIndex] > 0) {
                    //绘制石化符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("石化", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (actorStates[enemyIndex] == 1) {
                // 阶段 5 时播放动画帧
                int w = 23, h = 40;
                int xx = dispX + 8;
                int yy = dispY - h;
                if (actionPhase == 5) {
                    int i = frameDelay / 4;
                    // This type uses three steps: frameDelay 0..7 shows the first cell, 8..11 the
                    // cell 58 pixels into the strip, and 12 on the idle sprite.
                    if (i < 2) {
                        xx = dispX + 8;
                        yy = dispY - 40;
                        g.setClip(xx, yy, 31, 40);
                        g.drawImage(imgSwitch, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    } else if (i < 3) {
                        xx = dispX + 8;
                        yy = dispY - 40;
                        g.setClip(xx, yy, 58, 40);
                        // Shifting the image left by 58 inside a 58-wide clip shows strip columns
                        // 58..115.
                        g.drawImage(imgSwitch, xx - 58, yy - 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        xx = dispX + 8;
                        yy = dispY - 40;
                        g.setClip(xx, yy, 23, 40);
                        g.drawImage(imgSpike, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    xx = dispX + 8;
                    yy = dispY - 39;
                    // Outside phase 5 the idle frame is 25x39, which differs from the 23x40 frame
                    // used in state 0.
                    g.setClip(xx, yy, 25, 39);
                    g.drawImage(imgSpike, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                }
                return;
            } else if (actorStates[enemyIndex] == 4) {
                // 显示伤害数值
                int w = 23, h = 40;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(imgSpike, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (damageValues2[enemyIndex] != -1) {
                    g.setClip(0, 0, 176, 204);
                    g.setColor(0xffffff);
                    g.drawString("-" + damageValues2[enemyIndex], dispX + w, yy + h - frameDelay, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (actorStates[enemyIndex] == 2) {
                int w = 25, h = 39;
                int xx = dispX - 10;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(imgSpring, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else if (enemyAiType[enemyIndex] == 4) {
            if (actorStates[enemyIndex] == 0) {
                // 正常状态，带中毒/石化标记
                int w = 52, h = 61;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(imgLadder, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (enemyAlive2[enemyIndex] > 0) {
                    //绘制中毒符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("中毒", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (extraPetrifyTimers[enemyIndex] > 0) {
                    //绘制石化符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("石化", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (actorStates[enemyIndex] == 1) {
                // 阶段 5 时播放动画帧
                int w = 52, h = 61;
                int xx = dispX + 8;
                int yy = dispY - h;
                if (actionPhase == 5) {
                    int i = frameDelay / 4;
                    // frameDelay 0..7 shows a 76-tall frame that reaches 15 pixels above the
                    // 61-tall idle sprite.
                    if (i < 2) {
                        w = 52;
                        h = 76;
                        xx = dispX + 8;
                        yy = dispY - h;
                        g.setClip(xx, yy, w, h);
                        g.drawImage(imgRope, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    } else if (i < 3) {
                        xx = dispX + 8;
                        yy = dispY - 53;
                        g.setClip(xx, yy, 103, 53);
                        // The middle step shows a 103x53 window taken from (97, 23) of the rope
                        // strip.
                        g.drawImage(imgRope, xx - 97, yy - 23, Graphics.TOP | Graphics.LEFT);
                    } else {
                        xx = dispX + 8;
                        yy = dispY - 61;
                        g.setClip(xx, yy, 52, 61);
                        g.drawImage(imgLadder, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    xx = dispX + 8;
                    yy = dispY - 61;
                    g.setClip(xx, yy, 52, 61);
                    g.drawImage(imgLadder, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                }
                return;
            } else if (actorStates[enemyIndex] == 4) {
                // 显示伤害数值
                int w = 52, h = 61;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(imgLadder, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (damageValues2[enemyIndex] != -1) {
                    g.setClip(0, 0, 176, 204);
                    g.setColor(0xffffff);
                    g.drawString("-" + damageValues2[enemyIndex], dispX + w, yy + h - frameDelay, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (actorStates[enemyIndex] == 2) {
                int w = 54, h = 53;
                int xx = dispX - 10;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(imgWater, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                return;
            }
        }
    }

    /**
     * 清空登记的图块清单
     */
    private void reset() {
        entryCount = 0;
        // Exactly 10 slots are cleared, so each list must hold at least 10 entries. A value of -1
        // marks an unused slot.
        for (int i = 0; i < 10; i++) {
            entryKinds[i] = -1;
            entryRows[i] = -1;
            entryCols[i] = -1;
            entryValues[i] = -1;
        }
    }

    /**
     * 登记一个图块
     */
    private void addEntry(byte dropped, int entryRows, int entryCols, int entryValues) {
        // There is no bounds check, so adding past the list length throws
        // ArrayIndexOutOfBoundsException. Run reset before each new batch. The parameters shadow
        // the fields, which is why this. is needed. The byte named dropped is the entry kind, not
        // the boolean field.
        this.entryKinds[this.entryCount] = dropped;
        this.entryRows[this.entryCount] = entryRows;
        this.entryCols[this.entryCount] = entryCols;
        this.entryValues[this.entryCount] = entryValues;
        this.entryCount++;
    }

    /**
     * 移除与当前种类相符的已登记图块，并释放其占用的格子
     */
    private void applyEntries() {
        for (int i = 0; i < this.entryCount; i++) {
            // Only entries whose kind equals the shared static currentKind are applied. The list
            // is not emptied here, so entries of other kinds stay registered.
            if (currentKind != this.entryKinds[i]) {
                continue;
            }
            // The row list holds the x index and the col list holds the y index. The map arrays
            // are indexed [y][x].
            int gx = this.entryRows[i];
            int gy = this.entryCols[i];
            int code = this.entryValues[i];
            // A stored byte b stands for code b + 127. Code 0 is byte -127 and code 3 is byte
            // -124. A removed cell holds -128 (0x80), which gives code -1 and so never matches an
            // entry again.
            if (this.mapTiles[gy][gx] + 127 == code) {
                this.mapTiles[gy][gx] = (byte) 0x80;
            }
            // The two layers are tested separately, so one entry can clear the same cell in both
            // layers.
            if (this.mapMeta[gy][gx] + 127 == code) {
                this.mapMeta[gy][gx] = (byte) 0x80;
            }

            // The freed footprint starts at (gx, gy) and is tileWidthUnits[code] cells wide and
            // tileHeightUnits[code] cells tall. It is freed even when neither layer matched the
            // code. It must lie inside blockedTiles or this loop throws.
            for (int x = 0; x < tileWidthUnits[code]; x++) {
                for (int y = 0; y < tileHeightUnits[code]; y++) {
                    this.blockedTiles[gy + y][gx + x] = false;
                }
            }
        }
    }

    /**
     * 统计表中不超过 (等级 - 2) 的项数
     */
    private int countLevels(int category) {
        int coun = 0;
        // Category 0 counts against hpSteps, category 1 against costSteps, and any other category
        // returns 0. At level 7 the threshold is 5, giving 4 for hpSteps and 5 for costSteps. A
        // level of 2 or less gives 0.
        if (category == 0) {
            for (int i = 0; i < this.hpSteps.length; i++) {
                // The threshold is two below unitLevels[category], so unitLevels must have an
                // entry for categories 0 and 1.
                if (hpSteps[i] <= (this.unitLevels[category] - 2)) {
                    coun++;
                }
            }
        } else if (category == 1) {
            for (int i = 0; i < this.costSteps.length; i++) {
                if (this.costSteps[i] <= (this.unitLevels[category] - 2)) {
                    coun++;
                }
            }
        }
        return coun;
    }

    // Draws the unit at the given index; the sprite frame follows its type, facing and walk step.
    private void drawUnit(Graphics g, int index) {
        if (this.enemyTypes[index] == 0) {
            int frame = 0;
            // The mode picks the first frame of a three-frame group: 2 gives 0, 3 gives 3, 0 gives
            // 6 and 1 gives 9; any other mode keeps group 0.
            switch (this.enemyModes[index]) {
                case 0:
                    frame = 6;
                    break;
                case 1:
                    frame = 9;
                    break;
                case 2:
                    frame = 0;
                    break;
                case 3:
                    frame = 3;
                    break;
            }
            // With enemyMaxX at -1 the unit holds the middle frame of its group instead of
            // cycling.
            if (this.enemyMaxX[index] != -1) {
                // The step advances every 4 ticks of enemyWait and runs 0,1,2,1; enemyWait 13
                // gives 13 / 4 = 3, then 3 % 4 = 3, mapped to 1.
                int step = (this.enemyWait[index] / 4) % 4;
                if (step == 3) {
                    step = 1;
                }
                frame += step;
            } else {
                frame++;
            }
            int srcX = barOffsetX[frame];
            int srcY = barOffsetY[frame];
            int width = barWidth[frame];
            int height = barHeight[frame];
            // Sprites are centred in an 18 px cell and bottom-aligned 14 px below the unit's y; a
            // width of 21 gives (18 - 21) / 2 = -1, since Java division truncates toward zero.
            int x = (this.enemyX2[index] + ((18 - width) / 2)) - this.cameraX;
            int y = ((this.enemyY2[index] + 14) - height) - this.cameraY;
            g.setClip(x, y, width, height);
            // Anchor 20 is TOP | LEFT; the sheet is shifted by the frame's source offset so that
            // the clip shows only that frame.
            g.drawImage(imgPanel, x - srcX, y - srcY, 20);
            return;
        }
        if (this.enemyTypes[index] == 8) {
            int frame = 0;
            // Mode 0 and any unlisted mode fall back to frame 0, the same as mode 3.
            if (this.enemyModes[index] == 3) {
                frame = 0;
            } else if (this.enemyModes[index] == 1) {
                frame = 1;
            } else if (this.enemyModes[index] == 2) {
                frame = 2;
            }
            int srcX = flagOffsetX[frame];
            int srcY = flagOffsetY[frame];
            int width = flagWidth[frame];
            int height = flagHeight[frame];
            int x = (this.enemyX2[index] + ((18 - width) / 2)) - this.cameraX;
            int y = ((this.enemyY2[index] + 14) - height) - this.cameraY;
            g.setClip(x, y, width, height);
            g.drawImage(imgFrame, x - srcX, y - srcY, 20);
            return;
        }
        if (this.enemyTypes[index] == 1) {
            // Type 1 always shows a fixed 23 x 31 region at sheet (0, 31), drawn 2 px left of the
            // unit's x.
            int x = (this.enemyX2[index] - 2) - this.cameraX;
            int y = ((this.enemyY2[index] + 14) - 31) - this.cameraY;
            g.setClip(x, y, 23, 31);
            g.drawImage(imgFrame, x - 0, y - 31, 20);
            return;
        }
        if (this.enemyTypes[index] == 2 || this.enemyTypes[index] == 3) {
            // Mode 3 shows frame 0 and every other mode frame 1.
            int frame = this.enemyModes[index] == 3 ? 0 : 1;
            int srcX = markerOffsetX[frame];
            int srcY = markerOffsetY[frame];
            int width = markerWidth[frame];
            int height = markerHeight[frame];
            int x = (this.enemyX2[index] + ((18 - width) / 2)) - this.cameraX;
            int y = ((this.enemyY2[index] + 14) - height) - this.cameraY;
            g.setClip(x, y, width, height);
            g.drawImage(imgFrame, x - srcX, y - srcY, 20);
            return;
        }
        if (this.enemyTypes[index] == 4) {
            int x = (this.enemyX2[index] + 0) - this.cameraX;
            int y = ((this.enemyY2[index] + 14) - 29) - this.cameraY;
            g.setClip(x, y, 19, 29);
            g.drawImage(imgFrame, x - 34, y - 63, 20);
            return;
        }
        if (this.enemyTypes[index] == 5) {
            int x = (this.enemyX2[index] + 0) - this.cameraX;
            int y = ((this.enemyY2[index] + 14) - 28) - this.cameraY;
            g.setClip(x, y, 17, 28);
            g.drawImage(imgFrame, x - 6, y - 64, 20);
            return;
        }
        if (this.enemyTypes[index] == 6) {
            int frame = 0;
            switch (this.enemyModes[index]) {
                case 0:
                    frame = 6;
                    break;
                case 1:
                    frame = 9;
                    break;
                case 2:
                    frame = 0;
                    break;
                case 3:
                    frame = 3;
                    break;
            }
            if (this.enemyMaxX[index] != -1) {
                // The step advances every 4 ticks of enemyWait and runs 0,1,2.
                int step = (this.enemyWait[index] / 4) % 3;
                if (step == 3) {
                    step = 1;
                }
                frame += step;
            } else {
                frame++;
            }
            // Source X for this unit type comes from festivalDays; the other three values come
            // from the icon tables.
            int srcX = festivalDays[frame];
            int srcY = iconOffsetY[frame];
            int width = iconWidth[frame];
            int height = iconHeight[frame];
            int x = (this.enemyX2[index] + ((18 - width) / 2)) - this.cameraX;
            int y = ((this.enemyY2[index] + 14) - height) - this.cameraY;
            g.setClip(x, y, width, height);
            g.drawImage(archerImage, x - srcX, y - srcY, 20);
            return;
        }
        if (this.enemyTypes[index] == 7) {
            int frame = 0;
            switch (this.enemyModes[index]) {
                case 0:
                    frame = 6;
                    break;
                case 1:
                    frame = 9;
                    break;
                case 2:
                    frame = 0;
                    break;
                case 3:
                    frame = 3;
                    break;
            }
            if (this.enemyMaxX[index] != -1) {
                int step = (this.enemyWait[index] / 4) % 3;
                if (step == 3) {
                    step = 1;
                }
                frame += step;
            } else {
                frame++;
            }
            int srcX = effectOffsetX[frame];
            int srcY = effectOffsetY[frame];
            int width = effectWidth[frame];
            int height = effectHeight[frame];
            int x = (this.enemyX2[index] + ((18 - width) / 2)) - this.cameraX;
            int y = ((this.enemyY2[index] + 14) - height) - this.cameraY;
            g.setClip(x, y, width, height);
            g.drawImage(c2Image, x - srcX, y - srcY, 20);
            return;
        }
        if (this.enemyTypes[index] == 0) {
            int frame = 0;
            switch (this.enemyModes[index]) {
                case 0:
                    frame = 6;
                    break;
                case 1:
                    frame = 9;
                    break;
                case 2:
                    frame = 0;
                    break;
                case 3:
                    frame = 3;
                    break;
            }
            if (this.enemyMaxX[index] != -1) {
                int step = (this.enemyWait[index] / 4) % 3;
                if (step == 3) {
                    step = 1;
                }
                frame += step;
            } else {
                frame++;
            }
            int srcX = barOffsetX[frame];
            int srcY = barOffsetY[frame];
            int width = barWidth[frame];
            int height = barHeight[frame];
            int x = (this.enemyX2[index] + ((18 - width) / 2)) - this.cameraX;
            int y = ((this.enemyY2[index] + 14) - height) - this.cameraY;
            g.setClip(x, y, width, height);
            g.drawImage(imgPanel, x - srcX, y - srcY, 20);
        }
    }

    public final void drawTileRange(Graphics g, int fromCol, int toCol, int fromRow, int toRow) {
        for (int row = fromRow; row <= toRow; row++) {
            for (int col = fromCol; col <= toCol; col++) {
                // The stored byte is shifted by 127, so -128 becomes -1 and marks an empty cell;
                // every other value gives a tile index from 0 to 254.
                int tile = this.mapTiles[row][col] + 127;
                if (tile != -1) {
                    // Cells are 16 px, so col << 4 is col * 16; both ranges are inclusive at each
                    // end.
                    drawImageTile(g, tile, (col << 4) - this.cameraX, (row << 4) - this.cameraY);
                }
            }
        }
    }

    public final void drawTileRangeFiltered(Graphics g, int fromCol, int toCol, int fromRow, int toRow, boolean z) {
        for (int row = fromRow; row <= toRow; row++) {
            for (int col = fromCol; col <= toCol; col++) {
                int tile = this.mapMeta[row][col] + 127;
                // Only tiles whose isPassable result equals z are drawn, so the same layer can be
                // drawn in two passes with z false and z true.
                if (tile != -1 && isPassable(tile) == z) {
                    drawImageTile(g, tile, (col << 4) - this.cameraX, (row << 4) - this.cameraY);
                }
            }
        }
    }

    public final void drawImageTile(Graphics g, int tile, int x, int y) {
        // imgCache must already hold the image for this slot, so loadImagesForState has to run for
        // the current kind first.
        int imageIndex = tileImageIndex[tile];
        // The clip is the tile's footprint in 16 px cells, and the sheet is shifted left and up by
        // whole cells so that only the wanted part shows; variant 2 and flag 1 draw the sheet at
        // (x - 32, y - 16).
        g.setClip(x, y, tileWidthUnits[tile] << 4, tileHeightUnits[tile] << 4);
        int drawX = x - (tileFrameIndex[tile] << 4);
        int drawY = y - (tileTransform[tile] << 4);
        g.drawImage(imgCache[imageIndex], drawX, drawY, 20);
    }

    public final void nextAnimFrame() {
        // Cycles 0..5; drawPlayer halves it to get the walk step.
        this.animFrame3 = (this.animFrame3 + 1) % 6;
    }

    public final void scrollToPlayer() {
        int screenX = this.playerX - this.cameraX;
        int screenY = this.playerY - this.cameraY;
        // The player moves freely while its screen position stays within 48..112 horizontally and
        // 48..140 vertically; the camera only moves once it leaves that box.
        if (screenX < 48) {
            this.cameraX = this.playerX - 48;
            if (this.cameraX < 0) {
                this.cameraX = 0;
            }
        } else if (screenX > 112) {
            // Scrolling right puts the player's right edge (x + 16) 48 px inside the right border
            // of the 176 px wide view: playerX 200 gives cameraX 88, so the player lands at
            // screen x 112.
            this.cameraX = ((this.playerX + 48) + 16) - 176;
            // The right and bottom clamps apply only in the scroll-right and scroll-down branches,
            // and the left and top clamps only in the opposite ones.
            if (this.cameraX + 176 > this.pixelWidth) {
                this.cameraX = this.pixelWidth - 176;
            }
        }
        if (screenY < 48) {
            this.cameraY = this.playerY - 48;
            if (this.cameraY < 0) {
                this.cameraY = 0;
                return;
            }
        } else if (screenY > 140) {
            // Scrolling down puts the player's bottom edge (y + 16) 48 px above the bottom of the
            // 204 px tall view: playerY 300 gives cameraY 160, so the player's top is at
            // screen y 140.
            this.cameraY = ((this.playerY + 48) + 16) - 204;
            if (this.cameraY + 204 > this.pixelHeight) {
                this.cameraY = this.pixelHeight - 204;
            }
        }
    }

    public final void updateBlockedTiles() {
        for (int layer = 0; layer < 2; layer++) {
            for (int col = 0; col < this.mapWidth; col++) {
                for (int row = 0; row < this.mapHeight; row++) {
                    // Both layers are scanned; layer 0 reads mapTiles and layer 1 reads mapMeta,
                    // with the same +127 shift and -1 meaning empty.
                    int tile = layer == 0 ? this.mapTiles[row][col] + 127 : this.mapMeta[row][col] + 127;
                    if (tile != -1 && isPassable(tile)) {
                        // A tile's footprint is tileWidthUnits cells wide and tileHeightUnits cells
                        // tall, starting at its own cell; a footprint running past the map edge
                        // throws ArrayIndexOutOfBoundsException.
                        for (int dx = 0; dx < tileWidthUnits[tile]; dx++) {
                            for (int dy = 0; dy < tileHeightUnits[tile]; dy++) {
                                // Entries are only ever set to true here, so cells marked by an
                                // earlier map stay marked unless blockedTiles is reset first.
                                this.blockedTiles[row + dy][col + dx] = true;
                            }
                        }
                    }
                }
            }
        }
    }

    public final String describeLevel(int member) {
        String str;
        // unitLevels holds the level, 25 being the cap, and it is shown minus 2, so the cap reads
        // as level 23.
        if (this.unitLevels[member] == 25) {
            str = "$已到达等级上限";
        } else {
            // The remaining experience is experienceNeeded minus the current experience in
            // experience2.
            str = new StringBuffer().append("$升级需要经验值 ").append(this.experienceNeeded[member] - this.experience2[member]).toString();
        }
        // '$' separates the fields in the returned text.
        return new StringBuffer().append(characterNames[member]).append("$等级 ").append(this.unitLevels[member] - 2).append("$经验值 ").append(this.experience2[member]).append(str).append("$金钱 ").append(this.gold).append("$生命 ").append(this.hp[member]).append("/").append(this.attack[member]).append("$魔法 ").append(this.mp[member]).append("/").append(this.levels[member]).toString();
    }

    public final void drawPlayer(Graphics g) {
        // Nothing is drawn unless dropped is true, and then only for dialogStyle 0, 3 or 5.
        if (!this.dropped) {
            return;
        }
        if (dialogStyle == 0 || dialogStyle == 5 || dialogStyle == 3) {
            int frame = 0;
            // The facing picks the first of three frames: 2 gives 0, 3 gives 3, 0 gives 6 and 1
            // gives 9. Example: facing 1 with step 2 gives frame 11, a 20 x 27 region at sheet
            // (43, 88).
            switch (this.facing) {
                case 0:
                    frame = 6;
                    break;
                case 1:
                    frame = 9;
                    break;
                case 2:
                    frame = 0;
                    break;
                case 3:
                    frame = 3;
                    break;
            }
            // A zero grid step on both axes shows the middle frame of the facing as the standing
            // pose.
            if (this.boardWidth == 0 & this.boardHeight == 0) {
                frame++;
            } else {
                // animFrame3 runs 0..5, so step runs 0,0,1,1,2,2 and the walk frame changes every
                // second tick.
                int step = (this.animFrame3 / 2) % 4;
                if (step == 3) {
                    step = 1;
                }
                frame += step;
            }
            int width = dayCounts[frame];
            int height = dayLengths[frame];
            int srcX = dayOffsets[frame];
            int srcY = daysPerMonth[frame];
            // The sprite is centred in a 22 px cell and its bottom sits 14 px below playerY;
            // with width 20 it is drawn 1 px right of playerX.
            int x = (this.playerX + ((22 - width) / 2)) - this.cameraX;
            int y = ((this.playerY + 14) - height) - this.cameraY;
            // Under facing 0, frames 6 and 8 are nudged one pixel left and right.
            if (this.facing == 0) {
                if (frame == 6) {
                    x--;
                } else if (frame == 8) {
                    x++;
                }
            }
            g.setClip(x, y, width, height);
            g.drawImage(playerImage, x - srcX, y - srcY, 20);
        }
    }

    public final boolean incrementCounter(int item) {
        // dayTime rises with every counter, so it holds the total across all items; there is no
        // upper bound and the result is always true.
        this.dayTime++;
        this.actionCounters[item]++;
        return true;
    }

    public final void applyStatBonus(int member, int item) {
        // An item is spent only when its counter is above zero; an item index outside 0..5 is
        // still spent but changes no stat.
        if (this.actionCounters[item] > 0) {
            this.dayTime--;
            this.actionCounters[item]--;
            switch (item) {
                case 0:
                    // damage and fadeTime keep the amount actually restored after the cap: HP 950
                    // of 1000 with item 1 (+500) ends at 1000, and damage becomes 50.
                    this.damage = this.hp[member];
                    this.hp[member] = this.hp[member] + 100;
                    this.hp[member] = this.hp[member] > this.attack[member] ? this.attack[member] : this.hp[member];
                    this.damage = this.hp[member] - this.damage;
                    return;
                case 1:
                    this.damage = this.hp[member];
                    this.hp[member] = this.hp[member] + 500;
                    this.hp[member] = this.hp[member] > this.attack[member] ? this.attack[member] : this.hp[member];
                    this.damage = this.hp[member] - this.damage;
                    return;
                case 2:
                    this.fadeTime = this.mp[member];
                    this.mp[member] = this.mp[member] + 50;
                    this.mp[member] = this.mp[member] > this.levels[member] ? this.levels[member] : this.mp[member];
                    this.fadeTime = this.mp[member] - this.fadeTime;
                    return;
                case 3:
                    this.fadeTime = this.mp[member];
                    this.mp[member] = this.mp[member] + 300;
                    this.mp[member] = this.mp[member] > this.levels[member] ? this.levels[member] : this.mp[member];
                    this.fadeTime = this.mp[member] - this.fadeTime;
                    return;
                case 4:
                    this.damage = this.hp[member];
                    this.hp[member] = this.hp[member] + 200;
                    this.hp[member] = this.hp[member] > this.attack[member] ? this.attack[member] : this.hp[member];
                    this.damage = this.hp[member] - this.damage;
                    this.fadeTime = this.mp[member];
                    this.mp[member] = this.mp[member] + 200;
                    this.mp[member] = this.mp[member] > this.levels[member] ? this.levels[member] : this.mp[member];
                    this.fadeTime = this.mp[member] - this.fadeTime;
                    return;
                case 5:
                    this.damage = this.hp[member];
                    this.hp[member] = this.hp[member] + 500;
                    this.hp[member] = this.hp[member] > this.attack[member] ? this.attack[member] : this.hp[member];
                    this.damage = this.hp[member] - this.damage;
                    this.fadeTime = this.mp[member];
                    this.mp[member] = this.mp[member] + 500;
                    this.mp[member] = this.mp[member] > this.levels[member] ? this.levels[member] : this.mp[member];
                    this.fadeTime = this.mp[member] - this.fadeTime;
                    return;
            }
        }
    }

    public final int countActiveCounters() {
        int count = 0;
        // The loop runs over counterIndices.length (7), so actionCounters needs at least seven
        // entries.
        for (int item = 0; item < counterIndices.length; item++) {
            if (this.actionCounters[item] > 0) {
                count++;
            }
        }
        return count;
    }

    // Returns the counter index of the n-th non-empty counter, or the array length if there is none.
    public final int findActiveIndex(int position) {
        int item = 0;
        // found starts at -1, so position 0 is the first non-empty counter: counters {0, 3, 0, 2}
        // with position 1 give index 3.
        int found = -1;
        for (; item < this.actionCounters.length; item++) {
            if (this.actionCounters[item] > 0) {
                found++;
            }
            if (found == position) {
                break;
            }
        }
        return item;
    }

    public final void loadImagesForState() {
        // Only kinds 2 to 5 replace the background; kinds 0 and 1 keep whatever backgroundImage
        // already holds.
        if (currentKind == 2) {
            backgroundImage = loadImage("bgsw");
        } else if (currentKind == 3) {
            backgroundImage = loadImage("bgmw");
        } else if (currentKind == 4) {
            backgroundImage = loadImage("bgshl");
        } else if (currentKind == 5) {
            backgroundImage = loadImage("bgzzh");
        }
        // Each kind fills only its own slots and clears none, so slots loaded for an earlier kind
        // keep their images; several slots, such as 18, 25 and 37, are shared between kinds.
        switch (currentKind) {
            case 0:
                imgCache[0] = loadImage("0");
                imgCache[1] = loadImage("1");
                imgCache[2] = loadImage("2");
                imgCache[3] = loadImage("3");
                imgCache[4] = loadImage("4");
                return;
            case 1:
                imgCache[5] = loadImage("5");
                imgCache[6] = loadImage("6");
                imgCache[7] = loadImage("7");
                imgCache[8] = loadImage("8");
                imgCache[9] = loadImage("9");
                imgCache[10] = loadImage("10");
                imgCache[11] = loadImage("11");
                imgCache[12] = loadImage("12");
                imgCache[13] = loadImage("13");
                imgCache[14] = loadImage("14");
                imgCache[15] = loadImage("15");
                imgCache[16] = loadImage("16");
                imgCache[17] = loadImage("17");
                imgCache[18] = loadImage("18");
                imgCache[20] = loadImage("20");
                imgCache[21] = loadImage("21");
                imgCache[22] = loadImage("22");
                imgCache[36] = loadImage("36");
                imgCache[37] = loadImage("37");
                return;
            case 2:
                imgCache[18] = loadImage("18");
                imgCache[23] = loadImage("23");
                imgCache[24] = loadImage("24");
                imgCache[25] = loadImage("25");
                imgCache[26] = loadImage("26");
                imgCache[27] = loadImage("27");
                imgCache[37] = loadImage("37");
                return;
            case 3:
                imgCache[18] = loadImage("18");
                imgCache[23] = loadImage("23");
                imgCache[25] = loadImage("25");
                imgCache[26] = loadImage("26");
                imgCache[27] = loadImage("27");
                imgCache[28] = loadImage("28");
                imgCache[37] = loadImage("37");
                return;
            case 4:
                imgCache[4] = loadImage("4");
                imgCache[25] = loadImage("25");
                imgCache[29] = loadImage("29");
                imgCache[30] = loadImage("30");
                imgCache[31] = loadImage("31");
                imgCache[32] = loadImage("32");
                imgCache[35] = loadImage("35");
                return;
            case 5:
                imgCache[1] = loadImage("1");
                imgCache[30] = loadImage("30");
                imgCache[31] = loadImage("31");
                imgCache[32] = loadImage("32");
                imgCache[33] = loadImage("33");
                imgCache[34] = loadImage("34");
                imgCache[36] = loadImage("36");
                return;
            default:
                return;
        }
    }

    public final void reloadAllImages() {
        backgroundImage = getSpriteSheet();
        // The slot lists here match loadImagesForState kind for kind, so a slot added to one must
        // also be added to the other.
        switch (currentKind) {
            case 0:
                imgCache[0] = getSpriteSheet();
                imgCache[1] = getSpriteSheet();
                imgCache[2] = getSpriteSheet();
                imgCache[3] = getSpriteSheet();
                imgCache[4] = getSpriteSheet();
                break;
            case 1:
                imgCache[5] = getSpriteSheet();
                imgCache[6] = getSpriteSheet();
                imgCache[7] = getSpriteSheet();
                imgCache[8] = getSpriteSheet();
                imgCache[9] = getSpriteSheet();
                imgCache[10] = getSpriteSheet();
                imgCache[11] = getSpriteSheet();
                imgCache[12] = getSpriteSheet();
                imgCache[13] = getSpriteSheet();
                imgCache[14] = getSpriteSheet();
                imgCache[15] = getSpriteSheet();
                imgCache[16] = getSpriteSheet();
                imgCache[17] = getSpriteSheet();
                imgCache[18] = getSpriteSheet();
                imgCache[20] = getSpriteSheet();
                imgCache[21] = getSpriteSheet();
                imgCache[22] = getSpriteSheet();
                imgCache[36] = getSpriteSheet();
                imgCache[37] = getSpriteSheet();
                break;
            case 2:
                imgCache[18] = getSpriteSheet();
                imgCache[23] = getSpriteSheet();
                imgCache[24] = getSpriteSheet();
                imgCache[25] = getSpriteSheet();
                imgCache[26] = getSpriteSheet();
                imgCache[27] = getSpriteSheet();
                imgCache[37] = getSpriteSheet();
                break;
            case 3:
                imgCache[18] = getSpriteSheet();
                imgCache[23] = getSpriteSheet();
                imgCache[25] = getSpriteSheet();
                imgCache[26] = getSpriteSheet();
                imgCache[27] = getSpriteSheet();
                imgCache[28] = getSpriteSheet();
                imgCache[37] = getSpriteSheet();
                break;
            case 4:
                imgCache[4] = getSpriteSheet();
                imgCache[25] = getSpriteSheet();
                imgCache[29] = getSpriteSheet();
                imgCache[30] = getSpriteSheet();
                imgCache[31] = getSpriteSheet();
                imgCache[32] = getSpriteSheet();
                imgCache[35] = getSpriteSheet();
                break;
            case 5:
                imgCache[1] = getSpriteSheet();
                imgCache[30] = getSpriteSheet();
                imgCache[31] = getSpriteSheet();
                imgCache[32] = getSpriteSheet();
                imgCache[33] = getSpriteSheet();
                imgCache[34] = getSpriteSheet();
                imgCache[36] = getSpriteSheet();
                break;
        }
        // Only a request to the VM to reclaim the images just dropped from the cache; collection
        // is not guaranteed.
        System.gc();
    }
}
