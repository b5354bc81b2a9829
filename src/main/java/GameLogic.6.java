import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic {
    public static GameScreen controller;
    public static boolean loaded = false;
    public static boolean debugMode = false;
    public boolean active;
    public int cursor;
    private int frameCounter;
    public byte[] unitLevels;
    // 主角们的当前HP / MP
    public int[] hp;
    public int[] mp;
    public int tempValue_power;
    public int tempValue_agility;
    public int tempValue_skillDamage;
    // 角色名字
    public static final String[] characterNames = {"艾克斯", "艾米"};
    public int animFrame1;
    public int animFrame2;
    public int animFrame3;
    public static final int[] monthLengths = {30, 30, 30, 29, 30, 30, 29, 30, 30, 29, 30, 29};
    public static final int[] monthStartDays = {1, 19, 40, 7, 21, 35, 1, 19, 39, 7, 22, 35};
    public static final int[] cumulativeDays = {2, 1, 2, 31, 30, 30, 60, 59, 60, 89, 88, 89};
    public static final int[] weekOffsets = {16, 19, 16, 14, 14, 14, 17, 19, 17, 13, 12, 14};
    public static final int[] barOffsetY = {1, 0, 1, 30, 29, 30, 59, 58, 59, 88, 87, 88};
    // 状态栏显示的主角
    private int currentHero;
    // 主菜单选项：0=攻击 1=技能 2=道具 3=逃跑
    private int selectedOption;
    // 二级菜单选项；敌人回合时为敌人的行动（-1 普通攻击）
    private int selectedSubItem;
    private int targetType;
    // 特效的屏幕坐标
    private int offsetX;
    private int offsetY;
    // 特效动画帧
    private int effectFrame;
    private boolean effectVisible;
    private int effectType;
    private int effectTarget;
    private int tickCount;
    // 战斗状态
    private int battleState;
    // 当前行动者：小于 heroCount 为主角，否则为敌人
    private int currentActor;
    private int nextActor;
    // 被攻击的目标
    private int targetIndex;
    // 飘字显示的 HP / MP 增加值，-1 表示不显示
    private int hpGain;
    private int mpGain;
    private int heroCount;
    private int[] heroX;
    private int[] heroY;
    public int[] heroState;
    public int[] heroHit;
    public int[] heroDamage;
    public int[] heroDamageShown;
    private int enemyCount;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyHp;
    private int[] enemyType;
    private int[] enemyState;
    private int[] enemyTurnCount;
    private int[] enemyHit;
    private int[] enemyDamage;
    private int[] enemyDamageShown;
    public static Image heroOneEffectImage;
    public static Image heroTwoEffectImage;
    public static Image smallEffectImage;
    public static Image columnBodyImage;
    public static Image columnTopImage;
    public static Image largeEffectImage;
    public static Image wideEffectImage;

    /**
     * Draws the current action's effect over the units. Only currentActor 0 and 1 are handled
     * here; for any other actor nothing is drawn.
     */
    private void drawActionEffects(Graphics graphics) {
        if (currentActor == 0) {
            drawUnits(graphics);
            if (effectType == 0 & effectVisible) {
                graphics.setClip(offsetX, offsetY, 22, 53);
                graphics.drawImage(heroOneEffectImage, offsetX, offsetY, 20);
                return;
            }
            // Effects are horizontal strips: the clip is one frame wide, and drawing at offsetX or
            // offsetX - 15 shows the first or second 15-pixel frame. Even effectFrame values show
            // the first frame and odd values the second.
            if (selectedSubItem == 0 & effectVisible) {
                if (effectFrame % 2 == 0) {
                    graphics.setClip(offsetX, offsetY, 15, 10);
                    graphics.drawImage(smallEffectImage, offsetX, offsetY, 20);
                    return;
                }
                graphics.setClip(offsetX, offsetY, 15, 10);
                graphics.drawImage(smallEffectImage, offsetX - 15, offsetY, 20);
                return;
            }
            // Same two-frame strip, 25 pixels per frame. Anchor 20 is TOP|LEFT.
            if (selectedSubItem == 1 & effectVisible) {
                if (effectFrame % 2 == 0) {
                    graphics.setClip(offsetX, offsetY, 25, 17);
                    graphics.drawImage(largeEffectImage, offsetX, offsetY, 20);
                    return;
                }
                graphics.setClip(offsetX, offsetY, 25, 17);
                graphics.drawImage(largeEffectImage, offsetX - 25, offsetY, 20);
                return;
            }
        } else if (currentActor == 1) {
            if (effectType == 0 & effectVisible) {
                drawUnits(graphics);
                graphics.setClip(offsetX, offsetY, 13, 30);
                graphics.drawImage(heroTwoEffectImage, offsetX, offsetY, 20);
                return;
            }
            if (selectedSubItem == -1) {
                drawUnits(graphics);
                return;
            }
            // Same 15x10 two-frame strip as hero 0's first skill.
            if (selectedSubItem == 0) {
                drawUnits(graphics);
                if (effectVisible) {
                    if (effectFrame % 2 == 0) {
                        graphics.setClip(offsetX, offsetY, 15, 10);
                        graphics.drawImage(smallEffectImage, offsetX, offsetY, 20);
                        return;
                    }
                    graphics.setClip(offsetX, offsetY, 15, 10);
                    graphics.drawImage(smallEffectImage, offsetX - 15, offsetY, 20);
                    return;
                }
            } else if (selectedSubItem == 1) {
                // 特效画在被攻击的敌人之后、其余敌人之前
                if (heroCount > 0) {
                    drawHero(graphics, 0, heroX[0], heroY[0]);
                }
                if (heroCount > 1) {
                    drawHero(graphics, 1, heroX[1], heroY[1]);
                }
                if (enemyCount > 0) {
                    drawEnemy(graphics, 0, enemyX[0], enemyY[0]);
                    if (targetIndex - heroCount == 0 & effectVisible) {
                        drawColumnEffect(graphics, offsetX, offsetY);
                    }
                }
                if (enemyCount > 1) {
                    drawEnemy(graphics, 1, enemyX[1], enemyY[1]);
                    if (targetIndex - heroCount == 1 & effectVisible) {
                        drawColumnEffect(graphics, offsetX, offsetY);
                    }
                }
                if (enemyCount > 2) {
                    drawEnemy(graphics, 2, enemyX[2], enemyY[2]);
                    if (targetIndex - heroCount == 2 & effectVisible) {
                        drawColumnEffect(graphics, offsetX, offsetY);
                        return;
                    }
                }
            } else if (selectedSubItem == 2) {
                drawUnits(graphics);
                if (effectVisible) {
                    if (effectFrame % 2 == 0) {
                        graphics.setClip(offsetX, offsetY, 25, 17);
                        graphics.drawImage(largeEffectImage, offsetX, offsetY, 20);
                        return;
                    }
                    graphics.setClip(offsetX, offsetY, 25, 17);
                    graphics.drawImage(largeEffectImage, offsetX - 25, offsetY, 20);
                    return;
                }
            } else {
                if (selectedSubItem == 3) {
                    drawUnits(graphics);
                    return;
                }
                if (selectedSubItem == 4) {
                    drawUnits(graphics);
                    return;
                }
                // Only living enemies are drawn. Because & evaluates both sides, enemyHp is read
                // for all three slots even when enemyCount is smaller.
                if (selectedSubItem == 5) {
                    if (heroCount > 0) {
                        drawHero(graphics, 0, heroX[0], heroY[0]);
                    }
                    if (heroCount > 1) {
                        drawHero(graphics, 1, heroX[1], heroY[1]);
                    }
                    if (enemyCount > 0 & enemyHp[0] > 0) {
                        drawEnemy(graphics, 0, enemyX[0], enemyY[0]);
                        if (targetIndex - heroCount == 0 & effectVisible) {
                            // The column grows one 10-pixel row per frame while its base stays on
                            // the enemy. Frame 1 starts at enemyY - 20 with 2 rows, frame 2 at -30
                            // with 3 rows, and frame 3 at -40 with 4 rows, so each ends at enemyY.
                            if (effectFrame == 1) {
                                drawColumnEffect(graphics, enemyX[0] + 8, enemyY[0] - 20);
                            } else if (effectFrame == 2) {
                                drawColumnEffect(graphics, enemyX[0] + 8, enemyY[0] - 30);
                            } else if (effectFrame == 3) {
                                drawColumnEffect(graphics, enemyX[0] + 8, enemyY[0] - 40);
                            }
                        }
                    }
                    if (enemyCount > 1 & enemyHp[1] > 0) {
                        drawEnemy(graphics, 1, enemyX[1], enemyY[1]);
                        if (targetIndex - heroCount == 1 & effectVisible) {
                            if (effectFrame == 1) {
                                drawColumnEffect(graphics, enemyX[1] + 8, enemyY[1] - 20);
                            } else if (effectFrame == 2) {
                                drawColumnEffect(graphics, enemyX[1] + 8, enemyY[1] - 30);
                            } else if (effectFrame == 3) {
                                drawColumnEffect(graphics, enemyX[1] + 8, enemyY[1] - 40);
                            }
                        }
                    }
                    if (enemyCount > 2 & enemyHp[2] > 0) {
                        drawEnemy(graphics, 2, enemyX[2], enemyY[2]);
                        if (targetIndex - heroCount == 2 & effectVisible) {
                            if (effectFrame == 1) {
                                drawColumnEffect(graphics, enemyX[2] + 8, enemyY[2] - 20);
                                return;
                            }
                            if (effectFrame == 2) {
                                drawColumnEffect(graphics, enemyX[2] + 8, enemyY[2] - 30);
                                return;
                            }
                            if (effectFrame == 3) {
                                drawColumnEffect(graphics, enemyX[2] + 8, enemyY[2] - 40);
                                return;
                            }
                        }
                    }
                } else if (selectedSubItem == 6) {
                    // Frames 0 to 2 show the second 44-pixel frame of the strip, and later frames
                    // show the first.
                    drawUnits(graphics);
                    if (effectVisible) {
                        if (effectFrame < 3) {
                            graphics.setClip(offsetX, offsetY, 44, 30);
                            graphics.drawImage(wideEffectImage, offsetX - 44, offsetY, 20);
                            return;
                        }
                        graphics.setClip(offsetX, offsetY, 44, 30);
                        graphics.drawImage(wideEffectImage, offsetX, offsetY, 20);
                    }
                }
            }
        }
    }

    // 按动画帧画出由 10x10 图块拼成的柱状特效，帧越大柱越高
    private void drawColumnEffect(Graphics graphics, int x, int y) {
        int frame;
        if ((frame = effectFrame) == 1) {
            graphics.setClip(x, y, 10, 10);
            graphics.drawImage(columnTopImage, x, y, 20);
            graphics.setClip(x + 10, y, 10, 10);
            graphics.drawImage(columnTopImage, x + 10 - 10, y, 20);
            graphics.setClip(x, y + 10, 10, 10);
            graphics.drawImage(columnBodyImage, x, y + 10, 20);
            graphics.setClip(x + 10, y + 10, 10, 10);
            graphics.drawImage(columnBodyImage, x + 10, y + 10, 20);
            return;
        }
        if (frame == 2) {
            graphics.setClip(x, y, 10, 10);
            graphics.drawImage(columnTopImage, x - 10, y, 20);
            graphics.setClip(x + 10, y, 10, 10);
            graphics.drawImage(columnTopImage, x + 10, y, 20);
            graphics.setClip(x, y + 10, 10, 10);
            graphics.drawImage(columnBodyImage, x, y + 10, 20);
            graphics.setClip(x + 10, y + 10, 10, 10);
            graphics.drawImage(columnBodyImage, x + 10, y + 10, 20);
            graphics.setClip(x, y + 20, 10, 10);
            graphics.drawImage(columnBodyImage, x, y + 20, 20);
            graphics.setClip(x + 10, y + 20, 10, 10);
            graphics.drawImage(columnBodyImage, x + 10, y + 20, 20);
            return;
        }
        if (frame == 3) {
            graphics.setClip(x, y, 10, 10);
            graphics.drawImage(columnTopImage, x, y, 20);
            graphics.setClip(x + 10, y, 10, 10);
            graphics.drawImage(columnTopImage, x + 10 - 10, y, 20);
            graphics.setClip(x, y + 10, 10, 10);
            graphics.drawImage(columnBodyImage, x, y + 10, 20);
            graphics.setClip(x + 10, y + 10, 10, 10);
            graphics.drawImage(columnBodyImage, x + 10, y + 10, 20);
            graphics.setClip(x, y + 20, 10, 10);
            graphics.drawImage(columnBodyImage, x, y + 20, 20);
            graphics.setClip(x + 10, y + 20, 10, 10);
            graphics.drawImage(columnBodyImage, x + 10, y + 20, 20);
            graphics.setClip(x, y + 30, 10, 10);
            graphics.drawImage(columnBodyImage, x, y + 30, 20);
            graphics.setClip(x + 10, y + 30, 10, 10);
            graphics.drawImage(columnBodyImage, x + 10, y + 30, 20);
        }
    }

    // 在主角头上飘出 HP（白色）或 MP（蓝色）的增加值
    private void drawGainText(Graphics graphics) {
        drawUnits(graphics);
        if (heroCount > 0 && currentActor == 0) {
            graphics.setClip(0, 0, 176, 204);
            if (hpGain != -1) {
                // White, 0xFFFFFF.
                graphics.setColor(16777215);
                graphics.drawString(new StringBuffer().append("+").append(hpGain).toString(), heroX[0] - 40,
                        heroY[0] - 8 - tickCount, 20);
            } else if (mpGain != -1) {
                // Blue, 0x0000FF.
                graphics.setColor(255);
                graphics.drawString(new StringBuffer().append("+").append(mpGain).toString(), heroX[0] - 40,
                        heroY[0] - 8 - tickCount, 20);
            }
        }
        if (heroCount > 1 && currentActor == 1) {
            graphics.setClip(0, 0, 176, 204);
            if (hpGain != -1) {
                graphics.setColor(16777215);
                graphics.drawString(new StringBuffer().append("+").append(hpGain).toString(), heroX[1] - 40,
                        heroY[1] - 8 - tickCount, 20);
                return;
            }
            if (mpGain != -1) {
                graphics.setColor(255);
                graphics.drawString(new StringBuffer().append("+").append(mpGain).toString(), heroX[1] - 40,
                        heroY[1] - 8 - tickCount, 20);
            }
        }
    }

    // 技能选择界面：技能列表和所选技能的说明
    private void drawSkillMenu(Graphics graphics) {
        // lineHeight adds 2 pixels of spacing, and the list starts half a line down. With a
        // 12-pixel font, lineHeight is 14 and top is 7.
        int lineHeight;
        int top = (lineHeight = controller.font.getHeight() + 2) >> 1;
        // When there are skills, selectedSubItem must be a valid index below count, because it
        // picks the description text.
        int count = skillCount(currentActor);
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(0);
        graphics.setFont(controller.font);
        graphics.fillRect(0, 0, 176, 204);
        if (count > 0) {
            for (int index = 0; index < count; index++) {
                int y = top + index * lineHeight;
                if (index == selectedSubItem) {
                    graphics.setColor(16737792);
                    graphics.fillRect(0, y, 176, lineHeight);
                }
                graphics.setColor(16763904);
                // Anchor 17 is TOP|HCENTER, so names are centred on x = 88, half of the 176-pixel
                // width.
                graphics.drawString(currentActor == 0 ? GameScreen.heroOneSkillNames[index]
                        : GameScreen.heroTwoSkillNames[index], 88, y, 17);
            }
            int x = 8;
            // The description starts two lines plus top above the bottom edge. With lineHeight 14
            // that is 204 - 28 - 7 = 169.
            int y = 204 - lineHeight * 2 - top;
            String text = currentActor == 0 ? GameScreen.heroOneSkillTexts[selectedSubItem]
                    : GameScreen.heroTwoSkillTexts[selectedSubItem];
            // 逐字绘制说明，超出宽度时换行
            for (int index = 0; index < text.length(); index++) {
                char charAt = text.charAt(index);
                graphics.drawChar(charAt, x, y, 20);
                // The width check runs after the character is drawn, so one character may reach
                // past x = 160 before the line wraps.
                if ((x += controller.font.charWidth(charAt)) > 160) {
                    x = 8;
                    y += lineHeight;
                }
            }
        } else {
            graphics.setColor(16777215);
            graphics.drawString("\u6ca1\u6709\u53ef\u7528\u7684\u6280\u80fd", 88, 102, 17);
        }
        controller.drawSoftKeys(graphics, 0, 1);
    }

    // 底部指令栏：攻击、技能、道具、逃跑，以及当前主角的 HP / MP
    private void drawCommandBar(Graphics graphics) {
        int height = controller.font.getHeight();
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
        controller.drawPanelBorder(graphics, 0, 156, 176, 48);
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(16737792);
        if (selectedOption == 0) {
            // Four 34-pixel boxes start at x = 22, 56, 90 and 124. Each label below is drawn at
            // its box's centre, for example 22 + 17 = 39.
            graphics.fillRect(22, 180, 34, 17);
        } else if (selectedOption == 1) {
            graphics.fillRect(56, 180, 34, 17);
        } else if (selectedOption == 2) {
            graphics.fillRect(90, 180, 34, 17);
        } else if (selectedOption == 3) {
            graphics.fillRect(124, 180, 34, 17);
        }
        graphics.setColor(16763904);
        graphics.setFont(controller.font);
        // Parsed as (17 - height) >> 1, since subtraction binds tighter than the shift. This
        // centres the text in the 17-pixel box: a 13-pixel font gives an offset of 2.
        int offset = 17 - height >> 1;
        graphics.drawString("\u653b\u51fb", 39, 180 + offset, 17);
        graphics.drawString("\u6280\u80fd", 73, 180 + offset, 17);
        graphics.drawString("\u9053\u5177", 107, 180 + offset, 17);
        graphics.drawString("\u9003\u8dd1", 141, 180 + offset, 17);
        controller.font.charWidth('\u4f60');
        int line = 0;
        // currentHero is kept by updateBattle, so during an enemy turn this still shows the last
        // hero who acted.
        graphics.drawString(new StringBuffer().append(characterNames[currentHero]).append(" HP ")
                .append(hp[currentHero]).append("  MP ").append(mp[currentHero]).toString(), 88, 163 + offset, 17);
    }

    /**
     * Draws heroes first, then enemies in slot order, so later slots overlap earlier ones.
     */
    private void drawUnits(Graphics graphics) {
        if (heroCount > 0) {
            drawHero(graphics, 0, heroX[0], heroY[0]);
        }
        if (heroCount > 1) {
            drawHero(graphics, 1, heroX[1], heroY[1]);
        }
        if (enemyCount > 0) {
            drawEnemy(graphics, 0, enemyX[0], enemyY[0]);
        }
        if (enemyCount > 1) {
            drawEnemy(graphics, 1, enemyX[1], enemyY[1]);
        }
        if (enemyCount > 2) {
            drawEnemy(graphics, 2, enemyX[2], enemyY[2]);
        }
    }

    // 战斗状态机的每帧更新
    private void updateBattle() {
        // State 0 is the turn intro. The actor's pose is set to 1 on ticks 4 and 5, and the turn
        // begins on tick 6.
        if (battleState == 0) {
            tickCount++;
            if (tickCount > 5) {
                // Hero turn: clear the previous selection and effect, then go to state 1.
                if (currentActor < heroCount) {
                    currentHero = currentActor;
                    battleState = 1;
                    selectedSubItem = -1;
                    targetType = -1;
                    offsetX = -1;
                    offsetY = -1;
                    effectFrame = 0;
                    effectVisible = false;
                    effectType = -1;
                    effectTarget = -1;
                    return;
                }
                // Enemy turn: go straight to state 5 with an action picked here.
                battleState = 5;
                int enemy = currentActor - heroCount;
                // The counter is incremented first, so an enemy's first turn is 1. Type 1 uses
                // action 0 on turns 3, 9, 15 and so on. Type 2 uses action 1 on turns 3, 8, 13.
                // Types 3 and 4 use action 0 on turns 3 and 10, and action 1 on turns 6 and 13.
                enemyTurnCount[enemy]++;
                int turn = enemyTurnCount[enemy];
                // 按敌人类型和回合数决定敌人的行动，-1 为普通攻击
                if (enemyType[enemy] == 0) {
                    selectedSubItem = -1;
                } else if (enemyType[enemy] == 1) {
                    if (turn % 6 == 3) {
                        selectedSubItem = 0;
                    } else {
                        selectedSubItem = -1;
                    }
                } else if (enemyType[enemy] == 2) {
                    if (turn % 5 == 3) {
                        selectedSubItem = 1;
                    } else {
                        selectedSubItem = -1;
                    }
                } else if (enemyType[enemy] == 3) {
                    int phase;
                    if ((phase = turn % 7) == 3) {
                        selectedSubItem = 0;
                    } else if (phase == 6) {
                        selectedSubItem = 1;
                    } else {
                        selectedSubItem = -1;
                    }
                } else if (enemyType[enemy] == 4) {
                    int phase;
                    if ((phase = turn % 7) == 3) {
                        selectedSubItem = 0;
                    } else if (phase == 6) {
                        selectedSubItem = 1;
                    } else {
                        selectedSubItem = -1;
                    }
                }
                // 选择被攻击的主角
                if (heroCount == 1) {
                    targetIndex = 0;
                    return;
                }
                // heroState 3 is the fallen state set when hp reaches 0, so the living hero is
                // targeted. If neither hero has fallen, the target is random, and results above 50
                // pick hero 0.
                if (heroState[0] == 3) {
                    targetIndex = 1;
                    return;
                }
                if (heroState[1] == 3) {
                    targetIndex = 0;
                    return;
                }
                targetIndex = controller.randomInt(100) > 50 ? 0 : 1;
                return;
            }
            if (tickCount > 3) {
                if (currentActor < heroCount) {
                    heroState[currentActor] = 1;
                    return;
                }
                enemyState[currentActor - heroCount] = 1;
                return;
            }
        } else if (battleState == 3) {
            tickCount++;
            if (tickCount > 28) {
                if (hpGain != -1) {
                    if (mpGain != -1) {
                        hpGain = -1;
                        tickCount = 0;
                        return;
                    }
                    heroState[currentActor] = 0;
                    tickCount = 0;
                    currentActor = nextActorIndex(currentActor);
                    battleState = 0;
                    return;
                }
                if (mpGain != -1) {
                    heroState[currentActor] = 0;
                    tickCount = 0;
                    currentActor = nextActorIndex(currentActor);
                    battleState = 0;
                    return;
                }
            }
        } else {
            // States 1, 2 and 4 have no per-frame work here.
            if (battleState == 1) {
                return;
            }
            if (battleState == 4) {
                return;
            }
            if (battleState == 2) {
                return;
            }
            if (battleState == 5) {
                if (currentActor < heroCount) {
                    updateHeroAction();
                    return;
                }
                updateEnemyAction();
                return;
            }
            if (battleState == 7) {
                updateSpecialAction();
                return;
            }
            // State 6 waits 10 ticks, then enters the damage phase at tick 0.
            if (battleState == 6) {
                tickCount++;
                if (tickCount > 10) {
                    battleState = 8;
                    tickCount = 0;
                    return;
                }
            } else {
                // The damage phase runs on tickCount. Tick 0 applies damage, ticks 1 to 17 let the
                // hit pose (state 4) play, tick 18 settles poses, and tick 19 ends the phase.
                if (battleState == 8) {
                    if (tickCount == 0) {
                        // 结算伤害：主角攻击敌人或敌人攻击主角
                        nextActor = nextActorIndex(currentActor);
                        // Damage lands only when the turn passes to the other side. A hero
                        // followed by another hero, or an enemy followed by an enemy, skips it.
                        if (currentActor < heroCount & nextActor >= heroCount) {
                            if (countEnemyTargets() > 0) {
                                for (int index = 0; index < enemyCount; index++) {
                                    if (enemyHit[index] > 0 & enemyHp[index] > 0) {
                                        // Enemy HP is not clamped and can go below 0. The tick-18
                                        // step treats any value at or below 0 as fallen.
                                        enemyHp[index] -= enemyDamage[index];
                                        enemyDamageShown[index] = enemyDamage[index];
                                        enemyState[index] = 4;
                                    }
                                }
                            } else {
                                // Setting 18 here, plus the increment below, makes the next frame
                                // run the tick-19 step. The stand or fall step is therefore
                                // skipped when no damage landed.
                                tickCount = 18;
                            }
                        } else if (currentActor >= heroCount & nextActor < heroCount) {
                            if (countHeroTargets() > 0) {
                                for (int index = 0; index < heroCount; index++) {
                                    if (heroHit[index] > 0 & hp[index] > 0) {
                                        damageHero(index, heroDamage[index]);
                                        heroDamageShown[index] = heroDamage[index];
                                        heroState[index] = 4;
                                    }
                                }
                            } else {
                                tickCount = 18;
                            }
                        } else {
                            tickCount = 18;
                        }
                    } else if (tickCount == 18) {
                        // 受击动画结束：倒下或恢复站立
                        if (currentActor < heroCount) {
                            for (int index = 0; index < enemyCount; index++) {
                                if (enemyHit[index] > 0) {
                                    if (enemyHp[index] <= 0) {
                                        enemyState[index] = 3;
                                    } else {
                                        enemyState[index] = 0;
                                    }
                                }
                            }
                        } else {
                            for (int index = 0; index < heroCount; index++) {
                                if (heroHit[index] > 0) {
                                    if (hp[index] <= 0) {
                                        heroState[index] = 3;
                                    } else {
                                        heroState[index] = 0;
                                    }
                                }
                            }
                        }
                    } else if (tickCount == 19) {
                        // The state change is made after endDamagePhase, so it overrides any
                        // battleState that endDamagePhase might set.
                        endDamagePhase();
                        battleState = 9;
                        tickCount = 0;
                        return;
                    }
                    tickCount++;
                    return;
                }
                if (battleState == 9) {
                    updateRoundEnd();
                }
            }
        }
    }
}
