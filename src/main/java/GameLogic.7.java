import javax.microedition.lcdui.Graphics;

public final class GameLogic {
    public static GameScreen canvas;
    public static boolean loaded = false;
    public static byte currentKind;
    public static byte backState;
    public static byte backState2;

    //// Party ////
    public static final String[] characterNames = {"艾克斯", "艾米"};

    public int mapHeight;
    public byte[][] completedCutscenes;
    public int cameraX;
    public int cameraY;
    public int cursor;
    /**
     * Number of entries used in the slot arrays. Index spriteCount itself is scratch space during
     * sorting.
     */
    private int spriteCount;
    /**
     * Per sprite: depth used for ordering (slotTimers), enemy index or -1 for the player
     * (slotValues), and draw id (slotIds, where 9 is the player).
     */
    private int[] slotTimers;
    private int[] slotValues;
    private int[] slotIds;
    private byte difficulty; // number of party members
    public byte[] equipmentIndex;
    public int[] experience2;
    public int[] hp;
    public int[] mp;
    public int[] levels;
    public int gold;
    public int playerY;

    public int menuCursor;

    //// Map Entities ////
    public int enemyCount;
    public byte[] enemyKinds;
    public int[] enemyX2;
    public int[] enemyY2;
    public int[] enemyTypes;
    public boolean[] enemyAlive;

    public static final int[] monthLengths = {30, 30, 30, 29, 30, 30, 29, 30, 30, 29, 30, 29};
    public static final int[] monthStartDays = {1, 19, 40, 7, 21, 35, 1, 19, 39, 7, 22, 35};
    public static final int[] cumulativeDays = {2, 1, 2, 31, 30, 30, 60, 59, 60, 89, 88, 89};
    public static final int[] weekOffsets = {16, 19, 16, 14, 14, 14, 17, 19, 17, 13, 12, 14};
    public static final int[] lunarDays = {26, 27, 26, 26, 27, 27, 26, 27, 26, 26, 27, 26};
    public static final int[] solarOffsets = {0, 22, 48, 6, 26, 44, 1, 23, 47, 7, 26, 44};
    /**
     * Indexed by enemyAiType. Column 2 is the damage that type deals to a party member.
     */
    public static final int[][] levelParams = {{50, 0, 10}, {100, 20, 40}, {280, 0, 100}, {1000, 7000, 300}, {1500, 8000, 400}};

    //// Battle State ////
    private int activeIndex;
    private boolean canEscape;
    private int actionIndex;
    //// attack type ////
    private int actionType;
    private int attackPower;
    private int defense;
    private int experience;
    private int animFrame;
    private boolean hasDialog;
    private int animFrame2;
    private int animTicks;
    private int frameDelay;
    private int actionPhase;
    private int actorIndex;
    private int animLength;
    private int attackSide;
    private int partyCount;
    private int[] partsX;
    private int[] partsY;
    public int[] actorCooldowns;
    public int[] enemyCounts;
    public int[] enemyValues;
    public int[] menuHeights;
    public int[] damageValues;
    private int actionMode;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyHp;
    private int[] enemyAiType;
    private int[] actorStates;
    private int[] enemyAlive2;
    private int[] enemyDamageAmounts;
    private int[] extraPetrifyTimers;
    private int[] damageValues2;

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
                            totalGold += canvas.random(40);
                            totalEXP += 20;
                            // one drop roll per defeated enemy
                            int roll = canvas.random(100);
                            if (roll < 20) {
                                hpCount = hpCount + 1;
                            } else if (roll < 40) {
                                mpCount = mpCount + 1;
                            }
                        } else if (enemyAiType[i] == 1) {
                            totalGold += 100;
                            totalGold += canvas.random(300);
                            totalEXP += 40;
                            int roll = canvas.random(100);
                            if (roll < 20) {
                                awakenCount = awakenCount + 1;
                            } else if (roll < 40) {
                                petCount = petCount + 1;
                            } else if (roll < 60) {
                                reviveCount = reviveCount + 1;
                            }
                        } else if (enemyAiType[i] == 2) {
                            totalGold += 100;
                            totalGold += canvas.random(600);
                            totalEXP += 90;
                            int roll = canvas.random(100);
                            if (roll < 30) {
                                awakenCount = awakenCount + 1;
                            } else if (roll < 60) {
                                petCount = petCount + 1;
                            } else if (roll < 90) {
                                chaosCount = chaosCount + 1;
                            }
                        } else if (enemyAiType[i] == 3) {
                            totalGold += 100;
                            totalGold += canvas.random(900);
                            totalEXP += 200;
                            bossDropCount = bossDropCount + 1;
                        } else if (enemyAiType[i] == 4) {
                            totalGold += 100;
                            totalGold += canvas.random(1900);
                            totalEXP += 260;
                            bossDropCount = bossDropCount + 1;
                        }
                    }
                    msg = msg + "$" + "获得金钱--" + totalGold;
                    gold += totalGold;
                    // Only the first non-zero count in this chain is reported. incrementCounter is
                    // called once for it, whatever the count.
                    if (hpCount > 0) {
                        msg = msg + "$" + "获得" + canvas.potionNames[0] + "--" + hpCount;
                        incrementCounter(0);
                    } else if (awakenCount > 0) {
                        msg = msg + "$" + "获得" + canvas.potionNames[1] + "--" + awakenCount;
                        incrementCounter(1);
                    } else if (mpCount > 0) {
                        msg = msg + "$" + "获得" + canvas.potionNames[2] + "--" + mpCount;
                        incrementCounter(2);
                    } else if (petCount > 0) {
                        msg = msg + "$" + "获得" + canvas.potionNames[3] + "--" + petCount;
                        incrementCounter(3);
                    } else if (chaosCount > 0) {
                        msg = msg + "$" + "获得" + canvas.potionNames[4] + "--" + chaosCount;
                        incrementCounter(4);
                    } else if (bossDropCount > 0) {
                        msg = msg + "$" + "获得" + canvas.potionNames[5] + "--" + bossDropCount;
                        incrementCounter(5);
                    } else if (reviveCount > 0) {
                        msg = msg + "$" + "获得" + canvas.potionNames[6] + "--" + reviveCount;
                        incrementCounter(6);
                    }
                    for (int unit = 0; unit < difficulty; ++unit) {
                        msg = msg + "$" + characterNames[unit] + "获得经验" + "--" + totalEXP;
                        // Each member gets an integer share: two members and 110 EXP (one type 2
                        // plus one type 0) give 55 each. The message line shows the undivided
                        // total. difficulty must not exceed characterNames.length.
                        experience2[unit] += (totalEXP / difficulty);
                    }
                    canvas.showMessage(msg, (byte) 0);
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
                        if (canvas.random(100) > 30
                                && extraPetrifyTimers[i] <= 0) {
                            enemyAlive2[i] = 3;
                        }
                    }
                } else if (actionType == 3) {
                    if (animFrame == 0) {
                        actorCooldowns[actorIndex] = 0;
                        animFrame++;
                        actionType = -1;
                        if (canvas.random(100) > 50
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
                damageValues2[i] = getRowOffset(actorIndex);
            } else if (actionType == 0) {
                damageValues2[i] = 60 + canvas.random(140);
            } else if (actionType == 1) {
                damageValues2[i] = 200 + canvas.random(200);
            } else if (actionType == 2) {
                damageValues2[i] = -1;
                enemyDamageAmounts[i] = getRowOffset(actorIndex);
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
                        if (canvas.random(100) > 30 && extraPetrifyTimers[i] <= 0) {
                            enemyAlive2[i] = 3;
                        }
                    }
                } else if (actionType == 4) {
                    if (animFrame == 0) {
                        actorCooldowns[actorIndex] = 0;
                        animFrame++;
                        actionType = -1;
                        if (canvas.random(100) > 50 && enemyAlive2[i] <= 0) {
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
                damageValues2[i] = getRowOffset(actorIndex);
                actorStates[i] = 2;
            } else if (actionType == 0) {
                damageValues2[i] = 60 + canvas.random(140);
                actorStates[i] = 2;
            } else if (actionType == 1) {
                damageValues2[i] = 80 + canvas.random(180);
                actorStates[i] = 2;
            } else if (actionType == 2) {
                damageValues2[i] = 200 + canvas.random(200);
                actorStates[i] = 2;
            } else if (actionType == 3) {
                damageValues2[i] = -1;
                enemyDamageAmounts[i] = getRowOffset(actorIndex);
                actorStates[i] = 2;
            } else if (actionType == 4) {
                damageValues2[i] = -1;
                actorStates[i] = 2;
            } else if (actionType == 5) {
                // Only enemies alive at roll time get damage and a state 2 flag. Those are the
                // same ones the attackPower 5/6 branch later hits.
                for (int j = 0; j < actionMode; j++) {
                    if (enemyHp[j] > 0) {
                        damageValues2[j] = 300 + canvas.random(80);
                        actorStates[j] = 2;
                    }
                }
            } else if (actionType == 6) {
                for (int j = 0; j < actionMode; j++) {
                    if (enemyHp[j] > 0) {
                        damageValues2[j] = 450 + canvas.random(20);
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
            applyDamage(attackSide, damage);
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
}
