/*
 * Runs a tile-map game with turn-based battles for MIDP on a 176 by 204 screen. Each tick, update
 * plays or stops music by gameState, runs the per-state scene update, and then runs the key
 * handler for the same gameState; paintScene draws what that state needs, often drawing the state
 * saved in previousState beneath an overlay. The map side loads tile layers and people from
 * resources, marks blocked cells, moves and depth-sorts sprites, and runs scripted events and
 * exits keyed on currentMap and a set of byte progress flags. Battles are a state machine in
 * actionPhase and phaseTicks, left through startTransition, and saveGame and loadGame write and
 * read the game fields in one fixed order. gameState, previousState, earlierState, keyCode and
 * canvas are static and shared with the screen class, and currentMap must be set before
 * loadImages, loadMap or loadMapImages run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// GameLogic：游戏的业务逻辑 —— 地图与物品加载、位图资源释放与重载、
// 游戏内按键状态机(handleMapKey/handleMemberChoiceKey/handleBattleKey…)。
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
     * keyCode starts at 8888, and handleShopKey writes the same value back after every shop key
     * it handles.
     */
    public static int keyCode = 8888;
    /**
     * When true, handleInput keeps keyCode for the next tick instead of clearing it.
     */
    public static boolean keyHeld = false;
    /**
     * Set true when play is left for screen 1, either through game-menu entry 0 or key -21 on the
     * pause screen (state 17). newGame, continueGame and loadGame clear it again.
     */
    public static boolean canContinue    = false;
    /** 切换地图进行中 */
    public static boolean loading = false;
    /** 当前地图编号 */
    public static byte currentMap;
    /** 提示信息的显示方式 */
    public static byte gameState;
    /**
     * Together with earlierState and earliestState this forms a return stack, which state 17 pops one
     * level at a time.
     */
    public static byte previousState;
    /**
     * Second level of the return stack. showStatusMessage copies previousState into it, and
     * updateTransition and the state-17 pop shift it back into previousState.
     */
    public static byte earlierState;
    /**
     * Third level of the return stack. Only the state-17 pop reads it, shifting it into
     * earlierState.
     */
    public static byte earliestState;

    /** 地图宽(格) */
    public int mapWidth;
    /** 地图高(格) */
    public int mapHeight;
    /**
     * Map width in pixels, mapWidth times 16, set by loadMap. movePlayer's bounds test and the
     * right-edge clamp in scrollToPlayer use it.
     */
    public int pixelWidth;
    /**
     * Map height in pixels, mapHeight times 16. movePlayer and the bottom clamp in scrollToPlayer
     * read it.
     */
    public int pixelHeight;
    // 游戏地图数据
    public byte[][] mapTiles;                      // 地图块数据，-128表示已移除
    public byte[][] objectLayer;                       // 地图图块描述，-128表示已移除
    /**
     * Indexed [row][col] in 16-pixel cells. updateBlockedTiles sets a cell true when a solid
     * tile's footprint covers it, applyEntries clears the footprint of a removed tile, and
     * movePlayer refuses any step whose probe points land on a true cell.
     */
    public boolean[][] blockedTiles;               // 格子占用标记
    /**
     * Left edge, in map pixels, of the 176-pixel-wide view. scrollToPlayer moves it, changeMap
     * resets it to 0, and every map draw subtracts it from world x.
     */
    public int cameraX;
    /**
     * Top edge, in map pixels, of the 204-pixel-tall view; it is handled the same way as cameraX.
     */
    public int cameraY;
    /** 动作键按下 */
    public boolean canAct;
    /**
     * Step counter shared by several scripts. updateEvents uses it for cutscene and boss-landing
     * steps, state 15 uses it for the fade phase (0 or 1), and state 16 uses it for the chosen
     * member (0 or 1).
     */
    public int sceneStep;
    /**
     * Companion to sceneStep with a different meaning per state: a frame counter in the map-1
     * scene, the 0xRRGGBB fade colour in state 15, and the item index waiting to be used in state
     * 16.
     */
    public int sceneTimer;

    // Per-tile tables, indexed by tile type
    public static final int[] tileImageIndex = {1, 1, 1, 1, 1, 1, 1, 0, 0, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 6, 6, 6, 6, 7,
            7, 7, 21, 8, 8, 9, 10, 10, 10, 10, 11, 12, 13, 14, 14, 15, 15, 16, 17, 18, 20, 21, 21, 22, 7, 21, 23, 24,
            25, 26, 26, 26, 26, 26, 26, 27, 28, 25, 29, 30, 31, 31, 32, 33, 33, 33, 33, 33, 33, 33, 34, 34, 35, 36, 37,
            4};
    /**
     * Column, in 16-pixel units, of each tile's top-left cell within its sheet. drawImageTile
     * shifts the sheet left by this many cells, so tile 12 (column 2) is drawn 32 pixels left of
     * its cell.
     */
    public static final int[] tileSourceCol = {0, 1, 2, 0, 1, 0, 0, 0, 0, 0, 0, 1, 2, 3, 0, 1, 2, 3, 0, 2, 2, 2, 0, 0, 3, 0, 3, 0,
            3, 0, 0, 0, 0, 0, 0, 3, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 3, 1, 0, 0, 1, 2,
            0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 1, 0, 1, 2, 0, 1, 0, 0, 0, 2};
    /**
     * Row, in 16-pixel units, of each tile's top-left cell within its sheet. drawImageTile shifts
     * the sheet up by this many cells before clipping.
     */
    public static final int[] tileSourceRow = {0, 0, 0, 1, 1, 2, 3, 0, 2, 0, 0, 0, 0, 0, 2, 2, 2, 2, 0, 0, 1, 2, 0, 0, 0, 3, 3, 0,
            0, 3, 3, 0, 1, 0, 0, 0, 3, 3, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 3, 0, 3, 4, 0, 0, 0, 0, 0, 3, 3, 1, 1, 0,
            0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 2, 2, 2, 1, 1, 0, 0, 0, 0};
    /**
     * Footprint width in cells. It sets the clip width in drawImageTile, the blocked area in
     * updateBlockedTiles and the freed area in applyEntries; tile 5 is 3 cells wide, so it clips
     * to 48 pixels and blocks 3 columns.
     */
    public static final int[] tileWidthUnits = {1, 1, 1, 1, 2, 3, 3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 3, 2, 3, 2, 3,
            1, 3, 1, 1, 1, 2, 3, 2, 3, 2, 2, 2, 1, 3, 3, 3, 3, 2, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 1, 3, 1, 1, 2, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Footprint height in cells, read the same way as tileWidthUnits. Tile 9 is 3 by 3, so it
     * clips to 48 by 48 pixels and covers nine cells.
     */
    public static final int[] tileHeightUnits = {1, 1, 1, 1, 1, 1, 1, 2, 1, 3, 2, 2, 2, 2, 1, 1, 1, 1, 3, 1, 1, 1, 1, 3, 3, 1, 1, 3,
            3, 2, 1, 1, 1, 3, 3, 3, 2, 2, 3, 2, 1, 1, 2, 1, 2, 2, 3, 1, 3, 3, 1, 5, 2, 1, 1, 1, 1, 1, 3, 1, 1, 2, 2, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    private int frameCounter;
    /**
     * Per sprite: depth used for ordering (spriteDepths), person index or -1 for the player
     * (spriteIndices), and draw id (spriteIds, where 9 is the player).
     */
    private int[] spriteDepths;
    private int[] spriteIndices;
    private int[] spriteIds;
    /**
     * Loops over levels, hp, mp, level-ups and experience shares all run up to this value, so it
     * must stay within the two-entry per-member arrays. newGame sets 1, and the map-0 event raises
     * it to 2.
     */
    private byte partySize; // number of party members
    /**
     * Index, 0 or 1, of the member whose page state 6 shows. showStatusMessage also reads hp and
     * mp at this index.
     */
    private byte statusMember;
    // 等级表，索引表示类别
    public byte[] unitLevels;
    /**
     * Experience per member. checkBattleEnd adds each member's share, and checkLevelUp compares it
     * with experienceNeeded.
     */
    public int[] experience;
    /**
     * Experience total at which checkLevelUp raises the level. After each level-up it is
     * recomputed as level squared plus the current experience plus 50.
     */
    public int[] experienceNeeded;
    // 主角们的当前HP / MP
    public int[] hp;
    /**
     * Upper bound for hp. Healing items cap hp at this value, level-ups raise it, and the inn
     * refills hp to it.
     */
    public int[] maxHp;
    /**
     * Current magic points per member. Spells subtract their cost here, and items, level-ups and
     * the inn refill it up to maxMp.
     */
    public int[] mp;
    /**
     * Upper bound for mp. Level-ups raise it by 10 times the new level.
     */
    public int[] maxMp;
    /**
     * Money spent in the shop and earned in battles. saveGame and loadGame store it, and no lower
     * bound is applied beyond the shop's price check.
     */
    public int gold;
    /** 主角朝向:0上 1右 2下 3左 */
    public byte facing;
    /** 主角x位置 */
    public int playerX;
    /** 主角y位置 */
    public int playerY;
    /**
     * Horizontal pixel step of the player for the current tick: 4, -4 or 0. handleMapKey zeroes it
     * each call while canAct is true, and drawPlayer shows the standing frame when both steps are
     * 0.
     */
    public int moveX;
    /**
     * Vertical pixel step, 4, -4 or 0, handled together with moveX.
     */
    public int moveY;
    /**
     * Walk cycle counter from 0 to 5, advanced by nextAnimFrame every gameplay tick and reset to 0
     * by changeMap.
     */
    public int walkFrame;
    /**
     * Counts successful player moves up to 200. updateEncounters resets it once it passes 50, and
     * scripted battles reset it to 0.
     */
    public int stepCount;
    /**
     * drawPlayer draws nothing while this is false. The coast exit hides the player, and the
     * coastStage 3 event shows the player again.
     */
    public boolean playerVisible;
    /**
     * Display names, indexed like the per-member arrays, so index 1 is the second party member in
     * messages, the status page and the command bar.
     */
    public static final String[] characterNames = {
        "艾克斯", "艾米"
    };
    /**
     * Player frame tables, 12 entries each, three frames for each of four facings and indexed by
     * drawPlayer's frame: playerFrameX is source X, playerFrameY source Y, playerFrameWidth width and
     * playerFrameHeight height.
     */
    public static final int[] playerFrameX = {0, 22, 44, 5, 24, 42, 2, 22, 44, 2, 23, 43};
    public static final int[] playerFrameY = {0, 0, 0, 30, 29, 28, 59, 58, 59, 88, 87, 88};
    public static final int[] playerFrameWidth = {22, 22, 22, 19, 19, 18, 19, 22, 20, 21, 20, 20};
    public static final int[] playerFrameHeight = {28, 28, 28, 27, 28, 29, 27, 28, 26, 27, 28, 27};
    /**
     * Running count of all held units. addItem raises it and useItem lowers it, and it is saved
     * with the rest of the data.
     */
    public int itemTotal;
    /**
     * Count held per item index 0 to 6. The item list shows only entries above zero, and
     * findHeldItem maps list positions to indexes here.
     */
    public int[] itemCounts;
    /**
     * Position of the highlighted row among held items, not an item index; findHeldItem turns it
     * into one. It is -1 when the list has become empty.
     */
    public int itemCursor;
    /**
     * Position among held items of the first row shown. It is moved so itemCursor stays within the
     * visible rows.
     */
    public int itemScroll;
    /**
     * Selected shop row, 0 to 6. Because every item is for sale, the row doubles as the index into
     * itemPrices, shopItemIds and itemNames.
     */
    public int shopCursor;
    /**
     * First shop row shown. It is nudged by one whenever shopCursor would leave the visible
     * window.
     */
    public int shopScroll;
    /**
     * Maps a shop row to the item index handed to addItem. The table is the identity, so row i
     * buys item i.
     */
    public static final byte[] shopItemIds = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Parallel to the 7 shop entries, so index i is the price of itemNames[i].
     */
    public static final int[] itemPrices = { 30, 70, 40, 90, 50, 100, 60 };

    //// Map Entities ////
    public int npcCount;
    /** 场景元所在地图 */
    public byte[] npcMaps;
    /**
     * Pixel x of each person's left edge on its map. A value of -1 in /item.map marks the person
     * inactive at load.
     */
    public int[] npcX;
    /**
     * Pixel y of each person. Sprites and depth sorting use y + 14 as the foot line.
     */
    public int[] npcY;
    /** 场景元种类 */
    public int[] npcTypes;
    /**
     * Uses the player's codes: 0 up, 1 right, 2 down, 3 left. For moving people it also picks the
     * patrol axis: 1 and 3 move along x, 0 and 2 along y.
     */
    public byte[] npcFacing;
    /**
     * Lower end of the patrol range on the axis picked by npcFacing. It is -1 for people who never
     * move.
     */
    public int[] npcMinPos;
    /**
     * Upper end of the patrol range. -1 keeps the person fixed, and the drawing code then shows
     * the still frame instead of cycling.
     */
    public int[] npcMaxPos;
    /**
     * Counts moves modulo 48. drawNpc derives the walk frame from it, and type 8 uses it to time
     * its pause at the middle of the range.
     */
    public int[] npcTicks;
    /** 是否有效地图元素 */
    public boolean[] npcActive;
    /**
     * Frame tables for person type 6 on villagerAImage; villagerAFrameX serves as source X.
     */
    public static final int[] villagerAFrameX = {1, 20, 42, 6, 22, 37, 0, 19, 40, 5, 22, 38};
    public static final int[] villagerAFrameY = {0, 0, 0, 32, 31, 31, 63, 62, 62, 94, 93, 94};
    public static final int[] villagerAFrameWidth = {17, 20, 17, 15, 15, 16, 19, 21, 19, 17, 15, 16};
    public static final int[] villagerAFrameHeight = {30, 30, 30, 29, 30, 30, 29, 30, 30, 29, 30, 29};
    /**
     * Frame tables for person type 7 on villagerBImage, indexed like the player tables.
     */
    public static final int[] villagerBFrameX = {1, 19, 40, 7, 21, 35, 1, 19, 39, 7, 22, 35};
    public static final int[] villagerBFrameY = {2, 1, 2, 31, 30, 30, 60, 59, 60, 89, 88, 89};
    public static final int[] villagerBFrameWidth = {16, 19, 16, 14, 14, 14, 17, 19, 17, 13, 12, 14};
    public static final int[] villagerBFrameHeight = {26, 27, 26, 26, 27, 27, 26, 27, 26, 26, 27, 26};
    /**
     * Frame tables for person type 0 on amyImage.
     */
    public static final int[] amyFrameX = {0, 22, 48, 6, 26, 44, 1, 23, 47, 7, 26, 44};
    /**
     * The three frame tables are read by the same index, 12 entries each.
     */
    public static final int[] amyFrameY = {
        1, 0, 1, 30, 29, 30, 59, 58, 59, 88, 87, 88
    };
    public static final int[] amyFrameWidth = {21, 24, 21, 18, 17, 19, 22, 24, 22, 17, 17, 18};
    public static final int[] amyFrameHeight = {27, 28, 27, 27, 28, 27, 27, 28, 27, 27, 28, 27};
    /**
     * Two frames for person types 2 and 3 on npcImage.
     */
    public static final int[] guardFrameX = {27, 43};
    public static final int[] guardFrameY = {32, 32};
    public static final int[] guardFrameWidth = {14, 14};
    public static final int[] guardFrameHeight = {28, 28};
    /**
     * Three frames for person type 8 on npcImage.
     */
    public static final int[] monkFrameX = {0, 21, 41};
    public static final int[] monkFrameY = {0, 0, 0};
    public static final int[] monkFrameWidth = {19, 19, 21};
    public static final int[] monkFrameHeight = {29, 29, 29};
    // 登记的图块清单
    private int entryCount;                        // 已登记的数量
    private byte[] entryMaps;                     // 图块种类清单
    private int[] entryX;                       // 横坐标清单
    private int[] entryY;                       // 纵坐标清单
    /**
     * Tile type to remove at the cell (entryX, entryY). applyEntries compares it with each layer's
     * byte plus 127 and uses it to size the freed footprint.
     */
    private int[] entryTiles;
    /**
     * Highlighted game-menu entry. handleMapKey resets it to 0 on opening the menu, and drawMenu
     * highlights the entry at this index.
     */
    public int gameMenuIndex;
    /**
     * Stays 0 until the map-1 meeting scene ends. The scene runs only while it is 0, and the south
     * exit of map 1 refuses to open until it is 1.
     */
    private byte amyMet;
    /**
     * Set to 1 while the shop question is pending. When the greeting dialog closes, handleInput
     * sees it and opens the yes/no state 8.
     */
    private byte shopPrompt;
    /**
     * Becomes 1 after the first visit, after which the shopkeeper uses the shorter greeting text.
     */
    private byte askedShop;
    /**
     * Set to 1 while the inn question is pending; it works like shopPrompt but a yes leads to the
     * rest fade in state 15.
     */
    private byte innPrompt;
    /**
     * Becomes 1 after the first inn visit, selecting the second greeting.
     */
    private byte askedInn;
    /**
     * Shared by all villager branches in interact: 0 gives each villager's first line, and after
     * any villager's first line every villager gives its second.
     */
    private byte villagerTalks;
    private byte spareFlag1;
    private byte spareFlag2;
    private byte spareFlag3;
    /**
     * Main quest progress. The king's first talk sets 1, his second 2, the map-0 event 3, the
     * report after bossStage 7 sets 4, and the closing scene moves through 5 and 6 to the credits.
     */
    private byte questStage;
    /**
     * The king's own dialog stage, 0 to 2. It advances with his first two lines, and the stage-2
     * line repeats after that.
     */
    private byte kingStage;
    /**
     * Talk counter for the type-2 person: 0 gives the first line, 1 the repeating second line.
     */
    private byte leftGuardTalks;
    private byte rightGuardTalks;
    /**
     * 0 until the type-8 person on map 2 is first spoken to, 1 after that, and 2 once the tomb
     * event on map 2 has run. The east exit of map 1 stays closed below 2.
     */
    private byte tombStage;
    /**
     * Counts talks with the type-8 person; only the first talk advances tombStage and moves the
     * type-0 person.
     */
    private byte monkTalks;
    /**
     * Set to 1 when the chest cells on map 2 are searched, so item 5 is granted only once.
     */
    private byte chestOpened;
    /**
     * Coast script on map 3. 0 waits for the player to reach the bone area, 1 starts the fixed
     * battle, 2 is set when that battle starts, 3 is set by the north exit, and 4 is set when the
     * move to map 4 is made.
     */
    private byte coastStage;
    /**
     * Set to 1 by the cell (7, 6) on map 4. It disables the map-4 traps and opens the north exit
     * to map 5.
     */
    private byte bonesDelivered;
    /**
     * Boss ladder on map 5, 0 to 7. Stages 0 to 5 each wait for a landing, a dialog and a battle,
     * stage 6 waits for all six bones, and stage 7 moves the player to map 0.
     */
    private byte bossStage;
    /**
     * Each of the six flags becomes 1 when its cell on map 5 is used in interact. Stage 6 of the
     * boss ladder waits until all six are 1.
     */
    private byte bonePlaced1;
    private byte bonePlaced2;
    private byte bonePlaced3;
    private byte bonePlaced4;
    private byte bonePlaced5;
    private byte bonePlaced6;
    /**
     * Chooses what the fade leads to. updateTransition enters the battle (state 4) when true and
     * unwinds previousState when false, and paintScene draws the map under a fade into battle and
     * the battle under a fade out.
     */
    public boolean toBattle;
    /**
     * Top y of the credits text. prepareCredits and loadGame set it to 204, and scrollCredits
     * lowers it by 3 per tick.
     */
    public short creditsY;
    /**
     * 0 while the save overlay is shown and the save has not run yet, 1 afterwards; updateSave and
     * drawSaving both read it.
     */
    public int saveDone;
    /**
     * Set by openLoadScreen: 0 lets updateLoad try loadGame, and 1 shows the no-save message and
     * lets any key leave.
     */
    public int noSave;
    /**
     * One row per enemy type 0 to 4: column 0 is starting HP, column 1 is copied into slotBonus,
     * and column 2 is the damage of each enemy attack. Type 2, for example, starts with 280 HP and
     * hits for 100.
     */
    public static final int[][] enemyStats = {{50, 0, 10}, {100, 20, 40}, {280, 0, 100}, {1000, 7000, 300}, {1500, 8000, 400}};
    //// Battle State ////
    private int currentHero;
    /**
     * Set by enterBattle. When false the escape command always shows the failure dialog.
     */
    private boolean canEscape;
    // 主菜单选项：0=攻击 1=技能 2=道具 3=逃跑
    private int commandIndex;
    // 二级菜单选项；敌人回合时为敌人的行动（-1 普通攻击）
    private int actionType;
    /**
     * Spell index confirmed in phase 2, or -1 for a plain attack. The hero updates reset
     * actionType to -1 at impact, so the impact branch reads this field to know what hit.
     */
    private int chosenSkill;
    // 特效的屏幕坐标
    private int effectX;
    /**
     * Screen y of the effect sprite, set and moved together with effectX.
     */
    private int effectY;
    // 特效动画帧
    private int animFrame;
    /**
     * Stays false until the hero's animation start tick (12 for member 0, 20 for member 1), so
     * drawActionEffects draws no effect before then.
     */
    private boolean effectVisible;
    /**
     * 0 while the opening light effect is travelling toward the target and -1 once it arrives,
     * after which the chosen action's own animation runs.
     */
    private int projectileState;
    /**
     * 0 before the light effect has been placed. The first animation call positions it and counts
     * from 1, and later calls move it.
     */
    private int projectileTicks;
    private int phaseTicks;	// 帧计数
    /** 战斗界面状态 */
    private int actionPhase;
    // 当前行动者：小于 partyCount 为主角，否则为敌人
    private int actorIndex;
    /**
     * Next ready slot after actorIndex, found at the first tick of phase 8. checkBattleEnd hands
     * the turn to it if the battle goes on.
     */
    private int nextActor;
    // 被攻击的目标
    private int targetIndex;
    /**
     * Set by useItem to the HP actually restored, with mpGain holding the MP.
     */
    private int hpGain;
    private int mpGain;
    /** 我方参战人数 */
    private int partyCount;
    /**
     * Battle-screen x of each hero's right edge; initParty puts both at 167, and drawHero draws
     * the sprites to the left of it.
     */
    private int[] heroX;
    private int[] heroY;
    /**
     * Battle pose per hero: 0 standing, 1 acting, 2 hurt pose before damage lands, 3 fallen, and 4
     * standing while the damage number rises. findNextIdle and findNextActor only pick slots in
     * state 0.
     */
    public int[] heroStates;
    /**
     * Turns of poison left per hero, set to 3 by an enemy's action 0 and counted down once per
     * turn by tickHeroTimers.
     */
    public int[] heroPoisonTimers;
    /**
     * HP lost per poison tick, equal to the hit that caused the poison.
     */
    public int[] heroPoisonDamage;
    /**
     * Turns of petrification left per hero. findNextActor skips a hero while it is above zero.
     */
    public int[] heroPetrifyTimers;
    /**
     * Number drawn above a hero in pose 4. updateEnemyAction fills it with the enemy's damage, and
     * poison ticks fill it with the poison damage.
     */
    public int[] heroHitDamage;
    /**
     * Number of enemies in the battle, 0 to 3. enterBattle zeroes it and initEnemies sets it once
     * every slot is filled.
     */
    private int battleEnemyCount;
    // Per battle-enemy arrays, filled by initEnemies
    private int[] enemyX;
    /**
     * Battle-screen y of each enemy's bottom edge; sprites are drawn upward from it.
     */
    private int[] enemyY;
    /**
     * Remaining HP per enemy. Hits and poison subtract from it, and the settle steps turn a value
     * of 0 or less into pose 3.
     */
    private int[] enemyHp;
    /**
     * Copy of column 1 of enemyStats for each enemy slot.
     */
    private int[] slotBonus;
    private int[] enemyAiType;	// 角色外观类型
    /**
     * Copy of column 2 of enemyStats. updateEnemyAction reads the table directly by enemyAiType
     * for its damage.
     */
    private int[] enemyAttack;
    private int[] enemyStates;	// 角色显示状态
    /**
     * Turns of poison left per enemy, set to 3 by the poison spells and counted down by
     * tickEnemyTimers.
     */
    private int[] enemyPoisonTimers;
    /**
     * Counts each enemy's own turns from 0. The enemy AI in updateBattle picks special moves by
     * this count modulo 6, 5 or 7.
     */
    private int[] enemyTurns;
    /**
     * Turns of petrification left per enemy. findNextActor skips a petrified enemy.
     */
    private int[] enemyPetrifyTimers;
    /**
     * HP lost per poison tick for each enemy, set to the caster's attackDamage when poison lands.
     */
    private int[] enemyPoisonDamage;
    // 伤害
    private int[] enemyHitDamage;
    /**
     * Both step tables are ascending, so the count from countSpells equals the number of steps
     * reached.
     */
    public static final int[] basicMagicLevels = {2, 5, 5, 5};
    /**
     * MP cost per spell index for actor 0; magicMpCosts below holds the same for actor 1. Both are
     * indexed by actionType, so countSpells must not exceed their lengths (4 and 7).
     */
    public static final int[] basicMagicMpCosts = {25, 40, 50, 50};
    /**
     * One flag per spell in the basicMagic tables, parallel to basicMagicLevels.
     */
    public static final boolean[] basicMagicHitsAll = {false, false, false, false};
    /**
     * Unlock levels for member 1's spells, compared by countSpells with the member's level minus
     * 2. Level 5 gives threshold 3 and unlocks the first two.
     */
    public static final int[] magicLevels = {2, 3, 5, 5, 5, 7, 10};
    public static final int[] magicMpCosts = {25, 30, 40, 50, 50, 100, 150};
    /**
     * True for indexes 5 and 6, matching updateSecondHeroAction, where those two spells hit every
     * enemy whose HP is still above zero.
     */
    public static final boolean[] magicHitsAll = {false, false, false, false, false, true, true};

    // Rendering
    public static Image playerImage;
    /**
     * Battle sheets for the two heroes. drawHero clips one frame at a time out of these strips.
     */
    public static Image boyAttackImage;
    public static Image boyBattleImage;
    public static Image boyHurtImage;
    public static Image girlAttackImage;
    public static Image girlBattleImage;
    public static Image girlHurtImage;
    /**
     * Drawn while projectileState is 0, as the opening effect of member 0's actions.
     */
    public static Image boyLightImage;
    public static Image girlLightImage;
    /**
     * Map sheets for people types 6, 7, 0 and the other types, read through the frame tables
     * above.
     */
    public static Image villagerAImage;
    public static Image villagerBImage;
    public static Image amyImage;
    public static Image npcImage;
    /**
     * Slots are indexed by tileImageIndex values and reach 37, so the array needs at least 38
     * entries.
     */
    public static Image[] tileImages;
    // 游戏图标数据
    public static Image mushroomHurtImage;
    /**
     * Enemy battle sheets, three per enemy type: idle, attack and hurt. drawUnit picks one by
     * enemyAiType and pose.
     */
    public static Image mushroomImage;
    public static Image treantImage;
    public static Image treantAttackImage;
    public static Image treantHurtImage;
    public static Image skeletonAttackImage;
    public static Image skeletonHurtImage;
    public static Image skeletonImage;
    public static Image strategistAttackImage;
    public static Image strategistHurtImage;
    public static Image strategistImage;
    public static Image knightImage;
    public static Image knightAttackImage;
    public static Image knightHurtImage;
    /**
     * Effect strips for spells. drawActionEffects and drawColumnEffect show one frame of each by
     * clipping and shifting.
     */
    public static Image fireballImage;
    public static Image waterColumnImage;
    public static Image waterTopImage;
    public static Image bigFireballImage;
    public static Image fireBirdImage;
    /**
     * Battle backdrop, drawn at x 0 and 88 by paintBattle. loadMapImages replaces it only for maps
     * 2 to 5.
     */
    public static Image backgroundImage;

    // class constructor
    public GameLogic(GameScreen controller)
    {
        // canvas is static, so each new GameLogic replaces the controller seen by every
        // instance. loadImage goes through this field, so it needs a GameLogic to have been
        // constructed first.
        canvas = controller;
        frameCounter = 0;
        // Capacities are fixed here: 30 sprites, 10 entries, 2 heroes and 3 enemies.
        // Nothing in this code grows them.
        spriteDepths = new int[30];
        spriteIndices = new int[30];
        spriteIds = new int[30];
        entryMaps = new byte[10];
        entryX = new int[10];
        entryY = new int[10];
        entryTiles = new int[10];
        heroX = new int[2];
        heroY = new int[2];
        heroStates = new int[2];
        heroPoisonTimers = new int[2];
        heroPoisonDamage = new int[2];
        heroPetrifyTimers = new int[2];
        heroHitDamage = new int[2];
        enemyX = new int[3];
        enemyY = new int[3];
        enemyHp = new int[3];
        slotBonus = new int[3];
        enemyAiType = new int[3];
        enemyAttack = new int[3];
        enemyStates = new int[3];
        enemyPoisonTimers = new int[3];
        enemyTurns = new int[3];
        enemyPetrifyTimers = new int[3];
        enemyPoisonDamage = new int[3];
        enemyHitDamage = new int[3];
        // itemCounts has 7 slots, matching the seven entries of shopItemIds and itemPrices.
        itemCounts = new int[7];
        tileImages = new Image[38];
        // Every per-member array has two slots, so party indexes 0 and 1 are the only valid ones.
        unitLevels = new byte[2];
        experience = new int[2];
        experienceNeeded = new int[2];
        hp = new int[2];
        maxHp = new int[2];
        mp = new int[2];
        maxMp = new int[2];
        // clearEntries() is called only after every array above has been allocated.
        clearEntries();
    }

    // helper functions (delegate to the canvas)
    public final Image loadImage(String fileName)
    {
        // Resolves through the static canvas, so it fails if no GameLogic has been constructed
        // yet.
        return canvas.loadImage(fileName);
    }

    public final Image getBlankImage()
    {
        // Returns the shared placeholder that releaseImages and releaseMapImages store in place of
        // real images.
        return GameScreen.blankImage;
    }

    public final boolean isSolid(int tile)
    {
        // Lists the tile types treated as solid. updateBlockedTiles marks their footprints as
        // blocked, and drawMap draws solid object tiles before sprites and the others after, so
        // non-solid objects can cover the player.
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
                // Every type listed above lands here; types not listed, such as 1 to 6, take the
                // default and stay passable.
                flag = true;
                break;

            default:
                flag = false;
                break;
        }
        return flag;
    }

    // Moves the people of the current map along their patrol range;
    // type 8 stops at the middle of its range for a while before turning.
    private void updateNpcs()
    {
        for(int index = 0; index < npcCount; index++)
        {
            // The non-short-circuit & evaluates all three tests, so npcActive, npcMaps and
            // npcMaxPos must each hold at least npcCount entries. An npcMaxPos of -1 keeps
            // a person fixed in place, and people outside currentMap do not move.
            if(npcActive[index] & npcMaps[index] == currentMap & npcMaxPos[index] != -1)
            {
                // Reads the current position and range before moving, so each branch compares the
                // proposed position with the range the person had at the start of this tick.
                int x = npcX[index];
                int y = npcY[index];
                int minPos = npcMinPos[index];
                int maxPos = npcMaxPos[index];
                // Type 8 moves only along x and pauses at the middle of its range. With min 100,
                // max 200 and middle 150, moving left from 152 steps to 150; at 150 the next step
                // 148 crosses the middle, so the person stops at 148 facing down and npcTicks
                // restarts at 0.
                if(npcTypes[index] == 8)
                {
                    if(npcFacing[index] == 3)
                    {
                        // The player test runs first, so a blocked person neither moves nor
                        // advances npcTicks and so keeps its walk frame.
                        int next = x - 2;
                        if(!collidesWithPlayer(next, y))
                        {
                            // Advances before the range tests, so the walk frame also steps on the
                            // tick a person turns around at an end.
                            npcTicks[index] = (npcTicks[index] + 1) % 48;
                            if(next < minPos)
                            {
                                // At an end only the facing flips; x stays where it was this tick
                                // and the person moves the other way on the next.
                                npcFacing[index] = 1;
                            } else
                            if((x >= (minPos + maxPos) / 2) & (next < (minPos + maxPos) / 2))
                            {
                                npcX[index] = next;
                                npcFacing[index] = 2;
                                npcTicks[index] = 0;
                            } else
                            {
                                npcX[index] = next;
                            }
                        }
                    } else
                    if(npcFacing[index] == 1)
                    {
                        int next = x + 2;
                        if(!collidesWithPlayer(next, y))
                        {
                            npcTicks[index] = (npcTicks[index] + 1) % 48;
                            if(next > maxPos)
                            {
                                npcFacing[index] = 3;
                            } else
                            if((x <= (minPos + maxPos) / 2) & (next > (minPos + maxPos) / 2))
                            {
                                npcX[index] = next;
                                npcFacing[index] = 2;
                                npcTicks[index] = 0;
                            } else
                            {
                                npcX[index] = next;
                            }
                        }
                    } else
                    if(npcFacing[index] == 2)
                    {
                        // Facing down is the pause state for type 8: no movement, only npcTicks
                        // counting toward 20.
                        npcTicks[index] = (npcTicks[index] + 1) % 48;
                        if(npcTicks[index] == 20)
                        {
                            // At tick 20 the person walks away from the middle on the side it
                            // stopped on; in the example, 148 is left of 150 so it turns left.
                            if(npcX[index] > (minPos + maxPos) / 2)
                            {
                                npcFacing[index] = 1;
                            } else
                            if(npcX[index] < (minPos + maxPos) / 2)
                            {
                                npcFacing[index] = 3;
                            }
                        }
                    }
                } else
                if(npcFacing[index] == 3)
                {
                    int next;
                    // For ordinary people the range test comes before the player test, so reaching
                    // an end turns the person even while the player stands in the way.
                    if((next = npcX[index] - 2) < minPos)
                    {
                        npcFacing[index] = 1;
                    } else
                    if(!collidesWithPlayer(next, y))
                    {
                        npcTicks[index] = (npcTicks[index] + 1) % 48;
                        npcX[index] = next;
                    }
                } else
                if(npcFacing[index] == 1)
                {
                    int next;
                    if((next = npcX[index] + 2) > maxPos)
                    {
                        npcFacing[index] = 3;
                    } else
                    if(!collidesWithPlayer(next, y))
                    {
                        npcTicks[index] = (npcTicks[index] + 1) % 48;
                        npcX[index] = next;
                    }
                } else
                if(npcFacing[index] == 0)
                {
                    // Facings 0 and 2 patrol along y, comparing npcY with the same minimum and
                    // maximum fields.
                    int next;
                    if((next = npcY[index] - 2) < minPos)
                    {
                        npcFacing[index] = 2;
                    } else
                    if(!collidesWithPlayer(x, next))
                    {
                        npcTicks[index] = (npcTicks[index] + 1) % 48;
                        npcY[index] = next;
                    }
                } else
                if(npcFacing[index] == 2)
                {
                    int next;
                    if((next = npcY[index] + 2) > maxPos)
                    {
                        npcFacing[index] = 0;
                    } else
                    if(!collidesWithPlayer(x, next))
                    {
                        npcTicks[index] = (npcTicks[index] + 1) % 48;
                        npcY[index] = next;
                    }
                }
            }
        }
    }

    /**
     * Returns true when a person placed at (x, y) would overlap the player.
     */
    private boolean collidesWithPlayer(int x, int y)
    {
        // The person is tested at the position it would move to, not where it stands. Both boxes
        // start one pixel up and left of their positions. The player box is 24 by 16 and the person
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
        // A byte appends as its decimal value, so currentMap 3 reads "/m3.map".
        String name = new StringBuffer().append("/m").append(currentMap).append(".map").toString();
        // getResourceAsStream returns null for a missing file, and the first readInt then throws;
        // the catch below prints it and leaves the map fields as far as they were read.
        InputStream resourceAsStream = getClass().getResourceAsStream(name);
        DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            this.mapWidth = dataInputStream.readInt();
            this.mapHeight = dataInputStream.readInt();
            // Shifting left by 4 multiplies by 16, the cell size, so a 30-cell-wide map is 480
            // pixels wide.
            this.pixelWidth = this.mapWidth << 4;
            this.pixelHeight = this.mapHeight << 4;
            this.mapTiles = new byte[this.mapHeight][this.mapWidth];
            this.objectLayer = new byte[this.mapHeight][this.mapWidth];
            this.blockedTiles = new boolean[this.mapHeight][this.mapWidth];
            // Column is the outer loop, so the file stores the map column by column: all rows of
            // column 0 come first, each cell as a ground byte followed by an object byte.
            for (int mapCol = 0; mapCol < this.mapWidth; mapCol++) {
                for (int mapRow = 0; mapRow < this.mapHeight; mapRow++) {
                    this.mapTiles[mapRow][mapCol] = dataInputStream.readByte();
                    this.objectLayer[mapRow][mapCol] = dataInputStream.readByte();
                    this.blockedTiles[mapRow][mapCol] = false;
                }
            }
            // Must follow the fill loop, because it scans both finished layers to mark solid
            // footprints.
            updateBlockedTiles();
            dataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after blocking is computed, so each registered removal both blanks its tile and
        // clears the cells that tile had blocked; it also runs when the read failed.
        applyEntries();
        // Recentres the view on the player's current position in the newly loaded map.
        scrollToPlayer();
    }

    /**
     * Layout of /item.map: an int count, then for each entry an int map, int x, int y, int type,
     * one byte mode and an int bound. A count of 0 gives zero-length arrays.
     */
    public final void loadNpcs() {
        InputStream resourceAsStream = getClass().getResourceAsStream("/item.map");
        DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            this.npcCount = dataInputStream.readInt();
            this.npcMaps = new byte[this.npcCount];
            this.npcX = new int[this.npcCount];
            this.npcY = new int[this.npcCount];
            this.npcTypes = new int[this.npcCount];
            this.npcFacing = new byte[this.npcCount];
            this.npcMinPos = new int[this.npcCount];
            this.npcMaxPos = new int[this.npcCount];
            this.npcTicks = new int[this.npcCount];
            this.npcActive = new boolean[this.npcCount];
            for (int i = 0; i < this.npcCount; i++) {
                // The map number is stored as an int in the file but kept as a byte, matching
                // currentMap's type.
                this.npcMaps[i] = (byte) dataInputStream.readInt();
                this.npcX[i] = dataInputStream.readInt();
                this.npcY[i] = dataInputStream.readInt();
                this.npcTypes[i] = dataInputStream.readInt();
                this.npcFacing[i] = dataInputStream.readByte();
                // The bound is the far end of the patrol, and the start position is the near end.
                // For a person at x 100 facing left with bound 60, the range becomes 60 to 100.
                int rangeEnd = dataInputStream.readInt();
                if (rangeEnd == -1) {
                    this.npcMinPos[i] = -1;
                    this.npcMaxPos[i] = -1;
                } else if (this.npcFacing[i] == 3 || this.npcFacing[i] == 1) {
                    this.npcMinPos[i] = canvas.min(this.npcX[i], rangeEnd);
                    this.npcMaxPos[i] = canvas.max(this.npcX[i], rangeEnd);
                } else {
                    this.npcMinPos[i] = canvas.min(this.npcY[i], rangeEnd);
                    this.npcMaxPos[i] = canvas.max(this.npcY[i], rangeEnd);
                }
                this.npcTicks[i] = 0;
                // An x of -1 in the file marks an entry that starts inactive and hidden.
                this.npcActive[i] = this.npcX[i] != -1;
            }
            dataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to state 12 with the fade restarted, keeping info in toBattle.
     */
    public final void startTransition(boolean intoBattle) {
        // State 12 runs updateTransition every tick until canvas.advanceTransition reports the
        // fade done.
        gameState = 12;
        canvas.transitionStep = 0;
        this.toBattle = intoBattle;
    }

    /**
     * Assumes unitLevels, experience, experienceNeeded, hp, maxHp, mp and maxMp hold at least 2
     * entries, and itemCounts at least 7.
     */
    public final void newGame() {
        canContinue = false;
        canAct = true;
        previousState = 0;
        earlierState = 0;
        // State 11 shows the intro text box; handleIntroKey scrolls it and starts play on a fire
        // key.
        gameState = 11;
        this.creditsY = 204;
        // Uses the same 176 by 204 box as creditsY above.
        canvas.setupTextBox(GameScreen.introText, 0, 0, 176, 204);
        this.cameraX = 0;
        this.cameraY = 0;
        this.sceneStep = -1;
        this.sceneTimer = 0;
        // Play starts with one member, though both members' stats are filled in below so the
        // second is ready when the party grows.
        this.partySize = (byte) 1;
        this.statusMember = (byte) 0;
        // The player starts at pixel (224, 256) facing up.
        this.playerX = 224;
        this.playerY = 256;
        this.facing = (byte) 0;
        for (int i = 0; i < 2; i++) {
            this.unitLevels[i] = (byte) 3;
            this.experience[i] = 80;
            // With level 3 and experience 80 the threshold is 80 + 9 + 50 = 139. The status page
            // shows level 3 as level 1.
            this.experienceNeeded[i] = this.experience[i] + (this.unitLevels[i] * this.unitLevels[i]) + 50;
            this.hp[i] = 505;
            this.maxHp[i] = this.hp[i];
            this.mp[i] = 50;
            this.maxMp[i] = this.mp[i];
        }
        // 200 gold buys any single item, the dearest costing 100.
        this.gold = 200;
        this.moveX = 0;
        this.moveY = 0;
        this.walkFrame = 0;
        this.stepCount = 0;
        this.playerVisible = true;
        this.itemTotal = 2;
        // Starts with five of item 0 and one of item 2, matching itemTotal 2 as two kinds but not
        // as the six units held.
        this.itemCounts[0] = 5;
        this.itemCounts[1] = 0;
        this.itemCounts[2] = 1;
        this.itemCounts[3] = 0;
        this.itemCounts[4] = 0;
        this.itemCounts[5] = 0;
        this.itemCounts[6] = 0;
        this.amyMet = (byte) 0;
        this.shopPrompt = (byte) 0;
        this.askedShop = (byte) 0;
        this.innPrompt = (byte) 0;
        this.askedInn = (byte) 0;
        this.villagerTalks = (byte) 0;
        this.spareFlag1 = (byte) 0;
        this.spareFlag2 = (byte) 0;
        this.spareFlag3 = (byte) 0;
        this.questStage = (byte) 0;
        this.kingStage = (byte) 0;
        this.leftGuardTalks = (byte) 0;
        this.rightGuardTalks = (byte) 0;
        this.tombStage = (byte) 0;
        this.chestOpened = (byte) 0;
        this.monkTalks = (byte) 0;
        this.coastStage = (byte) 0;
        this.bonesDelivered = (byte) 0;
        this.bossStage = (byte) 0;
        this.bonePlaced1 = (byte) 0;
        this.bonePlaced2 = (byte) 0;
        this.bonePlaced3 = (byte) 0;
        this.bonePlaced4 = (byte) 0;
        this.bonePlaced5 = (byte) 0;
        this.bonePlaced6 = (byte) 0;
    }

    public final void update() {
        // States 0, 3, 4 and 12 keep music playing; every other state, including menus and the
        // intro, stops it.
        switch (gameState) {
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
        // The scene update runs before keys are handled, so a state changed by a key this tick is
        // first updated on the next tick.
        updateScene();
        handleInput();
    }

    /**
     * canContinue is cleared before the images load.
     */
    public final void continueGame() {
        canContinue = false;
        // Reloads every sprite and the current map's tiles; the game fields are left as they were
        // when play was left.
        loadImages();
    }

    private void loadImages() {
        playerImage = loadImage("player");
        boyAttackImage = loadImage("player01");
        boyBattleImage = loadImage("player02");
        boyHurtImage = loadImage("player03");
        girlAttackImage = loadImage("player11");
        girlBattleImage = loadImage("player12");
        girlHurtImage = loadImage("player13");
        boyLightImage = loadImage("boylight");
        girlLightImage = loadImage("girllight");
        villagerAImage = loadImage("c1");
        villagerBImage = loadImage("c2");
        amyImage = loadImage("m");
        npcImage = loadImage("npc");
        mushroomHurtImage = loadImage("mogu");
        mushroomImage = loadImage("moguattack");
        treantImage = loadImage("shuyao1");
        treantAttackImage = loadImage("shuyao2");
        treantHurtImage = loadImage("shuyao3");
        skeletonAttackImage = loadImage("kulou1");
        skeletonHurtImage = loadImage("kulou2");
        skeletonImage = loadImage("kulou3");
        strategistAttackImage = loadImage("junshi1");
        strategistHurtImage = loadImage("junshi2");
        strategistImage = loadImage("junshi3");
        knightImage = loadImage("qishi1");
        knightAttackImage = loadImage("qishi2");
        knightHurtImage = loadImage("qishi3");
        fireballImage = loadImage("huoqiu");
        waterColumnImage = loadImage("shuizhu");
        waterTopImage = loadImage("shuimian");
        bigFireballImage = loadImage("dahuoqiu");
        loadImage("baozha");
        fireBirdImage = loadImage("huoniao");
        // Loads tiles for currentMap, so currentMap must already hold the map about to be shown.
        loadMapImages();
    }

    /**
     * Every image field is overwritten before System.gc(), so none still refers to its old image
     * when collection is requested. releaseMapImages runs only afterwards.
     */
    private void releaseImages() {
        playerImage = getBlankImage();
        boyAttackImage = getBlankImage();
        boyBattleImage = getBlankImage();
        boyHurtImage = getBlankImage();
        girlAttackImage = getBlankImage();
        girlBattleImage = getBlankImage();
        girlHurtImage = getBlankImage();
        boyLightImage = getBlankImage();
        girlLightImage = getBlankImage();
        villagerAImage = getBlankImage();
        villagerBImage = getBlankImage();
        amyImage = getBlankImage();
        npcImage = getBlankImage();
        mushroomHurtImage = getBlankImage();
        mushroomImage = getBlankImage();
        treantImage = getBlankImage();
        treantAttackImage = getBlankImage();
        treantHurtImage = getBlankImage();
        skeletonAttackImage = getBlankImage();
        skeletonHurtImage = getBlankImage();
        skeletonImage = getBlankImage();
        strategistAttackImage = getBlankImage();
        strategistHurtImage = getBlankImage();
        strategistImage = getBlankImage();
        knightImage = getBlankImage();
        knightAttackImage = getBlankImage();
        knightHurtImage = getBlankImage();
        fireballImage = getBlankImage();
        waterColumnImage = getBlankImage();
        waterTopImage = getBlankImage();
        bigFireballImage = getBlankImage();
        fireBirdImage = getBlankImage();
        System.gc();
        // Only the current map's tile slots are blanked; slots filled for other maps keep their
        // images.
        releaseMapImages();
    }

    /**
     * Each state handler reads keyCode. The tail clears it unless a handler left keyHeld set.
     */
    private void handleInput() {
        switch (gameState) {
            case 0:
                // Map walking and the action key; handleMapKey also opens the game menu on -21.
                handleMapKey(keyCode);
                break;
            case 2:
                // State 2 waits on the game-over text; any key returns to the title screen.
                returnToTitle(keyCode);
                break;
            case 3:
                // When the dialog ends with innPrompt or shopPrompt at 1, it becomes a yes/no
                // question (state 8) that returns to the map. Otherwise the saved previousState
                // resumes.
                if (canvas.handleDialogKey(keyCode)) {
                    // Clears the key so the key that closed the dialog is not seen again by the
                    // state that resumes.
                    keyHeld = false;
                    keyCode = 8888;
                    if (this.innPrompt != 1 && this.shopPrompt != 1) {
                        // Resumes the state saved before the dialog opened, such as 0 for the map
                        // or 4 for a battle.
                        gameState = previousState;
                        break;
                    } else {
                        gameState = 8;
                        // previousState 0 makes state 8 draw the map under the question and lets
                        // the later shop or inn return to the map.
                        previousState = 0;
                        break;
                    }
                }
                break;
            case 4:
                handleBattleKey(keyCode);
                break;
            case 5:
                handleGameMenuKey(keyCode);
                break;
            // Status pages, one per member; statusMember is limited to 0 and 1 here, not to
            // partySize.
            case 6:
                // 说明页面：左右翻页，其余按键交给文本滚动
                if (keyCode == -21) {
                    // Back to the game menu in state 5.
                    keyHeld = false;
                    gameState = 5;
                    break;
                }
                // Keys 2 and 52 turn back a page, 5 and 54 turn forward, and other keys scroll the
                // current page.
                if (keyCode != 2 && keyCode != 52) {
                    if (keyCode != 5 && keyCode != 54) {
                        canvas.scrollTextBox(keyCode);
                        break;
                    }
                    if (this.statusMember < 1) {
                        this.statusMember++;
                        canvas.setupTextBox(describeMember(this.statusMember), 0, 0, 176, 204);
                    }
                    break;
                }
                if (this.statusMember > 0) {
                    this.statusMember--;
                    canvas.setupTextBox(describeMember(this.statusMember), 0, 0, 176, 204);
                }
                break;
            case 7:
                handleItemKey(keyCode);
                break;
            case 8:
                // Yes with shopPrompt set opens state 9, and yes with innPrompt set opens state 15.
                // No clears both flags. Yes with neither flag set leaves the state at 8.
                if (canvas.handleConfirmKey(keyCode)) {
                    if (canvas.confirmed) {
                        if (this.shopPrompt == 1) {
                            this.shopPrompt = (byte) 0;
                            gameState = 9;
                            break;
                        } else if (this.innPrompt == 1) {
                            this.innPrompt = (byte) 0;
                            gameState = 15;
                            this.sceneStep = 0;
                            // The rest fade starts from white, 0xFFFFFF; updateRecovery dims it to
                            // black twice.
                            this.sceneTimer = 16777215;
                            break;
                        }
                    } else {
                        this.shopPrompt = (byte) 0;
                        this.innPrompt = (byte) 0;
                        break;
                    }
                }
                break;
            case 9:
                handleShopKey(keyCode);
                break;
            case 11:
                handleIntroKey(keyCode);
                break;
            case 13:
                // Leaves only once noSave is 1 and a key is pending. The bitwise & evaluates
                // both sides.
                if (((this.noSave == 1 ? 1 : 0) & (keyCode != 8888 ? 1 : 0)) != 0) {
                    canvas.unloadScreen((byte) 6);
                    canvas.setScreen((byte) 1);
                    break;
                }
                break;
            case 14:
                // Returns to the map only while canAct is true. handleGameMenuKey clears canAct
                // when it enters this state, so something else must set it again first.
                if (this.canAct & (keyCode != 8888)) {
                    gameState = 0;
                    break;
                }
                break;
            case 16:
                handleMemberChoiceKey(keyCode);
                break;
            case 17:
                // Both keys pop the return stack one level. Only -21 also sets canContinue, releases
                // images and switches to screen 1.
                switch (keyCode) {
                    case -22:
                        gameState = previousState;
                        previousState = earlierState;
                        earlierState = earliestState;
                        break;
                    case -21:
                        gameState = previousState;
                        previousState = earlierState;
                        earlierState = earliestState;
                        canContinue = true;
                        releaseImages();
                        canvas.unloadScreen((byte) 6);
                        canvas.setScreen((byte) 1);
                        break;
                    default:
                        break;
                }
                // Both keys are consumed here whatever the branch, so a key never carries over out
                // of the pause screen.
                keyCode = 8888;
                keyHeld = false;
                break;
            default:
                break;
        }
        // Keys not consumed are dropped after one tick unless a handler kept keyHeld set.
        if (!keyHeld) {
            keyCode = 8888;
        }
    }

    /**
     * Member choice for an item: up/down put member 0 or 1 in sceneStep, and confirm applies the item
     * held in sceneTimer to that member.
     */
    private void handleMemberChoiceKey(int key) {
        switch (key) {
            case -22:
            case 8:
            case 53:
                // sceneTimer holds the item index chosen in the item list and sceneStep the
                // member, 0 or 1.
                useItem(this.sceneStep, this.sceneTimer);
                // Pulls the cursor back if the used item was the last unit of its kind, so the
                // list does not point past its end.
                keepSelectionInList();
                showStatusMessage(this.sceneTimer);
                break;
            case -21:
                // Cancel returns to the item list without using anything.
                gameState = 7;
                break;
            case 1:
            case 50:
                this.sceneStep = 0;
                break;
            case 6:
            case 56:
                this.sceneStep = 1;
                break;
            default:
                break;
        }
        keyCode = 8888;
        keyHeld = false;
    }

    private void handleBattleKey(int key) {
        // Clears keyHeld first, so each battle key press acts once however long it is held.
        keyHeld = false;
        if (this.actionPhase == 1) {
            // 选择战斗指令
            if (key != 2 && key != 52) {
                if (key != 5 && key != 54) {
                    if (key == -22 || key == 53 || key == 8) {
                        // commandIndex 0 attacks directly, 1 opens spells at index 0, 2 opens
                        // items, and 3 tries to escape.
                        if (this.commandIndex == 0) {
                            this.actionPhase = 4;
                            // Searching from partyCount - 1 starts at slot partyCount, the first
                            // enemy, so the first standing enemy is preselected; with two heroes
                            // the search starts at slot 2.
                            this.targetIndex = findNextIdle(this.partyCount - 1);
                            this.projectileState = 0;
                            this.projectileTicks = 0;
                            return;
                        }
                        if (this.commandIndex == 1) {
                            this.actionType = 0;
                            this.actionPhase = 2;
                            return;
                        }
                        if (this.commandIndex == 2) {
                            // -1 marks no gain yet. handleItemKey checks both after useItem to
                            // tell whether anything was restored.
                            this.hpGain = -1;
                            this.mpGain = -1;
                            gameState = 7;
                            // previousState 4 tells handleItemKey the list was opened in battle,
                            // so use goes to the actor and cancel returns to the battle.
                            previousState = 4;
                            this.itemCursor = 0;
                            this.itemScroll = 0;
                            return;
                        }
                        if (this.commandIndex == 3) {
                            // The actor leaves its turn pose, so a failed escape still lets it act later.
                            this.heroStates[this.actorIndex] = 0;
                            if (this.canEscape) {
                                // Escape fails whenever randomInt(100) returns more than 50.
                                // When canEscape is false it always fails.
                                if (canvas.randomInt(100) > 50) {
                                    canvas.showDialog("逃跑失败", gameState);
                                    this.actionPhase = 6;
                                    this.phaseTicks = 0;
                                    return;
                                }
                                startTransition(false);
                                previousState = 0;
                                return;
                            }
                            canvas.showDialog("逃跑失败", gameState);
                            this.actionPhase = 6;
                            this.phaseTicks = 0;
                            return;
                        }
                    }
                } else if (this.commandIndex < 3) {
                    this.commandIndex++;
                    return;
                }
            } else if (this.commandIndex > 0) {
                this.commandIndex--;
                return;
            }
        } else if (this.actionPhase == 2) {
            // 选择魔法
            int spellCount = countSpells(this.actorIndex);
            // Keys 1 and 50 move up the spell list and 6 and 56 move down, within 0 to spellCount
            // - 1.
            if (key != 1 && key != 50) {
                if (key != 6 && key != 56) {
                    if (key != 8 && key != 53 && key != -22) {
                        // Cancel sets both actionType and chosenSkill to -1 and returns to command
                        // choice.
                        if (key == -21) {
                            this.actionType = -1;
                            this.chosenSkill = this.actionType;
                            this.actionPhase = 1;
                            return;
                        }
                    } else if (spellCount > 0) {
                        // Actor 0 pays from basicMagicMpCosts and actor 1 from magicMpCosts. With too
                        // little MP the spell is refused and the phase stays 2; for example, actor
                        // 1 needs 100 MP for index 5.
                        if (this.mp[this.actorIndex] < (this.actorIndex == 0 ? basicMagicMpCosts[this.actionType] : magicMpCosts[this.actionType])) {
                            canvas.showDialog("魔法值不足", (byte) 4);
                            return;
                        }
                        this.chosenSkill = this.actionType;
                        // Member 1's spells 5 and 6 hit every enemy, so they skip target choice
                        // and start the animation phase 5 at once; every other spell goes to
                        // target choice.
                        if (((this.actorIndex == 1 ? 1 : 0) & ((this.actionType != 5 && this.actionType != 6) ? 0 : 1)) != 0) {
                            this.actionPhase = 5;
                            this.phaseTicks = 0;
                        } else {
                            this.actionPhase = 4;
                        }
                        this.mp[this.actorIndex] -= this.actorIndex == 0 ? basicMagicMpCosts[this.actionType] : magicMpCosts[this.actionType];
                        if (this.mp[this.actorIndex] < 0) {
                            this.mp[this.actorIndex] = 0;
                        }
                        // Preselects the first standing enemy for the target phase, the same way
                        // the attack command does.
                        this.targetIndex = findNextIdle(this.partyCount - 1);
                        return;
                    }
                } else if (spellCount > 0 && this.actionType < spellCount - 1) {
                    this.actionType++;
                    return;
                }
            } else if (spellCount > 0 && this.actionType > 0) {
                this.actionType--;
                return;
            }
        } else if (this.actionPhase == 4) {
            // 选择目标：跳过状态为 3 的对象
            int offset = this.targetIndex - this.partyCount;
            if (key != 1 && key != 50) {
                if (key != 6 && key != 56) {
                    // Only 53 and 8 confirm a target; -22 is ignored in this phase.
                    if (key == 53 || key == 8) {
                        this.actionPhase = 5;
                        this.phaseTicks = 0;
                    }
                } else if (this.battleEnemyCount == 2) {
                    if (offset == 0 && this.enemyStates[1] != 3) {
                        this.targetIndex = 1 + this.partyCount;
                        return;
                    }
                } else if (this.battleEnemyCount == 3) {
                    if (offset == 1) {
                        if (this.enemyStates[2] != 3) {
                            this.targetIndex = 2 + this.partyCount;
                            return;
                        }
                    } else if (offset == 0) {
                        if (this.enemyStates[1] != 3) {
                            this.targetIndex = 1 + this.partyCount;
                            return;
                        }
                        if (this.enemyStates[2] != 3) {
                            this.targetIndex = 2 + this.partyCount;
                            return;
                        }
                    }
                }
            } else if (this.battleEnemyCount == 2) {
                if (offset == 1 && this.enemyStates[0] != 3) {
                    this.targetIndex = 0 + this.partyCount;
                    return;
                }
            } else if (this.battleEnemyCount == 3) {
                if (offset == 1) {
                    if (this.enemyStates[0] != 3) {
                        this.targetIndex = 0 + this.partyCount;
                        return;
                    }
                } else if (offset == 2) {
                    if (this.enemyStates[1] != 3) {
                        this.targetIndex = 1 + this.partyCount;
                        return;
                    }
                    if (this.enemyStates[0] != 3) {
                        this.targetIndex = 0 + this.partyCount;
                        return;
                    }
                }
            }
        }
    }

    private void handleMapKey(int key) {
        switch (key) {
            // -21 opens the game menu at entry 0 and consumes the key; the canAct block below then
            // finds no matching case.
            case -21:
                gameState = 5;
                this.gameMenuIndex = 0;
                keyCode = 8888;
                keyHeld = false;
                break;
            default:
                break;
        }
        // While canAct, every call zeroes moveX and moveY. Facing is 0 up, 1 right, 2
        // down, 3 left.
        if (this.canAct) {
            this.moveX = 0;
            this.moveY = 0;
            switch (key) {
                case 1:
                case 50:
                    this.facing = (byte) 0;
                    // Direction keys leave keyHeld untouched, so a locked key keeps moving the
                    // player on later ticks. Fire unlocks, so interact runs once per press.
                    movePlayer();
                    return;
                case 2:
                case 52:
                    this.facing = (byte) 3;
                    movePlayer();
                    return;
                case 5:
                case 54:
                    this.facing = (byte) 1;
                    movePlayer();
                    return;
                case 6:
                case 56:
                    this.facing = (byte) 2;
                    movePlayer();
                    return;
                case 8:
                case 53:
                    // interact uses the cell just in front of the player, so an action key press
                    // does nothing unless something lies there.
                    interact();
                    keyHeld = false;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Menu entries 0 to 3 are held in gameMenuIndex, clamped at both ends.
     */
    private void handleGameMenuKey(int key) {
        switch (key) {
            case -22:
            case 8:
            case 53:
                switch (this.gameMenuIndex) {
                    case 0:
                        // Entry 0 performs the same exit as -21 in state 17: canContinue is set, images
                        // are released and screen 1 is shown.
                        canContinue = true;
                        gameState = 0;
                        releaseImages();
                        canvas.unloadScreen((byte) 6);
                        canvas.setScreen((byte) 1);
                        break;
                    case 1:
                        // Opens the status page for member 0, built as text by describeMember.
                        gameState = 6;
                        this.statusMember = (byte) 0;
                        canvas.setupTextBox(describeMember(this.statusMember), 0, 0, 176, 204);
                        break;
                    case 2:
                        gameState = 7;
                        // previousState 5 makes cancel in the item list return to this menu.
                        previousState = 5;
                        this.itemCursor = 0;
                        this.itemScroll = 0;
                        break;
                    case 3:
                        // Clears canAct, so state 14 ignores keys until canAct is set again.
                        this.canAct = false;
                        // saveDone 0 lets updateSave run the save once; it then sets canAct, which
                        // unlocks state 14.
                        this.saveDone = 0;
                        gameState = 14;
                        break;
                    default:
                        break;
                }
                break;
            case -21:
                gameState = 0;
                break;
            case 1:
            case 50:
                // Up and down clamp at entries 0 and 3 instead of wrapping.
                this.gameMenuIndex = this.gameMenuIndex > 0 ? this.gameMenuIndex - 1 : 0;
                break;
            case 6:
            case 56:
                this.gameMenuIndex = this.gameMenuIndex < 3 ? this.gameMenuIndex + 1 : 3;
                break;
            default:
                break;
        }
        keyHeld = false;
        keyCode = 8888;
    }

    /**
     * itemCursor is the highlighted row, and itemScroll is the first visible row.
     */
    private void handleItemKey(int key) {
        switch (key) {
            case -22:
            case 8:
            case 53:
                if (countHeldItems() > 0) {
                    // Converts the highlighted position among held items into its itemCounts
                    // index.
                    int chosenItem = findHeldItem(this.itemCursor);
                    if (chosenItem < 9) {
                        int heldBefore = countHeldItems();
                        if (heldBefore == 0) {
                            this.itemCursor = -1;
                            this.itemScroll = -1;
                        } else if (this.itemCursor == heldBefore) {
                            // A cursor equal to the held count would point one past the last row,
                            // so it is stepped back.
                            this.itemCursor--;
                        }
                        if (previousState == 4) {
                            // 战斗中使用物品
                            useItem(this.actorIndex, chosenItem);
                            gameState = 4;
                            this.phaseTicks = 0;
                            // When both markers are -1, the actor's cooldown is zeroed, the turn
                            // passes to findNextActor and the phase restarts at 0. Otherwise phase
                            // 3 resumes.
                            if (((this.hpGain == -1 ? 1 : 0) & (this.mpGain == -1 ? 1 : 0)) != 0) {
                                this.heroStates[this.actorIndex] = 0;
                                this.actorIndex = findNextActor(this.actorIndex);
                                this.actionPhase = 0;
                                break;
                            }
                            // Phase 3 floats the restored amounts over the hero for 28 ticks
                            // before the turn passes.
                            this.actionPhase = 3;
                            break;
                        } else if (this.partySize == 1) {
                            // With one member the item is used on member 0 at once, and the
                            // updated stats appear in a dialog over the list.
                            useItem(0, chosenItem);
                            keepSelectionInList();
                            showStatusMessage(chosenItem);
                            break;
                        } else {
                            // With two members, state 16 asks who gets the item, keeping the item
                            // index in sceneTimer.
                            gameState = 16;
                            this.sceneStep = 0;
                            this.sceneTimer = chosenItem;
                            break;
                        }
                    }
                }
                break;
            case -21:
                // Cancel returns to previousState (4 in battle, 5 from the menu), or to the map if the
                // state is already previousState.
                if (gameState == previousState) {
                    gameState = 0;
                } else {
                    gameState = previousState;
                }
                break;
            case 1:
            case 50:
                if (countHeldItems() > 0 && this.itemCursor > 0) {
                    this.itemCursor--;
                    if (this.itemCursor < this.itemScroll) {
                        this.itemScroll--;
                    }
                }
                break;
            case 6:
            case 56:
                // Rows left for the list after three description rows and two spare lines; with
                // lineHeight 17, 204 / 17 = 12 lines leave 7 rows.
                int boxLines = 204 / canvas.lineHeight;
                int visibleRows = (boxLines - 3) - 2;
                int heldTotal = countHeldItems();
                if (heldTotal > 0 && this.itemCursor < heldTotal - 1) {
                    this.itemCursor++;
                    // When the cursor moves past the last visible row, the window scrolls down by
                    // one; in the example, cursor 7 with scroll 0 gives 8 > 7, so scroll becomes
                    // 1.
                    if ((this.itemCursor - this.itemScroll) + 1 > visibleRows) {
                        this.itemScroll++;
                    }
                }
                break;
            default:
                break;
        }
        keyHeld = false;
        keyCode = 8888;
    }

    // After an item is used up, a selection past the end of the item list moves to its last row
    // (-1 when the list is empty), and the list window follows it.
    private void keepSelectionInList() {
        // With three held kinds and the cursor at 3, the cursor becomes 2; with none left it
        // becomes -1.
        int heldNow = countHeldItems();
        if (this.itemCursor >= heldNow) {
            this.itemCursor = heldNow - 1;
            if (this.itemCursor < this.itemScroll) {
                this.itemScroll = this.itemCursor;
            }
        }
    }

    /**
     * Shows the current stats of the party member at index statusMember. Statuses 0–1 show hp, 2–3
     * show mp, and 4–5 show both joined by "$". Status 6 shows a fixed message, and any other
     * value shows an empty string.
     */
    private void showStatusMessage(int usedItem) {
        String message = "";
        // The switch is on the used item's index: items 0 and 1 report HP, 2 and 3 report MP, 4
        // and 5 report both, and 6 shows its own text.
        switch (usedItem) {
        case 0:
        case 1:
            message = new StringBuffer().append("\u5f53\u524d\u751f\u547d--").append(hp[statusMember])
                    .toString();
            break;
        case 2:
        case 3:
            message = new StringBuffer().append("\u5f53\u524d\u9b54\u6cd5--").append(mp[statusMember])
                    .toString();
            break;
        case 4:
        case 5:
            message = new StringBuffer().append("\u5f53\u524d\u751f\u547d--").append(hp[statusMember])
                    .append("$").append("\u5f53\u524d\u9b54\u6cd5--").append(mp[statusMember])
                    .toString();
            break;
        case 6:
            message = "\u4e2d\u6bd2\u72b6\u6001\u5df2\u7ecf\u89e3\u9664";
            break;
        }
        // This is saved before showDialog so that updateTransition can unwind one level further: it
        // restores gameState from previousState and then previousState from earlierState.
        earlierState = previousState;
        canvas.showDialog(message, (byte) 7);
    }

    private void handleShopKey(int shopKey) {
        switch (shopKey) {
        case -22:
        case 8:
        case 53:
            // shopCursor is the selected row, 0 to 6, and indexes the seven-entry itemPrices,
            // shopItemIds and itemNames.
            int slot = shopCursor;
            int price = itemPrices[slot];
            if (gold < price) {
                // Refuses the purchase without spending; the dialog returns to the shop, state 9.
                canvas.showDialog("\u94f6\u4e24\u4e0d\u8db3", (byte) 9);
                break;
            }
            // Gold is taken before the item is added; with 200 gold, slot 3 at 90 leaves 110.
            gold -= price;
            addItem(shopItemIds[slot]);
            canvas.showDialog(new StringBuffer().append("\u8d2d\u4e70\u4e86")
                    .append(GameScreen.itemNames[slot]).append(" * 1\uff0c\u4ef7\u683c--")
                    .append(price).toString(), (byte) 9);
            break;
        case 1:
        case 50:
            if (shopCursor > 0) {
                shopCursor--;
                if (shopCursor < shopScroll) {
                    shopScroll--;
                }
            }
            break;
        case 6:
        case 56:
            // The same visible-row formula as the item list, so both lists scroll alike.
            int lines = 204 / canvas.lineHeight;
            int visible = lines - 3 - 2;
            // Row 6 is the last of seven goods, so the cursor stops there.
            if (shopCursor < 6) {
                shopCursor++;
                if (shopCursor - shopScroll + 1 > visible) {
                    shopScroll++;
                }
            }
            break;
        case -21:
            // Leaves the shop straight to the map.
            gameState = 0;
            break;
        }
        keyHeld = false;
        keyCode = 8888;
    }

    /**
     * -21 goes back to screen 1, fire keys start a new game, and other keys go to scrollTextBox.
     */
    private void handleIntroKey(int introKey) {
        switch (introKey) {
        case -21:
            canvas.unloadScreen((byte) 6);
            canvas.setScreen((byte) 1);
            break;
        case -22:
        case 8:
        case 53:
            // loading is true only during loads. repaint followed by serviceRepaints, which
            // blocks until paint returns, puts that state on screen before the blocking load
            // starts.
            loading = true;
            canvas.repaint();
            canvas.serviceRepaints();
            // currentMap must be set before loadImages, which loads tiles for it. Clearing entries
            // before loadMap means no removals from an earlier game are applied.
            currentMap = 1;
            clearEntries();
            loadNpcs();
            loadImages();
            loadMap();
            // Fills the sprite list once so the first frame can draw people before any gameplay
            // tick has run.
            collectSprites();
            loading = false;
            gameState = 0;
            // The opening dialog returns to state 0, the map.
            canvas.showDialog("\u56fd\u738b\u4f3c\u4e4e\u6709\u4e8b\u627e\u60a8\uff0c\u8bf7\u53bb\u4e00\u8d9f\u738b\u5bab",
                    gameState);
            break;
        default:
            canvas.scrollTextBox(introKey);
            break;
        }
    }

    private void movePlayer() {
        if (!canAct) return;
        // Each facing sets one axis to a 4-pixel step; handleMapKey has already zeroed the other.
        switch (facing) {
        case 0:
            moveY = -4;
            break;
        case 1:
            moveX = 4;
            break;
        case 2:
            moveY = 4;
            break;
        case 3:
            moveX = -4;
            break;
        }
        // The loop body runs once; checkExit comes first, so an exit in front takes effect even
        // where the step itself would be blocked.
        for (int step = 0; step < 1; step++) {
            if (checkExit()) return;
            int nextX = playerX + moveX;
            int nextY = playerY + moveY;
            // The player box runs from x to x + 22 and from y - 8 to y + 14. A step that would
            // take any side outside the map is dropped.
            boolean inBounds = (nextX >= 0 & nextX + 22 < pixelWidth
                    & nextY - 8 >= 0 & nextY + 14 < pixelHeight);
            if (!inBounds) return;
            int spare1 = 0;
            int spare2 = 0;
            // Only the corners on the leading side are tested; moving right tests top-right and
            // bottom-right, moving up tests the two top corners.
            if (moveX < 0 || moveY < 0) {
                if (blockedTiles[nextY >> 4][nextX >> 4]) return;
            }
            if (moveX > 0 || moveY < 0) {
                if (blockedTiles[nextY >> 4][nextX + 22 >> 4]) return;
            }
            if (moveX < 0 || moveY > 0) {
                if (blockedTiles[nextY + 14 >> 4][nextX >> 4]) return;
            }
            if (moveX > 0 || moveY > 0) {
                if (blockedTiles[nextY + 14 >> 4][nextX + 22 >> 4]) return;
            }
            // The middle probe at x + 11 catches a cell between the corners: at x 10 the corners
            // fall in cells 0 and 2, and x + 11 = 21 falls in cell 1.
            if (moveY < 0 && blockedTiles[nextY >> 4][nextX + 11 >> 4]) return;
            if (moveY > 0 && blockedTiles[nextY + 14 >> 4][nextX + 11 >> 4]) return;
            int enemy;
            // People on this map block the step when their 18 by 14 box overlaps the player's 22
            // by 14 box at the new position.
            for (enemy = 0; enemy < npcCount; enemy++) {
                if (npcMaps[enemy] != currentMap | !npcActive[enemy]) continue;
                if (canvas.collides(nextX, nextY, 22, 14,
                        npcX[enemy], npcY[enemy], 18, 14))
                    return;
            }
            // Reached only if every test passed; a blocked step leaves the player still, and
            // stepCount is not advanced.
            playerX = nextX;
            playerY = nextY;
        }
        // Capped at 200 so the counter never grows without bound while no encounter map resets it.
        if (stepCount < 200) stepCount++;
        scrollToPlayer();
    }

    /**
     * gameState selects the per-frame update. Styles 2, 3 and 5 to 11 have nothing to update.
     * Case 13 has no break and falls into the empty cases.
     */
    private void updateScene() {
        switch (gameState) {
        case 0:
            updateGameplay();
            break;
        case 1:
            scrollCredits();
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
            updateTransition();
            break;
        case 13:
            updateLoad();
        case 2:
        case 3:
        case 5:
        default:
            break;
        case 14:
            // updateSave runs once per save, guarded by saveDone.
            updateSave();
            break;
        case 15:
            // Runs the inn fade, ending with stats restored.
            updateRecovery();
            break;
        }
    }

    /**
     * Two fades use sceneTimer as a 0xRRGGBB colour. Subtracting 0x111111 dims every channel by 0x11,
     * so starting from white 0xFFFFFF it reaches 0 after 15 frames and goes negative on the 16th.
     * Phase 0 then restarts at white for phase 1, and the end of phase 1 restores stats.
     */
    private void updateRecovery() {
        if (sceneStep == 0) {
            // Each tick dims sceneTimer, which paintRest uses as the text colour.
            sceneTimer -= 1118481;
            if (sceneTimer < 0) {
                sceneStep++;
                sceneTimer = 16777215;
            }
        } else if (sceneStep == 1) {
            sceneTimer -= 1118481;
            if (sceneTimer < 0) {
                // State 0 is set before the dialog, so the dialog returns to the map.
                gameState = 0;
                int index = 0;
                // partySize serves as the party size here. It becomes 2 when the second member
                // joins, and paintScene names both members only then. hp refills from maxHp and
                // mp from maxMp.
                while (index < partySize) {
                    hp[index] = maxHp[index];
                    mp[index] = maxMp[index];
                    index++;
                }
                canvas.showDialog("\u597d\u8212\u670d\u554a\uff0c\u751f\u547d\u548c\u9b54\u6cd5\u503c\u5168\u90e8\u6062\u590d\u4e86\uff01", gameState);
            }
        }
    }

    /**
     * Once advanceTransition returns true, a fade with toBattle set, drawn over the map, leads to battle
     * (style 4). Otherwise the saved styles unwind one level.
     */
    private void updateTransition() {
        if (canvas.advanceTransition()) {
            if (toBattle)
                gameState = 4;
            else {
                // A fade out of battle resumes the state saved before it, such as the reward
                // dialog state 3, and moves earlierState up one level.
                gameState = previousState;
                previousState = earlierState;
            }
        }
    }

    private void updateLoad() {
        // Runs each tick in state 13. loadGame sets gameState 0 on success; if it fails, gameState
        // stays 13 and it runs again next tick.
        if (noSave == 0) {
            loadGame();
        }
    }

    /**
     * saveDone makes this run once: the overlay is painted synchronously, the game is saved once,
     * and then the player can move.
     */
    private void updateSave() {
        if (saveDone == 0) {
            canvas.repaint();
            canvas.serviceRepaints();
            saveGame();
            saveDone++;
            // canAct is set only after the save, so state 14 ignores keys until the save is done.
            canAct = true;
        }
    }

    private void updateGameplay() {
        // The walk cycle advances every gameplay tick; drawPlayer uses it only while a step is
        // being taken.
        nextAnimFrame();
        // A level-up shows its dialog and ends the tick, so people, encounters and events wait
        // until the dialog is closed.
        if (checkLevelUp()) return;
        updateNpcs();
        collectSprites();
        // updateEncounters returns false in every path, so updateEvents runs even on the tick a
        // battle starts.
        if (updateEncounters()) return;
        updateEvents();
    }

    /**
     * Every 51st counted step resets the counter. Only map numbers 2, 3 and 4 start a battle, with
     * randomInt(400) split into four bands of 100 choosing the group; other maps just reset.
     */
    private boolean updateEncounters() {
        int roll;
        if (stepCount > 50) {
            stepCount = 0;
            if (currentMap == 2) {
                // enterBattle zeroes partyCount and battleEnemyCount, so it must run before
                // initParty and initEnemies fill them.
                enterBattle(true);
                initParty();
                // One roll from 0 to 399 picks one of four groups; for example 250 falls in the
                // third band and gives a type-1 enemy and a type-0 enemy.
                if ((roll = canvas.randomInt(400)) < 100) {
                    initEnemies(0, -1, -1);
                } else if (roll < 200) {
                    initEnemies(1, -1, -1);
                } else if (roll < 300) {
                    initEnemies(1, 0, -1);
                } else {
                    initEnemies(0, 1, -1);
                }
            } else if (currentMap == 3) {
                enterBattle(true);
                initParty();
                if ((roll = canvas.randomInt(400)) < 100) {
                    initEnemies(0, 0, 0);
                } else if (roll < 200) {
                    initEnemies(1, 1, 1);
                } else if (roll < 300) {
                    initEnemies(1, 0, 1);
                } else {
                    initEnemies(1, 1, -1);
                }
            } else if (currentMap == 4) {
                enterBattle(true);
                initParty();
                if ((roll = canvas.randomInt(400)) < 100) {
                    initEnemies(2, 2, 2);
                } else if (roll < 200) {
                    initEnemies(2, 1, 2);
                } else if (roll < 300) {
                    initEnemies(1, 2, 1);
                } else {
                    initEnemies(2, 2, -1);
                }
            }
        }
        return false;
    }

    private void updateEvents() {
        if (currentMap == 1) {
            // Runs only while amyMet is 0 and questStage is 1; the & on 0/1 values evaluates both
            // tests.
            if (((amyMet == 0 ? 1 : 0) & (questStage == 1 ? 1 : 0)) == 0) return;
            // Zeroing the step keeps drawPlayer on the standing frame while the scene plays.
            moveX = 0;
            moveY = 0;
            // In step 0 the player is frozen for five frames, then the pages are shown. Step 1
            // sets the first type-0 person moving. Step 2 waits until that person's y, less 16 and
            // cameraY, reaches 176; it then hides the person, frees the player and sets amyMet
            // so the scene never replays.
            if (sceneStep == 0) {
                canAct = false;
                sceneTimer++;
                if (sceneTimer >= 5) {
                    // The dialog returns to the current state, 0, and the scene moves on to step 1
                    // once it closes.
                    canvas.showDialog(GameScreen.amyFirstMeetingTalk, gameState);
                    sceneStep++;
                    sceneTimer = 0;
                }
            } else if (sceneStep == 1) {
                // Only the first person of type 0 is used; the return stops the scan.
                for (int i = 0; i < npcCount; i++) {
                    if (npcTypes[i] == 0) {
                        npcFacing[i] = 2;
                        // Sending the person down with a range ending near the map bottom makes
                        // updateNpcs walk it away, since npcMaxPos is no longer -1.
                        npcMaxPos[i] = pixelHeight - 2;
                        sceneStep = 2;
                        return;
                    }
                }
            } else if (sceneStep == 2) {
                for (int i = 0; i < npcCount; i++) {
                    if (npcTypes[i] == 0) {
                        if (npcY[i] - 16 - cameraY >= 176) {
                            npcActive[i] = false;
                            canAct = true;
                            amyMet = 1;
                        }
                        return;
                    }
                }
            }
        } else if (currentMap == 0) {
            if (questStage == 2) {
                // The person of type 0 is hidden on joining; from here the second member appears
                // only in battle and menus.
                for (int i = 0; i < npcCount; i++)
                    if (npcTypes[i] == 0) npcActive[i] = false;
                partySize = 2;
                questStage = 3;
                // Registers removal of tile type 61 at cell (17, 14) on map 2. applyEntries only
                // applies entries for the current map, 0, so it takes effect when map 2 next
                // loads.
                addEntry((byte) 2, 17, 14, 61);
                applyEntries();
                canvas.showDialog("\u827e\u7c73\u52a0\u5165\u961f\u4f0d", gameState);
            } else if (questStage == 4) {
                // questStage 4 is set by the king once bossStage is 7, and the scene freezes the
                // player while the person is placed.
                canAct = false;
                questStage = 5;
                sceneStep = 0;
                for (int i = 0; i < npcCount; i++) {
                    if (npcTypes[i] == 0) {
                        npcActive[i] = true;
                        npcMaps[i] = 0;
                        npcMaxPos[i] = -1;
                        // The person is placed relative to the player by facing. Facing 1 and 3
                        // change only y, and facing 2 leaves the person where it was.
                        if (facing == 0) {
                            npcFacing[i] = 3;
                            npcX[i] = playerX + 24;
                            npcY[i] = playerY + 20;
                        } else if (facing == 1) {
                            npcFacing[i] = 0;
                            npcY[i] = playerY + 20;
                        } else if (facing == 3) {
                            npcFacing[i] = 0;
                            npcY[i] = playerY + 20;
                        }
                        return;
                    }
                }
            } else if (questStage == 5) {
                // Waits 11 frames (sceneStep counts 1 to 11) before the dialog.
                sceneStep++;
                if (sceneStep > 10) {
                    canAct = true;
                    questStage = 6;
                    canvas.showDialog(GameScreen.amyPraiseTalk, gameState);
                }
            } else if (questStage == 6) {
                // State 1 scrolls the credits; drawCredits returns to the title once the text has
                // left the screen.
                gameState = 1;
                prepareCredits();
            }
        } else if (currentMap == 2) {
            // Triggers once, when facing right inside x > 416 and 320 ≤ y < 360; tombStage 2 blocks
            // repeats.
            if ((tombStage == 1) && (((playerX > 416 ? 1 : 0) & (playerY >= 320 ? 1 : 0)
                    & (playerY < 360 ? 1 : 0)) != 0)
                    && (facing == 1)) {
                tombStage = 2;
                // The player is on map 2, so applyEntries removes tile 56 at cell (9, 22) at once
                // and frees its cells.
                addEntry((byte) 2, 9, 22, 56);
                applyEntries();
                canvas.showDialog(GameScreen.tombEmptyTalk, gameState);
            }
        } else if (currentMap == 3) {
            // The bone area is two rectangles on map 3; entering either while coastStage is 0
            // shows the find text.
            if (coastStage == 0) {
                if (((playerX > 224 ? 1 : 0) & (playerX < 256 ? 1 : 0)
                        & (playerY >= 160 ? 1 : 0) & (playerY < 192 ? 1 : 0)) != 0
                        || ((playerX > 256 ? 1 : 0) & (playerX < 304 ? 1 : 0)
                                & (playerY > 192 ? 1 : 0) & (playerY < 224 ? 1 : 0)) != 0) {
                    coastStage = 1;
                    canvas.showDialog(GameScreen.bonesFoundTalk, gameState);
                }
            } else if (coastStage == 1) {
                // The next gameplay tick after that dialog starts a fixed battle against a single
                // type-3 enemy.
                coastStage = 2;
                stepCount = 0;
                enterBattle(true);
                initParty();
                initEnemies(3, -1, -1);
            } else if (coastStage == 3) {
                // coastStage 3 is set by the north exit of map 3; the player reappears and moves
                // to map 4 at y 400 with x unchanged.
                coastStage = 4;
                playerVisible = true;
                playerY = 400;
                changeMap((byte) 4);
            }
        } else if (currentMap == 5) {
            // Each landing waits for the player to move up past a y threshold; the thresholds run
            // from 592 down to 112, 96 pixels apart. It then shows a dialog and starts a fixed
            // battle on the next gameplay frame. Landings 5 and 6 add a sceneStep 2 step that shows
            // a second dialog after the battle.
            if (bossStage == 0) {
                // Each landing needs the player above its y line while facing up; with the
                // 96-pixel spacing, stage 0 waits for y below 592.
                if (sceneStep == 0) {
                    if (((playerY < 592 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        sceneStep = 1;
                        canvas.showDialog(GameScreen.mushroomBossTalk, gameState);
                    }
                } else if (sceneStep == 1) {
                    // The stage advances in the same tick the battle is set up, so returning from
                    // the battle does not show the landing again.
                    sceneStep = 0;
                    bossStage = 1;
                    stepCount = 0;
                    enterBattle(true);
                    initParty();
                    initEnemies(0, 0, 0);
                }
            } else if (bossStage == 1) {
                if (sceneStep == 0) {
                    if (((playerY < 496 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        sceneStep = 1;
                        canvas.showDialog(GameScreen.skeletonBossTalk, gameState);
                    }
                } else if (sceneStep == 1) {
                    sceneStep = 0;
                    bossStage = 2;
                    stepCount = 0;
                    enterBattle(true);
                    initParty();
                    initEnemies(1, 2, 1);
                }
            } else if (bossStage == 2) {
                if (sceneStep == 0) {
                    if (((playerY < 400 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        sceneStep = 1;
                        canvas.showDialog(GameScreen.treantBossTalk, gameState);
                    }
                } else if (sceneStep == 1) {
                    sceneStep = 0;
                    bossStage = 3;
                    stepCount = 0;
                    enterBattle(true);
                    initParty();
                    initEnemies(1, 1, 1);
                }
            } else if (bossStage == 3) {
                if (sceneStep == 0) {
                    if (((playerY < 304 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        sceneStep = 1;
                        canvas.showDialog(GameScreen.pirateCaptainTalk, gameState);
                    }
                } else if (sceneStep == 1) {
                    sceneStep = 0;
                    bossStage = 4;
                    stepCount = 0;
                    enterBattle(true);
                    initParty();
                    initEnemies(2, 2, 2);
                }
            } else if (bossStage == 4) {
                if (sceneStep == 0) {
                    if (((playerY < 208 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        sceneStep = 1;
                        canvas.showDialog(GameScreen.strategistArrivalTalk, gameState);
                    }
                } else if (sceneStep == 1) {
                    // sceneStep 2 waits for the battle to finish; the next gameplay tick then
                    // shows the second dialog and advances to stage 5.
                    sceneStep = 2;
                    stepCount = 0;
                    enterBattle(true);
                    initParty();
                    initEnemies(2, 3, 2);
                } else if (sceneStep == 2) {
                    sceneStep = 0;
                    bossStage = 5;
                    canvas.showDialog(GameScreen.strategistDefeatTalk, gameState);
                }
            } else if (bossStage == 5) {
                if (sceneStep == 0) {
                    if (((playerY < 112 ? 1 : 0) & (facing == 0 ? 1 : 0)) != 0) {
                        sceneStep = 1;
                        canvas.showDialog(GameScreen.darkKnightTalk, gameState);
                    }
                } else if (sceneStep == 1) {
                    sceneStep = 2;
                    stepCount = 0;
                    enterBattle(true);
                    initParty();
                    initEnemies(2, 4, 2);
                } else if (sceneStep == 2) {
                    sceneStep = 0;
                    bossStage = 6;
                    canvas.showDialog(GameScreen.darkKnightDefeatTalk, gameState);
                }
            } else if (bossStage == 6) {
                if (((bonePlaced1 == 1 ? 1 : 0) & (bonePlaced2 == 1 ? 1 : 0) & (bonePlaced3 == 1 ? 1
                        : 0)
                        & (bonePlaced4 == 1 ? 1 : 0) & (bonePlaced5 == 1 ? 1 : 0)
                        & (bonePlaced6 == 1 ? 1 : 0)) != 0) {
                    // All six bones are placed, so stage 7 moves the player to map 0 at (80, 160),
                    // where the king gives the victory line.
                    bossStage = 7;
                    playerX = 80;
                    playerY = 160;
                    changeMap((byte) 0);
                }
            }
        }
    }

    /**
     * Overlay styles 3 and 8 first draw the scene named by previousState beneath them.
     */
    public final void paintScene(Graphics graphics) {
        switch (gameState) {
        case 0:
            drawMap(graphics);
            break;
        case 1:
            drawCredits(graphics);
            break;
        case 3:
            // The dialog is drawn over the screen it interrupted, chosen by previousState; any
            // other value gets no backdrop.
            if (previousState == 0)
                drawMap(graphics);
            else if (previousState == 4)
                paintBattle(graphics);
            else if (previousState == 7)
                drawItemList(graphics);
            canvas.paintDialog(graphics);
            break;
        case 6:
            canvas.paintTextBox(graphics);
            // Both names are drawn only with two members; with one the header stays blank.
            if (partySize == 2) {
                graphics.setClip(0, 0, 176, 204);
                // The member at statusMember is drawn white and the other grey. Anchor 24
                // right-aligns the first name at x 86 and 20 left-aligns the second at 90, leaving
                // a 4-pixel gap around the centre 88.
                graphics.setColor(statusMember == 0 ? 16777215 : 6710886);
                graphics.drawString(characterNames[0], 86, 6, 24);
                graphics.setColor(statusMember == 1 ? 16777215 : 6710886);
                graphics.drawString(characterNames[1], 90, 6, 20);
            }
            // Soft key labels for this screen are drawn on top of the text box.
            canvas.drawSoftKeys(graphics, 4, 1);
            break;
        case 2:
            drawGameOver(graphics);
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
            if (previousState == 0)
                drawMap(graphics);
            else if (previousState == 4)
                paintBattle(graphics);
            else if (previousState == 9)
                drawShop(graphics);
            canvas.paintMessage(graphics);
            break;
        case 11:
            canvas.paintTextBox(graphics);
            canvas.drawSoftKeys(graphics, 0, 1);
            break;
        case 13:
            paintLoadScreen(graphics);
            break;
        case 12:
            // toBattle true means the fade leads into battle, so the map is drawn beneath it;
            // otherwise the fade leaves the battle and the battle stays beneath it.
            if (toBattle)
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
            paintMemberChoice(graphics);
            break;
        case 17:
            // State 17 is a black pause screen with one centred line.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 204);
            graphics.setColor(16777215);
            graphics.drawString("\u6e38\u620f\u6682\u505c", 88, 102, 17);
            canvas.drawSoftKeys(graphics, 0, 1);
            break;
        }
    }

    private void paintMemberChoice(Graphics graphics) {
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setFont(canvas.smallFont);
        for (int index = 0; index < 2; index++) {
            // Row 0 ends at y 98 and row 1 starts at 102, so the pair is centred on the screen;
            // with lineHeight 14 row 0 starts at 84.
            int y = (index == 0) ? 98 - canvas.lineHeight : 102;
            if (index == sceneStep) {
                graphics.setColor(16711680);
                // The highlight is 4 pixels taller than a line, and the name is drawn 2 pixels
                // below its top.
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
        // sceneTimer is the text colour, so the fade in updateRecovery dims this text.
        graphics.setColor(sceneTimer);
        if (sceneStep == 0)
            graphics.drawString("\u5f00\u59cb\u4f11\u606f\u2026\u2026", 88, 102, 17);
        else if (sceneStep == 1)
            graphics.drawString("\u4e00\u591c\u8fc7\u53bb\u4e86", 88, 102, 17);
    }

    private void paintLoadScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.setFont(canvas.smallFont);
        graphics.setClip(0, 0, 176, 204);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setColor(16777215);
        // Anchor 17 is TOP|HCENTER and 33 is BOTTOM|HCENTER, so the two lines of the no-save
        // message sit just above and just below the centre line.
        if (noSave == 0)
            graphics.drawString("\u8bfb\u53d6\u4e2d\u2026\u2026", 88, 102, 17);
        else if (noSave == 1) {
            graphics.drawString("\u6ca1\u6709\u5b58\u6863", 88, 101, 33);
            graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 88, 103, 17);
        }
    }

    private void drawSaving(Graphics g) {
        drawMap(g);
        // One line of the saving box is the font height plus 2 pixels.
        int lineH = canvas.smallFont.getHeight() + 2;
        g.setColor(0);
        g.setFont(canvas.smallFont);
        g.setClip(0, 0, 176, 204);
        // the box grows by one line once saving has finished
        int boxH = lineH * 2 + lineH * saveDone;
        // The subtraction binds before the shift, so this is (204 - boxH) / 2, which centres the
        // box. With lineH 14 the box is 28 tall at y 88 while saving, and 42 tall at y 81 after.
        // This assumes saveDone is only 0 or 1.
        int boxY = 204 - boxH >> 1;
        g.fillRect(0, boxY, 176, boxH);
        g.setColor(16777215);
        if (saveDone == 0) {
            g.drawString("正在存盘……", 88, boxY + lineH / 2, 17);
            return;
        }
        g.drawString("存盘成功", 88, boxY + lineH / 2, 17);
        g.drawString("按任意键继续", 88, boxY + lineH / 2 + lineH, 17);
    }

    private void drawMap(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        // Starting 4 columns and 3 rows before the camera cell lets tiles wider or taller than one
        // cell, whose origin is off screen, still be drawn.
        int left = cameraX >> 4;
        int startX = left - 4;
        if (startX <= 0) {
            startX = 0;
        }
        int right;
        // Stops at the first column whose left edge is at or past the right screen edge, then
        // steps back one; with cameraX 0 column 11 starts at 176, so columns 0 to 10 are drawn.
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
        // Rows are found the same way, against the 204-pixel height.
        for (bottom = startY + 1; bottom <= mapHeight - 2; bottom++) {
            if ((bottom << 4) - cameraY >= 204) {
                bottom--;
                break;
            }
        }
        // Drawing order is ground, solid objects, sprites, then non-solid objects, so non-solid
        // object tiles can cover people and the player.
        drawTileRange(g, startX, right, startY, bottom);
        drawTileRangeFiltered(g, startX, right, startY, bottom, true);
        drawSprites(g);
        drawTileRangeFiltered(g, startX, right, startY, bottom, false);
        // The map soft keys are drawn last, over everything.
        canvas.drawSoftKeys(g, 2, 4);
    }

    private void drawMenu(Graphics g) {
        int boxX = 58;
        int boxW = 60;
        int itemH = canvas.lineHeight;
        // The box is six lines tall for four entries, leaving half a line above and one and a half
        // lines below them.
        int boxH = itemH * 6;
        // Subtraction binds before the shift, so the box is centred vertically: (204 - boxH) / 2.
        int boxY = 204 - boxH >> 1;
        int padY = itemH >> 1;
        g.setClip(0, 0, 176, 204);
        g.setFont(canvas.smallFont);
        g.setColor(141912);
        g.fillRect(boxX, boxY, boxW, boxH);
        for (int i = 0; i < 4; i++) {
            if (i == gameMenuIndex) {
                g.setColor(16737792);
                g.fillRect(boxX + 1, boxY + padY + i * itemH, boxW - 2, itemH);
            }
            g.setColor(16763904);
            // Anchor 16|1 is TOP|HCENTER, so each entry is centred in the 60-pixel box, 3 pixels
            // below its row top.
            g.drawString(GameScreen.gameMenuTexts[i], boxX + (boxW >> 1),
                    boxY + padY + i * itemH + 3, 16 | 1);
        }
        canvas.drawFrame(g, boxX, boxY, boxW, boxH);
    }

    /**
     * Lists only the held items. itemScroll is the first visible position among them, and
     * findHeldItem maps a position to its itemCounts index. The last three rows are
     * reserved for the wrapped description.
     */
    public final void drawItemList(Graphics g) {
        int padY = canvas.lineHeight >> 1;
        int rowH = canvas.lineHeight;
        int descRows = 3;
        int fitRows = 204 / rowH;
        // With lineHeight 17, 204 / 17 = 12 lines, so 7 rows hold items.
        int showRows = fitRows - descRows - 2;
        int total = countHeldItems();
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.setFont(canvas.smallFont);
        g.fillRect(0, 0, 176, 204);
        if (total > 0) {
            for (int i = 0; i < showRows && i + itemScroll < total; i++) {
                int idx = findHeldItem(i + itemScroll);
                int y = padY + i * rowH;
                // The row at itemCursor gets a 110-pixel highlight bar centred on the screen.
                if (i + itemScroll == itemCursor) {
                    g.setColor(16737792);
                    g.fillRect(33, y - 2, 110, rowH + 2);
                }
                g.setColor(16763904);
                // Each row shows the item name and its count in brackets, centred at x 88.
                g.drawString(GameScreen.itemNames[idx] + "(" + itemCounts[idx] + ")", 88, y, 1 | 16);
            }
            if (total > showRows) {
                int trackTop = padY;
                int trackH = showRows * rowH;
                // Thumb position and size are proportional to the visible window. With total 10,
                // showRows 7, rowH 17 and padY 8, the track is 119 high. At itemScroll 0 the thumb is
                // at 8 and is 83 high.
                int thumbY = trackTop + trackH * itemScroll / total;
                int thumbH = trackTop + trackH * (itemScroll + showRows) / total - thumbY;
                g.drawRect(169, trackTop - 1, 4, trackH + 1);
                g.fillRect(169, thumbY, 4, thumbH);
                g.setColor(0);
                g.drawLine(168, thumbY, 175, thumbY);
                g.drawLine(168, thumbY + thumbH, 175, thumbY + thumbH);
                g.setColor(0xFFFFFF);
                g.drawLine(169, thumbY - 1, 173, thumbY - 1);
                g.drawLine(169, thumbY + thumbH + 1, 173, thumbY + thumbH + 1);
            }
            // itemCursor -1 means nothing is selected, and then no description is drawn.
            if (itemCursor != -1) {
                int infoY = 204 - padY - descRows * rowH;
                int infoX = 8;
                // The description belongs to the highlighted item, found through findHeldItem.
                String desc = GameScreen.itemDescriptions[findHeldItem(itemCursor)];
                for (int i = 0; i < desc.length(); i++) {
                    char ch = desc.charAt(i);
                    g.drawChar(ch, infoX, infoY, 4 | 16);
                    infoX += canvas.smallFont.charWidth(ch);
                    // Characters are laid out one at a time and wrap back to x 8 once the pen
                    // passes x 160.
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
        int descRows = 3;
        int fitRows = 204 / rowH;
        int showRows = fitRows - descRows - 2;
        // There are 7 goods, matching itemPrices and the 7 item counts saved.
        int total = 7;
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.setFont(canvas.smallFont);
        g.fillRect(0, 0, 176, 204);
        for (int i = 0; i < showRows && i + shopScroll < total; i++) {
            int idx = i + shopScroll;
            int y = padY + i * rowH;
            if (idx == shopCursor) {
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
        // shopCursor -1 means no item is highlighted.
        if (shopCursor != -1) {
            int infoY = 204 - padY - descRows * rowH;
            int infoX = 8;
            // The shop row is the item index, and the description is followed by its price.
            String desc = GameScreen.itemDescriptions[shopCursor] + "，价格" + itemPrices[shopCursor];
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
     * Gives each of the first `partySize` units at most one level per call, capped at 25. For
     * example, level 5 becomes 6, maxHp rises by 114 and hp is refilled to it, maxMp rises by 60
     * and mp is refilled to it. The next threshold becomes 36 + current experience + 50. Returns
     * true if anyone levelled.
     */
    private boolean checkLevelUp() {
        boolean leveled = false;
        String msg = "";
        for (int i = 0; i < partySize; i++) {
            // The non-short-circuit & tests both conditions; a member at level 25 never levels
            // however much experience it has.
            if (unitLevels[i] < 25 & experience[i] >= experienceNeeded[i]) {
                unitLevels[i]++;
                maxHp[i] = maxHp[i] + 120 - unitLevels[i];
                hp[i] = maxHp[i];
                maxMp[i] = maxMp[i] + 10 * unitLevels[i];
                mp[i] = maxMp[i];
                experienceNeeded[i] = unitLevels[i] * unitLevels[i]
                        + experience[i] + 50;

                // several level-ups are shown in one message, one per line
                if (leveled) {
                    msg = msg + "$";
                }

                leveled = true;
                // The level is shown minus 2, matching describeMember, so internal level 6 reads
                // as 4.
                msg = msg + characterNames[i] + "升了一级，现在等级为" + (unitLevels[i] - 2);

            }
        }
        if (leveled) {
            // The dialog returns to state 0, the map.
            canvas.showDialog(msg, (byte) 0);
        }
        return leveled;
    }

    private void returnToTitle(int key) {
        // Any pending key leaves; 8888 means no key this tick.
        if (key != 8888) {
            keyHeld = false;
            keyCode = 8888;
            releaseImages();
            canvas.unloadScreen((byte) 6);
            // Resets the title menu to its first entry before switching screens.
            GameScreen.menuIndex = 0;
            canvas.setScreen((byte) 1);
        }

    }

    private void drawGameOver(Graphics g) {
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        g.setColor(16777215);
        g.setFont(canvas.smallFont);
        String msg = GameScreen.gameOverText;

        int anchor = 20;
        // The width of one wide glyph serves as the left and right margin.
        int charW = canvas.smallFont.charWidth('\u4f60');
        int leftMargin = charW;
        int lineRight = 176 - leftMargin;
        int lineLeft = leftMargin;
        int colX = leftMargin;
        // Text starts one line above the screen centre.
        int rowY = 102 - canvas.lineHeight;

        for (int i = 0; i < msg.length(); i++) {
            char ch = msg.charAt(i);
            // '$' in the text forces a line break and is not drawn.
            if (ch == '$') {
                colX = lineLeft;
                rowY += canvas.lineHeight;
                continue;
            }

            int w = canvas.smallFont.charWidth(ch);
            // Wraps before a character that would pass the right margin.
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
     * Drawn from rowY = creditsY, which scrollCredits lowers each call. The text therefore moves
     * up from wherever creditsY starts.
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
        // Credits use a margin 2 pixels wider than the game-over text on the left and the same
        // right edge.
        int leftMargin = charW + 2;
        int lineRight = 176 - leftMargin + 2;
        int lineLeft = leftMargin;
        int colX = leftMargin;
        int rowY = creditsY;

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
     * Starts the credits at the bottom edge of the screen. drawCredits draws from creditsY and
     * scrollCredits raises it.
     */
    private void prepareCredits() {
        creditsY = 204;
    }

    private void scrollCredits() {
        // Moves the credits up 3 pixels per tick; starting at 204, the first line reaches the top
        // after 68 ticks.
        creditsY -= 3;
    }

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

            // The layout written here must match loadGame field for field; a change to either
            // method needs the same change in the other.
            out.writeByte(currentMap);
            out.writeInt(cameraX);
            out.writeInt(cameraY);
            // The party size is stored as one byte, before the two members' stat blocks.
            out.writeByte(partySize);

            // Always two units, whatever partySize holds, so the record length does not depend on
            // it.
            for (int i = 0; i < 2; i++) {
                out.writeByte(unitLevels[i]);
                out.writeInt(experience[i]);
                out.writeInt(experienceNeeded[i]);
                out.writeInt(hp[i]);
                out.writeInt(maxHp[i]);
                out.writeInt(mp[i]);
                out.writeInt(maxMp[i]);
            }

            out.writeInt(gold);
            out.writeByte(facing);
            out.writeInt(playerX);
            out.writeInt(playerY);
            out.writeInt(moveX);
            out.writeInt(moveY);
            out.writeInt(walkFrame);
            out.writeInt(stepCount);
            out.writeBoolean(playerVisible);
            out.writeInt(itemTotal);

            // All seven item counts are written, one int each.
            for (int i = 0; i < 7; i++) {
                out.writeInt(itemCounts[i]);
            }

            // People are saved with their live state, so moved, hidden or scripted people come
            // back as they were.
            out.writeInt(npcCount);

            for (int i = 0; i < npcCount; i++) {
                out.writeByte(npcMaps[i]);
                out.writeInt(npcX[i]);
                out.writeInt(npcY[i]);
                out.writeInt(npcTypes[i]);
                out.writeByte(npcFacing[i]);
                out.writeInt(npcMinPos[i]);
                out.writeInt(npcMaxPos[i]);
                out.writeInt(npcTicks[i]);
                out.writeBoolean(npcActive[i]);
            }

            // Only the used entries are written, preceded by their count.
            out.writeInt(entryCount);

            for (int i = 0; i < entryCount; i++) {
                out.writeByte(entryMaps[i]);
                out.writeInt(entryX[i]);
                out.writeInt(entryY[i]);
                out.writeInt(entryTiles[i]);
            }

            // The 25 progress and talk flags follow as single bytes in a fixed order.
            out.writeByte(amyMet);
            out.writeByte(shopPrompt);
            out.writeByte(askedShop);
            out.writeByte(innPrompt);
            out.writeByte(askedInn);
            out.writeByte(villagerTalks);
            out.writeByte(spareFlag1);
            out.writeByte(spareFlag2);
            out.writeByte(spareFlag3);
            out.writeByte(questStage);
            out.writeByte(kingStage);
            out.writeByte(leftGuardTalks);
            out.writeByte(rightGuardTalks);
            out.writeByte(tombStage);
            out.writeByte(monkTalks);
            out.writeByte(chestOpened);
            out.writeByte(coastStage);
            out.writeByte(bonesDelivered);
            out.writeByte(bossStage);
            out.writeByte(bonePlaced1);
            out.writeByte(bonePlaced2);
            out.writeByte(bonePlaced3);
            out.writeByte(bonePlaced4);
            out.writeByte(bonePlaced5);
            out.writeByte(bonePlaced6);
            bos.flush();

            byte[] data = bos.toByteArray();

            // The bytes are handed to MyMIDlet.replaceRecord together with the open store.
            MyMIDlet.replaceRecord(rs, data);
            bos.close();
            out.close();
            // The store is closed only on success; the catch below closes it through
            // MyMIDlet.closeStore instead.
            rs.closeRecordStore();
            ok = true;
        } catch (Exception e) {
            // Any failure, including opening the store, makes the result false.
            ok = false;
            MyMIDlet.closeStore(rs);
        }

        return ok;
    }

    public final void openLoadScreen() {
        // Switching to state 13 shows the load screen; updateLoad then reads the save while noSave
        // is 0.
        gameState = 13;
        // noSave is 0 when a save exists and 1 otherwise.
        noSave = hasSavedRecords() ? 0 : 1;
    }

    private boolean hasSavedRecords() {
        boolean found = false;

        try {
            // Opening with create set makes a missing store empty instead of an error, so a first
            // run reports no save.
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
            // Any record-store error counts as no save.
            found = false;
        }

        return found;
    }

    private boolean loadGame() {
        boolean loadedFlag = false;

        try {
            RecordStore rs = RecordStore.openRecordStore("xzharchive",
                    true);

            // An empty store skips the read, leaving gameState at 13.
            if (rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                // Only the first record is read, the one saveGame keeps replacing.
                byte[] data = re.nextRecord();
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bis);

                // Transient UI state is reset rather than stored. Setting creditsY to 204 puts
                // the credits text at the bottom edge of the screen.
                canContinue = false;
                canAct = true;
                currentMap = in.readByte();
                // Loading always resumes on the map with no saved state behind it.
                gameState = (byte) 0;
                previousState = (byte) 0;
                cameraX = in.readInt();
                cameraY = in.readInt();
                creditsY = (short) 204;
                partySize = in.readByte();
                // The status page opens on member 0 after a load.
                statusMember = (byte) 0;

                for (int i = 0; i < 2; i++) {
                    unitLevels[i] = in.readByte();
                    experience[i] = in.readInt();
                    experienceNeeded[i] = in.readInt();
                    hp[i] = in.readInt();
                    maxHp[i] = in.readInt();
                    mp[i] = in.readInt();
                    maxMp[i] = in.readInt();
                }

                gold = in.readInt();
                facing = in.readByte();
                playerX = in.readInt();
                playerY = in.readInt();
                moveX = in.readInt();
                moveY = in.readInt();
                walkFrame = in.readInt();
                stepCount = in.readInt();
                playerVisible = in.readBoolean();
                itemTotal = in.readInt();

                for (int i = 0; i < 7; i++) {
                    itemCounts[i] = in.readInt();
                }

                npcCount = in.readInt();
                // People arrays are reallocated to the saved count, which can differ from
                // /item.map.
                npcMaps = new byte[npcCount];
                npcX = new int[npcCount];
                npcY = new int[npcCount];
                npcTypes = new int[npcCount];
                npcFacing = new byte[npcCount];
                npcMinPos = new int[npcCount];
                npcMaxPos = new int[npcCount];
                npcTicks = new int[npcCount];
                npcActive = new boolean[npcCount];

                for (int i = 0; i < npcCount; i++) {
                    npcMaps[i] = in.readByte();
                    npcX[i] = in.readInt();
                    npcY[i] = in.readInt();
                    npcTypes[i] = in.readInt();
                    npcFacing[i] = in.readByte();
                    npcMinPos[i] = in.readInt();
                    npcMaxPos[i] = in.readInt();
                    npcTicks[i] = in.readInt();
                    npcActive[i] = in.readBoolean();
                }

                // The entry arrays keep their ten slots, so the saved count must not exceed ten.
                entryCount = in.readInt();

                for (int i = 0; i < entryCount; i++) {
                    entryMaps[i] = in.readByte();
                    entryX[i] = in.readInt();
                    entryY[i] = in.readInt();
                    entryTiles[i] = in.readInt();
                }

                amyMet = in.readByte();
                shopPrompt = in.readByte();
                askedShop = in.readByte();
                innPrompt = in.readByte();
                askedInn = in.readByte();
                villagerTalks = in.readByte();
                spareFlag1 = in.readByte();
                spareFlag2 = in.readByte();
                spareFlag3 = in.readByte();
                questStage = in.readByte();
                kingStage = in.readByte();
                leftGuardTalks = in.readByte();
                rightGuardTalks = in.readByte();
                tombStage = in.readByte();
                monkTalks = in.readByte();
                chestOpened = in.readByte();
                coastStage = in.readByte();
                bonesDelivered = in.readByte();
                bossStage = in.readByte();
                bonePlaced1 = in.readByte();
                bonePlaced2 = in.readByte();
                bonePlaced3 = in.readByte();
                bonePlaced4 = in.readByte();
                bonePlaced5 = in.readByte();
                bonePlaced6 = in.readByte();
                bis.close();
                in.close();
                re.destroy();
                loadedFlag = true;
                // Images come before the map, and the map is loaded after entries are restored, so
                // applyEntries removes the saved tiles again.
                loadImages();
                loadMap();
                countPoisonedEnemies();
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            loadedFlag = false;
        }

        return loadedFlag;
    }
    public int targetX;
    public int targetY;
    public int tileX;
    public int tileY;
    public int moveSpeed;
    private byte[] flags;
    private boolean hasNpcMsg;

    /** 切换到指定地图并重置场景 */
    private void changeMap(byte newMapId) {
        // The flag is raised and a paint is forced and waited for with serviceRepaints before the
        // old map is unloaded, so the frame shown during the switch is drawn with loading
        // already true.
        loading = true;
        canvas.repaint();
        canvas.serviceRepaints();
        // Must run while currentMap still holds the old map, because it blanks the tile slots that
        // map loaded.
        releaseMapImages();
        currentMap = newMapId;
        walkFrame = 0;
        // The camera restarts at 0 and loadMap's scrollToPlayer then moves it toward the new
        // player position.
        cameraX = 0;
        cameraY = 0;
        loadMap();
        // Runs after currentMap is set, so the new map's tile slots and background are loaded.
        loadMapImages();
        // Rebuilds the sprite list for the new map before the next draw.
        collectSprites();
        // Clears script counters so an event on the new map starts from its first step.
        sceneStep = 0;
        sceneTimer = 0;
        loading = false;
    }

    /** 检测主角面前的格子是否为地图出口 */
    public final boolean checkExit() {
        int x = this.playerX;
        int y = this.playerY;
        // Picks one probe point just ahead of the player for the facing: facing up tests (x + 11,
        // y - 3), facing right tests (x + 16, y + 14).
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
        int col = x >> 4;
        int row = y >> 4;
        // A probe outside the map never counts as an exit.
        if (col >= 0 && col <= mapWidth - 1 && row >= 0 && row <= mapHeight - 1) {
            if (currentMap == 1) {
                if (facing == 0) {
                    // Map 1 north exit: cell (16, 4) leads to map 0 at (80, 304).
                    if (col == 16 & row == 4) {
                        this.playerX = 80;
                        this.playerY = 304;
                        changeMap((byte) 0);
                        return true;
                    }
                } else if (facing == 1) {
                    // Map 1 east exit: column 25, rows 11 to 14. It is refused until tombStage
                    // reaches 2, then leads to map 3 with x 0.
                    if (col == 25 & row >= 11 & row <= 14) {
                        if (tombStage < 2) {
                            canvas.showDialog("\u60a8\u8fd8\u6709\u4e8b\u8981\u505a", gameState);
                        } else {
                            this.playerX = 0;
                            changeMap((byte) 3);
                        }
                        return true;
                    }
                } else if (facing == 2 && (col >= 12 & col <= 14 & row == 21)) {
                    if (amyMet == 0) {
                        canvas.showDialog("\u60a8\u8fd8\u6709\u4e8b\u8981\u505a", gameState);
                    } else {
                        this.playerX += 48;
                        this.playerY = 8;
                        changeMap((byte) 2);
                    }
                    return true;
                }
            } else if (currentMap == 0) {
                // Map 0 south exit at columns 4 to 6 of row 19 leads back to map 1 at (256, 80).
                if (facing == 2 && (col >= 4 & col <= 6 & row == 19)) {
                    // Once bossStage reaches 7, the south exit of map 0 stays closed. Map 5 lets
                    // the player back out only at 7 or more.
                    if (bossStage == 7) {
                        canvas.showDialog("\u8fd8\u4e0d\u5feb\u53bb\u62a5\u559c!", gameState);
                    } else {
                        this.playerX = 256;
                        this.playerY = 80;
                        changeMap((byte) 1);
                    }
                    return true;
                }
            } else if (currentMap == 2) {
                // Map 2 north exit, the reverse of map 1's south exit, undoing its 48-pixel shift.
                if (facing == 0 && (col >= 15 & col <= 17 & row == 0)) {
                    this.playerX -= 48;
                    this.playerY = 336;
                    changeMap((byte) 1);
                    return true;
                }
            } else if (currentMap == 3) {
                // Map 3 west exit at column 0, rows 11 to 14, leads to map 1 at x 392.
                if (facing == 3) {
                    if (col == 0 & row >= 11 & row <= 14) {
                        this.playerX = 392;
                        changeMap((byte) 1);
                        return true;
                    }
                } else if (facing == 0 && (col >= 14 & col <= 16 & row == 0)) {
                    // Below coastStage 2 the north exit is refused; at 2 it hides the player and
                    // shows a dialog, setting 3 so that updateEvents moves the player to map 4.
                    if (coastStage != 0 && coastStage != 1) {
                        if (coastStage == 2) {
                            coastStage = 3;
                            playerVisible = false;
                            canvas.showDialog(GameScreen.strategistHintTalk, gameState);
                        } else {
                            this.playerY = 400;
                            changeMap((byte) 4);
                        }
                    } else {
                        canvas.showDialog("\u8fd8\u662f\u5148\u627e\u516d\u82f1\u96c4\u9ab8\u9aa8\u7684\u575f\u5893\u5427\uff01",
                                gameState);
                    }
                    return true;
                }
            } else if (currentMap == 4) {
                // Map 4 south exit to map 3 at y 8, keeping x.
                if (facing == 2) {
                    if (col >= 14 & col <= 16 & row == 25) {
                        this.playerY = 8;
                        changeMap((byte) 3);
                        return true;
                    }
                } else if (facing == 0 && (col >= 14 & col <= 16 & row == 0)) {
                    // Map 4 north exit opens once bonesDelivered is set and leads to map 5,
                    // shifting x by 96; map 5's south exit shifts it back.
                    if (bonesDelivered == 0) {
                        canvas.showDialog("\u8fd8\u662f\u5148\u5b89\u7f6e\u516d\u82f1\u96c4\u9ab8\u9aa8\u5427\uff01", gameState);
                    } else {
                        this.playerX -= 96;
                        this.playerY = 704;
                        changeMap((byte) 5);
                    }
                    return true;
                }
            } else if (currentMap == 5 && facing == 2 && (col >= 8 & col <= 10 & row == 44)) {
                if (bossStage < 7) {
                    canvas.showDialog("\u8fd9\u4e48\u5173\u952e\u7684\u65f6\u5019\u600e\u4e48\u80fd\u9000\u7f29?!", gameState);
                } else {
                    this.playerX += 96;
                    this.playerY = 8;
                    changeMap((byte) 4);
                }
                return true;
            }
            // Returns false so movePlayer goes on to test the step itself.
            return false;
        }
        return false;
    }

    /** 与主角面前的场景元或地点交互 */
    public final void interact() {
        // Interaction is blocked during scripted scenes that clear canAct.
        if (!canAct) {
            return;
        }
        int x = this.playerX;
        int y = this.playerY;
        // The probe reaches further than checkExit's: facing right tests (x + 26, y + 7), facing
        // down (x + 11, y + 18).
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
        if (currentMap == 1) {
            // Two fixed sign cells on map 1 show warning texts.
            if (col == 23 & row == 9) {
                canvas.showDialog("\u5371\u9669\uff01\u8ff7\u96fe\u6d77\u5cb8\uff01", gameState);
                return;
            }
            if (col == 12 & row == 18) {
                canvas.showDialog("\u5371\u9669\uff01\u6b7b\u4ea1\u68ee\u6797\uff01", gameState);
                return;
            }
            for (int npc = 0; npc < npcCount; npc++) {
                // A person is hit when the probe falls in the 16 by 16 box at its position; the
                // first matching person in index order answers.
                if (npcMaps[npc] == currentMap & npcActive[npc] && canvas.containsPoint(x, y, npcX[npc], npcY[npc], 16, 16)) {
                    if (npcTypes[npc] == 4) {
                        // Sign and inn text use style 8 instead of gameState. The prompt flags
                        // set here tell the answer handler which question is open.
                        canvas.showDialog(askedShop == 0 ? GameScreen.shopGreetingTalk : GameScreen.shopAskTalk, (byte) 8);
                        // Sets the yes/no question; once the greeting closes, handleInput switches
                        // to state 8 because shopPrompt is 1.
                        canvas.setMessage("\u662f\u5426\u8981\u770b\u4e00\u4e0b\uff1f", 0);
                        shopPrompt = 1;
                        askedShop = 1;
                        return;
                    }
                    if (npcTypes[npc] == 5) {
                        canvas.showDialog(askedInn == 0 ? GameScreen.innGreetingTalk : GameScreen.innAskTalk, (byte) 8);
                        // The inn question works the same way, with innPrompt routing a yes to the
                        // rest fade.
                        canvas.setMessage("\u662f\u5426\u5728\u65c5\u9986\u4f11\u606f\uff1f", 0);
                        innPrompt = 1;
                        askedInn = 1;
                        return;
                    }
                    // All four villager branches share the same villagerTalks counter, so after
                    // the first talk with any of them, each one gives its second line. npcMaxPos of
                    // -1 picks the other pair of texts.
                    if (npcTypes[npc] == 6 & npcMaxPos[npc] != -1) {
                        if (villagerTalks == 0) {
                            canvas.showDialog(GameScreen.villagerHeroesTalk, gameState);
                            villagerTalks++;
                            return;
                        }
                        if (villagerTalks == 1) {
                            canvas.showDialog(GameScreen.villagerMonstersTalk, gameState);
                        }
                        return;
                    }
                    if (npcTypes[npc] == 7 & npcMaxPos[npc] != -1) {
                        if (villagerTalks == 0) {
                            canvas.showDialog(GameScreen.villagerMerchantTalk, gameState);
                            villagerTalks++;
                            return;
                        }
                        if (villagerTalks == 1) {
                            canvas.showDialog(GameScreen.villagerAdmirerTalk, gameState);
                        }
                        return;
                    }
                    if (npcTypes[npc] == 6 & npcMaxPos[npc] == -1) {
                        if (villagerTalks == 0) {
                            canvas.showDialog(GameScreen.villagerForestTalk, gameState);
                            villagerTalks++;
                            return;
                        }
                        if (villagerTalks == 1) {
                            canvas.showDialog(GameScreen.villagerCuriousTalk, gameState);
                        }
                        return;
                    }
                    if (npcTypes[npc] == 7 & npcMaxPos[npc] == -1) {
                        if (villagerTalks == 0) {
                            canvas.showDialog(GameScreen.villagerFogCoastTalk, gameState);
                            villagerTalks++;
                            return;
                        }
                        if (villagerTalks == 1) {
                            canvas.showDialog(GameScreen.villagerFogCoastTalk, gameState);
                        }
                        return;
                    }
                }
            }
        } else if (currentMap == 0) {
            for (int npc = 0; npc < npcCount; npc++) {
                if (npcMaps[npc] == currentMap & npcActive[npc] && canvas.containsPoint(x, y, npcX[npc], npcY[npc], 16, 16)) {
                    if (npcTypes[npc] == 1) {
                        // Boss stage 7 overrides every other king line.
                        if (bossStage == 7) {
                            canvas.showDialog(GameScreen.kingVictoryTalk, gameState);
                            questStage = 4;
                            return;
                        }
                        if (kingStage == 0) {
                            // The first talk starts the quest and moves the first type-0 person to
                            // map 1 at (288, 80), facing left and fixed; sceneStep and sceneTimer
                            // are reset for the map-1 scene.
                            canvas.showDialog(GameScreen.kingQuestTalk, gameState);
                            kingStage++;
                            questStage = 1;
                            // 把种类为0的场景元移到地图1
                            for (int other = 0; other < npcCount; other++) {
                                if (npcTypes[other] == 0) {
                                    npcMaps[other] = 1;
                                    npcX[other] = 288;
                                    npcY[other] = 80;
                                    npcFacing[other] = 3;
                                    npcMaxPos[other] = -1;
                                    npcActive[other] = true;
                                    sceneStep = 0;
                                    this.sceneTimer = 0;
                                    return;
                                }
                            }
                        } else {
                            if (kingStage == 1) {
                                // Stage 1 waits until the hermit has been met, which sets
                                // tombStage to 1 on map 2.
                                if (tombStage == 0) {
                                    canvas.showDialog(GameScreen.kingReminderTalk, gameState);
                                    return;
                                }
                                canvas.showDialog(GameScreen.kingAssistantTalk, gameState);
                                kingStage++;
                                questStage = 2;
                                return;
                            }
                            if (kingStage == 2) {
                                // Stage 2 repeats its line without changing any state.
                                canvas.showDialog(GameScreen.kingHurryTalk, gameState);
                            }
                        }
                        return;
                    }
                    if (npcTypes[npc] == 2) {
                        // The first talk gives one line and advances the counter; every later talk
                        // repeats the second line.
                        if (leftGuardTalks == 0) {
                            canvas.showDialog(GameScreen.guardRoleModelTalk, gameState);
                            leftGuardTalks++;
                            return;
                        }
                        if (leftGuardTalks == 1) {
                            canvas.showDialog(GameScreen.guardQuietTalk, gameState);
                        }
                        return;
                    }
                    if (npcTypes[npc] == 3) {
                        if (rightGuardTalks == 0) {
                            canvas.showDialog(GameScreen.guardProsperityTalk, gameState);
                            rightGuardTalks++;
                            return;
                        }
                        if (rightGuardTalks == 1) {
                            canvas.showDialog(GameScreen.guardBusyTalk, gameState);
                        }
                        return;
                    }
                }
            }
        } else if (currentMap == 2) {
            // The chest covers cells 6 to 8 of rows 2 to 4 on map 2 and gives item 5 once.
            if (chestOpened == 0 && (col >= 6 & col <= 8 & row >= 2 & row <= 4)) {
                chestOpened = 1;
                addItem(5);
                canvas.showDialog(new StringBuffer().append("\u5f97\u5230").append(GameScreen.itemNames[5]).append("\u4e00\u4e2a").toString(),
                        gameState);
                return;
            }
            for (int npc = 0; npc < npcCount; npc++) {
                if (npcMaps[npc] == currentMap & npcActive[npc] && canvas.containsPoint(x, y, npcX[npc], npcY[npc], 16, 16) && npcTypes[npc] == 8) {
                    // Only the first talk moves the quest on: tombStage becomes 1 and the type-0
                    // person returns to map 0 at (48, 80), facing down and fixed.
                    if (monkTalks == 0) {
                        canvas.showDialog(GameScreen.monkQuestTalk, gameState);
                        monkTalks++;
                        tombStage = 1;
                        // 把种类为0的场景元移回地图0
                        for (int other = 0; other < npcCount; other++) {
                            if (npcTypes[other] == 0) {
                                npcMaps[other] = 0;
                                npcX[other] = 48;
                                npcY[other] = 80;
                                npcFacing[other] = 2;
                                npcMaxPos[other] = -1;
                                npcActive[other] = true;
                                return;
                            }
                        }
                    } else if (kingStage == 1) {
                        // After that the person repeats a reminder only while the king is at stage
                        // 1.
                        canvas.showDialog(GameScreen.monkHurryTalk, gameState);
                    }
                    return;
                }
            }
        } else if (currentMap == 4) {
            if (bonesDelivered == 0) {
                // 陷阱:全队血量和魔法降为1
                if (col == 15 & row == 5 || col == 23 & row == 6
                        || col == 5 & row == 12 || col == 15 & row == 11
                        || col == 25 & row == 12 || col == 6 & row == 17
                        || col == 15 & row == 20
                        || col == 24 & row == 17) {
                    // A trap cell sets hp and mp of each member to 1 rather than to 0.
                    for (int member = 0; member < partySize; member++) {
                        hp[member] = 1;
                        mp[member] = 1;
                    }
                    canvas.showDialog(GameScreen.wraithTrapTalk, gameState);
                    return;
                }
                // Cell (7, 6) sets bonesDelivered, which disables the traps and opens the north
                // exit.
                if (col == 7 & row == 6) {
                    canvas.showDialog(GameScreen.heroSpiritsTalk, gameState);
                    bonesDelivered = 1;
                    return;
                }
            }
        } else if (currentMap == 5) {
            // Each bone tile can be claimed once, and one action claims at most one bone.
            if (bonePlaced1 == 0 && (col == 9 & row == 2)) {
                canvas.showDialog(GameScreen.bonesPlacedTalk, gameState);
                bonePlaced1 = 1;
                return;
            }
            if (bonePlaced2 == 0 && (col == 16 & row == 10)) {
                canvas.showDialog(GameScreen.bonesPlacedTalk, gameState);
                bonePlaced2 = 1;
                return;
            }
            if (bonePlaced3 == 0 && (col == 2 & row == 16)) {
                canvas.showDialog(GameScreen.bonesPlacedTalk, gameState);
                bonePlaced3 = 1;
                return;
            }
            if (bonePlaced4 == 0 && (col == 16 & row == 22)) {
                canvas.showDialog(GameScreen.bonesPlacedTalk, gameState);
                bonePlaced4 = 1;
                return;
            }
            if (bonePlaced5 == 0 && (col == 2 & row == 28)) {
                canvas.showDialog(GameScreen.bonesPlacedTalk, gameState);
                bonePlaced5 = 1;
                return;
            }
            if (bonePlaced6 == 0 && (col == 16 & row == 34)) {
                canvas.showDialog(GameScreen.bonesPlacedTalk, gameState);
                bonePlaced6 = 1;
                return;
            }
        }
    }

    public final int attackDamage(int member) {
        // Plain attack damage is 12 per level, so the starting level 3 hits for 36; spells that
        // poison use the same value per tick.
        return unitLevels[member] * 12;
    }

    /** 扣除血量,血量耗尽时返回true */
    public final boolean damageMember(int member, int amount) {
        boolean dead = false;
        // HP is clamped at 0, so a later heal starts from zero.
        hp[member] -= amount;
        if (hp[member] <= 0) {
            dead = true;
            hp[member] = 0;
        }
        return dead;
    }

    /** 绘制战斗界面 */
    public final void paintBattle(Graphics graphics) {
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 204);
        for (int i = 0; i < 2; i++) {
            // The backdrop is drawn twice, 88 pixels apart, to fill the 176-pixel width.
            graphics.drawImage(backgroundImage, 0 + 88 * i, 0, 20);
        }
        // Phases 0 and 1 draw the same screen; the command highlight only moves in phase 1.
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
            int enemy = targetIndex - partyCount;
            // The clip is reset after drawUnits so the frame is not cut off by a clip it left
            // behind.
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(16711680);
            // Two nested rectangles, 24 by 32 and 22 by 30, frame the target area above the
            // enemy's bottom edge.
            graphics.drawRect(enemyX[enemy], enemyY[enemy] - 32, 24, 32);
            graphics.drawRect(enemyX[enemy] + 1, enemyY[enemy] - 32 + 1, 22, 30);
            drawCommandBar(graphics);
        } else if (actionPhase == 5) {
            // A hero's action draws units plus effects, while an enemy's action only draws units,
            // since enemy attacks show through their own poses.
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
        canvas.drawSoftKeys(graphics, 4, 4);
    }
    public int tempValue_power;
    public int tempValue_agility;
    public int tempValue_skillDamage;
    public int animFrame1;

    /**
     * Draws the current action's effect over the units. Only actorIndex 0 and 1 are handled
     * here; for any other actor nothing is drawn.
     */
    private void drawActionEffects(Graphics graphics) {
        if (actorIndex == 0) {
            drawUnits(graphics);
            if (projectileState == 0 & effectVisible) {
                graphics.setClip(effectX, effectY, 22, 53);
                graphics.drawImage(boyLightImage, effectX, effectY, 20);
                return;
            }
            // Effects are horizontal strips: the clip is one frame wide, and drawing at effectX or
            // effectX - 15 shows the first or second 15-pixel frame. Even animFrame values show
            // the first frame and odd values the second.
            if (actionType == 0 & effectVisible) {
                if (animFrame % 2 == 0) {
                    graphics.setClip(effectX, effectY, 15, 10);
                    graphics.drawImage(fireballImage, effectX, effectY, 20);
                    return;
                }
                graphics.setClip(effectX, effectY, 15, 10);
                graphics.drawImage(fireballImage, effectX - 15, effectY, 20);
                return;
            }
            if (actionType == 1 & effectVisible) {
                if (animFrame % 2 == 0) {
                    graphics.setClip(effectX, effectY, 25, 17);
                    graphics.drawImage(bigFireballImage, effectX, effectY, 20);
                    return;
                }
                graphics.setClip(effectX, effectY, 25, 17);
                graphics.drawImage(bigFireballImage, effectX - 25, effectY, 20);
                return;
            }
        } else if (actorIndex == 1) {
            if (projectileState == 0 & effectVisible) {
                drawUnits(graphics);
                graphics.setClip(effectX, effectY, 13, 30);
                graphics.drawImage(girlLightImage, effectX, effectY, 20);
                return;
            }
            // actionType -1 at this point means the effect has landed, so only the units are
            // drawn.
            if (actionType == -1) {
                drawUnits(graphics);
                return;
            }
            if (actionType == 0) {
                drawUnits(graphics);
                if (effectVisible) {
                    if (animFrame % 2 == 0) {
                        graphics.setClip(effectX, effectY, 15, 10);
                        graphics.drawImage(fireballImage, effectX, effectY, 20);
                        return;
                    }
                    graphics.setClip(effectX, effectY, 15, 10);
                    graphics.drawImage(fireballImage, effectX - 15, effectY, 20);
                    return;
                }
            } else if (actionType == 1) {
                // 特效画在被攻击的敌人之后、其余敌人之前
                if (partyCount > 0) {
                    drawHero(graphics, 0, heroX[0], heroY[0]);
                }
                if (partyCount > 1) {
                    drawHero(graphics, 1, heroX[1], heroY[1]);
                }
                if (battleEnemyCount > 0) {
                    drawUnit(graphics, 0, enemyX[0], enemyY[0]);
                    if (targetIndex - partyCount == 0 & effectVisible) {
                        drawColumnEffect(graphics, effectX, effectY);
                    }
                }
                if (battleEnemyCount > 1) {
                    drawUnit(graphics, 1, enemyX[1], enemyY[1]);
                    if (targetIndex - partyCount == 1 & effectVisible) {
                        drawColumnEffect(graphics, effectX, effectY);
                    }
                }
                if (battleEnemyCount > 2) {
                    drawUnit(graphics, 2, enemyX[2], enemyY[2]);
                    if (targetIndex - partyCount == 2 & effectVisible) {
                        drawColumnEffect(graphics, effectX, effectY);
                        return;
                    }
                }
            } else if (actionType == 2) {
                drawUnits(graphics);
                if (effectVisible) {
                    if (animFrame % 2 == 0) {
                        graphics.setClip(effectX, effectY, 25, 17);
                        graphics.drawImage(bigFireballImage, effectX, effectY, 20);
                        return;
                    }
                    graphics.setClip(effectX, effectY, 25, 17);
                    graphics.drawImage(bigFireballImage, effectX - 25, effectY, 20);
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
                // for all three slots even when battleEnemyCount is smaller.
                if (actionType == 5) {
                    if (partyCount > 0) {
                        drawHero(graphics, 0, heroX[0], heroY[0]);
                    }
                    if (partyCount > 1) {
                        drawHero(graphics, 1, heroX[1], heroY[1]);
                    }
                    if (battleEnemyCount > 0 & enemyHp[0] > 0) {
                        drawUnit(graphics, 0, enemyX[0], enemyY[0]);
                        if (targetIndex - partyCount == 0 & effectVisible) {
                            if (animFrame == 1) {
                                drawColumnEffect(graphics, enemyX[0] + 8, enemyY[0] - 20);
                            } else if (animFrame == 2) {
                                drawColumnEffect(graphics, enemyX[0] + 8, enemyY[0] - 30);
                            } else if (animFrame == 3) {
                                drawColumnEffect(graphics, enemyX[0] + 8, enemyY[0] - 40);
                            }
                        }
                    }
                    if (battleEnemyCount > 1 & enemyHp[1] > 0) {
                        drawUnit(graphics, 1, enemyX[1], enemyY[1]);
                        if (targetIndex - partyCount == 1 & effectVisible) {
                            if (animFrame == 1) {
                                drawColumnEffect(graphics, enemyX[1] + 8, enemyY[1] - 20);
                            } else if (animFrame == 2) {
                                drawColumnEffect(graphics, enemyX[1] + 8, enemyY[1] - 30);
                            } else if (animFrame == 3) {
                                drawColumnEffect(graphics, enemyX[1] + 8, enemyY[1] - 40);
                            }
                        }
                    }
                    if (battleEnemyCount > 2 & enemyHp[2] > 0) {
                        drawUnit(graphics, 2, enemyX[2], enemyY[2]);
                        if (targetIndex - partyCount == 2 & effectVisible) {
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
                    drawUnits(graphics);
                    if (effectVisible) {
                        // While animFrame is below 3 the strip is shifted 44 pixels left, showing
                        // its second frame; from 3 on the first frame shows.
                        if (animFrame < 3) {
                            graphics.setClip(effectX, effectY, 44, 30);
                            graphics.drawImage(fireBirdImage, effectX - 44, effectY, 20);
                            return;
                        }
                        graphics.setClip(effectX, effectY, 44, 30);
                        graphics.drawImage(fireBirdImage, effectX, effectY, 20);
                    }
                }
            }
        }
    }

    // 按动画帧画出由 10x10 图块拼成的柱状特效，帧越大柱越高
    private void drawColumnEffect(Graphics graphics, int x, int y) {
        // Each block is a 10 by 10 clip. Frame 1 draws two rows, frame 2 three and frame 3 four,
        // so the column grows upward. In frames 1 and 3 the top row shows the crest strip's first
        // half on the left and second half on the right; frame 2 swaps the halves.
        int frame = animFrame;
        if (frame == 1) {
            graphics.setClip(x, y, 10, 10);
            graphics.drawImage(waterTopImage, x, y, 20);
            graphics.setClip(x + 10, y, 10, 10);
            graphics.drawImage(waterTopImage, x + 10 - 10, y, 20);
            graphics.setClip(x, y + 10, 10, 10);
            graphics.drawImage(waterColumnImage, x, y + 10, 20);
            graphics.setClip(x + 10, y + 10, 10, 10);
            graphics.drawImage(waterColumnImage, x + 10, y + 10, 20);
            return;
        }
        if (frame == 2) {
            graphics.setClip(x, y, 10, 10);
            graphics.drawImage(waterTopImage, x - 10, y, 20);
            graphics.setClip(x + 10, y, 10, 10);
            graphics.drawImage(waterTopImage, x + 10, y, 20);
            graphics.setClip(x, y + 10, 10, 10);
            graphics.drawImage(waterColumnImage, x, y + 10, 20);
            graphics.setClip(x + 10, y + 10, 10, 10);
            graphics.drawImage(waterColumnImage, x + 10, y + 10, 20);
            graphics.setClip(x, y + 20, 10, 10);
            graphics.drawImage(waterColumnImage, x, y + 20, 20);
            graphics.setClip(x + 10, y + 20, 10, 10);
            graphics.drawImage(waterColumnImage, x + 10, y + 20, 20);
            return;
        }
        if (frame == 3) {
            graphics.setClip(x, y, 10, 10);
            graphics.drawImage(waterTopImage, x, y, 20);
            graphics.setClip(x + 10, y, 10, 10);
            graphics.drawImage(waterTopImage, x + 10 - 10, y, 20);
            graphics.setClip(x, y + 10, 10, 10);
            graphics.drawImage(waterColumnImage, x, y + 10, 20);
            graphics.setClip(x + 10, y + 10, 10, 10);
            graphics.drawImage(waterColumnImage, x + 10, y + 10, 20);
            graphics.setClip(x, y + 20, 10, 10);
            graphics.drawImage(waterColumnImage, x, y + 20, 20);
            graphics.setClip(x + 10, y + 20, 10, 10);
            graphics.drawImage(waterColumnImage, x + 10, y + 20, 20);
            graphics.setClip(x, y + 30, 10, 10);
            graphics.drawImage(waterColumnImage, x, y + 30, 20);
            graphics.setClip(x + 10, y + 30, 10, 10);
            graphics.drawImage(waterColumnImage, x + 10, y + 30, 20);
        }
    }

    // 在主角头上飘出 HP（白色）或 MP（蓝色）的增加值
    private void drawGainText(Graphics graphics) {
        // Units are drawn first and the number on top, rising one pixel per phaseTicks tick from 8
        // pixels above the hero's bottom.
        drawUnits(graphics);
        if (partyCount > 0 && actorIndex == 0) {
            graphics.setClip(0, 0, 176, 204);
            // The HP gain is shown first; updateBattle clears hpGain after 28 ticks so the MP gain
            // then shows.
            if (hpGain != -1) {
                graphics.setColor(16777215);
                graphics.drawString(new StringBuffer().append("+").append(hpGain).toString(), heroX[0] - 40,
                        heroY[0] - 8 - phaseTicks, 20);
            } else if (mpGain != -1) {
                graphics.setColor(255);
                graphics.drawString(new StringBuffer().append("+").append(mpGain).toString(), heroX[0] - 40,
                        heroY[0] - 8 - phaseTicks, 20);
            }
        }
        if (partyCount > 1 && actorIndex == 1) {
            graphics.setClip(0, 0, 176, 204);
            if (hpGain != -1) {
                graphics.setColor(16777215);
                graphics.drawString(new StringBuffer().append("+").append(hpGain).toString(), heroX[1] - 40,
                        heroY[1] - 8 - phaseTicks, 20);
                return;
            }
            if (mpGain != -1) {
                graphics.setColor(255);
                graphics.drawString(new StringBuffer().append("+").append(mpGain).toString(), heroX[1] - 40,
                        heroY[1] - 8 - phaseTicks, 20);
            }
        }
    }

    // 技能选择界面：技能列表和所选技能的说明
    private void drawSkillMenu(Graphics graphics) {
        int lineHeight;
        // Each row is the font height plus 2 pixels, with half a row of padding at the top.
        int top = (lineHeight = canvas.smallFont.getHeight() + 2) >> 1;
        // When there are skills, actionType must be a valid index below count, because it
        // picks the description text.
        int count = countSpells(actorIndex);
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
                graphics.drawString(actorIndex == 0 ? GameScreen.basicMagicNames[index]
                        : GameScreen.magicNames[index], 88, y, 17);
            }
            int x = 8;
            // The description starts two rows above the bottom padding and wraps at x 160.
            int y = 204 - lineHeight * 2 - top;
            String text = actorIndex == 0 ? GameScreen.basicMagicCosts[actionType]
                    : GameScreen.magicCosts[actionType];
            // 逐字绘制说明，超出宽度时换行
            for (int index = 0; index < text.length(); index++) {
                char charAt = text.charAt(index);
                graphics.drawChar(charAt, x, y, 20);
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
        // The bar is the bottom 48 pixels, from y 156 down.
        graphics.setClip(0, 156, 176, 48);
        graphics.fillRect(0, 156, 176, 48);
        canvas.drawFrame(graphics, 0, 156, 176, 48);
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(16737792);
        // Four 34-pixel cells start at x 22; the highlight sits at 22 + 34 × commandIndex and each
        // label is centred 17 pixels into its cell.
        if (commandIndex == 0) {
            graphics.fillRect(22, 180, 34, 17);
        } else if (commandIndex == 1) {
            graphics.fillRect(56, 180, 34, 17);
        } else if (commandIndex == 2) {
            graphics.fillRect(90, 180, 34, 17);
        } else if (commandIndex == 3) {
            graphics.fillRect(124, 180, 34, 17);
        }
        graphics.setColor(16763904);
        graphics.setFont(canvas.smallFont);
        // Centres the text vertically in the 17-pixel cell; with font height 13 the offset is 2.
        int offset = 17 - height >> 1;
        graphics.drawString("\u653b\u51fb", 39, 180 + offset, 17);
        graphics.drawString("\u6280\u80fd", 73, 180 + offset, 17);
        graphics.drawString("\u9053\u5177", 107, 180 + offset, 17);
        graphics.drawString("\u9003\u8dd1", 141, 180 + offset, 17);
        canvas.smallFont.charWidth('\u4f60');
        int line = 0;
        // The status line shows currentHero, the hero whose turn it is or was last.
        graphics.drawString(new StringBuffer().append(characterNames[currentHero]).append(" HP ")
                .append(hp[currentHero]).append("  MP ").append(mp[currentHero]).toString(), 88, 163 + offset, 17);
    }

    private void drawUnits(Graphics graphics) {
        // Heroes are drawn before enemies, so an enemy sprite covers a hero where they overlap.
        if (partyCount > 0) {
            drawHero(graphics, 0, heroX[0], heroY[0]);
        }
        if (partyCount > 1) {
            drawHero(graphics, 1, heroX[1], heroY[1]);
        }
        if (battleEnemyCount > 0) {
            drawUnit(graphics, 0, enemyX[0], enemyY[0]);
        }
        if (battleEnemyCount > 1) {
            drawUnit(graphics, 1, enemyX[1], enemyY[1]);
        }
        if (battleEnemyCount > 2) {
            drawUnit(graphics, 2, enemyX[2], enemyY[2]);
        }
    }

    // 战斗状态机的每帧更新
    private void updateBattle() {
        if (actionPhase == 0) {
            // phaseTicks 4 and 5 put the actor into pose 1, and at 6 the turn is set up.
            phaseTicks++;
            if (phaseTicks > 5) {
                // A hero's turn waits in phase 1 for a command, with effect state reset so the
                // previous action leaves nothing behind.
                if (actorIndex < partyCount) {
                    currentHero = actorIndex;
                    actionPhase = 1;
                    actionType = -1;
                    chosenSkill = -1;
                    effectX = -1;
                    effectY = -1;
                    animFrame = 0;
                    effectVisible = false;
                    projectileState = -1;
                    projectileTicks = -1;
                    return;
                }
                // An enemy skips command choice and goes straight to the action phase, with
                // phaseTicks left at 6.
                actionPhase = 5;
                int enemy = actorIndex - partyCount;
                enemyTurns[enemy]++;
                int turn = enemyTurns[enemy];
                // 按敌人类型和回合数决定敌人的行动，-1 为普通攻击
                if (enemyAiType[enemy] == 0) {
                    actionType = -1;
                } else if (enemyAiType[enemy] == 1) {
                    // Type 1 uses action 0 on its turns 3, 9, 15 and so on; every other turn is a
                    // plain attack.
                    if (turn % 6 == 3) {
                        actionType = 0;
                    } else {
                        actionType = -1;
                    }
                } else if (enemyAiType[enemy] == 2) {
                    // Type 2 uses action 1 on turns 3, 8, 13 and so on.
                    if (turn % 5 == 3) {
                        actionType = 1;
                    } else {
                        actionType = -1;
                    }
                } else if (enemyAiType[enemy] == 3) {
                    int phase;
                    // Types 3 and 4 use action 0 on turns 3, 10, 17 and action 1 on turns 6, 13,
                    // 20.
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
                    targetIndex = 0;
                    return;
                }
                // heroStates 3 is the fallen state set when hp reaches 0, so the living hero is
                // targeted. If neither hero has fallen, the target is random, and results above 50
                // pick hero 0.
                if (heroStates[0] == 3) {
                    targetIndex = 1;
                    return;
                }
                if (heroStates[1] == 3) {
                    targetIndex = 0;
                    return;
                }
                targetIndex = canvas.randomInt(100) > 50 ? 0 : 1;
                return;
            }
            if (phaseTicks > 3) {
                if (actorIndex < partyCount) {
                    heroStates[actorIndex] = 1;
                    return;
                }
                enemyStates[actorIndex - partyCount] = 1;
                return;
            }
        } else if (actionPhase == 3) {
            phaseTicks++;
            // The gain number floats for 28 ticks. When both gains are set, hpGain is cleared and
            // the count restarts so MP shows next; after that the turn passes.
            if (phaseTicks > 28) {
                if (hpGain != -1) {
                    if (mpGain != -1) {
                        hpGain = -1;
                        phaseTicks = 0;
                        return;
                    }
                    heroStates[actorIndex] = 0;
                    phaseTicks = 0;
                    actorIndex = findNextActor(actorIndex);
                    actionPhase = 0;
                    return;
                }
                if (mpGain != -1) {
                    heroStates[actorIndex] = 0;
                    phaseTicks = 0;
                    actorIndex = findNextActor(actorIndex);
                    actionPhase = 0;
                    return;
                }
            }
        } else {
            // Phases 1, 4 and 2 only wait for keys, which handleBattleKey processes.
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
                    updateHeroAction();
                    return;
                }
                updateEnemyAction();
                return;
            }
            if (actionPhase == 7) {
                settleHitStates();
                return;
            }
            if (actionPhase == 6) {
                phaseTicks++;
                // Phase 6 pauses 10 ticks, then phase 8 handles poison.
                if (phaseTicks > 10) {
                    actionPhase = 8;
                    phaseTicks = 0;
                    return;
                }
            } else {
                // The damage phase runs on phaseTicks. Tick 0 applies damage, ticks 1 to 17 let the
                // hit pose (state 4) play, tick 18 settles poses, and tick 19 ends the phase.
                if (actionPhase == 8) {
                    if (phaseTicks == 0) {
                        // 结算伤害：主角攻击敌人或敌人攻击主角
                        nextActor = findNextActor(actorIndex);
                        // Poison on enemies ticks when the turn passes from the party to the enemy
                        // side, and poison on heroes when it passes back; a change within one side
                        // applies no poison.
                        if (actorIndex < partyCount & nextActor >= partyCount) {
                            if (countPoisonedEnemies() > 0) {
                                for (int index = 0; index < battleEnemyCount; index++) {
                                    if (enemyPoisonTimers[index] > 0 & enemyHp[index] > 0) {
                                        enemyHp[index] -= enemyPoisonDamage[index];
                                        enemyHitDamage[index] = enemyPoisonDamage[index];
                                        enemyStates[index] = 4;
                                    }
                                }
                            } else {
                                // Jumping to 18 and then incrementing below skips both the poison
                                // animation and the settle step, so the timers tick on the next
                                // call.
                                phaseTicks = 18;
                            }
                        } else if (actorIndex >= partyCount & nextActor < partyCount) {
                            if (countPoisonedHeroes() > 0) {
                                for (int index = 0; index < partyCount; index++) {
                                    if (heroPoisonTimers[index] > 0 & hp[index] > 0) {
                                        damageMember(index, heroPoisonDamage[index]);
                                        heroHitDamage[index] = heroPoisonDamage[index];
                                        heroStates[index] = 4;
                                    }
                                }
                            } else {
                                phaseTicks = 18;
                            }
                        } else {
                            phaseTicks = 18;
                        }
                    } else if (phaseTicks == 18) {
                        // 受击动画结束：倒下或恢复站立
                        if (actorIndex < partyCount) {
                            for (int index = 0; index < battleEnemyCount; index++) {
                                if (enemyPoisonTimers[index] > 0) {
                                    if (enemyHp[index] <= 0) {
                                        enemyStates[index] = 3;
                                    } else {
                                        enemyStates[index] = 0;
                                    }
                                }
                            }
                        } else {
                            for (int index = 0; index < partyCount; index++) {
                                if (heroPoisonTimers[index] > 0) {
                                    if (hp[index] <= 0) {
                                        heroStates[index] = 3;
                                    } else {
                                        heroStates[index] = 0;
                                    }
                                }
                            }
                        }
                    } else if (phaseTicks == 19) {
                        // The state change is made after tickStatusTimers, so it overrides any
                        // actionPhase that tickStatusTimers might set.
                        tickStatusTimers();
                        actionPhase = 9;
                        phaseTicks = 0;
                        return;
                    }
                    phaseTicks++;
                    return;
                }
                if (actionPhase == 9) {
                    // checkBattleEnd waits its own 6 ticks before deciding.
                    checkBattleEnd();
                }
            }
        }
    }
    public byte[][] completedCutscenes;
    /**
     * Number of entries used in the sprite arrays. Index spriteCount itself is scratch space during
     * sorting.
     */
    private int spriteCount;
    public byte[] equipmentIndex;

    private void checkBattleEnd() {
        // The result is decided only after phaseTicks passes 5, giving the last animation a short
        // pause.
        if (phaseTicks > 5) {
            if (actorIndex < partyCount) {
                // countIdleEnemies counts only state 0. settleHitStates sets dead enemies to 3, so
                // zero here means no enemy is left standing.
                if (countIdleEnemies() == 0) { //// All enemies dead -> show rewards
                    String msg = "击败敌人";
                    int totalGold = 0;
                    int totalEXP = 0;
                    int smallHpCount = 0;
                    int smallMpCount = 0;
                    int bigHpCount = 0;
                    int bigMpCount = 0;
                    int smallAllCount = 0;
                    int bigAllCount = 0;
                    int antidoteCount = 0;
                    // Each defeated enemy adds gold and EXP by type; type 0, for example, gives 10
                    // plus randomInt(40) gold and 20 EXP.
                    for (int i = 0; i < battleEnemyCount; i++) {
                        if (enemyAiType[i] == 0) {
                            totalGold += 10;
                            totalGold += canvas.randomInt(40);
                            totalEXP += 20;
                            // one drop roll per defeated enemy
                            int roll = canvas.randomInt(100);
                            // Type 0 drops item 0 on rolls below 20 and item 2 on rolls 20 to 39.
                            if (roll < 20) {
                                smallHpCount = smallHpCount + 1;
                            } else if (roll < 40) {
                                smallMpCount = smallMpCount + 1;
                            }
                        } else if (enemyAiType[i] == 1) {
                            totalGold += 100;
                            totalGold += canvas.randomInt(300);
                            totalEXP += 40;
                            int roll = canvas.randomInt(100);
                            if (roll < 20) {
                                bigHpCount = bigHpCount + 1;
                            } else if (roll < 40) {
                                bigMpCount = bigMpCount + 1;
                            } else if (roll < 60) {
                                antidoteCount = antidoteCount + 1;
                            }
                        } else if (enemyAiType[i] == 2) {
                            totalGold += 100;
                            totalGold += canvas.randomInt(600);
                            totalEXP += 90;
                            int roll = canvas.randomInt(100);
                            if (roll < 30) {
                                bigHpCount = bigHpCount + 1;
                            } else if (roll < 60) {
                                bigMpCount = bigMpCount + 1;
                            } else if (roll < 90) {
                                smallAllCount = smallAllCount + 1;
                            }
                        } else if (enemyAiType[i] == 3) {
                            totalGold += 100;
                            totalGold += canvas.randomInt(900);
                            totalEXP += 200;
                            // Types 3 and 4 always add one of item 5.
                            bigAllCount = bigAllCount + 1;
                        } else if (enemyAiType[i] == 4) {
                            totalGold += 100;
                            totalGold += canvas.randomInt(1900);
                            totalEXP += 260;
                            bigAllCount = bigAllCount + 1;
                        }
                    }
                    msg = msg + "$" + "获得金钱--" + totalGold;
                    // Gold is added in full; only the reported item list is limited.
                    gold += totalGold;
                    // Only the first non-zero count in this chain is reported. addItem is
                    // called once for it, whatever the count.
                    if (smallHpCount > 0) {
                        msg = msg + "$" + "获得" + canvas.itemNames[0] + "--" + smallHpCount;
                        addItem(0);
                    } else if (bigHpCount > 0) {
                        msg = msg + "$" + "获得" + canvas.itemNames[1] + "--" + bigHpCount;
                        addItem(1);
                    } else if (smallMpCount > 0) {
                        msg = msg + "$" + "获得" + canvas.itemNames[2] + "--" + smallMpCount;
                        addItem(2);
                    } else if (bigMpCount > 0) {
                        msg = msg + "$" + "获得" + canvas.itemNames[3] + "--" + bigMpCount;
                        addItem(3);
                    } else if (smallAllCount > 0) {
                        msg = msg + "$" + "获得" + canvas.itemNames[4] + "--" + smallAllCount;
                        addItem(4);
                    } else if (bigAllCount > 0) {
                        msg = msg + "$" + "获得" + canvas.itemNames[5] + "--" + bigAllCount;
                        addItem(5);
                    } else if (antidoteCount > 0) {
                        msg = msg + "$" + "获得" + canvas.itemNames[6] + "--" + antidoteCount;
                        addItem(6);
                    }
                    for (int partyMember = 0; partyMember < partySize; ++partyMember) {
                        msg = msg + "$" + characterNames[partyMember] + "获得经验" + "--" + totalEXP;
                        // Each member gets an integer share: two members and 110 EXP (one type 2
                        // plus one type 0) give 55 each. The message line shows the undivided
                        // total. partySize must not exceed characterNames.length.
                        experience[partyMember] += (totalEXP / partySize);
                    }
                    // The reward dialog is told to return to state 0, the map.
                    canvas.showDialog(msg, (byte) 0);
                    // previousState 3 makes the fade end in state 3, which handleInput treats as a
                    // dialog, and earlierState 0 becomes the state that dialog returns to.
                    startTransition(false);
                    previousState = 3;
                    earlierState = 0;
                } else {
                    // The battle goes on: control passes to nextActor with phase and timer reset.
                    actorIndex = nextActor;
                    actionPhase = 0;
                    phaseTicks = 0;
                }
            } else {
                // After an enemy acts, zero standing heroes means defeat: the fade leads to state
                // 2, the game-over screen.
                if (countReadyUnits() == 0) {
                    // monsters win: all party members died
                    startTransition(false);
                    previousState = 2;
                    earlierState = 2;
                } else {
                    actorIndex = nextActor;
                    actionPhase = 0;
                    phaseTicks = 0;
                }
            }
        }
        // The counter runs on every call, including the ones before the decision.
        ++phaseTicks;
    }

    private void updateHeroAction() {
        // targetIndex counts heroes first, so subtracting partyCount gives the enemy slot.
        int targetEnemy = targetIndex - partyCount;
        ++phaseTicks;

        // Only actorIndex 0 and 1 animate here. Any other value just advances phaseTicks.
        if (actorIndex == 0) {
            updateFirstHeroAction(targetEnemy);
        } else if (actorIndex == 1) {
            updateSecondHeroAction(targetEnemy);
        }
    }

    private void updateFirstHeroAction(int targetEnemy) {
        if (phaseTicks >= 12) {
            effectVisible = true;
            if (projectileState == 0) {
                // Homing step: the remaining distance is halved until both parts are within 16.
                // From (-102, 13) it halves to (-51, 6), (-25, 3), then (-12, 1). Once within 16
                // the whole remainder is taken, so the effect lands exactly and the next call sees
                // (0, 0).
                if (projectileTicks != 0) {
                    projectileTicks++;
                    int dx = effectX;
                    int dy = effectY;
                    dx = enemyX[targetEnemy] + 24 - dx;
                    dy = enemyY[targetEnemy] - 40 - dy;

                    // normalize velocity
                    while (canvas.abs(dx) > 16 || canvas.abs(dy) > 16) {
                        dx /= 2;
                        dy /= 2;
                    }

                    if (dx == 0 && dy == 0) { //// reached target
                        projectileState = -1;
                        return;
                    }

                    effectX += dx;
                    effectY += dy;
                } else {
                    // First animation frame: the light appears 32 pixels left of and 53 above the
                    // hero's anchor, and the hero returns to the standing pose.
                    heroStates[actorIndex] = 0;
                    projectileTicks++;
                    effectX = heroX[actorIndex] - 32;
                    effectY = heroY[actorIndex] - 53;
                }
            } else { //// impacted
                if (actionType == -1) {
                    // Only chosenSkill -1, 0 or 1 subtract HP and set state 4 (hit), followed by
                    // phase 7. Any other power clears the target's state and goes to phase 6.
                    if (chosenSkill == -1 || chosenSkill == 0 || chosenSkill == 1) {
                        enemyHp[targetEnemy] -= enemyHitDamage[targetEnemy];
                        enemyStates[targetEnemy] = 4;
                    } else {
                        enemyStates[targetEnemy] = 0;
                    }

                    heroStates[actorIndex] = 0;
                    if (chosenSkill != -1 && chosenSkill != 0 && chosenSkill != 1) {
                        actionPhase = 6;
                        phaseTicks = 0;
                        return;
                    }
                    actionPhase = 7;
                    phaseTicks = 0;
                    return;
                }

                // The fireball starts beside the hero and homes onto the enemy's centre; on
                // arrival actionType becomes -1 so the next call runs the impact branch.
                if (actionType == 0) {
                    if (animFrame == 0) {
                        heroStates[actorIndex] = 0;
                        animFrame++;
                        effectX = heroX[actorIndex] - 32;
                        effectY = heroY[actorIndex] - 16;
                    } else {
                        animFrame++;
                        int dx = effectX;
                        int dy = effectY;
                        dx = enemyX[targetEnemy] + 24 - dx;
                        dy = enemyY[targetEnemy] - 16 - dy;

                        while (canvas.abs(dx) > 16 || canvas.abs(dy) > 16) {
                            dx /= 2;
                            dy /= 2;
                        }

                        if (dx == 0 && dy == 0) { //// impacted
                            actionType = -1;
                            return;
                        }

                        effectX += dx;
                        effectY += dy;
                    }
                } else if (actionType == 1) {
                    if (animFrame == 0) {
                        heroStates[actorIndex] = 0;
                        animFrame++;
                        effectX = heroX[actorIndex] - 32;
                        effectY = heroY[actorIndex] - 16;
                    } else {
                        animFrame++;
                        int dx = effectX;
                        int dy = effectY;
                        dx = enemyX[targetEnemy] + 24 - dx;
                        dy = enemyY[targetEnemy] - 16 - dy;

                        while (canvas.abs(dx) > 16 || canvas.abs(dy) > 16) {
                            dx /= 2;
                            dy /= 2;
                        }

                        if (dx == 0 && dy == 0) { //// impacted
                            actionType = -1;
                            return;
                        }

                        effectX += dx;
                        effectY += dy;
                    }
                } else if (actionType == 2) {
                    // The two status effects exclude each other. This one is set only while
                    // enemyPetrifyTimers is not running, and type 3 only while enemyPoisonTimers is not
                    // running. Both last 3.
                    if (animFrame == 0) {
                        heroStates[actorIndex] = 0;
                        animFrame++;
                        actionType = -1;
                        // Poison lands on rolls above 30 out of 100, and only while the enemy is
                        // not petrified.
                        if (canvas.randomInt(100) > 30
                                && enemyPetrifyTimers[targetEnemy] <= 0) {
                            enemyPoisonTimers[targetEnemy] = 3;
                        }
                    }
                } else if (actionType == 3) {
                    if (animFrame == 0) {
                        heroStates[actorIndex] = 0;
                        animFrame++;
                        actionType = -1;
                        // Petrification lands on rolls above 50, and only while the enemy is not
                        // poisoned.
                        if (canvas.randomInt(100) > 50
                                && enemyPoisonTimers[targetEnemy] <= 0) {
                            enemyPetrifyTimers[targetEnemy] = 3;
                        }
                    }
                }
            }
        } else if (phaseTicks == 8) {
            // At tick 8 the damage number is fixed and the target enters its hurt pose, before any
            // effect is drawn.
            if (actionType == -1) {
                enemyHitDamage[targetEnemy] = attackDamage(actorIndex);
            } else if (actionType == 0) {
                // Spell 0 deals 60 to 199 and spell 1 deals 200 to 399.
                enemyHitDamage[targetEnemy] = 60 + canvas.randomInt(140);
            } else if (actionType == 1) {
                enemyHitDamage[targetEnemy] = 200 + canvas.randomInt(200);
            } else if (actionType == 2) {
                // -1 means the target shows no number when the effect lands; the poison damage is
                // stored for later ticks.
                enemyHitDamage[targetEnemy] = -1;
                enemyPoisonDamage[targetEnemy] = attackDamage(actorIndex);
            } else if (actionType == 3) {
                enemyHitDamage[targetEnemy] = -1;
            }

            enemyStates[targetEnemy] = 2;
        }
    }

    /**
     * Same layout as updateFirstHeroAction with a slower timeline: roll at frame 16, animate from frame
     * 20. Types 5 and 6 hit every enemy whose HP is still above zero.
     */
    private void updateSecondHeroAction(int targetEnemy) {
        if (phaseTicks >= 20) {
            effectVisible = true;
            if (projectileState == 0) {
                if (projectileTicks != 0) {
                    projectileTicks++;
                    int dx = effectX;
                    int dy = effectY;
                    dx = enemyX[targetEnemy] + 24 - dx;
                    dy = enemyY[targetEnemy] - 20 - dy;

                    while (canvas.abs(dx) > 16 || canvas.abs(dy) > 16) {
                        dx /= 2;
                        dy /= 2;
                    }

                    if (dx == 0 && dy == 0) { //// impacted
                        projectileState = -1;
                        return;
                    }

                    effectX += dx;
                    effectY += dy;
                } else {
                    heroStates[actorIndex] = 0;
                    projectileTicks++;
                    effectX = heroX[actorIndex] - 32;
                    effectY = heroY[actorIndex] - 30;
                }
            } else { //// impacted
                if (actionType == -1) {
                    // chosenSkill 5 and 6 subtract each living enemy's own rolled damage. 3 and 4
                    // continue to phase 6, and every other power to phase 7.
                    if (chosenSkill == -1 || chosenSkill == 0 || chosenSkill == 1 || chosenSkill == 2) {
                        enemyHp[targetEnemy] -= enemyHitDamage[targetEnemy];
                        enemyStates[targetEnemy] = 4;
                    } else if (chosenSkill == 5 || chosenSkill == 6) {
                        for (int target = 0; target < battleEnemyCount; target++) {
                            if (enemyHp[target] > 0) {
                                enemyHp[target] -= enemyHitDamage[target];
                                enemyStates[target] = 4;
                            }
                        }
                    } else {
                        enemyStates[targetEnemy] = 0;
                    }

                    heroStates[actorIndex] = 0;
                    if (chosenSkill == 3 || chosenSkill == 4) {
                        actionPhase = 6;
                        phaseTicks = 0;
                        return;
                    }
                    actionPhase = 7;
                    phaseTicks = 0;
                    return;
                }

                if (actionType == 0) {
                    if (animFrame == 0) {
                        heroStates[actorIndex] = 0;
                        animFrame++;
                        effectX = heroX[actorIndex] - 32;
                        effectY = heroY[actorIndex] - 16;
                    } else {
                        animFrame++;
                        int dx = effectX;
                        int dy = effectY;
                        dx = enemyX[targetEnemy] + 24 - dx;
                        dy = enemyY[targetEnemy] - 16 - dy;

                        while (canvas.abs(dx) > 16 || canvas.abs(dy) > 16) {
                            dx /= 2;
                            dy /= 2;
                        }

                        if (dx == 0 && dy == 0) { //// impacted
                            actionType = -1;
                            return;
                        }

                        effectX += dx;
                        effectY += dy;
                    }
                } else if (actionType == 1) {
                    if (animFrame == 0) {
                        heroStates[actorIndex] = 0;
                        animFrame++;
                        // The column appears at the target, 8 right and 20 above its bottom, rises
                        // 10 pixels on each of the next two frames, and ends on the fourth call.
                        effectX = enemyX[targetEnemy] + 8;
                        effectY = enemyY[targetEnemy] - 20;
                    } else if (animFrame == 1) {
                        animFrame++;
                        effectY -= 10;
                    } else if (animFrame == 2) {
                        animFrame++;
                        effectY -= 10;
                    } else {
                        animFrame++;
                        actionType = -1;
                        return;
                    }
                } else if (actionType == 2) {
                    if (animFrame == 0) {
                        heroStates[actorIndex] = 0;
                        animFrame++;
                        effectX = heroX[actorIndex] - 32;
                        effectY = heroY[actorIndex] - 16;
                    } else {
                        animFrame++;
                        int dx = effectX;
                        int dy = effectY;
                        dx = enemyX[targetEnemy] + 24 - dx;
                        dy = enemyY[targetEnemy] - 16 - dy;

                        while (canvas.abs(dx) > 16 || canvas.abs(dy) > 16) {
                            dx /= 2;
                            dy /= 2;
                        }

                        if (dx == 0 && dy == 0) { //// impacted
                            actionType = -1;
                            return;
                        }

                        effectX += dx;
                        effectY += dy;
                    }
                } else if (actionType == 3) {
                    if (animFrame == 0) {
                        heroStates[actorIndex] = 0;
                        animFrame++;
                        actionType = -1;
                        if (canvas.randomInt(100) > 30 && enemyPetrifyTimers[targetEnemy] <= 0) {
                            enemyPoisonTimers[targetEnemy] = 3;
                        }
                    }
                } else if (actionType == 4) {
                    if (animFrame == 0) {
                        heroStates[actorIndex] = 0;
                        animFrame++;
                        actionType = -1;
                        if (canvas.randomInt(100) > 50 && enemyPoisonTimers[targetEnemy] <= 0) {
                            enemyPetrifyTimers[targetEnemy] = 3;
                        }
                    }
                } else if (actionType == 5) {
                    // Spell 5 only counts frames; drawActionEffects places the columns on each
                    // living enemy from animFrame.
                    if (animFrame == 0) {
                        heroStates[actorIndex] = 0;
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
                        heroStates[actorIndex] = 0;
                        animFrame++;
                        effectX = heroX[actorIndex] - 32;
                        effectY = heroY[actorIndex] - 32;
                    } else {
                        animFrame++;
                        int dx = effectX;
                        int dy = effectY;
                        // The fire bird homes toward x 32 at the height halfway between the two
                        // heroes, less 16, and ends after six frames whether or not it arrived.
                        dx = 32 - dx;
                        dy = (heroY[0] + heroY[1]) / 2 - 16 - dy;

                        while (canvas.abs(dx) > 16 || canvas.abs(dy) > 16) {
                            dx /= 2;
                            dy /= 2;
                        }

                        if (dx != 0 || dy != 0) {
                            effectX += dx;
                            effectY += dy;
                        }

                        if (animFrame > 6) {
                            actionType = -1;
                            return;
                        }
                    }
                }
            }
        } else if (phaseTicks == 16) {
            if (actionType == -1) {
                enemyHitDamage[targetEnemy] = attackDamage(actorIndex);
                enemyStates[targetEnemy] = 2;
            } else if (actionType == 0) {
                enemyHitDamage[targetEnemy] = 60 + canvas.randomInt(140);
                enemyStates[targetEnemy] = 2;
            } else if (actionType == 1) {
                // Member 1's spells 1 and 2 deal 80 to 259 and 200 to 399.
                enemyHitDamage[targetEnemy] = 80 + canvas.randomInt(180);
                enemyStates[targetEnemy] = 2;
            } else if (actionType == 2) {
                enemyHitDamage[targetEnemy] = 200 + canvas.randomInt(200);
                enemyStates[targetEnemy] = 2;
            } else if (actionType == 3) {
                enemyHitDamage[targetEnemy] = -1;
                enemyPoisonDamage[targetEnemy] = attackDamage(actorIndex);
                enemyStates[targetEnemy] = 2;
            } else if (actionType == 4) {
                enemyHitDamage[targetEnemy] = -1;
                enemyStates[targetEnemy] = 2;
            } else if (actionType == 5) {
                // Only enemies alive at roll time get damage and a state 2 flag. Those are the
                // same ones the chosenSkill 5/6 branch later hits.
                for (int j = 0; j < battleEnemyCount; j++) {
                    if (enemyHp[j] > 0) {
                        // Spell 5 rolls 300 to 379 per living enemy, and spell 6 rolls 450 to 469.
                        enemyHitDamage[j] = 300 + canvas.randomInt(80);
                        enemyStates[j] = 2;
                    }
                }
            } else if (actionType == 6) {
                for (int j = 0; j < battleEnemyCount; j++) {
                    if (enemyHp[j] > 0) {
                        enemyHitDamage[j] = 450 + canvas.randomInt(20);
                        enemyStates[j] = 2;
                    }
                }
            }
        }
    }

    private void settleHitStates() {
        ++phaseTicks;
        // The hit poses stay for 11 calls before being settled.
        if (phaseTicks < 12) {
            return;
        }
        // Only the side that was attacked is settled: each member at 0 HP or less falls (pose 3),
        // and the others stand (pose 0).
        if (actorIndex < partyCount) { //// party acted: refresh enemy states
            for (int j = 0; j < battleEnemyCount; ++j) {
                if (enemyHp[j] <= 0) {
                    enemyStates[j] = 3;
                } else {
                    enemyStates[j] = 0;
                }
            }
        } else {
            for (int j = 0; j < partyCount; ++j) {
                if (hp[j] <= 0) {
                    heroStates[j] = 3;
                } else {
                    heroStates[j] = 0;
                }
            }
        }

        // Phase 6 pauses before phase 8 handles poison and the end check.
        actionPhase = 6;
        phaseTicks = 0;
    }

    private void updateEnemyAction() {
        // Enemy actorIndex - partyCount attacks party member targetIndex.
        int attacker = actorIndex - partyCount;
        // phaseTicks continues from 6 where phase 0 left it, so the hero's hurt pose shows from
        // the first call and damage lands when the count reaches 20.
        ++phaseTicks;

        if (phaseTicks >= 20) {
            // Damage is column 2 of enemyStats for the attacker's type: type 3 deals 300.
            // enemyAiType must stay within 0 to 4.
            int hitDamage = enemyStats[enemyAiType[attacker]][2];
            damageMember(targetIndex, hitDamage);
            // The target stands again at once; the plain-attack branch below puts it into pose 4
            // so the number shows.
            heroStates[targetIndex] = 0;

            // Action 0 poisons the target for 3 turns with damage equal to the hit, unless it is
            // petrified; action 1 petrifies it unless it is poisoned.
            if (actionType == 0) {
                if (heroPetrifyTimers[targetIndex] <= 0) {
                    heroPoisonTimers[targetIndex] = 3;
                    heroPoisonDamage[targetIndex] = hitDamage;
                }
            } else if (actionType == 1 && heroPoisonTimers[targetIndex] <= 0) {
                heroPetrifyTimers[targetIndex] = 3;
            }

            // The attacker leaves its acting pose so findNextActor can pick it on a later turn.
            enemyStates[actorIndex - partyCount] = 0;

            if (actionType == -1) {
                heroStates[targetIndex] = 4;
                actionPhase = 7;
                phaseTicks = 0;
            } else {
                // Special moves skip the number display and settle step, so the damage is applied
                // without a rising number.
                actionPhase = 6;
                phaseTicks = 0;
            }
        } else if (phaseTicks >= 4) {
            heroHitDamage[targetIndex] = enemyStats[enemyAiType[actorIndex - partyCount]][2];
            heroStates[targetIndex] = 2;
        }
    }

    private void collectSprites() {
        spriteCount = 0;
        // The player goes in first with id 9 and index -1, depth-sorted with the people by its
        // foot position.
        addSprite(playerY + 14, -1, 9);
        int onScreen;
        int i;
        for (i = 0; i < npcCount; ++i) {
            // Uses non-short-circuit &, so both sides are always evaluated. == binds tighter, so
            // this is alive AND map match.
            if (npcActive[i] & npcMaps[i] == currentMap) {
                // Keep a person only if its box overlaps the 176 by 204 view. The box is 32 wide
                // from npcX, and it spans 32 up from npcY + 14 vertically. Each test yields
                // 1 or 0 and they are ANDed together.
                onScreen = npcX[i] + 32 - cameraX >= 0 ? 1 : 0;
                onScreen &= npcX[i] - cameraX < 176 ? 1 : 0;
                onScreen &= npcY[i] + 14 - cameraY >= 0 ? 1 : 0;
                onScreen &= npcY[i] + 14 - 32 - cameraY < 204 ? 1 : 0;

                if (onScreen != 0) {
                    // Depth is the foot line y + 14, the same measure used for the player, so
                    // whoever stands lower on screen is drawn later.
                    addSprite(npcY[i] + 14, i, npcTypes[i]);
                }
            }
        }

        // sort the collected sprites by depth; the slot past the end is used as swap space
        for (i = 0; i < spriteCount; ++i) {
            for (int j = i + 1; j < spriteCount; ++j) {
                // Each swap goes through the spare slot at spriteCount, so the arrays need one
                // more entry than the sprites. Depths 200 then 150 are swapped to 150, 200, and
                // the 200 sprite is drawn last.
                if (spriteDepths[j] < spriteDepths[i]) {
                    spriteDepths[spriteCount] = spriteDepths[i];
                    spriteIndices[spriteCount] = spriteIndices[i];
                    spriteIds[spriteCount] = spriteIds[i];
                    spriteDepths[i] = spriteDepths[j];
                    spriteIndices[i] = spriteIndices[j];
                    spriteIds[i] = spriteIds[j];
                    spriteDepths[j] = spriteDepths[spriteCount];
                    spriteIndices[j] = spriteIndices[spriteCount];
                    spriteIds[j] = spriteIds[spriteCount];
                }
            }
        }
    }

    /**
     * Does no bounds check. The sprite arrays must have room for the player, every visible person,
     * and the sort's extra swap slot.
     */
    private void addSprite(int depth, int index, int spriteId) {
        spriteDepths[spriteCount] = depth;
        spriteIndices[spriteCount] = index;
        spriteIds[spriteCount] = spriteId;
        ++spriteCount;
    }

    private void drawSprites(Graphics g) {
        for (int i = 0; i < spriteCount; ++i) {
            // Ids below 9 are people, drawn by their person index. 9 is the player. Any other id
            // is skipped.
            if (spriteIds[i] < 9) {
                // The person index, not the type id, is passed, so drawNpc reads the person's own
                // fields.
                this.drawNpc(g, spriteIndices[i]);
            } else if (spriteIds[i] == 9) {
                this.drawPlayer(g);
            }
        }

    }

    private void enterBattle(boolean canEscape) {
        // Scripted battles pass true as well, so every battle started here allows an escape
        // attempt.
        this.canEscape = canEscape;
        actionPhase = 0;
        phaseTicks = 0;
        actorIndex = 0;
        // Counts are zeroed so the battle never reads the previous battle's slots before initParty
        // and initEnemies fill them.
        partyCount = 0;
        battleEnemyCount = 0;
        commandIndex = 0;
        // Fades into battle; state 4 starts once the fade ends.
        startTransition(true);
    }

    private void initParty() {
        currentHero = 0;
        heroX[0] = 167;
        // A lone hero stands at y 120; with two, they stand at 112 and 136.
        heroY[0] = partySize == 1 ? 120 : 112;
        heroPoisonTimers[0] = 0;
        heroPoisonDamage[0] = 0;
        heroStates[0] = 0;
        // Only slots 0 and 1 are set up, so partySize is expected to be 1 or 2.
        if (hp[0] <= 0) // a fallen member enters battle with 1 HP
        {
            hp[0] = 1;
        }

        if (partySize > 1) {
            heroX[1] = 167;
            heroY[1] = 136;
            heroPoisonTimers[1] = 0;
            heroPoisonDamage[1] = 0;
            heroStates[1] = 0;
            if (hp[1] <= 0)
            {
                hp[1] = 1;
            }
        }

        // partyCount is copied from partySize only after both slots are set up.
        partyCount = partySize;
    }

    /**
     * Counts party members in state 0. checkBattleEnd treats zero as defeat.
     */
    private int countReadyUnits() {
        int readyCount = 0;
        for (int j = 0; j < partyCount; ++j) {
            if (heroStates[j] == 0) {
                ++readyCount;
            }
        }

        return readyCount;
    }

    private int countIdleEnemies() {
        // Only pose 0 counts, so enemies still in a hit pose are not counted until a settle step
        // turns them to 0 or 3.
        int idleCount = 0;
        for (int j = 0; j < battleEnemyCount; ++j) {
            if (enemyStates[j] == 0) {
                ++idleCount;
            }
        }

        return idleCount;
    }

    // Returns the next slot after the given one (wrapping) whose state is 0, or -1 if none
    private int findNextIdle(int fromActor) {
        int result = -1;
        // Starts one past the given slot, so the given slot is checked last. Indexes below
        // partyCount are hero slots read from heroStates; the rest are enemy slots read from
        // enemyStates at index minus partyCount. For example, with 2 hero slots, 1 enemy slot and
        // a start of 2, it checks 0, 1, then 2. A total of zero slots divides by zero here.
        fromActor = (fromActor + 1) % (partyCount + battleEnemyCount);
        for (int i = 0; i < partyCount + battleEnemyCount; i++) {
            if (fromActor < partyCount) {
                if (heroStates[fromActor] == 0) {
                    result = fromActor;
                    return result;
                }
                fromActor = (fromActor + 1) % (partyCount + battleEnemyCount);
            } else {
                if (enemyStates[fromActor - partyCount] == 0) {
                    result = fromActor;
                    return result;
                }
                fromActor = (fromActor + 1) % (partyCount + battleEnemyCount);
            }
        }
        return result;
    }
    // Like findNextIdle, but the slot's timer must also have run out
    private int findNextActor(int fromActor) {
        int result = -1;
        // Same wrap order as findNextIdle. A slot is ready only when its state is 0 and its
        // heroPetrifyTimers or enemyPetrifyTimers countdown is no longer positive.
        fromActor = (fromActor + 1) % (partyCount + battleEnemyCount);
        for (int i = 0; i < partyCount + battleEnemyCount; i++) {
            if (fromActor < partyCount) {
                if (heroStates[fromActor] == 0 && heroPetrifyTimers[fromActor] <= 0) {
                    result = fromActor;
                    return result;
                }
                fromActor = (fromActor + 1) % (partyCount + battleEnemyCount);
            } else {
                if (enemyStates[fromActor - partyCount] == 0 && enemyPetrifyTimers[fromActor - partyCount] <= 0) {
                    result = fromActor;
                    return result;
                }
                fromActor = (fromActor + 1) % (partyCount + battleEnemyCount);
            }
        }
        return result;
    }
    private void tickStatusTimers() {
        // Runs once per turn change at the end of phase 8, so a timer of 3 lasts three turns of
        // any actor, not three of its owner.
        tickHeroTimers();
        tickEnemyTimers();
    }
    private void tickHeroTimers() {
        for (int i = 0; i < partyCount; i++) {
            if (heroPoisonTimers[i] > 0) {
                heroPoisonTimers[i]--;
            }
            if (heroPetrifyTimers[i] > 0) {
                heroPetrifyTimers[i]--;
            }
        }
    }
    private int countPoisonedHeroes() {
        int poisonCount = 0;
        for (int i = 0; i < partyCount; i++) {
            // Counts heroes with poison running and HP above zero; the & evaluates both tests.
            if (((heroPoisonTimers[i] > 0 ? 1 : 0) & (hp[i] > 0 ? 1 : 0)) != 0) {
                poisonCount++;
            }
        }
        return poisonCount;
    }
    private void tickEnemyTimers() {
        for (int i = 0; i < battleEnemyCount; i++) {
            if (enemyPoisonTimers[i] > 0) {
                enemyPoisonTimers[i]--;
            }
            if (enemyPetrifyTimers[i] > 0) {
                enemyPetrifyTimers[i]--;
            }
        }
    }
    private int countPoisonedEnemies() {
        int poisonedEnemies = 0;
        for (int i = 0; i < battleEnemyCount; i++) {
            // Counts enemy slots whose enemyPoisonTimers timer is running and whose enemyHp is still
            // positive.
            if (((enemyPoisonTimers[i] > 0 ? 1 : 0) & (enemyHp[i] > 0 ? 1 : 0)) != 0) {
                poisonedEnemies++;
            }
        }
        return poisonedEnemies;
    }
    private void initEnemies(int type1, int type2, int type3) {
        // Count the slot types given (-1 means none)
        int enemyTotal = 0;
        if (type1 != -1) {
            enemyTotal++;
        }
        if (type2 != -1) {
            enemyTotal++;
        }
        if (type3 != -1) {
            enemyTotal++;
        }
        // The types are read in order a1, a2, a3, so a -1 must come after any given type.
        // Otherwise a -1 would be used as the enemyStats row. Each type must also be a row index
        // from 0 to 4.
        for (int i = 0; i < enemyTotal; i++) {
            int bottomY = 0;
            // Enemies are spread vertically: one at 120, two at 112 and 136, and three at 108, 124
            // and 140.
            if (enemyTotal == 1) {
                bottomY = 120;
            } else if (enemyTotal == 2) {
                if (i == 0) {
                    bottomY = 112;
                } else if (i == 1) {
                    bottomY = 136;
                }
            } else if (enemyTotal == 3) {
                if (i == 0) {
                    bottomY = 108;
                } else if (i == 1) {
                    bottomY = 124;
                } else if (i == 2) {
                    bottomY = 140;
                }
            }
            int enemyType = type1;
            if (i == 1) {
                enemyType = type2;
            } else if (i == 2) {
                enemyType = type3;
            }
            // Types 2 and 3 stand at x 16 and the others at 9; the middle of three is pushed 12
            // pixels right to stagger the row.
            if ((enemyType == 2) | (enemyType == 3)) {
                enemyX[i] = 16;
            } else {
                enemyX[i] = 9;
            }
            if (((i == 1 ? 1 : 0) & (enemyTotal == 3 ? 1 : 0)) != 0) {
                enemyX[i] += 12;
            }
            enemyY[i] = bottomY;
            // HP and attack come from the type's row; initEnemies(1, 0, -1) gives two enemies at y
            // 112 and 136, with 100 and 50 HP.
            enemyHp[i] = enemyStats[enemyType][0];
            slotBonus[i] = enemyStats[enemyType][1];
            enemyAiType[i] = enemyType;
            enemyAttack[i] = enemyStats[enemyType][2];
            enemyStates[i] = 0;
            enemyPoisonTimers[i] = 0;
            enemyTurns[i] = 0;
        }
        // Set only after all rows are filled, so the loops that run to battleEnemyCount never see a
        // half-built slot.
        battleEnemyCount = enemyTotal;
    }
    /**
     * heroIndex is both the sprite choice and the slot index into the hero arrays; only 0 and 1 draw
     * anything. Each sprite is drawn by clipping to its frame and shifting the sheet left and up
     * by the frame's offset. Anchor 20 is TOP|LEFT. The clip is left changed on return.
     */
    private void drawHero(Graphics g, int heroIndex, int px, int py) {
        if (heroIndex == 0) {
            if (heroStates[heroIndex] == 0) {
                int sx = px - 29;
                int sy = py - 35;
                g.setClip(sx, sy, 29, 35);
                g.drawImage(boyBattleImage, sx - 0, sy - 0, 20);
                if (heroPoisonTimers[heroIndex] > 0) {
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("中毒", sx - 8, sy, 20);
                } else if (heroPetrifyTimers[heroIndex] > 0) {
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("石化", sx - 8, sy, 20);
                }
            } else if (heroStates[heroIndex] == 1) {
                if (actionPhase == 5) {
                    // The frame index changes every 4 phaseTicks ticks. In state 1 the sprite is
                    // drawn 8 further left than in the other states.
                    int poseFrame = phaseTicks / 4;
                    if (poseFrame == 0) {
                        int sx = px - 36 - 8;
                        int sy = py - 50;
                        g.setClip(sx, sy, 36, 50);
                        g.drawImage(boyAttackImage, sx - 22, sy - 0, 20);
                    } else {
                        int sx = px - 59 - 8;
                        int sy = py - 44;
                        g.setClip(sx, sy, 59, 44);
                        g.drawImage(boyAttackImage, sx - 59, sy - 6, 20);
                    }
                } else {
                    int sx = px - 29 - 8;
                    int sy = py - 35;
                    g.setClip(sx, sy, 29, 35);
                    g.drawImage(boyBattleImage, sx - 0, sy - 0, 20);
                }
            } else if (heroStates[heroIndex] == 4) {
                int sx = px - 29;
                int sy = py - 35;
                g.setClip(sx, sy, 29, 35);
                g.drawImage(boyBattleImage, sx - 0, sy - 0, 20);
                // -1 marks "no number to show". The text starts at the sprite's bottom and rises
                // one pixel per phaseTicks tick. For example, at phaseTicks 10 it is drawn at sy +
                // 25.
                if (heroHitDamage[heroIndex] != -1) {
                    g.setClip(0, 0, 176, 204);
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.drawString(new StringBuffer().append("-").append(heroHitDamage[heroIndex]).toString(), sx - 16, sy + 35 - phaseTicks, 20);
                }
            } else if (heroStates[heroIndex] == 2) {
                // The hurt pose uses a wider 48 by 37 frame anchored at the same bottom-right
                // point.
                int sx = px - 48;
                int sy = py - 37;
                g.setClip(sx, sy, 48, 37);
                g.drawImage(boyHurtImage, sx - 0, sy - 0, 20);
            } else if (heroStates[heroIndex] == 3) {
                // The fallen pose is a low 42 by 13 frame taken from (51, 24) on the hurt sheet.
                int sx = px - 42;
                int sy = py - 13;
                g.setClip(sx, sy, 42, 13);
                g.drawImage(boyHurtImage, sx - 51, sy - 24, 20);
            }
        } else if (heroIndex == 1) {
            if (heroStates[heroIndex] == 0) {
                int sx = px - 36;
                int sy = py - 40;
                g.setClip(sx, sy, 36, 40);
                g.drawImage(girlBattleImage, sx - 0, sy - 0, 20);
                if (heroPoisonTimers[heroIndex] > 0) {
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("中毒", sx - 8, sy, 20);
                } else if (heroPetrifyTimers[heroIndex] > 0) {
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("石化", sx - 8, sy, 20);
                }
            } else if (heroStates[heroIndex] == 1) {
                if (actionPhase == 5) {
                    int poseFrame = phaseTicks / 4;
                    if (poseFrame == 0) {
                        int sx = px - 34 - 8;
                        int sy = py - 40;
                        g.setClip(sx, sy, 34, 40);
                        g.drawImage(girlAttackImage, sx - 3, sy - 4, 20);
                    } else if (poseFrame == 1) {
                        int sx = px - 39 - 8;
                        int sy = py - 40;
                        g.setClip(sx, sy, 39, 40);
                        g.drawImage(girlAttackImage, sx - 39, sy - 4, 20);
                    } else if (poseFrame == 2) {
                        int sx = px - 35 - 8;
                        int sy = py - 43;
                        g.setClip(sx, sy, 35, 43);
                        g.drawImage(girlAttackImage, sx - 80, sy - 0, 20);
                    } else {
                        int sx = px - 22 - 8;
                        int sy = py - 41;
                        g.setClip(sx, sy, 22, 41);
                        g.drawImage(girlAttackImage, sx - 126, sy - 3, 20);
                    }
                } else {
                    int sx = px - 36 - 8;
                    int sy = py - 40;
                    g.setClip(sx, sy, 36, 40);
                    g.drawImage(girlBattleImage, sx - 0, sy - 0, 20);
                }
            } else if (heroStates[heroIndex] == 4) {
                int sx = px - 36;
                int sy = py - 40;
                g.setClip(sx, sy, 36, 40);
                g.drawImage(girlBattleImage, sx - 0, sy - 0, 20);
                if (heroHitDamage[heroIndex] != -1) {
                    g.setClip(0, 0, 176, 204);
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.drawString(new StringBuffer().append("-").append(heroHitDamage[heroIndex]).toString(), sx - 16, sy + 40 - phaseTicks, 20);
                }
            } else if (heroStates[heroIndex] == 2) {
                int sx = px - 26;
                int sy = py - 39;
                g.setClip(sx, sy, 26, 39);
                g.drawImage(girlHurtImage, sx - 6, sy - 0, 20);
            } else if (heroStates[heroIndex] == 3) {
                int sx = px - 39;
                int sy = py - 10;
                g.setClip(sx, sy, 39, 10);
                g.drawImage(girlHurtImage, sx - 39, sy - 29, 20);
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
        // Fallen enemies are not drawn at all.
        if (enemyStates[enemyIndex] == 3) {
            return;
        }
        if (enemyAiType[enemyIndex] == 0) {
            if (enemyStates[enemyIndex] == 0) {
                // 正常状态，带中毒/石化标记
                int w = 23, h = 25;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(mushroomImage, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (enemyPoisonTimers[enemyIndex] > 0) {
                    //绘制中毒符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("中毒", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (enemyPetrifyTimers[enemyIndex] > 0) {
                    //绘制石化符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("石化", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (enemyStates[enemyIndex] == 1) {
                // 阶段 5 时播放动画帧
                int w = 23, h = 24;
                // In pose 1 the sprite moves 8 pixels right, toward the heroes, as it acts.
                int xx = dispX + 8;
                int yy = dispY - h;
                if (actionPhase == 5) {
                    // phaseTicks 0..11 gives i below 3 and shows the action frame; from 12 on the
                    // idle frame returns. For example, phaseTicks 10 gives i = 2.
                    int i = phaseTicks / 4;
                    if (i < 3) {
                        xx = dispX + 8;
                        yy = dispY - 24;
                        g.setClip(xx, yy, 23, 24);
                        g.drawImage(mushroomImage, xx - 23, yy - 1, Graphics.TOP | Graphics.LEFT);
                    } else {
                        xx = dispX + 8;
                        yy = dispY - 25;
                        g.setClip(xx, yy, 23, 25);
                        g.drawImage(mushroomImage, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    xx = dispX + 8;
                    yy = dispY - 25;
                    g.setClip(xx, yy, 23, 25);
                    g.drawImage(mushroomImage, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                }
                return;
            } else if (enemyStates[enemyIndex] == 4) {
                // 显示伤害数值
                int w = 23, h = 25;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(mushroomImage, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (enemyHitDamage[enemyIndex] != -1) {
                    g.setClip(0, 0, 176, 204);
                    g.setColor(0xffffff);
                    // yy + h equals dispY, so the number starts at the sprite's bottom and rises
                    // one pixel per phaseTicks step. At phaseTicks 6 its top is 6 pixels above
                    // dispY. A damage value of -1 shows no number.
                    g.drawString("-" + enemyHitDamage[enemyIndex], dispX + w, yy + h - phaseTicks, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (enemyStates[enemyIndex] == 2) {
                // The hurt frame is 3 pixels shorter than the idle frame but shares its bottom
                // edge.
                int w = 23, h = 22;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(mushroomHurtImage, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else if (enemyAiType[enemyIndex] == 1) {
            if (enemyStates[enemyIndex] == 0) {
                // 正常状态，带中毒/石化标记
                int w = 33, h = 40;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(treantImage, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (enemyPoisonTimers[enemyIndex] > 0) {
                    //绘制中毒符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("中毒", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (enemyPetrifyTimers[enemyIndex] > 0) {
                    //绘制石化符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("石化", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (enemyStates[enemyIndex] == 1) {
                // 阶段 5 时播放动画帧
                int w = 33, h = 40;
                int xx = dispX + 8;
                int yy = dispY - h;
                if (actionPhase == 5) {
                    int i = phaseTicks / 4;
                    if (i < 3) {
                        xx = dispX + 8;
                        yy = dispY - 40;
                        g.setClip(xx, yy, 42, 40);
                        // The treant's attack frame is 42 wide, 9 wider than its idle frame.
                        g.drawImage(treantAttackImage, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        xx = dispX + 8;
                        yy = dispY - 40;
                        g.setClip(xx, yy, 33, 40);
                        g.drawImage(treantImage, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    xx = dispX + 8;
                    yy = dispY - 40;
                    g.setClip(xx, yy, 33, 40);
                    g.drawImage(treantImage, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                }
                return;
            } else if (enemyStates[enemyIndex] == 4) {
                // 显示伤害数值
                int w = 33, h = 40;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(treantImage, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (enemyHitDamage[enemyIndex] != -1) {
                    g.setClip(0, 0, 176, 204);
                    g.setColor(0xffffff);
                    g.drawString("-" + enemyHitDamage[enemyIndex], dispX + w, yy + h - phaseTicks, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (enemyStates[enemyIndex] == 2) {
                int w = 35, h = 40;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(treantHurtImage, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else if (enemyAiType[enemyIndex] == 2) {
            if (enemyStates[enemyIndex] == 0) {
                // 正常状态，带中毒/石化标记
                int w = 17, h = 38;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(skeletonImage, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (enemyPoisonTimers[enemyIndex] > 0) {
                    //绘制中毒符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("中毒", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (enemyPetrifyTimers[enemyIndex] > 0) {
                    //绘制石化符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("石化", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (enemyStates[enemyIndex] == 1) {
                // 阶段 5 时播放动画帧
                int w = 17, h = 38;
                int xx = dispX + 8;
                int yy = dispY - h;
                if (actionPhase == 5) {
                    int i = phaseTicks / 4;
                    if (i < 3) {
                        w = 40;
                        h = 37;
                        xx = dispX + 8;
                        yy = dispY - h;
                        g.setClip(xx, yy, w, h);
                        g.drawImage(skeletonAttackImage, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        xx = dispX + 8;
                        yy = dispY - 38;
                        g.setClip(xx, yy, 17, 38);
                        g.drawImage(skeletonImage, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    xx = dispX + 8;
                    yy = dispY - 38;
                    g.setClip(xx, yy, 17, 38);
                    g.drawImage(skeletonImage, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                }
                return;
            } else if (enemyStates[enemyIndex] == 4) {
                // 显示伤害数值
                int w = 17, h = 38;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(skeletonImage, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (enemyHitDamage[enemyIndex] != -1) {
                    g.setClip(0, 0, 176, 204);
                    g.setColor(0xffffff);
                    g.drawString("-" + enemyHitDamage[enemyIndex], dispX + w, yy + h - phaseTicks, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (enemyStates[enemyIndex] == 2) {
                int w = 21, h = 37;
                // The skeleton's hurt frame is drawn 10 pixels left, knocked back from the heroes.
                int xx = dispX - 10;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(skeletonHurtImage, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else if (enemyAiType[enemyIndex] == 3) {
            if (enemyStates[enemyIndex] == 0) {
                // 正常状态，带中毒/石化标记
                int w = 23, h = 40;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(strategistImage, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (enemyPoisonTimers[enemyIndex] > 0) {
                    //绘制中毒符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("中毒", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (enemyPetrifyTimers[enemyIndex] > 0) {
                    //绘制石化符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("石化", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (enemyStates[enemyIndex] == 1) {
                // 阶段 5 时播放动画帧
                int w = 23, h = 40;
                int xx = dispX + 8;
                int yy = dispY - h;
                if (actionPhase == 5) {
                    int i = phaseTicks / 4;
                    // This type uses three steps: phaseTicks 0..7 shows the first cell, 8..11 the
                    // cell 58 pixels into the strip, and 12 on the idle sprite.
                    if (i < 2) {
                        xx = dispX + 8;
                        yy = dispY - 40;
                        g.setClip(xx, yy, 31, 40);
                        g.drawImage(strategistAttackImage, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    } else if (i < 3) {
                        xx = dispX + 8;
                        yy = dispY - 40;
                        g.setClip(xx, yy, 58, 40);
                        g.drawImage(strategistAttackImage, xx - 58, yy - 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        xx = dispX + 8;
                        yy = dispY - 40;
                        g.setClip(xx, yy, 23, 40);
                        g.drawImage(strategistImage, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    xx = dispX + 8;
                    yy = dispY - 39;
                    g.setClip(xx, yy, 25, 39);
                    g.drawImage(strategistImage, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                }
                return;
            } else if (enemyStates[enemyIndex] == 4) {
                // 显示伤害数值
                int w = 23, h = 40;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(strategistImage, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (enemyHitDamage[enemyIndex] != -1) {
                    g.setClip(0, 0, 176, 204);
                    g.setColor(0xffffff);
                    g.drawString("-" + enemyHitDamage[enemyIndex], dispX + w, yy + h - phaseTicks, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (enemyStates[enemyIndex] == 2) {
                int w = 25, h = 39;
                int xx = dispX - 10;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(strategistHurtImage, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else if (enemyAiType[enemyIndex] == 4) {
            if (enemyStates[enemyIndex] == 0) {
                // 正常状态，带中毒/石化标记
                int w = 52, h = 61;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(knightImage, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (enemyPoisonTimers[enemyIndex] > 0) {
                    //绘制中毒符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("中毒", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (enemyPetrifyTimers[enemyIndex] > 0) {
                    //绘制石化符号
                    g.setFont(canvas.smallFont);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("石化", dispX + w - 6, yy + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (enemyStates[enemyIndex] == 1) {
                // 阶段 5 时播放动画帧
                int w = 52, h = 61;
                int xx = dispX + 8;
                int yy = dispY - h;
                if (actionPhase == 5) {
                    int i = phaseTicks / 4;
                    // phaseTicks 0..7 shows a 76-tall frame that reaches 15 pixels above the
                    // 61-tall idle sprite.
                    if (i < 2) {
                        w = 52;
                        h = 76;
                        xx = dispX + 8;
                        yy = dispY - h;
                        g.setClip(xx, yy, w, h);
                        g.drawImage(knightAttackImage, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    } else if (i < 3) {
                        xx = dispX + 8;
                        yy = dispY - 53;
                        g.setClip(xx, yy, 103, 53);
                        g.drawImage(knightAttackImage, xx - 97, yy - 23, Graphics.TOP | Graphics.LEFT);
                    } else {
                        xx = dispX + 8;
                        yy = dispY - 61;
                        g.setClip(xx, yy, 52, 61);
                        g.drawImage(knightImage, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    xx = dispX + 8;
                    yy = dispY - 61;
                    g.setClip(xx, yy, 52, 61);
                    g.drawImage(knightImage, xx - 0, yy - 0, Graphics.TOP | Graphics.LEFT);
                }
                return;
            } else if (enemyStates[enemyIndex] == 4) {
                // 显示伤害数值
                int w = 52, h = 61;
                int xx = dispX;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(knightImage, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                if (enemyHitDamage[enemyIndex] != -1) {
                    g.setClip(0, 0, 176, 204);
                    g.setColor(0xffffff);
                    g.drawString("-" + enemyHitDamage[enemyIndex], dispX + w, yy + h - phaseTicks, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            } else if (enemyStates[enemyIndex] == 2) {
                int w = 54, h = 53;
                int xx = dispX - 10;
                int yy = dispY - h;
                int imgX = 0;
                int imgY = 0;
                g.setClip(xx, yy, w, h);
                g.drawImage(knightHurtImage, xx - imgX, yy - imgY, Graphics.TOP | Graphics.LEFT);
                return;
            }
        }
    }

    /**
     * 清空登记的图块清单
     */
    private void clearEntries() {
        entryCount = 0;
        for (int i = 0; i < 10; i++) {
            // -1 fills every slot, marking it unused.
            entryMaps[i] = -1;
            entryX[i] = -1;
            entryY[i] = -1;
            entryTiles[i] = -1;
        }
    }

    /**
     * 登记一个图块
     */
    private void addEntry(byte mapId, int gridX, int gridY, int tileCode) {
        // There is no bounds check, so adding past the list length throws
        // ArrayIndexOutOfBoundsException. Run clearEntries before each new batch.
        this.entryMaps[this.entryCount] = mapId;
        this.entryX[this.entryCount] = gridX;
        this.entryY[this.entryCount] = gridY;
        this.entryTiles[this.entryCount] = tileCode;
        this.entryCount++;
    }

    /**
     * 移除与当前种类相符的已登记图块，并释放其占用的格子
     */
    private void applyEntries() {
        for (int i = 0; i < this.entryCount; i++) {
            // Only entries whose map equals the shared static currentMap are applied. The list
            // is not emptied here, so entries of other maps stay registered.
            if (currentMap != this.entryMaps[i]) {
                continue;
            }
            int gx = this.entryX[i];
            int gy = this.entryY[i];
            int code = this.entryTiles[i];
            // The stored byte plus 127 is the tile type; writing 0x80 (-128) turns the cell into
            // -1, which draws nothing and blocks nothing.
            if (this.mapTiles[gy][gx] + 127 == code) {
                this.mapTiles[gy][gx] = (byte) 0x80;
            }
            if (this.objectLayer[gy][gx] + 127 == code) {
                this.objectLayer[gy][gx] = (byte) 0x80;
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
    private int countSpells(int caster) {
        int spellTotal = 0;
        // Category 0 counts against basicMagicLevels, category 1 against magicLevels, and any other category
        // returns 0. At level 7 the threshold is 5, giving 4 for basicMagicLevels and 5 for magicLevels. A
        // level of 2 or less gives 0.
        if (caster == 0) {
            for (int i = 0; i < this.basicMagicLevels.length; i++) {
                if (basicMagicLevels[i] <= (this.unitLevels[caster] - 2)) {
                    spellTotal++;
                }
            }
        } else if (caster == 1) {
            for (int i = 0; i < this.magicLevels.length; i++) {
                if (this.magicLevels[i] <= (this.unitLevels[caster] - 2)) {
                    spellTotal++;
                }
            }
        }
        return spellTotal;
    }

    // Draws the person at the given index; the sprite frame follows its type, facing and walk step.
    private void drawNpc(Graphics g, int index) {
        if (this.npcTypes[index] == 0) {
            int frame = 0;
            switch (this.npcFacing[index]) {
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
            // With npcMaxPos at -1 the person holds the middle frame of its group instead of
            // cycling.
            if (this.npcMaxPos[index] != -1) {
                // The step advances every 4 ticks of npcTicks and runs 0,1,2,1; npcTicks 13
                // gives 13 / 4 = 3, then 3 % 4 = 3, mapped to 1.
                int step = (this.npcTicks[index] / 4) % 4;
                if (step == 3) {
                    step = 1;
                }
                frame += step;
            } else {
                frame++;
            }
            int srcX = amyFrameX[frame];
            int srcY = amyFrameY[frame];
            int width = amyFrameWidth[frame];
            int height = amyFrameHeight[frame];
            // Sprites are centred in an 18 px cell and bottom-aligned 14 px below the person's y; a
            // width of 21 gives (18 - 21) / 2 = -1, since Java division truncates toward zero.
            int x = (this.npcX[index] + ((18 - width) / 2)) - this.cameraX;
            int y = ((this.npcY[index] + 14) - height) - this.cameraY;
            g.setClip(x, y, width, height);
            g.drawImage(amyImage, x - srcX, y - srcY, 20);
            return;
        }
        if (this.npcTypes[index] == 8) {
            int frame = 0;
            // Type 8 has frames for facings 3, 1 and 2 only; facing 0 keeps frame 0.
            if (this.npcFacing[index] == 3) {
                frame = 0;
            } else if (this.npcFacing[index] == 1) {
                frame = 1;
            } else if (this.npcFacing[index] == 2) {
                frame = 2;
            }
            int srcX = monkFrameX[frame];
            int srcY = monkFrameY[frame];
            int width = monkFrameWidth[frame];
            int height = monkFrameHeight[frame];
            int x = (this.npcX[index] + ((18 - width) / 2)) - this.cameraX;
            int y = ((this.npcY[index] + 14) - height) - this.cameraY;
            g.setClip(x, y, width, height);
            g.drawImage(npcImage, x - srcX, y - srcY, 20);
            return;
        }
        if (this.npcTypes[index] == 1) {
            // Type 1 always shows a fixed 23 x 31 region at sheet (0, 31), drawn 2 px left of the
            // person's x.
            int x = (this.npcX[index] - 2) - this.cameraX;
            int y = ((this.npcY[index] + 14) - 31) - this.cameraY;
            g.setClip(x, y, 23, 31);
            g.drawImage(npcImage, x - 0, y - 31, 20);
            return;
        }
        if (this.npcTypes[index] == 2 || this.npcTypes[index] == 3) {
            // Guards show frame 0 when facing left and frame 1 for every other facing.
            int frame = this.npcFacing[index] == 3 ? 0 : 1;
            int srcX = guardFrameX[frame];
            int srcY = guardFrameY[frame];
            int width = guardFrameWidth[frame];
            int height = guardFrameHeight[frame];
            int x = (this.npcX[index] + ((18 - width) / 2)) - this.cameraX;
            int y = ((this.npcY[index] + 14) - height) - this.cameraY;
            g.setClip(x, y, width, height);
            g.drawImage(npcImage, x - srcX, y - srcY, 20);
            return;
        }
        if (this.npcTypes[index] == 4) {
            // Type 4 shows a fixed 19 by 29 region at (34, 63) on npcImage, with no animation.
            int x = (this.npcX[index] + 0) - this.cameraX;
            int y = ((this.npcY[index] + 14) - 29) - this.cameraY;
            g.setClip(x, y, 19, 29);
            g.drawImage(npcImage, x - 34, y - 63, 20);
            return;
        }
        if (this.npcTypes[index] == 5) {
            // Type 5 shows a fixed 17 by 28 region at (6, 64) on npcImage.
            int x = (this.npcX[index] + 0) - this.cameraX;
            int y = ((this.npcY[index] + 14) - 28) - this.cameraY;
            g.setClip(x, y, 17, 28);
            g.drawImage(npcImage, x - 6, y - 64, 20);
            return;
        }
        if (this.npcTypes[index] == 6) {
            int frame = 0;
            switch (this.npcFacing[index]) {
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
            if (this.npcMaxPos[index] != -1) {
                // The step advances every 4 ticks of npcTicks and runs 0,1,2.
                int step = (this.npcTicks[index] / 4) % 3;
                if (step == 3) {
                    step = 1;
                }
                frame += step;
            } else {
                frame++;
            }
            // Source X for this unit type comes from villagerAFrameX; the other three values come
            // from the icon tables.
            int srcX = villagerAFrameX[frame];
            int srcY = villagerAFrameY[frame];
            int width = villagerAFrameWidth[frame];
            int height = villagerAFrameHeight[frame];
            int x = (this.npcX[index] + ((18 - width) / 2)) - this.cameraX;
            int y = ((this.npcY[index] + 14) - height) - this.cameraY;
            g.setClip(x, y, width, height);
            g.drawImage(villagerAImage, x - srcX, y - srcY, 20);
            return;
        }
        if (this.npcTypes[index] == 7) {
            int frame = 0;
            switch (this.npcFacing[index]) {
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
            if (this.npcMaxPos[index] != -1) {
                // The step advances every 4 npcTicks and runs 0, 1, 2.
                int step = (this.npcTicks[index] / 4) % 3;
                if (step == 3) {
                    step = 1;
                }
                frame += step;
            } else {
                frame++;
            }
            int srcX = villagerBFrameX[frame];
            int srcY = villagerBFrameY[frame];
            int width = villagerBFrameWidth[frame];
            int height = villagerBFrameHeight[frame];
            int x = (this.npcX[index] + ((18 - width) / 2)) - this.cameraX;
            int y = ((this.npcY[index] + 14) - height) - this.cameraY;
            g.setClip(x, y, width, height);
            g.drawImage(villagerBImage, x - srcX, y - srcY, 20);
            return;
        }
        if (this.npcTypes[index] == 0) {
            int frame = 0;
            switch (this.npcFacing[index]) {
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
            if (this.npcMaxPos[index] != -1) {
                int step = (this.npcTicks[index] / 4) % 3;
                if (step == 3) {
                    step = 1;
                }
                frame += step;
            } else {
                frame++;
            }
            int srcX = amyFrameX[frame];
            int srcY = amyFrameY[frame];
            int width = amyFrameWidth[frame];
            int height = amyFrameHeight[frame];
            int x = (this.npcX[index] + ((18 - width) / 2)) - this.cameraX;
            int y = ((this.npcY[index] + 14) - height) - this.cameraY;
            g.setClip(x, y, width, height);
            g.drawImage(amyImage, x - srcX, y - srcY, 20);
        }
    }

    public final void drawTileRange(Graphics g, int fromCol, int toCol, int fromRow, int toRow) {
        // Draws the ground layer; every non-empty cell's tile is drawn with its top-left at that
        // cell.
        for (int row = fromRow; row <= toRow; row++) {
            for (int col = fromCol; col <= toCol; col++) {
                // The +127 shift turns removed cells into -1, which are skipped.
                int tile = this.mapTiles[row][col] + 127;
                if (tile != -1) {
                    drawImageTile(g, tile, (col << 4) - this.cameraX, (row << 4) - this.cameraY);
                }
            }
        }
    }

    public final void drawTileRangeFiltered(Graphics g, int fromCol, int toCol, int fromRow, int toRow, boolean solid) {
        for (int row = fromRow; row <= toRow; row++) {
            for (int col = fromCol; col <= toCol; col++) {
                int tile = this.objectLayer[row][col] + 127;
                // Only tiles whose isSolid result equals z are drawn, so the same layer can be
                // drawn in two passes with z false and z true.
                if (tile != -1 && isSolid(tile) == solid) {
                    drawImageTile(g, tile, (col << 4) - this.cameraX, (row << 4) - this.cameraY);
                }
            }
        }
    }

    public final void drawImageTile(Graphics g, int tile, int x, int y) {
        // tileImages must already hold the image for this slot, so loadMapImages has to run for
        // the current map first.
        int imageIndex = tileImageIndex[tile];
        // Clips to the tile's whole footprint: tile 12 is 1 by 2, so it clips to 16 by 32 and
        // shifts sheet 3 left by 32 pixels.
        g.setClip(x, y, tileWidthUnits[tile] << 4, tileHeightUnits[tile] << 4);
        int drawX = x - (tileSourceCol[tile] << 4);
        int drawY = y - (tileSourceRow[tile] << 4);
        g.drawImage(tileImages[imageIndex], drawX, drawY, 20);
    }

    public final void nextAnimFrame() {
        // Cycles 0 to 5; drawPlayer halves it to pick one of three walk frames.
        this.walkFrame = (this.walkFrame + 1) % 6;
    }

    public final void scrollToPlayer() {
        int screenX = this.playerX - this.cameraX;
        int screenY = this.playerY - this.cameraY;
        // Keeps at least 48 pixels between the player's left side and the view's left edge,
        // clamping at 0.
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
            if (this.cameraX + 176 > this.pixelWidth) {
                this.cameraX = this.pixelWidth - 176;
            }
        }
        if (screenY < 48) {
            this.cameraY = this.playerY - 48;
            if (this.cameraY < 0) {
                this.cameraY = 0;
                // Returning here skips nothing but the downward branch, which cannot apply in the
                // same call.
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
        // Two passes, ground then objects; a cell stays blocked if either layer's solid footprint
        // covers it.
        for (int layer = 0; layer < 2; layer++) {
            for (int col = 0; col < this.mapWidth; col++) {
                for (int row = 0; row < this.mapHeight; row++) {
                    // Both layers are scanned; layer 0 reads mapTiles and layer 1 reads objectLayer,
                    // with the same +127 shift and -1 meaning empty.
                    int tile = layer == 0 ? this.mapTiles[row][col] + 127 : this.objectLayer[row][col] + 127;
                    if (tile != -1 && isSolid(tile)) {
                        // A tile's footprint is tileWidthUnits cells wide and tileHeightUnits cells
                        // tall, starting at its own cell; a footprint running past the map edge
                        // throws ArrayIndexOutOfBoundsException.
                        for (int dx = 0; dx < tileWidthUnits[tile]; dx++) {
                            for (int dy = 0; dy < tileHeightUnits[tile]; dy++) {
                                this.blockedTiles[row + dy][col + dx] = true;
                            }
                        }
                    }
                }
            }
        }
    }

    public final String describeMember(int member) {
        String expLine;
        // unitLevels holds the level, 25 being the cap, and it is shown minus 2, so the cap reads
        // as level 23.
        if (this.unitLevels[member] == 25) {
            expLine = "$已到达等级上限";
        } else {
            // The remaining experience is experienceNeeded minus the current experience in
            // experience2.
            expLine = new StringBuffer().append("$升级需要经验值 ").append(this.experienceNeeded[member] - this.experience[member]).toString();
        }
        // '$' separates lines in the page text, one line each for name, level, experience,
        // next-level need, gold, HP and MP.
        return new StringBuffer().append(characterNames[member]).append("$等级 ").append(this.unitLevels[member] - 2).append("$经验值 ").append(this.experience[member]).append(expLine).append("$金钱 ").append(this.gold).append("$生命 ").append(this.hp[member]).append("/").append(this.maxHp[member]).append("$魔法 ").append(this.mp[member]).append("/").append(this.maxMp[member]).toString();
    }

    public final void drawPlayer(Graphics g) {
        // Nothing is drawn unless playerVisible is true, and then only for gameState 0, 3 or 5.
        if (!this.playerVisible) {
            return;
        }
        if (gameState == 0 || gameState == 5 || gameState == 3) {
            // Frames come in groups of three per facing: up starts at 6, right at 9, down at 0 and
            // left at 3.
            int frame = 0;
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
            // A zero move step on both axes shows the middle frame of the facing as the standing
            // pose.
            if (this.moveX == 0 & this.moveY == 0) {
                frame++;
            } else {
                // walkFrame runs 0..5, so step runs 0,0,1,1,2,2 and the walk frame changes every
                // second tick.
                int step = (this.walkFrame / 2) % 4;
                if (step == 3) {
                    step = 1;
                }
                frame += step;
            }
            int width = playerFrameWidth[frame];
            int height = playerFrameHeight[frame];
            int srcX = playerFrameX[frame];
            int srcY = playerFrameY[frame];
            // The sprite is centred in a 22 px cell and its bottom sits 14 px below playerY;
            // with width 20 it is drawn 1 px right of playerX.
            int x = (this.playerX + ((22 - width) / 2)) - this.cameraX;
            int y = ((this.playerY + 14) - height) - this.cameraY;
            // Facing up, the first and third walk frames are nudged one pixel apart to line them
            // up with the middle frame.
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

    public final boolean addItem(int item) {
        // itemTotal rises with every item, so it holds the total across all items; there is no
        // upper bound and the result is always true.
        this.itemTotal++;
        // The item index must be 0 to 6, the length of itemCounts.
        this.itemCounts[item]++;
        return true;
    }

    public final void useItem(int member, int item) {
        // An item is spent only when its count is above zero; an item index outside 0..5 is
        // still spent but changes no stat.
        if (this.itemCounts[item] > 0) {
            this.itemTotal--;
            this.itemCounts[item]--;
            switch (item) {
                case 0:
                    // hpGain and mpGain keep the amount actually restored after the cap: HP 950
                    // of 1000 with item 1 (+500) ends at 1000, and hpGain becomes 50.
                    this.hpGain = this.hp[member];
                    this.hp[member] = this.hp[member] + 100;
                    this.hp[member] = this.hp[member] > this.maxHp[member] ? this.maxHp[member] : this.hp[member];
                    this.hpGain = this.hp[member] - this.hpGain;
                    return;
                case 1:
                    this.hpGain = this.hp[member];
                    this.hp[member] = this.hp[member] + 500;
                    this.hp[member] = this.hp[member] > this.maxHp[member] ? this.maxHp[member] : this.hp[member];
                    this.hpGain = this.hp[member] - this.hpGain;
                    return;
                case 2:
                    this.mpGain = this.mp[member];
                    this.mp[member] = this.mp[member] + 50;
                    this.mp[member] = this.mp[member] > this.maxMp[member] ? this.maxMp[member] : this.mp[member];
                    this.mpGain = this.mp[member] - this.mpGain;
                    return;
                case 3:
                    this.mpGain = this.mp[member];
                    this.mp[member] = this.mp[member] + 300;
                    this.mp[member] = this.mp[member] > this.maxMp[member] ? this.maxMp[member] : this.mp[member];
                    this.mpGain = this.mp[member] - this.mpGain;
                    return;
                case 4:
                    this.hpGain = this.hp[member];
                    this.hp[member] = this.hp[member] + 200;
                    this.hp[member] = this.hp[member] > this.maxHp[member] ? this.maxHp[member] : this.hp[member];
                    this.hpGain = this.hp[member] - this.hpGain;
                    this.mpGain = this.mp[member];
                    this.mp[member] = this.mp[member] + 200;
                    this.mp[member] = this.mp[member] > this.maxMp[member] ? this.maxMp[member] : this.mp[member];
                    this.mpGain = this.mp[member] - this.mpGain;
                    return;
                case 5:
                    this.hpGain = this.hp[member];
                    this.hp[member] = this.hp[member] + 500;
                    this.hp[member] = this.hp[member] > this.maxHp[member] ? this.maxHp[member] : this.hp[member];
                    this.hpGain = this.hp[member] - this.hpGain;
                    this.mpGain = this.mp[member];
                    this.mp[member] = this.mp[member] + 500;
                    this.mp[member] = this.mp[member] > this.maxMp[member] ? this.maxMp[member] : this.mp[member];
                    this.mpGain = this.mp[member] - this.mpGain;
                    return;
            }
        }
    }

    public final int countHeldItems() {
        int count = 0;
        // The loop runs over shopItemIds.length (7), so itemCounts needs at least seven
        // entries.
        for (int item = 0; item < shopItemIds.length; item++) {
            if (this.itemCounts[item] > 0) {
                count++;
            }
        }
        return count;
    }

    // Returns the item index of the n-th held item, or the array length if there is none.
    public final int findHeldItem(int position) {
        int item = 0;
        // found starts at -1, so position 0 is the first held item: counts {0, 3, 0, 2}
        // with position 1 give index 3.
        int found = -1;
        for (; item < this.itemCounts.length; item++) {
            if (this.itemCounts[item] > 0) {
                found++;
            }
            if (found == position) {
                break;
            }
        }
        // If fewer held items exist than the position asks for, the loop runs out and returns 7,
        // the length of itemCounts.
        return item;
    }

    public final void loadMapImages() {
        // Only maps 2 to 5 replace the background; maps 0 and 1 keep whatever backgroundImage
        // already holds.
        if (currentMap == 2) {
            backgroundImage = loadImage("bgsw");
        } else if (currentMap == 3) {
            backgroundImage = loadImage("bgmw");
        } else if (currentMap == 4) {
            backgroundImage = loadImage("bgshl");
        } else if (currentMap == 5) {
            backgroundImage = loadImage("bgzzh");
        }
        // Each map fills only its own slots and clears none, so slots loaded for an earlier map
        // keep their images; several slots, such as 18, 25 and 37, are shared between maps.
        switch (currentMap) {
            case 0:
                tileImages[0] = loadImage("0");
                tileImages[1] = loadImage("1");
                tileImages[2] = loadImage("2");
                tileImages[3] = loadImage("3");
                tileImages[4] = loadImage("4");
                return;
            case 1:
                tileImages[5] = loadImage("5");
                tileImages[6] = loadImage("6");
                tileImages[7] = loadImage("7");
                tileImages[8] = loadImage("8");
                tileImages[9] = loadImage("9");
                tileImages[10] = loadImage("10");
                tileImages[11] = loadImage("11");
                tileImages[12] = loadImage("12");
                tileImages[13] = loadImage("13");
                tileImages[14] = loadImage("14");
                tileImages[15] = loadImage("15");
                tileImages[16] = loadImage("16");
                tileImages[17] = loadImage("17");
                tileImages[18] = loadImage("18");
                tileImages[20] = loadImage("20");
                tileImages[21] = loadImage("21");
                tileImages[22] = loadImage("22");
                tileImages[36] = loadImage("36");
                tileImages[37] = loadImage("37");
                return;
            case 2:
                tileImages[18] = loadImage("18");
                tileImages[23] = loadImage("23");
                tileImages[24] = loadImage("24");
                tileImages[25] = loadImage("25");
                tileImages[26] = loadImage("26");
                tileImages[27] = loadImage("27");
                tileImages[37] = loadImage("37");
                return;
            case 3:
                tileImages[18] = loadImage("18");
                tileImages[23] = loadImage("23");
                tileImages[25] = loadImage("25");
                tileImages[26] = loadImage("26");
                tileImages[27] = loadImage("27");
                tileImages[28] = loadImage("28");
                tileImages[37] = loadImage("37");
                return;
            case 4:
                tileImages[4] = loadImage("4");
                tileImages[25] = loadImage("25");
                tileImages[29] = loadImage("29");
                tileImages[30] = loadImage("30");
                tileImages[31] = loadImage("31");
                tileImages[32] = loadImage("32");
                tileImages[35] = loadImage("35");
                return;
            case 5:
                tileImages[1] = loadImage("1");
                tileImages[30] = loadImage("30");
                tileImages[31] = loadImage("31");
                tileImages[32] = loadImage("32");
                tileImages[33] = loadImage("33");
                tileImages[34] = loadImage("34");
                tileImages[36] = loadImage("36");
                return;
            default:
                return;
        }
    }

    public final void releaseMapImages() {
        backgroundImage = getBlankImage();
        // The slot lists here match loadMapImages map for map, so a slot added to one must
        // also be added to the other.
        switch (currentMap) {
            case 0:
                tileImages[0] = getBlankImage();
                tileImages[1] = getBlankImage();
                tileImages[2] = getBlankImage();
                tileImages[3] = getBlankImage();
                tileImages[4] = getBlankImage();
                break;
            case 1:
                tileImages[5] = getBlankImage();
                tileImages[6] = getBlankImage();
                tileImages[7] = getBlankImage();
                tileImages[8] = getBlankImage();
                tileImages[9] = getBlankImage();
                tileImages[10] = getBlankImage();
                tileImages[11] = getBlankImage();
                tileImages[12] = getBlankImage();
                tileImages[13] = getBlankImage();
                tileImages[14] = getBlankImage();
                tileImages[15] = getBlankImage();
                tileImages[16] = getBlankImage();
                tileImages[17] = getBlankImage();
                tileImages[18] = getBlankImage();
                tileImages[20] = getBlankImage();
                tileImages[21] = getBlankImage();
                tileImages[22] = getBlankImage();
                tileImages[36] = getBlankImage();
                tileImages[37] = getBlankImage();
                break;
            case 2:
                tileImages[18] = getBlankImage();
                tileImages[23] = getBlankImage();
                tileImages[24] = getBlankImage();
                tileImages[25] = getBlankImage();
                tileImages[26] = getBlankImage();
                tileImages[27] = getBlankImage();
                tileImages[37] = getBlankImage();
                break;
            case 3:
                tileImages[18] = getBlankImage();
                tileImages[23] = getBlankImage();
                tileImages[25] = getBlankImage();
                tileImages[26] = getBlankImage();
                tileImages[27] = getBlankImage();
                tileImages[28] = getBlankImage();
                tileImages[37] = getBlankImage();
                break;
            case 4:
                tileImages[4] = getBlankImage();
                tileImages[25] = getBlankImage();
                tileImages[29] = getBlankImage();
                tileImages[30] = getBlankImage();
                tileImages[31] = getBlankImage();
                tileImages[32] = getBlankImage();
                tileImages[35] = getBlankImage();
                break;
            case 5:
                tileImages[1] = getBlankImage();
                tileImages[30] = getBlankImage();
                tileImages[31] = getBlankImage();
                tileImages[32] = getBlankImage();
                tileImages[33] = getBlankImage();
                tileImages[34] = getBlankImage();
                tileImages[36] = getBlankImage();
                break;
        }
        // Requests collection after the slots are blanked, so the old tile images are no longer
        // referenced when it runs.
        System.gc();
    }
}
