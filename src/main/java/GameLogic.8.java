import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic {

    public static GameScreen canvas;
    public static boolean loaded = false;

    public int cursor;
    public int[] hp;

    public boolean active;

    /**
     * The three bar tables are read by the same index, 12 entries each.
     */
    public static final int[] barOffsetY = {
        1, 0, 1, 30, 29, 30, 59, 58, 59, 88, 87, 88
    };
    public static final int[] barWidth = {
        21, 24, 21, 18, 17, 19, 22, 24, 22, 17, 17, 18
    };
    public static final int[] barHeight = {
        27, 28, 27, 27, 28, 27, 27, 28, 27, 27, 28, 27
    };

    // Per slot type: the values copied into enemyHp, slotBonus and slotRange by initSlots
    public static final int[][] levelParams = {
        {50, 0, 10},
        {100, 20, 40},
        {280, 0, 100},
        {1000, 7000, 300},
        {1500, 8000, 400}
    };

    private int frameDelay;
    private int actionPhase;
    private int playerSlots;
    public int[] actorCooldowns;
    public int[] enemyCounts;
    public int[] menuHeights;
    public int[] damageValues;
    private int actionMode;

    // Per extra-slot arrays, filled by initSlots
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyHp;
    private int[] slotBonus;

    private int[] enemyAiType;
    private int[] slotRange;
    private int[] actorStates;
    private int[] enemyAlive2;
    private int[] extraCounters;
    private int[] extraPetrifyTimers;

    // Returns the next slot after the given one (wrapping) whose state is 0, or -1 if none
    private int findEmptySlot(int curHp) {
        int result = -1;
        // Starts one past the given slot, so the given slot is checked last. Indexes below
        // playerSlots are grid slots read from actorCooldowns; the rest are extra slots read from
        // actorStates at index minus playerSlots. For example, with 2 grid slots, 1 extra slot and
        // a start of 2, it checks 0, 1, then 2. A total of zero slots divides by zero here.
        curHp = (curHp + 1) % (playerSlots + actionMode);
        for (int i = 0; i < playerSlots + actionMode; i++) {
            if (curHp < playerSlots) {
                if (actorCooldowns[curHp] == 0) {
                    result = curHp;
                    return result;
                }
                curHp = (curHp + 1) % (playerSlots + actionMode);
            } else {
                if (actorStates[curHp - playerSlots] == 0) {
                    result = curHp;
                    return result;
                }
                curHp = (curHp + 1) % (playerSlots + actionMode);
            }
        }
        return result;
    }
    // Like findEmptySlot, but the slot's timer must also have run out
    private int findReadySlot(int hpIdx) {
        int result = -1;
        // Same wrap order as findEmptySlot. A slot is ready only when its state is 0 and its
        // menuHeights or extraPetrifyTimers countdown is no longer positive.
        hpIdx = (hpIdx + 1) % (playerSlots + actionMode);
        for (int i = 0; i < playerSlots + actionMode; i++) {
            if (hpIdx < playerSlots) {
                if (actorCooldowns[hpIdx] == 0 && menuHeights[hpIdx] <= 0) {
                    result = hpIdx;
                    return result;
                }
                hpIdx = (hpIdx + 1) % (playerSlots + actionMode);
            } else {
                if (actorStates[hpIdx - playerSlots] == 0 && extraPetrifyTimers[hpIdx - playerSlots] <= 0) {
                    result = hpIdx;
                    return result;
                }
                hpIdx = (hpIdx + 1) % (playerSlots + actionMode);
            }
        }
        return result;
    }
    private void updateTimers() {
        tickGridTimers();
        tickExtraTimers();
    }
    private void tickGridTimers() {
        for (int i = 0; i < playerSlots; i++) {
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
        for (int i = 0; i < playerSlots; i++) {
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

    public static Image bonusSprite;

    public static Image imgCursor;
    public static Image boltSprite;
    public static Image imgBlock;
    public static Image imgItem;
    public static Image fireSprite;
}
