import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {
    public static int keyCode = 8888;
    public static boolean inputLocked = false;
    public static boolean loaded = false;
    public static boolean debugMode = false;
    public static byte currentKind;
    public static byte dialogStyle;
    public static byte subPhase;
    public static byte auxState;
    public int mapWidth;
    public int mapHeight;
    public int pixelWidth;
    public int pixelHeight;
    public byte[][] mapTiles;
    public byte[][] mapData;
    public boolean[][] blockedTiles;
    public int cameraX;
    public int cameraY;
    public int cursor;
    public byte[] partyFlags;
    public int[] partyFlags2;
    public int[] partyNextExp;
    public int[] partyHp;
    public int[] partyMaxHp;
    public int[] partyMp;
    public int[] partyMaxMp;
    public int gold;
    public byte mapState;
    public int playerPixelX;
    public int playerPixelY;
    public int playerGridX;
    public int playerGridY;
    public int animFrame3;
    public boolean dropped;
    public static final String[] characterNames = {"艾克斯", "艾米"};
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
    public static final byte[] counterIndices = {0, 1, 2, 3, 4, 5, 6};
    public int[] enemyX2;
    public int[] enemyY2;
    public int[] enemyTypes;
    public byte[] enemyModes;
    public int[] enemyMaxX;
    public int[] enemyWait;
    /**
     * Frame tables for unit type 6 on archerImage; festivalDays serves as source X.
     */
    public static final int[] festivalDays = {1, 20, 42, 6, 22, 37, 0, 19, 40, 5, 22, 38};
    public static final int[] iconOffsetY = {0, 0, 0, 32, 31, 31, 63, 62, 62, 94, 93, 94};
    public static final int[] iconWidth = {17, 20, 17, 15, 15, 16, 19, 21, 19, 17, 15, 16};
    public static final int[] iconHeight = {30, 30, 30, 29, 30, 30, 29, 30, 30, 29, 30, 29};
    /**
     * Frame tables for unit type 7 on effectImage, indexed like the player tables.
     */
    public static final int[] effectOffsetX = {1, 19, 40, 7, 21, 35, 1, 19, 39, 7, 22, 35};
    public static final int[] effectOffsetY = {2, 1, 2, 31, 30, 30, 60, 59, 60, 89, 88, 89};
    public static final int[] effectWidth = {16, 19, 16, 14, 14, 14, 17, 19, 17, 13, 12, 14};
    public static final int[] effectHeight = {26, 27, 26, 26, 27, 27, 26, 27, 26, 26, 27, 26};
    /**
     * Frame tables for unit type 0 on imgPanel.
     */
    public static final int[] barOffsetX = {0, 22, 48, 6, 26, 44, 1, 23, 47, 7, 26, 44};
    public static final int[] barOffsetY = {1, 0, 1, 30, 29, 30, 59, 58, 59, 88, 87, 88};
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
    /**
     * Set by applyStatBonus to the HP actually restored, with fadeTime holding the MP.
     */
    private int damage;
    private int fadeTime;
    public static Image playerImage;
    public static Image archerImage;
    public static Image effectImage;
    public static Image imgPanel;
    public static Image imgFrame;
    /**
     * Slots are indexed by tileTypeTable values and reach 37, so the array needs at least 38
     * entries.
     */
    public static Image[] imgCache;
    public static Image backgroundImage;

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
            g.drawImage(effectImage, x - srcX, y - srcY, 20);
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
                int tile = this.mapData[row][col] + 127;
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
        int imageIndex = tileTypeTable[tile];
        // The clip is the tile's footprint in 16 px cells, and the sheet is shifted left and up by
        // whole cells so that only the wanted part shows; variant 2 and flag 1 draw the sheet at
        // (x - 32, y - 16).
        g.setClip(x, y, tileLayerTable[tile] << 4, tileSizeTable[tile] << 4);
        int drawX = x - (tileVariantTable[tile] << 4);
        int drawY = y - (tileFlagTable[tile] << 4);
        g.drawImage(imgCache[imageIndex], drawX, drawY, 20);
    }

    public final void nextAnimFrame() {
        // Cycles 0..5; drawPlayer halves it to get the walk step.
        this.animFrame3 = (this.animFrame3 + 1) % 6;
    }

    public final void scrollToPlayer() {
        int screenX = this.playerPixelX - this.cameraX;
        int screenY = this.playerPixelY - this.cameraY;
        // The player moves freely while its screen position stays within 48..112 horizontally and
        // 48..140 vertically; the camera only moves once it leaves that box.
        if (screenX < 48) {
            this.cameraX = this.playerPixelX - 48;
            if (this.cameraX < 0) {
                this.cameraX = 0;
            }
        } else if (screenX > 112) {
            // Scrolling right puts the player's right edge (x + 16) 48 px inside the right border
            // of the 176 px wide view: playerPixelX 200 gives cameraX 88, so the player lands at
            // screen x 112.
            this.cameraX = ((this.playerPixelX + 48) + 16) - 176;
            // The right and bottom clamps apply only in the scroll-right and scroll-down branches,
            // and the left and top clamps only in the opposite ones.
            if (this.cameraX + 176 > this.pixelWidth) {
                this.cameraX = this.pixelWidth - 176;
            }
        }
        if (screenY < 48) {
            this.cameraY = this.playerPixelY - 48;
            if (this.cameraY < 0) {
                this.cameraY = 0;
                return;
            }
        } else if (screenY > 140) {
            // Scrolling down puts the player's bottom edge (y + 16) 48 px above the bottom of the
            // 204 px tall view: playerPixelY 300 gives cameraY 160, so the player's top is at
            // screen y 140.
            this.cameraY = ((this.playerPixelY + 48) + 16) - 204;
            if (this.cameraY + 204 > this.pixelHeight) {
                this.cameraY = this.pixelHeight - 204;
            }
        }
    }

    public final void updateBlockedTiles() {
        for (int layer = 0; layer < 2; layer++) {
            for (int col = 0; col < this.mapWidth; col++) {
                for (int row = 0; row < this.mapHeight; row++) {
                    // Both layers are scanned; layer 0 reads mapTiles and layer 1 reads mapData,
                    // with the same +127 shift and -1 meaning empty.
                    int tile = layer == 0 ? this.mapTiles[row][col] + 127 : this.mapData[row][col] + 127;
                    if (tile != -1 && isPassable(tile)) {
                        // A tile's footprint is tileLayerTable cells wide and tileSizeTable cells
                        // tall, starting at its own cell; a footprint running past the map edge
                        // throws ArrayIndexOutOfBoundsException.
                        for (int dx = 0; dx < tileLayerTable[tile]; dx++) {
                            for (int dy = 0; dy < tileSizeTable[tile]; dy++) {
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
        // partyFlags holds the level, 25 being the cap, and it is shown minus 2, so the cap reads
        // as level 23.
        if (this.partyFlags[member] == 25) {
            str = "$已到达等级上限";
        } else {
            // The remaining experience is partyNextExp minus the current experience in
            // partyFlags2.
            str = new StringBuffer().append("$升级需要经验值 ").append(this.partyNextExp[member] - this.partyFlags2[member]).toString();
        }
        // '$' separates the fields in the returned text.
        return new StringBuffer().append(characterNames[member]).append("$等级 ").append(this.partyFlags[member] - 2).append("$经验值 ").append(this.partyFlags2[member]).append(str).append("$金钱 ").append(this.gold).append("$生命 ").append(this.partyHp[member]).append("/").append(this.partyMaxHp[member]).append("$魔法 ").append(this.partyMp[member]).append("/").append(this.partyMaxMp[member]).toString();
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
            switch (this.mapState) {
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
            if (this.playerGridX == 0 & this.playerGridY == 0) {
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
            // The sprite is centred in a 22 px cell and its bottom sits 14 px below playerPixelY;
            // with width 20 it is drawn 1 px right of playerPixelX.
            int x = (this.playerPixelX + ((22 - width) / 2)) - this.cameraX;
            int y = ((this.playerPixelY + 14) - height) - this.cameraY;
            // Under facing 0, frames 6 and 8 are nudged one pixel left and right.
            if (this.mapState == 0) {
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
                    this.damage = this.partyHp[member];
                    this.partyHp[member] = this.partyHp[member] + 100;
                    this.partyHp[member] = this.partyHp[member] > this.partyMaxHp[member] ? this.partyMaxHp[member] : this.partyHp[member];
                    this.damage = this.partyHp[member] - this.damage;
                    return;
                case 1:
                    this.damage = this.partyHp[member];
                    this.partyHp[member] = this.partyHp[member] + 500;
                    this.partyHp[member] = this.partyHp[member] > this.partyMaxHp[member] ? this.partyMaxHp[member] : this.partyHp[member];
                    this.damage = this.partyHp[member] - this.damage;
                    return;
                case 2:
                    this.fadeTime = this.partyMp[member];
                    this.partyMp[member] = this.partyMp[member] + 50;
                    this.partyMp[member] = this.partyMp[member] > this.partyMaxMp[member] ? this.partyMaxMp[member] : this.partyMp[member];
                    this.fadeTime = this.partyMp[member] - this.fadeTime;
                    return;
                case 3:
                    this.fadeTime = this.partyMp[member];
                    this.partyMp[member] = this.partyMp[member] + 300;
                    this.partyMp[member] = this.partyMp[member] > this.partyMaxMp[member] ? this.partyMaxMp[member] : this.partyMp[member];
                    this.fadeTime = this.partyMp[member] - this.fadeTime;
                    return;
                case 4:
                    this.damage = this.partyHp[member];
                    this.partyHp[member] = this.partyHp[member] + 200;
                    this.partyHp[member] = this.partyHp[member] > this.partyMaxHp[member] ? this.partyMaxHp[member] : this.partyHp[member];
                    this.damage = this.partyHp[member] - this.damage;
                    this.fadeTime = this.partyMp[member];
                    this.partyMp[member] = this.partyMp[member] + 200;
                    this.partyMp[member] = this.partyMp[member] > this.partyMaxMp[member] ? this.partyMaxMp[member] : this.partyMp[member];
                    this.fadeTime = this.partyMp[member] - this.fadeTime;
                    return;
                case 5:
                    this.damage = this.partyHp[member];
                    this.partyHp[member] = this.partyHp[member] + 500;
                    this.partyHp[member] = this.partyHp[member] > this.partyMaxHp[member] ? this.partyMaxHp[member] : this.partyHp[member];
                    this.damage = this.partyHp[member] - this.damage;
                    this.fadeTime = this.partyMp[member];
                    this.partyMp[member] = this.partyMp[member] + 500;
                    this.partyMp[member] = this.partyMp[member] > this.partyMaxMp[member] ? this.partyMaxMp[member] : this.partyMp[member];
                    this.fadeTime = this.partyMp[member] - this.fadeTime;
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
