/*
 * A full-screen MIDP canvas that runs a 50 ms tick loop on its own thread and routes each tick's
 * update and paint through activeScreen: logo splash, title menu, options, help or about text, or
 * the in-game screen handed to GameLogic. keyPressed and keyReleased write into the static
 * GameLogic.keyCode and keyHeld fields, and each screen's handler reads them and resets keyCode to
 * 8888, the no-key value. Screens change by calling unloadScreen and then setScreen or
 * enterGameScreen, which load or drop images and set activeScreen last. The same class provides
 * the paged dialog box, word-wrapped scrolling text, a yes/no message box, frame and transition
 * drawing used by the game logic, and the static text tables those features show.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas and the Runnable for its own tick thread: update and paint both branch on
 * activeScreen, and the input and game state it shares with GameLogic live in static fields.
 */
public final class GameScreen extends Canvas implements Runnable {
   public Font smallFont;
   public Font mediumFont;
   private Random random;
   /**
    * Built in initialize with this canvas passed in. It gets ticked and painted while activeScreen
    * is 6.
    */
   private static GameLogic logic;
   /**
    * Screen id that run and paint dispatch on. unloadScreen sets it to -1, which matches no case,
    * so nothing is updated or painted until the next screen sets it again.
    */
   public static byte activeScreen;
   /**
    * Screen id that the text layout and paint code read: 4 selects the help text and title, 5 the
    * centred about text.
    */
   public static byte screen;
   private boolean running;
   /**
    * Selects which logo paintLogo shows: 0 for the first 50 ticks, 1 from tick 50 to 79.
    */
   private int logoFrame;
   /**
    * Ticks spent on the splash. At 50 ms a tick, 50 ticks are about 2.5 s and the splash ends
    * after 80 ticks, about 4 s.
    */
   private int logoTicks;
   /**
    * Position in whichever menu table is current. GameLogic.canContinue decides between MENU_ITEMS
    * and MENU_ITEMS_WITH_SAVE, and the index wraps around the length of that table.
    */
   public static byte menuIndex;
   private int menuX;
   private int menuY;
   /**
    * Counts 0..3 once per menu tick and pushes the two menu arrows outward to animate them.
    */
   public int arrowOffset;
   /**
    * Menu order as item codes. Each code indexes menuTexts and selects a case in activateMenuItem.
    */
   private static final byte[] MENU_ITEMS = new byte[]{0, 6, 2, 3, 4, 5};
   /**
    * Same as MENU_ITEMS with code 1 put first. It is used when GameLogic.canContinue is true.
    */
   private static final byte[] MENU_ITEMS_WITH_SAVE = new byte[]{1, 0, 6, 2, 3, 4, 5};
   /**
    * Only index 0, the sound toggle, has an action in updateOptions.
    */
   public byte optionIndex = 0;
   /**
    * Wrapped lines shared by the dialog box and both text views. Each layout method empties the
    * vector first, so laying out one replaces the lines of the other.
    */
   private Vector lines;
   /**
    * First wrapped line shown in the text view. The scroll code keeps scrollLine + visibleLines no
    * larger than the line count.
    */
   private byte scrollLine;
   /**
    * Small-font height plus 2 px. It sets the row pitch of the text views, the message box and the
    * options screen.
    */
   public byte lineHeight;
   private byte visibleLines;
   private short textWidth;
   private short textHeight;
   private short textX;
   private short textY;
   private String message;
   private int messageType;
   public boolean confirmed;
   /**
    * Index of the dialog page being shown, within dialogPages.
    */
   public byte dialogPage;
   /**
    * First wrapped line of the current page that is on screen. It moves by dialogVisibleLines per
    * key press.
    */
   public byte dialogLine;
   private byte dialogLineHeight;
   private byte dialogVisibleLines;
   private byte dialogHeight;
   /**
    * Increases on every dialog paint and wraps after 9, so the more-text arrow shows on 5 of every
    * 10 paints.
    */
   private byte blinkCounter;
   /**
    * Each row is one page holding {speaker, text}. Only element 1, the text, is wrapped and drawn.
    */
   private String[][] dialogPages;
   /**
    * Half the side of the transition squares. advanceTransition raises it by 2 each call.
    */
   public int transitionStep;
   public static String soundOnText = "声音: 开";
   public static String soundOffText = "声音: 关";
   /**
    * Indexed by the menu item codes in MENU_ITEMS, not by menu position.
    */
   public static String[] menuTexts = new String[]{"新游戏", "继续", "选项", "帮助", "关于", "退出", "读取存档"};
   public static String emptySpeaker = "";
   public static String helpTitle = "帮助";
   /**
    * In the strings of this table, '$' marks a forced line break for the wrapping routines, and
    * "$$" gives an empty line.
    */
   public static String gameOverText = "黑暗笼罩了新苏王国,一切努力都失败了。$$按任意键返回";
   public static String introText = "神圣的新苏王国是由早已死去的六英雄加护的神圣王国，王国的动力都来自于先灵的守护，这天，巨大的危机降临在了新苏王国广阔的大地上……";
   public static String endingText = "危机远离了新苏王国，新的英雄传说诞生了，艾米与艾克丝将守护自己的王国直到永远……";
   public static String aboutText = "发行$示例软件工作室$$客服电话$000-00000000$$客服邮箱$service@publisher.example";
   public static String helpText = "剧情简介：$神圣的新苏王国是由早已死去的六英雄加护的神圣王国，王国的动力都来自于先灵的守护，这天，巨大的危机降临在了新苏王国广阔的大地上……$$按键操作：$上键/2键:  向上移动$下键/8键:  向下移动$左键/4键:  向左移动$右键/6键:  向右移动$中间键/5键: 确定$左软键:  菜单/返回$右软键:  确定$$装备系统：$游戏过程中会自动装备最强的装备，被淘汰的装备将不再保留";
   public static String[] gameMenuTexts = new String[]{"菜单", "资料", "物品", "存盘"};
   /**
    * Parallel to itemDescriptions: the same index names an item and gives its effect text.
    */
   public static final String[] itemNames = new String[]{"小生命药剂", "大生命药剂", "小魔法药剂", "大魔法药剂", "小全能药剂", "大全能药剂", "解毒剂"};
   public static final String[] itemDescriptions = new String[]{"HP回复100", "HP回复500", "MP回复50", "MP回复300", "HP，MP回复200", "HP，MP回复500", "解除中毒状态"};
   /**
    * basicMagicNames and basicMagicCosts are parallel, as are magicNames and magicCosts.
    */
   public static final String[] basicMagicNames = new String[]{"火球", "大火球", "猛毒攻击", "美杜莎之眼"};
   public static final String[] basicMagicCosts = new String[]{"消耗魔法25", "消耗魔法40", "消耗魔法50", "消耗魔法50"};
   public static final String[] magicNames = new String[]{"火球", "水柱", "大火球", "猛毒攻击", "美杜莎之眼", "旋转水柱", "苍穹箭"};
   public static final String[] magicCosts = new String[]{"消耗魔法25", "消耗魔法30", "消耗魔法40", "消耗魔法50", "消耗魔法50", "消耗魔法100", "消耗魔法150"};
   /**
    * Dialog tables for showDialog. Each row is one page of {speaker, text}, and the speaker slot
    * is left empty because only the text is shown.
    */
   public static final String[][] villagerHeroesTalk = new String[][]{
      {
         "", "村民：“皇城由200年前魔界战争中崛起的六英雄守护，可是不知道为什么现在皇城周围的魔物开始增多了……”"
      }
   };
   public static final String[][] villagerMonstersTalk = new String[][]{{"", "村民：“魔物这么多，阿弥陀佛。”"}};
   public static final String[][] villagerMerchantTalk = new String[][]{{"", "村民：“六英雄的骸骨是我们头顶的光环，想到这，我做买卖也特别有干劲了。”"}};
   public static final String[][] villagerAdmirerTalk = new String[][]{{"", "村民：“我最崇拜六英雄！”"}};
   public static final String[][] villagerForestTalk = new String[][]{{"", "村民：“村子的南面是精灵森林，可是最近出了很多魔物，大家都不敢接近，那里现在被称做死亡森林了……”"}};
   public static final String[][] villagerCuriousTalk = new String[][]{{"", "村民：“死亡森林里面发生了什么？好想知道啊……”"}};
   public static final String[][] villagerFogCoastTalk = new String[][]{{"", "村民：“迷雾海岸不知道怎么搞的，旅人走进去老是分不清楚方向，已经有好几支商队走进去就没有出来了……”"}};
   public static final String[][] shopGreetingTalk = new String[][]{{"", "杂货店老板：“我这里有皇城最好的货物，要不要看看？”"}};
   public static final String[][] shopAskTalk = new String[][]{{"", "杂货店老板：“请问您要点什么？”"}};
   public static final String[][] innGreetingTalk = new String[][]{{"", "旅馆老板娘：“我的床又大又软哦，保证让你满意……”"}};
   public static final String[][] innAskTalk = new String[][]{{"", "旅馆老板娘：“要住宿吗？”"}};
   public static final String[][] amyFirstMeetingTalk = new String[][]{{"", "艾米：“看看这是谁？一个强壮的战士。给我闪开！国家就是有了太多你们这样有勇无谋的人才变得衰败的！”"}};
   public static final String[][] kingQuestTalk = new String[][]{{"", "国王：“啊，你来了。城南的森林出现了一些魔物袭击我的村民，你能去帮我查看一下吗？”"}};
   public static final String[][] kingReminderTalk = new String[][]{{"", "国王：“你怎么还在这里？快去调查吧……”"}};
   public static final String[][] kingAssistantTalk = new String[][]{{"", "国王：“原来是这样，我把王国最强大的魔导士派给你当助手吧。赶快起程去森林中找到六英雄的骸骨吧！”"}, {"", "艾米：“就让我看看你是不是具有守护王国的实力吧！”"}};
   public static final String[][] kingHurryTalk = new String[][]{{"", "国王：“还不快去！”"}};
   public static final String[][] kingVictoryTalk = new String[][]{{"", "国王：“你们成功的解决了王国的危机，六英雄的加护比以前更加强大了，王国的荣耀就是你们的，新的英雄！”"}};
   public static final String[][] amyPraiseTalk = new String[][]{{"", "艾米：“嘿嘿嘿，战士，你也不赖嘛！”"}};
   public static final String[][] guardRoleModelTalk = new String[][]{{"", "侍卫：“我以六英雄为榜样守护着自己的王国……”"}};
   public static final String[][] guardQuietTalk = new String[][]{{"", "侍卫：“国王就在旁边，收声！”"}};
   public static final String[][] guardProsperityTalk = new String[][]{{"", "侍卫：“王国的繁荣全看我的了……”"}};
   public static final String[][] guardBusyTalk = new String[][]{{"", "侍卫：“别烦我，我要守卫自己的国家……”"}};
   public static final String[][] monkQuestTalk = new String[][]{{"", "修道士：“战士……我等你很久了。一直以来守护着我们的六英雄的骸骨有危险。黑暗骑士的人在找它们，企图借此消除王国的神圣加护。黑暗的时代就要到来了，骸骨就在森林的某一处，赶在黑暗骑士前面找到它们吧！”"}};
   public static final String[][] monkHurryTalk = new String[][]{{"", "修道士：“不要迟疑了，赶快行动吧！”"}};
   /**
    * Six pages, shown one after another as the player advances through the dialog.
    */
   public static final String[][] tombEmptyTalk = new String[][]{{"", "艾米：“就是这里了！这里就是埋葬六英雄骸骨的坟墓。”"}, {"", "艾米：“哎？怎么是空的？骸骨呢？”"}, {"", "正在两人惊讶的时候，天空中传来一阵话语"}, {"", "神秘人：“愚蠢的人类，你们的动作太慢了，六英雄的骸骨已经被我魔界中最智慧的魔界军师带走了，安放在一个进得去就出不来的地方。找的到的话就送给你们！！！哈哈哈！！！”"}, {"", "艾米：“可恶！”"}, {"", "艾米：“进得去就出不来的地方？一定是迷雾海岸！”"}};
   public static final String[][] bonesFoundTalk = new String[][]{{"", "艾米：“太好了，终于找到了，我们赶快回王宫吧！”"}, {"", "魔界军师：“有两手嘛！那么就把你们的命留下吧！”"}};
   public static final String[][] strategistHintTalk = new String[][]{{"", "魔界军师：“你们不知道骸骨的正确用法，可恶！向前走，去圣灵洞窟，六英雄灵魂栖息之处就在前面……”"}, {"", "魔界军师旁白：“去死吧！”"}};
   public static final String[][] wraithTrapTalk = new String[][]{{"", "怨灵：“如果你想在这里安置六英雄的骸骨,那你就错了!我们怨灵最恨六英雄!”"}, {"", "生命值和魔法值减为1"}, {"", "艾米：“可恶,假的!真的在哪里?”"}};
   public static final String[][] heroSpiritsTalk = new String[][]{
      {"", "艾米：“啊！”"},
      {"", "六英雄的灵魂：“你们好，新的英雄们。谢谢你们千辛万苦带我们的骸骨来到这里。但是想要完全镇压住魔物的骚动，必须将我们安置到我们本来的神圣灵位中，神圣灵位在我们的西边，加油吧，胜利就在眼前！”"}
   };
   public static final String[][] mushroomBossTalk = new String[][]{{"", "蘑菇怪：“咕咕，停下你的脚步！”"}};
   public static final String[][] skeletonBossTalk = new String[][]{{"", "骷髅怪：“死吧！”"}};
   public static final String[][] treantBossTalk = new String[][]{{"", "树妖：“化做泥土吧！！”"}};
   public static final String[][] pirateCaptainTalk = new String[][]{{"", "骷髅海盗船长：“我不会让你前进一步！”"}};
   public static final String[][] strategistArrivalTalk = new String[][]{{"", "魔界军师：“你们能到这里我很惊讶，不过也就仅限于此了！”"}};
   public static final String[][] strategistDefeatTalk = new String[][]{{"", "魔界军师：“没有用的，我的主人会将你们都粉碎！”"}};
   public static final String[][] darkKnightTalk = new String[][]{{"", "暗黑骑士：“蚂蚁们，我伟大的计划不会因为你们而停止！”"}, {"", "艾米：“你就是幕后黑手？！受死吧！”"}};
   public static final String[][] darkKnightDefeatTalk = new String[][]{{"", "暗黑骑士：“哼哼哼，我们只是暂时的沉睡了，我们还会回来的！”"}, {"", "艾米：“化做飞灰吧，魔界的垃圾……”"}};
   public static final String[][] bonesPlacedTalk = new String[][]{{"", "将骸骨安放到了正确的灵位中"}};
   /**
    * Shared images. Those tied to one screen are loaded by setScreen and replaced with blankImage
    * by unloadScreen.
    */
   public static Image okImage;
   public static Image backImage;
   public static Image loadingImage;
   public static Image blankImage;
   public static Image logoSpImage;
   public static Image logoImage;
   public static Image arrowsImage;
   public static Image titleImage;
   public static Image menuCornerImage;
   public static Image dialogImage;
   public static Image downArrowImage;

   /**
    * Switches to full-screen mode, then does all setup, which ends by starting the tick thread.
    */
   public GameScreen() {
      this.setFullScreenMode(true);
      this.initialize();
   }

   /**
    * Sets up fonts, images, text geometry and the GameLogic instance, shows the logo screen, and
    * starts the thread last so the loop starts with every field already set.
    */
   public final void initialize() {
      // Font.getFont(0, 0, 8) is the system face, plain style, small size. Size 0 on the next line
      // is medium.
      this.smallFont = Font.getFont(0, 0, 8);
      this.mediumFont = Font.getFont(0, 0, 0);
      Font.getFont(0, 0, 16);
      okImage = this.loadImage("ok");
      backImage = this.loadImage("back");
      loadingImage = this.loadImage("loading");
      blankImage = this.loadImage("zero");
      downArrowImage = this.loadImage("down");
      dialogImage = this.loadImage("dialog");
      this.random = new Random();
      this.logoFrame = 0;
      this.logoTicks = 0;
      this.menuX = 63;
      this.menuY = 173;
      this.arrowOffset = 0;
      // Text geometry for the full 176x204 screen. For example, with a 12 px small font:
      // lineHeight 14, visibleLines 204/14 - 3 = 11, textHeight 154, textX (176-154)>>1 = 11,
      // textY (204-154+14)>>1 = 32.
      this.lineHeight = (byte)(this.smallFont.getHeight() + 2);
      this.visibleLines = (byte)(204 / this.lineHeight - 3);
      this.textWidth = 154;
      this.textHeight = (short)(this.lineHeight * this.visibleLines);
      // Subtraction binds tighter than >>, so this is (176 - textWidth) >> 1, which centres the
      // text column.
      this.textX = (short)(176 - this.textWidth >> 1);
      this.textY = (short)(204 - this.textHeight + this.lineHeight >> 1);
      this.lines = new Vector();
      this.message = "";
      this.messageType = 0;
      // The dialog box holds exactly two text rows plus 16 px of padding. A 14 px medium font
      // gives a row pitch of 18 and a box height of 52.
      this.dialogLineHeight = (byte)(this.mediumFont.getHeight() + 4);
      this.dialogHeight = (byte)(this.dialogLineHeight * 2 + 16);
      this.blinkCounter = 0;
      // Created before setScreen and startThread, so the tick loop never sees logic as null.
      logic = new GameLogic(this);
      this.setScreen((byte)0);
      this.startThread();
   }

   /**
    * Integer.MIN_VALUE has no positive counterpart and comes back negative.
    */
   public final int abs(int value) {
      return value < 0?-value:value;
   }

   public final int min(int first, int second) {
      return first < second?first:second;
   }

   public final int max(int first, int second) {
      return first > second?first:second;
   }

   /**
    * Loads "/<name>.png" from the application resources. If any exception occurs, blankImage is
    * returned, so a missing picture draws as the blank image and does not crash.
    */
   public final Image loadImage(String name) {
      try {
         return Image.createImage((new StringBuffer()).append("/").append(name).append(".png").toString());
      } catch (Exception e) {
         return this.getFallbackImage();
      }
   }

   /**
    * Also the value unloadScreen uses to release screen images, so screen images only ever point
    * at a loaded image or at blankImage.
    */
   public final Image getFallbackImage() {
      return blankImage;
   }

   /**
    * Rectangles overlap if any corner of either one lies inside the other. Edges count as inside,
    * so rectangles that only touch are reported as colliding.
    */
   public final boolean collides(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return this.anyCornerInside(x1, y1, w1, h1, x2, y2, w2, h2) || this.anyCornerInside(x2, y2, w2, h2, x1, y1, w1, h1);
   }

   /**
    * Both bounds are inclusive, so a box of width w covers w + 1 columns.
    */
   public final boolean containsPoint(int px, int py, int x, int y, int width, int height) {
      return px >= x & px <= x + width & py >= y & py <= y + height;
   }

   // true when any corner of the first rectangle lies inside the second one
   public final boolean anyCornerInside(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return x1 >= x2 & x1 <= x2 + w2 & y1 >= y2 & y1 <= y2 + h2?true:(x1 + w1 >= x2 & x1 + w1 <= x2 + w2 & y1 >= y2 & y1 <= y2 + h2?true:(x1 >= x2 & x1 <= x2 + w2 & y1 + h1 >= y2 & y1 + h1 <= y2 + h2?true:x1 + w1 >= x2 & x1 + w1 <= x2 + w2 & y1 + h1 >= y2 & y1 + h1 <= y2 + h2));
   }

   /**
    * Returns 0..bound inclusive. nextInt can be negative, so the first remainder is shifted up by
    * bound + 1 and taken again. Example with bound 5: -7 % 6 = -1, -1 + 6 = 5, 5 % 6 = 5. A bound
    * of -1 divides by zero and throws ArithmeticException.
    */
   public final int randomInt(int bound) {
      return (this.random.nextInt() % (bound + 1) + (bound + 1)) % (bound + 1);
   }

   // corners, then tiled edges cut out of the dialog border image
   public final void drawFrame(Graphics g, int x, int y, int width, int height) {
      // dialogImage is a sprite sheet. Each piece is drawn by clipping to its target rectangle and
      // offsetting the whole image so that the wanted region falls inside the clip. The top-right
      // corner comes from image x 36 and the bottom corners from image y 16.
      g.setClip(x, y, 14, 9);
      g.drawImage(dialogImage, x, y, 20);
      g.setClip(x + width - 14, y, 14, 9);
      g.drawImage(dialogImage, x + width - 14 - 36, y, 20);
      g.setClip(x, y + height - 9, 14, 9);
      g.drawImage(dialogImage, x, y + height - 9 - 16, 20);
      g.setClip(x + width - 14, y + height - 9, 14, 9);
      g.drawImage(dialogImage, x + width - 14 - 36, y + height - 9 - 16, 20);

      // Top edge: 22x4 tiles copied from image x 14. The last tile is narrowed by min so it stops
      // at the right corner.
      int left = x + 14;
      int right = x + width - 14;
      for(int px = left; px < right; px += 22) {
         g.setClip(px, y, this.min(22, right - px), 4);
         g.drawImage(dialogImage, px - 14, y, 20);
      }

      // Bottom edge: the same tiling, taken from image row 21.
      int bottomLeft = x + 14;
      int bottomRight = x + width - 14;
      int bottom = y + height - 4;
      for(int px = bottomLeft; px < bottomRight; px += 22) {
         g.setClip(px, bottom, this.min(22, bottomRight - px), 4);
         g.drawImage(dialogImage, px - 14, bottom - 21, 20);
      }

      // Left edge: 6x7 tiles from image y 9 between the corners. The right edge below takes them
      // from image x 44. The clip is left on the last tile, so callers reset it before drawing
      // anything else.
      int leftEdge = x;
      int top = y + 9;
      int lower = y + height - 9;
      for(int py = top; py < lower; py += 7) {
         g.setClip(leftEdge, py, 6, this.min(7, lower - py));
         g.drawImage(dialogImage, leftEdge, py - 9, 20);
      }

      int rightEdge = x + width - 6;
      int rightTop = y + 9;
      int rightLower = y + height - 9;
      for(int py = rightTop; py < rightLower; py += 7) {
         g.setClip(rightEdge, py, 6, this.min(7, rightLower - py));
         g.drawImage(dialogImage, rightEdge - 44, py - 9, 20);
      }
   }

   /**
    * Starts at the first page and first line, then wraps that page.
    */
   private void resetDialog() {
      this.dialogPage = 0;
      this.dialogLine = 0;
      this.layoutDialogPage();
   }

   /**
    * Clears any pending key so the key that opened the dialog does not also advance it. It then
    * sets GameLogic.gameState to 3, stores returnState in previousState, and lays out page 0.
    */
   public final void showDialog(String[][] pages, byte returnState) {
      GameLogic.keyCode = 8888;
      GameLogic.keyHeld = false;
      this.dialogPages = pages;
      GameLogic.gameState = 3;
      GameLogic.previousState = returnState;
      this.resetDialog();
   }

   /**
    * Wraps a single string in a one-page table with the empty speaker and opens it like the table
    * version.
    */
   public final void showDialog(String text, byte returnState) {
      GameLogic.keyCode = 8888;
      GameLogic.keyHeld = false;
      this.dialogPages = new String[1][2];
      this.dialogPages[0][0] = emptySpeaker;
      this.dialogPages[0][1] = text;
      GameLogic.gameState = 3;
      GameLogic.previousState = returnState;
      this.resetDialog();
   }

   // wraps the current page into lines; '$' forces a line break
   private void layoutDialogPage() {
      // dialogHeight is two rows plus 16, so this works out to 2 for any font.
      this.dialogVisibleLines = (byte)((this.dialogHeight - 16) / this.dialogLineHeight);
      this.lines.removeAllElements();
      int pos = 0;
      int length = this.dialogPages[this.dialogPage][1].length();

      while(pos < length) {
         int start = pos;

         int width;
         for(width = 0; width < 162 && pos < length && this.dialogPages[this.dialogPage][1].charAt(pos) != 36; pos++) {
            width += this.mediumFont.charWidth(this.dialogPages[this.dialogPage][1].charAt(pos));
         }

         // Past 162 px the last character is pushed to the next line. With 12 px glyphs, 14 chars
         // reach 168 and stop, and 13 chars (156 px) are kept. Empty text produces no lines.
         if(width > 162) {
            --pos;
         }

         // A '$' right after a line break gives an empty line, so "A$$B" wraps to "A", "" and "B".
         // A trailing '$' adds no line.
         this.lines.addElement(this.dialogPages[this.dialogPage][1].substring(start, pos));
         if(pos < length && this.dialogPages[this.dialogPage][1].charAt(pos) == 36) {
            ++pos;
         }
      }

   }

   /**
    * True only when the remaining lines of the current page fit on screen and that page is the
    * last one.
    */
   public final boolean isDialogFinished() {
      boolean finished = false;
      if(this.dialogLine + this.dialogVisibleLines >= this.lines.size() && this.dialogPage + 1 == this.dialogPages.length) {
         finished = true;
      }

      return finished;
   }

   /**
    * Draws the box over the bottom dialogHeight pixels: background, up to dialogVisibleLines lines
    * starting at dialogLine, then the frame on top. The blinking more-text arrow appears only
    * while isDialogFinished is false.
    */
   public final void paintDialog(Graphics g) {
      ++this.blinkCounter;
      if(this.blinkCounter > 9) {
         this.blinkCounter = 0;
      }

      g.setClip(0, 204 - this.dialogHeight, 176, this.dialogHeight);
      g.setColor(141912);
      g.fillRect(0, 204 - this.dialogHeight, 176, this.dialogHeight);
      g.setClip(0, 204 - this.dialogHeight, 176, this.dialogHeight);
      g.setColor(16777215);
      g.setFont(this.mediumFont);

      for(int line = 0; line < this.dialogVisibleLines && line + this.dialogLine < this.lines.size(); ++line) {
         int lineY = 204 - this.dialogHeight + 10 + line * this.dialogLineHeight;
         g.drawString((String)this.lines.elementAt(this.dialogLine + line), 8, lineY, 20);
      }

      // drawFrame leaves a narrow clip, so the arrow below resets it to the full screen.
      this.drawFrame(g, 0, 204 - this.dialogHeight, 176, this.dialogHeight);
      if(this.blinkCounter > 4 && !this.isDialogFinished()) {
         g.setClip(0, 0, 176, 204);
         // Anchor 33 is HCENTER|BOTTOM, so the arrow sits centred on the bottom edge of the
         // screen.
         g.drawImage(downArrowImage, 88, 201, 33);
      }

   }

   // returns true once the last page has been read
   public final boolean handleDialogKey(int key) {
      // The key is consumed whatever happens, so one press moves the dialog one step at most.
      GameLogic.keyCode = 8888;
      GameLogic.keyHeld = false;
      if(key == 8888) {
         return false;
      } else {
         // Up or '2' goes back one screenful within the current page. It does nothing when fewer
         // than dialogVisibleLines lines are above, and it never goes back to an earlier page.
         if(key == 1 || key == 50) {
            if(this.dialogLine >= this.dialogVisibleLines) {
               this.dialogLine = (byte)(this.dialogLine - this.dialogVisibleLines);
            }

            return false;
         } else if(key != 6 && key != 8 && key != 56 && key != 53) {
            return false;
         } else if(this.dialogLine + this.dialogVisibleLines < this.lines.size()) {
            this.dialogLine = (byte)(this.dialogLine + this.dialogVisibleLines);
            return false;
         } else if(this.dialogPage + 1 < this.dialogPages.length) {
            ++this.dialogPage;
            this.dialogLine = 0;
            this.layoutDialogPage();
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Returns to the top and rewraps the help or about text chosen by screen.
    */
   public final void resetScroll() {
      this.scrollLine = 0;
      this.layoutTextScreen();
   }

   public final void updateTextScreen() {
      // FIRE, '5' and code -21 return to the menu. keyCode is cleared only after release, so
      // holding up or down scrolls one line per tick.
      switch(GameLogic.keyCode) {
      case -21:
      case 8:
      case 53:
         // unloadScreen has no case 4, so this only clears activeScreen and the key and asks for
         // garbage collection. It is used for the about screen too.
         this.unloadScreen((byte)4);
         this.setScreen((byte)1);
         break;
      case 1:
      case 50:
         if(this.scrollLine > 0) {
            this.scrollLine = (byte)(this.scrollLine - 1);
         }
         break;
      case 6:
      case 56:
         if(this.scrollLine + this.visibleLines < this.lines.size()) {
            this.scrollLine = (byte)(this.scrollLine + 1);
         }
      }

      if(!GameLogic.keyHeld) {
         GameLogic.keyCode = 8888;
      }

   }

   /**
    * Wraps the help or about text by textWidth with the small font. It follows the same '$' and
    * overflow rules as layoutDialogPage. Any other screen id gives empty text and no lines.
    */
   public final void layoutTextScreen() {
      this.lines.removeAllElements();
      String text = "";
      switch(screen) {
      case 4:
         text = helpText;
         break;
      case 5:
         text = aboutText;
      }

      int pos = 0;
      int length = text.length();

      while(pos < length) {
         int start = pos;

         int width;
         for(width = 0; width < this.textWidth && pos < length && text.charAt(pos) != 36; pos++) {
            width += this.smallFont.charWidth(text.charAt(pos));
         }

         if(width > this.textWidth) {
            --pos;
         }

         this.lines.addElement(text.substring(start, pos));
         if(pos < length && text.charAt(pos) == 36) {
            ++pos;
         }
      }

   }

   /**
    * Fills the screen black, then draws the help title centred in the space above the text at y
    * (textY - font height) >> 1. About lines are centred on x 88 and help lines are left-aligned
    * at textX.
    */
   public final void paintTextScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 204);
      g.setColor(16777215);
      g.setFont(this.smallFont);
      switch(screen) {
      case 4:
         g.drawString(helpTitle, 88, this.textY - this.smallFont.getHeight() >> 1, 17);
      }

      for(int line = 0; line < this.visibleLines && line + this.scrollLine < this.lines.size(); ++line) {
         if(screen == 5) {
            g.drawString((String)this.lines.elementAt(this.scrollLine + line), 88, this.textY + this.lineHeight * line, 17);
         } else {
            g.drawString((String)this.lines.elementAt(this.scrollLine + line), this.textX, this.textY + this.lineHeight * line, 20);
         }
      }

      // The scrollbar is drawn only when the text overflows. The thumb is scaled by the line
      // count. Example: 20 lines, 11 visible, scrollLine 3 and a bar 154 high from y 32 give
      // thumbY 32 + 154*3/20 = 55 and height 32 + 154*14/20 - 55 = 84.
      if(this.lines.size() > this.visibleLines) {
         short barHeight = this.textHeight;
         int barX = 176 - (this.textX >> 1) - 2;
         short barY = this.textY;
         int thumbY = barY + barHeight * this.scrollLine / this.lines.size();
         int thumbHeight = barY + barHeight * (this.visibleLines + this.scrollLine) / this.lines.size() - thumbY;
         g.drawRect(barX, barY - 1, 4, barHeight + 1);
         g.fillRect(barX, thumbY, 4, thumbHeight);
         // Small triangles made of three lines each mark the top and bottom of the bar.
         g.drawLine(barX + 2, barY - 5, barX + 2, barY - 5);
         g.drawLine(barX + 1, barY - 4, barX + 3, barY - 4);
         g.drawLine(barX + 0, barY - 3, barX + 4, barY - 3);
         g.drawLine(barX + 0, barY + barHeight + 2, barX + 4, barY + barHeight + 2);
         g.drawLine(barX + 1, barY + barHeight + 3, barX + 3, barY + barHeight + 3);
         g.drawLine(barX + 2, barY + barHeight + 4, barX + 2, barY + barHeight + 4);
      }

      // Type 4 draws nothing and type 1 draws the confirm icon at the bottom left.
      this.drawSoftKeys(g, 4, 1);
   }

   /**
    * Replaces the text geometry that initialize computed, and paintTextScreen reads the same
    * fields. Example for 176x204 with lineHeight 14: 11 lines, width 154, textX 11, textY
    * (204-154)>>1 = 25.
    */
   public final void setupTextBox(String text, int x, int y, int width, int height) {
      this.visibleLines = (byte)(height / this.lineHeight - 3);
      this.textWidth = (short)(width - 22);
      this.textHeight = (short)(this.lineHeight * this.visibleLines);
      this.textX = (short)(width - this.textWidth >> 1);
      this.textY = (short)(height - this.textHeight >> 1);
      this.scrollLine = 0;
      this.layoutText(text);
   }

   /**
    * Same scrolling rule as updateTextScreen, but for a key passed in. keyCode is cleared only
    * after release, so a held key keeps scrolling.
    */
   public final void scrollTextBox(int key) {
      switch(key) {
      case 1:
      case 50:
         if(this.scrollLine > 0) {
            this.scrollLine = (byte)(this.scrollLine - 1);
         }
         break;
      case 6:
      case 56:
         if(this.scrollLine + this.visibleLines < this.lines.size()) {
            this.scrollLine = (byte)(this.scrollLine + 1);
         }
      }

      if(!GameLogic.keyHeld) {
         GameLogic.keyCode = 8888;
      }

   }

   /**
    * Fills the shared lines vector from text, using the same wrapping rules as layoutTextScreen.
    */
   private void layoutText(String text) {
      this.lines.removeAllElements();
      int pos = 0;
      int length = text.length();

      while(pos < length) {
         int start = pos;

         int width;
         for(width = 0; width < this.textWidth && pos < length && text.charAt(pos) != 36; pos++) {
            width += this.smallFont.charWidth(text.charAt(pos));
         }

         if(width > this.textWidth) {
            --pos;
         }

         this.lines.addElement(text.substring(start, pos));
         if(pos < length && text.charAt(pos) == 36) {
            ++pos;
         }
      }

   }

   /**
    * Like paintTextScreen without the title or soft keys. The thumb is outlined by black lines at
    * its edges and white lines one pixel outside them.
    */
   public final void paintTextBox(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 204);
      g.setColor(16777215);
      g.setFont(this.smallFont);

      for(int line = 0; line < this.visibleLines && line + this.scrollLine < this.lines.size(); ++line) {
         g.drawString((String)this.lines.elementAt(this.scrollLine + line), this.textX, this.textY + this.lineHeight * line, 20);
      }

      if(this.lines.size() > this.visibleLines) {
         short barHeight = this.textHeight;
         int barX = 176 - (this.textX >> 1) - 2;
         short barY = this.textY;
         int thumbY = barY + barHeight * this.scrollLine / this.lines.size();
         int thumbHeight = barY + barHeight * (this.visibleLines + this.scrollLine) / this.lines.size() - thumbY;
         g.drawRect(barX, barY - 1, 4, barHeight + 1);
         g.fillRect(barX, thumbY, 4, thumbHeight);
         g.setColor(0);
         g.drawLine(barX - 1, thumbY, barX + 4 + 2, thumbY);
         g.drawLine(barX - 1, thumbY + thumbHeight, barX + 4 + 2, thumbY + thumbHeight);
         g.setColor(16777215);
         g.drawLine(barX, thumbY - 1, barX + 4, thumbY - 1);
         g.drawLine(barX, thumbY + thumbHeight + 1, barX + 4, thumbY + thumbHeight + 1);
      }

   }

   public final void setMessage(String message, int messageType) {
      this.message = message;
      this.messageType = messageType;
   }

   /**
    * Reacts only to the raw codes -21 (confirmed true) and -22 (confirmed false). Both restore
    * gameState from previousState and consume the key. The return value tells whether one of the
    * two was seen.
    */
   public final boolean handleConfirmKey(int key) {
      boolean handled = false;
      switch(key) {
      case -22:
         this.confirmed = false;
         GameLogic.gameState = GameLogic.previousState;
         GameLogic.keyCode = 8888;
         GameLogic.keyHeld = false;
         handled = true;
         break;
      case -21:
         this.confirmed = true;
         GameLogic.gameState = GameLogic.previousState;
         GameLogic.keyCode = 8888;
         GameLogic.keyHeld = false;
         handled = true;
      }

      return handled;
   }

   /**
    * Sizes and draws a box centred vertically on the screen for message. It makes two passes with
    * the same wrap rule: a new row starts once x passes 160, and the check is made before each
    * character, so a glyph may run past that point.
    */
   public final void paintMessage(Graphics g) {
      g.setClip(0, 0, 176, 204);
      g.setFont(this.smallFont);
      g.setColor(0);
      // One row for the first line of text and two more rows of padding, which leave space for the
      // answer labels.
      int rows = 1 + 2;
      int x = 8;

      for(int index = 0; index < this.message.length(); ++index) {
         if(x > 176 - 16) {
            x = 8;
            ++rows;
         }

         char ch = this.message.charAt(index);
         x += this.smallFont.charWidth(ch);
      }

      // Example: lineHeight 14 and a one-row message give rows 3, a box 42 high from y (204-42)>>1
      // = 81, text at y 88, and labels at 88 + 14 + 7 - 3 = 106.
      g.fillRect(0, 204 - this.lineHeight * rows >> 1, 176, this.lineHeight * rows);
      g.setColor(16777215);
      x = 8;
      int y = (204 - this.lineHeight * rows >> 1) + (this.lineHeight >> 1);

      for(int index = 0; index < this.message.length(); ++index) {
         if(x > 176 - 16) {
            x = 8;
            y += this.lineHeight;
         }

         char ch = this.message.charAt(index);
         g.drawChar(ch, x, y, 20);
         x += this.smallFont.charWidth(ch);
      }

      y = y + this.lineHeight + (this.lineHeight >> 1) - 3;
      if(this.messageType == 0) {
         // The labels are drawn only for messageType 0. Anchor 24 (TOP|RIGHT) keeps the second one
         // against the right edge.
         g.drawString("是", 2, y, 20);
         g.drawString("否", 176 - 3, y, 24);
      }

   }

   /**
    * Loads what the new screen needs: splash or menu images, a rewrapped text view, or a new game
    * via logic.newGame. activeScreen is assigned last, so the tick loop and paint only dispatch to
    * the screen once that setup is done.
    */
   public final void setScreen(byte id) {
      screen = id;
      GameLogic.keyCode = 8888;
      switch(id) {
      case 0:
         logoImage = this.loadImage("logo");
         logoSpImage = this.loadImage("logosp");
         break;
      case 1:
         arrowsImage = this.loadImage("arrows");
         titleImage = this.loadImage("title");
         menuCornerImage = this.loadImage("menucorner");
         break;
      case 4:
      case 5:
         this.resetScroll();
         break;
      case 6:
         logic.newGame();
      }

      activeScreen = id;
   }

   /**
    * activeScreen becomes -1 before the images are swapped for blankImage, so no update or paint
    * reaches the screen being torn down. Leaving the game screen also stops the music. System.gc
    * then asks for the released images to be collected.
    */
   public final void unloadScreen(byte id) {
      activeScreen = -1;
      GameLogic.keyCode = 8888;
      switch(id) {
      case 0:
         logoImage = this.getFallbackImage();
         logoSpImage = this.getFallbackImage();
         break;
      case 1:
         arrowsImage = this.getFallbackImage();
         titleImage = this.getFallbackImage();
         menuCornerImage = this.getFallbackImage();
         break;
      case 6:
         MyMIDlet.midlet.stopMusic();
      }

      System.gc();
   }

   /**
    * Like setScreen, but screen 6 resumes through logic.continueGame instead of starting a new
    * game.
    */
   public final void enterGameScreen(byte id) {
      screen = id;
      GameLogic.keyCode = 8888;
      switch(id) {
      case 6:
         logic.continueGame();
      }

      activeScreen = id;
   }

   /**
    * Starting from 0, this returns true on the seventh call, when the step reaches 14.
    */
   public final boolean advanceTransition() {
      boolean finished = false;
      this.transitionStep += 2;
      if(this.transitionStep >= 14) {
         finished = true;
      }

      return finished;
   }

   /**
    * Covers the screen with a grid of black squares, one per 24 px cell, each centred at the
    * cell's (12, 12) with side 2*step. Example: step 4 fills cell pixels 8..15 in both directions.
    * At step 12 every cell is fully covered.
    */
   public final void paintTransition(Graphics g) {
      g.setClip(0, 0, 176, 204);
      g.setColor(0);
      int offset = 12 - this.transitionStep;

      for(int x = 0; x < 176; x += 24) {
         for(int y = 0; y < 204; y += 24) {
            g.fillRect(x + offset, y + offset, this.transitionStep << 1, this.transitionStep << 1);
         }
      }

   }

   /**
    * Busy-waits with Thread.yield and runs one tick each time 50 ms have passed: update the active
    * screen, then repaint and serviceRepaints so the frame is painted before the next tick.
    * running is checked at the end of each pass, so stopThread takes effect after the current
    * tick.
    */
   public final void run() {
      long lastTick = 0L;
      long interval = 50L;

      while(true) {
         Thread.yield();
         if(System.currentTimeMillis() - lastTick >= interval) {
            lastTick = System.currentTimeMillis();
            switch(activeScreen) {
            case 0:
               ++this.logoTicks;
               if(this.logoTicks < 50) {
                  this.logoFrame = 0;
                  // While either logo shows, skipLogo lets any key jump straight to the menu.
                  this.skipLogo();
               } else if(this.logoTicks < 80) {
                  this.logoFrame = 1;
                  this.skipLogo();
               } else {
                  this.unloadScreen((byte)0);
                  this.setScreen((byte)1);
               }
               break;
            case 1:
               this.arrowOffset = (this.arrowOffset + 1) % 4;
               this.updateMenu();
               break;
            case 2:
               this.updateOptions();
               break;
            case 4:
            case 5:
               this.updateTextScreen();
               break;
            case 6:
               logic.update();
            }

            if(this.running) {
               this.repaint();
               this.serviceRepaints();
            }
         }

         if(!this.running) {
            return;
         }
      }
   }

   /**
    * Sets running before the thread starts, so the loop's first check does not end it.
    */
   public final void startThread() {
      this.running = true;
      new Thread(this).start();
   }

   public final void stopThread() {
      this.running = false;
   }

   public final void keyPressed(int keyCode) {
      // Input is dropped while a load is in progress, so no key queues up behind the loading
      // screen.
      if(GameLogic.loading) {
         return;
      }

      // Digits, '*', '#', the two negative codes and 8888 are stored raw, and every other key
      // becomes its game action. Game actions are small values and digit codes are 48..57, so the
      // two never clash in keyCode.
      switch(keyCode) {
      case -22:
      case -21:
      case 35:
      case 42:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 8888:
         GameLogic.keyCode = keyCode;
         break;
      default:
         GameLogic.keyCode = this.getGameAction(keyCode);
      }

      // keyHeld stays true until release. Handlers that clear keyCode only when keyHeld is
      // false repeat while a key is held.
      GameLogic.keyHeld = true;
   }

   /**
    * Only keyHeld is cleared. A keyCode that was not consumed stays until a handler reads it.
    */
   public final void keyReleased(int keyCode) {
      GameLogic.keyHeld = false;
   }

   public final void paint(Graphics g) {
      // While GameLogic.loading is set, only the centred loading image is drawn. activateMenuItem
      // forces this frame before resuming a game.
      if(GameLogic.loading) {
         g.setColor(0);
         g.fillRect(0, 0, 176, 204);
         g.drawImage(loadingImage, 88, 102, 3);
      } else {
         switch(activeScreen) {
         case 0:
            this.paintLogo(g);
            break;
         case 1:
            this.paintMenu(g);
            break;
         case 2:
            this.paintOptions(g);
            break;
         case 4:
         case 5:
            this.paintTextScreen(g);
            break;
         case 6:
            logic.paintScene(g);
         }

      }
   }

   /**
    * Unlike setScreen, this leaves screen unchanged and only sets activeScreen to the game screen
    * after logic.openLoadScreen.
    */
   public final void enterLoadScreen() {
      logic.openLoadScreen();
      activeScreen = 6;
   }

   /**
    * Runs when the canvas is hidden during play. It stops the music and, unless the state is 11 or
    * 2, moves the state history back by one (the oldest entry is dropped) and sets gameState to
    * 17.
    */
   public final void hideNotify() {
      if(activeScreen == 6) {
         MyMIDlet.midlet.stopMusic();
         if(GameLogic.gameState != 11 & GameLogic.gameState != 2) {
            GameLogic.earliestState = GameLogic.earlierState;
            GameLogic.earlierState = GameLogic.previousState;
            GameLogic.previousState = GameLogic.gameState;
            GameLogic.gameState = 17;
         }
      }

   }

   /**
    * Draws the logo for the current frame centred on a white screen. Soft-key type 4 draws no
    * icons.
    */
   public final void paintLogo(Graphics g) {
      switch(this.logoFrame) {
      case 0:
         g.setColor(16777215);
         g.fillRect(0, 0, 176, 204);
         g.drawImage(logoImage, 88, 102, 3);
         break;
      case 1:
         g.setColor(16777215);
         g.fillRect(0, 0, 176, 204);
         g.drawImage(logoSpImage, 88, 102, 3);
      }

      this.drawSoftKeys(g, 4, 4);
   }

   /**
    * Consumes the key each tick. Any key other than 8888 unloads the splash and opens the menu.
    */
   private void skipLogo() {
      int key = GameLogic.keyCode;
      GameLogic.keyCode = 8888;
      GameLogic.keyHeld = false;
      if(key != 8888) {
         this.unloadScreen((byte)0);
         this.setScreen((byte)1);
      }

   }

   /**
    * The key is consumed every tick, so holding a key does not repeat. -22, FIRE or '5' activates
    * the item. LEFT and RIGHT step through the items with wraparound: with 7 items, LEFT from 0
    * gives (0+6)%7 = 6.
    */
   private void updateMenu() {
      int key = GameLogic.keyCode;
      GameLogic.keyCode = 8888;
      GameLogic.keyHeld = false;
      switch(key) {
      case -22:
      case 8:
      case 53:
         if(GameLogic.canContinue) {
            this.activateMenuItem(MENU_ITEMS_WITH_SAVE[menuIndex]);
         } else {
            this.activateMenuItem(MENU_ITEMS[menuIndex]);
         }
         break;
      case 2:
         if(GameLogic.canContinue) {
            menuIndex = (byte)((menuIndex + MENU_ITEMS_WITH_SAVE.length - 1) % MENU_ITEMS_WITH_SAVE.length);
         } else {
            menuIndex = (byte)((menuIndex + MENU_ITEMS.length - 1) % MENU_ITEMS.length);
         }
         break;
      case 5:
         if(GameLogic.canContinue) {
            menuIndex = (byte)((menuIndex + 1) % MENU_ITEMS_WITH_SAVE.length);
         } else {
            menuIndex = (byte)((menuIndex + 1) % MENU_ITEMS.length);
         }
      }

   }

   /**
    * Runs the action for an item code from the menu tables. Each choice that leaves the menu
    * unloads it first, except exit.
    */
   private void activateMenuItem(byte item) {
      switch(item) {
      case 0:
         this.unloadScreen((byte)1);
         this.setScreen((byte)6);
         break;
      case 1:
         this.unloadScreen((byte)1);
         // The loading flag and the forced repaint make the loading image show while continueGame
         // runs on this thread. The flag is cleared afterwards so input and normal painting
         // resume.
         GameLogic.loading = true;
         this.repaint();
         this.serviceRepaints();
         this.enterGameScreen((byte)6);
         GameLogic.loading = false;
         break;
      case 2:
         this.unloadScreen((byte)1);
         this.setScreen((byte)2);
         break;
      case 3:
         this.unloadScreen((byte)1);
         this.setScreen((byte)4);
         break;
      case 4:
         this.unloadScreen((byte)1);
         this.setScreen((byte)5);
         break;
      case 5:
         MyMIDlet.exitApp();
         break;
      case 6:
         this.unloadScreen((byte)1);
         this.enterLoadScreen();
      }

   }

   /**
    * Shows only the selected item, centred under the corner image, with an arrow on each side. The
    * arrows move outward as arrowOffset grows: with menuX 63 the left one sits at 38 - offset and
    * the right one at 130 + offset.
    */
   public final void paintMenu(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 204);
      g.drawImage(titleImage, 0, 0, 20);
      g.setClip(0, 0, 176, 204);
      byte item;
      if(GameLogic.canContinue) {
         item = MENU_ITEMS_WITH_SAVE[menuIndex];
      } else {
         item = MENU_ITEMS[menuIndex];
      }

      g.setClip(0, 0, 176, 204);
      g.drawImage(menuCornerImage, 88, this.menuY - 9, 17);
      this.drawMenuItem(g, item, this.menuX, this.menuY);
      g.setClip(this.menuX - 9 - 12 - this.arrowOffset - 4, this.menuY + 3, 9, 9);
      // arrowsImage holds two 9 px arrows side by side. The left arrow uses image x 0..8, and the
      // right one is drawn 9 px left of its clip so that image x 9..17 shows.
      g.drawImage(arrowsImage, this.menuX - 9 - 12 - this.arrowOffset - 4, this.menuY + 3, 20);
      g.setClip(this.menuX + 50 + 13 + this.arrowOffset + 4, this.menuY + 3, 9, 9);
      g.drawImage(arrowsImage, this.menuX + 50 + 13 - 9 + this.arrowOffset + 4, this.menuY + 3, 20);
      this.drawSoftKeys(g, 0, 4);
   }

   private void drawMenuItem(Graphics g, int item, int x, int y) {
      g.setClip(0, 0, 176, 204);
      g.setFont(this.smallFont);
      g.setColor(16777215);
      // Centred at x 88 with anchor 17 (TOP|HCENTER), whatever x is passed in.
      g.drawString(menuTexts[item], 88, y, 17);
   }

   /**
    * Consumes the key. Select on option 0 flips MyMIDlet.soundEnabled and stores it with
    * saveOptions, and -21 returns to the menu.
    */
   private void updateOptions() {
      int key = GameLogic.keyCode;
      GameLogic.keyCode = 8888;
      GameLogic.keyHeld = false;
      switch(key) {
      case -22:
      case 8:
      case 53:
         if(this.optionIndex == 0) {
            MyMIDlet.soundEnabled = !MyMIDlet.soundEnabled;
            MyMIDlet.saveOptions();
         }
         break;
      case -21:
         this.unloadScreen((byte)2);
         this.setScreen((byte)1);
      }

   }

   public final void paintOptions(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 204);
      g.setColor(16777215);
      g.setFont(this.smallFont);
      String soundText;
      if(MyMIDlet.soundEnabled) {
         soundText = soundOnText;
      } else {
         soundText = soundOffText;
      }

      g.drawString(soundText, 88, 102 - this.lineHeight, 17);
      // The cursor is placed left of a centred seven-character line measured with a wide glyph,
      // then moved 4 px further left. Example: glyph width 12 gives (176-84)>>1 = 46, minus 4 =
      // 42.
      int cursorX = 176 - this.smallFont.charWidth('你') * 7 >> 1;
      int cursorY = 102 - this.lineHeight + this.lineHeight * this.optionIndex + (this.lineHeight - 4 >> 1);
      cursorX -= 4;
      g.setColor(16777215);
      g.drawLine(cursorX + 0, cursorY - 4, cursorX + 0, cursorY + 4);
      g.drawLine(cursorX + 1, cursorY - 3, cursorX + 1, cursorY + 3);
      g.drawLine(cursorX + 2, cursorY - 2, cursorX + 2, cursorY + 2);
      g.drawLine(cursorX + 3, cursorY - 1, cursorX + 3, cursorY + 1);
      this.drawSoftKeys(g, 3, 1);
   }

   /**
    * Draws both soft-key icons; which icon a type gives is decided in drawSoftKey.
    */
   public final void drawSoftKeys(Graphics g, int left, int right) {
      this.drawSoftKey(g, left);
      this.drawSoftKey(g, right);
   }

   // 1 and 2 draw the confirm icon, 0 and 3 the back icon, anything else nothing
   private void drawSoftKey(Graphics g, int type) {
      if(type != 1 && type != 2) {
         if(type == 0 || type == 3) {
            g.setClip(0, 0, 176, 204);
            // Anchor 40 (BOTTOM|RIGHT) puts the back icon in the bottom-right corner. Anchor 36
            // below (BOTTOM|LEFT) puts the confirm icon in the bottom-left.
            g.drawImage(backImage, 173, 201, 40);
         }

         return;
      }

      g.setClip(0, 0, 176, 204);
      g.drawImage(okImage, 2, 201, 36);
   }
}
