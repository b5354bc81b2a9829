import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameLogic {

    public static GameScreen canvas;

    /**
     * 8888 means no key is pending.
     */
    public static int keyCode = 8888;

    public static boolean inputLocked = false;

    public static boolean loaded = false;

    public static boolean debugMode = false;

    public static byte reviveStage;

    public static byte dialogStyle;

    public static byte backState;

    public static byte menuIndex2;

    public int mapWidth;

    public int mapHeight;

    public int pixelWidth;

    public int pixelHeight;

    public byte[][] mapTiles;

    public int cameraX;

    public int cameraY;

    public boolean active;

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

    /**
     * One name per saved unit, indexed like unitLevels.
     */
    public static final String[] characterNames = {
        "艾克斯", "艾米"
    };

    public int dayTime;

    public int[] actionCounters;

    public int selectedIndex;

    public int menuCursor;

    public int itemCount;

    public int shopScroll;

    /**
     * Parallel to the 7 shop entries, so index i is the price of potionNames[i].
     */
    public static final int[] itemPrices = { 30, 70, 40, 90, 50, 100, 60 };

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

    public static final int[] iconOffsetY = {
        0, 0, 0, 32, 31, 31, 63, 62, 62, 94, 93, 94
    };

    public static final int[] effectHeight = {
        26, 27, 26, 26, 27, 27, 26, 27, 26, 26, 27, 26
    };

    private int entryCount;

    private byte[] entryKinds;

    private int[] entryRows;

    private int[] entryCols;

    private int[] entryValues;

    public int menuIndex;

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

    public short boxHeight;

    public int cameraX2;

    public int cameraY2;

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
        drawActors(g);
        drawTileRangeFiltered(g, startX, right, startY, bottom, false);
        canvas.drawButtonHints(g, 2, 4);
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
            if (i == menuIndex) {
                g.setColor(16737792);
                g.fillRect(boxX + 1, boxY + padY + i * itemH, boxW - 2, itemH);
            }
            g.setColor(16763904);
            g.drawString(GameScreen.tabTitles[i], boxX + (boxW >> 1),
                    boxY + padY + i * itemH + 3, 16 | 1);
        }
        canvas.drawBorderFrame(g, boxX, boxY, boxW, boxH);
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
                g.drawString(GameScreen.potionNames[idx] + "(" + actionCounters[idx] + ")", 88, y, 1 | 16);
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
                String desc = GameScreen.potionDescriptions[findActiveIndex(selectedIndex)];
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
        canvas.drawButtonHints(g, 0, 1);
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
            g.drawString(GameScreen.potionNames[idx], 88, y, 1 | 16);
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
            String desc = GameScreen.potionDescriptions[itemCount] + "，价格" + itemPrices[itemCount];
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
        canvas.drawButtonHints(g, 0, 1);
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
            canvas.showText(msg, (byte) 0);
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
            GameScreen.titleMenuIndex = 0;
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

        canvas.drawButtonHints(g, 4, 4);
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
            GameScreen.titleMenuIndex = 0;
            releaseImages();
            canvas.unloadScreen((byte) 6);
            canvas.setScreen((byte) 1);
        }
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

        try {
            // recreate the store so it only ever holds one record
            RecordStore rs = RecordStore.openRecordStore("xzharchive",
                    true);

            // deleteRecordStore fails on a store that does not exist or is still open, so the
            // store is first opened with create=true and then closed.
            rs.closeRecordStore();
            RecordStore.deleteRecordStore("xzharchive");
            rs = RecordStore.openRecordStore("xzharchive",
                    true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);

            out.writeByte(reviveStage);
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

            rs.addRecord(data, 0, data.length);
            bos.close();
            out.close();
            rs.closeRecordStore();
            ok = true;
        } catch (Exception e) {
            ok = false;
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
                reviveStage = in.readByte();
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
}
