import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *****************************************************************************************
 * 游戏逻辑类，处理地图数据与角色绘制
 *****************************************************************************************
 */
public final class GameLogic {
    public static GameScreen canvas;               // 引用游戏画布
    public static boolean loaded = false;
    public static boolean debugMode = false;
    public static byte currentKind;
    // 游戏地图数据
    public byte[][] mapTiles;                      // 地图块数据，-128表示已移除
    public byte[][] mapMeta;                       // 地图图块描述，-128表示已移除
    /**
     * Indexed [y][x] like the map layers. true marks a cell covered by a registered tile's
     * footprint.
     */
    public boolean[][] blockedTiles;               // 格子占用标记
    public int cursor;
    // 等级表，索引表示类别
    public byte[] unitLevels;
    public boolean dropped;
    public static final int[] markerOffsetX = {27, 43};
    public static final int[] markerOffsetY = {32, 32};
    // 登记的图块清单
    private int entryCount;                        // 已登记的数量
    private byte[] entryKinds;                     // 图块种类清单
    private int[] entryRows;                       // 横坐标清单
    private int[] entryCols;                       // 纵坐标清单
    private int[] entryValues;
    private int frameDelay;	// 帧计数
    private int actionPhase;	// 主循环处理状态
    private int[] enemyAiType;	// 角色外观类型
    private int[] actorStates;	// 角色显示状态
    private int[] enemyAlive2;
    private int[] extraPetrifyTimers;
    // 伤害
    private int[] damageValues2;
    /**
     * Both step tables are ascending, so the count from countLevels equals the number of steps
     * reached.
     */
    public static final int[] hpSteps = {2, 5, 5, 5};
    public static final int[] costSteps = {2, 3, 5, 5, 5, 7, 10};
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

            // The freed footprint starts at (gx, gy) and is tileLayerTable[code] cells wide and
            // tileSizeTable[code] cells tall. It is freed even when neither layer matched the
            // code. It must lie inside blockedTiles or this loop throws.
            for (int x = 0; x < tileLayerTable[code]; x++) {
                for (int y = 0; y < tileSizeTable[code]; y++) {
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
}
