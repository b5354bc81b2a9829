import javax.microedition.lcdui.Image;

public final class GameLogic
{
    public static GameController liveController;
    public static int magicNumber          = 8888;
    public static boolean optionSound      = false;
    public static boolean optionVibrate    = false;
    public static boolean optionHint       = false;
    public static byte currentRoom;
    public static byte currentChapter;
    public static byte currentScene;
    public static byte gameMode;
    public static byte gameState;

    public int mapWidth;
    public int mapHeight;
    public int viewWidth;
    public int viewHeight;
    public byte[][] tileLayer;
    public byte[][] objectLayer;
    public boolean[][] visitedTiles;
    public int cameraX;
    public int cameraY;
    public boolean cameraLocked;
    public int scrollX;
    public int scrollY;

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
    private int[] particleX;
    private int[] particleY;
    private int[] particleTimer;
    private byte menuIndex;
    private byte subMenuIndex;
    public byte[] heroDirection;
    public int[] heroX;
    public int[] heroY;
    public int[] heroHp;
    public int[] heroMaxHp;
    public int[] heroAttack;
    public int[] heroDefense;
    public int activeHero;
    public byte playerDirection;
    public int playerX;
    public int playerY;
    public int targetX;
    public int targetY;
    public int moveStep;
    public int animFrame;
    public boolean playerMoving;
    public static final String[] heroNames = {"\u827e\u514b\u65af", "\u827e\u7c73"};
    /**
     * There are twelve hero frames, and their Y values group them into four rows of three. The
     * enemy, enemy2 and enemy3 tables follow the same four-by-three layout.
     */
    public static final int[] heroFrameX = {0, 22, 44, 5, 24, 42, 2, 22, 44, 2, 23, 43};
    public static final int[] heroFrameY = {0, 0, 0, 30, 29, 28, 59, 58, 59, 88, 87, 88};
    public static final int[] heroFrameW = {22, 22, 22, 19, 19, 18, 19, 22, 20, 21, 20, 20};
    public static final int[] heroFrameH = {28, 28, 28, 27, 28, 29, 27, 28, 26, 27, 28, 27};
    public int itemTotal;
    public int[] itemCounts;
    public int gold;
    public int score;
    public int level;
    public int experience;
    public static final byte[] itemIds = {0, 1, 2, 3, 4, 5, 6};
    public static final int[] itemPrices = {30, 70, 40, 90, 50, 100, 60};

    // Enemies
    public int enemyCount;
    public byte[] enemyRoom;
    public int[] enemyX;
    public int[] enemyY;
    public int[] enemyType;
    public byte[] enemyDirection;
    public int[] enemyMinPos;
    public int[] enemyMaxPos;
    public int[] enemyAnimFrame;
    public boolean[] enemyAlive;
    public static final int[] enemyFrameX = {1, 20, 42, 6, 22, 37, 0, 19, 40, 5, 22, 38};
    public static final int[] enemyFrameY = {0, 0, 0, 32, 31, 31, 63, 62, 62, 94, 93, 94};
    public static final int[] enemyFrameW = {17, 20, 17, 15, 15, 16, 19, 21, 19, 17, 15, 16};
    public static final int[] enemyFrameH = {30, 30, 30, 29, 30, 30, 29, 30, 30, 29, 30, 29};
    public static final int[] enemy2FrameX = {1, 19, 40, 7, 21, 35, 1, 19, 39, 7, 22, 35};
    public static final int[] enemy2FrameY = {2, 1, 2, 31, 30, 30, 60, 59, 60, 89, 88, 89};
    public static final int[] enemy2FrameW = {16, 19, 16, 14, 14, 14, 17, 19, 17, 13, 12, 14};
    public static final int[] enemy2FrameH = {26, 27, 26, 26, 27, 27, 26, 27, 26, 26, 27, 26};
    public static final int[] enemy3FrameX = {0, 22, 48, 6, 26, 44, 1, 23, 47, 7, 26, 44};
    public static final int[] enemy3FrameY = {1, 0, 1, 30, 29, 30, 59, 58, 59, 88, 87, 88};
    public static final int[] enemy3FrameW = {21, 24, 21, 18, 17, 19, 22, 24, 22, 17, 17, 18};
    public static final int[] enemy3FrameH = {27, 28, 27, 27, 28, 27, 27, 28, 27, 27, 28, 27};
    public static final int[] npcFrameX = {27, 43};
    public static final int[] npcFrameY = {32, 32};
    public static final int[] npcFrameW = {14, 14};
    public static final int[] npcFrameH = {28, 28};
    public static final int[] effectFrameX = {0, 21, 41};
    public static final int[] effectFrameY = {0, 0, 0};
    public static final int[] effectFrameW = {19, 19, 21};
    public static final int[] effectFrameH = {29, 29, 29};
    private int effectCount;
    private byte[] effectType;
    private int[] effectX;
    private int[] effectY;
    private int[] effectTimer;
    public int dialogIndex;
    private byte eventFlag01;
    private byte eventFlag02;
    private byte eventFlag03;
    private byte eventFlag04;
    private byte eventFlag05;
    private byte eventFlag06;
    private byte eventFlag07;
    private byte eventFlag08;
    private byte eventFlag09;
    private byte eventFlag10;
    private byte eventFlag11;
    private byte eventFlag12;
    private byte eventFlag13;
    private byte eventFlag14;
    private byte eventFlag15;
    private byte eventFlag16;
    private byte eventFlag17;
    private byte eventFlag18;
    private byte eventFlag19;
    private byte eventFlag20;
    private byte eventFlag21;
    private byte eventFlag22;
    private byte eventFlag23;
    private byte eventFlag24;
    private byte eventFlag25;
    public boolean dialogVisible;
    public short timer;
    public int shakeX;
    public int shakeY;
    public static final int[][] levelTable = {{50, 0, 10}, {100, 20, 40}, {280, 0, 100}, {1000, 7000, 300}, {1500, 8000, 400}};
    private int bossState;
    private boolean bossActive;
    private int bossX;
    private int bossY;
    private int bossHp;
    private int bossTimer;
    private int bossFrame;
    private int bossPhase;
    private boolean bossHit;
    private int attackX;
    private int attackY;
    private int attackWidth;
    private int attackHeight;
    private int attackTimer;
    private int attackFrame;
    private int attackDir;
    private int attackPower;
    private int attackRange;
    private int attackCooldown;
    private int[] shotX;
    private int[] shotY;
    public int[] bulletX;
    public int[] bulletY;
    public int[] bulletDir;
    public int[] bulletTimer;
    public int[] bulletActive;
    private int missileCount;
    private int[] trapX;
    private int[] trapY;
    private int[] trapWidth;
    private int[] trapHeight;
    private int[] trapTimer;
    private int[] trapState;
    private int[] platformX;
    private int[] platformY;
    private int[] platformMinX;
    private int[] platformMaxX;
    private int[] platformDir;
    private int[] platformSpeed;
    public static final int[] skillCost = {2, 5, 5, 5};
    public static final int[] skillDamage = {25, 40, 50, 50};
    public static final boolean[] skillUnlocked = {false, false, false, false};
    public static final int[] weaponCost = {2, 3, 5, 5, 5, 7, 10};
    public static final int[] weaponDamage = {25, 30, 40, 50, 50, 100, 150};
    public static final boolean[] weaponSpecial = {false, false, false, false, false, true, true};

    // Rendering
    public static Image playerImage;
    public static Image skillParticleImage;
    public static Image controlpad_origin;
    public static Image imgCloud;
    public static Image imgBlock;
    public static Image imgItem;
    public static Image imgFrame;
    public static Image imgMenu;
    public static Image imgDialog;
    public static Image imgFont;
    public static Image imgHud;
    public static Image imgNumbers;
    public static Image imgTitle;
    public static Image imgCache[];
    public static Image imgEnemy;
    public static Image imgBoss;
    public static Image imgNpc;
    public static Image imgEffect;
    public static Image imgBullet;
    public static Image imgTrap;
    public static Image imgPlatform;
    public static Image imgDoor;
    public static Image imgKey;
    public static Image imgChest;
    public static Image imgCoin;
    public static Image imgHeart;
    public static Image imgArrow;
    public static Image imgShadow;
    public static Image imgExplosion;
    public static Image imgPortrait;
    public static Image imgShop;
    public static Image imgMap;
    public static Image imgLogo;
    public static Image imgBackground;

    // class constructor
    public GameLogic(GameController controller)
    {
        // liveController is static, so each new GameLogic replaces the controller seen by every
        // instance. loadImage goes through this field, so it needs a GameLogic to have been
        // constructed first.
        liveController = controller;
        frameCounter = 0;
        // Capacities are fixed here: 30 particles, 10 effects, 2 bullets, 3 traps and 3 platforms.
        // Nothing in this code grows them.
        particleX = new int[30];
        particleY = new int[30];
        particleTimer = new int[30];
        effectType = new byte[10];
        effectX = new int[10];
        effectY = new int[10];
        effectTimer = new int[10];
        shotX = new int[2];
        shotY = new int[2];
        bulletX = new int[2];
        bulletY = new int[2];
        bulletDir = new int[2];
        bulletTimer = new int[2];
        bulletActive = new int[2];
        trapX = new int[3];
        trapY = new int[3];
        trapWidth = new int[3];
        trapHeight = new int[3];
        trapTimer = new int[3];
        trapState = new int[3];
        platformX = new int[3];
        platformY = new int[3];
        platformMinX = new int[3];
        platformMaxX = new int[3];
        platformDir = new int[3];
        platformSpeed = new int[3];
        // itemCounts has 7 slots, matching the seven entries of itemIds and itemPrices.
        itemCounts = new int[7];
        // The tileImageIndex values run from 0 to 37, which fits these 38 slots.
        imgCache = new Image[38];
        heroDirection = new byte[2];
        heroX = new int[2];
        heroY = new int[2];
        heroHp = new int[2];
        heroMaxHp = new int[2];
        heroAttack = new int[2];
        heroDefense = new int[2];
        bulletX = new int[2];
        // reset() is called only after every array above has been allocated.
        reset();
    }

    // helper functions (reuses from controller)
    public final Image loadImage(String fileName)
    {
        return liveController.loadImage(fileName);
    }

    public final Image getSpriteSheet()
    {
        return GameController.spriteSheet;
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
            // The non-short-circuit & evaluates all three tests, so enemyAlive, enemyRoom and
            // enemyMaxPos must each hold at least enemyCount entries. An enemyMaxPos of -1 keeps
            // an enemy fixed in place, and enemies outside currentRoom do not move.
            if(enemyAlive[index] & enemyRoom[index] == currentRoom & enemyMaxPos[index] != -1)
            {
                int x = enemyX[index];
                int y = enemyY[index];
                // minPos and maxPos bound x while the direction is 3 or 1, and y while it is 0 or
                // 2. A patrol therefore runs along one axis only, and each step is 2 pixels.
                int minPos = enemyMinPos[index];
                int maxPos = enemyMaxPos[index];
                if(enemyType[index] == 8)
                {
                    if(enemyDirection[index] == 3)
                    {
                        int next = x - 2;
                        if(!collidesWithPlayer(next, y))
                        {
                            // The frame counter wraps at 48.
                            enemyAnimFrame[index] = (enemyAnimFrame[index] + 1) % 48;
                            if(next < minPos)
                            {
                                enemyDirection[index] = 1;
                            } else
                            if((x >= (minPos + maxPos) / 2) & (next < (minPos + maxPos) / 2))
                            {
                                enemyX[index] = next;
                                enemyDirection[index] = 2;
                                enemyAnimFrame[index] = 0;
                            } else
                            {
                                enemyX[index] = next;
                            }
                        }
                    } else
                    if(enemyDirection[index] == 1)
                    {
                        int next = x + 2;
                        if(!collidesWithPlayer(next, y))
                        {
                            if(next > maxPos)
                            {
                                enemyDirection[index] = 3;
                            } else
                            if((x <= (minPos + maxPos) / 2) & (next > (minPos + maxPos) / 2))
                            {
                                enemyX[index] = next;
                                enemyDirection[index] = 2;
                                enemyAnimFrame[index] = 0;
                            } else
                            {
                                enemyX[index] = next;
                            }
                        }
                    } else
                    if(enemyDirection[index] == 2)
                    {
                        enemyAnimFrame[index] = (enemyAnimFrame[index] + 1) % 48;
                        if(enemyAnimFrame[index] == 20)
                        {
                            // The comparisons are strict, but the crossing tests always leave x
                            // strictly on one side of the midpoint, so one branch always applies
                            // after a crossing. With midpoint 150, a pause entered at 149 resumes
                            // leftward and one entered at 151 resumes rightward.
                            if(enemyX[index] > (minPos + maxPos) / 2)
                            {
                                enemyDirection[index] = 1;
                            } else
                            if(enemyX[index] < (minPos + maxPos) / 2)
                            {
                                enemyDirection[index] = 3;
                            }
                        }
                    }
                } else
                if(enemyDirection[index] == 3)
                {
                    // Other types test the range before the player, so they turn at an end even
                    // when the player is in the way. They stand still only while the next step
                    // would touch the player.
                    int next;
                    if((next = enemyX[index] - 2) < minPos)
                    {
                        enemyDirection[index] = 1;
                    } else
                    if(!collidesWithPlayer(next, y))
                    {
                        enemyAnimFrame[index] = (enemyAnimFrame[index] + 1) % 48;
                        enemyX[index] = next;
                    }
                } else
                if(enemyDirection[index] == 1)
                {
                    int next;
                    if((next = enemyX[index] + 2) > maxPos)
                    {
                        enemyDirection[index] = 3;
                    } else
                    if(!collidesWithPlayer(next, y))
                    {
                        enemyAnimFrame[index] = (enemyAnimFrame[index] + 1) % 48;
                        enemyX[index] = next;
                    }
                } else
                if(enemyDirection[index] == 0)
                {
                    int next;
                    // Direction 0 decreases y and turns to 2 when the next step would go below
                    // minPos. Direction 2 increases y and turns back to 0 past maxPos.
                    if((next = enemyY[index] - 2) < minPos)
                    {
                        enemyDirection[index] = 2;
                    } else
                    if(!collidesWithPlayer(x, next))
                    {
                        enemyAnimFrame[index] = (enemyAnimFrame[index] + 1) % 48;
                        enemyY[index] = next;
                    }
                } else
                if(enemyDirection[index] == 2)
                {
                    int next;
                    if((next = enemyY[index] + 2) > maxPos)
                    {
                        enemyDirection[index] = 0;
                    } else
                    if(!collidesWithPlayer(x, next))
                    {
                        enemyAnimFrame[index] = (enemyAnimFrame[index] + 1) % 48;
                        enemyY[index] = next;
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
        if(liveController.rectsIntersect(playerX - 1, playerY - 1, 24, 16, x - 1, y - 1, 20, 16))
        {
            return true;
        } else
        {
            return false;
        }
    }

}
